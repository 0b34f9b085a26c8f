/*
 * An Android activity that opens the document named by the launching intent's data URI and shows
 * it in a page-flip view. onCreate picks a page factory and adapter from the file extension: txt
 * or text, pdf, or HTML for anything else. onPostCreate shows a progress dialog, starts a
 * once-per-second timeout check on mHandler, and runs pagefactory.openbook on a background thread
 * with mHandler. mHandler treats codes 1100 to 1102 as progress, attaching or refreshing the
 * adapter. A timeout or an unknown code starts a background re-download and closes the activity.
 * Favorites and the recent page are written to the signed-in User when present and always to
 * ViewerPreferences.
 */
package com.Telbemex.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.Telbemex.book.adapter.HtmlAdapter;
import com.Telbemex.book.adapter.PdfAdapter;
import com.Telbemex.book.adapter.TextAdapter;
import com.Telbemex.book.flipview.FlipViewController;
import com.Telbemex.book.pagefactory.HtmlPageFactory;
import com.Telbemex.book.pagefactory.PageFactory;
import com.Telbemex.book.pagefactory.PdfPageFactory;
import com.Telbemex.book.pagefactory.TxtPageFactory;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.dralaren.document.GoToPageDialog;
import com.dralaren.document.gotoPageInterface;
import com.dralaren.document.outline_list_activity;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 类似翻书效果，使用java 代码
 * 
 */
public class FlipBook extends Activity implements gotoPageInterface {
	/**
	 * Item ids passed to menu.add and matched again in onOptionsItemSelected.
	 */
	private static final int MENU_EXIT = 0;

	/**
	 * Number of 1105 ticks, one per second, the progress dialog may stay up before the load is
	 * abandoned, so about 200 seconds.
	 */
	private static final int TIME_OUT = 200;
	private static final int MENU_GOTO = 1;
	private static final int MENU_FAVORITE = 2;
	private static final int MENU_OUTLINE = 3;

	/**
	 * Ids for showDialog, turned into dialogs by onCreateDialog.
	 */
	private static final int DIALOG_GOTO = 0;
	private static final int DIALOG_OUTLINE = 1;
	protected FlipViewController mPageView;
	public int mWidth, mHeight;
	private Toast pageNumberToast;

	public ViewerPreferences viewerPreferences;
	private User andUser = null;
	/**
	 * Count of consecutive 1105 ticks seen while pd was showing; reset to 0 on any tick where the
	 * dialog is gone.
	 */
	private int times = 0;
	public static final Boolean LOCK_PAGE = false;
	PageFactory pagefactory;
	public CustomProgressDialog pd;
	
	/**
	 * Created at most once per activity instance, so a second onPostCreate call does not start a
	 * second load.
	 */
	private Thread t_loadpage = null;
	

