/*
 * Runs one search screen that fires a query at a search service and shows a local section, a
 * single best match, and up to four tracks and four artists from the broadcasts the service sends
 * back. performSearch starts a BaseSearchMacroService.Request and keeps it as lastRequest.
 * SearchResultReceiver accepts only broadcasts that carry that request's id, copies their lists
 * under lock, then calls populateAllSections. populateAllSections reuses row views and picks the
 * loader, content, empty or connection-error state from the two last status codes. A
 * ContentObserver on the media provider reruns the local half whenever media change. Query, result
 * lists, status codes and a scroll ratio go into the instance state and are restored in
 * onActivityCreated, before the launching intent's query is handled.
 */
package com.landalor.android.ui.fragment.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreGenre;
import com.landalor.android.model.MXMCoreImage;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.service.BaseSearchMacroService;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

import app.ui.AnalyticsHelper2;
import app.ui.AppConfig;
import app.ui.AppHelper;
import app.ui.R;
import app.ui.CircleTransformOptions;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import android.support.v7.widget.PopupMenu;
import com.squareup.picasso.RequestCreator;
import android.support.v4.content.LocalBroadcastManager;
import app.ui.NetworkUtils;
import app.ui.SearchBarController;
import app.ui.StringHelper;
import app.ui.TypefaceHelper;
import app.ui.UiUtils;

/**
 * Subclasses decide which items count as current through isCurrentItem; current items are bound,
 * clicked and given menus through the abstract hooks, while all other items use the generic
 * binding in ResultItem.
 */
public abstract class BaseSearchMacroFragment extends MXMFragment {
  public static String getTAG() {
    return getTAG(null);
  }

  /**
   * Appends the suffix directly to the fully qualified class name with no separator; a null suffix
   * gives the bare class name.
   */
  public static String getTAG(String suffix) {
    if (suffix != null) return BaseSearchMacroFragment.class.getName() + suffix;
    return BaseSearchMacroFragment.class.getName();
  }

  /**
   * Zero until onCreate takes an id from ensureLyricMenuId; artistGoToMenuId is then this value
   * plus one, so both ids belong to this instance alone.
   */
  private int lyricOpenMenuId;
  /**
   * Menu ids handed out by ensureLyricMenuId: two a fragment, above the fixed ids (2..15) of
   * populateContextMenu.
   */
  private static int nextLyricMenuId = 1000;
  private int artistGoToMenuId;
  /**
   * Its id is the only one SearchResultReceiver accepts. It is null before the first search and
   * after resetToSearchHint, and each successful performSearch replaces it.
   */
  private BaseSearchMacroService.Request lastRequest = null;
  /**
   * The observer's Handler is bound to the main looper, so its onChange callbacks, and the
   * searchLocal calls they make, run on the UI thread.
   */
  private SearchResultReceiver receiver = new SearchResultReceiver(); private MediaObserver observer = new MediaObserver(new Handler(Looper.getMainLooper()));
  /**
   * The view references below stay null until ensureContentView looks them up; the methods that
   * use them do so inside try blocks that log failures.
   */
  private ViewGroup localContainer = null;
  private ViewGroup bestMatchContainer = null;
  private LinearLayout tracksContainer = null;
  private LinearLayout artistsContainer = null;
  private ViewGroup noConnectionContainer = null;
  private TextView localTitle = null;
  private TextView bestTitle = null;
  private TextView tracksTitle = null;
  private TextView artistsTitle = null;
  private TextView noConnectionSub = null;
  private View remoteLoader = null;
  /**
   * The row whose context menu was prepared last; onContextItemSelected reads it to know what the
   * chosen entry applies to.
   */
  protected ResultItem selectedItem = null;
  /**
   * The last query that started a request; performSearch skips a query equal to it unless
   * forceRemote is set.
   */
  private String currentQuery = null;
  /**
   * Set after the first hint animation, so the hint slides up from below only on its first
   * showing.
   */
  private boolean introPlayed = false;
  private boolean actionBarAnimated = false;
  /**
   * dataLoaded is set once state is restored or the hint is shown; titleGravityApplied records
   * that the loader has been moved to the top.
   */
  private boolean titleGravityApplied = false; protected boolean dataLoaded = false;
  protected ScrollView scrollView = null;
  /**
   * resultTrackArtists runs parallel to resultTracks by index: the artist at position i belongs to
   * the track at position i, which the context menu depends on. These lists and bestMatch are read
   * and written under lock.
   */
  protected ArrayList<MXMCoreTrack> resultTracks = new ArrayList();
  private ArrayList<MXMCoreArtist> resultTrackArtists = new ArrayList();
  protected ArrayList<MXMCoreArtist> resultArtists = new ArrayList();
  private ArrayList<Parcelable> localResults = new ArrayList();
  private Parcelable bestMatch = null;
  /**
   * Guards the result lists, bestMatch and both status codes between the receiver,
   * populateAllSections and the clear methods.
   */
  private final Object lock = new Object();
  /**
   * Both statuses start at fromCode(0), and each clear method resets its own status to that value,
   * which populateAllSections then treats as "this half has not answered yet".
   */
  private StatusCode lastLocalStatus = StatusCode.fromCode(0);
  private StatusCode lastRemoteStatus = StatusCode.fromCode(0);
  /**
   * The scroll offset as a fraction of the content height, or -1 when nothing is pending. For
   * example, scrollY 300 over content 1200 px high stores 0.25, and restoring onto content 1600 px
   * high scrolls to 400.
   */
  private float scrollYRatio = -1.0F;
  /**
   * Duration in milliseconds of the action bar slide-in and of the search hint animation.
   */
  private int animDuration = 710;
  /**
   * Any touch on the result scroll view reports a search start to the host; returning false leaves
   * the event with the ScrollView, so scrolling still works.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event) { ((SearchBarController.SearchCallbacks)BaseSearchMacroFragment.this.getHostActivity())
          .onSearchStart();
        return false;
      } };

  @Override
  public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
    // The ids must exist before any menu is prepared, because onMenuPrepared and
    // onContextItemSelected compare menu entries against them.
    this.lyricOpenMenuId = ensureLyricMenuId();
    this.artistGoToMenuId = (this.lyricOpenMenuId + 1);
    // The receiver is registered in onCreate and removed in onDestroy, so results that arrive
    // while the fragment is stopped still refill the lists, and onResume then draws them.
    IntentFilter filter = new IntentFilter();
    filter.addAction(BaseSearchMacroService.ACTION_MACRO_SEARCH_RESULT);
    filter.addAction(BaseSearchMacroService.ACTION_LOCAL_SEARCH_RESULT);
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.receiver, filter);
    try {
      // With notifyForDescendants true, changes reported on this URI or any child URI reach the
      // observer. A registration failure is only logged.
      getActivity().getContentResolver().registerContentObserver(Uri.parse("content://media"), true, this.observer);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    } }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { MXMFragment.Builder builder = new MXMFragment.Builder()
      .withLayout(R.layout.fragment_search_macro)
      .withLoaderVisible(true)
      .withGeneralError();
    // The builder gives a layout with the loader visible and a general error view; the section
    // views inside it are looked up later, in ensureContentView.
    return builder.build(getActivity(), container); }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    setGeneralErrorTextColor(R.color.mxm_text_main);
  }

  @Override
  public void ensureContentView() {
    super.ensureContentView();
    // Every section title is upper-cased at runtime and given the medium font, so the resource
    // text shows in capitals whatever its case.
    this.scrollView = ((ScrollView)getContentView().findViewById(R.id.fragment_search_scroll_container));
    this.scrollView.setOnTouchListener(this.touchListener);
    this.localTitle = ((TextView)getContentView().findViewById(R.id.fragment_search_local));
    this.localTitle.setText(this.localTitle.getText().toString().toUpperCase());
    this.localTitle.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
    this.localContainer = ((ViewGroup)getContentView().findViewById(R.id.fragment_search_local_container));
    this.bestTitle = ((TextView)getContentView().findViewById(R.id.fragment_search_macro_best));
    this.bestTitle.setText(this.bestTitle.getText().toString().toUpperCase());
    this.bestTitle.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
    this.bestMatchContainer = ((ViewGroup)getContentView().findViewById(R.id.fragment_search_macro_best_container));
    this.tracksTitle = ((TextView)getContentView().findViewById(R.id.fragment_search_macro_tracks));
    this.tracksTitle.setText(this.tracksTitle.getText().toString().toUpperCase());
    this.tracksTitle.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
    this.tracksContainer = ((LinearLayout)getContentView().findViewById(R.id.fragment_search_macro_tracks_container));
    this.artistsTitle = ((TextView)getContentView().findViewById(R.id.fragment_search_macro_artists));
    this.artistsTitle.setText(this.artistsTitle.getText().toString().toUpperCase());
    this.artistsTitle.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
    this.artistsContainer = ((LinearLayout)getContentView().findViewById(R.id.fragment_search_macro_artists_container));
    this.remoteLoader = getContentView().findViewById(R.id.fragment_search_macro_remote_loader);
    // The remote loader and the no-connection banner start hidden; populateAllSections and
    // showConnectionError decide when to show them.
    this.remoteLoader.setVisibility(View.GONE);
    this.noConnectionContainer = ((ViewGroup)getContentView().findViewById(R.id.fragment_search_macro_remote_no_connection));
    this.noConnectionContainer.setVisibility(View.GONE);
    // Tapping the banner with a network retries only the remote half. Without a network, the same
    // message is shown again after 300 ms. In both cases the banner hides at once and a loader
    // appears: the full-screen one when there are no local rows, otherwise the small remote
    // loader.
    this.noConnectionContainer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        if (NetworkUtils.isNetworkConnected(BaseSearchMacroFragment.this.getActivity())) {
          BaseSearchMacroFragment.this.retryRemoteSearch();
        }
        else
        {
          // The message is read now, before the banner is hidden, so the delayed call shows the
          // same text again.
          final String queryText = BaseSearchMacroFragment.this.noConnectionSub.getText().toString();
          View view = BaseSearchMacroFragment.this.getView();
          if (view != null)
            view.postDelayed(new Runnable()
            {
              @Override
              public void run() {
                BaseSearchMacroFragment.this.showConnectionError(queryText);
              }
            }, 300L);
        }
        BaseSearchMacroFragment.this.noConnectionContainer.setVisibility(View.GONE);

        if (BaseSearchMacroFragment.this.isLocalEmpty()) {
          BaseSearchMacroFragment.this.showLoader();
        }
        else
        {
          BaseSearchMacroFragment.this.remoteLoader.setVisibility(View.VISIBLE);
        }
      } });
    ((TextView)getContentView().findViewById(R.id.fragment_search_macro_remote_no_connection_title)).setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR
      .getTypeface(getActivity()));
    this.noConnectionSub = ((TextView)getContentView().findViewById(R.id.fragment_search_macro_remote_no_connection_sub));

    this.noConnectionSub.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity())); }

  /**
   * Called when the user taps a row whose item is current, in place of opening it.
   */
  protected abstract void showBottomSheetWithListener(ResultItem paramResultItem);

