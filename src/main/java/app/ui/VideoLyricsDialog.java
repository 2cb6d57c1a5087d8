/*
 * Shows the video's lyrics and media controls in a borderless, bottom-anchored window over
 * landscape playback. onCreateView styles the window so touches outside it reach the windows
 * behind it. It also wires a touch interceptor that shows the controls and hides them again after
 * two seconds through a shared Handler. animateControlsAlpha fades the controls container, springs
 * the lyrics view's bottom margin, and updates controlsVisible when the fade ends. The host
 * registers VideoDialogCallbacks before the view is created to receive the controls container and
 * the shown event, and the back key finishes the whole activity.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.landalor.android.ui.fragment.VideoFragment;

/**
 * Dialog for video lyrics when in landscape mode.
 */
public class VideoLyricsDialog extends BaseDialogFragment {
    //region Variables

    private Handler                          handler;
    /**
     * Handed to the host in onControlsReady so it can place its controls here; faded in and out by
     * animateControlsAlpha.
     */
    private FrameLayout                      controlsContainer;
    /**
     * Set only when a fade finishes, so a touch during the 200ms fade still sees the previous
     * state.
     */
    private boolean                          controlsVisible;
    /**
     * View whose touches toggle the controls.
     */
    private View                             touchInterceptor;
    private StarkView                        lyricsView;
    /**
     * Must be set before onViewCreated runs, or onControlsReady is never delivered; onDialogShown
     * reads it when the dialog appears.
     */
    private VideoLyricsDialog.VideoDialogCallbacks listener;

    //endregion

