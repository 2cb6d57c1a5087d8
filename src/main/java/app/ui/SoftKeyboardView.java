/*
 * Gives the crowd contribution screens KeyboardLayout under other names: a listener interface
 * adding nothing to KeyboardLayout.SoftKeyboardListener, the three standard view constructors
 * passed straight up, and isKeyboardVisible and dismissKeyboard forwarding to isKeyboardOpen and
 * hideKeyboard.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

/** KeyboardLayout under the names the crowd contribution screens use. */
public class SoftKeyboardView extends KeyboardLayout {

    public interface OnSoftKeyboardVisibilityChangeListener extends KeyboardLayout.SoftKeyboardListener {
    }

    public SoftKeyboardView(Context context) {
        super(context);
    }

    public SoftKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isKeyboardVisible() {
        return isKeyboardOpen();
    }

    public void dismissKeyboard() {
        hideKeyboard();
    }
}
