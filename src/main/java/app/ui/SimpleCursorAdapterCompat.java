package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds columnNames[i] to viewIds[i]. viewIds must not be longer than columnNames, because
 * bindView indexes columnIndices by view position.
 */
public class SimpleCursorAdapterCompat extends ResourceCursorAdapter {
    protected int[] viewIds;
    String[] columnNames;
    private ViewBinder viewBinder;
    protected int[] columnIndices;
    private int stringConversionColumn = -1;
    private StringConverter stringConverter;

    @Deprecated
    public SimpleCursorAdapterCompat(Context context, int layout, Cursor cursor, String[] columnNames, int[] viewIds) {
        super(context, layout, cursor);
        this.viewIds = viewIds;
        this.columnNames = columnNames;
        // getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks. A
        // null cursor leaves columnIndices null.
        findColumns(cursor, columnNames);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewBinder binder = viewBinder;
        final int count = viewIds.length;
        final int[] from = columnIndices;
        final int[] to = viewIds;

        // Ids that are not found in the row are skipped.
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                boolean bound = false;
                if (binder != null)
                    bound = binder.setViewValue(v, cursor, from[i]);
                if (!bound) {
                    // A null column value is shown as empty text.
                    String text = cursor.getString(from[i]);
                    if (text == null)
                        text = "";
                    if (v instanceof TextView)
                        setViewText((TextView) v, text);
                    else if (v instanceof ImageView)
                        setViewImage((ImageView) v, text);
                    else
                        throw new IllegalStateException(v.getClass().getName() + " is not a  view that can be bounds by this SimpleCursorAdapter");
                }
            }
        }
    }

    public void setViewImage(ImageView v, String value) {
        try {
            // A numeric value is taken as a drawable resource id. Any other value, such as a file
            // path, is parsed as a URI.
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }

    /**
     * Sets the given text on the given view. Subclasses can override this
     * method to change how the text is shown.
     *
     * @param v the view to bind the data to 
     * @param text the value of the cursor at the current position
     */
    public void setViewText(TextView v, String text) {
        v.setText(text);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Priority is the converter, then a column index of 0 or more, then the superclass.
        return stringConverter != null
                ? stringConverter.convertToString(cursor) : stringConversionColumn > -1
                ? cursor.getString(stringConversionColumn) : super.convertToString(cursor);
    }

    private void findColumns(Cursor c, String[] from) {
        if (c != null) {
            int i;
            int count = from.length;
            // The existing array is reused when the column count is unchanged.
            if (columnIndices == null || columnIndices.length != count)
                columnIndices = new int[count];
            for (i = 0; i < count; i++)
                columnIndices[i] = c.getColumnIndexOrThrow(from[i]);
        } else {
            columnIndices = null;
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indices are resolved against the new cursor before it replaces the old one.
        findColumns(c, columnNames);
        return super.swapCursor(c);
    }

    public interface ViewBinder {
        /**
         * Binds the Cursor column defined by the specified index to the specified view.
         *
         * @param view the view to bind the data to
         * @param cursor The cursor to get the data from.
         * @param columnIndex the column at which the data can be found in the cursor
         *
         * @return true if the data was bound to the view, false otherwise
         */
        boolean setViewValue(View view, Cursor cursor, int columnIndex);
    }

    public interface StringConverter {
        CharSequence convertToString(Cursor cursor);
    }
}
