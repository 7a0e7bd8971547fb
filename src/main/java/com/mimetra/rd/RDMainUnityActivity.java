/*
 * Runs the Unity game on top of OverrideUnityActivity and passes lifecycle, permission, result,
 * configuration and activity-launch events to the SQwanCore SDK. onCreate waits for SdkMgr's init
 * callback before it asks for notification permission and shows the Unity view. A connectivity
 * receiver is registered in onResume and removed in onPause. String values are stored in the "rd"
 * shared preferences.
 */
package com.mimetra.rd;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.mimetra.rd.sdk.SdkMgr;
import com.mimetra.rd.util.ConnectListener;
import com.sqwan.msdk.SQwanCore;

public class RDMainUnityActivity extends OverrideUnityActivity {
    public static RDMainUnityActivity instance;
    ConnectListener connectListener = new ConnectListener();
    // Set when the reload extra finishes this instance, so onStop tells a reload from quitApp.
    boolean reloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MainUnityActivity", "onCreate");
        instance = this;
        super.onCreate(savedInstanceState);

        // At first creation mUnityPlayer is still null, so a reload extra on the launching intent
        // does not finish this activity.
        handleIntent(getIntent());

        setContentView(R.layout.rd_activity_main);
        // Unity is shown only from the SDK init callback, so the player stays null and the input
        // handlers return false until init completes.
        SdkMgr.GetInstance().SdkInit(new Runnable() {
            @Override
            public void run() {
                SdkMgr.GetInstance().FirstStartRequireAndroidNotificationPermission();
                showUnityView();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        SQwanCore.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SQwanCore.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SQwanCore.getInstance().onResume();

        // A failure to register is swallowed so that it does not interrupt onResume.
        try {

            RegisterConnectListener();
        } catch (Exception ex) {

        }

        if (mUnityPlayer != null) {

            // Focus is reasserted to the player on every resume, whether or not a window focus
            // event follows.
            mUnityPlayer.windowFocusChanged(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SQwanCore.getInstance().onPause();

        // unregisterReceiver throws if the receiver is not registered, for example when
        // registration in onResume failed; the catch absorbs that.
        try {

            unregisterReceiver(connectListener);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SQwanCore.getInstance().onStop();

        // Second half of the reload cycle: an instance finishing on the reload extra relaunches
        // RDMainActivity with it, which starts a fresh Unity activity. quitApp's finish does not.
        if (isFinishing() && reloading) {
            Intent intent = new Intent(this, RDMainActivity.class);
            // REORDER_TO_FRONT with SINGLE_TOP brings the existing RDMainActivity forward and
            // delivers this intent to its onNewIntent, where handleIntent calls loadUnity.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(RDActivityConstants.EXTRAS_UNITY_RELOAD, true);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SQwanCore.getInstance().onDestroy();
        instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SQwanCore.getInstance().onNewIntent(intent);
        // The SDK sees the new intent before it replaces getIntent and before the reload check
        // runs.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SQwanCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SQwanCore.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SQwanCore.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SQwanCore.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onUnityPlayerUnloaded() {
        super.onUnityPlayerUnloaded();
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().containsKey(RDActivityConstants.EXTRAS_UNITY_RELOAD) &&
                mUnityPlayer != null) {
            reloading = true;
            finish();
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Resources sqwanRes = SQwanCore.getInstance().getResources(res);
        // The SDK's orientation is first copied onto the base configuration, and the whole base
        // configuration is then copied onto the SDK's resources, so the returned Resources have
        // the base settings with the SDK's orientation.
        res.getConfiguration().orientation = sqwanRes.getConfiguration().orientation;
        sqwanRes.getConfiguration().setTo(res.getConfiguration());
        return sqwanRes;
    }

    @Override
    public ClassLoader getClassLoader() {
        return SQwanCore.getInstance().getClassLoader(super.getClassLoader());
    }

    @Override
    public void startActivity(Intent i) {
        // Every launch from this activity, including the RDMainActivity relaunch in onStop, is
        // reported to the SDK before it starts.
        SQwanCore.getInstance().startActivity(i);
        super.startActivity(i);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        SQwanCore.getInstance().startActivityForResult(i, requestCode);
        super.startActivityForResult(i, requestCode);
    }

    public void quitApp() {
        // This finish leaves reloading false, so onStop does not relaunch RDMainActivity.
        finish();
    }

    void RegisterConnectListener() {
        IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectListener, iFilter);
    }

    public void SaveShareValue(String key, String value) {
        try {

            SharedPreferences sp = this.getSharedPreferences("rd", MODE_PRIVATE);
            // commit writes synchronously before returning; any exception is swallowed.
            sp.edit().putString(key, value).commit();
        } catch (Exception ex) {

        }
    }

    public String GetShareValue(String key) {
        // An empty string is returned both for a missing key and when the read fails.
        String result = "";

        try {

            SharedPreferences sp = this.getSharedPreferences("rd", MODE_PRIVATE);
            result = sp.getString(key, "");
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * The empty override turns off the back key while Unity is showing.
     */
    @Override
    public void onBackPressed() {
        // Back Key
    }
}
