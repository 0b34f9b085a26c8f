/*
 * Holds the app-wide constants: server paths relative to a base URL, local file names, handler
 * message codes and numeric status codes, plus a few static helpers. The helpers map file
 * extensions to icon category names through picturemap, pull chapter text out of a JSON attribute
 * array, copy list ranges by insertion, and post question answers to the server. Some static
 * fields, such as appid, questions and picturemap, can be changed and are shared across the
 * process.
 */
package com.Telbemex.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//辅助类

public class Constant {
	
	
	/**
	 * Adds up the UTF-16 code values of the characters. Example: "ab" gives 97 + 98 = 195, and an
	 * empty string gives 0. Strings with the same characters in a different order, such as "ab"
	 * and "ba", give the same sum. A null s throws NullPointerException.
	 */
	static int getValueofStr(String s){
		char[] cs=s.toCharArray();
		int rts=0;
		for(int i=0;i<cs.length;i++){
			rts+=cs[i];
		}
		return rts;
	}
	
	
	public static final int DOWNLOAD_BLOCK_SIZE=4096;
	public static final int DOWNLOAD_STATUS_MESSAGE_TIME_SPAN=500;
	public static final int DOWNLOAD_MAX_ERROR_TIMES=20;
	
	/**
	 * Three seconds in milliseconds, held as a long.
	 */
	public static final long THREAD_HEART_BEAT=3*1000;
	public static final int ROLE_STUDENT=100;
	public static final int ROLE_TEACHER=200;
	public static final int ROLE_ADMIN=300;

	/**
	 * Each feature's codes sit in their own numeric block: 1100s general, 1000s login, 2100s news,
	 * 2200s status, 2300s notes, 21000s answers and 16000s answer details. A new code must not
	 * reuse a value from another block.
	 */
	public static final int MSG_LOAD=1100;
	public static final int MSG_READY=1101;
	public static final int MSG_FINISHED=1102;
	public static final int MSG_ERROR=1103;
	public static final int MSG_PROGRESS=1105;
	public static final int MSG_HEART_BOAT=1106;
	public static final int MSG_START=1104;

	public static final int MSG_LOGIN_OK=1001;
	public static final int MSG_LOGIN_ERROR=1002;

	public static final int MSG_NEWS_READY=2101;
	public static final int MSG_NEWS_RESUME=2100;
	public static final int MSG_NEWS_EMPTY=2102;
	public static final int MSG_NEWS_ERROR=2103;
	public static final int MSG_NEWS_PICTURE_READY=2104;

	public static final int MSG_STATUS_NEWS_READY=2201;
	public static final int MSG_STATUS_ANSWER_READY=2200;
	public static final int MSG_STATUS_EMPTY=2202;
	public static final int MSG_STATUS_ERROR=2203;

	public static final int MSG_NOTE_READY=2301;
	public static final int MSG_NOTE_EMPTY=2302;
	public static final int MSG_NOTE_ERROR=2303;

	public static final int MSG_ANSWER_READY=21001;
	public static final int MSG_ANSWER_EMPTY=21002;
	public static final int MSG_ANSWER_ERROR=21003;
	
	public static final int MSG_ANSWER_PICTURE_READY=21004;
	public static final int MSG_ANSWER_PICTURE_ERROR=21005;
	public static final int MSG_ANSWER_COMMIT_READY=21006;
	public static final int MSG_ANSWER_COMMIT_ERROR=21007;
	
	public static final int MSG_ANSWER_LIST_READY=21008;
	public static final int MSG_ANSWER_LIST_ERROR=21009;
	public static final int MSG_ANSWER_SELECT=21010;
	public static final int MSG_ANSWER_TYPE_ERROR=21011;
	
	public static final int MSG_ANSWER_SAVE_OK=21012;
	public static final int MSG_ANSWER_SAVE_ERROR=21013;
	
	/**
	 * These two are instance fields, not static ones, so they can only be read through a Constant
	 * object.
	 */
	public final int MSG_ANSWER_DETAILS_READY=16001;
	public final int MSG_ANSWER_DETAILS_ERROR=16000;
	
