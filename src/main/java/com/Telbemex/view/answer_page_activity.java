/*
 * Runs one answer sheet: it loads an Answer on a background thread, either by answer id or by
 * product id, and then shows each question as a page in a ViewPager. Page views are built lazily
 * and kept in the views list. One Handler, mHandler, receives numbered messages from the worker
 * threads and does the UI steps: dismissing pd, opening the password, open-style or error dialogs,
 * placing attachment pictures and running the one-second clock in setTime. Answers reach the
 * question JSON in two ways: through widget listeners as the user edits, and through saveView or
 * saveCurrentPage when the page changes, or on save, commit or close. mState follows the answer's
 * aw_state; below 2 the paper takes input and can be saved and submitted, and at 2 or above it is
 * read-only and shows scores and marking notes. Calls run in this order: onCreate wires the
 * buttons, onPostCreate starts init, and message 21001 builds the adapter and starts the clock.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.IO;
import com.Telbemex.data.ImagePopup;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Product;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class answer_page_activity extends BaseActivity {

	/**
	 * Bitmap that playAttach's worker fills for a png attachment; message 21004 pops it up over
	 * the pager when it is not null.
	 */
	private Bitmap mAttachImage = null;
	/**
	 * The loaded paper, null until a worker thread in init or getAnswerByProductid assigns it;
	 * most methods below assume it is set once message 21001 has run.
	 */
	Answer mAnswer = null;
	/**
	 * Zero-based index of the page on screen, updated by changeToPage when the pager selects a
	 * page and read by setTime to decide which question the per-question clock belongs to.
	 */
	private int mPageNum = 0;
	private TextView timer;
	/**
	 * Taken from the "aw_id" extra in onCreate, where a missing extra gives 0, so the -1
	 * initializer is always overwritten; nonzero means the answer is loaded by id in init.
	 */
	private int mAwid = -1;
	/**
	 * Taken from the "productid" extra, defaulting to 0; init uses it only when mAwid is 0.
	 */
	private int mProductid = -1;
	/**
	 * Time limit in seconds from the answer's exam_length; setTime enforces it only when it is
	 * above 0.
	 */
	private long mExamLen = 0;
	/**
	 * Elapsed seconds for the whole paper, raised by one on each tick of setTime and written into
	 * the answer JSON as aw_length.
	 */
	private long mAwLen = 0;
	/**
	 * Start time as "yyyy-MM-dd HH:mm:ss", taken from the answer or stamped by startTimer on a
	 * fresh attempt, and returned to the caller and passed to commit and save.
	 */
	private String mStarttime = null;
	/**
	 * Set to 1 by openPaperFromServer and 0 by openPaperFromLocal; nothing in this class reads it.
	 */
	private int mOpenStyle = 0;
	public CustomProgressDialog pd;
	/**
	 * Page the per-question counter currently belongs to; -1 makes the first tick load the stored
	 * qt_use_length of the page on screen instead of adding to it.
	 */
	private int mTimeNo = -1;
	/**
	 * Seconds spent on page mTimeNo, reloaded from that page's qt_use_length whenever the page
	 * changes and stored back by saveView.
	 */
	private int qt_use_length = 0;
	private final char FLING_CLICK = 0;

	/**
	 * Last view handed out by getView or QuestionAdapter.getView; changePage reads the old page's
	 * answer from it, so it must still hold that page's view.
	 */
	private View mConvertView = null;

	/**
	 * Result code given to setResult when the screen closes or a commit succeeds, with the answer
	 * id, elapsed time, start time and state as extras.
	 */
	private final int RESULT_ANSWER = 1009;
	/**
	 * Request and result code for answer_password_activity; onActivityResult accepts a match only
	 * when both codes equal it.
	 */
	private final int RESULT_PASSWORD = 1010;
	/**
	 * Request and result code for answer_select_open, which decides between local and server
	 * loading.
	 */
	private final int RESULT_OPEN = 1012;
	/**
	 * Result code from question_grid_activity; onActivityResult checks only the result code for
	 * it, not the request code.
	 */
	private final int RESULT_QUESTION = 1013;

	/**
	 * What-code of the clock tick message; setTime sends it again one second later for as long as
	 * the clock runs.
	 */
	private final int PROGRESS_CHANGED = 1011;
	/**
	 * What-code for a downloaded attachment bitmap; the message carries the target ImageView and
	 * the page number it was loaded for.
	 */
	private final int ATTACH_READY = 1021;
	/**
	 * Image view of the most recent showAttach call; the download thread posts to its own captured
	 * view, not to this field.
	 */
	ImageView mImageAttach = null;
	/**
	 * Copy of the answer's aw_state: 0 or 1 allow submit and save, and 2 or more marks the paper
	 * as submitted, which hides those buttons and stops the clock.
	 */
	private int mState = 0;
	private LayoutInflater mInflater;
	/**
	 * One slot per page, null until getView inflates that page; getData replaces it with
	 * getPageCount() + 1 empty slots before the adapter is created.
	 */
	ArrayList<View> views = new ArrayList<View>();
	/**
	 * Created once, in message 21001; the null check there keeps a second 21001 from making
	 * another adapter or starting a second clock.
	 */
	AnswerPageAdapter mPagerAdapter = null;
	private ViewPager mTabPager;
	private Button btn_leftBottom = null;
	private Button btn_rightBottom = null;

	ViewerPreferences vp = null;

	/**
	 * Reads the two ids and, when at least one is nonzero, labels and wires the head and bottom
	 * buttons and the pager; loading itself starts later from onPostCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_page);
		vp = new ViewerPreferences(this);

		mInflater = LayoutInflater.from(this);
		Intent i = getIntent();
		mAwid = i.getIntExtra("aw_id", 0);

		mProductid = i.getIntExtra("productid", 0);

		// With both ids zero no button is wired and mTabPager stays null, but onPostCreate still
		// calls init, which then asks for product 0.
		if (mAwid == 0 && mProductid == 0) {
			C.showToast(this, "没有传递试卷ID，无法打开");
		} else {
			initHead();
			if (btn_leftTop != null) {
				btn_leftTop.setText("返回");
				btn_leftTop.setVisibility(android.view.View.VISIBLE);
			}

			btn_leftBottom = (Button) findViewById(R.id.btn_leftBottom);
			btn_rightBottom = (Button) findViewById(R.id.btn_rightBottom);

			if (btn_rightTop != null) {
				btn_rightTop.setText("提交");
				btn_rightTop.setVisibility(android.view.View.VISIBLE);

				btn_rightTop.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Submitting is offered only while the paper is not yet submitted (state 0
						// or 1); the confirmation's positive button calls commit, and the negative
						// one only closes the dialog.
						if (mState <= 1) {
							try {
								new AlertDialog.Builder(answer_page_activity.this)
										.setIcon(R.drawable.ic_launcher)
										.setTitle("提示").setMessage("提交后将不得修改试卷，确认提交吗")
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														commit();
													}
												})
										.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).setCancelable(true).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							C.showToast(getApplicationContext(), "已提交试卷不能再提交");
						}
					}
				});

			}

			if (tv_head != null)
				tv_head.setText("作业");
			btn_leftTop.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// An answer still in state 0 goes through ExitForBack with request code 1090,
					// and onActivityResult calls close when that screen returns 1090; any other
					// state closes at once.
					if (mAnswer != null && mAnswer.getAw_state() == 0) {
						Intent i = new Intent();
						i.setClass(answer_page_activity.this, ExitForBack.class);
						i.putExtra("rtnCode", 1090);
						startActivityForResult(i, 1090);
					} else {
						close();
					}
				}
			});

			btn_leftBottom.setText("概览");
			btn_leftBottom.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					showMap();
				}
			});

			btn_rightBottom.setText("保存");
			btn_rightBottom.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					// Save runs on a worker: saveCurrentPage reads the current page's widgets,
					// then saveToServer sends the answer; success posts 21012 and any exception
					// posts 21013, and both dismiss pd.
					if (mState < 2) {
						// A new pd is made only when none is showing, so a save started during
						// loading shares the loading dialog.
						if (pd == null) {
							pd = CustomProgressDialog.createDialog(answer_page_activity.this);
							pd.show();
						}

						new Thread() {
							public void run() {
								saveCurrentPage();
								try {
									mAnswer.saveToServer(answer_page_activity.this);
									mHandler.sendEmptyMessage(21012);
								} catch (Exception e) {
									e.printStackTrace();
									mHandler.sendEmptyMessage(21013);
								}
							};
						}.start();
					} else {
						C.showToast(getApplicationContext(), "已提交试卷不能再保存");
					}
				}
			});

			mTabPager = (ViewPager) findViewById(R.id.tabpager);
			mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		}
	}

	/**
	 * Passes the questions to question_grid_activity through the static Constant.questions rather
	 * than the intent; the chosen question comes back as the "no" extra and moves the pager there.
	 */
	void showMap() {
		Constant.questions = mAnswer.mQuestions;
		Intent intent = new Intent(answer_page_activity.this, question_grid_activity.class);
		intent.putExtra("aw_state", mAnswer.aw_state);
		startActivityForResult(intent, RESULT_QUESTION);
	}

	/**
	 * Walks pages 1 to getPageCount(), reading each page's live answer from its view (ticked
	 * option tags for types 1 and 6, the qt_answer text box otherwise), and stops at the first
	 * page whose saved answer and widgets are both empty.
	 */
	void checkResult() {
		for (int i = 1; i <= mAnswer.getPageCount(); i++) {
			try {
				JSONObject page = mAnswer.getPage(i);
				int type = page.getInt("qt_type");
				String answer = page.getString("qt_answer");

				View view = getView(i);
				String result = "";
				if (type == 1 || type == 6) {
					result = this.getOptionsResult(view);
				} else {
					EditText txtResult = (EditText) view.findViewById(R.id.qt_answer);
					result = txtResult.getText().toString();
				}

				// A page counts as unfinished only when both are empty: saved qt_answer "" with
				// nothing ticked moves the pager there and stops, while a saved answer skips the
				// page whatever the widgets show.
				if (answer == null || answer.trim().length() == 0) {
					if (result.equals("")) {
						mTabPager.setCurrentItem(i);
						C.showToast(getApplicationContext(), "未完成题目");
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		C.showToast(getApplicationContext(), "已全部完成");
	}

	/**
	 * Reads the default display's height and width into the static fields; the two inflated
	 * layouts are not attached to anything.
	 */
	@SuppressWarnings("deprecation")
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		View headView = getLayoutInflater().inflate(R.layout.head, null);
		getLayoutInflater().inflate(R.layout.nav_answer, null);
		headView.getHeight();
		headView.getHeight();
	}

	/**
	 * Static, so every instance of this screen shares these two values.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;

	/**
	 * Loading starts only after onCreate has finished, so the handler messages that follow find
	 * btn_rightTop, btn_rightBottom and mTabPager already set.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onDestroy() {
		// Ends the clock, whichever way the screen was left.
		mHandler.removeMessages(PROGRESS_CHANGED);
		super.onDestroy();
	}

	/**
	 * One clock tick, run on the main thread for each PROGRESS_CHANGED message; it returns without
	 * scheduling another tick when timer is null, which is how commit and close stop the clock, or
	 * when the paper is already submitted.
	 */
	private void setTime() {
		if (timer == null)
			return;
		if (mState > 1) {
			return;
		}

		// mState is refreshed from the answer on every tick, so a paper whose state rises above 1
		// stops ticking at the next check.
		mState = mAnswer.getAw_state();

		// On a page change the counter takes that page's stored qt_use_length, or 0 when it is
		// missing; on the same page it adds one. Moving to a page that stored 12 shows 12, then 13
		// one second later.
		if (mPageNum >= 0 && mPageNum < mAnswer.getPageCount()) {
			if (mTimeNo != mPageNum) {
				mTimeNo = mPageNum;
				try {
					JSONObject page = mAnswer.getPage(mTimeNo);
					try {
						qt_use_length = page.getInt("qt_use_length");
					} catch (Exception e) {
						qt_use_length = 0;
					}
				} catch (JSONException e) {
					qt_use_length = 0;
				}
			} else {
				qt_use_length++;
			}
		}
		// mTimeNo + 1 turns the zero-based page index into the question number shown.
		String strState = "第" + (mTimeNo + 1) + "题:" + qt_use_length + "秒";

		mAwLen++;
		// With a limit of 600 seconds, the tick that raises mAwLen from 600 to 601 is the first
		// over the limit and submits the paper; a limit of 0 or less only shows the running total.
		if (mExamLen > 0) {
			if (mAwLen > mExamLen) {
				// timer is cleared before commit so no later tick reschedules itself; the commit
				// failure path (21007) checks the same limit and does not restart the clock once
				// time is up.
				timer = null;
				C.showToast(this, "时间到，考试停止并自动提交");
				commit();
				return;
			} else {
				timer.setText(strState + ",总计" + String.valueOf(mAwLen) + "秒|限"
						+ String.valueOf(mExamLen) + "秒");
				Log.v("timer", "timer:" + mAwLen);
			}
		} else {
			timer.setText(strState + ",总计" + String.valueOf(mAwLen) + "秒");
			Log.v("timer", "timer:" + mAwLen);
		}
		try {
			// Elapsed time is written into the answer JSON on every tick, so a save or close at
			// any moment carries the current total.
			mAnswer.mAnswer.put("aw_length", mAwLen);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The next tick is queued one second after this one finishes, so the count runs at roughly
		// one per second rather than by wall clock.
		mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
	}

	/**
	 * Builds the Answer for a cached product through Answer.getAnswerFromProduct; a null result is
	 * passed on for the caller to handle.
	 */
	private Answer initPaper(Context ctx, CacheProduct product) throws Exception {
		Answer answer = Answer.getAnswerFromProduct(ctx, product);
		return answer;
	}

	/**
	 * Runs on init's worker thread. A null answer posts 21003; otherwise the name
	 * "commit_<userid>_<pp_resourceurl>" is passed through IO.get_ANSWER_FILENAME into
	 * mAnswer.filename, then aw_type 2 posts 21011 and any other type posts 21010 to ask how to
	 * open it.
	 */
	private void getAnswerByProductid(Context ctx, int id) throws Exception {
		CacheProduct cp = CacheProduct.getCacheProduct(ctx, id);

		mAnswer = this.initPaper(ctx, cp);
		if (mAnswer == null) {
			mHandler.sendEmptyMessage(21003);
		} else {
			String commitfile = "commit_" + Config.andUser.getUserid() + "_" + mAnswer.getpp_resourceurl();
			String filename = IO.get_ANSWER_FILENAME(ctx, commitfile);
			mAnswer.filename = filename;
			if (mAnswer.aw_type == 2) {
				mHandler.sendEmptyMessage(21011);
			} else {
				mHandler.sendEmptyMessage(21010);
			}
		}
	}

	/**
	 * Runs on a worker thread: posts appid, userid, an id, a type and taskid to
	 * servlet/ajGetStudyProgressByProductid, merges the returned record into mAnswer, then either
	 * stops (PC-only paper or password needed) or prepares the pages and posts 21001.
	 */
	private void openPaperFromServer() throws Exception {
		Answer answer = this.mAnswer;
		// With neither id set there is nothing to ask the server for, so the failure dialog is
		// shown.
		if (answer.aw_id == 0 && answer.productid == 0) {
			mHandler.sendEmptyMessage(21003);
		} else {
			AndbookApp app = (AndbookApp) this.getApplicationContext();
			String APPID = app.getAppid();
			mOpenStyle = 1;
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", APPID));
			params.add(new BasicNameValuePair("userid", Config.andUser.getUserid()));
			
			// A product lookup sends type 6 for pp_type 1 and type 0 otherwise; without a product
			// id the answer id is sent under the same "productid" key, with type 6 or 4.
			if (answer.productid != 0) {
				// 从产品ID获取
				params.add(new BasicNameValuePair("productid", String.valueOf(answer.productid)));
				if (answer.pp_type == 1)
					params.add(new BasicNameValuePair("type", "6"));
				else
					params.add(new BasicNameValuePair("type", "0"));
			} else {
				// 如果没有产品ID不能获取题目,直接退出
				if (answer.aw_id == 0)
					return;
				// 从答卷ID获取
				params.add(new BasicNameValuePair("productid", String.valueOf(answer.aw_id)));
				if (answer.pp_type == 1)
					params.add(new BasicNameValuePair("type", "6"));
				else
					params.add(new BasicNameValuePair("type", "4"));
			}
			// taskid is always sent, whichever id was used.
			params.add(new BasicNameValuePair("taskid", String.valueOf(answer.taskid)));
			JSONObject rtn = null;
			// A network failure is rethrown after logging; every caller catches it and posts
			// 21003.
			try {
				rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajGetStudyProgressByProductid"),params);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			// The reply is expected as {"value": "<json with content>"} where content is itself a
			// JSON string; any parse failure leaves aw null and the paper is treated as a new
			// answer below.
			JSONObject aw = null;
			try {
				JSONObject json = new JSONObject(rtn.getString("value"));
				aw = new JSONObject(json.getString("content"));
			} catch (Exception e) {

			}

			if (aw != null) {
				try {
					// The state only ever rises: a local state of 2 stays 2 even if the server
					// reports 1.
					if (answer.aw_state < aw.getInt("aw_state"))
						answer.aw_state = aw.getInt("aw_state");

					// The score is read only for a submitted paper; it is written into the answer
					// JSON in both cases.
					if (answer.aw_state >= 2)
						answer.aw_score = aw.getInt("aw_score");
					answer.mAnswer.put("aw_score", answer.aw_score);
					
					answer.questions = aw.getString("questions");
					answer.mQuestions = new JSONArray(answer.questions);
					
					if(!Answer.checkQuestion(answer.mQuestions))
					{
						throw new Exception("问题包含不支持题型");
					}
					
					// aw_length falls back to 0 when the record lacks it, while exam_length and
					// aw_type are required and abort the merge if missing.
					answer.aw_length = 0;
					try{
						answer.aw_length = aw.getInt("aw_length");
					}catch(Exception e){
						
					}
					answer.setExam_length(aw.getInt("exam_length"));

					answer.aw_type = aw.getInt("aw_type");
					// A submitted paper with no local commit file is flagged isUpdate 1, which
					// makes close write a local copy.
					if (answer.aw_state >= 2) {
						answer.aw_resourceurl = aw.getString("aw_resourceurl");
						File file = new File(answer.filename);
						if (!file.exists())
							answer.isUpdate = 1;
					} else {
						// For a product lookup the resource url is the user id, "_" and
						// pp_resourceurl; an answer lookup takes aw_resourceurl as the server
						// sends it.
						if (answer.productid != 0)
							answer.aw_resourceurl = Config.andUser.getUserid() + "_"+ aw.getString("pp_resourceurl");
						else
							answer.aw_resourceurl = aw.getString("aw_resourceurl");
					}
				} catch (JSONException e) {
					// Only a missing or malformed field is passed over; a paper with a question
					// type the app does not support goes on to the caller and is not opened.
				}
			} else {
				// No server record means a fresh attempt: state 0 and score 0 both in the fields
				// and in the answer JSON.
				answer.aw_state = 0;
				answer.aw_score = 0;
				answer.mAnswer.put("aw_score", answer.aw_score);
				answer.mAnswer.put("aw_state", 0);
			}
			// The fields setTime and the commit path use are copied from the merged answer here,
			// after all server values are in.
			answer.aw_truename = Config.andUser.getTruename();
			mState = answer.aw_state;
			mExamLen = mAnswer.getExam_length();
			mAwLen = mAnswer.getAw_length();
			// Only an unsubmitted paper is checked: exam_watch 1 posts the PC-only dialog (21011),
			// and a non-blank password opens the password screen and posts 21002, with page setup
			// waiting for onActivityResult.
			if (answer.aw_state < 2) {
				if(answer.exam_watch == 1){
					mHandler.sendEmptyMessage(21011);
					return;
				} else {
					String pass = mAnswer.getExam_password();
					if (pass != null && pass.trim().length() > 0) {
						openPasswordDialog(pass);
						mHandler.sendEmptyMessage(21002);
						return;
					}
				}
			}
			
			// getData must run before 21001, because the adapter built there reads pages through
			// the views list.
			getData();
			mHandler.sendEmptyMessage(21001);
		}
	}

	/**
	 * Runs on a worker after the user picks the local copy. If the commit file exists, its length,
	 * limit, state, score and questions replace the answer's; any missing key throws JSONException
	 * and the caller posts 21003. Without a file the answer keeps what it already holds.
	 */
	private void openPaperFromLocal() throws JSONException {
		mOpenStyle = 0;
		String commitfile = "commit_" + Config.andUser.getUserid() + "_"+ mAnswer.getpp_resourceurl();
		String filename = IO.get_ANSWER_FILENAME(this, commitfile);
		mAnswer.filename = filename;

		File file;
		file = new File(filename);
		// Only the password check follows; the exam_watch check that the server path makes is not
		// repeated here.
		if (file != null && file.exists()) {
			String awstr = IO.readFile(filename);
			JSONObject aw = new JSONObject(awstr);
			mAnswer.setAw_length(aw.getInt("aw_length"));
			mAnswer.setExam_length(aw.getInt("exam_length"));
			mAnswer.setAw_state(aw.getInt("aw_state"));
			mAnswer.setAw_score(aw.getInt("aw_score"));
			mAnswer.set_questions(aw.getString("questions"));
			mAnswer.questions = aw.getString("questions");
			mAnswer.mQuestions = new JSONArray(mAnswer.questions);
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

	/**
	 * The one place where worker threads hand results to the UI; each case that ends a long task
	 * dismisses pd and sets it to null, so the next task creates a fresh dialog.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages are dropped if the main thread has been interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case PROGRESS_CHANGED:
					setTime();
					break;
				// Pages are ready: for a submitted paper the submit and save buttons are hidden
				// and timer is bound first, because showPageNum writes to timer for submitted
				// papers before startTimer runs.
				case 21001: {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}

					if (mState > 1) {
						C.showToast(answer_page_activity.this, "已经提交，只能阅读不能修改");
						btn_rightTop.setVisibility(android.view.View.INVISIBLE);
						if (timer == null)
							timer = (TextView) findViewById(R.id.timerAnswer);
						btn_rightBottom.setVisibility(android.view.View.INVISIBLE);
					}
					mPageNum = 0;
					showPageNum();
					// Adapter and clock are set up only on the first 21001, so a repeated message
					// just resets the header to page one.
					if (mPagerAdapter == null) {
						mPagerAdapter = new AnswerPageAdapter();
						mTabPager.setAdapter(mPagerAdapter);
						startTimer();

					}

				}
					break;
				// Sent while the password screen opens; only pd is closed, and the pages wait for
				// onActivityResult.
				case 21002:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				// Load failure: the dialog cannot be cancelled, and its only button finishes the
				// screen.
				case 21003:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					new AlertDialog.Builder(answer_page_activity.this)
							.setIcon(R.drawable.ic_launcher)
							.setTitle("提示")
							.setMessage(
									"抱歉，当前网络不好，请确认后重试")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).setCancelable(false).show();
					break;
				// Shows the png fetched by playAttach over the pager; nothing happens if the fetch
				// left the bitmap null.
				case 21004: {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					if (mAttachImage != null)
						ImagePopup.show(answer_page_activity.this, mTabPager,mAttachImage);
				}
					break;
				// The png fetch threw an IOException.
				case 21005: {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(answer_page_activity.this, "打开图片错误");
				}
					break;
				// Commit succeeded; pressing OK returns RESULT_ANSWER with the same extras close
				// sends, using the state after the commit.
				case 21006: {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}

					new AlertDialog.Builder(answer_page_activity.this)
							.setIcon(R.drawable.ic_launcher)
							.setTitle("提示")
							.setMessage("提交成功")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent data = new Intent();
											data.putExtra("aw_id", mAwid);
											data.putExtra("aw_len", mAwLen);
											data.putExtra("aw_starttime", mStarttime);
											data.putExtra("aw_state",mAnswer.getAw_state());
											answer_page_activity.this.setResult(
													RESULT_ANSWER, data);
											finish();
										}
									}).setCancelable(false).show();
				}
					break;
				// Commit failed or threw; the paper stays open for another try.
				case 21007: {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(answer_page_activity.this, "提交答题错误,请联系管理员");
					// The answer is still open: the clock goes on, so the time limit still holds. A submit
					// made when the time was up is not made again each second.
					if (mState < 2 && !isFinishing() && (mExamLen <= 0 || mAwLen <= mExamLen)) {
						timer = (TextView) findViewById(R.id.timerAnswer);
						// Any pending tick is removed before queuing a new one, so at most one
						// tick is ever waiting.
						mHandler.removeMessages(PROGRESS_CHANGED);
						mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
					}
				}
					break;
				// The product was loaded and the user now chooses local or server loading; the
				// answer comes back through RESULT_OPEN.
				case 21010:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					openOpenTypeDialog();
					break;
				// Papers with aw_type 2 or exam_watch 1 cannot be answered on this screen; the
				// only button finishes it.
				case 21011:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					new AlertDialog.Builder(answer_page_activity.this)
							.setIcon(R.drawable.ic_launcher)
							.setTitle("提示")
							.setMessage("抱歉，当前考卷只支持在电脑上答题")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).setCancelable(false).show();
					break;
				// Results of the bottom save button's worker thread.
				case 21012: {
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					C.showToast(getApplicationContext(), "保存答题成功");
				}
				break;
				case 21013: {
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					C.showToast(answer_page_activity.this, "保存答题错误,请联系管理员");
				}
				break;

				case ATTACH_READY:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					try {
						// The picture goes to the view of the page that asked for it.
						ImageView image = (ImageView) msg.obj;
						if (image != null) {
							Bitmap bm = msg.getData().getParcelable("bitmap");
							int no = msg.getData().getInt("no");
							// The tag of each image view is the page number set by the show
							// methods; a missing or non-integer tag stays -1 and never matches.
							int tag = -1;
							try {
								tag = (Integer) image.getTag();
							} catch (Exception e) {
							}
							// A bitmap is placed only when it arrived and its page number equals
							// the view's tag, so a view now showing another page keeps its
							// picture.
							if (bm != null && tag == no) {
								image.setImageBitmap(bm);
							}
						}
					} catch (Exception e) {
					}
					break;
				}
			}

			// Every message, matched or not, is passed on to the base Handler.
			super.handleMessage(msg);
		}
	};

	/**
	 * Shows pd and loads on a worker thread. With an answer id the answer comes from AnswerList,
	 * gets its commit file name and either asks for the password or goes to openPaperFromServer;
	 * without one it goes to getAnswerByProductid. Any exception posts 21003.
	 */
	private void init() {
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(answer_page_activity.this);
			pd.show();
		}

		new Thread() {
			public void run() {
				try {
					// The by-id path checks the password before the server call, so a
					// password-protected answer opens with its local values and never reaches
					// openPaperFromServer.
					if (mAwid != 0) {
						mAnswer = AnswerList.getAnswerById(answer_page_activity.this, mAwid);
						if (mAnswer == null) {
							mHandler.sendEmptyMessage(21003);
						} else {
							mState = mAnswer.getAw_state();
							String commitfile = "commit_"
									+ Config.andUser.getUserid() + "_"
									+ mAnswer.getpp_resourceurl();
							String filename = IO
									.get_ANSWER_FILENAME(
											answer_page_activity.this,
											commitfile);
							mAnswer.filename = filename;
							mExamLen = mAnswer.getExam_length();
							mAwLen = mAnswer.getAw_length();

							String pass = mAnswer.getExam_password();
							if (pass != null && pass.trim().length() > 0) {
								openPasswordDialog(pass);
								mHandler.sendEmptyMessage(21002);
							} else {
								openPaperFromServer();
							}
						}
					} else {
						getAnswerByProductid(answer_page_activity.this,mProductid);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);
				}
			}
		}.start();
	}

	/**
	 * Binds timer and, for an unsubmitted paper, starts ticking one second later. A blank stored
	 * start time means a fresh attempt: now becomes the start and elapsed time resets to 0;
	 * otherwise elapsed time resumes from the answer's aw_length.
	 */
	@SuppressLint("SimpleDateFormat")
	private void startTimer() {
		timer = (TextView) findViewById(R.id.timerAnswer);
		if (mState < 2) {
			mStarttime = mAnswer.getAw_starttime();
			if (mStarttime == null || mStarttime.trim().length() == 0) {
				Date d = new Date();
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
	 * Called from worker threads as well as the main thread; the outcome arrives in
	 * onActivityResult under RESULT_PASSWORD.
	 */
	private void openPasswordDialog(String password) {
		Intent intent = new Intent(answer_page_activity.this,answer_password_activity.class);
		intent.putExtra("password", password);
		startActivityForResult(intent, RESULT_PASSWORD);
	}

	/**
	 * The choice arrives in onActivityResult under RESULT_OPEN.
	 */
	private void openOpenTypeDialog() {
		Intent intent = new Intent(answer_page_activity.this,answer_select_open.class);
		startActivityForResult(intent, RESULT_OPEN);
	}

	/**
	 * Refuses a paper whose state is already above 1. Otherwise a worker saves the current page,
	 * stops the clock, copies elapsed time (only when above 0) and start time into the answer and
	 * calls mAnswer.commit; true posts 21006, and false or any exception posts 21007.
	 */
	private void commit() {
		if (mAnswer.getAw_state() > 1) {
			C.showToast(answer_page_activity.this, "已提交，无法再次提交");
		} else {
			if (pd == null)
				pd = CustomProgressDialog.createDialog(answer_page_activity.this);
			pd.show();
			new Thread() {
				public void run() {
					try {
						saveCurrentPage();
						// Clearing timer makes the next tick return without rescheduling; 21007
						// binds it again if the commit fails with time still left.
						timer = null;
						if (mAwLen > 0)
							mAnswer.setAw_length((int) mAwLen);
						if (mStarttime != null)
							mAnswer.setAw_starttime(mStarttime);
						boolean rtn = mAnswer.commit(answer_page_activity.this);
						if (rtn)
							mHandler.sendEmptyMessage(21006);
						else
							mHandler.sendEmptyMessage(21007);
					} catch (Exception e) {
						mHandler.sendEmptyMessage(21007);
					}
				}
			}.start();
		}
	}

	/**
	 * Back behaves like the top-left button: state 0 asks through ExitForBack, any other state
	 * closes. The key is always consumed, so the system never handles Back directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAnswer != null && mAnswer.getAw_state() == 0) {
				Intent i = new Intent();
				i.setClass(answer_page_activity.this, ExitForBack.class);
				i.putExtra("rtnCode", 1090);
				startActivityForResult(i, 1090);
			} else {
				close();
			}
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	/**
	 * Does nothing when mAnswer is null, so the screen stays open. Otherwise it writes a local
	 * copy when isUpdate is set, then returns RESULT_ANSWER and finishes; a submitted paper
	 * reports aw_id -1 and an open one reports its id, elapsed time, start time and state.
	 */
	private void close() {
		if (mAnswer != null) {
			// The local copy is taken after saveCurrentPage, so the answer shown on the current
			// page is included; timer is cleared first so the clock stops.
			if(mAnswer.isUpdate != 0){
				timer = null;
				saveCurrentPage();
				mAnswer.setAw_length((int) mAwLen);
				mAnswer.setAw_starttime(mStarttime);
				mAnswer.save();
				C.showToast(answer_page_activity.this, "系统已保存到本地，下次本地打开可以获取");
			}
			
			Intent data = new Intent();
			if (mState > 1) {

				data.putExtra("aw_id", -1);
				answer_page_activity.this.setResult(RESULT_ANSWER, data);
				finish();

			} else {
				// Only an answer changed since the last upload is queued by saveToQueue on a
				// background thread; failures are logged only.
				if (mAnswer.hasUpdate) {
					// The flag is cleared before the thread starts, so a second close does not
					// queue the same answer again.
					mAnswer.hasUpdate = false;
					new Thread() {
						public void run() {
							try {
								mAnswer.saveToQueue(answer_page_activity.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
				data.putExtra("aw_id", mAwid);
				data.putExtra("aw_len", mAwLen);
				data.putExtra("aw_starttime", mStarttime);
				data.putExtra("aw_state", mAnswer.getAw_state());
				answer_page_activity.this.setResult(RESULT_ANSWER, data);
				finish();
			}
		}
	}

	/**
	 * Four independent checks, one per screen this activity opens; more than one can never match
	 * the same result because their codes differ.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A false or missing "result" from the password screen finishes this one; true prepares
		// the pages and posts 21001.
		if (RESULT_PASSWORD == requestCode && resultCode == RESULT_PASSWORD
				&& data != null) {
			boolean rtn = data.getBooleanExtra("result", false);
			if (rtn == false) {
				finish();
			} else {
				getData();
				mHandler.sendEmptyMessage(21001);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		if (RESULT_OPEN == requestCode && resultCode == RESULT_OPEN
				&& data != null) {
			// A missing "result" extra counts as true, which loads the local copy; false loads
			// from the server. Both run on a worker, and only failures post 21003.
			boolean rtn = data.getBooleanExtra("result", true);

			if (pd == null) {
				pd = CustomProgressDialog.createDialog(answer_page_activity.this);
				pd.show();
			}

			if (!rtn) {
				new Thread() {
					public void run() {
						try {
							openPaperFromServer();
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(21003);
						}
					}
				}.start();
			} else {
				new Thread() {
					public void run() {
						try {
							openPaperFromLocal();
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(21003);
						}
					}
				}.start();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		// Matched on result code alone; "no" defaults to 0, the first page.
		if (resultCode == RESULT_QUESTION && data != null) {
			int pos = data.getIntExtra("no", 0);
			mTabPager.setCurrentItem(pos);
			super.onActivityResult(requestCode, resultCode, data);
		}
		// ExitForBack confirmed leaving, so the answer is saved and the screen closed.
		if (1090 == requestCode && resultCode == 1090
				&& data != null) {
			close();
		}
	}

	/**
	 * Joins the tags of ticked boxes with commas. Tags are the option ids set in createOptionView,
	 * so with ids 11, 12 and 13 and the first and third ticked the result is "11,13"; with nothing
	 * ticked it is "". Every child of layout_qt_options is cast to CheckBox.
	 */
	String getOptionsResult(View convertView) {
		String result = "";
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);
		CheckBox op;
		for (int i = 0; i < layout.getChildCount(); i++) {
			op = (CheckBox) layout.getChildAt(i);
			if (op.isChecked()) {
				if (result.trim().length() > 0)
					result += ",";
				result += op.getTag().toString();
			}
		}
		return result;
	}

	/**
	 * Finds the RadioGroup by its "singleradiogroup" tag and returns the option id of the first
	 * checked button, or "" when none is checked; the break ends the scan at the first one
	 * checked.
	 */
	String getSingleOptionsResult(View convertView) {
		String result = "";
		RadioGroup layout = (RadioGroup) convertView.findViewWithTag("singleradiogroup");
		RadioButton op;
		for (int i = 0; i < layout.getChildCount(); i++) {
			op = (RadioButton) layout.getChildAt(i);
			if (op.isChecked()) {
				if (result.trim().length() > 0)
					result += ",";
				result += op.getTag().toString();
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the blanks as a JSON array of {"content": text} in screen order; two blanks holding
	 * "a" and nothing give [{"content":"a"},{"content":""}]. Each row is a LinearLayout whose
	 * first child is the EditText built by createBlankOptionView.
	 */
	String getBlankOptionsResult(View convertView) {
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);
		EditText op;
		JSONArray options = new JSONArray();
		for (int i = 0; i < layout.getChildCount(); i++) {
			LinearLayout item = (LinearLayout) layout.getChildAt(i);
			op = (EditText) item.getChildAt(0);
			JSONObject option = new JSONObject();
			try {
				option.put("content", op.getText());
			} catch (JSONException e) {
				try {
					option.put("content", "");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			options.put(option);
		}
		return options.toString();
	}

	/**
	 * For each option in qt_options, looks up the radio buttons tagged "<id>_t" and "<id>_f" and
	 * records the id, the option text and a state of 1 for true, -1 for false or 0 for neither.
	 * Option 7 with "true" picked gives {"id":"7","content":...,"state":1}. A JSON error returns
	 * "".
	 */
	String getTFOptionsResult(View convertView, JSONObject qt) {
		String result = "";
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);
		try {
			JSONArray options = qt.getJSONArray("qt_options");
			JSONArray answers = new JSONArray();

			RadioButton trueRb;
			RadioButton falseRb;
			JSONObject tfop;
			for (int i = 0; i < options.length(); i++) {
				JSONObject op = options.getJSONObject(i);
				String titletag = op.getString("id");
				String truetag = titletag + "_t";
				String falsetag = titletag + "_f";

				tfop = new JSONObject();
				trueRb = (RadioButton) layout.findViewWithTag(truetag);
				falseRb = (RadioButton) layout.findViewWithTag(falsetag);

				tfop.put("id", titletag);
				tfop.put("content", op.getString("content"));

				// A tag lookup that finds nothing leaves trueRb or falseRb null, and the isChecked
				// call then throws.
				if (trueRb.isChecked()) {
					tfop.put("state", 1);
				} else if (falseRb.isChecked()) {
					tfop.put("state", -1);
				} else {
					tfop.put("state", 0);
				}
				answers.put(tfop);
			}
			result = answers.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes the answer on the current page into the page JSON, only while state is 0. getView
	 * inflates the page if it was never shown. Types 1, 6, 4, 3 and 2 are read, and for any other
	 * type the page is written back unchanged.
	 */
	private void saveCurrentPage() {
		if (mPageNum >= 0) {
			int aw_state = mAnswer.getAw_state();
			try {
				if (aw_state == 0) {
					mConvertView = getView(mPageNum);
					JSONObject page = mAnswer.getPage(mPageNum);
					int type = page.getInt("qt_type");
					if (type == 1) {
						String result = getOptionsResult(mConvertView);
						page.put("qt_answer", result);
					} else if (type == 6) {
						String result = getSingleOptionsResult(mConvertView);
						page.put("qt_answer", result);
					} else if (type == 4) {
						String result = getTFOptionsResult(mConvertView, page);
						page.put("qt_answer", result);
					} else if (type == 3) {
						String result = getBlankOptionsResult(mConvertView);
						page.put("qt_answer", result);
					} else if (type == 2)
						page.put("qt_answer", ((EditText) mConvertView.findViewById(R.id.qt_answer)).getText());

					// setPage is called even when no branch changed the page.
					mAnswer.setPage(mPageNum, page);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the cached view of a page, inflating and filling it on first use. views must already
	 * hold a slot for pageno (see getData). A page with no layout (-1) returns null and stays
	 * uncached, so the next call tries again. The returned view also becomes mConvertView.
	 */
	private View getView(int pageno) {
		View convertView = views.get(pageno);
		if (convertView == null) {
			int layout = -1;
			try {
				layout = getPageLayout(pageno);
			} catch (Exception e) {

			}
			if (layout == -1)
				return null;
			convertView = mInflater.inflate(layout, null);
			this.show(pageno, convertView);
			// Cached after show has filled it, so later calls reuse the widgets with whatever the
			// user entered.
			views.set(pageno, convertView);
		}
		mConvertView = convertView;
		return convertView;
	}

	/**
	 * Throws away every built view and makes getPageCount() + 1 empty slots, one more than the
	 * adapter's page count.
	 */
	private void getData() {
		views = new ArrayList<View>();
		for (int i = 0; i <= mAnswer.getPageCount(); i++) {
			views.add(null);
		}
	}

	/**
	 * Builds one CheckBox per option, labelled A, B, C and tagged with the option id, then ticks
	 * those named in the page's comma-separated qt_answer and shows a summary. While the paper is
	 * open it attaches listeners (many-answer for type 1, one-answer otherwise); once submitted it
	 * disables the boxes.
	 */
	private void createOptionView(JSONObject page, View convertView)
			throws JSONException {
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);
		TextView qt_answer_display = (TextView) convertView.findViewById(R.id.qt_answer_display);
		try {
			// The question id on the options layout is how the listeners below find their question
			// in mAnswer.mQuestions.
			layout.setTag(page.getString("qt_id"));
		} catch (Exception e) {

		}

		// Earlier option widgets are removed first, so rebuilding a view does not add a second
		// set.
		layout.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		int aw_state = mAnswer.getAw_state();

		String qt_options = page.getString("qt_options");
		int qt_type = page.getInt("qt_type");
		JSONArray options = new JSONArray(qt_options);
		if (options != null && options.length() != 0) {
			ArrayList<android.widget.CheckBox> chkOptions = new ArrayList<CheckBox>();
			for (int i = 0; i < options.length(); i++) {
				android.widget.CheckBox op = new android.widget.CheckBox(this);
				op.setTextSize(13);
				op.setPadding(0, 5, 10, 10);
				op.setButtonDrawable(R.drawable.mm_rb_blue);
				layout.addView(op, params);
				chkOptions.add(op);
			}

			JSONArray randomOptions = options;

			int len = randomOptions.length();

			for (int i = 0; i < len; i++) {
				JSONObject op = randomOptions.getJSONObject(i);
				CheckBox check = chkOptions.get(i);
				// (char) (i + 65) turns the index into a letter: 0 gives "A" and 2 gives "C".
				check.setText(String.valueOf((char) (i + 65)) + ":" + op.getString("content"));
				check.setTag(op.getString("id"));
				check.setChecked(false);
			}

			String qt_answer = null;
			try {
				qt_answer = page.getString("qt_answer");
			} catch (Exception e) {
			}
			// Each saved id is matched to an option and its box ticked. With option ids 11 to 14
			// and qt_answer "12,14", B and D are ticked and the summary lists "B,D"; ids that
			// match nothing leave the summary "unanswered" in red.
			if (qt_answer != null && qt_answer.trim().length() != 0) {
				String[] aws = qt_answer.split(",");
				String aw = "";
				String id = "";
				String strDisplayAnswer = "";
				for (int i = 0; i < aws.length; i++) {
					if (aws[i].trim().length() != 0) {
						aw = aws[i];

						for (int j = 0; j < len; j++) {
							JSONObject op = randomOptions.getJSONObject(j);
							id = op.getString("id");
							CheckBox check = chkOptions.get(j);
							if (id.trim().equals(aw.trim())) {
								if (strDisplayAnswer.trim().length() > 0)
									strDisplayAnswer += ",";
								strDisplayAnswer += String.valueOf((char) (j + 65));
								check.setChecked(true);
								break;
							}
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

			// Listeners mark the answer as changed (isUpdate and hasUpdate), rebuild the summary,
			// and store the letters of the ticked boxes, such as "A,C", in the matching question's
			// qt_answer; saveView later writes option ids for the same page.
			if (aw_state < 2) {
				if (qt_type == 1) {
					for (int i = 0; i < chkOptions.size(); i++) {
						CheckBox op = chkOptions.get(i);
						op.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton button,
									boolean checked) {
								mAnswer.isUpdate = 1;
								mAnswer.hasUpdate = true;
								button.setChecked(checked);
								// Box to options layout to that layout's parent; findViewById on
								// that parent brings back the options layout.
								View v = (View) button.getParent().getParent();

								if (v == null)
									return;
								CheckBox op;
								Integer qt_id;
								String qt_answer_str = "";
								LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_qt_options);
								if (layout == null)
									return;

								for (int i = 0; i < layout.getChildCount(); i++) {
									op = (CheckBox) layout.getChildAt(i);
									if (op == null)
										continue;
									if (op.isChecked()) {
										if (qt_answer_str.trim().length() > 0)
											qt_answer_str += ",";
										qt_answer_str += String.valueOf((char) (i + 65));
									}
								}
								if (qt_answer_str.trim().length() == 0) {
									qt_answer_display.setText("未回答");
									qt_answer_display.setTextColor(Color.RED);
								} else {
									qt_answer_display.setText("回答("+ qt_answer_str + ")");
									qt_answer_display.setTextColor(Color.BLACK);
								}
								// The layout tag is parsed as an integer; a layout without a
								// numeric qt_id makes Integer.valueOf throw.
								qt_id = Integer.valueOf(String.valueOf(layout.getTag()));
								JSONObject qt = null;
								for (int i = 0; i < mAnswer.mQuestions
										.length(); i++) {
									try {
										qt = mAnswer.mQuestions
												.getJSONObject(i);
										if (qt.getInt("qt_id") == qt_id
												.intValue()) {
											qt.put("qt_answer",qt_answer_str);
											return;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								return;
							}
						});
					}
					return;
				}
				// Here ticking a box first unticks every box in the layout, so at most one stays
				// ticked; unticking the others fires their own listeners before the one ticked is
				// set again.
				for (int i = 0; i < chkOptions.size(); i++) {
					CheckBox op = chkOptions.get(i);
					op.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton button,
								boolean checked) {
							mAnswer.isUpdate = 1;
							mAnswer.hasUpdate = true;
							View v = (View) button.getParent().getParent();
							if (v == null)
								return;
							CheckBox op;
							Integer qt_id;
							String qt_answer_str = "";
							LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_qt_options);
							if (layout == null)
								return;
							// Only a tick clears the others; unticking leaves the rest as they
							// are.
							if (checked) {
								for (int i = 0; i < layout.getChildCount(); i++) {
									op = (CheckBox) layout.getChildAt(i);
									if (op == null)
										continue;
									op.setChecked(false);
								}
							}
							button.setChecked(checked);
							for (int i = 0; i < layout.getChildCount(); i++) {
								op = (CheckBox) layout.getChildAt(i);
								if (op == null)
									continue;
								if (op.isChecked()) {
									if (qt_answer_str.trim().length() > 0)
										qt_answer_str += ",";
									qt_answer_str += String.valueOf((char) (i + 65));
								}
							}
							if (qt_answer_str.trim().length() == 0) {
								qt_answer_display.setText("未回答");
								qt_answer_display.setTextColor(Color.RED);
							} else {
								qt_answer_display.setText("回答("+ qt_answer_str+ ")");
								qt_answer_display.setTextColor(Color.BLACK);
							}

							qt_id = Integer.valueOf(String.valueOf(layout.getTag()));
							JSONObject qt = null;
							for (int i = 0; i < mAnswer.mQuestions.length(); i++) {
								try {
									qt = mAnswer.mQuestions.getJSONObject(i);
									if (qt.getInt("qt_id") == qt_id.intValue()) {
										qt.put("qt_answer", qt_answer_str);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							return;
						}
					});
				}
				return;
			}
			// Submitted paper: the boxes show the saved answer but cannot change.
			for (int i = 0; i < chkOptions.size(); i++) {
				CheckBox op = chkOptions.get(i);
				op.setEnabled(false);
			}

		}
	}

	/**
	 * Same as createOptionView but with RadioButtons inside a RadioGroup tagged
	 * "singleradiogroup", which getSingleOptionsResult looks up; the group allows only one button
	 * checked.
	 */
	private void createSingleOptionView(JSONObject page, View convertView)
			throws JSONException {
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);
		TextView qt_answer_display = (TextView) convertView.findViewById(R.id.qt_answer_display);
		// Without a qt_id the layout is tagged "-1", which the listener can still parse as a
		// number.
		try {
			layout.setTag(page.getString("qt_id"));
		} catch (Exception e) {
			e.printStackTrace();
			layout.setTag("-1");
		}

		layout.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		int aw_state = mAnswer.getAw_state();

		String qt_options = page.getString("qt_options");
		page.getInt("qt_type");
		JSONArray options = new JSONArray(qt_options);
		if (options != null && options.length() != 0) {
			// The radio group sits inside layout_qt_options, so the listener reaches the question
			// id through the group's parent.
			RadioGroup layRadio = new RadioGroup(this);
			layRadio.setTag("singleradiogroup");
			ArrayList<RadioButton> chkOptions = new ArrayList<RadioButton>();
			for (int i = 0; i < options.length(); i++) {
				android.widget.RadioButton op = new RadioButton(this);
				op.setPadding(0, 5, 10, 10);
				op.setTextSize(13);
				op.setButtonDrawable(R.drawable.mm_rb_blue);
				layRadio.addView(op, params);
				chkOptions.add(op);
			}
			layout.addView(layRadio, params);

			JSONArray randomOptions = options;

			int len = randomOptions.length();

			for (int i = 0; i < len; i++) {
				JSONObject op = randomOptions.getJSONObject(i);
				RadioButton check = chkOptions.get(i);
				check.setText(String.valueOf((char) (i + 65)) + ":" + op.getString("content"));
				check.setTag(op.getString("id"));
				check.setChecked(false);
			}

			String qt_answer = null;
			try {
				qt_answer = page.getString("qt_answer");
			} catch (Exception e) {
			}
			if (qt_answer != null && qt_answer.trim().length() != 0) {
				String[] aws = qt_answer.split(",");
				String aw = "";
				String id = "";
				String strDisplayAnswer = "";
				for (int i = 0; i < aws.length; i++) {
					if (aws[i].trim().length() != 0) {
						aw = aws[i];

						for (int j = 0; j < len; j++) {
							JSONObject op = randomOptions.getJSONObject(j);
							id = op.getString("id");
							RadioButton check = chkOptions.get(j);
							if (id.trim().equals(aw.trim())) {
								if (strDisplayAnswer.trim().length() > 0)
									strDisplayAnswer += ",";
								strDisplayAnswer += String.valueOf((char) (j + 65));
								check.setChecked(true);
								break;
							}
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

			// Each change marks the answer changed, refreshes the summary letter and stores the
			// letter of the checked button in the question's qt_answer.
			if (aw_state < 2) {
				for (int i = 0; i < chkOptions.size(); i++) {
					RadioButton op = chkOptions.get(i);
					op.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton button, boolean checked) {
							mAnswer.isUpdate = 1;
							mAnswer.hasUpdate = true;

							// The button's parent is the RadioGroup built above.
							RadioGroup v = (RadioGroup) button.getParent();
							if (v == null)
								return;
							RadioButton op;
							String qt_answer_str = "";
							button.setChecked(checked);
							for (int i = 0; i < v.getChildCount(); i++) {
								op = (RadioButton) v.getChildAt(i);
								if (op == null)
									continue;
								if (op.isChecked()) {
									if (qt_answer_str.trim().length() > 0)
										qt_answer_str += ",";
									qt_answer_str += String.valueOf((char) (i + 65));
								}
							}
							if (qt_answer_str.trim().length() == 0) {
								qt_answer_display.setText("未回答");
								qt_answer_display.setTextColor(Color.RED);
							} else {
								qt_answer_display.setText("回答(" + qt_answer_str + ")");
								qt_answer_display.setTextColor(Color.BLACK);
							}

							LinearLayout parent = (LinearLayout) v.getParent();
							Integer qt_id = Integer.valueOf(String.valueOf(parent.getTag()));
							JSONObject qt = null;
							for (int i = 0; i < mAnswer.mQuestions.length(); i++) {
								try {
									qt = mAnswer.mQuestions.getJSONObject(i);
									if (qt.getInt("qt_id") == qt_id.intValue()) {
										qt.put("qt_answer", qt_answer_str);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							return;
						}
					});
				}
				return;
			}
			for (int i = 0; i < chkOptions.size(); i++) {
				RadioButton op = chkOptions.get(i);
				op.setEnabled(false);
			}
		}
	}

	/**
	 * Maps qt_type to its label: 1 multiple choice, 2 essay, 3 fill-in, 4 true/false, 5 reading
	 * comprehension, 6 single choice, and "unknown" for any other code.
	 */
	private String getQuestionType(int qt_type) {
		String qt_type_desc = "";
		switch (qt_type) {
		case 1:
			qt_type_desc = "多选";
			break;
		case 2:
			qt_type_desc = "问答";
			break;
		case 3:
			qt_type_desc = "填空";
			break;
		case 4:
			qt_type_desc = "判断";
			break;
		case 5:
			qt_type_desc = "阅读理解";
			break;
		case 6:
			qt_type_desc = "单选";
			break;
		default:
			qt_type_desc = "未知";
		}
		return qt_type_desc;
	}

	/**
	 * Fills a choice page (type 1 or 6): header "第n题(label):content", score, optional attachment,
	 * the option widgets, and, for a submitted paper, the marking block with a right or wrong
	 * icon, the check info text and a button that opens the marking page in webview_activity.
	 */
	private void showObjQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		TextView qt_content = (TextView) convertView.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);
		int qt_type = page.getInt("qt_type");

		qt_content.setText("第" + (pageNum + 1) + "题(" + getQuestionType(qt_type)
				+ "):" + page.getString("qt_content"));
		qt_score.setText(page.getString("qt_score") + "分");

		LinearLayout layout_qt_attach = (LinearLayout) convertView.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView.findViewById(R.id.imgAttach);
		// The page number on the image view is what ATTACH_READY compares before placing a
		// downloaded picture.
		imgAttach.setTag(pageNum);
		String qt_attach = null;
		try {
			qt_attach = page.getString("qt_attach");
		} catch (Exception e) {

		}
		if (qt_attach != null && qt_attach.trim().length() != 0) {
			layout_qt_attach.setVisibility(android.view.View.VISIBLE);
			showAttach(pageNum, qt_attach, imgAttach, layout_qt_attach);
		} else {
			layout_qt_attach.setVisibility(android.view.View.GONE);
		}

		// Type 1 gets check boxes for several answers; every other type routed here gets
		// single-answer radio buttons.
		if (qt_type == 1) {
			createOptionView(page, convertView);
		} else {
			createSingleOptionView(page, convertView);
		}

		TextView qt_check_info = (TextView) convertView.findViewById(R.id.qt_check_info);
		ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
		Button qt_read_check_info = (Button) convertView.findViewById(R.id.qt_read_check_info);
		int aw_state = mAnswer.getAw_state();
		// The marking widgets are shown only from state 2 on; before that they are hidden so
		// nothing of the marking shows.
		if (aw_state >= 2) {
			View layout_readcheck = convertView.findViewById(R.id.layout_qt_readcheck);
			if (layout_readcheck != null)
				layout_readcheck.setVisibility(android.view.View.VISIBLE);

			View layout_checkinfo = convertView.findViewById(R.id.layout_qt_checkinfo);
			if (layout_checkinfo != null)
				layout_checkinfo.setVisibility(android.view.View.VISIBLE);

			qt_check_info.setVisibility(android.view.View.VISIBLE);
			try {
				int int_qt_score = page.getInt("qt_score");
				int int_qt_answer_score = page.getInt("qt_answer_score");
				// Full marks gives the right icon: qt_score 5 with qt_answer_score 5 is right, 5
				// with 3 is wrong, and a missing answer score is also wrong.
				if (int_qt_score == int_qt_answer_score) {
					imgCheck.setImageResource(R.drawable.answer_right);
				} else {
					imgCheck.setImageResource(R.drawable.answer_wrong);
				}
			} catch (Exception e) {
				imgCheck.setImageResource(R.drawable.answer_wrong);
			}
			imgCheck.setVisibility(android.view.View.VISIBLE);
			qt_read_check_info.setVisibility(android.view.View.VISIBLE);

			TextView view = (TextView) convertView.findViewById(R.id.qt_answer_display);

			String check = null;
			try {
				check = page.getString("qt_check_info");
			} catch (Exception e) {
			}

			if (check != null) {
				// Jsoup reduces the HTML to its text, so "<p>Good</p>" shows as "Good".
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				// Without qt_check_info, Answer._getCheckInfo is called on the page and the key is
				// read again; if it is still missing, the JSONException reaches show.
				Answer._getCheckInfo(page);
				qt_check_info.setText(page.getString("qt_check_info"));
			}
			qt_read_check_info.setTag(page.getInt("qt_id"));
			// The button's tag is the question id, read back on click to build the ?ar= query of
			// the marking page address.
			qt_read_check_info.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int qt_id = (Integer) v.getTag();
					AndbookApp app = (AndbookApp) getApplicationContext();
					String url = app.getSECUREURL("/app/m_exam_read_checkinfo.html?ar="+ qt_id);

					Intent intent = new Intent(answer_page_activity.this, webview_activity.class);
					Uri uri = Uri.parse(url);
					String type = "html/*";
					intent.setDataAndType(uri, type);
					startActivity(intent);
				}
			});
		} else {
			qt_read_check_info.setVisibility(android.view.View.INVISIBLE);
			qt_check_info.setVisibility(android.view.View.INVISIBLE);
			imgCheck.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * Fills a true/false page like showObjQuestion, but its marking view hides the answer summary
	 * and has no right or wrong icon.
	 */
	private void showTFQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		TextView qt_content = (TextView) convertView.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);

		int qt_type = page.getInt("qt_type");
		qt_content.setText("第" + (pageNum + 1) + "题(" + getQuestionType(qt_type)
				+ "):" + page.getString("qt_content"));
		qt_score.setText(page.getString("qt_score") + "分");

		LinearLayout layout_qt_attach = (LinearLayout) convertView.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView.findViewById(R.id.imgAttach);
		imgAttach.setTag(pageNum);
		String qt_attach = null;
		try {
			qt_attach = page.getString("qt_attach");
		} catch (Exception e) {

		}
		if (qt_attach != null && qt_attach.trim().length() != 0) {
			layout_qt_attach.setVisibility(android.view.View.VISIBLE);
			showAttach(pageNum, qt_attach, imgAttach, layout_qt_attach);
		} else {
			layout_qt_attach.setVisibility(android.view.View.GONE);
		}

		createTFOptionView(page, convertView);

		TextView qt_check_info = (TextView) convertView.findViewById(R.id.qt_check_info);
		Button qt_read_check_info = (Button) convertView.findViewById(R.id.qt_read_check_info);
		int aw_state = mAnswer.getAw_state();
		if (aw_state >= 2) {
			View layout_readcheck = convertView.findViewById(R.id.layout_qt_readcheck);
			if (layout_readcheck != null)
				layout_readcheck.setVisibility(android.view.View.VISIBLE);

			View layout_checkinfo = convertView.findViewById(R.id.layout_qt_checkinfo);
			if (layout_checkinfo != null)
				layout_checkinfo.setVisibility(android.view.View.VISIBLE);

			qt_check_info.setVisibility(android.view.View.VISIBLE);
			qt_read_check_info.setVisibility(android.view.View.VISIBLE);

			TextView qt_answer_display = (TextView) convertView.findViewById(R.id.qt_answer_display);
			// Once marked, the per-option radio buttons show the answer, so the count summary is
			// hidden.
			qt_answer_display.setVisibility(android.view.View.GONE);

			String check = null;
			try {
				check = page.getString("qt_check_info");
			} catch (Exception e) {
			}

			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				Answer._getCheckInfo(page);
				qt_check_info.setText(page.getString("qt_check_info"));
			}
			qt_read_check_info.setTag(page.getInt("qt_id"));
			qt_read_check_info.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int qt_id = (Integer) v.getTag();
					AndbookApp app = (AndbookApp) getApplicationContext();
					String url = app.getSECUREURL("/app/m_exam_read_checkinfo.html?ar="+ qt_id);

					Intent intent = new Intent(answer_page_activity.this, webview_activity.class);
					Uri uri = Uri.parse(url);
					String type = "html/*";
					intent.setDataAndType(uri, type);
					startActivity(intent);
				}
			});
		} else {
			qt_read_check_info.setVisibility(android.view.View.INVISIBLE);
			qt_check_info.setVisibility(android.view.View.INVISIBLE);
		}

	}

	/**
	 * Builds, for each statement, a title row numbered from 1 and a RadioGroup with true and false
	 * buttons tagged "<id>_t" and "<id>_f", the tags getTFOptionsResult looks up. It restores
	 * picks from the JSON-array qt_answer, shows how many are answered, and attaches listeners or
	 * disables the buttons.
	 */
	private void createTFOptionView(JSONObject page, View convertView)
			throws JSONException {
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);

		String qt_id = page.getString("qt_id");
		try {
			layout.setTag(qt_id);
		} catch (Exception e) {

		}

		layout.removeAllViews();
		TextView qt_answer_display = (TextView) convertView.findViewById(R.id.qt_answer_display);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		int aw_state = mAnswer.getAw_state();

		String qt_options = page.getString("qt_options");
		page.getInt("qt_type");
		JSONArray options = new JSONArray(qt_options);
		if (options != null && options.length() != 0) {
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

			ArrayList<TfOption> chkOptions = new ArrayList<TfOption>();
			TfOption tf;

			LinearLayout layTf;
			int number = 1;
			// Title rows and radio groups are added to layout_qt_options one after the other, so
			// the layout alternates row, group, row, group.
			for (int i = 0; i < options.length(); i++) {
				layTf = new LinearLayout(this);
				layTf.setTag(qt_id);

				tf = new TfOption();
				tf.title = new TextView(this);
				tf.tRadio = new RadioButton(this);
				tf.tRadio.setText("正确");
				tf.tRadio.setButtonDrawable(R.drawable.mm_rb_blue);
				tf.fRadio = new RadioButton(this);
				tf.fRadio.setText("错误");
				tf.fRadio.setButtonDrawable(R.drawable.mm_rb_blue);
				layTf.addView(tf.title, params1);
				layout.addView(layTf, params);

				JSONObject op = options.getJSONObject(i);
				RadioGroup tfGroup = new RadioGroup(this);
				tfGroup.setTag(op.getString("id"));
				tfGroup.addView(tf.tRadio, params2);
				tfGroup.addView(tf.fRadio, params2);

				tf.rbgroup = tfGroup;

				// number starts at 1, so the first statement is labelled "1:".
				tf.title.setText(String.valueOf((number + i)) + ":"
						+ op.getString("content"));
				tf.title.setTag(op.getString("id"));
				tf.tRadio.setChecked(false);
				tf.fRadio.setChecked(false);

				tf.tRadio.setTag(op.getString("id") + "_t");
				tf.fRadio.setTag(op.getString("id") + "_f");

				layout.addView(tfGroup, params);

				chkOptions.add(tf);
			}

			JSONArray randomOptions = options;


			int len = randomOptions.length();

			String qt_answer = null;
			try {
				qt_answer = page.getString("qt_answer");
			} catch (Exception e) {
			}
			// A saved state of 1 picks true and -1 picks false; a 0 or an id with no matching
			// option counts as unanswered.
			if (qt_answer != null && qt_answer.trim().length() != 0) {
				JSONArray aws = new JSONArray(qt_answer);
				JSONObject aw;
				String id = "";
				int answernum = 0;
				for (int i = 0; i < aws.length(); i++) {
					aw = aws.getJSONObject(i);

					for (int j = 0; j < len; j++) {
						JSONObject op = randomOptions.getJSONObject(j);
						id = op.getString("id");
						TfOption check = chkOptions.get(j);
						if (id.trim().equals(aw.getString("id"))) {
							int state = aw.getInt("state");
							if (state == 1) {
								check.tRadio.setChecked(true);
								check.fRadio.setChecked(false);
								answernum++;
							} else if (state == -1) {
								check.tRadio.setChecked(false);
								check.fRadio.setChecked(true);
								answernum++;
							}
							break;
						}
					}
				}
				// With 3 statements and 2 answered the summary reads "2/3" in red; only when all
				// are answered does it show as complete.
				if (answernum < len) {
					qt_answer_display.setText(String.valueOf(answernum) + "/"+ String.valueOf(len));
					qt_answer_display.setTextColor(Color.RED);
				} else {
					qt_answer_display.setText("已回答");
					qt_answer_display.setTextColor(Color.BLACK);
				}
			} else {
				qt_answer_display.setText("未回答");
			}

			// Each button's listener marks the answer changed and updates the matching entry of
			// the question's qt_answer array (state 1 for true, -1 for false), then stores the
			// array back as a string.
			if (aw_state < 2) {
				for (int i = 0; i < chkOptions.size(); i++) {
					TfOption op = chkOptions.get(i);

					op.tRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
								public void onCheckedChanged(CompoundButton button, boolean checked) {
									mAnswer.isUpdate = 1;
									mAnswer.hasUpdate = true;
									String opt_id = String.valueOf(button.getTag());
									RadioGroup v = (RadioGroup) button.getParent();

									if (v == null)
										return;
									LinearLayout layout = (LinearLayout) v.getParent();
									if (layout == null)
										return;

									String qt_id = String.valueOf(layout.getTag());
									// The option id is the tag up to the first underscore: "7_t"
									// gives 7.
									Integer id = Integer.valueOf(opt_id.substring(0,opt_id.indexOf("_")));
									JSONObject qt = null;
									for (int i = 0; i < mAnswer.mQuestions.length(); i++) {
										try {
											qt = mAnswer.mQuestions.getJSONObject(i);
											if (qt.getInt("qt_id") == Integer.valueOf(qt_id).intValue()) {
												JSONArray answers = null;
												try{
													answers = qt.getJSONArray("qt_answer");
												}catch(Exception e){
													
												}
												// When qt_answer cannot be read as an array, the
												// entries come from qt_option; getJSONArray throws
												// if that is missing too, and the catch only logs
												// it.
												if (answers == null) {
													answers = qt.getJSONArray("qt_option");
												}
												for (int j = 0; j < answers.length(); j++) {
													JSONObject aw = answers.getJSONObject(j);
													if (aw.getInt("id") == id.intValue()) {
														aw.put("state", 1);
													}
												}

												// qt_answer is stored as a JSON string, the same
												// form getTFOptionsResult produces.
												qt.put("qt_answer",	answers.toString());

												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									// qt is the last question examined, which is the matching one
									// only when the loop ended with break.
									if (qt != null) {
										String qt_answer = null;
										try {
											qt_answer = qt.getString("qt_answer");
										} catch (Exception e) {
										}
										if (qt_answer != null && qt_answer.trim().length() != 0) {
											qt_answer_display.setText("已回答");
										} else {
											qt_answer_display.setText("未回答");
										}
									}
									return;
								}
							});
					op.fRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
								public void onCheckedChanged(CompoundButton button, boolean checked) {
									mAnswer.isUpdate = 1;
									mAnswer.hasUpdate = true;
									String opt_id = String.valueOf(button.getTag());
									RadioGroup v = (RadioGroup) button.getParent();

									if (v == null)
										return;
									LinearLayout layout = (LinearLayout) v.getParent();
									if (layout == null)
										return;

									String qt_id = String.valueOf(layout.getTag());
									Integer id = Integer.valueOf(opt_id.substring(0,opt_id.indexOf("_")));
									JSONObject qt = null;
									for (int i = 0; i < mAnswer.mQuestions.length(); i++) {
										try {
											qt = mAnswer.mQuestions.getJSONObject(i);
											if (qt.getInt("qt_id") == Integer.valueOf(qt_id).intValue()) {
												JSONArray answers = null;
												try{
													answers = qt.getJSONArray("qt_answer");
												}catch(Exception e){
													
												}
												if (answers == null) {
													answers = qt.getJSONArray("qt_option");
												}
												for (int j = 0; j < answers.length(); j++) {
													JSONObject aw = answers.getJSONObject(j);
													if (aw.getInt("id") == id.intValue()) {
														aw.put("state", -1);
													}
												}

												qt.put("qt_answer",	answers.toString());

												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
									if (qt != null) {
										String qt_answer = null;
										try {
											qt_answer = qt.getString("qt_answer");
										} catch (Exception e) {
										}
										if (qt_answer != null && qt_answer.trim().length() != 0) {
											qt_answer_display.setText("已回答");
										} else {
											qt_answer_display.setText("未回答");
										}
									}
									return;
								}
							});
					
				}
				return;
			}
			// Submitted paper: both buttons of every statement are disabled.
			for (int i = 0; i < chkOptions.size(); i++) {
				TfOption op = chkOptions.get(i);
				op.tRadio.setEnabled(false);
				op.fRadio.setEnabled(false);
			}
		}
	}

	/**
	 * Fills a fill-in page: the question text has each bracketed span replaced by a blank marker,
	 * then one text field per expected blank, and the same marking block as the choice pages once
	 * submitted.
	 */
	private void showBlankQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		TextView qt_content = (TextView) convertView.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);
		int qt_type = page.getInt("qt_type");

		qt_content
				.setText("第"+ (pageNum + 1)+ "题("+ getQuestionType(qt_type)+ "):" + filterBlankContent(page.getString("qt_content")));
		qt_score.setText(page.getString("qt_score") + "分");

		LinearLayout layout_qt_attach = (LinearLayout) convertView.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView.findViewById(R.id.imgAttach);
		imgAttach.setTag(pageNum);
		String qt_attach = null;
		try {
			qt_attach = page.getString("qt_attach");
		} catch (Exception e) {

		}
		if (qt_attach != null && qt_attach.trim().length() != 0) {
			layout_qt_attach.setVisibility(android.view.View.VISIBLE);
			showAttach(pageNum, qt_attach, imgAttach, layout_qt_attach);
		} else {
			layout_qt_attach.setVisibility(android.view.View.GONE);
		}

		createBlankOptionView(page, convertView);

		TextView qt_check_info = (TextView) convertView.findViewById(R.id.qt_check_info);
		Button qt_read_check_info = (Button) convertView.findViewById(R.id.qt_read_check_info);
		int aw_state = mAnswer.getAw_state();
		if (aw_state >= 2) {
			View layout_readcheck = convertView.findViewById(R.id.layout_qt_readcheck);
			if (layout_readcheck != null)
				layout_readcheck.setVisibility(android.view.View.VISIBLE);

			View layout_checkinfo = convertView.findViewById(R.id.layout_qt_checkinfo);
			if (layout_checkinfo != null)
				layout_checkinfo.setVisibility(android.view.View.VISIBLE);

			qt_check_info.setVisibility(android.view.View.VISIBLE);
			qt_read_check_info.setVisibility(android.view.View.VISIBLE);

			TextView view = (TextView) convertView.findViewById(R.id.qt_answer_display);

			String check = null;
			try {
				check = page.getString("qt_check_info");
			} catch (Exception e) {
			}

			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				Answer._getCheckInfo(page);
				qt_check_info.setText(page.getString("qt_check_info"));
			}
			qt_read_check_info.setTag(page.getInt("qt_id"));
			qt_read_check_info.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int qt_id = (Integer) v.getTag();

					AndbookApp app = (AndbookApp) getApplicationContext();
					String url = app.getSECUREURL("/app/m_exam_read_checkinfo.html?ar="+ qt_id);

					Intent intent = new Intent(answer_page_activity.this, webview_activity.class);
					Uri uri = Uri.parse(url);
					String type = "html/*";
					intent.setDataAndType(uri, type);
					startActivity(intent);
				}
			});
		} else {
			qt_read_check_info.setVisibility(android.view.View.INVISIBLE);
			qt_check_info.setVisibility(android.view.View.INVISIBLE);
		}
	}
	
	//替换括号内容
	private String filterBlankContent(String content) {
		// Replaces each "(...)" span with "[    ]". "a(x)b(y)" first becomes "a[    ]b(y)", then
		// "a[    ]b[    ]". An opening bracket with no closing one after it ends the loop, and so
		// does running out of opening brackets.
		int start = -1;
		while(true){
			start = content.indexOf("(", start+1);
			if(start < 0)
				return content;
			int end = content.indexOf(")", start+1);
			if(end < 0)
				return content;
			// String.replace swaps every copy of that exact span, so a span repeated later in the
			// text is replaced in one step.
			String bracket = content.substring(start, end + 1);
			content = content.replace(bracket, "[    ]");
		}
	}

	/**
	 * Builds one EditText per entry of qt_result, hinted "空1", "空2" and so on, and tagged with
	 * that entry's content as the reference answer. Saved qt_answer entries fill the fields by
	 * position. An open paper gets editor-action listeners, and a submitted one shows the
	 * reference answer and disables editing.
	 */
	@SuppressLint("NewApi")
	private void createBlankOptionView(JSONObject page, View convertView)
			throws JSONException {
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_options);

		try {
			layout.setTag(page.getString("qt_id"));
		} catch (Exception e) {

		}

		layout.removeAllViews();
		TextView qt_answer_display = (TextView) convertView
				.findViewById(R.id.qt_answer_display);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams blank_params = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		blank_params.setMargins(20, 0, 60, 0);

		int aw_state = mAnswer.getAw_state();

		// The blanks come from qt_result, not qt_options; a missing qt_result throws JSONException
		// to showBlankQuestion.
		String qt_options = page.getString("qt_result");
		JSONArray options = new JSONArray(qt_options);
		if (options != null && options.length() != 0) {

			ArrayList<EditText> chkOptions = new ArrayList<EditText>();
			JSONArray randomOptions = options;

			int len = randomOptions.length();

			for (int i = 0; i < options.length(); i++) {

				LinearLayout layBlank = new LinearLayout(this);
				layBlank.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
				JSONObject blank = randomOptions.getJSONObject(i);
				EditText op = new EditText(this);
				op.setHeight(150);
				op.setHint(String.valueOf("空" + (i + 1)));
				op.setTextSize(13);
				op.setText("");
				op.setEnabled(true);
				// The tag holds the reference answer that the read-only branch appends.
				op.setTag(blank.getString("content"));
				layBlank.addView(op, blank_params);
				layout.addView(layBlank, params);
				chkOptions.add(op);

			}

			String qt_answer = null;
			try {
				qt_answer = page.getString("qt_answer");
			} catch (Exception e) {
			}
			// Saved entries are matched by position: the i-th saved content goes into the i-th
			// field.
			if (qt_answer != null && qt_answer.trim().length() != 0) {
				JSONArray aws = new JSONArray(qt_answer);
				JSONObject aw;
				for (int i = 0; i < aws.length(); i++) {
					aw = aws.getJSONObject(i);
					EditText check = chkOptions.get(i);
					check.setText(aw.getString("content"));
				}

				// Completion is judged by how many entries were saved, not whether they hold text:
				// 3 blanks with 2 saved entries show "未回答完" in red.
				if (aws.length() < len) {
					qt_answer_display.setText("未回答完");
					qt_answer_display.setTextColor(Color.RED);
				} else {
					qt_answer_display.setText("已回答完");
					qt_answer_display.setTextColor(Color.BLACK);
				}
			} else {
				qt_answer_display.setText("未回答");
			}

			if (aw_state < 2) {
				for (int i = 0; i < chkOptions.size(); i++) {
					TextView op1 = chkOptions.get(i);
					// Runs when the keyboard's action key is pressed in a field. It returns false
					// on every path so the editor's default action still runs.
					op1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@SuppressLint("NewApi")
								public boolean onEditorAction(TextView v, int actionId,
										KeyEvent event) {
									mAnswer.isUpdate = 1;
									mAnswer.hasUpdate = true;
									View v1 = (View) v.getParent();

									if (v1 == null)
										return false;
									TextView op;
									Integer qt_id;
									String qt_answer_str = "";
									LinearLayout layout = (LinearLayout) v1.findViewById(R.id.layout_qt_options);
									if (layout == null)
										return false;

									JSONArray options = new JSONArray();
									JSONObject rt;
									String str;
									int count = 0;
									for (int i = 0; i < layout.getChildCount(); i++) {
										op = (TextView) layout.getChildAt(i);
										if (op == null)
											continue;
										rt = new JSONObject();
										str = (String) op.getText();
										if(!str.isEmpty())
											count++;
										try {
											rt.put("content", str);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										options.put(rt);
									}
									qt_answer_str = options.toString();

									if (count < layout.getChildCount()) {
										qt_answer_display.setText("未回答完");
										qt_answer_display
												.setTextColor(Color.RED);
									} else {
										qt_answer_display.setText("已回答完)");
										qt_answer_display
												.setTextColor(Color.BLACK);
									}

									qt_id = Integer.valueOf(String.valueOf(v1.getTag()));
									JSONObject qt = null;
									for (int i = 0; i < mAnswer.mQuestions.length(); i++) {
										try {
											qt = mAnswer.mQuestions.getJSONObject(i);
											if (qt.getInt("qt_id") == qt_id.intValue()) {
												qt.put("qt_answer", qt_answer_str);
												return false;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									return false;
								}
							});
				}
				return;
			}
			// Submitted paper: each field shows its saved text followed by the reference answer,
			// such as "abc(参考答案:xyz)", and is disabled.
			for (int i = 0; i < chkOptions.size(); i++) {
				EditText op = chkOptions.get(i);
				op.setText(op.getText().append(
						"(参考答案:" + op.getTag() + ")"));
				op.setEnabled(false);
			}
		}
	}

	/**
	 * Fills an essay-type page. qt_attach is read without a fallback, so a missing key stops the
	 * page in show. Marked papers show the answer, icon, check info and a marking-page button.
	 * Open papers get a text watcher that copies every edit into the question's qt_answer.
	 */
	private void showSubQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		TextView qt_content = (TextView) convertView.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);
		TextView qt_answer = (TextView) convertView.findViewById(R.id.qt_answer);
		TextView qt_check_info = (TextView) convertView.findViewById(R.id.qt_check_info);
		qt_content.setText("第" + (pageNum + 1) + "题:" + page.getString("qt_content"));
		qt_score.setText("分数:" + page.getString("qt_score"));

		LinearLayout layout_qt_attach = (LinearLayout) convertView.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView.findViewById(R.id.imgAttach);
		ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
		imgAttach.setTag(pageNum);
		String qt_id = "" + page.getString("qt_id");
		// A blank attachment only hides its layout with INVISIBLE, so the space it takes stays.
		String qt_attach = page.getString("qt_attach");
		if (qt_attach != null && qt_attach.trim().length() != 0) {
			showAttach(pageNum, qt_attach, imgAttach, layout_qt_attach);
		} else {
			layout_qt_attach.setVisibility(android.view.View.INVISIBLE);
		}

		int aw_state = mAnswer.getAw_state();
		if (aw_state >= 2) {
			qt_answer.setText("回答:" + page.getString("qt_answer"));
			qt_check_info.setVisibility(android.view.View.VISIBLE);

			try {
				int int_qt_score = page.getInt("qt_score");
				int int_qt_answer_score = page.getInt("qt_answer_score");
				if (int_qt_score == int_qt_answer_score) {
					imgCheck.setImageResource(R.drawable.answer_right);
				} else {
					imgCheck.setImageResource(R.drawable.answer_wrong);
				}
			} catch (Exception e) {
				imgCheck.setImageResource(R.drawable.answer_wrong);
			}

			String check = page.getString("qt_check_info");
			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				qt_check_info.setText("");
			}

			Button qt_read_check_info = (Button) convertView.findViewById(R.id.qt_read_check_info);
			qt_read_check_info.setVisibility(android.view.View.VISIBLE);
			// The whole page JSON goes on the button so the click can read qt_id and the optional
			// comment fields.
			qt_read_check_info.setTag(page);
			qt_read_check_info.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					JSONObject info = (JSONObject) v.getTag();
					int qt_id = 0;
					String qt_comment = "";
					String qt_comment_attach = "";
					try {
						qt_id = info.getInt("qt_id");
						try {
							qt_comment = info.getString("qt_comment");
						} catch (Exception e) {
						}
						try {
							qt_comment_attach = info.getString("qt_comment_attach");
						} catch (Exception e) {
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}

					AndbookApp app = (AndbookApp) getApplicationContext();
					// The comment and its attachment are put into the query as they are, and a
					// current-millisecond t value makes each address different.
					String url = app.getSECUREURL("/app/m_exam_read_checkinfo.html?ar=" + qt_id + "&qt_comment=" + qt_comment + "&qt_comment_attach=" + qt_comment_attach + "&t="+new Date().getTime());

					Intent intent = new Intent(answer_page_activity.this,webview_activity.class);
					Uri uri = Uri.parse(url);
					String type = "html/*";
					intent.setDataAndType(uri, type);
					startActivity(intent);
				}
			});
		} else {
			qt_check_info.setVisibility(android.view.View.INVISIBLE);

			String answer_content = "";
			try {
				answer_content = page.getString("qt_answer");
			} catch (Exception e) {

			}
			qt_answer.setText(answer_content);
			qt_answer.setTag(qt_id);
			// The qt_answer view carries the question id as a String, which afterTextChanged reads
			// back to find its question.
			qt_answer.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,int before, int count) {
				}

				// Called after every edit, so the stored answer always equals the text box; each
				// call also marks the answer changed.
				public void afterTextChanged(Editable editable) {
					mAnswer.isUpdate = 1;
					mAnswer.hasUpdate = true;
					String qt_id = (String) qt_answer.getTag();
					JSONObject qt = null;
					for (int i = 0; i < mAnswer.mQuestions.length(); i++) {
						try {
							qt = mAnswer.mQuestions.getJSONObject(i);
							if (qt.getInt("qt_id") == Integer.valueOf(qt_id)
									.intValue()) {
								qt.put("qt_answer", editable
										.toString());
								return;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			});

		}

	}

	/**
	 * Tags the view with its page number, which saveView reads back, and fills it by type: 1 and 6
	 * as choice pages, 4 as true/false, 3 as fill-in, and anything else as an essay page. A JSON
	 * error is logged and leaves the page partly filled.
	 */
	public void show(int pageNum, View convertView) {
		try {
			convertView.setTag(pageNum);
			JSONObject page = mAnswer.getPage(pageNum);
			int qt_type = page.getInt("qt_type");
			if (qt_type == 1 || qt_type == 6) {
				showObjQuestion(pageNum, page, convertView);
			} else if (qt_type == 4) {
				showTFQuestion(pageNum, page, convertView);
			} else if (qt_type == 3) {
				showBlankQuestion(pageNum, page, convertView);
			} else {
				showSubQuestion(pageNum, page, convertView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Serves pages from the views cache; the objects it returns are the views themselves, which is
	 * what isViewFromObject compares.
	 */
	class AnswerPageAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return mAnswer == null ? 0 : mAnswer.getPageCount();
		}

		/**
		 * The view leaves the pager but stays cached in views, so coming back shows the same
		 * widgets with their entries.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			View v = getView(position);
			((ViewPager) container).removeView(v);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View v = getView(position);
			((ViewPager) container).addView(v);
			return v;
		}

	}

	/**
	 * Logs the text on every change and does nothing else.
	 */
	class MyEditTextChangeListener implements TextWatcher {
		private String TAG = this.getClass().getName();

		public void beforeTextChanged(CharSequence charSequence, int start,
				int before, int count) {
			Log.i("MyEditTextChangeListener", "beforeTextChanged---" + charSequence.toString());
		}

		public void onTextChanged(CharSequence charSequence, int start,
				int before, int count) {
			Log.i("MyEditTextChangeListener", "onTextChanged---" + charSequence.toString());
		}

		public void afterTextChanged(Editable editable) {
			Log.i("MyEditTextChangeListener", "afterTextChanged---");
		}
	}

	/**
	 * Choice, fill-in and true/false pages (types 1, 6, 3, 4) share the objective layout; other
	 * types use the subjective layout, or its checked form once the state is 2 or more. Returns -1
	 * when there is no answer or the page cannot be read.
	 */
	public int getPageLayout(int pageNum) {
		int layout = -1;
		if (mAnswer != null) {
			int aw_state = mAnswer.getAw_state();
			try {
				JSONObject page = mAnswer.getPage(pageNum);
				if (page == null)
					throw new Exception("题目解析不存在" + pageNum);
				int type = page.getInt("qt_type");
				if (type == 1 || type == 6 || type == 3 || type == 4) {
					layout = R.layout.answer_details_question_objective;
				} else if (aw_state < 2) {
					layout = R.layout.answer_details_question_subjective;
				} else {
					layout = R.layout.answer_details_question_subjective_checked;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return layout;
	}

	/**
	 * Called on every pager selection. The page being left is saved through saveView before
	 * mPageNum moves, so its answer is written under its own page number; reaching the last or
	 * first page adds a notice.
	 */
	public void changeToPage(int pageno) {
		if (mPageNum >= 0) {
			View v = getView(mPageNum);
			this.saveView(v);
		}
		if (pageno == mAnswer.getPageCount() - 1) {
			C.showToast(answer_page_activity.this,	"已经是最后一题");
		}
		if (pageno == 0) {
			C.showToast(answer_page_activity.this, "已经是第一道题");
		}
		mPageNum = pageno;
		showPageNum();
	}

	/**
	 * Writes the answers in a page view back into its page JSON, only while the state is 0. The
	 * page number comes from the view's tag set in show. Types 1, 6, 4 and 3 have their own
	 * readers, and any other type reads the qt_answer text box.
	 */
	void saveView(View oldView) {
		int oldPageNum = (Integer) oldView.getTag();
		int aw_state = mAnswer.getAw_state();
		try {
			if (aw_state == 0) {
				JSONObject page = mAnswer.getPage(oldPageNum);
				int type = page.getInt("qt_type");
				if (type == 1) {
					String result = getOptionsResult(oldView);
					page.put("qt_answer", result);
				} else if (type == 6) {
					String result = getSingleOptionsResult(oldView);
					page.put("qt_answer", result);
				} else if (type == 4) {
					String result = getTFOptionsResult(oldView, page);
					page.put("qt_answer", result);
				} else if (type == 3) {
					String result = getBlankOptionsResult(oldView);
					page.put("qt_answer", result);
				} else {
					EditText txtResult = (EditText) oldView.findViewById(R.id.qt_answer);
					page.put("qt_answer", txtResult.getText());
				}
				// Time is stored only when the running counter belongs to this page and is above
				// 0, so a page the clock never reached keeps its stored time.
				if (mTimeNo == oldPageNum && qt_use_length > 0)
					page.put("qt_use_length", qt_use_length);
				mAnswer.setAw_length((int) mAwLen);
				mAnswer.setPage(oldPageNum, page);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps mPageNum by to, refusing to go past the last page count or below 0, then stores the
	 * old page's answer read from mConvertView, which must still hold that page's view; page 0 is
	 * never stored here.
	 */
	public void changePage(int to) {
		int oldPageNum = mPageNum;
		if (to > 0) {
			if (mPageNum >= mAnswer.getPageCount()) {
				C.showToast(answer_page_activity.this, "已经是最后一题");
				return;
			}
		} else {
			if (mPageNum <= 0) {
				C.showToast(answer_page_activity.this, "已经是第一道题");
				return;
			}
		}
		mPageNum += to;
		showPageNum();
		if (oldPageNum != 0 && mAnswer.getAw_state() == 0) {
			try {
				JSONObject page = mAnswer.getPage(oldPageNum);
				int type = page.getInt("qt_type");
				if (type == 1) {
					String result = getOptionsResult(mConvertView);
					page.put("qt_answer", result);
				} else if (type == 6) {
					String result = getSingleOptionsResult(mConvertView);
					page.put("qt_answer", result);
				} else if (type == 3) {
					String result = getBlankOptionsResult(mConvertView);
					page.put("qt_answer", result);
				} else if (type == 4) {
					String result = getTFOptionsResult(mConvertView, page);
					page.put("qt_answer", result);
				} else {
					EditText txtResult = (EditText) mConvertView.findViewById(R.id.qt_answer);
					page.put("qt_answer", txtResult.getText());
				}
				mAnswer.setAw_length((int) mAwLen);
				mAnswer.setPage(oldPageNum, page);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates the header. For a submitted paper it shows score over total in tv_head and
	 * per-question and total seconds in timer. Otherwise it shows "n/total" with n counted from 1.
	 * A negative mPageNum instead reads score and time from page 0.
	 */
	private void showPageNum() {
		if (mPageNum >= 0) {
			if (mAnswer.getAw_state() >= 2) {
				String title = "";
				title += "考试得"
						+ mAnswer.getAw_score() + "/"+ mAnswer.getpp_score() + "分";
				tv_head.setText(title);
				try {
					JSONObject page = mAnswer.getPage(mPageNum);
					// title is reassigned here, so timer shows only the question's time; if
					// qt_use_length is missing, the fallback text is appended to the score text
					// instead.
					title = "第" + ( mPageNum + 1)+ "题用"+ page.getInt("qt_use_length")+"秒";
				} catch (JSONException e) {
					title += "第" + (mPageNum + 1)+ "题用1秒";
				}
				title += "|总计" + mAnswer.getAw_length() + "秒";
				timer.setText(title);
			} else {
				tv_head.setText(String.valueOf(mPageNum + 1) + "/"+ mAnswer.getPageCount());
			}
		} else {
			// Reached only with a negative mPageNum; a missing key falls back to the raw
			// "mPageNum/total".
			try {
				JSONObject page = mAnswer.getPage(0);
				String title = "";
				title += "得分:" + page.getString("aw_score") + "/"+ page.getString("pp_score");
				title += ";用时" + page.getInt("aw_length") + "秒";
				tv_head.setText(title);
			} catch (JSONException e) {
				e.printStackTrace();
				tv_head.setText(String.valueOf(mPageNum) + "/"
						+ mAnswer.getPageCount());
			}
		}
	}

	/**
	 * Only selection matters; scroll events are ignored.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageSelected(int arg0) {
			changeToPage(arg0);
		}
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		public void onPageScrollStateChanged(int arg0) {}
	}
	/**
	 * Holds the widgets of one true/false row while createTFOptionView builds and restores it.
	 */
	public final class TfOption extends ItemHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		public RadioButton tRadio;
		public RadioButton fRadio;
		public RadioGroup rbgroup;
		public TextView title;
	}

	/**
	 * Blocking GET that decodes the body into a Bitmap, so it must run off the main thread. A
	 * connect timeout of 0 means waiting without limit. An IOException, or a body that does not
	 * decode, gives null.
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			// HttpURLConnection takes 0 as no timeout.
			conn.setConnectTimeout(0);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Shows a question attachment. Picture types (png, bmp, jpg, jpeg) are downloaded on a worker
	 * and posted to the page's image view with ATTACH_READY. A click on the layout opens the
	 * attachment through playAttach. When vp.getOffline() returns 1, a Product record is created
	 * for the address if none exists, and a downloaded copy is opened instead.
	 */
	private void showAttach(int pagenum, final String qt_attach,
			ImageView imgAttach, LinearLayout l) {
		// The suffix is the text after the last dot: "a.b.jpg" gives "jpg"; a name without a dot
		// gives the whole name.
		String[] names = qt_attach.split("\\.");
		String suffix = names[names.length - 1];
		final String docType = Constant.getDocType(suffix);

		mImageAttach = imgAttach;

		// No message is sent when the download returns null, so the image view stays as it is.
		new Thread() {
			public void run() {
				if (docType.equalsIgnoreCase("png")
						|| docType.equalsIgnoreCase("bmp")
						|| docType.equalsIgnoreCase("jpg")
						|| docType.equalsIgnoreCase("jpeg")) {
					AndbookApp app = (AndbookApp) getApplicationContext();
					String attach = app.getCDNURL("paper/attach/"+ qt_attach);
					Bitmap bitmap = getHttpBitmap(attach);

					if (bitmap != null) {
						Message msg = new Message();
						msg.what = ATTACH_READY;
						msg.obj = imgAttach;
						Bundle b = new Bundle();
						b.putParcelable("bitmap", bitmap);
						b.putInt("no", pagenum);
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				} else {
					String iconname = docType + 3;
					Resources resources = answer_page_activity.this.getResources();
					int indentify = resources.getIdentifier(getPackageName()+":drawable/"+iconname, null, null);
					if (indentify > 0){
						resources.getDrawable(indentify);
					}
				}
			}
		}.start();

		// The address is built again on each click, so a copy that finished downloading since the
		// page was built is picked up.
		l.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AndbookApp app = (AndbookApp) getApplicationContext();
				String attach = app.getCDNURL("paper/attach/" + qt_attach);
				if (vp.getOffline() == 1) {
					try {
						Product p = Product.getProduct(getApplicationContext(), attach);
						if(p!=null && p.isDownload()==1){
							attach = p.getUrl();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				playAttach(docType, attach);
			}
		});
		// Record creation runs on its own thread; failures are logged only.
		if (vp.getOffline() == 1) {
			new Thread() {
				public void run() {
					AndbookApp app = (AndbookApp) getApplicationContext();
					String url = app.getCDNURL("paper/attach/"+ qt_attach);
					try {
						if (Product.getProduct(getApplicationContext(), url) == null) {
							new Product(getApplicationContext(), url);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Routes an attachment by its document type: doc, ppt, pdf, excel and html open in FlipBook,
	 * text in TurnBook, and movies in VideoPlayerActivity. png is fetched on a worker and shown
	 * through 21004, or 21005 on IOException. Every other type, including jpg, only gets the "not
	 * supported" toast.
	 */
	private void playAttach(String doctype, final String url) {
		if (doctype.equals("doc") || doctype.equals("ppt") || doctype.equals("pdf") || doctype.equals("excel")) {

			Uri uri = Uri.parse(url);
			String type = "pdf/*";
			Intent intent = new Intent(answer_page_activity.this, FlipBook.class);
			intent.setDataAndType(uri, type);
			startActivity(intent);
		} else if (doctype.equals("html")) {
			Uri uri = Uri.parse(url);
			String type = "html/*";
			Intent intent = new Intent(answer_page_activity.this, FlipBook.class);
			intent.setDataAndType(uri, type);
			startActivity(intent);
		} else if (doctype.equals("text")) {
			Uri uri = Uri.parse(url);
			String type = "txt/*";
			Intent intent = new Intent(answer_page_activity.this,TurnBook.class);
			intent.setDataAndType(uri, type);
			startActivity(intent);
		} else if (doctype.equals("movies")) {
			Uri uri = Uri.parse(url);
			String type = "video/*";
			Intent intent = new Intent(answer_page_activity.this,VideoPlayerActivity.class);
			intent.setDataAndType(uri, type);
			startActivity(intent);
		} else if (doctype.equals("png")) {

			// The fetched bitmap goes through the shared mAttachImage field, which the 21004
			// handler reads.
			new Thread() {
				public void run() {
					try {
						mAttachImage = IO.returnBitMap(answer_page_activity.this,url);
						mHandler.sendEmptyMessage(21004);
					} catch (java.io.IOException e) {
						mHandler.sendEmptyMessage(21005);
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			// Types with no viewer end here.
			Toast.makeText(this, "文档格式不支持在手机设备上打开",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * List adapter with one row per page, showing the question number, objective or subjective,
	 * full and earned score, and a check or cross icon when the two scores are or are not equal.
	 */
	class QuestionAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		QuestionAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return (mAnswer != null && mAnswer.getPageCount() > 0) ? mAnswer.getPageCount() : 0;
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
		 * A fresh row is inflated for every call instead of reusing convertView, and it is also
		 * stored in mConvertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject page = null;
			try {
				// The row at position reads page position + 1 while its title shows question
				// position + 1.
				page = mAnswer.getPage(position + 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			convertView = mInflater.inflate(R.layout.answer_details_cover_list_item, null);
			mConvertView = convertView;
			if (page != null) {
				try {
					int pp_score = page.getInt("qt_score");
					int aw_score = page.getInt("qt_answer_score");
					int type = page.getInt("qt_type");
					String tt = "";
					if (type == 1 || type == 6)
						tt = "第" + (position + 1) + "题,客观题,总分" + pp_score + ",得分"
								+ aw_score;
					else
						tt = "第" + (position + 1) + "题,主观题,总分" + pp_score + ",得分"
								+ aw_score;
					TextView title = (TextView) convertView.findViewById(R.id.title);
					ImageView img = (ImageView) convertView.findViewById(R.id.img);
					title.setText(tt);
					// Full score earned gives the check icon, any other score the cross; a missing
					// score key leaves the row untitled.
					if (aw_score == pp_score)
						img.setImageResource(R.drawable.mm_btn_check);
					else
						img.setImageResource(R.drawable.mm_btn_cha);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}

}
