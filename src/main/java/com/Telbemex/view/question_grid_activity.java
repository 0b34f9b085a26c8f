/*
 * Shows an exam preview as a grid of numbered question cells and, when one is tapped, returns that
 * question's id and index to the caller with result code 1013 and closes. onPostCreate shows a
 * progress dialog and starts a background thread that reads the shared Constant.questions array
 * and builds one ViewHolder per entry. The thread posts that list through mHandler, which installs
 * it as mData on the UI thread, dismisses the dialog and refreshes the adapter. The "aw_state"
 * extra decides how each cell's state is derived, and MyAdapter colors each cell from that state.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class question_grid_activity extends BaseActivity {
	private GridView myListView;
	/**
	 * Stays null until MSG_MEMBER_READY is handled, so getCount returns 0 and changeTo ignores
	 * taps until then.
	 */
	private ArrayList<ViewHolder> mData = null;
	private JSONArray mClassMembers = null;// 班级成员
	private JSONArray mClassList = null;
	private MyAdapter mAdapter = null;
	public ProgressDialog pd;
	private final int MSG_MEMBER_READY = 12001;// 班级成员准备好了
	private final int MSG_MEMBER_PICTURE_READY = 12002;// 班级成员头像准备好了
	private final int MSG_MEMBER_ERROR = 12000;// 班级成员不能取得
	/**
	 * Result code passed to setResult, so the caller can tell a chosen question from a plain back
	 * press.
	 */
	private final int RESULT_QUESTION = 1013;// 回传成员的内容状态
	 /**
	  * 0 previews an unsubmitted exam (answered or not); any other value treats every question as
	  * graded.
	  */
	 int aw_state=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_preview_grid);
		initHead();
		if (btn_leftTop != null)
			btn_leftTop.setVisibility(View.VISIBLE);
		if (btn_rightTop != null)
			btn_rightTop.setVisibility(View.INVISIBLE);

		if (tv_head != null)
			tv_head.setText("考题预览");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		 // Read in onCreate, before getData starts its thread in onPostCreate, so the thread sees
		 // the final value.
		 aw_state = getIntent().getIntExtra("aw_state", 0);  

		myListView = (GridView) findViewById(R.id.gridview);
		mAdapter = new MyAdapter(this);

		myListView.setAdapter(mAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					changeTo(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (pd == null) {
			// Dismissed and set back to null by mHandler on both success and error.
			pd = ProgressDialog.show(this, "", "加载问题信息", true);
		}
		getData();
	}

	private void getData() {
		new Thread() {
			@SuppressLint("NewApi")
			public void run() {
				// Each element is read with getString and parsed again, so an element may be
				// stored either as JSON text or as a JSONObject.
				mClassList = Constant.questions;
				// Built locally and handed over only through the handler, so the adapter never
				// sees a half-filled list.
				final ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
				try {

					// 预览考试没有提交的试题状态
					if( aw_state==0){
						for (int k = 0; k < mClassList.length(); k++) {
							String str_class_item = mClassList.getString(k);
							JSONObject json = new JSONObject(str_class_item);
							ViewHolder h = new ViewHolder();							
							// A missing qt_id throws JSONException, which abandons the whole list
							// and sends MSG_MEMBER_ERROR instead.
							h.id = json.getInt("qt_id");
							// Title is 1-based for display, while no keeps the 0-based index;
							// entry k=3 shows "4" and returns no 3.
							h.strTitle = String.valueOf(k + 1);
							h.no = k;
							String strAnswerPre=null;
							// A missing or unreadable qt_answer is swallowed and leaves null,
							// which counts as unanswered (state 0).
							try {
								 strAnswerPre=json.getString("qt_answer");
							}catch (Exception e) {}
							 if (strAnswerPre==null||strAnswerPre.isEmpty()){
								h.state =0; 
							}else{
								//已经作答的答案
								h.state =1; 
							}
							data.add(h);							
						}
					}else {
					// 预览考试提交的试题状态
					for (int k = 0; k < mClassList.length(); k++) {
						String str_class_item = mClassList.getString(k);
						JSONObject json = new JSONObject(str_class_item);
						ViewHolder h = new ViewHolder();
						
						h.id = json.getInt("qt_id");
						if(h.id==14602){
							System.out.println("");
						}
						h.strTitle = String.valueOf(k + 1);
						h.no = k;
						
						// Missing scores default to 0, so qt_score 5 with no qt_answer_score gives
						// correct 0, while both missing gives 0 == 0 and correct 1.
						int score=0;
						try {
							score=json.getInt("qt_score");
						}catch (Exception e) {
						}
						int answer_score=0;
						try {
							answer_score=json.getInt("qt_answer_score");
						}catch (Exception e) {
						}
						
						h.state =2;
						// 答案正确
						if(score==answer_score){
							h.correct =1;							 
						}
						// 答案错误
						else {
							h.correct =0; 
						}
						data.add(h);
					}
					}
					// mHandler belongs to the main thread, so handleMessage runs there and can
					// touch mData and the views.
					mHandler.obtainMessage(MSG_MEMBER_READY, data).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_MEMBER_ERROR);
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case MSG_MEMBER_ERROR:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				C.showToast(question_grid_activity.this,
						"获取班级信息错误");
				break;
			case MSG_MEMBER_READY:
				// Replaces the whole list at once; the adapter then reads it on the next refresh.
				mData = (ArrayList<ViewHolder>) msg.obj;
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_MEMBER_PICTURE_READY:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Maps a grid position to its holder; an out-of-range position shows a toast instead of
	 * returning a result.
	 */
	public void changeTo(int position) throws JSONException {
		if (mData == null)
			return;
		if (position < 0 || position >= mData.size()) {
			Toast.makeText(this, "超出范围 " + position, Toast.LENGTH_LONG).show();
			return;
		}
		ViewHolder h = mData.get(position);
		if (h == null) {
			Toast.makeText(this, "数据无效", Toast.LENGTH_LONG).show();
			return;
		}

		Intent data = new Intent();
		data.putExtra("id", h.id);

		data.putExtra("no", h.no);
		// setResult must come before finish for the caller to receive id and no.
		setResult(RESULT_QUESTION, data);
		finish();
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (mData != null ? mData.size() : 0);
		}

		@Override
		public ViewHolder getItem(int i) {
			return (mData != null ? mData.get(i) : null);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0; item clicks rely on position, not this id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only reached when getCount is above 0, which means mData is already set.
			ViewHolder h = mData.get(position);
			if(h.id==14602){
				System.out.println("");
			}
			View v = h.v;
			// Both branches look up the same views and apply the same color rules; the only
			// difference is that a fresh view is inflated when none is recycled.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_question_status,
						null);

				h.tv_item = (TextView) convertView.findViewById(R.id.tv_item);
				h.ll_item = (LinearLayout) convertView
						.findViewById(R.id.ll_item);

				h.tv_item.setText(h.strTitle);	
				// Graded and correct: black text on green; graded and wrong: red text on grey
				// inside white; answered: green; unanswered: white inside grey.
				if (h.state >= 2) {
					if (h.correct == 1) {
						// 答案正确
						h.tv_item.setTextColor(Color.parseColor("#000000"));
						h.tv_item.setBackgroundColor(Color.parseColor("#8BC53F"));
						h.ll_item.setBackgroundColor(Color.parseColor("#8BC53F"));
					}
					else {
						
						h.tv_item.setTextColor(Color.parseColor("#FF0000"));
						h.ll_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
						h.tv_item.setBackgroundColor(Color.parseColor("#dadada"));
					}
				}else if (h.state == 1 ) {
					// 做过的题
					h.tv_item.setBackgroundColor(Color.parseColor("#8BC53F"));
					h.ll_item.setBackgroundColor(Color.parseColor("#8BC53F"));
				}  else {
					h.tv_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
					h.ll_item.setBackgroundColor(Color.parseColor("#dadada"));
				}

			} else {


				h.tv_item = (TextView) convertView.findViewById(R.id.tv_item);
				h.ll_item = (LinearLayout) convertView
						.findViewById(R.id.ll_item);

				h.tv_item.setText(h.strTitle);

				if (h.state >= 2) {
					if (h.correct == 1) {
						// 答案正确
						h.tv_item.setTextColor(Color.parseColor("#000000"));
						h.tv_item.setBackgroundColor(Color.parseColor("#8BC53F"));
						h.ll_item.setBackgroundColor(Color.parseColor("#8BC53F"));
					}
					else {
						
						h.tv_item.setTextColor(Color.parseColor("#FF0000"));
						h.ll_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
						h.tv_item.setBackgroundColor(Color.parseColor("#dadada"));
					}
				} else if (h.state == 1 ) {
					// 做过的题
					h.tv_item.setBackgroundColor(Color.parseColor("#8BC53F"));
					h.ll_item.setBackgroundColor(Color.parseColor("#8BC53F"));
				}  else {
					h.tv_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
					h.ll_item.setBackgroundColor(Color.parseColor("#dadada"));
				}
			}
			// Records the view this question was last drawn into.
			h.v = convertView;
			return convertView;
		}
	}

	/**
	 * One per question, holding its display data plus references to the views it was last bound
	 * to.
	 */
	public final class ViewHolder extends ItemHolder {
		public String strTitle;
		public TextView tv_item;
		public LinearLayout ll_item; 
		/**
		 * state 2 is only set when aw_state is nonzero, and then for every question.
		 */
		public int state = 0;						// 0 - 没有答案  1-已答  2-已批  
		/**
		 * Meaningful only when state is 2; 1 means qt_score equals qt_answer_score.
		 */
		public int correct = 0;						// 正确与否
		public int id=0;
		/**
		 * 0-based position in Constant.questions, returned to the caller as "no".
		 */
		public int no=0;
		public View v = null;
	}
}
