/*
 * Holds a credential error received as JSON with a numeric status_code and an optional
 * description, carries it between components as a Parcelable, and turns the code into a localized
 * message. The nested enum pairs each known server code with a string resource. The outer object
 * stores only the raw int, so message lookups go back through the enum's static matchers. Objects
 * start at the NONE code (-1) with no description and are then filled from JSON or a Parcel;
 * reading a Parcel must follow the same field order as writeToParcel.
 */
package com.landalor.android.model.credential;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;
import app.ui.ResourceIds.StringIds;

import org.json.JSONObject;

public class MXMCoreCredentialError implements Parcelable {

    /**
     * Each constant pairs a server status code with a string resource id; NONE uses -1 for both,
     * which the instance lookup treats as having no message. Several codes share the same generic
     * something-wrong string.
     */
    public enum CredentialErrorCode {
        CREDENTIAL_ERROR_CODE_NONE(-1, -1),
        CREDENTIAL_ERROR_CODE_UNEXPECTED(4001, StringIds.error_code_something_wrong),
        CREDENTIAL_ERROR_CODE_EMAILUSED(4002, StringIds.error_code_email_already_in_use),
        CREDENTIAL_ERROR_CODE_PASSWORDMALFORMED(4003, StringIds.error_code_malformed_password),
        CREDENTIAL_ERROR_CODE_WRONGCREDENTIAL(4004,
                StringIds.error_code_wrong_email_or_password),
        CREDENTIAL_ERROR_CODE_REQUESTMALFORMED(4005, StringIds.error_code_something_wrong),
        CREDENTIAL_ERROR_CODE_NOTINPENDING(4006, StringIds.error_code_account_not_verified),
        CREDENTIAL_ERROR_CODE_INVALIDEMAIL(4007, StringIds.error_code_invalid_email),
        CREDENTIAL_ERROR_CODE_UNKNOWREQUEST(4008, StringIds.error_code_something_wrong),
        CREDENTIAL_ERROR_CODE_REQUESTEXPIRED(4009, StringIds.error_code_something_wrong),
        CREDENTIAL_ERROR_CODE_UNSUBSCRIBED(4010, StringIds.error_code_email_already_in_use);

        private int errorCode;
        private int errorDescriptionRes;

        CredentialErrorCode(int errorCode, int errorDescription) {
            this.errorCode = errorCode;
            this.errorDescriptionRes = errorDescription;
        }

        /**
         * Matches the raw code against each constant in turn and returns that constant's localized
         * text. All codes are distinct, so at most one check can match and the order of the checks
         * doesn't change the result. NONE is not checked, so -1 and any unlisted code such as 4011
         * return null; 4004, for example, returns the wrong-email-or-password string.
         */
        public static String getErrorDescription(Context context, int errorCode) {
            if (isUnsubscribedError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_UNSUBSCRIBED.getErrorDescription(context);
            }
            if (isRequestExpiredError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_REQUESTEXPIRED.getErrorDescription(context);
            }
            if (isUnknownRequestError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_UNKNOWREQUEST.getErrorDescription(context);
            }
            if (isInvalidEmailError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_INVALIDEMAIL.getErrorDescription(context);
            }
            if (isNotInPendingError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_NOTINPENDING.getErrorDescription(context);
            }
            if (isRequestMalformedError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_REQUESTMALFORMED.getErrorDescription(context);
            }
            if (isWrongCredentialError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_WRONGCREDENTIAL.getErrorDescription(context);
            }
            if (isEmailUsedError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_EMAILUSED.getErrorDescription(context);
            }
            if (isPasswordMalformedError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_PASSWORDMALFORMED.getErrorDescription(context);
            }
            if (isUnexpectedError(errorCode)) {
                return CREDENTIAL_ERROR_CODE_UNEXPECTED.getErrorDescription(context);
            }
            return null;
        }

