/*
 * Hosts the app's main screen: a ViewPager of five fragment pages whose tab icons and labels are
 * highlighted for the selected page, switched by swiping or by tapping either a tab icon or its
 * surrounding layout. After the pages are built in onPostCreate, it starts DownloadService and
 * registers two broadcast receivers whose positive "count" extras put numeric badges on the first
 * and third tab icons; tapping those tabs hides the badges again. A recycle flag in
 * ViewerPreferences is set in onSaveInstanceState and checked in onCreate. When this activity is
 * recreated from saved state, that check relaunches SplashActivity and kills the process instead
 * of restoring the pages.
 */
package com.Telbemex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BadgeView;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.DownloadService;
import com.Telbemex.data.FragAdapter;
import com.Telbemex.data.News;
import com.Telbemex.data.Utils;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.Exit;
import com.Telbemex.view.answer_list_frame;
import com.Telbemex.view.config_main_frame;
import com.Telbemex.view.exam_answer_list_frame;
import com.Telbemex.view.live_my_frame;
import com.Telbemex.view.recommend_frame;
import com.Telbemex.view.subtype_shelf_frame;

import java.util.ArrayList;

public class MainFrame extends FragmentActivity 
{
	/**
	 * Static handle to the most recently created instance, assigned in onCreate and used there as
	 * the Context for the relaunch intent.
	 */
	public static MainFrame instance = null;


	AnswerReceiver answerReceiver = null;

	NewsReceiver newsReceiver = null;

	private LinearLayout mL1, mL2, mL3, mL4, mL5;
	private ImageView mTab1, mTab2, mTab3, mTab4, mTab5;
	private TextView l_recommend, l_lesson, l_work, l_live, l_me;
	private ViewPager mTabPager;

	private int zero = 0;
	private int one, two, three;

	private int displayWidth, displayHeight;
	private int imgMargin;

	/**
	 * Index of the selected page, updated in onPageSelected; it matches the order pages are added
	 * in onPostCreate.
	 */
	public int currIndex = 0;

