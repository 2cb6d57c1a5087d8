/*
 * Reads a notification response. On success it takes the unread count from the header and builds
 * an MXMCrowdNotification for each element of the body's "notification_list", adding each to the
 * list and leaving data as the last. A failed response adds nothing here.
 */
package app.ui;

import com.landalor.android.model.MXMCrowdNotification;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The handler for notification related calls.
 */
public class CrowdNotificationHandler extends BaseResponse<MXMCrowdNotification> {
    /**
     * Stays -1 until a successful response is parsed, and getUnreadCount returns it as is.
     */
    private int unreadCount = -1;

    /** {@inheritDoc} */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);

        if (getStatusCode().isSuccess()) {
            // Retrieve unread count
            unreadCount = JsonUtils.optInt(header, "unread");

            // Retrieve all notifications
            JSONArray array = JsonUtils.optJSONArray(getBody(), "notification_list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    data = new MXMCrowdNotification(array.getJSONObject(i));
                    list.add(data);
                }
            }
        }
    }

    /**
     * @return The unread notification count
     */
    public int getUnreadCount() {
        return unreadCount;
    }

}
