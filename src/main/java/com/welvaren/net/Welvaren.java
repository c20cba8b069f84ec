/*
 * Holds the SDK's state in a single instance made on first use: the client id from init, the
 * current activity and web-dialog listener, the role level and the last order id. Login and
 * recharge open WelvarenWebView pages under API_URL, and their results reach wrapped listeners.
 * Login keeps uid, name and token in the welvaren_login preferences, which the statistics calls
 * and recharge read back. A recharge first gets an order id from WelvarenDataLog, then opens the
 * billing page with it, and a paid Google Play purchase later reports that order. checkVersion and
 * download do their HTTP on new threads and come back through runOnUiThread.
 */
package com.welvaren.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.welvaren.datalog.WelvarenDataLog;
import com.welvaren.entity.WelvarenTradeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import playbilling.GooglePlayBilling;

/**
 * The SDK's entry point, one instance. Login and recharge run through WelvarenWebView, statistics
 * through WelvarenDataLog.
 */
public class Welvaren {
	private static final String SDK_VERSION = "2.3.4.1";
	private static final String API_URL = "http://api.example/";
	private static final String REDIRECT_URL = API_URL + "oauth/redirect";
	/**
	 * The preferences file that holds the login, under the UID, NAME and TOKEN keys.
	 */
	private static final String PREF_LOGIN = "welvaren_login";
	private static final String UID = "uid";
	private static final String NAME = "name";
	private static final String TOKEN = "token";
	private static final int FAIL_LOGIN_WHAT = 4;

	private static Welvaren mInstance = null;

	/**
	 * Null until init; every request and every WelvarenDataLog lookup reads it at the time of use.
	 */
	private String mClientId;
	private String mServerId;
	/**
	 * The text of the last level given to roleLevelLog, "0" before any, and loginServerLog sends
	 * it.
	 */
	private String mRoleLevel = "0";
	/** The order of the last recharge. */
	private String mOrderId;
	/** The activity of init, then of the last web dialog opened. */
	private Activity mActivity;
	/** The listener of the last web dialog opened, which the Handler's failures reach. */
	private WelvarenDialogListener mFlowListener;

	/**
	 * Bound to the main looper, so the toast and onError run on the UI thread whatever thread
	 * sends the message.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// mHandler is passed to WelvarenWebView, and here any message whose what is not
			// FAIL_LOGIN_WHAT is dropped.
			if (msg.what != FAIL_LOGIN_WHAT) {
				return;
			}
			// Status 401 in arg1 picks a fixed text; any other failure shows the String carried in
			// obj.
			String text = msg.arg1 == 401 ? "登錄已過期，請重新登錄" : (String) msg.obj;
			// The toast shows over the activity of the last web dialog opened, or the one from
			// init.
			Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			if (mFlowListener != null) {
				mFlowListener.onError(new DialogError(text));
			}
		}
	};

	/**
	 * synchronized so two threads asking at the same time get the same instance.
	 */
	public static synchronized Welvaren getInstance() {
		if (mInstance == null) {
			mInstance = new Welvaren();
		}
		return mInstance;
	}

	public static void init(Activity activity, String clientId, String clientKey, boolean debugMode) {
		Welvaren welvaren = getInstance();
		welvaren.mActivity = activity;
		welvaren.mClientId = clientId;
		// The debug switch is global to the process and is set again by each init.
		DebugUtil.enabled = debugMode;
		welvaren.dataLog(activity).activityOpenLog();
	}

	public String getRedirectUrl() {
		return REDIRECT_URL;
	}

	public void setServerId(String serverId) {
		mServerId = serverId;
	}

	public void loginServerLog(Activity activity, String serverId) {
		SharedPreferences login = login(activity);
		// The uid and name come from the kept login, and are "" when no login is kept.
		dataLog(activity).loginServerLog(mRoleLevel, login.getString(UID, ""), login.getString(NAME, ""), serverId);
	}

	public void createRoleLog(Activity activity, String roleName, String serverId) {
		dataLog(activity).createRoleLog(roleName, login(activity).getString(UID, ""), serverId);
	}

	public void roleLevelLog(Activity activity, int roleLevel, String serverId) {
		// Stored before logging, so later loginServerLog calls send this level.
		mRoleLevel = String.valueOf(roleLevel);
		dataLog(activity).roleLevelLog(mRoleLevel, login(activity).getString(UID, ""), serverId);
	}

