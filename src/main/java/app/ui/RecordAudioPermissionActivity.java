/*
 * Asks for the microphone permission and, once it is held, starts MusicIdService with the
 * start-now action, flagged as coming from the widget. A denial shows a long toast; the rationale
 * and preparation hooks do nothing.
 */
package app.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.M)
public class RecordAudioPermissionActivity extends PermissionActivity {

    @Override
    public String getPermission() {
        return Manifest.permission.RECORD_AUDIO;
    }

    @Override
    public void onAlreadyGranted() {
        startRecognitionService();
    }

    @Override
    public void prepareRequest() {
    }

    @Override
    public void onPermissionGranted() {
        startRecognitionService();
    }

    @Override
    public void onPermissionDenied() {
        Toast.makeText(getApplicationContext(), R.string.permission_denied_musicid_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showRationale() {
    }

    /**
     * The already-granted and newly granted paths both end here.
     */
    private void startRecognitionService() {
        Intent recognitionIntent = new Intent(this, MusicIdService.class);
        recognitionIntent.setAction(MusicIdService.ACTION_ID_NOW_START);
        recognitionIntent.putExtra(MusicIdService.EXTRA_FROM_WIDGET, true);
        startService(recognitionIntent);
    }

}
