/*
 * Builds a share sheet with two horizontal lists: lyrics-card previews, shown only for verified
 * lyrics, and share-target icons. The constructor stores the track, lyrics and share text, then
 * fills the lyricsCards and shareItems lists. Adapters, view holders and the new-card button read
 * those lists back through weak references to the sheet. Tapping a card or the new-card button
 * opens LyricsCardActivity and calls onCardOpened. Tapping a share icon calls
 * ShareManager.shareToApp and then onShared. The lists are built once in initViews and not changed
 * afterward.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShareBottomSheetView extends LinearLayout {

    /**
     * Share-target list; stays null when the track fails hasValidTrack, so ShareItemAdapter then
     * reports zero items.
     */
    private RecyclerView    linkList;
    private ArrayList<ShareItem> shareItems;
    private ViewGroup       lyricsCardRoot;
    private RecyclerView    lyricsList;
    private TextView        newLyricsButton;
    /**
     * Stays null when the lyrics are not verified. LyricsCardAdapter treats null as an empty list.
     */
    private ArrayList<ShareCard> lyricsCards;

    private MXMCoreTrack    track;
    private MXMCoreLyrics   lyrics;
    /**
     * Never null after initViews: a null argument becomes "". Card fonts, card creation and
     * sharing all read it.
     */
    private String          shareText;

    /**
     * May be null; every callback site checks it before calling.
     */
    private ShareListener   listener;

    public ShareBottomSheetView(Context context, MXMCoreTrack track, MXMCoreLyrics lyrics, String shareText, ShareListener listener) {
        super(context);
        this.listener = listener;
        initViews(track, lyrics, shareText);
    }

    private void initViews(MXMCoreTrack track, MXMCoreLyrics lyrics, String shareText) {
        this.track = track;
        this.lyrics = lyrics;
        // Must be assigned before buildLyricsCards runs, because TextFont.random and
        // ShareCard.create both read the normalized shareText.
        this.shareText = shareText != null ? shareText : "";

        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_share, this, true);

        /*
         * Lyrics card
         */
        lyricsCardRoot = (ViewGroup) findViewById(R.id.bottom_sheet_share_lyrics_card_root);
        // Hides the whole card section for unverified lyrics. In that case lyricsList and
        // newLyricsButton stay null and are never used.
        if (!LyricsValidator.isLyricsVerified(track, lyrics)) {
            lyricsCardRoot.setVisibility(GONE);
        } else {
            buildLyricsCards();
            lyricsList = (RecyclerView) findViewById(R.id.bottom_sheet_share_lyrics_card_list);
            lyricsList.setLayoutManager(new LinearLayoutManager(
                    getContext(),
                    LinearLayoutManager.HORIZONTAL, false));
            lyricsList.setAdapter(new LyricsCardAdapter(this));

            newLyricsButton = (TextView) findViewById(R.id.bottom_sheet_share_lyrics_card_new);
            // Index 2 of getCompoundDrawables is the right-hand drawable. Multiplying by black
            // darkens it.
            newLyricsButton.getCompoundDrawables()[2].setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            newLyricsButton.setOnClickListener(new NewLyricsClickListener(this));
        }

        /*
         * Link list
         */
        buildShareItems();
        linkList = (RecyclerView) findViewById(R.id.bottom_sheet_share_link_list);
        linkList.setLayoutManager(new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        linkList.setAdapter(new ShareItemAdapter(this));
    }

    /**
     * Passed to LyricsCardActivity so it knows whether the sheet's context is an Activity.
     */
    private boolean isInActivity() {
        return getContext() instanceof Activity;
    }

    /**
     * Lyrics Card
     */
    private void buildLyricsCards() {
        // Repeats the verification check from initViews, so the method does nothing and leaves
        // lyricsCards null when called on unverified lyrics.
        if (!LyricsValidator.isLyricsVerified(track, lyrics)) {
            return;
        }

        lyricsCards = new ArrayList<>();

        ArrayList<TextFont> fonts = new ArrayList<>();
        ArrayList<LyricsCardImage> images  = new ArrayList<>();

        // Init random list of fonts
        while (fonts.size() < 6) {
            TextFont f = TextFont.random(shareText);
            if (!fonts.contains(f)) fonts.add(f);
        }

        // Init random list of images
        while (images.size() < 6) {
            // Draws random background images the same way, again needing at least six distinct
            // values to finish. Each accepted image is logged by its ordinal.
            LyricsCardImage image = LyricsCardImage.random(getContext());
            if (!images.contains(image)) {
                images.add(image);
                AppLogger.info("ShareBottomSheetView", "initLyricsCardData - IMAGE: " + image.ordinal());
            }
        }

        // Creates card info
        for (int i = 0; i < fonts.size() && i < images.size(); i++) {
            ShareCard card = ShareCard.create(getContext(),
                    shareText,
                    track.getTrackName(),
                    track.getArtistName(),
                    fonts.get(i),
                    images.get(i).getUri().toString(),
                    R.drawable.lyrics_card_watermark);
            lyricsCards.add(card);
        }
    }

    /**
     * Holds the sheet only weakly, so the adapter does not keep the view alive. Once the sheet is
     * collected it reports zero items and binds nothing.
     */
    static class LyricsCardAdapter extends RecyclerView.Adapter<LyricsCardHolder> {
        private WeakReference<ShareBottomSheetView> owner;

        private LyricsCardAdapter(ShareBottomSheetView owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public LyricsCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(LyricsCardHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            ShareBottomSheetView v = owner == null ? null : owner.get();
            if (v == null) {
                return 0;
            }
            return v.lyricsCards == null ? 0 : v.lyricsCards.size();
        }

        public LyricsCardHolder createHolder(ViewGroup parent, int viewType) {
            ShareBottomSheetView v = owner == null ? null : owner.get();
            if (v == null) {
                // Reached only after the sheet is collected, when getItemCount already returns 0,
                // so no holder should be requested.
                return null;
            }
            return LyricsCardHolder.create(v, parent);
        }

        public void bindHolder(LyricsCardHolder holder, int position) {
            holder.bind(getItem(position));
        }

        private ShareCard getItem(int position) {
            ShareBottomSheetView v = owner == null ? null : owner.get();
            if (v == null) {
                return null;
            }
            // The position comes from RecyclerView and stays within 0 to size-1 because
            // getItemCount reports the same list's size.
            return v.lyricsCards == null ? null : v.lyricsCards.get(position);
        }
    }

    /**
     * One card preview. It remembers the bound card so a tap can open that exact card.
     */
    static class LyricsCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private WeakReference<ShareBottomSheetView> owner;
        private ShareCard lyricsCard;
        private ImageView imageView;
        private TextView textView;

        public static LyricsCardHolder create(ShareBottomSheetView owner, ViewGroup parent) {
            return new LyricsCardHolder(
                    LayoutInflater.from(owner.getContext()).inflate(R.layout.bottom_sheet_share_lyrics_card, parent, false),
                    owner);
        }

        private LyricsCardHolder(View itemView, ShareBottomSheetView owner) {
            super(itemView);
            this.owner = new WeakReference<>(owner);
            imageView = (ImageView) itemView.findViewById(R.id.bottom_sheet_share_lyrics_card_image);
            textView = (TextView) itemView.findViewById(R.id.bottom_sheet_share_lyrics_card_text);
            // The whole item is clickable, not just the image.
            itemView.setOnClickListener(this);
            ((CornerRoundedLayout) imageView.getParent()).setCornerRadius(
                    (int) ViewUtils.dpToPx(10, itemView.getContext()));
        }

        private void bind(ShareCard card) {
            ShareBottomSheetView v = owner == null ? null : owner.get();
            if (v == null) {
                return;
            }

            // Stored before drawing so onClick opens the card most recently bound to this recycled
            // holder.
            this.lyricsCard = card;
            Picasso.with(v.getContext())
                    .load(lyricsCard.getBackground().getUri())
                    .placeholder(R.color.black)
                    .fit()
                    .error(R.color.black)
                    .into(imageView);

            ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
            // Opacity is a 0–1 fraction scaled to an alpha of 0–255. For example, 0.5 gives 127.5,
            // which the int cast truncates to 127.
            colorDrawable.setAlpha((int) (lyricsCard.getOpacity() * 255));
            ImageRoundingUtils.applyBackground(textView, colorDrawable);
            // The card's font draws the quote text itself, so styling comes from the TextFont
            // rather than from the layout.
            lyricsCard.getQuote().getTextFont().setProcessedText(v.getContext(), textView, lyricsCard.getQuote().getText());
        }

        @Override
        public void onClick(View v) {
            ShareBottomSheetView sheet = owner == null ? null : owner.get();
            // lyricsCard is null until the first bind, so an early tap does nothing.
            if (sheet == null || lyricsCard == null) {
                return;
            }
            // Opens the editor on the tapped card's prebuilt font and background.
            LyricsCardActivity.showLyricsCard(
                    sheet.getContext(), sheet.track, sheet.lyrics, lyricsCard, sheet.isInActivity());

            if (sheet.listener != null) {
                sheet.listener.onCardOpened();
            }
        }
    }

    static class NewLyricsClickListener implements View.OnClickListener {

        private WeakReference<ShareBottomSheetView> owner;

        private NewLyricsClickListener(ShareBottomSheetView owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onClick(View v) {
            ShareBottomSheetView sheet = owner == null ? null : owner.get();
            if (sheet == null) {
                return;
            }

            // Acts only on the new-card button's id, so attaching this listener to any other view
            // has no effect.
            if (v.getId() == R.id.bottom_sheet_share_lyrics_card_new) {
                // Opens the card screen with no prebuilt card, only the raw share text, so the
                // user starts from scratch.
                LyricsCardActivity.showLyricsCard(
                        sheet.getContext(), sheet.track, sheet.lyrics, null, sheet.shareText, null, sheet.isInActivity());
                if (sheet.listener != null) {
                    sheet.listener.onCardOpened();
                }
            }
        }
    }


    /**
     * Generic share
     */
    private void buildShareItems() {
        // Without a valid track shareItems stays null and the link list shows nothing.
        if (!LyricsValidator.hasValidTrack(track)) {
            return;
        }

        shareItems = new ArrayList<>();
        // The order here is the icon order on screen: Twitter and Facebook always come first.
        shareItems.add(new ShareItem(
                R.id.menu_share_twitter,
                R.drawable.ic_bs_twitter,
                R.color.ic_bs_twitter));
        shareItems.add(new ShareItem(
                R.id.menu_share_facebook,
                R.drawable.ic_bs_facebook,
                R.color.ic_bs_facebook));
        // Each messenger icon is added only when its package is installed, so the list holds
        // between three and eight items.
        if (ShareUtils.isAppInstalled(getContext(), "com.facebook.orca")) {
            shareItems.add(new ShareItem(
                    R.id.menu_share_messenger,
                    R.drawable.ic_bs_messenger,
                    R.color.ic_bs_messenger));
        }
        if (ShareUtils.isAppInstalled(getContext(), "com.whatsapp")) {
            shareItems.add(new ShareItem(
                    R.id.menu_share_whatsapp,
                    R.drawable.ic_bs_whatsapp,
                    R.color.ic_bs_whatsapp));
        }
        if (ShareUtils.isAppInstalled(getContext(), "jp.naver.line.android")) {
            shareItems.add(new ShareItem(
                    R.id.menu_share_line,
                    R.drawable.ic_bs_line,
                    R.color.ic_bs_line));
        }
        if (ShareUtils.isAppInstalled(getContext(), "org.telegram.messenger")) {
            shareItems.add(new ShareItem(
                    R.id.menu_share_telegram,
                    R.drawable.ic_bs_telegram,
                    R.color.ic_bs_telegram));
        }
        if (ShareUtils.isAppInstalled(getContext(), "com.tencent.mm")) {
            shareItems.add(new ShareItem(
                    R.id.menu_share_wechat,
                    R.drawable.ic_bs_wechat,
                    R.color.ic_bs_wechat));
        }

        // The generic "others" entry is always added last as a catch-all.
        shareItems.add(new ShareItem(
                R.id.menu_share_others,
                R.drawable.more,
                R.color.ic_bs_other));
    }

    /**
     * Same weak-reference pattern as LyricsCardAdapter, applied to shareItems.
     */
    static class ShareItemAdapter extends RecyclerView.Adapter<ShareItemHolder> {
        private WeakReference<ShareBottomSheetView> owner;

        private ShareItemAdapter(ShareBottomSheetView owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public ShareItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ShareItemHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            ShareBottomSheetView v = owner == null ? null : owner.get();
            if (v == null) {
                return 0;
            }
            return v.shareItems == null ? 0 : v.shareItems.size();
        }

        public ShareItemHolder createHolder(ViewGroup parent, int viewType) {
            ShareBottomSheetView v = owner == null ? null : owner.get();
            if (v == null) {
                return null;
            }
            return ShareItemHolder.create(v, parent);
        }

        public void bindHolder(ShareItemHolder holder, int position) {
            holder.bind(getItem(position));
        }

        private ShareItem getItem(int position) {
            ShareBottomSheetView v = owner == null ? null : owner.get();
            if (v == null) {
                return null;
            }
            return v.shareItems == null ? null : v.shareItems.get(position);
        }
    }

    static class ShareItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private WeakReference<ShareBottomSheetView> owner;
        private ImageView iconView;
        private ShareItem item;

        public static ShareItemHolder create(ShareBottomSheetView owner, ViewGroup parent) {
            return new ShareItemHolder(
                    LayoutInflater.from(owner.getContext()).inflate(R.layout.bottom_sheet_share_item, parent, false),
                    owner);
        }

        private ShareItemHolder(View itemView, ShareBottomSheetView owner) {
            super(itemView);
            this.owner = new WeakReference<>(owner);
            iconView = (ImageView) itemView.findViewById(R.id.bottom_sheet_share_item_icon);
            itemView.setOnClickListener(this);
        }

        /**
         * Sets the icon and tints its background with the item's color. If either step throws, for
         * example on an unknown resource, the error is printed and the remaining tint step is
         * skipped.
         */
        private void bind(ShareItem item) {
            ShareBottomSheetView v = owner == null ? null : owner.get();
            if (v == null) {
                return;
            }

            this.item = item;
            try {
                iconView.setImageResource(item.iconRes);
                // tintAttr holds a color resource, which is read from the sheet's context
                // resources and multiplied into the icon's background.
                iconView.getBackground().setColorFilter(
                        v.getContext().getResources().getColor(item.tintAttr),
                        PorterDuff.Mode.MULTIPLY);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Only the "others" icon is multiplied to black. Every other icon has its filter
            // cleared, because recycled holders may carry the black filter from a previous bind.
            if (item.menuId == R.id.menu_share_others) {
                iconView.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            } else {
                iconView.clearColorFilter();
            }
        }

        @Override
        public void onClick(View v) {
            ShareBottomSheetView sheet = owner == null ? null : owner.get();
            if (sheet == null) {
                return;
            }
            // menuId picks the target app. It is the same id chosen when the item was built in
            // buildShareItems.
            ShareManager.shareToApp(sheet.getContext(), item.menuId, sheet.track, sheet.lyrics, sheet.shareText);
            if (sheet.listener != null) {
                sheet.listener.onShared();
            }
        }
    }

    /**
     * Plain holder of one share target: a menu id used for dispatch, an icon drawable and a
     * background color.
     */
    static class ShareItem {
        private int menuId;
        private int iconRes;
        /**
         * Despite its name this holds a color resource id, which bind resolves through getColor.
         */
        private int tintAttr;

        ShareItem(int menuId, int iconRes, int tintAttr) {
            this.menuId = menuId;
            this.iconRes = iconRes;
            this.tintAttr = tintAttr;
        }
    }

    /*
     * Listener
     */
    public interface ShareListener {
        /**
         * Called after a share-target icon has handed the content to ShareManager.
         */
        void onShared();
        /**
         * Called after a lyrics card, existing or new, has been opened.
         */
        void onCardOpened();
    }
}
