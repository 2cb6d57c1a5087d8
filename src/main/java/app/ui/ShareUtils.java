/*
 * Groups static helpers for sharing images, saving and locating image files, persisting lyric and
 * translation drafts, reading device state and opening tracks or settings. Image sharing runs
 * through shareImageTo, which checks installation and then either shows the Facebook native share
 * dialog or starts an intent from buildShareIntent; getShareTargets reuses buildShareIntent as a
 * probe and ranks the activities it resolves. Drafts go through saveTrackDraft, which first makes
 * sure a row for the track exists and then writes a JSON string into one column of the drafts URI,
 * and getTrackJson reads that column back. Process-wide state is limited to the cached Spotify
 * check and the fixed priority list of share packages.
 */
package app.ui;

import android.support.v4.content.FileProvider;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.landalor.android.model.EditTranslationLineWrapper;
import com.landalor.android.model.MXMCoreFavouriteTrack;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTranslation;
import com.landalor.android.model.ModelTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.facebook.share.widget.ShareDialog;

public class ShareUtils extends AppHelper {

    /**
     * Cache pair for isSpotifyInstalled: spotifyInstalled is only meaningful once spotifyChecked
     * is true, and the cache lasts for the process, so a later install or uninstall is not seen.
     */
    private static boolean spotifyChecked;
    private static boolean spotifyInstalled;

    /**
     * Array order is rank: a package at a lower index sorts earlier in getShareTargets, and
     * packages not listed come after all listed ones.
     */
    private static String[] PRIORITY_SHARE_PACKAGES;

    static {
        PRIORITY_SHARE_PACKAGES = new String[]{
            "com.instagram.android",
            "com.facebook.katana",
            "com.whatsapp",
            "com.facebook.orca",
            "com.twitter.android",
            "com.google.android.apps.plus",
            "jp.naver.line.android",
            "com.bbm",
            "com.google.android.apps.photos",
            "com.android.mms",
            "com.tencent.mm",
            "com.snapchat.android",
            "org.telegram.messenger",
            "com.google.android.talk",
            "com.viber.voip",
            "com.pinterest",
            "com.tumblr",
            "kik.android"
        };
    }

    /**
     * Checks if Spotify is installed. The result is cached after the first check.
     *
     * @param context a context to resolve the package and check if it's installed
     * @return true if Spotify is installed, false otherwise
     */
    public static boolean isSpotifyInstalled(Context context) {
        if (spotifyChecked) {
            return spotifyInstalled;
        }
        // The result is stored before the flag is set, so a reader that sees spotifyChecked true
        // also sees the stored result.
        spotifyInstalled = MusicPlayer.SPOTIFY.isInstalled(context);
        spotifyChecked = true;
        return spotifyInstalled;
    }

