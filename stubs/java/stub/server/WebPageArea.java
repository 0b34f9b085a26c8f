// Stand-in for the app's own server, which can't be had: the pages it shows a phone in a web view.
package stub.server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * servlet/to?name=<page with its own query>. wa.jsp?ar=<aw_id>&userid=<id> is that user's answer
 * sheet as AnswerArea keeps it (the paper's questions while nothing is saved): title, course and
 * score, then each question with the answer given and, once checked, its score and comment.
 * The notice pages, from the notices: m/mn.jsp?id=<key>&appid= one notice, m/news.jsp?appid= the list.
 */
final class WebPageArea {
	private final Data data;
	private final AnswerArea answers;

	WebPageArea(Data data, AnswerArea answers) {
		this.data = data;
		this.answers = answers;
	}

	void register(Server s) {
		s.servlet("to", this::page);
		s.servlet("/m/mn.jsp", this::notice);
		s.servlet("/m/news.jsp", this::news);
	}

	/** The notice of that app with that key: its title and content (unescaped); null (404) for none. */
	private Object notice(Request r) throws JSONException {
		for (int i = 0; i < data.notices.length(); i++) {
			JSONObject n = data.notices.getJSONObject(i);
			if (n.getString("appid").equals(r.get("appid")) && n.has("key") && n.getString("key").equals(r.get("id"))) {
				return html(n.optString("title"), n.getString("content").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			}
		}
		return null;
	}

	/** The notices to everyone of that app that have a page, newest first, each linking to its mn.jsp. */
	private Object news(Request r) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < data.notices.length(); i++) {
			JSONObject n = data.notices.getJSONObject(i);
			if (n.getString("appid").equals(r.get("appid")) && !n.has("to") && n.has("title") && n.has("key")) {
				list.add(n);
			}
		}
		list.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
		StringBuilder sb = new StringBuilder("<ul>");
		for (JSONObject n : list) {
			sb.append("<li><a href=\"mn.jsp?id=").append(n.getString("key")).append("&amp;appid=").append(n.getString("appid")).append("\">")
					.append(esc(n.getString("title"))).append("</a> ").append(n.getString("date")).append("</li>");
		}
		return html("新闻公告", sb.append("</ul>").toString());
	}

	private Object page(Request r) throws Exception {
		String name = r.get("name") == null ? "" : r.get("name");
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : name.substring(name.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			q.put(pair.substring(0, Math.max(eq, 0)), pair.substring(eq + 1));
		}
		JSONObject aw = name.startsWith("wa.jsp?") && q.containsKey("ar") ? answers.mine(Integer.parseInt(q.get("ar")), q.get("userid")) : null;
		if (aw == null) {
			return html("没有找到", "<p>没有这个页面：" + esc(name) + "</p>");
		}
		JSONObject e = answers.entry(aw);
		JSONObject sheet = answers.sheet(aw);
		if (sheet == null) {
			File f = data.webFile("/data/" + data.catalog.optString("appid") + "/paper/" + e.getString("pp_resourceurl"));
			sheet = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}
		boolean checked = aw.getInt("aw_state") >= 2;
		StringBuilder sb = new StringBuilder("<p>").append(esc(e.getString("pp_subtype"))).append(" 总分").append(e.getInt("pp_score"));
		sb.append(checked ? " 得分" + aw.getInt("aw_score") : "").append("</p><ol>");
		JSONArray qts = new JSONArray(sheet.getString("questions"));
		for (int i = 0; i < qts.length(); i++) {
			JSONObject qt = qts.get(i) instanceof JSONObject ? qts.getJSONObject(i) : new JSONObject(qts.getString(i));
			sb.append("<li>").append(esc(qt.getString("qt_content"))).append("<br/>回答：").append(esc(answer(qt)));
			if (checked) {
				sb.append("<br/>得分").append(qt.optInt("qt_answer_score")).append("：").append(esc(qt.optString("qt_check_info")));
			}
			sb.append("</li>");
		}
		return html(e.getString("pp_title"), sb.append("</ol>").toString());
	}

	/** The answer as given; for a choice, the chosen options' text. */
	private static String answer(JSONObject qt) throws JSONException {
		String a = qt.optString("qt_answer");
		int type = qt.getInt("qt_type");
		if (type != 1 && type != 6) {
			return a;
		}
		JSONArray ops = qt.getJSONArray("qt_options");
		StringBuilder sb = new StringBuilder();
		for (String id : a.split(",")) {
			for (int i = 0; i < ops.length(); i++) {
				if (ops.getJSONObject(i).getString("id").equals(id.trim())) {
					sb.append(sb.length() > 0 ? "，" : "").append(ops.getJSONObject(i).getString("content"));
				}
			}
		}
		return sb.toString();
	}

	private static String html(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"/><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body
				+ "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
