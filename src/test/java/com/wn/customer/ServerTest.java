package com.wn.customer;

import org.junit.BeforeClass;

import server.ApiServer;

/** Base of the job tests: one API server on loopback for the run, and the app's setting pointed at it. */
public abstract class ServerTest {
	protected static ApiServer server;
	protected final AppRunner app = new AppRunner();

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(0);
		}
		System.setProperty("wn.server", "http://127.0.0.1:" + server.getPort());
	}
}
