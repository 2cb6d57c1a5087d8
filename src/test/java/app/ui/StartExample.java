package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.ui.testing.FakeMediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README: mvn -B test -Dtest=StartExample): the replacement API server on this
 * machine, the app pointed at it by its end-point setting, then the launcher activity as the
 * system starts it, on a device whose media store holds three tracks (their storage permission
 * granted). Prints the texts on screen and saves a screenshot to target/start-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = LocalServerApp.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        try {
            FakeMediaStore store = FakeMediaStore.install();
            store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 3);
            store.addTrack("Noon Song", "The Larks", "Dawn", "Pop", 4);
            store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 5);
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = home.getWindow().getDecorView();
            Robolectric.flushForegroundThreadScheduler();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Home screen:");
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-home.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            LocalServerApp.server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
