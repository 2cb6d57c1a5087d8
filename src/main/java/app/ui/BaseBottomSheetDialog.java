/*
 * Provides a bottom-sheet dialog fragment that reports its own showing and dismissal to one
 * optional listener, tagged with the MenuType each subclass returns. setupDialog installs a show
 * listener that notifies the listener first and then calls the onDialogShow hook. onDismiss
 * notifies the listener and then clears it, so setListener must be called again before a reused
 * instance reports anything. Subclasses call setupBottomSheet with their content view to open the
 * sheet at the content's full height.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The type Base bottom sheet dialog.
 */
public abstract class BaseBottomSheetDialog extends BottomSheetDialogFragment {

    public enum MenuType {
        ATTRIBUTION,
        BOTTOM_SHEET_MENU,
        LYRICS_QUESTIONS,
        LATEST_ACTIVITIES,
        LYRICS_DISPLAY_MODE,
        SHARE
    }

    private BottomSheetListener listener;

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // A Dialog holds a single show listener, so a subclass that sets its own on this dialog
        // replaces this one and the listener notification is lost; onDialogShow is the hook for
        // extra work.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (listener != null) {
                    listener.onShown(getMenuType());
                }
                onDialogShow(dialog, d);
            }
        });
    }

    public abstract MenuType getMenuType();

    protected void setupBottomSheet(final View view) {
        // Posting defers the work until after layout, so getMeasuredHeight returns the content's
        // real height; using it as peek height shows the whole content when the sheet opens.
        view.post(new Runnable() {
            @Override
            public void run() {
                // The parent is the sheet container; its layout params must be CoordinatorLayout
                // params or the cast throws ClassCastException.
                View parent = (View) view.getParent();
                CoordinatorLayout.LayoutParams params =
                        (CoordinatorLayout.LayoutParams) (parent).getLayoutParams();
                BottomSheetBehavior behavior = (BottomSheetBehavior) params.getBehavior();
                if (behavior != null) {
                    behavior.setPeekHeight(view.getMeasuredHeight());
                }
                // Clearing the container's background leaves only the content view's own
                // background visible.
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    protected void onDialogShow(Dialog dialog, DialogInterface d) {
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commit() throws IllegalStateException if the activity has already saved its state.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commit();
    }

    @Override
    public void onDestroyView() {

        Dialog dialog = getDialog();

        // For a retained fragment, clearing the dismiss message stops the dialog's dismissal from
        // being reported when only the view is destroyed, as on rotation.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed(getMenuType());
        }
        // Cleared after each dismissal, so the listener gets exactly one onDismissed per show.
        listener = null;
    }

    /** Closes the sheet; a no-op when the fragment is not added, allowed after the state was saved. */
    public void dismissDialog() {
        if (isAdded() && getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    public void setListener(BottomSheetListener listener) {
        this.listener = listener;
    }

    /**
     * Sets dim amount.
     *
     * @param dimAmount the dim amount
     */
    protected void setDimAmount(float dimAmount) {
        // Before the dialog or its window exists the call does nothing; dimAmount runs from 0 (no
        // dimming) to 1 (fully dark).
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.dimAmount = dimAmount;
            window.setAttributes(windowParams);
        }
    }

    /**
     * The interface Bottom sheet listener.
     */
    public interface BottomSheetListener {
        /**
         * On shown.
         *
         * @param menuType the menu type
         */
        void onShown(MenuType menuType);

        /**
         * On dismissed.
         *
         * @param menuType the menu type
         */
        void onDismissed(MenuType menuType);
    }
}
