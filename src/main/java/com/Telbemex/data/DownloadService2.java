/*
 * Runs one background thread that downloads queued products to local files. Start commands, a
 * broadcast receiver and the bound binder drive that thread. On each pass the thread reloads the
 * queue and sends every product that isn't paused and hasn't reached its error limit through
 * downProductFile. When the queue is empty it waits on queueLock for up to three seconds, then
 * loops again until Stop is set. Stop, Pause and the queue are shared between the thread, the
 * receiver and binder callers. The download loops check Stop between 4096-byte chunks and post
 * progress Messages to mHandler, which draws notifications under one NOTIFY_ID. onCreate must run
 * first, because it loads the queue that the binder methods dereference.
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

public class DownloadService2 extends Service {
	/**
	 * Read buffer size, in bytes, for every download loop in this class.
	 */
	private static final int FILESIZE = 4096;

	/**
	 * True means no download thread should be running, and it starts true so the first start()
	 * spawns one. It is volatile because the binder, the receiver and onDestroy set it from other
	 * threads, and each chunk loop reads it to stop mid-file.
	 */
	private volatile boolean Stop = true;
	/**
	 * Set by pause() and cleared only by resume(), both under queueLock; the receiver reads it
	 * through isPause() to decide whether to wake the thread.
	 */
	private boolean Pause = false;

	private CacheProduct m_cp = null;

	private final int MAX_ERROR_TIMES = 10;

	/**
	 * The current download thread; start() joins a live one before replacing it, so two
	 * DownThreads do not run at once through that path.
	 */
	private Thread t_DownProduct = null;

	/**
	 * Replaced as a whole list by loadQueue under queueLock. The binder and the thread read it
	 * without the lock, so a reader sees either the old list or the new one.
	 */
	private List<Product> DOWNLOAD_QUEUE = null;
	/**
	 * Monitor for reloading the queue; pause() waits on it and resume() notifies it.
	 */
	private final Object queueLock = new Object();

	private DownloadReceiver receiver;

	private Notification mNotification = null;
	private NotificationManager mNotificationManager;
	private static final int NOTIFY_ID = 1130;

	private DownloadBinder binder = new DownloadBinder();
	/**
	 * Holds the wall-clock millisecond time of the thread's latest loop pass, used as a heartbeat;
	 * 0 means no pass has run yet.
	 */
	private long downThreadCount = 0;
	private Context _CTX = null;
	private String TAG = "download";

	public class DownloadBinder extends Binder {

		public boolean isIdle() {
			return DOWNLOAD_QUEUE.isEmpty();
		}

		public boolean isPause() {
			return Pause;
		}

		/**
		 * Example: with two queued products, Stop false and the last heartbeat 5 s ago, this
		 * returns true. The heartbeat is refreshed only at the top of each pass, so one long
		 * download also yields true after 3 s; restart() then finds the thread alive and only
		 * wakes it.
		 */
		public boolean isNeedRestartDownload() {
			return !DOWNLOAD_QUEUE.isEmpty()
					&& (Stop || !isAlive());
		}

		/**
		 * Alive means a heartbeat was recorded less than 3000 ms ago.
		 */
		public boolean isAlive() {
			long currenttime = System.currentTimeMillis();
			return downThreadCount != 0
					&& (currenttime - downThreadCount) < 3 * 1000;
		}

		public boolean isStop() {
			return Stop;
		}

		/**
		 * Acts only while stopped, and first waits for any old thread to end. If starting throws,
		 * Stop is set back to true so a later start() can try again.
		 */
		private void start() {
			try {
				if (Stop) {
					if (t_DownProduct != null && t_DownProduct.isAlive())
						t_DownProduct.join();
					Stop = false;
					t_DownProduct = new DownThread();
					t_DownProduct.start();
				}
			} catch (Exception ex) {
				Stop = true;
				ex.printStackTrace();
				Utils.log("error in start download thread" + ex.getMessage());
			}
		}

		/**
		 * Unlike start(), this neither checks Stop nor joins. A live thread is kept and woken;
		 * otherwise a fresh thread is spawned.
		 */
		public void restart() {
			try {
				if (t_DownProduct != null && t_DownProduct.isAlive()) {
					// 线程还在运行,让它继续下载
					Stop = false;
					resume();
					return;
				}
				Stop = false;
				t_DownProduct = new DownThread();
				t_DownProduct.start();
			} catch (Exception ex) {
				Stop = true;
				ex.printStackTrace();
				Utils.log("error in download thread" + ex.getMessage());
			}
		}

		/**
		 * Setting Stop ends the chunk loops after the current read and ends the outer loop after
		 * its pass. The thread is not joined, and stopSelf leads to onDestroy, which calls stop()
		 * again.
		 */
		public void stop() {
			Stop = true;
			t_DownProduct = null;
			stopSelf();
		}

		public void resume() {
			synchronized (queueLock) {
				Pause = false;
				queueLock.notifyAll();
			}
		}

		/**
		 * Called by the download thread itself when the queue is empty. wait releases queueLock so
		 * resume() can get it. The 3 s timeout makes the loop poll the store even when nobody
		 * calls resume(), and Pause stays true after a timeout until resume() clears it.
		 */
		public void pause() {
			synchronized (queueLock) {
				try {
					Pause = true;
					queueLock.wait(3 * 1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MY", "Service onCreate in onStartCommand");
		// The thread is started only when none is flagged as running, so repeated start commands
		// don't spawn extra threads.
		if (binder.isStop())
			binder.start();
		// START_NOT_STICKY不需要重建客户端
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MY", "Httpdownload Service onCreate");
		this._CTX = getApplicationContext();
		receiver = new DownloadReceiver();
		// The queue must be filled here, before any binder method or broadcast reads it.
		DOWNLOAD_QUEUE = C._DB(_CTX).getDownloadingProducts();

		// 注册下载广播
		IntentFilter filter = new IntentFilter();
		// Senders use this action with an optional "url" extra, and with an optional int "cmd"
		// extra to stop.
		filter.addAction("android.intent.action.ANDBOOK_NEW_DOWNLOAD");
		// From API 33 on, only broadcasts from this app reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
		// 初始化NotificationManager
		mNotificationManager = (NotificationManager) _CTX
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// The receiver is dropped before stopping, so a late broadcast can't call restart() during
		// teardown.
		unregisterReceiver(receiver);
		binder.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	private void loadQueue() {
		synchronized (queueLock) {
			 DOWNLOAD_QUEUE = CacheProduct.getDownloadingProducts(_CTX);
		}
	}

	class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "cmd" (-1) means a start or resume request; any other value stops the
			// service.
			int cmd = intent.getIntExtra("cmd", -1);
			if (cmd == -1) {

				String url = intent.getStringExtra("url");
				if (url == null) {
					m_cp = null;
					Utils.log("download", "receive start download broadcast with no url ");
				} else {
					m_cp = CacheProduct.getCacheProduct(_CTX, url);
					Utils.log("download", "receive start download broadcast with url " + url);
				}

				// A restart happens only for queued work whose thread is stopped or silent for 3
				// s. Otherwise a paused thread is just woken from its wait.
				if (binder.isNeedRestartDownload())
					binder.restart();
				else {
					if (binder.isPause()) {
						binder.resume();
					}
					Utils.log("download", "receive start download broadcast,but no need start thread download");
				}
			} else {
				binder.stop();
			}
		}
	}

	class DownThread extends Thread {
		@Override
		public void run() {
			do {
				// Heartbeat read by isAlive(); it is updated once per pass, not per chunk.
				downThreadCount = System.currentTimeMillis();
				Product.getDataversion(_CTX);
				Utils.log(TAG, "download thread heart beat at " + downThreadCount);
				loadQueue();
				Utils.log("download queue len " + DOWNLOAD_QUEUE.size());
				// Stop is checked before each product, so stopping ends the pass after the current
				// file.
				for (int i = 0; i < DOWNLOAD_QUEUE.size() && !Stop; i++) {
					try {
						Product p = DOWNLOAD_QUEUE.get(i);
						// Products at their error limit are skipped but stay in the queue.
						if (p.isReachMaxErrorTimes()) {
							continue;
						}
						boolean isPause = false;
						// A null tag fails on unboxing and a non-Boolean tag fails on the cast;
						// both land in the catch.
						try {
							isPause = (Boolean) p.getTag();
						} catch (Exception ex) {
							// 没有暂停标记时按未暂停处理
						}

						if (!isPause) {
							// 判断是否空间已满
							IO.isFull(_CTX, p);
							// Returns 1 when the file is downloaded or already complete, and -1
							// otherwise; a failed product is simply left for the next pass.
							int fileSize = downProductFile(_CTX, p);
							if (fileSize != 1)
								continue;
							Utils.log("complete product " + p.getProductname() + " completed");
						}
					} catch (Exception ex) {
						// Any unexpected exception stops the thread: the for loop and the do-while
						// both exit on Stop.
						ex.printStackTrace();
						Stop = true;
					}
				}

				// Records whether this pass had work, so the all-complete signal fires only when
				// the queue goes from non-empty to empty. Example: 2 items this pass and 0 after
				// the reload gives one signal, while an idle empty queue gives none.
				boolean isDownload = false;
				if (!DOWNLOAD_QUEUE.isEmpty())
					isDownload = true;

				// 获取最新的
				loadQueue();
				// 如果没有需要下载的项目，暂停等待
				if (DOWNLOAD_QUEUE.isEmpty()) {
					if (isDownload)
						showAllComplete();

					// Returns after resume() or after 3 s, and the do-while then reloads the
					// queue.
					binder.pause();
				}

			} while (!Stop);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void downAppStatus(Context ctx) {
		// The loop breaks at the first entry with state 0, so count ends as 0 or 1. Example:
		// states [1, 0, 0] give count 1, which sends message 2200 and one answer broadcast.
		ArrayList<News> s = News.getNetworkStatus(ctx);
		int count = 0;
		for (int i = 0; i < s.size(); i++) {
			News n = s.get(i);
			if (n.getState() == 0) {
				count++;
				break;
			}
		}
		if (count > 0) {
			mHandler.sendEmptyMessage(2200);
			C.BroadCastAnswerStatus(ctx, count);
		}

		// count is reused for the number returned by retrieveNews; any positive value posts 2201
		// and broadcasts it.
		count = News.retrieveNews(ctx);
		if (count > 0) {
			mHandler.sendEmptyMessage(2201);
			C.BroadCastNewStatus(ctx, count);
		}
	}

	/**
	 * Streams a URL into the callback. A Range header is sent only when resuming (startPos != 0),
	 * and only after checking 0 <= startPos <= endPos <= filesize. Example: start 1000, end 4999,
	 * size 5000 sends "bytes=1000-4999"; start 6000 returns -1.
	 */
	private int downProduct(IDownloadCallback p) {
		URL myURL = null;
		URLConnection conn = null;
		InputStream inputStream = null;
		String urlStr = p._getUrl();
		try {
			myURL = new URL(urlStr);
			conn = myURL.openConnection();
			long startPos = p._getStartpos();
			long endPos = p._getEndpos();
			long filesize = p._getFilesize();
			if (startPos != 0) {
				if (startPos < 0 || startPos > filesize || startPos > endPos
						|| endPos > filesize) {
					Utils.log("下载文件的定位有问题");
					return -1;
				} else
					conn.setRequestProperty("Range", "bytes=" + startPos + "-"
							+ endPos);
			}
			conn.connect();
			p._startDown();
			inputStream = conn.getInputStream();
			byte[] buffer = new byte[FILESIZE];
			int length;
			while ((length = inputStream.read(buffer)) > 0) {
				if (Stop) {
					break;
				}
				p._write(buffer, 0, length);
			}
			p._setCompleted();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			p._setErrorInfo(ex.getMessage());
			return -1;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					p._setErrorInfo(ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * down load file for product
	 * 
	 * @param url
	 */
	private int downFile(String url, IDownloadCallback down) {
		URL myURL = null;
		URLConnection conn = null;
		InputStream inputStream = null;
		OutputStream fileOut = null;
		File cacheFile;

		try {
			String tmpPath, urlStr;
			urlStr = url;

			// The local name is the text after the last "/"; with no "/" lastIndexOf gives -1, so
			// the whole string is used.
			tmpPath = C.getProductFile(AndbookApp.getAppContext(),
					urlStr.substring(urlStr.lastIndexOf("/") + 1));
			FILEAdapter LOCALFILE = C._LOCALFILE(AndbookApp.getAppContext());
			myURL = new URL(urlStr);
			conn = myURL.openConnection();
			// The size comes from a separate request through WebUtils, not from this connection.
			int filesize = WebUtils.getUrlSize(urlStr);
			down._setFileSize(filesize);

			long startPos = down._getStartpos();
			long endPos = down._getEndpos();

			// Unlike downProduct, the range check and header apply even at startPos 0. Example:
			// start 0 and end 4999 on a 5000-byte file sends "bytes=0-4999".
			if (startPos < 0 || startPos > filesize || startPos > endPos
					|| endPos > filesize) {
				Utils.log("下载文件的定位有问题");
				return -1;
			} else
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);


			inputStream = conn.getInputStream();
			// file stream
			cacheFile = LOCALFILE.createResourceFile(tmpPath);
			// new FileOutputStream truncates the file, so writing always begins at its first byte.
			fileOut = new FileOutputStream(cacheFile);

			byte[] buffer = new byte[FILESIZE];
			int length;
			int downloadsize = 0;
			while ((length = inputStream.read(buffer)) > 0) {
				if (Stop)
					break;

				fileOut.write(buffer, 0, length);
				downloadsize += length;
				// The callback receives the running total, not the chunk size.
				down._setDownSize(downloadsize);
			}
			fileOut.flush();
			down._setCompleted();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			down._setErrorInfo(ex.getMessage());
			return -1;
		} finally {
			try {
				// Close the Streams
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException i) {
				i.printStackTrace();
			}
		}
	}

	private int downImage(IDownloadCallback image) {
		URL myURL = null;
		URLConnection conn = null;
		InputStream inputStream = null;
		OutputStream fileOut = null;
		File cacheFile;
		String tmpPath, urlStr;
		urlStr = image._getUrl();
		try {
			tmpPath = C.getImageFile(AndbookApp.getAppContext(),
					urlStr.substring(urlStr.lastIndexOf("/") + 1));
			File f = new File(tmpPath);
			// 如果图片存在就不下载
			if (f.exists()) {
				return 1;
			}

			FILEAdapter LOCALFILE = C._LOCALFILE(AndbookApp.getAppContext());
			myURL = new URL(urlStr);
			conn = myURL.openConnection();
			conn.connect();
			// The standard connection returns -1 here when the server gives no length.
			int filesize = conn.getContentLength();
			image._setFileSize(filesize);

			inputStream = conn.getInputStream();
			// file stream
			cacheFile = LOCALFILE.createResourceFile(tmpPath);
			fileOut = new FileOutputStream(cacheFile);

			byte[] buffer = new byte[FILESIZE];
			int length;
			int downloadsize = 0;
			while ((length = inputStream.read(buffer)) > 0) {
				if (Stop)
					break;
				fileOut.write(buffer, 0, length);
				downloadsize += length;
				image._setDownSize(downloadsize);
			}
			fileOut.flush();
			image._setCompleted();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			image._setErrorInfo(ex.getMessage());
			return -1;
		} finally {
			try {
				// Close the Streams
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException i) {
				i.printStackTrace();
			}
		}
	}

	private int downProductFile(Context ctx, Product p) {
		URL myURL = null;
		URLConnection conn = null;
		InputStream inputStream = null;
		OutputStream fileOut = null;
		File cacheFile;
		String urlStr, fileName;
		fileName = p.resourceurl;
		// Without a "/", the whole resourceurl is used as the file name.
		int c = p.resourceurl.lastIndexOf("/");
		if (c >= 0)
			fileName = p.resourceurl.substring(p.resourceurl.lastIndexOf("/") + 1);
		fileName = C.getProductFile(AndbookApp.getAppContext(),
				fileName);
		Product dbp = null;
		try {
			// Only products with a positive id are checked against the database. A product deleted
			// from it, or a failed lookup, ends the attempt with -1.
			if (p.getId() > 0) {
				dbp = Product.getProduct(ctx, p.getId());
				if (dbp == null) {
					Utils.log(TAG, "service------ " + p.getProductname()
							+ " not exists ,maybe delete already ");
					return -1;
				}
			}
		} catch (Exception ex) {
			return -1;
		}
		FILEAdapter LOCALFILE = C._LOCALFILE(AndbookApp.getAppContext());
		// The network URL comes from the cache entry keyed by resourceurl, not from the product.
		CacheProduct cp = CacheProduct.getCacheProduct(ctx, p.resourceurl);
		if (cp == null) {
			Utils.log(TAG, "service----------error on download "
					+ p.getProductname() + " with no cacheproduct ");
			return -1;
		} else
			urlStr = cp.getNetUrl();

		try {
			File f = new File(fileName);
			// 如果同名的是目录则先删除
			if (f.isDirectory())
				deleteDirectory(fileName);
			cacheFile = LOCALFILE.createResourceFile(fileName);
			Utils.log(TAG, "定位 url is" + urlStr);
			myURL = new URL(urlStr);
			conn = myURL.openConnection();
			int startPos = 0;
			int filesize = WebUtils.getUrlSize(urlStr);
			// Example: the server reports 5000 and checknum is 4800, so the server size rules and
			// a local file of 5000 or more counts as complete without a request. If the server
			// size is unknown (<= 0) or equals checknum, checknum rules instead, and a checknum of
			// 0 never skips.
			if (filesize > 0 && filesize != cp.getChecknum()) {
				if (cacheFile.exists() && cacheFile.length() >= filesize) {
					// 当已经下载了的文件大小>=文件的实际大小的时候，不再重复下载，并且广播下载状态
					C.BroadCastDownloadStatus(ctx, p);
					Utils.log(TAG, "service----------download "
							+ p.getProductname() + " all complete");
					return 1;
				}
			} else {
				if (cacheFile.exists()) {
					if (cp.getChecknum() > 0 && cacheFile.length() >= cp.getChecknum()) {
						C.BroadCastDownloadStatus(ctx, p);
						Utils.log(TAG, "service----------download "
								+ p.getProductname() + " all complete");
						return 1;
					}
				}
			}
			// This can store a non-positive size when the server size is unknown; sendMessage then
			// reports rate 0.
			p.setFilesize(filesize);
			int endPos = filesize - 1;

			if (startPos != 0) {
				if (startPos < 0 || startPos > filesize || startPos > endPos
						|| endPos > filesize) {
					Utils.log(TAG, "下载文件的定位有问题");
					return -1;
				} else
					conn.setRequestProperty("Range", "bytes=" + startPos + "-"
							+ endPos);
			}

			Utils.log(TAG, "定位" + startPos + ",stop is " + Stop);
			conn.connect();
			// The stream truncates any partial file, so an incomplete earlier attempt is
			// downloaded again from byte 0.
			fileOut = new FileOutputStream(cacheFile);

			inputStream = conn.getInputStream();
			byte[] buffer = new byte[FILESIZE];
			int length;
			int downloadsize = 0;
			while ((length = inputStream.read(buffer)) > 0) {
				if (Stop) {
					break;
				}
				fileOut.write(buffer, 0, length);
				downloadsize += length;
				p.setDownsize(downloadsize);
				// Progress messages are throttled inside sendMessage, so most calls here return
				// early.
				sendMessage(ctx, 1, p);
			}
			// A stopped download returns before the status update, so the product stays queued and
			// the partial file is replaced next time.
			if (Stop)
				return -1;
			fileOut.flush();

			// The status and size are saved only after the whole stream has been read.
			p.updateDownstatus(1);
			p.updateDownsize(downloadsize);
			sendMessage(ctx, 2, p);
			
			Utils.log(TAG, "complete----------download " + p.getProductname() + " with " + downloadsize
					+ " byte");
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Every failure, network or disk, gets the same broadcast text, which says the disk is
			// full or the network failed.
			sendError(ctx, "磁盘空间满或网络出现过异常...");
			return -1;
		} finally {
			try {
				// Close the Streams
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException i) {
				i.printStackTrace();
			}
		}
	}

	/**
	 * Deletes files first, then subdirectories recursively, and stops at the first delete that
	 * fails. It returns false when the path is missing, is not a directory, or any delete fails.
	 */
	public boolean deleteDirectory(String dir) {
		// 如果dir不以文件分隔符结尾，自动添加文件分隔符
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		File dirFile = new File(dir);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
			System.out.println("删除目录失败" + dir + "目录不存在！");
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = files[i].delete();
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag) {
			System.out.println("删除目录失败");
			return false;
		}
		// 删除当前目录
		if (dirFile.delete()) {
			System.out.println("删除目录" + dir + "成功！");
			return true;
		} else {
			System.out.println("删除目录" + dir + "失败！");
			return false;
		}
	}

	/**
	 * Sends what=3, which the handler only logs.
	 */
	public void showAllComplete() {
		if (mHandler != null) {
			Message m = mHandler.obtainMessage(3);
			m.what = 3;
			mHandler.sendMessage(m);
			Utils.log("send all complete msg to httpdownloader");
		}
	}

	/**
	 * Throttle timestamp for progress messages, shared by all products.
	 */
	long lasttime = 0;

	/**
	 * Only type 1 is throttled. Example: progress at 0 s is sent and sets lasttime, progress at
	 * 1.5 s is dropped, and progress at 2.1 s is sent. Each sent message also broadcasts the
	 * download status.
	 */
	public void sendMessage(Context ctx, int type, Product p) {
		long time = (new Date()).getTime();
		// 下载中的进度消息最多每2秒发送一次
		if (type == 1) {
			if (lasttime == 0)
				lasttime = time;
			else if ((time - lasttime) < 2 * 1000)
				return;
			else
				lasttime = time;
		}

		if (mHandler != null) {
			Message m = mHandler.obtainMessage(type);
			m.what = type;
			Bundle b = new Bundle();
			b.putLong("id", p.getId());
			b.putString("productname", p.getProductname());
			// Example: 2500 of 5000 bytes gives rate 50; an unknown or zero size gives 0 and
			// avoids dividing by zero.
			int rate = p.getFilesize() > 0 ? (int) (p.getDownsize() * 100 / p.getFilesize()) : 0;
			// Type -1 carries an empty error string instead of rate and size.
			if (type == -1) {
				b.putString("error", "");
			} else {
				b.putInt("rate", rate);
				b.putLong("downsize", p.getDownsize());
			}
			m.setData(b);
			mHandler.sendMessage(m);
			String msg = " product id  " + p.getId() + " name " + p.getProductname()
					+ " ,rate " + rate + "%";
			String typename;
			switch (type) {
				case 0:
					typename = "start";
					break;
				case 1:
					typename = "downloading";
					break;
				case 2:
					typename = "complete";
					break;
				default:
					typename = "error";
					msg += ", with error is ";
					break;

			}
			Utils.logp(msg + ",send message with type " + typename);
			C.BroadCastDownloadStatus(ctx, p);
		}
	}

	public void sendError(Context ctx, String info) {
		C.BroadCastDownloadError(ctx, info);
	}

	/**
	 * Built without a Looper, so it binds to the looper of the thread that creates the service,
	 * and the notification work below runs there rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {
		int rate = 0;
		RemoteViews contentView;
		PendingIntent contentIntent;

		// Builds a fresh notification for each message and posts it under the shared NOTIFY_ID,
		// replacing the previous one. Nothing is posted when the product is no longer in the
		// database.
		void showProgress(Message m) {
			String productname = m.getData().getString("productname");
			int rate = m.getData().getInt("rate");
			long id = m.getData().getLong("id");

			Product p = C._DB(_CTX).getProduct(id);
			if (p != null) {
				mNotification = new Notification();
				mNotification.icon = R.drawable.ic_launcher;
				mNotification.tickerText = "andisk教学盘:" + productname;
				mNotification.defaults |= Notification.DEFAULT_LIGHTS;
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				// 更新状态
				contentView = new RemoteViews(AndbookApp.getAppContext().getPackageName(),
						R.layout.download_notification);

				contentView.setTextViewText(R.id.fileName, productname + " " + rate + "%");

				// Example: rate 37 shows "37%" and a bar at 37 of 100; any rate of 100 or more
				// shows as 100.
				if (rate < 100) {
					contentView.setTextViewText(R.id.rate, rate + "%");
					contentView.setProgressBar(R.id.progress, 100, rate, false);
				} else {
					contentView.setTextViewText(R.id.rate, "100%");
					contentView.setProgressBar(R.id.progress, 100, 100, false);
				}
				mNotification.contentView = contentView;
				if (mNotificationManager == null) {
					mNotificationManager = (NotificationManager) _CTX
							.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				Utils.log("notificatiton with rate " + rate + " productname " + productname);
			}

		};

		@Override
		public void handleMessage(Message m) {
			// 1 comes from progress and 2 from completion in downProductFile, 3 from
			// showAllComplete, and 2200 and 2201 from downAppStatus.
			switch (m.what) {
				case 0:
					showStartNotification(m);
					Utils.log("down start for product id is  " + m.getData().getLong("id"));
					break;
				case 1:
					showProgress(m);
					Utils.log("downloading product id is  " + m.getData().getLong("id") + " rate is " + rate + "%");
					break;
				case 2:
					showCompleteNotification(m);
					Utils.log("down complete for product id is  " + m.getData().getLong("id"));
					break;
				case 3:
					Utils.log("down all complete  ");
					break;
				case 2200:
					showAnswerStatusNotification(m);
					Utils.log("down complete for product id is  " + m.getData().getLong("id"));
					break;
				case 2201:
					showNewsStatusNotification(m);
					Utils.log("down complete for product id is  " + m.getData().getLong("id"));
					break;
			}
		}

		// Uses the same NOTIFY_ID, so this replaces any download notification. flags is assigned
		// rather than combined, leaving only auto-cancel, and a tap opens the activity for the
		// NEWS action.
		void showNewsStatusNotification(Message m) {
			mNotification = new Notification();
			mNotification.icon = R.drawable.ic_launcher;
			mNotification.tickerText = "您有新的消息请查收";
			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;

			// 更新状态
			contentView = new RemoteViews(_CTX.getPackageName(), R.layout.download_notification);

			contentView.setTextViewText(R.id.fileName, " 您有新的消息");
			contentView.setViewVisibility(R.id.progress, View.INVISIBLE);
			mNotification.contentView = contentView;
			// 定义Intent和PendingIntent
			Intent mIntent = new Intent("android.intent.action.NEWS");
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			contentIntent = PendingIntent.getActivity(_CTX, 0, mIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) _CTX
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNotificationManager.notify(NOTIFY_ID, mNotification);
		};

		// Same layout and id as the news notification; a tap opens the activity for the ANSWER
		// action.
		void showAnswerStatusNotification(Message m) {
			mNotification = new Notification();
			mNotification.icon = R.drawable.ic_launcher;
			mNotification.tickerText = "您有新的作业请查收";

			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;

			// 更新状态
			contentView = new RemoteViews(_CTX.getPackageName(), R.layout.download_notification);

			contentView.setTextViewText(R.id.fileName, " 您有新的作业");
			contentView.setViewVisibility(R.id.progress, View.INVISIBLE);

			mNotification.contentView = contentView;
			// 定义Intent和PendingIntent
			Intent mIntent = new Intent("android.intent.action.ANSWER");
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			contentIntent = PendingIntent.getActivity(_CTX, 0, mIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) _CTX
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNotificationManager.notify(NOTIFY_ID, mNotification);
		};

		void showStartNotification(Message m) {
			String productname = m.getData().getString("productname");
			long id = m.getData().getLong("id");
			Product p = C._DB(AndbookApp.getAppContext()).getProduct(id);
			int rate = m.getData().getInt("rate");
			if (p != null) {
				mNotification = new Notification();
				mNotification.icon = R.drawable.ic_launcher;
				mNotification.tickerText = "andisk download " + productname;
				mNotification.defaults |= Notification.DEFAULT_LIGHTS;

				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				// 更新状态
				contentView = new RemoteViews(AndbookApp.getAppContext().getPackageName(),
						R.layout.download_notification);
				contentView.setTextViewText(R.id.fileName, productname + " "
						+ rate + "%");
				contentView.setTextViewText(R.id.rate, rate + "%");
				contentView.setProgressBar(R.id.progress, 100, rate, false);

				mNotification.contentView = contentView;
				if (mNotificationManager == null) {
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
			}
		};

		// Shows the completion text with the progress bar hidden, and only for products still in
		// the database.
		void showCompleteNotification(Message m) {
			String productname = m.getData().getString("productname");
			long id = m.getData().getLong("id");
			Product p = C._DB(_CTX).getProduct(id);

			if (p != null) {
				mNotification = new Notification();
				mNotification.icon = R.drawable.ic_launcher;
				mNotification.tickerText = "andisk教学盘:" + productname + "下载完成";

				mNotification.defaults |= Notification.DEFAULT_SOUND;
				mNotification.defaults |= Notification.DEFAULT_VIBRATE;
				mNotification.defaults |= Notification.DEFAULT_LIGHTS;

				mNotification.flags = Notification.FLAG_AUTO_CANCEL;

				// 更新状态
				contentView = new RemoteViews(_CTX.getPackageName(),
						R.layout.download_notification);
				contentView.setTextViewText(R.id.fileName, productname + " 下载完成");
				contentView.setViewVisibility(R.id.progress, View.INVISIBLE);
				mNotification.contentView = contentView;

				if (mNotificationManager == null) {
					mNotificationManager = (NotificationManager) _CTX
							.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
			}
		};

		void showAllCompleteNotification() {
			mNotification = new Notification();
			mNotification.icon = R.drawable.ic_launcher;
			mNotification.tickerText = "andisk教学盘下载完成";
			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

			// 更新状态
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) _CTX
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			// The cancel right after notify on the same id leaves no notification under NOTIFY_ID.
			mNotificationManager.notify(NOTIFY_ID, mNotification);
			mNotificationManager.cancel(NOTIFY_ID);

		};

	};
}
