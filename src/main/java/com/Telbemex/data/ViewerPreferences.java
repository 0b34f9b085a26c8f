/*
 * Stores reader settings and session data in one private SharedPreferences file named
 * "ViewerPreferences": integer flags for the welcome screens, icon type, answer scope, offline
 * mode and recent-list size, plus the logged-in user as a JSON string, two login timestamps,
 * per-document page numbers, favorites and filter strings. Writes go through an Editor followed by
 * commit(), which writes synchronously, so a value is on disk when the setter returns. Page
 * numbers use the raw document id as the key, so setPageNo, getPageNo, addRecent, clearRecent and
 * getRecent all read and write the same entries, next to the fixed keys in the same file.
 */
package com.Telbemex.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerPreferences {
	private static final String FAVORITE="favorite";
	/**
	 * Backing store for every method, opened once in the constructor.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Kept only so removeUser can pass it to Config.clearCache.
	 */
	private Context context;
	public ViewerPreferences(Context context){
		this.context = context;
		// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
		sharedPreferences = context.getSharedPreferences("ViewerPreferences", 0);
		
	}


	/**
	 * 是否显示欢迎页面
	 * @return 1表示显示，0表示不显示
	 */
	public int isShowWelcome(){
		// A missing key defaults to 1, so a fresh install reports 1 (show) until setWelcome stores
		// another value.
		return sharedPreferences.getInt("welcome", 1);
	}
	/**
	 * 是否显示视频欢迎页面
	 * @return 1表示显示，0表示不显示
	 */
	public int isShowVideoWelcome(){
		// Same default-to-1 rule as isShowWelcome, under its own key "videowelcome".
		return sharedPreferences.getInt("videowelcome", 1);
	}
	/**
	 * 设置是否显示视频欢迎页面
	 * @param value 1表示显示，0表示不显示
	 */
	public void setVideoWelcome(int value){
		Editor editor = sharedPreferences.edit();
		editor.putInt("videowelcome", value);
		// commit() writes synchronously, and its boolean result is ignored here, as in the other
		// setters.
		editor.commit();
	}
	/**
	 * 设置是否显示欢迎页面
	 * @param value 1表示显示，0表示不显示
	 */
	public void setWelcome(int value){
		Editor editor = sharedPreferences.edit();
		editor.putInt("welcome", value);
		editor.commit();
	}
	/**
	 * 获取首页图标类型
	 * @return 图标类型，默认为0
	 */
	public int iconType(){
		return sharedPreferences.getInt("icontype", 0);
	}
	/**
	 * 设置首页图标类型
	 * @param value 图标类型
	 */
	public void setIconType(int value){
		Editor editor = sharedPreferences.edit();
		editor.putInt("icontype", value);
		editor.commit();
	}
	/**
	 * Stores an integer scope for the answer list under "answerscope"; this class does not
	 * interpret the value, and getAnswerListScope reads it back with default 0.
	 */
	public void setAnswerListScope(int value){
		Editor editor = sharedPreferences.edit();
		editor.putInt("answerscope", value);
		editor.commit();
	}
	public int getAnswerListScope(){
		return sharedPreferences.getInt("answerscope", 0);
	}
	/**
	 * 设置是否离线模式
	 * @param value 1或0，1，离线模式，0为联网模式
	 */
	public void setOffline(int value){
		Editor editor = sharedPreferences.edit();
		editor.putInt("offline", value);
		editor.commit();
	}
	/**
	 * 最近阅读记录条数
	 * @param value 记录条数
	 */
	public void setRecycle(int value){
		Editor editor = sharedPreferences.edit();
		editor.putInt("recycle", value);
		editor.commit();
	}
	/**
	 * 获取最近阅读记录条数
	 * @return 最近阅读记录条数
	 */
	public int getRecycle(){
		return sharedPreferences.getInt("recycle", 0);
	}
	/**
	 * 是否离线模式
	 * @return 1或0，1表示离线模式，0为联网模式
	 */
	public int getOffline(){
		return sharedPreferences.getInt("offline", 0);
	}
	/**
	 * 保存当前时间为登录时间
	 * 保存登录时间为字符串【yyyy-MM-dd HH:mm:ss】格式
	 */
	@SuppressLint("SimpleDateFormat")
	public void setLoginTime(){
		Date date = new Date();
		// The pattern must match the one in getLoginTime, or the stored string cannot be parsed
		// back into a Date.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String ds = df.format(date);
		Editor editor = sharedPreferences.edit();
		editor.putString("logindate", ds);
		editor.commit();
	}
	/**
	 * 获取登录时间
	 * @return 登录时间
	 */
	public Date getLoginTime(){
		// Key "logindate" is written only by setLoginTime, directly or through addUser; it is
		// separate from "logintime", which setLastLogin uses.
		String ds = sharedPreferences.getString("logindate", "");
		// A blank or whitespace-only string means no login was recorded, so null is returned and
		// no parse is attempted.
		if(ds.trim().length()==0){
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return df.parse(ds);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 是否显示最近阅读（资源阅读）
	 * @return true表示显示，false表示不显示
	 */
	public boolean isShowRecent(){
		int showRecent=sharedPreferences.getInt("showRecent", 0);
		// Any nonzero stored value counts as shown; only 0 or an absent key means hidden.
		return showRecent==0?false:true;
	}
	/**
	 * 显示最近阅读（资源阅读）
	 */
	public void showRecent(){
		Editor editor = sharedPreferences.edit();
		editor.putInt("showRecent", 1);
		editor.commit();
	}
	/**
	 * 隐藏最近阅读（资源阅读）
	 */
	public void hideRecent(){
		Editor editor = sharedPreferences.edit();
		editor.putInt("showRecent", 0);
		editor.commit();
	}
	/**
	 * 保存用户信息
	 * @param u 用户信息
	 */
	public void addUser(User u){
		Editor editor = sharedPreferences.edit();
		JSONObject json = new JSONObject();
		try {
			json.put("userid", u.getUserid());
			json.put("password", u.getPassword());
			json.put("truename", u.getTruename());
			json.put("appid", u.getAppid());
			json.put("role", u.getRole());
			json.put("classid", u.getClassid());
			json.put("classname", u.getClassname());
			json.put("picture", u.getPicture());
			json.put("appinfo", u.getAppinfo());
			// The login time is saved in its own commit, and only after every field is in the
			// JSON; if a put throws, neither the time nor the user is written.
			setLoginTime();
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// The whole user is stored as one JSON string under "user"; getUser reads back these same
		// field names.
		editor.putString("user", json.toString());
		editor.commit();
	}
	/**
	 * 删除用户信息
	 */
	public void removeUser() {
		Editor editor = sharedPreferences.edit();
		// Writes an empty string instead of removing the key; getUser treats "" as no user.
		editor.putString("user", "");
		editor.commit();
		Config.clearCache(context);
	}
	/**
	 * 获取用户信息
	 * @return 用户信息
	 */
	public User getUser(){
		String str = sharedPreferences.getString("user", "");
		// Covers both a user that was never saved and one cleared by removeUser.
		if( str.equals("")){
			return null;
		}else{
			try {
				JSONObject data = new JSONObject(str);
				User user = new User();
				user.setAppid(data.getString("appid"));
				user.setUserid(data.getString("userid"));
				user.setPassword(data.getString("password"));
				user.setTruename(data.getString("truename"));
				// role is read as an int while the other fields are strings; a missing or mistyped
				// field throws JSONException, and the whole method then returns null.
				user.setRole(data.getInt("role"));
				user.setClassid(data.getString("classid"));
				user.setClassname(data.getString("classname"));
				user.setPicture(data.getString("picture"));
				// appinfo has its own try, so a missing or non-object appinfo only leaves appinfo
				// null and the user is still returned.
				try{
					user.setAppinfo(data.getJSONObject("appinfo"));
					// If the getter reports null after the set, the method returns null instead of
					// a user.
					if(user.getAppinfo()==null){
						user=null;
					}
				}catch(Exception e){
					user.setAppinfo(null);
				}
				return user;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	@SuppressLint("SimpleDateFormat")
	public void setLastLogin() {
		Editor editor = sharedPreferences.edit();
		Date date = new Date();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		editor.putString("logintime", sf.format(date));
		editor.commit();
	}
	@SuppressLint("SimpleDateFormat")
	public Date getLastLogin() {
		// Key "logintime" is independent of "logindate"; unlike getLoginTime there is no trim, so
		// only an exactly empty string skips parsing.
		String time = sharedPreferences.getString("logintime", "");
		if(!time.equals("")){
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				return sf.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * 保存当前页号
	 * @param uri doc_id
	 * @param pageNo 页号
	 */
	public void setPageNo(String uri,int pageNo){
		Editor editor = sharedPreferences.edit();
		// The document id is the key itself, with no prefix, so it shares a namespace with every
		// other key in this file.
		editor.putInt(uri,pageNo);
		editor.commit();
	}
	/**
	 * 获取页号
	 * @param uri doc_id
	 * @return 页号
	 */
	public int getPageNo(String uri){
		// Returns 0 for a document never stored; it reads the same entry as getRecent.
		return sharedPreferences.getInt(uri,0);
	}
	/**
	 * 资源是否已经加入到收藏夹
	 * @param uri doc_id
	 * @return true已加入收藏夹,false未加入收藏夹
	 */
	public boolean isFavorite(String uri){
		// Each favorite is its own key, "favorite:" + id, so membership is a key lookup whatever
		// value is stored.
		boolean contains=sharedPreferences.contains(FAVORITE+":"+uri);
		return contains;
	}
	/**
	 * 添加收藏
	 * @param doc_id 资源ID
	 */
	public void addFavorite(String doc_id) {
		Editor editor = sharedPreferences.edit();
		// The value is the id itself, so getFavorite can recover it without parsing the key;
		// adding the same id twice overwrites one key.
		editor.putString(FAVORITE+":"+doc_id,doc_id);
		editor.commit();
	}
	/**
	 * 移除收藏
	 * @param doc_id 资源ID
	 */
	public void removeFavorite(String doc_id) {
		Editor editor = sharedPreferences.edit();
		editor.remove(FAVORITE+":"+doc_id);
		editor.commit();
	}
	/**
	 * 获取收藏列表
	 * @return 收藏列表中doc_id列表
	 */
	public ArrayList<String> getFavorite() {
		ArrayList<String> list = new ArrayList<String>();
		Map<String, ?> map = sharedPreferences.getAll();
		Set<String> keys = map.keySet();
		for(String key:keys){
			// Matches any key that begins with "favorite", which includes each "favorite:" + id
			// key written by addFavorite. Example: after addFavorite("42") the key "favorite:42"
			// holds "42", and "42" is added to the list. The order follows the map's key set.
			if(key.startsWith(FAVORITE)){
				String doc_id = sharedPreferences.getString(key, null);
				if(doc_id!=null){
					list.add(doc_id);
				}
			}
		}
		return list;
	}
	/**
	 * 添加最近资源
	 * @param doc_id 资源 ID
	 * @param page 最近浏览页号
	 */
	public void addRecent(String doc_id,int page) {
		// Only positive page numbers are stored; a call with 0 or a negative page leaves any
		// earlier value unchanged.
		if(page>0){
			Editor editor = sharedPreferences.edit();
			editor.putInt(doc_id,page);
			editor.commit();
		}
		
	}
	/**
	 * 清除最近资源
	 * @param doc_id 资源 ID
	 */
	public void clearRecent(String doc_id) {
		Editor editor = sharedPreferences.edit();
		// Marks the entry with -1 instead of removing it, so getRecent then returns -1, which
		// differs from the default 0 of a document never stored.
		editor.putInt(doc_id,-1);
		editor.commit();
	}

	/**
	 * 获取最近资源最近阅览页号
	 * @param doc_id 资源ID
	 * @return 最近阅览页号
	 */
	public int getRecent(String doc_id) {
		return sharedPreferences.getInt(doc_id, 0);
	}
	public void setSubtype(String subtype) {
		Editor editor = sharedPreferences.edit();
		editor.putString("subtype", subtype);
		editor.commit();
	}
	public String getSubtype(){
		return sharedPreferences.getString("subtype",null);
	}
	public void addFilter(String filterName, String values) {
		Editor editor = sharedPreferences.edit();
		// filterName is used as a raw key, so a name equal to a fixed key or a document id
		// overwrites that entry.
		editor.putString(filterName, values);
		editor.commit();
	}
	public String getFilter(String filterName){
		return sharedPreferences.getString(filterName, null);
	}
	/**
	 * Width and height constants for a normal document icon on phones: 95 by 128.
	 */
	public  interface docIconPhoneNormalScale {
		public final static int width=95;
	    public final static int height=128;
	}
	/**
	 * Smaller variant, 66 by 90, with nearly the same proportions as the normal size.
	 */
	public  interface docIconPhoneSmallScale {  
	    public final static int width=66;  
	    public final static int height=90; 
	}  
}
