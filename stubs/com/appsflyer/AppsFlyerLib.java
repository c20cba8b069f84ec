// Stand-in for AppsFlyer's ad-attribution library, whose old static event call is not served: it
// logs the event instead of sending it.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i("AppsFlyer", "event " + eventName + " = " + eventValue);
	}
}
