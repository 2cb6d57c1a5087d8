/*
 * Shows a list of menu items in a bottom sheet dialog and reports the chosen row as an
 * activity-style result. The nested Builder packs the request code, header texts, padding flags,
 * optional Parcelable data and the item list into arguments. onCreate reads these back, or reads
 * the saved state after recreation. setupDialog then builds the header and a RecyclerView fed by
 * ItemAdapter, and a click in ItemViewHolder calls selectItem. Picking a row, cancelling, hiding
 * the sheet and dismissing without a pick all go through sendResult, which delivers to the target
 * fragment or to a MxmBaseActivity host and sets resultSent so that onDismiss does not add a
 * second, cancel result.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BottomSheetMenuFragment extends BaseBottomSheetDialog {

    /**
     * Keys of the result Intent; CLASS_NAME prefixes each one so they cannot clash with the
     * receiver's own extras.
     */
    public static final String CLASS_NAME = BottomSheetMenuFragment.class.getName();
    public static final String ACTION_RESULT = CLASS_NAME + "ACTION_RESULT";
    /**
     * RESULT_ITEM carries the picked item (CANCEL_ITEM on cancel), RESULT_ITEM_ID its id
     * (R.id.menu_cancel on cancel), RESULT_DATA the builder's data whenever it was set.
     */
    public static final String RESULT_ITEM = CLASS_NAME + ".RESULT_ITEM";
    public static final String RESULT_DATA = CLASS_NAME + ".RESULT_DATA";
    public static final String RESULT_ITEM_ID = CLASS_NAME + ".RESULT_ITEM_ID";

    /**
     * Keys shared by Builder.create, onCreate and onSaveInstanceState; the three must keep writing
     * and reading the same set.
     */
    private static final String EXTRA_REQUEST_CODE = CLASS_NAME + ".EXTRA_REQUEST_CODE";
    private static final String EXTRA_TOP_PADDING = CLASS_NAME + ".EXTRA_TOP_PADDING";
    private static final String EXTRA_BOTTOM_PADDING = CLASS_NAME + ".EXTRA_BOTTOM_PADDING";
    private static final String EXTRA_BOTTOM_PADDING_HEIGHT = CLASS_NAME + ".EXTRA_BOTTOM_PADDING_HEIGHT";

    private static final String EXTRA_SHOW_HEADER = CLASS_NAME + ".EXTRA_SHOW_HEADER";
    private static final String EXTRA_HEADER_ID = CLASS_NAME + ".EXTRA_HEADER_ID";
    private static final String EXTRA_DATA = CLASS_NAME + ".EXTRA_DATA";
    private static final String EXTRA_TITLE = CLASS_NAME + ".EXTRA_TITLE";
    private static final String EXTRA_SUBTITLE = CLASS_NAME + ".EXTRA_SUBTITLE";
    private static final String EXTRA_ICON_ID = CLASS_NAME + ".EXTRA_ICON_ID";
    private static final String EXTRA_ITEMS = CLASS_NAME + ".EXTRA_ITEMS";

    /**
     * Configuration read in onCreate. Builder.create always writes the request code, flags,
     * padding height and header id, but writes title, subtitle, icon id and data only when set, so
     * those reads fall back to null or -1.
     */
    private int requestCode = 666;
    private boolean hasTopPadding = false;
    private boolean hasBottomPadding = false;
    private int bottomPaddingHeight = -1;
    private boolean showHeader = false;
    private int headerLayoutId = -1;
    private String title = null;
    private String subtitle = null;
    private int iconId = -1;
    private Parcelable data;
    private ArrayList<MXMBottomSheetItem> items;

    /**
     * Window width cap in pixels, set once in onCreate and applied in onStart.
     */
    private int maxWidth;

    /**
     * Views built in setupDialog; the header, title, subtitle and icon views stay null unless
     * showHeader is true or the header layout lacks those ids.
     */
    private View sheetView;
    private View headerView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private RecyclerView recyclerView;
    private View fadingEdgeView;
    private ItemAdapter adapter;

    /**
     * Reacts to the sheet being swiped away by cancelling, so a hidden sheet still produces a
     * result.
     */
    private SheetStateCallback callback = new SheetStateCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over arguments, so a recreated fragment uses what
        // onSaveInstanceState wrote rather than the original Builder values.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            requestCode = savedInstanceState.getInt(EXTRA_REQUEST_CODE);
            hasTopPadding = savedInstanceState.getBoolean(EXTRA_TOP_PADDING);
            hasBottomPadding = savedInstanceState.getBoolean(EXTRA_BOTTOM_PADDING);
            showHeader = savedInstanceState.getBoolean(EXTRA_SHOW_HEADER);
            bottomPaddingHeight = savedInstanceState.getInt(EXTRA_BOTTOM_PADDING_HEIGHT);
            headerLayoutId = savedInstanceState.getInt(EXTRA_HEADER_ID);
            title = savedInstanceState.getString(EXTRA_TITLE);
            subtitle = savedInstanceState.getString(EXTRA_SUBTITLE);
            // Default -1 because the key is only present when an icon id above zero was set.
            iconId = savedInstanceState.getInt(EXTRA_ICON_ID, -1);
            data = savedInstanceState.getParcelable(EXTRA_DATA);
            items = savedInstanceState.getParcelableArrayList(EXTRA_ITEMS);
        } else if (getArguments() != null) {
            requestCode = getArguments().getInt(EXTRA_REQUEST_CODE);
            hasTopPadding = getArguments().getBoolean(EXTRA_TOP_PADDING);
            hasBottomPadding = getArguments().getBoolean(EXTRA_BOTTOM_PADDING);
            bottomPaddingHeight = getArguments().getInt(EXTRA_BOTTOM_PADDING_HEIGHT);
            showHeader = getArguments().getBoolean(EXTRA_SHOW_HEADER, false);
            headerLayoutId = getArguments().getInt(EXTRA_HEADER_ID);
            title = getArguments().getString(EXTRA_TITLE);
            subtitle = getArguments().getString(EXTRA_SUBTITLE);
            iconId = getArguments().getInt(EXTRA_ICON_ID, -1);
            data = getArguments().getParcelable(EXTRA_DATA);
            items = getArguments().getParcelableArrayList(EXTRA_ITEMS);
        }

        // The narrower of the real screen width and bs_max_width. onStart() compares this against the
        // screen width to cap the window width.
        maxWidth = Math.min(UiUtils.getRealScreenWidth((Context) getActivity()), getResources().getDimensionPixelSize(R.dimen.bs_max_width));
    }

    /**
     * Order matters here: the content view must be set before the sheet's parent exists, and only
     * that parent's layout params carry the BottomSheetBehavior used for the peek height.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        sheetView = View.inflate(getContext(), R.layout.mxm_bottom_sheet, null);
        fadingEdgeView = sheetView.findViewById(R.id.mxm_bottom_sheet_fading_edge);

        // inflate header layout if requested
        ViewStub headerStub = (ViewStub) sheetView.findViewById(R.id.bs_header_stub);
        if (showHeader) {
            // A positive id replaces the stub's own layout; otherwise the stub's default header
            // layout is inflated.
            if (headerLayoutId > 0) {
                headerStub.setLayoutResource(headerLayoutId);
            }
            headerView = headerStub.inflate();
            // A custom header layout may omit any of these ids, which is why every use below
            // checks for null; empty texts and non-positive icon ids hide the view.
            titleView = (TextView) sheetView.findViewById(R.id.bs_title);
            subtitleView = (TextView) sheetView.findViewById(R.id.bs_subtitle);
            iconView = (ImageView) sheetView.findViewById(R.id.bs_icon);

            if (iconView != null && iconId > 0) {
                iconView.setImageResource(iconId);
                iconView.setVisibility(View.VISIBLE);
            } else if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(title) && titleView != null) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(subtitle) && subtitleView != null) {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            } else if (subtitleView != null) {
                subtitleView.setVisibility(View.GONE);
            }

        }
        // setup recycler view
        adapter = new ItemAdapter();
        // The top padding row is an extra adapter position of 8dp; the footer row is added only
        // when bottom padding is on and its height is positive, so a height of 0 means no footer.
        adapter.hasHeader = hasTopPadding;
        adapter.hasFooter = hasBottomPadding && bottomPaddingHeight > 0;
        recyclerView = (RecyclerView) sheetView.findViewById(android.R.id.list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        dialog.setContentView(sheetView);

        // The sheet's parent is the bottom sheet container whose CoordinatorLayout params hold the
        // behavior; making its background transparent leaves the sheet layout's own background
        // visible.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) sheetView.getParent()).getLayoutParams()).getBehavior();
        ((View) sheetView.getParent()).setBackgroundResource(R.color.transparent);

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            final BottomSheetBehavior bottomSheetBehavior = ((BottomSheetBehavior) behavior);
            bottomSheetBehavior.setBottomSheetCallback(callback);
            // On large screens the peek height equals the real screen height, so the sheet opens
            // showing as much content as fits.
            if (UiUtils.isLargeScreen(getActivity())) {
                bottomSheetBehavior.setPeekHeight(UiUtils.getRealScreenHeight(getActivity()));
            } else {
                // On other screens the peek height needs measured row heights, so it is computed
                // on the first global layout; the listener removes itself first so it runs once,
                // using the pre-JELLY_BEAN method name on older releases.
                sheetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                sheetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                //noinspection deprecation
                                sheetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            // Number of rows to show when collapsed; the fraction leaves part of
                            // the next row visible, 5.7 rows in portrait and 3.7 in landscape.
                            double maxItems = 5.7f;

                            if (UiUtils.isLandscape(getActivity())) {
                                maxItems = 3.7f;
                            }

                            int height = 0;
                            int visibleItems = 0;
                            // Rows no taller than 16dp, such as the 8dp top padding row, add their
                            // height but are not counted as items.
                            int averageHeight = (int) UiUtils.dpToPx(16, getContext());

                            if (showHeader && headerView != null) {
                                height = headerView.getMeasuredHeight();
                            }

                            // Example with no header, density 1 (threshold 16 px) and 48 px rows:
                            // the loop adds rows 0 to 5 while visibleItems stays below 5.7, ending
                            // with visibleItems 6, height 288 and i 6.
                            int i = 0;
                            while (i < recyclerView.getChildCount() && visibleItems < maxItems) {
                                View child = recyclerView.getChildAt(i);
                                int measuredHeight = child.getHeight();
                                if (measuredHeight > averageHeight) {
                                    visibleItems++;
                                }
                                height += measuredHeight;
                                i++;
                            }

                            // Continuing that example, child 6 adds 48 × (5.7 − 6 + 1) = 33.6. The
                            // compound += truncates, so the peek height is 321.
                            if (i < recyclerView.getChildCount() && visibleItems - 1 < maxItems) {
                                height += recyclerView.getChildAt(i).getHeight() * (maxItems - visibleItems + 1);
                            }
                            bottomSheetBehavior.setPeekHeight(height);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        // The window is capped at maxWidth only when the screen is wider; since maxWidth is the
        // smaller of screen width and bs_max_width, a 1200 px screen with a 600 px cap gets 600,
        // while a 480 px screen gets MATCH_PARENT.
        super.onStart();
        try {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = UiUtils.getRealScreenWidth((Context) getActivity()) > maxWidth ? maxWidth : WindowManager.LayoutParams.MATCH_PARENT;
            // Dims the activity behind the sheet strongly.
            params.dimAmount = 0.85f;
            getDialog().getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal that did not already send a result, such as closing the dialog without
        // picking a row, is reported as a cancel.
        super.onDismiss(dialog);
        if (!resultSent) {
            cancel();
        }
    }

    /**
     * Tells the base dialog class which kind of menu this is.
     */
    @Override
    public MenuType getMenuType() {
        return MenuType.BOTTOM_SHEET_MENU;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every field under the same keys onCreate reads; data is only written when
        // present, matching the null default on restore.
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_REQUEST_CODE, requestCode);
        outState.putBoolean(EXTRA_TOP_PADDING, hasTopPadding);
        outState.putBoolean(EXTRA_BOTTOM_PADDING, hasBottomPadding);
        outState.putInt(EXTRA_BOTTOM_PADDING_HEIGHT, bottomPaddingHeight);
        outState.putBoolean(EXTRA_SHOW_HEADER, showHeader);
        outState.putInt(EXTRA_HEADER_ID, headerLayoutId);
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_SUBTITLE, subtitle);
        outState.putInt(EXTRA_ICON_ID, iconId);
        if (data != null) {
            outState.putParcelable(EXTRA_DATA, data);
        }
        outState.putParcelableArrayList(EXTRA_ITEMS, items);
    }

    /**
     * Dismiss dialog and send result with selected item
     */
    public void selectItem(MXMBottomSheetItem item) {
        try {
            // A null item is treated as a cancel rather than a selection.
            if (item == null) {
                cancel();
                return;
            }

            // Dismisses before sending RESULT_OK with the item and its id; sendResult then adds
            // the builder's data.
            dismiss();
            Intent intent = new Intent(ACTION_RESULT);
            intent.putExtra(RESULT_ITEM, item);
            intent.putExtra(RESULT_ITEM_ID, item.getItemId());
            sendResult(Activity.RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a cancel result and dismiss dialog
     */
    public void cancel() {
        // The result is sent before dismiss so that resultSent is already true when onDismiss
        // runs, and no second cancel is sent.
        try {
            Intent intent = new Intent(ACTION_RESULT);
            intent.putExtra(RESULT_ITEM, MXMBottomSheetItem.CANCEL_ITEM);
            intent.putExtra(RESULT_ITEM_ID, R.id.menu_cancel);
            sendResult(Activity.RESULT_CANCELED, intent);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send result to the receiving fragment or to the hosting activity
     */
    public void sendResult(int resultCode, Intent intent) {
        try {
            // The builder's data travels with every result, selections and cancels alike, so the
            // receiver can tell which object the menu was opened for.
            if (intent != null && data != null) {
                intent.putExtra(RESULT_DATA, data);
            }
            Fragment targetFragment = getTargetFragment();
            // A target fragment wins over the host activity; if neither applies, nothing is
            // delivered but resultSent is still set, so onDismiss will not retry.
            if (targetFragment != null) {
                targetFragment.onActivityResult(requestCode, resultCode, intent);
            } else if (getActivity() instanceof MxmBaseActivity) {
                ((MxmBaseActivity) getActivity()).dispatchOnActivityResult(requestCode, resultCode, intent);
            }
            // Reached only when delivery did not throw; after an exception the flag stays false
            // and onDismiss will send a cancel.
            resultSent = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False until sendResult completes; onDismiss checks it to avoid sending a cancel after a real
     * result.
     */
    boolean resultSent = false;

    /**
     * Collects the menu configuration and shows it. Top and bottom padding default to on; setting
     * a title, subtitle or header layout turns the header on and the top padding off.
     */
    public static class Builder {

        private int requestCode = 666;
        private boolean topPadding = true;
        private boolean bottomPadding = true;
        private boolean hasHeader = false;
        private int headerLayoutId = -1;
        private String title = null;
        private String subtitle = null;
        private int iconId = -1;
        private Parcelable data;
        private ArrayList<MXMBottomSheetItem> items = new ArrayList<>();

        private int bottomPaddingHeight;

        private BottomSheetListener dismissListener;

        /**
         * The footer height defaults to R.dimen.margin in pixels, so a footer appears unless
         * bottom padding is switched off.
         */
        public Builder(Context context, int requestCode) {
            this.requestCode = requestCode;
            bottomPaddingHeight = context.getResources().getDimensionPixelSize(R.dimen.margin);
        }

        /**
         * Counts only added items, not the padding rows.
         */
        public int getItemCount() {
            return items.size();
        }

        /**
         * The id is only applied when positive; other values keep the default header layout but
         * still show a header.
         */
        public Builder setHeaderLayout(int id) {
            headerLayoutId = id;
            hasHeader = true;
            topPadding = false;
            return this;
        }

        /**
         * A null context or a missing string leaves the builder unchanged.
         */
        public Builder setSubtitleRes(Context context, int resId) {
            if (context == null) {
                return this;
            }
            try {
                return setSubtitle(context.getResources().getString(resId));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return this;
            }
        }

        /**
         * The header is shown even for an empty subtitle; the empty text view is just hidden.
         */
        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            hasHeader = true;
            topPadding = false;
            return this;
        }

        public Builder setTitleRes(Context context, int resId) {
            if (context == null) {
                return this;
            }
            try {
                return setTitle(context.getResources().getString(resId));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return this;
            }
        }

        public Builder setTitle(String title) {
            this.title = title;
            hasHeader = true;
            topPadding = false;
            return this;
        }

        /**
         * Order matters: setTitle, setSubtitle or setHeaderLayout called after this switch top
         * padding off again.
         */
        public Builder setTopPadding(boolean topPadding) {
            this.topPadding = topPadding;
            return this;
        }

        public Builder setBottomPadding(boolean bottomPadding) {
            this.bottomPadding = bottomPadding;
            return this;
        }

        /**
         * Any failure, such as a null context or missing dimension, leaves the height as it was.
         */
        public Builder setBottomPaddingHeightRes(Context context, int resId) {
            try {
                return setBottomPaddingHeight(context.getResources().getDimensionPixelSize(resId));
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            }
        }

        /**
         * Also turns bottom padding on; a height of 0 or less still yields no footer row because
         * the adapter needs a positive height.
         */
        public Builder setBottomPaddingHeight(int bottomPaddingHeight) {
            setBottomPadding(true);
            this.bottomPaddingHeight = bottomPaddingHeight;
            return this;
        }

        /**
         * Returned under RESULT_DATA with whichever result the menu sends.
         */
        public Builder setData(Parcelable data) {
            this.data = data;
            return this;
        }

        public Builder addItem(int itemId, int layout, int text) {
            return addItem(new MXMBottomSheetItem(itemId, layout, text));
        }

        public Builder addItem(int itemId, int layout, int text, int icon) {
            return addItem(new MXMBottomSheetItem(itemId, layout, text, icon));
        }

        /** An item whose icon is tinted with the given color. */
        public Builder addTintedItem(int itemId, int text, int icon, int tint) {
            return addItem(new MXMBottomSheetItem(itemId, text, icon, tint));
        }

        /**
         * Null items are ignored; duplicates are kept and shown twice, in insertion order.
         */
        public Builder addItem(MXMBottomSheetItem item) {
            if (item == null) {
                return this;
            }
            items.add(item);
            return this;
        }

        /**
         * Create & Show bottom sheet menu dialog
         *
         * @param fragment fragment used to show the dialog
         * @return true if the dialog is shown, otherwise returns false
         */
        public boolean show(Fragment fragment) {
            // Returns false for a null fragment or a failed create(). The sheet is shown through
            // fragment.getFragmentManager() under the tag CLASS_NAME.
            if (fragment == null) {
                return false;
            }
            BottomSheetMenuFragment menuFragment = create();
            if (menuFragment == null) {
                return false;
            }
            // The listener is attached before show so it is in place when the dialog appears.
            if (dismissListener != null) {
                menuFragment.setListener(dismissListener);
            }
            menuFragment.show(fragment.getFragmentManager(), CLASS_NAME);
            return true;
        }

        /**
         * Returns null if building the arguments throws; empty texts, non-positive icon ids and
         * null data are left out, so onCreate sees their defaults.
         */
        private BottomSheetMenuFragment create() {
            try {
                Bundle args = new Bundle();
                args.putInt(EXTRA_REQUEST_CODE, requestCode);
                args.putBoolean(EXTRA_TOP_PADDING, topPadding);
                args.putBoolean(EXTRA_BOTTOM_PADDING, bottomPadding);
                args.putInt(EXTRA_BOTTOM_PADDING_HEIGHT, bottomPaddingHeight);
                args.putBoolean(EXTRA_SHOW_HEADER, hasHeader);
                args.putInt(EXTRA_HEADER_ID, headerLayoutId);
                if (!TextUtils.isEmpty(title)) {
                    args.putString(EXTRA_TITLE, title);
                }
                if (!TextUtils.isEmpty(subtitle)) {
                    args.putString(EXTRA_SUBTITLE, subtitle);
                }
                if (iconId > 0) {
                    args.putInt(EXTRA_ICON_ID, iconId);
                }
                if (data != null) {
                    args.putParcelable(EXTRA_DATA, data);
                }
                args.putParcelableArrayList(EXTRA_ITEMS, items);
                BottomSheetMenuFragment fragment = new BottomSheetMenuFragment();
                fragment.setArguments(args);
                return fragment;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Stored here and handed to the fragment through setListener inside show.
         */
        public Builder setCallback(BottomSheetListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }
    }

    /**
     * Positions are an optional 8dp padding row first, then the items, then an optional footer
     * padding row; with both rows and three items the count is 5, position 0 is padding, 1 to 3
     * are items 0 to 2 and 4 is the footer.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final int TYPE_HEADER = 0;
        final int TYPE_ITEM = 1;
        final int TYPE_FOOTER = 2;
        boolean hasHeader;
        boolean hasFooter;

        @Override
        public int getItemCount() {
            return items.size() + (hasHeader ? 1 : 0) + (hasFooter ? 1 : 0);
        }

        /**
         * Returns null for the header position and for the footer position, which maps past the
         * end of the list.
         */
        public MXMBottomSheetItem getItem(int position) {
            if (hasHeader && position == 0)
                return null;
            int pos = position - (hasHeader ? 1 : 0);
            if (pos >= items.size())
                return null;
            return items.get(pos);
        }

        @Override
        public int getItemViewType(int position) {
            if (hasHeader && position == 0) {
                return TYPE_HEADER;
            }
            int pos = position - (hasHeader ? 1 : 0);
            // After removing the header offset, the first index past the items is the footer.
            if (hasFooter && pos == items.size()) {
                return TYPE_FOOTER;
            }
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Padding rows get plain views; an item holder can be null when the fragment no longer
            // has a context.
            switch (viewType) {
                case TYPE_HEADER:
                    return PaddingViewHolder.create(getContext(),
                            (int) UiUtils.dpToPx(8, parent.getContext()));
                case TYPE_FOOTER:
                    return PaddingViewHolder.create(getContext(), bottomPaddingHeight);
                case TYPE_ITEM:
                    return ItemViewHolder.create(BottomSheetMenuFragment.this, parent);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Padding rows have no data to bind.
            if (holder.getItemViewType() == TYPE_HEADER || holder.getItemViewType() == TYPE_FOOTER) {
                return;
            }
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.bind(getContext(), getItem(position));
        }

        /**
         * Only item positions have an id, because getItem returns null for padding rows.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).getItemId();
        }

    }

    /**
     * A blank row of a fixed minimum height, coloured with the theme's bottomSheetBackground
     * attribute, falling back to white, so padding matches the sheet.
     */
    static class PaddingViewHolder extends RecyclerView.ViewHolder {

        public static PaddingViewHolder create(Context context, int paddingHeight) {
            return new PaddingViewHolder(new View(context), paddingHeight);
        }

        public PaddingViewHolder(View itemView, int paddingHeight) {
            super(itemView);
            int[] attrs = new int[]{R.attr.bottomSheetBackground};
            TypedValue typedValue = new TypedValue();
            TypedArray a = itemView.getContext().obtainStyledAttributes(typedValue.data, attrs);
            int color = a.getColor(0, Color.WHITE);
            a.recycle();
            itemView.setBackgroundColor(color);
            itemView.setMinimumHeight(paddingHeight);
        }
    }

    /**
     * Wraps each item in an outer FrameLayout and inflates the item's own layout inside it. The
     * fragment is held through a WeakReference, so clicks only reach selectItem while the fragment
     * is still alive.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FrameLayout frameLayout;
        ViewGroup itemContainer;
        ImageView iconView;
        TextView titleView;
        MXMBottomSheetItem item;

        WeakReference<BottomSheetMenuFragment> fragmentRef;

        /**
         * Returns null when the fragment is missing or has no context, since inflation needs one.
         */
        public static ItemViewHolder create(BottomSheetMenuFragment fragment, ViewGroup parent) {
            if (fragment == null || fragment.getContext() == null) {
                return null;
            }
            return new ItemViewHolder(fragment,
                    LayoutInflater.from(fragment.getContext())
                            .inflate(R.layout.mxm_bottom_sheet_item_container, parent, false));
        }

        public ItemViewHolder(BottomSheetMenuFragment fragment, View itemView) {
            super(itemView);
            this.fragmentRef = new WeakReference<>(fragment);
            this.frameLayout = (FrameLayout) itemView;
            frameLayout.setOnClickListener(this);
            itemView.setTag(this);
        }

        /**
         * Reinflates only when the layout id differs from the previously bound item's; rebinding a
         * recycled holder to an item with the same layout reuses its views, while a different
         * layout replaces them. The icon and text views stay null if the layout lacks those ids.
         */
        private void inflateItemLayout(Context context, MXMBottomSheetItem item) {
            if (item == null) {
                return;
            }
            if (this.item != null && this.item.getLayout() == item.getLayout()) {
                return;
            }
            frameLayout.removeAllViews();
            // inflate layout
            itemContainer = (ViewGroup) LayoutInflater.from(context)
                    .inflate(item.getLayout(), frameLayout, false);
            frameLayout.addView(itemContainer);

            // obtain views that will display item data
            iconView = (ImageView) frameLayout.findViewById(R.id.bottom_sheet_item_icon);
            titleView = (TextView) frameLayout.findViewById(R.id.bottom_sheet_item_text);
        }

        /**
         * The item is stored only after inflation and binding, because inflateItemLayout compares
         * against the previously bound item; the holder is then published to the application's
         * lyrics cache under this class's simple name.
         */
        public void bind(Context context, MXMBottomSheetItem item) {
            if (item == null) {
                return;
            }
            inflateItemLayout(context, item);
            bindText(context, item);
            bindIcon(context, item);
            this.item = item;

            BottomSheetHolder h = new BottomSheetHolder(itemContainer, item);
            BaseApplication.getInstance().getLyricsCache().publish(BottomSheetMenuFragment.class.getSimpleName(), h);
        }

        /**
         * Each step has its own try so a failure in typeface, text, colour or icon still lets the
         * others apply; empty text clears the view without changing its visibility.
         */
        private void bindText(Context context, MXMBottomSheetItem item) {
            if (titleView == null) {
                return;
            }
            try {
                titleView.setTypeface(item.getFontType().getTypeface(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String text = item.resolveText(context);
                if (!TextUtils.isEmpty(text)) {
                    titleView.setText(text);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                titleView.setTextColor(item.resolveTextColor(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The vector icon is drawn after the text, at its right, with margin_medium
                // spacing.
                Drawable icon = item.getVectorIcon(context);
                titleView.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.margin_medium));
                titleView.setCompoundDrawablesWithIntrinsicBounds(null,
                        null,
                        icon,
                        null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void bindIcon(Context context, MXMBottomSheetItem item) {
            if (iconView == null) {
                return;
            }
            try {
                // Items with text load that text as an image with Picasso, sized to the icon's
                // layout params; otherwise a positive icon resource is shown with a MULTIPLY tint,
                // or with the filter cleared so a recycled view keeps no old tint.
                if (item.hasText()) {
                    Picasso.with(context)
                            .load(item.getText())
                            .placeholder(R.color.gray_E8E8E8)
                            .centerCrop()
                            .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
                            .into(iconView);
                } else if (item.getIconRes() > 0) {
                    iconView.setImageDrawable(item.getIcon(context));
                    if (item.hasTint()) {
                        iconView.setColorFilter(item.getTint(), PorterDuff.Mode.MULTIPLY);
                    } else {
                        iconView.clearColorFilter();
                    }
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so text stays aligned
                    // across rows.
                    iconView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                iconView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks before the first bind and after the fragment is gone; disabled items
            // do nothing.
            if (v == null || fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            if (item != null && item.isEnabled()) {
                try {
                    fragmentRef.get().selectItem(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Only the hidden state is handled: the fading edge is cleared and a cancel result is sent,
     * which also dismisses the dialog.
     */
    class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                try {
                    if (fadingEdgeView != null) {
                        fadingEdgeView.setAlpha(0);
                    }
                    cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sliding needs no handling.
         */
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    }


}
