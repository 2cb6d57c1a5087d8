/*
 * Builds a plain-text share message for a track and opens the system chooser with it, aimed at one
 * app when that app is installed. The message comes from a string resource filled with the track's
 * artist, album and share URL, and a non-empty comment is placed in front of it, followed by the
 * ellipsis. Analytics events are logged once the chooser has started, and a toast reports either
 * an invalid track or a missing handler.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreTrack;

public class TrackSharer
{
  public static int maxTextLength = 140;
  public static String ellipsis = "... ";
  /**
   * Computed once when the class loads from the initial ellipsis, giving 4 for "... "; assigning
   * ellipsis later leaves this value unchanged.
   */
  public static int ellipsisLength = ellipsis.length();
  
  public static void shareTrack(Context context, String textToShare, MXMCoreTrack track)
  {
    shareTrackWithComment(context, null, textToShare, track);
  }

  public static void shareTrackWithComment(Context context, String packageName, String optionalComment, MXMCoreTrack track)
  {
    if (LyricsValidator.hasValidTrack(track))
    {
      // The format string gets three arguments in this order: artist local name, album local name,
      // then the share URL.
      String postText = context.getString(R.string.share_general_status_message, track.getArtistLocalName(), track.getAlbumLocalName(), track.getTrackShareUrl());
      
      //check text length
      if (optionalComment != null && (optionalComment.length() + ellipsisLength + postText.length()) > maxTextLength)
      {
      }

      //join optional comment
      if (optionalComment != null && optionalComment.length() != 0)
        postText = optionalComment + ellipsis + postText;

      // At this point a comment "Great" has turned the text into "Great... " followed by the
      // formatted message.
      Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_TEXT, postText);
      sendIntent.setType("text/plain");

      // The intent is limited to packageName only when that app is installed; otherwise the
      // chooser offers every app that accepts text/plain.
      if (!TextUtils.isEmpty(packageName) && AppHelper.isAppInstalled(context, packageName))
      {
        sendIntent.setPackage(packageName);
      }

      try
      {
        // The three analytics calls run only if starting the chooser did not throw.
        UiUtils.startActivitySafely(context, Intent.createChooser(sendIntent, null));
        
        AnalyticsHelper2.logMxmEvent(context, "i:share.to");
        AnalyticsHelper2.sendView("i:share.to");
        AnalyticsHelper2.logEvent("i:share.to");
      }
      catch (ActivityNotFoundException e)
      {
        Toast.makeText(context, context.getString(R.string.no_tweet_app), Toast.LENGTH_SHORT).show();
      }
    }
    else
    {
      // Reached when LyricsValidator rejects the track; nothing is shared.
      Toast.makeText(context, context.getString(R.string.msg_null_song), Toast.LENGTH_SHORT).show();
    }
  }
}
