/*
 * A worker-thread service started through start() with the refresh action. It fetches the account,
 * and if the fetch fails or returns no account, it resets StreamingManager with code 1; any other
 * action is ignored.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class TokenRefreshService extends IntentService {
    static final String ACTION_REFRESH_TOKEN = "com.landalor.android.services.action.REFRESH_TOKEN";

    public static void start(Context context) {
        Intent intent = new Intent(context, TokenRefreshService.class);
        intent.setAction(ACTION_REFRESH_TOKEN);
        context.startService(intent);
    }

    public TokenRefreshService() {
        super("StreamingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_REFRESH_TOKEN.equals(action)) {
                refreshToken();
            }
        }
    }

    private void refreshToken() {
        AccountResponse accountResponse = MxmApplication.getAccountHelper().fetchAccount(this, null);
        // Checking the status first means the account is read only from a successful response.
        if (!accountResponse.getStatusCode().isSuccess() || accountResponse.getAccount() == null) {
            StreamingManager.getInstance().reset(1);
        }
    }
}
