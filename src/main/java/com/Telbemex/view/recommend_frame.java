/*
 * Home-screen fragment that loads index data from static Config state and shows it as a rotating
 * banner, news titles, a recent item, a favorites count and study and homework counts.
 * onActivityCreated binds the views and listeners, then starts loadData, checkAppVersion and
 * checkAppLogin, each on its own worker thread. Worker threads report back only through the two
 * Handlers: mHandle_Product drives rendering, banner rotation and image arrival, and mHandler
 * opens dialog activities whose answers come back in onActivityResult. mIndex and currentno are
 * shared by the main thread and the picture-loading threads. onAttach must run before
 * onActivityCreated, because every later step uses mActivity as its context.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the home tab; onAttach sets mActivity, and the intents, preferences and worker
 * threads below all use it as their context.
 */
public class recommend_frame extends Fragment {
	private static final String TAG = "recommend_frame";
	/**
	 * Public static and mutable, so the value is shared by every instance of this fragment.
	 */
	public static int LIST_WIDTH = 300;
	public static int LIST_HEIGHT = 200;
	//当前软件的设置选项
	ViewerPreferences vp = null;
	private AndbookApp app = null;
	public CustomProgressDialog pd = null;
	private Activity mActivity = null;
	
	/**
	 * What codes for mHandle_Product; a message is delivered only to the Handler that sent it, so
	 * these may reuse values also used by mHandler.
	 */
	private final int PROGRESS_CHANGED = 9002;
	private final int PRODUCT_DATA_READY = 9003;
	private final int PRODUCT_DATA_ERROR = 9004;
	private final int INDEX_IMAGE_READY = 9005;
	private final int INDEX_IMAGE_ERROR = 9006;
	private final int STUDY_DATA_READY = 9007;
	/**
	 * Used as the request code for the version dialog and also as the result code that
	 * onActivityResult expects back; it never goes to a Handler, so sharing 9004 with
	 * PRODUCT_DATA_ERROR does not clash.
	 */
	private final int RESULT_VERSION = 9004;
	/**
	 * Request code, and expected result code, for the notice dialog.
	 */
	private final int RESULT_NOTICE = 9009;
	
	
	/**
	 * What codes that the version and login threads post to mHandler.
	 */
	private final int SUBTYPE_APP_VERSION = 9003;
	private final int SUBTYPE_LOGIN_ERROR = 9005;
	private final int SUBTYPE_LOGIN_CHECK = 9006;
	private final int SUBTYPE_NOTICE_CHECK = 9007;
	private final int SUBTYPE_GIFT_CHECK = 9008;
	
	/**
	 * Set by the checkAppLogin thread, sent by readNotice, used to build the notice URL in
	 * onActivityResult, and cleared once that page opens.
	 */
	String noticekey = null;
	/**
	 * Banner entries built by renderPage, at most four; it stays null until renderPage first runs,
	 * and toPage, setRecommendPlay and getProductPicture all index into it.
	 */
	private ArrayList<Inter> mIndex = null;
	/**
	 * Index in mIndex of the banner now shown; setRecommendPlay advances it and toPage sets it
	 * directly.
	 */
	private int currentno =0;
	private IndexAdapter mAdapter=null;
	private ImageView mViewPager;
	private PagerTitleStrip mPagerTitleStrip;
	/**
	 * Fallback banner bitmap loaded once by a picture thread and reused whenever a remote picture
	 * cannot be loaded.
	 */
	private Bitmap mBanner;
	private LayoutInflater mInflater;
	
	private ImageView mPage0;
	private ImageView mPage1;
	private ImageView mPage2;
	private ImageView mPage3;
	private ImageView mPageImg;
	/**
	 * Last position that MyOnPageChangeListener saw, used to pick the slide direction.
	 */
	private int currIndex;
	
	
	String version = null;
	ArrayList<View> Views=null;
	product_video_activity.VideoPageAdapter mVideoPagerAdapter=null;
	LinearLayout image_lesson_layout=null;
	LinearLayout image_homework_layout=null;
	LinearLayout image_live_layout=null;
	LinearLayout image_offline_layout=null;
	
	private View mView = null;
	LinearLayout l_pager=null;
	LinearLayout l_recommend=null;
	TextView t_news1=null;
	TextView t_news2=null;
	TextView t_news3=null;
	
	
	LinearLayout l_recent=null;
	TextView t_recent=null;
	LinearLayout l_favorite=null;
	TextView t_favorite=null;
	LinearLayout l_mylesson=null;
	TextView t_mylesson=null;
	LinearLayout l_mywork=null;
	TextView t_mywork=null;
	
	
	
