/*
 * Content provider over one SQLite table whose helper delegates table creation and upgrades to
 * MediaPlanTable. A URI with more than one path segment counts as an item. Its last segment
 * becomes a MEDIA_ID condition placed in front of the caller's selection, with its value first
 * among the selection arguments. Query, update and delete share this rewriting, while insert and
 * bulkInsert write the given values unchanged.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;

/**
 * The media plan table. MediaPlanTable.CONTENT_URI is the whole table; CONTENT_URI/&lt;n&gt; is
 * the rows of media ID n. Every change notifies observers of the changed URI.
 */
public class MediaPlanProvider extends ContentProvider {
    private static final String DATABASE_NAME = "media_plan.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions the
     * next time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            MediaPlanTable.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MediaPlanTable.upgradeTable(db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened by the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static boolean isItem(Uri uri) {
        // Example: a path of two segments such as <table>/42 is an item, while the one-segment
        // table path is the directory.
        return uri.getPathSegments().size() > 1;
    }

    private static String getSelection(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        String byId = MediaInfo.Columns.MEDIA_ID.getName() + " = ?";
        // The caller's clause is parenthesised so an OR inside it cannot escape the ID match; "a =
        // ? OR b = ?" becomes "<MEDIA_ID> = ? AND (a = ? OR b = ?)".
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The ID goes first to match the leading "?" that getSelection adds; for item .../42 with
        // arguments {"x"} the result is {"42", "x"}.
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? MediaPlanTable.TYPE_ELEM_TYPE : MediaPlanTable.TYPE_DIR_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(MediaPlanTable.TABLE_NAME, projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the cursor's observers learn of later notifyChange calls on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which is reported as a null URI.
        if (mHelper.getWritableDatabase().insert(MediaPlanTable.TABLE_NAME, null, values) < 0) {
            return null;
        }
        // The returned URI is built from the MEDIA_ID value in the inserted values, not from the
        // row ID that insert returned.
        Uri itemUri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI,
                values.getAsLong(MediaInfo.Columns.MEDIA_ID.getName()));
        notifyChange(itemUri);
        return itemUri;
    }

    /**
     * Inserts all rows in one transaction through MediaPlanTable's compiled insert; null entries
     * are skipped.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            // Compiling the statement once and rebinding it for each row avoids parsing the SQL
            // per insert; the transaction commits all rows together or none.
            SQLiteStatement statement = db.compileStatement(MediaPlanTable.getBulkInsertString());
            for (ContentValues row : values) {
                if (row != null) {
                    MediaPlanTable.bindValuesInBulkInsert(statement, row);
                    statement.executeInsert();
                    count++;
                }
            }
            statement.close();
            // Without this mark endTransaction rolls back every insert, which is what happens when
            // an exception skips this line.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies the URI that was passed in, not one URI per inserted item.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(MediaPlanTable.TABLE_NAME, values,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        // Observers are notified even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(MediaPlanTable.TABLE_NAME,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
