/*
 * A news list panel, built as a LinearLayout that inflates the news_list layout into itself and
 * adds a pull-to-refresh list. Cached news is read on a worker thread, and a pull to refresh
 * fetches news from the server; both turn each News into a ViewHolder and send the list to
 * mHandler as message 2101, which replaces mData. Each row's image is loaded on its own thread,
 * and a success posts 2104 to redraw the list. Tapping a row opens news_details_activity with a
 * content URI that carries the row index.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.News;

import java.util.ArrayList;

public class product_list_view extends LinearLayout{
	protected View container;
	protected Button btn_leftTop;
	protected Button btn_rightTop;
	protected TextView tv_head;
	
	private ArrayList<ViewHolder> mData=null;
	private MyAdapter mAdapter=null; 
	private MyListView myListView;
	private AndbookApp app=null;
	private Context context=null;
	private LayoutInflater inflater;
	
	
	public product_list_view(Context ctx) {
		super(ctx);
		context=ctx;
		
		inflater=LayoutInflater.from(context);
		// Passing this as the root attaches the inflated layout to this view, so container is this
		// view and the lookups below search inside it.
		container=inflater.inflate(R.layout.news_list,this);
		app=(AndbookApp)context.getApplicationContext();
		
		// Must run after the inflate, because it looks up the header widgets inside container.
		initHead();
		if (btn_leftTop!=null){
			// INVISIBLE keeps the left button's space in the header while hiding it.
			btn_leftTop.setVisibility(View.INVISIBLE);
		}
		if(tv_head!=null){
			tv_head.setText("消息");
		}
		//fill data
		getData();
		
		myListView= (MyListView) container.findViewById(R.id.my_listview);
		mAdapter=new MyAdapter(context);
		myListView.setAdapter(mAdapter);
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// refreshData runs on this background thread, so onRefreshComplete runs
						// after the server reply arrives.
						refreshData();
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						myListView.onRefreshComplete();
					}
				}.execute();
			}
		});
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				//OnItemClick first line is zero
				changeTo(pos-1);
			}});
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0,
					View arg1, int position, long arg3) {
				Toast.makeText(context, ""+position+" clicked ", Toast.LENGTH_SHORT).show();				
				return true;
			}
		});
	}
	
	protected void initHead(){
		btn_leftTop=(Button) container.findViewById(R.id.btn_leftTop);
		btn_rightTop=(Button) container.findViewById(R.id.btn_rightTop);
		tv_head=(TextView) container.findViewById(R.id.tv_head);
	}
	/**
	 * Returns false for Back key down. Other keys go to the default dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
		    if(event.getAction()==KeyEvent.ACTION_DOWN){
		       return false;
		    }
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * The str fields are filled on the worker thread from a News entry. The view fields are bound
	 * in getView, and picture caches the loaded bitmap.
	 */
	final public class ViewHolder extends ItemHolder{
		public ImageView img;
		public TextView title;
		public TextView info;
		public TextView type;
		public TextView intime;
		public Bitmap picture=null;
		public boolean state=false;
		
		public String strTitle=null;
		public String strInfo=null;
		public String strType=null;
		public String strTime=null;
		public String strPicture=null;
		public News news=null;
	}
	
	class MyAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		
		MyAdapter(Context context){
			mInflater=LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mData!=null?mData.size():0;
		}
		@Override
		public ViewHolder getItem(int index) {
			return mData!=null?mData.get(index):null;
		}
		@Override
		public long getItemId(int index) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=mData.get(position);
			
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.news_list_item,null);
				holder.img=(ImageView) convertView.findViewById(R.id.img);
				holder.title=(TextView) convertView.findViewById(R.id.title);
				holder.info=(TextView) convertView.findViewById(R.id.info);
				holder.type=(TextView) convertView.findViewById(R.id.txtType);
				holder.intime=(TextView) convertView.findViewById(R.id.txtIntime);
				// picture is reset only when a new row view is inflated, so a fresh view loads its
				// image again.
				holder.picture=null;
				convertView.setTag(holder);
			}else{
				holder.img=(ImageView) convertView.findViewById(R.id.img);
				holder.title=(TextView) convertView.findViewById(R.id.title);
				holder.info=(TextView) convertView.findViewById(R.id.info);
				holder.type=(TextView) convertView.findViewById(R.id.txtType);
				holder.intime=(TextView) convertView.findViewById(R.id.txtIntime);
			}
			
			holder.title.setText(holder.strTitle);
			holder.info.setText(holder.strInfo);
			
			// The time column is filled from the news id, as set in getData.
			holder.intime.setText(holder.strTime);
			holder.type.setText(holder.strType);
			
			if (holder.picture==null){
				// Clearing the image first stops a recycled view from showing another row's
				// picture while this one loads.
				holder.img.setImageBitmap(null);
				getPicture(position);
			}else{
				holder.img.setImageBitmap(holder.picture);
			}
			return convertView;
		}
		
	}
	
	private void getData(){
		//Load cached news in a new thread
		new Thread(){
			@Override
			public void run(){
				ArrayList<News> arrNews=null;
				ArrayList<ViewHolder> list=null;
				arrNews=News.getCacheNews(context);
				// A null or empty cache ends the thread without a message, so mData keeps its
				// previous value, which is null before the first load.
				if(arrNews!=null&&arrNews.size()>0){
					list=new ArrayList<ViewHolder>();
					for (int i=0;i<arrNews.size();i++){
						News news=arrNews.get(i);
						ViewHolder holder=new ViewHolder();
						holder.strTitle=news.getTitle();
						holder.strInfo=news.getIntroduce();
						holder.strType=news.getType();
						holder.strTime=news.getId();
						holder.strPicture=news.getPicture();
						holder.news=news;
						list.add(holder);
					}
				}else{
					return;
				}
	    		mHandler.sendMessage(mHandler.obtainMessage(2101, list));
			}
		}.start();
	}
	
	private void refreshData() {
		//Refresh news on the calling thread
		new Thread(){
			@Override
			public void run(){
				//get data from server
				ArrayList<News> arrNews=null;
				ArrayList<ViewHolder> list=null;
				// Fetches from the server. A null or empty reply returns without sending a
				// message, so the list on screen stays unchanged.
				arrNews=News.refreshNews(context);
				if(arrNews!=null&&arrNews.size()>0){
					list=new ArrayList<ViewHolder>();
					for (int i=0;i<arrNews.size();i++){
						News news=arrNews.get(i);
						ViewHolder holder=new ViewHolder();
						holder.strTitle=news.getTitle();
						holder.strInfo=news.getIntroduce();
						holder.strType=news.getType();
						holder.strTime=news.getId();
						holder.strPicture=news.getPicture();
						holder.news=news;
						list.add(holder);
					}
				}else{
					return;
				}
	    		mHandler.sendMessage(mHandler.obtainMessage(2101, list));
			}
		}.run();
	}
	
	private void getPicture(final int position){
		//Start a new thread to load image
		new Thread(){
			@Override
			public void run(){
				Bitmap bm=null;
				try{
				// A position that no longer exists in mData throws here and is reported as 2103.
				ViewHolder holder=mData.get(position);
				
            	//for picture list
            	String p=holder.strPicture;
            	if (p!=null) {
            		bm = app.getBitmapFromPath(p);
            	}
            	
				if (bm!=null){
					holder.picture=bm;
					Message msg=mHandler.obtainMessage();
		    		msg.what=2104;
					mHandler.sendMessage(msg);
				}else{
					// Nothing is posted when no bitmap is found, so the row asks again the next
					// time it is bound.
					holder.picture=null;
				}
				}
				catch (Exception e){
					mHandler.sendEmptyMessage(2103);
					e.printStackTrace();
				}
				
			}
		}.start();
	}
		
	@SuppressLint("HandlerLeak")
	public Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            if (!Thread.currentThread().isInterrupted()){
                switch(msg.what){
                // 2101 carries a new list from getData or refreshData, and 2104 only redraws after
                // a row picture is loaded.
                case 2101:
                	if(msg.obj!=null){
                		mData=(ArrayList<ViewHolder>) msg.obj;
                	}
                	if(mAdapter!=null){
                		mAdapter.notifyDataSetChanged();
                	}
                	break;
                case 2102:
                	C.showToast(context, "没有新消息");
                	break;
                case 2103:
                	C.showToast(context, "没有联网");
                    	break;
                	case 2104:
                		if(mAdapter!=null){
                    		mAdapter.notifyDataSetChanged();
                    	}
                    	break;
                default:
                	break;
                }
            }
            super.handleMessage(msg);
        }
    };
    public void changeTo(int position){
		if(mData!=null){
			String uris;
			if (position>=0&&position<mData.size()){
				Intent intent=new Intent(context,news_details_activity.class);
				uris="content://"+"news"+"?position="+String.valueOf(position);
				Uri uri=Uri.parse(uris);
				intent.setDataAndType(uri, "html/*");
			    context.startActivity(intent);
			}else{
				Toast.makeText(context, "position out of bound "+position, Toast.LENGTH_LONG).show();
			}
		}
	}
}
