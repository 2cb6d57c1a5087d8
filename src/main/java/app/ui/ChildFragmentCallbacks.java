package app.ui;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Set on a child fragment (the lyrics fragment inside the player) so that it can tell its
 * container when its view is created, when the user asks for a reload and when it is destroyed.
 */
public abstract class ChildFragmentCallbacks {

    public abstract void onRefreshRequested(Fragment fragment);

    public abstract void onFragmentViewCreated(Fragment fragment, View view);

    public abstract void onFragmentDestroyed(Fragment fragment);
}
