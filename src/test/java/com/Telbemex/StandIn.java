package com.Telbemex;

import java.io.File;

import org.junit.rules.ExternalResource;

import stub.server.Server;

/** Starts the server stand-in on a free port for each test and points the app's addresses at it. */
public class StandIn extends ExternalResource {
	public Server server;

	@Override
	protected void before() throws Throwable {
		server = Server.start(0, new File("stubs/server-data"));
		for (String key : new String[] { "NETWORK", "SECURE", "WRITE", "DATA", "CDN", "CACHE" }) {
			System.setProperty("andbook." + key, base());
		}
	}

	public String base() {
		return "http://127.0.0.1:" + server.getPort();
	}

	@Override
	protected void after() {
		server.stop();
	}
}
