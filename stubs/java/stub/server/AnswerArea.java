// Stand-in for the app's own server, which can't be had: homework (exams sent to students and their
// answers), the answer sheets the app submits, study progress, and the teacher's side: the papers,
// sending one, the answers to grade and the graded sheets.
package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from answers.json: "exams" (a paper sent by a teacher, exam_userid, with its pp_* fields) and
 * "answers" (one per student and exam, keyed by aw_id). A list entry is its exam's fields with the
 * answer's. Submitted sheets are kept in memory and served as answer/commit/<aw_resourceurl>, graded
 * ones as answer/check/<aw_resourceurl>; objective questions (types 1, 6, 4) are graded here against
 * the paper under web/data/<appid>/paper/ (res/ for a product's exam). "papers" are those a teacher
 * can send; a sent paper becomes an exam with a new answer for each receiver. A teacher sees the
 * answers to the exams they sent and uploads each graded sheet, kept under answer/check/.
 */
final class AnswerArea {
	private final Data data;
	private final Map<Integer, JSONObject> exams = new HashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> answers = new LinkedHashMap<Integer, JSONObject>();
	/** Latest sheet of an answer (saved, submitted or graded), by aw_id. */
	private final Map<Integer, JSONObject> sheets = new HashMap<Integer, JSONObject>();
	/** Other study progress (e.g. a product's exam): the content posted, by "userid/productid/type/taskid". */
	private final Map<String, String> progress = new HashMap<String, String>();
	private final JSONArray papers;

	AnswerArea(Data data) throws IOException {
		this.data = data;
		try {
			JSONObject all = new JSONObject(data.read("answers.json"));
			JSONArray list = all.getJSONArray("exams");
			for (int i = 0; i < list.length(); i++) {
				exams.put(list.getJSONObject(i).getInt("exam_id"), list.getJSONObject(i));
			}
			list = all.getJSONArray("answers");
			for (int i = 0; i < list.length(); i++) {
				answers.put(list.getJSONObject(i).getInt("aw_id"), list.getJSONObject(i));
			}
			papers = all.getJSONArray("papers");
		} catch (JSONException e) {
			throw new IOException("bad answers.json", e);
		}
	}

	void register(Server s) {
		s.servlet("ajGetAnswers", r -> list(r, "aw_userid"));
		s.servlet("ajGetExamAnswersbyTeacher", r -> list(r, "exam_userid"));
		s.servlet("uploadCheckMobile", this::check);
		s.servlet("ajGetPapers", this::papers);
		s.servlet("ajSendExam", this::send);
		s.servlet("ajSetStudyProgress", this::saveProgress);
		s.servlet("ajGetStudyProgressByProductid", this::getProgress);
		s.servlet("ajSendAnswerDirect", r -> submit(r, new JSONObject(r.get("content")), false));
		s.servlet("ajSendCheckAnswerDirect", r -> submit(r, new JSONObject(r.get("t")), true));
	}

	/**
	 * The answers after aw_id (0: all) whose key (aw_userid, or exam_userid for a teacher) is the
	 * user, each with its exam's fields.
	 */
	private Object list(Request r, String key) throws JSONException {
		JSONObject u = data.user(r.get("userid"));
		if (u == null) {
			return UserArea.fail();
		}
		int after = r.get("aw_id") == null ? 0 : Integer.parseInt(r.get("aw_id"));
		JSONArray out = new JSONArray();
		for (JSONObject aw : answers.values()) {
			JSONObject e = entry(aw);
			if (e.getString(key).equals(u.getString("userid")) && aw.getInt("aw_id") > after) {
				out.put(e);
			}
		}
		return UserArea.ok().put("answers", out);
	}

	/** How many of that user's answers are still to do (state 0), the homework list's 未完成作业. */
	int unfinished(String userid) throws JSONException {
		int n = 0;
		for (JSONObject aw : answers.values()) {
			if (aw.getString("aw_userid").equals(userid) && aw.getInt("aw_state") == 0) {
				n++;
			}
		}
		return n;
	}

	JSONObject entry(JSONObject aw) throws JSONException {
		JSONObject out = new JSONObject(exams.get(aw.getInt("exam_id")).toString());
		for (Iterator<String> it = aw.keys(); it.hasNext();) {
			String k = it.next();
			out.put(k, aw.get(k));
		}
		return out.put("aw_truename", data.user(aw.getString("aw_userid")).getString("truename")).put("productid", 0);
	}

	/** type 4 is an answer's progress (productid = aw_id): its sheet, while not yet submitted. */
	Object saveProgress(Request r) throws JSONException {
		if (data.user(r.get("userid")) == null || r.get("productid") == null || r.get("content") == null) {
			return UserArea.fail();
		}
		if (!"4".equals(r.get("type"))) {
			progress.put(key(r.get("userid"), r.get("productid"), r.get("type"), r.get("taskid")), r.get("content"));
			return UserArea.ok();
		}
		JSONObject aw = mine(Integer.parseInt(r.get("productid")), r.get("userid"));
		if (aw == null || aw.getInt("aw_state") > 0) {
			return UserArea.fail();
		}
		sheets.put(aw.getInt("aw_id"), new JSONObject(r.get("content")));
		return UserArea.ok();
	}

	/** {value: "{content: sheet}"}, the sheet as a JSON string; rtn 0 when nothing is stored. */
	private Object getProgress(Request r) throws Exception {
		String content;
		if ("4".equals(r.get("type"))) {
			JSONObject aw = mine(Integer.parseInt(r.get("productid")), r.get("userid"));
			JSONObject sheet = aw == null ? null : sheet(aw);
			content = sheet == null ? null : sheet.toString();
		} else {
			content = progress.get(key(r.get("userid"), r.get("productid"), r.get("type"), r.get("taskid")));
		}
		if (content == null) {
			return UserArea.fail();
		}
		return UserArea.ok().put("value", new JSONObject().put("content", content).toString());
	}

	/** An answer's stored sheet: the latest posted, else the file its state names, else none. */
	JSONObject sheet(JSONObject aw) throws Exception {
		JSONObject s = sheets.get(aw.getInt("aw_id"));
		int state = aw.getInt("aw_state");
		if (s == null && state > 0) {
			File f = data.webFile(sheetPath(state, aw.getString("aw_resourceurl")));
			s = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}
		return s;
	}

	/**
	 * Stores a submitted sheet, its objective questions graded here: state 1 under answer/commit/
	 * (the rest waits for the teacher), or state 2 under answer/check/ when check is set (an all
	 * objective paper). aw_id 0 is a product's exam: the sheet becomes that product's progress.
	 */
	private Object submit(Request r, JSONObject sheet, boolean check) throws Exception {
		String userid = r.get("aw_userid");
		String filename = r.get("filename");
		int awid = sheet.optInt("aw_id");
		JSONObject aw = mine(awid, userid);
		if (data.user(userid) == null || filename == null || awid != 0 && (aw == null || aw.getInt("aw_state") > 1)) {
			return UserArea.fail();
		}
		String paper = (awid == 0 ? "/res/" : "/paper/") + sheet.getString("pp_resourceurl");
		int score = grade(sheet, paper);
		int state = check ? 2 : 1;
		sheet.put("aw_state", state).put("aw_score", score).put("aw_resourceurl", filename);
		data.files.put(sheetPath(state, filename), sheet.toString());
		if (aw == null) {
			progress.put(key(userid, sheet.getString("productid"), "0", "0"), sheet.toString());
			return UserArea.ok();
		}
		sheet.put("aw_type", exams.get(aw.getInt("exam_id")).optInt("aw_type"));
		sheets.put(awid, sheet);
		aw.put("aw_state", state).put("aw_score", score).put("aw_resourceurl", filename)
				.put("aw_length", sheet.optInt("aw_length")).put("aw_starttime", sheet.optString("aw_starttime"));
		return UserArea.ok();
	}

	/**
	 * Grades the sheet's questions of types 1 and 6 (the same set of option ids as qt_result) and 4
	 * (qt_score for each statement judged as in qt_result) against the paper's own qt_result; returns
	 * the sum.
	 */
	private int grade(JSONObject sheet, String paper) throws Exception {
		File f = data.webFile("/data/" + data.catalog.optString("appid") + paper);
		JSONArray key = new JSONArray(new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getString("questions"));
		Map<Integer, JSONObject> results = new HashMap<Integer, JSONObject>();
		for (int i = 0; i < key.length(); i++) {
			results.put(key.getJSONObject(i).getInt("qt_id"), key.getJSONObject(i));
		}
		JSONArray qts = new JSONArray(sheet.getString("questions"));
		int sum = 0;
		for (int i = 0; i < qts.length(); i++) {
			JSONObject qt = qts.get(i) instanceof JSONObject ? qts.getJSONObject(i) : new JSONObject(qts.getString(i));
			JSONObject k = results.get(qt.getInt("qt_id"));
			int type = qt.getInt("qt_type");
			if (k == null || type != 1 && type != 6 && type != 4) {
				qts.put(i, qt);
				continue;
			}
			String answer = qt.optString("qt_answer");
			int score = 0;
			String info;
			if (type == 4) {
				JSONArray rs = k.getJSONArray("qt_result");
				JSONArray as = answer.isEmpty() ? new JSONArray() : new JSONArray(answer);
				int right = 0;
				for (int m = 0; m < rs.length(); m++) {
					for (int n = 0; n < as.length(); n++) {
						JSONObject a = as.getJSONObject(n);
						if (a.getInt("id") == rs.getJSONObject(m).getInt("id") && a.getInt("state") != 0
								&& a.getInt("state") == rs.getJSONObject(m).getInt("state")) {
							right++;
						}
					}
				}
				score = right * k.getInt("qt_score");
				info = "判断对" + right + "项，共" + rs.length() + "项";
			} else {
				String result = k.getString("qt_result");
				boolean ok = !answer.trim().isEmpty() && ids(answer).equals(ids(result));
				score = ok ? k.getInt("qt_score") : 0;
				info = (answer.trim().isEmpty() ? "未回答" : ok ? "回答正确" : "回答错误") + "，参考答案：" + result;
			}
			qts.put(i, qt.put("qt_answer_score", score).put("qt_check_info", info));
			sum += score;
		}
		sheet.put("questions", qts.toString());
		return sum;
	}

	/**
	 * A graded sheet (the request body) of a submitted answer, from the teacher who sent its exam:
	 * served under answer/check/<filename>, the answer then graded with the aw_score sent. [{rtn}]
	 */
	private Object check(Request r) throws Exception {
		String filename = r.get("filename");
		JSONObject aw = r.get("aw_id") == null ? null : mine(Integer.parseInt(r.get("aw_id")), r.get("aw_userid"));
		if (aw == null || filename == null || r.get("aw_score") == null || aw.getInt("aw_state") < 1 || aw.getInt("aw_state") > 2
				|| !exams.get(aw.getInt("exam_id")).getString("exam_userid").equals(r.get("userid"))) {
			return new JSONArray().put(UserArea.fail());
		}
		int score = Integer.parseInt(r.get("aw_score"));
		JSONObject sheet = new JSONObject(new String(r.body, "UTF-8")).put("aw_state", 2).put("aw_score", score).put("aw_resourceurl", filename);
		data.files.put(sheetPath(2, filename), sheet.toString());
		sheets.put(aw.getInt("aw_id"), sheet);
		aw.put("aw_state", 2).put("aw_score", score).put("aw_resourceurl", filename);
		return new JSONArray().put(UserArea.ok());
	}

	/** [{rtn, paper:[…]}]: the papers of that subtype (and of that supertype when one is sent). */
	private Object papers(Request r) throws JSONException {
		String sup = r.get("supertype");
		JSONArray out = new JSONArray();
		for (int i = 0; i < papers.length(); i++) {
			JSONObject p = papers.getJSONObject(i);
			if (p.getString("pp_subtype").equals(r.get("subtype")) && (sup == null || sup.isEmpty() || p.getString("pp_supertype").equals(sup))) {
				out.put(p);
			}
		}
		return new JSONArray().put(UserArea.ok().put("paper", out));
	}

	/**
	 * A paper sent by a teacher: a new exam with the posted exam_* and pp_* fields, and a new answer
	 * (state 0) for each of exam_toUsers, a JSON array of user ids or of {id, truename}.
	 */
	private Object send(Request r) throws JSONException {
		JSONArray to = new JSONArray(r.get("exam_toUsers") == null ? "[]" : r.get("exam_toUsers"));
		String[] ids = new String[to.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = to.get(i) instanceof JSONObject ? to.getJSONObject(i).getString("id") : to.getString(i);
			if (data.user(ids[i]) == null) {
				return UserArea.fail();
			}
		}
		if (ids.length == 0 || data.user(r.get("exam_userid")) == null || r.get("pp_resourceurl") == null) {
			return UserArea.fail();
		}
		int examid = Collections.max(exams.keySet()) + 1;
		JSONObject exam = new JSONObject().put("exam_id", examid).put("pp_type", 0)
				.put("exam_createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		for (String k : new String[] { "exam_appid", "exam_userid", "exam_classid", "exam_memo", "exam_password", "pp_supertype",
				"pp_subtype", "pp_attr", "pp_resourceurl", "pp_title" }) {
			exam.put(k, r.get(k));
		}
		for (String k : new String[] { "exam_length", "pp_id", "pp_score" }) {
			exam.put(k, Integer.parseInt(r.get(k)));
		}
		exams.put(examid, exam);
		for (String id : ids) {
			int awid = Collections.max(answers.keySet()) + 1;
			answers.put(awid, new JSONObject().put("aw_id", awid).put("exam_id", examid).put("aw_userid", id).put("aw_state", 0)
					.put("aw_score", 0).put("aw_length", 0).put("aw_starttime", "").put("aw_resourceurl", ""));
		}
		return UserArea.ok();
	}

	/** The set of comma-separated ids, trimmed and lower case. */
	private static Set<String> ids(String list) {
		Set<String> out = new TreeSet<String>();
		for (String s : list.split(",")) {
			if (!s.trim().isEmpty()) {
				out.add(s.trim().toLowerCase());
			}
		}
		return out;
	}

	/** The answer with that aw_id when it is the user's, else null. */
	JSONObject mine(int awid, String userid) throws JSONException {
		JSONObject aw = answers.get(awid);
		return aw != null && aw.getString("aw_userid").equals(userid) ? aw : null;
	}

	private String sheetPath(int state, String filename) {
		return "/data/" + data.catalog.optString("appid") + "/answer/" + (state >= 2 ? "check/" : "commit/") + filename;
	}

	private static String key(String userid, String productid, String type, String taskid) {
		return userid + "/" + productid + "/" + type + "/" + taskid;
	}
}
