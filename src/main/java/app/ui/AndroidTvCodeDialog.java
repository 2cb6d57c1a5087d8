/*
 * Sets up a pairing-code entry dialog from string and layout resources and accepts only five word
 * characters with single whitespace between them, such as "A 1 b 2 c". On submit it strips the
 * spaces, posts the code on a background thread and broadcasts the result's success flag to
 * receivers in this app's own package. getActions returns that same action name.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.landalor.android.model.MXMTurkey;

import java.util.regex.Pattern;

public class AndroidTvCodeDialog extends CodeRedeemDialog {

    /**
     * Used twice: it fills the count placeholder of the message, and it is the third separator
     * position.
     */
    private final int codeLength = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.dialog_redeem_texttype_androidtv;
        title = getString(R.string.settings_pair_androidtv);
        submitLabel = getString(R.string.dialog_pair_androidtv_confirm);
        cancelLabel = getString(R.string.dialog_redeem_button_cancel);
        message = getString(R.string.dialog_pair_androidtv_message, codeLength, submitLabel);
        successText1 = getString(R.string.dialog_pair_androidtv_success_title);
        successText2 = getString(R.string.dialog_pair_androidtv_success_message);
    }

    @Override
    protected boolean isCodeValid() {
        // \w accepts letters, digits and underscore, and each \s accepts any single whitespace
        // character. So "A 1 b 2 c" matches, while "A1b2c" and "A  1 b 2 c" do not.
        Pattern p = Pattern.compile("^[\\w]\\s[\\w]\\s[\\w]\\s[\\w]\\s[\\w]$");
        return p.matcher(codeEdit.getText().toString()).matches();
    }

    @Override
    protected int[] getSeparatorPositions() {
        // In a valid nine-character entry such as "A 1 b 2 c", the spaces sit at indices 1, 3, 5
        // and 7, so these positions agree with the pattern in isCodeValid.
        return new int[]{1, 3, codeLength, 7};
    }

    @Override
    protected String getSeparator() {
        return " ";
    }

    @Override
    protected void submitCode() {
        // The application context is taken on the calling thread, so the worker thread needs only
        // the getActivity() check below.
        final Context appContext = getActivity().getApplicationContext();
        new Thread("Thread - " + getClass().getName() + " ~ performAction") {
            @Override
            public void run() {
                // Only the " " separator is removed, so "A 1 b 2 c" becomes "A1b2c". Any other
                // whitespace that the regex accepted stays in the code.
                String code = codeEdit.getText().toString().replace(getSeparator(), "");
                // This call blocks until the post completes, which is why it runs on its own
                // thread rather than the UI thread.
                ErrorCodeHandler t = MxmApplication.getUserSession().postPairingCode(appContext, code, new MXMTurkey(RequestPriority.FOREGROUND));
                Intent intent = new Intent("ACTION_CODE_POSTED");
                intent.putExtra("EXTRA_CODE_POSTED_STATUS", t.getStatusCode().isSuccess());
                // If the fragment has lost its activity by the time the post returns, the result
                // is not broadcast.
                if (getActivity() != null) {
                    // Setting the package limits delivery of the broadcast to receivers inside
                    // this app.
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        }.start();
    }

    @Override
    protected String[] getActions() {
        return new String[]{"ACTION_CODE_POSTED"};
    }

}
