/*
 * Lets the user name a playlist and saves it. The name field starts with an unused default name,
 * and the save button is enabled only while the trimmed name is non-empty. Saving reuses a
 * playlist of that name or creates one, then adds the passed track ids to it. Lookups, creation
 * and adding all go through the helper's static methods, and a negative id stands for no playlist.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog that names a new playlist of the device's music and saves it with the tracks of the
 * extra "CreatePlaylist.EXTRA_PLAYLIST_ITEMS" (long[]). The result is RESULT_OK with the new
 * playlist's uri as data, or RESULT_CANCELED.
 */
public class CreatePlaylistActivity extends Activity {

    public static final String EXTRA_PLAYLIST_ITEMS = "CreatePlaylist.EXTRA_PLAYLIST_ITEMS";

    private EditText nameView;
    private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_playlist);
        // Shrinks the window to its content so that the screen shows as a small dialog.
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.prompt)).setText(R.string.playlist);
        nameView = (EditText) findViewById(R.id.playlist);
        saveButton = (Button) findViewById(R.id.create);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only names keep the button disabled, which matches the trim and empty
                // check in save.
                saveButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Runs only on first creation, so after recreation the field keeps its restored text. The
        // cursor is placed at the end of the proposed name.
        if (savedInstanceState == null) {
            nameView.setText(defaultName());
            nameView.setSelection(nameView.getText().length());
        }
    }

    /** "Playlist N" with the first N that no playlist has yet. */
    private String defaultName() {
        String base = getString(R.string.playlist);
        // Counts up from 1 until findPlaylist reports no match. With "<base> 1" and "<base> 2"
        // taken, it returns "<base> 3".
        for (int n = 1; ; n++) {
            String name = base + " " + n;
            if (SpotifyHelper.findPlaylist(this, name) < 0) {
                return name;
            }
        }
    }

    private void save() {
        String name = nameView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // An existing playlist with the same name is reused, so the tracks are added to it instead
        // of to a duplicate.
        long id = SpotifyHelper.findPlaylist(this, name);
        if (id < 0) {
            id = SpotifyHelper.createPlaylist(this, name);
        }
        // A negative id here means the playlist could neither be found nor created, and the dialog
        // closes as cancelled.
        if (id < 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        long[] items = getIntent().getLongArrayExtra(EXTRA_PLAYLIST_ITEMS);
        // Without the extra, or with an empty array, the playlist is returned without tracks.
        if (items != null && items.length > 0) {
            SpotifyHelper.addToPlaylist(this, items, id);
        }
        Intent result = new Intent();
        // The caller receives the playlist's content uri as data, and its id again as the long
        // extra "playlist".
        result.setData(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id));
        result.putExtra("playlist", id);
        setResult(RESULT_OK, result);
        finish();
    }
}
