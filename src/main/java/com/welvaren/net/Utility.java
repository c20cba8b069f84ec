/*
 * Static helpers for the SDK's HTTP traffic and its small encodings. openUrl builds the query with
 * encodeUrl, sends the request through download over HttpURLConnection and decodes the body as
 * UTF-8; an I/O failure or a status other than 200 becomes a WelvarenException. parseUrl reads the
 * pairs back out of a redirect URL's query and fragment. md5 and createOrderId make identifiers,
 * and checkNet, getNM and getMno read the device's network state.
 */
package com.welvaren.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's requests to its servers, and the helpers that build and read them.
 */
public class Utility {
	/**
	 * The limit in milliseconds for connecting and again for each read, so 15 s.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * Shared by all calls and threads, and incrementAndGet keeps two ids made in the same second
	 * apart.
	 */
	private static final AtomicInteger ORDER_SEQUENCE = new AtomicInteger();

	/**
	 * Sends a request and returns the answer's body. GET sends the parameters as the query, POST as
	 * the form body. A failed request, or a status other than 200, throws with that status.
	 */
	public static String openUrl(Context context, String url, String method,
			WelvarenParameters params, WelvarenParameters headers) throws WelvarenException {
		String query = encodeUrl(params);
		boolean post = "POST".equals(method);
		if (!post && query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		download(url, method, headers, post ? query : null, body);
		try {
			return body.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new WelvarenException(e.getMessage(), -1);
		}
	}

	/** Sends a request and copies the answer's body to out; form, if not null, is the POST body. */
	static void download(String url, String method, WelvarenParameters headers, String form,
			OutputStream out) throws WelvarenException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			// The keys and values are parallel lists, read by the same index.
			for (int i = 0; headers != null && i < headers.keys.size(); i++) {
				conn.setRequestProperty(headers.keys.get(i), headers.values.get(i));
			}
			if (form != null) {
				// setDoOutput lets the request carry a body, and getOutputStream opens the
				// connection to write it.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();
			}
			// getResponseCode sends the request if it has not been sent yet, then reads the
			// status.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// The exception carries the status, such as 404, while I/O failures below carry
				// -1.
				throw new WelvarenException("HTTP " + status + " " + url, status);
			}
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the copy.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (IOException e) {
			throw new WelvarenException(e.toString(), -1);
		}
	}

	/** The pairs as name=value joined by '&', each URL-encoded; "" for none. */
	static String encodeUrl(WelvarenParameters params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; params != null && i < params.keys.size(); i++) {
			String value = params.values.get(i);
			// A null value is sent as empty, so a=1 and b=null give a=1&b=, and URLEncoder turns
			// spaces into +.
			sb.append(i == 0 ? "" : "&").append(encode(params.keys.get(i))).append('=')
					.append(encode(value == null ? "" : value));
		}
		return sb.toString();
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The pairs of a URL's query and fragment, decoded. */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url);
		// Fragment pairs are put after the query pairs, so a name found in both keeps the
		// fragment's value.
		decodeUrl(uri.getEncodedQuery(), values);
		decodeUrl(uri.getEncodedFragment(), values);
		return values;
	}

	private static void decodeUrl(String pairs, Bundle values) {
		if (pairs == null) {
			return;
		}
		try {
			for (String pair : pairs.split("&")) {
				int eq = pair.indexOf('=');
				// A pair with no = or with an empty name, such as flag or =x, is skipped; a=b=c
				// keeps b=c as its value.
				if (eq > 0) {
					values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The MD5 digest of the text's UTF-8 bytes, in lower-case hex. */
	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// b & 0xff turns the signed byte into 0..255, so %02x always gives two digits; -1
			// becomes ff.
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean checkNet(Context context) {
		NetworkInfo info = activeNetwork(context);
		// No active network counts as not connected.
		return info != null && info.isConnected();
	}

	/** The type name of the active network in lower case, "wifi" on Wi-Fi; "" with none. */
	public static String getNM(Context context) {
		NetworkInfo info = activeNetwork(context);
		String type = info == null ? null : info.getTypeName();
		// Locale.US keeps the lower-casing independent of the device language, so WIFI becomes
		// wifi.
		return type == null ? "" : type.toLowerCase(Locale.US);
	}

	/** The name of the mobile network's operator; "" if unknown. */
	public static String getMno(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/** An order id: the time to the second, then a sequence number that differs at each call. */
	public static String createOrderId(long millis) {
		// Fourteen digits of local time followed by four of the sequence; the 12345th call ends in
		// 2345, and the sequence repeats every 10000 calls.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis))
				+ String.format(Locale.US, "%04d", ORDER_SEQUENCE.incrementAndGet() % 10000);
	}
}
