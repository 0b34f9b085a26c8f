/*
 * Shows the user's purchased courses as a pull-to-refresh list and opens a video screen for the
 * one tapped. getData runs Config.getMyPaids on a worker thread, and makeData keeps the
 * productType 3 entries. The result reaches mHandler on the UI thread as message 21001, becomes
 * mData and is copied into MyAdapter. getView starts getPicture threads that answer with
 * SUBTYPE_IMAGE_READY, and changeTo looks up the tapped product and answers with LIVE_VIDEO_READY.
 * All of these share the progress dialog pd: whichever caller finds it null creates it, and the
 * handler dismisses and nulls it on every code it handles.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.view.MyListView.OnRefreshListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation silences the lint warning for mHandler, an anonymous Handler subclass that keeps
 * a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class paid_list_activity extends BaseActivity {
	private MyListView myListView;
	/**
	 * Set only on the UI thread at message 21001 and stays null until then. changeTo and
	 * getPicture index it with the same positions the adapter uses.
	 */
	private ArrayList<ViewHolder> mData = null;
	private MyAdapter mAdapter = null;
	/**
	 * Starts at -2 and is replaced by the "state" extra of a RESULT_FILTER result, which also
	 * falls back to -2 when the extra is absent.
	 */
	private int mState = -2;
	/**
	 * Serves both as the expected request code and as the expected result code in
	 * onActivityResult.
	 */
	private final int RESULT_FILTER = 1008;
	/**
	 * Null means no dialog is showing; every handler case dismisses the dialog and sets this back
	 * to null.
	 */
	public CustomProgressDialog pd;
	/**
	 * Set by a pull and cleared by the next message the handler processes, which also calls
	 * onRefreshComplete.
	 */
	private boolean mRefreshing = false;
	
	final int SUBTYPE_IMAGE_READY = 1009;
	final int SUBTYPE_IMAGE_ERROR = 1010;
	final int LIVE_VIDEO_READY = 1011;
	
	/**
	 * These three are written by changeTo's worker thread before it sends LIVE_VIDEO_READY, and
	 * that case reads them into the intent extras.
	 */
	String mSupertype = null;
	String mSubtype = null;
	String mFilters = null;
	String mURL = null;
	int mType = -1;
	
	ViewerPreferences vp = null;

	public String getHeadTitle(){
		return "我的购买";
	}
	
	@Override
	protected void onResume() {
		// onResume also follows onCreate, so the list is fetched on first start and again each
		// time the activity returns to the front.
		super.onResume();
		refreshData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_list);
		initHead();
		
		if (btn_leftTop != null){
			btn_leftTop.setVisibility(View.VISIBLE);
		}
		
		vp = new ViewerPreferences(this);
		if (tv_head != null)
		{
			tv_head.setText(getHeadTitle());
		}
		
		// The back button closes this screen without passing a result.
		btn_leftTop.setOnClickListener(new OnClickListener(){
			 @Override
	          public void onClick(View arg0) {
				 paid_list_activity.this.finish();
	         	}
        });
		
		if (btn_rightTop != null){
			btn_rightTop.setVisibility(View.VISIBLE);
			btn_rightTop.setText("刷新");
			btn_rightTop.setOnClickListener(new OnClickListener(){
				 @Override
	      		 public void onClick(View arg0) {
				 refreshData();
				}
	     });
		}
		
		myListView = (MyListView) findViewById(R.id.my_listview);
		// The adapter has no data yet, so getCount returns 0 until message 21001 supplies a list.
		mAdapter = new MyAdapter(getApplicationContext());
		myListView.setAdapter(mAdapter);

		myListView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				if (pd == null){
					pd = CustomProgressDialog.createDialog(paid_list_activity.this);
					pd.show();
				}
				
				// getData only starts a worker thread and returns; the handler message that closes
				// the dialog also ends the pull-to-refresh.
				mRefreshing = true;
				refreshData();
			}
		});

		myListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Subtracts one to turn the list row into an mData index; for example, row 0 gives
				// -1, which changeTo rejects with a toast.
				paid_list_activity.this.changeTo(pos-1);
			}
		});

		myListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Shows the same shifted index that a normal click would pass to changeTo;
				// returning true stops the click from also firing.
				Toast.makeText(paid_list_activity.this.getApplicationContext(), (pos-1) + " clicked ", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Only entries with productType 3 are kept, matching the type "3" that changeTo sends. A
	 * missing "picture" leaves picturename null, but a missing "productname" throws, so getData
	 * reports 21003. The list is returned for 21001 to hand to mData on the UI thread.
	 */
	public ArrayList<ViewHolder> makeData(JSONArray paids) throws JSONException{
		ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
		for (int j = 0; j < paids.length(); j ++){
			JSONObject p = paids.getJSONObject(j);
			if (p.getInt("productType") == 3)
			{
				ViewHolder holder = new ViewHolder();
				
				holder.strTitle  = p.getString("productname");
				try {
					holder.picturename = p.getString("picture");	// JSONException can be thrown
				} catch (JSONException e) {
					holder.picturename = null;
				}
				holder.strType = "课程";
				holder.answer = p;
		
				data.add(holder);
			}
		}
		return data;
	}
	
	/**
	 * The field is initialised while the activity is constructed on the main thread, so this
	 * Handler binds to the main Looper and handleMessage may touch views.
	 */
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			
			if (!Thread.currentThread().isInterrupted()){

				switch (msg.what)
				{
				case 21008:        // 刷新显示				
					if (paid_list_activity.this.mAdapter != null) {
						paid_list_activity.this.mAdapter.notifyDataSetChanged();
					}
					C.showToast(paid_list_activity.this, "刷新显示");
					
					if (paid_list_activity.this.pd != null) {
						paid_list_activity.this.pd.dismiss();
						paid_list_activity.this.pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
					
				case 21009:  // 更新列表错误
					C.showToast(paid_list_activity.this, "更新列表错误");
					
					if (paid_list_activity.this.pd != null) {
						paid_list_activity.this.pd.dismiss();
						paid_list_activity.this.pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
					
				// msg.obj is the list that makeData built on the worker thread. It is stored as
				// mData and then copied into the adapter.
				case 21001:
					paid_list_activity.this.mData = (ArrayList<ViewHolder>) msg.obj;
					if (paid_list_activity.this.mAdapter != null) {
						paid_list_activity.this.mAdapter.setData(paid_list_activity.this.mData);
						paid_list_activity.this.mAdapter.notifyDataSetChanged();
					}
					
					if (paid_list_activity.this.pd != null) {
						paid_list_activity.this.pd.dismiss();
						paid_list_activity.this.pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
					
			    case 21003:	// 没有联网
			    	C.showToast(paid_list_activity.this, "没有联网");
			    	
			    	if (paid_list_activity.this.pd != null) {
						paid_list_activity.this.pd.dismiss();
						paid_list_activity.this.pd = null;
						Log.d("pd", "MSG_LOAD");
					}
			    	break;
					
			    case 21002:	// 没有购买信息
			       	C.showToast(paid_list_activity.this, "没有购买信息");
			       	
			    	if (paid_list_activity.this.pd != null) {
						paid_list_activity.this.pd.dismiss();
						paid_list_activity.this.pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
					
			    // Copies mData again so the bitmap that getPicture stored in a holder appears in
			    // the list.
			    case SUBTYPE_IMAGE_READY:
					if (paid_list_activity.this.mAdapter != null) {
						paid_list_activity.this.mAdapter.setData(paid_list_activity.this.mData);
						paid_list_activity.this.mAdapter.notifyDataSetChanged();
					}
					
					if (paid_list_activity.this.pd != null) {
						paid_list_activity.this.pd.dismiss();
						paid_list_activity.this.pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
					
			    case SUBTYPE_IMAGE_ERROR:
			    	if (paid_list_activity.this.pd != null) {
						paid_list_activity.this.pd.dismiss();
						paid_list_activity.this.pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					
					C.showToast(paid_list_activity.this, "课程不存在");
					break;
			    // Starts the video screen with the supertype, subtype and filters that changeTo's
			    // worker thread stored just before sending this code.
			    case LIVE_VIDEO_READY:
			    	if (paid_list_activity.this.pd != null) {
						paid_list_activity.this.pd.dismiss();
						paid_list_activity.this.pd = null;
						Log.d("pd", "MSG_LOAD");
					}
			    	
					Intent intent = new Intent(paid_list_activity.this, product_video_activity.class);
					intent.putExtra("supertype", mSupertype);
					intent.putExtra("subtype", mSubtype);
					intent.putExtra("filters", mFilters);
					startActivity(intent);
			    	break;
				}
				// This runs after every code, image messages included, so whichever message
				// arrives first after a pull ends the refresh animation.
				if (mRefreshing && myListView != null) {
					mRefreshing = false;
					myListView.onRefreshComplete();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs from onResume, the refresh button and a pull; the null check on pd keeps a single
	 * dialog while fetches overlap.
	 */
	private void getData()
	{
		if (pd == null){
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
		
		new Thread()
		{
			@Override
			public void run()
			{
				// A null reply is shown as "no purchases" (21002) rather than as a network error.
				JSONObject rtn = Config.getMyPaids(paid_list_activity.this);
				if (rtn == null){
					paid_list_activity.this.mHandler.sendEmptyMessage(21002);
				}else{
					try {
						// A reply without a "value" array makes getJSONArray throw, and the catch
						// below turns that into 21003.
						JSONArray paids = rtn.getJSONArray("value");
						if (paids == null || paids.length() == 0){
							paid_list_activity.this.mHandler.sendEmptyMessage(21002);
						}else{
							paid_list_activity.this.mHandler.obtainMessage(21001, paid_list_activity.this.makeData(paids)).sendToTarget();
						}
					} catch (Exception e) {
						e.printStackTrace();
						paid_list_activity.this.mHandler.sendEmptyMessage(21003);
					}
				}
			}
		}.start();
	}
	
	private void refreshData()
	{
		getData();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_FILTER == requestCode && resultCode == RESULT_FILTER && data != null){
			mState = data.getIntExtra("state", -2);
			
			if (tv_head != null) tv_head.setText(getHeadTitle());
			getData();
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Displays its own copy of the list, built in setData, and fills rows from the live_list_item
	 * layout.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<ViewHolder> mInData;
		
		MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}
		
		/**
		 * The adapter keeps its own copy, so what the list shows changes only at 21001 or
		 * SUBTYPE_IMAGE_READY. A null or empty source leaves an empty list and getCount returns 0.
		 */
		public void setData(ArrayList<ViewHolder> data){
			// A fresh list on every call keeps the adapter from sharing a list object with mData.
			mInData = new ArrayList<ViewHolder>();
			if (data != null && data.size() != 0){
				Constant.arraycopy(data, 0, mInData, 0, data.size());
			}
		}

		public int getCount() {
			return mInData != null? mInData.size() : 0;
		}

		public ViewHolder getItem(int index) {
			return mInData != null ? mInData.get(index) : null;
		}

		/**
		 * Every row reports id 0; the click listeners work from positions, not ids.
		 */
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * The holder comes from the data at this position, not from the recycled view's tag. That
		 * is why both branches look the view references up again: a reused view may have shown a
		 * different row.
		 */
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = mInData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.live_list_item, null);
				
				holder.img 		= (ImageView) convertView.findViewById(R.id.img);
				holder.title 	= (TextView) convertView.findViewById(R.id.title);
				holder.type		= (TextView) convertView.findViewById(R.id.txtType);
				// A newly inflated row drops any cached bitmap, so the branch below starts a fresh
				// getPicture load for it.
				holder.picture = null;

				convertView.setTag(holder);
			} else {
                holder.img 		= (ImageView) convertView.findViewById(R.id.img);
				holder.title 	= (TextView) convertView.findViewById(R.id.title);
				holder.type		= (TextView) convertView.findViewById(R.id.txtType);
			}
			holder.title.setText(holder.strTitle);
			holder.type.setText(holder.strType);
			
			// Items without a picture name get the default cover, loaded once
			if (holder.picturename == null && holder.picture == null){
				holder.img.setImageResource(R.drawable.cover_live2);	
				paid_list_activity.this.getPicture(position);
			}else if (holder.picture != null){
				 holder.img.setImageBitmap(holder.picture);
			}else{
				 holder.img.setImageResource(R.drawable.cover_live2);
				 paid_list_activity.this.getPicture(position);
			}
			return convertView;
		}
	}

	public void changeTo(final int position)
	{
		// A tap before the first 21001 message is ignored.
		if (mData == null){
			return;
		}
		if (position < 0 || position >= mData.size()){
			Toast.makeText(paid_list_activity.this, "position out of bound " + position, Toast.LENGTH_LONG).show();
			return;
		}
		if (pd == null){
			pd = CustomProgressDialog.createDialog(paid_list_activity.this);
			pd.show();
		}
		
		new Thread()
		{
			@Override
			public void run()
			{
				// Runs on the worker thread; the holder's answer is the raw JSON entry that
				// makeData stored.
				ViewHolder m = paid_list_activity.this.mData.get(position);
				JSONObject answer = m.answer;
				
				if (answer == null){
					paid_list_activity.this.mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
					runOnUiThread(() -> C.showToast(paid_list_activity.this, "点击数据错误"));
				}else{
					try {
						String  subTypeId = answer.getString("productid");
						// "3" is the same product type that makeData filters on.
						String  type = "3";
						JSONObject rtn = Config.getPaidProduct(paid_list_activity.this, subTypeId, type);
									
						if (rtn == null) {
							// A null reply is thrown as an exception carrying the product id, so
							// it ends in the same catch as a malformed product.
							String msg = subTypeId + "不存在";
	    	                throw new Exception(msg);
	    	            }
						JSONObject product = rtn.getJSONObject("product");
						
						mSupertype = product.getString("superType");
						mSubtype = product.getString("subType");
						// The filters come from ViewerPreferences, keyed by the subtype the server
						// just returned.
						mFilters = vp.getFilter(mSubtype);
						
						paid_list_activity.this.mHandler.sendEmptyMessage(LIVE_VIDEO_READY);
						
					} catch (Exception e) {
						// Both error paths post SUBTYPE_IMAGE_ERROR, which dismisses the dialog
						// and shows a toast, and then queue a second toast of their own.
						paid_list_activity.this.mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
						runOnUiThread(() -> C.showToast(paid_list_activity.this, "课程不存在"));
					}
				}
			}
		}.start();
	}
	
	/**
	 * Picks a bitmap for one row on a worker thread. An empty or null picturename uses the
	 * cover_live2 drawable, and otherwise the picture is loaded by path with cover_live2 as the
	 * fallback. On success, the bitmap is stored in the mData holder and SUBTYPE_IMAGE_READY is
	 * posted.
	 */
	private void getPicture(final int position)
	{
		new Thread()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				Bitmap bm = null;
				
				try{
					  int pos = position;
					  AndbookApp app = (AndbookApp) paid_list_activity.this.getApplicationContext();
					  Resources resources = app.getResources();
					  ViewHolder holder = paid_list_activity.this.mData.get(pos);
					  
					  if (holder.picturename == null || holder.picturename.isEmpty()){
						  // getIdentifier returns 0 when no such drawable exists, hence the check
						  // for a positive id before decoding.
						  int indentify = resources.getIdentifier(app.getPackageName() + ":drawable/" + "cover_live2", null, null);
						  if (indentify > 0)
						      bm = app.getBitmapFromResid(indentify);
					  }
					  else {
						  String p = holder.picturename;
						  bm = app.getBitmapFromPath(p);
						  if (bm == null) {
								
							    // Overwrites picturename with the drawable name, so later loads
							    // for this item pass "cover_live2" to getBitmapFromPath.
							    holder.picturename = "cover_live2";
								int indentify = resources.getIdentifier(app.getPackageName() + ":drawable/" + holder.picturename, null, null);
								if (indentify > 0){
								    bm = app.getBitmapFromResid(indentify);
								}
						  }
					  }
					
					  // If no bitmap was found, no message is sent, so the row keeps the default
					  // cover and the dialog is left as it is.
					  if (bm != null) {
						  holder.picture = bm;
					      Message msg = paid_list_activity.this.mHandler.obtainMessage();
					      msg.what = SUBTYPE_IMAGE_READY;
					      paid_list_activity.this.mHandler.sendMessage(msg); 
					  }
				}catch(Exception e){
					// Any failure, such as an index no longer inside mData, posts
					// SUBTYPE_IMAGE_ERROR, which shows the "course missing" toast.
					Message msg = paid_list_activity.this.mHandler.obtainMessage();
				    msg.what = SUBTYPE_IMAGE_ERROR;
				    paid_list_activity.this.mHandler.sendMessage(msg);
				    
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Each instance holds both one row's data, filled by makeData, and the view references that
	 * getView rebinds on every call.
	 */
	public final class ViewHolder extends ItemHolder{
		public ImageView img;
		public TextView  title;
		public TextView  type;
		public TextView  intime;
		public ImageView pass;
		
		/**
		 * Set by getPicture's worker thread and cleared when getView inflates a new row for this
		 * holder.
		 */
		public Bitmap  picture = null;
		public String  picturename = null;
		public boolean state = false;
		public String  strTitle = null;
		public String  strType = null;
		public String  strPass = null;
		public String  strTime = null;

		public int resPicture = 0;
		public int aw_state = -2;
		/**
		 * The raw purchase entry from the server; changeTo reads its "productid".
		 */
		public JSONObject answer = null;
		public String liveip = null;
	}
}
