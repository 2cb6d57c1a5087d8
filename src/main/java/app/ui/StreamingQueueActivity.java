package app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.ui.fragment.StreamingQueueFragment;

public class StreamingQueueActivity extends MxmActivity {

    @Override
    protected boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    protected Fragment onCreatePane() {
        return new StreamingQueueFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // App indexing connects before the base onCreate and disconnects before the base
        // onDestroy.
        getAppIndexUtils().connect(this);
        super.onCreate(savedInstanceState);

        setActionBarOverlay(false);
    }

    @Override
    protected void onStart() {
        // Started before the base onStart and ended after the base onStop.
        getAppIndexUtils().start(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppIndexUtils().end(this);
    }

    @Override
    protected void onDestroy() {
        getAppIndexUtils().disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
