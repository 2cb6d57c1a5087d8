/*
 * Shows a paged, pull-to-refresh list of Parcelable rows in a RecyclerView and maps request
 * statuses onto error or empty screens. The adapter lays rows out as spacer headers, then data
 * rows, then one loading footer. Scrolling near the end starts a LoadMoreTask, which calls the
 * subclass's loadPage off the UI thread and records each page's status. When the task finishes, it
 * moves whatever pendingItems holds into the adapter and allItems, then sends the first error
 * status found to accepts, which picks the screen to show. Rows, page number, status and query
 * survive through the saved-instance Bundle, and the task is cancelled before the views are torn
 * down.
 */
package com.landalor.android.ui.fragment.plbl;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.ArrayList;

import app.ui.R;
import app.ui.BackgroundTask;
import app.ui.BaseResponse;
import app.ui.BundleUtils;
import app.ui.UiUtils;
import app.ui.FastScrollRecyclerView;
import app.ui.TypefaceHelper;
import app.ui.ItemClickSupport;
import app.ui.AppLogger;
import app.ui.NetworkUtils;
import android.support.v4.widget.SwipeRefreshLayout;

/**
 * T is Parcelable so allItems can be written to and read from the Bundle with
 * putParcelableArrayList and getParcelableArrayList.
 */
public abstract class EndlessListFragment<T extends Parcelable> extends MXMFragment {
    /**
     * Fragment-side list of every merged row, saved under "all". The adapter holds its own copy,
     * made in setItems, so mergePendingItems and a refresh have to update both lists.
     */
    public ArrayList<T> allItems;
    /**
     * Staging list for a page: mergePendingItems appends it to the adapter and allItems, then
     * clears it. It is never saved, and onCreate always starts it empty.
     */
    protected ArrayList<T> pendingItems;
    protected EndlessAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected FastScrollRecyclerView fastScroller;
    protected RefreshListener refreshListener;
    public SwipeRefreshLayout swipeRefresh;
    public SwipeRefreshLayout secondarySwipeRefresh;
    private View headerView;
    private View loadingRow;
    /**
     * Built when the field is initialised, so it exists before onActivityCreated registers it.
     * onDestroy sets it to null, which is why resetList and onDestroyView check it first.
     */
    public EndlessListFragment.ScrollListener scrollListener = new EndlessListFragment.ScrollListener();
    /**
     * Gets one status per finished page from doInBackground, and mergePendingItems scans it for
     * the first error. Once onDestroy has set it to null, doInBackground returns false straight
     * after loadPage.
     */
    private ArrayList<StatusCode> lastDataResult;

    // Query results data
    private int headerHeight = 0;
    /**
     * Scroll paging runs only while this is non-null. It is cleared by resetStatus on every error
     * screen and by resetList, and it is saved only after a successful status.
     */
    protected Object queryValue;
    protected Object queryExtendedValue;
    /**
     * Starts as the status built from code 0, the same blank value that resetList restores.
     * onResume replays it through handleStatus.
     */
    protected StatusCode lastStatus = StatusCode.fromCode(0);
    /**
     * Page 1 together with rows already in allItems makes LoadMoreTask treat the load as a refresh
     * and replace the old rows.
     */
    protected int currentPage = 1;

    // Flags
    protected boolean dataLoaded = false;
    /**
     * Result of the last doInBackground: true only when that page succeeded, was not empty and did
     * not reach the end.
     */
    protected boolean needToContinue = true;
    /**
     * When true, an empty list with a non-default status still makes accepts return false, but
     * onEmptyState is not called.
     */
    protected boolean suppressEmptyState = false;
    /**
     * Read in onViewCreated and onPostExecute, so it must be set before onViewCreated to wire up
     * both swipe layouts.
     */
    protected boolean swipeEnabled = false;
    /**
     * Decides whether the swipe spinners are moved down by headerHeight plus 16dp so they appear
     * below the header.
     */
    protected boolean adjustProgressOffset = true;

    /**
     * One listener type serves both swipe layouts. It shows the spinner on both, then calls
     * onPullToRefresh. The spinners are stopped only in LoadMoreTask.onPostExecute, and only when
     * swipeEnabled is true.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        private RefreshListener() {
        }

        @Override
        public void onRefresh() {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
            if (secondarySwipeRefresh != null) {
                secondarySwipeRefresh.setRefreshing(true);
            }
            onPullToRefresh();
        }
    }

    /**
     * Holder for one data row built by the subclass; contentView is the same view as itemView.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public View contentView;

        public ItemViewHolder(View contentView) {
            super(contentView);
            this.contentView = contentView;
        }
    }

    /**
     * Wraps the single loadingRow view passed through setFooterView.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View footer) {
            super(footer);
        }
    }

    /**
     * Header rows are blank Views; their height is copied from the matching header view each time
     * onBindViewHolder runs.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(Context context) {
            super(new View(context));
        }
    }

    /**
     * Positions run as headers, then items, then at most one footer. With 1 header, 3 items and a
     * footer, getItemCount is 5: position 0 is the header, 1 to 3 are items, and 4 is the footer.
     */
    public class EndlessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The adapter's own list, kept separate from allItems because setItems copies what it is
         * given.
         */
        private ArrayList<T> items;
        private ArrayList<View> headerViews;
        private View footerView;

