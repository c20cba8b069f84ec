// The README's example: it does Unity's part and no more. It starts the server stand-in and the
// activity in Robolectric, then runs the calls in the file that -Dcalls names, one a line:
//   Name|arg|arg...    calls the activity's public method of that name, as Unity would
//   navigate|URL       the open web dialog's page goes to URL
//   close              presses the web dialog's close button
//   button|positive    presses that button of the dialog shown (or button|negative)
//   wait|SECONDS       lets that much time pass on the device clock
// After each line it lets the main looper and the background work run, and prints what a person
// would see: the UnitySendMessage lines, each new toast, dialog, notification or screen, and the
// URL that a web dialog loads.

package com.my4399.mxqy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

/**
 * Robolectric runs run() as a test, and ProcessMemoryShadow answers getProcessMemoryInfo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class UnityDriver {
	/**
	 * Holds the dialogs and notifications already printed; show() adds each one and prints it only
	 * when the add is new.
	 */
	private final Set<Object> seen = new HashSet<>();
	/**
	 * The toast count at the last print, so a higher ShadowToast count means new toasts.
	 */
	private int toasts = 0;
	/**
	 * The URL that the web dialog had loaded at the last show(), so each load prints once; it is
	 * null while no web dialog shows.
	 */
	private String lastUrl;

	@Test
	public void run() throws Exception {
		SdkServer.start();
		// A phone as most are: its external storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() runs the activity through create, start, postCreate, resume and visible.
		GetAndroidInformationAcitity activity = Robolectric.buildActivity(GetAndroidInformationAcitity.class)
				.setup().get();
		// Prints whatever the launch showed before the first call is read.
		settle();
		// The path comes from the calls system property, and the whole file is read as UTF-8
		// before any line runs.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			// The -1 limit keeps trailing empty fields, so "Name|a|" gives args a and "" and
			// matches a method with two parameters.
			String[] parts = line.split("\\|", -1);
			String[] args = Arrays.copyOfRange(parts, 1, parts.length);
			if (parts[0].equals("navigate")) {
				navigate(args[0]);
			} else if (parts[0].equals("close")) {
				webDialog().findViewById(R.id.webview_close).performClick();
			} else if (parts[0].equals("button")) {
				// Any word but positive picks the negative button of the alert dialog shown last.
				ShadowAlertDialog.getLatestAlertDialog().getButton(args[0].equals("positive")
						? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			} else if (parts[0].equals("wait")) {
				// Moves the main looper's clock forward, running every task that falls due within
				// that time, such as TimeService's minute checks.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(args[0])));
			} else {
				call(activity, parts[0], args);
			}
			// Each line's effects, its background requests included, are printed before the next
			// line is read.
			settle();
		}
	}

	/** Calls the public method with that name and number of parameters, turning each argument into its type. */
	private static void call(Object target, String name, String[] args) throws Exception {
		// getMethods also lists inherited public methods, and the first one in its order with the
		// name and the count is the one called.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					// Only these five primitive types are parsed, and any other parameter gets the
					// text as it is, so "3" becomes Integer 3 for an int and stays "3" for a
					// String.
					values[i] = type == int.class ? Integer.valueOf(args[i])
							: type == long.class ? Long.valueOf(args[i])
							: type == float.class ? Float.valueOf(args[i])
							: type == double.class ? Double.valueOf(args[i])
							: type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
				}
				// If the called method throws, invoke wraps the exception in
				// InvocationTargetException, and that ends the run.
				method.invoke(target, values);
				return;
			}
		}
		// A misspelled name or a wrong number of fields stops the whole run here.
		throw new IllegalArgumentException("no public method " + name + " with " + args.length + " arguments");
	}

	/** Runs the main looper until it and the server stand-in have been quiet for half a second. */
	private void settle() throws Exception {
		// No real count equals -1, so the first pass never counts as quiet.
		int requests = -1;
		// Ten quiet passes of about 50 ms make the half second, and any new request or pending
		// main-looper task starts the count again.
		for (int quiet = 0; quiet < 10;) {
			shadowOf(Looper.getMainLooper()).idle();
			startServices();
			show();
			Thread.sleep(50);
			int now = SdkServer.requests.get();
			// A pass is quiet only when no request came since the last pass and the main looper
			// has nothing due; counts of 3, 3 and then 4 reset at the 4.
			quiet = now == requests && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			requests = now;
		}
	}

	/** Starts the services that the app asked Android to start, as Android would. */
	@SuppressWarnings("unchecked")
	private static void startServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// Start requests are drained one by one, so a service started while another one starts is
		// picked up in the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// Only explicit intents can be handled, because the class is loaded by the name in the
			// intent's component.
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// onStartCommand gets flags 0 and startId 1, and each start request builds a new
			// service instance.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	private void show() {
		Application app = RuntimeEnvironment.getApplication();
		// ShadowToast's count only grows, so a difference means at least one new toast, and only
		// the latest toast's text is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// The seen set keeps each shown dialog from printing again on every pass.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (seen.add(dialog)) {
				// An alert dialog prints its title, message and both button labels; any other
				// dialog is taken as a web dialog and must hold a recharge_wv_title TextView.
				System.out.println(dialog instanceof AlertDialog
						? "dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
								+ shadowOf((AlertDialog) dialog).getMessage() + " ["
								+ ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
								+ ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]"
						: "web dialog: " + ((TextView) dialog.findViewById(R.id.recharge_wv_title)).getText());
			}
		}
		Dialog web = webDialog();
		String url = web == null ? null : shadowOf((WebView) web.findViewById(R.id.recharge_webview)).getLastLoadedUrl();
		if (url != null && !url.equals(lastUrl)) {
			System.out.println("web dialog loads: " + url);
		}
		// This is set to null while no web dialog shows, so the same URL in a later dialog prints
		// again.
		lastUrl = url;
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (seen.add(notification)) {
				System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		// Each started activity is taken off the queue as it prints, so it appears once.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("screen: " + intent);
		}
	}

	/** The open web dialog's page goes to url: its WebViewClient is told, as WebView would. */
	static void navigate(String url) {
		WebView view = webDialog().findViewById(R.id.recharge_webview);
		// When the client answers false, the view loads the URL itself, as WebView does; true
		// means the app has handled the URL.
		if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
	}

	/** The web dialog that is showing, or null. */
	static Dialog webDialog() {
		// The first dialog that is showing and has a recharge_webview is returned.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.recharge_webview) != null) {
				return dialog;
			}
		}
		return null;
	}
}
