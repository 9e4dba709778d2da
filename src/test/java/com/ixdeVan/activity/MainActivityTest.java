/*
 * Runs MainActivity's docs grid the way a signed-in user meets it. Each test gets a CCD service
 * and a docs cloud server started in its own temp directory. Tests sign in, link a second device,
 * put files in the cloud as that device and launch the activity through an ActivityController.
 * They then poll the grid's adapter until the expected tile names appear in the expected order.
 * tearDown waits for the activity's docs work before closing it and only then stops the server, so
 * no worker thread outlives its test. The download test reaches the activity's private file
 * observers by reflection to deliver an edit event.
 */
package com.ixdeVan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdeVan.R;
import com.ixdeVan.common.FragItemObj.DocsFileStruct;
import com.ixdeVan.utility.Def;
import com.ixdeVan.utility.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.CcdServiceStandIn;
import standin.DocsCloudServer;
import standin.StartApp;

/** The launcher as a signed-in user meets it, with the CCD and docs cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The MIME type the viewer intent must carry for a downloaded .docx file.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private final Application app = RuntimeEnvironment.getApplication();
    private CcdServiceStandIn ccd;
    private DocsCloudServer docs;
    private ActivityController<MainActivity> controller;
    /**
     * The signed-in user's id and the id of the linked second device that every put is attributed
     * to.
     */
    private long userId, pc;

    @Before
    public void setUp() throws Exception {
        ccd = CcdServiceStandIn.register(app);
        // A fresh temp directory per test keeps files put by one test out of another's grid.
        docs = new DocsCloudServer(Files.createTempDirectory("docs").toFile(), ccd);
        docs.start();
    }

    private void signIn() throws Exception {
        userId = StartApp.signIn(app, StartApp.EMAIL, StartApp.PASSWORD);
        pc = ccd.linkOtherDevice(StartApp.EMAIL, "Office PC", false);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Listing and download threads must finish before the activity closes; a timeout fails
            // the test instead of leaking work into the next one.
            assertTrue(StartApp.waitForDocsWork(controller.get()));
            controller.close();
        }
        docs.stop();
    }

    private MainActivity launch() {
        shadowOf(Looper.getMainLooper()).idle(); // the set-up's broadcasts arrive before the screen exists
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void put(String path, byte[] bytes) throws Exception {
        // Stores bytes at path for userId as if uploaded from device pc; signIn must have run
        // first or both ids are still 0.
        docs.put(userId, path, bytes, pc, "Office PC");
    }

    private static GridView grid(MainActivity a) {
        return (GridView) a.findViewById(R.id.docs_grid_view);
    }

    private static List<String> tiles(MainActivity a) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter rather than from child views, so tiles not laid out on
        // screen still count.
        for (int i = 0; i < grid(a).getCount(); i++) {
            names.add(((DocsFileStruct) grid(a).getItemAtPosition(i)).getFullName());
        }
        return names;
    }

    private static boolean showsTiles(MainActivity a, String... names) throws Exception {
        // The list must match in order too, so this checks sorting as well as content, giving up
        // after 10000 ms.
        return StartApp.waitUntil(() -> tiles(a).equals(Arrays.asList(names)), 10000);
    }

    @Test
    public void signedOutStartsTheWelcomeThenLists() throws Exception {
        MainActivity a = launch();
        // Signed out, the activity starts the welcome page first; the test signs in itself and
        // returns RESULT_OK for that intent, after which the list loads.
        Intent welcome = shadowOf(a).getNextStartedActivity();
        assertEquals(WelcomePageActivity.class.getName(), welcome.getComponent().getClassName());
        signIn(); // what the welcome screen does
        put("/Docs/plan.docx", StartApp.sample("plan", 100));
        shadowOf(a).receiveResult(welcome, Activity.RESULT_OK, null);
        assertTrue(showsTiles(a, "plan.docx"));
    }

    @Test
    public void startShowsBothTiles() throws Exception {
        signIn();
        put("/Docs/plan.docx", StartApp.sample("plan", 1000));
        put("/Docs/budget.xlsx", StartApp.sample("budget", 1000));
        MainActivity a = launch();
        // Child views are laid-out tiles, so this waits until both are drawn, not just loaded.
        assertTrue(StartApp.waitUntil(() -> grid(a).getChildCount() == 2, 10000));
        List<String> screen = StartApp.screenText(a.getWindow().getDecorView());
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Docs", "plan", "budget")));
    }

    @Test
    public void refreshAndSortReorder() throws Exception {
        signIn();
        put("/Docs/Ant.xlsx", StartApp.sample("ant", 100));
        put("/Docs/Yak.doc", StartApp.sample("yak", 100)); // the cloud keeps it as the newer one
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(Def.PREFERENCE_SORTING_TYPE, Def.SORTING_TYPE_NAME).commit();
        MainActivity a = launch();
        assertTrue(showsTiles(a, "Ant.xlsx", "Yak.doc")); // the first listing, by name

        shadowOf(a).clickMenuItem(3); // sort by date
        assertTrue(showsTiles(a, "Yak.doc", "Ant.xlsx"));
        put("/Docs/Mid.pptx", StartApp.sample("mid", 100));
        shadowOf(a).clickMenuItem(4); // refresh
        // Refresh lists the new file and keeps date order, so Mid.pptx, the last put, comes first.
        assertTrue(showsTiles(a, "Mid.pptx", "Yak.doc", "Ant.xlsx"));
        TextView info = (TextView) a.findViewById(R.id.info_panel);
        assertEquals("New updates", info.getText().toString());
        shadowOf(a).clickMenuItem(2); // sort by name
        assertTrue(showsTiles(a, "Ant.xlsx", "Mid.pptx", "Yak.doc"));

        // Another device's change reaches the open grid through the CCD service's broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of main-looper time let the info panel hide again, so its return below can
        // only come from the new change.
        assertEquals(View.GONE, info.getVisibility());
        put("/Docs/Yak.doc", StartApp.sample("yak v2", 100));
        assertTrue(StartApp.waitUntil(() -> info.getVisibility() == View.VISIBLE, 10000));
        assertEquals("New updates", info.getText().toString());
        // Under name order Yak.doc is third; revision number 2 shows the grid took the second put
        // as a new revision of the same file.
        assertEquals(2, ((DocsFileStruct) grid(a).getItemAtPosition(2)).latestRevisionNum);
    }

    @Test
    public void tapDownloadsWithProgressAndOpensTheFile() throws Exception {
        signIn();
        // 64 KiB of content that is compared byte for byte with the opened file below.
        byte[] content = StartApp.sample("plan", 64 * 1024);
        put("/Docs/plan.docx", content);
        MainActivity a = launch();
        assertTrue(showsTiles(a, "plan.docx"));
        DocsFileStruct plan = (DocsFileStruct) grid(a).getItemAtPosition(0);

        // The tap starts the download and shows a dialog holding a progress bar.
        grid(a).performItemClick(grid(a).getChildAt(0), 0, 0);
        ProgressBar bar = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar_download);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Waiting for the file without running the looper leaves every progress message queued, so
        // the loop below can step through them.
        assertTrue(waitForFile(a));
        // the worker is done; its progress and result messages now reach the screen one by one
        int seen = 0;
        boolean tileProgress = false;
        long end = System.currentTimeMillis() + 10000;
        // Runs one main-looper task at a time while the dialog shows, keeping the highest progress
        // seen and whether the tile itself reported status 1 with some percent; draining the queue
        // at once would skip those values.
        while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            seen = Math.max(seen, bar.getProgress());
            tileProgress |= plan.status == 1 && plan.progressPercent > 0;
        }
        assertEquals(100, seen);
        assertTrue(tileProgress);

        // When the dialog closes, the activity starts a VIEW intent on the saved file with the
        // docx type.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DOCX, view.getType());
        File file = new File(view.getData().getPath());
        assertEquals("plan.docx", file.getName());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        // Edited on the phone: the watched download folder hands it to UploadService, a new revision.
        byte[] edited = StartApp.sample("plan edited", 100);
        Files.write(file.toPath(), edited);
        // Moves the modified time 5000 ms ahead so the edited file's timestamp differs from the
        // downloaded one.
        file.setLastModified(file.lastModified() + 5000);
        FileObserver[] folder = new FileObserver[1];
        // The observer for the file's folder exists only once the activity starts watching it; the
        // one-slot array lets the lambda hand it out.
        assertTrue(StartApp.waitUntil(() -> (folder[0] = watcher(a, file.getParent())) != null, 10000));
        folder[0].onEvent(FileObserver.CLOSE_WRITE, file.getName()); // the kernel's event
        // Runs the upload service the observer started; afterwards the newest cloud revision is 2
        // and holds the edited bytes.
        StartApp.runStartedUploadService(app);
        DocsCloudServer.Revision latest = docs.revisions(userId, "/Docs/plan.docx").get(0);
        assertEquals(2, latest.revision);
        assertArrayEquals(edited, Files.readAllBytes(latest.file.toPath()));
    }

    /** The observer of MainActivity's DocsFileObserver that watches dir, or null. */
    private static FileObserver watcher(MainActivity a, String dir) {
        // mDocsFileObserver holds a list mObservers whose entries keep their watched path in
        // mPath; the list is copied before looping so changes from the activity meanwhile cannot
        // break the iteration.
        List<FileObserver> watched = ReflectionHelpers.getField(
                ReflectionHelpers.getField(a, "mDocsFileObserver"), "mObservers");
        for (FileObserver o : new ArrayList<>(watched)) {
            if (dir.equals(ReflectionHelpers.getField(o, "mPath"))) return o;
        }
        return null;
    }

    /** Waits, without running the main looper, until the download thread renamed plan.docx.cache. */
    private static boolean waitForFile(MainActivity a) throws Exception {
        Path root = Paths.get(Utils.getFilesDirectoryPath(a), "DOCSave");
        // 500 tries 20 ms apart give up after about ten seconds.
        for (int i = 0; i < 500; i++) {
            // The folder may not exist on the first tries; the walk stream is closed after each
            // check.
            if (Files.isDirectory(root)) try (Stream<Path> files = Files.walk(root)) {
                if (files.anyMatch(p -> p.getFileName().toString().equals("plan.docx"))) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void emptyCloudShowsEmptyGrid() throws Exception {
        signIn();
        MainActivity a = launch();
        View empty = a.findViewById(R.id.docs_empty);
        // An empty cloud must end with the empty view visible and no tiles in the adapter.
        assertTrue(StartApp.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
        assertEquals(0, grid(a).getCount());
    }

    @Test
    public void cloudErrorShowsTheServerError() throws Exception {
        signIn();
        put("/Docs/plan.docx", StartApp.sample("plan", 100));
        // From here the server is set to fail with status 500, so the listing cannot load.
        docs.failWith(500);
        MainActivity a = launch();
        TextView info = (TextView) a.findViewById(R.id.info_panel);
        assertTrue(StartApp.waitUntil(() -> info.getVisibility() == View.VISIBLE, 10000));
        // The server error text goes to the info panel while the grid stays empty and the empty
        // view stays hidden, so a failure never looks like an empty cloud.
        assertEquals(a.getString(R.string.server_error), info.getText().toString());
        assertEquals(0, grid(a).getCount());
        assertFalse(a.findViewById(R.id.docs_empty).isShown());
    }
}
