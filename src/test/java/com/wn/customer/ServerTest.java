package com.wn.customer;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;

import server.ApiServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

/**
 * Base of the job tests (and the start host): one API server on loopback for the run, the app's server setting
 * pointed at it, and the location stand-in's setting at the seeded shops' city.
 */
public abstract class ServerTest {
	protected static ApiServer server;
	protected final AppRunner app = new AppRunner();
	/** Has no cookie handler: the JVM-wide one that the app installs neither adds cookies to these calls nor keeps theirs. */
	private static final HttpClient DEVICE = HttpClient.newHttpClient();

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(0);
		}
		System.setProperty("wn.server", "http://127.0.0.1:" + server.getPort());
		// The chat library's default debugger is a Swing window, which a headless JVM refuses; the app turns debugging on.
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		System.setProperty("wn.location.lat", System.getProperty("wn.location.lat", "31.2304"));
		System.setProperty("wn.location.lng", System.getProperty("wn.location.lng", "121.4737"));
		System.setProperty("wn.location.city", System.getProperty("wn.location.city", "上海"));
	}

	/** Calls the API server as another device would (a fixture, not the app); session[0] keeps that device's cookie. */
	static JSONObject api(String[] session, String path, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/app/apiv1/" + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		if (session[0] != null) {
			request.header("Cookie", session[0]);
		}
		HttpResponse<String> reply = DEVICE.send(request.build(), HttpResponse.BodyHandlers.ofString());
		session[0] = reply.headers().firstValue("Set-Cookie").map(c -> c.split(";")[0]).orElse(session[0]);
		return JSON.parseObject(reply.body());
	}

	/** A new account with the password, signed up by SMS code on another device, whose session then keeps its login; answers its phone. */
	static String newAccount(String[] session, String password) throws Exception {
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		assertEquals("success", api(session, "account/signup", "cellphone_no", phone).getString("code"));
		assertEquals("success", api(session, "account/verification", "cellphone_no", phone, "verify_code", server.lastSmsCode(phone)).getString("code"));
		assertEquals("success", api(session, "account/baseinfo", "password", Base64.getEncoder().encodeToString(password.getBytes("UTF-8"))).getString("code"));
		return phone;
	}
}
