/*
 * Drives the consent gate under Robolectric. Each test resolves the launch intent from the package
 * manager and builds the entry activity with a chosen task-root flag. It then inspects the latest
 * alert dialog, the application's queue of started activities and the private "base" preferences.
 * Dialog clicks drain the main looper so the gate's reactions are visible before assertions.
 * Together the tests fix the contract: ask until accepted, remember acceptance under isFirstStart,
 * store nothing on refusal, and hand over to the player.
 */
package com.talrozo.moeifgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** One test a job: each starts the activity that the manifest's launcher entry names. */
@RunWith(RobolectricTestRunner.class)
public class MoeNativeActivityTest {
    private Application app;
    private SharedPreferences base;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Uses the same name and mode the gate must use, so its writes show up here and writes
        // made here reach it; the isEmpty checks rely on each test starting with no stored keys.
        base = app.getSharedPreferences("base", Context.MODE_PRIVATE);
    }

    private Intent launchIntent() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.talrozo.moeifgames");
        assertNotNull("no launcher entry in the manifest", intent);
        return intent;
    }

    /**
     * The task-root flag goes on the shadow before setup() runs create, start and resume, so it is
     * already in place while the activity is being created.
     */
    private Activity start(Intent intent, boolean taskRoot) throws ClassNotFoundException {
        Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, intent);
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        return controller.setup().get();
    }

    private Activity launch() throws ClassNotFoundException {
        return start(launchIntent(), true);
    }

    private AlertDialog consentDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no consent dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Idling the main looper runs whatever the click posted, such as the dialog's dismissal,
     * before the caller asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksForConsent() throws Exception {
        // Guards the premise of every other test: the launcher entry must be the gate, not the
        // player.
        assertEquals(MoeNativeActivity.class.getName(), launchIntent().getComponent().getClassName());
        launch();

        AlertDialog dialog = consentDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("隐私协议", shadow.getTitle().toString());
        assertTrue(shadow.getMessage().toString().startsWith("隐私政策"));
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("拒绝", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadow.isCancelable());
        // Nothing may start while the question is still open.
        assertNull(nextStarted());
    }

    @Test
    public void acceptingStoresConsentThenStartsPlayer() throws Exception {
        Activity gate = launch();
        click(consentDialog(), DialogInterface.BUTTON_POSITIVE);

        // The default of true means that false here can only come from a stored write.
        assertFalse(base.getBoolean("isFirstStart", true));
        assertEquals(UnityPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Back in the player must not land on the empty gate.
        assertTrue(gate.isFinishing());
    }

    @Test
    public void refusingOrCancellingStoresAndStartsNothing() throws Exception {
        launch();
        click(consentDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Refusal must kill the app's own process; ShadowProcess only records the kill, so the
        // test keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(base.getAll().isEmpty());
        assertNull(nextStarted());

        // Kept so the next launch can be shown to build a fresh dialog rather than reuse the
        // refused one.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        launch();
        AlertDialog asked = consentDialog();
        assertNotSame(refused, asked);
        // Cancelling by back or an outside tap must match refusal: nothing stored, nothing
        // started, and a new question on the next launch.
        asked.cancel();
        assertFalse(asked.isShowing());
        assertTrue(base.getAll().isEmpty());
        assertNull(nextStarted());

        launch();
        assertNotSame(asked, consentDialog());
    }

    @Test
    public void returningStartOpensPlayerWithoutDialog() throws Exception {
        // commit() writes synchronously, so the gate already reads false when it starts.
        base.edit().putBoolean("isFirstStart", false).commit();
        Activity gate = launch();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(UnityPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(gate.isFinishing());
        // Only the flag exists, so this path adds no other keys.
        assertEquals(1, base.getAll().size());
    }

    @Test
    public void duplicateLauncherStartFinishesButOtherIntentsAsk() throws Exception {
        // A launcher intent on an activity that is not the task root counts as a second copy of
        // the entry and must finish without asking or starting anything.
        Activity duplicate = start(launchIntent(), false);
        assertTrue(duplicate.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextStarted());

        // MAIN without LAUNCHER, and LAUNCHER without an action, both reach the consent dialog.
        Intent notLauncher = new Intent(Intent.ACTION_MAIN).setClass(app, MoeNativeActivity.class);
        // Task root is false here too, so only the intent's action and category decide whether the
        // gate treats the start as a duplicate.
        assertFalse(start(notLauncher, false).isFinishing());
        AlertDialog first = consentDialog();

        Intent noAction = new Intent().addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MoeNativeActivity.class);
        assertFalse(start(noAction, false).isFinishing());
        assertNotSame(first, consentDialog());
    }
}
