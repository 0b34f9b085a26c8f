/*
 * Shows one answer sheet, chosen by the "aw_id" intent extra, as pages in a ViewPager. Page 0 is a
 * cover built from the answer's root JSON, and pages 1..N are questions whose JSON sits at page
 * index 0..N-1. Loading and submitting run on background threads that post message codes to
 * mHandler, and the handler updates the UI on the main thread. Message 21001 installs the adapter
 * and starts the one-second timer. Entries are copied from page views back into the page JSON when
 * a page is left, on close and before commit, so the views list must be sized by getData before
 * the adapter asks for pages.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

/**
 * Holds one answer (mAnswer), its loaded state and timing, and a cache of page views indexed by
 * page number. The pager, the tick handler and the submit and close paths all share these fields.
 */
public class doc_page_activity extends BaseActivity {
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private final char FLING_CLICK = '\0';
	private LayoutInflater mInflater;
	/**
	 * The view last returned by getView, or the last row inflated by QuestionAdapter. changePage
	 * reads it as the view of the page being left.
	 */
	private View mConvertView = null;
	/**
	 * Written by the background thread in playAttach before it posts 21004. The handler then shows
	 * it in a popup.
	 */
	private Bitmap mAttachImage = null;
	Answer mAnswer = null;
	/**
	 * Current pager position. 0 is the cover and n is question n, whose JSON is mAnswer.getPage(n
	 * - 1).
	 */
	private int mPageNum = 0;

	private TextView timer;

	/**
	 * Starts at -1 but is replaced in onCreate by the intent extra, which defaults to 0, so 0
	 * means no id was passed.
	 */
	private int mAwid = -1;
	/**
	 * Time limit in seconds, copied from the answer. A value of 0 or less means no limit in
	 * setTime.
	 */
	private long mExamLen = 0;
	/**
	 * Seconds used so far. setTime raises it by one per tick, and it is written back to the answer
	 * on page change, close and commit.
	 */
	private long mAwLen = 0;
	/**
	 * Start time text. startTimer fills it as "yyyy-MM-dd HH:mm:ss" when the answer has none
	 * stored.
	 */
	private String mStarttime = null;

	/**
	 * Progress dialog. Every handler case dismisses it and sets it to null, and the code creates a
	 * new one only when this is null, so at most one is open at a time.
	 */
	public CustomProgressDialog pd;

	/**
	 * Result code returned to the caller by close and by a successful commit.
	 */
	private final int RESULT_ANSWER = 1009;
	/**
	 * Used both as the request code and as the expected result code of the password screen.
	 */
	private final int RESULT_PASSWORD = 1010;

