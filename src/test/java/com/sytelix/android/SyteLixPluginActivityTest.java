/*
 * Robolectric tests that drive SyteLixPluginActivity through its lifecycle and check three
 * behaviours: asking for dangerous permissions that are not yet granted, forwarding the lifecycle,
 * intent, result and key callbacks to the attached plug-ins in attach order, and bringing back the
 * immersive UI flags some time after a volume key. RecordingPlugin logs every forwarded call into
 * the shared calls list, which the order test compares as a single string.
 */
package com.sytelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** SyteLixPluginActivity's jobs, through the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class SyteLixPluginActivityTest {
	/**
	 * JUnit creates a new test instance for each test method, so this list starts empty in every
	 * test.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * An inner class so that it can append to calls; consumesKeys sets what onKeyDown returns.
	 */
	private class RecordingPlugin extends SyteLixPluginBase {
		private final String name;
		private final boolean consumesKeys;

		RecordingPlugin(String name, boolean consumesKeys) {
			this.name = name;
			this.consumesKeys = consumesKeys;
		}

		@Override public void onStart() { calls.add(name + " start"); }
		@Override public void onRestart() { calls.add(name + " restart"); }
		@Override public void onResume() { calls.add(name + " resume"); }
		@Override public void onPause() { calls.add(name + " pause"); }
		@Override public void onStop() { calls.add(name + " stop"); }
		@Override public void onDestroy() { calls.add(name + " destroy"); }
		@Override public void onNewIntent(Intent intent) { calls.add(name + " intent " + intent.getAction()); }
		@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add(name + " result " + requestCode); }
		@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
			calls.add(name + " key " + keyCode);
			return consumesKeys;
		}
	}

	/**
	 * Registers the protection level of a permission with the package manager shadow, so that the
	 * activity can read it when choosing what to request.
	 */
	private static void protectionLevel(String permission, int level) {
		PermissionInfo info = new PermissionInfo();
		info.name = permission;
		info.protectionLevel = level;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
	}

	@Test
	public void asksForUngrantedDangerousPermissions() {
		// Bluetooth and NFC are registered as normal, which leaves coarse location as the only
		// permission the activity should ask for.
		protectionLevel(Manifest.permission.BLUETOOTH, PermissionInfo.PROTECTION_NORMAL);
		protectionLevel(Manifest.permission.BLUETOOTH_ADMIN, PermissionInfo.PROTECTION_NORMAL);
		protectionLevel(Manifest.permission.NFC, PermissionInfo.PROTECTION_NORMAL);
		// Declared dangerous|instant by the platform.
		protectionLevel(Manifest.permission.ACCESS_COARSE_LOCATION,
				PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT);
		SyteLixPluginActivity activity = Robolectric.buildActivity(SyteLixPluginActivity.class).setup().get();
		assertTrue(activity.waitingForPermissions);
		ShadowActivity shadow = shadowOf(activity);
		// The request is recorded as an activity started for a result, so the test can deliver the
		// answer with receiveResult.
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(9613, request.requestCode);
		assertEquals(1, activity.getFragmentManager().getFragments().size());

		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		// The main looper is idled so that any work posted by the result runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.waitingForPermissions);
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// With location granted, a new activity has nothing to ask for, even after only create.
		activity = Robolectric.buildActivity(SyteLixPluginActivity.class).create().get();
		assertFalse(activity.waitingForPermissions);
	}

	@Test
	public void forwardsCallbacksToAttachedPluginsInOrder() {
		ActivityController<SyteLixPluginActivity> controller = Robolectric.buildActivity(SyteLixPluginActivity.class).setup();
		SyteLixPluginActivity activity = controller.get();
		RecordingPlugin first = new RecordingPlugin("first", false);
		RecordingPlugin second = new RecordingPlugin("second", true);
		RecordingPlugin detached = new RecordingPlugin("detached", false);
		first.attachPlugin(activity);
		second.attachPlugin(activity);
		detached.attachPlugin(activity);
		// The detached plug-in must receive nothing, so none of its entries may appear in calls.
		detached.detachPlugin();

		// The restart step also brings onStart before onResume, which is why the expected list has
		// start between restart and resume.
		controller.pause().stop().restart().resume();
		activity.onNewIntent(new Intent("tag"));
		activity.onActivityResult(7, Activity.RESULT_OK, null);
		// first returns false and second returns true, and the activity answers true; both
		// plug-ins still receive the key.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		controller.destroy();
		// KEYCODE_A is 29; every event reaches first and then second, in attach order.
		assertEquals("[first pause, second pause, first stop, second stop, first restart, second restart, "
				+ "first start, second start, first resume, second resume, first intent tag, second intent tag, "
				+ "first result 7, second result 7, first key 29, second key 29, first destroy, second destroy]",
				calls.toString());
	}

	@Test
	public void keepsImmersiveModeAfterVolumeKeys() {
		SyteLixPluginActivity activity = Robolectric.buildActivity(SyteLixPluginActivity.class).setup().get();
		// After setup, the content view carries the immersive flag value that the decor view is
		// expected to get back later.
		assertEquals(0x1706, activity.findViewById(android.R.id.content).getSystemUiVisibility());

		View decor = activity.getWindow().getDecorView();
		// The flags are cleared by hand, so only the activity's delayed restore can bring them
		// back.
		decor.setSystemUiVisibility(0);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The restore runs 500 ms after the key: at 499 ms nothing has changed yet, and one more
		// millisecond runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(0, decor.getSystemUiVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(0x1706, decor.getSystemUiVisibility());
	}
}
