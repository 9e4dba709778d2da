/*
 * Checks CcdiClient's account, mail, sync-setting and dataset calls against a CcdServiceStandIn
 * registered in the Robolectric application. setUp initialises the SDK itself by pumping the main
 * looper until initSDK's callback delivers a code, and requires the client to be bound afterwards.
 * Unlike CcdiClientCallsTest it signs nobody in, so each test first creates the accounts it needs.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import belvolia.vplex.pb.VsDirectoryServiceTypes;
import com.galdador.aop.util.belvolia.Dataset;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CcdServiceStandIn;

/** The SDK facade as the app builds it, bound to the CCD stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CcdiClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CcdServiceStandIn standIn;
    private CcdiClient client;

    @Before
    public void setUp() throws Exception {
        standIn = CcdServiceStandIn.register(app);
        client = new CcdiClient(app);
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        client.initSDK(result::set, true);
        // At most 400 rounds of idling the main looper and sleeping 25 ms, about 10 s in all,
        // since the init result is posted to the main looper; MIN_VALUE means it has not arrived
        // yet.
        for (int i = 0; i < 400 && result.get() == Integer.MIN_VALUE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(0, result.get());
        assertTrue(client.isBound());
    }

    private void signUpAndLogin(String email, String password) throws Exception {
        assertEquals(0, client.createAccount("Ann", "Lee", email, password, "US", "en").errCode);
        assertEquals(0, client.login(email, password, true, false));
    }

    @Test
    public void accountLifecycle() throws Exception {
        // This second account is only created here; it is logged into later, after the first user
        // logs out.
        assertEquals(0, client.createAccount("Bob", "Ray", "bob@example.com", "pw-bob", "US", "en").errCode);
        signUpAndLogin("ann@example.com", "secret");
        long annId = client.getUserId();
        assertTrue(client.isLoggedIn());
        assertEquals("ann@example.com", client.getUserName());
        // Logging in links this device, which then has a positive id.
        assertTrue(client.isDeviceLinked());
        long deviceId = client.getDeviceId();
        assertTrue(deviceId > 0);
        assertEquals(0, client.logout());
        assertFalse(client.isLoggedIn());

        // A wrong password and an unknown address both return negative codes and leave the client
        // logged out.
        assertTrue(client.login("bob@example.com", "wrong", true, false) < 0);
        assertFalse(client.isLoggedIn());
        assertTrue(client.login("nobody@example.com", "pw-bob", true, false) < 0);
        assertEquals(0, client.login("bob@example.com", "pw-bob", true, false));
        assertEquals("bob@example.com", client.getUserName());
        // A different account gets a different user id on the same client and device.
        assertNotEquals(annId, client.getUserId());
        assertEquals(0, client.logout());
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void resendActivationMailReachesAddressWithPlus() throws Exception {
        String email = "ann+docs@example.com";
        assertEquals(0, client.createAccount("Ann", "Lee", email, "secret", "US", "en").errCode);
        assertEquals(0, client.resendActivationMail(email));
        // Two mails: one sent at account creation and one from the resend, even though the address
        // contains a plus sign.
        assertEquals(2, standIn.mailsSent(email));
    }

    @Test
    public void syncSettingRoundTrip() throws Exception {
        signUpAndLogin("ann@example.com", "secret");
        assertEquals(0, client.updateUseMobileNetwork(true));
        assertTrue(client.getMobileNetworkSyncSettings());
        assertEquals(0, client.updateUseMobileNetwork(false));
        assertFalse(client.getMobileNetworkSyncSettings());
    }

    @Test
    public void addedDatasetIsListed() throws Exception {
        signUpAndLogin("ann@example.com", "secret");
        // A new dataset gets a positive id, and the loop ORs the match over every owned dataset so
        // the order of the list does not matter.
        long id = client.addDataset();
        assertTrue(id > 0);
        boolean found = false;
        for (VsDirectoryServiceTypes.DatasetDetail d : client.listOwnedDataSetsDetail(false)) {
            found |= d.getDatasetId() == id;
        }
        assertTrue(found);
        Dataset[] before = client.listOwnedDatasets();
        assertEquals(0, client.deleteDataset(id));
        // Deleting the dataset shrinks the owned list by exactly one compared with the snapshot
        // taken before.
        assertEquals(before.length - 1, client.listOwnedDatasets().length);
    }
}
