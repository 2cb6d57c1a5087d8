/*
 * An EditText that reapplies a pixel line spacing, read from the MXMEditText attributes, after
 * every text change. It also tells registered listeners about cut, copy and paste before the
 * framework runs them, and it reports the line that holds the cursor. The spacing watcher is added
 * only by the two constructors that take an AttributeSet, and only after applyAttributes has
 * filled lineSpacing. With the context-only constructor, setLineSpacing(int) stores a value that
 * nothing reads back into the layout.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * EditText class injecting customized line spacing and
 * loading Typeface on demand
 *
 */
public class EditTextWithLineSpacing extends BaseEditText {

    /**
     * Listeners run in the order they were added; addContextMenuListener skips any listener
     * already present, as judged by contains.
     */
    private ArrayList<ContextMenuActionListener> contextMenuListeners = new ArrayList<>();

    /**
     * Extra line spacing in pixels; -1 means the attribute was absent and the watcher leaves
     * spacing alone.
     */
    private int lineSpacing;
    /**
     * Defaults to false, so isSuggestionsEnabled reports false until setSuggestionsEnabled(true)
     * is called.
     */
    private boolean suggestionsEnabled;

    //region Initialization
    public EditTextWithLineSpacing(Context context) {
        super(context);
    }

    public EditTextWithLineSpacing(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
        addLineSpacingWatcher();
    }

    public EditTextWithLineSpacing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
        addLineSpacingWatcher();
    }
    //endregion

    public void setTypeface(final TypefaceHelper.FontAsset asset) {
        // Turns the asset into a Typeface through this view's context and hands it to the standard
        // setTypeface.
        setTypeface(asset.getTypeface(getContext()));
    }

    // region Attribute Handling
    private void applyAttributes(AttributeSet attrs) {
        TypefaceHelper.applyTypefaceFromAttributes(this,
                R.styleable.MXMEditText,
                R.styleable.MXMEditText_mxmTypeface, attrs);

        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.MXMEditText, 0, 0
        );

        // -1 is the fallback when mxmLineSpacing is missing, and it matches the check in the
        // watcher.
        lineSpacing = styledAttributes.getDimensionPixelSize(
                R.styleable.MXMEditText_mxmLineSpacing, -1
        );

        // The TypedArray is recycled only after every value has been read from it.
        styledAttributes.recycle();
    }

    /**
     * Reapplies the custom line spacing on every text change
     */
    private void addLineSpacingWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (UiUtils.isApiAbove(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && getCustomLineSpacing() != -1) {
                    // TextView.setLineSpacing relayouts only when a value changes, so resetting to
                    // (0, 1) first makes the next call count as a change. Because the multiplier
                    // is read after this reset, it is always 1 at that point: a custom spacing of
                    // 12 ends up as add 12, multiplier 1.
                    setLineSpacing(0.f, 1f);
                    setLineSpacing(getCustomLineSpacing(), getLineSpacingMultiplier());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    // endregion

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Listeners are called before super, so they see the text and selection as they were
        // before the cut or paste happens.
        switch (id) {
            case android.R.id.cut:
                for (ContextMenuActionListener listener : contextMenuListeners) listener.onCut();
                break;
            case android.R.id.copy:
                for (ContextMenuActionListener listener : contextMenuListeners) listener.onCopy();
                break;
            case android.R.id.paste:
                for (ContextMenuActionListener listener : contextMenuListeners) listener.onPaste();
                break;
        }
        // The framework action runs for every id, and its result is what this method returns.
        return super.onTextContextMenuItem(id);
    }

    // region Overrides
    @Override
    public boolean isSuggestionsEnabled() {
        return suggestionsEnabled;
    }
    // endregion

    // region Getters / Setters
    public void setSuggestionsEnabled(boolean suggestionsEnabled) {
        this.suggestionsEnabled = suggestionsEnabled;
    }

    public int getCustomLineSpacing() {
        return lineSpacing;
    }

    /**
     * Only stores the value, without any relayout; the watcher applies it on the next text change.
     */
    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void addContextMenuListener(ContextMenuActionListener callback) {
        if (contextMenuListeners != null && !contextMenuListeners.contains(callback))
            contextMenuListeners.add(callback);
    }

    public interface ContextMenuActionListener {
        void onCopy();

        void onPaste();

        void onCut();
    }

    /**
     * Returns -1 when the view has no layout yet or the text has no selection. Otherwise it maps
     * the selection start, which is the cursor offset, to its line in the layout.
     */
    public int getCurrentLineIndex() {
        Layout layout = getLayout();
        if (layout != null) {
            int cursorPos = Selection.getSelectionStart(getText());
            if (cursorPos != -1) {
                return layout.getLineForOffset(cursorPos);
            }
        }
        return -1;
    }
    // endregion
}
