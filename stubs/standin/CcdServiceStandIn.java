/*
 * Stand-in for the CCD service (com.galdador.ccd/.service.CcdiService): the separate app on the
 * device that owns sign-in, device linking, sync settings, datasets, PicStream, shared files and
 * software-update checks, and that the SDK reaches over ICcdiAidlRpc. It answers every CcdiRpc
 * method the SDK calls from in-memory state that the calls themselves change, and calls back the
 * registered ICcdiServiceCallbacks; it broadcasts that the docs dataset changed when the docs cloud
 * stand-in's content changes. Settings a test or the start harness gives it: the local HTTP
 * url prefix (the docs server), the infra domain, the update-catalogue folder, the power mode and,
 * for a test only, an application's upgrade status. What other devices would add (linked PCs, the
 * media in a media server's library) is added through linkOtherDevice and addMedia. Query
 * selections and sort orders (PicStream, media metadata, shared files) are SQL, run over the fields
 * of what is queried. The signed-in user id is kept in the preference store shared with the SDK
 * ("cloud_user_id").
 */
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.belvolia.android_services.ICcdiAidlRpc;
import com.belvolia.android_services.ICcdiServiceCallback;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.util.internal.Version;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.sun.net.httpserver.HttpServer;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.pb.Rpc.RpcRequestHeader;
import belvolia.protobuf.pb.Rpc.RpcStatus;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class CcdServiceStandIn extends ICcdiAidlRpc.Stub {

    /** The component the SDK binds (CcdiClientRemoteBinder). */
    public static final ComponentName COMPONENT =
            new ComponentName("com.galdador.ccd", "com.galdador.ccd.service.CcdiService");

    private static final String TAG = "CcdServiceStandIn";
    private static final int MAX_REPLY = 65536;

    // App statuses (negative: the RPC is refused).
    static final int ERR_PARAM = -14001, ERR_NOT_SIGNED_IN = -14002, ERR_WRONG_USER = -14003,
            ERR_LOGIN_FAILED = -14004, ERR_NOT_FOUND = -14005, ERR_OTHER_USER_SIGNED_IN = -14006,
            ERR_NOT_LINKED = -14007, ERR_BAD_STATE = -14008;
    /** The infra servers cannot be reached (no infra domain is set); the SDK knows this code. */
    static final int ERR_INFRA_UNREACHABLE = -9611;
    // "statusCode" values in the OPS service's JSON bodies.
    static final int OPS_INVALID_FIELD = -32001, OPS_ACCOUNT_EXISTS = -32002,
            OPS_UNKNOWN_ACCOUNT = -32003, OPS_NOT_SIGNED_IN = -32004, OPS_UNKNOWN_API = -32005;
    /** UserSession.state and the changeType of onDriveStatusChange. */
    static final int SIGNED_OUT = 0, SIGNED_IN = 1, UNLINKED = 0, LINKED = 1;

    private static final class Device {
        final long id;
        String name, protocolVersion;
        boolean mediaServer, online; // a media server is a storage node of the personal cloud
        final List<MediaMetadata.ContentDirectoryObject> media = new ArrayList<>(); // a media server's library
        Device(long id) { this.id = id; }
    }

    private static final class SharedFile {
        long compId;
        String storedName;
        final Set<String> recipients = new LinkedHashSet<>();
    }

    private static final class Account {
        long userId;
        String email, password, firstName, lastName, country, language;
        final Map<Long, Device> devices = new LinkedHashMap<>();
        final Map<Long, VsDirectoryServiceTypes.DatasetDetail> datasets = new LinkedHashMap<>();
        final Set<Long> datasetsByThisDevice = new java.util.HashSet<>();
        final Map<Long, SharedFile> sharedFiles = new LinkedHashMap<>();
        // sync settings of this device for this user
        boolean backgroundData = true, autoSync = true, mobileNetworkData, cameraRoll, mmThumbSync = true,
                sharedByMe, sharedWithMe;
        String mmThumbPath;
        final List<String> uploadDirs = new ArrayList<>();
        final List<CcdiRpc.CameraRollDownloadDirSpec> fullRes = new ArrayList<>(), lowRes = new ArrayList<>(),
                thumb = new ArrayList<>();
        final Map<String, Integer> picStream = new LinkedHashMap<>(); // uploaded path -> rotation
        final Set<String> picStreamDeleted = new java.util.HashSet<>();
    }

    private static final class Download {
        File file;
        long transferred;
        CcdiRpc.SWUpdateDownloadState_t state;
    }

    private static final class AppError extends Exception {
        final int status;
        AppError(int status) { super("app status " + status); this.status = status; }
    }

    private Application app; // for the preference store shared with the SDK
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private final long myDeviceId = nextId++;
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case email
    private final Map<String, Integer> mails = new HashMap<>(); // by lower-case address
    private Account current;
    private String sessionHandle, serviceTicket;
    // system state of this device
    private boolean streamPowerMode, networkConnected = true, onlyMobileNetwork;
    private CcdiRpc.PowerMode_t powerMode = CcdiRpc.PowerMode_t.POWER_MODE_NORMAL; // the device's, not the SDK's
    private HttpServer proxyAgent;
    // software update
    private String ccdGuid, ccdVersion;
    private final Map<Long, Download> downloads = new HashMap<>();
    private final Map<String, CcdiRpc.UpgradeStatusDetails> upgradeStatus = new HashMap<>();
    // settings
    private String localHttpUrlPrefix, infraDomain = "cloud.vendor.example";
    private File updateCatalogue;

    private final Map<Integer, byte[]> longReplies = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>(); // json/sendfeedback, oldest first
    private final List<ICcdiServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CcdServiceStandIn-events");
        t.setDaemon(true);
        return t;
    });

    /** Registers a new stand-in as the service bound for {@link #COMPONENT} and returns it. */
    public static CcdServiceStandIn register(Application app) {
        CcdServiceStandIn standIn = new CcdServiceStandIn();
        standIn.app = app;
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, standIn);
        return standIn;
    }

    public synchronized void setLocalHttpUrlPrefix(String urlPrefix) { localHttpUrlPrefix = urlPrefix; }

    public synchronized void setInfraDomain(String domain) { infraDomain = domain; }

    /** Folder holding {@code <appGuid>.properties} (version, file, critical, changeLog, qa, infraDownload). */
    public synchronized void setUpdateCatalogue(File folder) { updateCatalogue = folder; }

    /** For a test only: the upgrade status answered for titleId (default "NOT_UPGRADED"). */
    public void setApplicationUpgradeStatus(String titleId, String status, String expirationDate,
            String itemReferenceId) {
        synchronized (this) {
            CcdiRpc.UpgradeStatusDetails.Builder b = CcdiRpc.UpgradeStatusDetails.newBuilder().setUpgradeStatus(status);
            if (expirationDate != null) b.setExpirationDate(expirationDate);
            if (itemReferenceId != null) b.setItemReferenceId(itemReferenceId);
            upgradeStatus.put(titleId, b.build());
        }
        post(cb -> cb.onAppUpgradeStatusChange(titleId));
    }

    /** For a test or the start harness only: the device's power mode (e.g. one in which nothing syncs). */
    public synchronized void setPowerMode(CcdiRpc.PowerMode_t mode) { powerMode = mode; }

    /** Tells the apps that the docs dataset changed (an upload, a delete, a move), as the CCD service does. */
    public void docsDatasetChanged() {
        new Handler(Looper.getMainLooper()).post(() ->
                app.sendBroadcast(new Intent("com.galdador.ccd.action.ACTION_DOCS_DATASET_CONTENT_CHANGE")));
    }

    /** The feedback the OPS service received (json/sendfeedback: its form fields plus userId), oldest first. */
    public synchronized List<Map<String, String>> feedbackReceived() { return new ArrayList<>(feedback); }

    /** Mails the OPS service sent to an address (activation, resent activation, sharing). */
    public synchronized int mailsSent(String address) {
        Integer n = mails.get(address.toLowerCase());
        return n == null ? 0 : n;
    }

    /**
     * Links another device (e.g. a PC) to an account, as its own CCD would. Returns the new device id.
     */
    public synchronized long linkOtherDevice(String email, String deviceName, boolean mediaServer) {
        Account a = accounts.get(email.toLowerCase());
        if (a == null) throw new IllegalArgumentException("no account " + email);
        Device d = new Device(nextId++);
        d.name = deviceName;
        d.mediaServer = mediaServer;
        d.protocolVersion = mediaServer ? "2" : null;
        a.devices.put(d.id, d);
        return d.id;
    }

    /**
     * Puts a track, photo or video into the library of an account's media server, as that server's
     * indexer would, and tells the callbacks that the drive's content changed. Returns its object id.
     */
    public synchronized String addMedia(String email, long mediaServerId, MediaMetadata.ContentDirectoryObject item) {
        Account a = accounts.get(email.toLowerCase());
        Device d = a == null ? null : a.devices.get(mediaServerId);
        if (d == null || !d.mediaServer) throw new IllegalArgumentException("no media server " + mediaServerId);
        String objectId = String.valueOf(nextId++);
        d.media.add(item.toBuilder().setObjectId(objectId).setSource(MediaMetadata.MediaSource_t.MEDIA_SOURCE_LIBRARY).build());
        post(cb -> cb.onDriveContentChange(mediaServerId));
        return objectId;
    }

    // ---------------------------------------------------------------- binder calls

    @Override
    public boolean isReady() { return true; }

    @Override
    public int getSdkVersionCode() { return Integer.parseInt(Version.AOP_SDK_VERSION_CODE); }

    @Override
    public String getSdkVersionName() { return Version.AOP_SDK_VERSION_NAME; }

    @Override
    public int createEventQueue(ICcdiServiceCallback callback) {
        if (callback == null) return ERR_PARAM;
        if (indexOf(callback) < 0) callbacks.add(callback);
        return 0;
    }

    @Override
    public int destroyEventQueue(ICcdiServiceCallback callback) {
        int i = callback == null ? -1 : indexOf(callback);
        if (i < 0) return ERR_NOT_FOUND;
        callbacks.remove(i);
        return 0;
    }

    private int indexOf(ICcdiServiceCallback callback) {
        for (int i = 0; i < callbacks.size(); i++) {
            if (callbacks.get(i).asBinder() == callback.asBinder()) return i;
        }
        return -1;
    }

    @Override
    public synchronized boolean deletePicStream(String filePath) {
        if (current == null || current.picStream.remove(filePath) == null) return false;
        current.picStreamDeleted.add(filePath);
        return true;
    }

    @Override
    public synchronized boolean rotatePicStream(String filePath, String newDegree) {
        Integer rotation = current == null ? null : current.picStream.get(filePath);
        int degree;
        try {
            degree = Integer.parseInt(newDegree.trim());
        } catch (RuntimeException e) {
            return false;
        }
        if (rotation == null || degree % 90 != 0) return false;
        current.picStream.put(filePath, ((rotation + degree) % 360 + 360) % 360);
        return true;
    }

    @Override
    public byte[] protoRpc(int processId, byte[] serializedRequest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RpcStatus.Builder status = RpcStatus.newBuilder().setStatus(RpcStatus.Status.OK);
        MessageLite response = null;
        try {
            InputStream in = new ByteArrayInputStream(serializedRequest == null ? new byte[0] : serializedRequest);
            String method = read(RpcRequestHeader.parser(), in).getMethodName();
            synchronized (this) {
                response = dispatch(method, in);
            }
            if (response == null) {
                status.setStatus(RpcStatus.Status.BAD_REQUEST).setErrorDetail("unknown method " + method);
            } else {
                status.setAppStatus(0);
            }
        } catch (AppError e) {
            status.setAppStatus(e.status);
        } catch (IOException e) {
            status.setStatus(RpcStatus.Status.BAD_REQUEST).setErrorDetail(String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            Log.e(TAG, "protoRpc", e);
            status.setStatus(RpcStatus.Status.INTERNAL_ERROR).setErrorDetail(e.toString());
        }
        try {
            status.build().writeDelimitedTo(out);
            if (status.getStatus() == RpcStatus.Status.OK && status.getAppStatus() >= 0) {
                response.writeDelimitedTo(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail
        }
        byte[] reply = out.toByteArray();
        if (reply.length <= MAX_REPLY) return reply;
        synchronized (longReplies) {
            longReplies.put(processId, reply);
        }
        return new byte[0];
    }

    @Override
    public int getLength(int processId) {
        synchronized (longReplies) {
            byte[] reply = longReplies.get(processId);
            return reply == null ? 0 : reply.length;
        }
    }

    @Override
    public byte[] getNext(int processId, int offset, int size) {
        synchronized (longReplies) {
            byte[] reply = longReplies.get(processId);
            if (reply == null || offset < 0 || offset >= reply.length || size <= 0) return new byte[0];
            int end = Math.min(reply.length, offset + Math.min(size, MAX_REPLY));
            if (end == reply.length) longReplies.remove(processId);
            return Arrays.copyOfRange(reply, offset, end);
        }
    }

    private static <T> T read(Parser<T> parser, InputStream in) throws IOException {
        T message = parser.parseDelimitedFrom(in);
        if (message == null) throw new InvalidProtocolBufferException("message missing");
        return message;
    }

    private MessageLite dispatch(String method, InputStream in) throws IOException, AppError {
        switch (method) {
            case "InfraHttpRequest": return infraHttpRequest(read(CcdiRpc.InfraHttpRequestInput.parser(), in));
            case "GetSystemState": return getSystemState(read(CcdiRpc.GetSystemStateInput.parser(), in));
            case "LinkDevice": return linkDevice(read(CcdiRpc.LinkDeviceInput.parser(), in));
            case "UnlinkDevice": return unlinkDevice(read(CcdiRpc.UnlinkDeviceInput.parser(), in));
            case "Login": return login(read(CcdiRpc.LoginInput.parser(), in));
            case "Logout": return logout(read(CcdiRpc.LogoutInput.parser(), in));
            case "GetSyncState": return getSyncState(read(CcdiRpc.GetSyncStateInput.parser(), in));
            case "UpdateSyncSettings": return updateSyncSettings(read(CcdiRpc.UpdateSyncSettingsInput.parser(), in));
            case "GetPersonalCloudState":
                return getPersonalCloudState(read(CcdiRpc.GetPersonalCloudStateInput.parser(), in));
            case "ListLinkedDevices": return listLinkedDevices(read(CcdiRpc.ListLinkedDevicesInput.parser(), in));
            case "ListUserStorage": return listUserStorage(read(CcdiRpc.ListUserStorageInput.parser(), in));
            case "RemoteWakeup": return remoteWakeup(read(CcdiRpc.RemoteWakeupInput.parser(), in));
            case "UpdateAppState": return updateAppState(read(CcdiRpc.UpdateAppStateInput.parser(), in));
            case "UpdateSystemState": return updateSystemState(read(CcdiRpc.UpdateSystemStateInput.parser(), in));
            case "ListOwnedDatasets": return listOwnedDatasets(read(CcdiRpc.ListOwnedDatasetsInput.parser(), in));
            case "AddDataset": return addDataset(read(CcdiRpc.AddDatasetInput.parser(), in));
            case "DeleteDataset": return deleteDataset(read(CcdiRpc.DeleteDatasetInput.parser(), in));
            case "GetInfraHttpInfo": return getInfraHttpInfo(read(CcdiRpc.GetInfraHttpInfoInput.parser(), in));
            case "GetLocalHttpInfo": return getLocalHttpInfo(read(CcdiRpc.GetLocalHttpInfoInput.parser(), in));
            case "QueryPicStreamObjects":
                return queryPicStream(read(CcdiRpc.CCDIQueryPicStreamObjectsInput.parser(), in));
            case "MCAQueryMetadataObjects":
                return mcaQuery(read(CcdiRpc.MCAQueryMetadataObjectsInput.parser(), in));
            case "SharedFilesStoreFile": return sharedFilesStore(read(CcdiRpc.SharedFilesStoreFileInput.parser(), in));
            case "SharedFilesShareFile": {
                CcdiRpc.SharedFilesShareFileInput r = read(CcdiRpc.SharedFilesShareFileInput.parser(), in);
                return sharedFilesShare(r.getUserId(), r.getCompId(), r.getStoredName(), r.getRecipientEmailsList(),
                        true, r.getIsSendSharingMail());
            }
            case "SharedFilesUnshareFile": {
                CcdiRpc.SharedFilesUnshareFileInput r = read(CcdiRpc.SharedFilesUnshareFileInput.parser(), in);
                return sharedFilesShare(r.getUserId(), r.getCompId(), r.getStoredName(), r.getRecipientEmailsList(),
                        false, false);
            }
            case "SharedFilesDeleteSharedFile": {
                CcdiRpc.SharedFilesDeleteSharedFileInput r = read(CcdiRpc.SharedFilesDeleteSharedFileInput.parser(), in);
                sharedFile(user(r.getUserId()), r.getCompId(), r.getStoredName());
                current.sharedFiles.remove(r.getCompId());
                return ok();
            }
            case "SharedFilesQuery": return sharedFilesQuery(read(CcdiRpc.SharedFilesQueryInput.parser(), in));
            case "SWUpdateSetCcdVersion": {
                CcdiRpc.SWUpdateSetCcdVersionInput r = read(CcdiRpc.SWUpdateSetCcdVersionInput.parser(), in);
                if (r.getCcdGuid().isEmpty() || r.getCcdVersion().isEmpty()) throw new AppError(ERR_PARAM);
                ccdGuid = r.getCcdGuid();
                ccdVersion = r.getCcdVersion();
                return ok();
            }
            case "SWUpdateCheck": return swUpdateCheck(read(CcdiRpc.SWUpdateCheckInput.parser(), in));
            case "SWUpdateBeginDownload":
                return swUpdateBeginDownload(read(CcdiRpc.SWUpdateBeginDownloadInput.parser(), in));
            case "SWUpdateGetDownloadProgress": {
                Download d = download(read(CcdiRpc.SWUpdateGetDownloadProgressInput.parser(), in).getHandle());
                long size = d.file.length();
                if (d.state == CcdiRpc.SWUpdateDownloadState_t.SWUPDATE_DOWNLOAD_STATE_IN_PROGRESS) {
                    // each progress read moves the transfer on by half the file
                    d.transferred = Math.min(size, d.transferred + Math.max(1, (size + 1) / 2));
                    if (d.transferred == size) d.state = CcdiRpc.SWUpdateDownloadState_t.SWUPDATE_DOWNLOAD_STATE_DONE;
                }
                return CcdiRpc.SWUpdateGetDownloadProgressOutput.newBuilder().setTotalTransferSize(size)
                        .setBytesTransferredCnt(d.transferred).setState(d.state).build();
            }
            case "SWUpdateCancelDownload": {
                Download d = download(read(CcdiRpc.SWUpdateCancelDownloadInput.parser(), in).getHandle());
                d.state = CcdiRpc.SWUpdateDownloadState_t.SWUPDATE_DOWNLOAD_STATE_INTERRUPTED;
                return ok();
            }
            case "SWUpdateEndDownload": return swUpdateEndDownload(read(CcdiRpc.SWUpdateEndDownloadInput.parser(), in));
            case "RemoteSwUpdateMessage": {
                CcdiRpc.RemoteSwUpdateMessageInput r = read(CcdiRpc.RemoteSwUpdateMessageInput.parser(), in);
                Device d = device(user(r.getUserId()), r.getTargetDeviceId());
                if (d.id == myDeviceId) throw new AppError(ERR_PARAM); // only another device is told
                return ok();
            }
            case "GetApplicationUpgradeStatus": {
                CcdiRpc.GetApplicationUpgradeStatusInput r = read(CcdiRpc.GetApplicationUpgradeStatusInput.parser(), in);
                user(r.getUserId());
                if (r.getTitleId().isEmpty()) throw new AppError(ERR_PARAM);
                CcdiRpc.UpgradeStatusDetails d = upgradeStatus.get(r.getTitleId());
                return CcdiRpc.GetApplicationUpgradeStatusOutput.newBuilder().addUpgradeStatus(d != null ? d
                        : CcdiRpc.UpgradeStatusDetails.newBuilder().setUpgradeStatus("NOT_UPGRADED").build()).build();
            }
            case "CreateAcceptedPairingToken":
                return pairingToken(read(CcdiRpc.CreateAcceptedPairingTokenInput.parser(), in));
            default:
                return null;
        }
    }

    private static CcdiRpc.NoParamResponse ok() { return CcdiRpc.NoParamResponse.getDefaultInstance(); }

    /** The signed-in account; userId 0 means "the signed-in user", any other must be that user. */
    private Account user(long userId) throws AppError {
        if (current == null) throw new AppError(ERR_NOT_SIGNED_IN);
        if (userId != 0 && userId != current.userId) throw new AppError(ERR_WRONG_USER);
        return current;
    }

    private static Device device(Account a, long deviceId) throws AppError {
        Device d = a.devices.get(deviceId);
        if (d == null) throw new AppError(ERR_NOT_FOUND);
        return d;
    }

    // ---------------------------------------------------------------- account, login, devices

    private CcdiRpc.InfraHttpRequestOutput infraHttpRequest(CcdiRpc.InfraHttpRequestInput in) throws AppError {
        infra();
        String suffix = in.getUrlSuffix();
        String api = suffix.indexOf('?') < 0 ? suffix : suffix.substring(0, suffix.indexOf('?'));
        Map<String, String> form = new HashMap<>();
        for (String pair : in.getPostData().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        String email = form.containsKey("userEmail") ? form.get("userEmail").trim() : "";
        Account a = accounts.get(email.toLowerCase());
        switch (api) {
            case "json/registerAutoActivate": {
                String password = form.get("userPwd");
                if (!email.matches("[^@\\s]+@[^@\\s]+") || password == null || password.isEmpty()) {
                    return http(400, opsStatus(OPS_INVALID_FIELD));
                }
                if (a != null) return http(200, opsStatus(OPS_ACCOUNT_EXISTS));
                a = new Account();
                a.userId = nextId++;
                a.email = email;
                a.password = password;
                a.firstName = form.get("userFirstName");
                a.lastName = form.get("userLastName");
                a.country = form.get("countryCode");
                a.language = form.get("language");
                accounts.put(email.toLowerCase(), a);
                mail(email);
                return http(200, "{\"statusCode\":0,\"userId\":" + a.userId + ",\"userEmail\":"
                        + JSONObject.quote(email) + "}");
            }
            case "json/resendconfirmemail":
                if (a == null) return http(200, opsStatus(OPS_UNKNOWN_ACCOUNT));
                mail(email);
                return http(200, opsStatus(0));
            case "json/getuserprofile":
                a = current;
                if (a == null || in.getUserId() != a.userId || !String.valueOf(a.userId).equals(form.get("userId"))) {
                    return http(401, opsStatus(OPS_NOT_SIGNED_IN));
                }
                return http(200, "{\"statusCode\":0,\"firstName\":" + JSONObject.quote(a.firstName)
                        + ",\"lastName\":" + JSONObject.quote(a.lastName) + ",\"countryCode\":" + JSONObject.quote(a.country)
                        + ",\"language\":" + JSONObject.quote(a.language) + ",\"userEmail\":" + JSONObject.quote(a.email) + "}");
            case "json/sendfeedback": // SubmitLogService
                if (form.get("description") == null || form.get("description").isEmpty()) {
                    return http(400, opsStatus(OPS_INVALID_FIELD));
                }
                form.put("userId", String.valueOf(in.getUserId()));
                feedback.add(form);
                return http(200, opsStatus(0));
            default:
                return http(404, opsStatus(OPS_UNKNOWN_API));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String opsStatus(int code) { return "{\"statusCode\":" + code + "}"; }

    private static CcdiRpc.InfraHttpRequestOutput http(int code, String body) {
        return CcdiRpc.InfraHttpRequestOutput.newBuilder().setResponseCode(code).setHttpResponse(body).build();
    }

    private void mail(String address) { mails.merge(address.toLowerCase(), 1, Integer::sum); }

    private void infra() throws AppError {
        if (infraDomain == null || infraDomain.isEmpty()) throw new AppError(ERR_INFRA_UNREACHABLE);
    }

    private CcdiRpc.LoginOutput login(CcdiRpc.LoginInput in) throws AppError {
        infra();
        Account a = accounts.get(in.getUserName().trim().toLowerCase());
        if (a == null || !a.password.equals(in.getPassword())) throw new AppError(ERR_LOGIN_FAILED);
        if (current != null && current != a) throw new AppError(ERR_OTHER_USER_SIGNED_IN);
        if (current == null) {
            current = a;
            sessionHandle = Long.toHexString(random.nextLong());
            byte[] ticket = new byte[16];
            random.nextBytes(ticket);
            serviceTicket = java.util.Base64.getEncoder().encodeToString(ticket);
            long userId = a.userId;
            publishUserId(userId);
            post(cb -> cb.onUserSessionChange(new UserSession(userId, SIGNED_IN)));
        }
        return CcdiRpc.LoginOutput.getDefaultInstance();
    }

    private MessageLite logout(CcdiRpc.LogoutInput in) throws AppError {
        if (in.getPlayerIndex() != 0 || current == null) throw new AppError(ERR_NOT_SIGNED_IN);
        long userId = current.userId;
        current = null;
        sessionHandle = serviceTicket = null;
        publishUserId(0);
        post(cb -> cb.onUserSessionChange(new UserSession(userId, SIGNED_OUT)));
        return ok();
    }

    /** The CCD keeps the signed-in user id ("cloud_user_id") in the store it shares with the SDK. */
    private void publishUserId(long userId) {
        if (app == null) return;
        android.content.SharedPreferences.Editor e =
                app.getSharedPreferences("com.galdador.ccd.global_preferences", Context.MODE_PRIVATE).edit();
        (userId == 0 ? e.remove("cloud_user_id") : e.putLong("cloud_user_id", userId)).apply();
    }

    private CcdiRpc.GetSystemStateOutput getSystemState(CcdiRpc.GetSystemStateInput in) throws AppError {
        CcdiRpc.GetSystemStateOutput.Builder out = CcdiRpc.GetSystemStateOutput.newBuilder();
        if (in.getGetPlayers()) {
            CcdiRpc.PlayerList.Builder players = CcdiRpc.PlayerList.newBuilder();
            if (current != null) {
                players.addPlayers(CcdiRpc.PlayerInfo.newBuilder().setUserId(current.userId)
                        .setAccountId(current.email).setUsername(current.email));
            }
            out.setPlayers(players);
        }
        if (in.getGetDeviceId()) out.setDeviceId(myDeviceId);
        if (in.getGetPowerMode()) {
            out.setPowerModeStatus(CcdiRpc.PowerModeStatus.newBuilder().setPowerMode(powerMode));
        }
        if (in.getGetStreamPowerMode()) out.setStreamPowerMode(streamPowerMode);
        if (in.getGetNetworkInfo()) {
            out.setNetworkInfo(CcdiRpc.NetworkInfo.newBuilder().setProxyAgentPort(proxyAgentPort()));
        }
        return out.build();
    }

    private MessageLite linkDevice(CcdiRpc.LinkDeviceInput in) throws AppError {
        Account a = user(in.getUserId());
        if (in.getDeviceName().isEmpty()) throw new AppError(ERR_PARAM);
        Device d = a.devices.get(myDeviceId);
        boolean isNew = d == null;
        if (isNew) d = new Device(myDeviceId);
        d.name = in.getDeviceName();
        d.online = true;
        a.devices.put(myDeviceId, d);
        if (isNew) post(cb -> cb.onDriveStatusChange(myDeviceId, LINKED));
        return ok();
    }

    private MessageLite unlinkDevice(CcdiRpc.UnlinkDeviceInput in) throws AppError {
        Account a = user(in.getUserId());
        long id = in.hasDeviceId() ? in.getDeviceId() : myDeviceId;
        a.devices.remove(device(a, id).id);
        post(cb -> cb.onDriveStatusChange(id, UNLINKED));
        return ok();
    }

    private CcdiRpc.ListLinkedDevicesOutput listLinkedDevices(CcdiRpc.ListLinkedDevicesInput in) throws AppError {
        CcdiRpc.ListLinkedDevicesOutput.Builder out = CcdiRpc.ListLinkedDevicesOutput.newBuilder();
        for (Device d : user(in.getUserId()).devices.values()) {
            if (in.getStorageNodesOnly() && !d.mediaServer) continue;
            CcdiRpc.LinkedDeviceInfo.Builder info = CcdiRpc.LinkedDeviceInfo.newBuilder().setDeviceId(d.id).setDeviceName(d.name);
            if (d.protocolVersion != null) info.setProtocolVersion(d.protocolVersion);
            out.addDevices(info);
        }
        return out.build();
    }

    private CcdiRpc.ListUserStorageOutput listUserStorage(CcdiRpc.ListUserStorageInput in) throws AppError {
        CcdiRpc.ListUserStorageOutput.Builder out = CcdiRpc.ListUserStorageOutput.newBuilder();
        for (Device d : user(in.getUserId()).devices.values()) {
            if (d.mediaServer) {
                out.addUserStorage(VsDirectoryServiceTypes.UserStorage.newBuilder().setStorageClusterId(d.id)
                        .setFeatureMediaServerEnabled(true));
            }
        }
        return out.build();
    }

    /** Only online devices get a status: the protocol has no state for an offline one. */
    private CcdiRpc.GetPersonalCloudStateOutput getPersonalCloudState(CcdiRpc.GetPersonalCloudStateInput in)
            throws AppError {
        Account a = user(in.getUserId());
        CcdiRpc.GetPersonalCloudStateOutput.Builder out = CcdiRpc.GetPersonalCloudStateOutput.newBuilder();
        for (long id : in.getGetDeviceConnectionStatusList()) {
            if (device(a, id).online) {
                out.addDeviceConnectionStatus(CcdiRpc.DeviceConnectionStatus.newBuilder()
                        .setState(CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE));
            }
        }
        return out.build();
    }

    private MessageLite remoteWakeup(CcdiRpc.RemoteWakeupInput in) throws AppError {
        wake(device(user(in.getUserId()), in.getDeviceToWake()));
        return ok();
    }

    private void wake(Device d) {
        if (d.online) return;
        d.online = true;
        post(cb -> cb.onDriveConnectionChange(d.id, CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE.getNumber()));
    }

    /** The proxy agent answers GET /cmd/<16 hex digits of a device id>/keepAwake for linked devices. */
    private int proxyAgentPort() throws AppError {
        if (proxyAgent == null) {
            try {
                proxyAgent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new AppError(ERR_BAD_STATE);
            }
            proxyAgent.createContext("/cmd/", exchange -> {
                String[] parts = exchange.getRequestURI().getPath().split("/");
                int code = 404;
                synchronized (CcdServiceStandIn.this) {
                    try {
                        Device d = current == null || parts.length != 4 || !"keepAwake".equals(parts[3]) ? null
                                : current.devices.get(Long.parseUnsignedLong(parts[2], 16));
                        if (d != null && d.mediaServer) {
                            wake(d);
                            code = 200;
                        }
                    } catch (NumberFormatException e) {
                        code = 400;
                    }
                }
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            });
            // started from a daemon thread, so the server's own thread is a daemon too
            Thread starter = new Thread(proxyAgent::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return proxyAgent.getAddress().getPort();
    }

    /** The app id is "titleId:version"; nothing here runs differently for an app in the foreground. */
    private CcdiRpc.UpdateAppStateOutput updateAppState(CcdiRpc.UpdateAppStateInput in) throws AppError {
        if (!in.getAppId().matches("[^:]+:[^:]+")) throw new AppError(ERR_PARAM);
        return CcdiRpc.UpdateAppStateOutput.getDefaultInstance();
    }

    private CcdiRpc.UpdateSystemStateOutput updateSystemState(CcdiRpc.UpdateSystemStateInput in) {
        int[] before = featureStates();
        if (in.hasStreamPowerMode()) streamPowerMode = in.getStreamPowerMode();
        if (in.hasReportNetworkConnected()) networkConnected = in.getReportNetworkConnected();
        if (in.hasOnlyMobileNetworkAvailable()) onlyMobileNetwork = in.getOnlyMobileNetworkAvailable();
        if (in.getPerformBackgroundTasks() || in.getReportDifferentNetwork()) uploadPicStream();
        syncStatusChanged(before);
        return CcdiRpc.UpdateSystemStateOutput.getDefaultInstance();
    }

    // ---------------------------------------------------------------- sync settings and state

    /** Per SyncFeature_t number: 1 while the feature syncs, 0 while it is off or paused. */
    private int[] featureStates() {
        Account a = current;
        boolean sync = a != null && a.autoSync && a.backgroundData && networkConnected
                && (!onlyMobileNetwork || a.mobileNetworkData);
        return new int[] {sync && a.cameraRoll ? 1 : 0, sync && a.sharedByMe ? 1 : 0, sync && a.sharedWithMe ? 1 : 0};
    }

    private void syncStatusChanged(int[] before) {
        int[] after = featureStates();
        for (int f = 0; f < after.length; f++) {
            int feature = f, state = after[f];
            if (before[f] != state) post(cb -> cb.onSyncStatusChange(feature, state));
        }
        if (after[0] == 1) uploadPicStream();
    }

    /** Files in the camera-roll upload dirs, uploaded to PicStream while that feature syncs. */
    private int uploadPicStream() {
        Account a = current;
        if (a == null) return 0;
        int pending = 0;
        boolean upload = featureStates()[0] == 1;
        for (String dir : a.uploadDirs) {
            File[] files = new File(dir).listFiles(File::isFile);
            for (File f : files == null ? new File[0] : files) {
                String path = f.getAbsolutePath();
                if (a.picStream.containsKey(path) || a.picStreamDeleted.contains(path)) continue;
                if (upload) {
                    a.picStream.put(path, 0);
                } else {
                    pending++;
                }
            }
        }
        return pending;
    }

    private CcdiRpc.GetSyncStateOutput getSyncState(CcdiRpc.GetSyncStateInput in) throws AppError {
        Account a = user(in.getUserId());
        Device me = a.devices.get(myDeviceId);
        CcdiRpc.GetSyncStateOutput.Builder out = CcdiRpc.GetSyncStateOutput.newBuilder().setIsDeviceLinked(me != null);
        if (in.getGetDeviceName()) out.setMyDeviceName(me == null ? "" : me.name);
        if (in.getGetMobileNetworkData()) out.setMobileNetworkData(a.mobileNetworkData);
        if (in.getGetIsCameraRollUploadEnabled()) out.setIsCameraRollUploadEnabled(a.cameraRoll);
        if (in.getGetCameraRollUploadDirs()) out.addAllCameraRollUploadDirs(a.uploadDirs);
        if (in.getGetCameraRollDownloadDirs()) {
            out.addAllCameraRollFullResDownloadDirs(a.fullRes).addAllCameraRollLowResDownloadDirs(a.lowRes)
                    .addAllCameraRollThumbDownloadDirs(a.thumb);
        }
        for (CcdiRpc.SyncFeature_t feature : in.getGetSyncStatesForFeaturesList()) {
            int pending = feature == CcdiRpc.SyncFeature_t.SYNC_FEATURE_PICSTREAM_UPLOAD ? uploadPicStream() : 0;
            out.addFeatureSyncStateSummary(CcdiRpc.FeatureSyncStateSummary.newBuilder().setPendingFiles(pending));
        }
        if (in.getGetMmThumbSyncEnabled()) out.setMmThumbSyncEnabled(a.mmThumbSync);
        if (in.getGetMmThumbDownloadPath() && a.mmThumbPath != null) out.setMmThumbDownloadPath(a.mmThumbPath);
        return out.build();
    }

    private CcdiRpc.UpdateSyncSettingsOutput updateSyncSettings(CcdiRpc.UpdateSyncSettingsInput in) throws AppError {
        Account a = user(in.getUserId());
        int[] before = featureStates();
        CcdiRpc.UpdateSyncSettingsOutput.Builder out = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
        if (in.hasSetMyDeviceName()) {
            Device me = a.devices.get(myDeviceId);
            int err = me == null ? ERR_NOT_LINKED : in.getSetMyDeviceName().trim().isEmpty() ? ERR_PARAM : 0;
            if (err == 0) me.name = in.getSetMyDeviceName();
            out.setSetMyDeviceNameErr(err);
        }
        if (in.hasBackgroundData()) a.backgroundData = in.getBackgroundData();
        if (in.hasAutoSync()) a.autoSync = in.getAutoSync();
        if (in.hasMobileNetworkData()) a.mobileNetworkData = in.getMobileNetworkData();
        if (in.getAddCameraRollUploadDirsCount() > 0) {
            int err = 0;
            for (String dir : in.getAddCameraRollUploadDirsList()) {
                if (dir.isEmpty()) err = ERR_PARAM;
                else if (!a.uploadDirs.contains(dir)) a.uploadDirs.add(dir);
            }
            out.setAddCameraRollUploadDirsErr(err);
        }
        if (in.getRemoveCameraRollUploadDirsCount() > 0) {
            int err = 0;
            for (String dir : in.getRemoveCameraRollUploadDirsList()) {
                if (!a.uploadDirs.remove(dir)) err = ERR_NOT_FOUND;
            }
            out.setRemoveCameraRollUploadDirsErr(err);
        }
        if (in.hasAddCameraRollFullResDownloadDir()) {
            out.setAddCameraRollFullResDownloadDirErr(addDir(a.fullRes, in.getAddCameraRollFullResDownloadDir()));
        }
        if (in.hasRemoveCameraRollFullResDownloadDir()) {
            out.setRemoveCameraRollFullResDownloadDirErr(removeDir(a.fullRes, in.getRemoveCameraRollFullResDownloadDir()));
        }
        if (in.hasAddCameraRollLowResDownloadDir()) {
            out.setAddCameraRollLowResDownloadDirErr(addDir(a.lowRes, in.getAddCameraRollLowResDownloadDir()));
        }
        if (in.hasRemoveCameraRollLowResDownloadDir()) {
            out.setRemoveCameraRollLowResDownloadDirErr(removeDir(a.lowRes, in.getRemoveCameraRollLowResDownloadDir()));
        }
        if (in.hasAddCameraRollThumbDownloadDir()) {
            out.setAddCameraRollThumbDownloadDirErr(addDir(a.thumb, in.getAddCameraRollThumbDownloadDir()));
        }
        if (in.hasRemoveCameraRollThumbDownloadDir()) {
            out.setRemoveCameraRollThumbDownloadDirErr(removeDir(a.thumb, in.getRemoveCameraRollThumbDownloadDir()));
        }
        if (in.hasEnableCameraRoll()) {
            a.cameraRoll = in.getEnableCameraRoll();
            out.setEnableCameraRollErr(0);
        }
        if (in.hasMigrateMmThumbDownloadPath()) {
            String dir = in.getMigrateMmThumbDownloadPath().getMmDestDir();
            if (!dir.isEmpty()) a.mmThumbPath = dir;
            out.setMigrateMmThumbDownloadPathErr(dir.isEmpty() ? ERR_PARAM : 0);
        }
        if (in.hasEnableMmThumbSync()) {
            a.mmThumbSync = in.getEnableMmThumbSync();
            out.setEnableMmThumbSyncErr(0);
        }
        if (in.hasEnableSharedByMe()) a.sharedByMe = in.getEnableSharedByMe();
        if (in.hasEnableSharedWithMe()) a.sharedWithMe = in.getEnableSharedWithMe();
        syncStatusChanged(before);
        return out.build();
    }

    private static int addDir(List<CcdiRpc.CameraRollDownloadDirSpec> dirs, CcdiRpc.CameraRollDownloadDirSpec spec) {
        if (spec.getDir().isEmpty() || spec.getMaxFiles() < 0) return ERR_PARAM;
        removeDir(dirs, spec.getDir());
        dirs.add(spec);
        return 0;
    }

    private static int removeDir(List<CcdiRpc.CameraRollDownloadDirSpec> dirs, String dir) {
        return dirs.removeIf(spec -> spec.getDir().equals(dir)) ? 0 : ERR_NOT_FOUND;
    }

    // ---------------------------------------------------------------- datasets, HTTP info

    private CcdiRpc.ListOwnedDatasetsOutput listOwnedDatasets(CcdiRpc.ListOwnedDatasetsInput in) throws AppError {
        Account a = user(in.getUserId());
        CcdiRpc.ListOwnedDatasetsOutput.Builder out = CcdiRpc.ListOwnedDatasetsOutput.newBuilder();
        for (VsDirectoryServiceTypes.DatasetDetail d : a.datasets.values()) {
            out.addDatasetDetails(d).addCreatedByThisDevice(a.datasetsByThisDevice.contains(d.getDatasetId()));
        }
        return out.build();
    }

    private CcdiRpc.AddDatasetOutput addDataset(CcdiRpc.AddDatasetInput in) throws AppError {
        Account a = user(in.getUserId());
        if (in.getDatasetName().isEmpty()) throw new AppError(ERR_PARAM);
        for (VsDirectoryServiceTypes.DatasetDetail d : a.datasets.values()) {
            if (d.getDatasetName().equals(in.getDatasetName())) throw new AppError(ERR_BAD_STATE);
        }
        long id = nextId++;
        a.datasets.put(id, VsDirectoryServiceTypes.DatasetDetail.newBuilder().setDatasetId(id)
                .setDatasetName(in.getDatasetName()).setContentType(in.getDatasetType().name()).build());
        a.datasetsByThisDevice.add(id);
        return CcdiRpc.AddDatasetOutput.newBuilder().setDatasetId(id).build();
    }

    private MessageLite deleteDataset(CcdiRpc.DeleteDatasetInput in) throws AppError {
        Account a = user(in.getUserId());
        if (a.datasets.remove(in.getDatasetId()) == null) throw new AppError(ERR_NOT_FOUND);
        a.datasetsByThisDevice.remove(in.getDatasetId());
        return ok();
    }

    private CcdiRpc.GetInfraHttpInfoOutput getInfraHttpInfo(CcdiRpc.GetInfraHttpInfoInput in) throws AppError {
        if (in.getUserId() != 0) user(in.getUserId());
        infra();
        return CcdiRpc.GetInfraHttpInfoOutput.newBuilder()
                .setUrlPrefix((in.getSecure() ? "https://" : "http://") + infraDomain).build();
    }

    /** The docs server's prefix with this sign-in's session; an unset prefix is answered empty. */
    private CcdiRpc.GetLocalHttpInfoOutput getLocalHttpInfo(CcdiRpc.GetLocalHttpInfoInput in) throws AppError {
        user(in.getUserId());
        return CcdiRpc.GetLocalHttpInfoOutput.newBuilder()
                .setUrlPrefix(localHttpUrlPrefix == null ? "" : localHttpUrlPrefix)
                .setSessionHandle(sessionHandle).setServiceTicket(serviceTicket).build();
    }

    // ---------------------------------------------------------------- PicStream, media metadata, shared files

    private static final String[] PICSTREAM_COLUMNS =
            {"title", "album_name", "local_copy_path", "direction", "file_size", "date_time"};

    /**
     * Items: one object per uploaded file matching the selection; albums: one per folder (album_name)
     * holding such a file. Selection and sort order are SQL over PICSTREAM_COLUMNS.
     */
    private CcdiRpc.CCDIQueryPicStreamObjectsOutput queryPicStream(CcdiRpc.CCDIQueryPicStreamObjectsInput in)
            throws AppError {
        Account a = user(0);
        if (!in.hasFilterField()) throw new AppError(ERR_PARAM);
        uploadPicStream();
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : a.picStream.entrySet()) {
            File f = new File(e.getKey());
            rows.add(new Object[] {f.getName(), f.getParentFile().getName(), e.getKey(), e.getValue(), f.length(),
                    f.lastModified()});
        }
        CcdiRpc.CCDIQueryPicStreamObjectsOutput.Builder out = CcdiRpc.CCDIQueryPicStreamObjectsOutput.newBuilder();
        Map<Object, Integer> albumSizes = new HashMap<>();
        for (Object[] r : rows) albumSizes.merge(r[1], 1, Integer::sum);
        Set<Object> albums = new LinkedHashSet<>();
        for (int row : select(PICSTREAM_COLUMNS, rows, in.getSearchField(), in.getSortField())) {
            Object[] r = rows.get(row);
            if (in.getFilterField() == CcdiRpc.PicStream_DBFilterType_t.PICSTREAM_QUERY_ITEM) {
                out.addContentObjects(CcdiRpc.PicStreamQueryObject.newBuilder().setTitle((String) r[0])
                        .setAlbumName((String) r[1]).setLocalCopyPath((String) r[2]).setDirection((Integer) r[3])
                        .setFileSize((Long) r[4]).setDateTime((Long) r[5]));
            } else if (albums.add(r[1])) {
                out.addContentObjects(CcdiRpc.PicStreamQueryObject.newBuilder().setPicStreamAlbum(CcdiRpc
                        .PicStreamAlbumFields.newBuilder().setAlbumName((String) r[1]).setItemCount(albumSizes.get(r[1]))));
            }
        }
        return out.build();
    }

    /**
     * The indexes of the rows matching a caller's selection, in the caller's sort order: both are SQL,
     * run as the CCD's own database would run them. A selection that is not valid SQL is refused.
     */
    private static List<Integer> select(String[] columns, List<Object[]> rows, String where, String orderBy)
            throws AppError {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE t (row_index INTEGER, " + String.join(", ", columns) + ")");
            for (int i = 0; i < rows.size(); i++) {
                ContentValues v = new ContentValues();
                v.put("row_index", i);
                for (int c = 0; c < columns.length; c++) {
                    Object value = rows.get(i)[c];
                    if (value instanceof Number) v.put(columns[c], ((Number) value).longValue());
                    else if (value instanceof Boolean) v.put(columns[c], (Boolean) value);
                    else v.put(columns[c], value == null ? null : value.toString());
                }
                db.insert("t", null, v);
            }
            List<Integer> hits = new ArrayList<>();
            try (Cursor c = db.query("t", new String[] {"row_index"}, where == null || where.isEmpty() ? null : where,
                    null, null, null, orderBy == null || orderBy.isEmpty() ? "row_index" : orderBy)) {
                while (c.moveToNext()) hits.add(c.getInt(0));
            }
            return hits;
        } catch (SQLException e) {
            throw new AppError(ERR_PARAM);
        } finally {
            db.close();
        }
    }

    /** select() over the fields of one message type, each object's row being fields.apply(object). */
    private static <T> List<T> select(List<T> objects, Function<T, Message> fields, Descriptors.Descriptor type,
            String where, String orderBy) throws AppError {
        List<Descriptors.FieldDescriptor> fds = type.getFields();
        String[] columns = new String[fds.size()];
        for (int c = 0; c < columns.length; c++) columns[c] = fds.get(c).getName();
        List<Object[]> rows = new ArrayList<>();
        for (T o : objects) {
            Message m = fields.apply(o);
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                Object value = m.getField(fds.get(c));
                row[c] = value instanceof Descriptors.EnumValueDescriptor
                        ? ((Descriptors.EnumValueDescriptor) value).getNumber() : value;
            }
            rows.add(row);
        }
        List<T> hits = new ArrayList<>();
        for (int row : select(columns, rows, where, orderBy)) hits.add(objects.get(row));
        return hits;
    }

    /** The library's items grouped by a field (album, artist, genre), in the order first seen. */
    private static Map<String, List<MediaMetadata.ContentDirectoryObject>> group(
            List<MediaMetadata.ContentDirectoryObject> items, Function<MediaMetadata.ContentDirectoryObject, String> key) {
        Map<String, List<MediaMetadata.ContentDirectoryObject>> groups = new LinkedHashMap<>();
        for (MediaMetadata.ContentDirectoryObject item : items) {
            groups.computeIfAbsent(key.apply(item), k -> new ArrayList<>()).add(item);
        }
        return groups;
    }

    /**
     * The media server's library as the filter type asks: tracks, photos or videos, or the albums,
     * artists and genres built from them. The selection and sort order are SQL over the fields of the
     * returned kind (e.g. "artist = 'x'" for tracks). No content is served here, so objects have no url.
     */
    private CcdiRpc.MCAQueryMetadataObjectsOutput mcaQuery(CcdiRpc.MCAQueryMetadataObjectsInput in) throws AppError {
        Device server = device(user(0), in.getCloudDeviceId());
        if (!server.mediaServer) throw new AppError(ERR_NOT_FOUND);
        if (!in.hasFilterField()) throw new AppError(ERR_PARAM);
        List<MediaMetadata.ContentDirectoryObject> tracks = new ArrayList<>(), photos = new ArrayList<>(),
                videos = new ArrayList<>();
        for (MediaMetadata.ContentDirectoryObject item : server.media) {
            if (item.hasMusicTrack()) tracks.add(item);
            if (item.hasPhotoItem()) photos.add(item);
            if (item.hasVideoItem()) videos.add(item);
        }
        List<MediaMetadata.MCAMetadataQueryObject> objects = new ArrayList<>();
        Function<MediaMetadata.MCAMetadataQueryObject, Message> fields;
        Descriptors.Descriptor type;
        switch (in.getFilterField()) {
            case MCA_MDQUERY_MUSICTRACK:
                for (MediaMetadata.ContentDirectoryObject t : tracks) {
                    String albumId = "music_album:" + t.getMusicTrack().getAlbumName();
                    objects.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setCollectionId(albumId)
                            .setCdo(t.toBuilder().setMusicTrack(t.getMusicTrack().toBuilder().setAlbumRef(albumId))).build());
                }
                fields = o -> o.getCdo().getMusicTrack();
                type = MediaMetadata.MusicTrackFields.getDescriptor();
                break;
            case MCA_MDQUERY_PHOTOITEM:
            case MCA_MDQUERY_VIDEOITEM: {
                boolean photo = in.getFilterField() == MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOITEM;
                for (MediaMetadata.ContentDirectoryObject item : photo ? photos : videos) {
                    String album = photo ? item.getPhotoItem().getAlbumName() : item.getVideoItem().getAlbumName();
                    objects.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setCdo(item)
                            .setCollectionId((photo ? "photo_album:" : "video_album:") + album).build());
                }
                fields = photo ? o -> o.getCdo().getPhotoItem() : o -> o.getCdo().getVideoItem();
                type = photo ? MediaMetadata.ImageItemFields.getDescriptor() : MediaMetadata.VideoItemFields.getDescriptor();
                break;
            }
            case MCA_MDQUERY_MUSICALBUM:
                for (Map.Entry<String, List<MediaMetadata.ContentDirectoryObject>> g
                        : group(tracks, t -> t.getMusicTrack().getAlbumName()).entrySet()) {
                    long size = 0;
                    for (MediaMetadata.ContentDirectoryObject t : g.getValue()) size += t.getMusicTrack().getFileSize();
                    objects.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setCollectionId("music_album:" + g.getKey())
                            .setCdo(MediaMetadata.ContentDirectoryObject.newBuilder()
                                    .setSource(MediaMetadata.MediaSource_t.MEDIA_SOURCE_LIBRARY)
                                    .setMusicAlbum(MediaMetadata.MusicAlbumFields.newBuilder().setAlbumName(g.getKey())
                                            .setAlbumArtist(g.getValue().get(0).getMusicTrack().getArtist())
                                            .setAlbumTrackcount(g.getValue().size()).setAlbumTracksize(size))).build());
                }
                fields = o -> o.getCdo().getMusicAlbum();
                type = MediaMetadata.MusicAlbumFields.getDescriptor();
                break;
            case MCA_MDQUERY_MUSICARTIST:
            case MCA_MDQUERY_MUSICGENRE: {
                boolean artist = in.getFilterField() == MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICARTIST;
                for (Map.Entry<String, List<MediaMetadata.ContentDirectoryObject>> g : group(tracks,
                        t -> artist ? t.getMusicTrack().getArtist() : t.getMusicTrack().getGenre()).entrySet()) {
                    long size = 0;
                    Set<String> albums = new LinkedHashSet<>();
                    for (MediaMetadata.ContentDirectoryObject t : g.getValue()) {
                        size += t.getMusicTrack().getFileSize();
                        albums.add(t.getMusicTrack().getAlbumName());
                    }
                    MediaMetadata.MCAMetadataQueryObject.Builder o = MediaMetadata.MCAMetadataQueryObject.newBuilder();
                    if (artist) {
                        o.setMusicArtist(MediaMetadata.MusicArtistFields.newBuilder().setArtist(g.getKey())
                                .setAlbumCount(albums.size()).setTrackCount(g.getValue().size()).setItemTotalSize(size));
                    } else {
                        o.setMusicGenre(MediaMetadata.MusicGenreFields.newBuilder().setGenre(g.getKey())
                                .setAlbumCount(albums.size()).setTrackCount(g.getValue().size()).setItemTotalSize(size));
                    }
                    objects.add(o.build());
                }
                fields = artist ? o -> o.getMusicArtist() : o -> o.getMusicGenre();
                type = artist ? MediaMetadata.MusicArtistFields.getDescriptor() : MediaMetadata.MusicGenreFields.getDescriptor();
                break;
            }
            default: { // MCA_MDQUERY_PHOTOALBUM, MCA_MDQUERY_VIDEOALBUM
                boolean photo = in.getFilterField() == MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOALBUM;
                for (Map.Entry<String, List<MediaMetadata.ContentDirectoryObject>> g : group(photo ? photos : videos,
                        i -> photo ? i.getPhotoItem().getAlbumName() : i.getVideoItem().getAlbumName()).entrySet()) {
                    long size = 0;
                    for (MediaMetadata.ContentDirectoryObject i : g.getValue()) {
                        size += photo ? i.getPhotoItem().getFileSize() : i.getVideoItem().getFileSize();
                    }
                    MediaMetadata.MCAMetadataQueryObject.Builder o = MediaMetadata.MCAMetadataQueryObject.newBuilder()
                            .setCollectionId((photo ? "photo_album:" : "video_album:") + g.getKey());
                    if (photo) {
                        o.setCdo(MediaMetadata.ContentDirectoryObject.newBuilder()
                                .setSource(MediaMetadata.MediaSource_t.MEDIA_SOURCE_LIBRARY)
                                .setPhotoAlbum(MediaMetadata.ImageAlbumFields.newBuilder().setAlbumName(g.getKey())
                                        .setItemCount(g.getValue().size()).setItemTotalSize(size)));
                    } else {
                        o.setVideoAlbum(MediaMetadata.VideoAlbumFields.newBuilder().setAlbumName(g.getKey())
                                .setItemCount(g.getValue().size()).setItemTotalSize(size));
                    }
                    objects.add(o.build());
                }
                fields = photo ? o -> o.getCdo().getPhotoAlbum() : o -> o.getVideoAlbum();
                type = photo ? MediaMetadata.ImageAlbumFields.getDescriptor() : MediaMetadata.VideoAlbumFields.getDescriptor();
                break;
            }
        }
        return CcdiRpc.MCAQueryMetadataObjectsOutput.newBuilder()
                .addAllContentObjects(select(objects, fields, type, in.getSearchField(), in.getSortField())).build();
    }

    private CcdiRpc.SharedFilesStoreFileOutput sharedFilesStore(CcdiRpc.SharedFilesStoreFileInput in) throws AppError {
        Account a = user(in.getUserId());
        File file = new File(in.getAbsFilePath());
        if (!file.isFile()) throw new AppError(ERR_NOT_FOUND);
        SharedFile s = new SharedFile();
        s.compId = nextId++;
        s.storedName = file.getName();
        a.sharedFiles.put(s.compId, s);
        return CcdiRpc.SharedFilesStoreFileOutput.newBuilder().setCompId(s.compId).setStoredName(s.storedName).build();
    }

    private static SharedFile sharedFile(Account a, long compId, String storedName) throws AppError {
        SharedFile s = a.sharedFiles.get(compId);
        if (s == null || !s.storedName.equals(storedName)) throw new AppError(ERR_NOT_FOUND);
        return s;
    }

    /** Shares with, or unshares from, the given addresses; unsharing with none unshares from all. */
    private MessageLite sharedFilesShare(long userId, long compId, String storedName, List<String> emails,
            boolean share, boolean sendMail) throws AppError {
        SharedFile s = sharedFile(user(userId), compId, storedName);
        if (!share && emails.isEmpty()) s.recipients.clear();
        for (String email : emails) {
            String address = email.trim().toLowerCase();
            if (share) {
                if (!address.contains("@")) throw new AppError(ERR_PARAM);
                if (s.recipients.add(address) && sendMail) mail(address);
            } else if (!s.recipients.remove(address)) {
                throw new AppError(ERR_NOT_FOUND);
            }
        }
        return ok();
    }

    private static final String[] SHARED_COLUMNS = {"comp_id", "stored_name", "owner"};

    /**
     * By me: my stored files shared with someone; with me: other accounts' files shared with me. The
     * selection and sort order are SQL over SHARED_COLUMNS.
     */
    private CcdiRpc.SharedFilesQueryOutput sharedFilesQuery(CcdiRpc.SharedFilesQueryInput in) throws AppError {
        Account me = user(in.getUserId());
        CcdiRpc.SharedFilesQueryOutput.Builder out = CcdiRpc.SharedFilesQueryOutput.newBuilder();
        boolean byMe = in.getSyncFeature() == CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_BY_ME;
        if (!byMe && in.getSyncFeature() != CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_WITH_ME) {
            throw new AppError(ERR_PARAM);
        }
        List<Object[]> rows = new ArrayList<>();
        List<SharedFile> files = new ArrayList<>();
        for (Account a : accounts.values()) {
            for (SharedFile s : a.sharedFiles.values()) {
                if (byMe ? a == me && !s.recipients.isEmpty() : a != me && s.recipients.contains(me.email.toLowerCase())) {
                    rows.add(new Object[] {s.compId, s.storedName, a.email});
                    files.add(s);
                }
            }
        }
        for (int row : select(SHARED_COLUMNS, rows, in.getSearchField(), in.getSortField())) {
            Object[] r = rows.get(row);
            out.addQueryObjects(CcdiRpc.SharedFilesQueryObject.newBuilder().setCompId((Long) r[0])
                    .setStoredName((String) r[1]).setOwner((String) r[2]).addAllRecipients(files.get(row).recipients));
        }
        return out.build();
    }

    // ---------------------------------------------------------------- software update, IoT

    /** The catalogue entry of an app, or null when the catalogue has none; no catalogue: unreachable. */
    private Properties catalogue(String appGuid) throws AppError {
        if (updateCatalogue == null || !updateCatalogue.isDirectory()) throw new AppError(ERR_BAD_STATE);
        File entry = new File(updateCatalogue, appGuid + ".properties");
        if (!entry.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(entry)) {
            p.load(in);
        } catch (IOException e) {
            throw new AppError(ERR_BAD_STATE);
        }
        return p;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Mask bits: 1 optional / 2 critical app update, 4 optional / 8 critical CCD update. */
    private CcdiRpc.SWUpdateCheckOutput swUpdateCheck(CcdiRpc.SWUpdateCheckInput in) throws AppError {
        if (in.getAppGuid().isEmpty() || in.getAppVersion().isEmpty() || ccdVersion == null) {
            throw new AppError(ERR_PARAM);
        }
        CcdiRpc.SWUpdateCheckOutput.Builder out = CcdiRpc.SWUpdateCheckOutput.newBuilder();
        long mask = 0;
        Properties app = catalogue(in.getAppGuid());
        String latest = app == null ? in.getAppVersion() : app.getProperty("version", in.getAppVersion());
        if (compareVersions(latest, in.getAppVersion()) > 0) {
            mask |= Boolean.parseBoolean(app.getProperty("critical")) ? 2 : 1;
            out.setAppSize(new File(updateCatalogue, app.getProperty("file", "")).length())
                    .setChangeLog(app.getProperty("changeLog", ""))
                    .setIsQa(Boolean.parseBoolean(app.getProperty("qa")))
                    .setIsInfraDownload(Boolean.parseBoolean(app.getProperty("infraDownload")));
        }
        Properties ccdEntry = catalogue(ccdGuid);
        String latestCcd = ccdEntry == null ? ccdVersion : ccdEntry.getProperty("version", ccdVersion);
        if (compareVersions(latestCcd, ccdVersion) > 0) {
            mask |= Boolean.parseBoolean(ccdEntry.getProperty("critical")) ? 8 : 4;
        }
        return out.setUpdateMask(mask).setLatestAppVersion(latest).setLatestCcdVersion(latestCcd).build();
    }

    /** A download of a catalogue file runs over the progress reads (it fails if the file is missing). */
    private CcdiRpc.SWUpdateBeginDownloadOutput swUpdateBeginDownload(CcdiRpc.SWUpdateBeginDownloadInput in)
            throws AppError {
        Properties app = catalogue(in.getAppGuid());
        if (app == null || !in.getAppVersion().equals(app.getProperty("version"))) throw new AppError(ERR_NOT_FOUND);
        Download d = new Download();
        d.file = new File(updateCatalogue, app.getProperty("file", ""));
        d.state = d.file.isFile() ? CcdiRpc.SWUpdateDownloadState_t.SWUPDATE_DOWNLOAD_STATE_IN_PROGRESS
                : CcdiRpc.SWUpdateDownloadState_t.SWUPDATE_DOWNLOAD_STATE_FAILED;
        long handle = nextId++;
        downloads.put(handle, d);
        return CcdiRpc.SWUpdateBeginDownloadOutput.newBuilder().setHandle(handle).build();
    }

    private Download download(long handle) throws AppError {
        Download d = downloads.get(handle);
        if (d == null) throw new AppError(ERR_NOT_FOUND);
        return d;
    }

    private MessageLite swUpdateEndDownload(CcdiRpc.SWUpdateEndDownloadInput in) throws AppError {
        Download d = download(in.getHandle());
        if (d.state != CcdiRpc.SWUpdateDownloadState_t.SWUPDATE_DOWNLOAD_STATE_DONE) throw new AppError(ERR_BAD_STATE);
        if (in.getFileLocation().isEmpty()) throw new AppError(ERR_PARAM);
        try {
            Files.copy(d.file.toPath(), new File(in.getFileLocation()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AppError(ERR_BAD_STATE);
        }
        downloads.remove(in.getHandle());
        return ok();
    }

    /** A token accepting the hardware into the user's cloud; a given password must be the user's. */
    private CcdiRpc.CreateAcceptedPairingTokenOutput pairingToken(CcdiRpc.CreateAcceptedPairingTokenInput in)
            throws AppError {
        Account a = user(in.getUserId());
        if (in.getHardwareInfo().isEmpty()) throw new AppError(ERR_PARAM);
        if (in.hasPassword() && !in.getPassword().equals(a.password)) throw new AppError(ERR_LOGIN_FAILED);
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        return CcdiRpc.CreateAcceptedPairingTokenOutput.newBuilder().setPairingToken(token).build();
    }

    // ---------------------------------------------------------------- callbacks

    private interface Event {
        void send(ICcdiServiceCallback callback) throws RemoteException;
    }

    /** One-way callbacks: delivered in order on the stand-in's own thread, as a binder thread would. */
    private void post(Event event) {
        for (ICcdiServiceCallback callback : callbacks) {
            events.execute(() -> {
                try {
                    event.send(callback);
                } catch (RemoteException | RuntimeException e) {
                    Log.w(TAG, "callback failed: " + e);
                }
            });
        }
    }
}
