/*
 * Lets the user choose filters for an answer list and hands them back to the screen that started
 * it. The filters are a course subtype and filter string picked in exam_subtype_shelf_activity, a
 * state picked with four radio buttons, and a user. onCreate wires the listeners. The course
 * button starts the subtype screen for a result, and onActivityResult stores what comes back. The
 * OK button reads the checked radio into mState through getParams_2, returns state, userid,
 * subtype and filters, and finishes. The activity adds itself to the application's activity list
 * in onCreate and removes itself in onDestroy.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.ViewerPreferences;

public class exam_filter_answer_list_activity extends BaseActivity {
	private static final int DIALOG_USER = 0;

	/**
	 * Selected state: -1 with btnAll, 0 with btnUnCommit, 1 with btnUnCheck, 2 with btnChecked.
	 */
	private int mState = -1;
	/**
	 * Used both as the request code and as the result code the subtype screen must return for its
	 * extras to be read.
	 */
	private final int RESULT_TYPE = 1001;// 目录

	ViewerPreferences vp=null;
	private Button btnLesson = null;
	private Button btnUser = null;
	private RadioButton btnUnCommit = null;
	private RadioButton btnUnCheck = null;
	private RadioButton btnChecked = null;
	private RadioButton btnAll = null;
	
	private Button btnOk = null;
	/**
	 * Taken from the starting intent's "rtnCode" extra (0 if absent) and echoed back as the result
	 * code, so the caller decides which code it will recognise.
	 */
	private int rtnCode = 0;

	String mSubtype = null;
	String mFilter = null;
	String mUserid = null;
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every handled code dismisses the progress dialog pd if one is showing and nulls it
			// so it is not dismissed twice; 21001 does this without a toast.
			Thread curThread = Thread.currentThread();
			if (!curThread.isInterrupted()) {
				switch (msg.what) {
				case 21002:
					C.showToast(exam_filter_answer_list_activity.this, "没有新消息");
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case 21001:
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case 21003:
					C.showToast(exam_filter_answer_list_activity.this, "没有联网");
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case 21009:
					C.showToast(exam_filter_answer_list_activity.this, "更新答题列表错误");
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				case 21008:
					C.showToast(exam_filter_answer_list_activity.this, "刷新显示");
					if (pd != null) {
						pd.dismiss();
						pd = null;
						Log.d("pd", "MSG_LOAD");
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_filter_list);
		initHead();
		if(btn_leftTop!=null)
			btn_leftTop.setVisibility(View.INVISIBLE);
		vp = new ViewerPreferences(this);
		// Empty strings rather than null, so a user who only presses OK still returns defined
		// extras.
		mState = -1;
		mSubtype = "";
		mFilter = "";
		mUserid = "";
		Intent it = this.getIntent();
		rtnCode = it.getIntExtra("rtnCode", 0);
		if(tv_head!=null)
			tv_head.setText("筛选");
		if(btn_rightTop!=null)
			btn_rightTop.setVisibility(View.INVISIBLE);
		btnLesson = (Button) this.findViewById(R.id.btnLesson);
		btnUser = (Button) this.findViewById(R.id.btnUser);
		// 创建事件监听器
		btnLesson.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.putExtra("rtnCode", RESULT_TYPE);
				i.setClass(exam_filter_answer_list_activity.this, exam_subtype_shelf_activity.class);
				exam_filter_answer_list_activity.this
						.startActivityForResult(i, RESULT_TYPE);
			}
		});

		btnUnCommit = (RadioButton) this.findViewById(R.id.btnUnCommit);
		btnUnCheck = (RadioButton) this.findViewById(R.id.btnUnCheck);
		btnChecked = (RadioButton) this.findViewById(R.id.btnChecked);
		btnAll = (RadioButton) this.findViewById(R.id.btnAll);
		// Starting with btnAll checked matches the initial mState of -1.
		btnAll.setChecked(true);

		btnUnCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each radio listener unchecks all four and then checks its own, so only the
				// tapped button stays checked and mState follows it.
				clearState();
				btnUnCommit.setChecked(true);
				mState = 0;
			}

		});
		btnUnCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearState();
				btnUnCheck.setChecked(true);
				mState = 1;
			}

		});
		btnChecked.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearState();
				btnChecked.setChecked(true);
				mState = 2;
			}
		});
		btnAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearState();
				btnAll.setChecked(true);
				mState = -1;
			}

		});

		btnUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_USER);
			}
		});
		btnOk = (Button) this.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// mState is re-derived from the checked buttons so the returned state matches what
				// is on screen.
				getParams_2();
				Intent i = new Intent();
				i.putExtra("state",mState);
				i.putExtra("userid", mUserid);
				i.putExtra("subtype", mSubtype);
				i.putExtra("filters", mFilter);
				exam_filter_answer_list_activity.this.setResult(rtnCode, i);
				exam_filter_answer_list_activity.this.finish();// 关闭本页面
			}
		});
		AndbookApp app = (AndbookApp) getApplication(); 
		app.activities.add(this);
	}

	/**
	 * Sets mState to 0, but every caller assigns its own value right afterwards.
	 */
	void clearState() {
		btnUnCommit.setChecked(false);
		btnUnCheck.setChecked(false);
		btnChecked.setChecked(false);
		btnAll.setChecked(false);
		mState = 0;
	}

	/**
	 * If no button is checked, mState keeps its previous value.
	 */
	void getParams_2() {
		if (btnUnCommit.isChecked()) {
			mState = 0;
		} else if (btnUnCheck.isChecked()) {
			mState = 1;
		} else if (btnChecked.isChecked()) {
			mState = 2;
		} else if (btnAll.isChecked()) {
			mState = -1;
		}
	}

	/**
	 * Shows the chosen user on the button, keeps it as the button's tag, and stores it in mUserid
	 * for the OK result.
	 */
	public void setUser(String user) {
		btnUser.setText("已选择用户" + user);
		btnUser.setTag(user);
		mUserid = user;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_USER:
			dialog =  new inputUserDialog(this);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndbookApp app = (AndbookApp) getApplication(); 
		app.activities.remove(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must equal RESULT_TYPE. Otherwise the earlier mSubtype and mFilter stay. A
		// missing "filters" extra leaves mFilter null, and that null is what OK sends back.
		if (RESULT_TYPE == requestCode && resultCode == RESULT_TYPE) {
			if(data!=null){
				mSubtype = data.getStringExtra("subtype");
				mFilter = data.getStringExtra("filters");
				btnLesson.setText("已选择课程["+mSubtype+"]");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public ProgressDialog pd = null;
}
