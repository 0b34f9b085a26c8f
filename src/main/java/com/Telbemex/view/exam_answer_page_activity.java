/*
 * Shows one exam answer for grading as swipeable pages: page 0 is a cover and pages 1..N are the
 * questions held in the answer's JSON pages. A worker thread loads the answer named by the aw_id
 * extra and may send it through a password screen first. It then posts codes to mHandler, which
 * runs on the UI thread and attaches the pager once the data is ready. Page views are inflated
 * lazily by getView and cached in views, so scores and notes entered on them survive paging and
 * are read back from their labels when grading. checkResult scores, checks and totals the
 * questions, and commit copies the result into the JSON and sends it on another thread; aw_state
 * decides layouts, editable controls and whether grading is allowed.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.Answer;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ExamAnswerList;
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

/**
 * Most fields are written by the worker threads in init and commit and read on the UI thread
 * through mHandler. getData must run before any getView call, because views is indexed by pager
 * position.
 */
public class exam_answer_page_activity extends BaseActivity {
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private LayoutInflater mInflater;
	private ViewPager mTabPager;
	private int paperHeight;
	private TextView timer;
	private Bitmap mAttachImage = null;
	/**
	 * Null until the init thread loads it, so UI callbacks check it first. Its pages are indexed
	 * from 0 while pager positions start at 1 after the cover, hence the pageno - 1 used
	 * throughout.
	 */
	Answer mAnswer = null;
	private int mPageNum = 0;
	/**
	 * A missing aw_id extra falls back to 0, which onCreate treats as unusable.
	 */
	private int mAwid = -1;
	/**
	 * Time limit in seconds taken from the answer; 0 means setTime applies no limit.
	 */
	private long mExamLen = 0;
	/**
	 * Elapsed answering time in seconds, raised by one on each setTime tick.
	 */
	private long mAwLen = 0;
	private String mStarttime = null;
	private final String TAG = "ANSWER";
	private final char FLING_CLICK = 0;
	private final char FLING_LEFT = 1;
	private final char FLING_RIGHT = 2;
	private char flingState = FLING_CLICK;
	/**
	 * Last view handed out by getView or by the question list adapter; changePage reads the answer
	 * from it.
	 */
	private View mConvertView = null;
	/**
	 * Result code passed to setResult after a successful commit, before the activity finishes.
	 */
	private final int RESULT_ANSWER = 1009;
	/**
	 * Used both as request code and as the expected result code of the password screen.
	 */
	private final int RESULT_PASSWORD = 1010;
	/**
	 * Message code of the one-second tick that runs setTime.
	 */
	private final int PROGRESS_CHANGED = 1011;
	/**
	 * Copy of the answer state, refreshed in init, setTime and after a successful commit; mHandler
	 * uses it to pick the buttons and the status title.
	 */
	private int mState = 0;
	public CustomProgressDialog pd = null;
	/**
	 * getData fills this with pageCount + 1 nulls, slot 0 for the cover, and getView inflates
	 * entries on demand.
	 */
	ArrayList<View> views = new ArrayList<View>();
	/**
	 * Created on the first 21001 message and reused by later ones.
	 */
	AnswerPageAdapter mPagerAdapter = null;
	private Button btn_leftBottom = null;
	private Button btn_rightBottom = null;
	ViewerPreferences vp = null;

