/*
 * Models a crowd user's profile, score, rank progress, counters and badges, built from a JSON
 * response, an Android Parcel, or JSON saved in SharedPreferences. parseFromJson fills the fields
 * from the entry under a given key and keeps the whole outer object in json. saveToPreferences
 * writes that outer object, and loadFromPreferences reads it back under the key "user".
 * writeToParcel and readFromParcel carry the same fields as a fixed sequence, so the two methods
 * must change together. The getters clamp ratios to 0..100, turn colour strings into ints, rewrite
 * or drop photo URLs and derive initials and a badge URL.
 */
package com.landalor.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import app.ui.AccountType;
import app.ui.AndroidUtils;
import app.ui.ConfigManager;
import app.ui.JsonUtils;
import app.ui.AppLogger;
import app.ui.VariousUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMCrowdUser
implements Cloneable, Parcelable, Serializable
{
  protected boolean mine, privateProfile, moderator;
  protected int score, position, weeklyScore;
  protected int lyricsMissing;
  protected int lyricsChanged;
  protected int lyricsSubtitleAdded;
  protected int lyricsGenericKo;
  protected int lyricsFavouriteAdded;
  protected int rankLevel;
  protected int pointsToNextLevel;
  /**
   * A percentage held in 0..100 by setRatioToNextLevel, but readFromParcel assigns it directly, so
   * getRatioToNextLevel clamps it again.
   */
  protected float ratioToNextLevel;
  
  protected String nextRankName;
  protected String nextRankColor;
  protected String nextRankImageUrl;
  /**
   * Same 0..100 rule as ratioToNextLevel: clamped by its setter and again by its getter, since
   * parcel reads bypass the setter.
   */
  protected float nextRankRatio;
  protected String rankName;
  protected String rankColor;
  protected String rankImageUrl;
  protected int localScore;
  protected String key, uaid, userName, profilePhoto;
  
  /**
   * Holds the object passed to parseFromJson before it is narrowed to the user entry, so it still
   * wraps that entry. Being transient, Java serialization skips it, while writeToParcel sends it
   * as a string.
   */
  protected transient JSONObject json;
  /**
   * Stays at code 703 from initialize until parseFromJson reaches its end, and readFromParcel
   * overwrites it with the sent code.
   */
  protected StatusCode statusCode;
  
  /**
   * Filled only by parseFromJson and kept sorted there; getBadges exposes it read-only.
   */
  protected List<MXMCrowdBadge> badges;
  
  /**
   * Every constructor calls this first, so badges is never null and the status starts at 703
   * before any parsing or parcel read.
   */
  private void initialize ()
  {
    statusCode = StatusCode.fromCode(703);
    json = null;
    badges = new ArrayList<MXMCrowdBadge>();
    
    ratioToNextLevel = 0.0f;
    nextRankRatio = 0.0f;
    pointsToNextLevel = 0;
  }
  
  public MXMCrowdUser ()
  {
    initialize();
  }
  
  public MXMCrowdUser (Parcel in)
  {
    initialize();
    readFromParcel(in);
  }
  
  public MXMCrowdUser (JSONObject object, String key)
  {
    initialize();
    parseFromJson(object, key);
  }
  
  /**
   * Reads the entry under key field by field, and any exception not caught inside aborts the rest
   * of the method: fields set so far keep their values and statusCode stays 703.
   */
  private void parseFromJson (JSONObject object, String key)
  {
    final String CLS = "MXMCrowdUser";
    try
    {
      // Stored before object is reassigned below, which is why the saved JSON must be re-parsed
      // with the same key.
      json = object;
      
      int count = 0, i = 0;
      JSONArray array = null;
      
      object = JsonUtils.optJSONObject(object, key);
      uaid = JsonUtils.optString(object, "uaid");
      this.key = JsonUtils.optString(object, "key");
      // Only the value 1 gives true; any other value gives false, and the same holds for
      // has_private_profile.
      mine = JsonUtils.optInt(object, "is_mine") == 1;
      
      userName = JsonUtils.optString(object, "user_name");
      profilePhoto = JsonUtils.optString(object, "user_profile_photo");
      privateProfile = JsonUtils.optInt(object, "has_private_profile") == 1;
      score = JsonUtils.optInt(object, "score");
      
      position = JsonUtils.optInt(object, "position");
      weeklyScore = JsonUtils.optInt(object, "weekly_score");
      
      JSONObject jsonCounters = JsonUtils.optJSONObject(object, "counters");
      // Without a counters object the five counters keep their Java default of 0.
      if (jsonCounters != null)
      {
        lyricsMissing = JsonUtils.optInt(jsonCounters, "lyrics_missing");
        lyricsChanged = JsonUtils.optInt(jsonCounters, "lyrics_changed");
        lyricsSubtitleAdded = JsonUtils.optInt(jsonCounters,
          "lyrics_subtitle_added");
        lyricsGenericKo = JsonUtils.optInt(jsonCounters, "lyrics_generic_ko");
        lyricsFavouriteAdded = JsonUtils.optInt(jsonCounters,
          "lyrics_favourite_added");
      }
      
      rankLevel = JsonUtils.optInt(object, "rank_level");
      pointsToNextLevel = JsonUtils.optInt(object, "points_to_next_level");
      try
      {
        // The value is read as a string, so an empty string or the text "null" leaves the field at
        // 0. Otherwise it passes through the clamping setter: "135.5" becomes 100, "-2" becomes 0,
        // and "abc" throws NumberFormatException, which the catch turns into 0.
        if (JsonUtils.hasKey(object, "ratio_to_next_level"))
        {
          String ratioToNextLevelString = JsonUtils.optString(object,
            "ratio_to_next_level");
          if (!TextUtils.isEmpty(ratioToNextLevelString)
            && !ratioToNextLevelString.equals("null"))
            setRatioToNextLevel(Float.valueOf(ratioToNextLevelString)
              .floatValue());
        }
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
        setRatioToNextLevel(0);
      }
      
      rankName = JsonUtils.optString(object, "rank_name");
      rankColor = JsonUtils.optString(object, "rank_color");
      rankImageUrl = JsonUtils.optString(object, "rank_image_url");
      
      nextRankName = JsonUtils.optString(object, "next_rank_name");
      nextRankColor = JsonUtils.optString(object, "next_rank_color");
      nextRankImageUrl = JsonUtils.optString(object, "next_rank_image_url");

      localScore = JsonUtils.optInt(object, "local_score");
      
      try
      {
        if (JsonUtils.hasKey(object, "ratio_to_next_rank"))
        {
          String ratioString = JsonUtils.optString(object, "ratio_to_next_rank");
          if (!TextUtils.isEmpty(ratioString) && !ratioString.equals("null"))
            setNextRankRatio(Float.valueOf(ratioString).floatValue());
        }
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
        setNextRankRatio(0);
      }
      
      // Unlike the 0/1 int flags above, this one is read as a JSON boolean.
      moderator = JsonUtils.optBoolean(object, "moderator");
      
      array = JsonUtils.optJSONArray(object, "badges");
      if (array != null)
      {
        // Each element is parsed on its own, so an element that is not a JSON object throws
        // JSONException, is logged and skipped, and the remaining badges are still added.
        for (i = 0, count = array.length(); i < count; ++i)
        {
          try
          {
            MXMCrowdBadge badge = new MXMCrowdBadge(array.getJSONObject(i));
            badges.add(badge);
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
        }
        // Sorts by MXMCrowdBadge's natural ordering, which it must supply as a Comparable.
        Collections.sort(badges);
      }
      
      // Reached only when every step above completed without an uncaught exception; otherwise the
      // catch below logs the exception and the status stays 703.
      statusCode = StatusCode.fromCode(200);
    }
    catch (Exception e)
    {
      AppLogger.errorWithThrowable(CLS, "Problem parsing json", e);
    }
  }
  
  /**
   * Returns null when nothing has been saved or when the saved text is not valid JSON. The stored
   * text must be the outer object written by saveToPreferences, with the user under "user". A user
   * that fails to parse further is still returned, with status 703.
   */
  public static MXMCrowdUser loadFromPreferences (Context context)
  {
    MXMCrowdUser user = null;
    try
    {
      SharedPreferences shPr = context.getSharedPreferences(
        "com.landalor.android.lyrify.MXMCrowdUser", ConfigManager.getPrefsMode());
      final String userJson = shPr.getString(
        "com.landalor.android.lyrify.MXMCrowdUser.SP_CROWD_JSON", null);
      if (userJson != null)
      {
        JSONObject jsonObject = new JSONObject(userJson);
        user = new MXMCrowdUser(jsonObject, "user");
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return user;
  }
  
  /**
   * Removes only the saved JSON entry; commit writes synchronously before returning.
   */
  public static void clearPreferences (Context context)
  {
    SharedPreferences shPr = context.getSharedPreferences(
      "com.landalor.android.lyrify.MXMCrowdUser", ConfigManager.getPrefsMode());
    SharedPreferences.Editor editor = shPr.edit();
    editor.remove("com.landalor.android.lyrify.MXMCrowdUser.SP_CROWD_JSON");
    editor.commit();
  }
  
  public void saveToPreferences (Context context)
  {
    // Does nothing when json is null, as for a user from the no-argument constructor or one
    // rebuilt from a parcel that carried an empty JSON string.
    if (json != null)
    {
      SharedPreferences shPr = context.getSharedPreferences(
        "com.landalor.android.lyrify.MXMCrowdUser", ConfigManager.getPrefsMode());
      SharedPreferences.Editor editor = shPr.edit();
      editor.putString("com.landalor.android.lyrify.MXMCrowdUser.SP_CROWD_JSON",
        json.toString());
      editor.commit();
    }
  }
  
  public StatusCode getStatus ()
  {
    return statusCode;
  }
  
  public String getJsonString ()
  {
    return json != null ? json.toString() : null;
  }
  
  /**
   * Reads values in exactly the order writeToParcel writes them. A parcel is a plain sequence, so
   * a skipped or reordered read shifts every later field.
   */
  public void readFromParcel (Parcel in)
  {
    final String CLS = "MXMCrowdUser";
    statusCode = StatusCode.fromCode(in.readInt());
    String crowdUserJSONString = in.readString();
    
    // writeToParcel sends an empty string for a null json, and this branch maps it back to null;
    // unparsable text also ends as null.
    if (!TextUtils.isEmpty(crowdUserJSONString))
    {
      try
      {
        AppLogger.info(CLS, "readFromParcel crowdUserJSONString -> " + crowdUserJSONString);
        json = new JSONObject(crowdUserJSONString);
      }
      catch (Exception e)
      {
        json = null;
        AppLogger.warnWithThrowable(CLS, "readFromParcel Exception", e);
      }
    }
    else
    {
      json = null;
    }
    
    uaid = in.readString();
    key = in.readString();
    mine = in.readInt() == 1;
    userName = in.readString();
    profilePhoto = in.readString();
    privateProfile = in.readInt() == 1;
    score = in.readInt();
    position = in.readInt();
    weeklyScore = in.readInt();
    
    lyricsMissing = in.readInt();
    lyricsChanged = in.readInt();
    lyricsSubtitleAdded = in.readInt();
    lyricsGenericKo = in.readInt();
    lyricsFavouriteAdded = in.readInt();
    
    rankLevel = in.readInt();
    rankColor = in.readString();
    rankImageUrl = in.readString();
    
    pointsToNextLevel = in.readInt();
    ratioToNextLevel = in.readFloat();
    
    rankName = in.readString();
    nextRankName = in.readString();
    nextRankColor = in.readString();
    nextRankImageUrl = in.readString();
    nextRankRatio = in.readFloat();    
    localScore = in.readInt();
    
    moderator = in.readInt() == 1;
  }
  
  @Override
  public int describeContents ()
  {
    return 0;
  }
  
  @Override
  public void writeToParcel (Parcel dest, int flags)
  {
    // Each field is written in the order readFromParcel reads it, so a new field must be added at
    // the same position in both methods.
    dest.writeInt(statusCode.getCode());
    // An empty string stands in for a null json and is read back as null.
    dest.writeString(json != null ? json.toString() : "");
    dest.writeString(uaid);
    dest.writeString(key);
    dest.writeInt(mine ? 1 : 0);
    dest.writeString(userName);
    dest.writeString(profilePhoto);
    dest.writeInt(privateProfile ? 1 : 0);
    dest.writeInt(score);
    dest.writeInt(position);
    dest.writeInt(weeklyScore);
    
    dest.writeInt(lyricsMissing);
    dest.writeInt(lyricsChanged);
    dest.writeInt(lyricsSubtitleAdded);
    dest.writeInt(lyricsGenericKo);
    dest.writeInt(lyricsFavouriteAdded);
    
    dest.writeInt(rankLevel);
    dest.writeString(rankColor);
    dest.writeString(rankImageUrl);
    
    dest.writeInt(pointsToNextLevel);
    dest.writeFloat(ratioToNextLevel);
    
    dest.writeString(rankName);
    dest.writeString(nextRankName);
    dest.writeString(nextRankColor);
    dest.writeString(nextRankImageUrl);
    dest.writeFloat(nextRankRatio);
    dest.writeInt(localScore);
    
    dest.writeInt(moderator ? 1 : 0);
  }
  
  public String getUaid ()
  {
    return uaid;
  }
  
  public String getKey ()
  {
    return key;
  }
  
  public boolean isMine ()
  {
    return mine;
  }
  
  public boolean isModerator ()
  {
    return moderator;
  }
  
  /**
   * Falls back to the string resource named default_crowd_user, looked up by name at runtime. If
   * the lookup fails, the exception is caught and an empty string is returned.
   */
  public String getDisplayName (Context context)
  {
    if (TextUtils.isEmpty(userName))
    {
      try
      {
        return context.getString(context.getResources().getIdentifier(
          "default_crowd_user", "string", context.getPackageName()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return "";
    }
    return userName;
  }
  
  /**
   * Returns null for either of the two placeholder-image forms. It passes URLs from two hosts
   * through VariousUtils.adjustImageUrl with the matching AccountType and returns any other value,
   * including null, unchanged.
   */
  public String getProfilePhotoUrl ()
  {
    String avatar = profilePhoto;
    if (avatar != null)
    {
      // The placeholder checks run before the host checks, so a placeholder is dropped rather than
      // adjusted.
      if (TextUtils.equals(avatar,
        "https://cdn.example/user/user_empty.png"))
        return null;
      else if (avatar
        .endsWith("?r=g&d=https%3A%2F%2Fmedia.example%2Fuser%2Fuser_empty.png"))
        return null;
      else if (avatar.startsWith("https://graph.facebook.com/"))
        return VariousUtils.adjustImageUrl(avatar, AccountType.FACEBOOK);
      else if (Pattern.compile("^https:\\/\\/.+\\.googleusercontent\\.com\\/")
        .matcher(avatar).find())
        return VariousUtils.adjustImageUrl(avatar, AccountType.GOOGLE);
    }
    return avatar;
  }
  
  public int getScore ()
  {
    return score;
  }
  
  public int getWeeklyScore ()
  {
    return weeklyScore;
  }
  
  public int getRankLevel ()
  {
    return rankLevel;
  }
  
  /**
   * Clamps into 0..100: 250 gives 100, -1 gives 0, 42.5 stays 42.5.
   */
  public void setRatioToNextLevel (float ratio)
  {
    if (ratio < 0)
      ratioToNextLevel = 0;
    else
      if (ratio > 100)
        ratioToNextLevel = 100;
      else
        ratioToNextLevel = ratio;
  }
  
  public float getRatioToNextLevel ()
  {
    // The clamp is repeated here because readFromParcel assigns the field without the setter.
    return ratioToNextLevel < 0 ? 0 : ratioToNextLevel > 100 ? 100
      : ratioToNextLevel;
  }
  
  public String getRankName ()
  {
    return rankName;
  }
  
  
  public void setNextRankRatio (float ratio)
  {
    if (ratio < 0)
      nextRankRatio = 0;
    else
      if (ratio > 100)
        nextRankRatio = 100;
      else
        nextRankRatio = ratio;
  }
  
  public float getNextRankRatio ()
  {
    return nextRankRatio < 0 ? 0 : nextRankRatio > 100 ? 100
      : nextRankRatio;
  }
  
  public int getRankColor ()
  {
    return AndroidUtils.parseColor(rankColor);
  }
  
  public String getRankImageUrl ()
  {
    return rankImageUrl;
  }
  
  public String getNextRankName ()
  {
    return nextRankName;
  }
  
  public int getNextRankColor ()
  {
    return AndroidUtils.parseColor(nextRankColor);
  }
  
  public String getNextRankImageUrl ()
  {
    return nextRankImageUrl;
  }
  
  public int getLocalScore ()
  {
    return localScore;
  }

  public boolean hasAccount ()
  {
    // A non-empty uaid or the is_mine flag alone is enough for true.
    return !TextUtils.isEmpty(uaid) || isMine();
  }
  
  public String getRankBadgeUrl ()
  {
    // Built only from rankLevel: level 3 gives a path ending in level3.png, and an unparsed user
    // gives level0.png.
    return "https://media.example/badges/level_cards/level" + rankLevel + ".png";
  }
  
  public List<MXMCrowdBadge> getBadges ()
  {
    // The list is wrapped, not copied, so callers see later changes but cannot change it
    // themselves.
    return Collections.unmodifiableList(badges);
  }
  
  /**
   * Takes the first letter of up to two non-empty space-separated words, in upper case. For "ada
   * love lace", split gives "ada", "", "love", "lace"; the empty token is skipped and the result
   * is "AL". A null userName throws inside the try, and the method returns "".
   */
  public String getInitials ()
  {
    String initials = "";
    try
    {
      String[] splitResult = userName.split(" ");
      for (String name : splitResult)
      {
        if (!TextUtils.isEmpty(name))
        {
          initials += name.substring(0, 1);
          if (initials.length() == 2)
            break;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Used when no token gave a letter, for example when the name is only spaces; it then takes
    // the name's first character.
    if (TextUtils.isEmpty(initials) && !TextUtils.isEmpty(userName)
      && userName.length() >= 1)
    {
      initials = userName.substring(0, 1);
    }
    return initials.toUpperCase();
  }
  
  // Keeps only the user fields listed below and drops all others.
  public static void stripUnusedFields (JSONObject json)
  {
    // A null argument is ignored.
    if (json == null)
      return;
    
    try
    {
      // Throws when there is no "user" object; the catch leaves json unchanged.
      JSONObject user = json.getJSONObject("user");
      Iterator<String> keys = user.keys();
      while (keys.hasNext())
      {
        String curKey = keys.next();
        if (!TextUtils.equals(curKey, "uaid")
          && !TextUtils.equals(curKey, "is_mine")
          && !TextUtils.equals(curKey, "user_name")
          && !TextUtils.equals(curKey, "user_profile_photo")
          && !TextUtils.equals(curKey, "rank_color")
          && !TextUtils.equals(curKey, "moderator")
          && !TextUtils.equals(curKey, "rank_name")
          && !TextUtils.equals(curKey, "rank_image_url")
          && !TextUtils.equals(curKey, "score"))
        {
          // The key is removed through the iterator itself instead of through user while the loop
          // is still running.
          keys.remove();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * The creator Android requires for Parcelable; createFromParcel goes through the Parcel
   * constructor, so initialize runs before the fields are read.
   */
  public static final Parcelable.Creator<MXMCrowdUser> CREATOR = new Parcelable.Creator<MXMCrowdUser>()
  {
    public MXMCrowdUser createUser (Parcel in)
    {
      return new MXMCrowdUser(in);
    }
    
    public MXMCrowdUser[] createUserArray (int size)
    {
      return new MXMCrowdUser[size];
    }
    
    @Override
    public MXMCrowdUser createFromParcel (Parcel source)
    {
      return createUser(source);
    }
    
    @Override
    public MXMCrowdUser[] newArray (int size)
    {
      return createUserArray(size);
    }
  };
}