	public recommend_frame() {
		super();
	}

	/**
	 * 解码产品数据消息机制
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandle_Product = new Handler() {
		// Runs on the thread that created the fragment, so every view update triggered by a worker
		// thread is made here.
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Each PROGRESS_CHANGED advances the banner, and setRecommendPlay posts the next
				// one 3000 ms later, so this forms a loop that lasts until onDestroyView removes
				// the pending message.
				case PROGRESS_CHANGED:
					setRecommendPlay();
					break;
				case PRODUCT_DATA_READY:
					// Dismissing and nulling pd lets a later loadData create a fresh dialog,
					// because loadData only creates one when pd is null.
					if (pd != null){
						pd.dismiss();
						pd = null;
					}
					renderPage();
					break;
				case PRODUCT_DATA_ERROR:
					if (pd != null){
						pd.dismiss();
						pd = null;
					}
					C.showToast(mActivity, "获取产品数据错误");
					break;
				case INDEX_IMAGE_READY:
					if (pd != null){
						pd.dismiss();
						pd = null;
					}
					// Position of the entry whose picture just arrived; -1 means the bundle had no
					// index and nothing is redrawn.
					int pos = msg.getData().getInt("ind",-1);
					if (pos >=0){
						toPage(pos);
					}
					break;
				case STUDY_DATA_READY:
					// Counts products whose read state is 1; for example, 10 cached products with
					// 3 read gives the text 已读课件3/10.
					if (Config.products != null){
						int readcount = 0;
						for (int i=0; i < Config.products.size();i++){
							CacheProduct cp = Config.products.get(i);
							if (cp.getReadState() == 1){
								readcount ++;
							}
						}
						t_mylesson.setText("已读课件"+readcount+"/"+Config.products.size());
					}else{
						t_mylesson.setText("无课件");
					}
					break;
					
			
				}
			}
			super.handleMessage(msg);
		}
	};
	
	ArrayList<Inter> i = new ArrayList<Inter>();
	
	/**
	 * 版本更新与通知消息机制
	 */
	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Same dispatch pattern as mHandle_Product; each branch only starts a dialog activity.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case SUBTYPE_APP_VERSION:
					openVersionDialog();
					break;
				case SUBTYPE_NOTICE_CHECK:
					openNoticeDialog();
					break;
				case SUBTYPE_LOGIN_ERROR:
					openForceLoginDialog();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.recommend_layout,container, false);
        return mView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast assumes the application object is an AndbookApp; it needs mActivity, which
		// onAttach has already set.
		app = (AndbookApp)this.mActivity.getApplicationContext();
		vp = new ViewerPreferences(mActivity);
		mInflater = LayoutInflater.from(mActivity);
		version = vp.getFilter("version");
		mViewPager = (ImageView) mView.findViewById(R.id.viewpager);
		mAdapter = new IndexAdapter(mActivity);
		
		l_pager = (LinearLayout)mView.findViewById(R.id.l_pager);
		mPage0 = (ImageView) mView.findViewById(R.id.page0);
        mPage1 = (ImageView) mView.findViewById(R.id.page1);
        mPage2 = (ImageView) mView.findViewById(R.id.page2);
        mPage3 = (ImageView) mView.findViewById(R.id.page3);
        mPageImg = (ImageView) mView.findViewById(R.id.page_now);
        
        image_lesson_layout = (LinearLayout)mView.findViewById(R.id.image_lesson_layout);
        image_homework_layout = (LinearLayout)mView.findViewById(R.id.image_homework_layout);
        image_live_layout = (LinearLayout)mView.findViewById(R.id.image_live_layout);
        image_offline_layout = (LinearLayout)mView.findViewById(R.id.image_offline_layout);
        
        
        l_recommend = (LinearLayout)mView.findViewById(R.id.l_recommend);
        t_news1 = (TextView)mView.findViewById(R.id.t_news1);
        t_news2 = (TextView)mView.findViewById(R.id.t_news2);
        t_news3 = (TextView)mView.findViewById(R.id.t_news3);
        // Initial tag 0 makes a click before the news arrives call toNews(0), which opens the news
        // list instead of a single item.
        t_news1.setTag(0);
        t_news2.setTag(0);
        t_news3.setTag(0);
        
        l_recent = (LinearLayout)mView.findViewById(R.id.l_recent);
        t_recent = (TextView)mView.findViewById(R.id.t_recent);
        l_favorite = (LinearLayout)mView.findViewById(R.id.l_favorite);
        t_favorite = (TextView)mView.findViewById(R.id.t_favorite);
        l_mylesson = (LinearLayout)mView.findViewById(R.id.l_mylesson);
        t_mylesson = (TextView)mView.findViewById(R.id.t_mylesson);
        l_mywork = (LinearLayout)mView.findViewById(R.id.l_mywork);
        t_mywork = (TextView)mView.findViewById(R.id.t_mywork);
        
       
        
        // The banner image's tag holds the link of the entry on screen, set by toPage,
        // setRecommendPlay and showCurrentPage; a null or empty tag makes the click do nothing.
        mViewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					String url = (String)mViewPager.getTag();
					if (url != null && !url.isEmpty()){
						Intent intent = new Intent(mActivity, webview_activity.class);
				        Uri content_url = Uri.parse(url);  
				        intent.setDataAndType(content_url,"html/*");  
				        startActivity(intent);
				    	
					}
				}catch(Exception e){
					
				}
			}
        });
        // Dots map one-to-one to banner positions 0 to 3; renderPage sets a dot visible only for a
        // position that exists in mIndex.
        mPage0.setOnClickListener(new View.OnClickListener() {//同样使用OnClickListener，同样创建一个类
    		  public void onClick(View v){
    			  toPage(0);
    		  }
    	  });
        mPage1.setOnClickListener(new View.OnClickListener() {//同样使用OnClickListener，同样创建一个类
			  public void onClick(View v) {
				  toPage(1);
			  }
		  });
        mPage2.setOnClickListener(new View.OnClickListener() {//同样使用OnClickListener，同样创建一个类
			  public void onClick(View v) {
				  toPage(2);
			  }
		  });
        mPage3.setOnClickListener(new View.OnClickListener() {//同样使用OnClickListener，同样创建一个类
			  public void onClick(View v) {
				  toPage(3);
			  }
		  });
    	

        // Tab switching goes through the static MainFrame.instance; any exception, for example
        // from a null instance, is swallowed here.
        image_lesson_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					MainFrame.instance.setTabItem(1);
				}catch(Exception e){
				}
			}
        });
        
        image_homework_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					MainFrame.instance.setTabItem(2);
				}catch(Exception e){
				}
			}
        });
        image_live_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainFrame.instance.setTabItem(3);
			}
        });
        /**
         * 跳转到下载界面
         */
        image_offline_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(mActivity,DownLoadActivity.class);
				startActivity(intent);	
			}
        });
        
        // The recommend header always opens the news list, because toNews treats 0 as 'list'.
        l_recommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					toNews(0);
				}catch(Exception e){
				}
			}
        });
        t_news1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Before renderPage the tag is the Integer 0 and afterwards it is the id
					// string, so toString then valueOf handles both; a non-numeric id is caught
					// and ignored.
					int id = Integer.valueOf(v.getTag().toString());
					toNews(id);
				}catch(Exception e){
				}
			}
        });
        t_news2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					int id = Integer.valueOf(v.getTag().toString());
					toNews(id);
				}catch(Exception e){
				}
			}
        });
        t_news3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					int id = Integer.valueOf(v.getTag().toString());
					toNews(id);
				}catch(Exception e){
				}
			}
        });
        
        l_recent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// A null tag means renderPage has not run yet; a positive id opens that
					// product, and the 0 set when no recent product exists opens the recent list
					// instead.
					Object tag = v.getTag();
					if (tag == null){
						return;
					}
					int id  = Integer.valueOf(tag.toString());
					if (id > 0){
						openProduct(id);
					}else{
						Intent intent = new Intent(mActivity, recent_product_list_activity.class);
					    startActivity(intent);
					}
				}catch(Exception e){
				}
			}
        });
        l_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, favorite_product_list_activity.class);
			    startActivity(intent);
			}
        });
        l_mylesson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					MainFrame.instance.setTabItem(1);
				}catch(Exception e){
				}
			}
        });
        l_mywork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					MainFrame.instance.setTabItem(2);
				}catch(Exception e){
				}
			}
        });
        // The data load and the two server checks run on independent threads, so their results can
        // reach the Handlers in any order.
        loadData();
        try{
        	checkAppVersion();
        	checkAppLogin();
        }catch(Exception e){
        	e.printStackTrace();
        }
	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		Log.d(TAG, "onAttach");
	}

	@Override
	public void onDestroyView() {
		// Removing the pending tick stops the rotation loop; without it setRecommendPlay would
		// keep running against a torn-down view.
		mHandle_Product.removeMessages(PROGRESS_CHANGED);
		super.onDestroyView();
	}
	
	/**
	 * Shows the progress dialog only if none is open, then lets the result of Config.getIndex
	 * decide the message: null posts PRODUCT_DATA_ERROR, anything else posts PRODUCT_DATA_READY,
	 * after which renderPage reads the static Config fields.
	 */
	void loadData(){
		
		if (pd == null){
			pd = CustomProgressDialog.createDialog(mActivity);
			pd.show();
		}
		new Thread() {
			@Override
			public void run() {
				//获取基本数据
				JSONObject rtn =Config.getIndex(mActivity, Config.andUser);
				if (rtn == null){
					mHandle_Product.sendEmptyMessage(PRODUCT_DATA_ERROR);
				}else{
					mHandle_Product.sendEmptyMessage(PRODUCT_DATA_READY);
				}
			}
		}.start();
	}
	

	
	/**
	 * Shows entry ind at once without resetting the 3-second timer; the next tick continues from
	 * ind + 1. A missing picture shows the placeholder and starts a fetch whose INDEX_IMAGE_READY
	 * message calls toPage(ind) again, so the view jumps to that entry once its bitmap is ready.
	 */
	void toPage(int ind){
		currentno = ind;
		Inter d = mIndex.get(ind);
		mViewPager.setTag(d.url);
		
		if (d.picture == null){
			mViewPager.setImageResource(R.drawable.banner);
			getProductPicture(ind);
		}else{
			mViewPager.setImageDrawable(new BitmapDrawable(getResources(),d.picture));
		}
		
		// All four dots are reset first, then only the one for ind is highlighted; an ind outside
		// 0 to 3 leaves every dot plain.
		int page = ind;
		mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page));
        mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page));
        mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page));
        mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page));
        switch (page) {
        case 0:
            mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
            break;
        case 1:
            mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
            break;
        case 2:
            mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
            break;
        case 3:
            mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
            break;
        }
	}
	/**
	 * Redraws the entry at currentno like toPage does, but leaves the dots unchanged.
	 */
	void showCurrentPage() 
    {
		if (currentno < 0 && currentno > 3){
			return;
		}
		Inter d = mIndex.get(currentno);
		mViewPager.setTag(d.url);
		if (d.picture == null){
			mViewPager.setImageResource(R.drawable.banner);
			getProductPicture(currentno);
		}else{
			mViewPager.setImageDrawable(new BitmapDrawable(getResources(),d.picture));
		}
		
    }
	
	/**
	 * Linear search of the cached products for the first one with this id; on a match it opens the
	 * product screen with the subtype filter stored in preferences, and otherwise shows a toast.
	 */
	void openProduct(int id){
		ArrayList<CacheProduct> ps = Config.getProducts(mActivity);
		if (ps == null){
			return;
		}
		CacheProduct cp = null;
		for (int i=0; i < ps.size();i++){
			if (ps.get(i).getId() == id){
				cp = ps.get(i);
				break;
			}
		}
		if (cp != null){
			String filters = vp.getFilter(cp.getSubtype());
			Intent intent = new Intent(mActivity, product_video_activity.class);
			intent.putExtra("supertype", cp.getSupertype());
			intent.putExtra("subtype", cp.getSubtype());
			intent.putExtra("filters", filters);
			intent.putExtra("productname", cp.getProductname());
		    startActivity(intent);
		    
		}else{
			C.showToast(mActivity, "课件不存在");
		}
	}
	/**
	 * 切换到下一张推荐图片，3秒后再次切换
	 */
	public void setRecommendPlay(){
		// Advances with wraparound; for example, with 3 entries and currentno 2, ind becomes 3 and
		// wraps to 0. Because currentno starts at 0, the first call from renderPage shows entry 1
		// when there are two or more entries.
		int ind = currentno;
		ind ++;
		// An empty list returns before reposting, so the rotation loop stops.
		if (mIndex.isEmpty()){
			return;
		}
		if (ind >= mIndex.size()){
			ind = 0;
		}
		currentno = ind;
		
		Inter d = mIndex.get(ind);
		mViewPager.setTag(d.url);
		
		if (d.picture == null){
			mViewPager.setImageResource(R.drawable.banner);
			getProductPicture(ind);
		}else{
			mViewPager.setImageDrawable(new BitmapDrawable(getResources(),d.picture));
		}
		// Reposting here is what keeps the banner rotating, one step every 3000 ms.
		mHandle_Product.sendEmptyMessageDelayed(PROGRESS_CHANGED, 3000);
		
    }
	/**
	 * 呈现主页
	 */
	private void renderPage(){
		//加载幻灯片
		JSONArray index = Config.recommends;
		// mIndex is rebuilt on every render; with no recommends it holds a single entry with the
		// bundled banner bitmap and no url, so clicking it does nothing.
		mIndex = new ArrayList<Inter>();
		if (index == null || index.length() <= 0){
			Inter d = new Inter();
			Resources resources = getResources();
			int indentify = resources.getIdentifier(mActivity.getPackageName() + ":drawable/" + "banner", null, null);
			if (indentify > 0){
				d.picture = app.getBitmapFromResid(indentify);
				mIndex.add(d);
			}
		}else{
			// A parse error ends the loop but keeps the entries already added.
			try {
				for (int i =0; i< index.length();i++){
					// At most four entries are kept, one for each page dot.
					if (i >=4){
						break;
					}
					Inter d = new Inter();
	    			d.url = index.getJSONObject(i).getString("url");
	    			// Only the picture location is stored here; bitmaps are loaded later, one at a
	    			// time, by getProductPicture.
	    			d.pictureurl =  app.getDATAURL("images/present/" +  index.getJSONObject(i).getString("picture"));
	    			mIndex.add(d);
	    		}
			} catch (Exception e) {
			}
		}
		if (mIndex.size() > 0){
			l_pager.setVisibility(View.VISIBLE);
			for (int i=0; i < mIndex.size(); i++){
				if (i==0){
					mPage0.setVisibility(View.VISIBLE);
				}
				if (i==1){
					mPage1.setVisibility(View.VISIBLE);
				}
				if (i==2){
					mPage2.setVisibility(View.VISIBLE);
				}
				if (i==3){
					mPage3.setVisibility(View.VISIBLE);
				}
			}
		}
		
		setRecommendPlay();
		
		//加载新闻
		if (Config.recommendNews != null && Config.recommendNews.length() >0){
			// Reads exactly entries 0 to 2; with fewer than three, getJSONObject throws and the
			// rest keep their earlier text and tags. For example, 2 entries fill t_news1 and
			// t_news2 only.
			try{
				JSONObject n = Config.recommendNews.getJSONObject(0);
				t_news1.setText(n.getString("title"));
				t_news1.setTag(n.getString("id"));
				n = Config.recommendNews.getJSONObject(1);
				t_news2.setText(n.getString("title"));
				t_news2.setTag(n.getString("id"));
				n = Config.recommendNews.getJSONObject(2);
				t_news3.setText(n.getString("title"));
				t_news3.setTag(n.getString("id"));
			}catch(Exception e){
			}
		}
		//加载最新动态
		if (Config.recentProduct != null){
			try{
				t_recent.setText(Config.recentProduct.getString("productname"));
				// The id is stored as a string tag that the l_recent click handler parses; if
				// either getString fails, the old text or tag stays.
				l_recent.setTag(Config.recentProduct.getString("id"));
			}catch(Exception e){
			}
		}else{
			t_recent.setText("未访问过文件");
			l_recent.setTag(0);
		}
		//收藏课件
		if (Config.favorites != null){
			try{
				int count = Config.favorites.length();
				t_favorite.setText("已收藏"+count+"个");
			}catch(Exception e){
			}
		}else{
			t_favorite.setText("已收藏0个");
		}
		//课件数量
		if (Config.studys == null || Config.studys.length() <= 0){
			new Thread() {
				@Override
				public void run() {
					//获取基本数据
					Config.refreshStudys(mActivity, Config.andUser);
					mHandle_Product.sendEmptyMessage(STUDY_DATA_READY);
				}
			}.start();
		}else{
			mHandle_Product.sendEmptyMessage(STUDY_DATA_READY);
		}
		
		//作业完成
		t_mywork.setText("未完成作业"+Config.answercount+"个");
		
	}
	
	/**
	 * 打开新闻页面，id不大于0时打开新闻列表
	 * @param id
	 */
	private void toNews(int id){
		// A positive id opens that news item in the web view; 0 or less opens the news list.
		try{
			if (id > 0){
				String url = app.getURL("m/mn.jsp?id="+id+"&appid="+app.getAppid()+"&mini=1");
				Intent intent = new Intent(mActivity, webview_activity.class);
		        Uri content_url = Uri.parse(url);  
		        intent.setDataAndType(content_url,"html/*");  
		        startActivity(intent);
			}else{
				// A missing template key leaves template null and selects the default news page;
				// otherwise the template's own news page is used.
				JSONObject appinfo = Config.andUser.getAppinfo();
				String template = null;
				try{
					template = appinfo.getString("template");
				}catch(Exception e){
				}
				String url;
				if (template == null){
					url = app.getURL("m/news.jsp?appid="+app.getAppid());
				}else{
					url = app.getURL("tpl/"+template+"/m/snews.html");
				}
				Intent intent = new Intent(mActivity, webview_activity.class);
		        Uri content_url = Uri.parse(url);  
		        intent.setDataAndType(content_url,"html/*");  
		        startActivity(intent);
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * 目录标题
	 */
	class Outline{
		String title;
		int playpos = 0;
		boolean selected = false;
	}
	/**
	 * 章节标题
	 */
	class Chapter{
		String name;
		CacheProduct video;
		ArrayList<CacheProduct> products;
		boolean selected = false;
	}
	/**
	 * 用于动画计算的画面的结构
	 */
	class Inter{
		public TextView title;
		public MyImageView img;
		public Bitmap picture = null;
		public String pictureurl = null;
		public String url = null;
	}

	/**
	 * 画面适配器
	 */
	class IndexAdapter extends BaseAdapter {
		private ArrayList<Inter> mData = new ArrayList<Inter>();
		Inter holder =null;
		// 用于将XML文件转换为相应的组件
		private LayoutInflater mInflater;

		public IndexAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		/**
		 * 设置数据
		 * @param data
		 */
		public void setData(ArrayList<Inter> data) {
			// Always replaces the list, so a null argument leaves the adapter empty rather than
			// keeping old data.
			mData = new ArrayList<Inter>();
			if (data != null){
				Constant.arraycopy(data, 0, mData, 0, data.size());
			}
		}
		/**
		 * 获取数据量
		 */
		@Override
		public int getCount() {
			
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Inter getItem(int index) {
			return mData != null ? mData.get(index) : null;
		}

		@Override
		public long getItemId(int index) {
			// Every row reports id 0.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mData.get(position);
			if (convertView == null) {
				int layout = R.layout.item_image_ppt;
				convertView = mInflater.inflate(layout, null);
			}
            
			convertView.setTag(holder);
			
			ImageView img = (ImageView)convertView.findViewById(R.id.image_ppt);
			img.setBackgroundColor(Color.TRANSPARENT);
			if (holder.picture == null){
				getProductPicture(position);
			}else{
				holder.img.setImageBitmap(holder.picture);
			}
	        
			return convertView;
		}

	}

	/**
	 * Highlights the dot for the selected page and builds a slide of 20 px per position; for
	 * example, moving from 1 to 2 gives a TranslateAnimation from 20 to 40.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            switch (position) {
                case 0:
                    mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
                    mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    if (currIndex == position + 1) {
                        animation = new TranslateAnimation((position + 1) * 20, position * 20, 0, 0);
                    }
                    break;
                case 1:
                    mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
                    mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    if (currIndex == position - 1) {
                        animation = new TranslateAnimation((position - 1) * 20, position * 20, 0, 0);
                    } else if (currIndex == position + 1) {
                        animation = new TranslateAnimation((position + 1) * 20, position * 20, 0, 0);
                    }
                    break;
                case 2:
                    mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
                    mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    if (currIndex == position - 1) {
                        animation = new TranslateAnimation((position - 1) * 20, position * 20, 0, 0);
                    } else if (currIndex == position + 1) {
                        animation = new TranslateAnimation((position + 1) * 20, position * 20, 0, 0);
                    }
                    break;
                case 3:
                    mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
                    mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    if (currIndex == position - 1) {
                        animation = new TranslateAnimation((position - 1) * 20, position * 20, 0, 0);
                    } else if (currIndex == position + 1) {
                        animation = new TranslateAnimation((position + 1) * 20, position * 20, 0, 0);
                    }
                    break;
            }
            // Stored so that the next selection can tell whether it moved one step left or right.
            currIndex = position;
            animation.setFillAfter(true);//True:图片停在动画结束位置
            animation.setDuration(300);
           
        }

    }

	public final class ViewHolder extends ItemHolder {
		/**
		 * 封面
		 */
		public ImageView img;
		/**
		 * 标题
		 */
		public TextView title;
	}
	/**
	 * 重新获取产品图片
	 */
	private void getProductPicture(final int position){
		// Each call starts a new thread that loads the entry's picture from its location, falls
		// back to the cached mBanner, or loads that bitmap once from resources. On success it
		// writes the bitmap into the shared Inter and posts INDEX_IMAGE_READY with the position,
		// and any exception posts INDEX_IMAGE_ERROR.
		new Thread() {
			@Override
			public void run() {
				try{
					Bitmap bm = null;
					final int pos = position;
					Inter holder = mIndex.get(pos);
					String p = holder.pictureurl;
					if (p != null){
						bm = app.getBitmapFromPath(p);
					}
					if (bm == null){
						if (mBanner == null){
							String iconname = "banner";
							// The banner resource is looked up by name in this app's package; an
							// id of 0 means it was not found, and bm stays null.
							Resources resources = getResources();
							int indentify = resources.getIdentifier(mActivity.getPackageName() + ":drawable/" + iconname, null, null);
							if (indentify > 0){
								mBanner = app.getBitmapFromResid(indentify);
								bm = mBanner;
							}
						}else{
							bm = mBanner;
						}
					}
					if (bm != null){
						holder.picture = bm;
						Message msg = mHandle_Product.obtainMessage();
						msg.what = INDEX_IMAGE_READY;
						Bundle data = new Bundle();
						data.putInt("ind", pos);
						msg.setData(data);
						mHandle_Product.sendMessage(msg);
					}
				}catch(Exception e){
					Message msg = mHandle_Product.obtainMessage();
					msg.what = INDEX_IMAGE_ERROR;
					mHandle_Product.sendMessage(msg);
					e.printStackTrace();
				}
				
			}
		}.start();
	 }

	
	/**
	 * 获取指定类型的补充属性
	 * @param ctx
	 * @param subtype
	 * @return
	 */
	private JSONArray getAttrs(Context ctx,String subtype){
		// Returns the attributes of the first type whose subtype equals the argument, or null when
		// none matches.
		ArrayList<Subtype>  types =Config.getTypes(ctx);
		JSONArray attrs = null;
		for (int i=0; i < types.size();i++){
			Subtype type = types.get(i);
			if (type.getSubtype().equals(subtype)){
				attrs = type.getAttrs();
				break;
			}
		}
		return attrs;
	}
	
	/**
	 * 检查软件版本，如果可以更新，则弹出更新提示
	 * 在新线程中运行
	 * @throws Exception
	 */
	public void checkAppVersion() throws Exception{
		// Posts type=2 to the version endpoint. Only rtn == 1 yields a version, and a negative
		// compareVersion result against Config.version is taken as the server version being newer,
		// which posts SUBTYPE_APP_VERSION. A network error or a null reply is caught and only
		// logged.
		new Thread() {
			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("type","2"));
					JSONObject rtn = null;
					try {
						rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajCheckAppVersion"), params);
					} catch (Exception e3) {
						e3.printStackTrace();
						throw e3;
					}
					String version = null;
					int vstate  = rtn.getInt("rtn");
					if (vstate == 1){
						version = rtn.getString("version");
					}
					if (version != null ){
						
						//判断版本信息是否需要更新
						int havingNewVersion = Config.compareVersion(Config.version, version);
						if(havingNewVersion<0){
							//发送一个更新数据的消息
							mHandler.sendEmptyMessage(SUBTYPE_APP_VERSION);
						}
					}
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * 检查是否不允许多用户登录
	 */
	public void checkAppLogin(){
		// Sends the app id, user id and this device's unique id to the login check, and acts only
		// when rtn is 1.
		new Thread() {
			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("appid",Config.andUser.getAppid()));
					params.add(new BasicNameValuePair("userid",Config.andUser.getUserid()));
					String mid = Config.getuniqueId(mActivity);
					params.add(new BasicNameValuePair("cpu",mid));
					JSONObject rtn = null;
					try {
						rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/checkLogin"), params);
					} catch (Exception e3) {
						e3.printStackTrace();
						throw e3;
					}
					String logincpu = null;
					int vstate = rtn.getInt("rtn");
					
					if (vstate == 1){
						//判断是否允许多用户登录
						if (Config.andUser.getMultilogin() == 0){
							//获取服务器存储的登陆CPU
							try{
								// A missing login object leaves logincpu null, which skips the
								// device comparison.
								logincpu = rtn.getJSONObject("login").getString("cpu");
							}catch(Exception e2){
								
							}
							//判断数据库当前用户登录的cpu和客户端当前用户登录的cpu是否相同
							//如果不同则发送登陆异常的消息队列
							if (logincpu != null && !logincpu.equalsIgnoreCase(mid)){
								// The comparison ignores case, so stored 'ABC' and local 'abc'
								// count as the same device; a mismatch forces logout and returns
								// before any notice is read.
								mHandler.sendEmptyMessage(SUBTYPE_LOGIN_ERROR);
								return;
							}
						}
						//判断是否有通知监听
						try{
							// A missing noticekey leaves the field unchanged, which may be a value
							// from an earlier check.
							noticekey = rtn.getString("noticekey");
						}catch(Exception e2){
							
						}
						//如果存在这条通知消息，则读取这条通知消息
						if (noticekey != null){
							readNotice();
						}			
					}
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * 读取通知 
	 */
	private void readNotice(){
		// Marks the notice as read on the server, then posts SUBTYPE_NOTICE_CHECK even if the
		// request failed; nothing is sent when the application object or its user is null.
		new Thread() {
			@Override
			public void run() {
				Context ctx = mActivity;
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				AndbookApp app = (AndbookApp)ctx.getApplicationContext();
				if (app != null){
					User andUser =  app.getUser_2();
					if (andUser != null){
						params.add(new BasicNameValuePair("appid",app.getAppid()));
						params.add(new BasicNameValuePair("userid",andUser.getUserid()));
						params.add(new BasicNameValuePair("noticekey",noticekey));
						try {
							WebUtils.PostJsonArrayFromUrl(app.getURL("servlet/ajReadAppNotice"), params);
						} catch (Exception e) {
						}
						mHandler.sendEmptyMessage(SUBTYPE_NOTICE_CHECK);
					}
				}	
				
			}
		}.start();
	
	}
	/**
	 * 弹出更新提示框
	 */
	public void openVersionDialog(){
		// The dialog's answer comes back through onActivityResult with RESULT_VERSION as the
		// request code.
		Intent intent = new Intent(mActivity, version_select_open.class);
	    startActivityForResult(intent, RESULT_VERSION);
	}
	/**
	 * 弹出登陆退出框
	 */
	public void openForceLoginDialog(){
		Intent intent = new Intent(mActivity, login_forceout_open.class);
	    startActivity(intent);
	}
	public void openNoticeDialog(){
		Intent intent = new Intent(mActivity, notice_select_open.class);
	    startActivityForResult(intent, RESULT_NOTICE);
	}
	/**
	 * 版本更新与通知对话框的回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dialog activity must finish with a result code equal to the request code and a
		// boolean 'result' extra; anything else goes to the default handling.
		if (RESULT_VERSION == requestCode && resultCode == RESULT_VERSION && data != null){
			boolean rtn =  data.getBooleanExtra("result", false);
			// 弹出更新提示对话框
			//检测应用宝 是否安装 
			//已安装，直接调用腾讯应用宝的下载界面 
			//未安装，直接打开浏览器，下载腾讯应用宝
			if (rtn){
				// If the store app is installed, its detail page for this app opens; otherwise the
				// store's web page for this app opens in a browser.
				if( isAvilible(mActivity, "com.tencent.android.qqdownloader")){
					Toast.makeText(mActivity.getApplicationContext(), "前往应用宝下载", 0).show();;
					  launchAppDetail(mActivity.getApplicationContext(),
					          "com.Telbemex",
					        "com.tencent.android.qqdownloader");
			    }else{
			    	Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.Telbemex"); 
			    	Intent it = new Intent(Intent.ACTION_VIEW, uri); 
			    	startActivity(it);
			    }
			}
		}else if (RESULT_NOTICE == requestCode && resultCode == RESULT_NOTICE && data != null){
			boolean rtn =  data.getBooleanExtra("result", false);
			if(rtn){
			    // Builds the notice page from the current noticekey, which is then cleared so the
			    // same notice is not opened again from this field.
			    String url = app.getURL("/m/mn.jsp?id="+noticekey+"&appid="+app.getAppid()+"&mini=1");
			    //然后跳转到公告栏内容
			    Intent intent = new Intent(mActivity, webview_activity.class);
			    noticekey =null;
		        Uri content_url = Uri.parse(url);  
		        intent.setDataAndType(content_url,"html/*");  
		        startActivity(intent);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	 
	  /**
	   * 检测某apk是否安装
	   * @param context
	   * @param packageName
	   * @return true 为已安装，false为未安装
	   */
	  public boolean isAvilible(Context context, String packageName){
	    // Gets the package info of every installed app and checks whether any package name equals
	    // the argument exactly.
	    final PackageManager packageManager = context.getPackageManager();//获取packagemanager 
	    List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息 

	    List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名 
	    //从pinfo中将包名字逐一取出，压入pName list中 
	    if(pinfo != null){ 
	        for(int i = 0; i < pinfo.size(); i++){ 
	                String pn = pinfo.get(i).packageName; 
	                pName.add(pn); 
	        } 
	    } 
	    return pName.contains(packageName);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE 
	}
	  
  /**
   * 指定market程序的包名，跳转到该app的介绍页 
   * @param context
   * @param appPkg App应用的包名
   * @param marketPkg 市场app的包名
   */
	  public static void launchAppDetail(Context context, String appPkg, String marketPkg) { 
        try {
            if (TextUtils.isEmpty(appPkg))
                return;
     
            // A market: URI for the app's package; setting the package limits the intent to that
            // one store app.
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);
     
            // NEW_TASK is needed because the caller passes the application context, which is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
