/*
 * Plays one room's live broadcast, or its recording, next to a swipeable pager of page pictures,
 * for a room given in the intent. onCreate reads the room id and room JSON, finds the views and
 * wires the player, buttons and seek bar. onPostCreate then starts a worker thread that checks in
 * with the server, picks live (complete 0) or replay (complete 1), builds mURL and reads the page
 * list into actions. The thread reports back through mHandle_Product, which starts playback on
 * LIVE_VIDEO_READY and attaches the pager adapter on 21001. mHandle_Video runs on the UI thread:
 * it refreshes progress every 500 ms and hides the controls 5 s after they were last shown. Both
 * handlers and the player callbacks read the shared fields mComplete, pd, isFullScreen and
 * actions.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ImagePopup;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Note;
import com.Telbemex.data.PlayIndex;
import com.Telbemex.data.PlayInfo;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.ControlView;
import com.Telbemex.video.SoundView;
import com.Telbemex.video.VideoPlayerActivity;
import com.admob.android.ads.AdView;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播视频播放页面
 */
public class live_video_activity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {

	/**
	 * Log tag for every Log call in this class; filter logs by this exact text.
	 */
	private final static String TAG = "product_video_activity";

	// 视频控件使用相关变量
	private static final int SCREEN_FULL = 0;
	/**
	 * Together with SCREEN_FULL, these are the two flags setScreen passes to setVideoScale, chosen
	 * by isFullScreen.
	 */
	private static final int SCREEN_DEFAULT = 1;

	private AdView adView;

	/**
	 * Static, so every instance shares it; onCreate resets it to -1.
	 */
	private static int position;
	/**
	 * Static lists shared by all instances. setPlayListPopup, playVideo(PlayInfo), setPlayList and
	 * the play-list radio handler replace them; destroy_2 empties and nulls them.
	 */
	public static ArrayList<PlayInfo> playList = null;
	public static ArrayList<PlayIndex> playIndex = null;
	/**
	 * Static current item. The play-list radio handler reassigns it, and case 4 of
	 * onActivityResult toggles its favorite state.
	 */
	private static PlayInfo product = null;
	private static boolean backFromAD = false;

	/**
	 * Static sizes in pixels, written by getScreenSize; the splash view's initializer also
	 * overwrites videoHeight.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static int controlHeight = 0;
	private static int extralHeight = 0;
	private static int videoWidth = 0;
	private static int videoHeight = 0;

	// 播放列表宽和高，不能像其他字样一样从xml 里面提取，因为要考虑到全屏和非全屏的情况
	public static int LIST_WIDTH = 300;
	/**
	 * getScreenSize sets both list sizes. In full screen they are half the screen width and the
	 * screen height minus 200; otherwise both are 0. onActivityResult sizes the list popups with
	 * them.
	 */
	public static int LIST_HEIGHT = 200;

	/**
	 * Message codes for mHandle_Video. PROGRESS_CHANGED re-posts itself every 500 ms until
	 * something removes it.
	 */
	private static final int PROGRESS_CHANGED = 0;
	/**
	 * Delay in milliseconds before HIDE_CONTROLER hides the controls.
	 */
	private static final int TIME = 5000;
	private static final int HIDE_CONTROLER = 1;
	private static final int PROGRESS_SHOW = 2;

	private String mProductname;
	/**
	 * Zero-based index of the page shown in the pager; changeToPage and changePage set it, and
	 * showPageNum displays it plus one.
	 */
	private int mPageNum;
	ArrayList<Integer> mVideoPages;

	/**
	 * Picture fetched by the page-counter click thread; the 21004 message shows it in a popup when
	 * it is not null.
	 */
	private Bitmap mAttachImage;
	private LayoutInflater mInflater;

	private Button btn_leftBottom;

	private Button btn_rightBottom;

	private TextView tv_head;

	/**
	 * One slot per page, where null means not yet inflated. getView fills slots and clears those
	 * two or more pages behind.
	 */
	ArrayList<View> views;
	ViewerPreferences vp;
	/**
	 * Pager holding the page pictures; the previous/next buttons scroll it one page at a time.
	 */
	private ViewPager mTabPager;
	private ViewPager mPathPager;
	private HorizontalListView mPathProgressList;
	private String mSubtype;
	private JSONArray mFilters;
	private JSONArray mAttrs;
	private String mSupertype;
	/**
	 * Seek target in milliseconds, set from an index entry's position in seconds times 1000.
	 */
	private int playedTime;
	protected float scollBright;

	private AndbookApp app = null;
	/**
	 * Shared progress dialog. Each path that ends a wait dismisses it and sets it to null, so the
	 * next wait creates a fresh one.
	 */
	public CustomProgressDialog pd = null;
	TextView tv_chapter = null;
	TextView tv_outline = null;
	TextView tv_resource = null;
	TextView tv_path = null;

	/**
	 * When null, getNote reports no notes (2303) and saveProductProgress returns at once.
	 */
	private CacheProduct m_cp = null;
	/**
	 * When true, showProgress also draws buffered progress as the seek bar's secondary progress.
	 */
	private boolean isOnline = false;
	private boolean isJump = false;

	// 0. 手势状态

	private final char FLING_CLICK = 0;
	private final char FLING_LEFT = 1;
	private final char FLING_RIGHT = 2;
	private char flingState = FLING_CLICK;
	private int flingX = 0;

	private Uri videoListUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private boolean floatViewAdded = false;

	// 1. 视频控制窗口相关
	private VideoView vv = null;
	private SeekBar seekBar = null; // 播放进度条
	/**
	 * The seek bar wired in onCreate; showProgress sets its progress and max in milliseconds of
	 * the stream.
	 */
	private SeekBar seekBar2 = null;
	private TextView durationTextView = null; // 总时长
	private TextView playedTextView = null; // 已播放的时间
	private GestureDetector mGestureDetector = null;
	private int maxVolume = 0;
	private int currentVolume = 0;

	/**
	 * Vitamio controller attached to vv but kept GONE, so this activity's own bars are the visible
	 * controls.
	 */
	private MediaController mMediaPlayer;

	private LinearLayout ll_playcontroller = null;
	/**
	 * Bottom control bar and title bar; any touch on vv shows them and HIDE_CONTROLER hides them.
	 */
	private LinearLayout ll_playtitle = null;

	private ImageView bnPlay2 = null;
	private ImageButton bnMore = null;
	private ImageView bnFullScreen = null;
	private Button bnVideos = null;
	private Button backButton = null;
	private Button backButton2 = null;

	// 2. 窗口
	private PopupWindow controler = null; // 视频控制条
	/**
	 * Lazily built panels; hideController makes them invisible only when they exist.
	 */
	private LinearLayout controler2 = null;
	private LinearLayout extral2 = null;

	// 2.1.4 音量窗口
	private SoundView mSoundView = null;
	/**
	 * Volume popup; hideController shrinks it to zero size when it is showing.
	 */
	private PopupWindow mSoundWindow = null;

	// 2.1.5 播放列表窗口
	private View mPlayListView = null;
	private PopupWindow mPlayListWindow = null;

	// 2.1.5 索引列表窗口
	private View mIndexView = null;
	private PopupWindow mIndexWindow = null;

	// 2.1.5 笔记索引列表窗口
	private MyAdapter mNoteAdapter = null;
	private ListView mNoteView = null;
	private PopupWindow mNoteWindow = null;
	private ArrayList<Note> mNotes = null;

	// 2.1.6 附加功能窗口
	private View extralView = null;
	private PopupWindow extralWindow = null;
	// 2.2 视频显示窗口

	private View splashView = null;
	/**
	 * Popup drawn over the paused video; a touch on it resumes playback through setVideoPlay.
	 */
	private PopupWindow splash = null; // 视频闪屏
	private View seekPathView = null;
	private PopupWindow seekPath = null;
	private View welcomeView = null;
	private PopupWindow welcome = null; // 欢迎
	/**
	 * Play area, cover and loading spinner take turns. showLoadingView, hideLoadingView and
	 * showCover each leave exactly one of them visible.
	 */
	private RelativeLayout m_play_area = null;
	private LinearLayout m_play_cover = null;
	private LinearLayout m_play_loading = null;

	// 4. 控制器控制相关的变量
	// 4.1 控制条的运行状态
	private ControlView indView = null;
	/**
	 * Window manager holding mFloatLayout as an overlay window, outside the activity layout.
	 */
	private WindowManager mIndWindow = null;
	/**
	 * 0 for a live stream and 1 for a replay, read from the check-in response. Only replays may
	 * pause, and only replays start the 500 ms progress loop when prepared.
	 */
	private int mComplete = 0;
	/**
	 * Starts true because the controls are visible when the screen opens.
	 */
	private boolean isControllerShow = true; // 第一次显示时，为true
	private boolean isPaused = false; // 暂停和播放的状态
	/**
	 * Toggled by the stretch and back buttons. changeScreen turns it into an orientation request,
	 * and getScreenSize sizes the views from it.
	 */
	private boolean isFullScreen = false; // 是否全屏

