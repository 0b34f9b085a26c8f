/*
 * Holds one student's answer sheet for a paper. The server record is kept as mAnswer and copied
 * into public fields, the question set lives both as serialized text (questions) and as a parsed
 * array (mQuestions), and toJson() writes the fields back into that same mAnswer before it is
 * cached to a local file or posted. The constructor and the static factories load the question set
 * from a cache file or the CDN, chosen by aw_state and network availability. Question types 1, 6
 * and 4 are scored on the device. commit(Context) chooses between a graded submission (state 2)
 * and a submission awaiting grading (state 1), while saveToServer and saveToQueue post unfinished
 * progress with state 0; each answer upload saves the sheet locally again once the server replies
 * rtn 1.
 */
package com.Telbemex.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer {
	/**
	 * Application context; setAnswerBase and the network methods cast its application context to
	 * AndbookApp, and save() only logs instead of writing when it is null.
	 */
	public Context ctx = null;
	/**
	 * Full path of the local cache file; only the JSON constructor sets it, so answers built by
	 * the static factories keep null here and save() writes nothing for them.
	 */
	public String filename = null;
	/**
	 * Backing JSON record; toJson() writes every field into this same object, and its serialized
	 * form is what goes into the cache file and the posted content.
	 */
	public JSONObject mAnswer = null;
	/**
	 * Parsed question set; an element may be a nested object or a serialized object string, so
	 * readers fetch with getString and parse again.
	 */
	public JSONArray mQuestions = null;
	public int exam_id = 0;
	public int aw_id = 0;
	public String aw_userid;
	public int aw_score = 0;
	public String aw_starttime;
	public int aw_length = 0; // 回答时间，秒，考虑暂停等情况记录总时间
	public String aw_resourceurl;
	public int aw_state = 0;// 状态 0 未提交，1 已经提交，2 已经阅卷，提交分数
	public int getAw_state() {
		return aw_state;
	}

	public void setAw_state(int aw_state) {
		this.aw_state = aw_state;
	}

	public int getAw_length() {
		return aw_length;
	}

	public void setAw_length(int aw_length) {
		this.aw_length = aw_length;
	}

	public int pp_id = 0;
	public String pp_supertype;
	public String pp_subtype;
	public String pp_attr;
	public String pp_resourceurl;
	public int pp_score = 0;
	public String pp_title;
	/**
	 * Serialized JSON array text of the question set; toJson() refreshes it from mQuestions.
	 */
	public String questions;
	public String exam_password;
	public int exam_length = 0;
	public String exam_createtime;
	public int taskid = 0; // 课题ID，0等于自由练习
	public int aw_type = 0; // 作业类型
	public int exam_watch = 0; // 作业属性是否有监控，1 被监控
	public int exam_notice = 0; // 作业属性是否有通知，1 有通知
	public String aw_truename;
	public String aw_appid;
	public String exam_userid;
	public int productid = 0;
	public int pp_type = 0;
	public int isUpdate = 0; // 表明当前试卷是否有后续更新，比如作业回答

	/**
	 * Cleared by saveToServer and saveToQueue once the server accepts the progress.
	 */
	public boolean hasUpdate = false; // 表明是否HOMEWORK当前状态是否是update状态

	public Answer() {

	}

	/**
	 * Builds the answer from a server record. setAnswerBase reads the base fields first, and ctx
	 * must already be set because it reads the app id through it. The question set then comes from
	 * one of three sources chosen by aw_state and the network state. A JSONException at any step
	 * is only printed, leaving a partly filled object; for example, exam_id 0 stops before
	 * filename or mQuestions are set.
	 */
	public Answer(Context context, JSONObject answer) {
		ctx = context;
		/**
		 * 状态 0 未提交，读取后台资源 1 已经提交，读取后台远场考卷 2 已经阅卷，提交分数同1
		 */
		try {
			setAnswerBase(answer);
			// The cache name is prefixed with commit_ and the user id, e.g. commit_u7_p1.json for
			// user u7 and resource p1.json, so each user's sheet for a paper has its own file.
			filename = "commit_" + aw_userid + "_" + pp_resourceurl;
			filename = IO.get_ANSWER_FILENAME(ctx, filename);

			// 根据作业回答状态得到题目集，有本地缓存文件时可直接读取
			AndbookApp app = (AndbookApp) ctx.getApplicationContext();
			File file = new File(filename);
			JSONObject paper = null;
			if (aw_state == 0) {
				// 状态0，要判断本地是否存在答案缓存文件，不存在则读取网络，有则读取缓存
				if (!file.exists()) {
					// 状态0 读取资源做卷
					String url = app.getCDNURL("paper/" + pp_resourceurl + "?_DC=" + (new Date()).getTime());
					paper = Answer.getNetAnswer(url);
					if (paper != null) {
						setAnswerSheet(paper);
						save(); // 读取的公卷保存到缓存目录，便于做卷恢复
					}
				} else {
					// 缓存存在状态是0，readdata
					String dataq = IO.readFile(filename);
					paper = new JSONObject(dataq);
					setAnswerSheet(paper);
				}
			} else {
				// 没有网络的情况下有本地数据就用，否则显示没本地数据
				if (WebUtils.networkStatusOK(ctx)) {
					String url = null;
					if (aw_state == 1) {
						// 已经回答，但是未核对
						url = app.getCDNURL("answer/commit/" + aw_resourceurl + "?_DC=" + (new Date()).getTime());
					} else if (aw_state >= 2) {
						// 状态是2，核对过的，对答案
						url = app.getCDNURL("answer/check/" + aw_resourceurl + "?_DC=" + (new Date()).getTime());
					}
					paper = Answer.getNetAnswer(url);
					if (paper != null) {
						setAnswerSheet(paper);
						save(); // 保存到本地，便于无网环境可用
					}
				} else {
					// 无网络，文件是比pp_resourceurl多一个commit_<userid>_前缀的本地文件
					if (file.exists()) {
						// 存在就用缓存
						String dataq = IO.readFile(filename);
						paper = new JSONObject(dataq);
						setAnswerSheet(paper);
					} else {
						C.showToast(ctx, "没有网络也没有本地数据");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the toJson() snapshot over the cache file and clears isUpdate. A null or blank
	 * filename returns before anything happens, and a null ctx only logs, leaving isUpdate
	 * unchanged.
	 */
	public void save() {
		if (filename == null || filename.trim().equals(""))
			return;
		// 转化数据，存入本地文件，下次直接读取状态相关，0读卷，1-2读答案
		String str = toJson().toString();
		if (ctx != null) {
			IO.writeOver(ctx, filename, str);
			isUpdate = 0; // 保存完毕，修改标志位
		} else
			Log.v("save", "Answer.save() with null ctx");
	}

	// 将数据存入本地文件
	public static void saveToFile(Context context, String FILENAME, String str) {
		if (FILENAME == null || FILENAME.trim().equals(""))
			return;
		IO.writeOver(context, FILENAME, str);
	}

	/**
	 * Parses questions lazily into mQuestions on the first call; returns 0 when neither exists or
	 * the text is not a JSON array.
	 */
	public int getPageCount() {
		int rtn = 0;
		if (mQuestions == null) {
			try {
				if (questions == null)
					return rtn;
				mQuestions = new JSONArray(questions);
				if (mQuestions == null)
					return rtn;
			} catch (JSONException e) {
				e.printStackTrace();
				return rtn;
			} // 得到的是JSONArray的字符串序列化数据
		}

		rtn = mQuestions.length();
		return rtn;
	}

	/**
	 * Same lazy parse as getPageCount, but returns null instead of 0 when there is nothing to
	 * parse; a parse failure also returns null and leaves mQuestions null.
	 */
	public JSONArray getQuestions() {
		JSONArray rtn = null;
		if (mQuestions != null)
			return mQuestions;
		else if (questions != null)
			try {
				mQuestions = new JSONArray(questions);
				rtn = mQuestions;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return rtn;
	}

	/**
	 * Returns true only when every question has type 1, 6 or 4, the types this class can score; an
	 * empty set gives true. commit(Context) uses the result to choose sendCheckAnswerDirect over
	 * sendAnswerDirect. mQuestions must already be parsed.
	 */
	public boolean isAllObjective() throws JSONException {
		boolean rtn = true;
		boolean isfound = false;
		for (int i = 0; i < mQuestions.length(); i++) {
			// 抽出一页，判断是否都是类型1、6、4的题目
			String qt_string = mQuestions.getString(i);
			JSONObject qt = new JSONObject(qt_string);
			int qt_type = qt.getInt("qt_type");
			if (qt_type != 1
					&& qt_type != 6
					&& qt_type != 4) {
				isfound = true;
				break;
			}
		}
		if (isfound)
			rtn = false;

		return rtn;
	}

	/**
	 * Treats qt_answer and qt_result as comma-separated option sets and compares them both ways,
	 * trimmed and case-insensitive, ignoring order and repeats. Answer "b, A" against result "a,b"
	 * is correct; "a,b,c" fails the second pass because c is not in the result. A correct answer
	 * writes qt_score into qt_answer_score, otherwise 0. A missing or empty answer writes 0 and
	 * returns false without any qt_check_info, and a missing qt_result throws.
	 */
	@SuppressLint("NewApi")
	static public boolean _checkChooseQuestion(JSONObject qt)
			throws JSONException {
		boolean rtn = false;
		String qt_answer = null;
		try {
			qt_answer = qt.getString("qt_answer");
		} catch (Exception e) {
			qt_answer = null;
		}

		String qt_result = qt.getString("qt_result");
		// 未回答，按照错误计算
		if (qt_answer == null || qt_answer.isEmpty()) {
			qt.put("qt_answer_score", 0);
			return rtn;
		}

		String[] asw = qt_answer.split(",");
		String[] rst = qt_result.split(",");
		boolean _right = true;
		// First pass: every result option must appear in the answer.
		for (int m = 0; m < rst.length; m++) {
			if (rst[m].trim() == "")
				continue;
			boolean _tf = false;
			for (int n = 0; n < asw.length; n++) {
				if (rst[m].trim().equalsIgnoreCase(asw[n].trim())) {
					_tf = true;
					break;
				}
			}
			if (!_tf) {
				_right = false;
				break;
			}
		}
		boolean _xright = true;
		// Second pass: every answered option must appear in the result; together the two passes
		// require the sets to be equal.
		for (int m = 0; m < asw.length; m++) {
			if (asw[m].trim() == "")
				continue;
			boolean _yes = false;
			for (int n = 0; n < rst.length; n++) {
				if (asw[m].trim().equalsIgnoreCase(rst[n].trim())) {
					_yes = true;
					break;
				}
			}
			if (!_yes) {
				_xright = false;
				break;
			}
		}

		// 每一项都正确则正确，与顺序无关
		if (_right && _xright) {
			rtn = true;
			int score = qt.getInt("qt_score");
			qt.put("qt_answer_score", score);
			qt.put("qt_check_info", "回答正确，参考答案：" + qt_result);
		} else {
			qt.put("qt_answer_score", 0);
			qt.put("qt_check_info", "回答错误，参考答案：" + qt_result);
		}
		return rtn;
	}

	/**
	 * Instance form of the same two-way set comparison, called by sendAnswerDirect and
	 * sendCheckAnswerDirect; it writes qt_answer_score and qt_check_info into the given object
	 * only.
	 */
	@SuppressLint("NewApi")
	public boolean checkChooseQuestion(JSONObject qt) throws JSONException {
		boolean rtn = false;
		String qt_answer = null;
		try {
			qt_answer = qt.getString("qt_answer");
		} catch (Exception e) {
			qt_answer = null;
		}

		String qt_result = qt.getString("qt_result");
		// 未回答，按照错误计算
		if (qt_answer == null || qt_answer.isEmpty()) {
			qt.put("qt_answer_score", 0);
			return rtn;
		}

		String[] asw = qt_answer.split(",");
		String[] rst = qt_result.split(",");
		boolean _right = true;
		for (int m = 0; m < rst.length; m++) {
			if (rst[m].trim() == "")
				continue;
			boolean _tf = false;
			for (int n = 0; n < asw.length; n++) {
				if (rst[m].trim().equalsIgnoreCase(asw[n].trim())) {
					_tf = true;
					break;
				}
			}
			if (!_tf) {
				_right = false;
				break;
			}
		}
		boolean _xright = true;
		for (int m = 0; m < asw.length; m++) {
			if (asw[m].trim() == "")
				continue;
			boolean _yes = false;
			for (int n = 0; n < rst.length; n++) {
				if (asw[m].trim().equalsIgnoreCase(rst[n].trim())) {
					_yes = true;
					break;
				}
			}
			if (!_yes) {
				_xright = false;
				break;
			}
		}

		// 每一项都正确则正确，与顺序无关
		if (_right && _xright) {
			rtn = true;
			int score = qt.getInt("qt_score");
			qt.put("qt_answer_score", score);
			qt.put("qt_check_info", "回答正确，参考答案：" + qt_result);
		} else {
			qt.put("qt_answer_score", 0);
			qt.put("qt_check_info", "回答错误，参考答案：" + qt_result);
		}
		return rtn;
	}

	/**
	 * Fills qt_answer_score and qt_check_info on one question in place: types 1 and 6 use the
	 * two-way option-set comparison, type 4 uses per-item matching, and other types are left
	 * untouched. Unlike the choose checks, an unanswered choice question also receives a
	 * check-info text.
	 */
	@SuppressLint("NewApi")
	static public void _getCheckInfo(JSONObject qt) throws JSONException {
		// 获得一道题的判定信息
		int qt_type = qt.getInt("qt_type");
		// 处理类型1和6的选择题
		if (qt_type == 1
				|| qt_type == 6) {
			String qt_answer = null;
			try {
				qt_answer = qt.getString("qt_answer");
			} catch (Exception e) {
				qt_answer = null;
			}
			String qt_result = qt.getString("qt_result");
			// 未回答，按照错误计算
			if (qt_answer == null || qt_answer.isEmpty()) {
				qt.put("qt_answer_score", 0);
				qt.put("qt_check_info", "未回答，参考答案：" + qt_result);
				return;
			}

			String[] asw = qt_answer.split(",");
			String[] rst = qt_result.split(",");

			boolean _right = true;
			for (int m = 0; m < rst.length; m++) {
				if (rst[m].trim() == "")
					continue;
				boolean _tf = false;
				for (int n = 0; n < asw.length; n++) {
					if (rst[m].trim().equalsIgnoreCase(asw[n].trim())) {
						_tf = true;
						break;
					}
				}
				if (!_tf) {
					_right = false;
					break;
				}
			}
			boolean _xright = true;
			for (int m = 0; m < asw.length; m++) {
				if (asw[m].trim() == "")
					continue;
				boolean _yes = false;
				for (int n = 0; n < rst.length; n++) {
					if (asw[m].trim().equalsIgnoreCase(rst[n].trim())) {
						_yes = true;
						break;
					}
				}
				if (!_yes) {
					_xright = false;
					break;
				}
			}

			// 每一项都正确则正确，与顺序无关
			if (_right && _xright) {
				int score = qt.getInt("qt_score");
				qt.put("qt_answer_score", score);
				qt.put("qt_check_info", "回答正确，参考答案：" + qt_result);
			} else {
				qt.put("qt_answer_score", 0);
				qt.put("qt_check_info", "回答错误，参考答案：" + qt_result);
			}
		} else if (qt_type == 4) {
			String qt_answer = null;
			try {
				qt_answer = qt.getString("qt_answer");
			} catch (Exception e) {
				qt_answer = null;
			}
			String qt_result = qt.getString("qt_result");
			// 未回答，按照错误计算
			if (qt_answer == null || qt_answer.isEmpty()) {
				qt.put("qt_answer_score", 0);
				qt.put("qt_check_info", "回答错误");
				return;
			}

			// For type 4, answer and result are JSON arrays of objects that carry id and state.
			JSONArray asw = new JSONArray(qt_answer);
			JSONArray rst = new JSONArray(qt_result);
			int score = qt.getInt("qt_score");
			int sumscore = 0;
			// 按id匹配已作答的项，state一致则得分
			for (int m = 0; m < rst.length(); m++) {
				JSONObject r = rst.getJSONObject(m);
				for (int n = 0; n < asw.length(); n++) {
					JSONObject a = asw.getJSONObject(n);
					if (a.getInt("state") == 0)
						continue;
					if (a.getInt("id") == r.getInt("id")) {
						if (a.getInt("state") == r.getInt("state")) {
							sumscore += score;
						}
						break;
					}
				}
			}
			qt.put("qt_answer_score", sumscore);
			qt.put("qt_check_info", "回答错误");
		}
	}

	/**
	 * Submits a sheet that still needs manual grading. It recomputes aw_score on the device, fills
	 * in the grader's user id if that is missing, and posts the whole record with aw_state 1. It
	 * throws for a graded sheet (state above 1), a missing grader id or a missing app id; network
	 * and response errors only make it return false.
	 */
	@SuppressLint("NewApi")
	public boolean sendAnswerDirect(Context context) throws Exception {
		boolean rtn = false;
		// 这里计算一遍，获得分数
		aw_score = 0;
		// Per-question scores are written into parsed copies that are not put back into
		// mQuestions; only the running aw_score total leaves this loop. Types 2 and 3 add nothing.
		for (int i = 0; i < mQuestions.length(); i++) {
			// 抽出一页，按题型计算分数
			String qt_string = mQuestions.getString(i);
			JSONObject qt = new JSONObject(qt_string);
			int qt_type = qt.getInt("qt_type");
			if (qt_type == 1
					|| qt_type == 6) {
				boolean _yes = checkChooseQuestion(qt);
				if (_yes) {
					int score = qt.getInt("qt_score");
					qt.put("qt_answer_score", score);
					aw_score += score;
				} else {
					qt.put("qt_answer_score", 0);
				}

			} else if (qt_type == 4) {
				String qt_answer = null;
				try {
					qt_answer = qt.getString("qt_answer");
				} catch (Exception e) {
					qt_answer = null;
				}
				String qt_result = qt.getString("qt_result");
				// 未回答，按照错误计算
				if (qt_answer == null || qt_answer.isEmpty()) {
					qt.put("qt_answer_score", 0);
					continue;
				}

				JSONArray asw = new JSONArray(qt_answer);
				JSONArray rst = new JSONArray(qt_result);
				int score = qt.getInt("qt_score");
				int sumscore = 0;
				for (int m = 0; m < rst.length(); m++) {
					JSONObject r = rst.getJSONObject(m);
					for (int n = 0; n < asw.length(); n++) {
						JSONObject a = asw.getJSONObject(n);
						// 没有回答的不算
						if (a.getInt("state") == 0)
							continue;
						if (a.getInt("id") == r.getInt("id")) {
							if (a.getInt("state") == r.getInt("state")) {
								sumscore += score;
							}
							break;
						}
					}
				}
				qt.put("qt_answer_score", sumscore);
				aw_score += sumscore;
			}

		}

		// This check comes after scoring, so aw_score has already been recomputed when it throws.
		if (aw_state > 1)
			throw new Exception("已经批阅无法更改");

		// Grader fallback: when the user has no cached teacher list, the class members are loaded
		// and the first teacher becomes the grader. If there are no class members, or no teacher
		// among them, the userid from the app info is used instead.
		if (exam_userid == null || exam_userid.isEmpty()) {
			AndbookApp app = (AndbookApp) (context.getApplicationContext());
			User andbookUser = app.getUser_2();
			JSONArray teachers = andbookUser.getTeachers();
			if (teachers == null || teachers.length() == 0) {
				JSONArray classMembers = Config.getClassMembers(context,
						andbookUser.getClassid());
				if (classMembers == null) {
					try {
						JSONObject appinfo = andbookUser.getAppinfo();
						exam_userid = appinfo.getString("userid");
					} catch (Exception e) {
					}
				} else {
					// The teacher list and members are stored on the user object, so later calls
					// can find the teachers without another lookup.
					andbookUser.setTeachers(Config.getTeachers(classMembers));
					andbookUser.setMembers(classMembers);
					teachers = andbookUser.getTeachers();
					if (teachers.length() > 0) {
						JSONObject t = teachers.getJSONObject(0);
						exam_userid = t.getString("userid");
					} else {
						try {
							JSONObject appinfo = andbookUser.getAppinfo();
							exam_userid = appinfo.getString("userid");
						} catch (Exception e) {
						}
					}
				}

			}
			if (exam_userid == null || exam_userid.isEmpty())
				throw new Exception("作业的出卷人信息没有，数据错误");
		}
		if (aw_appid == null || aw_appid.isEmpty()) {
			throw new Exception("作业的appid信息没有，数据错误");
		}
		// The previous state is kept so it can be restored below if the post fails. aw_state is
		// set to 1 before toJson so that the serialized record already carries 1.
		int state = aw_state;
		aw_state = 1;
		// A missing remote file name is built as user-time-paper, using exam_id when set and the
		// current millisecond time otherwise, e.g. u7-42-p1.json for exam 42.
		if (aw_resourceurl == null || aw_resourceurl.isEmpty()) {
			long mytime;
			if (exam_id == 0)
				mytime = (new Date()).getTime();
			else
				mytime = exam_id;
			aw_resourceurl = aw_userid + "-" + mytime + "-"
					+ pp_resourceurl;
		}
		toJson();
		mAnswer.put("aw_state", 1);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("content", mAnswer.toString()));
		params.add(new BasicNameValuePair("aw_appid", aw_appid));
		params.add(new BasicNameValuePair("exam_userid", String
				.valueOf(exam_userid)));
		params.add(new BasicNameValuePair("aw_userid", String
				.valueOf(aw_userid)));
		params.add(new BasicNameValuePair("aw_truename", aw_truename));
		params.add(new BasicNameValuePair("userid", Config.andUser.getUserid()));
		params.add(new BasicNameValuePair("aw_state", "1"));
		params.add(new BasicNameValuePair("filename", aw_resourceurl));
		AndbookApp app = (AndbookApp) (context.getApplicationContext());
		// Posted to the write URL, whereas the progress and check uploads use getURL.
		String url = app.getWriteURL("servlet/ajSendAnswerDirect");
		try {
			JSONObject j = WebUtils.PostJsonFromUrl(url, params);
			int result = j.getInt("rtn");
			if (result == 1) {
				rtn = true;
				mAnswer.put("aw_state", 1);
				aw_state = 1;
				this.save(); // 提交数据成功，保存当前数据到本地
			}
		} catch (JSONException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!rtn) { // the server did not take it: the answer keeps the state it had
			aw_state = state;
			mAnswer.put("aw_state", state);
		}
		return rtn;
	}

	/**
	 * Returns the full mark: pp_score when it is positive, otherwise a sum over the questions.
	 * Types 1, 6 and 4 add qt_score; types 2 and 3 add qt_score once per option in qt_option, so a
	 * type 3 question worth 2 with four options adds 8. Other types add nothing, and mQuestions
	 * must already be parsed.
	 */
	public int getGrade() throws JSONException {
		int rtn = 0;
		if (pp_score > 0) {
			rtn = pp_score;
			return rtn;
		}
		for (int i = 0; i < mQuestions.length(); i++) {
			// 抽出一页，累计该题满分
			String qt_string = mQuestions.getString(i);
			JSONObject qt = new JSONObject(qt_string);
			int qt_type = qt.getInt("qt_type");
			if (qt_type == 1
					|| qt_type == 6) {
				int score = qt.getInt("qt_score");
				rtn += score;
			} else if (qt_type == 2 || qt_type == 3) {
				int score = qt.getInt("qt_score");
				String text = qt.getString("qt_option"); // 得到选项
				JSONArray as;
				as = new JSONArray(text);
				rtn += as.length() * score; // 每个选项一份分数
			} else if (qt_type == 4) {
				int score = qt.getInt("qt_score");
				rtn += score;
			}
		}
		return rtn;
	}

	/**
	 * Uploads unfinished progress with state 0 to the study-progress endpoint, without scoring. It
	 * throws if the sheet is graded, if the app id is missing, or if neither productid nor aw_id
	 * is set. Success clears hasUpdate and saves locally; a failed or rejected post just returns
	 * false.
	 */
	@SuppressLint("NewApi")
	public boolean saveToServer(Context context) throws Exception {
		boolean rtn = false;
		aw_score = 0;

		if (aw_state > 1)
			throw new Exception("已经批阅无法更改");
		if (aw_appid == null || aw_appid.isEmpty()) {
			throw new Exception("作业的appid信息没有，数据错误");
		}
		toJson();
		// The 0 goes only into the posted content; the aw_state field keeps its value, and save()
		// writes from that field.
		mAnswer.put("aw_state", 0);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// formatContent and examContent are blanked in mAnswer itself, so they stay empty in the
		// record and in every later save.
		mAnswer.put("formatContent", "");
		mAnswer.put("examContent", "");
		params.add(new BasicNameValuePair("content", mAnswer.toString()));
		params.add(new BasicNameValuePair("aw_appid", aw_appid));
		params.add(new BasicNameValuePair("productname", pp_title));
		params.add(new BasicNameValuePair("appid", aw_appid));
		params.add(new BasicNameValuePair("grade", String.valueOf(getGrade())));
		params.add(new BasicNameValuePair("score", "0"));
		params.add(new BasicNameValuePair("interid", "0"));

		// type is 6 when pp_type is 1; otherwise it is 0 for a product and 4 for a homework answer
		// identified by aw_id. productid wins when both ids are set.
		int type = 0;
		if (productid != 0) {
			params.add(new BasicNameValuePair("productid", String
					.valueOf(productid)));
			if (pp_type == 1)
				type = 6;
			else
				type = 0;
		} else if (aw_id != 0) {
			params.add(new BasicNameValuePair("productid", String
					.valueOf(aw_id)));
			if (pp_type == 1)
				type = 6;
			else
				type = 4;
		} else {
			throw new Exception("您的考卷不合法");
		}

		params.add(new BasicNameValuePair("type", String.valueOf(type)));
		params.add(new BasicNameValuePair("taskid", String.valueOf(taskid)));
		params.add(new BasicNameValuePair("grade", String.valueOf(getGrade())));
		params.add(new BasicNameValuePair("playpos", String.valueOf(0)));
		params.add(new BasicNameValuePair("supertype", pp_supertype));
		params.add(new BasicNameValuePair("subtype", pp_subtype));
		params.add(new BasicNameValuePair("chapter", pp_attr));
		params.add(new BasicNameValuePair("aw_userid", String
				.valueOf(aw_userid)));
		params.add(new BasicNameValuePair("userid", Config.andUser.getUserid()));
		params.add(new BasicNameValuePair("state", "0"));
		params.add(new BasicNameValuePair("filename", aw_resourceurl));
		AndbookApp app = (AndbookApp) (context.getApplicationContext());
		String url = app.getURL("servlet/ajSetStudyProgress");
		try {
			JSONObject j = WebUtils.PostJsonFromUrl(url, params);
			int result = j.getInt("rtn");
			if (result == 1) {
				rtn = true;
				hasUpdate = false;
				this.save(); // 提交数据成功，保存当前数据到本地
			}
		} catch (JSONException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Same progress upload as saveToServer, but sent with queue=1 and with playpos set to the
	 * percentage of questions answered instead of 0.
	 */
	public boolean saveToQueue(Context context) throws Exception {
		boolean rtn = false;
		aw_score = 0;

		if (aw_state > 1)
			throw new Exception("已经批阅无法更改");
		if (aw_appid == null || aw_appid.isEmpty()) {
			throw new Exception("作业的appid信息没有，数据错误");
		}
		toJson();
		mAnswer.put("aw_state", 0);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		mAnswer.put("formatContent", "");
		mAnswer.put("examContent", "");
		params.add(new BasicNameValuePair("content", mAnswer.toString()));
		params.add(new BasicNameValuePair("aw_appid", aw_appid));
		params.add(new BasicNameValuePair("productname", pp_title));
		params.add(new BasicNameValuePair("appid", aw_appid));
		params.add(new BasicNameValuePair("grade", String.valueOf(getGrade())));
		params.add(new BasicNameValuePair("score", "0"));
		params.add(new BasicNameValuePair("interid", "0"));

		int type = 0;
		if (productid != 0) {
			params.add(new BasicNameValuePair("productid", String
					.valueOf(productid)));
			if (pp_type == 1)
				type = 6;
			else
				type = 0;
		} else if (aw_id != 0) {
			params.add(new BasicNameValuePair("productid", String
					.valueOf(aw_id)));
			if (pp_type == 1)
				type = 6;
			else
				type = 4;
		} else {
			throw new Exception("您的考卷不合法");
		}

		params.add(new BasicNameValuePair("type", String.valueOf(type)));
		params.add(new BasicNameValuePair("taskid", String.valueOf(taskid)));
		params.add(new BasicNameValuePair("grade", String.valueOf(getGrade())));

		// 已回答题目的百分比
		int answercount = 0;
		int playpos = 0;
		try {
			JSONArray array = this.mQuestions;
			for (int i = 0; i < array.length(); i++) {
				JSONObject qt = new JSONObject(array.getString(i));
				String qt_answer = qt.getString("qt_answer");
				if (qt_answer != null && !qt_answer.isEmpty())
					answercount++;
			}
			playpos = 100 * answercount / array.length();
		} catch (Exception e) {

		}
		params.add(new BasicNameValuePair("playpos", String.valueOf(playpos)));
		params.add(new BasicNameValuePair("supertype", pp_supertype));
		params.add(new BasicNameValuePair("subtype", pp_subtype));
		params.add(new BasicNameValuePair("chapter", pp_attr));
		params.add(new BasicNameValuePair("aw_userid", String
				.valueOf(aw_userid)));
		params.add(new BasicNameValuePair("userid", Config.andUser.getUserid()));
		params.add(new BasicNameValuePair("state", "0"));
		params.add(new BasicNameValuePair("filename", aw_resourceurl));
		params.add(new BasicNameValuePair("queue", "1"));
		AndbookApp app = (AndbookApp) (context.getApplicationContext());
		String url = app.getURL("servlet/ajSetStudyProgress");
		try {
			JSONObject j = WebUtils.PostJsonFromUrl(url, params);
			int result = j.getInt("rtn");
			if (result == 1) {
				rtn = true;
				hasUpdate = false;
				this.save(); // 提交数据成功，保存当前数据到本地
			}
		} catch (JSONException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Scores an all-objective sheet on the device and submits it as graded (aw_state 2) to the
	 * check endpoint. Here each scored question is written back into mQuestions, so the
	 * per-question scores travel in the posted record. Only JSONException or
	 * UnsupportedEncodingException from scoring escapes; post failures return false.
	 */
	@SuppressLint("NewApi")
	public boolean sendCheckAnswerDirect(Context context) throws JSONException,
			UnsupportedEncodingException {
		boolean rtn = false;
		// 这里计算一遍，获得分数
		aw_score = 0;
		for (int i = 0; i < mQuestions.length(); i++) {
			// 抽出一页，按题型计算分数
			String qt_string = mQuestions.getString(i);
			JSONObject qt = new JSONObject(qt_string);
			int qt_type = qt.getInt("qt_type");
			if (qt_type == 1
					|| qt_type == 6) {
				boolean _yes = checkChooseQuestion(qt);
				if (_yes) {
					int score = qt.getInt("qt_score");
					qt.put("qt_answer_score", score);
					aw_score += score;
				} else {
					qt.put("qt_answer_score", 0);
				}

			} else if (qt_type == 4) {
				String qt_answer = null;
				try {
					qt_answer = qt.getString("qt_answer");
				} catch (Exception e) {
					qt_answer = null;
				}
				String qt_result = qt.getString("qt_result");
				// 未回答，按照错误计算
				if (qt_answer == null || qt_answer.isEmpty()) {
					qt.put("qt_answer_score", 0);
				} else {
					JSONArray asw = new JSONArray(qt_answer);
					JSONArray rst = new JSONArray(qt_result);
					int score = qt.getInt("qt_score");
					int sumscore = 0;
					for (int m = 0; m < rst.length(); m++) {
						JSONObject r = rst.getJSONObject(m);
						for (int n = 0; n < asw.length(); n++) {
							JSONObject a = asw.getJSONObject(n);
							// 没有回答的不算
							if (a.getInt("state") == 0)
								continue;
							if (a.getInt("id") == r.getInt("id")) {
								if (a.getInt("state") == r.getInt("state")) {
									sumscore += score;
								}
								break;
							}
						}
					}
					qt.put("qt_answer_score", sumscore);
					aw_score += sumscore;
				}
			}

			// 回写JSON到题目
			mQuestions.put(i, qt);
		}
		if (aw_resourceurl == null || aw_resourceurl.isEmpty()) {
			long mytime;
			if (exam_id == 0)
				mytime = (new Date()).getTime();
			else
				mytime = exam_id;
			aw_resourceurl = aw_userid + "-" + mytime + "-"
					+ pp_resourceurl;
		}
		toJson();
		// The 2 is set only in mAnswer for the post; the field changes only after the server
		// accepts, and any later toJson() rewrites aw_state from the field.
		mAnswer.put("aw_state", 2);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The record travels under parameter t here, not content as in the other JSON uploads.
		params.add(new BasicNameValuePair("t", mAnswer.toString()));
		params.add(new BasicNameValuePair("appid", aw_appid));
		params.add(new BasicNameValuePair("aw_score", String.valueOf(aw_score)));
		params.add(new BasicNameValuePair("aw_length", String
				.valueOf(aw_length)));
		params.add(new BasicNameValuePair("aw_userid", String
				.valueOf(aw_userid)));
		params.add(new BasicNameValuePair("aw_id", String.valueOf(aw_id)));
		params.add(new BasicNameValuePair("userid", Config.andUser.getUserid()));
		params.add(new BasicNameValuePair("aw_state", "2"));
		params.add(new BasicNameValuePair("filename", aw_resourceurl));
		AndbookApp app = (AndbookApp) (context.getApplicationContext());
		String url = app.getURL("servlet/ajSendCheckAnswerDirect");
		try {
			JSONObject j = WebUtils.PostJsonFromUrl(url, params);
			int result = j.getInt("rtn");
			if (result == 1) {
				rtn = true;
				mAnswer.put("aw_state", 2);
				aw_state = 2;
				this.save(); // 提交数据成功，保存当前数据到本地
			}
		} catch (JSONException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Submits through the JSON endpoints. A graded sheet (state above 1) only gets a toast and
	 * returns true. Otherwise the sheet is saved locally first, then sent graded when every
	 * question is objective, or sent for manual grading when not. Exceptions from those calls
	 * propagate.
	 */
	public boolean commit(Context context) throws Exception {
		boolean rtn = true;
		if (aw_state > 1) {
			C.showToast(context, "已经提交过，无法再次提交");
		} else {
			this.save();
			if (this.isAllObjective()) {
				rtn = sendCheckAnswerDirect(context);
			} else
				rtn = sendAnswerDirect(context);
		}
		return rtn;
	}

	/**
	 * Returns true when every question type is 1, 2, 3, 4 or 6; it returns false for null or for
	 * any other type, and an empty array gives true. It also gives each question without a usable
	 * qt_id the negative of its index (index 3 gets -3, index 0 gets 0). The loop keeps going
	 * after an unsupported type, so every id gets filled. Elements must be JSON objects.
	 */
	static public boolean checkQuestion(JSONArray mQuestions)
			throws JSONException {
		boolean rtn = false;
		if (null == mQuestions)
			return rtn;
		boolean isfound = false;
		for (int i = 0; i < mQuestions.length(); i++) {
			// 检查题型是否支持，并为缺少qt_id的题目补充编号
			JSONObject pq = mQuestions.getJSONObject(i);

			if ((pq.getInt("qt_type") != 1)
					&& (pq.getInt("qt_type") != 2)
					&& (pq.getInt("qt_type") != 3)
					&& (pq.getInt("qt_type") != 4)
					&& (pq.getInt("qt_type") != 6)) {
				isfound = true;
			}
			try {
				pq.getInt("qt_id");
			} catch (Exception e) {
				pq.put("qt_id", -i);
			}
		}
		if (!isfound)
			rtn = true;
		return rtn;
	}

	// 题目集提交到WEB服务器
	public boolean commit() throws Exception {
		// Upload variant of commit. It reads the state from mAnswer rather than from the field and
		// treats any positive state as already submitted, then saves and uploads the cache file
		// itself. It needs ctx and filename from the JSON constructor, and throws when the file is
		// absent.
		boolean rtn = false;
		int state = this.mAnswer.getInt("aw_state");
		if (state > 0) {
			C.showToast(ctx, "已经提交过，无法再次提交");
			return true;
		}
		this.save();
		AndbookApp ab = (AndbookApp) ctx.getApplicationContext();
		File f = new File(filename);
		if (!f.exists()) {
			throw new Exception("no file exists");
		}
		// Only the first parameter passes through getURL; the others are appended after it with &.
		String parm1 = "filename=" + aw_resourceurl;
		String parm2 = "appid=" + ab.getAppid(); // 根据应用
		String parm3 = "userid=" + aw_userid;
		String parm4 = "exam_userid=" + exam_userid;
		String parm5 = "packetno=0";
		String parm6 = "filesize=" + f.length();
		String parm = "servlet/uploadAnswerMobile?" + parm1;
		String URL = ab.getURL(parm);
		URL += "&" + parm2;
		URL += "&" + parm3;
		URL += "&" + parm4;
		URL += "&" + parm5;
		URL += "&" + parm6;
		String rnF = WebUtils.uploadFile(filename, URL);
		Log.v("my", rnF);
		try {
			// The reply is expected to be a JSON array whose first object carries rtn; a reply
			// that does not parse leaves the result false.
			JSONArray rtarray = new JSONArray(rnF);
			JSONObject rtobj = rtarray.getJSONObject(0);
			if (rtobj.getInt("rtn") == 1) {
				rtn = true;
				mAnswer.put("aw_state", 1);
				aw_state = 1;
				this.save();
			}
		} catch (JSONException e) {
		}
		return rtn;
	}

	// 阅卷结果提交到WEB服务器
	public boolean commitCheck() throws Exception {
		// Uploads the cache file as a graded result: states 1, 2 and -2 are accepted, and any
		// other state only gets a toast and returns true. On rtn 1 the state becomes 2 and the
		// sheet is saved again.
		boolean rtn = false;
		int state = this.mAnswer.getInt("aw_state");
		// -2 is the resend of a failed commit and is uploaded like states 1 and 2.
		if (state <= 0 && state != -2) {
			C.showToast(ctx, "还未提交，无法阅卷和保存");
			return true;
		} else if (state > 2) {
			C.showToast(ctx, "已经封存，无法再次提交阅卷");
			return true;
		}
		this.save();
		AndbookApp ab = (AndbookApp) ctx.getApplicationContext();
		File f = new File(filename);
		if (!f.exists()) {
			throw new Exception("no file exists");
		}

		String parm1 = "filename=" + aw_resourceurl;
		String parm2 = "appid=" + ab.getAppid(); // 根据应用
		String parm3 = "aw_userid=" + aw_userid;
		// Here the grader's id is sent as userid and the student's as aw_userid, whereas commit()
		// sends the student's id as userid.
		String parm4 = "userid=" + exam_userid;
		String parm5 = "aw_score=" + aw_score;
		String parm6 = "aw_id=" + aw_id;
		String parm7 = "aw_length=" + aw_length;
		String parm = "servlet/uploadCheckMobile?" + parm1;
		String URL = ab.getURL(parm);
		URL += "&" + parm2;
		URL += "&" + parm3;
		URL += "&" + parm4;
		URL += "&" + parm5;
		URL += "&" + parm6;
		URL += "&" + parm7;
		String rnF = WebUtils.uploadFile(filename, URL);
		Log.v("my", rnF);
		try {
			JSONArray rtarray = new JSONArray(rnF);
			JSONObject rtobj = rtarray.getJSONObject(0);
			if (rtobj.getInt("rtn") == 1) {
				rtn = true;
				mAnswer.put("aw_state", 2); // 阅卷后2
				aw_state = 2;
				this.save();
			}
		} catch (JSONException e) {
		}
		return rtn;
	}

	/**
	 * Returns a freshly parsed copy of one question, or null for an index outside 0 to count-1;
	 * edits to the copy take effect only when passed to setPage.
	 */
	public JSONObject getPage(int pageNo) throws JSONException {
		int pc = this.getPageCount();
		if (pageNo < 0 || pageNo >= pc)
			return null;
		JSONObject rtn = new JSONObject();
		if (mQuestions != null) {
			String s = mQuestions.getString(pageNo);
			rtn = new JSONObject(s); // 得到的对象是根据解析处理的
		} else
			rtn = null;
		return rtn;
	}

	/**
	 * Rebuilds mQuestions with ques at pageNo and every other page as its serialized string, then
	 * refreshes questions in mAnswer. A pageNo equal to the length passes the range check but
	 * matches no index, so nothing is replaced. mQuestions must already be parsed.
	 */
	public void setPage(int pageNo, JSONObject ques) throws JSONException {
		int pc = mQuestions.length();
		if (pageNo < 0 || pageNo > pc) {
			return;
		}
		JSONArray temp = new JSONArray();
		for (int i = 0; i < mQuestions.length(); i++) {
			if (i == pageNo) {
				temp.put(ques);
			} else {
				String s = mQuestions.getString(i);
				temp.put(s);
			}
		}
		mQuestions = temp; // 使用temp索引赋值
		mAnswer.put("questions", mQuestions.toString()); // 上传时需要JSONArray序列化的字符串
		// Saves only while isUpdate is 1; save() resets it to 0, so later calls stay in memory
		// until the flag is set again.
		if (isUpdate == 1) { // 标识是否被更新过，如果更新过保存
			this.save(); // 修改后保存到本地文件，保存答题进度
		}
	}

	/**
	 * Copies the server record into the fields and keeps the record itself as mAnswer. exam_id and
	 * aw_id must be non-zero, and a missing required key throws JSONException; exam_createtime,
	 * productid and exam_userid are optional. aw_appid comes from the application, not from the
	 * record.
	 */
	private void setAnswerBase(JSONObject answer) throws JSONException {
		mAnswer = answer;
		try {
			this.exam_id = mAnswer.getInt("exam_id");
		} catch (Exception e) {
			this.exam_id = 0;
		}
		// A missing exam_id becomes 0 above, so the missing and zero cases both end here.
		if (this.exam_id == 0)
			throw new JSONException("no examid");
		this.aw_id = mAnswer.getInt("aw_id");
		if (this.aw_id == 0)
			throw new JSONException("no answer id");
		this.aw_userid = mAnswer.getString("aw_userid");
		this.aw_truename = mAnswer.getString("aw_truename");
		this.aw_score = mAnswer.getInt("aw_score");
		this.aw_starttime = mAnswer.getString("aw_starttime");
		try {
			this.exam_createtime = mAnswer.getString("exam_createtime");
		} catch (Exception e) {

		}
		try {
			this.productid = mAnswer.getInt("productid");
		} catch (Exception e) {
			this.productid = 0;
		}
		this.aw_length = mAnswer.getInt("aw_length"); // 回答时间，秒，考虑暂停等情况记录总时间
		this.aw_resourceurl = mAnswer.getString("aw_resourceurl");
		this.aw_state = mAnswer.getInt("aw_state");
		this.pp_id = mAnswer.getInt("pp_id");
		this.pp_supertype = mAnswer.getString("pp_supertype");
		this.pp_subtype = mAnswer.getString("pp_subtype");
		this.pp_attr = mAnswer.getString("pp_attr");
		this.pp_resourceurl = mAnswer.getString("pp_resourceurl");
		this.pp_score = mAnswer.getInt("pp_score");
		this.pp_title = mAnswer.getString("pp_title");
		this.exam_password = mAnswer.getString("exam_password");
		try {
			this.exam_userid = mAnswer.getString("exam_userid");
		} catch (Exception e) {

		}
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		this.aw_appid = app.getAppid();
		this.exam_length = mAnswer.getInt("exam_length");
		// Fallback remote name user-exam-paper, e.g. u7-42-p1.json.
		if (aw_resourceurl == null || aw_resourceurl.trim().equals(""))
			aw_resourceurl = aw_userid + "-" + this.exam_id + "-"
					+ pp_resourceurl;
	}

	/**
	 * Overlays a fetched or cached sheet. Score, start time and length fall back to 0, null and 0
	 * when absent, pp_check_info is copied into mAnswer, and the questions text is parsed into
	 * mQuestions. When questions is missing or does not parse, questions becomes null but
	 * mQuestions keeps whatever it held before.
	 */
	private void setAnswerSheet(JSONObject answer) throws JSONException {
		try {
			this.aw_score = answer.getInt("aw_score");
		} catch (JSONException e) {
			this.aw_score = 0;
		}
		try {
			this.aw_starttime = answer.getString("aw_starttime");
		} catch (JSONException e) {
			this.aw_starttime = null;
		}
		try {
			this.aw_length = answer.getInt("aw_length");
		} catch (JSONException e) {
			this.aw_length = 0;
		}
		try {
			String info = answer.getString("pp_check_info");
			mAnswer.put("pp_check_info", info); // 添加判定信息
		} catch (JSONException e) {
		}
		try {
			this.questions = answer.getString("questions"); // 得到的是JSONArray的字符串序列化数据
			if (questions != null)
				mQuestions = new JSONArray(this.questions);
			else
				mQuestions = null;
		} catch (JSONException e) {
			this.questions = null;
		}
		if (aw_resourceurl == null || aw_resourceurl.trim().equals(""))
			aw_resourceurl = aw_userid + "-" + this.exam_id + "-"
					+ pp_resourceurl;
	}

	/**
	 * Posts a new exam (exam_id 0) built from this paper's fields to the given class and user ids,
	 * with the current user as the setter. It returns false when no user is loaded, on any
	 * exception, or when rtn is not 1.
	 */
	public boolean sendExam(Context context, String classid,
			String ids, String exam_length, String exam_memo) {
		boolean rtn = false;
		AndbookApp app = (AndbookApp) (context.getApplicationContext());
		User andbookUser;
		andbookUser = app.getUser_2();
		if (andbookUser == null)
			return false;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("exam_id", "0"));
		params.add(new BasicNameValuePair("exam_appid", app.getAppid()));
		params.add(new BasicNameValuePair("pp_supertype", pp_supertype));
		params.add(new BasicNameValuePair("pp_subtype", pp_subtype));
		params.add(new BasicNameValuePair("pp_attr", pp_attr));
		params.add(new BasicNameValuePair("exam_userid", andbookUser.getUserid()));
		params.add(new BasicNameValuePair("exam_memo", exam_memo));
		params.add(new BasicNameValuePair("exam_password", ""));
		params.add(new BasicNameValuePair("exam_length", exam_length));
		params.add(new BasicNameValuePair("exam_toUsers", ids));
		params.add(new BasicNameValuePair("exam_classid", classid));
		params.add(new BasicNameValuePair("pp_id", String.valueOf(pp_id)));
		params.add(new BasicNameValuePair("pp_resourceurl", pp_resourceurl));
		params.add(new BasicNameValuePair("pp_score", String.valueOf(pp_score)));
		params.add(new BasicNameValuePair("pp_title", pp_title));
		String url = app.getURL("servlet/ajSendExam");
		try {
			JSONObject j = WebUtils.PostJsonFromUrl(url, params);
			Log.v("my", j.toString());
			int v = j.getInt("rtn");
			if (v == 1)
				rtn = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Builds an answer shell from a paper record without ctx or filename, so save() does nothing
	 * on it. The question set comes from the CDN without a _DC value. A failed fetch or a missing
	 * pp_ key returns null, while a missing questions key leaves both question fields null.
	 */
	public static Answer getAnswerFromPaper(Context context, JSONObject paper) {
		Answer rtn = new Answer();
		try {
			rtn.pp_id = paper.getInt("pp_id");
			rtn.pp_supertype = paper.getString("pp_supertype");
			rtn.pp_subtype = paper.getString("pp_subtype");
			rtn.pp_attr = paper.getString("pp_attr");
			rtn.pp_resourceurl = paper.getString("pp_resourceurl");
			rtn.pp_score = paper.getInt("pp_score");
			rtn.pp_title = paper.getString("pp_title");
			rtn.mAnswer = paper;
			AndbookApp app = (AndbookApp) context.getApplicationContext();
			// 通过网络请求得到试卷的题目集
			String url = app.getCDNURL("paper/" + rtn.pp_resourceurl);
			JSONObject json = Answer.getNetAnswer(url);
			if (json == null)
				return null;
			try {
				rtn.questions = json.getString("questions");
				if (rtn.questions != null)
					rtn.mQuestions = new JSONArray(rtn.questions);
				else
					rtn.mQuestions = null;
			} catch (JSONException e) {
				rtn.questions = null;
				rtn.mQuestions = null;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			rtn = null;
		}
		return rtn;
	}

	/**
	 * Sums qt_score over the questions; for types 3 and 4 the score is first multiplied by the
	 * number of entries in qt_result, which must be a real JSON array. A type 4 question worth 2
	 * with three result items adds 6. Null or empty input gives 0.
	 */
	public static int getScore(JSONArray mQuestions) throws JSONException {
		int rtn = 0;
		if (null == mQuestions || mQuestions.length() == 0)
			return rtn;
		// 根据答案集，计算分数
		for (int i = 0; i < mQuestions.length(); i++) {
			JSONObject qt = mQuestions.getJSONObject(i);
			int qt_type = qt.getInt("qt_type");
			int qt_score = qt.getInt("qt_score");
			// 类型4和3按结果项数计分
			if (qt_type == 4 || qt_type == 3) {
				JSONArray result = qt.getJSONArray("qt_result");
				qt_score *= result.length();
			}
			rtn += qt_score;
		}
		return rtn;
	}

	/**
	 * Creates a fresh state-0 answer for a cached product: productid and pp_id both take the
	 * product id, and the start time is now. The paper is read from a cache file, or fetched from
	 * the res/ path and then cached. A failed fetch returns null, while unsupported question types
	 * and other errors are rethrown. pp_score is recomputed with getScore, and exam_length comes
	 * from the paper when present.
	 */
	public static Answer getAnswerFromProduct(Context c, CacheProduct cp)
			throws Exception {
		Answer rtn = new Answer();
		try {
			rtn.ctx = c;
			rtn.setProductid(cp.getId());
			rtn.setpp_id(cp.getId());
			rtn.setpp_supertype(cp.getSupertype());
			rtn.setpp_subtype(cp.getSubtype());
			rtn.setExam_password("");
			rtn.setExam_length(0);
			rtn.setpp_resourceurl(cp.getResourceurl());
			rtn.setpp_score(0);
			rtn.setpp_title(cp.getProductname());
			rtn.setpp_attr("");
			rtn.setAw_userid(Config.andUser.getUserid());
			rtn.setAw_length(0);
			SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = sim.format(new Date());
			rtn.setAw_starttime(time);
			rtn.setTaskid(0);
			rtn.setAw_appid(cp.getAppid());
			rtn.setAw_truename(Config.andUser.getTruename());
			rtn.setAw_type(cp.getAw_type());
			rtn.aw_state = 0;

			AndbookApp ab = (AndbookApp) c.getApplicationContext();
			// This cache name has no commit_ prefix, so it is kept apart from the per-user file
			// used by the JSON constructor; the filename field stays null.
			String FILENAME = IO.get_ANSWER_FILENAME(c, rtn.pp_resourceurl);
			File file = new File(FILENAME); // 本地保存答卷，下次不用请求网络
			JSONObject paper = null;
			if (file.exists()) {
				// 缓存存在状态是0，readdata
				String dataq = IO.readFile(FILENAME);
				paper = new JSONObject(dataq);
				rtn.questions = paper.getString("questions");
				// mAnswer is the whole paper JSON, so toJson later adds the answer fields on top
				// of the paper's own keys.
				rtn.mAnswer = paper;
			} else {
				// 状态0 读取资源做卷
				String url = ab.getCDNURL("res/" + rtn.pp_resourceurl + "?_DC="
						+ (new Date()).getTime());
				JSONObject json = Answer.getNetAnswer(url);
				if (json == null)
					return null;
				saveToFile(c, FILENAME, json.toString());
				rtn.questions = json.getString("questions");
				rtn.mAnswer = json;
			}
			// 解析题目集为JSONArray对象
			rtn.mQuestions = new JSONArray(rtn.questions);
			if (!Answer.checkQuestion(rtn.mQuestions)) {
				throw new Exception("问题包含不支持题型");
			}
			// 计算分数
			rtn.pp_score = getScore(rtn.mQuestions);
			rtn.exam_length = 0;
			try{
			rtn.exam_length = rtn.mAnswer.getInt("exam_length");
			}
			catch(Exception e){
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return rtn;
	}

	/**
	 * Returns the parsed object, or null when the content is null or when fetching or parsing
	 * throws.
	 */
	public static JSONObject getNetAnswer(String strUrl) {
		JSONObject rtn = null;
		try {
			String ad = WebUtils.getWebContent(strUrl);//得到原始字符串
			if (ad == null)
				return rtn;
			rtn = new JSONObject(ad);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Writes every field into mAnswer and returns that same object, not a copy. When mQuestions is
	 * null the writing stops after pp_title, so questions, exam_password, exam_userid, aw_appid
	 * and exam_length keep their previous values in mAnswer; errors are only printed.
	 */
	public JSONObject toJson() {
		try {
			mAnswer.put("exam_id", exam_id);
			mAnswer.put("aw_id", aw_id);
			mAnswer.put("productid", productid);
			mAnswer.put("aw_userid", aw_userid);
			mAnswer.put("aw_truename", aw_truename);
			mAnswer.put("aw_score", aw_score);

			mAnswer.put("aw_starttime", aw_starttime);
			mAnswer.put("exam_createtime", exam_createtime);

			mAnswer.put("aw_length", aw_length);
			mAnswer.put("aw_resourceurl", aw_resourceurl);
			mAnswer.put("aw_state", aw_state);
			mAnswer.put("pp_id", pp_id);
			mAnswer.put("pp_supertype", pp_supertype);
			mAnswer.put("pp_subtype", pp_subtype);
			mAnswer.put("pp_attr", pp_attr);

			mAnswer.put("pp_resourceurl", pp_resourceurl);
			mAnswer.put("pp_score", pp_score);
			mAnswer.put("pp_title", pp_title);
			if (mQuestions == null)
				throw new Exception("no questions");
			questions = mQuestions.toString();

			mAnswer.put("questions", questions);

			mAnswer.put("exam_password", exam_password);

			mAnswer.put("exam_userid", exam_userid);
			mAnswer.put("aw_appid", aw_appid);
			mAnswer.put("exam_length", exam_length);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mAnswer;
	}

	/**
	 * The accessors below neither update mAnswer nor save, so a change reaches the record only
	 * through a later toJson() or save().
	 */
	public int getExam_id() {
		return exam_id;
	}

	public void setExam_id(int exam_id) {
		this.exam_id = exam_id;
	}

	public int getAw_id() {
		return aw_id;
	}

	public void setAw_id(int aw_id) {
		this.aw_id = aw_id;
	}

	public String getAw_userid() {
		return aw_userid;
	}

	public void setAw_userid(String aw_userid) {
		this.aw_userid = aw_userid;
	}

	public int getAw_score() {
		return aw_score;
	}

	public void setAw_score(int aw_score) {
		this.aw_score = aw_score;
	}

	public String getAw_starttime() {
		return aw_starttime;
	}

	public void setAw_starttime(String aw_starttime) {
		this.aw_starttime = aw_starttime;
	}

	public String getAw_resourceurl() {
		return aw_resourceurl;
	}
	public void setAw_resourceurl(String aw_resourceurl) {
		this.aw_resourceurl = aw_resourceurl;
	}
	public int getpp_id() {
		return pp_id;
	}
	public void setpp_id(int pp_id) {
		this.pp_id = pp_id;
	}

	public String getpp_resourceurl() {
		return pp_resourceurl;
	}

	public void setpp_resourceurl(String pp_resourceurl) {
		this.pp_resourceurl = pp_resourceurl;
	}

	public int getpp_score() {
		return pp_score;
	}

	public void setpp_score(int pp_score) {
		this.pp_score = pp_score;
	}

	public String getpp_title() {
		return pp_title;
	}

	public void setpp_title(String pp_title) {
		this.pp_title = pp_title;
	}

	public String get_questions() {
		return questions;
	}

	public void set_questions(String questions) {
		this.questions = questions;
	}

	public String getExam_password() {
		return exam_password;
	}

	public void setExam_password(String exam_password) {
		this.exam_password = exam_password;
	}

	public int getExam_length() {
		return exam_length;
	}

	public void setExam_length(int exam_length) {
		this.exam_length = exam_length;
	}

	public String getAw_truename() {
		return aw_truename;
	}

	public void setAw_truename(String aw_truename) {
		this.aw_truename = aw_truename;
	}

	public String getAw_appid() {
		return aw_appid;
	}

	public void setAw_appid(String aw_appid) {
		this.aw_appid = aw_appid;
	}

	public String getpp_supertype() {
		return pp_supertype;
	}

	public void setpp_supertype(String pp_supertype) {
		this.pp_supertype = pp_supertype;
	}

	public String getpp_subtype() {
		return pp_subtype;
	}

	public void setpp_subtype(String pp_subtype) {
		this.pp_subtype = pp_subtype;
	}

	public String getpp_attr() {
		return pp_attr;
	}

	public void setpp_attr(String pp_attr) {
		this.pp_attr = pp_attr;
	}

	public String getExam_createtime() {
		return exam_createtime;
	}

	public void setExam_createtime(String exam_createtime) {
		this.exam_createtime = exam_createtime;
	}

	public String getExam_userid() {
		return exam_userid;
	}

	public void setExam_userid(String exam_userid) {
		this.exam_userid = exam_userid;
	}

	public int getExam_watch() {
		return exam_watch;
	}

	public void setExam_watch(int exam_watch) {
		this.exam_watch = exam_watch;
	}

	public int getExam_notice() {
		return exam_notice;
	}

	public void setExam_notice(int exam_notice) {
		this.exam_notice = exam_notice;
	}

	public int getProductid() {
		return productid;
	}

	public void setProductid(int productid) {
		this.productid = productid;
	}

	public int getTaskid() {
		return taskid;
	}

	public void setTaskid(int taskid) {
		this.taskid = taskid;
	}

	public int getAw_type() {
		return aw_type;
	}

	public void setAw_type(int aw_type) {
		this.aw_type = aw_type;
	}

}
