/*
 * Shows the subtypes of one supertype and returns the picked one to the caller. onCreate reads the
 * supertype and result code. getData then builds rows on a worker thread and hands the finished
 * list to mHandler, which alone replaces mData and redraws the list. Pull-to-refresh repeats
 * getData. Clicking an allowed row sets a result with the supertype and subtype and closes the
 * screen, while a row with allow 0 only shows a toast.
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
import com.Telbemex.data.Subtype;
import com.Telbemex.data.Supertype;
import com.Telbemex.data.ViewerPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;

public class filter_subtype_select_activity extends BaseActivity {
	private MyListView myListView;
	/**
	 * Replaced whole by mHandler and never edited in place, so the adapter only ever sees complete
	 * lists.
	 */
	private ArrayList<ViewHolder> mData = null;
	private MyAdatper mAdapter = null;
	private AndbookApp app = null;
	ViewerPreferences vp = null;
	private String mSubtype, mSupertype;
	/**
	 * Result code for setResult, taken from the rtnCode extra and 0 when the extra is absent.
	 */
	private int rtnCode = 0;
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// 12 brings the rows getData built; mData changes here, on the UI thread, with the redraw.
				case 12: // 数据加载完毕
					mData = (ArrayList<ViewHolder>) msg.obj;
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				case (-11):
					C.showToast(filter_subtype_select_activity.this, "没有联网,您处于离线模式");
					break;
				default:
					break;

				}
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		app = (AndbookApp) getApplicationContext();
		vp = new ViewerPreferences(this);
		initHead();
		myListView = (MyListView) findViewById(R.id.my_listview);
		Intent intent = this.getIntent();
		mSupertype = intent.getExtras().getString("supertype");
		// A missing supertype leaves the screen open with nothing loaded, since the return skips
		// all list setup.
		if (mSupertype == null) {
			C.showToast(this, "传递类别参数有错误，无法显示课程");
			return;
		}
		rtnCode = getIntent().getIntExtra("rtnCode", 0);
		try {
			tv_head.setText("选择" + mSupertype + "课程");
			btn_leftTop.setVisibility(View.VISIBLE);
			btn_leftTop.setText("返回");
			btn_leftTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			// The right button has no role here; INVISIBLE keeps its layout space.
			btn_rightTop.setVisibility(View.INVISIBLE);
			// getData only starts the thread, so the adapter created next shows zero rows until
			// message 12 arrives.
			getData();
			mAdapter = new MyAdatper(this);
			myListView.setAdapter(mAdapter);
			myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// doInBackground only starts another getData thread and returns, so
					// onRefreshComplete can run before the new rows are posted.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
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
					}.execute((Void) null);

				}
			});
			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					try {
						if (mData != null) {
							// pos-1 maps the list position to an mData index. The range check
							// turns a position of 0, or one past the end, into a toast instead of
							// an exception.
							int i = pos - 1;
							if (i >= 0 && i < mData.size()) {
								ViewHolder h = mData.get(i);
								mSupertype = h.cp.getSupertype();
								mSubtype = h.cp.getSubtype();
								// allow was copied from Subtype.getAllow when the row was built; a
								// value of 0 blocks selection.
								if (h.allow == 0) {
									Toast.makeText(filter_subtype_select_activity.this, "您尚未闯关到课程" + mSubtype + ",请确认！",
											Toast.LENGTH_SHORT).show();
								} else {
									// supertype不变，subtype从i转到j
									Intent intent = new Intent();
									intent.putExtra("supertype", mSupertype);
									intent.putExtra("subtype", mSubtype);
									// rtnCode, not RESULT_OK, is the result code the caller
									// receives.
									setResult(rtnCode, intent);
									finish();
								}
							} else {
								Toast.makeText(filter_subtype_select_activity.this, "position out of bound " + i, Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						Toast.makeText(filter_subtype_select_activity.this, "Access file error " + e.getMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				}
			});

			myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// A long press only toasts the raw list position; returning true consumes the
					// event.
					Toast.makeText(getApplicationContext(), arg2 + "", Toast.LENGTH_SHORT).show();
					return true;
				}

			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled only by the finish() here; other keys go to the base dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public final class ViewHolder extends ItemHolder implements Serializable {
		public TextView title;
		/**
		 * A select value of 1 gives the play icon and a bold title, and any other value gives the
		 * wait icon.
		 */
		public int select = 0;
		public int allow = 0;
		public ImageView img;
		public TextView info;
		Subtype cp = null;
	}

	class MyAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder = null;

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
				// View references are looked up again in both branches because the holder belongs
				// to the data row, and a recycled convertView may have shown another row.
				holder = mData.get(position);
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.supertype_list_item, null);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.img = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(holder);
				} else {
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.img = (ImageView) convertView.findViewById(R.id.icon);
				}
				holder.title.setText(holder.cp.getSubtype());
				// Fake bold is set on the title's paint, which belongs to the reused view, so it
				// is cleared explicitly for rows whose select is not 1.
				TextPaint tp = holder.title.getPaint();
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
	 * Builds the rows on a worker thread, then posts them with 12 so the adapter takes them on the UI thread.
	 */
	private void getData() throws JSONException {
		new Thread() {
			public void run() {
				ArrayList<Supertype> sups = Config.getSuperTypes(getApplicationContext());
				ArrayList<Subtype> types = null;
				int i;
				// The first supertype that matches mSupertype, ignoring case, supplies the
				// subtypes. If none matches, types stays null and an empty list is posted, which
				// clears the list.
				for (i = 0; i < sups.size(); i++) {
					Supertype sp = sups.get(i);
					if (sp.getSupertype().equalsIgnoreCase(mSupertype)) {
						types = sp.getSubtypes();
						break;
					}
				}
				ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
				if (types != null && types.size() > 0) {
					for (i = 0; i < types.size(); i++) {
						Subtype cp = types.get(i);
						ViewHolder holder = new ViewHolder();
						holder.allow = cp.getAllow();
						holder.cp = cp;
						data.add(holder);
					}
				}
				// The list travels as the message obj, and sendToTarget runs case 12 on the thread
				// that created mHandler, which is the UI thread.
				mHandler.obtainMessage(12, data).sendToTarget();
			}
		}.start();
	}

	/**
	 * A refresh is a full rebuild: the posted list replaces mData rather than being added to it.
	 */
	private void refreshData() throws JSONException {
		getData();
	}

}
