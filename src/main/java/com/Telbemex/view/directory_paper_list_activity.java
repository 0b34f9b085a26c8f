/*
 * Lets the user pick one chapter value from the attributes passed in and hands the choice back to
 * the calling screen as a filter. onCreate reads the subtype, filters, attrs and rtnCode extras.
 * getData then builds the rows on a worker thread and posts them to mHandler, which installs them
 * in mData. Tapping a row or pressing back saves mFilters through vp.addFilter for the subtype and
 * finishes with setResult(rtnCode), carrying subtype and filters; an empty filters string means no
 * filter.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class directory_paper_list_activity extends BaseActivity {
	
	//ListView属性
    private ListView myListView;
    /**
     * Rows built by getData; mHandler sets them, and only on the UI thread.
     */
    private ArrayList<ViewHolder> mData = null;
    private MyAdatper mAdapter = null;
    
    //应用属性
    private AndbookApp app = null;
    ViewerPreferences vp = null;
    /**
     * Current selection, as a JSON array of {attrname, attrvalue} objects, or null for no filter;
     * null is sent back as an empty string.
     */
    private JSONArray mFilters;
    /**
     * Attributes from the attrs extra; only entries whose attrname contains 章节 become rows.
     */
    private JSONArray mAttrs;
    private String mSubtype;
    
    //大小属性
    private int screenHeight;
	private int screenWidth;
	private int paperHeight;
	
    /**
     * Result code given to setResult on every exit path; 0 when the caller passes none.
     */
    private int rtnCode = 0;
    
    /**
     * Runs on the main thread: 1102 carries the row list from getData, and 1103 reports a JSON
     * error there.
     */
    @SuppressLint("HandlerLeak") public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			//检查中断
			if (Thread.currentThread().isInterrupted()) {
				//中断处理
				;
			}else{
				switch (msg.what) {
				case 1102:// data ready
					
					mData = (ArrayList<ViewHolder>) msg.obj;
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
					
					break;
				case 1103://data error
					
					C.showToast(directory_paper_list_activity.this, "目录数据错误");
					
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * 初始化界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_list);
		app = (AndbookApp) getApplicationContext();
		
		vp = new ViewerPreferences(this);
		
		initHead();
		getScreenSize();
		myListView = (ListView) findViewById(R.id.my_listview);
		
		Intent intent = getIntent();
		mSubtype = intent.getExtras().getString("subtype");
		rtnCode = intent.getIntExtra("rtnCode", 0);
		
		// Without a subtype the screen stops setting up, so no rows are loaded and no adapter is
		// attached.
		if(mSubtype == null){
			C.showToast(this, "传递类别参数有错误，无法显示课程");
			return;
		}
		
		try {
		
			String filters = intent.getExtras().getString("filters");
			// A blank filters string is the same encoding of no filter that this screen sends
			// back.
			if(filters == null|| filters.trim().equals("")){
				mFilters = null;
			}else{
				mFilters = new JSONArray(filters);
			}
		
			String strAttrs = intent.getExtras().getString("attrs");
			// A parse failure here jumps to the outer catch, skipping the header setup, the
			// loading and the adapter.
			mAttrs = new JSONArray(strAttrs);
		
			tv_head.setText(mSubtype + "目录");
			// The header back button is hidden. Its listener returns the current filter without
			// saving it through vp.
			btn_leftTop.setVisibility(View.INVISIBLE);
			btn_leftTop.setText("返回");
			btn_leftTop.setBackgroundResource(R.drawable.bg_btn_back);
			btn_leftTop.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					Intent data = new Intent();
					
					data.putExtra("subtype",mSubtype);
					if(mFilters == null)
					{
						data.putExtra("filters","");
					}else{
						data.putExtra("filters", mFilters.toString());
					}
					setResult(rtnCode,data);
					finish();
				}
			});
	
		
			// Loading can start before the adapter exists. The handler's message is processed on
			// this main thread only after onCreate returns, and by then mAdapter is set.
			getData();
		
			//适配器
			mAdapter = new MyAdatper(this);
		
			myListView.setAdapter(mAdapter); 
			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
				public void onItemClick(AdapterView<?> parent, View view,
                    int pos, long id) {
					ViewHolder h = mData.get(pos);
					String attrname = h.attrname;
					String attrvalue = h.attrvalue;
					try {
						
						// 全部 clears the filter. Any other value becomes the only filter and
						// replaces earlier picks. Example: attrname 章节 with value Ch2 gives
						// [{"attrname":"章节","attrvalue":"Ch2"}].
						if(attrvalue.equals("全部")){
						
							mFilters = null;
							vp.addFilter(mSubtype, "");
							
						}else{
							mFilters = new JSONArray();
							JSONObject filter = new JSONObject();
							filter.put("attrname", attrname);
							filter.put("attrvalue", attrvalue);
						
							mFilters.put(filter);
							vp.addFilter(mSubtype, mFilters.toString());
						}
					} catch (JSONException e) {
						// If building the filter fails, the result carries no filter.
						mFilters = null;
					}
					
					Intent data = new Intent();
					data.putExtra("subtype",mSubtype);
					if(mFilters == null)
					{
						data.putExtra("filters","");
					}else{
						data.putExtra("filters", mFilters.toString());
					}
					//设置返回数据   
					setResult(rtnCode,data);
					
					finish();
			}});
		
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
	}
	
	/**
	 * paperHeight = screenHeight - headHeight - 20. A view that is just inflated and not laid out
	 * reports height 0, so an 800-pixel screen gives 780.
	 */
	private void getScreenSize(){
		
		Display display= getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
       
       View head = getLayoutInflater().inflate(R.layout.head, null);
       
       int headHeight = head.getHeight();
       
       paperHeight = screenHeight - headHeight-20;
		
	}
	
	/**
	 * A back-key press is intercepted on key down: the current filter is saved and returned as on
	 * a row tap. Returning true keeps the default back handling from also running.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
		
			Intent data = new Intent();
			
			data.putExtra("subtype",mSubtype);
			if(mFilters == null)
			{
				data.putExtra("filters","");
				vp.addFilter(mSubtype, ""); 
			}else{
				data.putExtra("filters", mFilters.toString());
				vp.addFilter(mSubtype, mFilters.toString());
			}
			setResult(rtnCode,data);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * True when some entry of mFilters matches both name and value. An entry missing either key
	 * throws, and getData turns that into message 1103.
	 */
	private boolean isSelect(String attrname,String attrvalue) throws JSONException{
		
		if(mFilters == null){
			return false;
		}
		
		for(int i =0;i<mFilters.length();i++){
			
			JSONObject select = mFilters.getJSONObject(i);
			String selectName = select.getString("attrname");
			String selectValue = select.getString("attrvalue");
			
			if(selectName.equals(attrname) && selectValue.equals(attrvalue)){
				return true;
			}
		}
		return false;
	}
	
    /**
     * For each attr whose name contains 章节, adds a 全部 row, checked only when there is no filter,
     * then one row per newline-separated value, checked when isSelect matches. Example: an
     * attrvalue of A and B on two lines gives the rows 全部, A, B. The whole list is posted at once,
     * or 1103 is posted if any JSON read fails.
     */
    private void getData() throws JSONException{
        
        new Thread() {
			@Override
			public void run() {
				
				final ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
				
				try {
					for(int i=0;i<mAttrs.length();i++){
						
						JSONObject attr = mAttrs.getJSONObject(i);
						String attrname = attr.getString("attrname");
						String attrvalue = attr.getString("attrvalue");
						if(!attrname.contains("章节")){
							continue;
						}
						
						// String.split drops trailing empty strings, so a final newline adds no
						// blank row.
						String[] values=attrvalue.split("\n");
						{
							ViewHolder holder = new ViewHolder();
							holder.attrvalue = "全部";
							holder.attrname = attrname;
							if(mFilters == null || mFilters.length() == 0){
								holder.state=1;
							}
							list.add(holder);
						}
						
						for(int j=0;j<values.length;j++){
							ViewHolder holder = new ViewHolder();
							holder.attrvalue = values[j];
							holder.attrname = attrname;
							if(isSelect(attrname,values[j]))
								holder.state=1;
							
							list.add(holder);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1103);
					return;
				}
				
				mHandler.obtainMessage(1102, list).sendToTarget();
			}
        }.start();
    }
    
    class MyAdatper extends BaseAdapter {
		
		private LayoutInflater mInflater;
		/**
		 * Holds only the row drawn by the latest getView call.
		 */
		ViewHolder holder = null;
		
		public MyAdatper(Context context) {
            mInflater = LayoutInflater.from(context);
        }
		
		public int getCount() {
			
            return mData!=null?mData.size():0;
        }

		public Object getItem(int index) {
			
            return mData!=null? mData.get(index): null;
        }

		public long getItemId(int index) {
			
            return 0;
        }

		/**
		 * Each row's ViewHolder re-binds to the current convertView on every call, so recycled
		 * views need no tag lookup. The image background is made transparent each time.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
    
			holder = mData.get(position);

            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.directory_list_item, null);
            	
            	holder.img = (ImageView) convertView.findViewById(R.id.img);
            	holder.img.setBackgroundColor(0x00000000);
            	holder.title = (TextView) convertView.findViewById(R.id.title);
            	
            	convertView.setTag(holder);
            }else{
            	holder.img = (ImageView) convertView.findViewById(R.id.img);
            	holder.img.setBackgroundColor(0x00000000);
            	holder.title = (TextView) convertView.findViewById(R.id.title);
            }
 
            holder.title.setText(holder.attrvalue);
            if(holder.state == 1){
            	holder.img.setImageResource(R.drawable.mm_btn_check);
            }else{
                holder.img.setImageResource(R.drawable.mm_btn_uncheck);
            }
            return convertView;
        }
    }
	
	/**
	 * state 1 shows the checked icon and 0 the unchecked one; attrname and attrvalue are what a
	 * tap turns into a filter.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {
		public ImageView img;
		public TextView title;
		String attrname;
		String attrvalue;
		int state =0;
    }
}
