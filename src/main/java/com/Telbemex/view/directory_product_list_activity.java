/*
 * Shows a checkable list of chapter values for one subtype and sends the chosen filter back to
 * subtype_main_activity. onCreate reads the "subtype", "filters" and "attrs" extras. getData then
 * builds the rows on a background thread and posts them to mHandler, which stores them in mData
 * and refreshes MyAdatper. Tapping a row makes that row's name/value pair the only filter, or
 * clears the filter for "全部". It saves the choice through vp.addFilter and the static fields of
 * subtype_main_activity, then switches to the product list.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.ViewerPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class directory_product_list_activity extends BaseActivity{
		
	/**
	 * Stays null until the first 1102 message arrives, so until then the adapter reports zero
	 * rows.
	 */
	private ArrayList<ViewHolder> mData = null;
	private MyAdatper  mAdapter= null;
	private AndbookApp app = null;
	private ListView myListView ;
	private String mSubtype;
	/**
	 * mFilters is null when no filter is active; a row click replaces it with a one-element array
	 * of {attrname, attrvalue}.
	 */
	private JSONArray mAttrs,mFilters;
	 ViewerPreferences vp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_list);
		app = (AndbookApp) getApplicationContext();
		vp = new ViewerPreferences(this);
		initHead();
		getScreenSize();
		myListView = (ListView)findViewById(R.id.my_listview);
		Intent intent = this.getIntent();
		mSubtype = intent.getExtras().getString("subtype");
		if (mSubtype == null){
			C.showToast(this, "传递类别参数有错误，无法显示课程");
		}else {
			try {
				String filters = intent.getExtras().getString("filters");
				// A missing or blank "filters" extra means no filter, so getData marks each "全部"
				// row as checked.
				if (filters == null || filters.trim().equals("")){
					mFilters = null;
				}else {
					mFilters = new JSONArray(filters);
				}
				String strAttrs = intent.getExtras().getString("attrs");
				// A malformed "filters" or "attrs" string jumps to the catch below, so the title,
				// back button and list are never set up.
				mAttrs = new JSONArray(strAttrs);
				tv_head.setText(mSubtype + "目录");
				btn_leftTop.setVisibility(View.VISIBLE);
				btn_leftTop.setText("返回");
				// The top-left button keeps the current filter: it saves it again and reopens the
				// product list with it unchanged.
				btn_leftTop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mFilters == null){
							vp.addFilter(mSubtype, "");
							subtype_main_activity.changeToProductList(mSubtype, null);
						}else {
							vp.addFilter(mSubtype, mFilters.toString());
							subtype_main_activity.changeToProductList(mSubtype, mFilters.toString());
						}
					}
				});
				// The thread may post 1102 before mAdapter exists; the handler skips the refresh
				// while mAdapter is null, and setAdapter later reads whatever mData holds by then.
				getData();
				mAdapter = new MyAdatper(this);
				myListView.setAdapter(mAdapter);
				myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						// pos indexes mData directly, the same list getView draws from.
						ViewHolder h = mData.get(pos);
						String attrname = h.attrname;
						String attrvalue = h.attrvalue;
						try {
							// For "全部" the filter is cleared and saved as an empty string for this
							// subtype.
							if (attrvalue.equals("全部")){
								mFilters = null;
								vp.addFilter(mSubtype, "");
								subtype_main_activity.mFilters = null;
							}else {
								// A new array replaces the old one rather than adding to it, so
								// only one value is selected at a time.
								mFilters = new JSONArray();
								JSONObject m = new JSONObject();
								m.put("attrname", attrname);
								m.put("attrvalue", attrvalue);
								mFilters.put(m);
								vp.addFilter(mSubtype, mFilters.toString());//将选择的filter保存进配置中
								subtype_main_activity.mFilters = mFilters.toString();//改变subtype_main_activity当中的filter属性
							}
						} catch (JSONException e) {
							// If building the pair fails, no filter is kept and the product list
							// opens unfiltered.
							mFilters = null;
						}
						//显示选择的目录列表
						if (mFilters == null){
							subtype_main_activity.changeToProductList(mSubtype, null);
						}else {
							subtype_main_activity.changeToProductList(mSubtype, mFilters.toString());
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	//获得手机屏幕大小
	private void getScreenSize(){
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		View headView = getLayoutInflater().inflate(R.layout.head, null);
		int headHeight = headView.getHeight();
		// paperHeight is screen height minus the inflated head layout's reported height, minus 20
		// more.
		paperHeight = screenHeight - headHeight - 20;
	}
	private int screenHeight,screenWidth,paperHeight; //分别代表屏幕高度,屏幕宽度,试题框高度
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The host switches on the key-down event only. Back is not passed to super and is
		// reported as unhandled; other keys go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction()==KeyEvent.ACTION_DOWN){
			subtype_main_activity.changeToSubtype();		
		}
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}
@SuppressLint("HandlerLeak")
public Handler mHandler = new Handler() {
    	
        public void handleMessage(Message msg) {
        	// Messages that arrive while the current thread is interrupted are dropped.
        	if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                case 1102:
                	// Replaces mData wholesale with the row list built by getData.
                	mData = (ArrayList<ViewHolder>) msg.obj;
                	if (mAdapter != null){
                		mAdapter.notifyDataSetChanged();
                	}
                    break;
                case 1103:
                	// On a parse failure this follows a 1102 carrying the rows built so far, so
                	// the list still shows them.
                	C.showToast(directory_product_list_activity.this, "目录数据错误");
                	break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 获得指定类别的属性项
     * @param ctx
     * @param subtype
     */
	private JSONArray getAttrs(Context ctx, String subtype){
		// Linear search that returns the attrs of the first subtype whose name matches exactly, or
		// null when none does.
		ArrayList<Subtype> types = Config.getTypes(ctx);
		JSONArray attrs = null;
		for (int i = 0; i < types.size(); i++){
			Subtype type = types.get(i);
			if (type.getSubtype().equals(subtype)){
				attrs = type.getAttrs();
				break;
			}
		}
		return attrs;
	}
	/**
	 * 判断目录项是否已选，从而设置目录项的状态
	 * @throws JSONException
	 */
	private boolean isSelect(String attrname,String attrvalue) throws JSONException{
		// True only when some filter entry matches both name and value exactly. An entry lacking
		// either key throws.
		boolean result = false;
		if (mFilters != null){
			String selectName,selectValue;
			for (int i = 0; i < mFilters.length(); i++){
				JSONObject select = mFilters.getJSONObject(i);
				selectName = select.getString("attrname");
				selectValue = select.getString("attrvalue");
				if (selectName.equals(attrname) && selectValue.equals(attrvalue)){
					return true;
				}
			}
		}
		return result;
	}
	/**
	 * 获得目录列表数据
	 * @throws JSONException
	 */
	private void getData() throws JSONException{
		// Runs off the UI thread and builds the rows in a local list, which message 1102 sets as
		// mData on the UI thread. Only attributes whose name contains "章节" add rows. Each
		// adds a leading "全部" row, checked when there is no filter, then one row per
		// newline-separated value. For example, "A\nB" yields 3 rows.
		new Thread(){
			public void run() {
				final ArrayList<ViewHolder> rows = new ArrayList<ViewHolder>();
				JSONObject attr;
				String attrname,attrvalue;
				try {
					for (int i = 0; i < mAttrs.length(); i++){
						attr = mAttrs.getJSONObject(i);
						attrname = attr.getString("attrname");
						attrvalue = attr.getString("attrvalue");
						 if (attrname.contains("章节")){
							String[] str = attrvalue.split("\n");
							ViewHolder h = new ViewHolder();
							h.attrvalue="全部";
							h.attrname = attrname;
							if (mFilters == null || mFilters.length() == 0){
								h.state = 1;
							}
							rows.add(h);
							for (int j = 0; j < str.length; j++){
								ViewHolder h1 = new ViewHolder();
								h1.attrvalue = str[j];
								h1.attrname = attrname;
								if (isSelect(attrname, str[j])){
									h1.state = 1;
								}
								rows.add(h1);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Rows added before the failure still go to mData.
					mHandler.obtainMessage(1102, rows).sendToTarget();
					mHandler.sendEmptyMessage(1103);
					return;
				}
				mHandler.obtainMessage(1102, rows).sendToTarget();
			};
		}.start();
	}
	
	class MyAdatper extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		ViewHolder holder = null;
				
		public MyAdatper(Context context){
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Zero rows while mData is still null.
			return mData != null ? mData.size() : 0;
		}

		public Object getItem(int index) {
			return mData != null ? mData.get(index): null;
		}

		public long getItemId(int index) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			// Each row's data object also takes the view references, which are assigned again on
			// every call.
			holder = mData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.directory_list_item, null);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				// The tag is set only when a view is first inflated, so a recycled view keeps the
				// holder of the row it was created for.
				convertView.setTag(holder);
			}else {
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.title = (TextView) convertView.findViewById(R.id.title);
			}
			holder.title.setText(holder.attrvalue);
			// Only state 1 draws the checked image; every other value shows the unchecked one.
			if (holder.state == 1){
				holder.img.setImageResource(R.drawable.mm_btn_check);
			}else {
				holder.img.setImageResource(R.drawable.mm_btn_uncheck);
			}
			return convertView;
		}
	}
	/**
	 * Data for one list row plus the views that last drew it. state 1 means checked.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {
		public ImageView img;
		String attrname,attrvalue;//属性名和属性值
		int state = 0;  //1代表选中
		public TextView title;
	}
	}
