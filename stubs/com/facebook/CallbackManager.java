/*
 * Stand-in for the Facebook SDK: CallbackManager, which hands activity results to the login and share callbacks. Nothing
 * here starts a Facebook activity, so no result ever comes back through it: the stand-in login
 * and share answer their callbacks directly.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
