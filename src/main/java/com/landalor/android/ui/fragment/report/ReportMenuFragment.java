/*
 * Shared base for report menu screens. It binds rows through a cached holder and shows a header
 * with the track and artist, copying both onto menuType. A tap opens the fragment from
 * createFragment and logs an analytics event. It also sets a grey close icon on the action bar,
 * and onRefresh clears the back stack and carries the track details and category over to a fresh
 * tracker.
 */
package com.landalor.android.ui.fragment.report;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.ColorUtils;
import app.ui.CustomTextView;
import app.ui.StringHelper;

/**
 * Base for report menu lists. Labels come from getItemLabel, and a tap opens the fragment returned
 * by createFragment.
 */
public abstract class ReportMenuFragment extends ReportListFragment {

    /**
     * Cached in the row view's tag; the language fields are used only by rows that show a
     * language.
     */
    protected static class MenuItemHolder {
        CustomTextView textView;
        LinearLayout languageLayout;
        CustomTextView languageTv;
        ImageView languageFlag;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.view_report_menu_item;
    }

    protected abstract String getItemLabel(int position, MenuItemHolder holder);

    @Override
    protected View createRow(int position, View v, ViewGroup parent) {
        MenuItemHolder holder = (MenuItemHolder) v.getTag();
        if (holder == null) {
            holder = new MenuItemHolder();
            holder.textView = (CustomTextView) v.findViewById(R.id.text_view);
            holder.languageLayout = (LinearLayout) v
                    .findViewById(R.id.language_layout);
            holder.languageTv = (CustomTextView) v
                    .findViewById(R.id.language_tv);
            holder.languageFlag = (ImageView) v
                    .findViewById(R.id.language_flag_iv);
            v.setTag(holder);
        }
        // Hidden on every bind before getItemLabel runs, because a recycled view may have shown
        // it; getItemLabel can show it again.
        holder.languageLayout.setVisibility(View.GONE);
        final String label = getItemLabel(position, holder);
        // A null label leaves the row's current text as it is.
        if (label != null)
            holder.textView.setText(StringHelper.toTitleCase(label));

        return v;
    }

    protected abstract ReportFragment createFragment(int position);

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected View createHeaderView() {

        final View header = inflateLayout(R.layout.view_report_menu_header);
        // The header also stores track and artist on menuType, which onRefresh reads back later.
        if (getCoreTrack() != null) {
            final String trackName = getCoreTrack().getTrackName();
            menuType.setTrackName(trackName);
            final String artistName = getCoreTrack().getArtistName();
            menuType.setArtistName(artistName);
            ((CustomTextView) header.findViewById(R.id.track_name_tv))
                    .setText(trackName);
            ((CustomTextView) header.findViewById(R.id.artist_name_tv))
                    .setText(getCoreTrack().getArtistName());
        }
        return header;
    }

    @Override
    protected void onItemSelected(View v, int position) {
        // The analytics event is logged even when createFragment returns null and nothing opens.
        final ReportFragment fragment = createFragment(position);
        if (fragment != null)
            showFragment(fragment);
        final Bundle bundle = new Bundle();
        bundle.putString("source", getReportActivity().getSourceName());
        bundle.putString("context", getReportActivity().getContextName());
        bundle.putString("category", menuType.getCategory());
        AnalyticsHelper.logEvent("report_category_clicked", bundle);
    }

    @Override
    protected void setupExtras(View view) {
    }

    @Override
    protected void setupActionBar() {
        if (getReportActivity() != null) {
            // The white close icon is tinted cool grey and replaces the up arrow.
            final Drawable close = ColorUtils.getDrawable(getReportActivity(),
                    R.drawable.ic_close_white);
            close.setColorFilter(ColorUtils.getColor(getReportActivity(),
                    R.color.cool_grey), PorterDuff.Mode.SRC_ATOP);
            if (getReportActivity().getSupportActionBar() != null)
                getReportActivity().getSupportActionBar().setHomeAsUpIndicator(
                        close);
            getReportActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The values are read before clearBackStack and before menuType is replaced, then copied
        // onto the tracker returned by getReportTracker.
        final String trackName = menuType.getTrackName();
        final String artistName = menuType.getArtistName();
        final long trackId = menuType.getTrackId();
        final String category = menuType.getCategory();
        getReportActivity().clearBackStack();
        menuType = getReportTracker();
        menuType.setTrackName(trackName);
        menuType.setArtistName(artistName);
        menuType.setTrackId(trackId);
        menuType.setCategory(category);
    }

}
