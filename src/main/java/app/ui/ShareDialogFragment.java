/*
 * A bottom-sheet dialog that offers sharing for one track, with lyrics and a quote when given.
 * showShareDialog packs them into fragment arguments. onCreate reads them from those arguments on
 * first creation and from saved state when recreated, and onSaveInstanceState writes them back
 * under the same keys. setupDialog builds the share view and links the sheet's hide state to
 * dismissal, and onResume sizes and dims the window.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.WindowManager;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;

import java.lang.ref.WeakReference;

public class ShareDialogFragment extends BaseBottomSheetDialog {
    /**
     * Lyrics and quote can be null, since both are stored only when present; the track comes from
     * arguments or saved state.
     */
    private MXMCoreLyrics lyrics;
    private String quote;
    private MXMCoreTrack track;

    // Holds the dialog weakly so the share view does not keep it alive.
    static class ShareDialogListener implements ShareBottomSheetView.ShareListener {
        /**
         * A weak reference, so a listener kept by the view does not keep a closed dialog in
         * memory.
         */
        private WeakReference<ShareDialogFragment> ownerRef;

        private ShareDialogListener(ShareDialogFragment owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * After a share completes, the dialog closes if it still exists.
         */
        @Override
        public void onShared() {
            ShareDialogFragment dialog;
            if (this.ownerRef == null) {
                dialog = null;
            } else {
                dialog = this.ownerRef.get();
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * Opening a card also closes the dialog, using the same weak lookup.
         */
        @Override
        public void onCardOpened() {
            ShareDialogFragment dialog;
            if (this.ownerRef == null) {
                dialog = null;
            } else {
                dialog = this.ownerRef.get();
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Does nothing for a null manager or an invalid track. Lyrics are passed only when verified
     * for this track, so the view may get null lyrics. Any exception from show() is printed and
     * swallowed, and then no dialog appears.
     */
    public static void showShareDialog(android.support.v4.app.FragmentManager fragmentManager, MXMCoreTrack track, MXMCoreLyrics lyrics, String quote) {
        // hasValidTrack also guards the track parcel that onCreate and the view rely on.
        if (fragmentManager != null && LyricsValidator.hasValidTrack(track)) {
            try {
                Bundle args = new Bundle();
                if (quote != null) {
                    args.putString("ShareDialogFragmentEXTRA_QUOTE", quote);
                }
                args.putParcelable("MXMCoreTrack.PARAM_NAME_OBJECT", track);
                if (LyricsValidator.isLyricsVerified(track, lyrics)) {
                    args.putParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT", lyrics);
                }
                ShareDialogFragment dlgFragment = new ShareDialogFragment();
                dlgFragment.setArguments(args);
                dlgFragment.show(fragmentManager, "ShareDialogFragment");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null savedInstanceState means first creation, so values come from arguments; on
        // recreation the saved state is used instead, with the same three keys.
        if (savedInstanceState == null) {
            this.track = (MXMCoreTrack) getArguments().getParcelable("MXMCoreTrack.PARAM_NAME_OBJECT");
            this.lyrics = (MXMCoreLyrics) getArguments().getParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT");
            this.quote = getArguments().getString("ShareDialogFragmentEXTRA_QUOTE");
            return;
        }
        this.track = (MXMCoreTrack) savedInstanceState.getParcelable("MXMCoreTrack.PARAM_NAME_OBJECT");
        this.lyrics = (MXMCoreLyrics) savedInstanceState.getParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT");
        this.quote = savedInstanceState.getString("ShareDialogFragmentEXTRA_QUOTE");
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The listener gets this fragment only through its weak reference.
        ShareBottomSheetView innerView = new ShareBottomSheetView(getActivity(), this.track, this.lyrics, this.quote, new ShareDialogListener(this));
        dialog.setContentView(innerView);
        // After setContentView the inner view has a parent inside a CoordinatorLayout, whose
        // layout params carry the bottom sheet behavior.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) innerView.getParent()).getLayoutParams()).getBehavior();
        if (behavior != null && (behavior instanceof BottomSheetBehavior)) {
            BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Swiping the sheet away dismisses the
                    // fragment as well.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        ShareDialogFragment.this.dismiss();
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
            // The peek height sets how much of the sheet shows when it first opens.
            bottomSheetBehavior.setPeekHeight(ViewUtils.getPeekHeight(getContext()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window sizing failures are printed and ignored, leaving the default size.
        try {
            // Caps width at the smaller of screen width and the max dimension. Example: screen
            // 1080 and max 600 give 600; screen 500 gives MATCH_PARENT.
            int maxWidth = Math.min(ViewUtils.getScreenWidth(getActivity()), getResources().getDimensionPixelSize(R.dimen.bs_crowd_max_width));
            if (!(getDialog() == null || getDialog().getWindow() == null)) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                // Only this width assignment takes effect; the ones above are
                // overwritten.
                params.width = ViewUtils.getScreenWidth(getActivity()) <= maxWidth ? WindowManager.LayoutParams.MATCH_PARENT : maxWidth;
                // 0.85 dims most of the screen behind the sheet.
                params.dimAmount = 0.85f;
                getDialog().getWindow().setAttributes(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("MXMCoreTrack.PARAM_NAME_OBJECT", this.track);
        // Null lyrics and quote are left out, so getParcelable and getString return null on
        // restore, just as when they were missing from the arguments.
        if (this.lyrics != null) {
            outState.putParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT", this.lyrics);
        }
        if (this.quote != null) {
            outState.putString("ShareDialogFragmentEXTRA_QUOTE", this.quote);
        }
    }

    @Override
    public MenuType getMenuType() {
        // Tells the base dialog which menu to build.
        return MenuType.SHARE;
    }
}
