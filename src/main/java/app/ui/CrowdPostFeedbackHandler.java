/*
 * Parses the response, then wraps its header in an MXMCrowdPostFeedback as the data, whatever the
 * status code.
 */
package app.ui;

import com.landalor.android.model.MXMCrowdPostFeedback;

import org.json.JSONException;

public class CrowdPostFeedbackHandler extends BaseResponse<MXMCrowdPostFeedback> {

	@Override
	public void parse(String input) throws JSONException {
		super.parse(input);
		setData(new MXMCrowdPostFeedback(header));
	}
}
