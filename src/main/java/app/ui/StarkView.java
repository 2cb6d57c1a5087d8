/*
 * Shows song lyrics either as one large line with an optional translation below it, or as a
 * scrolling RecyclerView list, and switches between the two by mode. New lyrics arrive through
 * onLyricsUpdated, which stores the lines and calls setMode. setMode refills LyricsAdapter and
 * calls applyMode, which sets visibility and then onLineChanged, whose posted runnable either
 * updates the single text or scrolls the list to the current line. The adapter lays out blank
 * header rows, the visible lines, an optional footer line and footer rows, in that order. Touches
 * pass from each row through longPressTouchListener or TouchHandler, and action-mode selection is
 * kept in SelectionManager. Several setters only change fields, which show up when rows are
 * rebound or refreshTextStyle runs.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements LyricsLineListener so a lyrics source can push new lines, current-line changes and
 * mode changes into the view, through onLyricsUpdated, onLineChanged and onModeChanged.
 */
@SuppressWarnings("SpellCheckingInspection")
public class StarkView extends FrameLayout implements LyricsLineListener {
    public static final String TAG = "StarkView";

    /**
     * MODE_RECAP shows the single-line layout; MODE_LIST and MODE_LIST_ONLY show the list;
     * MODE_EDIT shows the list with no current line and hides a leading "..." and a trailing
     * "(end)". Only MODE_LIST_ONLY can show the per-row edit icon.
     */
    public static final int MODE_RECAP = 1;
    public static final int MODE_LIST = 2;
    public static final int MODE_EDIT = 3;
    public static final int MODE_LIST_ONLY = 4;

    /**
     * Used as the getDimension fallback, so when the attribute is missing the fading edge is 60
     * pixels, not 60 dp.
     */
    private static final int FADING_EDGE_LENGTH = 60;

    private int mode = MODE_RECAP;
    private boolean showTranslations = false;
    /**
     * Index into adapter.visibleLines, not an adapter position. The adapter position is
     * headerViews.size() plus this value. -1 means no current line: it is used in MODE_EDIT and
     * makes the scroll and single-text methods return early.
     */
    private int currentLineIndex;
    /**
     * Bound as the adapter's footer line. After onLyricsUpdated it is never null, because a null
     * argument is replaced by an empty LyricsLine.
     */
    private LyricsLine currentLine;
    private boolean animationEnabled = true,
            textFakeBold;

    /**
     * Durations in milliseconds of the alpha animations started by crossFade.
     */
    int fadeInDuration = 200, fadeOutDuration = 170;

    // When this is true, the list background is hidden in MODE_EDIT
    private boolean hideBackgroundWhenPlain = false;

    /**
     * Installed on this view by initTouchHandler. Rows and the long-press listener also call its
     * handleTouch directly, with parentTouch set to true.
     */
    private TouchHandler touchHandler;
    // true when the current line is outside the visible range of the list
    private boolean currentLineOutOfView, userScrolling, textAlignCenter,
            longClickEnabled;
    /**
     * Written in onScrollStateChanged while dragging or settling. scrollToPosition scrolls anyway
     * once more than 5000 ms have passed since this time.
     */
    private long lastUserScrollTime;
    /**
     * Adapter position of the row that last got ACTION_DOWN. setActionModeEnabled selects it when
     * action mode turns on.
     */
    private int lastTouchedPosition;

    /**
     * The size and padding fields hold pixels, because they come from TypedArray.getDimension or
     * getDimensionPixelSize. They are applied with COMPLEX_UNIT_PX.
     */
    private int textBaseColor, listTextColor, listSelectedTextColor, listBackgroundColor,
            listSelectedBackgroundColor,
            multiSelectedBackgroundColor, selectionColor, listExtraPadding,
            listSelectedExtraPadding, listTextSize, listSelectedTextSize,
            copyrightTextSize, defaultBackgroundColor;
    /**
     * Callback fired by the long-press runnable. clearLongClickListener nulls it, which makes the
     * runnable do nothing while leaving the listener installed.
     */
    private RetryListener longClickListenerTmp;
    /**
     * External listener. dispatchLongPress hands it each touch first while action mode is off, and
     * a true return consumes the touch.
     */
    private View.OnTouchListener touchListener;
    /**
     * Built in setStarkViewListOnLongClickListener. It is set on recyclerView, and rows forward
     * their touches to it when nothing is selected.
     */
    private View.OnTouchListener longPressTouchListener;

    private ActionCallback actionModeCallback;

    // Used in recap view
    private int textBaseSize, compactSecondLineTmp, compactFirstLineTmp, compactGravityTmp, translationFirstLineWeight, singleTextPaddingLeft, singleTextPaddingTop, singleTextPaddingBottom;

    // single text settings
    private AutoSizeTextView singleText, singleTextTranslation;
    /**
     * Parent of singleText and singleTextTranslation. Its alpha dims both texts at once while the
     * line after an opening "..." is previewed.
     */
    private ViewGroup singleTextLayout;

    private int translationTextSize, translationColor, selectedTranslationColor;
    private int listTranslationOriginalTextSize, listTranslationTextSize, listTranslationSelectedTextSize;
    private int translationTextColor, lineWithTranslationColor, editModeTranslationColor;

    /**
     * Either typeface stays null if font loading fails in applyAttributes. Rows then keep the
     * layout's font, since setTypeface is skipped for null.
     */
    private Typeface boldTypeface, regularTypeface;

    private boolean editLineEnabled;
    private DismissListener starkTouchListener;

    /**
     * The list passed to onLyricsUpdated, kept by reference. getAllLines copies it, so it must be
     * non-null before that call.
     */
    private ArrayList<LyricsLine> lyricsLines;

    private RecyclerView recyclerView;
    private LyricsAdapter adapter;
    private SelectionManager selectionManager;
    private SmoothLayoutManager layoutManager;

    /**
     * Inflated list header. It is never added to the list itself: header rows are blank views
     * whose height is copied from this view's stark_list_header_content child.
     */
    private ViewGroup we_rock;

    private boolean actionModeEnabled;
    private TooltipListener editLineClickListener;
    /**
     * When true, the next single tap in action mode clears the flag instead of toggling that row's
     * selection.
     */
    private boolean skipNextToggle;

    /**
     * -1 marks that setFontScaleFactor has not run yet. The first call copies the current sizes
     * here, and every later scale is applied to these originals.
     */
    private int originalListTextSize = -1,
            originalListSelectedTextSize = -1,
            originalCopyrightTextSize = -1,
            originalTextBaseSize = -1,
            originalTranslationTextSize = -1,
            originalListTranslationOriginalTextSize = -1,
            originalListTranslationTextSize = -1,
            originalListTranslationSelectedTextSize = -1;
    private boolean shadowOnSecondaryText = false;

    /**
     * floatingLyricsEnabled stops scrollToPosition from scrolling. floatingLyrics makes
     * TouchHandler.handleTouch return false, so touches are not consumed.
     */
    private boolean floatingLyricsEnabled = false,
                    floatingLyrics        = false;

    /**
     * The order of steps matters. The layout must be inflated before the findViewById lookups.
     * applyAttributes needs singleText and we_rock, and the adapter needs we_rock as its header.
     */
    public StarkView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // inflate the view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stark_compound_view, this, true);

        recyclerView = (RecyclerView) this.findViewById(R.id.stark_list);
        singleTextLayout = (ViewGroup) this.findViewById(R.id.stark_single_text_layout);

        singleText = (AutoSizeTextView) this.findViewById(R.id.stark_single_text);
        singleTextTranslation = (AutoSizeTextView) this.findViewById(R.id.stark_single_text_translation);

        layoutManager = new SmoothLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Both views start hidden. The first onLyricsUpdated picks which one becomes visible
        // through setMode and applyMode.
        hideViews();

        setupScrollListener();

        initTouchHandler();

        // Inflated with recyclerView as the parent only so layout params resolve. attachToRoot is
        // false, and the view is only registered as a header size source.
        we_rock = (ViewGroup) inflater.inflate(R.layout.stark_compound_view_list_header, recyclerView, false);

