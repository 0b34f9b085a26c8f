/*
 * Shows the cached products of one subtype, named by the intent extras "supertype" and "subtype",
 * in a grid, optionally narrowed by JSON attribute filters passed as "filters". onCreate parses
 * the extras, wires header buttons that hand control back to subtype_main_activity (back to the
 * subtype list, or on to the filter screen), builds mData through getData and attaches MyAdapter.
 * When a cell's holder has no bitmap yet, the adapter calls getPicture, which loads one on a
 * worker thread, stores it in that shared ViewHolder and posts PRODUCT_IMAGE_DOWN to mHandler so
 * the grid redraws on the UI thread. Tapping a cell opens a viewer activity chosen by the
 * product's document type.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class product_grid_activity extends BaseActivity {
	/**
	 * One ViewHolder per shown product, in grid order; the adapter and the image threads both
	 * index it by grid position.
	 */
	private ArrayList<ViewHolder> mData = null;
	private MyAdapter mAdapter = null;

	private String mSupertype;
	private String mSubtype;
	/**
	 * Null means no filtering: every cached product of the subtype is shown.
	 */
	private JSONArray mFilters;

	/**
	 * Message codes sent from the image threads to mHandler.
	 */
	private final int PRODUCT_IMAGE_DOWN = 9001; // 获取图片要求
	private final int PRODUCT_IMAGE_ERROR = 9000;
	ViewerPreferences vp=null;
	private GridView gv;
	private AndbookApp app = null;
	/**
	 * Attribute definitions of the current subtype taken from Config; the filter button appears
	 * only when this is non-empty.
	 */
	private JSONArray mAttrs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AndbookApp) this.getApplicationContext();
		setContentView(R.layout.product_grid);
		initHead();
		gv = (GridView) findViewById(R.id.gridview01);
		vp=new ViewerPreferences(this);
		Intent intent = getIntent();// 获取已有intent
		// getExtras() is dereferenced directly, so the starting intent must carry extras.
		mSupertype = intent.getExtras().getString("supertype");
		mSubtype = intent.getExtras().getString("subtype");

		// With no subtype the method returns before the adapter is set, leaving an empty grid.
		if (mSubtype == null) {
			C.showToast(this, "传递类别参数有错误，无法显示课程");
			return;
		}

		// This catch also covers getData, so a malformed filter string skips all remaining setup,
		// including the adapter and the click listeners.
		try {
			String ppp = intent.getExtras().getString("filters");
			if (ppp == null) {
				mFilters = null;
			} else {
				mFilters = new JSONArray(ppp);
			}

			tv_head.setText(mSubtype + "课程资料");
			btn_leftTop.setVisibility(View.VISIBLE);
			btn_leftTop.setText("返回");
			btn_leftTop.setBackgroundResource(R.drawable.bg_btn_back);
			btn_leftTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back goes through subtype_main_activity.changeToSubtype instead of calling
					// finish().
					subtype_main_activity.changeToSubtype();
				}
			});

			mAttrs = getAttrs(this, mSubtype);
			if (mAttrs != null && mAttrs.length() > 0) {
				btn_rightTop.setVisibility(View.VISIBLE);// 显示右上角按钮
				btn_rightTop.setText("筛选");
				btn_rightTop.setBackgroundResource(R.drawable.bg_btn_back);
				// 响应按钮事件

				btn_rightTop.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mAttrs == null
								|| mAttrs.length() == 0) {
							C.showToast(product_grid_activity.this, "此课程未设置属性，不需筛选");
							return;
						}
						// The current filters go to the filter screen as JSON text, or null when
						// none are set.
						String filters = mFilters == null ? null : mFilters
								.toString();
						subtype_main_activity.changeToFilter(mSubtype,
								mAttrs.toString(), filters);
					}
				});
			}
			// getData must run before the adapter is created so that getCount sees the list.
			getData();

			mAdapter = new MyAdapter(this);
			gv.setAdapter(mAdapter);

			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						ViewHolder vh = mData.get(position);
						CacheProduct cp = vh.cp;
						// The type is trimmed and lower-cased before lookup; an unknown type
						// becomes "common", which falls to the unsupported branch and only shows a
						// toast.
						final String prodtype = cp.getDOCTYPE().trim()
								.toLowerCase();
						String doctype_t = Constant.getDocType(prodtype);
						if (doctype_t == null)
							doctype_t = "common";
						String docpath = null;
						String mime = null;
						Intent intent = null;
						if (doctype_t.equals("doc") || doctype_t.equals("ppt")
								|| doctype_t.equals("pdf")
								|| doctype_t.equals("excel")) {
							docpath = cp.getUrl();
							mime = "pdf/*";
							intent = new Intent(product_grid_activity.this,
									com.Telbemex.book.FlipBook.class);
						} else if (doctype_t.equals("html")) {
							docpath = cp.getUrl();
							mime = "html/*";
							intent = new Intent(product_grid_activity.this,
									com.Telbemex.book.FlipBook.class);
						} else if (doctype_t.equals("text")) {
							// Text documents alone take their path from getOgUrl(context) and open
							// in TurnBook.
							docpath = cp.getOgUrl(product_grid_activity.this);
							mime = "txt/*";
							intent = new Intent(product_grid_activity.this,
									com.Telbemex.book.TurnBook.class);
						}else if (doctype_t.equals("movies")) {
							docpath = cp.getUrl();
							mime = "video/*";
							intent = new Intent(product_grid_activity.this,
		         com.Telbemex.video.VideoPlayerActivity.class);
						} else {
							Toast.makeText(product_grid_activity.this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
							return;
						}
						Uri uri = Uri.parse(docpath);
						intent.setDataAndType(uri, mime);
						// The "filter" extra is always set, to an empty string when no filters
						// apply, so the viewer never reads null.
						if (mFilters != null) {
							intent.putExtra("filter", mFilters.toString());
						} else {
							intent.putExtra("filter", "");
						}
						product_grid_activity.this.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(product_grid_activity.this,
								"Access file error " + e.getMessage(),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});

			gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					Toast.makeText(
							product_grid_activity.this.getApplicationContext(),
							"显示" + position + "条记录", Toast.LENGTH_SHORT).show();

					// Returning true consumes the long press, so the normal item click does not
					// also fire.
					return true;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			subtype_main_activity.changeToSubtype();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// 监听安卓系统按键
		if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			subtype_main_activity.changeToSubtype();
			handled = true;
		}
		return handled || super.dispatchKeyEvent(event);
	}

	/**
	 * Linear search for the first subtype whose name equals stype exactly; returns null when none
	 * matches or the configured list is empty.
	 */
	private JSONArray getAttrs(Context context, String stype) {
		ArrayList<Subtype> subtys = Config.getTypes(context);
		JSONArray attrs = null;
		Subtype sty = null;
		for (int z = 0; z < subtys.size(); z++) {
			sty = subtys.get(z);
			if (sty.getSubtype().equals(stype)) {
				attrs = sty.getAttrs();
				break;
			}
		}
		return attrs;
	}

	/**
	 * Rebuilds mData from the cache for the current supertype and subtype, applying
	 * filterProductsbyAttr only when filters are set.
	 */
	private void getData() throws JSONException {
		ArrayList<CacheProduct> tmpData = CacheProduct.getCacheProducts(this,
				mSupertype, mSubtype);
		// This initial list is replaced in both branches below.
		ArrayList<CacheProduct> data = new ArrayList<CacheProduct>();
		if (mFilters != null) {
			data = subtype_main_activity.filterProductsbyAttr(tmpData, mFilters);
		} else {
			data = tmpData;
		}
		mData = new ArrayList<ViewHolder>();
		// A null product list leaves mData empty, so getCount returns 0.
		if(data!=null){
		for (int i = 0; i < data.size(); i++) {
			CacheProduct cp=data.get(i);
			ViewHolder vh = new ViewHolder();
			vh.cp = cp;
			mData.add(vh);
		}
	  }
	}

	/**
	 * Runs on a new thread per call; it never touches views, only sets vh.picture and reports back
	 * through mHandler.
	 */
	private void getPicture(final int position) {
		new Thread() {
			public void run() {
				try {
					Bitmap b = null;
					int pos=position;
					ViewHolder vh = mData.get(pos);
					CacheProduct t_cp = vh.cp;
		         // Icon mode 0 uses only the per-document-type drawable; any other mode tries the
		         // product image first and falls back to that drawable.
		         if (vp.iconType() == 0) {
		             	String doctype = Constant.getDocType(t_cp.getDOCTYPE());
                          // The drawable name is the document type plus "1", e.g. a type "pdf"
                          // gives "pdf1".
                          String iconname = doctype + 1;
                          Resources res = getResources();
                            // 图片的id
                            int resid = res.getIdentifier(
                                   getPackageName() + ":drawable/" + iconname,
                                     null, null);
                            // getIdentifier returns 0 when no such drawable exists, so only
                            // positive ids are loaded.
                            if (resid > 0) {
                              	b = app.getBitmapFromResid(resid);
                            }
                            if(b==null){
                            	b=app.getBitmapFromResid(R.drawable.common1);
                            }
                            // Returning without a message leaves picture null, so the next getView
                            // for this cell starts another load.
                            if(b==null) return;
						} else {
							String p = app.getProductImageURL(
									t_cp.getSupertype(),
									t_cp.getSubtype(),
									WebUtils.getUrl(t_cp.getPicture2()),
									1);
							if (p != null)
								 b =app.getBitmapFromPath(p);// 获取图片
							if(b==null){
								String doctype = Constant.getDocType(t_cp.getDOCTYPE());
						         String iconname = doctype + 1;
						         Resources res = getResources();
						        int resid = res.getIdentifier(
							         getPackageName() + ":drawable/" + iconname,
							         null, null);
						       if (resid > 0) {
						             b=app.getBitmapFromResid(resid);
							     }
							}
							// When neither the product image nor a type icon loads, the method
							// returns without a message, so a later getView for the cell tries
							// again.
							if(b==null){
							 return;
							}
						}

					// The bitmap is written from the worker thread; the UI thread reads it in
					// getView after the refresh message arrives.
					vh.picture = b;

					Message msg = mHandler.obtainMessage();
					msg.what = PRODUCT_IMAGE_DOWN;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					// Any exception is reported as PRODUCT_IMAGE_ERROR, which the handler shows as
					// an offline toast.
					Message msg = mHandler.obtainMessage();
					msg.what = PRODUCT_IMAGE_ERROR;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder = null;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return product_grid_activity.this.mData != null ? product_grid_activity.this.mData.size()
					: 0;
		}

		@Override
		public ViewHolder getItem(int position) {
			return product_grid_activity.this.mData != null ? product_grid_activity.this.mData.get(position)
					: null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The holder comes from mData by position, not from the convertView tag, so a recycled
			// view is rebound to the current item's holder, and its child views are looked up in
			// both branches.
			holder = mData.get(position);
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.product_grid_item,
						null);
				holder.img = (MyImageView) convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.img.setPadding(3, 3, 5, 5);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
				// A freshly inflated view clears the cached bitmap, forcing a reload for this
				// position.
				holder.picture = null;
			} else {
				holder.img = (MyImageView) convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.img.setPadding(3, 3, 5, 5);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
			}
			CacheProduct cp = holder.cp;
			
			holder.title.setText(cp.getProductname());
			holder.info.setText(cp.getAttrInfo());
			TextPaint tp=holder.info.getPaint();
			// Info text is grey for products that are not local and black for local ones.
			if(!cp.isLocal)
				tp.setColor(Color.GRAY);
			else tp.setColor(Color.BLACK);
			
			// The cell shows no image while the background load runs; the handler's refresh
			// repaints it once picture is set.
			if (holder.picture == null) {
				holder.img.setImageBitmap(null);
				product_grid_activity.this.getPicture(position);
			} else {
				holder.img.setImageBitmap(holder.picture);
			}
			return convertView;
		}
	}

	/**
	 * Per-product record that holds the CacheProduct, the cell's views and the loaded bitmap,
	 * shared by the adapter and getPicture.
	 */
	public final class ViewHolder extends ItemHolder implements
			java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public MyImageView img;
		public TextView title;
		public TextView info;
		public Bitmap picture;
		CacheProduct cp = null;
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages are ignored when the current thread is interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case PRODUCT_IMAGE_DOWN: {
					// Refreshing makes the grid call getView again, which now finds picture set
					// and draws it.
					if (product_grid_activity.this.mAdapter != null)
						product_grid_activity.this.mAdapter.notifyDataSetChanged();
					break;
				}
				// Shown for every failed image load, so several failures produce several toasts.
				case PRODUCT_IMAGE_ERROR: {
					C.showToast(product_grid_activity.this,
							"没有联网,您处于离线模式");
				}
				}
			}
			super.handleMessage(msg);
		}
	};
}
