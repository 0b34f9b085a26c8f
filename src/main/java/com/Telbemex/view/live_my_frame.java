/*
 * Shows the live rooms the user has paid for as a list, with pull-to-refresh and a header refresh
 * button. onActivityCreated wires the views and the adapter, then getData, or later refreshData,
 * runs on a background thread. That thread fetches the room list and the paid list through Config,
 * stores both on the app object, filters the rooms with makeData and posts the resulting rows to
 * mHandler. mHandler is bound to the looper of the thread that built the fragment; it dismisses
 * the progress dialog, hands the rows to MyAdapter and ends a pull-to-refresh. Rows without a
 * bitmap start getPicture, and tapping a row opens live_video_activity for that room.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
public class live_my_frame extends Fragment
{
	protected Button btn_leftTop;
	protected Button btn_rightTop;
	protected TextView tv_head;
	private MyListView myListView;
	private ArrayList<ViewHolder> mData = new ArrayList<ViewHolder>();
	/**
	 * Both loader threads hold this lock for their whole run, so a refresh started during a load
	 * waits instead of rebuilding mData at the same time.
	 */
	private final Object mLoadLock = new Object();
	/**
	 * Set only by pull-to-refresh, not by the header button; the handler clears it and stops the
	 * list's refresh indicator on msg_over or msg_nodata.
	 */
	private boolean mRefreshing = false;
	private JSONObject mNews = null;
	private MyAdapter mAdapter = null;
	private AndbookApp app = null;
	public CustomProgressDialog pd;
	private int type = 0;
	private View mView = null;
	private Activity mActivity = null;
	/**
	 * MyAdapter.getCount reports 0 rows until the handler sets this after the first msg_over,
	 * msg_nodata or msg_resume.
	 */
	boolean mReady = false;
	int mRoomid = -1;
	JSONObject mRoom = null;
	String TAG = "live_my_list";
	String mURL = null;
	int mType = -1;

	/**
	 * Looks the header views up in mView, so it must run after onCreateView has inflated the
	 * layout.
	 */
	protected void initHead()
	{
		btn_leftTop = (Button) mView.findViewById(R.id.btn_leftTop);
		btn_rightTop = (Button) mView.findViewById(R.id.btn_rightTop);
		tv_head = (TextView) mView.findViewById(R.id.tv_head);
	}

	public String getHeadTitle()
	{
		return "我的直播";
	}

	final int LIVE_VIDEO_READY = 1011;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");
		mView = inflater.inflate(R.layout.live_list, container, false);
		return mView;

	}

	@Override
	public void onAttach(Activity activity)
	{
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// The application object must be an AndbookApp, or this cast throws.
		app = (AndbookApp) mActivity.getApplicationContext();

		initHead();
		if (btn_leftTop != null)
		{
			btn_leftTop.setVisibility(View.INVISIBLE);
		}
		if (tv_head != null)
		{
			tv_head.setText(getHeadTitle());
		}
		// Unlike the other two header views, btn_rightTop is used without a null check, so the
		// layout must contain it.
		btn_rightTop.setVisibility(View.VISIBLE);
		btn_rightTop.setText("刷新");
		btn_rightTop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{

				refreshData();
			}

		});
		myListView = (MyListView) mView.findViewById(R.id.my_listview);
		myListView.hideFooter();
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				if (mActivity != null)
				{
					// The handler clears the refresh indicator when the new data arrives.
					mRefreshing = true;
					refreshData();

				}
			}
		});
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				if (mActivity != null)
				{
					// the list has a header row, so positions start at 1
					changeTo(pos - 1);
				}
			}
		});
		// The adapter has to exist before getData starts, because the handler only passes rows on
		// when mAdapter is non-null.
		mAdapter = new MyAdapter(mActivity);
		myListView.setAdapter(mAdapter);

		getData();

	}

	/**
	 * Maps 0 to 6 to the weekday names from Sunday to Saturday, for example 3 gives 周三; -1 and any
	 * other value fall back to 随时.
	 */
	String weekday(int day)
	{
		String name = "随时";
		switch (day)
		{
		case -1:
			name = "随时";
			break;
		case 0:
			name = "周日";
			break;
		case 1:
			name = "周一";
			break;
		case 2:
			name = "周二";
			break;
		case 3:
			name = "周三";
			break;
		case 4:
			name = "周四";
			break;
		case 5:
			name = "周五";
			break;
		case 6:
			name = "周六";
			break;
		}
		return name;
	}

	/**
	 * Same work as refreshData, except that it passes false instead of true to getLiveList and
	 * only creates and shows a dialog when none is open.
	 */
	private void getData()
	{

		if (pd == null)
		{
			pd = CustomProgressDialog.createDialog(mActivity);
			pd.show();
		}

		new Thread()
		{

			public void run()
			{
				synchronized (mLoadLock)
				{
					mData = new ArrayList<ViewHolder>();
					mNews = Config.getLiveList(mActivity, false);
					// get my product
					JSONObject my = Config.getMyPaids(mActivity);
					// Without a paid list there is nothing to show, so the thread reports no data
					// before it touches the room list.
					if (my == null)
					{
						mHandler.sendEmptyMessage(msg_nodata);
						return;
					}
					try
					{
						JSONArray rooms = mNews.getJSONArray("rooms");
						app.mLives = rooms;
						mData = new ArrayList<ViewHolder>();
						JSONArray paids = my.getJSONArray("value");
						app.mPaids = paids;

						if ((paids == null) || (paids.length() == 0))
						{
							mHandler.sendEmptyMessage(msg_nodata);
							return;
						}
						if ((rooms != null) && (rooms.length() > 0))
						{
							makeData(rooms, paids);
							// The message carries the mData list itself; setData builds a new list
							// for the adapter from it, so a later load that reassigns mData does
							// not change the rows on screen.
							mHandler.obtainMessage(msg_over, mData).sendToTarget();
						} else
						{
							mHandler.sendEmptyMessage(msg_nodata);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						// On a JSON error the rows built so far are still delivered; if the third
						// paid room lacks a title, the first two still appear.
						mHandler.obtainMessage(msg_over, mData).sendToTarget();
						return;

					}
				}
			}
		}.start();
	}

	/**
	 * For each room, scans the whole paid list for an entry whose productid equals the room id, so
	 * the cost is rooms times paids. A paid room is still skipped when its type is 3, its price is
	 * above 0 or memberonly is non-zero. The rest become rows whose subtitle joins the room id,
	 * the schedule and the tip. For example id 5, schedule_type 0, date "12", start "20" and tip
	 * "hot" give "房间号:5,12日20点,hot".
	 */
	public void makeData(JSONArray allrooms, JSONArray paids)
			throws JSONException
	{
		for (int i = 0; i < allrooms.length(); i++)
		{
			JSONObject room = allrooms.getJSONObject(i);
			boolean isfound = false;
			for (int j = 0; j < paids.length(); j++)
			{
				JSONObject paid = paids.getJSONObject(j);
				if (paid.getInt("productid") == room.getInt("id"))
				{
					isfound = true;
					break;
				}
			}
			if (isfound == false)
				continue;
			// This local shadows the field of the same name.
			int type = room.getInt("type");
			int price = room.getInt("price");
			int memberonly = room.getInt("memberonly");
			if (type == 3 || price > 0 || memberonly != 0)
				continue;

			int state = room.getInt("state");

			ViewHolder holder = new ViewHolder();
			holder.liveip = "";
			try
			{
				holder.liveip = room.getString("liveip");
			} catch (JSONException e)
			{
				// A room without liveip gets a fixed fallback host.
				holder.liveip = "video-center-bj.alivecdn.com";
			}

			holder.roomid = room.getInt("id");
			holder.strTitle = room.getString("title");
			holder.strType = "房间号:" + room.getString("id");
			// Schedule type 0 treats schedule_date as a day of the month; any other type treats it
			// as a weekday, so date 2 and start "20" give "房间号:5,周二,20点".
			if (room.getInt("schedule_type") == 0)
			{
				holder.strType = holder.strType + ","
						+ room.getString("schedule_date") + "日"
						+ room.getString("schedule_starttime") + "点";
			} else
			{
				int day = -1;
				try
				{
					// A missing or non-integer schedule_date keeps -1, which weekday shows as 随时.
					day = room.getInt("schedule_date");
				} catch (Exception e)
				{

				}
				holder.strType = holder.strType + ","
						+ weekday(day) + ","
						+ room.getString("schedule_starttime") + "点";
			}
			try
			{
				holder.picturename = room.getString("picture");
			} catch (JSONException e)
			{
				// A null name later makes getPicture load the noimg drawable.
				holder.picturename = null;
			}
			holder.strType += "," + room.getString("tip");
			// The whole room object is kept so changeTo can pass it to the video screen.
			holder.answer = room;
			mData.add(holder);

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");

	}

	/**
	 * Unlike getData, this shows the dialog even if one is already open.
	 */
	private void refreshData()
	{
		if (pd == null)
		{
			pd = CustomProgressDialog.createDialog(mActivity);
		}
		pd.show();
		new Thread()
		{
			public void run()
			{
				synchronized (mLoadLock)
				{
					mData = new ArrayList<ViewHolder>();
					mNews = Config.getLiveList(mActivity, true);
					// get my product
					JSONObject my = Config.getMyPaids(mActivity);
					if (my == null)
					{
						mHandler.sendEmptyMessage(msg_nodata);
						return;
					}
					try
					{
						JSONArray rooms = mNews.getJSONArray("rooms");
						app.mLives = rooms;
						mData = new ArrayList<ViewHolder>();
						JSONArray paids = my.getJSONArray("value");
						app.mPaids = paids;
						if ((paids == null) || (paids.length() == 0))
						{
							mHandler.sendEmptyMessage(msg_nodata);
							return;
						}
						if ((rooms != null) && (rooms.length() > 0))
						{
							makeData(rooms, paids);
							mHandler.obtainMessage(msg_over, mData).sendToTarget();
						} else
						{
							mHandler.sendEmptyMessage(msg_nodata);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						mHandler.obtainMessage(msg_over, mData).sendToTarget();
						return;
					}
				}
			}
		}.start();
	}

	/**
	 * Starts a new thread on every call, and getView calls it on each bind while the picture is
	 * null, so one row can start several loads. If no bitmap comes back, nothing is posted and the
	 * row stays blank until it is bound again.
	 */
	private void getPicture(final ViewHolder holder)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Bitmap bm = null;
					String p = holder.picturename;
					if ((p == null) || (p.trim().equals("")))
					{
						bm = app.getBitmapFromResid(R.drawable.noimg);
					} else
					{
						bm = app.getBitmapFromPath(p);
					}
					if (bm != null)
					{
						// The bitmap is stored from the worker thread; the msg_img redraw then
						// lets getView put it into the ImageView.
						holder.picture = bm;
						Message msg = mHandler.obtainMessage();
						msg.what = msg_img;
						mHandler.sendMessage(msg);
					} else
					{
						holder.picture = null;
					}
				} catch (Exception e)
				{
					mHandler.sendEmptyMessage(msg_ex);
					e.printStackTrace();

				}
			}
		}.start();
	}

	final int msg_over = 21001;
	final int msg_nodata = 21002;
	final int msg_ex = 2103;
	final int msg_resume = 2100;
	final int msg_img = 2104;
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler()
	{


		public void handleMessage(Message msg)
		{
			if (Thread.currentThread().isInterrupted())
			{

				return;
			}
			switch (msg.what)
			{
			case msg_ex:

				C.showToast(mActivity, "无直播信息");
				break;
			case msg_img:
				if (mAdapter != null)
				{
					mAdapter.notifyDataSetChanged();
				}
				break;
			// Clearing pd lets the next getData create and show a fresh dialog.
			case msg_over:
				if (pd != null)
				{
					pd.dismiss();
					pd = null;
				}
				mReady = true;
				if (mAdapter != null)
				{
					mAdapter.setData((ArrayList<ViewHolder>) msg.obj);
					mAdapter.notifyDataSetChanged();

				}
				break;
			case msg_resume:
				Log.d(TAG, "msg_resume");
				mReady = true;
				if (mAdapter != null)
				{
					mAdapter.notifyDataSetChanged();
				}
				break;
			case msg_nodata:
				if (pd != null)
				{
					pd.dismiss();
					pd = null;
				}
				mReady = true;
				C.showToast(mActivity, "无直播信息");
				break;
			}
			// Only the two final outcomes of a load end a pull-to-refresh; image and error
			// messages leave it running.
			if (mRefreshing && (msg.what == msg_over || msg.what == msg_nodata))
			{
				mRefreshing = false;
				myListView.onRefreshComplete();
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Holds both the row's data and the views it is currently drawn into; getView rebinds the view
	 * fields on each call.
	 */
	public final class ViewHolder extends ItemHolder
	{
		public int roomid = 0;
		public ImageView img;
		public TextView title;
		public Bitmap picture = null;
		public String picturename = null;
		public boolean state = false;
		public TextView type;
		public ImageView pass;
		public String strTitle = null;
		public String strType = null;
		public String strPass = null;
		public String strTime = null;
		public int resPicture = 0;
		public int aw_state = -2;
		public JSONObject answer = null;
		public String liveip = null;
	}

	/**
	 * Opens the room at position in the adapter's rows. An empty list returns silently, and an out-of-range
	 * position only shows a toast. The room JSON is passed as a string extra, along with its
	 * stream host and id.
	 */
	public void changeTo(int position)
	{
		ArrayList<ViewHolder> data = (mAdapter != null) ? mAdapter.mIndata : null;
		if (data == null || data.size() == 0)
		{
			return;
		}

		if ((position < 0) || (position >= data.size()))
		{
			Toast.makeText(mActivity, "position out of bound " + position, Toast.LENGTH_LONG).show();
			return;
		}
		ViewHolder holder = data.get(position);

		// A row built by makeData always has answer set, so this branch only toasts for rows made
		// elsewhere.
		JSONObject answer = holder.answer;
		if (answer == null)
		{
			mHandler.sendEmptyMessage(msg_ex);
			return;
		}
	
		// The chosen room is also kept in fields, so it is still available after the video screen
		// starts.
		mRoomid = holder.roomid;
		mRoom = holder.answer;
		mURL = holder.liveip;
		Intent intent = new Intent(mActivity, live_video_activity.class);
		intent.putExtra("url", mURL);
		intent.putExtra("roomid", mRoomid);
		intent.putExtra("room", mRoom.toString());
		intent.putExtra("type", 0);
		startActivity(intent);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only answers that carry request and result code 1093 and an intent are handled; an rtn
		// of 1, the default, sets type to 0, and 3 sets it to 2, before a reload.
		if ((requestCode == 1093) && (resultCode == 1093) && (data != null))
		{
			int rtn = data.getIntExtra("rtn", 1);
			type = rtn - 1;
			refreshData();
		} else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	class MyAdapter extends BaseAdapter
	{
		ArrayList<ViewHolder> mIndata;
		private LayoutInflater mInflater;

		MyAdapter(Context c)
		{
			mInflater = LayoutInflater.from(c);

		}

		public void setData(ArrayList<ViewHolder> data)
		{
			mIndata = new ArrayList<ViewHolder>();
			if (data != null)
			{
				Constant.arraycopy(data, 0, mIndata, 0, data.size());
			}
		}

		public int getCount()
		{
			// Reports no rows until the first load finishes, even if setData has already run.
			return ((mIndata != null) && (mReady)) ? mIndata.size() : 0;
		}

		public ViewHolder getItem(int index)
		{
			return (mIndata != null ? mIndata.get(index) : null);
		}

		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * New rows are inflated with no parent. Both branches look the child views up again, so a
		 * recycled row is tied to the holder for this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = mIndata.get(position);
			if (convertView == null)
			{

				convertView = mInflater.inflate(R.layout.live_list_item, null);

				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.type = (TextView) convertView.findViewById(R.id.txtType);

				convertView.setTag(holder);

			} else
			{
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.type = (TextView) convertView.findViewById(R.id.txtType);
			}

			holder.title.setText(holder.strTitle);
			holder.type.setText(holder.strType);

			// Clears any old image before loading, so a recycled row does not show another room's
			// picture.
			if (holder.picture == null)
			{
				holder.img.setImageDrawable(null);
				getPicture(holder);
			} else
			{
				holder.img.setImageBitmap(holder.picture);
			}

			return convertView;
		}
	}

}
