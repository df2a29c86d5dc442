/*
 * Keeps the activity's content in a system UI visibility mode, which the log calls immersive mode,
 * and reapplies it after volume key presses. onResume sets one of two flag values on the content
 * view, chosen by API level. onKeyDown schedules the matching Runnable through mHandler 500 ms
 * later, and that Runnable sets the same value on the window's decor view. Every path uses
 * myActivity, which only onPluginAttached sets, so the plugin must be attached before these
 * callbacks run.
 */
package com.sytelix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class HideNavMenuPlugin extends SyteLixPluginBase 
{
	private final static String TAG = "HideNavMenu";
	private Activity myActivity = null;
	/**
	 * Built together with the plugin, so its Runnables run on the looper of the constructing
	 * thread; the activity builds this plugin inside onCreate.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onPluginAttached(Activity activity)
	{
		super.onPluginAttached(activity);
		// Kept even when the activity is not a SyteLixPluginActivity, because only findViewById and
		// getWindow are needed.
		myActivity = activity;
	}
	
	@Override
	public void onResume() 
	{
		// Below API 14 nothing is set, and onKeyDown schedules nothing either.
		if (android.os.Build.VERSION.SDK_INT >= 19)
		{
			Log.i(TAG, "Setting immersive mode.");
			myActivity.findViewById(android.R.id.content).setSystemUiVisibility(0x00001706);
		}
		else if (android.os.Build.VERSION.SDK_INT >= 14)
		{
			Log.i(TAG, "Setting immersive mode.");
			myActivity.findViewById(android.R.id.content).setSystemUiVisibility(0x00000706);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (android.os.Build.VERSION.SDK_INT >= 19)
		{
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) mHandler.postDelayed(resetImmersive19, 500);
		}
		else if (android.os.Build.VERSION.SDK_INT >= 14)
		{
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) mHandler.postDelayed(resetImmersive14, 500);
		}
		// Always false, so the key is never consumed here and the activity still hands it to later
		// plugins and its superclass.
		return false;
	}
	
	@SuppressLint("NewApi")
	private Runnable resetImmersive19 = new Runnable()
	{
		@Override
		public void run() 
		{
			Log.i(TAG, "Setting immersive mode.");
			myActivity.getWindow().getDecorView().setSystemUiVisibility(0x00001706);
		}
	};
	
	@SuppressLint("NewApi")
	private Runnable resetImmersive14 = new Runnable()
	{
		@Override
		public void run() 
		{
			Log.i(TAG, "Setting immersive mode.");
			myActivity.getWindow().getDecorView().setSystemUiVisibility(0x00000706);
		}
	};

}
