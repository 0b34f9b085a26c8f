/*
 * Runs one exam answer sheet. It loads the answer whose id comes in the intent on a background
 * thread, may first send the user to a password screen, then shows a cover page and one question
 * per page inside a one-item list. A main-thread handler receives numbered messages from the
 * worker threads with load, image and submit results, and also drives a one-second tick that
 * counts elapsed seconds and submits automatically once the limit is passed. Moving between pages
 * with the buttons or a horizontal swipe writes the on-screen answer back into the page JSON.
 * Closing or submitting stores the elapsed time and start time and returns them to the caller.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.Answer;
import com.Telbemex.data.AnswerList;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.IO;
import com.Telbemex.data.ImagePopup;
import com.Telbemex.data.Question;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 答题activity2 处理带有题考的info 显示，考试时间，分数，限时等
 */
public class answer_details_activity2 extends BaseActivity implements
                                GestureDetector.OnGestureListener {
	/**
	 * Filled by getScreenSize; the height is the basis for paperHeight.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private ListView myListView;
	public ProgressDialog pd;
	/**
	 * Bitmap loaded by the worker thread in playAttach and read by the handler when the image
	 * message arrives.
	 */
	private Bitmap mAttachImage = null;
	private MyAdapter mAdapter = null;
	/**
	 * Loaded on the init worker thread and null until then, so several methods check for null
	 * before using it.
	 */
	Answer mAnswer = null;
	/**
	 * 0 is the cover page and 1..getPageCount() are questions; question N is stored at page index
	 * N-1.
	 */
	private int mPageNum = 0;
	private int mAwid = -1;
	private GestureDetector gd;
	/**
	 * mExamLen is the time limit in seconds, where 0 or less means no limit. mAwLen is the number
	 * of seconds used so far, raised by one on each tick.
	 */
	private long mExamLen = 0, mAwLen = 0;
	private String mStarttime = null;
	private final String TAG = "ANSWER";
	private final char FLING_CLICK = 0;
	private final char FLING_LEFT = 1;
	private final char FLING_RIGHT = 2;
	private char flingState = FLING_CLICK;
	/**
	 * The view of the page now on screen; saveCurrentPage and changePage read the user's input
	 * back from it.
	 */
	private View mConvertView = null;
	/**
	 * Result code returned to the calling screen. RESULT_PASSWORD is used both as the request code
	 * and as the expected result code of the password screen.
	 */
	private final int RESULT_ANSWER = 1009;
	private final int RESULT_PASSWORD = 1010;
	private final int PROGRESS_CHANGED = 1011;//时间变化
	private Button btn_leftBottom = null, btn_rightBottom = null; 
	/**
	 * Local copy of aw_state: 0 means answering, above 0 means submitted, and -1 means an earlier
	 * submit did not finish.
	 */
	private int mState = 0;

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() { // 消息处理
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// 21001 means the answer is ready, 21002 means a password is needed, 21003 means
				// loading failed, 21004 and 21005 are attachment image results, and 21006 and
				// 21007 are submit results.
				switch (msg.what) {
				// A tick scheduled by startTimer, by setTime itself or by the submit-failure
				// branch.
				case PROGRESS_CHANGED: {
					setTime();
					break;
				}
				case 21003: {
					C.showToast(answer_details_activity2.this,
							"加载数据错误");
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				}
				// Sent after a load that needs no password, or after the password screen accepts
				// the entry.
				case 21001: {
					// A state of -1 means an earlier submit stopped halfway, so it is sent again
					// without asking.
					if (mState == -1) {
						C.showToast(answer_details_activity2.this,
								"上次提交未成功，继续提交");
						commit();
					} else if(mState>0){
						C.showToast(answer_details_activity2.this,
								"已经提交，只能阅读不能修改");
					}
					// The list, adapter and timer are created only the first time, so a repeated
					// message only refreshes the page.
					if (myListView == null) {
						myListView = (ListView) findViewById(R.id.my_listview);
						mAdapter = new MyAdapter(answer_details_activity2.this);
						myListView.setAdapter(mAdapter);
						startTimer();
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				}
				case 21002: {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				}
				// When no bitmap came back, there is no break here, so control falls into the next
				// case and shows the open-image error.
				case 21004: { // 获得附件数据结果
					if (mAttachImage != null) {
						ImagePopup.show(answer_details_activity2.this,
								myListView, mAttachImage);
						break;
					}
				}
				case 21005: {
					C.showToast(answer_details_activity2.this,
							"打开图片错误");
					break;
				}
				// The returned extras carry the length, start time and new state, so the caller
				// can update its own list without loading again.
				case 21006: {
					C.showToast(answer_details_activity2.this,
							"提交成功");
					Intent data = new Intent();
					data.putExtra("aw_id", mAwid);
					data.putExtra("aw_len", mAwLen);
					data.putExtra("aw_starttime", mStarttime);
					data.putExtra("aw_state", mAnswer.getAw_state());
					answer_details_activity2.this.setResult(RESULT_ANSWER, data);
					finish();
					break;
				}
				case 21007: {
					C.showToast(answer_details_activity2.this,
							"提交答题错误,请联系管理员");
					// The answer is still open: the clock goes on, so the time limit still holds. A submit
					// made when the time was up is not made again each second.
					if (mState == 0 && !isFinishing() && (mExamLen <= 0 || mAwLen <= mExamLen)) {
						timer = (TextView) findViewById(R.id.timerAnswer);
						mHandler.removeMessages(PROGRESS_CHANGED);
						mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
					}
					break;
				}
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_details);
		// Every touch is passed to this detector in dispatchTouchEvent so that swipes change the
		// page.
		gd = new GestureDetector(this);
		mAwid = getIntent().getIntExtra("aw_id", 0);
		// Without a valid id the screen stays empty, and none of the header or navigation buttons
		// get listeners.
		if (mAwid == 0) {
			C.showToast(this, "传递答题数据错误，无法打开");
		} else {
			initHead();
			getScreenSize();
			if (btn_leftTop != null) {
				btn_leftTop.setText("返回");
				btn_leftTop.setVisibility(View.VISIBLE);
			}
			btn_leftBottom = (Button) findViewById(R.id.btn_leftBottom);
			btn_rightBottom = (Button) findViewById(R.id.btn_rightBottom);
			if (btn_rightTop != null) {
				btn_rightTop.setText("提交");
				btn_rightTop.setVisibility(View.VISIBLE);
				btn_rightTop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commit();
					}
				});
			}
			if (tv_head != null) {
				tv_head.setText("测试");
			}
			btn_leftTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
			btn_leftBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePage(-1);
				}
			});
			btn_rightBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePage(1);
				}
			});
		}
	}

	private int paperHeight;

	/**
	 * Measures the header and bottom bar layouts with an unspecified spec to get their natural
	 * heights, then gives the rest to one page. For example, an 800 px screen with a 60 px header
	 * and a 50 px bar gives 800-60-50-20 = 670.
	 */
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		View headView = getLayoutInflater().inflate(R.layout.head, null);
		View bottomView = getLayoutInflater().inflate(R.layout.nav_answer,null);
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		headView.measure(spec, spec);
		bottomView.measure(spec, spec);
		int headHeight = headView.getMeasuredHeight();
		int bottomHeight = bottomView.getMeasuredHeight();
		paperHeight = screenHeight - headHeight - bottomHeight - 20;
	}

	@Override
	protected void onDestroy() {
		// Removes any pending tick so setTime does not run against a destroyed screen.
		mHandler.removeMessages(PROGRESS_CHANGED);
		super.onDestroy();
	}

	/**
	 * Loading starts here, after the layout from onCreate exists, behind a modal progress dialog
	 * that the handler dismisses.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (pd == null) {
			pd = ProgressDialog.show(this, "", "加载作业", true);
		}
		init();
	}

	/**
	 * Runs once per tick. It does nothing after timer is set to null by commit or close, and
	 * nothing after mState leaves 0.
	 */
	private void setTime() {
		if(timer!=null){
			if (mState == 0) {
				// Reading the state again on each tick picks up a state change from a submit, and
				// that ends the next-tick scheduling below.
				int state = mAnswer.getAw_state();
				mState = state;
				String strState ="未知";
				if(state==0){
					strState="考试中";
				}else if(state==1){
					strState="已提交";
				}else if(state==2){
					strState="已批阅";
				}else if(state==3){
					strState="已入库";
				}else if(state<0){
					strState="提交中";
				}
				// Example: with a limit of 600 s, the tick that raises mAwLen from 600 to 601
				// clears timer and submits instead of showing 601.
				mAwLen++;
				if (mExamLen > 0) {
					if(mAwLen>mExamLen){
						timer = null;
						C.showToast(this,"时间到，考试停止并自动提交");
						commit();
						return;
					}
					timer.setText(strState+",用时" + String.valueOf(mAwLen) + "秒|限"
							+ String.valueOf(mExamLen) + "秒");
					Log.v("timer", "timer:" + mAwLen);
				} else {
					timer.setText(strState+",用时" + String.valueOf(mAwLen) + "秒");
					Log.v("timer", "timer:" + mAwLen);
				}
				// Only an open answer schedules the next tick, which keeps exactly one delayed
				// message chain running.
				if (mState == 0) {
					mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
				}
			}
		}
	}

	/**
	 * The answer is loaded off the main thread, and every outcome is reported to mHandler by a
	 * message code. The password case goes on in onActivityResult.
	 */
	private void init() {
		new Thread() { // 开线程
			@Override
			public void run() {
				try {
					mAnswer = AnswerList.getAnswerById(answer_details_activity2.this,mAwid);
					if (mAnswer == null) {
						mHandler.sendEmptyMessage(21003);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);
					return;
				}
				// These fields are set before the ready message is sent, so startTimer and the
				// adapter see the loaded values.
				mState = mAnswer.getAw_state();
				mExamLen = mAnswer.getExam_length(); //限时
				mAwLen = mAnswer.getAw_length(); //已用时间
				String pass = mAnswer.getExam_password();
				if (pass != null && pass.trim().length() > 0) {
					// The password screen is started from this worker thread. Message 21002 only
					// dismisses the progress dialog, and nothing is shown until the result
					// arrives.
					openPasswordDialog(pass);
					mHandler.sendEmptyMessage(21002);
					return;
				} else {
					mHandler.sendEmptyMessage(21001);
				}
			}
		}.start();
	}

	private void openPasswordDialog(String pass) {
		Intent intent = new Intent(this, answer_password_activity.class);
		intent.putExtra("password", pass);
		startActivityForResult(intent, RESULT_PASSWORD);
	}

	/**
	 * Submits the open answer. The current page is saved on the main thread first, because it
	 * reads views, and then the network work is done on a new thread.
	 */
	private void commit() {
		if (mAnswer.getAw_state() > 0) {
			C.showToast(this, "已提交，无法再次提交");
		} else {
			saveCurrentPage();
			new Thread() { // 开线程
				@Override
				public void run() {
					try {
						// Clearing timer makes the next tick a no-op, so the clock stops while the
						// submit runs.
						timer = null;
						// A zero length is not written, so the stored length stays unchanged in
						// that case.
						if(mAwLen>0){
							mAnswer.setAw_length((int) mAwLen);
						}
						if(mStarttime!=null){
							mAnswer.setAw_starttime(mStarttime);
						}
						boolean rtn = mAnswer.commit();
						if (rtn) {
							// The local list copy is updated only after the server accepts the
							// submit, and then the success message closes the screen.
							AnswerList.setAnswerDoingStateById(answer_details_activity2.this,mAwid,mAnswer);
							mHandler.sendEmptyMessage(21006);
						} else {
							mHandler.sendEmptyMessage(21007);
						}
					} catch (Exception e) {
						mHandler.sendEmptyMessage(21007);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Header text view for the clock. Setting it to null is how the tick is stopped.
	 */
	private TextView timer;

	@SuppressLint("SimpleDateFormat")
	private void startTimer() {
		timer = (TextView) findViewById(R.id.timerAnswer);
		if (mState == 0) {
			mStarttime = mAnswer.getAw_starttime();
			if (mStarttime == null || mStarttime.trim().length() == 0) {
				Date d = new Date();
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The start time is kept as text, for example "2024-01-05 09:30:00" in this
				// pattern, and sent with close and commit.
				mStarttime = s.format(d);
				mAwLen = 0;
			} else {
				mAwLen = mAnswer.getAw_length();
			}
			// The first tick comes one second later, and each later tick is scheduled by setTime.
			mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
		} else {
			// For a submitted or pending answer no tick chain is started here.
			setTime();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = true;
		// The back key only closes directly when nothing is loaded or the answer is not open. An
		// open exam asks for confirmation first, and leaving through close saves progress.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAnswer == null || mAnswer.getAw_state() != 0) {
				close();
			} else {// 正在考试
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if (builder != null) {
					builder.setMessage("正在考试，是否退出本次考试")
							.setIcon(R.drawable.ic_launcher).setTitle("退出")
							.setCancelable(true)
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											close();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		} else {
			// Other keys keep the default handling.
			return super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	/**
	 * While the answer is unloaded the screen simply closes. A submitted paper returns only its id. An open
	 * one first saves the current page, elapsed time and start time locally, then returns them to
	 * the caller.
	 */
	private void close() {
		if(mAnswer!=null){
			Intent data = new Intent();
			if (mState > 0) {
				data.putExtra("aw_id", mAwid);
				setResult(RESULT_ANSWER, data);
				finish();
			} else {
				// Stops the tick before saving, so the saved length is not raised again after this
				// point.
				timer = null;
				saveCurrentPage();
				mAnswer.setAw_length((int) mAwLen);
				if(mStarttime!=null){
					mAnswer.setAw_starttime(mStarttime);
				}
				// Saves the answer locally, so reopening it later resumes from this length and
				// start time.
				mAnswer.save();
				data.putExtra("aw_id", mAwid);
				data.putExtra("aw_len", mAwLen);
				data.putExtra("aw_starttime", mStarttime);
				data.putExtra("aw_state", mAnswer.getAw_state());
				setResult(RESULT_ANSWER, data);
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Writes the user's input on the current question page back into that page's JSON. The cover
	 * page and submitted answers are skipped, and mConvertView must hold the current page's view.
	 */
	private void saveCurrentPage() {
		if (mPageNum != 0) {
			if (mAnswer.getAw_state() == 0) { // 答题未提交状态
				try {
					JSONObject page = mAnswer.getPage(mPageNum - 1);
					// Type 1 is a multiple-choice question. Each checkbox's tag holds an option
					// id, so the stored answer lists ids, not letters. For example, if boxes A and
					// C are checked with tags "17" and "42", the answer becomes "17,42".
					if (page.getInt("qt_type") == 1) {
						String result = "";
						CheckBox options1 = (CheckBox) mConvertView.findViewById(R.id.qt_option1);
						CheckBox options2 = (CheckBox) mConvertView.findViewById(R.id.qt_option2);
						CheckBox options3 = (CheckBox) mConvertView.findViewById(R.id.qt_option3);
						CheckBox options4 = (CheckBox) mConvertView.findViewById(R.id.qt_option4);
						if (options1.isChecked()) {
							result += options1.getTag().toString();
						}
						if (options2.isChecked()) {
							if (result.trim().length() > 0)
								result += ",";
							result += options2.getTag().toString();
						}
						if (options3.isChecked()) {
							if (result.trim().length() > 0)
								result += ",";
							result += options3.getTag().toString();
						}
						if (options4.isChecked()) {
							if (result.trim().length() > 0)
								result += ",";
							result += options4.getTag().toString();
						}
						page.put("qt_answer", result);
					} else {
						EditText et_value = (EditText) mConvertView.findViewById(R.id.qt_answer);
						// Other types store the text typed into the answer field.
						page.put("qt_answer", et_value.getText());
					}
					mAnswer.setPage(mPageNum - 1, page);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fills the cover from the paper-level JSON: course, title, time limit, total score, review
	 * info once the state is 2 or more, and a memo.
	 */
	private void showCover(JSONObject page, View convertView)
			throws JSONException {
		TextView memo = (TextView) convertView.findViewById(R.id.pp_memo);
		TextView type = (TextView) convertView.findViewById(R.id.pp_type);
		TextView title = (TextView) convertView.findViewById(R.id.pp_title);
		TextView exam_length = (TextView) convertView.findViewById(R.id.exam_length);
		TextView pp_score = (TextView) convertView.findViewById(R.id.pp_score);
		TextView pp_check_info = (TextView) convertView.findViewById(R.id.pp_check_info);
	
		String strtype = "所属课程" + page.getString("pp_subtype");
		type.setText(strtype);
		title.setText(page.getString("pp_title"));
		int len = page.getInt("exam_length");
		if(len==0){
			exam_length.setText("不限时");
		}else{
			// exam_length is in seconds and is shown in whole minutes by integer division, so 90
			// shows as 1 minute.
			exam_length.setText("限时" + len/60 + "分");
		}
		pp_score.setText("总分:" + page.getString("pp_score"));
		int aw_state = page.getInt("aw_state");
		if (aw_state >= 2) {
			pp_check_info.setVisibility(View.VISIBLE);
			try {
				pp_check_info.setText(page.getString("pp_check_info"));
			} catch (JSONException e) {
				pp_check_info.setText("已批阅");
			}
		} else {
			pp_check_info.setVisibility(View.INVISIBLE);
		}
		try {
			String mm= page.getString("pp_memo");
			memo.setText(mm);
		} catch (JSONException e) {
			// When the paper has no memo, a summary is built by counting type-1 pages as objective
			// and all other pages as subjective. For example, 10 pages with 6 of type 1 gives 10
			// questions, 6 objective and 4 subjective.
			int sumObj = 0, sumSub = 0;
			int sum = mAnswer.getPageCount();
			for (int i = 1; i <= sum; i++) {
				JSONObject p = mAnswer.getPage(i - 1);
				int qt_type = p.getInt("qt_type");
				if (qt_type == 1) {
					sumObj++;
				} else {
					sumSub++;
				}
			}
			String mm = "总题数:" + sum + "道，客观题" + sumObj + "，主观题"
					+ sumSub;
			memo.setText(mm);
			// The summary is cached in the cover JSON, so later views find pp_memo and skip the
			// count.
			page.put("pp_memo", mm);
		}
	}

	/**
	 * Shows a multiple-choice question with up to four checkbox options. It restores the saved
	 * choices, keeps a live "answered" line in letters, and shows the review text once the state
	 * is 2 or more.
	 */
	private void showObjQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		TextView qt_content = (TextView) convertView.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);
		final TextView qt_answer_display = (TextView) convertView.findViewById(R.id.qt_answer_display);

		qt_content.setText("第" + pageNum + "题:" + page.getString("qt_content"));
		qt_score.setText(page.getString("qt_score") + "分");
		LinearLayout layout_qt_attach = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView
				.findViewById(R.id.imgAttach);
		String qt_attach = page.getString("qt_attach");
		if (qt_attach != null && qt_attach.trim().length() != 0) {
			showAttach(qt_attach, imgAttach, layout_qt_attach);
		} else {
			layout_qt_attach.setVisibility(View.INVISIBLE);
		}
		final CheckBox options1 = (CheckBox) convertView.findViewById(R.id.qt_option1);
		final CheckBox options2 = (CheckBox) convertView.findViewById(R.id.qt_option2);
		final CheckBox options3 = (CheckBox) convertView.findViewById(R.id.qt_option3);
		final CheckBox options4 = (CheckBox) convertView.findViewById(R.id.qt_option4);
		TextView qt_check_info = (TextView) convertView	.findViewById(R.id.qt_check_info);
		final ArrayList<CheckBox> checkboxs = new ArrayList<CheckBox>();
		checkboxs.add(options1);
		checkboxs.add(options2);
		checkboxs.add(options3);
		checkboxs.add(options4);
		// Each of the four listeners rebuilds the letter list from all four boxes in A to D order,
		// so the display does not depend on which box changed.
		options1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String strDisplayAnswer = "";
				if(options1.isChecked()){
					strDisplayAnswer="A";
				}
				if(options2.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="B";
				}
				if(options3.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="C";
				}
				if(options4.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="D";
				}
				if(strDisplayAnswer.trim().length()==0){
					qt_answer_display.setText("未回答");
					qt_answer_display.setTextColor(Color.RED);
				}else{
					qt_answer_display.setText("回答("+strDisplayAnswer+")");
					qt_answer_display.setTextColor(Color.BLACK);
				}
			}
		});
		options2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String strDisplayAnswer = "";
				if(options1.isChecked()){
					strDisplayAnswer="A";
				}
				if(options2.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="B";
				}
				if(options3.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="C";
				}
				if(options4.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="D";
				}
				if(strDisplayAnswer.trim().length()==0){
					qt_answer_display.setText("未回答");
					qt_answer_display.setTextColor(Color.RED);
				}else{
					qt_answer_display.setText("回答("+strDisplayAnswer+")");
					qt_answer_display.setTextColor(Color.BLACK);
				}
			}
		});
		options3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String strDisplayAnswer = "";
				if(options1.isChecked()){
					strDisplayAnswer="A";
				}
				if(options2.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="B";
				}
				if(options3.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="C";
				}
				if(options4.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="D";
				}
				if(strDisplayAnswer.trim().length()==0){
					qt_answer_display.setText("未回答");
					qt_answer_display.setTextColor(Color.RED);
				}else{
					qt_answer_display.setText("回答("+strDisplayAnswer+")");
					qt_answer_display.setTextColor(Color.BLACK);
				}
			}
		});
		options4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String strDisplayAnswer = "";
				if(options1.isChecked()){
					strDisplayAnswer="A";
				}
				if(options2.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="B";
				}
				if(options3.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="C";
				}
				if(options4.isChecked()){
					if(strDisplayAnswer.trim().length()>0)strDisplayAnswer+=",";
					strDisplayAnswer+="D";
				}
				if(strDisplayAnswer.trim().length()==0){
					qt_answer_display.setText("未回答");
					qt_answer_display.setTextColor(Color.RED);
				}else{
					qt_answer_display.setText("回答("+strDisplayAnswer+")");
					qt_answer_display.setTextColor(Color.BLACK);
				}
			}
		});
		int aw_state = mAnswer.getAw_state();
		String qt_options = page.getString("qt_options");
		JSONArray options = new JSONArray(qt_options);
		JSONArray randomOptions;
		// Options are shuffled only while the answer is open; a submitted answer shows them in
		// their stored order.
		if (aw_state == 0) {
			randomOptions = Question.confusionOptions(options);
		} else {
			randomOptions = options;
		}
		if (randomOptions != null) {
			// At most four options are shown, because there are only four checkboxes.
			int len = Math.min(4, randomOptions.length());
			for (int i = 0; i < len; i++) {
				JSONObject op = randomOptions.getJSONObject(i);
				CheckBox check = checkboxs.get(i);
				// Each box is labeled A, B, C or D by its position after the shuffle, and tagged
				// with the option id so the saved answer does not depend on the order.
				check.setText(String.valueOf((char) (0x41 + i)) + ":"+ op.getString("content"));
				check.setTag(op.getString("id"));
				check.setChecked(false);
			}
			String qt_answer = page.getString("qt_answer");
			if (qt_answer == null || qt_answer.trim().length() == 0) {
				qt_answer_display.setText("未回答");
			} else {
				// The saved answer is a comma-separated list of option ids. Each id is matched to
				// the box now holding it. For example, if "42" was shuffled to position 2, box C
				// is checked and the line shows C.
				String[] aws = qt_answer.split(",");
				String strDisplayAnswer = "";
				for (int i = 0; i< aws.length; i++) {
					if (aws[i] == null || aws[i].trim().length() == 0)
						continue;
					String aw = aws[i];
					for (int j = 0; j < len; j++) {
						JSONObject op = randomOptions.getJSONObject(j);
						String id = op.getString("id");
						CheckBox check = checkboxs.get(j);
						if (id.trim().equals(aw.trim())) {
							if (strDisplayAnswer.trim().length() > 0) {
								strDisplayAnswer += ",";
							}
							strDisplayAnswer += String.valueOf((char) (0x41 + j));
							// Checking the box also fires its listener, which rebuilds the same
							// display text.
							check.setChecked(true);
							break;
						}
					}
				}
				if(strDisplayAnswer.trim().length()==0){
					qt_answer_display.setText("未回答");
					qt_answer_display.setTextColor(Color.RED);
				}else{
					qt_answer_display.setText("回答(" + strDisplayAnswer + ")");
					qt_answer_display.setTextColor(Color.BLACK);
				}
			}
			if (aw_state >= 2) {// 检查
				qt_check_info.setVisibility(View.VISIBLE);
				String check = page.getString("qt_check_info");
				if (check != null) {
					// The review text is parsed as HTML and only its plain text is shown.
					String text = Jsoup.parse(check).text();
					qt_check_info.setText(text);
				} else {
					qt_check_info.setText("");
				}
			} else {
				qt_check_info.setVisibility(View.INVISIBLE);
			}

		} else {
			C.showToast(this, "error in random create options");
		}
	}

	/**
	 * Shows an open-answer question. The layout chosen by getPageLayout differs between open and
	 * reviewed answers, and both layouts hold the answer in a qt_answer text view.
	 */
	private void showSubQuestion(int pageNum, JSONObject page,
			View convertView) throws JSONException {
		TextView qt_content = (TextView) convertView.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);
		TextView qt_answer = (TextView) convertView.findViewById(R.id.qt_answer);
		TextView qt_check_info = (TextView) convertView.findViewById(R.id.qt_check_info);
		qt_content.setText("第" + pageNum + "题:" + page.getString("qt_content"));
		qt_score.setText("分数:" + page.getString("qt_score"));
		LinearLayout layout_qt_attach = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView
				.findViewById(R.id.imgAttach);
		String qt_attach = page.getString("qt_attach");
		if (qt_attach != null && qt_attach.trim().length() != 0) {
			showAttach(qt_attach, imgAttach, layout_qt_attach);
		} else {
			layout_qt_attach.setVisibility(View.INVISIBLE);
		}
		String qt_answer_str = page.getString("qt_answer");

		qt_answer.setText(qt_answer_str);
		if (mAnswer.getAw_state() >= 2) {
			qt_check_info.setVisibility(View.VISIBLE);
			String check = page.getString("qt_check_info");
			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				qt_check_info.setText("");
			}
		} else {
			qt_check_info.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 显示页面内容
	 * @param pageNum
	 * @param convertView
	 */
	public void show(int pageNum, View convertView) {
		try {
			// Page 0 uses the whole paper object as the cover; any other page number N reads
			// question page N-1.
			JSONObject page = pageNum == 0 ? mAnswer.mAnswer : mAnswer.getPage(pageNum - 1);
			if (pageNum == 0) {
				showCover(page, convertView);
			} else {
				if (page.getInt("qt_type") == 1) {
					showObjQuestion(pageNum, page, convertView);
				} else {
					showSubQuestion(pageNum, page, convertView);
				}
			}
		} catch (JSONException e) {
			// A JSON error only prints a stack trace, so the page may be left partly filled.
			e.printStackTrace();
		}
	}

	/**
	 * Picks the icon by a drawable named after the document type plus "3". The suffix is taken
	 * after the last dot, so a name with no dot uses the whole name. When no such drawable exists,
	 * the layout's default image stays.
	 */
	private void showAttach(final String qt_attach, ImageView imgAttach,LinearLayout layout_qt_attach) {
		String[] names = qt_attach.split("\\.");
		String suffix = names[names.length - 1];
		final String docType = Constant.getDocType(suffix);
		String iconname = docType + 3;
		Resources resources = getResources();
		int indentify = resources.getIdentifier(getPackageName()
				+ ":drawable/" + iconname, null, null);
		if (indentify > 0) {
			Drawable icon = resources.getDrawable(indentify);
			imgAttach.setImageDrawable(icon);
		}
		layout_qt_attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Attachments are opened by a relative path under paper/attach/.
				String attach = "paper/attach/" + qt_attach;
				playAttach(docType, attach);
			}
		});
	}

	/**
	 * Sends office, PDF and HTML documents to FlipBook, text to TurnBook and movies to
	 * VideoPlayerActivity, each with a type string. A png is loaded as a bitmap on a worker thread
	 * and shown by the handler. Any other type only shows a toast.
	 */
	private void playAttach(final String doctype, final String url) {
		String type;
		Intent intent = null;
		if (doctype.equals("doc") || doctype.equals("ppt")
				|| doctype.equals("pdf") || doctype.equals("excel")) {
			type = "pdf/*";
			intent = new Intent(this, FlipBook.class);
		} else if (doctype.equals("html")) {
			type = "html/*";
			intent = new Intent(this, FlipBook.class);
		} else if (doctype.equals("text")) {
			type = "txt/*";
			intent = new Intent(this, TurnBook.class);
		} else if (doctype.equals("movies")) {
			type = "video/*";
			intent = new Intent(this, VideoPlayerActivity.class);
		} else if (doctype.equals("png")) {
			new Thread() { // 开线程
				@Override
				public void run() {
					try {
						mAttachImage = IO.returnBitMap(
								answer_details_activity2.this, url);
						mHandler.sendEmptyMessage(21004);
					} catch (IOException e) {
						mHandler.sendEmptyMessage(21005);
						e.printStackTrace();
					}
				}
			}.start();
			return;
		} else {
			Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		startActivity(intent);
		return;
	}

	/**
	 * Returns -1 when nothing is loaded or the page JSON cannot be read, and the adapter then
	 * shows an error toast instead of a page.
	 */
	public int getPageLayout(int pageNum) {
		int res = -1;
		if (mAnswer != null) {
			if (pageNum == 0) { // 封面
				res = R.layout.answer_details_cover;
			} else {
				try {
					if (mAnswer.getPage(pageNum - 1).getInt("qt_type") == 1) {
						res = R.layout.answer_details_question_objective;
					} else {
						int aw_state = mAnswer.getAw_state();
						if (aw_state == 0) {
							res = R.layout.answer_details_question_subjective;
						} else {
							res = R.layout.answer_details_question_subjective_checked;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * Moves by one page. Pages run from the cover at 0 to getPageCount(). For example, with 5
	 * questions, moving forward from page 5 only shows the last-question toast.
	 */
	public void changePage(int to) {
		if (mAnswer == null) {
			return;
		}
		int oldPageNum = mPageNum;
		if (to > 0) {
			if (mPageNum >= mAnswer.getPageCount()) {
				C.showToast(this, "已经是最后一题");
				return;
			}
		} else {
			if (mPageNum <= 0) {
				C.showToast(this, "已经是封面");
				return;
			}
		}
		// mPageNum changes first, but mConvertView still holds the old page's view until
		// notifyDataSetChanged below redraws it, so the old answer can still be read here.
		mPageNum += to;
		showPageNum();
		if (oldPageNum != 0) {
			if (mAnswer.getAw_state() == 0) { // 答题未提交状态
				try {
					JSONObject page = mAnswer.getPage(oldPageNum - 1);
					if (page.getInt("qt_type") == 1) {
						String result = "";
						CheckBox options1 = (CheckBox) mConvertView.findViewById(R.id.qt_option1);
						CheckBox options2 = (CheckBox) mConvertView.findViewById(R.id.qt_option2);
						CheckBox options3 = (CheckBox) mConvertView.findViewById(R.id.qt_option3);
						CheckBox options4 = (CheckBox) mConvertView.findViewById(R.id.qt_option4);
						if (options1.isChecked()) {
							result += options1.getTag().toString();
						}
						if (options2.isChecked()) {
							if (result.trim().length() > 0)
								result += ",";
							result += options2.getTag().toString();
						}
						if (options3.isChecked()) {
							if (result.trim().length() > 0)
								result += ",";
							result += options3.getTag().toString();
						}
						if (options4.isChecked()) {
							if (result.trim().length() > 0)
								result += ",";
							result += options4.getTag().toString();
						}
						page.put("qt_answer", result);
					} else {
						EditText et_value = (EditText) mConvertView.findViewById(R.id.qt_answer);
						page.put("qt_answer", et_value.getText());
					}
					// The elapsed time is stored with each page save, so the answer object keeps
					// the latest length.
					mAnswer.setAw_length((int) mAwLen);
					mAnswer.setPage(oldPageNum - 1, page);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Redraws the single list item, which inflates the layout for the new mPageNum.
		mAdapter.notifyDataSetChanged();
	}

	private void showPageNum() {
		// Shows the position as current/total, for example "3/10"; the cover shows as 0.
		tv_head.setText(mPageNum + "/" + mAnswer.getPageCount());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event goes to the detector before normal dispatch, so swipes are seen even when
		// the list handles the touch.
		gd.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.v("ANSWER", "onTouchEvent");
		return gd.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * A swipe counts only when it moves more than 120 px sideways, less than 20 px up or down, and
	 * faster than 10 px/s. For example, a finger moving from x=400 to x=200 goes to the next page,
	 * and the opposite swipe goes back.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int x1 = (int) e1.getX();
		int x2 = (int) e2.getX();
		int y1 = (int) e1.getY();
		int y2 = (int) e2.getY();
		if (Math.abs(x1 - x2) > 120 && Math.abs(y1 - y2) < 20
				&& Math.abs(velocityX) > 10) {
			if (x1 > x2) {
				Log.v("ANSWER", "Fling Right");
				flingState = FLING_RIGHT;
				changePage(1);
			} else {
				Log.v("ANSWER", "Fling Left");
				flingState = FLING_LEFT;
				changePage(-1);
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Adapter for a list that always shows just the current page as its single item.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// At most one item is shown, and none before the answer has loaded or when it has no
			// pages.
			if (mAnswer == null || mAnswer.getPageCount() <= 0)
				return 0;
			return 1;
		}

		@Override
		public Object getItem(int index) {
			if (mAnswer != null) {
				try {
					// Returns the question page at the given index; getView does not use this.
					return mAnswer.getPage(index);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Ignores position and convertView, and inflates a new page view for mPageNum each time.
		 * It sets the height to paperHeight and records the view in mConvertView for the
		 * answer-saving code.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int layout = getPageLayout(mPageNum);
			if (layout == -1) {
				C.showToast(answer_details_activity2.this,
						"返回的布局有错误");
			} else {
				view = mInflater.inflate(layout, null);
				view.setBackgroundColor(0xFFE1E0DC);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, paperHeight, 1);
				view.setLayoutParams(lp);
				mConvertView = view;
				show(mPageNum, view);
			}
			return view;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the password screen's result is handled here; other request codes are ignored.
		if (RESULT_PASSWORD == requestCode
				&& resultCode == RESULT_PASSWORD && data != null) { // 密码结果
			boolean rtn = data.getBooleanExtra("result", false);
			// A rejected or missing password closes the screen. An accepted one sends the same
			// ready message as a load with no password.
			if (!rtn) {
				finish();
			} else {
				mHandler.sendEmptyMessage(21001);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
