package org.apache.cordova.api;

/**
 * Stand-in for Cordova 2's CallbackContext: it keeps the first result a plug-in sends, success
 * or error, for the host to read.
 */
public class CallbackContext {
	private boolean finished;
	private boolean ok;
	private Object message;

	public void success(String message) {
		finish(true, message);
	}

	public void success(int message) {
		finish(true, message);
	}

	public void error(String message) {
		finish(false, message);
	}

	private synchronized void finish(boolean ok, Object message) {
		if (finished)
			return;
		finished = true;
		this.ok = ok;
		this.message = message;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public synchronized boolean isSuccess() {
		return finished && ok;
	}

	public synchronized Object getMessage() {
		return message;
	}
}
