/*
 * Confirms a blacklist addition described entirely by intent extras: a prompt text, an items
 * string and a numeric type. onCreate reads the extras and wires the buttons; on confirm the type
 * picks which BlacklistManager method receives the items string, and both buttons set the result
 * on this activity and, when embedded, on its parent before finishing.
 */
package app.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog activity to confirm adding the given items to the blacklist.
 */
public class DeleteItemsActivity extends Activity {

    private String items;
    /**
     * Selects the add method in confirmListener: 1 folder, 2 track, 3 album; any other value,
     * including 0 when the extra is absent since getInt defaults to 0, adds nothing.
     */
    private int type;

    private OnClickListener cancelListener = new OnClickListener() {
        public void onClick(View v) {
            setResult(1);
            if (getParent() != null) {
                getParent().setResult(1);
            }
            finish();
        }
    };

    private OnClickListener confirmListener = new OnClickListener() {
        public void onClick(View v) {
            switch (type) {
                case 1:
                {
                    BlacklistManager.getInstance(DeleteItemsActivity.this).addFolder(items);
                }
                break;
                case 2:
                {
                    BlacklistManager.getInstance(DeleteItemsActivity.this).addTrack(items);
                }
                break;
                case 3:
                {
                    BlacklistManager.getInstance(DeleteItemsActivity.this).addAlbum(items);
                }
                break;
            }

            // Code 0 is returned even when no case matched, so the caller cannot tell an unknown
            // type from a completed add.
            setResult(0);
            if (getParent() != null) {
                getParent().setResult(0);
            }
            finish();
        }
    };

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the hardware volume keys to the music stream while this dialog is in front, so
        // they keep controlling playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);

        Window window = getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        Bundle bundle = getIntent().getExtras();
        String msg = bundle.getString("description");
        items = bundle.getString("items");
        // The items string is passed to the manager unchanged; this class never splits or checks
        // it.
        type = bundle.getInt("type");

        TextView prompt = ((TextView)findViewById(R.id.prompt));
        prompt.setText(msg);

        findViewById(R.id.cancel).setOnClickListener(cancelListener);
        Button confirmButton = ((Button) findViewById(R.id.confirm));
        confirmButton.setText(R.string.delete_confirm_button_text);
        confirmButton.setOnClickListener(confirmListener);
    }
}
