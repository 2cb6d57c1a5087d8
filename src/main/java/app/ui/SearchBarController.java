/*
 * Manages the search field shown as the toolbar's custom view: it builds that field once, restyles
 * the toolbar for overlay or normal fragments, and shows a fading list of recent queries under the
 * toolbar while the field is empty and focused. Text changes and submits go to SearchHandler,
 * which debounces them (500 ms with search-as-you-type, otherwise at once) and then either runs
 * the current BaseSearchMacroFragment's search or, for an empty query, brings the history back.
 * Query, focus, first-search flag and tracker survive recreation through saveState and init, and
 * init must run before setupSearchActionBar so the handler exists and the restored query can be
 * preloaded. Loaded results and selections are forwarded to a SearchMacroTracker when tracking is
 * enabled, and protected no-op hooks let subclasses change overlay detection, history and
 * start/stop behaviour.
 */
package app.ui;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.service.BaseSearchMacroService;
import com.landalor.android.ui.fragment.search.BaseSearchMacroFragment;
import com.landalor.android.ui.fragment.search.SearchMacroTracker;

import java.util.ArrayList;

/**
 * This class controls the search action bar in all the activities that
 * implement search functionality.
 */
public class SearchBarController {

    /**
     * Stays null when SearchMacroTracker is disabled; every forwarding method below checks both
     * the switch and null before using it.
     */
    protected SearchMacroTracker searchTracker;

	/**
	 * last search query keyword
	 */
	private String lastQuery;

	/**
	 * Flag used to avoid preloading query from intent multiple times
	 * after search has already been performed.
	 */
	private boolean firstSearchDone = false;

	/**
	 * Whether the search view currently has focus
	 */
	private boolean searchViewHasFocus = false;

	/**
	 * Set by beginSearchTracking and cleared by endSearchTracking; it only counts while
	 * search-as-you-type is enabled, see isTrackingSearch.
	 */
	private boolean tracking = false;

    /**
     * Inflated toolbar content; once non-null, setupSearchActionBar returns at once, so the search
     * view is built only once per controller.
     */
    private LinearLayout actionBarContent;

	/**
	 * Both are filled by setupSearchActionBar; HistoryItem and the focus listener read searchText,
	 * so history rows can only be built after that setup.
	 */
	protected SearchView searchView;
	private EditText searchText;
	/**
	 * Created in init; the text and submit listeners post every query through it.
	 */
	private SearchHandler searchHandler;

	/**
	 * Set by storeIntent and consumed once by handlePendingIntent, which nulls it afterwards.
	 */
	private Intent pendingIntent;

    /**
     * Outer history overlay and the inner list of rows; built lazily by setupHistoryLayout and
     * attached to the toolbar's parent only while history is visible.
     */
    private LinearLayout historyLayout;
	private LinearLayout historyContainer;

	/**
	 * Restores state from the bundle written by saveState, or clears it on a fresh start from an
	 * intent so that intent's query can be preloaded later.
	 */
	public void init(final MxmBaseActivity activity, Bundle savedInstanceState) {
		// Logged on every init, including recreation from saved state.
		AnalyticsHelper2.logEvent("view.dashboard.search.clicked");
		if (searchTracker == null && SearchMacroTracker.isEnabled())
			searchTracker = new SearchMacroTracker();
		if (savedInstanceState != null) {
			firstSearchDone = savedInstanceState.getBoolean("mFirstSearchDone", false);
			lastQuery = savedInstanceState.getString("mLastEditText");
			// Replaces the tracker created just above with the saved one; getParcelable gives null
			// when saveState stored none.
			searchTracker = savedInstanceState.getParcelable("mSearchTracker");
			// Focus comes from the key saveState fills from the live view's hasFocus, not from the
			// stored flag.
			searchViewHasFocus = savedInstanceState.getBoolean("SEARCH_VIEW_HAS_FOCUS");
		}
		else if (activity.getIntent() != null) {
			firstSearchDone = false;
			lastQuery = null;
		}
		// Listeners built in setupSearchActionBar call searchHandler, so this must exist before
		// that setup runs.
		searchHandler = new SearchHandler(activity);
	}

	/**
	 * Writes the same keys init reads back; a null bundle is ignored.
	 */
	public void saveState(final Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;
		if (lastQuery != null)
			savedInstanceState.putString("mLastEditText", lastQuery);
		savedInstanceState.putBoolean("mSearchViewHasFocus", searchViewHasFocus);
		savedInstanceState.putBoolean("mFirstSearchDone", firstSearchDone);
		if (searchTracker != null)
			savedInstanceState.putParcelable("mSearchTracker", searchTracker);
		// Only written when the view exists, so a controller that never built its search view
		// restores focus as false.
		if (searchView != null)
			savedInstanceState.putBoolean("SEARCH_VIEW_HAS_FOCUS",
					searchView.hasFocus());
	}

