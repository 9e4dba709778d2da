/*
 * Reads and clears photo-stream data held by a content provider under AUTHORITY. An index table
 * maps each user id to the name of that user's media table, and getContentTableUri turns that name
 * into a provider URI. Callers then pass that URI to removeDBItem or to the bulk insert helper.
 * startSyncPicStreamDB asks the photo app's service to resync, and cleanPicStreamDB drops every
 * media table listed in the index before emptying the index itself.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class PicStreamDBManager {
    private static final String TAG = "PicStreamDBManager";

    public static final String AUTHORITY = "com.galdador.c5photo.provider."
            + "CloudMediaProvider";
    private static final String EXIF_DATE_TAKEN_FORMAT = "yyyy:MM:dd HH:mm:ss";
    private static final String FILE_NAME_DATE_TAKEN_FORMAT = "yyyyMMdd_HHmmss";
    private static final int FILE_NAME_DATE_TAKEN_LENGTH = 15;
    
    public static final Uri PICSTREAM_MEDIA_TABLE_URI = Uri.parse("content://"
            + AUTHORITY + "/picstream_index_table");

    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";

    /**
     * Passed as the sort-order argument in cleanPicStreamDB to make the provider run the selection
     * as a statement.
     */
    public static final String MAGIC_DROP_TABLE = "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15";

    public static class PicStreamContentTable {
        public static final String TABLE_NAME_PREFIX = "picstream";

        /**
         * Returns an empty string for a null or empty name. Otherwise it builds per-user media
         * table DDL where comp_id and object_id are UNIQUE, so SQLite rejects a second row
         * repeating either value.
         */
        public static String getCreateTableString(String tableName) {
            String createSql = "";
            if (tableName != null && tableName.length() > 0) {
                createSql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                        .append(tableName)
                        .append(" (")
                        .append(PicStreamContentTableColumns.ID)
                        .append(" INTEGER PRIMARY KEY, ")
                        .append(PicStreamContentTableColumns.COMP_ID)
                        .append(" TEXT UNIQUE, ")
                        .append(PicStreamContentTableColumns.OBJECT_ID)
                        .append(" TEXT UNIQUE, ")
                        .append(PicStreamContentTableColumns.TITLE)
                        .append(" TEXT, ")
                        .append(PicStreamContentTableColumns.ALBUM_NAME)
                        .append(" TEXT, ")
                        .append(PicStreamContentTableColumns.FILE_SIZE)
                        .append(" INTEGER, ")
                        .append(PicStreamContentTableColumns.DATE_TIME)
                        .append(" INTEGER, ")
                        .append(PicStreamContentTableColumns.FILE_FORMAT)
                        .append(" TEXT, ")
                        .append(PicStreamContentTableColumns.THUMBNAIL_URL)
                        .append(" TEXT, ")
                        .append(PicStreamContentTableColumns.FULL_RESOLUTION_URL)
                        .append(" TEXT, ")
                        .append(PicStreamContentTableColumns.LOW_RESOLUTION_URL)
                        .append(" TEXT, ")
                        .append(PicStreamContentTableColumns.DATE_TIME_UPDATED)
                        .append(" INTEGER, ")
                        .append(PicStreamContentTableColumns.ORIGINAL_DEVICE_ID)
                        .append(" INTEGER,")
                        .append(PicStreamContentTableColumns.LOCAL_COPY_PATH)
                        .append(" TEXT, ")
                        .append(PicStreamContentTableColumns.DIRECTION)
                        .append(" INTEGER DEFAULT 0, ")
                        .append(PicStreamContentTableColumns.STATUS)
                        .append(" INTEGER DEFAULT 33, ")
                        .append(PicStreamContentTableColumns.IS_DELETED)
                        .append(" INTEGER DEFAULT 0, ")
                        .append(PicStreamContentTableColumns.DATE_FILTER)
                        .append(" TEXT")
                        .append(")").toString();
            }
            return createSql;
        }

        public static class PicStreamContentTableColumns {
            public static final String ID = "_id";
            public static final String COMP_ID = "comp_id";
            public static final String OBJECT_ID = "object_id";
            public static final String TITLE = "title";
            public static final String ALBUM_NAME = "album_name";
            public static final String FILE_SIZE = "file_size";
            public static final String DATE_TIME = "date_time";
            public static final String FILE_FORMAT = "file_format";
            public static final String THUMBNAIL_URL = "thumbnail_url";
            public static final String FULL_RESOLUTION_URL = "full_resolution_url";
            public static final String LOW_RESOLUTION_URL = "low_resolution_url";
            public static final String DATE_TIME_UPDATED = "date_time_updated";
            public static final String ORIGINAL_DEVICE_ID = "original_device_id";
            public static final String LOCAL_COPY_PATH = "local_copy_path";
            public static final String DIRECTION = "direction";
            public static final String STATUS = "status";
            public static final String IS_DELETED = "is_deleted";
            public static final String DATE_FILTER = "date_filter";
        }
    }



    public static class PicStreamIndexTable {
        public static final String TABLE_NAME = "picstream_index_table";
        /**
         * Index table DDL: one row per user, naming that user's media table; config defaults to 0,
         * which equals CONFIG_LOWER.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME
                + " ("
                + PicStreamIndexTableColumns.ID
                + " INTEGER PRIMARY KEY, "
                + PicStreamIndexTableColumns.USER_ID
                + " INTEGER, "
                + PicStreamIndexTableColumns.MEDIA_TABLE
                + " TEXT, "
                + PicStreamIndexTableColumns.CONFIG
                + " INTEGER DEFAULT 0, "
                + PicStreamIndexTableColumns.DOWN_PATH
                + " TEXT"
                + ")";

        public static final int CONFIG_LOWER = 0;
        public static final int CONFIG_FULL = 1;
        public static class PicStreamIndexTableColumns {
            public static final String ID = "_id";
            public static final String USER_ID = "user_id";
            public static final String MEDIA_TABLE = "media_table";
            public static final String CONFIG = "config";
            public static final String DOWN_PATH = "down_path";
        }
    }

    /**
     * Reads the stored cloud user id, falling back to -32238L when none is stored; the overload
     * treats that value as invalid and returns null.
     */
    public static Uri getContentTableUri(Context context) {
        long userId = Sys.getCloudPCInfoInGlobalSP(context, "cloud_user_id", -32238L);
        return getContentTableUri(context, userId);
    }

    public static Uri getContentTableUri(Context context, long userId) {
        Uri contentTableUri = null;

        if (userId == -32238L) {
            L.w(TAG, "userId is invalid: " + userId);
        } else {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(PICSTREAM_MEDIA_TABLE_URI,
                    new String[] {PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE},
                    PicStreamIndexTable.PicStreamIndexTableColumns.USER_ID + " =? ",
                    new String[] { String.valueOf(userId) }, null);

            if (null != cursor) {
                try {
                    // Only the first matching row is used if a user id appears more than once.
                    if (cursor.moveToFirst()) {
                        int mediaTableIdx = cursor
                                .getColumnIndex(PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE);
                        String contentTableName = cursor.getString(mediaTableIdx);
                        if (null != contentTableName
                                && contentTableName.length() != 0) {
                            contentTableUri = Uri.parse("content://" + AUTHORITY
                                    + "/" + contentTableName);
                        }
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if reading the column
                    // throws.
                    cursor.close();
                }
            }
        }
        return contentTableUri;
    }

    /**
     * Does nothing for a null argument or an empty list. Otherwise it deletes rows by _id in one
     * call, with the values written inline rather than bound.
     */
    public static void removeDBItem(Context context, Uri contentTableUri,ArrayList<Long> idList) {
        if(context != null && contentTableUri != null &&idList != null&& idList.size()> 0){
            context.getContentResolver().delete(contentTableUri,
                    genWhereInLong(PicStreamDBManager.PicStreamContentTable.PicStreamContentTableColumns.ID, idList),
                    null);
        }
    }
    /**
     * Example: col "_id" with values [3, 7] gives "_id in (3, 7)"; the separator is skipped after
     * the last value.
     */
    private static String genWhereInLong(final String col, final ArrayList<Long> valArray) {
        StringBuilder sbWhere = new StringBuilder();
        sbWhere.append(col)
            .append(" in (");
        final int valCount = valArray.size();
        for (int i = 0; i < valCount; i++) {
            sbWhere.append(String.valueOf(valArray.get(i)));
            if (i != valCount - 1) {
                sbWhere.append(", ");
            }
        }
        sbWhere.append(")");
        return sbWhere.toString();
    }
    /**
     * A count mismatch from bulkInsert is only logged, so callers get no signal that rows were
     * dropped, for example by the UNIQUE columns.
     */
    private static void bulkInsertDB(Context context, Uri uri, ArrayList<ContentValues> cvList) {
        if (uri != null && cvList != null && cvList.size() > 0) {
            final int insertCount = cvList.size();
            int insertedCount = context.getContentResolver().bulkInsert(uri, cvList.toArray(new ContentValues[insertCount]));
            if (insertedCount != insertCount) {
                L.w(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + insertCount
                        + ", actual: " + insertedCount);
            }
        } else {
            L.i(TAG, "fail to bulk insert for bad parameters");
        }
    }


    public static void startSyncPicStreamDB(Context context) {
        if (null != context) {
            Intent intent = new Intent("com.galdador.c5photo.CLOUDMEDIASYNCSERVICE");
            // the photo app's own service; since API 21 a service intent must name its package
            intent.setPackage("com.galdador.c5photo");
            // Passes sync action code 2 under the extra key that the service reads.
            intent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", 2);
            context.startService(intent);
        }
    }

    /**
     * The drops must happen before the index is emptied, because the index is the only source of
     * the per-user table names.
     */
    public static void cleanPicStreamDB(final Context context) {
        if (null == context) {
            L.w(TAG, "cleanPicStreamDB stop for context is null");
        } else {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(PICSTREAM_MEDIA_TABLE_URI, new String[] {
                    PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE
            }, null, null, null);
            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            int mediaTableIdx = cursor.getColumnIndex(PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE);
                            String contentTableName = cursor.getString(mediaTableIdx);
                            // Rows with an empty table name are skipped rather than producing a
                            // malformed DROP statement.
                            if (null != contentTableName && contentTableName.length() != 0) {
                                // The provider runs the selection as SQL when given the magic sort order
                                cr.query(PICSTREAM_MEDIA_TABLE_URI,
                                        null,
                                        String.format(SQL_DROP_TABLE, contentTableName),
                                        null,
                                        MAGIC_DROP_TABLE);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            }
            // Runs even when the query returned no cursor, so the index is emptied even if no
            // table could be dropped.
            cr.delete(PICSTREAM_MEDIA_TABLE_URI, null, null); //clean index table
            L.i(TAG, "end cleanPicStreamDB");
        }
    }

}