  @Override
  public void onActivityCreated(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState);

    // Slide the action bar and its shadow in once
    if ((!this.actionBarAnimated) && (getHostActivity() != null) && (getHostActivity().getMXMActionBar() != null)) {
      this.actionBarAnimated = true;
      // The bar and its shadow start 80 dp above their place and fully transparent, then slide
      // down to translation 0.
      float initialTranslation = UiUtils.dpToPx(80.0F, getActivity());

      Toolbar mxmActionBar = getHostActivity().getMXMActionBar();
      View shadow = getHostActivity().getMXMActionBarShadow();

      mxmActionBar.setAlpha(0.0F);
      mxmActionBar.setTranslationY(-initialTranslation);
      shadow.setAlpha(0.0F);
      shadow.setTranslationY(-initialTranslation);

      // The five alpha values are evenly spaced keyframes at 0, 0.25, 0.5, 0.75 and 1 of the
      // animation. The bar therefore stays almost invisible (alpha 0.03 or less) for three
      // quarters of the animation, then fades fully in during the last quarter.
      ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mxmActionBar, new PropertyValuesHolder[] {
        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[] { -initialTranslation, 0.0F }),
        PropertyValuesHolder.ofFloat(View.ALPHA, new float[] { 0.0F, 0.01F, 0.02F, 0.03F, 1.0F }) });
      anim.setDuration(this.animDuration);
      anim.setInterpolator(new AccelerateDecelerateInterpolator());
      // When the slide ends, the host is told the search has stopped; a failure such as a host
      // that isn't SearchCallbacks is only logged.
      anim.addListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            try {
              if (BaseSearchMacroFragment.this.getActivity() != null)
                ((SearchBarController.SearchCallbacks)BaseSearchMacroFragment.this.getActivity()).onSearchStop();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      anim.start();

      // The clone keeps the values, duration, interpolator and listener, so retargeting it to the
      // shadow moves the shadow in step with the bar.
      anim = anim.clone();
      anim.setTarget(shadow);
      anim.start();
    }

    if (getActivity() != null) {
      AnalyticsHelper2.sendView("view.search.richsearch.clicked");
    }

    // Restores exactly the keys written in onSaveInstanceState, under lock because the receiver
    // writes the same fields; a missing status falls back to fromCode(0).
    synchronized (this.lock) {
      if (savedInstanceState != null) {
        this.scrollYRatio = savedInstanceState.getFloat("scrollYRatio");
        this.currentQuery = savedInstanceState.getString("mCurrentQuery");
        this.lastRequest = ((BaseSearchMacroService.Request)savedInstanceState.getParcelable("mLastRequest"));
        this.resultTracks = savedInstanceState.getParcelableArrayList("mResultTracks");
        this.resultTrackArtists = savedInstanceState.getParcelableArrayList("mResultTrackArtists");
        this.resultArtists = savedInstanceState.getParcelableArrayList("mResultArtists");
        this.bestMatch = savedInstanceState.getParcelable("mBestMatch");
        this.localResults = savedInstanceState.getParcelableArrayList("mLocalResults");

        this.lastRemoteStatus = ((StatusCode)savedInstanceState.getParcelable("lastRemoteStatus"));
        if (this.lastRemoteStatus == null) this.lastRemoteStatus = StatusCode.fromCode(0);
        this.lastLocalStatus = ((StatusCode)savedInstanceState.getParcelable("lastLocalStatus"));
        if (this.lastLocalStatus == null) this.lastLocalStatus = StatusCode.fromCode(0);
        this.dataLoaded = true;
      }
    }
    // This runs after the restore. The intent query is searched without force, so when it equals
    // the restored currentQuery, performSearch returns false and the restored results stay without
    // a new request.
    handleQueryIntent(getActivity().getIntent()); }

  @Override
  public void onResume() { super.onResume();

    // Draws whatever the lists hold now, including results that arrived while the fragment was
    // paused.
    populateAllSections(); }

  @Override
  public void onPause()
  {
    super.onPause();

    // Captured here so that populateAllSections can restore the same relative position after the
    // view returns.
    saveScrollRatio();
  }

  @Override
  public void onDestroy()
  {
    // Each unregistration has its own try block, so a failure in the first still lets the receiver
    // be removed and super.onDestroy run.
    try {
      getActivity().getContentResolver().unregisterContentObserver(this.observer);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.receiver);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  @Override
  public void retryLoad()
  {
    super.retryLoad();
    try
    {
      // The search is forced, so it runs again even for the same query; the loader and cleared
      // results appear only when a request actually started.
      if (search(this.currentQuery, true)) {
        showLoader();

        clearAllResults();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void searchLocal(boolean force)
  {
    try {
      // Runs only the local half, forced, with the current query. The media observer passes false,
      // so the old local rows stay until new ones arrive. A started request becomes lastRequest,
      // so results still pending for the previous request are then ignored.
      if (performSearch(this.currentQuery, true, true, false))
      {
        if (force) {
          clearLocalResults();
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void retryRemoteSearch()
  {
    try {
      // Runs only the remote half, forced. Clearing resets lastRemoteStatus, so
      // populateAllSections shows the remote half as pending until the new answer comes.
      if (performSearch(this.currentQuery, true, false, true))
      {
        clearRemoteResults();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The ratio is taken from the live scroll view first, so the saved value matches what is on
    // screen at this moment.
    saveScrollRatio();
    outState.putFloat("scrollYRatio", this.scrollYRatio);
    outState.putString("mCurrentQuery", this.currentQuery);
    outState.putParcelable("mLastRequest", this.lastRequest);
    outState.putParcelable("lastRemoteStatus", this.lastRemoteStatus);
    outState.putParcelable("lastLocalStatus", this.lastLocalStatus);
    outState.putParcelableArrayList("mResultTracks", this.resultTracks);
    outState.putParcelableArrayList("mResultTrackArtists", this.resultTrackArtists);
    outState.putParcelableArrayList("mResultArtists", this.resultArtists);
    outState.putParcelable("mBestMatch", this.bestMatch);
    outState.putParcelableArrayList("mLocalResults", this.localResults);
  }

  /**
   * A new query intent while the fragment is showing follows the same path as the launching
   * intent.
   */
  public void handleNewIntent(Intent intent) { handleQueryIntent(intent); }

  @Override
  public void showApiTimeoutError()
  {
    // Every error callback below ends in showConnectionError, so an error hides only the remote
    // sections and leaves local results visible; the generic ones pick a random message from a
    // string array.
    showConnectionError(getActivity().getString(R.string.mxm_error_api_timeout));
  }

  @Override
  public void showApiGenericError()
  {
    showConnectionError(ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_api_generic));
  }

  @Override
  public void showServiceUnavailableError(boolean retry)
  {
    showConnectionError(ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_notavailable));
  }

  @Override
  public void showServiceGenericError()
  {
    showConnectionError(ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_generic));
  }

  public void populateAllSections()
  {
    try {
      synchronized (this.lock) {
        populateSection(this.localResults, this.localContainer, this.localTitle);
        showBestMatch();
        populateSection(this.resultTracks, this.tracksContainer, this.tracksTitle);
        populateSection(this.resultArtists, this.artistsContainer, this.artistsTitle);
        if (AppConfig.isDebug()) {
          AppLogger.info("MACRO.SEARCH", "---------------------------------------");
          AppLogger.info("MACRO.SEARCH", "REMOTE: " + this.lastRemoteStatus.toString());
          AppLogger.info("MACRO.SEARCH", "LOCALE: " + this.lastLocalStatus.toString());
        }
        // remoteDefault means no remote answer yet. localDefault means no local answer yet, but it
        // is false whenever local search is disabled, so a disabled local half counts as answered.
        boolean remoteDefault = this.lastRemoteStatus.isDefault();
        boolean localDefault = this.lastLocalStatus.isDefault() && isLocalSearchEnabled();
        // Neither half has answered; this test uses the raw local status rather than localDefault.
        // An empty query shows the search hint, any other query the full-screen loader.
        if (remoteDefault && this.lastLocalStatus.isDefault()) {
          this.remoteLoader.setVisibility(View.GONE);
          if (TextUtils.isEmpty(this.currentQuery)) {
            resetToSearchHint();
          } else {
            showLoader();
          }
          this.noConnectionContainer.setVisibility(View.GONE);
          return;
        }
        // Remote is pending and local has answered. With no local rows the full loader stays;
        // otherwise the local rows show with the small remote loader under them.
        if (remoteDefault && !localDefault) {
          if (isLocalEmpty()) {
            showLoader();
            this.noConnectionContainer.setVisibility(View.GONE);
          } else {
            this.remoteLoader.setVisibility(View.VISIBLE);
            showContent();
            this.noConnectionContainer.setVisibility(View.GONE);
          }
          return;
        }
        // Remote has answered and local is pending. A successful but empty remote result keeps the
        // full loader while local results may still come; otherwise accepts either lets the
        // content show or puts up the matching error.
        if (!remoteDefault && localDefault) {
          if (isRemoteEmpty() && this.lastRemoteStatus.isSuccess()) {
            this.remoteLoader.setVisibility(View.GONE);
            this.noConnectionContainer.setVisibility(View.GONE);
            showLoader();
          } else if (accepts(this.lastRemoteStatus)) {
            this.remoteLoader.setVisibility(View.GONE);
            showContent();
          }
          return;
        }
        // Both halves have answered. Nothing anywhere after a remote success gives the empty
        // state. For example, three tracks and zero local rows make isAllEmpty false, accepts
        // passes the success, and the content shows.
        if (!remoteDefault && !localDefault) {
          if (isAllEmpty() && this.lastRemoteStatus.isSuccess()) {
            this.remoteLoader.setVisibility(View.GONE);
            this.noConnectionContainer.setVisibility(View.GONE);
            onEmptyState();
            return;
          }
          if (accepts(this.lastRemoteStatus)) {
            this.remoteLoader.setVisibility(View.GONE);
            showContent();
          }
        }
      }
      // Only the last branch can fall through to here, because every earlier branch returns, so a
      // saved scroll ratio waits until both halves have answered.
      restoreScrollPosition();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected abstract boolean isLocalSearchEnabled();

  public void populateSection(ArrayList<? extends Parcelable> results, ViewGroup container, TextView title)
  {
    // A null or empty list hides the section's title and container together.
    try { if ((results == null) || (results.isEmpty())) {
        title.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        return; }
    } catch (Exception e) {
      e.printStackTrace();return;
    }
    // Existing rows are recycled in child order. The show-all row is looked for only as the last
    // child and is excluded from recycling.
    try { ArrayList<ResultItem> available = collectResultItems(container);
      ShowAllItem showAll = findShowAllItem(container);

      // At most four rows per section; a "show all" row is added when there are more
      int i = 0;
      // At most four rows are bound. For example, with 2 results and a container holding 4 rows
      // plus show-all, rows 0 and 1 are rebound, rows 2 and 3 are removed, and show-all is removed
      // because 2 is not above 4.
      while ((i < results.size()) && (i < 4)) {
        ResultItem row = null;
        if (!available.isEmpty()) {
          row = available.remove(0);
        }
        else
        {
          row = new ResultItem(getActivity(), container);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            getResources().getDimensionPixelSize(R.dimen.list_item_height));
          container.addView(row.view, lp);
        }

        row.bind(results.get(i));i++;
      }

      while (!available.isEmpty()) {
        container.removeView(available.remove(0).view);
      }

      if (results.size() > 4) {
        if (showAll == null) {
          showAll = new ShowAllItem(getActivity(), container);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            getResources().getDimensionPixelSize(R.dimen.list_item_height));
          container.addView(showAll.view, lp);
        }

        // ArrayList.equals compares contents element by element, and the first of the three fields
        // that matches decides which list the show-all row opens.
        if (results.equals(this.localResults)) {
          showAll.setShowLocal();
        }
        else if (results.equals(this.resultTracks)) {
          showAll.setShowTracks();
        }
        else if (results.equals(this.resultArtists))
        {
          showAll.setShowArtists();
        }
      } else if (showAll != null) {
        container.removeView(showAll.view);
      }

      title.setVisibility(View.VISIBLE);
      container.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      e.printStackTrace();

      // When binding fails, the whole section is hidden rather than left half-filled.
      if (title != null)
      {
        title.setVisibility(View.GONE);
      }
      if (container != null)
      {
        container.setVisibility(View.GONE);
      }
    }
  }

  public void showBestMatch()
  {
    // Only a track or an artist can be a best match; any other Parcelable hides the section.
    try { if ((this.bestMatch == null) || (((!(this.bestMatch instanceof MXMCoreTrack)) && (!(this.bestMatch instanceof MXMCoreArtist))))) {
        this.bestTitle.setVisibility(View.GONE);
        this.bestMatchContainer.setVisibility(View.GONE);
        return; }
    } catch (Exception e) {
      e.printStackTrace();return;
    }
    try { ResultItem row = null;
      if (this.bestMatchContainer.getChildCount() > 0) {
        // The single best-match row is reused through the tag its constructor set on its view.
        row = (ResultItem)this.bestMatchContainer.getChildAt(0).getTag();
      }
      else
      {
        row = new ResultItem(getActivity(), this.bestMatchContainer);
        // The larger 52 dp thumb also sets thumbSized, which changes an artist's second line and
        // is passed on to openItem.
        row.setThumbSize((int)UiUtils.dpToPx(52.0F, getActivity()));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)UiUtils.dpToPx(84.0F, getActivity()));
        this.bestMatchContainer.addView(row.view, lp);
      }

      if ((this.bestMatch instanceof MXMCoreTrack)) {
        row.bindTrack((MXMCoreTrack)this.bestMatch);
      }
      else if ((this.bestMatch instanceof MXMCoreArtist)) {
        row.bindArtist((MXMCoreArtist)this.bestMatch);
      }

      this.bestTitle.setVisibility(View.VISIBLE);
      this.bestMatchContainer.setVisibility(View.VISIBLE);
    } catch (Exception e)
    {
      e.printStackTrace();

      if (this.bestTitle != null)
      {
        this.bestTitle.setVisibility(View.GONE);
      }
      if (this.bestMatchContainer != null)
      {
        this.bestMatchContainer.setVisibility(View.GONE);
      }
    } }

  public ShowAllItem findShowAllItem(ViewGroup container) { if (container == null) return null;
    // Only the last child is inspected; in an empty container getChildAt(-1) returns null, so the
    // result is null.
    try { View item = container.getChildAt(container.getChildCount() - 1);
      if ((item != null) && (item.getTag() != null) && ((item.getTag() instanceof ShowAllItem))) {
        return (ShowAllItem)item.getTag();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null; }

  public ArrayList<ResultItem> collectResultItems(ViewGroup container)
  {
    ArrayList<ResultItem> items = new ArrayList();
    try {
      for (int i = 0; i < container.getChildCount(); i++) {
        View item = container.getChildAt(i);
        // ShowAllItem extends ResultItem, so it is excluded explicitly; the returned rows keep
        // their child order.
        if (((item.getTag() instanceof ResultItem)) && (!(item.getTag() instanceof ShowAllItem)))
        {
          items.add((ResultItem)item.getTag());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return items; }

  public void saveScrollRatio()
  {
    if (this.scrollView == null) return;
    try {
      // If the content height is 0, the division gives NaN or infinity, and restoreScrollPosition
      // then skips the value because it is outside 0 to 1.
      this.scrollYRatio = ((float)this.scrollView.getScrollY() / this.scrollView.getChildAt(0).getHeight());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void restoreScrollPosition()
  {
    if (this.scrollView == null) return;
    try {
      if ((this.scrollYRatio >= 0.0F) && (this.scrollYRatio <= 1.0F)) {
        // The scroll is posted to the view's queue, so the height is read on a later pass of the
        // main loop. The ratio is then reset to -1, so it is applied only once.
        this.scrollView.post(new Runnable()
          {
            @Override
            public void run() {
              View container = BaseSearchMacroFragment.this.scrollView.getChildAt(0);
              if (container != null) {
                BaseSearchMacroFragment.this.scrollView.scrollTo(0, (int)(container.getHeight() * BaseSearchMacroFragment.this.scrollYRatio));
                BaseSearchMacroFragment.this.scrollYRatio = -1.0F;
              }
            }
          });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The connection errors of MXMFragment come here, so they hide only the remote sections.
   */
  @Override
  public void showRetryableError(String message) {
    showConnectionError(message);
  }

  public void showConnectionError(String message)
  {
    if (AppConfig.isDebug()) AppLogger.info("MACRO.SEARCH", "showConnectionError(): " + message);
    try
    {
      // Hides every remote section and the remote loader but leaves the local section untouched,
      // then shows the content view so the local rows and the banner are visible together.
      this.bestMatchContainer.setVisibility(View.GONE);
      this.bestTitle.setVisibility(View.GONE);
      this.tracksTitle.setVisibility(View.GONE);
      this.tracksContainer.setVisibility(View.GONE);
      this.artistsTitle.setVisibility(View.GONE);
      this.artistsContainer.setVisibility(View.GONE);
      this.remoteLoader.setVisibility(View.GONE);

      this.noConnectionSub.setText(message);
      this.noConnectionContainer.setVisibility(View.VISIBLE);

      showContent();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void resetToSearchHint()
  {
    try {
      // Shows the search hint placeholder in the general error view.
      showGeneralErrorResWithIcon(R.string.fragment_macro_search_hint,
        R.drawable.placeholder_search);

      try {
        boolean isMemoryEmpty = BaseSearchMacroService.SearchHistory.getInstance(getActivity()).isEmpty();
        boolean isSearchActive = ((getActivity() instanceof SearchBarController.SearchCallbacks)) && (((SearchBarController.SearchCallbacks)getActivity()).isSearchActive());
        // On a search host that has saved history and an inactive search bar, the whole fragment
        // view is made transparent before the intro has played.
        if ((getActivity() instanceof SearchBarController.SearchCallbacks) &&
          (!this.introPlayed) && (!isMemoryEmpty) && (!isSearchActive) && (getView() != null)) {
          getView().setAlpha(0.0F);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // The first showing starts a quarter of the real screen height lower, for example 480 px on
      // a 1920 px screen; every showing fades from 0.1 to full alpha while moving to y 0.
      float initialTranslation = UiUtils.getRealScreenHeight(getActivity()) / 4;

      if (!this.introPlayed)
        this.generalErrorView.setTranslationY(initialTranslation);
      this.generalErrorView.setAlpha(0.1F);

      this.generalErrorView.animate().setDuration(this.animDuration)
        .y(0.0F)
        .alpha(1.0F)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .start();
      this.introPlayed = true;

      // With lastRequest null, the receiver drops any results still on their way. With
      // currentQuery null, the same query can be searched again later without force.
      this.lastRequest = null;
      this.currentQuery = null;

      clearAllResults();

      this.dataLoaded = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onEmptyState()
  {
    if (AppConfig.isDebug()) AppLogger.info("MACRO.SEARCH", "onEmpty()");
    try
    {
      // The message is picked at random from a string array each time.
      showGeneralErrorWithIcon(ConfigManager.getRandomStringItem(getActivity(), R.array.error_no_lyrics_search_result),
        R.drawable.placeholder_search);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected abstract Class<?> getServiceClass();

  /**
   * This fragment's "open lyrics" context menu id, taken once; the id after it is left for "go to
   * artist".
   */
  private int ensureLyricMenuId() {
    // The counter is static, so ids are unique across instances: the first fragment gets 1000 and
    // 1001, the next 1002 and 1003.
    if (this.lyricOpenMenuId == 0) {
      this.lyricOpenMenuId = nextLyricMenuId;
      nextLyricMenuId += 2;
    }
    return this.lyricOpenMenuId;
  }

  /**
   * Opens the detail screen of a chosen result (the lyrics of a song) from the host activity.
   */
  protected void startDetailActivity(Intent intent) {
    // Nothing happens when the fragment has no host activity.
    if (getHostActivity() != null) {
      getHostActivity().startActivity(intent);
    }
  }

  @Override
  public void ensureGeneralErrorView()
  {
    if ((hasContentView()) && (getView() != null))
    {
      // The stub's layout is swapped before the base class inflates it. After inflation the stub
      // leaves the hierarchy, so later calls find null and keep the layout already inflated.
      ViewStub generalErrorStub = (ViewStub)getView().findViewById(R.id.mxm_fragment_general_error_stub);
      if (generalErrorStub != null) {
        generalErrorStub.setLayoutResource(R.layout.mxm_fragment_search_general_error);
      }
      super.ensureGeneralErrorView();
    }
  }

  private synchronized void adjustBestMatchMargin() {
    if (this.loaderView != null)
    {
      // Moves the full-screen loader to the top centre, below a large top margin. If loaderView
      // doesn't exist yet, the flag stays false and the next showLoader tries again.
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.loaderView.getLayoutParams();
      // The gravity is applied once, guarded by titleGravityApplied.
      lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      lp.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_xxxxlarge);
      this.loaderView.setLayoutParams(lp);

      this.titleGravityApplied = true;
    }
  }

  @Override
  public void showLoader()
  {
    if (!this.titleGravityApplied)
    {
      adjustBestMatchMargin();
    }
    super.showLoader();
  }

  @Override
  public boolean onBackPressed()
  {
    ((InputMethodManager)getActivity().getSystemService("input_method"))
      .hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
    return super.onBackPressed();
  }

  public boolean isRemoteEmpty() {
    boolean flag = true;
    try {
      synchronized (this.lock) {
        // A missing best match counts as empty. If the check throws, the initial true is returned.
        flag = (this.resultArtists.isEmpty()) && (this.resultTracks.isEmpty()) && (this.bestMatch == null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return flag;
  }

  public boolean isLocalEmpty() {
    boolean flag = true;
    try {
      synchronized (this.lock) {
        // A null local list counts as empty, which matters after a restore from a bundle that
        // lacked the key.
        flag = (this.localResults == null) || (this.localResults.isEmpty());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return flag;
  }

  public boolean isAllEmpty() {
    return (isRemoteEmpty()) && (isLocalEmpty());
  }

  public void clearAllResults() {
    clearLocalResults();
    clearRemoteResults();
  }

  public void clearRemoteResults() {
    try {
      // resultTrackArtists is cleared along with resultTracks to keep their index pairing.
      // Resetting the status makes populateAllSections treat the remote half as not yet answered.
      synchronized (this.lock) {
        this.resultArtists.clear();
        this.resultTracks.clear();
        this.resultTrackArtists.clear();
        this.bestMatch = null;
        this.lastRemoteStatus = StatusCode.fromCode(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void clearLocalResults() {
    try {
      synchronized (this.lock) {
        this.localResults.clear();
        this.lastLocalStatus = StatusCode.fromCode(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void handleQueryIntent(Intent intent) {
    if (intent == null) return;
    try
    {
      // The query comes from the "query" extra and is not forced, so the same query arriving twice
      // starts only one request.
      if (search(intent.getStringExtra("query"), false)) {
        showLoader();

        clearAllResults();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public boolean search(String query, boolean forceRemote) {
    // Searches both halves; forceRemote only decides whether an unchanged query runs again.
    return performSearch(query, forceRemote, true, true);
  }

  public boolean performSearch(String query, boolean forceRemote, boolean doLocal, boolean doRemote)
  {
    // It returns true only when a request was started. It returns false for an empty query, when
    // neither half is asked for, for an unchanged query without force, or when the start fails; in
    // that last case currentQuery has already changed but lastRequest has not.
    if ((!TextUtils.isEmpty(query)) && ((doLocal) || (doRemote))) {
      if ((forceRemote) || (!query.equals(this.currentQuery))) {
        this.currentQuery = query;
        try {
          BaseSearchMacroService.Request r = new BaseSearchMacroService.Request(query);
          // A local half adds withForce; a remote half adds withNotify and status 5 on the
          // request.
          if (doLocal) r.withForce();
          if (doRemote)
          {
            r.withNotify();
            r.setStatus(5);
          }

          boolean success = r.startSearch(getActivity(), getServiceClass());
          if (success)
          {
            this.lastRequest = r;
            return true;
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    return false;
  }

  @Override
  public boolean accepts(Object response) {
    // A success returns true. Otherwise the error UI for the status is shown and false is
    // returned. The network check comes first, so any failure while offline shows the
    // no-connection error. A failure code matched by none of the tests returns true, and anything
    // that isn't a StatusCode ends in the catch and returns false.
    if (response == null) return false;
    try {
      StatusCode status = (StatusCode)response;
      if (status.isSuccess()) return true;
      if (!NetworkUtils.isNetworkConnected(getActivity())) {
        showNoConnectionError();
      }
      else if (status.isServiceGeneric()) {
        showServiceGenericError();
      }
      else if (status.isServiceNotAvailable()) {
        showServiceUnavailableError(true);
      }
      else if (status.isServiceNotAvailableWithoutRetry()) {
        showServiceUnavailableError(false);
      }
      else if (status.isApiTimeout()) {
        showApiTimeoutError();
      }
      else if (status.isGenericError()) {
        showApiGenericError();
      }
      else if (StatusCode.isApiNotAvailable(status.getCode())) {
        showApiUnavailableError();
      }
      else if (status.isNoConnection()) {
        showNoConnectionError();
      }
      else if (status.isServiceTimeout()) {
        showServiceTimeoutError();
      }
      else if (status.isConnectionSsl()) {
        showSslError();
      }
      else if (status.isMaintenance()) {
        showMaintenanceError();
      }
      else {
        return true;
      }
    } catch (Exception e) {
      AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
    }
    return false; }

  @Override
  public void onMenuPrepared(View view, Menu menu, int menuRes) {
    super.onMenuPrepared(view, menu, menuRes);
    try
    {
      // The tag on the pressed view is the row. Current items get the subclass's entries. Track
      // rows get "open lyrics", plus "go to artist" when the paired artist has an id above 0.
      // Artist rows get one "go to artist" entry under the lyric-open id.
      this.selectedItem = ((ResultItem)view.getTag());
      if (this.selectedItem.item == null) return;
      if (this.selectedItem.isCurrent()) {
        populateContextMenu(menu);
      }
      else if ((this.selectedItem.item instanceof MXMCoreTrack)) {
        menu.add(0, this.lyricOpenMenuId, 0, R.string.context_menu_lyric_open);
        int index = this.resultTracks.indexOf(this.selectedItem.item);
        if ((index >= 0) && (index < this.resultTrackArtists.size()) && (this.resultTrackArtists.get(index).getId() > 0L))
        {
          menu.add(0, this.artistGoToMenuId, 0, R.string.context_menu_artist_go_to);
        }

      }
      else if ((this.selectedItem.item instanceof MXMCoreArtist)) {
        menu.add(0, this.lyricOpenMenuId, 0, R.string.context_menu_artist_go_to);
      }
    }
    catch (Exception e)
    {
      AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) { if ((this.selectedItem == null) || (this.selectedItem.item == null)) return false;
    try {
      if (!this.selectedItem.isCurrent())
      {
        // The lyric-open id opens the selected item itself, so for an artist row this entry opens
        // the artist.
        if (item.getItemId() == this.lyricOpenMenuId) {
          openItem(this.selectedItem.item, this.selectedItem.thumbSized, false);return true;
        }
        if (((this.selectedItem.item instanceof MXMCoreTrack)) &&
          (item.getItemId() == this.artistGoToMenuId)) {
          // Looks up the paired artist with the same index and id checks as onMenuPrepared; the
          // entry counts as handled even when no artist qualifies.
          int index = this.resultTracks.indexOf(this.selectedItem.item);
          if ((index >= 0) && (index < this.resultTrackArtists.size()) && (this.resultTrackArtists.get(index).getId() > 0L))
          {
            openItem((Parcelable)this.resultTrackArtists.get(index), this.selectedItem.thumbSized, false);
          }
          return true;
        }
      }
      else
      {
        // Menus of current items are left entirely to the subclass.
        if (handleMenuItem(item)) {
          return true;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return false; }

  protected abstract void populateContextMenu(Menu paramMenu);

  @Override
  public void onPopupMenuCreated(PopupMenu fragment) {
    super.onPopupMenuCreated(fragment);

    // The selection is cleared when the base class reports a new popup menu.
    this.selectedItem = null;
  }

  /**
   * Called for rows whose item isCurrentItem accepts, in place of the generic track, artist or
   * album binding.
   */
  protected abstract void bindTrackItem(ResultItem paramResultItem, MXMCoreTrack paramMXMCoreTrack);

  protected abstract void bindArtistItem(ResultItem paramResultItem, MXMCoreArtist paramMXMCoreArtist);

  protected abstract void bindAlbumItem(ResultItem paramResultItem, MXMAlbum paramMXMAlbum);

  protected abstract void styleStreamingLogo(ImageView paramImageView);

  protected abstract void bindStreamingLogo(ImageView paramImageView, MXMCoreTrack paramMXMCoreTrack);

  protected abstract boolean handleMenuItem(MenuItem paramMenuItem);

  protected Class<? extends Fragment> getLocalFragmentClass()
  {
    // No local list screen by default; show-all for local results passes this class to
    // switchContent.
    return null;
  }

  protected Class<? extends Fragment> getListFragmentClass()
  {
    return BaseSearchMacroListFragment.class;
  }

  protected abstract boolean isCurrentItem(Parcelable paramParcelable);

  protected abstract void openItem(Parcelable paramParcelable, boolean paramBoolean1, boolean paramBoolean2);

  /**
   * A last row that opens the full list. It keeps the row layout but hides the icon while keeping
   * its space, hides the menu button and shows one vertically centred line. Exactly one of the
   * three flags is set by the setters.
   */
  class ShowAllItem extends BaseSearchMacroFragment.ResultItem {
    private boolean showArtists;
    private boolean showTracks;
    private boolean showLocal;

    public ShowAllItem(Context context, ViewGroup container) {
      super(context, container);
      if (context == null) return;
      this.icon.setVisibility(View.INVISIBLE);
      ((ViewGroup.MarginLayoutParams)this.icon.getLayoutParams()).leftMargin = BaseSearchMacroFragment.this.getResources()
        .getDimensionPixelSize(R.dimen.margin_small);
      this.line2.setVisibility(View.GONE);
      this.menuButton.setVisibility(View.GONE);

      this.line1.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
      this.line1.setGravity(Gravity.CENTER_VERTICAL);
      this.line1.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(context));

      this.streamingLogo.setVisibility(UiUtils.isLargeScreen(BaseSearchMacroFragment.this.getActivity()) ? View.INVISIBLE : View.GONE);

      this.view.setClickable(true);
      this.view.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v) {
            if ((BaseSearchMacroFragment.ShowAllItem.this.showTracks) || (BaseSearchMacroFragment.ShowAllItem.this.showArtists)) {
              Bundle args = new Bundle();
              // The list screen gets type 0 for tracks or 1 for artists, plus the current query.
              args.putInt(BaseSearchMacroListFragment.EXTRA_TYPE, BaseSearchMacroFragment.ShowAllItem.this.showTracks ? 0 : 1);
              args.putString("query", BaseSearchMacroFragment.this.currentQuery);
              BaseSearchMacroFragment.this.getHostActivity().switchContent(BaseSearchMacroFragment.this.getListFragmentClass(), args);
            }
            else if (BaseSearchMacroFragment.ShowAllItem.this.showLocal) {
              BaseSearchMacroFragment.this.getHostActivity().switchContent(BaseSearchMacroFragment.this.getLocalFragmentClass());
            }
          }
        });
    }

    public void setShowLocal()
    {
      this.showLocal = true;
      this.showTracks = false;
      this.showArtists = false;
      this.line1.setText(BaseSearchMacroFragment.this.getString(R.string.show_all_local));
    }

    public void setShowTracks() {
      this.showLocal = false;
      this.showTracks = true;
      this.showArtists = false;
      this.line1.setText(BaseSearchMacroFragment.this.getString(R.string.show_all_tracks));
    }

    public void setShowArtists() {
      this.showLocal = false;
      this.showTracks = false;
      this.showArtists = true;
      this.line1.setText(BaseSearchMacroFragment.this.getString(R.string.show_all_artists));
    }
  }

  /**
   * Holds one inflated result row and the item bound to it. The view's tag points back to this
   * holder, which collectResultItems, showBestMatch and onMenuPrepared rely on.
   */
  protected class ResultItem {
    protected Parcelable item;
    boolean thumbSized = false;
    ViewGroup view;
    ImageView icon;
    TextView line1;
    TextView line2;
    ImageView streamingLogo;
    ImageView menuButton;

    public ResultItem(Context context, ViewGroup container)
    {
      // With a null context nothing is inflated and every view field stays null.
      if (context == null) return;
      // The container is passed only for layout parameters; the caller adds the view itself.
      this.view = ((ViewGroup)LayoutInflater.from(context).inflate(R.layout.track_list_item_search, container, false));

      try
      {
        if (UiUtils.isLargeScreen(context)) {
          // Large screens add the list's horizontal padding on both sides of the row.
          int padding = context.getResources().getDimensionPixelSize(R.dimen.listview_horizontal_padding);
          this.view.setPadding(this.view.getPaddingLeft() + padding, this.view.getPaddingTop(),
            this.view.getPaddingRight() + padding, this.view.getPaddingBottom());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      Typeface tf = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(this.view.getContext());

      this.icon = ((ImageView)this.view.findViewById(R.id.icon));
      this.line1 = ((TextView)this.view.findViewById(R.id.line1));
      this.line1.setTypeface(tf);
      this.line2 = ((TextView)this.view.findViewById(R.id.line2));
      this.line2.setTypeface(tf);
      this.streamingLogo = ((ImageView)this.view.findViewById(R.id.streaming_logo));
      BaseSearchMacroFragment.this.styleStreamingLogo(this.streamingLogo);

      this.menuButton = ((ImageView)this.view.findViewById(R.id.content_menu_img));
      this.menuButton.setClickable(true);
      this.menuButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v) {
            // Taps on a row with no item bound are ignored, both here and in the row's click and
            // long-click handlers.
            if (BaseSearchMacroFragment.ResultItem.this.item == null) return;
            try
            {
              BaseSearchMacroFragment.this.showPopupMenu(BaseSearchMacroFragment.ResultItem.this.view);
            }
            catch (Exception e) {
              AppLogger.errorWithThrowable(BaseSearchMacroFragment.getTAG(), e.getMessage(), e);
            }

          }
        });
      this.view.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v) {
            if (BaseSearchMacroFragment.ResultItem.this.item == null) return;
            try
            {
              // Tapping a current item opens the bottom sheet; any other item is opened with the
              // last argument true.
              if (BaseSearchMacroFragment.ResultItem.this.isCurrent()) {
                BaseSearchMacroFragment.this.showBottomSheetWithListener(BaseSearchMacroFragment.ResultItem.this);
              }
              else {
                BaseSearchMacroFragment.this.openItem(BaseSearchMacroFragment.ResultItem.this.item, BaseSearchMacroFragment.ResultItem.this.thumbSized, true);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }

          }
        });
      this.view.setOnLongClickListener(new View.OnLongClickListener()
        {
          @Override
          public boolean onLongClick(View v) {
            if (BaseSearchMacroFragment.ResultItem.this.item == null) return false;
            try
            {
              BaseSearchMacroFragment.this.showPopupMenu(BaseSearchMacroFragment.ResultItem.this.view);
              // Returning true consumes the long press, so no click follows it.
              return true;
            }
            catch (Exception e) {
              AppLogger.errorWithThrowable(BaseSearchMacroFragment.getTAG(), e.getMessage(), e); }
            return false;
          }

        });
      this.view.setTag(this);
    }

    public void setThumbSize(int sizePx) {
      try {
        // thumbSized marks best-match rows; bindArtist and openItem read it.
        this.thumbSized = true;
        this.icon.getLayoutParams().width = sizePx;
        this.icon.getLayoutParams().height = sizePx;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void setSingleLine() {
      try {
        // Centres the single line vertically.
        this.line1.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.line1.setGravity(Gravity.CENTER_VERTICAL);
        // On large screens INVISIBLE keeps the view's space in the row, while GONE on other
        // screens drops it.
        this.line2.setVisibility(UiUtils.isLargeScreen(BaseSearchMacroFragment.this.getActivity()) ? View.INVISIBLE : View.GONE);
        this.streamingLogo.setVisibility(UiUtils.isLargeScreen(BaseSearchMacroFragment.this.getActivity()) ? View.INVISIBLE : View.GONE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void setMultiLine() {
      try {
        // line1 sits just above line2.
        this.line1.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.line1.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        this.line2.setVisibility(View.VISIBLE);

        this.streamingLogo.setVisibility(UiUtils.isLargeScreen(BaseSearchMacroFragment.this.getActivity()) ? View.INVISIBLE : View.GONE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public boolean isCurrent() {
      // Whether an item is current is decided entirely by the subclass.
      return BaseSearchMacroFragment.this.isCurrentItem(this.item);
    }

    public void bind(Parcelable item) {
      // Dispatches on the item's type; a Parcelable that is not a track, artist or album is
      // ignored.
      if (item == null) return;
      try
      {
        if ((item instanceof MXMCoreTrack)) {
          bindTrack((MXMCoreTrack)item);
        }
        else if ((item instanceof MXMCoreArtist)) {
          bindArtist((MXMCoreArtist)item);
        }
        else if ((item instanceof MXMAlbum)) {
          bindAlbum((MXMAlbum)item);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void bindTrack(MXMCoreTrack track) {
      if (track == null) return;
      // Rebinding the same track with the same local track id returns early, so the image is not
      // loaded again. A track equal to the last one but with a different local id is bound afresh.
      if ((this.item != null) && ((this.item instanceof MXMCoreTrack)) && (this.item.equals(track)) &&
        (((MXMCoreTrack)this.item).getLocalTrackId() == track.getLocalTrackId())) {
        return;
      }
      this.item = track;
      try {
        setMultiLine();
        // The list row height is the size asked for the cover art.
        int size = BaseSearchMacroFragment.this.getResources().getDimensionPixelSize(R.dimen.list_item_height);

        if (isCurrent()) {
          bindTrackItem(this, track);
        }
        else {
          this.line1.setText(track.getTrackLocalName());
          this.line2.setText(track.getArtistLocalName());

          bindStreamingLogo(this.streamingLogo, track);
          if (this.menuButton != null) {
            this.menuButton.setVisibility(View.VISIBLE);
          }
          String artwork = track.getCoverArtForSize(size, 0.0F);
          // A blank URL or a no-cover marker becomes null, so Picasso loads nothing and shows the
          // album placeholder.
          if ((StringHelper.isBlank(artwork)) || (MXMCoreImage.isNoCover(artwork)))
            artwork = null;
          Picasso.with(BaseSearchMacroFragment.this.getActivity())
            .load(artwork)
            .placeholder(R.drawable.placeholder_album_thumb)
            .error(R.drawable.placeholder_album_thumb)
            .fit()
            .into(this.icon);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void bindArtist(MXMCoreArtist artist) {
      if (artist == null) return;
      // The same equality-plus-timestamp test as bindTrack, using the artist's update time.
      if ((this.item != null) && ((this.item instanceof MXMCoreArtist)) && (this.item.equals(artist)) &&
        (((MXMCoreArtist)this.item).getUpdateTime() == artist.getUpdateTime())) {
        return;
      }
      this.item = artist;
      try {
        if (isCurrent()) {
          bindArtistItem(this, artist);
        }
        else {
          this.line1.setText(artist.getName());
          // A best-match row without genres gets a placeholder second line; an ordinary row
          // without genres becomes single-line.
          if ((this.thumbSized) && (!artist.hasGenres()))
          {
            this.line2.setText(BaseSearchMacroFragment.this.getActivity().getResources()
              .getString(R.string.fragment_macro_search_artist_placeholder));
            setMultiLine();
          }
          else if (artist.hasGenres()) {
            String genres = "";
            // Genre names are joined with "/", and the trailing slash is cut off: Rock and Pop
            // give "Rock/Pop".
            Iterator localIterator = artist.getGenres().iterator();while (localIterator.hasNext()) { MXMCoreGenre genre = (MXMCoreGenre)localIterator.next();
              genres = genres + genre.getName() + "/";
            }
            this.line2.setText(genres.substring(0, genres.length() - 1));
            setMultiLine();
          } else {
            setSingleLine();
          }

          this.streamingLogo.setVisibility(UiUtils.isLargeScreen(BaseSearchMacroFragment.this.getActivity()) ? View.INVISIBLE : View.GONE);
          if (this.menuButton != null) {
            this.menuButton.setVisibility(UiUtils.isLargeScreen(BaseSearchMacroFragment.this.getActivity()) ? View.INVISIBLE : View.GONE);
          }

          RequestCreator rq = null;
          if ((artist.getImages() != null) && (artist.getImages().size() > 0)) {
            // Uses the smallest format of the first image, otherwise the artist icon resource.
            // Either way the picture is cropped into a bordered circle at list_item_icon size.
            String url = artist.getImages().get(0).getSmallestFormat().getUrl();
            rq = Picasso.with(BaseSearchMacroFragment.this.getActivity()).load(url);
          }
          else {
            rq = Picasso.with(BaseSearchMacroFragment.this.getActivity()).load(R.drawable.ic_mp_artist_list);
          }
          rq.placeholder(R.drawable.ic_mp_artist_list);
          rq.transform(new CircleTransformOptions().withBorder(true).build());
          rq.resizeDimen(R.dimen.list_item_icon,
            R.dimen.list_item_icon);
          rq.centerCrop();
          rq.into(this.icon);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void bindAlbum(MXMAlbum album) {
      if (album == null) return;
      if ((this.item != null) && ((this.item instanceof MXMAlbum)) && (this.item.equals(album)) &&
        (((MXMAlbum)this.item).getLastUpdated() == album.getLastUpdated())) {
        return;
      }
      this.item = album;

      // A non-current album only gets its item and a visible menu button; no text or image is set
      // here.
      if (this.menuButton != null) {
        this.menuButton.setVisibility(View.VISIBLE);
      }
      try {
        if (isCurrent()) {
          bindAlbumItem(this, album);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  class MediaObserver extends ContentObserver {
    public MediaObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
      // The one-argument callback forwards to the two-argument form, so both paths log and search
      // the same way.
      onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
      super.onChange(selfChange);

      if (AppConfig.isDebug()) {
        AppLogger.info("MACRO.SEARCH", "onChange - selfChange: " + selfChange);
        if (uri != null)
          AppLogger.info("MACRO.SEARCH", "onChange - uri: " + uri.toString());
      }
      try
      {
        // Each media change reruns the local search unforced, so the existing local rows stay
        // until the new results replace them.
        BaseSearchMacroFragment.this.searchLocal(false);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      } }
  }

  class SearchResultReceiver extends BroadcastReceiver {
    /**
     * Created only by the field initializer of the enclosing fragment.
     */
    private SearchResultReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      // lastRequest is null before any search and after resetToSearchHint, so results that arrive
      // after the query was cleared are ignored.
      if ((BaseSearchMacroFragment.this.getActivity() == null) || (intent == null) || (TextUtils.isEmpty(intent.getAction())) || (BaseSearchMacroFragment.this.lastRequest == null))
        return;
      try {
        String action = intent.getAction();
        if (action.equals(BaseSearchMacroService.ACTION_MACRO_SEARCH_RESULT)) {
          int requestId = intent.getIntExtra(BaseSearchMacroService.EXTRA_REQUEST_ID, -1);
          // Ignore results of an outdated request
          if (requestId != BaseSearchMacroFragment.this.lastRequest.getId()) return;
          synchronized (BaseSearchMacroFragment.this.lock) {
            // A missing status extra becomes fromCode(0), the same value as "not yet answered".
            BaseSearchMacroFragment.this.lastRemoteStatus = StatusCode.fromCode(intent.getIntExtra(BaseSearchMacroService.EXTRA_STATUS, 0));

            ArrayList<MXMCoreTrack> tempResultTracks = intent.getParcelableArrayListExtra(BaseSearchMacroService.EXTRA_RESULT_TRACKS);
            ArrayList<MXMCoreArtist> tempResultTrackArtists = intent.getParcelableArrayListExtra(BaseSearchMacroService.EXTRA_RESULT_TRACK_ARTISTS);
            ArrayList<MXMCoreArtist> tempResultArtists = intent.getParcelableArrayListExtra(BaseSearchMacroService.EXTRA_RESULT_ARTISTS);
            Parcelable tempBestMatch = intent.getParcelableExtra(BaseSearchMacroService.EXTRA_RESULT_BEST_MATCH);

            // Invalid items are dropped from every list, and an invalid best match becomes null,
            // before anything is shown or stored.
            AppHelper.removeInvalidItems(tempResultTracks);
            AppHelper.removeInvalidItems(tempResultTrackArtists);
            AppHelper.removeInvalidItems(tempResultArtists);
            if (AppHelper.isInvalidItem(tempBestMatch))
              tempBestMatch = null;
            try {
              // The host gets the filtered lists before they are copied; a host that isn't
              // SearchCallbacks only causes a logged exception.
              SearchBarController.SearchCallbacks callbacks = (SearchBarController.SearchCallbacks)BaseSearchMacroFragment.this.getHostActivity();
              callbacks.onTracksResult(tempResultTracks);
              callbacks.onArtistsResult(tempResultArtists);
              callbacks.onItemResult(tempBestMatch);
            } catch (Exception e) {
              e.printStackTrace();
            }

            // The lists are refilled in place, so the field references stay the same objects.
            BaseSearchMacroFragment.this.resultTracks.clear();
            if (tempResultTracks != null) {
              BaseSearchMacroFragment.this.resultTracks.addAll(tempResultTracks);
            }
            BaseSearchMacroFragment.this.resultTrackArtists.clear();
            for (int i = 0; i < tempResultTrackArtists.size(); i++)
            {
              BaseSearchMacroFragment.this.resultTrackArtists.add(tempResultTrackArtists.get(i));
            }
            BaseSearchMacroFragment.this.resultArtists.clear();
            if (tempResultArtists != null) {
              BaseSearchMacroFragment.this.resultArtists.addAll(tempResultArtists);
            }
            BaseSearchMacroFragment.this.bestMatch = tempBestMatch;
          }
          // This is called after the lock is released; populateAllSections takes the lock again
          // itself.
          BaseSearchMacroFragment.this.populateAllSections();
        }
        else if (action.equals(BaseSearchMacroService.ACTION_LOCAL_SEARCH_RESULT)) {
          int requestId = intent.getIntExtra(BaseSearchMacroService.EXTRA_REQUEST_ID, -1);
          // Local results pass the same request-id check as remote ones before replacing the local
          // list and its status.
          if (requestId != BaseSearchMacroFragment.this.lastRequest.getId()) return;
          synchronized (BaseSearchMacroFragment.this.lock) {
            BaseSearchMacroFragment.this.lastLocalStatus = StatusCode.fromCode(intent.getIntExtra(BaseSearchMacroService.EXTRA_STATUS, 0));

            ArrayList<Parcelable> tempResultLocals = intent.getParcelableArrayListExtra(BaseSearchMacroService.EXTRA_LOCAL_RESULT);
            BaseSearchMacroFragment.this.localResults.clear();
            if (tempResultLocals != null) {
              BaseSearchMacroFragment.this.localResults.addAll(tempResultLocals);
            }
          }
          BaseSearchMacroFragment.this.populateAllSections();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
