/*
 * Shows a single web page in a WebView. Its settings come from the fragment arguments or, when
 * there are none, from the host activity's intent extras: URL, action-bar title, window background
 * color, JavaScript, and whether link taps open outside the app. onCreate reads the settings,
 * ensureContentView wires up the WebView, onActivityCreated starts the load, and clearContentView
 * detaches and destroys the WebView. Each load first checks connectivity and shows the base
 * connection error if there is none; retryLoad runs the same check again.
 */
package com.landalor.android.ui.fragment.settings;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.NetworkUtils;
import app.ui.ColorUtils;

public class AboutFragment extends MXMFragment {

    public static String ossLicensesUrl = "file:///android_asset/oss_licenses.html";
    public static String faqUrl = "http://static.lyrics.example/licenses/faqandroid.html";

    /**
     * Extra keys are the class name plus a suffix, for example
     * com.landalor.android.ui.fragment.settings.AboutFragment.PARAM_URL_TO_LOAD, computed through
     * the static getTAG when the class initialises.
     */
    public static final String EXTRA_URL = getTAG() + ".PARAM_URL_TO_LOAD";
    public static final String EXTRA_TITLE = getTAG() + ".PARAM_TITLE";
    public static final String EXTRA_BACKGROUND_COLOR = getTAG() + ".PARAM_BACKGROUND_COLOR";
    public static final String EXTRA_ENABLE_JAVASCRIPT =
            getTAG() + ".PARAM_ENABLE_JAVASCRIPT";

    public static final String EXTRA_OPEN_LINK_EXTERNAL =
            getTAG() + ".PARAM_OPEN_LINK_IN_EXTERNAL_BROWSER";


    private WebView webView;

    private String url;
    private String title;
    private int backgroundColor;

    private boolean enableJavascript;

    private boolean openLinkExternal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The intent is used only when there is no arguments bundle at all. Defaults are the white
        // color resource, with JavaScript and external links off.
        if (getArguments() != null) {
            this.url = getArguments().getString(EXTRA_URL);
            this.title = getArguments().getString(EXTRA_TITLE);
            // backgroundColor holds a color resource id, which is resolved to a color later
            // through ColorUtils.
            this.backgroundColor = getArguments().getInt(EXTRA_BACKGROUND_COLOR,
                                                         R.color.white);
            this.enableJavascript = getArguments().getBoolean(EXTRA_ENABLE_JAVASCRIPT,
                                                              false);
            this.openLinkExternal = getArguments().getBoolean(EXTRA_OPEN_LINK_EXTERNAL,
                                                              false);
        } else if (getActivity() != null) {
            this.url = getActivity().getIntent().getStringExtra(EXTRA_URL);
            this.title = getActivity().getIntent().getStringExtra(EXTRA_TITLE);
            this.backgroundColor = getActivity().getIntent()
                                                .getIntExtra(EXTRA_BACKGROUND_COLOR,
                                                             R.color.white);
            this.enableJavascript = getActivity().getIntent()
                                                 .getBooleanExtra(EXTRA_ENABLE_JAVASCRIPT,
                                                                  false);
            this.openLinkExternal = getActivity().getIntent()
                                                 .getBooleanExtra(
                                                         EXTRA_OPEN_LINK_EXTERNAL,
                                                         false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return new Builder().withLayout(R.layout.fragment_about)
                            .withConnectionError()
                            .withLoaderVisible(true)
                            .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        this.webView = (WebView) getContentView().findViewById(
                R.id.fragment_about_webview);
        this.webView.setHapticFeedbackEnabled(false);

        if (getActivity() != null) {
            // Paints the activity's window background rather than the WebView itself.
            getActivity().getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ColorUtils.getColor(getActivity(), backgroundColor)));
        }

        // Returning true consumes every long click, so the WebView's default long-press handling
        // never runs.
        this.webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Swaps the loader, which was made visible through the builder, for the content
                // once a page finishes.
                showContent();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When this flag is on, every link navigation inside the page is handed to an
                // ACTION_VIEW intent, and the WebView doesn't load it.
                if (openLinkExternal) {
                    AboutFragment.this
                            .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        if (enableJavascript) {
            this.webView.getSettings().setJavaScriptEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // webView must already be set by ensureContentView, because loadWebPage calls it without a
        // null check.
        loadWebPage();
    }

    @Override
    public void clearContentView() {
        super.clearContentView();

        if (this.webView != null) {
            // The WebView is detached from its parent before destroy is called.
            if (this.webView.getParent() != null) {
                ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            }
            this.webView.destroy();
        }
    }

    public void loadWebPage() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showNoConnectionError();
        } else {
            this.webView.loadUrl(url);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item so that this page shows no menu actions.
        menu.clear();
    }

    @Override
    public void retryLoad() {
        loadWebPage();
    }

    @Override
    public String getActionBarTitle() {
        return this.title;
    }

    /**
     * A null suffix returns the bare class name.
     */
    public static String getTAG(final String suffix) {
        return suffix != null ? (AboutFragment.class.getName() + suffix)
                : AboutFragment.class.getName();
    }

    public static String getTAG() {
        return getTAG(null);
    }
}