	private boolean isSilent = false;
	private boolean isSoundShow = false;
	// 4.2 窗口可见性状态变量
	private boolean isSplashShow = false;
	private boolean isWelcomeShow = false;
	private boolean isCoverShow = false;
	private boolean isPlayListShow = false; // 播放列表可见性状态
	private boolean isIndexShow = false; // 索引列表可见性状态
	private boolean isNoteShow = false; // 笔记索引列表可见性状态

	// 5. 数据
	private Uri mUri = null;
	/**
	 * Stream address built by the onPostCreate worker. isSound reads its suffix, and case 5 of
	 * onActivityResult uses it as the key for likes.
	 */
	private String mFilter = null;

	private String mURL = null;

	/**
	 * Message codes for mHandle_Product; the page codes 21001 to 21005 and 1106 are written as
	 * literals at their call sites.
	 */
	private final int PRODUCT_IMAGE_DOWN = 9001;
	private final int PRODUCT_IMAGE_ERROR = 9000;
	private final int PRODUCT_DATA_EMPTY = 9002;
	private final int PRODUCT_DATA_READY = 9003;
	private final int PRODUCT_DATA_ERROR = 9004;
	private final int PRODUCT_DOWNLOAD_OK = 9005;
	private final int PRODUCT_DOWNLOAD_ERROR = 9006;
	private final int OUTLINE_DATA_READY = 9007;
	private final int CHAPTER_DATA_READY = 9008;
	private final int RESOURCE_DATA_READY = 9009;
	private final int PATH_HEAD_DATA_READY = 9010;
	private final int LIVE_VIDEO_READY = 1010;
	private final int LIVE_VIDEO_ERROR = 1011;

	/**
	 * Overlay view that shows the brightness level; createIndView adds it to mIndWindow at zero
	 * size.
	 */
	private ControlView mFloatLayout;
	private TextView tvTeacher;
	/**
	 * Room id from the intent, where -1 means missing; onCreate closes the screen in that case.
	 */
	int mRoomid = -1;
	JSONObject mRoom = null;
	/**
	 * Live server address read from the room JSON key "liveip"; check-in and check-off both send
	 * it.
	 */
	String mLiveip = null;
	int mType = 0;
	/**
	 * Pages from the check-in response; each entry's "pageurl" names the picture for that page.
	 */
	JSONArray actions = null;

	public live_video_activity() {
		mFilter = null;
		mInflater = null;
		mConvertView = null;
		m_cp = null;
		isJump = false;
	}

	/**
	 * Sets up the screen in a fixed order: it checks Vitamio's native libraries first and returns
	 * before setting the layout if they are not ready. Next it reads and validates the room, then
	 * wires the buttons and pager, creates the overlay, and finally configures the video view and
	 * seek bar. No stream is opened here; onPostCreate starts that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		// Keeps the display awake for as long as this window is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app = (AndbookApp) getApplicationContext();
		setContentView(R.layout.live_video);

		vp = new ViewerPreferences(this);

		mInflater = LayoutInflater.from(this);
		isCloseing = false;
		position = -1;
		mRoomid = getIntent().getIntExtra("roomid", -1);
		String roomJson = getIntent().getStringExtra("room");
		try {
			// No room extra leaves mRoom null, and the check below closes the screen.
			if (roomJson != null)
				mRoom = new JSONObject(roomJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Without a room id and parsable room JSON, setup stops here as well and the screen closes.
		if (mRoomid == -1 || mRoom == null) {
			C.showToast(this, "缺乏房间id或者房间信息");
			finish();
			return;
		}
		btn_leftBottom = (Button) findViewById(R.id.btn_leftBottom);
		btn_rightBottom = (Button) findViewById(R.id.btn_rightBottom);
		tv_head = (TextView) findViewById(R.id.timerAnswer);
		// Tapping the page counter shows the picture of the current page enlarged in a popup.
		tv_head.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mPageNum starts at 0, so this test passes for the first page as well. Rooms
				// whose pages have not been read have no actions and nothing to show.
				if (mPageNum >= 0 && actions != null) {
					try {
						// Picture addresses on one media host are rewritten to another host before
						// fetching; showCover makes the same rewrite for pager pages.
						String imageUrl = actions.getJSONObject(mPageNum).getString("pageurl");
						if (imageUrl.contains("bk.media-host.example"))
							imageUrl = imageUrl.replaceAll("bk.media-host.example", "js.media-host.example");
						final String url = imageUrl;
						// The picture is fetched off the UI thread; 21004 shows it there.
						new Thread() {
							public void run() {
								mAttachImage = returnBitMap(url);
								mHandle_Product.sendEmptyMessage(21004); // 图片已就绪
							}
						}.start();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		btn_leftBottom.setText("上一页");
		btn_leftBottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button scrolls back only while its label still reads the previous-page text
				// set just above.
				if (btn_leftBottom.getText().equals("上一页"))
					mTabPager.arrowScroll(View.FOCUS_BACKWARD);
			}
		});
		btn_rightBottom.setText("下一页");
		btn_rightBottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the pager one page forward; the page-change listener then updates mPageNum
				// and the counter.
				mTabPager.arrowScroll(View.FOCUS_FORWARD);
			}
		});

		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		// Every page selection goes through changeToPage, so mPageNum and the counter text follow
		// the pager.
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

		extralView = getLayoutInflater().inflate(R.layout.video_extral, null);
		// The back, more and video-list buttons live in this popup; showController and
		// hideController resize it.
		extralWindow = new PopupWindow(extralView);

		// 加载视图窗口信息
		createIndView();
		m_play_area = (RelativeLayout) findViewById(R.id.play_area);
		m_play_cover = (LinearLayout) findViewById(R.id.play_cover);
		m_play_loading = (LinearLayout) findViewById(R.id.play_loading);

		// 视频播放窗口左上角标题栏目信息
		backButton = (Button) extralView.findViewById(R.id.btnBack);
		backButton2 = (Button) findViewById(R.id.iv_recordcourse_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// 横屏转为竖屏
				isFullScreen = false;
				// Only requests portrait; the views are resized when the configuration change
				// arrives.
				changeScreen();
			}
		});
		backButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// 是横屏转为竖屏,关闭当前activity
				if (isFullScreen) {
					isFullScreen = false;
					changeScreen();
				} else {
					finish();
				}
			}
		});

		ll_playcontroller = (LinearLayout)findViewById(R.id.ll_playcontroller);
		ll_playtitle = (LinearLayout)findViewById(R.id.ll_playtitle);

		// 视频播放窗口下方功能按钮信息设置
		bnPlay2 = (ImageView) findViewById(R.id.iv_recordcourse_start); // 播放暂停按钮
		bnFullScreen = (ImageView) findViewById(R.id.iv_stretch); // 全屏播放按钮
		bnMore = (ImageButton) extralView.findViewById(R.id.btnMore); // 其他设置按钮
		bnVideos = (Button) extralView.findViewById(R.id.btnVideos); // 查询视频列表资源

		Vitamio.isInitialized(getApplicationContext());
		vv = (VideoView) findViewById(R.id.vv);

		// The controller is attached so vv has one, then hidden so it never covers the custom
		// bars.
		mMediaPlayer = new MediaController(this);
		vv.setMediaController(mMediaPlayer);
		vv.requestFocus();
		mMediaPlayer.setVisibility(View.GONE);

		// Forces normal speed. For replays it also starts the 500 ms progress loop; live streams
		// get no progress updates.
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setPlaybackSpeed(1.0f);
				if (mComplete == 1)
					mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
			}
		});
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// This dialog can be cancelled and does not close the screen, unlike the class's
				// own onCompletion.
				new AlertDialog.Builder(live_video_activity.this).setTitle("错误")
						.setMessage("直播关闭状态，请稍后打开").setCancelable(true).show();
			}
		});
		vv.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Each buffering update, including the first, switches from the spinner back to
				// the play area.
				hideLoadingView();
			}
		});
		vv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ll_playcontroller.setVisibility(View.VISIBLE);
				ll_playtitle.setVisibility(View.VISIBLE);
				// Each call posts one more delayed HIDE_CONTROLER without removing earlier ones,
				// so the bars hide 5 s after the earliest pending message.
				hideControllerDelay();
			}
		});
		vv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ll_playcontroller.setVisibility(View.VISIBLE);
				ll_playtitle.setVisibility(View.VISIBLE);
				hideControllerDelay();
				// Returning false lets vv go on handling the touch, including its click listener.
				return false;
			}
		});
		vv.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			@Override
			public void onTimedTextUpdate(byte[] pixels, int width, int height) {
			}

			@Override
			public void onTimedText(String text) {
				// Subtitle text only goes to standard output.
				System.out.println(text);
			}
		});

		bnPlay2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Live streams (mComplete 0) cannot pause; only a replay reaches the toggle below.
				if (mComplete <= 0) {
					C.showToast(live_video_activity.this,"直播中，不支持暂停");
					return;
				}
				if (isPaused) {
					setVideoPlay();
				} else {
					setVideoPause();
				}
			}
		});

		bnFullScreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the mode, then requests the matching orientation.
				isFullScreen = !isFullScreen;
				changeScreen();
			}
		});

		seekBar2 = (SeekBar) findViewById(R.id.sb_progress);
		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// A user drag seeks to that many milliseconds and shows the spinner until
				// buffering reports back. Updates from showProgress only hide the splash when vv
				// is playing.
				if (fromUser) {
					showLoadingView();
					vv.seekTo(progress);
					Log.v(TAG, "progress changed at " + progress + " fromuser " + fromUser);
				} else {
					if (vv.isPlaying()) {
						hideSplash(); // 如果播放视频，就隐藏splash
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				Log.v(TAG, "start track touch");
				// While the thumb is held the controls must stay, so any pending hide is dropped
				// and posted again on release.
				mHandle_Video.removeMessages(HIDE_CONTROLER);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "stop track touch");
				mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
			}
		});

		// Title line that LIVE_VIDEO_READY fills with the room title and tip.
		tv_chapter = (TextView) findViewById(R.id.title);
	}

	/**
	 * Adds mFloatLayout as a centered, non-focusable system alert window of size 0 by 0, so it
	 * takes no room until showIndView enlarges it. This window type needs the overlay permission
	 * on Android.
	 */
	private void createIndView()
	{
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		mIndWindow = (WindowManager) getApplication().getSystemService(getApplication().WINDOW_SERVICE);
		Log.i(TAG, "mWindowManager--->" + mIndWindow);
		wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.CENTER;

		wmParams.x = 0;
		wmParams.y = 0;

		wmParams.width = 0;
		wmParams.height = 0;

		mFloatLayout = new ControlView(this);
		mIndWindow.addView(mFloatLayout, wmParams);
	}

