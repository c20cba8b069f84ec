/*
 * Exposes device details, memory figures, SDK setup, login, purchase and analytics calls to Unity
 * scripts, which call the public methods and get replies through UnitySendMessage to the "driver"
 * object under a per-event method name. onCreate starts TimeService and logs the signing key
 * hashes, and SaveNoticeCondition stores a notice time and text in the "SP" preferences.
 * InitSDK_tw is the only caller of Welvaren.init; every other SDK call goes through
 * Welvaren.getInstance() on the UI thread. Two pieces of state link the calls: isShowMC, set from
 * the channel metadata by InitSDK_tw and passed to reCharge by both pay methods, and currBuyID,
 * set by PayNew_tw and read when a purchase succeeds.
 */
package com.my4399.mxqy;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.my4399.mxqy.service.TimeService;
import com.welvaren.entity.WelvarenTradeInfo;
import com.welvaren.net.DialogError;
import com.welvaren.net.SsjjPurchaseCallBackListener;
import com.welvaren.net.Welvaren;
import com.welvaren.net.WelvarenDialogListener;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenVersionUpdateListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.util.List;

import net.iharder.Base64;

/**
 * Bridge between Unity scripts and Android and the Welvaren SDK. Unity calls the public methods, and
 * results go back through UnitySendMessage to the "driver" object. SDK calls are posted to the UI
 * thread with runOnUiThread.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GetAndroidInformationAcitity extends UnityPlayerActivity {

	/**
	 * Assigned in onCreate. The device getters pass it to PhoneTools and getApiMemory, so they
	 * depend on onCreate having run.
	 */
	Context mContext = null;

	/**
	 * These two keys and debugMode are the three settings handed to Welvaren.init.
	 */
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";
	private boolean debugMode = false;
	/**
	 * Static and overwritten by each PayNew_tw call. If a second purchase starts before the first
	 * succeeds, onPurchaseSuccess reads the newer callbackInfo.
	 */
	private static String currBuyID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		
		// Both steps run on every onCreate, including when the activity is recreated.
		CreateTimeService();
		ShowKeyHash();// 输出签名的KeyHash
	}
	
	/** 输出应用签名的KeyHash */
	private void ShowKeyHash()
	{
		// Each package gets its own try block, so a package that is not installed still lets the
		// other one be checked. Exceptions are swallowed without logging. For each signature, the
		// "SHA" digest (SHA-1) is Base64-encoded and logged.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.my4399.mxqy", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyhash = Base64.encodeBytes(md.digest());
				Log.i("Debug", "Keyhash_com.my4399.mxqy:" + keyhash);
			}
		} catch (Exception e) {
		}
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.mxqy.sy870", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyhash = Base64.encodeBytes(md.digest());
				Log.i("Debug", "Keyhash_com.mxqy.sy870:" + keyhash);
			}
		} catch (Exception e) {
		}
		
	}

	/** 获取设备ID */
	public void getDeviceID() {
		// Each device getter runs on the calling thread and returns nothing. Unity gets the value
		// only through the named receiver message.
		UnityPlayer.UnitySendMessage("driver", "ReceiveDeviceID",
				PhoneTools.getDeviceID(mContext));
	}

	/** 获取IMSI */
	public void getIMSI() {
		UnityPlayer.UnitySendMessage("driver", "ReceiveIMSI",
				PhoneTools.getIMSI(mContext));
	}

	/** 获取电信运营商 */
	public void getOperator() {
		UnityPlayer.UnitySendMessage("driver", "ReceiveOperator",
				PhoneTools.getOperator(mContext));
	}

	/** 获取网络类型 */
	public void getNetWorkType() {
		UnityPlayer.UnitySendMessage("driver", "ReceiveNetWorkType",
				PhoneTools.getNetWorkType(mContext));
	}

	/** 获取Mac地址 */
	public void getMacAddress() {
		UnityPlayer.UnitySendMessage("driver", "ReceiveMacAddress",
				PhoneTools.getMacAddress(mContext));
	}

	/** 获取屏幕分辨率 */
	public void getWeithAndHeight() {
		UnityPlayer.UnitySendMessage("driver", "ReceiveWeithAndHeight",
				PhoneTools.getWeithAndHeight(mContext));
	}

	/** 获取内存大小 */
	public void getMemory() {
		// Unlike the other getters, this one reports the app process's own PSS through
		// getApiMemory, or "not find".
		UnityPlayer.UnitySendMessage("driver", "ReceiveMemory",
				getApiMemory(mContext));
	}

	/** 获取系统版本 */
	public void getOSVersion() {
		UnityPlayer.UnitySendMessage("driver", "ReceiveOSVersion",
				PhoneTools.getOSVersion());
	}

	/** 获取手机品牌 */
	public void getPhoneBrand() {
		UnityPlayer.UnitySendMessage("driver", "ReceivePhoneBrand",
				PhoneTools.getPhoneBrand());
	}

	/** 获取手机型号 */
	public void getPhoneType() {
		UnityPlayer.UnitySendMessage("driver", "ReceivePhoneType",
				PhoneTools.getPhoneType());
	}

	/** 获取操作系统名称 */
	public void getOSName() {
		UnityPlayer.UnitySendMessage("driver", "ReceiveOSName",
				PhoneTools.getOSName());
	}

	/**
	 * 获得本程序进程所占用的内存（按TotalPss计算），返回格式化后的大小；
	 * 找不到进程时返回 "not find"。
	 */
	public String getApiMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// 获得正在运行的所有进程
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

		// Only the first process whose name matches exactly is used. The method returns from
		// inside the loop.
		for (int i = 0; i < runningProcesses.size(); i++) {
			if (runningProcesses.get(i).processName.equals("com.my4399.mxqy")) {
				// 可以根据进程的信息查询该进程的内存信息
				// 查询的结果，是一个数组，参数进程的进程ID
				int[] pids = new int[] { runningProcesses.get(i).pid, };
				// 返回每个进程的内存信息
				Debug.MemoryInfo[] memoryInfoArray = am
						.getProcessMemoryInfo(pids);

				// 获得总的大小（KB），再换算为字节
				long totalmemory = 0;
				for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
					totalmemory += pidMemoryInfo.getTotalPss();
				}
				// getTotalPss is in kilobytes. For example, 51200 KB times 1024 gives 52,428,800
				// bytes, which formatFileSize turns into a readable size string.
				totalmemory *= 1024;

				return Formatter.formatFileSize(context, totalmemory);
			}
		}

		return "not find";
	}

	/** 返回虚拟机当前已分配内存的格式化大小。 */
	public String getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// The returned figure is Runtime.totalMemory, the heap size the VM has claimed so far. It
		// is not the MemoryInfo filled above.
		return Formatter.formatFileSize(context,
				Runtime.getRuntime().totalMemory());
	}
		
	
	public void CreateTimeService() {
		Log.i("timeService","创建推送服务");
		// Calling startService on a service that is already running creates no second instance; it
		// only delivers another start request.
		Intent service = new Intent(this, TimeService.class);
		startService(service);
	}
	
	/**保存通知触发时间和内容*/
	public void SaveNoticeCondition(String time,String content)
	{
		// Both keys are written in one synchronous commit, so each call replaces the previous time
		// and content together.
		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("STRING_NOTICE_TIME", time);
		editor.putString("STRING_NOTICE_CONTENT", content);
		editor.commit();
		Log.i("timeService","存储通知触发时间："+time);
		Log.i("timeService","存储通知触发内容："+content);
	}

	
	/**初始化SDK*/
	public void InitSDK_tw()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.i("SDK","Init SDK Start");
				// checkVersion reports its result through VersionUpdateListener. ActivityOpenLog
				// only writes a log line.
				Welvaren.init(UnityPlayer.currentActivity,CLIENT_ID, CLIENT_KEY, debugMode);
				Welvaren.getInstance().checkVersion(UnityPlayer.currentActivity, new VersionUpdateListener());
				Log.i("SDK","Init SDK end");
				ActivityOpenLog();
			}
		});
		
		// This runs at once on the calling thread, while Welvaren.init above only runs later on the
		// UI thread. So isShowMC can be set before init has run.
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String channelId = ai.metaData.getString("com.welvaren.channelId");
			
			// Channel "channel_11" turns isShowMC off and any other channel turns it on. The flag
			// is passed straight to reCharge.
			if(channelId.equals("channel_11"))
			{
				isShowMC = false;	
			}
			else
			{
				isShowMC = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	/**获取SDK渠道名称*/
	public void GetSDKName()
	{
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String channelId = ai.metaData.getString("com.welvaren.channelId");
			
			// The mapping is computed twice, once for the log and once for the message. Both calls
			// give the same name.
			Log.i("SDK","SDKChannelID ====== " + GetSDKNameByChannel(channelId));
			UnityPlayer.UnitySendMessage("driver", "SetSDKName",GetSDKNameByChannel(channelId));
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**转换渠道名称*/
	private String GetSDKNameByChannel(String channelId)
	{
		// Seven known channel ids map to names. Any other id returns an empty string, which
		// reaches Unity as an empty SetSDKName argument.
		if(channelId.equals("channel_11"))
		{
			return "google_play";
		}
		else if(channelId.equals("channel_77"))
		{
			return "adwords_mycard_tw";
		}
		else if(channelId.equals("channel_45"))
		{
			return "facebook_fans_tw";
		}
		else if(channelId.equals("channel_41"))
		{
			return "facebook_mycard_tw";
		}
		else if(channelId.equals("channel_78"))
		{
			return "facebook_share_tw";
		}
		else if(channelId.equals("channel_75"))
		{
			return "inmobi_mycard_tw";
		}
		else if(channelId.equals("channel_49"))
		{
			return "webgame_tw";
		}
		return "";
	}
	/**调起登录界面*/
	public void Login_tw()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.i("SDK","Start Login");
				// logListener is shared with ChangeLoginUser_tw, so a fresh login and an account
				// switch report through the same Login* messages.
				Welvaren.getInstance().authorize(UnityPlayer.currentActivity, logListener);
				Log.i("SDK","Login end");
			}
		});
	}
	
	/**购买*/
	public boolean isShowMC;
	/**
	 * Builds a trade with fixed server, level and money values plus the given callbackInfo, then
	 * starts reCharge with the current isShowMC.
	 */
	public void PayOld(final String serverId,final int money,final String callbackInfo)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				WelvarenTradeInfo tradeInfo = new WelvarenTradeInfo();
				tradeInfo.serverId = "1";
				tradeInfo.callbackInfo = callbackInfo;
				tradeInfo.roleLevel = "2";
				tradeInfo.money = "1";
				tradeInfo.productName = "元宝";
				Welvaren.getInstance().reCharge(UnityPlayer.currentActivity, isShowMC,tradeInfo,new PurchaseCallBackListener());
			}
		});
		
	}
	
	/**購買*/
	private final int PURCHASE_BACK_FAILURE = -1;
	private final int PURCHASE_BACK_SUCCESS = 0;
	public void PayNew_tw(final String serverId,final int money,final String callbackInfo)
	{
		// Stored before the runnable is posted, so the value is in place before reCharge can
		// complete and call onPurchaseSuccess.
		currBuyID = callbackInfo;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				WelvarenTradeInfo tradeInfo = new WelvarenTradeInfo();
				tradeInfo.serverId = serverId;
				tradeInfo.callbackInfo = callbackInfo;
				tradeInfo.roleLevel = "2";
				// The int is turned into decimal text, for example 60 becomes "60". The role level
				// is always sent as "2".
				tradeInfo.money = money + "";
				tradeInfo.productName = "元宝";
				Log.i("SDK","PayNew_tw isShowMC = true serverId = " + serverId + " productName = " + callbackInfo + " money = " + money);
				Welvaren.getInstance().reCharge(UnityPlayer.currentActivity, isShowMC,tradeInfo,new PurchaseCallBackListener());
			}
		});
		
	}
	
	public void Get91LoginState()
	{
		
	}
	
	/**登陆統計功能*/
	public void LoginServerLog_tw(final String serverId)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.i("SDK","Active LoginServerLog called");
				Log.i("SDK","Active LoginServerLog set server:" + serverId);
				// The server id is set on the SDK instance first, then logged for that same
				// server.
				Welvaren.getInstance().setServerId(serverId);
				Log.i("SDK","Active LoginServerLog set server end");
				Welvaren.getInstance().loginServerLog(UnityPlayer.currentActivity,serverId);
				Log.i("SDK","Active LoginServerLog end ");
			}
		});

	}

	/**清理登录状态*/
	public void CleanLoginData()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Welvaren.getInstance().cleanLocalData(UnityPlayer.currentActivity);
				Log.i("SDK","Clean Log in Data");
			}
		});
		
	}
	
	/**输出启动日志*/
	public void ActivityOpenLog()
	{
		Log.i("SDK","Active Open Log");
	}
	
	/**输出登录前日志*/
	public void ActivityBeforeLoginLog()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.i("SDK","Active before log in Log");
			}
		});
		
	}
	
	/**角色创建统计功能*/
	public void CreateRoleLog_tw(final String roleName,final String serverId)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Welvaren.getInstance().createRoleLog(UnityPlayer.currentActivity, roleName, serverId);
				Log.i("SDK","Create Role Log: Role Name" + roleName);
			}
		});
		
	}
	
	/**角色等级变化*/
	public void RoleLevelLog_tw(final String level,final String serverId)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.i("SDK","Role Level Update to " + level + " in server:" + serverId);
				// level must be decimal integer text such as "15". Anything else, including "",
				// makes parseInt throw inside this UI-thread runnable, and the level log is never
				// sent.
				Welvaren.getInstance().roleLevelLog(UnityPlayer.currentActivity, Integer.parseInt(level), serverId);
				Log.i("SDK","Role Level log success ");
			}
		});
	}
	
	
	/**切换账号*/
	public void ChangeLoginUser_tw()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.i("SDK","ChangeLoginUser_tw");
				Welvaren.getInstance().changeAccount(UnityPlayer.currentActivity, logListener);
			}
		});
	}
	
	private AlertDialog mAlertDialog;

	/**
	 * The handler is built as a field while the activity is constructed, so it binds to the main
	 * thread. Callbacks from any thread reach handleMessage there.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PURCHASE_BACK_FAILURE:
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
				}
				break;
			// Only a failure dismisses the dialog.
			case PURCHASE_BACK_SUCCESS:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	class PurchaseCallBackListener implements SsjjPurchaseCallBackListener {
		
		@Override
		public void onPurchaseFailure(String msg) {
			// The dialog dismissal is queued to the main thread first, then the failure text goes
			// to Unity as PayFail_tw.
			mHandler.sendEmptyMessage(PURCHASE_BACK_FAILURE);
			Log.i("SDK","PurchaseCallBackListener.onPurchaseFailure");
			UnityPlayer.UnitySendMessage("driver", "PayFail_tw",msg);
		}

		@Override
		public void onPurchaseSuccess() {
			Log.i("SDK","PurchaseCallBackListener.onPurchaseSuccess");
			// On success the handler only gets a no-op message. The follow-up
			// purchaseByGoogleWallet call is posted to the UI thread with the currBuyID stored by
			// PayNew_tw.
			mHandler.sendEmptyMessage(PURCHASE_BACK_SUCCESS);
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.i("SDK","Start Login");
					Welvaren.getInstance().purchaseByGoogleWallet(UnityPlayer.currentActivity,currBuyID);
					Log.i("SDK","Login end");
				}
			});
		};

	}
	
	/**
	 * Forwards each version-check outcome to Unity as a message named after the event. Most
	 * messages carry an empty string, and onWelvarenException carries the exception text. Several
	 * outcomes also show a long toast.
	 */
	class VersionUpdateListener implements WelvarenVersionUpdateListener
	{
		@Override
		public void onNotNewVersion()
		{
			Log.i("SDK","Not new version");
			UnityPlayer.UnitySendMessage("driver", "NotNewVersion","");
		}

		@Override
		public void onNotSDCard()
		{
			Log.i("SDK","Not SD Card");

			Toast.makeText(getApplicationContext(), "没有检查到SD卡", Toast.LENGTH_LONG).show();
			UnityPlayer.UnitySendMessage("driver", "NotSDCard","");
		}

		@Override
		public void onCancelForceUpdate()
		{
			UnityPlayer.UnitySendMessage("driver", "CancelForceUpdate","");
		}

		@Override
		public void onCancelNormalUpdate()
		{
			Toast.makeText(getApplicationContext(), "强制更新取消", Toast.LENGTH_LONG).show();
			UnityPlayer.UnitySendMessage("driver", "CancelNormalUpdate","");
		}

		@Override
		public void onCheckVersionFailure() 
		{
			Toast.makeText(getApplicationContext(), "版本检查失败", Toast.LENGTH_LONG).show();
			UnityPlayer.UnitySendMessage("driver", "CheckVersionFailure","");
		}

		@Override
		public void onForceUpdateLoading()
		{
			UnityPlayer.UnitySendMessage("driver", "ForceUpdateLoading","");
		}

		@Override
		public void onNormalUpdateLoading() 
		{
			Toast.makeText(getApplicationContext(), "普通更新取消", Toast.LENGTH_LONG).show();
			UnityPlayer.UnitySendMessage("driver", "NormalUpdateLoading","");
		}

		@Override
		public void onNetWorkError() 
		{
			Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			UnityPlayer.UnitySendMessage("driver", "NetWorkError","");
		}

		@Override
		public void onWelvarenException(WelvarenException e) 
		{
			Toast.makeText(getApplicationContext(), "版本检查发生异常"+e.getMessage(), Toast.LENGTH_LONG).show();
			UnityPlayer.UnitySendMessage("driver", "UpdateException",e.getMessage());
		}
		
	}


	private ProgressDialog progressDialog;
	
	/**
	 * Each call builds a new indeterminate, non-cancelable dialog and replaces the stored
	 * reference. hideLoading clears it, and its null check makes a repeated hide do nothing.
	 */
	protected void showLoading() {
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage("正在加载...");
	    progressDialog.setIndeterminate(true);
	    progressDialog.setCancelable(false);
	    progressDialog.show();
	}
	
	protected void showLoading(String tips) {
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(tips);
	    progressDialog.setIndeterminate(true);
	    progressDialog.setCancelable(false);
	    progressDialog.show();
	}
	
	protected void hideLoading() {
	    if (progressDialog != null) {
	        progressDialog.cancel();
	        progressDialog = null;
	    }
	}
	
	/**
	 * Both login and account switching report their outcomes here, each as a distinct message to
	 * "driver".
	 */
	private WelvarenDialogListener logListener = new WelvarenDialogListener()
	{
		public void onComplete(Bundle values) 
		{
			String username = values.getString("username");
			String timestamp = values.getString("timestamp");
			String signStr = values.getString("signStr");
			String suid = values.getString("suid");
			String targetServerId = values.getString("targetServerId");
			String verifyToken = values.getString("verifyToken");
			// The six fields are joined with commas in a fixed order, for example
			// "u1,1700,sig,42,7,tok". A missing key appears as the text "null", and a value
			// containing a comma would shift the fields that Unity splits out.
			String msg = username + "," + timestamp + "," + signStr + "," + suid + "," + targetServerId + "," + verifyToken;
			UnityPlayer.UnitySendMessage("driver", "LoginComplete",msg);
			Log.i("SDK","登录成功");
		}

		public void onError(DialogError e)
		{
			Log.i("SDK","登录失败");
			// The error text is sent as is, so Unity gets whatever message the DialogError holds.
			UnityPlayer.UnitySendMessage("driver", "LoginError",e.getMessage());
		}

		public void onCancel()
		{
			Log.i("SDK","取消登录");
			UnityPlayer.UnitySendMessage("driver", "LoginCancel","");
		}

		public void onWelvarenException(WelvarenException e)
		{
			Log.i("SDK","登录异常:+" + e.getMessage());
			// The exception message is the only payload, and the log line puts a literal "+"
			// before it.
			UnityPlayer.UnitySendMessage("driver", "LoginException",e.getMessage());
		}
	};
}
