/*
 * Lets the user tick documents of one supertype/subtype category and returns their ids to the
 * caller. onCreate reads the category names and result code from the intent. initData builds one
 * ViewHolder per product, and MyAdatper binds those holders to rows. Row clicks flip a row's
 * select marker, and the top-right button joins the ticked ids into the result. Icons load on
 * background threads that store the bitmap in the row's holder and post Data_Complete to mHandler,
 * which redraws the list on the UI thread; Data_Error there shows the offline toast instead.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class filter_product_select_activity extends BaseActivity {
	private MyListView myListView;
	/**
	 * One holder per product, in the order initData received them; adapter positions index this
	 * list directly, and the holders outlive the row views they are bound to.
	 */
	private ArrayList<ViewHolder> mData = null;
	private MyAdatper mAdapter = null;
	private AndbookApp app = null;
	ViewerPreferences vp = null;
	ArrayList<CacheProduct> filterProducts = null;
	/**
	 * Message codes posted by the click handler and the icon threads: Data_Complete redraws the
	 * list and Data_Error shows the offline toast.
	 */
	final int Data_Complete = -900001;
	final int Data_Error=-900002;
	private String mSubtype, mSupertype;
	private JSONArray mAttrs;
	/**
	 * Result code handed to setResult; it comes from the caller's rtnCode extra and is 0 when the
	 * extra is absent.
	 */
	int rtnCode = 0;
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				
				case Data_Complete:
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				case Data_Error:
					C.showToast(filter_product_select_activity.this, "没有联网,您处于离线模式");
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
		mSubtype = intent.getExtras().getString("subtype");
		mSupertype = intent.getExtras().getString("supertype");
		rtnCode = getIntent().getIntExtra("rtnCode", 0);
		// Without both category names the screen stays open but empty, because the return skips
		// the buttons, initData and the adapter setup.
		if (mSubtype == null || mSupertype == null) {
			C.showToast(this, "传递类别参数有错误，无法显示课程");
			return;
		}
		tv_head.setText(mSubtype + "课程资料");
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btn_rightTop.setVisibility(View.VISIBLE);
		btn_rightTop.setText("选择");
		btn_rightTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds a comma-separated id list from the rows whose marker is 已选. For example,
				// rows with ids 5 and 9 ticked give "5,9", and no ticked rows give an empty
				// string. Rows marked 已下载 are never included.
				String filters="";
				if(mData!=null){
					ViewHolder v;
					for(int n=0;n<mData.size();n++){
						v = mData.get(n);
						if(v.select.equalsIgnoreCase("已选")){
							if(filters.length()>0)filters += ",";
							filters += v.cp.getId() ;
						}
					}
					Intent intent = new Intent();
					intent.putExtra("supertype", mSupertype);
					intent.putExtra("subtype", mSubtype);
					intent.putExtra("filters",filters);
					// rtnCode, not RESULT_OK, is the result code, so the caller has to match on
					// the code it passed in.
					setResult(rtnCode, intent);
					finish();
				}else{
					// When mData is null the activity closes without setting any result.
					finish();
				}
			}
		});
		initData();
		mAdapter = new MyAdatper(this);
		myListView.setAdapter(mAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				try {
					// pos-1 maps the list position to an mData index; a position of 0 gives -1,
					// and the IndexOutOfBoundsException it throws is caught below and shown as a
					// toast.
					CacheProduct cp = mData.get(pos-1).cp;
					if(cp!=null){
						ViewHolder h = mData.get(pos-1) ;
						// Downloaded rows cannot be toggled. Other rows flip between "" and 已选,
						// and the change reaches the screen through Data_Complete, which calls
						// notifyDataSetChanged.
						if(h.select.equalsIgnoreCase("已下载")){
							//直接访问,不选
							Toast.makeText(filter_product_select_activity.this, "已下载文件，无须选择", Toast.LENGTH_SHORT).show();
						}else{
							if(h.select.equalsIgnoreCase("已选")){
								h.select="";
							}else{
								h.select="已选";
							}
							Message msg= mHandler.obtainMessage();
							msg.what=Data_Complete;
							mHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					Toast.makeText(filter_product_select_activity.this, "Access file error " + e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
			}
		});

		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// A long press only toasts the raw list position; returning true consumes the
				// event.
				Toast.makeText(getApplicationContext(), arg2+ "",
						Toast.LENGTH_SHORT).show();
				return true;
			}

		});

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	

	/**
	 * Per-product row state: cp is the product, select holds the marker text ("", 已选 or 已下载),
	 * picture caches the loaded icon, and the view fields point at whichever row view last
	 * displayed this product.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable{
		public String productname;
		public TextView title;
		public String userid;
		public RatingBar rb;
		public float grade;
		public ImageView more;
		public TextView origin;
		public ImageView img;
		public String introduce;
		public TextView info;
		public Bitmap picture;
		public String select="";//是否选中了该文档
		CacheProduct cp = null;
	}

	class MyAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder = null;
		CacheProduct cp = null;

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
			// Every row reports id 0, so rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			if (mData != null) {
				// The holder belongs to the data row, not to the view. The view references are
				// looked up again in both branches because a recycled convertView may have shown
				// another row, and each call points this row's holder at the current view.
				holder = mData.get(position);
				if (holder != null) {
					cp = holder.cp;
					if (convertView == null) {
						convertView = mInflater.inflate(
								R.layout.product_list_item2, null);
						holder.img = (ImageView) convertView
								.findViewById(R.id.icon);
						holder.more = (ImageView) convertView
								.findViewById(R.id.more);

						// A background color of 0 is fully transparent.
						holder.img.setBackgroundColor(0);
						holder.more.setBackgroundColor(0);
						holder.title = (TextView) convertView
								.findViewById(R.id.title);
						holder.info = (TextView) convertView
								.findViewById(R.id.info);
						holder.origin = (TextView) convertView
								.findViewById(R.id.txtOrigin);

						convertView.setTag(holder);
						holder.picture = null;
					} else {
						holder.img = (ImageView) convertView
								.findViewById(R.id.icon);
						holder.more = (ImageView) convertView
								.findViewById(R.id.more);
						holder.img.setBackgroundColor(0);
						holder.more.setBackgroundColor(0);
						holder.title = (TextView) convertView
								.findViewById(R.id.title);
						holder.info = (TextView) convertView
								.findViewById(R.id.info);
						holder.origin = (TextView) convertView
								.findViewById(R.id.txtOrigin);
					}
					holder.title.setText(cp.getProductname());
					holder.info.setText(cp.getAttrInfo());
					TextPaint tp = holder.info.getPaint();
					// The info text is gray for products that are not yet local and black for
					// local ones.
					if(!cp.isLocal){
						tp.setColor(Color.GRAY) ;
					}else{
						tp.setColor(Color.BLACK) ;
					}
					// A null picture starts a background load. When the load finishes it stores
					// the bitmap and posts Data_Complete, and the redraw that follows takes the
					// else branch.
					if (holder.picture == null) {
						getPicture(position);
					} else {
						holder.img.setImageBitmap(holder.picture);
					}
					// The marker text is shown in the origin field and also chooses between the
					// checked and unchecked icons.
					holder.origin.setText(holder.select);
					if(holder.select.equals("已选")){
						holder.more.setImageResource(R.drawable.mm_btn_check);
					}else{
						holder.more.setImageResource(R.drawable.uncheck);
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Loads the icon for the row at position off the UI thread and reports the outcome through
	 * mHandler; the only row state it writes is holder.picture.
	 */
	private void getPicture(final int position) {
		new Thread() {
			public void run() {
				Bitmap bm = null, picture = null;
				try {
					ViewHolder holder = mData.get(position);
					CacheProduct t_cp = holder.cp;
					// iconType 0 uses a bundled icon named after the document type with the suffix
					// 3, falling back to common3. Other values first try the cached product image
					// at the local path, then the same type icon, then common3.
					if (vp.iconType() == 0) {
						String docType = Constant.getDocType(t_cp.getDOCTYPE());
						String iconname = docType + 3;
						Resources resources = getResources();
						// getIdentifier returns 0 when no drawable has that name, which the > 0
						// test treats as absent.
						int indentify = resources.getIdentifier(
								getPackageName() + ":drawable/" + iconname,
								null, null);
						if (indentify > 0) {
							bm = app.getBitmapFromResid(indentify);
						}
						if (bm == null) {
							bm = app.getBitmapFromResid(R.drawable.common3);
						}
						// If even the fallback bitmap is missing, the thread ends with no message
						// and the row stays without an icon; a later getView for that row starts
						// another load.
						if (bm == null)
							return;
					} else {
						String p = app
								.getProductImageURL(t_cp.getSupertype(),
										t_cp.getSubtype(),
										WebUtils.getUrl(t_cp.getPicture2()),3);// 获取本地缓存路径
						if (p != null) {
							picture = app.getBitmapFromPath(p);
						}
						if (picture == null) {
							String docType = Constant
									.getDocType(t_cp.getDOCTYPE());
							String iconname = docType + 3;
							Resources resources = getResources();
							int indentify = resources
									.getIdentifier(getPackageName()
											+ ":drawable/" + iconname, null,
											null);
							if (indentify > 0) {
								picture = app.getBitmapFromResid(indentify);
							}
						}
						if (picture == null) {
							bm = app.getBitmapFromResid(R.drawable.common3);
						} else {
							bm = picture;
						}
						if (bm == null)
							return;
					}
					holder.picture = bm;
					Message msg = mHandler.obtainMessage();
					msg.what = Data_Complete;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					// Any exception during loading posts Data_Error, which shows the offline
					// toast.
					Message msg = mHandler.obtainMessage();
					msg.what = Data_Error;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Runs on the UI thread before the adapter is created, so the first getView already sees the
	 * full list. mData becomes an empty list even when no products come back, and the adapter then
	 * shows zero rows.
	 */
	void initData() {
		ArrayList<CacheProduct> products =CacheProduct.getAvaDownloadProducts(this,mSupertype,mSubtype);
		
		filterProducts = products;
		mData = new ArrayList<ViewHolder>();
		if (filterProducts != null) {
			for (int i = 0; i < filterProducts.size(); i++) {
				CacheProduct cp = filterProducts.get(i);
				ViewHolder holder = new ViewHolder();
				holder.cp = cp;
				if(cp.isLocalProduct()){//已下载直接展示
					holder.select = "已下载" ;
				}
				mData.add(holder);
			}
		}
		
	}
	private void getData() throws JSONException {
		new Thread() {
			public void run() {
				if (filterProducts != null) {
					for (int i = 0; i < filterProducts.size(); i++) {
						CacheProduct cp = filterProducts.get(i);
						ViewHolder holder = new ViewHolder();
						holder.cp = cp;
						if(cp.isLocalProduct()){//已下载直接展示
							holder.select = "已下载" ;
						}
						mData.add(holder);
					}
					mHandler.sendEmptyMessage(Data_Complete);
				}
			}
		}.start();
	}

	private void refreshData() throws JSONException {
		getData();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back press-down skips the base dispatch and calls changeToSubtype; returning false
		// reports the key as not consumed. The back key-up and all other keys go to the base
		// dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			subtype_main_activity.changeToSubtype();
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

}
