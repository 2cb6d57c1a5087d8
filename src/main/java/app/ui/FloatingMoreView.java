/*
 * Shows a "more" menu of up to nine actions and reports each tapped row to OnMoreItemListener as
 * an index from 0 to 8. The constructor inflates the layout under a themed context, looks up each
 * row and attaches one shared click listener. The row at index 0 lives in a ViewStub and is
 * inflated and wired only when setItemVisibility first makes it visible. setItemVisibility and the
 * click listener use the same index numbering, and setIsFavorited and setIsSavedOffline switch two
 * rows between their states.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wnafee.vector.compat.ResourcesCompat;

public class FloatingMoreView extends LinearLayout {

    public interface OnMoreItemListener {
        void onItemSelected(int item);
    }

    /**
     * May be null, in which case every click is ignored.
     */
    private OnMoreItemListener itemListener;

    /**
     * Stays null until the stub is inflated; the null check below ensures the stub's one-shot
     * inflate runs at most once.
     */
    private ViewGroup premiumContainer;
    private ViewStub premiumStub;
    private ViewGroup saveOfflineLayout;
    private ImageView saveOfflineIcon;
    private TextView saveOfflineText;
    private ViewGroup favoritesLayout;
    private ImageView favoritesIcon;
    private TextView favoritesText;
    private ViewGroup openInAppLayout;
    private ViewGroup lyricsCardLayout;
    private ViewGroup shareLayout;
    private ViewGroup searchLayout;
    private ViewGroup identifyLayout;
    private ViewGroup settingsLayout;
    /**
     * Kept as a field so the lazily inflated row at index 0 can get the same listener later.
     */
    private MoreMenuClickListener clickHandler;

    public FloatingMoreView(Context context, OnMoreItemListener listener) {
        super(context);

        itemListener = listener;

        // The ContextThemeWrapper applies R.style.Theme_Base to the inflated views, whatever theme
        // the given context carries.
        LayoutInflater inflater =
                LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.Theme_Base));
        if (inflater != null) {
            inflater.inflate(R.layout.bottom_sheet_floating_more, this, true);
        }

        premiumStub = (ViewStub) findViewById(
                R.id.bottom_sheet_floating_more_get_premium_stub);
        saveOfflineLayout = (ViewGroup) findViewById(
                R.id.bottom_sheet_floating_more_save_offline);
        saveOfflineIcon = (ImageView) findViewById(
                R.id.bottom_sheet_floating_more_save_offline_image);
        saveOfflineText = (TextView) findViewById(
                R.id.bottom_sheet_floating_more_save_offline_text);
        favoritesLayout = (ViewGroup) findViewById(
                R.id.bottom_sheet_floating_more_add_to_favorites);
        favoritesIcon = (ImageView) findViewById(
                R.id.bottom_sheet_floating_more_add_to_favorites_image);
        favoritesText = (TextView) findViewById(
                R.id.bottom_sheet_floating_more_add_to_favorites_text);
        openInAppLayout = (ViewGroup) findViewById(
                R.id.bottom_sheet_floating_more_open_in_app);
        lyricsCardLayout = (ViewGroup) findViewById(
                R.id.bottom_sheet_floating_more_lyrics_card);
        shareLayout = (ViewGroup) findViewById(
                R.id.bottom_sheet_floating_more_share);

        searchLayout = (ViewGroup) findViewById(
                R.id.bottom_sheet_floating_more_search);
        identifyLayout = (ViewGroup) findViewById(
                R.id.bottom_sheet_floating_more_identify);
        settingsLayout = (ViewGroup) findViewById(
                R.id.bottom_sheet_floating_more_settings);

        clickHandler = new MoreMenuClickListener();

        saveOfflineLayout.setOnClickListener(clickHandler);
        favoritesLayout.setOnClickListener(clickHandler);
        openInAppLayout.setOnClickListener(clickHandler);
        lyricsCardLayout.setOnClickListener(clickHandler);
        shareLayout.setOnClickListener(clickHandler);
        searchLayout.setOnClickListener(clickHandler);
        identifyLayout.setOnClickListener(clickHandler);
        settingsLayout.setOnClickListener(clickHandler);
    }

    /**
     * Maps an index to a row and sets its visibility. For example, 6 selects the search row. An
     * index outside 0 to 8 leaves group null and changes nothing.
     */
    public void setItemVisibility(int item, int visibility) {
        ViewGroup group = null;
        switch (item) {
            case 0:
                // The premium entry is inflated from its stub only when first shown
                if (visibility == View.VISIBLE) {
                    if (premiumContainer == null) {
                        premiumContainer = (ViewGroup) premiumStub.inflate();
                        // The click handler recognises this row only by
                        // R.id.bottom_sheet_floating_more_get_premium, so the inflated root must
                        // carry that id for index 0 to be reported.
                        premiumContainer.setOnClickListener(clickHandler);
                    }
                    premiumContainer.setVisibility(visibility);
                } else if (premiumContainer != null) {
                    premiumContainer.setVisibility(visibility);
                }
                return;
            case 1:
                group = saveOfflineLayout;
                break;
            case 2:
                group = favoritesLayout;
                break;
            case 3:
                group = openInAppLayout;
                break;
            case 4:
                group = lyricsCardLayout;
                break;
            case 5:
                group = shareLayout;
                break;
            case 6:
                group = searchLayout;
                break;
            case 7:
                group = identifyLayout;
                break;
            case 8:
                group = settingsLayout;
                break;
        }
        if (group != null) {
            group.setVisibility(visibility);
        }
    }

    /**
     * Only the text and icon change; the row stays clickable in both states.
     */
    public void setIsFavorited(boolean isFavorited) {
        if (isFavorited) {
            favoritesText.setText(R.string.bottom_sheet_removed_favorite);
            favoritesIcon.setImageResource(R.drawable.favorite_active);
        } else {
            favoritesText.setText(R.string.bottom_sheet_add_favorite);
            favoritesIcon.setImageResource(R.drawable.favorite_not_active_empty);
        }
    }

    /**
     * The saved state disables the row so it stops taking clicks, dims its text and shows a fixed
     * icon. The unsaved state re-enables the row and restores the full colour and tint.
     */
    public void setIsSavedOffline(boolean savedOffline) {
        if (savedOffline) {
            saveOfflineLayout.setEnabled(false);
            saveOfflineText.setText(R.string.saved_offline);
            // This is an ARGB colour: alpha 0x60 (96 of 255, about 38%) over the same RGB as the
            // normal colour #2c3033.
            saveOfflineText.setTextColor(Color.parseColor("#602c3033"));
            saveOfflineIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getContext(), R.drawable.ic_bs_offline_saved));
            // The filter is cleared because the unsaved branch tints this same ImageView, and the
            // tint would otherwise stay on the saved icon.
            saveOfflineIcon.clearColorFilter();
        } else {
            int normalSideColor = Color.parseColor("#2c3033");
            saveOfflineLayout.setEnabled(true);
            saveOfflineText.setText(R.string.menu_item_save_offline);
            saveOfflineText.setTextColor(normalSideColor);
            saveOfflineIcon.setImageResource(R.drawable.offline_animation_23);
            // MULTIPLY tints the icon's pixels with the text colour.
            saveOfflineIcon.setColorFilter(normalSideColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Translates the clicked row's id into the same index numbering as setItemVisibility; an
     * unknown id is ignored.
     */
    class MoreMenuClickListener
    implements View.OnClickListener {

        private MoreMenuClickListener() {}

        @Override
        public void onClick(View view) {
            // Checked on each click, so a null listener drops the click before any id is compared.
            if (itemListener == null) {
                return;
            }

            if (view.getId() == R.id.bottom_sheet_floating_more_get_premium) {
                itemListener.onItemSelected(0);
            } else if (view.getId() == R.id.bottom_sheet_floating_more_save_offline) {
                itemListener.onItemSelected(1);
            } else if (view.getId() == R.id.bottom_sheet_floating_more_add_to_favorites) {
                itemListener.onItemSelected(2);
            } else if (view.getId() == R.id.bottom_sheet_floating_more_open_in_app) {
                itemListener.onItemSelected(3);
            } else if (view.getId() == R.id.bottom_sheet_floating_more_lyrics_card) {
                itemListener.onItemSelected(4);
            } else if (view.getId() == R.id.bottom_sheet_floating_more_share) {
                itemListener.onItemSelected(5);
            } else if (view.getId() == R.id.bottom_sheet_floating_more_search) {
                itemListener.onItemSelected(6);
            } else if (view.getId() == R.id.bottom_sheet_floating_more_identify) {
                itemListener.onItemSelected(7);
            } else if (view.getId() == R.id.bottom_sheet_floating_more_settings) {
                itemListener.onItemSelected(8);
            }
        }
    }
}
