/*
 * Entry activity that opens RDMainUnityActivity when it is created and again whenever it receives
 * an intent carrying the reload extra. A static field exposes the live instance. loadUnity and
 * reloadUnity both bring an existing Unity activity to the front without an animation; reloadUnity
 * also adds the reload extra.
 */
package com.mimetra.rd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RDMainActivity extends Activity
{
    public static RDMainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i("MainActivity", "onCreate");
        // Set before super.onCreate and cleared in onDestroy.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rd_activity_main);
        loadUnity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only the presence of the reload extra is checked, not its value.
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().containsKey(RDActivityConstants.EXTRAS_UNITY_RELOAD)) {
            loadUnity();
        }
    }

    public void loadUnity() {
        Intent intent = new Intent(this, RDMainUnityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void reloadUnity() {
        Intent intent = new Intent(RDMainActivity.this, RDMainUnityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(RDActivityConstants.EXTRAS_UNITY_RELOAD, true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The empty override makes the back key do nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // Back Key
    }
}
