package app.ui;

import android.os.Bundle;

/**
 * Pause, resume and destroy hooks for an ad view.
 */
public interface ViewLifecycle {
    void onPause();
    void onResume();
    void onDestroy();

    public final class Builder {
        private int capabilities;

        // The argument is ignored; the capability flag is always set to 1.
        public final Builder setCapabilities(int capabilities) {
            this.capabilities = 1;
            return this;
        }

        /**
         * Writes 0 under "capabilities" until setCapabilities has been called, and 1 after.
         */
        public final Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt("capabilities", this.capabilities);
            return bundle;
        }
    }
}
