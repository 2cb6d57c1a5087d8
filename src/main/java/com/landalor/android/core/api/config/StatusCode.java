/*
 * Wraps an API or app status number with a readable message and answers yes/no questions about
 * which status it is. Instances come from the constructors or from the factories fromCode and
 * fromLegacyCode, which pick the message through a switch. Each predicate compares the stored code
 * with one fixed number, and most come both as a static form taking a raw int and as an instance
 * form. Only the code crosses a parcel, so the CREATOR rebuilds the message through the factories
 * and then restores the original code with setCode.
 */
package com.landalor.android.core.api.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class StatusCode implements Parcelable, Serializable {

    // Only the code is parcelled, the message is rebuilt from it
    public static final Parcelable.Creator<StatusCode> CREATOR = new Parcelable.Creator<StatusCode>() {
        @Override
        public StatusCode createFromParcel(Parcel parcel) {
            // The message is rebuilt through fromCode (or the maintenance entry), but the code read
            // from the parcel is kept as it was written.
            int code = StatusCode.readCodeFromParcel(parcel);
            // For example, a parcelled 500 goes through fromCode, which maps it to the 702 entry,
            // and setCode then puts 500 back, giving [500] MXM_ERROR_API_NOTAVAILABLE. A 998 takes
            // the maintenance branch because fromCode has no case for it and would return the 703
            // message.
            StatusCode status = StatusCode.isMaintenance(code) ? StatusCode.fromLegacyCode(3)
                    : StatusCode.fromCode(code);
            status.setCode(code);
            return status;
        }

        @Override
        public StatusCode[] newArray(int i) {
            return new StatusCode[i];
        }
    };
    /**
     * Takes any int through the constructor or setCode, including values fromCode never produces,
     * such as 500 or 998.
     */
    private int code;
    /**
     * Set only by the two-argument constructor and never changed afterwards; after the no-argument
     * constructor it is null, which toString prints as null.
     */
    private String message;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
    }

    public static int readCodeFromParcel(Parcel in) {
        return in.readInt();
    }

    /**
     * Leaves code at 0, so isDefault() is true, and leaves message null.
     */
    public StatusCode() {

    }

    public boolean isAuthFailed() {
        return this.code == 401;
    }

    public static boolean isApiTimeout(int code) {
        return code == 708;
    }

    public boolean isApiTimeout() {
        return this.code == 708;
    }

    public static boolean isDefault(int code) {
        return code == 0;
    }

    public boolean isDefault() {
        return this.code == 0;
    }

    public static boolean isServiceNotAvailable(int code) {
        return code == 705;
    }

    public boolean isServiceNotAvailable() {
        return this.code == 705;
    }

    public static boolean isServiceNotAvailableWithoutRetry(int code) {
        return code == 707;
    }

    public boolean isServiceNotAvailableWithoutRetry() {
        return this.code == 707;
    }

    public static boolean isMaintenance(int code) {
        return code == 998;
    }

    public boolean isMaintenance() {
        return this.code == 998;
    }

    public static boolean isServiceGeneric(int code) {
        return code == 704;
    }

    public boolean isServiceGeneric() {
        return this.code == 704;
    }

    public static boolean isApiNotAvailable(int code) {
        return code == 702;
    }

    /**
     * Tests 702, the same value as the static isApiNotAvailable(int), while the static
     * isServiceTimeout(int) tests 701, like isServiceTimeoutAlt().
     */
    public boolean isServiceTimeout() {
        return this.code == 702;
    }

    public static boolean isGenericError(int code) {
        return code == 703;
    }

    public boolean isGenericError() {
        return this.code == 703;
    }

    public static boolean isServiceTimeout(int code) {
        return code == 701;
    }

    public boolean isServiceTimeoutAlt() {
        return this.code == 701;
    }

    public boolean isNoConnection() {
        return this.code == 700;
    }

    public static boolean isConnectionSsl(int code) {
        return code == 709;
    }

    public boolean isConnectionSsl() {
        return this.code == 709;
    }

    public boolean isNotFoundAfterFileId() {
    	return code == 904;
    }

    public boolean isNotFoundFromFileId() {
    	return code == 905;
    }

    public boolean isSuccess() {
        return this.code == 200;
    }

    public static boolean isSuccess(int code) {
        return code == 200;
    }

    public boolean isNotFound() {
        return this.code == 404;
    }

    public StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Each call returns a new instance, so callers may change its code with setCode without
     * affecting other instances. 500 and 503 fold into the 702 entry and take its code, so
     * fromCode(503).getCode() is 702. Every unlisted value, including 703 itself and 998, falls to
     * the default and comes back as 703.
     */
    public static StatusCode fromCode(int code) {
        switch (code) {
            case 0:
                return new StatusCode(0, "REQ_DEFAULT_CODE");
            case 200:
                return new StatusCode(200, "The request was successful.");
            case 401:
                return new StatusCode(401, "AUTH_FAILED_CODE");
            case 404:
                return new StatusCode(404, "requested resource was not found from API call");
            case 500:
            case 503:
            case 702:
                return new StatusCode(702, "MXM_ERROR_API_NOTAVAILABLE");
            case 700:
                return new StatusCode(700, "MXM_ERROR_NOCONNECTION");
            case 701:
                return new StatusCode(701, "MXM_ERROR_SERVICE_TIMEOUT");
            case 704:
                return new StatusCode(704, "MXM_ERROR_SERVICE_GENERIC");
            case 705:
                return new StatusCode(705, "MXM_ERROR_SERVICE_NOTAVAILABLE");
            case 707:
                return new StatusCode(707, "MXM_ERROR_SERVICE_NOTAVAILABLE_WITHOUT_RETRY");
            case 708:
                return new StatusCode(708, "MXM_ERROR_API_TIMEOUT");
            case 709:
                return new StatusCode(709, "MXM_ERROR_CONNECTION_SSL");
            case 904:
                return new StatusCode(904, "requested resource was not found also after FileID");
            case 905:
                return new StatusCode(905, "requested resource was not found from a FileID request (GN)");
            default:
                return new StatusCode(703,
                        "An error has occured while performing the query. Please contact the administrator.");
        }
    }
    
    /**
     * Maps 1, 2 and 3 to the 708, 707 and 998 entries. Any other value, 0 included, gives 200 with
     * the text REQ_SUCCESS_CODE, which differs from the 200 message from fromCode. It is the only
     * factory here that yields a 998 instance.
     */
    public static StatusCode fromLegacyCode(int code) {
        switch (code) {
        case 1:
            return new StatusCode(708,"MXM_ERROR_API_TIMEOUT");
        case 2:
            return new StatusCode(707,"MXM_ERROR_SERVICE_NOTAVAILABLE_WITHOUT_RETRY");
        case 3:
            return new StatusCode(998,"MXM_ERROR_MAINTENENCE");
        default:
            return new StatusCode(200,"REQ_SUCCESS_CODE");
        }
    }

    public int getCode() {
        return this.code;
    }

    /** The code (the API header's status_code, or one of the app's own 7xx codes). */
    public int getErrorCode() {
        return this.code;
    }

    /**
     * Another alias of getCode, like getErrorCode; all three read the same field.
     */
    public int getHeaderStatusCode() {
        return this.code;
    }

    /** Same as fromCode: the status of an API header's status_code. */
    public static StatusCode fromHeaderStatusCode(int code) {
        return fromCode(code);
    }

    /**
     * isSuccessful and isOk both delegate to isSuccess, so each is true only for code 200.
     */
    public boolean isSuccessful() {
        return isSuccess();
    }

    public boolean isOk() {
        return isSuccess();
    }

    /** The track was found but it has no lyrics (the lyrics call answered 404). */
    public boolean hasNoLyrics() {
        return isNotFound();
    }

    @Override
    public String toString() {
        // Formats as [code] message, for example [404] requested resource was not found from API
        // call.
        return new StringBuilder().append("[").append(this.code)
                .append("] ").append(this.message).toString();
    }

    /**
     * Changes the code only and keeps the message, so after setCode(500) on a 702 instance,
     * toString pairs 500 with the 702 text.
     */
    public void setCode(int code) {
        this.code = code;
    }
}
