package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.landalor.android.core.api.config.endpoint.MXMEndPoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptchaUtils {
    /**
     * The ? after "captcha" makes the final a optional; it does not match a literal ?. Group 1
     * takes the rest, including any leading ?.
     */
    public static final Pattern CAPTCHA_PATTERN = Pattern.compile("^mxm://captcha?(.*?)?$");
    protected static String captchaId = null;
    private static Pattern captchaPattern = CAPTCHA_PATTERN;
    private static String scheme = "mxm";

    public static Pattern getPattern() {
        return captchaPattern;
    }

    public static void openCaptchaPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK, needed because the Context may not be an Activity.
        intent.setFlags(268435456);
        // The callback uses the same scheme so the return URL matches the pattern.
        intent.setData(Uri.parse("https://captcha.example/captcha.html?callback_url=" + scheme + "://captcha"));
        context.startActivity(intent);
    }

    public static void saveCaptchaId(Context context, CoreApiClient client, String captchaIdValue) {
        // Held in a static field shared across the process, and written to preferences with apply,
        // which is asynchronous.
        captchaId = captchaIdValue;
        context.getSharedPreferences("CaptchaUtils.SP_NAME", PrefsMode.getMode()).edit().putString("CaptchaUtils.SP_CAPTCHA_ID", captchaId).apply();
        client.setCaptchaId(captchaId);
    }

    public static void loadCaptchaId(Context context) {
        // Only refreshes the static field; the client is not updated here.
        captchaId = context.getSharedPreferences("CaptchaUtils.SP_NAME", PrefsMode.getMode()).getString("CaptchaUtils.SP_CAPTCHA_ID", null);
    }

    // verifies the captcha response off the main thread, then closes the calling activity
    public static void handleCaptchaUrl(final Context context, final CoreApiClient client, final MXMEndPoint endPoint, String url, final CoreApiClient.ParamsModifier modifier) {
        Matcher m = captchaPattern.matcher(url);
        if (m.find()) {
            // A query without "response" passes null to postCaptcha.
            final String response = (String) UrlUtils.parseQueryMap(m.group(1)).get("response");
            // Runs the network call off the caller's thread. Session updates happen on this
            // thread.
            new Thread() {
                @Override
                public void run() {
                    CaptchaResponse cr = client.postCaptcha(context, response, endPoint, modifier);
                    if (cr != null) {
                        if (cr.isSuccess()) {
                            CaptchaUtils.saveCaptchaId(context, client, cr.getCaptchaId());
                            // With no user token, the session is marked invalid even though the
                            // captcha was solved.
                            if (TextUtils.isEmpty(client.getUserToken())) {
                                client.getSession().invalidate();
                            }
                            client.getSession().setAuthRequired(false);
                        } else {
                            client.getSession().setAuthRequired(true);
                        }
                    } else {
                        // A null reply counts as unsolved.
                        client.getSession().setAuthRequired(true);
                    }
                    // Contexts that are not an Activity are left open.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }.start();
        }
    }
}
