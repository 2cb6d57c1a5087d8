/*
 * Shows the tracks of one streaming playlist, taken from the fragment arguments, in a list backed
 * by an in-memory cursor. ensureContentView builds the empty MatrixCursor with three extra columns
 * after the inherited projection, and ensureAdapter hands that cursor to the adapter. loadTracks
 * polls until the player is ready, then asks StreamingManager for the tracks, and tracksCallback
 * appends one row per track to the same cursor and refreshes the list. Tapping a row plays it from
 * the playlist unless its playable column reads 0. ensureContentView must run before any rows
 * arrive, because matrixCursor stays null until it does.
 */
package com.landalor.android.ui.fragment.spotify;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.TrackBrowserFragment;

import java.util.List;

import app.ui.StreamingPlayer;
import app.ui.R;
import app.ui.ResultCallback;
import app.ui.StreamingManager;
import app.ui.AppLogger;
import app.ui.NetworkUtils;

public class SpotifyTrackBrowserFragment
  extends TrackBrowserFragment
{
  /**
   * Set from the "streaming_param" argument on every loadTracks call. The click handler and
   * stopPlaylistSync both read its id.
   */
  private StreamingPlaylist playlist = null;
  /**
   * Counts the readiness checks for the current load. loadTracks resets it to 0, so every load
   * gets its own five checks.
   */
  private int retryCount = 0;
  /**
   * The adapter is always pointed at this cursor. It is rebuilt empty by each ensureContentView
   * call, and rows are appended to it as results come in.
   */
  protected MatrixCursor matrixCursor = null;
  private ResultCallback<List<StreamingTrack>> tracksCallback = new ResultCallback<List<StreamingTrack>>()
  {
    @Override
    public void onSuccess(List<StreamingTrack> paramAnonymousList)
    {
      // RowBuilder.add fills the columns left to right, so these ten values land in column order.
      // The order here must follow the columns built in ensureContentView.
      for (StreamingTrack localStreamingTrack : paramAnonymousList) {
        matrixCursor.newRow().add(Long.valueOf(localStreamingTrack.getStableId())).add(localStreamingTrack.getArtist()).add(localStreamingTrack.getTitle()).add(localStreamingTrack.getAlbum()).add(localStreamingTrack.getSpotifyId()).add(Integer.valueOf(-1)).add(Long.valueOf(localStreamingTrack.getDuration())).add(Integer.valueOf(localStreamingTrack.getTrackNumber())).add(Integer.valueOf(localStreamingTrack.isExplicit() ? 1 : 0)).add(localStreamingTrack.getArtworkUrl());
      }
      // Passing true makes an empty result show the empty-playlist message instead of a blank
      // list.
      notifyTracksChanged(true);
    }
    
    @Override
    public void onError(int paramAnonymousInt, String paramAnonymousString)
    {
      // The error code is ignored; only the message is logged before the generic error is shown.
      AppLogger.error("SpotifyTrackBrowserFragment", paramAnonymousString);
      showGeneralErrorRes(R.string.error_something_went_wrong);
    }
  };
  
  @Override
  public void onStart(Bundle paramBundle)
  {
    super.onStart(paramBundle);
    // When offline, the connection error is shown and nothing loads; retryLoad can start the load
    // later.
    if (!NetworkUtils.isNetworkConnected(getActivity()))
    {
      showNoConnectionError();
      return;
    }
    loadTracks();
  }
  
  @Override
  protected boolean isTranslationsMode()
  {
    return false;
  }
  
  @Override
  public void ensureContentView()
  {
    super.ensureContentView();
    listView.setLongClickable(false);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        // Turns the tapped list position into a cursor row by removing header rows. For example,
        // if toCursorPosition returns 3 and there is one header, this gives row 2.
        int i = adapter.toCursorPosition(paramAnonymousInt) - listView.getHeaderViewsCount();
        // Starts at 1 so that a failed column lookup still lets the track play; only an explicit 0
        // blocks playback.
        int j = 1;
        selectedPosition = i;
        try
        {
          Cursor localCursor = (Cursor)adapter.getItem(i);
          j = localCursor.getInt(localCursor.getColumnIndex("streaming_is_playable"));
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
        if (j == 0) {
          return;
        }
        // Only the playlist id and row index are passed, so the row order must match the track
        // order of that playlist.
        StreamingPlayer.playTrack(getActivity(), playlist.getId(), i);
      }
    });
    // The new column list is the inherited projection followed by three names. For example, a
    // seven-column projection gives ten columns, with "streaming_is_playable" at index 8.
    String[] arrayOfString = new String[3 + projection.length];
    System.arraycopy(projection, 0, arrayOfString, 0, projection.length);
    arrayOfString[projection.length] = "streaming_logo";
    arrayOfString[(1 + projection.length)] = "streaming_is_playable";
    arrayOfString[(2 + projection.length)] = "streaming_album_image";
    matrixCursor = new MatrixCursor(arrayOfString);
  }
  
  @Override
  public void retryLoad()
  {
    super.retryLoad();
    loadTracks();
  }
  
  @Override
  protected synchronized void ensureAdapter()
  {
    // The adapter is created only once; the first onLoadFinished call binds it to matrixCursor.
    if (adapter == null)
    {
      createAdapter();
      attachAdapter();
      onLoadFinished(matrixCursor);
    }
    ensureListView();
  }
  
  @Override
  public void onLoadFinished(Cursor paramCursor)
  {
    // The adapter is switched to matrixCursor whatever cursor was passed in.
    if (swapCursor(paramCursor)) {
      showContent();
    }
    adapter.changeCursor(matrixCursor);
  }
  
  @Override
  protected void initQuery(Bundle paramBundle)
  {
    super.initQuery(paramBundle);
    sortOrder = "-1";
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // Enables the loader, general error and connection error views, which showNoConnectionError
    // and showGeneralErrorRes rely on.
    return new MXMFragment.Builder().withLayout(R.layout.fragment_track).withLoaderVisible(true).withGeneralError().withConnectionError().build(getActivity(), paramViewGroup);
  }
  
  @Override
  public void stopPlaylistSync()
  {
    // Does nothing when offline or before a playlist is loaded; otherwise it unsubscribes the
    // player from this playlist id.
    if (!NetworkUtils.isNetworkConnected(getActivity())) {
      return;
    }
    if (playlist != null) {
      StreamingPlayer.unsubscribe(getActivity(), playlist.getId());
    }
  }
  
  protected void notifyTracksChanged(boolean paramBoolean)
  {
    try
    {
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
        showContent();
      }
    }
    catch (Exception localException)
    {
      AppLogger.errorWithThrowable(getTAG(), localException.getMessage(), localException);
    }
    // This check runs even after showContent, so an empty adapter replaces the content with the
    // empty-playlist message.
    if ((paramBoolean) && ((adapter == null) || (adapter.isEmpty()))) {
      showGeneralErrorRes(R.string.empty_playlist);
    }
  }
  
  protected void loadTracks()
  {
    // A null argument falls through to the generic error below.
    playlist = ((StreamingPlaylist)getArguments().getParcelable("streaming_param"));
    try
    {
      if (playlist != null)
      {
        retryCount = 0;
        // The handler posts to the calling thread's looper. The first check runs at once, and each
        // failed check reposts after 500 ms until retryCount reaches 5. That means four delays, so
        // about 2 seconds pass before the error shows.
        final Handler localHandler = new Handler();
        localHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            // wait for the player to be ready, giving up after a few attempts
            if (!StreamingPlayer.isReady())
            {
              if (++retryCount < 5) {
                localHandler.postDelayed(this, 500L);
              } else {
                showGeneralErrorRes(R.string.error_something_went_wrong);
              }
              return;
            }
            // Results arrive in tracksCallback, which fills matrixCursor.
            StreamingManager.getInstance().searchTracks(1, playlist.getId(), tracksCallback);
          }
        });
        return;
      }
      showGeneralErrorRes(R.string.error_something_went_wrong);
      return;
    }
    catch (Exception localException)
    {
      // Failures here are only logged, and no error view is shown.
      AppLogger.errorWithThrowable(getTAG(), localException.getMessage(), localException);
      return;
    }
  }
  
  public static String getTAG()
  {
    return getTAG(null);
  }
  
  /**
   * Returns the class name, with the argument appended when it is non-null. For example,
   * getTAG("x") gives the class name followed by "x".
   */
  public static String getTAG(String paramString)
  {
    if (paramString != null) {
      return SpotifyTrackBrowserFragment.class.getName() + paramString;
    }
    return SpotifyTrackBrowserFragment.class.getName();
  }
}
