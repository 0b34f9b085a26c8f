/*
 * Holds process-wide state: the signed-in user, app id, screen size, a soft-reference bitmap cache
 * and the list of open activities. Server roots (NETWORK, SECURE, WRITE, DATA, CDN, CACHE) are
 * read through PropertiesUtil the first time a getter needs one and then kept in a field. The URL
 * builders join such a root, the app id and a path. Resource lookups choose between a local file,
 * the CDN and the data host from the file size and the user's flowsize. onCreate must run first,
 * since it sets the static context and installs the uncaught-exception handler.
 */
package com.Telbemex.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndbookApp extends Application {

	/**
	 * Set in onCreate and read by getAppContext, getLocalfile and getResourceUrl; it is null until
	 * onCreate has run.
	 */
	private static Context context;

	private User andUser = null;
	private String appid = null;
	private String serverUrl = null;
	private String writeUrl = null;
	private String dataurl = null;
	/**
	 * Live URLs keyed by live ip; restartApp swaps in an empty map, which drops every cached
	 * entry.
	 */
	private HashMap liveUrl = null;
	private String cdnUrl = null;
	private String secureUrl = null;
    private String cacheMode = null;
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Open activities; BaseActivity adds itself in onCreate and removes itself in onDestroy.
	 */
	public ArrayList<Activity> activities = new ArrayList<Activity>();

	public JSONArray mLives = null;
	public JSONArray mPaids = null;
	/**
	 * Values are soft references, so the garbage collector may clear a bitmap under memory
	 * pressure; getBitmap then returns null and the callers below decode it again.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;

	/**
	 * Every uncaught exception, on any thread, ends here. restartApp clears the live URL
	 * cache; the Throwable is logged and passed on to the previous default handler.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	private Thread.UncaughtExceptionHandler restartHandler = new Thread.UncaughtExceptionHandler(){
		public void uncaughtException(Thread thread,Throwable ex){
			Log.e("app", "uncaught exception", ex);
			restartApp();
			if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
		}
	};



    public void onCreate(){
		super.onCreate();
		liveUrl = new HashMap();
		context = getApplicationContext();
		imageCache = new HashMap();
		// The previous handler is saved before the swap so restartHandler can forward the
		// exception to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(restartHandler);
    }
	/**
	 * Replacing the map makes every later getLive call fetch again through Config.getLiveUrl.
	 */
	public void restartApp(){
		liveUrl = new HashMap();
		Log.d("app", "catch exception");
	}

	public static Context getAppContext(){
		return AndbookApp.context;
	}


	public void onLowMemory(){
		super.onLowMemory();
	}

	public void onTerminate(){
		super.onTerminate();
	}

	public void setScreenWidth(int w) {
		this.screenWidth = w;
	}

	public void setScreenHeight(int h) {
		this.screenHeight = h;
	}
	public int getScreenWidth() {
		return screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * The cache key is the resource id as text, e.g. 42 becomes "42"; a decode that yields null is
	 * not cached, so it is retried on the next call.
	 */
	public Bitmap getBitmapFromResid(int indentify) {
		Bitmap bm = getBitmap(String.valueOf(indentify));
		if (bm == null) {
		  bm = BitmapFactory.decodeResource(getResources(), indentify);
			if (bm != null)
				setBitmap(String.valueOf(indentify),bm);
		}
		return bm;
	}

	/**
	 * The path itself is the cache key; an IOException from IO.returnBitMap is printed and gives
	 * null, and nothing is cached.
	 */
	public Bitmap getBitmapFromPath(String p) {
		Bitmap bm = getBitmap(p);
		if (bm == null) {
			try {
				bm = IO.returnBitMap(this,p);
				if (bm != null){
					setBitmap(p,bm);

				}
			}catch(IOException e) {
				e.printStackTrace();
				bm = null;
			}
		}
		return bm;
	}

	public void setBitmap(String key,Bitmap b) {
		if (b != null) {
			SoftReference<Bitmap> s = new SoftReference(b);
			// The map is created here if it is still null, so storing works even before onCreate.
			if (imageCache == null) imageCache = new HashMap();
			imageCache.put(key,s);
		}

	}

	public Bitmap getBitmap(String key) {
			Bitmap bitmap = null;
			if (imageCache != null) {
				SoftReference<Bitmap> s = imageCache.get(key);
				if (s != null) {
					bitmap = s.get();
				}
			}
			return bitmap;
	}

	public  void setUser(User u){
       this.andUser = u;
	}
	public  User getUser_2(){
		return this.andUser;
	}

	public  int getVersion(){
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		return currentapiVersion;
	}

	public String getAppid(){
		return appid;
	}

	public void setAppid(String a){
       appid = a;
	}
    public String getCache(){
        if(this.cacheMode==null) {
           Properties props = PropertiesUtil.getProperties(getApplicationContext());
	       cacheMode = props.getProperty("CACHE");

        }
        return this.cacheMode;
    }

	/**
	 * A missing NETWORK key leaves serverUrl null, so the properties are read again on every call
	 * until one is found; the other lazily filled roots behave the same way.
	 */
	public String getNETWORK() {
		if (this.serverUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			this.serverUrl = props.getProperty("NETWORK");
		}
		return this.serverUrl;
	}

	/**
	 * A null liveip returns null at once. For an unknown ip, get returns null and toString throws;
	 * the empty catch leaves url null, so Config.getLiveUrl is asked and its answer stored for
	 * next time.
	 */
	public String getLive(String liveip) throws JSONException {
		String url = null;
		if (liveip==null) return url;
		try {
			url = liveUrl.get(liveip).toString();
		}catch(Exception e){

		}
		if (url == null) {
			url = Config.getLiveUrl(getApplicationContext(),liveip,false);
			liveUrl.put(liveip,url);
		}
		return url;
	}

	/**
	 * A path with a leading slash is appended to the NETWORK root unencoded; otherwise a slash is
	 * inserted and the whole string goes through WebUtils.encode, e.g. "a/b" gives encode(root +
	 * "/a/b").
	 */
	public String getURL(String url) {
		if (this.serverUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			this.serverUrl = props.getProperty("NETWORK");
		}
		return (url.startsWith("/")?this.serverUrl+url:WebUtils.encode(this.serverUrl+'/'+url));
	}



	public String getSECUREURL(String url) {
		if (this.secureUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			// secureUrl is cached separately from the NETWORK getters.
			this.secureUrl = props.getProperty("SECURE");
		}
		return (url.startsWith("/")?this.secureUrl+url:WebUtils.encode(this.secureUrl+'/'+url));
	}

	public String getWriteURL(String url) {
		if (this.writeUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			this.writeUrl = props.getProperty("WRITE");
		}
		return (url.startsWith("/")?this.writeUrl+url:WebUtils.encode(this.writeUrl+'/'+url));
	}

	/**
	 * Unlike most builders the result is not encoded; appid comes from setAppid, so that must be
	 * called first.
	 */
	public String getAppURL(){
		if (this.serverUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			this.serverUrl = props.getProperty("NETWORK");
		}
		return this.serverUrl+"/data/"+appid;
	}

	/**
	 * For example "x.html" gives encode(NETWORK + "/page/" + appid + "/x.html").
	 */
	public String getCacheURL(String url) {
		if (this.serverUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			this.serverUrl = props.getProperty("NETWORK");
		}
		return WebUtils.encode(this.serverUrl+"/page/"+this.appid+"/"+url);
	}

	public String getMobileRoot() {
		if (this.serverUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			this.serverUrl = props.getProperty("NETWORK");
		}
		return this.serverUrl+"/m";
	}
	public String getAppURL(String url) {
		if (this.serverUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			this.serverUrl = props.getProperty("NETWORK");
		}
		return WebUtils.encode(this.serverUrl+"/data/"+appid+'/'+url);
	}

	public String getDATAURL(String url) {
		if (this.dataurl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			this.dataurl = props.getProperty("DATA");
		}
		return WebUtils.encode(this.dataurl+"/data/"+appid+'/'+url);
	}


	public String getCDNURL(String url) {
		if (cdnUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			cdnUrl = props.getProperty("CDN");
		}
		return WebUtils.encode(cdnUrl+"/data/"+appid+'/'+url);
	}

	/**
	 * Uses the CDN when checkAppFlow reports a positive flowsize, otherwise the data host.
	 */
	public String getDownURL(String url) {
		return (this.checkAppFlow()?getCDNURL(url):getDATAURL(url));
	}

	public String getCDNRoot() {
		if (cdnUrl==null) {
			Properties props = PropertiesUtil.getProperties(getApplicationContext());
			cdnUrl = props.getProperty("CDN");
		}
		return this.cdnUrl;
	}

	/**
	 * Returns the name without its extension when the extension is html, htm or scorm in any case,
	 * else null; "intro.HTML" gives "intro" and "a.pdf" gives null. The name must contain a dot,
	 * since lastIndexOf returns -1 otherwise and substring throws.
	 */
	static String getDir(String infile) {
		String extName = infile.substring(infile.lastIndexOf(".")+1);
		String resource = infile.substring(0,infile.lastIndexOf("."));
		String dir = null;
		if (extName!=null&&(extName.trim().equalsIgnoreCase("html")||extName.trim().equalsIgnoreCase("htm")||extName.trim().equalsIgnoreCase("scorm"))) {
			dir = resource;
		}
		return dir;
	}

	/**
	 * Only the last path segment is kept, and only when a slash appears after the first character.
	 * The result is that segment's full path under the app files directory when the file exists,
	 * else null.
	 */
	public String getLocalfile(String filename) {
		String s = filename;
		if (filename.lastIndexOf("/")>0) {
			s = filename.substring(filename.lastIndexOf("/")+1);
		}
		String filewithpath = context.getFilesDir().toString() + File.separator +s;
		File f = new File(filewithpath);
		if (f != null&& !f.exists()) {
			filewithpath = null;
		}
		return filewithpath;
	}

	public String getResourceUrl(CacheProduct cp) {
		String url = "res";
		String subdir = getDir(cp.getResourceurl());
        if (subdir!=null) url = url + File.separator + subdir;
		url = url +"/"+ cp.getResourceurl().trim();
		url = Config.checkInVideo(context,url);
		if (url==null) return null;
		String localfile = getLocalfile(cp.getResourceurl());
		if (localfile != null) {
			File f = new File(localfile);
			if (f.length()==cp.getChecknum())
			return  "file://"+localfile;
			else {
				if (cp.getCDN()==1 || checkAppFlow()) {
					return getCDNURL(url);
				}
				else {
					return getDATAURL(url);
				}
			}
		}
		else {
			if (cp.getCDN()==1 ||checkAppFlow()) {
				return getCDNURL(url);
			}
			else {
				return getDATAURL(url);
			}
		}
	}
    //检查用户流量是否为0
	public boolean checkAppFlow(){

		// Reads the current user's app info, so setUser must have been called; a missing or
		// non-numeric flowsize is caught and counts as zero.
		JSONObject app = andUser.getAppinfo();
		long flowsize = 0L;
		try{
			flowsize = app.getLong("flowsize");
		}catch(Exception e){

		}
		if (flowsize<=0) {
           Log.d("config","用户流量为0");
			return false;
		}
		else return true;

	}

	/**
	 * Both type names lose their spaces and are lower-cased, e.g. supertype "Office Doc" becomes
	 * "officedoc".
	 */
	public String getOriginalUrl(CacheProduct cp) {
       return getCDNURL("original/"+cp.getSupertype().replace(" ","").toLowerCase()+"/"+cp.getSubtype().replace(" ","").toLowerCase()+"/"+cp.getOriginalurl());
	}
	/**
	 * For example picture "boy" with imgtype 2 gives the CDN path "images/user/boy2.png".
	 */
	public String getUserImgURL(String picture,int imgtype) {

		String imageName = String.valueOf(imgtype)+".png";
        return getCDNURL("images/user"+ File.separator + picture+ imageName);
    }

    /**
     * A gender of 0, or a missing one (the JSONException is printed and gender stays 0), gives
     * "girl"; any other value gives "boy".
     */
    public String getUserDefaultImgName(JSONObject user, int imgtype) {

		int gender = 0;
		try{
			gender = user.getInt("gender");
		}catch (JSONException e){
			e.printStackTrace();
		}
		String picture = "boy";
		if (gender==0) { picture = "girl";}
        return picture;
    }
    /**
     * The file name is the type from Constant.getDocType followed by imgtype and ".png", resolved
     * on the NETWORK root rather than the CDN.
     */
    public String getDoctypeDefaultImgURL(String doctype, int imgtype) {
			String type = Constant.getDocType(doctype);
		 	String imageName = type +String.valueOf(imgtype)+".png";
		    return getURL("images/office"+ File.separator + imageName);
	}

	@SuppressLint("DefaultLocale")
	public String getProductImageURL(String supertype,String subtype, String infile, int imgtype) {

		if (infile==null|| infile.trim().length()==0) {
			 return getDoctypeDefaultImgURL("null", 1);
		}
		else {
           return WebUtils.encode(infile);
		}
	}

	/**
	 * Null or blank gives null, and names containing "conver_txt" come back unchanged; other names
	 * go under images/subtype on the CDN. Any other name must contain a dot, or the substring call
	 * throws.
	 */
	public String getSubtypeImageURL(String infile, int imgtype) {
		if (infile==null||infile.trim().equals("")) return null;
        if (infile.contains("conver_txt")) return infile;
		String suffix = infile.substring(infile.lastIndexOf("."));
		String fileName = infile.substring(0,infile.lastIndexOf("."));
		String newName = fileName +String.valueOf(imgtype)+suffix;
		newName = infile;
		return WebUtils.encode(this.getCDNURL("images/subtype"+ File.separator + newName));
	}
}
