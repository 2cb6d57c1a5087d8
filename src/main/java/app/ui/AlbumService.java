/*
 * Fetches one album in the background: onHandleIntent reads an album id and a request priority
 * from the incoming intent, loads the album through MusicHelper, and broadcasts the result under
 * SEND_RESULT_ACTION to this app's own package.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMTurkey;

public class AlbumService extends IntentService {

    public static final String SEND_RESULT_ACTION;

    static {
        SEND_RESULT_ACTION = MxmApplication.getPackagePrefix() + ".AlbumService.SEND_RESULT";
    }

    public AlbumService() {
        super("AlbumService");
    }

    public static MXMAlbum getAlbum(Context context, long mxmAlbumId, RequestPriority priority) {
        return loadAlbum(context, mxmAlbumId, priority);
    }

    public static MXMAlbum loadAlbum(Context context, long mxmAlbumId, RequestPriority priority) {
        // The request is tagged with the fixed label "playing" together with the caller's
        // priority.
        return MusicHelper.getAlbum(context, mxmAlbumId, new MXMTurkey("playing", priority));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long mxmAlbumId = intent.getLongExtra("MXMAlbum.mxm_id", -1);
        AppLogger.info("AlbumService", "mxmAlbumId -> " + mxmAlbumId);
        // A missing id extra defaults to -1, so an absent, zero or negative id ends the request
        // without any broadcast.
        if (mxmAlbumId <= 0) {
            return;
        }
        RequestPriority priority = RequestPriority.getFromID(intent.getStringExtra("MXMEndpointType.EXTRA_OBJECT"));

        AppLogger.info("AlbumService", "sendBroadcast");
        Intent intentResponse = new Intent(SEND_RESULT_ACTION);
        intentResponse.putExtra("MXMAlbum.object", getAlbum(getApplicationContext(), mxmAlbumId, priority));
        // Limiting the broadcast to this package means only this app's receivers get the album.
        intentResponse.setPackage(getPackageName());
        sendBroadcast(intentResponse);
    }
}
