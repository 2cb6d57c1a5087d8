/* Stand-in for mediarouter-v7 (not served): MediaRouteDialogFactory, which makes the route chooser dialogs (none here: no route to choose). */
package android.support.v7.app;

public class MediaRouteDialogFactory {
    private static final MediaRouteDialogFactory DEFAULT = new MediaRouteDialogFactory();

    public static MediaRouteDialogFactory getDefault() {
        return DEFAULT;
    }
}
