// Stand-in for Unity's UnityPlayer: the activity that hosts the player, and the message call into
// Unity's scripts, which here prints one line instead of reaching a Unity object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String text) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + text + ")");
	}
}
