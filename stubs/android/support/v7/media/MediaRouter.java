/*
 * Stand-in for mediarouter-v7 (not served): MediaRouter. No route provider (no cast device) is found on this device: the only route
 * is the device's own default route, always the selected one, so selecting a route changes nothing
 * and the callbacks are never called.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    private static MediaRouter instance;

    private final RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE");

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
        private final String id;
        private final Bundle extras = new Bundle();

        RouteInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public Bundle getExtras() {
            return extras;
        }

        public void select() {
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
    }

    public void removeCallback(Callback callback) {
    }

    public List<RouteInfo> getRoutes() {
        return Collections.singletonList(defaultRoute);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public void selectRoute(RouteInfo route) {
    }

    public void setMediaSession(Object mediaSession) {
    }
}
