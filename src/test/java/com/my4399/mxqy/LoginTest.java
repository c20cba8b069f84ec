/*
 * Robolectric tests of the login web dialog. Each test opens it through the activity's Login_tw
 * and then plays one outcome into the dialog's WebView: a redirect carrying success, denial or
 * error fields, a failed load, or a sequence of page-load callbacks. The tests then check the
 * UnitySendMessage line that was printed, the requests the server took, and the login kept in the
 * welvaren_login preferences.
 */
package com.my4399.mxqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvaren.net.Welvaren;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends AppTestCase {

	/**
	 * The preferences where the tests look for the logged-in user's token and uid.
	 */
	private SharedPreferences keptLogin() {
		return activity.getSharedPreferences("welvaren_login", Context.MODE_PRIVATE);
	}

	@Test
	public void theRedirectAnswersLoginCompleteAndSendsTheLoginEvent() throws Exception {
		activity.InitSDK_tw();
		activity.Login_tw();
		// The before-login event must reach the server before the dialog's page is inspected.
		await("log.example/activity_before_login.php");
		WebView page = UnityDriver.webDialog().findViewById(R.id.recharge_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://api.example/oauth/authorize?client_id=YOUR_CLIENT_ID"));
		UnityDriver.navigate(Welvaren.getInstance().getRedirectUrl()
				+ "?username=ann&timestamp=1700000000&signStr=abc&suid=42&targetServerId=1&verifyToken=tok");
		// The six query fields are expected back in order, joined by commas: username, timestamp,
		// signStr, suid, targetServerId and verifyToken.
		await("UnitySendMessage(driver, LoginComplete, ann,1700000000,abc,42,1,tok)");
		await("log.example/user_login.php", "\"uid\":\"42\"");
		// After a success the dialog is expected to be gone and the token kept, and no cancel is
		// expected to have been reported.
		assertNull(UnityDriver.webDialog());
		assertEquals("tok", keptLogin().getString("token", null));
		assertFalse(printed().contains("LoginCancel"));
	}

	@Test
	public void accessDeniedAndTheCloseButtonCancel() throws Exception {
		activity.Login_tw();
		UnityDriver.navigate(Welvaren.getInstance().getRedirectUrl() + "?error=access_denied");
		// An access_denied error is expected to count as a cancel with empty text, not as an
		// exception, unlike the server_busy case below.
		await("UnitySendMessage(driver, LoginCancel, )");
		activity.Login_tw();
		UnityDriver.webDialog().findViewById(R.id.webview_close).performClick();
		// The click's effect runs on the main looper before the lines are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// split gives one more piece than there are matches, so two LoginCancel lines give length
		// 3; the output ends with ", )" after the last match, so no trailing empty piece is
		// dropped.
		assertEquals(2, printed().split("LoginCancel").length - 1);
	}

	@Test
	public void anotherErrorAnswersLoginException() throws Exception {
		activity.Login_tw();
		// Here the error comes in the fragment rather than the query, and only the error text, not
		// error_code, is expected in LoginException.
		UnityDriver.navigate(Welvaren.getInstance().getRedirectUrl() + "#error=server_busy&error_code=7");
		await("UnitySendMessage(driver, LoginException, server_busy)");
	}

	@Test
	public void aFailedPageAnswersLoginError() throws Exception {
		activity.Login_tw();
		WebView page = UnityDriver.webDialog().findViewById(R.id.recharge_webview);
		// The client's error callback is called directly with code -2, and its description is what
		// LoginError is expected to carry.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "http://api.example/");
		await("UnitySendMessage(driver, LoginError, net::ERR_NAME_NOT_RESOLVED)");
	}

	@Test
	public void aLoadedPageStopsTheLoadTimeout() throws Exception {
		activity.Login_tw();
		WebView page = UnityDriver.webDialog().findViewById(R.id.recharge_webview);
		WebViewClient client = shadowOf(page).getWebViewClient();
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		// As WebView tells of a page, then of the next one: progress 100 comes before onPageFinished.
		chrome.onProgressChanged(page, 100);
		client.onPageFinished(page, "http://api.example/oauth/authorize");
		client.onPageStarted(page, "http://api.example/oauth/signup", null);
		chrome.onProgressChanged(page, 100);
		client.onPageFinished(page, "http://api.example/oauth/signup");
		// mTimer is read by reflection; a cancelled Timer throws IllegalStateException from
		// schedule, so the throw shows that the load timeout was cancelled.
		Timer timeout = ReflectionHelpers.getField(client, "mTimer");
		assertThrows(IllegalStateException.class, () -> timeout.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void changingUserAndCleaningDropTheKeptLogin() throws Exception {
		login();
		// CleanLoginData and ChangeLoginUser_tw are both expected to remove the kept uid, and
		// changing user is also expected to show the login dialog again.
		activity.CleanLoginData();
		assertNull(keptLogin().getString("uid", null));
		login();
		activity.ChangeLoginUser_tw();
		assertNull(keptLogin().getString("uid", null));
		assertTrue(UnityDriver.webDialog().isShowing());
	}
}
