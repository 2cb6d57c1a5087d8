/*
 * Builds and runs the track share flow. shareTrack checks the track, packs its id, track, lyrics,
 * title and origin flags into a Bundle, and shows a bottom sheet of share targets built by
 * buildShareSheet under request code 999. onShareResult, given that code and the Bundle back,
 * hands the chosen item id to shareToApp. shareToApp then routes to an SDK share, a lyrics card, a
 * share aimed at one package, or a generic share. In the player case with subtitles, the Bundle
 * also gets the previous, current and next lyrics lines, and the sheet appears only after the
 * lyrics controller's next line change. The nested listeners show and dismiss a progress dialog
 * and log analytics when a share finishes.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.share.Sharer;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.plbl.PLBLFragment;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.ui.BaseBottomSheetDialog.BottomSheetListener;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * Declares no fields of its own, so every call works only from its arguments and the Bundle it
 * builds.
 */
public class ShareManager extends TrackSharer {

  /**
   * Returns true once the sheet is shown or handed to the lyrics listener. Returns false for null
   * inputs, a missing host activity, a track whose status is not OK (after a toast), or a missing
   * resource.
   */
  public static boolean shareTrack(final MXMFragment fragment, ModelTrack track) {

    if (fragment == null || track == null) {
      return false;
    }

    try {

      // The host must be an MxmActivity, because getLyricsController and getFacebook are taken
      // from it further on.
      final MxmActivity activity = (MxmActivity) fragment.getHostActivity();
      if (activity == null) {
        return false;
      }

      if (track.getTrack() == null || !track.getTrack().isStatusOk()) {
        Toast.makeText(activity, R.string.error_share_no_track, Toast.LENGTH_LONG)
            .show();
        return false;
      }

      MXMCoreTrack track1 = track.getTrack();

      // These flags record where the share started, and fromPlayer also decides whether lyrics
      // lines are captured and whether the fragment becomes the sheet's callback.
      boolean fromPlayer = activity instanceof PlblActivity;
      boolean fromFingerprint = activity instanceof LyricsPaneActivity;

      // Final because the anonymous listener below writes the lyrics lines into this same object
      // later; it becomes the sheet's data, and onShareResult reads these keys from it.
      final Bundle bundle = new Bundle();

      bundle.putLong("ModelTrackMXMIdParam", track1.getTrackId());
      bundle.putParcelable("MXMCoreTrack.PARAM_NAME_OBJECT", track1);
      bundle.putParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT", track.getLyrics());
      bundle.putString("ModelTrackParamSelectedLyrics", track.getTitle());

      bundle.putBoolean("com.landalor.android.FROM_FINGERPRINT", fromFingerprint);
      bundle.putBoolean("com.landalor.android.FROM_PLAYER", fromPlayer);
      
      
      // Lyrics-line capture runs only from the player, for a track with subtitles whose lyrics are
      // not restricted; track.getLyrics() must be non-null here.
      if(fromPlayer && track.getTrack() != null && track.getTrack().hasSubtitles()
          && !track.getLyrics().isRestricted()){
        
        // Capture the surrounding lyrics lines before showing the share sheet
        final LyricsController lc = activity.getLyricsController();
        // The sheet is shown from onLineChanged, so nothing appears until the controller reports a
        // line change, and lines must already be set by onLyricsUpdated by then.
        lc.addListener(new LyricsLineListener() {
          // Latest lyrics list from onLyricsUpdated; it stays null until that callback runs.
          private ArrayList<LyricsLine> lines;
          @Override
          public void onModeChanged(int mode) {
          }

          @Override
          public void onSeek(int line, boolean updateUi) {
          }

          @Override
          public void onLineChanged(int line, boolean updateUi) {
            try{
              // If lines is still null or line is out of range, the exception is caught, the three
              // extras stay unset and the sheet is still shown below.
              LyricsLine currentLine = lines.get(line);
              LyricsLine nextLine = null;
              LyricsLine prevLine = null;
              if(line < lines.size() - 1)
                nextLine = lines.get(line + 1);
              if(line > 0)
                prevLine = lines.get(line - 1);
              // A missing neighbour is stored as a null string, so onShareResult reads null for
              // that key.
              bundle.putString("com.landalor.android.social.ShareManager.EXTRA_LYRICS_PREV_LINE", prevLine != null ? prevLine.text : null);
              bundle.putString("com.landalor.android.social.ShareManager.EXTRA_LYRICS_CURRENT_LINE", currentLine != null ? currentLine.text : null);
              bundle.putString("com.landalor.android.social.ShareManager.EXTRA_LYRICS_NEXT_LINE", nextLine != null ? nextLine.text : null);
            }catch(Exception e){
              e.printStackTrace();
            }finally{
              // Removing itself in finally, even after an error, means later line changes do not
              // rebuild or reshow the sheet from this listener.
              lc.removeListener(this);
            }
            
            // In this path the fragment is cast to PLBLFragment as the sheet callback, so it must
            // be one and must implement BottomSheetListener.
            BottomSheetMenuFragment.Builder b = buildShareSheet(activity, bundle);
            if(b != null){
              b = b.setCallback((BottomSheetListener) (PLBLFragment) fragment);
            }
            fragment.showBottomSheetDialog(999, b);
          }
          @Override
          public void onLyricsUpdated(ArrayList<LyricsLine> lines, LyricsLine line,
              int pos, boolean updateUi) {
            this.lines = lines;
          }
          
        }, true);
      } else {
      
        // Without lines to capture, the sheet is shown at once; only a player origin attaches the
        // fragment as callback.
        BottomSheetMenuFragment.Builder b = buildShareSheet(activity, bundle);
        if(fromPlayer && b != null){
          b = b.setCallback((BottomSheetListener) (PLBLFragment) fragment);
        }
        fragment.showBottomSheetDialog(999, b);
      }

      return true;

    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Acts only for request code 999 with non-null data and fragment. resultCode is passed on as the
   * menu item id that shareToApp switches on, and only the current lyrics line of the three
   * captured is forwarded.
   */
  public static void onShareResult(final MXMFragment fragment, int requestCode,
      int resultCode, Parcelable data) {

    if (requestCode == 999 && data != null && fragment != null) {

      try {

        final MxmActivity activity = (MxmActivity) fragment.getHostActivity();
        if (activity == null) {
          return;
        }
        
        // data must be the Bundle built in shareTrack; any other Parcelable throws
        // ClassCastException, which the catch below prints.
        Bundle bundle = (Bundle) data;
        long trackMxmId = bundle.getLong("ModelTrackMXMIdParam");
        String selectedLyrics = bundle.getString("ModelTrackParamSelectedLyrics");
        boolean fromFingerprint = bundle.getBoolean("com.landalor.android.FROM_FINGERPRINT");
        boolean fromPlayer = bundle.getBoolean("com.landalor.android.FROM_PLAYER");
        String currentLine = bundle.getString("com.landalor.android.social.ShareManager.EXTRA_LYRICS_CURRENT_LINE");
        String prevLine = bundle.getString("com.landalor.android.social.ShareManager.EXTRA_LYRICS_PREV_LINE");
        String nextLine = bundle.getString("com.landalor.android.social.ShareManager.EXTRA_LYRICS_NEXT_LINE");
        
        MXMCoreTrack track = bundle.getParcelable("MXMCoreTrack.PARAM_NAME_OBJECT");
        MXMCoreLyrics lyrics =  bundle.getParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT");

        shareToApp(activity, resultCode,track,lyrics,currentLine);        

      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }

  /**
   * Forwards an activity result to the object from getFacebook(); any exception, including one
   * from a null activity, is printed and swallowed.
   */
  public static void onFacebookActivityResult(final MxmActivity activity,
      int requestCode, int resultCode, Intent data) {

    try {

      activity.getFacebook().onActivityResult(requestCode, resultCode, data);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Compares id with the sheet's item ids in turn; an id matching none does nothing. Facebook and
   * Twitter use their SDK paths only inside an MxmActivity with a connected or logged-in account,
   * else they open ShareOptionsActivity. From any other context they fall back to a share aimed at
   * that package.
   */
  public static void shareToApp(Context cntx,int id,MXMCoreTrack track,MXMCoreLyrics lyrics,String selectedLyrics) {

    if (id == R.id.menu_share_facebook) {
      
      if (cntx instanceof MxmActivity) {
        
        MxmActivity activity = (MxmActivity)cntx;
        if (UserAccountManager.isFacebookConnected()){
          
          FacebookShareListener listener = new FacebookShareListener(activity);
          // Progress is shown only when the Facebook app is not installed;
          // FacebookShareListener.onEmpty asks for the completion toast in that same case.
          if (!FacebookLoginHelper.isFacebookInstalled(cntx)) {
            listener.showProgress();
          }
          activity.getFacebook().shareTrack(activity, "", track, listener, null, null);
          
        } else 
          startShareActivity(activity);
        
      } else 
        shareTrackWithComment(cntx, "com.facebook.katana", "", track);
      
    } else if (id == R.id.menu_share_twitter) {
      
      if (cntx instanceof MxmActivity) {
        
        MxmActivity activity = (MxmActivity)cntx;
        if (TwitterHelper.isLoggedIn()){
          ShareListener listener = new TwitterShareListener(cntx);
          // The Twitter path always shows progress, and TwitterShareListener always asks for the
          // completion toast.
          listener.showProgress();
          TwitterHelper.shareTrack(cntx, "", track, listener, null);
        } else 
          startShareActivity(activity);
        
      } else 
        shareTrackWithComment(cntx, "com.twitter.android", "", track);
      
    } else if (id == R.id.menu_share_gplus) {
      
      AnalyticsHelper.logShareEvent(cntx, "i:share.to.googleplus");
      AnalyticsHelper.sendShareEvent("i:share.to.googleplus");
      ShareManager.shareTrackWithComment(cntx, "com.google.android.apps.plus", "", track);
      
    } else if (id == R.id.menu_share_instagram) {
      
      // This item does not share directly. It wraps track and lyrics in a new ModelTrack and opens
      // a lyrics card with selectedLyrics, which is the current lyrics line when called from
      // onShareResult.
      ModelTrack modelTrack = new ModelTrack();
      modelTrack.setTrack(track);
      modelTrack.setLyrics(lyrics);
      LyricsCardActivity.showLyricsCard(cntx, modelTrack,selectedLyrics);
          
    } else if (id == R.id.menu_share_messenger) {
      
      shareTrackWithComment(cntx, "com.facebook.orca", "", track);
      
    } else if (id == R.id.menu_share_whatsapp) {
      
      shareTrackWithComment(cntx, "com.whatsapp", "", track);
      
    } else if (id == R.id.menu_share_line) {
      
      shareTrackWithComment(cntx, "jp.naver.line.android", "", track);
      
    } else if (id == R.id.menu_share_telegram) {
      
      shareTrackWithComment(cntx, "org.telegram.messenger", "", track);
      
    } else if (id == R.id.menu_share_wechat) {
      
      shareTrackWithComment(cntx, "com.tencent.mm", "", track);
      
    } else if (id == R.id.menu_share_others) {
      
      // Calls the three-argument shareTrack overload, not the fragment overload above.
      shareTrack(cntx, "", track);

    }

  }
  
  /**
   * Shares only to services whose key maps to true in keyList; each key looked up must be present,
   * because the Boolean is unboxed. An invalid track only gets a toast, and a RuntimeException
   * from Toast is logged instead.
   */
  public static void shareTrackWithCallback(final Context context, String lastComment, MXMCoreTrack track, HashMap<Integer, Boolean> keyList, Location location, Address address, PendingNameSet gatherName, String selectedText) {

      if (CrowdMenuHelper.hasValidTrack(track)) {
          if (keyList.get(ShareService.FACEBOOK_KEY)) {
          }

          if (keyList.get(ShareService.TWITTER_KEY)) {
              TwitterHelper.shareTrack(context, lastComment, track, gatherName, location);
          }
      } else {
          try {
              Toast
                      .makeText(context, context.getString(R.string.msg_null_song),
                              Toast.LENGTH_SHORT).show();
          } catch (RuntimeException e) {
              AppLogger.debugWithThrowable("com.landalor.android.social.ShareManager", "RuntimeException cause by the looper", e);
          }
      }
  }
  
  /**
   * Builds the sheet with request code 999 and the given Bundle as data. Four fixed-resource items
   * are possible, the one under the gplus id only when its package is installed. Each installed
   * messaging package adds an item with that app's own icon, label and package name, and a tinted
   * generic item comes last. A missing resource returns null.
   */
  private static BottomSheetMenuFragment.Builder buildShareSheet(final Context context, Parcelable data) {

    try {
      BottomSheetMenuFragment.Builder b = new BottomSheetMenuFragment.Builder(context,
          999);
      b.setSubtitleRes(context,R.string.bottom_sheet_share_title);
      b.setData(data);
      b.addItem(R.id.menu_share_twitter, R.string.bottom_sheet_share_twitter,
          R.drawable.ic_bs_share_twitter);
      b.addItem(R.id.menu_share_facebook,R.string.bottom_sheet_share_facebook,
          R.drawable.ic_bs_share_facebook);
      b.addItem(R.id.menu_share_instagram, R.string.bottom_sheet_share_instagram,
          R.drawable.ic_bs_share_instagram);
      if (AppHelper.isAppInstalled(context, "com.google.android.apps.plus")) {
        b.addItem(R.id.menu_share_gplus, R.string.bottom_sheet_share_gplus, R.drawable.ic_bs_share_gplus);
      }
      if (AppHelper.isAppInstalled(context, "com.facebook.orca")) {
        MXMBottomSheetItem item = new MXMBottomSheetItem(R.id.menu_share_messenger, ShareUtils.getPackageIcon(context, "com.facebook.orca"), AppHelper.getAppLabel(context, "com.facebook.orca"));
        item.setPackageName("com.facebook.orca");
        b.addItem(item);
      }
      if (AppHelper.isAppInstalled(context, "com.whatsapp")) {
        MXMBottomSheetItem item = new MXMBottomSheetItem(R.id.menu_share_whatsapp, ShareUtils.getPackageIcon(context, "com.whatsapp"), AppHelper.getAppLabel(context, "com.whatsapp"));
        item.setPackageName("com.whatsapp");
        b.addItem(item);
      }
      if (AppHelper.isAppInstalled(context, "jp.naver.line.android")) {
        MXMBottomSheetItem item = new MXMBottomSheetItem(R.id.menu_share_line, ShareUtils.getPackageIcon(context, "jp.naver.line.android"), AppHelper.getAppLabel(context, "jp.naver.line.android"));
        item.setPackageName("jp.naver.line.android");
        b.addItem(item);
      }
      if (AppHelper.isAppInstalled(context, "org.telegram.messenger")) {
        MXMBottomSheetItem item = new MXMBottomSheetItem(R.id.menu_share_telegram, ShareUtils.getPackageIcon(context, "org.telegram.messenger"), AppHelper.getAppLabel(context, "org.telegram.messenger"));
        item.setPackageName("org.telegram.messenger");
        b.addItem(item);
      }
      if (AppHelper.isAppInstalled(context, "com.tencent.mm")) {
        MXMBottomSheetItem item = new MXMBottomSheetItem(R.id.menu_share_wechat, ShareUtils.getPackageIcon(context, "com.tencent.mm"), AppHelper.getAppLabel(context, "com.tencent.mm"));
        item.setPackageName("com.tencent.mm");
        b.addItem(item);
      }

      b.addTintedItem(R.id.menu_share_others, R.string.bottom_sheet_share_others, R.drawable.ic_bs_share,
              context.getResources().getColor(R.color.mxm_bottom_sheet_icon));

    return b;
  
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }
    return null;

  }

  /**
   * Reached when the chosen service has no connected account; a null activity is ignored.
   */
  private static void startShareActivity(final Activity activity) {

    if (activity == null) return;

    Intent shareIntent = new Intent(activity, ShareOptionsActivity.class);

    activity.startActivity(shareIntent);

  }

  /**
   * Base for the share callbacks. It holds the context and dialog weakly, so a pending share does
   * not keep a closed activity reachable. Subclasses call onShareFinished to dismiss progress and
   * report.
   */
  abstract static class ShareListener extends PendingNameSet {

    WeakReference<ProgressDialog> progressDialog;
    WeakReference<Context> contextRef;

    public ShareListener(Context context) {
      contextRef = new WeakReference<Context>(context);
    }

    /**
     * Shows an indeterminate dialog only while the context is reachable and is an Activity;
     * otherwise progressDialog stays null and dismissProgress returns early.
     */
    public void showProgress() {

      Context context = contextRef.get();

      if (!(context instanceof Activity)) {
        return;
      }

      final Activity activity = (Activity) context;

      if (activity == null) {
        return;
      }

      progressDialog = new WeakReference<ProgressDialog>(
          ProgressDialog.show(activity, activity
              .getString(R.string.share_progress_dialog_title), activity
              .getString(R.string.share_progress_dialog_msg), true));

    }

    public void dismissProgress() {

      if (progressDialog == null) {
        return;
      }

      ProgressDialog progress = progressDialog.get();

      if (progress != null) {
        progress.dismiss();
      }

    }

    /**
     * Can be called from any thread. The work is posted to the UI thread, which reads the weak
     * reference again because the activity may be gone by then. It logs the generic share event
     * each time and shows the toast only when toastShown is true.
     */
    public void onShareFinished(final boolean toastShown) {

      Context context = contextRef.get();

      if (!(context instanceof Activity)) {
        return;
      }

      final Activity activity = (Activity) context;

      if (activity == null) {
        return;
      }

      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {

          Context context = contextRef.get();

          if (!(context instanceof Activity)) {
            return;
          }

          final Activity activity = (Activity) context;

          if (activity == null) {
            return;
          }

          dismissProgress();

          AnalyticsHelper.logShareEvent(activity, "i:share.to");
          AnalyticsHelper.sendShareEvent("i:share.to");
          AnalyticsHelper.recordShareEvent("i:share.to");

          if (toastShown) {
            Toast.makeText(activity,
                activity.getString(R.string.share_complete),
                Toast.LENGTH_SHORT).show();
          }
        }

      });
    }

  }
  static class FacebookShareListener extends ShareListener implements FacebookCallback {
    
    public FacebookShareListener(Activity activity){
      super(activity);
    }

    /**
     * A result with an empty post id counts as no post, so the service events are skipped and
     * toastShown is set to false but never read afterwards. A null result still logs them. onEmpty
     * runs after the try, so completion happens even if logging throws.
     */
    public void onFacebookSuccess(Sharer.Result results) {
      
      try{
        Context context = contextRef.get();
        if(context == null){
          return;
        }

        boolean toastShown = true;

        if (results!=null) {
          if (TextUtils.isEmpty(results.getPostId())){ 
            toastShown = false;
          }
        }

        if (toastShown) {
          AnalyticsHelper.logShareEvent(context, "i:share.to.facebook");
          AnalyticsHelper.sendShareEvent("i:share.to.facebook");
        }
      }catch(Exception e){
        e.printStackTrace();
      }

      onEmpty();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException msg) {
    }

    @Override
    public void onRemoved(String packageName, boolean succeed) {
    }

    @Override
    public void onEmpty() {
      Context context = contextRef.get();
      if(context == null){
        return;
      }
      // Passes true only when the Facebook app is not installed, the same case in which shareToApp
      // showed the progress dialog.
      super.onShareFinished(!FacebookLoginHelper.isFacebookInstalled(context));
    }

    @Override
    public void onResult(Object callbackResult) {
      // The untyped SDK result is cast to Sharer.Result and routed through onFacebookSuccess.
      onFacebookSuccess((Sharer.Result) callbackResult);
    }
    
  }

    static class TwitterShareListener extends ShareListener {

        public TwitterShareListener(Context context) {
            super(context);
        }

        @Override
        public void onRemoved(String packageName, boolean isSocial) {
        }

        /**
         * Logs the service events before finishing, and always asks for the completion toast.
         */
        @Override
        public void onEmpty() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            AnalyticsHelper.logShareEvent(context, "i:share.to.twitter");
            AnalyticsHelper.sendShareEvent("i:share.to.twitter");

            super.onShareFinished(true);
        }
    }

}
