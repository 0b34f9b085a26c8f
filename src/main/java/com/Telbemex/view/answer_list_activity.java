/*
 * Shows a list of answer records (homework) that AnswerList supplies as JSON, optionally filtered
 * by one answer state, and opens the chosen record. getData and refreshData each build ViewHolder
 * rows on a worker thread, store them in mData and post a code to mHandler. On the UI thread the
 * handler copies mData into MyAdapter, shows a toast for the empty or failed cases, dismisses the
 * shared progress dialog pd and ends a pull-to-refresh. Tapping a row starts answer_page_activity,
 * and the header button starts filter_answer_list_activity. onActivityResult handles both results
 * and reloads through getData.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.Answer;
import com.Telbemex.data.AnswerList;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业列表
 */
public class answer_list_activity extends BaseActivity {

	/**
	 * 自定义的列表视图
	 */
	private MyListView myListView;

	/**
	 * 保存数据，更新到 adapter 中
	 */
	private ArrayList<ViewHolder> mData = null;

	/**
	 * 适配器
	 */
	private MyAdapter mAdapter = null;

	/**
	 * 进度条显示
	 */
	public CustomProgressDialog pd;
	
	/**
	 * Filter on aw_state: -1 keeps every item, and any other value keeps only items whose aw_state
	 * equals it. mRefreshing is true only while a pull-to-refresh waits for the handler.
	 */
	private int mState=-1;
	private boolean mRefreshing = false;

