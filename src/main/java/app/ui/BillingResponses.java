/*
 * Turns a numeric billing result code into display text. Codes 0 to 8 index the Play table
 * directly. Codes at or below -1000 index the helper table by how far they lie below -1000. Any
 * other code gets a generic text with the number in front.
 */
package app.ui;

/**
 * Descriptions of the Play billing response codes (0..8) and of the helper's own codes (-1000 and
 * below), as BillingResult shows them.
 */
public final class BillingResponses {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    public static final int REMOTE_EXCEPTION = -1001;
    public static final int BAD_RESPONSE = -1002;
    public static final int VERIFICATION_FAILED = -1003;
    public static final int SEND_INTENT_FAILED = -1004;
    public static final int USER_CANCELLED = -1005;
    public static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int MISSING_TOKEN = -1007;
    public static final int UNKNOWN_ERROR = -1008;
    public static final int SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int INVALID_CONSUMPTION = -1010;

    private static final String[] PLAY_DESCRIPTIONS = {
            "OK", "User Canceled", "Service Unavailable", "Billing Unavailable", "Item unavailable",
            "Developer Error", "Error", "Item Already Owned", "Item not owned"
    };

    /**
     * Entry i belongs to code -1000 - i, and each entry's text already starts with its code.
     */
    private static final String[] HELPER_DESCRIPTIONS = {
            "0:OK", "-1001:Remote exception during initialization", "-1002:Bad response received",
            "-1003:Purchase signature verification failed", "-1004:Send intent failed",
            "-1005:User cancelled", "-1006:Unknown purchase response", "-1007:Missing token",
            "-1008:Unknown error", "-1009:Subscriptions not available", "-1010:Invalid consumption attempt"
    };

    private BillingResponses() {
    }

    /**
     * Returns text for any int and never throws. For example, -1003 gives index -1000 - (-1003) =
     * 3, the signature verification entry. -1020 gives index 20, which is past the table, so the
     * result is "-1020:Unknown IAB Helper Error".
     */
    public static String getResponseDescription(int code) {
        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < HELPER_DESCRIPTIONS.length) return HELPER_DESCRIPTIONS[index];
            return code + ":Unknown IAB Helper Error";
        }
        // Catches codes -999 to -1 and codes 9 and above; for example, 9 yields "9:Unknown".
        if (code < 0 || code >= PLAY_DESCRIPTIONS.length) return code + ":Unknown";
        return PLAY_DESCRIPTIONS[code];
    }
}
