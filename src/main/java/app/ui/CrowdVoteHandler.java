/*
 * Builds an MXMCrowdVote from the body's "vote" entry and stores it as data, seeding the vote with
 * the response status code whether or not that status is a success.
 */
package app.ui;

import com.landalor.android.model.MXMCrowdVote;

import org.json.JSONException;

/**
 * The handler for vote related calls.
 */
public class CrowdVoteHandler extends BaseResponse<MXMCrowdVote> {

    /** {@inheritDoc} */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);

        try {
            // Without a "vote" key nothing is set; parse errors are logged rather than thrown.
            if(JsonUtils.hasKey(body, "vote")) {
                MXMCrowdVote vote = new MXMCrowdVote(getStatusCode());
                vote.parseFromJson(this.body, "vote");
                setData(vote);
            }
        } catch (Exception e) {
            AppLogger.warnWithThrowable("MXMCrowdVoteHandler", "Error parsing vote result!", e);
        }
    }

}
