/*
 * Full-screen dimmed layout that wraps a content view in a scroll view and adds itself straight to
 * the window manager instead of to a view hierarchy. The constructor inflates the dialog layout,
 * sizes the scroll view from the parent's screen dimensions and inserts the content; show() adds
 * the window and dismiss() recycles the view tree and removes it. A tap on the layout itself, a
 * Back key release or a configuration change each dismiss it.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

@SuppressLint("ViewConstructor")
public class FloatingDialogLayout<T extends View> extends LinearLayout {

    private WindowManager windowManager;

    public FloatingDialogLayout(
            FloatingLyricsView parent,
            T contentView) {
        super(parent.getContext());

        // Inflation uses a themed wrapper so the dialog layout resolves Theme_Base attributes,
        // while the window service and colours come from the plain context.
        final Context wrapper = new ContextThemeWrapper(
                getContext(), R.style.Theme_Base);

        final LayoutInflater inflater =
                LayoutInflater.from(wrapper);

        inflater.inflate(
                R.layout.floating_layout_dialog, this, true);

        windowManager = (WindowManager)getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        final int screenWidth = parent.getScreenWidth();
        final int screenHeight = parent.getScreenHeight();
        final int padding = (int) ViewUtils.dpToPx(8, parent.getContext());

        setLayoutParams(
                FloatingHelper.createLayoutParams(
                        parent.getContext(),
                        screenWidth,
                        screenHeight));

        // apply background color
        setBackgroundColor(ColorUtils.getColor(
                getContext(), R.color.black_40a));

        // Top padding clears the status bar plus 8 dp, so the content starts below it.
        setPadding(0, ViewUtils.getStatusBarHeight(
                getContext()) + padding, 0, padding);

        ScrollView scrollView = (ScrollView) findViewById(
                R.id.floating_dialog_content);

        ViewGroup.LayoutParams layoutParams =
                scrollView.getLayoutParams();

        // Content is half the screen wide in landscape or on large screens, otherwise 85%.
        // Example: a 1080 px wide portrait phone gives (int)(1080 * 0.85) = 918 px.
        if(ViewUtils.isLandscape(getContext()) ||
                ViewUtils.isLargeScreen(getContext())) {
            layoutParams.width = (int)(screenWidth * 0.5);
        } else {
            layoutParams.width = (int)(screenWidth * 0.85);
        }

        scrollView.addView(contentView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Dismisses on Back release, yet still passes the event on to the superclass.
        if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change closes the dialog rather than relaying it out, since its sizes
        // were computed once in the constructor.
        dismiss();
    }

    /**
     * Uses the window layout params built by FloatingHelper in the constructor.
     */
    public void show() {
        if(windowManager != null) {
            windowManager.addView(this, getLayoutParams());
        }
    }

    /**
     * Recycles the views first, then removes the window only while it still has a parent, so a
     * repeated dismiss skips the removal.
     */
    public void dismiss() {
        ViewUtils.recycleViewTree(this);

        if(windowManager != null && getParent() != null) {
            windowManager.removeViewImmediate(this);
        }
    }
}
