/*
 * Checks sharing from the lyrics screen of song 10001, opened through PushNotificationActivity on
 * LocalServerApp's local server. One test long-presses a line, opens the lyrics card and shares
 * its rendered image to an installed messaging app. The other opens the share sheet and sends the
 * song's text through the system chooser. Native graphics mode renders the card to real pixels, so
 * the saved image has content. Both tests wait on the screen through Screen helpers and read
 * results from the activities the shadow application records as started.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.ui.testing.Screen;

/** L12 a lyrics card: lines chosen in the lyrics, the card rendered, its image shared to an app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class LyricsCardJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search for the first TextView whose text equals the given string, checking each
     * view before its children. contentEquals compares any CharSequence, styled text included, and
     * null means no match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void chosenLineBecomesACardSharedAsAnImage() throws Exception {
        // A messaging app is installed; storage is there and the app may write to it.
        ComponentName messenger = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registering the activity with a MAIN/LAUNCHER filter makes the package manager report
        // the messaging app as installed and launchable.
        packages.addActivityIfNotPresent(messenger);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(messenger, launcher);
        // Mounted external storage and the storage permissions let the card's image be written to
        // a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        SearchJobTest.appStarted();
        Intent song = new Intent(app, PushNotificationActivity.class).putExtra("ModelTrackMXMIdParam", 10001L);
        PushNotificationActivity lyrics = Robolectric.buildActivity(PushNotificationActivity.class, song).setup().get();
        Screen.await(lyrics, "Grey light folding over every roof");

        // A long press on a line starts choosing lines, with that one chosen.
        View line = (View) find(lyrics.getWindow().getDecorView(), "Grey light folding over every roof").getParent();
        long down = SystemClock.uptimeMillis();
        // Down, then a second of main-looper time, then up 1000 ms after down. That is longer than
        // the platform's long-press timeout, so the press counts as a long press rather than a
        // tap.
        line.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        line.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        lyrics.getWindow().getDecorView().findViewById(R.id.lyrics_action_card_share).performClick();

        LyricsCardActivity card = Screen.opened(LyricsCardActivity.class);
        // The card shows the song and the chosen line (in the card's random font: letter-spaced, maybe upper case).
        Screen.await(card, "Saltmarsh Morning");
        // The card's font may space letters or upper-case them, so non-word characters are
        // stripped and case is ignored before comparing. For example, spaced capitals of the line
        // still reduce to the same letters.
        Screen.until(() -> Screen.texts(card).stream().anyMatch(t -> t.replaceAll("\\W", "").equalsIgnoreCase("Greylightfoldingovereveryroof")));
        card.findViewById(R.id.menu_lyrics_card_share).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        card.findViewById(R.id.fragment_lyrics_card_share_wa).performClick();

        // The card is rendered on a thread, saved, then handed to the app.
        Screen.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI's last segment names the saved file inside the card folder on external
        // storage. A non-zero length shows the image was written.
        File written = new File(new File(Environment.getExternalStorageDirectory(), "Musixmatch/LyricsCard"), image.getLastPathSegment());
        assertTrue(written.length() > 0);
    }

    @Test
    public void theShareSheetSendsTheSongWithItsAlbumAndLink() throws Exception {
        SearchJobTest.appStarted();
        Intent song = new Intent(app, PushNotificationActivity.class).putExtra("ModelTrackMXMIdParam", 10001L);
        PushNotificationActivity lyrics = Robolectric.buildActivity(PushNotificationActivity.class, song).setup().get();
        Screen.await(lyrics, "Grey light folding over every roof");
        lyrics.findViewById(R.id.lyrics_share_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // "Other apps", the last of the share sheet's links
        RecyclerView links = Screen.dialog().findViewById(R.id.bottom_sheet_share_link_list);
        // The sheet's list binds its items after showing, so the test waits until it has children.
        Screen.until(() -> links.getChildCount() > 0);
        // each link's icon sits on its own colour (grey for "Other apps"), not on black
        View others = links.getChildAt(links.getChildCount() - 1);
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.ic_bs_other), PorterDuff.Mode.MULTIPLY),
                others.findViewById(R.id.bottom_sheet_share_item_icon).getBackground().getColorFilter());
        // Other apps starts a chooser. Started activities are drained until the first
        // ACTION_CHOOSER intent.
        others.performClick();
        Intent chooser;
        while (!Intent.ACTION_CHOOSER.equals((chooser = shadowOf(app).getNextStartedActivity()).getAction())) ;
        // The text wrapped inside the chooser is artist, a dash, album, then the lyrics link.
        assertEquals("Quillfeather Parade - Lanterns Over Saltmarsh https://www.songlyrics.example/lyrics/Quillfeather-parade/Saltmarsh-morning",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
