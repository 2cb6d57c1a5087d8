/*
 * Reads a verification flag from the reply body through ApiStatus.
 */
package app.ui;

import org.json.JSONException;

public class ValidationResponse extends BaseResponse {
    private ApiStatus status = null;

    /**
     * False before parse and after a parse that failed.
     */
    public boolean isValid() {
        if (this.status != null && this.status.isVerified()) {
            return true;
        }
        return false;
    }

    @Override
    public void parse(String response) {
        try {
            super.parse(response);
            this.status = new ApiStatus(this.body);
        } catch (JSONException e) {
            setStatusCode(200);
            this.status = null;
        }
    }

}
