/*
 * Defines the schema and SQL helpers for the media_plan SQLite table that sits behind a content
 * provider URI, all as static members of a class that cannot be instantiated. createTable builds a
 * CREATE TABLE statement by pairing each MediaInfo.Columns entry's name with its type, and
 * upgradeTable drops and rebuilds the table when the schema version rises. Bulk loading is split
 * in two: getBulkInsertString yields a parameterized INSERT that a caller compiles into an
 * SQLiteStatement, and bindValuesInBulkInsert fills that statement from one ContentValues row. The
 * INSERT column list and the bind sequence must change together, because positions, not names, tie
 * each placeholder to its value.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.db.table;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;

/** This class defines the structure of the media plan table */
public final class MediaPlanTable {

    /** Content URI for the media plan table */
    public static final Uri CONTENT_URI =
            Uri.parse("content://net.dravavan.android.imsmediaplayer.mobileop3.provider.MediaPlanProvider/media_plan");

    /** MIME type for a directory of media plan rows */
    public static final String TYPE_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/ims-mediaplan";

    /** MIME type for a single media plan row */
    public static final String TYPE_ELEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/ims-mediaplan";

    /* Private constructor to block instantiation */
    private MediaPlanTable() {

    }

    /** The name of the table */
    public static final String TABLE_NAME = "media_plan";

    /**
     * Selection for rows matching both an alert mode and an exclusive value, giving "<alert mode
     * column> = ? AND <exclusive column> = ?". The first selection argument is matched to the
     * alert mode and the second to the exclusive column, so callers must pass them in that order.
     */
    public static final String WHERE_ALERT_MODE_AND_EXCLUSIVE = MediaInfo.Columns.ALERT_MODE.getName() + " = ?" + " AND "
            + MediaInfo.Columns.EXCLUSIVE.getName() + " = ?";

    /**
     * Selection for rows matching both server and local existence flags; the first argument goes
     * to the exists-on-server column and the second to the exists-local column. Both columns are
     * written with bindLong in bindValuesInBulkInsert.
     */
    public static final String WHERE_EXISTS_SERVER_AND_LOCAL = MediaInfo.Columns.EXISTS_ON_SERVER.getName() + " = ?" + " AND "
            + MediaInfo.Columns.EXISTS_LOCAL.getName() + " = ?";

