/*
 * Stand-in for the Facebook SDK (login): LoginManager. There is no Facebook app or account here: a login is cancelled
 * (onCancel, on the main thread), unless a test has set the result it gives; then the result's
 * token becomes the current one and onSuccess is told. logOut clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static volatile LoginResult testResult;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        final LoginResult result = testResult;
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    cb.onCancel();
                } else {
                    AccessToken.setCurrentAccessToken(result.getAccessToken());
                    cb.onSuccess(result);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** For tests only: the result a login gives (null: the login is cancelled). */
    public static void setLoginResultForTest(LoginResult result) {
        testResult = result;
    }
}