	private BaseAdapter mAdapter;

	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {

			if (!Thread.currentThread().isInterrupted()) {

				switch (msg.what) {
				// The first progress message attaches the adapter to the flip view; later ones
				// only refresh it. Dismissing pd here also makes the next 1105 tick reset times.
				case 1100:// 还在加载page
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					Log.d("pd", "no-MSG_LOAD");

					if (mPageView != null && mPageView.getAdapter() == null) {
						mPageView.setAdapter(mAdapter);
					} else if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}

					
					break;
				case 1101:// page加载完成
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_READY");
					}
					Log.d("pd", "no-MSG_READY");
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					
					break;
				case 1102:// page加载完成
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_FINISHED");
					}
					Log.d("pd", "no-MSG_FINISHED");
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}

					break;
				// This tick re-posts itself every second for the life of the activity. Only the
				// timeout path below and onDestroy's removeMessages(1105) stop it.
				case 1105:// 加载超时检测
					if (pd != null) {
						times++;
						if (times > TIME_OUT) {
							if (pd != null) {
								pd.dismiss();
								pd = null;
								Log.d("pd", "MSG_TIMEOUT");
								Toast.makeText(FlipBook.this, "网络或者文件问题，打开超时退出",
										Toast.LENGTH_SHORT).show();
								// 通知后台 在file目录下继续下载该文件
								download(mUri);
								FlipBook.this.finish();
							}
							// Returning skips the re-post at the end of the case, which ends the
							// timeout loop.
							return;
						}
					} else {
						times = 0;
					}
					sendEmptyMessageDelayed(1105, 1000);// 1秒
					break;
				// Any code other than 1100, 1101, 1102 or 1105 is treated as a failure to open the
				// file.
				default:
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG default error");
					}
					Log.d("pd", "no-MSG default error");
					// 无法打开文件，磁盘空间不够或者文件已经被删除
					Toast.makeText(FlipBook.this, "磁盘空间不够或文件已被删除，请重启后打开",
							Toast.LENGTH_SHORT).show();
					// 通知后台 在file目录下继续下载该文件
					download(mUri);
					FlipBook.this.finish();
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
		// The display size becomes the page size given to the factory, so it must be read before
		// setPageFactory runs.
		Display display = getWindowManager().getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();

		mPageView = new FlipViewController(this, 1);
		mPageView.setAnimationBitmapFormat(Bitmap.Config.RGB_565);
		viewerPreferences = new ViewerPreferences(this);

		AndbookApp app = (AndbookApp) getApplicationContext();
		andUser = app.getUser_2();

		// 初始化
		Intent intent = getIntent();
		mUri = intent.getData();

		// With no URI, only the toast is shown. onPostCreate still shows pd, but the loader skips
		// openbook because mStrPath is null, so the 1105 timeout eventually closes the activity.
		if (mUri == null) {
			Toast.makeText(this, "产品的url信息有误，无法打开 ", Toast.LENGTH_SHORT)
					.show();
		} else {
			mStrPath = WebUtils.getStrPath(mUri);
			mUrl = WebUtils.getUrl(mUri);
			//用于判断是否有大纲
			mProduct = CacheProduct.getCacheProduct(this.getApplicationContext(), mUrl);
			
			// On failure, clearing pagefactory and mStrPath makes onPostCreate skip openbook and
			// onDestroy skip addRecent.
			if (!setPageFactory(mUri)) {
				pagefactory = null;
				mStrPath = null;
				finish();
				return;
			}
			setContentView(mPageView);
			
		}
		
	}

	
	/**
	 * Any exception from the account update is swallowed, so the local ViewerPreferences record is
	 * written either way.
	 */
	protected void addRecent(String url,int pos){
		try{
			if(andUser != null){
				andUser.addRecent(this, url, pos);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		viewerPreferences.addRecent(url, pos);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The timeout check starts together with the dialog, so times only counts while a load is
		// pending.
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
			mHandler.sendEmptyMessageDelayed(1105, 1000);// 1秒
		}
		if (t_loadpage == null) {
			t_loadpage = new Thread(new Runnable() {
				public void run() {
					try {
						if (mStrPath != null) {
							// openbook runs off the main thread and reports back through mHandler,
							// which handles the messages on the main thread.
							pagefactory.openbook(mHandler, mUri);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						// An open error only shows a toast; the dialog stays up until the 1105
						// timeout closes the activity.
						showOpenError();
					} catch (Exception e) {
						e.printStackTrace();
						showOpenError();
					}
				}
			});
			t_loadpage.start();
		}
	}

	// Toast 只能在主线程显示
	private void showOpenError() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(FlipBook.this, "打开文件错误",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Uses the URI's last path segment as the key to look up a CacheProduct. On a new thread, it
	 * downloads that product's network URL to its local path. A missing product or a download
	 * exception ends the thread quietly.
	 */
	void download(final Uri uri){
		if (uri == null)
			return;
		new Thread(){
			public void run() {
				List<String> urls = uri.getPathSegments();
				String url = urls.get(urls.size() - 1);
				CacheProduct cp = CacheProduct.getCacheProduct(getApplicationContext(), url);
				if(cp == null)
					return;
				try{
					WebUtils.downFile(cp.getNetUrl(), cp.getLocalPath());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPageView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPageView.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("my", " == onConfigurationChanged");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EXIT, 0, "退出").setIcon(
				android.R.drawable.ic_lock_power_off);
		menu.add(0, MENU_GOTO, 0, "跳转").setIcon(
				android.R.drawable.ic_menu_directions);

		// The favorite state comes from the account when signed in, else from local preferences. A
		// JSON error leaves the item unchecked.
		boolean isFavorite = false;
		try {
			if (andUser != null) {
				isFavorite = andUser.isFavorite(mUrl);
			} else {
				isFavorite = viewerPreferences.isFavorite(mUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		MenuItem favoriteItem = menu.add(0, MENU_FAVORITE, 0, "收藏")
				.setCheckable(true).setChecked(isFavorite);
		setFavoriteMenuItemText(favoriteItem);
		
		menu.add(0, MENU_OUTLINE, 0, "大纲").setIcon(
				android.R.drawable.ic_menu_more);

		return true;
	}

	/**
	 * Keeps the title and star icon in step with the check state; called when the menu is built
	 * and after every toggle.
	 */
	private void setFavoriteMenuItemText(MenuItem menuItem) {
		menuItem.setTitle(menuItem.isChecked() ? "取消收藏" : "收藏");
		menuItem.setIcon(menuItem.isChecked() ? android.R.drawable.btn_star_big_on
				: android.R.drawable.btn_star_big_off);
	}

	/**
	 * Shows the stored up count plus one; for example, a stored 4 gives "赞(5)". With no user, the
	 * count starts at 0, so the title is "赞(1)".
	 */
	private void setUPMenuItemText(MenuItem menuItem) {
		int count = 0;
		if (andUser != null) {
			count = andUser.getUpCount(mUrl);
		}

		count = count + 1;
		menuItem.setTitle("赞(" + count + ")");
		menuItem.setIcon(menuItem.isChecked() ? android.R.drawable.presence_online
				: android.R.drawable.presence_invisible);
	}

	/**
	 * Invoked when the user selects an item from the Menu.
	 * 
	 * @return true if the Menu item was legit (and we consumed it), false
	 *         otherwise.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EXIT:
			finish();
			break;
		case MENU_GOTO:
			showDialog(DIALOG_GOTO);
			break;
		case MENU_FAVORITE:
			// Options menus do not toggle checkable items themselves, so the state is flipped here
			// before the text and storage are updated.
			item.setChecked(!item.isChecked() ? true : false);
			setFavoriteMenuItemText(item);

			if (item.isChecked()) {
				addFavorite(mUrl);
			} else {
				removeFavorite(mUrl);
			}

			break;
		case MENU_OUTLINE:
			// An outline needs a cached product whose index array is non-empty.
			if (mProduct == null || mProduct.getIndexes().length() <= 0) {
				Toast.makeText(this, "没有大纲", Toast.LENGTH_SHORT).show();
				return true;
			}
			JSONArray outlines = mProduct.getIndexes();
			Intent intent = new Intent();

			// 1094: 大纲页的请求码和返回码
			intent.putExtra("rtnCode", 1094);
			intent.putExtra("outlines", outlines.toString());
			intent.putExtra("url", this.mUrl);
			// Passes the page-shape orientation from getScreenOriention so the outline list can
			// match the document.
			intent.putExtra("oriention", getScreenOriention());
			intent.setClass(this, outline_list_activity.class);
			// The chosen page comes back through onActivityResult under the same code 1094.
			this.startActivityForResult(intent, 1094);
			break;

		default:
			return false;
		}
		return true;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Called when there's a request to create a new dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GOTO:
			dialog = new GoToPageDialog(this);
			break;

		default:
			break;
		}
		return dialog;
	}

	
	/**
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.gc();
		// The current page must be saved before pagefactory is closed and nulled below.
		if (mUrl != null && pagefactory != null) {
			addRecent(mUrl,pagefactory.getCurrPageNo());
		}
		mPageView = null;
		// Removing pending 1105 ticks stops the self-rescheduling timeout loop from acting on a
		// destroyed activity.
		mHandler.removeMessages(1105);
		if (pagefactory != null) {
			pagefactory.close();
			pagefactory = null;
		}

		if (pd != null) {
			pd.dismiss();
			pd = null;
			Log.d("pd", "onDestroy");
		}
		Log.d("pd", "no-onDestroy");
		if (pageNumberToast != null) {
			pageNumberToast.cancel();
			pageNumberToast = null;
		}
		viewerPreferences = null;

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The dialog is dismissed before finish so it is not left attached to a finishing
			// activity's window.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private boolean isShowOptionMenu = false;
	private Uri mUri;
	private String mStrPath;
	private String mUrl;
	private int mCurrPageNo = 0;
	private CacheProduct mProduct = null;

	/**
	 * The type is the text after the last dot of the last path segment, trimmed and lower-cased.
	 * For example, "Book.PDF" gives "pdf" and a PdfPageFactory. A name with no dot, a leading-dot
	 * name like ".txt", or a null segment gives "" and falls through to HTML.
	 */
	private boolean setPageFactory(Uri uri) {

		String path = uri.getLastPathSegment();
		String t = null;
		if (path != null) {
			int i = path.lastIndexOf(".");
			if (i > 0) {
				t = path.substring(i + 1, path.length());
				if (t != null)
					t = t.trim().toLowerCase();
			}
		} else {
			t = "";
		}
		if (t == null)
			t = "";
		if (t.equals("txt") || t.equals("text")) {
			pagefactory = new TxtPageFactory(this, mWidth, mHeight);
			mAdapter = new TextAdapter(this, pagefactory);
		} else if (t.equals("pdf")) {
			pagefactory = new PdfPageFactory(this, mWidth, mHeight);
			Bitmap tmp = null;
			// Only the pdf and HTML factories get an explicit null background bitmap; the text
			// factory is not given one.
			pagefactory.setBgBitmap(tmp);
			mAdapter = new PdfAdapter(this, pagefactory);
		} else {
			pagefactory = new HtmlPageFactory(this, mWidth, mHeight);
			Bitmap tmp = null;
			pagefactory.setBgBitmap(tmp);
			mAdapter = new HtmlAdapter(this, pagefactory);
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	public void setScreen() {
		if (pagefactory != null) {
			int w = pagefactory.getPageWidth();
			int h = pagefactory.getPageHeight();

			if (1.0f * w / h > 1 && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (1.0f * w / h <= 1
					&& this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Applies the same width/height ratio rule as setScreen but only reports the result. Returns
	 * portrait when no factory exists.
	 */
	public int getScreenOriention() {
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		if (pagefactory != null) {
			int w = pagefactory.getPageWidth();
			int h = pagefactory.getPageHeight();

			if (1.0f * w / h > 1) {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			} else {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}

		}
		return orientation;
	}

	
	public void addFavorite(String url) {
		try {
			if (andUser != null) {
				andUser.addFavorite(this, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		viewerPreferences.addFavorite(url);
	}

	public void removeFavorite(String url) {
		if (andUser != null) {
			andUser.removeFavorite(this, url);
		}
		viewerPreferences.removeFavorite(url);
	}

	@Override
	public void gotoPage(int pageNo) {
		mPageView.setSelection(pageNo);
	}

	@Override
	public int getPageCount() {
		return pagefactory.getPageCount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1094
				&& resultCode == 1094 && data != null) {
			// The outline returns a one-based page, defaulting to 1 when the extra is missing. For
			// example, pageno 1 selects index 0, and pageno equal to getPageCount() selects the
			// last page.
			int pageno = data.getIntExtra("pageno", 1);
			if (pageno >= 1 && pageno <= getPageCount()) {
				gotoPage(pageno - 1);
			} else {
				// Page numbers outside 1..getPageCount() only produce a toast; the current page is
				// kept.
				Toast.makeText(this, "大纲指向的是无效页码，请查证", 2000).show();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
