/*
 * Logs analytics events on the service's worker thread. onHandleIntent takes the event name either
 * from a string resource id or from a plain string extra, and passes it to the user session's
 * logger, together with an optional map of extras. When both extras are present, the resource id
 * wins and the string extra is not read.
 */
package app.ui;

import android.app.IntentService;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

public class AnalyticsService extends IntentService {
    public AnalyticsService() {
        super("AnalyticsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // When present, the extras must be a HashMap, because both logging branches cast them
            // to one.
            Serializable eventExtras = intent.getSerializableExtra("AnalyticsService.EXTRA_EVENT_EXTRAS");
            String event;
            if (intent.hasExtra("AnalyticsService.EXTRA_EVENT_RESOURCE_ID")) {
                int eventResourceId = intent.getIntExtra("AnalyticsService.EXTRA_EVENT_RESOURCE_ID", -1);
                // -1 is both the default and the rejected value, so an id extra of -1 logs nothing
                // and does not fall back to the string extra.
                if (eventResourceId != -1) {
                    event = getString(eventResourceId);
                    if (eventExtras != null) {
                        BaseApplication.getUserSession().logEventWithExtras(this, event, (HashMap) eventExtras);
                        return;
                    } else {
                        BaseApplication.getUserSession().logEvent(this, event);
                        return;
                    }
                }
                return;
            } else if (intent.hasExtra("AnalyticsService.EXTRA_EVENT_STRING")) {
                if (eventExtras != null) {
                    BaseApplication.getUserSession().logEventWithExtras(this, intent.getStringExtra("AnalyticsService.EXTRA_EVENT_STRING"), (HashMap) eventExtras);
                    return;
                } else {
                    BaseApplication.getUserSession().logEvent(this, intent.getStringExtra("AnalyticsService.EXTRA_EVENT_STRING"));
                    return;
                }
            } else {
                return;
            }
        }
    }
}
