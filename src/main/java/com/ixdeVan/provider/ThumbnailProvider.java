/*
 * Exposes three SQLite thumbnail tables to other components through content URIs. attachInfo
 * creates the database helper and registers two URI patterns per table: a directory path and a
 * "/#" item path. Each pattern's UriMatcher code is its index in mMappings, so query, insert,
 * update, delete and getType can turn a URI straight into a table name and MIME subtype. The four
 * data methods are synchronized on the provider. Each catches and logs SQLException instead of
 * passing it on. Changes are reported to observers of the URI, and query cursors watch that same
 * URI.
 */
package com.ixdeVan.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galdador.cloudbaselib.component.database.ThumbsDBManager;

import java.util.ArrayList;

public class ThumbnailProvider extends ContentProvider
{
    private final static String TAG = "ThumbnailProvider";

    private final static String DATABASE_NAME = "ThumbsDatabases";

    private String mCurrentDBPath = null;
    private Context mContext = null;

    private ThumbsDatabase mDb = null;
    /**
     * Entry i describes the URI registered in mUriMatcher with code i; only addMapping adds to
     * both, which keeps the indices aligned.
     */
    private final ArrayList<Mapping> mMappings = new ArrayList<Mapping>();
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * One registered URI pattern: the table it reaches, the MIME subtype reported for it, and
     * hasId, which is true for the "/#" item form. getType reads hasId to pick item or dir, and
     * insert refuses mappings where it is true.
     */
    private static final class Mapping
    {

        public boolean hasId;
        public String mimeSubtype;
        public String tablename;

        public Mapping(String tablename, String mimeSubtype, boolean hasId)
        {
            this.tablename = tablename;
            this.mimeSubtype = mimeSubtype;
            this.hasId = hasId;
        }
    }

    private class ThumbsDatabase extends SQLiteOpenHelper
    {
        private final static int CURRENT_DB_VERSION = 1;

        @SuppressWarnings("unused")
        private final static String SINGLE_TABLE_NAME = "DBThumbs";
        private String mDBFilePath;

        public ThumbsDatabase(Context context, String currentAccountName) {
            // The database file name is the account-name prefix followed by "ThumbsDatabases", at
            // schema version 1.
            super(context, currentAccountName + DATABASE_NAME, null, CURRENT_DB_VERSION);
            mDBFilePath = currentAccountName + DATABASE_NAME;
        }

