package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.Context;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.belvolia.Dataset;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;
import com.belvolia.android_services.ICcdiServiceCallback;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.RpcLayerException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Facade over the CCD service. The constructor picks the backing core from the title ID, and every
 * public call passes one of three guard levels before delegating to it.
 */
public class CcdiClient {
    /**
     * The constant which indicates the SDK is on the error state.
     * This error will be passed to the initSDK result
     */
    public static final int ERROR_CODE_RPC_LAYER = -100;
    private final CcdiClientRemoteBinder mBinder;
    private final Context mContext;
    private final String mTitleId;

    private CcdiClientCore mCcdiClientCore = null;
    private boolean mIsInit = false;
    private boolean mIsValidTitleId = true;
    private boolean mIsValidVendorId = true;
    private boolean mIsCriticalUpdate = false;
    private int mCcdUpdateBit = 0;

    private OnSDKInitListener mClientInitListener = null;
    private int mSdkInitResult = 0;

    /**
     * A title ID in this list gets the full API level. Entries are compared with equals(), so case
     * matters.
     */
    private static final String[] sCorePremiumTitleIds = new String[] {
        /* premium title ID */
        "0000000602000001",
        "0000000602000004",
        "0000000602000002",
        "0000000602000003",
        "0000000602000008",
        "0000000602000005",
        "000000060200000C",
        "000000060200000A",
        "000000060200000D",
        "0000000602000009",
        "000000060200000B",
    };

    private static final String[] sCoreFreemiumTitleIds = new String[] {
        /* free to use title ID */
    };

    private static final String LOG_TAG = "CcdiClient";

    /**
     * Every constructor call overwrites this, so getInstance() returns the most recently built
     * client, or null if none has been built.
     */
    private static CcdiClient sInstance = null;

    /**
     * mBinder is created even when the context is null. mTitleId is assigned in both branches
     * because it is final. When the ID is rejected, mCcdiClientCore stays null and every guarded
     * call throws.
     */
    public CcdiClient(Context c, String titleId) {
        mBinder = new CcdiClientRemoteBinder(c, titleId);
        mContext = c;
        sInstance = this;

        if (c != null) {
            mTitleId = titleId;
            int apiLevel = getApiLevel(titleId);
            // getApiLevel() never returns AOP_API_LEVEL_INVALID_VENDOR_ID, so mIsValidVendorId is
            // only cleared by the fallback branch or a null context.
            if (apiLevel == AopApiLevel.AOP_API_LEVEL_FULL) {
                mCcdiClientCore = new ClientPremiumWrapper(mContext, titleId, mBinder);
            } else if (apiLevel == AopApiLevel.AOP_API_LEVEL_ENTRY) {
                mCcdiClientCore = new ClientAopWrapper(mContext, titleId, mBinder);
            } else if (apiLevel == AopApiLevel.AOP_API_LEVEL_INVALID_TITLE_ID) {
                mIsValidTitleId = false;
            } else if (apiLevel == AopApiLevel.AOP_API_LEVEL_INVALID_VENDOR_ID) {
                mIsValidVendorId = false;
            } else { /* should not be here, just defense */
                L.w(LOG_TAG, "unexpected api level = apiLevel. Reject the initiation.");
                mIsValidTitleId = false;
                mIsValidVendorId = false;
            }
        } else {
            L.e(LOG_TAG, "Invalid context!");
            mIsValidTitleId = false;
            mIsValidVendorId = false;
            mTitleId = titleId;
        }
    }

    /**
     * Takes the title ID from the context's package name, as SoftwareUpdateActivity maps it.
     * A null context gives the default title ID and is then handled as in the two-argument form.
     */
    public CcdiClient(Context c) {
        this(c, SoftwareUpdateActivity.getTitleIdByPackage(c != null ? c.getPackageName() : null));
    }

    private class AopApiLevel {
        public final static int AOP_API_LEVEL_FULL = 1;
        public final static int AOP_API_LEVEL_ENTRY = 2;
        public final static int AOP_API_LEVEL_INVALID_TITLE_ID = -1;
        public final static int AOP_API_LEVEL_INVALID_VENDOR_ID = -2;
    }

