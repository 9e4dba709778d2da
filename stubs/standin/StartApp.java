/*
 * The start command (the host side of a phone): runs the docs app under Robolectric with the CCD
 * stand-in (CcdServiceStandIn) and the docs cloud stand-in (DocsCloudServer) on this machine. It
 * makes an account and signs it in through the SDK, as the welcome screen leaves a signed-in user
 * (the Android account of type com.galdador.accounts.ACERCLOUD with its USER_ID/DEVICE_ID user
 * data, and the app's signed-in flag), puts /Docs/plan.docx and /Docs/budget.xlsx into the cloud,
 * launches the launcher activity, waits for the grid, prints the text the screen shows and saves a
 * picture of it:
 *
 *   mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen.png=FILE]
 *
 * (the picture goes to FILE, by default target/screen.png). Its name does not end in Test, so a
 * plain "mvn test" does not run it. Tests use its sign-in and waiting helpers.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.R;
import com.ixdeVan.UploadService;
import com.ixdeVan.activity.MainActivity;
import com.ixdeVan.common.FragItemObj;
import com.ixdeVan.data.CloudDocsManager;
import com.ixdeVan.utility.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CcdServiceStandIn ccd = CcdServiceStandIn.register(app);
        DocsCloudServer docs = new DocsCloudServer(Files.createTempDirectory("docs-cloud").toFile(), ccd);
        docs.start();
        try {
            long userId = signIn(app, EMAIL, PASSWORD);
            long pc = ccd.linkOtherDevice(EMAIL, "Office PC", false);
            docs.put(userId, "/Docs/plan.docx", sample("plan", 48 * 1024), pc, "Office PC");
            docs.put(userId, "/Docs/budget.xlsx", sample("budget", 24 * 1024), pc, "Office PC");
            System.out.println("docs cloud stand-in: " + docs.urlPrefix() + " (user " + userId + ")");

            try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
                MainActivity activity = controller.get();
                GridView grid = (GridView) activity.findViewById(R.id.docs_grid_view);
                boolean shown = waitUntil(() -> grid.getChildCount() == 2, 20000);
                // thumbnails come from the stand-in's preview URIs
                waitUntil(() -> {
                    for (int i = 0; i < grid.getCount(); i++) {
                        if (((FragItemObj.DocsFileStruct) grid.getItemAtPosition(i)).bitmap == null) return false;
                    }
                    return true;
                }, 5000);
                View decor = activity.getWindow().getDecorView();
                System.out.println("---- the screen" + (shown ? "" : " (the grid did not fill in time)") + " ----");
                for (String line : screenText(decor)) {
                    System.out.println(line);
                }
                File png = new File(System.getProperty("screen.png",
                        System.getProperty("build.dir", "target") + "/screen.png"));
                savePicture(decor, png);
                System.out.println("---- picture: " + png.getAbsolutePath() + " ----");
            }
        } finally {
            docs.stop();
        }
    }

    /**
     * Makes the account through the SDK and signs in, then records the sign-in on the device as
     * WelcomePageActivity does. Returns the user id.
     */
    public static long signIn(Application app, String email, String password) throws Exception {
        CcdiClient client = new CcdiClient(app);
        AtomicInteger init = new AtomicInteger(Integer.MIN_VALUE);
        client.initSDK(init::set, true);
        if (!waitUntil(() -> init.get() != Integer.MIN_VALUE, 10000) || init.get() != 0) {
            throw new IllegalStateException("SDK init: " + init.get());
        }
        CcdiClient.HttpBaseResponse created = client.createAccount("Ann", "Lee", email, password, "US", "en");
        if (created.errCode != 0) throw new IllegalStateException("createAccount: " + created.errCode);
        int login = client.login(email, password, true, false);
        if (login != 0) throw new IllegalStateException("login: " + login);
        long userId = client.getUserId();
        JSONObject ids = new JSONObject().put("USER_ID", userId).put("DEVICE_ID", client.getDeviceId());
        Bundle userData = new Bundle();
        userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", ids.toString());
        AccountManager.get(app).addAccountExplicitly(new Account(client.getUserName(), Sys.ACCOUNT_TYPE), null, userData);
        Utils.setAcerDocsSignIn(app, true);
        client.deInitSDK();
        return userId;
    }

    /**
     * Runs the UploadService that DocsFileObserver started for a changed file, as Android would,
     * once its SDK client is ready.
     */
    public static void runStartedUploadService(Application app) throws InterruptedException {
        Intent changed = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(UploadService.class.getName())).findFirst().get();
        IntentServiceController<UploadService> service =
                Robolectric.buildIntentService(UploadService.class, changed).create();
        // Android hands a started intent to an IntentService without waiting on any field; here
        // the intent is held back until the service's mCcdiClientReady flag turns true, for at
        // most 10 seconds, and an exception is thrown if it does not.
        if (!waitUntil(() -> ReflectionHelpers.<Boolean>getField(service.get(), "mCcdiClientReady"), 10000)) {
            throw new IllegalStateException("UploadService's SDK client is not ready");
        }
        // Android runs onHandleIntent on the IntentService's own worker thread and then stops the
        // service. Here it runs on the calling test thread, and the controller never destroys the
        // service afterwards.
        service.handleIntent();
    }

    /**
     * Runs the main looper until no worker thread of the activity's CloudDocsManager is alive, so
     * that work a test's last step started (e.g. a re-list on a broadcast) ends within that test.
     */
    public static boolean waitForDocsWork(MainActivity activity) throws InterruptedException {
        return waitUntil(() -> {
            Object manager = ReflectionHelpers.getField(activity, "mCloudDocsManager");
            if (manager == null) return true;
            for (Field f : CloudDocsManager.class.getDeclaredFields()) {
                if (f.getType() != Thread.class) continue;
                Thread task = ReflectionHelpers.getField(manager, f.getName());
                if (task != null && task.isAlive()) return false;
            }
            return true;
        }, 10000);
    }

    /** Runs the main looper (and lets worker threads run) until done or the time is up. */
    public static boolean waitUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // advancing the clock also lets frames (layout) and delayed messages run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** The text of every shown TextView under view, in drawing order. */
    public static List<String> screenText(View view) {
        List<String> lines = new ArrayList<>();
        collectText(view, lines);
        return lines;
    }

    private static void collectText(View view, List<String> lines) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) lines.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), lines);
        }
    }

    private static void savePicture(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Some bytes to stand for a document. */
    public static byte[] sample(String word, int size) {
        byte[] text = (word + " ").getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = text[i % text.length];
        return bytes;
    }
}
