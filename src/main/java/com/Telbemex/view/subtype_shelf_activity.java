/*
 * Shows a grid of subtype covers loaded from Config and, for the logged-in user, builds a reversed
 * list of recently viewed cached products. Loading runs on plain background threads. They fill
 * mData, mRecent and the holders' bitmaps, then post message codes to mHandler, which runs on the
 * main thread and pushes the results into the adapters. onPostCreate shows the progress dialog and
 * starts both loads, and the dialog is dismissed once the type list arrives or fails. Tapping a
 * cell saves its subtype in ViewerPreferences and opens product_video_activity with that subtype's
 * filters.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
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
import com.Telbemex.ui.CustomProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class subtype_shelf_activity extends Activity {
	/**
	 * Filled by getData's thread and read by the click listener and getPicture; it stays null
	 * until that thread has run.
	 */
	private ArrayList<SubtypeHolder> mData = null;

	private GridView bookShelf;
	/**
	 * Message codes for mHandler: each background load reports success or failure with one of
	 * these.
	 */
	private final int SUBTYPE_IMAGE_DOWN = 8001;
	private final int SUBTYPE_RECENT_IMAGE_DOWN = 8002;
	private final int SUBTYPE_IMAGE_ERROR = 8000;
	private final int SUBTYPE_DATA_READY = 8003;
	private final int SUBTYPE_DATA_ERROR = 8004;

	/**
	 * The subtype of the cell tapped last.
	 */
	private Subtype mSubtype = null;

	ViewerPreferences vp = null;

	private AndbookApp app = null;

	ShlefAdapter mAdapter = null;
	private RecentAdapter myRecentAdapter = null;

	/**
	 * Recent items built by getRecent, newest first; getProductPicture looks holders up here by
	 * position.
	 */
	private ArrayList<ViewHolder> mRecent;

	/**
	 * Progress dialog for the type-list load; it is set back to null after dismissal, so
	 * onPostCreate creates one only when none is held.
	 */
	public CustomProgressDialog pd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_bookself);
		vp = new ViewerPreferences(this);

		app = (AndbookApp) getApplicationContext();

		bookShelf = (GridView) findViewById(R.id.bookShelf);
		mAdapter = new ShlefAdapter(this);
		bookShelf.setAdapter(mAdapter);
		bookShelf.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// Taps at an invalid position, or while the type list is empty, do nothing.
				if (pos < 0 || mData.size() == 0)
					return;

				mSubtype = mData.get(pos).sb;

				if (mSubtype == null) {
					Toast.makeText(subtype_shelf_activity.this,
							pos + " has no data to show", Toast.LENGTH_SHORT)
							.show();
				} else {
					vp.setSubtype(mSubtype.getSubtype());
					// The subtype is stored as current in the preferences first, then its saved
					// filter string is read and passed on with it.
					String filters = vp.getFilter(mSubtype.getSubtype());
					showProductList(mSubtype.getSubtype(), filters);
				}
			}
		});
	}

	/**
	 * Starts product_video_activity with the subtype and filter string as the extras "subtype" and
	 * "filters".
	 */
	private void showProductList(String subtype, String filters) {
		Intent intent = new Intent(this, product_video_activity.class);
		intent.putExtra("subtype", subtype);
		intent.putExtra("filters", filters);
		startActivity(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (pd == null) {
			// The dialog is built with the parent activity rather than with this one.
			pd = CustomProgressDialog.createDialog(getParent());
			pd.show();
		}

		super.onPostCreate(savedInstanceState);
		// Both loads start only after the dialog is up; they run at the same time and each reports
		// through mHandler.
		getData();
		getRecent();
	}

	private void getRecent() {
		new Thread() {

			@Override
			public void run() {

				ArrayList<CacheProduct> cps = new ArrayList<CacheProduct>();
				// mRecent is replaced at the start of each run, before any entry is known.
				mRecent = new ArrayList<ViewHolder>();

				AndbookApp app = (AndbookApp) getApplicationContext();
				User andUser = app.getUser_2();

				// With no logged-in user nothing is posted, so no recent list is handed on.
				if (andUser != null) {

					JSONArray recents = andUser
							.getRecent(subtype_shelf_activity.this);

					try {
						// Walks the recent list from last to first, so the grid shows it in
						// reverse. Entries with no cached product are skipped. recents is null when the
						// list could not be fetched, e.g. offline: no entries then.
						for (int i = recents == null ? -1 : recents.length() - 1; i >= 0; i--) {
							String url = recents.getJSONObject(i).getString(
									"resourceurl");

							CacheProduct cp = CacheProduct
									.getCacheProduct(subtype_shelf_activity.this, url);
							if (cp != null) {
								cps.add(cp);
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed entry ends the walk; products gathered before it are still
						// turned into holders below.
						mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
					}

					if (cps != null && cps.size() > 0) {
						for (int i = 0; i < cps.size(); i++) {
							ViewHolder holder = new ViewHolder();
							holder.cp = cps.get(i);
							mRecent.add(holder);

						}
					}

					// Posted even when no product was found, so the recent adapter can be handed
					// an empty list.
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

	/**
	 * Feeds recent cached products into product_grid_item cells; the holder of each row is the
	 * ViewHolder from the list, not one taken from the recycled view's tag.
	 */
	public class RecentAdapter extends BaseAdapter {

		private ArrayList<ViewHolder> mRecentData;

		ViewHolder holder = null;

		private LayoutInflater mInflater;

		public RecentAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setData(ArrayList<ViewHolder> data) {
			// Every call starts from a new list, and a null argument leaves it empty, so getCount
			// then returns 0.
			mRecentData = new ArrayList<ViewHolder>();

			if (data != null) {
				Constant.arraycopy(data, 0, mRecentData, 0, data.size());
			}
		}

		public int getCount() {
			return mRecentData == null ? 0 : mRecentData.size();
		}

		public Object getItem(int position) {
			return mRecentData == null ? null : mRecentData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// View references are rebound on both branches because a recycled view may have been
			// drawn for another row's holder.
			holder = mRecentData.get(position);
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.product_grid_item, null);

				holder.img = (MyImageView) convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.img.setPadding(3, 3, 5, 5);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);

				convertView.setTag(holder);
				holder.picture = null;
			} else {
				holder.img = (MyImageView) convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.img.setPadding(3, 3, 5, 5);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
			}
			holder.title.setTextColor(Color.WHITE);
			holder.info.setTextColor(Color.WHITE);
			CacheProduct cp = holder.cp;
			holder.title.setText(cp.getProductname());
			holder.info.setText(cp.getAttrInfo());

			// With no bitmap yet, a background load is started for this position; once it stores
			// one, mHandler reloads the adapter and the next draw sets the image.
			if (holder.picture == null) {

				getProductPicture(position);
			} else {
				holder.img.setImageBitmap(holder.picture);
			}

			return convertView;
		}
	}

	/**
	 * Feeds subtype covers into item_type_bookself cells.
	 */
	class ShlefAdapter extends BaseAdapter {

		private ArrayList<SubtypeHolder> mSubData;
		SubtypeHolder sh = null;

		private LayoutInflater mInflater;

		public ShlefAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		public void setData(ArrayList<SubtypeHolder> data) {
			mSubData = new ArrayList<SubtypeHolder>();
			// A null or empty argument leaves an empty list, so the grid shows no cells.
			if (data == null || data.size() == 0)
				return;

			Constant.arraycopy(data, 0, mSubData, 0, data.size());

		}

		@Override
		public int getCount() {
			return mSubData == null ? 0 : mSubData.size();
		}

		@Override
		public Object getItem(int index) {
			return mSubData != null ? mSubData.get(index) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(final int tuan, View contentView, ViewGroup turan) {
			sh = mSubData.get(tuan);
			Subtype sb = sh.sb;

			if (contentView == null) {
				contentView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.item_type_bookself, null);
			}

			TextView title = (TextView) contentView.findViewById(R.id.title);
			TextView info = (TextView) contentView.findViewById(R.id.info);

			// show the text labels unless a real cover image is in place
			if (sb.getPicture() == null
					|| sb.getPicture().trim().equals("")
					|| sh.picturename == null
					|| sh.picturename.equals("cover_txt")) {
				title.setText(sb.getSubtype());

				info.setText(sb.getSupertype());

				title.setVisibility(View.VISIBLE);
				info.setVisibility(View.VISIBLE);
			} else {
				// picturename is still null on the first draw, so the labels show over the
				// placeholder until getPicture records the real picture name; if the download
				// failed it records cover_txt and the labels stay visible.
				title.setVisibility(View.INVISIBLE);
				info.setVisibility(View.INVISIBLE);
			}

			LinearLayout view = (LinearLayout) contentView.findViewById(R.id.conver_bg);
			// Until a bitmap is stored, the cover_txt placeholder is drawn and a load is started;
			// this repeats on each later draw of this cell while no bitmap has been stored.
			if (sh.picture == null) {
				view.setBackgroundResource(R.drawable.cover_txt);
				getPicture(tuan);
			} else {
				// setBackground needs API 16, which the NewApi suppression on this method covers.
				BitmapDrawable bd = new BitmapDrawable(sh.picture);
				view.setBackground(bd);
			}

			return contentView;
		}
	}

	/**
	 * Loads the cover bitmap for mData at the given position on a new thread, and records in
	 * picturename which picture was used.
	 */
	private void getPicture(final int psoition) {
		new Thread() {

			@Override
			public void run() {

				try {
					Bitmap bm = null;
					int pos = psoition;
					SubtypeHolder holder = mData.get(pos);
					// Subtypes without a picture name use the cover_txt drawable; getIdentifier
					// returns 0 when no such resource exists, hence the > 0 check.
					if (holder.sb.getPicture() == null
							|| holder.sb.getPicture().trim().equals("")) {
						holder.picturename = "cover_txt";
						Resources resources = getResources();
						int indentify = resources.getIdentifier(getPackageName()
								+ ":drawable/" + holder.picturename, null, null);
						if (indentify > 0) {
							bm = app.getBitmapFromResid(indentify);
						}
					} else {
						String p = app.getSubtypeImageURL(
								holder.sb.getPicture(), 1);
						if (p != null) {
							bm = app.getBitmapFromPath(p);
						}

						// If the named picture gives no bitmap, the cover_txt fallback applies,
						// and picturename marks this so getView keeps the labels visible.
						if (bm == null) {
							holder.picturename = "cover_txt";
							Resources resources = getResources();
							int indentify = resources.getIdentifier(
									getPackageName() + ":drawable/"
											+ holder.picturename, null, null);
							if (indentify > 0) {
								bm = app.getBitmapFromResid(indentify);
							}
						} else {
							holder.picturename = holder.sb.getPicture();
						}
					}

					// Only a stored bitmap triggers a redraw; if even the fallback failed, nothing
					// is posted.
					if (bm != null) {
						holder.picture = bm;
						Message msg = mHandler.obtainMessage();
						msg.what = SUBTYPE_IMAGE_DOWN;
						mHandler.sendMessage(msg);

					}
				} catch (Exception e) {
					// Any exception, including one from an out-of-range position, is reported as
					// SUBTYPE_IMAGE_ERROR.
					Message msg = mHandler.obtainMessage();
					msg.what = SUBTYPE_IMAGE_ERROR;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Fetches the subtype list from Config on a new thread and wraps each entry in a SubtypeHolder
	 * that has no bitmap yet.
	 */
	private void getData() {
		new Thread() {

			@Override
			public void run() {
				ArrayList<Subtype> mb = Config
						.getTypes(subtype_shelf_activity.this);

				if (mb != null) {
					mData = new ArrayList<SubtypeHolder>();

					for (int i = 0; i < mb.size(); i++) {
						Subtype sb = mb.get(i);

						SubtypeHolder holder = new SubtypeHolder();
						holder.sb = sb;
						mData.add(holder);
					}
					mHandler.sendEmptyMessage(SUBTYPE_DATA_READY);
				} else {
					// A null type list from Config gives the error toast and dismisses the progress
					// dialog.
					mHandler.sendEmptyMessage(SUBTYPE_DATA_ERROR);
				}
			}
		}.start();

	}

	/**
	 * Row state for a recent product: the cached product, its loaded bitmap, and the views of the
	 * cell that last drew it.
	 */
	public final class ViewHolder extends ItemHolder implements
			Serializable {

		public MyImageView img;
		public TextView title;
		public TextView info;

		public Bitmap picture = null;

		CacheProduct cp = null;
	}

	/**
	 * Row state for one subtype cell; picturename is null until getPicture finishes, then holds
	 * the picture name used or cover_txt.
	 */
	public final class SubtypeHolder extends ItemHolder implements
			Serializable {

		public MyImageView img;
		public TextView title;
		public TextView info;

		public Bitmap picture = null;

		Subtype sb = null;
		public String picturename = null;
	}

	/**
	 * Loads the thumbnail for mRecent at the given position on a new thread; which image is tried
	 * first depends on vp.iconType().
	 */
	private void getProductPicture(final int psoition) {
		new Thread() {

			@Override
			public void run() {

				try {
					Bitmap bm = null;
					int pos = psoition;
					ViewHolder holder = mRecent.get(pos);
					CacheProduct t_cp = holder.cp;

					// Icon type 0 uses only the drawable named by the product's document type; any
					// other value tries the product image first and falls back to that icon.
					if (vp.iconType() == 0) {
						// show the document type icon
						String docType = Constant.getDocType(t_cp
								.getDOCTYPE());
						String iconname = docType;
						Resources resources = getResources();
						int indentify = resources.getIdentifier(getPackageName()
								+ ":drawable/" + iconname, null, null);
						if (indentify > 0) {
							bm = app.getBitmapFromResid(indentify);
						}

						// Without a bitmap the thread ends without posting, leaving picture null.
						if (bm == null) {
							return;
						}

					} else {
						String p = app.getProductImageURL(
								t_cp.getSupertype(), t_cp.getSubtype(),
								t_cp.getPicture2(), 1);
						if (p != null) {
							bm = app.getBitmapFromPath(p);
						}

						if (bm == null) {
							String docType = Constant.getDocType(t_cp
									.getDOCTYPE());
							String iconname = docType;

							Resources resources = getResources();
							int indentify = resources.getIdentifier(getPackageName()
									+ ":drawable/" + iconname, null, null);
							if (indentify > 0) {
								bm = app.getBitmapFromResid(indentify);
							}
						}

						if (bm == null) {
							return;
						}
					}

					if (bm != null) {
						holder.picture = bm;
						Message msg = mHandler.obtainMessage();
						msg.what = SUBTYPE_RECENT_IMAGE_DOWN;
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

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views and adapters.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {

		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case SUBTYPE_IMAGE_ERROR:

					C.showToast(subtype_shelf_activity.this, "");

					break;
				case SUBTYPE_IMAGE_DOWN:
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				// The type list is in: the dialog goes away and the grid adapter receives mData.
				case SUBTYPE_DATA_READY:

					if (pd != null) {
						pd.dismiss();

						pd = null;
					}
					if (mAdapter != null) {
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();
					}

					break;
				case SUBTYPE_DATA_ERROR:
					// The dialog is dismissed on failure as well, so it is not left showing when
					// the list could not be loaded.
					if (pd != null) {
						pd.dismiss();

						pd = null;
					}
					C.showToast(subtype_shelf_activity.this, "");

					break;

				case SUBTYPE_RECENT_IMAGE_DOWN:
					// Hands the current recent list to the recent adapter, if one is attached.
					if (myRecentAdapter != null) {
						myRecentAdapter.setData(mRecent);
						myRecentAdapter.notifyDataSetChanged();
					}

					break;

				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

}
