package app.ui;

/**
 * Represents the result of an in-app billing operation.
 * A result has a response code indicating the
 * status of the operation e.g. a code indicating success or failure, and a message string 
 * describing the status.
 */
public class BillingResult {
	int responseCode;
	String message;
	public BillingResult(int responseCode, String message) {
		this.responseCode = responseCode;
		// A null or blank message becomes the code's description. Otherwise the description is
		// appended, as in "timeout (response: <description>)".
		if (message == null || message.trim().length() == 0) {
            this.message = BillingResponses.getResponseDescription(responseCode);
        }
        else {
            this.message = message + " (response: " + BillingResponses.getResponseDescription(responseCode) + ")";
        }
	}
	public int getResponseCode() {
        return responseCode;
    }
    public String getMessage() {
        return message;
    }
	
    /** Returns true if this response represents success. */
    public boolean isSuccess() {
        // 0 is the billing OK response code
        return responseCode == 0;
    }
    
    /** Returns true if this response represents failure. */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The "IabResult: " prefix comes before the message.
        return "IabResult: " + this.getMessage();
    }

}
