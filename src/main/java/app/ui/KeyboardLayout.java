package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * Root layout that tells when the soft keyboard opens or closes. The window's visible frame
 * shrinks by the keyboard's height (adjustResize or adjustPan), so a shrink of more than 100dp
 * and 15% of the window counts as an open keyboard (status and navigation bars stay below that).
 */
public class KeyboardLayout extends FrameLayout {

    public interface SoftKeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private SoftKeyboardListener listener;
    private boolean keyboardOpen;
    private final Rect visibleFrame = new Rect();

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkKeyboard();
        }
    };

    public KeyboardLayout(Context context) {
        super(context);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardListener listener) {
        this.listener = listener;
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    /** Closes the keyboard of this window, whichever view holds the focus. */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focused = findFocus();
        imm.hideSoftInputFromWindow(focused != null ? focused.getWindowToken() : getWindowToken(), 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewUtils.removeGlobalLayoutListener(this, layoutListener);
        super.onDetachedFromWindow();
    }

    private void checkKeyboard() {
        View root = getRootView();
        int windowHeight = root.getHeight();
        if (windowHeight <= 0) {
            return;
        }
        root.getWindowVisibleDisplayFrame(visibleFrame);
        int hidden = windowHeight - visibleFrame.height();
        boolean open = hidden > ViewUtils.dpToPx(100, getContext()) && hidden > windowHeight * 0.15f;
        if (open == keyboardOpen) {
            return;
        }
        keyboardOpen = open;
        if (listener != null) {
            if (open) {
                listener.onKeyboardShown();
            } else {
                listener.onKeyboardHidden();
            }
        }
    }
}
