/*
 * Runs an in-app WebView OAuth connection. The page is loaded with the user token, and the
 * WebViewClient watches for the service's callback URL. It reads the token and expiry from that
 * URL's query and hands them to SpotifyHelper3.login, whose listener either finishes the host
 * activity or shows a lazily inflated free-user screen. Intent extras read in onCreate decide two
 * things: whether browser data is wiped (before loading and on destroy), and whether the flow came
 * from the floating entry point. The floating flag changes both the success navigation and the
 * free-user buttons. The start analytics event is sent once, and its flag survives recreation
 * through saved state.
 */
package com.landalor.android.ui.fragment.spotify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui.UserAccountManager;
import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import app.ui.FloatingHelper;
import app.ui.FloatingPermissionActivity;
import app.ui.FloatingPermissionService;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.PlaybackListener;
import app.ui.SpotifyHelper3;
import app.ui.TypefaceHelper;

/**
 * The host activity gets result 113 only after a successful login outside the floating flow. Every
 * other exit that sets a result sets 114. The floating-flow exits and the no-connection exit
 * finish without setting any result.
 */
public class SpotifyOAuthFragment extends MXMFragment {

    /**
     * Intent extra keys read from the host activity's intent in onCreate; both default to false
     * when absent.
     */
    public static final String EXTRA_CLEAR_COOKIES = "SpotifyOAuthFragment.EXTRA_CLEAR_COOKIES";
    public static final String EXTRA_FROM_FLOATING = "fromFloating";
    /**
     * Put on the intent that reopens the main activity after a successful login from the floating
     * flow.
     */
    public static final String EXTRA_OPEN_DASHBOARD_SPOTIFY = "SpotifyOAuthFragment.EXTRA_OPEN_DASHBOARD_SPOTIFY";

    private static final String BUNDLE_HAS_TRACKED = "hasTrackedAnalytics";

    /**
     * Assigned in ensureContentView and used by every page, history and cleanup step, so those
     * steps need the content view to exist first.
     */
    private WebView webView;

    // Free user views

    private ViewStub freeUserStub;
    /**
     * Stays null until the first showFreeUserView call inflates the stub; afterwards it is reused.
     */
    private ViewGroup freeUserView;

    private ImageView image;
    private TextView titleText;
    private TextView subtitleText;
    private TextView tryButton;
    private TextView notNowButton;

    /**
     * When true, cookies, history, form data and cache are wiped before the page loads and again
     * on destroy.
     */
    private boolean clearCookies;
    private boolean fromFloating;
    /**
     * Restored from saved state, so the start events are not sent again after a configuration
     * change.
     */
    private boolean hasTrackedAnalytics;

    /**
     * One listener serves both free-user buttons and tells them apart by view id.
     */
    private FreeUserClickListener clickListener = new FreeUserClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are read from the activity intent rather than fragment arguments, so every
        // fragment in the same activity sees the same flags.
        if (getActivity().getIntent() != null) {
            clearCookies = getActivity().getIntent().getBooleanExtra(EXTRA_CLEAR_COOKIES, false);
            fromFloating = getActivity().getIntent().getBooleanExtra(EXTRA_FROM_FLOATING, false);
        }

