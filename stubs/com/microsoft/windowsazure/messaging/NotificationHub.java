/*
 * Stand-in for Azure Notification Hubs: NotificationHub. No Azure service is reached: each hub (by its name) keeps its
 * registrations in this process, so register, list, delete and unregister work on that list.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NotificationHub {
    private static final Map<String, List<Registration>> hubs = new HashMap<String, List<Registration>>();

    private final String hubPath;

    /**
     * The connection string and context are ignored here; only the hub path is checked and kept.
     */
    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        if (notificationHubPath == null || notificationHubPath.isEmpty()) throw new IllegalArgumentException("notificationHubPath");
        this.hubPath = notificationHubPath;
    }

    private List<Registration> registrations() {
        List<Registration> list = hubs.get(hubPath);
        if (list == null) {
            list = new ArrayList<Registration>();
            hubs.put(hubPath, list);
        }
        return list;
    }

    /**
     * Tags are ignored here, unlike the real hub, which stores them with the registration; each
     * call adds another entry.
     */
    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) throw new IllegalArgumentException("pnsHandle");
        synchronized (hubs) {
            Registration registration = new Registration(UUID.randomUUID().toString(), pnsHandle);
            registrations().add(registration);
            return registration;
        }
    }

    public ArrayList<Registration> getRegistrationInformationList(String pnsHandle) throws Exception {
        synchronized (hubs) {
            ArrayList<Registration> found = new ArrayList<Registration>();
            for (Registration r : registrations()) {
                if (r.getPNSHandle().equals(pnsHandle)) found.add(r);
            }
            return found;
        }
    }

    public void deleteRegistration(String registrationId) throws Exception {
        synchronized (hubs) {
            for (Iterator<Registration> it = registrations().iterator(); it.hasNext(); ) {
                if (it.next().getRegistrationId().equals(registrationId)) it.remove();
            }
        }
    }

    public void unregister() throws Exception {
        synchronized (hubs) {
            registrations().clear();
        }
    }
}
