/*
 * Gives a callback class with empty methods named after fragment lifecycle steps, from onAttach to
 * onDetach, plus onRetry and onCreateViewFragment. Subclasses override only the steps they need,
 * each method receives the fragment the event concerns, and the rest do nothing.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class FragmentLifecycleCallbacks {

    public void onAttach(Fragment fragment, Context context) {
    }

    public void onCreate(Fragment fragment, Bundle savedInstanceState) {
    }

    public void onViewCreated(Fragment fragment, View view) {
    }

    public void onActivityCreated(Fragment fragment, Bundle savedInstanceState) {
    }

    public void onStart(Fragment fragment) {
    }

    public void onResume(Fragment fragment) {
    }

    public void onPause(Fragment fragment) {
    }

    public void onStop(Fragment fragment) {
    }

    public void onDestroyView(Fragment fragment) {
    }

    public void onDestroy(Fragment fragment) {
    }

    public void onDetach(Fragment fragment) {
    }

    /** The user asked to load the content again after an error. */
    public void onRetry(Fragment fragment) {
    }

    public void onCreateViewFragment(Fragment fragment) {
    }
}
