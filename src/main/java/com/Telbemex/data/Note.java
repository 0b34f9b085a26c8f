package com.Telbemex.data;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A note or status item. Notes live in the static list mCacheNote and statuses in mCacheStatus,
 * and every caller shares both lists.
 */
public class Note
{
	private String id;

	private String title;

	public int position;

	private String introduce;

	private String picture;

	private String type;

	private Object tag;

	/**
	 * 0 means the status has not been drawn yet. draw() sets it to 1, so renderStatus handles each
	 * status once.
	 */
	private int state = 0;

	public Note()
	{
		super();
	}

	private static String filename = null;

	private static ArrayList<Note> mCacheNote = null;

	private static String mCacheProductid = null;

	private static ArrayList<Note> mCacheStatus = null;

	/**
	 * save notes to local file system
	 * 
	 * @param ctx
	 *            -application context
	 * @throws JSONException
	 */
	public static void save(Context ctx) throws JSONException
	{
		// Nothing is written while the cache is null. An empty cache writes an empty JSON array.
		// Each entry keeps id, title, state, type, introduce and picture.
		if (mCacheNote != null)
		{
			JSONArray jsonNote = new JSONArray();
			for (int i = 0; i < mCacheNote.size(); i++)
			{
				Note n = mCacheNote.get(i);
				JSONObject jn = new JSONObject();
				jn.put("id", n.getId());
				jn.put("title", n.getTitle());
				jn.put("state", n.getState());
				jn.put("type", n.getType());
				jn.put("introduce", n.getIntroduce());
				jn.put("picture", n.getPicture());
				jsonNote.put(jn);
			}
			String strNote = jsonNote.toString();
			filename = IO.get_CACHE_FILENAME(ctx, "notes.js");
			IO.writeOver(ctx, filename, strNote);
		}
	}

	/**
	 * get local notes; returns an empty note list
	 * 
	 * @param ctx
	 *            -application context
	 * @return note array
	 * @throws JSONException
	 */
	public static ArrayList<Note> getLocalNote(Context ctx) throws JSONException
	{
		// Always returns a new empty list, so callers that load from here start with an empty
		// cache and send lastId "".
		return new ArrayList<Note>();
	}

	/**
	 * find valid picture
	 * 
	 * @param ctx
	 *            -application context
	 * @param content
	 *            -note content
	 * @return picture url or null
	 */
	private static String findPicture(Context ctx, String content)
	{
		String picture = null;

		String imgTag = "img";
		Element img = WebUtils.findNode(content, imgTag);

		if (img != null)
		{
			String img_src = img.attr("src");

			// A blank or whitespace-only src leaves the result null.
			if (!img_src.trim().equals(""))
			{
				img_src = IO.toLargePictureURL(img_src, 2);
				String image_name = WebUtils.toLocalUrl(ctx, img_src);
				picture = image_name;
			}
		}
		return picture;
	}

	/**
	 * format text content to note
	 * 
	 * @param ctx
	 *            -application context
	 * @param content
	 *            -text content
	 * @return note object
	 */
	private static Note format(Context ctx, String content)
	{
		// The content is decoded once, and both the picture search and the parse use the decoded
		// form.
		String contentDecoded = WebUtils.htmlDecode(content);
		Note n = new Note();

		String divTag = "div";
		String pTag = "p";
		String introduce = "";
		String Htag = "h[1-9]";

		String title = "";
		Document doc = Jsoup.parse(contentDecoded);
		// This covers every element in document order, nested ones included. Jsoup's text() also
		// includes descendant text, so a p or div inside another p or div is skipped.
		Elements ps = doc.getAllElements();

		if (ps != null && ps.size() != 0)
		{
			String picture;
			boolean isFindTitle = false;

			picture = findPicture(ctx, contentDecoded);

			for (Element e : ps)
			{
				// The first h1 to h9 becomes the title, and any later heading is appended to
				// introduce. Texts are joined with no separator.
				if (e.tagName().matches(Htag))
				{
					String text = e.text();
					if (isFindTitle)
					{
						introduce = introduce + text;
					}
					else
					{
						title = text;
						isFindTitle = true;
					}
				}
				else if ((e.tagName().equals(pTag) || e.tagName().equals(divTag))
						&& !e.parents().is(pTag + "," + divTag))
				{
					String text = e.text();
					introduce = introduce + text;
				}
			}

			// A missing picture is stored as "", not null. getHtml checks only for null, so it
			// still emits the picture block.
			if (picture == null)
			{
				picture = "";
			}

			n.setTitle(title);
			n.setPicture(picture);
			n.setIntroduce(introduce);

		}
		else
		{
			n.setTitle(title);
			n.setPicture("");
			n.setIntroduce(introduce);
		}

		return n;
	}

