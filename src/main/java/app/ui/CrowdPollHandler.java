/*
 * Builds one MXMCrowdPoll from the body's "poll" entry and stores it as data, seeding the poll
 * with the response status code.
 */
package app.ui;

import com.landalor.android.model.MXMCrowdPoll;

import org.json.JSONException;

/**
 * The handler for poll related calls.
 */
public class CrowdPollHandler extends BaseResponse<MXMCrowdPoll> {
    
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);
        // Any parse error is logged and swallowed, and setData is then not called by this method.
        try {
            MXMCrowdPoll poll = new MXMCrowdPoll(getStatusCode());
            poll.parse(body, "poll");
            setData(poll);
        } catch (Exception e) {
            AppLogger.warnWithThrowable("MXMCrowdPollHandler", "Error parsing poll",e);
        }
    }

}
