// Stand-in for the publisher SDK (sign-in, billing, share, push; the SDK is not rebuilt here).
// It answers through the listener it is given: init, login and account changes succeed, pay
// answers unpaid unless a test's own call to setPaid says otherwise, and every call is logged
// under the tag "SQwanCore". The switch-account, back-to-login and push listeners are kept so
// that the SDK's side can fire them.
package com.sqwan.msdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.parameters.share.ShareMessage;
import com.sqwan.msdk.api.SQAppConfig;
import com.sqwan.msdk.api.SQPushTransmitMessageListener;
import com.sqwan.msdk.api.SQResultListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * getInstance lazily creates one shared instance, and the paid flag is static, so a setPaid call
 * lasts across tests until it is set again. login and changeAccount each answer with a Bundle
 * holding a new random UUID token, gid "1000" and pid "1", taken from the fixed app config. In the
 * exit dialog, Exit answers onSuccess and Cancel answers onFailture with code 0 and "cancel".
 * share succeeds only when the message holds an image whose bitmap is not null; otherwise it fails
 * with -1 and "no image". performFeature accepts a null listener. The activity-start and lifecycle
 * calls only log, and getResources and getClassLoader return their argument unchanged.
 */
public class SQwanCore {
    private static final String TAG = "SQwanCore";
    private static SQwanCore sInstance;
    private static boolean sPaid = false;

    private final SQAppConfig mAppConfig = new SQAppConfig("1000", "1", "stub");
    private SQResultListener mSwitchAccountListener;
    private SQResultListener mBackToGameLoginListener;
    private SQPushTransmitMessageListener mPushListener;

    public static SQwanCore getInstance() {
        if (sInstance == null)
            sInstance = new SQwanCore();
        return sInstance;
    }

    /** Billing stand-in: unpaid unless a test's own call sets it. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public void init(Context context, String appKey, SQResultListener listener) {
        Log.i(TAG, "init " + appKey);
        listener.onSuccess(new Bundle());
    }

    public void login(Context context, SQResultListener listener) {
        Log.i(TAG, "login");
        listener.onSuccess(newAccount());
    }

    public void changeAccount(Context context, SQResultListener listener) {
        Log.i(TAG, "changeAccount");
        listener.onSuccess(newAccount());
    }

    private Bundle newAccount() {
        Bundle data = new Bundle();
        data.putString("token", UUID.randomUUID().toString());
        data.putString("gid", mAppConfig.getGameid());
        data.putString("pid", mAppConfig.getPartner());
        return data;
    }

    public SQAppConfig getAppConfig() {
        return mAppConfig;
    }

    public void setSwitchAccountListener(SQResultListener listener) {
        mSwitchAccountListener = listener;
    }

    public SQResultListener getSwitchAccountListener() {
        return mSwitchAccountListener;
    }

    public void setBackToGameLoginListener(SQResultListener listener) {
        mBackToGameLoginListener = listener;
    }

    public SQResultListener getBackToGameLoginListener() {
        return mBackToGameLoginListener;
    }

    public void setSQPushTransmitMessageListener(SQPushTransmitMessageListener listener) {
        mPushListener = listener;
    }

    public SQPushTransmitMessageListener getSQPushTransmitMessageListener() {
        return mPushListener;
    }

    public void pay(Context context, String orderId, String productName, String moneyName,
                    String serverId, String serverName, String extra, String roleId,
                    String roleName, int roleLevel, float price, int radio,
                    SQResultListener listener) {
        Log.i(TAG, "pay " + orderId + " " + productName + " " + price);
        if (sPaid)
            listener.onSuccess(new Bundle());
        else
            listener.onFailture(-1, "unpaid");
    }

    public void creatRoleInfo(HashMap<String, String> params) {
        Log.i(TAG, "creatRoleInfo " + params);
    }

    public void submitRoleInfo(HashMap<String, String> params) {
        Log.i(TAG, "submitRoleInfo " + params);
    }

    public void upgradeRoleInfo(HashMap<String, String> params) {
        Log.i(TAG, "upgradeRoleInfo " + params);
    }

    public void showExitDailog(Activity activity, final SQResultListener listener) {
        Log.i(TAG, "showExitDailog");
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSuccess(new Bundle());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFailture(0, "cancel");
                    }
                })
                .show();
    }

    public void showUAgreement(Activity activity) {
        Log.i(TAG, "showUAgreement");
        new AlertDialog.Builder(activity)
                .setMessage("User agreement")
                .setPositiveButton("OK", null)
                .show();
    }

    public void performFeature(Activity activity, String type, String data, SQResultListener listener) {
        Log.i(TAG, "performFeature " + type + " " + data);
        if (listener != null)
            listener.onSuccess(new Bundle());
    }

    public void share(ShareMessage message, SQResultListener listener) {
        Log.i(TAG, "share " + message.getPlatform());
        if (message.getShareMessage() != null && message.getShareMessage().getBitmap() != null)
            listener.onSuccess(new Bundle());
        else
            listener.onFailture(-1, "no image");
    }

    public Resources getResources(Resources resources) {
        return resources;
    }

    public ClassLoader getClassLoader(ClassLoader classLoader) {
        return classLoader;
    }

    public void startActivity(Intent intent) {
        Log.i(TAG, "startActivity " + intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        Log.i(TAG, "startActivityForResult " + intent + " " + requestCode);
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged " + newConfig.orientation);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged " + hasFocus);
    }
}