	/**
	 * Built when the activity is constructed on the UI thread, so the worker threads in init,
	 * commit, showAttach and playAttach post codes here to change views.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case PROGRESS_CHANGED:
					setTime();
					break;

				// Sent when the answer is loaded and views is sized, either by init or after a
				// correct password.
				case 21001: {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}

					// State -2 marks a failed earlier commit; both buttons are hidden and commit
					// resends the stored values without reading the views.
					if (mState == -2) {
						// answer commit failed at last time,resend
						C.showToast(exam_answer_page_activity.this, "上次提交未成功，继续提交");
						btn_leftBottom.setVisibility(View.INVISIBLE);
						btn_rightBottom.setVisibility(View.INVISIBLE);
						commit();
					} else if (mState > 2) {
						C.showToast(exam_answer_page_activity.this, "已经封库，只能阅读不能修改阅卷");
						btn_leftBottom.setVisibility(View.VISIBLE);
						btn_rightBottom.setVisibility(View.INVISIBLE);
					} else if (mState == 0) {
						C.showToast(exam_answer_page_activity.this, "还未提交，无法阅卷");
						btn_leftBottom.setVisibility(View.VISIBLE);
						btn_rightBottom.setVisibility(View.INVISIBLE);
					} else if (mState == 2) {
						C.showToast(exam_answer_page_activity.this, "已阅卷");
					}

					// The adapter is attached only here because its count and pages depend on
					// mAnswer and views being ready.
					if (mPagerAdapter == null) {
						mPagerAdapter = new AnswerPageAdapter();
						mTabPager.setAdapter(mPagerAdapter);
					}

					timer = (TextView) findViewById(R.id.timerAnswer);
					// The title uses the length stored in the answer, not mAwLen; for state 1 with
					// 95 seconds it shows the pending-review label followed by 95 seconds.
					String title = "用时:" + mAnswer.getAw_length() + "秒";
					if (mState == 0) {
						title = "状态:未提交;" + title;
					} else if (mState == 1) {
						title = "状态:待批阅;" + title;
					} else if (mState == 2) {
						title = "状态:已批阅;" + title;
					} else if (mState > 2) {
						title = "状态:已封存;" + title;
					} else {
						title = "状态:提交中;" + title;
					}
					timer.setText(title);
					break;
				}

				// Sent when only the dialog must close, as after opening the password screen, and
				// from checkResult so the cover's question list shows new scores.
				case 21002:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					if (mQuestionAdapter != null) {
						mQuestionAdapter.notifyDataSetChanged();
					}
					break;

				case 21003:
					C.showToast(exam_answer_page_activity.this, "加载数据错误");
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;

				// mAttachImage was assigned by the playAttach thread before it sent this code.
				case 21004:
					if (mAttachImage != null) {
						ImagePopup.show(exam_answer_page_activity.this, mTabPager, mAttachImage);
					}
					break;
				case 21005:
					C.showToast(exam_answer_page_activity.this, "打开图片错误");
					break;
				// On success the RESULT_ANSWER code goes back to the caller and the activity
				// closes.
				case 21006:
					C.showToast(exam_answer_page_activity.this, "提交成功");
					Intent data = new Intent();
					setResult(RESULT_ANSWER, data);
					finish();
					break;
				case 21007:
					C.showToast(exam_answer_page_activity.this, "提交答题错误,请联系管理员");
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	private QuestionAdapter mQuestionAdapter = null;

	/**
	 * Wires the header, bottom buttons and pager; loading itself starts in onPostCreate. When
	 * aw_id is missing, none of these views or listeners are set up and mTabPager stays null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.answer_page);

		vp = new ViewerPreferences(this);

		mInflater = LayoutInflater.from(this);

		mAwid = getIntent().getIntExtra("aw_id", 0);
		if (mAwid == 0) {
			C.showToast(this, "传递答题数据错误，无法打开");
		} else {
			initHead();

			if (btn_leftTop != null) {
				btn_leftTop.setText("返回");
				btn_leftTop.setVisibility(View.VISIBLE);
			}

			btn_leftBottom = (Button) findViewById(R.id.btn_leftBottom);
			btn_rightBottom = (Button) findViewById(R.id.btn_rightBottom);

			if (tv_head != null) {
				tv_head.setText("批阅作业");
			}

			// In state 1 (submitted, not graded) the top-left button opens ExitForBack with code
			// 1090, and onActivityResult closes the activity only when that code comes back; in
			// other states it closes at once.
			btn_leftTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAnswer != null && mAnswer.getAw_state() == 1) {
						Intent i = new Intent();
						i.setClass(exam_answer_page_activity.this, ExitForBack.class);
						i.putExtra("rtnCode", 1090);
						startActivityForResult(i, 1090);
					} else {
						finish();
					}
				}
			});

			// The left bottom button jumps to the cover at position 0.
			btn_leftBottom.setText("首页");
			btn_leftBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabPager.setCurrentItem(0);

				}

			});

			// The right bottom button starts grading through checkResult.
			btn_rightBottom.setText("批阅");
			btn_rightBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkResult();
				}
			});

			mTabPager = (ViewPager) findViewById(R.id.tabpager);
			// Swipes update mPageNum and the header through changeToPage.
			mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		}
	}

	/**
	 * Only states 1 and 2 may be graded. The first pass auto-grades each objective question that
	 * has no note through checkObjScore; the first subjective question without a note stops the
	 * pass and the pager moves to it. Scores added to sumscore in this loop are replaced by
	 * computeSumScore after checkState passes. The ExitForBack screen opened with code 1091 leads
	 * to commit in onActivityResult.
	 */
	void checkResult() {
		if (mAnswer.getAw_state() < 1) {
			C.showToast(this, "尚未提交，无法阅卷");
		} else if (mAnswer.getAw_state() > 2) {
			C.showToast(this, "已经入库存档，无法修改阅卷信息");
		} else {
			try {
				int sumscore = 0;
				// getView inflates any question page the pager has not shown yet, so every
				// question is checked without visiting it.
				for (int i = 1; i <= mAnswer.getPageCount(); i++) {
					JSONObject page = mAnswer.getPage(i - 1);
					int type = page.getInt("qt_type");
					View view = getView(i);
					String checkinfo = getCheckInfo(view);
					if (type == 1) {// 客观题
						if (checkinfo == null || checkinfo.trim().equals("")) {
							checkObjScore(i);
						} else {
							int score = getScore(view);
							sumscore += score;
						}
					} else {// 主观题
						if (checkinfo == null || checkinfo.trim().equals("")) {// 没批阅
							mTabPager.setCurrentItem(i);
							C.showToast(getApplicationContext(), "定位到需要手工批阅的题目");
							mHandler.sendEmptyMessage(21002);
							return;
						} else {
							int score = getScore(view);
							sumscore += score;
						}
					}
				}

				// checkState reads every page again, including those just auto-graded, and stops
				// at the first problem.
				if (checkState()) {// 是否可以提交
					C.showToast(getApplicationContext(), "已全部完成");
					mHandler.sendEmptyMessage(21002);

					View cover = getView(0);
					sumscore = computeSumScore();
					String info = setSumCheck(sumscore, cover);

					// ExitForBack gets a title carrying the summary from setSumCheck; a 100-point
					// paper scored 85 shows total 100 and score 85.
					Intent i = new Intent();
					i.putExtra("title", "批阅结果:" + info + ",是否保存批阅");
					i.setClass(exam_answer_page_activity.this, ExitForBack.class);
					i.putExtra("rtnCode", 1091);
					startActivityForResult(i, 1091);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when every question has a note and a legal score. Objective questions are
	 * all-or-nothing: with qt_score 5 only 0 or 5 pass and 3 fails. Subjective scores must lie in
	 * 0..qt_score. A score label that is not an integer makes getScore throw
	 * NumberFormatException, caught here as an illegal score. Each failure shows a message, moves
	 * the pager to that question and returns false at once.
	 */
	boolean checkState() {
		for (int i = 1; i <= mAnswer.getPageCount(); i++) {
			JSONObject page = null;
			int type = 0;
			// A page without a readable qt_type stops the check at that question.
			try {
				page = mAnswer.getPage(i - 1);
				type = page.getInt("qt_type");
			} catch (JSONException e) {
				e.printStackTrace();
				C
						.showToast(getApplicationContext(), "第" + i + "道题读取数据错误");
				mTabPager.setCurrentItem(i);
				return false;
			}

			View view = getView(i);
			String checkinfo = getCheckInfo(view);
			if (type == 1) {// 客观题
				if (checkinfo != null && !checkinfo.trim().equals("")) {
					try {
						int score = getScore(view);
						int qt_score = page.getInt("qt_score");
						if (score == 0 || score == qt_score) {
						} else {
							C.showToast(getApplicationContext(),
									"第" + i + "道题分数不合法");
							mTabPager.setCurrentItem(i);
							return false;
						}
					} catch (Exception e) {
						C.showToast(getApplicationContext(), "第"
								+ i + "道题分数不合法");
						mTabPager.setCurrentItem(i);
						return false;
					}
				} else {
					C.showToast(getApplicationContext(), "第" + i
							+ "道题没有批阅");
					mTabPager.setCurrentItem(i);
					return false;
				}
			} else {
				if (checkinfo == null || checkinfo.trim().equals("")) {
					C.showToast(getApplicationContext(), "没有批阅第"
							+ i + "道题");
					mTabPager.setCurrentItem(i);
					return false;
				} else {// 主观题
					try {
						int score = getScore(view);
						int qt_score = page.getInt("qt_score");
						if (score >= 0 && score <= qt_score) {
						} else {
							C.showToast(getApplicationContext(),
									"第" + i + "道题分数超出范围");
							mTabPager.setCurrentItem(i);
							return false;
						}
					} catch (Exception e) {
						C.showToast(getApplicationContext(), "第"
								+ i + "道题分数不合法");
						mTabPager.setCurrentItem(i);
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Writes the total into the cover's aw_score label, where saveCover reads it back at commit,
	 * and returns the summary also shown in pp_check_info when the cover layout has that label.
	 */
	String setSumCheck(int sum, View view) {
		TextView tv = (TextView) view.findViewById(R.id.aw_score);
		tv.setText(String.valueOf(sum));
		TextView check = (TextView) view.findViewById(R.id.pp_check_info);
		int total = mAnswer.getpp_score();
		String info = "总分" + String.valueOf(total) + ",得分" + String.valueOf(sum);
		if (check != null) {
			check.setText(info);
		}
		return info;
	}

	/**
	 * Compares the comma-separated qt_result with the stored qt_answer; the answer counts as right
	 * when every non-blank result entry appears among the non-blank answer entries, in any order.
	 * With result a,c, answer c,a is right, while answer a lets the search for c run j up to
	 * aws.length and marks it wrong. A right answer gets the full qt_score and a wrong one 0,
	 * which matches the all-or-nothing rule in checkState.
	 */
	void checkObjScore(int pageno) {
		View view = getView(pageno);
		JSONObject page = null;
		try {
			page = mAnswer.getPage(pageno - 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// getView returns null when no layout could be chosen for the page.
		if (view == null || page == null) {// 程序逻辑错误
			C.showToast(getApplicationContext(), "数据错误,题目编号："
					+ pageno);
			return;
		}

		try {
			String aw = page.getString("qt_answer");
			String result = page.getString("qt_result");

			String[] aws = aw.split(",");
			String[] rs = result.split(",");
			boolean isright = true;
			for (int i = 0; i < rs.length; i++) {
				String r = rs[i];
				if (r.trim().length() == 0) {
					continue;
				}

				int j = 0;
				for (j = 0; j < aws.length; j++) {
					if (aws[j].trim().length() == 0) {
						continue;
					}

					if (r.trim().equals(aws[j].trim())) {
						break;
					}
				}

				if (j == aws.length) {
					// 如果没有找到匹配项
					isright = false;
					break;
				}
			}

			// The result goes into the page's labels, not the JSON; savePage copies the labels
			// into the answer at commit.
			TextView tvCheckinfo = (TextView) view
					.findViewById(R.id.qt_check_info);
			TextView tvScore = (TextView) view
					.findViewById(R.id.qt_answer_score);
			int qt_score = page.getInt("qt_score");
			if (isright) {// 回答正确
				tvCheckinfo.setText("得" + qt_score + "分" + ",总" + qt_score
						+ "分，参考答案：" + result);

				tvScore.setText(String.valueOf(qt_score));
			} else {// 回答错误
				tvCheckinfo.setText("得0分" + ",总" + qt_score + "分，参考答案："
						+ result);
				tvScore.setText("0");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A view without the qt_answer_score label counts as 0. Non-numeric text makes Integer.valueOf
	 * throw NumberFormatException, which checkState reports as an illegal score.
	 */
	int getScore(View view) {
		TextView tv = (TextView) view.findViewById(R.id.qt_answer_score);
		if (tv == null) {
			return 0;
		} else {
			return Integer.valueOf((String) tv.getText());
		}
	}

	/**
	 * The dialog from CustomProgressDialog.createDialog is shown before init starts; the handler
	 * branches for 21001, 21002 and 21003 dismiss it and clear the field.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
		init();
	}

	/**
	 * One tick of the elapsed-time display, rescheduled every 1000 ms while mState stays 0. With a
	 * limit, the tick on which mAwLen passes mExamLen clears timer and calls commit; with a
	 * 60-second limit counted from 0, the 61st tick commits.
	 */
	private void setTime() {
		if (timer != null && mState == 0) {// 0:not committed,1:committed
											// ,2:checked,3:archived
											// ,<0:committing
			int state = mAnswer.getAw_state();
			// Refreshing mState from the answer lets the reschedule check below stop ticking once
			// the answer leaves state 0.
			mState = state;
			String strState = "";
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
			} else {
				strState = "未知";
			}

			mAwLen++;
			if (mExamLen > 0) {// with time limit
				if (mAwLen > mExamLen) {
					timer = null;
					C.showToast(this, "时间到，考试停止并自动提交");
					commit();
					return;
				}

				timer.setText(strState + ",用时" + String.valueOf(mAwLen) + "秒"
						+ "|限" + String.valueOf(mExamLen) + "秒");
				Log.v("timer", "timer:" + mAwLen);
			} else {
				timer.setText(strState + ",用时" + String.valueOf(mAwLen) + "秒");
				Log.v("timer", "timer:" + mAwLen);
			}

			if (mState == 0) {// if not committed,then invoke again
				mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
			}
		}
	}

	/**
	 * Loads the answer off the UI thread and reports only through mHandler; a null answer or JSON
	 * failure sends 21003. With a paper password, the password screen opens and the pager waits
	 * for onActivityResult. Otherwise getData sizes the view cache before 21001 attaches the
	 * pager, an order the adapter depends on.
	 */
	private void init() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					mAnswer = ExamAnswerList.getAnswerById(
							exam_answer_page_activity.this, mAwid);
					if (mAnswer == null) {
						mHandler.sendEmptyMessage(21003);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);
					return;
				}

				// These are set before any message is sent, so the handler branches see the loaded
				// state and lengths.
				mState = mAnswer.getAw_state();
				mExamLen = mAnswer.getExam_length();
				mAwLen = mAnswer.getAw_length();

				String pass = mAnswer.getExam_password();
				if (pass != null && pass.trim().length() > 0) {// needs password
					openPasswordDialog(pass);
					mHandler.sendEmptyMessage(21002);
				} else {
					getData();
					mHandler.sendEmptyMessage(21001);
				}
			}
		};
		t.start();
	}

	/**
	 * The screen receives the expected password; onActivityResult handles its RESULT_PASSWORD
	 * reply and boolean result extra.
	 */
	private void openPasswordDialog(String pass) {
		Intent intent = new Intent(this, answer_password_activity.class);
		intent.putExtra("password", pass);
		startActivityForResult(intent, RESULT_PASSWORD);
	}

	/**
	 * Turns the cover's aw_score label into the answer's score and stores a summary under
	 * pp_check_info in the answer's top-level JSON. The label must hold an integer, which
	 * setSumCheck provides after checkResult passes; this stored summary lists the score before
	 * the total.
	 */
	private void saveCover() throws JSONException {
		View view = getView(0);
		JSONObject page = mAnswer.mAnswer;
		TextView aw_score = (TextView) view.findViewById(R.id.aw_score);
		int sum = Integer.valueOf((String) aw_score.getText());
		mAnswer.setAw_score(sum);
		int total = mAnswer.getpp_score();
		String info = "得分" + String.valueOf(sum) + ",总分" + String.valueOf(total);
		page.put("pp_check_info", info);
	}

	/**
	 * Copies one question's score and note from its labels into page pageno - 1 and stores the
	 * page back. A page not yet shown is inflated and filled from the JSON first, so it keeps its
	 * stored values.
	 */
	private void savePage(int pageno) throws JSONException {
		View view = getView(pageno);
		JSONObject page = mAnswer.getPage(pageno - 1);
		TextView qt_answer_score = (TextView) view
				.findViewById(R.id.qt_answer_score);
		TextView qt_check_info = (TextView) view
				.findViewById(R.id.qt_check_info);
		int sum = Integer.valueOf((String) qt_answer_score.getText());
		page.put("qt_answer_score", sum);
		String info = (String) qt_check_info.getText();
		page.put("qt_check_info", info);
		mAnswer.setPage(pageno - 1, page);
	}

	/**
	 * Allowed for states 1 and 2, or -2 to resend after a failed commit; other states only show a
	 * message. commitCheck runs on a new thread, and its outcome comes back as 21006 or 21007.
	 */
	private void commit() {
		if (mAnswer.getAw_state() < 1 && mAnswer.getAw_state() != -2) {
			C.showToast(this, "尚未提交，无法阅卷");
		} else if (mAnswer.getAw_state() > 2) {
			C.showToast(this, "已经入库存档，无法修改阅卷信息");
		} else {
			final boolean resend = mAnswer.getAw_state() == -2;
			Thread t = new Thread() {
				@Override
				public void run() {
					// Values are copied from the views into the JSON before commitCheck, so the
					// cover must already hold a numeric total from setSumCheck and every question
					// a numeric score. A non-number throws and ends as 21007. A resend of a
					// failed commit sends the values already stored in the answer.
					try {
						if (!resend) {
							saveCover();
							for (int i = 1; i <= mAnswer.getPageCount(); i++) {
								savePage(i);
							}
						}

						// setTime does nothing without timer, so clearing it stops the title from
						// being rewritten during the commit.
						timer = null;
						boolean rtn = mAnswer.commitCheck();
						if (rtn) {
							ExamAnswerList.setAnswerCheckResult(
									exam_answer_page_activity.this, mAwid,
									mAnswer);
							// After a successful commit mState takes the new answer state, so
							// later setTime calls see it.
							mState = mAnswer.getAw_state();
							mHandler.sendEmptyMessage(21006);
						} else {
							mHandler.sendEmptyMessage(21007);
						}
					} catch (Exception e) {
						mHandler.sendEmptyMessage(21007);
					}
				}
			};
			t.start();
		}
	}

	/**
	 * For an answer still in state 0, counting starts at 0 from now when no start time is stored,
	 * or resumes from the stored length; the first tick follows one second later through
	 * PROGRESS_CHANGED. In any other state setTime runs once.
	 */
	@SuppressLint("SimpleDateFormat")
	private void startTimer() {
		timer = (TextView) findViewById(R.id.timerAnswer);

		if (mState == 0) {
			mStarttime = mAnswer.getAw_starttime();
			if (mStarttime == null || mStarttime.trim().length() == 0) {
				Date d = new Date();
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				mStarttime = s.format(d);
				mAwLen = 0;
			} else {
				mAwLen = mAnswer.getAw_length();
			}

			mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
		} else {
			setTime();
		}
	}

	/**
	 * The back key follows the same rule as the top-left button, code 1090 in state 1 and closing
	 * otherwise; returning true marks the key as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAnswer != null && mAnswer.getAw_state() == 1) {
				Intent i = new Intent();
				i.setClass(exam_answer_page_activity.this, ExitForBack.class);
				i.putExtra("rtnCode", 1090);
				startActivityForResult(i, 1090);
			} else {
				finish();
			}
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}

		return rtn;
	}

	/**
	 * Sums the score labels of questions 1..N, inflating unseen pages through getView, and leaves
	 * out the cover at index 0; scores 5, 0 and 8 give 13.
	 */
	private int computeSumScore() {
		int sumscore = 0;
		for (int i = 1; i <= mAnswer.getPageCount(); i++) {
			View view = getView(i);
			sumscore += getScore(view);
		}
		return sumscore;
	}

	/**
	 * Joins the tags of checked boxes with commas in screen order; tags are the option ids set in
	 * createOptionView, so checked ids 7 and 12 give 7,12 rather than letters.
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
	 * The layout's placeholder text compared below counts as empty, so callers only need to test
	 * for a blank note.
	 */
	String getCheckInfo(View convertView) {
		TextView tv = (TextView) convertView.findViewById(R.id.qt_check_info);
		String score = (String) tv.getText();
		if (score.equals("批阅信息")) {
			score = "";
		}
		return score;
	}

	/**
	 * Returns the cached view for pager position pageno, inflating and filling it through show on
	 * first use. views must already hold pageCount + 1 slots from getData, or views.get throws.
	 * Returns null when getPageLayout gives -1. Each call also records the view in mConvertView.
	 */
	private View getView(int pageno) {
		View view = null;
		View convertView = views.get(pageno);
		if (convertView == null) {
			int layout = getPageLayout(pageno);
			if (layout == -1) {
				// 程序逻辑错误
				return view;
			}
			convertView = mInflater.inflate(layout, null);
			show(pageno, convertView);

			views.set(pageno, convertView);
		}
		mConvertView = convertView;
		view = convertView;
		return view;
	}

	/**
	 * Drops any inflated views and makes one empty slot per pager position, cover included; a
	 * 10-question answer gets 11.
	 */
	private void getData() {
		views = new ArrayList<View>();
		for (int i = 0; i <= mAnswer.getPageCount(); i++) {
			views.add(null);
		}
	}

	/**
	 * Below state 1 the cover shows paper details. From state 1 up it puts the student's name and
	 * score over the paper total in the header, and lists the questions through QuestionAdapter.
	 */
	private void showCover(JSONObject page, View convertView)
			throws JSONException {
		int aw_state = page.getInt("aw_state");// aw:answer
		if (aw_state < 1) {// 未提交，即正在答题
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
			// exam_length is in seconds and is shown in whole minutes: 5400 becomes 90, 90 becomes
			// 1, and 0 means no limit.
			int len = page.getInt("exam_length");
			if (len == 0) {
				exam_length.setText("不限时");
			} else {
				exam_length.setText("限时" + len / 60 + "分");
			}
			pp_score.setText("总分:" + page.getString("pp_score"));
			if (aw_state >= 2) {
				pp_check_info.setVisibility(View.VISIBLE);
				try {
					String aw = page.getString("pp_check_info");
					pp_check_info.setText(aw);
				} catch (JSONException e2) {
					pp_check_info.setText("已批阅");
				}
			} else {
				if (pp_check_info != null) {
					pp_check_info.setVisibility(View.INVISIBLE);
				}
			}
			try {
				String mm = page.getString("pp_memo");
				memo.setText(mm);
			} catch (JSONException e2) {
				// Without a stored memo one is built, counting qt_type 1 as objective and every
				// other type as subjective, then cached in the cover JSON so the next fill reads
				// it directly.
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
				String mm = "总题数:" + sum + "道，客观题" + sumObj + "，主观题" + sumSub;
				memo.setText(mm);
				page.put("pp_memo", mm);
			}
		} else {//已提交，即已经阅卷
			tv_head.setText(page.getString("aw_truename") + "："+"("+page.getInt("aw_score")+"/"+page.getInt("pp_score")+")");

			ListView lv = (ListView) convertView.findViewById(R.id.listview);
			// Kept in mQuestionAdapter so message 21002 can refresh the list after scores change.
			mQuestionAdapter = new QuestionAdapter(this);
			lv.setAdapter(mQuestionAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					int item = pos + 1;// 0 stands for cover
					mTabPager.setCurrentItem(item);
				}
			});
		}
	}

	/**
	 * Builds one check box per option in qt_options and checks those whose ids appear in
	 * qt_answer. Options are shuffled by Question.confusionOptions only in state 0; otherwise the
	 * stored order is kept. Letters follow the shown position, index 0 being A (char 65) and index
	 * 2 being C. An empty option list leaves the layout empty.
	 */
	private void createOptionView(final JSONObject page, View convertView)
			throws JSONException {
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_options);
		layout.removeAllViews();
		final TextView qt_answer_display = (TextView) convertView
				.findViewById(R.id.qt_answer_display);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		int aw_state = mAnswer.getAw_state();

		String qt_options = page.getString("qt_options");
		final JSONArray options = new JSONArray(qt_options);
		if (options == null || options.length() == 0) {
			return;
		}
		ArrayList<CheckBox> chkOptions = new ArrayList<CheckBox>();
		for (int i = 0; i < options.length(); i++) {
			CheckBox op = new CheckBox(this);
			op.setTextSize(13);
			layout.addView(op, params);
			chkOptions.add(op);

			// Rebuilds the answer summary from the checked boxes in position order whenever one
			// changes, including when the stored answer is applied below.
			op.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					buttonView.setChecked(isChecked);
					View v = (View) buttonView.getParent();
					if (v == null) {
						return;
					}

					String strDisplayAnswer = "";

					LinearLayout layout = (LinearLayout) v
							.findViewById(R.id.layout_qt_options);
					if (layout == null) {
						return;
					}

					for (int i = 0; i < layout.getChildCount(); i++) {
						CheckBox op = (CheckBox) layout.getChildAt(i);
						if (op == null) {
							continue;
						}

						if (op.isChecked()) { // 是否被选中
							if (strDisplayAnswer.trim().length() > 0) {
								strDisplayAnswer += ",";
							}
							strDisplayAnswer += String.valueOf((char) (65 + i));
						}
					}

					if (strDisplayAnswer.trim().length() == 0) {
						qt_answer_display.setText("未回答");
						qt_answer_display.setTextColor(0xffff0000);
					} else {
						qt_answer_display.setText("回答(" + strDisplayAnswer + ")");
						qt_answer_display.setTextColor(0xff000000);
					}
				}
			});
		}

		JSONArray randomOptions = null;
		if (aw_state == 0) {
			randomOptions = Question.confusionOptions(options);
		} else {
			randomOptions = options;
		}

		if (randomOptions == null) {
			C.showToast(this, "error in random create options");
			return;
		}

		// Each box gets its letter and text, plus the option id as tag, which getOptionsResult
		// reads back.
		int len = randomOptions.length();
		for (int i = 0; i < len; i++) {
			JSONObject op = randomOptions.getJSONObject(i);
			CheckBox check = chkOptions.get(i);
			check.setText(String.valueOf((char) (65 + i)) + ":"
					+ op.getString("content"));
			check.setTag(op.getString("id"));
			check.setChecked(false);
		}
		// qt_answer is a comma-separated list of option ids.
		String qt_answer = page.getString("qt_answer");
		if (qt_answer == null || qt_answer.trim().length() == 0) {
			qt_answer_display.setText("未回答");
			return;
		}

		// The summary follows the order of ids in the stored answer: with boxes showing ids 7, 9
		// and 12 and answer 12,7, boxes C and A are checked and the text reads C,A, replacing the
		// position-ordered text the listener wrote.
		String[] aws = qt_answer.split(",");
		String strDisplayAnswer = "";
		for (int i = 0; i < aws.length; i++) {
			if (aws[i].trim().length() != 0) {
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
		}

		if (strDisplayAnswer.trim().length() == 0) {
			qt_answer_display.setText("未回答");
			qt_answer_display.setTextColor(0xffff0000);
		} else {
			qt_answer_display.setText("回答(" + strDisplayAnswer + ")");
			qt_answer_display.setTextColor(0xff000000);
		}

		// Disabling the boxes keeps the recorded choices from being changed on this screen.
		for (int i = 0; i < len; i++) {
			CheckBox check = chkOptions.get(i);
			check.setEnabled(false);
		}
	}

	/**
	 * 显示客观题
	 * 
	 * @param page
	 * @param convertView
	 * @throws JSONException
	 */
	private void showObjQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		TextView qt_content = (TextView) convertView
				.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);

		qt_content.setText("第" + pageNum + "题:" + page.getString("qt_content"));
		qt_score.setText(page.getString("qt_score") + "分");

		LinearLayout layout_qt_attach = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView
				.findViewById(R.id.imgAttach);
		// getString throws when qt_attach is absent; show catches it, so the remaining fields of
		// the page stay as inflated.
		String qt_attach = page.getString("qt_attach");
		if (qt_attach == null || qt_attach.trim().length() == 0) {
			if (layout_qt_attach != null) {
				layout_qt_attach.setVisibility(View.INVISIBLE);
			}
		} else {
			showAttach(qt_attach, imgAttach, layout_qt_attach);
		}

		createOptionView(page, convertView);

		TextView qt_check_info = (TextView) convertView
				.findViewById(R.id.qt_check_info);
		TextView qt_answer_score = (TextView) convertView
				.findViewById(R.id.qt_answer_score);
		int aw_state = mAnswer.getAw_state();
		// From state 1 on, the stored note is shown as plain text with HTML removed by Jsoup, and
		// the score falls back to 0 when absent or blank; a missing key throws JSONException,
		// mapped to null here.
		if (aw_state >= 1) {
			qt_check_info.setVisibility(View.VISIBLE);
			qt_answer_score.setVisibility(View.VISIBLE);
			String check = null;
			try {
				check = page.getString("qt_check_info");
			} catch (JSONException e2) {
				check = null;
			}
			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				qt_check_info.setText("");
			}

			String score = null;
			try {
				score = page.getString("qt_answer_score");
			} catch (JSONException e) {
				score = null;
			}
			if (score == null || score.trim().length() <= 0) {// 没有分数，
				qt_answer_score.setText("0");
			} else {
				qt_answer_score.setText(score);
			}
		} else {
			if (qt_check_info != null) {
				qt_check_info.setVisibility(View.INVISIBLE);
			}
			if (qt_answer_score != null) {
				qt_answer_score.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 主观题 显示
	 * 
	 * @param page
	 * @param convertView
	 * @throws JSONException
	 */
	private void showSubQuestion(int pageNum, JSONObject page, final View convertView)
			throws JSONException {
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
			if (layout_qt_attach != null) {
				layout_qt_attach.setVisibility(View.INVISIBLE);
			}
		} else {
			showAttach(qt_attach, imgAttach, layout_qt_attach);
		}

		qt_answer.setText(page.getString("qt_answer"));

		TextView qt_answer_score = (TextView) convertView
				.findViewById(R.id.qt_answer_score);
		LinearLayout layout_qt_answer_score = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_answer_score);

		// Three modes: above 2 the note and score are read-only and the score controls are hidden,
		// 1 and 2 offer a seek bar for grading, and any other state hides the grading views.
		int aw_state = mAnswer.getAw_state();
		if (aw_state > 2) {// 已入库存档
			qt_check_info.setVisibility(View.VISIBLE);
			String check = null;
			try {
				check = page.getString("qt_check_info");
			} catch (JSONException e2) {
				check = null;
			}
			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				qt_check_info.setText("");
			}

			String score = null;
			try {
				score = page.getString("qt_answer_score");
			} catch (JSONException e2) {
				score = null;
			}
			if (score == null || score.trim().length() <= 0) {// 没有分数，
				qt_answer_score.setText("0");
			} else {
				qt_answer_score.setText(score);
			}
			if (layout_qt_answer_score != null) {
				layout_qt_answer_score.setVisibility(View.INVISIBLE);
			}
		} else if (aw_state == 1 || aw_state == 2) {
			qt_check_info.setVisibility(View.VISIBLE);
			layout_qt_answer_score.setVisibility(View.VISIBLE);
			String check = null;
			try {
				check = page.getString("qt_check_info");
			} catch (JSONException e2) {
				check = null;
			}
			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				qt_check_info.setText("");
			}

			// getInt also accepts a numeric string; any failure leaves the score at 0.
			int score = 0;
			try {
				score = page.getInt("qt_answer_score");
			} catch (JSONException e) {
				score = 0;
			}
			qt_answer_score.setText(String.valueOf(score));

			SeekBar sb = (SeekBar) convertView
					.findViewById(R.id.seekbar_answer_score);
			// The bar runs from 0 to qt_score, so a score set with it always passes the range
			// check in checkState; with qt_score 10 and a stored 6 the thumb starts at 6.
			int total = page.getInt("qt_score");
			sb.setMax(total);
			sb.setProgress(score);
			// The page number in the tag lets the listener find the question's JSON.
			sb.setTag(pageNum);
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress,
						boolean fromUser) {
					// Each move rewrites the score label and a note holding total, score and
					// reference answer; that non-blank note is what checkResult and checkState
					// take as the question being graded.
					TextView tv = (TextView) convertView
							.findViewById(R.id.qt_answer_score);
					tv.setText(String.valueOf(progress));

					TextView tvCheck = (TextView) convertView
							.findViewById(R.id.qt_check_info);
					int pageno = (Integer) seekbar.getTag();
					if (pageno > 0 && pageno <= mAnswer.getPageCount()) {
						try {
							JSONObject page = mAnswer.getPage(pageno - 1);
							int qt_score = page.getInt("qt_score");
							String qt_result = page.getString("qt_result");
							tvCheck.setText("总分:" + qt_score + ",得分:" + progress
									+ ",参考答案:" + qt_result);
						} catch (JSONException e) {
							e.printStackTrace();
							tvCheck.setText("");
						}
					}
					Log.v(TAG, "progress changed at " + progress
							+ " fromuser " + fromUser);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					Log.v(TAG, "start track touch");
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					Log.v(TAG, "stop track touch");
				}
			});

		} else {
			if (qt_check_info != null) {
				qt_check_info.setVisibility(View.INVISIBLE);
			}
			if (layout_qt_answer_score != null) {
				layout_qt_answer_score.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Tags the view with its page number, which saveView reads back, then fills it from the cover
	 * JSON for page 0 or from page pageNum - 1 otherwise. A JSONException is printed and stops the
	 * filling part way.
	 */
	public void show(int pageNum, View convertView) {
		try {
			convertView.setTag(pageNum);
			JSONObject page = pageNum == 0 ? mAnswer.mAnswer : mAnswer.getPage(pageNum - 1);
			if (pageNum == 0) {// cover
				showCover(page, convertView);
			} else {
				int type = page.getInt("qt_type");
				if (type == 1) {
					showObjQuestion(pageNum, page, convertView);
				} else {
					showSubQuestion(pageNum, page, convertView);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text after the last dot of the attachment name gives the doc type through
	 * Constant.getDocType; that type followed by 3 is looked up as a drawable name, and an
	 * identifier of 0 means no such drawable, leaving the image unchanged. A name without a dot
	 * uses the whole name as suffix.
	 */
	private void showAttach(final String qt_attach, ImageView imgAttach,
			LinearLayout layout_qt_attach) {
		String[] names = qt_attach.split("\\.");
		String suffix = names[names.length - 1];
		final String docType = Constant.getDocType(suffix);

		String iconname = docType + 3;
		Resources resources = getResources();
		int indentify = resources.getIdentifier(
				getPackageName() + ":drawable/" + iconname, null, null);
		if (indentify > 0) {
			Drawable icon = resources.getDrawable(indentify);
			imgAttach.setImageDrawable(icon);
		}

		// The click builds the attachment URL under paper/attach/; when getOffline() returns 1 and
		// a downloaded Product exists for it, that product's stored URL is opened instead.
		layout_qt_attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndbookApp app = (AndbookApp) getApplicationContext();
				String qt_attach_str = "paper/attach/" + qt_attach;
				String attach = app.getAppURL(qt_attach_str);
				if (vp.getOffline() == 1) {// 打开本地缓存文件
					try {
						Product p = Product.getProduct(getApplicationContext(),
								attach);
						if (p != null && p.isDownload() == 1) {
							attach = p.getUrl();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				playAttach(docType, attach);
			}
		});

		// In the same mode a background thread creates a Product entry for the URL when none
		// exists; errors are only printed.
		if (vp.getOffline() == 1) {
			Thread t = new Thread() {
				@Override
				public void run() {
					AndbookApp app = (AndbookApp) getApplicationContext();
					String url = app.getAppURL("paper/attach/" + qt_attach);
					try {
						Product p = Product.getProduct(getApplicationContext(),
								url);
						if (p == null) {
							p = new Product(getApplicationContext(), url);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	}

	/**
	 * doc, ppt, pdf, excel and html open in FlipBook, text in TurnBook and movies in
	 * VideoPlayerActivity, each with the URL and a type string. png is loaded into a bitmap on a
	 * worker thread and shown through 21004, or reported through 21005 on IOException. Any other
	 * type only shows a not-supported message.
	 */
	private void playAttach(String doctype, final String url) {
		Intent intent;
		String type = "pdf/*";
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
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						mAttachImage = IO.returnBitMap(
								exam_answer_page_activity.this, url);
						mHandler.sendEmptyMessage(21004);
					} catch (IOException e) {
						mHandler.sendEmptyMessage(21005);
						e.printStackTrace();
					}
				}
			};
			t.start();

			return;
		} else {
			Toast.makeText(this,"文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		startActivity(intent);
	}

	/**
	 * The cover has one layout before submission and one after. Objective questions share one
	 * layout; subjective ones use the answering layout in state 0, a read-only layout above 2 and
	 * the grading layout otherwise, negative states included. Returns -1 without an answer or when
	 * qt_type cannot be read.
	 */
	public int getPageLayout(int pageNum) {
		int rtn = -1;

		if (mAnswer != null) {
			int aw_state = mAnswer.getAw_state();
			if (pageNum == 0) {// cover
				if (aw_state < 1) {// 未提交，正在答题
					rtn = R.layout.answer_details_cover;
				} else {// 已提交，已阅卷
					rtn = R.layout.answer_details_cover_checked;
				}
			} else {//客观题、主观题
				try {
					int type = mAnswer.getPage(pageNum - 1).getInt("qt_type");
					if (type == 1) {// 客观题,答题或阅卷状态
						rtn = R.layout.answer_details_question_objective;
					} else {// 主观题
						if (aw_state == 0) {// 未提交
							rtn = R.layout.answer_details_question_subjective;
						} else if (aw_state > 2) {// 已批阅，存档状态
							rtn = R.layout.answer_details_question_subjective_checked;
						} else {// 提交中，批阅状态
							rtn = R.layout.answer_details_question_subjective_check;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return rtn;
	}

	/**
	 * Accepts positions 0..pageCount, matching the pager's count, and shows position/total in the
	 * header, such as 3/10; positions out of range only show a message.
	 */
	public void changeToPage(final int pageno) {
		if (pageno > mAnswer.getPageCount()) {
			C.showToast(this, "已经是最后一题");
		} else if (pageno < 0) {
			C.showToast(this, "已经是封面");
		} else {
			mPageNum = pageno;
			showPageNum();
		}
	}

	/**
	 * Acts only on question pages in state 0, storing the choices or typed text as qt_answer
	 * together with the elapsed time.
	 */
	void saveView(View oldView) {
		int oldPageNum = (Integer) oldView.getTag();
		if (oldPageNum == 0) {// cover,nothing to do
		} else if (mAnswer.getAw_state() == 0) {// 答题中
			try {
				JSONObject page = mAnswer.getPage(oldPageNum);
				if (page.getInt("qt_type") == 1) {
					String result = getOptionsResult(oldView);
					page.put("qt_answer", result);
				} else {
					page.put("qt_answer",
							((EditText) oldView.findViewById(R.id.qt_answer))
									.getText());
				}
				mAnswer.setAw_length((int) mAwLen);
				mAnswer.setPage(oldPageNum, page);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps mPageNum by to, refusing to go past the last question or before the cover, then in
	 * state 0 stores the answer taken from mConvertView for the page it left.
	 */
	public void changePage(int to) {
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

		mPageNum += to;
		showPageNum();
		if (oldPageNum == 0) {// cover,nothing to do
		} else if (mAnswer.getAw_state() == 0) {// exam is on
			try {
				JSONObject page = mAnswer.getPage(oldPageNum);
				if (page.getInt("qt_type") == 1) {
					String result = getOptionsResult(mConvertView);
					page.put("qt_answer", result);
				} else {
					page.put("qt_answer",
							((EditText) mConvertView
									.findViewById(R.id.qt_answer)).getText());
				}
				mAnswer.setAw_length((int) mAwLen);
				mAnswer.setPage(oldPageNum, page);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The cover is position 0, so it reads 0/N.
	 */
	private void showPageNum() {
		tv_head.setText(mPageNum + "/" + mAnswer.getPageCount());
	}

	/**
	 * Keeps mPageNum and the header in step with swipes.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			changeToPage(arg0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Lists the questions on the graded cover. Each row reads score and note from that question's
	 * page view, inflating it if needed, so the list reflects grading done on screen before
	 * commit; message 21002 refreshes it.
	 */
	class QuestionAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		QuestionAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			if (mAnswer != null && mAnswer.getPageCount() > 0) {
				return mAnswer.getPageCount();
			}
			return 0;
		}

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

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row is inflated on every call without reusing convertView; list position p maps to
		 * pager position p + 1.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject page = null;
			try {
				page = mAnswer.getPage(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			View view = mInflater.inflate(
					R.layout.answer_details_cover_list_item, null);
			mConvertView = view;

			if (page != null) {
				try {
					int pp_score = page.getInt("qt_score");
					int aw_score = 0;
					String checkinfo = "";
					View v = exam_answer_page_activity.this.getView(position + 1);
					if (v != null) {
						TextView qt_check_info = (TextView) v
								.findViewById(R.id.qt_check_info);
						TextView qt_answer_score = (TextView) v
								.findViewById(R.id.qt_answer_score);
						aw_score = Integer.valueOf((String) qt_answer_score
								.getText());
						checkinfo = (String) qt_check_info.getText();
					}
					String tt;
					int type = page.getInt("qt_type");
					if (type == 1) {
						tt = "第" + (position + 1) + "题,客观题,总分" + pp_score + ",得分"
								+ aw_score;
					} else {
						tt = "第" + (position + 1) + "题,主观题,总分" + pp_score + ",得分"
								+ aw_score;
					}
					TextView title = (TextView) view.findViewById(R.id.title);
					ImageView img = (ImageView) view.findViewById(R.id.img);
					title.setText(tt);
					// The icon is unknown when the note is blank or still the placeholder, a check
					// mark for a full score and a cross otherwise, so 3 of 5 gets the cross.
					if (checkinfo == null || checkinfo.trim().length() == 0
							|| checkinfo.equals("批阅信息")) {
						img.setImageResource(R.drawable.mm_btn_unknow);
					} else {
						if (aw_score == pp_score) {
							img.setImageResource(R.drawable.mm_btn_check);
						} else {
							img.setImageResource(R.drawable.mm_btn_cha);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return view;
		}
	}

	/**
	 * Serves the views cached by getView, so a page removed in destroyItem keeps its view and
	 * edits in views for the next instantiateItem. The count adds one for the cover.
	 */
	class AnswerPageAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			View v = getView(position);
			((ViewPager) container).removeView(v);
		}

		// 这个方法用来实例化页卡
		@Override
		public Object instantiateItem(View container, int position) {
			View v = getView(position);

			((ViewPager) container).addView(v);
			return v;
		}

		@Override
		public int getCount() {
			return mAnswer == null ? 0 : mAnswer.getPageCount() + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Three screens return here: the password screen, ExitForBack with 1090, which closes the
	 * activity, and ExitForBack with 1091, which starts commit. Each acts only when its own code
	 * comes back with data. A false password result finishes the activity; a true one repeats
	 * init's no-password path of getData then 21001.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_PASSWORD == requestCode && resultCode == RESULT_PASSWORD
				&& data != null) {
			boolean rtn = data.getBooleanExtra("result", false);
			if (!rtn) {// 退出考试
				finish();
			} else {
				getData();
				mHandler.sendEmptyMessage(21001);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		if (1090 == requestCode && resultCode == 1090 && data != null) {
			finish();
		} else if (1091 == requestCode && resultCode == 1091 && data != null) {
			commit();
		}
	}
}
