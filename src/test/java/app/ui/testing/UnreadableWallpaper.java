package app.ui.testing;

import android.app.WallpaperManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's wallpaper, unreadable: Robolectric's SDK 35 jar cannot load WallpaperManager (its
 * static initializer needs a class the jar lacks), so tests whose screens read the wallpaper use
 * this shadow (@Config(shadows = UnreadableWallpaper.class)); getInstance fails as on a device
 * whose wallpaper service refuses, and the app takes its no-wallpaper path.
 */
@Implements(WallpaperManager.class)
public class UnreadableWallpaper {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        throw new UnsupportedOperationException("wallpaper not readable");
    }
}
