/* Stand-in for the InMobi SDK: InMobiAdRequestStatus, why an ad request failed (its getters by the names the code uses). */
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode {
        NO_FILL, NETWORK_UNREACHABLE, INTERNAL_ERROR
    }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** getStatusCode(), under the name the code calls. */
    public StatusCode getCause() {
        return statusCode;
    }
}
