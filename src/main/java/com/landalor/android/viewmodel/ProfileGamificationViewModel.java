/*
 * Builds a user's gamification profile: the user itself, their top artists and their badges, each
 * exposed as LiveData. loadProfile runs on the IO executor, resolves the user (falling back to the
 * one saved in preferences), posts it, and then starts the artist and badge loads; reload and
 * score-update broadcasts rerun the same path. When user.isMine() is true a ScoreReceiver listens
 * for score updates, and onCleared unregisters it. Artist loading retries after a delay while the
 * response reports the chart as not ready.
 */
package com.landalor.android.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCrowdBadge;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;

import java.util.List;

import app.ui.ArtistResponse;
import android.arch.lifecycle.ViewModel;
import app.ui.CrowdBadgeHandler;
import app.ui.AppLogger;
import android.arch.lifecycle.ViewModelProvider;
import app.ui.MxmApplication;
import android.arch.lifecycle.MutableLiveData;
import app.ui.RequestPriority;
import app.ui.WeakHandler;

public class ProfileGamificationViewModel extends AndroidViewModel {
   private MutableLiveData<MXMCrowdUser> userData = new MutableLiveData<>();
   private MutableLiveData<List<MXMCoreArtist>> artistsData = new MutableLiveData<>();
   private MutableLiveData<List<MXMCrowdBadge>> badgesData = new MutableLiveData<>();
   private ScoreReceiver receiver = new ScoreReceiver();

   private MXMCrowdUser user;
   /**
    * Used only to delay artist-load retries.
    */
   private WeakHandler scheduler;


   /**
    * Package-private, so instances come from the Factory; a null user is allowed and resolved
    * later from preferences.
    */
   ProfileGamificationViewModel(Application application, MXMCrowdUser user) {
      super(application);
      this.user = user;
      scheduler = new WeakHandler();

      loadProfile();
   }

   @Override
   protected void onCleared() {
      super.onCleared();

      // Only own profiles register the receiver, so only they unregister it; the catch keeps a
      // failed unregister from propagating out of onCleared.
      if (user != null && user.isMine()) {
         try {
            getApplication().unregisterReceiver(receiver);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   private void loadProfile() {
      ((MxmApplication) getApplication()).getIoExecutor().execute(new Runnable() {
         @Override
         public void run() {
            // With no user given and none saved in preferences, nothing is posted and no loads
            // start.
            if (user == null) {
               user = MXMCrowdUser.loadFromPreferences(getApplication());
               if (user == null) {
                  return;
               }
            }

            if (user.isMine()) {
               IntentFilter filter = new IntentFilter();
               filter.addAction("CrowdProfileHelper.ACTION_PROFILE_SCORE_GET_UPDATED");
               getApplication().registerReceiver(receiver, filter);
            }

            // The user is posted before the artist and badge loads start, and those loads read the
            // same user field.
            userData.postValue(user);
            loadArtists();
            loadBadges();
         }
      });
   }

   private void loadArtists() {
      ((MxmApplication) getApplication()).getNetworkExecutor().execute(new Runnable() {
         @Override
         public void run() {
            // Requests the chart with the arguments 1 and 10 at refresh priority.
            ArtistResponse response = MxmApplication.getUserSession().getArtistsChart(getApplication(),
               user.getUaid(), 1, 10, new MXMTurkey(RequestPriority.REFRESH));

            if (response != null && response.getStatusCode().isSuccess()) {
               // A successful but not-ready response reschedules this whole method after 1000 ms,
               // repeating until a ready response arrives; a failed or missing response stops
               // without posting anything.
               if (response.isReady()) {
                  artistsData.postValue(response.getList());
               } else {
                  AppLogger.debug("ProfileGamificationViewModel", "Artists not ready. Retry after 1 second");

                  scheduler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        loadArtists();
                     }
                  }, 1000L);
               }
            }
         }
      });
   }

   private void loadBadges() {
      // Badges of the model's own user come from the user object itself, so only other users'
      // badges cost a network request.
      if (user.isMine()) {
         badgesData.postValue(user.getBadges());

         return;
      }

      ((MxmApplication) getApplication()).getNetworkExecutor().execute(new Runnable() {
         @Override
         public void run() {
            CrowdBadgeHandler response = MxmApplication.getUserSession().getBadges(getApplication(),
               user.getUaid(), new MXMTurkey(RequestPriority.REFRESH));

            if (response != null && response.getStatusCode().isSuccess()) {
               // Failures leave badgesData at its previous value.
               badgesData.postValue(response.getList());
            }
         }
      });
   }

   public LiveData<MXMCrowdUser> getUser() {
      return userData;
   }

   public LiveData<List<MXMCoreArtist>> getArtists() {
      return artistsData;
   }

   public LiveData<List<MXMCrowdBadge>> getBadges() {
      return badgesData;
   }

   /**
    * Reruns the full path: the user, artists and badges are all resolved and posted again.
    */
   public void reload() {
      loadProfile();
   }

   class ScoreReceiver extends BroadcastReceiver {
      private ScoreReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
         // Intents without an action are ignored; only the score-updated action has a case.
         if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
         }

         switch (intent.getAction()) {
            case "CrowdProfileHelper.ACTION_PROFILE_SCORE_GET_UPDATED":
               if (user != null && user.isMine()) {
                  // The profile is read back from preferences, which picks up the updated score,
                  // and replaces user before loadProfile runs again.
                  ((MxmApplication) getApplication()).getIoExecutor().execute(new Runnable() {
                     @Override
                     public void run() {
                        MXMCrowdUser updated = MXMCrowdUser.loadFromPreferences(getApplication());
                        if (updated != null) {
                           user = updated;
                           loadProfile();
                        }
                     }
                  });
               }

               break;
            default:
         }
      }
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
         return (T) new ProfileGamificationViewModel(application, user);
      }
   }
}