    /**
     * Matching is exact and case-sensitive. A null or empty ID, or one not in either list, yields
     * AOP_API_LEVEL_INVALID_TITLE_ID. The premium list is checked first, so an ID in both lists
     * gets full access.
     */
    private int getApiLevel(String titleId) {
        int apiLevel = AopApiLevel.AOP_API_LEVEL_INVALID_TITLE_ID;
        if (titleId != null && titleId.length() > 0) {
            for (String corePremiumTitleId : sCorePremiumTitleIds) {
                if (corePremiumTitleId != null && corePremiumTitleId.length() > 0
                    && corePremiumTitleId.equals(titleId)) {
                    L.i(LOG_TAG, "valid title id with premium privilege");
                    return AopApiLevel.AOP_API_LEVEL_FULL;
                }
            }
            // sCoreFreemiumTitleIds is empty, so this loop never matches and AOP_API_LEVEL_ENTRY
            // is never returned.
            for (String coreFreemiumTitleId : sCoreFreemiumTitleIds) {
                if (coreFreemiumTitleId != null && coreFreemiumTitleId.length() > 0
                    && coreFreemiumTitleId.equals(titleId)) {
                    L.i(LOG_TAG, "valid title id with freemium privilege");
                    return AopApiLevel.AOP_API_LEVEL_ENTRY;
                }
            }
        } else {
            L.e(LOG_TAG, "invalid title id");
        }

        return apiLevel;
    }

    /**
     * Get CcdiClient instance
     * 
     * @return instance of CcdiClient
     */
    public static CcdiClient getInstance() {
        return sInstance;
    }

    // **************************************************************************************
    // Initialization & Login
    // **************************************************************************************

    private void ensureParameter() throws AcerCloudIllegalStateException {
        if (mCcdiClientCore == null) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        if (mIsValidTitleId == false) {
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        }
        if (mIsValidVendorId == false) {
            throw new AcerCloudIllegalStateException("invalid application Vendor ID");
        }
    }

    /**
     * This is the middle guard. Calls that must still work while an update is required (unlink,
     * logout, software update) stop at this level.
     */
    private void ensureInitCompleted() throws AcerCloudIllegalStateException {
        ensureParameter();
        if (mIsInit == false) {
            throw new AcerCloudIllegalStateException("sdk not initialized");
        }
    }

    /**
     * This is the strictest guard: valid IDs, init completed and no critical update. Most public
     * calls use it.
     */
    private void ensurePermission() throws AcerCloudIllegalStateException {
        ensureInitCompleted();
        if (mIsCriticalUpdate == true) {
            throw new AcerCloudIllegalStateException("invalid sdk version");
        }
    }

    /**
     * Callback for SDK initialization.
     */
    public interface OnSDKInitListener {
        /**
         * Return the connected status with the CcdService.
         * 
         * @param initCode
         *            Init result. It is -3 if a critical CCD update is needed and -5 if the
         *            CCD version is invalid.
         */
        public void onResult(int initCode);
    }

    /**
     * Callback for SDK initialization which also reports the CCD update state.
     */
    interface OnSDKInitListenerWithUpdateCheck {
        /**
         * Return the connected status with the CcdService.
         * 
         * @param initCode
         *            Init result.
         */
        public void onResult(int initCode);

        /**
         * Return the update status to the client.
         * 
         * @param updateBit
         *            The update bit list.
         */
        public void onUpdateResult(int updateBit);
    }

    /**
     * Connect to acer cloud or gvm if apk installed, else won't initialize.
     * 
     * @param listener
     *            Will be invoked after connection established or failed.
     * @param isForegroundMode
     *            Foreground mode take benefit on performance.
     * @throws AcerCloudIllegalStateException
     * @throws AcerCloudIllegalArgumentException
     */
    public void initSDK(OnSDKInitListener listener, boolean isForegroundMode) throws AcerCloudIllegalArgumentException,
        AcerCloudIllegalStateException {
        L.i(LOG_TAG, "SDK version: " + CcdSdkDefines.getSdkVersion());

        ensureParameter();

        mClientInitListener = listener;
        // The listener is read from the field when the callback fires, not captured here, so a
        // deInitSDK() that clears it before the result arrives means the caller is never notified.
        mCcdiClientCore.initSDK(new OnSDKInitListenerWithUpdateCheck() {

            @Override
            public void onResult(int initCode) {
                mSdkInitResult = initCode;
                L.i(LOG_TAG, "init result = " + mSdkInitResult);

                /* workaround: reject any client API if CCD init is fail due to tile mismatch */
                if (mSdkInitResult == -2) {
                    mIsValidTitleId = false;
                }

                /* report the pending update state to the client instead of the init result */
                if (mCcdUpdateBit == 1) {
                    initCode = -3;
                } else if (mCcdUpdateBit == 5) {
                    initCode = -5;
                }

                // mIsInit follows the unmodified init result, so a successful init with a critical
                // update still sets mIsInit. The caller sees -3 or -5, calls guarded by
                // ensureInitCompleted() work, and calls guarded by ensurePermission() throw.
                if (mSdkInitResult == 0) {
                    L.e(LOG_TAG, "mIsInit set to true");
                    mIsInit = true;
                }

                if (mClientInitListener != null) {
                    mClientInitListener.onResult(initCode);
                }
            }

            @Override
            public void onUpdateResult(int updateBit) {
                mCcdUpdateBit = updateBit;
                // Bits 1 and 5 both block permission-checked calls; only 5 also drops the service
                // binding. Nothing shown resets mIsCriticalUpdate, and deInitSDK() does not clear
                // it, so the block lasts for the life of this object.
                if (updateBit == 1 || updateBit == 5) {
                    mIsCriticalUpdate = true;
                    if (updateBit == 5) {
                        L.w(LOG_TAG, "Invalid CCD version, unbind service");
                        mBinder.unbindService();
                    }
                }
            }
        }, isForegroundMode);
    }

