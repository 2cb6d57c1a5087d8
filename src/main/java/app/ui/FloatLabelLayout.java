/*
 * Binds the first EditText added to this vertical LinearLayout to a small label that the
 * constructor creates and places first. The label copies the field's hint, and its visibility
 * follows whether the field holds text. Children are added through the addView override, which
 * picks up that EditText and installs a text watcher. After each edit the watcher calls
 * updateLabel, which fades the label in when it appears.
 */
package app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text field with a label above it: the layout's EditText child gets a small label that takes the
 * EditText's hint. The label shows while the field holds text and hides (leaving the hint) while it
 * is empty.
 */
public class FloatLabelLayout extends LinearLayout {
    private EditText editText;
    private final TextView label;

    public FloatLabelLayout(Context context) {
        this(context, null);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setVisibility(INVISIBLE);
        // Calls super.addView so the label skips this class's override. Because it is added in the
        // constructor, it sits above any child inflated from XML.
        super.addView(label, -1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only the first EditText is bound; later ones are added as plain children with no label.
        if (child instanceof EditText && editText == null) {
            setEditText((EditText) child);
        }
        super.addView(child, index, params);
    }

    private void setEditText(EditText edit) {
        editText = edit;
        // A field without a hint leaves the label's text empty.
        if (edit.getHint() != null) {
            label.setText(edit.getHint());
        }
        // No fade for the initial state, so text already present at inflation shows the label at
        // once.
        updateLabel(false);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLabel(true);
            }
        });
    }

    private void updateLabel(boolean animate) {
        boolean show = editText != null && !TextUtils.isEmpty(editText.getText());
        // Returns early when the visibility already matches, so typing more characters does not
        // restart the fade on every keystroke.
        if (show == (label.getVisibility() == VISIBLE)) {
            return;
        }
        // INVISIBLE rather than GONE keeps the label's space, so the field below does not jump
        // when the first character is typed or the last is deleted.
        label.setVisibility(show ? VISIBLE : INVISIBLE);
        if (show && animate) {
            label.setAlpha(0f);
            label.animate().alpha(1f).setDuration(150).start();
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getLabel() {
        return label;
    }

    public TextView getLabelView() {
        return label;
    }
}
