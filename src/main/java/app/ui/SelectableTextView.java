/*
 * Extends TextView with its own text selection: a custom action mode replaces the system menu with
 * a single titled item, and selection changes are forwarded to a SelectionCallback, optionally
 * widened to whole words. The fields selectionStart, selectionEnd, selectionMode, selectionApplied
 * and actionMode are state shared by the action mode callback, onSelectionChanged and the public
 * setters, and resetSelectionState clears the last three. A single tap selects the tapped line
 * through a GestureDetector. restoreSelection reapplies the last range, or else the first line,
 * and after a delay scrolls to it and opens the selection action mode.
 */
package app.ui;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A {@link TextView} with custom text selection handling.
 */
public class SelectableTextView extends TextView implements GestureDetector.OnGestureListener {

    /** Whether the first layout has already been reported */
    protected boolean laidOut;
    /** Flag for the selection mode */
    protected boolean selectionMode;

    /** Callback for the selection */
    protected SelectionCallback callback;

    /**
     * Set in onCreateActionMode and cleared by an accepted onDestroyActionMode or
     * resetSelectionState. restoreSelection, setMenuTitle and onSelectionChanged branch on whether
     * it is null.
     */
    protected ActionMode actionMode;

    protected GestureDetector gestureDetector;

    /**
     * When true, onSelectionChanged widens each range to whole words through
     * adjustSelectionToWords.
     */
    protected boolean wrapWords;
    /**
     * Last range applied by setSelectionSmart or seen in onSelectionChanged. A value of -1 means
     * no range yet: getSelectedText then returns null and restoreSelection falls back to the first
     * line.
     */
    private int selectionStart = -1, selectionEnd = -1;
    /**
     * True once setSelectionSmart has applied a range; while it is set, restoreSelection skips the
     * immediate reapply and relies on its delayed step.
     */
    protected boolean selectionApplied;

    private String copyTitle;
    /**
     * Delay in milliseconds for the posted steps in restoreSelection and
     * setSelectionSmartFirstLine.
     */
    private int selectionDelayMs = 100;

    public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectableTextView(Context context) {
        super(context);
        init();
    }

