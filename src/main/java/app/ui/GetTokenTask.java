/*
 * Runs the base token fetch on a background thread and adds app follow-up work around it. A
 * preinstall check follows the token request. Back on the main thread, a pending-purchase check
 * runs, and then user info is sent or a pending permission is recorded.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.core.api.config.StatusCode;

public class GetTokenTask extends BaseGetTokenTask {

  @Override
  protected StatusCode doInBackground(Context... params) {
    return fetchToken(params);
  }

  @Override
  protected void onPostExecute(StatusCode sc) {
    saveToken(sc);
  }

  @Override
  protected StatusCode fetchToken(Context... params) {
    Thread.currentThread().setName("AsyncTask - " + this.getClass().getName());
    AppLogger.debug("GetTokenAsyncTask", "doInBackground");
    StatusCode token = super.fetchToken(params);
    // The preinstall check runs only while contextRef still yields a context.
    if (contextRef != null && contextRef.get() != null)
      PreinstallHelper.runPreinstallCheck(contextRef.get());
    return token;
  }

  @Override
  protected void saveToken(StatusCode statusCode) {
    super.saveToken(statusCode);
    AppLogger.debug("GetTokenAsyncTask", "onPostExecute");
    if (contextRef != null && contextRef.get() != null) {
      ReceiptService.checkIfHavePurchaseToSend(contextRef.get());
      // User info is sent only with storage permission; otherwise the application object records a
      // pending permission instead.
      if (PermissionsHelper.hasStoragePermissions(contextRef.get())) {
        UserInfoSender.sendUserInfoIfDue(contextRef.get());
      } else {
        ((MxmApplication)contextRef.get().getApplicationContext()).setPermissionPending();
      }
    }
  }

  @Override
  protected StatusCode requestToken(Context c) {
    return AppTokenHelper.getInstance().requestToken(c, false);
  }

}
