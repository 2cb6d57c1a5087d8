package app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts text-change events as key presses, skipping the one change caused by setText or a paste.
 */
public class CountingEditText extends EditTextWithLineSpacing {

    private int     keyPressedCount;
    private boolean suppressCount;

    public CountingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        installTextWatcher();
    }

    public CountingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        installTextWatcher();
    }

    public CountingEditText(Context context) {
        super(context);
        installTextWatcher();
    }

    private void installTextWatcher() {
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLogger.debug("EditTextKeyPressedCount", "onTextChanged " + s);
                synchronized (this) {
                    // The flag covers exactly one change event and is cleared by it.
                    if (suppressCount) {
                        suppressCount = false;
                        return;
                    }
                }
                // One increment per event, whatever its length. A word committed at once by a
                // keyboard counts as 1.
                keyPressedCount++;
                AppLogger.debug("EditTextKeyPressedCount", "Counter incremented " + keyPressedCount);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        synchronized (this) {
            // Must be set before super.setText, which fires the change this is meant to skip.
            suppressCount = true;
        }
        super.setText(text, type);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.paste:
                AppLogger.debug("EditTextKeyPressedCount", "paste");
                synchronized (this) {
                    suppressCount = true;
                }
                break;
        }
        return super.onTextContextMenuItem(id);
    }

    public int getKeyPressedCount() {
        return keyPressedCount;
    }

    /**
     * Lets callers reset the counter, for example to 0.
     */
    public void setKeyPressedCount(int keyPressedCount) {
        this.keyPressedCount = keyPressedCount;
    }
}
