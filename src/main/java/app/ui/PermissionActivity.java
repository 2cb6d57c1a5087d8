/*
 * Base for short-lived activities that ask for one runtime permission and then finish. onCreate
 * either calls onAlreadyGranted and finishes, or shows a rationale if needed, calls prepareRequest
 * and requests the permission named by getPermission. onRequestPermissionsResult calls
 * onPermissionGranted on a grant. On a denial it calls onPermissionDenied, unless no rationale was
 * or would be shown, in which case a settings dialog opens and the result is settled when that
 * dialog is dismissed. Window transitions are suppressed on start and pause.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

@TargetApi(Build.VERSION_CODES.M)
public abstract class PermissionActivity extends FragmentActivity {

    /**
     * Request code sent with the request; onRequestPermissionsResult matches it against the
     * literal 66.
     */
    protected final int requestCode = 66;

    /**
     * Whether a rationale was shown before the request; used to tell a plain denial from one where
     * the system no longer prompts.
     */
    private boolean rationaleShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionsHelper.hasPermission(this, getPermission())) {
            // Captured before the request, because after a permanent denial
            // shouldShowRequestPermissionRationale returns false.
            rationaleShown = shouldShowRequestPermissionRationale(getPermission());
            if (rationaleShown) {
                showRationale();
            }

            prepareRequest();
            PermissionsHelper.requestPermissions(this, new String[]{ getPermission() }, requestCode);
        }
        else {
            onAlreadyGranted();
            finish();
        }
    }

    public abstract void showRationale();

    public abstract void prepareRequest();

    public abstract void onPermissionGranted();

    public abstract void onAlreadyGranted();

    public abstract void onPermissionDenied();

    public abstract String getPermission();

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An interrupted request returns empty arrays; the activity then stays open.
        if (grantResults == null || grantResults.length <= 0)
            return;

        switch (requestCode) {
            case 66: {
                try {
                    // Only the first result is read, since exactly one permission is requested.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted();
                    }
                    else {
                        // A rationale shown now or earlier means the user simply declined;
                        // otherwise the system will not prompt again, so the user is sent to
                        // settings.
                        if (rationaleShown || shouldShowRequestPermissionRationale(getPermission()))
                            onPermissionDenied();
                        else {
                            PermissionSettingsDialog.showForPermission(getSupportFragmentManager(), getPermission(), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Checks again on dismiss because the user may have granted
                                    // the permission in settings; the activity finishes either
                                    // way.
                                    if (!PermissionsHelper.hasPermission(PermissionActivity.this, getPermission())) {
                                        onPermissionDenied();
                                    }
                                    finish();
                                }
                            });
                            // Returns early so that finishing waits for the dialog to close.
                            return;
                        }
                    }

                    // Reached after a grant or a plain denial.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onStart() {
        // Zero-duration transitions keep this helper screen from animating in or out.
        overridePendingTransition(0, 0);
        super.onStart();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

}
