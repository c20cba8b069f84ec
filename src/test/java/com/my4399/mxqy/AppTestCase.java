/*
 * Base class for the app's Robolectric tests. Before each test it starts the local HTTP server
 * from SdkServer and builds GetAndroidInformationAcitity, and after each test it clears the SDK's
 * static singletons by reflection. Standard output is captured into one buffer from class load
 * onward. This turns the UnitySendMessage lines and the server's request lines into text that
 * until, await and line search. Tests call the activity's Unity-facing methods and then wait on
 * printed lines rather than on callbacks.
 */
package com.my4399.mxqy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvaren.datalog.WelvarenDataLog;
import com.welvaren.net.Welvaren;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

/**
 * Starts the server stand-in and the activity as Android builds it, and reads what the stand-ins
 * print: the UnitySendMessage lines and the requests that the server takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public abstract class AppTestCase {
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		// Each byte goes to the shared buffer under its lock, because the server's handler threads
		// and the test thread print at the same time; autoflush makes each println reach the
		// buffer at once, and console output is no longer shown.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	protected GetAndroidInformationAcitity activity;

	@Before
	public void startApp() throws Exception {
		SdkServer.start();
		synchronized (printed) {
			// The buffer is reset after the server starts but before the activity is built, so
			// output from earlier tests is dropped while everything onCreate prints is kept.
			printed.reset();
		}
		activity = Robolectric.buildActivity(GetAndroidInformationAcitity.class).setup().get();
	}

	/** The SDK's singletons and timers live as long as the process: each test starts them anew. */
	@After
	public void stopSdk() {
		// The check keeps getInstance from being called when no instance was made during the test.
		if (ReflectionHelpers.getStaticField(WelvarenDataLog.class, "mWelvarenInstance") != null) {
			WelvarenDataLog.getInstance(activity, "").release();
		}
		ReflectionHelpers.setStaticField(WelvarenDataLog.class, "mWelvarenInstance", null);
		ReflectionHelpers.setStaticField(Welvaren.class, "mInstance", null);
	}

	protected static String printed() {
		synchronized (printed) {
			return new String(printed.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper, and lets the background work run, until the condition holds. */
	protected static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds with a 20 ms sleep each, about 10 seconds plus the idling, before the
		// test fails with everything printed so far.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("waited in vain; printed:\n" + printed());
	}

	/** Waits until a printed line holds all the parts, and returns that line. */
	protected static String await(String... parts) throws InterruptedException {
		// The line is searched again after the wait because until only reports that a match
		// exists.
		until(() -> line(parts) != null);
		return line(parts);
	}

	private static String line(String... parts) {
		// Output is split on newlines only, and the first line holding every part wins; with no
		// parts at all, allMatch is true and the first line is returned.
		for (String line : printed().split("\n")) {
			if (Arrays.stream(parts).allMatch(line::contains)) {
				return line;
			}
		}
		return null;
	}

	/** Logs in through the login web dialog as the user with suid 42 and token tok. */
	protected void login() throws InterruptedException {
		activity.InitSDK_tw();
		activity.Login_tw();
		// Sending the web dialog to the SDK's redirect URL with these query fields plays a
		// successful server answer, and await then blocks until the activity reports
		// LoginComplete.
		UnityDriver.navigate(Welvaren.getInstance().getRedirectUrl()
				+ "?username=ann&timestamp=1700000000&signStr=abc&suid=42&targetServerId=1&verifyToken=tok");
		await("LoginComplete");
	}
}
