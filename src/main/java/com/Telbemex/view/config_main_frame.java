/*
 * Builds the same management screen as a support Fragment inside a host activity. onCreateView
 * inflates config_list into mView, and onAttach stores the host in mActivity and the static
 * context. onActivityCreated, which runs after both, looks up every view through mView and wires
 * the buttons. Check-in here depends on the user's role rather than on forms, hidden rows use
 * GONE, and the live button is always shown. The pay button runs updateLesson: a worker thread
 * deletes the user's cached role file, reloads role data and clears the cached catalog statics in
 * Config and CacheProduct. It then reports to mHandler, which closes the progress dialog pd and
 * shows a toast.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Form;
import com.Telbemex.data.IO;
import com.Telbemex.ui.CustomProgressDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class config_main_frame extends Fragment {
	public static Context context; 
	private Button mBtnNotice = null;
	private Button mBtnLive = null;
	private Button mBtnCheckin = null;
	private Button mBtnFavorite = null;
	private Button mBtnRecent = null;
	private Button mBtnDownload = null;
	private Button mBtnPay = null;
	private Button mBtnLogout = null;
	protected TextView tv_head;
	protected TextView tv_version;
	protected Button btn_leftTop;		// 左上 按钮
	protected Button btn_rightTop;		// 右上 按钮
	/**
	 * Set in onCreateView; initHead and every view lookup go through it, so they must not run
	 * before the view is inflated.
	 */
	private View mView = null;
	/**
	 * Host activity from onAttach, used as the Context for intents, Config calls, the dialog and
	 * toasts.
	 */
	private Activity mActivity = null;
	
	private static LocalActivityManager manager; 
	private static LinearLayout container;
	public CustomProgressDialog pd = null;
	/**
	 * Defaults to 1 and keeps that value when the user's app info cannot supply "cachemode".
	 */
	int cachemode = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.config_list, container, false);
		return mView;
	}

	/**
	 * Unlike the activity's header setup, this also writes the current Config.version into
	 * tv_version.
	 */
	protected void initHead() {
		btn_leftTop = (Button) mView.findViewById(R.id.btn_leftTop);
		btn_rightTop = (Button) mView.findViewById(R.id.btn_rightTop);
		tv_head = (TextView) mView.findViewById(R.id.tv_head);
		tv_version = (TextView) mView.findViewById(R.id.tvVersion);
		tv_version.setText("当前版本:" + Config.version);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		mActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		initHead();

		tv_head.setText("管理中心");
		btn_leftTop.setVisibility(View.INVISIBLE);
		btn_rightTop.setVisibility(View.INVISIBLE);

		mBtnNotice = (Button) mView.findViewById(R.id.btnNotice);
		mBtnLive = (Button) mView.findViewById(R.id.btnLive);
		mBtnCheckin = (Button) mView.findViewById(R.id.btnCheckin);
		mBtnFavorite = (Button) mView.findViewById(R.id.btnFavorite);
		mBtnRecent = (Button) mView.findViewById(R.id.btnRecent);
		mBtnDownload = (Button) mView.findViewById(R.id.btnDownload);
		mBtnPay = (Button) mView.findViewById(R.id.btnPay);
		mBtnLogout = (Button) mView.findViewById(R.id.btnLogout);
		
		Button btnName = (Button) mView.findViewById(R.id.btnUserName);
		if (Config.andUser != null) {
			btnName.setText("欢迎：" + Config.andUser.getUserid());
		}
		
		// The empty catch covers both a null Config.andUser and a missing or non-integer key,
		// leaving cachemode at 1 in either case.
		try {
			cachemode = Config.andUser.getAppinfo().getInt("cachemode");			
		} catch (Exception e) {
			
		}

		// Hiding the wrapper with GONE removes the whole notice row from the layout, so the rows
		// below move up.
		if (!isNotice()) {
			mBtnNotice.setEnabled(false);
			RelativeLayout mBtnNoticeWrapper = (RelativeLayout) mView.findViewById(R.id.btnNoticeWrapper);
			mBtnNoticeWrapper.setVisibility(View.GONE);
		} else {
			mBtnNotice.setEnabled(true);
			mBtnNotice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					if (mActivity != null) {
						intent = new Intent(mActivity, contact_grid_activity.class);
						startActivity(intent);						
					}
				}
			});
		}
		

		// The live button has no condition and always opens paid_list_activity.
		mBtnLive.setEnabled(true);
		mBtnLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (mActivity != null) {
					intent = new Intent(mActivity, paid_list_activity.class);
					startActivity(intent);
				}
			}
		});
		

		if (!isCheckin()) {
			mBtnCheckin.setEnabled(false);
			RelativeLayout mBtnCheckinWrapper = (RelativeLayout) mView.findViewById(R.id.btnCheckinWrapper);
			mBtnCheckinWrapper.setVisibility(View.GONE);
		} else { 
			mBtnCheckin.setEnabled(true);
			mBtnCheckin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					if (mActivity != null) {
						intent = new Intent(mActivity, class_list_activity.class);
						startActivity(intent);						
					}
				}
			});
		}
		
		mBtnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (mActivity != null) {
					intent = new Intent(mActivity, favorite_product_list_activity.class);
					startActivity(intent);
				}
			}
		});

		mBtnRecent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (mActivity != null) {
					intent = new Intent(mActivity, recent_product_list_activity.class);
					startActivity(intent);
				}
			}
		});
		
		if (!isDownload()) {
			mBtnDownload.setEnabled(false);
			RelativeLayout r = (RelativeLayout)mView.findViewById(R.id.layout_btnDownload);
			r.setVisibility(View.GONE);
		} else {
			mBtnDownload.setEnabled(true);
			mBtnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					if (mActivity != null) {
						intent = new Intent(mActivity, DownLoadActivity.class);
						startActivity(intent);
					}
				}
			});
		}
		
		// Pay does not open a screen here; it refreshes the cached role and catalog data through
		// updateLesson.
		mBtnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					updateLesson();
				}
			}
		});
		mBtnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					Intent intent = new Intent(mActivity, ExitFromSettings.class);
					startActivity(intent);	
				}
			}
		});
	}

	/**
	 * Check-in depends on a role of 200 or more rather than on the form list. Offline there is no
	 * Config.andUser, and so no check-in.
	 */
	boolean isCheckin() { 
		return Config.andUser != null && Config.andUser.getRole() >= 200;
	}
	
	/**
	 * Same scan as in the activity version, with the attached activity as the Context; it returns
	 * true at the first form whose id is "memberDialog".
	 */
	boolean isNotice() {
		ArrayList<Form> forms = Config.getForms(mActivity);
		for (int i = 0; i < forms.size(); i++) {
			Form f = forms.get(i);
			if (f.getFormid().equals("memberDialog")) {
				return true;
			}
		}
		return false;
	}
	
	boolean isDownload() {
		return Config.isDownload(mActivity);
	}
	
	/**
	 * Result codes that the updateLesson thread sends to mHandler.
	 */
	final private int update_lesson_ok = 9001;
	final private int update_lesson_failure = 9000;

	
	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case update_lesson_failure:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(mActivity, "更新失败");
					break;
				case update_lesson_ok:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(mActivity, "刷新完毕");
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	

	// Drops the cached role file, reloads the role data and clears the cached catalog
	void updateLesson() {
		// An existing dialog is reused, so repeated taps during a refresh do not stack dialogs,
		// but each tap still starts another worker thread.
		if (pd  == null) {
			pd = CustomProgressDialog.createDialog(mActivity);
			pd.show();
		}
		new Thread() {
			public void run() {
				if (Config.andUser == null) {
					// A delay of 0 posts the failure at once; the same applies to the other
					// results below.
					mHandler.sendEmptyMessageDelayed(update_lesson_failure, 0);
					return;
				}
				// The file name is the user id plus "_role.js". The result of delete is ignored,
				// so a file that does not exist does not count as a failure.
				String fileName = IO.get_CACHE_FILENAME(mActivity, Config.andUser.getUserid() + "_role.js");
				File file = new File(fileName);
				file.delete();
				
				
				JSONObject roledata = Config.getRoleData(mActivity);
				// On failure the cached types, products, supertypes and CacheProduct entries are
				// left as they were; they are cleared only after role data loads.
				if (roledata == null) {
					mHandler.sendEmptyMessageDelayed(update_lesson_failure, 0);
				} else {
					Config.types = null;
					Config.products = null;
					Config.supertypes = null;
					CacheProduct.mCacheProducts = null;
					mHandler.sendEmptyMessageDelayed(update_lesson_ok, 0);
				}
			}
		}.start();
	}
}
