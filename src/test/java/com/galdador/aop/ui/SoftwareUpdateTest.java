/*
 * Drives SoftwareUpdateActivity, SoftwareLicenseActivity and CcdiClient's update check against a
 * CcdServiceStandIn whose update catalogue is a temp folder. publish puts an APK and a
 * <guid>.properties entry with version, file name and critical flag into that folder, and
 * openScreen builds the update screen and waits until it settles on either the no-updates text or
 * a non-empty list. setUp also mounts external storage and registers its block counts with
 * ShadowStatFs. The tests cover single-app and install-list modes, installing with and without a
 * store, the no-update and failure messages, and how a critical update blocks the client's guarded
 * calls.
 */
package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.ClearfiAppInfo;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.CcdServiceStandIn;
import standin.StartApp;

/** Software update (issue 8): SoftwareUpdateActivity, SoftwareLicenseActivity, UpdateCheckUtils. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {

    /** The docs app's GUID on the update screen, and the one the SDK's own check and download use. */
    private static final String DOCS_GUID = "74E844FA-2038-48B7-A9A4-61936AF0149D";
    private static final String DOCS_SDK_GUID = "APP_GUID_PLACEHOLDER_5";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private CcdServiceStandIn standIn;
    private File catalogue;

    @Before
    public void setUp() throws Exception {
        standIn = CcdServiceStandIn.register(app);
        catalogue = tmp.newFolder("catalogue");
        standIn.setUpdateCatalogue(catalogue);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available blocks are all 100000 for the external storage directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /**
     * One properties file per GUID, so publishing the same GUID again replaces its entry; the same
     * APK name can serve several GUIDs.
     */
    private void publish(String guid, String version, boolean critical, String file, byte[] apk) throws Exception {
        Files.write(new File(catalogue, file).toPath(), apk);
        try (FileWriter w = new FileWriter(new File(catalogue, guid + ".properties"))) {
            w.write("version=" + version + "\nfile=" + file + "\ncritical=" + critical + "\n");
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", StartApp.waitUntil(done, 5000));
    }

    /**
     * && binds tighter than ||, so a list that is visible but still empty keeps the wait going
     * until rows arrive.
     */
    private SoftwareUpdateActivity openScreen(Intent intent) throws InterruptedException {
        SoftwareUpdateActivity a = Robolectric.buildActivity(SoftwareUpdateActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.update_no_updates).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.update_item_list).getVisibility() == View.VISIBLE
                        && ((ListView) a.findViewById(R.id.update_item_list)).getCount() > 0);
        return a;
    }

    private SoftwareUpdateActivity openForDocsApp() throws InterruptedException {
        // The package extra picks the single-app mode for com.ixdeVan.
        return openScreen(new Intent(app, SoftwareUpdateActivity.class)
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "com.ixdeVan"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewerDocsVersionWithNameVersionAndSize() throws Exception {
        // 2 × 1048576 bytes shows as " / 2.00 MB", with two decimals and the leading separator,
        // and the install button shows the count of listed updates as " (1)".
        publish(DOCS_GUID, "2.0", false, "docs.apk", new byte[2 * 1048576]);
        SoftwareUpdateActivity a = openForDocsApp();
        ListView list = a.findViewById(R.id.update_item_list);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The product name is the running application's label.
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
                text(row, R.id.update_product_name));
        assertEquals("2.0", text(row, R.id.update_product_version));
        assertEquals(" / 2.00 MB", text(row, R.id.update_product_size));
        assertEquals(a.getString(R.string.update_button_install) + " (1)",
                ((TextView) a.findViewById(R.id.update_left_button)).getText().toString());
    }

    @Test
    public void installWithoutStoreShowsLicenseDownloadsAndStartsInstaller() throws Exception {
        byte[] apk = "new docs apk".getBytes("UTF-8");
        publish(DOCS_GUID, "2.0", false, "docs.apk", apk);
        // Both GUIDs are published: the screen lists the update under DOCS_GUID, while the
        // download goes through DOCS_SDK_GUID.
        publish(DOCS_SDK_GUID, "2.0", false, "docs.apk", apk);
        SoftwareUpdateActivity a = openForDocsApp();
        a.findViewById(R.id.update_left_button).performClick();
        // With no store installed, the install click opens SoftwareLicenseActivity for a result.
        Intent toLicense = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SoftwareLicenseActivity.class.getName(), toLicense.getComponent().getClassName());

        // Robolectric does not start the requested activity, so the test builds it from the
        // captured intent.
        SoftwareLicenseActivity lic = Robolectric.buildActivity(SoftwareLicenseActivity.class, toLicense).setup().get();
        assertEquals(a.getString(R.string.aop_license_text),
                ((TextView) lic.findViewById(R.id.license_text)).getText().toString());
        // The accept button becomes enabled some time after the screen is set up, so the test
        // waits before clicking it.
        waitFor(() -> lic.findViewById(R.id.license_accept_button).isEnabled());
        lic.findViewById(R.id.license_accept_button).performClick();
        waitFor(lic::isFinishing);

        // Once the license screen finishes, its bar stands at 100 and it has started the package
        // installer on the downloaded file.
        assertEquals(100, ((ProgressBar) lic.findViewById(R.id.license_progress)).getProgress());
        Intent install = shadowOf(lic).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's file holds exactly the bytes that were published.
        assertEquals("new docs apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
        assertEquals(Activity.RESULT_OK, shadowOf(lic).getResultCode());

        // Passing RESULT_OK back to the update screen finishes it as well.
        shadowOf(a).receiveResult(toLicense, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void installWithStoreStartsMarketIntent() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // With com.android.vending installed, the install click opens the store page for the
        // package instead of the license screen.
        shadowOf(app.getPackageManager()).installPackage(store);
        publish(DOCS_GUID, "2.0", false, "docs.apk", new byte[10]);
        SoftwareUpdateActivity a = openForDocsApp();
        a.findViewById(R.id.update_left_button).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.ixdeVan", market.getDataString());
    }

    @Test
    public void noNewerVersionSaysNoUpdates() throws Exception {
        // The test expects a published 1.0 not to count as newer: the list is hidden, the text
        // says so and the install button is disabled.
        publish(DOCS_GUID, "1.0", false, "docs.apk", new byte[10]);
        SoftwareUpdateActivity a = openForDocsApp();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.update_item_list).getVisibility());
        assertEquals(a.getString(R.string.aop_update_no_updates),
                ((TextView) a.findViewById(R.id.update_no_updates)).getText().toString());
        assertTrue(!a.findViewById(R.id.update_left_button).isEnabled());
    }

    @Test
    public void failedCheckShowsWarning() throws Exception {
        // Pointing the catalogue at a folder that does not exist makes the check fail, and the
        // screen shows warning 4 instead of the no-updates text.
        standIn.setUpdateCatalogue(new File(catalogue, "missing"));
        SoftwareUpdateActivity a = openForDocsApp();
        assertEquals(a.getString(R.string.update_warning_msg_4),
                ((TextView) a.findViewById(R.id.update_no_updates)).getText().toString());
    }

    @Test
    public void checkThatCannotRunShowsWarning() throws Exception {
        String warning = app.getString(R.string.update_warning_msg_4);
        Intent intent = new Intent(app, SoftwareUpdateActivity.class)
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "com.ixdeVan");
        SoftwareUpdateActivity unknownTitle = openScreen(new Intent(intent)
                .putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", "0000000602000099")); // initSDK refuses it
        assertEquals(warning, ((TextView) unknownTitle.findViewById(R.id.update_no_updates)).getText().toString());

        // no CCD service on the device: the init times out (about 5 s) and the core version cannot be set
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.galdador.ccd", "com.galdador.ccd.service.CcdiService"));
        SoftwareUpdateActivity noCcd = Robolectric.buildActivity(SoftwareUpdateActivity.class, intent).setup().get();
        // 15 s leaves room for the roughly 5 s init timeout before the warning appears.
        assertTrue(StartApp.waitUntil(() -> noCcd.findViewById(R.id.update_no_updates).getVisibility() == View.VISIBLE, 15000));
        assertEquals(warning, ((TextView) noCcd.findViewById(R.id.update_no_updates)).getText().toString());
    }

    @Test
    public void emptyInstallListSaysNothingToInstall() throws Exception {
        SoftwareUpdateActivity a = openScreen(new Intent(app, SoftwareUpdateActivity.class)
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "PACKAGENAME_FROM_LIST"));
        assertEquals(a.getString(R.string.update_subtitle_3),
                ((TextView) a.findViewById(R.id.update_no_updates)).getText().toString());
    }

    @Test
    public void installListModeListsTheAppsWithUpdates() throws Exception {
        // Only the Photos GUID is published, so the Music entry has no update and the list shows
        // one row, with the catalogue's 5.1 instead of the installed 5.0.
        publish("PHOTO-GUID", "5.1", false, "photo.apk", new byte[1048576]);
        ArrayList<ClearfiAppInfo> apps = new ArrayList<>();
        String[][] rows = {{"PHOTO-GUID", "com.galdador.c5photo", "Photos", "5.0"},
                {"MUSIC-GUID", "com.galdador.c5music", "Music", "3.0"}};
        for (String[] r : rows) {
            ClearfiAppInfo info = new ClearfiAppInfo();
            info.appGuid = r[0];
            info.appPackage = r[1];
            info.appName = r[2];
            info.versionName = r[3];
            apps.add(info);
        }
        SoftwareUpdateActivity a = openScreen(new Intent(app, SoftwareUpdateActivity.class)
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "PACKAGENAME_FROM_LIST")
                .putExtra("com.galdador.ccd.extra.EXTRA_UPDATE_INSTALLLIST", apps));
        assertEquals(a.getString(R.string.install_title_1),
                ((TextView) a.findViewById(R.id.item_caption)).getText().toString());
        ListView list = a.findViewById(R.id.update_item_list);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Photos", text(row, R.id.update_product_name));
        assertEquals("5.1", text(row, R.id.update_product_version));
    }

    @Test
    public void criticalUpdateBlocksGuardedCallsAndOpensUpdateScreen() throws Exception {
        // The SDK's own GUID is published as a critical update.
        publish(DOCS_SDK_GUID, "2.0", true, "docs.apk", new byte[10]);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CcdiClient client = new CcdiClient(host, "0000000602000005");
        int[] init = {Integer.MIN_VALUE};
        client.initSDK(rv -> init[0] = rv, false);
        waitFor(() -> init[0] != Integer.MIN_VALUE);

        // The update screen opens whichever flag is passed, but only the call with true closes the
        // guarded calls.
        client.checkAppUpdate(host, false);
        assertEquals(SoftwareUpdateActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        client.getUserName(); // an optional or no result leaves the guarded calls open

        client.checkAppUpdate(host, true);
        Intent screen = shadowOf(host).getNextStartedActivity();
        assertNotNull(screen);
        assertEquals("com.ixdeVan", screen.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME"));
        try {
            client.getUserName();
            fail("a critical update must block the guarded calls");
        } catch (AcerCloudIllegalStateException expected) {
            // Blocked calls throw AcerCloudIllegalStateException with this exact message.
            assertEquals("invalid sdk version", expected.getMessage());
        }
        client.swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", "3.3.0.2001"); // init-only guard
    }
}
