/*
 * Opens YouTube content from the UI. openYoutubeApp launches the YouTube app and falls back to a
 * VIEW intent if that throws. openRandomYoutubeMusicVideo disables a view, fetches chart tracks on
 * a background thread, picks a random track with a video URL and posts back to the view's thread
 * to open it or show an error toast; each branch posts a runnable that re-enables the view. The
 * reflection getters pull inner views out of YouTube player objects.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubePlayerView;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

public class YouTubeHelper
{
    public static boolean canOpenYoutube(final Context context) {
        return false;
    }
    
    /**
     * Reads a private declared field through reflection; NoSuchFieldException or a failed cast
     * propagates to the caller, and the value is passed on as a YouTubePlayerView.
     */
    public static View getFragmentPlayerView(final YouTubePlayerSupportFragment youTubePlayerSupportFragment) throws Exception {
        final Field declaredField = YouTubePlayerSupportFragment.class.getDeclaredField("c");
        declaredField.setAccessible(true);
        return getPlayerViewContent((YouTubePlayerView)declaredField.get(youTubePlayerSupportFragment));
    }
    
    /**
     * Uses the same reflection pattern and returns the field's value cast to View.
     */
    public static View getPlayerViewContent(final YouTubePlayerView youTubePlayerView) throws Exception {
        final Field declaredField = YouTubePlayerView.class.getDeclaredField("f");
        declaredField.setAccessible(true);
        return (View)declaredField.get(youTubePlayerView);
    }
    
    public static void openYoutubeApp(final Context context) {
        try {
            ViewUtils.startActivitySafely(context, context.getPackageManager().getLaunchIntentForPackage("com.google.android.youtube"));
        }
        catch (Exception e) {
            e.printStackTrace();
            // The fallback runs only when the launch-intent attempt throws; it targets the YouTube
            // website, restricted to the YouTube package.
            try {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("http://www.youtube.com"));
                intent.setPackage("com.google.android.youtube");
                context.startActivity(intent);
                ViewUtils.startActivitySafely(context, intent);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public static void openRandomYoutubeMusicVideo(final Context context, final View view, final boolean pickRandomVideo) {
        if (context != null && view != null) {
            // The view stays disabled until a runnable posted to it re-enables it.
            view.setEnabled(false);
            new Thread("Thread - " + YouTubeHelper.class.getName() + " " + "~ openRandomYoutubeMusicVideo") {
                @Override
                public void run() {
                    try {
                        // Without random picking, no network work is done; the app is simply
                        // opened on the view's thread.
                        if (!pickRandomVideo) {
                            view.post((Runnable)new Runnable() {
                                @Override
                                public void run() {
                                    openYoutubeApp(context);
                                    view.setEnabled(true);
                                }
                            });
                            return;
                        }
                        // The chart request runs on this background thread, so the blocking fetch
                        // stays off the UI thread.
                        final ArrayList<MXMCoreTrack> tracks = MxmApplication.getUserSession().getChart(context, 10, -1, null, "xw", null, new MXMTurkey(RequestPriority.FOREGROUND)).getTracks();
                        if (tracks != null) {
                            // Shuffling first and then taking the first track with a non-null
                            // video URL gives a random pick; videoUrl stays null if no track
                            // qualifies.
                            Collections.shuffle(tracks);
                        }
                        MXMCoreTrack obj = null;
                        if (tracks != null) {
                            for (final MXMCoreTrack mxmCoreTrack : tracks) {
                                if (mxmCoreTrack != null && mxmCoreTrack.getVideo() != null && mxmCoreTrack.getVideo().getVideoUrl() != null) {
                                    obj = mxmCoreTrack;
                                    break;
                                }
                            }
                        }
                        final String videoUrl = obj != null ? obj.getVideo().getVideoUrl() : null;
                        // Activity starts and toasts are posted to the view so they run on its UI
                        // thread.
                        view.post((Runnable)new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (videoUrl != null) {
                                        // The video is tried in the YouTube app first; if that
                                        // throws, it is retried without a package so any handler
                                        // can open the URL.
                                        try {
                                            final Intent intent = new Intent("android.intent.action.VIEW");
                                            intent.setData(Uri.parse(videoUrl));
                                            intent.setPackage("com.google.android.youtube");
                                            ViewUtils.startActivitySafely(context, intent);
                                        }
                                        catch (Exception ex) {
                                            final Intent intent2 = new Intent("android.intent.action.VIEW");
                                            intent2.setData(Uri.parse(videoUrl));
                                            ViewUtils.startActivitySafely(context, intent2);
                                        }
                                    }
                                    else {
                                        // No usable video leads to a toast with the first entry of
                                        // the no-connection error array.
                                        Toast.makeText(context, context.getResources().getStringArray(R.array.mxm_error_noconnection)[0], Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                                view.setEnabled(true);
                            }
                        });
                    }
                    catch (Exception ex) {
                        // A fetch failure only logs the exception and posts the re-enable.
                        ex.printStackTrace();
                        view.post((Runnable)new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        });
                    }
                }
            }.start();
        }
    }
}