	int CODE_FOR_WRITE_PERMISSION = 10001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG,"ON CREATE");
		instance = this;

		this.app = (AndbookApp) getApplicationContext();
		this.app.activities.add(this);
		this.vp = new ViewerPreferences(this);
		// The recycle flag is set to 1 only in onSaveInstanceState. Seeing it here with a saved state means the
		// system is recreating this activity, so the app relaunches SplashActivity and kills its process
		// instead of restoring saved fragments.
		if (savedInstanceState != null && vp.getRecycle() ==  1) {
			vp.setRecycle(0);
			Intent intent = new Intent();
			intent.setClass(instance, SplashActivity.class);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			ArrayList<Activity> activities = app.activities;
			for (Activity act : activities) {
				act.finish();
			}
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());		
		}

		setContentView(R.layout.main_andbook_recommend);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mTab1 = (ImageView) findViewById(R.id.img_weixin);
		mTab2 = (ImageView) findViewById(R.id.img_address);
		mTab3 = (ImageView) findViewById(R.id.img_friends);
		mTab4 = (ImageView) findViewById(R.id.img_live);
		mTab5 = (ImageView) findViewById(R.id.img_settings);

		l_recommend = (TextView) findViewById(R.id.l_recommend);
		l_lesson = (TextView) findViewById(R.id.l_lesson);
		l_work = (TextView) findViewById(R.id.l_work);
		l_live = (TextView) findViewById(R.id.l_live);
		l_me = (TextView) findViewById(R.id.l_me);

		mL1 = (LinearLayout) findViewById(R.id.layout_news);
		mL2 = (LinearLayout) findViewById(R.id.layout_product);
		mL3 = (LinearLayout) findViewById(R.id.layout_answer);
		mL4 = (LinearLayout) findViewById(R.id.layout_live);
		mL5 = (LinearLayout) findViewById(R.id.layout_config);

		mTab1.setOnClickListener(new MyOnClickListener(0));

		mTab2.setOnClickListener(new MyOnClickListener(1));
		mTab3.setOnClickListener(new MyOnClickListener(2));
		mTab4.setOnClickListener(new MyOnClickListener(3));
		mTab5.setOnClickListener(new MyOnClickListener(4));

		mL1.setOnClickListener(new MyOnClickListener(0));
		mL2.setOnClickListener(new MyOnClickListener(1));
		mL3.setOnClickListener(new MyOnClickListener(2));
		mL4.setOnClickListener(new MyOnClickListener(3));
		mL5.setOnClickListener(new MyOnClickListener(4));

		Display currDisplay = getWindowManager().getDefaultDisplay();
		displayWidth = currDisplay.getWidth();
		displayHeight = currDisplay.getHeight();

		// Each tab slot is a quarter of the screen width; the margin centres a 110-pixel item in
		// its slot. For example, a 720-pixel-wide display gives len 180, imgMargin (180 - 110) / 2
		// = 35, and slot offsets 35, 215, 395 and 575.
		int itemWidth = 110;
		
		int widthSize = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int heightSize = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);

		int len = displayWidth / 4;
		imgMargin = (len - itemWidth) / 2;
		zero = imgMargin;
		one = imgMargin + len;
		two = len * 2 + imgMargin;
		three = len * 3 + imgMargin;
	}

	/**
	 * True only when a user is loaded and their role is 200 or higher; with no user it is false,
	 * so the student answer list is shown.
	 */
	boolean isTeacher() {
		return Config.andUser != null && Config.andUser.getRole()>=200; 
	}
	
	String TAG = "MAIN";
	ViewerPreferences vp = null;
	private AndbookApp app = null;
	/**
	 * Marks the activity as possibly recycled by the system, which the savedInstanceState check in
	 * onCreate relies on to detect recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG,"ON SaveInstantce");
		vp.setRecycle(1);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Pages are built here rather than in onCreate, after the recycle check has had its chance to
	 * end the process. The order in the list sets the page indices that the click listeners and
	 * onPageSelected use: 0 recommend, 1 shelf, 2 answers, 3 live, 4 settings.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ArrayList<Fragment> views = new ArrayList<Fragment>();
		Fragment view1 = new recommend_frame();
		Fragment view2 = new subtype_shelf_frame();
		Fragment view3 = null;
		if(isTeacher()) {
			view3 = new exam_answer_list_frame();
		}else {
			view3 = new answer_list_frame();
		}
		Fragment view4 = new live_my_frame();
		Fragment view5 = new config_main_frame();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);
		views.add(view5);

		FragAdapter mPagerAdapter = new FragAdapter(
				getSupportFragmentManager(), views);
		mTabPager.setAdapter(mPagerAdapter);
		// Opens on the second page rather than the first.
		mTabPager.setCurrentItem(1);
		startservice();
		Log.d(TAG,"ON POST CREATE");
	}

	protected void onStop() {
		super.onStop();
		Log.d(TAG,"ON STOP");
	};

	public void setTabItem(int curr){
		mTabPager.setCurrentItem(curr);
	}

	/**
	 * Only the first press of back opens the Exit activity and consumes the key; repeats from a
	 * held key go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, Exit.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes every activity registered in the application's list and then ends the process, so
	 * closing this screen closes the whole app.
	 */
	public void onDestroy() {
		Log.d(TAG,"ON DESTROY");
		super.onDestroy();
		AndbookApp app = (AndbookApp) getApplicationContext();
		ArrayList<Activity> activities = app.activities;
		for (Activity act : activities) {
			act.finish();
		}
		System.exit(0);
	}

	/**
	 * Each instance is bound to one page index. Tapping index 0 also hides the news badge, and
	 * tapping index 2 hides the answer badge. Swiping to those pages does not hide either badge.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int tabIndex) {
			index = tabIndex;
		}

		public void onClick(View v) {
			mTabPager.setCurrentItem(index);
			if (index == 0) {
				removeNewMessage();
			} else if (index == 2) {
				removeNewAnswer();
			}
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Every label is first reset to black and every icon to its plain drawable, then only the
		 * selected page's icon gets its "_on" drawable and its label turns green; an index outside
		 * 0 to 4 leaves all five tabs unhighlighted.
		 */
		public void onPageSelected(int arg0) {
			l_recommend.setTextColor(Color.parseColor("#000000"));
			l_lesson.setTextColor(Color.parseColor("#000000"));
			l_work.setTextColor(Color.parseColor("#000000"));
			l_me.setTextColor(Color.parseColor("#000000"));
			l_live.setTextColor(Color.parseColor("#000000"));
			mTab1.setImageDrawable(getResources().getDrawable(
					R.drawable.index));
			mTab2.setImageDrawable(getResources().getDrawable(
					R.drawable.lesson));
			mTab3.setImageDrawable(getResources().getDrawable(
					R.drawable.work));
			mTab4.setImageDrawable(getResources().getDrawable(
					R.drawable.chat));
			mTab5.setImageDrawable(getResources().getDrawable(
					R.drawable.me));

			switch (arg0) {
			case 0:
				mTab1.setImageDrawable(getResources().getDrawable(
						R.drawable.index_on));
				l_recommend.setTextColor(Color.parseColor("#009a61"));
				break;
			case 1:
				mTab2.setImageDrawable(getResources().getDrawable(
						R.drawable.lesson_on));
				l_lesson.setTextColor(Color.parseColor("#009a61"));
				break;
			case 2:
				mTab3.setImageDrawable(getResources().getDrawable(
						R.drawable.work_on));
				l_work.setTextColor(Color.parseColor("#009a61"));
				break;
			case 3:
				mTab4.setImageDrawable(getResources().getDrawable(
						R.drawable.chat_on));
				l_live.setTextColor(Color.parseColor("#009a61"));
				break;
			case 4:
				mTab5.setImageDrawable(getResources().getDrawable(
						R.drawable.me_on));
				l_me.setTextColor(Color.parseColor("#009a61"));
				break;
			}
			currIndex = arg0;
		}

	}

	private void startAnswerReceiver() {
		answerReceiver = new AnswerReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.ANDBOOK_NEW_ANSWER");
		registerReceiver(answerReceiver, intentFilter);
	}

	private void startNewsReceiver() {
		newsReceiver = new NewsReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.ANDBOOK_NEW_NEWS");
		registerReceiver(newsReceiver, intentFilter);
	}

	private DownloadService.DownloadBinder binder;

	/**
	 * When the service connects, its binder is kept here and also published in the static
	 * C._DOWNLOADER for code outside this activity.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DownloadService.DownloadBinder) service;
			C._DOWNLOADER =binder;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * The service is started first and the receivers are registered afterwards; an exception at
	 * any step is printed and the remaining steps are skipped.
	 */
	public void startservice() {
		try {
			Intent intent = new Intent(this, DownloadService.class);
			startService(intent);
			startAnswerReceiver();
			startNewsReceiver();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each receiver is unregistered only if startservice created it.
	 */
	public void stopservice() {
		Intent intent = new Intent(this, DownloadService.class);
		stopService(intent);
		if (answerReceiver != null) {
			unregisterReceiver(answerReceiver);
		}
		if (newsReceiver != null) {
			unregisterReceiver(newsReceiver);
		}
	}

	/**
	 * A missing or zero "count" extra leaves any existing news badge unchanged; only a positive
	 * count replaces its number.
	 */
	private class NewsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int count = intent.getIntExtra("count", 0);
			if (count > 0) {
				setNewMessage(count);
			}
			Utils.log("receive broadcast news status ");
		}

	}

	/**
	 * Same rule as the news receiver, but the badge goes on the third tab icon.
	 */
	private class AnswerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int count = intent.getIntExtra("count", 0);
			if (count > 0) {
				setNewAnswer(count);
			}
			Utils.log("receive broadcast answer status ");
		}

	}



	private BadgeView newsBadge = null;
	private BadgeView answerBadge = null;

	/**
	 * The BadgeView on the first tab icon is built on the first call and reused after that.
	 */
	private void setNewMessage(int num) {
		if (newsBadge == null) {
			newsBadge = new BadgeView(this, mTab1);
		}
		newsBadge.setText(String.valueOf(num));
		// Every call reapplies the position, colour, size and zero margin along with the new
		// number, then makes the badge visible again even if it was hidden.
		newsBadge.setBadgePosition(2);
		newsBadge.setTextColor(Color.WHITE);
		newsBadge.setTextSize(12);
		newsBadge.setBadgeMargin(0, 0);
		newsBadge.show();
	}

	private void setNewAnswer(int num) {
		if (answerBadge == null) {
			answerBadge = new BadgeView(this, mTab3);
		}
		answerBadge.setText(String.valueOf(num));
		answerBadge.setBadgePosition(2);
		answerBadge.setTextColor(Color.WHITE);
		answerBadge.setTextSize(12);
		answerBadge.setBadgeMargin(0, 0);
		answerBadge.show();
	}

	private void removeNewMessage() {
		if (newsBadge != null) {
			newsBadge.hide();
		}
	}

	private void removeNewAnswer() {
		if (answerBadge != null) {
			answerBadge.hide();
		}
		// The news status is refreshed on every tap of the answers tab, whether or not a badge
		// exists.
		News.renderStatus();
	}
}
