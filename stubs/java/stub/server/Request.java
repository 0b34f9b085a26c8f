// Stand-in for the app's own server, which can't be had: one servlet call, its parameters and body.
package stub.server;

import java.util.Map;

/** Form parameters (query string and url-encoded body, UTF-8), the raw body and the caller's address. */
final class Request {
	final Map<String, String> params;
	final byte[] body;
	final String remoteAddress;

	Request(Map<String, String> params, byte[] body, String remoteAddress) {
		this.params = params;
		this.body = body;
		this.remoteAddress = remoteAddress;
	}

	/** The parameter, or null when it was not sent. */
	String get(String name) {
		return params.get(name);
	}
}
