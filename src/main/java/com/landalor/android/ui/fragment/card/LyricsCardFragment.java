/*
 * Builds a shareable lyric-quote image from a track, its lyrics and its artist. The model objects
 * come from saved state or the host intent, and the lyrics are parsed into a LyricsTimeline that
 * seeds a LyricsCardBuilderView with a ShareCard status. The uiStatus field selects one of five
 * panels: editor menu, full-text quote selection, background gallery, font picker or share menu.
 * Each setXxxMode method either swaps views at once, which restore uses, or calls transitionTo,
 * which fades or slides panels and then has updateActionBar swap toolbar items. Clicks go through
 * ClickHandler into handleClick, and ImageRenderThread renders off the main thread before posting
 * ShareRunnable or SaveRunnable back through cardView.
 */
package com.landalor.android.ui.fragment.card;

import app.ui.AnalyticsHelper2;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.ui.AnalyticsHelper;
import app.ui.ActionBarCompat;
import app.ui.R;
import app.ui.AlbumArtLoader;
import app.ui.BitmapUtils;
import app.ui.BottomSheetMenuFragment;
import android.support.v7.widget.CardView;
import app.ui.ColorUtils;
import app.ui.ConfigManager;
import com.squareup.picasso.Callback;
import app.ui.DialogBuilder;
import android.support.v4.content.res.ResourcesCompat;
import app.ui.AppLogger;
import app.ui.LyricsCardBuilderView;
import app.ui.LyricsCardImage;
import app.ui.LyricsParser;
import app.ui.LyricsTimeline;
import app.ui.MxmActivity;
import app.ui.NetworkUtils;
import app.ui.PermissionSettingsDialog;
import app.ui.PermissionsHelper;
import app.ui.RoundedBitmapTransform;
import app.ui.SelectableTextView;
import app.ui.ShareCard;
import app.ui.ShareUtils;
import app.ui.TextFont;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.WeakHandler;

