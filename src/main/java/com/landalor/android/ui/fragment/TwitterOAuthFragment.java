/*
 * Shows a Twitter sign-in page in a WebView and waits for a page start whose URL is the callback
 * carrying an OAuth token and secret. When both are found they are saved. Then either a friendship
 * task is started, if the hosting intent asks for a follow, or the hosting activity gets them back
 * with result code 112 and finishes. setupWebView uses the webView field, so ensureContentView
 * must have assigned it first. Load errors can reload the page, and retryCount caps the number of
 * reloads.
 */
package com.landalor.android.ui.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.R;
import app.ui.NetworkUtils;
import app.ui.StringHelper;
import app.ui.TwitterHelper;

public class TwitterOAuthFragment extends MXMFragment {

	/**
	 * Counts page reloads made by reloadOnError; it is capped at 20 and nothing in this class
	 * resets it.
	 */
	private int retryCount;
	/**
	 * Set only on the follow path of the callback handling, so it stays null when the result is
	 * returned directly.
	 */
	private TwitterHelper.FriendshipTask loginTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = new Builder()
			.withLayout(R.layout.fragment_twitter_oauth).build(getActivity(),
				container);

		return rootView;
	}

	private WebView webView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupWebView();
	}

	@Override
	public void ensureContentView() {
		super.ensureContentView();
		webView = (WebView) getContentView().findViewById(R.id.webview);
	}

	@Override
	public void clearContentView() {
		if (webView != null) {
			// The WebView is destroyed before the base class clears the content view that holds
			// it.
			webView.destroy();
		}

		super.clearContentView();
	}

	@Override
	public void onDestroy() {
		try {
			// When loginTask was never set, cancel throws a NullPointerException, which is caught
			// and ignored so super.onDestroy still runs.
			loginTask.cancel(true);
		} catch (NullPointerException e) {

		}
		super.onDestroy();
	}

	public void setupWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (accepts((Object) null)) {
					showContent();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				final Pattern pattern = Pattern
						.compile("^http[s]?://api\\.lyrics\\.example/callback");
				final Matcher m = pattern.matcher(url);

				if (m.find() && hasTokens(StringHelper.parseQuery(url))) {
					final Map<String, List<String>> parameters = StringHelper.parseQuery(url);

					// hasTokens has already checked that both lists exist and are non-empty, so
					// get(0) cannot fail here.
					String token = parameters.get("oauth_token").get(0);
					String secret = parameters.get("oauth_token_secret").get(0);

					TwitterHelper.saveTokens(token, secret);

					final Intent result = new Intent();
					result.putExtra("mxm_twitter_token", token);
					result.putExtra("mxm_twitter_token_secret", secret);
					Intent hostedIntent = null;
					// If the fragment is detached, getActivity() is null and the exception is
					// swallowed. hostedIntent then stays null and the else branch runs, and that
					// branch also skips finishing when there is no activity.
					try {
						hostedIntent = getActivity().getIntent();

					} catch (Exception e) {
					}
					
					if(hostedIntent != null && hostedIntent.getBooleanExtra("request_follow", false)){
						loginTask = TwitterHelper.executeFriendship(getActivity(), result, true, true);
					} else {
						if(getActivity()!= null){
							getActivity().setResult(112,
									result);
							getActivity().finish();
						}
					}
				}				
				// This check runs on every page start, not only on the callback, so a toast
				// appears each time a load begins while offline.
				if(getActivity()!= null)
					if(!NetworkUtils.isNetworkConnected(getActivity())){
						Toast.makeText(
							getActivity(),
							getActivity().getString(R.string.oauth_no_connection),
							Toast.LENGTH_SHORT).show();
					}
			}

			@Override
			public void onReceivedError(WebView view, int i, String s,
					String s1) {
				// This older callback passes every error code on to the retry logic, without any
				// main-frame check.
				super.onReceivedError(view, i, s, s1);
				reloadOnError(i);
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Main-frame errors reach the retry logic through super; only non-null sub-frame
				// errors are retried here.
				if (error != null && !request.isForMainFrame()){
					reloadOnError(error.getErrorCode());
				}
			}
			
		});
		webView.loadUrl("https://api.lyrics.example/connect/tw?app_id=YOUR_APP_ID"); //$NON-NLS-1$
	}

	// Reloads the login page on redirect loop errors (-9), at most 20 times.
	private void reloadOnError(int i) {
		// Once 20 reloads have been made, later errors are ignored and the page is left as it is.
		if (retryCount >= 20){return;}
		if(i == -9){
			webView.loadUrl("https://api.lyrics.example/connect/tw?app_id=YOUR_APP_ID"); //$NON-NLS-1$
			retryCount ++;
		}
	}

	/**
	 * Returns true only for a non-null map in which both token keys map to non-empty lists; a
	 * missing key gives a null list and false.
	 */
	private static boolean hasTokens(Map<String, List<String>> parameters) {
		if (parameters == null) {
			return false;
		}
		List<String> token = parameters.get("oauth_token");
		List<String> secret = parameters.get("oauth_token_secret");
		return token != null && !token.isEmpty() && secret != null && !secret.isEmpty();
	}

	public static String getTAG() {
		return getTAG(null);
	}

	/**
	 * Appends the suffix directly to the fully qualified class name with no separator; a null
	 * suffix returns the class name alone.
	 */
	public static String getTAG(final String tag) {
		return (tag != null) ? TwitterOAuthFragment.class.getName() + tag
				: TwitterOAuthFragment.class.getName();
	}
}
