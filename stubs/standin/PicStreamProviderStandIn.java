/*
 * Stand-in for the photo app's provider (com.galdador.c5photo, authority
 * "com.galdador.c5photo.provider.CloudMediaProvider"): the app whose PicStream tables
 * PicStreamDBManager reads and cleans. It keeps them in an in-memory SQLite database: the
 * picstream_index_table (one row per user naming that user's content table) and the content tables,
 * each created when an index row naming it is inserted, as the photo app's sync does. A URI's path is
 * the table; with the sort order PicStreamDBManager.MAGIC_DROP_TABLE a query runs its selection as SQL.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galdador.cloudbaselib.component.database.PicStreamDBManager;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager.PicStreamIndexTable;

import org.robolectric.Robolectric;

public class PicStreamProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a new stand-in for PicStreamDBManager.AUTHORITY and returns it. */
    public static PicStreamProviderStandIn register() {
        return Robolectric.buildContentProvider(PicStreamProviderStandIn.class).create(PicStreamDBManager.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL(PicStreamIndexTable.CREATE_TABLE_SQL);
        return true;
    }

    private static String table(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (PicStreamDBManager.MAGIC_DROP_TABLE.equals(sortOrder)) {
            db.execSQL(selection);
            return null;
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (PicStreamIndexTable.TABLE_NAME.equals(table)) {
            String contentTable = values.getAsString(PicStreamIndexTable.PicStreamIndexTableColumns.MEDIA_TABLE);
            db.execSQL(PicStreamDBManager.PicStreamContentTable.getCreateTableString(contentTable));
        }
        long id = db.insertOrThrow(table, null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("PicStreamDBManager does not update");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
