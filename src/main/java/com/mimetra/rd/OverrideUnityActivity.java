/*
 * Hosts a UnityPlayer in a plain Activity: showUnityView builds the player on demand, and from
 * then on every lifecycle, memory, configuration, focus and input callback is forwarded to it.
 * Until that call, each forwarding method finds mUnityPlayer null and does nothing, and the input
 * handlers return false. mFirstFocus keeps the latest window focus so that a player built after
 * focus arrived still learns it has focus. Subclasses can rewrite the Unity command line through
 * updateUnityCommandLineArguments before the player is built.
 */
package com.mimetra.rd;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class OverrideUnityActivity extends Activity implements IUnityPlayerLifecycleEvents
{
    private static String TAG = OverrideUnityActivity.class.getSimpleName();
    /**
     * Latest focus state from onWindowFocusChanged, kept so showUnityView can replay it to a
     * player built later.
     */
    private boolean mFirstFocus = false;
    private boolean mShowUnity = false;
    protected UnityPlayer mUnityPlayer;
    
    // Setup activity window
    @Override protected void onCreate (Bundle savedInstanceState)
    {
    	// Must come before super.onCreate and any setContentView, because window features can only
    	// be requested before content is added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    }

    protected void showUnityView()
    {
    	// Only the first call builds and attaches a player; later calls fall through and do
    	// nothing.
    	if ( mUnityPlayer == null )
    	{
	        mShowUnity = true;
	        Log.d(TAG, "showUnityView");
	        // The "unity" extra is read, passed through the subclass hook and written back, so the
	        // rewritten value is in the intent before the player is constructed.
	        String rCommands = this.getIntent().getStringExtra("unity");
            rCommands = this.updateUnityCommandLineArguments(rCommands);
            this.getIntent().putExtra("unity", rCommands);
            mUnityPlayer = new UnityPlayer(this, this);
	        setContentView(mUnityPlayer);
	        mUnityPlayer.resume();
	        mUnityPlayer.requestFocus();
	        // If the window gained focus before the player existed, onWindowFocusChanged had
	        // nothing to forward it to, so focus is replayed here.
	        if ( mFirstFocus == true )
	        {
	        	mUnityPlayer.windowFocusChanged(true);
	        	Log.d(TAG, "mFirstFocus");
	        }
	        // Clears the lock-screen flags so the Unity view neither shows over nor dismisses the
	        // keyguard.
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
     	}
    }
    
    public void onUnityPlayerQuitted ()
    {
    }
    public void onUnityPlayerUnloaded ()
    {
    	// When Unity unloads, the task is sent to the background instead of being finished, so the
    	// activity stays alive.
    	moveTaskToBack(true);
    }

    /**
     * The default hook returns the command line unchanged, which is null when the intent has no
     * "unity" extra.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Replace the stored intent so later reads see the one caught here.
        setIntent(intent);
        if (mUnityPlayer != null )
        	mUnityPlayer.newIntent(intent);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
    	if (mUnityPlayer != null) 
    		mUnityPlayer.destroy();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onStop()
    {
    	super.onStop();
    	if (mUnityPlayer != null)
    		mUnityPlayer.onStop();
    }

    // Resume Unity
    @Override protected void onStart()
    {
    	super.onStart();
    	if (mUnityPlayer != null)
    		mUnityPlayer.onStart();
    }
    
    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
    	if (mUnityPlayer != null) 
    		mUnityPlayer.onPause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
    	if (mUnityPlayer != null)
    		mUnityPlayer.onResume();
    }

    // Low Memory Unity
    @Override public void onLowMemory()
    {
        super.onLowMemory();
        if (mUnityPlayer != null) mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override public void onTrimMemory(int level)
    {
	super.onTrimMemory(level);
	// Only the critical running trim level triggers lowMemory; other levels go to the superclass
	// only.
	if(level == TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer != null)
	{
	    mUnityPlayer.lowMemory();
	}
    }

    // Pass configuration changes on to Unity.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null) mUnityPlayer.configurationChanged(newConfig);
    }
	
    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null) mUnityPlayer.windowFocusChanged(hasFocus);
        // Stored even when no player exists yet, so that showUnityView can replay it.
        mFirstFocus = hasFocus;
    }
		
	// Inject multiple-type key events straight into Unity.
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE key events skip normal dispatch; all other key events go through
		// the view hierarchy first.
		if (mUnityPlayer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	
	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer != null ? mUnityPlayer.onKeyUp(keyCode, event) : false; }
	/**
	 * These handlers return false until the player exists, so the framework treats the event as
	 * unhandled.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer != null ? mUnityPlayer.onKeyDown(keyCode, event) : false; }
	@Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer != null ? mUnityPlayer.onTouchEvent(event) : false; }
	@Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer != null ? mUnityPlayer.onGenericMotionEvent(event) : false; }
}
