// Stand-in for the app's own server, which can't be had: the management tab's classes and members,
// roll-calls, notices and news.
package stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members of a class are the users whose role in that app lists the class id. Roll-calls are kept
 * per checker. Notices (news.json, then those the app sends) go to everyone unless they name
 * users in "to"; each user gets them in date order, paged by 20.
 */
final class ManageArea {
	private static final int PAGE = 20;

	private final Data data;
	private final List<JSONObject> checks = new ArrayList<JSONObject>();
	private int lastCheck = 0;
	private int lastPicture = 0;

	ManageArea(Data data) {
		this.data = data;
	}

	void register(Server s) {
		s.servlet("ajGetClasses", r -> UserArea.ok().put("info", classes(r.get("appid"))));
		s.servlet("ajGetMemberbyClass", this::members);
		s.servlet("ajCheckin", this::checkin);
		s.servlet("ajGetCheckbyChecker", this::checksOf);
		s.servlet("ajDelChecks", this::delChecks);
		s.servlet("ajGetNotice", this::notice);
		s.servlet("ajGetNoticePage", this::noticePage);
		s.servlet("ajSendNotice", this::sendNotice);
		s.servlet("uploadImage", this::upload);
	}

	private JSONArray classes(String appid) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < data.classes.length(); i++) {
			if (data.classes.getJSONObject(i).getString("appid").equals(appid)) {
				out.put(data.classes.getJSONObject(i));
			}
		}
		return out;
	}

	private Object members(Request r) throws JSONException {
		String classid = r.get("classid");
		JSONArray out = new JSONArray();
		for (JSONObject u : data.users.values()) {
			JSONArray roles = data.roles(u, String.valueOf(r.get("appid")));
			for (int i = 0; i < roles.length(); i++) {
				JSONObject role = roles.getJSONObject(i);
				if (Arrays.asList(role.getString("classid").split(",")).contains(classid)) {
					out.put(data.member(u, role, classid));
					break;
				}
			}
		}
		return out;
	}

	private Object checkin(Request r) throws JSONException {
		if (data.user(r.get("checker")) == null || r.get("classid") == null || r.get("users") == null) {
			return UserArea.fail();
		}
		JSONObject c = new JSONObject().put("id", ++lastCheck).put("appid", r.get("appid")).put("checker", r.get("checker"))
				.put("classid", r.get("classid")).put("classname", r.get("classname")).put("memo", r.get("memo"))
				.put("intime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("users", new JSONArray(r.get("users")));
		checks.add(c);
		return UserArea.ok();
	}

	/** The roll-calls that user took in that app. */
	private Object checksOf(Request r) {
		JSONArray out = new JSONArray();
		for (JSONObject c : checks) {
			if (c.optString("checker").equals(r.get("userid")) && c.optString("appid").equals(r.get("appid"))) {
				out.put(c);
			}
		}
		return out;
	}

	private Object delChecks(Request r) throws JSONException {
		if (r.get("ids") == null || r.get("checker") == null) {
			return UserArea.fail();
		}
		List<String> ids = Arrays.asList(r.get("ids").split(","));
		checks.removeIf(c -> c.optString("checker").equals(r.get("checker")) && ids.contains(c.optString("id")));
		return UserArea.ok();
	}

	/** The user's notices in date order: all of them, or those after lastNoticeid (a date). */
	private List<JSONObject> noticesOf(Request r, String after) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		String userid = r.get("userid");
		for (int i = 0; i < data.notices.length(); i++) {
			JSONObject n = data.notices.getJSONObject(i);
			if (Data.isFor(n, userid) && n.getString("appid").equals(r.get("appid")) && n.getString("date").compareTo(after) > 0) {
				out.add(n);
			}
		}
		out.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
		return out;
	}

	/** [{rtn, notice:[{date, content, type, key?}]}], as the app reads element 0. */
	private static JSONArray reply(List<JSONObject> list) throws JSONException {
		JSONArray notice = new JSONArray();
		for (JSONObject n : list) {
			JSONObject o = new JSONObject().put("date", n.get("date")).put("content", n.get("content")).put("type", n.get("type"));
			notice.put(n.has("key") ? o.put("key", n.get("key")) : o);
		}
		return new JSONArray().put(UserArea.ok().put("notice", notice));
	}

	private Object notice(Request r) throws JSONException {
		if (data.user(r.get("userid")) == null) {
			return new JSONArray().put(UserArea.fail());
		}
		String last = r.get("lastNoticeid");
		return reply(noticesOf(r, last == null ? "" : last));
	}

	private Object noticePage(Request r) throws JSONException {
		if (data.user(r.get("userid")) == null) {
			return new JSONArray().put(UserArea.fail());
		}
		List<JSONObject> all = noticesOf(r, "");
		int from = Math.min(all.size(), Math.max(0, Integer.parseInt(r.get("page"))) * PAGE);
		return reply(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	/** id: the receivers, a JSON array of user ids (or a comma list); noticeid: the send time. */
	private Object sendNotice(Request r) throws JSONException {
		String ids = r.get("id");
		String content = r.get("content");
		if (ids == null || content == null || content.isEmpty() || r.get("noticeid") == null) {
			return new JSONArray().put(UserArea.fail());
		}
		JSONArray to = ids.startsWith("[") ? new JSONArray(ids) : new JSONArray(Arrays.asList(ids.split(",")));
		if (to.length() == 0) {
			return new JSONArray().put(UserArea.fail());
		}
		data.notices.put(new JSONObject().put("appid", r.get("appid")).put("date", r.get("noticeid")).put("type", "通知")
				.put("content", content).put("to", to));
		return new JSONArray().put(UserArea.ok());
	}

	/** The request body is the picture; PNG and JPEG are taken. */
	private Object upload(Request r) throws JSONException {
		byte[] b = r.body;
		String type = b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "png"
				: b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "jpg" : null;
		if (type == null) {
			return new JSONArray().put(UserArea.fail().put("error", "不是图片"));
		}
		String dir = r.get("output_directory") == null ? "images" : r.get("output_directory");
		String name = "p" + ++lastPicture;
		// Served at the address the app builds, "<output_directory>/<picture>3.<picturetype>", and
		// at the other size digits (0-2) it asks for.
		for (int size = 0; size <= 3; size++) {
			data.pictures.put("/" + dir + "/" + name + size + "." + type, b);
		}
		return new JSONArray().put(UserArea.ok().put("picture", name).put("picturetype", type).put("output_directory", dir));
	}
}
