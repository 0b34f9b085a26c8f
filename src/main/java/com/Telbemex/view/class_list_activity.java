/*
 * Shows the signed-in user's classes in a list and opens a check-in list for the tapped class.
 * onCreate sets up the header, starts getData on a worker thread and attaches MyAdapter to the
 * ListView. The worker fetches the class list through the application's user object, turns it into
 * a string and posts it to mHandler. The handler parses it back into mData on the main thread and
 * tells the adapter to refresh. The adapter and changeTo both index mData by row position, so the
 * list stays empty until that message arrives.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class class_list_activity extends BaseActivity {
	private ListView myListView;
	private JSONArray mData = null;
	private MyAdapter mAdapter = null;
	private JSONObject mClass = null;
	
	/**
	 * Message codes shared by the worker thread in getData and mHandler.
	 */
	private final int MSG_CLASSLIST_READY = 11001;
	private final int MSG_CLASSLIST_ERROR = 11000;
	
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case MSG_CLASSLIST_READY:
					// The list travels as a string because a Bundle cannot hold a JSONArray; it is
					// parsed back here on the main thread.
					String strClassList = msg.getData().getString("classlist");
					if (strClassList != null) {
						try {
							// mData is replaced as a whole; if parsing fails, the previous data
							// and the rows on screen stay as they were.
							mData = new JSONArray(strClassList);
							if (mAdapter != null)
							mAdapter.notifyDataSetChanged();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case MSG_CLASSLIST_ERROR:
					C.showToast(class_list_activity.this, "获取班级信息错误");
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_list);

		initHead();

		if (btn_leftTop != null) btn_leftTop.setVisibility(View.VISIBLE);
		if (btn_rightTop != null) btn_rightTop.setVisibility(View.INVISIBLE);
		if (tv_head != null) tv_head.setText("班级列表");

		btn_leftTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		// The fetch starts before the adapter exists. Its message is handled on the main thread,
		// which is busy with onCreate until it returns, so mAdapter is already set when the
		// handler runs.
		getData();

		myListView = (ListView) findViewById(R.id.classList);
		mAdapter = new MyAdapter(this);
		myListView.setAdapter(mAdapter);

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				changeTo(pos);
			}
		});
	}

	
	
	private void getData() {
		new Thread() {
			@Override
			public void run() {
				AndbookApp app = (AndbookApp)getApplicationContext();
				User andUser = app.getUser_2();
				if (andUser != null) {
					JSONArray classlist = andUser.getClassList(class_list_activity.this);
					// A null class list sends no message, so the list simply stays empty.
					if (classlist != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_CLASSLIST_READY;
						Bundle b = new Bundle();
						b.putString("classlist", classlist.toString());
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				} else {
					C.showToast(class_list_activity.this, "没有用户信息，无法获取班级列表");
				}
			}
		}.start();
	}

	/**
	 * getView fills only title and info; the other fields are never set here.
	 */
	public final class ViewHolder extends ItemHolder {
		public ImageView img;
		public TextView title;
		public TextView info;
		public TextView type;
		public TextView intime;
		public Bitmap picture = null; 
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			// An empty count until the worker's data arrives keeps the ListView from calling
			// getView too early.
			return (mData!= null) ? mData.length() : 0;
		}

		/**
		 * Returns null while no data has arrived or when the entry at index is not a JSON object.
		 */
		public JSONObject getItem(int index) {
			JSONObject o = null;
			if (mData != null) {
				try {
					o = mData.getJSONObject(index);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return o;

		}

		/**
		 * Every row reports id 0; the click path relies on the position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when there is no recycled one; recycled rows carry
			// their ViewHolder as the tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.class_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			
			// If "classname" or "classtype" is missing, the remaining text is not set, so a
			// recycled row can keep the previous class's text.
			try {
				mClass = mData.getJSONObject(position);
				holder.title.setText(mClass.getString("classname"));
				holder.info.setText(mClass.getString("classtype"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			

			return convertView;
		}
	}

	/**
	 * Does nothing while mData is null. An out-of-range position shows a toast, and an entry
	 * without "id" shows the JSON error instead of opening the next screen.
	 */
	public void changeTo(int position) {
		if (mData != null) {
			if (position >=0 && position < mData.length()) {
				try {
					String classid = mData.getJSONObject(position).getString("id");
					Intent intent = new Intent(class_list_activity.this, checkin_list_activity.class);
					intent.putExtra("classid", classid);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
					C.showToast(class_list_activity.this, "error in click :" + e.getLocalizedMessage());
				}
			} else {
				Toast.makeText(this, "position out of bound " + position, Toast.LENGTH_LONG).show();
			}
		}
	}
}
