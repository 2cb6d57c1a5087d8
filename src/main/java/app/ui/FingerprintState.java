/*
 * Holds one recognition request's fingerprint and flags. Only complete() synchronizes: it sets
 * completed and wakes every thread waiting on this instance's monitor, while the other fields are
 * read and written without locking.
 */
package app.ui;

import com.landalor.android.model.MXMFingerprint;

public class FingerprintState {
    private MXMFingerprint fingerprint = null;
    private boolean completed = false;
    boolean paused = false;
    boolean stopped = false;
    /**
     * Starts at -1 and has no setter, so only classes in app.ui can change it.
     */
    long requestId = -1L;

	public void setFingerprint(MXMFingerprint fingerprint) {
        this.fingerprint = fingerprint;
    }

    public MXMFingerprint getFingerprint() {
        return fingerprint;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void complete() {
        synchronized(this) {
            completed = true;
            notifyAll();
        }
    }

    public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public long getRequestId() {
    	return requestId;
	}
}
