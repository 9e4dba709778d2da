/*
 * Drives the account flow under Robolectric. Each test starts with a registered CCD service, a
 * fresh SDK client and an existing account. It then does one of three things: signs in through the
 * two-screen welcome flow, calls the authenticator directly, or sends broadcasts. Afterwards it
 * checks the AccountManager, the sign-in flag and the docs cache. openWelcome keeps the page and
 * its result request in fields, so the sign-in test can later hand the welcome screen's result
 * back to that page. Worker-thread work is polled with waitFor, while broadcasts are delivered by
 * idling the main looper once.
 */
package com.ixdeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.accounts.WelcomeActivity;
import com.galdador.aop.serviceclient.CcdiClient;
import com.ixdeVan.activity.WelcomePageActivity;
import com.ixdeVan.authenticator.AccountAuthenticatorImpl;
import com.ixdeVan.authenticator.AuthenticatorService;
import com.ixdeVan.utility.Utils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.CcdServiceStandIn;
import standin.StartApp;

/** Sign-in (WelcomePageActivity, AccountApi's welcome screen), the authenticator and CCDEventReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The account type the sign-in test expects the new account under, and the type the broadcast
     * tests add and remove by hand.
     */
    private static final String TYPE = "com.galdador.accounts.ACERCLOUD";
    /**
     * The docs cache table: cacheOneDoc inserts through this URI and cachedRows counts it, so the
     * clearing tests see the provider's own rows.
     */
    private static final Uri DOCS = Uri.parse("content://com.ixdeVan.provider.CacheProvider/docs");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(app);
    private CcdiClient ccd;
    private Activity page;
    private ShadowActivity.IntentForResult welcomeRequest;

    @Before
    public void setUp() throws Exception {
        CcdServiceStandIn.register(app);
        ccd = new CcdiClient(app);
        // Integer.MIN_VALUE marks that the init callback has not run yet; any code it reports,
        // including 0, ends the wait.
        AtomicInteger init = new AtomicInteger(Integer.MIN_VALUE);
        ccd.initSDK(init::set, true);
        waitFor(() -> init.get() != Integer.MIN_VALUE);
        // Every test starts with this account in the service, so sign-in only needs its id and
        // password; any errCode other than 0 fails the set-up.
        assertEquals(0, ccd.createAccount("Ann", "Lee", "ann@example.com", "secret", "US", "en").errCode);
    }

    /** Runs the main looper until cond holds: SDK init and sign-in run on worker threads. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // A false result after the 10000 ms limit becomes a failing assertion instead of a hang.
        assertTrue(StartApp.waitUntil(cond, 10000));
    }

    /** Starts WelcomePageActivity signed out and opens the welcome screen it asks for. */
    private WelcomeActivity openWelcome() {
        page = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        // Signed out, the page must have asked for a result; the request is kept so its intent can
        // build the welcome screen and later carry its result back.
        welcomeRequest = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(5, welcomeRequest.requestCode);
        // Building WelcomeActivity from the page's own intent gives it the extras the page set, as
        // the system would when starting it.
        return Robolectric.buildActivity(WelcomeActivity.class, welcomeRequest.intent).setup().get();
    }

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void signIn(WelcomeActivity w, String id, String password) throws Exception {
        // Opens the sign-in form before filling both fields and submitting, the same order as a
        // user's taps.
        w.findViewById(R.id.aop_welcome_open_sign_in).performClick();
        ((EditText) w.findViewById(R.id.aop_welcome_account_id)).setText(id);
        ((EditText) w.findViewById(R.id.aop_welcome_password)).setText(password);
        w.findViewById(R.id.aop_welcome_submit).performClick();
        // Success finishes the screen, while a refusal enables submit again, so one wait serves
        // both the sign-in and the refused-password tests.
        waitFor(() -> w.isFinishing() || w.findViewById(R.id.aop_welcome_submit).isEnabled());
    }

    private void broadcast(Intent intent) {
        // setPackage limits the broadcast to this app's receivers; idling the main looper then
        // runs their onReceive before the test checks the effect.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signedOutStartShowsWelcomeSlides() {
        ViewGroup slides = (ViewGroup) openWelcome().findViewById(R.id.aop_welcome_slides);
        // The welcome pager holds four slides, each checked against the app's own string resources
        // rather than fixed text.
        assertEquals(4, slides.getChildCount());
        assertEquals(app.getString(R.string.app_name), text(slides.getChildAt(0), R.id.aop_welcome_app_name));
        assertEquals(app.getString(R.string.welcome_descript_sign_in),
                text(slides.getChildAt(1), R.id.aop_welcome_slide_description));
        assertEquals(app.getString(R.string.welcome_title_synchronization),
                text(slides.getChildAt(3), R.id.aop_welcome_slide_title));
    }

    @Test
    public void signInAddsAccountAndSetsFlag() throws Exception {
        WelcomeActivity w = openWelcome();
        signIn(w, "ann@example.com", "secret");
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        // The page only finishes after it receives the welcome screen's result, so the test
        // returns RESULT_OK itself, as the system would.
        shadowOf(page).receiveResult(welcomeRequest.intent, Activity.RESULT_OK, null);
        waitFor(page::isFinishing);

        Account[] accounts = am.getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("ann@example.com", accounts[0].name);
        // The account's user data keeps the user and device ids as one JSON object under this key;
        // both must equal what the client reports after sign-in.
        JSONObject ids = new JSONObject(am.getUserData(accounts[0], "com.galdador.ccd.extra.ACCOUNT_SHARED"));
        assertEquals(ccd.getUserId(), ids.getLong("USER_ID"));
        assertEquals(ccd.getDeviceId(), ids.getLong("DEVICE_ID"));
        assertTrue(ccd.isDeviceLinked());
        assertTrue(Utils.isAcerDocsSignIn(app));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void wrongOrEmptyPasswordIsRefusedAndScreenStays() throws Exception {
        WelcomeActivity w = openWelcome();
        // Both passwords run on the same screen, so the second attempt also checks that the form
        // works again after a refusal.
        for (String password : new String[] {"wrong", ""}) {
            signIn(w, "ann@example.com", password);
            assertFalse(w.isFinishing());
            assertTrue(text(w.getWindow().getDecorView(), R.id.aop_welcome_message).startsWith("Sign-in failed"));
            assertFalse(ccd.isLoggedIn());
        }
        // Leaving without a successful sign-in returns AccountApi.RESULT_CANCELED_BY_USER, not the
        // platform's RESULT_CANCELED.
        w.finish(); // backing out
        assertEquals(AccountApi.RESULT_CANCELED_BY_USER, shadowOf(w).getResultCode());
    }

    @Test
    public void secondSignInIsRefused() {
        // With an account of TYPE already present, the page shows a toast, finishes and never asks
        // for the welcome screen.
        am.addAccountExplicitly(new Account("ann@example.com", TYPE), null, null);
        Activity second = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        assertEquals(app.getString(R.string.message_cannot_add_account), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivityForResult());
    }

    @Test
    public void authenticatorAddAccountLeadsToWelcomePage() {
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
        // Binding with the authenticator action must return a binder, the route by which
        // AccountManager reaches the authenticator.
        assertTrue(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)) != null);
        // addAccount answers with an intent to open rather than an account, and it succeeds with
        // null response, token type, features and options.
        Bundle result = new AccountAuthenticatorImpl(service).addAccount(null, TYPE, null, null, null);
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(WelcomePageActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** One row in the docs cache and one cached file. */
    private File cacheOneDoc() throws Exception {
        // comp_id plus six text columns all set to x; the count of 1 from bulkInsert confirms the
        // provider kept the row.
        ContentValues row = new ContentValues();
        row.put("comp_id", "c1");
        for (String column : new String[] {"type", "name", "path", "title", "extension", "datetime"}) {
            row.put(column, "x");
        }
        assertEquals(1, app.getContentResolver().bulkInsert(DOCS, new ContentValues[] {row}));
        // An empty file in the cache directory, which the clearing tests expect to be deleted
        // along with the rows.
        File cached = new File(app.getCacheDir(), "doc.bin");
        assertTrue(cached.createNewFile());
        return cached;
    }

    private int cachedRows() {
        try (Cursor c = app.getContentResolver().query(DOCS, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void accountsChangedWithNoAccountSignsOutAndClearsDocsCache() throws Exception {
        // A login result of 0 means success; the client is logged in and the flag is set, so the
        // broadcast has something to undo.
        assertEquals(0, ccd.login("ann@example.com", "secret", true, false));
        Utils.setAcerDocsSignIn(app, true);
        File cached = cacheOneDoc();
        // No account of TYPE exists, so this broadcast must log the client out, clear the flag and
        // empty both the table and the cached file.
        broadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        // Logout completes off the main thread, so this polls; an exception from isLoggedIn counts
        // as not done yet.
        waitFor(() -> { try { return !ccd.isLoggedIn(); } catch (Exception e) { return false; } });
        assertFalse(Utils.isAcerDocsSignIn(app));
        assertFalse(cached.exists());
        assertEquals(0, cachedRows());
    }

    @Test
    public void logoutStartRemovesAccountUnlessUserLogout() {
        am.addAccountExplicitly(new Account("ann@example.com", TYPE), null, null);
        Intent start = new Intent("com.galdador.aop.action.LOGOUT_START");
        // The same intent is sent twice with the reason code replaced: code 1 leaves the account,
        // code 2 removes it.
        broadcast(start.putExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE", 1));
        assertEquals(1, am.getAccountsByType(TYPE).length);
        broadcast(start.putExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE", 2));
        assertEquals(0, am.getAccountsByType(TYPE).length);
    }

    @Test
    public void removedAccountClearsDocsCache() throws Exception {
        File cached = cacheOneDoc();
        Account account = new Account("ann@example.com", TYPE);
        am.addAccountExplicitly(account, null, null);
        Intent removed = new Intent("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT");

        broadcast(removed); // an account is left: the cache stays
        assertTrue(cached.exists());
        assertEquals(1, cachedRows());
        // Once no account of TYPE remains, the same broadcast clears the rows and the file.
        am.removeAccountExplicitly(account);
        broadcast(removed);
        assertFalse(cached.exists());
        assertEquals(0, cachedRows());
    }

    @Test
    public void logoutFinishFromThisAppAsksForSettingsDialog() {
        String dialog = "com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG";
        Intent finish = new Intent("com.galdador.aop.action.LOGOUT_FINISH");
        // A logout finished by another package must not ask for the dialog; only this app's
        // package name does.
        broadcast(finish.putExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME", "com.other.app"));
        assertFalse(sent(dialog));
        broadcast(finish.putExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME", app.getPackageName()));
        assertTrue(sent(dialog));
    }

    private boolean sent(String action) {
        // Robolectric records every broadcast the application sent, so the check scans them all by
        // action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }
}
