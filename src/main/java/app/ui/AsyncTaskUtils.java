/*
 * Starts an AsyncTask on either the shared thread pool or the serial executor. On platforms that
 * UiUtils reports as pre-Honeycomb, both methods fall back to plain execute().
 */
package app.ui;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskUtils {

    public static int MODE_DEFAULT = 0;
    public static int MODE_SERIAL = 1;
    public static int MODE_THREAD_POOL = 2;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> AsyncTask<T, ?, ?> executeOnThreadPool(AsyncTask<T, ?, ?> asyncTask,
															 T... params) {
        // executeOnExecutor does not exist before Honeycomb, so execute() runs the task there.
        if (UiUtils.isPreHoneycomb()) {
	        return asyncTask.execute(params);
	    }
	    else {
	        return asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    }
	}

    public static <T> AsyncTask<T, ?, ?> executeSerial(AsyncTask<T, ?, ?> asyncTask,
                                                                 T... params) {
        if (UiUtils.isPreHoneycomb()) {
            return asyncTask.execute(params);
        }
        else {
            return asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        }
    }
}
