/*
 * Shows a Facebook LikeView for a page and records whether the user liked it. onCreate reads the
 * fromFloating flag from the intent and builds the view. A text watcher on the like button's input
 * invokes the like action. onActivityResult reads the like state, records it and finishes the
 * activity. onStop reopens floating lyrics when the dialog came from there, records again and
 * drops the view. likeRecorded limits recording to once per instance.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.facebook.share.internal.LikeButton;
import com.facebook.share.widget.LikeView;

/**
 * The Class FacebookLikeActivity.
 */
public class FacebookLikeActivity extends Activity {

    /** The liked. */
    private boolean liked;
    /**
     * Guards recordLike, so the calls from onActivityResult and onStop log the like only once.
     */
    private boolean likeRecorded;
    
    /**
     * Static, set from the intent in onCreate and consumed once by restoreFloatingLyrics.
     */
    public static boolean restoreFloating = false;
    
    /**
     * Acts only when the like is on and not yet recorded. It stores that the user liked, logs the
     * "yes" events with a floating bubble context, and then sets the guard.
     */
    public void recordLike() {
        if (!likeRecorded && liked) {
            FacebookLikeUtils.setUserDidLike(FacebookLikeActivity.this);
            AnalyticsHelper.logMxmEvent(FacebookLikeActivity.this, "i:facebook.like.dialog.yes");
            AnalyticsHelper.sendView("i:facebook.like.dialog.yes");
            Bundle extras = new Bundle();
            extras.putString("context", "floating_bubble");
            AnalyticsHelper.sendFacebookEvent("facebook_like_dialog_yes", extras);
            likeRecorded = true;
        }
    }

    /**
     * Sets the from floating.
     *
     * @param from
     *            the from
     */
    public void setFromFloating(final boolean from) {
        fromFloating = from;
    }

    /** The from floating. */
    private boolean fromFloating;

    /** The like view. */
    private LikeView likeView;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("FacebookLikeActivity", "Created fbLike activity");
        initFromIntent();
        createLikeView();
    }

    @Override
    protected void onStart() {
    	// Passing 0 for both animations disables the window transition.
    	overridePendingTransition(0, 0);
    	super.onStart();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // While the view exists, the like state is read from it, recorded, and the activity
        // finishes. After onStop has cleared the view, results are ignored.
        if (likeView != null) {
            AppLogger.info("FacebookLikeActivity", "onActivityResult LikeView");
            liked = FacebookLikeUtils.isLikeEnabled(likeView);
            recordLike();
            FacebookLikeActivity.this.finish();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
    	overridePendingTransition(0, 0);
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
    	// Floating lyrics are reopened before recording. recordLike does nothing if it already ran
    	// or if the like is off.
    	restoreFloatingLyrics();
    	recordLike();
        super.onStop();
        cleanupLikeView();
    }

    /**
     * Clean up of the like view.
     */
    private void cleanupLikeView() {
        try {
            AppLogger.info("FacebookLikeActivity", "Cleaning up FBLike resources and custom callbacks");
            likeView = null;
        } catch (Exception e) {
            AppLogger.warnWithThrowable("FacebookLikeActivity", "Exception during FBLike cleanup", e);
        }
    }

    /**
     * Inits the from intent.
     */
    private void initFromIntent() {
        // get the flag to know from where did this dialog come
        if (getIntent() != null) {
            // A missing extra counts as false, and the value is copied into the static flag.
            setFromFloating(getIntent().getBooleanExtra("fromFloating", false));
            restoreFloating = fromFloating;
        }
    }

    /**
     * Creates and initializes like view.
     */
    private void createLikeView() {
        AppLogger.info("FacebookLikeActivity", "creating Like");

        likeView = new LikeView(this);
        likeView.setObjectIdAndType("examplepage",
                LikeView.ObjectType.PAGE);
        likeView.setSoundEffectsEnabled(false);
        likeView.setLikeViewStyle(LikeView.Style.STANDARD);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        
        // If getLikeInput returns null, no watcher is attached and text changes never trigger the
        // like action.
        LikeButton v = FacebookLikeUtils.getLikeInput(likeView);
        if(v != null) {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    // Every completed text change on the like input invokes the like action.
                    FacebookLikeUtils.invokeLikeAction(likeView);
                }
            };
            
            v.addTextChangedListener(watcher);
        }

    }
    
    /**
     * Restore floating lyrics.
     */
    private void restoreFloatingLyrics() {
    	// The flag is reset before reopening, so the floating window reopens only once even if
    	// onStop runs again.
    	if (restoreFloating) {
    		restoreFloating = false;
    		FloatingHelper.reopen(getApplicationContext());
    		
    	}
    }
}
