/*
 * Shows a grid with one entry per class, each followed by entries for that class's members, and
 * opens the notice screen for whichever entry is tapped. After creation a progress dialog is shown
 * and a background thread builds the whole list, then hands it to mHandler, which sets mData on
 * the main thread and refreshes the adapter. While binding an entry that has no bitmap yet, the
 * adapter starts another thread that loads the picture into that entry and posts a refresh. A
 * tapped class entry is turned into the ids of all its members, and a tapped member entry into
 * that member's id alone.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class contact_grid_activity extends BaseActivity {
	
	private GridView myListView;
	private ArrayList<ViewHolder> mData = null;
	private JSONArray mClassMembers = null;
	private JSONArray mClassList = null;
	private MyAdapter mAdapter = null;
	
	public ProgressDialog pd;
	
	/**
	 * Message codes that tell mHandler whether the list is ready, a picture arrived, or loading
	 * failed.
	 */
	private final int MSG_MEMBER_READY = 12001;
	private final int MSG_MEMBER_PICTURE_READY = 12002;
	private final int MSG_MEMBER_ERROR = 12000;
	
	/**
	 * Created on the main thread, so every message is handled there; mData is replaced only here,
	 * never by the loader thread.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch(msg.what){
				case MSG_MEMBER_ERROR:
					if(contact_grid_activity.this.pd!=null){
						contact_grid_activity.this.pd.dismiss();
						contact_grid_activity.this.pd = null;
					}
					C.showToast(contact_grid_activity.this, "获取班级信息错误");
					break;
				case MSG_MEMBER_READY:
					// The new list replaces mData as a whole, and the dialog is dismissed and
					// cleared so a later load can show it again.
					mData = (ArrayList<ViewHolder>) msg.obj;
					if(contact_grid_activity.this.pd!=null){
						contact_grid_activity.this.pd.dismiss();
						contact_grid_activity.this.pd = null;
					}
					if(mAdapter!=null)
						 mAdapter.notifyDataSetChanged();
					
					break;
				case MSG_MEMBER_PICTURE_READY:
					if(mAdapter!=null)
						mAdapter.notifyDataSetChanged();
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
		setContentView(R.layout.contact_grid);
		this.initHead();
		if(btn_leftTop!=null)
			btn_leftTop.setVisibility(View.VISIBLE);
		if(btn_rightTop!=null)
			btn_rightTop.setVisibility(View.INVISIBLE );
		if(tv_head!=null)
			tv_head.setText("班级列表");
		btn_leftTop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				contact_grid_activity.this.finish();
			}});
		
		myListView = (GridView) this.findViewById(R.id.contactList);
		mAdapter = new MyAdapter(this);
		myListView.setAdapter(mAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					contact_grid_activity.this.changeTo(arg2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}});
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(pd==null)
			pd = ProgressDialog.show(this, "", "加载班级信息",true);
		this.getData();
	}
	
	
	/**
	 * Runs off the main thread because it reads class and member lists, then reports either an
	 * error or a finished list through mHandler.
	 */
	private void getData(){
		new Thread(){
			public void run() {
				AndbookApp app = ((AndbookApp)getApplicationContext()); 
				User andUser = app.getUser_2();
				if(andUser==null){
					mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
					return;
				}
				mClassList = andUser.getClassList(contact_grid_activity.this);
				ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
				try {
					for(int i = 0;i<mClassList.length();i++){
						JSONObject cla = mClassList.getJSONObject(i);
						String classid = cla.getString("id");
						mClassMembers = Config.getClassMembers(contact_grid_activity.this,classid);
						// A class whose member list cannot be read stops the whole load; entries
						// already added are not shown.
						if(mClassMembers==null){
							mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
							return;
						}
						ViewHolder hclass = new ViewHolder();
						hclass.id = classid;
						hclass.strTitle = cla.getString("classname");
						hclass.strInfo = "班级群发";
						// Type 0 marks a class entry; its icon is set here, so the adapter never
						// starts a picture load for it, and changeTo sends to all its members.
						hclass.intType = 0;
						hclass.user = null;
						hclass.picture = BitmapFactory.decodeResource(getResources(), R.drawable.classroom);
						data.add(hclass);
						try {
							for(int j = 0;j<mClassMembers.length();j++){
								JSONObject user = mClassMembers.getJSONObject(j);
								ViewHolder h = new ViewHolder();
								h.user = user;
								// A missing userid leaves the id null rather than failing; name,
								// gender and picture must be present or the JSONException below is
								// raised.
								h.id = user.optString("userid", null);
								h.strTitle = user.getString("truename");
								h.intType = 1;
								// A gender of 0 gets the second label and any other value the
								// first, so an unexpected code such as 2 shows the first.
								int gender = user.getInt("gender");
								String info = "男";
								if(gender==0)
									info = "女";
								h.strInfo = info;
								h.picturePath = user.getString("picture");
								data.add(h);
							}
						} catch (JSONException e) {
							// A bad member only ends this class's member loop: members read before
							// it stay in the list, loading moves on to the next class, and the
							// ready message is still sent after the error.
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
						}
						
					}
					// Sent once, after all classes; if the class list is empty, an empty list is
					// delivered and the grid shows nothing.
					mHandler.obtainMessage(MSG_MEMBER_READY, data).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
				}
			}}.start();
	}
	
	/**
	 * Loads the bitmap for the entry at pos on its own thread and stores it in that entry, so the
	 * next bind shows it; the position is copied to a final for the thread to read.
	 */
	private void getPicture(int pos){
		final int position = pos;
		new Thread(){
			@Override
			public void run() {
				ViewHolder h = mData.get(position);
				JSONObject user = h.user;
				Bitmap bm = null;
				AndbookApp app = ((AndbookApp)getApplicationContext());
				
				// Class entries carry no user object, so nothing is loaded for them.
				if(user==null){
					if(bm!=null){
						h.picture = bm;
						mHandler.sendEmptyMessage(MSG_MEMBER_PICTURE_READY);
					}
					return;
				}
				
				try{
					
					String p = null;
					try{
						String picture = user.getString("picture");
						// A non-blank picture value is turned into a URL and downloaded; a blank
						// one falls back to a drawable chosen by name for that user.
						if(picture!=null && picture.trim().length()>0){
							p = app.getUserImgURL(picture,1);
							bm = IO.returnBitMap(contact_grid_activity.this, p);
						}else{
							p = app.getUserDefaultImgName(user,1);
							Resources resources = contact_grid_activity.this.getResources();
							// getIdentifier returns 0 when no drawable has that name, which the
							// check below treats as no picture.
							int indentify = resources.getIdentifier(
									contact_grid_activity.this.getPackageName() + ":drawable/" + p,
									null , null);
							if(indentify > 0){
								bm = app.getBitmapFromResid(indentify);
							}
						}
						if(bm == null){
							return;
						}
					}catch(Exception e){
						// Any failure while reading or downloading falls back to the user's
						// default drawable, so a broken picture still yields an image when that
						// drawable exists.
						p = app.getUserDefaultImgName(user,1);
						Resources resources = contact_grid_activity.this.getResources();
						int indentify = resources.getIdentifier(
								contact_grid_activity.this.getPackageName() + ":drawable/" + p,
								null , null);
						if(indentify > 0){
							bm = app.getBitmapFromResid(indentify);
						}
						e.printStackTrace();
					}
				}finally{
					// Runs on every path, including the early return; only a non-null bitmap is
					// stored and triggers a grid refresh.
					if(bm!=null){
						h.picture = bm;
						mHandler.sendEmptyMessage(MSG_MEMBER_PICTURE_READY);
					}
				}
			}}.start();
	}
	
	/**
	 * Opens the notice screen for the clicked item: a class item sends to all
	 * of its members, a member item to that member only.
	 * @param position - index of the clicked item
	 * @throws JSONException
	 */
	public void changeTo(int position) throws JSONException{
		// Does nothing before the first list has arrived; an out-of-range position only shows a
		// toast.
		if(mData==null)
			return;
		
		if(position<0||position>=mData.size())
			Toast.makeText(this, "position out of bound "+position, Toast.LENGTH_LONG).show();
		else{
			Intent intent = new Intent(this,send_notice_activity.class);
			ViewHolder h = mData.get(position);
			JSONArray ids = new JSONArray();
			// For a class, the member list is read again and each userid collected, e.g. members
			// "a" and "b" give ids ["a","b"]; if it can't be read, an empty array is sent.
			if(h.intType == 0){
				String classid = h.id;
				mClassMembers = Config.getClassMembers(this,classid);
				if(mClassMembers!=null){
					for(int i=0;i<mClassMembers.length();i++){
						String userid = mClassMembers.getJSONObject(i).getString("userid");
						ids.put(userid);
					}
				}
			}else{
				ids.put(h.id);
			}
			// The notice screen receives the ids as the text of a JSON array under the key "ids".
			intent.putExtra("ids", ids.toString());
			startActivity(intent);
		}
	}
	
	
	/**
	 * Serves both as the data for one grid entry and as the holder of the views it was last bound
	 * to; intType 0 is a class and 1 a member.
	 */
	public final class ViewHolder extends ItemHolder{
		public String strTitle;
        public String strInfo;
        public JSONObject user = null;
        public Bitmap picture = null;
        public String picturePath = null;
        public String id;
        public int intType;
        public ImageView img;
        public TextView title;
        public TextView info;
    }
	
	/**
	 * Binds entries of mData to grid cells, reading mData each time, so notifyDataSetChanged is
	 * enough after mData is replaced.
	 */
	class MyAdapter extends BaseAdapter {
 		private LayoutInflater inflater;
 		private ColorStateList mTitleColors = null;
 		private ColorStateList mInfoColors = null;
 		
 		MyAdapter(Context context) {
 			this.inflater = LayoutInflater.from(context);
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
		public long getItemId(int arg0) {
			// Every entry reports id 0; clicks are handled by position, not by id.
			return 0;
		}

 		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
 			// The holder is the data entry itself, so its view references are set again on every
 			// bind, whether the cell is new or recycled.
 			ViewHolder holder = mData.get(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contact_grid_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				// The default text colors of the first inflated cell are kept so a recycled cell
				// that showed a class in red can be reset for a member.
				if (mTitleColors == null) mTitleColors = holder.title.getTextColors();
				if (mInfoColors == null) mInfoColors = holder.info.getTextColors();
				convertView.setTag(holder);
			}else{
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			}
			
			holder.title.setText(holder.strTitle);
			holder.info.setText(holder.strInfo);
			// Binding an entry without a bitmap clears the image and starts a load thread; this
			// happens on each such bind until a picture has been stored.
			if(holder.picture==null){
				holder.img.setImageBitmap(null);
				getPicture(position);
			}else{
				holder.img.setImageBitmap(holder.picture);
			}
			
			if(holder.intType == 0){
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
