/*
 * Shows one album's detail screen: a header with the album name, the artist and the release year
 * sits above a container that holds a list child fragment, which the subclass supplies.
 * onActivityCreated reads the album from saved state or from the activity intent and sets the
 * header title before the superclass runs. It then binds the header views and either drives the
 * header scroll helper or sets the toolbar title. ensureContentView finds the header views, sizes
 * the toolbar and calls attachListFragment, which adds the child once and, from HONEYCOMB on,
 * builds the HeaderScrollListener that updateHeaderAndTitle later uses. The same tag finds the
 * child fragment in attachListFragment and in onHeaderBarClicked.
 */
package com.landalor.android.ui.fragment.plbl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import app.ui.HeaderScrollListener;
import app.ui.R;
import app.ui.StringHelper;
import android.support.v4.app.FragmentTransaction;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.UiUtils;

public abstract class BaseAlbumDetailLyricsFragment extends AlbumHeaderListFragment {

    private ViewGroup lyricContainer;
    private TextView albumNameView;
    private TextView artistNameView;
    private TextView releaseDateView;
    private MXMAlbum album;
    private HeaderScrollListener headerListHelper;
    /**
     * One interpolator instance, handed to every HeaderScrollListener that attachListFragment
     * builds.
     */
    private AccelerateInterpolator headerInterpolator = new AccelerateInterpolator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view comes from the MXMFragment builder using the lyrics detail layout, inflated
        // against the given container.
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_album_lyrics_detail)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        // The superclass step runs first; the lookups below read headerRoot and the content view.
        super.ensureContentView();

        // Obtain view references
        albumNameView = (TextView) headerRoot.findViewById(R.id.line1);
        artistNameView = (TextView) headerRoot.findViewById(R.id.line2);
        releaseDateView = (TextView) headerRoot.findViewById(R.id.line3);

        // Apply light font on release date
        if (releaseDateView != null)
            releaseDateView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity()));

        lyricContainer = (ViewGroup) getContentView().findViewById(R.id.fragment_album_lyric_detail_fragment_container);

        // Below HONEYCOMB the container is placed below the header with a RelativeLayout rule, so
        // the cast expects the container's parent to be a RelativeLayout.
        if (UiUtils.isApiBelow(Build.VERSION_CODES.HONEYCOMB)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lyricContainer.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.fragment_album_detail_header);
        }

        // A height of zero means the header has not been laid out yet, so it is measured against
        // the real display size.
        if (headerRoot.getMeasuredHeight() == 0) {
            // Measure the header if it has not been laid out yet
            DisplayMetrics metrics = UiUtils.getRealDisplayMetrics((Context) getActivity());
            headerRoot.measure(metrics.widthPixels, metrics.heightPixels);
            headerRoot.getMeasuredHeight();
        }

        // Size the toolbar, making room for a transparent status bar
        Toolbar toolbar = (Toolbar) getContentView().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getLayoutParams().height = ToolbarUtils.getActionBarSize(getActivity());
        }

        // With a transparent status bar the toolbar grows by the status bar height and gets the
        // same top padding, so its content stays below the bar: for example a 56 px action bar and
        // a 24 px status bar give an 80 px toolbar.
        if (toolbar != null && getHostActivity().isStatusBarTransparent()) {
            toolbar.getLayoutParams().height += UiUtils.getStatusBarHeight(getActivity());
            toolbar.setPadding(toolbar.getPaddingLeft(), UiUtils.getStatusBarHeight(getActivity()),
                    toolbar.getPaddingRight(), toolbar.getPaddingBottom());
        }

        // Fills the header bar field that onHeaderBarClicked relies on.
        headerBar = (ViewGroup) headerRoot.findViewById(R.id.fragment_album_detail_header_bar);

        attachListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();

        // Obtain MXMAlbum object either from the saved state or from activity's intent
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent and uses the same key that
            // onSaveInstanceState writes, so a recreated screen keeps the album it had.
            album = (MXMAlbum) savedInstanceState.getParcelable("MXMAlbum.object");
        } else if (intent != null) {
            album = intent.getParcelableExtra("MXMAlbum.object");
        }
        // An album must come from one of the two sources. headerTitle is set before the superclass
        // call so the superclass setup can see it.
        headerTitle = album.getAlbumName();

        super.onActivityCreated(savedInstanceState);
        bindAlbumViews();
        updateHeaderAndTitle();
    }

    /**
     * From HONEYCOMB on this calls update() on the helper that attachListFragment creates, so that
     * method must have run first; on older versions the toolbar title is set directly.
     */
    public void updateHeaderAndTitle() {

        if (shouldUpdateHeader()) {
            headerListHelper.update();
        } else {
            // A null title becomes an empty string.
            ToolbarUtils.setTitle(getHostActivity(), headerTitle != null ? headerTitle : "");
        }
    }

    @Override
    public boolean shouldUpdateHeader() {
        return UiUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB);
    }

    @Override
    public void onHeaderBarClicked() {
        // The child is found by the shared list tag, and streaming playback starts only if it is
        // attached.
        BaseAlbumDetailListFragment fragment = (BaseAlbumDetailListFragment) getChildFragmentManager().findFragmentByTag(getListFragmentTag());
        if (fragment != null) {
            fragment.playStreamingTracks();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("MXMAlbum.object", album);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    /**
     * The child is looked up by tag first, so after a recreation the existing fragment is reused
     * rather than added again. A new child receives this fragment's own arguments and replaces the
     * container's content.
     */
    public void attachListFragment() {
        BaseAlbumDetailListFragment childFragment = (BaseAlbumDetailListFragment) getChildFragmentManager().findFragmentByTag(getListFragmentTag());
        if (childFragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            childFragment = createListFragment();
            childFragment.setArguments(getArguments());
            transaction.replace(R.id.fragment_album_lyric_detail_fragment_container, childFragment, getListFragmentTag());
            transaction.commit();
        }

        if (shouldUpdateHeader()) {
            // Offset the header by the toolbar and, if transparent, the status bar
            int toolbarHeight = getHeaderHeight() + ToolbarUtils.getActionBarSize(getActivity());

            if (getHostActivity().isStatusBarTransparent()) {
                toolbarHeight += UiUtils.getStatusBarHeight(getActivity());
            }

            // A new listener is built on every call, even when the child fragment was reused.
            headerListHelper = new HeaderScrollListener(childFragment, toolbarHeight, true);
            headerListHelper.setInterpolator(headerInterpolator);
        }
    }

    protected abstract BaseAlbumDetailListFragment createListFragment();

    /**
     * Does nothing without an album. Otherwise it clears the thumb background, loads the cover and
     * fills the three text lines, using the unknown strings for blank values.
     */
    public void bindAlbumViews() {
        if (album == null)
            return;

        // Clear the background of the album thumb
        albumIcon.setBackgroundResource(android.R.color.transparent);

        //Update album thumb
        loadAlbumThumb();

        // Update album name and artist name along with its release date
        if (album != null) {
            if (releaseDateView != null) {
                if (StringHelper.isBlank(album.getReleaseDate()))
                    releaseDateView.setText(getActivity().getString(R.string.unknown_release_date));
                else
                    releaseDateView.setText(album.getReleaseDate().split("-")[0]);
            }

            if (StringHelper.isBlank(album.getAlbumName()))
                albumNameView.setText(getActivity().getString(R.string.unknown_album_name));
            else
                albumNameView.setText(album.getAlbumName());

            if (StringHelper.isBlank(album.getArtistName()))
                artistNameView.setText(getActivity().getString(R.string.unknown_artist_name));
            else
                artistNameView.setText(album.getArtistName());
        } else {
            albumNameView.setText(getActivity().getString(R.string.unknown_album_name));
            artistNameView.setText(getActivity().getString(R.string.unknown_artist_name));
        }

        // Update the title
        ToolbarUtils.setTitle(getHostActivity(), albumNameView.getText().toString());
    }

    /**
     * Loads the album's cover URL through Picasso into albumIcon, showing the album placeholder
     * while loading and fitting the image to the view.
     */
    public void loadAlbumThumb() {
        if (album == null)
            return;

        String coverUrl = album.getCoverUrl(getActivity());

        // Load thumb
        Picasso.with(getActivity())
                .load(coverUrl)
                .placeholder(R.drawable.placeholder_album_thumb)
                .fit()
                .into(albumIcon);
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * The class name with the identifier appended, or the bare class name when the identifier is
     * null.
     */
    public static String getTAG(String identifier) {
        if (identifier != null) {
            return BaseAlbumDetailLyricsFragment.class.getName() + identifier;
        } else {
            return BaseAlbumDetailLyricsFragment.class.getName();
        }
    }

    /**
     * Evaluates to the class name written twice in a row, which keeps it apart from the plain
     * getTAG value.
     */
    public static String getListFragmentTag() {
        return BaseAlbumDetailLyricsFragment.getTAG(BaseAlbumDetailLyricsFragment.getTAG());
    }
}
