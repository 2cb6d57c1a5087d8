/*
 * Stand-in for the Facebook SDK (app events): the one static the code calls on IF, given an app id, whose SDK name
 * cannot be told from use (its only caller, AnalyticsHelper.logAppInfo, is never called). The id is dropped.
 */
package com.facebook.appevents;

public final class IF {
    private IF() {
    }

    public static void ˊ(String id) {
    }
}
