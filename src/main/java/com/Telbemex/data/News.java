/*
 * Keeps two static in-memory caches of server notices, one for news and one for status messages.
 * Each cache is filled by POST requests that ask for notices after a cursor. For news, the cursor
 * is the id (the notice's date string) of the last cached item. addNews drops status-type and
 * duplicate items, turns each notice's HTML into a title, picture and introduce text, and writes
 * the cache to news.js. Status notices follow a separate path: getNetworkStatus keeps the newest
 * date seen in statusid as its cursor, and renderStatus marks pending entries as drawn.
 */
package com.Telbemex.data;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class News {

	/**
	 * Holds the notice's date string; it serves as the key for duplicate checks and as the fetch
	 * cursor.
	 */
	private String id;
	private String picture;
	private String type;
	private String key;
	private String title;
	private String introduce;
	private Context ctx;
	private Object tag;// 绑定的对象
	public int position;
	/**
	 * 0 means not yet drawn and 1 means drawn; draw sets it, and save persists it.
	 */
	private int state = 0;
	private static String filename = null;
	/**
	 * Newest status date seen. It stays empty until the first getNetworkStatus call, which starts
	 * it at midnight today.
	 */
	private static String statusid = "";

	/**
	 * Shared by every caller and kept in arrival order, so the last element supplies the next
	 * fetch cursor.
	 */
	private static ArrayList<News> mCacheNews = null;
	private static ArrayList<News> mCacheStatus = null;
	public News() {
	}

	public News(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Does nothing while the cache is null. org.json's put removes the key for a null value, so
	 * null fields are left out of each object.
	 */
	public static void save(Context ctx) throws JSONException {
		if (mCacheNews != null) {
			JSONArray jsonNews = new JSONArray();
			for (int i = 0; i < mCacheNews.size(); i++) {
				final News n = mCacheNews.get(i);
				JSONObject jn = new JSONObject();
				jn.put("id", n.getId());
				jn.put("title", n.getTitle());
				jn.put("state", n.getState());
				jn.put("type", n.getType());
				jn.put("introduce", n.getIntroduce());
				jn.put("picture", n.getPicture());
				jn.put("key", n.getKey());
				jsonNews.put(jn);
			}
			String strNews = jsonNews.toString();
			filename = IO.get_CACHE_FILENAME(ctx, "news.js");
			IO.writeOver(ctx, filename, strNews);
		}
	}

	/**
	 * Returns a new empty list on every call, so getCacheNews and refreshCacheNews always start
	 * from an empty cursor.
	 */
	public static ArrayList<News> getLocalNews(Context ctx)
			throws JSONException {
		ArrayList<News> lstNews = new ArrayList<News>();
		return lstNews;
	}

	private static String findPicture(Context ctx, String body) {
		final String el = "img";
		Element e = WebUtils.findNode(body, el);

		if (e == null)
			return null;

		String strNewsPicture = e.attr("src");

		if (strNewsPicture.trim().equals(""))
			return null;

		if (strNewsPicture.startsWith("http://")) {
			strNewsPicture = IO.toLargePictureURL(strNewsPicture, 1);
			return strNewsPicture;
		} else {
			strNewsPicture = IO.toLargePictureURL(strNewsPicture, 1);
			strNewsPicture = WebUtils.toLocalUrl(ctx, strNewsPicture);
			return strNewsPicture;
		}
	}

	private static String findTitle(String content) {
		final String el = "h";
		Element e = WebUtils.findNode(content, el);

		if (e == null)
			return "";
		return e.text();
	}

	private static String findContent(String content) {
		String elDiv = "div";
		String elP = "p";
		String introduce = null;
		Document doc = Jsoup.parse(content);
		Elements nodes = doc.getAllElements();
		if (nodes == null || nodes.size() == 0)
			return "";
		for (Element div : nodes) {
			if (!(div.tagName().equals(elP) || div.tagName().equals(elDiv)))
				continue;
			String text = div.text();
			if (text.trim().equals("") || text == null)
				continue;
			introduce += text;
		}
		return introduce;
	}

	private boolean isH(String tag) {
		Pattern pattern = Pattern.compile("h[1-9]");
		Matcher mc = pattern.matcher(tag);
		return mc.matches();
	}

	/**
	 * Walks the elements in document order: the first h1..h9 becomes the title, and later headings
	 * and p/div text are appended to introduce with no separator.
	 */
	private static News format(Context ctx, String n) {
		final String s = WebUtils.htmlDecode(n);
		News news = new News();
		String elDiv = "div";
		String elP = "p";
		String title = "";
		String introduce = "";
		Document doc = Jsoup.parse(s);
		Elements nodes = doc.getAllElements();

		String picture = "";

		if (nodes == null || nodes.size() == 0) {
			news.setTitle(title);
			news.setPicture(picture);
			news.setIntroduce(introduce);
			return news;
		}
		boolean findTitle = false;
		picture = findPicture(ctx, s);// 提取图片

		for (Element div : nodes) {
			if (div.tagName().matches("h[1-9]")) {
				String text = div.text();
				if (findTitle)
					introduce += text;
				else {
					title = text;
					findTitle = true;
				}
			} else if (div.tagName().equals(elP) || div.tagName().equals(elDiv)) {
				// A p or div with block children adds only its own text, so nested text is not
				// counted twice. Example: <div><p>A</p>B</div> adds "B" for the div, then "A" for
				// the p, giving "BA".
				String text = div.children().select("p, div, h1, h2, h3, h4, h5, h6, h7, h8, h9").isEmpty()
						? div.text() : div.ownText();
				introduce += text;
			}
		}
		// findPicture returns null when no usable image exists; this turns it into an empty
		// string.
		if (picture == null)
			picture = "";
		news.setTitle(title);
		news.setPicture(picture);
		news.setIntroduce(introduce);
		return news;
	}

	/**
	 * 刷新
	 */
	public static ArrayList<News> refreshNews(Context ctx) {
		String lastid = "";
		if (mCacheNews != null && mCacheNews.size() > 0) {
			News n = mCacheNews.get(mCacheNews.size() - 1);
			lastid = n.getId();
		}
		try {
			mCacheNews = addNews(ctx, getNetworkNews(ctx, lastid));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mCacheNews;
	}

	/**
	 * A null batch, such as when no user is logged in or rtn is not 1, returns the cache
	 * unchanged. Any non-empty batch triggers a save, even if every item in it is skipped.
	 */
	public static ArrayList<News> addNews(Context ctx, JSONArray temp)
			throws JSONException {
		if (mCacheNews == null)
			mCacheNews = new ArrayList<News>();
		if (temp == null)
			return mCacheNews;

		for (int i = 0; i < temp.length(); i++) {
			final JSONObject item = temp.getJSONObject(i);
			// A missing type, date or content throws and ends the batch. Items already added
			// stay in the cache. An item without a key (no server page) keeps a null key.
			String type = item.getString("type");
			String key = item.optString("key", null);
			// Any type containing "status" is left to getNetworkStatus.
			if (type.contains("status"))
				continue;
			final String id = item.getString("date");
			// Notices are deduplicated by their date string.
			if (isExist(id))
				continue;
			String content = item.getString("content");
			News n = format(ctx, content);
			if (n != null) {
				n.setType(type);
				n.setId(id);
				n.setKey(key);
				mCacheNews.add(n);
			}
		}
		if (temp.length() > 0)
			save(ctx);
		return mCacheNews;
	}

	private static boolean isExist(String id) {
		if (mCacheNews == null || mCacheNews.size() == 0)
			return false;
		for (int i = 0; i < mCacheNews.size(); i++) {
			final News n = mCacheNews.get(i);
			if (n.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the number of newly cached items: 5 before and 8 after gives 3.
	 */
	public static int retrieveNews(Context ctx) {
		int count = mCacheNews == null ? 0 : mCacheNews.size();
		refreshNews(ctx);
		int newcount = mCacheNews == null ? 0 : mCacheNews.size();
		return newcount - count;
	}

	/**
	 * 从网络上取指定ID之后的消息：servlet/ajGetNotice {rtn:1,
	 * notice:[{date:"...",content:"...",type:"...",key:"..."}]}
	 * 
	 * @param ctx
	 *            APP上下文
	 * @param lastId
	 *            最后一条消息的ID号。
	 * @return 消息列表；未登录或rtn不为1时返回null，出错时返回空列表
	 */
	public static JSONArray getNetworkNews(Context ctx, String lastId) {

		// Returns null when no user is logged in or rtn is not 1, and an empty array for any
		// exception, including a network failure, an empty response or a missing key.
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();
		if (andUser == null) {
			return null;
		}

		String userid = andUser.getUserid();
		JSONArray rtnNews = null;

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("appid", app.getAppid()));
		params.add(new BasicNameValuePair("lastNoticeid", lastId));

		try {
			rtnNews = WebUtils.PostJsonArrayFromUrl(
					app.getURL("servlet/ajGetNotice"), params);
			// The server's reply is an array whose first object carries rtn and notice.
			JSONObject rtn = rtnNews.getJSONObject(0);
			if (rtn.getInt("rtn") != 1)
				return null;

			return rtn.getJSONArray("notice");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();

	}
	
	/**
	 * Same contract as getNetworkNews, but requests a page number from a different servlet.
	 */
	public static JSONArray getNetworkNewsPage(Context ctx, int page) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();
		if (andUser == null) {
			return null;
		}

		String userid = andUser.getUserid();
		JSONArray rtnNews = null;

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("appid", app.getAppid()));
		params.add(new BasicNameValuePair("page", String.valueOf(page)));

		try {
			rtnNews = WebUtils.PostJsonArrayFromUrl(
					app.getURL("servlet/ajGetNoticePage"), params);
			JSONObject rtn = rtnNews.getJSONObject(0);
			if (rtn.getInt("rtn") != 1)
				return null;

			return rtn.getJSONArray("notice");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
		
	}

	/**
	 * 获取最后一条新闻的ID
	 */
	public static String getLastNewsId(Context ctx) {
		// Fills the cache first, which may hit the network when the cache is empty.
		getCacheNews(ctx);
		String lastid = "";
		if (mCacheNews != null && mCacheNews.size() > 0) {
			News n = mCacheNews.get(mCacheNews.size() - 1);
			lastid = n.getId();
		}
		return lastid;
	}

	/**
	 * 绘制所有尚未绘制的STATUS新闻
	 */
	public static void renderStatus() {
		if (mCacheStatus == null)
			return;

		for (int i = 0; i < mCacheStatus.size(); i++) {
			News s = mCacheStatus.get(i);
			if (s.state == 0) {
				draw(s);
			}
		}
	}

	/**
	 * Only changes the state to 1.
	 */
	public static void draw(News s) {
		// 改变状态
		s.state = 1;
	}

	private static boolean isExistStatus(String id) {
		if (mCacheStatus == null || mCacheStatus.size() == 0)
			return false;
		for (int i = 0; i < mCacheStatus.size(); i++) {
			final News n = mCacheStatus.get(i);
			if (n.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	public static String getLastStatusId() {
		return statusid;
	}

	/**
	 * 从网络上取最后一条STATUS消息之后的STATUS消息：servlet/ajGetNotice
	 * 
	 * @param ctx
	 *            APP上下文
	 * @return 缓存的STATUS消息；未登录或rtn不为1时返回null
	 */
	public static ArrayList<News> getNetworkStatus(Context ctx) {

		// The list is created before the request, so the method returns a non-null list even when
		// the request throws; it returns null only when no user is logged in or rtn is not 1.
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();
		if (andUser == null) {
			return null;
		}

		String userid = andUser.getUserid();

		// 从今天开始抽取
		if (statusid == null || statusid.trim().length() == 0) {
			Date d = new Date();
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			final String day = sd.format(d);
			statusid = day + " 00:00:00";
		}
		String lastId = statusid;
		JSONArray rtnNews = null;

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("appid", app.getAppid()));
		params.add(new BasicNameValuePair("lastNoticeid", lastId));
		if (mCacheStatus == null) {
			mCacheStatus = new ArrayList<News>();
		}
		try {
			rtnNews = WebUtils.PostJsonArrayFromUrl(
					app.getURL("servlet/ajGetNotice"), params);
			JSONObject rtn = rtnNews.getJSONObject(0);
			if (rtn.getInt("rtn") != 1)
				return null;

			JSONArray temp = rtn.getJSONArray("notice");
			for (int i = 0; i < temp.length(); i++) {
				final JSONObject n = temp.getJSONObject(i);
				final String id = n.getString("date");
				// Skips non-status notices and dates already cached.
				if (!n.getString("type").contains("status") || isExistStatus(id))
					continue;

				News status = new News();
				status.title = n.getString("content");
				status.id = n.getString("date");
				status.state = 0;
				status.type = n.getString("type");// status
				mCacheStatus.add(status);
				
				// The cursor advances only to a later date. A date that fails to parse throws into
				// the catch and ends the loop, and that status stays cached while the cursor does
				// not move.
				if(statusid!=null && !statusid.equals("")){
					SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date d2 = sd.parse(status.id);
					Date d1 = sd.parse(statusid);
					if(d2.after(d1)){
						statusid = status.id;
					}
				}else{
					statusid = status.id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCacheStatus;
	}

	/**
	 * Unlike refreshNews, a JSONException here replaces the cache with an empty list.
	 */
	public static ArrayList<News> refreshCacheNews(Context ctx) {
		try {
			mCacheNews = News.getLocalNews(ctx);
			String lastid = "";
			if (mCacheNews != null && mCacheNews.size() > 0) {
				News n = mCacheNews.get(mCacheNews.size() - 1);
				lastid = n.getId();
			}
			mCacheNews = addNews(ctx, News.getNetworkNews(ctx, lastid));
		} catch (JSONException e) {
			mCacheNews = new ArrayList<News>();
			e.printStackTrace();
		}
		return mCacheNews;
	}

	public static ArrayList<News> getCacheNews(Context ctx) {

		// A non-empty cache is returned without a network request.
		if (mCacheNews != null && mCacheNews.size() > 0)
			return mCacheNews;

		try {
			mCacheNews = News.getLocalNews(ctx);
			String lastid = "";
			if (mCacheNews != null && mCacheNews.size() > 0) {
				News n = mCacheNews.get(mCacheNews.size() - 1);
				lastid = n.getId();
			}
			mCacheNews = addNews(ctx, News.getNetworkNews(ctx, lastid));
		} catch (JSONException e) {
			mCacheNews = new ArrayList<News>();
			e.printStackTrace();
		}
		return mCacheNews;
	}
	
	/**
	 * Page items go through addNews into the same cache, so they are deduplicated against it. On a
	 * JSONException the existing cache is kept.
	 */
	public static ArrayList<News> getCacheNewsPage(Context ctx, int page) {
		try {
			mCacheNews = addNews(ctx, News.getNetworkNewsPage(ctx, page));
		} catch (JSONException e) {
			if (mCacheNews == null)
				mCacheNews = new ArrayList<News>();
			e.printStackTrace();
		}
		return mCacheNews;
	}

	/**
	 * Every value is HTML-escaped. A null title, introduce or id renders as the text "null", and
	 * the picture block is left out only when picture is null.
	 */
	public String  getHtml(){
		String titlehtml = "<div class='title'><h1>"+encode(this.title)+"</h1></div>";
		String picturehtml = this.picture!=null?"<div class='picture'><img src='"+encode(this.picture)+ "'></img></div>":"";
		String contenthtml = "<div class='content'>"+encode(this.introduce)+"</div>";
		String memohtml = "<div class='memo'>发布时间:"+encode(this.id)+"</div>";
		return titlehtml + "<br/>"+picturehtml + "<br/>"+memohtml + "<br/>"+contenthtml;
	}

	private static String encode(String s) {
		return s == null ? "null" : TextUtils.htmlEncode(s);
	}

	public void setState(int i) {
		state = i;
	}

	public int getState() {
		return state;
	}

	public String getId() {
		return id;
	}

	public void setId(String newsid) {
		this.id = newsid;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
