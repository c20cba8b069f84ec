/*
 * Log.d output behind a switch that Welvaren.init sets; it stays off until then.
 */
package com.welvaren.net;

import android.util.Log;

/**
 * The SDK's debug output, on only when Welvaren.init is given debug mode.
 */
public class DebugUtil {
	static boolean enabled = false;

	public static void debug(String tag, String text) {
		if (enabled) {
			Log.d(tag, text);
		}
	}
}
