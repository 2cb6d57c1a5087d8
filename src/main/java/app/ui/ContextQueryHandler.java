/*
 * Runs content-resolver queries off the main thread while holding the Context and an optional
 * Fragment only through weak references, so the handler does not keep either alive. Code that
 * handles the results can get them back through the getters, which return null once they have been
 * collected.
 */
package app.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Simple utility class for asynchronous query handler with context references.
 *
 */
public class ContextQueryHandler extends AsyncQueryHandler {

    private WeakReference<Context> contextRef = null;
    private WeakReference<Fragment> fragmentRef = null;

    public ContextQueryHandler(Context context) {
        super(context.getContentResolver());
        contextRef = new WeakReference<>(context);
    }

    public ContextQueryHandler(Context context, Fragment fragment) {
        this(context);
        fragmentRef = new WeakReference<>(fragment);
    }

	@Override
	public void startQuery(int token, Object cookie, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String orderBy) {
		
		if(contextRef == null) return;
		
		Context context = contextRef.get();
		// If the Context has been collected, the query is dropped and no completion is ever
		// scheduled for it.
		if(context == null) return;
		
		// BlacklistManager rewrites the selection for the target Uri before AsyncQueryHandler runs
		// the query.
		super.startQuery(token, cookie, uri, projection, 
				BlacklistManager.getInstance(context)
					.filterSelection(uri, selection),
				selectionArgs, orderBy);
	}

    public Fragment getFragment() {
        return fragmentRef == null ? null : fragmentRef.get();
    }

    public Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

}