	/** Opens the login page; its end keeps the login, sends the login event and reaches listener. */
	public void authorize(final Activity activity, final WelvarenDialogListener listener) {
		dataLog(activity).activityBeforeLoginLog();
		WelvarenParameters params = new WelvarenParameters();
		params.add("client_id", mClientId);
		params.add("redirect_uri", REDIRECT_URL);
		// The pairs are URL-encoded into the query, so the : and / in redirect_uri become %3A and
		// %2F.
		openWebView(activity, API_URL + "oauth/authorize?" + Utility.encodeUrl(params), "fbLogin", "登錄",
				new WelvarenDialogListener() {
			public void onComplete(Bundle values) {
				String suid = values.getString("suid");
				// commit writes at once, so code reading welvaren_login in the caller's onComplete
				// already sees the new login.
				login(activity).edit().putString(UID, suid).putString(NAME, values.getString("username"))
						.putString(TOKEN, values.getString("verifyToken")).commit();
				dataLog(activity).loginGameLog(suid);
				listener.onComplete(values);
			}

			public void onError(DialogError e) {
				listener.onError(e);
			}

			public void onCancel() {
				listener.onCancel();
			}

			public void onWelvarenException(WelvarenException e) {
				listener.onWelvarenException(e);
			}
		});
	}

	public void changeAccount(Activity activity, WelvarenDialogListener listener) {
		// The old login is dropped first, so a cancelled new login leaves none kept.
		cleanLocalData(activity);
		authorize(activity, listener);
	}

	/** Drops the kept login. */
	public void cleanLocalData(Context context) {
		login(context).edit().clear().commit();
	}

	/** Makes an order for the trade, then opens its billing page. */
	public void reCharge(final Activity activity, final boolean isShowMC, final WelvarenTradeInfo trade,
			final SsjjPurchaseCallBackListener listener) {
		final SharedPreferences login = login(activity);
		// Maps the billing page's outcomes onto the purchase listener, with a cancel reported as a
		// failure with a fixed text.
		final WelvarenDialogListener payListener = new WelvarenDialogListener() {
			public void onComplete(Bundle values) {
				listener.onPurchaseSuccess();
			}

			public void onError(DialogError e) {
				listener.onPurchaseFailure(e.getMessage());
			}

			public void onCancel() {
				listener.onPurchaseFailure("儲值已取消");
			}

			public void onWelvarenException(WelvarenException e) {
				listener.onPurchaseFailure(e.getMessage());
			}
		};
		// The order is requested with the uid and name of the kept login, "" when there is none.
		dataLog(activity).getOrderId(trade.roleLevel, "0", trade.money, trade.productName, "1", "0",
				login.getString(UID, ""), login.getString(NAME, ""), "0", trade.serverId,
				new WelvarenDialogListener() {
			public void onComplete(Bundle values) {
				// Kept for purchaseByGoogleWallet, which reports this order after a paid purchase;
				// the next recharge replaces it.
				mOrderId = values.getString("orderId");
				WelvarenParameters params = new WelvarenParameters();
				params.add("client_id", mClientId);
				params.add("orderId", mOrderId);
				params.add("serverId", trade.serverId);
				params.add("callbackInfo", trade.callbackInfo);
				params.add("roleLevel", trade.roleLevel);
				params.add("money", trade.money);
				params.add("productName", trade.productName);
				params.add("token", login.getString(TOKEN, ""));
				params.add("isShowMC", String.valueOf(isShowMC));
				params.add("redirect_uri", REDIRECT_URL);
				openWebView(activity, API_URL + "pay/?" + Utility.encodeUrl(params), "billing", "儲值", payListener);
			}

			public void onError(DialogError e) {
			}

			public void onCancel() {
			}

			public void onWelvarenException(WelvarenException e) {
				// An exception from the order request reaches the purchase listener as a failure
				// with its message.
				payListener.onWelvarenException(e);
			}
		});
	}

	/** Buys the product on Google Play; a paid purchase pays the last recharge's order. */
	public void purchaseByGoogleWallet(Activity activity, String productId) {
		// The order reported is mOrderId, which stays null until a recharge has received an order.
		if (GooglePlayBilling.purchase(activity, productId)) {
			dataLog(activity).runOrderId(mOrderId);
		} else {
			Toast.makeText(activity, "Google Play: " + productId + " 未付款", Toast.LENGTH_LONG).show();
		}
	}

	/** The web view's easter egg: the SDK version and the channel id. */
	public void paintedColorEgg() {
		// channelId reads the com.welvaren.channelId meta-data, and the toast uses mActivity,
		// which is set by init or by a web dialog opened earlier.
		Toast.makeText(mActivity, "SDK " + SDK_VERSION + " " + channelId(mActivity), Toast.LENGTH_LONG).show();
	}

