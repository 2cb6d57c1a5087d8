/*
 * Shows a connect screen inside SpotifyConnectActivity. It either invites the user to connect or,
 * when StreamingManager reports service 1 as supported, shows the Spotify container and a start
 * button. ensureContentView looks up and styles the views and sizes them. It puts them in their
 * pre-animation state and applies the layout for the current support without animation; the reveal
 * animation waits until Picasso has loaded the header image. A click on the connect container
 * hands this fragment to SpotifyHelper3 to log in. onActivityResult forwards the result code to
 * the host and, for request 207, re-runs the layout animated or finishes the host.
 */
package com.landalor.android.ui.fragment.spotify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import app.ui.R;
import com.squareup.picasso.Callback;
import app.ui.TypefaceHelper;
import app.ui.MxmBaseActivity;
import app.ui.RoundedButtonDrawable;
import app.ui.SpotifyConnectActivity;
import app.ui.SpotifyHelper3;
import app.ui.StreamingManager;
import app.ui.ViewUtils;

public class SpotifyConnectFragment extends MXMFragment {

    private TextView titleView;
    private TextView startButton;
    private TextView textMain;
    private TextView textSub;
    private TextView spotifyText;
    private ImageView spotifyFlag;
    private ImageView imageView;
    private ViewGroup spotifyContainer;
    private ViewGroup connectContainer;
    /**
     * One listener is shared by the connect container, the Spotify container and the start button;
     * it dispatches on the clicked view's id.
     */
    private ConnectClickListener clickListener = new ConnectClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the host cast to SpotifyConnectActivity, so this fragment must be hosted by that
     * activity or the cast throws ClassCastException.
     */
    @Override
    public MxmBaseActivity getHostActivity() {
        return getConnectActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder()
                .withLayout(R.layout.fragment_spotify_connect)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // Status bar padding
        ViewGroup contentContainer = (ViewGroup) getContentView().findViewById(R.id.fragment_spotify_connect_content);
        // With a transparent status bar, the bar's height is added to the existing top padding so
        // the content starts below it.
        if (getConnectActivity().isStatusBarTransparent()) {
            contentContainer.setPadding(contentContainer.getPaddingLeft(), contentContainer.getPaddingTop() + ViewUtils.getStatusBarHeight(getActivity()), contentContainer.getPaddingRight(), contentContainer.getPaddingBottom());
        }

        // Title
        titleView = (TextView) getContentView().findViewById(R.id.fragment_spotify_connect_title);
        titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));

        imageView = (ImageView) getContentView().findViewById(R.id.fragment_spotify_connect_image);
        // The reveal waits for the image: only a successful load calls animateIn, while an error
        // just clears the callback and leaves the views at the offsets and alpha set before.
        Picasso.with(getActivity())
                .load(R.drawable.fragment_spotify_connect_image)
                .into(imageView, imageCallback = new Callback() {

                    @Override
                    public void onSuccess() {
                        animateIn();
                        imageCallback = null;
                    }

                    @Override
                    public void onError() {
                        imageCallback = null;
                    }
                });
        
        connectContainer = (ViewGroup) getContentView().findViewById(R.id.fragment_spotify_connect);
        connectContainer.setOnClickListener(clickListener);
        
        textMain = (TextView) connectContainer.findViewById(R.id.fragment_spotify_connect_text_main);
        textMain.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        
        textSub = (TextView) connectContainer.findViewById(R.id.fragment_spotify_connect_text_sub);
        textSub.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
        
        spotifyContainer = (ViewGroup) getContentView().findViewById(R.id.fragment_spotify_connect_spotify);
        spotifyContainer.setOnClickListener(clickListener);
        
        spotifyText = (TextView) spotifyContainer.findViewById(R.id.fragment_spotify_connect_spotify_text);
        spotifyText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        // Labels are upper-cased at runtime in the device's default locale.
        spotifyText.setText(spotifyText.getText().toString().toUpperCase(Locale.getDefault()));

        spotifyFlag = (ImageView) spotifyContainer.findViewById(R.id.fragment_spotify_connect_spotify_flag);

        // Drawable
        Drawable drawable = new RoundedButtonDrawable.Builder(getActivity())
                .setNormalColorRes(R.color.mxm_button_green)
                .setPressedColorRes(R.color.mxm_button_green)
                .build();
        // setBackground exists from API 16 (Jelly Bean); older versions need
        // setBackgroundDrawable.
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            spotifyFlag.setBackground(drawable);
        } else {
            spotifyFlag.setBackgroundDrawable(drawable);
        }

        // Start
        startButton = (TextView) getContentView().findViewById(R.id.fragment_spotify_connect_start);
        startButton.setText(startButton.getText().toString().toUpperCase(Locale.getDefault()));
        startButton.setOnClickListener(clickListener);

        // Width
        if (ViewUtils.isLargeScreen(getActivity())) {
            // On large screens the connect container, the Spotify container and the start button
            // are fixed at 400 dp wide, and the connect container and start button also get an
            // extra-large bottom margin.
            int width = (int) ViewUtils.dpToPx(400, getActivity());
            int height = getResources().getDimensionPixelSize(R.dimen.margin_xlarge);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) connectContainer.getLayoutParams();
            lp.width = width;
            lp.bottomMargin = height;

            lp = (ViewGroup.MarginLayoutParams) spotifyContainer.getLayoutParams();
            lp.width = width;

            lp = (ViewGroup.MarginLayoutParams) startButton.getLayoutParams();
            lp.width = width;
            lp.bottomMargin = height;
        }

        // Bottom margin of the image container
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the adjustment runs only once, on the first global layout.
                getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) connectContainer.getLayoutParams();
                // The image's parent frame gets a bottom margin equal to the connect container's
                // declared height plus its top and bottom margins. For example, height 200 px with
                // margins 0 and 48 px gives 248 px. The casts require the container to sit in a
                // LinearLayout and the image's parent in a FrameLayout.
                int height = layoutParams.height + layoutParams.topMargin + layoutParams.bottomMargin;
                height += 0;
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) ((ViewGroup)imageView.getParent()).getLayoutParams();
                flp.bottomMargin = height;
            }
        });

        // Order matters: views are first pushed down and made transparent, then updateVisibility
        // picks the visible containers. When the service is supported, it also overwrites the
        // title and image offsets with -margin_large while they stay transparent.
        resetViewsForAnimation();
        updateVisibility(false);
    }

    @Override
    public boolean onBackPressed() {
        // Back always reports RESULT_CANCELED to whoever started the host activity.
        getConnectActivity().setResult(Activity.RESULT_CANCELED);
        return super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result code from a child activity becomes the host's result before any branching.
        getConnectActivity().setResult(resultCode);
        // Request 207 with result 113 re-runs updateVisibility with animation, and request 207
        // with result 114 closes the host. Any other combination only forwards the result.
        if (requestCode == 207 && resultCode == 113) {
            updateVisibility(true);

        } else if (requestCode == 207 && resultCode == 114) {
            getActivity().finish();
        }
    }

    public SpotifyConnectActivity getConnectActivity() {
        return (SpotifyConnectActivity)super.getHostActivity();
    }

    /**
     * Sets the start state for animateIn: 100 px below the resting place and fully transparent.
     * The two containers are touched only while visible, so a hidden container keeps its current
     * offset and alpha.
     */
    public void resetViewsForAnimation() {
        try {
            titleView.setTranslationY(100);
            imageView.setTranslationY(100);
            if (connectContainer.getVisibility() == View.VISIBLE) {
                connectContainer.setTranslationY(100);
            }
            if (spotifyContainer.getVisibility() == View.VISIBLE) {
                spotifyContainer.setTranslationY(100);
            }

            titleView.setAlpha(0);
            imageView.setAlpha(0);
            if (connectContainer.getVisibility() == View.VISIBLE) {
                connectContainer.setAlpha(0);
            }
            if (spotifyContainer.getVisibility() == View.VISIBLE) {
                spotifyContainer.setAlpha(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the pending Picasso callback; both outcomes set it back to null once the load
     * finishes.
     */
    Callback imageCallback;
    public void animateIn() {
        try {
            // Service support decides the resting offset: title and image rise to -margin_large
            // when supported, otherwise they settle at 0.
            boolean spotifySupported = StreamingManager.getInstance().isServiceSupported(1, getActivity());
            final int dimen = getResources().getDimensionPixelSize(R.dimen.margin_large);

            titleView
                    .animate()
                    .setDuration(300)
                    .alpha(1)
                    .translationY(spotifySupported ? -dimen : 0)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            // The listener on imageView's animator starts the 400 ms slide-up and fade-in of both
            // containers only after the 300 ms image animation ends.
            imageView
                    .animate()
                    .setDuration(300)
                    .alpha(1)
                    .translationY(spotifySupported ? -dimen : 0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            try {
                                connectContainer
                                        .animate()
                                        .translationY(0)
                                        .alpha(1)
                                        .setInterpolator(new AccelerateDecelerateInterpolator())
                                        .setDuration(400)
                                        .start();
                                spotifyContainer
                                        .animate()
                                        .translationY(0)
                                        .alpha(1)
                                        .setInterpolator(new AccelerateDecelerateInterpolator())
                                        .setDuration(400)
                                        .start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between two layouts. When supported, the Spotify container and start button show,
     * the connect container and toolbar hide, and title and image move up by margin_large.
     * Otherwise the reverse happens, and title and image offsets are left untouched. It returns
     * early when detached, since the checks need the activity.
     */
    public void updateVisibility(boolean animating) {
        if (getActivity() == null) {
            return;
        }

        try {
            if (StreamingManager.getInstance().isServiceSupported(1, getActivity())) {
                spotifyContainer.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                connectContainer.setVisibility(View.GONE);
                getConnectActivity().setToolbarVisible(false);

                int dimen = getResources().getDimensionPixelSize(R.dimen.margin_large);

                // cancel stops any running animation on the view. setListener(null) clears the
                // listener animateIn left on imageView's animator; that listener persists across
                // animations and would otherwise rerun the container reveal when this slide ends.
                if (animating) {
                    titleView.animate().cancel();
                    titleView
                            .animate()
                            .setDuration(300)
                            .translationY(-dimen)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(null)
                            .start();

                    imageView.animate().cancel();
                    imageView
                            .animate()
                            .setDuration(300)
                            .translationY(-dimen)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(null)
                            .start();
                } else {
                    // Without animation, the offsets jump straight to their final value.
                    titleView.setTranslationY(-dimen);
                    imageView.setTranslationY(-dimen);
                }

            } else {
                spotifyContainer.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                getConnectActivity().setToolbarVisible(true);
                connectContainer.setVisibility(View.VISIBLE);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A click on the connect container starts the Spotify login through SpotifyHelper3, passing
     * this fragment, and the start button finishes the host activity. A click on the Spotify
     * container matches neither id and does nothing.
     */
    class ConnectClickListener implements View.OnClickListener {

        private ConnectClickListener() {}

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.fragment_spotify_connect) {
                SpotifyHelper3.startSpotifyLogin(SpotifyConnectFragment.this);

            } else if (id == R.id.fragment_spotify_connect_start) {
                getActivity().finish();
            }
        }
    }
}
