/*
 * Parses the response and always sets an MXMCrowdPostFeedback built from the header as the data,
 * even on failure.
 */
package app.ui;

import com.landalor.android.model.MXMCrowdPostFeedback;

import org.json.JSONException;

public class CrowdPostFeedbackSubmitHandler extends BaseResponse<MXMCrowdPostFeedback> {
	
	@Override
	public void parse(String input) throws JSONException {
		super.parse(input);
		this.setData(new MXMCrowdPostFeedback(this.header));
	}
}
