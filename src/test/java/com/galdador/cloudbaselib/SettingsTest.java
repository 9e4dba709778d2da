/*
 * End-to-end tests of SettingsDashboardActivity for the docs app, run against a registered CCD
 * service and a local DocsCloudServer with a signed-in user. The settings page loads
 * asynchronously, so the helpers wait for the SettingsFragment list to appear. Rows are found by
 * rendering each adapter item and matching its label, then tapped by position. Each test then
 * observes the effects outside the screen: preferences, the docs content provider, files on
 * external storage, started services and activities, dialogs, toasts, and what the CCD service or
 * cloud server received. Several tests create their own SDK client and wait for initSDK to report
 * 0 before querying the service.
 */
package com.galdador.cloudbaselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartApp.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.FeedbackFragment;
import com.galdador.aop.ui.HelpFragment;
import com.galdador.aop.service.SubmitLogService;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.fragment.AccountFragment;
import com.galdador.cloudbaselib.fragment.SettingsFragment;
import com.galdador.cloudbaselib.ui.PowerModeNoSyncDialog;
import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.UploadService;
import com.ixdeVan.activity.MainActivity;
import com.ixdeVan.utility.Def;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import belvolia.gvm.pb.CcdiRpc;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CcdServiceStandIn;
import standin.DocsCloudServer;
import standin.StartApp;

