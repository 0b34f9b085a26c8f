/*
 * Keeps the current user's exam answers in a static JSONArray shared by all callers. The list is
 * backed by a local file that also holds other users' entries. getAnswerList fills the list on
 * first use from that file, then fetches the server list, merges it by aw_id, sorts it by
 * exam_createtime and writes the file back. Lookups and state updates work on the same list, and
 * each update rewrites the whole file.
 */
package com.Telbemex.data;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerList {

	/**
	 * Passed to IO.get_ANSWER_FILENAME to get the one path used for both reading and writing.
	 */
	private static String filename= "answer_list.js";
	private static JSONArray mAnswerList = null;
	// The other users' entries of the file, read with the list and written back by save.
	private static JSONArray mOthers = new JSONArray();

	/**
	 * Posts appid, userid and aw_id "0" to servlet/ajGetAnswers and returns its "answers" array.
	 * It returns null when no user is set or when the request or parsing fails.
	 */
	public static JSONArray getNetAnswerList(Context ctx){

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

				int id = 0;
				if (mAnswerList!=null&&mAnswerList.length()>0) {
	               JSONObject o;
					try {
						o = mAnswerList.getJSONObject(mAnswerList.length() - 1);
						id = o.getInt("aw_id");
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				AndbookApp app = (AndbookApp) ctx.getApplicationContext();
				User andUser = app.getUser_2();
				if (andUser==null) {
					return null;
				}
				params.add(new BasicNameValuePair("appid", app.getAppid()));
				params.add(new BasicNameValuePair("userid", andUser.getUserid()));
				params.add(new BasicNameValuePair("aw_id", "0"));
				try {
					JSONObject json = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajGetAnswers"), params);
					JSONArray arr = json.getJSONArray("answers");
					return arr;
				}catch(Exception e){
					e.printStackTrace();
				}
		return null;
	}


  public static JSONArray getAnswerList(Context ctx){
	  // Loads only when the list is null or empty, so a user with no answers causes a file read
	  // and a network call on every call.
	  if (mAnswerList==null||mAnswerList.length()<=0){
		getLocalAnswerList(ctx);
		JSONArray aws = getNetAnswerList(ctx);
		if (aws != null) {
			try {
              addAnswerList(ctx, aws);
			} catch(JSONException e) {
				e.printStackTrace();
			}
	    }
	  }
	  return mAnswerList;

  }

	public static JSONArray refreshAnswerList(Context ctx) {
		mAnswerList = null;
		return getAnswerList(ctx);
	}

	/**
	 * Besides testing, it puts aw in place of the stored entry with the same aw_id, so server data
	 * overwrites stale local copies. A null aw, or any JSON error, counts as present, so that
	 * entry is skipped. A null list is created here.
	 */
	private static boolean isExist(JSONObject aw)  {
		if (aw == null) return true;
		if (mAnswerList==null) {
			mAnswerList = new JSONArray();
			return false;
		}
		try {
			for (int i = 0; i < mAnswerList.length(); i++) {
				int id = mAnswerList.getJSONObject(i).getInt("aw_id");
				int aw_id = aw.getInt("aw_id");
				if (id == aw_id) {
					mAnswerList.put(i,aw);
					return true;
				}
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

  private static JSONArray getLocalAnswerList(Context ctx){
	  String file = IO.get_ANSWER_FILENAME(ctx,filename);
	  String str = IO.readFile(file);
	  JSONArray temp = null;
      User user = Config.andUser;
	  // Entries go into the list only when aw_userid matches Config.andUser; the others are kept
	  // aside for save. With no user the list stays empty.
	  mAnswerList = new JSONArray();
	  mOthers = new JSONArray();
	  if (str!=null&&str.trim().length()>0) {
		  try {
		    temp = new JSONArray(str);
			for (int i=0;i<temp.length();i++) {
				JSONObject t = temp.getJSONObject(i);
				if (user==null) break;
				// A duplicate aw_id within the file updates the earlier entry instead of being
				// added. An entry without aw_userid makes getString throw, which ends the loop
				// through the catch, so later entries are not loaded.
				if (t!=null&&t.getString("aw_userid")!=null&&t.getString("aw_userid").equals(user.getUserid())&&(!isExist(t))) mAnswerList.put(t);
				else if (t!=null&&!t.getString("aw_userid").equals(user.getUserid())) mOthers.put(t);
			}
		  }catch(JSONException e){
			  e.printStackTrace();
		  }
	  }

	  return mAnswerList;
  }

  /**
   * New ids are appended and known ids replaced in place; the sorted copy then replaces the list
   * before it is saved.
   */
  private static void addAnswerList(Context ctx,JSONArray aws) throws JSONException {
	  if (mAnswerList==null) {
		  mAnswerList = new JSONArray();
	  }
       for(int i=0;i<aws.length();i++){
	      JSONObject aw = aws.getJSONObject(i);
		   if (!isExist(aw)) {
			   mAnswerList.put(aw);
		   }
	   }

      mAnswerList = JSONUtils.sortJsonArrayByDate(mAnswerList,"exam_createtime");
	  save(ctx);
  }

	/**
	 * Other users' entries are written first, then the current user's, in one full overwrite
	 * through IO.writeOver.
	 */
	public static void save(Context c) {
		String file = IO.get_ANSWER_FILENAME(c,filename);
		// The file is overwritten, so the other users' entries go in with the list.
		JSONArray all = new JSONArray();
		for (int i=0;i<mOthers.length();i++) {
			all.put(mOthers.opt(i));
		}
		for (int i=0;i<mAnswerList.length();i++) {
			all.put(mAnswerList.opt(i));
		}
		String content = all.toString();
		IO.writeOver(c, file, content);
	}

    /**
     * pos must lie within the list; an index out of range makes getJSONObject throw JSONException.
     */
    public static Answer getAnswerByPos(Context c, int pos) throws JSONException {
		if (mAnswerList==null) return null;
		JSONObject m = mAnswerList.getJSONObject(pos);
		Answer answer = new Answer(c,m);
		return answer;
	}

	/**
	 * Linear search in which the first matching aw_id wins; returns null when the list is not
	 * loaded or no entry matches.
	 */
	public static Answer getAnswerById(Context c,int id) throws JSONException {
		if (mAnswerList==null) return null;
		for (int i=0;i<mAnswerList.length();i++) {
			  JSONObject m = mAnswerList.getJSONObject(i);
			  int aw_id = m.getInt("aw_id");
			  if (aw_id==id) {
                return new Answer(c,m);
			  }
		}
		return null;
	}

	/**
	 * Copies starttime, length and state from a into the stored entry, saves the file and returns
	 * true. A negative id or no match returns false, and the list must already be loaded.
	 */
	public static boolean setAnswerDoingStateById(Context c,int aw_id,Answer a) {
		if (aw_id<0) return false;
		int pos = -1;
		try {
			for (int i = 0; i < mAnswerList.length(); i++) {
				JSONObject aw = mAnswerList.getJSONObject(i);
				if (aw != null) {
					int id = aw.getInt("aw_id");
					if (id == aw_id) {
						pos = i;
						break;
					}
				}

			}
			if (pos>=0) {
				JSONObject answer = mAnswerList.getJSONObject(pos);
				answer.put("aw_starttime",a.getAw_starttime());
				answer.put("aw_length",a.getAw_length());
				answer.put("aw_state",a.getAw_state());
				save(c);
				return true;
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The same update by index: a negative pos does nothing, and an index past the end throws
	 * inside the try and is printed.
	 */
	public static void setAnswerDoingStateByPos(Context c,int pos,Answer a) {
       try {
		   if (pos >= 0) {
			   JSONObject answer = mAnswerList.getJSONObject(pos);
			   answer.put("aw_starttime",a.getAw_starttime());
			   answer.put("aw_length",a.getAw_length());
			   answer.put("aw_state",a.getAw_state());
			   save(c);
		   }
	   }catch(JSONException e) {
        e.printStackTrace();
	   }
	}

}
