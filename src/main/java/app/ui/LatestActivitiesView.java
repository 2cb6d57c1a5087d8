/*
 * Builds a panel that shows who last verified, edited, synced and translated a track. For each
 * activity the constructor asks CrowdMenuHelper for an info object and passes it, with the row's
 * views, to bindSection. bindSection fills in the row, makes it visible and loads the avatar. A
 * tap on a row hands that row's crowd user to the ActivityClickListener given at construction.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.ModelTrack;
import com.squareup.picasso.Picasso;

public class LatestActivitiesView extends LinearLayout {

    /**
     * May be null. It is checked at tap time rather than at construction, so a null listener only
     * makes the rows inert.
     */
    private ActivityClickListener listener;

    public LatestActivitiesView(Context context, ModelTrack track, ActivityClickListener listener) {
        super(context);
        this.listener = listener;

        // The layout is attached to this view, so the findViewById calls below search the inflated
        // layout. The theme wrapper gives the inflated views Theme_Base styling whatever the
        // caller's context theme is.
        LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.Theme_Base))
                .inflate(R.layout.bottom_sheet_latest_activities, this, true);

        ViewGroup selVerifiedLayout = (ViewGroup) findViewById(R.id.bottom_sheet_latest_activities_verified_layout);
        TextView selVerifiedName = (TextView)findViewById(R.id.bottom_sheet_latest_activities_verified_name);
        TextView selVerifiedRank = (TextView)findViewById(R.id.bottom_sheet_latest_activities_verified_rank);
        ImageView selVerifiedImage = (ImageView)findViewById(R.id.bottom_sheet_latest_activities_verified_image);

        ViewGroup selEditedLayout = (ViewGroup) findViewById(R.id.bottom_sheet_latest_activities_edited_layout);
        TextView selEditedName = (TextView)findViewById(R.id.bottom_sheet_latest_activities_edited_name);
        TextView selEditedRank = (TextView)findViewById(R.id.bottom_sheet_latest_activities_edited_rank);
        ImageView selEditedImage = (ImageView)findViewById(R.id.bottom_sheet_latest_activities_edited_image);

        ViewGroup selSyncedLayout = (ViewGroup) findViewById(R.id.bottom_sheet_latest_activities_synced_layout);
        TextView selSyncedName = (TextView)findViewById(R.id.bottom_sheet_latest_activities_synced_name);
        TextView selSyncedRank = (TextView)findViewById(R.id.bottom_sheet_latest_activities_synced_rank);
        ImageView selSyncedImage = (ImageView)findViewById(R.id.bottom_sheet_latest_activities_synced_image);

        ViewGroup selTranslateLayout = (ViewGroup) findViewById(R.id.bottom_sheet_latest_activities_translated_layout);
        TextView selTranslateName = (TextView)findViewById(R.id.bottom_sheet_latest_activities_translated_name);
        TextView selTranslateRank = (TextView)findViewById(R.id.bottom_sheet_latest_activities_translated_rank);
        ImageView selTranslateImage = (ImageView)findViewById(R.id.bottom_sheet_latest_activities_translated_image);

        // Each section is touched only when its info is non-null. Otherwise bindSection returns
        // early and the row keeps the visibility set by the layout.
        CrowdMenuHelper.CrowdInfo verifiedInfo = CrowdMenuHelper.createReviewInfoFor(getContext(), track);
        bindSection(verifiedInfo, selVerifiedLayout, selVerifiedName, selVerifiedRank, selVerifiedImage);

        CrowdMenuHelper.CrowdInfo editedInfo = CrowdMenuHelper.createEditInfoFor(getContext(), track);
        // When the same crowd user did both the review and the edit, only the verified row is
        // bound. This keeps one person from appearing twice.
        if (!CrowdMenuHelper.isSameCrowdUser(verifiedInfo, editedInfo)) {
            // Display edit info only if the user is not the same as last review user
            bindSection(editedInfo, selEditedLayout, selEditedName, selEditedRank, selEditedImage);
        }

        CrowdMenuHelper.CrowdInfo syncInfo = CrowdMenuHelper.createSyncInfoFor(getContext(), track);
        bindSection(syncInfo, selSyncedLayout, selSyncedName, selSyncedRank, selSyncedImage);

        CrowdMenuHelper.CrowdInfo translateInfo = CrowdMenuHelper.createTranslateInfoFor(getContext(), track);
        bindSection(translateInfo, selTranslateLayout, selTranslateName, selTranslateRank, selTranslateImage);
    }

    /**
     * Shows one activity row: it makes the layout visible, wires the tap, sets the name and the
     * title-cased role, then loads the photo. A null crowdInfo leaves every passed view untouched.
     */
    protected void bindSection(final CrowdMenuHelper.CrowdInfo crowdInfo, ViewGroup selLayout, TextView selName, TextView selRank, ImageView selImage) {
        if (crowdInfo == null) return;


        selLayout.setVisibility(VISIBLE);
        // The click handler captures crowdInfo. Each row therefore reports its own user even
        // though all rows share one listener field.
        selLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onUserClick(crowdInfo.getCrowdUser());
                }
            }
        });
        selName.setText(crowdInfo.getDisplayName());
        selRank.setText(StringHelper.toTitleCase(crowdInfo.getRoleLabel()));


        String imageUrl = crowdInfo.getPhotoUrl();
			/*
			 * If a users image is missing or 404 we want to use a placeholder image.
			 */
        CircleTransformOptions opts = new CircleTransformOptions();
        opts.setCircle(true);
        // One drawable covers both the loading placeholder and the error image. The circular
        // avatar therefore falls back to it while the photo loads or if loading fails.
        Drawable placeHolder = crowdInfo.getAvatarDrawable(getContext());
        // TextUtils.isEmpty treats null and "" alike, so a user with no photo URL skips Picasso
        // and shows the placeholder directly.
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(getContext())
                    .load(imageUrl)
                    .fit()
                    .centerCrop()
                    .placeholder(placeHolder)
                    .error(placeHolder)
                    .transform(opts.build())
                    .into(selImage);
        } else {
            selImage.setImageDrawable(placeHolder);
        }
    }

    /**
     * Callback for taps on an activity row. It receives the crowd user of the tapped section.
     */
    public interface ActivityClickListener {
        void onUserClick(MXMCrowdUser user);
    }
}
