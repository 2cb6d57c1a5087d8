package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreAlbumCoverArt;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;

import static org.robolectric.Shadows.shadowOf;

/** L13 fix the tags of a local file: the song's info is edited and written into the file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class FixMetadataJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editedSongInfoIsWrittenIntoTheFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long id = FakeMediaStore.install().addTrack("Track 01", "Home Taper", "Cassettes", null, 3);
        Activity player = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The player's "Edit song info" on the song playing (PLBLFragment.onBottomSheetResult).
        TrackEntry song = SpotifyHelper.getTrackEntry(player, id);
        FixMetadataActivity.start(player, false, song);

        Activity editor = Screen.opened(FixMetadataActivity.class);
        Screen.await(editor, "Track 01", "Cassettes");
        ((EditText) editor.findViewById(R.id.fragment_fixmeta_title)).setText("Saltmarsh Morning");
        // Save is a menu item clicked through the shadow. The file is read only after the editor
        // finishes, once the save has completed.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        Screen.until(editor::isFinishing);

        // The title is read back from the file at the song's path, so the check is on the file
        // itself, not on app state.
        assertEquals("Saltmarsh Morning", AudioFileIO.read(new File(song.getPath())).getTag().getFirst(FieldKey.TITLE));
        // The song stays in My Music, under its new title.
        MainActivity home = HomeScreenTest.launch();
        Screen.click(home, "SONGS");
        Screen.await(home, "Saltmarsh Morning");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchOnlineListsTheServersCoversAndChoosingOneAsksForPremium() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long id = FakeMediaStore.install().addTrack("Kites Without Strings", "Quillfeather Parade", "Lanterns Over Saltmarsh", null, 3);
        SearchJobTest.appStarted();
        Activity player = Robolectric.buildActivity(SearchActivity.class).setup().get();
        FixMetadataActivity.start(player, false, SpotifyHelper.getTrackEntry(player, id));
        Activity editor = Screen.opened(FixMetadataActivity.class);
        Screen.await(editor, "Kites Without Strings");
        editor.findViewById(R.id.fragment_fixmeta_fixcover).performClick();
        // Item 0 of the change-album-art choices opens the online cover search. Item 1, used in
        // the other tests, starts a pick intent.
        Screen.click(app.getResources().getStringArray(R.array.fragment_fixmeta_change_album_art)[0]);
        // The cover browser instead of the song's fields: the server's cover of the album.
        assertFalse(Screen.await(editor, "Lanterns Over Saltmarsh", "Quillfeather Parade").contains("Kites Without Strings"));
        // A cover takes taps once its image has come (its spinner gone).
        View grid = editor.findViewById(R.id.fragment_fixcoverart_grid);
        // findViewById returns the first matching cell in the grid; its spinner must be GONE
        // before its image is read or the cover is tapped.
        Screen.until(() -> grid.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        // Its image is the server's cover, not the placeholder.
        Bitmap cover = ((BitmapDrawable) ((ImageView) grid.findViewById(R.id.icon)).getDrawable()).getBitmap();
        // sameAs compares pixels, so the cell must hold an image other than the placeholder;
        // native graphics mode supplies real pixel data for this.
        assertFalse(cover.sameAs(((BitmapDrawable) app.getDrawable(R.drawable.placeholder_album)).getBitmap()));
        Screen.click(editor, "Lanterns Over Saltmarsh");
        // Choosing an online cover must start StoreActivity rather than set the cover.
        Screen.started(StoreActivity.class);
    }

    @Test
    public void coverButtonStillOffersTheChoicesAfterTheScreenComesBack() throws Exception {
        long id = FakeMediaStore.install().addTrack("Track 02", "Home Taper", "Cassettes", null, 3);
        Activity player = Robolectric.buildActivity(SearchActivity.class).setup().get();
        FixMetadataActivity.start(player, false, SpotifyHelper.getTrackEntry(player, id));
        ActivityController<FixMetadataActivity> editor = Robolectric.buildActivity(FixMetadataActivity.class, Screen.started(FixMetadataActivity.class)).setup();
        Screen.await(editor.get(), "Track 02");
        // The gallery (or another app) came and went.
        editor.pause().stop().restart().start().resume();
        editor.get().findViewById(R.id.fragment_fixmeta_fixcover).performClick();
        Screen.click(app.getResources().getStringArray(R.array.fragment_fixmeta_change_album_art)[1]);
        // The second choice must start a pick-for-result intent with ACTION_PICK, read from the
        // shadow's record of activities started for a result.
        assertEquals(Intent.ACTION_PICK, shadowOf(editor.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryImageTakenAfterAPaneCoverIsTheOneSaved() throws Exception {
        long id = FakeMediaStore.install().addTrack("Track 03", "Home Taper", "Cassettes", null, 3);
        Activity player = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TrackEntry song = SpotifyHelper.getTrackEntry(player, id);
        FixMetadataActivity.start(player, false, song);
        // Built only up to create, so the pane cover can be set before start and resume run.
        ActivityController<FixMetadataActivity> c = Robolectric.buildActivity(FixMetadataActivity.class, Screen.started(FixMetadataActivity.class)).create();
        // A blue cover picked in the "Search online" pane (as its grid sets it), then a red image from the gallery.
        MXMCoreAlbumCoverArt paneCover = new MXMCoreAlbumCoverArt();
        // The cover's URL is set by reflection to a file URL of the blue PNG.
        ReflectionHelpers.setField(paneCover, "coverUrl", "file://" + png(Color.BLUE));
        c.get().setSelectedCoverArt(paneCover);
        FixMetadataActivity editor = c.start().postCreate(null).resume().visible().get();
        ContentValues image = new ContentValues();
        image.put("_data", png(Color.RED));
        image.put("mime_type", "image/png");
        image.put("title", "red");
        image.put("artist", "me");
        image.put("album", "camera");
        // Inserts the red PNG into the image store so the pick result can carry a content Uri that
        // points to that file.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        editor.findViewById(R.id.fragment_fixmeta_cover_touchable).performClick();
        Screen.click(app.getResources().getStringArray(R.array.fragment_fixmeta_change_album_art)[1]);
        // Replies to the pick request the way a gallery app would: RESULT_OK with the inserted Uri
        // as data.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Saving only after the editor has taken the picked image means the save must use the
        // gallery image, not the pane cover set earlier.
        Screen.until(() -> editor.getSelectedCoverUri() != null);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        Screen.until(editor::isFinishing);

        // The album's cover, the image embedded in the file.
        byte[] art = java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "albumthumbs/" + song.getAlbumId() + ".jpg").toPath());
        int pixel = BitmapFactory.decodeByteArray(art, 0, art.length).getPixel(5, 5);
        // Pixel (5, 5) lies well inside the 40×40 image. Red above 200 and blue below 50 allow for
        // JPEG loss while still telling red from blue. The hex value is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 50);
    }

    private static String png(int color) throws Exception {
        // Quality 100 is ignored for PNG, which is lossless, so each image is one exact colour.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // createTempFile gives a new path on each call, so the blue and red images never overwrite
        // each other.
        File f = File.createTempFile("cover", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    @Test
    public void fileThatIsNotAudioIsNotOpened() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long id = FakeMediaStore.install().addTrack("Broken", "Home Taper", "Cassettes", null, 1);
        Activity player = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TrackEntry song = SpotifyHelper.getTrackEntry(player, id);
        // Overwrites the song's file with plain text, so the file at its path is no longer audio.
        java.nio.file.Files.write(new File(song.getPath()).toPath(), "not a sound".getBytes());
        FixMetadataActivity.start(player, false, song);
        // start must show the not-supported toast itself instead of opening the editor.
        assertEquals(app.getString(R.string.unable_to_edit_info_track_file_not_supported), ShadowToast.getTextOfLatestToast());
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(FixMetadataActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
