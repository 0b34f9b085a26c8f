/*
 * Shows the products of one course subtype as a grid inside a hosting activity, and opens the one
 * the user taps in a matching viewer. onCreate reads the supertype, subtype and filters from the
 * intent. onPostCreate then shows the progress dialog and starts getData, which loads and filters
 * products on a worker thread, while getPicture fetches each cell's icon on its own thread. Every
 * worker reports back through mHandler on the main thread, which refreshes the adapter, dismisses
 * the shared dialog or opens a downloaded document. Navigation goes through static calls on
 * subtype_main_activity.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class product_shelf_activity extends BaseActivity {
	/**
	 * One holder per filtered product, rebuilt by getData on a worker thread. openAppView and
	 * getPicture index this list directly, while the adapter only receives a copy on
	 * PRODUCT_DATA_READY.
	 */
	private ArrayList<ViewHolder> mData = null;
	private MyAdapter mAdapter = null;
	private String mSupertype;
	private String mSubtype;
	/**
	 * Attribute definitions of the current subtype from Config; when non-null, the subtype
	 * supports filtering and getData may redirect to the filter screen.
	 */
	private JSONArray mAttrs;
	private JSONArray mFilters;

	private GridView gv;

	/**
	 * Message codes used only between the worker threads and mHandler below.
	 */
	private final int PRODUCT_IMAGE_DOWN = 9001;
	private final int PRODUCT_IMAGE_ERROR = 9000;
	private final int PRODUCT_DATA_EMPTY = 9002;
	private final int PRODUCT_DATA_READY = 9003;
	private final int PRODUCT_DATA_ERROR = 9004;
	private final int PRODUCT_DOWNLOAD_OK = 9005;
	private final int PRODUCT_DOWNLOAD_ERROR = 9006;

	ViewerPreferences vp = null;
	private AndbookApp app = null;

	/**
	 * Shared progress dialog. It is created only when null, and every handler branch that ends a
	 * data load or download dismisses it and resets it to null, so the next operation can show a
	 * new one.
	 */
	public CustomProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AndbookApp) this.getApplicationContext();
		this.setContentView(R.layout.product_shelf);

		initHead();
		gv = (GridView) this.findViewById(R.id.gridview01);
		vp = new ViewerPreferences(this);

		Intent intent = this.getIntent();
		mSupertype = intent.getExtras().getString("supertype");
		mSubtype = intent.getExtras().getString("subtype");
		// Returning here leaves mAdapter null; onPostCreate still runs getData, and the handler's
		// null checks on mAdapter keep PRODUCT_DATA_READY from touching the grid.
		if (mSubtype == null) {
			C.showToast(this, "传递类别参数有错误，无法显示课程");
			return;
		}
		try {

			String filters = intent.getExtras().getString("filters");

			mAttrs = getAttrs(this, mSubtype);
			// A missing or blank filters extra clears both this activity's filters and the
			// container's static copy, so later screens see no filter either.
			if (filters == null || filters.trim().equals("")) {
				mFilters = null;
				subtype_main_activity.mFilters = null;
			} else {
				mFilters = new JSONArray(filters);
			}

			tv_head.setText(mSubtype + "课程资料");
			btn_leftTop.setVisibility(View.VISIBLE);
			btn_leftTop.setText("返回");
			btn_leftTop.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					subtype_main_activity.changeToSubtype();
				}
			});

			// The filter button is only shown for subtypes with attributes; the click handler
			// repeats the check on mAttrs at the moment of the click.
			if (mAttrs != null && mAttrs.length() > 0) {
				btn_rightTop.setVisibility(View.VISIBLE);
				btn_rightTop.setText("目录");
				btn_rightTop.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if (mAttrs == null || mAttrs.length() == 0) {
							C.showToast(
									product_shelf_activity.this, "此课程未设置属性，不需筛选");
						} else {
							String fs = null;
							if (mFilters != null) {
								fs = mFilters.toString();
							}
							subtype_main_activity.changeToFilter(mSubtype,
									mAttrs.toString(), fs);
						}
					}
				});
			}
			mAdapter = new MyAdapter(this);
			gv.setAdapter(mAdapter);

			gv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View view,
						int position, long id) {
					try {
						openAppView(position);
					} catch (Exception e) {
						Toast.makeText(product_shelf_activity.this,
								"Access file error " + e.getMessage(),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});

			gv.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Toast.makeText(getApplicationContext(),
							"显示" + arg2 + "条记录", Toast.LENGTH_SHORT).show();
					return true;
				}
			});

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	void openAppView(int position) throws Exception {
		CacheProduct cp = mData.get(position).cp;
		if (!cp.isLocalProduct()) {
			String filename = cp.getDOCTYPE();
			filename = filename.trim().toLowerCase();
			filename = Constant.getDocType(filename);
			if (filename.equals("movies")) {
				String docPath = cp.getNetUrl();
				open(docPath, filename);
			} else
				download(cp);
		} else {
			String docPath = "file://" + cp.getLocalPath();
			String filename = cp.getDOCTYPE();
			filename = filename.trim().toLowerCase();
			filename = Constant.getDocType(filename);
			open(docPath, filename);
		}
		cp.updatePlayFlow(100, 0);
	}

	void openWebView(int position) throws Exception {
		CacheProduct cp = mData.get(position).cp;
		if (!cp.isLocalProduct()) {
			Uri uri = Uri.parse("content://news?id=" + cp.getId());
			Intent it = new Intent(this, product_webview_activity.class);
			it.setDataAndType(uri, "html/*");
			this.startActivity(it);
		} else {
			String docPath = "file://" + cp.getLocalPath();
			String filename = cp.getDOCTYPE();
			filename = filename.trim().toLowerCase();
			filename = Constant.getDocType(filename);
			open(docPath, filename);
		}
	}

	void download(final CacheProduct cp) {
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this.getParent());
			pd.show();
		}

		new Thread() {
			public void run() {
				String downurl = cp.getNetUrl();
				String localpath = cp.getLocalPath();
				try {
					WebUtils.downFile(downurl, localpath);

					Message msg = mHandler.obtainMessage();
					msg.what = PRODUCT_DOWNLOAD_OK;
					Bundle bundle = new Bundle();
					bundle.putString("url", "file://" + localpath);
					String filename = cp.getDOCTYPE();
					filename = filename.trim().toLowerCase();
					filename = Constant.getDocType(filename);
					bundle.putString("type", filename);
					msg.setData(bundle);

					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					File localFile = new File(localpath);
					if (localFile.exists())
						localFile.delete();
					mHandler.sendEmptyMessage(PRODUCT_DOWNLOAD_ERROR);
				}
			}
		}.start();

	}

	void open(String docPath, String filename) {
		Intent i;
		String type;
		if (filename == null)
			filename = "common";
		if (filename.equals("doc") || filename.equals("ppt")
				|| filename.equals("pdf") || filename.equals("excel")) {
			type = "pdf/*";
			i = new Intent(this, FlipBook.class);
		} else if (filename.equals("html")) {
			type = "html/*";
			i = new Intent(this, FlipBook.class);
		} else if (filename.equals("text") || filename.equals("txt")) {
			type = "txt/*";
			i = new Intent(this, TurnBook.class);
		} else if (filename.equals("movies")) {
			type = "video/*";
			i = new Intent(this, VideoPlayerActivity.class);
		} else {
			Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = Uri.parse(docPath);
		i.setDataAndType(uri, type);
		// The viewer always receives a "filter" extra, with an empty string when no filters apply.
		if (mFilters != null)
			i.putExtra("filter", mFilters.toString());
		else
			i.putExtra("filter", "");

		startActivity(i);
	}

	// 自定义适配器
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<ViewHolder> mProducts;

		ViewHolder holder = null;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Copies the given list into a fresh one, so later changes to mData are not seen until the
		 * next setData. A null argument leaves an empty list and a count of 0.
		 */
		public void setData(ArrayList<ViewHolder> data) {
			this.mProducts = new ArrayList<ViewHolder>();
			if (data != null)
				Constant.arraycopy(data, 0, mProducts, 0, data.size());
		}

		public int getCount() {
			return mProducts != null ? mProducts.size() : 0;
		}

		public ViewHolder getItem(int arg0) {
			return mProducts != null ? mProducts.get(arg0) : null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * The holder comes from the position, not from convertView's tag. The widget lookups
		 * therefore rebind a recycled view to the current position's holder on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mProducts.get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_product_bookself,
						null);
				holder.img = (MyImageView) convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
				// A freshly inflated cell drops any cached bitmap, so its image is fetched again.
				holder.picture = null;
			} else {
				holder.img = (MyImageView) convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
			}

			CacheProduct cp = holder.cp;
			holder.title.setText(cp.getProductname());
			holder.info.setText(cp.getAttrInfo());
			holder.info.getPaint();
			// 未下载的产品在属性信息后加问号
			if (!cp.isLocalProduct()) {
				holder.info.setText(cp.getAttrInfo() + "?");
			}

			// With no bitmap, the cell is cleared and getPicture starts a thread. Its
			// PRODUCT_IMAGE_DOWN message calls notifyDataSetChanged, and the next getView call
			// shows the stored picture.
			if (holder.picture == null) {
				holder.img.setImageBitmap(null);
				getPicture(position);
			} else
				holder.img.setImageBitmap(holder.picture);
			return convertView;
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case PRODUCT_IMAGE_DOWN:
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					break;
				case PRODUCT_IMAGE_ERROR:
					C.showToast(product_shelf_activity.this,
							"获取图片错误");
					break;
				case PRODUCT_DATA_ERROR:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(product_shelf_activity.this,
							"获取产品数据错误");
					break;
				// The subtype has attributes but no saved filter, so the container switches to the
				// filter screen instead of showing an unfiltered grid.
				case PRODUCT_DATA_EMPTY:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					subtype_main_activity.changeToFilter(mSubtype, mAttrs
							.toString(), null);
					break;
				// Only here does the adapter receive the list that getData built.
				case PRODUCT_DATA_READY:
					if (mAdapter != null) {
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();
					}
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				case PRODUCT_DOWNLOAD_OK:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					Bundle b = msg.getData();
					String url = b.getString("url");
					String type = b.getString("type");
					open(url, type);
					break;
				case PRODUCT_DOWNLOAD_ERROR:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(product_shelf_activity.this,
							"下载产品数据错误,请检查磁盘空间是否足够！");
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Back key-down events never reach this method, because dispatchKeyEvent below consumes them
	 * without calling super. Home and search fall through as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			break;
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			subtype_main_activity.changeToSubtype();
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * Runs after onCreate has set mSubtype, mAttrs and mFilters, which getData's thread reads.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this.getParent());
			pd.show();
		}

		getData();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Only ACTION_DOWN of the back key is acted on here; every other event goes to the
		// default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			subtype_main_activity.changeToSubtype();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * Linear search of the configured subtypes that returns the first exact name match's
	 * attributes. The result is null when no subtype matches, for example a subtype absent from
	 * Config.
	 */
	private JSONArray getAttrs(Context ctx, String subtype) {
		JSONArray ja = null;
		ArrayList<Subtype> types = Config.getTypes(ctx);
		for (int i = 0; i < types.size(); i++) {
			Subtype t = types.get(i);
			if (t.getSubtype().equals(subtype)) {
				ja = t.getAttrs();
				break;
			}
		}
		return ja;
	}

	/**
	 * A null saved filter only blocks loading when the subtype has attributes. A JSONException
	 * while filtering becomes a null list and PRODUCT_DATA_ERROR, while an empty filter result
	 * still yields PRODUCT_DATA_READY with zero cells.
	 */
	private void getData() {
		new Thread() {
			public void run() {
				String ff = vp.getFilter(mSubtype);
				if (mAttrs != null && ff == null) {
					mHandler.sendEmptyMessage(PRODUCT_DATA_EMPTY);
				} else {
					ArrayList<CacheProduct> products = CacheProduct
							.getCacheProducts(product_shelf_activity.this,
									mSupertype, mSubtype);
					ArrayList<CacheProduct> filter_products;
					filter_products = new ArrayList<CacheProduct>();

					if (mFilters == null || mFilters.length() <= 0)
						filter_products = products;
					else {
						try {
							filter_products = subtype_main_activity
									.filterProductsbyAttr(products, mFilters);
						} catch (JSONException e) {
							e.printStackTrace();
							filter_products = null;
						}
					}

					// mData is replaced before the message is posted, so the handler copies the
					// complete list.
					mData = new ArrayList<ViewHolder>();
					if (filter_products != null) {
						for (int i = 0; i < filter_products.size(); i++) {
							CacheProduct p = filter_products.get(i);
							ViewHolder h = new ViewHolder();
							h.cp = p;
							mData.add(h);
						}

						mHandler.sendEmptyMessage(PRODUCT_DATA_READY);
					} else {
						mHandler.sendEmptyMessage(PRODUCT_DATA_ERROR);
					}
				}
			}
		}.start();
	}

	/**
	 * When iconType is 0, the icon is the drawable named after the doc type, falling back to
	 * R.drawable.common. Otherwise the product cover comes first, with the doc-type drawable as
	 * fallback. If no bitmap is found, the thread returns without posting anything, so that cell
	 * stays blank.
	 */
	private void getPicture(int position) {
		final int pos = position;
		new Thread() {
			public void run() {
				Bitmap bm = null;
				try {
					ViewHolder holder = mData.get(pos);
					CacheProduct t_cp = holder.cp;
					if (vp.iconType() == 0) { // 文档类型图标
						String filename = Constant.getDocType(t_cp.getDOCTYPE());
						// getIdentifier returns 0 when no drawable has that name, which is why
						// only positive ids are loaded.
						int indentify = product_shelf_activity.this
								.getResources().getIdentifier(
										getPackageName() + ":drawable/"
												+ filename, null, null);

						if (indentify > 0) {
							bm = app.getBitmapFromResid(indentify);
						}
						if (bm == null) {
							bm = app
									.getBitmapFromResid(R.drawable.common);
						}
						if (bm == null) {
							return;
						}
					} else {
						// 先取产品封面，取不到时用文档类型图标
						String p = app
								.getProductImageURL(t_cp.getSupertype(), t_cp
										.getSubtype(), t_cp.getPicture2(),
										1);

						if (p != null)
							bm = app.getBitmapFromPath(p);
						if (bm == null) {
							String filename = Constant.getDocType(t_cp
									.getDOCTYPE());
							int indentify = product_shelf_activity.this
									.getResources().getIdentifier(
											getPackageName() + ":drawable/"
													+ filename, null, null);

							if (indentify > 0) {
								bm = app.getBitmapFromResid(indentify);
							}
						}
						if (bm == null)
							return;
					}
					// The bitmap is stored on the shared holder from this worker thread; getView
					// reads it later on the main thread.
					holder.picture = bm;
					Message msg = mHandler.obtainMessage();
					msg.what = PRODUCT_IMAGE_DOWN;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = mHandler.obtainMessage();
					msg.what = PRODUCT_IMAGE_ERROR;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Pairs a product with the cell widgets currently bound to it and its cached icon bitmap.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {
		private static final long serialVersionUID = 1L;

		public MyImageView img;
		public TextView title;
		public TextView info;
		public Bitmap picture;

		CacheProduct cp = null;
	}
}
