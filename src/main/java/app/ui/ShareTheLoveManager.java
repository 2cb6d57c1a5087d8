/*
 * Decides whether to offer a share prompt, shows it, and shares a chosen image to one of four
 * social apps identified by package name. shouldShow and show require the enabled switch, a
 * network connection and at least one of the four apps installed; unless forced, show also needs
 * autoShow, an unset already-shown preference and enough action points. Inside an MxmBaseActivity
 * the prompt is a dialog fragment, which first sets the already-shown flag; other contexts go
 * through ShareTheLoveLauncher. In the dialog a button click starts a Picasso load into a
 * ShareImageTarget, which saves the bitmap to a file and passes its URI to shareToApp. A failed
 * load or share restores the buttons and resets the action points and the flag.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareTheLoveManager {

    /**
     * Serializes the read of the already-shown preference in shouldShow.
     */
    private static final Object LOCK = new Object();

    /**
     * Resource ids of the share text for each app, picked by the dialog's click listener together
     * with the matching package name and image URL.
     */
    private static final int facebookStringId = R.string.share_the_love_fb;
    private static final int twitterStringId = R.string.share_the_love_tw;
    private static final int instagramStringId = R.string.share_the_love_in;
    private static final int googlePlusStringId = R.string.share_the_love_gp;

    /**
     * Checked by shouldShow, show, launchDialog and showDialogFragment; when false none of them
     * shows anything.
     */
    public static boolean enabled = true;

    /**
     * When false, showIfNeeded never shows the prompt; showDialog passes force and skips this
     * check.
     */
    public static boolean autoShow = false;


    /**
     * Returns true only if the prompt is enabled, the network is up, at least one target app is
     * installed, the already-shown flag is unset and the action points reach the threshold; any
     * exception is printed and gives false.
     */
    public static boolean shouldShow(Context context) {

        try {

            // -- Check if is possibile to share with Facebook, Twitter, Instagram, Google Plus

            if (!enabled || context == null || !NetworkUtils.isNetworkConnected(context)) {
                return false;
            }

            final boolean hasFacebook =
                    AppHelper.isAppInstalled(context, "com.facebook.katana");

            final boolean hasTwitter =
                    AppHelper.isAppInstalled(context, "com.twitter.android");

            final boolean hasInstagram =
                    AppHelper.isAppInstalled(context, "com.instagram.android");

            final boolean hasGooglePlus =
                    AppHelper.isAppInstalled(context, "com.google.android.apps.plus");

            // With none of the four apps installed every dialog button would be hidden, so there
            // is nothing to offer.
            if (!hasFacebook && !hasTwitter && !hasInstagram && !hasGooglePlus) {
                return false;
            }

            // ----------------------------

            // -- Check if the user has alreay seen the dialog

            synchronized (LOCK) {
                final SharedPreferences sp = context.getSharedPreferences(
                        "com.landalor.android.util.ShareTheLoveManager.PREF_SHARE_THE_LOVE",
                        ConfigManager.getPrefsMode()
                );
                // The flag is set by showDialogFragment and cleared by resetAlreadyShown after a
                // failed load or share, so only a failure makes the prompt eligible again.
                if (sp.getBoolean("com.landalor.android.util.ShareTheLoveManager.PREF_SHARE_THE_LOVE.PREF_ALREADY_SHOW", false)) {
                    return false;
                }
            }

            // ----------------------------

            // -- Check if the user has collected enough action points to be eligible

            return isEligible(context);

            // ----------------------------

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Forced display with a caller-chosen image; a null image is replaced by a random one.
     */
    public static boolean showDialog(Context context, ShareImage image) {

        return show(context, image, true);

    }

    /**
     * Automatic display: passes no image, so a random one is picked, and leaves the decision to
     * autoShow and shouldShow.
     */
    public static boolean showIfNeeded(Context context) {

        return show(context, null, false);

    }

    /**
     * Returns true once the prompt has been handed to a fragment or the launcher, false when a
     * precondition fails or displaying throws.
     */
    public static boolean show(Context context, ShareImage image, boolean force) {

        // -- Check if is possibile to share with Facebook, Twitter, Instagram or Google Plus

        if (!enabled || context == null || !NetworkUtils.isNetworkConnected(context)) {
            return false;
        }

        final boolean hasFacebook =
                AppHelper.isAppInstalled(context, "com.facebook.katana");

        final boolean hasTwitter =
                AppHelper.isAppInstalled(context, "com.twitter.android");

        final boolean hasInstagram =
                AppHelper.isAppInstalled(context, "com.instagram.android");

        final boolean hasGooglePlus =
                AppHelper.isAppInstalled(context, "com.google.android.apps.plus");

        if (!hasFacebook && !hasTwitter && !hasInstagram && !hasGooglePlus) {
            return false;
        }

        // ----------------------------

        try {

            // Unless forced, only show when enabled automatically and the user is eligible
            if (!force && (!autoShow || !shouldShow(context))) {
                return false;
            }

            if (image == null) {
                image = randomImage(context);
            }

            // randomImage returns null only for a null context, which was already rejected above.
            if (image == null) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // ----------------------------

        final boolean isActivity = context instanceof MxmBaseActivity;

        try {

            if (isActivity) {
                showDialogFragment((MxmBaseActivity) context, image);
            } else {
                launchDialog(context, image);
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // ----------------------------

        return false;
    }

    /**
     * Re-checks the switch, context and network before delegating; it returns silently, so show
     * still reports true when one of these fails here.
     */
    private static void launchDialog(Context context, ShareImage image) {
        if (!enabled || context == null)
            return;

        if (!NetworkUtils.isNetworkConnected(context))
            return;

        ShareTheLoveLauncher.launch(context, image);
    }

    /**
     * Sets the already-shown flag with a synchronous commit before showing, so a later shouldShow
     * sees it even if the dialog is dismissed at once. The image travels as its enum ordinal in
     * the fragment arguments, which the dialog's onCreate reads back; returns false without
     * showing for a disabled switch, null activity or null image.
     */
    public static boolean showDialogFragment(MxmBaseActivity activity, ShareImage image) {
        if (!enabled || activity == null || image == null) {
            return false;
        }

        final SharedPreferences sp = activity.getSharedPreferences(
                "com.landalor.android.util.ShareTheLoveManager.PREF_SHARE_THE_LOVE",
                ConfigManager.getPrefsMode()
        );
        sp.edit()
                .putBoolean("com.landalor.android.util.ShareTheLoveManager.PREF_SHARE_THE_LOVE.PREF_ALREADY_SHOW", true)
                .commit();

        final Bundle args = new Bundle();
        args.putInt("com.landalor.android.util.ShareTheLoveManager.EXTRA_IMAGE_ORDINAL", image.ordinal());

        final ShareTheLoveDialog dialog = new ShareTheLoveDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "com.landalor.android.util.ShareTheLoveManager");

        return true;
    }

    /**
     * Sums eight action point counters and compares the total with 1500: a total of 1499 gives
     * false, 1500 or more gives true.
     */
    public static boolean isEligible(Context context) {

        final int minPoints = 1500;

        final int points =

                ActionPointManager.getMusicIdPoints(context)

                        + ActionPointManager.getFavoriteHitPoints(context)

                        + ActionPointManager.getPlayerLyricsPoints(context)

                        + ActionPointManager.getGenericLyricsPoints(context)

                        + ActionPointManager.getScrobblerPoints(context)

                        + ActionPointManager.getEditLyricsPoints(context)

                        + ActionPointManager.getSearchHitPoints(context)

                        + ActionPointManager.getSyncDonePoints(context);

        return points >= minPoints;
    }

    /**
     * Math.random() * 100 lies in [0, 100) and the remainder modulo the value count gives an index
     * from 0 to 3: a draw of 0.573 gives 57.3, 57.3 % 4 is 1.3, cast to 1, so LOVE_1.
     */
    public static ShareImage randomImage(Context context) {

        if (context == null) {
            return null;
        }

        final ShareImage images[] = ShareImage.values();

        final int index = (int) ((Math.random() * 100) % images.length);

        return images[index];
    }

    /**
     * Clears the already-shown flag so shouldShow can return true again once the user is eligible;
     * exceptions are printed and ignored.
     */
    private static void resetAlreadyShown(Context context) {

        if (context == null) {
            return;
        }

        try {

            final SharedPreferences sp = context.getSharedPreferences(
                    "com.landalor.android.util.ShareTheLoveManager.PREF_SHARE_THE_LOVE",
                    ConfigManager.getPrefsMode());
            sp.edit()
                    .putBoolean("com.landalor.android.util.ShareTheLoveManager.PREF_SHARE_THE_LOVE.PREF_ALREADY_SHOW", false)
                    .commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the image URI and text to ShareUtils for the given package; only a successful hand-off
     * sends the analytics event, whose label depends on the package. Returns false if ShareUtils
     * reports failure or anything throws.
     */
    private static boolean shareToApp(Activity activity, String packageName, String text, Uri uri) {
        try {
            boolean shared = ShareUtils.shareImage(
                    activity,
                    9865,
                    packageName,
                    text,
                    uri
            );

            if (!shared) {
                return false;
            }

            String eventName = null;

            if (packageName.equals("com.facebook.katana")) {
                eventName = "facebook.all_social";
            } else if (packageName.equals("com.twitter.android")) {
                eventName = "twitter.all_social";
            } else if (packageName.equals("com.instagram.android")) {
                eventName = "instagram.all_social";
            } else if (packageName.equals("com.google.android.apps.plus")) {
                eventName = "googleplus.all_social";
            }

            // A package outside the four leaves eventName null, so no event is sent but true is
            // still returned.
            if (!TextUtils.isEmpty(eventName)) {
                AnalyticsHelper.sendEvent("share_the_love", "share", eventName, null);
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // ----------------------------

    public enum ShareImage {

        /**
         * Each value pairs a bundled preview drawable and a text resource with one image URL per
         * app, in the order fb, tw, in, gp.
         */
        LOVE_0(
                R.drawable.love_0,
                R.string.share_the_love_image_0,
                "http://assets.example/share-the-love/A/facebook%20link.png",
                "http://assets.example/share-the-love/A/twitter.png",
                "http://assets.example/share-the-love/A/Instagram.png",
                "http://assets.example/share-the-love/A/facebook%20link.png"
        ),
        LOVE_1(
                R.drawable.love_1,
                R.string.share_the_love_image_1,
                "http://assets.example/share-the-love/B/facebook%20link.png",
                "http://assets.example/share-the-love/B/twitter.png",
                "http://assets.example/share-the-love/B/Instagram.png",
                "http://assets.example/share-the-love/B/facebook%20link.png"
        ),
        LOVE_2(
                R.drawable.love_2,
                R.string.share_the_love_image_2,
                "http://assets.example/share-the-love/C/facebook%20link.png",
                "http://assets.example/share-the-love/C/twitter.png",
                "http://assets.example/share-the-love/C/Instagram.png",
                "http://assets.example/share-the-love/C/facebook%20link.png"
        ),
        LOVE_3(
                R.drawable.love_3,
                R.string.share_the_love_image_3,
                "http://assets.example/share-the-love/D/facebook%20link.png",
                "http://assets.example/share-the-love/D/twitter.png",
                "http://assets.example/share-the-love/D/Instagram.png",
                "http://assets.example/share-the-love/D/facebook%20link.png"
        );

        /**
         * previewId is shown in the dialog and used as the share image when an app's URL is empty.
         * Values are passed between components by ordinal, so reordering constants changes which
         * image a recreated dialog restores.
         */
        int previewId, stringId;
        String fb, tw, in, gp;

        ShareImage(int previewId, int stringId, String fb, String tw, String in, String gp) {
            this.previewId = previewId;
            this.stringId = stringId;
            this.fb = fb;
            this.tw = tw;
            this.in = in;
            this.gp = gp;
        }

        public int getStringId() {
            return stringId;
        }
    }

    /**
     * Dialog fragment showing the preview image and one button per installed app; its arguments
     * must carry a valid image ordinal, as showDialogFragment sets.
     */
    public static class ShareTheLoveDialog extends BaseDialogFragment {
        /**
         * Maps the clicked button to a text, package and URL, hides the content and starts an
         * asynchronous load into a new ShareImageTarget; clicks from any other view are ignored.
         */
        private class ShareClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {

                final int viewId = view.getId();

                int stringId;
                String packageName;
                String url;

                if (viewId == R.id.dialog_share_the_love_fb) {
                    stringId = facebookStringId;
                    packageName = "com.facebook.katana";
                    url = image.fb;
                } else if (viewId == R.id.dialog_share_the_love_tw) {
                    stringId = twitterStringId;
                    packageName = "com.twitter.android";
                    url = image.tw;
                } else if (viewId == R.id.dialog_share_the_love_instagram) {
                    stringId = instagramStringId;
                    packageName = "com.instagram.android";
                    url = image.in;
                } else if (viewId == R.id.dialog_share_the_love_gplus) {
                    stringId = googlePlusStringId;
                    packageName = "com.google.android.apps.plus";
                    url = image.gp;
                } else {
                    return;
                }

                hideContent();

                final String text = getString(stringId);


                // Kept in a field so onDismiss can cancel a load still in flight.
                shareTarget = new ShareImageTarget(packageName, text);

                final RequestCreator requestCreator;
                // An empty URL falls back to the bundled preview drawable.
                if (TextUtils.isEmpty(url)) {
                    requestCreator = Picasso.with(getActivity()).load(image.previewId);
                } else {
                    requestCreator = Picasso.with(getActivity()).load(Uri.parse(url));
                }

                requestCreator.into(shareTarget);
            }
        }

        /**
         * Receives the loaded share image, saves it to a file and shares it, or restores the
         * dialog on cancel or failure.
         */
        class ShareImageTarget implements com.squareup.picasso.Target {

            private String packageName;
            private String shareName;
            /**
             * Set by onDismiss; a bitmap arriving after that only restores the content instead of
             * sharing.
             */
            private boolean cancelled = false;

            public ShareImageTarget(String packageName, String shareName) {
                this.packageName = packageName;
                this.shareName = shareName;
            }


            public void cancel() {
                this.cancelled = true;
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    if (!cancelled) {
                        // The cache file name is a fixed prefix plus the current time formatted to
                        // the minute.
                        final String cacheFileName = new SimpleDateFormat("yyyyMMddHHmm")
                                .format(new Date(System.currentTimeMillis()));

                        final String filePath = ShareUtils.saveBitmap(
                                getActivity(), "sharethelove-" + cacheFileName, false, bitmap
                        );

                        Uri fileUri = null;
                        if (!TextUtils.isEmpty(filePath)) {
                            fileUri = ShareUtils.getFileUriFromPath(getActivity(), filePath);
                        }

                        // If saving fails or no URI results, nothing is shared but the dialog is
                        // still dismissed below.
                        if (fileUri != null) {
                            final boolean success = shareToApp(
                                    getActivity(),
                                    packageName,
                                    shareName,
                                    fileUri
                            );

                            // A refused share is handled like a load failure: content restored,
                            // error toast shown, counters and flag reset; the dialog is then
                            // dismissed anyway.
                            if (!success) {
                                onBitmapFailed(null);
                            }
                        }

                        // dismissAllowingStateLoss avoids the exception a plain dismiss throws
                        // when the callback arrives after the activity has saved its state.
                        dismissAllowingStateLoss();
                    } else {
                        showContent();
                    }

                    shareTarget = null;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

                try {

                    if (getActivity() == null) {
                        return;
                    }

                    showContent();

                    Toast.makeText(getActivity(), R.string.share_the_love_err_connection, Toast.LENGTH_SHORT).show();

                    // Reset the action points and the already-shown flag
                    ActionPointManager.resetCounters(getActivity());
                    resetAlreadyShown(getActivity());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                shareTarget = null;
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        }

        private ImageView previewImage;
        private ImageView facebookButton, twitterButton, googlePlusButton, instagramButton;
        private ProgressBar loader;
        private TextView label;
        private ViewGroup buttonLayout;
        private ViewGroup imageLayout;

        /**
         * Non-null only while a share image load is pending; cleared by the target's callbacks.
         */
        private ShareImageTarget shareTarget;
        /**
         * Cleared once the preview load succeeds or fails.
         */
        private com.squareup.picasso.Callback loadCallback;

        private ShareImage image;

        private ShareClickListener clickListener = new ShareClickListener();

        /**
         * Whether the show analytics event was already sent; saved under mShowLogged so a
         * recreated dialog does not send it twice.
         */
        private boolean shown = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                shown = savedInstanceState.getBoolean("mShowLogged");
            }

            // Indexes values() by the stored ordinal, so the argument must be a valid ordinal as
            // written by showDialogFragment.
            image = ShareImage.values()[getArguments()
                    .getInt("com.landalor.android.util.ShareTheLoveManager.EXTRA_IMAGE_ORDINAL")];
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new Dialog(getActivity(), R.style.Dialog_MXM_ShareTheLove);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.dialog_share_the_love,
                    container, false);

            imageLayout = (ViewGroup) rootView
                    .findViewById(R.id.dialog_share_the_love_image_layout);

            previewImage = (ImageView) imageLayout
                    .findViewById(R.id.dialog_share_the_love_image);

            final int width, height;
            // The preview is a square sized from the shorter screen side: with 1080 by 1920 it is
            // 648 on a large screen, 540 in landscape and 864 in portrait.
            final int size = Math.min(
                    ViewUtils.getScreenWidth(getActivity()),
                    ViewUtils.getScreenHeight(getActivity()));

            if (ViewUtils.isLargeScreen(getActivity())) {
                width = height = (int) (size * 0.6);
            } else {
                width = height =
                        (int) (size * (ViewUtils.isLandscape(getActivity()) ? 0.5 : 0.8));
            }

            previewImage.getLayoutParams().height = height;
            previewImage.getLayoutParams().width = width;

            loader = (ProgressBar) imageLayout
                    .findViewById(R.id.dialog_share_the_love_loader);

            loader.setVisibility(View.VISIBLE);

            label = (TextView) rootView
                    .findViewById(R.id.dialog_share_the_love_label);

            label.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
            label.setText(label.getText().toString().toUpperCase());

            buttonLayout = (ViewGroup) rootView
                    .findViewById(R.id.dialog_share_the_love_btn_layout);

            facebookButton = (ImageView) rootView
                    .findViewById(R.id.dialog_share_the_love_fb);

            facebookButton.setOnClickListener(clickListener);

            // Buttons for apps that are not installed are hidden, so only installed targets can be
            // clicked.
            if (!AppHelper.isAppInstalled(getActivity(), "com.facebook.katana")) {
                facebookButton.setVisibility(View.GONE);
            }

            twitterButton = (ImageView) rootView
                    .findViewById(R.id.dialog_share_the_love_tw);

            twitterButton.setOnClickListener(clickListener);

            if (!AppHelper.isAppInstalled(getActivity(), "com.twitter.android")) {
                twitterButton.setVisibility(View.GONE);
            }

            instagramButton = (ImageView) rootView
                    .findViewById(R.id.dialog_share_the_love_instagram);

            instagramButton.setOnClickListener(clickListener);

            if (!AppHelper.isAppInstalled(getActivity(), "com.instagram.android")) {
                instagramButton.setVisibility(View.GONE);
            }

            googlePlusButton = (ImageView) rootView
                    .findViewById(R.id.dialog_share_the_love_gplus);

            googlePlusButton.setOnClickListener(clickListener);

            if (!AppHelper.isAppInstalled(getActivity(), "com.google.android.apps.plus")) {
                googlePlusButton.setVisibility(View.GONE);
            }

            // The preview always loads the bundled drawable; on success the spinner is hidden, on
            // error the dialog dismisses itself.
            final RequestCreator requestCreator = Picasso.with(getActivity()).load(image.previewId);
            loadCallback = new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess() {
                    loader.setVisibility(View.GONE);
                    loadCallback = null;
                }

                @Override
                public void onError() {
                    loadCallback = null;
                    dismiss();
                }
            };

            requestCreator.into(previewImage, loadCallback);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            try {
                // Window attributes are changed in onResume, once the dialog window exists; a
                // failure is printed and the dialog keeps its default dim.
                final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.dimAmount = 0.8f; // Dim the background
                getDialog().getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final android.app.Activity activity = getActivity();
                if (!shown && activity != null) {
                    AnalyticsHelper.sendEvent("share_the_love", "show", "all_social", null);
                    shown = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDismiss(android.content.DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);

            try {

                if (shareTarget != null) {
                    shareTarget.cancel();
                }

                if (getActivity() != null) {

                    final Intent it = new Intent("com.landalor.android.util.ShareTheLoveManager.ACTION_SHARE_THE_LOVE_DISMISS");
                    it.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(it);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("mShowLogged", shown);
        }

        /**
         * Before Ice Cream Sandwich the views are simply hidden; later versions fade them out and
         * slide the image area down by the measured height of the button's parent. Either way the
         * spinner shows while the share image loads.
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void hideContent() {

            if (ViewUtils.isPreIceCreamSandwich()) {
                previewImage.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
            } else {
                previewImage.animate().alpha(0f).start();
                label.animate().alpha(0f).start();
                buttonLayout.animate().alpha(0f).start();
                imageLayout.animate().translationY(((View) googlePlusButton.getParent()).getMeasuredHeight()).start();
            }

            loader.setVisibility(View.VISIBLE);
        }

        /**
         * Undoes hideContent by setting alpha and translation directly, without animation, and
         * hides the spinner.
         */
        private void showContent() {

            if (ViewUtils.isPreIceCreamSandwich()) {
                previewImage.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            } else {
                previewImage.setAlpha(1f);
                label.setAlpha(1f);
                buttonLayout.setAlpha(1f);
                imageLayout.setTranslationY(0F);
            }

            loader.setVisibility(View.GONE);
        }
    }
}
