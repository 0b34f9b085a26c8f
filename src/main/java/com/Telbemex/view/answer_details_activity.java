/*
 * Shows one assignment answer as a paged screen: page 0 is a cover and pages 1 through the
 * question count each show one question, inside a single-row list whose only row is rebuilt on
 * every page change. Loading, submitting and attachment image fetches run on background threads
 * and report back through mHandler by message code, which drives the UI. A one-second
 * PROGRESS_CHANGED loop counts the seconds spent while the answer is in progress, and submits on
 * its own once a time limit is passed. On each page turn, on close and on submit, the typed or
 * checked answer is written back into the answer's page JSON. Buttons, back key and horizontal
 * flings all end up in changePage, close or commit.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.Answer;
import com.Telbemex.data.AnswerList;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.IO;
import com.Telbemex.data.ImagePopup;
import com.Telbemex.data.Product;
import com.Telbemex.data.Question;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;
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

public class answer_details_activity extends BaseActivity implements
		OnGestureListener {

	// 屏幕宽度(像素)
	private static int screenWidth = 0;

	// 屏幕高度(像素)
	private static int screenHeight = 0;

	// view高度
	private int paperHeight;

	/**
	 * Fed every touch by dispatchTouchEvent so that horizontal flings anywhere on screen turn
	 * pages.
	 */
	private GestureDetector gestureDetector;
	// viewer属性
	ViewerPreferences viewerPreferences;

	// 定时器
	private TextView timer;

	/**
	 * Set by the image thread in playAttach and read by the 21004 handler case, which shows it in
	 * a popup.
	 */
	private Bitmap mAttachImage = null;

	private ListView myListView;
	/**
	 * Rebuilt by changePage via notifyDataSetChanged; it shows only the page at mPageNum.
	 */
	private MyAdapter mAdapter = null;

	/**
	 * Null until the load thread in init finishes; many methods return early or do nothing while
	 * it is null.
	 */
	Answer mAnswer = null;

	/**
	 * 0 is the cover; a value n from 1 to the page count shows question index n - 1.
	 */
	private int mPageNum = 0;

	/**
	 * Stays -1 until onCreate reads the id passed in the intent, where 0 means none was passed.
	 */
	private int mAwid = -1;

	/**
	 * Time limit in seconds, with 0 or less meaning no limit; mAwLen is the seconds used so far.
	 */
	private long mExamLen = 0;
	private long mAwLen = 0;
	/**
	 * Start time text in the form yyyy-MM-dd HH:mm:ss, set by startTimer and sent back to the
	 * caller on close or submit.
	 */
	private String mStarttime = null;

	private final String TAG = "ANSWER";

	private final char FLING_CLICK = 0;
	private final char FLING_LEFT = 1;
	private final char FLING_RIGHT = 2;

	private char flingState = 0;

	/**
	 * The view of the page now shown; changePage and saveCurrentPage read the answer fields from
	 * it.
	 */
	private View mConvertView = null;

	// 进度条
	public CustomProgressDialog pd;

	/**
	 * Result code handed back to the calling screen by close and by a successful submit.
	 */
	private final int RESULT_ANSWER = 1009;

	/**
	 * Used both as the request code for the password screen and as the result code
	 * onActivityResult expects from it.
	 */
	private final int RESULT_PASSWORD = 1010;

	/**
	 * Message code for one timer tick; setTime posts it again one second later while the answer is
	 * in progress.
	 */
	private final int PROGRESS_CHANGED = 1011;

	/**
	 * A negative value also occurs: setTime labels it as submitting, and on load the 21001 case
	 * resumes the submit for it.
	 */
	private int mState = 0; // 0 考试中 1已提交 2已批阅 3已入库

	/**
	 * 重载 handleMessage 方法
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		// Runs on the main thread; background threads only post codes here: 21001 loaded, 21002
		// close the progress dialog, 21003 load error, 21004 image ready, 21005 image failed,
		// 21006 submit done and 21007 submit failed.
		@Override
		public void handleMessage(Message message) {
			if (Thread.currentThread().isInterrupted()) {
				super.handleMessage(message);
				return;
			}
			switch (message.what) {
			case 21006:
				// 提交成功
				C.showToast(answer_details_activity.this, "提交成功");
				// Passes the final time, start time and state back to the calling screen before
				// this one finishes.
				Intent data = new Intent();
				data.putExtra("aw_id", mAwid);
				data.putExtra("aw_len", mAwLen);
				data.putExtra("aw_starttime", mStarttime);
				data.putExtra("aw_state", mAnswer.getAw_state());
				answer_details_activity.this.setResult(RESULT_ANSWER, data);
				answer_details_activity.this.finish();
				break;

			case 21007:
				// 提交失败
				C.showToast(answer_details_activity.this, "提交答题错误,请联系管理员");
				// The answer is still open: the clock goes on, so the time limit still holds. A submit
				// made when the time was up is not made again each second.
				if (mState == 0 && !isFinishing() && (mExamLen <= 0 || mAwLen <= mExamLen)) {
					// The timer field is set to null by commit, so the tick loop only resumes
					// after the view is looked up again.
					timer = (TextView) findViewById(R.id.timerAnswer);
					mHandler.removeMessages(PROGRESS_CHANGED);
					mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
				}
				break;

			case 21001:
				// 初始化
				if (mState == -1) {
					C.showToast(answer_details_activity.this, "上次提交未成功，继续提交");
					commit();
				} else if (mState > 0) {
					C.showToast(answer_details_activity.this, "已经提交，只能阅读不能修改");
				}
				// The list and the timer are set up only on the first 21001; a later one, such as
				// after the password screen, only refreshes the page.
				if (myListView == null) {
					myListView = (ListView) findViewById(R.id.my_listview);
					mAdapter = new MyAdapter(answer_details_activity.this);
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

			case 21002:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				break;

			case 21003:
				C.showToast(answer_details_activity.this, "加载数据错误");
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				break;

			case 21004:
				if (mAttachImage != null) {
					ImagePopup.show(answer_details_activity.this, myListView,
							mAttachImage);
					C.showToast(answer_details_activity.this, "单击返回");
				}
				break;

			case 21005:
				break;

			case PROGRESS_CHANGED:
				setTime();
				break;
			}
			super.handleMessage(message);
		}
	};

	private Button btn_leftBottom = null;
	private Button btn_rightBottom = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_details);
		viewerPreferences = new ViewerPreferences(this);
		gestureDetector = new GestureDetector(this);
		// An id of 0 means none was passed; the early return leaves the buttons without listeners.
		mAwid = getIntent().getIntExtra("aw_id", 0);
		if (mAwid == 0) {
			C.showToast(this, "传递答题数据错误，无法打开");
			return;
		}
		initHead();
		getScreenSize();
		// btn_leftTop, btn_rightTop and tv_head come from the base class header set up by
		// initHead.
		if (btn_leftTop != null) {
			btn_leftTop.setText("返回");
			btn_leftTop.setVisibility(View.VISIBLE);
		}
		btn_leftBottom = (Button) findViewById(R.id.btn_leftBottom);
		btn_rightBottom = (Button) findViewById(R.id.btn_rightBottom);
		if (btn_rightTop != null) {
			btn_rightTop.setText("提交");
			btn_rightTop.setVisibility(View.VISIBLE);
			btn_rightTop.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					commit();
				}
			});
		}
		if (tv_head != null) {
			tv_head.setText("作业");
		}
		btn_leftTop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// Bottom buttons step one page back or forward, the same as a fling.
		btn_leftBottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(-1);
			}
		});
		btn_rightBottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(1);
			}
		});
	}

	/**
	 * Works out how tall one page row may be: the screen height minus the measured header and
	 * bottom bar, minus 20 pixels. For example a 1280 pixel screen with a 96 pixel header and an
	 * 80 pixel bar gives 1280 - 96 - 80 - 20 = 1084.
	 */
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		View headView = getLayoutInflater().inflate(R.layout.head, null);
		View bottomView = getLayoutInflater().inflate(R.layout.nav_answer, null);
		// measure(0, 0) is an unspecified measure, so each bar reports its natural content height.
		headView.measure(0, 0);
		bottomView.measure(0, 0);
		int headHeight = headView.getMeasuredHeight();
		int bottomHeight = bottomView.getMeasuredHeight();

		paperHeight = screenHeight - headHeight - bottomHeight - 20;
	}

	@Override
	protected void onDestroy() {
		// Drops any pending tick so setTime does not run after the screen is gone.
		mHandler.removeMessages(PROGRESS_CHANGED);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The dialog is shown before the load thread starts and is dismissed by the 21001, 21002
		// or 21003 handler case.
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
		init();
	}

	/**
	 * One timer tick: takes the state from the answer, adds one second and either shows the time
	 * used or, once past the limit, submits. For example with a 600 second limit and mAwLen at
	 * 600, the tick makes it 601, which is over 600, so commit runs and no further tick is posted.
	 */
	private void setTime() {
		// A null timer stops the loop; commit and close both clear it, and a state other than 0
		// means there is nothing to count.
		if (timer == null || mState != 0) {
			return;
		}
		int state = mAnswer.getAw_state();
		mState = state;
		String strState = "未知";
		if (state == 0) {
			strState = "考试中";
		} else if (state == 1) {
			strState = "已提交";
		} else if (state == 2) {
			strState = "已批阅";
		} else if (state == 3) {
			strState = "已入库";
		} else if (state < 0) {
			strState = "提交中";
		}
		mAwLen = mAwLen + 1;
		if (mExamLen > 0) {
			if (mAwLen > mExamLen) {
				timer = null;
				C.showToast(this, "时间到，考试停止并自动提交");
				commit();
				return;
			} else {
				timer.setText(strState + ",用时" + String.valueOf(mAwLen) + "秒|限"
						+ String.valueOf(mExamLen) + "秒");
				Log.v("timer", "timer:" + mAwLen);
			}
		} else {
			timer.setText(strState + ",用时" + String.valueOf(mAwLen) + "秒");
			Log.v("timer", "timer:" + mAwLen);
		}
		// Schedules the next tick only while the answer is still in progress, which keeps the loop
		// at one message a second.
		if (mState == 0) {
			mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
		}
	}

	/**
	 * Loads the answer off the main thread and posts the outcome; a paper with a password first
	 * goes through the password screen, whose result then posts 21001.
	 */
	private void init() {
		new Thread() {
			@Override
			public void run() {
				try {
					mAnswer = AnswerList.getAnswerById(answer_details_activity.this,
							mAwid);
					if (mAnswer == null) {
						mHandler.sendEmptyMessage(21003);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);
					return;
				}
				// These fields are written on the load thread and read on the main thread only
				// after the posted message arrives.
				mState = mAnswer.getAw_state();
				mExamLen = mAnswer.getExam_length();
				mAwLen = mAnswer.getAw_length();
				String pass = mAnswer.getExam_password();
				if (pass != null && pass.trim().length() > 0) {
					openPasswordDialog(pass);
					// The list is not built here; onActivityResult posts 21001 once the password
					// is accepted.
					mHandler.sendEmptyMessage(21002);
				} else {
					mHandler.sendEmptyMessage(21001);
				}
			}
		}.start();
	}

	private void openPasswordDialog(String pass) {
		Intent intent = new Intent(answer_details_activity.this,
				answer_password_activity.class);
		intent.putExtra("password", pass);
		startActivityForResult(intent, RESULT_PASSWORD);
	}

	/**
	 * Submits the answer once: saves the page on screen, stores the time used and start time, then
	 * sends the answer on a background thread and posts 21006 or 21007.
	 */
	private void commit() {
		// Any state above 0 means the answer has already been submitted or graded.
		if (mAnswer.getAw_state() > 0) {
			C.showToast(this, "已提交，无法再次提交");
			return;
		}
		saveCurrentPage();
		new Thread() {
			@Override
			public void run() {
				try {
					// Stops the tick loop while the submit is in flight; the 21007 case restarts
					// it if the answer is still open.
					timer = null;
					if (mAwLen > 0) {
						mAnswer.setAw_length((int) mAwLen);
					}
					if (mStarttime != null) {
						mAnswer.setAw_starttime(mStarttime);
					}
					boolean rtn = mAnswer.commit();
					if (rtn) {
						// Only a successful commit updates the stored answer list entry for this
						// id.
						AnswerList.setAnswerDoingStateById(
								answer_details_activity.this, mAwid, mAnswer);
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

	@SuppressLint("SimpleDateFormat")
	private void startTimer() {
		timer = (TextView) findViewById(R.id.timerAnswer);
		if (mState == 0) {
			mStarttime = mAnswer.getAw_starttime();
			if (mStarttime == null || mStarttime.trim().length() == 0) {
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				mStarttime = dateFormat.format(date);
				mAwLen = 0;
			} else {
				mAwLen = mAnswer.getAw_length();
			}
			mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
		} else {
			setTime();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Answers not in progress, or not loaded, close at once; one in progress asks for
			// confirmation first.
			if (mAnswer == null || mAnswer.getAw_state() != 0) {
				close();
				return rtn;
			}
			// 如果正在考试
			AlertDialog.Builder builder = new AlertDialog.Builder(answer_details_activity.this);
			if (builder != null) {
				builder.setMessage("正在考试，是否退出本次考试")
						.setIcon(R.drawable.ic_launcher)
						.setTitle("退出")
						.setCancelable(true)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										answer_details_activity.this.close();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else
			rtn = super.onKeyDown(keyCode, event);
		return rtn;
	}

	/**
	 * Only finishes the screen if the answer never loaded.
	 */
	private void close() {
		// With no answer loaded there is nothing to save, so the screen only finishes.
		if (mAnswer == null) {
			finish();
			return;
		}
		Intent data = new Intent();
		// A submitted or graded answer is read only, so only its id is returned and nothing is
		// saved.
		if (mState > 0) {
			data.putExtra("aw_id", mAwid);
			answer_details_activity.this.setResult(RESULT_ANSWER, data);
			answer_details_activity.this.finish();
			return;
		} else {
			// Stops the tick loop before the time used is stored, then saves the page on screen
			// and the answer locally.
			timer = null;
			saveCurrentPage();
			mAnswer.setAw_length((int) mAwLen);
			if (mStarttime != null) {
				mAnswer.setAw_starttime(mStarttime);
			}
			mAnswer.save();

			data.putExtra("aw_id", mAwid);
			data.putExtra("aw_len", mAwLen);
			data.putExtra("aw_starttime", mStarttime);
			data.putExtra("aw_state", mAnswer.getAw_state());
			answer_details_activity.this.setResult(RESULT_ANSWER, data);
			answer_details_activity.this.finish();
		}
	}

	/**
	 * Joins the tags of the checked boxes with commas; each tag is an option id set in
	 * createOptionView, so the result is a list of ids, not letters. For example checked boxes
	 * tagged 7 and 9 give "7,9"; none checked gives an empty string.
	 */
	String getOptionsResult(View convertView) {
		String result = "";
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_options);
		for (int i = 0; i < layout.getChildCount(); i++) {
			CheckBox op = (CheckBox) layout.getChildAt(i);
			if (op.isChecked()) {
				if (result.trim().length() > 0) {
					result += ",";
				}
				result += op.getTag().toString();
			}
		}
		return result;
	}

	/**
	 * Writes the answer on screen into its page; it does nothing on the cover or once the answer
	 * is no longer in progress.
	 */
	private void saveCurrentPage() {
		if (mPageNum == 0) {
			return;
		}
		if (mAnswer.getAw_state() != 0) {
			return;
		}
		try {
			JSONObject page = mAnswer.getPage(mPageNum - 1);
			// Type 1 pages hold checkboxes; every other type holds the qt_answer text field,
			// matching the layouts chosen by getPageLayout.
			if (page.getInt("qt_type") == 1) {
				// 选择题
				String result = getOptionsResult(mConvertView);
				page.put("qt_answer", result);
			} else {
				// 填空编程问答
				page.put("qt_answer",
						((EditText) mConvertView.findViewById(R.id.qt_answer))
								.getText());
			}
			mAnswer.setPage(mPageNum - 1, page);
			C.showToast(getApplicationContext(), "保存第" + mPageNum + "页成功");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Fills the cover: states below 2 get the paper summary, graded states get scores and a
	 * per-question result list.
	 */
	private void showCover(JSONObject page, View convertView)
			throws JSONException {
		int aw_state = page.getInt("aw_state");
		if (aw_state < 2) {
			// 未批阅
			TextView memo = (TextView) convertView.findViewById(R.id.pp_memo);
			TextView type = (TextView) convertView.findViewById(R.id.pp_type);
			TextView title = (TextView) convertView.findViewById(R.id.pp_title);
			TextView exam_length = (TextView) convertView
					.findViewById(R.id.exam_length);
			TextView pp_score = (TextView) convertView
					.findViewById(R.id.pp_score);
			TextView pp_check_info = (TextView) convertView
					.findViewById(R.id.pp_check_info);
			String strtype = "所属课程" + page.getString("pp_subtype");
			type.setText(strtype);
			title.setText(page.getString("pp_title"));
			int len = page.getInt("exam_length");
			// An exam length of 0 is shown as having no time limit; otherwise seconds are shown as
			// whole minutes, so 1800 shows as 30.
			if (len == 0) {
				exam_length.setText("不限时");
			} else {
				exam_length.setText("限时" + (len / 60) + "分");
			}
			pp_score.setText("总分:" + page.getString("pp_score"));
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
			// When the page has no memo, one is built by counting objective (type 1) and
			// subjective questions, and stored in the page so later views use it.
			try {
				String mm = page.getString("pp_memo");
				memo.setText(mm);
			} catch (JSONException e) {
				// 统计各类型的题目个数
				int sumObj = 0;
				int sumSub = 0;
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
				page.put("pp_memo", mm);
			}
		} else {
			// 已经批阅
			TextView title = (TextView) convertView.findViewById(R.id.pp_title);
			TextView aw_length = (TextView) convertView
					.findViewById(R.id.aw_length);
			TextView aw_score = (TextView) convertView
					.findViewById(R.id.aw_score);
			TextView pp_score = (TextView) convertView
					.findViewById(R.id.pp_score);
			title.setText(page.getString("pp_title"));
			int len = page.getInt("aw_length");
			aw_length.setText("用时" + (len) + "秒");
			pp_score.setText("总分:" + page.getString("pp_score"));
			aw_score.setText("总分:" + page.getString("aw_score"));
			// The graded cover lists every question through QuestionAdapter.
			ListView lv = (ListView) convertView.findViewById(R.id.listview);
			lv.setAdapter(new QuestionAdapter(this));
		}
	}

	/**
	 * Builds one checkbox per option, shuffles the option order while the answer is in progress,
	 * then checks the boxes whose option ids appear in the saved answer. Labels are letters by
	 * position: 65 + i gives A for the first box, B for the second.
	 */
	private void createOptionView(JSONObject page, View convertView)
			throws JSONException {
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_options);
		// The same layout may be filled again, so old checkboxes are removed first.
		layout.removeAllViews();
		final TextView qt_answer_display = (TextView) convertView
				.findViewById(R.id.qt_answer_display);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int aw_state = mAnswer.getAw_state();
		String qt_options = page.getString("qt_options");
		JSONArray options = new JSONArray(qt_options);
		if (options == null || options.length() == 0) {
			return;
		}
		final ArrayList<CheckBox> chkOptions = new ArrayList<CheckBox>();
		for (int i = 0; i < options.length(); i++) {
			CheckBox op = new CheckBox(this);
			layout.addView(op, params);
			chkOptions.add(op);
			// Each change rebuilds the letter summary from all boxes in the layout of the page on
			// screen, showing the not answered text in red when none is checked.
			op.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					String strDisplayAnswer = "";
					LinearLayout layout = (LinearLayout) mConvertView
							.findViewById(R.id.layout_qt_options);
					if (layout != null) {
						for (int i = 0; i < layout.getChildCount(); i++) {
							CheckBox op = (CheckBox) layout.getChildAt(i);
							if (op != null && op.isChecked()) {
								if (strDisplayAnswer.trim().length() > 0) {
									strDisplayAnswer += ",";
								}
								strDisplayAnswer += String.valueOf((char) (65 + i));
							}
						}
						if (strDisplayAnswer.trim().length() == 0) {
							qt_answer_display.setText("未回答");
							qt_answer_display.setTextColor(Color.RED);
						} else {
							qt_answer_display.setText("回答(" + strDisplayAnswer
									+ ")");
							qt_answer_display.setTextColor(Color.BLACK);
						}
					}
				}
			});
		}
		JSONArray randomOptions;
		// Only in-progress answers are shuffled; submitted and graded ones keep the stored order.
		// Since answers are kept as option ids, a reshuffle does not change which options count as
		// chosen.
		if (aw_state == 0) {
			randomOptions = Question.confusionOptions(options);
		} else {
			randomOptions = options;
		}
		if (randomOptions == null) {
			C.showToast(this, "error in random create options");
			return;
		}
		int len = randomOptions.length();
		for (int i = 0; i < len; i++) {
			JSONObject op = randomOptions.getJSONObject(i);
			CheckBox check = chkOptions.get(i);
			check.setText(String.valueOf((char) (65 + i)) + ":"
					+ op.getString("content"));
			check.setTag(op.getString("id"));
			check.setChecked(false);
		}
		// Matches saved ids against the shown order. For example with ids 7 and 9 shown as [9, 7]
		// and a saved answer "7", the second box is checked and the summary reads B.
		String qt_answer = page.getString("qt_answer");
		if (qt_answer == null || qt_answer.trim().length() == 0) {
			qt_answer_display.setText("未回答");
			return;
		}
		String[] aws = qt_answer.split(",");
		String strDisplayAnswer = "";
		for (int i = 0; i < aws.length; i++) {
			// Empty parts from a leading, trailing or doubled comma are skipped.
			if (aws[i].trim().length() == 0) {
				continue;
			}
			String aw = aws[i];
			for (int j = 0; j < len; j++) {
				JSONObject op = randomOptions.getJSONObject(j);
				String id = op.getString("id");
				CheckBox check = chkOptions.get(j);
				if (id.trim().equals(aw.trim())) {
					if (strDisplayAnswer.trim().length() > 0) {
						strDisplayAnswer += ",";
					}
					strDisplayAnswer += String.valueOf((char) (65 + j));
					check.setChecked(true);
					break;
				}
			}
		}
		if (strDisplayAnswer.trim().length() == 0) {
			qt_answer_display.setText("未回答");
			qt_answer_display.setTextColor(Color.RED);
		} else {
			qt_answer_display.setText("回答(" + strDisplayAnswer + ")");
			qt_answer_display.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Fills a type 1 question page: text, score, optional attachment, options and, once graded,
	 * the grader's notes.
	 */
	private void showObjQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		// 填空题，选择题
		TextView qt_content = (TextView) convertView
				.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);
		qt_content.setText("第" + pageNum + "题:" + page.getString("qt_content"));
		qt_score.setText(page.getString("qt_score") + "分");

		LinearLayout layout_qt_attach = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView
				.findViewById(R.id.imgAttach);
		String qt_attach = page.getString("qt_attach");
		if (qt_attach == null || qt_attach.trim().length() == 0) {
			layout_qt_attach.setVisibility(View.INVISIBLE);
		} else {
			showAttach(qt_attach, imgAttach, layout_qt_attach);
		}
		createOptionView(page, convertView);
		TextView qt_check_info = (TextView) convertView
				.findViewById(R.id.qt_check_info);
		// States 2 and above are graded, so the notes are shown with Jsoup reducing their HTML to
		// plain text.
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
	 * Fills a question page of any other type: the saved answer goes into the text field, which
	 * changePage and saveCurrentPage read back later.
	 */
	private void showSubQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		// 问答题，编程题
		TextView qt_content = (TextView) convertView
				.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);
		TextView qt_answer = (TextView) convertView
				.findViewById(R.id.qt_answer);
		TextView qt_check_info = (TextView) convertView
				.findViewById(R.id.qt_check_info);

		qt_content.setText("第" + pageNum + "题:" + page.getString("qt_content"));
		qt_score.setText("分数:" + page.getString("qt_score"));
		LinearLayout layout_qt_attach = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView
				.findViewById(R.id.imgAttach);

		String qt_attach = page.getString("qt_attach");
		if (qt_attach == null || qt_attach.trim().length() == 0) {
			layout_qt_attach.setVisibility(View.INVISIBLE);
		} else {
			showAttach(qt_attach, imgAttach, layout_qt_attach);
		}

		qt_answer.setText(page.getString("qt_answer"));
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
	 * Picks the data for a page number: 0 uses the object in the answer's mAnswer field for the
	 * cover, any other n uses question index n - 1.
	 */
	public void show(int pageNum, View convertView) {
		try {
			JSONObject page = pageNum == 0 ? mAnswer.mAnswer : mAnswer.getPage(pageNum - 1);
			if (pageNum == 0) {
				showCover(page, convertView);
				return;
			}
			if (page.getInt("qt_type") == 1) {
				showObjQuestion(pageNum, page, convertView);
				// 填空题，选择题
			} else {
				// 问答题，编程题
				showSubQuestion(pageNum, page, convertView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets an icon for the attachment from its file suffix and makes the attachment row open it on
	 * click. The suffix is the text after the last dot, so a name such as a.b.pdf gives pdf; the
	 * icon is the drawable named by the doc type with 3 appended, and no icon is set when
	 * getIdentifier finds none and returns 0.
	 */
	private void showAttach(final String qt_attach, final ImageView imgAttach,
			final LinearLayout layout_qt_attach) {
		String[] names = qt_attach.split("\\.");
		final String suffix = names[names.length - 1];
		final String docType = Constant.getDocType(suffix);
		String iconname = docType + 3;
		Resources resources = getResources();
		int indentify = resources.getIdentifier(getPackageName()
				+ ":drawable/" + iconname, null, null);
		if (indentify > 0) {
			Drawable icon = resources.getDrawable(indentify);
			imgAttach.setImageDrawable(icon);
		}
		layout_qt_attach.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AndbookApp app = (AndbookApp) getApplicationContext();
				final String attach = app.getAppURL("paper/attach/"
						+ qt_attach);
				String url = attach;
				// 如果是离线播放
				if (viewerPreferences.getOffline() == 1) {
					try {
						Product p = Product
								.getProduct(getApplicationContext(), attach);
						if (p != null && p.isDownload() == 1) {
							url = p.getUrl();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				playAttach(docType, url);
			}
		});
		// In offline mode a Product is looked up for this attachment's URL on a background thread,
		// and one is constructed when none is found.
		if (viewerPreferences.getOffline() == 1) {
			// 如果是离线
			new Thread() {
				@Override
				public void run() {
					AndbookApp app = (AndbookApp) getApplicationContext();
					final String url = app.getAppURL("paper/attach/"
							+ qt_attach);
					try {
						Product p = Product
								.getProduct(getApplicationContext(), url);
						if (p == null) {
							p = new Product(getApplicationContext(), url);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Chooses a viewer by doc type: document types and HTML go to FlipBook, text to TurnBook,
	 * movies to the video player; png images are fetched and shown in a popup, and other types
	 * only show a toast.
	 */
	private void playAttach(String doctype, final String url) {
		String type = "pdf/*";
		Intent intent;
		if (doctype.equals("doc") || doctype.equals("ppt")
				|| doctype.equals("pdf") || doctype.equals("excel")) {
			// PDF
			type = "pdf/*";
			intent = new Intent(this, FlipBook.class);
		} else if (doctype.equals("html")) {
			// Html
			type = "html/*";
			intent = new Intent(this, FlipBook.class);
		} else if (doctype.equals("text")) {
			// Text
			type = "txt/*";
			intent = new Intent(this, TurnBook.class);
		} else if (doctype.equals("movies")) {
			// Video
			type = "video/*";
			intent = new Intent(this, VideoPlayerActivity.class);
		} else if (doctype.equals("png")) {
			// The image is fetched off the main thread; the 21004 case shows it and 21005 does
			// nothing.
			new Thread() {
				@Override
				public void run() {
					try {
						mAttachImage = IO.returnBitMap(
								answer_details_activity.this, url);
						mHandler.sendEmptyMessage(21004);
					} catch (IOException e) {
						mHandler.sendEmptyMessage(21005);
						e.printStackTrace();
					}
				}
			}.start();
			return;
		} else {
			// 不支持
			Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		startActivity(intent);
	}

	/**
	 * Adapter with at most one row, which always shows the page at mPageNum; paging is done by
	 * changing mPageNum and refreshing, not by scrolling.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// One row once an answer with pages is loaded, none before.
			return mAnswer != null && mAnswer.getPageCount() > 0 ? 1 : 0;
		}

		@Override
		public Object getItem(int index) {
			if (mAnswer != null) {
				try {
					return mAnswer.getPage(index);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated each time because the layout differs by page type; this also
			// makes mConvertView always point at the view now on screen.
			View view = null;
			int layout = getPageLayout(mPageNum);
			if (layout == -1) {
				C.showToast(answer_details_activity.this, "返回的布局有错误");
				return null;
			}
			view = mInflater.inflate(layout, null);
			// The row gets the height worked out in getScreenSize so a page fills the space
			// between the bars.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, paperHeight, 1);
			view.setLayoutParams(lp);
			mConvertView = view;
			show(mPageNum, view);
			return view;
		}

	}

	/**
	 * Picks the layout for a page: covers split on graded (state 2 and up), type 1 questions share
	 * one layout, other questions are editable only in state 0. It returns -1 when no answer is
	 * loaded or the page cannot be read.
	 */
	public int getPageLayout(int pageNum) {
		int rtn = -1;
		if (mAnswer != null) {
			int aw_state = mAnswer.getAw_state();
			if (pageNum == 0) {
				rtn = (aw_state < 2)
						? R.layout.answer_details_cover
						: R.layout.answer_details_cover_checked;
			} else {
				try {
					rtn = (mAnswer.getPage(pageNum - 1).getInt("qt_type") == 1)
							? R.layout.answer_details_question_objective
							: ((aw_state == 0)
									? R.layout.answer_details_question_subjective
									: R.layout.answer_details_question_subjective_checked);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return rtn;
	}

	/**
	 * Moves one page forward or back within 0 and the page count, then saves the answer from the
	 * page just left. The save reads mConvertView, which still holds the old page until
	 * notifyDataSetChanged at the end rebuilds the row, so that call must stay last.
	 */
	public void changePage(int to) {
		if (mAnswer == null) {
			return;
		}
		int oldPageNum = mPageNum;
		if (to > 0) {
			// From the last question a forward move stops; for example with 5 questions mPageNum 5
			// cannot go to 6.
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
		mPageNum += to;
		showPageNum();
		// The cover has no answer to save, and answers no longer in progress are not changed.
		if (oldPageNum != 0) {
			if (mAnswer.getAw_state() == 0) {
				try {
					JSONObject page = mAnswer.getPage(oldPageNum - 1);
					int type = page.getInt("qt_type");
					// Type 1 is read from the checkboxes, every other type from the text field, as
					// show lays them out.
					if (type == 1) {
						// 选择题 多选题
						String result = getOptionsResult(mConvertView);
						page.put("qt_answer", result);
					} else {
						// 填空题
						page.put("qt_answer",
								((EditText) mConvertView
										.findViewById(R.id.qt_answer))
										.getText());
					}

					// The time used is stored with each page save so a later close or submit
					// starts from it.
					mAnswer.setAw_length((int) mAwLen);
					mAnswer.setPage(oldPageNum - 1, page);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the position as page over page count, for example 3/10, with 0 for the cover.
	 */
	private void showPageNum() {
		tv_head.setText(String.valueOf(mPageNum) + "/"
				+ String.valueOf(mAnswer.getPageCount()));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every event before normal dispatch, so flings over the list or buttons
		// are caught while taps still reach those views.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.v(TAG, "onTouchEvent");
		return this.gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	/**
	 * A fling turns the page when it moves more than 120 pixels across, less than 20 pixels up or
	 * down, and faster than 10 pixels a second across. A finger moving right to left (x1 above x2)
	 * goes to the next page, the other way to the previous one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int x1 = (int) e1.getX();
		int x2 = (int) e2.getX();
		int y1 = (int) e1.getY();
		int y2 = (int) e2.getY();
		if (Math.abs(x1 - x2) > 120 && Math.abs(y1 - y2) < 20
				&& Math.abs(velocityX) > 10.0f) {
			if (x1 > x2) {
				Log.v(TAG, "Fling Right");
				flingState = FLING_RIGHT;
				changePage(1);
			} else {
				Log.v(TAG, "Fling Left");
				flingState = FLING_LEFT;
				changePage(-1);
			}
		}
		// Returning false leaves the event to the views underneath.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an answer from the password screen is handled: a failed check closes this screen, a
		// passed one posts 21001 to build the pages.
		if (RESULT_PASSWORD == requestCode && resultCode == RESULT_PASSWORD
				&& data != null) {
			boolean rtn = data.getBooleanExtra("result", false);
			if (!rtn) {
				finish();
			} else {
				mHandler.sendEmptyMessage(21001);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Lists every question on the graded cover with its full and scored marks, marked with a check
	 * icon only when the score equals the full score.
	 */
	class QuestionAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		QuestionAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// One row per question page, none when no answer is loaded.
			return mAnswer != null && mAnswer.getPageCount() > 0 ? mAnswer
					.getPageCount() : 0;
		}

		@Override
		public Object getItem(int index) {
			if (mAnswer != null) {
				try {
					return mAnswer.getPage(index);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject page = null;
			try {
				page = mAnswer.getPage(position);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			View view;
			view = mInflater.inflate(R.layout.directory_list_item, null);
			mConvertView = view;
			if (page != null) {
				try {
					int pp_score = page.getInt("qt_score");
					// A page without a full score, scored marks or type throws here, and the row
					// is left with its blank title and icon.
					int aw_score = page.getInt("qt_answer_score");
					int type = page.getInt("qt_type");
					String tt = "";
					if (type == 1) {
						tt = "第" + (position + 1) + "题,客观题,总分" + pp_score
								+ ",得分" + aw_score;
					} else {
						tt = "第" + (position + 1) + "题,主观题,总分" + pp_score
								+ ",得分" + aw_score;
					}
					TextView title = (TextView) view.findViewById(R.id.title);
					ImageView img = (ImageView) view.findViewById(R.id.img);
					title.setText(tt);
					if (aw_score == pp_score) {
						img.setImageResource(R.drawable.mm_btn_check);
					} else {
						img.setImageResource(R.drawable.mm_btn_cha);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return view;
		}

	}

}