	/**
	 * Re-lays the existing overlay at wrap-content size, centered, and makes it visible;
	 * setBrightness calls it before showing the level.
	 */
	private void showIndView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		if (wmParams != null) {
			wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
			wmParams.format = PixelFormat.RGBA_8888;
			wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
			wmParams.gravity = Gravity.CENTER;

			wmParams.x = 0;
			wmParams.y = 0;

			wmParams.width = LayoutParams.WRAP_CONTENT;
			wmParams.height = LayoutParams.WRAP_CONTENT;

			mIndWindow.updateViewLayout(mFloatLayout, wmParams);
			mFloatLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shrinks the overlay to 0 by 0 at the top left and hides it; hideController calls it each
	 * time the controls hide.
	 */
	private void hideIndView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		if (wmParams != null) {
			wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
			wmParams.format = PixelFormat.RGBA_8888;
			wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
			wmParams.gravity = Gravity.LEFT | Gravity.TOP;

			wmParams.width = 0;
			wmParams.height = 0;

			mIndWindow.updateViewLayout(mFloatLayout, wmParams);
			mFloatLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Takes the overlay out of the window manager; destroy_2 calls it during teardown.
	 */
	public void removeIndView() {
		if (mFloatLayout != null) {
			mIndWindow.removeView(mFloatLayout);
		}
	}
	
	/**
	 * 检测是否在loading
	 * 
	 * @return <code>true</code> 正在加载， <code>false</code> 没有
	 */
	boolean isLoadingView() {

		// Returns true, and tells the user to wait, while the loading spinner is on screen.
		boolean loading = false;
		if (m_play_loading.isShown()) {
			C.showToast(getApplicationContext(),"请耐心等待，加载完成后再操作");
			loading = true;
		} else {
			loading = false;
		}
		return loading;
	}

	/**
	 * Shows only the spinner and starts its frame animation. The loadingImageView background has
	 * to be an AnimationDrawable for the cast to succeed.
	 */
	private void showLoadingView() {
		m_play_area.setVisibility(View.INVISIBLE);
		m_play_cover.setVisibility(View.INVISIBLE);
		m_play_loading.setVisibility(View.VISIBLE);

		ImageView imageView = (ImageView) m_play_loading.findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.start();
	}

	/**
	 * Opens the stream at path in vv and arms the auto-hide. Any exception shows a dialog that
	 * cannot be cancelled, and its OK button closes the screen.
	 */
	private void playVideo(String path) {
		try {
			if (path == "") {
				// Tell the user to provide a media file URL.
				Toast.makeText(
						live_video_activity.this,
						"Please edit MediaPlayerDemo_Video Activity, "
								+ "and set the path variable to your media file URL.",
						Toast.LENGTH_LONG).show();

				return;
			} else
				showLoadingView();
				// The if branch returns, so these two lines run only when the path check did not
				// match.
				vv.setVideoPath(path);
				hideControllerDelay();
		} catch (Exception e) {

			// Removes the progress dialog first so it does not sit over the error dialog.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			new AlertDialog.Builder(live_video_activity.this).setTitle("错误")
			.setMessage("直播暂未开始，请稍后打开")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(false).show();
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	/**
	 * Inverse of showLoadingView: it shows the play area, hides cover and spinner, and stops the
	 * animation.
	 */
	private void hideLoadingView() {
		// onCreate closed the screen before the views were found; onDestroy still comes here.
		if (m_play_area == null)
			return;
		m_play_area.setVisibility(View.VISIBLE);
		m_play_cover.setVisibility(View.INVISIBLE);
		m_play_loading.setVisibility(View.INVISIBLE);

		ImageView imageView = (ImageView) m_play_loading.findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.stop();
	}

	/**
	 * showSplash also cancels the auto-hide and closes pd. One PROGRESS_SHOW refreshes the bar
	 * once, because pausing does not stop the repeating loop.
	 */
	public void setVideoPause() {
		showSplash();
		vv.pause();
		bnPlay2.setImageResource(R.drawable.recordcourse_start);
		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
		isPaused = true;
	}

	/**
	 * hideSplash ends by hiding the spinner, so showLoadingView must come after it for the spinner
	 * to stay until buffering reports. The progress loop restarts 500 ms later.
	 */
	public void setVideoPlay() {
		hideSplash();
		showLoadingView();
		vv.start();
		bnPlay2.setImageResource(R.drawable.recordcourse_stop);
		hideControllerDelay();
		mHandle_Video.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
		isPaused = false;
	}

	/**
	 * Clamps the level to 0.2 through 1: 1.3 becomes 1, 0.1 becomes 0.2 and 0.5 stays. It then
	 * applies the level to the window and shows it on the overlay.
	 */
	public void setBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		lp.screenBrightness = brightness;
		if (lp.screenBrightness > 1)
			lp.screenBrightness = 1;
		else if (lp.screenBrightness < 0.2)
			lp.screenBrightness = (float) 0.2;
		getWindow().setAttributes(lp);
		showIndView();
		mFloatLayout.setBright(lp.screenBrightness);
	}

	/**
	 * UI-thread handler for playback UI. onStop and destroy_2 remove its pending messages so the
	 * loop stops with the player.
	 */
	Handler mHandle_Video = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED: // 控制播放slider的改变
				showProgress();
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;

			case HIDE_CONTROLER:
				hideController();

				break;
			case PROGRESS_SHOW:
				showProgress();
				break;
			// getNote posts 2301 after filling mData and 2303 when there are no notes; both
			// restart the progress loop.
			case 2301: // 笔记已加载
				if(mNoteAdapter!=null)
					mNoteAdapter.notifyDataSetChanged();
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;
			case 2303: // 没有笔记
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;
			default:
			}
			super.handleMessage(msg);
		}
	};

	// 1.2 是否为音频文件
	private boolean isSound() {
		String suffix = WebUtils.getSuffix(mURL);
		if (suffix != null && suffix.trim().length() > 0
				&& (suffix.trim().toLowerCase().equals("mp3") || suffix.trim().toLowerCase().equals("wav")))
			return true;
		return false;
	}

	// 1.3 设置屏幕状态
	private void setScreen() {
		if (isFullScreen) {
			// show Full Screen
			setVideoScale(SCREEN_FULL);
		} else {
			// show Default Screen
			setVideoScale(SCREEN_DEFAULT);
		}

		if (isControllerShow) {
			showController();
		}
	}

