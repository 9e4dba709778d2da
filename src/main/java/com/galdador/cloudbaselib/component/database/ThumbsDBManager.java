/*
 * Collects as constants the SQL that creates three thumbnail tables and their indexes, for whoever
 * opens the database to run. Each table maps an autoincrement id to a thumb_path and a
 * last_modified stamp that defaults to 0. The local table is looked up by local_id_long and
 * local_id, the cloud table by cloud_id, and the origin table by cloud_origin_id.
 */
package com.galdador.cloudbaselib.component.database;

/**
 * Schema of the thumbnail tables (what ThumbnailProvider creates): one table of thumbnails of
 * local files, one of cloud files, and one of the cloud files' originals.
 */
public class ThumbsDBManager {

    public static class DBThumbs {
        public static final String COL_ID = "_id";
        public static final String COL_LOCAL_ID_LONG = "local_id_long";
        public static final String COL_LOCAL_ID = "local_id";
        public static final String COL_CLOUD_ID = "cloud_id";
        public static final String COL_CLOUD_ORIGIN_ID = "cloud_origin_id";
        public static final String COL_THUMB_PATH = "thumb_path";
        public static final String COL_LAST_MODIFIED = "last_modified";

        public static final String TABLE_DOCS = "DBThumbs_docs";
        public static final String TABLE_DOCS_CLOUD = "DBThumbs_docscloud";
        public static final String TABLE_DOCS_CLOUD_ORIGIN = "DBThumbs_docscloud_origin";

        /**
         * IF NOT EXISTS lets these statements run on every open without failing on a database that
         * already has the tables.
         */
        public static final String CREATE_TABLE_SQL_DOCS = "CREATE TABLE IF NOT EXISTS " + TABLE_DOCS + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_LOCAL_ID_LONG + " INTEGER, "
                + COL_LOCAL_ID + " TEXT, "
                + COL_THUMB_PATH + " TEXT, "
                + COL_LAST_MODIFIED + " INTEGER DEFAULT 0);";

        public static final String CREATE_TABLE_SQL_DOCS_CLOUD = "CREATE TABLE IF NOT EXISTS " + TABLE_DOCS_CLOUD + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_CLOUD_ID + " TEXT, "
                + COL_THUMB_PATH + " TEXT, "
                + COL_LAST_MODIFIED + " INTEGER DEFAULT 0);";

        public static final String CREATE_TABLE_SQL_DOCS_CLOUD_ORIGIN = "CREATE TABLE IF NOT EXISTS " + TABLE_DOCS_CLOUD_ORIGIN + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_CLOUD_ORIGIN_ID + " TEXT, "
                + COL_THUMB_PATH + " TEXT, "
                + COL_LAST_MODIFIED + " INTEGER DEFAULT 0);";

        /**
         * Each index helper takes the table as an argument, so the caller must pair it with a
         * table that has the column, e.g. createIndexLocalID(TABLE_DOCS); the cloud tables have no
         * local columns, and the statement fails there.
         */
        public static String createIndexLocalIDLong(String table) {
            return createIndex(table, COL_LOCAL_ID_LONG);
        }

        public static String createIndexLocalID(String table) {
            return createIndex(table, COL_LOCAL_ID);
        }

        public static String createIndexCloudID(String table) {
            return createIndex(table, COL_CLOUD_ID);
        }

        public static String createIndexCloudOriginID(String table) {
            return createIndex(table, COL_CLOUD_ORIGIN_ID);
        }

        /**
         * The index name joins table and column, e.g. table DBThumbs_docs and column local_id give
         * idx_DBThumbs_docs_local_id, so each pair gets its own name and IF NOT EXISTS skips an
         * index that already exists.
         */
        private static String createIndex(String table, String column) {
            return "CREATE INDEX IF NOT EXISTS idx_" + table + "_" + column + " ON " + table + " (" + column + ");";
        }
    }
}