    /** Creates the table using the specified SQL database object */
    public static void createTable(SQLiteDatabase db) {
        // Each column is appended as "name type" followed by ", ", and the last one closes the
        // statement with ");". Column order here only sets the table's layout, since the INSERT
        // names its columns explicitly.
        StringBuilder query = new StringBuilder();
        // _ID appears only here and is left out of the INSERT, so its value on insert comes from
        // whatever the definition returned by getType provides.
        query.append("CREATE TABLE ").append(MediaPlanTable.TABLE_NAME).append(" (")
                .append(MediaInfo.Columns._ID.getName()).append(" ")
                .append(MediaInfo.Columns._ID.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_ID.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_ID.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_TITLE.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_TITLE.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_TYPE_ID.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_TYPE_ID.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_BLOCK_ID.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_BLOCK_ID.getType()).append(", ")
                .append(MediaInfo.Columns.DURATION.getName()).append(" ")
                .append(MediaInfo.Columns.DURATION.getType()).append(", ")
                .append(MediaInfo.Columns.FILE_NAME.getName()).append(" ")
                .append(MediaInfo.Columns.FILE_NAME.getType()).append(", ")
                .append(MediaInfo.Columns.FILE_SIZE.getName()).append(" ")
                .append(MediaInfo.Columns.FILE_SIZE.getType()).append(", ")
                .append(MediaInfo.Columns.EXISTS_ON_SERVER.getName()).append(" ")
                .append(MediaInfo.Columns.EXISTS_ON_SERVER.getType()).append(", ")
                .append(MediaInfo.Columns.EXISTS_LOCAL.getName()).append(" ")
                .append(MediaInfo.Columns.EXISTS_LOCAL.getType()).append(", ")
                .append(MediaInfo.Columns.PLAY_BLOCK_ID.getName()).append(" ")
                .append(MediaInfo.Columns.PLAY_BLOCK_ID.getType()).append(", ")
                .append(MediaInfo.Columns.PLAY_BLOCK_SEQUENCE.getName()).append(" ")
                .append(MediaInfo.Columns.PLAY_BLOCK_SEQUENCE.getType()).append(", ")
                .append(MediaInfo.Columns.PLAY_BLOCK_TITLE.getName()).append(" ")
                .append(MediaInfo.Columns.PLAY_BLOCK_TITLE.getType()).append(", ")
                .append(MediaInfo.Columns.IS_ON_RAIN.getName()).append(" ")
                .append(MediaInfo.Columns.IS_ON_RAIN.getType()).append(", ")
                .append(MediaInfo.Columns.IS_RAIN_CONTROL.getName()).append(" ")
                .append(MediaInfo.Columns.IS_RAIN_CONTROL.getType()).append(", ")
                .append(MediaInfo.Columns.IS_TEMPERATURE_CONTROL.getName()).append(" ")
                .append(MediaInfo.Columns.IS_TEMPERATURE_CONTROL.getType()).append(", ")
                .append(MediaInfo.Columns.IS_TEMPERATURE_GT_EQUAL.getName()).append(" ")
                .append(MediaInfo.Columns.IS_TEMPERATURE_GT_EQUAL.getType()).append(", ")
                .append(MediaInfo.Columns.TEMPERATURE.getName()).append(" ")
                .append(MediaInfo.Columns.TEMPERATURE.getType()).append(", ")
                .append(MediaInfo.Columns.RELEASE_DATE.getName()).append(" ")
                .append(MediaInfo.Columns.RELEASE_DATE.getType()).append(", ")
                .append(MediaInfo.Columns.EXPIRATION_DATE.getName()).append(" ")
                .append(MediaInfo.Columns.EXPIRATION_DATE.getType()).append(", ")
                .append(MediaInfo.Columns.MONDAY.getName()).append(" ")
                .append(MediaInfo.Columns.MONDAY.getType()).append(", ")
                .append(MediaInfo.Columns.TUESDAY.getName()).append(" ")
                .append(MediaInfo.Columns.TUESDAY.getType()).append(", ")
                .append(MediaInfo.Columns.WEDNESDAY.getName()).append(" ")
                .append(MediaInfo.Columns.WEDNESDAY.getType()).append(", ")
                .append(MediaInfo.Columns.THURSDAY.getName()).append(" ")
                .append(MediaInfo.Columns.THURSDAY.getType()).append(", ")
                .append(MediaInfo.Columns.FRIDAY.getName()).append(" ")
                .append(MediaInfo.Columns.FRIDAY.getType()).append(", ")
                .append(MediaInfo.Columns.SATURDAY.getName()).append(" ")
                .append(MediaInfo.Columns.SATURDAY.getType()).append(", ")
                .append(MediaInfo.Columns.SUNDAY.getName()).append(" ")
                .append(MediaInfo.Columns.SUNDAY.getType()).append(", ")
                .append(MediaInfo.Columns.FROM_TIME.getName()).append(" ")
                .append(MediaInfo.Columns.FROM_TIME.getType()).append(", ")
                .append(MediaInfo.Columns.TO_TIME.getName()).append(" ")
                .append(MediaInfo.Columns.TO_TIME.getType()).append(", ")
                .append(MediaInfo.Columns.STRETCH_MODE.getName()).append(" ")
                .append(MediaInfo.Columns.STRETCH_MODE.getType()).append(", ")
                .append(MediaInfo.Columns.ALERT_MODE.getName()).append(" ")
                .append(MediaInfo.Columns.ALERT_MODE.getType()).append(", ")
                .append(MediaInfo.Columns.EXCLUSIVE.getName()).append(" ")
                .append(MediaInfo.Columns.EXCLUSIVE.getType()).append(", ")
                .append(MediaInfo.Columns.LOCAL_FILE_PATH.getName()).append(" ")
                .append(MediaInfo.Columns.LOCAL_FILE_PATH.getType()).append(", ")
                .append(MediaInfo.Columns.SHA1_HASH.getName()).append(" ")
                .append(MediaInfo.Columns.SHA1_HASH.getType()).append(", ")
                .append(MediaInfo.Columns.NO_MEDIA_FILES.getName()).append(" ")
                .append(MediaInfo.Columns.NO_MEDIA_FILES.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_ALBUM.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_ALBUM.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_COVER.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_COVER.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_ARTISTS.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_ARTISTS.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_POPULARITY.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_POPULARITY.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_PLAY_ORDER_DES.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_PLAY_ORDER_DES.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_REPLAY_GAIN.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_REPLAY_GAIN.getType()).append(", ")
                .append(MediaInfo.Columns.MEDIA_PEAK.getName()).append(" ")
                .append(MediaInfo.Columns.MEDIA_PEAK.getType()).append(", ")
                .append(MediaInfo.Columns.IS_EXPLICIT.getName()).append(" ")
                .append(MediaInfo.Columns.IS_EXPLICIT.getType()).append(", ")
                .append(MediaInfo.Columns.DESCRIPTION.getName()).append(" ")
                .append(MediaInfo.Columns.DESCRIPTION.getType()).append(", ")
                .append(MediaInfo.Columns.IS_USEAUDIO.getName()).append(" ")
                .append(MediaInfo.Columns.IS_USEAUDIO.getType()).append(", ")
                .append(MediaInfo.Columns.IS_LIVEOVERRIDE.getName()).append(" ")
                .append(MediaInfo.Columns.IS_LIVEOVERRIDE.getType()).append(", ")
                .append(MediaInfo.Columns.Url.getName()).append(" ")
                .append(MediaInfo.Columns.Url.getType()).append(", ")
                .append(MediaInfo.Columns.LAST_UPDATED_RATING_TIME.getName()).append(" ")
                .append(MediaInfo.Columns.LAST_UPDATED_RATING_TIME.getType()).append(", ")
                .append(MediaInfo.Columns.IS_FIRST_CALL.getName()).append(" ")
                .append(MediaInfo.Columns.IS_FIRST_CALL.getType()).append(");")
        ;

        // CREATE TABLE is issued without IF NOT EXISTS, so execSQL throws an SQLException if
        // media_plan already exists. Call it only on a database without the table, or after the
        // drop in upgradeTable.
        db.execSQL(query.toString());
    }

