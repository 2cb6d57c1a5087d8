package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.landalor.android.MediaPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;

/**
 * The start example (README: mvn -B test -Dtest=StartExample): the replacement API server on this
 * machine and the app pointed at it by its end-point setting (LocalServerApp), a device library of
 * three songs (FakeMediaStore, storage permission granted), then the launcher activity as the
 * system starts it: My Music. A tap on an album lists its songs; a tap on a song opens the player with its synced lyrics, which come
 * from the server. Prints the texts of both screens and saves target/start-home.png,
 * target/start-album.png and target/start-player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        try {
            FakeMediaStore store = FakeMediaStore.install();
            store.addTrack("Saltmarsh Morning", "Quillfeather Parade", "Lanterns Over Saltmarsh", "Folk", 212);
            store.addTrack("Kites Without Strings", "Quillfeather Parade", "Lanterns Over Saltmarsh", "Folk", 198);
            store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 5);
            BoundService.create(MediaPlaybackService.class);

            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            show("Home screen", home, "target/start-home.png");

            Screen.click(home, "Lanterns Over Saltmarsh");
            show("Album", home, "target/start-album.png");
            Screen.click(home, "Saltmarsh Morning");
            Intent player = shadowOf(home).getNextStartedActivity();
            PlblActivity plbl = Robolectric.buildActivity(PlblActivity.class, player).setup().get();
            Screen.await(plbl, "Gulls are drawing circles on the water");
            show("Player (lyrics from " + LocalServerApp.server.getBaseUrl() + ")", plbl, "target/start-player.png");
        } finally {
            LocalServerApp.server.stop();
        }
    }

    static void show(String title, Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println(title + ":");
        for (String text : Screen.texts(activity)) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