/** Settings (issue 7): the dashboard from the app's menu and its rows for the docs app, account, help, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The docs cache provider's table; tests seed downloaded-file rows here and read them back
     * after clearing the cache.
     */
    private static final Uri DOCS = Uri.parse("content://com.ixdeVan.provider.CacheProvider/docs");

    /**
     * Holds the cloud server's storage and the locally edited files, and is removed after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private CcdServiceStandIn standIn;
    private DocsCloudServer docs;
    private long userId;

    /**
     * Order matters: the CCD service is registered before the cloud server that takes it, and the
     * server is started before sign-in. READ_PHONE_STATE is then granted and a device id set, so
     * code reading the telephony device id gets a value.
     */
    @Before
    public void setUp() throws Exception {
        standIn = CcdServiceStandIn.register(app);
        docs = new DocsCloudServer(tmp.newFolder("cloud"), standIn);
        docs.start();
        userId = StartApp.signIn(app, StartApp.EMAIL, StartApp.PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    /**
     * Stops the cloud server so it does not outlive the test.
     */
    @After
    public void tearDown() {
        docs.stop();
    }

    /**
     * Waits up to 5 seconds for the settings list, since the dashboard fills its page after setup
     * returns.
     */
    private SettingsDashboardActivity open() throws InterruptedException {
        SettingsDashboardActivity a = Robolectric.buildActivity(SettingsDashboardActivity.class).setup().get();
        assertTrue(waitUntil(() -> list(a) != null, 5000));
        return a;
    }

    /**
     * Returns whichever fragment currently fills setting_item_content: settings, help, feedback,
     * account or premium.
     */
    private static Fragment page(SettingsDashboardActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.setting_item_content);
    }

    /**
     * Returns null until the page is a SettingsFragment with a created view. That makes it both
     * the readiness check and the way to reach the rows.
     */
    private static ListView list(SettingsDashboardActivity a) {
        Fragment f = page(a);
        return f instanceof SettingsFragment && f.getView() != null ? (ListView) f.getView().findViewById(R.id.listview) : null;
    }

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Renders every adapter row with a null convertView and reads its text_name. The labels come
     * back in adapter order, so an index here is a row position.
     */
    private static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list), R.id.text_name));
        }
        return out;
    }

    /** Taps the row labelled label and returns its summary before the tap. */
    private String tap(SettingsDashboardActivity a, String label) {
        ListView list = list(a);
        int pos = labels(list).indexOf(label);
        // The label is the failure message, so a missing row is named in the report.
        assertTrue(label, pos >= 0);
        String summary = text(list.getAdapter().getView(pos, null, list), R.id.text_description);
        // The item click uses the position as the id as well, with no row view.
        list.performItemClick(null, pos, pos);
        return summary;
    }

    private String s(int id, Object... args) {
        return app.getString(id, args);
    }

    @Test
    public void menuOpensDashboardOnSettingsWithDocsRows() throws Exception {
        // The menu item is clicked repeatedly inside the wait because it may not act until the
        // main activity is ready. peekNextStartedActivity leaves the queue unchanged, so
        // getNextStartedActivity below still receives the intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitUntil(() -> {
            shadowOf(main).clickMenuItem(Def.MENU_ITEM_SETTINGS);
            return shadowOf(main).peekNextStartedActivity() != null;
        }, 10000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsDashboardActivity.class.getName(), intent.getComponent().getClassName());
        // The dashboard is built from the very intent the menu sent.
        SettingsDashboardActivity a = Robolectric.buildActivity(SettingsDashboardActivity.class, intent).setup().get();
        assertTrue(waitUntil(() -> list(a) != null, 5000));
        assertEquals(s(R.string.settings), a.getSupportActionBar().getTitle().toString());
        // Row order for the docs app; the sync-back label is formatted with the docs app's title.
        assertEquals(Arrays.asList(s(R.string.acer_account), s(R.string.pref_use_mobile_network),
                s(R.string.settings_sync_back, s(R.string.app_title_acer_docs)), s(R.string.pref_software_update),
                s(R.string.pref_clear_cache), s(R.string.app_version), s(R.string.settings_category_help),
                s(R.string.feedback_title)), labels(list(a)));
        // The version row's summary is the app's version name.
        assertEquals(Sys.getVersionName(app), tap(a, s(R.string.app_version)));
    }

    @Test
    public void syncBackOffSkipsEditedFileAndOnUploadsIt() throws Exception {
        // The server holds v1 of the file from another linked device. An SDK client is
        // initialised, with a callback result of 0 meaning ready, to obtain the local HTTP info.
        // It then lists the docs to learn the file's compId.
        long pc = standIn.linkOtherDevice(StartApp.EMAIL, "Office PC", false);
        docs.put(userId, "/Docs/plan.docx", "v1".getBytes("UTF-8"), pc, "Office PC");
        CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
        CcdiClient ccd = new CcdiClient(app);
        AtomicInteger init = new AtomicInteger(Integer.MIN_VALUE);
        ccd.initSDK(init::set, false);
        assertTrue(waitUntil(() -> init.get() == 0, 5000));
        ccd.getLocalHttpInfo(info);
        String list = new com.galdador.aop.httpclient.CloudDocsHttpClient(info, String.valueOf(userId)).getDocList("0", "10", "name");
        String compId = new JSONObject(list).getJSONArray("files").getJSONObject(0).getString("compId");

        // A local edited copy is paired with a row marked as downloaded. The row's
        // download_file_time is 5 seconds before the file's modification time, so the file is
        // newer than its download.
        File edited = tmp.newFile("plan.docx");
        Files.write(edited.toPath(), "edited".getBytes("UTF-8"));
        ContentValues row = new ContentValues();
        // The remaining columns the row needs are filled with a placeholder value.
        for (String c : new String[] {"type", "path", "title", "extension", "datetime"}) row.put(c, "x");
        row.put("comp_id", compId);
        row.put("name", "/Docs/plan.docx");
        row.put("revision", 1);
        row.put("is_downloaded", 1);
        row.put("download_path", edited.getAbsolutePath());
        row.put("download_file_time", edited.lastModified() - 5000);
        app.getContentResolver().bulkInsert(DOCS, new ContentValues[] {row});
        // The same file-changed intent drives both service runs, so only the preference differs
        // between them.
        Intent changed = new Intent(app, UploadService.class)
                .putExtra(UploadService.EXTRA_DOCS_FILE_CHANGED_TYPE, "modify")
                .putExtra(UploadService.EXTRA_DOCS_FILE_CHANGED_PATH, edited.getAbsolutePath());

        SettingsDashboardActivity a = open();
        String syncBack = s(R.string.settings_sync_back, s(R.string.app_title_acer_docs));
        // Sync-back starts on, so the first tap turns it off, which the preference read confirms.
        tap(a, syncBack); // on (the default) -> off
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_sync_docs_edit", true));
        // With sync-back off, the service stops itself and the server still has only the v1
        // revision.
        ServiceController<UploadService> off = Robolectric.buildService(UploadService.class, changed).create().startCommand(0, 1);
        assertTrue(waitUntil(() -> shadowOf(off.get()).isStoppedBySelf(), 10000));
        assertEquals(1, docs.revisions(userId, "/Docs/plan.docx").size());
        assertEquals("v1", new String(Files.readAllBytes(docs.revisions(userId, "/Docs/plan.docx").get(0).file.toPath()), "UTF-8"));

        tap(a, syncBack); // back on
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_sync_docs_edit", false));
        // A different startId is used for the second run. With sync-back on, the edit must become
        // the newest revision on the server.
        Robolectric.buildService(UploadService.class, changed).create().startCommand(0, 2);
        assertTrue(waitUntil(() -> {
            List<DocsCloudServer.Revision> revs = docs.revisions(userId, "/Docs/plan.docx");
            // Reading can fail while a revision is still being written; that counts as not done
            // yet.
            try {
                return "edited".equals(new String(Files.readAllBytes(revs.get(revs.size() - 1).file.toPath()), "UTF-8"));
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void mobileNetworkRowTellsCcd() throws Exception {
        SettingsDashboardActivity a = open();
        // The tap sets the local mobile-network flag at once. The CCD service's setting is polled
        // because it arrives asynchronously, and any exception counts as not yet.
        tap(a, s(R.string.pref_use_mobile_network));
        assertTrue(Sys.getMobileNetworkSyncing(app));
        CcdiClient ccd = new CcdiClient(app);
        AtomicInteger init = new AtomicInteger(Integer.MIN_VALUE);
        ccd.initSDK(init::set, false);
        assertTrue(waitUntil(() -> init.get() == 0, 5000));
        assertTrue(waitUntil(() -> {
            try {
                return ccd.getMobileNetworkSyncSettings();
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void clearCacheRemovesDownloadsAndResetsRows() throws Exception {
        // A 2048-byte file under DOCSave and the user's email stands for downloaded content, with
        // a provider row pointing to it.
        File dir = new File(app.getExternalFilesDir(null), "DOCSave/" + StartApp.EMAIL);
        assertTrue(dir.mkdirs());
        File downloaded = new File(dir, "abc");
        Files.write(downloaded.toPath(), new byte[2048]);
        ContentValues row = new ContentValues();
        for (String c : new String[] {"type", "name", "path", "title", "extension", "datetime"}) row.put(c, "x");
        row.put("comp_id", "c1");
        row.put("is_downloaded", 1);
        row.put("download_path", downloaded.getAbsolutePath());
        row.put("download_file_time", 1234L);
        app.getContentResolver().bulkInsert(DOCS, new ContentValues[] {row});

        SettingsDashboardActivity a = open();
        // The summary read before the tap shows the cache size, pref_clear_cache_summary formatted
        // with Sys.getSizeString of 2048.
        String before = tap(a, s(R.string.pref_clear_cache));
        assertEquals(s(R.string.pref_clear_cache_summary, Sys.getSizeString(app, 2048)), before);
        // Clearing is finished when the file is gone, no row is still marked downloaded, and the
        // clear-cache toast was shown.
        assertTrue(waitUntil(() -> {
            try (Cursor c = app.getContentResolver().query(DOCS, null, "is_downloaded = 1", null, null)) {
                return !downloaded.exists() && c.getCount() == 0
                        && s(R.string.clear_cahce_message).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 5000));
        // The row is kept, but its download_path becomes empty and its download_file_time 0.
        try (Cursor c = app.getContentResolver().query(DOCS, new String[] {"download_path", "download_file_time"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("", c.getString(0));
            assertEquals(0, c.getLong(1));
        }
    }

    @Test
    public void clearCacheEndsQuietlyAfterTheScreenIsLeft() throws Exception {
        File downloaded = new File(app.getExternalFilesDir(null), "DOCSave/" + StartApp.EMAIL + "/abc");
        assertTrue(downloaded.getParentFile().mkdirs() && downloaded.createNewFile());
        ActivityController<SettingsDashboardActivity> c = Robolectric.buildActivity(SettingsDashboardActivity.class).setup();
        assertTrue(waitUntil(() -> list(c.get()) != null, 5000));
        tap(c.get(), s(R.string.pref_clear_cache));
        Thread.sleep(500); // the worker clears the cache; its message waits in the main queue
        // The activity is destroyed before the looper is idled, so the worker's posted message
        // runs after the screen is gone. The file is still deleted, but no toast is shown.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(downloaded.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A dashboard of the photo app (type 2), which has the PicStream row. */
    public static class PhotoSettings extends SettingsDashboardActivity {
        @Override
        public String getPackageName() {
            return "com.galdador.c5photo";
        }
    }

    /**
     * Drains the started-service queue and returns the first intent carrying WHAT_ACTION; the
     * intents skipped on the way are consumed.
     */
    private Intent picStreamRequest() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.hasExtra("com.galdador.ccd.extra.WHAT_ACTION")) return i;
        }
        return null;
    }

    @Test
    public void picStreamRowTapsAgainAfterLeavingBeforeTheAnswer() throws Exception {
        // Camera-roll sync is on for the account's authority while the cached switch reads false,
        // so tapping the row asks to turn it on.
        ContentResolver.setSyncAutomatically(Sys.getAcerCloudAccounts(app)[0], "com.galdador.android.camerarollstream", true);
        app.getSharedPreferences("com.galdador.cloudbaselib.sync_settings_cache", 0).edit().putBoolean("camera_roll_switch", false).commit();
        ActivityController<PhotoSettings> c = Robolectric.buildActivity(PhotoSettings.class).setup();
        assertTrue(waitUntil(() -> list(c.get()) != null, 5000));
        // The queue is cleared so only requests caused by the tap are counted.
        shadowOf(app).clearStartedServices();
        tap(c.get(), s(R.string.setting_auto_archive));
        assertEquals(2, picStreamRequest().getIntExtra("com.galdador.ccd.extra.WHAT_ACTION", 0)); // turn on
        // After a full lifecycle cycle with no answer from the service, a second tap must send
        // another turn-on request, not be ignored.
        c.pause().stop().restart().start().resume(); // left and back before the service answered
        shadowOf(app).clearStartedServices();
        tap(c.get(), s(R.string.setting_auto_archive));
        assertEquals(2, picStreamRequest().getIntExtra("com.galdador.ccd.extra.WHAT_ACTION", 0));
    }

    @Test
    public void softwareUpdateRowLaunchesUpdateScreen() throws Exception {
        SettingsDashboardActivity a = open();
        tap(a, s(R.string.pref_software_update));
        // The update screen gets the app's package name in UPDATE_PACKAGENAME.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.galdador.aop.ui.SoftwareUpdateActivity", intent.getComponent().getClassName());
        assertEquals(app.getPackageName(), intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME"));

        // In the CCD service's no-sync power mode, the row (asking through the app's SDK client) says why.
        standIn.setPowerMode(CcdiRpc.PowerMode_t.POWER_MODE_NO_SYNC);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the main screen's empty view shows that the app has started and talked to
        // the service.
        assertTrue(waitUntil(() -> main.findViewById(com.ixdeVan.R.id.docs_empty).isShown(), 10000));
        SettingsDashboardActivity b = open();
        tap(b, s(R.string.pref_software_update));
        // In no-sync mode the row starts no activity and shows a PowerModeNoSyncDialog instead.
        // Its middle button opens the dashboard.
        assertNull(shadowOf(b).getNextStartedActivity());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof PowerModeNoSyncDialog && d.isShowing());
        d.findViewById(R.id.dialog_button_middle).performClick();
        assertEquals(SettingsDashboardActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpAndFeedbackOpen() throws Exception {
        SettingsDashboardActivity a = open();
        tap(a, s(R.string.settings_category_help));
        assertTrue(waitUntil(() -> page(a) instanceof HelpFragment && page(a).getView() != null, 5000));
        // The help page shows the docs app's help text, and Back returns to the settings list.
        assertEquals(s(R.string.help_text_docs), text(page(a).getView(), R.id.help_text));
        a.onBackPressed();
        assertTrue(waitUntil(() -> list(a) != null, 5000));
        tap(a, s(R.string.feedback_title));
        assertTrue(waitUntil(() -> page(a) instanceof FeedbackFragment && page(a).getView() != null, 5000));
        // The feedback page also sets the action bar title to feedback_title.
        assertEquals(s(R.string.feedback_title), a.getSupportActionBar().getTitle().toString());
    }

    /** Opens Feedback, types the description and email, taps send; returns the page's view. */
    private android.view.View sendFeedback(SettingsDashboardActivity a, String email) throws InterruptedException {
        // Opens the page through showItem rather than a row tap, then waits for its view before
        // typing.
        a.showItem(SettingsDashboardActivity.FEEDBACK_FRAGMENT);
        assertTrue(waitUntil(() -> page(a) instanceof FeedbackFragment && page(a).getView() != null, 5000));
        android.view.View v = page(a).getView();
        ((TextView) v.findViewById(R.id.feedback_description)).setText("The grid is empty");
        ((TextView) v.findViewById(R.id.feedback_email)).setText(email);
        v.findViewById(R.id.send_feedback_button).performClick();
        return v;
    }

    /**
     * Reads the message of the latest dialog, failing if no dialog was shown.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return ((TextView) d.findViewById(R.id.aop_dialog_message)).getText().toString();
    }

    /**
     * Drains the started-service queue and returns the first intent whose component is the given
     * service class; the intents skipped on the way are consumed.
     */
    private Intent startedService(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void feedbackRefusesEmptyAndInvalidEmail() throws Exception {
        SettingsDashboardActivity a = open();
        sendFeedback(a, "");
        assertEquals(s(R.string.message_email_empty), dialogMessage());
        // The first dialog is dismissed before the address with nothing after the @ is tried.
        ShadowDialog.getLatestDialog().dismiss();
        sendFeedback(a, "ann@");
        assertEquals(s(R.string.message_email_invalid), dialogMessage());
        // A refused address keeps the screen open and never starts SubmitLogService.
        assertFalse(a.isFinishing());
        assertNull(startedService(SubmitLogService.class));
    }

    @Test
    public void feedbackWithValidEmailReachesCcd() throws Exception {
        SettingsDashboardActivity a = open();
        sendFeedback(a, "ann@example.com");
        // A valid address finishes the screen and queues a SubmitLogService intent. The service is
        // then run by hand with that same intent.
        assertTrue(a.isFinishing());
        Intent submit = startedService(SubmitLogService.class);
        Robolectric.buildService(SubmitLogService.class, submit).create().startCommand(0, 1);
        // The CCD service receives the description, the email, uploadCcdLog as true, and a fixed
        // titleId.
        assertTrue(waitUntil(() -> !standIn.feedbackReceived().isEmpty(), 10000));
        Map<String, String> f = standIn.feedbackReceived().get(0);
        assertEquals("The grid is empty", f.get("description"));
        assertEquals("ann@example.com", f.get("email"));
        assertEquals("true", f.get("uploadCcdLog"));
        assertEquals("0000000602000005", f.get("titleId"));
    }

    @Test
    public void accountShowsNameAndSignsOut() throws Exception {
        SettingsDashboardActivity a = open();
        tap(a, s(R.string.acer_account));
        assertTrue(waitUntil(() -> page(a) instanceof AccountFragment && page(a).getView() != null, 5000));
        android.view.View v = page(a).getView();
        assertEquals(StartApp.EMAIL, text(v, R.id.account_name));
        // Sign-out becomes enabled asynchronously, so the test waits for it before clicking.
        assertTrue(waitUntil(() -> v.findViewById(R.id.account_sign_out).isEnabled(), 5000));
        v.findViewById(R.id.account_sign_out).performClick();
        assertTrue(waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView title = d == null ? null : (TextView) d.findViewById(R.id.dialog_text_title);
            return title != null && s(R.string.signed_out_title).equals(title.getText().toString());
        }, 10000));
        // Once the signed-out dialog appears, the platform account is gone. Its ok button finishes
        // the dashboard.
        assertFalse(Sys.isSignedInAcerCloud(app));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(a.isFinishing());
        CcdiClient ccd = new CcdiClient(app);
        AtomicInteger init = new AtomicInteger(Integer.MIN_VALUE);
        ccd.initSDK(init::set, false);
        // Any completed init result is accepted here; what matters is that the CCD service no
        // longer reports a login.
        assertTrue(waitUntil(() -> init.get() != Integer.MIN_VALUE, 5000));
        assertFalse(ccd.isLoggedIn());
    }

    @Test
    public void premiumPageShowsNotUpgraded() throws Exception {
        SettingsDashboardActivity a = open();
        // The premium page is opened directly. The test waits up to 10 seconds for its status to
        // read not upgraded.
        a.showItem(SettingsDashboardActivity.PREMIUM_FRAGMENT);
        assertTrue(waitUntil(() -> page(a) != null && page(a).getView() != null
                && s(R.string.premium_status_not_upgraded).equals(text(page(a).getView(), R.id.premium_status)), 10000));
    }
}
