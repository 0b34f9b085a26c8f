// Stand-in for the app's own server, which can't be had: the data folder, read once at start.
package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * users.json, classes.json, catalog.json and news.json, held in memory. Servlets change only these copies, so
 * the folder itself is never written. Files under web/ are served as they are.
 */
final class Data {
	final File dir;
	final JSONObject catalog;
	final JSONArray classes;
	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/**
	 * The notices and news (news.json, then those the app sends): content is HTML-escaped as on
	 * the wire; one without a date is dated when the server starts; "to" limits who gets it.
	 */
	final JSONArray notices;
	/** userid to the cpu sent with that user's last sign-in. */
	final Map<String, String> lastCpu = new HashMap<String, String>();
	/** Files made from what the app posted, by request path; served before those under web/. */
	final Map<String, String> files = new ConcurrentHashMap<String, String>();
	/** Pictures the app uploaded, by request path, at each size the app asks for (not scaled here). */
	final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();

	Data(File dir) throws IOException {
		this.dir = dir;
		try {
			catalog = new JSONObject(read("catalog.json"));
			classes = new JSONArray(read("classes.json"));
			JSONArray list = new JSONArray(read("users.json"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject u = list.getJSONObject(i);
				users.put(u.getString("userid"), u);
			}
			notices = new JSONArray(read("news.json"));
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			for (int i = 0; i < notices.length(); i++) {
				JSONObject n = notices.getJSONObject(i);
				n.put("content", n.getString("content").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				if (!n.has("date")) {
					n.put("date", now);
				}
			}
		} catch (JSONException e) {
			throw new IOException("bad data in " + dir, e);
		}
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	/** The stored user, or null for an unknown id. */
	JSONObject user(String userid) {
		return userid == null ? null : users.get(userid);
	}

	/** The user the request names, or null when unknown or not of the app sent. */
	JSONObject user(Request r) throws JSONException {
		JSONObject u = user(r.get("userid"));
		return u == null || !u.getString("appid").equals(r.get("appid")) ? null : u;
	}

	/** A member record of the user, in the role held, for those class ids. */
	JSONObject member(JSONObject u, JSONObject role, String classid) throws JSONException {
		return new JSONObject().put("id", u.getInt("id")).put("userid", u.getString("userid"))
				.put("truename", u.getString("truename")).put("picture", u.getString("picture"))
				.put("gender", u.getInt("gender")).put("role", role.getInt("roleid")).put("classid", classid)
				.put("classname", classNames(classid));
	}

	/** The user's appRoles entries for that app. */
	JSONArray roles(JSONObject user, String appid) throws JSONException {
		JSONArray all = user.getJSONArray("appRoles");
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("appid").equals(appid)) {
				out.put(all.getJSONObject(i));
			}
		}
		return out;
	}

	/** Class names for comma-separated class ids, joined the same way. */
	String classNames(String classids) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (String id : classids.split(",")) {
			for (int i = 0; i < classes.length(); i++) {
				JSONObject c = classes.getJSONObject(i);
				if (c.getString("id").equals(id.trim())) {
					sb.append(sb.length() > 0 ? "," : "").append(c.getString("classname"));
				}
			}
		}
		return sb.toString();
	}

	/** Whether the notice goes to that user: it has no "to" list, or the list names the user. */
	static boolean isFor(JSONObject notice, String userid) throws JSONException {
		JSONArray to = notice.optJSONArray("to");
		boolean mine = to == null;
		for (int j = 0; to != null && j < to.length(); j++) {
			mine |= to.getString(j).equals(userid);
		}
		return mine;
	}

	/** The file under web/ for a request path, or null when the path leaves that folder. */
	File webFile(String path) throws IOException {
		File root = new File(dir, "web").getCanonicalFile();
		File f = new File(root, path).getCanonicalFile();
		return f.toPath().startsWith(root.toPath()) ? f : null;
	}
}