    public static boolean isScrobblerReceived(Context context) {
        try {
            // Returns false when the preference was never written or when reading throws.
            SharedPreferences sp = context.getSharedPreferences("com.landalor.android.ui.phone.FloatingInfoActivity.Spotify", ConfigManager.getPrefsMode());
            return sp.getBoolean("com.landalor.android.ui.phone.FloatingInfoActivity.Spotify.SCROBBLER_RECEIVED", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setScrobblerReceived(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("com.landalor.android.ui.phone.FloatingInfoActivity.Spotify", ConfigManager.getPrefsMode());
            // commit writes synchronously; its boolean result is not checked.
            sp.edit().putBoolean("com.landalor.android.ui.phone.FloatingInfoActivity.Spotify.SCROBBLER_RECEIVED", true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty package name leaves the choice of viewer to the system. Returns true as soon as
     * startActivity returns without throwing, and false for a null activity or any exception,
     * including no matching viewer.
     */
    public static boolean viewImageWith(Activity activity, String packageName, Uri uri) {
        if (activity == null) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Uri getFileUriFromPath(Context ctx, String path) {
        try {
            // A null path makes the File constructor throw, which is caught here and turns into
            // null.
            return getFileUri(ctx, new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Uri getFileUri(Context ctx, File file) {
        if (ctx == null) {
            return null;
        }
        try {
            if (!file.exists()) {
                return null;
            }
            // Returns null for a missing file; FileProvider throws for a file outside its
            // configured paths, which is also caught and turns into null. The authority must match
            // the provider declared for this app.
            return FileProvider.getUriForFile(ctx, "com.landalor.android.lyrify.fileprovider", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shares an image to the given target package.
     *
     * @param activity      an activity to perform the share intent
     * @param requestCode   the requestCode that will be given as argument of the onActivityResult method
     * @param targetPkgName a package name of the application the image will be shared to
     * @param message       a text shared along with the image
     * @param uri           the uri of the image
     * @return true if the share was started, false otherwise
     */
    public static boolean shareImage(Activity activity, int requestCode, String targetPkgName, String message, Uri uri) {
        // Passing a null class name makes buildShareIntent target the package rather than one
        // activity.
        return shareImageTo(activity, requestCode, targetPkgName, null, message, uri);
    }

    /**
     * Shares an image to the selected target. Facebook is served through the native share dialog.
     *
     * @param activity        an activity to perform the share intent
     * @param requestCode     the requestCode that will be given as argument of the onActivityResult
     *                        method
     * @param targetPkgName   a package name of the application the image will be shared to
     * @param targetClassName a class name of the activity the image will be shared to
     * @param message         a text shared along with the image
     * @param uri             the uri of the image
     * @return true if the target package is installed and no exceptions occurred,
     * false otherwise
     */
    public static boolean shareImageTo(Activity activity, int requestCode, String targetPkgName, String targetClassName, String message, Uri uri) {

        // Check if the package is installed otherwise return
        if (!isAppInstalled(activity, targetPkgName)) {
            return false;
        }

        try {
            // Facebook is served by ShareDialog in native mode instead of an intent, so
            // requestCode is not used on this path and true only means the dialog was shown.
            if ("com.facebook.katana".equals(targetPkgName)) {
                SharePhoto photo = new SharePhoto.Builder()
                    .setImageUrl(uri)
                    .setCaption(message)
                    .setUserGenerated(true).build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo).build();

                ShareDialog dialog = new ShareDialog(activity);

                dialog.show(content, ShareDialog.Mode.NATIVE);
            } else {
                // The result comes back to the activity's onActivityResult with requestCode; any
                // exception while building or starting is caught and gives false.
                activity.startActivityForResult(buildShareIntent(activity, targetPkgName, targetClassName, message, uri), requestCode);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Build an intent to share an image to a target package and class name
     *
     * @param ctx           the context used to grant the uri permissions
     * @param targetPkgName a package name of the target; if empty, every matching activity gets the
     *                      uri permissions
     * @param targetClaName the activity of the package that receives the image
     * @param message       a message that is added to the intent. can be null
     * @param uri           the uri of the image
     * @return the share intent, or null if the package is not installed or an error occurred
     */
    private static Intent buildShareIntent(final Context ctx, final String targetPkgName, final String targetClaName, final String message, final Uri uri) {

        // Check if the package is installed
        if (!isAppInstalled(ctx, targetPkgName)) {
            return null;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);

        try {
            String mimeType = "image/*";

            if (uri.toString().endsWith(".jpg")) {
                mimeType = "image/jpeg";
            }

            intent.setType(mimeType);

            // A class name wins over a package alone; with both empty the intent stays implicit
            // and any matching app can receive it.
            if (!TextUtils.isEmpty(targetPkgName) && !TextUtils.isEmpty(targetClaName)) {
                intent.setClassName(targetPkgName, targetClaName);
            } else if (!TextUtils.isEmpty(targetPkgName)) {
                intent.setPackage(targetPkgName);
            }

            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // A null message is stored as a null extra, so receivers get no text.
            intent.putExtra(Intent.EXTRA_TEXT, message);

            try {
                // Grants apply only to content URIs; file URIs get no flags. When there is no
                // target package, the intent is resolved and every matching package is granted, so
                // type and target must already be set at this point.
                if (uri.toString().startsWith("content://")) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    if (!TextUtils.isEmpty(targetPkgName)) {
                        ctx.grantUriPermission(targetPkgName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        grantUriPermissionToActivities(ctx, uri, intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // From Jelly Bean on, grant flags on an intent cover the URIs in its ClipData, so
            // attaching the stream here lets the receiver read it through the flags set above.
            if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                ClipData clip = new ClipData("LyricsCard",
                    new String[]{
                        mimeType
                    },
                    new ClipData.Item(uri));
                intent.setClipData(clip);
            }

            return intent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Grants read and write access to every package with an activity that resolves the intent in
     * the default category; it is used when the exact receiver is not known in advance.
     */
    public static void grantUriPermissionToActivities(final Context ctx, final Uri uri, final Intent intent) {
        PackageManager pm = ctx.getPackageManager();
        final List<ResolveInfo> intentQueryResult = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resovleInfo : intentQueryResult) {
            ctx.grantUriPermission(resovleInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static List<ResolveInfo> getShareTargets(Activity activity) {
        final PackageManager pm = activity.getPackageManager();
        final Intent intent = buildShareIntent(activity, null, null, "", Uri.parse("file://" + getStorageFolder(activity, false).getAbsolutePath() + "test.png"));
        List<ResolveInfo> res = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Listed packages come first in list order, for example Instagram at index 0 before
        // WhatsApp at index 2 since 0 - 2 is negative; unlisted ones follow, sorted by label
        // ignoring case. Two activities of the same listed package compare equal, and
        // Collections.sort is stable, so they keep their query order.
        Collections.sort(res, new Comparator<ResolveInfo>() {

            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                return compareResolveInfo(lhs, rhs);
            }

            public int compareResolveInfo(ResolveInfo lhs, ResolveInfo rhs) {
                int lhsPriority = -1;
                int rhsPriority = -1;
                // The loop runs the whole list without breaking; each listed name is distinct, so
                // each side matches at most one index.
                for (int i = 0; i < PRIORITY_SHARE_PACKAGES.length; i++) {
                    String priorityVal = PRIORITY_SHARE_PACKAGES[i];
                    String pkgName = lhs.activityInfo.packageName;
                    if (priorityVal.equals(pkgName)) {
                        lhsPriority = i;
                    }
                    pkgName = rhs.activityInfo.packageName;
                    if (priorityVal.equals(pkgName)) {
                        rhsPriority = i;
                    }
                }
                if (lhsPriority != -1 && rhsPriority == -1) {
                    return -1;
                } else if (lhsPriority == -1 && rhsPriority != -1) {
                    return 1;
                } else if (lhsPriority != -1 && rhsPriority != -1) {
                    return lhsPriority - rhsPriority;
                }
                return lhs.loadLabel(pm).toString().compareToIgnoreCase(rhs.loadLabel(pm).toString());
            }

        });
        return res;
    }

    public static String saveBitmap(Context ctx, String fileName, boolean external, Bitmap bitmap) {
        // A null subfolder makes saveBitmapToFolder write into the cache folder.
        return saveBitmapToFolder(ctx, null, fileName, external, bitmap);
    }

    /**
     * Saves the bitmap as a JPEG in the given subfolder of the storage folder, or in the cache
     * folder if no subfolder is given. A timestamped file name is used if none is given.
     *
     * @return the absolute path of the saved file, or null on failure
     */
    public static String saveBitmapToFolder(Context ctx, String subFolder, String fileName, boolean external, Bitmap bitmap) {
        File file = null;

        if (TextUtils.isEmpty(fileName)) {
            // get the now time
            long nowLong = System.currentTimeMillis();
            // The quoted literal gives names like IMG_ followed by date and time digits; ".jpg" is
            // appended later, and two saves in the same second produce the same name and overwrite
            // each other.
            Format sdf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
            fileName = sdf.format(new Date(nowLong));
        }

        // check if the sd card is mounted
        if (!external || android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {

            File storage;
            if (TextUtils.isEmpty(subFolder)) {
                storage = getCacheFolder(ctx, external);
            } else {
                // mkdir creates only this last level; the parent comes from getStorageFolder,
                // which tries to create it.
                storage = new File(getStorageFolder(ctx, external), subFolder);

                if (!storage.exists()) {
                    storage.mkdir();
                }
            }

            // getExternalCacheDir returns null when external storage is unavailable, and
            // getStorageFolder returns null on an exception.
            if (storage == null) {
                return null;
            }

            file = new File(storage, fileName + ".jpg");

            try {
                // The false argument truncates an existing file of the same name instead of
                // appending.
                FileOutputStream fos = new FileOutputStream(file, false);

                try {
                    // Quality 100 keeps the most detail; on failure the partly written file is
                    // removed so no broken image stays on disk.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                        file.delete();
                        return null;
                    }

                    fos.flush();
                } finally {
                    // Runs whether compress succeeds, fails or throws, so the stream is closed on
                    // every path; IOExceptions are then caught and give null.
                    fos.close();
                }

                return file.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        // If the sd card is not mounted put a toast
        Toast.makeText(ctx, ctx.getString(R.string.share_the_love_error_sdcard_notready), Toast.LENGTH_SHORT).show();
        return null;
    }

    public static void scanFile(final Context ctx, final String mimeType, final String path) {
        String pathStr = path.toString();
        // An empty mime type passes null so the scanner infers the type from the file; the
        // application context keeps the scan from holding an activity, and the completion callback
        // does nothing.
        MediaScannerConnection.scanFile(ctx.getApplicationContext(), new String[]{pathStr}, TextUtils.isEmpty(mimeType) ? null : new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                // NOP
            }
        });
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is available from API 20; older releases use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pw.isInteractive();
        } else {
            return pw.isScreenOn();
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {
        // The airplane setting lives in Settings.System before API 17 and in Settings.Global from
        // then on; a missing value reads as 0, meaning off.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
            Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0)
                    != 0 :
            Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0)
                != 0;
    }

    public static File getStorageFolder(Context ctx, boolean external) {
        try {
            // External storage uses a named folder under the storage root, internal uses the app
            // files directory. The folder is returned even if mkdir fails; null comes only from an
            // exception.
            final File storage = external ?
                new File(Environment.getExternalStorageDirectory(), "Musixmatch")
                : ctx.getFilesDir();

            if (!storage.exists()) {
                storage.mkdir();
            }

            return storage;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static File getCacheFolder(Context ctx, boolean external) {
        try {
            // getExternalCacheDir may return null, which callers such as saveBitmapToFolder must
            // handle.
            final File cache = external ?
            ctx.getExternalCacheDir()
                : ctx.getCacheDir();
            return cache;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void openAppSettings(Context ctx) {
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details screen for this app's own package, not for the context's
        // package.
        intent.setData(Uri.fromParts("package", MxmApplication.getAppPackageName(), null));
        ctx.startActivity(intent);
    }

    public static String getPermissionGroupLabel(Context ctx, String permission) {
        final PackageManager pm = ctx.getPackageManager();
        try {
            final PermissionInfo pi = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            final PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_META_DATA);
            // The cast assumes the label is a String; any mismatch is not caught here.
            return (String) pgi.loadLabel(pm);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reached when the permission or its group is unknown, so callers always get a text to
        // show.
        return permission;
    }

    public static boolean isSyncedCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                // Returns true for a null cursor or when reading throws, and otherwise only when
                // the int in column 17 equals 703.
                int synced = cursor.getInt(17);
                return synced == 703;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return true;
    }

    public static String getAlbumsText(Context ctx, int albumsCount) {
        StringBuilder builder = new StringBuilder();
        String template = ctx.getResources().getQuantityText(R.plurals.Nalbums, albumsCount).toString();
        // The shared formatBuilder is cleared before formatting so only this call's output is
        // copied into builder.
        formatBuilder.setLength(0);
        formatter.format(template, albumsCount);
        builder.append(formatBuilder);
        return builder.toString();
    }

    /** The launcher icon of an installed app as an android.resource URI, or null. */
    public static String getPackageIcon(Context ctx, String pkgName) {
        try {
            int icon = ctx.getPackageManager().getApplicationInfo(pkgName, 0).icon;
            // An icon id of 0 means no icon resource and gives null; a missing package throws and
            // also gives null.
            return icon != 0 ? "android.resource://" + pkgName + "/" + icon : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPackageLabel(Context ctx, String pkgName) {
        try {
            final PackageManager pm = ctx.getPackageManager();
            // Returns null when the package is not installed.
            return (String) pm.getApplicationLabel(pm.getApplicationInfo(pkgName, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void clearTrackColumn(Context ctx, MXMCoreTrack track, String where) {
        ContentResolver resolver = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        // Writes an empty string rather than null; getTrackJson then fails to parse it and reports
        // no value.
        values.put(where, "");
        resolver.update(MusixmatchContract.Drafts.getDraftUri(track.getTrackId()), values, null, null);
    }

    public static void saveDraftLyrics(Context ctx, MXMCoreTrack track, Editable s, int keypressedCount) {
        // The lyrics branch of saveTrackDraft reads only the text and key count.
        saveTrackDraft(ctx, track, "track_draft_lyrics", s, keypressedCount, null, null);
    }

    public static void saveDraftTranslation(Context ctx, MXMCoreTrack track, ArrayList<EditTranslationLineWrapper> trackDraftTranslation, MXMTranslation selTrans) {
        // -1 fills the unused key count; the translation branch reads only the lines and selected
        // translation.
        saveTrackDraft(ctx, track, "track_draft_translation", null, -1, trackDraftTranslation, selTrans);
    }

    private static void saveTrackDraft(
        Context ctx, MXMCoreTrack track, String where, Editable s, int keypressedCount, ArrayList<EditTranslationLineWrapper> trackDraftTranslation, MXMTranslation selTrans) {
        try {
            ModelTrack k = new ModelTrack();
            k.setTrack(track);

            ContentResolver resolver = ctx.getContentResolver();
            Cursor c = null;
            try {
                // The draft update below needs the track row to exist, so a count query on the
                // track URI comes first and inserts the track only when the count is 0.
                Uri uri = MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(k.initFields().getTrackId()));
                c = ctx.getContentResolver().query(uri, new String[]{"count(*) AS count"}, null, null, null);
                if (c != null) {
                    // count(*) always yields exactly one row, so moveToFirst here lands on it.
                    c.moveToFirst();
                    if (c.getInt(0) == 0) {
                        // Insert
                        ContentValues values = k.toContentValues(-1L, -1L, -1L, false);
                        // toContentValues may give null, in which case no row is inserted and the
                        // draft update below may affect nothing.
                        if (values != null) {
                            resolver.insert(MusixmatchContract.TracksTable.contentUri, values);
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            JSONObject root = new JSONObject();
            // Any other column name writes an empty object, stored as {}.
            switch (where) {
                case "track_draft_lyrics":
                    root.put("key_pressed_count", keypressedCount);
                    root.put("lyrics", s);
                    break;
                case "track_draft_translation":
                    JSONArray lines = new JSONArray();
                    // The translation branch requires trackDraftTranslation and selTrans to be
                    // non-null; the resulting NullPointerException is not caught here.
                    for (EditTranslationLineWrapper line : trackDraftTranslation) {
                        JSONObject lineRoot = new JSONObject();
                        lineRoot.put("key_pressed_count", line.translationLine.keyPressedCount);
                        lineRoot.put("snippet", line.translationLine.snippet);
                        lineRoot.put("translation", line.translationLine.translation);
                        lines.put(lineRoot);
                    }
                    root.put("track_draft_translation", lines);
                    root.put("translation_language", selTrans.getLanguage());
                    break;
            }

            ContentValues values = new ContentValues();
            values.put(where, root.toString());
            resolver.update(MusixmatchContract.Drafts.getDraftUri(track.getTrackId()), values, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean hasTrackValue(Context ctx, MXMCoreTrack track, String column) {
        JSONObject root = getTrackJson(ctx, track, column);

        // A parsed object prints at least as {}, so any stored valid JSON, even an empty object,
        // counts as a value.
        return root != null && !StringHelper.isBlank(root.toString());
    }

    public static JSONObject getTrackJson(Context ctx, MXMCoreTrack card, String column) {
        JSONObject root = null;
        // Returns null when card or ctx is null, when there is no row, when the column is null, or
        // when its text is not valid JSON, such as the empty string clearTrackColumn writes.
        if (card != null && ctx != null) {
            Cursor cursor = ctx.getContentResolver().query(
                MusixmatchContract.Drafts.getDraftUri(card.getTrackId()),
                new String[]{column}, null, null, null
            );

            try {
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    final String content = cursor
                        .getString(0);
                    if (content != null) {
                        root = new JSONObject(content);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including parse failures.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return root;
    }

    public static void openTermsAndConditions(Context ctx) {
        openUrl(ctx, "http://lyrics-app.example/terms-conditions-apps/");
    }

    /**
     * Unlike AppLauncher.openUrl, this ignores empty URLs, adds no NEW_TASK flag and catches every
     * exception, so a start from a non-Activity context fails quietly.
     */
    public static void openUrl(final Context ctx, final String url) {
        if (ctx == null || TextUtils.isEmpty(url)) {
            return;
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openFavouriteTrack(Context ctx, int position, List<MXMCoreFavouriteTrack> favorites) {
        // Favourites are unwrapped in order, so position indexes the same track in both lists.
        List<MXMCoreTrack> mTracks = new ArrayList<>();
        for (MXMCoreFavouriteTrack track : favorites) {
            mTracks.add(track.getTrack());
        }
        // Falls back to opening the single track only when playback did not start and position
        // lies within the list.
        if (!SpotifyHelper.playTracks(ctx, mTracks, position) && mTracks.size() > position) {
            openTrack(ctx, mTracks.get(position));
        }
    }

    public static void openTrack(Context ctx, MXMCoreTrack track) {
        try {
            // A positive local id plays the track through SpotifyHelper; otherwise the track
            // screen is opened with its ids and the track object.
            if (LongValues.isPositive(track.getLocalTrackId())) {
                SpotifyHelper.playTracks(ctx, new long[]{track.getLocalTrackId()}, 0);
            } else {
                Intent intent = new Intent(ctx, PushNotificationActivity.class);

                if (track.getLocalArtistId() > 0) {
                    intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.getLocalArtistId());
                } else {
                    // -1 marks an unknown artist when the local artist id is not positive.
                    intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L);
                }

                intent.putExtra("ModelTrackMXMIdParam", track.getTrackId());

                // The cast throws if the track is not Parcelable; that exception is caught below
                // and the screen is not opened.
                intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isLowRamDevice(Context ctx) {
        // Before KitKat this check is not available and the method reports false.
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            return am != null && am.isLowRamDevice();
        }

        return false;
    }

    /** The device maker, as push tags use it. */
    public static String getDeviceName(Context context) {
        // The context argument is not used; the value comes from the build constants.
        return android.os.Build.MANUFACTURER;
    }

    /** The device model, as push tags use it. */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }
}
