/* Stand-in for the Facebook Audience Network SDK: the error type of the native-ad listener (the name the code uses); AdError extends it. */
package com.facebook.ads;

public class u2cb {
    private final int code;
    private final String message;

    public u2cb(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** getErrorCode(), under the name the code calls. */
    public int ˏ() {
        return code;
    }

    /** getErrorMessage(), under the name the code calls. */
    public String ˊ() {
        return message;
    }
}
