/*
 * Wraps the platform link handling so that an exception thrown while a tapped link opens is logged
 * rather than crashing the app. If no app can handle the link, a long toast tells the user. A
 * lazily created shared instance can be set on any number of TextViews.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

public class SafeLinkMovementMethod extends LinkMovementMethod {
	
	private static SafeLinkMovementMethod instance;
	
	private String fallbackMessage;
	
	public SafeLinkMovementMethod() {
		super();
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		try {
			return super.onTouchEvent(widget, buffer, event);
		} catch (Exception e) { 
			try {
				// The log call and toast sit in their own try so a failure while reporting cannot
				// escape; either way the event is reported as not handled.
				AppLogger.errorWithThrowable("SafeLinkMovementMethod", "Unable to handle touch event (probably a link)", e);
				if (e instanceof ActivityNotFoundException) {
					handleActivityNotFound(widget.getContext(), (ActivityNotFoundException)e);
				}
			} catch (Exception ignore) {}
			return false;
		}		
	}
	
	public static SafeLinkMovementMethod getSharedInstance() {
		if (instance == null) {
			instance = new SafeLinkMovementMethod();
		}
		return instance;
	}
	
	protected void handleActivityNotFound(Context context, ActivityNotFoundException ex) {
		// Uses fallbackMessage when it is non-null, otherwise the built-in English text.
		Toast.makeText(context, fallbackMessage != null ? fallbackMessage : "(Unable to open the selected link, no compatible application found)", Toast.LENGTH_LONG).show();
	}

}
