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
	private final JSONObject home;
	/** userid to the keys of the app notices that user has read. */
	private final Map<String, Set<String>> read = new HashMap<String, Set<String>>();
	private Server server;

	HomeArea(Data data) throws IOException {
		this.data = data;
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
	 * favourites, last product and the number of papers among the products the user sees.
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
		Set<String> seen = subtypes(u);
		int papers = 0;
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			if (recent.length() > 0 && p.getString("resourceurl").equals(recent.getJSONObject(0).getString("resourceurl"))) {
				out.put("recentProduct", new JSONObject().put("id", p.get("id")).put("productname", p.getString("productname")));
			}
			if (p.optInt("aw_type") == 1 && seen.contains(p.getString("subtype"))) {
				papers++;
			}
		}
		return out.put("answercount", papers);
	}

	/** Names of the subtypes the user's role sees, and of those the user paid for. */
	private Set<String> subtypes(JSONObject u) throws JSONException {
		Set<String> ids = new HashSet<String>();
		JSONArray paid = UserArea.list(u, "paid");
		for (int i = 0; i < paid.length(); i++) {
			ids.add(paid.getString(i));
		}
		JSONArray roles = data.roles(u, u.getString("appid"));
		for (int i = 0; i < roles.length(); i++) {
			JSONArray groups = data.catalog.getJSONObject("roles").optJSONArray(roles.getJSONObject(i).getString("roleid"));
			for (int j = 0; groups != null && j < groups.length(); j++) {
				JSONArray subs = groups.getJSONObject(j).getJSONArray("subtype");
				for (int k = 0; k < subs.length(); k++) {
					ids.add(subs.getString(k));
				}
			}
		}
		Set<String> names = new HashSet<String>();
		JSONArray supertypes = data.catalog.getJSONArray("supertypes");
		for (int i = 0; i < supertypes.length(); i++) {
			JSONArray subs = supertypes.getJSONObject(i).getJSONArray("subtype");
			for (int j = 0; j < subs.length(); j++) {
				if (ids.contains(subs.getJSONObject(j).getString("subTypeId"))) {
					names.add(subs.getJSONObject(j).getString("subType"));
				}
			}
		}
		return names;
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
