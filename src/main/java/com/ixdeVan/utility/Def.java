/*
 * Shared constants for the app's document features. They cover preference keys, handler message
 * codes, document categories and sort orders, broadcast actions and intent extra keys, the cache
 * database schema and its migration SQL, status codes and menu item ids. Related values are
 * grouped in nested final classes that hold only compile-time constants, so callers read them as,
 * for example, Def.CACHE.DOCS_URI without creating any instance.
 */
package com.ixdeVan.utility;

public class Def {
    /**
     * The private constructor keeps Def from being instantiated, so it serves only as a namespace
     * for constants.
     */
    private Def() {};
    
    /**
     * The product is computed in int arithmetic and then widened to long: 100 * 1048576 =
     * 104,857,600 bytes. That is well below Integer.MAX_VALUE, so the multiplication does not
     * overflow.
     */
    public static final long cacheMaxSize = 100 * 1048576; // 100 MB in bytes
    
    public static final String PREFERENCE_ACER_DOCS_SIGNED_IN = "PREFERENCE_ACER_DOCS_SIGNED_IN";
    public static final String PREFERENCE_LAST_VIEW_PAGE = "PREFERENCE_LAST_VIEW_PAGE";
    public static final String PREFERENCE_SHOW_GUIDE_ACTIVITY = "preference_show_guide_activity";
    public static final String PREFERENCE_FIRST_SIGNIN_DOCS = "preference_first_signin_docs";
    /**
     * The value stored under this key is one of SORTING_TYPE_DATE (0) or SORTING_TYPE_NAME (1).
     * That numbering differs from DOCS.SORTING_BY_NAME (1) and DOCS.SORTING_BY_DATE (2), so values
     * from the two sets cannot be used in place of each other.
     */
    public static final String PREFERENCE_SORTING_TYPE = "PREFERENCE_SORTING_TYPE";
    public static final int SORTING_TYPE_DATE = 0;
    public static final int SORTING_TYPE_NAME = 1;
    
    public static final String PREFERENCE_IS_UPLOADING = "preference_is_uploading";
    
    /**
     * Handler message codes, numbered 1 to 14 with each value distinct, so one handler can branch
     * on the message code without ambiguity. Any new code needs an unused number.
     */
    public final class MSG{
        public static final int QUERY_CACHE_COMPLETED = 1;
        public static final int QUERY_CLOUD_COMPLETED = 2;
        public static final int QUERY_CONFLICT_COMPLETED = 3;
        public static final int DOWNLOAD_COMPLETED = 4;
        public static final int DOWNLOAD_PROGRESS = 5;
        public static final int DELETE_COMPLETED = 6;
        public static final int SEARCH_TITLE_COMPLETED = 7;
        public static final int INFO_PANEL_TIMEOUT = 8;
        public static final int UPDATE_INFO_PANEL = 9;
        public static final int REFRESH_UI_LIST = 10;
        public static final int SOCKET_TIMEOUT = 11;
        public static final int LOCAL_HTTP_INFO_ERROR = 12;
        public static final int RETRY_QUERY_DOCS = 13;
        public static final int BIND_CCD_SERVICE = 14;
    }
    
    public final class DOCS{
        /**
         * CATEGORY_UNKNOWN is 0, the same as the DEFAULT 0 of the category column in
         * CREATE_DOCS_TABLE, so a row inserted without a category counts as unknown.
         */
        public static final int CATEGORY_UNKNOWN = 0;
        public static final int CATEGORY_DOCUMENT = 1;
        public static final int CATEGORY_PRESENTATION = 2;
        public static final int CATEGORY_SPREADSHEET = 3;
        
        public static final int SORTING_BY_NAME = 1;
        public static final int SORTING_BY_DATE = 2;

        public static final int ORDER_ASC = 1;
        public static final int ORDER_DESC = 2;
    }
    
    public final class ACTION {
        public static final String DOCS_DATASET_CONTENT_CHANGED = "com.galdador.ccd.action.ACTION_DOCS_DATASET_CONTENT_CHANGE";
        public static final String ACERCLOUD_ACCOUNT_REMOVED = "com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT";
        /**
         * Unlike the other actions, this one holds the platform's own account-change broadcast
         * action rather than an app-defined string.
         */
        public static final String ACERCLOUD_ACCOUNT_CHANGED = "android.accounts.LOGIN_ACCOUNTS_CHANGED";
        /**
         * This holds the same string as the top-level ACTION_DOCS_ENGINE_STATE_CHANGE, so an
         * intent filter built from either constant matches the same broadcast.
         */
        public static final String DOCS_ENGINE_STATE_CHANGED = "com.galdador.ccd.action.ACTION_DOCS_ENGINE_STATE_CHANGE";
        /**
         * This holds the same string as the top-level ACTION_DOCS_DATASET_COMPLETION.
         */
        public static final String DOCS_UPLOAD_COMPLETED = "com.galdador.ccd.action.ACTION_DOCS_DATASET_COMPLETION";
    }
    
