/*
 * Abstract base for the permission flows. It reads the entry point from the host intent and builds
 * a screen with an optional welcome view, one reusable page and one call-to-action button. The
 * state field holds the step last shown, or -1 before any. Each resume and each refreshViews call
 * passes the subclass's getStepToShow result to its showStep, which calls showWelcome or showPage
 * before updating state. The button acts on state: it advances from the welcome screen or opens
 * the matching settings or request, and the user's return re-runs onResume.
 */
package com.landalor.android.ui.fragment.permissions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.lang.ref.WeakReference;

import app.ui.R;
import app.ui.ColorUtils;
import app.ui.FloatingPermissionService;
import app.ui.NotificationListenerHelper;
import app.ui.PermissionsHelper;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.RoundedButtonDrawable;

public abstract class PermissionFragment extends MXMFragment {

    private ButtonClickListener clickListener = new ButtonClickListener();
    ViewGroup welcomeView;

    private ViewGroup pageLayout;
    private ViewGroup scrollView;
    private ImageView pageImage;
    private TextView pageTitle;
    private TextView subtitleTextPlaceholder;
    private TextView ctaButton;
    /**
     * Entry point of the flow, read in onCreate and passed to the settings launches and tracking
     * calls.
     */
    FloatingPermissionService.Entrypoint source;
    /**
     * The step last shown: -1 before the first, then 1 to 5. Subclasses compare against it before
     * overwriting it.
     */
    int state = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The extra must hold an Entrypoint ordinal. When the intent lacks the extra, the OTHER
		// ordinal is used.
		source = FloatingPermissionService.Entrypoint.values()[getHostActivity().getIntent().getIntExtra( getSourceExtraKey(),
				FloatingPermissionService.Entrypoint.OTHER.ordinal())];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_permission)
                .withLoaderVisible(false)
                .build(getHostActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        ctaButton = (TextView) getContentView().findViewById(R.id.fragment_lockscreen_permission_cta);
        ctaButton.setBackgroundDrawable(new RoundedButtonDrawable.Builder(getAppContext()).setNormalColor(ColorUtils.getColor(getAppContext(), R.color.grapefruit)).setCornerRadius(ViewUtils.dpToPx(4.0F, getAppContext())).build());
        ctaButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getAppContext()));
        // The one listener dispatches on state rather than on the button's text.
        ctaButton.setOnClickListener(clickListener);

        scrollView = (ViewGroup) getContentView().findViewById(R.id.fragment_permission_scrollview);

        ViewStub welcomeViewStub = (ViewStub) getContentView().findViewById(R.id.fragment_permission_welcome_stub);
        // A subclass returning 0 or less gets no welcome view, and welcomeView stays null.
        if (getWelcomeLayoutRes() > 0) {
            welcomeViewStub.setLayoutResource(getWelcomeLayoutRes());
            welcomeView = (ViewGroup) welcomeViewStub.inflate();
        }


        pageLayout = (ViewGroup) scrollView.findViewById(R.id.fragment_lockscreen_permission_page);
        pageImage = (ImageView) pageLayout.findViewById(R.id.fragment_lockscreen_permission_page_image);
        pageTitle = (TextView) pageLayout.findViewById(R.id.fragment_lockscreen_permission_page_title);
        subtitleTextPlaceholder = (TextView) pageLayout.findViewById(R.id.fragment_lockscreen_permission_page_subtitle);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume. Returning from settings moves the flow on if the
        // permission was granted; otherwise the page stays, because showStep ignores the current
        // step.
        showStep(getStepToShow());
    }

    /** Shows the step that the permissions now lead to (after one was granted). */
    public void refreshViews() {
        showStep(getStepToShow());
    }

    /**
     * to be implemented from each fragment according to their flow.
     */
    abstract void showStep(int newState);

    /**
     * Returns the intent extra key holding the flow's entry point.
     */
    abstract String getSourceExtraKey();

    abstract int getWelcomeLayoutRes();

    class ButtonClickListener implements View.OnClickListener {

        private ButtonClickListener() {}

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fragment_lockscreen_permission_cta) {
                switch (state) {
                    // Leaving the welcome screen: state is still 1, so the next page's showPage
                    // plays the slide animation.
                    case 1: // welcome message
                        showStep(getStepToShow());
                        break;
                    case 2: // notification access
                        // Steps 2 and 3 only open system settings; the grant is noticed in
                        // onResume when the user comes back.
                        FloatingPermissionService.startNotificationSettings(getAppContext(), source, getFeature());
                        break;
                    case 3: // draw over other apps
                        FloatingPermissionService.startDrawOverSettings(getAppContext(), source, getFeature());
                        break;
                    case 4: // phone state permission
                        FloatingPermissionService.trackClick(getAppContext(), FloatingPermissionService.Permission.PHONE, source, getFeature());
                        // Phone state is requested at runtime with request code 456; the step is
                        // re-evaluated on the next onResume or refreshViews.
                        PermissionsHelper.requestPhoneStatePermission(getHostActivity(), 456);
                        break;
                }
            }
        }
    }

    /**
     * this returns the feature from where this flow started.
     */
    abstract FloatingPermissionService.Feature getFeature();


    void showWelcome() {
        // Returns without changing any view when no welcome layout was inflated.
        if (welcomeView == null)
            return;
        pageLayout.setVisibility(View.INVISIBLE);
        welcomeView.setVisibility(View.VISIBLE);
        ctaButton.setText(R.string.next);

    }

    void showPage(int imageRes, int titleRes, int subtitleRes, int ctaRes) {
        pageImage.setImageResource(imageRes);

        pageTitle.setText(titleRes);
        subtitleTextPlaceholder.setText(subtitleRes);
        // coming from the welcome message: slide the page in over it
        if (state == 1) {
            ctaButton.setEnabled(false);
            // The button text changes at 300 ms, halfway through the 600 ms slide, while the
            // button stays disabled until the slide ends.
            ctaButton.postDelayed(new TextResRunnable(this, ctaRes), 300);
            welcomeView.animate().setDuration(600)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).translationY(-scrollView.getHeight()).start();
            // The page starts one scroll-view height below and moves to 0, while the welcome view
            // rises by the same height, so the two travel together.
            pageLayout.setTranslationY(scrollView.getHeight());
            pageLayout.setVisibility(View.VISIBLE);
            pageLayout.animate().setDuration(600).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    welcomeView.setVisibility(View.GONE);
                    ctaButton.setEnabled(true);
                }
            }).start();
        } else {
            ctaButton.setText(ctaRes);
            pageLayout.setVisibility(View.VISIBLE);
            // welcomeView is null when the subclass has no welcome layout.
            if (welcomeView != null)
                welcomeView.setVisibility(View.GONE);
        }
    }

    /**
     * tells the main flow in which step we are.
     */
    abstract int getStepToShow();

    //region Permission checks

    boolean isLockscreenGranted() {
        return PermissionsHelper.hasPhoneStatePermission(getAppContext());
    }

    boolean isDrawOverGranted() {
        // Below Marshmallow, draw-over counts as granted without any check.
        return !PermissionsHelper.isMarshmallowOrLater() || PermissionsHelper.canDrawOverlay(getAppContext());
    }

    boolean isNotificationGranted() {
        // Counts as granted where notification listeners are not supported.
        return !NotificationListenerHelper.isNotificationListenerSupported() || NotificationListenerHelper.isNotificationListenerEnabledSafely(getAppContext());
    }
    //endregion

    static class TextResRunnable implements Runnable {

        /**
         * Held weakly, so the delayed post does not keep the fragment reachable; once the fragment
         * is collected, run does nothing.
         */
        private WeakReference<PermissionFragment> fragmentRef;
        private int textRes = -1;

        TextResRunnable(PermissionFragment fragment, int textRes) {
            this.fragmentRef = new WeakReference<PermissionFragment>(fragment);
            this.textRes = textRes;
        }

        @Override
        public void run() {
            PermissionFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            // A textRes below 0, the field's default, means no text is set.
            if (fragment == null || textRes < 0)
                return;
            fragment.ctaButton.setText(textRes);
        }
    }

}
