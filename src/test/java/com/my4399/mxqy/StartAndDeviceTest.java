/*
 * Tests of what the activity does at start and of its device-information calls. onCreate is
 * expected to start TimeService and to log a key hash of the package signature. Each get method is
 * expected to answer Unity with one Receive line, and getApiMemory to report a process it cannot
 * find. GetSDKName and InitSDK_tw are expected to follow the channelId in the app's metadata.
 */
package com.my4399.mxqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.util.DisplayMetrics;

import com.my4399.mxqy.service.TimeService;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartAndDeviceTest extends AppTestCase {

	@Test
	public void onCreateStartsTimeServiceAndLogsKeyHash() throws Exception {
		// The activity built in startApp has already asked for the service, so the first started
		// service is the one checked.
		assertEquals(TimeService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		byte[] certificate = { 1, 2, 3, 4 };
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.my4399.mxqy");
		// The signature is set before a second activity is built, so that its onCreate hashes
		// these four bytes; the log is cleared so that the first Debug entry comes from that
		// build.
		info.signatures = new Signature[] { new Signature(certificate) };
		ShadowLog.clear();
		Robolectric.buildActivity(GetAndroidInformationAcitity.class).setup();
		// The expected hash is the SHA-1 of the certificate bytes in standard Base64, placed after
		// Keyhash_ and the package name.
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
		assertEquals("Keyhash_com.my4399.mxqy:" + hash, ShadowLog.getLogsForTag("Debug").get(0).msg);
	}

	@Test
	public void deviceInformationAnswersUnity() throws Exception {
		activity.getDeviceID();
		activity.getIMSI();
		activity.getOperator();
		activity.getNetWorkType();
		activity.getMacAddress();
		activity.getWeithAndHeight();
		activity.getMemory();
		activity.getOSVersion();
		activity.getPhoneBrand();
		activity.getPhoneType();
		activity.getOSName();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The first six answers are checked in order with their text; here the ID, IMSI, operator
		// and network type come back empty, and the size is width*height from the display metrics.
		assertTrue(printed().contains("UnitySendMessage(driver, ReceiveDeviceID, )\n"
				+ "UnitySendMessage(driver, ReceiveIMSI, )\n"
				+ "UnitySendMessage(driver, ReceiveOperator, )\n"
				+ "UnitySendMessage(driver, ReceiveNetWorkType, )\n"
				+ "UnitySendMessage(driver, ReceiveMacAddress, 02:00:00:00:00:00)\n"
				+ "UnitySendMessage(driver, ReceiveWeithAndHeight, " + dm.widthPixels + "*" + dm.heightPixels + ")\n"));
		// Memory is awaited because it may be answered later than the others, and it must be a
		// number followed by kB, MB or GB.
		assertTrue(await("ReceiveMemory").matches(".*ReceiveMemory, [0-9.,]+ [kMG]B\\)"));
		// The last four answers are expected to end the output, with Build's release, brand and
		// model values and the fixed name android.
		assertTrue(printed().endsWith("UnitySendMessage(driver, ReceiveOSVersion, " + Build.VERSION.RELEASE + ")\n"
				+ "UnitySendMessage(driver, ReceivePhoneBrand, " + Build.BRAND + ")\n"
				+ "UnitySendMessage(driver, ReceivePhoneType, " + Build.MODEL + ")\n"
				+ "UnitySendMessage(driver, ReceiveOSName, android)\n"));
	}

	@Test
	public void memoryOfAMissingProcessIsNotFound() {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
		other.processName = "com.mxqy.sy870";
		// When the only running process has another name, getApiMemory is expected to answer "not
		// find".
		shadowOf(am).setProcesses(Collections.singletonList(other));
		assertEquals("not find", activity.getApiMemory(activity));
	}

	@Test
	public void sdkNameAndShowMCFollowTheChannel() throws Exception {
		activity.GetSDKName();
		activity.InitSDK_tw();
		// With the default metadata the SDK name is google_play and isShowMC is false; setting
		// channelId to channel_99 gives an empty name and isShowMC true.
		await("SetSDKName, google_play)");
		assertFalse(activity.isShowMC);

		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.my4399.mxqy")
				.applicationInfo.metaData.putString("com.welvaren.channelId", "channel_99");
		activity.GetSDKName();
		activity.InitSDK_tw();
		await("SetSDKName, )");
		assertTrue(activity.isShowMC);
	}
}
