/*
 * Shows classes and their members in one list and opens send_notice_activity with the user ids of
 * the tapped row. onPostCreate calls getData, whose worker thread builds one header row per class
 * followed by that class's member rows and posts the list to mHandler. The handler swaps the list
 * into mData on the UI thread and refreshes MyAdapter. When getView meets a row without a bitmap
 * it calls getPicture, whose thread stores the bitmap in that row and posts a refresh. The
 * progress dialog pd is shown by getData and dismissed by whichever handler message arrives first.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.IO;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.User;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class contact_list_activity  extends BaseActivity{
	

	private ListView myListView;
    /**
     * Rows in display order. The list is replaced as a whole only on the UI thread by mHandler,
     * and read by the adapter, getPicture and changeTo. It is null until the first load finishes,
     * which the adapter treats as zero rows.
     */
    private ArrayList<ViewHolder> mData = null;
    /**
     * Members of one class. getData's thread reassigns it for each class, and changeTo reassigns
     * it again when a class row is tapped.
     */
    private JSONArray mClassMembers=null;
    private JSONArray mClassList = null;
    private MyAdapter mAdapter=null;
    /**
     * Message codes for mHandler: 12001 carries the row list, 12002 only asks for a refresh after
     * a picture arrives, and 12000 reports a load failure.
     */
    private final int MSG_MEMBER_READY=12000+0x01;
    private final int MSG_MEMBER_PICTURE_READY=12000+0x02;
    private final int MSG_MEMBER_ERROR=12000+0x00;
    public CustomProgressDialog pd = null; 
    
    /**
     * Created with no Looper argument during construction on the main thread, so handleMessage
     * runs there and may touch views and mData. Worker threads reach the UI only through this
     * handler.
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
					case MSG_MEMBER_ERROR:
						if(pd != null){
		        			pd.dismiss();
		        			pd = null;
		        		}
						C.showToast(contact_list_activity.this, "获取班级信息错误");
						break;
					case MSG_MEMBER_READY:
						// msg.obj is the list built by getData. Assigning it here on the UI
						// thread, before notifyDataSetChanged, keeps the adapter's count and rows
						// in step.
						mData = (ArrayList<ViewHolder>) msg.obj;
						if(pd != null){
		        			pd.dismiss();
		        			pd = null;
		        		}
						if(mAdapter != null)
							mAdapter.notifyDataSetChanged();
						break;
					case MSG_MEMBER_PICTURE_READY:
						
						if(mAdapter != null)
							mAdapter.notifyDataSetChanged();
						
						if(pd != null){
		        			pd.dismiss();
		        			pd = null;
		        		}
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
		
		setContentView(R.layout.contact_list);
		
		initHead();
		
		if (btn_leftTop != null){
			btn_leftTop.setVisibility(View.VISIBLE);
		}
		if (btn_rightTop != null){
			btn_rightTop.setVisibility(View.INVISIBLE);
		}
		
		if (tv_head != null){
			tv_head.setText("班级列表");
		}
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				contact_list_activity.this.finish();
			}
		});
		
		myListView = (ListView) findViewById(R.id.contactList);
		mAdapter = new MyAdapter(this);
		myListView.setAdapter(mAdapter);
		// A JSONException while changeTo reads member ids is only logged, and no screen is opened.
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {
					changeTo(pos);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loading starts here, after onCreate has created mAdapter, so the handler's refresh finds the
	 * adapter in place.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		getData();
	}
	
	private void getData(){
		
		// A dialog that is already showing is reused rather than stacked. Every handler branch
		// nulls pd after dismissing it, so the next load can show a new one.
		if (pd == null){
        	pd = CustomProgressDialog.createDialog(this);
        	pd.show();
        }
        
        // Builds the rows off the UI thread. Example: class A with 3 members and class B with 2
        // give 7 rows, in the order A, its 3 members, B, its 2 members.
        new Thread() {
			public void run() {

				AndbookApp app = (AndbookApp) getApplicationContext();
				User andUser  = app.getUser_2();
				// When the app holds no user object there is nothing to list, so only the error
				// message is posted.
				if (andUser == null) {
					mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
					return;
				}
				mClassList = andUser.getClassList(contact_list_activity.this);
				
				ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
				
				//插入班级列表
				try {
					//插入班级群发标记
					for(int k=0;k<mClassList.length();k++){
						
						JSONObject cla = mClassList.getJSONObject(k);
						String classid = cla.getString("id");
						
						mClassMembers=Config.getClassMembers(contact_list_activity.this, classid);
						// A class whose members cannot be read stops the whole load; rows added
						// for earlier classes are not shown, and MSG_MEMBER_READY is not sent.
						if(mClassMembers == null){
							mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
							return;
						}
						
						// Header row for the class: intType 0 marks a class row, its id is the
						// class id, and its bitmap is decoded now so getView never has to fetch
						// one for it.
						ViewHolder hclass = new ViewHolder();
						hclass.id = classid;
						hclass.strTitle = cla.getString("classname");
						hclass.strInfo = "班级群发";
						hclass.intType = 0;
						hclass.user = null;
						hclass.picture = BitmapFactory.decodeResource(
								contact_list_activity.this. getResources(),
				    			R.drawable.classroom); 
						
						data.add(hclass);

						//插入班级成员
						try {
							for(int i=0;i<mClassMembers.length();i++){
								
								JSONObject user = mClassMembers.getJSONObject(i);
								
								// Member row: intType 1, id is the userid, and user keeps the
								// whole JSON object for getPicture.
								ViewHolder holder = new ViewHolder();
								
								holder.user = user;
								holder.strTitle = user.getString("truename");
								holder.id = user.getString("userid");
								holder.intType = 1;
								// gender 0 shows 女; every other value shows 男.
								int gender = user.getInt("gender");
								String info = "男";
								if(gender == 0)
									info ="女";
								holder.strInfo = info;
								holder.picturePath = user.getString("picture");
								
								data.add( holder);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
					return;
				}

				// Handing over a new list, rather than filling mData here, keeps this thread from
				// writing mData.
				mHandler.obtainMessage(MSG_MEMBER_READY, data).sendToTarget();
			}
        }.start();
	}
	
	/**
	 * Loads the bitmap for the row at position, on a new thread for each call. A member with a
	 * blank picture field gets a default drawable named by app.getUserDefaultImgName; otherwise
	 * the image is fetched from the URL built by app.getUserImgURL. Any exception, such as a
	 * missing picture key, falls back to the default drawable. A bitmap is stored in the row,
	 * followed by a refresh message, only when it is non-null.
	 */
	private void getPicture(final int position){

		new Thread() {
			@Override
			public void run() {
       
		        Bitmap bm = null;
		        String imgUrl = null;
		        ViewHolder h = mData.get(position);
		        AndbookApp app = (AndbookApp) getApplicationContext();
		        JSONObject user = h.user;
		        
		        // Class rows have no user JSON. Because imgUrl is still null here, the thread ends
		        // at once; these rows already got their bitmap in getData.
		        if(user == null){
		        	if(imgUrl == null)
		        		return;
		        }else{
		        
			        try {
						imgUrl = user.getString("picture");
						
						if(imgUrl == null || imgUrl.trim().length() <= 0){
			        		
							imgUrl = app.getUserDefaultImgName(user, 1);
							
				        	Resources resources =contact_list_activity.this.getResources();
				        
				        	// getIdentifier resolves a package:drawable/name string and returns 0
				        	// when no such resource exists, hence the resId>0 check.
				        	int resId = resources.getIdentifier(contact_list_activity.this.getPackageName() + ":drawable/" 
				        	+ imgUrl, null, null);
				        	if(resId>0){
				            	bm =app.getBitmapFromResid(resId);
				            }
			        	}else{
			        		imgUrl = app.getUserImgURL(imgUrl,1);
			        		bm = IO.returnBitMap(contact_list_activity.this,imgUrl);
			        	}
			        	
			        	// Returning here still runs the finally block, but with bm null it neither
			        	// stores nor posts anything.
			        	if(bm == null)
			        		return;
			        	
					} catch (Exception e) {
				        	
				        	imgUrl = app.getUserDefaultImgName(user, 1);
							Resources resources = contact_list_activity.this.getResources();
							
							int resId = resources.getIdentifier(contact_list_activity.this.getPackageName() + ":drawable/" 
					    	+ imgUrl, null, null);
							if(resId>0){
					        	bm =app.getBitmapFromResid(resId);
					        }
				        
						e.printStackTrace();
					}finally{
						// The row field is written on this worker thread; the posted message makes
						// the UI thread redraw the row with the new bitmap.
						if(bm != null){
							h.picture = bm;
							mHandler.sendEmptyMessage(MSG_MEMBER_PICTURE_READY);
						}
					}
		        }
			}
		}.start();
	}

	/**
	 * Builds the recipient list for send_notice_activity. A class row re-reads its members and
	 * yields every userid, for example ["u1","u2"]; a member row yields only its own id; a class
	 * whose members cannot be read yields []. The ids travel as a JSON array string in the ids
	 * extra. Nothing happens while mData is still null.
	 */
	public void changeTo(int position) throws JSONException{
		
		if(mData != null) {
			
			if(position>=0 && position <mData.size()){
				Toast.makeText(contact_list_activity.this,
						"click "+ position, Toast.LENGTH_LONG).show();
				
				Intent intent = new Intent(contact_list_activity.this, 
						send_notice_activity.class);
				
				ViewHolder h = mData.get(position);
		        JSONArray ids = new JSONArray();
		        
		        
		        if(h.intType == 0){
		        	
		        	String classid = h.id;
		        	mClassMembers=Config.getClassMembers(contact_list_activity.this, classid);
		        	if(mClassMembers != null){
						for(int i=0;i<mClassMembers.length();i++){
							String userid = (mClassMembers.getJSONObject(i)).getString("userid");
							ids.put(userid);
						}
		        	}
		        	
		        }else{
		        	
		        	ids.put(h.id);
		        }
		        
		        intent.putExtra("ids", ids.toString());
		        
		        startActivity(intent);
			}else{
				
				Toast.makeText(contact_list_activity.this,
						"position out of bound "+ position, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Reads mData directly, so it must be refreshed on the UI thread after mData changes, as
	 * mHandler does.
	 */
	class MyAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
		
		public int getCount() {
			
            return mData!=null?mData.size():0;
        }

		public ViewHolder getItem(int index) {
			
            return mData!=null? mData.get(index): null;
        }

		public long getItemId(int position) {
			
            return 0;
        }

		/**
		 * Two view types keep recycled class views and member views in separate pools.
		 * getItemViewType returns intType, so intType must stay 0 or 1.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mData.get(position).intType;
		}

		/**
		 * The row's ViewHolder is both its data and its view cache. Its view references are
		 * re-read from convertView on every call, so they always point at the view now showing
		 * that row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = mData.get(position);

            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.contact_list_item, null);
            	
            	holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				

				convertView.setTag(holder);
            }else{
            	holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
            }
            
            holder.title.setText(holder.strTitle);
            holder.info.setText(holder.strInfo);
            // A missing bitmap clears the recycled image and requests one; getPicture's refresh
            // brings getView back here with the bitmap set.
            if(holder.picture == null){
	            holder.img.setImageDrawable(null);
	            getPicture(position);
            }
            else{
	            holder.img.setImageBitmap(holder.picture);
            }
            TextPaint  tp = holder.title.getPaint();
            
            // A gray background and bold title mark class headers. Member views never need the
            // background reset, because with two view types a recycled member view was never a
            // class view.
            if(holder.intType == 0){
            	convertView.setBackgroundResource(R.color.bg_gray);
            	tp.setFakeBoldText(true);
            }else{
            	tp.setFakeBoldText(false);
            }
            
            return convertView;
        }
    }
	
	/**
	 * Per-row record. For intType 0 (class header) id is the class id and user is null; for
	 * intType 1 (member) id is the userid and user is the member JSON. picture is set during
	 * loading for headers and later by getPicture for members.
	 */
	public final class ViewHolder extends ItemHolder {
		public ImageView img;
		public TextView title;
		public TextView info;
		public String id;
		public String strTitle;
		public String strInfo;
		public int intType;
		public JSONObject user = null;
		public Bitmap picture = null;
		public String picturePath = null;
    }

}
