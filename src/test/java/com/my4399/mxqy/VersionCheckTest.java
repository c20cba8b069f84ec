/*
 * Tests of the version check that InitSDK_tw starts. The server's newest version and force flag
 * are set through system properties. Each test checks which answer reaches Unity, pressing the
 * alert dialog's buttons where one is shown: no new version, an update declined, an update
 * downloaded and installed, no external storage, an unreadable answer, or no network.
 */
package com.my4399.mxqy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class VersionCheckTest extends AppTestCase {

	@After
	public void noNewerVersion() {
		// The properties are JVM-wide, so they are cleared after each test, or later tests would
		// see an update.
		System.clearProperty("newestVersion");
		System.clearProperty("forceUpdate");
	}

	/** Starts the SDK, which checks the version, with the server's newest version set so. */
	private void checkAgainst(String newestVersion, boolean force) throws InterruptedException {
		System.setProperty("newestVersion", newestVersion);
		System.setProperty("forceUpdate", String.valueOf(force));
		activity.InitSDK_tw();
		// The request is expected to carry the client id and channel_11.
		await("api.example/version/", "client_id=YOUR_CLIENT_ID", "channelId=channel_11");
	}

	private void press(int button) throws InterruptedException {
		// The dialog can only appear after the server has answered, so this waits for it.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void noNewerVersionAnswersNotNewVersion() throws Exception {
		// Newest version 1 is expected to be no newer than the installed one.
		checkAgainst("1", false);
		await("UnitySendMessage(driver, NotNewVersion, )");
	}

	@Test
	public void aNormalUpdateDeclinedOrDownloaded() throws Exception {
		checkAgainst("2", false);
		press(DialogInterface.BUTTON_NEGATIVE);
		await("UnitySendMessage(driver, CancelNormalUpdate, )");

		// Storage is mounted for the second round, and the old dialog is dropped so that press
		// waits for the new one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlertDialog.reset();
		activity.InitSDK_tw();
		press(DialogInterface.BUTTON_POSITIVE);
		await("UnitySendMessage(driver, NormalUpdateLoading, )");
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The file in the install intent is expected to hold the server's download body for
		// version 2.
		assertEquals("APK of version 2", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void aForcedUpdateDeclinedAnswersCancelForceUpdate() throws Exception {
		checkAgainst("2", true);
		press(DialogInterface.BUTTON_NEGATIVE);
		await("UnitySendMessage(driver, CancelForceUpdate, )");
	}

	@Test
	public void anUpdateWithoutExternalStorageAnswersNotSDCard() throws Exception {
		// The storage state is set before the check, so the positive button finds it removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		checkAgainst("2", true);
		press(DialogInterface.BUTTON_POSITIVE);
		await("UnitySendMessage(driver, NotSDCard, )");
	}

	@Test
	public void anUnreadableAnswerAnswersCheckVersionFailure() throws Exception {
		// A non-numeric version makes the answer invalid JSON, {"versionCode":two,...}, which is
		// expected to give CheckVersionFailure.
		checkAgainst("two", false);
		await("UnitySendMessage(driver, CheckVersionFailure, )");
	}

	@Test
	public void noNetworkAnswersNetWorkError() throws Exception {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.InitSDK_tw();
		await("UnitySendMessage(driver, NetWorkError, )");
	}
}
