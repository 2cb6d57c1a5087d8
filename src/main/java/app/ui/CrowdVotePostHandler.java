/*
 * Builds an MXMCrowdPostFeedback from the response header, not the body, when the header carries
 * feedback data, and stores it as data.
 */
package app.ui;

import com.landalor.android.model.MXMCrowdPostFeedback;

import org.json.JSONException;

/**
 * Handler for vote post results.
 * @category Handlers.
 */
public class CrowdVotePostHandler extends BaseResponse<MXMCrowdPostFeedback> {

    /** {@inheritDoc} */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);
        try {
            // Errors while building the feedback are logged rather than thrown, and data is then
            // not set by this method.
            if (MXMCrowdPostFeedback.hasFeedbackData(header)) {
                setData(new MXMCrowdPostFeedback(header));
            }
        } catch (Exception e) {
            AppLogger.warnWithThrowable("MXMCrowdVotePostHandler", "Error parsing vote result!", e);
        }
    }
}