	/** Asks the SDK server for the newest version of this client and channel, and offers it. */
	public void checkVersion(final Activity activity, final WelvarenVersionUpdateListener listener) {
		// Without a connected network the listener hears onNetWorkError and no request is sent.
		if (!Utility.checkNet(activity)) {
			listener.onNetWorkError();
			return;
		}
		final WelvarenParameters params = new WelvarenParameters();
		params.add("client_id", mClientId);
		params.add("channelId", channelId(activity));
		new Thread() {
			public void run() {
				try {
					// The answer must be JSON with versionCode, force and url; a missing or
					// mistyped field throws JSONException and ends in onCheckVersionFailure.
					final JSONObject version = new JSONObject(
							Utility.openUrl(activity, API_URL + "version/", "GET", params, null));
					final int installed = activity.getPackageManager()
							.getPackageInfo(activity.getPackageName(), 0).versionCode;
					final int newest = version.getInt("versionCode");
					final boolean force = version.getBoolean("force");
					final String apkUrl = version.getString("url");
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// A server versionCode equal to or lower than the installed one, such
							// as 12 against 12, means there is no update.
							if (newest <= installed) {
								listener.onNotNewVersion();
							} else {
								offerUpdate(activity, force, apkUrl, listener);
							}
						}
					});
				} catch (final WelvarenException e) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onWelvarenException(e);
						}
					});
				} catch (JSONException | PackageManager.NameNotFoundException e) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onCheckVersionFailure();
						}
					});
				}
			}
		}.start();
	}

	private void offerUpdate(final Activity activity, final boolean force, final String apkUrl,
			final WelvarenVersionUpdateListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle("發現新版本")
				.setMessage(force ? "請更新後再進入遊戲" : "是否現在更新？")
				.setCancelable(false)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The storage state is checked when the button is pressed, because the APK
						// is written to external storage.
						if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
							listener.onNotSDCard();
						} else if (force) {
							// Forced and normal updates differ only in which listener call comes
							// before the same download.
							listener.onForceUpdateLoading();
							download(activity, apkUrl, listener);
						} else {
							listener.onNormalUpdateLoading();
							download(activity, apkUrl, listener);
						}
					}
				})
				.setNegativeButton(force ? "退出" : "以後再說", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (force) {
							listener.onCancelForceUpdate();
						} else {
							listener.onCancelNormalUpdate();
						}
					}
				})
				.show();
	}

	/** Downloads the APK to external storage and hands it to the installer. */
	private void download(final Activity activity, final String apkUrl,
			final WelvarenVersionUpdateListener listener) {
		new Thread() {
			public void run() {
				// The file is named after the package, such as com.my4399.mxqy.apk, and opening it
				// overwrites any earlier download.
				final File apk = new File(Environment.getExternalStorageDirectory(),
						activity.getPackageName() + ".apk");
				try {
					FileOutputStream out = new FileOutputStream(apk);
					try {
						Utility.download(apkUrl, "GET", null, null, out);
					} finally {
						// The stream is closed even when the download throws.
						out.close();
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Intent install = new Intent(Intent.ACTION_VIEW);
							// The package-archive MIME type routes the view intent to the
							// installer.
							install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							activity.startActivity(install);
						}
					});
				} catch (final IOException | WelvarenException e) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// An IOException is wrapped with status -1, the same status Utility
							// gives its own I/O failures.
							listener.onWelvarenException(e instanceof WelvarenException
									? (WelvarenException) e : new WelvarenException(e.toString(), -1));
						}
					});
				}
			}
		}.start();
	}

	private void openWebView(Activity activity, String url, String flag, String title,
			WelvarenDialogListener listener) {
		// These are what mHandler's failures reach, so each new web dialog replaces the previous
		// one's.
		mActivity = activity;
		mFlowListener = listener;
		new WelvarenWebView(this, activity, url, mHandler, listener, null).showBillingWebView(flag, title, null);
	}

	private WelvarenDataLog dataLog(Context context) {
		// Looked up at each use, so it gets the client id as it is now, which is null before init.
		return WelvarenDataLog.getInstance(context, mClientId);
	}

	private static SharedPreferences login(Context context) {
		return context.getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE);
	}

	private static String channelId(Context context) {
		try {
			// The channel id is the com.welvaren.channelId meta-data of the app's own manifest
			// entry, and an unknown package gives "".
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("com.welvaren.channelId");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
