/* Stand-in for mediarouter-v7 (not served): MediaRouteActionProvider, the menu action that holds the cast button. */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory dialogFactory = MediaRouteDialogFactory.getDefault();

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector != null ? selector : MediaRouteSelector.EMPTY;
    }

    public MediaRouteDialogFactory getDialogFactory() {
        return dialogFactory;
    }

    @Override
    public View onCreateActionView() {
        MediaRouteButton button = new MediaRouteButton(getContext());
        button.setRouteSelector(selector);
        button.setDialogFactory(dialogFactory);
        return button;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    /** Visible only when a route besides the default one can be chosen: never here. */
    @Override
    public boolean isVisible() {
        return false;
    }
}
