/*
 * Fetches a user's artist chart on the network executor and publishes the list as LiveData, acting
 * as an ArtistsSource whose refresh can be called again at any time. The constructor triggers the
 * first refresh, and the Factory passes in the user the model needs.
 */
package com.landalor.android.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;

import java.util.List;

import app.ui.ArtistResponse;
import app.ui.ArtistsSource;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import app.ui.MxmApplication;
import android.arch.lifecycle.MutableLiveData;
import app.ui.RequestPriority;

public class ProfileGamificationArtistsViewModel extends AndroidViewModel implements ArtistsSource {
   private MutableLiveData<List<MXMCoreArtist>> artistsData = new MutableLiveData<>();
   private MXMCrowdUser user;

   public ProfileGamificationArtistsViewModel(Application application, MXMCrowdUser user) {
      super(application);
      this.user = user;

      refresh();
   }

   @Override
   public void refresh() {
      ((MxmApplication) getApplication()).getNetworkExecutor().execute(new Runnable() {
         @Override
         public void run() {
            // Requests the chart for the user's uaid with the arguments 1 and 50 at refresh
            // priority; user must be non-null, or the call throws on the executor thread.
            ArtistResponse response = MxmApplication.getUserSession().getArtistsChart(getApplication(),
               user.getUaid(), 1, 50, new MXMTurkey(RequestPriority.REFRESH));
            // A missing or failed response is published as null rather than skipped, so observers
            // also hear about failures.
            List<MXMCoreArtist> artists =
               response == null || !response.getStatusCode().isSuccess() ? null : response.getList();

            artistsData.postValue(artists);
         }
      });
   }

   @Override
   public LiveData<List<MXMCoreArtist>> getArtists() {
      return artistsData;
   }

   public static class Factory extends ViewModelProvider.NewInstanceFactory {
      private final Application application;
      private final MXMCrowdUser user;

      public Factory(Application application, MXMCrowdUser user) {
         this.application = application;
         this.user = user;
      }

      @Override
      public <T extends ViewModel> T create(Class<T> modelClass) {
         // Builds this model whatever class is requested, passing along the captured user.
         return (T) new ProfileGamificationArtistsViewModel(application, user);
      }
   }
}