	/**
	 * Starts as null, and nothing in this class sets it.
	 */
	public static String appid=null;
	
	public static final Boolean DELETE_LOCK=false;
	/**
	 * Inserts rather than overwrites: each element goes in with List.add(index, e), which shifts
	 * later elements to the right. Example: src [a,b,c], srcPos 1, length 2, dest [x,y], destPos
	 * 1. add(1,b) gives [x,b,y], then add(2,c) gives [x,b,c,y]. destPos must be at most
	 * dest.size() and srcPos+length at most src.size(), or the list throws
	 * IndexOutOfBoundsException. A length of 0 or less copies nothing.
	 */
	public static void arraycopy(List src, int srcPos, List dest,
			int destPos, int length) {
		for(int i=srcPos;i<srcPos+length;i++){
			dest.add(destPos+(i-srcPos), src.get(i));
		}
	}

	/**
	 * products.js, rights.js and types.js appear again as the FILENAME_ constants below. Changing
	 * one name here does not change the other.
	 */
	public static final String LOCAL_SUBTYPE_FILENAME="types.js";
	public static final String LOCAL_PRODUCTS_FILENAME="products.js";
	public static final String LOCAL_FORM_FILENAME="forms.js";
	public static final String LOCAL_CACHELIST_FILENAME="downlist.js";
	public static final String LOCAL_DOWNLOAD_FILENAME="download.js";
	public static final String LOCAL_RIGHT_FILENAME="rights.js";
	
	public static final String SUPERTYPE="Java";
	public static final String CATALOG="IT";
	
	/**
	 * 36 is the length of the standard hyphenated text form of a UUID: 32 hex digits plus 4
	 * hyphens.
	 */
	public static final int UUID_LEN= 36;					//UUID长度
	
	public static final String[] newstypes={"通知","IT新闻","财经新闻","体育新闻","其他新闻"};
	public static final String URL_TXT_READER1="m/txt_reader.html";

	
	/**
	 * These paths are relative. saveQuestionAnswer shows one being turned into a request address
	 * through AndbookApp.getURL.
	 */
	public static final String URL_SUBTYPE1="m/subtype.html";
	public static final String URL_IMAGE_USER1="images/user";
	public static final String URL_IMAGE_SUBTYPE1="images/subtype";
	public static final String URL_IMAGE_PRODUCT1="images/product";
	public static final String URL_IMAGE_PRODUCT_DEFAULT1="images/office";
	
	public interface enumImageType{
		int TYPE_WEBNORMAL=1;
		int TYPE_WEBSMALL=2;
		int TYPE_PHONENORMAL=3;
		int TYPE_PHONESMALL=4;
		
	}
	public class urlStatus{
		final public static int WAITING=0;
		final public static int DOWNLOAD=1;
		final public static int ERROR=-1;
		
	}

	/**
	 * Same codes as C.productDownMessageType, with Delete (4) added.
	 */
	public class productDownMessageType {
		public final static int Start=0;
		public final static int Downloading=1;
		public final static int Complete=2;
		public final static int AllComplete=3;
		public final static int Delete=4;
		public final static int Error=-1;
	}
	public class imageDownMessageType {
		public final static int Start=10;
		public final static int Downloading=11;
		public final static int Complete=12;
		public final static int Error=-11;
	}
	public class userLoginMessageType {
		public final static int OK=20;
		public final static int Error=-21;
	}

	public class favoriteStatus {
		public final static int FAVORITE=1;
		public final static int UNFAVORITE=0;
	}

	/**
	 * Has no RECENT value; C.downStatus carries that one.
	 */
	public class downStatus{
		public final static int Complete=1;
		public final static int UnComplete=0;
	}

	public interface docIconPhoneNormalScale {
		int width=95;
		int height=128;
	}

	public interface docIconPhoneSmallScale {
		int width=66;
		int height=90;
	}
	

	
	public interface enumIconType{
		int TYPE_DEFAULT=0;
		int TYPE_CUSTOM=1;
		
	}

