/*
 * Turns a feedback response into MXMCoreFeedback objects. On success it either adds every entry of
 * "feedback_list" to the list or builds one item from the whole body; on failure it makes one
 * empty item. The available field records the case: -1 for a list, 1 for a single item, 0 for
 * failure.
 */
package app.ui;

import com.landalor.android.model.MXMCoreFeedback;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The handler for feedback related calls.
 */
public class CoreFeedbackHandler extends BaseResponse<MXMCoreFeedback> {

    /** {@inheritDoc} */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);
        if (getStatusCode().isSuccess()) {
            JSONArray array = JsonUtils.optJSONArray(getBody(), "feedback_list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Each array element wraps its item under a "feedback" key, and data ends as
                    // the last element built.
                    data = new MXMCoreFeedback(array.getJSONObject(i).getJSONObject("feedback"));
                    list.add(data);
                }
                available = -1;
            } else {
                available = 1;
                data = new MXMCoreFeedback(getBody());
            }
        } else {
            data = new MXMCoreFeedback();
            available = 0;
        }
    }

    @Override
    public void setAvailable(int available) {
        this.available = available;
    }

}
