/*
 * Lets the user pick an exam subtype from a grid and hands the choice back to the activity that
 * started it. onCreate loads the subtype list through getData before the adapter is attached,
 * since the adapter and the click listener read mData directly. A tap on a subtype that has attrs
 * opens directory_paper_list_activity for a result under the request code rtnCode, and
 * onActivityResult passes that child's result straight back. A subtype without attrs is returned
 * at once. After creation a worker thread collects the user's recent items into mRecent and
 * reports to mHandler.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class exam_subtype_shelf_activity extends Activity  {

	/**
	 * Message codes for mHandler and the result code of the top-right button; only
	 * SUBTYPE_IMAGE_ERROR has its own branch in the handler.
	 */
	private final int SUBTYPE_IMAGE_DOWN   = 8001; 
	private final int SUBTYPE_RECENT_IMAGE_DOWN   = 8002; 
	private final int SUBTYPE_IMAGE_ERROR   = 8000; 
	private final int RESULT_TYPE  = 9005;
	
	private GridView bookShelf;
	/**
	 * Filled by the getRecent thread in the reverse order of the stored recent array.
	 */
	private ArrayList<ViewHolder> mRecent;
	/**
	 * Subtype list from Config.getTypes; grid rows map to it by position.
	 */
	private ArrayList<Subtype> mData = null;
	
	ViewerPreferences vp = null;
	private Subtype mSubtype;
	private AndbookApp app = null;
	/**
	 * Result code chosen by the caller through the rtnCode extra, 0 when absent; it is used both
	 * as the request code for the child and as the result code returned.
	 */
	private int rtnCode = 0;
	private Button btn_rightTop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.filter_type_bookself);
		
		vp = new ViewerPreferences(exam_subtype_shelf_activity.this); 
		// Must run before the adapter is set, because getCount calls mData.size() without a null
		// check.
		getData();	
		
		app = (AndbookApp) getApplicationContext();
		rtnCode = getIntent().getIntExtra("rtnCode", 0);
		//for initializing the GridView
		bookShelf = (GridView)findViewById(R.id.bookShelf);
		ShlefAdapter adapter = new ShlefAdapter(this);
		bookShelf.setAdapter(adapter);
		
		bookShelf.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
            {
            	 if(pos >= 0) {
            		 
            		 mSubtype = mData.get(pos);
            		 if (mSubtype == null) {
            			 Toast.makeText(exam_subtype_shelf_activity.this, pos+" has no data to show", Toast.LENGTH_SHORT).show();
            		 } else {
	            		 // The stored filters for this subtype are read from preferences and
	            		 // passed on unchanged.
	            		 String filters = vp.getFilter(mSubtype.getSubtype());
	            		 Intent intent = new Intent(exam_subtype_shelf_activity.this, directory_paper_list_activity.class);
	            		 intent.putExtra("subtype", mSubtype.getSubtype());
	            		 intent.putExtra("filters", filters);
	            		// With attrs the user drills into the paper list, whose result later comes
	            		// back through onActivityResult; without attrs this subtype is returned
	            		// straight away.
	            		if(mSubtype.getAttrs() != null){
	            			 intent.putExtra("attrs", mSubtype.getAttrs().toString());
	            			 intent.putExtra("rtnCode", rtnCode);
	            			 startActivityForResult(intent, rtnCode);
	            		}else{
		            		// Overwrites the filters extra set above, so the caller receives the
		            		// subtype with empty filters; the intent serves only as result data
		            		// and no activity is started.
		            		intent.putExtra("filters", "");
		            		exam_subtype_shelf_activity.this.setResult(rtnCode, intent);
		            		finish();
	            		}
            		 }
            	 }  
            }
        });
		
		// The button is hidden; its click returns RESULT_TYPE (9005) with an empty subtype and
		// empty filters.
		btn_rightTop = (Button) findViewById(R.id.btn_rightTop);
		btn_rightTop.setVisibility(View.INVISIBLE);
		btn_rightTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("subtype", "");
				intent.putExtra("filters", "");
				exam_subtype_shelf_activity.this.setResult(RESULT_TYPE, intent);
				finish();
			}
		});
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {		
		super.onPostCreate(savedInstanceState);		
		// Loading of recent items starts once creation is complete.
		getRecent();

	}
	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
			} else {
		    			// SUBTYPE_RECENT_IMAGE_DOWN and every other code fall to default and
		    			// change nothing.
		    			switch(msg.what){
		    				case SUBTYPE_IMAGE_ERROR:
		    					C.showToast(exam_subtype_shelf_activity.this,"");
		    					break;
		    				default:
		    					break;
		    			}		
		    		}
		    		super.handleMessage(msg);
		}
	};
	
	private void getRecent(){
		new Thread() {
			public void run(){
				JSONArray recents;
				ArrayList<CacheProduct> cps = new ArrayList<CacheProduct>();
				mRecent = new ArrayList<ViewHolder>();
				AndbookApp app = (AndbookApp) getApplicationContext();
				User andUser = app.getUser_2();
				if(andUser != null){
					recents = andUser.getRecent(exam_subtype_shelf_activity.this);
					try {
						// Walks from the last entry back to index 0; entries with no cached
						// product are skipped.
						for (int i=recents.length()-1; i>=0; i--){
							String url = recents.getJSONObject(i).getString("resourceurl");
							CacheProduct cp = CacheProduct.getCacheProduct(exam_subtype_shelf_activity.this,url);
							if(cp != null){
								cps.add(cp);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
					}	
					if(cps != null && cps.size() > 0){
						for(int i=0; i<cps.size(); i++){
							ViewHolder holder = new ViewHolder();
							holder.cp = cps.get(i);
							mRecent.add(holder);
						}
					}
					    // Sent whether or not any recents were found; with no user the thread ends
					    // without a message.
					    mHandler.sendEmptyMessage(SUBTYPE_RECENT_IMAGE_DOWN);
				}
				
			}
		}.start();	
	}
	
	
	
	/**
	 * Key events, Back included, go through the default dispatch to the views and onKeyDown.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	private void getData(){
		mData = Config.getTypes(this);
	}
	
	class ShlefAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		public ShlefAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
				
		}

		/**
		 * Relies on mData being loaded in onCreate before the adapter is attached.
		 */
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return (mData!=null) ? mData.get(position) : null;
		}

		/**
		 * The row position doubles as its id.
		 */
		public long getItemId(int id) {
			return id;
		}
	

		@Override
		public View getView(int postion,View convertView,ViewGroup parent){
			// Rows are inflated once and reused; both texts are reset on every call so a recycled
			// row shows the current subtype and its supertype.
			if(convertView==null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_type_bookself, null);
				
			}
			
			TextView title = (TextView)convertView.findViewById(R.id.title);
			TextView info = (TextView)convertView.findViewById(R.id.info);
			
			title.setText(mData.get(postion).getSubtype());
			info.setText(mData.get(postion).getSupertype());
			
			return convertView;
		}

	}
	
	
	/**
	 * Wraps one recent CacheProduct in mRecent; the view fields stay unset in this activity.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {
		public MyImageView img;
		public TextView title;
		public TextView info;
		public Bitmap picture = null;
		CacheProduct cp = null;
		
	}
	@Override 
	protected void onActivityResult(int  requestCode, int resultCode, Intent intent){		
			setResult(resultCode, intent);
			finish();
	}
}
