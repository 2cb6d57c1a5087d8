/*
 * Builds report screens around a ListView: bindViews finds the list and the top and bottom
 * containers, fills them with views from optional factory methods, adds an optional header and
 * attaches an adapter whose row count and row views come from subclass methods. Clicks are
 * translated to row positions before reaching onItemSelected.
 */
package com.landalor.android.ui.fragment.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.ui.R;

public abstract class ReportListFragment extends ReportFragment {

    protected View headerView;
    protected View topView;
    protected View bottomView;
    protected FrameLayout topContainer;
    protected FrameLayout bottomContainer;
    protected ListView listView;
    protected ItemAdapter adapter;

    /**
     * Set when the fragment instance is created, and used to drop item clicks that arrive too soon
     * afterwards.
     */
    private long startTime = System.currentTimeMillis();

    protected View inflateLayout(int layout) {
        LayoutInflater inflater = (LayoutInflater) getHostContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller adds the returned view to its container.
        return inflater.inflate(layout, null);
    }

    @Override
    protected void bindViews(View layout) {
        adapter = new ItemAdapter(getHostContext());
        listView = ((ListView) layout.findViewById(R.id.list_view));
        // Keeps the list out of the window's scroll containers, so the window does not resize it
        // for the soft keyboard.
        listView.setScrollContainer(false);
        headerView = createHeaderView();
        topContainer = ((FrameLayout) layout.findViewById(R.id.top_container));
        topView = createTopView();
        if (topView != null) {
            topContainer.addView(topView);
        }
        bottomContainer = ((FrameLayout) layout
                .findViewById(R.id.bottom_container));
        bottomView = createBottomView();
        if (bottomView != null) {
            bottomContainer.addView(bottomView);
        }
        // check if there's a header from the child
        if (headerView != null) {
            // The header is added as not selectable and before setAdapter, since older ListView
            // versions reject headers added after an adapter is set.
            listView.addHeaderView(headerView, null, false);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long itemId) {
                // List positions include the header, so position 0 is the header and rows shift by
                // one; for example, tapping the first row gives 1, which becomes 0.
                if (hasHeader()) {
                    if (position == 0) {
                        onHeaderClick(view);
                        return;
                    }
                    position--;
                }
                // ignore item clicks arriving within 500 ms of the fragment's creation
                if (System.currentTimeMillis() - startTime < 500) {
                    return;
                }
                onItemSelected(view, position);
            }
        });
        listView.setAdapter(adapter);
        // Runs last, after the list, containers and adapter are in place.
        setupExtras(layout);
    }

    protected View createBottomView() {
        return null;
    }

    protected View createTopView() {
        return null;
    }

    protected abstract int getItemLayoutId();

    protected abstract View createRow(int position, View v,
                                      ViewGroup parent);

    protected abstract void onItemSelected(View view, int position);

    protected void onHeaderClick(View view) {}

    protected abstract int getRowCount();

    protected abstract void setupExtras(View layout);

    protected View createHeaderView() {
        // Overridden in case of extension classes.
        return null;
    }

    protected boolean hasHeader() {
        return headerView != null;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_report_list;
    }

    /**
     * The row count comes from getRowCount rather than stored items, and each row is filled by
     * createRow.
     */
    protected class ItemAdapter extends ArrayAdapter {

        public ItemAdapter(Context context) {
            super(context, getItemLayoutId());
        }

        @Override
        public View getView(int position, View v,
                ViewGroup parent) {
            View layout;
            // Reuses the recycled view when one is given, inflating the item layout only for new
            // rows.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getHostContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = inflater.inflate(getItemLayoutId(), null);
            } else {
                layout = v;
            }
            return createRow(position, layout, parent);

        }

        @Override
        public int getCount() {
            return getRowCount();
        }

    }

}
