/*
 * Base for plugins: it tracks the hosting SyteLixPluginActivity in parentActivity and supplies
 * empty default callbacks for subclasses to override.
 */
package com.sytelix.android;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

abstract public class SyteLixPluginBase 
{
	protected SyteLixPluginActivity parentActivity = null;
	
	public void attachPlugin(Activity activity)
	{
		// Detaches from any current host first, so this method never leaves the plugin registered
		// with two activities at once.
		if (parentActivity != null)detachPlugin();
		// Activities that are not SyteLixPluginActivity are ignored and the plugin stays detached.
		if (activity instanceof SyteLixPluginActivity)
		{
			((SyteLixPluginActivity)activity).attachPlugin(this); //this will call onPluginAttached, which sets the right parentActivity
		}
	}
	
	public void detachPlugin()
	{
		if (parentActivity != null)
		{
			parentActivity.detachPlugin(this);
		}
	}
	
	public void onPluginAttached(Activity activity)
	{
		// Other activity types leave parentActivity null, so detachPlugin then does nothing.
		if (activity instanceof SyteLixPluginActivity) parentActivity = (SyteLixPluginActivity) activity;
	}
	
	public void onPluginDetached()
	{
		parentActivity = null;
	}
	
	
	public void onStart() { }
	public void onRestart() { }
	public void onResume() {  }
	public void onPause() 
	{
	}
	public void onStop() {  }
	public void onDestroy()
	{
	}
	
	public void onNewIntent (Intent intent) { }
	/**
	 * The default of false leaves the key to later plugins and the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)  { }
	
}