	/**
	 * Only requests an orientation; the resizing happens later in onConfigurationChanged.
	 */
	private void changeScreen() {
		if (isFullScreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1092 && resultCode == 1092 && data != null) {
			int rtn = data.getIntExtra("rtn", 0);
			switch (rtn) {
			case 1:
				// The popup exists only after setPlayListPopup found entries; without it the
				// result is dropped without calling super.
				if (mPlayListWindow == null)
					return;
				cancelDelayHide();
				if (mPlayListWindow.isShowing()) {
					// The popups are created without a size, so update sets the size both when
					// moving a shown popup and just after showAtLocation.
					mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				} else {
					mPlayListWindow.showAtLocation(vv, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 15, 0);
					mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				}
				isPlayListShow = !isPlayListShow;
				hideControllerDelay();
				break;

			case 2:
				if (mIndexWindow == null)
					return;
				cancelDelayHide();
				if (mIndexWindow.isShowing()) {
					mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				} else {
					mIndexWindow.showAtLocation(vv, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 15, 0);
					mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				}
				isIndexShow = !isIndexShow;
				hideControllerDelay();
				break;

			case 3:
				if (mNoteWindow == null)
					return;
				cancelDelayHide();
				// Here the flag flips before the popup is shown; in cases 1 and 2 it flips
				// afterwards, with the same final value.
				isNoteShow = !isNoteShow;
				if (mNoteWindow.isShowing()) {
					mNoteWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				} else {
					mNoteWindow.showAtLocation(vv, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 15, 0);
					mNoteWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				}
				hideControllerDelay();
				break;
			case 4:
				if (product.isFavorite()) {
					product.unfavorite();
					Toast.makeText(this, "取消成功", Toast.LENGTH_SHORT).show();
				} else {
					product.favorite();
					Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
				}
				break;
			case 5:
				AndbookApp app = (AndbookApp)getApplicationContext();
				User andUser = app.getUser_2();
				if (andUser != null) {
					try {
						// A URL already liked only shows a toast; otherwise addUp records the
						// like.
						boolean isUp = andUser.isUp(mURL);
						if (isUp)
							C.showToast(getApplicationContext(),"已经赞过");
						else
							andUser.addUp(this, mURL);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 6:
				break;
			}// end switch

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Copies the playback position in milliseconds into the bar and then takes the max from the
	 * duration. Both long values are cast to int, which holds up to 2,147,483,647 ms, about 24.8
	 * days.
	 */
	private void showProgress() {
		long currentPosition = vv.getCurrentPosition();

		int currentProgress = (int) currentPosition;

		seekBar2.setProgress(currentProgress);

		if (isOnline) {
			int bufferPercent = vv.getBufferPercentage();
			// The buffer percent is scaled to the bar's max: with a max of 600000, 25 % gives
			// 150000.
			seekBar2.setSecondaryProgress((seekBar.getMax() * bufferPercent) / 100);
		} else {
			seekBar2.setSecondaryProgress(0);
		}
		int max = (int) vv.getDuration();

		seekBar2.setMax(max);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 获得屏幕宽度和高度
		getScreenSize();

		if (isControllerShow) {
			cancelDelayHide();
			hideController();
			showController();
			hideControllerDelay();
		}

		setScreen();
	}

	@Override
	protected void onStop() {
		super.onStop();
		vv.stopPlayback();
		mHandle_Video.removeMessages(PROGRESS_SHOW);
		mHandle_Video.removeMessages(PROGRESS_CHANGED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts playback only when the view reports a positive video width and height.
		if (vv.getVideoWidth() > 0 && vv.getVideoHeight() > 0) {
			setVideoPlay();
		}
		Log.d("REQUEST", "NEW AD !");
		// Requests landscape again when the activity returns in full-screen mode.
		if (isFullScreen) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isCloseing = true;
		destroy_2();
	}

	/**
	 * Tears down in order: handler messages first so no callback touches released views, then the
	 * splash and each popup (dismissed and set to null), the overlay, and finally the shared and
	 * note lists.
	 */
	private void destroy_2() {
		mHandle_Video.removeMessages(PROGRESS_CHANGED);
		mHandle_Video.removeMessages(HIDE_CONTROLER);

		hideSplash();

		if (controler != null) {
			controler.dismiss();
			controler = null;
		}
		if (extralWindow != null) {
			extralWindow.dismiss();
			extralWindow = null;
		}
		if (mSoundWindow != null) {
			mSoundWindow.dismiss();
			mSoundWindow = null;
		}
		if (mPlayListWindow != null) {
			mPlayListWindow.dismiss();
			mPlayListWindow = null;
		}
		if (mIndexWindow != null) {
			mIndexWindow.dismiss();
			mIndexWindow = null;
		}
		if (mNoteWindow != null) {
			mNoteWindow.dismiss();
			mNoteWindow = null;
		}

		if (splash != null) {
			splash.dismiss();
			splash = null;
		}

		if (welcome != null) {
			welcome.dismiss();
			welcome = null;
		}
		removeIndView();

		// clear() empties the list object itself, so any other holder of the same list sees it
		// empty as well.
		if (playList != null) {
			playList.clear();
			playList = null;
		}
		if (playIndex != null) {
			playIndex.clear();
			playIndex = null;
		}
		if (mNotes != null) {
			mNotes.clear();
			mNotes = null;
		}
	}

	/**
	 * In full screen the top layout and vv take the whole display, each control band gets 100 px
	 * and the lists get half the width. Otherwise the height is 0.6 times the width (1080 wide
	 * gives 648), the extra band gets 0 and the lists get 0 by 0.
	 */
	private void getScreenSize() {
		if (isFullScreen) {
			// 获得分辨率
			Display display = getWindowManager().getDefaultDisplay();
			screenHeight = display.getHeight();
			screenWidth = display.getWidth();
			controlHeight = 100;
			extralHeight = 100;
			LIST_WIDTH = screenWidth / 2;
			LIST_HEIGHT = screenHeight - controlHeight - extralHeight;
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			RelativeLayout video = (RelativeLayout) findViewById(R.id.video_top_layout);
			video.setLayoutParams(labelParams);
			ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			vv.setLayoutParams(params1);

		} else {
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = (int) (screenWidth * 0.6);
			videoWidth = screenWidth;
			videoHeight = screenHeight;
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(screenWidth, videoHeight);
			RelativeLayout video = (RelativeLayout) findViewById(R.id.video_top_layout);
			video.setLayoutParams(labelParams);
			ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams(screenWidth, videoHeight);
			vv.setLayoutParams(params1);
			controlHeight = 100;
			extralHeight = 0;
			LIST_WIDTH = 0;
			LIST_HEIGHT = 0;
		}
	}

	/**
	 * Shrinks the shown popups to zero height instead of dismissing them, so showController can
	 * bring them back with update. It then clears the visibility flags and hides the bars and the
	 * overlay.
	 */
	private void hideController() {
		// 隐藏控制器
		if (controler != null) {
			if (controler.isShowing()) {
				controler.update(0, 0, screenWidth, 0);
				extralWindow.update(0, 0, screenWidth, 0);
				View v = extralWindow.getContentView();
				v.setVisibility(View.INVISIBLE);
			}
		}
		isControllerShow = false;

		if (controler2 != null)
			controler2.setVisibility(View.INVISIBLE);
		if (extral2 != null)
			extral2.setVisibility(View.INVISIBLE);
		if (mSoundWindow != null) {
			if (mSoundWindow.isShowing()) {
				mSoundWindow.update(0, 0);
				isSoundShow = false;
			}
		}
		// 隐藏列表
		if (mPlayListWindow != null) {
			if (mPlayListWindow.isShowing()) {
				mPlayListWindow.update(0, 0);
				isPlayListShow = false;
			}
		}
		if (mIndexWindow != null) {
			if (mIndexWindow.isShowing()) {
				mIndexWindow.update(0, 0);
				isIndexShow = false;
			}
		}
		if (mNoteWindow != null) {
			if (mNoteWindow.isShowing()) {
				mNoteWindow.update(0, 0);
				isNoteShow = false;
			}
		}
		// 隐藏splash
		if (splash != null && splash.isShowing()) {
			splash.update(0, 0, 0, 0);
		}

		if (ll_playcontroller != null)
			ll_playcontroller.setVisibility(View.INVISIBLE);
		
		if (ll_playtitle != null)
			ll_playtitle.setVisibility(View.INVISIBLE);
		hideIndView();
	}

	// 延时隐藏控制条
	private void hideControllerDelay() {
		// Posts one HIDE_CONTROLER message TIME (5000) ms from now; cancelDelayHide removes all
		// pending ones.
		mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}

	/**
	 * Assumes extralWindow exists.
	 */
	private void showController() {
		// Heights come from getScreenSize: 100 px for each band in full screen, and 100 for
		// controls with 0 for the extra band in portrait.
		if (controler != null)
			controler.update(0, 0, screenWidth, controlHeight);
		extralWindow.update(0, 0, screenWidth, extralHeight);
		View v = extralWindow.getContentView();
		v.setVisibility(View.VISIBLE);
		isControllerShow = true;
	}

	/**
	 * Loads cached notes for m_cp's id on a worker thread and wraps each one in a ViewHolder in
	 * mData. mNotes and mData are written on that thread; the adapter reads them only after 2301
	 * arrives on the UI thread.
	 */
	private void getNote() {
		new Thread() {
			public void run() {
				if (m_cp == null) {
					mHandle_Video.sendEmptyMessage(2303);
					return;
				}
				String productid = String.valueOf(m_cp.getId());
				mNotes = Note.getCacheNote(live_video_activity.this, productid);
				if (mNotes == null || mNotes.size() == 0) {

					mHandle_Video.sendEmptyMessage(2303);
					return;
				}

				mData = new ArrayList<ViewHolder>();
				for (int i = 0; i < mNotes.size(); i++) {
					ViewHolder v = new ViewHolder();

					v.note = mNotes.get(i);
					mData.add(v);
				}
				mHandle_Video.sendEmptyMessage(2301);
			}
		}.start();
	}

	// 设置播放列表窗口内容
	private void setPlayListPopup(PlayInfo p) {
		ArrayList<PlayInfo> inds = p.getSametypePlayInfos();
		if (inds.size() == 0)
			return;
		playList = inds;
		mPlayListView = getLayoutInflater().inflate(R.layout.list, null);

		LinearLayout layout = (LinearLayout) mPlayListView.findViewById(R.id.list_layout);
		layout.removeAllViews();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 80);
		RadioGroup group = new RadioGroup(this);
		group.setId(1);

		for (int i = 0; i < playList.size(); i++) {
			PlayInfo pi = playList.get(i);
			RadioButton radio = new RadioButton(this);
			group.addView(radio, params);

			radio.setText(pi.getTitle());
			radio.setMaxLines(1);
			radio.setEllipsize(TextUtils.TruncateAt.END);

			if (pi.getUrl().equals(p.getUrl())) {
				group.clearCheck();
				radio.setChecked(true);
			}
			// Each row stores its item URL as the tag, and the selection handler reads it back
			// from there.
			radio.setTag(pi.getUrl());
			radio.setButtonDrawable(R.drawable.mm_rb_blue);
		}

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(800, LayoutParams.MATCH_PARENT);
		layout.addView(group, params2);
		// The listener is attached after the loop, so checking the current row while building does
		// not start playback.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {
				int btnid = group.getCheckedRadioButtonId();
				if (btnid > 0) {
					showLoadingView();
					RadioButton rb = (RadioButton) mPlayListView.findViewById(btnid);

					String url = (String) rb.getTag();
					String title = (String) rb.getText();

					mURL = WebUtils.getUrl(url);
					CacheProduct cp = CacheProduct.getCacheProduct(live_video_activity.this, mURL);
					AndbookApp app = (AndbookApp) getApplicationContext();
					mUri = Uri.parse(app.getResourceUrl(cp));
					setWindowTitle(title);
					product = PlayInfo.getPlayInfo(live_video_activity.this, mURL);
					if (product == null) {
						live_video_activity.playList = new ArrayList<PlayInfo>();
						live_video_activity.playIndex = new ArrayList<PlayIndex>();

						vv.stopPlayback();
						try {
							if (isSound())
								setWindowTitle("播放音频附件");
							else
								setWindowTitle("播放视频附件");
							bnMore.setVisibility(View.INVISIBLE);
							vv.setVideoURI(mUri);
							isOnline = true;
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
							hideLoadingView();
						}
					} else {
						live_video_activity.playList = product.getSametypePlayInfos();
						live_video_activity.playIndex = product.getPlayIndexes();
						vv.stopPlayback();
						try {
							setPlayListPopup(product);
							setIndexPopup(product);
							getNote();
							bnMore.setVisibility(View.VISIBLE);
							vv.setVideoURI(mUri);
							isOnline = true;
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
							hideLoadingView();
						}
					}
					// The video-list button is hidden whenever the resulting list is empty.
					if (playList == null || playList.size() == 0)
						bnVideos.setVisibility(View.GONE);
				} else {
					C.showToast(live_video_activity.this,"选择的剧集无效");
				}
			}
		});

		if (mPlayListWindow != null) {
			mPlayListWindow.dismiss();
			mPlayListWindow = null;
		}

		mPlayListWindow = new PopupWindow(mPlayListView);
	}

	// 设置索引列表窗口内容
	private void setIndexPopup(PlayInfo p) {
		ArrayList<PlayIndex> inds = p.getPlayIndexes();
		if (inds.size() == 0)
			return;
		mIndexView = getLayoutInflater().inflate(R.layout.list, null);
		LinearLayout layout = (LinearLayout) mIndexView.findViewById(R.id.list_layout);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 80);
		RadioGroup group = new RadioGroup(this);
		group.setId(1);

		for (int i = 0; i < inds.size(); i++) {
			PlayIndex pi = inds.get(i);
			RadioButton radio = new RadioButton(this);
			group.addView(radio, params);

			radio.setText(pi.getTitle());
			radio.setMaxLines(1);
			radio.setEllipsize(TextUtils.TruncateAt.END);

			if (pi.getPlaypos() == p.getPlaypos()) {
				group.clearCheck();
				radio.setChecked(true);
				radio.setSelected(true);
			}
			radio.setTag(pi);
			radio.setButtonDrawable(R.drawable.mm_rb_blue);
		}

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layout.addView(group, params2);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {
				int btnid = group.getCheckedRadioButtonId();
				if (btnid > 0) {
					RadioButton rb = (RadioButton) mIndexView.findViewById(btnid);
					PlayIndex p = (PlayIndex) rb.getTag();

					// Positions are in seconds, so 75 becomes a seek to 75000 ms.
					playedTime = p.getPlaypos() * 1000;

					if (pd == null) {
						pd = CustomProgressDialog.createDialog(live_video_activity.this);
						pd.show();
					}
					// Pause, seek and start, then restart the progress loop so the bar jumps to
					// the new position.
					vv.pause();
					vv.seekTo(playedTime);
					vv.start();
					mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
				} else {
					C.showToast(live_video_activity.this,"选择无效");
				}
			}
		});

		mIndexWindow = new PopupWindow(mIndexView);
	}

	/**
	 * Cancels the auto-hide and closes pd, then builds the splash view once and shows it over the
	 * top-left of vv. The view draws the play picture scaled or centered in the video area, and a
	 * touch resumes playback.
	 */
	private void showSplash() {
		cancelDelayHide();
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (splash == null) {
			splashView = new View(this) {
				Bitmap m_book_bg = null;
				Rect r1 = null;
				RectF r2 = null;
				{
					// The initializer also overwrites the static videoHeight, which sizes the
					// popup below.
					if (isFullScreen)
						videoHeight = screenHeight;
					else
						videoHeight = vv.getHeight();
					m_book_bg = BitmapFactory.decodeResource(getResources(), R.drawable.andisk_play2);
					r1 = new Rect(0, 0, m_book_bg.getWidth(), m_book_bg.getHeight());
					int left;
					int top;
					int width;
					int height;
					// An image wider than the screen is scaled to the screen width at left 0;
					// otherwise it is centered. On a 1080 px screen a 200 px image gets left =
					// 440.
					if (m_book_bg.getWidth() > screenWidth) {
						width = screenWidth;
						left = 0;
					} else {
						width = m_book_bg.getWidth();
						left = (screenWidth - width) / 2;
					}
					if (m_book_bg.getHeight() > videoHeight) {
						height = videoHeight;
						top = 0;
					} else {
						height = m_book_bg.getHeight();
						top = (videoHeight - height) / 2;
					}
					Log.v(TAG, "left" + left);
					Log.v(TAG, "top" + top);
					Log.v(TAG, "width" + m_book_bg.getWidth());
					Log.v(TAG, "height" + m_book_bg.getHeight());
					r2 = new RectF(left, top, left + width, top + height);
				}

				protected void onDraw(Canvas c) {
					super.onDraw(c);
					c.drawColor(getResources().getColor(R.color.transparent));
					if (m_book_bg != null) {
						c.drawBitmap(m_book_bg, r1, r2, null);
					}
				}

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					setVideoPlay();
					return true;
				}
			};
			splash = new PopupWindow(splashView);
		}
		if (splash.isShowing())
			splash.update(0, 0, screenWidth, videoHeight + 40);
		else {
			splash.showAtLocation(vv, Gravity.TOP | Gravity.LEFT, 0, 0);
			splash.update(0, 0, screenWidth, videoHeight);
		}
	}

	/**
	 * Full-screen counterpart of the splash, built once, over the whole screen and drawn on the
	 * background color; a touch only dismisses it.
	 */
	private void showWelcome() {
		if (welcome == null) {
			welcomeView = new View(this) {
				Bitmap m_book_bg = null;
				Rect r1 = null;
				RectF r2 = null;
				{
					m_book_bg = BitmapFactory.decodeResource(getResources(), R.drawable.video_welcome);
					r1 = new Rect(0, 0, m_book_bg.getWidth(), m_book_bg.getHeight());
					int left;
					int top;
					int width;
					int height;
					if (m_book_bg.getWidth() > screenWidth) {
						width = screenWidth;
						left = 0;
					} else {
						width = m_book_bg.getWidth();
						left = (screenWidth - width) / 2;
					}
					if (m_book_bg.getHeight() > screenHeight) {
						height = screenHeight;
						top = 0;
					} else {
						height = m_book_bg.getHeight();
						top = (screenHeight - height) / 2;
					}
					Log.v(TAG, "left" + left);
					Log.v(TAG, "top" + top);
					Log.v(TAG, "width" + m_book_bg.getWidth());
					Log.v(TAG, "height" + m_book_bg.getHeight());
					r2 = new RectF(left, top, left + width, top + height);
				}

				protected void onDraw(Canvas c) {
					super.onDraw(c);
					c.drawColor(getResources().getColor(R.color.background));
					if (m_book_bg != null) {
						c.drawBitmap(m_book_bg, r1, r2, null);
					}
				}

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					hideWelcome();
					return true;
				}
			};
			welcome = new PopupWindow(welcomeView);
		}
		if (welcome.isShowing())
			welcome.update(0, 0, screenWidth, screenHeight);
		else {
			welcome.showAtLocation(vv, Gravity.TOP | Gravity.LEFT, 0, 0);
			welcome.update(0, 0, screenWidth, screenHeight);
		}
		isWelcomeShow = true;
	}

	/**
	 * Shows only the cover; onPostCreate shows it while the stream address is being fetched.
	 */
	private void showCover() {
		m_play_area.setVisibility(View.INVISIBLE);
		m_play_loading.setVisibility(View.INVISIBLE);
		m_play_cover.setVisibility(View.VISIBLE);
		isCoverShow = true;
	}

	/**
	 * Dismisses and drops the splash, so the next showSplash rebuilds it with current sizes. It
	 * always closes pd and ends with hideLoadingView.
	 */
	private void hideSplash() {
		if (splash != null && splash.isShowing()) {
			splash.update(0, 0, 0, 0);
			splash.dismiss();
			splash = null;
			isSplashShow = false;
		}
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		hideLoadingView();
	}

	private void hideWelcome() {
		if (welcome != null && welcome.isShowing()) {
			welcome.update(0, 0, 0, 0);
			welcome.dismiss();
			welcome = null;
			isWelcomeShow = false;
		}
	}

	// 删除已经设定的延迟隐藏操作
	private void cancelDelayHide() {
		// Removes every pending HIDE_CONTROLER so the controls stay visible.
		mHandle_Video.removeMessages(HIDE_CONTROLER);
	}

	// 控制视频的大小或者全屏模式
	private void setVideoScale(int flag) {

		vv.getLayoutParams();

		int videoWidth = vv.getVideoWidth();
		int videoHeight = vv.getVideoHeight();

		switch (flag) {
		case SCREEN_FULL:
			Log.d(TAG, "screenWidth: " + screenWidth + " screenHeight: " + screenHeight);

			int fullWidth;
			int fullHeight;
			if (videoHeight > 0) {
				if (videoWidth / videoHeight > screenWidth / screenHeight) {
					fullWidth = screenWidth;
					fullHeight = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);
				} else {
					fullHeight = screenHeight;
					fullWidth = (int) (((float) videoWidth / (float) videoHeight) * (float) screenHeight);
				}
			}else {
				fullWidth = screenWidth;
				fullHeight = screenHeight;
			}
			bnFullScreen.setBackgroundResource(R.drawable.selector_stretch);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		case SCREEN_DEFAULT:
			// FIXED proportion
			int mWidth = screenWidth;
			int mHeight = screenHeight;
			if (videoWidth > 0 && videoHeight > 0) {
				if (videoWidth * mHeight > mWidth * videoHeight) {
					mHeight = mWidth * videoHeight / videoWidth;
				} else if (videoWidth * mHeight < mWidth * videoHeight) {
					mWidth = mHeight * videoWidth / videoHeight;
				}
			}
			bnFullScreen.setBackgroundResource(R.drawable.selector_full);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		}
	}

	/**
	 * Replaces the list shared by all instances.
	 */
	public static void setPlayList(ArrayList<PlayInfo> list) {
		playList = list;
	}

	/**
	 * Both back buttons carry the title text, so the title shows in either screen mode.
	 */
	void setWindowTitle(String t) {
		backButton.setText(t);
		backButton2.setText(t);
	}

	/**
	 * In full screen it rebuilds the popups and notes and shows the more button; a null product
	 * there only hides the spinner. In portrait it refreshes the shared lists and always hides the
	 * video-list button. Both paths play mUri.
	 */
	private void playVideo(PlayInfo product) {
		mFirstPlay = true;
		hideSplash();
		showLoadingView();
		if (isFullScreen) {
			if (product == null) {
				hideLoadingView();
				return;
			}
			live_video_activity.playList = product.getSametypePlayInfos();
			live_video_activity.playIndex = product.getPlayIndexes();
			vv.stopPlayback();
			try {
				setPlayListPopup(product);
				setIndexPopup(product);
				getNote();
				bnMore.setVisibility(View.VISIBLE);
				vv.setVideoURI(mUri);
				isOnline = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
				hideLoadingView();
			}
			if (playList == null || playList.size() == 0)
				bnVideos.setVisibility(View.GONE);
		} else {
			vv.stopPlayback();
			try {
				live_video_activity.playList = product.getSametypePlayInfos();
				live_video_activity.playIndex = product.getPlayIndexes();
				PlayInfo.getPlayInfo(getApplicationContext(), mURL);
				vv.setVideoURI(mUri);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
				hideLoadingView();
			}
			bnVideos.setVisibility(View.GONE);
		}
	}

	/**
	 * Joins the tags of the checked boxes in layout_qt_options, in child order: A and C checked
	 * gives "A,C", and none checked gives "". Each child must be a CheckBox.
	 */
	String getOptionsResult(View convertView) {
		String result = "";
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);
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

	// 检查答案
	void checkAnswer(JSONObject qt, View v) throws JSONException {
		// 检查答案
		String answer = getOptionsResult(v);
		qt.put("qt_answer", answer);
		String result = qt.getString("qt_result");
		String asw[] = answer.split(",");
		String rst[] = result.split(",");
		int i, j;
		boolean isRstRight = true;
		for (i = 0; i < rst.length; i++) {
			if (rst[i].trim().equalsIgnoreCase("")) // 跳过空项
				continue;

			for (j = 0; j < asw.length; j++) {
				if (rst[i].trim().equalsIgnoreCase(asw[j].trim()))
					break;
			}
			// j equals the length only when the inner loop ran to the end without a match.
			if (j == asw.length) {
				isRstRight = false;
				break;
			}
		}

		boolean isAswRight = true;
		for (i = 0; i < asw.length; i++) {
			if (asw[i].trim().equalsIgnoreCase("")) // 跳过空项
				continue;
			for (j = 0; j < rst.length; j++) {
				if (asw[i].trim().equalsIgnoreCase(rst[j].trim()))
					break;
			}
			if (j == rst.length) {
				isAswRight = false;
				break;
			}
		}

		TextView tv_checkinfo = (TextView) v.findViewById(R.id.qt_check_info);
		if (isRstRight && isAswRight) {
			// A right answer earns the question's full qt_score; any mismatch scores 0.
			qt.put("qt_answer_score", qt.getInt("qt_score"));
			tv_checkinfo.setText("您回答正确");
		} else {
			qt.put("qt_answer_score", 0);
			tv_checkinfo.setText("您回答" + answer + "错误，正确答案是" + result);
		}
		tv_checkinfo.setVisibility(View.VISIBLE);
		qt.put("qt_check_info", tv_checkinfo.getText());

		qt.put("aw_userid", Config.andUser.getUserid());
		qt.put("exam_id", 0);
		qt.put("appid", Config.andUser.getAppid());
	}

	/**
	 * Skips users with role 200 or higher and the case with no product. Otherwise it posts a fixed
	 * record (type -1, position 0, score 1) for m_cp on the calling thread and marks the product
	 * read only on success.
	 */
	void saveProductProgress() throws JSONException {

		if (Config.andUser.getRole() >= 200)
			return;
		if (m_cp == null)
			return;
		CacheProduct p = m_cp;

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "-1"));
		params.add(new BasicNameValuePair("playpos", "0"));
		params.add(new BasicNameValuePair("interid", "0"));
		params.add(new BasicNameValuePair("productid", String.valueOf(p.getId())));
		params.add(new BasicNameValuePair("supertype", p.getSupertype()));
		params.add(new BasicNameValuePair("subtype", p.getSubtype()));
		params.add(new BasicNameValuePair("chapter", p.getChapter()));
		params.add(new BasicNameValuePair("userid", Config.andUser.getUserid()));
		params.add(new BasicNameValuePair("appid", Config.andUser.getAppid()));
		params.add(new BasicNameValuePair("score", "1"));
		params.add(new BasicNameValuePair("grade", "1"));
		params.add(new BasicNameValuePair("content", ""));
		try {
			WebUtils.PostJsonFromUrl(app.getURL("servlet/ajSetStudyProgress"), params);
			p.setReadState(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void download(CacheProduct cp) {
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
		new Thread() {
			@SuppressLint("DefaultLocale")
			public void run() {
				String url = cp.getNetUrl();
				String local = cp.getLocalPath();
				try {

					WebUtils.downFile(url, local);

					Message msg = mHandle_Product.obtainMessage();
					msg.what = PRODUCT_DOWNLOAD_OK;
					Bundle data = new Bundle();
					data.putString("url", "file://" + local);

					String doctype = cp.getDOCTYPE().trim().toLowerCase();
					doctype = Constant.getDocType(doctype);

					data.putString("type", doctype);

					msg.setData(data);
					mHandle_Product.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();

					File file = new File(local);
					if (file.exists())
						file.delete();
					mHandle_Product.sendEmptyMessage(PRODUCT_DOWNLOAD_ERROR);
				}
			}
		}.start();
	}

	void openimg(CacheProduct cp) {
		String type = "video/*";
		Intent intent = new Intent(this, VideoPlayerActivity.class);

		String docPath = "";
		int filePath = cp.getCDN();
		Uri uri = Uri.parse(docPath);
		intent.setDataAndType(uri, type);
		if (mFilters != null)
			intent.putExtra("filter", mFilters.toString());
		else
			intent.putExtra("filter", "");
		startActivity(intent);
	}

	/**
	 * Opens answer_page_activity for the product with t = 1, pp_type 0 and the product name as
	 * subtype; a null product only shows a toast.
	 */
	void openExam(CacheProduct answer) {
		if (answer == null) {
			C.showToast(this, "点击数据错误");
			return;
		}
		int id = answer.getId();
		int pp_type = 0;
		Intent intent = new Intent(this, answer_page_activity.class);
		intent.putExtra("productid", id);
		intent.putExtra("t", 1);
		intent.putExtra("pp_type", pp_type);
		intent.putExtra("subtype", answer.getProductname());
		startActivity(intent);
	}

	/**
	 * Sends the same extras as openExam.
	 */
	void openExam1(CacheProduct answer) {
		if (answer == null) {
			C.showToast(this, "点击数据错误");
			return;
		}
		int id = answer.getId();

		int pp_type = 0;
		Intent intent = new Intent(this, answer_page_activity.class);
		intent.putExtra("productid", id);
		intent.putExtra("t", 1);
		intent.putExtra("pp_type", pp_type);
		intent.putExtra("subtype", answer.getProductname());
		startActivity(intent);
	}

	/**
	 * Opens pdf_page_activity with the product's id, resource URL and name.
	 */
	void openPdf(CacheProduct answer) {
		if (answer == null) {
			C.showToast(this, "点击数据错误");
			return;
		}
		int id = answer.getId();
		Intent intent = new Intent(this, pdf_page_activity.class);
		intent.putExtra("id", id);
		intent.putExtra("resourceurl", answer.getResourceurl());
		intent.putExtra("productname", answer.getProductname());
		startActivity(intent);
	}

	/**
	 * A null type becomes "common", which lands in the unsupported branch. "text" and "txt" open
	 * TurnBook, "movies" opens VideoPlayerActivity, and any other type only shows a toast.
	 */
	void open(String docPath, String doctype) {
		if (doctype == null)
			doctype = "common";
		Intent intent = null;
		Uri uri;
		String type = "";

		if (doctype.equals("text") || doctype.equals("txt")) {
			type = "txt/*";
			intent = new Intent(this, TurnBook.class);
		} else if (doctype.equals("movies")) {
			type = "video/*";
			intent = new Intent(this, VideoPlayerActivity.class);
		} else {
			Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
			return;
		}

		uri = Uri.parse(docPath);
		intent.setDataAndType(uri, type);
		if (mFilters != null)
			intent.putExtra("filter", mFilters.toString());
		else
			intent.putExtra("filter", "");
		startActivity(intent);
	}

	/**
	 * Runs after onCreate, so views and the room exist here. It shows the dialog and cover and
	 * sizes the screen, then does all network work on a worker thread. That thread checks in,
	 * builds mURL for live or replay, posts LIVE_VIDEO_READY or LIVE_VIDEO_ERROR, reads the pages
	 * and finally checks off.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}

		showCover();
		getScreenSize();
		new Thread() {
			public void run() {
				AndbookApp app = (AndbookApp) getApplicationContext();
				mLiveip = null;
				try {
					// A missing "liveip" key leaves mLiveip null, which is reported as no live
					// video.
					mLiveip = mRoom.getString("liveip");
				} catch (Exception ex) {

				}
				if (mLiveip == null) {
					mHandle_Product.sendEmptyMessage(LIVE_VIDEO_ERROR); // 无直播视频
					return;
				} else {
					JSONObject rtn = Config.checkInReal(app, String.valueOf(mRoomid), mLiveip);
					if (rtn == null) {
						mHandle_Product.sendEmptyMessage(LIVE_VIDEO_ERROR); // 无直播视频
						return;
					} 
					
					try {
						// If "complete" cannot be read, mComplete keeps its earlier value, 0 at
						// first, and the room is treated as live.
						mComplete = rtn.getInt("complete"); //0:直播，1：回放
					}catch(Exception ex) {
						ex.printStackTrace();
					}
					
					if( mComplete == 0 ) {
						try {
							
							String server = rtn.getString("url");
						   
							if (server.contains("livexs")) { 
								mURL = "http://" + server.trim() + "/hls/ch" + mRoomid + ".m3u8" ;
								mURL += "?userid="+ app.getUser_2().getUserid()+"&castip="+server.trim();
							    mURL = "rtmp://" + server.trim() + ":1935/hls/ch" + mRoomid ;
								
							} else if (server.contains("liveli")) {
								mURL = "rtmp://" + server.trim() + "/" + mRoom.getString("appid") + "/ch" +  mRoomid;
							} else { 
								mURL = "http://" + server.trim() + "/hls/ch" + mRoomid + ".m3u8" ;
								mURL += "?userid="+ app.getUser_2().getUserid()+"&castip="+server.trim();
								mURL = "rtmp://" + server.trim() + "/" + mRoom.getString("appid") + "/ch" + mRoomid;
							}
							mType = 0;
							mHandle_Product.sendEmptyMessage(LIVE_VIDEO_READY);
							
						}catch(JSONException e) {
							mHandle_Product.sendEmptyMessage(LIVE_VIDEO_ERROR); // 无直播视频
							e.printStackTrace();
						}
					} else { //获取回放视频url
						JSONObject records = Config.getRecords(app, String.valueOf(mRoomid));
						if (records == null) {
							mHandle_Product.sendEmptyMessage(2103); // 无回放记录
						} else {
							try {
								JSONArray pageList = records.getJSONArray("value");
								if (pageList == null)
									throw new Exception("");
								mURL = pageList.getJSONObject(0).getString("url");
								mURL = "http:" + mURL;
								
								mType = 1;
								mHandle_Product.sendEmptyMessage(LIVE_VIDEO_READY);
							}catch(Exception e) {
								mHandle_Product.sendEmptyMessage(LIVE_VIDEO_ERROR); // 无直播视频
							}
						}
					}
					try {
						// The pages come from action.actions in the check-in response. If that
						// read fails, actions stays as it was and no pager is built.
						JSONObject action = rtn.getJSONObject("action");
						actions = action.getJSONArray("actions");
						if( actions == null ) {
							actions = new JSONArray();
							JSONObject act = new JSONObject();
							act.put("pageurl", "http://js.media-host.example/images/live/wb.png");
							actions.put(act);
						}
					}catch(Exception ex) {
						
					}
					if( actions != null )
						getData();
					// Runs once after setup, whichever branch was taken above.
					checkoff();
				}
			}
		}.start();
	} 

	/**
	 * Sends the check-off for this room and live server through Config.
	 */
	public void checkoff() {
		Config.checkoff(this, mRoomid, mLiveip);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;

		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

			if (isFullScreen) {
				isFullScreen = false;
				changeScreen();
			} else {
				isCloseing = true;
				finish();
			}

		} else
			handled = false;

		return handled;
	}

	// 在当前显示图相前和将显示图前各保留一个图
	private View getView(int pageno) {
		View convertView = views.get(pageno);
		if (convertView == null) {
			int layout = getPageLayout(pageno);
			if (layout == -1)
				return null;
			convertView = mInflater.inflate(layout, null);
			show(pageno, convertView);

			views.set(pageno, convertView);

			int i = 0;
			{
				for (; i < views.size() && i <= (pageno - 2); i++) {
					views.set(i, null);
				}
			}
		} // end if

		mConvertView = convertView;
		return convertView;
	}

	/**
	 * Makes one empty slot per page plus one more (3 pages give 4 slots), then posts 21001 so the
	 * UI thread attaches or refreshes the adapter.
	 */
	private void getData() {
		views = new ArrayList<View>();
		if( actions != null ) {
			for (int i = 0; i <= actions.length(); i++) {
				views.add(null);
			}
		}
		mHandle_Product.sendEmptyMessage(21001); // 页面数据就绪
	}
	
	/**
	 * Loads the page picture on a worker thread and sets it through mHandle_Product on the UI
	 * thread. A failed fetch gives a null bitmap, which leaves the image empty.
	 */
	private void showCover(JSONObject page, View convertView) throws JSONException {
		final ImageView imgView = (ImageView) convertView.findViewById(R.id.imageView1);
		String imageUrl = page.getString("pageurl");
		if (imageUrl.contains("bk.media-host.example"))
			imageUrl = imageUrl.replaceAll("bk.media-host.example", "js.media-host.example");
		final String url = imageUrl;
		// The picture is fetched off the UI thread and set on the page through the handler.
		new Thread() {
			public void run() {
				final Bitmap bitmap = returnBitMap(url);
				mHandle_Product.post(new Runnable() {
					public void run() {
						imgView.setImageBitmap(bitmap);
					}
				});
			}
		}.start();
	}

	public Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			String s = url;
			if( !url.contains("http:")) 
				s = "http:" + url;
			myFileUrl = new URL(s);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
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
	 * 根据第几页和视图，显示该页的图片
	 * 
	 * @param pageNum
	 *            第几页，以0为开始
	 * @param convertView
	 *            和第几页相关联的视图
	 */
	public void show(int pageNum, View convertView) { 
		try {
			// Tags the view with its page number before loading; a page whose JSON cannot be read
			// keeps an empty image.
			convertView.setTag(pageNum);
			JSONObject page = actions.getJSONObject(pageNum);

			showCover(page, convertView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getPageLayout(int pageNum) {
		// Every page uses the same scalable image layout.
		return R.layout.view_scale_imageview;
	}

	/**
	 * Moves by to pages. It refuses a forward move once mPageNum reaches actions.length() and a
	 * backward move at 0. mPagerAdapter must already exist.
	 */
	public void changePage(int to) {
		if (to > 0) {
			if (mPageNum >= actions.length()) {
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
		getView(mPageNum);
		showPageNum();
		mPagerAdapter.notifyDataSetChanged();

	}

	public void changeToPage(int pageno) {
		// When pageno is the last index (length minus 1) it shows a notice but still moves there;
		// a negative pageno becomes 0.
		int half = actions.length() - 1;
		if (pageno == half) {
			C.showToast(this, "已经是最后一页");
		}

		if (pageno < 0) {
			pageno = 0;
			C.showToast(this, "已经是首页");
		}

		mPageNum = pageno;
		getView(mPageNum);
		showPageNum();
	}

	private void showPageNum() {
		// One-based counter: index 2 of 5 pages shows "3/5".
		tv_head.setText((mPageNum + 1) + "/" + actions.length());
	}

	/**
	 * Empty callbacks that the implemented interfaces require.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	/**
	 * Class-level prepared callback: hides the spinner, forces normal speed and starts the
	 * progress loop for replays only.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		hideLoadingView();
		 mp.setPlaybackSpeed(1.0f);
		if (mComplete == 1)
			mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
	}

	@Override
	public void onCompletion(MediaPlayer mp) { 
		 if( pd != null ) {
			 pd.dismiss();
			 pd = null;
		 }
		new AlertDialog.Builder(live_video_activity.this).setTitle("错误")
		.setMessage("直播已结束，请稍后再试")
		.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * UI-thread handler for results from worker threads. Almost every case first dismisses and
	 * clears pd, so the dialog never outlives the wait it covers.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandle_Product = new Handler() {
		@SuppressLint("DefaultLocale")
		public void handleMessage(android.os.Message msg) {
			
			if( !Thread.currentThread().isInterrupted() ){
			switch (msg.what) {
			case PRODUCT_IMAGE_DOWN: 
				break;
			case PRODUCT_DATA_READY:
				break;
			case PRODUCT_DATA_ERROR:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				C.showToast(live_video_activity.this, "获取产品数据错误");
				break;
			case PRODUCT_DATA_EMPTY:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				C.showToast(live_video_activity.this, "没有设置目录数据");
				break;
			// Opens the downloaded file with the document type mapped in download.
			case PRODUCT_DOWNLOAD_OK: {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Bundle data = msg.getData();
				String url = data.getString("url");
				String type = data.getString("type");

				open(url, type);
			}
				break;
			case PRODUCT_DOWNLOAD_ERROR:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				C.showToast(live_video_activity.this, "下载产品数据错误,请检查磁盘空间是否足够！");
				break;
			// Creates the adapter once and attaches it, then notifies it, so the pager reads the
			// page count again after actions changes.
			case 21001: { // 页面数据就绪
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				try { 
					if (mPagerAdapter == null) {
						mPagerAdapter = new AnswerPageAdapter();
						mTabPager.setAdapter(mPagerAdapter);
					}
					mPagerAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
					C.showToast(live_video_activity.this, "系统内存不够，加载数据失败，建议通过pc收看此课件");
				}
			}
				break;
			case 21004: { // 图片已就绪
				if (pd != null) {
					pd.dismiss();
					pd = null;
				} 

				// The picture is shown only when the fetch produced a bitmap; a null picture gets
				// no popup.
				if (mAttachImage != null)
					ImagePopup.show(live_video_activity.this, mTabPager, mAttachImage);
			}
			break;
			case 21005: { // 打开图片失败
				if (pd != null) {
					pd.dismiss();
					pd = null;
				} 
				
				C.showToast(live_video_activity.this, "打开图片错误"); 
			}
			break;
			case 21003: { // 加载数据失败
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				
				C.showToast(live_video_activity.this, "加载数据错误"); 
			}
			break;
			case LIVE_VIDEO_ERROR: {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				C.showToast(live_video_activity.this, "直播尚未开始");
			}
			break;
			// A replay shows the seek bar and the start icon and is titled as a replay; a live
			// stream gets the live title. Missing title keys leave the old text. The stream then
			// opens at mURL.
			case LIVE_VIDEO_READY:
				if (pd != null) { 
					pd.dismiss();
					pd = null;
				}
				if( mComplete == 1) {
					seekBar2.setVisibility(View.VISIBLE);
					bnPlay2.setImageResource(R.drawable.recordcourse_start);
					try {
						String title = mRoom.getString("title") + "_直播回放:" + mRoom.getString("tip");
						tv_chapter.setText(title);
					}catch(Exception ex) {
						
					}
				} else {
					try {
						String title = mRoom.getString("title") +"_直播中:" + mRoom.getString("tip"); 
						tv_chapter.setText(title);
					}catch(Exception ex) {
						
					}
				}
				playVideo(mURL); 
				break;
			case 1106:
				checkoff();
				// Re-posts itself 30 s (1000 × 30 ms) later, so once started it checks off every
				// 30 s.
				sendEmptyMessageDelayed(1106, 1000*30);
				break;
			default:
			}// end switch
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The last view that getView returned.
	 */
	private View mConvertView = null;
	/**
	 * Created when 21001 first arrives; changePage needs it to exist.
	 */
	AnswerPageAdapter mPagerAdapter = null;

	final int POS_CHAPTER = 0;
	final int POS_OUTLINE = 1;
	final int POS_RESOURCE = 2;
	final int POS_PATH = 3; 
	 
	/**
	 * Forwards each page selection to changeToPage, keeping mPageNum and the counter in step.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			changeToPage(position);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

	/**
	 * Pager adapter whose pages are the cached views from getView, so each page object is its own
	 * view.
	 */
	class AnswerPageAdapter extends PagerAdapter {

		// 判断当前View是否是有某个Key生成的
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;// 当前的View和通过instantiateItem返回的Object进行比较
		}

		@Override
		public int getCount() { 
			// Without actions the pager shows no pages.
			return actions == null?0:actions.length();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// getView may hand back a cached view; destroyItem removed it from the pager, so
			// adding it again is allowed.
			View v = getView(position);
			((ViewPager) container).addView(v);
			return v;
		}
	}
	
	/**
	 * Set to true by playVideo(PlayInfo).
	 */
	boolean mFirstPlay = false;
	//*************************************************************************************************************************
	// Note List
	// /////////////////////////////////////////////////////////////////////////////////
	//*************************************************************************************************************************
	ArrayList<ViewHolder> mData = null;
	
	/**
	 * Note list adapter over mData; every item id is 0.
	 */
	class MyAdapter extends BaseAdapter {
		ViewHolder holder = null;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public ViewHolder getItem(int index) {
			return mData != null ? mData.get(index) : null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder comes from mData, not from the recycled view's tag, so each call finds
			// the text views again and binds that position's note.
			holder = mData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.news_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			} else {
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
			}
			Note note = holder.note;

			holder.title.setText(note.getTitle());
			holder.info.setText(note.getIntroduce());
			return convertView;
		}
	}

	/**
	 * Set false in onCreate and true when Back closes the screen or onDestroy runs.
	 */
	boolean isCloseing = false;

	/**
	 * Row holder pairing a note with its two text views; serializable with version 1.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		public TextView info;
		public TextView title;
		public Note note = null;
	}
}
