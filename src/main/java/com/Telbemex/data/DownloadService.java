/*
 * Runs a background worker thread that downloads queued products and turns their progress into
 * status-bar notifications and broadcasts. Each pass of the worker reloads the pending queue,
 * checks for new answer and news status, and hands each eligible product to FileDownloader.
 * FileDownloader reports byte counts to downloadProgressListener, which moves the finished file
 * into place and calls sendMessage. sendMessage posts coded messages to mHandler, which builds the
 * notifications. DownloadBinder and DownloadReceiver start, wake, pause and stop the worker
 * through the shared Stop and Pause flags, the heartbeat timestamp and the queueLock monitor,
 * which guards queue reloads and is also the wait/notify point for pausing.
 */
package com.Telbemex.data;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pelralor.net.download.DownloadProgressListener;
import com.pelralor.net.download.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadService extends Service{
	/**
	 * Chunk size for every stream copy loop: each read moves at most 4096 bytes.
	 */
	private static final int FILESIZE=4096;
	/**
	 * Every notification is posted under this one id, so each new notification replaces the one
	 * before it.
	 */
	private static final int NOTIFY_ID=1130;
	private NotificationManager mNotificationManager;
	private DownloadReceiver receiver;
	/**
	 * Starts true, meaning no worker is running, so the first onStartCommand starts one; setting
	 * it true ends the worker loop at its next check and ends the copy loops between reads.
	 */
	private boolean Stop=true; 
	/**
	 * Set by pause() and cleared by resume(); the receiver reads it to decide whether to wake the
	 * worker.
	 */
	private boolean Pause=false;
	private CacheProduct cacheProduct=null;
	private final int MAX_ERROR_TIMES=10;
	private Thread downThread=null;
	/**
	 * Seeded from the database in onCreate and then replaced wholesale by loadQueue, so binder
	 * queries never see null once the service is created.
	 */
	private List<Product> DOWNLOAD_QUEUE=null;//下载队列
	/**
	 * Held while the queue reference is swapped, and used as the monitor that pause() waits on and
	 * resume() notifies.
	 */
	private final Object queueLock=new Object();
	private Notification mNotification=null;
	private DownloadBinder binder=new DownloadBinder();
	/**
	 * Stamped at the top of each outer worker pass; isAlive treats the thread as live only within
	 * 3000 ms of it, and 0 means no pass has run yet.
	 */
	private long downThreadHeartbeat=0;
	private Context appContext=null;
	private String TAG="download";
	/**
	 * Written by the worker before each product is processed; download() and the progress listener
	 * both act on this shared product.
	 */
	private Product currentProduct=null;;
	/**
	 * Passed to FileDownloader as its thread count.
	 */
	int threadNum=1;
	
    /**
     * Time of the last progress message sent; sendMessage drops progress updates that arrive less
     * than 1000 ms after it.
     */
    long lastSendTime=0;
	/**
	 * Built with the no-argument constructor while the service is constructed, so messages posted
	 * from the worker are handled on the main thread.
	 */
	private Handler mHandler = new Handler() {
		int rate=0;
		PendingIntent contentIntent;
		RemoteViews contentView;
		@Override
		public void handleMessage(Message msg) {
		
			// Codes come from sendMessage (0 start, 1 progress, 2 product complete),
			// showAllComplete (3, logged only) and downAppStatus (2200 answers, 2201 news);
			// unknown codes are ignored.
			switch (msg.what) {
			case 0: {
				showStartNotification(msg);
				Utils.log("down start for product id is  " + msg.getData().getLong("id"));
			}
				break;
			case 3: {
				Utils.log("down all complete  ");
			}
				break;
			case 2: {
				showCompleteNotification(msg); 
				Utils.log("down complete for product id is  " + msg.getData().getLong("id"));
			}
				break;
			case 1: {
				showProgress(msg);
				Utils.log("downloading product id is  " + msg.getData().getLong("id") + " rate is " + rate + "%");
			}
				break;
			case 2200: {
				showAnswerStatusNotification(msg);
				Utils.log("down complete for product id is  " + msg.getData().getLong("id"));
			}
				break;
			case 2201: {
				showNewsStatusNotification(msg);
				Utils.log("down complete for product id is  " + msg.getData().getLong("id"));
			}
				break;
			}
			
			
		
		}
		
		
		
		// Reads the name, id and rate from the message bundle and posts only if the product still
		// exists in the database.
		void showStartNotification(Message msg) {
			String productname = msg.getData().getString("productname"); 
			long id=msg.getData().getLong("id");
			Product p=C._DB(AndbookApp.getAppContext()).getProduct(id);
			// getInt gives 0 when the bundle has no rate, so the bar then starts empty.
			int rate=msg.getData().getInt("rate"); 
			if(p!=null){
				mNotification= new Notification();
				// 设置state bar 上显示的提示文字
				mNotification.icon = R.drawable.ic_launcher;
				mNotification.tickerText = "andisk download " + productname;
				mNotification.defaults |= Notification.DEFAULT_LIGHTS; 
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL; 
				contentView = new RemoteViews(AndbookApp.getAppContext().getPackageName(), R.layout.download_notification);
				contentView.setTextViewText(R.id.fileName,  productname + " " + rate + "%");
				contentView.setTextViewText(R.id.rate, rate + "%");
				// The bar's maximum is 100, so rate is a whole percentage.
				contentView.setProgressBar(R.id.progress, 100, rate, false);
				mNotification.contentView = contentView;
				if (mNotificationManager == null) {
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
			}
		
		} 
		//显示 进度
		void showProgress(Message msg) {
			// A fresh Notification and RemoteViews are built on every update instead of editing
			// the old ones, and NOTIFY_ID makes each one replace the last.
			String productname = msg.getData().getString("productname"); 
			int rate=msg.getData().getInt("rate"); 
			long id=msg.getData().getLong("id");
			Product p=C._DB(appContext).getProduct(id);
			if(p!=null){
				mNotification = new Notification();
				// 设置state bar 上显示的提示文字
				mNotification.icon = R.drawable.ic_launcher;
				mNotification.tickerText = "andisk教学盘:" + productname;
				mNotification.defaults |= Notification.DEFAULT_LIGHTS; 
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL; 
				// 定义下拉通知栏时要展现的内容信息 
				contentView = new RemoteViews(AndbookApp.getAppContext().getPackageName(), R.layout.download_notification);
				contentView.setTextViewText(R.id.fileName,  productname + " " + rate + "%"); 
				// Rates of 100 or more are shown as exactly 100%, for example a rate of 103
				// displays as 100%.
				if(rate <100){
					contentView.setTextViewText(R.id.rate, rate + "%");
					contentView.setProgressBar(R.id.progress, 100, rate, false);
				}else{
					contentView.setTextViewText(R.id.rate, "100%");
					contentView.setProgressBar(R.id.progress, 100, 100, false);
				}
				
				mNotification.contentView = contentView;
				if (mNotificationManager == null) {
					mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				
				
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				Utils.log("notificatiton with rate " + rate + " productname " + productname);

			}
			
		}
		 
		 
		/**
		 * 下载作业状态完毕
		 * 
		 * @param msg
		 */
		void showAnswerStatusNotification(Message msg) {
			// 定义Notification的各种属性
			mNotification = new Notification();
			// 设置state bar 上显示的提示文字
			mNotification.icon = R.drawable.ic_launcher;
			// Takes nothing from the message; the text is fixed and tapping opens whatever
			// activity handles the ANSWER action.
			mNotification.tickerText = "您有新的作业请查收";
			mNotification.defaults |= Notification.DEFAULT_SOUND; // 使用默认声音
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;// 震动
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;// 默认呼吸灯
			// Plain assignment, so this notification carries only the auto-cancel flag.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL; // 设置点在下拉列表里就清出掉
			// 定义下拉通知栏时要展现的内容信息
			contentView = new RemoteViews(appContext.getPackageName(), R.layout.download_notification);
			contentView.setTextViewText(R.id.fileName, " 您有新的作业");
			// Status notifications reuse the download layout with the progress bar hidden.
			contentView.setViewVisibility(R.id.progress, View.INVISIBLE);
			mNotification.contentView = contentView;
			
			Intent toI = new Intent("android.intent.action.ANSWER");
            toI.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            // The ANSWER and NEWS intents differ in action, so they yield separate PendingIntents
            // even though both use request code 0.
            contentIntent = PendingIntent.getActivity(appContext, 0,toI,PendingIntent.FLAG_UPDATE_CURRENT); 
			mNotification.contentIntent = contentIntent;
			// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNotificationManager.notify(NOTIFY_ID, mNotification);
		}

		/**
		 * 下载消息状态完毕
		 * 
		 * @param msg
		 */
		void showNewsStatusNotification(Message msg) {
			// 定义Notification的各种属性
			mNotification = new Notification();
			// 设置state bar 上显示的提示文字
			mNotification.icon = R.drawable.ic_launcher;
			mNotification.tickerText = "您有新的消息请查收";
			mNotification.defaults |= Notification.DEFAULT_SOUND; // 使用默认声音
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;// 震动
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;// 默认呼吸灯
			mNotification.flags = Notification.FLAG_AUTO_CANCEL; // 设置点在下拉列表里就清出掉
			// 定义下拉通知栏时要展现的内容信息
			contentView = new RemoteViews(appContext.getPackageName(), R.layout.download_notification);
			contentView.setTextViewText(R.id.fileName, " 您有新的消息");
			contentView.setViewVisibility(R.id.progress, View.INVISIBLE);
			mNotification.contentView = contentView;
			
			// Same as the answer notification, but it opens the activity for the NEWS action.
			Intent toI = new Intent("android.intent.action.NEWS");
            toI.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent = PendingIntent.getActivity(appContext, 0,toI,PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;
			// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNotificationManager.notify(NOTIFY_ID, mNotification);
		}
		
		
		/**
		 * 下载完成
		 * 
		 * @param msg
		 */
		void showCompleteNotification(Message msg) {
			
			
			// Posts only when the product is still in the database; the bar is hidden and the text
			// marks the product finished.
			String productname = msg.getData().getString("productname"); 
			long id=msg.getData().getLong("id");
			Product p=C._DB(appContext).getProduct(id);
			if(p!=null){
				// 定义Notification的各种属性
				mNotification = new Notification();
				// 设置state bar 上显示的提示文字
				mNotification.icon = R.drawable.ic_launcher;
				mNotification.tickerText = "andisk教学盘:" + productname + "下载完成";
				mNotification.defaults |= Notification.DEFAULT_SOUND; // 使用默认声音
				mNotification.defaults |= Notification.DEFAULT_VIBRATE;// 震动
				mNotification.defaults |= Notification.DEFAULT_LIGHTS;// 默认呼吸灯
				mNotification.flags = Notification.FLAG_AUTO_CANCEL; // 设置点在下拉列表里就清出掉
				// 定义下拉通知栏时要展现的内容信息
				contentView = new RemoteViews(appContext.getPackageName(), R.layout.download_notification);
				contentView.setTextViewText(R.id.fileName, productname + " 下载完成");
				contentView.setViewVisibility(R.id.progress, View.INVISIBLE);
				mNotification.contentView = contentView;

				// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
				if (mNotificationManager == null) {
					mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
			}
		
		}
		// Posts and then at once cancels NOTIFY_ID, so the net visible effect is that the current
		// download notification is cleared.
		void showAllCompleteNotification() {
			// 定义Notification的各种属性
			mNotification = new Notification();
			// 设置state bar 上显示的提示文字
			mNotification.icon = R.drawable.ic_launcher;
			mNotification.tickerText = "andisk教学盘下载完成";
			mNotification.defaults |= Notification.DEFAULT_SOUND; // 使用默认声音
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;// 震动
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;// 默认呼吸灯
			mNotification.flags = Notification.FLAG_AUTO_CANCEL; // 设置点在下拉列表里就清出掉
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			// 用mNotificationManager的notify方法通知用户生成标题栏消息通知
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNotificationManager.notify(NOTIFY_ID, mNotification);
			mNotificationManager.cancel(NOTIFY_ID);
		}
		
	};
	
 
	@Override
	public void onCreate(){
		super.onCreate(); 
		Log.i("MY","Httpdownload Service onCreate");
		// The application context is kept for the handler and worker, which run outside this
		// method.
		appContext=this.getApplicationContext();
		
		receiver = new DownloadReceiver();
		// Seeding the queue here keeps isIdle and isNeedRestartDownload from reading null before
		// the worker's first loadQueue.
		DOWNLOAD_QUEUE=C._DB(appContext).getDownloadingProducts();
		  
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.ANDBOOK_NEW_DOWNLOAD");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){// from API 33 on, only broadcasts from this app reach the receiver
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, filter);
		}
		
		// Fetched up front; the handler methods fetch it again only if it is still null.
		mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId); 
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.i("MY","Service onCreate in onStartCommand");
		// Only starts when Stop is true, so repeated start commands do not create extra workers.
		if(binder.isStop()){
			binder.start();
		} 
		return Service.START_NOT_STICKY; //启动方式为START_NOT_STICKY，表示当Service运行的进程被 Android 系统强制杀掉后，不会重新创建该Service。
	}
	@Override
	public void onDestroy(){  
		// The receiver is unregistered first so no broadcast can restart the worker while the
		// service is going down.
		unregisterReceiver(receiver);
		binder.stop(); //stop download thread
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}  
 
	//下载线程
	class DownThread extends Thread{
		/**
		 * The outer loop runs until Stop is set; each pass refreshes the heartbeat, runs the
		 * status checks, downloads the queue, then pauses if nothing remains.
		 */
		public void run(){
			 
			while(!Stop){
				 
				   downThreadHeartbeat=System.currentTimeMillis();
				   Product.getDataversion(appContext);
				   downAppStatus(appContext);
				   Utils.log(TAG, "download thread heart beat at " + downThreadHeartbeat);
					
				   // The queue is reloaded before each pass so products added or removed elsewhere
				   // are picked up.
				   loadQueue();
				   int i=0;
				   Utils.log("download queue len " + DOWNLOAD_QUEUE.size());
					// Re-checks Stop before each product, so a stop request ends the pass without
					// starting the next download.
					while(i<DOWNLOAD_QUEUE.size()&&!Stop){
						try{
							Product p=DOWNLOAD_QUEUE.get(i);
							currentProduct=p; //设置正在下载的资源ID
							// Products that reached their error limit are skipped but stay in the
							// queue.
							if(p.isReachMaxErrorTimes()){
								i++;
								continue;
							}
							boolean isPause=false;
							try{
								// The paused state is the Boolean tag on the product's cache
								// entry; a null tag or null entry throws and is caught, so the
								// product counts as not paused.
								isPause=(Boolean)p.cp.getTag();
							}catch(Exception e){
								
							}
							if(!isPause){
								IO.isFull(appContext,p); //先查查手机空间还够不够
								// download() acts on currentProduct, which was set just above to
								// p.
								download(appContext);
								Utils.log("complete product " + p.getProductname() + " completed");
								i++;
							}else{i++;binder.pause();}
						} catch (Exception e) {  
							e.printStackTrace();
							// Any exception for one product ends the whole worker, not just that
							// item.
							Stop=true;
						}
					}
					// Records whether this pass had work, so the all-complete message is sent only
					// when something was queued, for example 2 items before and 0 after the
					// reload.
					boolean isDownload=false;
					if(!DOWNLOAD_QUEUE.isEmpty()){
						isDownload=true;
					}
					loadQueue(); 
					if(DOWNLOAD_QUEUE.isEmpty()){
						if(isDownload){
							showAllComplete();
						}
						// pause() waits on queueLock for up to 3000 ms, then the outer loop runs
						// again unless resume() wakes it first or Stop was set.
						binder.pause(); //下载完了,或者发现队列是空的,那就暂停线程,由广播接收器激活继续下载
					} 
			} 
		}
	}
	 
	private void loadQueue() {
		// Readers such as isIdle do not take this lock; they just see either the old list or the
		// new one.
		synchronized (queueLock) {
			DOWNLOAD_QUEUE=CacheProduct.getDownloadingProducts(appContext);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void downAppStatus(Context ctx){
		// The loop breaks at the first item with state 0, so count ends as 0 or 1 here.
		ArrayList<News> s=News.getNetworkStatus(ctx);
		int count=0;
		for(int i=0;i<s.size();i++){
			News n=s.get(i);
			if(n.getState()==0){
				count++;
				break;
			}
		}
		if(count>0){
			// Posted without data; the handler shows a fixed answer notification.
			mHandler.sendEmptyMessage(2200);
			C.BroadCastAnswerStatus(ctx, count);
		}
		// The news count from retrieveNews is used as is; any value above 0 triggers the news
		// notification and broadcast.
		count=News.retrieveNews(ctx);
		if(count>0){
			mHandler.sendEmptyMessage(2201);
			C.BroadCastNewStatus(ctx, count);
		}
	}
 
	public class DownloadBinder extends Binder{ 

		public boolean isIdle(){
			// True when the most recently loaded queue is empty.
			return DOWNLOAD_QUEUE.isEmpty();
		}
		public boolean isPause(){
			return Pause;
		}
		public boolean isNeedRestartDownload(){
			// A restart is needed only when work is queued and the worker is either stopped or has
			// not stamped a heartbeat in the last 3 seconds.
			return !DOWNLOAD_QUEUE.isEmpty()&&(Stop||!isAlive());
		}
		public boolean isAlive(){
			long currenttime=System.currentTimeMillis();
			// Example: heartbeat at 10000 ms and now 12500 ms gives 2500 < 3000, alive; at 13500
			// ms the gap is 3500, not alive; a heartbeat of 0 is never alive.
			if(downThreadHeartbeat!=0&&currenttime-downThreadHeartbeat<3000){//3秒内还在干活就认为该线程还活着
				return true; 
			}else{
				return false;
			} 
		}
		public boolean isStop(){
			return Stop;
		}
		 
		private void start(){
			try
			{	
				if(Stop){ 
					// join() blocks the caller until the old thread has left its loop, so a new
					// worker does not overlap the old one.
					if(downThread!=null&&downThread.isAlive())
						downThread.join();
					Stop=false;
					downThread = new DownThread();
					downThread.start();
				}
			}
			catch (Exception e)
			{
				Stop=true; 
				e.printStackTrace(); 
				Utils.log("error in start download thread"+e.getMessage());
			}
		}
		public void restart(){//如果下载线程没有在干活,则启动一个线程
			try
			{	
				// A live worker is reused: Stop is cleared and a worker waiting in pause() is
				// woken instead of starting a second thread.
				if(downThread!=null&&downThread.isAlive()){//线程还在运行,让它继续下载
					Stop=false;
					resume();
					return;
				}
				// Unlike start(), this does not join, since the old thread is already finished
				// when this branch is reached.
				Stop=false;
				downThread = new DownThread();
				downThread.start(); 
			}
			catch (Exception e)
			{
				Stop=true; 
				e.printStackTrace(); 
				Utils.log("error in download thread"+e.getMessage());
			}
		}
		
		public void stop(){
			//结束当前的下载线程
			Stop=true;
			downThread=null;
			DownloadService.this.stopSelf();
		}
		 
		public void resume(){
			synchronized (queueLock) {
				Pause=false;
				// notifyAll ends the 3 second wait in pause() at once, so the worker begins its
				// next pass right away.
				queueLock.notifyAll();
			}
		}
		public void pause(){
			synchronized (queueLock) {
				try {
					Pause=true;
					// wait() gives up queueLock while waiting, so resume() and loadQueue can take
					// it during the pause.
					queueLock.wait(3000); //暂停 3 秒
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	 
	
	}
	
	class DownloadReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
             // A broadcast without a cmd extra means start or continue downloading; any cmd value
             // at all means stop.
             int cmd=intent.getIntExtra("cmd", -1);
			 if(cmd==-1){
				String url=intent.getStringExtra("url");
				if(url==null){
					cacheProduct=null;
					Utils.log("download","receive start download broadcast with no url ");
				}else{
					// The url extra is optional; without it the stored cache product is cleared.
					cacheProduct=CacheProduct.getCacheProduct(appContext,url);
					Utils.log("download","receive start download broadcast with url "+url);
				}
				// Restart when work is queued but no live worker exists; otherwise only a paused
				// worker is woken.
				if (binder.isNeedRestartDownload()){
					binder.restart(); //启动下载线程
				}else{ //如果已经有线程在下载,只需要把暂停的,或者之前的等待下载的任务设置为可以下载,下载线程一直在运行
					if(binder.isPause()){//能循环的线程
						binder.resume();
					}
					Utils.log("download","receive start download broadcast,but no need start thread download");
				}
			 }else{
				 binder.stop();//先结束下载
			 }
		}
	}
	/** 通过URLConnection连接下载服务端* */
	private int downProduct(IDownloadCallback callback) {
		// Returns 1 after a full read and -1 on any exception or bad range; the range is used only
		// when startPos is not 0.
		int status = -1;
		 
		InputStream inputStream = null;
		String urlStr = callback._getUrl();
		try {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			long startPos = callback._getStartpos();
			long endPos = callback._getEndpos();
			long filesize = callback._getFilesize();
			if (startPos != 0) {
				if (startPos < 0 || startPos > filesize
						|| startPos > endPos || endPos>filesize) {
					Utils.log("下载文件的定位有问题");
					return -1;
				} else {
					// HTTP ranges include both ends, for example startPos 1000 and endPos 1999 ask
					// for 1000 bytes.
					conn.setRequestProperty("Range", "bytes=" + startPos + "-"
							+ endPos);
				}
			}
			conn.connect();
			callback._startDown(); 
			inputStream = conn.getInputStream();
			byte[] buffer = new byte[FILESIZE];
			int length = 0;
			// Ends at end of stream or when Stop is set; either way the code below runs.
			while ((length = inputStream.read(buffer)) > 0 && !Stop) {
				callback._write(buffer, 0, length);
			}
			callback._setCompleted();
			status = 1;
		} catch (Exception e) {  
			 e.printStackTrace();
			callback._setErrorInfo(e.getMessage());
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					
				}
			} catch (IOException e) {
				callback._setErrorInfo(e.getMessage());
				e.printStackTrace();
			}
		}
		return status;
	}
	private int downFile(String urlStr,IDownloadCallback callback) {
		int status = -1;
		OutputStream outputStream = null;
		InputStream inputStream =null;
		  
		try {
			// Takes the text after the last slash; with no slash lastIndexOf gives -1 and the
			// whole URL is used.
			String fileName=urlStr.substring(urlStr.lastIndexOf("/") + 1);
			fileName=C.getProductFile(AndbookApp.getAppContext(), fileName);
			FILEAdapter LOCALFILE=C._LOCALFILE(AndbookApp.getAppContext());
			URL myURL = new URL(urlStr);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			// getContentLength gives -1 when the server sends no length, and then any startPos of
			// 0 or more fails the check below and the method returns -1.
			int filesize=conn.getContentLength();
			callback._setFileSize(filesize);
			long startPos = callback._getStartpos();
			long endPos = callback._getEndpos();
			if (startPos < 0 || startPos > filesize || startPos > endPos
					|| endPos > filesize) {
				Utils.log("下载文件的定位有问题");
				return -1;
			} else {
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);
			}
			inputStream =  conn.getInputStream();
			//把输入流写入文件
			File file=LOCALFILE.createResourceFile(fileName);
			outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[FILESIZE];
			int length = 0;
			// A running total, so each callback gets the bytes written so far, not the size of the
			// latest chunk.
			int downloadsize=0;
			while ((length = inputStream.read(buffer)) > 0 && !Stop) {
				outputStream.write(buffer, 0, length);
				downloadsize+=length;
				callback._setDownSize(downloadsize);
			}
			outputStream.flush();
			
			callback._setCompleted();
			status = 1;
			
		} catch (Exception e) { 
			e.printStackTrace();
			callback._setErrorInfo(e.getMessage());
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
					outputStream =null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				  
			}
		} 
		return status;
	}
 
	private int downImage(IDownloadCallback image) {
		int status = -1;
		OutputStream outputStream = null;
		InputStream inputStream =null;
		
		String urlStr = image._getUrl();
		try {
			String fileName=urlStr.substring(urlStr.lastIndexOf("/") + 1);
			fileName=C.getImageFile(AndbookApp.getAppContext(), fileName);
			File file=new File(fileName);
			// An image file already on disk counts as success without any network call.
			if(file.exists()){
				return 1;
			}
			FILEAdapter LOCALFILE=C._LOCALFILE(AndbookApp.getAppContext());
			URL myURL = new URL(urlStr);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			int filesize=conn.getContentLength();
			image._setFileSize(filesize);
			inputStream = conn.getInputStream();
			file = LOCALFILE.createResourceFile(fileName);
			outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[FILESIZE];
			int length = 0;
			int downloadsize=0;
			while ((length = inputStream.read(buffer)) > 0 && !Stop) {
				outputStream.write(buffer, 0, length);
				downloadsize+=length;
				image._setDownSize(downloadsize);
			}
			outputStream.flush();
			image._setCompleted();
			status = 1;
		} catch (Exception e) { 
			e.printStackTrace();
			image._setErrorInfo(e.getMessage());
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				  
			}
		} 
		return status;
	}
	private int downProductFile(Context ctx,Product product) {
		int status = -1;
		OutputStream outputStream = null;
		InputStream inputStream =null;
		String filename=product.resourceurl;
		if(product.resourceurl.lastIndexOf("/")>=0){
			filename=product.resourceurl.substring(product.resourceurl.lastIndexOf("/") + 1);
		}
		filename=C.getProductFile(AndbookApp.getAppContext(), filename);
		try {
			// Ids of 0 or less skip the database check; a lookup that throws also returns -1.
			if(product.getId()>0){
				Product p= Product.getProduct(ctx, product.getId());
				if(p==null){
					Utils.log(TAG, "service------ "+product.getProductname() + " not exists ,maybe delete already ");					
					return -1;
				}
			}
		} catch (Exception e1) {
			return -1;
		}
		File file=new File(filename);
		// The download URL comes from the cache entry for the product's resource URL, not from
		// resourceurl itself.
		CacheProduct cp=CacheProduct.getCacheProduct(ctx, product.resourceurl);
		
		if(cp == null){
			Utils.log(TAG, "service----------error on download "+product.getProductname() + " with no cacheproduct ");
			return -1;
		}
		
		FILEAdapter LOCALFILE=C._LOCALFILE(AndbookApp.getAppContext());
		String urlStr = cp.getNetUrl();//download svr url
		try {
			Utils.log(TAG, "定位 url is"+urlStr);
			URL myURL = new URL(urlStr);
			URLConnection conn = myURL.openConnection();
			
			// startPos stays 0, so the Range branch below is skipped and the whole file is
			// requested.
			int startPos=0;
			int filesize = WebUtils.getUrlSize(urlStr);
			// Example: server size 5000 and checknum 4800 differ, so a local file of at least 5000
			// bytes counts as done; when they match, or the server size is 0 or less, a positive
			// checknum is the target instead.
			if(filesize>0&&filesize!=cp.getChecknum()){//服务器大小与校验大小不同
				if(file.exists()&&file.length()>=filesize){
					C.BroadCastDownloadStatus(ctx, product);
					Utils.log(TAG, "service----------download " + product.getProductname()+" all complete");
					return 1;
				}
			}else{//否则以文件校验有效大小为准
				if(file.exists()&&cp.getChecknum()>0&&file.length()>=cp.getChecknum()){
					C.BroadCastDownloadStatus(ctx, product);
					Utils.log(TAG, "service----------download " + product.getProductname()+" all complete");
					return 1;
				}
			}
			 
			product.setFilesize(filesize);
			// endPos is the index of the last byte, for example 4999 for a 5000-byte file.
			int endPos = filesize - 1;
			if (startPos != 0) {
				if (startPos < 0 || startPos > filesize || startPos > endPos
						|| endPos > filesize) {
					Utils.log(TAG, "下载文件的定位有问题");
					return -1;
				} else {
					conn.setRequestProperty("Range", "bytes=" + startPos + "-"
							+ endPos);
				}
			}
			Utils.log(TAG, "定位"+startPos+",stop is "+Stop);
			conn.connect();
			
			//把输入流写入文件
			
			file = LOCALFILE.createResourceFile(filename);
			
			outputStream = new FileOutputStream(file);
			inputStream =  conn.getInputStream();
			byte[] buffer = new byte[FILESIZE];
			int length = 0;
			int downloadsize=0; 
			while ((length = inputStream.read(buffer)) > 0 && !Stop) {
				outputStream.write(buffer, 0, length);
				downloadsize+=length;
				product.setDownsize(downloadsize);
   				// Progress is sent after every chunk, but sendMessage throttles these to one per
   				// second.
   				sendMessage(ctx, 1, product);
			} 
			outputStream.flush(); 
			product.updateDownstatus(1);
  			product.updateDownsize(downloadsize);
			 
			sendMessage(ctx, 2, product);
			Utils.log(TAG, "complete----------download " + product.getProductname() + " with "+downloadsize+" byte");
			status = 1;
			 
		} catch (Exception e) { 
			e.printStackTrace();
			sendError(ctx,"磁盘空间满或网络出现过异常...");
			// A failed transfer deletes the partial file so the next attempt starts over.
			file.delete();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				  
			}
		} 
		return status;
	}
	public void sendMessage(Context ctx, int type, Product product){
		// Only progress messages (type 1) are throttled and only they update lastSendTime; start
		// and complete messages always pass.
		long time= new Date().getTime();
		if(type==1){
			if(lastSendTime!=0){
				long differ=time-lastSendTime;
				if(differ<1*1000)//1秒才能发送下载
					return;
			}
			lastSendTime=time;
		}
		
		if (mHandler != null) {
			Message m = mHandler.obtainMessage(type);
			m.what = type;
			Bundle b = new Bundle();
			b.putLong("id", product.getId());
			b.putString("productname", product.getProductname());
			// Nothing is sent or broadcast while the file size is 0, which also keeps the rate
			// division below from dividing by zero.
			if(product.getFilesize()!=0){
				// Example: 2500 bytes of 10000 gives 2500*100/10000 = 25.
				int rate=(int)(product.getDownsize()*100/product.getFilesize());
				// Type -1 carries an empty error string instead of the rate and size fields.
				if(type==-1){
					b.putString("error", "");
				}else{
					b.putInt("rate", rate);
					b.putLong("downsize",product.getDownsize());
				}
				m.setData(b);
				
				mHandler.sendMessage(m);
			
				String t="";
				String msg=" product id  " + product.getId() + " name " + product.getProductname() + " ,rate " + rate + "%";
				switch (type) {
				case 0:t="start";
					break;
				case 2:t="complete";
					break;
				case 1:t="downloading";
					break;
				default:t= "error"; msg+=", with error is ";
					break;
				}
				Utils.logp(msg+",send message with type "+ t);
				// Every message that reaches the handler is also broadcast to other parts of the
				// app.
				C.BroadCastDownloadStatus(ctx, product);
			}	
		} 
	}
	public void sendError(Context ctx,String info){
		C.BroadCastDownloadError(ctx, info);
	}
	 
	//send all complete message
	public void showAllComplete(){
		// Message 3 is only logged by the handler.
		if (mHandler != null) {
			Message m = mHandler.obtainMessage(3);
			m.what = 3;
			mHandler.sendMessage(m);
			Utils.log("send all complete msg to httpdownloader");
			
		} 
	}

	//下载当前产品
	private int download(Context ctx) {
		// Returns -1 when the product has left the database or has no cache entry, and 1
		// otherwise, even after the network error is reported.
		int status = -1; 
		Product p=currentProduct;
		String fileName=p.resourceurl;
		if(p.resourceurl.lastIndexOf("/")>=0){
			fileName=p.resourceurl.substring(p.resourceurl.lastIndexOf("/") + 1);
		}
		fileName=C.getProductFile(AndbookApp.getAppContext(), fileName);
		
		// FileDownloader writes into the cache directory; the progress listener later moves the
		// file to the product path.
		String filedir=C._CACHE_PATH(AndbookApp.getAppContext());
		 
		try {
			if(p.getId()>0){
				Product product= Product.getProduct(ctx, p.getId());
				if(product==null){
					Utils.log(TAG, "service------ "+p.getProductname() + " not exists ,maybe delete already ");					
					return -1;
				}
			}
		} catch (Exception e1) {
			return -1;
		}
		File saveDir=new File(filedir);
		CacheProduct cp=CacheProduct.getCacheProduct(ctx, p.resourceurl);
		
		if(cp == null){
			Utils.log(TAG, "service----------error on download "+p.getProductname() + " with no cacheproduct ");
			return -1;
		} 
		String path = cp.getNetUrl();//download svr url
		try {
			FileDownloader loader = new FileDownloader(getApplicationContext(), path,
			saveDir, threadNum);
			//使用真实的下载大小
			p.setFilesize(loader.getFileSize());
			//开始下载,进度通过downloadProgressListener回调
			loader.download(downloadProgressListener);
			
		} catch (Exception e) {  
			e.printStackTrace();
			sendError(appContext,"网络异常,可稍后尝试重下...");
		}
		status = 1;
		return status;
	}
	//转换成最终文件名
	public void renameToProductFile(Product product){
		// The temporary name is the cache directory plus the URL's last path part, matching where
		// FileDownloader saved the file.
		String fileName=product.resourceurl;
		if(product.resourceurl.lastIndexOf("/")>=0){
			fileName=product.resourceurl.substring(product.resourceurl.lastIndexOf("/") + 1);
		}
		String filedir=C._CACHE_PATH(AndbookApp.getAppContext());
		String tmpName=filedir+ File.separator+ fileName;
		fileName=C.getProductFile(AndbookApp.getAppContext(), fileName);
		 
		File f=new File(tmpName);
		
		  // renameTo returns false instead of throwing, so a failed move is only printed here; the
		  // listener then checks the target exists.
		  if(f.renameTo(new File(fileName)))
		   {
		       System.out.println("File is moved successful!");
		   }
		   else
		   {
		       System.out.println("File is moved fail!");
		   }
	}

	private boolean isProductFileExists(Product product){
		String fileName=product.resourceurl;
		if(product.resourceurl.lastIndexOf("/")>=0){
			fileName=product.resourceurl.substring(product.resourceurl.lastIndexOf("/") + 1);
		}
		// Builds the same final path as renameToProductFile, so it confirms whether that move took
		// effect.
		return new File(C.getProductFile(AndbookApp.getAppContext(), fileName)).exists();
	}

    DownloadProgressListener downloadProgressListener=new DownloadProgressListener() {
		
		// size is the total bytes so far; for a 10000-byte file, 4096 sends progress and 10000
		// moves the file, marks it downloaded and sends the complete message.
		public void onDownloadSize(int size) {
			currentProduct.setDownsize(size);
			if(size>=currentProduct.getFilesize()){
				renameToProductFile(currentProduct);
				// When the move did not produce the final file, an error is broadcast and the
				// product is not marked downloaded.
				if(!isProductFileExists(currentProduct)){
					sendError(appContext,"文件保存失败,可稍后尝试重下...");
					return;
				}
				currentProduct.updateDownstatus(1);
				sendMessage(appContext, 2, currentProduct);
			}else{
				sendMessage(appContext, 1, currentProduct);
			}
		}
	};
   
	 
}
