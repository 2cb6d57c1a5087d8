package app.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs media store queries, inserts and updates off the main thread and hands their results to
 * a Minimizer (which may be null: the results are then dropped, a cursor closed).
 */
public class TrackQueryCallbacks extends AsyncQueryHandler {

    /** Told of the completed operations, on the thread that made the handler. */
    public interface Minimizer {

        void onQueryComplete(int token, Object cookie, Cursor cursor);

        void onInsertComplete(int token, Object cookie, Uri uri);

        void onUpdateComplete(int token, Object cookie, int result);
    }

    private final Minimizer listener;

    public TrackQueryCallbacks(ContentResolver resolver, Minimizer listener) {
        super(resolver);
        this.listener = listener;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (listener != null) {
            listener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        if (listener != null) {
            listener.onInsertComplete(token, cookie, uri);
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (listener != null) {
            listener.onUpdateComplete(token, cookie, result);
        }
    }
}