    /** Upgrades the table by dropping and recreating it */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a rising version rebuilds the table. For example, oldVersion 3 and newVersion 4
        // drop and recreate it, losing every stored row, while 4 and 4, or a downgrade, leave
        // table and data as they are.
        if (newVersion > oldVersion) {
            // IF EXISTS keeps the drop from failing when the table is absent. The drop must come
            // first, because createTable would fail on a table that still exists.
            db.execSQL("DROP TABLE IF EXISTS " + MediaPlanTable.TABLE_NAME);
            // The table comes back empty; any rows have to be inserted again by the caller.
            MediaPlanTable.createTable(db);
        }
    }



    /**
     * Builds a new SQL string on each call, naming 48 columns with _ID left out. The expected use
     * is to compile it once into an SQLiteStatement, then for each row call bindValuesInBulkInsert
     * and execute the statement, since the binder itself never executes anything.
     */
    public static String getBulkInsertString() {
        // Placeholders are filled by position, so the first ? receives MEDIA_ID and the last
        // receives IS_FIRST_CALL. Adding a column in the middle of this list shifts every later
        // position, and the binder must shift the same way.
        return ("INSERT INTO "
                + MediaPlanTable.TABLE_NAME
                + " ( "
                + MediaInfo.Columns.MEDIA_ID.getName() + ", "
                + MediaInfo.Columns.MEDIA_TITLE.getName() + ", "
                + MediaInfo.Columns.MEDIA_TYPE_ID.getName() + ", "
                + MediaInfo.Columns.MEDIA_BLOCK_ID.getName() + ", "
                + MediaInfo.Columns.DURATION.getName() + ", "
                + MediaInfo.Columns.FILE_NAME.getName() + ", "
                + MediaInfo.Columns.FILE_SIZE.getName() + ", "
                + MediaInfo.Columns.EXISTS_ON_SERVER.getName() + ", "
                + MediaInfo.Columns.EXISTS_LOCAL.getName() + ", "
                + MediaInfo.Columns.PLAY_BLOCK_ID.getName() + ", "
                + MediaInfo.Columns.PLAY_BLOCK_SEQUENCE.getName() + ", "
                + MediaInfo.Columns.PLAY_BLOCK_TITLE.getName() + ", "
                + MediaInfo.Columns.IS_ON_RAIN.getName() + ", "
                + MediaInfo.Columns.IS_RAIN_CONTROL.getName() + ", "
                + MediaInfo.Columns.IS_TEMPERATURE_CONTROL.getName() + ", "
                + MediaInfo.Columns.IS_TEMPERATURE_GT_EQUAL.getName() + ", "
                + MediaInfo.Columns.TEMPERATURE.getName() + ", "
                + MediaInfo.Columns.RELEASE_DATE.getName() + ", "
                + MediaInfo.Columns.EXPIRATION_DATE.getName() + ", "
                + MediaInfo.Columns.MONDAY.getName() + ", "
                + MediaInfo.Columns.TUESDAY.getName() + ", "
                + MediaInfo.Columns.WEDNESDAY.getName() + ", "
                + MediaInfo.Columns.THURSDAY.getName() + ", "
                + MediaInfo.Columns.FRIDAY.getName() + ", "
                + MediaInfo.Columns.SATURDAY.getName() + ", "
                + MediaInfo.Columns.SUNDAY.getName() + ", "
                + MediaInfo.Columns.FROM_TIME.getName() + ", "
                + MediaInfo.Columns.TO_TIME.getName() + ", "
                + MediaInfo.Columns.STRETCH_MODE.getName() + ", "
                + MediaInfo.Columns.ALERT_MODE.getName() + ", "
                + MediaInfo.Columns.EXCLUSIVE.getName() + ", "
                + MediaInfo.Columns.LOCAL_FILE_PATH.getName() + ", "
                + MediaInfo.Columns.SHA1_HASH.getName() + ", "
                + MediaInfo.Columns.NO_MEDIA_FILES.getName() + ", "
                + MediaInfo.Columns.MEDIA_ALBUM.getName() + ", "
                + MediaInfo.Columns.MEDIA_COVER.getName() + ", "
                + MediaInfo.Columns.MEDIA_ARTISTS.getName() + ", "
                + MediaInfo.Columns.MEDIA_POPULARITY.getName() + ", "
                + MediaInfo.Columns.MEDIA_PLAY_ORDER_DES.getName() + ", "
                + MediaInfo.Columns.MEDIA_REPLAY_GAIN.getName() + ", "
                + MediaInfo.Columns.MEDIA_PEAK.getName() + ", "
                + MediaInfo.Columns.IS_EXPLICIT.getName() + ", "
                + MediaInfo.Columns.DESCRIPTION.getName() + ", "
                + MediaInfo.Columns.IS_USEAUDIO.getName() + ", "
                + MediaInfo.Columns.IS_LIVEOVERRIDE.getName() + ", "
                + MediaInfo.Columns.Url.getName() + ", "
                + MediaInfo.Columns.LAST_UPDATED_RATING_TIME.getName() + ", "
                + MediaInfo.Columns.IS_FIRST_CALL.getName()
                + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?)");
    }

    /** Binds the values in the column order of the bulk insert statement; missing strings become empty */
    public static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
        // SQLite bind indexes start at 1, and each post-increment moves to the next position, so
        // MEDIA_ID goes to 1, MEDIA_TITLE to 2, and so on up to IS_FIRST_CALL at 48. Binding
        // replaces any earlier value at the same index, so reusing one compiled statement for the
        // next row overwrites all 48 positions.
        int index = 1;

        // getAsLong returns a boxed Long that is unboxed for bindLong, so every numeric key must
        // be present in values. Unlike the text columns, numeric columns have no fallback value.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.MEDIA_ID.getName()));
        // A missing or null text value is bound as "" rather than SQL NULL, so rows inserted here
        // never match an IS NULL test on text columns. The value is looked up twice, once for the
        // test and once for the bind.
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.MEDIA_TITLE.getName()) != null ? values.getAsString(MediaInfo.Columns.MEDIA_TITLE.getName()) : "");
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.MEDIA_TYPE_ID.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.MEDIA_BLOCK_ID.getName()));
        // DURATION is bound at position 5, with FILE_NAME following at 6.
        statement.bindDouble(index++, values.getAsDouble(MediaInfo.Columns.DURATION.getName()));
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.FILE_NAME.getName()) != null ? values.getAsString(MediaInfo.Columns.FILE_NAME.getName()) : "");
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.FILE_SIZE.getName()));
        // EXISTS_ON_SERVER at 8 and EXISTS_LOCAL at 9 are the pair filtered by
        // WHERE_EXISTS_SERVER_AND_LOCAL.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.EXISTS_ON_SERVER.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.EXISTS_LOCAL.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.PLAY_BLOCK_ID.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.PLAY_BLOCK_SEQUENCE.getName()));
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.PLAY_BLOCK_TITLE.getName()) != null ? values.getAsString(MediaInfo.Columns.PLAY_BLOCK_TITLE.getName()) : "");
        // The rain and temperature flags from here through IS_TEMPERATURE_GT_EQUAL fill positions
        // 13 to 16 as integers.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.IS_ON_RAIN.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.IS_RAIN_CONTROL.getName()));

        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.IS_TEMPERATURE_CONTROL.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.IS_TEMPERATURE_GT_EQUAL.getName()));
        // TEMPERATURE goes through getAsLong, which takes the long value of any stored Number, so
        // a Double of 21.7 would be bound as 21.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.TEMPERATURE.getName()));
        // RELEASE_DATE and EXPIRATION_DATE are bound as text at positions 18 and 19, with "" when
        // absent.
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.RELEASE_DATE.getName()) != null ? values.getAsString(MediaInfo.Columns.RELEASE_DATE.getName()) : "");
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.EXPIRATION_DATE.getName()) != null ? values.getAsString(MediaInfo.Columns.EXPIRATION_DATE.getName()) : "");
        // The seven weekday columns, MONDAY through SUNDAY, take consecutive positions 20 to 26.
        // Their order here must match the order of the day names in the INSERT.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.MONDAY.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.TUESDAY.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.WEDNESDAY.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.THURSDAY.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.FRIDAY.getName()));

        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.SATURDAY.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.SUNDAY.getName()));
        // FROM_TIME at 27 and TO_TIME at 28 are bound as integers.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.FROM_TIME.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.TO_TIME.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.STRETCH_MODE.getName()));

        // ALERT_MODE at 30 and EXCLUSIVE at 31 are the pair filtered by
        // WHERE_ALERT_MODE_AND_EXCLUSIVE.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.ALERT_MODE.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.EXCLUSIVE.getName()));
        // LOCAL_FILE_PATH at 32 and SHA1_HASH at 33 are stored as text, and an absent value
        // becomes "".
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.LOCAL_FILE_PATH.getName()) != null ? values.getAsString(MediaInfo.Columns.LOCAL_FILE_PATH.getName()) : "");
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.SHA1_HASH.getName()) != null ? values.getAsString(MediaInfo.Columns.SHA1_HASH.getName()) : "");
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.NO_MEDIA_FILES.getName()));

        // MEDIA_ALBUM through MEDIA_PLAY_ORDER_DES, at positions 35 to 39, are bound as strings.
        // getAsString turns a non-string value into its toString form, so an Integer popularity of
        // 7 is stored as "7".
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.MEDIA_ALBUM.getName()) != null ? values.getAsString(MediaInfo.Columns.MEDIA_ALBUM.getName()) : "");
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.MEDIA_COVER.getName()) != null ? values.getAsString(MediaInfo.Columns.MEDIA_COVER.getName()) : "");
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.MEDIA_ARTISTS.getName()) != null ? values.getAsString(MediaInfo.Columns.MEDIA_ARTISTS.getName()) : "");
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.MEDIA_POPULARITY.getName()) != null ? values.getAsString(MediaInfo.Columns.MEDIA_POPULARITY.getName()) : "");
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.MEDIA_PLAY_ORDER_DES.getName()) != null ? values.getAsString(MediaInfo.Columns.MEDIA_PLAY_ORDER_DES.getName()) : "");
        // The real columns DURATION and MEDIA_REPLAY_GAIN are read through getAsDouble, so
        // fractions such as 12.5 are kept.
        statement.bindDouble(index++, values.getAsDouble(MediaInfo.Columns.MEDIA_REPLAY_GAIN.getName()));

        // MEDIA_PEAK at position 41 is read as a Double as well, so its key must be present just
        // like the long-valued columns.
        statement.bindDouble(index++, values.getAsDouble(MediaInfo.Columns.MEDIA_PEAK.getName()));
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.IS_EXPLICIT.getName()));
        // DESCRIPTION at 43 falls back to "" like the other text columns.
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.DESCRIPTION.getName()) != null ? values.getAsString(MediaInfo.Columns.DESCRIPTION.getName()) : "");
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.IS_USEAUDIO.getName()));

        // IS_LIVEOVERRIDE at 45 is followed by Url at 46 and LAST_UPDATED_RATING_TIME at 47, and
        // that rating time is stored as text.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.IS_LIVEOVERRIDE.getName()));
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.Url.getName()) != null ? values.getAsString(MediaInfo.Columns.Url.getName()) : "");
        statement.bindString(index++, values.getAsString(MediaInfo.Columns.LAST_UPDATED_RATING_TIME.getName()) != null ? values.getAsString(MediaInfo.Columns.LAST_UPDATED_RATING_TIME.getName()) : "");
        // IS_FIRST_CALL takes the final position, 48, leaving index at 49, which is not used
        // afterward. A new column needs a bind added here and a name and placeholder added to the
        // INSERT at the same relative position.
        statement.bindLong(index++, values.getAsLong(MediaInfo.Columns.IS_FIRST_CALL.getName()));

    }
}
