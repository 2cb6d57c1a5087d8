package com.landalor.android.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;

import app.ui.BaseModel;
import app.ui.MacroCrowdLyricsHandler;
import app.ui.ModelProviders;
import app.ui.MxmApplication;
import app.ui.ObservableValue;
import app.ui.Priority;

/**
 * Holds the lyrics for one track. Loading starts in the constructor, so getLyrics() can have no
 * value until the background fetch posts one.
 */
public class AddLyricsViewModel extends AndroidViewModel {
   private MXMCoreTrack track;
   private ObservableValue<MacroCrowdLyricsHandler> lyricsData = new ObservableValue<>();

   public AddLyricsViewModel(Application application, MXMCoreTrack track) {
      super(application);
      this.track = track;

      fetchLyrics();
   }

   private void fetchLyrics() {
      ((MxmApplication)getApplication()).getNetworkExecutor().execute(new Runnable() {
         @Override
         public void run() {
            MacroCrowdLyricsHandler handler = MxmApplication.getUserSession().fetchTrackLyrics(getApplication(),
               track.getTrackId(), track.getCommonTrackId(), track.getTrackName(), track.getArtistName(),
               track.getAlbumName(), null, false, 0, track.getTrackLength(),
               new MXMTurkey(Priority.REFRESH));

            // This runs on the network executor, so the result goes out through postValue and not
            // setValue.
            lyricsData.postValue(handler);
         }
      });
   }

   public LiveData<MacroCrowdLyricsHandler> getLyrics() {
      return lyricsData;
   }

   public static class Factory extends ModelProviders.InstanceFactory {

      private final Application application;
      private final MXMCoreTrack track;

      public Factory(Application application, MXMCoreTrack track) {
         this.application = application;
         this.track = track;
      }

      @Override
      public <T extends BaseModel> T create(Class<T> modelClass) {
         // Every model from this factory gets the same track, whatever modelClass asks for.
         return (T) new AddLyricsViewModel(application, track);
      }
   }
}
