package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdUser;
import com.squareup.picasso.Picasso;
import com.wnafee.vector.compat.VectorDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils extends UiUtils  {

    /** A small screen (the system reports a small screen size): the player widgets load smaller artwork. */
    public static boolean isSmallScreen() {
        int size = android.content.res.Resources.getSystem().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isSmallScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** Since KitKat the app may not delete music on removable storage, so deletions go through the blacklist. */
    public static boolean shouldCheckBlacklist() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    public static android.util.DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static void setBackground(View view, Drawable drawable) {
        setBackgroundCompat(view, drawable);
    }

    /** Home-screen widgets can be updated in part (partiallyUpdateAppWidget, API 11). */
    public static boolean isPartialUpdateAllowed() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Compared against raw distances in whatever units the caller passes to isWithinSlop.
     */
    private static int touchSlop = 50;

    public static AnimatorSet createOfflineSaveAnimator(final Context context, final TextView labelView, final LinearLayout offlineLayout,
                                                        final TextView offlineText, final OfflineSaveView offlineSaveImageView, final int offlineLayoutTranslation) {
        final ObjectAnimator labelFadeOut = ObjectAnimator.ofFloat(labelView, View.ALPHA, 1, 0);
        final ObjectAnimator offlineLayoutFadeIn = ObjectAnimator.ofFloat(offlineLayout, View.ALPHA, 0, 1);
        final ObjectAnimator offlineLayoutTranslate = ObjectAnimator.ofFloat(offlineLayout, View.TRANSLATION_Y, -offlineLayoutTranslation, 0);

        final ObjectAnimator offlineSaveTextFadeOut = ObjectAnimator.ofFloat(offlineText, View.ALPHA, 1, 0);
        final ObjectAnimator offlineSaveTextFadeIn = ObjectAnimator.ofFloat(offlineText, View.ALPHA, 0, 1);

        final ObjectAnimator offlineLayoutFadeOut = ObjectAnimator.ofFloat(offlineLayout, View.ALPHA, 1, 0);
        final ObjectAnimator offlineLayoutTranslateUp = ObjectAnimator.ofFloat(offlineLayout, View.TRANSLATION_Y, 0, -offlineLayoutTranslation);

        final ObjectAnimator labelFadeIn = ObjectAnimator.ofFloat(labelView, View.ALPHA, 0, 1);

        // bring in offline layout and animate the check
        final AnimatorSet revealAnimator = new AnimatorSet();
        revealAnimator.playTogether(offlineLayoutFadeIn, offlineLayoutTranslate);
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                offlineLayout.setVisibility(View.VISIBLE);
                // The 500 ms check animation starts together with the reveal.
                offlineSaveImageView.animateToCheck(500);
            }
        });

        offlineSaveTextFadeOut.setStartDelay(1600);
        offlineSaveTextFadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text is swapped while it is invisible, between its fade out and its fade in.
                if (context != null)
                    offlineText.setText(applyLetterSpacing(context.getString(R.string.saved_offline).toUpperCase(), 1f));
            }
        });

        final AnimatorSet offlineLayoutOutAnimator = new AnimatorSet();
        offlineLayoutOutAnimator.playTogether(offlineLayoutFadeOut, offlineLayoutTranslateUp);
        offlineLayoutOutAnimator.setDuration(500);
        offlineLayoutOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        offlineLayoutOutAnimator.setStartDelay(2000);
        offlineLayoutOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                offlineLayout.setVisibility(View.GONE);

                if (context != null)
                    offlineText.setText(applyLetterSpacing(context.getString(R.string.saving).toUpperCase(), 1f));
            }
        });

        final AnimatorSet animatorSet = new AnimatorSet();
        // Order: after a 1000 ms delay the label fades out; the layout then fades in while sliding
        // down from -offlineLayoutTranslation. 1600 ms later the text fades out, is swapped to
        // saved offline and fades back in. After 2000 ms more the layout slides up and fades over
        // 500 ms, then the label returns. Each child's start delay counts from the end of the
        // child before it, and unset durations use the ObjectAnimator default of 300 ms.
        animatorSet.playSequentially(labelFadeOut, revealAnimator, offlineSaveTextFadeOut, offlineSaveTextFadeIn, offlineLayoutOutAnimator, labelFadeIn);
        animatorSet.setStartDelay(1000);
        // This repeats the reset done by the inner out listener, so the layout is hidden and the
        // text reads saving again even when the whole set is cancelled, because cancel still
        // delivers onAnimationEnd.
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                offlineLayout.setVisibility(View.GONE);

                if (context != null)
                    offlineText.setText(applyLetterSpacing(context.getString(R.string.saving).toUpperCase(), 1f));
            }

        });

        // The set is already started here; it is returned so the caller can cancel it.
        animatorSet.start();

        return animatorSet;
    }

    @SuppressWarnings("deprecation")
    public static void disableVectorCaching(Drawable drawable) {

        /* skip if null */
        if (drawable == null) {
            return;
        }

        /* intercept vector compat */
        if (drawable instanceof VectorDrawable) {

            try {

                // getDeclaredField looks only at the exact runtime class, so a subclass of either
                // drawable type throws here and keeps its caching. Every throwable is printed and
                // swallowed.
                Field mAllowCaching = drawable.getClass().getDeclaredField("mAllowCaching");
                mAllowCaching.setAccessible(true);
                mAllowCaching.set(drawable, false);

            } catch (Exception e) {

                e.printStackTrace();

            } catch (NoClassDefFoundError e) {

                e.printStackTrace();

            } catch (Error e) {

                e.printStackTrace();

            }

            // The compat case stops here, so the platform branch below never runs for it.
            return;

        }

        /* intercept vector */
        if (drawable instanceof android.graphics.drawable.VectorDrawable) {

            try {

                /* set field mAllowCaching using reflection */
                Field mAllowCaching = drawable.getClass().getDeclaredField("mAllowCaching");
                mAllowCaching.setAccessible(true);
                mAllowCaching.set(drawable, false);

            } catch (Exception e) {

                e.printStackTrace();

            } catch (NoClassDefFoundError e) {

                e.printStackTrace();

            } catch (Error e) {

                e.printStackTrace();

            }

        }

    }

    /**
     * Both sides use raw screen coordinates, so the result does not depend on the view's parent.
     * The padding widens the bounds outward, and the bounds are exclusive. For example, a view at
     * x 100 with width 50 and lp = rp = 10 accepts x strictly between 90 and 160.
     */
    public static boolean isTouchInside(View view, MotionEvent event, int lp, int rp, int tp, int bp) {
        // calculate the event's real coordinates
        final float x = event.getRawX();
        final float y = event.getRawY();

        // get the real view coordinates
        final int[] coordinates = new int[2];
        view.getLocationOnScreen(coordinates);

        // define region as a rect
        return (x > coordinates[0] - lp && x < coordinates[0] + view.getWidth() + rp &&
                y > coordinates[1] - tp && y < coordinates[1] + view.getHeight() + bp);
    }

    public static boolean isTouchInside(View view, MotionEvent event) {
        return isTouchInside(view, event, 0, 0, 0, 0);
    }

    /**
     * animates the view height, optionally running another set in parallel
     */
    public static AnimatorSet animateHeight(final View view, final int fromValue, final int toValue) {
        return animateHeightWith(view, fromValue, toValue, null);
    }

    /**
     * The set's 300 ms duration and decelerate interpolator also override those of otherSet's
     * children. The set is not started here, and the view must already have layout params.
     */
    public static AnimatorSet animateHeightWith(final View view, final int fromValue, final int toValue, AnimatorSet otherSet) {
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());

        final ValueAnimator heightAnimator = ValueAnimator.ofInt(fromValue, toValue);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Integer value = (Integer)animation.getAnimatedValue();
                view.getLayoutParams().height = value;
                view.requestLayout();
            }

        });

        if (otherSet != null) {
            animatorSet.playTogether(heightAnimator, otherSet);
        } else {
            animatorSet.play(heightAnimator);
        }

        return animatorSet;
    }

    public static ViewPropertyAnimator crossFade(final View from, final View to) {
        return crossFade(from, to, null, null);
    }

    public static ViewPropertyAnimator crossFade(final View from, final View to, final Runnable onAnimatingToStart, final Runnable onAnimatingBackEnd) {
        return crossFade(from, to, onAnimatingToStart, onAnimatingBackEnd, false);
    }

    /**
     * cross fades two views through their alpha: the first view fades out and is hidden, then the second one
     * is shown and fades in
     */
    public static ViewPropertyAnimator crossFade(final View from, final View to, final Runnable onAnimatingToStart, final Runnable onAnimatingBackEnd, boolean disableAnimations) {
        // A ViewPropertyAnimator starts on its own, so no start call is needed. disableAnimations
        // zeroes only the fade out; the fade in of to keeps the default duration. to should start
        // below alpha 1 for the fade in to show. onAnimatingBackEnd runs after the fade in, or
        // right after from is hidden when to is null.
        ViewPropertyAnimator animation = from.animate()
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        if (onAnimatingToStart != null)
                            onAnimatingToStart.run();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // hide the view upon alpha set to zero
                        if (from != null)
                            from.setVisibility(View.INVISIBLE);

                        // show the other view and fade it in to alpha 1
                        if (to != null) {
                            to.setVisibility(View.VISIBLE);
                            to.animate()
                                    .alpha(1)
                                    .setListener(new AnimatorListenerAdapter() {

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);

                                            if (onAnimatingBackEnd != null)
                                                onAnimatingBackEnd.run();
                                        }
                                    })
                                    .start();
                        } else {
                            // notify listener
                            if (onAnimatingBackEnd != null)
                                onAnimatingBackEnd.run();
                        }
                    }
                });

        if (disableAnimations)
            animation.setDuration(0);

        return animation;
    }

    public static boolean isWithinSlop(float fromX, float toX, float fromY, float toY) {
        final float dx = Math.abs(fromX - toX), dy = Math.abs(fromY - toY);
        // Each axis is checked separately and the limit is inclusive: a move of 50 on both axes is
        // within slop, but 51 on either is not.
        if (dx > touchSlop || dy > touchSlop) {
            return false;
        }
        return true;
    }

    /**
     * Utility method to tint the back icon and apply it to the action bar
     */
    public static void tintActionBarBackIcon(MxmBaseActivity activity, int color) {
        if (activity == null)
            return;

        Drawable upArrow = null;

        try {
            upArrow = ColorUtils.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (upArrow != null) {
            // mutate gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            upArrow.mutate();
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);

            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Tint the image with the given resource color
     */
    /** A large or extra-large screen (same test as AndroidUtils.isTablet). */
    public static boolean isTablet(Context context) {
        return AndroidUtils.isTablet(context);
    }

    /** True when the device runs at least the given API level. */
    public static boolean isSdkAtLeast(int sdkInt) {
        return AndroidUtils.isSdkAtLeast(sdkInt);
    }

    /**
     * The playback service outlives the activities, so an activity that stops runs the stop-time
     * checks (stop playback on exit, background flag, floating lyrics). Always the case on the
     * supported API levels.
     */
    public static boolean shouldKeepServiceAlive() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * TextView keeps its selection machinery in a private Editor (API 16) whose
     * startSelectionActionMode() was replaced by an asynchronous variant in API 24.
     */
    public static boolean supportsEditorSelection() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M;
    }

    /** Turns the list's fast scroller on (it lays itself out again on the next bounds change). */
    public static void setupFastScroll(android.widget.AbsListView list) {
        if (list != null && !list.isFastScrollEnabled()) {
            list.setFastScrollEnabled(true);
        }
    }

    /**
     * The fast scroller lays its track inside the list padding, so the top and bottom padding
     * keep the thumb clear of overlapping bars; content still scrolls under them.
     */
    public static void setFastScrollPadding(android.widget.AbsListView list, int paddingTop, int paddingBottom) {
        if (list == null || (list.getPaddingTop() == paddingTop && list.getPaddingBottom() == paddingBottom)) {
            return;
        }
        list.setClipToPadding(false);
        list.setPadding(list.getPaddingLeft(), paddingTop, list.getPaddingRight(), paddingBottom);
    }

    /** Height a bottom sheet shows collapsed: 60% of the screen height. */
    public static int getPeekHeight(Context context) {
        return (int) (UiUtils.getScreenHeight(context) * 0.6f);
    }

    public static void tintImage(ImageView imageView, int colorResourceId) {
        if (imageView == null || imageView.getDrawable() == null || imageView.getContext() == null)
            return;

        // colorResourceId is a color resource, resolved before use. MULTIPLY darkens the existing
        // image rather than replacing its colors.
        imageView.getDrawable().setColorFilter(ColorUtils.getColor(imageView.getContext(), colorResourceId), PorterDuff.Mode.MULTIPLY);
    }

    @SuppressWarnings("deprecation")
    public static Drawable createRippleDrawable(int boxColor) {
        Drawable mask = null;
        int color = boxColor;

        if (isLollipopOrLater()) {
            // With no mask and no content layer, the ripple is not clipped to the view. Before
            // Lollipop it falls back to createStateListDrawable(0, color).
            return new RippleDrawable(ColorStateList.valueOf(color), mask, null);
        } else {
            return createStateListDrawable(0, color);
        }
    }

    /**
     * Highlights occurrences of the provided keywords into the given sentence
     */
    public static CharSequence highlightText(String sentence, ArrayList<String> keywords, Typeface normal, Typeface bold) {
        // An empty sentence or a missing typeface yields an empty string. keywords must be
        // non-null, and an empty list returns the sentence unchanged.
        if (TextUtils.isEmpty(sentence)) {
            return "";
        }

        if ((normal == null) || (bold == null)) {
            return "";
        }

        if (keywords.isEmpty()) {
            return sentence;
        }

        try {
            // this is a comparator to compare the int[] (offsets) coming from the position arrays
            Comparator<int[]> comarator = new Comparator<int[]>() {

                @Override
                public int compare(int[] lhs, int[] rhs) {
                    // Two entries are equal only when both offsets match, so an occurrence found
                    // again through a duplicate keyword is kept once; otherwise entries are
                    // ordered by start offset, then by end offset.
                    if ((lhs[0] == rhs[0]) && (lhs[1] == rhs[1])) {
                        return 0;
                    } else {
                        if ((lhs[0] > rhs[0]) || ((lhs[0] == rhs[0]) && (lhs[1] > rhs[1]))) {
                            return +1;
                        } else {
                            return -1;
                        }
                    }
                }

            };

            // this treeset stores the keywords positions, lets discover which are the keywords we need to highlight
            TreeSet<int[]> positions = new TreeSet<>(comarator);

            // iterating over the keywords
            for (int i = 0; i < keywords.size(); i++) {
                // lets find all the occurrences of keywords.get(i)

                // candidate is the keyword to match
                String candidate = keywords.get(i);

                // making the pattern
                Pattern keyworkPattern = Pattern.compile(Pattern.quote(candidate));

                // making the matcher
                Matcher keywordMatcher = keyworkPattern.matcher(sentence);

                // does sentence contain this keyword?
                while (keywordMatcher.find()) {
                    // we found a keyword

                    // the start of this keyword in "sentence" is
                    int start = keywordMatcher.start();

                    // the end is:
                    int end = start + candidate.length();

                    // position[0] is "start". position[1] is "end"
                    int[] position = {start, end};

                    // adding to the set, so we will order it by position[0]
                    positions.add(position);
                }
            }

            String positions2 = "";

            for (int[] element : positions) {
                positions2 += "[" + element[0] + " - " + element[1] + "] ";
            }

            // Keywords were matched literally through Pattern.quote and case-sensitively. No match
            // returns the sentence without spans.
            if (positions.isEmpty()) {
                // no keywords found.
                return sentence;
            }

            // our resulting spannable
            SpannableStringBuilder spannable = new SpannableStringBuilder(sentence);

            int lastIndex = 0;

            // for each position apply "normal" to the text before it and "bold" to the keyword itself
            for (int[] s : positions) {
                // s[0] and s[1] are the offsets that identify the keyword to highlight.

                int start = s[0];

                // Gaps get the normal face and matches the bold one. For example, "red and blue"
                // with the keyword "blue" gives normal over 0-8 and bold over 8-12.
                if (start > lastIndex) {
                    spannable.setSpan(new TypefaceSpan(normal), lastIndex, start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                // s[1] is the end of the keyword
                lastIndex = s[1];

                // set the span only for this keyword!
                spannable.setSpan(new TypefaceSpan(bold), start, lastIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // apply normal right after the last keyword highlighted
            if (lastIndex < sentence.length()) {
                spannable.setSpan(new TypefaceSpan(normal), lastIndex, sentence.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            return spannable;
        } catch (Exception e) {
            // On any failure the plain sentence is returned without spans.
            CrashReporter.logException(e);
            e.printStackTrace();
            return sentence;
        }
    }

    /**
     * Returns the first two characters of the current keyboard subtype's language: from the
     * language tag when isApiAbove(Build.VERSION_CODES.M) holds, otherwise from the locale string, falling back to
     * the default locale's language. For example, "en_US" becomes "en".
     */
    public static String getSmallestDisplayDp(Context context) {
        String language = null;

        try {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodSubtype ims = imm.getCurrentInputMethodSubtype();

            if (ims != null) {
                if (isApiAbove(Build.VERSION_CODES.M))
                    language = ims.getLanguageTag();
                else
                    language = ims.getLocale();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }

        if ((language != null) && (language.length() > 2)) {
            language = language.substring(0, 2);
        }

        return language;
    }

    public static void loadUserAvatar(ImageView imageView) {
        if (imageView != null) {
            Context context = imageView.getContext();
            AccountType type = UserAccountManager.getSelectedAccount(context);
            MXMCoreUser coreUser = MXMCoreUser.getInstance(context);

            // Nothing changes when there is no selected account type or no core user.
            if ((type != null) && (coreUser != null)) {
                String avatarUrl = null;

                if (!type.equals(AccountType.NONE))
                    avatarUrl = coreUser.getPictureUrl();

                String letters = coreUser.getInitials();
                int color = Color.LTGRAY;

                MXMCrowdUser crowdUser = MXMCrowdUser.loadFromPreferences(context);

                // The avatar background is the crowd rank color, or light gray when no crowd user
                // is stored.
                if (crowdUser != null)
                    color = crowdUser.getRankColor();

                LetterAvatarDrawable avatarDrawable = LetterAvatarDrawable.builder(context).withLetters(letters).withColor(color).withFontScale(0.6f).withTextColor(Color.WHITE).withBorderWidth(2f).build();
                imageView.setImageDrawable(avatarDrawable);

                com.squareup.picasso.RequestCreator picasso = null;

                // Any other account with a picture URL loads it remotely. NONE, or an account
                // without a URL, loads the no-account placeholder instead. The letter avatar shows
                // until the load finishes.
                if (!TextUtils.isEmpty(avatarUrl) && !type.equals(AccountType.MXM)) {
                    picasso = Picasso.with(context).load(avatarUrl);
                } else if (type.equals(AccountType.MXM)) {
                    // An MXM account never loads a remote picture. Cancelling any pending request
                    // stops an earlier load from replacing the letter avatar.
                    Picasso.with(context).cancelRequest(imageView);
                } else {
                    picasso = Picasso.with(context).load(R.drawable.placeholder_noaccount);
                }

                if (picasso != null) {
                    picasso.placeholder(avatarDrawable);
                    picasso.fit();
                    picasso.centerCrop();

                    CircleTransformOptions options = new CircleTransformOptions();
                    options.setEnabled(true);
                    options.setBorderColor(Color.WHITE);
                    options.setBorderWidth(2f);

                    picasso.transform(options.build());

                    picasso.into(imageView);
                }
            }
        }
    }


    /** Search is off in screens opened from the floating lyrics, which keep the user there. */
    public static boolean isSearchBlocked(android.app.Activity activity) {
        return activity != null && activity.getIntent() != null
                && activity.getIntent().getBooleanExtra("fromFloating", false);
    }

    /** Tells the user where to turn the lockscreen on once its permissions are granted. */
    public static void showEnableHint(Context context) {
        if (context != null) {
            android.widget.Toast.makeText(context, R.string.lockscreen_active_notification_msg, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** From Android 4.3 an invisible notification icon is flagged by the system, so none is used. */
    public static boolean isFakeIconBlocked() {
        return isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    /** False for an activity that is finishing or destroyed. */
    public static boolean isContextActive(Context context) {
        if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            return !activity.isFinishing() && !(isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed());
        }
        return context != null;
    }

    /** A circle crop with a border of the given colour. */
    public static com.squareup.picasso.Transformation circleTransformation(Context context, int borderColor) {
        return new CircleTransformOptions().setDrawBorder(true).setBorderColor(borderColor).build();
    }

    /** A filled circle of the colour, shown while an image loads. */
    public static android.graphics.drawable.Drawable createPlaceholderDrawable(Context context, int color) {
        android.graphics.drawable.ShapeDrawable drawable = new android.graphics.drawable.ShapeDrawable(new android.graphics.drawable.shapes.OvalShape());
        drawable.getPaint().setColor(color);
        // An ImageView draws no drawable of intrinsic size 0, a ShapeDrawable's default.
        drawable.setIntrinsicWidth(1);
        drawable.setIntrinsicHeight(1);
        return drawable;
    }
}
