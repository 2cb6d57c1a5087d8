/*
 * Shows a confirmation dialog for removing one blacklist item passed in the launching intent, and
 * reports the choice as a result code: 1 when cancelled, 0 after the item was handed to
 * BlacklistManager for removal. onCreate must run first, since it reads the item that the confirm
 * listener later uses.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landalor.android.util.blacklist.BlacklistItem;

public class BlacklistConfirmActivity extends Activity {

    /**
     * Read from the arg_blacklist_item extra in onCreate and passed unchanged to removeItem on
     * confirm.
     */
    private BlacklistItem blacklistItem;

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The result goes to the parent when this activity is embedded in one.
            if (getParent() == null) {
                setResult(1);
            } else {
                getParent().setResult(1);
            }
            finish();
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Removal is requested before the result is set, so by the time the caller sees code 0
            // the manager has already been asked to drop the item.
            BlacklistManager.getInstance(BlacklistConfirmActivity.this).removeItem(blacklistItem);
            if (getParent() == null) {
                setResult(0);
            } else {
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

        // Must come before setContentView, which Android enforces by throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);

        Window window = getWindow();
        // Shrinks the window to its content so the activity is shown at dialog size rather than
        // full screen.
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        Bundle bundle = getIntent().getExtras();
        blacklistItem = (BlacklistItem) bundle.getParcelable("arg_blacklist_item");

        TextView prompt = ((TextView)findViewById(R.id.prompt));
        // The string resource serves as a format pattern with the item's display name as its
        // single argument.
        prompt.setText(String.format(getString(R.string.remove_from_blacklist), new Object[]{blacklistItem.getDisplayName(this)}));

        findViewById(R.id.cancel).setOnClickListener(cancelListener);
        Button confirmButton = ((Button) findViewById(R.id.confirm));
        confirmButton.setText(R.string.remove_from_blacklist_confirm);
        confirmButton.setOnClickListener(confirmListener);
    }

}
