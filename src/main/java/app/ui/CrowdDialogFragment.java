/*
 * Base bottom sheet for crowd lyrics dialogs. Subclasses supply a layout and bind its views, while
 * this class reads the lyrics from the arguments and installs a window callback once the dialog is
 * shown. That callback funnels every touch into the subclass's handleTouch. Subclasses can call
 * trackTouch to turn a down/up pair within slop into an onTap call, and loadCoverInto to show the
 * contributing user's avatar. The back key finishes the hosting activity instead of only closing
 * the sheet, and votes are reported through the public VoteListener field.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import com.landalor.android.model.MXMCrowdLyrics;
import com.squareup.picasso.Picasso;

public abstract class CrowdDialogFragment extends BaseBottomSheetDialog {

    /**
     * Callback for vote taps; the argument is the tapped view itself, not an index or a value.
     */
    public interface VoteListener {
        public void onVoteClick(View view);
    }

    public static final String EXTRA_LYRICS = "extra_crowd_lyrics";
    public static final String EXTRA_ADDITIONAL_MARGIN_BOTTOM = "extra_additional_margin_bottom";

    /**
     * Stays null when no arguments were set; loadCoverInto checks for that before using it.
     */
    protected MXMCrowdLyrics lyrics;

    // touch-down position, compared on touch-up to detect taps
    protected float downX;
    protected float downY;

    public VoteListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lyrics = getArguments().getParcelable(EXTRA_LYRICS);
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // The view is inflated without a parent and handed to the dialog, and bindViews runs last
        // so subclasses get the view after it is already the dialog's content.
        final View contentView = View.inflate(getContext(), getLayoutId(), null);

        dialog.setContentView(contentView);
        // Outside touches do not cancel the sheet; once the window callback is installed they
        // reach handleTouch like any other touch.
        dialog.setCanceledOnTouchOutside(false);

        bindViews(contentView);
    }

    protected abstract void bindViews(View view);

    protected abstract int getLayoutId();

    @Override
    protected void onDialogShow(Dialog dialog, DialogInterface dialogInterface) {
        // Replacing the window callback sends every key, touch and panel event to windowCallback
        // instead of to the dialog, so from this point the dialog's own event dispatching no
        // longer runs.
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            if (window != null) {
                window.setCallback(windowCallback);
            }
        }
    }

    protected abstract boolean handleTouch(MotionEvent event);

    /**
     * Only key and touch dispatch do anything here: touches go to handleTouch and the back key
     * finishes the activity, while every other hook is a no-op that returns false or null.
     */
    private Window.Callback windowCallback = new Window.Callback() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Runs for both the down and the up event of the back key, and returning false reports
            // the key as not handled.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                dismissActivity();
            }
            return false;
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return handleTouch(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return false;
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return null;
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return false;
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
            return false;
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {

        }

        @Override
        public void onContentChanged() {

        }

        @Override
        public void onWindowFocusChanged(boolean focus) {

        }

        @Override
        public void onAttachedToWindow() {

        }

        @Override
        public void onDetachedFromWindow() {

        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {

        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return false;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return null;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int i) {
            return null;
        }

        @Override
        public void onActionModeStarted(ActionMode actionMode) {

        }

        @Override
        public void onActionModeFinished(ActionMode actionMode) {

        }
    };

    /**
     * Records the down position and, on ACTION_UP, calls onTap when ViewUtils.isWithinSlop accepts
     * the distance from that position; other actions are ignored. It always returns false, so
     * callers cannot use its result to consume an event.
     */
    protected boolean trackTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_UP:
                final float upX = event.getX();
                final float upY = event.getY();
                if (ViewUtils.isWithinSlop(downX, upX, downY, upY)) {
                    onTap(event);
                }
                return false;
        }
        return false;
    }

    /**
     * A detached fragment has no activity, so in that case nothing happens.
     */
    protected void dismissActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    /**
     * Hook for taps detected by trackTouch; by default a tap is ignored.
     */
    protected void onTap(MotionEvent event) {
        // Empty method
    }

    /**
     * Shows a letter avatar built from the user's initials and rank colour at once, then lets
     * Picasso replace it with the circular, bordered profile photo. The same avatar stays in place
     * if loading fails. Does nothing when the lyrics or their user are missing.
     */
    protected void loadCoverInto(View contentView, int imageViewId) {
        if (lyrics != null && lyrics.getLyricsUser() != null) {
            final ImageView image = (ImageView) contentView.findViewById(imageViewId);
            final LetterAvatarDrawable placeHolder = LetterAvatarDrawable.builder(getContext())
                    .setLetters(lyrics.getLyricsUser().getInitials())
                    .setBackgroundColor(lyrics.getLyricsUser().getRankColor())
                    .build();
            image.setImageDrawable(placeHolder);
            Picasso.with(getContext())
                    .load(lyrics.getLyricsUser().getProfilePhotoUrl())
                    .error(placeHolder)
                    .placeholder(placeHolder)
                    .fit()
                    .centerInside()
                    .transform(new CircleTransformOptions().setBorderEnabled(true).build())
                    .into(image);
        }
    }

    protected void setVoteListener(final VoteListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the concrete class's simple name as the fragment tag, e.g. ReviewVoteFragment; a null
     * activity skips showing entirely.
     */
    public void show(android.support.v4.app.FragmentActivity activity) {

        if (activity != null) {
            show(activity.getSupportFragmentManager(), this.getClass().getSimpleName());
        }
    }
}
