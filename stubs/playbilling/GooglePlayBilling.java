// Stand-in for Google Play billing, which can't be had here: every purchase answers unpaid, unless a
// test's own call to setPaid says otherwise.
package playbilling;

import android.app.Activity;

public class GooglePlayBilling {
	private static boolean paid = false;

	/** For tests only. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	/** Buys the product; true if it was paid. */
	public static boolean purchase(Activity activity, String productId) {
		System.out.println("GooglePlayBilling: " + productId + (paid ? " paid" : " unpaid"));
		return paid;
	}
}
