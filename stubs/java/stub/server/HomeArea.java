// Stand-in for the app's own server, which can't be had: what the main screen asks for (home page,
// notices, app version, the single-device check).
package stub.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from home.json: "versions" (app type to the published version) and "index" (home
 * slides); and from the notices (news.json): the latest keyed ones to everyone are
 * the headlines, and type "app_notice" is shown once at sign-in, until the user has read it
 * (ajReadAppNotice).
 */
final class HomeArea {
	private final Data data;
	private final AnswerArea answers;
	private final JSONObject home;
	/** userid to the keys of the app notices that user has read. */
	private final Map<String, Set<String>> read = new HashMap<String, Set<String>>();
	private Server server;

	HomeArea(Data data, AnswerArea answers) throws IOException {
		this.data = data;
		this.answers = answers;
		try {
			home = new JSONObject(data.read("home.json"));
		} catch (JSONException e) {
			throw new IOException("bad home.json", e);
		}
	}

	void register(Server s) {
		server = s;
		s.servlet("ajGetIndex", this::index);
		s.servlet("ajCheckAppVersion", this::version);
		s.servlet("checkLogin", this::checkLogin);
		s.servlet("ajReadAppNotice", this::readNotice);
	}

	/**
	 * Slides (urls on this server), the three latest notices to everyone as headlines, the user's
	 * favourites, last product and the number of the user's homework still to do.
	 */
	private Object index(Request r) throws JSONException {
		JSONObject u = data.user(r);
		if (u == null) {
			return UserArea.fail();
		}
		String base = "http://127.0.0.1:" + server.getPort();
		JSONArray slides = new JSONArray();
		JSONArray index = home.getJSONArray("index");
		for (int i = 0; i < index.length(); i++) {
			JSONObject s = index.getJSONObject(i);
			slides.put(new JSONObject().put("picture", s.getString("picture")).put("url", base + s.getString("url")));
		}
		JSONArray news = new JSONArray();
		List<JSONObject> all = mine(null);
		for (int i = all.size() - 1; i >= 0 && news.length() < 3; i--) {
			JSONObject n = all.get(i);
			if (!n.has("to") && n.has("title") && n.has("key")) {
				news.put(new JSONObject().put("id", n.getString("key")).put("title", n.getString("title")));
			}
		}
		JSONObject out = UserArea.ok().put("index", slides).put("recommends", news)
				.put("favorite", UserArea.list(u, "favorite"));
		JSONArray recent = UserArea.list(u, "recent");
		JSONArray products = data.catalog.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			if (recent.length() > 0 && p.getString("resourceurl").equals(recent.getJSONObject(0).getString("resourceurl"))) {
				out.put("recentProduct", new JSONObject().put("id", p.get("id")).put("productname", p.getString("productname")));
			}
		}
		return out.put("answercount", answers.unfinished(u.getString("userid")));
	}

	/** The version published for the app type sent (2 is the Android app). */
	private Object version(Request r) throws JSONException {
		String v = home.getJSONObject("versions").optString(String.valueOf(r.get("type")), null);
		return v == null ? UserArea.fail() : UserArea.ok().put("version", v);
	}

	/** The cpu of the user's latest sign-in, and the key of the latest app notice the user has not read. */
	private Object checkLogin(Request r) throws JSONException {
		JSONObject u = data.user(r);
		if (u == null) {
			return UserArea.fail();
		}
		String userid = u.getString("userid");
		JSONObject out = UserArea.ok();
		String cpu = data.lastCpu.get(userid);
		if (cpu != null) {
			out.put("login", new JSONObject().put("userid", userid).put("cpu", cpu));
		}
		Set<String> done = read.get(userid);
		for (JSONObject n : mine(userid)) {
			if (n.getString("type").equals("app_notice") && (done == null || !done.contains(n.getString("key")))) {
				out.put("noticekey", n.getString("key"));
			}
		}
		return out;
	}

	private Object readNotice(Request r) throws JSONException {
		JSONObject u = data.user(r);
		if (u == null || r.get("noticekey") == null) {
			return new JSONArray().put(UserArea.fail());
		}
		read.computeIfAbsent(u.getString("userid"), k -> new HashSet<String>()).add(r.get("noticekey"));
		return new JSONArray().put(UserArea.ok());
	}

	/** The notices to everyone and to that user, oldest first. */
	private List<JSONObject> mine(String userid) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < data.notices.length(); i++) {
			if (Data.isFor(data.notices.getJSONObject(i), userid)) {
				out.add(data.notices.getJSONObject(i));
			}
		}
		out.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
		return out;
	}
}
