/*
 * Collects device and app details once, then reports game events (login, activity, role creation,
 * level, online time, orders) to a logging server as signed requests. A singleton is built through
 * getInstance, which also asks the server for its time and upload settings. The answer seeds
 * eventTime, which a one-second timer then advances and which every event records. Each log method
 * fills a parameter set and runs Utility.openUrl on a shared scheduled pool, so requests run off
 * the caller's thread and may finish in any order. loginServerLog starts two timers that buffer
 * role-level online samples in SharedPreferences and upload them; release stops those timers and
 * the clock.
 */
package com.welvaren.datalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.welvaren.net.DebugUtil;
import com.welvaren.net.Utility;
import com.welvaren.net.WelvarenDialogListener;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief get statistics of user data
 * 
 */
public class WelvarenDataLog 
{
	/**
	 * Static and overwritten on every getInstance call, so all requests and timer tasks use the
	 * Context passed most recently.
	 */
	private static Context mContext;
	
    // periodically sends the collected online data
    private static Timer taskTimerSendLog;
    
    // appends an online-data entry every 5 minutes
    private static Timer taskTimerWriteLog;
    
    // advances the server-based event time every second
    private static Timer taskTimerRunServerTime;
    
    /**
     * Created once by getInstance; later calls return it unchanged, so a gameId given after the
     * first call is ignored.
     */
    private static WelvarenDataLog mWelvarenInstance = null;
    /**
     * Fallback when no channel is saved or declared; getChannelId strips the "channel_" prefix,
     * giving "113".
     */
    private static String DEFAULT_CHANNEL_ID = "channel_113";
    
    private static String PREFER_DATA_LOCAL_SAVED_CHANNEL_ID = "ssjjsylocalchannelId";
    
    /**
     * Event clock in Unix seconds. getServerInfo seeds it from the server's serverTime or the
     * local clock, and runServerTime then adds one each second. It stays 0 until that seeding
     * happens, and every log records its current value as eventTime.
     */
    private long eventTime;

    private final String TAG = getClass().getSimpleName();
    /**
     * Base prefix; each log method appends its own script name to it.
     */
    private String SERVER_LOG_URL = "http://log.example/";

    /**
     * SharedPreferences file shared by the channel cache, the last role level and the buffered
     * online data.
     */
    private SharedPreferences pref = null;

    /**
     * Device id from TelephonyManager, or a fixed fallback string when that returns null; sent as
     * "did" in every request.
     */
    private String mDid = "";

    private String appVersion = "";
    /**
     * Sent as sdkVersion in every JSON log and order request.
     */
    private String sdk_version = "2.3.4.1";

    /**
     * Screen size as "width*height" in pixels, e.g. "1080*1920".
     */
    private String screen = "";

    private String nm = "";

    private String mno = "";
    
	/**
	 * Delay for every scheduled log. The pool reads it in seconds, and it is multiplied by 1000
	 * for the first-run offset of the online timers. With 0, tasks start as soon as a pool thread
	 * is free.
	 */
	private int DELAY_RUN_TIME = 0 ;
    
    /**
     * Last server time received from the init request; copied into eventTime.
     */
    private long serverTime = 0;
	
	/**
	 * Minutes between online-data uploads. The server may replace it, but only before
	 * loginServerLog first creates the send timer, since the period is fixed when the timer is
	 * scheduled.
	 */
	private int sendIntervalForOnlineLog = 5;
	/**
	 * 0 uploads online data on any network; any other value uploads only when nm reads "wifi".
	 */
	private int sendOnlyWifiForOnlineLog = 0;
    
	/**
	 * Replies that getServerInfo treats as a failed init, skipping JSON parsing.
	 */
	private final String BACK_VALIDATE_FAIL = "-2";
	private final String BACK_PARAMETER_FAIL = "-1";
	/**
	 * Reply to userOnlineLog that confirms receipt and lets the buffered online data be cleared.
	 */
	private final String BACK_SUCCESS = "1";
	
	/**
	 * Message handed to the order listener, together with ERROR_CONNECT_CODE, when the order
	 * request throws.
	 */
	private final String ERROR_CONNECT_ERROR = "网络链接失败，请重新链接网络";
	private final String ERROR_SERVER_ERROR = "获取数据失败";
	
	
	private final int ERROR_CONNECT_CODE = 1000001;
	private final int ERROR_SERVER_CODE = 1000002;
	
	/**
	 * Preference key and file name used to cache the resolved channel id.
	 */
	private final String CHANNEL = "channel";
	
	private final String SSJJ_INFO = "ssjj_info";
	    
    /**
     * Runs all network requests; up to 10 may run at once, so requests from different log calls
     * are not ordered.
     */
    private final ScheduledExecutorService scheduler = Executors
            .newScheduledThreadPool(10);
    
    private String gameId ="";
    private String channelId ="";
    
    /**
     * Attribution values set by activityReceiveLog through setUnionParameters and attached to most
     * later logs by addUnionParameters.
     */
    private String aid = "0";
    private String oid = "0";
    private String utm_medium = "";
    private String utm_term = "";
    private String utm_content = "";
    private String utm_campaign = "";

    private String getAppVersion() {
        return appVersion;
    }

    private void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    private String getScreen() {
        return screen;
    }

    private void setScreen(String screen) {
        this.screen = screen;
    }

