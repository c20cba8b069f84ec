/*
 * Tests of the recharge path after a login. PayNew_tw is expected to record an order and ask the
 * server for a pay page, which the web dialog then loads. A redirect to the SDK's redirect URL
 * then ends the flow in Google Play billing, in a PayFail_tw message, or in a closed dialog with
 * the login dropped. reCharge with a trade the server refuses and PayOld's fixed trade are tested
 * too.
 */
package com.my4399.mxqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.welvaren.entity.WelvarenTradeInfo;
import com.welvaren.net.SsjjPurchaseCallBackListener;
import com.welvaren.net.Welvaren;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import playbilling.GooglePlayBilling;

public class RechargeTest extends AppTestCase {

	/** Waits until the web dialog loads a page that starts with prefix, and returns its URL. */
	private static String awaitPage(String prefix) throws InterruptedException {
		// page gives an empty string while nothing is loaded, so startsWith stays false and the
		// wait goes on.
		until(() -> page().startsWith(prefix));
		return page();
	}

	private static String page() {
		String url = shadowOf((WebView) UnityDriver.webDialog().findViewById(R.id.recharge_webview)).getLastLoadedUrl();
		return url == null ? "" : url;
	}

	@Test
	public void aPaidRechargeGoesOnToGooglePlay() throws Exception {
		login();
		activity.PayNew_tw("1", 30, "gold_30");
		// The order is expected to carry uid 42 and nickname ann from login, and rmbCount 30 from
		// the call.
		await("api.example/order/", "uid=42", "nickname=ann", "rmbCount=30", "serverId=1", "roleLevel=2");
		String billing = await("POST api.example/pay/", "serverId=1", "callbackInfo=gold_30", "roleLevel=2", "money=30",
				"productName=元宝", "token=tok", "isShowMC=false");
		// The order id is cut out of the printed request line: the map prints as {key=value, ...},
		// so the regex keeps what follows orderId= up to the next comma.
		String orderId = billing.replaceAll(".*orderId=([^,]*),.*", "$1");
		assertEquals("http://api.example/pay/page?orderId=" + orderId, awaitPage("http://api.example/pay/page"));

		UnityDriver.navigate(Welvaren.getInstance().getRedirectUrl() + "?orderId=" + orderId);
		// Returning with the order id is expected to start billing for gold_30, which is unpaid by
		// default, and to show a toast naming it.
		await("GooglePlayBilling: gold_30 unpaid");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("gold_30"));
		// The paid flag is static, so the finally resets it for the tests that follow.
		GooglePlayBilling.setPaid(true);
		try {
			Welvaren.getInstance().purchaseByGoogleWallet(activity, "gold_30");
			// The server prints this only for an id its /order/ page recorded earlier.
			await("SdkServer: order " + orderId + " paid");
		} finally {
			GooglePlayBilling.setPaid(false);
		}
	}

	@Test
	public void anErrorRedirectAnswersPayFail() throws Exception {
		login();
		activity.PayNew_tw("1", 30, "gold_30");
		awaitPage("http://api.example/pay/page");
		UnityDriver.navigate(Welvaren.getInstance().getRedirectUrl() + "?error=card_declined");
		await("UnitySendMessage(driver, PayFail_tw, card_declined)");
	}

	@Test
	public void anExpiredLoginClosesTheDialogAndIsDropped() throws Exception {
		login();
		// Only the token is removed while the uid stays, so the next payment is expected to fail
		// with the expired-login message, close the dialog and drop the uid too.
		activity.getSharedPreferences("welvaren_login", Context.MODE_PRIVATE).edit().remove("token").commit();
		activity.PayNew_tw("1", 30, "gold_30");
		await("UnitySendMessage(driver, PayFail_tw, 登錄已過期，請重新登錄)");
		assertNull(UnityDriver.webDialog());
		assertNull(activity.getSharedPreferences("welvaren_login", Context.MODE_PRIVATE).getString("uid", null));
	}

	@Test
	public void aRefusedTradeShowsItsReason() throws Exception {
		login();
		WelvarenTradeInfo trade = new WelvarenTradeInfo();
		trade.serverId = "1";
		trade.money = "30";
		// The trade has serverId and money but no product name, so the server answers code 1 with
		// its reason text, which the test waits to see as a toast.
		Welvaren.getInstance().reCharge(activity, false, trade, new SsjjPurchaseCallBackListener() {
			public void onPurchaseSuccess() {
			}

			public void onPurchaseFailure(String msg) {
			}
		});
		await("POST api.example/pay/");
		until(() -> "缺少金額或商品".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void payOldSendsItsFixedTrade() throws Exception {
		login();
		// Of the arguments 9, 99 and cb, only cb is expected to reach the request; money is
		// expected as 1 and serverId as 1 whatever is passed.
		activity.PayOld("9", 99, "cb");
		await("POST api.example/pay/", "serverId=1", "callbackInfo=cb", "roleLevel=2", "money=1", "productName=元宝");
	}
}
