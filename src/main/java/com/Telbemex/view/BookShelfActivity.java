/*
 * Shows a shelf grid of product subtypes and a sliding drawer of recently visited products.
 * onCreate loads the subtypes from Config into mData, and clicking a subtype opens its product
 * list. onPostCreate starts a thread that turns the user's recent list into ViewHolders in
 * mRecent. Worker threads report back through mHandler: SUBTYPE_RECENT_IMAGE_DOWN refreshes the
 * recent grid and shows or hides the drawer button according to ViewerPreferences, and
 * SUBTYPE_IMAGE_ERROR shows a toast. Each recent row loads its picture on its own thread the first
 * time it is drawn, stores it in its holder and posts the refresh message, so the next getView
 * draws it.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfActivity extends Activity {
	private ArrayList<Subtype> mData = null;
	private RecentAdapter myRecentAdapter = null;
	private final int SUBTYPE_IMAGE_DOWN = 8001;
	private final int SUBTYPE_RECENT_IMAGE_DOWN = 8002;
	private final int SUBTYPE_IMAGE_ERROR = 8000;

	ViewerPreferences vp = null;
	private AndbookApp app = null;
	private GridView bookShelf;
	private ArrayList<ViewHolder> mRecent;
	private Button iv;
	private Subtype mSubtype;
	private GridView gv;
	private SlidingDrawer sd;

	/**
	 * Created with the activity, so messages are handled on the activity's thread; the adapter and
	 * button are changed there, not on the worker threads that send the messages.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case SUBTYPE_IMAGE_ERROR:
					C.showToast(BookShelfActivity.this, "");
					break;
				case SUBTYPE_RECENT_IMAGE_DOWN:
					if (myRecentAdapter != null) {
						myRecentAdapter.notifyDataSetChanged();
					}
					// The button starts invisible (set in onCreate). It only becomes visible here,
					// after a load, when the preferences ask for recent items.
					if (vp.isShowRecent()) {
						showRecentPanel();
					} else {
						hideRecentPanel();
					}
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_bookself);
		vp = new ViewerPreferences(this);
		getData();
		app = (AndbookApp) getApplicationContext();
		bookShelf = (GridView) findViewById(R.id.bookShelf);
		ShlefAdapter adapter = new ShlefAdapter(BookShelfActivity.this);
		bookShelf.setAdapter(adapter);
		bookShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Positions map one to one onto mData, the same list ShlefAdapter shows.
				if (pos >= 0) {
					mSubtype = mData.get(pos);
					if (mSubtype == null) {
						Toast.makeText(
								BookShelfActivity.this,
								pos + " has no data to show",
								Toast.LENGTH_SHORT).show();
					} else {
						subtype_main_activity.changeToProductList(
								mSubtype.getSubtype(),
								null);
					}
				}
			}
		});
		gv = (GridView) findViewById(R.id.recentProducts);

		sd = (SlidingDrawer) findViewById(R.id.sliding);
		iv = (Button) findViewById(R.id.imageViewIcon);
		// Stays hidden until the first recent-list message decides whether to show it.
		iv.setVisibility(View.INVISIBLE);
		myRecentAdapter = new RecentAdapter(this);
		gv.setAdapter(myRecentAdapter);
		sd.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				iv.setText("最近访问");
				iv.setBackgroundResource(R.drawable.btn_local);
			}
		});
		sd.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				iv.setText("最近访问");
				iv.setBackgroundResource(R.drawable.btn_local);
			}
		});
		AndbookApp app = (AndbookApp) getApplication();
		// Registered in the application's activity list here and removed in onDestroy.
		app.activities.add(this);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Starts the recent-list load once the grid, button and adapter from onCreate are in
		// place.
		getRecent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.remove(this);
	}

	private void getRecent() {
		new Thread() {
			@Override
			public void run() {
				ArrayList<CacheProduct> cps = new ArrayList<CacheProduct>();
				// mRecent is replaced by a fresh list on each call. With no user it stays empty
				// and no message is sent, so the button stays hidden.
				mRecent = new ArrayList<ViewHolder>();
				AndbookApp app = (AndbookApp) getApplicationContext();
				User andUser = app.getUser_2();
				if (andUser != null) {
					JSONArray recents = andUser.getRecent(BookShelfActivity.this);
					try {
						// Walks the JSON array from its last entry to its first, so with three
						// entries the one at index 2 becomes mRecent[0]. Entries whose resourceurl
						// has no CacheProduct are skipped.
						for (int i = recents.length() - 1; i >= 0; i--) {
							JSONObject attr = recents.getJSONObject(i);
							String url = attr.getString("resourceurl");
							CacheProduct cp = CacheProduct.getCacheProduct(
									BookShelfActivity.this, url);
							if (cp != null) {
								cps.add(cp);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A bad entry stops the walk, but the products found before it are still
						// added and the refresh message is still sent.
						mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
					}
					if (cps != null && cps.size() > 0) {
						for (int i = 0; i < cps.size(); i++) {
							ViewHolder holder = new ViewHolder();
							holder.cp = cps.get(i);
							mRecent.add(holder);
						}
					}
					mHandler.sendEmptyMessage(SUBTYPE_RECENT_IMAGE_DOWN);
				}
			}
		}.start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back is not passed to super and is reported as unhandled; other keys go to the
		// default dispatch.
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}

	void showRecentPanel() {
		iv.setVisibility(View.VISIBLE);
	}

	void hideRecentPanel() {
		iv.setVisibility(View.INVISIBLE);
	}

	private void getData() {
		this.mData = Config.getTypes(this);
	}

	public class RecentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Holds the holder of the row built last; getView uses this field instead of a local
		 * variable.
		 */
		ViewHolder holder = null;

		public RecentAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return mRecent == null ? 0 : mRecent.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecent == null ? null : mRecent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			// The holder comes from mRecent by position, not from the view's tag. A recycled view
			// is therefore bound to this row's holder, and its child views are looked up again.
			holder = mRecent.get(position);
			if (view == null) {
				view = mInflater.inflate(R.layout.product_grid_item, null);
				holder.img = (MyImageView) view.findViewById(R.id.img);
				holder.img.setBackgroundColor(0);
				holder.img.setPadding(3, 3, 5, 5);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.info = (TextView) view.findViewById(R.id.info);
				view.setTag(holder);
				// 通知加载缩略图
				holder.picture = null;
			} else {
				holder.img = (MyImageView) view.findViewById(R.id.img);
				holder.img.setBackgroundColor(0);
				holder.img.setPadding(3, 3, 5, 5);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.info = (TextView) view.findViewById(R.id.info);
			}
			holder.title.setTextColor(Color.WHITE);
			holder.info.setTextColor(Color.WHITE);
			CacheProduct cp = holder.cp;
			holder.title.setText(cp.getProductname());
			holder.info.setText(cp.getAttrInfo());
			// With no picture yet, a load starts. When it finishes, the refresh message makes the
			// grid call getView again, and the else branch sets the bitmap.
			if (holder.picture == null) {
				getProductPicture(position);
			} else {
				holder.img.setImageBitmap(holder.picture);
			}

			return view;
		}
	}

	private void getProductPicture(final int position) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bm = null;
				try {
					ViewHolder holder = mRecent.get(position);
					CacheProduct t_cp = holder.cp;
					if (vp.iconType() == 0) {// 本地图标

						String docType = Constant.getDocType(t_cp.getDOCTYPE());
						// Appends the digit 1 to the doc-type string to form a drawable name.
						// getIdentifier resolves it as package:drawable/name and returns 0 when no
						// such drawable exists, hence the > 0 check.
						String iconname = docType + 1;
						Resources resources = BookShelfActivity.this.getResources();
						int indentify = resources.getIdentifier(
								getPackageName()
										+ ":drawable/" + iconname, null, null);
						if (indentify > 0) {
							bm = app.getBitmapFromResid(indentify);
						}
						if (bm == null) {
							// Without a bitmap no message is sent and holder.picture stays null,
							// so the next getView for this row starts another load.
							return;
						}
					} else {
						// 小图标路径
						String p = app.getProductImageURL(t_cp.getSupertype(),
								t_cp.getSubtype(), t_cp.getPicture2(), 1);
						if (p != null) {
							bm = app.getBitmapFromPath(p);
						}
						// 使用默认图标
						if (bm == null) {
							String docType = Constant.getDocType(t_cp
									.getDOCTYPE());
							String iconname = docType + 1;
							Resources resources = BookShelfActivity.this.getResources();
							int indentify = resources.getIdentifier(
									getPackageName()
											+ ":drawable/" + iconname, null,
									null);
							if (indentify > 0) {
								bm = app.getBitmapFromResid(indentify);
							}
						}
						if (bm == null) {
							return;
						}

					}
					holder.picture = bm;
					Message msg = mHandler.obtainMessage();
					msg.what = SUBTYPE_RECENT_IMAGE_DOWN;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					// Any exception posts the error message instead of the refresh, and the
					// holder's picture is left unchanged.
					Message msg = mHandler.obtainMessage();
					msg.what = SUBTYPE_IMAGE_ERROR;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Shelf grid adapter: each cell shows the subtype's subtype name as its title and its
	 * supertype as its info.
	 */
	class ShlefAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ShlefAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		// 总的数据条数
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int index) {
			return mData != null ? mData.get(index) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup arg2) {
			if (contentView == null) {
				contentView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.item_type_bookself, null);
			}
			TextView title = (TextView) contentView.findViewById(R.id.title);
			TextView info = (TextView) contentView.findViewById(R.id.info);

			title.setText(mData.get(position).getSubtype());
			info.setText(mData.get(position).getSupertype());

			return contentView;
		}

	}

	/**
	 * Per-row state for the recent grid: the product, its row views and its loaded picture, which
	 * stays null until getProductPicture succeeds.
	 */
	public final class ViewHolder extends ItemHolder
			implements
				Serializable {
		public MyImageView img;
		public TextView title;
		public TextView info;
		public Bitmap picture = null;
		CacheProduct cp = null;
	}

}
