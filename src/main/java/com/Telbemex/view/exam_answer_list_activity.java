/*
 * Shows a pull-to-refresh list of exam answer records, which are loaded as a JSON array on a
 * worker thread, filtered by answer state, course subtype, chapter filters and user id, and built
 * into row holders. Each worker builds a fresh list, assigns it to mData and posts a message code
 * to mHandler. On the main thread, mHandler dismisses the progress dialog, gives the adapter its
 * own list and updates the title. Tapping a row opens the answer page for that row's aw_id.
 * Results from that page, the filter page and the top menu change the shared filter fields mState,
 * mSubtype, mUserid and mFilters, which the workers read while building rows, and then reload
 * through getData.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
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
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ExamAnswerList;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class exam_answer_list_activity extends BaseActivity {
	
	/**
	 * The list reports item positions one past the data index, so the click listeners subtract one
	 * before indexing mData.
	 */
	private MyListView myListView;   
	/**
	 * Rows from the last load that found records, replaced as a whole by a worker thread; the
	 * adapter keeps its own list, and changeTo reads this one by index.
	 */
	private ArrayList<ViewHolder> mData = null;
	private MyAdapter mAdapter = null;
	/**
	 * Set only when a pull-to-refresh starts, so finishRefresh calls onRefreshComplete just for
	 * loads the gesture began.
	 */
	private boolean mRefreshing = false;
	private TextView tvDesc;
	private Button btn_leftBottom;
	private Button btn_rightBottom;
	private int mState = 1;  // answer state shown in the list, -1 for all
	/**
	 * Request codes for the answer page and the filter page; RESULT_FILTER is also passed to the
	 * filter page as its rtnCode extra.
	 */
	private final int RESULT_ANSWER = 1009;
	private final int RESULT_FILTER = 9006;
	
	/**
	 * A null or blank mSubtype means no course filter, and mFilters (chapter entries) is only
	 * consulted while a subtype is set.
	 */
	private String mSubtype = null;
	private String mUserid = null;
	private JSONArray mFilters = null;
	ViewerPreferences vp = null;
	public CustomProgressDialog pd = null;
	
	/**
	 * States other than -1 to 3 leave the state part empty; a non-blank subtype is prefixed, so
	 * mState 2 with mSubtype "A" gives "课程A-作业[已批阅]".
	 */
	public String getHeadTitle() {
		String title = "";
		if (mState==-1)title = "作业[全部]";
		else if(mState==0)title = "作业[未完成]";
		else if(mState ==2)title = "作业[已批阅]";
		else if(mState ==1)title = "作业[待批阅]";
		else if(mState ==3)title = "作业[已封存]";
		
		if(mSubtype !=null && mSubtype.trim().length()>0){
			title = "课程" + mSubtype + "-" + title;
		}
		return title;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // onPostCreate runs before onResume and has already created pd on first start, so this
        // check keeps a second dialog from opening.
        if(pd==null){
  		  pd=CustomProgressDialog.createDialog(this);
  		  pd.show();
  		}
	    // Runs on every resume, including the first start, so a new activity starts both getData
	    // from onPostCreate and this refresh.
	    refreshData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_answer_list);
		
		// btn_leftTop, btn_rightTop and tv_head are inherited fields; the null checks let the
		// activity run with a head that lacks them.
		initHead();
		if(btn_leftTop!=null) btn_leftTop.setVisibility(View.INVISIBLE);
		vp = new ViewerPreferences(this);
		// A new screen starts on state 1 with no subtype, user or chapter filter.
		mState = 1;
		mSubtype = null;
		mFilters =null;
		
		if(btn_rightTop!=null){
			btn_rightTop.setVisibility(View.VISIBLE);
			btn_rightTop.setText("显示更多");
			btn_rightTop.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(exam_answer_list_activity.this,exam_answer_page_top_menu.class);
					// The top menu's answer comes back under request code 1092 and is dispatched
					// on its rtn extra in onActivityResult.
					startActivityForResult(i,1092);
				}
			});
		}
		
		btn_leftBottom = (Button)findViewById(R.id.btn_leftBottom);
		btn_rightBottom = (Button)findViewById(R.id.btn_rightBottom);
		tvDesc = (TextView)findViewById(R.id.timerAnswer);

		btn_rightBottom.setText("布置任务");
		btn_rightBottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(exam_answer_list_activity.this,exam_paper_shelf_activity.class);
				startActivity(i);
			}
		});
		
		btn_leftBottom.setVisibility(View.VISIBLE);
		btn_leftBottom.setText("待批阅");
		btn_leftBottom.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(pd==null){
			  		  pd=CustomProgressDialog.createDialog(exam_answer_list_activity.this);
			  		  pd.show();
			  		}
				// Resets to the starting view (state 1, no subtype, user or chapter filter) and
				// reloads; rtn 1 from the top menu does the same.
				mState = 1;
				mSubtype="";
				mUserid=null;
				mFilters = null;
				getData();
			}
		});

		tvDesc.setVisibility(View.INVISIBLE);
				
		myListView = (MyListView)findViewById(R.id.my_listview);
    	mAdapter = new MyAdapter(this);
    	myListView.setAdapter(mAdapter);
        // doInBackground only starts refreshData's own thread and returns at once, so
        // onPostExecute does not mean the load is done; completion arrives through mHandler and
        // finishRefresh.
        myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
            //実際のrefreshの動作
            public void onRefresh() {
            	mRefreshing = true;
            	Void params = null;
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        refreshData();
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {

                        //onRefreshComplete is called from mHandler once the load has reported back.
                    }

                }.execute(params);
            }
        });
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is taken by the list's own top row, so data index = position - 1;
                // changeTo rejects the -1 this gives for that row.
                changeTo(position-1);
            }
        });
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	// A long press only shows the data index and consumes the event.
            	Toast.makeText(getApplicationContext(), (position-1) + " clicked ", Toast.LENGTH_SHORT).show();
            	
            	return true;
            }
        });
	}	
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what){
				case 21001: // list loaded
					// Codes 21001 to 21003 end a pending pull-to-refresh; every case except
					// default dismisses the dialog and nulls pd so the next load creates a new
					// one.
					finishRefresh();
					if(pd!=null){
			      	    pd.dismiss();
			      	    pd = null;
			      	    Log.d("pd","MSG_LOAD");
			      	}
					if(mAdapter!=null){
						// The adapter gets its own list, so a later worker assigning mData does
						// not change what the list is showing until the next 21001.
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();
					}
					if(tv_head!=null)tv_head.setText(getHeadTitle());
					break;
					case 21002: // empty list
						// On an empty result mData and the adapter keep their previous rows.
						finishRefresh();
						C.showToast(exam_answer_list_activity.this, "没有新消息");
						if(pd!=null){
				      	    pd.dismiss();
				      	    pd = null;
				      	    Log.d("pd","MSG_LOAD");
				      	}
						break;
					case 21003: // loading failed
						finishRefresh();
						C.showToast(exam_answer_list_activity.this, "没有联网");
						if(pd!=null){
				      	    pd.dismiss();
				      	    pd = null;
				      	    Log.d("pd","MSG_LOAD");
				      	}
						break;
					case 21008: // refresh display
						if(pd!=null){
				      	    pd.dismiss();
				      	    pd = null;
				      	    Log.d("pd","MSG_LOAD");
				      	}
						if(mAdapter!=null)mAdapter.notifyDataSetChanged();
						C.showToast(exam_answer_list_activity.this, "刷新显示");
						break;
					case 21009: // update error
						C.showToast(exam_answer_list_activity.this, "更新答题列表错误");
						if(pd!=null){
				      	    pd.dismiss();
				      	    pd = null;
				      	    Log.d("pd","MSG_LOAD");
				      	}
						break;
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Calling this when no pull was pending is harmless, so load results that did not come from a
	 * pull can use it too.
	 */
	private void finishRefresh() {
		if(mRefreshing) {
			mRefreshing = false;
			if(myListView!=null) myListView.onRefreshComplete();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		if(pd==null){
  		  pd=CustomProgressDialog.createDialog(this);
  		  pd.show();
  		}
		getData();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is not passed to super and is reported as unhandled; other keys go to the
		// default dispatch.
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}
	
	/**
	 * Returns true when there are no filters or the chapter is blank. Otherwise it is true only if
	 * some filter entry's attrname contains "章节" and its attrvalue equals the chapter exactly.
	 * With [{"attrname":"章节","attrvalue":"3"}], chapter "3" passes and "4" fails. Entries missing
	 * either key are logged and skipped.
	 */
	private boolean isSelect(String chapter){
		if(mFilters==null)return true;
		if(chapter==null) return true;
		if(chapter.trim().length()==0)return true;
		boolean bRtn = false;
		for(int i=0;i<mFilters.length();i++){
			JSONObject obj;
			try {
				obj = mFilters.getJSONObject(i);
				String attrname = obj.getString("attrname");
				String attrvalue = obj.getString("attrvalue");
				if(attrname.contains("章节")&&attrvalue.equals(chapter)){
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return bRtn;
	}
	
	/**
	 * Loads through ExamAnswerList.getAnswerList on a new thread. A null or empty array posts
	 * 21002 and leaves mData unchanged. A missing required key (such as aw_state, aw_userid,
	 * aw_truename, exam_createtime or pp_title) aborts the whole load with 21003, also leaving
	 * mData unchanged.
	 */
	private void getData() {
		new Thread() {
    		@Override
    		public void run()  {
    	        JSONArray answerList = ExamAnswerList.getAnswerList(exam_answer_list_activity.this);
    	        try {
    	        	if(answerList==null || answerList.length()<=0) {
    	        		mHandler.sendEmptyMessage(21002);
    	        		return;
    	        	}
					// The rows go to mData only once all are built, so the two start loads never fill
					// one list together; changeTo reads it by index.
					ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
    	        	for(int i=0;i<answerList.length();i++) {
     	        	   JSONObject answer = answerList.getJSONObject(i);
     	        	   int state = answer.getInt("aw_state");
     	        	   String userid = answer.getString("aw_userid");
     	        	   // Filters apply in order: state (-1 takes all), then subtype plus chapter,
     	        	   // then user id as a trimmed substring, so mUserid " 12 " keeps userid
     	        	   // "s1203".
     	        	   if(mState==-1||state==mState) {
     	        		   
     	        		    if(mSubtype!=null && mSubtype.trim().length()!=0){
     	        		    	// pp_subtype and pp_attr are read only while a subtype filter is
     	        		    	// set, so records without them fail the load only then.
     	        		    	String subtype = answer.getString("pp_subtype");
     	        		    	String chapter = answer.getString("pp_attr");
     	        		    	if(!subtype.equals(mSubtype) || !isSelect(chapter)){
     	        		    		continue;
     	        		    	}
     	        		    
     	        		    }
     	        		   
     	        		   if(mUserid!=null && mUserid.trim().length()!=0){
    	        		    	if(!userid.contains(mUserid.trim())){
    	        		    		continue;
    	        		    	}
     	        		    
     	        		   }
     	        		   
     	        		   ViewHolder holder = new ViewHolder();
     	        		   holder.strTitle = answer.getString("aw_truename")+"["+answer.getString("aw_userid")+"]";
     	        		   holder.strTime = answer.getString("exam_createtime");
     	        		   try{
     	        		       // A missing exam_password counts as none; a non-blank one sets
     	        		       // strPass, which makes getView show the lock icon.
     	        		       String pass = answer.getString("exam_password");
     	        		       if(pass.trim().length()==0) holder.strPass = "";
     	        		       else holder.strPass = "密";
     	        		   } catch(Exception e) {
     	        			   holder.strPass = "";  
     	        		   }
     	        		   holder.aw_state = state;
     	        		   // State 0 and negative states share the new icon, 1 gets the commit
     	        		   // icon, 2 and 3 the check icon, and any other value the warning icon.
     	        		   if(state==0) {
     	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 未提交";
     	        			  holder.resPicture = R.drawable.aw_new1;
     	        		   } else if(state<0) {
    	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 提交中";
    	        			  holder.resPicture = R.drawable.aw_new1;
    	        		   } else if(state==1) {
      	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 待批阅";
      	        			  holder.resPicture = R.drawable.aw_commit1;
      	        		   } else if(state==2) {
    	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 已批阅";
    	        			  holder.resPicture = R.drawable.aw_check1;
    	        		   } else if(state==3) {
      	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 已入库";
      	        			  holder.resPicture = R.drawable.aw_check1;
      	        		   } else {
      	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 未知";
      	        			  holder.resPicture = R.drawable.warning4;
      	        		   }
     	        		   int aw_length = 0;
     	        		   // aw_length is optional and defaults to 0; a value of 95 appends
     	        		   // ";用时:95秒".
     	        		   try { aw_length = answer.getInt("aw_length"); } catch(JSONException e) {};
     	        		   holder.strType += ";用时:"+aw_length+"秒";
     	        		   holder.answer = answer;
     	        		   data.add(holder);
     	        	   }	
    	        	}
    	        	mData = data;
    	        	mHandler.sendEmptyMessage(21001);
    	        
    	        } catch(Exception e) {
    	        	e.printStackTrace();
    	        	mHandler.sendEmptyMessage(21003);
    	        }
    		}
        }.start();
	}

	/**
	 * Same filtering and row building as getData, but it fetches through
	 * ExamAnswerList.refreshAnswerList; the lock marker text differs, yet only its blankness
	 * matters in getView. A change to row building must be made in both methods.
	 */
	private void refreshData() {
		new Thread() {
    		@Override
    		public void run()  {
    	        JSONArray answerList = ExamAnswerList.refreshAnswerList(exam_answer_list_activity.this);
    	        try {
    	        	if(answerList==null || answerList.length()<=0) {
    	        		mHandler.sendEmptyMessage(21002);
    	        		return;
    	        	}
    	        	ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
    	        	for(int i=0;i<answerList.length();i++) {
     	        	   JSONObject answer = answerList.getJSONObject(i);
     	        	   int state = answer.getInt("aw_state");
     	        	   String userid = answer.getString("aw_userid");
     	        	   if(mState==-1||state==mState) {
     	        		   
     	        		    if(mSubtype!=null && mSubtype.trim().length()!=0){
     	        		    	String subtype = answer.getString("pp_subtype");
     	        		    	String chapter = answer.getString("pp_attr");
     	        		    	if(!subtype.equals(mSubtype)|| !isSelect(chapter)){
     	        		    		continue;
     	        		    	}
     	        		    
     	        		    }
     	        		   
     	        		   if(mUserid!=null && mUserid.trim().length()!=0){
    	        		    	if(!userid.contains(mUserid.trim())){
    	        		    		continue;
    	        		    	}
     	        		    
     	        		   }
     	        		   
     	        		   ViewHolder holder = new ViewHolder();
     	        		   holder.strTitle = answer.getString("aw_truename")+"["+answer.getString("aw_userid")+"]";
     	        		   holder.strTime = answer.getString("exam_createtime");
     	        		   try{
     	        		       String pass = answer.getString("exam_password");
     	        		       if(pass.trim().length()==0) holder.strPass = "";
     	        		       else holder.strPass = "凭密";
     	        		   } catch(Exception e) {
     	        			   holder.strPass = "";  
     	        		   }
     	        		   holder.aw_state = state;
     	        		   if(state==0) {
     	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 未提交";
     	        			  holder.resPicture = R.drawable.aw_new1;
     	        		   } else if(state<0) {
    	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 提交中";
    	        			  holder.resPicture = R.drawable.aw_new1;
    	        		   } else if(state==1) {
      	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 待批阅";
      	        			  holder.resPicture = R.drawable.aw_commit1;
      	        		   } else if(state==2) {
    	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 已批阅";
    	        			  holder.resPicture = R.drawable.aw_check1;
    	        		   } else if(state==3) {
      	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 已入库";
      	        			  holder.resPicture = R.drawable.aw_check1;
      	        		   } else {
      	        			  holder.strType = "试卷:"+answer.getString("pp_title")+"; 未知";
      	        			  holder.resPicture = R.drawable.warning4;
      	        		   }
     	        		   int aw_length = 0;
     	        		   try { aw_length = answer.getInt("aw_length"); } catch(JSONException e) {};
     	        		   holder.strType += ";用时:"+aw_length+"秒";
     	        		   holder.answer = answer;
     	        		   data.add(holder);
     	        	   }	
    	        	}
    	        	mData = data;
    	        	mHandler.sendEmptyMessage(21001);
    	        
    	        } catch(Exception e) {
    	        	e.printStackTrace();
    	        	mHandler.sendEmptyMessage(21003);
    	        }
    		}
        }.start();
	}		

	@SuppressLint("ViewHolder") 
	class MyAdapter extends BaseAdapter {
	    private ArrayList<ViewHolder> mInData;
	    private LayoutInflater mInflater;
	    
	    MyAdapter (Context context) {
	        mInflater = LayoutInflater.from(context);
	    }
	    
	    /**
	     * Gives the adapter a new list of its own, which Constant.arraycopy is asked to fill from
	     * data; null data leaves it empty.
	     */
	    public void setData(ArrayList<ViewHolder> data) {
	    	mInData = new ArrayList<ViewHolder>();
	    	if(data!=null)Constant.arraycopy(data, 0, mInData, 0, data.size());
	    }
	    
	    public int getCount() {
	        // Reports no rows until the first setData, so the list can be attached before any load
	        // finishes.
	        return (mInData!=null?mInData.size():0);
	    }
	    
	    public ViewHolder getItem(int position) {
	        return (mInData!=null?mInData.get(position):null);
	    }
	    
	    public long getItemId(int position) {
	        return 0;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// The row's data holder itself doubles as the view holder. Its view references are
	    	// looked up again on every call, whether or not the view is being reused.
	    	ViewHolder holder = mInData.get(position);
	        if(convertView == null) {
	        	
	            convertView = mInflater.inflate(R.layout.answer_list_item, null);
	            
	            holder.img = (ImageView)convertView.findViewById(R.id.img);
	            holder.title = (TextView)convertView.findViewById(R.id.title);
	            holder.type = (TextView)convertView.findViewById(R.id.txtType);
	            holder.pass = (ImageView)convertView.findViewById(R.id.lock);
	            holder.intime = (TextView)convertView.findViewById(R.id.txtIntime);
	            holder.picture = null;
	            convertView.setTag(holder);
	        } else {
	        	holder.img = (ImageView)convertView.findViewById(R.id.img);
	            holder.title = (TextView)convertView.findViewById(R.id.title);
	            holder.pass = (ImageView)convertView.findViewById(R.id.lock);
	            holder.type = (TextView)convertView.findViewById(R.id.txtType);
	            holder.intime = (TextView)convertView.findViewById(R.id.txtIntime);
	        }
	        
	        
	        
	        holder.title.setText(holder.strTitle);
	        holder.intime.setText(holder.strTime);
	        holder.type.setText(holder.strType);
	        holder.img.setImageResource(holder.resPicture);
	        
	        // Unsubmitted (state 0) rows are drawn in fake bold. The flag is set in both branches
	        // because a reused view may carry the other setting.
	        if(holder.aw_state!=0) {
	        	TextPaint tp = holder.title.getPaint();
	        	tp.setFakeBoldText(false);
	        } else {
	        	holder.title.getPaint().setFakeBoldText(true);
	        }
	        if(holder.strPass==null || holder.strPass.trim().length()<=0) {
	        	holder.pass.setVisibility(View.INVISIBLE);
	        }  else {
	        	holder.pass.setVisibility(View.VISIBLE);
	        }
	
	        return convertView;
	    }
	}
	
	/**
	 * Holds both the row's display data (strings, icon resource, aw_state, source JSON) and the
	 * views it was last bound to; aw_state starts at -2 until a load sets it.
	 */
	public final class ViewHolder extends ItemHolder {
		public ImageView img;
		public TextView title;
		public ImageView pass;
		public TextView type;
		public TextView intime;
		public Bitmap picture=null;
		public boolean state=false;
		public String strTitle=null;
		public String strType = null;
		public String strPass = null;
		public String strTime = null;
		public int resPicture = 0;
		public int aw_state = -2;
		public JSONObject answer = null;
	}
	
	// open the answer page of the selected item
	public void changeTo(int index) {
		if(mData==null) return;
		if(index<0 || index>= mData.size()) {
			Toast.makeText(this, "position out of bound " + index, Toast.LENGTH_LONG).show();
			return;
		}
		int aw_id = 0;
		ViewHolder holder = mData.get(index);
		JSONObject answer = holder.answer;
		if(answer==null) {
			C.showToast(this, "点击数据错误");
			return;
		}
		try {
			aw_id = answer.getInt("aw_id");
		} catch(JSONException e) {
			C.showToast(this, "点击数据错误");
			return;
		}
		
		Intent intent = null;
	    intent = new Intent(this,exam_answer_page_activity.class);
	    intent.putExtra("aw_id", aw_id);
   	    startActivityForResult(intent, RESULT_ANSWER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results carrying data are handled; resultCode is not checked. A result from the
		// answer page just reloads with the current filters.
		if (RESULT_ANSWER == requestCode && data != null) {
			getData();
		} else if(RESULT_FILTER==requestCode && data!=null){
			String type = data.getStringExtra("subtype");
    	    String filters = data.getStringExtra("filters");
    	    mUserid = data.getStringExtra("userid");
    	    // A missing state extra gives -1, so the list then shows all states.
    	    mState = data.getIntExtra("state",-1);
    	    // When both subtype and filters are blank, both filters are cleared. Otherwise the
    	    // subtype is kept, and the filters string is parsed as a JSON array, with blank or
    	    // unparsable text leaving no chapter filter.
    	    if(type.trim().length()==0 && filters.trim().length()==0) {
    	    	mSubtype = null;
    	    	mFilters =null;
    	    } else {
    	    	mSubtype = type;
       	    if(filters==null || filters.trim().length()==0){
       	    		mFilters = null;
       	    	}else{
       	    		try {
						mFilters = new JSONArray(filters);
					} catch (JSONException e) {
						e.printStackTrace();
						mFilters = null;
					}
       	    	}
    	    }
      	    // The chosen subtype and raw filters string are also written to ViewerPreferences.
      	    vp.setSubtype(mSubtype);
       	    vp.addFilter(mSubtype, filters);
      	    getData();
		} else if(1092==requestCode && data!=null){
			// rtn 1 resets to the starting view, 2 opens the filter page under RESULT_FILTER, 3
			// opens the paper shelf, and any other value does nothing.
			int rtn = data.getIntExtra("rtn", -1);
			if(rtn==1){
				if(pd==null){
			  		  pd=CustomProgressDialog.createDialog(this);
			  		  pd.show();
			  		}
				mState = 1;
				mSubtype="";
				mUserid=null;
				mFilters = null;
				getData();   
			}else if(rtn==2){
				Intent i = new Intent(this,exam_filter_answer_list_activity.class);
				i.putExtra("rtnCode", RESULT_FILTER);
				startActivityForResult(i,RESULT_FILTER); 
			}else if(rtn==3){
				Intent i = new Intent(this,exam_paper_shelf_activity.class);
				startActivity(i); 
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
