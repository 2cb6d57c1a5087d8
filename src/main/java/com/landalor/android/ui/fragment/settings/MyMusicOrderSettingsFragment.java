/*
 * Lets the user reorder the my music tabs and switch each one on or off, storing both lists as
 * '#'-separated strings in shared preferences. ensureContentView loads the stored lists, or the
 * MyMusicPagerAdapter defaults, and wires a draggable ReorderController to OrderAdapter and
 * DropListener. Drops and checkbox toggles edit the two lists in memory and call saveTabOrder,
 * which rewrites both strings and recomputes changed. On back, a changed state sends a local
 * broadcast so MyMusicFragment rebuilds its pager.
 */
package com.landalor.android.ui.fragment.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.MyMusicFragment;

import java.util.ArrayList;

import app.ui.R;
import android.support.v4.content.LocalBroadcastManager;
import app.ui.MyMusicPagerAdapter;
import app.ui.PreferencesHelper;
import app.ui.ReorderController;
import app.ui.TypefaceHelper;

/**
 * Dialog that customizes the my music sections order.
 */
public class MyMusicOrderSettingsFragment extends MXMFragment {

    private ReorderController orderList;

    /**
     * Title indices in display order: row i shows titles[tabOrder.get(i)].
     */
    private ArrayList<Integer> tabOrder;

    /**
     * 1 means shown and 0 hidden, indexed by display row rather than by tab index, so every move
     * in tabOrder must be mirrored here.
     */
    private ArrayList<Integer> tabEnabled;

    private CharSequence[] titles;

    /**
     * The strings as first loaded (null if never stored); saveTabOrder compares new strings
     * against these.
     */
    private String orderPref;
    private String enabledPref;
    /**
     * True only while the current lists differ from the loaded ones, so undoing a change resets it
     * to false.
     */
    private boolean changed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return new MXMFragment.Builder().withLayout(R.layout.dialog_mymusic_order)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        this.titles = getActivity().getResources()
                .getTextArray(R.array.fragment_mymusic_titles);
        tabOrder = new ArrayList<Integer>(titles.length);
        tabEnabled = new ArrayList<Integer>(titles.length);
        final SharedPreferences mSharedPrefs =
                PreferencesHelper.getPreferences(getActivity(),
                        MyMusicPagerAdapter.prefsName);
        orderPref = mSharedPrefs
                .getString(MyMusicPagerAdapter.orderKey, null);
        int index = 0;
        if (orderPref != null) {
            // A stored "2#0#1" becomes [2, 0, 1]; a piece that is not a number makes
            // Integer.valueOf throw NumberFormatException.
            String[] split = orderPref.split("#");
            for (String num : split) {
                tabOrder.add(index++, Integer.valueOf(num));
            }
        } else {
            for (int num : MyMusicPagerAdapter.defaultOrder) {
                tabOrder.add(index++, Integer.valueOf(num));
            }
        }

        enabledPref = mSharedPrefs
                .getString(MyMusicPagerAdapter.enableKey, null);
        index = 0;
        if (enabledPref != null) {
            String[] split = enabledPref.split("#");
            for (String num : split) {
                tabEnabled.add(index++, Integer.valueOf(num));
            }
        } else {
            for (Integer enabled : MyMusicPagerAdapter.defaultEnabled) {
                tabEnabled.add(index++, enabled);
            }
        }

