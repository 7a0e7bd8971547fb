/*
 * Robolectric tests that drive SdkMgr through its JSON bridge and check each command's reply, its
 * SQwanCore log line or its effect on the activity. launch() starts the activity, hands
 * SdkMgr.Init a callback that parses every reply into mReplies, and clears whatever the init
 * itself produced. call() sends one {"cmd","cxt"} message through OnCall, runs the main looper,
 * and passes the command to reply(), which checks that at most one reply came and that it names
 * the same cmd. Listener tests send the Listen command first and later fire the listener fetched
 * from SQwanCore, so their reply arrives through reply() alone.
 */
package com.mimetra.rd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.mimetra.rd.RDMainUnityActivity;
import com.sqwan.msdk.SQwanCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkMgrTest {
    /**
     * Each of the eleven role keys has its own value, so the role test can look for every
     * key=value pair in the SDK's log line.
     */
    private static final String ROLE = "{\"serverId\":\"1\",\"serverName\":\"s1\",\"serverTime\":\"2\",\"roleId\":\"r\",\"roleName\":\"n\","
            + "\"roleLevel\":\"3\",\"balance\":\"4\",\"partyName\":\"p\",\"vipLevel\":\"5\",\"roleCTime\":\"6\",\"roleLevelMTime\":\"7\"}";
    /**
     * The price is a %s slot filled per case: "6" and "6.5" are parsed, while "six" is the case
     * that gets no reply.
     */
    private static final String PAY = "{\"orderId\":\"o\",\"productName\":\"gems\",\"moneyName\":\"gem\",\"serverId\":\"1\",\"serverName\":\"s\","
            + "\"param\":\"x\",\"roleId\":\"r\",\"roleName\":\"n\",\"roleLevel\":\"3\",\"price\":\"%s\",\"radio\":\"10\"}";

    /**
     * Filled by the Init callback on the main looper and emptied one entry at a time by reply();
     * launch() clears it so no test sees the init reply.
     */
    private final List<JSONObject> mReplies = new ArrayList<>();
    private RDMainUnityActivity mUnity;

    @Before
    public void launch() {
        // The log is cleared before the activity and Init start, so logged() also counts their
        // lines; one "init " line therefore means the SDK was initialised exactly once across
        // launch and test.
        ShadowLog.clear();
        mUnity = Robolectric.buildActivity(RDMainUnityActivity.class).setup().get();
        SdkMgr.GetInstance().Init(json -> mReplies.add(JSONObject.parseObject(json)));
        // Work that Init posts runs here, and the reply it sends is dropped on the next line.
        idle();
        mReplies.clear();
    }

    private static void idle() {
        // Moves the main looper's clock on by 250 ms and runs every task due by then; a reply
        // posted with a longer delay would not be seen by reply().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Sends one bridge message and returns the cxt of its reply, or null when none came. */
    private JSONObject call(String cmd, String cxt) {
        // The cxt text is spliced in unquoted, so it must already be JSON, e.g.
        // {"cmd":"Pay","cxt":{"orderId":"o",...}}; a null cxt leaves the key out.
        SdkMgr.GetInstance().OnCall("{\"cmd\":\"" + cmd + "\"" + (cxt == null ? "" : ",\"cxt\":" + cxt) + "}");
        return reply(cmd);
    }

    /**
     * Returns null when nothing came, otherwise asserts exactly one reply with this cmd, so a
     * stray or doubled reply fails here instead of leaking into the next call.
     */
    private JSONObject reply(String cmd) {
        idle();
        if (mReplies.isEmpty())
            return null;
        assertEquals(1, mReplies.size());
        JSONObject json = mReplies.remove(0);
        assertEquals(cmd, json.getString("cmd"));
        return json.getJSONObject("cxt");
    }

    /**
     * Counts SQwanCore-tagged messages that begin with the prefix; tests compare the count with 1
     * to catch a call that was repeated.
     */
    private static long logged(String prefix) {
        return ShadowLog.getLogsForTag("SQwanCore").stream().filter(i -> i.msg.startsWith(prefix)).count();
    }

    @Test
    public void sdkInitRepliesFromTheCacheOnceInitialised() {
        JSONObject init = call("SdkInit", null);
        assertTrue(init.getBooleanValue("result"));
        // Under Robolectric the brand reported is the shadowed Build.MANUFACTURER.
        assertEquals(android.os.Build.MANUFACTURER, init.getString("phoneBrand"));
        assertEquals(1, logged("init "));
    }

    @Test
    public void loginAndChangeAccountCarryAFreshToken() {
        JSONObject login = call("SdkLogin", null);
        assertTrue(login.getBooleanValue("result"));
        assertEquals(SQwanCore.getInstance().getAppConfig().getGameid(), login.getString("gid"));
        assertEquals(SQwanCore.getInstance().getAppConfig().getPartner(), login.getString("pid"));
        assertEquals(SQwanCore.getInstance().getAppConfig().getRefer(), login.getString("refer"));
        JSONObject change = call("ChangeAccount", null);
        assertTrue(change.getBooleanValue("result"));
        // A change of account must hand the game a new token, not the one from login.
        assertNotEquals(login.getString("token"), change.getString("token"));

        // The app config reply must agree with the ids sent at login.
        JSONObject config = call("GetAppConfigs", null);
        assertEquals(login.getString("gid"), config.getString("gid"));
        assertEquals(login.getString("pid"), config.getString("pid"));
    }

    @Test
    public void listenersReplyWhenTheSdkFiresThem() {
        // A Listen command only registers and gives no reply; the reply comes when the listener
        // fires, which is why reply() is called without a new message.
        assertNull(call("ListenSwitchAccount", null));
        Bundle account = new Bundle();
        account.putString("token", "t2");
        SQwanCore.getInstance().getSwitchAccountListener().onSuccess(account);
        assertEquals("t2", reply("ListenSwitchAccount").getString("token"));

        assertNull(call("ListenBackToGameLogin", null));
        // The failure's message reaches the game as errMsg.
        SQwanCore.getInstance().getBackToGameLoginListener().onFailture(1, "gone");
        assertEquals("gone", reply("ListenBackToGameLogin").getString("errMsg"));

        assertNull(call("ListenGetuiPush", null));
        SQwanCore.getInstance().getSQPushTransmitMessageListener().onReceiveTransmitMessage("hello");
        assertEquals("hello", reply("ListenGetuiPush").getString("getuiMessage"));
    }

    @Test
    public void payIsUnpaidAndABadPriceGivesNoReply() {
        // Payment starts out unpaid, which SdkMgr reports as result false with errMsg "unpaid".
        JSONObject pay = call("Pay", String.format(PAY, "6"));
        assertFalse(pay.getBooleanValue("result"));
        assertEquals("unpaid", pay.getString("errMsg"));

        // setPaid is called on the class, so the finally puts it back to false before any other
        // test can see it.
        SQwanCore.setPaid(true);
        try {
            assertTrue(call("Pay", String.format(PAY, "6.5")).getBooleanValue("result"));
        } finally {
            SQwanCore.setPaid(false);
        }

        // A price that cannot be parsed ends the command with no reply at all.
        assertNull(call("Pay", String.format(PAY, "six")));
    }

    @Test
    public void roleReportsHandTheElevenKeysToTheSdk() {
        // Each pair is a bridge command and the prefix of the log line it causes, spelled as the
        // log spells it.
        for (String[] cmd : new String[][]{{"CreateRoleInfo", "creatRoleInfo"}, {"SubmitRoleInfo", "submitRoleInfo"}, {"UpgradeRoleInfo", "upgradeRoleInfo"}}) {
            assertNull(call(cmd[0], ROLE));
            // findFirst().get() throws when no such line was logged, which fails the test for that
            // command.
            String msg = ShadowLog.getLogsForTag("SQwanCore").stream().filter(i -> i.msg.startsWith(cmd[1])).findFirst().get().msg;
            for (String kv : new String[]{"serverId=1", "serverName=s1", "serverTime=2", "roleId=r", "roleName=n", "roleLevel=3",
                    "balance=4", "partyName=p", "vipLevel=5", "roleCTime=6", "roleLevelMTime=7"})
                assertTrue(msg, msg.contains(kv));
        }
    }

    @Test
    public void logoutCancelKeepsRunningAndConfirmQuits() {
        // Logout gives no reply but shows a dialog; its negative button must leave the activity
        // running.
        assertNull(call("SdkLogout", null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(mUnity.isFinishing());

        assertNull(call("SdkLogout", null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm path exits the process; this manager turns checkExit into an exception so
        // the test JVM survives, and its empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            idle();
        } catch (SecurityException e) {
            // The exit status must be 0; the finally removes the manager even when the assertion
            // fails.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(mUnity.isFinishing());
    }

    @Test
    public void featureCommandsReplyAsTheSdkAnswers() {
        // The expected results follow what SQwanCore answers for each feature query under test.
        assertFalse(call("PerformFeatureIcon", null).getBooleanValue("result"));
        assertTrue(call("ShowGoodReview", null).getBooleanValue("result"));
        assertFalse(call("SupportScanLogin", null).getBooleanValue("result"));
        assertTrue(call("ScanLogin", null).getBooleanValue("result"));
        assertNull(call("ListenAuthResult", null));
        assertNull(call("UploadPayInfo", "{\"dataStr\":\"d1\"}"));
        assertNull(call("PerformFeatureTips", null));
        assertNull(call("ShowWeb", "{\"url\":\"http://127.0.0.1/x\"}"));
        // Each line must appear exactly once and carry the argument passed in: d1 from
        // UploadPayInfo's dataStr and ShowWeb's whole cxt.
        for (String msg : new String[]{"performFeature authResultCheck", "performFeature reportPurchaseData d1",
                "performFeature showAgeAppropriate", "performFeature showWebDialog {\"url\":\"http://127.0.0.1/x\"}"})
            assertEquals(msg, 1, logged(msg));

        assertNull(call("ShowUAgreement", null));
        // The user agreement is shown as a dialog that must still be on screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Native graphics mode runs real bitmap code under Robolectric, so the image file at the given
     * path is actually read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSucceedsOnlyWithAnImage() {
        // The path is relative to the working directory of the test run, the module folder.
        assertTrue(call("Share", "{\"sharePlatform\":1,\"imageLocalPath\":\"src/main/res/drawable/notification_icon.png\"}").getBooleanValue("result"));
        assertFalse(call("Share", "{\"sharePlatform\":1,\"imageLocalPath\":\"no/such.png\"}").getBooleanValue("result"));
    }

    @Test
    public void brightnessFollowsTheSystemInAutomaticMode() {
        // 51 of 255 is 0.2, the window brightness that RecoverBrightness must restore from the
        // system setting once automatic mode is off.
        Settings.System.putInt(mUnity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        SdkMgr.stopAutoBrightness();
        assertFalse(SdkMgr.isAutoBrightness());
        assertNull(call("RecoverBrightness", null));
        assertEquals(0.2f, mUnity.getWindow().getAttributes().screenBrightness, 0.001f);
        // 255 maps to 255/255 = 1.0 of the window's range.
        assertNull(call("SetBrightness", "{\"brightness\":255}"));
        assertEquals(1f, mUnity.getWindow().getAttributes().screenBrightness, 0.001f);
        // In manual mode the saved value is read back as it was stored, here 102.
        SdkMgr.saveBrightness(102);
        assertEquals(102, SdkMgr.getScreenBrightness());

        // Once automatic mode is on, the stored value reads as -1 and setBrightness leaves the
        // window brightness negative, i.e. following the system.
        SdkMgr.startAutoBrightness();
        assertTrue(SdkMgr.isAutoBrightness());
        assertEquals(-1, SdkMgr.getScreenBrightness());
        SdkMgr.setBrightness(200);
        assertTrue(mUnity.getWindow().getAttributes().screenBrightness < 0);
    }

    @Test
    public void unknownCommandIsLoggedWithoutReply() {
        assertNull(call("NoSuchCmd", null));
        // Unknown commands are logged under the RDSDK tag, with a full-width colon before the
        // command name as written here.
        assertTrue(ShadowLog.getLogsForTag("RDSDK").stream().anyMatch(i -> i.msg.endsWith("cmd：NoSuchCmd")));
    }

    /** Robolectric gives no memory figures of its own. */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        /**
         * Values are in kilobytes, and the pids are ignored, so every process reports the same
         * figures.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 2048;
            info.nativePss = 5000;
            info.otherPss = 1024;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    @Config(shadows = MemoryShadow.class)
    public void performanceInfoIsThisProcessInMegabytes() {
        // The parts are total, dalvik, native and other PSS in whole megabytes, truncated:
        // 2048+5000+1024 = 8072 KB gives 7, then 2048/1024 = 2, 5000/1024 = 4 and 1024/1024 = 1.
        assertEquals("7_2_4_1", SdkMgr.GetPerformanceInfo());
    }
}
