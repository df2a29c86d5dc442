/*
 * Stand-in for Unity's engine class, which the game supplies at run time. It keeps only the one
 * member the plug-ins call: each message is written to android.util.Log under the tag "Unity" as
 * "gameObject method message", where the example and the tests read it back.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i(TAG, gameObject + " " + methodName + " " + message);
	}
}
