/*
 * Lists the entries held by BlacklistManager and opens a confirmation screen for the one the user
 * taps. ensureContentView builds the adapter over the manager's item list and sets up the list
 * view with its empty view. A tap sends the item as a parcelable extra to
 * BlacklistConfirmActivity. Whatever that activity returns only triggers notifyDataSetChanged, so
 * the adapter redraws from the same list reference. The options menu drops the cast button.
 */
package com.landalor.android.ui.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.util.blacklist.BlacklistItem;

import java.util.List;

import app.ui.BlacklistConfirmActivity;
import app.ui.R;
import app.ui.TypefaceHelper;
import app.ui.BlacklistManager;

public class BlacklistSettingsFragment extends MXMFragment {

    private ListView listView;
    private BlacklistAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_blacklist_settings)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // The adapter keeps this list reference without copying it, so a later
        // notifyDataSetChanged redraws whatever the list holds at that moment.
        adapter = new BlacklistAdapter(BlacklistManager.getInstance(getActivity()).getItems());

        TextView emptyView = (TextView) getContentView().findViewById(android.R.id.empty);
        listView = (ListView) getContentView().findViewById(android.R.id.list);
        // The view with id android.R.id.empty is shown in place of the list while the adapter has
        // no items.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                BlacklistItem item = adapter.getItemAt(i);
                if (item == null)
                    return;
                Bundle bundle = new Bundle();
                bundle.putParcelable("arg_blacklist_item", item);
                Intent intent = new Intent();
                intent.setClass(getActivity(), BlacklistConfirmActivity.class);
                intent.putExtras(bundle);
                // Uses request code 0; onActivityResult ignores both the code and the result, so
                // returning by cancelling also refreshes the list.
                startActivityForResult(intent, 0);
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("blacklist", "onActivityResult");
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getActionBarTitle() {
        try {
            // getString throws when the fragment is not attached, in which case the title is null.
            return getString(R.string.actionbar_title_blacklist_settings);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // disable cast button
        MenuItem castItem = menu.findItem(R.id.menu_media_route);
        // On each menu preparation the media-route item is hidden and removed before the base
        // class runs.
        if (castItem != null) {
            castItem.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the given list directly, and each item's id is simply its position.
     */
    class BlacklistAdapter extends BaseAdapter {

        private List<BlacklistItem> items = null;
        private LayoutInflater inflater = null;

        public BlacklistAdapter(final List<BlacklistItem> items) {
            inflater = LayoutInflater.from(getActivity());
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public BlacklistItem getItemAt(int position) {
            // An out-of-range position throws here; the click handler's null check only covers
            // null entries.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses convertView when one is given; otherwise the folder-row layout is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.track_list_item_folder, parent, false);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView line1 = (TextView) view.findViewById(R.id.line1);
            line1.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
            TextView line2 = (TextView) view.findViewById(R.id.line2);
            line2.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
            ImageView down_arrow = (ImageView) view.findViewById(R.id.content_menu_img);
            // The row's menu arrow is hidden but still takes up its space.
            down_arrow.setVisibility(View.INVISIBLE);

            BlacklistItem item = getItemAt(position);
            line1.setText(item.getDisplayName(getActivity()));
            line2.setText(item.getLabel(getActivity()));

            // Types 1 and 2 get the folder icon and type 3 gets the album icon; other types set no
            // icon here.
            if (item.getType() == 2) {
                icon.setImageResource(R.drawable.list_item_folder_icon_folder);
            } else if (item.getType() == 1) {
                icon.setImageResource(R.drawable.list_item_folder_icon_folder);
            } else if (item.getType() == 3) {
                icon.setImageResource(R.drawable.folder_album_dark);
            }

            return view;
        }

    }
}
