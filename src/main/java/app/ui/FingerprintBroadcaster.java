/*
 * Static helpers for the recognition flow. Most methods build an Intent with a MusicIdService
 * action, attach extras and pass it to sendIntent, which records it in the shared static
 * lastIntent, limits delivery to this app's package and broadcasts it. handleFingerprint stamps a
 * fingerprint with the recognized track's ids and saves it, while startShareService may start
 * ShareService for a matched track. Status is sent as an enum ordinal, and stateFromOrdinal turns
 * it back into a RecognizerStatus. Because lastIntent is unguarded static state, calls are
 * expected from a single thread.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;

import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.ModelTrack;

/**
 * FingerprintBroadcaster class, we manage all the intent dispatching and operations
 * for fingerprinting events and service actions.
 * This class <b>is not thread safe</b> so be very careful!
 */
public class FingerprintBroadcaster {
    private static Intent lastIntent;

    /**
     * A null context or a device without a microphone counts as disabled; otherwise the record
     * permission decides.
     */
    public static boolean isEnabled(Context ctx) {
        if (ctx == null)
            return false;

        // flag is null when the device has a microphone, so control falls through to the
        // permission check; without a microphone it is FALSE and is returned at once.
        Boolean flag = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ? null : Boolean.FALSE;

        if (flag != null)
            return flag;

        return PermissionsHelper.hasPermission(ctx, android.Manifest.permission.RECORD_AUDIO);
    }

    public static RecognizerStatus stateFromOrdinal(int ordinal) {
        try {
            // An ordinal outside 0..6, such as 7 or -1, throws ArrayIndexOutOfBoundsException and
            // maps to IGNORE_ME instead of failing the caller.
            return RecognizerStatus.values()[ordinal];
        } catch (Exception ex) {
            return RecognizerStatus.IGNORE_ME;
        }
    }
    
    public static void handleFingerprint(Context ctx, ModelTrack track, MXMFingerprint fp) {
    	// A null fingerprint does nothing; otherwise track must be non-null, since getTrack is
    	// called on it.
    	if(fp != null) {
            // Ids are copied only from a valid track; an invalid match is still counted and saved,
            // just without them.
            if (track.getTrack() != null && track.getTrack().isValid()) {
                    fp.setArtistMxmId(track.getTrack().getArtistId());
                    fp.setTrackMxmId(track.getTrack().getTrackId());
            }

            RatingHelper.incrementFingerprintCount(ctx);
            MusicHelper.saveFingerprint(ctx, fp);
    	}
    }
    
    public static void startShareService(Context ctx, ModelTrack track, MXMFingerprint fp) {
        if(track.getTrack() != null && track.getLyrics() != null) {
	    	Intent shareIntent = new Intent(ctx, ShareService.class);
	        boolean autoPost = (TwitterHelper.isLoggedIn() && (Boolean) MxmApplication.getPreferenceStore().getSetting(16)); 
	        // The service is started only when autoPost is true, which needs a Twitter login and
	        // setting 16 enabled; the Facebook extra is always false.
	        if (false || autoPost || false) {
	            shareIntent.putExtra("com.landalor.android.lyrify.share.facebook", false);
	            shareIntent.putExtra(TwitterHelper.sourceId, autoPost);
	            shareIntent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track.getTrack());
	            ctx.startService(shareIntent);
	        }
        }
    }
    
    private static void sendIntent(Context ctx, Intent intent) {
        lastIntent = intent;

        // Restricting the package keeps the broadcast inside this app.
        intent.setPackage(ctx.getPackageName());

        ctx.sendBroadcast(intent);
    }

    public static void sendStartRecognition(Context ctx) {
        sendIntent(ctx, new Intent(MusicIdService.NO_MIC));
    }

    public static void sendStopRecognition(Context ctx) {
        sendIntent(ctx, new Intent(MusicIdService.NO_CONNECTION));
    }

    public static void sendMusicIdResult(Context ctx, ModelTrack track, MXMFingerprint fp) {
        Intent intent = new Intent(MusicIdService.GN_REQUEST_RESULT);
        intent.putExtra("com.landalor.android.FROM_MUSICID", true);
        intent.putExtra("ModelTrackParam", track);

        if (track.getTrack() != null && track.getTrack().isValid())
            intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track.getTrack());

        intent.putExtra("MXMFingerprintParamObject", fp);

        sendIntent(ctx, intent);
    }

    public static void sendFingerprint(Context ctx, MXMFingerprint fp) {
        Intent intent = new Intent(MusicIdService.GN_SEARCH_LYRICS);
        intent.putExtra("MXMFingerprintParamObject", fp);
        sendIntent(ctx, intent);
    }

    public static void sendCancel(Context ctx) {
        sendIntent(ctx, new Intent(MusicIdService.GN_REQUEST_NO_RESULT));
    }
    
    public static void sendStatus(Context ctx, RecognizerStatus status) {
        Intent intent = new Intent(MusicIdService.GN_REQUEST_PROGRESS);
        // Receivers get an int; decode it with stateFromOrdinal, and note that reordering
        // RecognizerStatus changes what each number means.
        intent.putExtra(MusicIdService.EXTRA_STATUS_CODE, status.ordinal());
        sendIntent(ctx, intent);
    }

    public static void sendTrackUpdate(Context ctx, long trackId, String trackTitle) {
        Intent intent = new Intent(MusicIdService.GN_REQUEST_ERROR);
        // The track id and title are carried in the error code and error message extras.
        intent.putExtra(MusicIdService.EXTRA_ERROR_CODE, trackId);
        intent.putExtra(MusicIdService.EXTRA_ERROR_MESSAGE, trackTitle);
        sendIntent(ctx, intent);
    }

    public static void sendReset(Context ctx) {
        sendIntent(ctx, new Intent(MusicIdService.GN_REQUEST_START));
    }
    
    public static void sendClear(Context ctx) {
        sendIntent(ctx, new Intent(MusicIdService.GN_REQUEST_INTERRUPTED));
    }
}
