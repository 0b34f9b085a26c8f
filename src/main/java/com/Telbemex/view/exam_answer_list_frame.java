/*
 * Shows exam answer sheets in a pull-to-refresh list, filtered by state, course subtype, chapter
 * attributes and a user id. getData and refreshData read a JSON array from ExamAnswerList, turn
 * the matching entries into ViewHolder rows stored in mData, and post a message code to mHandler.
 * On the handler's thread, a success code copies those rows into MyAdapter, updates the title and
 * dismisses the progress dialog pd. The filter fields mState, mSubtype, mUserid and mFilters are
 * read by the worker thread, so each handler sets them first and only then starts a load.
 * onActivityResult handles the top menu, the filter screen and the answer page, changing filters
 * and reloading.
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

import com.Telbemex.MainFrame;
import com.Telbemex.R;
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

/**
 * setUserVisibleHint casts the host activity to MainFrame, so this fragment expects to be attached
 * to that activity.
 */
public class exam_answer_list_frame extends Fragment {
	protected Button btn_leftTop,btn_rightTop;
	protected TextView tv_head;
	
	/**
	 * Pull-to-refresh list whose header row takes adapter position 0, so item clicks subtract one
	 * before indexing MyAdapter.
	 */
	private MyListView myListView;
	private Button btn_leftBottom, btn_rightBottom;
	private TextView tvDesc;
	
	/**
	 * Written by the load thread and read on the handler's thread when code 21001 arrives; each
	 * load assigns a fresh list rather than changing the old one.
	 */
	private ArrayList<ViewHolder> mData=null;
	private MyAdapter mAdapter=null;

	// -1:全部, 0:未完成, 1:待批阅, 2:已批阅, 3:已封存
	private int mState = 1;
	/**
	 * Request code for the answer page; onActivityResult reloads the list when that page returns
	 * an intent.
	 */
	private final int RESULT_ANSWER = 1009;
	/**
	 * Request code for the filter screen; it is also sent to that screen as the "rtnCode" extra.
	 */
	private final int RESULT_FILTER = 9006;
	
	/**
	 * A null or blank value turns off both the subtype check and the chapter check (isSelect) in
	 * the load loop.
	 */
	private String mSubtype = null;
	/**
	 * Matched as a trimmed substring of each entry's aw_userid; null or blank means no user
	 * filter.
	 */
	private String mUserid = null;
	
	/**
	 * Array of objects with "attrname" and "attrvalue" keys, read only by isSelect; null means
	 * every chapter passes.
	 */
	private JSONArray mFilters = null;
	
	ViewerPreferences vp = null;
	
	/**
	 * Created only when null, so at most one dialog is shown at a time; each mHandler branch
	 * dismisses it and sets it back to null.
	 */
	public CustomProgressDialog pd=null;
	
