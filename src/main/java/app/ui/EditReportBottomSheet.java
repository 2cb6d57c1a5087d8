/*
 * Shows a bottom sheet summarizing a list of feedback reports: a plural title with the report
 * count, up to three round avatars of the reporting users, and two buttons. show creates a new
 * sheet, hands it the feedbacks and listener, and adds it to the activity's support
 * FragmentManager. setupDialog then builds the content, or closes the sheet at once if no
 * feedbacks were set. Either button calls its listener method at most once per sheet, clears the
 * listener and dismisses the sheet.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EditReportBottomSheet extends BaseBottomSheetDialog {
    private EditReportListener listener;
    private List<MXMCoreFeedback> feedbacks;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Safety check on feedbacks.
        if (feedbacks == null) {
            // The list lives only in a field set by show, so a sheet created any other way, such
            // as when the framework recreates it, has none and is closed before any view is built.
            dismissDialog();
            return;
        }

        View contentView = View.inflate(getContext(),
                R.layout.fragment_edit_report_bottom_sheet, null);

        // Add the content.
        dialog.setContentView(contentView);

        dialog.setCanceledOnTouchOutside(false);

        Context context = contentView.getContext();
        final SpacedTextView viewTheReports = (SpacedTextView) contentView.findViewById(R.id.view_reports_tv);

        int color = ColorUtils.getColor(context, R.color.dark_sky_blue);
        // Gives the button a background with 8dp rounded corners whose pressed state uses a darker
        // shade of the same colour.
        ViewUtils.setBackgroundCompat(viewTheReports, new RoundedButtonDrawable.Builder(context)
                .setNormalColor(color)
                .setCornerRadius(ViewUtils.dpToPx(8, context))
                .setPressedColor(ViewUtils.darkenColor(color))
                .build());

        viewTheReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReportClicked();
                    // Clearing the listener means a second tap on either button before the
                    // dismissal completes cannot call it again.
                    listener = null;
                }
                dismissDialog();
            }
        });


        SpacedTextView keepEditing = (SpacedTextView) contentView.findViewById(R.id.keep_editing_tv);
        keepEditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onKeepEditingClicked();
                    listener = null;
                }
                dismissDialog();
            }
        });

        SpacedTextView subTitleTextView =
                (SpacedTextView) contentView.findViewById(R.id.subtitle_tv);

        subTitleTextView.setText(context.getText(R.string.edit_reports_bs_subtitle));

        SpacedTextView titleTextView = (SpacedTextView) contentView.findViewById(R.id.title_tv);
        // getQuantityString picks the plural form for the count and also formats the count into
        // it, since size is passed again as the format argument; the result is parsed as HTML.
        int size = feedbacks.size();
        titleTextView.setText(StringHelper.fromHtml(
                context.getResources().getQuantityString(R.plurals.edit_reports_bs_title,
                        size, size)));

        TintedImageView iv1 = (TintedImageView) contentView.findViewById(R.id.user_one_iv);
        TintedImageView iv2 = (TintedImageView) contentView.findViewById(R.id.user_two_iv);
        TintedImageView iv3 = (TintedImageView) contentView.findViewById(R.id.user_three_iv);

        View container1 = contentView.findViewById(R.id.user_one_container);
        View container2 = contentView.findViewById(R.id.user_two_container);

        // The third image and both containers start hidden; the loop below shows each one it
        // fills.
        iv3.setVisibility(View.GONE);
        container2.setVisibility(View.GONE);
        container1.setVisibility(View.GONE);

        // Walks indexes 2, 1, 0 and maps the feedback count to slots. One feedback puts user 0 in
        // iv3; two put user 1 in iv3 and user 0 in iv2 with container2; three or more put users 2,
        // 1 and 0 in iv3, in iv2 with container2, and in iv1 with container1. Feedbacks past the
        // third are not shown, with none every slot stays hidden, and iv3 never gets a container
        // background.
        for (int index = 2; index > -1; index--) {
            TintedImageView currentImageView = null;
            View currentContainer = null;

            switch (feedbacks.size()) {
                case 0: {
                    break;
                }
                case 1: {
                    currentImageView = iv3;
                    break;
                }
                case 2: {
                    switch (index) {
                        case 0: {
                            currentImageView = iv2;
                            currentContainer = container2;
                            break;
                        }
                        case 1: {
                            currentImageView = iv3;
                            currentContainer = null;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                default: {
                    //three or more
                    switch (index) {
                        case 0: {
                            currentImageView = iv1;
                            currentContainer = container1;
                            break;
                        }
                        case 1: {
                            currentImageView = iv2;
                            currentContainer = container2;
                            break;
                        }
                        case 2: {
                            currentImageView = iv3;
                            currentContainer = null;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
            }


            // Skips indexes beyond the list, so with one feedback only index 0 reaches the iv3
            // that case 1 picks for every index.
            if (feedbacks.size() > index) {
                MXMCoreFeedback feedback = feedbacks.get(index);
                MXMCrowdUser crowdUser = feedback.getCrowdUser();
                LetterAvatarDrawable letterAvatarDrawable = LetterAvatarDrawable.builder(context)
                        .setLetters(crowdUser.getInitials())
                        .setColor(crowdUser.getRankColor())
                        .build();

                if (currentImageView != null) {
                    // The letter avatar shows at once and remains as the Picasso placeholder until
                    // the profile photo loads, cropped to a circle.
                    currentImageView.setImageDrawable(letterAvatarDrawable);

                    Picasso.with(context)
                            .load(crowdUser.getProfilePhotoUrl())
                            .placeholder(letterAvatarDrawable)
                            .fit()
                            .centerCrop()
                            .transform(new CircleTransformOptions().setCircle(true).build())
                            .into(currentImageView);

                    currentImageView.setVisibility(View.VISIBLE);
                }

                if (currentContainer != null) {
                    // Each container gets a white background with 17dp rounded corners before it
                    // appears.
                    ViewUtils.setBackgroundCompat(currentContainer, new RoundedButtonDrawable.Builder(context)
                            .setNormalColorRes(R.color.white)
                            .setCornerRadius(ViewUtils.dpToPx(17, context))
                            .build());
                    currentContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    @Override
    public MenuType getMenuType() {
        return null;
    }


    public void show(android.support.v4.app.FragmentActivity activity, List<MXMCoreFeedback> feedbacks, EditReportListener listener) {

        // A null activity makes this do nothing; the sheet is added with its simple class name as
        // the fragment tag.
        if (activity != null) {
            EditReportBottomSheet editReportBottomSheet = new EditReportBottomSheet();
            editReportBottomSheet.setFeedbacks(feedbacks);
            editReportBottomSheet.setListener(listener);
            editReportBottomSheet
                    .show(activity.getSupportFragmentManager(), EditReportBottomSheet.class.getSimpleName());
        }
    }

    private void setFeedbacks(List<MXMCoreFeedback> feedbacks) {
        this.feedbacks = feedbacks;
    }

    private void setListener(EditReportListener listener) {
        this.listener = listener;
    }


    public interface EditReportListener {
        void onReportClicked();

        void onKeepEditingClicked();
    }
}
