/*
 * onTokenGetRequest acts only on the "token.get" method, and only in a debuggable app. A response
 * with status 702 is re-parsed from the text saved earlier. A response with any other status has
 * its raw text written to token_get.obb in the OBB directory. Both helpers log and swallow their
 * own I/O errors, and the caller wraps everything in a catch, so the response flow goes on if this
 * fails.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * In debuggable builds, stores the token.get response in the OBB dir and
 * replays it when the server answers with status 702.
 */
public class TokenGetWorkaround {

    public static void onTokenGetRequest(Context context,
                                         String method,
                                         BaseResponse response,
                                         String responseString
    ) {
        try {
            // The flag is read from the running app's ApplicationInfo, so non-debuggable builds
            // neither save nor replay.
            if ("token.get".equals(method)
                    && 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                if (response.getStatusCodeValue() == 702) {
                    // If nothing was saved, or reading fails, the load returns null and parse
                    // receives that null.
                    response.parse(loadTokenFromObbDir(context));
                } else {
                    saveTokenToObbDir(context, responseString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveTokenToObbDir(Context context, String token) {
        AppLogger.debug("TokenGetWorkaroundHelper", "saveTokenGetToObbDir");
        if (context != null) {
            try {
                File tempFile = new File(context.getObbDir(), "token_get.obb");
                // FileOutputStream truncates the file, so each saved response replaces the last.
                // The writer uses the platform default charset.
                FileOutputStream fos = new FileOutputStream(tempFile);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
                bw.write(token);
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.debug("TokenGetWorkaroundHelper", "saveTokenGetToObbDir " + e.getMessage());
            }
        }
    }

    private static String loadTokenFromObbDir(Context context) {
        AppLogger.debug("TokenGetWorkaroundHelper", "loadTokenGetFromObbDir");
        String loadedToken = null;

        if (context != null) {
            try {
                File tempFile = new File(context.getObbDir(), "token_get.obb");

                FileInputStream fis = new FileInputStream(tempFile);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null){
                    // Every line gets a "\n", so the replayed text always ends with one, and CR-LF
                    // line ends come back as LF.
                    sb.append(line).append("\n");
                }
                br.close();
                loadedToken = sb.toString();

            } catch (Exception e){
                e.printStackTrace();
                AppLogger.debug("TokenGetWorkaroundHelper", "loadTokenGetFromObbDir " + e.getMessage());
            }
        }

        AppLogger.debug("TokenGetWorkaroundHelper", loadedToken != null ? "token loaded" : "no token loaded");
        return loadedToken;
    }
}
