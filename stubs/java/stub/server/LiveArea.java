// Stand-in for the app's own server, which can't be had: live rooms, their slides and records,
// check-in and check-off, and the rooms each user has paid for (added to the paid courses).
package stub.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from live.json: "rooms" (state 0 not started, 1 on air, 2 finished; "slides" and "records"
 * are paths on this server) and "paid" (userid to the room ids that user bought). This server
 * stands in for the stream host too: a check-in hands back its own address. A user may enter a
 * room on air or finished that is paid, or free (price 0, not members-only); each check-in stays
 * open until the user checks off.
 */
final class LiveArea {
	/** Keys of a stored room that the room list leaves out. */
	private static final String[] PRIVATE = { "slides", "records" };

	private final Data data;
	private final JSONArray rooms;
	private final JSONObject paid;
	/** Open check-ins, as "userid/roomid". */
	private final List<String> inRoom = new ArrayList<String>();
	private Server server;

	LiveArea(Data data) throws IOException {
		this.data = data;
		try {
			JSONObject live = new JSONObject(data.read("live.json"));
			rooms = live.getJSONArray("rooms");
			paid = live.getJSONObject("paid");
		} catch (JSONException e) {
			throw new IOException("bad live.json", e);
		}
	}

	void register(Server s) {
		server = s;
		s.servlet("ajGetRoomActives", this::roomList);
		Server.Handler courses = s.servlet("ajGetPaidProducts");
		s.servlet("ajGetPaidProducts", r -> paids(r, courses));
		s.servlet("ajCheckinReal", this::checkin);
		s.servlet("ajGetLiveRecords", this::records);
		s.servlet("ajCheckoffReal", this::checkoff);
	}

	private String host() {
		return "127.0.0.1:" + server.getPort();
	}

	/** A path on this server as a full URL; an empty one stays empty. */
	private String url(String path) {
		return path.isEmpty() ? path : "http://" + host() + path;
	}

	private JSONObject room(String id) throws JSONException {
		for (int i = 0; i < rooms.length(); i++) {
			if (String.valueOf(rooms.getJSONObject(i).getInt("id")).equals(id)) {
				return rooms.getJSONObject(i);
			}
		}
		return null;
	}

	private boolean hasPaid(String userid, int roomid) throws JSONException {
		JSONArray mine = paid.optJSONArray(userid);
		for (int i = 0; mine != null && i < mine.length(); i++) {
			if (mine.getInt(i) == roomid) {
				return true;
			}
		}
		return false;
	}

	/** Every room, with the app it belongs to and its pictures as URLs. */
	private Object roomList(Request r) throws JSONException {
		if (data.user(r) == null) {
			return UserArea.fail();
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < rooms.length(); i++) {
			JSONObject room = rooms.getJSONObject(i);
			JSONObject copy = new JSONObject().put("appid", r.get("appid"));
			for (Iterator<String> it = room.keys(); it.hasNext();) {
				String k = it.next();
				copy.put(k, room.get(k));
			}
			for (String k : PRIVATE) {
				copy.remove(k);
			}
			out.put(copy.put("picture", url(room.getString("picture"))).put("picture2", url(room.optString("picture2"))));
		}
		return UserArea.ok().put("rooms", out);
	}

	/**
	 * What the user bought: the courses the area registered before this one lists, then the rooms,
	 * as products of type -3.
	 */
	private Object paids(Request r, Server.Handler courses) throws Exception {
		JSONObject u = data.user(r);
		JSONObject bought = (JSONObject) courses.handle(r);
		if (u == null || bought.getInt("rtn") == 0) {
			return UserArea.fail();
		}
		JSONArray out = bought.getJSONArray("value");
		for (int i = 0; i < rooms.length(); i++) {
			JSONObject room = rooms.getJSONObject(i);
			if (hasPaid(u.getString("userid"), room.getInt("id"))) {
				out.put(new JSONObject().put("productid", room.getInt("id")).put("productname", room.getString("title"))
						.put("picture", url(room.getString("picture"))).put("productType", -3));
			}
		}
		return bought;
	}

	/**
	 * Enters the room: rtn 0 when it has not started or the user may not enter; otherwise the
	 * stream host, whether it is finished (complete 1: watch its records) and its slides.
	 */
	private Object checkin(Request r) throws JSONException {
		JSONObject u = data.user(r);
		JSONObject room = room(r.get("roomid"));
		if (u == null || room == null || room.getInt("state") == 0) {
			return UserArea.fail();
		}
		boolean free = room.getInt("price") == 0 && room.getInt("memberonly") == 0;
		if (!free && !hasPaid(u.getString("userid"), room.getInt("id"))) {
			return UserArea.fail();
		}
		inRoom.add(u.getString("userid") + "/" + room.getInt("id"));
		JSONArray actions = new JSONArray();
		JSONArray slides = room.optJSONArray("slides");
		for (int i = 0; slides != null && i < slides.length(); i++) {
			actions.put(new JSONObject().put("pageurl", url(slides.getString(i))));
		}
		return UserArea.ok().put("complete", room.getInt("state") == 2 ? 1 : 0).put("url", host())
				.put("action", new JSONObject().put("actions", actions));
	}

	/** The room's recordings, as scheme-relative URLs. */
	private Object records(Request r) throws JSONException {
		JSONObject room = room(r.get("roomid"));
		JSONArray out = new JSONArray();
		JSONArray records = room == null ? null : room.optJSONArray("records");
		for (int i = 0; records != null && i < records.length(); i++) {
			out.put(new JSONObject().put("url", "//" + host() + records.getString(i)));
		}
		return UserArea.ok().put("value", out);
	}

	/** Closes the user's open check-in in that room; rtn 0 when there is none. */
	private Object checkoff(Request r) throws JSONException {
		JSONObject u = data.user(r);
		boolean was = u != null && inRoom.remove(u.getString("userid") + "/" + r.get("roomid"));
		return was ? UserArea.ok() : UserArea.fail();
	}
}
