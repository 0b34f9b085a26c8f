/*
 * Shows the signed-in user's classes and their members in a grid and sends the paper passed in the
 * "paper" extra either to a whole class or to one member. After the layout is built, onPostCreate
 * shows a progress dialog and getData builds a flat row list on a worker thread, then hands it to
 * mHandler. MyAdapter draws that list and starts getPicture threads for rows that have no bitmap
 * yet. A tap runs changeTo, which builds the recipients and sends on another worker thread. Every
 * worker thread reports back only through mHandler messages, which dismiss the shared dialog and
 * then refresh, finish or toast.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.Answer;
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

public class exam_sendto_list_activity extends BaseActivity {
	private GridView myListView;
	private String mPaperString;
	/**
	 * Built from the paper JSON in getData; the send thread in changeTo needs it to be non-null
	 * before it does anything.
	 */
	private Answer mAnswer = null;//发送内容
	/**
	 * Flat row list, with each class header followed by its members; it is replaced only on the
	 * main thread in mHandler, and the adapter shows zero rows while it is null.
	 */
	private ArrayList<ViewHolder> mData = null;
	/**
	 * Scratch reference that is overwritten for each class in getData's loop and again by
	 * changeTo, so it holds only the last class that was fetched.
	 */
	private JSONArray mClassMembers = null;
	private JSONArray mClassList = null;
	private MyAdapter mAdapter = null;
	private final int MSG_MEMBER_READY     = 12001;
	private final int MSG_MEMBER_PICTURE_READY     = 12002;
	private final int MSG_SEND_READY   = 12003;
	private final int MSG_SEND_ERROR   = 12004;
	private final int MSG_MEMBER_ERROR     = 12000;
	/**
	 * Result code passed to setResult together with the "result" extra after a successful send.
	 */
	private final int RESULT_CLASS = 11010;
	/**
	 * Shared by onPostCreate and changeTo; each handler branch dismisses it and sets it to null,
	 * so the next tap creates a fresh dialog.
	 */
	public CustomProgressDialog pd ;
	/**
	 * Set by getData's worker thread; changeTo refuses to send while it is still null.
	 */
	User andUser = null;
	//定义Handler对象  
    @SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler(){  
  
        @Override  
        //当有消息发送出来的时候就执行Handler的这个方法  
        public void handleMessage(Message msg){  
        	super.handleMessage(msg);
        	if(Thread.currentThread().isInterrupted()){
				return;
			}
            switch (msg.what)  
            {  
            case MSG_MEMBER_READY: 
            	// The list built by the worker is swapped in here, on the main thread, before
            	// notifyDataSetChanged, so the adapter never reads a list that is still being
            	// filled.
            	mData = (ArrayList<ViewHolder>) msg.obj;
            	if (pd != null) {
    				pd.dismiss();
    				pd = null;
					Log.d("pd","MSG_LOAD");
    			}
                if (mAdapter != null){
                	mAdapter.notifyDataSetChanged();
                }
                break;  
            // A row's bitmap was set by getPicture; only a redraw is needed here, and normally the
            // dialog is already gone.
            case MSG_MEMBER_PICTURE_READY: 
            	if (pd != null) {
    				pd.dismiss();
    				pd = null;
					Log.d("pd","MSG_LOAD");
    			}
                if (mAdapter != null){
                	mAdapter.notifyDataSetChanged();
                }
                break;  
            case MSG_SEND_READY: 
            	if (pd != null) {
    				pd.dismiss();
    				pd = null;
					Log.d("pd","MSG_LOAD");
    			}
            	// Reports success to the calling activity through the "result" extra before
            	// closing this screen.
            	Intent data = new Intent();   
            	data.putExtra("result", true);
            	setResult(RESULT_CLASS, data); 
            	finish();
                break;  
            case MSG_SEND_ERROR: 
            	if (pd != null) {
    				pd.dismiss();
    				pd = null;
					Log.d("pd","MSG_LOAD");
    			}
            	C.showToast(exam_sendto_list_activity.this, "发送试卷错误");
                break;  
            case MSG_MEMBER_ERROR:  
            	if (pd != null) {
    				pd.dismiss();
    				pd = null;
					Log.d("pd","MSG_LOAD");
    			}
            	C.showToast(exam_sendto_list_activity.this, "获取班级信息错误");
                break;  
            }  
        }  
    };
	/**
	 * Serves as both row data and cached views. intType 0 marks a class header, whose id and
	 * classid are both the class id and whose user is null. intType 1 marks a member row, whose id
	 * is the userid and whose user is the member's JSON object.
	 */
	public final class ViewHolder extends ItemHolder {
		public String id;
		public String classid;
		public JSONObject user;
		public ImageView img;
		public TextView title;
		public TextView info;
		public int intType;
		public String strTitle;
		public String strInfo;
		public Bitmap picture = null;
		public String picturePath = null;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.contact_grid);
        initHead();
        if (btn_leftTop != null) btn_leftTop.setVisibility(View.VISIBLE);
		if (btn_rightTop != null)btn_rightTop.setVisibility(View.INVISIBLE);
		if (tv_head != null) tv_head.setText("班级列表");
		btn_leftTop.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        myListView=(GridView)findViewById(R.id.contactList);
        mAdapter = new MyAdapter(this);
        myListView.setAdapter(mAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,int pos, long id) {
				try {
					changeTo(pos);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        	
        });
        // Registers this screen in the application's activity list; onDestroy removes it again.
        AndbookApp app = (AndbookApp) getApplication();
		app.activities.add(this);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	AndbookApp app = (AndbookApp) getApplication();
		app.activities.remove(this);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	// The progress dialog goes up before loading.
    	if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
    	getData();
    }
    private void getData(){
    	new Thread(){  
    		public void run(){
    			Intent intent = getIntent();
    			mPaperString = intent.getStringExtra("paper");
                // A missing paper is reported as a send error, and no member list is loaded.
                if (mPaperString == null){
                	mHandler.sendEmptyMessage(MSG_SEND_ERROR); 
                }else{
                	try {
                        JSONObject q = new JSONObject(mPaperString);
                        mAnswer = Answer.getAnswerFromPaper(exam_sendto_list_activity.this, q);
        			} catch (JSONException e1) {
        				e1.printStackTrace();
        				mHandler.sendEmptyMessage(MSG_SEND_ERROR); 
        				return;
        			}
        	    	andUser = null;
                	AndbookApp app = (AndbookApp) getApplicationContext();
                	andUser = app.getUser_2();
            		if (andUser != null){
                		mClassList = andUser.getClassList(exam_sendto_list_activity.this);
                		ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
                    	try {
    						// Each class whose member list is not null adds one header row and
    						// then its members in order; classes with a null list are left out.
    						// For example, classes with 3 and 2 members give 7 rows: header, 3
    						// members, header, 2 members.
    						for (int k = 0; k < mClassList.length(); k++){
    							JSONObject cla = mClassList.getJSONObject(k);
    							String classid = cla.getString("id");
    							mClassMembers = Config.getClassMembers(exam_sendto_list_activity.this, classid);
    							if (mClassMembers != null){
    								ViewHolder hclass = new ViewHolder();
        							hclass.id = classid;
        							hclass.classid = classid;
        							hclass.strTitle = cla.getString("classname");
        							hclass.strInfo = "[单击群发整个班级]";
        							hclass.intType = 0;
        							hclass.user = null;
        					        // Header bitmaps are decoded here, so getView never starts
        					        // getPicture for a header row.
        					        hclass.picture = BitmapFactory.decodeResource(getResources(), R.drawable.classroom);
        							list.add(hclass);
        							try { 
        								for (int i = 0; i < mClassMembers.length(); i++){
        									JSONObject user = mClassMembers.getJSONObject(i);
        									ViewHolder h = new ViewHolder();
        									h.user = user;
        									h.id = user.getString("userid");
        									h.strTitle = user.getString("truename")+"["+user.getString("userid")+"]";
        									h.intType = 1;
        									h.classid = user.getString("classid");
        									h.strInfo = "[单击发送个人]";
        									h.picturePath = user.getString("picture");
        									list.add(h);
        						    	}
        					    	} catch (JSONException e) {
        								e.printStackTrace();
        								mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);  
        							}
    							}
    						}
    						// The list is passed as the message object, so from here on it is
    						// owned by the main thread.
    						mHandler.obtainMessage(MSG_MEMBER_READY, list).sendToTarget();
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
                	}else{
                		mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
                	}
            	}
                
    		}
    	}.start();
    }
    /**
     * Loads one row's avatar on its own thread. A non-blank "picture" field is fetched through the
     * app's image URL; otherwise a drawable named by the app's default-name rule is used. Any
     * exception also falls back to that drawable. If no bitmap results, picture stays null, and
     * the next getView for that row starts another attempt.
     */
    private void getPicture(final int position){
    	new Thread(){
    		public void run(){
    			Bitmap bm = null;
    			ViewHolder h = mData.get(position);
    			AndbookApp app = (AndbookApp) getApplicationContext();
    			JSONObject user = h.user;
    			// Header rows have no user and already have a picture, so nothing is loaded for
    			// them.
    			if (user != null) {
        			try{ 
    					String picture = user.getString("picture");
    					if(picture != null && picture.trim().length()>0){
    						//直接从URL下载
    						String p = app.getUserImgURL(picture, 1);
    						bm = IO.returnBitMap(exam_sendto_list_activity.this,p);
    					}else{
    						String p = app.getUserDefaultImgName(user, 1);
    						// 得到包名    
    				        String packageName = getPackageName();    
    				        // 通过Resources获取包名里面的资源    
    				        Resources resources = getResources();    
    				        // 获取到id值              
    				        int indentify = resources.getIdentifier(packageName + ":drawable/" + p, null, null); 
    				        // getIdentifier returns 0 when no drawable has that name, so only
    				        // positive ids are decoded.
    				        if (indentify > 0){
    				        	bm = app.getBitmapFromResid(indentify);
    				        }
    					}
    					if (bm != null){
    						h.picture = bm;
    						mHandler.sendEmptyMessage(MSG_MEMBER_PICTURE_READY);  
    					}
        			}catch(Exception e){
    					String p = app.getUserDefaultImgName(user, 1);
    					// 得到包名    
    			        String packageName = getPackageName();    
    			        // 通过Resources获取包名里面的资源    
    			        Resources resources = getResources();    
    			        // 获取到id值              
    			        int indentify = resources.getIdentifier(packageName + ":drawable/" + p, null, null); 
    			        if (indentify > 0){
    			        	bm = app.getBitmapFromResid(indentify);
    			        }
    					if (bm != null){
    						h.picture = bm;
    						mHandler.sendEmptyMessage(MSG_MEMBER_PICTURE_READY); 
    					}
    				}
    			}
    		}
    	}.start();
    }
    /**
     * Sends the paper to the tapped row. A class row sends to the class's members, and a member
     * row sends to that one user. The result comes back as MSG_SEND_READY or MSG_SEND_ERROR.
     */
    public void changeTo(final int position) throws JSONException {  
    	// With no loaded user, only a toast is shown, and no dialog or thread is started.
    	if (andUser == null){
    		C.showToast(getApplicationContext(), "您没有权限布置作业");
    	}else{
    		if (pd == null) {
    			pd = CustomProgressDialog.createDialog(this);
    			pd.show();
    		}
    		new Thread(){
	    		public void run(){
	    			if (mData != null && mAnswer != null){
	    				if (position < 0 || position >= mData.size()){
	    		    		mHandler.sendEmptyMessage(MSG_SEND_ERROR);  
	    		    	}
	    		    	ViewHolder h = mData.get(position);//获取被选择目标
	    		    	JSONArray ids = new JSONArray();
	    		    	String classid = "";
	    		    	// For a class, each member except the sender becomes an object
	    		    	// {"id","truename"}. For example, members A, B and the sender give two
	    		    	// entries. A single member instead adds a bare id string under that
	    		    	// member's own classid.
	    		    	if (h.intType == 0){//班级
	    		    		classid = h.id;
	    		    		mClassMembers = Config.getClassMembers(exam_sendto_list_activity.this, classid);
	    		    		if (mClassMembers != null){
	    		    			for (int i = 0; i < mClassMembers.length(); i++){
	    		    				try {
		    		    				JSONObject cla = mClassMembers.getJSONObject(i);
		    		    				String userid = cla.getString("userid");
		    		    				String truename = cla.getString("truename");
		    		    				if (!userid.equals(andUser.getUserid())){
		    		    					JSONObject u = new JSONObject();
		    		    					u.put("id", userid);
		    		    					u.put("truename", truename);
		    		    					ids.put(u);
		    		    				}
	    		    				}catch (JSONException e) {
		    			    			e.printStackTrace();
		    			    			mHandler.sendEmptyMessage(MSG_SEND_ERROR); 
		    			    			return;
	    		    				}
	    		    			}
	    		    		}
	    		    	}else{//单人
	    		    		classid = h.classid;
	    		    		ids.put(h.id);
	    		    	}
	    		    	
	    		    	// The exam length "0" and an empty memo are always sent with the paper.
	    		    	String exam_length = "0";
	    		    	String exam_memo = "";
	    		    	// Called on the worker thread; its boolean alone decides whether the
	    		    	// screen closes with a result or shows an error toast.
	    		    	boolean rtn = mAnswer.sendExam(exam_sendto_list_activity.this,classid,ids.toString(),exam_length,exam_memo);
	    		    	if (rtn){
	    		    		mHandler.sendEmptyMessage(MSG_SEND_READY);
	    		    	}else{
	    		    		mHandler.sendEmptyMessage(MSG_SEND_ERROR);  
	    		    	}
	    			}
	    		}
    		}.start();
    	}
    }  

    class MyAdapter extends BaseAdapter{  

        private LayoutInflater mInflater;  
        /**
         * Default text colors are captured from the first inflated row, so member rows can be
         * restored after a recycled view was painted red for a header.
         */
        private ColorStateList mTitleColors = null;
        private ColorStateList mInfoColors = null;
        MyAdapter(Context context){  
            this.mInflater = LayoutInflater.from(context);
        }  
        
        @Override  
        public int getCount(){
        	return mData != null ? mData.size() : 0;  
        }  
    
        @Override  
        public ViewHolder getItem(int index){  
            return mData != null ? mData.get(index) : null;  
        }  
    
        @Override  
        public long getItemId(int position) {  
            return 0;  
        }  
    
        @Override  
        public View getView(final int position, View convertView, ViewGroup parent) {  
        	// The row's own holder is rebound to whatever view is drawn for it; the views are
        	// looked up again on each call, because a recycled view may carry another row's holder
        	// as its tag.
        	ViewHolder holder = mData.get(position);
            if(convertView == null){  
            	convertView = mInflater.inflate(R.layout.contact_grid_item, null);  
            	holder.img = (ImageView)convertView.findViewById(R.id.img);   
            	holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.info = (TextView)convertView.findViewById(R.id.info);  
                if (mTitleColors == null) mTitleColors = holder.title.getTextColors();
                if (mInfoColors == null) mInfoColors = holder.info.getTextColors();
                convertView.setTag(holder);  
            }else{  
                holder.img = (ImageView)convertView.findViewById(R.id.img);    
                holder.title = (TextView)convertView.findViewById(R.id.title);  
                holder.info = (TextView)convertView.findViewById(R.id.info);
                convertView.setTag(holder);  
            }  

            holder.title.setText(holder.strTitle);  
            holder.info.setText(holder.strInfo);
            // The image is cleared first, so a recycled view doesn't show another row's avatar
            // while this row's picture loads.
            if (holder.picture == null){
            	holder.img.setImageBitmap(null);
            	getPicture(position);
            }else{
            	holder.img.setImageBitmap(holder.picture);
            }
            // The color is set on every call, because recycled views keep whatever color they last
            // had.
            if (holder.intType == 0){
        		holder.title.setTextColor(Color.RED);
        		holder.info.setTextColor(Color.RED);
        	}else if (mTitleColors != null && mInfoColors != null){
        		holder.title.setTextColor(mTitleColors);
        		holder.info.setTextColor(mInfoColors);
        	}
            return convertView;  
        }
    }
}
