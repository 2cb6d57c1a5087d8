/*
 * Inflates rows for a cursor-backed list from a layout resource, leaving data binding to
 * subclasses.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ResourceCursorAdapter extends CursorAdapter {
    /**
     * Inflater used to inflate all views.
     */
    private LayoutInflater mInflater;

    /**
     * Layout resource used to create drop-down views.
     */
    private int mDropDownLayout;

    /**
     * Layout resource used to create other views.
     */
    private int mLayout;

    @Deprecated
    public ResourceCursorAdapter(Context context, int layout, Cursor c) {
        super(context, c);
        // Drop-down views use the same layout as normal rows.
        mLayout = mDropDownLayout = layout;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false, so the parent's layout params apply while the adapter's caller
        // adds the view.
        return mInflater.inflate(mDropDownLayout, parent, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(mLayout, parent, false);
    }
}
