/*
 * Lists the members of one class (classid extra) in a grid, toggles each member's check-in on tap,
 * and posts the record to the server. onPostCreate shows a progress dialog and starts getData,
 * which builds one ViewHolder per member on a worker thread and hands the list to mHandler; the
 * handler replaces mData on the UI thread and refreshes the grid. While binding cells, getView
 * starts a getPicture thread for each member without a bitmap. The save button asks ExitForBack to
 * confirm with code 1091; a confirming result runs sendCheck, which posts every member with a
 * state flag to servlet/ajCheckin and reports the outcome through the same handler. mData is
 * replaced on the UI thread but read and changed by worker threads.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class checkin_list_activity extends BaseActivity
{
    private GridView myGridView;
    
    /**
     * Built by getData and installed by the MSG_MEMBER_READY handler; null until then.
     */
    private ArrayList<ViewHolder> mData = null;
    /**
     * Assigned on the getData thread; getPicture indexes it by grid position, which matches mData
     * because both come from the same loop in the same order.
     */
    private JSONArray mClassMembers = null;
    private MyAdapter mAdapter = null;
    
    /**
     * Codes for mHandler; the member codes dismiss the progress dialog, and the check-in codes
     * only show a toast.
     */
    private final int MSG_MEMBER_READY = 13001;
    private final int MSG_MEMBER_PICTURE_READY = 13002;
    private final int MSG_CHECKIN_OK = 13003;
    private final int MSG_CHECKIN_ERROR = 13004;
    private final int MSG_MEMBER_ERROR = 13000;
    
    private Button mBtnSaveCheck = null;
    private Button mBtnManageCheck = null;
    private String mClassid = null;
    /**
     * Empty until the first grid tap. It is both the on-screen summary and the "memo" sent by
     * sendCheck.
     */
    private String sumCheck = "";

    /**
     * Created once in onPostCreate and dismissed and nulled by the first member message, whether
     * it reports success, error or a picture.
     */
    public CustomProgressDialog pd = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin_grid);
        initHead();
        if(btn_leftTop!=null)btn_leftTop.setVisibility(View.VISIBLE);
		if(btn_rightTop!=null)btn_rightTop.setVisibility(View.INVISIBLE);
		if(tv_head!=null)tv_head.setText("学生列表");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
        
        // Without a classid only a toast appears, and neither the grid nor the buttons are wired
        // up, but onPostCreate still calls getData with null.
        mClassid = getIntent().getStringExtra("classid");
        if(mClassid==null)
        {
        	C.showToast(this, "error in classid");
        }
        else
        {
            myGridView = (GridView) findViewById(R.id.gridview01);
            mAdapter = new MyAdapter(this);
            myGridView.setAdapter(mAdapter);

            myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    changeTo(position);
                }
            });
            
            this.mBtnSaveCheck = (Button) findViewById(R.id.btnCheckinOk);
            this.mBtnSaveCheck.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View arg0)
				{
		    		Intent i = new Intent();
		    	    i.setClass(checkin_list_activity.this, ExitForBack.class);
		    	    // Before the first tap sumCheck is empty, so the dialog shows only the
		    	    // question.
		    	    i.putExtra("title", sumCheck+"确认提交吗？");
					i.putExtra("rtnCode", 1091);
					startActivityForResult(i, 1091);
				}
            });
            
			// The "管理" button is shown only when a classid was supplied.
			btn_rightTop.setVisibility(View.VISIBLE);
			btn_rightTop.setText("管理");
			btn_rightTop.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View arg0)
				{
        			Intent i = new Intent();
        			i.setClass(checkin_list_activity.this, checkin_manage_activity.class);
        			startActivity(i);
				}
			});
        }
    }
    
    @Override    
    protected void onPostCreate(android.os.Bundle savedInstanceState) 
    {
    	super.onPostCreate(savedInstanceState);

    	// The null check keeps a second dialog from being created while the first is open.
    	if(pd==null)
    	{
    		pd = CustomProgressDialog.createDialog(this);
    		pd.show();
    	}
    	getData(mClassid);
    }
    
   private void sendCheck()
   {
       // Runs off the UI thread; if getUser_2 yields no user, nothing is sent and no message is
       // posted.
       new Thread() { // 启动一个线程去完成耗时任务
           public void run() {

				AndbookApp app = (AndbookApp) getApplicationContext();
            	User u = app.getUser_2();
            	if(u!=null)
            	{
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("checker", u.getUserid()));
                    params.add(new BasicNameValuePair("appid", app.getAppid()));
                    params.add(new BasicNameValuePair("classid", mClassid));
                    JSONArray jar = u.getClassList(checkin_list_activity.this);
                    String cName = "";
                    try
                    {
						for(int i=0;i<jar.length();i++)
						{
							JSONObject j = jar.getJSONObject(i);
							// The class name comes from the user's class list; if no entry matches
							// classid, an empty name is sent.
							if(j.getString("id").equals(mClassid))
							{
								cName = j.getString("classname");
								break;
							}
						}
                        params.add(new BasicNameValuePair("classname", cName));
                        params.add(new BasicNameValuePair("memo", sumCheck));
                        params.add(new BasicNameValuePair("isnew", "1"));
                        
                        JSONArray ulist = new JSONArray();
                        for(int i=0;i<mData.size();i++)
						{
							ViewHolder h = mData.get(i);
							// The member JSON is changed in place, so after a submit the objects
							// held by mData and mClassMembers also carry "state".
							JSONObject j = h.user;
							if(h.state)
								j.put("state", 1);
							else
								j.put("state", 0);
							ulist.put(j);
						}
                        params.add(new BasicNameValuePair("users", ulist.toString()));
                        JSONObject reponseMsg = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajCheckin"), params);
                        // Only rtn equal to 1 counts as success; any other value is an error, and
                        // a missing "rtn" throws and is caught below as an error too.
                        if(reponseMsg.getInt("rtn")==1)
                        {
                        	mHandler.sendEmptyMessage(MSG_CHECKIN_OK);
                        }
                        else
                        {
                        	mHandler.sendEmptyMessage(MSG_CHECKIN_ERROR);
                        }
                    } catch (JSONException e) {
                    	mHandler.sendEmptyMessage(MSG_CHECKIN_ERROR);
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    	mHandler.sendEmptyMessage(MSG_CHECKIN_ERROR);
                    }
            	}
           }

       }.start();
   }
    
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The handler runs on the main thread, so this check passes unless that thread is
			// interrupted.
			if(!Thread.currentThread().isInterrupted())
			{
				switch (msg.what) {
				case MSG_MEMBER_ERROR:
	            	if(pd!=null)
	        		{
	        			pd.dismiss();
	        			pd = null;
	        		}
					C.showToast(checkin_list_activity.this, "获取班级信息错误");
					break;
				case MSG_MEMBER_READY:
					// The list built by getData; replacing the whole reference here keeps the
					// adapter from seeing a half-built list.
					mData = (ArrayList<ViewHolder>) msg.obj;
	            	if(pd!=null)
	        		{
	        			pd.dismiss();
	        			pd = null;
	        		}
					if(mAdapter!=null)
						mAdapter.notifyDataSetChanged();
				    break;
				case MSG_MEMBER_PICTURE_READY:
	            	if(pd!=null)
	        		{
	        			pd.dismiss();
	        			pd = null;
	        		}
					if(mAdapter!=null)
						mAdapter.notifyDataSetChanged();
				    break;
				case MSG_CHECKIN_OK:
					C.showToast(checkin_list_activity.this, "保存签到记录成功");
					// After a successful save the button is disabled, so this screen cannot submit
					// a second time.
					mBtnSaveCheck.setEnabled(false);
				    break;
				case MSG_CHECKIN_ERROR:
					C.showToast(checkin_list_activity.this, "保存签到记录错误");
				    break;
				}
			}
            super.handleMessage(msg);
		}
    };
    
    private void getData(final String classid)
    {
        new Thread() { // 启动一个线程去完成耗时任务
            public void run() {

				// Runs on the worker thread; the result is stored before the list is built, so
				// getPicture can read it by position.
				mClassMembers = Config.getClassMembers(checkin_list_activity.this, classid);

          		if(mClassMembers !=null)
        		{
					ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
					try
					{
					    for (int i = 0; i < mClassMembers.length(); i++)
					    {
					    	JSONObject user = mClassMembers.getJSONObject(i);
				            ViewHolder holder = new ViewHolder();
					    	// Gender 0 maps to "女" and any other value to "男"; the title is
					    	// truename, two spaces and that label.
					    	int gender = user.getInt("gender");
					    	String genderStr = "男";
					    	if(gender==0)
					    		genderStr = "女";
					    	holder.strTitle = user.getString("truename")+"  "+genderStr;
					    	holder.strInfo = genderStr;
					    	holder.picturePath = user.getString("picture");
					    	holder.user = user;
					    	list.add(holder);
					    }
						// If any member lacks gender, truename or picture, getInt or getString
						// throws, the whole list is dropped and MSG_MEMBER_ERROR is sent.
						mHandler.obtainMessage(MSG_MEMBER_READY, list).sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
					}
        		}
        		else
        		{
        			C.showToast(checkin_list_activity.this, "没有用户信息，无法获取班级列表");
					mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
        		}
            }
        }.start();
    }
    
    /**
     * Started by getView each time a cell without a bitmap is bound, so one member can start
     * several fetches before one succeeds.
     */
    private void getPicture(final int position)
    {
        new Thread() { // 启动一个线程去完成耗时任务
            public void run() {
        		Bitmap bm = null;
        		ViewHolder h = mData.get(position);
            	JSONObject user = h.user; 
				AndbookApp app = (AndbookApp)getApplicationContext();
    			try
    			{
					user = mClassMembers.getJSONObject(position);
	        		String p = user.getString("picture");
	        		//设置用户的头像信息
	    			if(p!=null && p.trim().length()>0)
	    			{
	    				p = app.getUserImgURL(p, 1);
	    				bm = IO.returnBitMap(checkin_list_activity.this, p);
	    			}else
	    			{//设置性别图标和默认头像图标
	    				p = app.getUserDefaultImgName(user, 1);
	    				Resources resources = getResources();
	    				// getIdentifier returns 0 when no such drawable exists, so the bitmap
	    				// stays null.
	    				int indentify = resources.getIdentifier(getPackageName()+":drawable/"+p, null, null);
	    				if(indentify>0)
	    				bm = app.getBitmapFromResid(indentify);
	    			}
    			}
    			catch(Exception e)
    			{
    				// Any failure, such as an image download error, also falls back to the default
    				// drawable.
    				String p = app.getUserDefaultImgName(user, 1);
    				Resources resources = getResources();
    				int indentify = resources.getIdentifier(getPackageName()+":drawable/"+p, null, null);
    				if(indentify>0)
    				bm = app.getBitmapFromResid(indentify);
    				
    				e.printStackTrace(); 
    			}
    			finally
    			{
    				// Only a non-null bitmap is stored and refreshes the grid; otherwise nothing
    				// is sent, and the next bind of that cell tries again.
    				if(bm!=null)
    				{
                		h.picture = bm;
    					mHandler.sendEmptyMessage(MSG_MEMBER_PICTURE_READY);
    				}
    			}
            }
        }.start();
    }

    /**
     * Ignores taps before the member list arrives; an index outside the list shows a toast.
     */
    public void changeTo(int position)
    {
		if(mData!=null)
		{
			if(position>=0 && position<mData.size())
			{
				ViewHolder h = mData.get(position);
				if(h.state)
					h.state = false;
				else
					h.state = true;

				if(mAdapter!=null)
					mAdapter.notifyDataSetChanged();
				
				// The summary is rebuilt from all members on every tap. Example: 30 members with
				// 12 checked gives "本班30人;签到12人;未签18人;".
				sumCheck = "";
				sumCheck = sumCheck + "本班"+mData.size()+"人;";
				int state = 0;
				for(int i=0;i<mData.size();i++)
				{
					ViewHolder h2 = mData.get(i);
					if(h2.state)
						state++;
				}
				sumCheck = sumCheck + "签到"+state+"人;";
				sumCheck = sumCheck + "未签"+(mData.size()-state)+"人;";
				TextView t = (TextView) findViewById(R.id.tv_checkin);
				t.setText(sumCheck);
			}
			else
				Toast.makeText(this, "position out of bound "+position, Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Each cell is bound straight from the ViewHolder at that position in mData.
     */
    class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        MyAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // Returns 0 until mData arrives, so getView is not called for any position before
            // then.
            return mData!=null?mData.size():0;
        }
        
        @Override
        public ViewHolder getItem(int arg0)
        {
            return mData!=null?mData.get(arg0):null;
        }
        
        @Override
        public long getItemId(int id)
        {
            // Every item reports id 0.
            return 0;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
        	// The holder is the data item itself, not the recycled view's tag; both branches point
        	// its view fields at whichever view is being bound now.
        	ViewHolder holder = mData.get(position); 

            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.checkin_grid_item, null);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else
            {
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
                holder.title = (TextView) convertView.findViewById(R.id.title);
            }

            holder.title.setText(holder.strTitle);
            if(holder.state)
            	holder.imgCheck.setImageResource(android.R.drawable.presence_online);
            else
            	holder.imgCheck.setImageResource(android.R.drawable.presence_invisible);
            if(holder.picture==null)
            {
            	// Clearing first stops a recycled view from showing another member's photo while
            	// this one loads.
            	holder.img.setImageBitmap(null);
            	getPicture(position);
            }
            else
            {
                holder.img.setImageBitmap(holder.picture);
            }

            return convertView;
        }

    }

    /**
     * Holds both a member's data (title, photo, check state, JSON) and references to the views it
     * was last bound to.
     */
    public final class ViewHolder extends ItemHolder
    {
        public ImageView img;
        public ImageView imgCheck;
        public TextView title;
        public String strTitle;
        public String strInfo;
        public Bitmap picture = null;
        public String picturePath = null;
        public boolean state = false;
		public JSONObject user = null;
        
        /**
         * Changes state only when a check icon is bound; before any binding the call does nothing.
         */
        public void setChecked(boolean state)
        {
			if (imgCheck != null)
			{
				if(state)
	            	imgCheck.setImageResource(android.R.drawable.presence_online);
				else
					imgCheck.setImageResource(android.R.drawable.presence_invisible);
				this.state = state;
			}
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Confirmation uses request code 1091 and rtnCode 1091; only a non-null result with that
		// code submits.
		if (1091 == requestCode && 1091 == resultCode && data != null)
		{
			sendCheck();
		}
	}
}
