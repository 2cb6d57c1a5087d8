package app.ui;

import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * The ViewModelProvider of a fragment or an activity: view models live in the owner's
 * ViewModelStore and are made by the given factory, or by the AndroidViewModel factory.
 */
public final class ViewModelLookup {
    private ViewModelLookup() {
    }

    public static ViewModelProvider of(Fragment fragment) {
        return of(fragment, null);
    }

    public static ViewModelProvider of(FragmentActivity activity) {
        return of(activity, null);
    }

    public static ViewModelProvider of(Fragment fragment, ViewModelProvider.Factory factory) {
        if (factory == null) {
            factory = defaultFactory(fragment.requireActivity().getApplication());
        }
        return new ViewModelProvider(fragment.getViewModelStore(), factory);
    }

    public static ViewModelProvider of(FragmentActivity activity, ViewModelProvider.Factory factory) {
        if (factory == null) {
            factory = defaultFactory(activity.getApplication());
        }
        return new ViewModelProvider(activity.getViewModelStore(), factory);
    }

    private static ViewModelProvider.Factory defaultFactory(Application application) {
        return ViewModelProvider.AndroidViewModelFactory.getInstance(application);
    }
}
