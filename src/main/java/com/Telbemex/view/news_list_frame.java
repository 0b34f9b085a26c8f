/*
 * Shows a filterable, paged list of cached news items in a fragment and opens the chosen item in a
 * details or web view activity. onActivityCreated wires the header, the list's refresh, more and
 * click listeners and the adapter, then calls getData. getData builds rows on a worker thread and
 * hands them to mHandler as message 2101, which stores them in mData and passes them to MyAdapter.
 * The adapter shows nothing until mReady is set, either by message 2100 or by a page load. Row
 * pictures load on their own threads, and each one that loads triggers a redraw through message
 * 2104.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.News;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class news_list_frame extends Fragment {
	protected Button btn_leftTop;
	protected Button btn_rightTop;
	protected TextView tv_head;
	private MyListView myListView;
	/**
	 * Rows of the current filtered page as last delivered by message 2101; changeTo indexes it by
	 * list position.
	 */
	private ArrayList<ViewHolder> mData = null;
	private ArrayList<News> mNews = null;
	private MyAdapter mAdapter = null;
	private AndbookApp app = null;
	/**
	 * Filter chosen in the filter activity: 0 keeps every item, and 1 to 4 keep items whose type
	 * contains one of four fixed substrings.
	 */
	private int type = 0;
	private View mView = null;
	private Activity mActivity = null;
	/**
	 * Gates MyAdapter.getCount: while false the list reports zero rows even when data is loaded.
	 */
	boolean mReady = false;
	String TAG = "news_list";
	/**
	 * Cache page read by the next getData call; the page helpers set it before loading.
	 */
	int page = 0;
	int oldPage = -1;
	int lastItem = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		mView = inflater.inflate(R.layout.news_list, container, false);
		return mView;
	}

	protected void initHead() {
		btn_leftTop = (Button) mView.findViewById(R.id.btn_leftTop);
		btn_rightTop = (Button) mView.findViewById(R.id.btn_rightTop);
		tv_head = (TextView) mView.findViewById(R.id.tv_head);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Relies on mActivity having been set in onAttach, which runs before this callback.
		app = (AndbookApp) mActivity.getApplicationContext();
		initHead();

		if (btn_leftTop != null)
			btn_leftTop.setVisibility(View.INVISIBLE);

		if (btn_rightTop != null) {
			btn_rightTop.setVisibility(View.VISIBLE);
			btn_rightTop.setText("筛选");
		}
		if (tv_head != null) {
			tv_head.setText("消息");
		}

		myListView = (MyListView) mView.findViewById(R.id.my_listview);

		// Pull to refresh reloads page 0 off the UI thread. getData joins its worker there, so the
		// rows have been posted before onRefreshComplete runs.
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				if (mActivity != null)
					new AsyncTask<Void, Void, Void>() {

						protected Void doInBackground(Void... params) {
							refreshData();
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							myListView.onRefreshComplete();
						}

					}.execute((Void) null);
			}
		});
		myListView.setOnMoreListener(new MyListView.OnMoreListener() {
			public void onMore(int page) {
				final int p = page;
				if (mActivity != null) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// Setting mReady here lets rows show after a page load even if the
							// fragment never received message 2100.
							mReady = true;
							getPage(p);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							myListView.onMoreComplete();
						}

					}.execute((Void) null);
				}
			}

			public void onResume(int position) {

			}
		});

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// list rows start after the header view
				if (mActivity != null)
					changeTo(pos - 1);
			}

		});
		btn_rightTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					Intent i = new Intent();
					// The filter activity is started with request code 1093, and onActivityResult
					// only applies the choice when both the request and result codes are 1093.
					i.putExtra("rtnCode", 1093);
					i.setClass(mActivity, NewsMoreMenuActivity.class);
					startActivityForResult(i, 1093);
				}
			}

		});

		// setData has not run yet, so the adapter reports zero rows until message 2101 arrives.
		mAdapter = new MyAdapter(mActivity);
		myListView.setAdapter(mAdapter);

		getData();
	}

	/**
	 * Loads cache page `page` and filters it by `type` on a new thread. The result always reaches
	 * mHandler as message 2101, as an empty list when the cache returns nothing or nothing
	 * matches.
	 */
	private void getData() {
		if (mActivity != null) {
			Log.d(TAG, "getData");
			Thread worker = new Thread() {
				public void run() {
					mNews = News.getCacheNewsPage(mActivity, page);
					ArrayList<News> list = mNews;
					final ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							News n = list.get(i);
							String newstype = n.getType();
							boolean isfound = false;
							// Substring test on the item type: with type 2, a type containing "财经"
							// passes and a type of "IT" does not.
							if (type == 0)
								isfound = true;
							else if (type == 1
									&& newstype.indexOf("IT") >= 0)
								isfound = true;
							else if (type == 2
									&& newstype.indexOf("财经") >= 0)
								isfound = true;
							else if (type == 3
									&& newstype.indexOf("体育") >= 0)
								isfound = true;
							else if (type == 4
									&& newstype.indexOf("通知") >= 0)
								isfound = true;
							if (isfound) {
								ViewHolder holder = new ViewHolder();
								holder.strTitle = n.getTitle();
								holder.strInfo = n.getIntroduce();
								holder.strType = n.getType();
								// The row's time field is filled with the item's id.
								holder.strTime = n.getId();
								holder.strPicture = n.getPicture();
								holder.news = n;
								data.add(holder);
							}
						}
					}
					// Rows travel through the handler, so mData and the adapter are only changed
					// on the handler's looper.
					mHandler.obtainMessage(2101, data).sendToTarget();
				}
			};
			worker.start();
			// Off the UI thread (a pull to refresh or a next page) this waits for the rows, so the
			// list's indicator completes only after they have arrived.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				try {
					worker.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	/**
	 * Rows are shown only when the fragment becomes visible while MainFrame's currIndex is 0. In
	 * any other case they are hidden by clearing mReady, and a pending show is cancelled.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mActivity != null) {
			int index = ((MainFrame) mActivity).currIndex;
			Log.d(TAG, "onVisible:" + index);
			if (isVisibleToUser && index == 0) {
				mHandler.sendEmptyMessage(2100);
			} else {
				mReady = false;
				mHandler.removeMessages(2100);
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		}

	}

	private void refreshData() {
		getFirstPage();
	}

	private void getFirstPage() {
		page = 0;
		getData();
	}

	/**
	 * With 20 items per page and integer division, lastItem 45 gives page 45 / 20 + 1 = 3.
	 */
	private void getNextPage() {
		page = lastItem / 20 + 1;
		getData();
	}

	private void getPage(int p) {
		page = p;
		getData();
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 2100:
					Log.d(TAG, "msg_resume");
					mReady = true;
					myListView.showFooter();
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					break;
				case 2102:
					C.showToast(mActivity, "没有新消息");
					break;
				case 2103:
					C.showToast(mActivity, "没有联网");
					break;
				case 2104:
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					break;
				case 2101:
					// mData is replaced, not merged, so each loaded page takes the place of the
					// previous one.
					mData = (ArrayList<ViewHolder>) msg.obj;
					if (mAdapter != null) {
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	class MyAdapter extends BaseAdapter {
		ArrayList<ViewHolder> mIndata;
		private LayoutInflater mInflater;

		MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public void setData(ArrayList<ViewHolder> data) {
			// A fresh list is made on every call, and null data leaves it empty.
			mIndata = new ArrayList<ViewHolder>();
			if (data != null)
				Constant.arraycopy(data, 0, mIndata, 0, data.size());
		}

		/**
		 * Returns zero while mReady is false, which hides every row without dropping the data.
		 */
		public int getCount() {
			if (mIndata == null || !mReady)
				return 0;
			return mIndata.size();
		}

		public ViewHolder getItem(int index) {
			if (mIndata != null)
				return mIndata.get(index);
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row view gets a ViewHolder used only for its widgets. It is stored as the
			// view's tag so that recycled views reuse it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.news_list_item2, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.type = (TextView) convertView.findViewById(R.id.txtType);
				holder.intime = (TextView) convertView
						.findViewById(R.id.txtIntime);
				holder.picture = null;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ViewHolder h1 = mIndata.get(position);
			holder.title.setText(h1.strTitle);
			holder.info.setText(h1.strInfo);
			holder.intime.setText(h1.strTime);
			holder.type.setText(h1.strType);
			// A recycled view that last showed a different picture drops its bitmap, so the old
			// image does not appear on the new item while the new one loads.
			if (!TextUtils.equals(holder.strPicture, h1.strPicture)) {
				holder.picture = null;
				holder.img.setImageBitmap(null);
			}
			holder.strPicture = h1.strPicture;
			// getPicture sets holder.picture from its own thread. Once it is set, a redraw such as
			// the one after message 2104 shows the bitmap directly.
			if (holder.picture == null) {
				getPicture(holder);
			} else {
				holder.img.setImageBitmap(holder.picture);
			}

			return convertView;
		}
	}

	/**
	 * Loads the bitmap for the holder's path, or the noimg drawable when the path is null or
	 * blank, then redraws the list through message 2104. Any exception posts message 2103 instead.
	 */
	private void getPicture(final ViewHolder holder) {
		new Thread() {
			public void run() {
				try {
					String p = holder.strPicture;
					Bitmap bm = null;
					if (p != null && !p.trim().equals("")) {
						bm = app.getBitmapFromPath(p);
					} else {
						bm = app.getBitmapFromResid(R.drawable.noimg);
					}
					// The row view was meanwhile bound to an item with another picture.
					if (!TextUtils.equals(p, holder.strPicture))
						return;
					if (bm != null) {
						holder.picture = bm;
						Message msg = mHandler.obtainMessage(2104);
						msg.sendToTarget();
					} else
						holder.picture = null;
				} catch (Exception e) {
					mHandler.sendEmptyMessage(2103);
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * Serves two roles: rows built by getData fill the str fields and news, while getView's
	 * holders fill the widget fields and keep the loaded bitmap.
	 */
	public final class ViewHolder extends ItemHolder {
		public ImageView img;
		public TextView title;
		public TextView info;
		public TextView intime;
		public TextView type;

		public Bitmap picture;
		public boolean state;
		public String strTitle;
		public String strInfo;
		public String strType;
		public String strTime;
		public String strPicture;
		public News news;

		{
			picture = null;
			state = false;
			strTitle = null;
			strInfo = null;
			strType = null;
			strTime = null;
			strPicture = null;
			news = null;
		}
	}

	/**
	 * position is a zero-based index into mData. Items with no key open the details activity; all
	 * others open the web view. Both receive the item's position in the news cache in the Uri.
	 */
	public void changeTo(int position) {
		if (mData == null || mData.size() == 0)
			return;
		if (position < 0 || position >= mData.size()) {
			Toast
					.makeText(mActivity,
							"position out of bound " + String.valueOf(position),
							Toast.LENGTH_LONG).show();
			return;
		}
		// Turns the filtered list position into the item's index in the full news cache, and that
		// index goes into the Uri.
		position = News.getCacheNews(app).indexOf(mData.get(position).news);
		Uri uri = Uri.parse("content://news?position="
				+ String.valueOf(position));
		ArrayList<News> ns = News.getCacheNews(app);
		News n = ns.get(position);
		if (n.getKey() == null) {
			Intent intent = new Intent(mActivity, news_details_activity.class);
			intent.setDataAndType(uri, "html/*");
			startActivity(intent);
		} else {
			Intent intent = new Intent(mActivity, news_webview_activity.class);
			intent.setDataAndType(uri, "html/*");
			startActivity(intent);
		}
	}

	/**
	 * rtn is one based: the default 1 gives type 0, so nothing is filtered, and 3 gives type 2.
	 * The current page is then rebuilt with the new filter.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1093
				&& resultCode == 1093 && data != null) {
			int rtn = data.getIntExtra("rtn", 1);
			type = rtn - 1;
			getData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
