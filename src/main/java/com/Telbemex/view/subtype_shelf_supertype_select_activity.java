/*
 * Shows the supertypes from Config as a pull-to-refresh list and returns the one the user taps to
 * the caller. onCreate reads the current "supertype" and a "rtnCode" from the intent. getData then
 * builds the rows on a worker thread and hands them to mHandler, which swaps them into mData on
 * the UI thread for MyAdatper to draw. A tap puts the chosen name in the result under "supertype",
 * with rtnCode as the result code, and finishes. Refreshing runs getData again.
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

import org.json.JSONArray;
import org.json.JSONException;

public class subtype_shelf_supertype_select_activity extends BaseActivity {
	/**
	 * Rows currently shown, null until the first load arrives. Only mHandler writes it, on the UI
	 * thread; the adapter and the click handler read it.
	 */
	private ArrayList<ViewHolder> mData = null;
	
	private MyListView  myListView;
	private MyAdatper mAdapter = null;	
	private JSONArray mFilters;	
	private String mSupertype;	
	private AndbookApp app = null;
	ViewerPreferences vp = null;
	/**
	 * Result code handed to setResult when a row is chosen; it is 0 when the caller supplied none.
	 */
	private int rtnCode=0;
	/**
	 * Message 12 brings the rows getData built; mData is set to them here and the list redraws.
	 * Message -11 shows the offline toast. Both are ignored once the handler's thread is
	 * interrupted.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {					
				case 12:					
					mData = (ArrayList<ViewHolder>) msg.obj;
					if(mAdapter!=null)  mAdapter.notifyDataSetChanged();					
					break;
				case -11:					
					C.showToast(subtype_shelf_supertype_select_activity.this, "没有联网,您处于离线模式");					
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
		app = (AndbookApp)getApplicationContext();		
		vp = new ViewerPreferences(this);		
		initHead();		
		myListView = (MyListView) findViewById(R.id.my_listview);
		
		Intent intent=this.getIntent();
		// The launching intent must carry extras, or getExtras() returns null here. If "supertype"
		// is absent, no row is marked as selected.
		mSupertype=intent.getExtras().getString("supertype");
		
		rtnCode =getIntent().getIntExtra("rtnCode", 0);
		try {			
				// top head title config			
				tv_head.setText("选择方向");								
				btn_leftTop.setVisibility(View.VISIBLE);
				btn_leftTop.setText("返回");				
				btn_leftTop.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {						
						finish();
					}					
				});
				btn_rightTop.setVisibility(View.INVISIBLE);
				
				//search and Adapter Config
				getData();
				mAdapter = new MyAdatper(this);				
				myListView.setAdapter(mAdapter);
								
				myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
					public void onRefresh() {						
						// doInBackground only starts another worker thread. onPostExecute
						// therefore ends the refresh indicator before the new rows arrive through
						// message 12.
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
							protected void onPostExecute(Void result) {
								myListView.onRefreshComplete();
							}
						}.execute();		
					}
				});				
				//点击处理事件
				myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter,View view,int pos,long id) {
						try{
							if(mData!=null){
								// List positions are one ahead of mData indices: tapping position
								// 3 picks mData.get(2), and position 0 falls into the out-of-range
								// toast.
								pos=pos-1;
								if(pos>=mData.size()||pos<0){
									Toast.makeText(subtype_shelf_supertype_select_activity.this, "position out of bound "+pos, Toast.LENGTH_LONG).show();
									return;
								}
								ViewHolder h=mData.get(pos);
								mSupertype=h.cp.getSupertype();											
								Intent intent = new Intent();
								intent.putExtra("supertype", mSupertype);
								// The caller's rtnCode, not RESULT_OK, becomes the result code, so
								// the caller must match on the value it sent.
								setResult(rtnCode, intent);
								finish();								
							}
						}catch(Exception ex){
							Toast.makeText(subtype_shelf_supertype_select_activity.this, "error "+ex.getMessage(), Toast.LENGTH_SHORT).show();
							ex.printStackTrace();
						}
					} 					
				});				
				myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3) {  
						// Returning true consumes the long press, so no item click follows it.
						Toast.makeText(getApplicationContext(), position+"", Toast.LENGTH_SHORT).show();							
						return true;  
					}  
				});				
								
				AndbookApp app=(AndbookApp) this.getApplication();
				app.activities.add(this);
				
			} catch (JSONException e1) {				
				e1.printStackTrace();
			}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		// For the back key this returns false without calling super, so only the finish above
		// handles it. Other keys go through the default dispatch.
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}
	
	/**
	 * Builds a new list on a worker thread and posts it with message 12 for mData. A row
	 * gets select = 1 only when its name equals mSupertype ignoring case, so with no incoming
	 * supertype nothing is marked.
	 */
	private void getData() throws JSONException {

		new Thread() {
			public void run() {					
				
				ArrayList<Supertype> mySupertype = Config.getSuperTypes(subtype_shelf_supertype_select_activity.this);
				ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
				for (int i = 0; i < mySupertype.size(); i++) {
					Supertype cp = mySupertype.get(i);					
					ViewHolder holder = new ViewHolder();
					if(mSupertype!=null&&cp.getSupertype().equalsIgnoreCase(mSupertype))
						holder.select=1;
					holder.cp=cp;
					data.add(holder);					
				}
				mHandler.obtainMessage(12, data).sendToTarget();
			}
		}.start();

	}
	
	private void refreshData()throws JSONException{
		getData();
	}
	
	class MyAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder = null;
		Supertype cp=null;
		public MyAdatper(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			if (mData != null) {
				return mData.size();
			} else
				return 0;
		}
		public Object getItem(int arg0) {
			if (mData != null) {
				return mData.get(arg0);
			} else
				return null;
		}
		public long getItemId(int arg0) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// holder is the data row for this position. Its view fields are rebound to whichever
			// row view is being drawn, and the tag is set only on a freshly inflated view.
			holder = mData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.supertype_list_item,null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.img=(ImageView)convertView.findViewById(R.id.icon);			
								
				convertView.setTag(holder);
			} else {
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.img=(ImageView)convertView.findViewById(R.id.icon);			
			}	

			cp = holder.cp;
			holder.title.setText(cp.getSupertype());
			TextPaint tp = holder.title.getPaint();
			// Both branches set the bold flag and the icon explicitly, because a recycled row view
			// keeps the paint state of the row it showed before.
			if(holder.select==1){
				holder.img.setImageResource(R.drawable.t_play);
				tp.setFakeBoldText(true);			
			}else{
				tp.setFakeBoldText(false);
				holder.img.setImageResource(R.drawable.t_wait);
			}								
			
			return convertView;
		}
	}	
	
	/**
	 * Serves as both data row and view cache. cp and select are the data; title and img point at
	 * the row view that last drew it.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {		
		public TextView  title;
		public ImageView img;
		public TextView  info;		
		/**
		 * 1 marks the supertype passed in by the caller; every other row stays 0.
		 */
		public int select=0;
		Supertype cp=null;
	}
	
}