        // Must run after we_rock exists, because it sets we_rock's background. It also reads
        // singleText's padding.
        applyAttributes(attrs);

        adapter = new LyricsAdapter();
        adapter.addHeaderView(we_rock);
        recyclerView.setAdapter(adapter);

        // Created after the adapter. Holders read this field only in onCreateViewHolder, which
        // runs at layout time, so it is set by then.
        selectionManager = new SelectionManager();
    }

    public StarkView(Context context) {
        // With null attrs, obtainStyledAttributes yields no values, so every attribute falls back
        // to the defaults in applyAttributes.
        this(context, null);
    }

    /**
     * Installs a touch listener on recyclerView that calls RetryListener.onRetry when a finger
     * stays down, within touch slop, for the long-press timeout plus 50 ms. touchListener sees
     * each event first through dispatchLongPress; if it consumes the event, the pending long press
     * is cancelled. Otherwise the event also goes to touchHandler, and false is returned so the
     * list can still scroll.
     */
    public void setStarkViewListOnLongClickListener(final RetryListener starkViewClickListener) {
        try {
            clearLongClickListener();
            this.longClickListenerTmp = starkViewClickListener;
            longClickEnabled = true;
            longPressTouchListener = new OnTouchListener() {
                // The Handler is bound to the thread that calls this method, and the long-press
                // runnable runs on that thread.
                private Handler            mHandler         = new Handler();
                private long               mInitDownTime, mInitUpTime, mLongPressDelayDuration;
                private final Runnable     mLongPressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (longClickListenerTmp != null) {
                            longClickListenerTmp.onRetry();
                        }
                    }
                };
                float lastX, lastY;

                {
                    // For a long-press timeout of 500 ms, the runnable fires 550 ms after
                    // ACTION_DOWN.
                    mLongPressDelayDuration = ViewConfiguration.getLongPressTimeout() + 50;
                    mInitDownTime = mInitUpTime = 0;
                }

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    final float x = event.getX();
                    final float y = event.getY();
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (dispatchLongPress(event)) {
                        mHandler.removeCallbacks(mLongPressRunnable);
                        return true;
                    } else {
                        // parentTouch is true because dispatchLongPress has already been called
                        // above, so TouchHandler does not dispatch it a second time.
                        touchHandler.handleTouch(v, event, true);

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mInitDownTime = event.getEventTime();
                            mHandler.postDelayed(mLongPressRunnable, mLongPressDelayDuration);
                            lastX = event.getX();
                            lastY = event.getY();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            mInitUpTime = event.getEventTime();
                            // A lift before the delay ends cancels the long press. For example,
                            // down at 1000 and up at 1300 gives 300, which is below 550, so the
                            // runnable is removed.
                            if (mInitUpTime - mInitDownTime < mLongPressDelayDuration) {
                                mHandler.removeCallbacks(mLongPressRunnable);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // if we went beyond the scroll threshold, let's kill the handler
                            if (Math.sqrt(Math.pow(x - lastX, 2) + Math.pow(y - lastY, 2)) <= touchSlop) {
                                // we are ok
                            } else {
                                // lastX and lastY are only set on ACTION_DOWN, so the distance is
                                // measured from the touch-down point. With a slop of 8 px, a move
                                // of 6 px by 6 px is 8.49 px and cancels the long press.
                                mInitDownTime = event.getEventTime();
                                mHandler.removeCallbacks(mLongPressRunnable);
                            }
                        } else {
                            // Any other action, such as ACTION_CANCEL or a second pointer, also
                            // cancels the pending long press.
                            mInitDownTime = event.getEventTime();
                            mHandler.removeCallbacks(mLongPressRunnable);
                        }
                        return false;
                    }
                }
            };
            recyclerView.setOnTouchListener(longPressTouchListener);
        } catch (Exception e) {
            // Any exception while building or installing the listener is logged, and the callback
            // is dropped.
            AppLogger.errorWithThrowable(TAG, "Error attaching starkViewClickListener", e);
            clearLongClickListener();
        }
    }

    /**
     * Only stores the listener. It is consulted in dispatchLongPress, and only while action mode
     * is off.
     */
    public void setStarkViewListOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Each call creates a fresh TouchHandler, which resets its tap tracking, and replaces this
     * view's touch listener.
     */
    private void initTouchHandler() {
        touchHandler = new TouchHandler();
        setOnTouchListener(touchHandler);
    }

    /**
     * The long-press touch listener stays installed; its runnable checks this field for null
     * before calling it.
     */
    private void clearLongClickListener() {
        longClickListenerTmp = null;
    }

    public void setEditLineClickListener(TooltipListener editLineClickListener) {
        this.editLineClickListener = editLineClickListener;
    }

    public void setStarkTouchListener(DismissListener starkTouchListener) {
        this.starkTouchListener = starkTouchListener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    /**
     * @return all the lyrics lines followed by the current line
     */
    public ArrayList<LyricsLine> getAllLines() {
        // The copy is never the backing list, and currentLine is appended last even when its text
        // is empty. lyricsLines must be non-null here.
        ArrayList<LyricsLine> lines = new ArrayList<>(lyricsLines);
        lines.add(currentLine);
        return lines;
    }

    /**
     * Holder for one lyrics row. It stores itself as the view tag so onScrolled can get the holder
     * back from a child view. It also records the layout's base padding, so the padding added at
     * bind time never builds up across rebinds.
     */
    static class LineViewHolder extends BaseViewHolder {
        TextView   lineText, translationText;
        TintedImageView editIcon;

        SelectionManager selectionManager;
        int paddingTop, paddingBottom;

        LineViewHolder(View itemView, Typeface regularTypeface, SelectionManager selectionManager) {
            super(itemView, selectionManager);
            this.selectionManager = selectionManager;
            itemView.setTag(this);
            lineText = (TextView) itemView.findViewById(R.id.stark_list_line);
            if (regularTypeface != null) {
                lineText.setTypeface(regularTypeface);
            }
            translationText = (TextView) itemView.findViewById(R.id.stark_list_line_translation);
            if (regularTypeface != null) {
                translationText.setTypeface(regularTypeface);
            }

            editIcon = (TintedImageView) itemView.findViewById(R.id.stark_list_edit_iv);

            // Captured once from the inflated layout. onBindViewHolder always adds the extra
            // padding to these values, so a rebound row gets the same padding as a fresh one.
            paddingTop = lineText.getPaddingTop();
            paddingBottom = lineText.getPaddingBottom();
        }

        /**
         * On top of the base selection state, paints the whole row white_30a when selected and
         * transparent when not.
         */
        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);

            if (selected) {
                itemView.setBackgroundColor(ColorUtils.getColor(itemView.getContext(), R.color.white_30a));
            } else {
                itemView.setBackgroundColor(ColorUtils.getColor(itemView.getContext(), R.color.transparent));
            }
        }
    }

    @Override
    public void onLyricsUpdated(ArrayList<LyricsLine> lines, LyricsLine currentLine, int newMode, boolean show_translations) {
        showTranslations = show_translations;
        // Both views are hidden first. setMode then makes the one that fits the new mode visible.
        hideViews();

        this.lyricsLines = lines;

        // A null current line becomes an empty LyricsLine. Its empty text makes hasFooterLine
        // false, so no footer line row is shown.
        if (currentLine == null) {
            this.currentLine = new LyricsLine();
        } else {
            this.currentLine = currentLine;
        }

        // Clears the old text so it does not stay on screen before the posted update runs.
        if (singleText != null) {
            singleText.setText(null);
        }
        if (singleTextTranslation != null) {
            singleTextTranslation.setText(null);
        }
        setMode(newMode);
    }

    /**
     * Resets the current line to -1 for MODE_EDIT and 0 for the other list and recap modes;
     * MODE_LIST_ONLY keeps the previous index. applyMode runs before the adapter is refilled. This
     * works because onLineChanged only posts its work, and the post runs after the lines below are
     * in place.
     */
    private void setMode(int newMode) {
        mode = newMode;

        if (mode != MODE_LIST_ONLY) {
            if (mode == MODE_EDIT) {
                if (hideBackgroundWhenPlain && we_rock != null) {
                    we_rock.setBackgroundColor(Color.TRANSPARENT);
                }
                currentLineIndex = -1;
            } else {
                currentLineIndex = 0;
            }
        }
        applyMode(newMode);

        if (adapter != null) {
            // addLines filters by getMode(), which applyMode has already set, so the edit-mode
            // filter uses the new mode.
            adapter.clearLines();
            adapter.addLines(lyricsLines);
            // we want the current line to be part of the list
            adapter.setFooterLine(this.currentLine);
            // Posts a second update, now that the adapter holds the new lines and footer line.
            onLineChanged(currentLineIndex, true);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Seeking does nothing here; the view only reacts to onLineChanged.
     */
    @Override
    public void onSeek(int milliseconds, boolean isInFuture) {

    }

    /**
     * Stores the index at once but defers the UI work with post. The runnable reads
     * currentLineIndex when it runs, so a later call before then wins. The guard compares an index
     * with the item count. For example, with 1 header, 3 lines and a footer line the count is 5,
     * so indices up to 4 pass; -1 always passes.
     */
    @Override
    public void onLineChanged(final int newLine, final boolean fromseek) {
        currentLineIndex = newLine;
        post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && adapter.getItemCount() > currentLineIndex) {

                    switch (mode) {
                        case MODE_RECAP:
                            updateSingleText(fromseek);
                            break;
                        case MODE_LIST:
                            scrollToCurrentLine(fromseek);
                            break;
                        case MODE_EDIT:
                            // Edit mode never has a current line, so the index is forced back to
                            // -1 even when a line change arrives.
                            currentLineIndex = -1;
                            onLyricsHidden();
                            break;
                        case MODE_LIST_ONLY:
                            scrollToCurrentLineIndex(fromseek);
                            break;
                        default:
                            break;
                    }

                    // notifyDataSetChanged only schedules a rebind. Rows are bound in the next
                    // layout pass, after rebuildVisibleLines has refiltered the list by mode.
                    adapter.notifyDataSetChanged();
                    adapter.rebuildVisibleLines();
                }
            }
        });

    }

    @Override
    public void onModeChanged(int newMode) {
        applyMode(newMode);
    }

    /**
     * Shows the current visible line in the single-line layout. An opening "..." at index 0 is
     * skipped for the line after it, shown dimmed. With visibleLines ["...", "Hello"], index 0
     * shows "Hello" at alpha 0.4, and index 1 shows "Hello" while fading the alpha back to 1 over
     * 300 ms. An index at or past the end is logged and leaves the text unchanged.
     */
    private void updateSingleText(boolean enableAnimations) {
        if (currentLineIndex == -1) {
            return;
        }
        int offset = 0; // 1 when the current line is an introductive "...", in this case the next line is shown
        LyricsLine displayLine = null;
        if (currentLineIndex == 0 &&
                (currentLineIndex + 1 < adapter.visibleLines.size()) &&
                "...".equals(adapter.visibleLines.get(currentLineIndex).text)) {
            offset = 1;
            displayLine = adapter.visibleLines.get(currentLineIndex + 1);
        } else if (currentLineIndex < adapter.visibleLines.size()) {
            offset = 0;
            displayLine = adapter.visibleLines.get(currentLineIndex);
        } else {
            Log.w(TAG, "Warning, wrong currentline passed!");
        }

        if (displayLine == null) {
            return;
        }
        singleText.setText(displayLine.text);

        LinearLayout.LayoutParams singleTextParams = (LinearLayout.LayoutParams) singleText.getLayoutParams();
        if (showTranslations && !TextUtils.isEmpty(displayLine.romanizedText)) {
            singleTextParams.height = 0;
            singleTextParams.weight = translationFirstLineWeight;

            LinearLayout.LayoutParams singleTextTranslationParams = (LinearLayout.LayoutParams) singleTextTranslation.getLayoutParams();
            singleTextTranslationParams.height = 0;
            singleTextTranslationParams.weight = 100 - translationFirstLineWeight;

            applySingleTextGravity(true);
            applySingleTextPadding(true);

            singleTextTranslation.setVisibility(View.VISIBLE);
            singleTextTranslation.setText(displayLine.romanizedText);
        } else {
            // if no translations are set or no translation is available then adjust them correctly
            singleTextParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Without a translation, the original line takes the full height and the translation
            // is removed from the layout with GONE.
            singleTextParams.weight = 0;
            applySingleTextGravity(false);
            applySingleTextPadding(false);

            singleTextTranslation.setVisibility(View.GONE);
        }

        if (offset != 0) {
            singleTextLayout.setAlpha(0.4f);
        } else {
            // The animation only runs when the layout is dimmed, and any running animation is
            // cancelled first, so a second call does not stack animations.
            if (singleTextLayout.getAlpha() < 1) {
                ViewPropertyAnimator animator = singleTextLayout.animate();
                animator.cancel();
                animator.setDuration(300);
                animator.alpha(1);
                animator.start();
            }
        }
    }

    /**
     * Converts the line index to an adapter position by adding the header count. With 1 header and
     * index 4 it scrolls to position 5. The animate flag is passed as force.
     */
    private void scrollToCurrentLine(boolean animate) {
        if (currentLineIndex == -1) {
            return;
        }
        try {
            scrollToPosition(adapter.headerViews.size() + currentLineIndex, animate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLyricsHidden() {
    }

    /**
     * Same position math as scrollToCurrentLine; it is the path used by MODE_LIST_ONLY.
     */
    private void scrollToCurrentLineIndex(boolean animate) {
        if (currentLineIndex == -1) {
            return;
        }
        try {
            scrollToPosition(adapter.headerViews.size() + currentLineIndex, animate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Smoothly scrolls the list to the given adapter position, unless the user is looking
     * somewhere else in the list (forced when {@code force} is true or after 5 seconds).
     */
    public void scrollToPosition(final int position, boolean force) {
        // In the condition, && binds tighter than ||. The list scrolls when the current line is in
        // view and the user is not scrolling, or when forced, or when more than 5000 ms have
        // passed since the last user scroll. For example, a drag 3 s ago with the line out of view
        // and no force skips the scroll. Floating lyrics block it entirely.
        if (recyclerView != null && !floatingLyricsEnabled) {
            if (!currentLineOutOfView && !userScrolling || force || System.currentTimeMillis() - lastUserScrollTime > 5000L) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so the scroll starts after any pending layout.
                        // SmoothLayoutManager ignores the null State.
                        layoutManager.smoothScrollToPosition(recyclerView, null, position);
                    }
                });
            }
        }
    }

    /**
     * Blank placeholder row. onBindViewHolder sets its height from the matching entry in
     * footerViews.
     */
    static class FooterViewHolder extends BaseViewHolder {

        FooterViewHolder(Context context, SelectionManager selectionManager) {
            super(new View(context), selectionManager);
        }
    }

    /**
     * Blank placeholder row. onBindViewHolder sizes it to the height of we_rock's header content.
     */
    static class HeaderViewHolder extends BaseViewHolder {

        HeaderViewHolder(Context context, SelectionManager selectionManager) {
            super(new View(context), selectionManager);
        }
    }

    /**
     * Adapter positions run as headers, then visibleLines, then the footer line if hasFooterLine,
     * then footerViews. With 1 header, 3 visible lines, a footer line with text and no footer
     * views, the count is 5: position 0 is the header, 1 to 3 are lines, and 4 is the footer line,
     * bound as TYPE_LINE.
     */
    class LyricsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int TYPE_HEADER = 0;
        final int TYPE_LINE   = 1;
        final int TYPE_FOOTER = 2;

        /**
         * Both lists are only used for their size and height; their views never appear in the
         * list.
         */
        private ArrayList<View> headerViews = new ArrayList<>(),// views located in the list to simulate a header.
                                footerViews = new ArrayList<>();
        /**
         * allLines keeps every added line, and visibleLines is the mode-filtered subset used for
         * positions. rebuildVisibleLines recomputes the subset from allLines.
         */
        private ArrayList<LyricsLine> visibleLines = new ArrayList<>(), allLines = new ArrayList<>();
        private LyricsLine            footerLine;

        /**
         * Header and footer holders are tagged here, and line holders tag themselves, so every
         * child view's tag is its holder, as onScrolled expects. An unknown view type returns
         * null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                HeaderViewHolder headerViewHolder = new HeaderViewHolder(parent.getContext(), selectionManager);
                headerViewHolder.itemView.setTag(headerViewHolder);
                return headerViewHolder;
            } else if (viewType == TYPE_LINE) {
                final View lineView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stark_compound_view_list_row, parent, false);
                final LineViewHolder lineViewHolder = new LineViewHolder(lineView, regularTypeface, selectionManager);

                return lineViewHolder;
            } else if (viewType == TYPE_FOOTER) {
                final FooterViewHolder footerViewHolder = new FooterViewHolder(parent.getContext(), selectionManager);
                footerViewHolder.itemView.setTag(footerViewHolder);
                return footerViewHolder;
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == TYPE_LINE) {
                // past the visible lines, the footer line is shown
                int relativePosition = position - headerViews.size();
                final LyricsLine line;
                if (relativePosition < visibleLines.size()) {
                    line = visibleLines.get(relativePosition);
                } else {
                    line = footerLine;
                }

                final LineViewHolder lineHolder = (LineViewHolder) holder;

                // A new Handler and GestureDetector are made on every bind. The touch listener set
                // below replaces the previous one, so only the latest detector gets events.
                final Handler h = new Handler();
                final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    // Outside action mode, with long clicks on, flashes selectionColor as press
                    // feedback and resets it after the long-press timeout plus 100 ms. onLongPress
                    // cancels the pending reset.
                    @Override
                    public void onShowPress(MotionEvent e) {
                        // we are in list only, edit mode, without action mode
                        if (!actionModeEnabled && longClickEnabled) {
                            lineHolder.itemView.setBackgroundColor(selectionColor);
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    lineHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }, ViewConfiguration.getLongPressTimeout() + 100);
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (actionModeEnabled) {
                            if (skipNextToggle) {
                                skipNextToggle = false;
                            } else {
                                selectionManager.toggle(lineHolder);
                            }

                            // notify the listeners
                            if (actionModeCallback != null) {
                                actionModeCallback.onCancel();
                            }

                            if (actionModeCallback != null && selectionManager.getSelectedPositions().size() == 0) {
                                actionModeCallback.onDone();
                            }
                        }
                        // we are in list only, edit mode, without action mode
                        if (!actionModeEnabled && longClickEnabled) {
                            lineHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // we are in list only, edit mode, without action mode
                        if (!actionModeEnabled && longClickEnabled) {
                            lineHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // remove callbacks if they are set
                        h.removeCallbacksAndMessages(null);
                        if (!actionModeEnabled && longClickEnabled) {
                            lineHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });
                // Touches outside the line range are not handled. Footer-line touches are consumed
                // and ignored. Line touches first record lastTouchedPosition, then go to the
                // gesture detector. They go on to the long-press or tap handling only when action
                // mode is off and nothing is selected. Returning true keeps the events coming to
                // this row.
                lineHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int innerPos = lineHolder.getAdapterPosition() - headerViews.size();
                        // With 1 header, 3 lines and a footer line, adapter position 4 gives
                        // innerPos 3, which is in range and equals visibleLines.size(), so it is
                        // the footer line.
                        if (innerPos < 0 || innerPos >= visibleLines.size() + (hasFooterLine() ? 1 : 0)) {
                            return false;
                        }
                        // this is a footer, so we skip it
                        if (hasFooterLine() && innerPos == visibleLines.size()) {
                            return true;
                        }

                        boolean noSelection = selectionManager.getSelectedPositions().isEmpty();
                        // if we are starting to touch
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            lastTouchedPosition = lineHolder.getAdapterPosition();
                        }
                        gestureDetector.onTouchEvent(event);

                        if (!actionModeEnabled && noSelection) {
                            if (longPressTouchListener != null) {
                                longPressTouchListener.onTouch(v, event);
                            } else if (touchHandler != null) {
                                touchHandler.handleTouch(v, event, true);
                            }
                        }
                        return true;
                    }
                });

                final TextView textView = lineHolder.lineText;

                // Compares the visible-line index with currentLineIndex. Since -1 matches no row,
                // edit mode never highlights a row.
                boolean isCurrent = currentLineIndex == relativePosition;
                boolean hasSubtitles = showTranslations && !TextUtils.isEmpty(line.romanizedText);
                lineHolder.editIcon.setVisibility(View.INVISIBLE);
                lineHolder.editIcon.setEnabled(false);

                if (!isCurrent) {
                    if (hasSubtitles) {
                        textView.setTypeface(boldTypeface);
                    } else {
                        textView.setTypeface(regularTypeface);
                    }

                    // Edit mode uses plain white. Otherwise, lines with a shown translation use
                    // lineWithTranslationColor and the rest use listTextColor.
                    textView.setTextColor(mode == MODE_EDIT ? 0xffffffff : hasSubtitles ? lineWithTranslationColor : listTextColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hasSubtitles ? (float) listTranslationOriginalTextSize : listTextSize);

                    if (hideBackgroundWhenPlain && mode == MODE_EDIT) {
                        textView.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        textView.setBackgroundColor(listBackgroundColor);
                    }
                    // the edit button is only shown on the current line
                    if (mode == MODE_LIST_ONLY && relativePosition != 0 && relativePosition != (visibleLines.size() - 1)) {
                        lineHolder.editIcon.setVisibility(View.INVISIBLE);
                        lineHolder.editIcon.setEnabled(false);
                    }

                    applyShadow(textView);
                    // Non-current rows add listExtraPadding to the cached base padding above and
                    // below.
                    textView.setPadding(textView.getPaddingLeft(), lineHolder.paddingTop + listExtraPadding, textView.getPaddingRight(), lineHolder.paddingBottom + listExtraPadding);
                } else {
                    // The current row always uses the bold typeface and the selected size and
                    // color, whether or not it has a translation.
                    textView.setTypeface(boldTypeface);
                    textView.setTextColor(listSelectedTextColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, listSelectedTextSize);

                    textView.setPadding(textView.getPaddingLeft(), lineHolder.paddingTop + listSelectedExtraPadding, textView.getPaddingRight(), lineHolder.paddingBottom + listSelectedExtraPadding);

                    // if we are not in actionMode, we use the default background color
                    if (!actionModeEnabled) {
                        // In action mode the background is left alone, so the holder's selection
                        // color is not covered.
                        textView.setBackgroundColor(listSelectedBackgroundColor);
                    }
                    // In MODE_LIST_ONLY, when editLineEnabled is set, the edit icon appears on the
                    // current row unless it is the first or last visible line. A click passes the
                    // row's text to showTooltip.
                    if (mode == MODE_LIST_ONLY && relativePosition != 0 && relativePosition != (visibleLines.size() - 1) && editLineEnabled) {
                        lineHolder.editIcon.setVisibility(View.VISIBLE);
                        lineHolder.editIcon.setEnabled(true);
                        lineHolder.editIcon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (editLineClickListener != null) {
                                    editLineClickListener.showTooltip(v, textView.getText());
                                }
                            }
                        });
                    }
                }

                // if is footer, override padding and size
                if (relativePosition == visibleLines.size() && hasFooterLine()) {
                    int paddingExtra = listSelectedExtraPadding;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, copyrightTextSize);
                    if (hasSubtitles) {
                        paddingExtra *= 1.5f;
                    }
                    textView.setPadding(textView.getPaddingLeft(), lineHolder.paddingTop + paddingExtra, textView.getPaddingRight(), lineHolder.paddingBottom + paddingExtra);
                } else if (relativePosition == visibleLines.size() - 1 && !hasFooterLine()) {
                    // The last visible line, when there is no footer line, gets the larger
                    // selected padding at the bottom only, which leaves space below the list's
                    // end.
                    textView.setPadding(textView.getPaddingLeft(), lineHolder.paddingTop + listExtraPadding, textView.getPaddingRight(), lineHolder.paddingBottom + listSelectedExtraPadding);
                }

                // if translation enabled
                if (hasSubtitles) {
                    // Both paddings set here override those set above. The line text's top and the
                    // translation's bottom each get the base top padding plus either the selected
                    // extra or 16 dp.
                    lineHolder.translationText.setText(line.romanizedText);
                    int color = isCurrent ? selectedTranslationColor : mode == MODE_EDIT ? editModeTranslationColor : translationTextColor;
                    lineHolder.translationText.setTextColor(color);
                    lineHolder.translationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, isCurrent ? (float) listTranslationSelectedTextSize : listTranslationTextSize);

                    lineHolder.translationText.setVisibility(View.VISIBLE);

                    // Translations of non-current rows are drawn at 60% opacity.
                    lineHolder.translationText.setAlpha(isCurrent ? 1f : 0.6f);

                    int paddingExtra = (int) (lineHolder.paddingTop + (isCurrent ? listSelectedExtraPadding : ViewUtils.dpToPx(16f, getContext())));
                    textView.setPadding(textView.getPaddingLeft(), paddingExtra, textView.getPaddingRight(), lineHolder.paddingBottom);

                    int extraPadding = (int) (lineHolder.paddingTop + (isCurrent ? listSelectedExtraPadding : ViewUtils.dpToPx(16f, getContext())));
                    lineHolder.translationText.setPadding(lineHolder.translationText.getPaddingLeft(), lineHolder.paddingTop, lineHolder.translationText.getPaddingRight(), extraPadding);
                } else {
                    lineHolder.translationText.setVisibility(View.GONE);
                }

                textView.setText(line.text);
            } else if (holder.getItemViewType() == TYPE_FOOTER) {
                // Index into footerViews. With 1 header, 3 lines and a footer line, position 5
                // gives 5 - 1 - 3 - 1 = 0, the first footer view.
                int footerPos = position - headerViews.size() - visibleLines.size() - (hasFooterLine() ? 1 : 0);
                // make sure to fill the entire space
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerViews.get(footerPos).getLayoutParams().height);
                holder.itemView.setLayoutParams(lp);
            } else if (holder.getItemViewType() == TYPE_HEADER) {
                // The header row copies the height of we_rock's content. A negative height,
                // meaning MATCH_PARENT or WRAP_CONTENT, is replaced by a measured one.
                final View list_header_ll_content = we_rock.findViewById(R.id.stark_list_header_content);
                int headerHeight = list_header_ll_content.getLayoutParams().height;
                if (headerHeight < 0) {
                    headerHeight = ImageRoundingUtils.measureHeight(list_header_ll_content);
                }

                // width matches the parent, height is the same as the current header height
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
                holder.itemView.setLayoutParams(layoutParams);
            }
        }

        /**
         * A footer line row exists only when the footer line has non-empty text. This one check
         * drives the count, view types and touch ranges.
         */
        boolean hasFooterLine() {
            return footerLine != null && !TextUtils.isEmpty(footerLine.text);
        }

        /**
         * Positions inside the header range are headers, and positions past the lines and footer
         * line are footers. Everything in between, including the footer line, is TYPE_LINE.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && headerViews.size() > 0 && position < headerViews.size()) {
                return TYPE_HEADER;
            } else if (position >= headerViews.size() + visibleLines.size() + (hasFooterLine() ? 1 : 0)) {
                return TYPE_FOOTER;
            }
            return TYPE_LINE;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return headerViews.size() + visibleLines.size() + footerViews.size() + (hasFooterLine() ? 1 : 0);
        }

        /**
         * In MODE_EDIT, drops a "..." at index 0 and an "(end)" in the last two places. For
         * example, ["...", "A", "B", "(end)", "©"] becomes ["A", "B", "©"]. Other modes keep every
         * line.
         */
        void rebuildVisibleLines() {
            // in MODE_EDIT the trailing "(end)" and the leading "..." are not shown
            visibleLines.clear();

            for (int i = 0; i < allLines.size(); i++) {
                LyricsLine line = allLines.get(i);
                if (StarkView.this.getMode() != MODE_EDIT
                        || (i < allLines.size() - 2 || !"(end)".equals(line.text)) && (i != 0 || !"...".equals(line.text))) {
                    visibleLines.add(line);
                }
            }
        }

        /**
         * Appends and filters with the same rule as rebuildVisibleLines. Indices are counted
         * within the passed list, so calls should follow clearLines, as setMode does.
         */
        void addLines(ArrayList<LyricsLine> lines) {
            for (int i = 0; i < lines.size(); i++) {
                LyricsLine line = lines.get(i);
                allLines.add(line);
                if (StarkView.this.getMode() != MODE_EDIT
                        || (i < lines.size() - 2 || !"(end)".equals(line.text)) && (i != 0 || !"...".equals(line.text))) {
                    visibleLines.add(line);
                }
            }
        }

        void setFooterLine(LyricsLine currentLine) {
            this.footerLine = currentLine;
        }

        void clearLines() {
            visibleLines.clear();
            allLines.clear();
        }

        /**
         * Adding the same view twice is ignored, so the header count stays at one per view.
         */
        void addHeaderView(View we_rock) {
            if (!headerViews.contains(we_rock)) {
                headerViews.add(we_rock);
            }
        }
    }

    /**
     * Tracks whether the user is scrolling and whether the current line is on screen.
     * scrollToPosition reads both flags to decide whether to move the list.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    userScrolling = true;
                    lastUserScrollTime = System.currentTimeMillis();
                } else {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Reads the first and last visible holders from their view tags. The current line
                // counts as in view when its position is at or after the first and before the
                // last, so the last visible row counts as out. For example, rows 2 to 6 with 1
                // header and index 5 give position 6, which is out of view. Failures, such as no
                // children being laid out, are only logged.
                try {
                    // check if the current line is between the first and the last visible holders
                    int firstPos = layoutManager.findFirstVisibleItemPosition();
                    int lastPos = layoutManager.findLastVisibleItemPosition();

                    View first = layoutManager.findViewByPosition(firstPos);
                    View last = layoutManager.findViewByPosition(lastPos);

                    // existing holders have tags, let's use them
                    RecyclerView.ViewHolder firstHolder = (RecyclerView.ViewHolder) first.getTag();
                    RecyclerView.ViewHolder lastHolder = (RecyclerView.ViewHolder) last.getTag();

                    int realFirstAdapterPosition = firstHolder.getAdapterPosition();
                    int realLastAdapterPosition = lastHolder.getAdapterPosition();

                    int currentAdapterPos = currentLineIndex + adapter.headerViews.size();

                    if (currentAdapterPos < realLastAdapterPosition && currentAdapterPos >= realFirstAdapterPosition) {
                        currentLineOutOfView = false;
                    } else {
                        currentLineOutOfView = true;
                    }
                } catch (Exception e) {
                    AppLogger.warnWithThrowable(TAG, "onScrolled error", e);
                }
            }
        });
    }

    /**
     * Reads colors, sizes, gravity codes and the fading edge from XML, then applies them to the
     * single texts, the header and the list. Dimension fallbacks such as 10, 15 and 20 are pixel
     * values. The TypedArray is recycled at the end, so no attribute reads may follow.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void applyAttributes(AttributeSet attrs) {
        try {
            regularTypeface = TypefaceHelper.FontAsset.GORDITA_REGULAR.getTypeface(getContext());
            boldTypeface = TypefaceHelper.FontAsset.GORDITA_BOLD.getTypeface(getContext());
        } catch (Exception e) {
            regularTypeface = null;
            boldTypeface = null;
        }

        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.StarkView, 0, 0);

        textBaseColor = typedArray.getColor(R.styleable.StarkView_textBaseColor, 0xffffffff);
        listBackgroundColor = typedArray.getColor(R.styleable.StarkView_listTextBackBaseColor, 0x00000000);
        listSelectedBackgroundColor = typedArray.getColor(R.styleable.StarkView_listTextBackSelectedColor, 0xff000000);
        multiSelectedBackgroundColor = typedArray.getColor(R.styleable.StarkView_listTextBackMultiSelectedColor, 0x00000000);
        listSelectedExtraPadding = (int) typedArray.getDimension(R.styleable.StarkView_listTextSelectedExtraPadding, 10);
        listExtraPadding = (int) typedArray.getDimension(R.styleable.StarkView_listTextExtraPadding, 0);

        listTextColor = typedArray.getColor(R.styleable.StarkView_listTextColor, 0xffffffff);
        listSelectedTextColor = typedArray.getColor(R.styleable.StarkView_listTextSelectedColor, 0xffffffff);

        // Kept for setHideBackgroundWhenPlain, which falls back to this color.
        defaultBackgroundColor = listBackgroundColor;

        textAlignCenter = typedArray.getBoolean(R.styleable.StarkView_textAlignCenter, false);
        textBaseSize = (int) typedArray.getDimension(R.styleable.StarkView_textBaseSize, 15);

        // Captured before applySingleTextPadding runs. That method reuses the left padding as the
        // right padding.
        singleTextPaddingLeft = singleText.getPaddingLeft();
        singleTextPaddingTop = singleText.getPaddingTop();
        singleTextPaddingBottom = singleText.getPaddingBottom();
        textFakeBold = typedArray.getBoolean(R.styleable.StarkView_textFakeBold, false);
        listSelectedTextSize = (int) typedArray.getDimension(R.styleable.StarkView_listTextSelectedSize, 20);
        listTextSize = (int) typedArray.getDimension(R.styleable.StarkView_listTextBaseSize, 15);

        copyrightTextSize = (int) typedArray.getDimension(R.styleable.StarkView_listTextCopyrightSize, 10);
        selectionColor = typedArray.getColor(R.styleable.StarkView_listSelectionColor, ColorUtils.getColor(getContext(), R.color.white_15a));

        // get default translations
        translationTextSize = getResources().getDimensionPixelSize(R.dimen.starkview_text_translation_size);
        translationColor = ColorUtils.getColor(getContext(), R.color.white);

        listTranslationOriginalTextSize = getResources().getDimensionPixelSize(R.dimen.starkview_list_translation_original_text_size);
        listTranslationSelectedTextSize = getResources().getDimensionPixelSize(R.dimen.starkview_list_translation_text_selected_size);
        listTranslationTextSize = getResources().getDimensionPixelSize(R.dimen.starkview_list_translation_text_size);
        lineWithTranslationColor = ColorUtils.getColor(getContext(), R.color.white_60a);
        translationTextColor = ColorUtils.getColor(getContext(), R.color.white_50a);

        selectedTranslationColor = translationColor;
        editModeTranslationColor = selectedTranslationColor;
        // Falls back to an integer resource when the attribute is missing. updateSingleText gives
        // the translation the remainder of 100.
        translationFirstLineWeight = typedArray.getInteger(R.styleable.StarkView_translationFirstLineWeight, getResources().getInteger(R.integer.starkview_translation_default_first_line_weight));

        // showTranslations is still false here, so the full bottom padding is applied.
        applySingleTextPadding(false);
        we_rock.setBackgroundColor(listBackgroundColor);

        // These codes are not Gravity values. applySingleTextGravity matches them against the
        // compact gravity integer resources.
        compactGravityTmp = typedArray.getInteger(R.styleable.StarkView_compactRelativeAligment, getResources().getInteger(R.integer.starkview_compact_gravity_bottom));
        compactFirstLineTmp = typedArray.getInteger(R.styleable.StarkView_compactFirstLineTranslationRelativeAligment, getResources().getInteger(R.integer.starkview_compact_gravity_center));
        compactSecondLineTmp = typedArray.getInteger(R.styleable.StarkView_compactSecondLineTranslationRelativeAligment, getResources().getInteger(R.integer.starkview_compact_gravity_center));
        applySingleTextGravity(false);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        // align list at the bottom
        params.gravity = Gravity.BOTTOM;
        recyclerView.setLayoutParams(params);

        singleText.setTextColor(textBaseColor);
        singleText.setDesideredTextSize(textBaseSize);

        singleTextTranslation.setDesideredTextSize(translationTextSize);
        singleTextTranslation.setTextColor(translationColor);

        // bind the fonts
        if (boldTypeface != null) {
            singleText.setTypeface(boldTypeface);
        }

        if (regularTypeface != null) {
            singleTextTranslation.setTypeface(regularTypeface);
        }

        if (textFakeBold) {
            singleText.getPaint().setFakeBoldText(true);
        }
        try {
            // apply fading edge
            int fadingEdgeLength = (int) typedArray.getDimension(R.styleable.StarkView_fadingEdgeLength, FADING_EDGE_LENGTH);
            // The length is in pixels from getDimension. Overscroll glow is turned off along with
            // it.
            recyclerView.setFadingEdgeLength(fadingEdgeLength);
            recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        } catch (Exception e) {
            AppLogger.warnWithThrowable(TAG, "Fadingedge problem", e);
        }

        typedArray.recycle();
    }

    /**
     * A translation counts only if showTranslations is also on. The bottom padding is then 0, so
     * the translation sits directly under the line. The right padding mirrors the left.
     */
    private void applySingleTextPadding(boolean hasTranslations) {
        try {
            hasTranslations = hasTranslations & showTranslations;
            singleText.setPadding(singleTextPaddingLeft, singleTextPaddingTop, singleTextPaddingLeft, hasTranslations ? 0 : singleTextPaddingBottom);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a code to vertical gravity: the bottom resource value gives BOTTOM, the center value
     * gives CENTER_VERTICAL, and any other value gives TOP. Horizontal gravity is
     * CENTER_HORIZONTAL or START, depending on textAlignCenter. The original line uses
     * compactFirstLineTmp when a translation is shown, else compactGravityTmp; the translation
     * uses compactSecondLineTmp. A missing resource is caught and leaves the gravity as it was.
     */
    private void applySingleTextGravity(boolean hasTranslations) {
        try {
            hasTranslations = hasTranslations & showTranslations;

            int value = hasTranslations ? compactFirstLineTmp : compactGravityTmp;
            int gravityVal = (textAlignCenter ? Gravity.CENTER_HORIZONTAL : Gravity.START);

            if (value == getResources().getInteger(R.integer.starkview_compact_gravity_bottom)) {
                setSingleTextGravity(gravityVal | Gravity.BOTTOM);
            } else if (value == getResources().getInteger(R.integer.starkview_compact_gravity_center)) {
                setSingleTextGravity(gravityVal | Gravity.CENTER_VERTICAL);
            } else {
                setSingleTextGravity(gravityVal | Gravity.TOP);
            }

            if (hasTranslations) {
                value = compactSecondLineTmp;
                gravityVal = (textAlignCenter ? Gravity.CENTER_HORIZONTAL : Gravity.START);

                int translationGravity;
                if (value == getResources().getInteger(R.integer.starkview_compact_gravity_bottom)) {
                    translationGravity = gravityVal | Gravity.BOTTOM;
                } else if (value == getResources().getInteger(R.integer.starkview_compact_gravity_center)) {
                    translationGravity = gravityVal | Gravity.CENTER_VERTICAL;
                } else {
                    translationGravity = gravityVal | Gravity.TOP;
                }
                if (singleTextTranslation.getGravity() != translationGravity) {
                    singleTextTranslation.setGravity(translationGravity);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips setGravity when the value is unchanged, so repeated line updates do not request
     * layout.
     */
    private void setSingleTextGravity(int gravity) {
        if (singleText.getGravity() != gravity) {
            singleText.setGravity(gravity);
        }
    }

    private void hideViews() {
        if (recyclerView != null) {
            recyclerView.setVisibility(GONE);
        }
        if (singleTextLayout != null) {
            singleTextLayout.setVisibility(GONE);
        }
    }

    /**
     * Switches visibility for the new mode, then posts a line update so the visible view shows the
     * current line.
     */
    private void applyMode(int newMode) {
        mode = newMode;
        switch (newMode) {
            case MODE_RECAP:
                showSingleText();
                break;
            case MODE_LIST:
                showList();
                break;
            case MODE_EDIT:
                showEditList();
                break;
            case MODE_LIST_ONLY:
                showListOnly();
                break;
            default:
                break;
        }
        onLineChanged(currentLineIndex, true);
    }

    /**
     * Rebinds every row so the edit icon shows or hides at once.
     */
    public void setEditLineEnabled(boolean editLineEnabled) {
        this.editLineEnabled = editLineEnabled;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only starts the alpha animations; callers set the final visibility right after. A view fades
     * in only if it is GONE, and fades out only if it is VISIBLE. With animations off, nothing
     * runs.
     */
    private void crossFade(View viewToShow, View viewToHide) {
        if (!animationEnabled) {
            return;
        }

        AlphaAnimation anim_alphaOut = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation anim_alphaIn = new AlphaAnimation(0.0f, 1.0f);

        anim_alphaOut.setDuration(fadeOutDuration);
        anim_alphaIn.setDuration(fadeInDuration);

        if (viewToShow != null) {
            if (viewToShow.getVisibility() == View.GONE) {
                viewToShow.startAnimation(anim_alphaIn);
            }
        }
        if (viewToHide != null) {
            if (viewToHide.getVisibility() == View.VISIBLE) {
                viewToHide.startAnimation(anim_alphaOut);
            }
        }
    }

    private void showSingleText() {
        crossFade(singleTextLayout, recyclerView);
        if (singleTextLayout != null) {
            singleTextLayout.setVisibility(View.VISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Forces a scroll to the current line, ignoring any user scroll in progress.
     */
    private void showList() {
        crossFade(recyclerView, singleTextLayout);
        if (singleTextLayout != null) {
            singleTextLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            scrollToCurrentLine(true);

        }
    }

    /**
     * Replaces the default smooth scroll with one reused LinearSmoothScroller. It has its own
     * timing, direction and fit rules, described on each override below.
     */
    class SmoothLayoutManager extends LinearLayoutManager {

        // scroller that centers the target line in the list
        private LinearSmoothScroller smoothScroller = new LinearSmoothScroller(StarkView.this.getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Duration is distance times the per-pixel speed, rounded up, with a floor of 200
                // ms. At 0.1 ms per pixel, 3000 px takes 300 ms and 1000 px takes 200 ms instead
                // of 100.
                return Math.max(200, (int) Math.ceil(Math.abs(dx) * calculateSpeedPerPixel(StarkView.this.getContext().getResources().getDisplayMetrics())));
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Returns null when no children are laid out. The direction is -1 when the target
                // comes before the first child, flipped for reverse layout.
                if (getChildCount() == 0) {
                    return null;
                }
                final int firstChildPos = SmoothLayoutManager.this.getPosition(SmoothLayoutManager.this.getChildAt(0));
                final int direction = targetPosition < firstChildPos != SmoothLayoutManager.this.getReverseLayout() ? -1 : 1;
                if (SmoothLayoutManager.this.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    return new PointF(direction, 0);
                } else {
                    return new PointF(0, direction);
                }
            }

            @Override
            public int calculateDtToFit(int start, int end, int viewStart, int viewEnd, int snapPreference) {
                // Returns the target view's center minus the box's center. For a box from 0 to
                // 1000 and a view from 1200 to 1300, that is 1200 - 0 + (50 - 500) = 750. Integer
                // division rounds odd sizes down.
                return viewStart - start + ((viewEnd - viewStart) / 2 - (end - start) / 2);
            }
        };

        SmoothLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // The State argument is ignored, which is why scrollToPosition can pass null.
            if (this.smoothScroller != null) {
                this.smoothScroller.setTargetPosition(position);
                startSmoothScroll(this.smoothScroller);
            }
        }
    }

    private void showEditList() {

        crossFade(recyclerView, singleTextLayout);
        if (singleTextLayout != null) {
            singleTextLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            // Clears the current line before rebinding, so no row is drawn as current in edit
            // mode.
            currentLineIndex = -1;
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Unlike the other list modes, there is no cross-fade and no scroll here. Scrolling comes from
     * the posted onLineChanged.
     */
    private void showListOnly() {

        if (singleTextLayout != null) {
            singleTextLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Disabling puts a listener on recyclerView that consumes every touch. RecyclerView then gets
     * no touch events, so rows cannot be scrolled or tapped, while this view's own TouchHandler
     * stays installed.
     */
    public void setTouchHandlerEnabled(boolean enabled) {
        if (recyclerView != null) {
            // Enabling installs a new TouchHandler on this view and puts the long-press listener
            // back on recyclerView.
            if (enabled) {
                initTouchHandler();
                recyclerView.setOnTouchListener(longPressTouchListener);
            } else {
                recyclerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        }
    }

    public void hideVerticalScrollBar() {
        recyclerView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Hides the header content. The header row still takes its height from the content's layout
     * params when it is next bound.
     */
    public void clearHeaderContent() {
        if (we_rock != null) {
            View list_header_ll_content = we_rock.findViewById(R.id.stark_list_header_content);
            list_header_ll_content.setVisibility(View.GONE);
        }
    }

    /**
     * Header rows read this height when they are next bound, so a rebind is needed before the list
     * shows the new size.
     */
    public void setListHeaderSize(int newHeaderSize) {
        if (we_rock != null) {
            View list_header_ll_content = we_rock.findViewById(R.id.stark_list_header_content);
            ViewGroup.LayoutParams layoutParams = list_header_ll_content.getLayoutParams();
            layoutParams.height = newHeaderSize;
            list_header_ll_content.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns the laid-out height. If the view has not been laid out yet, it measures it using the
     * display width and height in pixels.
     */
    public int getBaseHeaderHeight() {
        int listHeaderHeight = 0;
        if (we_rock != null) {
            View list_header_ll_content = we_rock.findViewById(R.id.stark_list_header_content);
            listHeaderHeight = list_header_ll_content.getHeight();

            // when height is zero it is yet to be calculated
            if (listHeaderHeight == 0) {
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                list_header_ll_content.measure(metrics.widthPixels, metrics.heightPixels);
                listHeaderHeight = list_header_ll_content.getMeasuredHeight();
            }
        }
        return listHeaderHeight;
    }

    /**
     * Passing true clears the list and header backgrounds; the else branch runs only when we_rock
     * is null. Passing false changes only the flag and does not restore any backgrounds.
     */
    public void setHideBackgroundWhenPlain(boolean hideBackgroundWhenPlain) {
        this.hideBackgroundWhenPlain = hideBackgroundWhenPlain;
        if (this.hideBackgroundWhenPlain) {
            if (we_rock != null) {
                recyclerView.setBackgroundColor(Color.TRANSPARENT);
                we_rock.setBackgroundColor(Color.TRANSPARENT);
            } else {
                recyclerView.setBackgroundColor(defaultBackgroundColor);
            }
        }
    }

    /**
     * Turning action mode on selects the row touched last and notifies the callback. Turning it
     * off clears every selection.
     */
    public void setActionModeEnabled(boolean actionModeEnabled) {
        this.actionModeEnabled = actionModeEnabled;
        selectionManager.setEnabled(actionModeEnabled);
        if (!actionModeEnabled) {
            // clear all elements
            selectionManager.clear();
        } else {
            // select the item that has been touched when entering action mode
            selectionManager.select(lastTouchedPosition, -1L, true);

            if (actionModeCallback != null) {
                actionModeCallback.onCancel();
            }

        }
    }

    /**
     * @return A list of all the selected lines, according to what the {@link SelectionManager} is reporting
     */
    public ArrayList<LyricsLine> getSelectedLines() {
        ArrayList<LyricsLine> selectedItems = new ArrayList<>();

        try {
            List<Integer> selectedPositions = selectionManager.getSelectedPositions();
            int headerCount = adapter.headerViews.size();

            for (Integer pos : selectedPositions) {
                final int relativePos = pos - headerCount;
                // headers and footers are skipped
                if (relativePos > -1 && relativePos < adapter.visibleLines.size()) {
                    selectedItems.add(adapter.visibleLines.get(pos - headerCount));
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "error while retrieving the selected items", e);
        }
        return selectedItems;
    }

    /**
     * Selects only the visible line rows, not headers or the footer line, and notifies the
     * callback once afterwards.
     */
    public void selectAll() {
        try {
            int headerCount = adapter.headerViews.size();
            for (int i = 0; i < adapter.visibleLines.size(); i++) {
                final int position = i + headerCount;
                selectionManager.select(position, -1L, true);
            }
            if (actionModeCallback != null) {
                actionModeCallback.onCancel();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the typeface. It reaches rows when they are rebound and the single text on
     * refreshTextStyle.
     */
    public void setFontBold(Typeface boldTypeface) {
        this.boldTypeface = boldTypeface;
    }

    public void setFont(Typeface regularTypeface) {
        this.regularTypeface = regularTypeface;
    }

    /**
     * Applies the stored colors, sizes and typefaces to the single texts and rebinds the list.
     * Unlike applyAttributes, this passes null typefaces straight to setTypeface.
     */
    public void refreshTextStyle() {
        singleText.setTextColor(textBaseColor);
        singleText.setDesideredTextSize(textBaseSize);

        singleTextTranslation.setTextColor(translationColor);
        singleTextTranslation.setDesideredTextSize(translationTextSize);

        singleText.setTypeface(boldTypeface);
        singleTextTranslation.setTypeface(regularTypeface);

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The first call saves the current sizes, and each call then scales those saved sizes, so
     * factors do not compound. For example, 45 px at 1.5 gives 67, since 67.5 is truncated, and a
     * later 1.0 gives 45 again. Nothing is redrawn here; refreshTextStyle applies the new sizes.
     */
    public void setFontScaleFactor(float scaleFactor) {
        if (scaleFactor <= 0) {
            AppLogger.error(TAG, "Wrong font scale (<= 0)");
            return;
        }
        // keep the original sizes the first time, so scaling is always applied to them
        if (originalTextBaseSize == -1) {
            originalListTextSize = listTextSize;
            originalListSelectedTextSize = listSelectedTextSize;
            originalCopyrightTextSize = copyrightTextSize;
            originalTextBaseSize = textBaseSize;
            originalTranslationTextSize = translationTextSize;

            originalListTranslationOriginalTextSize = listTranslationOriginalTextSize;
            originalListTranslationTextSize = listTranslationTextSize;
            originalListTranslationSelectedTextSize = listTranslationSelectedTextSize;

        }

        translationTextSize = (int) (originalTranslationTextSize * scaleFactor);

        listTextSize = (int) (originalListTextSize * scaleFactor);
        listSelectedTextSize = (int) (originalListSelectedTextSize * scaleFactor);
        copyrightTextSize = (int) (originalCopyrightTextSize * scaleFactor);
        textBaseSize = (int) (originalTextBaseSize * scaleFactor);

        listTranslationOriginalTextSize = (int) (originalListTranslationOriginalTextSize * scaleFactor);
        listTranslationTextSize = (int) (originalListTranslationTextSize * scaleFactor);
        listTranslationSelectedTextSize = (int) (originalListTranslationSelectedTextSize * scaleFactor);
    }

    /**
     * Updates the field used by refreshTextStyle and applies it to the single line right away.
     */
    public void setTextBaseColor(int textColor) {
        textBaseColor = textColor;
        singleText.setTextColor(textColor);
    }

    /**
     * One color is used for the single translation and for list translations in every state. List
     * rows show it once they are rebound.
     */
    public void setTranslationColor(int translationColor) {
        this.translationColor = translationColor;
        this.translationTextColor = translationColor;
        editModeTranslationColor = translationColor;
        selectedTranslationColor = translationColor;
        singleTextTranslation.setTextColor(this.translationColor);
    }


    /**
     * Recognizes a tap, meaning down and up within touch slop and the tap timeout, and reports it
     * as onDismissed. Tracking is skipped while action mode is on.
     */
    class TouchHandler implements View.OnTouchListener {

        boolean moved;
        float   downX, downY;
        long    downTime = 0;

        final int touchSlop;

        private TouchHandler() {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Events coming straight to this view pass parentTouch as false, so dispatchLongPress
            // also sees them.
            return handleTouch(view, event, false);
        }

        public boolean handleTouch(View view, MotionEvent event, boolean parentTouch) {
            if (!parentTouch) {
                dispatchLongPress(event);
            }
            if (event != null) {

                if (!actionModeEnabled) {
                    final float x = event.getX();
                    final float y = event.getY();

                    long currentTime = System.currentTimeMillis();

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = event.getX();
                        downY = event.getY();
                        downTime = currentTime;
                        moved = false;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // beyond the touch slop it's not a tap anymore
                        if (Math.sqrt(Math.pow(x - downX, 2) + Math.pow(y - downY, 2)) >= touchSlop) {
                            moved = true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // when action is action_up confirm only if it was an UP without MOVE and the time passed is under the limit
                        if (!moved && System.currentTimeMillis() - downTime <= ViewConfiguration.getTapTimeout()) {
                            // The dismiss is reported only while this view is visible.
                            if (starkTouchListener != null && getVisibility() == View.VISIBLE) {
                                starkTouchListener.onDismissed();
                            }
                        }
                        // moved is reset on DOWN and UP, and is not tracked at all while action
                        // mode is on.
                        moved = false;
                    }
                }
            }
            // The result does not depend on the gesture: touches are consumed unless floating
            // lyrics are on.
            return !floatingLyrics;
        }
    }

    /**
     * Returns the external listener's result only while action mode is off and a listener is set;
     * otherwise it returns false.
     */
    private boolean dispatchLongPress(MotionEvent event) {
        if (!actionModeEnabled && touchListener != null) {
            return touchListener.onTouch(this, event);
        }
        return false;
    }

    public void setActionModeCallback(ActionCallback actionModeCallback) {
        this.actionModeCallback = actionModeCallback;
    }

    /**
     * While enabled, scrollToPosition does nothing, even when forced.
     */
    public void enableFloatingLyrics() {
        floatingLyricsEnabled = true;
    }

    public void disableFloatingLyrics() {
        floatingLyricsEnabled = false;
    }

    /**
     * With the flag on, adds a shadow with radius 15, offset 2 by 2 and color black_70a. With the
     * flag off, clears it with radius 0.
     */
    private void applyShadow(TextView view) {
        if (isShadowOnSecondaryText()) {
            view.setShadowLayer(15, 2, 2, ColorUtils.getColor(this.getContext(), R.color.black_70a));
            if (view instanceof ShadowTextView) {
                ((ShadowTextView) view).setSuperShadow(true);
            }
        } else {
            if (view instanceof ShadowTextView) {
                ((ShadowTextView) view).setSuperShadow(false);
            }
            view.setShadowLayer(0, 0, 0, 0);
        }
    }

    public boolean isShadowOnSecondaryText() {
        return shadowOnSecondaryText;
    }

    /**
     * The single texts update at once. In the list, onBindViewHolder calls applyShadow only for
     * non-current rows, and invalidate redraws without rebinding.
     */
    public void setShadowOnSecondaryText(boolean shadowOnSecondaryText) {
        this.shadowOnSecondaryText = shadowOnSecondaryText;
        applyShadow(singleText);
        applyShadow(singleTextTranslation);
        recyclerView.invalidate();
    }

    /**
     * Read by TouchHandler.handleTouch; when true, its touches are passed on instead of consumed.
     */
    public void setIsFloatingLyrics(boolean flag) {
        this.floatingLyrics = flag;
    }

}
