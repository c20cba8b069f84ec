/*
 * Tests of TimeService's scheduled notice. The service is started as the activity asked, a time of
 * day and a text are saved through SaveNoticeCondition, and the main looper's clock is then
 * advanced. The tests check that the notification appears only once its time has come, that a
 * later save replaces an earlier one, and that an unreadable time never shows anything.
 */
package com.my4399.mxqy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.my4399.mxqy.service.TimeService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

public class TimeServiceTest extends AppTestCase {

	/** Starts the service that the activity asked for, as Android does. */
	private void startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand with flags 0 and start id 1 runs onStartCommand after onCreate, as the
		// system would.
		Robolectric.buildService(TimeService.class, intent).create().startCommand(0, 1);
	}

	/** The device clock's time of day, that many minutes from now, as HH:mm. */
	private static String inMinutes(int minutes) {
		// The shadow clock is read here and advanced by idleFor, so the saved time and the waits
		// agree; for example, at 13:55 a value of 10 minutes gives 14:05.
		return new SimpleDateFormat("HH:mm", Locale.US).format(ShadowSystem.currentTimeMillis() + minutes * 60000L);
	}

	private static void waitMinutes(int minutes) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void showsTheNoticeWhenTheClockReachesItsTime() {
		startService();
		activity.SaveNoticeCondition(inMinutes(10), "Come back!");
		// HH:mm drops the seconds, so the notice can fall due up to a minute before ten minutes
		// have passed: 9 minutes is still before it, and 11 minutes is surely after it.
		waitMinutes(9);
		assertEquals(0, notifications().size());
		waitMinutes(2);
		assertEquals(1, notifications().size());
		assertEquals("Come back!", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("mxqy", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// A fresh service given a null intent is expected to answer START_STICKY, which asks the
		// system to restart it after killing it.
		assertEquals(Service.START_STICKY,
				Robolectric.buildService(TimeService.class).create().get().onStartCommand(null, 0, 1));
	}

	@Test
	public void aNewerNoticeReplacesTheOlder() {
		startService();
		activity.SaveNoticeCondition(inMinutes(5), "old");
		activity.SaveNoticeCondition(inMinutes(10), "new");
		// At 7 minutes the older 5-minute notice would have shown if it had been kept.
		waitMinutes(7);
		assertEquals(0, notifications().size());
		waitMinutes(4);
		assertEquals("new", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void anUnreadableTimeShowsNothing() {
		startService();
		activity.SaveNoticeCondition("later", "never");
		// Twenty-five hours pass every time of day at least once, so any readable time would have
		// come round.
		waitMinutes(25 * 60);
		assertEquals(0, notifications().size());
	}
}
