/*
 * Carries out account edits requested by intent action on a background worker and broadcasts
 * whether each succeeded. onHandleIntent handles four actions: change activity privacy, change
 * name and email, change password, or fetch the account again. Privacy and detail changes fetch
 * the account after a successful update, so their reported status is the fetch result; a failed
 * update reports false without fetching. The reply reuses the request's action string, carries a
 * boolean EXTRA_RESULT_STATUS and the elapsed milliseconds, and goes only to this package, so
 * listeners filter on the action they sent.
 */
package app.ui;

import android.app.IntentService;
import android.content.Intent;

import com.landalor.android.model.MXMTurkey;

public class ProfileEditService extends IntentService {

    // Action to update user details
    public static final String ACTION_CHANGE_USER_DETAILS = "ProfileEditService.ACTION_CHANGE_USER_DETAILS";
    public static final String EXTRA_FIRST_NAME = "ProfileEditService.EXTRA_FIRST_NAME";
    public static final String EXTRA_LAST_NAME = "ProfileEditService.EXTRA_LAST_NAME";
    public static final String EXTRA_EMAIL = "ProfileEditService.EXTRA_EMAIL";

    // Action to update activity privacy
    public static final String ACTION_CHANGE_ACTIVITY_PRIVACY = "ProfileEditService.ACTION_CHANGE_ACTIVITY_PRIVACY";
    public static final String EXTRA_WANTS_ACTIVITY_PRIVATE = "ProfileEditService.EXTRA_WANTS_ACTIVITY_PRIVATE";

    // Action to update user password
    public static final String ACTION_CHANGE_PASSWORD = "ProfileEditService.ACTION_CHANGE_PASSWORD";
    public static final String EXTRA_PASSWORD = "ProfileEditService.EXTRA_PASSWORD";

    // Action to fetch the account data again
    public static final String ACTION_MISSING_ACCOUNT_DATA = "ProfileEditService.ACTION_MISSING_ACCOUNT_DATA";

    /**
     * Reply extras: the status is a boolean, and the elapsed time is a long count of milliseconds.
     */
    public static final String EXTRA_RESULT_STATUS = "ProfileEditService.RESULT_STATUS";
    public static final String EXTRA_ELAPSED_TIME = "ProfileEditService.RESULT_ELAPSED_TIME";

    public ProfileEditService() {
        super("ProfileEditService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // An intent with no action gets no broadcast at all.
        if (action == null) {
            return;
        }
        // Wall-clock start; e.g. a start of 1500 and an end of 2300 report 800 as
        // EXTRA_ELAPSED_TIME.
        long start = System.currentTimeMillis();

        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        // The default false also covers an unrecognised action, which still gets a reply.
        resultIntent.putExtra(EXTRA_RESULT_STATUS, false);

        if (ACTION_CHANGE_ACTIVITY_PRIVACY.equals(action)) {
            // A missing extra is read as false.
            boolean activity_private = intent.getBooleanExtra(EXTRA_WANTS_ACTIVITY_PRIVATE, false);

            PlainResponse plainResponse = MxmApplication.getUserSession().setActivityPrivacy(
                    getApplicationContext(),
                    activity_private,
                    new MXMTurkey(RequestPriority.FOREGROUND));
            // Success needs a response, a status code and a successful code; any missing part
            // counts as failure.
            if ( plainResponse != null && plainResponse.getStatusCode() != null && plainResponse.getStatusCode().isSuccess()) {
                // Fetching after the update makes the reported status depend on the account fetch
                // as well.
                AccountResponse fetchResponse = MxmApplication.getUserSession().fetchAccount(getApplicationContext(), new MXMTurkey(
                        RequestPriority.FOREGROUND));
                boolean status = fetchResponse != null && fetchResponse.getStatusCode() != null && fetchResponse.getStatusCode().isSuccess();
                resultIntent.putExtra(EXTRA_RESULT_STATUS, status);
            } else {
                resultIntent.putExtra(EXTRA_RESULT_STATUS, plainResponse != null && plainResponse.getStatusCode() != null && plainResponse.getStatusCode().isSuccess());
            }
        } else if (ACTION_CHANGE_USER_DETAILS.equals(action)) {
            // Missing extras arrive as null and are passed on as null.
            String first_name = intent.getStringExtra(EXTRA_FIRST_NAME);
            String last_name = intent.getStringExtra(EXTRA_LAST_NAME);
            String email = intent.getStringExtra(EXTRA_EMAIL);

            CredentialResponseHandler plainResponse = MxmApplication.getUserSession().updateUserDetails(getApplicationContext(), first_name, last_name,
                    email);
            if ( plainResponse != null && plainResponse.getStatusCode() != null && plainResponse.getStatusCode().isSuccess()) {
                AccountResponse fetchResponse = MxmApplication.getUserSession().fetchAccount(getApplicationContext(), new MXMTurkey(
                        RequestPriority.FOREGROUND));
                boolean status = fetchResponse != null && fetchResponse.getStatusCode() != null && fetchResponse.getStatusCode().isSuccess();
                resultIntent.putExtra(EXTRA_RESULT_STATUS, status);
            } else {
                resultIntent.putExtra(EXTRA_RESULT_STATUS, plainResponse != null && plainResponse.getStatusCode() != null && plainResponse.getStatusCode().isSuccess());
            }
        } else if (ACTION_CHANGE_PASSWORD.equals(action)) {
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            String email = intent.getStringExtra(EXTRA_EMAIL);

            // A password change does no fetch; its own response alone decides the status.
            CredentialResponseHandler plainResponse = MxmApplication.getUserSession().changePassword(getApplicationContext(), email,
                    password);
            resultIntent.putExtra(EXTRA_RESULT_STATUS, plainResponse != null && plainResponse.getStatusCode() != null && plainResponse.getStatusCode().isSuccess());
        } else if (ACTION_MISSING_ACCOUNT_DATA.equals(action)) {
            AccountResponse fetchResponse = MxmApplication.getUserSession().fetchAccount(getApplicationContext(), new MXMTurkey(
                    RequestPriority.FOREGROUND));
            boolean status = fetchResponse != null && fetchResponse.getStatusCode() != null && fetchResponse.getStatusCode().isSuccess();
            resultIntent.putExtra(EXTRA_RESULT_STATUS, status);
        }

        // Added after every branch, so even an unrecognised action reports its elapsed time.
        resultIntent.putExtra(EXTRA_ELAPSED_TIME, (System.currentTimeMillis() - start));
        broadcastResult(resultIntent);
    }

    /**
     * Restricted to this package so only this app's receivers get the result.
     */
    private void broadcastResult(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
