/*
 * Central static helpers for the download and data layer: it hands out the database and file
 * adapters, builds paths under the app's internal files directory, and sends the app's broadcast
 * intents. Download progress goes through BroadCastDownloadStatus, which uses the shared timestick
 * throttle in isTime and may fetch and store a missing file size before it reports. The nested
 * holders give numeric codes for message and status types.
 */
package com.Telbemex.data;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

public class C {
	public static final DBAdapter _DB(Context _CTX) {
		return DBAdapter.getDBAdapter(_CTX);
	}

	///////////////////////////////////////////////////
	//
	//文件操作
	//
	///////////////////////////////////////////////////
	
	protected static final String _BASE_PATH(Context _CTX){
		// Root of every path built here. getFilesDir is the app's private internal storage, so the
		// cache, RESIMG and images paths below all sit inside it.
		return _CTX.getFilesDir().toString();
	}
	
	protected static final String _CACHE_PATH(Context _CTX){
		return _BASE_PATH(_CTX)+File.separator+"cache";
	}

	protected static final String _BASE_FILE(Context _CTX){
		return _BASE_PATH(_CTX)+File.separator+"RESIMG";
	}	
	protected static final String _BASE_IMAGE_PATH(Context _CTX){
		return _BASE_PATH(_CTX)+File.separator+"images";
	}	
	/**
	 * Product files go straight into the base directory, not into a subfolder.
	 */
	protected static final String _BASE_PRODUCT_PATH(Context _CTX){
		return _BASE_PATH(_CTX);
	}	
	
	public static FILEAdapter _LOCALFILE(Context _CTX){
		return FILEAdapter.getFileAdapter(_CTX);
	}

	///////////////////////////////////////////////////
	//
	//广播发送
	//
	///////////////////////////////////////////////////
	
	public static void BroadCastStartDownload(Context _CTX){
		Intent intent =new Intent();
		intent.setAction("android.intent.action.ANDBOOK_NEW_DOWNLOAD");
		_CTX.sendBroadcast(intent);	
		Utils.logp("Broadcast "+"Start Download ");
	}

	/**
	 * Same action as the no-argument form, with the resource address added as the "url" extra.
	 */
	public static void BroadCastStartDownload(Context _CTX,String resourceurl){
		Intent intent =new Intent();
		intent.putExtra("url", resourceurl);
		intent.setAction("android.intent.action.ANDBOOK_NEW_DOWNLOAD");
		_CTX.sendBroadcast(intent);	
		Utils.log("download","Broadcast"+" Start Download ");
	}
	public static void BroadCastNewStatus(Context _CTX,int count){
		Intent intent =new Intent();
		intent.putExtra("count", count);
		intent.setAction("android.intent.action.ANDBOOK_NEW_NEWS");
		_CTX.sendBroadcast(intent);	
		Utils.logp("Broadcast "+"New NEWS ");
	}

	public static void BroadCastAnswerStatus(Context _CTX,int count){
		Intent intent =new Intent();
		intent.putExtra("count", count);
		intent.setAction("android.intent.action.ANDBOOK_NEW_ANSWER");
		_CTX.sendBroadcast(intent);	
		Utils.logp("Broadcast "+"New ANSWER ");
	}
	


	/**
	 * Time in milliseconds of the last call that isTime let through. 0 means no call has passed
	 * yet; the value is shared by every caller.
	 */
	public static long timestick=0;
	/**
	 * Lets a call through at most once per second. Example: the first call at 5000 finds timestick
	 * 0, sets it to 5000 and returns true. A call at 5600 is 600 ms later, so it returns false and
	 * leaves timestick alone. A call at 6000 is exactly 1000 ms later, so it returns true and sets
	 * timestick to 6000.
	 */
	public static boolean isTime() {
		Date date= new Date();
		long dtc=date.getTime();
		Utils.log("istime","parepare  at time "+dtc);

		if(timestick!=0){
			if(dtc-timestick<1000){
				return false;
			}else{
				timestick=dtc;
			}
		}else{
			timestick=dtc;
		}
		
		Utils.log("istime","broadcast at time "+dtc+", step at "+(dtc-timestick));
		return true;
	}
	
