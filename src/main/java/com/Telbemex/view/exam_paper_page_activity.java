/*
 * Shows an exam paper passed in as a JSON string under the "paper" extra, with one ViewPager page
 * for a cover and one per question, and lets the user forward the same JSON to a send-to list
 * screen. Loading runs on a worker thread that builds an Answer from the JSON and sizes the view
 * cache, then posts message 21001 so the handler on the main thread attaches the pager adapter and
 * drops the progress dialog. Page views are inflated lazily by page index and kept in a cache, so
 * input on a page survives the pager removing it. When a swipe leaves a question page while the
 * answer state is 0, its answer is read back from the cached view into that question's JSON.
 * Attachments open in an in-app viewer chosen by file type, while images are fetched on a worker
 * thread and shown through the handler.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.Telbemex.data.IO;
import com.Telbemex.data.ImagePopup;
import com.Telbemex.data.Product;
import com.Telbemex.data.Question;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Page index 0 is the cover and index i, from 1 to N, is question i, stored at mAnswer.getPage(i -
 * 1); views, getPageLayout, show, the adapter and the header text all use this numbering.
 */
public class exam_paper_page_activity extends BaseActivity {
	/**
	 * 屏幕宽度
	 */
	private static int screenWidth = 0;
	/**
	 * 屏幕高度
	 */
	private static int screenHeight = 0;
	
	/**
	 * 对应的layout布局文件
	 */
	private LayoutInflater mInflater;

	/**
	 * 题目翻页控件
	 */
	private ViewPager mTabPager;
	/**
	 * 题目区域的高度
	 */
	private int paperHeight;

	/**
	 * 加载进度框
	 */
	public ProgressDialog pd;
	
	/**
	 * 时间显示文本框
	 */
	private  TextView timer;
	
	/**
	 * 图片预览 
	 */
	private Bitmap mAttachImage = null;

	/**
	 * 答案列表
	 */
	Answer mAnswer = null;
	/**
	 * 当前的页码
	 */
	private int mPageNum = 0;
	/**
	 * 作业内容
	 */
	private String mPaperString = "";
	/**
	 * 当前作业的时长
	 */
	private long mExamLen = 0;
	/**
	 * 执行的时长，计时
	 */
	private long mAwLen = 0;
	/**
	 * 开始时间
	 */
	private String mStarttime = null;
	/**
	 * 当前Activity的tag
	 */
	private final String TAG = "ANSWER";
	/**
	 * 手势操作，左右滑动
	 */
	private final char FLING_CLICK = 0;
	private final char FLING_LEFT = 1;
	private final char FLING_RIGHT = 2;
	private char flingState = FLING_CLICK;

	/**
	 * 左右翻页的convert
	 */
	private View mConvertView = null;

