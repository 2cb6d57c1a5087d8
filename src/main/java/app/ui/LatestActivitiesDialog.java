/*
 * Shows the latest activities for a track in a bottom sheet. show() parcels the track under
 * "ModelTrackParam". onCreate reads it from saved state first, falling back to the arguments, and
 * onSaveInstanceState writes it back, so the track survives recreation. setupDialog builds the
 * content view, dismisses the dialog when the sheet is hidden and sets the peek height; onStart
 * sizes and dims the window. Clicks on a user go through UserSelectedListener, which holds the
 * dialog weakly, opens that user's profile and then dismisses.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;

import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.ModelTrack;

import java.lang.ref.WeakReference;

public class LatestActivitiesDialog extends BaseBottomSheetDialog {

    public static void show(final FragmentManager fm, ModelTrack track) {
        show(fm, track, null);
    }

    public static void show(final FragmentManager fm,
                            ModelTrack track,
                            BottomSheetListener listener) {

        // Returns silently on a null manager or track, so callers need not check either one.
        if (fm == null || track == null) {
            return;
        }

        // Any exception from building or showing the fragment is printed and swallowed; the caller
        // gets no signal that nothing appeared.
        try {
            Bundle b = new Bundle();
            b.putParcelable("ModelTrackParam", track);

            LatestActivitiesDialog fragment = new LatestActivitiesDialog();
            fragment.setArguments(b);
            if (listener != null) {
                fragment.setListener(listener);
            }
            fragment.show(fm, "LatestActivitiesDialogFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ModelTrack track;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, because onSaveInstanceState stores the track under the
        // same key.
        if (savedInstanceState != null) {
            track = savedInstanceState.getParcelable("ModelTrackParam");
        } else {
            track = getArguments().getParcelable("ModelTrackParam");
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        LatestActivitiesView contentView = new LatestActivitiesView(getContext(), track,
                new UserSelectedListener(this));
        dialog.setContentView(contentView);
        // The content view's parent is the sheet container, and its CoordinatorLayout params carry
        // the behavior; the instanceof check also rules out null.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                ((View)contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if( behavior != null && behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bs = (BottomSheetBehavior) behavior;
            bs.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Swiping the sheet fully down dismisses the fragment, so it is not left alive
                    // with an invisible sheet.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismissDialog();
                    }
                }
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {}
            });
            bs.setPeekHeight(ViewUtils.getPeekHeight(getContext()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Caps the width: with a 1080 px screen and a 720 px maximum, width is 720 and the
            // screen is wider, so the window becomes 720; with a 600 px screen, width is 600, not
            // smaller than the screen, so the window uses MATCH_PARENT.
            final int width = Math.min(
                    ViewUtils.getScreenWidth(getActivity()),
                    getResources().getDimensionPixelSize(R.dimen.bs_crowd_max_width)
            );
            //Use the entire height
            if (getDialog() != null && getDialog().getWindow() != null) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.width = ViewUtils.getScreenWidth(getActivity()) > width ? width : WindowManager.LayoutParams.MATCH_PARENT;
                // Strongly dims the content behind the sheet.
                params.dimAmount = 0.85f;
                getDialog().getWindow().setAttributes(params);
            }

        } catch (Exception e) {
            // On any failure the window keeps its previous attributes.
            e.printStackTrace();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ModelTrackParam",track);
    }

    @Override
    public MenuType getMenuType() {
        return MenuType.LATEST_ACTIVITIES;
    }

    static class UserSelectedListener implements LatestActivitiesView.ActivityClickListener {

        /**
         * A weak reference, so the view holding this listener does not keep a dismissed dialog
         * alive; a cleared reference makes clicks do nothing.
         */
        WeakReference<LatestActivitiesDialog> dialogRef;

        UserSelectedListener(LatestActivitiesDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onUserClick(MXMCrowdUser user) {
            LatestActivitiesDialog dialog = dialogRef == null ? null : dialogRef.get();
            if (dialog == null) {
                return;
            }

            // The profile is started with the dialog's context before dismissing, while that
            // context is still attached.
            ProfileGamificationActivity.startProfile(dialog.getContext(), user);
            dialog.dismissDialog();
        }
    }
}
