package com.tencent.component.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 数据库工具类。
 *
 */
public final class DatabaseUtils {

    private static final String TAG = "DatabaseUtils";

    private DatabaseUtils() {
    }

    /**
     * 获取指定表的记录条数。相当于执行如下 SQL：
     * <pre>
     * select count(*) from table where selection
     * </pre>
     *
     * @param db        SQLite 数据库
     * @param table     表名
     * @param selection 带传参占位符（?）的 where 子句，可以为空
     * @return
     */
    public static long queryNumEntries(SQLiteDatabase db, String table, String selection) {
        return queryNumEntries(db, table, selection, null, null);
    }

    /**
     * 获取指定表的记录条数。相当于执行如下 SQL：
     * <pre>
     * select count(*) from table where selection limit limit
     * </pre>
     *
     * @param db        SQLite 数据库
     * @param table     表名
     * @param selection 带传参占位符（?）的 where 子句，可以为空
     * @param limit     限制条数，可以为空
     * @return
     */
    public static long queryNumEntries(SQLiteDatabase db, String table, String selection, String limit) {
        return queryNumEntries(db, table, selection, limit, null);
    }

    /**
     * 获取指定表的记录条数。相当于执行如下 SQL：
     * <pre>
     * select count(*) from table where selection
     * </pre>
     *
     * @param db            SQLite 数据库
     * @param table         表名
     * @param selection     带传参占位符（?）的 where 子句，可以为空
     * @param selectionArgs 传参内容
     * @return
     */
    public static long queryNumEntries(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        return queryNumEntries(db, table, selection, null, selectionArgs);
    }

    /**
     * 获取指定表的记录条数。相当于执行如下 SQL：
     * <pre>
     * select count(*) from table where selection limit limit
     * </pre>
     *
     * @param db            SQLite 数据库
     * @param table         表名
     * @param selection     带传参占位符（?）的 where 子句，可以为空
     * @param limit         限制条数，可以为空
     * @param selectionArgs 传参内容
     * @return
     */
    public static long queryNumEntries(SQLiteDatabase db, String table, String selection, String limit, String[] selectionArgs) {
        // selection and limit are pasted into the SQL text as given. Only selectionArgs values are
        // bound, to the ? placeholders in order. A null or empty selection or limit adds no
        // clause, e.g. table "t" with selection "a=?" gives "select count(*) from t where a=?".
        String s = "";
        if (!TextUtils.isEmpty(selection)) {
            s = " where " + selection;
        }
        if (!TextUtils.isEmpty(limit)) {
            s += " limit " + limit;
        }
        String sql = "select count(*) from " + table + s;
        // count(*) always yields exactly one row, which longForQuery reads as a long.
        return android.database.DatabaseUtils.longForQuery(db, sql, selectionArgs);
    }

    /**
     * 获取内容提供者中满足条件的记录条数。
     *
     * @param context    应用上下文
     * @param uri        内容提供者的 uri
     * @param projection 查询的列，可以为空
     * @param selection  带传参占位符（?）的 where 子句，可以为空
     * @return
     */
    public static long queryNumEntries(Context context, Uri uri, String[] projection, String selection) {
        return queryNumEntries(context, uri, projection, selection, null);
    }

    /**
     * 获取内容提供者中满足条件的记录条数。
     *
     * @param context       应用上下文
     * @param uri           内容提供者的 uri
     * @param projection    查询的列，可以为空
     * @param selection     带传参占位符（?）的 where 子句，可以为空
     * @param selectionArgs 传参内容
     * @return
     */
    public static long queryNumEntries(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        // Returns 0 when the provider gives a null cursor or anything throws. Errors are logged,
        // not rethrown.
        long numEntries = 0;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                // The count comes from the rows of the returned cursor, not from a count query, so
                // the provider runs the whole query.
                numEntries = cursor.getCount();
            }

        } catch (Throwable e) {
            LogUtils.w(TAG, e);

        } finally {
            // Closed on every path, including after a failed query.
            IOUtils.closeSilently(cursor);
        }

        return numEntries;
    }
}
