/*
 * Shows a list of news items, filtered by category, with pull-to-refresh, lazily loaded row
 * pictures and a filter menu. Background threads build lists of ViewHolder rows from News data and
 * post them to mHandler, which runs on the UI thread, swaps them into MyAdapter and redraws.
 * onPostCreate shows a progress dialog and starts the first load, and the first 2101 message
 * dismisses it. Choosing a filter sets type and reloads. Tapping a row opens a detail screen or a
 * web view for the matching cached item.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.News;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

public class news_list_activity extends BaseActivity {
	
	/**
	 * Pull-to-refresh list; clicked positions are shifted down by one before being passed to
	 * changeTo.
	 */
	private MyListView myListView; 
	
	
    // 定义一个集合List来存储所有读取到的数据
    private ArrayList<ViewHolder> mData = null;

    // 自定义适配器的引用
    private MyAdapter mAdapter = null;
    
    // 引用全局的数据
    private AndbookApp app = null;
    
    /**
     * Set from the filter result as rtn - 1, and read by getData's worker thread.
     */
    private int type = 0;//0:全部 1:IT 2:财经 3:体育 4:通知
    
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread and workers can post list and redraw messages here.
     */
    @SuppressLint("HandlerLeak") public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch(msg.what){
					case 2101: // 更新数据成功
						// 更新数据
						mData = (ArrayList<ViewHolder>) msg.obj;
						if ( mAdapter != null){
							// setData copies into a new list, so later changes to mData do not
							// change the adapter's rows.
							mAdapter.setData(mData);
							
							// 更换新界面的ListView上数据
							mAdapter.notifyDataSetChanged();
						}
						
						// The dialog exists only for the first load; later filter reloads arrive
						// with pd already null.
						if (pd != null){
							pd.dismiss();
							pd = null;
						}
						break;
					case 2102: // 没有新数据
						C.showToast(news_list_activity.this, "没有新消息");
						break;
					// Sent by getPicture when loading a bitmap throws.
					case 2103: // 没有连网
						C.showToast(news_list_activity.this, "没有联网");
						break;
					// The data is unchanged, and rows are only redrawn so that a newly loaded
					// picture is shown.
					case 2104: // 再次更新UI
						if ( mAdapter != null){
							mAdapter.notifyDataSetChanged();
						}
						break;
				}		
			}		
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Created and shown in onPostCreate, then dismissed and cleared by the first 2101 message.
	 */
	public CustomProgressDialog pd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		
		// Used to load bitmaps and as the context for News.getCacheNews in changeTo.
		app = ((AndbookApp)getApplicationContext());
		
		initHead();
		// 主界面
		if (btn_leftTop != null){
			btn_leftTop.setVisibility(View.INVISIBLE);
		}
		if (btn_rightTop != null){
			btn_rightTop.setVisibility(View.VISIBLE);
			btn_rightTop.setText("筛选");
		}
		if (tv_head != null){
			tv_head.setText("消息");
		}
		
		myListView = (MyListView) findViewById(R.id.my_listview);
        mAdapter = new MyAdapter(this);
        myListView.setAdapter(mAdapter);
		
        // doInBackground calls refreshData, which joins its own worker, so onRefreshComplete runs
        // only after the fetch has finished and any new list has been posted.
        myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {  
            @Override  
            public void onRefresh() {  
                new AsyncTask<Void, Void, Void>() {  
                    @Override  
                    protected Void doInBackground(Void... params) {  
                    	refreshData();
                        return null;  
                    }  
                    @Override  
                    protected void onPostExecute(Void result) {  
                        // 通知程序数据已经发生改变  
                    	myListView.onRefreshComplete();
                    }  
                }.execute();  
            }  
        }); 
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				changeTo(pos - 1);
			}
		});
		
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				 // A duration of 0 is Toast.LENGTH_SHORT.
				 Toast.makeText(getApplicationContext(), position+" clicked ", 0).show();
				 return true;
			}
		});
		
		// The result comes back through onActivityResult under request code 1093.
		btn_rightTop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("rtnCode", 1093);
				i.setClass(news_list_activity.this, NewsMoreMenuActivity.class);
				startActivityForResult(i, 1093);
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key is passed on to the default handling so it reaches the views.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			return super.dispatchKeyEvent(event);
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	/**
	 * Runs after onCreate, so the adapter exists by the time the first 2101 message arrives.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (pd == null){
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
		
		getData();
	}
	
	/**
	 * Filters on a new thread by substring match on the news type; for example, type 2 keeps every
	 * item whose type contains "财经". A null or empty cache still posts an empty list, so the
	 * dialog is dismissed.
	 */
	private void getData(){
		new Thread(){
			public void run(){
				ArrayList<News> newsList = News.getCacheNews(news_list_activity.this);
				ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();

				if (newsList != null && newsList.size() > 0){
					
					for(int i=0;i<newsList.size();i++){
						News n = newsList.get(i);
						String newstype = n.getType();
						boolean isfound = false;
						if (type == 0){
							isfound = true;
						}else if (type == 1 && newstype.indexOf("IT") >= 0){
							isfound = true;
						}else if (type == 2 && newstype.indexOf("财经") >= 0){
							isfound = true;
						}else if (type == 3 && newstype.indexOf("体育") >= 0){
							isfound = true;
						}else if (type == 4 && newstype.indexOf("通知") >= 0){
							isfound = true;
						}
						
						if (isfound){
							ViewHolder holder = new ViewHolder();
							holder.strTitle = n.getTitle();
				    		holder.strInfo = n.getIntroduce();
				    		holder.strType = n.getType();
				    		holder.strTime = n.getId();
				    		holder.strPicture = n.getPicture();
				    		holder.news = n;
				    		list.add(holder);	
						}
					}
				} 
				
				// Posted even when the list is empty, which clears the adapter.
				mHandler.obtainMessage(2101, list).sendToTarget();
			}
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs on the AsyncTask's background thread and blocks it until the worker ends. If
	 * refreshNews returns null or nothing, no message is posted and the list stays as it was.
	 * Refreshed items are not filtered by type.
	 */
	private void refreshData(){
		Thread worker = new Thread(){
			public void run(){
				ArrayList<News> newsList = News.refreshNews(news_list_activity.this);
				
				if (newsList != null && newsList.size() > 0){
					ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
					for(int i=0;i<newsList.size();i++){
						News n = newsList.get(i);
						ViewHolder holder = new ViewHolder();
						holder.strTitle = n.getTitle();
			    		holder.strInfo = n.getIntroduce();
			    		holder.strType = n.getType();
			    		holder.strTime = n.getId();
			    		holder.strPicture = n.getPicture();
			    		holder.news = n;
			    		
			    		list.add(holder);
					}
					mHandler.obtainMessage(2101, list).sendToTarget();
				}
			}
		};
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared, so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * The holder is looked up on the UI thread before the thread starts. A loaded bitmap is stored
	 * on the holder and a 2104 redraw follows. A null bitmap leaves picture null, so the next
	 * getView asks again.
	 */
	private void getPicture(final int position){
		final ViewHolder holder = mAdapter.getItem(position);
		new Thread(){
			public void run(){
				try{
		    		String p = holder.strPicture;		    		 
		    		Bitmap bm = null;
		    		
		    		// A null or blank path falls back to the noimg resource.
		    		if (p != null && !p.trim().equals("")){
		    			bm = app.getBitmapFromPath(p);
		    		}else{
		    			bm = app.getBitmapFromResid(R.drawable.noimg);
		    		}
		    		
		    		if (bm != null){
		    			holder.picture = bm;
		    			Message msg = mHandler.obtainMessage();
		    			msg.what = 2104;
		    			mHandler.sendMessage(msg);
		    		}else{
		    			holder.picture = null;
		    		}
		    	}catch (Exception e) {
		    		mHandler.sendEmptyMessage(2103); //"没有联网"
					e.printStackTrace();
				}
			}
		}.start();
	}	
	
	public void changeTo(int position) {
		if (mData == null || mData.size() == 0) return;
		
		if (position >= 0 && position < mData.size()) {
			position = News.getCacheNews(app).indexOf(mData.get(position).news);
			Uri uri = Uri.parse("content://news" + "?position=" + String.valueOf(position));
			 
			ArrayList<News> ns = News.getCacheNews(app);
			News n = ns.get(position);
			
			if (n.getKey() == null){
				Intent intent = new Intent(this, news_details_activity.class);

				intent.setDataAndType(uri, "html/*");
				
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, news_webview_activity.class);

				intent.setDataAndType(uri, "html/*");

				startActivity(intent);
			}
		} else {
			// Reached when the shifted click position falls outside mData.
			Toast.makeText(this, "position out of bound " + position,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Accepted only when both codes are 1093 and an intent is returned. A missing "rtn"
		// defaults to 1, which gives type 0 (all). The reload runs without a progress dialog.
		if (requestCode == 1093 && resultCode == 1093 && data != null){
			int rtn = data.getIntExtra("rtn", 1); // 选中的筛选项，type = rtn - 1
			type = rtn - 1;
			getData();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}		
	}	
	
	class MyAdapter extends BaseAdapter {
				
        private LayoutInflater mInflater;
        ArrayList<ViewHolder> mIndata;

        MyAdapter(Context c) {
        	mInflater = LayoutInflater.from(c);    
        }
        
     // 重置数据
    	public void setData(ArrayList<ViewHolder> data){
    		// A new list is made on every call, so passing null empties the adapter.
    		mIndata = new ArrayList<ViewHolder>();
    		if (data != null){
    			Constant.arraycopy(data, 0, mIndata, 0, data.size());
    		}    		
    	}

        @Override
        public int getCount() {
            // Returns 0 until the first setData call.
            return mIndata != null ? mIndata.size() : 0;
        }

		@Override
		public ViewHolder getItem(int index) {
			return mIndata != null ? mIndata.get(index) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {			
            // The row's holder comes from the data list, not from the view tag, and its widget
            // fields are rebound to whichever view is being reused.
            ViewHolder holder = mIndata.get(position);
            
            // 优化
            if (convertView == null) {
        		convertView = mInflater.inflate(R.layout.news_list_item, null);
        		holder.img = (ImageView) convertView
						.findViewById(R.id.img);
        		holder.title = (TextView) convertView
						.findViewById(R.id.title);
        		holder.info = (TextView) convertView
						.findViewById(R.id.info);
        		holder.type = (TextView) convertView
						.findViewById(R.id.txtType);
        		holder.intime = (TextView) convertView
						.findViewById(R.id.txtIntime);
        		// A freshly inflated row forces a new picture load through the null check below.
        		holder.picture = null;
        		convertView.setTag(holder);
        	} else {
        		holder.img = (ImageView) convertView.findViewById(R.id.img);
        		holder.title = (TextView) convertView.findViewById(R.id.title);
        		holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.type = (TextView) convertView.findViewById(R.id.txtType);
				holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);
        	}
            
            // 赋值
    		holder.title.setText(holder.strTitle);
    		holder.info.setText(holder.strInfo);
    		holder.intime.setText(holder.strTime);
    		holder.type.setText(holder.strType);
    		
			// Clears any stale image from a reused view and starts a background load; the 2104
			// redraw then takes the else branch.
			if (holder.picture == null){
    			holder.img.setImageBitmap(null);
    			getPicture(position);
    		}else{
    			holder.img.setImageBitmap(holder.picture);
    		}
            
            return convertView;		
        }
	}
	
	/**
	 * One per news item, made by getData or refreshData, holding the row's widgets, its display
	 * strings, the loaded bitmap and the source News.
	 */
	public final class ViewHolder extends ItemHolder {
		
	    public ImageView img;
	    public TextView  title;
	    public TextView  info;
		public TextView type;
		public TextView intime;
		public Bitmap picture = null;
	    public boolean state = false;
	    public String strTitle = null;
	    public String strInfo = null;
	    public String strType = null;
	    /**
	     * Filled from News.getId() and shown in the txtIntime view.
	     */
	    public String strTime = null;
	    public String strPicture = null;
	    public News news = null;		
	}
}