	/**
	 * Returns false here, so applyActionBarStyle always takes the non-overlay branch unless a
	 * subclass overrides this.
	 */
	protected boolean isOverlayFragment(final Fragment f) {
		return false;
	}

    /**
     * When a subclass returns true, showHistory never shows the recent-queries list.
     */
    protected boolean isCustomSearchEnabled() {
        return false;
    }

    /**
     * When true, setupSearchActionBar calls onStart once, after the toolbar's first layout pass.
     */
    public boolean isSearchEnabled(final MxmBaseActivity activity) {
        return false;
    }

    /**
     * Lifecycle hooks, empty here; onStop also runs on every query text change and when a
     * non-search fragment takes over.
     */
    protected void onStart(MxmBaseActivity activity) {}

    protected void onStop(MxmBaseActivity activity) {}

    /**
     * Called after the focus, query and click listeners are set and before the history layout is
     * built.
     */
    protected void onSetupSearchView(MxmBaseActivity activity, LinearLayout searchActionbar, SearchView searchView) {}

    /**
     * Receives the raw, untrimmed text before lastQuery is updated.
     */
    protected void onQueryChanged(String newText) {}

    /**
     * Runs after the close button and text colour are styled, before the autocomplete dropdown
     * background is set.
     */
    protected void onViewCreated(MxmBaseActivity activity) {}

	/**
	 * Custom style and appareance for the action bar
	 */
	public void applyActionBarStyle(final MxmBaseActivity activity) {
		// Builds the search view first if needed and toggles custom view versus title for the
		// current fragment.
		updateActionBar(activity);
		try {
			final Fragment f = activity.getFragment();
			final Toolbar actionBar = activity.getMXMActionBar();
			final ImageView navButton = ToolbarUtils.getNavButton(activity.getMXMActionBar());

			// Removes the tint list on Lollipop MR1 and later so the colour filters set below
			// decide the icon colour.
			if (UiUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP_MR1) && navButton != null)
				navButton.setImageTintList(null);

			// Overlay style: transparent toolbar (alpha 0) with a white title over the fragment;
			// otherwise an opaque search background with the main text colour.
			if (isOverlayFragment(f)) {
				activity.setActionBarOverlay(true);

				if (navButton != null)
					navButton.clearColorFilter();

				actionBar.setTitleTextColor(Color.WHITE);
				Drawable actionbarBackground = ResourcesCompat.getDrawable(activity.getResources(),
						R.drawable.mxm_actionbar_bg, activity.getTheme());
				if (actionbarBackground != null)
					ToolbarUtils.setActionBarBackground(activity.getSupportActionBar(),
							actionbarBackground.mutate());
				// The background drawables are mutated so changing their alpha here does not
				// change other users of the same resource.
				activity.setActionBarBackgroundAlpha(0);

				Drawable statusBarPlaceholderDrawable = ResourcesCompat.getDrawable(activity.getResources(),
						R.drawable.mxm_actionbar_bg, activity.getTheme());
				if (statusBarPlaceholderDrawable != null)
					activity.setStatusBarPlaceholderBackground(statusBarPlaceholderDrawable.mutate());
				activity.setStatusBarPlaceholderAlpha(0);
				// In overlay mode the keyboard is kept hidden.
				activity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				if (activity.useLightStatusBar() && UiUtils.isApiAtLeast(Build.VERSION_CODES.M)) {
					// Clearing the light-status-bar bit makes status icons light against the
					// transparent bar; only on API 23 and later, where the flag exists.
					activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				}
			}
			else {
				// MULTIPLY tints the white navigation icon to the main text colour.
				final int textColor = ContextCompat.getColor(activity, R.color.mxm_text_main);
				if (navButton != null)
					navButton.setColorFilter(textColor,
						PorterDuff.Mode.MULTIPLY);
				actionBar.setTitleTextColor(textColor);
				activity.setActionBarOverlay(false);
				ToolbarUtils.setActionBarBackground(activity.getSupportActionBar(),
						ResourcesCompat
								.getDrawable(activity.getResources(),
										R.drawable.ab_bg_search,
										activity.getTheme())
						);
				activity.setActionBarBackgroundAlpha(255);
				// Before Lollipop the status bar placeholder is painted black; from Lollipop on it
				// is transparent.
				if (!UiUtils.isLollipopOrLater()) {
					activity.setStatusBarPlaceholderBackground(R.color.black);
				}
				else {
					activity.setStatusBarPlaceholderBackground(R.color.transparent);
				}

				// Reopens the keyboard when the search field had focus, for example after
				// recreation restored searchViewHasFocus.
				if (searchViewHasFocus) {
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}

				if (activity.useLightStatusBar() && UiUtils.isApiAtLeast(Build.VERSION_CODES.M)) {
					// Setting the bit draws dark status icons over the light search toolbar.
					activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				}
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The layout is inflated with a null parent because it becomes the toolbar's custom view
     * below.
     */
    @SuppressLint("InflateParams")
	public void setupSearchActionBar(final MxmBaseActivity activity) {
		try {
			// Returns at once once built, so repeated calls from updateActionBar only reuse the
			// existing view.
			if (actionBarContent != null)
                return;

            // With a null root the attach flag has no effect, so the returned view is the layout's
            // own root.
            LayoutInflater inflater = activity.getLayoutInflater();
            actionBarContent = (LinearLayout) inflater.inflate(
                    R.layout.activity_search_macro_actionbar_content,
                    null,
                    true);
            searchView = (SearchView) actionBarContent.findViewById(R.id.activity_search_actionbar_search);
            searchView.setQueryHint(activity.getString(R.string.search_hint_sayt));
            // Keeps the field expanded instead of collapsing to an icon.
            searchView.setIconifiedByDefault(false);
            searchView.setBackgroundResource(R.color.transparent);

            View icon = searchView.findViewById(R.id.search_mag_icon);
            // A zero width removes the magnifier icon's space inside the field.
            icon.getLayoutParams().width = 0;

            // style search close button
            ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            closeButton.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.mxm_text_main), PorterDuff.Mode.MULTIPLY);

            // style the query field
            searchText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchText.setTextColor(ContextCompat.getColor(activity, R.color.mxm_text_main));

            // Blocks the copy/paste action mode on the query field.
            setupActionModeCallback(searchText);

            // view customization hook
            onViewCreated(activity);

            // style the autocomplete dropdown popup
            SearchView.SearchAutoComplete completeView = (SearchView.SearchAutoComplete) searchText;
            // The dropdown background is only set when the field is the support SearchAutoComplete
            // widget.
            if (completeView != null)
                completeView.setDropDownBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.mxm_popup_menu_bg, activity.getTheme()));

