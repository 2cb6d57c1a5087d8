/*
 * Builds the lockscreen main settings screen: it inflates its layout, lifts the header as the
 * content scrolls, sets Roboto fonts on the labels, and sends taps on the avatar, support,
 * feedback, about and promo widget to one shared ClickHandler. The avatar shows the selected
 * account and is redrawn by refreshState, which also runs after any activity result, such as
 * returning from the login or logout screens that an avatar tap opens. ensureContentView has to
 * run before refreshState, because updateAvatar uses avatarView, which is only assigned there.
 */
package com.landalor.android.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.R;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.settings.LockscreenSettingsFragment;
import com.squareup.picasso.Picasso;

import app.ui.UserAccountManager;
import app.ui.AccountType;
import app.ui.AppLauncher;
import app.ui.CircleTransformOptions;
import app.ui.ColorUtils;
import com.squareup.picasso.RequestCreator;
import app.ui.LetterAvatarDrawable;
import app.ui.LoginActivity;
import app.ui.AppLauncher;
import app.ui.MXMLogoutActivity;
import app.ui.MxmApplication;
import app.ui.SupportReportHelper;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;

public class LockscreenMainFragment extends LockscreenSettingsFragment {

    private ScrollView scrollView;
    /**
     * One handler serves every clickable view and picks its action by view id, so a new clickable
     * view also needs its own branch in onClick.
     */
    private ClickHandler clickHandler = new ClickHandler();
    private ViewGroup headerView;
    private ImageView avatarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder()
                .withLayout(R.layout.fragment_lockscreen_main)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        scrollView = (ScrollView) getContentView().findViewById(R.id.scroll_view);
        // The listener reads headerView, which is assigned further down; this works because scroll
        // callbacks only arrive after ensureContentView has returned.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Raise the header gradually while the content scrolls under it
                        float elevation = ViewUtils.dpToPx(4.0F, getContext());
                        // The fraction is scrollY divided by the top of the contentLayout field
                        // (not declared in this class), clamped to 0..1; for example, with a top
                        // of 200px and scrollY 50 the header gets a quarter of 4dp, and from
                        // scrollY 200 onward it gets the full 4dp.
                        float alpha = Math.max(Math.min((float) scrollView.getScrollY() / contentLayout.getTop(), 1), 0);
                        headerView.setElevation(elevation * alpha);
                    }
                });

        headerView = (ViewGroup) getContentView().findViewById(R.id.header_view);
        // With a transparent status bar the content is drawn beneath it, so the header's top
        // padding grows by the status bar height to keep its children visible.
        if (getHostActivity().isStatusBarTransparent()) {
            headerView.setPadding(
                    headerView.getPaddingLeft(),
                    headerView.getPaddingTop() + ViewUtils.getStatusBarHeight(getContext()),
                    headerView.getPaddingRight(),
                    headerView.getPaddingBottom()
            );
        }

        TextView headerLabel = (TextView) getContentView().findViewById(R.id.header_label);
        headerLabel.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        avatarView = (ImageView) getContentView().findViewById(R.id.avatar_view);
        avatarView.setOnClickListener(clickHandler);

        TextView loginEmailView = (TextView) getContentView().findViewById(R.id.login_email_view);
        loginEmailView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));

        TextView support = (TextView) getContentView().findViewById(R.id.support_label);
        support.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        support.setOnClickListener(clickHandler);

        TextView feedback = (TextView) getContentView().findViewById(R.id.feedback_label);
        feedback.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        feedback.setOnClickListener(clickHandler);

        TextView aboutLabel = (TextView) getContentView().findViewById(R.id.about_label);
        aboutLabel.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        aboutLabel.setOnClickListener(clickHandler);

        LinearLayout aboutVersionWrapper = (LinearLayout) getContentView().findViewById(R.id.about_version_wrapper);
        TextView aboutText = (TextView) aboutVersionWrapper.findViewById(R.id.about_text);
        aboutText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        TextView aboutVersion = (TextView) aboutVersionWrapper.findViewById(R.id.about_version);
        aboutVersion.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
        aboutVersion.setText(MxmApplication.getVersionString());

        ViewGroup lyrifyWidget = (ViewGroup) getContentView().findViewById(R.id.lyrify_widget);
        // If that app is installed, the promo widget is hidden. Otherwise it gets a white
        // background with 4dp rounded corners and its label opens the package.
        if (AppLauncher.isLyrifyInstalled(getContext())) {
            lyrifyWidget.setVisibility(View.GONE);
        } else {
            ViewUtils.setBackground(lyrifyWidget, ViewUtils.createFilledRoundRect(
                    getContext(), ColorUtils.getColor(getContext(), R.color.white), ViewUtils.dpToPx(4.0F, getContext())));
            TextView lyrifyLabel = (TextView) lyrifyWidget.findViewById(R.id.lyrify_label);
            lyrifyLabel.setOnClickListener(clickHandler);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The avatar is refreshed after every result, whatever the request or result code.
        refreshState();
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void refreshState() {
        super.refreshState();

        updateAvatar();
    }

    /**
     * With no selected account, this shows the default avatar. Otherwise it shows a letter avatar
     * at once and may then replace it, through Picasso, with a circular picture that uses the
     * letter avatar as its placeholder.
     */
    private void updateAvatar() {
        if (!UserAccountManager.hasSelectedAccount(getContext())) {
            avatarView.setImageResource(R.drawable.ic_avatar_default);
        } else {
            AccountType account = UserAccountManager.getSelectedAccount(getActivity());
            MXMCoreUser loggedUser = MXMCoreUser.getInstance(getActivity());
            MXMCrowdUser rank = MXMCrowdUser.loadFromPreferences(getContext());

            if (account == null || loggedUser == null) {
                // Returning here leaves whatever image the view already shows.
                return;
            }

            String imageUrl = null;

            // A NONE account never takes a picture URL, so imageUrl stays null and the bundled
            // default picture is chosen below.
            if (!account.equals(AccountType.NONE)) {
                imageUrl = loggedUser.getPictureUrl();
            }

            // Set an initials thumbnail to be used as placeholder:
            String initials = loggedUser.getInitials();
            // The letter avatar takes its background from the crowd rank colour, or light gray
            // when no rank is stored. getInitials must return at least one character, because
            // charAt(0) throws on an empty string.
            int userRankColor = rank != null ? rank.getRankColor() : Color.LTGRAY;
            LetterAvatarDrawable fallbackDrawable = LetterAvatarDrawable.builder(getContext())
                    .letters(initials.charAt(0) + "")
                    .backgroundColor(userRankColor)
                    .textScale(.6f)
                    .borderWidth(0)
                    .build();

            avatarView.setImageDrawable(fallbackDrawable);

            RequestCreator imageRequester = null;
            // There are three cases. A non-MXM account with a URL loads that URL. An MXM account
            // cancels any pending request on the view, so an earlier load cannot overwrite the
            // letter avatar, and loads nothing. Anything else loads the bundled default drawable.
            if (!TextUtils.isEmpty(imageUrl) && !account.equals(AccountType.MXM)) {
                imageRequester = Picasso.with(getActivity()).load(imageUrl);
            } else if (account.equals(AccountType.MXM)){
                Picasso.with(getActivity()).cancelRequest(avatarView);
            } else {
                imageRequester = Picasso.with(getActivity()).load(R.drawable.com_mxm_avatar_default);
            }

            if (imageRequester != null) {
                imageRequester.placeholder(fallbackDrawable);
                // The side is the layout width minus the horizontal padding, for example 48px wide
                // with 4px on each side gives a 40x40 resize. So the layout width must be an
                // explicit pixel size.
                int sideLenght = avatarView.getLayoutParams().width - avatarView.getPaddingRight() - avatarView.getPaddingLeft();
                imageRequester.resize(sideLenght, sideLenght);
                // The picture is cropped to a circle with no border, matching the round letter
                // avatar.
                CircleTransformOptions cto = new CircleTransformOptions();
                cto.setCircle(true);
                cto.setBorderWidth(0);
                imageRequester.transform(cto.build());

                imageRequester.into(avatarView);
            }
        }
    }

    class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.lyrify_label) {
                AppLauncher.openPackage(getContext(), "com.landalor.android.lyrify");
            } else if (viewId == R.id.avatar_view) {
                // A tap with no selected account starts login. A tap with an account opens the
                // logout screen.
                if (!UserAccountManager.hasSelectedAccount(getActivity())) {
                    LoginActivity.startLoginWithTitle(getActivity(), getString(R.string.lockscreen_settings_login_with_email_message), null, LoginActivity.DialogType.LOG_IN, 0, "other");
                } else {
                    MXMLogoutActivity.start(getActivity(), true);
                }
            } else if (viewId == R.id.support_label) {
                startActivity(SupportReportHelper.createSupportIntent(getContext()));
            } else if (viewId == R.id.feedback_label) {
                AppLauncher.openUrl(getContext(), "https://forum.example/category/127/lyrics-lockscreen-for-android");
            } else if (viewId == R.id.about_label) {
                AppLauncher.openPackage(getActivity(), MxmApplication.getOwnPackageName());
            }
        }
    }
}
