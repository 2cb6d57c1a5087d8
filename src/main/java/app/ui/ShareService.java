/*
 * A started service that auto-shares one track. onStartCommand turns the Facebook and Twitter
 * extras into a settings map keyed by the int constants and runs ShareTask on a thread pool with
 * the track from the intent. The task checks the track and hands it to ShareManager with a
 * ShareServiceCallback. The callback logs an analytics event for each successful Facebook or
 * Twitter post and stops the service once it reports empty. An invalid track instead shows a toast
 * and stops the service.
 */
package app.ui;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreTrack;

import java.util.HashMap;

public class ShareService extends Service {
    /**
     * Keys of the share settings map; onStartCommand fills the Facebook, Twitter and share keys
     * but not MESSAGE_KEY.
     */
    public static int FACEBOOK_KEY = 0;
    public static int MESSAGE_KEY = 2;
    public static int SHARE_KEY = 3;
    public static int TWITTER_KEY = 1;

    class ShareServiceCallback extends PendingNameSet {
        private ShareServiceCallback() {
        }

        @Override
        public void onRemoved(String source, boolean postOk) {
            if (postOk) {
                if (source.equals("com.landalor.android.lyrify.share.facebook")) {
                    AnalyticsHelper.trackEvent("view.lyrics.facebook.clicked.autoshare");
                } else if (source.equals(TwitterHelper.sourceId)) {
                    AnalyticsHelper.trackEvent("view.lyrics.twitter.clicked.autoshare");
                }
            }
        }

        @Override
        public void onEmpty() {
            ShareService.this.stopSelf();
        }
    }

    public class ShareTask extends AsyncTask<MXMCoreTrack, Void, Integer> {
        HashMap<Integer, Boolean> shareSettings;

        public ShareTask(HashMap<Integer, Boolean> sharePrefs) {
            this.shareSettings = sharePrefs;
        }

        protected Integer shareTrack(MXMCoreTrack... track) {
            // Naming the pool thread after the task class makes it easy to spot in thread dumps.
            Thread.currentThread().setName("AsyncTask - " + getClass().getName());
            MXMCoreTrack target = null;
            if (track != null && track.length > 0) {
                target = track[0];
            }
            // A null result tells onShareResult that the track was missing or invalid; 0 means
            // sharing was handed off.
            if (target == null || !LyricsValidator.hasValidTrack(target)) {
                return null;
            }
            ShareManager.shareTrackWithCallback(ShareService.this.getApplicationContext(), null, target, this.shareSettings, null, null, new ShareServiceCallback(), null);
            return Integer.valueOf(0);
        }

        protected void onShareResult(Integer resultCode) {
            super.onPostExecute(resultCode);
            // On 0 the service keeps running until the callback's onEmpty stops it.
            if (resultCode == null) {
                Toast.makeText(ShareService.this.getApplicationContext(), ShareService.this.getString(R.string.msg_null_song), Toast.LENGTH_SHORT).show();
                ShareService.this.stopSelf();
            }
        }

        @Override
        protected Integer doInBackground(MXMCoreTrack... args) {
            return shareTrack(args);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onShareResult(result);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            HashMap<Integer, Boolean> share_options = new HashMap<>();
            share_options.put(Integer.valueOf(FACEBOOK_KEY), Boolean.valueOf(intent.getBooleanExtra("com.landalor.android.lyrify.share.facebook", false)));
            share_options.put(Integer.valueOf(TWITTER_KEY), Boolean.valueOf(intent.getBooleanExtra(TwitterHelper.sourceId, false)));
            // The generic share option is always off for auto-sharing.
            share_options.put(Integer.valueOf(SHARE_KEY), Boolean.valueOf(false));
            AsyncTaskUtils.executeOnThreadPool(new ShareTask(share_options), (MXMCoreTrack) intent.getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