        /**
         * onCreate calls createTables first, so the tables exist when these index statements run.
         */
        private void createIndex(SQLiteDatabase db)
        {
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexLocalIDLong("DBThumbs_docs"));
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexLocalID("DBThumbs_docs"));
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexCloudID("DBThumbs_docscloud"));
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexCloudOriginID("DBThumbs_docscloud_origin"));
        }

        private void createTables(SQLiteDatabase db)
        {
            db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_DOCS);
            db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_DOCS_CLOUD);
            db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_DOCS_CLOUD_ORIGIN);
        }

        /**
         * SQLiteOpenHelper calls this only when the database file does not exist yet, on the first
         * getReadableDatabase or getWritableDatabase call.
         */
        public void onCreate(SQLiteDatabase db)
        {
            createTables(db);
            createIndex(db);
        }

        /**
         * This runs only when CURRENT_DB_VERSION is raised above the version stored in an existing
         * file, and it makes no schema change.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    /**
     * constructor
     */
    public ThumbnailProvider()
    {
        
    }

    /**
     * super.attachInfo runs the provider's onCreate, and getContext is set only after it returns,
     * so all setup happens here after that call. Building the helper does not open the database
     * file.
     */
    public void attachInfo(Context context, ProviderInfo providerinfo)
    {
        super.attachInfo(context, providerinfo);
        mContext = getContext();
        // An empty prefix makes the database file name exactly "ThumbsDatabases".
        mCurrentDBPath = "";
        mDb = new ThumbsDatabase(mContext, mCurrentDBPath);
        // Each call registers two match codes, so these three calls give codes 0 and 1 for
        // DBThumbs_docs, 2 and 3 for DBThumbs_docscloud, and 4 and 5 for
        // DBThumbs_docscloud_origin.
        addMapping("com.ixdeVan.ThumbnailProvider", "DBThumbs_docs", "vnd.com.cursor.MyProvider.DBThumbs_docs", "DBThumbs_docs");
        addMapping("com.ixdeVan.ThumbnailProvider", "DBThumbs_docscloud", "vnd.com.cursor.MyProvider.DBThumbs_docscloud", "DBThumbs_docscloud");
        addMapping("com.ixdeVan.ThumbnailProvider", "DBThumbs_docscloud_origin", "vnd.com.cursor.MyProvider.DBThumbs_docscloud_origin", "DBThumbs_docscloud_origin");
    }

    public synchronized int delete(Uri uri, String selection, String selectionArgs[])
    {
        int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid URI: ").append(uri).toString());
        // The match code doubles as the index into mMappings, so directory and item URIs both
        // reach the same table.
        Mapping mapping = mMappings.get(match);
        String tableName = mapping.tablename;
        SQLiteDatabase db = mDb.getWritableDatabase();
        int result = 0;
        try
        {
            // If this throws SQLException, result stays 0 and the caller sees zero rows deleted.
            result = db.delete(tableName, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "delete SQLException! uri = " + uri);
            e.printStackTrace();
        }
        // Observers are notified even when no row was deleted or the delete failed.
        notifyChange(uri);
        return result;
    }

    public String getType(Uri uri)
    {
        int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid URI: ").append(uri).toString());
        Mapping mapping = mMappings.get(match);
        String type;
        if (mapping.hasId)
            type = "vnd.android.cursor.item";
        else
            type = "vnd.android.cursor.dir";
        return type + "/" + mapping.mimeSubtype;
    }

    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        int match = mUriMatcher.match(uri);
        Mapping mapping = null;
        if(match != UriMatcher.NO_MATCH)
            mapping = mMappings.get(match);
        // Only directory URIs are accepted; an item URI such as .../DBThumbs_docs/5 is rejected
        // like an unknown one.
        if(mapping == null || mapping.hasId)
            throw new IllegalArgumentException("Invalid URI: " + uri);
        String tableName = mapping.tablename;
        SQLiteDatabase db = mDb.getWritableDatabase();
        long rowId = -1;
        try
        {
            // SQLiteDatabase.insert reports its own failures by returning -1, and a SQLException
            // caught below leaves rowId at -1 too.
            rowId = db.insert(tableName, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
            e.printStackTrace();
        }
        Uri result = null;
        // On failure the method returns null and sends no notification. For example, inserting
        // into .../DBThumbs_docs and getting row 7 notifies .../DBThumbs_docs and returns
        // .../DBThumbs_docs/7.
        if(rowId > 0L)
        {
            notifyChange(uri);
            result = ContentUris.withAppendedId(uri, rowId);
        }
        return result;
    }

    private final void notifyChange(Uri uri)
    {
        // A null observer means no registered observer is excluded from the change notice.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * The database is not opened here; the helper opens it lazily on the first query or write.
     */
    public boolean onCreate()
    {
        return true;
    }

    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        int match = mUriMatcher.match(uri);
        if(match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Invalid URI: " + uri);
        Mapping mapping = mMappings.get(match);
        String tableName = mapping.tablename;
        // No grouping or having clause is passed, so the result is a plain filtered and sorted
        // table read.
        SQLiteDatabase db = mDb.getReadableDatabase();
        Cursor cursor = null;
            try {
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            } catch (SQLException e) {
                Log.e(TAG, "query SQLException! uri = " + uri);
                e.printStackTrace();
            }
        // The cursor is null if the query threw. A non-null cursor is tied to the request URI, so
        // a later notifyChange on that URI alerts its users.
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    public synchronized int update(Uri uri, ContentValues values, String selection, String selectionArgs[])
    {
        int match = mUriMatcher.match(uri);
        if(match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Invalid URI: " + uri);
        Mapping mapping = mMappings.get(match);
        String tableName = mapping.tablename;
        SQLiteDatabase db = mDb.getWritableDatabase();
        int result = 0;
            try
            {
                // As in delete, a SQLException leaves result at 0, and observers are still
                // notified below.
                result = db.update(tableName, values, selection, selectionArgs);
            } catch (SQLException e) {
                Log.e(TAG, "update SQLException! uri = " + uri);
                e.printStackTrace();
            }
        notifyChange(uri);
        return result;
    }

    /**
     * Adds a directory entry and then a "/#" item entry, which matches one numeric path segment.
     * Each takes mMappings.size() as its code just before its Mapping is appended. On the first
     * call the codes are 0 for the directory and 1 for the item.
     */
    public void addMapping(String authority, String path, String mimeSubtype, String tablename)
    {
        mUriMatcher.addURI(authority, path, mMappings.size());
        mMappings.add(new Mapping(tablename, mimeSubtype, false));
        mUriMatcher.addURI(authority, path + "/#", mMappings.size());
        mMappings.add(new Mapping(tablename, mimeSubtype, true));
    }
}