        if (savedInstanceState != null) {
            hasTrackedAnalytics = savedInstanceState.getBoolean(BUNDLE_HAS_TRACKED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The loader starts visible and stays until the first non-callback page finishes, when
        // onPageFinished calls showContent.
        return new Builder()
        .withLayout(R.layout.fragment_spotify_oauth)
        .withLoaderVisible(true)
        .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        webView = (WebView) getContentView().findViewById(R.id.webview);

        freeUserStub = (ViewStub) getContentView().findViewById(R.id.fragment_spotify_oauth_freeuser_stub);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadOAuthPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Browser data is cleared before destroy because clearBrowserData calls methods on the
        // WebView and skips them only when the field is null.
        clearBrowserData();

        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume but sends the three start events only once per logical screen,
        // since the flag is also saved and restored.
        if (!hasTrackedAnalytics) {
            AnalyticsHelper.trackEvent("i:login_connect.spotify.start");
            AnalyticsHelper.logEvent("i:login_connect.spotify.start");
            AnalyticsHelper.logEventWithContext(getActivity(), "i:login_connect.spotify.start");
            hasTrackedAnalytics = true;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_HAS_TRACKED, hasTrackedAnalytics);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the press inside the WebView's history; false leaves it to the
        // caller.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void loadOAuthPage() {
        // Wipes browser data before a new load so the page does not reuse a previous session, but
        // only when the clear-cookies extra was set.
        clearBrowserData();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                AppLogger.debug("TEST_SPOTIFY", "onPageFinished: " + url);
                // The callback page is excluded so the loader stays up while the login that
                // onPageStarted starts is in progress. If the loader is already hidden, nothing is
                // done.
                if (isLoaderVisible() && (url != null && !url.startsWith("https://api.service.example/callback?"))) {
                    showContent();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url,
                    Bitmap favicon) {

                AppLogger.debug("SpotifyOAuthFragment", "onPageStarted url -> " + url);

                // The token is read in onPageStarted, before the callback page's content loads. A
                // matching URL either finishes the activity or starts the login.
                if (url.startsWith("https://api.service.example/callback?")) {

                    // Each parameter may carry several values; only the first one is used below.
                    Map<String, List<String>> params = NetworkUtils.getQueryParameters(url);

                    String accessToken = null;
                    String expiresIn = null;
                    String error = null;


                    if (params.containsKey("access_token")) {
                        accessToken = params.get("access_token").get(0);
                    }
                    if (params.containsKey("expires_in")) {
                        expiresIn = params.get("expires_in").get(0);
                    }
                    if (params.containsKey("error")) {
                        error = params.get("error").get(0);
                    }

                    // Any non-empty error wins over a token that is also present, and the login is
                    // not attempted.
                    if (!TextUtils.isEmpty(error)) {
                        if (getActivity() != null) {
                            getActivity().setResult(114);
                            getActivity().finish();
                        }
                    } else {
                        AppLogger.debug("SpotifyOAuthFragment", "AUTHED access_token -> "
                                + (accessToken != null ? "<received>" : null));
                        AppLogger.debug("SpotifyOAuthFragment", "AUTHED expires_in -> " + expiresIn);

                        // The early return skips the connection check below. If the activity is
                        // gone, control falls through, but that check also needs an activity, so
                        // nothing more happens.
                        if (getActivity() != null) {
                            loginWithSpotify(accessToken, expiresIn);
                            return;
                        }
                    }
                }

                // For every other page start, a lost connection shows a toast and finishes the
                // activity without setting a result.
                if (getActivity() != null) {
                    if (!NetworkUtils.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), "No connection", Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
            };

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    String url) {
                // URLs on the service host, a facebook.com subdomain or accounts.spotify.com stay
                // in the WebView. Anything else, including a URL with no authority, opens in an
                // external app. Because matches needs the whole authority to fit, "m.facebook.com"
                // stays inside, while "facebook.com" alone has no subdomain and goes out.
                Uri uri = Uri.parse(url);

                if (!url.startsWith("https://api.service.example")
                        && (uri.getAuthority() == null
                                || !uri.getAuthority().matches("^(.+\\.facebook\\.com)|(accounts\\.spotify\\.com)$"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                    return true;
                } else {
                    // This is my web site, so do not override; let my WebView load the
                    // page
                    return false;
                }
            }
        });

        // The user token and callback are URL-encoded before being appended, so a token containing
        // "&" or "=" cannot split into extra query parameters.
        String spotifyOauthURL = "https://api.service.example/connect/sp?" + "app_id="
                + "YOUR_APP_ID" + "&response_type="
                + "code" + "&usertoken="
                + URLEncoder.encode(ConfigManager.getUserToken()) + "&callback="
                + URLEncoder.encode("https://api.service.example/sp/callback");

        // The user token is left out of the log
        AppLogger.debug("SpotifyOAuthFragment", "spotifyOauthURL -> "
                + spotifyOauthURL.substring(0, spotifyOauthURL.indexOf("&usertoken=")));

        // The page flow continues in the WebViewClient callbacks set above.
        webView.loadUrl(spotifyOauthURL);
    }

    public void showFreeUserView() {
        // Tracking failures are swallowed so the free-user screen is still shown.
        try {
            FloatingPermissionService
                    .trackEntrypointShown(getContext(), FloatingPermissionService.Entrypoint.SPOTIFY_NOPREMIUM);
        } catch (Exception e) {
           e.printStackTrace();
        }
        // ViewStub.inflate can only succeed once, so views are looked up and styled on the first
        // call only. Later calls just toggle visibility.
        if (freeUserView == null) {
            freeUserView = (ViewGroup) freeUserStub.inflate();

            image = (ImageView) freeUserView.findViewById(R.id.fragment_spotify_oauth_freeuser_image);

            titleText = (TextView) freeUserView.findViewById(R.id.fragment_spotify_oauth_freeuser_title);
            titleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

            subtitleText = (TextView) freeUserView.findViewById(R.id.fragment_spotify_oauth_freeuser_sub);
            subtitleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));

            notNowButton = (TextView) freeUserView.findViewById(R.id.fragment_spotify_oauth_freeuser_not_now);
            notNowButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
            notNowButton.setOnClickListener(clickListener);

            tryButton = (TextView) freeUserView.findViewById(R.id.fragment_spotify_oauth_freeuser_try);
            tryButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
            tryButton.setOnClickListener(clickListener);

            // In the floating flow the not-now button is hidden and the try button gets the
            // floating-specific text. Otherwise the layout's own labels are kept and uppercased in
            // the default locale.
            if (fromFloating) {
                Picasso.with(getActivity()).load(R.drawable.fragment_spotify_tab_empty).into(image);

                notNowButton.setVisibility(View.GONE);

                titleText.setText(R.string.fragment_spotify_premium_required);
                subtitleText.setText(R.string.fragment_spotify_premium_required_sub);
                tryButton.setText(R.string.delete_confirm_button_text);
            } else {
                Picasso.with(getActivity()).load(R.drawable.spotify_oauth_freeuser).into(image);
                tryButton.setText(tryButton.getText().toString().toUpperCase(Locale.getDefault()));
                notNowButton.setText(notNowButton.getText().toString().toUpperCase(Locale.getDefault()));
            }

        }

