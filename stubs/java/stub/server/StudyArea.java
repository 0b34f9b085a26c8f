// Stand-in for the app's own server, which can't be had: study progress, path answers, play flow
// and the notes of the lessons.
package stub.server;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from study.json: "allows" (userid to the subtype ids opened ahead of their order),
 * "progress" (userid to study records), "answers" (path question answers) and "notes" (productid
 * to notes). Posted progress and answers are kept in these copies.
 */
final class StudyArea {
	private final Data data;
	private final AnswerArea answerArea;
	private final JSONObject allows;
	private final JSONObject progress;
	private final JSONArray answers;
	private final JSONObject notes;

	StudyArea(Data data, AnswerArea answerArea) throws IOException {
		this.data = data;
		this.answerArea = answerArea;
		try {
			JSONObject study = new JSONObject(data.read("study.json"));
			allows = study.getJSONObject("allows");
			progress = study.getJSONObject("progress");
			answers = study.getJSONArray("answers");
			notes = study.getJSONObject("notes");
		} catch (JSONException e) {
			throw new IOException("bad study.json", e);
		}
	}

	void register(Server s) {
		s.servlet("ajGetCacheStudyByUser", this::summary);
		s.servlet("ajSetStudyProgress", this::setProgress);
		s.servlet("ajSetQuestionAnswer", this::setAnswer);
		s.servlet("ajGetNote", this::getNote);
	}

	/** The user's study records, the subtypes opened for them and the members of their classes. */
	private Object summary(Request r) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		if (u == null) {
			return UserArea.fail();
		}
		String userid = u.getString("userid");
		JSONArray allowed = new JSONArray();
		JSONArray ids = allows.optJSONArray(userid);
		for (int i = 0; ids != null && i < ids.length(); i++) {
			allowed.put(new JSONObject().put("subtypeid", ids.getInt(i)));
		}
		JSONObject summary = new JSONObject().put("progress", records(userid)).put("allows", allowed)
				.put("members", members(u, r.get("appid")));
		return UserArea.ok().put("summary", summary);
	}

	/** Everyone who shares a class of the user in that app, with their role there. */
	private JSONArray members(JSONObject u, String appid) throws JSONException {
		JSONArray mine = data.roles(u, appid);
		JSONArray out = new JSONArray();
		for (JSONObject other : data.users.values()) {
			JSONArray roles = data.roles(other, appid);
			for (int i = 0; i < roles.length(); i++) {
				JSONObject role = roles.getJSONObject(i);
				if (sharesClass(mine, role.getString("classid"))) {
					out.put(data.member(other, role, role.getString("classid")));
				}
			}
		}
		return out;
	}

	private static boolean sharesClass(JSONArray roles, String classids) throws JSONException {
		for (int i = 0; i < roles.length(); i++) {
			for (String a : roles.getJSONObject(i).getString("classid").split(",")) {
				for (String b : classids.split(",")) {
					if (a.trim().equals(b.trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * One record per product, type and interid, replaced when posted again. The reply's value is
	 * how far this score lies above the average of every stored answer to the same question. A
	 * paper's progress (it names its sheet's filename) goes to the answer store.
	 */
	private Object setProgress(Request r) throws JSONException {
		if (r.get("filename") != null) {
			return answerArea.saveProgress(r);
		}
		JSONObject u = data.user(r.get("userid"));
		if (u == null || r.get("productid") == null) {
			return UserArea.fail();
		}
		JSONObject rec = new JSONObject().put("productid", num(r, "productid")).put("type", num(r, "type"))
				.put("interid", num(r, "interid")).put("state", r.get("state") == null ? 1 : num(r, "state"))
				.put("score", num(r, "score")).put("grade", num(r, "grade")).put("playpos", num(r, "playpos"))
				.put("content", r.get("content") == null ? "" : r.get("content"));
		JSONArray list = records(u.getString("userid"));
		JSONArray next = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject old = list.getJSONObject(i);
			if (old.getInt("productid") != rec.getInt("productid") || old.getInt("type") != rec.getInt("type")
					|| old.getInt("interid") != rec.getInt("interid")) {
				next.put(old);
			}
		}
		progress.put(u.getString("userid"), next.put(rec));
		int rate = 0;
		if (rec.getInt("type") == 2) {
			int sum = 0, count = 0, mine = 0;
			for (int i = 0; i < answers.length(); i++) {
				JSONObject a = answers.getJSONObject(i);
				if (a.optInt("aw_id") == rec.getInt("interid")) {
					sum += a.optInt("qt_answer_score");
					count++;
					if (u.getString("userid").equals(a.optString("aw_userid"))) {
						mine = a.optInt("qt_answer_score");
					}
				}
			}
			rate = count == 0 ? 0 : Math.max(0, mine - sum / count);
		}
		return UserArea.ok().put("value", rate);
	}

	/** qts is the answered question; a later answer of the same user to it replaces the earlier. */
	private Object setAnswer(Request r) throws JSONException {
		JSONObject qt = new JSONObject(r.get("qts") == null ? "{}" : r.get("qts"));
		if (data.user(qt.optString("aw_userid")) == null) {
			return UserArea.fail();
		}
		for (int i = 0; i < answers.length(); i++) {
			JSONObject a = answers.getJSONObject(i);
			if (a.optInt("aw_id") == qt.optInt("aw_id") && a.optString("aw_userid").equals(qt.getString("aw_userid"))) {
				answers.remove(i);
				break;
			}
		}
		answers.put(qt);
		return UserArea.ok();
	}

	/** The product's notes after lastNoteid (all of them when it is blank or unknown). */
	private Object getNote(Request r) throws JSONException {
		if (data.user(r.get("userid")) == null) {
			return UserArea.fail();
		}
		JSONArray all = notes.optJSONArray(String.valueOf(r.get("productid")));
		JSONArray out = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			if (all.getJSONObject(i).getString("noteid").equals(r.get("lastNoteid"))) {
				out = new JSONArray();
			} else {
				out.put(all.get(i));
			}
		}
		return UserArea.ok().put("note", out);
	}

	/** The user's stored study records, created empty when missing. */
	private JSONArray records(String userid) throws JSONException {
		JSONArray a = progress.optJSONArray(userid);
		if (a == null) {
			a = new JSONArray();
			progress.put(userid, a);
		}
		return a;
	}

	private static int num(Request r, String name) {
		String v = r.get(name);
		return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
	}
}
