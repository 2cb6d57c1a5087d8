package app.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the table, WHERE clause (with its arguments) and projection of a query, update or
 * delete for ScheduleProvider. where() calls are joined with AND; addColumn() qualifies a column
 * of the projection with its table, for joined tables that share column names.
 */
public class SelectionBuilder {

    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();
    private final Map<String, String> projectionMap = new HashMap<>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /** Adds "(selection)" with its arguments, joined with AND to what is there. */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /** The projection's column is read from table (table.column AS column). */
    public SelectionBuilder addColumn(String column, String table) {
        projectionMap.put(column, table + "." + column + " AS " + column);
        return this;
    }

    public String getSelection() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    private void assertTable() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    private String[] mapColumns(String[] columns) {
        if (columns == null) {
            return null;
        }
        String[] mapped = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String target = projectionMap.get(columns[i]);
            mapped[i] = target != null ? target : columns[i];
        }
        return mapped;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy, String limit) {
        assertTable();
        return db.query(table, mapColumns(columns), getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    /** A query of at most limit rows (all of them when limit is null). */
    public Cursor queryLimited(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy, String limit) {
        return query(db, columns, groupBy, having, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