	/**
	 * Needs mView, so it only works after onCreateView has inflated the layout.
	 */
	protected void initHead() {
		btn_leftTop = (Button) mView.findViewById(R.id.btn_leftTop);
		btn_rightTop = (Button) mView.findViewById(R.id.btn_rightTop);
		tv_head = (TextView) mView.findViewById(R.id.tv_head);
	}
	/**
	 * Builds the title from mState, and adds a course prefix only when mSubtype has non-blank
	 * text. An mState outside -1..3 gives an empty state part; for example mState 2 with mSubtype
	 * "5" gives the course prefix, "5", a dash, then the title for state 2.
	 */
	public String getHeadTitle(){
		String title="";
		if (mState == -1){
			title = "作业[全部]";
		}else if(mState == 1){
			title = "作业[待批阅]";
		}else if(mState == 2){
			title = "作业[已批阅]";
		}else if (mState == 0){
			title = "作业[未完成]";
		}else if (mState == 3){
			title = "作业[已封存]";
		}
		if (mSubtype != null && mSubtype.trim().length() > 0){
			title = "课程" + mSubtype+"-"+title;
		}
		return title;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Set in onCreateView and used by initHead and onActivityCreated to find child views.
	 */
	private View mView=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.exam_answer_list, container, false);
		return mView;
	}
	/**
	 * Cleared in onDetach; callbacks and the load thread check it so that no work starts once the
	 * fragment is detached.
	 */
	private Activity mActivity=null;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	@Override
	public void onDetach() {
		// Any open dialog is closed here, because mHandler ignores messages once mActivity is null
		// and so would never dismiss it.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		mActivity = null;
		super.onDetach();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Filters are reset to state 1 with no subtype, user or chapter filter, so every
		// re-creation starts from the list waiting for review.
		initHead();
		if (btn_leftTop != null) {
			btn_leftTop.setVisibility(View.INVISIBLE);
		}
		mState = 1;
		mSubtype = null;
		mFilters = null;
		if (btn_rightTop != null) {
			btn_rightTop.setVisibility(View.VISIBLE);
			btn_rightTop.setText("显示更多");
			btn_rightTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mActivity != null) {
						Intent it = new Intent(mActivity,
								exam_answer_page_top_menu.class);
						// 1092 is the top-menu request code; onActivityResult reads its "rtn"
						// extra to pick an action.
						startActivityForResult(it, 1092);
					}
				}
			});
		}
		
		btn_leftBottom = (Button) mView.findViewById(R.id.btn_leftBottom);
		btn_rightBottom = (Button) mView.findViewById(R.id.btn_rightBottom);
		tvDesc = (TextView) mView.findViewById(R.id.timerAnswer);
		btn_rightBottom.setText("布置任务");
		btn_rightBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					Intent i = new Intent(mActivity,
							exam_paper_shelf_activity.class);
					startActivity(i);
				}
			}
		});
		btn_leftBottom.setVisibility(View.VISIBLE);
		btn_leftBottom.setText("待批阅");
		btn_leftBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					// An existing dialog is reused so repeated taps do not stack several dialogs.
					if (pd == null) {
						pd = CustomProgressDialog.createDialog(mActivity);
						pd.show();
					}
					mState = 1;
					// An empty subtype acts like null in both the load loop and getHeadTitle.
					mSubtype = "";
					mUserid = null;
					mFilters  = null;
					getData();
				}
			}
		});
		tvDesc.setVisibility(View.INVISIBLE);
		
		//添加下拉刷新事件
		myListView = (MyListView)mView.findViewById(R.id.my_listview);
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The fetch runs inside doInBackground, and onPostExecute then hides the pull-down
				// indicator on the UI thread.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						if(mActivity!=null){
							refreshData();//强制刷新答题列表
						}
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
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if (mActivity != null){
					changeTo(pos-1);// 列表头占第一项
				}
			}
		});
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// A long press only shows the adapter position; it does not open or change
				// anything.
				if (mActivity != null) {
					Toast.makeText(
							mActivity,
							new StringBuilder(String.valueOf(pos-1))
									.append(" clicked ").toString(),
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		// Stores the subtype and filter text chosen on the filter screen.
		vp = new ViewerPreferences(mActivity);

		mAdapter = new MyAdapter(mActivity);
		myListView.setAdapter(mAdapter);
		// The first load shows a dialog unless one already exists; the success, empty and error
		// branches of mHandler close it.
		if(pd==null){
			//显示进度条
			pd= CustomProgressDialog.createDialog(mActivity);
			pd.show();
		}
		getData();
	}
	/**
	 * Returns true when no filters are set or the chapter is blank. Otherwise it returns true only
	 * if some filter whose attrname contains the chapter key has an attrvalue exactly equal to
	 * chapter. An empty mFilters array therefore rejects every non-blank chapter. Entries missing
	 * either key are skipped.
	 */
	private boolean isSelect(String chapter){
		boolean result = false;
		if (mFilters == null){
			result = true;
		}else{
			if (chapter == null || chapter.trim().length() == 0){
				result = true;
			}else{
				for(int i=0; i<mFilters.length(); i++){
					try {
						JSONObject attr = mFilters.getJSONObject(i);
						String attrname = attr.getString("attrname");
						String attrvalue = attr.getString("attrvalue");
						if (attrname.contains("章节")){
							if (attrvalue.equals(chapter)){
								result = true;
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	/**
	 * A Handler built without a Looper uses the looper of the thread that creates it. Its codes
	 * are 21001 rows ready, 21002 empty result, 21003 load error, and 21008/21009 for refresh
	 * success and failure.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				if (mActivity == null) {
					return;
				}
				switch (msg.what) {
				case 21001:// 获取数据成功
					if (pd != null){
						pd.dismiss();
						pd = null;
						Log.d("pd","MSG_LOAD");
					}
					if (mAdapter!=null){
						// setData copies the rows, so the adapter keeps its own list separate from
						// mData.
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();
					}
					if (tv_head != null){
						tv_head.setText(getHeadTitle());
					}
					break;
				case 21002:// 获取数据为空
					C.showToast(mActivity, "没有新消息");
					if (pd != null){
						pd.dismiss();
						pd = null;
						Log.d("pd","MSG_LOAD");
					}
					break;
				case 21003:
					C.showToast(mActivity, "没有联网");
					if (pd != null){
						pd.dismiss();
						pd = null;
						Log.d("pd","MSG_LOAD");
					}
					break;
				case 21008:// 刷新获取数据成功
					if (pd != null){
						pd.dismiss();
						pd = null;
						Log.d("pd","MSG_LOAD");
					}
					
					if (mAdapter!=null){
						mAdapter.notifyDataSetChanged();
					}
					C.showToast(mActivity, "刷新显示");
					break;
				case 21009:// 刷新获取数据错误
					C.showToast(mActivity, "更新答题列表错误");
					if (pd != null){
						pd.dismiss();
						pd = null;
						Log.d("pd","MSG_LOAD");
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Holds its own copy of the rows; getCount is 0 until setData is first called.
	 */
	class MyAdapter extends BaseAdapter {
		private ArrayList <ViewHolder> mInData;
		private LayoutInflater mInflater;
		
		MyAdapter(Context context) {
            mInflater=LayoutInflater.from(context);
        }
		/**
		 * A null argument leaves an empty list; otherwise the full range of data is passed to
		 * Constant.arraycopy to fill the fresh list.
		 */
		public void setData(ArrayList <ViewHolder> data){
			mInData = new ArrayList <ViewHolder>();
			if(data!=null){
				Constant.arraycopy(data, 0, mInData, 0, data.size());
			}
		}
		@Override
		public int getCount() {
			return mInData!=null?mInData.size():0;
		}
		@Override
		public ViewHolder getItem(int index) {
			return mInData!=null?mInData.get(index):null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder comes from the data row, not from the recycled view. The views are
			// therefore looked up again for every call, and the same row object gets the views of
			// whatever convertView it is drawn into.
			ViewHolder holder = mInData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.answer_list_item2, null);

				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);

				holder.type = (TextView) convertView.findViewById(R.id.txtType);
				holder.pass = (ImageView)convertView.findViewById(R.id.lock);
				holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);

				holder.picture = null;
				convertView.setTag(holder);
			} else {
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.pass = (ImageView)convertView.findViewById(R.id.lock);
				holder.type = (TextView) convertView.findViewById(R.id.txtType);
				holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);
			}
			holder.title.setText(holder.strTitle);
			holder.intime.setText(holder.strTime);
			holder.type.setText(holder.strType);

			holder.img.setImageResource(holder.resPicture);
			
			// 未提交的答卷标题加粗
			if (holder.aw_state == 0){
				holder.title.getPaint().setFakeBoldText(true);
			} else {
				// Bold must be cleared explicitly, because a recycled row's TextView keeps the
				// paint flag from the item it showed before.
				TextPaint tp = holder.title.getPaint();
				tp.setFakeBoldText(false);
			}

			// INVISIBLE rather than GONE keeps the lock icon's space, so titles stay aligned
			// whether or not a password is set.
			if (holder.strPass != null && holder.strPass.trim().length() > 0){
				holder.pass.setVisibility(View.VISIBLE);
			}else{
				holder.pass.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mActivity != null) {
			int currIndex = ((MainFrame) mActivity).currIndex;
		}
	}
	/**
	 * Loads on a new thread. An entry is kept when its aw_state equals mState (or mState is -1)
	 * and it passes the subtype, chapter and user checks. A missing required key aborts the whole
	 * load with 21003 and no partial list. An empty or null array sends 21002 and leaves the old
	 * rows shown. A non-empty array where nothing matches still sends 21001 with an empty list,
	 * which clears the view.
	 */
	private void getData() {
		new Thread() {
			@Override
			public void run() {
				// If the fragment is already detached, the thread ends without sending a message.
				if (mActivity != null) {
					JSONArray canswers = ExamAnswerList.getAnswerList(mActivity);

					try {

						if (canswers != null && canswers.length() > 0) {
							ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
							for (int i = 0; i < canswers.length(); i++){
								
								JSONObject answer = canswers.getJSONObject(i);
								
								int aw_state = answer.getInt("aw_state");
								String aw_userid = answer.getString("aw_userid");
								if (mState == -1 || aw_state == mState){
									if(mSubtype != null && mSubtype.trim().length() != 0){
										String pp_subtype = answer.getString("pp_subtype");
										String pp_attr = answer.getString("pp_attr");
										if (!pp_subtype.equals(mSubtype) || !isSelect(pp_attr)){
											continue;
										}
									}
									// The user check is a substring match, so a filter of "12"
									// keeps an aw_userid of "3125" as well as "12".
									if (mUserid == null || mUserid.trim().length() == 0 || aw_userid.contains(mUserid.trim())){
										ViewHolder holder = new ViewHolder();
									
										holder.strTitle = answer.getString("aw_truename") +
										"["+answer.getString("aw_userid")+"]";
										holder.strTime = answer.getString("exam_createtime");
										// A missing or blank exam_password counts as no password,
										// which leaves strPass empty and hides the lock icon.
										try{
											String pp_psw = answer.getString("exam_password");
											if(pp_psw.trim().length() == 0){
												holder.strPass ="";
											}else{
												holder.strPass ="密";
											}
										}catch (Exception ex){
											holder.strPass ="";
										}
										holder.aw_state = aw_state;
										if (aw_state == 0) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "未提交";
											holder.resPicture = R.drawable.aw_new1;
										} else if (aw_state < 0) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "提交中";
											holder.resPicture = R.drawable.aw_new1;
										} else if (aw_state == 1) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "待批阅";
											holder.resPicture = R.drawable.aw_commit1;
										} else if (aw_state == 2) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "已批阅";
											holder.resPicture = R.drawable.aw_check1;
										} else if (aw_state == 3) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "已入库";
											holder.resPicture = R.drawable.aw_check1;
										} else {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "未知";
											holder.resPicture = R.drawable.warning4;
										}
										// aw_length is optional; when absent, the duration suffix
										// reads zero seconds instead of failing the row.
										int aw_length = 0;
										try {
											aw_length = answer.getInt("aw_length");
										} catch (JSONException ex) {
											// 缺省用时为0
										}
										holder.strType += ";用时:" + aw_length + "秒";
										holder.answer = answer;
										data.add(holder);
									}
								}							
							}
							mData = data;
							mHandler.sendEmptyMessage(21001);
							
						} else {
							mHandler.sendEmptyMessage(21002);// 获取数据为空
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(21003);
					}
				}
			}
		}.start();
	}
	/**
	 * Applies the same filtering as getData to the result of refreshAnswerList. run() is called
	 * directly on the Thread object, so the body runs synchronously on the calling AsyncTask
	 * worker, and onRefreshComplete fires only after the fetch and message send finish.
	 */
	private void refreshData() {
		new Thread() {
			@Override
			public void run() {
					JSONArray canswers = ExamAnswerList.refreshAnswerList(mActivity);
					try {
						if (canswers != null && canswers.length() > 0) {
							ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
							for (int i = 0; i < canswers.length(); i++){
								JSONObject answer = canswers.getJSONObject(i);
								
								int aw_state = answer.getInt("aw_state");
								String aw_userid = answer.getString("aw_userid");
								if (mState == -1 || aw_state == mState){
									if(mSubtype != null && mSubtype.trim().length() != 0){
										String pp_subtype = answer.getString("pp_subtype");
										String pp_attr = answer.getString("pp_attr");
										if (!pp_subtype.equals(mSubtype) || !isSelect(pp_attr)){
											continue;
										}
									}
									if (mUserid == null || mUserid.trim().length() == 0 || aw_userid.contains(mUserid.trim())){
										ViewHolder holder = new ViewHolder();
    									holder.strTitle = answer.getString("aw_truename") +
    										"["+answer.getString("aw_userid")+"]";
    									holder.strTime = answer.getString("exam_createtime");
    									try{
    										String pp_psw = answer.getString("exam_password");
    										if(pp_psw.trim().length() == 0){
    											holder.strPass ="";
    										}else{
    											// The password marker text here is longer than the
    											// one getData uses for the same condition.
    											holder.strPass ="凭密";
    										}
    									}catch (Exception ex){
    										holder.strPass ="";
    									}
										holder.aw_state = aw_state;
										if (aw_state == 0) {
											holder.strType = "试卷:"+
    											answer.getString("pp_title") + "; "
													+ "未提交";
											holder.resPicture = R.drawable.aw_new1;
										} else if (aw_state < 0) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "提交中";
											holder.resPicture = R.drawable.aw_new1;
										} else if (aw_state == 1) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "待批阅";
											holder.resPicture = R.drawable.aw_commit1;
										} else if (aw_state == 2) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "已批阅";
											holder.resPicture = R.drawable.aw_check1;
										} else if (aw_state == 3) {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "已入库";
											holder.resPicture = R.drawable.aw_check1;
										} else {
											holder.strType = "试卷:"+
											answer.getString("pp_title") + "; "
													+ "未知";
											holder.resPicture = R.drawable.warning4;
										}
										int aw_length = 0;
										try {
											aw_length = answer.getInt("aw_length");
										} catch (JSONException ex) {
											// 缺省用时为0
										}
										holder.strType += ";用时:" + aw_length + "秒";
										holder.answer = answer;
										data.add(holder);
									}
								}
							}
							mData = data;
							mHandler.sendEmptyMessage(21001);
							
						} else {
							mHandler.sendEmptyMessage(21002);// 获取数据为空
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(21003);
					}
			}
		}.run();
	}

	/**
	 * position indexes the adapter's list, not mData. A header click arrives as -1 and falls into
	 * the out-of-bound toast.
	 */
	public void changeTo(int position) {
		if (mAdapter != null){
			if (position >= 0 && position < mAdapter.getCount()){
				ViewHolder holder = mAdapter.getItem(position);

				JSONObject answer = holder.answer;
				// Rows are built with their source JSON, so a null answer would only come from a
				// holder filled some other way.
				if (answer == null){
					C.showToast(mActivity, "点击数据错误");
					return;
				}
				int aw_id = 0;
				try{
					// Without an aw_id the answer page cannot be opened, so the click ends with a
					// toast.
					aw_id = answer.getInt("aw_id");
				}catch(JSONException ex){
					C.showToast(mActivity, "点击数据错误");
					return;
				}
    			
    			Intent intent = new Intent(mActivity,exam_answer_page_activity.class);
    			intent.putExtra("aw_id", aw_id);
    			// Request code RESULT_ANSWER is matched in onActivityResult, which reloads the list when
    			// the answer page returns an intent.
    			startActivityForResult(intent, RESULT_ANSWER);
			}else{
				Toast.makeText(mActivity,
						"position out of bound " + position, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_ANSWER == requestCode && data != null){
			getData();
		}else if (RESULT_FILTER == requestCode && data != null){
			// 筛选页面返回的条件
			String type = data.getStringExtra("subtype");
			String filters = data.getStringExtra("filters");
			// The user id may be absent, which means no user filter. The state defaults to -1,
			// which shows all states.
			mUserid = data.getStringExtra("userid");
			mState = data.getIntExtra("state", -1);
			// Only when both the subtype and the filter text are blank are both filters cleared. A
			// blank subtype with non-blank filters is stored as is, but the load loop then skips
			// the subtype and chapter checks anyway. Filter text that fails to parse as JSON
			// leaves mFilters null, so every chapter passes.
			if (type.trim().length() == 0 && filters.trim().length() == 0){
				mSubtype = null;
				mFilters = null;
			}else{
				mSubtype = type;
				if (filters != null && filters.trim().length() != 0){
					try {
						mFilters = new JSONArray(filters);
					} catch (JSONException e) {
						e.printStackTrace();
						mFilters = null;
					}
				}else{
					mFilters = null;
				}
			}
			// Saves the chosen subtype and its filter text through ViewerPreferences before
			// reloading.
			vp.setSubtype(mSubtype);
			vp.addFilter(mSubtype, filters);
			getData();
		}else if (1092 == requestCode && data != null){
			// 顶部菜单: 1=待批阅, 2=筛选, 3=布置任务
			int rtn = data.getIntExtra("rtn", -1);
			// rtn 1 repeats the bottom button's action: reset to state 1 with no other filters,
			// then reload with a dialog shown.
			if (rtn == 1){
				if (pd == null) {
					pd = CustomProgressDialog.createDialog(mActivity);
					pd.show();
				}
				mState = 1;
				mSubtype = "";
				mUserid = null;
				mFilters = null;
				getData();
			}else if (rtn == 2){
				Intent i = new Intent(mActivity, exam_filter_answer_list_activity.class);
				// The request code is also passed as an extra; results come back under RESULT_FILTER above.
				i.putExtra("rtnCode", RESULT_FILTER);
				startActivityForResult(i, RESULT_FILTER);
			}else if (rtn == 3){
				Intent i = new Intent(mActivity, exam_paper_shelf_activity.class);
				startActivity(i);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * One instance per list row. It carries the display text built by the load loop, the drawable
	 * id, aw_state for bold titles, and the source JSON that changeTo reads aw_id from. The view
	 * fields are filled in by getView.
	 */
	public final class ViewHolder extends ItemHolder {
		public ImageView img;
		public TextView intime;
		public ImageView pass;
		public TextView title;
		public TextView type;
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
