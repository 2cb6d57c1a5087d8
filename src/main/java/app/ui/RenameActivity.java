/*
 * Small dialog-style screen that renames one playlist. onCreate looks up the name for the id in
 * the extra and finishes cancelled if there is none. The text watcher keeps Save enabled only for
 * a non-empty name that differs from the current one. save renames through SpotifyHelper, writes
 * the name into the static titleView and finishes with RESULT_OK.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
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
 * Dialog that renames the playlist of the extra "rename" (its id). The screen that opened it puts
 * the title view that shows the name into titleView, which takes the new name.
 */
public class RenameActivity extends Activity {

    /** The opening screen's title view; it shows the new name after a rename. */
    public static TextView titleView;

    /**
     * -1 when the intent has no "rename" extra; the name lookup below then decides whether the
     * dialog opens.
     */
    private long playlistId = -1L;
    private String originalName;
    private EditText nameView;
    private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because a window feature can no longer be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_playlist);
        // Sizes the window to its content instead of the full screen.
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        playlistId = getIntent().getLongExtra("rename", -1L);
        originalName = SpotifyHelper.getPlaylistName(this, playlistId);
        if (originalName == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.prompt)).setText(R.string.rename_playlist_menu);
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
        // Registered before the setText below, so that first fill with the current name also runs
        // the check and leaves Save disabled.
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString().trim();
                // An empty name or the name it has already cannot be saved.
                saveButton.setEnabled(name.length() > 0 && !name.equals(originalName));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // After a recreation the EditText restores the user's text itself, so the current name is
        // filled in only on first creation, with the cursor placed after it.
        if (savedInstanceState == null) {
            nameView.setText(originalName);
            nameView.setSelection(originalName.length());
        }
    }

    private void save() {
        // Trimmed the same way as in the watcher. The button is already disabled for an empty
        // name, and this check keeps an empty name from being saved anyway.
        String name = nameView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        SpotifyHelper.renamePlaylist(this, playlistId, name);
        if (titleView != null) {
            titleView.setText(name);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when the dialog closes for good; a rotation keeps the reference for the
        // recreated activity.
        if (isFinishing()) {
            titleView = null;
        }
        super.onDestroy();
    }
}
