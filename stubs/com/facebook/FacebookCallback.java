/*
 * Stand-in for the Facebook SDK: FacebookCallback, told how a login or share ended. The code names the success callback
 * onSuccess in some places and onResult in others: the SDK calls onSuccess, which hands it on to
 * onResult.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    default void onSuccess(RESULT result) {
        onResult(result);
    }

    default void onResult(Object result) {
    }

    void onCancel();

    void onError(FacebookException error);
}