    private void init(){
        AppLogger.debug("SelectableTextView", "init setCustomSelectionActionModeCallback");
        this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            long startTime;

            // Rebuilt on both create and prepare, so after either call the menu holds one item
            // titled copyTitle or empty; invalidating the mode in setMenuTitle is what picks up a
            // new title.
            private void setupMenu(Menu menu) {
                menu.clear();
                menu.add(0, R.id.menu_fake, 0, copyTitle != null ? copyTitle : "");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                AppLogger.debug("SelectableTextView", "onCreateActionMode");
                startTime = System.currentTimeMillis();
                actionMode = mode;
                selectionMode = true;
                mode.setTitle("");
                mode.setSubtitle("");
                setupMenu(menu);
                if (callback != null) {
                    callback.onActionModeStarted();
                    // Reports the range current at the moment the mode opens.
                    callback.onSelectionRangeChanged(getSelectionStart(), getSelectionEnd());
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                setupMenu(menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if(callback != null){
                    callback.onActionItemClicked();
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // ignore a destroy that arrives right after the action mode was created
                if((System.currentTimeMillis() - startTime) < 500){
                    // For example, a destroy 300 ms after creation returns here and keeps
                    // actionMode and selectionMode set, while one at 600 ms is processed.
                    AppLogger.debug("SelectableTextView", "TRICK, avoiding onDestroyActionMode");
                    return;
                }
                AppLogger.debug("SelectableTextView", "onDestroyActionMode");
                // An accepted destroy leaves selection mode, so later onSelectionChanged calls
                // stop reaching the callback, and it clears the flags that restoreSelection
                // checks.
                selectionMode = false;
                if (callback != null) {
                    callback.onSelectionCleared();
                }
                actionMode = null;
                selectionApplied = false;
            }
        });

        gestureDetector = new GestureDetector(getContext(),this);
    }

    public void resetSelectionState(){
        selectionMode = false;
        actionMode = null;
        selectionApplied = false;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        //solo per dispositivi xiaomi e MIUI
        if((selEnd - selStart) == (selectionEnd - selectionStart) && selStart == 0 && (selectionEnd - selectionStart) > 0 && actionMode == null){
            // Dropped when the new range starts at 0, has the same nonzero length as the stored
            // range and no action mode is open; e.g. stored 10–15 and incoming 0–5 returns before
            // super is called.
            AppLogger.debug("SelectableTextView", "avoiding selection for XIAOMI/MIUI bug");
            return;
        }
        AppLogger.debug("SelectableTextView", "Selection changed: " + selStart + " to " + selEnd);
        super.onSelectionChanged(selStart, selEnd);
        // Outside selection mode the base class is still updated, but nothing is stored or
        // forwarded.
        if(!selectionMode){
            return;
        }

        if(wrapWords){
            // When widening leaves the stored range unchanged nothing is reported; the widened
            // range has already been applied and stored by adjustSelectionToWords.
            if(!adjustSelectionToWords(selStart, selEnd)){
                return;
            }
        }else {
            selectionStart = selStart;
            selectionEnd = selEnd;
        }

        if (callback != null) {
            // An empty range counts as the selection being cleared and also leaves selection mode.
            if (selectionStart == selectionEnd) {
                callback.onSelectionCleared();
                resetSelectionState();
            } else {
                callback.onSelectionRangeChanged(selectionStart, selectionEnd);
            }
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event){
        gestureDetector.onTouchEvent(event);
        // The base TextView handler is not called; the detector sees every event, and the touch
        // stream is claimed only while in selection mode.
        return selectionMode;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onFirstLayout fires once, on the first layout pass whose bounds changed.
        if (changed && !laidOut) {
            if (callback != null) {
                callback.onFirstLayout();
            }
            laidOut = true;
        }
        System.out.println("OnLayout " + changed);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setMenuTitle(String title){
        this.copyTitle = title;
        if(actionMode != null){
            try {
                // Exceptions from invalidating are swallowed so a title change does not throw from
                // here.
                actionMode.invalidate();
            } catch (Exception e) {
            }
        }
    }

    public void restoreSelection(){
        // With an action mode open, this call closes it and resets the state instead of restoring
        // a selection.
        if(actionMode != null){
            actionMode.finish();
            resetSelectionState();
        }else {
            // The range is applied immediately only if setSelectionSmart has not already applied
            // one; the posted step below reapplies it either way.
            if(!selectionApplied){
                if(selectionStart != -1 && selectionEnd != -1) {
                    setSelectionSmart(selectionStart, selectionEnd);
                }else{
                    setSelectionSmartFirstLine();
                }
                selectionMode = true;
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The stored range is captured before the action mode starts and reapplied
                    // afterwards, so whatever starting the mode does to the selection is
                    // overwritten.
                    int start = selectionStart;
                    int end = selectionEnd;
                    scrollToSelection();
                    startSelectionActionMode();
                    setSelectionSmart(start, end);
                    selectionMode = true;
                }
            }, selectionDelayMs);
        }
    }

    private void startSelectionActionMode(){
        // When ViewUtils reports support, reaches TextView's private mEditor field and invokes its
        // startSelectionActionMode by reflection; any failure, or no support, falls back to a long
        // click.
        if(ViewUtils.supportsEditorSelection()) {
            try {
                Field edConfField = TextView.class.getDeclaredField("mEditor");
                edConfField.setAccessible(true);
                Object mEditor = edConfField.get(this);
                Method startMethod = mEditor.getClass().getDeclaredMethod("startSelectionActionMode");
                startMethod.setAccessible(true);
                startMethod.invoke(mEditor, (Object[]) null);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        performLongClick();
    }

    private void scrollToSelection(){
        if(getParent() != null && getParent() instanceof ScrollView){
            ScrollView parent = (ScrollView)getParent();
            // Scrolls to the top of the selection's line only when that line starts below one
            // parent height, else to the top; e.g. with an 800 px tall parent, a line at y 1200
            // scrolls to 1200 and one at 600 scrolls to 0.
            int offset = getLayout().getLineForOffset(selectionStart);
            int y = getLayout().getLineTop(offset);
            if(y > parent.getHeight()) {
                parent.scrollTo(0, y);
            }else{
                parent.scrollTo(0, 0);
            }
        }
    }

    public String getSelectedText(){
        if(getText() == null || selectionEnd == -1 || selectionStart == -1){
            return null;
        }
        // Uses the stored range, which may differ from the widget's current selection, and trims
        // the result.
        String ret = getText().subSequence(selectionStart, selectionEnd) + "";
        return ret.trim();
    }

    public void setSelectionSmart(String selectedText){
        if(getText() == null || selectedText == null){
            return;
        }
        AppLogger.debug("SelectableTextView", "setSelectionSmart from text " + selectedText);
        // Matching is case-insensitive on the trimmed text and takes the first occurrence; e.g. "
        // Hello " in "Say hello" selects 4–9.
        selectedText = selectedText.trim().toLowerCase();
        String string = getText().toString().toLowerCase();
        int start = string.indexOf(selectedText);
        if(start < 0){
            return;
        }
        int end = start + selectedText.length();
        setSelectionSmart(start, end);
    }

    public void setSelectionSmart(int selectionStart, int selectionEnd){
        if(getText() == null || selectionStart < 0 || selectionEnd < 0){
            return;
        }
        AppLogger.debug("SelectableTextView", "setSelectionSmart: " + selectionStart + " to " + selectionEnd);
        // Casts the text to Spannable, so the view's text must have been set as one.
        Selection.setSelection((Spannable)getText(), selectionStart, selectionEnd);
        setSelected(true);
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        selectionApplied = true;
    }

    public void setSelectionSmartFirstLine(){
        if(getText() == null){
            return;
        }
        AppLogger.debug("SelectableTextView", "setSelectionSmartFirstLine");
        // A one-character selection is set at once, and after the delay it is replaced by the
        // bounds of the line holding offset 1.
        setSelectionSmart(0, 1);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] bounds = getLineBounds(1);
                if(bounds != null) {
                    setSelectionSmart(bounds[0], bounds[1]);
                }
            }
        }, selectionDelayMs);
    }

    private boolean adjustSelectionToWords(int selStart, int selEnd) {
        /* Adjust the selection boundaries to include complete words */
        int max = getText().length();
        // Worked example on "the quick fox" with selection 5–7: the end moves to 9 at the space,
        // the start walks back to the space at 3 and is bumped to 4, giving 4–9, "quick".
        while(selEnd < max && !isWordBreak(getText().charAt(selEnd))) {
            selEnd++;
        }
        // Clamping to max - 1 keeps charAt in range when the start sits at the end of the text;
        // for empty text the loop is skipped and the start becomes 0.
        selStart = Math.min(selStart, max - 1);
        while(selStart >= 0 && !isWordBreak(getText().charAt(selStart))) {
            selStart--;
        }
        selStart++;
        // Compared with the previously stored range, before setSelectionSmart overwrites it.
        boolean changed = selectionStart != selStart || selectionEnd !=  selEnd;
        System.out.println("selstart: " + selectionStart + "/" + selStart + "   selend: " +selectionEnd + "/" + selEnd + " ----> changed?" + changed);
        setSelectionSmart(selStart, selEnd);
        return changed;
    }

    private boolean isWordBreak(char c) {
        // Only spaces and newlines separate words; punctuation and tabs count as word characters.
        return c == ' ' || c == '\n';
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int offset = this.offsetForTouch(e);
        int[] bounds = getLineBounds(offset);

        // If the last line is empty this results to out of bounds, check it with the offset
        if (bounds[0] >= getText().length()){
            return false;
        }

        String line = getText().subSequence(bounds[0], bounds[1]).toString().trim();

        // Only lines with non-whitespace text are selected, without their trailing newline;
        // returning false leaves the tap unconsumed.
        if(!line.equals("")){
            AppLogger.debug("SelectableTextView", "singleTapUp gesture, selection detected: " + bounds[0] + " to " + bounds[1]);
            Selection.setSelection((Spannable)getText(), bounds[0], bounds[1]);
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private int offsetForTouch (MotionEvent event) {
        Layout layout = getLayout();
        // Null check
        if (layout == null) return -1;
        // Margins
        int top_padding = getPaddingTop()/2;
        // Find touched area
        float x = event.getX() - top_padding + getScrollX();
        // Both coordinates subtract half the top padding and add the current scroll offset.
        float y = event.getY() - top_padding + getScrollY();
        // Select touched text
        int line = layout.getLineForVertical((int) y);
        int offset = layout.getOffsetForHorizontal(line, x);
        if (offset > layout.getLineStart(line)) {
            if (x > layout.getLineMax(0)) {
                //Need to place it on the right
            } else{
                //Need to place it on the left
                offset = offset - 1;
            }
        }else if (offset<0) {
            offset = 0;
        }
        return offset;
    }

    private int[] getLineBounds(int offset) {
        int start;
        int end;
        int line;
        Layout layout = this.getLayout();
        if (layout==null) return null;
        line = layout.getLineForOffset(offset);
        start = layout.getLineStart(line);
        end = layout.getLineEnd(line);
        // Drops a trailing newline so the range covers only visible characters; e.g. a line
        // "hello\n" spanning 0–6 yields 0–5.
        if (end > start && getText().charAt(end - 1) == '\n') end--;//-1 to avoid \n
        int[] result={start, end};
        return result;
    }

    public void setSelectableTextListener(SelectionCallback callback){
        this.callback = callback;
    }

    public void setWrapWords(boolean wordWrapping){
        wrapWords = wordWrapping;
    }

    /**
     * Set through setSelectableTextListener; while none is set, every event is dropped.
     */
    public static interface SelectionCallback {
        /** Called when the view is first laid out onscreen. */
        public void onFirstLayout();
        /** Called when the selection is cleared on the widget. */
        public void onSelectionCleared();
        /**
         * Called when the text selection is updating or beginning.
         */
        public void onSelectionRangeChanged(int start, int end);

        /**
         * Called from onCreateActionMode just before the opening range is reported.
         */
        public void onActionModeStarted();

        /**
         * Called for any tap on the action mode's single menu item.
         */
        public void onActionItemClicked();
    }
}
