// Stand-in for the app's own server, which can't be had: a small HTTP server on 127.0.0.1 that
// answers the app's servlets from the data folder it ships (stubs/server-data) and serves its files.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POST (or GET) /servlet/<name> goes to the handler registered under that name, and a GET of a
 * path registered as a name (a page such as /m/mn.jsp) to its handler; every other GET is a file
 * under <dataDir>/web. Each area class registers its servlets in the constructor below.
 */
public class Server {

	/**
	 * One servlet. It returns a JSONObject, a JSONArray or a String, sent back as the body, or null
	 * for not found (404).
	 */
	interface Handler {
		Object handle(Request r) throws Exception;
	}

	private final Map<String, Handler> servlets = new HashMap<String, Handler>();
	private final Data data;
	private HttpServer http;
	private ExecutorService pool;

	private Server(File dataDir) throws IOException {
		data = new Data(dataDir);
		new UserArea(data).register(this);
		new CatalogArea(data).register(this);
		AnswerArea answers = new AnswerArea(data);
		new HomeArea(data, answers).register(this);
		new ManageArea(data).register(this);
		answers.register(this);
		new LibraryArea(data).register(this);
		new StudyArea(data, answers).register(this);
		new LiveArea(data).register(this);
		new WebPageArea(data, answers).register(this);
	}

	public static Server start(int port, File dataDir) throws IOException {
		Server s = new Server(dataDir);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	void servlet(String name, Handler h) {
		servlets.put(name, h);
	}

	/** The handler registered under that name so far, or null. */
	Handler servlet(String name) {
		return servlets.get(name);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/servlet/")) {
				callServlet(ex, path.substring("/servlet/".length()));
			} else if (servlets.containsKey(path)) {
				callServlet(ex, path);
			} else {
				sendFile(ex, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void callServlet(HttpExchange ex, String name) throws Exception {
		Handler h = servlets.get(name);
		if (h == null) {
			send(ex, 404, "text/plain", ("no servlet " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), params);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.contains("x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
		}
		Request r = new Request(params, body, ex.getRemoteAddress().getAddress().getHostAddress());
		Object out;
		// One servlet at a time, so the stored lists need no further locking.
		synchronized (data) {
			out = h.handle(r);
		}
		if (out == null) {
			send(ex, 404, "text/plain", ("not found " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String ct = out instanceof String ? (((String) out).startsWith("<html") ? TYPES.get("html") : "text/plain;charset=UTF-8") : "application/json;charset=UTF-8";
		send(ex, 200, ct, String.valueOf(out).getBytes(StandardCharsets.UTF_8));
	}

	private void sendFile(HttpExchange ex, String path) throws IOException {
		String posted = data.files.get(path);
		if (posted != null) {
			send(ex, 200, TYPES.get("json"), posted.getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] picture = data.pictures.get(path);
		if (picture != null) {
			send(ex, 200, TYPES.get(path.substring(path.lastIndexOf('.') + 1)), picture);
			return;
		}
		File f = data.webFile(path);
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", ("not found " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = f.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = TYPES.get(ext);
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			// One byte range, as the app's multi-thread downloader asks for: bytes=start-end.
			String[] se = range.substring(6).split("-", 2);
			long start = Long.parseLong(se[0]);
			long end = se.length > 1 && !se[1].isEmpty() ? Math.min(Long.parseLong(se[1]), f.length() - 1) : f.length() - 1;
			byte[] all = Files.readAllBytes(f.toPath());
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + f.length());
			ex.sendResponseHeaders(206, end - start + 1);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(all, (int) start, (int) (end - start + 1));
			}
			return;
		}
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		try (OutputStream os = ex.getResponseBody()) {
			Files.copy(f.toPath(), os);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		TYPES.put("json", "application/json;charset=UTF-8");
		TYPES.put("js", "application/json;charset=UTF-8");
		TYPES.put("paper", "application/json;charset=UTF-8");
		TYPES.put("html", "text/html;charset=UTF-8");
		TYPES.put("htm", "text/html;charset=UTF-8");
		TYPES.put("jsp", "text/html;charset=UTF-8");
		TYPES.put("txt", "text/plain;charset=UTF-8");
		TYPES.put("pdf", "application/pdf");
		TYPES.put("mp4", "video/mp4");
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("png", "image/png");
		TYPES.put("jpg", "image/jpeg");
	}

	/** Arguments: port (default 8080, 0 for a free one) and data folder (default stubs/server-data). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server-data");
		Server s = start(port, dir);
		System.out.println("http://127.0.0.1:" + s.getPort());
	}
}