    private String getNm() {
        return nm;
    }

    private void setNm(String nm) {
        this.nm = nm;
    }

    private String getMno() {
        return mno;
    }

    private void setMno(String mno) {
        this.mno = mno;
    }

    private String getmDid() {
        return mDid;
    }

    private void setmDid(String mDid) {
        this.mDid = mDid;
    }
    
    /**
     * Returns the cached channel id, or an empty string when none was saved; also reassigns pref
     * to the same preferences file.
     */
    private String getLocalSavedChannelId(Context context)
    {
    	pref = context.getSharedPreferences(SSJJ_INFO, Context.MODE_PRIVATE);
    	
 		return pref.getString(CHANNEL,"");
    }
    
    /**
     * commit writes synchronously, so the value is stored before getChannelId returns.
     */
    private void setLocalSavedChannelId(Context context,String localSavedChannelId)
    {
    	pref = context.getSharedPreferences(SSJJ_INFO, Context.MODE_PRIVATE);
    	
    	pref.edit().putString(CHANNEL,localSavedChannelId).commit();	
    	
    	DebugUtil.debug(TAG, "setLocalSavedChannelId: " +  localSavedChannelId);
    	
    }

    /**
     * Gathers the device fields once and never refreshes them, so nm and mno describe the network
     * at construction time.
     */
    private WelvarenDataLog(Context context,String gameId) {
    	
    	mContext = context;
    	
    	channelId = getChannelId(context);
    	
    	this.gameId = gameId;

        pref = mContext.getSharedPreferences(SSJJ_INFO,
                Context.MODE_PRIVATE);

        // Metrics come from the default display; a 1080 by 1920 display gives the screen string
        // "1080*1920" below.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager window = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(dm);

        int nowWidth = dm.widthPixels;
        int nowHeight = dm.heightPixels;

        PackageManager packageManager = context.getPackageManager();
        try {
            // If the package lookup fails, appVersion keeps its empty default.
            PackageInfo packInfo = packageManager.getPackageInfo(context
                    .getPackageName(), 0);
            setAppVersion(packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setNm(Utility.getNM(context));
        setMno(Utility.getMno(context));
        setScreen(nowWidth + "*" + nowHeight);

		// getDeviceId may return null; the fallback below keeps "did" non-null in every request.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();	
		if(deviceId == null)
		{
			deviceId = "0000000000000";
		}
		setmDid(deviceId);

    }
    
    /**
     * Synchronized so two threads cannot both build the instance. The server-info request is sent
     * whenever the clock timer does not exist, which includes the first call and any call after
     * release.
     */
    public static synchronized WelvarenDataLog getInstance(Context context,String gameId) {

    	mContext = context;
        if (mWelvarenInstance == null) {
            mWelvarenInstance = new WelvarenDataLog(context,gameId);
        }
        
        // taskTimerRunServerTime is only set inside runServerTime, once the asynchronous init
        // request has finished.
        if(taskTimerRunServerTime == null)
        {
            mWelvarenInstance.getServerInfo();
        }
        
        return mWelvarenInstance;

    }
    
    /**
     * Cancels the static timers and nulls them so loginServerLog and getInstance create them
     * again. The scheduler pool and already queued requests are left running, and eventTime keeps
     * its last value.
     */
    public void release()
    {
    	if(taskTimerWriteLog != null)
    	{
    		taskTimerWriteLog.cancel();
    		taskTimerWriteLog = null;
    	}
    	
    	if(taskTimerSendLog != null)
    	{
    		taskTimerSendLog.cancel();
    		taskTimerSendLog = null;
    	}
    	
    	if(taskTimerRunServerTime!=null)
    	{
    		taskTimerRunServerTime.cancel();
    		taskTimerRunServerTime = null;
    	}
    	
    	DebugUtil.debug(TAG, "release now");
    }
    
	/**
	 * Checks the cached id first, then the manifest meta-data key "com.welvaren.channelId",
	 * caching the manifest value for later calls. Any exception in that lookup is swallowed and
	 * leaves the default. The "channel_" prefix is then stripped, so "channel_113" becomes "113",
	 * while an id without the prefix is returned unchanged.
	 */
	private String getChannelId(Context context) {
		String channelId = DEFAULT_CHANNEL_ID;
		try
		{
			String localSavedChannelId = getLocalSavedChannelId(context);
			
			// A stored literal "null" is treated the same as nothing saved.
			if(localSavedChannelId.length() == 0 || localSavedChannelId.equals("null"))
			{
				ApplicationInfo appinfo = context.getPackageManager()
					      .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					    channelId = appinfo.metaData.getString("com.welvaren.channelId");	
					  
					    setLocalSavedChannelId(context,channelId);
					  
					    DebugUtil.debug(TAG, "get channelId in manifest: " +  channelId);
			}
			else
			{
				channelId = localSavedChannelId;
				DebugUtil.debug(TAG, "get channelId in local: " +  channelId);
			}
			

			
		}catch (Exception e) {
		}
        
        // replace removes every occurrence of the prefix, not only a leading one.
        return channelId.replace("channel_", "");
	}
    
    /**
     * Starts a daemon timer that adds one to eventTime each second after a one-second delay, so
     * eventTime tracks elapsed time from its seed. Each call makes a new timer and overwrites the
     * static field.
     */
    private void runServerTime()
    {
        taskTimerRunServerTime = new Timer(true);
        taskTimerRunServerTime.schedule(new TimerTask() {
        	@Override
        	public void run() {
        			eventTime++;
        		DebugUtil.debug(TAG,"runServerTime eventTime: "+eventTime);
        	}
        }, 1000, 1000);
    	
    }
    
    /**
     * Requests server time and upload settings, then starts the event clock. The request carries
     * Unix seconds as "time", the device id and a flag signing only the time. The response is
     * handled on a scheduler thread, so getInstance returns before the clock is seeded.
     */
    private void getServerInfo()
    {
        final String url = SERVER_LOG_URL + "init_info.php";
    	
    	DebugUtil.debug(TAG,"getServerinfo rlt:" + url);
    	
        final WelvarenParameters postParams = new WelvarenParameters();
        
        String time = String.valueOf(System.currentTimeMillis()/1000); 
       
		try {

			postParams.add("time", time);
			postParams.add("did", getmDid());
			
	    	// flag is the lowercase MD5 of the time string followed by a fixed suffix, so the
	    	// server can recompute it from "time".
	    	String flag = Utility.md5(new StringBuffer(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();		
			postParams.add("flag", flag);
    	
    		scheduler.schedule(new Runnable() {
    			public void run() {
    				try {
    					String rlt = Utility.openUrl(mContext, url, "GET", postParams,
    							null);
    					DebugUtil.debug(TAG,"getServerinfo rlt:" + rlt);
    					
    					// A "-1" or "-2" reply skips parsing and leaves eventTime unchanged. Any
    					// other reply must be JSON holding serverTime, sendIntervalForOnlineLog
    					// and sendOnlyWifiForOnlineLog, or the exception skips starting the clock.
    					if(!BACK_PARAMETER_FAIL.equals(rlt) && !BACK_VALIDATE_FAIL.equals(rlt))
    					{
    						JSONObject rltobj = new JSONObject(rlt);

    						// Handled as seconds, since the clock adds one per second and
    						// getOrderId multiplies eventTime by 1000.
    						serverTime = rltobj.getLong("serverTime");
    						
    						sendIntervalForOnlineLog = rltobj.getInt("sendIntervalForOnlineLog");
    						sendOnlyWifiForOnlineLog = rltobj.getInt("sendOnlyWifiForOnlineLog");
    						
    						eventTime = serverTime;
    					}

    					// A server time of 0, or a rejected reply, falls back to local
    					// milliseconds divided by 1000. Either way the clock starts once a reply
    					// has been read.
    					if(eventTime>0)
    					{
    						runServerTime();
    					}
    					else
    					{
    						eventTime = System.currentTimeMillis()/1000;
                            
    						runServerTime();
    					}
                    
    				} catch (WelvarenException e) {
    					// If openUrl throws or parsing fails, runServerTime is not reached and the
    					// clock timer stays null, so a later getInstance call sends this request
    					// again.
    					e.printStackTrace();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}, 0, TimeUnit.SECONDS); 
		} catch (Exception e1) {
			e1.printStackTrace();
		}   	
    }
    
    /**
     * Reports a game-account login for uid; nickname, area, server and role level are sent as "0".
     * It also saves role level "0" in preferences, which the online sampler reads until a server
     * login or level log replaces it.
     */
    public void loginGameLog(final String uid) {

		final String url = SERVER_LOG_URL + "user_login.php";
    	
		final WelvarenParameters postParams = new WelvarenParameters();
		
		
	    scheduler.schedule(new Runnable() {
			public void run()
	    	{

		        // The JSON is built inside the task, so eventTime is read when the task runs, not
		        // when the method was called.
		        JSONObject json = new JSONObject();

		        String time = String.valueOf(System.currentTimeMillis()/1000); 
		        
		        try {

		            json.put("eventId", "0");
		            json.put("ip", "0");
		            json.put("did", getmDid());
		            json.put("appVersion", getAppVersion());
		            json.put("sdkVersion", sdk_version);
		            json.put("uid", uid);

		            json.put("nickname", "0");
		            json.put("channelId", channelId);
		            json.put("gameId", gameId);
		            json.put("areaId", "0");
		            json.put("serverId", "0");
		            json.put("os", "android");
		            json.put("osVersion", Build.VERSION.RELEASE == null ? ""
		                    : Build.VERSION.RELEASE);
		            json.put("device", Build.MODEL == null ? "" : Build.MODEL);
		            json.put("deviceType", "android");
		            json.put("screen", getScreen());
		            json.put("mno", getMno());
		            json.put("nm", getNm());
		            json.put("eventTime", String.valueOf(eventTime));
		            json.put("roleLevel", "0");

		            pref.edit().putString("roleLevel","0").commit();
		            
		            String data = json.toString();
		            
		        	postParams.add("time", time);
		        	
			    	// flag is the lowercase MD5 of the JSON text, then the time string, then a
			    	// fixed suffix. data, time and flag must therefore all come from the same
			    	// values for the server to match them.
			    	String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();
			    	
			    	postParams.add("flag", flag);
			    	
		        	postParams.add("data",data);
		        	
		        	DebugUtil.debug(TAG, "LoginGameLog data: " + data);
		        	DebugUtil.debug(TAG, "md5:" + flag);
		        	
		        } catch (Exception e) {

		            e.printStackTrace();
		        }
		        
		        // The request is still sent if building the JSON failed, in which case postParams
		        // may lack data or flag.
		        try {

					Utility.openUrl(mContext, url, "GET", postParams,
					        null);

		        }catch (WelvarenException e) {

		            e.printStackTrace();
		        }
	    	}
	    }, DELAY_RUN_TIME, TimeUnit.SECONDS);
		
    }
    
    /**
     * Reports a download-activity event; unlike the activity-open logs, it carries no attribution
     * fields.
     */
    public void downloadActiveLog()
    {
    	final String url = SERVER_LOG_URL + "download_activity.php";
    	
    	final WelvarenParameters postParams = new WelvarenParameters();
    	
        scheduler.schedule(new Runnable() {
            public void run() {
            	
                JSONObject json = new JSONObject();

                String time = String.valueOf(System.currentTimeMillis()/1000); 
                
                try {

                    json.put("eventId", "0");
                    json.put("ip", "0");
                    json.put("did", getmDid());
                    json.put("appVersion", getAppVersion());
                    json.put("sdkVersion", sdk_version);
                    json.put("channelId", channelId);
                    json.put("gameId", gameId);
                    json.put("areaId", "0");
                    json.put("serverId", "0");
                    json.put("os", "android");
                    json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                            : Build.VERSION.RELEASE);
                    json.put("device", Build.MODEL == null ? "" : Build.MODEL);
                    json.put("deviceType", "android");
                    json.put("screen", getScreen());
                    json.put("mno", getMno());
                    json.put("nm", getNm());
                    json.put("eventTime", String.valueOf(eventTime));
                    
            		String data = json.toString();
            		
                	postParams.add("time", time);
                	

        			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();
        			 		
        			postParams.add("flag", flag);

                	postParams.add("data",data);
                } catch (Exception e) {

                }
                
                try {

        			Utility.openUrl(mContext, url, "GET", postParams,
        			        null);

                }catch (WelvarenException e) {

                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);
    }
    
    /**
     * Reports an activity-open event with eventId "0" and the current attribution fields from
     * addUnionParameters.
     */
    public void activityOpenLog()
    {
    	final String url = SERVER_LOG_URL + "activity_open.php";
    	
    	final WelvarenParameters postParams = new WelvarenParameters();
    	
        scheduler.schedule(new Runnable() {
            public void run() {
            	
                JSONObject json = new JSONObject();

                String time = String.valueOf(System.currentTimeMillis()/1000); 
                
                try {

                    json.put("eventId", "0");
                    json.put("ip", "0");
                    json.put("did", getmDid());
                    json.put("appVersion", getAppVersion());
                    json.put("sdkVersion", sdk_version);
                    json.put("channelId", channelId);
                    json.put("gameId", gameId);
                    json.put("areaId", "0");
                    json.put("serverId", "0");
                    json.put("os", "android");
                    json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                            : Build.VERSION.RELEASE);
                    json.put("device", Build.MODEL == null ? "" : Build.MODEL);
                    json.put("deviceType", "android");
                    json.put("screen", getScreen());
                    json.put("mno", getMno());
                    json.put("nm", getNm());
                    json.put("eventTime", String.valueOf(eventTime));
                    addUnionParameters(json);
                    
            		String data = json.toString();
            
            		DebugUtil.debug(TAG, "activityOpenLog data: " + data);
            		
                	postParams.add("time", time);
      			
        			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();
        			 		
        			postParams.add("flag", flag);
                	
                	postParams.add("data",data);
                } catch (Exception e) {

                }
                
                try {

					Utility.openUrl(mContext, url, "GET", postParams,
					        null);

                }catch (WelvarenException e) {

                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);
    }
    
    /**
     * Adds the attribution fields to a JSON log; a null or empty aid or oid becomes "0", while
     * null utm values become "".
     */
    private void addUnionParameters(JSONObject json) {
        try {
            json.put("aid", aid == null || aid.equals("") ? "0" : aid);
            json.put("oid", oid == null || oid.equals("") ? "0" : oid);
            json.put("utm_campaign", utm_campaign == null ? "" : utm_campaign);
            json.put("utm_medium", utm_medium == null ? "" : utm_medium);
            json.put("utm_term", utm_term == null ? "" : utm_term);
            json.put("utm_content", utm_content == null ? "" : utm_content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Parameter-set variant callable from outside. Null values become "" rather than "0", and the
     * channel id is added as "channel_id".
     */
    public void addUnionParameters(WelvarenParameters params) {
        params.add("aid", aid == null ? "" : aid);
        params.add("oid", oid == null ? "" : oid);
        params.add("utm_campaign", utm_campaign == null ? ""
                : utm_campaign);
        params.add("utm_medium", utm_medium == null ? ""
                : utm_medium);
        params.add("utm_term", utm_term == null ? "" : utm_term);
        params.add("utm_content", utm_content == null ? ""
                : utm_content);
        params.add("channel_id", channelId);
    }
    
    /**
     * Overwrites every attribution field from params, so a key absent there replaces the previous
     * value with whatever getValue returns for it.
     */
    private void setUnionParameters(WelvarenParameters params) {
        aid= params.getValue("aid");
        oid = params.getValue("oid");
        utm_medium = params.getValue("utm_medium");
        utm_term = params.getValue("utm_term");
        utm_content = params.getValue("utm_content");
        utm_campaign = params.getValue("utm_campaign");
    }
    
    /**
     * Stores the given attribution parameters, then reports to the same endpoint as
     * activityOpenLog but with eventId "1". The channel id is resolved again through getChannelId
     * with the passed context rather than taken from the cached field.
     */
    public void activityReceiveLog(final Context context,WelvarenParameters params)
    {
    	// Runs on the caller's thread before scheduling, so this task and any log queued after it
    	// see the new values.
    	setUnionParameters(params);
    	
    	final String url = SERVER_LOG_URL + "activity_open.php";
    	
    	final WelvarenParameters postParams = new WelvarenParameters();
    	
        scheduler.schedule(new Runnable() {
            public void run() {
            	
                JSONObject json = new JSONObject();

                String time = String.valueOf(System.currentTimeMillis()/1000); 
                
                try {

                    json.put("eventId", "1");
                    json.put("ip", "0");
                    json.put("did", getmDid());
                    json.put("appVersion", getAppVersion());
                    json.put("sdkVersion", sdk_version);
                    json.put("channelId", getChannelId(context));
                    json.put("gameId", gameId);
                    json.put("areaId", "0");
                    json.put("serverId", "0");
                    json.put("os", "android");
                    json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                            : Build.VERSION.RELEASE);
                    json.put("device", Build.MODEL == null ? "" : Build.MODEL);
                    json.put("deviceType", "android");
                    json.put("screen", getScreen());
                    json.put("mno", getMno());
                    json.put("nm", getNm());
                    json.put("eventTime", String.valueOf(eventTime));
                    addUnionParameters(json);
                    
            		String data = json.toString();
            
            		DebugUtil.debug(TAG, "activityReceiveLog data: " + data);
            		
                	postParams.add("time", time);
                	
        			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();
        			 		
        			postParams.add("flag", flag);
                	
                	postParams.add("data",data);
                } catch (Exception e) {

                }
                
                try {

					Utility.openUrl(mContext, url, "GET", postParams,
					        null);

                }catch (WelvarenException e) {

                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);

    }
    
    /**
     * Reports the activity event seen before login, with the current attribution fields.
     */
    public void activityBeforeLoginLog()
    {
    	final String url = SERVER_LOG_URL + "activity_before_login.php";
    	
    	final WelvarenParameters postParams = new WelvarenParameters();
    	
        scheduler.schedule(new Runnable() {
            public void run() {
            	
                JSONObject json = new JSONObject();

                String time = String.valueOf(System.currentTimeMillis()/1000); 
                
                try {

                    json.put("eventId", "0");
                    json.put("ip", "0");
                    json.put("did", getmDid());
                    json.put("appVersion", getAppVersion());
                    json.put("sdkVersion", sdk_version);
                    json.put("channelId", channelId);
                    json.put("gameId", gameId);
                    json.put("areaId", "0");
                    json.put("serverId", "0");
                    json.put("os", "android");
                    json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                            : Build.VERSION.RELEASE);
                    json.put("device", Build.MODEL == null ? "" : Build.MODEL);
                    json.put("deviceType", "android");
                    json.put("screen", getScreen());
                    json.put("mno", getMno());
                    json.put("nm", getNm());
                    json.put("eventTime", String.valueOf(eventTime));
                    addUnionParameters(json);
                    
            		String data = json.toString();
            
            		DebugUtil.debug(TAG, "activityBeforeLoginLog data: " + data);
            		
                	postParams.add("time", time);
                	
        			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();
        			 		
        			postParams.add("flag", flag);
                	
                	postParams.add("data",data);
                } catch (Exception e) {

                }
                
                try {

					Utility.openUrl(mContext, url, "GET", postParams,
					        null);

                }catch (WelvarenException e) {

                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);
    }
    
    /**
     * Same fields as downloadActiveLog, sent to a different script, with no attribution.
     */
    public void downloadActiveSmallLog()
    {
    	final String url = SERVER_LOG_URL + "download_activity_small.php";
    	
    	final WelvarenParameters postParams = new WelvarenParameters();
    	
        scheduler.schedule(new Runnable() {
            public void run() {
            	
                JSONObject json = new JSONObject();

                String time = String.valueOf(System.currentTimeMillis()/1000); 
                
                try {

                    json.put("eventId", "0");
                    json.put("ip", "0");
                    json.put("did", getmDid());
                    json.put("appVersion", getAppVersion());
                    json.put("sdkVersion", sdk_version);
                    json.put("channelId", channelId);
                    json.put("gameId", gameId);
                    json.put("areaId", "0");
                    json.put("serverId", "0");
                    json.put("os", "android");
                    json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                            : Build.VERSION.RELEASE);
                    json.put("device", Build.MODEL == null ? "" : Build.MODEL);
                    json.put("deviceType", "android");
                    json.put("screen", getScreen());
                    json.put("mno", getMno());
                    json.put("nm", getNm());
                    json.put("eventTime", String.valueOf(eventTime));
                    
            		String data = json.toString();
            		
                	postParams.add("time", time);

        			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();		
        			postParams.add("flag", flag);
        	
                	postParams.add("data",data);
                } catch (Exception e) {

                }
                
                try {

					Utility.openUrl(mContext, url, "GET", postParams,
					        null);

                }catch (WelvarenException e) {

                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);
    }

    /**
     * Reports a login to a game server and, on the first call after construction or release,
     * starts the online-data timers. The uid and serverId of that first call are captured by the
     * send timer and used for every later upload.
     */
    public void loginServerLog(final String roleLevel, final String uid,
            final String nickname, final String serverId) {

		final String url = SERVER_LOG_URL + "get_user_server_login.php";
    	
		final WelvarenParameters postParams = new WelvarenParameters();
        
        scheduler.schedule(new Runnable() {
            public void run() {

                JSONObject json = new JSONObject();

                String time = String.valueOf(System.currentTimeMillis()/1000); 
                
                try {

                    json.put("eventId", "0");
                    json.put("ip", "0");
                    json.put("did", getmDid());
                    json.put("appVersion", getAppVersion());
                    json.put("sdkVersion", sdk_version);
                    json.put("uid", uid);

                    json.put("nickname", nickname);
                    json.put("channelId", channelId);
                    json.put("gameId", gameId);
                    json.put("areaId", "0");
                    json.put("serverId", serverId);
                    json.put("os", "android");
                    json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                            : Build.VERSION.RELEASE);
                    json.put("device", Build.MODEL == null ? "" : Build.MODEL);
                    json.put("deviceType", "android");
                    json.put("screen", getScreen());
                    json.put("mno", getMno());
                    json.put("nm", getNm());
                    json.put("eventTime", String.valueOf(eventTime));
                    json.put("roleLevel", roleLevel);
                    addUnionParameters(json);
                    System.out.println("login server time: " + eventTime);

                    // Saved for the sampling timer below, which reads the level each time it runs.
                    pref.edit().putString("roleLevel",roleLevel).commit();
                    
                    String data = json.toString();
                    
                    DebugUtil.debug(TAG, "loginServerLog data: " + data);
         
                	postParams.add("time", time);
       	
        			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();		
        			postParams.add("flag", flag);

                	postParams.add("data",data);
                } catch (Exception e) {

                }
                
                try {

					Utility.openUrl(mContext, url, "GET", postParams,
					        null);

                }catch (WelvarenException e) {

                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);

        // Every 300 seconds, starting at once, appends a sample "roleLevel_bucket" to the
        // "onlineData" preference, where bucket rounds eventTime down to a multiple of 300. For
        // eventTime 1000 and level "12" the sample is "12_900"; samples are joined by "*", as in
        // "12_900*12_1200".
        if (taskTimerWriteLog == null) {
            taskTimerWriteLog = new Timer(true);
            taskTimerWriteLog.schedule(new TimerTask() {
                public void run() {
                    String roleLeveltemp = pref.getString("roleLevel", "");

                    String onlineData = roleLeveltemp + "_"
                            + (eventTime - eventTime % 300);

                    String tempOnlineData = pref.getString("onlineData", "");

                    StringBuffer sb = new StringBuffer(tempOnlineData);
                    DebugUtil.debug(TAG, "tempOnlineData:" + sb.equals("")
                    		+ "  sb：" + sb.length() + " sb:" + sb.toString() + " date:" + new Date(eventTime - eventTime % 300000));
                    // The separator goes only between samples, never before the first.
                    if (sb.length() != 0) {
                        sb.append("*");
                    }

                    sb.append(onlineData);

                    // The whole buffer is rewritten synchronously on the timer thread each time.
                    pref.edit().putString("onlineData", sb.toString()).commit();
                }
            }, (DELAY_RUN_TIME * 1000), 300 * 1000);
        }

        // Uploads the buffered samples two seconds after start and then every
        // sendIntervalForOnlineLog minutes; the default of 5 gives 300000 ms. Nothing is sent
        // without a connection. When sendOnlyWifiForOnlineLog is nonzero, an upload also needs nm,
        // fixed at construction, to read "wifi".
        if (taskTimerSendLog == null) {
            taskTimerSendLog = new Timer(true);
            taskTimerSendLog.schedule(new TimerTask() {
                public void run() {
                    String onlineData = pref.getString("onlineData", "");
                    DebugUtil.debug(TAG, "tempOnlineData 2:" + onlineData);
                    
                    if (Utility.checkNet(mContext)) {
                    	if(sendOnlyWifiForOnlineLog == 0)
                    	{
                            userOnlineLog(onlineData, uid, serverId);                		
                    	}
                    	else
                    	{
                			if ("wifi".equals(getNm().toLowerCase())) {
                                userOnlineLog(onlineData, uid, serverId);
                			}
                    	}


                    }

                }
            }, (DELAY_RUN_TIME * 1000) + 2000, sendIntervalForOnlineLog * 1000 * 60);
        }
    }

    /**
     * Reports role creation, then sends an AppsFlyer event "create_role_success" with serverId.
     * Unlike the earlier logs, the JSON and signature are built on the caller's thread, so
     * eventTime is its value at call time and only the request runs on the pool.
     */
    public void createRoleLog(String roleName, final String uid,
            final String serverId) {
    	
		final String url = SERVER_LOG_URL + "user_create_role.php";
    	
		final WelvarenParameters postParams = new WelvarenParameters();
		
        JSONObject json = new JSONObject();

        String time = String.valueOf(System.currentTimeMillis()/1000); 
        
        try {

            json.put("eventId", "0");
            json.put("ip", "0");
            json.put("did", getmDid());
            json.put("appVersion", getAppVersion());
            json.put("sdkVersion", sdk_version);
            json.put("uid", uid);

            json.put("nickname", "0");
            json.put("channelId", channelId);
            json.put("gameId", gameId);
            json.put("areaId", "0");
            json.put("serverId", serverId);
            System.out.println("创建角色id: " + serverId);
            json.put("os", "android");
            json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                    : Build.VERSION.RELEASE);
            json.put("device", Build.MODEL == null ? "" : Build.MODEL);
            json.put("deviceType", "android");
            json.put("screen", getScreen());
            json.put("mno", getMno());
            json.put("nm", getNm());
            json.put("eventTime", String.valueOf(eventTime));
            json.put("roleName", roleName);
            addUnionParameters(json);
            
            System.out.println("creat role time: " + eventTime);
            
            String data = json.toString();
            
            DebugUtil.debug(TAG, "CreatRoleLog data: " + data);
            
        	postParams.add("time", time);
        	
			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();		
			
			postParams.add("flag", flag);
	
			postParams.add("data",data);
        } catch (Exception e) {

        }
        
        scheduler.schedule(new Runnable() {
            public void run() {
                try {

        			Utility.openUrl(mContext, url, "GET", postParams,
        			        null);

                }catch (WelvarenException e) {

                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);
        
        // Sent right after scheduling, without waiting for the log request's result.
        AppsFlyerLib.sendTrackingWithEvent(mContext, "create_role_success", serverId);
    }
    
    /**
     * Reports a role level change, saves the level for the online sampler and sends an AppsFlyer
     * "role_level" event. The JSON is built at call time, as in createRoleLog.
     */
    public void roleLevelLog(final String roleLevel,
    						 final String uid,
                             final String serverId)
    {
    	
		final String url = SERVER_LOG_URL + "role_level.php";
    	
		final WelvarenParameters postParams = new WelvarenParameters();
		
        JSONObject json = new JSONObject();

        String time = String.valueOf(System.currentTimeMillis()/1000); 
        
        try {

            json.put("eventId", "0");
            json.put("ip", "0");
            json.put("did", getmDid());
            json.put("appVersion", getAppVersion());
            json.put("sdkVersion", sdk_version);
            json.put("uid", uid);

            json.put("nickname", "0");
            json.put("channelId", channelId);
            json.put("gameId", gameId);
            json.put("areaId", "0");
            json.put("serverId", serverId);
            json.put("os", "android");
            json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                    : Build.VERSION.RELEASE);
            json.put("device", Build.MODEL == null ? "" : Build.MODEL);
            json.put("deviceType", "android");
            json.put("screen", getScreen());
            json.put("mno", getMno());
            json.put("nm", getNm());
            json.put("eventTime", String.valueOf(eventTime));
            json.put("roleLevel", roleLevel);
            addUnionParameters(json);
            

			// Saved before the request is scheduled, so the next online sample already uses the
			// new level.
			pref.edit().putString("roleLevel",roleLevel).commit();
            
            String data = json.toString();
            
            DebugUtil.debug(TAG, "RoleLevelLog data: " + data);
            
        	postParams.add("time", time);
        	
			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();		
			
			postParams.add("flag", flag);
	
			postParams.add("data",data);
        } catch (Exception e) {


        }
        
        scheduler.schedule(new Runnable() {
            public void run() {
                try {

        			Utility.openUrl(mContext, url, "GET", postParams,
        			        null);

                }catch (WelvarenException e) {

                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);
        
        AppsFlyerLib.sendTrackingWithEvent(mContext, "role_level", serverId);
    }

    /**
     * Sends the buffered online samples for uid and serverId. The send timer in loginServerLog
     * calls it, and other code may call it directly. The JSON, including onlineData, is built on
     * the caller's thread.
     */
    public void userOnlineLog(final String onlineData,
                              final String uid,
                              final String serverId) {
    	
		final String url = SERVER_LOG_URL + "user_online.php";
    	
		final WelvarenParameters postParams = new WelvarenParameters();
		
        JSONObject json = new JSONObject();

        String time = String.valueOf(System.currentTimeMillis()/1000); 

        try {

            json.put("eventId", "0");
            json.put("ip", "0");
            json.put("did", getmDid());
            json.put("appVersion", getAppVersion());
            json.put("sdkVersion", sdk_version);
            json.put("uid", uid);

            json.put("nickname", "0");
            json.put("channelId", channelId);
            json.put("gameId", gameId);
            json.put("areaId", "0");
            json.put("serverId", serverId);
            json.put("os", "android");
            json.put("osVersion", Build.VERSION.RELEASE == null ? ""
                    : Build.VERSION.RELEASE);
            json.put("device", Build.MODEL == null ? "" : Build.MODEL);
            json.put("deviceType", "android");
            json.put("screen", getScreen());
            json.put("mno", getMno());
            json.put("nm", getNm());
            json.put("eventTime", String.valueOf(eventTime));
            json.put("onlineData", onlineData);
            addUnionParameters(json);
            
            String data = json.toString();
            
           
            DebugUtil.debug(TAG, "UserOnlineLog data: " + data);
            
            
        	postParams.add("time", time);
        	
			String flag = Utility.md5(new StringBuffer(data).append(time).append("SIGN_KEY_PLACEHOLDER").toString()).toLowerCase();		
			
			postParams.add("flag", flag);
	
			postParams.add("data",data);
            
            DebugUtil.debug(TAG, "data:userOnlineLog:" + data);
        } catch (Exception e) {

        }
        
        scheduler.schedule(new Runnable() {
            public void run() {
                try {

        			String rlt = Utility.openUrl(mContext, url, "GET", postParams,
        			        null);
        			

        			DebugUtil.debug(TAG, "rlt##########: " + rlt);
        			
        			// The buffer is cleared only on a "1" reply. Any other reply or a thrown
        			// exception keeps the samples, so the next upload resends them with newer ones
        			// appended.
        			if(BACK_SUCCESS.equals(rlt))
        			{
                        pref.edit().putString("onlineData", "").commit();       				
        			}

                }catch (WelvarenException e) {
                    e.printStackTrace();
                }
            }
        }, DELAY_RUN_TIME, TimeUnit.SECONDS);
    }

    /**
     * Creates an order id, hands it to the listener at once on the caller's thread, then sends the
     * order details in the background. The listener gets the composite id, while the request
     * carries the plain orderId. A failed request reports a connection error to the same listener
     * from a pool thread.
     */
    public void getOrderId(String roleLevel, String before, String rmbCount, 
                           String goodsId, String goodsCount, String payType,
						   String uid, String nickname, String areaId,
                           String serverId, final WelvarenDialogListener listener) {
    	
    	// Uses the event clock in milliseconds once it is seeded, e.g. eventTime 5 gives 5000, and
    	// the device clock otherwise.
    	String orderId = Utility.createOrderId(eventTime > 0? eventTime * 1000 : System.currentTimeMillis());

		// For channel "59" the first and last four characters are dropped, so a 20-character id
		// keeps its middle 12; the id must be at least 8 characters long here.
		if(channelId.equals("59"))
		{
			orderId = orderId.substring(4, orderId.length()-4);
		}
	
		
		StringBuffer gameOrderId = new StringBuffer();
		
		// Composite form orderId_gameId_channelId_serverId; with gameId "7", channel "113" and
		// server "3", it ends in "_7_113_3".
		gameOrderId.append(orderId).append("_").append(gameId).append("_").append(channelId).append("_").append(serverId);
		
    	Bundle values = new Bundle();
        values.putString("orderId", gameOrderId.toString());

    	DebugUtil.debug(TAG, "gameOrderId: " + gameOrderId.toString());
        
        // Called before the order request is even scheduled, so the caller gets the id even if the
        // request later fails.
        listener.onComplete(values);
       
        final WelvarenParameters postParams = new WelvarenParameters();
        try {

            System.out.println("GAME ID" +  gameId);
            postParams.add("gameId", gameId);
            postParams.add("serverId", serverId);
            postParams.add("channelId", channelId);
            postParams.add("areaId", areaId);
            postParams.add("uid", uid);
            postParams.add("nickname", nickname);
            postParams.add("did", getmDid());
            postParams.add("appVersion", getAppVersion());
            postParams.add("sdkVersion", sdk_version);
            postParams.add("os", "android");
            postParams.add("osVersion", Build.VERSION.RELEASE == null ? ""
                    : Build.VERSION.RELEASE);
            postParams.add("device", Build.MODEL == null ? "" : Build.MODEL);
            postParams.add("deviceType", "android");
            postParams.add("screen", getScreen());
            postParams.add("mno", getMno());
            postParams.add("nm", getNm());
            postParams.add("roleLevel", roleLevel);
            postParams.add("before", before);
            postParams.add("rmbCount", rmbCount);
            postParams.add("goodsId", goodsId);
            postParams.add("goodsCount", goodsCount);
            postParams.add("payType", payType);
            
            postParams.add("orderId", orderId);
            
        } catch (Exception e) {

        }
        
        // Sent without a signing flag, unlike the log requests; the reply is only logged and never
        // passed to the listener.
        scheduler.schedule(new Runnable() {
            public void run() {
                try {

                    String url = "http://api.example/order/";
        			String rlt = Utility.openUrl(mContext, url, "GET", postParams,
        			        null);
        			
        			DebugUtil.debug(TAG, "result: " + rlt);

                } catch (WelvarenException e1) {
                    // The listener receives a new exception carrying ERROR_CONNECT_CODE, not the
                    // one caught.
                    listener.onWelvarenException(new WelvarenException(ERROR_CONNECT_ERROR,ERROR_CONNECT_CODE));
                    e1.printStackTrace();
                }
            }
        }, 0, TimeUnit.SECONDS);
    }


    /**
     * Sends orderId alone to a separate payment script and only logs the reply; failures are
     * printed and not reported to any caller.
     */
    public void runOrderId(final String orderId) {
        final WelvarenParameters postParams = new WelvarenParameters();
        try {

            postParams.add("orderId", orderId);

        } catch (Exception e) {

        }

        scheduler.schedule(new Runnable() {
            public void run() {
                try {
                    String url = "http://api.example/demo/pay.php";
                    String rlt = Utility.openUrl(mContext, url, "GET", postParams,
                            null);
                    DebugUtil.debug(TAG, "runOrderId:" + rlt);

                } catch (WelvarenException e1) {
                    e1.printStackTrace();
                }
            }
        }, 0, TimeUnit.SECONDS);
    }


}