    public final class INTENT {
        public static final String DOCS = "docs";
        public static final String CATEGORY = "category";
    }
    
    public final class CACHE {
        // Database
        public static final String DB_CACHE = "cache.db";
        public static final String DB_CACHE_AUTHORITY = "com.ixdeVan.provider.CacheProvider";
        /**
         * Raising this version signals that the docs table schema has changed. The RENAME, COPY
         * and DROP statements below are the SQL available for carrying existing rows into the new
         * schema.
         */
        public static final int DB_VERSION = 2;
        
        public static final String TB_DOCS = "docs";
        public static final String TB_DOCS_TEMP = "docs_temp";
        
        public static final String DOCS_URI = "content://" + DB_CACHE_AUTHORITY + "/" + TB_DOCS;
        // URI Matcher return number
        public static final int TB_DOCS_CODE = 1;
        
        // Columns name
        public static final String COL_COMP_ID = "comp_id";
        /**
         * Column names shared by CREATE_DOCS_TABLE and any query against the table. comp_id is
         * declared UNIQUE NOT NULL, so inserting a second row with the same comp_id fails under
         * SQLite's default conflict handling.
         */
        public static final String COL_CATEGORY = "category";
        public static final String COL_TYPE = "type";
        public static final String COL_NAME = "name";
        public static final String COL_PATH = "path";
        public static final String COL_TITLE = "title";
        public static final String COL_EXTENSION = "extension";
        public static final String COL_VERSION = "version";
        public static final String COL_REVISION = "revision";
        public static final String COL_NUM_OF_REVISION = "num_of_revision";
        public static final String COL_SIZE = "size";
        public static final String COL_PREVIEW_URI = "preview_uri";
        public static final String COL_DOWNLOAD_URL = "download_url";
        public static final String COL_DOWNLOAD_PATH = "download_path";
        public static final String COL_IS_DOWNLOADED = "is_downloaded";
        public static final String COL_DOWNLOAD_FILE_TIME = "download_file_time";
        public static final String COL_ORIGIN_DEVICE = "origin_device";
        public static final String COL_ORIGIN_DEVICE_NAME = "origin_device_name";
        public static final String COL_UPDATE_DEVICE = "update_device";
        public static final String COL_DATETIME = "datetime";
        public static final String COL_LAST_CHANGED = "last_changed";
        
        // Create table SQL
        public static final String CREATE_DOCS_TABLE =  "CREATE TABLE IF NOT EXISTS " + TB_DOCS + "( "
                                                        + COL_COMP_ID + " TEXT UNIQUE NOT NULL, "
                                                        + COL_CATEGORY + " INTEGER DEFAULT 0, "
                                                        + COL_TYPE + " TEXT NOT NULL, "
                                                        + COL_NAME + " TEXT NOT NULL, "
                                                        + COL_PATH + " TEXT NOT NULL, "
                                                        + COL_TITLE + " TEXT NOT NULL, "
                                                        + COL_EXTENSION + " TEXT NOT NULL, "
                                                        + COL_VERSION + " INTEGER DEFAULT 0, "
                                                        + COL_NUM_OF_REVISION + " INTEGER DEFAULT 0, "
                                                        + COL_REVISION + " INTEGER DEFAULT 0, "                                                        
                                                        + COL_SIZE + " INTEGER DEFAULT 0, "
                                                        + COL_PREVIEW_URI + " TEXT, "
                                                        + COL_DOWNLOAD_URL + " TEXT, "
                                                        + COL_DOWNLOAD_PATH + " TEXT, "
                                                        + COL_IS_DOWNLOADED + " INTEGER DEFAULT 0, "
                                                        + COL_DOWNLOAD_FILE_TIME + " INTEGER DEFAULT 0, "
                                                        + COL_ORIGIN_DEVICE + " INTEGER, "
                                                        + COL_ORIGIN_DEVICE_NAME + " TEXT, "
                                                        + COL_UPDATE_DEVICE + " INTEGER, "
                                                        + COL_DATETIME + " TEXT NOT NULL, "
                                                        + COL_LAST_CHANGED + " INTEGER"
                                                        + " );";
        
        /**
         * These statements only work in one order: rename docs to docs_temp, run
         * CREATE_DOCS_TABLE, copy the rows, then drop docs_temp. The copy uses SELECT *, which
         * matches columns by position, so the new table must have the same number of columns in
         * the same order as the old one. Note that num_of_revision comes before revision in the
         * CREATE statement.
         */
        public static final String RENAME_DOCS_TABLE = "ALTER TABLE " + TB_DOCS + " RENAME TO " + TB_DOCS_TEMP + ";";
        
        public static final String COPY_DOCS_TABLE_FROM_TEMP = "INSERT INTO " + TB_DOCS + " SELECT * FROM " + TB_DOCS_TEMP + ";";
        
        public static final String DROP_DOCS_TEMP_TABLE = "DROP TABLE " + TB_DOCS_TEMP + ";";
        
    }
    
