/*
 * Routes Delete and Enter key presses in an editable text field to a pluggable Callback, which
 * chooses between clear and backspace, or between submit and advance, from where it reports the
 * cursor to be. Keys are intercepted only after setCallback has been given a non-null listener.
 * Until then, and for every other key, the superclass handling runs unchanged. requestReset
 * forwards to the same callback.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class CallbackEditText extends CountingEditText {

    private   boolean  justAdded;
    private   Callback callback;

    /**
     * Set to false on each Delete press that reaches the callback; nothing in this class sets it
     * to true.
     */
    public boolean     keyHandled;

    private int selectionIndex = -1;

    public interface Callback {
        boolean isCursorAtStart();
        boolean isCursorAtEnd();
        void onClear();
        void onReset();
        void onBackspace();

        void onAdvance();

        void onSubmit();
    }

    public CallbackEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public CallbackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CallbackEditText(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
    }

    public void setSelectionIndex(int index) {
        selectionIndex = index;
    }

    public void setJustAdded(boolean b) {
        justAdded = b;
    }

    /**
     * Collapses the current selection to a cursor at its end.
     */
    public void selectNone() {
        final int end = getSelectionEnd();
        if (end >= 0) {
            setSelection(end);
        }
    }

    
    /**
     * Delete is reported to the callback and then still falls through to super.onKeyDown, so the
     * field's own deletion also runs. Enter returns true after the callback, so the superclass
     * never sees that key-down.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (callback != null) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL: {
                    if (callback.isCursorAtStart()) {
                        callback.onClear();
                    } else {
                        callback.onBackspace();
                    }
                    keyHandled = false;
                    break;
                }
                case KeyEvent.KEYCODE_ENTER: {
                    if (callback.isCursorAtEnd()) {
                        callback.onSubmit();
                    } else {
                        callback.onAdvance();
                    }
                    return true;
                }
                
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void requestReset() {
        if (callback != null) {
            callback.onReset();
        }
    }

}
