/*
 * Names the account kinds a user can sign in with, each with a short type ID (null for NONE) and a
 * display name from toString, and keeps per-kind string settings in shared preferences.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public enum AccountType {
  NONE(null), FACEBOOK("fb"), GOOGLE("g2"), MXM("mxm");

  private String typeID;

  private AccountType(String typeID) {
    this.typeID = typeID;
  }

  public String getTypeID() {
    return typeID;
  }

  @Override
  public String toString() {
    if (this.equals(GOOGLE))
      return "Google";
    if (this.equals(FACEBOOK))
      return "Facebook";
    if (this.equals(MXM))
      return "Musixmatch";
    return "NONE";
  }

  public boolean isFacebook() {
    return this.equals(FACEBOOK);
  }

  public boolean isGooglePlus() {
    return this.equals(GOOGLE);
  }

  public boolean isMXM() {
    return this.equals(MXM);
  }

  public boolean isNone() {
    return this.equals(NONE);
  }

  /**
   * Stores value under key plus "." plus the display name, so key "token" on NONE becomes
   * "token.NONE"; commit writes synchronously.
   */
  public void saveAccountInfo(Context c, String preferencesName, String key, String value) {
    SharedPreferences preferences = c.getSharedPreferences(preferencesName, ConfigManager.getPrefsMode());
    SharedPreferences.Editor edit = preferences.edit();
    edit.putString(key + "." + this.toString(), value);
    edit.commit();
  }

  public String getAccountInfo(Context c, String preferencesName, String key) {
    SharedPreferences preferences = c.getSharedPreferences(preferencesName, ConfigManager.getPrefsMode());
    // Reads the same composed key; an absent entry yields "" rather than null.
    String retval = preferences.getString(key + "." + this.toString(), "");
    return retval;
  }
}
