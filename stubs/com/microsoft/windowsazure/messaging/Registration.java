/* Stand-in for Azure Notification Hubs: Registration, a device's registration in a hub (its push handle and tags). */
package com.microsoft.windowsazure.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Registration {
    private final String registrationId;
    private final String pnsHandle;
    private final List<String> tags;

    Registration(String registrationId, String pnsHandle, String[] tags) {
        this.registrationId = registrationId;
        this.pnsHandle = pnsHandle;
        this.tags = tags == null ? Collections.<String>emptyList() : Arrays.asList(tags.clone());
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getPNSHandle() {
        return pnsHandle;
    }

    public List<String> getTags() {
        return tags;
    }
}
