/*
 * Reuses the track browser for the translations playlist, but loads it through
 * TranslationsIntentService instead of a playlist search. Results come back as a broadcast, which
 * TranslationsReceiver handles only while it is registered between onResume and onPause. The
 * receiver keeps the track list, appends one cursor row per track, updates the song count in
 * AlbumDetailFragment and refreshes the list. When logged in, a tap plays the whole list by
 * streaming ids from the tapped row; otherwise it opens PushNotificationActivity for that track.
 */
package com.landalor.android.ui.fragment.spotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.ui.fragment.AlbumDetailFragment;

import java.util.ArrayList;
import java.util.Iterator;

import app.ui.StreamingPlayer;
import app.ui.R;
import app.ui.TranslationsIntentService;
import app.ui.StreamingManager;
import app.ui.PushNotificationActivity;
import app.ui.AppLogger;
import app.ui.NetworkUtils;

public class SpotifyTranslationsTrackBrowserFragment
  extends SpotifyTrackBrowserFragment
{
  /**
   * A new receiver is created on each onResume, and onPause unregisters that same instance.
   */
  private SpotifyTranslationsTrackBrowserFragment.TranslationsReceiver receiver;
  /**
   * Only the receiver sets this; it stays null until a broadcast arrives. Row indexes match list
   * indexes because rows are appended in list order.
   */
  private ArrayList<MXMCoreTrack> tracks;
  
  @Override
  public void onPause()
  {
    super.onPause();
    getActivity().unregisterReceiver(receiver);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // The same action string is used to start the service and is checked again in the receiver.
    IntentFilter localIntentFilter = new IntentFilter("TranslationsService.ACTION_FETCH_TRANSLATIONS_PLAYLIST");
    receiver = new TranslationsReceiver();
    getActivity().registerReceiver(receiver, localIntentFilter);
  }
  
  @Override
  protected boolean isTranslationsMode()
  {
    return true;
  }
  
  @Override
  public void ensureContentView()
  {
    super.ensureContentView();
    listView.setLongClickable(false);
    // Replaces the listener installed by the parent's ensureContentView.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        int i = adapter.toCursorPosition(paramAnonymousInt) - listView.getHeaderViewsCount();
        // When logged in to service 1, the tap plays the track; otherwise it opens the track's
        // details.
        if (StreamingManager.getInstance().isLoggedIn(1, getActivity()))
        {
          int m = 1;
          selectedPosition = i;
          try
          {
            Cursor localCursor = (Cursor)adapter.getItem(i);
            m = localCursor.getInt(localCursor.getColumnIndex("streaming_is_playable"));
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
          if (m == 0) {
            return;
          }
          // Collects every track's streaming id in list order, so playback starts at the tapped
          // index within the full list.
          ArrayList<String> localArrayList = new ArrayList<String>(tracks.size());
          Iterator<MXMCoreTrack> localIterator = tracks.iterator();
          while (localIterator.hasNext())
          {
            MXMCoreTrack localMXMCoreTrack = localIterator.next();
            localArrayList.add(localMXMCoreTrack.getSpotifyId());
          }
          StreamingPlayer.playTracks(getActivity(), localArrayList, i);
          return;
        }
        // If the row has no matching track, the exception is printed and nothing opens.
        MXMCoreTrack localMXMCoreTrack = null;
        try
        {
          localMXMCoreTrack = tracks.get(i);
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
        if (localMXMCoreTrack != null)
        {
          Intent localIntent = new Intent(getActivity(), PushNotificationActivity.class);
          localIntent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable)localMXMCoreTrack);
          // Sends both the track object and its common track id.
          localIntent.putExtra("ModelTrackMXMIdParam", localMXMCoreTrack.getCommontrackId());
          getHostActivity().startActivity(localIntent);
        }
      }
    });
    // Rebuilds the same column layout as the parent, replacing the cursor the parent call just
    // created.
    String[] arrayOfString = new String[3 + projection.length];
    System.arraycopy(projection, 0, arrayOfString, 0, projection.length);
    arrayOfString[projection.length] = "streaming_logo";
    arrayOfString[(1 + projection.length)] = "streaming_is_playable";
    arrayOfString[(2 + projection.length)] = "streaming_album_image";
    matrixCursor = new MatrixCursor(arrayOfString);
  }
  
  @Override
  public void stopPlaylistSync()
  {
    if (!NetworkUtils.isNetworkConnected(getActivity())) {
      return;
    }
    if (tracks != null)
    {
      // Instead of unsubscribing, this passes every streaming id, starting from index 0, to
      // StreamingPlayer.fetchTracks.
      ArrayList<String> localArrayList = new ArrayList<String>(tracks.size());
      Iterator<MXMCoreTrack> localIterator = tracks.iterator();
      while (localIterator.hasNext())
      {
        MXMCoreTrack localMXMCoreTrack = localIterator.next();
        localArrayList.add(localMXMCoreTrack.getSpotifyId());
      }
      StreamingPlayer.fetchTracks(getActivity(), localArrayList, 0, true);
    }
  }
  
  @Override
  protected void loadTracks()
  {
    try
    {
      // Rows appear only when the service's broadcast reaches a registered receiver, so a result
      // sent while paused is not shown. Failures to start the service are only logged.
      Intent localIntent = new Intent(getContext(), TranslationsIntentService.class);
      localIntent.setAction("TranslationsService.ACTION_FETCH_TRANSLATIONS_PLAYLIST");
      getContext().startService(localIntent);
      return;
    }
    catch (Exception localException)
    {
      AppLogger.errorWithThrowable(getTAG(), localException.getMessage(), localException);
    }
  }
  
  public static String getTAG()
  {
    return getTAG(null);
  }
  
  public static String getTAG(String paramString)
  {
    if (paramString != null) {
      return SpotifyTranslationsTrackBrowserFragment.class.getName() + paramString;
    }
    return SpotifyTranslationsTrackBrowserFragment.class.getName();
  }
  
  class TranslationsReceiver
    extends BroadcastReceiver
  {
    private TranslationsReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      // A null intent or a different action shows the generic error.
      if ((paramIntent != null) && ("TranslationsService.ACTION_FETCH_TRANSLATIONS_PLAYLIST".equals(paramIntent.getAction())))
      {
        tracks = paramIntent.getParcelableArrayListExtra("TranslationsService.EXTRA_TRANSLATIONS_PLAYLIST");
        Iterator<MXMCoreTrack> localIterator1 = tracks.iterator();
        while (localIterator1.hasNext())
        {
          MXMCoreTrack localMXMCoreTrack2 = localIterator1.next();
          // Each broadcast appends more rows while replacing tracks, so the cursor grows with
          // every broadcast received.
          matrixCursor.newRow().add(Long.valueOf(localMXMCoreTrack2.getCommontrackId())).add(localMXMCoreTrack2.getTrackLocalName()).add(localMXMCoreTrack2.getSpotifyId()).add(localMXMCoreTrack2.getArtistLocalName()).add(localMXMCoreTrack2.getAlbumLocalName()).add(Long.valueOf(localMXMCoreTrack2.getLocalArtistId())).add(Integer.valueOf(localMXMCoreTrack2.getExplicit())).add(Integer.valueOf(R.drawable.spotify_logo)).add(Integer.valueOf(1)).add(localMXMCoreTrack2.getVideo());
        }
        try
        {
          ((AlbumDetailFragment)getHostActivity().getSupportFragmentManager().findFragmentByTag(AlbumDetailFragment.getTAG())).setSongCount(tracks.size());
        }
        catch (Exception localException)
        {
          AppLogger.warnWithThrowable(SpotifyTranslationsTrackBrowserFragment.getTAG(), "Unable to update track number", localException);
        }
        // Passing true shows the empty-playlist message when no rows exist.
        notifyTracksChanged(true);
        return;
      }
      showGeneralErrorRes(R.string.error_something_went_wrong);
    }
  }
}
