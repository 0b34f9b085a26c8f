/*
 * Shows a filterable list of live rooms fetched as JSON, and opens either the live stream or a
 * recording when a room is tapped. getData and refreshData each run on a worker thread: they build
 * ViewHolder rows from the "rooms" array, keep only the rows matching mState, swap them into mData
 * and post a message. mHandler, on the main thread, then pushes mData into MyAdapter, shows toasts
 * and dismisses the shared progress dialog pd. Tapping a row calls changeTo, which asks for a live
 * check, sets mURL and mType and posts LIVE_VIDEO_READY so the handler starts the player. The
 * filter screen returns a new mState through onActivityResult, which reloads the list.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.StreamView;
import com.Telbemex.video.VideoPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class live_list_activity extends BaseActivity {
	private MyListView myListView;
	private ArrayList<ViewHolder> mData = null;
	private MyAdapter mAdapter = null;
	/**
	 * State filter for the loaders: -2 keeps every room whose state is 0 or more, and any other
	 * value keeps only rooms whose "state" equals it.
	 */
	private int mState = -2;
	/**
	 * Used both as the request code and as the result code that onActivityResult expects back from
	 * the filter screen.
	 */
	private final int RESULT_FILTER = 1008;
	/**
	 * These message codes share mHandler's switch with the MSG_ constants below, so all of them
	 * must stay distinct.
	 */
	final int SUBTYPE_IMAGE_READY = 1009;
	final int SUBTYPE_IMAGE_ERROR = 1010;
	final int LIVE_VIDEO_READY = 1011;
	/**
	 * Written by changeTo's worker thread before it posts LIVE_VIDEO_READY; mType 0 starts
	 * StreamView, 1 starts VideoPlayerActivity, and -1 starts nothing.
	 */
	String mURL = null;
	int mType = -1;

	/**
	 * One dialog shared by every load: each starter creates it only when it is null, and every
	 * mHandler branch dismisses it and sets it back to null.
	 */
	public CustomProgressDialog pd;
	
	ViewerPreferences vp = null;

	/**
	 * Maps 0 to Sunday through 6 to Saturday; -1 and any value outside 0..6 give the "anytime"
	 * label.
	 */
	String weekday(int d) {
		String tt;
		switch (d) {
		case 0:
			tt = "周日";
			break;
		case 1:
			tt = "周一";
			break;
		case 2:
			tt = "周二";
			break;
		case 3:
			tt = "周三";
			break;
		case 4:
			tt = "周四";
			break;
		case 5:
			tt = "周五";
			break;
		case 6:
			tt = "周六";
			break;
		case -1:
		default:
			tt = "随时";
			break;
		}
		return tt;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	/**
	 * Values of mState other than -2, 0, 1 and 2 give an empty title.
	 */
	public String getHeadTitle() {
		String title = "";
		if (mState == -2) {
			title = "直播列表[全部]";
		} else if (mState == 0) {
			title = "直播列表[未开始]";
		} else if (mState == 1) {
			title = "直播列表[进行中]";
		} else if (mState == 2) {
			title = "直播列表[已完成]";
		}
		return title;
	}
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_list);
		initHead();

		if(btn_leftTop != null)
			btn_leftTop.setVisibility(View.VISIBLE);
		
		vp = new ViewerPreferences(this);
		
		if(tv_head != null)
			tv_head.setText(this.getHeadTitle());

		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 显示更多
		if(btn_rightTop != null){
		btn_rightTop.setVisibility(View.VISIBLE);
		btn_rightTop.setText("显示更多");
		btn_rightTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the current filter to the filter screen; its choice comes back through
				// onActivityResult.
				Intent i = new Intent(live_list_activity.this,
						filter_live_list_activity.class);
				i.putExtra("state", mState);
				startActivityForResult(i, RESULT_FILTER);
			}
		});}

		myListView = (MyListView) findViewById(R.id.my_listview);
		mAdapter = new MyAdapter(getApplicationContext());
		myListView.setAdapter(mAdapter);

		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Reuses a dialog that is already showing, so overlapping loads share one dialog,
				// which the first handler message closes.
				if(pd == null)
				{
					pd = CustomProgressDialog.createDialog(live_list_activity.this);
					pd.show();
				}
				// refreshData starts its own thread and returns at once, so onRefreshComplete runs
				// before the rows arrive; the list itself is updated later by mHandler.
				new AsyncTask<Void, Void, Void>() {
					@Override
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

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// List position 0 is not a data row: position 1 maps to the adapter's row 0, and
				// position 0 becomes -1, which changeTo rejects.
				changeTo(pos - 1);
			}
		});

		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Returning true consumes the long press, so the row's normal click handler does
				// not also run.
				Toast.makeText(getApplicationContext(),
						pos - 1 + " clicked ", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs the first load after onCreate has set up the adapter that the handler fills.
		getData();
	}

	private void getData() {
		if(pd == null)
		{
			pd = CustomProgressDialog.createDialog(live_list_activity.this);
			pd.show();
		}
		new Thread() {
			public void run() {
				// A null reply is reported as "no channels", the same message as an empty room
				// list.
				JSONObject rtn = Config.getLiveList(live_list_activity.this, false);
				if (rtn == null) {
					mHandler.sendEmptyMessage(MSG_ALREADY_SIX);
					return;
				}
				try {
					// A missing "rooms" key throws here and ends up in the MSG_GET_RET_ERROR
					// branch.
					JSONArray room_array = rtn.getJSONArray("rooms");
					ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
					// The rows go to mData only once all are built, so the two loaders never fill
					// one list together; with no rooms the old rows stay.
					if (room_array == null || room_array.length() <= 0) {
						mHandler.sendEmptyMessage(MSG_ALREADY_SIX);
						return;
					}
					for (int i = 0; i < room_array.length(); i++) {
						JSONObject answer = room_array.getJSONObject(i);
						// Rooms of type 3 are always skipped; a room with no "type" or "state"
						// throws and aborts the whole load instead of skipping that one room.
						int type = answer.getInt("type");
						if (type == 3)
							continue;
						int state = answer.getInt("state");
						// Example: with mState -2, a room with state -1 is dropped and one with
						// state 0 is kept; with mState 1, only rooms with state 1 are kept.
						if (mState == -2 && state < 0) {
							continue;
						} else if (mState != -2 && state != mState) {
							continue;
						}

						ViewHolder vh = new ViewHolder();
						
						try {
							// A room without "liveip" falls back to a fixed default host, which
							// changeTo later passes to the live check.
							vh.liveip = answer.getString("liveip");
						} catch(JSONException e) {
							vh.liveip = "video-center-bj.alivecdn.com";
						}
						
						vh.strTitle = answer.getString("title");
						// Type 0 gives a date form, such as date "15" and start "20" becoming
						// "15日20点"; other types give a weekday form, such as 5 and "20" becoming
						// "周五,20点".
						if (answer.getInt("schedule_type") == 0) {
							vh.strTime = answer.getString("schedule_date")
									+ "日" + answer.getString("schedule_starttime")
									+ "点";
						} else {
							int d;
							try {
								d = answer.getInt("schedule_date");
							} catch (Exception e) {
								d = -1;
							}
							vh.strTime = weekday(d) + ","
									+ answer.getString("schedule_starttime")
									+ "点";
						}
						vh.strPass = "";
						try {
							// Without a "picture" key the name is null, so getView shows the
							// default cover and getPicture loads it.
							vh.picturename = answer.getString("picture");
						} catch (JSONException e) {
							vh.picturename = null;
						}
						// A missing or zero "price" adds the free label; price 30 adds ";价格30元".
						vh.strType = answer.getString("tip") + ";房间号:"
								+ answer.getString("id");
						int aw_length = 0;
						try {
							aw_length = answer.getInt("price");
						} catch (JSONException e) {
						}
						if (aw_length == 0) {
							vh.strType += ";免费";
						} else {
							vh.strType += ";价格" + aw_length + "元";
						}
						// The raw room object is kept so changeTo can read its id later.
						vh.answer = answer;
						data.add(vh);
					}
					// The list is assigned before the message is posted, because the handler reads
					// mData when the message arrives.
					mData = data;
					mHandler.sendEmptyMessage(MSG_GET_RET);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_RET_ERROR);
				}
			}
		}.start();
	}

	/**
	 * Parses and filters exactly as getData does, so any change to the row format has to be made
	 * in both.
	 */
	private void refreshData() {
		if(pd == null)
		{
			pd = CustomProgressDialog.createDialog(live_list_activity.this);
			pd.show();
		}
		new Thread() {
			public void run() {
				// Unlike getData, this passes true to getLiveList.
				JSONObject rtn = Config.getLiveList(live_list_activity.this, true);
				if (rtn == null) {
					mHandler.sendEmptyMessage(MSG_ALREADY_SIX);
					return;
				}
				try {
					JSONArray room_array = rtn.getJSONArray("rooms");
					ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
					if (room_array == null || room_array.length() <= 0) {
						mHandler.sendEmptyMessage(MSG_ALREADY_SIX);
						return;
					}
					for (int i = 0; i < room_array.length(); i++) {
						JSONObject answer = room_array.getJSONObject(i);
						int type = answer.getInt("type");
						if (type == 3)
							continue;
						int state = answer.getInt("state");
						if (mState == -2 && state < 0) {
							continue;
						} else if (mState != -2 && state != mState) {
							continue;
						}

						ViewHolder vh = new ViewHolder();
						
						try {
							vh.liveip = answer.getString("liveip");
						} catch(JSONException e) {
							vh.liveip = "video-center-bj.alivecdn.com";
						}
						
						vh.strTitle = answer.getString("title");
						if (answer.getInt("schedule_type") == 0) {
							vh.strTime = answer.getString("schedule_date")
									+ "日" + answer.getString("schedule_starttime")
									+ "点";
						} else {
							int d;
							try {
								d = answer.getInt("schedule_date");
							} catch (Exception e) {
								d = -1;
							}
							vh.strTime = weekday(d) + ","
									+ answer.getString("schedule_starttime")
									+ "点";
						}
						vh.strPass = "";
						try {
							vh.picturename = answer.getString("picture");
						} catch (JSONException e) {
							vh.picturename = null;
						}
						vh.strType = answer.getString("tip") + ";房间号:"
								+ answer.getString("id");
						int aw_length = 0;
						try {
							aw_length = answer.getInt("price");
						} catch (JSONException e) {
						}
						if (aw_length == 0) {
							vh.strType += ";免费";
						} else {
							vh.strType += ";价格" + aw_length + "元";
						}
						vh.answer = answer;
						data.add(vh);
					}
					mData = data;
					mHandler.sendEmptyMessage(MSG_GET_RET);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_RET_ERROR);
				}
			}
		}.start();
	}

	final int MSG_ALREADY_SIX = 21002;
	final int MSG_GET_RET = 21001;
	final int MSG_GET_RET_ERROR = 21003;
	final int MSG_REFRESH = 21008;
	final int MSG_REFRESH_ERROR = 21009;

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case MSG_GET_RET: // 获取数据结束
					// setData builds a fresh adapter list from mData, so a later reassignment of
					// mData has no effect until the next message.
					if (mAdapter != null) {
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();
					}
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case MSG_ALREADY_SIX:
					C.showToast(live_list_activity.this, "没有直播频道");
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case MSG_GET_RET_ERROR:
					C.showToast(live_list_activity.this, "没有联网");
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case MSG_REFRESH:
					// Only notifies the adapter, so it redraws whatever rows the adapter already
					// holds.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					C.showToast(live_list_activity.this, "刷新显示");
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case MSG_REFRESH_ERROR:
					C.showToast(live_list_activity.this, "更新直播列表错误");
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case SUBTYPE_IMAGE_READY:
					// Redraws the rows so that a bitmap getPicture stored on a holder appears in
					// its row.
					if (mAdapter != null) {
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();
					}
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case SUBTYPE_IMAGE_ERROR:
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case LIVE_VIDEO_READY:
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}

					if (mType == 0) {
						Intent intent = new Intent(live_list_activity.this,
								StreamView.class);
						intent.putExtra("url", mURL);
						intent.putExtra("type", 0);
						startActivity(intent);
					} else if (mType == 1) {
						Intent intent = new Intent(live_list_activity.this,
								VideoPlayerActivity.class);
						String type = "video/*";
						Uri data = Uri.parse(mURL);
						intent.setDataAndType(data, type);
						intent.putExtra("type", 1);
						startActivity(intent);
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Checks the index on the UI thread, then resolves the room's stream on a worker thread and
	 * hands the result back through mHandler.
	 */
	public void changeTo(final int position) {
		if (mAdapter == null)
			return;

		// Guards against an index outside the adapter's rows.
		if (position < 0 || position >= mAdapter.getCount()) {
			Toast.makeText(this, "position out of bound " + position,
					Toast.LENGTH_LONG).show();
			return;
		}

		if(pd == null)
		{
			pd = CustomProgressDialog.createDialog(live_list_activity.this);
			pd.show();
		}
		
		// The row is read before the thread starts, so a list swap during the network call cannot
		// change which room is opened.
		final ViewHolder value = mAdapter.getItem(position);
		new Thread() {
			public void run() {
				JSONObject answer = value.answer;
				if (answer == null) {
					mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
					C.showToast(live_list_activity.this, "点击数据错误");
					return;
				}

				int id;
				try {
					// A room without a numeric "id" cannot be checked, so the dialog is closed
					// through the error message.
					id = answer.getInt("id");
				} catch (JSONException e) {
					mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
					C.showToast(live_list_activity.this, "点击数据错误");
					return;
				}

				AndbookApp app = (AndbookApp) getApplicationContext();
				// On a null reply the toast is posted to the UI thread, and the error message
				// dismisses the dialog.
				JSONObject rtn = Config.checkInReal(app, String.valueOf(id), value.liveip);
				if (rtn == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							C.showToast(live_list_activity.this, "直播目前不可用，请稍后再试");
						}
					});
					mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
					return;
				}

				{
					int comp = 0;
					try {
						// If "complete" is missing or unreadable, comp stays 0 and the room is
						// treated as live.
						comp = rtn.getInt("complete");
					} catch (Exception e) {
					}
					if (comp == 0) { // 直播中
						try {
							String url = rtn.getString("url");
							if (url.contains("livexs")) {
								mURL = "http://" + url.trim() + "/hls/ch" + id + ".m3u8";
								mURL += "?userid=" + app.getUser_2().getUserid()
										+ "&castip=" + url.trim();
							} else 
								if(url.contains("video-center-bj.alivecdn.com")) {
								//直接播放直播流
								mURL = "http://" + url.trim() + "/" + Constant.appid
										+ "/ch" + id + ".m3u8";
							} else {
								mURL = "http://" + url.trim() + "/hls/ch" + id + ".m3u8";
								mURL += "?userid=" + app.getUser_2().getUserid()
										+ "&castip=" + url.trim();
							}
							mType = 0;
							mHandler.sendEmptyMessage(LIVE_VIDEO_READY);
						} catch (JSONException e) {
							C.showToast(live_list_activity.this, "获取直播数据错误");
							mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
							e.printStackTrace();
						}
					} else { // 直播已经结束了，看直播记录
						// An ended room plays its first recording; an empty "value" array throws
						// on get(0) and goes to the error path.
						rtn = Config.getRecords(app, String.valueOf(id));
						if (rtn == null) {
							C.showToast(live_list_activity.this, "直播已经结束");
							mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
							return;
						}
						try {
							JSONArray records = rtn.getJSONArray("value");
							if (records == null) {
								throw new Exception("");
							}
							mURL = "http" + ":"
									+ records.getJSONObject(0).getString("url");
							mType = 1;
							mHandler.sendEmptyMessage(LIVE_VIDEO_READY);
						} catch (Exception e) {
							mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
							C.showToast(live_list_activity.this, "直播已经结束");
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Loads a row's bitmap on a worker thread and stores it on the row's holder, where getView
	 * picks it up after SUBTYPE_IMAGE_READY.
	 */
	private void getPicture(final int position) {
		final ViewHolder holder = mAdapter.getItem(position);
		new Thread() {
			public void run() {
				Bitmap bm = null;
				try {
					AndbookApp app = (AndbookApp) getApplicationContext();
					Resources resources = app.getResources();
					if (holder.picturename != null
							&& !holder.picturename.isEmpty()) {
						String p = holder.picturename;
						bm = app.getBitmapFromPath(p);
						if (bm == null) {
							// After a failed path load the name is set to the default cover's
							// name, and the cover is looked up as a drawable by that name.
							holder.picturename = "cover_live2";
							int indentify = resources.getIdentifier(app
									.getPackageName()
									+ ":drawable/" + holder.picturename, null,
									null);
							// getIdentifier returns 0 when no drawable has that name, so only
							// positive ids are decoded.
							if (indentify > 0) {
								bm = app.getBitmapFromResid(indentify);
							}
						}
					} else {
						int indentify = resources.getIdentifier(app
								.getPackageName()
								+ ":drawable/cover_live2", null, null);
						if (indentify > 0) {
							bm = app.getBitmapFromResid(indentify);
						}
					}
					// No message is posted when no bitmap could be obtained.
					if (bm != null) {
						holder.picture = bm;
						Message msg = mHandler.obtainMessage();
						msg.what = SUBTYPE_IMAGE_READY;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = mHandler.obtainMessage();
					msg.what = SUBTYPE_IMAGE_ERROR;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when both codes equal RESULT_FILTER and an intent came back; a missing
		// "state" extra resets the filter to -2, showing all rooms.
		if (RESULT_FILTER == requestCode && resultCode == RESULT_FILTER
				&& data != null) {
			mState = data.getIntExtra("state", -2);
			if(tv_head != null)
				tv_head.setText(this.getHeadTitle());
			
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Serves as both the data row and its view holder: the loaders fill the str fields, and
	 * getView binds the view references and reads the picture.
	 */
	public final class ViewHolder extends ItemHolder {
		public ImageView img;
		public TextView title;
		public TextView type;
		public ImageView pass;
		public TextView intime;
		public Bitmap picture = null;
		public String picturename = null;
		public boolean state = false;
		public String strTitle = null;
		public String strType = null;
		public String strPass = null;
		public String strTime = null;
		public int resPicture = 0;
		/**
		 * The title is drawn bold only when this is 0.
		 */
		public int aw_state = -2;
		public JSONObject answer = null;
		public String liveip = null;
	}
	
	class MyAdapter extends BaseAdapter {

		MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		/**
		 * Always replaces the list with a new one; null or empty input leaves it empty, so
		 * getCount returns 0.
		 */
		public void setData(ArrayList<ViewHolder> data) {
			mInData = new ArrayList<ViewHolder>();
			if (data != null && data.size() != 0) {
				Constant.arraycopy(data, 0, mInData, 0, data.size());
			}
		}

		public int getCount() {
			return mInData != null ? mInData.size() : 0;
		}

		public live_list_activity.ViewHolder getItem(int position) {
			// A bad index throws here; changeTo checks the bounds before calling this.
			return mInData != null ? mInData.get(position) : null;
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		/**
		 * The row's own holder receives the view references on every call, whether the view is new
		 * or recycled, because the tag set on a new view is never read back.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final live_list_activity.ViewHolder holder = mInData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.live_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = ((TextView) convertView.findViewById(R.id.title));
				holder.type = ((TextView) convertView.findViewById(R.id.txtType));
				holder.intime = ((TextView) convertView.findViewById(R.id.txtIntime));
				holder.picture = null;
				convertView.setTag(holder);
			} else {
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = ((TextView) convertView.findViewById(R.id.title));
				holder.type = ((TextView) convertView.findViewById(R.id.txtType));
				holder.intime = ((TextView) convertView.findViewById(R.id.txtIntime));
			}

			holder.title.setText(holder.strTitle);
			holder.intime.setText(holder.strTime);
			holder.type.setText(holder.strType);

			// A stored bitmap is shown as it is; otherwise the default cover is shown and
			// getPicture is started for this row.
			if (holder.picturename == null && holder.picture == null) {
				holder.img.setImageResource(R.drawable.cover_live2);
				getPicture(position);
			} else if (holder.picture != null) {
				holder.img.setImageBitmap(holder.picture);
			} else {
				holder.img.setImageResource(R.drawable.cover_live2);
				getPicture(position);
			}
			if (holder.aw_state == 0) {
				holder.title.getPaint().setFakeBoldText(true);
			} else {
				holder.title.getPaint().setFakeBoldText(false);
			}
			return convertView;
		}

		private LayoutInflater mInflater;
		/**
		 * Null until setData first runs, which is why getCount and getItem check for null.
		 */
		private ArrayList<live_list_activity.ViewHolder> mInData;
	}
}
