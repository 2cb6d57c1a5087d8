/*
 * Stand-in for the Branch deep-link SDK: Branch. The Branch service that resolves a link's referring parameters is not reached:
 * initSession answers with a BranchError, on the main thread, and logged events are dropped.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Branch {
    /** The error code of a failed init: the service could not be reached. */
    public static final int ERR_BRANCH_INIT_FAILED = -104;

    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private Branch() {
    }

    public static synchronized Branch init(Context context) {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static synchronized Branch getInstance() {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static Branch getInstance(Context context) {
        return init(context);
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        if (callback == null) return false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(new JSONObject(),
                        new BranchError("Trouble initializing Branch: the Branch service is not available", ERR_BRANCH_INIT_FAILED));
            }
        });
        return false;
    }

    /** userCompletedAction(String), under the name the code calls. */
    public void logEvent(String action) {
    }
}
