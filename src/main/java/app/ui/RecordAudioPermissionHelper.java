/*
 * Requests RECORD_AUDIO on API 23 and later on behalf of the floating window. Recording there is
 * paused while the request is shown and also when permission was already granted, and resumed on
 * grant. A denial shows a toast and a denied state. Each call into the floating window is skipped
 * when it is not showing.
 */
package app.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.os.Build;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.M)
public class RecordAudioPermissionHelper extends PermissionActivity {

    @Override
    public String getPermission() {
        return Manifest.permission.RECORD_AUDIO;
    }

    @Override
    public void onAlreadyGranted() {
        // Recording in the floating window is paused when permission was already
        // granted.
        pauseRecording();
    }

    @Override
    public void prepareRequest() {
        // While the request is on screen, recording in the floating window waits.
        pauseRecording();
    }

    @Override
    public void onPermissionGranted() {
        if (FloatingHelper.isShowing())
            FloatingHelper.floatingWindow.resumeRecording();
    }

    @Override
    public void onPermissionDenied() {
        // The toast shows even when the floating window is not showing.
        Toast.makeText(getApplicationContext(), R.string.permission_denied_musicid_message, Toast.LENGTH_LONG).show();
        if (FloatingHelper.isShowing())
            FloatingHelper.floatingWindow.showPermissionDenied();
    }
    
    /**
     * No rationale is shown; this override does nothing.
     */
    @Override
    public void showRationale() {

    }

    /**
     * Shared by onAlreadyGranted and prepareRequest, and skipped when the floating window is not
     * showing.
     */
    private void pauseRecording() {
        if (FloatingHelper.isShowing())
            FloatingHelper.floatingWindow.pause();
    }

}
