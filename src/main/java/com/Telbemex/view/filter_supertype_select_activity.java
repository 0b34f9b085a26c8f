/*
 * Lets the user pick one supertype from the list returned by Config.getSuperTypes and hands the
 * choice back to the calling activity. onCreate reads the current choice and a result code from
 * the intent extras. getData then builds ViewHolder rows on a worker thread and passes them to
 * mHandler, which stores them in mData on the main thread for MyAdatper to draw. The row that
 * matches the current choice is drawn bold with the t_play icon. Tapping a row sets the result
 * with the chosen name under "supertype" and finishes; pull-to-refresh runs getData again.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.KeyEvent;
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
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Supertype;
import com.Telbemex.data.ViewerPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;

public class filter_supertype_select_activity extends BaseActivity {
	private MyListView myListView;
	private ArrayList<ViewHolder> mData = null;
	private MyAdatper mAdapter = null;

	private AndbookApp app = null;
	ViewerPreferences vp = null;
	private String mSupertype = null;
	private int rtnCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.product_list);

		app = (AndbookApp) getApplicationContext();
		vp = new ViewerPreferences(this);

		initHead();

		myListView = (MyListView) findViewById(R.id.my_listview);

		Intent intent = this.getIntent();
		Bundle bunde = intent.getExtras();
		// Bundle.getString gives null when the key is absent; mSupertype then stays null and
		// getData marks no row as selected.
		mSupertype = bunde.getString("supertype");

		// This code is passed to setResult on a pick; with the default 0 the caller gets the same
		// value as Activity.RESULT_CANCELED.
		rtnCode = getIntent().getIntExtra("rtnCode", 0);

		try {
			tv_head.setText("选择方向");
			btn_leftTop.setVisibility(View.VISIBLE);
			btn_leftTop.setText("返回");
			btn_leftTop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			btn_rightTop.setVisibility(View.INVISIBLE);

			// getData builds the rows on a worker thread and posts them with message 12. The adapter
			// made next shows 0 rows until mData is set.
			getData();

			mAdapter = new MyAdatper(this);
			myListView.setAdapter(mAdapter);

			myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								// refreshData only starts getData's thread and returns, so
								// onRefreshComplete can run before message 12 brings the new rows.
								refreshData();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							myListView.onRefreshComplete();
						}
					}.execute();
				}
			});

			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					try {
						if (mData != null) {
							// List positions are one ahead of mData indexes: position 1 is mData
							// index 0, and position 0 gives n = -1, which takes the toast branch.
							int n = pos - 1;
							if (n >= 0 && n < mData.size()) {
								ViewHolder holder = mData.get(n);
								mSupertype = holder.cp.getSupertype();
								// 退出当前activity
								Intent intent = new Intent(filter_supertype_select_activity.this, DownLoadActivity.class);
								intent.putExtra("supertype", mSupertype);
								setResult(rtnCode, intent);
								finish();
							} else
								Toast.makeText(filter_supertype_select_activity.this, "position out of bound " + n, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(filter_supertype_select_activity.this, "Access file error " + e.getMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});

			myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Shows the raw list position, not the mData index, and returns true so the
					// press does not also reach onItemClick.
					Toast.makeText(getApplicationContext(), arg2 + "", Toast.LENGTH_SHORT).show();
					return true;// 如果返回false，单击事件会继续传递，触发onItemClick，如果返回true，则拦截事件
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 12 sets mData to getData's rows and redraws the list; -11 shows the offline toast.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 12: {
					// msg.obj is the ArrayList built in getData; replacing mData here keeps every
					// write to it on the handler's thread.
					mData = (ArrayList<ViewHolder>) msg.obj;
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
					break;
				case -11: {
					C.showToast(filter_supertype_select_activity.this, "没有联网,您处于离线模式");
				}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) { // 捕获返回键
		// Back on ACTION_DOWN finishes and is consumed here. Other key events go on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void getData() throws JSONException {
		new Thread() {
			@Override
			public void run() {
				// Each Supertype becomes one ViewHolder, in the same order.
				ArrayList<Supertype> types = Config.getSuperTypes(filter_supertype_select_activity.this);
				ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();

				for (int i = 0; i < types.size(); i++) {
					Supertype cp = types.get(i);
					ViewHolder holder = new ViewHolder();
					// Case is ignored, so a current value of "abc" marks a row named "ABC"; every
					// row that matches is marked, not just the first.
					if (mSupertype != null && cp.getSupertype().equalsIgnoreCase(mSupertype)) {
						holder.select = 1;
					}
					holder.cp = cp;
					data.add(holder);
				}

				// Sends the finished list as message 12 rather than setting mData from this
				// thread.
				mHandler.obtainMessage(12, data).sendToTarget();
			}
		}.start();
	}

	/**
	 * 拉到顶部时刷新
	 * 
	 * @throws JSONException
	 */
	private void refreshData() throws JSONException {
		getData();
	}

	/**
	 * Reads mData from the activity on each call, so notifyDataSetChanged after message 12 is
	 * enough to show new rows.
	 */
	class MyAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder = null;
		Supertype cp = null;

		public MyAdatper(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return mData != null ? mData.get(index) : null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			if (mData != null) {
				holder = mData.get(position);
				// Whether the row View is new or reused, its title and icon views are looked up
				// again and stored in this position's ViewHolder; the tag set on new Views is not
				// read back here.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.supertype_list_item, null);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.img = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(holder);
				} else {
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.img = (ImageView) convertView.findViewById(R.id.icon);
				}

				cp = holder.cp;
				holder.title.setText(cp.getSupertype());
				// 选中项加粗显示
				TextPaint tp = holder.title.getPaint();
				// Both branches set the icon and the bold flag, since a reused row View may still
				// show the previous row's state.
				if (holder.select == 1) {
					holder.img.setImageResource(R.drawable.t_play);
					tp.setFakeBoldText(true);
				} else {
					tp.setFakeBoldText(false);
					holder.img.setImageResource(R.drawable.t_wait);
				}
			}
			return convertView;
		}

	}

	/**
	 * One per supertype row: cp is the data, select is 1 for the current choice and 0 otherwise,
	 * and title and img point at the views it was last drawn into.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {
		public TextView title;
		public TextView info;
		public ImageView img;
		public int select = 0;
		Supertype cp = null;
	}

}