	/**
	 * Uses the same action as the progress update: rtn 0 here and rtn 1 in BroadCastDownloadStatus
	 * tell the two apart.
	 */
	public static void BroadCastDownloadError(Context _CTX,String info){

		Intent intent=new Intent();
		intent.setAction("android.intent.action.ANDBOOK_DOWNLOADING");  
		intent.putExtra("rtn", 0);  
		intent.putExtra("info", info);
		_CTX.sendBroadcast(intent);  		
	}

	
	public static void BroadCastDownloadStatus(Context _CTX,Product product){
		// The throttle is checked before any size lookup, so a suppressed call costs no network
		// request. It holds back progress only: a finished download (downstatus 1) always passes.
		if(product.getDownstatus()!=1&&!isTime()){
			return;
		}
		Intent intent=new Intent();
		intent.setAction("android.intent.action.ANDBOOK_DOWNLOADING");  
		intent.putExtra("rtn", 1);  
		intent.putExtra("id", product.getId());  
		long allfile=product.getFilesize();
		// A zero size counts as unknown. It is fetched from the resource URL once and saved with
		// updateFilesize, so later calls skip the lookup. If the lookup throws or gives no
		// positive size, nothing is broadcast.
		if(allfile==0){
			String urlstr=product.getResourceurl();
			try {
				allfile=WebUtils.getUrlSize(urlstr);
			} catch (Exception e) {
				e.printStackTrace();
				Log.v("download","file url get size error");
				return;
			}
			if(allfile<=0){
				Log.v("download", "file size is 0");
				return;
			}
			product.updateFilesize(allfile);
		}
		// allfile cannot be zero here, because the branch above either fills it or returns. The
		// 100L keeps the multiplication in long arithmetic. Example: 2,500,000 of 10,000,000 bytes
		// gives 250,000,000 / 10,000,000 = 25.
		int rate=(int) (product.getDownsize()*100L/allfile);
		intent.putExtra("rate", rate);  
		// error is 1 only when product.isReachMaxErrorTimes() is true.
		if(product.isReachMaxErrorTimes()){
			intent.putExtra("error", 1);  
		}else{
			intent.putExtra("error", 0);  
		}

		_CTX.sendBroadcast(intent);  
		Utils.logp(product.getProductname()+" broadcast down rate is "+rate+"%");
		
	}

	///////////////////////////////////////////////////
	//
	//静态实用方法
	//
	///////////////////////////////////////////////////
	
	//文件下载状态类型
	public class productDownMessageType {
		public final static int Start=0;
		public final static int Complete=2;
		public final static int AllComplete=3;
		public final static int Error=-1;
		public final static int Downloading=1;
	}

	//文件收藏状态
	public class favoriteStatus {
		public final static int FAVORITE=1;
		public final static int UNFAVORITE=0;
	}
	
	//文件下载状态
	public class downStatus{
		/**
		 * Values match Constant.downStatus, apart from RECENT, which only this copy has.
		 */
		public final static int Complete=1;
		public final static int UnComplete=0;
		public final static int RECENT=-1; //最近浏览
	}
	
	//图片下载状态消息类型
	public class imageDownMessageType {
		public final static int Start=10;
		public final static int Complete=12;
		public final static int Downloading=11;
		public final static int Error=-11;
	}
	
	
	
	
		public interface docIconPhoneNormalScale {
			
			int width=95;
			int height=128;
		}
		
		public interface docIconPhoneSmallScale {
			
			int width=66;
			int height=90;
		}
	//文件目录
	public static String getFileName(final Context _CTX, String filename) {
		// Unlike the helpers below, this keeps any slashes in filename, so "a/b.js" becomes a path
		// inside a subfolder of the base directory.
		String rts = "";
		
		rts = _BASE_PATH(_CTX)+File.separator+filename;
		
		return rts;
	}	
	public static String getImageFile(final Context _CTX, String filename) {
		String rts = "";
		if(filename.lastIndexOf("/")>0){
			filename=filename.substring(filename.lastIndexOf("/")+1);
		}
		rts = _BASE_IMAGE_PATH(_CTX)+File.separator+filename;
		
		return rts;
	}
	public static String getProductFile(final Context _CTX, String filename) {
		String rts = "";
		
		// Same last-slash stripping as getImageFile.
		if(filename.lastIndexOf("/")>0){
			filename=filename.substring(filename.lastIndexOf("/")+1);
		}
		rts = _BASE_PRODUCT_PATH(_CTX)+File.separator+filename;
		
		return rts;
	}	
	public static String getTempFile(final Context _CTX, String filename) {
		String rts = "";
		
		// Same last-slash stripping as getImageFile, but the result goes under the cache path.
		if(filename.lastIndexOf("/")>0){
			filename=filename.substring(filename.lastIndexOf("/")+1);
		}
		rts = _CACHE_PATH(_CTX)+File.separator+filename;
		
		return rts;
	}	
	
	//////////////////////////////////////////////////////////////////////////
	//公共方法
	//////////////////////////////////////////////////////////////////////////
	public static void showToast(Context context,String info){
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Stays null until other code assigns a binder.
	 */
	public static DownloadService.DownloadBinder _DOWNLOADER = null;
}
