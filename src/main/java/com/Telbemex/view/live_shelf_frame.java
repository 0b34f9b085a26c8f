/*
 * Hosts two tab pages in a ViewPager, live_my_frame at index 0 and live_all_frame at index 1, with
 * two labels that act as tab buttons. onCreateView finds the pager and labels and attaches the
 * listeners. onActivityCreated, which runs after it, builds the pages and selects index 1. Tapping
 * a label moves the pager. Selecting a page turns its label white, dims the other label and
 * records the index in currIndex.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.FragAdapter;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class live_shelf_frame extends Fragment {
	protected Button btn_leftTop;
	protected Button btn_rightTop;
	protected TextView tv_head;
	private ViewPager mTabPager;
	private ImageView mTabImg;
	private ImageView mTab1, mTab2, mTab3, mTab4;
	private LinearLayout mL1, mL2, mL3, mL4;
	private TextView txtL1, txtL2;
	public int currIndex = 0;// 当前页卡编号
	private int one;
	private int two;
	private int three;
	private int imgMargin = 0;
	private int zero = 0;
	ViewerPreferences vp = null;
	private AndbookApp app = null;
	public CustomProgressDialog pd = null;
	private View mView = null;
	private Activity mActivity = null;
	private JSONArray mLives = null;
	private int displayWidth;
	private int displayHeight;
	String TAG = "subtype_shelf";
	private String mSupertype = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		mView = inflater.inflate(R.layout.live_andbook, container, false);
		mTabPager = (ViewPager) mView.findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mL1 = (LinearLayout) mView.findViewById(R.id.layout_mylives);
		mL2 = (LinearLayout) mView.findViewById(R.id.layout_alllives);
		txtL1 = (TextView) mView.findViewById(R.id.text_mylives);
		txtL2 = (TextView) mView.findViewById(R.id.text_alllives);

		mL1.setOnClickListener(new MyOnClickListener(0));
		mL2.setOnClickListener(new MyOnClickListener(1));

		// This starting colour marks the first label as selected, even though the pager is later
		// set to page 1.
		txtL1.setTextColor(getResources().getColor(android.R.color.white));
		txtL2.setTextColor(getResources().getColor(android.R.color.secondary_text_light_nodisable));
		return mView;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		Log.d(TAG, "onAttach");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");

		ArrayList<Fragment> views = new ArrayList<Fragment>();
		Fragment view1 = new live_my_frame();
		Fragment view2 = new live_all_frame();
		views.add(view1);
		views.add(view2);
		// The child fragment manager keeps both pages nested inside this fragment.
		FragAdapter mPagerAdapter = new FragAdapter(getChildFragmentManager(),
				views);

		mTabPager.setAdapter(mPagerAdapter);
		// 设置默认tab
		mTabPager.setCurrentItem(1);
		Log.d(TAG, "ON POST CREATE");

	}

	/**
	 * Each label gets its own instance holding the page index it selects, 0 or 1.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mTabPager.setCurrentItem(index);
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {

			// Only pages 0 and 1 change label colours; any other index just updates currIndex.
			switch (arg0) {
			case 0:

				txtL1.setTextColor(getResources().getColor(android.R.color.white));
				txtL2.setTextColor(getResources().getColor(android.R.color.secondary_text_light_nodisable));
				break;
			case 1:
				txtL2.setTextColor(getResources().getColor(android.R.color.white));
				txtL1.setTextColor(getResources().getColor(android.R.color.secondary_text_light_nodisable));
				break;
			default:
				break;
			}
			currIndex = arg0;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

}
