/*
 * Loads the actions offered for a track on a background thread and hands the first one to a
 * subclass on the main thread. It reads the track id, match id and restriction flag from the
 * ModelTrack. When the action cache holds an entry for the match id, that single action is served.
 * Otherwise actions are requested from the user session and the first one is cached. The recorded
 * ids stay readable through the getters after the run.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.model.actions.MXMTrackAction;

import java.util.ArrayList;

public abstract class TrackActionsTask extends AsyncTask<ModelTrack, Void, ArrayList<MXMTrackAction>> {

  /**
   * These fields are set during fetchTrackActions and read later through the getters; before a run
   * they are 0 or false.
   */
  private long trackId;
  private long matchId;
  private boolean isRestricted;

  @Override
  protected ArrayList<MXMTrackAction> doInBackground(ModelTrack... params) {
    return fetchTrackActions(params);
  }

  @Override
  protected void onPostExecute(ArrayList<MXMTrackAction> actions) {
    deliverActions(actions);
  }

  /**
   * Only params[0] is used. The method returns null when the track or its initFields is null, or
   * when a NullPointerException arises anywhere in the lookup or the request.
   */
  protected ArrayList<MXMTrackAction> fetchTrackActions(ModelTrack... params) {
    Thread.currentThread().setName("AsyncTask - " + this.getClass().getName());
    ModelTrack track;
    ArrayList<MXMTrackAction> actions;

    try {
      track = params[0];
      if (track != null && track.initFields() != null) {
        trackId = track.initFields().getTrackId();

        // The match id comes from the lyrics if present, otherwise from the crowd lyrics. With
        // neither, it is 0 and the action cache is not used.
        if (track.hasLyrics()) {
          matchId = track.getLyrics().getLyricsId();
        } else if (track.hasCrowdLyrics()) {
          matchId = track.getCrowdLyrics().getLyricsId();
        } else {
          matchId = 0;
        }

        isRestricted = track.initFields().isRestricted();

        // A match id of 0 skips the cache; a cache hit yields a one-element list without any
        // network call.
        MXMTrackAction action = matchId != 0
                ? TrackActionsManager.getTrackActionCache().get(matchId) : null;
        if (action != null) {
          actions = new ArrayList<>();
          actions.add(action);
        } else {
          actions = MxmApplication.getUserSession().requestActions(getAppContext(), trackId, matchId,
                  isRestricted, true, getActionsCategory(), getQuestionIds(), getNumAnswers(),
                  new MXMTurkey("playing", RequestPriority.FOREGROUND)).execute().getActions();
          // Only the first action is cached, under the match id, and nothing is cached for a match
          // id of 0.
          if (!actions.isEmpty() && matchId != 0) {
            ((BoundedCache) TrackActionsManager.getTrackActionCache()).put(matchId, actions.get(0));
          }
        }

        return actions;
      } else {
        return null;
      }
    } catch (NullPointerException ignored) {
      return null;
    }
  }

  /**
   * A null or empty list delivers nothing, so saveAction runs at most once per task with the first
   * action.
   */
  protected void deliverActions(ArrayList<MXMTrackAction> actions) {
    if (actions != null && !actions.isEmpty()) {
      saveAction(actions.get(0));
    }
  }

  protected abstract void saveAction(MXMTrackAction action);

  protected abstract String getActionsCategory();

  protected abstract int getNumAnswers();

  public long getTrackId() {
    return trackId;
  }

  protected abstract ArrayList<String> getQuestionIds();

  public long getMatchId() {
    return matchId;
  }

  protected boolean isRestrictedFlag() {
    return isRestricted;
  }
  protected abstract Context getAppContext();
}