    /**
     * Disconnect from acer cloud, release the resource.
     * 
     * @throws AcerCloudIllegalStateException
     */
    public void deInitSDK() throws AcerCloudIllegalStateException {
        // Only a missing core stops it, so it can run before init has completed, and a title ID
        // that the init result marked invalid still releases the binding below.
        if (mCcdiClientCore == null) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }

        // The listener is cleared first so that an init result still in flight is not delivered
        // after teardown.
        mClientInitListener = null;
        mIsInit = false;
        // The core is shut down while the binding still exists, and the service is unbound only
        // afterwards.
        mCcdiClientCore.deInitSDK();
        mBinder.unbindService();
    }

    /**
     * In the case of unexpected disconnection, use this function to detect whether the connection
     * is still alive, and call initSDK to reconnect.
     * 
     * @return connection status
     */
    public boolean isBound() {
        return mCcdiClientCore != null && mCcdiClientCore.isBound();
    }

    /**
     * Container of user profile
     */
    public static class UserProfile {
        public String userEmail;
        public String firstName;
        public String lastName;
        public String countryCode;
        public String language;
    }

    // **************************************************************************************
    // Account settings
    // **************************************************************************************
    // #createAccount

    /**
     * Create an account for the AcerCloud.
     * 
     * @param firstName
     *            is the first name of the user
     * @param lastName
     *            is the last name of the user
     * @param email
     *            is the email address of the user
     * @param password
     *            is the password
     * @param countryCode
     *            is the ISO country code
     * @param language
     *            is the user language
     * @return HttpBaseResponse
     * @throws AcerCloudException
     */
    public HttpBaseResponse createAccount(String firstName, String lastName,
        String email, String password, String countryCode, String language)
        throws AcerCloudException {
        ensurePermission();

        return mCcdiClientCore.createAccount(
            firstName, lastName, email, password, countryCode, language);
    }

    /**
     * Resend the mail for account creation.
     * 
     * @param email
     *            is the email address of the user
     * @return Error code
     */
    public int resendActivationMail(String email) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.resendActivationMail(email);
    }

    /**
     * Get user login state.
     * 
     * @return Return the login status.
     * @throws AcerCloudException
     */
    public boolean isLoggedIn() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.isLoggedIn();
    }

    /**
     * Get user ID.
     * 
     * @return Acer cloud user ID.
     * @throws AcerCloudException
     */
    public long getUserId() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getUserId();
    }

    /**
     * 
     * @return Return the account ID of the current user.
     */
    public String getAccountId() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getAccountId();
    }

    /**
     * Link device with your cloud account.
     * 
     * @param deviceName
     *            Device name for label.
     * @param deviceClass
     *            Device class for label.
     * @param hasCamera
     *            Device has a camera or not.
     * @return Error code.
     * @throws AcerCloudException
     */
    public int linkDevice(String deviceName, String deviceClass, boolean hasCamera)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.linkDevice(deviceName, deviceClass, hasCamera);
    }

    /**
     * Unlink device from your cloud account.
     * 
     * @return error code.
     * @throws AcerCloudException
     */
    public int unlinkDevice() throws AcerCloudException {
        // Only needs a completed init, so a device can still be unlinked while an update is
        // required.
        ensureInitCompleted();
        return mCcdiClientCore.unlinkDevice();
    }

    /**
     * Unlink the device by a specific device id.
     * 
     * @param deviceId
     *            The device you want to unlink.
     * 
     * @return Error code of unlinking the device.
     * @throws AcerCloudException
     */
    public int unlinkDevice(long deviceId) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.unlinkDevice(deviceId);
    }

    // #Login

    /**
     * Login Acer Cloud.
     * 
     * @param id
     *            is the login id
     * @param password
     *            is the password used to authenticate
     * @param eulaAgreement
     *            Indicate whether the EULA is agreed.
     * @param isRelogin
     *            Indicate this login is relogin
     */
    public int login(String id, String password, boolean eulaAgreement, boolean isRelogin)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.login(id, password, eulaAgreement, isRelogin);
    }

    /**
     * Logout acer cloud after the connection.
     * 
     * @return Acer cloud logout result.
     * @throws AcerCloudException
     */
    public int logout() throws AcerCloudException {
        // Only needs a completed init, so logout still works while an update is required.
        ensureInitCompleted();
        return mCcdiClientCore.logout();
    }

    /**
     * 
     * @return Return current device bind to which user name.
     * @throws AcerCloudException
     */
    public String getUserName() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getUserName();
    }

    /**
     * 
     * @return Return the profile of the current user.
     * @throws AcerCloudException
     */
    public UserProfile getUserProfile() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getUserProfile();
    }

    // **************************************************************************************
    // Device Management
    // **************************************************************************************

    /**
     * Check device is linked or not.
     * 
     * @return Return linked status of the device.
     * @throws AcerCloudException
     */
    public boolean isDeviceLinked() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.isDeviceLinked();
    }

    /**
     * Get the device name.
     * 
     * @return String of device name.
     * @throws AcerCloudException
     */
    public String getDeviceName() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getDeviceName();
    }

    /**
     * Rename the current device.
     * 
     * @param deviceName
     * @return Error code for rename result.
     * @throws AcerCloudException
     */
    public int renameDevice(String deviceName) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.renameDevice(deviceName);
    }

    /**
     * Get current device ID.
     * 
     * @return the ID of the device linked to the user.
     */
    public long getDeviceId() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getDeviceId();
    }

    /**
     * Get personal cloud state of a device.
     * 
     * @return Return the state.
     * @throws AcerCloudException
     */
    public int getPersonalCloudState(long deviceId) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getPersonalCloudState(deviceId);
    }

    /**
     * Get a list of media servers of the user.
     * 
     * @param userId
     * @param useCache
     *            Indicate the data is to take from cache or from server refresh.
     * @return Return a list of MediaServer.
     * @throws AcerCloudException
     */
    public List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userId, boolean useCache)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMediaServers(userId, useCache);
    }

    /**
     * Get a list of linked devices of the user.
     * 
     * @param userId
     * @param storageNodeOnly
     *            Indicate that if only query linked storage node.
     * @param useCache
     *            Indicate the data is to take from cache or from server refresh.
     * @return Return a list of LinkedDeviceInfo.
     * @throws AcerCloudException
     */
    public List<CcdiRpc.LinkedDeviceInfo> getLinkedDevices(long userId, boolean storageNodeOnly,
        boolean useCache) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getLinkedDevices(userId, storageNodeOnly, useCache);
    }

    /**
     * Get a list of user storages.
     * 
     * @param userId
     * @param useCache
     * @return Return a list of UserStorage.
     * @throws AcerCloudException
     */
    public List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId,
        boolean useCache) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.listUserStorage(userId, useCache);
    }

    /**
     * Send remote wakeup to the specific storage node.
     * 
     * @param userId
     *            User ID.
     * @param deviceId
     *            The storage node you want to wake.
     * @return Error code of the wake up result.
     */
    public int remoteWakeup(long userId, long deviceId) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.remoteWakeup(userId, deviceId);
    }

    // **************************************************************************************
    // Power Management / Sync setting /
    // **************************************************************************************

    // #PowerManagement
    @Deprecated
    private int updateAppState(String appId, boolean isForeground) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateAppState(appId, isForeground);
    }

    /**
     * Get the power mode.
     * 
     * @return Return current state.
     * @throws AcerCloudException
     */
    public int getPowerMode() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getPowerMode();
    }

    // #Sync Setting

    /**
     * Update the stream power mode
     * 
     * @param streamPowerMode
     * @return
     */
    public int updateStreamPowerMode(boolean streamPowerMode) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateStreamPowerMode(streamPowerMode);
    }

    /**
     * Get the stream power mode.
     * 
     * @return the stream power mode bool to get.
     */
    public boolean getStreamPowerMode() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getStreamPowerMode();
    }

    /**
     * Change mobile network status.
     * 
     * @param onlyMobileNetworkAvailable
     *            Only the mobile network is available or not.
     * @return
     */
    public int updateMobileNetworkState(boolean onlyMobileNetworkAvailable) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateMobileNetworkState(onlyMobileNetworkAvailable);
    }

    /**
     * Update the setting for background data sync.
     * 
     * @param backgroundData
     *            Enable/ disable background data sync.
     * @return
     */
    public int updateBackgroudDataSyncSettings(boolean backgroundData) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateBackgroundDataSyncSettings(backgroundData);
    }

    /**
     * Update the setting for auto data sync.
     * 
     * @param autoSync
     *            Enable/ disable auto data sync.
     * @return
     */
    public int updateAutoSyncSettings(boolean autoSync) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateAutoSyncSettings(autoSync);
    }

    /**
     * Update the setting for mobile network background data sync.
     * 
     * @param mobileNetworkSync
     *            Enable/ disable mobile network sync.
     * @return
     */
    @Deprecated
    public int updateMobileNetworkSyncSettings(boolean mobileNetworkSync) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateMobileNetworkSyncSettings(mobileNetworkSync);
    }

    /**
     * Same core call as the deprecated updateMobileNetworkSyncSettings().
     */
    public int updateUseMobileNetwork(boolean enable) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateMobileNetworkSyncSettings(enable);
    }

    /**
     * Update all sync settings.
     * 
     * @param backgroundData
     *            Value for background data sync mode.
     * @param autoSync
     *            Value for auto sync mode.
     * @param mobileNetworkSync
     *            Value for mobile network sync mode.
     * @return Error code of the update result.
     * @throws AcerCloudException
     */
    public int updateAllSyncSettings(boolean backgroundData, boolean autoSync, boolean mobileNetworkSync)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateAllSyncSettings(backgroundData, autoSync, mobileNetworkSync);
    }

    /**
     * Get background sync mode.
     * 
     * @return The background sync mode to get.
     * @throws AcerCloudException
     */
    public boolean getBackgroundSyncMode() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getBackgroundSyncMode();
    }

    /**
     * Update background sync mode.
     * 
     * @param enableBgSync
     * @return Error code.
     * @throws AcerCloudException
     */
    public int updateBackgroundSyncMode(boolean enableBgSync) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateBackgroundSyncMode(enableBgSync);
    }

    /**
     * Get sync setting with mobile network.
     * 
     * @return Whether need to sync with mobile network.
     * @throws AcerCloudException
     */
    public boolean getMobileNetworkSyncSettings() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMobileNetworkSyncSettings();
    }

    // **************************************************************************************
    // App Management
    // **************************************************************************************

    // #Data set

    /**
     * Get the data sets owned by the current user.
     * 
     * @return All the data sets of the user.
     */
    public Dataset[] listOwnedDatasets() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.listOwnedDatasets();
    }

    /**
     * Get the data set detail.
     * 
     * @return
     * @throws AcerCloudException
     */
    public ArrayList<VsDirectoryServiceTypes.DatasetDetail> listOwnedDataSetsDetail(
        boolean useCache) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.listOwnedDataSetsDetail(useCache);
    }

    public long getMediaMetadataDatasetId(boolean useCache) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMediaMetadataDatasetId(useCache);
    }

    /**
     * Add a data set for user.
     * 
     * @return Return the dataset id.
     */
    public long addDataset() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addDataset();
    }

    /**
     * Remove the data set.
     * 
     * @param datasetId
     *            Remove the data set id.
     * @return Error code of the remove result.
     */
    public int deleteDataset(long datasetId) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.deleteDataset(datasetId);
    }

    // #http

    /**
     * Get infrastructure domain name.
     * 
     * @return Return the infrastructure domain name.
     */
    public String getInfraDomainName(boolean hasUserId) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getInfraDomainName(hasUserId);
    }

    public static class LocalHttpInfo {
        public String urlPrefix;
        public String sessionHandle;
        public String serviceTicket;

        /**
         * Valid only when all three fields are non-null and non-empty; for example, an empty
         * serviceTicket makes it invalid.
         */
        public boolean isValid() {
            return (urlPrefix != null && urlPrefix.length() != 0
                && sessionHandle != null && sessionHandle.length() != 0
                && serviceTicket != null && serviceTicket.length() != 0);
        }
    }

    /**
     * Get the local http info.
     * 
     * @return Error code.
     */
    public int getLocalHttpInfo(LocalHttpInfo info) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getLocalHttpInfo(info);
    }

    // **************************************************************************************
    // Media sync settings
    // **************************************************************************************

    public int addCameraRollUploadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addCameraRollUploadDirs();
    }

    public int addCameraRollUploadDirs(ArrayList<String> dirs) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addCameraRollUploadDirs(dirs);
    }

    public int removeCameraRollUploadDirs(List<String> dirs) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.removeCameraRollUploadDirs(dirs);
    }

    /**
     * Function for adding the specified path to the camera roll full download
     * directories
     * 
     * @param path
     *            Absolute path of directory
     * @param count
     * @return Error code
     */
    public int addCameraRollDownloadFullResDir(String path, int count)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addCameraRollDownloadFullResDir(path, count);
    }

    public int removeCameraRollDownloadFullResDir(String path) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.removeCameraRollDownloadFullResDir(path);
    }

    /**
     * Function for adding the specified path to the camera roll low resolution download
     * directories
     * 
     * @param path
     *            Absolute path of directory
     * @param count
     * @return Error code
     */
    public int addCameraRollDownloadLowResDir(String path, int count)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.addCameraRollDownloadLowResDir(path, count);
    }

    public int removeCameraRollDownloadLowResDir(String path) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.removeCameraRollDownloadLowResDir(path);
    }

    public int addCameraRollDownloadThumbnailDir(String path, int count)
        throws AcerCloudException {
        ensurePermission();
        // Thumbnail directories are stored as low-resolution download directories.
        return mCcdiClientCore.addCameraRollDownloadLowResDir(path, count); // Bypass to low resolution now.
    }

    public int removeCameraRollDownloadThumbnailDir(String path) throws AcerCloudException {
        ensurePermission();
        // Removing a thumbnail directory removes it from the low-resolution set, matching the add
        // call above.
        return mCcdiClientCore.removeCameraRollDownloadLowResDir(path); // Bypass to low
                                                                        // resolution now.
    }

    public boolean isCameraRollUploadEnabled() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.isCameraRollUploadEnabled();
    }

    public List<String> getCameraRollUploadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getCameraRollUploadDirs();
    }

    public List<String> getCameraRollLowResDownloadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getCameraRollLowResDownloadDirs();
    }

    public List<String> getCameraRollFullResDownloadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getCameraRollFullResDownloadDirs();
    }

    /**
     * Unlike the thumbnail add and remove calls, this query is not redirected to the
     * low-resolution list.
     */
    public List<String> getCameraRollThumbnailDownloadDirs() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getCameraRollThumbnailDownloadDirs();
    }

    /**
     * API for updating the camera roll upload states .
     * 
     * @param config
     * @return Error code
     */
    public int setCameraRollUpload(boolean config) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.setCameraRollUpload(config);
    }

    // obtain the current upload file count
    public int getPicstreamUploadingFilesCount() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getPicstreamUploadingFilesCount();
    }

    /**
     * Queries the picstream collection table.
     * 
     * @param selection
     * @param sort
     * @return The list of query object
     */
    public List<CcdiRpc.PicStreamQueryObject> queryPicStreamItem(
        String selection, String sort) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.queryPicStreamItem(selection, sort);
    }

    /**
     * Query the picstream album table
     * 
     * @param selection
     * @param sort
     * @return The list of query object
     */
    public List<CcdiRpc.PicStreamAlbumFields> queryPicStreamAlbum(
        String selection, String sort) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.queryPicStreamAlbum(selection, sort);
    }

    /**
     * Deletes picstream file on the server
     * 
     * @param filePath
     * @return True if success
     */
    protected boolean deletePicStream(String filePath) {
        return mBinder.deletePicStream(filePath);
    }

    /**
     * Rotate picstream file on the server
     * 
     * @param filePath
     * @param newDegree
     * @return
     */
    protected boolean rotatePicStream(String filePath, String newDegree) {
        return mBinder.rotatePicStream(filePath, newDegree);
    }

    /**
     * Update picstream global delete state
     * 
     * @deprecated always throws AcerCloudIllegalStateException
     * 
     * @param enable
     */
    @Deprecated
    public int updatePicStreamGlobalDeleteState(boolean enable)
        throws AcerCloudException {
        // Always throws, whatever the SDK state.
        throw new AcerCloudIllegalStateException("API is deprecated");
    }

    /**
     * @param to
     * @param enableThumbSync
     * @return
     * @throws AcerCloudException
     */
    public int changeMmSyncLocation(String to, boolean enableThumbSync)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.changeMmSyncLocation(to, enableThumbSync);
    }

    public int updateMmThumbSyncState(boolean enable) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.updateMmThumbSyncState(enable);
    }

    public boolean isMmThumbSyncEnabled() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.isMmThumbSyncEnabled();
    }

    public String getMmThumbDownloadPath() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMmThumbDownloadPath();
    }

    /**
     * Gets the device metadata by passing selection, sort order and content type.
     * 
     * @param cloudDeviceId
     * @param selection
     * @param sort
     * @param contentType
     * @param metadataList
     * @return
     */
    public int getMetaData(long cloudDeviceId, String selection, String sort,
        int contentType, ArrayList<HashMap<String, String>> metadataList) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getMetaData(cloudDeviceId, selection, sort, contentType,
            metadataList);
    }

    /**
     * Gets the device metadata by passing selection, sort order and content type.
     * 
     * @param cloudDeviceId
     * @param selection
     * @param sort
     * @param contentType
     * @return
     */
    public List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(
        long cloudDeviceId, String selection, String sort, int contentType)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getRawMetaData(cloudDeviceId, selection, sort, contentType);
    }

    // **************************************************************************************
    // Photo Sharing
    // **************************************************************************************
    /**
     * Sets the photosharing state to enabled or disabled.
     * 
     * @param share
     *            flag indicating whether the action should enable or disable photo sharing (true
     *            for enable, false for disable)
     * @return
     */
    public int updatePhotoSharingSettings(boolean share) throws AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.updatePhotoSharingSettings(share);
    }

    /**
     * Store the file to the cloud.
     * 
     * @param filePath
     *            file that need to be stored.
     * @param metadata
     * @param previewFilePath
     *            Path for the preview file
     * @return SharedFilesStoredObject
     * @throws AcerCloudException
     */
    public SharedFilesStoredObject sharedFilesStoreFile(String filePath,
        String metadata, String previewFilePath) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesStoreFile(filePath, metadata, previewFilePath);
    }

    /**
     * Share the file to the user.
     * 
     * @param compId
     * @param storedName
     *            File that stored in to the cloud.
     * @param email
     *            User who will receive the share.
     * @param isSendMail
     *            Send share mail to the user or not.
     * @return Error code of sharing file.
     * @throws AcerCloudException
     */
    public int sharedFilesShareFile(long compId, String storedName, String email, boolean isSendMail)
        throws AcerCloudException {
        ensurePermission();
        // Convert to array
        final String[] userList = (email == null) ? null : new String[] { email };
        return mCcdiClientCore.sharedFilesShareFile(compId, storedName, userList, isSendMail);
    }

    /**
     * Unshare the file which is already shared to user.
     * 
     * @param compId
     * @param storedName
     *            File which already shared to the users.
     * @param email
     *            User who has the share of the file.
     * @return Error code of unshare file.
     * @throws AcerCloudException
     */
    public int sharedFilesUnShareFile(long compId, String storedName, String email)
        throws AcerCloudException {
        ensurePermission();
        // Convert to array
        final String[] userList = (email == null) ? null : new String[] { email };
        return mCcdiClientCore.sharedFilesUnShareFile(compId, storedName, userList);
    }

    /**
     * Stop sharing the shared file which is already shared to user.
     * 
     * @param compId
     * @param storedName
     *            File that is already shared to the users.
     * @return Error code of unshare file.
     * @throws AcerCloudException
     */
    public int sharedFilesDeleteShareFile(long compId, String storedName)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesDeleteShareFile(compId, storedName);
    }

    /**
     * Get all the shared files that are shared by you.
     * 
     * @param selection
     *            selection clause of SQL
     * @param sort
     *            sort by clause of SQL
     * @return SharedFilesQueryObject which contained metadata.
     * @throws AcerCloudException
     */
    public List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedByMe(
        String selection, String sort) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesQuerySharedByMe(selection, sort);
    }

    /**
     * Get all the shared files that are shared with you.
     * 
     * @param selection
     *            selection clause of SQL
     * @param sort
     *            sort by clause of SQL
     * @return SharedFilesQueryObject which contained metadata.
     * @throws AcerCloudException
     */
    public List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedWithMe(
        String selection, String sort) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sharedFilesQuerySharedWithMe(selection, sort);
    }

    // **************************************************************************************
    // Event Management
    // **************************************************************************************

    /**
     * The listener interface for receiving event callbacks.
     */
    public abstract static class OnEventCallbackListener extends ICcdiServiceCallback.Stub {
    }

    /**
     * Enables the event callback and listener.
     * 
     * @param callback
     *            listener to get the event callbacks
     * @return
     * @throws RpcLayerException
     * @throws AcerCloudIllegalArgumentException
     * @throws AcerCloudIllegalStateException
     */
    public int createEventQueue(OnEventCallbackListener callback)
        throws RpcLayerException,
        AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.createEventQueue(callback);
    }

    /**
     * Disables the event callback and listener
     */
    public int destroyEvevtQueue(OnEventCallbackListener callback) throws RpcLayerException,
        AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        ensurePermission();
        return mCcdiClientCore.destroyEventQueue(callback);
    }

    // **************************************************************************************
    // Others
    // **************************************************************************************

    /**
     * Send keep alive tcp packet to ensure the tcp connection is alive
     * Use in background
     * 
     * @return Error code.
     */
    public int forceBackgroundTCPPing() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.forceBackgroundTCPPing();
    }

    /**
     * Report different network to adjust.
     * 
     * @return Error code.
     */
    public int reportDifferentNetwork() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.reportDifferentNetwork();
    }

    /**
     * Get proxy agent port
     */
    public int getProxyAgentPort() throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getProxyAgentPort();
    }

    /**
     * Keep Media server awake.
     * 
     * @param cloudDeviceId
     *            Media server device id to keep awake.
     * @return Error code of keep awake.
     */
    public long keepMediaServerAwake(long cloudDeviceId) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.keepMediaServerAwake(cloudDeviceId);
    }

    /**
     * Query the upgrade status detail for a service title id
     * 
     * @param serviceTitleId
     *            title id for querying upgrade status detail
     * @return arraylist of ApplicationUpgradeStatusDetail of
     *         upgrade status detail
     * @throws AcerCloudException
     */
    public ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> getApplicationUpgradeStatus(
        String serviceTitleId) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getApplicationUpgradeStatus(serviceTitleId);
    }

    /**
     * Container of http response
     */
    public static class HttpBaseResponse {
        public String httpResponse;
        /**
         * These defaults describe a successful response until the core overwrites them.
         */
        public int httpResponseCode = 200;
        public int errCode = 0;
    }

    /**
     * Send HTTP request to Infra API gateway..
     * 
     * @param suffix
     *            stands for the HTTP request URI.
     * @param postData
     *            stands for the data should be post to server.
     * @param method
     *            stands for the 'GET', 'POST', 'DELETE', or 'PUT' HTTP.
     * @return
     * @throws AcerCloudException
     */
    @Deprecated
    public HttpBaseResponse sendInfraHttpRequest(String suffix, String postData,
        String method) throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.sendInfraHttpRequest(suffix, postData, method);
    }

    /**
     * Get sdk version code
     * 
     * @return the version code
     * @throws AcerCloudIllegalStateException
     */
    public int getSdkVersionCode() throws AcerCloudException {
        // Only mIsInit is checked, so this works during a critical update. mIsInit can only become
        // true after initSDK() passed ensureParameter(), which means mCcdiClientCore is set by
        // then.
        if (mIsInit == false) {
            throw new AcerCloudIllegalStateException("sdk not initialized");
        }
        return mCcdiClientCore.getSdkVersionCode();
    }

    /**
     * Get sdk version name
     * 
     * @return the version name
     * @throws AcerCloudIllegalStateException
     */
    public String getSdkVersionName() throws AcerCloudException {
        if (mIsInit == false) {
            throw new AcerCloudIllegalStateException("sdk not initialized");
        }
        return mCcdiClientCore.getSdkVersionName();
    }

    // **************************************************************************************
    // Iot
    // **************************************************************************************
    public String getPairingTokenOfIotDevice(String hardwareInfo, String password)
        throws AcerCloudException {
        ensurePermission();
        return mCcdiClientCore.getPairingTokenOfIotDevice(hardwareInfo, password);
    }

    /**
     * All software update calls use ensureInitCompleted() rather than ensurePermission(), so an
     * app blocked by a critical update can still fetch and apply the update.
     */
    public long swUpdateBeginDownload(String guid, String version) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateBeginDownload(guid, version);
    }

    public int swUpdateEndDownload(long handle, String fileLocation)
        throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateEndDownload(handle, fileLocation);
    }

    public int swUpdateCancelDownload(long handle) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateCancelDownload(handle);
    }

    public int swUpdateCheck(String guid, String version, boolean clearCache, JSONObject output)
        throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateCheck(guid, version, clearCache, output);
    }

    public long swUpdateCheckApp(String guid, String appVersion, boolean clearCache,
        JSONObject output) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateCheckApp(guid, appVersion, clearCache, output);
    }

    public int swUpdateGetDownloadProgress(long handle, JSONObject output)
        throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateGetDownloadProgress(handle, output);
    }

    public int swUpdateSetCcdVersion(String guid, String version) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.swUpdateSetCcdVersion(guid, version);
    }

    public int remoteSwUpdate(long userId, long deviceId) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.remoteSwUpdate(userId, deviceId);
    }

    /**
     * App update downloads are also allowed during a critical update.
     */
    public String downloadAppUpdateToDestinationPath(String fileLocation,
        FileTransfer.OnTransferProgressListener listener) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.downloadAppUpdateToDestinationPath(
            fileLocation, listener);
    }

    public boolean cancelAppUpdateRequestByRequestId(String requestId) throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.cancelAppUpdateRequestByRequestId(requestId);
    }

    public FileTransfer.RequestStatus checkAppUpdateRequestStatusByRequestId(String requestId)
        throws AcerCloudException {
        ensureInitCompleted();
        return mCcdiClientCore.checkAppUpdateRequestStatusByRequestId(requestId);
    }

    /**
     * Uses the init-only guard, but a result of 1 or 5 blocks permission-checked calls afterwards.
     */
    public void checkAppUpdate(Activity activity, boolean bgCheckOnly) throws AcerCloudException {
        ensureInitCompleted();
        final int updateBit = mCcdiClientCore.checkAppUpdate(activity, bgCheckOnly);

        /* Update app update status. */
        if (updateBit == 1 || updateBit == 5) {
            mIsCriticalUpdate = true;
            if (updateBit == 5) {
                L.w(LOG_TAG, "Invalid app version, unbind service");
                mBinder.unbindService();
            }
        }
    }
}
