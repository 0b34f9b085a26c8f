/*
 * Keeps the current user's exam answers as a static JSON array, merged from a local file and from
 * the server's teacher-answer endpoint. getAnswerList loads lazily: it reads the file, keeping
 * other users' entries aside, then fetches from the server. Server entries are merged in by aw_id,
 * sorted by exam_createtime and written back. The getters and setters work on that shared list, so
 * a list must be loaded before they are called, and each setter saves the whole file again.
 * refreshAnswerList clears the cache to force a new load.
 */
package com.Telbemex.data;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamAnswerList {
	private static String filename  = "exam_answer_list.js";
	/**
	 * Null until first loaded; getAnswerList also treats an empty list as not loaded and loads
	 * again.
	 */
	private static JSONArray mAnswerList = null;
	// The other users' entries of the file, read with the list and written back by save.
	private static JSONArray mOthers = new JSONArray();
	
	/**
	 * Posts appid and userid to the server and returns its "answers" array; it returns null when
	 * no user is set or when the request or parsing throws.
	 */
	public static JSONArray getNetAnswerList(Context ctx){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		JSONArray rl = null;
		
		if(mAnswerList!=null&&mAnswerList.length()>0){
			try {
				mAnswerList.getJSONObject(mAnswerList.length()-1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		AndbookApp app = (AndbookApp)ctx.getApplicationContext();
		User andUser = app.getUser_2();
		
		if(andUser==null){
			return null;
		}
	
		params.add(new BasicNameValuePair("appid",app.getAppid()));
		params.add(new BasicNameValuePair("userid",andUser.getUserid()));
		
		try {
			JSONObject result = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajGetExamAnswersbyTeacher"), params);
			
			rl = result.getJSONArray("answers");
		} catch (Exception e) {

			e.printStackTrace();
		}
		
		return rl;
	}
	
	/**
	 * Example: the file holds answers 1 and 2 and the server returns 2 and 3; the result is 1, the
	 * server's copy of 2, and 3, sorted by exam_createtime.
	 */
	public static JSONArray getAnswerList(Context ctx){
		JSONArray rl = null;
		
		if(mAnswerList!=null&&mAnswerList.length()>0){
			rl = mAnswerList;
		}else{
			// Local entries go in first so that server entries with the same aw_id replace them in
			// isExist rather than being appended.
			getLocalAnswerList(ctx);
			
			JSONArray aws = getNetAnswerList(ctx);
			if(aws!=null){
				try {
					addAnswerList(ctx,aws);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rl = mAnswerList;
		}
		
		return rl;
	}
	
	/**
	 * Clearing the list is needed because getLocalAnswerList appends to a non-null list instead of
	 * replacing it.
	 */
	public static JSONArray refreshAnswerList(Context ctx){
		mAnswerList = null;
		return getAnswerList(ctx);
	}
	
	// a null answer or a failed lookup counts as existing, so it is not added
	private static boolean isExist(JSONObject aw){
		boolean rc = false;
		
		if(aw==null){
			return true;
		}
		
		// With no list yet, an empty one is made so the caller can append to it.
		if(mAnswerList==null){
			mAnswerList = new JSONArray();
			return rc;
		}
		
		try
		{
			for(int i=0;i<mAnswerList.length();i++){
				int _id = mAnswerList.getJSONObject(i).getInt("aw_id");
				int aw_id = aw.getInt("aw_id");
				
				// A match replaces the stored entry in place, so the newer copy wins over the one
				// already held.
				if(_id==aw_id){
					rc = true;
					mAnswerList.put(i, aw);
					break;
				}
					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rc = true;
		}
		
		
		return rc;
	}
	
	/**
	 * Appends this user's entries to the current list, so it is only called when the list is null
	 * or empty. mOthers is rebuilt each time so save writes each other entry once. Entries read
	 * before a parse error stay in the list.
	 */
	private static JSONArray getLocalAnswerList(Context ctx){
		String _FILENAME = IO.get_ANSWER_FILENAME(ctx, filename);
		String s = IO.readFile(_FILENAME);
		AndbookApp app = (AndbookApp)ctx.getApplicationContext();
		User andUser = app.getUser_2();
		
		if(mAnswerList==null){
			mAnswerList = new JSONArray();
		}
		mOthers = new JSONArray();
		
		if(andUser==null||s==null||s.trim().length()<=0){
			return mAnswerList;
		}
		
		try {
			JSONArray temp = new JSONArray(s);
			for(int i=0;i<temp.length();i++){
				JSONObject t = temp.getJSONObject(i);
				// Only answers whose exam_userid matches the current user go into the list; the
				// others are kept aside for save.
				if(t.getString("exam_userid").equals(andUser.getUserid())){
					mAnswerList.put(t);
				}else{
					mOthers.put(t);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return mAnswerList;
	}

	/**
	 * A JSONException from a malformed entry stops the merge and propagates before the sort and
	 * save.
	 */
	private static void addAnswerList(Context ctx, JSONArray aws) throws JSONException {

		if(mAnswerList==null){
			mAnswerList = new JSONArray();
		}
		
		for(int i = 0;i<aws.length();i++){
			JSONObject aw = aws.getJSONObject(i);
			if(!isExist(aw))
			{
				mAnswerList.put(aw);
			}	
		}
		
		mAnswerList = JSONUtils.sortJsonArrayByDate(mAnswerList, "exam_createtime");
		
		save(ctx);
		
		return;
	}

	public static void save(Context c) {
		
		String _FILENAME = IO.get_ANSWER_FILENAME(c, filename);
		
		// Needs a loaded list. The file is overwritten, not appended to, so the other users'
		// entries go in with the list.
		JSONArray all = new JSONArray();
		for(int i=0;i<mOthers.length();i++){
			all.put(mOthers.opt(i));
		}
		for(int i=0;i<mAnswerList.length();i++){
			all.put(mAnswerList.opt(i));
		}
		// Other users' entries come first, then the current user's in sorted order.
		String s = all.toString();
		IO.writeOver(c, _FILENAME, s);
		
		return;
	}

	/**
	 * Returns null with no loaded list; an index outside the list throws JSONException.
	 */
	public static Answer getAnswerbyPos(Context c,int pos) throws JSONException {
		Answer rl = null;
		
		if(mAnswerList==null){
			return rl;
		}
		
		JSONObject m = mAnswerList.getJSONObject(pos);
		rl = new Answer(c,m);
		
		return rl;
	}

	/**
	 * Linear search on aw_id; null when no entry matches or no list is loaded.
	 */
	public static Answer getAnswerById(Context c,int id) throws JSONException {
		Answer rl = null;
		
		if(mAnswerList==null){
			return rl;
		}
		
		for(int i=0;i<mAnswerList.length();i++){
			JSONObject m = mAnswerList.getJSONObject(i);
			int _id = m.getInt("aw_id");
			if(_id==id){
				rl = new Answer(c,m);
				break;
			}
		}
		return rl;
	}

	/**
	 * Copies start time, length and state from a into the stored entry and saves; false for a
	 * negative id, an id not in the list, or a JSON error.
	 */
	public static boolean setAnswerDoingStateById(Context c, int aw_id,Answer a) {

		boolean rl = false;
		
		if(aw_id<0) return rl;
		
		try {
			
			int pos = -1;
			for(int i=0;i<mAnswerList.length();i++){
				JSONObject m = mAnswerList.getJSONObject(i);
				if(m==null)	continue;
			
				int _id = m.getInt("aw_id");
				if(_id==aw_id){
					pos = i;
					break;
				}
			}
			
			if(pos<0) return rl;

			JSONObject answer = mAnswerList.getJSONObject(pos);
			answer.put("aw_starttime", a.getAw_starttime());
			answer.put("aw_length", a.getAw_length());
			answer.put("aw_state", a.getAw_state());
			
			save(c);
			
			rl = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return rl;
		}
		
		return rl;
	
	}

	/**
	 * Same lookup as setAnswerDoingStateById, but copies score and state.
	 */
	public static boolean setAnswerCheckResult(Context c, int aw_id,Answer a) {
		boolean rl = false;
		
		if(aw_id<0) return rl;
		
		try {
			
			int pos = -1;
			for(int i=0;i<mAnswerList.length();i++){
				JSONObject m = mAnswerList.getJSONObject(i);
				if(m==null)	continue;
			
				int _id = m.getInt("aw_id");
				if(_id==aw_id){
					pos = i;
					break;
				}
			}
			
			if(pos<0) return rl;

			JSONObject answer = mAnswerList.getJSONObject(pos);
			answer.put("aw_score", a.getAw_score());
			answer.put("aw_state", a.getAw_state());

			save(c);
			
			rl = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return rl;
		}
		
		return rl;
	
	}

	/**
	 * A position outside the list throws JSONException, which is printed; nothing is saved then.
	 */
	public static void setAnswerDoingStateByPos(Context c, int pos,Answer a) {
		if(pos<0) return;
		
		try {
			JSONObject answer = mAnswerList.getJSONObject(pos);
			answer.put("aw_starttime", a.getAw_starttime());
			answer.put("aw_length", a.getAw_length());
			answer.put("aw_state", a.getAw_state());
			
			save(c);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return;
	}
}