        public String getErrorDescription(Context context) {
            // Guards the lookup, because -1 is not a valid resource id and only NONE carries it.
            if (this.errorDescriptionRes == -1)
                return null;
            return context.getString(errorDescriptionRes);
        }

        public static boolean isUnsubscribedError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_UNSUBSCRIBED.errorCode);
        }

        public static boolean isRequestExpiredError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_REQUESTEXPIRED.errorCode);
        }

        public static boolean isUnknownRequestError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_UNKNOWREQUEST.errorCode);
        }

        public static boolean isInvalidEmailError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_INVALIDEMAIL.errorCode);
        }

        public static boolean isNotInPendingError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_NOTINPENDING.errorCode);
        }

        public static boolean isRequestMalformedError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_REQUESTMALFORMED.errorCode);
        }

        public static boolean isWrongCredentialError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_WRONGCREDENTIAL.errorCode);
        }

        public static boolean isEmailUsedError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_EMAILUSED.errorCode);
        }

        public static boolean isPasswordMalformedError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_PASSWORDMALFORMED.errorCode);
        }

        /**
         * Only -1 counts as none; an unlisted code such as 4011 is neither none nor mapped to a
         * message.
         */
        public static boolean isNone(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_NONE.errorCode);
        }

        public static boolean isUnexpectedError(int errorCode) {
            return (errorCode == CREDENTIAL_ERROR_CODE_UNEXPECTED.errorCode);
        }
    }

    /**
     * Raw status code, kept as an int so codes outside the enum pass through parcelling unchanged.
     */
    int errorCode;

    /**
     * Server-supplied text, kept and parcelled; the message from getErrorDescription comes from
     * errorCode instead.
     */
    String errorDescription;

    private void initDefaults() {
        this.errorCode = CredentialErrorCode.CREDENTIAL_ERROR_CODE_NONE.errorCode;
        this.errorDescription = null;
    }

    public MXMCoreCredentialError() {
        super();
        initDefaults();
    }

    public MXMCoreCredentialError(Parcel in) {
        // this() sets the defaults first, then the parcel overwrites every field.
        this();
        readFromParcel(in);
    }

    public MXMCoreCredentialError(JSONObject serialized) {
        super();
        // The defaults matter here because readFromJson returns early on null JSON, which leaves
        // the NONE code and a null description.
        initDefaults();
        readFromJson(serialized);
    }

    public void readFromJson(JSONObject serialized) {
        if (serialized == null) {
            return;
        }
        // Passes the NONE code (-1) as the fallback, so when JsonUtils yields that default the
        // object reports isNone().
        this.errorCode = JsonUtils.optIntOrDefault(
                serialized,
                "status_code",
                CredentialErrorCode.CREDENTIAL_ERROR_CODE_NONE.errorCode
                );
        this.errorDescription = JsonUtils.optStringOrDefault(
                serialized,
                "description",
                null
                );
    }

    public String getErrorDescription(Context context) {
        // Uses only errorCode, not the stored description; the result is null when the code has no
        // mapped message.
        return CredentialErrorCode.getErrorDescription(context, this.errorCode);
    }

    public boolean isNone() {
        return CredentialErrorCode.isNone(this.errorCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel arg0, int arg1) {
        // The field order here defines the parcel layout. readFromParcel reads an int and then a
        // string in the same order, so adding a field means changing both methods.
        arg0.writeInt(this.errorCode);
        arg0.writeString(this.errorDescription);
    }

    public void readFromParcel(Parcel in) {
        this.errorCode = in.readInt();
        this.errorDescription = in.readString();
    }

    public static final
            Parcelable.Creator<MXMCoreCredentialError>
            CREATOR =
                    new Parcelable.Creator<MXMCoreCredentialError>() {
        // Goes through the Parcel constructor, which applies the defaults before reading.
        public MXMCoreCredentialError createFromParcel(Parcel in) {
            return new MXMCoreCredentialError(in);
        }

        public MXMCoreCredentialError[] newArray(int size) {
            return new MXMCoreCredentialError[size];
        }
    };
}
