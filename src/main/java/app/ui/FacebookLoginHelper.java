/*
 * Wraps the Facebook SDK login and share flow for one activity and keeps the user's Facebook token
 * in the app config. The constructor creates a CallbackManager and registers a
 * LoginCallbackWrapper with the SDK's LoginManager. The host activity must forward its results
 * through onActivityResult so that login and share outcomes reach their callbacks. On a successful
 * login the wrapper stores the SDK's current token and selects the Facebook account, unless the
 * static skipNextLogin flag asks it to skip that once. logOut undoes this by ending the SDK
 * session, clearing the stored token and dropping the Facebook account data.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.landalor.android.model.MXMCoreTrack;

import java.util.Arrays;
import java.util.List;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.ShareDialog;

public class FacebookLoginHelper extends FacebookHelper {
	

    /**
     * Permission sets kept for callers; the login path in this class passes only READ_PERMISSIONS
     * to the SDK.
     */
    final static List<String> DEFAULT_PERMISSIONS = Arrays.asList(
    		"offline_access",
    	    "public_profile",
    	    "email",
    	    "user_birthday",
    	    "user_friends",
    	    "publish_actions"
    	);
    
    final static List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	final static List<String> READ_PERMISSIONS = Arrays.asList(
    "public_profile",
    "email",
    "user_friends"
);

    final static List<String> PUBLISH_STREAM_PERMISSIONS = Arrays.asList("publish_stream");

    private final Activity activity;
    LoginCallbackWrapper loginCallback;
    /**
     * One manager serves both login and share dialogs, and it only delivers results that arrive
     * through onActivityResult.
     */
    CallbackManager callbackManager;
    
	/**
	 * When set, the next successful login does not store the token
	 */
	static boolean skipNextLogin;

    public static boolean isFacebookInstalled(final Context context) {
        // Detects the native Facebook app by its package name; this does not check whether a user
        // is logged in.
        return AppHelper.isAppInstalled(context, "com.facebook.katana");
    }
	
	public static void clearToken() {
		saveToken("");
	}
	
	/**
	 * Loads the config, writes the token under its key and saves at once, so the value is
	 * persisted before returning; clearToken reuses this with an empty string.
	 */
	public static void saveToken(String token) {
		ConfigManager.loadConfig();
		ConfigManager.putValue("mxm_facebook_token", token);
		ConfigManager.saveConfig();	
	}
	
	/**
	 * Must be called from the host activity's onActivityResult, or login and share callbacks never
	 * fire.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public FacebookLoginHelper(final Activity initActivity, final FacebookCallback<LoginResult> callback) {
		super();
		if(initActivity == null)
			throw new IllegalArgumentException("activity cannot be null");
		// The manager has to exist before the wrapper is registered with it on the next steps.
		callbackManager = CallbackManager.Factory.create();
		activity = initActivity;
		loginCallback = new LoginCallbackWrapper(callback, activity);
		// Registers on the LoginManager singleton, so the wrapper built here receives results for
		// logins started through the SDK.
		LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
	}

    public static void logOut(final Context context) {
        // The SDK logout runs only when a current token exists; the stored token is cleared in
        // every case, and account data is removed only when the selected account is Facebook.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        clearToken();
        //delete the selected facebook account
        if(context != null && UserAccountManager.getSelectedAccount(context).equals(AccountType.FACEBOOK))
        	UserAccountManager.clearAccountData(context, AccountType.FACEBOOK);
    }

    /**
     * log in with the read permissions
     * @param callback the FacebookCallback
     * @param requestMode not used by the login
     */
    public void logIn(final FacebookCallback<LoginResult> callback, int requestMode) {
    	logInWithReadPermissions(activity, callback, requestMode);
    }

    public static void logInWithReadPermissions(final Activity activity, final FacebookCallback<LoginResult> callback, int requestMode) {
        // The callback and requestMode are not passed on; results come through the wrapper
        // registered in the constructor.
        LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
    }
    
    /**
     * @return true if there is a current access token that has not expired
     */
    public static boolean isLoggedIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }

    public void shareTrack(final Activity activity,
                           final String status,
                           final MXMCoreTrack track, final FacebookCallback<Sharer.Result> shareCallback,
                           final Location location, final Address address) {
        if(activity!=null)
            AnalyticsHelper.logEvent("view.share.facebook.clicked");

        String message = "";
        try {
            message = activity.getString(R.string.share_general_status_message,
            		track.getTrackName(),
                    track.getArtistName(),
                    track.getTrackShareUrl());
        } catch(final Exception e){
            e.printStackTrace();
        }

        if(StringHelper.isBlank(status)) {
            message = "";
        }

        // The cover image is attached below only when this value is not blank.
        final String image = track.getCoverArt(activity, 2);
        
		ShareDialog shareDialog = new ShareDialog(activity);
		// The share outcome is delivered through the same callbackManager, so it also depends on
		// onActivityResult being forwarded.
		shareDialog.registerCallback(callbackManager, shareCallback);
		
		// A null artist becomes an empty string, so a track with no artist on album "Live" gets
		// the title " - Live".
		ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder()
				.setContentTitle((track.getArtistName() == null ? "" : track.getArtistName())  + " - " + track.getAlbumName())//artist - album
				.setContentDescription(activity.getString(R.string.from_application))
				.setContentUrl(Uri.parse(track.getTrackShareUrl()));
		
		if(!StringHelper.isBlank(image))
			linkBuilder.setImageUrl(Uri.parse(image));
		
		shareDialog.show(linkBuilder.build());		
        
    }
	
	
	/**
	 * Forwards each SDK outcome to the optional caller callback first, then updates the stored
	 * token and the skipNextLogin flag.
	 */
	class LoginCallbackWrapper implements FacebookCallback<LoginResult> {
		
		
		FacebookCallback<LoginResult> callback;
		Activity activity;
		public LoginCallbackWrapper(FacebookCallback<LoginResult> callback, Activity activity) {
	        this.callback = callback;
	        this.activity = activity;
		}
		
		
		@Override
		public void onSuccess(LoginResult result) {
			if(callback != null)
				callback.onSuccess(result);
			
			// save the token unless this login was flagged to be skipped
			if (! skipNextLogin) {
                // Reads the token from the SDK's current AccessToken, which the SDK has set by the
                // time a successful login is reported.
                saveToken(AccessToken.getCurrentAccessToken().getToken());
                UserAccountManager.setAccountIfChanged(activity, AccountType.FACEBOOK, false, false);
            } else {
                // The skip applies to one successful login only.
                skipNextLogin = false;
            }
        }

		/**
		 * A cancel leaves skipNextLogin as it is, so a pending skip carries over to the next
		 * login.
		 */
		@Override
		public void onCancel() {
			if(callback != null)
				callback.onCancel();
		}

		@Override
		public void onError(FacebookException error) {
			if(callback != null)
				callback.onError(error);
			
			// An error clears any pending skip, so the next successful login stores its token.
			skipNextLogin = false;
		}
		
	}
	
		

}
