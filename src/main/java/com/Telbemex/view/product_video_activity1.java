/*
 * Plays a course's lesson videos in a portrait or full-screen player and, below the video, shows
 * four paged tabs: chapters of the requested subtype, timed outline entries, chapter resources,
 * and path items (tips, questions and choices placed at play positions). onPostCreate shows the
 * cover and starts getData on a worker thread; that builds the chapter list and calls
 * selectChapter, which posts PRODUCT_DATA_READY so mHandle_Product fills every adapter on the UI
 * thread. Playback state such as isPaused, isFullScreen, isOnline, m_cp, mPaths and playedTime is
 * shared by the listeners set up in onCreate. mHandle_Video runs the 500 ms progress loop and the
 * 5 s auto hide of the controls. While playing, showSynPlay can pause and rewind to an unanswered
 * question, and answers are checked here before being posted to the study-progress servlet.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.IO;
import com.Telbemex.data.ImagePopup;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.JSONUtils;
import com.Telbemex.data.Note;
import com.Telbemex.data.PRODUCTException;
import com.Telbemex.data.PlayIndex;
import com.Telbemex.data.PlayInfo;
import com.Telbemex.data.Product;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.ControlView;
import com.Telbemex.video.SoundView;
import com.Telbemex.video.VideoMoreMenuActivity;
import com.Telbemex.video.VideoPlayerActivity;
import com.Telbemex.video.VideoView;
import com.admob.android.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class product_video_activity1 extends BaseActivity {
	
	private static final String TAG = "product_video_activity";
	private static final int TIME = 5000; // 5s后自动隐藏导航栏

	/**
	 * What codes for mHandle_Video. PROGRESS_CHANGED refreshes and posts itself again after 500
	 * ms, so one send starts a loop that runs until removeMessages; PROGRESS_SHOW refreshes once;
	 * HIDE_CONTROLER collapses the controls.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int HIDE_CONTROLER = 1;
	private static final int PROGRESS_SHOW = 2;
	private static final int PROGRESS_RECENT = 3;

	/**
	 * Flags for setVideoScale; setScreen passes SCREEN_FULL while isFullScreen is true and
	 * SCREEN_DEFAULT otherwise.
	 */
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;

	private AdView adView;
	
	private ChapterAdapter mChapterAdapter = null;
	private OutlineAdapter mOutlineAdapter = null;
	private ResourceAdapter mResourceAdapter = null;
	private PathHeadAdapter mPathHeadAdapter = null;

	private PathPageAdapter mPathPageAdapter = null;
	private ViewPager mPathPager;
	private HorizontalListView mPathProgressList;

	/**
	 * What codes for mHandle_Product. The selection methods and the worker threads post them so
	 * that adapter updates, dialogs and toasts happen on the UI thread.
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
	/**
	 * Saved resume position in seconds, copied from the user's recent record by getProductUrl; -1
	 * until one is found.
	 */
	int mRecent = -1;
	/**
	 * Tab numbers; each one is an index into pageTitle and views, and getPageLayout gives POS_PATH
	 * its own layout and the other three the shared list layout.
	 */
	final int POS_CHAPTER = 0;
	final int POS_OUTLINE = 1;
	final int POS_RESOURCE = 2;
	final int POS_PATH = 3;
	/**
	 * Last page passed to changeToPage.
	 */
	private int mPageNum = 0;
	VideoPageAdapter mVideoPagerAdapter = null;
	/**
	 * Tab order used by mTabPager. createVideoPages fills it once with the four POS values, and
	 * MyOnPageChangeListener maps a pager index back to a page number through it.
	 */
	ArrayList<Integer> mVideoPages = null;
	/**
	 * One inflated page per POS value, filled lazily by getPageView. getData and
	 * VideoPageAdapter.setData reset it to four nulls, so the pages are inflated and wired again
	 * after every data refresh.
	 */
	ArrayList<View> views = null;
	ViewerPreferences vp = null;
	private AndbookApp app = null;
	/**
	 * Shared by many paths; every dismiss also sets it to null, so the "if (pd == null)" checks
	 * keep at most one dialog open.
	 */
	public CustomProgressDialog pd = null; // 进度对话框
	private Bitmap mAttachImage;

	TextView tv_chapter = null;
	TextView tv_outline = null;
	TextView tv_resource = null;
	TextView tv_path = null;
	/**
	 * Lesson product whose video is current. selectChapter sets it and clears it for chapters
	 * without a video; its playpos, id and resource URL drive resume, notes and progress saving.
	 */
	private CacheProduct m_cp = null;
	/**
	 * Set true when a URI is loaded or a seek is made. The error listener only shows its dialog
	 * and consumes the error while it is true, and showProgress only draws buffer progress while
	 * it is true.
	 */
	private boolean isOnline = false;
	/**
	 * Becomes true when the user drags seekBar; onCompletion then skips saveProductProgress, so a
	 * lesson reached by skipping ahead is not recorded as finished. Each selectChapter resets it.
	 */
	private boolean isJump = false;
	/**
	 * State for drag seeking in onTouchEvent: onFling sets flingState, flingX holds the x of the
	 * last applied step, and flingProgress the seconds derived from the latest move.
	 */
	private final char FLING_CLICK = 0;
	private final char FLING_LEFT = 1;
	private final char FLING_RIGHT = 2;
	private char flingState = FLING_CLICK;
	private int flingX = 0;
	private int flingProgress = 0;
	/**
	 * Units depend on the writer: onPrepared and showSynPlay store seconds and seek to playedTime
	 * * 1000, while onPause, the index popup and selectOutline store milliseconds.
	 */
	private int playedTime;
	private LayoutInflater mInflater;
	private String mSubtype;
	private JSONArray mAttrs;
	private JSONArray mFilters;
	private String mProductname;
	private String mSupertype;
	private Uri videoListUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private boolean floatViewAdded = false;
	private VideoView vv = null;
	private SeekBar seekBar = null;//进度条
	private SeekBar seekBar2 = null;
	private TextView durationTextView = null;//播放时长
	private TextView playedTextView = null;//已播放时长
	private GestureDetector mGestureDetector = null;// 创建手势检测器

	private AudioManager mAudioManager = null;
	private int maxVolume = 0, currentVolume = 0;
	private ImageButton bnPlay = null;
	private ImageView bnPlay2 = null;

	private ImageButton bnVolume = null;

	private ImageButton bnMore = null;

	private ImageView bnFullScreen = null;
	private Button bnVideos = null;
	private Button bnOutline = null;

	private Button backButton = null;
	private Button backButton2 = null;

	private View controlView = null;
	private PopupWindow controler = null;
	private LinearLayout controler2 = null;
	private LinearLayout extral2 = null;

	private SoundView mSoundView = null;
	private PopupWindow mSoundWindow = null;

	private View mPlayListView = null;
	private PopupWindow mPlayListWindow = null;

	private View mIndexView = null;
	private PopupWindow mIndexWindow = null;

	private MyAdapter mNoteAdapter;
	private ListView mNoteView = null;
	private PopupWindow mNoteWindow = null;
	private ArrayList<Note> mNotes = null;

	private View extralView = null;
	private PopupWindow extralWindow = null;

	private View splashView = null;
	private PopupWindow splash = null;

	private View seekPathView = null;
	private PopupWindow seekPath = null;

	private View welcomeView = null;
	private PopupWindow welcome = null;

	private RelativeLayout m_play_area = null;
	private LinearLayout m_play_cover = null;
	private LinearLayout m_play_loading = null;

	private ControlView indView = null;
	private WindowManager mIndWindow = null;

	/**
	 * Start y of a vertical scroll. The value -1 means the next scroll captures the starting
	 * volume and brightness; the tap and fling handlers also overwrite it with the touch y.
	 */
	private float scollY;

	/**
	 * Window brightness captured when a vertical scroll starts; later scroll events add their
	 * offset to this value rather than to the current one.
	 */
	protected float scollBright;

	/**
	 * True while the control popups are expanded; setScreen and onConfigurationChanged only resize
	 * them when it is set.
	 */
	private boolean isControllerShow = true;
	private boolean isPaused = false;
	private boolean isFullScreen = false;

	private boolean isSilent = false;
	private boolean isSoundShow = false;
	private boolean isPlayListShow = false;
	private boolean isIndexShow = false;
	private boolean isNoteShow = false;

	/**
	 * mUrl is the resource URL from AndbookApp.getResourceUrl and mUri its parsed form given to
	 * vv.setVideoURI; isSound, the more menu and likes use mUrl.
	 */
	private Uri mUri = null;
	private String mFilter;
	private String mUrl = null;
	private ControlView mFloatLayout = null;

	View mPathView = null;
	/**
	 * Set when leaving. The idle handler then does nothing, and the seekBar listener stops
	 * playback and finishes once the video reports playing, which covers a back press made while
	 * the loading view was up.
	 */
	boolean isCloseing = false;

	/**
	 * Sizes written by getScreenSize. They are static, so every instance shares them; the portrait
	 * touch handlers read videoWidth and videoHeight to ignore touches outside the video area.
	 */
	private static int screenWidth = 0, screenHeight = 0;
	private static int controlHeight = 0;
	private static int extralHeight = 0;
	private static int videoWidth = 0;
	private static int videoHeight = 0;
	
	/**
	 * Created on the UI thread without a looper argument, so it runs on the main looper. Codes
	 * 2301 and 2303 come from getNote's thread, and both restart the 500 ms progress loop.
	 */
	Handler mHandle_Video = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				showProgress();
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);// 0.5秒更新一次
				break;
			case HIDE_CONTROLER:
				hideController();
				break;

			case PROGRESS_SHOW:
				showProgress();
				break;
			case 2301: // 笔记已加载
				// The list built by getNote's thread is only published here on the UI thread, so
				// MyAdapter never reads a half-filled list.
				mData = (ArrayList<ViewHolder>) msg.obj;
				if (mNoteAdapter != null) {
					mNoteAdapter.notifyDataSetChanged();
				}
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);// 0.5秒更新一次
				break;
			case 2303: // 没有笔记
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);// 0.5秒更新一次
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	
	/**
	 * Builds the layout, the popups, every listener and the gesture detector, then reads subtype,
	 * supertype, productname and filters from the intent extras; loading waits for onPostCreate.
	 * Without a subtype the adapters stay null and mAttrs stays null, so getData later posts
	 * PRODUCT_DATA_EMPTY.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AndbookApp) this.getApplicationContext();// 获取应用程序实例
		setContentView(R.layout.product_video);
		vp = new ViewerPreferences(this);
		mInflater = LayoutInflater.from(this);
		isCloseing = false;
		//放在消息队列的空闲去处理，否则现在到处都要考虑空指针问题
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				// Returns false, so it runs once, at the first idle moment after layout, when vv
				// can anchor popups. In full screen it shows the control and title popups and the
				// first-run welcome; in portrait it shows the inline bars. Either way it schedules
				// the 5 s auto hide.
				if (isCloseing) // 窗口正在关闭
					return false;
				if (isFullScreen) {
					if (controler != null && vv.isShown())  // 第一次启动起来后，影响视频的大小
					{
						controler.showAtLocation(vv, Gravity.BOTTOM, 0, 0);
						controler.update(0, 0, screenWidth, controlHeight);
					}
					if (extralWindow != null && vv.isShown()) {

						extralWindow.showAtLocation(vv, Gravity.TOP, 0, 0);
						extralWindow.update(0, 0, screenWidth, extralHeight);

					}
					// A welcome flag of 1 means not yet seen; it is set to 2 before showing, so
					// the welcome appears at most once.
					ViewerPreferences vp = new ViewerPreferences(
							product_video_activity1.this);
	
					if (vp.isShowVideoWelcome() == 1 && vv.isShown()) {
						vp.setVideoWelcome(2);// 视频欢迎标记为已看到
						showWelcome();
					}

				} else {
					if (vv.isShown()) {
						controler2.setVisibility(View.VISIBLE);
						extral2.setVisibility(View.VISIBLE);
					}
				}
				mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
				return false;
			}
		});

		// Full-screen controls live in a PopupWindow inflated from video_controler, while portrait
		// uses the inline ll_playcontroller and ll_playtitle bars. seekBar, bnPlay and the time
		// texts come from the popup layout; seekBar2 and bnPlay2 are their inline twins, and both
		// sets are updated together.
		controlView = getLayoutInflater().inflate(R.layout.video_controler,
				null);
		controler = new PopupWindow(controlView);
		controler2 = (LinearLayout) findViewById(R.id.ll_playcontroller);
		extral2 = (LinearLayout) findViewById(R.id.ll_playtitle);

		durationTextView = (TextView) controlView.findViewById(R.id.duration);

		playedTextView = (TextView) controlView.findViewById(R.id.has_played);

		mSoundView = new SoundView(this);
		// Cancels the pending auto hide while the volume changes and schedules a new one
		// afterwards, so the controls stay up during adjustment.
		mSoundView.setOnVolumeChangeListener(new SoundView.OnVolumeChangedListener() {
			@Override
			public void setYourVolume(int index) {
				cancelDelayHide();
				updateVolume(index);
				hideControllerDelay();
			}
		});
		mSoundWindow = new PopupWindow(mSoundView);
		extralView = getLayoutInflater().inflate(R.layout.video_extral, null);// extralView添加到extralWindow
		extralWindow = new PopupWindow(extralView);

		createIndView();

		m_play_area = (RelativeLayout) findViewById(R.id.play_area);
		m_play_cover = (LinearLayout) findViewById(R.id.play_cover);
		m_play_loading = (LinearLayout) findViewById(R.id.play_loading);

		View noteLayout = getLayoutInflater().inflate(R.layout.note_list, null);// 获取笔记布局
		mNoteView = (ListView) noteLayout.findViewById(R.id.listview);

		mNoteWindow = new PopupWindow(noteLayout);
		mNoteAdapter = new MyAdapter(this);
		mNoteView.setAdapter(mNoteAdapter);

		// 初始化视频播放的工具条、音量条、进度条等
		position = -1;
		backButton = (Button) extralView.findViewById(R.id.btnBack);
		backButton2 = (Button) findViewById(R.id.iv_recordcourse_back);
		
		// The title-popup back button only leaves full screen; the inline backButton2 below leaves
		// full screen first and otherwise finishes.
		backButton.setOnClickListener(new OnClickListener() { // 返回
					@Override
					public void onClick(View v) {
						isFullScreen = false;
						changeScreen();
					}
				});
		backButton2.setOnClickListener(new OnClickListener() { // 返回
			@Override
			public void onClick(View v) {
				if (isFullScreen) {
					isFullScreen = false;
					changeScreen();
				} else {
					finish();
				}
			}
		});
		bnPlay = (ImageButton) controlView.findViewById(R.id.btnPlay);
		bnPlay2 = (ImageView) findViewById(R.id.iv_recordcourse_start);
		bnOutline = (Button) controlView.findViewById(R.id.btnOutline);
		bnVolume = (ImageButton) controlView.findViewById(R.id.btnVolume);
		bnFullScreen = (ImageView) findViewById(R.id.iv_stretch);
		bnMore = (ImageButton) extralView.findViewById(R.id.btnMore);
		bnVideos = (Button) extralView.findViewById(R.id.btnVideos);

		vv = (VideoView) findViewById(R.id.vv);

		// Returning true consumes the error, which only happens for the first error after a load
		// because isOnline is cleared before the dialog is shown. Confirming records buffer
		// percent and position in seconds through product.updatePlayFlow, clears the dialog and
		// returns to the cover.
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean isNetError = false;
				if (isOnline) {
					isOnline = false;
					new AlertDialog.Builder(product_video_activity1.this)
							.setTitle("错误")
							.setMessage("网络不稳定,可以稍后重试或者下载后打开")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											product.updatePlayFlow(
													vv.getBufferPercentage(),
													vv.getCurrentPosition()
															/ 1000);
											if (pd != null) {
												pd.dismiss();
												pd = null;
											}
											hideLoadingView();
											showCover();
											vv.stopPlayback();
										}
									}).setCancelable(false).show();
					isNetError = true;
				}
				return isNetError;
			}
		});
		// Called when the video reports its size, so setVideoScale can use the real width and
		// height instead of zero.
		vv.setMySizeChangeLinstener(new VideoView.MySizeChangeLinstener() {
			@Override
			public void doMyThings() {
				setScreen();
			}
		});
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取系统最大音量
		currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC); // 获取当前值
		// Opens VideoMoreMenuActivity with request code 1092; onActivityResult reads its rtn value
		// 1 to 5.
		bnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("rtnCode", 1092);
				i.putExtra("url", mUrl);
				i.setClass(product_video_activity1.this,
						VideoMoreMenuActivity.class);
				product_video_activity1.this.startActivityForResult(i, 1092);
			}
		});

		bnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPaused)
					setVideoPlay();
				else
					setVideoPause();
			}
		});
		bnPlay2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPaused)
					setVideoPlay();
				else
					setVideoPause();
			}
		});

		bnFullScreen.setOnClickListener(new OnClickListener() { // 全屏按键

					@Override
					public void onClick(View v) {
						isFullScreen = !isFullScreen;
						changeScreen();
					}
				});

		// Shows the index popup at the right edge, 15 px in, sized LIST_WIDTH by LIST_HEIGHT.
		// getScreenSize sets both to 0 in portrait, so the popup only has a visible size in full
		// screen.
		bnOutline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIndexWindow == null)
					return;
				cancelDelayHide();
				if (mIndexWindow.isShowing()) {
					mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				} else {
					mIndexWindow.showAtLocation(vv, Gravity.CENTER_VERTICAL
							| Gravity.RIGHT, 15, 0);
					mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				}
				isIndexShow = !isIndexShow;
				hideControllerDelay();
			}
		});

		bnVideos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayListWindow == null)
					return;
				cancelDelayHide();
				if (mPlayListWindow.isShowing()) {
					mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				} else {
					mPlayListWindow.showAtLocation(vv, Gravity.CENTER_VERTICAL
							| Gravity.RIGHT, 15, 0);
					mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				}
				isPlayListShow = !isPlayListShow;
				hideControllerDelay();// 5000毫秒后自动隐藏控制条（通过mHandler发送消息实现）
			}
		});

		seekBar = (SeekBar) controlView.findViewById(R.id.seekbar);

		// Called for user drags and for the setProgress calls in showProgress alike. A user change
		// clears the saved resume position, opens the progress dialog and seeks; a programmatic
		// change while vv is playing is where the code learns that playback has really started.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				if (fromUser) {
					if (pd == null) {
						pd = CustomProgressDialog.createDialog(product_video_activity1.this);
						pd.show(); 
					}
					isJump = true;
					try {
						if (m_cp != null) {
							m_cp.playpos = -1;
							Config.andUser.clearRecent(product_video_activity1.this, m_cp.getResourceurl());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					vv.seekTo(progress);// //当用户手动设置进度的时候,传递进度值到VodeoView上的seekTo方法中,从而达到指定位置播放的效果
					mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
					Log.v(TAG, "progress changed at " + progress + " fromuser "
							+ fromUser);
				} else {
					// First tick after a chapter starts: switches to the outline tab once when the
					// video has outline entries; hideSplash then removes the dialog and the
					// loading view.
					if (vv.isPlaying())
					{
						if (mFirstPlay) {
							if (mOutlines != null && mOutlines.size() > 0) {
								changeToPage(POS_OUTLINE);
							}
							mFirstPlay = false;
						}
						hideSplash();
						// A back press during loading only set isCloseing, so the activity is
						// finished here once playback begins.
						if (isCloseing == true) {
							vv.stopPlayback();
							try {
								finish();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				Log.v(TAG, "start track touch");
				mHandle_Video.removeMessages(HIDE_CONTROLER); // 视频控制条5s自动消失，手动控制时不需要此功能
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "stop track touch");
				mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
			}
		});

		seekBar2 = (SeekBar) findViewById(R.id.sb_progress);

		// Portrait twin of the seekBar listener; it shows the loading view instead of a dialog,
		// and hideSplash on the next playing tick restores the play area.
		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				if (fromUser) {
			
					showLoadingView();
					try {
						if (m_cp != null) {
							m_cp.playpos = -1;
							Config.andUser.clearRecent(product_video_activity1.this, m_cp.getResourceurl());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					vv.seekTo(progress);// //当用户手动设置进度的时候,传递进度值到VodeoView上的seekTo方法中,从而达到指定位置播放的效果
					mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
					Log.v(TAG, "progress changed at " + progress + " fromuser "
							+ fromUser);
				} else {
					if (vv.isPlaying()) {
						hideSplash();
					}
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				Log.v(TAG, "start track touch");
				mHandle_Video.removeMessages(HIDE_CONTROLER);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "stop track touch");
				mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
			}
		});

		// Every handler first applies the same portrait rule: a touch outside 0..videoWidth by
		// 0..videoHeight is consumed without action. isLoadingView also consumes gestures while
		// loading.
		mGestureDetector = new GestureDetector( //创建手势检测器
				new GestureDetector.SimpleOnGestureListener() {
					// Music stream volume captured at the start of a vertical scroll; later events
					// add their offset to it.
					private int scollVolume;

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (isLoadingView())
							return true;
						if (e == null)
							return true;
						if (!isFullScreen) {
							flingX = (int) e.getX();
							scollY = (int) e.getY();
							if (flingX > videoWidth || flingX < 0
									|| scollY > videoHeight || scollY < 0)
								return true;
						}
						// The progress loop and the pending hide are removed before toggling;
						// setVideoPlay restarts the loop after 500 ms.
						mHandle_Video.removeMessages(PROGRESS_CHANGED);
						cancelDelayHide();
						if (isPaused) {
							setVideoPlay();
						} else {
							setVideoPause();
						}
						return true;
					}

					// Only classifies the gesture into flingState; onTouchEvent does the seeking.
					// Horizontal travel above 80 px in full screen or 40 px in portrait, with
					// under 30 px vertical drift, counts as a fling; e.g. in portrait x 300 to 200
					// with y 100 to 110 gives FLING_LEFT. Returning false leaves the event to
					// onTouchEvent.
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (isLoadingView())
							return true;
						if (e1 == null)
							return true;
						if (e2 == null)
							return true;
						if (!isFullScreen) {
							flingX = (int) e1.getX();
							scollY = (int) e1.getY();
							if (flingX > videoWidth || flingX < 0
									|| scollY > videoHeight || scollY < 0)
								return true;
							int x2 = (int) e2.getX();
							int y2 = (int) e2.getY();
							if (x2 > videoWidth || x2 < 0 || y2 > videoHeight
									|| y2 < 0)
								return true;
						}
						if (vv == null) {
							flingState = FLING_CLICK;
							return true;
						}
						int max = vv.getDuration();
						if (max <= 0) {
							flingState = FLING_CLICK;
							return true;
						}
						if (isFullScreen) {
							int x1 = (int) e1.getX();
							int x2 = (int) e2.getX();
							int y1 = (int) e1.getY();
							int y2 = (int) e2.getY();
							if (Math.abs(x1 - x2) > 80
									&& Math.abs(y1 - y2) < 30
									&& Math.abs(velocityX) > 1.0f) {
								if (x1 > x2) {
									Log.v(TAG, "Fling left");
									flingState = FLING_LEFT;
								} else {
									Log.v(TAG, "Fling right");
									flingState = FLING_RIGHT;
								}
							} else {
								flingState = FLING_CLICK;
							}
						} else {
							int x1 = (int) e1.getX();
							int x2 = (int) e2.getX();
							int y1 = (int) e1.getY();
							int y2 = (int) e2.getY();
							Log.v(TAG, "Fling " + Math.abs(x1 - x2)
									+ "-minX:" + 40 + " scroll "
									+ Math.abs(y1 - y2) + "-maxY:" + 30
									+ "Math.abs(vX)"
									+ Math.abs(velocityX) + ">1");
							if (Math.abs(x1 - x2) > 40
									&& Math.abs(y1 - y2) < 30
									&& Math.abs(velocityX) > 1.0f) {
								if (x1 > x2) {
									Log.v(TAG, "Fling left");
									flingState = FLING_LEFT;
								} else {
									Log.v(TAG, "Fling right");
									flingState = FLING_RIGHT;
								}
							} else {
								flingState = FLING_CLICK;
							}
						}
						return false;
					}

					// Handles vertical drags only; returning false for horizontal ones lets
					// onTouchEvent run its drag-to-seek code.
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						if (isLoadingView())
							return true;
						if (e1 == null)
							return true;
						if (e2 == null)
							return true;
						if (!isFullScreen) {
							flingX = (int) e1.getX();
							int y1 = (int) e1.getY();
							if (flingX > videoWidth || flingX < 0
									|| y1 > videoHeight || y1 < 0)
								return true;
							int x2 = (int) e2.getX();
							int y2 = (int) e2.getY();
							if (x2 > videoWidth || x2 < 0 || y2 > videoHeight
									|| y2 < 0)
								return true;
						}
						// true tells onTouchEvent that the detector used the event, so the
						// horizontal seek code there is skipped.
						boolean result = false;

						/** 垂直滑动：右半屏调节音量，左半屏调节亮度 */
						if (Math.abs(e1.getY() - e2.getY()) > 5
								&& Math.abs(e1.getX() - e2.getX()) < 50
								&& Math.abs(distanceY) > 0.5) {
							// -1 is the sentinel set on ACTION_DOWN and ACTION_UP in onTouchEvent. The first
							// scroll after it captures the starting volume and brightness, so
							// later scrolls are relative to those values.
							if (scollY == -1.0f) {
								scollY = e1.getY();
								scollVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
										.getStreamVolume(AudioManager.STREAM_MUSIC);
								WindowManager.LayoutParams lp = getWindow()
										.getAttributes();
								scollBright = lp.screenBrightness;
							}
							// Offsets are measured from the drag start. Volume: every 2 px up is
							// one percent of maxVolume, e.g. 100 px up with maxVolume 15 gives p
							// 50 and 50 * 15 / 100 = 7 steps added to the starting volume;
							// setVolume clamps to 0..maxVolume.
							if (e1.getX() > screenWidth / 2) {
								int p = (int) ((scollY - e2.getY()) / 2);
								int volume = (p * maxVolume) / 100;
								volume += scollVolume;
								setVolume(volume);
							} else {
								// Brightness changes by 0.005 per pixel, e.g. 60 px up from 0.5
								// gives 0.3 + 0.5 = 0.8; setBrightness clamps the sum to 0.2..1.0.
								float bright = (scollY - e2
										.getY()) / (float) 2 / (float) 100;
								Log.v(TAG, "bright to " + bright);
								bright += scollBright;
								Log.v(TAG, "bright to " + bright);
								setBrightness(bright);
							}
							result = true;
						}
						return result;
					}

					// While the cover is shown, a tap starts the selected chapter, or the first
					// with a video, through selectCurrentChapter. Otherwise it toggles the inline
					// control and title bars and schedules the auto hide.
					@Override//播放页面触摸事件响应
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (isLoadingView())
							return true;
						if (e == null)
							return true;
						if (!isFullScreen) {
							flingX = (int) e.getX();
							scollY = (int) e.getY();
							if (flingX > videoWidth || flingX < 0
									|| scollY > videoHeight || scollY < 0)
								return true;
						}
						// Selection errors are only logged, so a failed start leaves the cover in
						// place.
						if (m_play_cover.isShown()) {
							try {
								selectCurrentChapter();
							} catch (JSONException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (PRODUCTException e1) {
								e1.printStackTrace();
							}
							return true;
						}
						if (m_play_area.isShown()) {
							if (controler2.isShown()) {
								controler2.setVisibility(View.INVISIBLE);
								extral2.setVisibility(View.INVISIBLE);
							} else {
								controler2.setVisibility(View.VISIBLE);
								extral2.setVisibility(View.VISIBLE);
							}
							hideControllerDelay();
						}
						return true;
					}

				});
		
		
		// Sets both bars' max to the duration in ms and formats it as hh:mm:ss; e.g. 3725000 ms
		// gives 3725 s, minute 62, hour 1, second 5, minute 2, so 01:02:05.
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer arg0) {
				int i = vv.getDuration();
				Log.d("onPrepared", "" + i);
				seekBar.setMax(i);
				seekBar2.setMax(i);
				i /= 1000;
				int minute = i / 60;
				int hour = minute / 60;
				int second = i % 60;
				minute %= 60;
				durationTextView.setText(String.format("%02d:%02d:%02d", hour,
						minute, second));

				// With a saved position start is delayed until the seek completes; the listener
				// removes itself so later seeks do not trigger another start. Without one,
				// playback starts at once.
				if (m_cp != null && m_cp.playpos > 0) {
					// 用户曾经播放过,从指定位置开始播放
					playedTime = m_cp.playpos;
					arg0.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						public void onSeekComplete(MediaPlayer m) {
							m.setOnSeekCompleteListener(null);
							m.start();
							isOnline = true;
							isPaused = false;
							bnPlay.setImageResource(R.drawable.pause);
							bnPlay2.setImageResource(R.drawable.recordcourse_stop);
							hideControllerDelay();
							mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
						}
					});
					vv.seekTo(playedTime * 1000);
					Log.v(TAG, "seek to " + playedTime);
				} else {
					vv.start();
					isPaused = false;
					isOnline = true;
					bnPlay.setImageResource(R.drawable.pause);
					bnPlay2.setImageResource(R.drawable.recordcourse_stop);
					hideControllerDelay();
					mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
				}
			}
		});

		// The final second is mapped to a path; when that path is unstudied the user is sent to it
		// instead of moving on. Otherwise progress is saved unless the user skipped by dragging,
		// and the next chapter that has a video starts.
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				setVideoPause();
				int i = vv.getDuration();
				int path_pos = getPathbyPlaypos(i / 1000);
				if (path_pos >= 0) {
					Inter inter = mPaths.get(path_pos);
					if (!inter.study) {
						C.showToast(product_video_activity1.this,"您还需要完成路径里的问题");
						changeToPath(path_pos);
						return;
					}
				}
				vv.stopPlayback();

				try {
					if (!isJump) {
						saveProductProgress();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					setNextChapter();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PRODUCTException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		tv_chapter = (TextView) findViewById(R.id.directory_title);
		tv_chapter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeToPage(POS_CHAPTER);
			}
		});

		tv_outline = (TextView) findViewById(R.id.outline_title);
		tv_outline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeToPage(POS_OUTLINE);
			}
		});

		tv_resource = (TextView) findViewById(R.id.resource_title);
		tv_resource.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeToPage(POS_RESOURCE);
			}
		});

		tv_path = (TextView) findViewById(R.id.path_title);
		tv_path.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeToPage(POS_PATH);
			}
		});

		// productname, when given, names the chapter to start once data is ready; filters is kept
		// as JSON and passed as "filter" to viewers opened later.
		Intent intent = getIntent();
		mSubtype = intent.getExtras().getString("subtype");
		mSupertype = intent.getExtras().getString("supertype");
		mProductname = intent.getExtras().getString("productname");
		if (mSubtype == null) {
			C.showToast(this, "传递类别参数有错误，无法显示课程");
		} else {
			try {
				String filters = intent.getExtras().getString("filters");
				this.mAttrs = getAttrs(this, this.mSubtype);

				// A missing or blank filters extra leaves mFilters null, and open then passes an
				// empty string.
				if (filters == null || filters.trim().equals("")) {
					this.mFilters = null;
				} else {
					this.mFilters = new JSONArray(filters);
				}

				mChapterAdapter = new ChapterAdapter(this);
				mOutlineAdapter = new OutlineAdapter(this);
				mResourceAdapter = new ResourceAdapter(this);
				mPathHeadAdapter = new PathHeadAdapter(this);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Adds a ControlView as its own zero-size, never-focused system-alert window. showIndView
	 * enlarges it to show volume, brightness or seek feedback, hideIndView shrinks it back, and
	 * destroy_2 removes it through removeIndView.
	 */
	private void createIndView() {
		// 创建WindowManager
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		mIndWindow = (WindowManager) getApplication().getSystemService(
				getApplication().WINDOW_SERVICE);
		Log.i(TAG, "mWindowManager--->" + mIndWindow);
		// This window type needs the system alert window permission on the device.
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）

		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		// 悬浮窗口居中
		wmParams.gravity = Gravity.CENTER;
		// 设置x、y初始值
		wmParams.x = 0;
		wmParams.y = 0;

		// 设置悬浮窗口长宽数据
		wmParams.width = 0;
		wmParams.height = 0;

		mFloatLayout = new ControlView(this);

		// 添加mFloatLayout
		mIndWindow.addView(mFloatLayout, wmParams);
	}

	/**
	 * Builds fresh layout params each time; it differs from hideIndView only by centre gravity and
	 * WRAP_CONTENT size.
	 */
	private void showIndView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		if (wmParams == null)
			return;
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		// 悬浮窗口居中
		wmParams.gravity = Gravity.CENTER;
		// 设置x、y初始值
		wmParams.x = 0;
		wmParams.y = 0;

		// 设置悬浮窗口长宽数据
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		mIndWindow.updateViewLayout(mFloatLayout, wmParams);
		mFloatLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shrinks the indicator window to zero size in the top left corner and hides its view;
	 * hideController calls this on every auto hide.
	 */
	private void hideIndView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		if (wmParams == null)
			return;
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		// 调整悬浮窗口至左上角
		wmParams.gravity = Gravity.TOP | Gravity.LEFT;

		// 设置悬浮窗口长宽数据
		wmParams.width = 0;
		wmParams.height = 0;

		mIndWindow.updateViewLayout(mFloatLayout, wmParams);
		mFloatLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only removes the view when it was created in onCreate.
	 */
	public void removeIndView() {
		if (mFloatLayout != null) {
			mIndWindow.removeView(mFloatLayout);
		}
	}

	/**
	 * Used as a guard by gestures and list clicks: it returns true while the loading view is shown
	 * and then also calls C.showToast.
	 */
	boolean isLoadingView() {
		boolean ret = false;
		if (m_play_loading.isShown()) {
			C.showToast(getApplicationContext(), "请耐心等待，加载完成后再操作");
			ret = true;
		}
		return ret;
	}

	/**
	 * The play area, cover and loading view are kept exclusive: after this, hideLoadingView or
	 * showCover exactly one of the three is visible. The animation is the loading image's
	 * background AnimationDrawable.
	 */
	private void showLoadingView() {
		m_play_area.setVisibility(View.INVISIBLE);
		m_play_cover.setVisibility(View.INVISIBLE);
		m_play_loading.setVisibility(View.VISIBLE);// 显示加载图
		ImageView imageView = (ImageView) m_play_loading
				.findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	private void hideLoadingView() {
		m_play_area.setVisibility(View.VISIBLE);
		m_play_cover.setVisibility(View.INVISIBLE);
		m_play_loading.setVisibility(View.INVISIBLE);
		ImageView imageView = (ImageView) m_play_loading
				.findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.stop();
	}

	/**
	 * Moves by p seconds from the current position, clamped to 0..duration; e.g. at 30000 ms, p =
	 * -40 gives -10000, clamped to 0. Rewind and fast forward show different indicators on the
	 * floating view.
	 */
	public void setVieoProgress(int p) {
		int progress = vv.getCurrentPosition();
		showIndView();
		if (p < 0) {
			progress += p * 1000;
			if (progress < 0)
				progress = 0;
			mFloatLayout.setRew(progress);
		} else {
			progress += p * 1000;
			int max = vv.getDuration();
			if (progress > max) {
				progress = max;
			}
			mFloatLayout.setFF(progress);
		}
		vv.seekTo(progress);// //当用户手动设置进度的时候,传递进度值到VodeoView上的seekTo方法中,从而达到指定位置播放的效果
		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
	}

	/**
	 * Shows the splash overlay, whose touch handler calls setVideoPlay, so a tap on the paused
	 * picture resumes. showSplash also dismisses the progress dialog and cancels the auto hide.
	 */
	public void setVideoPause() {
		showSplash();
		vv.pause();
		bnPlay.setImageResource(R.drawable.play);
		bnPlay2.setImageResource(R.drawable.recordcourse_start);
		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
		isPaused = true;
	}

	/**
	 * The loading view stays up until the seekBar listener sees vv playing and calls hideSplash;
	 * the progress loop restarts after 500 ms.
	 */
	public void setVideoPlay() {
		hideSplash();
		showLoadingView();
		vv.start();
		bnPlay.setImageResource(R.drawable.pause);
		bnPlay2.setImageResource(R.drawable.recordcourse_stop);
		hideControllerDelay();
		mHandle_Video.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
		isPaused = false;
	}

	/**
	 * Clamps to 0..maxVolume, shows the value on the floating indicator and applies it through
	 * updateVolume, which uses 0 instead while isSilent is set.
	 */
	public void setVolume(int v) {
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // 获取当前值
		currentVolume = v;
		if (currentVolume > maxVolume)
			currentVolume = maxVolume;
		if (currentVolume < 0)
			currentVolume = 0;
		showIndView();
		mFloatLayout.setVolume(currentVolume);
		updateVolume(currentVolume);
	}

	/**
	 * Changes only this window's brightness, clamped to 0.2..1.0; e.g. 1.3 becomes 1.0 and 0.1
	 * becomes 0.2.
	 */
	public void setBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		if (lp.screenBrightness > 1.0f) {
			lp.screenBrightness = 1.0f;
		} else if (lp.screenBrightness < 0.2f) {
			lp.screenBrightness = 0.2f;
		}
		getWindow().setAttributes(lp);
		showIndView();
		mFloatLayout.setBright(lp.screenBrightness);
	}

	/**
	 * Treats mp3 and wav suffixes, trimmed and in any case, as audio; its one caller uses it to
	 * title an attachment played without play info.
	 */
	private boolean isSound() {
		String suffix = WebUtils.getSuffix(mUrl);
		return (suffix != null && suffix.trim().length() > 0 && (suffix.trim().toLowerCase().equals("mp3") || suffix
				.trim().toLowerCase().equals("wav")));
	}

	/**
	 * Reapplies the video scale for the current mode and, while the controls are shown, resizes
	 * their popups to the current screen.
	 */
	private void setScreen() {
		if (isFullScreen) {
			setVideoScale(0);
		} else {
			setVideoScale(1);
		}
		if (isControllerShow)
			showController();
	}

	/**
	 * Only requests the orientation; the resizing follows in onConfigurationChanged through
	 * getScreenSize and setScreen.
	 */
	private void changeScreen() {
		if (isFullScreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	/**
	 * Handles the more-menu result: rtn 1 toggles the play list popup, 2 the index popup, 3 the
	 * notes popup, 4 toggles favorite on the current play info, and 5 adds a like for mUrl unless
	 * the user has one already. Other requests go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1092 && resultCode == 1092 && data != null) {
			int rtn = data.getIntExtra("rtn", 0);
			switch (rtn) {
			case 1:
				if (mPlayListWindow == null)
					return;
				cancelDelayHide();
				if (mPlayListWindow.isShowing()) {
					mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				} else {
					mPlayListWindow.showAtLocation(vv,
							Gravity.CENTER_VERTICAL | Gravity.RIGHT, 15, 0);
					mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				}
				isPlayListShow = !isPlayListShow;
				hideControllerDelay();// 5000毫秒后自动隐藏控制条（通过mHandler发送消息实现）
				break;
			case 2:
				if (mIndexWindow == null)
					return;
				cancelDelayHide();
				if (mIndexWindow.isShowing()) {
					mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				} else {
					mIndexWindow.showAtLocation(vv,
							Gravity.CENTER_VERTICAL | Gravity.RIGHT, 15, 0);
					mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				}
				isIndexShow = !isIndexShow;
				hideControllerDelay();
				break;
			case 3:
				if (mNoteWindow == null)
					return;
				cancelDelayHide();
				isNoteShow = !isNoteShow;
				if (mNoteWindow.isShowing()) {
					mNoteWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
				} else {
					mNoteWindow.showAtLocation(vv, Gravity.CENTER_VERTICAL
							| Gravity.RIGHT, 15, 0);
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
				AndbookApp app = (AndbookApp) getApplicationContext();
				User u = app.getUser_2();
				if (u != null) {
					try {
						boolean isUp = u.isUp(mUrl);
						if (isUp) {
							C.showToast(getApplicationContext(),
									"已经赞过");
						} else {
							u.addUp(this, mUrl);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Runs on every loop tick. Buffered share is scaled to the bar's ms range, e.g. max 600000 and
	 * 25 percent buffered give secondary progress 150000. It also syncs paths and, once the
	 * position reaches the duration, records full play flow for m_cp.
	 */
	private void showProgress() {
		int i = vv.getCurrentPosition();
		seekBar.setProgress(i);
		seekBar2.setProgress(i);
		if (isOnline) {
			int j = vv.getBufferPercentage();
			seekBar.setSecondaryProgress(seekBar.getMax() * j / 100);
		} else {
			seekBar.setSecondaryProgress(0);
		}
		int ii = i / 1000;
		int minute = ii / 60;
		int hour = minute / 60;
		int second = ii % 60;
		minute %= 60;
		playedTextView.setText(String.format("%02d:%02d:%02d", hour, minute,
				second));
		showSynPlay(i);

		int max = vv.getDuration();
		if (max > 0 && i >= max) {
			m_cp.updatePlayFlow(100, max / 1000);
		}
	}

	/**
	 * Position in ms of the last full run of showSynPlay; the throttle compares against it.
	 */
	int last_pos = 0;

	/**
	 * Keeps the path tab in step with playback. If an unanswered question lies before the path now
	 * reached, it pauses, rewinds to that question and shows it with a toast; otherwise it selects
	 * the current path and refreshes the outline and path lists.
	 */
	void showSynPlay(int i) {
		// i and last_pos are in ms, so this only runs once playback has moved at least 2 s past
		// the last check or moved back before it. E.g. with last_pos 10000, 11500 returns early
		// and 12000 proceeds.
		if (i >= last_pos && i - last_pos < 2000)
			return;
		last_pos = i;
		int path_pos = getPathbyPlaypos(i / 1000);
		Inter last = getLastUnCompletePath(path_pos);
		if (last != null) {
			int lastPos = -1;
			for (i = 0; i < mPaths.size(); i++) {
				Inter t = mPaths.get(i);
				if (t.id == last.id) {
					lastPos = i;
					break;
				}
			}
			// The matching index is needed because the pager pages are addressed by position in
			// mPaths.
			if (lastPos >= 0) {
				changeToPage(POS_PATH);
				if (mPathPager != null) {
					mPathPager.setCurrentItem(lastPos);
					playedTime = last.playpos;
					setVideoPause();
					vv.seekTo(playedTime * 1000);// //当用户手动设置进度的时候,传递进度值到VodeoView上的seekTo方法中,从而达到指定位置播放的效果
					mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
					Toast.makeText(this, "您需要确认路径里的问题", Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
		}
		// Selecting the path here also marks it in the path strip through setPathSelectState.
		if (path_pos >= 0) {
			changeToPath(path_pos);
		}

		int outline_pos = getOutlinebyPlaypos(i / 1000);
		if (outline_pos >= 0) {
			if (path_pos < 0)
				return;
			mHandle_Product.sendEmptyMessage(OUTLINE_DATA_READY);
		}
	}

	/**
	 * Runs the gesture detector first; the drag-to-seek code below only runs when no detector
	 * handler used the event. ACTION_DOWN records the start, ACTION_MOVE seeks in steps, and
	 * ACTION_UP resets state and resumes playback unless the user had paused.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) { //手势响应
		/** 使用手势检测器以便于对对个手势进行响应 */
		boolean result = mGestureDetector.onTouchEvent(event);
		if (isLoadingView())
			return true;
		if (!result) {
			if (!isFullScreen) {
				flingX = (int) event.getX();
				int y = (int) event.getY();
				if (flingX > videoWidth || flingX < 0 || y > videoHeight
						|| y < 0)
					return true;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				flingX = (int) event.getX();
				scollY = -1.0f;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				flingX = -1;
				scollY = -1.0f;
				flingState = FLING_CLICK;
				flingProgress = 0;
				if (!isPaused) {
					vv.start();
					hideController();
				}
				return true;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// flingX is -1 after ACTION_UP, so moves with no recorded start and no fling are
				// ignored.
				if (flingX == -1 && flingState == FLING_CLICK)
					return true;
				float x = event.getX();
				if (isFullScreen) {
					flingProgress = (int) ((x - flingX) / 10);
				} else {
					flingProgress = (int) ((x - flingX) / 5);
				}
				if (Math.abs(flingProgress) > 1) {
					vv.pause();
					setVieoProgress(flingProgress);
					flingX = (int) x;
				}
			}
			result = super.onTouchEvent(event);
		}
		return result;
	}

	/**
	 * Recomputes the sizes for the new orientation, then hides and re-shows the controls so the
	 * popups take the new width and height.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getScreenSize();

		if (isControllerShow) {
			cancelDelayHide();
			hideController();
			showController();
			hideControllerDelay();
		}
		setScreen();

	}

	/**
	 * Keeps the position in ms and pauses; the progress loop is left for onStop to remove.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		playedTime = vv.getCurrentPosition();
		vv.pause();
		bnPlay.setImageResource(R.drawable.play);
		bnPlay2.setImageResource(R.drawable.recordcourse_start);
		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
		isPaused = true;
	}

	/**
	 * Stops playback and both refresh messages; onResume then shows the cover, so the user
	 * restarts with a tap on it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		vv.stopPlayback();
		mHandle_Video.removeMessages(PROGRESS_SHOW);
		mHandle_Video.removeMessages(PROGRESS_CHANGED);// 停止更新

	}

	/**
	 * Back in full screen, landscape is requested again in case the orientation request was lost.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showCover();
		Log.d("REQUEST", "NEW AD !");

		if (isFullScreen) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * isCloseing is set before teardown so a pending idle handler does nothing.
	 */
	@Override
	protected void onDestroy() {
		isCloseing = true;
		super.onDestroy();
		destroy_2();
	}

	/**
	 * Dismisses every popup, removes the floating indicator and clears the static playList and
	 * playIndex, which are shared by all instances.
	 */
	private void destroy_2() {

		mHandle_Video.removeMessages(PROGRESS_CHANGED);
		mHandle_Video.removeMessages(HIDE_CONTROLER);
		hideSplash();
		if (controler != null) {
			controler.dismiss();
			controler = null;
		}
		mAudioManager = null;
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
		// Only a playing video gets a final play-flow update, sent on a new thread before playback
		// stops.
		if (vv.isPlaying()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (product != null) {
						product.updatePlayFlow(vv.getBufferPercentage(),
								vv.getCurrentPosition() / 1000);// 更新播放时长
					}
				}
			}).start();
			vv.stopPlayback();
		}
		removeIndView();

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
	 * Full screen: the video and its container fill the display, the control and title bars are
	 * 100 px each, and list popups get half the width and the height between the bars, e.g.
	 * 1280x720 gives LIST_WIDTH 640 and LIST_HEIGHT 520. Portrait: the video is full width and 0.6
	 * times as tall, e.g. 720 gives 432, and list popups get size 0.
	 */
	private void getScreenSize() {
		if (isFullScreen) {
			Display display = getWindowManager().getDefaultDisplay();
			screenHeight = display.getHeight();// 获取屏幕的高度
			screenWidth = display.getWidth();
			controlHeight = 100;
			extralHeight = 100;
			LIST_WIDTH = (screenWidth / 2);
			LIST_HEIGHT = screenHeight - controlHeight - extralHeight;
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
			RelativeLayout video = (RelativeLayout) findViewById(R.id.video_top_layout);
			video.setLayoutParams(labelParams);
			ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
			vv.setLayoutParams(params1);
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = (int) (width * 0.6);
			screenWidth = width;// 获取屏幕的宽度
			screenHeight = height;
			videoWidth = screenWidth;
			videoHeight = screenHeight;
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
			RelativeLayout video = (RelativeLayout) findViewById(R.id.video_top_layout);
			video.setLayoutParams(labelParams);
			ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams(
					screenWidth, videoHeight);

			vv.setLayoutParams(params1);
			controlHeight = 100;
			extralHeight = 0;
			LIST_WIDTH = (0);
			LIST_HEIGHT = (0);
		}
	}

	/**
	 * Popups are collapsed with update to zero size rather than dismissed, so showController can
	 * restore the control and title popups by update alone. The list popups' show flags are
	 * cleared and the floating indicator shrinks as well.
	 */
	private void hideController() { // 用户5s后不触摸屏幕会自动隐藏控制面板
		if (controler != null && controler.isShowing()) {
			controler.update(0, 0, screenWidth, 0);
			extralWindow.update(0, 0, screenWidth, 0);
			View v = extralWindow.getContentView();
			v.setVisibility(View.INVISIBLE);
		}
		isControllerShow = false;

		if (controler2 != null) {
			controler2.setVisibility(View.INVISIBLE);
		}

		if (extral2 != null) {
			extral2.setVisibility(View.INVISIBLE);
		}

		if (mSoundWindow != null && mSoundWindow.isShowing()) {
			mSoundWindow.update(0, 0);
			isSoundShow = false;
		}

		if (mPlayListWindow != null && mPlayListWindow.isShowing()) {
			mPlayListWindow.update(0, 0);
			isPlayListShow = false;
		}

		if (mIndexWindow != null && mIndexWindow.isShowing()) {
			mIndexWindow.update(0, 0);
			isIndexShow = false;
		}

		if (mNoteWindow != null && mNoteWindow.isShowing()) {
			mNoteWindow.update(0, 0);
			isNoteShow = false;
		}

		if (splash != null && splash.isShowing()) {
			splash.update(0, 0, 0, 0);
			isSplashShow = false;
		}

		hideIndView();
	}

	/**
	 * Several calls may queue several messages; cancelDelayHide removes all of them at once.
	 */
	private void hideControllerDelay() {
		mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}

	/**
	 * Uses controler and extralWindow without null checks; they are non-null from onCreate until
	 * destroy_2.
	 */
	private void showController() { // 点击屏幕或者用户手动拖动进度条时显示控制面板
		controler.update(0, 0, screenWidth, controlHeight);// 设置控制面板的宽高
		extralWindow.update(0, 0, screenWidth, extralHeight);
		View v = extralWindow.getContentView();
		v.setVisibility(View.VISIBLE);
		isControllerShow = true;//控制视频播放的时候按钮显示（播放、暂停、列表、全屏）
	}

	/**
	 * This runs off the UI thread. The list is filled before 2301 is sent, and mData is set and
	 * the adapter notified only when that message is handled.
	 */
	private void getNote() {
		new Thread() {
			@Override
			public void run() {
				// Without a current product there are no notes; 2303 still restarts the progress
				// loop.
				if (m_cp == null) {
					mHandle_Video.sendEmptyMessage(2303);
					return;
				}
				// Notes are looked up by the product id as a string.
				String productid = String.valueOf(m_cp.getId());
				mNotes = Note.getCacheNote(product_video_activity1.this, productid);
				if (mNotes == null || mNotes.size() == 0) {
					mHandle_Video.sendEmptyMessage(2303);
					return;
				}
				ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
				for (int i = 0; i < mNotes.size(); i++) {
					ViewHolder v = new ViewHolder();
					v.note = mNotes.get(i);
					data.add(v);
				}
				mHandle_Video.obtainMessage(2301, data).sendToTarget();
			}
		}.start();
	}

	/**
	 * Builds a popup with one radio button per play info of the same type, each tagged with its
	 * URL, the current one checked. Picking an entry loads that URL: with play info it rebuilds
	 * the list and index popups and notes; without, it plays the file as a bare attachment and
	 * hides the more button. Nothing changes when there are no such entries.
	 */
	private void setPlayListPopup(PlayInfo p) {
		ArrayList<PlayInfo> inds = p.getSametypePlayInfos();
		if (inds.size() == 0)
			return;
		playList = inds;
		mPlayListView = getLayoutInflater().inflate(R.layout.list, null);
		LinearLayout layout = (LinearLayout) mPlayListView
				.findViewById(R.id.list_layout);
		layout.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 80);

		RadioGroup group = new RadioGroup(this);
		group.setId(1);
		for (int i = 0; i < playList.size(); i++) {
			PlayInfo pi = playList.get(i);
			RadioButton radio = new RadioButton(this);
			group.addView(radio, params);
			radio.setText(pi.getTitle());
			radio.setMaxLines(1);
			radio.setEllipsize(TextUtils.TruncateAt.END);
			// The change listener is attached after this loop, so checking the current entry here
			// does not load anything.
			if (pi.getUrl().equals(p.getUrl())) {
				group.clearCheck();
				radio.setChecked(true);
			}
			radio.setTag(pi.getUrl());
			radio.setButtonDrawable(R.drawable.mm_rb_blue);
		}
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(800,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.addView(group, params2);

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { //设置单选按钮状态改变时对应的响应动作
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkid) {
						int btnid = group.getCheckedRadioButtonId();
						// btnid is the id the RadioGroup gave the checked button; it is looked up
						// in mPlayListView to read back the URL tag. With nothing checked the id
						// is -1 and the else branch runs.
						if (btnid > 0) {
							showLoadingView();
							RadioButton rb = (RadioButton) mPlayListView
									.findViewById(btnid);
							String url = (String) rb.getTag();
							String title = (String) rb.getText();
							mUrl = WebUtils.getUrl(url);
							CacheProduct cp = CacheProduct.getCacheProduct(
									product_video_activity1.this, mUrl);
							AndbookApp app = (AndbookApp) getApplicationContext();
							mUri = Uri.parse(app.getResourceUrl(cp));
							setWindowTitle(title);
							product = PlayInfo.getPlayInfo(
									product_video_activity1.this, mUrl);
							// No play info for the chosen URL means a plain attachment, so the
							// list and index buttons are hidden below once both lists are empty.
							if (product == null) {
								playList = new ArrayList<PlayInfo>();
								playIndex = new ArrayList<PlayIndex>();
								vv.stopPlayback();
								try {

									if (isSound()) {
										setWindowTitle("播放音频附件");
									} else {
										setWindowTitle("播放视频附件");
									}
									bnMore.setVisibility(View.INVISIBLE);
									vv.setVideoURI(mUri);

									isOnline = true;
								} catch (Exception ex) {
									ex.printStackTrace();
									Toast.makeText(
											getApplicationContext(),
											"文档无法打开", Toast.LENGTH_SHORT)
											.show();
									hideLoadingView();
								}
							} else {
								playList = product.getSametypePlayInfos();
								playIndex = product.getPlayIndexes();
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
									Toast.makeText(
											getApplicationContext(),
											"文档无法打开", Toast.LENGTH_SHORT)
											.show();
									hideLoadingView();
								}
							}

							if (playList == null || playList.size() == 0) {
								bnVideos.setVisibility(View.GONE);
							}
							if (playIndex == null || playIndex.size() == 0) {
								bnOutline.setVisibility(View.GONE);
							}
						} else {
							C.showToast(product_video_activity1.this, "选择的剧集无效");
						}
					}
				});

		if (mPlayListWindow != null) {
			mPlayListWindow.dismiss();
			mPlayListWindow = null;
		}
		mPlayListWindow = new PopupWindow(mPlayListView);
	}

	/**
	 * Same structure as the play list, but each button carries its PlayIndex. Picking one seeks to
	 * its playpos in seconds times 1000 and sends message 0, which is PROGRESS_CHANGED, to restart
	 * the progress loop.
	 */
	private void setIndexPopup(PlayInfo p) {
		ArrayList<PlayIndex> inds = p.getPlayIndexes();
		if (inds.size() == 0)
			return;
		mIndexView = getLayoutInflater().inflate(R.layout.list, null);
		LinearLayout layout = (LinearLayout) this.mIndexView
				.findViewById(R.id.list_layout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 80);

		RadioGroup group = new RadioGroup(this);
		group.setId(1);
		for (int i = 0; i < inds.size(); i++) {
			PlayIndex pi = inds.get(i);
			RadioButton radio = new RadioButton(this);
			group.addView(radio, params);
			radio.setText(pi.getTitle());
			radio.setMaxLines(1);
			radio.setEllipsize(TextUtils.TruncateAt.END);
			int playpos = pi.getPlaypos();
			// The current entry is the one whose playpos equals the play info's playpos.
			if (playpos == p.getPlaypos()) {
				group.clearCheck();
				radio.setChecked(true);
				radio.setSelected(true);
			}
			radio.setTag(pi);
			radio.setButtonDrawable(R.drawable.mm_rb_blue);
		}
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(group, params2);

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {
				int btnid = group.getCheckedRadioButtonId();
				// A button id of 0 or less means none is checked.
				if (btnid > 0) {
					RadioButton rb = (RadioButton) mIndexView
							.findViewById(btnid);
					PlayIndex p = (PlayIndex) rb.getTag();
					playedTime = p.getPlaypos() * 1000;
					if (pd == null) {
						pd = CustomProgressDialog.createDialog(product_video_activity1.this);
						pd.show(); 
					}
					vv.pause();
					vv.seekTo(playedTime);
					isOnline = true;
					vv.start();
					mHandle_Video.sendEmptyMessage(0);
				} else {
					C.showToast(product_video_activity1.this, "选择无效");
				}
			}
		});
		mIndexWindow = new PopupWindow(mIndexView);
	}

	/**
	 * Creates the overlay view once and reuses it until hideSplash dismisses it. The picture keeps
	 * its size centred in the video area or is squeezed to the area when larger; e.g. 200x200 on a
	 * 720 by 432 area spans (260,116) to (460,316).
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
					// The initializer writes the static videoHeight, which the portrait touch
					// bounds also read.
					if (isFullScreen) {
						videoHeight = screenHeight;
					} else {

						videoHeight = vv.getHeight();
					}
					m_book_bg = BitmapFactory.decodeResource(getResources(),
							R.drawable.andisk_play2);
					int left, width, top, height;
					r1 = new Rect(0, 0, m_book_bg.getWidth(),
							m_book_bg.getHeight()); // 位图
					if (m_book_bg.getWidth() > screenWidth) {
						left = 0;
						width = screenWidth;
					} else {
						width = m_book_bg.getWidth();
						left = (screenWidth - width) / 2;
					}
					if (m_book_bg.getHeight() > videoHeight) {
						top = 0;
						height = videoHeight;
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

				@Override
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
		if (splash.isShowing()) {
			splash.update(0, 0, screenWidth, videoHeight + 40);
		} else {
			splash.showAtLocation(vv, Gravity.TOP | Gravity.LEFT, 0, 0);
			splash.update(0, 0, screenWidth, videoHeight);
		}
		isSplashShow = true;
	}

	/**
	 * Same drawing scheme as the splash but measured against the full screen height and painted
	 * over the background colour; any touch dismisses it.
	 */
	private void showWelcome() {
		if (welcome == null) {
			welcomeView = new View(this) {
				Bitmap m_book_bg = null;
				Rect r1 = null;
				RectF r2 = null;

				{
					m_book_bg = BitmapFactory.decodeResource(getResources(),
							R.drawable.video_welcome);
					int left, width, top, height;
					r1 = new Rect(0, 0, m_book_bg.getWidth(),
							m_book_bg.getHeight()); // 位图
					if (m_book_bg.getWidth() > screenWidth) {
						left = 0;
						width = screenWidth;
					} else {
						width = m_book_bg.getWidth();
						left = (screenWidth - width) / 2;
					}
					if (m_book_bg.getHeight() > screenHeight) {
						top = 0;
						height = screenHeight;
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

				@Override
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
		if (welcome.isShowing()) {
			welcome.update(0, 0, screenWidth, screenHeight);
		} else {
			welcome.showAtLocation(vv, Gravity.TOP | Gravity.LEFT, 0, 0);
			welcome.update(0, 0, screenWidth, screenHeight);
		}
		isWelcomeShow = true;
	}

	/**
	 * Only changes visibility and the cover flag; playback state is untouched.
	 */
	private void showCover() {
		m_play_area.setVisibility(View.INVISIBLE);
		m_play_loading.setVisibility(View.INVISIBLE);
		m_play_cover.setVisibility(View.VISIBLE);// 封面页
		isCoverShow = true;
	}

	/**
	 * Also dismisses the progress dialog and shows the play area, so it serves as the common step
	 * once playback is under way.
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

	private boolean isSplashShow = false;
	private boolean isWelcomeShow = false;
	private boolean isCoverShow = false;

	private void cancelDelayHide() {
		mHandle_Video.removeMessages(HIDE_CONTROLER);
	}

	/**
	 * Fits the video into screenWidth by screenHeight keeping its aspect ratio. Full screen, a
	 * 640x480 video on 1280x720 has ratio 1.33 below 1.78, so height stays 720 and width becomes
	 * 960. Portrait uses integer cross-multiplication: 640x480 in 720x432 gives 640*432 < 720*480,
	 * so width = 432*640/480 = 576. Zero video sizes keep the screen size.
	 */
	private void setVideoScale(int flag) {
		vv.getLayoutParams();

		int videoWidth = vv.getVideoWidth();
		int videoHeight = vv.getVideoHeight();
		int mWidth = screenWidth;
		int mHeight = screenHeight;
		switch (flag) {
		case SCREEN_FULL: {
			Log.d(TAG, "screenWidth: " + screenWidth + " screenHeight: "
					+ screenHeight);
			if (videoHeight > 0) {
				float videoRatio = (float) videoWidth / videoHeight;
				float vGroupRatio = (float) mWidth / mHeight;
				if (videoRatio > vGroupRatio) {
					mWidth = screenWidth;
					mHeight = (int) (((float) videoHeight) / videoWidth * mWidth);
				} else {
					mHeight = screenHeight;
					mWidth = (int) (((float) videoWidth) / videoHeight * mHeight);
				}
			}
			vv.setVideoScale(mWidth, mHeight);
			bnFullScreen.setBackgroundResource(R.drawable.selector_stretch); // 设置按钮的背景
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
			break;
		case SCREEN_DEFAULT:
			if (videoWidth > 0 && videoHeight > 0) {
				if (videoWidth * mHeight > mWidth * videoHeight) {
					mHeight = mWidth * videoHeight / videoWidth; // 根据宽度进行缩放，显示视频的上下两端
				} else if (videoWidth * mHeight < mWidth * videoHeight) {
					mWidth = mHeight * videoWidth / videoHeight; // 根据高度进行缩放，显示视频的左右两端
				}
			}
			vv.setVideoScale(mWidth, mHeight);
			bnFullScreen.setBackgroundResource(R.drawable.selector_full);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;

		}
	}

	/**
	 * Maps volume to button alpha from 0x55 at silence to 0xCC at maximum: 85 + volume*119/max,
	 * e.g. 7 of 15 gives 85 + 55 = 140. Without an audio manager it returns 0xCC.
	 */
	private int findAlphaFromSound() {
		int i = 0xCC;

		if (mAudioManager != null) {
			currentVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC); // 获取当前值
			i = 0x55 + currentVolume * 0x77 / maxVolume;
		}
		return i;
	}

	/**
	 * isSilent overrides index with 0; the stored currentVolume then sets the button alpha.
	 */
	private void updateVolume(int index) {
		if (mAudioManager != null) {
			if (isSilent) {
				mAudioManager.setStreamVolume(
						AudioManager.STREAM_MUSIC, // 音量调节为0即静音
						0, 0); // 第三个参数为0表示不显示系统音量调节滚动条
				currentVolume = 0;
			} else {
				mAudioManager.setStreamVolume(
						AudioManager.STREAM_MUSIC, // 音量调节为index
						index,
						0); // 第三个参数为0表示不显示系统音量调节滚动条
				currentVolume = index;
			}
			int alpha = findAlphaFromSound();
			bnVolume.setAlpha(alpha); // 设置按钮的透明度
		}
	}

	/**
	 * Static, so these lists outlive the activity and setPlayList can set playList from outside;
	 * destroy_2 clears and nulls both.
	 */
	public static ArrayList<PlayInfo> playList = null;// 属于同个系列的产品
	public static ArrayList<PlayIndex> playIndex = null; // 索引
	/**
	 * Play info of the current video; the error dialog, the favorite action and destroy_2 use it.
	 */
	private static PlayInfo product = null;
	private static boolean backFromAD = false;

	public static void setPlayList(ArrayList<PlayInfo> list) {
		playList = list;
	}

	void setWindowTitle(String t) {
		backButton.setText(t);
		backButton2.setText(t);
	}

	/**
	 * Static popup size rewritten by getScreenSize on each orientation change; the list, index and
	 * notes popups share it.
	 */
	public static int LIST_WIDTH = 300;
	public static int LIST_HEIGHT = 200;
	private static int position;

	/**
	 * Remembers the page and highlights it; see showPage for clamping.
	 */
	public void changeToPage(int pageno) {
		mPageNum = pageno;
		showPage(pageno);
	}

	/**
	 * Index equals the POS value, so showPage can address titles by page number.
	 */
	int[] pageTitle = new int[] { // 存放视频播放里面上四个标题的id
	R.id.directory_title, R.id.outline_title, R.id.resource_title,
			R.id.path_title };

	/**
	 * Clamps the page into 0..3, greys all four titles and colours the chosen one. Page 3 also
	 * selects the first path.
	 */
	private void showPage(int page) {
		if (page < 0) {
			page = 0;
		} else if (page >= pageTitle.length) {
			page = pageTitle.length - 1;
		}

		for (int i = 0; i < pageTitle.length; i++) {
			int t = pageTitle[i]; //id
			TextView tv = (TextView) findViewById(t);
			tv.setTextColor(getResources().getColor(R.color.black2)); // 标题字体颜色
		}
		int t = pageTitle[page];
		TextView tv = (TextView) findViewById(t);
		tv.setTextColor(getResources().getColor(R.color.red)); // 选中后的字体颜色
		// mTabPager is created on the first PRODUCT_DATA_READY; before that only the titles change.
		if (mTabPager != null) mTabPager.setCurrentItem(page); //当前page页跳转
		if(page == 3)
		{
			showCurrentPath();
		}
	}

	private ViewPager mTabPager;

	/**
	 * Inflates a page's layout on first use, wires it in show and caches it in views; the cache is
	 * keyed by POS value, not pager position.
	 */
	private View getPageView(int pageno) {
		View view = null;
		View convertView = views.get(pageno);
		if (convertView == null) {
			int layout = getPageLayout(pageno);
			if (layout == -1)
				return view;
			convertView = mInflater.inflate(layout, null);
			show(pageno, convertView);
			views.set(pageno, convertView);
		}
		view = convertView;
		return view;
	}

	/**
	 * True from playVideo until the first playing tick in the seekBar listener, which then
	 * switches to the outline tab once.
	 */
	boolean mFirstPlay = false;

	/**
	 * Stops the current playback, sets the new URI and looks up the saved resume position through
	 * getProductUrl; playback itself starts in onPrepared. In full screen it also rebuilds the
	 * list, index and notes popups; in portrait those buttons are hidden.
	 */
	private void playVideo(final PlayInfo product)
	{
		mFirstPlay = true; //第一次播放，播放影片的时候，在页面变化，执行showPage方法
		hideSplash(); //刚开始一进入视频播放界面，就提示加载界面
		showLoadingView();
		
		if (isFullScreen) {
			if (product == null) {
				hideLoadingView();
			}

			else {
				playList = product.getSametypePlayInfos();
				playIndex = product.getPlayIndexes();
				vv.stopPlayback();
				try {
					setPlayListPopup(product);
					setIndexPopup(product);
					getNote();
					bnMore.setVisibility(View.VISIBLE);
					vv.setVideoURI(mUri);

					isOnline = true;
					getProductUrl(product.product);
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(getApplicationContext(), "文档无法打开",
							Toast.LENGTH_SHORT).show();
					hideLoadingView();
				}
				if (playList == null || playList.size() == 0) {
					bnVideos.setVisibility(View.GONE);
				}
				if (playIndex == null || playIndex.size() == 0) {
					bnOutline.setVisibility(View.GONE);
				}
			}
		} else {
			vv.stopPlayback();
			try {
				playList = product.getSametypePlayInfos();
				playIndex = product.getPlayIndexes();

				PlayInfo playInfo = PlayInfo.getPlayInfo(
						getApplicationContext(), mUrl);

				vv.setVideoURI(mUri); //开始加载、缓冲视频
				isOnline = true;
				getProductUrl(playInfo.product);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), "文档无法打开",
						Toast.LENGTH_SHORT).show();
				hideLoadingView();
			}
			bnVideos.setVisibility(View.GONE);
			bnOutline.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the user's recent record for cp's resource URL and, when present, copies its "pos"
	 * into mRecent and cp.playpos, which onPrepared seeks to in seconds.
	 */
	public void getProductUrl(CacheProduct cp) {
		User u = app.getUser_2();
		try {
			JSONObject recent = u.getRecent(cp.getResourceurl());
			if (recent != null) {
				mRecent = recent.getInt("pos");
				cp.playpos = mRecent;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Only the path tab has its own layout; the other three share the list layout.
	 */
	public int getPageLayout(int pageNum) {
		return (pageNum == POS_PATH) ? R.layout.product_video_path
				: R.layout.product_video_list;
	}

	/**
	 * Wires a freshly inflated page: pages 0 to 2 bind their ListView to the chapter, outline and
	 * resource adapters with click handlers; page 3 holds the path pager and the horizontal path
	 * strip and then selects the first path. Errors from the click handlers are only logged.
	 */
	public void show(int pageNum, View convertView) {
		convertView.setTag(pageNum);
		if (pageNum == 0) {
			ListView lv = (ListView) convertView.findViewById(R.id.listview);
			lv.setAdapter(mChapterAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					try {
						selectChapter(pos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (pageNum == 1) {
			ListView lv = (ListView) convertView.findViewById(R.id.listview);
			lv.setAdapter(mOutlineAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					try {
						selectOutline(pos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (pageNum == 2) {
			ListView lv = (ListView) convertView.findViewById(R.id.listview);
			lv.setAdapter(mResourceAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					try {
						selectResource(pos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (pageNum == 3) {
			mPathView = convertView;
			mPathPager = (ViewPager) convertView.findViewById(R.id.tabpager);
			mPathPager
					.setOnPageChangeListener(new PathOnPageChangeListener());
			if (mPathPageAdapter == null) {
				mPathPageAdapter = new PathPageAdapter();
				mPathPager.setAdapter(mPathPageAdapter);
			}

			HorizontalListView lv = (HorizontalListView) convertView
					.findViewById(R.id.listview);
			lv.setAdapter(mPathHeadAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					try {
						changeToPath(pos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			showCurrentPath();
		}
	}

	/**
	 * Selects path 0 when any paths exist.
	 */
	private void showCurrentPath() {
		if (mPaths != null && mPaths.size() > 0) {
			changeToPath(0);
		}
	}

	/**
	 * Joins the tags of checked boxes, which createOptionView sets to option ids, with commas;
	 * e.g. the second and third checked with ids 12 and 15 give "12,15". Empty when none is
	 * checked.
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
	 * Compares user and correct answers as sets of comma separated ids, ignoring blanks, case and
	 * order; checking both directions makes "3,1" against "1,3" right and "1" or "1,2,3" wrong.
	 * Full marks copy qt_score, anything else scores 0. The question JSON is then annotated with
	 * answer, score, check text and user and app ids for saving.
	 */
	void checkAnswer(JSONObject qt, View v) throws JSONException { // 判断对错
		String answer = getOptionsResult(v); // 用户答案
		qt.put("qt_answer", answer);
		String result = qt.getString("qt_result"); // 标准答案
		boolean isAswRight = true, isRstRight = true;
		String[] asw = answer.split(",");
		String[] rst = result.split(",");
		boolean bFound = false;
		for (int i = 0; i < rst.length; i++) {
			if (!rst[i].trim().equalsIgnoreCase("")) {
				bFound = false;
				for (int j = 0; j < asw.length; j++) {
					if (rst[i].trim().equalsIgnoreCase(asw[j].trim())) {
						bFound = true;
						break;
					}
				}
				if (!bFound) {
					isRstRight = false;
					break;
				}
			}
		}
		bFound = false;
		for (int i = 0; i < asw.length; i++) {
			if (!asw[i].trim().equalsIgnoreCase("")) {
				bFound = false;
				for (int j = 0; j < rst.length; j++) {
					if (asw[i].trim().equalsIgnoreCase(rst[j].trim())) {
						bFound = true;
						break;
					}
				}
				if (!bFound) {
					isAswRight = false;
					break;
				}
			}
		}
		TextView tv_checkinfo = (TextView) v.findViewById(R.id.qt_check_info);
		if (!isRstRight || !isAswRight) { //用户答案与标准答案不相等的情况
			qt.put("qt_answer_score", 0);
			tv_checkinfo.setText("您回答" + answer + "错误，正确答案是" + result);
		} else {
			qt.put("qt_answer_score", qt.getInt("qt_score")); //用户答对时，取出qt_score字段
			tv_checkinfo.setText("您回答正确");
		}
		tv_checkinfo.setVisibility(View.VISIBLE);
		qt.put("qt_check_info", tv_checkinfo.getText());
		qt.put("aw_userid", Config.andUser.getUserid());
		qt.put("exam_id", 0);
		qt.put("appid", Config.andUser.getAppid());
	}

	/**
	 * Only for roles below 200. Clears the recent position and posts a finished-lesson record
	 * (type -1, score and grade 1) for m_cp to servlet/ajSetStudyProgress; on success the read
	 * state becomes 1, which ChapterAdapter shows as a check mark. Errors are only logged.
	 */
	void saveProductProgress() throws JSONException {
		if (Config.andUser.getRole() < 200) { // 保存播放进度
			if (m_cp != null) {
				CacheProduct p = m_cp;

				Config.andUser.clearRecent( this, m_cp.getResourceurl());
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "-1"));
				params.add(new BasicNameValuePair("playpos", "0"));
				params.add(new BasicNameValuePair("interid", "0"));
				params.add(new BasicNameValuePair("productid", String.valueOf(p
						.getId())));
				params.add(new BasicNameValuePair("supertype", p
						.getSupertype()));
				params.add(new BasicNameValuePair("subtype", p.getSubtype()));
				params.add(new BasicNameValuePair("chapter", p.getChapter()));
				params.add(new BasicNameValuePair("userid", Config.andUser
						.getUserid()));
				params.add(new BasicNameValuePair("appid", Config.andUser
						.getAppid()));
				params.add(new BasicNameValuePair("score", String.valueOf(1)));
				params.add(new BasicNameValuePair("grade", String.valueOf(1)));
				params.add(new BasicNameValuePair("content", ""));
				try {

					WebUtils.PostJsonFromUrl(
							app.getURL("servlet/ajSetStudyProgress"), params);
					p.setReadState(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Records a path item as studied, only for roles below 200. Questions (type 2) are checked and
	 * saved through Constant.saveQuestionAnswer first; other types score 1. The record is posted
	 * and, when the reply's rtn is 1, the result toast is shown and the path marked studied.
	 */
	void saveStudyProgress(View v, Inter inter) throws JSONException {
		if (Config.andUser.getRole() < 200) {
			int type = inter.type;
			if (type == 2) {
				String content = inter.content;
				JSONObject qt = new JSONObject(content);
				qt.put("aw_id", inter.id);
				checkAnswer(qt, v);
				// An answer the server did not take leaves the path unstudied.
				if (!Constant.saveQuestionAnswer(this, qt.toString()))
					return;
				inter.content = qt.toString();
				// Integer division gives 1 for full marks and 0 otherwise, e.g. 5/5 = 1 and 0/5 =
				// 0, so score equals grade exactly when the answer was right.
				inter.score = qt.getInt("qt_answer_score")
						/ qt.getInt("qt_score");
			} else {
				inter.score = 1;
			}
			inter.grade = 1;

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type", String.valueOf(inter.type)));
			params.add(new BasicNameValuePair("playpos", String
					.valueOf(inter.playpos)));
			params.add(new BasicNameValuePair("interid", String
					.valueOf(inter.id)));
			params.add(new BasicNameValuePair("productid", String
					.valueOf(inter.productid)));
			params.add(new BasicNameValuePair("supertype", inter.supertype));
			params.add(new BasicNameValuePair("subtype", inter.subtype));
			params.add(new BasicNameValuePair("chapter", inter.chapter));
			params.add(new BasicNameValuePair("userid", Config.andUser
					.getUserid()));
			params.add(new BasicNameValuePair("appid", Config.andUser
					.getAppid()));
			params.add(new BasicNameValuePair("score", String
					.valueOf(inter.score)));
			params.add(new BasicNameValuePair("grade", String
					.valueOf(inter.grade)));
			params.add(new BasicNameValuePair("content", inter.content));
			try {
				JSONObject rtn = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/ajSetStudyProgress"), params);
				if (rtn != null) {
					if (rtn.getInt("rtn") == 1) {
						if (inter.type == 2) {
							int rate = 0;
							try {
								rate = rtn.getInt("value");
							} catch (Exception e2) {
								rate = 0;
							}
							// Right answers show the above-average message when the reply's value
							// is positive and a plain congratulation otherwise.
							if (inter.score == inter.grade) {
								if (rate > 0) {
									Toast.makeText(this,
											"恭喜，你超越平均分" + rate + "分", 0).show();
								} else {
									Toast.makeText(this, "恭喜!您答对了", 0).show();
								}
							} else {
								Toast.makeText(this, "AHOH，您要继续加油啊！", 0).show();
							}
						}
						setPathReadState(v, inter);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the entries of mPaths with the same id as studied and stores the answered content,
	 * then refreshes the path strip and score summary through PATH_HEAD_DATA_READY.
	 */
	void setPathReadState(View v, Inter inter) throws JSONException {
		int id = inter.id;
		for (int i = 0; i < mPaths.size(); i++) {
			Inter t = mPaths.get(i);
			if (t.id == id) {
				t.study = true;
				t.content = inter.content;
			}
		}
		mHandle_Product.sendEmptyMessage(PATH_HEAD_DATA_READY);
	}

	/**
	 * Shows studied count over total and an average out of 100. Each studied path adds score/grade
	 * in integer arithmetic, so three studied paths with ratios 1, 1 and 0 give 2*100/3 = 66.
	 */
	void showPathProgress() {
		View v = mPathView;
		if (v == null)
			return;
		int count = 0, score = 0, avg = 0;
		for (int i = 0; i < mPaths.size(); i++) {
			Inter t = mPaths.get(i);
			if (t.study) {
				count++;
				score += t.score / t.grade;
			}
		}
		if (count > 0)
			avg = score * 100 / count;
		TextView tv_played = (TextView) v.findViewById(R.id.hasPlayed);
		tv_played.setText("完成" + count + "/" + mPaths.size() + "[" + avg + "分]");
	}

	/**
	 * Returns the first path whose playpos lies after the given second and marks it alone as
	 * selected; e.g. paths at 10, 60 and 120 s with position 45 give index 1. At or past the last
	 * path it returns the last index without touching the flags; an empty list gives -1.
	 */
	int getPathbyPlaypos(int playpos) {
		if (mPaths.size() == 0)
			return -1;
		for (int i = 0; i < mPaths.size(); i++) {
			Inter t = mPaths.get(i);
			if (t.playpos > playpos) {
				for (int j = 0; j < mPaths.size(); j++) {
					Inter ot = mPaths.get(j);
					ot.selected = false;
				}
				t.selected = true;
				return i;
			}
		}
		return mPaths.size() - 1;
	}

	/**
	 * Same rule for outline entries; both lists are sorted by playpos when built, which the
	 * first-later search relies on.
	 */
	int getOutlinebyPlaypos(int playpos) {
		if (mOutlines.size() == 0)
			return -1;
		for (int i = 0; i < mOutlines.size(); i++) {
			Outline t = mOutlines.get(i);
			if (t.playpos > playpos) {
				for (int j = 0; j < mOutlines.size(); j++) {
					Outline ot = mOutlines.get(j);
					ot.selected = false;
				}
				t.selected = true;
				return i;
			}
		}
		return mOutlines.size() - 1;
	}

	/**
	 * Leaves exactly one path selected and refreshes the strip.
	 */
	private void setPathSelectState(int pos) {
		for (int i = 0; i < mPaths.size(); i++) {
			Inter t = mPaths.get(i);
			t.selected = false;
		}
		Inter t = mPaths.get(pos);
		t.selected = true;
		mHandle_Product.sendEmptyMessage(PATH_HEAD_DATA_READY);
	}

	/**
	 * Builds one path page: type 1 is a tip with an OK button, type 2 a question whose OK button
	 * checks and saves the answer, type 3 a choice between two titled positions. The view is
	 * stored in path.v so the OK handlers can read its checked options later. Out-of-range
	 * positions give null.
	 */
	private View getPathView(int pos) throws JSONException {
		View v = null;
		if (pos < 0 || pos >= mPaths.size())
			return null;
		Inter path = mPaths.get(pos);
		if (path == null)
			return null;
		String content = path.content;
		int layout = R.layout.item_video_path_tip;
		LayoutInflater mInflater = LayoutInflater.from(this);
		if (path.type == 1) {
			v = mInflater.inflate(layout, null);
			path.v = v;
			TextView tv = (TextView) v.findViewById(R.id.qt_content);
			if (tv != null) {
				tv.setText(content);
			}
			final Button btnOk = (Button) v.findViewById(R.id.qt_ok);
			if (path.study) {
				btnOk.setVisibility(View.GONE);
			} else {
				btnOk.setTag(pos);
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position comes from the button's tag, so the handler reads the
						// mPaths entry at click time.
						int pos = Integer.valueOf(btnOk.getTag().toString());
						Inter path = mPaths.get(pos);
						if (path != null && path.v != null) {
							try {
								saveStudyProgress(path.v, path);
								v.setVisibility(View.GONE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		} else if (path.type == 2) {
			layout = R.layout.item_video_path_question;
			v = mInflater.inflate(layout, null);
			path.v = v;
			showObjQuestion(path, v);
			final Button btnOk = (Button) v.findViewById(R.id.qt_ok);
			btnOk.setTag(pos);
			if (path.study) {
				btnOk.setVisibility(View.GONE);
			} else {
				TextView tv_checkinfo = (TextView) v.findViewById(R.id.qt_check_info);
				tv_checkinfo.setVisibility(View.GONE);
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = Integer.valueOf(btnOk.getTag().toString());
						Inter path = mPaths.get(pos);
						if (path != null && path.v != null) {
							try {
								saveStudyProgress(path.v, path);
								btnOk.setVisibility(View.GONE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		} else if (path.type == 3) {
			layout = R.layout.item_video_path_choose;
			v = mInflater.inflate(layout, null);

			// The content of a choice is a JSON array; only the first two entries are shown, and
			// fewer than two leave the page empty.
			JSONArray c = new JSONArray(content);
			if (c.length() > 1) {
				String c1 = c.getJSONObject(0).getString("title");
				int pos1 = c.getJSONObject(0).getInt("pos");
				String c2 = c.getJSONObject(1).getString("title");
				int pos2 = c.getJSONObject(1).getInt("pos");

				TextView tv_choose1 = (TextView) v.findViewById(R.id.qt_choose1);
				if (tv_choose1 != null) {
					tv_choose1.setText(c1);
					tv_choose1.setTag(pos1);
				}
				TextView tv_choose2 = (TextView) v.findViewById(R.id.qt_choose2);
				if (tv_choose2 != null) {
					tv_choose2.setText(c2);
					tv_choose2.setTag(pos2);
				}
			}
		}
		return v;
	}

	/**
	 * Fills a question page from the path's JSON content: text, score, optional attachment and
	 * options. A studied question shows the stored check text with HTML removed by Jsoup; an
	 * unstudied one hides it.
	 */
	private void showObjQuestion(Inter inter, View convertView)
			throws JSONException {

		JSONObject page = new JSONObject(inter.content);
		TextView qt_content = (TextView) convertView
				.findViewById(R.id.qt_content);
		TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);

		qt_content.setText(page.getString("qt_content"));
		qt_score.setText(page.getString("qt_score") + "分");
		final LinearLayout layout_qt_attach = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_attach);
		ImageView imgAttach = (ImageView) convertView
				.findViewById(R.id.imgAttach);

		String qt_attach = page.getString("qt_attach");

		if (qt_attach == null || qt_attach.trim().length() == 0) {
			layout_qt_attach.setVisibility(View.INVISIBLE);
		} else {
			showAttach(qt_attach, imgAttach, layout_qt_attach);
		}

		int aw_state = 0;
		try {
			aw_state = inter.study ? 1 : 0;
		} catch (Exception e) {
			aw_state = 0;
		}

		createOptionView(aw_state, page, convertView);
		TextView qt_check_info = (TextView) convertView
				.findViewById(R.id.qt_check_info);
		// A studied path carries the content saved with its answer, so qt_check_info holds the
		// text checkAnswer wrote.
		if (aw_state >= 1) { // 已经做过,显示结果
			qt_check_info.setVisibility(View.VISIBLE); // 来显示checkinfo框（也就是正确答案）
			String check = page.getString("qt_check_info");
			if (check != null) {
				Document doc = Jsoup.parse(check);
				String text = doc.text();
				qt_check_info.setText(text);
			} else {
				qt_check_info.setText("");
			}
		} else {
			// 未作
			qt_check_info.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Creates one checkbox per option, labelled A, B, C in order and tagged with the option id.
	 * Unanswered questions get listeners that rewrite the answer line; answered ones are disabled.
	 * A saved qt_answer of ids is mapped back to letters and checks.
	 */
	private void createOptionView(final int aw_state, JSONObject page,
			View convertView) throws JSONException {
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.layout_qt_options);//从convertView 里面查找ID 为R.id.layout_qt_options 的控件
		layout.removeAllViews(); // 先删除里面的所有子View 在添加的
		final TextView qt_answer_display = (TextView) convertView
				.findViewById(R.id.qt_answer_display);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		String qt_options = page.getString("qt_options");
		JSONArray options = new JSONArray(qt_options);
		if (options == null || options.length() == 0)
			return;

		// 所有选项按钮的集合
		final ArrayList<CheckBox> chkOptions = new ArrayList<CheckBox>();
		// 创建选项按钮
		for (int i = 0; i < options.length(); i++) {
			CheckBox op = new CheckBox(this);
			op.setTextSize(13);
			layout.addView(op, params);
			chkOptions.add(op);
			if (aw_state < 1) { // 尚未作答
				op.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // 复选框按钮监听

							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean arg1) {
								arg0.setChecked(arg1);
								// The checkbox's parent is the options layout itself; findViewById
								// also matches the view it is called on, so layout is that same
								// parent.
								View v = (View) arg0.getParent();
								if (v != null) {
									String strDisplayAnswer = "";
									LinearLayout layout = (LinearLayout) v
											.findViewById(R.id.layout_qt_options);
									if (layout != null) {
										for (int i = 0; i < layout
												.getChildCount(); i++) {
											CheckBox op = (CheckBox) layout
													.getChildAt(i);
											if (op != null && op.isChecked()) {
												if (strDisplayAnswer.trim()
														.length() > 0) {
													strDisplayAnswer += ",";
												}
												strDisplayAnswer += (char) ('A' + i);
											}
										}
										if (strDisplayAnswer.trim().length() == 0) {
											qt_answer_display.setText("未回答");
											qt_answer_display.setTextColor(Color.RED);
										} else {
											qt_answer_display.setText("回答("
													+ strDisplayAnswer
													+ ")");
											qt_answer_display
													.setTextColor(Color.BLACK);
										}
									}
								}
							}
						});
			} else {
				op.setEnabled(false);
			}
		}

		final JSONArray randomOptions = options;
		int len = randomOptions.length();

		for (int i = 0; i < len; i++) {
			JSONObject op = randomOptions.getJSONObject(i);
			CheckBox check = chkOptions.get(i);
			check.setText((char) ('A' + i) + ":" + op.getString("content"));
			check.setTag(op.getString("id"));
			check.setChecked(false);
		}
		String qt_answer = page.getString("qt_answer");
		if (qt_answer == null || qt_answer.trim().length() == 0) {
			qt_answer_display.setText("未回答");
			return;
		}

		// Each saved id is matched to its option index, e.g. ids "7,9" with options 5, 7 and 9
		// give "B,C".
		String[] aws = qt_answer.split(",");
		String strDisplayAnswer = "";
		for (int i = 0; i < aws.length; i++) {
			if (aws[i].trim().length() == 0)
				continue;
			String aw = aws[i];
			for (int j = 0; j < len; j++) {
				JSONObject op = randomOptions.getJSONObject(j);
				String id = op.getString("id");
				CheckBox check = chkOptions.get(j);
				if (id.trim().equals(aw.trim())) {
					if (strDisplayAnswer.trim().length() > 0) {
						strDisplayAnswer += ",";
					}
					strDisplayAnswer += (char) ('A' + j);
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

	/**
	 * Picks an icon named after the document type plus "3" from the drawables by name, skipped
	 * when none exists. A click opens the attachment, preferring a downloaded copy in offline
	 * mode; offline mode also creates a Product for the attachment URL on a thread when none
	 * exists.
	 */
	private void showAttach(final String qt_attach, ImageView imgAttach,
			LinearLayout layout_qt_attach) {
		String[] names = qt_attach.split("\\.");
		String suffix = names[names.length - 1];
		final String doctype = Constant.getDocType(suffix);
		String iconname = doctype + 3;
		Resources resources = getResources();
		int indentify = resources.getIdentifier(getPackageName()
				+ ":drawable/" + iconname, null, null);
		if (indentify > 0) {
			Drawable icon = resources.getDrawable(indentify);
			imgAttach.setImageDrawable(icon);
		}

		layout_qt_attach.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AndbookApp app = (AndbookApp) getApplicationContext();
				String attach = app.getAppURL("paper/attach/" + qt_attach);// 获取URL，的到该试卷对应的附件的URL
				if (vp.getOffline() == 1) {
					try {
						Product p = Product.getProduct(getApplicationContext(), attach);
						if (p != null) {
							if (p.isDownload() == 1) {
								attach = p.getUrl();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				playAttach(doctype, attach);
			}
		});

		if (vp.getOffline() == 1) {
			new Thread() {
				@Override
				public void run() {
					AndbookApp app = (AndbookApp) getApplicationContext();
					String url = app.getAppURL("paper/attach/" + qt_attach);
					try {
						Product t = Product.getProduct(getApplicationContext(),
								url);
						if (t == null) {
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
	 * Receives the data, download and image messages posted from worker threads and the selection
	 * methods, and applies them on the UI thread; the finishing cases dismiss the progress dialog.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandle_Product = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			// An interrupted handler thread drops the message.
			if (Thread.currentThread().isInterrupted()) {
				return;
			} else {
				switch (msg.what) {
				case PRODUCT_DATA_EMPTY:
					if (pd != null) { // 进度对话框
						pd.dismiss();
						pd = null;
					}
					C.showToast(product_video_activity1.this, "没有设置目录数据");
					break;
				case CHAPTER_DATA_READY:
					if (mChapterAdapter != null) {
						mChapterAdapter.setData(mChapters);
						mChapterAdapter.notifyDataSetChanged();
					}
					setWindowTitle(mChapterTitle);
					break;
				case OUTLINE_DATA_READY:
					if (mOutlineAdapter != null) {
						mOutlineAdapter.setData(mOutlines);
						mOutlineAdapter.notifyDataSetChanged();
					}
					if (mPathHeadAdapter != null) {
						mPathHeadAdapter.setData(mPaths);
						mPathHeadAdapter.notifyDataSetChanged();
					}
					if (mPathPageAdapter != null) {
						mPathPageAdapter.setData(mPaths);
						mPathPageAdapter.notifyDataSetChanged(); 
					}
					break;
				case RESOURCE_DATA_READY:
					if (mResourceAdapter != null) {
						mResourceAdapter.setData(mResources);
						mResourceAdapter.notifyDataSetChanged();
					}
					break;
				case PATH_HEAD_DATA_READY:
					if (mPathHeadAdapter != null) {
						mPathHeadAdapter.setData(mPaths);
						mPathHeadAdapter.notifyDataSetChanged();
					}
					showPathProgress();
					break;
				// Creates the tab pager on the first round only, then pushes every list into its
				// adapter; the pager adapter's setData also resets the page cache.
				case PRODUCT_DATA_READY:
					tv_chapter.setTextColor(getResources().getColor(R.color.red));

					if (mTabPager == null) {
						mTabPager = (ViewPager) findViewById(R.id.tabpager); 
						mTabPager
								.setOnPageChangeListener(new MyOnPageChangeListener());
						mVideoPagerAdapter = new VideoPageAdapter();
						mTabPager.setAdapter(mVideoPagerAdapter);
					}

					if (mChapterAdapter != null) {
						mChapterAdapter.setData(mChapters);
						mChapterAdapter.notifyDataSetChanged();
					}
					if (mOutlineAdapter != null) {
						mOutlineAdapter.setData(mOutlines);
						mOutlineAdapter.notifyDataSetChanged();
					}
					if (mResourceAdapter != null) {
						mResourceAdapter.setData(mResources);
						mResourceAdapter.notifyDataSetChanged();
					}
					if (mVideoPagerAdapter != null) {
						mVideoPagerAdapter.setData(mVideoPages);
						mVideoPagerAdapter.notifyDataSetChanged();
					}
					if (mPathHeadAdapter != null) {
						mPathHeadAdapter.setData(mPaths);
						mPathHeadAdapter.notifyDataSetChanged();
					}
					if (mPathPageAdapter != null) {
						mPathPageAdapter.setData(mPaths);
						mPathPageAdapter.notifyDataSetChanged();
					}
					// A productname from the intent plays the matching chapter at once.
					// selectCurrentChapter leads back to selectChapter(int), which posts this
					// message again. mProductname is cleared first, so that second round does not
					// reselect.
					if(mProductname != null)
					{
						mProductname = null;
						try {
							selectCurrentChapter();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (PRODUCTException e) {
							e.printStackTrace();
						}
					}
					else
					{
						showCurrentPath();
					}
					
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					
					break;
				case PRODUCT_DATA_ERROR:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(product_video_activity1.this, "获取产品数据错误");
					break;
				case PRODUCT_DOWNLOAD_OK:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					Bundle data = msg.getData();
					String url = data.getString("url");
					String type = data.getString("type");
					open(url, type);
					break;
				// Image attachment loaded into mAttachImage by playAttach's thread; it is shown
				// over mTabPager.
				case 21004: // 附件图片已加载
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					if (mAttachImage != null) {
						ImagePopup.show(product_video_activity1.this, mTabPager, mAttachImage);
					}
					break;
				case 21005: // 附件图片加载失败
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(product_video_activity1.this, "打开图片错误");
					break;
				case PRODUCT_DOWNLOAD_ERROR:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(product_video_activity1.this, "下载产品数据错误,请检查磁盘空间是否足够！");
					break;
				}
			}// end of else
			super.handleMessage(msg);
		}
	};

	/**
	 * Chooses a viewer by document type: office and pdf types go to pdf_page_activity, html to
	 * FlipBook, text to TurnBook and movies to VideoPlayerActivity. png images are loaded on a
	 * thread into mAttachImage and reported by 21004 or 21005; other types only get a toast.
	 */
	private void playAttach(String doctype, String url) { // 试卷文档加载内容开始
		String type = null;
		Intent intent = null; // //activity之内Intent,用于启动之用

		if (doctype.equals("doc") || doctype.equals("ppt")
				|| doctype.equals("pdf") || doctype.equals("excel")) {
			type = "pdf/*";
			intent = new Intent(product_video_activity1.this, pdf_page_activity.class);
		} else if (doctype.equals("html")) {
			type = "html/*";
			intent = new Intent(product_video_activity1.this, FlipBook.class);
		} else if (doctype.equals("text")) {
			type = "txt/*";
			intent = new Intent(product_video_activity1.this, TurnBook.class);
		} else if (doctype.equals("movies")) {
			type = "video/*";
			intent = new Intent(product_video_activity1.this, VideoPlayerActivity.class);
		} else if (doctype.equals("png")) {
			new Thread() {
				@Override
				public void run() {
				//同步读取网络图片
					try {
						mAttachImage = IO.returnBitMap(product_video_activity1.this, url); 
						mHandle_Product.sendEmptyMessage(21004);
					} catch (IOException e) {
						mHandle_Product.sendEmptyMessage(21005);
						e.printStackTrace();
					}
				}
			}.start();
			return;
		} else {
			Toast.makeText(product_video_activity1.this, "文档格式不支持在手机设备上打开",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		startActivity(intent);
	}// 结束
	

	/**
	 * Does nothing until page 3 has been inflated and mPathPager exists.
	 */
	private void showPathView(int pos) {
		if (mPathPager == null)
			return;
		mPathPager.setCurrentItem(pos);
		setPathSelectState(pos);
	}

	/**
	 * Looks only at paths before pos and only at questions (type 2), returning the earliest
	 * unanswered one; tips and choices never hold playback. E.g. questions at indexes 0 and 2 with
	 * index 0 answered and pos 3 give index 2; pos 0 gives null.
	 */
	Inter getLastUnCompletePath(int pos) {
		if (pos <= 0)
			return null;
		for (int i = 0; i < pos; i++) {
			Inter p = mPaths.get(i);
			if (p.type == 2) {
				if (!p.study) {
					return p;
				}
			}
		}
		return null;
	}

	public void changeToPath(int pageno) {
		showPathView(pageno);
	}

	void download(final CacheProduct cp) { // 加载文档页面
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(product_video_activity1.this);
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
			}// end of run()
		}.start();
	}// end of download

	void openimg(CacheProduct cp) {
		String type = "video/*";
		Intent intent = new Intent(this, VideoPlayerActivity.class);
		String docPath = "";
		cp.getCDN();
		Uri uri = Uri.parse(docPath);
		intent.setDataAndType(uri, type);
		if (mFilters != null) {
			intent.putExtra("filter", mFilters.toString());
		} else {
			intent.putExtra("filter", "");
		}

		startActivity(intent);
	}

	/**
	 * Starts answer_page_activity for the product id with t 1, pp_type 0 and the product name as
	 * subtype; a null product only shows a message.
	 */
	void openExam(CacheProduct answer) { // 在线考试开始
		if (answer == null) {
			C.showToast(this, "点击数据错误");
			return;
		}
		int id = answer.getId();
		int pp_type = 0;
		Intent intent = null;
		intent = new Intent(this, answer_page_activity.class);// 新建一个activity继续后面试题启动

		intent.putExtra("productid", id);
		intent.putExtra("t", 1);
		intent.putExtra("pp_type", pp_type);
		intent.putExtra("subtype", answer.getProductname());
		startActivity(intent);
	}// 结束在线考试

	void openExam1(CacheProduct answer) { // 在线考试开始
		if (answer == null) {
			C.showToast(this, "点击数据错误");
			return;
		}
		int id = answer.getId();
		int pp_type = 0;
		Intent intent = null;
		intent = new Intent(this, answer_page_activity.class);// 新建一个activity继续后面试题启动
		intent.putExtra("productid", id);
		intent.putExtra("t", 1);
		intent.putExtra("pp_type", pp_type);
		intent.putExtra("subtype", answer.getProductname());
		startActivity(intent);
	}// 结束在线考试

	/**
	 * Passes id, resource URL and name to pdf_page_activity, which loads the document itself.
	 */
	void openPdf(CacheProduct answer) { // 试卷文档加载内容开始
		if (answer == null) {
			C.showToast(this, "点击数据错误");
			return;
		}
		int id = answer.getId();
		Intent intent = null;
		{
			intent = new Intent(this, pdf_page_activity.class);
			intent.putExtra("id", id);
			intent.putExtra("resourceurl", answer.getResourceurl());
			intent.putExtra("productname", answer.getProductname());
			startActivity(intent);
		}
	}// 结束

	/**
	 * Only text and movie types have a viewer here; anything else toasts. A null type becomes
	 * "common", which also toasts. The filter array, or an empty string, goes along as "filter".
	 */
	void open(String docPath, String doctype) {
		if (doctype == null)
			doctype = "common";
		String type = null;
		Intent intent = null;
		if (doctype.equals("text") || doctype.equals("txt")) {
			type = "txt/*";
			intent = new Intent(this, TurnBook.class);
		} else if (doctype.equals("movies")) {
			type = "video/*";
			intent = new Intent(this, VideoPlayerActivity.class);
		} else {
			Toast.makeText(product_video_activity1.this, "文档格式不支持在手机设备上打开",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = Uri.parse(docPath);
		intent.setDataAndType(uri, type);
		if (mFilters != null) {
			intent.putExtra("filter", mFilters.toString());
		} else {
			intent.putExtra("filter", "");
		}
		startActivity(intent);
	}
	
	/**
	 * Runs after onCreate's views exist: the dialog stays until PRODUCT_DATA_READY,
	 * PRODUCT_DATA_EMPTY or PRODUCT_DATA_ERROR dismisses it, and getScreenSize sizes the video
	 * area before loading begins.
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

		getData();

	}
	
	/**
	 * Back leaves full screen first. Otherwise it marks closing; if the loading view is up it does
	 * not finish yet, and the seekBar listener finishes once playback starts.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) { // 返回键被点击
			if (this.isFullScreen) { //isFullScreen 全屏
				isFullScreen = false;
				changeScreen();
			} else {
				if (isLoadingView()) {
					isCloseing = true;
				} else {
					isCloseing = true;
					finish();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the attribute array of the configured subtype with the same name, or null when none
	 * matches, which makes getData report empty data.
	 */
	private JSONArray getAttrs(Context ctx, String subtype) {
		ArrayList<Subtype> types = Config.getTypes(ctx);
		JSONArray attrs = null;
		for (int i = 0; i < types.size(); i++) {
			Subtype type = types.get(i);
			if (type.getSubtype().equals(subtype)) {//getsubtype() 获取子类型
				attrs = type.getAttrs(); //获取产品属性
				break;
			}
		}
		return attrs;
	}

	/**
	 * A null index list gives an empty list; otherwise entries are sorted by playpos in seconds
	 * before conversion.
	 */
	ArrayList<Outline> getOutlines(JSONArray o) throws JSONException {
		if (o == null) {
			return new ArrayList<Outline>();
		}
		JSONArray array = JSONUtils.sortJsonArrayByInt(o, "playpos");
		ArrayList<Outline> outlines = new ArrayList<Outline>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jo = array.getJSONObject(i);
			Outline ol = new Outline(); // 自定义一个outline对象
			ol.title = jo.getString("title");
			ol.playpos = jo.getInt("playpos");
			outlines.add(ol);
		}
		return outlines;
	}

	/**
	 * Builds path items sorted by playpos, copying category and chapter from the product. A study
	 * record with non-empty content marks the item studied and uses that content plus its grade
	 * and score; otherwise the item starts unstudied with grade 1 and score 0.
	 */
	ArrayList<Inter> getPaths(CacheProduct cp, JSONArray paths)
			throws JSONException {
		JSONArray array = JSONUtils.sortJsonArrayByInt(paths, "playpos");
		if (array == null) {
			return new ArrayList<Inter>();
		}
		ArrayList<Inter> inters = new ArrayList<Inter>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject path = array.getJSONObject(i);
			Inter inter = new Inter();
			inter.id = path.getInt("id");
			inter.type = path.getInt("type");
			inter.playpos = path.getInt("playpos");
			inter.supertype = cp.getSupertype();
			inter.subtype = cp.getSubtype();
			inter.chapter = cp.getChapter();
			inter.productid = cp.getId();
			inter.cp = cp;
			JSONObject study = getStudy(inter.id); // 取出该练习的学习进度
			if (study != null) {
				String content = study.getString("content");
				if (content == null || content.trim().equals("")) { 
					inter.content = path.getString("content");
					inter.study = false;
					inter.grade = 1;
					inter.score = 0;
				} else { //content回答不为空的情况
					inter.content = content;
					inter.study = true;
					inter.grade = study.getInt("grade");
					inter.score = study.getInt("score");
				}
			} else { //学习进度为空的情况
				inter.content = path.getString("content");
				inter.study = false;
				inter.grade = 1;
				inter.score = 0;
			}
			inters.add(inter);
		}
		return inters;
	}

	/**
	 * Searches each progress entry's details for the interaction id. The first match counts only
	 * when its state is 1; a match with another state ends the search in that entry only, so a
	 * later entry can still match. Details without a readable interid count as -1.
	 */
	JSONObject getStudy(int interid) throws JSONException {
		if (Config.progress != null) {
			for (int i = 0; i < Config.progress.length(); i++) {
				JSONArray details = Config.progress.getJSONObject(i)
						.getJSONArray("details");
				if (details != null) {
					for (int j = 0; j < details.length(); j++) {
						JSONObject d = details.getJSONObject(j);
						int interid_d = -1;
						try {
							interid_d = d.getInt("interid");
						} catch (Exception e) {
							interid_d = -1;
						}
						if (interid_d == interid) {
							if (d.getInt("state") == 1) {
								return d;
							} else
								break;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first product whose document type maps to movies, or null.
	 */
	CacheProduct getVideo(ArrayList<CacheProduct> products) throws Exception {
		for (int i = 0; i < products.size(); i++) {
			final CacheProduct cp = products.get(i);
			String doctype = Constant.getDocType(cp.getDOCTYPE());
			if (doctype.equalsIgnoreCase("movies")) { 
				return cp;
			}
		}
		return null;
	}

	/**
	 * Reads the chapter attribute; a missing key gives the empty string, which groups the product
	 * with other unchaptered ones.
	 */
	String getChapter(CacheProduct cp) {
		JSONObject pr = cp.getAttrs(); // 返回产品属性
		String chapter = null;
		try {
			chapter = pr.getString("章节");
		} catch (JSONException e1) {
		}
		if (chapter == null) {
			chapter = "";
		}
		return chapter;
	}

	/**
	 * Splits cached products of the category into exams (aw_type 1) and lessons, groups lessons by
	 * chapter, sorts chapter names and product names within each, and emits one Chapter per
	 * product, exams last by name. E.g. A1 and B1 in Ch2 with C1 in Ch1 give C1, A1, B1. Each
	 * Chapter's resource list starts empty.
	 */
	ArrayList<Chapter> getChapters() throws Exception {

		ArrayList<Chapter> chs = new ArrayList<Chapter>();
		ArrayList<CacheProduct> products = CacheProduct.getCacheProducts(this, mSupertype, mSubtype);// 获取本地产品中具有相同超类型和子类型的产品
		// 按章节分
		HashMap<String, ArrayList<CacheProduct>> chapters = new HashMap<String, ArrayList<CacheProduct>>();
		ArrayList<CacheProduct> exams = new ArrayList<CacheProduct>();
		ArrayList<CacheProduct> lessons = new ArrayList<CacheProduct>();
		int i;
		for (i = 0; i < products.size(); i++) {
			CacheProduct cp = products.get(i);
			if (cp.getAw_type() == 1)
				exams.add(cp);
			else
				lessons.add(cp);
		}
		// 提取相同章节
		for (i = 0; i < lessons.size(); i++) { 
			CacheProduct cp = lessons.get(i);
			String ch = getChapter(cp);
			ArrayList<CacheProduct> ns = null;
			try {
				ns = chapters.get(ch);
			} catch (Exception e3) {

			}
			if (ns == null)
				ns = new ArrayList<CacheProduct>();
			ns.add(cp);
			chapters.put(ch, ns);
		}

		// 提取章节名称
		ArrayList<String> sort_chs = new ArrayList<String>();
		Set<Map.Entry<String, ArrayList<CacheProduct>>> set = chapters.entrySet();
		Iterator<Map.Entry<String, ArrayList<CacheProduct>>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ArrayList<CacheProduct>> ent = iter.next();
			String key = ent.getKey(); 
			sort_chs.add(key);
		}
		// 按名称排序
		Collections.sort(sort_chs, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((String) o1).compareTo((String) o2);
			}
		});
		for (int k = 0; k < sort_chs.size(); k++) {
			ArrayList<CacheProduct> list = chapters.get(sort_chs.get(k));
			Collections.sort(list, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((CacheProduct) o1).getProductname().compareTo(
							((CacheProduct) o2).getProductname());
				}
			});
			for (i = 0; i < list.size(); i++) {
				CacheProduct cp = list.get(i);
				Chapter holder = new Chapter(); // 自定义一个chapter
				holder.name = cp.getProductname();
				holder.products = new ArrayList<CacheProduct>();
				holder.video = cp;
				chs.add(holder);

			}
		}

		Collections.sort(exams, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((CacheProduct) o1).getProductname().compareTo(
						((CacheProduct) o2).getProductname());
			}
		});

		for (i = 0; i < exams.size(); i++) {
			CacheProduct cp = exams.get(i);
			Chapter holder = new Chapter();
			holder.name = cp.getProductname();
			holder.products = new ArrayList<CacheProduct>();
			holder.video = cp;
			chs.add(holder);
		}
		return chs;

	}

	/**
	 * Keeps products that pass every attribute filter: a filter passes when its value is the all
	 * keyword, equals the product's value, or both are blank. The first failing filter rejects the
	 * product, and an empty filter array keeps nothing.
	 */
	public ArrayList<CacheProduct> filterProductsbyAttr(
			ArrayList<CacheProduct> selected_products, JSONArray attrdata)
			throws JSONException {

		if ("".equals(selected_products) || selected_products == null) {
			return new ArrayList<CacheProduct>();
		}
		ArrayList<CacheProduct> fproducts = new ArrayList<CacheProduct>();

		boolean attrequal = false;
		for (int i = 0; i < selected_products.size(); i++) {
			JSONObject productAttrs = selected_products.get(i).getAttrs();
			for (int k = 0; k < attrdata.length(); k++) {
				attrequal = false;
				JSONObject attr = attrdata.getJSONObject(k);
				String attrname = attr.getString("attrname");
				String attrvalue = attr.getString("attrvalue");
				String productValue = null;
				try {
					if (productAttrs != null) productValue = productAttrs.getString(attrname);
				} catch (JSONException e) {

				}

				if (attrvalue.equals("全部")
						|| (productAttrs != null
								&& productValue != null && attrvalue.equals(productValue))
						|| ((productValue == null
								|| productValue.trim().equalsIgnoreCase(""))
								&& attrvalue.trim().equalsIgnoreCase(""))) {
					attrequal = true;
				} else {

					break;
				}
			}
			if (attrequal) {
				fproducts.add(selected_products.get(i));
			}
		}
		return fproducts;

	}

	/**
	 * Removes the first entry with the same id in place and returns the same list.
	 */
	ArrayList<CacheProduct> removeSelf(CacheProduct cp,
			ArrayList<CacheProduct> cps) {
		int k = -1;
		for (int i = 0; i < cps.size(); i++) {
			CacheProduct t = cps.get(i);
			if (t.getId() == cp.getId()) {
				k = i;
				break;
			}
		}
		if (k >= 0)
			cps.remove(k);
		return cps;
	}

	/**
	 * Called on getData's thread. An empty name picks the first chapter with a video, otherwise
	 * the first with that name. It loads outlines, paths and URL but does not start playback; a
	 * tap on the cover does. It ends by posting PRODUCT_DATA_READY.
	 */
	void selectChapter(String chapter) throws JSONException {
		isJump = false;
		if (chapter.equals("")) {
			for (int i = 0; i < mChapters.size(); i++) {
				Chapter c = mChapters.get(i);
				if (c.video == null)
					continue;
				c.selected = true;
				this.mResources = c.products;

				// 取视频
				if (c.video != null) {
					m_cp = c.video;
					mOutlines = getOutlines(m_cp.getIndexes());
					mPaths = getPaths(m_cp, m_cp.getInters());
					AndbookApp app = (AndbookApp) getApplicationContext();
					mUrl = app.getResourceUrl(c.video);
					// A null resource URL returns before PRODUCT_DATA_READY is posted, so the
					// lists stay unfilled.
					if(mUrl == null)
					{
						C.showToast(this, "此课程您无权限访问");
						return;
					}
					mUri = Uri.parse(mUrl); //解析作为一个 Uri 字符串并创建它表示的 Uri。
				} else {
					C.showToast(this, "此章节没有课程视频");
					m_cp = null;
					mOutlines = new ArrayList<Outline>(); 
					mPaths = new ArrayList<Inter>();
				}

				setChapterSelectState(i);
				break; // 退出循环
			}
		} else {
			for (int i = 0; i < mChapters.size(); i++) {
				Chapter c = mChapters.get(i);
				if (c.name.equals(chapter) == false)
					continue;

				c.selected = true;
				this.mResources = c.products;

				// 取视频
				if (c.video != null) {
					m_cp = c.video;
					mOutlines = getOutlines(m_cp.getIndexes());
					mPaths = getPaths(m_cp, m_cp.getInters());
					AndbookApp app = (AndbookApp) getApplicationContext();
					mUrl = app.getResourceUrl(c.video);
					if (mUrl == null) {
						mHandle_Product.sendEmptyMessage(PRODUCT_DATA_ERROR);
						return;
					}
					mUri = Uri.parse(mUrl);
				} else {
					m_cp = null;
					mOutlines = new ArrayList<Outline>();
					mPaths = new ArrayList<Inter>();
				}

				setChapterSelectState(i);
				break;
			}
		}

		createVideoPages();
		mHandle_Product.sendEmptyMessage(PRODUCT_DATA_READY);
	}

	/**
	 * Leaves exactly one chapter selected and updates the title through CHAPTER_DATA_READY.
	 */
	void setChapterSelectState(int pos) {
		for (int i = 0; i < mChapters.size(); i++) {
			Chapter c = mChapters.get(i);
			c.selected = false;
		}
		Chapter c = mChapters.get(pos);
		c.selected = true;
		mChapterTitle = c.name;
		mHandle_Product.sendEmptyMessage(CHAPTER_DATA_READY);
	}

	/**
	 * Starts the selected chapter, else the first with a video, else chapter 0.
	 */
	void selectCurrentChapter() throws JSONException, IOException,
			PRODUCTException {
		if (mChapters == null || mChapters.size() == 0)
			return;
		int i;
		int pos = -1;
		for (i = 0; i < mChapters.size(); i++) {
			Chapter c = mChapters.get(i);
			if (c.selected) {
				pos = i;
				break;
			}
		}
		if (pos < 0) {
			for (i = 0; i < mChapters.size(); i++) {
				Chapter c = mChapters.get(i);
				if (c.video != null) {
					pos = i;
					break;
				}
			}
			if (pos < 0)
				pos = 0;
		}
		selectChapter(pos);
	}

	/**
	 * Saves play flow for the outgoing video when it had a duration, then opens by document type:
	 * movies load outlines, paths and URL and go through playVideo, text opens through open,
	 * office and pdf types through openPdf, and exams through openExam. A chapter without a video
	 * shows its resources tab when it has resources, or returns without posting updates.
	 */
	void selectChapter(int pos) throws JSONException, IOException,
			PRODUCTException {
		if (pos < 0 || pos >= mChapters.size())
			return;
		if (isLoadingView())
			return;
		Chapter c = mChapters.get(pos);
		setChapterSelectState(pos);
		this.mResources = c.products;
		isJump = false;

		if (c.video != null) {
			if (m_cp != null) {
				try {
					if (vv.getDuration() > 0) {
						m_cp.updatePlayFlow(vv.getBufferPercentage(),
								vv.getCurrentPosition() / 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			m_cp = c.video;
			String doctype = c.video.getDOCTYPE().toLowerCase();
			doctype = Constant.getDocType(doctype);
			cancelDelayHide();
			if (doctype.equals("movies")) {
				mOutlines = getOutlines(m_cp.getIndexes());
				mPaths = getPaths(m_cp, m_cp.getInters());
				AndbookApp app = (AndbookApp) getApplicationContext();
				mUrl = app.getResourceUrl(c.video);
				mUri = Uri.parse(mUrl);
				product = new PlayInfo(getApplicationContext(), c.video); // 控制视频播放的信息
				playVideo(product);
				hideControllerDelay();// 5000毫秒后自动隐藏控制条
			} else if (doctype.equals("text")) { // text(txt便携) 文档打开
				String docPath = m_cp.getNetUrl();
				open(docPath, doctype);
			} else if (doctype.equals("doc") || doctype.equals("docx") ||  	// doc,docx,excel
					doctype.equals("ppt") || doctype.equals("pptx")
					|| doctype.equals("xls") || doctype.equals("xlsx")
					|| doctype.equals("excel") || doctype.equals("pdf")) {
				openPdf(m_cp);
			} else if (doctype.equals("exam")) {
				if (Constant.appid != null
						&& Constant.appid.equals("<APP_ID>")) { 
					openExam(m_cp);
				} else {
					openExam(m_cp);
				}
			} else {
				C.showToast(this, "不支持的格式");
			}
		} else {
			m_cp = null;
			mOutlines = new ArrayList<Outline>();
			mPaths = new ArrayList<Inter>();
			C.showToast(this, "此章节没有课程视频");
			if (c.products != null && c.products.size() > 0) {
				changeToPage(POS_RESOURCE);
			} else {
				C.showToast(this, "此章节没有课程资料");
				return;
			}
		}

		createVideoPages();
		mHandle_Product.sendEmptyMessage(PRODUCT_DATA_READY);
	}

	/**
	 * Builds the tab order once; later calls keep it.
	 */
	void createVideoPages() {
		if (mVideoPages == null) {
			mVideoPages = new ArrayList<Integer>();
			mVideoPages.add(POS_CHAPTER);
			mVideoPages.add(POS_OUTLINE); 
			mVideoPages.add(POS_RESOURCE);
			mVideoPages.add(POS_PATH);
		}
	}

	/**
	 * Hides all four tab titles, then shows those listed in mVideoPages.
	 */
	void showVideoPageTitle() {
		int i;
		TextView tv_chapter = (TextView) findViewById(R.id.directory_title);
		TextView tv_outline = (TextView) findViewById(R.id.outline_title);
		TextView tv_resource = (TextView) findViewById(R.id.resource_title);
		TextView tv_path = (TextView) findViewById(R.id.path_title);
		tv_chapter.setVisibility(View.GONE);
		tv_resource.setVisibility(View.GONE);
		tv_outline.setVisibility(View.GONE);
		tv_path.setVisibility(View.GONE);
		for (i = 0; i < mVideoPages.size(); i++) {
			int pos = mVideoPages.get(i);
			switch (pos) {
			case POS_CHAPTER:
				tv_chapter.setVisibility(View.VISIBLE);
				break;
			case POS_RESOURCE:
				tv_resource.setVisibility(View.VISIBLE);
				break;
			case POS_OUTLINE:
				tv_outline.setVisibility(View.VISIBLE);
				break;
			case POS_PATH:
				tv_path.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Starts the next chapter after the selected one that has a video; nothing happens at the last
	 * chapter or when none is selected. A found index is at least pos + 1, so nextpos > 0 holds
	 * for it.
	 */
	void setNextChapter() throws JSONException, PRODUCTException, IOException {
		int pos = -1;
		for (int i = 0; i < mChapters.size(); i++) {
			Chapter c = mChapters.get(i);
			if (c.selected) {
				pos = i;
				break;
			}
		}
		if (pos < 0 || pos >= mChapters.size() - 1)
			return;
		int nextpos = -1;
		for (int i = pos + 1; i < mChapters.size(); i++) {
			Chapter next = mChapters.get(i);
			if (next.video != null) {
				nextpos = i;
				break;
			}
		}
		if (nextpos > 0)
			selectChapter(nextpos);
	}

	/**
	 * Seeks to the outline entry's playpos in seconds and resumes; e.g. playpos 95 seeks to 95000
	 * ms.
	 */
	void selectOutline(int pos) throws JSONException {
		if (pos < 0 || pos >= mOutlines.size())
			return;
		if (isLoadingView())
			return;
		Outline outline = mOutlines.get(pos);
		vv.pause();// 暂停播放
		playedTime = outline.playpos * 1000;
		vv.seekTo(outline.playpos * 1000); 
		isOnline = true;
		setOutlineSelectState(outline);
		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);

		vv.start();// 开始播放
	}

	void setOutlineSelectState(Outline ot) {
		for (int i = 0; i < mOutlines.size(); i++) {
			Outline t = mOutlines.get(i);
			t.selected = false;
		}
		ot.selected = true;
		mHandle_Product.sendEmptyMessage(OUTLINE_DATA_READY);
	}

	/**
	 * Uses each product's tag as its selected flag, which ResourceAdapter reads to bold the title.
	 */
	void setResourceSelectState(CacheProduct cp) {
		for (int i = 0; i < mResources.size(); i++) {
			CacheProduct t = mResources.get(i);
			t.setTag(false);
		}
		cp.setTag(true);
		mHandle_Product.sendEmptyMessage(RESOURCE_DATA_READY);
	}

	void selectResource(int pos) throws Exception {
		if (pos < 0 || pos >= mResources.size())
			return;
		if (isLoadingView())
			return;
		vv.stopPlayback();
		CacheProduct cp = mResources.get(pos);
		if (!cp.isLocalProduct()) {
			String doctype = cp.getDOCTYPE().trim().toLowerCase();
			doctype = Constant.getDocType(doctype);
			if (doctype.equals("movies")) {
				String docPath = cp.getNetUrl();
				open(docPath, doctype);
			} else {
				download(cp);
			}
		} else {
			String docPath = "file://" + cp.getLocalPath();
			String doctype = cp.getDOCTYPE().trim().toLowerCase();
			doctype = Constant.getDocType(doctype);
			open(docPath, doctype);
		}
	}

	/**
	 * Seeks to the path's playpos in seconds, restarts the progress loop and marks the path
	 * selected.
	 */
	void selectPath(int pos) throws JSONException {
		if (pos < 0 || pos >= mPaths.size())
			return;
		Inter it = mPaths.get(pos);
		vv.pause();
		vv.seekTo(it.playpos * 1000); 
		mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
		isOnline = true;
		vv.start();
		setPathSelectState(pos);
	}

	/**
	 * Written by selectChapter, sometimes on getData's thread, and read by the UI code; adapters
	 * only receive them through setData in mHandle_Product.
	 */
	ArrayList<CacheProduct> mResources = null;
	ArrayList<Outline> mOutlines = null;
	ArrayList<Chapter> mChapters = null;
	ArrayList<Inter> mPaths = null;
	String mChapterTitle = "";

	/**
	 * Runs the slow part on a new thread: resets the page cache, reports empty data when the
	 * subtype has no attributes, builds the chapters, then picks the chapter from this subtype's
	 * saved filter or, when given, the intent's productname, and calls selectChapter.
	 */
	private void getData() {
		new Thread() {
			@Override
			public void run() {
				views = new ArrayList<View>();
				for (int i = 0; i < 4; i++) {
					views.add(null);
				}
				if (mAttrs == null) {
					mHandle_Product.sendEmptyMessage(PRODUCT_DATA_EMPTY);
				} else {
					try {
						mChapters = getChapters();
					} catch (Exception e) {
						e.printStackTrace();
						mHandle_Product.sendEmptyMessage(PRODUCT_DATA_ERROR);
						return;
					}

					String filters = vp.getFilter(mSubtype);
					String ch = "";
					if (filters != null && !filters.equals("")) {
						try {
							JSONArray f = new JSONArray(filters);
							ch = Constant.getChapter(f);// 选择的章节
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(mProductname != null)
					{
						ch = mProductname;
					}
					try {
						selectChapter(ch);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Lists chapters; the selected one gets a play icon and bold title, chapters without a video
	 * are greyed, and videos with read state above 0 get a check mark. setData replaces the list
	 * with a new one filled from data.
	 */
	class ChapterAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Chapter> mData = new ArrayList<Chapter>();
		Chapter holder = null;

		public ChapterAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setData(ArrayList<Chapter> data) {
			this.mData = new ArrayList<Chapter>();
			if (data != null) {
				Constant.arraycopy(data, 0, this.mData, 0, data.size());
			}
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Chapter getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_video_chapter, null);
			}
			convertView.setTag(holder);

			ImageView img = (ImageView) convertView.findViewById(R.id.icon);
			img.setBackgroundColor(0x0000);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(holder.name);
			TextPaint tp = title.getPaint();
			if (holder.selected) {
				tp.setFakeBoldText(true); 
				img.setImageResource(R.drawable.t_play); 
			} else {
				tp.setFakeBoldText(false);
				img.setImageResource(R.drawable.t_wait); 
			}
			if (holder.video == null) {
				title.setTextColor(getResources().getColor(R.color.black_gray)); // 更改字体颜色（非视频）
			} else {
				title.setTextColor(getResources().getColor(R.color.black2)); // 更改字体颜色（视频）
				ImageView imgmore = (ImageView) convertView 
						.findViewById(R.id.more);
				if (holder.video.getReadState() > 0) {//加载过一次后显示对号
					imgmore.setImageResource(R.drawable.mm_btn_check); 
				} else {
					imgmore.setImageResource(R.drawable.mm_submenu_normal);
				}
			}
			return convertView;
		}
	}

	/**
	 * Icon is the drawable named after the document type plus "4", falling back to common4; bold
	 * shows the tag set by setResourceSelectState.
	 */
	class ResourceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<CacheProduct> mData = new ArrayList<CacheProduct>();
		CacheProduct holder = null;

		public ResourceAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setData(ArrayList<CacheProduct> data) {
			this.mData = new ArrayList<CacheProduct>();
			if (data != null) {
				Constant.arraycopy(data, 0, this.mData, 0, data.size());
			}
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public CacheProduct getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_video_chapter,
						null);
			}
			convertView.setTag(holder);

			ImageView img = (ImageView) convertView.findViewById(R.id.icon);
			img.setBackgroundColor(0x0000);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(holder.getProductname());
			TextPaint tp = title.getPaint();
			if (holder.getTag() != null && (Boolean) holder.getTag()) {
				tp.setFakeBoldText(true); // false for
				// not bold,true
				// for bold
			} else {
				tp.setFakeBoldText(false);
			}

			String docType = holder.getDOCTYPE();
			docType = Constant.getDocType(docType);
			String iconname = docType;
			Resources resources = getResources();
			int indentify = resources.getIdentifier(getPackageName()
					+ ":drawable/" + iconname + "4", null, null);
			Bitmap bm = null;

			if (indentify > 0) {
				bm = app.getBitmapFromResid(indentify);
			}
			if (bm == null) {
				bm = app.getBitmapFromResid(R.drawable.common4);
			}

			if (bm != null) {
				img.setImageBitmap(bm);
			}
			return convertView;
		}
	}

	/**
	 * Same row layout as chapters; the selected outline entry gets the play icon and a bold title.
	 */
	class OutlineAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Outline> mData = new ArrayList<Outline>();
		Outline holder = null;

		public OutlineAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setData(ArrayList<Outline> data) {
			this.mData = new ArrayList<Outline>();
			if (data != null) {
				Constant.arraycopy(data, 0, this.mData, 0, data.size());
			}
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Outline getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mData.get(position); // 获取view
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_video_chapter,
						null);
			}
			convertView.setTag(holder);// 设置convertView 的Tag 为holder
			ImageView img = (ImageView) convertView.findViewById(R.id.icon); 
			img.setBackgroundColor(0x0000);
			TextView title = (TextView) convertView.findViewById(R.id.title); // 目录标题
			title.setText(holder.title); 
			TextPaint tp = title.getPaint(); 

			if (holder.selected) {
				tp.setFakeBoldText(true); 
				img.setImageResource(R.drawable.t_play);
			} else {
				tp.setFakeBoldText(false);
				img.setImageResource(R.drawable.t_wait);
			}
			return convertView;
		}
	}

	/**
	 * One footprint icon per path; selected overrides studied, which overrides not studied.
	 */
	class PathHeadAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Inter> mData = new ArrayList<Inter>();
		Inter holder = null;

		public PathHeadAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setData(ArrayList<Inter> data) {
			this.mData = new ArrayList<Inter>();
			if (data != null) {
				Constant.arraycopy(data, 0, this.mData, 0, data.size());
			}
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0; 
		}

		@Override
		public Inter getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mData.get(position);
			if (convertView == null) {
				int layout = R.layout.item_video_path_progress; 
				convertView = mInflater.inflate(layout, null);
			}
			convertView.setTag(holder);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.bn_path_study);
			img.setBackgroundColor(0x0000);

			if (holder.study) { 
				img.setImageResource(R.drawable.foot_study); 
			} else {
				img.setImageResource(R.drawable.foot20); 
			}
			if (holder.selected) { 
				img.setImageResource(R.drawable.foot_selected); 
			}

			return convertView;
		}
	}

	/**
	 * Maps the swiped pager index to a page number through mVideoPages.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			if (mVideoPages != null) {
				int pos = mVideoPages.get(arg0);
				changeToPage(pos);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Swiping the path pager selects the same path in the strip.
	 */
	public class PathOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			changeToPath(arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Pages come from getPageView's cache by page number; setData also resets that cache, so pages
	 * are rebuilt after each data refresh.
	 */
	class VideoPageAdapter extends PagerAdapter {
		
		ArrayList<Integer> mData = new ArrayList<Integer>();

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void setData(ArrayList<Integer> data) {
			this.mData = new ArrayList<Integer>(); 
			views = new ArrayList<View>();
			for (int i = 0; i < 4; i++) {
				views.add(null);
			}
			if (data != null) {
				Constant.arraycopy(data, 0, this.mData, 0, data.size());
			}
		}

		@Override
		public int getCount() {
			return this.mData.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			int pos = this.mData.get(position);
			View v = getPageView(pos);
			((ViewPager) container).removeView(v);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			int pos = this.mData.get(position);
			View v = getPageView(pos);
			((ViewPager) container).addView(v);
			return v;
		}
	}

	/**
	 * Builds each path page fresh through getPathView; a JSON error leaves the page null.
	 */
	class PathPageAdapter extends PagerAdapter {
		ArrayList<Inter> mData = new ArrayList<Inter>();

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void setData(ArrayList<Inter> data) {
			this.mData = new ArrayList<Inter>();
			if (data != null) {
				Constant.arraycopy(data, 0, this.mData, 0, data.size());
			}
		}

		@Override
		public int getCount() {
			return this.mData == null ? 0 : this.mData.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			try {
				View v = (View) object;
				((ViewPager) container).removeView(v);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View v = null;
			try {
				v = getPathView(position);
				((ViewPager) container).addView(v);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}

	}

	/**
	 * Note list backed by the activity's mData, which the 2301 message replaces. Each ViewHolder
	 * keeps its note and is given the row's title and info views on every getView.
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public ViewHolder getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private LayoutInflater mInflater;
		ViewHolder holder = null;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.news_list_item, null); // 因为一个item利用widget来显示，把要显示的内容放在实例对象里(因为item里面是widget)
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder); // 保存数据
			} else {
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
			}
			Note note = holder.note;
			holder.title.setText(note.getTitle()); // 显示数据，具体显示到某个widget
			holder.info.setText(note.getIntroduce());

			return convertView;
		}// end getView
	}

	/**
	 * Row holder for notes; the note is set by getNote and the views by MyAdapter.getView.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {  // 可序列化
		private static final long serialVersionUID = 1L;
		public TextView info;
		public TextView title;
		public Note note = null;
	}

	/**
	 * Null until the first 2301 message, so MyAdapter shows no rows before then.
	 */
	ArrayList<ViewHolder> mData = null;

	/**
	 * 课程目录表
	 */
	class Chapter {
		/**
		 * name is the product name, products the resources shown in the resources tab, and video
		 * the product opened for this chapter, exams included.
		 */
		String name;
		ArrayList<CacheProduct> products;
		CacheProduct video;
		boolean selected = false;
	}

	/**
	 * 课程大纲表
	 */
	class Outline {
		/**
		 * playpos is in seconds; selected draws the entry bold with the play icon.
		 */
		String title;
		int playpos = 0;
		boolean selected = false;
	}
	
	/**
	 * 课程练习表
	 */
	class Inter {
		/**
		 * type 1 is a tip, 2 a question and 3 a choice (see getPathView); playpos is in seconds;
		 * score over grade is the study ratio; study means a saved answer exists; v is the page
		 * built for it.
		 */
		int id;
		int type = 1;
		int playpos = 0;
		String chapter;
		int productid;
		String supertype;
		String subtype;
		String content;
		int score = 0;
		int grade = 0;
		boolean study = false;
		boolean selected = false;
		CacheProduct cp = null;
		View v = null;
	}

}
