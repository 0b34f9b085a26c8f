/*
 * Shows the user's offline products as one list of finished and in-progress downloads, where a row
 * can be paused or resumed, opened, deleted, or added through three selection screens in turn.
 * onCreate sets up the header buttons, the list listeners and a receiver for the downloading
 * broadcast, and onPostCreate then calls getData. getData reads the products on a worker thread
 * and builds ViewHolder rows in mData on the UI thread. The receiver writes each row's progress
 * into its holder, and mHandler refreshes the adapter at most once every 3000 ms. mData is shared
 * by the adapter, the click handlers, the receiver and the loaders, and each ViewHolder holds both
 * a row's download state and the views bound to it.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.DBAdapter;
import com.Telbemex.data.Diskspace;
import com.Telbemex.data.DownloadService;
import com.Telbemex.data.IO;
import com.Telbemex.data.PRODUCTException;
import com.Telbemex.data.Product;
import com.Telbemex.data.Utils;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class DownLoadMultiActivity extends Activity {
	private static final int PROCESSING = 1;
	/**
	 * Message code the receiver sends when a broadcast's rtn extra is not 1; the handler then
	 * shows errorInfo.
	 */
	private static final int FAILURE = -1;
	Context ctx = null;
	DBAdapter dba = null;
	ListView lv = null;
	MyAdapter adapter = null;
	/**
	 * Rows in display order, read directly by MyAdapter, so every change needs
	 * notifyDataSetChanged on the UI thread; null until the first load builds it.
	 */
	private ArrayList<DownLoadMultiActivity.ViewHolder> mData;

	DownloadReceiver receiver = null;
	Button btn_leftTop = null;
	Button btn_rightTop = null;
	TextView tv_head = null;
	TextView tv_info = null;
	boolean showAll = true;
	/**
	 * Set by the receiver from the broadcast's info extra and shown in tv_info when a FAILURE
	 * message is accepted.
	 */
	String errorInfo = "";

	/**
	 * Request codes for the three-step add flow: supertype, then subtype, then product; each is
	 * also passed as the rtnCode extra.
	 */
	private final int SUPERTYPE_FILTER = 2009;
	private final int SUBTYPE_FILTER = 2010;
	private final int PRODUCT_FILTER = 2011;

	private int mState = -1; //1显示已完成列表,2显示正在下载列表,其他显示全部

	public CustomProgressDialog pd = null;

	ProgressBar pbDiskspace = null; // 显示空间比率的进度条
	Button btnDiskspace = null; // 显示空间比率的btn
	Diskspace mDiskspace = null;// 磁盘空间信息

	public void startservice() {
		// A failure to start the service is only printed, so the caller carries on.
		try {
			Intent i = new Intent(this, DownloadService.class);
			startService(i);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void stopservice() {
		Intent i = new Intent(this, DownloadService.class);
		stopService(i);
	}

	/**
	 * Picks the status text: 暂停 when paused, 进行 at rate 0, 完成 at 100 or more, and otherwise the
	 * percentage, so rate 42 shows "42%".
	 */
	private void showProgress(final ViewHolder lvi) {
		boolean isPause = false;
		try {
			// setPause keeps the flag on the cached product, where DownloadService reads it. A null
			// tag (unboxing failure) is read here as not paused.
			isPause = (Boolean) lvi.product.cp.getTag();
		} catch (Exception e) {
		}
		if (isPause) {
			lvi.txtPercent.setText("暂停");
		} else {

			if (lvi.rate == 0) {
				lvi.txtPercent.setText("进行");
			} else if (lvi.rate >= 100) {
				lvi.rate = 100;
				lvi.iscomplete = 1;
				lvi.product.setDownstatus(1);
				lvi.txtPercent.setText("完成");
			} else {
				lvi.txtPercent.setText(lvi.rate + "%");
			}
		}
	}

	/**
	 * The percentage uses integer arithmetic on byte counts: 30 downloaded of 120 gives 25%, and
	 * 119 of 120 gives 99%.
	 */
	private void showPause(ViewHolder lvi) {
		Product p = lvi.product;
		if (lvi != null) {
			long d = p.getDownsize();
			long f = p.getFilesize();
			lvi.txtPercent.setText("暂停，" + 100 * d / f + "%");
		}
	}

	/**
	 * The flag goes on the holder and on the cached product tag; the row shows 等待 until the next
	 * refresh redraws it through showProgress.
	 */
	private void setPause(ViewHolder lvi, boolean pause) {
		Product p = lvi.product;
		lvi.isPause = pause;
		if (lvi != null) {
			lvi.txtPercent.setText("等待");
		}
		p.cp.setTag(pause);
	}

	private void showBadUrl(ViewHolder lvi) {
		if (lvi != null) {
			lvi.txtPercent.setText("坏链");
		}
	}

	private void showComplete(ViewHolder lvi) {
		if (lvi != null) {
			lvi.txtPercent.setText("完成");
		}
	}

	/**
	 * Only -1, 0 and 1 have titles; any other state, including 2, gives an empty string.
	 */
	public String getHeadTitle() {
		String title = "";
		if (this.mState == -1) {
			title = "下载列表[全部]";
		}
		else if (this.mState == 0) {
			title = "下载列表[未完成]";
		}
		else if (this.mState == 1) {
			title = "下载列表[已完成]";
		}
		return title;
	}

	public void openProduct(Product p) {
		String path;
		try {
			path = p.getLocalUrl();
			// A product whose local URL holds no file: scheme is treated as not downloaded, and
			// nothing is opened.
			if (!path.contains("file:")) {
				C.showToast(ctx,"没有下载到本地");
				return;
			}
		} catch (PRODUCTException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			String doctype = p.getDoctype().trim().toLowerCase();
			doctype = Constant.getDocType(doctype);
			// Unknown types become common, which matches no branch and ends in the not-supported
			// toast.
			if(doctype==null) doctype="common";
			Intent intent;
			if (doctype.equals("doc")
					|| doctype.equals("ppt")
					|| doctype.equals("pdf")
					|| doctype.equals("excel")) {
				intent = new Intent(this, TurnBook.class);
				_openIntent(intent, path, "pdf/*");
			} else if (doctype.equals("html")) {
				intent = new Intent(this, FlipBook.class);
				_openIntent(intent, path, "html/*");
			} else if (doctype.equals("text")) {
				intent = new Intent(this, TurnBook.class);
				_openIntent(intent, path, "txt/*");
			} else if (doctype.equals("movies")) {
				intent = new Intent(this, VideoPlayerActivity.class);
				_openIntent(intent, path, "video/*");
			} else if (doctype.equals("exam")) {
				Intent intent1 = new Intent(this, answer_page_activity.class);
				int pp_type = 0;
				CacheProduct cp = p.cp;
				// Without a cached product, one is found by matching its resource URL to this
				// product's, ignoring case; the first match wins.
				if(cp==null){
					ArrayList<CacheProduct> products = Config
							.getProducts(this);
					for (int i = 0; i < products.size(); i++) {
						CacheProduct cp1 = products.get(i);
						String r1 = cp1.getResourceurl();
						String r2 = p.resourceurl;
						if(cp1.getProductname().equals("模拟试题16")){
							System.out.println("");
						}
						if (r1.equalsIgnoreCase(r2)) {
							cp = cp1;
							break;
						}
					}
				}
				if (cp == null) {
					Toast.makeText(this, "文档数据不一致，请尝试重新登陆", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				int productid = cp.getId();
				intent1.putExtra("productid", productid);
				intent1.putExtra("t", 1);
				intent1.putExtra("pp_type", pp_type);
				intent1.putExtra("subtype", cp.getProductname());
				this.startActivity(intent1);
			} else {
				Toast.makeText(this, "文档格式不支持在手机设备上打开",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			// Any exception raised while opening is reported with its message instead of ending
			// the activity.
			Toast.makeText(this, "Access file error " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	private void _openIntent(final Intent intent, final String path,
			final String type) {
		// The local path is parsed as given and becomes the intent data together with the MIME
		// type chosen in openProduct.
		final Uri uri = Uri.parse(path);
		intent.setDataAndType(uri, type);
		this.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initHead and the list lookups, because findViewById
		// searches it.
		setContentView(R.layout.download_list);
		ctx = getApplicationContext();
		dba = C._DB(ctx);
		initHead();
		tv_head.setText("离线列表");

		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DownLoadMultiActivity.this.finish();
			}
		});

		btn_rightTop.setVisibility(View.VISIBLE);
		btn_rightTop.setText("添加");
		// Starts the add flow, which continues step by step in onActivityResult.
		btn_rightTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(DownLoadMultiActivity.this,
						filter_supertype_select_activity.class);
				i.putExtra("state", DownLoadMultiActivity.this.mState);
				i.putExtra("rtnCode", SUPERTYPE_FILTER);
				DownLoadMultiActivity.this.startActivityForResult(i,
						SUPERTYPE_FILTER);
			}
		});

		lv = (ListView) findViewById(R.id.listview);
		adapter = new MyAdapter(DownLoadMultiActivity.this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				ViewHolder vh = mData.get(position);
				Product p = mData.get(position).product;

				Utils.log(p.getProductname() + "clicked");
				// For an unfinished row the pause state is toggled first, and a dialog then offers
				// to open it anyway; the toggle stands whatever the user answers.
				if (vh.iscomplete != 1) {
					setPause(vh, !vh.isPause);
					if (!vh.isPause) {
						// A product at its error limit starts over from zero errors when the user
						// resumes it.
						if(p.isReachMaxErrorTimes()){
							p.setDownErrortimes(0);
						}
						// The start-download broadcast is sent only on resume; pausing just sets
						// the flag.
						C.BroadCastStartDownload(DownLoadMultiActivity.this);
					}
					new AlertDialog.Builder(DownLoadMultiActivity.this)
							.setIcon(R.drawable.ic_launcher)
							.setTitle("请确认")
							// 提示框标题
							.setMessage(R.string.undownload_desc)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {// 提示框的退出按钮
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {// 提示框的确定按钮
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											openProduct(p);
										}
									}).show();
				} else {
					openProduct(p);
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View rowview,
					int position, long id) {
				deleteItem(rowview, position);
				// Returning true consumes the long press, so the item click handler does not also
				// run for it.
				return true;
			}
		});

		
		// 注册广播接收器
		receiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.ANDBOOK_DOWNLOADING");
		// Paired with unregisterReceiver in onDestroy; the activity is also added to
		// app.activities here and removed there.
		registerReceiver(receiver, filter);
		
		AndbookApp app = (AndbookApp)getApplication();
		app.activities.add(this);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Loading waits until onCreate has set up the views and the adapter that getData's results
		// update.
		getData();
	}

	protected void initHead() {
		btn_leftTop = (Button) findViewById(R.id.btn_leftTop);
		btn_rightTop = (Button) findViewById(R.id.btn_rightTop);
		tv_head = (TextView) findViewById(R.id.tv_head);
		tv_info = (TextView) findViewById(R.id.tv_info);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		AndbookApp app = (AndbookApp)getApplication();
		app.activities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void onRestart() {
		Utils.log("down activity restart");
		super.onRestart();
	}
	
	
	private void getData() {

		// A dialog already showing is reused, so repeated loads do not stack dialogs; it is
		// dismissed by the next accepted refresh.
		if (this.pd == null) {
			this.pd = CustomProgressDialog.createDialog(this);
			this.pd.show();
		}

		new Thread() {
			public void run() {
				try {
					// mState 2 lists only downloading items, 1 only finished ones, and any other
					// value lists both. The products are read here; the rows change on the UI
					// thread, where the list reads them, and the list is told at once.
					final ArrayList<Product> done = mState == 2 ? null : CacheProduct
							.getDownloadedProducts(DownLoadMultiActivity.this);// 完成下载
					final ArrayList<Product> d = mState == 1 ? null : CacheProduct
							.getDownloadingProducts(DownLoadMultiActivity.this);// 正在下载
					runOnUiThread(new Runnable() {
						public void run() {
							if (mState == 2) {
								downloadingToViewHolder(d);
							}
							else if (mState == 1) {
								downloadedToViewHolder(done);
							} else {
								// 全部
								downloadedToViewHolder(done);
								downloadingToViewHolder1(d);
							}
							adapter.notifyDataSetChanged();
							// The refresh sent below closes the loading dialog, so the throttle
							// must not drop it.
							lasttime = 0;
						}
					});

					// The Runnable above was queued first on the main thread, so when this message
					// is handled the rows are built and lasttime is 0.
					mHandler.sendEmptyMessage(2);// 通知主线程刷新列表
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the list becomes empty and a refresh is still requested.
					mData = new ArrayList<ViewHolder>();
					mHandler.sendEmptyMessage(2);// 通知主线程刷新列表
				}
			}
		}.start();

	}
	
	/**
	 * Replaces the rows entirely with unfinished products, each starting at rate 0 and not
	 * complete.
	 */
	private void downloadingToViewHolder(ArrayList<Product> d){
		mData = new ArrayList<ViewHolder>();
		for (int i = 0; i < d.size(); i++) {
			ViewHolder v = new ViewHolder();
			v.product = d.get(i);
			mData.add(v);
		}
	}
	
	/**
	 * Appends to the rows already built, skipping ids already listed, so a product returned by
	 * both queries keeps its finished row.
	 */
	private void downloadingToViewHolder1(ArrayList<Product> d){
		for (int i = 0; i < d.size(); i++) {
			if(isFound(d.get(i))) continue;
			ViewHolder v = new ViewHolder();
			v.product = d.get(i);
			mData.add(v);
		}
	}

	/**
	 * Appends to any rows already present instead of rebuilding: with rows for A and B, a reload
	 * returning A, B and C adds only C, marked complete at 100.
	 */
	private void downloadedToViewHolder(ArrayList<Product> d){
		if(mData==null) mData = new ArrayList<ViewHolder>();
		for (int i = 0; i < d.size(); i++) {
			if(isFound(d.get(i))) continue;
			ViewHolder v = new ViewHolder();
			v.product = d.get(i);
			v.rate = 100;
			v.iscomplete = 1;
			mData.add(v);
		}
	}
	
	private boolean isFound(Product d){
		// A linear scan by product id, so filling n rows costs about n squared comparisons.
		for(int i = 0; i < mData.size(); i++){
			if(mData.get(i).product.getId()==d.getId()) {
				return true;
			}
		}
		return false;
	}

	// 后台线程和广播接收器通过Handler通知主线程更新界面
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// Messages are ignored when the thread handling them has been interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 2: // 刷新列表项
					if (adapter != null) {
						long c_time = (new Date()).getTime();
						// Refreshes are throttled, not queued: one arriving less than 3000 ms
						// after the last accepted refresh is dropped. With lasttime at 10000, a
						// message at 12500 is ignored and one at 13000 is applied. The loading
						// dialog is dismissed only by an accepted refresh; a load clears lasttime
						// first, so its own refresh is accepted.
						if(lasttime!=0&&((c_time-lasttime)<3000)){
							return;
						}
						lasttime = c_time;
						
						adapter.notifyDataSetChanged();
						if (pd != null) {
							pd.dismiss();
							pd = null;
						}
					}
					break;
				case FAILURE:

					// Errors have their own 3000 ms throttle, separate from list refreshes, so an
					// error can still show right after a refresh.
					long c_time = (new Date()).getTime();
					if(lasterrortime!=0&&((c_time-lasterrortime)<3000)){
						return;
					}
					lasterrortime = c_time;
				
					 // An empty message changes nothing and leaves the loading dialog open.
					 if (errorInfo != null && !errorInfo.isEmpty()) {
					 tv_info.setVisibility(View.VISIBLE);
					 tv_info.setText(errorInfo);
					 if (pd != null) {
					 pd.dismiss();
					 pd = null;
					 }
					 }
					 break;
				}
			}
			super.handleMessage(msg);
		}
	};// Handler结束

	/**
	 * Used space as a percentage: with allsize 1000 and spacesize 250, the bar is set to 75. Free
	 * space is rounded to MB, so 5,767,168 bytes shows 6MB.
	 */
	private void showDiskspace() {
		if (mDiskspace != null) {
			pbDiskspace
					.setProgress(Float
							.valueOf(
									(mDiskspace.allsize - mDiskspace.spacesize)
											* 100L / mDiskspace.allsize)
							.intValue());
			btnDiskspace.setText("剩余空间:"
					+ (Math.round(mDiskspace.spacesize / 1024L / 1024.0)) + "MB");
		}
	}

	private void getDiskspace() {
		mDiskspace = IO.readSpace();
	}

	public void deleteItem(View rowView, final int position) {
		// position comes from the long press, and the confirm handler uses it again to remove the
		// row.
		if (mData != null) {
			final Product p = mData.get(position).product;		
			if (p != null) {
				new AlertDialog.Builder(this)
						.setTitle("删除")
						.setMessage(p.getProductname())
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// A failure here is logged, and the row and the list
											// stay as they were.
											p.remove();
											// The reload only adds rows, so the deleted one goes here.
											mData.remove(position);
											adapter.notifyDataSetChanged();
											getData();
											C.showToast(ctx,
													"删除成功");
										} catch (Exception e) {
											e.printStackTrace();
											Utils.logp("downloadactivity - deleteItem "+e.getMessage());
										}
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
		}
	}

	protected void removeListItem(View rowView, int position) {
		// Plays the item animation on the row's view, and the end listener cancels it.
		Animation animation = AnimationUtils.loadAnimation(rowView.getContext(),
				R.anim.item_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@TargetApi(Build.VERSION_CODES.FROYO)
			@Override
			public void onAnimationEnd(Animation animation) {
				animation.cancel();
			}
		});

		rowView.startAnimation(animation);
	}

	// 接收下载广播，更新进度或显示错误信息
	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// rtn 1 carries progress for the product in the id extra; any other value carries an
			// error text.
			int rtn = intent.getIntExtra("rtn", 0);
			if (rtn == 1) {
				// 读取参数
				int rate = intent.getIntExtra("rate", 0);
				long id = intent.getLongExtra("id", 0);
				// 刷新列表UI显示进度. mData is null until the first load has built the rows.
				for (int i = 0; mData != null && i < mData.size(); i++) {
					ViewHolder v = mData.get(i);

					// The matching row is marked running with the reported rate, and a product
					// that already reports itself downloaded is forced to 100 and complete.
					if (v.product.getId() == id) {
						v.isPause = false;
						v.rate = rate;
						v.iscomplete = 0;
						if(v.product.isDownload()>0){
							v.rate = 100;
							v.iscomplete = 1;
						}
						break;
					}
				}
				// A refresh is requested even when no row matched the id.
				mHandler.sendEmptyMessage(2);// 通知主线程
			} else {
				// 读取参数
				errorInfo = intent.getStringExtra("info");
				mHandler.sendEmptyMessage(FAILURE);
			}

		}
	}

	/**
	 * 自定义Adapter
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;// 动态布局映射

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * 方法描述：data中的数据复制到mData中
		 * 
		 * @param data
		 *            传递一个ArrayList到mData中
		 */
		@SuppressWarnings("unchecked")
		public void setData(ArrayList<ViewHolder> data) {
			// Null or empty input leaves an empty list rather than null.
			mData = new ArrayList<ViewHolder>();
			if (data == null || data.size() == 0)
				return;
			Constant.arraycopy(data, 0, mData, 0, data.size());
		}

		/**
		 * 得到项的总数
		 * 
		 * @return
		 */
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		/**
		 * 得到一个项
		 * 
		 * @return
		 */
		@Override
		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		/**
		 * 得到一个项的id
		 * 
		 * @return
		 */
		@Override
		public long getItemId(int position) {
			// Row ids are product ids, or -1 when no rows exist.
			return mData == null ? -1 : mData.get(position).product.getId();
		}

		/**
		 * 每个条目的显示
		 * 
		 * @param position
		 *            表示列表的位置
		 * @param convertView
		 *            表示返回的视图对象
		 * @param parent
		 *            表示将来返回的视图对象指定的父视图对象
		 * 
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (mData != null) {
				Product p = mData.get(position).product;
				// The cached product is looked up by resource URL when the product carries none,
				// and this runs again on every bind.
				CacheProduct cp = p.cp;
				if (cp == null) {
					cp = CacheProduct
							.getCacheProduct(ctx, p.resourceurl);
				}
				// The row's ViewHolder carries the view references itself, not through a tag on
				// the view, so they are looked up again for whichever view this bind receives.
				ViewHolder holder = mData.get(position);
				/**
				 * 复用convertView，提高ListView的显示效率
				 */
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.download_list_item_no_picture, null);
				}
				/**
				 * 对于复用的View都必须执行一遍下面的初始化过程，不然不同的View之间内容会混乱
				 */
				holder.title = (TextView) convertView
						.findViewById(R.id.title);//
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.txtPercent = (TextView) convertView
						.findViewById(R.id.txtPercent);
				holder.downloadStatus = (LinearLayout) convertView
						.findViewById(R.id.downStatus);
				// The product then points back at its holder.
				p.setTag(holder);
				/*
				 * 给ListView的条目中的组件填充数据
				 */
				holder.title.setText(p.getProductname());//
				String intro = "";
				// The info line reads supertype>subtype>attribute text, or only supertype>subtype
				// when no cached product was found.
				if (cp != null) {
					intro = p.getSupertype() + ">" + p.getSubtype() + ">"
							+ cp.getAttrInfo();
				} else {
					intro = p.getSupertype() + ">" + p.getSubtype();
				}
				holder.info.setText(intro);
				// Unfinished rows go through showProgress, which can itself mark a row complete
				// once its rate reaches 100.
				if (holder.iscomplete != 1) {
					showProgress(holder);
				}
				else
				{
					showComplete(holder);
				}
			}
			return convertView;
		}

	}// myAdapter结束

	/**
	 * 下面是ViewHolder类，对应的是item中的组件
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView info;
		public TextView txtPercent;
		public Bitmap picture = null;
		public LinearLayout downloadStatus;
		public Product product = null;
		/**
		 * Percent from the latest progress broadcast; loaded finished rows start at 100.
		 */
		public int rate = 0;
		/**
		 * Mirrors the tag set by setPause, and is cleared when a progress broadcast arrives for
		 * the row.
		 */
		public boolean isPause = false;
		/**
		 * 1 marks a finished row, which a click opens directly and which getView shows as 完成; any
		 * other value is treated as unfinished.
		 */
		public int iscomplete = 0;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 返回类型是SuperType,从SuperType类型的结果获取信息，并且由此进入，初始化SubType
		if (SUPERTYPE_FILTER == requestCode) {
			// resultCode is not checked: any returned data moves the flow on to the next screen.
			if (data != null) {
				String supertype = data.getStringExtra("supertype");
				Intent i = new Intent(DownLoadMultiActivity.this,
						filter_subtype_select_activity.class);
				i.putExtra("supertype", supertype);
				i.putExtra("rtnCode", SUBTYPE_FILTER);
				DownLoadMultiActivity.this.startActivityForResult(i,
						SUBTYPE_FILTER);
				return;
			}
		}
		// 返回类型是SubType,从SubType类型的结果获取信息，并且由此进入，初始化Product
		if (SUBTYPE_FILTER == requestCode) {
			if (data != null) {
				String supertype = data.getStringExtra("supertype");
				String subtype = data.getStringExtra("subtype");
				Intent i = new Intent(DownLoadMultiActivity.this,
						filter_product_select_activity.class);
				i.putExtra("supertype", supertype);
				i.putExtra("subtype", subtype);
				i.putExtra("rtnCode", PRODUCT_FILTER);
				DownLoadMultiActivity.this.startActivityForResult(i,
						PRODUCT_FILTER);
				return;
			}
		}

		// 返回类型是Product
		if (PRODUCT_FILTER == requestCode) {
			if (data != null) {
				String str = data.getStringExtra("filters");
				ArrayList<CacheProduct> filters = new ArrayList<CacheProduct>();
				// Ids arrive comma-separated: "12,,15" skips the empty part and looks up 12 and
				// 15, and ids with no cached product are dropped.
				if (str.length() > 0) {
					String[] ids = str.split(",");
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] != null && !ids[i].isEmpty()) {
							CacheProduct cp = CacheProduct.getCacheProduct(ctx,
									Integer.valueOf(ids[i]));
							if (cp != null)
								filters.add(cp);
						}
					}
				}
				if (filters.size() > 0) {
					// The list is reloaded even if the id change fails, but only when at least one
					// product was found.
					try {
						CacheProduct.changeToLocalProductIds(
								DownLoadMultiActivity.this, filters);
					} catch (Exception e) {
						e.printStackTrace();
					}
					getData();

				}
			}
		}

		// Reached only when no step of the add flow returned early above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Time in ms of the last accepted list refresh; 0 means none, and the handler then accepts the
	 * next refresh.
	 */
	long lasttime = 0;// 更新间隔时间
	long lasterrortime = 0;//出错信息显示间隔

}
