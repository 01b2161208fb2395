package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A query, insert, update or delete on one content uri, built step by step: every where() is
 * ANDed, and the arguments fill its "?" in order. Two spellings are served: of/uri/projection/
 * selectType/whereArgs/update(values).execute() and with/from/select/as/cast/args/values/update().
 */
public class ContentQueryBuilder {
    private final Context context;
    private Uri uri;
    private String[] projection;
    private final List<String> where = new ArrayList<String>();
    private final List<String> args = new ArrayList<String>();
    private ContentValues values;

    private ContentQueryBuilder(Context context) {
        this.context = context;
    }

    public static ContentQueryBuilder of(Context context) {
        return new ContentQueryBuilder(context);
    }

    public static ContentQueryBuilder with(Context context) {
        return of(context);
    }

    public ContentQueryBuilder uri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public ContentQueryBuilder from(Uri uri) {
        return uri(uri);
    }

    public ContentQueryBuilder projection(String... columns) {
        this.projection = columns;
        return this;
    }

    public ContentQueryBuilder select(String... columns) {
        return projection(columns);
    }

    /** The type the first column is read as; rows convert on reading, so this only documents it. */
    public ContentQueryBuilder selectType(Class<?> type) {
        return this;
    }

    public ContentQueryBuilder as(Class<?> type) {
        return this;
    }

    /** The types the columns are read as, in order; documentation only, as selectType. */
    public ContentQueryBuilder cast(Class<?>... types) {
        return this;
    }

    public ContentQueryBuilder where(String condition) {
        where.add(condition);
        return this;
    }

    public ContentQueryBuilder selection(String condition) {
        return where(condition);
    }

    /** Appends selection arguments; numbers become their decimal text. */
    public ContentQueryBuilder args(Object... values) {
        for (Object value : values) {
            args.add(value == null ? null : String.valueOf(value));
        }
        return this;
    }

    public ContentQueryBuilder whereArgs(Object... values) {
        return args(values);
    }

    /** The values an insert or update() writes. */
    public ContentQueryBuilder values(ContentValues values) {
        this.values = values;
        return this;
    }

    /**
     * " IN (...)" over the items as SQL literals: text quoted and escaped, numbers as they are.
     * For example ["a", "b'c"] gives " IN ('a','b''c')".
     */
    public static String inClause(Iterator<?> items, Class<?> type) {
        List<String> literals = new ArrayList<String>();
        while (items.hasNext()) {
            Object item = items.next();
            literals.add(type == String.class ? DatabaseUtils.sqlEscapeString(String.valueOf(item))
                    : String.valueOf(item));
        }
        return " IN (" + TextUtils.join(",", literals) + ")";
    }

    private String selectionText() {
        if (where.isEmpty()) {
            return null;
        }
        return "(" + TextUtils.join(") AND (", where) + ")";
    }

    private String[] selectionArgs() {
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    /** Every matching row; an empty result when the provider gives no cursor. */
    public Rows query() {
        Rows result = new Rows();
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selectionText(),
                selectionArgs(), null)) {
            while (cursor != null && cursor.moveToNext()) {
                String[] values = new String[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = cursor.getString(i);
                }
                result.rows.add(new Row(values));
            }
        }
        return result;
    }

    public Rows queryRows() {
        return query();
    }

    public Rows queryAll() {
        return query();
    }

    public Rows rows() {
        return query();
    }

    public Uri insert() {
        return context.getContentResolver().insert(uri, values);
    }

    public int count() {
        return query().rows.size();
    }

    public int delete() {
        return context.getContentResolver().delete(uri, selectionText(), selectionArgs());
    }

    public Update update(ContentValues values) {
        return new Update(values);
    }

    /** Updates the matching rows with values(); returns the number changed. */
    public int update() {
        return new Update(values).execute();
    }

    /** An update waiting for execute(). */
    public class Update {
        private final ContentValues values;

        private Update(ContentValues values) {
            this.values = values;
        }

        /** Returns the number of rows changed. */
        public int execute() {
            return context.getContentResolver().update(uri, values, selectionText(), selectionArgs());
        }
    }

    /** The rows a query returned. */
    public static class QueryResult implements Iterable<Row> {
        final List<Row> rows = new ArrayList<Row>();

        public boolean isEmpty() {
            return rows.isEmpty();
        }

        public Row first() {
            return rows.get(0);
        }

        @Override
        public Iterator<Row> iterator() {
            return rows.iterator();
        }
    }

    /** The rows a query returned, under the name of the other spelling. */
    public static class Result extends QueryResult {
    }

    /** The rows a query returned; what every query gives, so it fits either spelling. */
    public static class Rows extends Result {
    }

    /** One row, read by column index; the no-argument getters read the first column. */
    public static class Row {
        private final String[] values;

        Row(String[] values) {
            this.values = values;
        }

        public String getString() {
            return values[0];
        }

        /** The first column as a number; 0 when it is null. */
        public long getLong() {
            return values[0] == null ? 0 : Long.parseLong(values[0]);
        }

        public String getString(int column) {
            return values[column];
        }

        /** The column as a number; null when it is null. */
        public Long getLong(int column) {
            return values[column] == null ? null : Long.valueOf(values[column]);
        }
    }
}
