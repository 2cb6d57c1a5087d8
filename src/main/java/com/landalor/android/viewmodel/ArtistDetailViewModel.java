/*
 * Specialises the base artist detail model with a cached artist lookup and a hook that marks top
 * tracks for streaming, and supplies a Factory that builds this subclass instead of the base
 * class.
 */
package com.landalor.android.viewmodel;

import android.app.Application;

import com.landalor.android.model.MXMCoreArtist;

import app.ui.ArtistCache;
import app.ui.ArtistHelper;
import android.arch.lifecycle.ViewModel;
import app.ui.SpotifyHelper3;
import app.ui.TrackResultHandler;

public class ArtistDetailViewModel extends BaseArtistDetailViewModel {

   public ArtistDetailViewModel(Application application, long artistId, MXMCoreArtist artist) {
      super(application, artistId, artist);
   }

   @Override
   protected ArtistHelper getPolicy() {
      return ArtistCache.getInstance();
   }

   @Override
   protected void onArtistLoaded(TrackResultHandler tracksRes) {
      // Null, failed or empty top-track results are left untouched; otherwise the list is marked
      // on the worker thread before the base class posts it to topTracks.
      if (tracksRes == null || !tracksRes.getStatusCode().isSuccess() || tracksRes.getList() == null
         || tracksRes.getList().isEmpty()) {
         return;
      }

      SpotifyHelper3.markStreamingTracks(getApplication(), tracksRes.getList());
   }

   public static class Factory extends BaseArtistDetailViewModel.Factory {

      public Factory(Application application, long artistId, MXMCoreArtist artist) {
         super(application, artistId, artist);
      }

      @Override
      public <T extends ViewModel> T create(Class<T> modelClass) {
         return (T) new ArtistDetailViewModel(application, artistId, artist);
      }
   }
}
