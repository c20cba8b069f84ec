// Stand-in for the SDK's servers, log.example and api.example, which can't be had here: one HTTP
// server on 127.0.0.1, which the JVM's http.proxyHost and http.proxyPort settings point the code's
// URLs at. It checks the statistics events' flags, records orders and marks them paid, answers the
// billing and version requests, and prints each request it takes.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {
	/** The key that the statistics flags are signed with. */
	private static final String KEY = "SIGN_KEY_PLACEHOLDER";
	private static final List<String> EVENT_PAGES = Arrays.asList("/user_login.php", "/activity_open.php",
			"/activity_before_login.php", "/download_activity.php", "/download_activity_small.php",
			"/get_user_server_login.php", "/user_create_role.php", "/role_level.php", "/user_online.php");

	/** The number of requests taken so far. */
	public static final AtomicInteger requests = new AtomicInteger();
	private static final Set<String> orders = ConcurrentHashMap.newKeySet();
	private static HttpServer server;

	/** Starts the server, once, and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", SdkServer::handle);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath();
		Map<String, String> params = new LinkedHashMap<>();
		decode(exchange.getRequestURI().getRawQuery(), params);
		decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), params);
		System.out.println("SdkServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getHost()
				+ page + " " + params);
		try {
			if ("log.example".equals(exchange.getRequestURI().getHost())) {
				log(exchange, page, params);
			} else {
				api(exchange, page, params);
			}
		} finally {
			requests.incrementAndGet();
		}
	}

	private static void log(HttpExchange exchange, String page, Map<String, String> params) throws IOException {
		String time = params.get("time");
		String flag = params.get("flag");
		String data = params.get("data");
		if (page.equals("/init_info.php")) {
			if (time == null || flag == null) {
				answer(exchange, 200, "-1");
			} else if (!flag.equals(md5(time + KEY))) {
				answer(exchange, 200, "-2");
			} else {
				answer(exchange, 200, "{\"serverTime\":" + System.currentTimeMillis() / 1000
						+ ",\"sendIntervalForOnlineLog\":5,\"sendOnlyWifiForOnlineLog\":0}");
			}
		} else if (!EVENT_PAGES.contains(page)) {
			answer(exchange, 404, "no such page");
		} else if (time == null || flag == null || data == null) {
			answer(exchange, 200, "-1");
		} else if (!flag.equals(md5(data + time + KEY))) {
			answer(exchange, 200, "-2");
		} else {
			answer(exchange, 200, "1");
		}
	}

	private static void api(HttpExchange exchange, String page, Map<String, String> params) throws IOException {
		if (page.equals("/order/")) {
			// Recorded under the id that the game's order carries: orderId_gameId_channelId_serverId.
			orders.add(params.get("orderId") + "_" + params.get("gameId") + "_" + params.get("channelId") + "_"
					+ params.get("serverId"));
			answer(exchange, 200, "1");
		} else if (page.equals("/demo/pay.php")) {
			if (orders.contains(params.get("orderId"))) {
				System.out.println("SdkServer: order " + params.get("orderId") + " paid");
				answer(exchange, 200, "1");
			} else {
				answer(exchange, 404, "unknown order");
			}
		} else if (page.equals("/pay/")) {
			if (isEmpty(params.get("token"))) {
				answer(exchange, 401, "invalid token");
			} else if (isEmpty(params.get("money")) || isEmpty(params.get("productName"))) {
				answer(exchange, 200, "{\"code\":\"1\",\"content\":\"缺少金額或商品\"}");
			} else {
				answer(exchange, 200, "{\"code\":\"0\",\"content\":\"http://api.example/pay/page?orderId="
						+ URLEncoder.encode(params.get("orderId"), "UTF-8") + "\"}");
			}
		} else if (page.equals("/version/")) {
			// The newest version comes from the settings newestVersion (a version code, written into
			// the answer as it is given; 0, none, by default) and forceUpdate.
			answer(exchange, 200, "{\"versionCode\":" + System.getProperty("newestVersion", "0") + ",\"force\":"
					+ Boolean.getBoolean("forceUpdate") + ",\"url\":\"http://api.example/download/mxqy.apk\"}");
		} else if (page.equals("/download/mxqy.apk")) {
			answer(exchange, 200, "APK of version " + System.getProperty("newestVersion", "0"));
		} else {
			answer(exchange, 404, "no such page");
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void decode(String pairs, Map<String, String> params) throws IOException {
		if (pairs == null || pairs.isEmpty()) {
			return;
		}
		for (String pair : pairs.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	private static String md5(String text) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
