/* Stand-in for the Facebook SDK: LoggingBehavior, what the SDK logs. */
package com.facebook;

public enum LoggingBehavior {
    REQUESTS, APP_EVENTS, DEVELOPER_ERRORS
}
