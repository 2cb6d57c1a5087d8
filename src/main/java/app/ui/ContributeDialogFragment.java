/*
 * Shows a bottom sheet of contribution actions for one track and routes each chosen action to the
 * lyrics screen or to helper classes. The static show methods put the track into the arguments
 * under "ModelTrackParam" and show the sheet under a fixed tag, which updateTrack uses to find it
 * again. onCreate reads the track back, setupDialog builds the ContributeView and wires it to a
 * ContributeActionListener, and onStart sizes and dims the window. Each listener callback acts on
 * the current fragment and track, and most then close the sheet.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.plbl.LyricsFragment;

import java.lang.ref.WeakReference;

public class ContributeDialogFragment extends BaseBottomSheetDialog {

    /**
     * Created in setupDialog, so setModelTrack must not be called before the dialog has been set
     * up.
     */
    private ContributeView contributeView;

    /**
     * The activity showing the sheet (null once detached).
     */
    private FragmentActivity getHostActivity() {
        return getActivity();
    }


    public static void show(FragmentManager fragmentManager, ModelTrack modelTrack, BottomSheetListener listener) {
        // A null manager or track returns silently, and nothing is shown.
        if (fragmentManager == null || modelTrack == null) return;

        // Any exception from building or showing the sheet is only printed, so the caller gets no
        // sign that the sheet did not appear.
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable("ModelTrackParam", modelTrack);
            ContributeDialogFragment dialogFragment = new ContributeDialogFragment();
            dialogFragment.setArguments(bundle);
            if (listener != null) {
                dialogFragment.setListener(listener);
            }
            // updateTrack finds the sheet by this same tag, so the two strings must stay
            // identical.
            dialogFragment.show(fragmentManager, "ContributeDialogFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void show(FragmentManager fragmentManager, ModelTrack modelTrack) {
        show(fragmentManager, modelTrack, null);
    }

    /*
Look for the element with tag "ContributeDialogFragment".
If there is one, call .setModelTrack on it so that it displays the given ModelTrack.
     */
    public static void updateTrack(FragmentManager fragmentManager, ModelTrack modelTrack) {
        try {
            // If a fragment of another type holds this tag, or fragmentManager is null, the
            // exception is caught and printed and no track is updated.
            ContributeDialogFragment bottomSheetDialog = (ContributeDialogFragment) fragmentManager.findFragmentByTag("ContributeDialogFragment");
            if (bottomSheetDialog != null) {
                bottomSheetDialog.setModelTrack(modelTrack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saved in onSaveInstanceState under the argument key, so a track swapped in later by
     * setModelTrack outlives recreation instead of reverting to the original argument.
     */
    private ModelTrack modelTrack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, and the "crowd_action_showed" event is logged only
        // on first creation, not on recreation.
        if (savedInstanceState != null) {
            modelTrack = savedInstanceState.getParcelable("ModelTrackParam");
        } else {
            // Expects the arguments that show() sets, so creating the sheet any other way needs a
            // bundle holding "ModelTrackParam".
            modelTrack = getArguments().getParcelable("ModelTrackParam");
            Bundle analyticsExtras = new Bundle();
            analyticsExtras.putString(
                    "context",
                    CrowdMenuHelper.ViewPlacement.PLAYER.string
            );
            AnalyticsHelper.trackEvent("crowd_action_showed", analyticsExtras);
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        contributeView = new ContributeView(getHostActivity(), modelTrack, false, new ContributeActionListener(this));
        dialog.setContentView(contributeView);

        // The content view's parent is the sheet container, and its CoordinatorLayout params carry
        // the BottomSheetBehavior that is looked up here.
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) ((View) contributeView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bsBehavior = (BottomSheetBehavior) behavior;
            bsBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Dragging the sheet fully down hides it, and dismissing here also removes the
                    // fragment and its dialog rather than leaving an empty dimmed window.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        ContributeDialogFragment.this.dismiss();
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Caps the width at the smaller of the screen width and bs_crowd_max_width. For
            // example, a 1440 px screen with a 600 px dimension gives 600, while a 480 px screen
            // gives 480, which is not greater than the screen width and so falls back to
            // MATCH_PARENT.
            int maxWidth = Math.min(ViewUtils.getScreenWidth((Context) getHostActivity()), getResources().getDimensionPixelSize(R.dimen.bs_crowd_max_width));
            if (getDialog() != null && getDialog().getWindow() != null) {
                WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.width = ViewUtils.getScreenWidth((Context) getHostActivity()) > maxWidth ? maxWidth : WindowManager.LayoutParams.MATCH_PARENT;
                // Darkens what lies behind the sheet to 85 percent.
                lp.dimAmount = 0.85f;
                getDialog().getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ModelTrackParam", modelTrack);
    }

    @Override
    public MenuType getMenuType() {
        return MenuType.ATTRIBUTION;
    }

    /**
     * Replaces the track that is displayed with another one.
     */
    public void setModelTrack(ModelTrack modelTrack) {
        this.modelTrack = modelTrack;
        contributeView.setModelTrack(modelTrack);
    }

    /**
     * Static and holding only weak references, so the view's listener does not keep the fragment
     * or the lyrics fragment alive. Each callback returns early once either one has been
     * collected.
     */
    static class ContributeActionListener implements ContributeView.ContributeListener {
        WeakReference<ContributeDialogFragment> fragmentRef;
        WeakReference<LyricsFragment> lyricsFragmentRef;

        ContributeActionListener(ContributeDialogFragment bottomSheetDialogFragment) {
            this.fragmentRef = new WeakReference<>(bottomSheetDialogFragment);
            // The lyrics fragment is looked up by tag only once, here, in the manager the sheet was
            // shown from (the lyrics fragment's own: the player keeps it among its child
            // fragments). If it is absent at this moment, onActivities, onEdit, onSync and
            // onReport stay no-ops for the life of this listener.
            this.lyricsFragmentRef = new WeakReference<>((LyricsFragment) bottomSheetDialogFragment.getFragmentManager().findFragmentByTag(LyricsFragment.getTAG()));
        }

        @Override
        public void onActivities() {
            ContributeDialogFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            LyricsFragment lyricsFragment = lyricsFragmentRef == null ? null : lyricsFragmentRef.get();
            if (lyricsFragment == null) {
                return;
            }

            // Requires the lyrics fragment even though only the track is used. The new dialog goes
            // into the activity's own fragment manager, not the one the sheet was shown from.
            LatestActivitiesDialog.show(
                    fragment.getHostActivity().getSupportFragmentManager(),
                    fragment.modelTrack
            );
            fragment.dismiss();
        }

        @Override
        public void onEdit() {
            ContributeDialogFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            LyricsFragment lyricsFragment = lyricsFragmentRef == null ? null : lyricsFragmentRef.get();
            if (lyricsFragment == null) {
                return;
            }

            //~ Open Edit
            lyricsFragment.editLyrics(CrowdLyricsActivity.LyricsEventType.CROWD_MENU);

            // Logs the same edit action to both analytics sinks once it has been started.
            AnalyticsHelper.logEvent(fragment.getHostActivity(), "i:edit.lyrics.link.community");
            FacebookLikeUtils.logEditLyricsLinkCommunity(fragment.getHostActivity(), -1);


            fragment.dismiss();
        }

        @Override
        public void onSync() {
            ContributeDialogFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            LyricsFragment lyricsFragment = lyricsFragmentRef == null ? null : lyricsFragmentRef.get();
            if (lyricsFragment == null) {
                return;
            }

            lyricsFragment.openSync(CrowdMenuHelper.SyncEntrySource.CROWD_MENU);
            fragment.dismiss();
        }

        @Override
        public void onTranslate() {
            ContributeDialogFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            // Translate and review do not need the lyrics fragment, but they cast the host to
            // MxmActivity, so any other host type throws ClassCastException here.
            CrowdMenuHelper.openTranslationEditor(
                    (MxmActivity) fragment.getHostActivity(),
                    fragment.modelTrack,
                    CrowdMenuHelper.TranslationEntrySource.CROWD_MENU,
                    CrowdMenuHelper.ViewPlacement.PLAYER
            );
            fragment.dismiss();
        }

        @Override
        public void onReview() {
            ContributeDialogFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            // Voting works on the track held by the fragment at tap time, so a track replaced
            // through updateTrack is the one reviewed.
            CrowdMenuHelper.voteLyrics(
                    (MxmActivity) fragment.getHostActivity(),
                    fragment.modelTrack,
                    CrowdLyricsActivity.LyricsEventType.CROWD_MENU
            );
            fragment.dismiss();
        }

        @Override
        public void onReport() {
            ContributeDialogFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            LyricsFragment lyricsFragment = lyricsFragmentRef == null ? null : lyricsFragmentRef.get();
            if (lyricsFragment == null) {
                return;
            }

            lyricsFragment.openFeedback();
            // Unlike the other callbacks, this uses dismissAllowingStateLoss, which does not throw
            // if the host's state has already been saved after openFeedback.
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public void showLockedMessage(int planResId, int messageResId) {
            ContributeDialogFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            try {
                // The message is looked up by resource id, and an id that cannot be resolved is
                // caught and printed instead of crashing the tap.
                Toast.makeText(
                        fragment.getContext(),
                        messageResId,
                        Toast.LENGTH_LONG
                ).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
