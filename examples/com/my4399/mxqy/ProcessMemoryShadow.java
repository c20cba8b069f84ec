// Part of the host: Robolectric's ActivityManager has no process memory to report and answers
// getProcessMemoryInfo with null, where a device answers one entry a process. This shadow gives
// each process the heap that this JVM has in use, as its Dalvik PSS.

package com.my4399.mxqy;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			// Used heap in KiB is total minus free bytes divided by 1024, so 64 MiB total with 16
			// MiB free gives 49152, and every pid gets that same figure.
			infos[i].dalvikPss = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
		}
		return infos;
	}
}
