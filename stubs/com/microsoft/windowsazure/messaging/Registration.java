/* Stand-in for Azure Notification Hubs: Registration, a device's registration in a hub (its push handle). */
package com.microsoft.windowsazure.messaging;

public class Registration {
    private final String registrationId;
    private final String pnsHandle;

    Registration(String registrationId, String pnsHandle) {
        this.registrationId = registrationId;
        this.pnsHandle = pnsHandle;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getPNSHandle() {
        return pnsHandle;
    }
}
