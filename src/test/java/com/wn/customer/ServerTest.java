package com.wn.customer;

import org.junit.BeforeClass;

import server.ApiServer;

/**
 * Base of the job tests (and the start host): one API server on loopback for the run, the app's server setting
 * pointed at it, and the location stand-in's setting at the seeded shops' city.
 */
public abstract class ServerTest {
	protected static ApiServer server;
	protected final AppRunner app = new AppRunner();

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
}
