/*
 * Loads crowd lyrics data for one track in the background and exposes the result as LiveData.
 * Construction starts the only fetch, so an observer of getLyrics receives the handler once the
 * network executor finishes. The nested Factory passes the track into the constructor, because the
 * default provider cannot supply it.
 */
package com.landalor.android.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;

import android.arch.lifecycle.ViewModel;
import app.ui.MacroCrowdLyricsHandler;
import android.arch.lifecycle.ViewModelProvider;
import app.ui.MxmApplication;
import android.arch.lifecycle.MutableLiveData;
import app.ui.RequestPriority;

public class AddLyricsViewModel extends AndroidViewModel {
   private MXMCoreTrack track;
   private MutableLiveData<MacroCrowdLyricsHandler> lyricsData = new MutableLiveData<>();

   public AddLyricsViewModel(Application application, MXMCoreTrack track) {
      super(application);
      this.track = track;

      // Called only from the constructor, so each instance makes exactly one request; nothing here
      // repeats it.
      fetchLyrics();
   }

   private void fetchLyrics() {
      ((MxmApplication)getApplication()).getNetworkExecutor().execute(new Runnable() {
         @Override
         public void run() {
            MacroCrowdLyricsHandler handler = MxmApplication.getUserSession().getMacroLyrics(getApplication(),
               track.getTrackId(), track.getTrackName(), track.getArtistName(),
               track.getAlbumName(), track.getTrackLength(), null, false, 0, -1,
               new MXMTurkey(RequestPriority.REFRESH));

            // postValue is used because this runs on an executor thread; the handler is posted as
            // returned, with no status check.
            lyricsData.postValue(handler);
         }
      });
   }

   public LiveData<MacroCrowdLyricsHandler> getLyrics() {
      return lyricsData;
   }

   public static class Factory extends ViewModelProvider.NewInstanceFactory {

      private final Application application;
      private final MXMCoreTrack track;

      public Factory(Application application, MXMCoreTrack track) {
         this.application = application;
         this.track = track;
      }

      @Override
      public <T extends ViewModel> T create(Class<T> modelClass) {
         // Builds an AddLyricsViewModel whatever class is requested, using the application and
         // track captured by this factory.
         return (T) new AddLyricsViewModel(application, track);
      }
   }
}
