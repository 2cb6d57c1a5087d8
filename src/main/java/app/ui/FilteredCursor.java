/*
 * Wraps a cursor so that only rows not blocked by BlacklistManager are visible. The constructor
 * scans the whole underlying cursor once and records the underlying position of each kept row in
 * positions. Every movement call goes through moveToPosition, which maps a filtered index to the
 * stored underlying position and moves the wrapped cursor there. The filtered index lives in
 * position, separately from the wrapped cursor's own position.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

import java.util.ArrayList;

public class FilteredCursor extends CursorWrapper
{
    /**
     * Filtered index of the current row: -1 before the first row, getCount() after the last,
     * otherwise 0..getCount()-1.
     */
    private int position;
    /**
     * Underlying row positions of the kept rows, in scan order; entry i is the wrapped-cursor
     * position of filtered row i.
     */
    private ArrayList<Integer> positions;
    
    private FilteredCursor(final Context context, final Cursor cursor) {
        super(cursor);
        this.position = -1;
        this.positions = new ArrayList<Integer>();
        // The scan starts from wherever the wrapped cursor already is, so rows at or before its
        // current position are not recorded unless it starts before the first row.
        while (cursor.moveToNext()) {
            Integer id = null;
            String mimeType = null;
            try {
                // If either column is missing or a read throws, the exception is printed and id or
                // mimeType stays null, so the row skips the blocklist checks and is kept.
                id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // rows whose artist, album or track is blocked are skipped
            if (context != null && id != null && mimeType != null) {
                if (TextUtils.equals((CharSequence)mimeType, (CharSequence)"artist")) {
                    if (BlacklistManager.getInstance(context).isArtistBlocked(id)) {
                        continue;
                    }
                }
                else if (TextUtils.equals((CharSequence)mimeType, (CharSequence)"album")) {
                    if (BlacklistManager.getInstance(context).isAlbumBlocked(id)) {
                        continue;
                    }
                }
                else if ((mimeType.startsWith("audio/") || TextUtils.equals((CharSequence)mimeType, (CharSequence)"application/ogg") || TextUtils.equals((CharSequence)mimeType, (CharSequence)"application/x-ogg")) && BlacklistManager.getInstance(context).isTrackBlocked(id)) {
                    continue;
                }
            }
            this.positions.add(cursor.getPosition());
        }
        // The wrapped cursor is left on its first row, but position stays -1, so this wrapper
        // still reports before-first until a move call is made.
        cursor.moveToFirst();
    }
    
    /**
     * A null cursor yields null rather than an empty wrapper, so callers must null-check the
     * result.
     */
    public static FilteredCursor create(final Context context, final Cursor cursor) {
        FilteredCursor filteredCursor;
        if (cursor == null) {
            filteredCursor = null;
        }
        else {
            filteredCursor = new FilteredCursor(context, cursor);
        }
        return filteredCursor;
    }
    
    public int getCount() {
        return this.positions.size();
    }
    
    public int getPosition() {
        return this.position;
    }
    
    /**
     * With no kept rows, the cursor counts as both before-first and after-last.
     */
    public final boolean isAfterLast() {
        if (this.getCount() == 0) {
            return true;
        }
        return this.position == this.getCount();
    }
    
    public final boolean isBeforeFirst() {
        if (this.getCount() == 0) {
            return true;
        }
        return this.position == -1;
    }
    
    public final boolean isFirst() {
        return this.position == 0 && this.getCount() != 0;
    }
    
    public final boolean isLast() {
        final int count = this.getCount();
        return this.position == count - 1 && count != 0;
    }
    
    @Override
    public final boolean move(final int n) {
        // Relative moves use the filtered index, so from -1, move(1) lands on filtered row 0.
        return this.moveToPosition(this.position + n);
    }
    
    @Override
    public final boolean moveToFirst() {
        return this.moveToPosition(0);
    }
    
    @Override
    public final boolean moveToLast() {
        return this.moveToPosition(this.getCount() - 1);
    }
    
    @Override
    public boolean moveToPosition(final int n) {
        final int count = this.getCount();
        if (n >= count) {
            this.position = count;
            return false;
        }
        if (n < 0) {
            this.position = -1;
            return false;
        }
        final int intValue = this.positions.get(n);
        boolean moveToPosition;
        if (intValue == -1) {
            moveToPosition = true;
        }
        else {
            moveToPosition = false;
        }
        if (!moveToPosition && !super.isClosed()) {
            moveToPosition = super.moveToPosition(intValue);
        }
        if (moveToPosition) {
            this.position = n;
            return moveToPosition;
        }
        this.position = -1;
        return moveToPosition;
    }
    
    @Override
    public final boolean moveToNext() {
        return this.moveToPosition(this.position + 1);
    }
    
    @Override
    public final boolean moveToPrevious() {
        return this.moveToPosition(this.position - 1);
    }
}
