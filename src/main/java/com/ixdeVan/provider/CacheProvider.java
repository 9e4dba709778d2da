/*
 * Content provider that exposes the cache database's docs table under one authority and path,
 * doing all its work through a CacheDbHelper created in onCreate. Each operation first matches the
 * URI; an unmatched URI is logged and gives null or 0. bulkInsert is the only operation here that
 * adds rows. When one of its inserts throws, it updates the existing row with the same comp_id
 * instead.
 */
package com.ixdeVan.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.ixdeVan.utility.Def;

public class CacheProvider extends ContentProvider {

    private final static String LOG_TAG = "CacheProvider";
    private CacheDbHelper mCacheDbHelper;

    /**
     * Only the path docs under this authority matches, mapping to Def.CACHE.TB_DOCS_CODE.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        mUriMatcher.addURI(
                "com.ixdeVan.provider.CacheProvider",
                "docs",
                Def.CACHE.TB_DOCS_CODE);
    }

    /**
     * Counts only the rows actually inserted. A value set that makes insertOrThrow throw, for
     * example on a repeated comp_id, is written by update on its comp_id and not counted; three
     * sets, one with an existing comp_id, return 2.
     */
    @Override
    public int bulkInsert (Uri uri, ContentValues[] values) { // support bulk-inserting
        int match = mUriMatcher.match(uri);
        int counter = 0;

        switch (match) {
            case Def.CACHE.TB_DOCS_CODE: // docs
                for (ContentValues cv : values) {
                    try {
                        // Each row is its own statement with no enclosing transaction, so earlier
                        // rows stay when a later one fails.
                        long id = mCacheDbHelper.getWritableDatabase().insertOrThrow(
                                "docs", null, cv
                        );
                        if (id != -1)
                            counter++;
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Log.w(LOG_TAG, "INSERT failed: value = " + cv);
                        // Goes through this provider's update, so the same URI match applies; its
                        // returned count is ignored.
                        update(uri, cv, "comp_id= ?", new String[]{cv.getAsString("comp_id")});
                    }
                }
                break;
            default:
                Log.w(LOG_TAG, "Undefined URI");
                break;
        }

        return counter;
    }

    @Override
    public int delete (Uri uri, String selection, String[] selectionArgs)
    {
        int match = mUriMatcher.match(uri);
        int number = 0;

        switch (match)
        {
            case Def.CACHE.TB_DOCS_CODE: // docs
                number = mCacheDbHelper.getWritableDatabase().delete(
                        "docs",
                        selection,
                        selectionArgs
                );
                break;

            default:
                Log.w(LOG_TAG, "Undefined URI");
                break;
        }

        return number;
    }

    @Override
    public String getType (Uri uri) {
        return null;
    }

    /**
     * Matches the URI but writes nothing and returns null even for docs; rows are added only
     * through bulkInsert.
     */
    @Override
    public Uri insert (Uri uri, ContentValues values) {
        int match = mUriMatcher.match(uri);
        Uri id = null;

        switch (match)
        {
            case Def.CACHE.TB_DOCS_CODE: // docs
                break;

            default:
                Log.w(LOG_TAG, "Undefined URI");
                break;
        }

        return id;
    }

    /**
     * Only builds the helper; the database file is created or upgraded on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate () {
        mCacheDbHelper = new CacheDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mUriMatcher.match(uri);
        Cursor cursor = null;

        switch (match)
        {
            case Def.CACHE.TB_DOCS_CODE: // docs
                cursor = mCacheDbHelper.getReadableDatabase().query(
                        "docs",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            default:
                Log.w(LOG_TAG, "Undefined URI");
                break;
        }

        return cursor;
    }

    @Override
    public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = mUriMatcher.match(uri);
        int number = 0;

        switch (match)
        {
            case Def.CACHE.TB_DOCS_CODE: // docs
                number = mCacheDbHelper.getWritableDatabase().update(
                        "docs",
                        values,
                        selection,
                        selectionArgs
                );
                break;

            default:
                Log.w(LOG_TAG, "Undefined URI");
                break;
        }

        return number;
    }
}
