package app.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.ui.fragment.search.SearchMacroFragment;

import java.util.ArrayList;

/**
 * The search screen: a search field in the action bar (SearchBarController) over the results
 * (SearchMacroFragment, with the all-results lists and the local results as further panes).
 * Started with the extra "query", or as the searchable activity with SearchManager.QUERY. Result
 * clicks are reported to the search tracker.
 */
public class SearchActivity extends MxmActivity implements SearchBarController.SearchCallbacks {

    private final SearchBarController searchBar = new MxmNavigationPolicy();
    private boolean searchActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIntent(withQuery(getIntent()));
        super.onCreate(savedInstanceState);
        searchBar.init(this, savedInstanceState);
        if (savedInstanceState == null) {
            searchBar.onSearchOpened(this);
        }
    }

    @Override
    public Fragment onCreatePane() {
        return new SearchMacroFragment();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        searchBar.applyActionBarStyle(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchBar.handlePendingIntent(this);
        searchBar.maybeShowHistory(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        searchBar.storeIntent(this, withQuery(intent));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        searchBar.saveState(outState);
    }

    @Override
    public void onPause() {
        searchBar.onActivityFinishing(this);
        super.onPause();
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        searchBar.handleFragmentChange(this);
        searchBar.applyActionBarStyle(this);
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    /** A search from the system search UI carries its text in SearchManager.QUERY. */
    private static Intent withQuery(Intent intent) {
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction()) && !intent.hasExtra("query")) {
            intent.putExtra("query", intent.getStringExtra(SearchManager.QUERY));
        }
        return intent;
    }

    // All-results and result clicks ----------------------------------------------------------

    /** The best match was opened. */
    public void openAllResults() {
        if (searchBar.searchTracker != null) {
            searchBar.searchTracker.hitBestMatch(this);
        }
    }

    /** The artist at this index of the artist results was opened. */
    public void selectArtist(int index) {
        if (searchBar.searchTracker != null) {
            searchBar.searchTracker.hitArtist(this, index);
        }
    }

    /** The song at this index of the song results was opened. */
    public void selectTrack(int index) {
        if (searchBar.searchTracker != null) {
            searchBar.searchTracker.hitTrack(this, index);
        }
    }

    /** Any result was opened: the query goes into the search history. */
    public void onResultSelected(Object item) {
        searchBar.recordSearchQuery(this, item);
        searchBar.endSearchTracking();
    }

    // SearchBarController.SearchCallbacks ----------------------------------------------------

    @Override
    public boolean isSearchActive() {
        return searchActive;
    }

    @Override
    public void onSearchStart() {
        searchActive = true;
        searchBar.onSearchStart();
    }

    @Override
    public void onSearchStop() {
        searchActive = false;
    }

    @Override
    public void onTracksResult(ArrayList<MXMCoreTrack> tracks) {
        searchBar.onTracksLoaded(tracks);
    }

    @Override
    public void onArtistsResult(ArrayList<MXMCoreArtist> artists) {
        searchBar.onArtistsLoaded(artists);
    }

    @Override
    public void onItemResult(Parcelable item) {
        searchBar.onItemSelected(item);
    }
}
