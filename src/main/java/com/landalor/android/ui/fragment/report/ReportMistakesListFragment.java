/*
 * Shared base for lists of mistake types. createRow caches a holder in the row's tag, points
 * currentHolder at it and calls populateItem, which fills the row through showMistakeText and
 * setDescriptionText. A tap copies the row's mistake and description text onto menuType, then
 * hands the tap to handleItemClick. A header with a correct button appears only when the host is
 * not locked and hasCorrection is true, tinted with the subclass's highlight colors.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;
import android.view.ViewGroup;

import app.ui.R;
import app.ui.ColorUtils;
import app.ui.CustomTextView;
import app.ui.RoundedButtonDrawable;
import app.ui.ViewUtils;

/**
 * Base for lists of mistake types. Subclasses fill each row in populateItem through
 * showMistakeText and setDescriptionText.
 */
public abstract class ReportMistakesListFragment extends ReportListFragment {

    protected static class MistakeHolder {
        CustomTextView mistakeTv;
        CustomTextView descriptionTv;
    }

    /**
     * Points at the row being bound or tapped. showMistakeText and setDescriptionText write into
     * it, so they only work after createRow or onItemSelected has set it.
     */
    protected MistakeHolder currentHolder;

    @Override
    protected void setupExtras(View view) {

    }

    @Override
    protected View createHeaderView() {
        // Returning null here means the list has no header.
        if (!getReportActivity().isLocked() && hasCorrection()) {
            final View header = inflateLayout(R.layout.view_report_mistakes_list_header);
            // getHighlightColors must return at least two color resources: index 0 is the normal
            // color, used here at 10% alpha, and index 1 is the pressed color.
            header.findViewById(R.id.correction_layout).setBackgroundColor(
                    ViewUtils.withAlpha(
                            ColorUtils.getColor(getReportActivity(),
                                    getHighlightColors()[0]), .10f));
            final CustomTextView correctTv = (CustomTextView) header
                    .findViewById(R.id.correct_tv);
            correctTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCorrectClicked();
                }

            });
            ViewUtils.setBackgroundCompat(correctTv,
                    new RoundedButtonDrawable.Builder(getContext())

                            .setNormalColorRes(getHighlightColors()[0])
                            .setPressedColorRes(getHighlightColors()[1])
                            .build());
            return header;
        } else
            return null;
    }

    @Override
    protected void onItemSelected(View v, int position) {
        // The texts reach menuType before handleItemClick runs, so the handler can use them; a
        // view with no holder skips the copy but still reaches the handler.
        currentHolder = (MistakeHolder) v.getTag();
        if (currentHolder != null) {
            menuType.setMistakeText(currentHolder.mistakeTv.getText()
                    .toString());
            menuType.setDescription(currentHolder.descriptionTv.getText()
                    .toString());
        }
        handleItemClick(v, position);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.view_report_mistakes_list_item;
    }

    @Override
    protected View createRow(int position, View v, ViewGroup parent) {
        // Set before populateItem, so the subclass's text calls write into this row.
        currentHolder = (MistakeHolder) v.getTag();
        if (currentHolder == null) {
            currentHolder = new MistakeHolder();
            currentHolder.mistakeTv = (CustomTextView) v
                    .findViewById(R.id.mistake_tv);
            currentHolder.descriptionTv = (CustomTextView) v
                    .findViewById(R.id.description_tv);
            v.setTag(currentHolder);
        }
        populateItem(position);
        return v;
    }

    protected abstract void populateItem(int position);

    /**
     * Takes a string resource id, and writes into whichever row currentHolder points at.
     */
    protected void showMistakeText(int resId) {
        currentHolder.mistakeTv.setText(getString(resId));
    }

    protected void setDescriptionText(int resId) {
        currentHolder.descriptionTv.setText(getString(resId));
    }

    protected abstract boolean hasCorrection();

    protected abstract int[] getHighlightColors();

    protected abstract void handleItemClick(View v, int position);

    protected abstract void onCorrectClicked();

}
