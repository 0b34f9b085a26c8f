/*
 * Shows subtypes from Config.getTypes in a pull-to-refresh MyListView and loads each row's picture
 * on a background thread. The adapter binds rows through ViewHolder objects and tags every Subtype
 * with the holder of its row. Each picture thread sends its JPEG bytes and position to mHandler,
 * which finds the holder through that tag and draws the image only if the holder is still bound to
 * that position. A row click stores the Subtype in mSubtype, then posts a message whose handling
 * opens the product list through subtype_main_activity. mData is read by the adapter and the
 * handler, and is swapped whole by a refresh.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.IO;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class subtype_list_activity extends BaseActivity {
	/**
	 * Null until onCreate; the adapter counts it as empty while null. A refresh replaces the whole
	 * list on the UI thread.
	 */
	private ArrayList<Subtype> mData = null;
	/**
	 * Set by the click listener before MSG_CLICK_ITEM is posted, and read when the handler
	 * processes that message.
	 */
	private Subtype mSubtype;
	private ProgressDialog pd;
	// 位本类自定义的handler消息，用来响应选项条目片被点击的事件
	private final int MSG_CLICK_ITEM = 101;
	// 为本类自定义的handler消息，用来响应选项条目被长按的事件
	@SuppressWarnings("unused")
	private final int MSG_LONGCLICK_ITEM = 110;

	private MyListView myListView;
	private ArrayList<CacheProduct> mProducts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.subtype_list);
		mData = this.getData();
		this.initHead();
		btn_leftTop.setVisibility(View.INVISIBLE);
		tv_head.setText("课程");
		myListView = (MyListView) this.findViewById(R.id.my_listview);
		final MyAdatper adapter = new MyAdatper(this);
		myListView.setAdapter(adapter);
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The 500 ms sleep and Config.getTypes run off the UI thread. Only onPostExecute
				// touches mData and the adapter.
				new AsyncTask<Void, Void, Void>() {
					private ArrayList<Subtype> mFresh;
					private boolean mLoaded;

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// 调用数据加载方法，获取最新数据
							Thread.sleep(500);
							mFresh = refreshData();
							mLoaded = true;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// mLoaded stays false if the sleep is interrupted, so the old data is
						// kept. onRefreshComplete still runs, so the refresh indicator always
						// ends.
						if (mLoaded) {
							mData = mFresh;
							adapter.notifyDataSetChanged();
						}
						myListView.onRefreshComplete();
					}

				}.execute((Void) null);
			}
		});

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long id) {
				// Position 0 is ignored, and later positions are shifted down by one to index
				// mData. For example, a tap at pos 3 opens mData.get(2).
				if (pos > 0) {
					pos = pos - 1;
					mSubtype = mData.get(pos);
					if (mSubtype == null) {
						Toast.makeText(getApplicationContext(),
								pos + " has no data to show", Toast.LENGTH_SHORT)
								.show();
					} else {
						// The thread only posts MSG_CLICK_ITEM. The navigation itself runs in
						// handleMessage on the thread that owns mHandler.
						new Thread(new Runnable() {
							@Override
							public void run()
							{
								Message msg = mHandler.obtainMessage();
								msg.what = MSG_CLICK_ITEM;
								mHandler.sendMessage(msg);
							}
						}).start();
					}

				}
			}
		});

		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Toast.makeText(getApplicationContext(),arg2+"",Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	void setWait() {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 转圈

		pd.setTitle("提示");
		pd.setMessage("这是一个圆形进度条对话框");
		pd.setIcon(R.drawable.ic_launcher);
		pd.setIndeterminate(false);
		pd.setCancelable(true);
		pd.show();
	}

	// 获取数据
	private ArrayList<Subtype> getData() {
		return Config.getTypes(this);
	}

	// 刷新数据
	private ArrayList<Subtype> refreshData() {
		ArrayList<Subtype> newsubtypes = Config.getTypes(this);
		return newsubtypes;
	}

	class MyAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Scratch fields that each getView call overwrites. They hold no state between rows.
		 */
		ViewHolder holder = null;
		Subtype sub = null;

		public MyAdatper(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (mData != null) ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mData != null) ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			sub = mData.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.subtype_list_item,
						null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
				holder.picture = null;
			} else {
				holder = (ViewHolder) convertView.getTag();
				// When a recycled row comes back for a different position, its old bitmap is
				// dropped. show() then sets the placeholder icon until the new picture arrives.
				if (holder.position != position) {
					holder.picture = null;
					holder.show();
				}
			}
			holder.position = position;
			// Every item bound to a row gets this holder as its tag.
			// The picture handler finds the row through this tag.
			sub.setTag(holder);
			holder.title.setText(sub.getSubtype());
			holder.info.setText("产品:" + sub.getSupertype());
			// A fetch starts whenever the holder has no bitmap: on first inflation, after
			// rebinding to another position, or while an earlier fetch has not finished. A row
			// rebound to the same position keeps its image.
			if (holder.picture == null) {
				getPicture(position, sub);
			}
			return convertView;
		}
	}

	/**
	 * Runs on a new thread per call and always reports back through mHandler, never by touching
	 * views. It sends what 12 with the picture bytes and position, or what -11 when anything
	 * throws.
	 */
	private void getPicture(final int position, final Subtype sub) {
		new Thread() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				try {
					byte[] data;
					Subtype t_subtype = sub;
					int pos = position;
					String localpicture = t_subtype.getPicture();
					// The picture name is turned into a URL by the application object. A null
					// result skips loading, and the handler then draws the placeholder.
					localpicture = ((AndbookApp) getApplicationContext()).getSubtypeImageURL(localpicture, 4);
					if (localpicture != null) {
						Bitmap bm = IO.returnBitMap(subtype_list_activity.this, localpicture);
						if (bm != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// The bitmap is re-encoded as JPEG at quality 100 so it can travel in
							// the Bundle as bytes. The handler decodes it back on arrival.
							bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							data = baos.toByteArray();
							b.putByteArray("picture", data);
						} else {
							b.putByteArray("picture", null);
						}
					} else {
						b.putByteArray("picture", null);
					}
					b.putInt("position", pos);
					Message msg = mHandler.obtainMessage();
					msg.what = 12;
					msg.setData(b);
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = mHandler.obtainMessage();
					msg.what = -11;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Per-row view cache. position is the adapter position the row is currently bound to, and the
	 * picture handler compares against it. picture caches the decoded bitmap so a rebind to the
	 * same position skips the fetch.
	 */
	public final class ViewHolder extends ItemHolder implements
			java.io.Serializable {
		private static final long serialVersionUID = 7665294931469276023L;
		public ImageView img;
		public TextView title;
		public TextView info;
		public Bitmap picture;
		public int position;

		public void show() {
			if (picture != null) {
				img.setImageBitmap(picture);
			} else {
				img.setImageResource(android.R.drawable.ic_menu_agenda);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// Handler code runs on the UI thread, so this checks that thread's interrupt flag
			// before dispatching.
			if (!Thread.currentThread().isInterrupted()) {
				Bundle b;
				switch (msg.what) {
				case MSG_CLICK_ITEM:
					// Relies on mSubtype having been assigned by onItemClick just before the
					// message was posted.
					subtype_main_activity.changeToProductList(mSubtype.getSubtype(), null);
					break;
				case -11:
					C.showToast(subtype_list_activity.this,"没有联网,您处于离线模式");
					break;
				case 12:
					b = msg.getData();
					byte[] p = b.getByteArray("picture");
					int pos = b.getInt("position");
					Subtype n = mData.get(pos);
					// The holder comes from the Subtype's tag set in getView. With no holder, or a
					// holder now bound to another position, the message is dropped and
					// super.handleMessage is skipped.
					ViewHolder holder = (ViewHolder) n.getTag();
					if (holder != null && holder.position == pos) {
						Bitmap bm;
						if (p != null) {
							// Null bytes mean the loader found no picture, so the system agenda
							// icon is decoded in its place. Either result is cached in
							// holder.picture so the row is not fetched again.
							bm = BitmapFactory.decodeByteArray(p, 0, p.length);
						} else {
							bm = BitmapFactory.decodeResource(getResources(),
									android.R.drawable.ic_menu_agenda);
						}
						holder.img.setImageBitmap(bm);
						holder.picture = bm;
						break;
					}
					return;

				}
			}
			super.handleMessage(msg);
		}
	};
}
