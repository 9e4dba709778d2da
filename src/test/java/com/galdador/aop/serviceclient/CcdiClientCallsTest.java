/*
 * Exercises the public CcdiClient calls group by group against a CcdServiceStandIn registered in
 * the Robolectric application. setUp registers a new CcdServiceStandIn for each test, then
 * bindAndSignIn fakes a connected Wi-Fi network with background data and master sync on, waits for
 * initSDK's asynchronous result, and creates and logs in the shared test account. Each test then
 * drives the client and compares its codes and results with what it arranged through the
 * CcdServiceStandIn, which also links extra devices, adds media, counts mails and serves the
 * update catalogue. Because every test starts from a new CcdServiceStandIn and new temp folders,
 * no state carries over between tests.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CcdServiceStandIn;
import standin.StartApp;

/** The public CcdiClient calls, group by group, through the bound CCD stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CcdiClientCallsTest {
    /**
     * Credentials of the account bindAndSignIn creates; sharedFiles and eventCallbacks log back in
     * with them after a logout.
     */
    public static final String EMAIL = "ann@example.com", PASSWORD = "secret";
    /**
     * Gives every test fresh directories that are deleted afterwards, so paths created in one test
     * never show up in another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private CcdServiceStandIn standIn;
    private CcdiClient client;

    /** On Wi-Fi with sync allowed, binds a new CcdiClient to the given stand-in, initialises the SDK and signs EMAIL in. */
    public static CcdiClient bindAndSignIn(Application app, CcdServiceStandIn standIn) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is set as active, so nothing in sync is held back by
        // mobile-data rules; eventCallbacks later switches to mobile-only to see sync stop.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setBackgroundDataSetting(true);
        ContentResolver.setMasterSyncAutomatically(true); // the SDK reports these three, and syncs then run
        CcdiClient client = new CcdiClient(app);
        // Integer.MIN_VALUE stands for "no result yet", because initSDK reports its code through
        // the callback rather than as a return value.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        client.initSDK(result::set, true);
        waitFor(() -> result.get() != Integer.MIN_VALUE);
        // 0 means the SDK initialised; the account must exist before login, since CcdiClientTest
        // shows login failing for an unknown address.
        assertEquals(0, result.get());
        assertEquals(0, client.createAccount("Ann", "Lee", EMAIL, PASSWORD, "US", "en").errCode);
        assertEquals(0, client.login(EMAIL, PASSWORD, true, false));
        return client;
    }

    /** Runs the main looper until the condition holds (AsyncTask results arrive there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // StartApp.waitUntil gives up after 10000 ms and returns false; the assertTrue turns that
        // timeout into a failure instead of letting the test carry on with no result.
        assertTrue(StartApp.waitUntil(condition, 10000));
    }

    @Before
    public void setUp() throws Exception {
        standIn = CcdServiceStandIn.register(app);
        client = bindAndSignIn(app, standIn);
    }

    /**
     * Each file's content is the bytes of its own name, so every file is non-empty and files with
     * different names differ in length.
     */
    private File dirWith(String name, String... files) throws Exception {
        File dir = tmp.newFolder(name);
        for (String f : files) Files.write(new File(dir, f).toPath(), f.getBytes());
        return dir;
    }

    @Test
    public void callBeforeInitOrWithBadArgumentIsRefused() throws Exception {
        // initSDK never runs on this client, so its calls throw AcerCloudIllegalStateException
        // instead of returning a code.
        CcdiClient fresh = new CcdiClient(app);
        assertThrows(AcerCloudIllegalStateException.class, fresh::getPowerMode);
        assertThrows(AcerCloudIllegalStateException.class, fresh::getSdkVersionCode);
        // On the signed-in client, bad arguments (a negative compId, a null download directory)
        // come back as negative codes rather than exceptions.
        assertEquals(-10005, client.sharedFilesShareFile(-1, "x.jpg", "bob@example.com", false));
        assertEquals(-13901, client.addCameraRollDownloadLowResDir(null, 10));
    }

    @Test
    public void powerAndNetwork() throws Exception {
        assertEquals(0, client.getPowerMode());
        // The stream power mode is a stored flag; each update is read straight back to show both
        // values persist.
        assertEquals(0, client.updateStreamPowerMode(true));
        assertTrue(client.getStreamPowerMode());
        assertEquals(0, client.updateStreamPowerMode(false));
        assertFalse(client.getStreamPowerMode());
        assertEquals(0, client.updateMobileNetworkState(true));
        assertEquals(0, client.forceBackgroundTCPPing());
        assertEquals(0, client.reportDifferentNetwork());
        assertTrue(client.getProxyAgentPort() > 0);
        // The third argument is true for the PC and false for the phone, and only the PC answers
        // keepMediaServerAwake with 200, while the phone gets 404.
        long pc = standIn.linkOtherDevice(EMAIL, "Ann's PC", true);
        long phone = standIn.linkOtherDevice(EMAIL, "Ann's phone", false);
        assertEquals(4, client.getPersonalCloudState(pc)); // offline: no status
        assertEquals(200, client.keepMediaServerAwake(pc));
        // The keep-awake request alone brings the PC online, moving it from 4 to 0.
        assertEquals(0, client.getPersonalCloudState(pc)); // DEVICE_CONNECTION_ONLINE
        assertEquals(404, client.keepMediaServerAwake(phone));
        // remoteWakeup brings the phone online even though keepMediaServerAwake refused it.
        assertEquals(0, client.remoteWakeup(client.getUserId(), phone));
        assertEquals(0, client.getPersonalCloudState(phone));
    }

    @Test
    public void cameraRollSettings() throws Exception {
        // up1 holds two images and up2 one, so with upload disabled the pending count is 2 + 1 =
        // 3.
        String up1 = dirWith("up1", "a.jpg", "b.jpg").getPath(), up2 = dirWith("up2", "c.jpg").getPath();
        assertEquals(0, client.setCameraRollUpload(false));
        assertEquals(0, client.addCameraRollUploadDirs(new ArrayList<>(Arrays.asList(up1, up2))));
        assertEquals(Arrays.asList(up1, up2), client.getCameraRollUploadDirs());
        assertEquals(3, client.getPicstreamUploadingFilesCount());
        assertEquals(0, client.removeCameraRollUploadDirs(Collections.singletonList(up2)));
        assertEquals(Collections.singletonList(up1), client.getCameraRollUploadDirs());
        // With upload enabled the pending count reads 0 rather than the 2 files left in up1, so
        // the test expects enabling to finish or clear that queue before the call returns.
        assertEquals(0, client.setCameraRollUpload(true));
        assertTrue(client.isCameraRollUploadEnabled());
        assertEquals(0, client.getPicstreamUploadingFilesCount());

        String full = tmp.newFolder("full").getPath(), low = tmp.newFolder("low").getPath();
        assertEquals(0, client.addCameraRollDownloadFullResDir(full, 50));
        // Adding the temp root with -1 is refused with a negative code, and the list still holds
        // only full.
        assertTrue(client.addCameraRollDownloadFullResDir(tmp.getRoot().getPath(), -1) < 0);
        assertEquals(Collections.singletonList(full), client.getCameraRollFullResDownloadDirs());
        assertEquals(0, client.addCameraRollDownloadLowResDir(low, 200));
        assertEquals(Collections.singletonList(low), client.getCameraRollLowResDownloadDirs());
        assertEquals(0, client.removeCameraRollDownloadLowResDir(low));
        assertTrue(client.getCameraRollLowResDownloadDirs().isEmpty());
        // low was never a full-resolution directory and has already been removed, so removing it
        // from the full-resolution list fails.
        assertTrue(client.removeCameraRollDownloadFullResDir(low) < 0);

        // The new sync location is read back unchanged as the thumbnail download path.
        assertEquals(0, client.changeMmSyncLocation(full + "/mm", true));
        assertEquals(full + "/mm", client.getMmThumbDownloadPath());
        assertEquals(0, client.updateMmThumbSyncState(false));
        assertFalse(client.isMmThumbSyncEnabled());
    }

    @Test
    public void picStreamQuery() throws Exception {
        File trip = dirWith("trip", "sea.jpg", "hill.jpg"), home = dirWith("home", "cat.jpg");
        assertEquals(0, client.addCameraRollUploadDirs(new ArrayList<>(Arrays.asList(trip.getPath(), home.getPath()))));
        assertEquals(0, client.setCameraRollUpload(true));
        // Null selection and null order return every item: two from trip plus one from home.
        assertEquals(3, client.queryPicStreamItem(null, null).size());
        // The selection reads like an SQL WHERE clause and the order like an ORDER BY column;
        // ordering by title puts hill.jpg before sea.jpg.
        List<CcdiRpc.PicStreamQueryObject> items = client.queryPicStreamItem("album_name = 'trip'", "title");
        assertEquals(2, items.size());
        CcdiRpc.PicStreamQueryObject hill = items.get(0);
        File hillFile = new File(trip, "hill.jpg");
        // Each item maps onto its file: the title is the file name, the album is the folder name,
        // and size and date come from the file's length and last-modified time.
        assertEquals(Arrays.asList("hill.jpg", "trip", hillFile.getPath(), hillFile.length(), hillFile.lastModified()),
                Arrays.asList(hill.getTitle(), hill.getAlbumName(), hill.getLocalCopyPath(), hill.getFileSize(), hill.getDateTime()));
        assertEquals("sea.jpg", items.get(1).getTitle());
        List<CcdiRpc.PicStreamAlbumFields> albums = client.queryPicStreamAlbum(null, "album_name");
        // Ordering albums by name puts home (1 item) before trip (2 items).
        assertEquals(Arrays.asList("home", "trip"), Arrays.asList(albums.get(0).getAlbumName(), albums.get(1).getAlbumName()));
        assertEquals(Arrays.asList(1, 2), Arrays.asList(albums.get(0).getItemCount(), albums.get(1).getItemCount()));
        // A selection on an item's title picks the album that holds that item.
        assertEquals("home", client.queryPicStreamAlbum("title = 'cat.jpg'", null).get(0).getAlbumName());
        // No match gives null rather than an empty list, and so does a selection naming a column
        // that does not exist.
        assertNull(client.queryPicStreamAlbum("title = 'dog.jpg'", null));
        assertNull(client.queryPicStreamItem("no such column = 1", null));
        // The rotation is passed as a degree string and is then readable as the item's numeric
        // direction column.
        assertTrue(client.rotatePicStream(new File(home, "cat.jpg").getPath(), "90"));
        assertEquals(90, client.queryPicStreamItem("direction = 90", null).get(0).getDirection());
        assertTrue(client.deletePicStream(new File(trip, "sea.jpg").getPath()));
        // The second delete returns false because the item is already gone, and the count drops
        // from 3 to 2.
        assertFalse(client.deletePicStream(new File(trip, "sea.jpg").getPath()));
        assertEquals(2, client.queryPicStreamItem(null, null).size());
    }

    /**
     * Builds a music track with mp3 format and a 100-second duration fixed; only the fields the
     * tests compare are parameters.
     */
    private static MediaMetadata.ContentDirectoryObject track(String title, String artist, String album, String genre,
            long size) {
        return MediaMetadata.ContentDirectoryObject.newBuilder().setMusicTrack(MediaMetadata.MusicTrackFields.newBuilder()
                .setTitle(title).setArtist(artist).setAlbumName(album).setGenre(genre).setFileSize(size)
                .setFileFormat("mp3").setDurationSec(100)).build();
    }

    @Test
    public void mediaMetadata() throws Exception {
        // The PC gets three tracks (two with artist Ann, two in album Second, two Jazz tracks of
        // size 10 and 20), one photo and one video.
        long pc = standIn.linkOtherDevice(EMAIL, "Ann's PC", true);
        String songId = standIn.addMedia(EMAIL, pc, track("Song", "Ann", "First", "Jazz", 10));
        standIn.addMedia(EMAIL, pc, track("Tune", "Ann", "Second", "Jazz", 20));
        standIn.addMedia(EMAIL, pc, track("Beat", "Bob", "Second", "Rock", 30));
        standIn.addMedia(EMAIL, pc, MediaMetadata.ContentDirectoryObject.newBuilder().setPhotoItem(MediaMetadata
                .ImageItemFields.newBuilder().setTitle("Sea").setFileFormat("jpg").setAlbumName("Trip").setFileSize(5)).build());
        standIn.addMedia(EMAIL, pc, MediaMetadata.ContentDirectoryObject.newBuilder().setVideoItem(MediaMetadata
                .VideoItemFields.newBuilder().setTitle("Run").setAlbumName("Sport").setFileSize(7)).build());

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Type 1 returns one map per track; the artist filter keeps Song and Tune, and ordering by
        // title descending puts Tune first.
        assertEquals(0, client.getMetaData(pc, "artist = 'Ann'", "title DESC", 1, rows));
        assertEquals(Arrays.asList("Tune", "Song"), Arrays.asList(rows.get(0).get("title"), rows.get(1).get("title")));
        // _id is the id addMedia returned, _display_name is the title plus the format, and
        // duration is seconds times 1000 as a string, so 100 gives "100000".
        assertEquals(songId, rows.get(1).get("_id"));
        assertEquals("Song.mp3", rows.get(1).get("_display_name"));
        assertEquals("100000", rows.get(1).get("duration"));
        // one expected row per content type: {type, selection, key, value}
        String[][] cases = {{"2", "album_name = 'Second'", "numsongs", "2"}, {"3", "", "bucket_display_name", "Trip"},
                {"4", "", "title", "Run"}, {"5", "artist = 'Ann'", "number_of_albums", "2"},
                {"6", "genre = 'Jazz'", "total_size", "30"}, {"7", "", "count_in_album", "1"},
                {"8", "", "bucket_display_name", "Sport"}};
        // Each case is worked from the media above: Second holds Tune and Beat, so numsongs is 2;
        // Ann appears in First and Second, so number_of_albums is 2; the Jazz sizes are 10 + 20 =
        // 30; and types 3, 7 and 8 each see the single photo or video.
        for (String[] c : cases) {
            rows.clear();
            assertEquals(0, client.getMetaData(pc, c[1], "", Integer.parseInt(c[0]), rows));
            // The type is passed as the assertion message, so a failure shows which case broke.
            assertEquals(c[0], 1, rows.size());
            assertEquals(c[0], c[3], rows.get(0).get(c[2]));
        }
        // Type 5 gives one row per artist, with track counts 2 and 1; adding the two rows checks
        // the total of 3 without depending on their order.
        assertEquals(3, client.getRawMetaData(pc, "", "", 5).get(0).getMusicArtist().getTrackCount()
                + client.getRawMetaData(pc, "", "", 5).get(1).getMusicArtist().getTrackCount());
        assertNull(client.getRawMetaData(client.getDeviceId(), "", "", 1)); // not a media server
    }

    @Test
    public void sharedFiles() throws Exception {
        File photo = new File(dirWith("share", "sea.jpg"), "sea.jpg");
        // The stored name is the file's own name; the compId returned here is the key that every
        // later share, unshare and delete call uses.
        SharedFilesStoredObject stored = client.sharedFilesStoreFile(photo.getPath(), "{}", null);
        assertEquals("sea.jpg", stored.storedName);
        // With notification on, sharing sends exactly one mail to the recipient.
        assertEquals(0, client.sharedFilesShareFile(stored.compId, stored.storedName, "bob@example.com", true));
        assertEquals(1, standIn.mailsSent("bob@example.com"));
        List<CcdiRpc.SharedFilesQueryObject> byMe = client.sharedFilesQuerySharedByMe("stored_name = 'sea.jpg'", null);
        assertEquals(1, byMe.size());
        assertEquals(Arrays.asList(stored.compId, "sea.jpg", EMAIL, Arrays.asList("bob@example.com")), Arrays.asList(
                byMe.get(0).getCompId(), byMe.get(0).getStoredName(), byMe.get(0).getOwner(), byMe.get(0).getRecipientsList()));
        // The owner's own share does not appear among files shared with the owner.
        assertEquals(0, client.sharedFilesQuerySharedWithMe(null, null).size());

        // The recipient gets an account and logs in on the same client, so shared-with-me is
        // queried from the recipient's side with the same compId.
        assertEquals(0, client.logout());
        assertEquals(0, client.createAccount("Bob", "Ray", "bob@example.com", "pw", "US", "en").errCode);
        assertEquals(0, client.login("bob@example.com", "pw", true, false));
        List<CcdiRpc.SharedFilesQueryObject> withMe = client.sharedFilesQuerySharedWithMe("owner = '" + EMAIL + "'", null);
        assertEquals(1, withMe.size());
        assertEquals(Arrays.asList(stored.compId, "sea.jpg", EMAIL),
                Arrays.asList(withMe.get(0).getCompId(), withMe.get(0).getStoredName(), withMe.get(0).getOwner()));
        assertEquals(0, client.logout());
        // The test logs back in as the owner, because unsharing and deleting are done from the
        // owner's account.
        assertEquals(0, client.login(EMAIL, PASSWORD, true, false));

        assertEquals(0, client.sharedFilesUnShareFile(stored.compId, stored.storedName, "bob@example.com"));
        assertEquals(0, client.sharedFilesQuerySharedByMe(null, null).size());
        assertEquals(0, client.sharedFilesDeleteShareFile(stored.compId, stored.storedName));
        // Deleting a second time returns a negative code because the stored file is already gone.
        assertTrue(client.sharedFilesDeleteShareFile(stored.compId, stored.storedName) < 0);
    }

    @Test
    public void eventCallbacks() throws Exception {
        // A blocking queue is used because callbacks may arrive on another thread; each poll takes
        // the next event in order, so any unexpected extra event would shift the sequence and fail
        // the next assertion.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        CcdiClient.OnEventCallbackListener listener = new CcdiClient.OnEventCallbackListener() {
            @Override public void onDriveContentChange(long driveId) { events.add("content " + driveId); }
            @Override public void onSyncStatusChange(int feature, int state) { events.add("sync " + feature + "=" + state); }
            @Override public void onDriveStatusChange(long driveId, int changeType) { events.add("drive " + driveId); }
            @Override public void onDriveConnectionChange(long driveId, int type) { events.add("online " + driveId); }
            @Override public void onUserSessionChange(UserSession s) { events.add("user " + s.userId + "=" + s.state); }
            @Override public void onFindSdkUpdate(int updateBit) { events.add("update " + updateBit); }
            @Override public void onAppUpgradeStatusChange(String titleId) { events.add("upgrade " + titleId); }
        };
        assertEquals(0, client.createEventQueue(listener));
        long userId = client.getUserId();
        assertEquals(0, client.setCameraRollUpload(true));
        // Enabling upload reports feature 0 moving to state 1.
        assertEquals("sync 0=1", events.poll(5, TimeUnit.SECONDS));
        assertEquals(0, client.updateMobileNetworkState(true)); // only mobile data, and its use is off
        assertEquals("sync 0=0", events.poll(5, TimeUnit.SECONDS));
        long pc = standIn.linkOtherDevice(EMAIL, "PC", true);
        assertEquals(0, client.remoteWakeup(userId, pc));
        // The wake-up shows up as a connection change for the PC, and adding media afterwards
        // shows up as a content change for the same device.
        assertEquals("online " + pc, events.poll(5, TimeUnit.SECONDS));
        standIn.addMedia(EMAIL, pc, track("Song", "Ann", "First", "Jazz", 1));
        assertEquals("content " + pc, events.poll(5, TimeUnit.SECONDS));
        assertEquals(0, client.logout());
        // Logging out reports the signed-in user's session with state 0.
        assertEquals("user " + userId + "=0", events.poll(5, TimeUnit.SECONDS));
        assertEquals(0, client.destroyEvevtQueue(listener));
        assertEquals(0, client.login(EMAIL, PASSWORD, true, false));
        // After destroyEvevtQueue the login must not reach the listener: nothing may arrive within
        // 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void iotPairing() throws Exception {
        // A token is issued for the device with the account password; a null password yields a
        // different token, while a wrong password or an empty device id throws
        // AcerCloudIOException.
        String token = client.getPairingTokenOfIotDevice("cam-0042", PASSWORD);
        assertNotNull(token);
        assertFalse(token.equals(client.getPairingTokenOfIotDevice("cam-0042", null)));
        assertThrows(AcerCloudIOException.class, () -> client.getPairingTokenOfIotDevice("cam-0042", "wrong"));
        assertThrows(AcerCloudIOException.class, () -> client.getPairingTokenOfIotDevice("", PASSWORD));
    }

    @Test
    public void infraRequestAndUpgradeStatus() throws Exception {
        // The response carries both the HTTP status and the raw body; the body is JSON holding the
        // last name given to createAccount.
        CcdiClient.HttpBaseResponse r = client.sendInfraHttpRequest("json/getuserprofile",
                "userId=" + client.getUserId(), "POST");
        assertEquals(200, r.httpResponseCode);
        assertEquals("Lee", new JSONObject(r.httpResponse).getString("lastName"));
        assertEquals(404, client.sendInfraHttpRequest("json/nothing", "a=b", "GET").httpResponseCode);

        String title = "0000000602000001";
        // Before the CcdServiceStandIn sets anything, the title reports NOT_UPGRADED; afterwards
        // all three detail fields mirror the values given to setApplicationUpgradeStatus.
        assertEquals("NOT_UPGRADED", client.getApplicationUpgradeStatus(title).get(0).status);
        standIn.setApplicationUpgradeStatus(title, "UPGRADED", "2030-01-01", "item-7");
        PremiumServiceApi.ApplicationUpgradeStatusDetail d = client.getApplicationUpgradeStatus(title).get(0);
        assertEquals(Arrays.asList("UPGRADED", "2030-01-01", "item-7"),
                Arrays.asList(d.status, d.expirationDate, d.itemReferenceId));
    }

    @Test
    public void updateCheckComparesVersionPartsAsNumbers() throws Exception {
        File catalogue = tmp.newFolder("catalogue");
        // The catalogue file for a GUID holds its published version; as strings "1.10" sorts
        // before "1.9", so result 1 for installed 1.9 shows the parts are compared as numbers, and
        // 0 for equal versions.
        Files.write(new File(catalogue, "APP_GUID_PLACEHOLDER_5.properties").toPath(), "version=1.10\n".getBytes());
        standIn.setUpdateCatalogue(catalogue);
        assertEquals(1, client.swUpdateCheckApp("APP_GUID_PLACEHOLDER_5", "1.9", false, new JSONObject()));
        assertEquals(0, client.swUpdateCheckApp("APP_GUID_PLACEHOLDER_5", "1.10", false, new JSONObject()));
    }

    @Test
    public void softwareUpdateDownloadWithProgress() throws Exception {
        File catalogue = tmp.newFolder("catalogue");
        byte[] apk = "new app build".getBytes();
        Files.write(new File(catalogue, "app-2.0.apk").toPath(), apk);
        // The properties name the APK file and a change log besides the version.
        Files.write(new File(catalogue, "APP_GUID_PLACEHOLDER_5.properties").toPath(),
                "version=2.0\nfile=app-2.0.apk\nchangeLog=Faster\n".getBytes());
        standIn.setUpdateCatalogue(catalogue);

        assertEquals(0, client.swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", "3.3.0.2001"));
        JSONObject check = new JSONObject();
        assertEquals(0, client.swUpdateCheck("APP_GUID_PLACEHOLDER_5", "1.0", false, check));
        // The check fills the JSONObject: mask 1, the latest version and AppSize equal to the
        // APK's byte length.
        assertEquals(1, check.getLong("UpdateMask"));
        assertEquals("2.0", check.getString("LatestAppVersion"));
        assertEquals(apk.length, check.getLong("AppSize"));
        long handle = client.swUpdateBeginDownload("APP_GUID_PLACEHOLDER_5", "2.0");
        JSONObject progress = new JSONObject();
        assertEquals(0, client.swUpdateGetDownloadProgress(handle, progress));
        // Progress is expected at half the size rounded up: the 13-byte APK gives (13 + 1) / 2 =
        // 7.
        assertEquals((apk.length + 1) / 2, progress.getLong("BytesTransferredCnt"));
        assertEquals(0, client.swUpdateCancelDownload(handle));
        assertTrue(client.swUpdateEndDownload(handle, tmp.getRoot() + "/x.apk") < 0); // cancelled

        // The dl directory does not exist yet, so the download is expected to create it.
        File dest = new File(tmp.getRoot(), "dl/app.apk");
        // Synchronised because the progress callbacks may run on another thread while the test
        // thread reads the list.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        String id = client.downloadAppUpdateToDestinationPath(dest.getPath(), new FileTransfer.OnTransferProgressListener() {
            @Override public void onStart(String requestId, long totalSize) { calls.add("start " + totalSize); }
            @Override public void onProgress(String requestId, long bytes) { calls.add("progress " + bytes); }
            @Override public void onFinish(String requestId, int result) { calls.add("finish " + result); }
        });
        // Waits until the last recorded callback is the finish callback.
        waitFor(() -> calls.size() > 0 && calls.get(calls.size() - 1).startsWith("finish"));
        // Exactly one progress call carrying the full length, then a finish with result 4; the
        // request status later shows the same 4 with total and transferred sizes equal to the APK
        // length.
        assertEquals(Arrays.asList("start " + apk.length, "progress " + apk.length, "finish 4"), calls);
        assertTrue(Arrays.equals(apk, Files.readAllBytes(dest.toPath())));
        FileTransfer.RequestStatus status = client.checkAppUpdateRequestStatusByRequestId(id);
        assertEquals(Arrays.asList(4L, (long) apk.length, (long) apk.length),
                Arrays.asList((long) status.status, status.totalSize, status.transferredSize));
    }
}
