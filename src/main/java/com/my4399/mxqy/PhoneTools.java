/*
 * Static readers of device facts for Unity, each returning a String, with Android's null turned
 * into "" by orEmpty. The operator name and network type come from Utility, and the telephony and
 * Wi-Fi values come from the system services of the given context. The screen comes back as
 * width*height, such as 1080*1920.
 */
package com.my4399.mxqy;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.welvaren.net.Utility;

/**
 * The device information that Unity asks the activity for, read from Android; "" where Android
 * gives none.
 */
public class PhoneTools {

	public static String getDeviceID(Context context) {
		return orEmpty(telephony(context).getDeviceId());
	}

	public static String getIMSI(Context context) {
		return orEmpty(telephony(context).getSubscriberId());
	}

	public static String getOperator(Context context) {
		return Utility.getMno(context);
	}

	public static String getNetWorkType(Context context) {
		return Utility.getNM(context);
	}

	public static String getMacAddress(Context context) {
		// WIFI_SERVICE is asked of the application context, not of the context passed in.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// A missing connection info also gives "".
		return info == null ? "" : orEmpty(info.getMacAddress());
	}

	/** The screen as WIDTH*HEIGHT in pixels. */
	public static String getWeithAndHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The values follow the current orientation, so the same screen gives 1080*1920 upright
		// and 1920*1080 on its side.
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getOSVersion() {
		return orEmpty(Build.VERSION.RELEASE);
	}

	public static String getPhoneBrand() {
		return orEmpty(Build.BRAND);
	}

	/** The phone's model. */
	public static String getPhoneType() {
		return orEmpty(Build.MODEL);
	}

	public static String getOSName() {
		return "android";
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}
}
