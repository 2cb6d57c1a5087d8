/*
 * Confirms deleting a set of tracks by id and, for tracks the deletion step cannot remove, offers
 * a second confirmation that blacklists their paths instead. The first confirm press may hand the
 * tracks to BlacklistHelper, then calls SpotifyHelper.prepareDeletion; if its queue reports
 * secondary entries the dialog stays open in blacklist mode with a count prompt. A second press
 * adds those paths to BlacklistManager and finishes. Mode and paths survive recreation through the
 * saved instance state.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.util.ArrayList;

/**
 * Dialog activity to confirm the deletion of tracks.
 */
public class DeleteTracksActivity extends Activity {

    private long[] trackIds;
    /**
     * False until prepareDeletion reports leftover tracks; while true, confirm blacklists instead
     * of deleting.
     */
    private boolean blacklistMode = false;
    /**
     * Filled from the queue's secondary names when blacklist mode starts; null before that, which
     * keeps updatePrompt from touching the prompt.
     */
    private ArrayList<String> notDeletedPaths = null;
    private TextView promptView = null;

    private OnClickListener cancelListener = new OnClickListener() {
        public void onClick(View v) {
            setResult(1);
            if(getParent() != null) {
                getParent().setResult(1);
            }
            finish();
        }
    };

    private OnClickListener confirmListener = new OnClickListener() {
        public void onClick(View v) {
            // we need to check if we are not in blacklist mode.
            if (!blacklistMode) {

                if (ViewUtils.shouldCheckBlacklist()) {
                    // Get filepath for all tracks to be deleted
                    ArrayList<TrackEntry> trackList = SpotifyHelper.getTrackEntries(DeleteTracksActivity.this, trackIds);
                    ArrayList<String> filePathList = new ArrayList<String>();
                    for (TrackEntry track : trackList) {
                        filePathList.add(track.getPath());
                    }

                    // Stop here if the blacklisted tracks have been handled
                    if (BlacklistHelper.handleBlacklistedTracks(DeleteTracksActivity.this, filePathList)) {
                        return;
                    }
                }

                // Tracks that could not be deleted switch the dialog to blacklist mode
                ScrobbleQueue queue = SpotifyHelper.prepareDeletion(DeleteTracksActivity.this, trackIds);
                // Example: 5 ids where 2 cannot be deleted give a secondary count of 2; the dialog
                // stays open showing the message for 2 and the next press takes the else branch.
                if (queue.getSecondaryCount() > 0) {
                    blacklistMode = true;
                    notDeletedPaths = queue.getSecondaryNames();
                    updatePrompt();
                    return;
                }
            } else {
                BlacklistManager.getInstance(DeleteTracksActivity.this).addTracks(notDeletedPaths);
            }

            finishWithResult();
        }
    };

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_confirm);

        Window window = getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        Bundle bundle = getIntent().getExtras();
        String msg = bundle.getString("description");
        trackIds = bundle.getLongArray("items");

        promptView = (TextView) findViewById(R.id.prompt);
        promptView.setText(msg);

        findViewById(R.id.cancel).setOnClickListener(cancelListener);
        Button confirmButton = ((Button) findViewById(R.id.confirm));
        confirmButton.setText(R.string.delete_confirm_button_text);
        confirmButton.setOnClickListener(confirmListener);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean("is_blacklist_mode", blacklistMode);
        outState.putStringArrayList("not_deleted_tracks_path", notDeletedPaths);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has set promptView, so updatePrompt can replace the restored
        // description with the count message.
        blacklistMode = savedInstanceState.getBoolean("is_blacklist_mode");
        notDeletedPaths = savedInstanceState.getStringArrayList("not_deleted_tracks_path");
        updatePrompt();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // On RESULT_OK deletion is prepared again without checking the queue for leftovers; the
        // activity finishes whatever the result code.
        if (requestCode == 1337) {
            if (resultCode == RESULT_OK) {
                SpotifyHelper.prepareDeletion(this, trackIds);
                finishWithResult();
            }
            finish();
        }
    }

    private void updatePrompt() {
        if (promptView != null && notDeletedPaths != null) {
            // The count is passed twice, once to pick the plural form and once as the format
            // argument, so 1 path and 3 paths get different wording.
            String text = getResources().getQuantityString(R.plurals.Nunable_to_delete_tracks, notDeletedPaths.size(), notDeletedPaths.size());
            promptView.setText(text);
        }
    }

    private void finishWithResult() {
        // RESULT_CANCELED equals 0, the code the other dialogs here return after confirming; the
        // launching intent goes back as the data.
        setResult(RESULT_CANCELED, getIntent());
        if (getParent() != null) {
            getParent().setResult(RESULT_CANCELED, getIntent());
        }
        finish();
    }
}