        // The adapter and listeners are attached only after both lists are filled, because getView
        // and onDrop read them.
        orderList = (ReorderController) getContentView().findViewById(
                R.id.fragment_settings_mymusic_order_dialog);
        DropListener dropListener = new DropListener();
        orderList.setAdapter(new OrderAdapter());
        orderList.setDragEnabled(true);
        orderList.setDropListener(dropListener);
        orderList.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public String getActionBarTitle() {
        // getString throws when the fragment is not attached, in which case no title is returned.
        try {
            return this
                    .getString(R.string.actionbar_title_mymusic_tabs_order_settings);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The broadcast is skipped when the stored strings match what was loaded.
        if (changed) {
            LocalBroadcastManager
                    .getInstance(getActivity())
                    .sendBroadcast(
                            new Intent(
                                    MyMusicFragment.ACTION_TRIGGER_VIEW_PAGER_UPDATE));
        }
        return super.onBackPressed();
    }

    class DropListener implements ReorderController.OnDropListener {

        @Override
        public void onDrop(int from, int to) {
            // Moves one entry: with order [0, 1, 2], from 0 to 2 removes to give [1, 2], then
            // inserts at 2 to give [1, 2, 0]; `to` therefore counts positions in the shortened
            // list.
            int temp = tabOrder.get(from);
            tabOrder.remove(from);
            tabOrder.add(to, temp);
            temp = tabEnabled.get(from);
            tabEnabled.remove(from);
            tabEnabled.add(to, temp);
            saveTabOrder();
            // OrderAdapter ignores data set observers, so the rows must be redrawn directly
            // instead of through a change notification.
            orderList.invalidateViews();
        }

    }

    class OrderAdapter implements ListAdapter {

        public int getCount() {
            // Row count comes from the titles array, so tabOrder and tabEnabled must hold at least
            // that many entries or get() throws.
            return titles.length;
        }

        public CharSequence getTabTitle(int position) {
            return titles[tabOrder.get(position)];
        }

        public View getView(int position, View convertView,
                            final ViewGroup parent) {
            final View item;
            if (convertView == null) {
                item = LayoutInflater
                        .from(getActivity())
                        .inflate(
                                R.layout.dialog_mymusic_order_item,
                                parent, false);
            } else {
                item = convertView;
            }

            Typeface robotoTypeface = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());
            final TextView tv = (TextView) item
                    .findViewById(R.id.dialog_mymusic_order_text);
            tv.setText(getTabTitle(position));
            tv.setTypeface(robotoTypeface);
            final CompoundButton cb = (CompoundButton) item
                    .findViewById(R.id.dialog_mymusic_order_checkbox);
            // Clears the listener of a recycled row first, so setChecked below does not fire a
            // listener bound to that row's old position and save the wrong entry.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(tabEnabled.get(position) == 1);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // This runs after the checkbox has flipped but before tabEnabled is updated,
                    // so n counts tabs enabled before this toggle.
                    int n = 0;
                    for (Integer i : tabEnabled) {
                        if (i == 1) {
                            n++;
                        }
                    }

                    // Unchecking the only enabled tab is undone; setChecked(true) fires this
                    // listener once more, which takes the else branch and stores the unchanged 1.
                    if (n == 1 && !buttonView.isChecked()) {
                        buttonView.setChecked(true);
                        Toast.makeText(
                                MyMusicOrderSettingsFragment.this.getActivity(),
                                getActivity()
                                        .getString(
                                                R.string.settings_customize_mymusic_layout_one_tab),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        tabEnabled.set(position, buttonView.isChecked() ? 1 : 0);
                        saveTabOrder();
                    }

                }
            });

            // Tapping anywhere on the row flips the checkbox, which goes through the listener
            // above and its last-tab rule.
            item.findViewById(
                    R.id.mymusic_order_root)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cb.setChecked(!cb.isChecked());
                        }
                    });

            return item;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return titles.length;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEmpty() {
            return false;
        }

        public void registerDataSetObserver(DataSetObserver observer) {
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            // Rows report themselves as not enabled for list clicks; interaction goes through the
            // root click listener and checkbox instead.
            return false;
        }

        @Override
        public Object getItem(int position) {
            return getTabTitle(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row gets id 0, consistent with hasStableIds returning false.
            return 0;
        }
    }

    // stores the tab order and enabled flags and records whether they changed
    private void saveTabOrder() {

        final SharedPreferences.Editor edit = PreferencesHelper.getPreferences(
                getActivity(), MyMusicPagerAdapter.prefsName).edit();
        // The constructor argument is only an initial capacity. Each value is followed by '#' and
        // the trailing '#' is cut off, so [2, 0, 1] becomes "2#0#1#" and then "2#0#1", the format
        // ensureContentView parses.
        StringBuilder string = new StringBuilder(tabOrder.size());
        for (Integer num : tabOrder) {
            string.append(num).append("#");
        }
        string.replace(string.length() - 1, string.length(), "");
        String orderpref = string.toString();
        edit.putString(MyMusicPagerAdapter.orderKey, orderpref);

        string = new StringBuilder(tabEnabled.size());
        for (Integer num : tabEnabled) {
            string.append(num).append("#");
        }
        string.replace(string.length() - 1, string.length(), "");
        String enablepref = string.toString();
        edit.putString(MyMusicPagerAdapter.enableKey, enablepref);

        // Compared against the strings loaded on entry, not the last save, so dragging a tab away
        // and back leaves changed false.
        changed = !(TextUtils.equals(enablepref, enabledPref) && TextUtils
                .equals(orderpref, orderPref));
        // The flag is stored under changedKey alongside both strings in the same edit.
        edit.putBoolean(MyMusicPagerAdapter.changedKey, changed);
        // apply commits the edit to memory at once and writes it to disk in the background.
        edit.apply();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides and removes the media route item so it does not show on this screen.
        MenuItem item = menu.findItem(R.id.menu_media_route);
        if (item != null) {
            item.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }
        super.onPrepareOptionsMenu(menu);
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * A null suffix yields the bare class name; otherwise the suffix is appended directly with no
     * separator.
     */
    public static String getTAG(String suffix) {
        if (suffix != null) {
            return MyMusicOrderSettingsFragment.class.getName() + suffix;
        } else {
            return MyMusicOrderSettingsFragment.class.getName();
        }
    }

}
