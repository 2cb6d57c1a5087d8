/*
 * Builds a bottom-sheet panel where the user picks a lyrics mode, a view mode and a theme for a
 * floating lyrics window, and reports each pick through DisplayModeListener. The constructor
 * inflates the layout and dims the unpicked option of each pair to half alpha. It also paints
 * rounded backgrounds, gives the four mode rows one shared click listener and fills a horizontal
 * theme list. The host window is held through a weak reference; updateModeAlpha reads it to set
 * the lyrics pair, or hides that row when the host says ads cannot be shown. ThemeAdapter keeps
 * the selected theme index and redraws the old and new rows on each tap.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The only constructor takes a host and a listener instead of the standard View constructors, so
 * the view cannot be inflated from XML; the lint warning for that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class FloatingDisplayModeView
extends LinearLayout {

    /**
     * The panel updates its own highlighting before these fire. The lyrics mode is sent as 1 for
     * the full row and 0 for the compact row; the view mode is sent as 0 for compact and 1 for
     * extended.
     */
    public interface DisplayModeListener {
        void onLyricsModeChanged(int item);
        void onViewModeChanged(int item);
        void onThemeSelected(FloatingTheme theme);
    }

    /**
     * Held weakly so the panel does not keep the host alive; any read must handle a cleared
     * reference, as updateModeAlpha does.
     */
    private WeakReference<FloatingLyricsView> hostRef;
    private ViewGroup lyricsFullLayout;
    private ViewGroup lyricsCompactLayout;
    private ViewGroup viewCompactLayout;
    private ViewGroup viewExtendedLayout;
    /**
     * Wraps the whole lyrics-mode pair so it can be hidden as one unit.
     */
    private ViewGroup lyricsLayout;
    /**
     * May be null; every call on it is guarded.
     */
    private DisplayModeListener listener;

    public FloatingDisplayModeView(FloatingLyricsView host, DisplayModeListener displayModeListener) {
        super(host.getContext());

        listener = displayModeListener;
        hostRef = new WeakReference<>(host);

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view is what lets the findViewById calls below find the inflated
        // children.
        inflater.inflate(R.layout.bottom_sheet_floating_display_mode, this, true);

        lyricsFullLayout = (ViewGroup) findViewById(
                R.id.floating_display_mode_lyrics_full_layout);
        ViewGroup lyricsFull = (ViewGroup) findViewById(
                R.id.floating_display_mode_lyrics_full);
        lyricsCompactLayout = (ViewGroup) findViewById(
                R.id.floating_display_mode_lyrics_compact_layout);
        ViewGroup lyricsCompact = (ViewGroup) findViewById(
                R.id.floating_display_mode_lyrics_compact);

        viewCompactLayout = (ViewGroup) findViewById(
                R.id.floating_display_mode_view_compact_layout);
        ViewGroup viewCompact = (ViewGroup) findViewById(
                R.id.floating_display_mode_view_compact);
        viewExtendedLayout = (ViewGroup) findViewById(
                R.id.floating_display_mode_view_extended_layout);
        ViewGroup viewExtended = (ViewGroup) findViewById(
                R.id.floating_display_mode_view_extended);

        lyricsLayout = (ViewGroup) findViewById(
                R.id.floating_display_mode_lyrics_layout);
        RecyclerView themeList = (RecyclerView) findViewById(
                R.id.floating_display_mode_theme_list);

        // updateModeAlpha sets the lyrics pair; the view pair is then set from isFullSize. Only
        // the row that does not match is dimmed, and the other keeps its default alpha. For
        // example, isFullSize true dims compact to 0.5 and leaves extended untouched.
        updateModeAlpha();
        if (host.isFullSize()) {
            viewCompactLayout.setAlpha(0.5f);
        } else {
            viewExtendedLayout.setAlpha(0.5f);
        }

        Context context = getContext();
        // The same drawable object, a 6 dp rounded rect, is set on both lyrics tiles; the view
        // tiles get their own shared one below.
        Drawable lyricsBackground = ViewUtils.createFilledRoundRect(context,
                ColorUtils.getColorCompat(context,
                        R.color.display_mode_lyrics_background),
                ViewUtils.dpToPx(6f, getContext()));
        ViewUtils.setBackgroundCompat(lyricsFull, lyricsBackground);
        ViewUtils.setBackgroundCompat(lyricsCompact, lyricsBackground);
        Drawable viewBackground = ViewUtils.createFilledRoundRect(context,
                ColorUtils.getColorCompat(context,
                        R.color.display_mode_view_background),
                ViewUtils.dpToPx(6f, getContext()));
        ViewUtils.setBackgroundCompat(viewCompact, viewBackground);
        ViewUtils.setBackgroundCompat(viewExtended, viewBackground);

        // One listener instance serves all four rows and tells them apart by view id.
        DisplayModeClickListener clickListener = new DisplayModeClickListener();

        lyricsFullLayout.setOnClickListener(clickListener);
        lyricsCompactLayout.setOnClickListener(clickListener);
        viewCompactLayout.setOnClickListener(clickListener);
        viewExtendedLayout.setOnClickListener(clickListener);

        // currentTheme may be null; the adapter then marks position 0 and the list is not
        // scrolled.
        FloatingTheme currentTheme = FloatingHelper.UserPrefs.getTheme(context);
        ArrayList<FloatingTheme> themes = FloatingThemes.getAllThemes();
        themeList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // With no item animator, the notifyItemChanged calls on selection swap the check mark
        // without the default change animation.
        themeList.setItemAnimator(null);
        // The 8 dp gap is converted to pixels and truncated to int before it reaches the
        // decoration.
        themeList.addItemDecoration(new ThemeSpacingDecoration((int) ViewUtils.dpToPx(8f, context)));
        // The adapter's callback forwards to the outer listener, which is read at tap time rather
        // than captured here.
        themeList.setAdapter(new ThemeAdapter(currentTheme, themes, new ThemeSelectListener() {
            @Override
            public void onThemeSelected(FloatingTheme theme) {
                if (listener != null) {
                    listener.onThemeSelected(theme);
                }
            }
        }));
        if (currentTheme != null) {
            // The theme's ordinal is used as the list position to bring the current theme into
            // view.
            themeList.scrollToPosition(currentTheme.ordinal());
        }
    }

    /**
     * Returns with nothing changed if the host is gone. When ads can show, a lyrics count of 1
     * highlights compact; any other count, such as 2, highlights full and dims compact. When ads
     * cannot show, the whole lyrics row is set GONE. This runs from the constructor and after each
     * view-mode tap.
     */
    private void updateModeAlpha() {
        FloatingLyricsView host = hostRef.get();
        if (host == null) {
            return;
        }

        if (host.canShowAds()) {
            if (host.getLyricsCount() == 1) {
                lyricsFullLayout.setAlpha(0.5f);
                lyricsCompactLayout.setAlpha(1f);
            } else {
                lyricsFullLayout.setAlpha(1f);
                lyricsCompactLayout.setAlpha(0.5f);
            }
        } else {
            lyricsLayout.setVisibility(GONE);
        }
    }

    /**
     * Each branch fixes the highlighting locally before notifying, so the panel reflects the tap
     * even with no listener; a view with any other id does nothing.
     */
    class DisplayModeClickListener
    implements View.OnClickListener {

        private DisplayModeClickListener() {}

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.floating_display_mode_lyrics_full_layout) {
                lyricsFullLayout.setAlpha(1f);
                lyricsCompactLayout.setAlpha(0.5f);

                if (listener != null) {
                    listener.onLyricsModeChanged(1);
                }
            } else if (view.getId() == R.id.floating_display_mode_lyrics_compact_layout) {
                lyricsFullLayout.setAlpha(0.5f);
                lyricsCompactLayout.setAlpha(1f);

                if (listener != null) {
                    listener.onLyricsModeChanged(0);
                }
            } else if (view.getId() == R.id.floating_display_mode_view_compact_layout) {
                viewCompactLayout.setAlpha(1f);
                viewExtendedLayout.setAlpha(0.5f);

                if (listener != null) {
                    listener.onViewModeChanged(0);
                }

                // This runs after the listener, so the lyrics pair is re-read from the host once
                // the listener has reacted to the view-mode change. Lyrics-mode taps do not
                // re-read it.
                updateModeAlpha();
            } else if (view.getId() == R.id.floating_display_mode_view_extended_layout) {
                viewCompactLayout.setAlpha(0.5f);
                viewExtendedLayout.setAlpha(1f);

                if (listener != null) {
                    listener.onViewModeChanged(1);
                }

                updateModeAlpha();
            }
        }
    }

    /**
     * Adds horizontal gaps between theme items and leaves the vertical offsets as the base class
     * set them.
     */
    static class ThemeSpacingDecoration
    extends RecyclerView.ItemDecoration {

        private int spacing;

        ThemeSpacingDecoration(int space) {
            spacing = space;
        }

        @Override
        public void getItemOffsets(
                Rect outRect, View view,
                RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // With spacing 8 and 5 items, position 0 gets (0, 8), position 4 gets (8, 0) and
            // middle items get (8, 8), so neighbours sit 16 px apart. With a single item, position
            // 0 matches the first branch only, so its right offset stays 8. A position of
            // NO_POSITION (-1) matches neither branch and gets spacing on both sides.
            int position = parent.getChildViewHolder(view).getAdapterPosition();
            int count = state.getItemCount();
            int left = spacing;
            int right = spacing;

            // No outer spacing before the first item and after the last one
            if (position == 0) {
                left = 0;
            } else if (position == count - 1) {
                right = 0;
            }

            outRect.set(left, outRect.top, right, outRect.bottom);
        }
    }

    /**
     * Lets a holder report a tapped theme back to the panel without referencing it.
     */
    interface ThemeSelectListener {
        void onThemeSelected(FloatingTheme theme);
    }

    /**
     * selectedPosition alone decides which row shows the check icon.
     */
    static class ThemeAdapter
            extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

        private ArrayList<FloatingTheme> themes;
        /**
         * Stays 0 when there is no current theme or no name matches, so the first theme is then
         * marked.
         */
        private int selectedPosition = 0;
        private ThemeSelectListener listener;

        @Override
        public void onBindViewHolder(ThemeViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Themes are matched by name with TextUtils.equals, which treats two nulls as equal; the
         * first match wins.
         */
        ThemeAdapter(FloatingTheme currentTheme, ArrayList<FloatingTheme> all, ThemeSelectListener sl) {
            themes = all;
            listener = sl;

            if (currentTheme == null) {
                return;
            }

            for (int i = 0; i < all.size(); i++) {
                if (TextUtils.equals(all.get(i).getThemeName(), currentTheme.getThemeName())) {
                    selectedPosition = i;
                    break;
                }
            }
        }

        /**
         * attachToRoot is false because RecyclerView adds the item view to the parent itself.
         */
        public ThemeViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.floating_layout_display_mode_theme_list_item,
                    parent, false);
            return new ThemeViewHolder(view, listener);
        }

        public void bindHolder(ThemeViewHolder holder, int position) {
            // The theme's icon drawable becomes the whole item's background.
            ViewUtils.setBackgroundCompat(holder.itemView, themes.get(position).getDisplayModeIcon());
            // Visibility is set on every bind in both directions, because recycled holders keep
            // the previous row's state.
            holder.selectionIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return themes.size();
        }

        class ThemeViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnTouchListener, View.OnClickListener {

            private ImageView selectionIcon;
            /**
             * The adapter's listener, passed in when the holder is created.
             */
            private ThemeSelectListener listener;

            public ThemeViewHolder(View itemView, ThemeSelectListener sl) {
                super(itemView);
                selectionIcon = (ImageView) itemView.findViewById(R.id.selection);
                listener = sl;

                // The holder is registered only for clicks; its onTouch returns false and would
                // not consume touches anyway.
                itemView.setOnClickListener(this);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }

            @Override
            public void onClick(View view) {
                // The old row is redrawn first so its mark is hidden, then the index moves and the
                // new row is redrawn. Tapping the already selected row just notifies the same
                // position twice.
                notifyItemChanged(selectedPosition);
                selectedPosition = getAdapterPosition();
                notifyItemChanged(selectedPosition);

                if (listener != null) {
                    // The position is read again rather than using selectedPosition; both hold the
                    // same value at this point.
                    listener.onThemeSelected(themes.get(getAdapterPosition()));
                }
            }
        }
    }
}
