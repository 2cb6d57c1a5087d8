/*
 * Bottom-sheet dialog for a track's lyrics appearance: a live preview of full and compact layouts,
 * a horizontal list of lyrics themes, a dark-mode switch and three text-size buttons. Choices go
 * to the singleton LyricsThemeManager or to the target LyricsFragment, and the preview is redrawn
 * from that state by updateLyricsStyle. A DisplayModeChangeListener is registered with the manager
 * only between onResume and onPause, and it re-renders the preview and list rows when the theme or
 * text size changes. The nested holder, adapter and listener keep the dialog behind weak
 * references and do nothing once it is gone.
 */
package app.ui;

import com.squareup.picasso.Callback;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreImage;
import com.landalor.android.model.MXMCoreImageFormat;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.plbl.LyricsFragment;
import com.squareup.picasso.Picasso;

import app.ui.LyricsThemeManager.LyricsTheme;
import app.ui.LyricsThemeManager.TextSize;
import app.ui.LyricsThemeManager.ThemeChangeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LyricsDisplayModeDialog extends BaseBottomSheetDialog {
    /**
     * Restored in onCreate from the saved state if present, else from the arguments, under the
     * same keys written by show() and onSaveInstanceState.
     */
    private ModelTrack track;
    private String coverArtUrl;
    private ViewGroup contentView;
    private ViewGroup lyricsLayout;
    private RecyclerView list;
    private CompoundButton darkModeSwitch;
    private View smallTextButton;
    private View normalTextButton;
    private View bigTextButton;
    /**
     * Created in onCreate and reused, so the same instance is added in onResume and removed in
     * onPause.
     */
    private ThemeChangeListener displayModeListener;
    private LinearLayoutManager layoutManager;
    private DisplayModeAdapter adapter;
    private ViewGroup fullModeLayout;
    private ViewGroup compactLayoutView;

    /**
     * Does nothing for a null fragment or track. The fragment becomes the target that
     * getLyricsFragment() casts back, and any exception while showing is only printed.
     */
    public static void show(LyricsFragment targetFragment, ModelTrack track, String coverArtUrl, BottomSheetListener listener) {
        if (targetFragment == null || track == null) {
            return;
        }
        try {
            Bundle args = new Bundle();
            args.putParcelable("ModelTrackParam", track);
            args.putString("LyricsDisplayModeDialogFragment.EXTRA_COVERART_URL", coverArtUrl);
            LyricsDisplayModeDialog dialog = new LyricsDisplayModeDialog();
            dialog.setArguments(args);
            dialog.setTargetFragment(targetFragment, 0);
            if (listener != null) {
                dialog.setListener(listener);
            }
            dialog.show(targetFragment.getFragmentManager(), "LyricsDisplayModeDialogFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments so values written by onSaveInstanceState survive
        // recreation.
        if (savedInstanceState != null) {
            track = savedInstanceState.getParcelable("ModelTrackParam");
            coverArtUrl = savedInstanceState.getString("LyricsDisplayModeDialogFragment.EXTRA_COVERART_URL");
        } else {
            track = getArguments().getParcelable("ModelTrackParam");
            coverArtUrl = getArguments().getString("LyricsDisplayModeDialogFragment.EXTRA_COVERART_URL");
        }
        displayModeListener = new DisplayModeChangeListener(this);
    }

    @Override
    public void setupDialog(Dialog dialogToSetup, int style) {
        super.setupDialog(dialogToSetup, style);

        contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_lyrics_display_mode, null);
        lyricsLayout = contentView.findViewById(R.id.dialog_lyrics_display_mode_layout);
        ControlClickListener clickListener = new ControlClickListener();
        // lyrics sample
        fullModeLayout = lyricsLayout.findViewById(R.id.dialog_lyrics_display_mode_full_layout);
        fullModeLayout.setOnClickListener(clickListener);
        compactLayoutView = lyricsLayout.findViewById(R.id.dialog_lyrics_display_mode_compact_layout);
        compactLayoutView.setOnClickListener(clickListener);
        // The preview's click targets and views must be looked up before this call, since
        // updateLyricsStyle reads fullModeLayout and compactLayoutView.
        updateLyricsStyle();

        // theme list
        list = contentView.findViewById(R.id.dialog_lyrics_display_mode_list);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        list.setLayoutManager(layoutManager);
        // The adapter is kept in a field because DisplayModeChangeListener checks it before
        // refreshing rows.
        list.setAdapter(adapter = new DisplayModeAdapter(this));

        // dark mode switch
        darkModeSwitch = contentView.findViewById(R.id.dialog_lyrics_display_mode_darkmode);
        darkModeSwitch.setChecked(DarkModeManager.isDarkModeEnabled());
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                // The switch writes straight through to DarkModeManager; its start state is read
                // just above.
                DarkModeManager.setDarkModeEnabled(getContext(), enabled);
            }
        });

        // text size
        smallTextButton = contentView.findViewById(R.id.dialog_lyrics_display_mode_text_size_0);
        smallTextButton.setOnClickListener(clickListener);
        normalTextButton = contentView.findViewById(R.id.dialog_lyrics_display_mode_text_size_1);
        normalTextButton.setOnClickListener(clickListener);
        bigTextButton = contentView.findViewById(R.id.dialog_lyrics_display_mode_text_size_2);
        bigTextButton.setOnClickListener(clickListener);
        // Runs after all three size buttons exist, because it sets the alpha on each one.
        updateTextSizeSelection();

        dialogToSetup.setContentView(contentView);
        // Visible item positions are only meaningful after layout, so the scroll waits for the
        // first global layout and the listener removes itself to run just once.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtils.removeGlobalLayoutListener(contentView, this);
                scrollListToCurrentMode();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // maxWidth is the smaller of the screen width and the dimension; e.g. screen 1440 and
            // dimension 900 give a 900 px window, while screen 720 gives maxWidth 720, which is
            // not smaller than the screen, so the width stays MATCH_PARENT.
            int maxWidth = Math.min(ViewUtils.getScreenWidth((Context) getActivity()), getResources().getDimensionPixelSize(R.dimen.bs_crowd_max_width));
            if (getDialog() != null && getDialog().getWindow() != null) {
                WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = ViewUtils.getScreenWidth((Context) getActivity()) > maxWidth ? maxWidth : ViewGroup.LayoutParams.MATCH_PARENT;
                lp.dimAmount = 0.85f;
                getDialog().getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Paired with the removal in onPause so theme callbacks only reach the dialog while it is
        // resumed.
        LyricsThemeManager.getInstance().addListener(displayModeListener);
    }

    @Override
    public void onPause() {
        LyricsThemeManager.getInstance().removeListener(displayModeListener);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ModelTrackParam", track);
        outState.putString("LyricsDisplayModeDialogFragment.EXTRA_COVERART_URL", coverArtUrl);
    }

    @Override
    public MenuType getMenuType() {
        return MenuType.LYRICS_DISPLAY_MODE;
    }

    public LyricsFragment getLyricsFragment() {
        return (LyricsFragment) getTargetFragment();
    }

    private void scrollListToCurrentMode() {
        if (list == null || list.getAdapter() == null || layoutManager == null) {
            return;
        }
        // The enum ordinal doubles as the adapter position because the adapter lists
        // LyricsTheme.values() in order.
        int pos = LyricsThemeManager.getInstance().getTheme().ordinal();
        // scroll only to non visible modes
        if (layoutManager.findFirstVisibleItemPosition() > pos || layoutManager.findLastVisibleItemPosition() < pos) {
            list.scrollToPosition(pos);
        }
    }

    /**
     * Re-renders the whole preview from the current manager state, so it can be called again after
     * any change: background from the theme, text scale from the text size, and dimming from the
     * fragment's lyrics mode.
     */
    private void updateLyricsStyle() {
        ViewGroup fullLayout = lyricsLayout.findViewById(R.id.dialog_lyrics_display_mode_lyrics_full);
        ViewGroup compactLayout = lyricsLayout.findViewById(R.id.dialog_lyrics_display_mode_lyrics_compact);

        // hide the sample lyrics when they can't be shown
        if (!CrowdMenuHelper.hasValidLyrics(track.initFields(), track.getLyrics())
                || CrowdMenuHelper.isRestricted(track.initFields(), track.getLyrics())
                || MainApplication.getPreferenceStore().isFlagSet()
                || !getLyricsFragment().canShowLyrics()) {
            lyricsLayout.setVisibility(View.GONE);
            return;
        }
        final LyricsTheme theme = LyricsThemeManager.getInstance().getTheme();
        // The cast requires a theme's cover image to be a GradientDrawable or null.
        GradientDrawable drawable = (GradientDrawable) theme.getCoverImage();
        if (drawable == null) {
            drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(theme.getMainColor());
        } else {
            drawable = (GradientDrawable) drawable.getConstantState().newDrawable().mutate();
        }
        // When the theme supplies a drawable, the radius is set on a copy of it, and each sample
        // gets its own instance.
        drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.lyrics_page_corner_radius));
        ViewUtils.setBackgroundCompat(fullLayout, drawable);
        ViewUtils.setBackgroundCompat(compactLayout, (GradientDrawable) drawable.getConstantState().newDrawable());

        // Each sample's first child is scaled by the size factor with its pivot at the left edge,
        // so scaled text grows rightward from a fixed start rather than around its centre.
        TextSize textSize = LyricsThemeManager.getInstance().getTextSize();
        fullLayout.getChildAt(0).setPivotX(0);
        fullLayout.getChildAt(0).setScaleX(textSize.getFactor());
        fullLayout.getChildAt(0).setScaleY(textSize.getFactor());
        compactLayout.getChildAt(0).setPivotX(0);
        compactLayout.getChildAt(0).setScaleX(textSize.getFactor());
        compactLayout.getChildAt(0).setScaleY(textSize.getFactor());

        // Mode 1 is compact and 2 is full, matching ControlClickListener; e.g. mode 1 gives the
        // full sample alpha 0.5 and the compact one 1, and any other value reverses this.
        int currentMode = getLyricsFragment().getLyricsMode();
        fullModeLayout.setAlpha(currentMode == 1 ? 0.5f : 1);
        compactLayoutView.setAlpha(currentMode == 1 ? 1 : 0.5f);
    }

    /**
     * The selected size button is fully opaque and the other two are drawn at 0.4 alpha.
     */
    private void updateTextSizeSelection() {
        TextSize selectedTextSize = LyricsThemeManager.getInstance().getTextSize();
        smallTextButton.setAlpha(selectedTextSize == TextSize.SMALL ? 1 : 0.4f);
        normalTextButton.setAlpha(selectedTextSize == TextSize.NORMAL ? 1 : 0.4f);
        bigTextButton.setAlpha(selectedTextSize == TextSize.BIG ? 1 : 0.4f);
    }

    static class DisplayModeViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private View selectionIndicator;

        /**
         * Weak so a holder kept by the RecyclerView does not hold the dialog alive.
         */
        private WeakReference<LyricsDisplayModeDialog> dialogRef;
        /**
         * The theme this row shows; the click handler applies it, and bind compares against it to
         * skip reloading images.
         */
        private LyricsTheme mode;

        public static DisplayModeViewHolder create(final LyricsDisplayModeDialog dialog, ViewGroup parent) {
            return new DisplayModeViewHolder(dialog, (ViewGroup) LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.dialog_lyrics_display_theme_item, parent, false));
        }

        private DisplayModeViewHolder(final LyricsDisplayModeDialog dialog, ViewGroup itemView) {
            super(itemView);
            dialogRef = new WeakReference(dialog);
            icon = itemView.findViewById(R.id.image);
            selectionIndicator = itemView.findViewById(R.id.selection);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, so a rebound holder applies its new theme.
                    LyricsThemeManager.getInstance().setTheme(mode);
                }
            });
        }

        public void bind(LyricsTheme theme) {
            // A null theme leaves the holder untouched; for the theme it already shows, only the
            // selection is refreshed.
            if (theme == null) {
                return;
            }
            // Rebinding the same theme, as after notifyItemChanged from DisplayModeChangeListener,
            // only refreshes the selection indicator and skips reloading the icon.
            if (theme == this.mode) {
                setSelectedState(LyricsThemeManager.getInstance().getTheme() == theme);
                return;
            }

            LyricsDisplayModeDialog dialog = dialogRef == null ? null : dialogRef.get();
            // Returning before mode is assigned means a later bind will retry the full setup.
            if (dialog == null) {
                return;
            }

            this.mode = theme;
            if (theme.getDisplayModeIcon() != null) {
                icon.setImageDrawable(theme.getDisplayModeIcon());
                icon.setAlpha(1f);
            } else if (theme == LyricsTheme.ARTIST) {
                // download the main artist image
                MXMCoreArtist mainArtist = dialog.track.getArtist();
                // Only the first image of the main artist is used, in the format chosen for the
                // screen; no artist, no images or no suitable format leave imageFormat null.
                ArrayList<MXMCoreImage> coverArts = mainArtist == null ? null : mainArtist.getImages();
                MXMCoreImageFormat imageFormat = coverArts == null || coverArts.isEmpty() ? null : coverArts.get(0)
                        .getFormatForScreen(icon.getContext());
                GradientDrawable placeholder = new GradientDrawable();
                placeholder.setShape(GradientDrawable.OVAL);
                placeholder.setColor(Color.parseColor("#FFE1e1e1"));
                // Without a usable artist image the placeholder is shown and the row is disabled
                // immediately as well as in both callbacks.
                if (imageFormat == null) {
                    Picasso.with(icon.getContext()).load((String) null)
                            .placeholder(placeholder)
                            .error(placeholder)
                            .transform(new CircleTransformOptions().setCircle(true).build())
                            .fit().centerCrop()
                            .into(icon, new Callback() {

                                @Override
                                public void onSuccess() {
                                    setEnabledState(false);
                                }

                                @Override
                                public void onError() {
                                    setEnabledState(false);
                                }

                            });
                    setEnabledState(false);
                } else {
                    Picasso.with(icon.getContext()).load(imageFormat.getUrl())
                            .placeholder(placeholder)
                            .error(placeholder)
                            .transform(new CircleTransformOptions().setCircle(true).build())
                            .fit().centerCrop()
                            .into(icon, new Callback() {

                                @Override
                                public void onSuccess() {
                                    setEnabledState(true);
                                }

                                @Override
                                public void onError() {
                                    setEnabledState(false);
                                }

                            });
                }
            } else if (theme == LyricsTheme.COVERART) {
                // download coverart
                GradientDrawable placeholder = new GradientDrawable();
                placeholder.setShape(GradientDrawable.OVAL);
                placeholder.setColor(Color.parseColor("#FFE1e1e1"));
                // The cover art URL is the one passed to show(); a successful load enables the row
                // and a failed one disables it.
                Picasso.with(dialog.getContext()).load(dialog.coverArtUrl)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .transform(new CircleTransformOptions().setCircle(true).build())
                        .fit().centerCrop()
                        .into(icon, new Callback() {

                            @Override
                            public void onSuccess() {
                                setEnabledState(true);
                            }

                            @Override
                            public void onError() {
                                setEnabledState(false);
                            }

                        });
            }
            // Runs for every newly bound theme, including those with a ready-made icon.
            setSelectedState(LyricsThemeManager.getInstance().getTheme() == theme);
        }

        /**
         * A disabled row is dimmed to 0.3 and its itemView is disabled, so Android does not
         * dispatch its click and its theme cannot be chosen.
         */
        public void setEnabledState(boolean enabled) {
            icon.setAlpha(enabled ? 1f : 0.3f);
            itemView.setEnabled(enabled);
        }

        public void setSelectedState(boolean selected) {
            selectionIndicator.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows one row per LyricsTheme constant in declaration order, mapping positions straight to
     * enum values.
     */
    static class DisplayModeAdapter extends RecyclerView.Adapter {
        private WeakReference<LyricsDisplayModeDialog> dialogRef;

        DisplayModeAdapter(LyricsDisplayModeDialog dialog) {
            dialogRef = new WeakReference(dialog);
        }

        @Override
        public DisplayModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public DisplayModeViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // The dialog is passed by weak reference; if it has been collected the holder's bind
            // returns early.
            return DisplayModeViewHolder.create(dialogRef.get(), parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((DisplayModeViewHolder) holder, position);
        }

        public void bindItemViewHolder(DisplayModeViewHolder holder, int position) {
            holder.bind(getModeAt(position));
        }

        public LyricsTheme getModeAt(int position) {
            return LyricsTheme.values()[position];
        }

        @Override
        public int getItemCount() {
            return LyricsTheme.values().length;
        }
    }

    static class DisplayModeChangeListener extends ThemeChangeListener {
        private WeakReference<LyricsDisplayModeDialog> dialogRef;

        DisplayModeChangeListener(LyricsDisplayModeDialog dialog) {
            this.dialogRef = new WeakReference(dialog);
        }

        @Override
        public void onThemeChanged(LyricsTheme oldMode, LyricsTheme currentMode) {
            LyricsDisplayModeDialog dialog = dialogRef == null ? null : dialogRef.get();
            if (dialog == null || dialog.adapter == null) {
                return;
            }
            dialog.updateLyricsStyle();
            dialog.adapter.notifyItemChanged(oldMode.ordinal());
            dialog.adapter.notifyItemChanged(currentMode.ordinal());
        }

        @Override
        public void onTextSizeChanged(TextSize oldSize, TextSize newTextSize) {
            LyricsDisplayModeDialog dialog = dialogRef == null ? null : dialogRef.get();
            if (dialog == null || dialog.adapter == null) {
                return;
            }
            dialog.updateLyricsStyle();
            dialog.updateTextSizeSelection();
        }
    }

    /**
     * Inner class, so it uses the dialog's getLyricsFragment. Mode clicks redraw the preview here;
     * size clicks only update the manager, and the redraw comes from
     * DisplayModeChangeListener.onTextSizeChanged while that listener is registered.
     */
    class ControlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.dialog_lyrics_display_mode_full_layout) {
                getLyricsFragment().setLyricsMode(2);
                updateLyricsStyle();
            } else if (view.getId() == R.id.dialog_lyrics_display_mode_compact_layout) {
                getLyricsFragment().setLyricsMode(1);
                updateLyricsStyle();
            } else if (view.getId() == R.id.dialog_lyrics_display_mode_text_size_0) {
                LyricsThemeManager.getInstance().setTextSize(TextSize.SMALL);
            } else if (view.getId() == R.id.dialog_lyrics_display_mode_text_size_1) {
                LyricsThemeManager.getInstance().setTextSize(TextSize.NORMAL);
            } else if (view.getId() == R.id.dialog_lyrics_display_mode_text_size_2) {
                LyricsThemeManager.getInstance().setTextSize(TextSize.BIG);
            }
        }
    }
}