        // Swaps the WebView for the free-user screen and hides the loader that loginWithSpotify
        // showed.
        webView.setVisibility(View.GONE);
        freeUserView.setVisibility(View.VISIBLE);

        showContent();

        // The flag is set to true here even though onError has just reset it through
        // SpotifyHelper3, so the free-user path ends with the flag set.
        UserAccountManager.setSpotifyLoginAttempted(getActivity(), true);
    }

    public void loginWithSpotify(String accessToken, String expiresIn) {
        AppLogger.debug("TEST_SPOTIFY", "login");
        // The loader covers the WebView until the listener below finishes the activity or shows
        // the free-user screen.
        showLoader();

        // Stays 0 when the value is missing or not numeric. Long.parseLong throws
        // NumberFormatException for null as well as for text such as "abc", and that exception is
        // caught here.
        long expiresInMillis = 0L;
        try {
            expiresInMillis = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        SpotifyHelper3.login(getActivity(), accessToken,
                expiresInMillis, new PlaybackListener() {

                    @Override
                    public void onStatus(String key, boolean isPremium) {

                        // Listener callbacks can arrive after the fragment is detached; in that
                        // case the result is ignored.
                        if (getActivity() != null) {
                            UserAccountManager.setSpotifyLoginAttempted(getActivity(), true);

                            AnalyticsHelper.trackEvent("i:login_connect.spotify.end");
                            AnalyticsHelper.logEvent("i:login_connect.spotify.end");
                            // The end event is sent for every successful login, and the premium
                            // event is sent only in addition to it.
                            AnalyticsHelper.sendEventWithParams("i:login_connect.spotify.end", SpotifyHelper3.getEventParams(getActivity()));
                            if (isPremium) {
                                AnalyticsHelper.trackEvent("i:login_connect.spotify.end.premium");
                                AnalyticsHelper.logEvent("i:login_connect.spotify.end.premium");
                                AnalyticsHelper.sendEventWithParams("i:login_connect.spotify.end.premium", SpotifyHelper3.getEventParams(getActivity()));
                            }

                            // The floating flow reopens the main activity with the dashboard
                            // extra, and CLEAR_TOP clears the activities above it. Otherwise, only
                            // the result is set for the caller.
                            if (fromFloating) {
                                Intent intent = new Intent(getActivity(), MxmApplication.getMainActivityClass());

                                intent.putExtra(EXTRA_OPEN_DASHBOARD_SPOTIFY, true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(intent);
                            } else {
                                getActivity().setResult(113);
                            }

                            getActivity().finish();

                        }
                    }

                    @Override
                    public void onError(int status, String key) {
                        // Status 2 leads to the free-user screen without finishing; every other
                        // status shows a toast and finishes with result 114.
                        if (getActivity() != null) {
                            // The login-attempted flag is reset before either branch, so a failed login
                            // never leaves a stale flag.
                            SpotifyHelper3.setLoginAttempted(getActivity(), false,
                                    MxmApplication.getInstance());

                            // Status 2: the account is not premium, show the free user screen
                            if (status == 2) {
                                AnalyticsHelper.trackEvent("i:login_connect.spotify.end");
                                AnalyticsHelper.logEvent("i:login_connect.spotify.end");
                                // The free-user path sends the same end event as a successful
                                // login, but never the premium event.
                                AnalyticsHelper.sendEventWithParams("i:login_connect.spotify.end", SpotifyHelper3.getEventParams(getActivity()));

                                showFreeUserView();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_something_went_wrong), Toast.LENGTH_LONG).show();
                                getActivity().setResult(114);
                                getActivity().finish();
                            }

                        }
                    }
                });
    }

    public void clearBrowserData() {
        // Does nothing unless the clear-cookies extra was set. The no-cache mode stays on the
        // WebView for every later load.
        if (clearCookies && webView != null) {
            CookieManager.getInstance().removeAllCookie();
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * An inner class, so it reads the fragment's activity and floating flag directly.
     */
    class FreeUserClickListener implements View.OnClickListener {

        private FreeUserClickListener() {}

        @Override
        public void onClick(View v) {

            // A click can arrive after the fragment is detached, and every branch below needs the
            // activity.
            if (getActivity() == null) {
                return;
            }

            switch (v.getId()) {
            case R.id.fragment_spotify_oauth_freeuser_not_now:
                getActivity().setResult(114);
                getActivity().finish();

                break;

            case R.id.fragment_spotify_oauth_freeuser_try:

                // In the floating flow the try button only closes the screen, without setting a
                // result. Otherwise it starts the floating feature, asking for permission first
                // when needed, then finishes with result 114.
                if (fromFloating) {
                    getActivity().finish();
                } else {
                    if (FloatingPermissionActivity
                            .needsPermission(getContext())) {
                        FloatingPermissionActivity
                                .launch(getActivity(),
                                        FloatingPermissionService.Entrypoint.SPOTIFY_NOPREMIUM);
                    } else {
                        FloatingHelper.requestFloatingStart(getContext());
                    }

                    getActivity().setResult(114);
                    getActivity().finish();
                }
                break;
            }
        }

    }

    /**
     * Returns the bare class name.
     */
    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * The screen name is appended with no separator, so "Home" gives the class name followed
     * directly by "Home".
     */
    public static String getTAG(String screenName) {
        if (screenName != null) {
            return SpotifyOAuthFragment.class.getName() + screenName;
        } else {
            return SpotifyOAuthFragment.class.getName();
        }
    }

}
