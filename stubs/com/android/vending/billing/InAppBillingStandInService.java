/* Stand-in for the Play Store's in-app billing service (billing API v3): a bound service that hands out the stand-in billing binder (InAppBillingStandIn), for the app to bind in place of the Play Store's. */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InAppBillingStandInService extends Service {
    private final InAppBillingStandIn binder = new InAppBillingStandIn();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
