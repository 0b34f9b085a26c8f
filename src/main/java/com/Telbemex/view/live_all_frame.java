/*
 * Lists free, open live rooms and opens a room's detail page when one is tapped. getData on first
 * show, and loadRefresh on pull-down, load-more or a 1093 result, fetch the rooms through
 * Config.getLiveList under mLoadLock, keep the raw array in app.mLives and build mData with
 * makeData. The list reaches the screen through message 21001, whose handler sets mReady and
 * passes the list to MyAdapter.setData. Row pictures load lazily: getView starts getPicture for a
 * row without a bitmap, and message 2104 redraws once the bitmap is set.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class live_all_frame extends Fragment {
	private ArrayList<ViewHolder> mData = null;
	private JSONObject mNews = null;
	private MyListView myListView;
	private MyAdapter mAdapter = null;
	private AndbookApp app = null;
	private int type = 0;
	public CustomProgressDialog pd = null;
	private View mView = null;
	private Activity mActivity = null;
	/**
	 * Held by getData and loadRefresh for a whole load, so two loads never rebuild mData at the
	 * same time.
	 */
	private final Object mLoadLock = new Object();

	/**
	 * getCount reports 0 rows until this is true. A load (21001), message 2100 or a load-more sets it.
	 */
	boolean mReady = false;

	String TAG = "live_my_list";
	String mURL = null;
	int mType = -1;

	protected Button btn_leftTop, btn_rightTop;
	protected TextView tv_head;

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// If msg.obj is null the handler falls back to mData; a null list there leaves the
				// adapter with an empty list.
				case 21001: {
					mReady = true;
					if (mAdapter != null) {
						mAdapter.setData(msg.obj != null ? (ArrayList<ViewHolder>) msg.obj : mData);
						mAdapter.notifyDataSetChanged();
					}
				}
					break;
				// Sent when the room array is empty; the adapter keeps showing the rows it already
				// had.
				case 21002: {
					C.showToast(mActivity, "无直播信息");
				}
					break;
				// Marks the list ready like 21001 but keeps the adapter's current rows and also
				// shows the list footer.
				case 2100: {
					Log.d(TAG, "msg_resume");
					mReady = true;
					myListView.showFooter();
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
					break;
				case 2103: {
					C.showToast(mActivity, "无直播信息");
				}
					break;
				// Sent by getPicture after a bitmap is stored in a row, so getView now draws it.
				case 2104: {
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
					break;

				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		mView = inflater.inflate(R.layout.live_list, container, false);
		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		app = (AndbookApp) mActivity.getApplicationContext();

		myListView = (MyListView) mView.findViewById(R.id.my_listview);

		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mActivity == null)
					return;

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// loadRefresh runs to the end on this worker thread, so its handler
						// message is sent before onPostExecute calls onRefreshComplete.
						loadRefresh();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						myListView.onRefreshComplete();
					}
				}.execute();
			}
		});

		myListView.setOnMoreListener(new MyListView.OnMoreListener() {
			@Override
			public void onMore(int pos) {
				if (mActivity == null)
					return;

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// A load-more reloads the whole room list the same way as a pull-down;
						// nothing is appended.
						mReady = true;
						loadRefresh();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						myListView.onMoreComplete();
					}
				}.execute();
			}

			@Override
			public void onResume(int pos) {
			}
		});

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				if (mActivity == null)
					return;

				// List positions are one ahead of adapter rows, so position 1 opens row 0.
				int n = pos - 1;
				changeTo(n);

			}
		});

		mAdapter = new MyAdapter(mActivity);
		myListView.setAdapter(mAdapter);

		getData();

	}

	/**
	 * Turns a day number into a label: 0 to 6 give Sunday to Saturday, and -1 or any other value
	 * gives the 'any time' label.
	 */
	String weekday(int k) {
		switch (k) {
		case -1:
			return "随时";
		case 0:
			return "周日";
		case 1:
			return "周一";
		case 2:
			return "周二";
		case 3:
			return "周三";
		case 4:
			return "周四";
		case 5:
			return "周五";
		case 6:
			return "周六";
		}
		return "随时";
	}

	private void getData() {
		if (mActivity == null)
			return;

		Log.d(TAG, "getData");
		new Thread() {
			@Override
			public void run() {
				synchronized (mLoadLock) {
					mNews = Config.getLiveList(mActivity, false);
					try {
						JSONArray allrooms = mNews.getJSONArray("rooms");
						// app.mLives holds every room, including those makeData skips.
						app.mLives = allrooms;

						// A fresh list per load, so the adapter's previous rows stay untouched
						// until the handler receives 21001.
						mData = new ArrayList<ViewHolder>();
						if (allrooms == null || allrooms.length() <= 0) {
							mHandler.sendEmptyMessage(21002);
						} else {
							makeData(allrooms);
							mHandler.obtainMessage(21001, mData).sendToTarget();
						}
					} catch (JSONException e1) {
						// Rows added before the failure are still sent; if the fourth room lacks a
						// field, the rooms kept from the first three are shown. If getJSONArray
						// failed, mData is still the previous load's list.
						e1.printStackTrace();
						mHandler.obtainMessage(21001, mData).sendToTarget();
					}
				}
			}
		}.start();
	}

	/**
	 * Appends one ViewHolder per room to mData, skipping rooms with type 3, a price above 0 or a
	 * non-zero memberonly. Those three fields are read before the filters, so a room missing any
	 * of them throws and stops the loop for the rooms after it.
	 */
	public void makeData(JSONArray allrooms) throws JSONException {
		for (int i = 0; i < allrooms.length(); i++) {
			JSONObject m = allrooms.getJSONObject(i);
			int type = m.getInt("type");
			int price = m.getInt("price");
			int memberonly = m.getInt("memberonly");
			if (type == 3) {
				continue;
			}
			if (price > 0) {
				continue;
			}
			if (memberonly != 0) {
				continue;
			}
			int state = m.getInt("state");
			ViewHolder holder = new ViewHolder();
			holder.liveip = "";
			try {
				// A room without liveip gets a fixed host name instead.
				holder.liveip = m.getString("liveip");
			} catch (JSONException e) {
				holder.liveip = "video-center-bj.alivecdn.com";
			}
			holder.roomid = m.getInt("id");
			holder.strTitle = m.getString("title");
			int schedule_type = m.getInt("schedule_type");// 0具体播放时间
			// schedule_type 0 shows a date and hour: schedule_date "15" and start "20" give
			// "15日20点". Otherwise schedule_date is a weekday number, so 2 and "19" give the
			// Tuesday label followed by ",19点".
			if (schedule_type == 0) {
				holder.strTime = m.getString("schedule_date") + "日" + m.getString("schedule_starttime") + "点";
			} else {
				int wd = -1;
				try {
					// A non-numeric schedule_date leaves wd at -1, which weekday shows as the 'any
					// time' label.
					wd = m.getInt("schedule_date");
				} catch (Exception e) {
				}
				holder.strTime = weekday(wd) + "," + m.getString("schedule_starttime") + "点";
			}
			try {
				holder.picturename = m.getString("picture");
			} catch (JSONException e) {
				holder.picturename = null;
			}
			holder.strType = m.getString("tip") + ";房间号:" + m.getString("id");
			// The full room JSON is kept for the intents built in changeTo.
			holder.answer = m;
			mData.add(holder);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	/**
	 * 拉到顶部时刷新
	 */
	private void refreshData() {
		// Runs loadRefresh on a new thread, for callers such as onActivityResult that are not
		// already on a worker thread.
		new Thread() {
			@Override
			public void run() {
				loadRefresh();
			}
		}.start();
	}

	/**
	 * Does the refresh on the calling thread.
	 */
	private void loadRefresh() {
		synchronized (mLoadLock) {
			// Same steps as getData's thread, except that Config.getLiveList is called with true
			// instead of false.
			mNews = Config.getLiveList(mActivity, true);
			try {
				JSONArray allrooms = mNews.getJSONArray("rooms");
				app.mLives = allrooms;

				mData = new ArrayList<ViewHolder>();
				if (allrooms == null || allrooms.length() <= 0) {
					mHandler.sendEmptyMessage(21002);
				} else {
					makeData(allrooms);
					mHandler.obtainMessage(21001, mData).sendToTarget();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				mHandler.obtainMessage(21001, mData).sendToTarget();
			}
		}
	}

	// 获取图片并显示
	private void getPicture(ViewHolder holder) {
		final ViewHolder mH = holder;
		new Thread() {
			@Override
			public void run() {
				try {
					Bitmap bm = null;
					String p = mH.picturename;
					// A null or blank name loads the noimg drawable through
					// app.getBitmapFromResid.
					if (p == null || p.trim().equals("")) {
						bm = app.getBitmapFromResid(R.drawable.noimg);
					} else {
						bm = app.getBitmapFromPath(p);
					}

					// If no bitmap comes back, picture stays null, so the next getView of that row
					// starts another load.
					if (bm != null) {
						mH.picture = bm;
						Message msg = mHandler.obtainMessage();
						msg.what = 2104;
						mHandler.sendMessage(msg);
					} else
						mH.picture = null;
				} catch (Exception e) {
					mHandler.sendEmptyMessage(2103);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * n is an index into the adapter's rows. live_details_activity is started in every case, after
	 * live_video_activity when the room id appears in app.mPaids; errors in that check are
	 * ignored.
	 */
	public void changeTo(int position) {
		// Reads the adapter's list rather than mData, so the index matches the rows on screen even
		// while a load is rebuilding mData.
		ArrayList<ViewHolder> data = (mAdapter != null) ? mAdapter.mIndata : null;
		if (data == null || data.size() == 0)
			return;

		if (position >= 0 && position < data.size()) {
			ViewHolder m = data.get(position);
			int id = m.roomid;
			boolean isfound = false;
			try {
				if (app.mPaids != null && app.mPaids.length() > 0) {
					for (int i = 0; i < app.mPaids.length(); i++) {
						JSONObject paid = app.mPaids.getJSONObject(i);
						if (paid.getInt("id") == id) {
							isfound = true;
							break;
						}
					}
				}
				if (isfound) {
					int mRoomid = m.roomid;
					JSONObject mRoom = m.answer;
					// The video activity gets liveip as "url", the room id, the room JSON as text
					// and type 0.
					mURL = m.liveip;
					Intent intent = new Intent(mActivity, live_video_activity.class);
					Bundle bunde = new Bundle();
					bunde.putString("url", mURL);
					bunde.putInt("roomid", mRoomid);
					bunde.putString("room", mRoom.toString());
					bunde.putInt("type", 0);
					intent.putExtras(bunde);
					startActivity(intent);
				}
			} catch (Exception e) {
			}
			// Runs even when the paid check threw, since the catch above is empty.
			Intent intent = new Intent(mActivity, live_details_activity.class);
			Bundle bunde = new Bundle();
			bunde.putInt("id", id);
			bunde.putString("room", m.answer.toString());
			intent.putExtras(bunde);
			startActivity(intent);
		} else {
			Toast.makeText(mActivity, "position out of bound " + position, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a 1093 request that returns result 1093 with data is handled here; "rtn" defaults
		// to 1 and type becomes rtn - 1, so rtn 3 gives type 2.
		if (requestCode == 1093 && resultCode == 1093 && data != null) {
			int rtn = data.getIntExtra("rtn", 1);
			type = rtn - 1;
			refreshData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ArrayList<ViewHolder> mIndata;

		MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		/**
		 * Replaces mIndata with a new list filled from data through Constant.arraycopy; null data
		 * gives an empty list.
		 */
		public void setData(ArrayList<ViewHolder> data) {
			mIndata = new ArrayList<ViewHolder>();
			if (data != null) {
				Constant.arraycopy(data, 0, mIndata, 0, data.size());
			}

		}

		@Override
		public int getCount() {
			// Rows stay hidden until mReady is set, even when mIndata is filled.
			return mIndata != null && mReady ? mIndata.size() : 0;
		}

		@Override
		public ViewHolder getItem(int index) {
			return mIndata != null ? mIndata.get(index) : null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Row Views are reused; each call stores the current View's child views in this
			// position's holder before filling them.
			ViewHolder holder = mIndata.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.live_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.type = (TextView) convertView.findViewById(R.id.txtType);
				holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);
				convertView.setTag(holder);
			} else {
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.type = (TextView) convertView.findViewById(R.id.txtType);
				holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);
			}
			holder.title.setText(holder.strTitle);
			holder.intime.setText(holder.strTime);
			holder.type.setText(holder.strType);

			// A row without a bitmap is drawn blank and starts getPicture; each redraw before the
			// bitmap arrives starts another thread.
			if (holder.picture == null) {
				holder.img.setImageDrawable(null);
				getPicture(holder);
			} else {
				holder.img.setImageBitmap(holder.picture);
			}
			return convertView;
		}

	}

	/**
	 * Holds one room's display text, its bitmap once loaded, the raw room JSON in answer, and the
	 * views it was last drawn into.
	 */
	public final class ViewHolder extends ItemHolder {
		public int roomid = 0;
		public ImageView img;
		public TextView title;
		public TextView type;
		public TextView intime;
		public Bitmap picture = null;
		public String picturename = null;
		public boolean state = false;
		public String strTitle = null;
		public String strType = null;
		public String strPass = null;
		public String strTime = null;
		public int resPicture = 0;
		public int aw_state = -2;
		public JSONObject answer = null;
		public ImageView pass;
		public String liveip = null;
	}

}
