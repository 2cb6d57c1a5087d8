/*
 * Stand-in for mediarouter-v7 (not served): MediaRouter. No route provider (no cast device) is found on this device: the only route
 * is the device's own default route, discovery finds nothing more, and selecting a route tells
 * the callbacks about the route change.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
    private static MediaRouter instance;

    private final RouteInfo defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone");
    private final List<RouteInfo> routes = Collections.singletonList(defaultRoute);
    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    private RouteInfo selectedRoute = defaultRoute;
    private Object mediaSession;

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) instance = new MediaRouter();
        return instance;
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final Bundle extras = new Bundle();

        RouteInfo(MediaRouter router, String id, String name) {
            this.router = router;
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        public void select() {
            router.selectRoute(this);
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == null || route == selectedRoute) return;
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        for (Callback c : callbacks) c.onRouteUnselected(this, old);
        for (Callback c : callbacks) c.onRouteSelected(this, route);
    }

    public void setMediaSession(Object mediaSession) {
        this.mediaSession = mediaSession;
    }
}
