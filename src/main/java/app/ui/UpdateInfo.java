/*
 * Holds an app-update notice and decides whether to show it. fromResponse loads the copy saved in
 * shared preferences, parses the server JSON, stamps it with the running app's version code,
 * merges it in through copyFrom and saves; createDialog then checks version, type ("hidden",
 * "mandatory" or "suggested") and reminder timing before building an AlertDialog. Every stored
 * field uses a key with the "MXMUpdate." prefix, and updateLastRemind rewrites only the reminder
 * time.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

public class UpdateInfo {

  String title;
  String description;
  String link;
  String type;
  long reminderInterval;
  long lastRemind;
  String lastVersion;

  /**
   * reminderInterval is not reset here and stays at its field default of 0.
   */
  private void resetDefaults() {
    lastRemind = -1;
    lastVersion = null;
    type = "hidden";
  }

  public UpdateInfo() {
    resetDefaults();
  }

  public UpdateInfo(JSONObject json) {
    resetDefaults();
    parseJson(json);
  }

  public void parseJson(JSONObject json) {
    if (json == null) {
      return;
    }
    // Missing keys fall back to null text, type "hidden", interval 0 and last remind -1.
    title = JsonUtils.optStringOrDefault(json, "title", null);
    description = JsonUtils.optStringOrDefault(json, "description", null);
    link = JsonUtils.optStringOrDefault(json, "link", null);
    type = JsonUtils.optStringOrDefault(json, "type", "hidden");
    reminderInterval = JsonUtils.optLongOrDefault(json, "reminder_interval", 0);
    lastRemind = JsonUtils.optLongOrDefault(json, "last_remind", -1);
    lastVersion = JsonUtils.optStringOrDefault(json, "last_version", null);
  }

  public static UpdateInfo fromResponse(Context context, String prefsName, JSONObject response) {

    // Any exception while loading, parsing or merging is replaced by fresh defaults, and a null
    // response does the same; the save below then overwrites the stored notice with that hidden
    // default.
    UpdateInfo info = new UpdateInfo();
    if (response != null) {
      try {
        info.load(context, prefsName);
        UpdateInfo serverInfo = new UpdateInfo(response);
        // The version from the response is replaced with the current version code, so the notice
        // is tied to the build that received it.
        serverInfo.setLastVersion(UpdateInfo.getAppVersion(context));

        info.copyFrom(serverInfo, context, prefsName);

      } catch (Exception ex) {
        info = new UpdateInfo();
      }
    } else {
      info = new UpdateInfo();
    }

    info.save(context, prefsName);
    return info;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getLink() {
    return link;
  }

  public String getType() {
    return type;
  }

  public long getReminderInterval() {
    return reminderInterval;
  }

  public String getLastVersion() {
    return lastVersion;
  }

  public void setLastVersion(String _lastVersion) {
    lastVersion = _lastVersion;
  }

  public AlertDialog createDialog(final Context context, final UpdateInfo info, final String prefsName,
                                  DialogInterface.OnDismissListener onDismiss) {

    final String currentVersion = getAppVersion(context);

    // No dialog when lastVersion is empty or older than the running build: lastVersion "120"
    // against current "121" compares to -1 and returns null.
    if (TextUtils.isEmpty(lastVersion) || compareVersions(lastVersion, currentVersion) < 0) {
      return null;
    }
    if (TextUtils.isEmpty(type) || type.equals("hidden")) {
      return null;
    }
    // Mandatory notices show whenever reached; suggested ones only after the interval has passed,
    // e.g. lastRemind -1 and interval 3600000 are already exceeded by any real clock. Checks read
    // this object's fields, while the dialog text and reminder writes use info.
    if (type.equals("mandatory")
        || (type.equals("suggested") && System.currentTimeMillis() > lastRemind + reminderInterval)) {
      info.updateLastRemind(context, prefsName);

      // Only a suggested notice can be cancelled.
      AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(info.getTitle()).setMessage(info.getDescription())
          .setCancelable(info.getType().equals("suggested"))
          .setPositiveButton(ResourceIds.StringIds.update, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

              info.updateLastRemind(context, prefsName);

              // Opens the link as a view intent after dismissing the dialog, which fires the
              // caller's dismiss listener.
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
              dialog.dismiss();
              AndroidUtils.startActivitySafely(context, intent);
            }
          });

      if (info.getType().equals("suggested")) {
        builder.setNegativeButton(ResourceIds.StringIds.not_now, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int id) {

            // Update last remind
            info.updateLastRemind(context, prefsName);

            // Dismiss
            dialog.dismiss();
          }
        });
      }

      AlertDialog up = builder.create();
      up.setOnDismissListener(onDismiss);
      return up;
    }

    return null;
  }

  public void save(Context context, String prefsName) {
    SharedPreferences preferences = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("MXMUpdate.title", title);
    editor.putString("MXMUpdate.description", description);
    editor.putString("MXMUpdate.link", link);
    editor.putString("MXMUpdate.type", type);
    editor.putLong("MXMUpdate.reminder_interval", reminderInterval);
    editor.putLong("MXMUpdate.last_remind", lastRemind);
    editor.putString("MXMUpdate.last_version", lastVersion);
    editor.commit();
  }

  public void load(Context context, String prefsName) {
    SharedPreferences preferences = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
    title = preferences.getString("MXMUpdate.title", null);
    description = preferences.getString("MXMUpdate.description", null);
    link = preferences.getString("MXMUpdate.link", null);
    type = preferences.getString("MXMUpdate.type", null);
    // Stored defaults differ from parseJson: an absent interval reads as -1 and an absent type
    // becomes "hidden" below.
    reminderInterval = preferences.getLong("MXMUpdate.reminder_interval", -1);
    lastRemind = preferences.getLong("MXMUpdate.last_remind", -1);
    lastVersion = preferences.getString("MXMUpdate.last_version", null);
    if (TextUtils.isEmpty(type)) {
      type = "hidden";
    }
    // Once the app is newer than the stored version, the notice is hidden and saved; e.g. current
    // "130" against stored "121" hides it.
    if (!TextUtils.isEmpty(lastVersion) && compareVersions(getAppVersion(context), lastVersion) > 0) {
      this.type = "hidden";
      save(context, prefsName);
    }
  }

  /**
   * Numeric comparison when both parse as Long; otherwise plain string order, where "9" sorts
   * after "10".
   */
  private static int compareVersions(String a, String b) {
    try {
      return Long.valueOf(a).compareTo(Long.valueOf(b));
    } catch (NumberFormatException e) {
      return a.compareTo(b);
    }
  }

  public static String getAppVersion(Context context) {
    int version = -1;
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }
    // versionCode as text, or "" when the package lookup fails.
    return (version == -1) ? "" : String.valueOf(version);
  }

  public void copyFrom(UpdateInfo info, Context context, String prefsName) {
    title = info.getTitle();
    description = info.getDescription();
    link = info.getLink();
    reminderInterval = info.getReminderInterval();

    // The reminder clock restarts when the incoming notice is mandatory or its type changed, so a
    // newly suggested notice is showable at once.
    if (info.getType().equals("mandatory") || !info.getType().equals(type)) {
      lastRemind = -1;
    }

    type = info.getType();
    lastVersion = info.getLastVersion();
    save(context, prefsName);
  }

  public void updateLastRemind(Context context, String prefsName) {
    // Persists only last_remind; other fields keep whatever was last saved.
    SharedPreferences preferences = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
    lastRemind = System.currentTimeMillis();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong("MXMUpdate.last_remind", lastRemind);
    editor.commit();
  }
}
