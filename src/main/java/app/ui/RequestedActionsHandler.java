/*
 * On a successful status, builds an MXMRequestedActionList from the response body as the data;
 * otherwise no data is set.
 */
package app.ui;

import com.landalor.android.model.actions.MXMRequestedActionList;

import org.json.JSONException;

public class RequestedActionsHandler extends BaseResponse<MXMRequestedActionList> {

    @Override
    public void parse(String input) throws JSONException {
        super.parse(input);
        if(this.getStatusCode().isSuccess()) {
            this.setData(new MXMRequestedActionList(this.body));
        }
    }
}