        final int TYPE_HEADER = 0;
        final int TYPE_ITEM = 1;
        final int TYPE_FOOTER = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

            switch (i) {
                case TYPE_HEADER: {
                    return new HeaderViewHolder(parent.getContext());
                }
                case TYPE_ITEM: {
                    // Data rows are inflated by the subclass using the activity's inflater.
                    return createItemViewHolder(getActivity().getLayoutInflater(), parent);
                }
                case TYPE_FOOTER: {
                    // Each footer holder wraps the same footerView instance.
                    return new FooterViewHolder(footerView);
                }
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            switch (getItemViewType(position)) {
                case TYPE_HEADER: {
                    // Headers take the first positions, so position is also the index into
                    // headerViews. The width is forced to MATCH_PARENT and the height is taken
                    // from that header view.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerViews.get(position).getLayoutParams().height);
                    holder.itemView.setLayoutParams(layoutParams);
                    break;
                }
                case TYPE_ITEM: {
                    // Removes the header offset: with 1 header, adapter position 3 is item index
                    // 2. bindItem gets this item index, not the adapter position.
                    int index = position - getHeaderCount();
                    bindItem((ItemViewHolder) holder, items.get(index), index);
                    break;
                }
                case TYPE_FOOTER: {
                    // The footer needs no binding; loadingRow's visibility is set directly by the
                    // task and by addLoadingFooter.
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return getHeaderCount() + getItemDataCount() + getFooterCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are checked first, then the footer range, then items. A position outside all
            // three gives -1.
            if (getHeaderCount() > 0 && position < getHeaderCount()) {
                return TYPE_HEADER;
            } else {
                // With a footer present, any position at or after headers plus items counts as the
                // footer.
                if (getFooterCount() > 0 && position >= getHeaderCount() + getItemDataCount()) {
                    return TYPE_FOOTER;
                } else if (position >= getHeaderCount() && position < getHeaderCount() + getItemDataCount()) {
                    return TYPE_ITEM;
                } else {
                    return -1;
                }
            }
        }

        /**
         * Copies the list, so later changes to the caller's list (allItems, for example) do not
         * reach the adapter. Null becomes an empty list, which makes isEmpty true.
         */
        public void setItems(ArrayList<T> items) {
            if (items == null) {
                this.items = new ArrayList<T>();
            } else {
                this.items = new ArrayList<T>(items);
            }
            notifyDataSetChanged();
        }

        /**
         * Adds to the end of the current rows and refreshes the whole list instead of just the
         * inserted range.
         */
        public void appendItems(ArrayList<T> items) {
            if (this.items == null) {
                this.items = new ArrayList<T>(items);
            } else {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        public void addHeaderView(View headerView) {
            if (this.headerViews == null) {
                this.headerViews = new ArrayList<View>();
            }
            this.headerViews.add(headerView);
            // Headers come first, so a header's index in headerViews is also its adapter position.
            notifyItemInserted(this.headerViews.indexOf(headerView));

        }

        public void setFooterView(View footerView) {
            this.footerView = footerView;
            // The footer's position is just after the last data row.
            notifyItemInserted(getHeaderCount() + getItemDataCount());
        }

        /**
         * Always clears the single footer, whatever view is passed, and reports a removal at the
         * slot just after the data rows. That report is only correct while a footer is actually
         * set.
         */
        public void removeFooterView(View footerView) {
            this.footerView = null;
            notifyItemRemoved(getHeaderCount() + getItemDataCount());
        }

        public int getHeaderCount() {
            return headerViews != null ? headerViews.size() : 0;
        }

        public int getItemDataCount() {
            return items != null ? items.size() : 0;
        }

        public int getFooterCount() {
            return footerView != null ? 1 : 0;
        }

        /**
         * True only when the list exists and has no rows; a null list counts as not empty. accepts
         * uses this to show error screens only over an empty list.
         */
        public boolean isEmpty() {
            return (items != null && items.size() < 1);
        }

        /**
         * Takes an item index, not an adapter position; out of range gives null.
         */
        public T getItem(int position) {
            if (items == null || position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        /**
         * Finds the item with equals and removes the first match. The removal is reported at the
         * match's index plus the header count.
         */
        public void removeItem(T item) {
            if (items == null) {
                return;
            }
            int position = items.indexOf(item);
            if (position >= 0) {
                items.remove(item);
                notifyItemRemoved(getHeaderCount() + position);
            }
        }

        public ArrayList<T> getItems() {
            return items;
        }

        /**
         * Removes rows one by one from the end, so the list object that getItems returned stays
         * the same and ends up empty.
         */
        public void clearItems() {
            if (items != null) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    items.remove(i);
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Controls paging from scroll events. The loading flag stays set after a request until the
     * last visible position moves past previousTotal, which keeps one scroll from firing several
     * requests.
     */
    public class ScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Number of rows before the end at which the next page is requested.
         */
        private int visibleThreshold = 5;
        private int previousTotal = 0;
        private boolean loading = false;
        LoadMoreTask loadMoreTask;

        /**
         * Called from onDestroyView so a running page load is cancelled before the views go away.
         * Clearing the reference makes a second call do nothing.
         */
        public void cancelLoadMoreTask() {
            if (loadMoreTask != null) {
                AppLogger.info(getTAG(), "cancelTasks");
                loadMoreTask.cancel(true);
                loadMoreTask = null;
            }
        }

        /**
         * Resets the gate: the next scroll that shows any position past 0 clears loading and
         * records that position.
         */
        public void resetState() {
            this.previousTotal = 0;
            this.loading = true;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // These are adapter positions, so header and footer rows are counted too.
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            int visibleItemCount = recyclerView.getChildCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // Example: after resetState, previousTotal is 0. A scroll with last visible position 7
            // clears loading and stores 7. A later loadMore sets loading again, and it clears once
            // the last visible position goes past 7.
            if (loading) {
                if (lastVisibleItem > previousTotal) {
                    loading = false;
                    previousTotal = lastVisibleItem;
                }
            }

            // A page is requested only when a query is set, more pages are expected, the first
            // load has finished and no load is in flight. Example: with 32 rows, 10 children and
            // firstVisibleItem 21, 32 − 10 = 22 ≤ 21 + 5, so loadMore runs.
            if (queryValue != null && needToContinue && dataLoaded && !loading && (lastVisibleItem > 0)
                    && (layoutManager.getItemCount() - visibleItemCount <= (firstVisibleItem + visibleThreshold))) {
                loadMore();
            }
        }

        /**
         * Starts paging again from the current page (set by the caller, usually 1): the scroll
         * state is cleared and the page is loaded at once.
         */
        public void reset() {
            // Only previousTotal is reset; loading is set again by loadMore itself.
            this.previousTotal = 0;
            loadMore();
        }

        /**
         * Every call creates a new task and replaces the stored reference, so cancelLoadMoreTask
         * reaches only the latest one. Marking loading blocks onScrolled from starting another
         * request.
         */
        public void loadMore() {
            loadMoreTask = new LoadMoreTask();
            loadMoreTask.execute();
            loading = true;
        }

        /**
         * doInBackground works out whether more pages are expected; onPostExecute merges the
         * staged rows, updates the flags, and removes the footer when paging ends.
         */
        class LoadMoreTask extends BackgroundTask<Void, Void, Boolean> {

            /**
             * Set in onPreExecute and read in onPostExecute to clear the old rows before the new
             * page is merged.
             */
            private boolean isRefresh;

            private LoadMoreTask() {
            }

            @Override
            protected void onPreExecute() {
                if (loadingRow != null) {
                    loadingRow.setVisibility(View.VISIBLE);
                }
                isRefresh = false;

                // Page 1 while rows already exist is treated as a refresh. Staged rows are dropped
                // and the scroll gate is re-armed.
                if (currentPage == 1 && allItems != null && allItems.size() > 0) {
                    isRefresh = true;
                    pendingItems.clear();
                    scrollListener.resetState();
                }
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Renames the worker thread after this class so log and debugger output can show
                // which task is running.
                Thread.currentThread().setName("AsyncTask - " + getClass().getName());
                boolean statusOK = false;
                boolean gotAllResults = false;
                try {
                    BaseResponse<?> response = loadPage();

                    // Null here means onDestroy has already run. Returning false ends paging, even
                    // though loadPage has already been called.
                    if (lastDataResult == null) {
                        return false;
                    }
                    // Every page's status is stored, whether it succeeded or not, for
                    // mergePendingItems to scan later.
                    lastDataResult.add(response.getStatusCode());

                    statusOK = response.getStatusCode().isSuccess();
                    boolean resultEmpty = response.getList().isEmpty();
                    int available = response.getAvailable();
                    int resultSize = response.getList().size();
                    // size is the adapter's item count, headers and footer left out. If
                    // available is known, the list ends once size plus this page reaches it: with
                    // available 50, size 42 and resultSize 10, 52 ≥ 50 ends paging. If available
                    // is -1, only an empty page ends it.
                    int size = adapter.getItemDataCount();
                    if (available > -1) {
                        if (resultSize + size >= available) {
                            gotAllResults = true;
                        }
                    } else {
                        if (resultSize == 0) {
                            gotAllResults = true;
                        }
                    }
                    Log.d("DIOC", "-------------------------");
                    Log.d("DIOC", "statusOK: " + statusOK);
                    Log.d("DIOC", "resultEmpty: " + resultEmpty);
                    Log.d("DIOC", "gotAllResults: " + gotAllResults);
                    Log.d("DIOC", "available: " + available);
                    Log.d("DIOC", "resultSize: " + resultSize);
                    Log.d("DIOC", "-------------------------");
                    // Example: a successful page of 10 rows with available -1 gives true, so
                    // scrolling can ask for another page. A failed page, an empty page or reaching
                    // available gives false.
                    return statusOK && !resultEmpty && !gotAllResults;
                } catch (NullPointerException e) {
                    AppLogger.errorWithThrowable(getTAG(), "doInBackground NullPointerException", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean needToContinueFlag) {

                // With no content view, the method returns before anything is updated, including
                // needToContinue and dataLoaded.
                View cv = getContentView();
                if (cv == null) {
                    return;
                }

                // The clear has to come before mergePendingItems appends the new page,
                // otherwise the refreshed rows would be added after the old ones.
                if (isRefresh) {
                    allItems.clear();
                    adapter.clearItems();
                }

                // onScrolled requests more pages only while this is true.
                needToContinue = needToContinueFlag;

                super.onPostExecute(needToContinueFlag);

                mergePendingItems();

                // loadingRow is the footer view; it is hidden after every load and shown again in
                // onPreExecute.
                loadingRow.setVisibility(View.GONE);

                // When no more pages are expected, the footer row is taken out of the adapter
                // completely.
                if (!needToContinueFlag) {
                    removeLoadingFooter();
                }

                // From here on, onScrolled may request further pages.
                dataLoaded = true;

                // Both spinners are stopped here after a pull-to-refresh, and the scroll gate is
                // re-armed for the refreshed list.
                if (swipeEnabled) {
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                        scrollListener.resetState();
                    }
                    if (secondarySwipeRefresh != null) {
                        secondarySwipeRefresh.setRefreshing(false);
                        scrollListener.resetState();
                    }
                }
            }
        }
    }

    @Override
    public boolean isDrawerEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No saved state means a fresh start. resetList runs here while adapter and recyclerView
        // are still null, so it only resets the fields.
        if (savedInstanceState == null) {
            allItems = new ArrayList<T>();
            pendingItems = new ArrayList<T>();
            lastDataResult = new ArrayList<StatusCode>();
            currentPage = 1;
            queryValue = null;
            queryExtendedValue = null;
            lastStatus = StatusCode.fromCode(0);
            needToContinue = true;
            resetList();
        } else {
            // Restores what onSaveInstanceState wrote. Restored rows set dataLoaded, so paging can
            // go on without a first load.
            allItems = savedInstanceState.getParcelableArrayList("all");
            pendingItems = new ArrayList<T>();
            lastDataResult = savedInstanceState.getParcelableArrayList("lastDataResult");
            currentPage = savedInstanceState.getInt("currentPage");
            if (allItems == null || allItems.isEmpty()) {
                allItems = new ArrayList<T>();
            } else {
                dataLoaded = true;
            }
            queryExtendedValue = savedInstanceState.getString("queryExtendedValue");
            // onResume replays this status through handleStatus to show the matching screen again.
            lastStatus = savedInstanceState.getParcelable("lastStatus");
            // Both query values were written only if lastStatus was a success when the state was
            // saved.
            queryValue = BundleUtils.getSerializable(savedInstanceState, "queryValue");
            queryExtendedValue = BundleUtils.getSerializable(savedInstanceState, "queryExtendedValue");
            needToContinue = savedInstanceState.getBoolean("needToContinue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view from getLayoutId, with the general and connection error views, and shows
        // the loader at first.
        return new MXMFragment.Builder()
            .withLayout(getLayoutId())
            .withGeneralError()
            .withConnectionError()
            .withLoaderVisible(true)
            .build(getActivity(), container);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Inflated without a parent because it becomes the adapter's footer. The loader inside is
        // made visible, so the row shows progress whenever the row itself is visible.
        loadingRow = getActivity().getLayoutInflater().inflate(
            R.layout.loading_row, null);
        loadingRow.findViewById(R.id.loader).setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_endless_list);
        // The list's own size is treated as fixed, so changes to the adapter do not resize the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The paging listener is registered here; a fast scroller, if present, adds its own
        // listener as well.
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setVerticalScrollBarEnabled(true);

        // Only layouts that include a fast scroller get one; otherwise this stays null.
        fastScroller = (FastScrollRecyclerView) getContentView().findViewById(R.id.fragment_endless_fast_scroller);
        if (fastScroller != null) {
            fastScroller.setRecyclerView(recyclerView);
            recyclerView.addOnScrollListener(fastScroller.getScrollListener());
        }

        // The adapter copies allItems, which may hold restored rows. The header and footer are
        // added before setAdapter, and addLoadingFooter needs recyclerView and adapter to be
        // non-null, which they are at this point.
        adapter = new EndlessAdapter();
        adapter.setItems(allItems);
        addHeaderView();
        addLoadingFooter();
        recyclerView.setAdapter(adapter);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                if (adapter == null) {
                    return;
                }

                // Converts to an item index: with 1 header, tapping position 1 gives item 0. Taps
                // on the header give a negative index and are ignored.
                final int itemPosition = position - adapter.getHeaderCount();
                if (itemPosition < 0) {
                    return;
                }

                // An exception from the subclass's click handler is printed instead of being
                // passed on.
                try {
                    EndlessListFragment.this.onItemClicked(itemPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                if (v == null || adapter == null) {
                    return false;
                }

                View anchor = v;

                try {
                    // Anchor the popup menu to the row's menu icon when there is one
                    if (v instanceof ViewGroup) {
                        View menuView = v.findViewById(R.id.content_menu_img);
                        if (menuView != null) {
                            anchor = menuView;
                        }
                    }
                    // The same header offset as for taps; long presses on the header are not
                    // handled.
                    position = position - adapter.getHeaderCount();
                    if (position < 0) {
                        return false;
                    }
                    // Receives the item index, not the adapter position.
                    showPopupMenuAt(anchor, position);
                    return true;
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
                }
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Subclasses set up the list in ensureContentView, which super.onViewCreated calls.
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_endless_list);
        super.onViewCreated(view, savedInstanceState);

        // Applies the stored header height to the paddings. The swipe layouts are not looked up
        // yet, so their progress offset is set separately below.
        setHeaderHeight(headerHeight);

        if (swipeEnabled) {
            // When swipe is on, the layout must contain swipe_container, and the general error
            // view must itself be a SwipeRefreshLayout, so refresh also works from the error
            // screen.
            swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(refreshListener = new RefreshListener());
            swipeRefresh.setColorSchemeResources(R.color.mxm_detail);

            ensureGeneralErrorView();
            secondarySwipeRefresh = (SwipeRefreshLayout) generalErrorView;
            secondarySwipeRefresh.setOnRefreshListener(refreshListener = new RefreshListener());
            secondarySwipeRefresh.setColorSchemeResources(R.color.mxm_detail);

            if (adjustProgressOffset) {
                // The spinner is placed below the header. For example, a headerHeight of 120px on
                // a 2x screen gives 120 + 32 = 152px.
                swipeRefresh.setProgressViewOffset(false, 0, headerHeight + (int) UiUtils.dpToPx(16.0F, getActivity()));
                secondarySwipeRefresh.setProgressViewOffset(false, 0, headerHeight + (int) UiUtils.dpToPx(16.0F, getActivity()));
            }
        } else {
            // The layout still has to contain swipe_container; here it is only disabled.
            getView().findViewById(R.id.swipe_container).setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes true so a null or default lastStatus returns early and only a real stored status
        // is replayed.
        handleStatus(lastStatus, true);
    }

    @Override
    public void onDestroyView() {
        if (scrollListener != null) {
            // The task is cancelled before the views go away; onPostExecute also returns early if
            // the content view is already gone.
            scrollListener.cancelLoadMoreTask();
        }
        recyclerView.setVisibility(View.GONE);
        // Detaching the adapter means the released RecyclerView no longer refers to it.
        recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After this, any task still running stops straight after loadPage, because lastDataResult
        // is null.
        adapter = null;
        loadingRow = null;
        scrollListener = null;
        allItems = null;
        pendingItems = null;
        lastDataResult = null;
        super.onDestroy();
    }

    @Override
    public void ensureGeneralErrorView() {
        super.ensureGeneralErrorView();
        // The main message view must exist in the error layout; the sub-message is optional.
        TextView message = (TextView) generalErrorView.findViewById(R.id.mxm_fragment_general_error_msg);
        message.setTextColor(Color.parseColor("#2C3E50"));
        TypefaceHelper.applyTypeface(message, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
        TextView subMessage = (TextView) generalErrorView.findViewById(R.id.mxm_fragment_general_error_msg_sub);
        if (subMessage != null) {
            subMessage.setTextColor(Color.parseColor("#7F8C8D"));
            TypefaceHelper.applyTypeface(subMessage, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
        }
    }

    /**
     * Builds the holder for one data row.
     */
    protected abstract ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent);

    /**
     * position is the item index, not the adapter position.
     */
    protected abstract void bindItem(ItemViewHolder vh, T object, final int position);

    /**
     * position is the item index, not the adapter position.
     */
    protected abstract void onItemClicked(int position);

    /**
     * Called on the task's background thread. Its response gives the status, the page's list, and
     * available, where -1 means the total is unknown.
     */
    protected abstract BaseResponse<?> loadPage();

    /**
     * Text shown by onEmptyState when the list ends up empty.
     */
    protected abstract String getGeneralErrorMessage();

    /**
     * Should be overriden by child classes in order to define the correct list layout
     */
    public int getLayoutId() {
        // The default layout must provide fragment_endless_list and swipe_container.
        return R.layout.fragment_endless_list_swipe_refresh;
    }

    /**
     * Adds a blank spacer row of headerHeight, reusing the same View each time.
     * AbsListView.LayoutParams is used because setHeaderHeight casts to that type.
     */
    public void addHeaderView() {
        if (headerHeight < 0) {
            return;
        }

        if (headerView == null) {
            headerView = new View(getActivity());
        }

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        headerView.setLayoutParams(lp);
        adapter.addHeaderView(headerView);

        updateFastScrollerMargin();
    }

    /**
     * The footer is added hidden; onPreExecute shows it while a page loads.
     */
    public void addLoadingFooter() {
        if (recyclerView == null || adapter == null) {
            return;
        }

        loadingRow.setVisibility(View.GONE);
        adapter.setFooterView(loadingRow);
    }

    /**
     * Counts only data rows, not the header or footer.
     */
    public boolean hasItems() {
        if (recyclerView == null || adapter == null) {
            return false;
        }

        return adapter.getItemDataCount() > 0;
    }

    public void removeLoadingFooter() {
        // adapter must be non-null here.
        adapter.removeFooterView(loadingRow);
    }

    /**
     * Used by every error-screen override below. Clearing queryValue stops scroll paging, and
     * lastStatus keeps the error so onResume shows the same screen again.
     */
    private void resetStatus(int statusCode) {
        queryValue = null;
        queryExtendedValue = null;
        currentPage = 1;
        lastStatus = StatusCode.fromCode(statusCode);
    }

    /**
     * Clears the paging state and the fragment-side lists. The adapter's own copy of the rows is a
     * separate list that is not cleared here.
     */
    protected void resetList() {
        if (scrollListener != null) {
            scrollListener.resetState();
        }

        // An empty list gets the loading footer back so progress can be shown.
        if (!hasItems()) {
            addLoadingFooter();
        }
        dataLoaded = false;
        currentPage = 1;
        queryValue = null;
        queryExtendedValue = null;
        lastStatus = StatusCode.fromCode(0);

        if (pendingItems != null) {
            pendingItems.clear();
        }
        if (allItems != null) {
            allItems.clear();
        }
        if (lastDataResult != null) {
            lastDataResult.clear();
        }
        // The adapter is notified only in swipe mode and only once it exists.
        if (swipeEnabled && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads.
        outState.putParcelableArrayList("all", allItems);
        outState.putParcelableArrayList("lastDataResult", lastDataResult);
        outState.putInt("currentPage", currentPage);
        outState.putParcelable("lastStatus", lastStatus);
        outState.putBoolean("needToContinue", needToContinue);
        // Query values are saved only after a success, so a list restored after an error has no
        // query and does not page.
        if (lastStatus != null && lastStatus.isSuccess()) {
            BundleUtils.putSerializable(outState, "queryValue", queryValue);
            BundleUtils.putSerializable(outState, "queryExtendedValue", queryExtendedValue);
        }
        super.onSaveInstanceState(outState);
    }

    protected int getGeneralErrorIconRes() {
        // -1 means no icon; onEmptyState checks for exactly this value.
        return -1;
    }

    protected String getGeneralErrorSubMessage() {
        return null;
    }

    @Override
    public void retryLoad() {
        // Retry goes through the same path as pull-to-refresh.
        onPullToRefresh();
    }

    /**
     * Called on pull-to-refresh and on retry; subclasses override it to reload their data
     */
    protected void onPullToRefresh() {
    }

    /**
     * The flag picks the guard: true (onResume) needs a real status, and false (mergePendingItems)
     * needs at least one recorded page result. When accepts returns false, it has already shown an
     * error or empty screen itself.
     */
    private void handleStatus(StatusCode statusCode, boolean log) {
        // if a status is passed, check it
        if (log && (statusCode == null || statusCode.isDefault())) {
            return;
        }
        // otherwise there must be collected results
        else if (!log && (lastDataResult == null || lastDataResult.isEmpty())) {
            return;
        }
        // check common status
        if (accepts(statusCode)) {
            showContent();
        }
    }

    public ArrayList<T> getAllItems() {
        return allItems;
    }

    protected boolean hasLoadedItems() {
        // True only after a successful status with rows actually in the adapter.
        return (lastStatus != null && lastStatus.isSuccess() && allItems != null && adapter != null && !adapter.isEmpty());
    }

    /**
     * Rows go into the adapter and allItems in the same order, and then the staging list is
     * emptied. A missing content view leaves pendingItems untouched.
     */
    private void mergePendingItems() {
        if (getContentView() == null) {
            return;
        }

        adapter.appendItems(pendingItems);
        allItems.addAll(pendingItems);
        pendingItems.clear();

        if (!adapter.isEmpty()) {
            // Any rows on screen mark the list as successfully loaded.
            lastStatus = StatusCode.fromCode(200);
        }

        // The first recorded result that is neither success nor default is used: for [success,
        // error A, error B], error A is chosen.
        StatusCode code = StatusCode.fromCode(0);
        // take the first error status, if any
        if (lastDataResult != null) {
            for (StatusCode tmpCode : lastDataResult) {
                if (!tmpCode.isSuccess() && !tmpCode.isDefault()) {
                    code = tmpCode;
                    break;
                }
            }
        }

        // With no error recorded and no rows, a 404 status is passed in place of the blank code-0
        // one.
        handleStatus((adapter != null && code.isDefault() && adapter.isEmpty()) ? StatusCode.fromCode(404) : code, false);
    }

    /**
     * Every error check below applies only while the adapter has an empty item list. With rows on
     * screen, errors leave the content as it is and accepts returns true.
     * The adapter must be non-null here, because it is read without a guard.
     */
    @Override
    public boolean accepts(Object obj) {
        // A null status is refused outright, and no screen is shown for it.
        if (obj == null) {
            return false;
        }

        StatusCode statusCode;
        // For a track model the status comes from the track. A success is turned into the code-0
        // status so it passes through to the final checks.
        if (obj instanceof MXMCoreModelTrack) {
            MXMCoreModelTrack res = ((MXMCoreModelTrack) obj);
            if (res.getTrack() == null) {
                return false;
            }

            statusCode = StatusCode.fromCode(
                    res.getTrack().getStatusCode().getCode());
            if (statusCode.isSuccess()) {
                statusCode = StatusCode.fromCode(0);
            }
        } else {
            statusCode = (StatusCode) obj;
        }

        // Being offline is checked before the status, so an empty list with no network always
        // shows the no-connection screen, whatever the code.
        if (!NetworkUtils.isNetworkConnected(getActivity()) && adapter.isEmpty()) {
            showNoConnectionError();
            return false;
        }

        // The checks run in order and the first match wins. Each show method below calls
        // resetStatus, which also clears the query.
        if (statusCode.isServiceGeneric() && adapter.isEmpty()) {
            showServiceGenericError();
            return false;
        }

        if (statusCode.isServiceNotAvailable() && adapter.isEmpty()) {
            showServiceUnavailableError(true);
            return false;
        }

        if (statusCode.isServiceNotAvailableWithoutRetry() && adapter.isEmpty()) {
            showServiceUnavailableError(false);
            return false;
        }

        if (statusCode.isApiTimeout() && adapter.isEmpty()) {
            showApiTimeoutError();
            return false;
        }

        if (statusCode.isGenericError() && adapter.isEmpty()) {
            showApiGenericError();
            return false;
        }

        if (StatusCode.isApiNotAvailable(statusCode.getCode()) && adapter.isEmpty()) {
            showApiUnavailableError();
            return false;
        }

        if (statusCode.isNoConnection() && adapter.isEmpty()) {
            showNoConnectionError();
            return false;
        }

        if (statusCode.isServiceTimeout() && adapter.isEmpty()) {
            showServiceTimeoutError();
            return false;
        }

        if (statusCode.isConnectionSsl() && adapter.isEmpty()) {
            showSslError();
            return false;
        }

        if (statusCode.isMaintenance() && adapter.isEmpty()) {
            showMaintenanceError();
            return false;
        }

        // A non-default status, not-found included, triggers the empty state only while the list
        // is empty.
        if ((!statusCode.isDefault() || statusCode.isNotFound()) && adapter.isEmpty()) {
            if (!suppressEmptyState) {
                onEmptyState();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onEmptyState() {
        // Being offline takes priority over the empty state.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showNoConnectionError();
            return;
        }

        // Storing 404 means onResume passes it back through handleStatus.
        lastStatus = StatusCode.fromCode(404);
        int errorIcon = getGeneralErrorIconRes();
        if (errorIcon != -1) {
            showGeneralErrorFull(getGeneralErrorMessage(),
                getGeneralErrorSubMessage(), getResources().getDrawable(errorIcon));
        } else {
            showGeneralErrorFull(getGeneralErrorMessage(),
                getGeneralErrorSubMessage(), null);
        }
    }

    /**
     * Each error override stores its code through resetStatus before the base class shows the
     * screen, so lastStatus and the cleared query stay in step with what is displayed.
     */
    @Override
    public void showServiceTimeoutError() {
        resetStatus(701);
        super.showServiceTimeoutError();
    }

    @Override
    public void showSslError() {
        resetStatus(709);
        super.showSslError();
    }

    @Override
    public void showNoConnectionError() {
        resetStatus(700);
        super.showNoConnectionError();
    }

    @Override
    public void showServiceGenericError() {
        resetStatus(704);
        super.showServiceGenericError();
    }

    @Override
    public void showServiceUnavailableError(boolean isTransient) {
        // The transient flag picks which of the two codes is stored.
        if (isTransient) {
            resetStatus(705);
        } else {
            resetStatus(707);
        }
        super.showServiceUnavailableError(isTransient);
    }

    @Override
    public void showApiGenericError() {
        resetStatus(703);
        super.showApiGenericError();
    }

    @Override
    public void showApiUnavailableError() {
        resetStatus(702);
        super.showApiUnavailableError();
    }

    public void setRefreshEnabled(boolean enabled) {
        // Exceptions from either layout are printed, not rethrown.
        try {
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(enabled);
            }
            if (secondarySwipeRefresh != null) {
                secondarySwipeRefresh.setEnabled(enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHeaderHeight(int offsetY) {
        // Negative values are clamped: -20 becomes 0.
        headerHeight = offsetY < 0 ? 0 : offsetY;

        if (swipeEnabled) {
            if (swipeRefresh != null && adjustProgressOffset) {
                swipeRefresh.setProgressViewOffset(false, 0, headerHeight + (int) UiUtils.dpToPx(16.0F, getActivity()));
            }
            if (secondarySwipeRefresh != null && adjustProgressOffset) {
                secondarySwipeRefresh.setProgressViewOffset(false, 0, headerHeight + (int) UiUtils.dpToPx(16.0F, getActivity()));
            }
        }

        // The header row's holder copies this height only when it is next bound, so a row already
        // on screen keeps its old height until it is rebound.
        if (headerView != null) {
            ((AbsListView.LayoutParams) headerView.getLayoutParams()).height = headerHeight;
        }

        if (recyclerView != null) {
            // The content and both error views are padded at the top by the header height so they
            // start below it.
            setContentPadding(-1, headerHeight, -1, -1);
            setGeneralErrorPadding(-1, headerHeight, -1, -1);
            setConnectionErrorPadding(-1, headerHeight, -1, -1);
            updateFastScrollerMargin();
        }
    }

    /**
     * Sets the fast scroller's top margin to the header height and its bottom margin to 0. With
     * headerHeight 120, the margins become 120 and 0.
     */
    private void updateFastScrollerMargin() {
        try {
            if (fastScroller == null || fastScroller.getLayoutParams() == null ||
                    headerHeight < 0 || recyclerView == null) {
                return;
            }

            int headerViewHeight = headerHeight;

            int offsetToDetailScreenTop = 0;
            int compatOffset = 0;
            int listTotalOffset = offsetToDetailScreenTop + compatOffset + headerViewHeight + 0;

            ViewGroup.MarginLayoutParams fls = (ViewGroup.MarginLayoutParams) fastScroller.getLayoutParams();
            fls.topMargin = listTotalOffset;
            fls.bottomMargin = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * Gives the class name, with the suffix appended when one is given.
     */
    public static String getTAG(String inner) {
        return (inner != null) ? (EndlessListFragment.class.getName() + inner)
                : EndlessListFragment.class.getName();
    }
}