	public interface enumLiveState{
		int TYPE_ALL=-2;
		int TYPE_EXPIRED=-1;
		int TYPE_UNSTART=0;
		int TYPE_PLAY=1;
		int TYPE_COMPLETE=2;
	}

	public interface enumAnswerState{
		int TYPE_ALL=-1;
		int TYPE_UNCOMPLETE=0;
		int TYPE_COMMIT=1;
		int TYPE_CHECKED=2;
		int TYPE_STORAGE=3;
	}
	
	public static final String USERNAME="sampleuser";
	public static final String BRAND="AndBook";
	
	public static final String URL_MAKE_ORDER="servlet/wxorder";
	public static final String URL_COMPLETE_ORDER="servlet/completeOrder";
	
	public static final String URL_USER_LOGIN1="servlet/LoginMobileMD5";
	public static final String URL_GET_APP_VERSION="servlet/ajCheckAppVersion";
	
	public static final String URL_GET_PRODUCT_URL="servlet/getProductUrl";
	public static final String URL_GET_USERROLE="servlet/ajGetOnlyRoleByUser";
	
	
	public static final String URL_GET_LIVE_LIST="servlet/ajGetRoomActives";
	public static final String URL_GET_LIVE_URL="servlet/ajGetRealUrlByUserid";
	
	public static final String URL_GET_RECORDS="servlet/ajGetLiveRecords";
	public static final String URL_GET_PERSONAL="servlet/ajGetPersonalData";

	public static final String URL_GET_PAIDS="servlet/ajGetPaidProducts";
	public static final String URL_GET_PAID_PRODUCT="servlet/ajGetProductPrice";

	public static final String URL_SET_UP="servlet/ajSetUpProduct";
	public static final String URL_GET_UP="servlet/ajGetUpProducts";
	
	public static final String URL_SET_RECENT="servlet/ajSetRecentProduct";
	public static final String URL_GET_RECENT="servlet/ajGetRecentProducts";
	
	public static final String URL_SET_FAVORETE="servlet/ajSetFavoriteProduct";
	public static final String URL_REMOVE_FAVORETE1="servlet/ajRemoveFavoriteProduct";
	public static final String URL_GET_FAVORETE="servlet/ajGetFavoriteProducts";

	public static final String URL_PDF_READER1="m/pdf_reader.html";

	public static final String URL_GET_INDEX="servlet/ajGetIndex";
	public static final String URL_SET_FLOW="servlet/ajSetProductFlow";

	
	public static final String URL_SET_STUDY_PROGRESS="servlet/ajSetStudyProgress";
	public static final String URL_GET_NOTES1="servlet/ajGetNote";
	
	public static final String URL_GET_PRODUCT_VIEWS="servlet/ajGetProdctViewById";
	
	public static final String URL_GET_PAPER_LIST="servlet/ajGetPapers";
	public static final String URL_SEND_EXAM="servlet/ajSendExam";
	
	public static final String URL_GET_ANSWER_LIST="servlet/ajGetAnswers";
	public static final String URL_GET_EXAM_ANSWER_LIST="servlet/ajGetExamAnswersbyTeacher";
	
	public static final String URL_SEND_ANSWER="servlet/ajSendAnswerDirect";

	
	public static final String URL_NEWS1="servlet/ajGetNewsbyType";
	public static final String URL_READ_NOTICE="servlet/ajReadAppNotice";
	
	
	public static final String URL_SET_QUESTION="servlet/ajSetQuestionAnswer";
	public static final String URL_SET_NOTICE="servlet/ajSendNotice";
	public static final String URL_UPLOAD_NEWS_PICTURE="servlet/uploadImage";
	
	public static final String URL_SET_CHECKIN="servlet/ajCheckin";

	public static final String URL_UPLOAD_ANSWER="servlet/uploadAnswerMobile";
	
	public static final String URL_UPLOAD_CHECK="servlet/uploadCheckMobile";
	
