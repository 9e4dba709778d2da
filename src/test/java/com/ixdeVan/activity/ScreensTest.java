/*
 * Runs the app's activities under Robolectric against a local DocsCloudServer. setUp seeds that
 * server with three documents, one of which has two conflicting revisions from two linked devices.
 * Each test starts from MainActivity once its grid shows three tiles, then acts through taps, menu
 * clicks and shadow intents. It checks both the screens and the server's revision lists.
 * Activities are built only through launch so that tearDown can close every controller. It does
 * this after waiting for docs work on the main screen and before the server stops.
 */
package com.ixdeVan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixdeVan.R;
import com.ixdeVan.common.FragItemObj.DocsFileStruct;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.CcdServiceStandIn;
import standin.DocsCloudServer;
import standin.StartApp;

/** Search, conflict handling and multi-select, reached from the launcher as a signed-in user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // room for the three revision rows
public class ScreensTest {
    /**
     * Tests strip the six-character "/Docs/" prefix with substring(6) to get the name a tile
     * shows, here "budget plan.docx".
     */
    private static final String PLAN = "/Docs/budget plan.docx";
    /**
     * These bytes are compared with files read back later. BUDGET is checked against budget.xlsx
     * opened from search. LAPTOP is checked against the copy kept from the conflict, whose 5120
     * bytes show as "5 KB".
     */
    private static final byte[] BUDGET = StartApp.sample("budget", 4096), LAPTOP = StartApp.sample("laptop", 5120);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by launch, in launch order. Index 0 is always main, so in the conflict
     * test index 1 is the conflict screen.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private DocsCloudServer docs;
    private long userId;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        CcdServiceStandIn ccd = CcdServiceStandIn.register(app);
        docs = new DocsCloudServer(Files.createTempDirectory("docs").toFile(), ccd);
        docs.start();
        userId = StartApp.signIn(app, StartApp.EMAIL, StartApp.PASSWORD);
        // Two more devices are linked to the signed-in account so that revisions can be attributed
        // to them by name. The returned ids are passed to put and putConflict.
        long pc = ccd.linkOtherDevice(StartApp.EMAIL, "Office PC", false);
        long laptop = ccd.linkOtherDevice(StartApp.EMAIL, "Home Laptop", false);
        docs.put(userId, "/Docs/budget.xlsx", BUDGET, pc, "Office PC");
        docs.put(userId, "/Docs/sales.xlsx", StartApp.sample("sales", 4096), pc, "Office PC");
        docs.put(userId, PLAN, StartApp.sample("plan", 2048), pc, "Office PC");
        // PLAN ends with three revisions in this order: 2048 bytes from the PC, 5120 from the
        // laptop, then 10240 from the PC. The conflict test expects rows "2 KB", "5 KB" and "10
        // KB", and LatestRevision "3".
        docs.putConflict(userId, PLAN, LAPTOP, laptop, "Home Laptop");
        docs.putConflict(userId, PLAN, StartApp.sample("plan v3", 10240), pc, "Office PC");
        main = launch(MainActivity.class, null);
        // Three child views means one tile per document, so the conflicted PLAN still shows as a
        // single tile.
        assertTrue(StartApp.waitUntil(() -> grid(main).getChildCount() == 3, 10000));
    }

    @After
    public void tearDown() throws Exception {
        // The wait is skipped when setUp failed before main was launched. Otherwise docs work must
        // end before the activities close.
        if (main != null) assertTrue(StartApp.waitForDocsWork(main));
        for (ActivityController<?> c : controllers) c.close();
        // The server stops last, after everything that may still call it is closed.
        docs.stop();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found as soon as launch returns.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static GridView grid(MainActivity a) {
        return (GridView) a.findViewById(R.id.docs_grid_view);
    }

    private static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<>();
        // This reads adapter items rather than child views, so items scrolled out of view are
        // listed too.
        for (int i = 0; i < view.getCount(); i++) names.add(((DocsFileStruct) view.getItemAtPosition(i)).getFullName());
        return names;
    }

    private static void tap(AdapterView<?> view, int pos) {
        // getChildAt counts only visible children, so the adapter position is shifted by
        // getFirstVisiblePosition. The position is passed as both position and id.
        view.performItemClick(view.getChildAt(pos - view.getFirstVisiblePosition()), pos, pos);
    }

    private void tap(String name) {
        tap(grid(main), names(grid(main)).indexOf(name));
    }

    private Intent nextStarted(Activity a, String action) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep what it polled. getNextStartedActivity
        // removes each intent it returns, so the intent must be captured on the first non-null
        // poll.
        assertTrue(StartApp.waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
        assertEquals(action, next[0].getAction());
        return next[0];
    }

    /** Taps the tile; it is downloaded and opened. Returns the local file. */
    private File open(String name) throws Exception {
        tap(name);
        // The local file is the path of the VIEW intent's data Uri.
        return new File(nextStarted(main, Intent.ACTION_VIEW).getData().getPath());
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.spinner_title)).getText().toString();
    }

    @Test
    public void searchListsTheMatchAndOpensThePick() throws Exception {
        // Menu item 0 opens a category dialog. Its item 2 produces category extra 3, the same
        // value DocsCloudTest queries the cache provider with for budget.xlsx.
        shadowOf(main).clickMenuItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // spreadsheets
        // Robolectric only records this intent. The test builds SearchActivity from it and later
        // returns the result to main with receiveResult on the same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("category", 0));
        SearchActivity search = launch(SearchActivity.class, intent);
        GridView results = (GridView) search.findViewById(R.id.search_grid_view);
        EditText text = (EditText) search.findViewById(R.id.action_button_search_text);

        text.setText("bud"); // "budget plan.docx" matches too, but is no spreadsheet
        // Results arrive asynchronously, so the test polls until the adapter holds exactly
        // budget.xlsx.
        assertTrue(StartApp.waitUntil(() -> names(results).equals(Arrays.asList("budget.xlsx")), 10000));
        text.setText(""); // empty text lists nothing, and says nothing
        assertEquals(0, results.getCount());
        assertFalse(search.findViewById(R.id.no_items_match_input).isShown());
        text.setText("bud");
        // This waits for laid-out child views, not adapter items, because tap needs a child view
        // at position 0.
        assertTrue(StartApp.waitUntil(() -> results.getChildCount() == 1, 10000));

        tap(results, 0);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Main gets the search result as if from startActivityForResult. It then downloads the
        // pick and starts a VIEW intent for the local copy.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        File file = new File(nextStarted(main, Intent.ACTION_VIEW).getData().getPath());
        assertEquals("budget.xlsx", file.getName());
        // Equal bytes show the opened file holds the cloud's content, not only the right name.
        assertArrayEquals(BUDGET, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void searchStartedWithoutExtrasLooksInCategoryZero() throws Exception {
        SearchActivity search = launch(SearchActivity.class, null);
        ((EditText) search.findViewById(R.id.action_button_search_text)).setText("bud");
        // With no extras the search looks in category 0, where "bud" matches nothing, so the
        // no-match view appears.
        assertTrue(StartApp.waitUntil(() -> search.findViewById(R.id.no_items_match_input).isShown(), 10000));
    }

    @Test
    public void aPickWithoutCompIdMatchesNoTile() {
        List<Object> tiles = new ArrayList<>();
        for (int i = 0; i < grid(main).getCount(); i++) tiles.add(grid(main).getItemAtPosition(i));
        // indexOf compares with equals, so -1 means a default-built DocsFileStruct equals none of
        // the grid's items.
        assertEquals(-1, tiles.indexOf(new DocsFileStruct()));
    }

    @Test
    public void conflictListsRevisionsAndKeepsTheChecked() throws Exception {
        // Tapping a conflicted tile records a start of the conflict screen instead of a download.
        // Its extras carry the full path and the latest revision as strings.
        tap(PLAN.substring(6));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PLAN, intent.getStringExtra("DocName"));
        assertEquals("3", intent.getStringExtra("LatestRevision"));
        ConflictHandlingActivity conflict = launch(ConflictHandlingActivity.class, intent);
        ListView list = (ListView) conflict.findViewById(R.id.conflict_handling_ListView);
        assertTrue(StartApp.waitUntil(() -> list.getChildCount() == 3, 10000));
        List<List<String>> rows = new ArrayList<>();
        // subList(1, 3) keeps the second and third texts of each row, expected to be size and
        // device name.
        for (int i = 0; i < 3; i++) rows.add(StartApp.screenText(list.getChildAt(i)).subList(1, 3));
        assertEquals(Arrays.asList(Arrays.asList("2 KB", "Office PC"), Arrays.asList("5 KB", "Home Laptop"),
                Arrays.asList("10 KB", "Office PC")), rows);
        // the previews, fetched with the session of the signed-in user
        assertTrue(StartApp.waitUntil(() -> ((DocsFileStruct) list.getItemAtPosition(0)).bitmap != null
                && ((DocsFileStruct) list.getItemAtPosition(1)).bitmap != null
                && ((DocsFileStruct) list.getItemAtPosition(2)).bitmap != null, 10000));

        // Index 1 is the laptop's revision, the second one put for PLAN. lastChanged is in
        // seconds, hence the factor 1000. The kept copy's name inserts the device name and a
        // local-time stamp before ".docx".
        DocsCloudServer.Revision laptop = docs.revisions(userId, PLAN).get(1);
        String renamed = "/Docs/budget plan (Home Laptop "
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(laptop.lastChanged * 1000)) + ").docx";
        // Rows 1 and 2 are checked: the laptop's revision and the newest PC one. Row 0 is left
        // unchecked.
        tap(list, 1);
        tap(list, 2);
        // the keep task starts only once the screen has finished and is destroyed, as it may on a phone
        List<Runnable> held = new ArrayList<>();
        // While this override is set, AsyncTasks handed to the executor are stored in held instead
        // of run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        conflict.findViewById(R.id.conflict_handling_button_keep).performClick();
        // it finishes while the cloud is still being changed; the launcher gets its result then
        assertTrue(StartApp.waitUntil(conflict::isFinishing, 10000));
        // The conflict screen is destroyed before any held task runs.
        controllers.get(1).close();
        // The default executor is restored. The held tasks then run on plain threads, in parallel
        // with the result reaching main.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(task -> new Thread(task).start());
        shadowOf(main).receiveResult(intent, shadowOf(conflict).getResultCode(), shadowOf(conflict).getResultIntent());
        // Afterwards PLAN keeps only one revision and the renamed path holds one revision. The
        // unchecked first revision is gone.
        assertTrue(StartApp.waitUntil(() -> docs.revisions(userId, PLAN).size() == 1
                && docs.revisions(userId, renamed).size() == 1, 10000));
        // The revision that stays under PLAN keeps its number 3, and is not renumbered to 1.
        assertEquals(3, docs.revisions(userId, PLAN).get(0).revision);
        assertArrayEquals(LAPTOP, Files.readAllBytes(docs.revisions(userId, renamed).get(0).file.toPath()));
        // the grid follows the cloud without a refresh: no conflict mark, and the renamed copy
        assertTrue(StartApp.waitUntil(() -> names(grid(main)).contains(renamed.substring(6)), 10000));
        int plan = names(grid(main)).indexOf(PLAN.substring(6));
        // One revision left means the tile no longer counts as conflicted.
        assertEquals(1, ((DocsFileStruct) grid(main).getItemAtPosition(plan)).numOfRevisions);
    }

    @Test
    public void selectTwoAndRemoveThem() throws Exception {
        // Opening first creates a local copy, so the test can later check that deleting the
        // documents also deletes it.
        File budget = open("budget.xlsx");
        // Menu item 1 enters selection mode. From then on the title shows how many items are
        // selected.
        shadowOf(main).clickMenuItem(1);
        // select all, then deselect all, from the title popup
        main.findViewById(R.id.layout_spinner).performClick();
        assertEquals("Select all", ((TextView) popupItem()).getText().toString());
        popupItem().performClick();
        assertEquals("3 items selected", title());
        main.findViewById(R.id.layout_spinner).performClick();
        assertEquals("Deselect all", ((TextView) popupItem()).getText().toString());
        popupItem().performClick();
        // Zero takes the singular "item", as asserted.
        assertEquals("0 item selected", title());

        tap("budget.xlsx");
        tap("sales.xlsx");
        assertEquals("2 items selected", title());
        // Menu item 7 deletes the selection after confirmation in a dialog.
        shadowOf(main).clickMenuItem(7);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(StartApp.waitUntil(() -> names(grid(main)).equals(Arrays.asList("budget plan.docx")), 10000));
        assertTrue(docs.revisions(userId, "/Docs/budget.xlsx").isEmpty());
        assertTrue(docs.revisions(userId, "/Docs/sales.xlsx").isEmpty());
        assertFalse(budget.exists());
        List<String> cached = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.ixdeVan.provider.CacheProvider/docs"),
                new String[] {"name"}, null, null, null)) {
            while (c.moveToNext()) cached.add(c.getString(0));
        }
        // After the delete, the cache provider holds a row only for the remaining document, under
        // its full path.
        assertEquals(Arrays.asList(PLAN), cached);
    }

    private static View popupItem() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        // The first child of the latest popup's content is its one entry, which reads "Select all"
        // or "Deselect all".
        return ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    @Test
    public void shareSendsTheDownloadedFile() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // A mail app is registered with a SEND filter for any type, so the share submenu has
        // exactly one target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        File budget = open("budget.xlsx");

        shadowOf(main).clickMenuItem(1);
        tap("budget.xlsx");
        assertEquals("1 item selected", title());
        shadowOf(main).clickMenuItem(11); // the first app of the share submenu
        Intent send = nextStarted(main, Intent.ACTION_SEND);
        assertEquals(mail, send.getComponent());
        // The shared stream is a file Uri of the same local copy that open returned.
        assertEquals(Uri.fromFile(budget), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
