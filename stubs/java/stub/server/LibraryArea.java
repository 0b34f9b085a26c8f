// Stand-in for the app's own server, which can't be had: a user's purchases, documents as the
// server shows them on a phone (converted pages and teachers' recordings), and the play flows the
// app reports.
package stub.server;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document's conversion lies under web/data/<appid>/convert: <name>.html, or a folder <name>/
 * of page images 1.png, 2.png, ...; records.json lists the recordings made over a document (files
 * in web/data/<appid>/records) with the second each page is spoken of. Purchases are the paid
 * subtypes on the stored user; nothing here adds to them.
 */
final class LibraryArea {
	private final Data data;
	private final String appid;
	private final JSONObject records;
	/** userid to resourceurl to the last flow posted for it. */
	private final Map<String, Map<String, JSONObject>> flows = new HashMap<String, Map<String, JSONObject>>();
	private Server server;

	LibraryArea(Data data) throws IOException {
		this.data = data;
		try {
			appid = data.catalog.getString("appid");
			records = new JSONObject(data.read("records.json"));
		} catch (JSONException e) {
			throw new IOException("bad records.json", e);
		}
	}

	void register(Server s) {
		server = s;
		s.servlet("ajGetPaidProducts", this::paid);
		s.servlet("ajGetProductPrice", this::course);
		s.servlet("getProductUrl", this::productUrl);
		s.servlet("ajSetProductFlow", this::flow);
	}

	/** The user's paid subtypes as courses (productType 3). */
	private Object paid(Request r) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		if (u == null || !appid.equals(r.get("appid"))) {
			return UserArea.fail();
		}
		JSONArray paid = UserArea.list(u, "paid");
		JSONArray out = new JSONArray();
		for (int i = 0; i < paid.length(); i++) {
			JSONObject st = subtype(paid.getString(i));
			if (st != null) {
				out.put(new JSONObject().put("productid", st.getString("subTypeId")).put("productname", st.getString("subType"))
						.put("picture", st.optString("picture")).put("productType", 3));
			}
		}
		return UserArea.ok().put("value", out);
	}

	/** A course (type 3) by its subtype id: the supertype and subtype it opens. */
	private Object course(Request r) throws JSONException {
		JSONObject st = "3".equals(r.get("type")) && appid.equals(r.get("appid")) ? subtype(r.get("id")) : null;
		if (st == null) {
			return UserArea.fail();
		}
		return UserArea.ok().put("product", new JSONObject().put("subTypeId", st.getString("subTypeId"))
				.put("superType", st.getString("superType")).put("subType", st.getString("subType")));
	}

	/**
	 * {html} or {images:[{url}], records:[{record, actions:{actions}}]} for a document, with the
	 * pos of the user's (sid) last flow over it; rtn 0 when there is no conversion.
	 */
	private Object productUrl(Request r) throws Exception {
		String url = r.get("resourceurl");
		if (url == null || url.lastIndexOf('.') <= 0 || !appid.equals(r.get("appid"))) {
			return UserArea.fail();
		}
		String name = url.substring(0, url.lastIndexOf('.'));
		String base = "http://127.0.0.1:" + server.getPort() + "/data/" + appid + "/";
		JSONObject out = UserArea.ok();
		File html = data.webFile("/data/" + appid + "/convert/" + name + ".html");
		File[] pages = pages(data.webFile("/data/" + appid + "/convert/" + name));
		if (html != null && html.isFile()) {
			out.put("html", base + "convert/" + name + ".html");
		} else if (pages.length > 0) {
			JSONArray images = new JSONArray();
			for (File f : pages) {
				images.put(new JSONObject().put("url", base + "convert/" + name + "/" + f.getName()));
			}
			JSONArray recs = new JSONArray();
			JSONArray made = records.optJSONArray(url);
			for (int i = 0; made != null && i < made.length(); i++) {
				JSONObject m = made.getJSONObject(i);
				File f = data.webFile("/data/" + appid + "/records/" + m.getString("record"));
				if (f != null && f.isFile()) {
					recs.put(new JSONObject().put("record", base + "records/" + m.getString("record"))
							.put("actions", new JSONObject().put("actions", m.getJSONArray("actions"))));
				}
			}
			out.put("images", images).put("records", recs);
		} else {
			return UserArea.fail();
		}
		Map<String, JSONObject> mine = flows.get(r.get("sid"));
		if (mine != null && mine.containsKey(url)) {
			out.put("pos", mine.get(url).getInt("pos"));
		}
		return out;
	}

	/**
	 * Keeps the last flow each user posts for each resourceurl, and puts the product first in the
	 * user's recent list, at the position played.
	 */
	private Object flow(Request r) throws JSONException {
		String userid = r.get("userid");
		String url = r.get("resourceurl");
		if (data.user(userid) == null || url == null || r.get("pos") == null) {
			return UserArea.fail();
		}
		JSONObject f = new JSONObject().put("pos", Integer.parseInt(r.get("pos")));
		for (String k : new String[] { "productid", "productname", "url", "percent", "appid" }) {
			f.put(k, r.get(k) == null ? "" : r.get(k));
		}
		flows.computeIfAbsent(userid, k -> new HashMap<String, JSONObject>()).put(url, f);
		UserArea.putRecent(data.user(userid), String.valueOf(r.get("productname")), url, f.getInt("pos"));
		return UserArea.ok();
	}

	/** The page images of a conversion folder, in page order; none when there is no folder. */
	private static File[] pages(File dir) {
		File[] fs = dir == null ? null : dir.listFiles((d, n) -> n.matches("\\d+\\.png"));
		if (fs == null) {
			return new File[0];
		}
		Arrays.sort(fs, (a, b) -> Integer.parseInt(a.getName().replace(".png", "")) - Integer.parseInt(b.getName().replace(".png", "")));
		return fs;
	}

	private JSONObject subtype(String id) throws JSONException {
		JSONArray sps = data.catalog.getJSONArray("supertypes");
		for (int i = 0; id != null && i < sps.length(); i++) {
			JSONArray subs = sps.getJSONObject(i).getJSONArray("subtype");
			for (int j = 0; j < subs.length(); j++) {
				JSONObject st = subs.getJSONObject(j);
				if (st.getString("subTypeId").equals(id)) {
					return new JSONObject(st.toString()).put("superType", sps.getJSONObject(i).getString("typename"));
				}
			}
		}
		return null;
	}
}