	public static final String URL_SEND_CHECK_ANSWER="servlet/ajSendCheckAnswerDirect";
	public static final String URL_SEND_CHECK_ANSWER_ENCODE="servlet/ajSendCheckAnswerDirectEncode";

	public static final String URL_DEL_CHECK="servlet/ajDelChecks";
	
	
	public static final String URL_DOWNLOAD_NEWS_PAGE="servlet/ajGetNoticePage";
	public static final String URL_DOWNLOAD_NEWS="servlet/ajGetNotice";
	public static final String URL_DOWNLOAD_STUDYS="servlet/ajGetMemberSummary";
	public static final String URL_GET_CACHE_STUDYS="servlet/ajGetCacheStudyByUser";
	public static final String URL_CHECKIN_LIVE="servlet/ajCheckinReal";
	public static final String URL_CHECK_OFF="servlet/ajCheckoffReal";
	
	public static final String URL_DOWNLOAD_PRODUCT_INDEXES1="servlet/ajGetIndexesbyUrl";
	public static final String URL_DOWNLOAD_PRODUCTS="servlet/ajGetProductsbySubtype";
	public static final String URL_DOWNLOAD_PRODUCT1="servlet/ajGetProductsbyUrl";
	
	public static final String URL_DOWNLOAD_NOTE="servlet/ajGetNote";
	public static final String URL_DOWNLOAD_CLASSLIST="servlet/ajGetClasses";

	public static final String URL_DOWNLOAD_CLASSMEMBERS="servlet/ajGetMemberbyClass";
	
	public static final String URL_DOWNLOAD_CHECKINS="servlet/ajGetCheckbyChecker";
	public static final String URL_CHECKIN_VIDEO="servlet/checkURL";

	public static final String URL_DONE_VIDEO="servlet/doneURL";
	public static final String URL_GET_CACHEDATA="servlet/ajGetCacheData";
	public static final String URL_GET_CACHEDATA_MODE3="servlet/ajGetCacheDataMode3";
	public static final String URL_DOWNLOAD_CACHELIST="servlet/getDownList";
	
	public static final String URL_APP_DOWNLOAD_ANSWER_PAPER_ATTACH="paper/attach";

	public static final String URL_APP_DOWNLOAD_ANSWER_PAPER="paper";
	public static final String URL_APP_DOWNLOAD_ANSWER_CHECK="answer/check";
	public static final String URL_APP_DOWNLOAD_ANSWER_COMMIT="answer/commit";

	public static final String URL_DOWNLOAD_CACHE="cache";
	
	public static final String FILENAME_PRODUCTS="products.js";


	public static final String FILENAME_RIGHTS="rights.js";
	public static final String FILENAME_TYPES="types.js";
	public static final String FILENAME_NEWS="news.js";
	
	public static final String FILENAME_NOTES="notes.js";
	public static final String NETWORK_DOWNLOAD_CONFIG="servlet/ajGetConfigsByAPPID";
	
	
	public static final int BACK_COLOR=0xffe1e0dc;
	public static final int BACK_CODE=1090;
	public static final int BACK_SAVE_CODE=1091;
	public static final int SUB_MENU_CODE=1092;
	public static final int NEWS_MORE_MENU=1093;
	public static final int OUTLINE_MENU_CODE=1094;

	/**
	 * Keys are lower-case extensions, plus the literal string key "null". Lookups are
	 * case-sensitive, so "PDF" finds nothing. The map is a public, changeable HashMap, so any
	 * entry added later affects getDocType and getTypeName.
	 */
	public static HashMap<String,String>picturemap=new HashMap<String,String>();
	
