/*
 * Runs a once-a-minute check on the main looper that posts a notification when the saved time of
 * day falls between two checks. onStartCommand arms the first check once for each instance, each
 * check schedules the next one, and onDestroy removes the one still pending. checkNotice reads the
 * time and the text from the SP preferences at every check, so new values apply from the next
 * minute. showNotice builds the notification, with a channel on Android O and later, and tapping
 * it opens GetAndroidInformationAcitity.
 */
package com.my4399.mxqy.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.my4399.mxqy.GetAndroidInformationAcitity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The local notice: once a minute it checks whether the device clock has passed the time of day
 * that SaveNoticeCondition saved (HH:mm) since the last check, and then shows the saved text as a
 * notification. The saved values are read at each check.
 */
public class TimeService extends Service {
	private static final long CHECK_INTERVAL = 60 * 1000;
	private static final long DAY = 24 * 60 * 60 * 1000;
	private static final String CHANNEL_ID = "notice";
	private static final int NOTICE_ID = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Time of the previous check; 0 means no chain is armed yet, so a second start posts no second
	 * chain.
	 */
	private long mLastCheck = 0;

	private final Runnable mCheck = new Runnable() {
		public void run() {
			long now = System.currentTimeMillis();
			// The window runs from mLastCheck, exclusive, to now, inclusive, so neighbouring
			// windows share no instant and a due time fires once.
			checkNotice(mLastCheck, now);
			mLastCheck = now;
			mHandler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mLastCheck == 0) {
			mLastCheck = System.currentTimeMillis();
			mHandler.postDelayed(mCheck, CHECK_INTERVAL);
		}
		// START_STICKY asks Android to restart the service after its process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mCheck);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Shows the notice if its time of day came after from and not after to. */
	private void checkNotice(long from, long to) {
		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		// Strict HH:mm parsing, so an empty or malformed saved value throws ParseException and the
		// check shows nothing.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		format.setLenient(false);
		Calendar time = Calendar.getInstance();
		try {
			time.setTime(format.parse(sp.getString("STRING_NOTICE_TIME", "")));
		} catch (ParseException e) {
			return;
		}
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(to);
		// The due time is the saved hour and minute on the calendar day of to, in the default time
		// zone.
		due.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		due.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		// A due time later than to is moved to the day before; saved 23:59 with checks at 23:58:40
		// and 00:00:10 gives the previous day's 23:59:00, which lies between them.
		long dueMillis = due.getTimeInMillis() > to ? due.getTimeInMillis() - DAY : due.getTimeInMillis();
		if (dueMillis > from) {
			showNotice(sp.getString("STRING_NOTICE_CONTENT", ""));
		}
	}

	private void showNotice(String content) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels are needed from Android O, and this one is created again with each notice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent open = new Intent(this, GetAndroidInformationAcitity.class);
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(content)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true);
		// The id is fixed, so a new notice replaces one that is still shown.
		manager.notify(NOTICE_ID, builder.build());
	}
}