	/**
	 * get note from network, add to cache
	 * 
	 * @param ctx
	 *            - application context
	 * @param productid
	 *            - productid
	 * @return note datas
	 */
	public static ArrayList<Note> refreshNote(Context ctx, String productid)
	{
		// lastid is the id of the last cached note and "" for an empty cache. On a JSON error the
		// cache keeps whatever addNote added before the failure.
		String lastid = "";
		if (mCacheNote != null && mCacheNote.size() > 0)
		{
			Note n = mCacheNote.get(mCacheNote.size() - 1);
			lastid = n.getId();
		}

		try
		{
			if (!productid.equals(mCacheProductid))
			{
				mCacheProductid = null;
			}
			mCacheNote = addNote(ctx, getNetworkNote(ctx, productid, lastid));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return mCacheNote;
	}

	/**
	 * add note to cache
	 * 
	 * @param ctx
	 *            - application context
	 * @param strNote
	 *            - note string
	 * @return note datas
	 * @throws JSONException
	 */
	public static ArrayList<Note> addNote(Context ctx, String strNote) throws JSONException
	{
		// A null strNote (no user, or rtn not 1) leaves the cache unchanged. A missing "type"
		// counts as "note". Types containing "status" are skipped. A noteid already cached is not
		// added again. The file is saved only when the server array is non-empty.
		if (mCacheNote == null)
		{
			mCacheNote = new ArrayList<Note>();
		}

		if (strNote == null)
		{
			return mCacheNote;
		}

		JSONArray temp = new JSONArray(strNote);
		for (int i = 0; i < temp.length(); i++)
		{
			JSONObject obj = temp.getJSONObject(i);
			String type;
			try
			{
				type = obj.getString("type");
			}
			catch (JSONException e)
			{
				type = "note";
			}
			if (!type.contains("status"))
			{
				String id = obj.getString("noteid");
				if (!isExist(id))
				{
					Note n;
					String content = obj.getString("content");
					n = format(ctx, content);
					if (n != null)
					{
						n.setType(type);
						n.setId(id);
						mCacheNote.add(n);
					}
				}
			}
		}
		if (temp.length() > 0)
		{
			save(ctx);
		}
		return mCacheNote;
	}

	// judge whether note already exist in cache
	private static boolean isExist(String id)
	{
		boolean isExist = false;
		if (mCacheNote == null || mCacheNote.size() == 0)
		{
			return isExist;
		}
		Note n;
		for (int i = 0; i < mCacheNote.size(); i++)
		{
			n = mCacheNote.get(i);
			// Cached ids come from getString, so they are never null here.
			if (n.id.equals(id))
			{
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * get note from network
	 * 
	 * @param ctx
	 *            - application context
	 * @param productid
	 *            - productId
	 * @param lastId
	 *            - last note id
	 * @return note string
	 */
	public static String getNetworkNote(Context ctx, String productid, String lastId)
	{
		// Returns null when no user is set or rtn is not 1. Returns "[]" when the request or parse
		// throws, which callers cannot tell apart from "no new notes".
		String netNote = null;
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();

		if (andUser == null)
		{
			return netNote;
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", andUser.getUserid()));
		params.add(new BasicNameValuePair("appid", app.getAppid()));
		params.add(new BasicNameValuePair("productid", productid));
		params.add(new BasicNameValuePair("lastNoteid", lastId));

		JSONArray rtnNote;
		try
		{
			JSONObject rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajGetNote"), params);
			if (rtn.getInt("rtn") == 1)
			{
				rtnNote = rtn.getJSONArray("note");
			}
			else
			{
				return netNote;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rtnNote = new JSONArray();
		}

		netNote = rtnNote.toString();
		return netNote;
	}

	/**
	 * mCacheStatus must be non-null, which means getNetworkStatus has run at least once.
	 */
	public static void renderStatus()
	{
		Note s;
		for (int i = 0; i < mCacheStatus.size(); i++)
		{

			s = mCacheStatus.get(i);
			if (s.state == 0)
			{
				draw(s);
			}
		}
	}

	public static void draw(Note s)
	{
		s.state = 1;
	}

	private static boolean isExistStatus(String id)
	{
		boolean isExist = false;
		if (mCacheStatus == null || mCacheStatus.size() == 0)
		{
			return isExist;
		}
		Note n;
		for (int i = 0; i < mCacheStatus.size(); i++)
		{
			n = mCacheStatus.get(i);
			if (n.id.equals(id))
			{
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	public static ArrayList<Note> getNetworkStatus(Context ctx, String lastId)
	{
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();

		if (andUser == null)
		{
			return null;
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", andUser.getUserid()));
		params.add(new BasicNameValuePair("appid", app.getAppid()));
		params.add(new BasicNameValuePair("lastNoticeid", lastId));

		if (mCacheStatus == null)
		{
			mCacheStatus = new ArrayList<Note>();
		}

		try
		{
			// The reply is an array. Its first object carries rtn and the notice list, and each
			// status is keyed and deduplicated by its "date" field.
			JSONArray temp = WebUtils.PostJsonArrayFromUrl(app.getURL("servlet/ajGetNote"), params);

			JSONObject rtn = temp.getJSONObject(0);

			if (rtn.getInt("rtn") == 1)
			{
				temp = rtn.getJSONArray("notice");
			}
			else
			{
				// Returns null for no user or rtn not 1. After a thrown failure it returns the
				// cache as it is.
				return null;
			}

			for (int i = 0; i < temp.length(); i++)
			{
				JSONObject n = temp.getJSONObject(i);
				String id = n.getString("date");
				String type = n.getString("type");
				if (type.contains("status") && !isExistStatus(id))
				{
					Note status = new Note();
					status.title = n.getString("content");
					status.id = n.getString("date");
					status.state = 0;
					status.type = n.getString("type");
					mCacheStatus.add(status);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return mCacheStatus;
	}

	/**
	 * get local note from local file system and network, add to cache
	 * 
	 * @param ctx
	 *            - application context
	 * @param productid
	 *            - productid
	 * @return note datas
	 */
	public static ArrayList<Note> refreshCacheNote(Context ctx, String productid)
	{
		String lastId = "";
		try
		{
			// The local list is empty, so lastId stays "" and the full list is requested. On a
			// JSON error the cache is reset to empty.
			mCacheNote = getLocalNote(ctx);
			if (mCacheNote != null && mCacheNote.size() > 0)
			{
				Note n = mCacheNote.get(mCacheNote.size() - 1);
				lastId = n.getId();
			}
			mCacheNote = addNote(ctx, getNetworkNote(ctx, productid, lastId));
			mCacheProductid = productid;
		}
		catch (JSONException e)
		{
			mCacheNote = new ArrayList<Note>();
			e.printStackTrace();
		}
		return mCacheNote;
	}

	/**
	 * get cached notes, or load them from local file system and network into
	 * the cache when it is empty or holds another product's; one caller at a time
	 * 
	 * @param ctx
	 *            - application context
	 * @param productid
	 *            - productid
	 * @return note datas
	 */
	public static synchronized ArrayList<Note> getCacheNote(Context ctx, String productid)
	{
		String lastid = "";
		// A non-empty cache of the same product is returned as is, with no network call. Otherwise
		// the product's notes are loaded.
		if (mCacheNote != null && mCacheNote.size() > 0 && productid.equals(mCacheProductid))
		{
			return mCacheNote;
		}
		else
		{
			try
			{
				mCacheNote = getLocalNote(ctx);
				if (mCacheNote != null && mCacheNote.size() > 0)
				{
					Note n = mCacheNote.get(mCacheNote.size() - 1);
					lastid = n.getId();
				}
				mCacheNote = addNote(ctx, getNetworkNote(ctx, productid, lastid));
				mCacheProductid = productid;
			}
			catch (JSONException e)
			{
				mCacheNote = new ArrayList<Note>();
				e.printStackTrace();
			}
			return mCacheNote;
		}
	}

	/**
	 * get html content of note
	 * 
	 * @return html string
	 */
	public String getHtml()
	{
		String titlehtml = "<div class='title'>" + "<h1>" + this.title + "</h1></div>";
		String picturehtml;
		if (picture != null)
		{
			picturehtml = "<div class='picture'><img src='" + this.picture + "'></img></div>";
		}
		else
		{
			picturehtml = "";
		}
		String contenthtml = "<div class='content'>" + this.introduce + "</div>";
		// The memo line shows id after the publish-time label.
		String memohtml = "<div class='memo'>发布时间:" + this.id + "</div>";

		return titlehtml + "<br/>" + picturehtml + "<br/>" + memohtml + "<br/>" + contenthtml;
	}

	public String getText()
	{
		return this.introduce;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}

	public String getId()
	{
		return this.id;
	}

	public void setId(String Noteid)
	{
		this.id = Noteid;
	}

	public String getPicture()
	{
		return picture;
	}

	public void setPicture(String picture)
	{
		this.picture = picture;
	}

	public Object getTag()
	{
		return this.tag;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getIntroduce()
	{
		return introduce;
	}

	public void setIntroduce(String introduce)
	{
		this.introduce = introduce;
	}

}