            Bundle appSearchData = new Bundle();
            searchView.setAppSearchData(appSearchData);
            // A remembered query (typed text or restored state) wins; the intent's "query" extra
            // is used only before any search has run.
            if (!TextUtils.isEmpty(lastQuery)) {
                searchView.setQuery(lastQuery, false);
            }
            else if (!firstSearchDone && activity.getIntent() != null && !TextUtils.isEmpty(activity.getIntent().getStringExtra("query"))) {
                searchView.setQuery(activity.getIntent().getStringExtra("query"), false);
                // Selecting the preloaded text lets the first keystroke replace it.
                searchText.selectAll();
            }

            // Focus drives keyboard and history together; searchViewHasFocus mirrors the live
            // state for saveState and updateActionBar.
            searchView.setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    searchViewHasFocus = hasFocus;
                    // Losing focus always hides history and keyboard; gaining it shows history
                    // only while the field is empty.
                    if (!hasFocus) {
                        hideHistory(activity);
                        UiUtils.hideKeyboard(activity, searchText);
                    } else {
                        UiUtils.showKeyboard(searchText);
                        if (TextUtils.isEmpty(searchView.getQuery().toString()))
                            showHistory(activity);
                    }
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // With search-as-you-type on, onQueryTextChange has already searched, so
                    // submit only hides the keyboard.
                    if (!ConfigManager.isSearchAsYouTypeEnabled()) {
                        searchHandler.search(query);
                    }
                    UiUtils.hideKeyboard(activity, searchText);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    onQueryChanged(newText);
                    // lastQuery keeps the untrimmed text, while the search receives it trimmed, so
                    // "  abc " is preloaded as typed but searched as "abc".
                    lastQuery = newText;
                    if (ConfigManager.isSearchAsYouTypeEnabled()) {
                        // Each change goes through the handler, which drops any query still
                        // waiting in its 500 ms delay.
                        searchHandler.search(newText.trim());
                    }
                    // The onStop hook runs on every text change, not only when search ends.
                    onStop(activity);
                    return true;
                }
            });
            // Tapping the view reopens the keyboard even when the field already has focus.
            searchView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // make sure the keyboard is visible when clicking the search view
                    UiUtils.showKeyboard(searchText);
                }
            });

            // search view customization hook
            onSetupSearchView(activity, actionBarContent, searchView);

            // Built here so the first focus gain can show history without delay.
            setupHistoryLayout(activity);

            // make the 1 pixel view focusable
            View pixel = actionBarContent.findViewById(R.id.activity_search_actionbar_pixel);
            // The one-pixel view can take focus, giving focus somewhere to go when it leaves the
            // search field.
            pixel.setFocusable(true);
            pixel.setClickable(true);
            pixel.setFocusableInTouchMode(true);

            // attach the search content as the action bar's custom view
            ActionBarCompat.ActionBarCompatLayoutParams lp = new ActionBarCompat.ActionBarCompatLayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            // Without a support action bar the content is built but never attached.
            ActionBarCompat actionBar = activity.getSupportActionBar();
            if (actionBar != null)
                actionBar.setCustomView(actionBarContent, lp);

            // The listener removes itself first so onStart runs only once, after the toolbar has a
            // measured layout.
            if (isSearchEnabled(activity)) {
                activity.getMXMActionBar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        UiUtils.removeGlobalLayoutListener(activity.getMXMActionBar(), this);
                        onStart(activity);
                    }
                });
            }
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Each callback method returns false, so no text selection menu is ever created; below
     * Honeycomb nothing is set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionModeCallback(EditText editText) {
        // disable the text selection action mode
        if (UiUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {}
            });
        }
    }

	/**
	 * Switch between the default actionbar style and the action bar
	 * frament overlay style
	 *
	 * @param activity The current activity.
	 */
	public void updateActionBar(final MxmBaseActivity activity) {
		// Ensures the search view exists before it is shown or focused below; this runs even when
		// no fragment is present.
		setupSearchActionBar(activity);

		final Fragment f = activity.getFragment();
		// Without a fragment, custom view, title and focus are left as they are.
		if (f == null)
			return;
		try {
			final ActionBarCompat actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				// A search fragment shows the search field in place of the title; any other
				// fragment shows the title.
				actionBar.setDisplayShowCustomEnabled(f instanceof BaseSearchMacroFragment);
				actionBar.setDisplayShowTitleEnabled(!(f instanceof BaseSearchMacroFragment));
			}

            // && binds tighter than ||, so focus is requested when the search fragment has no
            // results at all, or whenever the field had focus before; otherwise focus is cleared.
            if (activity.getFragment() instanceof BaseSearchMacroFragment && ((BaseSearchMacroFragment) activity.getFragment()).isAllEmpty() || searchViewHasFocus) {
                searchView.requestFocus();
            } else {
                searchView.clearFocus();
            }

		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing focus fires the focus listener, which hides history and the keyboard.
	 */
	public void clearSearchFocus() {
		if (searchView == null)
			return;
		try {
			searchView.clearFocus();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built only once: a 1 dp separator, the row container and a 6 dp drop shadow, stacked
	 * vertically on white.
	 */
	public void setupHistoryLayout(MxmBaseActivity activity) {
		if (historyLayout != null)
			return;
		historyLayout = new LinearLayout(activity);
		historyLayout.setBackgroundColor(Color.WHITE);
		historyLayout.setOrientation(LinearLayout.VERTICAL);
        historyContainer = new LinearLayout(activity);
        historyContainer.setOrientation(LinearLayout.VERTICAL);
		historyContainer.setBackgroundColor(Color.WHITE);
		View separator = new View(activity);
		separator.setBackgroundResource(R.color.mxm_separator);
		// FrameLayout params because showHistory adds the layout to the toolbar's FrameLayout
		// parent.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) UiUtils.dpToPx(1, activity));
		historyLayout.addView(separator, layoutParams);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		historyLayout.addView(historyContainer, layoutParams2);
		// add toolbar dropshadow
		View dropshadow = new View(activity);
		dropshadow.setBackgroundResource(R.drawable.toolbar_dropshadow);
		LinearLayout.LayoutParams dropshadowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) UiUtils.dpToPx(6, activity));
		historyLayout.addView(dropshadow, dropshadowLayoutParams);
		// showHistory casts these params to FrameLayout.LayoutParams, so they must be set here
		// before the first show.
		historyLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * History is offered only in portrait or on large screens, and only while the query is empty.
	 */
	public void maybeShowHistory(MxmBaseActivity activity) {
		// The non-short-circuit | evaluates both checks; the result equals ||.
		final boolean isPortraitOrXlarge = UiUtils.isPortrait(activity) | UiUtils.isLargeScreen(activity);
		if (searchView == null || !isPortraitOrXlarge || !TextUtils.isEmpty(searchView.getQuery()))
			return;
		showHistory(activity);
	}

	/**
	 * Returns true only when the overlay was attached; false when custom search is on, it is
	 * already shown, the toolbar has no layout yet, there is no history, or a resource is missing.
	 */
	public boolean showHistory(final MxmBaseActivity activity) {
        try {
            if (historyContainer == null)
                setupHistoryLayout(activity);

            // Runs after setup, so the layout exists even when history is disabled.
            if (isCustomSearchEnabled())
                return false;

            // An attached layout means history is already visible; a toolbar bottom of 0 means it
            // has not been laid out, so the top margin below would be wrong.
            if (historyLayout.getParent() != null || activity.getMXMActionBar().getBottom() <= 0)
                return false;

            // Three recent queries are requested; an empty result shows nothing, not even the
            // clear row.
            ArrayList<String> queries = BaseSearchMacroService.SearchHistory.getInstance(activity).getRecentQueries(3);
            if (queries == null || queries.isEmpty())
                return false;

            // Recovers the row binders from existing child views through the tag each HistoryItem
            // sets on itself, so rows are reused across shows.
            ArrayList<HistoryItem> binders = new ArrayList<SearchBarController.HistoryItem>();
            for (int i = 0; i < historyContainer.getChildCount(); i++) {
                binders.add((HistoryItem) historyContainer.getChildAt(i).getTag());
            }

            // Covers one slot per query plus one clear row at index queries.size(). With 3 queries
            // and 5 old rows, slots 0-2 show queries, slot 3 becomes the clear row and slot 4 is
            // removed, leaving 4 rows.
            for (int i = 0; i < binders.size() || i <= queries.size(); i++) {
                // Rows past the clear-row slot are removed; decrementing i recheck the same index
                // after the list shifts.
                if (i < binders.size() && i > queries.size()) {
                    historyContainer.removeView(binders.get(i).itemView);
                    binders.remove(i);
                    // the following items moved down by one, check this index again
                    i--;
                    continue;
                }

                // New rows are created only when the old ones run out, e.g. 2 queries and no rows
                // creates 3 rows.
                HistoryItem binder;
                if (i < binders.size()) {
                    binder = binders.get(i);
                } else {
                    binder = new HistoryItem(activity, historyContainer);
                    binders.add(binder);
                }

                // The slot right after the last query becomes the clear-history action.
                if (i == queries.size()) {
                    binder.bindClear(activity);
                } else {
                    binder.bindQuery(activity, queries.get(i));
                }

                // Only newly created rows are added; reused rows are already children.
                if (binder.itemView.getParent() == null)
                    historyContainer.addView(binder.itemView);
            }

            // Stretches the overlay below the toolbar down to an xlarge margin from the bottom.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) historyLayout.getLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            // The top margin is the toolbar's bottom edge, so the list begins right under the
            // toolbar.
            params.topMargin = activity.getMXMActionBar().getBottom();
            params.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
            params.gravity = Gravity.TOP;

            FrameLayout parent = (FrameLayout) activity.getMXMActionBar().getParent();
            // Added as the last child so it draws above the toolbar's siblings; the toolbar's
            // parent must be a FrameLayout.
            parent.addView(historyLayout, parent.getChildCount(), params);

            // The overlay fades from 0 to 1 over 150 ms; clearing the listener drops the removal
            // listener hideHistory may have left.
            historyLayout.setAlpha(0);
            ViewPropertyAnimator animator = historyLayout.animate();
            animator.setDuration(150);
            animator.alpha(1);
            animator.setListener(null);
            animator.start();

            // Rows animate in with a stagger by index, see animateIn.
            for (int i = 0; i < binders.size(); i++) {
                binders.get(i).animateIn(i);
            }

            // The fragment content is hidden behind the history; hideHistory sets it back to 1.
            if (activity.getFragment() != null && activity.getFragment().getView() != null)
                activity.getFragment().getView().setAlpha(0);

            return true;
        }
        catch (final Resources.NotFoundException e) {
            e.printStackTrace();
        }
		return false;
	}

	/**
	 * Fades the overlay out and detaches it; if it is not attached there is nothing to do.
	 */
	public void hideHistory(final MxmBaseActivity activity) {
        try {
            if (historyLayout == null)
                setupHistoryLayout(activity);
            // Returns before touching the fragment, so its alpha is only restored when history was
            // visible.
            if (historyLayout != null && historyLayout.getParent() == null)
                return;

            // Restores the fragment content hidden by showHistory.
            if (activity.getFragment() != null && activity.getFragment().getView() != null)
                activity.getFragment().getView().setAlpha(1);

            // No duration is set here, so the animator keeps whatever duration it already has.
            ViewPropertyAnimator animator = historyLayout.animate();
            animator.alpha(0);
            // Both end and cancel detach the overlay, so an interrupted fade still leaves it
            // removed and showHistory can attach it again.
            animator.setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    try {
                        if (historyLayout == null) return;
                        ViewGroup parent = (ViewGroup) historyLayout.getParent();
                        if (parent != null) {
                            parent.removeView(historyLayout);
                        }
                    }
                    catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationCancel(
                        android.animation.Animator animation) {
                    super.onAnimationCancel(animation);
                    try {
                        // The null and parent checks let a late callback after an earlier removal
                        // do nothing.
                        if (historyLayout == null) return;
                        ViewGroup parent = (ViewGroup) historyLayout.getParent();
                        if (parent != null) {
                            parent.removeView(historyLayout);
                        }
                    }
                    catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
	}

	/*
	---------------------------------------------
	This part is for search tracking initialization
	---------------------------------------------
	*/

	public boolean isTrackingSearch() {
		// True only when search-as-you-type is on and tracking was begun; with it off this is
		// always false.
		return ConfigManager.isSearchAsYouTypeEnabled() && tracking;
	}

	public void beginSearchTracking(Context context) {
		// Only one begin is logged per tracked session; when isTrackingSearch is false the begin
		// events are logged on each call.
		if (isTrackingSearch())
			return;

		AppLogger.debug("SEARCH.BEGIN", "                                                                          ");
		AppLogger.debug("SEARCH.BEGIN", "------------------------------ TRACKED -----------------------------------");
		AppLogger.debug("SEARCH.BEGIN", "                                                                          ");

		try {
			// The flag is set before the analytics calls, so tracking counts as begun even if one
			// of them throws.
			tracking = true;
			AnalyticsHelper2.logMxmEvent(context, "i:search.begin");
			AnalyticsHelper2.logEvent("i:search.begin");
			AnalyticsHelper2.sendView("i:search.begin");
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by SearchHandler when a query becomes empty, so the next non-empty search begins a
	 * new tracked session.
	 */
	public void endSearchTracking() {
		tracking = false;
	}

	// ---------------------------------------------

    public void onSearchStart() {}

    /**
     * Each forwarding method below is a no-op when the tracker switch is off or no tracker exists.
     */
    public void onTracksLoaded(ArrayList<MXMCoreTrack> tracks) {
        if (!SearchMacroTracker.isEnabled() || searchTracker == null)
            return;
        searchTracker.addTracks(tracks);
    }

    public void onArtistsLoaded(ArrayList<MXMCoreArtist> coreArtists) {
        if (!SearchMacroTracker.isEnabled() || searchTracker == null)
            return;
        searchTracker.addArtists(coreArtists);
    }

    /**
     * The selected track or artist is recorded as the tracker's best match.
     */
    public void onItemSelected(Parcelable item) {
        if (!SearchMacroTracker.isEnabled() || searchTracker == null)
            return;
        searchTracker.setBestMatch(item);
    }

    public void onSearchOpened(Context context) {
        if (!SearchMacroTracker.isEnabled() || searchTracker == null)
            return;
        searchTracker.trackSearchOpened(context);
    }

    /**
     * Page and tab are passed on as given.
     */
    public void onSearchPageChanged(Context context, int page) {
        if (!SearchMacroTracker.isEnabled() || searchTracker == null)
            return;
        searchTracker.trackPageChanged(context, page);
    }

    public void onSearchTabSelected(Context context, int page) {
        if (!SearchMacroTracker.isEnabled() || searchTracker == null)
            return;
        searchTracker.trackTabSelected(context, page);
    }

    /**
     * Stores the text currently in the search field in the search history; an empty field stores
     * nothing.
     */
    public void recordSearchQuery(Context context, Object obj) {
        try {
            String query = searchView.getQuery().toString();
            if (TextUtils.isEmpty(null))
                query = query;
            // Empty queries are never added to history.
            if (TextUtils.isEmpty(query))
                return;
            // Any failure, including a search view not yet built, is caught and logged.
            BaseSearchMacroService.SearchHistory.getInstance(context).addQuery(context, query);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the intent kept by storeIntent to the search fragment; it is consumed once whether
     * or not a search fragment was found.
     */
    public void handlePendingIntent(final MxmBaseActivity activity) {
        try {
            // Nothing happens when no intent is pending.
            if (pendingIntent != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment f = activity.getFragment();
                if (f != null && !(f instanceof BaseSearchMacroFragment)) {
                    // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name every
                    // back stack entry is popped to get back to the search fragment.
                    fragmentManager.popBackStack(null, 1);
                    f = activity.getFragment();
                }
                // The fragment is read again because the pop may have changed it.
                if (f != null && f instanceof BaseSearchMacroFragment) {
                    ((BaseSearchMacroFragment) f).handleNewIntent(pendingIntent);
                }
                // Cleared so the same intent is not delivered twice.
                pendingIntent = null;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the tracker only when the activity is actually finishing, not on recreation.
     */
    public void onActivityFinishing(final MxmBaseActivity activity) {
        try {
            if (SearchMacroTracker.isEnabled() && activity.isFinishing())
                searchTracker.cancel(activity);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the click; no navigation happens here.
     */
    public void onRichSearchClicked(MxmBaseActivity activity) {
        AnalyticsHelper2.trackView("view.search.richsearch.clicked.all");
    }

	/**
	 * Before Lollipop it clears colour filters on the back arrow and overflow drawables; on later
	 * versions it does nothing.
	 */
	public void tintActionBarIcons(final MxmBaseActivity activity) {
		try {
			if (UiUtils.isPreLollipop()) {
				final Drawable homeIcon = ResourcesCompat.getDrawable(
						activity.getResources(),
						R.drawable.abc_ic_ab_back_material,
						activity.getTheme());
				if (homeIcon != null)
					homeIcon.clearColorFilter();

				final Drawable overflowIcon = ResourcesCompat.getDrawable(
						activity.getResources(),
						R.drawable.
								abc_ic_menu_overflow_material, activity.getTheme());
				if (overflowIcon != null)
					overflowIcon.clearColorFilter();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the intent for handlePendingIntent and makes it the activity's current intent, so its
	 * "query" extra is what setupSearchActionBar reads.
	 */
	public void storeIntent(final MxmBaseActivity activity, final Intent intent) {
		pendingIntent = intent;
		activity.setIntent(intent);
	}

	/**
	 * Opens the platform search UI with no initial query, no preselection, empty app data and
	 * local rather than global search.
	 */
	public void startSearch(final MxmBaseActivity activity) {
		final Bundle bundle = new Bundle();
		activity.startSearch(null, false, bundle, false);
	}

	/**
	 * Only attaches within the caller's transaction; committing it is left to the caller.
	 */
	public void attachFragment(final FragmentTransaction transactionHost, final Fragment fragment) {
		try {
			transactionHost.attach(fragment);

		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaving the search fragment for any other fragment runs the onStop hook.
	 */
	public void handleFragmentChange(final MxmBaseActivity activity) {
		try {
			if (activity.getFragment() != null && !(activity.getFragment() instanceof BaseSearchMacroFragment)) {
				onStop(activity);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Contract for a search screen to report search state and results.
	 */
	public interface SearchCallbacks {

		boolean isSearchActive();
		void onSearchStart();
		void onSearchStop();

        void onTracksResult(ArrayList<MXMCoreTrack> tracks);
        void onArtistsResult(ArrayList<MXMCoreArtist> artists);
        void onItemResult(Parcelable item);
	}

	// used to handle search query text changes
    class SearchHandler extends WeakHandler {

        /**
         * The activity whose current fragment receives searches.
         */
        private MxmBaseActivity activity;

        public SearchHandler(MxmBaseActivity a) {
            activity = a;
        }

        /**
         * Does nothing unless the current fragment is a BaseSearchMacroFragment.
         */
        public void search(final String query) {
            if (activity.getFragment() == null || !(activity.getFragment() instanceof BaseSearchMacroFragment))
                return;

            // An empty query ends tracking before it is posted, so the next real search begins a
            // new session.
            if (TextUtils.isEmpty(query))
        		endSearchTracking();

            try {
                // Dropping the pending message debounces input: typing "a", "ab", "abc" within 500
                // ms leaves only "abc" to run.
                removeMessages(0);
                // Without search-as-you-type the query runs on the next loop pass with no delay.
                sendMessageDelayed(obtainMessage(0, query), ConfigManager.isSearchAsYouTypeEnabled() ? 500 : 0);
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Message 0 carries the query string; other message codes go only to the base handler.
         */
        @Override
        public boolean handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {

                    case 0:
                        // A null query is ignored.
                        if (msg.obj == null)
                            break;
                        // After the first handled query the intent's "query" extra is no longer
                        // preloaded.
                        firstSearchDone = true;
                        try {
                            BaseSearchMacroFragment fragment = ((BaseSearchMacroFragment)activity.getFragment());

                            // An empty query brings back the history list, shows the search hint and
                            // resets the tracker instead of searching.
                            if (TextUtils.isEmpty(msg.obj.toString())) {
                                // An empty query re-shows history, resets the fragment to its
                                // hint, blanks the intent's query and cancels and resets the
                                // tracker.
                                showHistory(activity);
                                fragment.resetToSearchHint();
                                // Blanking the extra keeps a later setup from preloading the
                                // previous query.
                                activity.getIntent().putExtra("query", "");
                                if (SearchMacroTracker.isEnabled() && searchTracker != null) {
                                    searchTracker.cancel(activity);
                                    searchTracker.reset();
                                }
                            }
                            else if (fragment.performSearch(msg.obj.toString(), false, true, true)) {
                                // These steps run only when the fragment accepted the search; a
                                // declined search changes nothing but still returns true.
                                onSearchStart();
                                if (!isTrackingSearch()) {
                                    beginSearchTracking(activity);
                                }
                                hideHistory(activity);
                                String query = msg.obj.toString();
                                if (SearchMacroTracker.isEnabled() && searchTracker != null)
                                    searchTracker.setQuery(query);
                                activity.getIntent().putExtra("query", query);
                                fragment.clearAllResults();
                            }
                            // Returns true after either branch unless the fragment call threw.
                            return true;
                        }
                        catch (final Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
            return super.handleMessage(msg);
        }
    }

	/**
	 * One history row; the same view shows either a past query or the clear-history action, chosen
	 * by clearAction.
	 */
	class HistoryItem {

		/**
		 * Inflated row and its parts; they stay null when the container is null, and the bind
		 * methods then do nothing.
		 */
		private ViewGroup itemView;
		private ImageView icon;
		private TextView text;
		private View separator;

		/**
		 * True after bindClear, false after bindQuery; the click listener uses it to choose
		 * between running a query and clearing history.
		 */
		private boolean clearAction = false;

		/**
		 * Needs searchText from setupSearchActionBar, because row text is aligned to it.
		 */
		public HistoryItem(final MxmBaseActivity activity, ViewGroup container) {
			if (container == null)
				return;

            itemView = (ViewGroup) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.activity_search_history_item,
                            container, false);

            icon = (ImageView) itemView.findViewById(
                    R.id.search_history_item_icon);
            icon.setColorFilter(ContextCompat.getColor(container.getContext(), R.color.gray_DADADA),
                    PorterDuff.Mode.MULTIPLY);

            text = (TextView) itemView.findViewById(
                    R.id.search_history_item_text);
            text.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR
                    .getTypeface(container.getContext()));

            separator = itemView.findViewById(R.id.separator);

            // The field's screen x plus its left padding becomes the text margin, so history text
            // lines up with typed text; the separator uses the same margin.
            int loc[] = new int[2];
            searchText.getLocationOnScreen(loc);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
            params.leftMargin = loc[0] + searchText.getPaddingLeft();

            ((ViewGroup.MarginLayoutParams) separator.getLayoutParams()).leftMargin = params.leftMargin;

            // A query row submits its text; the clear row wipes history and hides the overlay.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!clearAction) {
                        String query = text.getText().toString();
                        // Submitting fires onQueryTextSubmit; clearing focus then hides history
                        // and the keyboard through the focus listener.
                        searchView.setQuery(query, true);
                        searchText.clearFocus();
                        BaseSearchMacroService.SearchHistory.getInstance(v.getContext()).addQuery(v.getContext(), query);
                    } else {
                        // Clearing history and hiding leaves no rows until new queries are
                        // recorded.
                        BaseSearchMacroService.SearchHistory.getInstance(v.getContext()).clear(v.getContext());
                        hideHistory(activity);
                    }
                }
            });
            // The tag lets showHistory recover this binder from the row view when reusing rows.
            itemView.setTag(this);
        }

        /**
         * Fades icon, text and separator in from half a row height above, with a 50 ms stagger per
         * row index.
         */
        public void animateIn(int index) {
            // A row with height 96 px starts 48 px higher (dis = -48) and slides down to 0.
            int maxOffset = -itemView.getLayoutParams().height;
            float dis = maxOffset * 0.5f;

            // Index 2 starts after 100 ms, so rows appear top to bottom.
            long delay = index * 50;

            icon.setAlpha(0);
            icon.setTranslationY(dis);

            ViewPropertyAnimator animator = icon.animate();
            animator.setStartDelay(delay);
            animator.alpha(1);
            animator.translationY(0);
            animator.setListener(null);
            animator.start();

            text.setAlpha(0);
            text.setTranslationY(dis);

            animator = text.animate();
            animator.setStartDelay(delay);
            animator.alpha(1);
            animator.translationY(0);
            animator.setListener(null);
            animator.start();

            separator.setAlpha(0);
            separator.setTranslationY(dis);

            animator = separator.animate();
            animator.setStartDelay(delay);
            animator.alpha(1);
            animator.translationY(0);
            animator.setListener(null);
            animator.start();
        }

        /**
         * Shows a past query with the history icon and main text colour, and marks the row as a
         * query row.
         */
        public void bindQuery(Context c, String q) {
            if (text == null)
                return;
            icon.setImageResource(R.drawable.history);
            text.setTextColor(ContextCompat.getColor(c, R.color.mxm_text_main));
            text.setText(q);
            clearAction = false;
        }

        /**
         * Shows the clear-history label in gray with the clear icon, and marks the row as the
         * clear action.
         */
        public void bindClear(Context c) {
            if (text == null)
                return;
            icon.setImageResource(R.drawable.history_clear);
            text.setTextColor(ContextCompat.getColor(c, R.color.gray_AAAAAA));
            text.setText(R.string.search_clear_history);
            clearAction = true;
        }
    }
}
