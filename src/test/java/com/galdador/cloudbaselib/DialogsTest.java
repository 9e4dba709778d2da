/*
 * Drives the library's dialogs and PasscodeBaseActivity under Robolectric. Each dialog test builds
 * the dialog on a freshly set-up Activity, shows it, and clicks its buttons through the click
 * helper. It then checks whether the dialog is still showing, which listeners ran, and which
 * intents the owning activity started. Click handlers post work to the main looper, so every click
 * is followed by idling that looper before anything is asserted. The passcode test seeds an
 * account and two preference files before building any activity, because setup already consults
 * the gate; it then drives the unlock broadcasts and the lifecycle by hand.
 */
package com.galdador.cloudbaselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.activity.PasscodeBaseActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.ui.CheckBoxDialog;
import com.galdador.cloudbaselib.ui.MovingFilesDialog;
import com.galdador.cloudbaselib.ui.NetworkErrorDialog;
import com.galdador.cloudbaselib.ui.PowerModeNoSyncDialog;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The cloudbaselib dialogs' buttons and PasscodeBaseActivity's gate (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The Robolectric application shared by the tests, used for string lookups and to send
     * broadcasts. Comparing against getString results keeps assertions tied to resources rather
     * than literal text.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds, creates, starts and resumes a bare Activity, giving a dialog a context with a
     * window. Each call returns a new instance, so the started-activity queue checked afterwards
     * belongs to that dialog alone.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Clicks the view with the given id, then drains the main looper so any posted dismiss or
     * startActivity has run before the caller asserts. Without the idle, isShowing or the
     * started-activity queue could still show the state from before the click.
     */
    private static void click(android.app.Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void questionDialogButtonsRunListenerThenClose() {
        // Clicks are recorded in order, so the final assertion proves each button ran only its own
        // listener, once, left before right.
        List<String> clicks = new ArrayList<>();
        QuestionDialog d = new QuestionDialog(activity());
        d.setLeftBtnClickListener(v -> clicks.add("left"));
        d.setRightBtnClickListener(v -> clicks.add("right"));
        // A text resource of 0 is expected to leave the ok button showing the platform's OK
        // string, as the next assertion checks.
        d.setDialogLeftBtnText(0);
        d.show();
        assertEquals(app.getString(android.R.string.ok), ((TextView) d.findViewById(R.id.dialog_button_ok)).getText().toString());
        // The ok button carries the left listener and the cancel button the right one, as the
        // recorded list confirms.
        click(d, R.id.dialog_button_ok);
        assertFalse(d.isShowing());
        // The same instance is shown again after dismissal to exercise its second button.
        d.show();
        click(d, R.id.dialog_button_cancel);
        assertFalse(d.isShowing());
        assertEquals(List.of("left", "right"), clicks);
        QuestionDialog confirm = new QuestionDialog(activity(), true);
        // The two-argument constructor with true is checked only for hiding the cancel button; the
        // dialog is never shown.
        assertEquals(View.GONE, confirm.findViewById(R.id.dialog_button_cancel).getVisibility());
    }

    @Test
    public void checkBoxDialogToggles() {
        CheckBoxDialog d = new CheckBoxDialog(activity());
        d.setCheckBoxTextRes(R.string.ok);
        d.show();
        assertFalse(d.isCheckBoxChecked());
        // Clicking the box itself and clicking the area around it flip the same state, so the
        // check goes false, true, false.
        click(d, R.id.dialog_check_box);
        assertTrue(d.isCheckBoxChecked());
        click(d, R.id.dialog_check_box_area);
        assertFalse(d.isCheckBoxChecked());
        click(d, R.id.dialog_button_ok);
        assertFalse(d.isShowing());
    }

    @Test
    public void networkErrorDialogOkClosesSettingsOpensSettings() {
        Activity a = activity();
        NetworkErrorDialog d = new NetworkErrorDialog(a);
        d.show();
        click(d, R.id.dialog_button_ok);
        assertFalse(d.isShowing());
        // The ok button only dismisses: the activity's started-activity queue stays empty.
        assertNull(shadowOf(a).getNextStartedActivity());
        d.show();
        // Cancel both dismisses the dialog and opens the system settings screen through
        // ACTION_SETTINGS.
        click(d, R.id.dialog_button_cancel);
        assertFalse(d.isShowing());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void powerModeNoSyncDialogButtons() {
        Activity a = activity();
        PowerModeNoSyncDialog d = new PowerModeNoSyncDialog(a);
        // Middle-button text is set before show, and the button is expected to be visible once
        // shown.
        d.setDialogMiddleBtnText(R.string.settings);
        d.show();
        assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_button_middle).getVisibility());
        click(d, R.id.dialog_button_ok);
        assertFalse(d.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        d.show();
        // The middle button opens SettingsDashboardActivity; the dialog is simply shown again
        // before the next button is tried.
        click(d, R.id.dialog_button_middle);
        assertEquals(SettingsDashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        d.show();
        // Cancel dismisses and opens the Wi-Fi settings screen instead of the general one.
        click(d, R.id.dialog_button_cancel);
        assertFalse(d.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void movingFilesDialogFollowsBroadcastsAndTellsStorageFull() {
        Activity a = activity();
        // MovingFilesDialog serves the media apps (types 0-2): here the photo app's context.
        ContextWrapper photo = new ContextWrapper(a) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                // The ApplicationInfo is copied rather than edited in place, so the activity's own
                // info keeps its real package name.
                ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
                info.packageName = "com.galdador.c5photo";
                return info;
            }

            @Override
            public Object getSystemService(String name) {
                return a.getSystemService(name);
            }
        };
        // Built with true here and with false in the next test, where no move broadcasts are sent
        // at all.
        MovingFilesDialog d = new MovingFilesDialog(photo, true);
        d.show();
        // Actions are this prefix plus START, PROGRESS or COMPLETE. START carries a total of 4 and
        // PROGRESS a moved count of 3, so the message is message_moving_files formatted with 3 and
        // 4, and the progress bar reads 3.
        String p = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_";
        app.sendBroadcast(new Intent(p + "START").putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", 4));
        app.sendBroadcast(new Intent(p + "PROGRESS").putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", 3));
        // Broadcast receivers run on the main looper, so the looper is idled before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_moving_files, 3, 4),
                ((TextView) d.findViewById(R.id.dialog_text_message)).getText().toString());
        assertEquals(3, ((ProgressBar) d.findViewById(R.id.progressBar_download)).getProgress());
        // COMPLETE with the insufficient-space flag closes the progress dialog and opens a
        // QuestionDialog, found as the latest dialog and titled title_sdcard_is_full.
        app.sendBroadcast(new Intent(p + "COMPLETE").putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        QuestionDialog full = (QuestionDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_sdcard_is_full),
                ((TextView) full.findViewById(R.id.dialog_text_title)).getText().toString());
    }

    @Test
    public void movingFilesDialogShowsForAppWithoutMoveBroadcasts() {
        MovingFilesDialog d = new MovingFilesDialog(activity(), false); // the docs app (type 4)
        d.show();
        // Without any broadcasts the dialog still shows and closes normally.
        assertTrue(d.isShowing());
        d.dismiss();
        assertFalse(d.isShowing());
    }

    /** The passcode gate acts only for Remote Files (type 3): a dashboard of that app. */
    public static class RemoteFilesScreen extends PasscodeBaseActivity {
        /**
         * Overriding the package name is what the gate keys on; it also builds the lock screen's
         * class name from it, as the test asserts.
         */
        @Override
        public String getPackageName() {
            return "com.galdador.remotefiles";
        }
    }

    @Test
    public void passcodeGateInertForDocsActsForRemoteFiles() {
        // An account of Sys.ACCOUNT_TYPE exists and the lock flag is on in both the default
        // preferences and the remotefiles preferences file, so the docs and remote-files
        // activities below differ only in package.
        AccountManager.get(app).addAccountExplicitly(new Account("ann@example.com", Sys.ACCOUNT_TYPE), null, null);
        // the lock is set in each app's own default preferences
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("passcode_lock_enable", true).commit();
        app.getSharedPreferences("com.galdador.remotefiles_preferences", 0).edit().putBoolean("passcode_lock_enable", true).commit();
        // docs app (type 4): nothing is started
        SettingsDashboardActivity docs = Robolectric.buildActivity(SettingsDashboardActivity.class).setup().get();
        // With the lock enabled, the docs dashboard still starts nothing.
        assertNull(shadowOf(docs).getNextStartedActivity());

        ActivityController<RemoteFilesScreen> c = Robolectric.buildActivity(RemoteFilesScreen.class).setup();
        // The lock screen is started for a result, with open_mode 0; the -1 default makes a
        // missing extra fail.
        Intent lock = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.galdador.remotefiles.activity.PasscodeLock", lock.getComponent().getClassName());
        assertEquals(0, lock.getIntExtra("open_mode", -1));
        // the unlock answers come from the app's own lock screen: no other app may send them
        ShadowApplication.Wrapper unlock = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.galdador.remotefiles.unlocksuccess")).findFirst().get();
        // Masking the flags with RECEIVER_NOT_EXPORTED and comparing proves that bit is set,
        // whatever other flags were passed.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, unlock.flags & Context.RECEIVER_NOT_EXPORTED);
        // After a successful unlock, a full pause-to-resume cycle must not start the lock screen
        // again.
        app.sendBroadcast(new Intent("com.galdador.remotefiles.unlocksuccess"));
        shadowOf(Looper.getMainLooper()).idle();
        c.pause().stop().restart().start().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        // A failed unlock finishes the gated activity.
        app.sendBroadcast(new Intent("com.galdador.remotefiles.unlockfail"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }
}
