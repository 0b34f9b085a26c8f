package com.Telbemex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Set;

import org.junit.rules.ExternalResource;

import stub.server.Server;

/** Starts the server stand-in on a free port for each test and points the app's addresses at it. */
public class StandIn extends ExternalResource {
	public Server server;
	private Set<Thread> before;

	static {
		// As on a device, a URL's content is its stream (the JDK would hand a picture back decoded).
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Override
	protected void before() throws Throwable {
		before = Thread.getAllStackTraces().keySet();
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
		// The app's worker threads (plain new Thread()s) of this test end and post their last
		// messages here, not into the next test.
		long end = System.currentTimeMillis() + 5000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				try {
					t.join(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
				}
			}
		}
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
		}
	}
}