    //region Overrides

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_video_dialog_layout, container, false);
        view.setBackgroundResource(R.drawable.gradient_lyrics_landscape_bottom);
        lyricsView = (StarkView) view.findViewById( R.id.fragment_video_lyrics);
        controlsContainer = (FrameLayout) view.findViewById( R.id.fragment_video_controls_container);
        touchInterceptor = view.findViewById( R.id.video_landscape_touch_interceptor);
        // Shared by all delayed tasks, so cancelHide can drop every pending one at once.
        handler = new Handler();

        // requestFeature has to come before the window's content is set, so it is called here,
        // before this view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not touch-modal: touches outside this window go to the windows behind it, and outside
        // taps do not cancel the dialog.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Applies the video fragment's system UI visibility flags to the dialog window as well.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(VideoFragment.uiVisibilityFlags);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the whole activity instead of just the dialog, and the event is
                // consumed even when no activity is attached.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getActivity() != null) getActivity().finish();
                    return true;
                }

                return false;
            }
        });

        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDialogShown();
                }
            }
        });

        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Every touch first drops pending delayed tasks, so repeated taps restart the
                // two-second timer.
                cancelHide();
                // When hidden, the controls fade in now, and after 2000ms the UI flags are
                // reapplied and the controls fade out. When shown, the hide runs on the next
                // handler turn, and after 2000ms only the UI flags are reapplied.
                if (!controlsVisible) {
                    setControlsVisible(true, 0, true);
                    setControlsVisible(false, 2000, true);
                }
                else {
                    setControlsVisible(false, 0, true);
                    setControlsVisible(false, 2000, false);
                }

                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            listener.onControlsReady(controlsContainer);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) return;

        // Full width and content height; the bottom gravity set earlier keeps the window at the
        // base of the screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts with the controls faded out and the lyrics margin springing to its hidden offset.
        animateControlsAlpha(false);
    }

    //endregion

    //region Public Methods

    /**
     * Sets the {@link app.ui.VideoLyricsDialog.VideoDialogCallbacks} notified by this dialog
     *
     * @param callbacks the callbacks to communicate with the fragment
     */
    public void setListener(VideoDialogCallbacks callbacks) {
        this.listener = callbacks;
    }

    /**
     * Method used to get and use the views of the dialog
     *
     * @return StarkView used to show the lyrics
     */
    public StarkView getLyricsView() {
        return lyricsView;
    }

    void cancelHide() {
        if (handler != null) {
            // Removes every pending callback and message on this handler, not only the hide tasks.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the media controls right away, or, after the given delay,
     * re-applies the system UI flags and optionally hides the controls.
     *
     * @param visible      whether the controls should be shown
     * @param delay        millis to wait before re-applying the system UI flags
     * @param scheduleHide whether the controls are hidden after the delay
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setControlsVisible(final boolean visible, final long delay,final boolean scheduleHide) {
        if (handler == null) return;

        if (getDialog().getWindow().getDecorView() == null) return;

        if (visible) {
            // Showing runs immediately with no handler post, so the delay argument has no effect
            // when visible is true.
            animateControlsAlpha(true);
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Skipped entirely if the fragment has been detached by the time the delay
                    // runs out.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getDialog() == null) return;

                                getDialog().getWindow().getDecorView().setSystemUiVisibility(VideoFragment.uiVisibilityFlags);
                                // Without scheduleHide, the delayed task only refreshes the system
                                // UI flags.
                                if(scheduleHide) {
                                    animateControlsAlpha(false);
                                }
                            }
                        });
                    }
                }
            }, delay);
        }
    }

    /**
     * Animates media controls and the lyrics view margin based on the {@code visible} value
     *
     * @param visible media control visibility to set
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void animateControlsAlpha(final boolean visible) {
        try {
            if (controlsContainer.getAlpha() == (visible ? 0 : 8)) return;

            // Fades from 0 to 1 when showing or from 1 to 0 when hiding; fillAfter keeps the final
            // alpha after the 200ms run ends.
            final AlphaAnimation anim = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
            anim.setFillAfter(true);
            anim.setDuration(200);

            controlsContainer.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // controlsVisible follows the finished animation, not the request.
                    controlsVisible = visible;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // A fresh spring is created on each call, starting at 0; setEndValue(1) below drives
            // it toward 1, and each step recomputes the lyrics margin.
            final Spring spring = SpringSystem.create().createSpring();
            spring.setOvershootClampingEnabled(false);
            spring.addListener(new SpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    if (getActivity() == null) return;
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lyricsView.getLayoutParams();
                    // The hidden margin is the base offset plus, when a navigation bar exists,
                    // that bar's height scaled by the spring value, negated. With a 96px bar and a
                    // 40px offset, value 0.5 gives (int)(48 + 40) * -1 = -88, and rest at 1 gives
                    // -136. Without a bar, 0.5 gives -20 and 1 gives -40. When showing, the margin
                    // is 1 on every step.
                    int maxNavBarOffset = getResources().getDimensionPixelSize(R.dimen.fragment_video_lyrics_view_bottom_margin_landscape);
                    if (UiUtils.hasNavigationBar(getActivity())) {
                        params.bottomMargin = visible
                                ? 1
                                : (int) (spring.getCurrentValue() * UiUtils.getNavigationBarHeight(getActivity()) + maxNavBarOffset) * -1;
                    } else {
                        params.bottomMargin = visible ? 1 : (int) (spring.getCurrentValue() * maxNavBarOffset) * -1;
                    }
                    // Reassigning the params requests a new layout with the updated margin.
                    lyricsView.setLayoutParams(params);
                }

                @Override
                public void onSpringAtRest(Spring spring) {

                }

                @Override
                public void onSpringActivate(Spring spring) {

                }

                @Override
                public void onSpringEndStateChange(Spring spring) {

                }
            });

            spring.setEndValue(1);
        } catch (Exception e) {
            // Any failure while animating is logged rather than thrown to the caller.
            AppLogger.errorWithThrowable("VideoLyricsDialog", "Problem when animating the dialog", e);
        }
    }

    //endregion

    //region Inner Classes

    /**
     * An abstraction which is used to encapsulate event callbacks from the video fragment when the lyrics is showing in landscape mode
     *
     */
    public static abstract class VideoDialogCallbacks {

        protected VideoDialogCallbacks() {
        }

        /**
         * Method which is invoked when then dialog is shown and ready
         */
        public abstract void onDialogShown();

        /**
         * Method which is invoked when then controls container is ready
         * @param controlsContainer - the container for the controls
         */
        public abstract void onControlsReady(FrameLayout controlsContainer);
    }

    //endregion
}
