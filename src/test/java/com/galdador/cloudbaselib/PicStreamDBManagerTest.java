/*
 * Runs PicStreamDBManager's static helpers against a registered photo provider, with a CCD service
 * signed in through the SDK client. The content table's URI is resolved through an index-table row
 * keyed by the signed-in user's id. For that reason the test first sees no URI, then inserts the
 * index row and expects one. It then bulk-inserts photos, deletes by id, and cleans the database,
 * which removes both the index row and the table. It ends by checking the sync request sent to the
 * photo app's service.
 */
package com.galdador.cloudbaselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CcdiClientCallsTest;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager.PicStreamContentTable.PicStreamContentTableColumns;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager.PicStreamIndexTable.PicStreamIndexTableColumns;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CcdServiceStandIn;
import standin.PicStreamProviderStandIn;

/** PicStreamDBManager against the photo app's provider, for the user the CCD signed in. */
@RunWith(RobolectricTestRunner.class)
public class PicStreamDBManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void findsRemovesAndCleansTheSignedInUsersTable() throws Exception {
        // The provider is registered before sign-in, so every PicStreamDBManager call below
        // reaches it.
        PicStreamProviderStandIn.register();
        CcdiClient client = CcdiClientCallsTest.bindAndSignIn(app, CcdServiceStandIn.register(app));
        ContentResolver cr = app.getContentResolver();
        assertNull(PicStreamDBManager.getContentTableUri(app)); // the photo app has not synced yet

        String table = PicStreamDBManager.PicStreamContentTable.TABLE_NAME_PREFIX + client.getUserId();
        ContentValues index = new ContentValues();
        index.put(PicStreamIndexTableColumns.USER_ID, client.getUserId());
        index.put(PicStreamIndexTableColumns.MEDIA_TABLE, table);
        cr.insert(PicStreamDBManager.PICSTREAM_MEDIA_TABLE_URI, index);
        Uri uri = PicStreamDBManager.getContentTableUri(app);
        assertEquals("content://" + PicStreamDBManager.AUTHORITY + "/" + table, String.valueOf(uri));

        ContentValues[] photos = new ContentValues[3];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = new ContentValues();
            photos[i].put(PicStreamContentTableColumns.ID, i + 1);
            photos[i].put(PicStreamContentTableColumns.TITLE, "p" + (i + 1) + ".jpg");
        }
        assertEquals(3, cr.bulkInsert(uri, photos));
        // Ids 1 and 3 out of 1 to 3 are removed, leaving only id 2, so the query returns the
        // single title p2.jpg.
        PicStreamDBManager.removeDBItem(app, uri, new ArrayList<>(Arrays.asList(1L, 3L)));
        try (Cursor c = cr.query(uri, new String[] {PicStreamContentTableColumns.TITLE}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("p2.jpg", c.getString(0));
        }

        // Cleaning deletes the index row, so the URI lookup is null again, and drops the table, so
        // querying the old URI throws.
        PicStreamDBManager.cleanPicStreamDB(app);
        assertNull(PicStreamDBManager.getContentTableUri(app));
        assertThrows(SQLiteException.class, () -> cr.query(uri, null, null, null, null)); // dropped

        // Clearing the started-service queue makes the next entry the sync request alone.
        shadowOf(app).clearStartedServices(); // the SDK started the CCD service
        PicStreamDBManager.startSyncPicStreamDB(app);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals("com.galdador.c5photo.CLOUDMEDIASYNCSERVICE", sync.getAction());
        // The request goes to the photo sync action with EXTRA_SYNC_ACTION 2; the default of 0
        // makes a missing extra fail.
        assertEquals(2, sync.getIntExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", 0));
    }
}
