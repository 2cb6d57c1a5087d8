package app.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.os.Build;
import android.widget.Toast;

/**
 * Each callback touches the floating window only while FloatingHelper reports it as showing.
 */
@TargetApi(Build.VERSION_CODES.M)
public class RecordAudioPermissionHelper extends PermissionActivity {

    @Override
    public String getPermission() {
        return Manifest.permission.RECORD_AUDIO;
    }

    @Override
    public void onAlreadyGranted() {
        // Recording in the floating window is paused the same way whether permission was already
        // granted or is granted now.
        pauseRecording();
    }

    @Override
    public void prepareRequest() {
        // Before the request, resumeRecording is called on the floating window.
        if (FloatingHelper.isShowing())
            FloatingHelper.floatingWindow.resumeRecording();
    }

    @Override
    public void onPermissionGranted() {
        pauseRecording();
    }

    @Override
    public void onPermissionDenied() {
        // The long toast appears on denial even when no floating window is open.
        Toast.makeText(getApplicationContext(), R.string.permission_denied_musicid_message, Toast.LENGTH_LONG).show();
        if (FloatingHelper.isShowing())
            FloatingHelper.floatingWindow.showPermissionDenied();
    }
    
    @Override
    public void showRationale() {

    }

    private void pauseRecording() {
        if (FloatingHelper.isShowing())
            FloatingHelper.floatingWindow.pause();
    }

}
