/*
 * Shows a grid of translation playlists taken from the arguments, or from saved state, under
 * "translations_playlists". onCreate picks a column count for the screen size and stores it in a
 * static field that the spacing decoration also reads. ensureContentView wires the RecyclerView to
 * a grid layout, the spacing decoration and an adapter that reads the fragment's list through a
 * weak reference. Tapping a card sends a draft translation and opens PlaylistActivity with that
 * playlist. A missing or empty list shows the generic error instead.
 */
package com.landalor.android.ui.fragment.spotify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.R;
import app.ui.PlaylistActivity;
import app.ui.ToolbarUtils;
import app.ui.TranslationsHelper;
import app.ui.UiUtils;

public class SpotifyTranslationsFragment
  extends MXMFragment
{
  /**
   * Static so that GridSpacingDecoration can use it for its modulo and division. It is 0 until
   * onCreate sets it, so onCreate must run before the grid is laid out.
   */
  public static int columnCount = 0;
  private ArrayList<SpotifyTranslationPlaylist> playlists;
  
  public static String getTAG()
  {
    return getTAG(null);
  }
  
  public static String getTAG(String paramString)
  {
    if (paramString != null) {
      return SpotifyTranslationsFragment.class.getName() + paramString;
    }
    return SpotifyTranslationsFragment.class.getName();
  }
  
  @Override
  public void ensureContentView()
  {
    super.ensureContentView();
    if ((playlists != null) && (playlists.size() > 0))
    {
      RecyclerView localRecyclerView = (RecyclerView)getContentView().findViewById(R.id.fragment_spotify_translations_playlists_list);
      localRecyclerView.setHasFixedSize(true);
      // Uses a vertical orientation (1) and no reversal, with one span per column.
      localRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount, 1, false));
      // The base spacing is 4 dp converted to pixels; the decoration doubles it on the outer
      // edges.
      localRecyclerView.addItemDecoration(new GridSpacingDecoration((int)UiUtils.dpToPx(4.0F, getActivity())));
      localRecyclerView.setAdapter(new PlaylistsAdapter(this));
      return;
    }
    onEmptyState();
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Picks 4 columns on 720 tablets, 3 on large screens and 2 otherwise.
    columnCount = UiUtils.isTablet720(getActivity()) ? 4 : UiUtils.isLargeScreen(getActivity()) ? 3 : 2;
    // Arguments take priority, so saved state is read only when the fragment has no arguments.
    if (getArguments() != null)
    {
      playlists = getArguments().getParcelableArrayList("translations_playlists");
      return;
    }
    if (paramBundle != null) {
      playlists = paramBundle.getParcelableArrayList("translations_playlists");
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return new MXMFragment.Builder().withLayout(R.layout.fragment_spotify_translations_playlists).withGeneralError().build(getHostActivity(), paramViewGroup);
  }
  
  @Override
  public void onEmptyState()
  {
    showGeneralErrorRes(R.string.error_something_went_wrong);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    ToolbarUtils.setTitleRes(getHostActivity(), R.string.fragment_spotify_tab_translations);
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    // Copies into a new list so that an empty list is saved when playlists is null.
    ArrayList<SpotifyTranslationPlaylist> localArrayList = new ArrayList<SpotifyTranslationPlaylist>();
    if (playlists != null) {
      localArrayList.addAll(playlists);
    }
    paramBundle.putParcelableArrayList("translations_playlists", localArrayList);
    super.onSaveInstanceState(paramBundle);
  }
  
  /**
   * With base spacing s, each cell gets s on the left and right and 2s on the top and bottom. The
   * outer sides are doubled: the left of the first column, the right of the last column, the top
   * of the first row and the bottom of the last row.
   */
  public static class GridSpacingDecoration
    extends RecyclerView.ItemDecoration
  {
    private int spacing;
    
    GridSpacingDecoration(int paramInt)
    {
      spacing = paramInt;
    }
    
    @Override
    public void getItemOffsets(Rect paramRect, View paramView, RecyclerView paramRecyclerView, RecyclerView.State paramState)
    {
      super.getItemOffsets(paramRect, paramView, paramRecyclerView, paramState);
      int i = paramRecyclerView.getChildAdapterPosition(paramView);
      int j = spacing;
      int k = 2 * spacing;
      int m = spacing;
      int n = 2 * spacing;
      if (i % SpotifyTranslationsFragment.columnCount == 0) {
        j *= 2;
      } else if (i % SpotifyTranslationsFragment.columnCount == -1 + SpotifyTranslationsFragment.columnCount) {
        m *= 2;
      }
      // index of the last row
      int i1 = (-1 + paramRecyclerView.getAdapter().getItemCount()) / SpotifyTranslationsFragment.columnCount;
      // Example with 2 columns, s = 8 and 5 items: the last row is (5-1)/2 = 2. Item 0 gets left
      // 16, top 32, right 8, bottom 16. Item 4 gets left 16, top 16, right 8, bottom 32. With a
      // single row the first-row check wins, so only the top is doubled.
      if (i / SpotifyTranslationsFragment.columnCount == 0) {
        k *= 2;
      } else if (i / SpotifyTranslationsFragment.columnCount == i1) {
        n *= 2;
      }
      paramRect.set(j, k, m, n);
    }
  }
  
  static class PlaylistViewHolder
    extends RecyclerView.ViewHolder
  {
    ImageView coverView;
    SpotifyTranslationPlaylist playlist;
    TextView titleView;
    
    /**
     * Forces each cell to fill its column width and wrap its height. The one click listener set
     * here reads whichever playlist is bound at click time.
     */
    public PlaylistViewHolder(View paramView)
    {
      super(paramView);
      ViewGroup.LayoutParams localLayoutParams = paramView.getLayoutParams();
      localLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      localLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      paramView.setLayoutParams(localLayoutParams);
      titleView = ((TextView)paramView.findViewById(R.id.line1));
      coverView = ((ImageView)paramView.findViewById(R.id.icon));
      paramView.setOnClickListener(new PlaylistClickListener());
    }
    
    public void bindPlaylist(SpotifyTranslationPlaylist paramSpotifyTranslationPlaylist)
    {
      // A null playlist leaves the holder showing whatever it was bound to before.
      if (paramSpotifyTranslationPlaylist == null) {
        return;
      }
      playlist = paramSpotifyTranslationPlaylist;
      // The title is shown through TranslationsHelper.getPlaylistName rather than raw.
      titleView.setText(TranslationsHelper.getPlaylistName(itemView.getContext(), playlist.title));
      String str = paramSpotifyTranslationPlaylist.imageUrl;
      // Picasso fits and center-crops the image into the cover view, showing the album placeholder
      // until it loads.
      Picasso.with(coverView.getContext()).load(str).fit().placeholder(R.drawable.placeholder_album).centerCrop().into(coverView);
    }
    
    class PlaylistClickListener
      implements View.OnClickListener
    {
      private PlaylistClickListener() {}
      
      @Override
      public void onClick(View paramView)
      {
        Context localContext = paramView.getContext();
        // Clicks before any playlist is bound are ignored.
        if ((playlist == null) || (localContext == null)) {
          return;
        }
        // The draft translation is sent before the activity starts. The intent marks the
        // "translations" playlist type and carries the parcelable playlist.
        TranslationsHelper.sendDraftTranslation(playlist.title, itemView.getContext());
        Intent localIntent = new Intent(localContext, PlaylistActivity.class);
        localIntent.putExtra("playlist", "translations");
        localIntent.putExtra("translation_playlist_param", playlist);
        UiUtils.startActivitySafely(localContext, localIntent);
      }
    }
  }
  
  static class PlaylistsAdapter
    extends RecyclerView.Adapter<SpotifyTranslationsFragment.PlaylistViewHolder>
  {
    /**
     * Held weakly, so the adapter does not keep the fragment alive. Once the fragment is gone, the
     * item count is 0 and binds are skipped.
     */
    private WeakReference<SpotifyTranslationsFragment> fragmentRef;
    
    private PlaylistsAdapter(SpotifyTranslationsFragment paramSpotifyTranslationsFragment)
    {
      fragmentRef = new WeakReference<SpotifyTranslationsFragment>(paramSpotifyTranslationsFragment);
    }
    
    @Override
    public void onBindViewHolder(SpotifyTranslationsFragment.PlaylistViewHolder paramPlaylistViewHolder, int paramInt)
    {
      bindHolder(paramPlaylistViewHolder, paramInt);
    }
    
    @Override
    public SpotifyTranslationsFragment.PlaylistViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt)
    {
      return createHolder(paramViewGroup, paramInt);
    }
    
    public SpotifyTranslationsFragment.PlaylistViewHolder createHolder(ViewGroup paramViewGroup, int paramInt)
    {
      return new SpotifyTranslationsFragment.PlaylistViewHolder(LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.fragment_spotify_charts_grid_item, paramViewGroup, false));
    }
    
    public void bindHolder(SpotifyTranslationsFragment.PlaylistViewHolder paramPlaylistViewHolder, int paramInt)
    {
      SpotifyTranslationsFragment localSpotifyTranslationsFragment;
      if (fragmentRef == null) {
        localSpotifyTranslationsFragment = null;
      } else {
        localSpotifyTranslationsFragment = fragmentRef.get();
      }
      if (localSpotifyTranslationsFragment == null) {
        return;
      }
      // Reads the fragment's list directly, so positions must stay within the count that
      // getItemCount reported.
      paramPlaylistViewHolder.bindPlaylist(localSpotifyTranslationsFragment.playlists.get(paramInt));
    }
    
    @Override
    public int getItemCount()
    {
      SpotifyTranslationsFragment localSpotifyTranslationsFragment;
      if (fragmentRef == null) {
        localSpotifyTranslationsFragment = null;
      } else {
        localSpotifyTranslationsFragment = fragmentRef.get();
      }
      if (localSpotifyTranslationsFragment == null) {
        return 0;
      }
      return localSpotifyTranslationsFragment.playlists != null ? localSpotifyTranslationsFragment.playlists.size() : 0;
    }
  }
}