    /**
     * Result codes for a cloud list query. SUCCESS is 0, and UNKNOWN_ERROR is the only negative
     * value.
     */
    public final class QueryCloudListStatus {
        public static final int SUCCESS = 0;
        public static final int NETWORK_ERROR = 1;
        public static final int NETWORK_LIMITED = 2;
        public static final int SERVER_ERROR = 3;
        public static final int UNKNOWN_ERROR = -1;
    }
    
    /**
     * Current activity state for a document: idle, uploading or downloading.
     */
    public final class Status{
        public static final int NORMAL = 0;
        public static final int UPLOADING = 1;
        public static final int DOWNLOADING = 2;
    }
    
    /**
     * Download outcomes: 0 means success, and every nonzero value names a distinct failure or a
     * cancellation.
     */
    public final class DownloadStatus{
        public static final int SUCCESS = 0;
        public static final int PATH_ERROR = 1;
        public static final int SPACE_NOT_ENOUGH = 2;
        public static final int HTTP_CLIENT_ERROR = 3;
        public static final int LOCAL_HTTP_INFO_ERROR = 4;
        public static final int HTTP_RESPONSE_ERROR = 5;
        public static final int CANCEL = 6;
        public static final int IO_EXCEPTION = 7;
        public static final int EXCEPTION = 8;
    }
    
    /**
     * Menu item ids run from 0 to 11 with no duplicates. Any added item needs a value outside that
     * range to avoid clashing.
     */
    public static final int MENU_ITEM_SEARCH = 0;
    public static final int MENU_ITEM_SELECT_ITEM = 1;
    public static final int MENU_ITEM_SORTBY_NAME = 2;
    public static final int MENU_ITEM_SORTBY_DATE = 3;
    public static final int MENU_ITEM_REFRESH = 4;
    public static final int MENU_ITEM_SETTINGS = 5;
    public static final int MENU_ITEM_SHARE = 6;
    public static final int MENU_ITEM_DELETE = 7;
    public static final int MENU_ITEM_CONFIRM_DELETE = 8;
    public static final int MENU_ITEM_CANCEL_DELETE = 9;
    
    public static final int MENU_ITEM_PROGRESS = 10;
    /**
     * This is the largest id in the set.
     */
    public static final int MENU_ITEM_SHARE_MENU_BEGIN = 11;

    /**
     * These type codes are zero-based. DOCS categories use 1 to 3 for the same three kinds and 0
     * for unknown, so the two sets must not be mixed.
     */
    public static final int TYPE_WORD = 0;
    public static final int TYPE_PPT = 1;
    public static final int TYPE_EXCEL = 2;
    
    /**
     * Same string as ACTION.DOCS_ENGINE_STATE_CHANGED.
     */
    public static final String ACTION_DOCS_ENGINE_STATE_CHANGE = "com.galdador.ccd.action.ACTION_DOCS_ENGINE_STATE_CHANGE";
    public static final String EXTRA_DOCS_ENGINE_STATE = "com.galdador.ccd.extra.EXTRA_DOCS_ENGINE_STATE";
    public static final String ACTION_DOCS_START_MONITOR = "com.galdador.ccd.action.ACTION_DOCS_START_MONITOR";

    /**
     * Same string as ACTION.DOCS_UPLOAD_COMPLETED.
     */
    public static final String ACTION_DOCS_DATASET_COMPLETION = "com.galdador.ccd.action.ACTION_DOCS_DATASET_COMPLETION";
    public static final String EXTRA_DOCS_CHANGE_TYPE = "com.galdador.ccd.extra.EXTRA_DOCS_CHANGE_TYPE";
    public static final String EXTRA_DOCS_RESULT = "com.galdador.ccd.extra.EXTRA_DOCS_RESULT";
    
    public static final String EXTRA_APP_TITLE_ID = "com.galdador.aop.extra.EXTRA_APP_TITLE_ID";
    
    public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
    
    /**
     * Extra keys for document intents. The sender and the receiver must use the exact same key
     * string for a value to come through.
     */
    public static final String EXTRA_DOCS_COMP_ID = "com.galdador.ccd.extra.EXTRA_DOCS_COMP_ID";
    public static final String EXTRA_DOCS_DOCUMENT_NAME = "com.galdador.ccd.extra.EXTRA_DOCS_DOCUMENT_NAME";
    public static final String EXTRA_DOCS_MODIFY_TIME = "com.galdador.ccd.extra.EXTRA_DOCS_MODIFY_TIME";
    public static final String EXTRA_DOCS_REVISION = "com.galdador.ccd.extra.EXTRA_DOCS_REVISION";
    public static final String EXTRA_DOCS_CACHE_PATH = "com.galdador.ccd.extra.EXTRA_DOCS_CACHE_PATH";
    public static final String EXTRA_DOCS_FILE_PATH_AND_NAME = "com.galdador.ccd.extra.EXTRA_DOCS_FILE_PATH_AND_NAME";
}
