/*
 * Tests of the statistics events and their signing. Each activity or WelvarenDataLog call is
 * expected to send a signed request, with its JSON data, to one page of the log server. Online
 * data is expected to stay in the ssjj_info preferences until a send succeeds. openUrl is expected
 * to return the server's answer to a wrongly signed request, and the last test walks an order from
 * getOrderId to runOrderId.
 */
package com.my4399.mxqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welvaren.datalog.WelvarenDataLog;
import com.welvaren.net.DialogError;
import com.welvaren.net.Utility;
import com.welvaren.net.WelvarenDialogListener;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

import java.net.ServerSocket;

import org.junit.Test;

public class StatisticsTest extends AppTestCase {

	@Test
	public void gameEventsReachTheLogServer() throws Exception {
		activity.InitSDK_tw();
		// The data field is JSON, so each part is matched with its quotes; channelId 11 and the
		// client id as gameId are expected from InitSDK_tw.
		await("log.example/activity_open.php", "\"channelId\":\"11\"", "\"gameId\":\"YOUR_CLIENT_ID\"");
		activity.LoginServerLog_tw("3");
		await("log.example/get_user_server_login.php", "\"serverId\":\"3\"");
		activity.CreateRoleLog_tw("Ann", "3");
		await("log.example/user_create_role.php", "\"serverId\":\"3\"", "\"roleName\":\"Ann\"");
		activity.RoleLevelLog_tw("5", "3");
		await("log.example/role_level.php", "\"serverId\":\"3\"", "\"roleLevel\":\"5\"");
	}

	@Test
	public void onlineDataIsSentAndClearedOnlyWhenTheServerTakesIt() throws Exception {
		SharedPreferences info = activity.getSharedPreferences("ssjj_info", Context.MODE_PRIVATE);
		activity.InitSDK_tw();
		activity.LoginServerLog_tw("3");
		// The first online send must carry non-empty onlineData for server 3; the loop then polls
		// for about 2 seconds (100 × 20 ms) until the kept copy is cleared.
		assertFalse(await("log.example/user_online.php", "\"serverId\":\"3\"").contains("\"onlineData\":\"\""));
		for (int i = 0; i < 100 && !info.getString("onlineData", "").isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals("", info.getString("onlineData", ""));

		// After release() the timers start again, and a send that fails keeps the data.
		WelvarenDataLog.getInstance(activity, "").release();
		String proxyPort = System.getProperty("http.proxyPort");
		// The socket is closed at the end of the try, so nothing listens on its port and every
		// proxied request fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			activity.LoginServerLog_tw("3");
			Thread.sleep(3000);
		} finally {
			// The proxy port is restored even if the wait fails, because later tests use the same
			// server.
			System.setProperty("http.proxyPort", proxyPort);
		}
		// After three seconds of failing sends, the online data is expected to be kept.
		assertNotEquals("", info.getString("onlineData", ""));
	}

	@Test
	public void aWrongFlagIsRefused() throws Exception {
		WelvarenParameters params = new WelvarenParameters();
		params.add("time", "1");
		// The flag is the MD5 of data and time alone, "{}1", without the server's key, so the
		// server answers -2 and openUrl is expected to return that text.
		params.add("flag", Utility.md5("{}1"));
		params.add("data", "{}");
		assertEquals("-2", Utility.openUrl(activity, "http://log.example/user_login.php", "GET", params, null));
	}

	@Test
	public void everyOtherCallReachesItsPage() throws Exception {
		// The second argument, 7, is expected as gameId in the before-login event.
		WelvarenDataLog log = WelvarenDataLog.getInstance(activity, "7");
		log.loginGameLog("42");
		await("log.example/user_login.php", "\"uid\":\"42\"");
		log.activityBeforeLoginLog();
		await("log.example/activity_before_login.php", "\"gameId\":\"7\"");
		WelvarenParameters union = new WelvarenParameters();
		union.add("aid", "a1");
		union.add("utm_campaign", "spring");
		// Union parameters are expected to be copied into the activity_open data along with
		// eventId 1.
		log.activityReceiveLog(activity, union);
		await("log.example/activity_open.php", "\"eventId\":\"1\"", "\"aid\":\"a1\"", "\"utm_campaign\":\"spring\"");
		log.downloadActiveLog();
		await("log.example/download_activity.php");
		log.downloadActiveSmallLog();
		await("log.example/download_activity_small.php");

		final Bundle order = new Bundle();
		// The completion bundle gives the order id that runOrderId pays, and the server prints
		// paid only for an id its /order/ page recorded.
		log.getOrderId("2", "0", "30", "gold", "1", "0", "42", "ann", "0", "3", new WelvarenDialogListener() {
			public void onComplete(Bundle values) {
				order.putAll(values);
			}

			public void onError(DialogError e) {
			}

			public void onCancel() {
			}

			public void onWelvarenException(WelvarenException e) {
			}
		});
		await("api.example/order/", "rmbCount=30", "goodsId=gold", "uid=42");
		log.runOrderId(order.getString("orderId"));
		await("order " + order.getString("orderId") + " paid");
	}
}