	/**
	 * Message code for one timer tick, which calls setTime.
	 */
	private final int PROGRESS_CHANGED = 1011;
	/**
	 * Local copy of the answer state. At 0 the timer runs and the submit button calls commit. At
	 * -1 after loading, a submit is retried, and at 1 or above the sheet is read-only.
	 */
	private int mState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_page);
		vp = new ViewerPreferences(this);

		mInflater = LayoutInflater.from(this);
		// A missing extra gives 0. In that case the head buttons and the pager listener are not
		// set up.
		mAwid = getIntent().getIntExtra("aw_id", 0);
		if (mAwid == 0) {
			C.showToast(this, "传递答题数据错误，无法打开");
		} else {
			initHead();
			if (btn_leftTop != null) {
				btn_leftTop.setText("返回");
				btn_leftTop.setVisibility(Button.VISIBLE);
			}
			if (btn_rightTop != null) {
				btn_rightTop.setText("提交");
				btn_rightTop.setVisibility(Button.VISIBLE);
				btn_rightTop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The button calls commit only while mState is 0 or less. commit itself
						// also refuses when the stored state is above 0.
						if (mState <= 0)
							commit();
					}

				});
			}
			if (tv_head != null) {
				tv_head.setText("作业");
			}

			btn_leftTop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					close();
				}
			});
			mTabPager = (ViewPager) this.findViewById(R.id.tabpager);
			// Every page selection goes through changeToPage, which saves the page being left
			// before mPageNum changes.
			mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		}
	}

	/**
	 * Checks question pages 1..N in order and stops at the first one whose stored qt_answer is
	 * blank and whose on-screen entry is also empty. It then moves the pager there and shows a
	 * toast. A page that already has a stored answer counts as done whatever its view shows. A
	 * page whose JSON cannot be read is printed and skipped.
	 */
	@SuppressWarnings("static-access")
	void checkResult() {
		int error = 0;
		for (int i = 1; i <= mAnswer.getPageCount(); i++) {
			try {
				JSONObject page = mAnswer.getPage(i - 1);
				int type = page.getInt("qt_type");
				String answer = page.getString("qt_answer");
				// getView inflates and fills pages not built yet, so every page can be read here
				// even if it was never shown.
				View view = this.getView(i);
				String txtResult = "";
				// For type 1 the entry is the comma-joined ids of the checked options. For any
				// other type it is the text in the qt_answer field.
				if (type == 1) {// 客观题
					txtResult = getOptionsResult(view);
				} else {
					EditText result = (EditText) view
							.findViewById(R.id.qt_answer);
					txtResult = result.getText().toString();
				}
				if (answer == null || answer.trim().length() == 0) {
					if (txtResult.equals("")) {
						mTabPager.setCurrentItem(i);
						C.showToast(
								this.getApplicationContext(), "未完成题目");
						error = 1;
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (error == 0)
			C.showToast(this.getApplicationContext(), "已全部完成");

	}

	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		View headView = this.getLayoutInflater().inflate(R.layout.head, null);
		View nav = this.getLayoutInflater().inflate(R.layout.nav_answer, null);

		headView.getHeight();
		headView.getHeight();
	}

	/**
	 * Shows the loading dialog before init starts the background load. The first handler message
	 * (21001, 21002 or 21003) dismisses it. This runs after onCreate, so mTabPager is already set
	 * when 21001 arrives.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}

		init();
	}

	/**
	 * Only page selection is handled. Scroll callbacks are left empty.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		public void onPageSelected(int arg0) {
			changeToPage(arg0);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int stat) {

		}

	}

	/**
	 * Runs on each tick. The body runs only while timer is non-null and mState is 0, so commit and
	 * close stop the chain by setting timer to null. It reloads mState from the answer, builds the
	 * state label, adds one second and reschedules itself only while the state stays 0.
	 */
	private void setTime() {
		if (timer != null) {
			if (mState == 0) {
				String strState = "";
				int state = mAnswer.getAw_state();
				mState = state;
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
				// With a limit, the sheet is submitted on the first tick where the count passes
				// it. For example, mExamLen 600 and mAwLen 600 before the tick gives 601 > 600, so
				// commit runs. Setting timer to null first keeps later ticks from doing anything.
				if (mExamLen > 0) {
					if (mAwLen > mExamLen) {
						timer = null;
						C.showToast(this, "时间到，考试停止并自动提交");
						commit();
						return;
					}
					timer.setText(strState + ",用时"
							+ String.valueOf(mAwLen) + "秒|限"
							+ String.valueOf(mExamLen) + "秒");
					Log.v("timer", "timer:" + mAwLen);
				} else {
					timer.setText(strState + ",用时"
							+ String.valueOf(mAwLen) + "秒");
					Log.v("timer", "timer:" + mAwLen);
				}
				// A non-zero state shows its label once and schedules no further tick.
				if (mState == 0)
					mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// The first tick also closes the loading dialog if it is still open.
				case PROGRESS_CHANGED:

					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					setTime();
					break;
				// Loading failed, because the answer was null or its JSON failed. The activity
				// stays open with no adapter.
				case 21003:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(doc_page_activity.this,
							"加载数据错误");
					break;
				// Posted after the password screen is launched. It only closes the dialog, and the
				// content comes when onActivityResult posts 21001.
				case 21002:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				// Shows the bitmap that playAttach fetched, anchored on the pager. If the fetch
				// returned null, nothing is shown.
				case 21004:
					// 加载附件图片
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					if (mAttachImage != null)
						ImagePopup.show(doc_page_activity.this, mTabPager,
								mAttachImage);
					break;
				// Posted when fetching the image threw IOException.
				case 21005:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C
							.showToast(doc_page_activity.this, "打开图片错误");
					break;
				// Commit succeeded. Returns id, used seconds, start time and the new state to the
				// caller, then closes.
				case 21006:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(doc_page_activity.this, "提交成功");
					Intent data = new Intent();
					data.putExtra("aw_id", mAwid);
					data.putExtra("aw_len", mAwLen);
					data.putExtra("aw_starttime", mStarttime);
					data.putExtra("aw_state", mAnswer.getAw_state());
					setResult(RESULT_ANSWER, data);
					doc_page_activity.this.finish();
					break;
				case 21007:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(doc_page_activity.this,
							"提交答题错误,请联系管理员");
					// The answer is still open: the clock goes on, so the time limit still holds. A submit
					// made when the time was up is not made again each second.
					if (mState == 0 && !isFinishing() && (mExamLen <= 0 || mAwLen <= mExamLen)) {
						// commit set timer to null. Fetching it again lets setTime run, and
						// removing pending ticks first keeps a single one-second chain.
						timer = (TextView) findViewById(R.id.timerAnswer);
						mHandler.removeMessages(PROGRESS_CHANGED);
						mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
					}
					break;
				// The answer is loaded and views is sized. A state of -1 retries the submit at
				// once, and any state of 1 or above hides the head buttons and the timer, and sets
				// the bottom button labels when those buttons are non-null.
				case 21001:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					
					if(mState==-1){
						C.showToast(doc_page_activity.this, "上次提交未成功，继续提交");

						commit();
					}
					else if (mState > 0) {
						C.showToast(doc_page_activity.this, "已经提交，只能阅读不能修改");
					}
					if (mState >= 1) {
						btn_leftTop.setVisibility(Button.INVISIBLE);
						btn_rightTop.setVisibility(Button.INVISIBLE);
						if (timer == null)
							timer = (TextView) findViewById(R.id.timerAnswer);
						timer.setVisibility(Button.INVISIBLE);
						if (btn_leftBottom != null)
							btn_leftBottom.setText("返回");
						if (btn_rightBottom != null)
							btn_rightBottom.setText("首页");
					}

					// The adapter is created only once, so a repeated 21001 neither resets the
					// pager nor starts a second timer chain.
					if (mPagerAdapter == null) {
						mPagerAdapter = new AnswerPageAdapter();
						mTabPager.setAdapter(mPagerAdapter);
						startTimer();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Loads the answer off the main thread. Failure posts 21003. Otherwise it copies state, time
	 * limit and used seconds. A non-blank exam password sends the user to the password screen.
	 * With no password, getData sizes the view cache before 21001 is posted, because the adapter
	 * created on 21001 reads it.
	 */
	private void init() {
		new Thread() {
			public void run() {
				try {
					mAnswer = AnswerList.getAnswerById(
							doc_page_activity.this, mAwid);
					if (mAnswer == null) {
						mHandler.sendEmptyMessage(21003);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);
					return;
				}

				mState = mAnswer.getAw_state();
				mExamLen = mAnswer.getExam_length();
				mAwLen = mAnswer.getAw_length();
				String pass = mAnswer.getExam_password();
				if (pass != null && pass.trim().length() > 0) {
					openPasswordDialog(pass);
					mHandler.sendEmptyMessage(21002);
				} else {
					getData();

					mHandler.sendEmptyMessage(21001);
				}

			}
		}.start();

	}

	/**
	 * The outcome comes back through onActivityResult under RESULT_PASSWORD.
	 */
	private void openPasswordDialog(String pass) {
		Intent intent = new Intent();
		intent.setClass(this, answer_password_activity.class);
		intent.putExtra("password", pass);
		startActivityForResult(intent, RESULT_PASSWORD);
	}

	/**
	 * Refuses when the stored state is above 0. Otherwise it shows the dialog and stops the timer.
	 * A background thread then copies the current page's entries into the JSON, stores the used
	 * seconds (only when above 0) and the start time, and calls mAnswer.commit(). True updates
	 * AnswerList and posts 21006. False or any exception posts 21007, where the timer may resume.
	 */
	private void commit() {
		int state = mAnswer.getAw_state();
		if (state > 0) {
			C.showToast(this, "已提交，无法再次提交");
		} else {
			if (pd == null) {
				pd = CustomProgressDialog.createDialog(this);
				pd.show();
			}

			timer = null;// 已经提交
			new Thread() {
				public void run() {
					try {
						saveCurrentPage();
						if (mAwLen > 0)
							mAnswer.setAw_length((int) mAwLen);
						if (mStarttime != null)
							mAnswer.setAw_starttime(mStarttime);
						boolean rtn = mAnswer.commit();
						if (rtn) {
							AnswerList.setAnswerDoingStateById(
									doc_page_activity.this, mAwid, mAnswer);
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

	@SuppressLint("SimpleDateFormat")
	private void startTimer() {
		timer = (TextView) findViewById(R.id.timerAnswer);
		if (mState == 0) {
			mStarttime = mAnswer.getAw_starttime();
			if (mStarttime == null || mStarttime.trim().length() == 0) {
				Date d = new Date();
				SimpleDateFormat s = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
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
	 * Back on a missing or non-open answer closes at once. On an open answer it asks for
	 * confirmation through ExitForBack with code 1090, and onActivityResult then calls close.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAnswer == null || mAnswer.getAw_state() != 0) {
				close();
			} else {
				Intent i = new Intent();
				i.setClass(this, ExitForBack.class);
				i.putExtra("rtnCode", 1090);
				startActivityForResult(i, 1090);
			}
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	/**
	 * A submitted sheet returns aw_id -1 and nothing else. An open one stops the timer, saves the
	 * current page, and stores used seconds and start time through mAnswer.save() before returning
	 * them to the caller. With no answer loaded it just finishes.
	 */
	private void close() {
		if (mAnswer != null) {
			Intent data = new Intent();
			if (mState > 0) {
				data.putExtra("aw_id", -1);
				setResult(RESULT_ANSWER, data);
				this.finish();
			} else {
				timer = null;
				saveCurrentPage();
				if (mStarttime == null)
					mStarttime = mAnswer.getAw_starttime();
				mAnswer.setAw_length((int) mAwLen);
				mAnswer.setAw_starttime(mStarttime);
				mAnswer.save();
				data.putExtra("aw_id", mAwid);
				data.putExtra("aw_len", mAwLen);
				data.putExtra("aw_starttime", mStarttime);
				data.putExtra("aw_state", mAnswer.getAw_state());
				setResult(RESULT_ANSWER, data);
				this.finish();
			}

		} else {
			this.finish();
		}
	}

	@SuppressLint("DefaultLocale")
	String getOptionsResult(View view) {
		String result = "";

		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.layout_qt_options);
		for (int i = 0; i < layout.getChildCount(); i++) {
			CheckBox op = (CheckBox) layout.getChildAt(i);
			if (op.isChecked()) {
				if (result.trim().length() > 0)
					result += ",";
				result = result + op.getTag().toString();
			}
		}
		return result;
	}

	/**
	 * The cover has no entries, and only an open sheet (state 0) is written. The view is fetched
	 * by page number, so it matches the JSON at index mPageNum - 1.
	 */
	private void saveCurrentPage() {
		if (mPageNum == 0)
			return;
		int aw_state = mAnswer.getAw_state();
		if (aw_state == 0) {// new&doing

			try {
				mConvertView = getView(mPageNum);
				JSONObject page = mAnswer.getPage(mPageNum - 1);
				int type = page.getInt("qt_type");
				if (type == 1) {// 客观题
					String result = getOptionsResult(mConvertView);
					page.put("qt_answer", result);
				} else { // 主观题
					page.put("qt_answer",
							((EditText) mConvertView
									.findViewById(R.id.qt_answer)).getText());
				}
				mAnswer.setPage(mPageNum - 1, page);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lazily builds the view for a page number and caches it at the same index in views, which
	 * therefore needs slots 0..N from getData. When no layout is found (no answer, or the page
	 * JSON fails) it returns null and caches nothing. It also records the result in mConvertView.
	 */
	private View getView(int pageno) {
		View convertView = views.get(pageno);
		if (convertView == null) {
			int layout = this.getPageLayout(pageno);
			if (layout == -1)
				return null;
			convertView = mInflater.inflate(layout, null);
			show(pageno, convertView);
			views.set(pageno, convertView);
		}
		mConvertView = convertView;
		return convertView;
	}

	/**
	 * Saves the page being left through its own view, then updates mPageNum and the header. Page N
	 * is the last question because pages run from 0 to N.
	 */
	public void changeToPage(int pageno) {
		if (mPageNum != 0) {
			View v = this.getView(mPageNum);
			this.saveView(v);
		}
		if (pageno == this.mAnswer.getPageCount())
			C.showToast(this, "已经是最后一题");
		if (pageno == 0)
			C.showToast(this, "已经是封面");
		mPageNum = pageno;
		showPageNum();
	}

	/**
	 * Finds the page number from the tag that show() set, so it saves into the right JSON even if
	 * mConvertView has moved on. Used seconds are stored with the entry.
	 */
	void saveView(View oldView) {
		int oldPageNum = ((Integer) oldView.getTag()).intValue();
		if (oldPageNum == 0)
			return;
		int aw_state = mAnswer.getAw_state();
		if (aw_state == 0) {
			try {
				JSONObject page = mAnswer.getPage(oldPageNum - 1);
				int type = page.getInt("qt_type");
				if (type == 1) {// 客观题
					String result = getOptionsResult(oldView);
					page.put("qt_answer", result);
				} else { // 主观题
					page.put("qt_answer",
							((EditText) oldView.findViewById(R.id.qt_answer))
									.getText());
				}
				mAnswer.setAw_length((int) mAwLen);
				mAnswer.setPage(oldPageNum - 1, page);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps mPageNum by to: forward when to is positive, back otherwise, and never past N or below
	 * 0. For example, page 3 with to = 1 and 5 questions moves to 4. The old page is saved from
	 * mConvertView, the view getView last returned.
	 */
	public void changePage(int to) {
		int oldPageNum = mPageNum;
		if (to > 0) {
			if (mPageNum >= this.mAnswer.getPageCount()) {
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
		if (oldPageNum == 0)
			return;
		int aw_state = mAnswer.getAw_state();
		if (aw_state == 0) {// new&doing

			try {
				JSONObject page = mAnswer.getPage(oldPageNum - 1);
				int type = page.getInt("qt_type");
				if (type == 1) {// 客观题
					String result = getOptionsResult(mConvertView);
					page.put("qt_answer", result);
				} else { // 主观题
					page.put("qt_answer",
							((EditText) mConvertView
									.findViewById(R.id.qt_answer)).getText());
				}
				mAnswer.setAw_length((int) mAwLen);
				mAnswer.setPage(oldPageNum - 1, page);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showPageNum() {
		if (mPageNum > 0) {
			// For example, page 2 of 12 questions shows "2/12".
			tv_head.setText(mPageNum + "/" + mAnswer.getPageCount());
		} else {
			try {
				// The cover title shows score and time from the answer itself. If those fields are
				// missing, it falls back to the page counter, e.g. "0/12".
				JSONObject page = mAnswer.mAnswer;
				String title = "";
				title += "得分:" + page.getString("aw_score") + "/"
						+ page.getString("pp_score");
				title += ";用时" + page.getInt("aw_length") + "秒";
				tv_head.setText(title);
			} catch (JSONException e) {
				e.printStackTrace();
				tv_head.setText(mPageNum + "/" + mAnswer.getPageCount());
			}

		}
	}

	private ViewPager mTabPager;
	/**
	 * One slot per page index 0..N, null until getView builds that page.
	 */
	ArrayList<View> views = new ArrayList<View>();

	/**
	 * Replaces the cache with N + 1 empty slots. For example, 12 questions give slots 0..12.
	 */
	private void getData() {
		views = new ArrayList<View>();
		for (int i = 0; i <= mAnswer.getPageCount(); i++) {
			views.add(null);
		}
	}

	/**
	 * Reports N + 1 pages, the cover plus each question. Adding and removing both go through the
	 * cached getView, so a page removed by the pager comes back with the same view and unsaved
	 * entries.
	 */
	class AnswerPageAdapter extends PagerAdapter {

		public boolean isViewFromObject(View arg0, Object arg1) {

			// instantiateItem returns the view itself, so identity is the test.
			return arg0 == arg1;
		}

		public int getCount() {
			return mAnswer == null ? 0 : mAnswer.getPageCount()+1;
		}

		@Override
		public void destroyItem(View view, int position, Object arg2) {
			View v = getView(position);
			((ViewPager) view).removeView(v);
		}

		public Object instantiateItem(View view, int position) {
			View v = getView(position);
			((ViewPager) view).addView(v);
			return v;
		}
	}

	AnswerPageAdapter mPagerAdapter = null;

	ViewerPreferences vp = null;

	/**
	 * Lists the questions on the checked cover. List position p is page index p, and a click moves
	 * the pager to page p + 1. A tick icon means the question's answer score equals its full
	 * score.
	 */
	class QuestionAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		QuestionAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return mAnswer != null && mAnswer.getPageCount() > 0 ? mAnswer
					.getPageCount() : 0;
		}

		public Object getItem(int index) {
			if (mAnswer != null)
				try {
					return mAnswer.getPage(index);
				} catch (JSONException e) {
					e.printStackTrace();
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
			View view = mInflater.inflate(
					R.layout.answer_details_cover_list_item, null);
			mConvertView = view;

			if (page != null) {
				try {
					int pp_score = page.getInt("qt_score");
					int aw_score = page.getInt("qt_answer_score");
					String tt = "";
					int type = page.getInt("qt_type");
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

	/**
	 * Fills the cover from the answer's root JSON. Below state 2 it shows paper title, course,
	 * time limit, total score and memo. Otherwise it shows name and score in the head and the
	 * per-question list.
	 */
	private void showCover(JSONObject page, View convertView)
			throws JSONException {
		int aw_state = page.getInt("aw_state");
		if (aw_state < 2) {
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

			// The limit is in seconds and is shown in whole minutes by integer division. For
			// example, 150 shows 2, and 0 shows the no-limit text.
			int len = page.getInt("exam_length");
			if (len == 0)
				exam_length.setText("不限时");
			else
				exam_length.setText("限时" + len / 60 + "分");

			pp_score.setText("总分:" + page.getString("pp_score"));

			if (aw_state >= 2) {
				pp_check_info.setVisibility(View.VISIBLE);
				try {
					pp_check_info.setText(page.getString("pp_check_info"));
				} catch (JSONException e2) {
					pp_check_info.setText("已批阅");
				}
			} else {
				pp_check_info.setVisibility(View.INVISIBLE);
			}

			try {
				String mm = page.getString("pp_memo");
				memo.setText(mm);

			} catch (JSONException e2) {
				// With no pp_memo, it counts type 1 questions apart from all others and stores the
				// summary back into the JSON, so the next build finds it. For example, 12
				// questions with 8 of type 1 give 8 objective and 4 subjective.
				int sumSub = 0;
				int sumObj = 0;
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
				return;
			}

		} else {
			ListView lv = null;
			String title = "";
			title += page.getString("aw_truename") + "得分:"
					+ page.getString("aw_score") + "/"
					+ page.getString("pp_score");
			tv_head.setText(title);
			lv = (ListView) convertView.findViewById(R.id.listview);
			lv.setAdapter(new QuestionAdapter(this));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					int item = pos + 1;
					mTabPager.setCurrentItem(item);
				}
			});

		}
	}

	@SuppressWarnings("deprecation")
	private void createOptionView(JSONObject page, View convertView)
			throws JSONException {
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_options);
		layout.removeAllViews();

		final TextView qt_answer_display = (TextView) convertView
				.findViewById(R.id.qt_answer_display);

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		int aw_state = mAnswer.getAw_state();

		String qt_options = page.getString("qt_options");
		JSONArray originalOptions = new JSONArray(qt_options);

		if (originalOptions != null && originalOptions.length() != 0) {
			ArrayList<CheckBox> chkOptions = new ArrayList<CheckBox>();
			for (int i = 0; i < originalOptions.length(); i++) {
				final CheckBox op = new CheckBox(this);
				op.setTextSize(13);
				layout.addView(op, params);
				chkOptions.add(op);
				if (aw_state < 1) {
					op.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// Rebuilds the display letters from the positions of all checked boxes
							// in this layout, so it reflects every box and not only the one that
							// changed.
							buttonView.setChecked(isChecked);
							View v = (View) buttonView.getParent();
							if (v == null)
								return;
							String strDisplayAnswer = "";
							LinearLayout layout = (LinearLayout) v
									.findViewById(R.id.layout_qt_options);
							if (layout == null)
								return;
							for (int i = 0; i < layout.getChildCount(); i++) {
								CheckBox op = (CheckBox) layout.getChildAt(i);
								if (op != null) {
									if (op.isChecked()) {
										if (strDisplayAnswer.trim().length() > 0) {
											strDisplayAnswer += ",";
										}
										// Position 0 gives 'A' and 1 gives 'B', since 65 is the
										// code of 'A'.
										strDisplayAnswer += (char) (i + 65);
									}
								}
							}
							if (strDisplayAnswer.trim().length() == 0) {
								qt_answer_display.setText("未回答");
								qt_answer_display.setTextColor(Color.RED);
							} else {
								qt_answer_display.setText("回答("
										+ strDisplayAnswer + ")");
								qt_answer_display.setTextColor(Color.BLACK);
							}

						}

					});
				} else
					op.setEnabled(false);
			}
			JSONArray options = null;
			if (aw_state == 0) {
				options = Question.confusionOptions(originalOptions);
			} else {
				options = originalOptions;
			}
			// A null result shows a toast and leaves the boxes with no labels or tags.
			if (options == null) {
				C.showToast(this, "error in random create options");
				return;
			}
			int len = options.length();
			for (int i = 0; i < len; i++) {
				JSONObject op = options.getJSONObject(i);
				CheckBox check = chkOptions.get(i);
				check.setText(String.valueOf((char) (i + 65)) + ":"
						+ op.getString("content"));
				check.setTag(op.getString("id"));
				check.setChecked(false);
			}
			String qt_answer = page.getString("qt_answer");
			if (qt_answer != null && qt_answer.trim().length() != 0) {
				String[] aws = qt_answer.split(",");
				int i = 0;
				String strDisplayAnswer = "";

				// Letters follow the order of the stored ids. For example, stored "7,9" with
				// displayed ids [9, 7, 3] checks the first two boxes and shows "B,A".
				for (i = 0; i < aws.length; i++) {
					if (aws[i] == null || aws[i].trim().length() == 0)
						continue;
					String aw = aws[i];
					for (int j = 0; j < len; j++) {
						JSONObject op = options.getJSONObject(j);
						String id = op.getString("id");
						CheckBox check = chkOptions.get(j);

						if (id.trim().equals(aw.trim())) {

							if (strDisplayAnswer.trim().length() > 0) {
								strDisplayAnswer += ",";
							}
							strDisplayAnswer += (char) (j + 65);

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
			} else {
				qt_answer_display.setText("未回答");
			}
		}
	}

	/**
	 * Fills the question text, score and attachment row, then the options. At state 2 or above the
	 * check info is shown as plain text, because Jsoup's text() drops the HTML tags.
	 */
	private void showObjQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		TextView qt_content = (TextView) convertView
				.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);

		qt_content
				.setText("第" + pageNum + "题:" + page.getString("qt_content"));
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
		if (mAnswer.getAw_state() >= 2) {
			qt_check_info.setVisibility(View.VISIBLE);
			String check = page.getString("qt_check_info");
			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else
				qt_check_info.setText("");
		} else {
			qt_check_info.setVisibility(View.INVISIBLE);
		}

	}

	@SuppressLint("NewApi")
	private void showSubQuestion(int pageNum, JSONObject page, View convertView)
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
			} else
				qt_check_info.setText("");
		} else {
			qt_check_info.setVisibility(View.INVISIBLE);
		}

	}

	private Button btn_leftBottom = null;
	private Button btn_rightBottom = null;

	public void show(int pageNum, View convertView) {

		try {
			// The tag carries the page number that saveView reads back later.
			convertView.setTag(pageNum);
			JSONObject page = pageNum == 0 ? mAnswer.mAnswer : mAnswer.getPage(pageNum - 1);
			if (pageNum == 0) {
				showCover(page, convertView);
			} else {
				int type = page.getInt("qt_type");
				if (type == 1) {// 客观题
					showObjQuestion(pageNum, page, convertView);
				} else {// 主观题
					showSubQuestion(pageNum, page, convertView);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes the text after the last dot as the suffix, for example "pdf" from "a/b.pdf", and maps
	 * it through Constant.getDocType. The icon is the drawable named docType + "3", left unchanged
	 * when the lookup gives 0. A click builds the attachment URL and, when vp.getOffline() is 1
	 * and a matching Product has isDownload() 1, uses that product's URL.
	 */
	private void showAttach(final String qt_attach, ImageView imgAttach,
			LinearLayout layout_qt_attach) {
		String[] names = qt_attach.split("\\.");
		String suffix = names[names.length - 1];
		final String docType = Constant.getDocType(suffix);
		String iconname = docType + 3;

		Resources resources = getResources();
		int indentify = resources.getIdentifier(
				this.getPackageName() + ":drawable/" + iconname, null, null);
		if (indentify > 0) {
			@SuppressWarnings("deprecation")
			Drawable icon = resources.getDrawable(indentify);
			imgAttach.setImageDrawable(icon);
		}

		layout_qt_attach.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AndbookApp app = (AndbookApp) getApplicationContext();
				String attach = app.getAppURL("paper/attach/" + qt_attach);
				if (vp.getOffline() == 1) {
					try {
						Product p = Product.getProduct(
								doc_page_activity.this.getApplicationContext(),
								attach);
						if (p != null && p.isDownload() == 1) {
							attach = p.getUrl();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				playAttach(docType, attach);
			}

		});

		// In that same mode a background thread makes sure a Product exists for the attachment
		// URL, creating one when the lookup returns null.
		if (vp.getOffline() == 1) {
			new Thread() {
				public void run() {
					AndbookApp app = (AndbookApp) getApplicationContext();
					String url = app.getAppURL("paper/attach/" + qt_attach);
					Product p = null;
					try {
						p = Product.getProduct(
								doc_page_activity.this.getApplicationContext(),
								url);
						if (p == null) {
							p = new Product(
									doc_page_activity.this
											.getApplicationContext(), url);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		}
	}

	private void playAttach(String doctype, final String url) {
		String type = "";
		Intent intent = null;
		if (doctype.equals("doc") || doctype.equals("ppt")
				|| doctype.equals("pdf") || doctype.equals("excel")) {
			if (doctype.equals("doc"))
				type = "pdf/*";
			else if (doctype.equals("ppt"))
				type = "pdf/*";
			else if (doctype.equals("pdf"))
				type = "pdf/*";
			else if (doctype.equals("excel"))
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
		}

		else if (doctype.equals("png")) {
			new Thread() {
				public void run() {
					try {
						mAttachImage = IO.returnBitMap(
								doc_page_activity.this, url);
						mHandler.sendEmptyMessage(21004);
					} catch (IOException e) {
						mHandler.sendEmptyMessage(21005);
						e.printStackTrace();
					}
				}
			}.start();
			return;
		} else {
			Toast.makeText(this, "文档格式不支持在手机设备上打开",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		startActivity(intent);
	}

	/**
	 * The cover layout depends on whether the state is below 2. Objective questions have one
	 * layout, and subjective ones use the editable layout only at state 0. Returns -1 with no
	 * answer or on a JSON error, which getView treats as no page.
	 */
	public int getPageLayout(int pageNum) {

		int layout = -1;
		if (mAnswer != null) {
			int aw_state = mAnswer.getAw_state();
			if (pageNum == 0)
				layout = aw_state < 2 ? R.layout.answer_details_cover
						: R.layout.answer_details_cover_checked;
			else {
				JSONObject page;
				try {
					page = mAnswer.getPage(pageNum - 1);

					int type = page.getInt("qt_type");
					if (type == 1) {// 客观题
						layout = R.layout.answer_details_question_objective;
					} else {// 主观题
						layout = aw_state == 0 ? R.layout.answer_details_question_subjective
								: R.layout.answer_details_question_subjective_checked;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return layout;
	}

	/**
	 * A password result of false closes the activity. True does what init skips on that path: it
	 * sizes the view cache, then posts 21001. A null result intent is ignored. A 1090 result from
	 * the back-key confirmation with data calls close.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_PASSWORD == requestCode && resultCode == RESULT_PASSWORD) {
			if (data != null) {
				boolean rtn = data.getBooleanExtra("result", false);
				if (!rtn) {
					this.finish();
				} else {
					getData();
					mHandler.sendEmptyMessage(21001);
				}
				super.onActivityResult(requestCode, resultCode, data);
			}

		}
		if (1090 == requestCode && resultCode == 1090) {
			if (data != null) {
				close();
			}
		}
	}

}
