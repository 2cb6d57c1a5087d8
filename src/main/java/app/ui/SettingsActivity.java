package app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.os.Bundle;

import com.landalor.android.ui.fragment.settings.SettingsFragment;

/**
 * Hosts the settings list (SettingsFragment). In single-pane mode every sub-screen is pushed over
 * the list in the activity's container, on the back stack. In multi-pane mode (the settings layout
 * holds R.id.fragment_settings_child_container) sub-screens are shown in that child pane, inside
 * the settings fragment's child fragment manager, beside the list.
 */
public class SettingsActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        return new SettingsFragment();
    }

    /**
     * True while the shown settings list has the child pane of the two-pane layout.
     */
    public boolean isMultiPane() {
        return findViewById(R.id.fragment_settings_child_container) != null;
    }

    /**
     * Shows a top-level settings screen chosen in the list: in multi-pane mode it replaces the
     * child pane, dropping the sub-screens opened there; in single-pane mode it is pushed on the
     * back stack.
     */
    public void showFragment(Class<? extends Fragment> fragmentClass, String tag) {
        if (isMultiPane()) {
            FragmentManager childManager = getChildPaneManager();
            if (childManager != null && childManager.getBackStackEntryCount() > 0) {
                childManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            switchPaneContent(fragmentClass, tag, false);
        } else {
            switchPaneContent(fragmentClass, tag, true);
        }
    }

    public void switchPaneContent(Class<? extends Fragment> fragmentClass, String tag, boolean addToBackStack) {
        switchPaneContent(fragmentClass, tag, addToBackStack, null);
    }

    /**
     * Instantiates the class, gives it the arguments (when not null) and shows it.
     */
    public void switchPaneContent(Class<? extends Fragment> fragmentClass, String tag, boolean addToBackStack,
                               Bundle arguments) {
        if (fragmentClass == null) {
            return;
        }
        try {
            Fragment fragment = fragmentClass.newInstance();
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            switchPaneContent(fragment, tag, addToBackStack);
        } catch (InstantiationException | IllegalAccessException e) {
            AppLogger.errorWithThrowable("SettingsActivity", e.getMessage(), e);
        }
    }

    /**
     * Multi-pane: replaces the child pane, on the child back stack when asked. Single-pane: the
     * activity's switchContent, which replaces its container and keeps the back stack.
     */
    public void switchPaneContent(Fragment fragment, String tag, boolean addToBackStack) {
        if (fragment == null) {
            return;
        }
        FragmentManager childManager = isMultiPane() ? getChildPaneManager() : null;
        if (childManager == null) {
            switchContent(fragment, tag, getFragmentContainerId());
            return;
        }
        FragmentTransaction transaction = childManager.beginTransaction();
        transaction.replace(R.id.fragment_settings_child_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    private FragmentManager getChildPaneManager() {
        Fragment settings = getSupportFragmentManager().findFragmentByTag(SettingsFragment.getTAG());
        if (!(settings instanceof SettingsFragment)) {
            settings = getFragment();
        }
        return (settings instanceof SettingsFragment && settings.isAdded()) ? settings.getChildFragmentManager() : null;
    }
}
