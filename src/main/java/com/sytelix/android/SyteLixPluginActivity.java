/*
 * Activity that hosts a list of plugins and forwards lifecycle, new-intent, key and
 * activity-result callbacks to each of them in list order. onCreate also starts a runtime request
 * for the app's dangerous permissions that are not yet granted. It does this through a fragment
 * with no container, and records in waitingForPermissions whether that request is still pending.
 * Plugins join through attachPlugin, which adds them before calling onPluginAttached, and leave
 * through detachPlugin, which calls onPluginDetached before removing them.
 */
package com.sytelix.android;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.sytelix.calmobb.CalmOBBActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SyteLixPluginActivity extends CalmOBBActivity 
{
	private final static String TAG = "SyteLixPluginActivity";
	
	/**
	 * Attachment order sets the order of every forwarded callback; a plugin attached twice sits in
	 * the list twice, receives each callback twice, and detachPlugin removes only its first entry.
	 */
	private List<SyteLixPluginBase> plugins = new ArrayList<SyteLixPluginBase>();
	
	public void attachPlugin(SyteLixPluginBase pluginBase)
	{
		if (pluginBase != null)
		{
			plugins.add(pluginBase);
			pluginBase.onPluginAttached(this);
		}
	}
	
	public void detachPlugin(SyteLixPluginBase pluginBase)
	{
		if (pluginBase != null)
		{
			pluginBase.onPluginDetached();
			plugins.remove(pluginBase);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG,"OnCreate");
		super.onCreate(savedInstanceState);
		
		// Set before the call because every path in askForDangerousPermissions that has nothing to
		// request clears it again synchronously; only the fragment path leaves it true until the
		// result arrives.
		waitingForPermissions = true;
		askForDangerousPermissions();
		
		attachPlugin(new HideNavMenuPlugin());
	}
	  
	@Override
	public void onStart() 
	{
		super.onStart();
		for(int i=0;i<plugins.size();i++)plugins.get(i).onStart();
	}
	
	@Override
	public void onRestart() 
	{ 
		super.onRestart(); 
		for(int i=0;i<plugins.size();i++)plugins.get(i).onRestart();
	}

	@Override
	public void onResume() 
	{
	  super.onResume();
	  for(int i=0;i<plugins.size();i++)plugins.get(i).onResume();
	}
	
	@Override
	public void onPause() 
	{ 
		super.onPause(); 
		for(int i=0;i<plugins.size();i++)plugins.get(i).onPause();
	}
	
	@Override
	public void onStop() 
	{ 
		super.onStop(); 
		for(int i=0;i<plugins.size();i++)plugins.get(i).onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		Log.d(TAG,"onDestroy");
		// Plugins receive onDestroy before the superclass tears down, whereas for start, restart,
		// resume, pause and stop the superclass runs first.
		for(int i=0;i<plugins.size();i++)plugins.get(i).onDestroy();
		super.onDestroy(); 
	}
	
	@Override
	public void onNewIntent (Intent intent)
	{
		// setIntent runs first, so any getIntent call made by plugins or the superclass during
		// this callback returns the new intent.
		setIntent(intent);
		for(int i=0;i<plugins.size();i++)plugins.get(i).onNewIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean cancel = false;
		// The first plugin that returns true consumes the key, and later plugins and
		// super.onKeyDown are skipped.
		for(int i=0;i<plugins.size();i++)
		{
			if (plugins.get(i).onKeyDown(keyCode, event))
			{
				cancel = true;
				break;
			}
		}
		return (cancel ? true : super.onKeyDown(keyCode, event));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		for(int i=0;i<plugins.size();i++)plugins.get(i).onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//fields for askForDangerousPermissions()
	boolean waitingForPermissions;
	public void askForDangerousPermissions() 
	{
		// Runtime permission requests exist only from API 23; below that, manifest permissions are
		// granted at install, so nothing is pending.
		if (Build.VERSION.SDK_INT < 23) {
	        waitingForPermissions = false;
	    } else {
	        try {
	            final PackageManager manager = this.getPackageManager();
	            final PackageInfo info = manager.getPackageInfo(
	            	    this.getPackageName(), PackageManager.GET_PERMISSIONS);
	            // requestedPermissions is null when the manifest requests no permissions.
	            if (info.requestedPermissions == null) {
	                waitingForPermissions = false;
	            }else {
	            	final List<String> neededPermissions = new LinkedList<String>();
	            	for(String permission : info.requestedPermissions) {
	            		// Only permissions whose base level is dangerous need a runtime request;
	            		// others are granted at install. Flag bits above the base level are masked off.
	            		if ((manager.getPermissionInfo(permission, PackageManager.GET_META_DATA).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS){
	            			if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
	            				neededPermissions.add(permission);
	            			}
	            		}
	            	}
	            	if (neededPermissions.isEmpty()) {
	            		waitingForPermissions = false;
	            	}else {
	            		final FragmentManager fragmentManager = this.getFragmentManager();
	            		// Fragment with no view, added under container id 0, that exists only to
	            		// call requestPermissions once it has started and to receive the result.
	            		Fragment fragment = new Fragment() {
	            			@Override
	            			@TargetApi(23)
	            			public void onStart() {
	            				super.onStart();
	            				// 9613 is the request code that onRequestPermissionsResult below
	            				// matches.
	            				requestPermissions(neededPermissions.toArray(new String[0]), 9613);
	            			}

	            			@Override
	            			@TargetApi(23)
	            			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
	            				// The fragment removes itself and clears the flag whatever the
	            				// grant results are, so a denial ends the wait the same way a
	            				// grant does.
	            				if (requestCode == 9613) {
	            					FragmentTransaction transaction = fragmentManager.beginTransaction();
	            					transaction.remove(this);
	            					transaction.commit();
	            					waitingForPermissions = false;
	            				}
	            			} 
	            		};
        				FragmentTransaction transaction = fragmentManager.beginTransaction();
        				transaction.add(0, fragment);
        				transaction.commit();
	            	}
	            }
	        }catch (Exception ex) {
	            Log.w(TAG, String.format("Unable to request permission: %s", ex.getMessage()));
	            waitingForPermissions = false;
	        }
		}
		
	}

}
