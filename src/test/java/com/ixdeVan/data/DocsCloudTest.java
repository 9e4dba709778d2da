/*
 * Tests CloudDocsManager directly against a local DocsCloudServer, after signing in through a
 * CcdiClient. Results are read from a Handler on the main looper and from the CacheProvider's docs
 * Uri. The tests rely on these message codes: 1 and 2 end the cache and cloud parts of a list
 * load, 4 ends a download, and 9 carries a notice string.
 */
package com.ixdeVan.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galdador.aop.serviceclient.CcdiClient;
import com.ixdeVan.common.FragItemObj.DocsFileStruct;
import com.ixdeVan.utility.DocsFileObserver;
import com.ixdeVan.utility.Utils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CcdServiceStandIn;
import standin.StartApp;
import standin.DocsCloudServer;

/** The docs data side (CloudDocsManager, CloudDocsHttpClient, DocsResponseParser, UploadService, CacheProvider). */
@RunWith(RobolectricTestRunner.class)
public class DocsCloudTest {
    private static final Uri DOCS = Uri.parse("content://com.ixdeVan.provider.CacheProvider/docs");
    /**
     * A fixed device id passed to cloud.put for documents changed elsewhere. It is never linked
     * through the CCD service in this file.
     */
    private static final long PC = 99;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> msgs = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // obtain(m) copies the message because the looper recycles m once handleMessage
            // returns. Keeping m itself would lose what, arg1, arg2 and obj.
            msgs.add(Message.obtain(m));
        }
    };
    private CcdiClient ccd;
    private DocsCloudServer cloud;
    private CloudDocsManager docs;
    private long user;

    @Before
    public void setUp() throws Exception {
        CcdServiceStandIn standIn = CcdServiceStandIn.register(app);
        ccd = new CcdiClient(app);
        // MIN_VALUE means no result yet, because initSDK reports only through its callback.
        AtomicInteger init = new AtomicInteger(Integer.MIN_VALUE);
        ccd.initSDK(init::set, true);
        waitFor(() -> init.get() != Integer.MIN_VALUE);
        assertEquals(0, ccd.createAccount("Ann", "Lee", "ann@example.com", "secret", "US", "en").errCode);
        assertEquals(0, ccd.login("ann@example.com", "secret", true, false));
        // An AccountManager account is added for the same email as the CCD login.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD"));
        user = ccd.getUserId();
        cloud = new DocsCloudServer(tmp.newFolder("cloud"), standIn);
        cloud.start();
        // The manager is built last, once the user is signed in and the server is running.
        docs = new CloudDocsManager(app, ccd, handler);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        assertTrue(StartApp.waitUntil(cond, 10000));
    }

    /** The first message `what` the handler got, taken off the list. */
    private Message await(int what) throws InterruptedException {
        waitFor(() -> msgs.stream().anyMatch(m -> m.what == what));
        // findFirst follows list order, so messages with the same what are taken oldest first.
        // Others stay for later awaits or for notices().
        Message m = msgs.stream().filter(x -> x.what == what).findFirst().get();
        msgs.remove(m);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(Object list) {
        List<String> titles = new ArrayList<>();
        for (DocsFileStruct d : (List<DocsFileStruct>) list) titles.add(d.title);
        return titles;
    }

    private List<String> notices() {
        List<String> notices = new ArrayList<>();
        for (Message m : msgs) if (m.what == 9) notices.add((String) m.obj);
        return notices;
    }

    /** The list after a getDocsList from the cache and the cloud (both tasks done). */
    private List<DocsFileStruct> load(int sort) throws InterruptedException {
        // With false, load waits for message 1 and then 2, and returns 2's obj. The tests that
        // pass true wait only for message 2.
        docs.getDocsList(sort, false);
        await(1);
        @SuppressWarnings("unchecked")
        List<DocsFileStruct> list = (List<DocsFileStruct>) await(2).obj;
        return list;
    }

    private static DocsFileStruct named(List<DocsFileStruct> list, String title) {
        return list.stream().filter(d -> d.title.equals(title)).findFirst().get();
    }

    private File download(DocsFileStruct file) throws InterruptedException {
        docs.downloadFile(file, 0);
        Message done = await(4);
        // arg1 0 marks a good download. The failure cases in shortOrBrokenDownloadFails expect 8.
        assertEquals(0, done.arg1);
        assertTrue(((DocsFileStruct) done.obj).isDownloaded);
        return new File(((DocsFileStruct) done.obj).downloadPath);
    }

    private String column(String name, String column) {
        try (Cursor c = app.getContentResolver().query(DOCS, null, "name = ?", new String[] {name}, null)) {
            // Returns null when no row has that name. removedAndUpdatedInTheCloud uses this to
            // show that the removed document's row is gone.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    @Test
    public void oldTextCacheWithNamesWithoutExtensionIsImported() throws Exception {
        // Builds a metadata.txt with one key="value" line per key for each document. The provider
        // must import it on the first query.
        String[] keys = {"title", "tmpFullpath", "size", "time", "url", "thumbURL", "deviceName", "sortTime",
                "deviceID", "compId", "numOfRevisions", "latestRevisionNum", "latestRevisionUpdateDeviceID"};
        StringBuilder text = new StringBuilder();
        for (String name : new String[] {"/Docs/README", "/Docs/notes."}) {
            for (String key : keys) {
                // Only tmpFullpath and compId carry the path; every other key is "1".
                String value = key.equals("tmpFullpath") || key.equals("compId") ? name : "1";
                text.append(key).append("=\"").append(value).append("\"\n");
            }
        }
        File root = new File(com.ixdeVan.activity.MainActivity.getCacheRootPath());
        root.mkdirs();
        Files.write(new File(root, "metadata.txt").toPath(), text.toString().getBytes());
        try (Cursor c = app.getContentResolver().query(DOCS, new String[] {"title", "extension"}, null, null, "title")) {
            assertEquals(2, c.getCount());
            for (String title : new String[] {"README", "notes"}) {
                c.moveToNext();
                assertEquals(title, c.getString(0));
                // "/Docs/README" and "/Docs/notes." both become titles without a dot and get an
                // empty extension.
                assertEquals("", c.getString(1));
            }
        }
    }

    @Test
    public void listRefreshAndSort() throws Exception {
        cloud.put(user, "/Docs/budget.xlsx", new byte[300], PC, "PC");
        cloud.put(user, "/Docs/plan.docx", new byte[200], PC, "PC");

        // plan is put after budget, so sort 0 lists it first. Sort 1 lists budget before plan.
        assertEquals(Arrays.asList("plan", "budget"), titles(load(0))); // newest first
        // The first load reports one "New updates" notice. The later loads, with the cloud
        // unchanged, report none.
        assertEquals(Arrays.asList("New updates"), notices());
        msgs.clear();
        assertEquals(Arrays.asList("budget", "plan"), titles(load(1)));
        assertEquals(Arrays.asList("plan", "budget"), titles(load(0)));
        assertTrue(notices().isEmpty());

        // The cache provider answers with the cloud's fields; the date is today's, not 1970's.
        assertEquals("1", column("/Docs/plan.docx", "category"));
        assertEquals("plan", column("/Docs/plan.docx", "title"));
        assertEquals("200", column("/Docs/plan.docx", "size"));
        assertEquals("PC", column("/Docs/plan.docx", "origin_device_name"));
        assertTrue(column("/Docs/plan.docx", "datetime")
                .startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        try (Cursor c = app.getContentResolver().query(DOCS, new String[] {"title"},
                "category = ? AND title LIKE ?", new String[] {"3", "%udg%"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void removedAndUpdatedInTheCloud() throws Exception {
        cloud.put(user, "/Docs/plan.docx", "plan".getBytes(), PC, "PC");
        cloud.put(user, "/Docs/budget.xlsx", "budget".getBytes(), PC, "PC");
        cloud.put(user, "/Docs/slides.pptx", "slides".getBytes(), PC, "PC");
        List<DocsFileStruct> list = load(0);
        File plan = download(named(list, "plan"));
        File budget = download(named(list, "budget"));
        msgs.clear();

        cloud.remove(user, "/Docs/slides.pptx");
        cloud.put(user, "/Docs/budget.xlsx", "budget v2".getBytes(), PC, "PC");
        docs.getDocsList(0, true);
        assertEquals(Arrays.asList("budget", "plan"), titles(await(2).obj));
        // One refresh reports both changes, the removal first, then the update.
        assertEquals(Arrays.asList("Items removed: 1", "New updates"), notices());

        // Only the updated document's local copy is dropped.
        assertTrue(plan.exists());
        assertFalse(budget.exists());
        assertEquals("1", column("/Docs/plan.docx", "is_downloaded"));
        assertEquals("0", column("/Docs/budget.xlsx", "is_downloaded"));
        // Replacing budget once in the cloud raises its revision to 2.
        assertEquals("2", column("/Docs/budget.xlsx", "revision"));
        assertNull(column("/Docs/slides.pptx", "title"));
    }

    @Test
    public void editedDownloadIsUploadedAsNewRevision() throws Exception {
        cloud.put(user, "/Docs/plan.docx", "v1".getBytes(), PC, "PC");
        File plan = download(named(load(0), "plan"));
        Files.write(plan.toPath(), "v2 edited".getBytes());
        // The modification time is pushed 5 seconds ahead so the edited copy is newer than the
        // download.
        plan.setLastModified(plan.lastModified() + 5000);

        // The kernel's CLOSE_WRITE, as the observer of the download folder gets it.
        new DocsFileObserver(Utils.getFilesDirectoryPath(app) + "DOCSave", app)
                .onEvent(FileObserver.CLOSE_WRITE, plan.getPath());
        // The upload finishes here, before the cloud's revisions are read.
        StartApp.runStartedUploadService(app);

        List<DocsCloudServer.Revision> revs = cloud.revisions(user, "/Docs/plan.docx");
        assertEquals(1, revs.size());
        assertEquals(2, revs.get(0).revision);
        // The new revision names this device as its updater, which later keeps the local copy.
        assertEquals(ccd.getDeviceId(), revs.get(0).updateDevice);
        assertArrayEquals("v2 edited".getBytes(), Files.readAllBytes(revs.get(0).file.toPath()));

        // Updated from this device: the local copy stays.
        msgs.clear();
        docs.getDocsList(0, true);
        await(2);
        assertEquals(Arrays.asList("New updates"), notices());
        // This contrasts with removedAndUpdatedInTheCloud, where an update from PC dropped the
        // local copy.
        assertTrue(plan.exists());
        assertEquals("1", column("/Docs/plan.docx", "is_downloaded"));
    }

    @Test
    public void emptyCloudThenServerError() throws Exception {
        // An empty cloud yields an empty list and no notice.
        assertTrue(load(0).isEmpty());
        assertTrue(notices().isEmpty());

        // From here the server answers 500. The failed load gives arg2 3 and no list.
        cloud.failWith(500);
        docs.getDocsList(0, true);
        Message failed = await(2);
        assertEquals(3, failed.arg2);
        assertNull(failed.obj);
    }

    @Test
    public void shortOrBrokenDownloadFails() throws Exception {
        cloud.put(user, "/Docs/plan.docx", new byte[200], PC, "PC");
        cloud.put(user, "/Docs/budget.xlsx", new byte[300], PC, "PC");
        List<DocsFileStruct> list = load(0);
        DocsFileStruct plan = named(list, "plan");
        // Listing the document 100 bytes larger than its 200-byte body makes the download come up
        // short.
        plan.size = 300; // listed bigger than the body the cloud sends
        docs.downloadFile(plan, 0);
        // A short body and a connection that breaks halfway both end with arg1 8.
        assertEquals(8, await(4).arg1);
        assertFalse(plan.isDownloaded);

        cloud.failWith(-1); // the connection breaks off halfway; the network stays up
        docs.downloadFile(named(list, "budget"), 0);
        assertEquals(8, await(4).arg1);
    }
}
