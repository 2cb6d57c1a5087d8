/*
 * Shows a web page in a WebView with a title bar and a close button, taking the title and URL from
 * the intent extras. onCreate wires the views and then calls loadExtras, which finishes the
 * activity when there is no URL. PageFadeClient calls animateContent on each page start and finish
 * to fade the progress bar and slide the title. Opening and finishing both use a fade transition,
 * and every stop calls FloatingHelper.reopen with the application context.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class FloatingBrowserActivity extends Activity {
  private MaterialProgressBar  progressBar;
  private WebView               webView;
  private TextView              titleView;
  private ImageView             closeButton;
  
  @SuppressLint({ "SetJavaScriptEnabled", "SetTextI18n" })
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.floating_browser_layout);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  
    titleView = (TextView) findViewById(R.id.floating_browser_title);
    
    webView = (WebView) findViewById(R.id.floating_browser_webview);
    webView.setWebViewClient(new PageFadeClient());
    webView.getSettings().setJavaScriptEnabled(true);
  
    closeButton = (ImageView) findViewById(R.id.floating_browser_close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
    progressBar = (MaterialProgressBar) findViewById(R.id.floating_browser_progress);
    
    // Must run after the views are looked up, because it writes into titleView and webView.
    loadExtras();
  }
  
  @Override
  public void finish() {
    super.finish();
    // Applied after super.finish() so that the fade replaces the default closing animation; the
    // close button, missing extras and the final back press all finish through here.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }
  
  private void loadExtras() {
    Bundle bundle = getIntent().getExtras();
    
    if(bundle == null) {
      // no data for loading the page
      finish();
      return;
    }
    
    String pageTitle = bundle.getString(EXTRA_TITLE);
    String pageUrl = bundle.getString(EXTRA_URL);
    
    // Only the URL is required; a null title just leaves the title view empty.
    if(TextUtils.isEmpty(pageUrl)) {
      Log.w(TAG, "page title or page URL are null");
      finish();
      return;
    }
    
    titleView.setText(pageTitle);
    webView.loadUrl(pageUrl);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
  
    // Runs on every stop, whether the activity finishes or is covered by another window.
    FloatingHelper.reopen(getApplicationContext());
  }
  
  @Override
  public void onBackPressed() {
    // Back walks the page history first and leaves the activity only when no earlier page remains.
    if(webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }
  
  private void animateContent(boolean loading) {
    try {
      // progressBar
      ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(progressBar, "alpha", loading ? 0f : 1f, loading ? 1f : 0f);
      progressAnimator.setDuration(500);
  
      //title
      DisplayMetrics displayMetrics = new DisplayMetrics();
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        getWindow().getDecorView().getDisplay().getMetrics(displayMetrics);
      } else {
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
      }
  
      // Converts dp to pixels against the 160 dpi baseline: at 480 dpi the density is 3, so the 10
      // dp offset becomes 30 px.
      float displayDensity = (displayMetrics.densityDpi / 160f);
      float offsetDp = 10f, offset = (offsetDp * displayDensity);
      float oldTitleOffset = titleView.getTranslationY();
      
      // Starts from the title's current offset, so a finish that arrives mid-animation continues
      // from where the title is; while loading it moves up by offset, and when finished it returns
      // to 0.
      ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(titleView, "translationY", oldTitleOffset, loading ? -offset : 0f);
      titleAnimator.setDuration(500);
  
      AnimatorSet contentAnimator = new AnimatorSet();
      contentAnimator.playTogether(progressAnimator, titleAnimator);
      contentAnimator.setStartDelay(400);
      contentAnimator.start();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  class PageFadeClient extends WebViewClient {
    private PageFadeClient() {}

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      animateContent(true);
    }
  
    @Override
    public void onPageFinished(WebView view, String url) {
      animateContent(false);
    }
  }
  
  /**
   * Each extra key is the tag plus a suffix, for example FloatingBrowserActivity.EXTRA_URL.
   */
  private static final String TAG = "FloatingBrowserActivity",
      EXTRA_TITLE = TAG + ".EXTRA_TITLE",
      EXTRA_URL = TAG + ".EXTRA_URL";
}
