package app.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.landalor.android.model.MXMTurkey;

/**
 * Fetches crowd bonus data on a background thread and hands the result back on the main thread.
 * Subclasses supply the request arguments and the display location.
 */
public abstract class BaseApiTask extends AsyncTask<Void, Void, CrowdBonusResponse.BonusData> {
  @Override
  protected CrowdBonusResponse.BonusData doInBackground(Void... params) {
    return fetchResponse(params);
  }

  @Override
  protected void onPostExecute(CrowdBonusResponse.BonusData bdata) {
    saveResult(bdata);
  }

  protected CrowdBonusResponse.BonusData fetchResponse(Void... params) {
    Thread.currentThread().setName("AsyncTask - " + getClass().getName());
    CrowdBonusResponse.BonusData bdata;

    try {
      // Waits half a second before every request. An interrupt is only printed and the request
      // still goes ahead.
      Thread.sleep(500L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    bdata = MxmApplication.getUserSession().postCrowdAnswer(getContext(), getQuestionId(), getAnswerId(), getTrackId(), getLyricsId(),
            isSubtitleTask(), new MXMTurkey("playing", RequestPriority.FOREGROUND)).getData();
    return bdata;
  }

  protected void saveResult(CrowdBonusResponse.BonusData bdata) {
    // Clears this song's cached action and the last-track entry for this display location before
    // delivering the result.
    TrackActionsManager.getTrackActionCache().remove(getLyricsId());
    TrackActionsManager.clearLastTrack(getDisplayLocation());
    deliverResult(bdata);
  }

  protected abstract boolean isSubtitleTask();

  protected abstract long getLyricsId();

  protected abstract String getAnswerId();

  protected abstract void deliverResult(CrowdBonusResponse.BonusData bdata);

  protected abstract long getTrackId();

  protected abstract String getQuestionId();

  /** The context requests run with: by default the one getTaskContext gives. */
  protected Context getContext() {
    return getTaskContext();
  }

  /** Alternative hook for the context; tasks override this or getContext. */
  protected Context getTaskContext() {
    return null;
  }

  protected abstract TrackActionsManager.DisplayLocation getDisplayLocation();
}