	public static Integer DRAW_LOCK=new Integer(1000);

	
	static{
		// Runs once, when the class is first initialized, before any static method here can read
		// the map.
		picturemap.put("doc", "doc");
		picturemap.put("docx", "doc");
		picturemap.put("ppt", "ppt");
		picturemap.put("pptx", "ppt");
		picturemap.put("xls", "excel");
		picturemap.put("xlsx", "excel");
		picturemap.put("pdf", "pdf");
		picturemap.put("html", "html");
		picturemap.put("htm", "html");
		picturemap.put("txt", "text");
		picturemap.put("text", "text");
		picturemap.put("zip", "zip");
		picturemap.put("rar", "zip");
		picturemap.put("null", "common");
		picturemap.put("avi", "movies");
		picturemap.put("asx", "movies");
		picturemap.put("mp4", "movies");
		picturemap.put("rm", "movies");
		picturemap.put("asf", "movies");
		picturemap.put("mpg", "movies");
		picturemap.put("3gp", "movies");
		picturemap.put("mov", "movies");
		picturemap.put("rmvb", "movies");
		picturemap.put("flv", "movies");
		picturemap.put("mp3", "movies");
		picturemap.put("wav", "movies");
		picturemap.put("wmv", "movies");
		picturemap.put("jpg", "png");
		picturemap.put("png", "png");
		picturemap.put("pp", "exam");
		picturemap.put("paper", "exam");
		picturemap.put("scorm", "scorm");
		
	}
	
	
	/**
	 * Returns null for any extension not in the map, including upper-case forms.
	 */
	public static String getDocType(String key){
		return picturemap.get(key);
	}
	/**
	 * Only three categories get their own label: movies, exam and text. Every other category,
	 * including a null type from an unknown key, falls to the last label. Example: "mp3" maps to
	 * movies and returns "视频", while "pdf" maps to pdf and returns "其他".
	 */
	public static String getTypeName(String key){
		String type=picturemap.get(key);
		if("movies".equals(type)){
			return "视频";
		}else if("exam".equals(type)){
			return "考试";
		}else if("text".equals(type)){
			return "文档";
		}else{
			return "其他";
		}
	}
	
	
	public static JSONArray questions=null;
	
	/**
	 * Scans in order and returns the attrvalue of the first element whose attrname contains "章节".
	 * Returns null when nothing matches or the array is empty. Both keys are read before the test,
	 * so a visited element that lacks either key throws JSONException.
	 */
	public static String getChapter(JSONArray qs) throws JSONException{
		String chaptername=null;
		
		for(int i=0;i<qs.length();i++){
			JSONObject jo=qs.getJSONObject(i);	
			String key=jo.getString("attrname");
			String ext=jo.getString("attrvalue");
			if(key.contains("章节")){
				return ext;
			}
		}
		return chaptername;
	}
	/**
	 * Same scan as getChapter, but the matching value is split on "\n" into one entry per line.
	 * Example: "A\nB" gives {"A","B"}, and trailing empty lines are dropped by split. Returns
	 * null, not an empty array, when nothing matches.
	 */
	public static String[] getChapters(JSONArray qs) throws JSONException{
		String[] chapterlist=null;
		
		for(int i=0;i<qs.length();i++){
			JSONObject jo=qs.getJSONObject(i);	
			String key=jo.getString("attrname");
			String ext=jo.getString("attrvalue");
			if(key.contains("章节")){
				return ext.split("\n") ;
			}
		}
		return chapterlist;
	}

	/**
	 * Posts the answers as the "qts" field. Returns true only when the server answers rtn 1; a
	 * failure is printed and returns false. The application object must be an AndbookApp, or the
	 * cast throws ClassCastException.
	 */
	public static boolean saveQuestionAnswer(Context _CTX, String qs){
		List<NameValuePair> param=new ArrayList<NameValuePair>();
		String url="";
		final AndbookApp app = (AndbookApp) _CTX.getApplicationContext();

		param.add(new BasicNameValuePair("qts", qs));
		// getURL builds the request address from the relative servlet path.
		url=app.getURL(Constant.URL_SET_QUESTION);

		try {
			JSONObject rtn=WebUtils.PostJsonFromUrl(url, param);
			// A null reply gives false. A reply without rtn makes getInt throw JSONException,
			// which the catch below also turns into false.
			return rtn!=null&&rtn.getInt("rtn")==1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
	}

}
