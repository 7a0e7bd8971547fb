/*
 * Checks the launch path under Robolectric: RDMainActivity starts RDMainUnityActivity, which shows
 * a UnityPlayer and forwards lifecycle, input and results to both the player and the SDK. It also
 * asks once for notification permission, handles reload, back and quit, watches connectivity while
 * resumed and keeps share values. The player and the SDK are seen only through what they log, so
 * every test starts from a cleared log and looks for exact messages by tag.
 */
package com.mimetra.rd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mimetra.rd.util.ConnectListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RDActivitiesTest {
    /**
     * Kept so tests can drive the launcher after launch() returns, as reload and back handling
     * need.
     */
    private ActivityController<RDMainActivity> mMain;

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    private ActivityController<RDMainUnityActivity> launch() {
        // Robolectric records startActivity instead of performing it, so the Unity activity is
        // built from the recorded intent after its target is checked.
        mMain = Robolectric.buildActivity(RDMainActivity.class).setup();
        Intent next = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(RDMainUnityActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RDMainUnityActivity.class, next).setup();
    }

    private static boolean logged(String tag, String msg) {
        // Messages must match exactly; tests that need prefixes check them with streams.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.equals(msg))
                return true;
        return false;
    }

    @Test
    public void launchShowsUnityView() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RDApplication);
        RDMainUnityActivity unity = launch().get();
        ViewGroup content = unity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // The player logs resume once setup has resumed the activity.
        assertTrue(logged("UnityPlayer", "resume"));
    }

    @Test
    public void unityExtraPassesThroughToThePlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RDMainUnityActivity.class).putExtra("unity", "-force-gles");
        RDMainUnityActivity unity = Robolectric.buildActivity(RDMainUnityActivity.class, intent).setup().get();
        // The extra stays on the intent the activity was started with, and the player is still
        // created.
        assertEquals("-force-gles", unity.getIntent().getStringExtra("unity"));
        assertNotNull(unity.mUnityPlayer);
    }

    @Test
    public void notificationPermissionIsAskedOncePerInstall() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications read as disabled, and the package is left declaring no permissions before
        // the first launch.
        shadowOf(nm).setImportance(NotificationManager.IMPORTANCE_NONE);
        shadowOf(nm).setNotificationsEnabled(false);
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.requestedPermissions = new String[0];

        ShadowActivity.PermissionsRequest request = shadowOf(launch().get()).getLastRequestedPermission();
        assertEquals(666, request.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // The request is remembered in a share value that outlives the activity, so the second
        // launch below asks nothing.
        assertEquals("hashow", RDMainUnityActivity.instance.GetShareValue("hasshowNotificationPermissionWin"));

        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void belowApi33TheAlertLeadsToNotificationSettings() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setImportance(NotificationManager.IMPORTANCE_NONE);
        shadowOf(nm).setNotificationsEnabled(false);
        int sdk = Build.VERSION.SDK_INT;
        // At level 32 there is no runtime request; an alert appears instead, and its positive
        // button opens this package's notification settings. idle() runs anything the click posted
        // before the started activity is read.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            RDMainUnityActivity unity = launch().get();
            assertNull(shadowOf(unity).getLastRequestedPermission());
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(unity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
            assertEquals(unity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void reloadFinishesUnityAndStartsAFreshOne() {
        ActivityController<RDMainUnityActivity> unity = launch();
        // The launcher sends the Unity activity an intent with the reload extra, which finishes
        // it. On stop, the Unity activity starts the launcher with the same extra, and the
        // launcher answers with a fresh Unity activity without it.
        mMain.get().reloadUnity();
        Intent reload = shadowOf(mMain.get()).getNextStartedActivity();
        assertTrue(reload.hasExtra(RDActivityConstants.EXTRAS_UNITY_RELOAD));

        unity.newIntent(reload);
        assertTrue(unity.get().isFinishing());
        // The relaunch is read only after pause and stop, the steps a finishing activity goes
        // through.
        unity.pause().stop();
        Intent relaunch = shadowOf(unity.get()).getNextStartedActivity();
        assertEquals(RDMainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.hasExtra(RDActivityConstants.EXTRAS_UNITY_RELOAD));

        mMain.newIntent(relaunch);
        Intent fresh = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(RDMainUnityActivity.class.getName(), fresh.getComponent().getClassName());
        assertFalse(fresh.hasExtra(RDActivityConstants.EXTRAS_UNITY_RELOAD));
    }

    @Test
    public void lifecycleAndInputReachUnityAndTheSdk() {
        ActivityController<RDMainUnityActivity> controller = launch();
        RDMainUnityActivity unity = controller.get();
        Configuration config = new Configuration(unity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Goes through stop, restart and resume, loses focus and turns to landscape, whose
        // orientation value 2 appears in the messages below.
        controller.pause().stop().restart().start().resume().windowFocusChanged(false).configurationChange(config);
        controller.newIntent(new Intent("next"));
        // Both memory calls log lowMemory, which is counted as two below.
        unity.onLowMemory();
        unity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        unity.onActivityResult(7, 1, null);
        unity.onRequestPermissionsResult(8, new String[]{"p"}, new int[]{0});
        unity.startActivity(new Intent("y"));
        unity.startActivityForResult(new Intent("x"), 9);
        long now = SystemClock.uptimeMillis();
        // Every forwarded key and motion call must report the event handled. The source is
        // switched to joystick so the same touch also goes through the generic-motion path.
        assertTrue(unity.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0)));
        assertTrue(unity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(unity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertTrue(unity.onTouchEvent(touch));
        touch.setSource(InputDevice.SOURCE_JOYSTICK);
        assertTrue(unity.onGenericMotionEvent(touch));
        controller.pause().stop().destroy();

        // 29 is KEYCODE_A and 0 is ACTION_DOWN; each message must come under the player's tag.
        for (String msg : new String[]{"onStart", "onPause", "onResume", "windowFocusChanged false", "configurationChanged 2",
                "lowMemory", "onKeyDown 29", "onKeyUp 29", "onTouchEvent 0", "onGenericMotionEvent 0", "onStop", "destroy"})
            assertTrue(msg, logged("UnityPlayer", msg));
        assertEquals(2, ShadowLog.getLogsForTag("UnityPlayer").stream().filter(i -> i.msg.equals("lowMemory")).count());
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(i -> i.msg.startsWith("newIntent")));
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(i -> i.msg.startsWith("injectEvent")));
        // The same lifecycle steps, results and activity starts must also reach the SDK, checked
        // under its own tag.
        for (String msg : new String[]{"onStart", "onRestart", "onResume", "onPause", "onStop", "onDestroy", "onWindowFocusChanged false",
                "onConfigurationChanged 2", "onActivityResult 7 1", "onRequestPermissionsResult 8 [p]"})
            assertTrue(msg, logged("SQwanCore", msg));
        assertTrue(ShadowLog.getLogsForTag("SQwanCore").stream().anyMatch(i -> i.msg.startsWith("onNewIntent")));
        assertTrue(ShadowLog.getLogsForTag("SQwanCore").stream().anyMatch(i -> i.msg.startsWith("startActivity Intent { act=y")));
        assertTrue(ShadowLog.getLogsForTag("SQwanCore").stream().anyMatch(i -> i.msg.startsWith("startActivityForResult")));
    }

    @Test
    public void focusBeforeThePlayerIsReplayedWhenItAppears() {
        RDMainUnityActivity unity = launch().get();
        // With no player, the focus change is held. Clearing the log first shows that
        // showUnityView passes that held focus on afresh.
        unity.mUnityPlayer = null;
        unity.onWindowFocusChanged(true);
        ShadowLog.clear();
        unity.showUnityView();
        assertTrue(logged("UnityPlayer", "windowFocusChanged true"));
    }

    @Test
    public void backIsSwallowedAndQuitAppFinishes() {
        ActivityController<RDMainUnityActivity> controller = launch();
        RDMainUnityActivity unity = controller.get();
        // Back is swallowed by both activities. Only quitApp finishes, and unlike reload, nothing
        // is started after stop.
        mMain.get().onBackPressed();
        unity.onBackPressed();
        assertFalse(mMain.get().isFinishing());
        assertFalse(unity.isFinishing());
        unity.quitApp();
        assertTrue(unity.isFinishing());
        controller.pause().stop();
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void connectListenerIsRegisteredWhileResumed() {
        ActivityController<RDMainUnityActivity> controller = launch();
        // The broadcast is delivered on the main looper, so idle() must run before the log is
        // checked. After pause, no ConnectListener stays registered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowLog.getLogsForTag("ConnectListener").isEmpty());

        controller.pause();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof ConnectListener));
    }

    @Test
    public void shareValuesPersistAndMissingReadsEmpty() {
        RDMainUnityActivity unity = launch().get();
        unity.SaveShareValue("k", "v");
        assertEquals("v", unity.GetShareValue("k"));
        // A missing key reads as an empty string rather than null.
        assertEquals("", unity.GetShareValue("missing"));
    }
}
