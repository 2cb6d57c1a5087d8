/*
 * Shows the crowd editing guidelines page in a WebView, tinting the progress bar and OK button
 * with a theme colour taken from the arguments. The progress bar stays visible until the page
 * finishes loading, and the OK button closes the activity with a slide-out animation.
 */
package com.landalor.android.ui.fragment.crowd;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.ColorUtils;
import app.ui.RoundedButtonDrawable;
import app.ui.ViewUtils;

public class CrowdLyricsGuidelinesFragment extends MXMFragment{

	ProgressBar progressBar;
	
	/**
	 * This holds a colour resource id, not a colour value; each use resolves it through
	 * ColorUtils.getColor.
	 */
	int themeColor = R.color.dark_sky_blue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {

			// getInt with a default returns it for a missing key. So an arguments bundle
			// without the key keeps the dark_sky_blue default.
			themeColor = getArguments().getInt("extra_theme_color", themeColor);
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View view = new Builder().withLayout(R.layout.fragment_crowd_guidelines).build(getActivity(), container);
		view.setClickable(true);

		progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		// MULTIPLY tints the indeterminate spinner with the theme colour.
		progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getColor(getContext(), themeColor), PorterDuff.Mode.MULTIPLY);


		WebView webView = (WebView)view.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled for the guidelines page, and the client's onPageFinished hides the
		// progress bar once loading ends.
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.loadUrl("https://www.app.example/edit-guidelines");


		int color = ColorUtils.getColor(getContext(), themeColor);

		// Normal, pressed and stroke colours are all the theme colour, so pressing the button
		// shows no colour change.
		ViewUtils.setBackgroundCompat(view.findViewById(R.id.ok_button_tv), new RoundedButtonDrawable.Builder(getContext())
				.setNormalStrokeColor(color)
				.setNormalColor(color)
				.setPressedColor(color).build());

		view.findViewById(R.id.ok_button_tv).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (getActivity() == null)
					return;
				// The slide-out-top animation is set right after finish so that it applies to this
				// activity's exit.
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.stay, R.anim.slide_out_top);
			}
		});

		return view;
	}

}
