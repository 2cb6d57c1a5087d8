/*
 * Before each query is passed to the superclass, rewrites its selection through the shared
 * blacklist manager so that blocked tracks, albums or artists are left out; this call may wait for
 * a running refresh to finish.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

public class BlacklistQueryHandler extends TrackQueryCallbacks {

    private Context context = null;

    public BlacklistQueryHandler(Context context, TrackQueryCallbacks.Minimizer minimizer) {
        super(context.getContentResolver(), minimizer);
        this.context = context;
    }

    @Override
    public void startQuery(int token, Object cookie, Uri uri,
                           String[] projection, String selection, String[] selectionArgs, String orderBy) {
        selection = BlacklistManager.getInstance(context)
                .filterSelection(uri, selection);
        super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
    }
}