	/**
	 * 按发送时转回的值
	 */
	private final int RESULT_SEND = 11010;
	/**
	 * 返回给调用页面的结果码
	 */
	private final int RESULT_SENDTO = 1010;
	private final int PROGRESS_CHANGED = 1011;
	/**
	 * 当前作业的状态
	 */
	private int mState = 0;
	/**
	 * 各页的视图
	 */
	ArrayList<View> views = new ArrayList<View>();
	/**
	 * 翻页的adapter
	 */
	AnswerPageAdapter mPagerAdapter = null;
	/**
	 * 左下角按钮
	 */
	private Button btn_leftBottom = null;
	/**
	 * 右下角按钮
	 */
	private Button btn_rightBottom = null;
	/**
	 * 设置对象
	 */
	ViewerPreferences vp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_page);
		// 读取设置
		vp = new ViewerPreferences(this);
		// 布局加载器
		mInflater = LayoutInflater.from(this);
		// initData only stores the paper string, and the send button forwards it unchanged; the
		// string is parsed later, in init, which onPostCreate starts.
		initData();
		// 初始化头部
		initHead();
		// 左上角按钮设为返回并隐藏
		if (btn_leftTop != null) {
			btn_leftTop.setText("返回");
			btn_leftTop.setVisibility(View.INVISIBLE);
		}
		btn_leftBottom = (Button) findViewById(R.id.btn_leftBottom);
		btn_rightBottom = (Button) findViewById(R.id.btn_rightBottom);

		if (tv_head != null) {
			tv_head.setText("试卷内容");
		}
		// 定时显示的控件
		timer = (TextView) findViewById(R.id.timerAnswer);
		if (timer != null) {
			timer.setVisibility(View.INVISIBLE);
		}

		btn_leftBottom.setText("返回");

		btn_leftBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// The send button hands the raw paper JSON to the send-to list screen, and its reply
		// arrives in onActivityResult under request code RESULT_SEND.
		btn_rightBottom.setText("发送");
		btn_rightBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(exam_paper_page_activity.this,
						exam_sendto_list_activity.class);
				intent.putExtra("paper", mPaperString);
				startActivityForResult(intent, RESULT_SEND);
			}
		});
		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		// Each swipe goes to changeToPage, which saves the answer of the page being left before
		// moving on.
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.add(this);
	}

	 @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending load, image and send messages so the handler does not touch this activity
        // or its dialog after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        AndbookApp app = (AndbookApp) getApplication();
		app.activities.remove(this);
    }
	
	/**
	 * 获取屏幕的大小
	 */
	private void getScreenSize() {
		/**
		 * 获取屏幕大小，定义上下结合部的高度
		 */
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		LayoutInflater inflater = getLayoutInflater();
		View headView = inflater.inflate(R.layout.head, null);
		inflater.inflate(R.layout.nav_answer, null);
		int headHeight = headView.getHeight();
		int bottomHeight = headView.getHeight();
		/**
		 * 题目区域的高度
		 */
		paperHeight = (screenHeight - headHeight - bottomHeight - 20);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The dialog exists before init starts the worker thread, and the handler dismisses it on
		// message 21001, 21002 or 21003.
		if (pd == null) {
			pd = ProgressDialog.show(exam_paper_page_activity.this, "",
					"加载作业", true);
		}
		init();
	}

	/**
	 * 初始化数据内容
	 */
	private void init() {
		/** 数据内容 */
		new Thread() {
			@Override
			public void run() {
				try {
					// Malformed JSON is reported the same way as a null Answer: message 21003, an
					// error toast and no adapter, so the pager stays empty.
					JSONObject paper = new JSONObject(mPaperString);
					mAnswer = Answer.getAnswerFromPaper(
							exam_paper_page_activity.this, paper);
					if (mAnswer == null) {
						mHandler.sendEmptyMessage(21003);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);
					return;
				}
				// mState and the view cache are set on the worker thread before 21001 is posted,
				// so the adapter created in the handler finds one null slot per page.
				mState = mAnswer.getAw_state();
				getData();
				mHandler.sendEmptyMessage(21001);
			};
		}.start();
	}

	private void initData() {
		/** 试卷内容 */
		mPaperString = getIntent().getStringExtra("paper");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键关闭页面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key ends the screen the same way as the left bottom button.
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void close() {
		// Leaving without sending reports rtn false under RESULT_SENDTO; rtn true is reported only
		// by message 21006 after a successful send.
		Intent data = new Intent();
		data.putExtra("rtn", false);
		setResult(RESULT_SENDTO, data);
		finish();
	}

	/**
	 * 得到选择题的答案
	 * 
	 * @param view
	 * @return
	 */
	String getOptionsResult(View view) {
		// Joins the tags of the checked boxes, which createOptionView sets to option ids, in
		// on-screen order; e.g. boxes A and C checked with ids 12 and 30 give "12,30", and none
		// checked give an empty string. Every child of layout_qt_options is cast to CheckBox.
		String result = "";
		LinearLayout layout = (LinearLayout) view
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
	 * 读取view
	 * 
	 * @param pageno
	 * @return
	 */
	private View getView(int pageno) {
		// Returns the cached view for pageno, inflating and filling it on first use; when
		// getPageLayout gives -1 the method returns null and caches nothing.
		View convertView = views.get(pageno);
		if (convertView == null) {
			int layout = getPageLayout(pageno);
			if (layout == -1) {
				return null;
			}
			convertView = mInflater.inflate(layout, null);
			show(pageno, convertView);
			views.set(pageno, convertView);
		}
		// mConvertView always ends up as the view getView returned last, whatever page that was.
		// changePage reads the answers to store from the cached view of the page it leaves.
		mConvertView = convertView;
		return mConvertView;
	}

	/**
	 * 初始化数据
	 */
	private void getData() {
		// One slot more than the question count, because slot 0 is the cover; e.g. 10 questions
		// give 11 slots indexed 0 to 10, matching AnswerPageAdapter.getCount.
		views = new ArrayList<View>();
		for (int i = 0; i <= mAnswer.getPageCount(); i++) {
			views.add(null);
		}
	}

	/**
	 * 显示封面内容
	 * 
	 * @param page
	 * @param convertView
	 * @throws JSONException
	 */
	private void showCover(JSONObject page, View convertView)
			throws JSONException {
		// page is the paper-level object, not a question; a missing pp_subtype, pp_title or
		// pp_score throws JSONException, which show catches and logs.
		TextView memo = (TextView) convertView.findViewById(R.id.pp_memo);
		TextView type = (TextView) convertView.findViewById(R.id.pp_type);
		TextView title = (TextView) convertView.findViewById(R.id.pp_title);
		TextView exam_length = (TextView) convertView
				.findViewById(R.id.exam_length);
		TextView pp_score = (TextView) convertView.findViewById(R.id.pp_score);
		TextView pp_check_info = (TextView) convertView
				.findViewById(R.id.pp_check_info);
		String strtype = "所属课程" + page.getString("pp_subtype");
		type.setText(strtype);
		title.setText(page.getString("pp_title"));
		exam_length.setVisibility(View.INVISIBLE);
		pp_score.setText("总分:" + page.getString("pp_score"));
		pp_check_info.setVisibility(View.INVISIBLE);
		// Questions with qt_type 1 count as objective and every other type as subjective; e.g.
		// types 1, 2, 1, 3 give "总题数:4道，客观题2，主观题2".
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
		// The summary is also written back into the paper JSON under pp_memo.
		page.put("pp_memo", mm);
	}

	/**
	 * 生成题目的选项
	 * 
	 * @param page
	 * @param convertView
	 * @throws JSONException
	 */
	private void createOptionView(JSONObject page, View convertView)
			throws JSONException {
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_options);
		// Old boxes are cleared first so that a repeat call does not add a second set of options.
		layout.removeAllViews();
		final TextView qt_answer_display = (TextView) convertView
				.findViewById(R.id.qt_answer_display);
		/** 控制选择控制 */
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int aw_state = mAnswer.getAw_state();
		String qt_options = page.getString("qt_options");
		JSONArray options = new JSONArray(qt_options);
		if (options != null && options.length() != 0) {
			ArrayList<CheckBox> chkOptions = new ArrayList<CheckBox>();
			for (int i = 0; i < options.length(); i++) {
				CheckBox op = new CheckBox(this);
				layout.addView(op, params);
				chkOptions.add(op);
				// Whenever a box toggles, the listener rebuilds the shown answer from all sibling
				// boxes in position order, lettered A, B, C by index. The box's parent is
				// layout_qt_options itself, which findViewById returns because its own id matches.
				op.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						buttonView.setChecked(isChecked);
						View v = (View) buttonView.getParent();
						if (v != null) {
							String strDisplayAnswer = "";
							LinearLayout layout = (LinearLayout) v
									.findViewById(R.id.layout_qt_options);
							if (layout != null) {
								for (int i = 0; i < layout.getChildCount(); i++) {
									CheckBox op = (CheckBox) layout
											.getChildAt(i);
									if (op != null && op.isChecked()) {
										if (strDisplayAnswer.trim().length() > 0) {
											strDisplayAnswer += ",";
										}
										strDisplayAnswer += String
												.valueOf((char) (i + 'A'));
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
						}
					}
				});

			}
			/** 未作答时打乱选项顺序，否则按原顺序显示以便正确显示答案 */
			if (aw_state == 0) {
				options = Question.confusionOptions(options);
			}
			if (options == null) {
				C.showToast(this, "error in random create options");
				return;
			}
			int len = options.length();
			// Each box gets its letter and content as text and the option id as tag;
			// setChecked(false) on a fresh box changes nothing, so the listener does not fire
			// here.
			for (int i = 0; i < len; i++) {
				JSONObject op = options.getJSONObject(i);
				CheckBox check = chkOptions.get(i);
				check.setText(String.valueOf((char) (i + 'A')) + ":"
						+ op.getString("content"));
				check.setTag(op.getString("id"));
				check.setChecked(false);
			}
			// Stored answers are comma-separated option ids; each id checks the box holding that
			// option and adds its letter in the order the ids appear. E.g. qt_answer "7,9" with
			// options ordered 9, 3, 7 checks C and A and shows "回答(C,A)". Checking fires the
			// listener, whose text the setText below replaces, and ids that match no option are
			// skipped.
			String qt_answer = page.getString("qt_answer");
			if (qt_answer == null || qt_answer.trim().length() == 0) {
				qt_answer_display.setText("未回答");
			} else {
				String[] aws = qt_answer.split(",");
				String strDisplayAnswer = "";
				for (int i = 0; i < aws.length; i++) {
					if (aws[i].trim().length() == 0) {
						continue;
					}
					String aw = aws[i];
					for (int j = 0; j < len; j++) {
						JSONObject op = options.getJSONObject(j);
						String id = op.getString("id");
						CheckBox check = chkOptions.get(j);
						if (id.trim().equals(aw.trim())) {
							if (strDisplayAnswer.trim().length() > 0) {
								strDisplayAnswer += ",";
							}
							strDisplayAnswer += String
									.valueOf((char) (j + 'A'));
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
		}
	}

	/**
	 * 显示客观题
	 * 
	 * @param pageNum
	 * @param page
	 * @param convertView
	 * @throws JSONException
	 */
	private void showObjQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		/** 内容标题 */
		TextView qt_content = (TextView) convertView
				.findViewById(R.id.qt_content);
		/** 分数 */
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);
		// The page index doubles as the question number, so page 1 reads "第1题:".
		qt_content.setText("第" + pageNum + "题:"
				+ page.getString("qt_content"));
		qt_score.setText(page.getString("qt_score") + "分");
		/** 附件 */
		LinearLayout layout_qt_attach = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView
				.findViewById(R.id.imgAttach);
		String qt_attach = page.getString("qt_attach");
		if (qt_attach == null || qt_attach.trim().length() == 0) {
			// INVISIBLE hides the attachment row but keeps its space in the layout.
			layout_qt_attach.setVisibility(View.INVISIBLE);
		} else {
			showAttach(qt_attach, imgAttach, layout_qt_attach);
		}
		createOptionView(page, convertView);
		/** 回顾显示的评分信息 */
		TextView qt_check_info = (TextView) convertView
				.findViewById(R.id.qt_check_info);
		// Grading text appears only when the answer state is 2 or more; Jsoup reduces the stored
		// HTML to plain text, e.g. "<p>Good</p>" becomes "Good".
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
	 * 显示主观题
	 * 
	 * @param pageNum
	 * @param page
	 * @param convertView
	 * @throws JSONException
	 */
	private void showSubQuestion(int pageNum, JSONObject page, View convertView)
			throws JSONException {
		/** 内容标题 */
		TextView qt_content = (TextView) convertView
				.findViewById(R.id.qt_content);
		/** 分数 */
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);

		TextView qt_answer = (TextView) convertView
				.findViewById(R.id.qt_answer);
		/** 评分信息 */
		TextView qt_check_info = (TextView) convertView
				.findViewById(R.id.qt_check_info);
		qt_content.setText("第" + pageNum + "题:"
				+ page.getString("qt_content"));
		qt_score.setText("分数:" + page.getString("qt_score"));
		/** 附件 */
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
		// In the layout chosen for answer state 0, saveView and changePage read this view back as
		// an EditText, so the stored answer is shown here again for further editing.
		qt_answer.setText(page.getString("qt_answer"));

		/** 回顾显示的评分信息 */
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
	 * 
	 * @param pageNum
	 *            页面编号
	 * @param convertView
	 *            页面视图
	 */
	public void show(int pageNum, View convertView) {
		try {
			// The tag records the page index; saveView reads it back to find which question a view
			// belongs to.
			convertView.setTag(pageNum);
			// Page 0 is filled from the paper-level object and any other page from question
			// pageNum - 1.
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
			// A JSONException leaves the view partly filled and is only logged.
			e.printStackTrace();
		}
	}

	private void showAttach(final String qt_attach, ImageView imgAttach,
			LinearLayout layout_qt_attach) {
		/** 附件处理按钮 */
		String[] names = qt_attach.split("\\.");
		// The suffix is the text after the last dot, or the whole name when it has no dot; e.g.
		// "notes.v2.pdf" gives "pdf".
		String suffix = names[names.length - 1];
		/** 文档类型 */
		final String docType = Constant.getDocType(suffix);
		// The icon is found by name as the doc type followed by 3, e.g. "pdf3"; getIdentifier
		// returns 0 when no such drawable exists, and the image is then left unchanged.
		String iconname = docType + 3;
		Resources resources = getResources();
		int indentify = resources.getIdentifier(getPackageName()
				+ ":drawable/" + iconname, null, null);
		if (indentify > 0) {
			Drawable icon = resources.getDrawable(indentify);
			imgAttach.setImageDrawable(icon);
		}
		// The URL is built on each click; in offline mode a Product already marked downloaded
		// (isDownload 1) swaps it for the Product's own URL, and any failure in that lookup keeps
		// the remote URL.
		layout_qt_attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndbookApp app = (AndbookApp) getApplicationContext();
				String attach = app.getAppURL("paper/attach/" + qt_attach);
				// 打开附件
				if (vp.getOffline() == 1) {
					/** 离线时优先使用已下载的附件 */
					try {
						Product p = Product
								.getProduct(getApplicationContext(), attach);
						if (p != null) {
							if (p.isDownload() == 1) {
								attach = p.getUrl();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				playAttach(docType, attach);
			}
		});
		// In offline mode a worker thread looks up a Product for the same URL the click handler
		// builds and creates one when none exists.
		if (vp.getOffline() == 1) {
			/** 离线时登记附件 */
			new Thread() {
				@Override
				public void run() {
					AndbookApp app = (AndbookApp) getApplicationContext();
					final String url = app.getAppURL("paper/attach/"
							+ qt_attach);
					try {
						Product p;
						p = Product.getProduct(getApplicationContext(), url);
						if (p == null) {
							p = new Product(getApplicationContext(), url);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}

	}

	/**
	 * 播放附件
	 * 
	 * @param doctype
	 * @param url
	 */
	private void playAttach(String doctype, final String url) {
		String type = "";
		Intent intent;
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
			// Images are fetched off the main thread into mAttachImage; message 21004 shows the
			// image in a popup, or an error toast when it is null, and 21005 reports an
			// IOException.
			new Thread() {
				@Override
				public void run() {
					try {
						mAttachImage = IO.returnBitMap(
								exam_paper_page_activity.this, url);
						mHandler.sendEmptyMessage(21004);
					} catch (IOException e) {
						mHandler.sendEmptyMessage(21005);
						e.printStackTrace();
					}
				};
			}.start();

			return;
		} else {
			Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		startActivity(intent);
	}

	/**
	 * 翻页的adapter
	 * 
	 */
	class AnswerPageAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The view itself is the key that instantiateItem returns, so comparing identity is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			// Zero until the load thread has built mAnswer, then the question count plus one for
			// the cover.
			return mAnswer == null ? 0 : mAnswer.getPageCount() + 1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Detaches the view from the pager but keeps it cached, so returning to the page
			// reuses it with its input.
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

	public int getPageLayout(int pageNum) {
		// -1 means no layout: mAnswer is not loaded yet or the question lacks qt_type; getView
		// then returns null.
		int layout = -1;
		if (mAnswer != null) {
			if (pageNum == 0) {
				/** 封面 */
				layout = R.layout.answer_details_cover;
			} else {
				try {
					if (mAnswer.getPage(pageNum - 1).getInt("qt_type") == 1) {
						layout = R.layout.answer_details_question_objective;
					} else {
						// Subjective questions use the answering layout only while the answer
						// state is 0, and the checked layout for any other state.
						int aw_state = mAnswer.getAw_state();
						if (aw_state == 0) {
							/** 主观题，作答布局 */
							layout = R.layout.answer_details_question_subjective;
						} else {
							/** 主观题，查看布局 */
							layout = R.layout.answer_details_question_subjective_checked;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return layout;
	}

	/**
	 * 切换到不连续的页面
	 * 
	 * @param pageno
	 */
	public void changeToPage(int pageno) {
		// mPageNum still holds the page being left, so its answer is saved before mPageNum moves;
		// the cover has nothing to save. E.g. swiping from question 3 to 4 of 10 stores question
		// 3's answer, then the header shows "4/10".
		if (mPageNum != 0) {
			View v = getView(mPageNum);
			saveView(v);
		}
		// These toasts only inform; the pager has already selected pageno, so the move happens
		// regardless.
		if (pageno == mAnswer.getPageCount()) {
			C.showToast(this, "已经是最后一题");
		}

		if (pageno == 0) {
			C.showToast(this, "已经是封面");
		}

		mPageNum = pageno;
		showPageNum();
	}

	/**
	 * 保存当前页面的答案
	 * 
	 * @param oldView
	 */
	void saveView(View oldView) {
		// The tag set in show identifies the question, and only answer state 0 writes anything
		// back.
		int oldPageNum = (Integer) oldView.getTag();
		if (oldPageNum != 0) {
			if (mAnswer.getAw_state() == 0) {
				try {
					JSONObject page = mAnswer.getPage(oldPageNum - 1);
					// Objective answers are stored as the comma list of option ids, subjective
					// ones as the EditText content.
					if (page.getInt("qt_type") == 1) {
						String result = getOptionsResult(oldView);
						page.put("qt_answer", result);
					} else {
						page.put("qt_answer", (((EditText) oldView
								.findViewById(R.id.qt_answer)).getText()));
					}
					// Each save also stores mAwLen, cast to int, as the answer length.
					mAnswer.setAw_length((int) mAwLen);
					mAnswer.setPage(oldPageNum - 1, page);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 点击下一页或上一页
	 * 
	 * @param to
	 */
	public void changePage(final int to) {
		// to is a step, positive to go forward and zero or negative to go back; the step is
		// refused with a toast at the last question or at the cover. E.g. on page 10 of 10,
		// changePage(1) only shows 已经是最后一题.
		final int oldPageNum = mPageNum;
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
		// The header changes before the save; the old page's answer comes from its cached view,
		// which getView creates if the page was never shown.
		if (oldPageNum != 0) {
			if (mAnswer.getAw_state() == 0) {
				try {
					JSONObject page = mAnswer.getPage(oldPageNum - 1);
					View oldView = getView(oldPageNum);
					if (page.getInt("qt_type") == 1) {
						String result = getOptionsResult(oldView);
						page.put("qt_answer", result);
					} else {
						page.put("qt_answer", (((EditText) oldView
								.findViewById(R.id.qt_answer)).getText()));
					}

					mAnswer.setAw_length((int) mAwLen);
					mAnswer.setPage(oldPageNum - 1, page);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 显示页面序号
	 */
	private void showPageNum() {
		// Shows the current index over the question count, so the cover reads "0/N" and the last
		// question "N/N".
		tv_head.setText(String.valueOf(mPageNum) + "/" + mAnswer.getPageCount());
	}

	/**
	 * 左右滑动产生的翻页动作的时间监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			// The pager passes the newly selected index, and changeToPage saves the previous page
			// first.
			changeToPage(arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only a reply to the send request that also returns RESULT_SEND; its boolean
		// "result" extra chooses between finishing with rtn true (21006) and a failure toast
		// (21007).
		if (RESULT_SEND == requestCode && resultCode == RESULT_SEND) {
			if (data != null) {
				boolean rtn = data.getBooleanExtra("result", false);
				if (!rtn) {
					mHandler.sendEmptyMessage(21007);
				} else {
					mHandler.sendEmptyMessage(21006);
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// 21001 means loading succeeded; the adapter is created and set once, and it
				// builds pages from the view cache.
				case 21001:
					if (mPagerAdapter == null) {
						mPagerAdapter = new AnswerPageAdapter();
						mTabPager.setAdapter(mPagerAdapter);
					}
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				// 21002 only dismisses the loading dialog.
				case 21002:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				case 21003:
					C.showToast(exam_paper_page_activity.this,
							"加载数据错误");
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;
				case 21004:
					if (mAttachImage != null) {
						ImagePopup.show(exam_paper_page_activity.this,
								mTabPager, mAttachImage);
					} else {
						C.showToast(exam_paper_page_activity.this,
								"打开图片错误");
					}
					break;
				case 21005:
					C.showToast(exam_paper_page_activity.this,
							"打开图片错误");
					break;
				// 21006 means the send succeeded; the caller receives rtn true under RESULT_SENDTO
				// and the activity finishes.
				case 21006:
					Intent data = new Intent();
					data.putExtra("rtn", true);
					setResult(RESULT_SENDTO, data);
					exam_paper_page_activity.this.finish();
					break;
				case 21007:
					C.showToast(exam_paper_page_activity.this,
							"布置作业失败");
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}

	};
}
