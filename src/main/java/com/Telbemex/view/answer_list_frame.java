/*
 * A fragment that lists answer records filtered by a state scope, with pull-to-refresh and
 * tap-to-open. onActivityCreated wires the header and list listeners, reads the saved scope from
 * ViewerPreferences into mState, attaches MyAdapter and calls getData. getData and refreshData
 * fetch a JSONArray on a background thread, keep records matching mState, build ViewHolder rows
 * and post result codes 21001, 21002 or 21003 to mHandler. The handler swaps the rows into the
 * adapter, dismisses the shared progress dialog pd and ends a pull refresh. Results from the
 * answer page or the filter screen update stored state or mState and reload through getData.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.Answer;
import com.Telbemex.data.AnswerList;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class answer_list_frame extends Fragment
{
	/**
	 * Looked up from mView by initHead; each use is null-checked in case the layout lacks the
	 * view.
	 */
	protected Button btn_leftTop;
	protected Button btn_rightTop;
	protected TextView tv_head;

	private MyListView myListView;
	private ArrayList<ViewHolder> mData = null;
	private MyAdapter mAdapter = null;
	/**
	 * -1 keeps every record; any other value keeps only records whose aw_state equals it, and
	 * getHeadTitle has titles for 0 to 3.
	 */
	private int mState = -1;
	/**
	 * Used both as request codes and as the result codes onActivityResult expects back.
	 */
	private final int RESULT_ANSWER = 1009;
	private final int RESULT_FILTER = 1008;
	ViewerPreferences vp = null;
	private View mView = null;
	private Activity mActivity = null;
	/**
	 * Set only by the pull-to-refresh listener, so the handler knows whether it must call
	 * onRefreshComplete after a load.
	 */
	private boolean mRefreshing = false;
	
	/**
	 * One dialog is shared by all loads: it is created only when null, and every handled result
	 * code dismisses and nulls it, as does onDetach.
	 */
	public CustomProgressDialog pd;
	
	/**
	 * Must run after onCreateView, because it searches mView.
	 */
	protected void initHead()
    {

		btn_leftTop = (Button) mView.findViewById(R.id.btn_leftTop);
		btn_rightTop = (Button) mView.findViewById(R.id.btn_rightTop);
		tv_head = (TextView) mView.findViewById(R.id.tv_head);
	
    }
	
	/**
	 * A scope outside -1 to 3 gives an empty title; for example mState 2 selects the reviewed
	 * label.
	 */
	public String getHeadTitle()
	{
		String title = "";
		if( mState == -1 )
			title = "作业列表[全部]";
		else if( mState == 0 )
			title = "作业列表[未完成]";
		else if( mState == 2 )
			title = "作业列表[已批阅]";
		else if( mState == 1 )
			title =  "作业列表[已提交]";
		else if( mState == 3 )
			title =  "作业列表[已封存]";
		return title;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public View onCreateView (LayoutInflater inflater ,ViewGroup container ,Bundle savedInstanceState )
	{
		 	// attachToRoot is false because the fragment framework adds the returned view itself.
		 	mView = inflater.inflate(R.layout.answer_list, container,false);
		 	return mView;
	}
	
  	  public void onAttach(Activity activity)
  		{
  			super.onAttach(activity);
  			// Kept as the context for dialogs, intents and the background fetch; cleared in
  			// onDetach so late handler messages are dropped.
  			mActivity = activity;
  		}

  	  @Override
  	  public void onDetach()
  		{
  			// Dismissing here stops the dialog from outliving the activity it was attached to.
  			if (pd != null)
  			{
  				pd.dismiss();
  				pd = null;
  			}
  			mActivity = null;
  			super.onDetach();
  		}
	    
  	  @Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			initHead();
			if (btn_leftTop != null) {
				btn_leftTop.setVisibility(View.INVISIBLE);
			}

			if (tv_head != null) {
				// Shows the default scope's title at first; it is set again once the saved scope
				// is read.
				tv_head.setText(getHeadTitle());
			}

			if (btn_rightTop != null) {
				btn_rightTop.setVisibility(View.VISIBLE);
				btn_rightTop.setText("显示更多");
				btn_rightTop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mActivity != null) {
							Intent i = new Intent(mActivity,
									filter_answer_list_activity.class);
							i.putExtra("state", mState);
							// Started from the fragment so the result comes back to this
							// fragment's onActivityResult with RESULT_FILTER.
							startActivityForResult(i, RESULT_FILTER);
						}
					}
				});
			}

			myListView = (MyListView) mView.findViewById(R.id.my_listview);
			// Pull-to-refresh goes through refreshData, which calls AnswerList.refreshAnswerList
			// instead of getAnswerList.
			myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					if (mActivity != null) {
						if(pd == null)
						{
							pd = CustomProgressDialog.createDialog(mActivity);
							pd.show();
						}
						mRefreshing = true;
						refreshData();
					}
				}
			});
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> paramAdapterView,
					View paramView, int pos, long arg3) {
				if (mActivity != null) {
					// The listener's position is one ahead of the index into mData, so pos 1 opens
					// mData.get(0), and pos 0 gives -1, which changeTo rejects with a toast.
					changeTo(pos-1);
				}
			}
		});

		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				if (mActivity != null) {
					Toast.makeText(mActivity, pos-1 + " clicked ",
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

			vp = new ViewerPreferences(mActivity);
			// mState must be set before getData, because the background thread filters with it.
			mState  = vp.getAnswerListScope();
			if (tv_head != null) {
				tv_head.setText(getHeadTitle());
			}
			// Created before the first load so the 21001 case finds a non-null adapter.
			mAdapter = new MyAdapter(mActivity);
			myListView.setAdapter(mAdapter);
			getData();
		}

	  /**
	   * Shows pd if none is showing, then parses on a new thread and only posts messages to
	   * mHandler. A missing aw_state, pp_title, exam_createtime or aw_id in any record throws, so
	   * the whole load ends as 21003 and the current rows stay.
	   */
	  private void getData()
	  {
			if(pd == null)
			{
				pd = CustomProgressDialog.createDialog(mActivity);
				pd.show();
			}
			
		  new Thread()
		  {
			 @Override
			public void run()
			 {
				 JSONArray ja = AnswerList.getAnswerList(mActivity);
					try 
					{
						// A null or empty array posts 21002; a non-empty array whose records all
						// fail the filter still posts 21001 with an empty list, which clears the
						// adapter.
						if( ja != null && ja.length() > 0 )
						{
							final ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
							for(int i=0;i<ja.length();i++)
							{
								JSONObject jb = ja.getJSONObject(i);
    							int state = jb.getInt("aw_state");
								if( mState == -1 || state == mState )
    							{
    								ViewHolder ii = new ViewHolder();
    								ii.strTitle = jb.getString("pp_title");
    								ii.strTime = jb.getString("exam_createtime");
    								try
    								{
    									// A missing password field is caught and treated like a
    									// blank one; only a non-blank password sets the marker
    									// that makes the adapter show the lock icon.
    									String pass = jb.getString("exam_password");
    									if( pass.trim().length() == 0 )
    										ii.strPass = "";
    									else
    										ii.strPass = "密";
    								}
    								catch(Exception e)
    								{
    									ii.strPass = "";
    								}
    								ii.aw_state = state;
    								// State picks the label and icon: 0 and negative values share
    								// the new icon, 1 the commit icon, 2 and 3 the check icon,
    								// anything else the warning icon.
    								if( state == 0 )
    								{
    									ii.strType = new String("考试id:"+jb.getString("aw_id")+"; 未提交");
    									ii.resPicture = R.drawable.aw_new1;
    								}
    							    else if( state < 0 )
    								{
                                        ii.strType = new String("考试id:"+jb.getString("aw_id")+"; 提交中");
                                        ii.resPicture = R.drawable.aw_new1;
    								}
    								else if( state == 1)
    								{
    									ii.strType =  new String("考试id:"+jb.getString("aw_id")+"; 已提交");
    									ii.resPicture = R.drawable.aw_commit1;
    								}
    								else if( state == 2 )
    								{
    									ii.strType = new String("考试id:"+jb.getString("aw_id")+"; 已批阅");
    									ii.resPicture = R.drawable.aw_check1;
    								}
    								else if( state == 3 )
    								{
    									ii.strType = new String("考试id:"+jb.getString("aw_id")+"; 已入库");
    									ii.resPicture = R.drawable.aw_check1;
    								}
    								else
    								{
    									ii.strType = new String("考试id:"+jb.getString("aw_id")+"; 未知");
    									ii.resPicture = R.drawable.warning4;
    								}
    								
                                    // aw_length is optional and stays 0 when absent; for example
                                    // aw_id 12, state 1 and aw_length 95 give "考试id:12;
                                    // 已提交;用时:95秒".
                                    int l = 0;
                                    try
                                    {
                                    	l = jb.getInt("aw_length");
                                    }
    								catch(JSONException e)
    								{
    									
    								}
                                    ii.strType = ii.strType + ";用时:"+l+"秒";
    								// The raw record is kept so changeTo can read aw_id, pp_type,
    								// productid and pp_title from it.
    								ii.answer = jb;
    								list.add(ii);
    							}
							}//end of for
							// The finished list travels as msg.obj, so mData is only replaced on
							// the handler's thread.
							mHandler.obtainMessage(21001, list).sendToTarget();
						}
						else
						{
							mHandler.sendEmptyMessage(21002);
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						mHandler.sendEmptyMessage(21003);
					}
	  	 	}
		  }.start();
	  }
	  
	 /**
	  * Same pipeline as getData, but the type text starts with pp_subtype instead of aw_id and the
	  * password marker text differs; a missing pp_subtype throws and posts 21003.
	  */
	 private void refreshData()
	 {
		 if(pd == null)
			{
				pd = CustomProgressDialog.createDialog(mActivity);
				pd.show();
			}
		 
		  new Thread()
		  {
			 @Override
			public void run()
			 {
				 JSONArray ja = AnswerList.refreshAnswerList(mActivity);
					try 
					{
						if( ja != null && ja.length() > 0 )
						{
							final ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
							for(int i=0;i<ja.length();i++)
							{
								JSONObject jb = ja.getJSONObject(i);
								int state = jb.getInt("aw_state");
								if( mState == -1 || state == mState )
    							{
    								ViewHolder ii = new ViewHolder();
    								ii.strTitle = jb.getString("pp_title");
    								ii.strTime = jb.getString("exam_createtime");
    								try
    								{
    									String pass = jb.getString("exam_password");
    									if( pass.trim().length() == 0 )
    										ii.strPass = "";
    									else
    										ii.strPass = "凭密";
    								}
    								catch(Exception e)
    								{
    									ii.strPass = "";
    								}
    								ii.aw_state = state;
    								if( state == 0 )
    								{
    									ii.strType = new String(jb.getString("pp_subtype")+";未提交");
    									ii.resPicture = R.drawable.aw_new1;
    								}
                                    else if( state < 0 )
                                    {
                                        ii.strType = new String(jb.getString("pp_subtype")+";提交中");
                                        ii.resPicture = R.drawable.aw_new1;
                                    }
    								else if( state == 1)
    								{
    									ii.strType =  new String(jb.getString("pp_subtype")+";已提交");
    									ii.resPicture = R.drawable.aw_commit1;
    								}
    								else if( state == 2 )
    								{
    									ii.strType = new String(jb.getString("pp_subtype")+";已批阅");
    									ii.resPicture = R.drawable.aw_check1;
    								}
    								else if( state == 3 )
    								{
    									ii.strType = new String(jb.getString("pp_subtype")+";已入库");
    									ii.resPicture = R.drawable.aw_check1;
    								}
    								else
    								{
    									ii.strType = new String(jb.getString("pp_subtype")+";未知");
    									ii.resPicture = R.drawable.warning4;
    								}
    								
                                    int l = 0;
                                    try
                                    {
                                    	l = jb.getInt("aw_length");
                                    }
    								catch(JSONException e)
    								{
    									
    								}
                                    ii.strType = ii.strType + ";用时:"+l+"秒";
    								ii.answer = jb;
    								list.add(ii);
    							}
							}//end of for
							mHandler.obtainMessage(21001, list).sendToTarget();
						}
						else
						{
							mHandler.sendEmptyMessage(21002);
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						mHandler.sendEmptyMessage(21003);
					}
	  	 	}
		  }.start();
	}
	 
	 /**
	  * Built with the default constructor, so messages run on the looper of the thread that
	  * constructed the fragment, not the worker threads.
	  */
	 @SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				if (!Thread.currentThread().isInterrupted())
				{
					// Returning here also skips onRefreshComplete and the dialog dismissal;
					// onDetach has already dismissed pd.
					if (mActivity == null)
					{
						// 如果Activity为空则不处理
						return;
					}
					switch (msg.what)
					{
					
					case 21001: // 数据已加载
						  // mData and the adapter's rows are replaced together, so changeTo's
						  // indices match what is on screen.
						  mData = (ArrayList<ViewHolder>) msg.obj;
						  if (mAdapter != null)
							{
							  mAdapter.setData(mData);
							  mAdapter.notifyDataSetChanged();
							}
						  if(pd!=null)
						  {
							  pd.dismiss();
							  pd = null;
							  Log.d("pd", "MSG_LOAD");
						  }
						break;
						
					case 21009: // 加载数据失败
						C.showToast(mActivity, "更新答题列表错误");
						if(pd!=null)
						  {
							  pd.dismiss();
							  pd = null;
							  Log.d("pd", "MSG_LOAD");
						  }
						break;
						
					// Redraws the current rows without new data.
					case 21008:
						if (mAdapter != null)
						{
							mAdapter.notifyDataSetChanged();
						}
						C.showToast(mActivity, "刷新显示");
						if(pd!=null)
						  {
							  pd.dismiss();
							  pd = null;
							  Log.d("pd", "MSG_LOAD");
						  }
						break;
						
					case 21002: // 列表为空
						C.showToast(mActivity, "没有新消息");
						if(pd!=null)
						  {
							  pd.dismiss();
							  pd = null;
							  Log.d("pd", "MSG_LOAD");
						  }
						break;
						
					case 21003: // 读取或解析列表出错
						C.showToast(mActivity, "没有联网");
						if(pd!=null)
						  {
							  pd.dismiss();
							  pd = null;
							  Log.d("pd", "MSG_LOAD");
						  }
						break;

					default:
						break;
					}
					// Runs after every handled code, so a pull refresh ends on success, empty list
					// or error alike.
					if (mRefreshing && myListView != null)
					{
						mRefreshing = false;
						myListView.onRefreshComplete();
					}
				}
				super.handleMessage(msg);
			}

		};
	 
	 /**
	  * Bounds-checks the index, then needs aw_id, pp_type and productid as ints; if any is missing
	  * it shows an error toast and does not navigate. pp_title is passed as "subtype", with a
	  * fixed label when absent.
	  */
	 public void changeTo(int position)
	 {
        if(mData != null )
        {
        	if( position < 0 || position >= mData.size() )
        	{
        		Toast.makeText(mActivity, "position out of bound "+position, Toast.LENGTH_LONG).show();
        	}
        	else
        	{
				ViewHolder a = mData.get(position);
				JSONObject answer = a.answer;
				if( answer == null )
				{
					C.showToast(mActivity, "点击数据错误");
					return;
				}
				
				int id,pp_type,productid;
				try
				{
					 id = answer.getInt("aw_id");
					 pp_type = answer.getInt("pp_type");
					 productid = answer.getInt("productid");
				}
				catch(JSONException e)
				{
					C.showToast(mActivity, "点击数据错误");
					return;
				}
			
				Intent intent = new Intent(mActivity, answer_page_activity.class);
				intent.putExtra("aw_id", id);
				intent.putExtra("productid", productid);
				intent.putExtra("pp_type", pp_type);
				try
				{
					intent.putExtra("subtype", answer.getString("pp_title"));
				}
				catch(JSONException e)
				{
					intent.putExtra("subtype", "考试");
					e.printStackTrace();
				}
				startActivityForResult(intent,RESULT_ANSWER);	
        	}
        }
	 }
	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
			// Only acts when the answer page returns the same code as the request.
			if (RESULT_ANSWER == requestCode && resultCode == RESULT_ANSWER)
			{
				if( data!= null )
				{
					int aw_id = data.getIntExtra("aw_id", -1);
					// A missing aw_id defaults to -1 and the result is ignored.
					if( aw_id < 0 )
					{
						return;
					}
					
					String starttime = data.getStringExtra("aw_starttime");
					// aw_len arrives as a long and is narrowed to int.
					int aw_length = (int) data.getLongExtra("aw_len", 0);
					int aw_state = data.getIntExtra("aw_state", 0);
					Answer a = new Answer();
					a.setAw_starttime(starttime);
					a.setAw_length(aw_length);
					a.setAw_state(aw_state);
					// The returned start time, length and state are saved for that aw_id first,
					// then getData rereads the list so the row reflects them.
					AnswerList.setAnswerDoingStateById(mActivity,aw_id,a);
					getData();
				}
			}
			
			if (RESULT_FILTER == requestCode && resultCode == RESULT_FILTER)
			{
				if( data!= null )
				{
					// A missing "state" extra falls back to -1, which shows all records.
					mState = data.getIntExtra("state", -1);
					if( tv_head != null )
					{
						tv_head.setText(getHeadTitle());
					}
					getData();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
	 }

	  
	   /**
	    * Keeps its own list built by setData, so later changes to mData do not show until setData
	    * is called again.
	    */
	   class MyAdapter extends BaseAdapter
	   {
	        private ArrayList<ViewHolder> mInData;
	        private LayoutInflater mInflater; //渲染器;

	        MyAdapter(Context context)
	        {
	            mInflater = LayoutInflater.from(context);
	        }

	        public void setData(ArrayList<ViewHolder> data)
	        {
       		 mInData = new ArrayList<ViewHolder>();
	        	// Null or empty input leaves an empty list, so getCount returns 0.
	        	if( data != null && data.size() != 0 )
	        	{
	        		Constant.arraycopy(data, 0, mInData, 0, data.size());
	        	}
	        }

	        public int getCount()
	        {
	        	return mInData != null?mInData.size():0;
	        }

	        public ViewHolder getItem(int index)
	        {
	            return mInData!=null?mInData.get(index):null;
	        }
	        
	        public long getItemId(int position)
	        {
	            // Every row reports id 0, so the id argument of the item listeners carries no
	            // information.
	            return 0;
	        }

	        public View getView(int position, View convertView, ViewGroup parent)
	        {
        		// The row's own ViewHolder receives the widget references, not an object read back
        		// from convertView's tag; setTag runs only when a view is first inflated.
        		ViewHolder b = mInData.get(position);
	        	 if (convertView == null)
	             {
	                 convertView = mInflater.inflate(R.layout.answer_list_item2, null);
	                 b.img = (ImageView)convertView.findViewById(R.id.img); 
	                 b.title = (TextView)convertView.findViewById(R.id.title);
	                 b.type = (TextView)convertView.findViewById(R.id.txtType);
	                 b.pass = (ImageView)convertView.findViewById(R.id.lock); 
	                 b.intime = (TextView)convertView.findViewById(R.id.txtIntime);
	                 b.picture = null;
	                 convertView.setTag(b);
	             } 
	            else
	             {
	            	 // A recycled view is searched again so the current row's holder points at the
	            	 // widgets being filled.
	            	 b.img = (ImageView)convertView.findViewById(R.id.img); 
	                 b.title = (TextView)convertView.findViewById(R.id.title);
	                 b.pass = (ImageView)convertView.findViewById(R.id.lock); 
	                 b.type = (TextView)convertView.findViewById(R.id.txtType);
	                 b.intime = (TextView)convertView.findViewById(R.id.txtIntime);
	             }

	            b.title.setText(b.strTitle);
	            b.intime.setText(b.strTime);
	            b.type.setText(b.strType);

	            b.img.setImageResource(b.resPicture);
                // Unsubmitted rows (state 0) are bold; the else branch resets bold because a
                // recycled view keeps its paint settings.
                if( b.aw_state == 0 )
                {
                	 b.title.getPaint().setFakeBoldText(true);
                }
                else
                {
                	 TextPaint tp  = b.title.getPaint();
                     tp.setFakeBoldText(false);
                }
                
                // INVISIBLE rather than GONE keeps the row layout the same width with or without
                // the lock icon.
                if( b.strPass != null && b.strPass.trim().length() > 0 )
                {
                    b.pass.setVisibility(View.VISIBLE);
                }
                else
                {
                	b.pass.setVisibility(View.INVISIBLE);
                }
	            return convertView ;
	        }
	    }// end of MyAdapter


	/**
	 * Serves both as one row's data and as holder of that row's widget references; aw_state starts
	 * at -2 until the parser sets it.
	 */
	public final class ViewHolder extends ItemHolder {

		public ImageView img;
		public TextView title;
		public TextView type;
		public ImageView pass;
		public TextView intime;
		
		public Bitmap picture = null;
		public boolean state = false;
		public String strTitle = null;
		public String strType = null;
		public String strPass = null;
		public String strTime = null;
		public int resPicture = 0;
		public int aw_state = -2;
		public JSONObject answer = null;
				
	}

	  
}
