package app.ui;

import android.content.Context;
import android.text.method.KeyListener;
import android.widget.EditText;

/**
 * Gives the key listener a plain EditText has, so a text view whose listener was taken away
 * (to lock it) can be made editable again.
 */
public class KeyListenerHelper {

    private final KeyListener keyListener;

    public KeyListenerHelper(Context context) {
        keyListener = new EditText(context).getKeyListener();
    }

    public KeyListener getKeyListener() {
        return keyListener;
    }
}
