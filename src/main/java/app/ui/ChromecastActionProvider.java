/*
 * Supplies a media-route button for an app bar menu item and decides whether that item may show.
 * The constructor computes a whitelist flag once, from the hosting activity, its class and which
 * tagged fragments are present. isVisible then combines the library's own route visibility with
 * that flag and with a flag set by callers. The stored color and the dialog filter are handed to
 * each button that onCreateActionView builds.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;

public class ChromecastActionProvider extends MediaRouteActionProvider {

	private static final String TAG = "ChromecastActionProvider";
	
	private TintedMediaRouteButton mButton;
	private boolean                mIsVisible        = true;
	private boolean                mIsWhitelisted	= false;
	private int                    colorRemoteIndicator   = -1;
	
	public ChromecastActionProvider(Context context) {
		super(context);
		
		// Runs only once, here, so later fragment changes do not update mIsWhitelisted.
		updateIsWhitelisted();
	}
	
	@Override
	public View onCreateActionView() {
		if (mButton != null) {
            DebugLog.logError(TAG, "onCreateActionView: this ActionProvider is already " +
                    "associated with a menu item. Don't reuse MediaRouteActionProvider instances! " +
                    "Abandoning the old menu item...");
        }
        
        // A new button replaces any earlier one, and mButton keeps only the latest.
        mButton = new TintedMediaRouteButton(getContext());
        mButton.setCheatSheet(true);
        mButton.setRouteSelector(getRouteSelector());
        mButton.setDialogFactory(getDialogFactory());
        mButton.setOnShowDialogListener(callback);
        mButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The color is applied only at creation, so setColor calls made after this do not reach
        // the current button.
        mButton.setColor(colorRemoteIndicator);

        return mButton;
	}
	
	/**
	 * The button asks this filter before showing its dialog. The filter defers to showDialog,
	 * which here always allows it.
	 */
	private TintedMediaRouteButton.ShowDialogFilter 	callback	= new TintedMediaRouteButton.ShowDialogFilter() {

		@Override
		public boolean canShowDialog() {
			return showDialog();
		}
	};
	
	public boolean showDialog() {
		return true;
	}
	
	@Override
    public boolean overridesItemVisibility() {
        return true;
    }
	
	@Override
	public boolean isVisible() {
		boolean 	bVisible	= false;
		
		try {
			// If the superclass check throws, bVisible stays false and the item is hidden.
			bVisible = super.isVisible();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return bVisible && mIsVisible && mIsWhitelisted;
	}
	
	public List<String> getWhitelistedFragmentTag() {
		return null;
	}
	
	public List<String> getBlacklistedFragmentTag() {
		return null;
	}
	
	public List<Class> getBlacklistedActivity() {
		return null;
	}
	

	/**
	 * Decides whether the button may be shown, from the hosting activity and
	 * the blacklisted / whitelisted fragment tags.
	 */
	private void updateIsWhitelisted() {
		AppCompatActivity 		activity		= null;
		List<String> 		mWhitelistedTag	= null;
		List<String> 		mBlacklistedTag	= null;
		List<Class> 		mBlacklistedAct	= null;
		
		try {
			mWhitelistedTag	= getWhitelistedFragmentTag();
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
				
		try {
			mBlacklistedTag	= getBlacklistedFragmentTag();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			mBlacklistedAct	= getBlacklistedActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The checks run in this order. No activity found allows the button. A blacklisted
		// activity class denies it. Any blacklisted fragment tag present denies it. A null or
		// empty whitelist allows it. Otherwise it is allowed only if some whitelisted tag is
		// present. If none is present, or an exception is thrown, mIsWhitelisted stays false from
		// its initializer.
		try {
			activity = getActionBarActivity(getContext());
			
			if (activity == null) {
				mIsWhitelisted	= true;
				return;
			}
			if (isActivityBlacklisted(activity, mBlacklistedAct)) {
				mIsWhitelisted	= false;
				return;
			}
			if (isFragmentAdded(activity, mBlacklistedTag)) {
				mIsWhitelisted	= false;
				return;
			}
			
			if (mWhitelistedTag == null || mWhitelistedTag.size() == 0) {
				mIsWhitelisted	= true;
				return;
			}
			
			if (isFragmentAdded(activity, mWhitelistedTag)) {
				mIsWhitelisted	= true;
			}
			
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}
	
	public void setColor(int nColor) {
		colorRemoteIndicator	= nColor;
	}
	
	private AppCompatActivity getActionBarActivity(Context ctx) {
		if (ctx==null) {
			return null;
		}
		if (ctx instanceof AppCompatActivity) {
			return (AppCompatActivity) ctx;
		}
		// A context that is neither an AppCompatActivity nor a ContextWrapper throws
		// ClassCastException here. updateIsWhitelisted catches it.
		ContextWrapper cw = (ContextWrapper) ctx;
		Context base = cw.getBaseContext();
		
		if (base instanceof AppCompatActivity) {
			return (AppCompatActivity) base;
		} else {
			// Unwraps base contexts recursively until an activity or null is reached.
			return getActionBarActivity(base);
		}
	}
	
	private boolean isActivityBlacklisted(AppCompatActivity activity, List<Class> mBlacklistedActivity) {
		if (mBlacklistedActivity == null || activity == null) {
			return false;
		}
		for(Class cls : mBlacklistedActivity) {
			// Only an exact class match counts, so subclasses of a listed class are not
			// blacklisted.
			if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isFragmentAdded(AppCompatActivity activity, List<String> whitelistedFragment) {
		if (whitelistedFragment == null || activity == null) {
			return false;
		}
		for (String strTag : whitelistedFragment) {
			
			// Returns on the first tag whose fragment the support fragment manager finds.
			if (activity.getSupportFragmentManager().findFragmentByTag(strTag) != null) {//will work if finds one fragment
				return true;
			}
		}
		
		return false;
	}
	
	public void setIsVisible(boolean bVisible) {
		mIsVisible = bVisible;
		// Makes the framework re-query isVisible so the new flag takes effect.
		refreshVisibility();
	}
}