/**
 * Most methods here wrap their body in try/catch and only print the stack trace. A failing step
 * therefore leaves the UI as far as it got rather than crashing, so check the order of steps
 * before moving code between or out of those blocks.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LyricsCardFragment extends MXMFragment
{
    /**
     * Most characters a selected quote may have. onSelectionRangeChanged subtracts the selection
     * length from it to get the counter shown in the toolbar.
     */
    private static final int quoteLimit = ShareCard.MAX_TEXT_LENGTH;

    // UI states
    private static final int STATUS_SHARE  = 0;
    /**
     * These codes drive the switches in restoreUiState, transitionTo, updateActionBar and
     * onBackPressed, and are written to the saved-state bundle, so each must stay distinct.
     */
    private static final int STATUS_EDITOR = 1;
    private static final int STATUS_QUOTE  = 2;
    private static final int STATUS_IMAGE  = 3;
    private static final int STATUS_FONT   = 4;

    /**
     * A fresh fragment starts in the editor menu. The value changes only in the immediate branches
     * of the setXxxMode methods or at the end of transitionTo, after both animation phases have
     * been scheduled.
     */
    private int    uiStatus            = STATUS_EDITOR;
    /**
     * Recomputed on every selection change by SelectableTextCallback. While true, the OK button
     * shows the hint instead of applying the quote, and the action-mode item is ignored.
     */
    private boolean quoteTooLong;
    /**
     * Set when the user opens the image picker or taps a gallery image, and kept across
     * recreation. When true, setBackgroundMode scrolls the gallery to the current image.
     */
    private boolean backgroundChanged;
    /**
     * Rationale flag captured just before the storage permission is requested.
     * onRequestPermissionsResult compares it with the value after a denial to decide whether to
     * open the settings dialog.
     */
    private boolean shouldShowRationale = false;
    /**
     * Press-and-hold repeater for the font-size and opacity buttons. It is created in onCreate,
     * attached to views in onActivityCreated, and stopped and nulled in onDestroy.
     */
    private RepeatTouchListener touchHandler;
    /**
     * Share and save clicks return early while this is non-null, so a second render cannot start
     * while one is in progress. The share path nulls it again through its dismiss listener, and
     * showRenderError nulls it too.
     */
    private ProgressDialog      progressDialog;

    /**
     * Null when lyric parsing threw. The quote editor then stays empty and the default quote
     * becomes an empty string.
     */
    LyricsTimeline lyricsCard;
    private MXMCoreTrack track;
    private MXMCoreLyrics lyrics;
    private MXMCoreArtist artist;

    private LyricsCardBuilderView cardView;
    private SelectableTextView    quoteTextEditor;
    private HorizontalScrollView  fontScroll;
    private ViewGroup             footer;
    private ViewGroup             quoteHintView;
    private View                  quoteHintFlag;
    private ViewGroup shareMenu;
    private ViewGroup editorMenu;
    private ViewGroup quoteEditor;
    private ViewGroup fontEditor;
    private ViewGroup bgEditor;

    private CardView  quoteButton;
    private CardView  imageButton;
    private CardView  fontButton;
    private View      fontLeft;
    private View      fontRight;
    private View      fontCenter;
    private TextView  quoteCountText;
    private View      otherShareButton;
    private View      fbMsgButton;
    private View      facebookButton;
    private View      instagramButton;
    private View      whatsappButton;
    private View      twitterButton;
    private View      fontDown;
    private View      fontUp;
    private View      opacityDown;
    private View      opacityUp;
    private SeekBar   opacitySeekBar;
    private ImageView shareIcon;
    private TextView  saveText;

    private RecyclerView        bgList;
    private LinearLayoutManager bgLayoutManager;
    /**
     * Holds the user-picked background image. deliverImage clears it before adding, and
     * getGalleryUris lists it ahead of the built-in images.
     */
    private ArrayList<Uri>      galleryUris = new ArrayList<>();
    private GalleryAdapter      galleryAdapter;

    private ViewGroup fontItemContainer;
    private ViewGroup toolbarItem;
    private ImageView okIcon;
    private ImageView rotateIcon;
    /**
     * Filled when the share bottom sheet is built and read when a choice comes back; item ids are
     * indexes into this list. It is nulled after a choice is handled.
     */
    private List<ResolveInfo> shareTargets;
    private ConnectivityReceiver connectivityReceiver;

    /**
     * One shared listener routes every button by view id into handleClick.
     */
    private ClickHandler clickHandler = new ClickHandler();

    /**
     * Set by lockActions for 100 ms. Back presses and the mode buttons ignore input while it is
     * true, and onPause clears it as well.
     */
    boolean isAnimating = false;

    /**
     * Prefers saved state over the intent so a recreated fragment keeps the objects it was given.
     * Then it parses the lyrics, creates the touch repeater and registers for connectivity
     * broadcasts. Without a track the host activity is finished before any of that runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The keys read here must match those written in onSaveInstanceState exactly, or the
        // objects come back null.
        if (savedInstanceState != null)
        {
            uiStatus = savedInstanceState.getInt("mUIStatus");
            backgroundChanged = savedInstanceState.getBoolean("mBackgroundChanged");

            track = savedInstanceState.getParcelable("MXMCoreTrack.PARAM_NAME_OBJECT");
            lyrics = savedInstanceState.getParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT");
            artist = savedInstanceState.getParcelable("MXMCoreArtist.PARAM_NAME_OBJECT");

            shouldShowRationale = savedInstanceState.getBoolean("preShouldRequestPermissionRationale");
        }
        else if (getActivity() != null && getActivity().getIntent() != null)
        {
            track = getActivity().getIntent().getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT");
            lyrics = getActivity().getIntent().getParcelableExtra("MXMSDKLyrics.PARAM_NAME_OBJECT");
            artist = getActivity().getIntent().getParcelableExtra("MXMCoreArtist.PARAM_NAME_OBJECT");
        }

        // Later steps dereference track, so returning right after finish keeps them from running
        // with no data.
        if (track == null)
        {
            getActivity().finish();
            return;
        }

        try
        {
            // create the LyricsTimeline
            LyricsParser parser = new LyricsParser();

            // Lyrics with subtitles are parsed as timed lines over a duration, while other lyrics
            // are parsed from plain text.
            if (track.hasSubtitles())
            {
                // A subtitle length of -1 means none is known, so the track length is used
                // instead. For example, with -1 and a track length of 215, the parser gets 215.
                int length = lyrics.getSubtitleLength() != -1? lyrics.getSubtitleLength() : track.getTrackLength();
                parser.parse(lyrics.getBody(), length);
            }
            else
            {
                parser.parseText(lyrics.getBody(), false, true);
            }

            // The timeline is built only after parsing returns. Any exception leaves lyricsCard
            // null, which onActivityCreated treats as having no lyrics.
            lyricsCard = new LyricsTimeline();
            lyricsCard.setLines(parser.getLines());
        }
        catch (Exception e)
        {
            lyricsCard = null;
            e.printStackTrace();
        }

        // Created before any views exist. onActivityCreated attaches it to the font and opacity
        // buttons.
        touchHandler = new RepeatTouchListener();

        setHasOptionsMenu(true);

        try
        {
            // The receiver's constructor records the current connectivity, so onReceive acts only
            // when the state actually flips.
            connectivityReceiver = new ConnectivityReceiver();
            getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only inflates the layout. Views are looked up in onActivityCreated through getContentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_lyrics_card)
                .build(getActivity(), container);
    }

    /**
     * Seeds the card if it has no status yet, then finds every panel and button, wires listeners,
     * adjusts sizes for tablet and large screens, and installs the custom toolbar view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        cardView = (LyricsCardBuilderView) getContentView().findViewById(R.id.fragment_lyrics_card_card);

        // A quote and a ShareCard status are chosen only when the card view reports it is not
        // ready; otherwise the card keeps the status it already holds.
        if (!cardView.isReady())
        {
            String quote = getActivity().getIntent().getStringExtra("com.landalor.android.ui.phone.LyricsCardActivity.EXTRA_QUOTE");

            try
            {
                // Default quote: if no quote extra was given, the first timeline line is used, or
                // the line at index 1 for lyrics with subtitles. Any failure falls back to an
                // empty string.
                if (lyricsCard == null)
                {
                    quote = "";
                }
                else if (TextUtils.isEmpty(quote))
                {
                    int index = track.hasSubtitles()? 1 : 0;

                    quote = lyricsCard.getLineAt(index).text;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                quote = "";
            }

            // A status passed as JSON in the intent lets a caller reopen a card already built. A
            // parse failure drops to null so a fresh card is created below.
            ShareCard status = null;

            try
            {
                if (getActivity().getIntent() != null &&
                    getActivity().getIntent().hasExtra("com.landalor.android.ui.phone.LyricsCardActivity.EXTRA_CARD_STATUS"))
                {
                    status = ShareCard.fromJson(getActivity().getIntent().getStringExtra("com.landalor.android.ui.phone.LyricsCardActivity.EXTRA_CARD_STATUS"));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                status = null;
            }

            try
            {
                // A fresh card gets a random font chosen for the quote text and a random built-in
                // background. If creating it or setting it fails, the activity finishes, since
                // there is no card to edit.
                if (status == null)
                {
                    status = ShareCard.create(
                            getActivity(),
                            quote,
                            track.getTrackName(),
                            track.getArtistName(),
                            TextFont.random(quote),
                            LyricsCardImage.random(getActivity()).getUri().toString(),
                            R.drawable.lyrics_card_watermark);
                }

                cardView.setStatus(status);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                getActivity().finish();
                return;
            }
        }

        cardView.setPlaceholder(R.color.black);

        footer = (ViewGroup) getContentView().findViewById(R.id.fragment_lyrics_card_footer);

        // With a transparent navigation bar, the footer is lifted by the bar's height so its
        // buttons sit above it.
        if (getHostActivity().isNavigationBarTransparent())
        {
            int margin = ViewUtils.getNavigationBarHeight(getActivity());
            ((ViewGroup.MarginLayoutParams)footer.getLayoutParams()).bottomMargin = margin;
        }

        // On screens where ViewUtils.isTablet720 holds, the card sizes itself from its height and
        // takes the remaining vertical space through height 0 and weight 1, while the footer wraps
        // its content.
        if (ViewUtils.isTablet720(getActivity()))
        {
            cardView.setHeightMaster();
            cardView.setMaxSide(ViewUtils.getRealScreenWidth(getActivity()));

            LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            cardParams.height = 0;
            cardParams.weight = 1.0f;
            cardParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            cardParams.gravity = Gravity.CENTER_HORIZONTAL;

            LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footer.getLayoutParams();
            footerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            // After the first layout, the footer's measured height is written back as a fixed
            // height. populateFonts and setupGallery later size their tiles from
            // footer.getHeight().
            footer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removed before doing the work so the listener runs only once.
                    footer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footer.getLayoutParams();
                    footerParams.height = footer.getHeight();
                }
            });
        }

        shareMenu = (ViewGroup) footer.findViewById(R.id.fragment_lyrics_card_share);
        instagramButton = shareMenu.findViewById(R.id.fragment_lyrics_card_share_in);
        instagramButton.setOnClickListener(clickHandler);

        facebookButton = shareMenu.findViewById(R.id.fragment_lyrics_card_share_fb);
        facebookButton.setOnClickListener(clickHandler);

        twitterButton = shareMenu.findViewById(R.id.fragment_lyrics_card_share_tw);
        twitterButton.setOnClickListener(clickHandler);

        whatsappButton = shareMenu.findViewById(R.id.fragment_lyrics_card_share_wa);
        whatsappButton.setOnClickListener(clickHandler);

        fbMsgButton = shareMenu.findViewById(R.id.fragment_lyrics_card_share_fb_msg);
        fbMsgButton.setOnClickListener(clickHandler);

        otherShareButton = shareMenu.findViewById(R.id.fragment_lyrics_card_share_other);
        otherShareButton.setOnClickListener(clickHandler);
        // MULTIPLY with a light grey tints the background drawable of the generic share button.
        otherShareButton.getBackground().setColorFilter(Color.parseColor("#F0F3F6"), PorterDuff.Mode.MULTIPLY);

        // All six share buttons share one outline provider and are clipped to an oval one pixel
        // shorter than the view.
        if (ViewUtils.isLollipopOrLater())
        {
            ViewOutlineProvider buttonOutline = new ViewOutlineProvider()
            {
                @Override
                public void getOutline(View view, Outline outline)
                {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight() - 1);
                }
            };

            instagramButton.setClipToOutline(true);
            instagramButton.setOutlineProvider(buttonOutline);

            facebookButton.setClipToOutline(true);
            facebookButton.setOutlineProvider(buttonOutline);

            twitterButton.setClipToOutline(true);
            twitterButton.setOutlineProvider(buttonOutline);

            whatsappButton.setClipToOutline(true);
            whatsappButton.setOutlineProvider(buttonOutline);

            fbMsgButton.setClipToOutline(true);
            fbMsgButton.setOutlineProvider(buttonOutline);

            otherShareButton.setClipToOutline(true);
            otherShareButton.setOutlineProvider(buttonOutline);
        }

        editorMenu = (ViewGroup) footer.findViewById(R.id.fragment_lyrics_card_editor_menu);

        quoteButton = (CardView) editorMenu.findViewById(R.id.fragment_lyrics_card_editor_menu_quote);
        ((TextView) editorMenu.findViewById(R.id.fragment_lyrics_card_editor_menu_quote_text))
                          .setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        quoteButton.setOnClickListener(clickHandler);

        imageButton = (CardView) editorMenu.findViewById(R.id.fragment_lyrics_card_editor_menu_image);
        ((TextView) editorMenu.findViewById(R.id.fragment_lyrics_card_editor_menu_image_text))
                          .setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        imageButton.setOnClickListener(clickHandler);

        fontButton = (CardView) editorMenu.findViewById(R.id.fragment_lyrics_card_editor_menu_font);
        ((TextView) editorMenu.findViewById(R.id.fragment_lyrics_card_editor_menu_font_text))
                          .setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        fontButton.setOnClickListener(clickHandler);

        // One-time pass that caps the three editor buttons so they fit side by side with four
        // large margins. For example, with a 1080 px screen and a 16 px margin, (1080 − 64) / 3 =
        // 338: a button measured at 360 shrinks to 338, and one already at or under 338 leaves all
        // three unchanged.
        editorMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                try
                {
                    editorMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int screenWidth = ViewUtils.getRealScreenWidth(getActivity());
                    int buttonWidth = (screenWidth - getResources().getDimensionPixelSize(R.dimen.margin_large) * 4) / 3;

                    // Only the quote button's width is checked; the other two are assumed to be as
                    // wide.
                    if (quoteButton.getWidth() <= buttonWidth)
                    {
                        return;
                    }

                    quoteButton.getLayoutParams().width = buttonWidth;
                    imageButton.getLayoutParams().width = buttonWidth;
                    fontButton.getLayoutParams().width = buttonWidth;

                    editorMenu.requestLayout();
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        });

        // The else-if order means the tablet padding wins when both screen checks would hold.
        if (ViewUtils.isTablet720(getActivity()))
        {
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge);
            editorMenu.setPadding(padding, padding, padding, padding);
        }
        else if (ViewUtils.isLargeScreen(getActivity()))
        {
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
            editorMenu.setPadding(padding, padding, padding, padding);
        }

        quoteEditor = (ViewGroup) getContentView().findViewById(R.id.fragment_lyrics_card_quote_editor);
        quoteTextEditor = (SelectableTextView) quoteEditor.findViewById(R.id.fragment_lyrics_card_quote_editor_text);
        // The callback recomputes the remaining-character counter and quoteTooLong each time the
        // selection changes.
        quoteTextEditor.setSelectableTextListener(new SelectableTextCallback());
        quoteTextEditor.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
        quoteTextEditor.setHighlightColor(getResources().getColor(R.color.orange_mxm_30a));

        // The editor holds the whole lyrics as plain text, and the quote is picked by selecting
        // part of it. It stays empty when parsing failed.
        if (lyricsCard != null)
        {
            quoteTextEditor.setText(lyricsCard.toPlainText());
        }

        fontEditor = (ViewGroup) footer.findViewById(R.id.fragment_lyrics_card_font_editor);
        fontScroll = (HorizontalScrollView) footer.findViewById(R.id.fragment_lyrics_card_font_scroll);

        fontDown = fontEditor.findViewById(R.id.fragment_lyrics_card_font_down);
        // Font-size and opacity buttons get both a touch listener for hold-to-repeat and a click
        // listener. onTouch returns false, so the click still fires after the touch.
        fontDown.setOnTouchListener(touchHandler);
        fontDown.setOnClickListener(clickHandler);

        fontUp = fontEditor.findViewById(R.id.fragment_lyrics_card_font_up);
        fontUp.setOnTouchListener(touchHandler);
        fontUp.setOnClickListener(clickHandler);

        fontLeft = fontEditor.findViewById(R.id.fragment_lyrics_card_font_lx);
        fontLeft.setOnClickListener(clickHandler);

        fontCenter = fontEditor.findViewById(R.id.fragment_lyrics_card_font_cx);
        fontCenter.setOnClickListener(clickHandler);

        fontRight = fontEditor.findViewById(R.id.fragment_lyrics_card_font_rx);
        fontRight.setOnClickListener(clickHandler);

        fontItemContainer = (ViewGroup) fontEditor.findViewById(R.id.fragment_lyrics_card_font_item_container);

        // Tablet screens double the layout's padding and large screens scale it by 1.5. For
        // example, 8 px becomes 16 or 12.
        if (ViewUtils.isTablet720(getActivity()))
        {
            int padding = fontDown.getPaddingTop() * 2;
            fontDown.setPadding(padding, padding, padding, padding);
            fontUp.setPadding(padding, padding, padding, padding);
            fontLeft.setPadding(padding, padding, padding, padding);
            fontCenter.setPadding(padding, padding, padding, padding);
            fontRight.setPadding(padding, padding, padding, padding);
        }
        else if (ViewUtils.isLargeScreen(getActivity()))
        {
            int padding = (int) (fontDown.getPaddingTop() * 1.5f);
            fontDown.setPadding(padding, padding, padding, padding);
            fontUp.setPadding(padding, padding, padding, padding);
            fontLeft.setPadding(padding, padding, padding, padding);
            fontCenter.setPadding(padding, padding, padding, padding);
            fontRight.setPadding(padding, padding, padding, padding);
        }

        bgEditor = (ViewGroup) footer.findViewById(R.id.fragment_lyrics_card_bg_editor);
        bgList = (RecyclerView) footer.findViewById(R.id.fragment_lyrics_card_bg_editor_list);
        bgList.setHasFixedSize(true);

        // Horizontal, not reversed: adapter position 0 is the left edge spacer.
        bgLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        bgList.setLayoutManager(bgLayoutManager);

        opacityDown = footer.findViewById(R.id.fragment_lyrics_card_opacity_down);
        opacityDown.setOnTouchListener(touchHandler);
        opacityDown.setOnClickListener(clickHandler);

        opacityUp = footer.findViewById(R.id.fragment_lyrics_card_opacity_up);
        opacityUp.setOnTouchListener(touchHandler);
        opacityUp.setOnClickListener(clickHandler);

        opacitySeekBar = (SeekBar) bgEditor.findViewById(R.id.fragment_lyrics_card_opacity);
        // The seek bar counts the opacity span in hundredths. For example, if MIN_OPACITY were 0.2
        // and MAX_OPACITY 0.9, the maximum would be 70.
        opacitySeekBar.setMax((int)((ShareCard.MAX_OPACITY - ShareCard.MIN_OPACITY) * 100f));
        // The mapping between progress and opacity is inverted; updateProgress and OpacityListener
        // hold the two directions.
        opacitySeekBar.setOnSeekBarChangeListener(new OpacityListener());

        if (ViewUtils.isTablet720(getActivity()))
        {
            int padding = opacityUp.getPaddingTop() * 2;
            opacityUp.setPadding(padding, padding, padding, padding);
            opacityDown.setPadding(padding, padding, padding, padding);
        }
        else if (ViewUtils.isLargeScreen(getActivity()))
        {
            int padding = (int) (opacityUp.getPaddingTop() * 1.5f);
            opacityUp.setPadding(padding, padding, padding, padding);
            opacityDown.setPadding(padding, padding, padding, padding);
        }

        // Inflated with no parent. Its layout params are supplied when it is set as the action
        // bar's custom view below.
        toolbarItem = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.lyrics_card_toolbar_item, null, false);

        shareIcon = (ImageView) toolbarItem.findViewById(R.id.menu_lyrics_card_share);
        // The same main-text tint is applied to the share, OK and rotate icons by multiplication.
        shareIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_text_main), PorterDuff.Mode.MULTIPLY);
        shareIcon.setOnClickListener(clickHandler);

        okIcon = (ImageView) toolbarItem.findViewById(R.id.menu_lyrics_card_ok);
        okIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_text_main), PorterDuff.Mode.MULTIPLY);
        okIcon.setOnClickListener(clickHandler);

        quoteCountText = (TextView) toolbarItem.findViewById(R.id.menu_lyrics_card_quote_count);
        quoteCountText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));

        saveText = (TextView) toolbarItem.findViewById(R.id.menu_lyrics_card_save);
        saveText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        saveText.setOnClickListener(clickHandler);

        rotateIcon = (ImageView) toolbarItem.findViewById(R.id.menu_lyrics_card_rotate);
        rotateIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_text_main), PorterDuff.Mode.MULTIPLY);
        rotateIcon.setOnClickListener(clickHandler);

        try
        {
            // The custom view sits at the right end of the action bar, centred vertically, while
            // the title stays shown.
            final ActionBarCompat.ActionBarCompatLayoutParams ap = new ActionBarCompat.ActionBarCompatLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            getHostActivity().getSupportActionBar().setCustomView(toolbarItem, ap);
            getHostActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
            getHostActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);

            ToolbarUtils.setSubtitle(getHostActivity(), ".");
            ToolbarUtils.setSubtitle(getHostActivity(), "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Waits for the next global layout before restoring the panel. Restoring reads footer and item
     * sizes, such as footer.getHeight() in populateFonts and setupGallery, which are only valid
     * after layout. The listener is removed first, so it fires once per resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Restore must run before the card's layout update, since it changes which
                    // views are visible.
                    restoreUiState();

                    // layout update for card
                    cardView.onLayoutUpdated();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Clears any transition lock, so input is accepted after the fragment resumes.
        isAnimating = false;
    }

    /**
     * Each cleanup step has its own try so a failure in one does not skip the rest: the receiver
     * is unregistered, the repeater stopped and the progress dialog dismissed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (lyricsCard != null)
            {
                lyricsCard = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (touchHandler != null)
            {
                // Removing pending messages stops any font or opacity step from running after the
                // fragment is destroyed.
                touchHandler.stopRepeat();
                touchHandler = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles only the storage request made by requestStoragePermission. A grant is broadcast
     * through PermissionsHelper. On a denial, the settings dialog opens only when the rationale
     * flag is false both before and after the request. For example, a first denial where the flag
     * goes from false to true shows no dialog, while a denial where it stays false opens settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array carries no answer, so nothing is done.
        if (grantResults == null || grantResults.length <= 0)
        {
            return;
        }

        if (requestCode == 99)
        {
            try
            {
                // Only the first entry is read, because the request asks for a single permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    PermissionsHelper.sendPermissionGrantedBroadcast(getActivity(), permissions[0]);
                }
                else if (!shouldShowRequestPermissionRationale(permissions[0]) && !shouldShowRationale)
                {
                    PermissionSettingsDialog.showForPermission(getFragmentManager(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The keys must match those read in onCreate. The model objects are stored as Parcelables,
     * together with the current panel and the two flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("mUIStatus", uiStatus);

        outState.putParcelable("MXMCoreTrack.PARAM_NAME_OBJECT", track);
        outState.putParcelable("MXMSDKLyrics.PARAM_NAME_OBJECT", lyrics);
        outState.putParcelable("MXMCoreArtist.PARAM_NAME_OBJECT", artist);

        outState.putBoolean("mBackgroundChanged", backgroundChanged);

        outState.putBoolean("preShouldRequestPermissionRationale", shouldShowRationale);
    }

    /**
     * Only the image-picker request started from the gallery is handled. A successful result's URI
     * is checked and loaded off the main thread by ImageLoadThread, and a cancelled pick is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 666:
                if (resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        // A null Intent on RESULT_OK throws here and is caught, so nothing loads.
                        new ImageLoadThread(data.getData()).start();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }

    /**
     * Always returns true, so the host never handles back itself. During a transition lock it does
     * nothing. From any sub-panel or the share menu it returns to the editor, and from the editor
     * it asks before discarding.
     */
    @Override
    public boolean onBackPressed()
    {
        try
        {
            if (isAnimating)
            {
                return true;
            }

            switch (uiStatus)
            {
                case STATUS_FONT:
                case STATUS_SHARE:
                case STATUS_QUOTE:
                case STATUS_IMAGE:
                    showEditor();
                    // Locks input for 100 ms so a repeated back press does not start a second
                    // transition.
                    lockActions();
                    return true;
            }

            showDiscardDialog();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Replays the saved panel with immediate set to true. This skips the early return in each
     * setXxxMode, which would otherwise fire because uiStatus already equals the target state.
     */
    public void restoreUiState()
    {
        try
        {
            switch (uiStatus)
            {
                case STATUS_EDITOR:
                    setEditorMode(true);
                    break;

                case STATUS_QUOTE:
                    setQuoteMode(true);
                    break;

                case STATUS_IMAGE:
                    setBackgroundMode(true);
                    break;

                case STATUS_FONT:
                    setFontMode(true);
                    break;

                case STATUS_SHARE:
                    setCardMode(true);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // Card UI
    //

    public void showCard()
    {
        // Animated entry into share mode.
        setCardMode(false);
    }

    public void setCardMode(boolean immediate)
    {
        // The early return applies only to animated calls; an immediate call always rebuilds share
        // mode.
        if (uiStatus == STATUS_SHARE && !immediate)
        {
            return;
        }

        try
        {
            // Detaches the gallery adapter and clears the album-art cache. setBackgroundMode
            // rebuilds the gallery each time the background panel is entered.
            clearGallery();

            updateShareButtons();
            // The card is disabled in share mode, and every editing mode re-enables it.
            cardView.setEnabled(false);

            if (immediate)
            {
                quoteEditor.setVisibility(View.GONE);
                fontEditor.setVisibility(View.GONE);
                bgEditor.setVisibility(View.GONE);

                editorMenu.setVisibility(View.GONE);
                cardView.setVisibility(View.VISIBLE);

                // The immediate path sets the 0.8 scale and zero elevation directly. The animated
                // path reaches the same scale through animateScale, which also raises translationZ
                // by 24 dp.
                cardView.setScaleY(0.8f);
                cardView.setScaleX(0.8f);

                if (ViewUtils.isKitKatWatchOrLater())
                {
                    cardView.setElevation(0.0f);
                }

                updateShareButtons();

                shareMenu.setVisibility(View.VISIBLE);

                uiStatus = STATUS_SHARE;

                updateActionBar(false);
            }
            else
            {
                transitionTo(STATUS_SHARE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each app-specific share button is enabled only when a network is connected and its package
     * is installed, and is dimmed to 30% opacity otherwise. The generic share button and the save
     * text need only a network or an image already shown on the card. Each button has its own try
     * so one failure does not skip the others.
     */
    public void updateShareButtons()
    {
        boolean network = NetworkUtils.isNetworkConnected(getActivity());

        try
        {
            // The non-short-circuit & runs the install check even when offline; the result is the
            // same as with &&.
            boolean enabled = network & ShareUtils.isAppInstalled(getActivity(), "com.facebook.katana");
            if (facebookButton != null)
            {
                facebookButton.setAlpha(enabled? 1.0f : 0.3f);
                facebookButton.setEnabled(enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            boolean enabled = network & ShareUtils.isAppInstalled(getActivity(), "com.twitter.android");
            if (twitterButton != null)
            {
                twitterButton.setAlpha(enabled? 1.0f : 0.3f);
                twitterButton.setEnabled(enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            boolean enabled = network & ShareUtils.isAppInstalled(getActivity(), "com.instagram.android");
            if (instagramButton != null)
            {
                instagramButton.setAlpha(enabled? 1.0f : 0.3f);
                instagramButton.setEnabled(enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            boolean enabled = network & ShareUtils.isAppInstalled(getActivity(), "com.whatsapp");
            if (whatsappButton != null)
            {
                whatsappButton.setAlpha(enabled? 1.0f : 0.3f);
                whatsappButton.setEnabled(enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            boolean enabled = network & ShareUtils.isAppInstalled(getActivity(), "com.facebook.orca");
            if (fbMsgButton != null)
            {
                fbMsgButton.setAlpha(enabled? 1.0f : 0.3f);
                fbMsgButton.setEnabled(enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // For example, offline with the card image loaded, generic share and save stay
            // enabled; offline with no image, both are dimmed.
            boolean enabled = network || cardView.isImageShown();
            if (otherShareButton != null)
            {
                otherShareButton.setAlpha(enabled? 1.0f : 0.3f);
                otherShareButton.setEnabled(enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            boolean enabled = network || cardView.isImageShown();
            if (saveText != null)
            {
                saveText.setTextColor(getResources().getColor(enabled? R.color.mxm_text_main :
                                R.color.mxm_text_main_d));
                saveText.setEnabled(enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // Editor UI
    //

    public void showEditor()
    {
        setEditorMode(false);
    }

    /**
     * Editor mode shows the card and the three-button menu. Its animated path hides whichever
     * panel was open and slides the menu back in.
     */
    public void setEditorMode(boolean immediate)
    {
        if (uiStatus == STATUS_EDITOR && !immediate)
        {
            return;
        }

        try
        {
            // Re-enables the card after share mode disabled it.
            cardView.setEnabled(true);

            if (immediate)
            {
                shareMenu.setVisibility(View.GONE);

                quoteEditor.setVisibility(View.GONE);
                fontEditor.setVisibility(View.GONE);
                bgEditor.setVisibility(View.GONE);

                cardView.setVisibility(View.VISIBLE);
                editorMenu.setVisibility(View.VISIBLE);

                uiStatus = STATUS_EDITOR;

                updateActionBar(false);
            }
            else
            {
                transitionTo(STATUS_EDITOR);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // Quote Editor UI
    //

    public void showQuoteEditor()
    {
        setQuoteMode(false);
    }

    /**
     * Quote mode hides the footer and the card entirely and shows only the full-lyrics text
     * editor. The selection is focused in both the immediate and the animated path.
     */
    public void setQuoteMode(boolean immediate)
    {
        if (uiStatus == STATUS_QUOTE && !immediate)
        {
            return;
        }

        try
        {
            cardView.setEnabled(true);

            if (immediate)
            {
                // Hiding the footer rather than single panels means a later return to the editor
                // must bring both the footer and the card back, which transitionTo does when
                // leaving STATUS_QUOTE.
                footer.setVisibility(View.GONE);
                cardView.setVisibility(View.GONE);
                quoteEditor.setVisibility(View.VISIBLE);

                uiStatus = STATUS_QUOTE;

                updateActionBar(false);
            }
            else
            {
                transitionTo(STATUS_QUOTE);
            }

            focusQuoteEditor();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When nothing is selected yet, the card's current quote is found and selected in the full
     * text before restoreSelection. Otherwise the existing selection is restored.
     */
    private void focusQuoteEditor()
    {
        try
        {
            if (TextUtils.isEmpty(quoteTextEditor.getSelectedText()))
            {
                quoteTextEditor.setSelectionSmart(cardView.getQuote());
                quoteTextEditor.restoreSelection();
            }
            else
            {
                quoteTextEditor.restoreSelection();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the character-limit hint once, inflated against the action bar's parent FrameLayout
     * but not attached to it. showQuoteHint attaches it and hideQuoteHint detaches it. Its "got
     * it" button stores a preference flag that suppresses later unforced hints.
     */
    public void createQuoteHint()
    {
        try
        {
            if (quoteHintView == null)
            {
                FrameLayout parent = (FrameLayout) getHostActivity().getMXMActionBar().getParent();
                quoteHintView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.lyrics_card_quote_hint,
                                parent, false);

                // Matches the action bar's elevation so the hint is not drawn beneath it.
                if (ViewUtils.isKitKatWatchOrLater())
                {
                    quoteHintView.setElevation(getHostActivity().getMXMActionBar().getElevation());
                }

                quoteHintFlag = quoteHintView.findViewById(R.id.lyrics_card_hint_flag);

                TextView hintText = (TextView) quoteHintView.findViewById(R.id.lyrics_card_hint_text1);
                hintText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
                // The hint text carries the numeric limit, filled in from
                // ShareCard.MAX_TEXT_LENGTH.
                hintText.setText(getString(R.string.lyrics_card_hint_text1, ShareCard.MAX_TEXT_LENGTH));

                TextView hintButton = (TextView) quoteHintView.findViewById(R.id.lyrics_card_hint_btn);
                hintButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
                hintButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // commit writes the flag at once, so the next selection change already
                        // sees it.
                        getActivity().getSharedPreferences("com.landalor.android.ui.fragment.card.LyricsCardFragment.QUOTE_COUNT_HINT_PREF",
                                ConfigManager.getPrefsMode()).edit()
                                .putBoolean("com.landalor.android.ui.fragment.card.LyricsCardFragment.QUOTE_COUNT_HINT_PREF.QUOTE_COUNT_HINT_PREF_GOTIT",
                                        true).commit();
                        hideQuoteHint();
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A hint with a parent counts as shown, so repeated calls do nothing. An unforced call from
     * the selection callback respects the stored flag, while the forced call from the OK button
     * ignores it.
     */
    public void showQuoteHint(boolean forced)
    {
        try
        {
            if (quoteHintView == null)
            {
                createQuoteHint();
            }

            if (quoteHintView != null && quoteHintView.getParent() != null)
            {
                return;
            }

            // unless forced, the hint is shown only until the user dismisses it
            if (!forced && getActivity().getSharedPreferences("com.landalor.android.ui.fragment.card.LyricsCardFragment.QUOTE_COUNT_HINT_PREF",
                    ConfigManager.getPrefsMode())
                    .getBoolean("com.landalor.android.ui.fragment.card.LyricsCardFragment.QUOTE_COUNT_HINT_PREF.QUOTE_COUNT_HINT_PREF_GOTIT", false))
            {
                return;
            }

            // Tints the flag background by multiplication with the hint colour.
            quoteHintFlag.getBackground().setColorFilter(getResources().getColor(R.color.lyrics_card_quote_hint_bg), PorterDuff.Mode.MULTIPLY);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) quoteHintView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Places the hint so its flag overlaps the bottom of the action bar by the flag's
            // height. For example, a bar bottom of 200 px and a 24 px flag give a top margin of
            // 176.
            params.topMargin = getHostActivity().getMXMActionBar().getBottom() - quoteHintFlag.getLayoutParams().height;
            params.gravity = Gravity.TOP;

            FrameLayout parent = (FrameLayout) getHostActivity().getMXMActionBar().getParent();
            // Added as the last child so it draws above the parent's other children.
            parent.addView(quoteHintView, parent.getChildCount(), params);

            // Clearing the listener matters: ViewPropertyAnimator keeps a listener between
            // animations, and the one left by hideQuoteHint would otherwise remove the view when
            // this fade-in ends.
            quoteHintView.setAlpha(0.0f);
            quoteHintView.animate().alpha(1.0f)
                 .setDuration(200l)
                 .setInterpolator(new AccelerateDecelerateInterpolator())
                 .setListener(null)
                 .start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fades the hint out over 200 ms and detaches it when the fade ends. It returns early when the
     * hint is not attached.
     */
    public void hideQuoteHint()
    {
        try
        {
            if (quoteHintView == null)
            {
                createQuoteHint();
            }

            if (quoteHintView != null && quoteHintView.getParent() == null)
            {
                return;
            }

            quoteHintView.animate().alpha(0.0f)
                    .setDuration(200l)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);

                            // The parent is checked again because the view may have been detached
                            // while the fade ran.
                            if (quoteHintView != null && quoteHintView.getParent() != null)
                            {
                                ((ViewGroup) quoteHintView.getParent()).removeView(quoteHintView);
                            }
                        }
                    })
                    .start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // Font Editor UI
    //

    public void showFontEditor()
    {
        setFontMode(false);
    }

    /**
     * Before the panel shows, the font gallery is prepared in order: tiles are built once, the
     * current font is marked, the strip is scrolled to it and the style toggles are refreshed.
     */
    public void setFontMode(boolean immediate)
    {
        if (uiStatus == STATUS_FONT && !immediate)
        {
            return;
        }

        try
        {
            cardView.setEnabled(true);

            populateFonts();
            updateFontSelection();
            scrollFontToSelection();
            updateFontButtons();

            if (immediate)
            {
                shareMenu.setVisibility(View.GONE);

                quoteEditor.setVisibility(View.GONE);
                editorMenu.setVisibility(View.GONE);
                bgEditor.setVisibility(View.GONE);
                fontEditor.setVisibility(View.VISIBLE);

                cardView.setVisibility(View.VISIBLE);

                uiStatus = STATUS_FONT;

                updateActionBar(false);
            }
            else
            {
                transitionTo(STATUS_FONT);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tiles are built only once per view: a non-empty container returns at once. The font list is
     * computed from the quote current at that first call.
     */
    public void populateFonts()
    {
        if (fontItemContainer.getChildCount() > 0)
        {
            return;
        }

        try
        {
            ArrayList<TextFont> supportedFonts = TextFont.getSupportedFonts(cardView.getQuote());

            int margin = getResources().getDimensionPixelSize(R.dimen.margin);
            int textHeight = ViewUtils.measureViewHeight((View) fontCenter.getParent());
            // Square tile side is the footer height minus the style row's height and one margin.
            // For example, a 400 px footer, a 150 px row and a 16 px margin give 234 px tiles.
            int itemSize = footer.getHeight() - textHeight - margin;

            for (int i = 0; i < supportedFonts.size(); i++)
            {
                FontItem item = new FontItem(getActivity(), fontItemContainer, itemSize);
                item.bind(getActivity(), supportedFonts.get(i));

                // Each tile gets the margin on its left, right and bottom, which
                // scrollFontToSelection adds back as two margins per tile.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
                params.setMargins(margin, 0, margin, margin);
                fontItemContainer.addView(item.getView(), params);
            }
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public void updateFontButtons()
    {
        try
        {
            fontLeft.setSelected(cardView.isQuoteBold());
            fontCenter.setSelected(cardView.isQuoteItalic());
            fontRight.setSelected(cardView.isQuoteUnderlined());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks the tile whose font is the card's current font, compared with ==. Tiles without a font
     * are left alone.
     */
    public void updateFontSelection()
    {
        try
        {
            if (fontItemContainer.getChildCount() < 0)
            {
                return;
            }

            for (int i = 0; i < fontItemContainer.getChildCount(); i++)
            {
                View view = fontItemContainer.getChildAt(i);
                FontItem item = (FontItem) view.getTag();

                if (item.font != null)
                {
                    // Every other tile is set unselected, so only one stays marked.
                    item.setSelected(cardView.getQuoteFont() == item.font);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds up tile widths until it reaches the selected font, then scrolls so that tile sits
     * centred. For example, with 200 px tiles, a 16 px margin and the selected font at index 3,
     * offsetX = 3 × 232 = 696; on a 1080 px screen, (1080 − 200 − 32) / 2 = 424, so scrollX is
     * 272.
     */
    public void scrollFontToSelection()
    {
        int offsetX = 0;
        int lastItemSize = 0;
        int margin = getResources().getDimensionPixelSize(R.dimen.margin);

        try
        {
            for (int i = 0; i < fontItemContainer.getChildCount(); i++)
            {
                FontItem item = (FontItem) fontItemContainer.getChildAt(i).getTag();
                lastItemSize = item.itemSize;

                // A tile without a font adds only its width, with no margins.
                if (item.font == null)
                {
                    offsetX += item.itemSize;
                    continue;
                }

                if (cardView.getQuoteFont() == item.font)
                {
                    break;
                }

                // If no tile matches, the loop runs to the end and offsetX points past the last
                // tile.
                offsetX += item.itemSize + margin * 2;
            }

            // center the selected item on the screen
            final int scrollX = (int) (offsetX - (ViewUtils.getRealScreenWidth(getActivity()) - lastItemSize - margin - margin) * 0.5);

            // Posted so the scroll runs after pending layout. HorizontalScrollView clamps the
            // value, so a negative scrollX for the first tiles ends at 0.
            fontScroll.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        fontScroll.scrollTo(scrollX, 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // Background Editor UI
    //

    public void showBackgroundEditor()
    {
        setBackgroundMode(false);
    }

    /**
     * The adapter is rebuilt on every entry, since share mode detaches it. The current image is
     * then marked, the strip scrolls only if the background was changed before, and the seek bar
     * is synced with the card's opacity.
     */
    public void setBackgroundMode(boolean immediate)
    {
        if (uiStatus == STATUS_IMAGE && !immediate)
        {
            return;
        }

        try
        {
            cardView.setEnabled(true);

            // The gallery is built before refreshGallery marks the current image.
            setupGallery();
            refreshGallery();

            if (backgroundChanged)
            {
                scrollGalleryToSelection();
            }

            updateProgress();

            if (immediate)
            {
                shareMenu.setVisibility(View.GONE);

                quoteEditor.setVisibility(View.GONE);
                fontEditor.setVisibility(View.GONE);
                editorMenu.setVisibility(View.GONE);

                cardView.setVisibility(View.VISIBLE);
                bgEditor.setVisibility(View.VISIBLE);

                uiStatus = STATUS_IMAGE;

                updateActionBar(false);
            }
            else
            {
                transitionTo(STATUS_IMAGE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter whose tile size is the footer height minus the opacity row. It attaches
     * the choice listener that opens the picker, requests permission or applies a built-in image,
     * then fills the adapter from getGalleryUris.
     */
    public void setupGallery()
    {
        try
        {
            ArrayList<Uri> uris = getGalleryUris();
            galleryAdapter = new GalleryAdapter(footer.getHeight() - ViewUtils.measureViewHeight((View) opacitySeekBar.getParent()));

            galleryAdapter.setImageChoiceListener(new ImageChoiceListener()
            {
                @Override
                public void onImageChosen(boolean placeholder, Uri uri)
                {
                    // Calls whose first argument is false are ignored.
                    if (!placeholder)
                    {
                        return;
                    }

                    try
                    {
                        // A null uri comes from the add tile, which clear() leaves without a uri.
                        // With storage access the system image picker opens; without it,
                        // permission is requested and the user must tap again after granting.
                        if (uri == null && canWriteStorage())
                        {
                            // ACTION_PICK limited to images; the result returns through
                            // onActivityResult under the same request code.
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, 666);

                            AnalyticsHelper.sendEvent("lyrics_card", "edit", "gallery", null);

                            // Set when the picker opens, before any image comes back.
                            backgroundChanged = true;
                        }
                        else if (uri == null && !canWriteStorage())
                        {
                            requestStoragePermission();
                        }
                        else
                        {
                            backgroundChanged = true;

                            // A tile with a uri puts that image on the card directly, then the
                            // gallery is refreshed to move the check mark.
                            cardView.setImage(uri, true);

                            // Shows the rotate icon only when the chosen image is the user's own.
                            // animateView returns early when the icon is already in that state.
                            animateView(rotateIcon, hasCustomImage(), 0);

                            refreshGallery();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            galleryAdapter.setItems(uris);
            bgList.setAdapter(galleryAdapter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the adapter, so tiles stop binding, and clears the AlbumArtLoader cache.
     */
    public void clearGallery()
    {
        try
        {
            bgList.setAdapter(null);
            AlbumArtLoader.getAlbumArtLoader().clearCache();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Full rebuild, used after connectivity flips and after a new custom image arrives.
     */
    public void resetGallery()
    {
        try
        {
            bgList.setAdapter(null);
            setupGallery();
            refreshGallery();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks the tile whose uri equals the card's image. A uri not in the list gives −1, so no tile
     * is checked. The adapter compares this data index with position − 2, so it lines up with the
     * tile.
     */
    public void refreshGallery()
    {
        if (galleryAdapter != null && galleryAdapter.getItemCount() < 0)
        {
            return;
        }

        try
        {
            ArrayList<Uri> uris = getGalleryUris();
            // The list is built fresh here, so it matches the adapter's items only while
            // galleryUris and the set of supported built-in images stay the same.
            int index = uris.indexOf(cardView.getImageUri());
            galleryAdapter.setSelectedPosition(index);
            galleryAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls only when the card's image is in the list.
     */
    public void scrollGalleryToSelection()
    {
        try
        {
            ArrayList<Uri> uris = getGalleryUris();
            int index = uris.indexOf(cardView.getImageUri());

            if (index < 0)
            {
                return;
            }

            // Data index i sits at adapter position i + 2, so this brings the tile just left of
            // the selection into view. For example, index 0 scrolls to position 1, the add tile.
            bgLayoutManager.scrollToPosition(index + 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The seek bar runs opposite to opacity. For example, with MIN_OPACITY 0.2 and a maximum of
     * 70, an opacity of 0.5 gives progress 70 − 30 = 40, and progress 0 stands for MAX_OPACITY.
     */
    public void updateProgress()
    {
        if (opacitySeekBar == null)
        {
            return;
        }

        try
        {
            int progress = opacitySeekBar.getMax() -
                    (int) ((cardView.getOpacity() - ShareCard.MIN_OPACITY) * 100f);
            opacitySeekBar.setProgress(progress);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // Animations
    //

    public void lockActions()
    {
        // The lock lasts 100 ms, shorter than the 200 ms panel animations; it only absorbs double
        // taps.
        isAnimating = true;

        getContentView().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                isAnimating = false;
            }
        }, 100l);
    }

    /**
     * Runs in two phases. The current panel is animated out, then the target panel is animated in
     * after half of the out duration, so the two overlap. uiStatus changes only after both
     * switches, so the in-phase still sees the old state. An unknown state on either side returns
     * with nothing changed.
     */
    private void transitionTo(int status)
    {
        try
        {
            long delay = 0l;

            // out
            switch (uiStatus)
            {
                case STATUS_EDITOR:
                    // Leaving the editor for quote mode slides away the whole footer and fades out
                    // the card, since quote mode shows only the text editor. Other targets slide
                    // away only the editor menu.
                    if (status != STATUS_QUOTE)
                    {
                        delay = animateSlide(editorMenu, false, 0l);
                    }
                    else
                    {
                        long fade = animateSlide(footer, false, 0l);
                        long alpha = animateAlpha(cardView, false, 0l);

                        // Both calls normally return 200, so the delay is 200; it is 0 if both
                        // views were already hidden.
                        delay = Math.max(fade, alpha);
                    }
                    break;

                case STATUS_QUOTE:
                    // Leaving quote mode also removes the character-limit hint.
                    hideQuoteHint();
                    delay = animateAlpha(quoteEditor, false, 0l);
                    break;

                case STATUS_IMAGE:
                    delay = animateAlpha(bgEditor, false, 0l);
                    break;

                case STATUS_FONT:
                    delay = animateAlpha(fontEditor, false, 0l);
                    break;

                case STATUS_SHARE:
                    delay = animateAlpha(shareMenu, false, 0l);
                    // The card grows back to full scale starting halfway through the share menu's
                    // fade.
                    animateScale(false, true, delay / 2l);
                    break;

                default:
                    return;
            }

            // For example, a 200 ms out phase starts the in phase at 100 ms.
            long in = (long) (delay * 0.5);

            // in
            switch (status)
            {
                case STATUS_EDITOR:
                    // uiStatus still holds the old state here. Coming from quote mode, the footer
                    // and card, hidden there, come back instead of only the menu.
                    if (uiStatus != STATUS_QUOTE)
                    {
                        animateSlide(editorMenu, true, in);
                    }
                    else
                    {
                        animateSlide(footer, true, in);
                        animateAlpha(cardView, true, in);
                    }
                    break;

                case STATUS_QUOTE:
                    animateAlpha(quoteEditor, true, in);
                    break;

                case STATUS_IMAGE:
                    animateAlpha(bgEditor, true, in);
                    break;

                case STATUS_FONT:
                    animateAlpha(fontEditor, true, in);
                    break;

                case STATUS_SHARE:
                    // The card shrinks to 0.8 and rises at once, while the share menu fades in
                    // after the delay.
                    animateScale(true, true, 0l);
                    animateAlpha(shareMenu, true, in);
                    break;

                default:
                    return;
            }

            uiStatus = status;

            updateActionBar(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fades a view over 200 ms and returns that duration, or 0 when the view is already in the
     * target state; callers add these values to chain delays. A running fade is cancelled first,
     * and a view mid-fade starts from its current alpha. For example, a view at 0.4 fading in
     * starts at 0.4, not 0.
     */
    private long animateAlpha(final View view, final boolean animateIn, long delay)
    {
        try
        {
            ViewPropertyAnimator animator = view.animate();

            animator.cancel();

            if (animateIn && view.getAlpha() == 1f && view.getVisibility() == View.VISIBLE)
            {
                return 0l;
            }

            if (!animateIn && view.getAlpha() == 0f && view.getVisibility() == View.GONE)
            {
                return 0l;
            }

            float alphaStart = view.getAlpha() != 0f && view.getAlpha() != 1f? view.getAlpha() :
                    animateIn? 0f : 1f;
            float alphaEnd = animateIn? 1f : 0f;

            // Resets any offset left by animateSlide so the view fades at its resting position.
            view.setTranslationY(0f);

            view.setAlpha(alphaStart);

            if (animateIn)
            {
                view.setVisibility(View.VISIBLE);
                animator.setListener(null);
            }
            else
            {
                // After a fade-out the view becomes GONE, so it takes no touches or space. The
                // fade-in branch clears the listener so a pending GONE from an earlier fade-out
                // cannot fire.
                animator.setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                });
            }

            animator.setInterpolator(new AccelerateInterpolator());
            animator.alpha(alphaEnd);
            animator.setDuration(200l);
            animator.setStartDelay(delay);
            animator.start();

            return animator.getDuration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0l;
    }

    /**
     * Slides a panel by the footer's height while fading it, with the same early-return and resume
     * rules as animateAlpha. For example, with a 400 px footer, an out-slide goes from 0 to 400,
     * and an in-slide from 400 to 0 or from any partial offset.
     */
    private long animateSlide(final ViewGroup view, final boolean animateIn, long delay)
    {
        try
        {
            ViewPropertyAnimator animator = view.animate();

            animator.cancel();

            // Offset comes from the footer even when the animated view is the editor menu inside
            // it.
            float offsetY = footer.getHeight();

            if (animateIn && view.getTranslationY() == 0f && view.getVisibility() == View.VISIBLE)
            {
                return 0l;
            }

            if (!animateIn && view.getTranslationY() >= offsetY && view.getVisibility() == View.GONE)
            {
                return 0l;
            }

            float transStart = view.getTranslationY() != 0f && view.getTranslationY() != offsetY?
                    view.getTranslationY() : animateIn? offsetY : 0f;

            float transEnd = animateIn? 0f : offsetY;

            float alphaStart = view.getAlpha() != 0f && view.getAlpha() != 1f? view.getAlpha() :
                    animateIn? 0f : 1f;

            float alphaEnd = animateIn? 1f : 0f;

            view.setTranslationY(transStart);
            view.setAlpha(alphaStart);

            if (animateIn)
            {
                view.setVisibility(View.VISIBLE);
                animator.setListener(null);
            }
            else
            {
                animator.setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Decelerates coming in and accelerates going out.
            animator.setInterpolator(animateIn ? new DecelerateInterpolator() : new AccelerateInterpolator());
            animator.alpha(alphaEnd);
            animator.translationY(transEnd);
            animator.setDuration(200l);
            animator.setStartDelay(delay);
            animator.start();

            return animator.getDuration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0l;
    }

    /**
     * animateIn puts the card in its share pose, with 0.8 scale and a 24 dp raise; otherwise it
     * returns to full scale with no raise. The animated path raises through translationZ, the
     * direct path through setElevation. Both calls in transitionTo pass animate as true.
     */
    private void animateScale(final boolean animateIn, boolean animate, long delay)
    {
        float scale = animateIn? 0.8f : 1.0f;

        try
        {
            // The raise is converted from dp to pixels for the device.
            float elevation = animateIn ? ViewUtils.dpToPx(24.0f, getActivity()) : 0.0f;

            if (animate)
            {
                ViewPropertyAnimator animator = cardView.animate();

                animator.cancel();

                animator.scaleX(scale);
                animator.scaleY(scale);

                if (ViewUtils.isKitKatWatchOrLater())
                {
                    animator.translationZ(elevation);
                }

                animator.setDuration(200l);
                animator.setStartDelay(delay);
                animator.start();
            }
            else
            {
                cardView.setScaleX(scale);
                cardView.setScaleY(scale);

                if (ViewUtils.isKitKatWatchOrLater())
                {
                    cardView.setElevation(elevation);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Confirm finishes the host activity and drops the card. Cancel only closes the dialog and
     * stays in the editor.
     */
    private void showDiscardDialog()
    {
        try
        {
            DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getActivity());
            builder.setMessage(R.string.lyrics_card_dialog_msg);
            builder.setPositiveButton(R.string.lyrics_card_dialog_positive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    try
                    {
                        if (getActivity() != null)
                        {
                            getActivity().finish();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.lyrics_card_dialog_negative, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    if (dialog != null)
                    {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
            builder.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from the render thread, so the work is posted to the UI thread. Dismissing and
     * nulling the progress dialog lets save and share clicks run again.
     */
    private void showRenderError()
    {
        try
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getActivity());
                        builder.setMessage(R.string.lyrics_card_dialog_render_error);
                        builder.setPositiveButton(R.string.lyrics_card_dialog_render_error_positive,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        if (dialog != null)
                                        {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                        builder.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //
    // Utilities
    //

    public ArrayList<Uri> getGalleryUris()
    {
        // Builds a new list on each call: the custom image first, then the built-in images this
        // device supports, in their declared order.
        ArrayList<Uri> uris = new ArrayList<>();

        try
        {
            if (galleryUris != null && !galleryUris.isEmpty())
            {
                uris.addAll(galleryUris);
            }

            for (int i = 0; i < LyricsCardImage.values().length; i++)
            {
                if (LyricsCardImage.values()[i].isSupported(getActivity()))
                {
                    uris.add(LyricsCardImage.values()[i].getUri());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return uris;
    }

    /**
     * True only when the card's current image equals one of the user-picked URIs. With none picked
     * it is false without touching the card.
     */
    public boolean hasCustomImage()
    {
        try
        {
            if (galleryUris == null || galleryUris.isEmpty())
            {
                return false;
            }

            for (Uri uri : galleryUris)
            {
                if (cardView.getImageUri().equals(uri))
                {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * If the permission check throws, this reports true, so the save and share flows go ahead.
     */
    public boolean canWriteStorage()
    {
        try
        {
            return PermissionsHelper.hasStoragePermissions(getActivity());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Records the rationale flag before asking, so onRequestPermissionsResult can compare it with
     * the value after a denial.
     */
    public void requestStoragePermission()
    {
        try
        {
            shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The request code must match the one checked in onRequestPermissionsResult.
            PermissionsHelper.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    99);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog and renders the card at size 1080 with no share target. SaveRunnable
     * then reports the saved file.
     */
    public void saveCard()
    {
        try
        {
            // An earlier dialog is dismissed before the field is replaced, so no dialog is left
            // open.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.lyrics_card_prepare_dialog_save));
            progressDialog.show();

            new ImageRenderThread(1080, null, null, false).start();
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public void shareCard(String target, int side)
    {
        shareCardTo(target, null, side);
    }

    /**
     * Starts the render for sharing. In the bottom-sheet path the second argument is the chosen
     * target's activity name; it travels as ImageRenderThread's targetActivity and ShareRunnable's
     * shareSubject into ShareUtils.shareImageTo.
     */
    public void shareCardTo(String target, String subject, int side)
    {
        try
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.lyrics_card_prepare_dialog_share));
            progressDialog.show();
            // Nulling the field on dismiss re-enables share and save clicks, which are skipped
            // while it is non-null.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    progressDialog = null;
                }
            });

            new ImageRenderThread(side, target, subject, true).start();

            // The minimized flag is set only when reopenFloatingOnExit is already set on
            // MxmActivity.
            if (MxmActivity.reopenFloatingOnExit)
            {
                MxmActivity.reopenFloatingMinimized = true;
            }
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Swaps toolbar items and the title for the current uiStatus. With animate true, the icon pops
     * are chained and the title crossfades over their total time; with animate false, visibility
     * is set directly. It returns early until the toolbar icons are bound.
     */
    public void updateActionBar(boolean animate)
    {
        if (okIcon == null || shareIcon == null)
        {
            return;
        }

        String title = "";
        String subtitle = "";

        try
        {
            switch (uiStatus)
            {
                case STATUS_SHARE:
                    title = getString(R.string.lyrics_card_share_title);

                    if (animate)
                    {
                        // The crossfade lasts as long as both hides together. For example, both
                        // icons visible gives 200 + 200 = 400 ms, and both already hidden gives 0.
                        crossfadeTitle(title, subtitle, animateView(shareIcon, false, 0l) + animateView(okIcon, false, 0l));
                    }
                    else
                    {
                        quoteCountText.setVisibility(View.GONE);
                        okIcon.setVisibility(View.GONE);
                        rotateIcon.setVisibility(View.GONE);
                        shareIcon.setVisibility(View.GONE);
                        ToolbarUtils.setTitle(getHostActivity(), title);
                        ToolbarUtils.setSubtitle(getHostActivity(), subtitle);
                    }
                    break;

                case STATUS_EDITOR:
                    title = getString(R.string.lyrics_card_editor_title);

                    if (animate)
                    {
                        // The OK and save items hide first. The share icon pops in after the
                        // longer of the two, and OK's tint is reset once they have finished. For
                        // example, with both at 200 ms, the share icon starts at 200 and the title
                        // crossfades over 400.
                        long delay1 = animateView(okIcon, false, 0l);
                        animateView(rotateIcon, false, 0l);
                        long delay2 = animateView(saveText, false, 0l);
                        animateView(quoteCountText, false, 0);

                        // The posted tint reset checks the activity first, since the fragment may
                        // have detached during the delay.
                        okIcon.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getActivity() == null)
                                {
                                    return;
                                }

                                try
                                {
                                    okIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_text_main), PorterDuff.Mode.MULTIPLY);
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }, Math.max(delay1, delay2));

                        delay1 = Math.max(delay1, delay2) + animateView(shareIcon, true, Math.max(delay1, delay2));

                        crossfadeTitle(title, subtitle, delay1);
                    }
                    else
                    {
                        quoteCountText.setVisibility(View.GONE);
                        okIcon.setVisibility(View.GONE);
                        saveText.setVisibility(View.GONE);
                        rotateIcon.setVisibility(View.GONE);
                        okIcon.setColorFilter(getResources().getColor(R.color.mxm_text_main), PorterDuff.Mode.MULTIPLY);
                        shareIcon.setVisibility(View.VISIBLE);
                        ToolbarUtils.setTitle(getHostActivity(), title);
                        ToolbarUtils.setSubtitle(getHostActivity(), subtitle);
                    }
                    break;

                case STATUS_IMAGE:
                case STATUS_QUOTE:
                case STATUS_FONT:
                    // The three sub-editors share one path and differ in title; only quote mode
                    // adds a subtitle.
                    if (uiStatus == STATUS_FONT)
                    {
                        title = getString(R.string.lyrics_card_font_title);
                    }
                    else if (uiStatus == STATUS_QUOTE)
                    {
                        title = getString(R.string.lyrics_card_quote_title);
                        subtitle = getString(R.string.lyrics_card_quote_subtitle);
                    }
                    else
                    {
                        title = getString(R.string.lyrics_card_background_title);
                    }

                    if (animate)
                    {
                        // The share icon goes first. The counter, rotate and OK icons pop in after
                        // it, and the title crossfades over the running total, such as 200 + 200 =
                        // 400 ms.
                        long delay = animateView(shareIcon, false, 0l);

                        if (uiStatus == STATUS_QUOTE)
                        {
                            animateView(quoteCountText, true, delay);
                        }

                        if (hasCustomImage() && uiStatus == STATUS_IMAGE)
                        {
                            animateView(rotateIcon, true, delay);
                        }

                        delay += animateView(okIcon, true, delay);

                        crossfadeTitle(title, subtitle, delay);
                    }
                    else
                    {
                        // The rotate icon shows only in background mode with a custom image. The
                        // counter shows only in quote mode.
                        quoteCountText.setVisibility(uiStatus == STATUS_QUOTE? View.VISIBLE : View.GONE);
                        okIcon.setColorFilter(getResources().getColor(R.color.mxm_text_main), PorterDuff.Mode.MULTIPLY);
                        okIcon.setVisibility(View.VISIBLE);
                        okIcon.setAlpha(1f);
                        rotateIcon.setVisibility(hasCustomImage() && uiStatus == STATUS_IMAGE? View.VISIBLE : View.GONE);
                        rotateIcon.setAlpha(1f);
                        saveText.setVisibility(View.GONE);
                        shareIcon.setVisibility(View.GONE);
                        ToolbarUtils.setTitle(getHostActivity(), title);
                        ToolbarUtils.setSubtitle(getHostActivity(), subtitle);
                    }
                    break;
            }
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fades the title and subtitle out over half the duration, swaps their text at the end of the
     * fade, then fades them back in over the other half. For example, 400 ms gives 200 out and 200
     * in. A missing view is skipped, and a duration of 0 swaps the text almost at once.
     */
    private void crossfadeTitle(final String title, final String subtitle, final long duration)
    {
        // This lookup is outside the try block, so an exception here reaches the caller.
        final TextView titleView = ToolbarUtils.getTitleView(getHostActivity().getMXMActionBar());

        try
        {
            if (titleView != null)
            {
                ViewPropertyAnimator animator = titleView.animate();
                animator.alpha(0.0f);
                animator.setDuration(duration / 2l);
                animator.setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        try
                        {
                            ToolbarUtils.setTitle(getHostActivity(), title);
                            // Clearing the listener stops this swap from running again on the next
                            // animation of the same view.
                            titleView.animate().alpha(1.0f).setDuration(duration / 2l).setListener(null).start();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                animator.start();
            }

            final TextView subtitleView = ToolbarUtils.getSubtitleView(getHostActivity().getMXMActionBar());
            if (subtitleView != null)
            {
                ViewPropertyAnimator animator = subtitleView.animate();
                animator.alpha(0.0f);
                animator.setDuration(duration / 2l);
                animator.setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        try
                        {
                            ToolbarUtils.setSubtitle(getHostActivity(), subtitle);
                            subtitleView.animate().alpha(1.0f).setDuration(duration / 2l).setListener(null).start();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                animator.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pops a toolbar item in or out by animating scale and alpha together over 200 ms, and returns
     * that duration, or 0 when nothing was started.
     */
    private long animateView(final View view, boolean animateIn, long delay)
    {
        if (view == null)
        {
            return 0l;
        }

        // A fully shown item asked to show, or a fully hidden one asked to hide, starts nothing
        // and adds no delay.
        if (animateIn && view.getAlpha() == 1f && view.getVisibility() == View.VISIBLE)
        {
            return 0l;
        }

        if (!animateIn && view.getAlpha() == 0f && view.getVisibility() == View.GONE)
        {
            return 0l;
        }

        try
        {
            ViewPropertyAnimator animator = view.animate();

            animator.cancel();

            float scaleAndAlphaStart = animateIn ? 0 : 1;

            // A scale strictly between 0 and 1 means a pop was cut short, so the new pop resumes
            // from it.
            if (view.getScaleX() != 0 && view.getScaleX() != 1)
            {
                scaleAndAlphaStart = view.getScaleX();
            }

            float scaleAndAlphaEnd = animateIn ? 1 : 0;

            view.setScaleY(scaleAndAlphaStart);
            view.setScaleX(scaleAndAlphaStart);

            float alphaStart = view.getAlpha() != 0f && view.getAlpha() != 1f ? view.getAlpha() :
                               animateIn ? 0f : 1f;
            float alphaEnd = animateIn ? 1f : 0f;

            view.setAlpha(alphaStart);

            if (animateIn)
            {
                view.setVisibility(View.VISIBLE);
                animator.setListener(null);
            }
            else
            {
                animator.setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        try
                        {
                            view.setVisibility(View.GONE);
                            // After a hide, alpha and scale go back to 1 while the view is GONE,
                            // so the next show starts cleanly from 0.
                            view.setAlpha(1f);
                            view.setScaleX(1);
                            view.setScaleY(1);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Decelerates coming in and accelerates going out, as in animateSlide.
            animator.setInterpolator(animateIn ? new DecelerateInterpolator() : new AccelerateInterpolator());

            animator.alpha(alphaEnd);
            animator.scaleY(scaleAndAlphaEnd);
            animator.scaleX(scaleAndAlphaEnd);

            animator.setDuration(200l);
            animator.setStartDelay(delay);

            animator.start();

            return animator.getDuration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0l;
    }

    //
    // BottomSheet
    //

    @Override
    public boolean onBottomSheetRequested(int requestCode, BottomSheetMenuFragment.Builder builder)
    {
        try
        {
            // Builds the generic share sheet from the device's share targets, skipping the
            // packages that already have a button. Each item's id is its index in shareTargets.
            // Skipped entries keep their index, so every id stays a valid index for
            // onBottomSheetResult.
            if (requestCode == 962)
            {
                builder.setTitle("Share LyricsCard");

                shareTargets = ShareUtils.getShareTargets(getActivity());

                for (int i = 0; i < shareTargets.size(); i++)
                {
                    ResolveInfo info = shareTargets.get(i);

                    // these apps already have their own share button
                    if (info.activityInfo.packageName.equals("com.facebook.katana") ||
                            info.activityInfo.packageName.equals("com.whatsapp") ||
                            info.activityInfo.packageName.equals("com.twitter.android") ||
                            info.activityInfo.packageName.equals("com.facebook.orca") ||
                            info.activityInfo.packageName.equals("com.instagram.android"))
                    {
                        continue;
                    }

                    MXMBottomSheetItem item = new MXMBottomSheetItem(
                            i,
                            info.loadLabel(getActivity().getPackageManager()).toString(),
                            info.activityInfo.getIconResource());
                    item.setPackageName(info.activityInfo.packageName);

                    builder.addItem(item);
                }
            }

            // Returning false when nothing was added lets the caller skip an empty sheet.
            return builder.getItemCount() > 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onBottomSheetResult(int requestCode, int resultCode, Parcelable data)
    {
        try
        {
            // resultCode is the chosen item's id, which is its index in shareTargets.
            if (requestCode == 962 &&
                shareTargets != null && !shareTargets.isEmpty())
            {
                // The target's activity name is passed as the second argument so the share goes to
                // that exact component.
                ResolveInfo info = shareTargets.get(resultCode);
                shareCardTo(info.activityInfo.packageName, info.activityInfo.name, 1080);
                // Nulled after use, so a later result without a freshly built sheet is ignored.
                shareTargets = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Single dispatcher for every button id. Save and share actions first skip while a render is
     * in progress, then check storage access. Without access they request permission instead, and
     * the user must tap again after granting.
     */
    private void handleClick(int viewId)
    {
        try
        {
            if (viewId == R.id.menu_lyrics_card_save)
            {
                if (progressDialog != null)
                {
                    return;
                }

                if (canWriteStorage())
                {
                    saveCard();
                }
                else
                {
                    requestStoragePermission();
                }
            }

            else if (viewId == R.id.menu_lyrics_card_share)
            {
                // Mode buttons are ignored during a transition and then lock input for the next
                // 100 ms.
                if (isAnimating)
                {
                    return;
                }

                lockActions();
                showCard();
            }

            else if (viewId == R.id.menu_lyrics_card_ok)
            {
                // In quote mode, a quote that is too long only shows the hint, forced past the
                // stored flag, and stays in the editor. Otherwise the selected text becomes the
                // card's quote. Every other mode just returns to the editor.
                if (uiStatus == STATUS_QUOTE)
                {
                    if (quoteTooLong)
                    {
                        showQuoteHint(true);
                        return;
                    }

                    // Restoring before reading makes getSelectedText return the kept selection.
                    quoteTextEditor.restoreSelection();
                    String quote = quoteTextEditor.getSelectedText();

                    cardView.setQuote(quote);
                }

                showEditor();
            }

            else if (viewId == R.id.menu_lyrics_card_rotate)
            {
                // Rotation applies only to a user-picked image in background mode.
                if (uiStatus != STATUS_IMAGE || !hasCustomImage())
                {
                    return;
                }

                cardView.rotateImage();
            }

            else if (viewId == R.id.fragment_lyrics_card_editor_menu_image)
            {
                if (isAnimating)
                {
                    return;
                }

                lockActions();
                showBackgroundEditor();
            }

            else if (viewId == R.id.fragment_lyrics_card_editor_menu_font)
            {
                if (isAnimating)
                {
                    return;
                }

                lockActions();
                showFontEditor();
            }

            else if (viewId == R.id.fragment_lyrics_card_editor_menu_quote)
            {
                if (isAnimating)
                {
                    return;
                }

                lockActions();
                showQuoteEditor();
            }

            else if (viewId == R.id.fragment_lyrics_card_font_down)
            {
                // Single steps for a tap; held presses repeat through RepeatTouchListener.
                cardView.decreaseFontSize();
            }

            else if (viewId == R.id.fragment_lyrics_card_font_up)
            {
                cardView.increaseFontSize();
            }

            else if (viewId == R.id.fragment_lyrics_card_font_lx)
            {
                // Each alignment change also refreshes the three style toggles.
                cardView.setAlignmentLeft();
                updateFontButtons();
            }

            else if (viewId == R.id.fragment_lyrics_card_font_cx)
            {
                cardView.setAlignmentCenter();
                updateFontButtons();
            }

            else if (viewId == R.id.fragment_lyrics_card_font_rx)
            {
                cardView.setAlignmentRight();
                updateFontButtons();
            }

            else if (viewId == R.id.fragment_lyrics_card_share_in)
            {
                if (progressDialog != null)
                {
                    return;
                }

                if (canWriteStorage())
                {
                    shareCard("com.instagram.android", 1080);
                }
                else
                {
                    requestStoragePermission();
                }
            }

            else if (viewId == R.id.fragment_lyrics_card_share_fb)
            {
                if (progressDialog != null)
                {
                    return;
                }

                if (canWriteStorage())
                {
                    shareCard("com.facebook.katana", 1080);
                }
                else
                {
                    requestStoragePermission();
                }
            }

            else if (viewId == R.id.fragment_lyrics_card_share_tw)
            {
                if (progressDialog != null)
                {
                    return;
                }

                if (canWriteStorage())
                {
                    // This target renders at 1024; the other direct share targets use 1080.
                    shareCard("com.twitter.android", 1024);
                }
                else
                {
                    requestStoragePermission();
                }
            }

            else if (viewId == R.id.fragment_lyrics_card_share_wa)
            {
                if (progressDialog != null)
                {
                    return;
                }

                if (canWriteStorage())
                {
                    shareCard("com.whatsapp", 1080);
                }
                else
                {
                    requestStoragePermission();
                }
            }

            else if (viewId == R.id.fragment_lyrics_card_share_fb_msg)
            {
                if (progressDialog != null)
                {
                    return;
                }

                if (canWriteStorage())
                {
                    shareCard("com.facebook.orca", 1080);
                }
                else
                {
                    requestStoragePermission();
                }
            }

            else if (viewId == R.id.fragment_lyrics_card_share_other)
            {
                if (progressDialog != null)
                {
                    return;
                }

                if (canWriteStorage())
                {
                    // Opens the bottom sheet built in onBottomSheetRequested, which lists the
                    // remaining share targets.
                    showBottomSheetWithRequestCode(962);
                }
                else
                {
                    requestStoragePermission();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread, posted through cardView after the file is written. It picks an
     * analytics label, analytics action and share text for the target, builds the file URI,
     * launches the share, copies the text to the clipboard for two targets, logs analytics on
     * success, then closes the dialog and finishes the host activity.
     */
    class ShareRunnable implements Runnable
    {
        private String shareSubject;
        private String shareTarget;
        private String imagePath;

        public ShareRunnable(String shareTarget, String shareSubject, String path)
        {
            this.shareTarget = shareTarget;
            this.shareSubject = shareSubject;
            this.imagePath = path;
        }

        @Override
        public void run()
        {
            int tipsResId = 0;
            String shareAppName = null;
            String analyticsLabel = null;
            String analyticsAction = null;

            try
            {
                // An empty target means the generic chooser, labelled "other" for analytics.
                if (TextUtils.isEmpty(shareTarget))
                {
                    analyticsLabel = "other";
                    analyticsAction = "i:lyrics_card.share.to.other";
                    tipsResId = R.string.lyrics_card_share_text_other;
                }
                else if (shareTarget.equals("com.facebook.katana"))          // Facebook
                {
                    analyticsLabel = shareTarget;
                    analyticsAction = "i:lyrics_card.share.to." + shareTarget;
                    shareAppName = "Facebook";
                    tipsResId = R.string.lyrics_card_share_text_fb;
                }
                else if (shareTarget.equals("com.facebook.orca"))              // Facebook Messenger
                {
                    analyticsLabel = shareTarget;
                    // This target logs the generic "other" action while keeping its package as the
                    // label.
                    analyticsAction = "i:lyrics_card.share.to.other";
                    shareAppName = "Facebook Messenger";
                    tipsResId = R.string.lyrics_card_share_text_other;
                }
                else if (shareTarget.equals("com.twitter.android"))            // Twitter
                {
                    analyticsLabel = shareTarget;
                    analyticsAction = "i:lyrics_card.share.to." + shareTarget;
                    shareAppName = "Twitter";
                    tipsResId = R.string.lyrics_card_share_text_tw;
                }
                else if (shareTarget.equals("com.instagram.android"))          // Instagram
                {
                    analyticsLabel = shareTarget;
                    analyticsAction = "i:lyrics_card.share.to." + shareTarget;
                    shareAppName = "Instagram";
                    tipsResId = R.string.lyrics_card_share_text_in;
                }
                else if (shareTarget.equals("com.google.android.apps.plus"))    // Google+
                {
                    analyticsLabel = shareTarget;
                    analyticsAction = "i:lyrics_card.share.to." + shareTarget;
                    shareAppName = "Google Plus";
                    tipsResId = R.string.lyrics_card_share_text_gp;
                }
                else
                {
                    analyticsLabel = shareTarget;
                    analyticsAction = "i:lyrics_card.share.to." + shareTarget;
                    tipsResId = R.string.lyrics_card_share_text_other;
                }

                String tips = "";
                // Each branch above sets a resource id, so the text is loaded in every case; the
                // test only guards the zero default.
                if (tipsResId > 0)
                {
                    tips = getResources().getString(tipsResId);
                }

                Uri fileUri;
                // Every other target gets a URI from ShareUtils.getFileUriFromPath.
                if ("jp.naver.line.android".equals(shareTarget) ||
                    "com.tencent.mm".equals(shareTarget))
                {
                    // Line and WeChat get a plain file uri
                    fileUri = Uri.parse("file://" + imagePath);
                }
                else
                {
                    fileUri = ShareUtils.getFileUriFromPath(getActivity(), imagePath);
                }

                // Reports whether the share was launched; the analytics below depend on it.
                boolean success = ShareUtils.shareImageTo(getActivity(), 789, shareTarget, shareSubject, tips, fileUri);

                if (!TextUtils.isEmpty(tips) && ("com.facebook.katana".equals(shareTarget) || "com.instagram.android".equals(shareTarget)))
                {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("LyricsCard", tips);
                    clipboard.setPrimaryClip(clipData);

                    // if sharing to Facebook or Instagram put the quote in the clipboard and notify the user
                    if (!TextUtils.isEmpty(shareAppName))
                    {
                        String toastText = getResources().getString(R.string.lyrics_card_share_toast, shareAppName);
                        Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
                    }
                }

                // Every branch above sets a label, so only success decides whether analytics are
                // sent.
                if (success && !TextUtils.isEmpty(analyticsLabel))
                {
                    AnalyticsHelper.logEvent(getActivity(), "i:lyrics_card.share.to");
                    AnalyticsHelper.logEvent(getActivity(), analyticsAction);

                    AnalyticsHelper.sendEvent("lyrics_card", "share.to", analyticsLabel, null);

                    Bundle params = new Bundle();
                    params.putString("destination", analyticsLabel);

                    AnalyticsHelper.sendBundleEvent("lyrics_card_share_to", params);
                }

                // The activity finishes after the attempt whether or not the share was launched.
                progressDialog.dismiss();
                getActivity().finish();
            }
            catch (Exception e)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread after the card is saved. It logs a save to "local", closes the
     * progress dialog and shows a non-cancelable dialog. The positive button opens the image in a
     * viewer, the negative button finishes the host activity, and onDismiss finishes it whenever
     * the dialog goes away.
     */
    class SaveRunnable implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnDismissListener
    {
        private String imagePath;

        public SaveRunnable(String path)
        {
            this.imagePath = path;
        }

        @Override
        public void run()
        {
            try
            {
                AnalyticsHelper.logEvent(getActivity(), "i:lyrics_card.share.to");
                AnalyticsHelper.logEvent(getActivity(), "i:lyrics_card.share.to.local");

                AnalyticsHelper.sendEvent("lyrics_card", "share.to", "local", null);

                Bundle params = new Bundle();
                params.putString("destination", "local");

                AnalyticsHelper.sendBundleEvent("lyrics_card_share_to", params);

                // The field is not nulled here.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getActivity());
                builder.setMessage(R.string.lyrics_card_saved_dialog_msg);
                builder.setPositiveButton(R.string.lyrics_card_saved_dialog_positive, this);
                builder.setNegativeButton(R.string.lyrics_card_saved_dialog_negative, this);
                // The same object handles both buttons and the dismissal.
                builder.setOnDismissListener(this);
                builder.setCancelable(false);
                builder.show();
            }
            catch (Resources.NotFoundException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * which tells the two buttons apart; no other values are handled.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    try
                    {
                        ShareUtils.viewImageWith(getActivity(), null, ShareUtils.getFileUriFromPath(getActivity(), imagePath));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    try
                    {
                        getActivity().finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * Finishes the host activity whenever the dialog is dismissed, with an activity check
         * first.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            try
            {
                if (getActivity() != null)
                {
                    getActivity().finish();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the card on a background thread, writes the bitmap to the "LyricsCard" folder and
     * has it scanned. It then posts a ShareRunnable or SaveRunnable to the UI thread through
     * cardView. A null bitmap or any exception shows the render error dialog instead.
     */
    class ImageRenderThread extends Thread
    {
        private String targetPackage;
        private String targetActivity;
        private int renderWidth;
        private boolean shareToApp;

        /**
         * targetActivity is passed on as ShareRunnable's subject argument.
         */
        public ImageRenderThread(int renderWidth, String targetPackage, String targetActivity, boolean share)
        {
            super("Thread - " + ImageRenderThread.class.getName());

            this.renderWidth = renderWidth;
            this.targetPackage = targetPackage;
            this.targetActivity = targetActivity;
            this.shareToApp = share;
        }

        /**
         * Returns without rendering if the card view is gone.
         */
        @Override
        public void run()
        {
            if (cardView == null)
            {
                return;
            }

            try
            {
                // renderCard receives the requested render size, 1080 or 1024 from the callers.
                Bitmap bitmap = cardView.renderCard(renderWidth);

                if (bitmap == null)
                {
                    showRenderError();
                    return;
                }

                // The last two calls store the image in the card folder and register it with the
                // media scanner, so the returned path is what the runnables share or open.
                String path = ShareUtils.saveBitmapToFolder(getActivity(), "LyricsCard", null, true, bitmap);
                ShareUtils.scanFile(getActivity(), null, path);

                // The bitmap is recycled once written; only the file path is passed on.
                bitmap.recycle();

                if (shareToApp)
                {
                    cardView.post(new ShareRunnable(targetPackage, targetActivity, path));
                }
                else
                {
                    cardView.post(new SaveRunnable(path));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showRenderError();
            }
        }
    }


    /**
     * Reacts to the quote editor's selection events: it updates the remaining-character counter,
     * the OK tint and the hint, makes the action-mode bar invisible, and treats clearing the
     * selection as a back press.
     */
    class SelectableTextCallback implements SelectableTextView.SelectionCallback
    {
        /**
         * Both colours are read when the callback is constructed, so it must be created while the
         * fragment is attached, as onActivityCreated does.
         */
        private int spotifyColor = getResources().getColor(R.color.spotify_green);
        private int hintBgColor  = getResources().getColor(R.color.lyrics_card_quote_hint_bg);

        @Override
        public void onFirstLayout()
        {
        }

        @Override
        public void onSelectionRangeChanged(int start, int end)
        {
            // For example, if the limit were 140 and the selection ran from 10 to 160, then 150
            // characters give a remaining count of −10, so the quote is too long and the counter
            // shows "-10".
            int remaining = quoteLimit - (end - start);
            quoteTooLong = remaining < 0;

            try
            {
                if (quoteTooLong)
                {
                    // The unforced call respects the user's "got it" choice.
                    showQuoteHint(false);
                }

                if (quoteHintView != null)
                {
                    // align the hint flag below the quote counter
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) quoteHintFlag.getLayoutParams();
                    // Pads the flag's container so the flag sits under the centre of the counter,
                    // measured in from the right past the OK icon. For example, 1080 − 96 − 20 −
                    // 12 = 952 px.
                    int leftPadding = (int) (ViewUtils.getRealScreenWidth(getActivity()) - okIcon.getWidth() - (quoteCountText.getWidth() * 0.5f) - (params.width * 0.5f));
                    ((View) quoteHintFlag.getParent()).setPadding(leftPadding, 0, 0, 0);
                }

                // The counter shows the hint colour when over the limit and the other colour
                // otherwise; the OK icon greys out the same way.
                quoteCountText.setTextColor(quoteTooLong ? hintBgColor : spotifyColor);
                quoteCountText.setText("" + remaining);
                okIcon.setColorFilter(getResources().getColor(quoteTooLong? R.color.gray_C3C3C3 : R.color.mxm_text_main),
                                PorterDuff.Mode.MULTIPLY);
                if (ViewUtils.isMarshmallowOrLater())
                {
                    // When ViewUtils.isMarshmallowOrLater holds, the selection menu's title shows
                    // the limit message or a plain OK.
                    quoteTextEditor.setMenuTitle(quoteTooLong ? getString(R.string.lyrics_card_hint_text1, ShareCard.MAX_TEXT_LENGTH)
                                                              : getString(android.R.string.ok));
                }
            }
            catch (Resources.NotFoundException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Finds the framework action-mode bar by id and makes it transparent. On layout it hides
         * the bar together with its close button and the menu_fake item, and when
         * ViewUtils.isKitKatWatchOrLater holds it sets a light grey status bar. A missing bar is
         * logged as an error.
         */
        @Override
        public void onActionModeStarted()
        {
            try
            {
                final View actionModeBar = getHostActivity().getWindow().getDecorView().findViewById(R.id.action_mode_bar);

                if (actionModeBar != null)
                {
                    if (ViewUtils.isKitKatWatchOrLater())
                    {
                        getActivity().getWindow().setStatusBarColor(Color.rgb(204, 204, 204));
                    }

                    actionModeBar.setBackgroundColor(Color.TRANSPARENT);
                    // This listener is not removed, so it hides the bar again on every layout
                    // pass.
                    actionModeBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            try
                            {
                                View closeButton = getHostActivity().getWindow().getDecorView().findViewById(R.id.action_mode_close_button);

                                if (closeButton != null)
                                {
                                    closeButton.setVisibility(View.INVISIBLE);
                                }

                                View fakeMenu = actionModeBar.findViewById(R.id.menu_fake);

                                if (fakeMenu != null)
                                {
                                    fakeMenu.setVisibility(View.INVISIBLE);
                                }

                                actionModeBar.setVisibility(View.GONE);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    AppLogger.error(MXMFragment.getTAG(), "Unable to hack the actionMode background!");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onActionItemClicked()
        {
            // The action item works as the OK button, but only when the quote fits.
            if (isQuoteValid()) handleClick(R.id.menu_lyrics_card_ok);
        }

        /**
         * Restores the status bar's translucency. In quote mode, clearing the selection works like
         * back: it returns to the editor without applying the quote.
         */
        @Override
        public void onSelectionCleared()
        {
            ViewUtils.setStatusBarTranslucent(getActivity(), getActivity().getWindow(), ViewUtils.isKitKatWatchOrLater());

            if (uiStatus == STATUS_QUOTE)
            {
                onBackPressed();
            }
        }

        public boolean isQuoteValid()
        {
            return !quoteTooLong;
        }
    }


    /**
     * One square tile in the font strip. The tile's view tag points back to this object, so scroll
     * and selection code can reach it from the container's children. font stays null until bind,
     * and clicks and selection are ignored until then.
     */
    class FontItem
    {
        private ViewGroup itemView;
        private TextView  previewText;
        private TextView  nameText;
        private TextFont  font;
        private int itemSize;

        public FontItem(Context context, ViewGroup parent, int itemSize)
        {
            itemView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_lyrics_card_font_gallery_item, parent, false);

            previewText = (TextView) itemView.findViewById(R.id.font_gallery_item_preview);
            nameText = (TextView) itemView.findViewById(R.id.font_gallery_item_name);
            nameText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(context));

            this.itemSize = itemSize;

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap applies the tile's font to the card and moves the selection mark.
                    if (font == null)
                    {
                        return;
                    }

                    cardView.setQuoteFont(font);
                    updateFontSelection();
                }
            });

            itemView.setTag(this);
        }

        public View getView()
        {
            return itemView;
        }

        public void bind(Context context, TextFont textFont)
        {
            if (context == null || textFont == null)
            {
                return;
            }

            this.font = textFont;

            try
            {
                // The preview keeps the layout's sample text, drawn through this font's own text
                // processing.
                textFont.setProcessedText(context, previewText, previewText.getText().toString());
                nameText.setText(textFont.name().toUpperCase());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Ignored for unbound tiles, which keeps them out of the selection.
         */
        public void setSelected(boolean selected)
        {
            if (font == null)
            {
                return;
            }

            try
            {
                itemView.setSelected(selected);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gallery tile holder. The adapter sets the listener at creation, and the view tag points back
     * to this holder.
     */
    static class GalleryItemHolder extends RecyclerView.ViewHolder
    {
        ViewGroup        itemGroup;
        ImageView        imageView;
        ImageView        selectionIcon;
        Uri              uri;
        int              itemSize;
        boolean          isEmpty;
        Drawable         checkIcon;
        ImageChoiceListener listener;

        public GalleryItemHolder(View itemView, int size)
        {
            super(itemView);

            itemGroup = (ViewGroup) itemView;
            itemSize = size;

            // Forces the square size given by the adapter, overriding the layout's own size.
            ViewGroup.LayoutParams params = itemGroup.getLayoutParams();
            params.height = size;
            params.width = size;
            itemGroup.setLayoutParams(params);

            imageView = (ImageView) itemGroup.findViewById(R.id.image);
            selectionIcon = (ImageView) itemGroup.findViewById(R.id.selection);
            // mutate keeps changes to this drawable from affecting other users of the same
            // resource.
            checkIcon = ResourcesCompat.getDrawable(
                    itemView.getContext().getResources(),
                    R.drawable.ic_action_accept,
                    imageView.getContext().getTheme()).mutate();

            // Only taps on the selection icon, not the whole tile, reach the choice listener.
            selectionIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        listener.onImageChosen(isEmpty, uri);
                    }
                }
            });

            itemGroup.setTag(this);
        }

        /**
         * Turns the holder into the add-photo tile: it cancels any pending image load, drops the
         * uri and shows the add artwork, unselected.
         */
        public void clear()
        {
            try
            {
                Picasso.with(imageView.getContext())
                       .cancelRequest(imageView);

                uri = null;
                isEmpty = true;

                imageView.clearColorFilter();
                imageView.setImageResource(R.drawable.lyrics_card_add_placeholder);
                selectionIcon.setImageResource(R.drawable.ic_lyrics_card_add_photo);
                selectionIcon.setBackgroundResource(R.drawable.lyrics_card_add_selection);
                selectionIcon.setSelected(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public void bind(Context context, Uri uri)
        {
            // Binding the same uri again does nothing, so a refresh does not reload an image
            // already shown.
            if (this.uri != null && this.uri.equals(uri))
            {
                return;
            }

            try
            {
                isEmpty = false;

                this.uri = uri;
                this.isEmpty = false;

                selectionIcon.setBackgroundResource(R.drawable.lyrics_card_gallery_selection);
                // Loads a thumbnail at 40% of the tile size, centre-cropped and rounded by 1.6 dp.
                // For example, a 300 px tile loads a 120 × 120 image.
                Picasso.with(context)
                       .load(uri)
                       .resize((int) (itemSize * 0.4f), (int) (itemSize * 0.4f))
                       .centerCrop()
                       .transform(new RoundedBitmapTransform(ViewUtils.dpToPx(1.6f, context)))
                       .placeholder(R.drawable.lyrics_card_gallery_placeholder)
                       .into(imageView, new Callback()
                       {
                           @Override
                           public void onSuccess()
                           {
                               isEmpty = true;
                           }

                           @Override
                           public void onError()
                           {
                               GalleryItemHolder.this.uri = null;
                               isEmpty = false;
                           }
                       });
                selectionIcon.clearColorFilter();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * A checked tile shows the check drawable. An unchecked one shows the lyrics_card_xmas
         * drawable when LyricsCardImage.isXMas matches its uri, and a transparent colour
         * otherwise.
         */
        public void setChecked(boolean checked)
        {
            try
            {
                if (checked)
                {
                    selectionIcon.setImageDrawable(checkIcon);
                }
                else
                {
                    selectionIcon.setImageResource(uri != null && LyricsCardImage.isXMas(uri.toString()) ?
                                            R.drawable.lyrics_card_xmas : R.color.transparent);
                }

                selectionIcon.setSelected(checked);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Layout of positions: 0 is the left spacer, 1 the add tile, then one tile per uri, then the
     * right spacer, so the count is the uri count plus 3. For example, 4 uris give 7 items:
     * spacer, add, data 0 to 3 at positions 2 to 5, spacer at 6.
     */
    static class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<Uri> uris;
        private ImageChoiceListener listener;
        private int selectedPosition;
        private int imageSize;

        /**
         * View type for the two invisible spacers at the ends.
         */
        private final int viewTypeEdge = 0;
        private final int viewTypeImage = 1;

        public GalleryAdapter(int imageSize)
        {
            this.imageSize = imageSize;
            uris = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == viewTypeImage)
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_lyrics_card_gallery_item, parent, false);
                GalleryItemHolder holder = new GalleryItemHolder(view, imageSize);
                holder.listener = listener;
                return holder;
            }

            // A spacer is an invisible plain view, margin_small wide and as tall as the list.
            int size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.margin_small);
            View view = new View(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(size, parent.getHeight()));
            view.setVisibility(View.INVISIBLE);

            return new PlaceholderHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (getItemViewType(position) == viewTypeImage)
            {
                GalleryItemHolder galleryHolder = (GalleryItemHolder) holder;

                // Position 1 is always the add tile, so the holder is cleared rather than bound.
                if (position == 1)
                {
                    galleryHolder.clear();
                }
                else
                {
                    // Data index is position − 2, the same index refreshGallery passes as the
                    // selected position.
                    Uri uri = uris.get(position - 2);
                    galleryHolder.bind(galleryHolder.imageView.getContext(), uri);
                    galleryHolder.setChecked(selectedPosition == position - 2);
                }
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            return position == 0 || position == getItemCount() - 1 ? viewTypeEdge : viewTypeImage;
        }

        /**
         * A null list still yields the two spacers and the add tile.
         */
        @Override
        public int getItemCount()
        {
            return uris == null ? 3 : uris.size() + 3;
        }

        /**
         * Copies the given uris into the adapter's own list; null only clears it.
         */
        public void setItems(ArrayList<Uri> uris)
        {
            if (this.uris != null)
            {
                this.uris.clear();
            }

            if (uris != null && this.uris != null)
            {
                this.uris.addAll(uris);
            }
        }

        public void setSelectedPosition(int position)
        {
            this.selectedPosition = position;
        }

        public void setImageChoiceListener(ImageChoiceListener listener)
        {
            this.listener = listener;
        }

        static class PlaceholderHolder extends RecyclerView.ViewHolder
        {
            public PlaceholderHolder(View itemView)
            {
                super(itemView);
            }
        }
    }

    /**
     * Acts only when connectivity actually flips. Share buttons are refreshed only in share mode,
     * while the gallery is rebuilt on every flip.
     */
    public class ConnectivityReceiver extends BroadcastReceiver
    {
        boolean wasConnected = false;

        /**
         * Uses getActivity, so the receiver must be constructed while the fragment is attached, as
         * onCreate does.
         */
        public ConnectivityReceiver()
        {
            wasConnected = NetworkUtils.isNetworkConnected(getActivity());
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                boolean isConnected = NetworkUtils.isNetworkConnected(context);

                if (isConnected != wasConnected)
                {
                    if (uiStatus == STATUS_SHARE)
                    {
                        updateShareButtons();
                    }

                    resetGallery();

                    // Recorded only after a flip has been handled.
                    this.wasConnected = isConnected;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    class ClickHandler implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            handleClick(v.getId());
        }
    }

    /**
     * Press-and-hold repeater built on WeakHandler messages, one code per button. Each start
     * cancels any running repeat first, and touch up or cancel stops it. Font steps begin after
     * repeatDelay, while opacity steps begin at once and then repeat every repeatDelayFast ms.
     */
    class RepeatTouchListener extends WeakHandler implements View.OnTouchListener
    {
        /**
         * Font steps use the 100 ms delay; opacity steps repeat faster, every 35 ms.
         */
        private final long  repeatDelay     = 100;
        private final long  repeatDelayFast = 35;
        private final int fontUpCode      = 0;
        private final int fontDownCode    = 1;
        private final int opacityUpCode   = 2;
        private final int opacityDownCode = 3;

        public void startFontUp()
        {
            stopRepeat();
            sendEmptyMessageDelayed(fontUpCode, repeatDelay);
        }

        public void startFontDown()
        {
            stopRepeat();
            sendEmptyMessageDelayed(fontDownCode, repeatDelay);
        }

        /**
         * The first opacity step is sent at once. handleClick has no branch for the opacity ids,
         * so this immediate message is the whole effect of a tap.
         */
        public void startOpacityUp()
        {
            stopRepeat();
            sendEmptyMessage(opacityUpCode);
        }

        public void startOpacityDown()
        {
            stopRepeat();
            sendEmptyMessage(opacityDownCode);
        }

        public void stopRepeat()
        {
            removeMessages(fontUpCode);
            removeMessages(fontDownCode);
            removeMessages(opacityUpCode);
            removeMessages(opacityDownCode);
        }

        @Override
        public boolean handleMessage(Message msg)
        {
            try
            {
                switch (msg.what)
                {
                    case fontUpCode:
                        cardView.increaseFontSize();
                        // A tap's single step comes from the click. Repeats start 100 ms after
                        // touch-down and then run every 100 ms while the finger stays down.
                        sendEmptyMessageDelayed(fontUpCode, repeatDelay);
                        return true;

                    case fontDownCode:
                        cardView.decreaseFontSize();
                        sendEmptyMessageDelayed(fontDownCode, repeatDelay);
                        return true;

                    // Each opacity step also moves the seek bar to match the card.
                    case opacityUpCode:
                        cardView.increaseOpacity();
                        updateProgress();
                        sendEmptyMessageDelayed(opacityUpCode, repeatDelayFast);
                        return true;

                    case opacityDownCode:
                        cardView.decreaseOpacity();
                        updateProgress();
                        sendEmptyMessageDelayed(opacityDownCode, repeatDelayFast);
                        return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return super.handleMessage(msg);
            }

            return false;
        }

        /**
         * Returns false so the same tap still reaches the click listener.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            try
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        AppLogger.info(LyricsCardFragment.class.getName(), "onTouch - ACTION_DOWN");

                        final int id = v.getId();

                        if (id == R.id.fragment_lyrics_card_font_up)
                        {
                            startFontUp();
                        }
                        else if (id == R.id.fragment_lyrics_card_font_down)
                        {
                            startFontDown();
                        }
                        else if (id == R.id.fragment_lyrics_card_opacity_up)
                        {
                            startOpacityUp();
                        }
                        else if (id == R.id.fragment_lyrics_card_opacity_down)
                        {
                            startOpacityDown();
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        AppLogger.info(LyricsCardFragment.class.getName(), "onTouch - ACTION_UP");
                        stopRepeat();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        AppLogger.info(LyricsCardFragment.class.getName(), "onTouch - ACTION_CANCEL");
                        stopRepeat();
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Applies seek-bar drags to the card; programmatic progress changes from updateProgress are
     * skipped.
     */
    class OpacityListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (!fromUser)
            {
                return;
            }

            try
            {
                // Inverse of updateProgress. For example, with MIN_OPACITY 0.2, a maximum of 70
                // and progress 10, opacity is 0.2 + 60/100 = 0.8.
                cardView.setOpacity(ShareCard.MIN_OPACITY + (opacitySeekBar.getMax() - opacitySeekBar.getProgress()) / 100f);
                updateProgress();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            // NOP
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // NOP
        }
    }

    /**
     * Off the main thread, turns a picked image URI into one the card can load. GIF and BMP files
     * are rejected, as are images under 480 px on either side, and a valid result is delivered on
     * the UI thread. All user feedback goes through showToast.
     */
    class ImageLoadThread extends Thread
    {
        private Uri sourceUri;
        /**
         * Set when the image was re-encoded to a temporary file; passed to cardView.setImage.
         */
        private boolean wasConverted = false;

        public ImageLoadThread(Uri uri)
        {
            super("Thread - " + ImageLoadThread.class.getName());

            this.sourceUri = uri;
        }

        /**
         * A null URI cannot be resolved, so the user gets the generic error.
         */
        @Override
        public void run()
        {
            if (sourceUri == null)
            {
                showToast(R.string.error_something_went_wrong);
                return;
            }

            try
            {
                // Each column is read in its own try, so a column missing from the provider
                // affects only its own value.
                String[] fileColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.HEIGHT,
                                        MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.MIME_TYPE };

                Cursor cursor = getActivity().getContentResolver()
                        .query(sourceUri, fileColumn, null, null, null);
                cursor.moveToFirst();

                String filePath = null;
                String mimeType = null;
                int imageHeight, imageWidth;

                try
                {
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Without a file path, the URI string itself is used as the path.
                if (filePath == null)
                {
                    filePath = sourceUri.toString();
                }

                // The resolver's type is preferred; the cursor's MIME column is the fallback.
                try
                {
                    mimeType = getActivity().getContentResolver().getType(sourceUri);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(mimeType))
                {
                    try
                    {
                        mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        mimeType = null;
                    }
                }

                // −1 marks an unknown size, which sends the code down the bounds-only decode
                // below.
                try
                {
                    imageWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    imageHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    imageWidth = -1;
                    imageHeight = -1;
                }

                cursor.close();

                // GIF and BMP are rejected with the same message as a too-small image.
                if (!TextUtils.isEmpty(mimeType) && (mimeType.equals("image/gif") || mimeType.equals("image/bmp")))
                {
                    showToast(R.string.lyrics_card_err_min_side);
                    return;
                }

                // A path counts as local if it is a content URI, a file URI or an absolute path;
                // anything else is opened as a URL.
                boolean isNullHeader = filePath.startsWith("file://");
                boolean isContent = filePath.startsWith("content:");
                boolean isLocal = isContent || isNullHeader || filePath.startsWith("/");

                Uri imageUri;

                // When ViewUtils.isMotorola holds and the image is local, it is decoded and
                // re-saved to a temporary file, and that file's URI is used instead.
                if (ViewUtils.isMotorola() && isLocal)
                {
                    Bitmap bitmap = BitmapUtils.loadBitmapFromUri(getActivity().getContentResolver(),
                            sourceUri, -1, -1, null);

                    String path = ShareUtils.saveBitmap(getActivity(),
                            "com.landalor.android.lyrify.LYRICS_CARD.temp", false, bitmap);

                    bitmap.recycle();

                    imageUri = Uri.parse("file://" + path);
                    wasConverted = true;
                }
                else
                {
                    imageUri = Uri.parse(filePath.startsWith("/") ? "file://" + filePath : filePath);
                }

                // With sizes from the media store, both sides must be at least 480. For example,
                // 640 × 360 is rejected.
                if (imageHeight > 0 && imageWidth > 0)
                {
                    if (imageHeight >= 480 && imageWidth >= 480)
                    {
                        deliverImage(imageUri);
                    }
                    else
                    {
                        showToast(R.string.lyrics_card_err_min_side);
                    }
                    return;
                }

                // size unknown: decode only the bounds
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the image header to get its size, without decoding pixels.
                options.inJustDecodeBounds = true;
                // A local image is opened through the content resolver; any other path is fetched
                // over the network.
                InputStream in = isLocal? getActivity().getContentResolver().openInputStream(imageUri) : new URL(filePath).openConnection().getInputStream();
                try
                {
                    BitmapFactory.decodeStream(in, null, options);
                }
                finally
                {
                    in.close();
                }

                imageHeight = options.outHeight;
                imageWidth = options.outWidth;

                if (imageHeight < 480 || imageWidth < 480)
                {
                    showToast(R.string.lyrics_card_err_min_side);
                    return;
                }

                deliverImage(imageUri);
            }
            catch (Error e)
            {
                e.printStackTrace();
                showToast(NetworkUtils.isNetworkConnected(getActivity()) ?
                        R.string.error_something_went_wrong :
                        R.string.oauth_no_connection);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast(NetworkUtils.isNetworkConnected(getActivity()) ?
                        R.string.error_something_went_wrong :
                        R.string.oauth_no_connection);
            }
        }

        /**
         * Posts the toast to the UI thread. The activity is checked again inside, since the
         * fragment may detach between posting and running.
         */
        public void showToast(final int messageRes)
        {
            // Returns without a toast if the fragment is already detached.
            if (getActivity() == null)
            {
                return;
            }

            try
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null)
                        {
                            return;
                        }

                        try
                        {
                            Toast.makeText(getActivity(), messageRes, Toast.LENGTH_SHORT).show();
                        }
                        catch (Resources.NotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * On the UI thread, makes the new image the only custom entry and rebuilds the gallery. It
         * then puts the image on the card, marks its tile and shows the rotate icon.
         */
        public void deliverImage(final Uri uri)
        {
            if (getActivity() == null)
            {
                return;
            }

            try
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Clearing first keeps a single custom image, always at the front of
                            // getGalleryUris.
                            galleryUris.clear();
                            galleryUris.add(0, uri);

                            // Rebuilding makes the adapter's items include the new uri before
                            // refreshGallery looks up its index.
                            resetGallery();

                            // wasConverted tells the card whether the image went through the
                            // re-saved temporary file.
                            cardView.setImage(uri, true, wasConverted);

                            refreshGallery();

                            animateView(rotateIcon, true, 0l);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback from gallery tiles: isPlaceholder carries the holder's isEmpty flag, and a null uri
     * comes from the add tile.
     */
    interface ImageChoiceListener
    {
        void onImageChosen(boolean isPlaceholder, Uri uri);
    }
}
