// Stand-in for the app's own server, which can't be had: sign-in and each user's own lists.
package stub.server;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginMobileMD5 checks the md5 password against users.json. Favourites, recent products, likes
 * ("up") and paid subtypes are lists on the stored user; the writes change them in memory.
 */
final class UserArea {
	/** Keys of a stored user that the sign-in reply leaves out. */
	private static final String[] PRIVATE = { "password_md5", "favorite", "recent", "up", "paid" };

	private final Data data;

	UserArea(Data data) {
		this.data = data;
	}

	void register(Server s) {
		s.servlet("LoginMobileMD5", this::login);
		s.servlet("ajGetPersonalData", this::personal);
		s.servlet("ajGetFavoriteProducts", r -> value(r, "favorite"));
		s.servlet("ajGetRecentProducts", r -> value(r, "recent"));
		s.servlet("ajGetUpProducts", r -> data.user(r.get("userid")) == null ? fail() : ok().put("value", ups()));
		s.servlet("ajSetFavoriteProduct", this::setFavorite);
		s.servlet("ajRemoveFavoriteProduct", this::removeFavorite);
		s.servlet("ajSetUpProduct", this::setUp);
		s.servlet("ajSetRecentProduct", this::setRecent);
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("rtn", 1);
	}

	static JSONObject fail() throws JSONException {
		return new JSONObject().put("rtn", 0);
	}

	private Object login(Request r) throws JSONException {
		String userid = r.get("userid");
		JSONObject u = data.user(userid);
		String password = r.get("password");
		if (u == null || password == null || !u.getString("password_md5").equalsIgnoreCase(password)) {
			return fail();
		}
		data.lastCpu.put(userid, r.get("cpu"));
		JSONObject user = new JSONObject();
		for (Iterator<String> it = u.keys(); it.hasNext();) {
			String k = it.next();
			user.put(k, u.get(k));
		}
		for (String k : PRIVATE) {
			user.remove(k);
		}
		String appid = u.getString("appid");
		JSONArray roles = new JSONArray();
		JSONArray stored = u.getJSONArray("appRoles");
		for (int i = 0; i < stored.length(); i++) {
			JSONObject role = new JSONObject(stored.getJSONObject(i).toString());
			role.put("userid", userid);
			role.put("classname", data.classNames(role.getString("classid")));
			if (role.getString("appid").equals(appid)) {
				user.put("classid", role.getString("classid"));
				user.put("classname", role.getString("classname"));
			}
			roles.put(role);
		}
		user.put("appRoles", roles);
		user.put("userip", r.remoteAddress);
		return ok().put("user", user);
	}

	private Object personal(Request r) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		if (u == null) {
			return fail();
		}
		return ok().put("favorite", list(u, "favorite")).put("up", ups()).put("recent", list(u, "recent"))
				.put("paid", list(u, "paid"));
	}

	private Object value(Request r, String key) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		return u == null ? fail() : ok().put("value", list(u, key));
	}

	/** Every user's likes as {resourceurl: [userid, ...]}. */
	private JSONObject ups() throws JSONException {
		JSONObject out = new JSONObject();
		for (JSONObject u : data.users.values()) {
			JSONArray up = list(u, "up");
			for (int i = 0; i < up.length(); i++) {
				String url = up.getString(i);
				JSONArray users = out.optJSONArray(url);
				if (users == null) {
					users = new JSONArray();
					out.put(url, users);
				}
				users.put(u.getString("userid"));
			}
		}
		return out;
	}

	private Object setFavorite(Request r) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		String url = r.get("resourceurl");
		if (u == null || url == null) {
			return fail();
		}
		JSONArray favorites = list(u, "favorite");
		if (indexOf(favorites, url) < 0) {
			favorites.put(new JSONObject().put("productname", orEmpty(r.get("productname"))).put("resourceurl", url));
		}
		return ok();
	}

	private Object removeFavorite(Request r) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		if (u == null) {
			return fail();
		}
		JSONArray favorites = list(u, "favorite");
		int i = indexOf(favorites, r.get("resourceurl"));
		if (i >= 0) {
			favorites.remove(i);
		}
		return ok();
	}

	private Object setUp(Request r) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		String url = r.get("resourceurl");
		if (u == null || url == null) {
			return fail();
		}
		JSONArray up = list(u, "up");
		for (int i = 0; i < up.length(); i++) {
			if (up.getString(i).equals(url)) {
				return ok();
			}
		}
		up.put(url);
		return ok();
	}

	/** The product goes first and appears once; pos is kept from the earlier entry unless sent. */
	private Object setRecent(Request r) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		String url = r.get("resourceurl");
		if (u == null || url == null) {
			return fail();
		}
		JSONArray recent = list(u, "recent");
		int old = indexOf(recent, url);
		int pos = old < 0 ? 0 : recent.getJSONObject(old).optInt("pos");
		if (r.get("pos") != null) {
			pos = Integer.parseInt(r.get("pos"));
		}
		putRecent(u, orEmpty(r.get("productname")), url, pos);
		return ok();
	}

	/** Puts the product first in the user's recent list, once, at that position. */
	static void putRecent(JSONObject u, String productname, String url, int pos) throws JSONException {
		JSONArray recent = list(u, "recent");
		JSONArray next = new JSONArray();
		next.put(new JSONObject().put("productname", productname).put("resourceurl", url).put("pos", pos));
		for (int i = 0; i < recent.length(); i++) {
			if (!recent.getJSONObject(i).getString("resourceurl").equals(url)) {
				next.put(recent.get(i));
			}
		}
		u.put("recent", next);
	}

	/** The user's stored list under key, created empty when missing. */
	static JSONArray list(JSONObject u, String key) throws JSONException {
		JSONArray a = u.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			u.put(key, a);
		}
		return a;
	}

	private static int indexOf(JSONArray items, String url) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("resourceurl").equals(url)) {
				return i;
			}
		}
		return -1;
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
