/*
 * Generic callback delivering a result with service and error counts.
 */
package app.ui;

public interface ResultListener<T> {
    public void onFailure(final int errorCode, final String errorMessage);

    public void onResult(T oResult, int serviceCount, int serviceErrorCount);
}
