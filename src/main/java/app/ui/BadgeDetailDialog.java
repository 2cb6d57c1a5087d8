/*
 * Shows the details of one badge in a dialog, using the badge and user that show() parcels into
 * the arguments. onCreateDialog fills in the name, the instructions, an optional description and a
 * date. It then picks one of three states: another user's profile, the viewer's own badge that is
 * locked (hasNoKey), or the viewer's own unlocked badge. The click handler repeats the same
 * three-way test to choose its action: dismiss, open the badge's deeplink, or download the share
 * card on the application's IO executor, save it, start a share and post back to the main thread
 * to dismiss. navigatedAway carries the deeplink case over to onResume, so the dialog closes when
 * the user returns.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.MXMCrowdBadge;
import com.landalor.android.model.MXMCrowdUser;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BadgeDetailDialog extends BaseDialogFragment {

    /**
     * Set only after the deeplink activity is started from the click handler; onResume reads it so
     * that coming back to this screen closes the dialog instead of showing it again.
     */
    private boolean navigatedAway = false;

    /**
     * The keys "badge" and "user" must match the ones onCreateDialog and the share task read back
     * from getArguments().
     */
    public static void show(FragmentManager fm, MXMCrowdBadge badge, MXMCrowdUser user) {

        Bundle args = new Bundle();
        args.putParcelable("badge", badge);
        args.putParcelable("user", user);

        BadgeDetailDialog dialog = new BadgeDetailDialog();
        dialog.setArguments(args);
        dialog.show(fm,"BadgeDetailDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets back presses and outside touches close the dialog, in addition to the explicit
        // dismiss paths in the click handler.
        setCancelable(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is false on the first resume, so only a resume that follows deeplink navigation
        // dismisses.
        if (navigatedAway) {
            dismissDialog();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_MXM);
        dialog.setContentView(R.layout.dialog_badge_detail);

        final MXMCrowdBadge badge = getArguments().getParcelable("badge");
        final MXMCrowdUser user = getArguments().getParcelable("user");

        if (badge != null) {
            Typeface fontRegular = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());
            Typeface fontMedium = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity());

            final ImageView logo = (ImageView) dialog.findViewById(R.id.badge_detail_logo);
            final ImageView lock = (ImageView) dialog.findViewById(R.id.badge_detail_lock);
            final TextView name = (TextView) dialog.findViewById(R.id.badge_detail_name);
            final TextView instructions = (TextView) dialog.findViewById(R.id.badge_detail_instructions);
            final TextView description = (TextView) dialog.findViewById(R.id.badge_detail_description);
            final LinearLayout buttonContainer = (LinearLayout) dialog.findViewById(R.id.badge_detail_button_container);
            final TextView button = (TextView) dialog.findViewById(R.id.badge_detail_button);
            final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.badge_detail_progress);
            final TextView date = (TextView) dialog.findViewById(R.id.badge_detail_date);

            name.setTypeface(fontMedium);
            name.setText(badge.getName());

            instructions.setTypeface(fontRegular);
            instructions.setText(badge.getInstructions());

            Drawable drawable;

            // The description is shown only for badges that are not locked and have text,
            // otherwise it keeps its layout visibility; newlines become spaces, so "Line one\nLine
            // two" shows as "Line one Line two".
            if (!badge.hasNoKey() && !TextUtils.isEmpty(badge.getDescription())) {
                description.setTypeface(fontRegular);
                description.setText(badge.getDescription().replace("\n", " "));
                description.setVisibility(View.VISIBLE);
            }

            date.setTypeface(fontRegular);

            // Tints the spinner white, because it replaces the button text on the button
            // background while the share card downloads.
            progress.getIndeterminateDrawable().setColorFilter(ColorUtils.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);

            // Ownership is tested first, so another user's badge always gets the plain placeholder
            // and no date, whatever its lock state.
            if (!user.isMine()) {
                // Not the user's own profile
                button.setText(getString(R.string.profile_gamification_badge_locked_cta));
                drawable = ColorUtils.getDrawable(getContext(), R.drawable.placeholder_badge);
                date.setVisibility(View.GONE);
            } else if (badge.hasNoKey()) {
                // Locked badge
                ColorMatrix matrix = new ColorMatrix();
                // Saturation 0 drains all color from the logo, and the alpha below fades it so the
                // lock icon stands out.
                matrix.setSaturation(0);
                logo.setColorFilter(new ColorMatrixColorFilter(matrix));  // Grayscale
                logo.setAlpha(.35f); // 35%
                lock.setVisibility(View.VISIBLE);
                // The button label depends on whether a deeplink exists, which matches the click
                // handler: it opens the deeplink only when the deeplink is non-empty.
                button.setText(getString(TextUtils.isEmpty(badge.getDeeplink()) ? R.string.profile_gamification_badge_locked_cta : R.string.profile_gamification_badge_locked_deep_link_cta));
                date.setText(getString(R.string.profile_gamification_badge_locked));
                drawable = ColorUtils.getDrawable(getContext(), R.drawable.placeholder_badge_locked);
            } else {
                // Badge unlocked state
                button.setText(getString(R.string.profile_gamification_badge_cta));

                Long timestamp = badge.getLastUpdatedTimestamp();
                if (timestamp != null) {
                    // The timestamp is treated as milliseconds since the epoch and formatted in
                    // the default locale as day without padding, abbreviated month and four-digit
                    // year; when it is null the date view keeps its layout text.
                    String dateString = new SimpleDateFormat("d MMM yyyy").format(new Date(timestamp));

                    date.setText(getString(R.string.profile_gamification_badge_unlocked_date, dateString));
                }

                drawable = ColorUtils.getDrawable(getContext(), R.drawable.placeholder_badge);
            }

            if (drawable != null) {
                // mutate() gives this drawable its own state, so tinting it with the badge color
                // does not recolor other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(badge.getColorValue(), PorterDuff.Mode.SRC_ATOP);
            }

            logo.setImageDrawable(drawable);

            // Picasso shows the tinted placeholder until the large image loads, and keeps it if
            // the load fails; fit() waits for the view to be measured before sizing the request.
            Picasso.with(getContext())
                    .load(badge.getImageUrlLarge())
                    .placeholder(drawable)
                    .fit().centerCrop()
                    .into(logo);

            buttonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same branch order as in the display code above, so the action always matches
                    // the label shown on the button.
                    if (!user.isMine()) {
                        dismissDialog();
                    } else if (badge.hasNoKey()) {
                        if (!TextUtils.isEmpty(badge.getDeeplink())) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(badge.getDeeplink()));
                            getActivity().startActivity(intent);
                            // The dialog stays open here; onResume dismisses it when the user
                            // comes back.
                            navigatedAway = true;
                        } else {
                            dismissDialog();
                        }
                    } else {
                        // Badge unlocked state
                        final Activity activity = getActivity();
                        final Context appContext = activity.getApplicationContext();
                        // Orientation stays locked until the main-thread post below unlocks it, so
                        // the activity captured here is not recreated by a rotation while the task
                        // still uses it.
                        ViewUtils.lockOrientationToCurrent(activity);

                        // Pins the container to its measured size so it does not shrink when the
                        // text is hidden and the smaller spinner is shown.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
                        params.width = buttonContainer.getMeasuredWidth();
                        params.height = buttonContainer.getMeasuredHeight();

                        // Update button layout, disable click, and set progress visible
                        buttonContainer.setClickable(false);
                        buttonContainer.setLayoutParams(params);
                        button.setVisibility(View.GONE);
                        progress.setVisibility(View.VISIBLE);

                        ((MxmApplication) getContext().getApplicationContext()).getIoExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Download share card
                                Bitmap shareCard = null;
                                try {
                                    // Picasso's get() blocks, which is why this runs on the IO
                                    // executor; an IOException leaves shareCard null, which skips
                                    // saving and leads to the error toast.
                                    shareCard = Picasso.with(appContext).load(badge.getShareCardUrl()).get();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Stays false for every failure below, and only the share call's
                                // return value can set it to true.
                                boolean result = false;

                                // Save share card and start share intent
                                if (shareCard != null) {
                                    try {
                                        Context context = activity;
                                        // hashCode() here belongs to the anonymous Runnable, so
                                        // the saved file is named after this task object.
                                        String fileName = String.valueOf(hashCode());
                                        String path = ShareUtils.saveBitmap(context, fileName, true, shareCard);
                                        Uri uri = ShareUtils.getFileUriFromPath(context, path);

                                        MXMCrowdBadge badge = getArguments().getParcelable("badge");
                                        // Character.toChars turns code point 0x1F3C6 into a
                                        // surrogate pair, because it lies outside the Basic
                                        // Multilingual Plane and does not fit in one char.
                                        String shareMessage = getString(R.string.crowd_reward_badge_share_message,
                                                badge.getName(), new String(Character.toChars(0x1F3C6)));

                                        result = ShareUtils.shareImage((Activity) context, 543, null, shareMessage, uri);

                                        // Log Analytics
                                        try {
                                            // Logging has its own try, so an analytics failure is
                                            // printed without changing result.
                                            Bundle analyticsParams = new Bundle();
                                            analyticsParams.putString("badge", badge.getName());
                                            analyticsParams.putString("source", "profile");
                                            AnalyticsHelper.logEvent("reward_badge_share", analyticsParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                        // Any failure while saving or sharing leaves result false,
                                        // which produces the toast below.
                                        e.printStackTrace();
                                    }
                                }

                                // Copied into a final local so that the main-thread Runnable can
                                // capture it.
                                final boolean shareResult = result;

                                // The toast, the orientation unlock and the dismiss touch UI, so
                                // they are posted to the main looper; the dialog closes on success
                                // and on failure.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!shareResult) {
                                            Toast.makeText(appContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                                        }

                                        ViewUtils.unlockOrientation(activity);
                                        dismissDialog();
                                    }
                                });
                            }
                        });
                    }
                }
            });

            // Rounded background with separate normal and pressed colors, giving the clickable
            // container visible press feedback.
            ViewUtils.setBackgroundCompat(buttonContainer, new RoundedButtonDrawable.Builder(getContext())
                    .setNormalColorRes(R.color.profile_gamification_badge_cta)
                    .setPressedColorRes(R.color.profile_gamification_badge_cta_pressed)
                    .build());
        }

        // When the badge argument is null, the dialog is returned with the bare layout and no
        // click handler.
        return dialog;
    }

}