	/**
	 * Titles exist for -1 to 3 only; any other mState, such as -2 or 4, gives an empty title.
	 */
	public String getHeadTitle(){
		String title="";
		if(mState==-1){
			title="作业列表[全部]";
		}else if(mState==0){
			title="作业列表[未完成]";
		}else if(mState==2){
			title="作业列表[已批阅]";
		}else if(mState==1){
			title="作业列表[已提交]";
		}else if(mState==3){
			title="作业列表[已封存]";
		}
		return title;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On first start onPostCreate has already run getData, so two loads run at once. Each sets
		// mData whole; whichever posts 21001 last decides the list shown.
		refreshData();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.answer_list);
		initHead();
		if (btn_leftTop != null)
			btn_leftTop.setVisibility(View.INVISIBLE);
		vp = new ViewerPreferences(answer_list_activity.this);
		// The stored scope sets the filter before onPostCreate runs the first load, so the first
		// list is already filtered.
		mState=vp.getAnswerListScope();
		if( tv_head != null)
			tv_head.setText(getHeadTitle());
		if (btn_rightTop != null) {
			btn_rightTop.setVisibility(View.VISIBLE);
			btn_rightTop.setText("显示更多");
			btn_rightTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(answer_list_activity.this,filter_answer_list_activity.class);
					// The filter screen gets the current state; its answer comes back in
					// onActivityResult under RESULT_FILTER.
					intent.putExtra("state", mState);
					startActivityForResult(intent, RESULT_FILTER);
				}
			});
		}
		
		myListView = (MyListView) findViewById(R.id.my_listview);
		// 添加 adapter
		mAdapter = new MyAdapter(getApplicationContext());
		myListView.setAdapter(mAdapter);
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A dialog already shown by a running load is reused. The handler dismisses it and
				// sets pd back to null.
				if (pd == null) {
					pd = CustomProgressDialog.createDialog(answer_list_activity.this);
					pd.show();
				}
				// Set before the load starts. The handler clears it and collapses the list header
				// after the next message it handles, from whichever load sent it.
				mRefreshing = true;
				refreshData();
			}
		});
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The click position is shifted down by one before indexing mData. changeTo
                // rejects results outside 0 to size-1, so position 0 gives -1 and a toast.
                changeTo(position-1);
            }
        });
		
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, //长按
                    int position, long id) {
                // A long press only shows the shifted index and consumes the event.
                Toast.makeText(getApplicationContext(),
                        (position-1) + " clicked ", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getData();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events, back included, go through the default dispatch to the activity and its views.
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Loads through AnswerList.getAnswerList. A null or empty array posts 21002. Any JSON error,
	 * such as a missing required key in one item, drops the whole list and posts 21003.
	 */
	private void getData() {// 获取数据
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(answer_list_activity.this);
			pd.show();
		}
		new Thread() {
			@Override
			public void run() {
				JSONArray answers = AnswerList.getAnswerList(answer_list_activity.this);
				try {
					if (answers == null || answers.length() <= 0)
					{// 没有 获取到数据
						mHandler.sendEmptyMessage(21002);
						return;
					}
					ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
					for (int i = 0; i < answers.length(); i++) {
						JSONObject item = answers.getJSONObject(i);
						// aw_state is required; a missing or non-int value throws to the outer
						// catch.
						int state = item.getInt("aw_state");
						// Example: with mState 2 only items with aw_state 2 are kept; with -1 all
						// are kept, negative states included.
						if(mState!=-1){
							if(state!=mState){
								continue;
							}
						}
						ViewHolder hold = new ViewHolder();
						hold.strTitle = item.getString("pp_title");
						hold.strTime = item.getString("exam_createtime");
						// A missing or blank exam_password leaves strPass empty, which getView
						// shows as no lock.
						try{
							String pass = item.getString("exam_password");
							if(pass.trim().length() == 0)//没有密码
							{
								hold.strPass = "";
							}else{
								hold.strPass = "密";
							}
						}catch(Exception e){
							hold.strPass = "";
						}
						hold.aw_state = state;
						// Negative states count as submitting; states above 3 fall to the unknown
						// text and the warning icon.
						if (state == 0) {
							hold.strType = item.getString("pp_subtype") + "; " + "未提交";
							hold.resPicture = R.drawable.aw_new1;
						} else if (state < 0) {
							hold.strType = item.getString("pp_subtype") + "; " + "提交中";
							hold.resPicture = R.drawable.aw_new1;
						} else if (state == 1) {
							hold.strType = item.getString("pp_subtype") + "; " + "已提交";
							hold.resPicture = R.drawable.aw_commit1;
						} else if (state == 2) {
							hold.strType = item.getString("pp_subtype") + "; " + "已批阅";
							hold.resPicture = R.drawable.aw_check1;
						} else if (state == 3) {// 作业本已入库
							hold.strType = item.getString("pp_subtype") + "; " + "已入库";
							hold.resPicture = R.drawable.aw_check1;
						}
						else {
							hold.strType = item.getString("pp_subtype") + "; " + "未知";
							hold.resPicture = R.drawable.warning4;
						}
						// aw_length is optional and defaults to 0. Example: subtype X, state 1,
						// length 120 gives "X; 已提交;用时:120秒".
						int aw_length = 0;
						try{
							aw_length = item.getInt("aw_length");
						}catch(JSONException e){							
						}
						hold.strType = hold.strType + ";用时:"+aw_length+"秒";
						hold.answer = item;
						data.add(hold);
					}
					// The field gets a new list only after it is fully built, so the UI thread
					// never sees a half-filled list.
					mData = data;
					mHandler.sendEmptyMessage(21001);

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);// 读取列表错误
				}
			}
		}.start();
	}
	/**
	 * Same parsing as getData but reads AnswerList.refreshAnswerList. It opens no dialog itself,
	 * so pd is shown only when onRefresh created one. Its lock mark and separators differ, but
	 * getView tests strPass only for blankness.
	 */
	private void refreshData() {// 刷新数据
		new Thread() {
			@Override
			public void run() {
				JSONArray answers = AnswerList.refreshAnswerList(answer_list_activity.this);
				try {
					if (answers == null || answers.length() <= 0)
					{// 没有 获取到数据
						mHandler.sendEmptyMessage(21002);
						return;
					}
					ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
					for (int i = 0; i < answers.length(); i++) {
						JSONObject item = answers.getJSONObject(i);
						int state = item.getInt("aw_state");
						if(mState!=-1){
							if(state!=mState){
								continue;
							}
						}
						ViewHolder hold = new ViewHolder();
						hold.strTitle = item.getString("pp_title");
						hold.strTime = item.getString("exam_createtime");
						try{
								String pass = item.getString("exam_password");
								if(pass.trim().length() == 0)//没有密码
								{
									hold.strPass = "";
								}else{
									hold.strPass = "凭密";
								}
							}catch(Exception e){
								hold.strPass = "";
							}
						hold.aw_state = state;
						if (state == 0) {
							hold.strType = item.getString("pp_subtype") + ";" + "未提交";
							hold.resPicture = R.drawable.aw_new1;
						} else if (state < 0) {
							hold.strType = item.getString("pp_subtype") + ";" + "提交中";
							hold.resPicture = R.drawable.aw_new1;
						} else if (state == 1) {
							hold.strType = item.getString("pp_subtype") + ";" + "已提交";
							hold.resPicture = R.drawable.aw_commit1;
						} else if (state == 2) {
							hold.strType = item.getString("pp_subtype") + ";" + "已批阅";
							hold.resPicture = R.drawable.aw_check1;
						} else if (state == 3) {// 作业本已入库
							hold.strType = item.getString("pp_subtype") + ";" + "已入库";
							hold.resPicture = R.drawable.aw_check1;
						}
						else {
							hold.strType = item.getString("pp_subtype") + ";" + "未知";
							hold.resPicture = R.drawable.warning4;
						}
						int aw_length = 0;
						try{
							aw_length = item.getInt("aw_length");
						}catch(JSONException e){							
						}
						hold.strType = hold.strType + ";用时:"+aw_length+"秒";
						hold.answer = item;
						data.add(hold);
					}
					mData = data;
					mHandler.sendEmptyMessage(21001);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);// 读取列表错误
				}
			}
		}.start();
	}

	/**
	 * Holds both the strings and icon computed on the worker thread and the row views bound in
	 * getView; aw_state starts at -2 until a load sets it.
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
		public String strPass = null; // 是否有密码,有密码就显示 锁子标记
		public String strTime = null;
		public int resPicture = 0;// 图标
		public int aw_state = -2;// 小于 0 是无状态
		public JSONObject answer = null;// 该问中包含的信息
	}

	class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private ArrayList<ViewHolder> mInData;

		MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Always builds a new list, filled through Constant.arraycopy. Null or empty input leaves
		 * it empty, so getCount returns 0. A later replacement of mData does not reach the adapter
		 * until the next 21001.
		 */
		public void setData(ArrayList<ViewHolder> data) {
			mInData = new ArrayList<ViewHolder>();
			if (data == null || data.size() == 0)
				return;
			Constant.arraycopy(data, 0, mInData, 0, data.size());
		}

		@Override
		public int getCount() {
			return mInData != null ? mInData.size() : 0;
		}

		@Override
		public ViewHolder getItem(int index) {
			return mInData != null ? mInData.get(index) : null;
		}

		/**
		 * Every row reports id 0.
		 */
		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			// The holder comes from the data, not from the view tag. Its view references are
			// looked up again on every call, so a recycled convertView is rebound to this row's
			// holder.
			ViewHolder holder = mInData.get(index);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.answer_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.type = (TextView) convertView.findViewById(R.id.txtType);
				holder.pass = (ImageView) convertView.findViewById(R.id.lock);
				holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);
				holder.picture = null;
				convertView.setTag(holder);
			} else {
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.pass = (ImageView) convertView.findViewById(R.id.lock);
				holder.type = (TextView) convertView.findViewById(R.id.txtType);
				holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);
			}
			holder.title.setText(holder.strTitle);
			holder.intime.setText(holder.strTime);
			holder.type.setText(holder.strType);
				holder.img.setImageResource(holder.resPicture);
			// Bold marks state 0 (not submitted). It is reset in the else branch because a
			// recycled row keeps the previous row's paint.
			if (holder.aw_state == 0 ) {
				holder.title.getPaint().setFakeBoldText(true);
			}else{
				TextPaint tp = holder.title.getPaint();
				tp.setFakeBoldText(false);  
			}
			// The lock is visible for any non-blank mark, so both "密" and "凭密" show it.
			if(holder.strPass == null || holder.strPass.trim().length() <= 0)//没有密码
			{
				holder.pass.setVisibility(View.INVISIBLE);
			}else{
				holder.pass.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/****************************************************************
	 * 
	 * 消息处理
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are handled only when the current thread is not interrupted; otherwise the
			// dialog and the refresh header stay as they are.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Shows the list a load has just stored in mData, then closes the dialog.
				case 21001:
					// 更新界面
					if (mAdapter != null) {
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();// 重新绘制界面
					}
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case 21002:
					C.showToast(answer_list_activity.this,
							"没有新消息");
					// 取消显示进度条
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case 21009:
					C.showToast(answer_list_activity.this, "更新答题列表错误");
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case 21003:	
					C.showToast(answer_list_activity.this,
							"没有联网");
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case 21008:
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					C.showToast(answer_list_activity.this,	"刷新显示");
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				default:
					break;
				}
				// Runs after every handled code, known or not, so a refresh ends even when the
				// load found nothing or failed.
				if (mRefreshing && myListView != null) {
					mRefreshing = false;
					myListView.onRefreshComplete();// 收起滚动条
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Each value is both the request code sent and the result code onActivityResult requires.
	 */
	private final int RESULT_ANSWER = 1009;
	private final int RESULT_FILTER = 1008;
	ViewerPreferences vp = null;
	/**
	 * Indexes mData directly, expecting the same order as the adapter rows. The record needs int
	 * aw_id and pp_type; if either is missing it shows a toast and starts nothing.
	 */
	public void changeTo(int aIndex) {
		if (mData == null) {
			return;
		}
		if (aIndex < 0 || aIndex >= mData.size()) {
			Toast.makeText(this, "position out of bound " + aIndex, Toast.LENGTH_LONG).show();
			return;
		}
		ViewHolder hold = mData.get(aIndex);
		JSONObject answer = hold.answer;
		if (answer == null) {
			C.showToast(answer_list_activity.this, "点击数据错误");
			return;
		}
		int id, pp_type;
		try {
			id = answer.getInt("aw_id");
			pp_type = answer.getInt("pp_type");
		} catch (JSONException e) {
			C.showToast(answer_list_activity.this, "点击数据错误");
			return;
		}
		Intent intent = new Intent(answer_list_activity.this, answer_page_activity.class);
		intent.putExtra("aw_id", id);
		intent.putExtra("pp_type", pp_type);
		startActivityForResult(intent, RESULT_ANSWER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 作业完成
		if (RESULT_ANSWER == requestCode && resultCode == RESULT_ANSWER && data != null) {
			int aw_id = data.getIntExtra("aw_id", -1);
			if (aw_id < 0) {
				return;
			}
			String starttime = data.getStringExtra("aw_starttime");
			int aw_length = data.getIntExtra("aw_length", 0);
			// Missing extras default to a null start time, a length of 0 and state 0.
			int aw_state = data.getIntExtra("aw_state", 0);
					

			Answer answer = new Answer();
			answer.setAw_starttime(starttime);
			answer.setAw_length(aw_length);
			answer.setAw_state(aw_state);
			// Writes the new start time, length and state into the stored record first, so the
			// getData that follows parses the updated entry.
			AnswerList.setAnswerDoingStateById(getApplicationContext(), aw_id, answer);// 改变某个答题信息
			getData();

		}
		// 作业过滤
		if (RESULT_FILTER == requestCode && resultCode == RESULT_FILTER && data != null) {
			// A result without a state extra resets the filter to -1 (all). The title is updated
			// before the reload.
			mState = data.getIntExtra("state",-1);
			if(tv_head != null){
				tv_head.setText(getHeadTitle());
			}
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
