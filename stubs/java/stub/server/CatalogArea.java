// Stand-in for the app's own server, which can't be had: the catalogue (supertypes, subtypes,
// products) and which part of it each role sees.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from catalog.json: "supertypes" (each with its "subtype" list), "roles" (roleid to
 * [{id: supertype id, subtype: [subTypeId]}]), "forms" (roleid to the form ids the role may use, sent
 * with its role data), "products" and a "version" for cache mode 3.
 */
final class CatalogArea {
	private final Data data;
	private final String appid;
	private final JSONArray supertypes;
	private final JSONArray products;
	private final Map<String, JSONObject> subtypes = new HashMap<String, JSONObject>();

	CatalogArea(Data data) throws IOException {
		this.data = data;
		try {
			appid = data.catalog.getString("appid");
			supertypes = data.catalog.getJSONArray("supertypes");
			products = data.catalog.getJSONArray("products");
			for (int i = 0; i < supertypes.length(); i++) {
				JSONObject sp = supertypes.getJSONObject(i);
				JSONArray subs = sp.getJSONArray("subtype");
				for (int j = 0; j < subs.length(); j++) {
					JSONObject st = subs.getJSONObject(j);
					st.put("superType", sp.getString("typename"));
					subtypes.put(st.getString("subTypeId"), st);
				}
			}
			// checknum is the size of the product's file, which the app compares with a local copy.
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				String url = p.getString("resourceurl");
				String dir = url.matches(".*\\.(html|htm|scorm)") ? url.substring(0, url.lastIndexOf('.')) + "/" : "";
				File f = data.webFile("/data/" + appid + "/res/" + dir + url);
				if (!p.has("checknum") && f != null && f.isFile()) {
					p.put("checknum", f.length());
				}
			}
		} catch (JSONException e) {
			throw new IOException("bad catalog.json", e);
		}
	}

	void register(Server s) {
		s.servlet("ajGetCacheData", this::cacheData);
		s.servlet("ajGetCacheDataMode3", this::cacheDataMode3);
		s.servlet("ajGetOnlyRoleByUser", this::onlyRole);
	}

	/**
	 * {types, products} for roleid: the role's supertypes with its subtypes, led by a "我的购买"
	 * group of the user's paid subtypes (as the app groups them itself in cache mode 3), and the
	 * products of all those subtypes.
	 */
	private Object cacheData(Request r) throws JSONException {
		if (!appid.equals(r.get("appid"))) {
			return UserArea.fail();
		}
		JSONObject u = data.user(r.get("userid"));
		JSONArray paid = u == null ? new JSONArray() : UserArea.list(u, "paid");
		Set<String> shown = new HashSet<String>();
		JSONArray types = new JSONArray();
		if (paid.length() > 0) {
			JSONObject group = new JSONObject().put("typename", "我的购买").put("readtype", "0").put("passgrade", "0")
					.put("id", "0").put("showmode", 0);
			types.put(group(group, pick(paid, shown)));
		}
		JSONArray simples = data.catalog.getJSONObject("roles").optJSONArray(String.valueOf(r.get("roleid")));
		for (int i = 0; simples != null && i < simples.length(); i++) {
			JSONObject s = simples.getJSONObject(i);
			types.put(group(supertype(s.getString("id")), pick(s.getJSONArray("subtype"), shown)));
		}
		JSONArray ps = new JSONArray();
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			if (shown.contains(p.getString("supertype") + "\n" + p.getString("subtype"))) {
				ps.put(p);
			}
		}
		return UserArea.ok().put("types", types).put("products", ps)
				.put("forms", data.catalog.getJSONObject("forms").optJSONArray(String.valueOf(r.get("roleid"))));
	}

	/** The whole catalogue, compressed, for cache mode 3; the app picks the user's part by role. */
	private Object cacheDataMode3(Request r) throws Exception {
		if (!appid.equals(r.get("appid")) || data.user(r.get("userid")) == null) {
			return UserArea.fail();
		}
		return payload(UserArea.ok(), "1".equals(r.get("encode")));
	}

	/** The user's role ids and paid subtype ids; the catalogue too unless the app has this version. */
	private Object onlyRole(Request r) throws Exception {
		JSONObject u = data.user(r.get("userid"));
		if (u == null) {
			return UserArea.fail();
		}
		JSONArray roles = new JSONArray();
		JSONArray mine = data.roles(u, String.valueOf(r.get("appid")));
		for (int i = 0; i < mine.length(); i++) {
			roles.put(mine.getJSONObject(i).get("roleid"));
		}
		JSONObject out = UserArea.ok().put("roles", roles).put("paids", UserArea.list(u, "paid"));
		if (!data.catalog.getString("version").equals(r.get("version"))) {
			payload(out, "1".equals(r.get("encode")));
		}
		return out;
	}

	private JSONObject payload(JSONObject out, boolean base64) throws Exception {
		JSONObject maps = new JSONObject();
		for (int i = 0; i < supertypes.length(); i++) {
			JSONObject sp = supertypes.getJSONObject(i);
			JSONObject submap = new JSONObject();
			JSONArray subs = sp.getJSONArray("subtype");
			for (int j = 0; j < subs.length(); j++) {
				submap.put(subs.getJSONObject(j).getString("subTypeId"), subs.getJSONObject(j));
			}
			maps.put(sp.getString("id"), head(sp).put("submap", submap));
		}
		return out.put("version", data.catalog.getString("version")).put("maps", pack(maps.toString(), base64))
				.put("products", pack(products.toString(), base64))
				.put("simple_types", pack(data.catalog.getJSONObject("roles").toString(), base64));
	}

	/**
	 * gzip of the UTF-8 text, one char per byte (Latin-1); with base64, the Base64 of that string's
	 * UTF-8 bytes, which is what the app's decode then uncompress undo.
	 */
	private static String pack(String json, boolean base64) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(json.getBytes(StandardCharsets.UTF_8));
		}
		String latin1 = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		return base64 ? Base64.getEncoder().encodeToString(latin1.getBytes(StandardCharsets.UTF_8)) : latin1;
	}

	private JSONObject supertype(String id) throws JSONException {
		for (int i = 0; i < supertypes.length(); i++) {
			if (supertypes.getJSONObject(i).getString("id").equals(id)) {
				return supertypes.getJSONObject(i);
			}
		}
		throw new JSONException("no supertype " + id);
	}

	/** The subtypes with those ids, each noted in shown as "supertype\nsubtype". */
	private JSONArray pick(JSONArray ids, Set<String> shown) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject st = subtypes.get(ids.getString(i));
			if (st != null) {
				out.put(st);
				shown.add(st.getString("superType") + "\n" + st.getString("subType"));
			}
		}
		return out;
	}

	private static JSONObject head(JSONObject sp) throws JSONException {
		return new JSONObject().put("typename", sp.getString("typename")).put("readtype", sp.getString("readtype"))
				.put("passgrade", sp.getString("passgrade")).put("showmode", sp.optInt("showmode"));
	}

	private static JSONObject group(JSONObject sp, JSONArray subs) throws JSONException {
		return head(sp).put("graph", "").put("id", sp.getString("id")).put("subtype", subs);
	}
}
