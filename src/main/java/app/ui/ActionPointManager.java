/*
 * Keeps per-action usage counters in a private SharedPreferences file and turns them into one
 * weighted score. Callers raise a counter through incrementCounter with one of the eight stored
 * keys. Each count getter reads one key, with a missing key counting as 0, and each points getter
 * multiplies that count by a public, mutable weight. isActionThresholdReached adds the eight
 * products and compares the sum with 200, while resetCounters sets all eight keys back to zero.
 * The preferences handle is cached in a static field on first use, so the first Context passed
 * decides which file is opened.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class ActionPointManager
{
  /**
   * Name of the preferences file; the same text also prefixes every counter key written below.
   */
  private final static String PREFERENCES_KEY = "ActionPointManager_SP_V2";
  /**
   * Filled lazily by getPreferences and never cleared, so one instance serves the whole process.
   */
  private static SharedPreferences preferences = null;

  /**
   * Weights are public and non-final, so a change made elsewhere applies to every later score;
   * e.g. 2 music IDs score 2 × 50 = 100 points.
   */
  public static int musicIdWeight = 50;
  public static int favoriteHitWeight = 60;
  public static int playerLyricsWeight = 35;
  public static int genericLyricsWeight = 20;
  public static int scrobblerWeight = 35;
  public static int editLyricsWeight = 100;
  public static int searchHitWeight = 50;
  public static int syncDoneWeight = 100;

  /**
   * The context is used only on the first call; later calls return the cached instance whatever
   * context they pass.
   */
  protected static SharedPreferences getPreferences(Context context)
  {
    if (preferences == null)
      preferences = context.getSharedPreferences(PREFERENCES_KEY, ConfigManager.getPrefsMode());

    return preferences;
  }

  public static void resetCounters(Context context)
  {
    SharedPreferences.Editor editor = getPreferences(context).edit();

    editor.putInt("ActionPointManager_SP_V2.SP_MUSIC_ID", 0);
    editor.putInt("ActionPointManager_SP_V2.SP_FAVORITE_HIT_LYRICS", 0);
    editor.putInt("ActionPointManager_SP_V2.SP_PLAYER_LYRICS_SHOWED", 0);
    editor.putInt("ActionPointManager_SP_V2.SP_GENERIC_LYRICS_SHOWED", 0);
    editor.putInt("ActionPointManager_SP_V2.SP_SCROBBLER_SHOWED", 0);
    editor.putInt("ActionPointManager_SP_V2.SP_EDIT_LYRICS_LINK_COMMUNITY", 0);
    editor.putInt("ActionPointManager_SP_V2.SP_SEARCH_HIT", 0);
    editor.putInt("ActionPointManager_SP_V2.SP_SYNC_DONE", 0);

    // apply writes to disk asynchronously, but the shared in-memory values change at once, so
    // reads through the cached instance see the zeros immediately.
    editor.apply();
  }

  /**
   * A key not yet stored reads as 0, so the first increment stores 1; any key is accepted, but
   * only the eight read by the count getters feed the score.
   */
  public static void incrementCounter(Context context, String key)
  {
    SharedPreferences sp = getPreferences(context);
    int counter = sp.getInt(key, 0);
    SharedPreferences.Editor editor = sp.edit();
    editor.putInt(key, counter + 1);
    editor.apply();
  }

  private static int getCounter(Context context, String key)
  {
    return getPreferences(context).getInt(key, 0);
  }

  /**
   * Worked cases: one lyrics edit (100) plus one finished sync (100) gives 200 and returns true,
   * while three music IDs give 150 and return false.
   */
  public static boolean isActionThresholdReached(Context context)
  {
    return (getMusicIdPoints(context) + getFavoriteHitPoints(context) + getPlayerLyricsPoints(context) +
        getGenericLyricsPoints(context) + getScrobblerPoints(context) + getEditLyricsPoints(context) +
        getSearchHitPoints(context) + getSyncDonePoints(context)
        >= 200);
  }

  public static int getMusicIdPoints(Context context)
  {
    return getMusicIdCount(context) * musicIdWeight;
  }

  public static int getFavoriteHitPoints(Context context)
  {
    return getFavoriteHitCount(context) * favoriteHitWeight;
  }

  public static int getPlayerLyricsPoints(Context context)
  {
    return getPlayerLyricsCount(context) * playerLyricsWeight;
  }

  public static int getGenericLyricsPoints(Context context)
  {
    return getGenericLyricsCount(context) * genericLyricsWeight;
  }

  public static int getScrobblerPoints(Context context)
  {
    return getScrobblerCount(context) * scrobblerWeight;
  }

  public static int getEditLyricsPoints(Context context)
  {
    return getEditLyricsCount(context) * editLyricsWeight;
  }

  public static int getSearchHitPoints(Context context)
  {
    return getSearchHitCount(context) * searchHitWeight;
  }

  public static int getSyncDonePoints(Context context)
  {
    return getSyncDoneCount(context) * syncDoneWeight;
  }

  //SP_MUSIC_ID
  public static int getMusicIdCount(Context context)
  {
    return getCounter(context, "ActionPointManager_SP_V2.SP_MUSIC_ID");
  }

  //SP_FAVORITE_HIT_LYRICS
  public static int getFavoriteHitCount(Context context)
  {
    return getCounter(context, "ActionPointManager_SP_V2.SP_FAVORITE_HIT_LYRICS");
  }

  //SP_PLAYER_LYRICS_SHOWED
  public static int getPlayerLyricsCount(Context context)
  {
    return getCounter(context, "ActionPointManager_SP_V2.SP_PLAYER_LYRICS_SHOWED");
  }

  //SP_GENERIC_LYRICS_SHOWED
  public static int getGenericLyricsCount(Context context)
  {
    return getCounter(context, "ActionPointManager_SP_V2.SP_GENERIC_LYRICS_SHOWED");
  }

  //SP_SCROBBLER_SHOWED
  public static int getScrobblerCount(Context context)
  {
    return getCounter(context, "ActionPointManager_SP_V2.SP_SCROBBLER_SHOWED");
  }

  //SP_EDIT_LYRICS_LINK_COMMUNITY
  public static int getEditLyricsCount(Context context)
  {
    return getCounter(context, "ActionPointManager_SP_V2.SP_EDIT_LYRICS_LINK_COMMUNITY");
  }

  //SP_SEARCH_HIT
  public static int getSearchHitCount(Context context)
  {
    return getCounter(context, "ActionPointManager_SP_V2.SP_SEARCH_HIT");
  }

  //SP_SYNC_DONE
  public static int getSyncDoneCount(Context context)
  {
    return getCounter(context, "ActionPointManager_SP_V2.SP_SYNC_DONE");
  }
}
