/*
 * Binder for a single list item that shows a title string: createViewHolder inflates
 * binder_swipe_to_refresh, and bindViewHolder writes the stored title into its title view.
 */
package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TitleAdapter extends ItemBinder {

    //region FIELDS

    private String title;
    private int itemCount;

    //endregion

    //region CONSTRUCTORS

    public TitleAdapter(String pTitle, int pItemCount) {
        itemCount = pItemCount;
        title = pTitle;
    }

    //endregion

    //region BINDER IMPLEMENTATION

    @Override
    public int getViewType() {
        // The item count passed to the constructor doubles as the view type this binder reports.
        return itemCount;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup pParent) {
        return createHolder(pParent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder pViewHolder) {
        // The cast holds only for holders made by createHolder of this binder.
        bindHolder((TitleHolder) pViewHolder);
    }

    //endregion

    //region HOLDER ACTIONS

    public TitleHolder createHolder(ViewGroup pParent) {
        return new TitleHolder(LayoutInflater.from(pParent.getContext()).inflate(
                R.layout.binder_swipe_to_refresh, pParent, false));
    }

    public void bindHolder(TitleHolder pHolder) {
        // Binding only sets text, so the same holder can be rebound with any title.
        pHolder.setTitle(title);
    }

    //endregion

    //region holder class

    public static class TitleHolder extends RecyclerView.ViewHolder {

        //region FIELDS

        private TextView titleView;

        //endregion

        //region CONSTRUCTORS

        public TitleHolder(View pItemView) {
            super(pItemView);
            // The inflated layout must contain a TextView with the id title.
            titleView = (TextView) pItemView.findViewById(R.id.title);
        }

        //endregion

        //region PUBLIC API

        public void setTitle(String pTitle) {
            titleView.setText(pTitle);
        }

        //endregion
    }

    //endregion
}
