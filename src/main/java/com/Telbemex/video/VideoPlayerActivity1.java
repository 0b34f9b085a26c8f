/*
 * Plays one video or audio resource in a forced-landscape Activity, with popup windows laid over a
 * VideoView for the bottom control bar, the top title bar, the episode list, the index list and
 * the notes list. onCreate inflates the popups and wires the listeners. onPostCreate looks up a
 * PlayInfo for the URL and loads either a plain attachment or a product with its same-type
 * playlist, index entries and notes. The prepared listener sizes the picture, restores the saved
 * position and starts playback. One Handler drives a 500 ms progress refresh loop and the 5 s
 * auto-hide of the controls, and it also receives the note-loading result from a background
 * thread. The position in seconds is saved under the URL's last path segment on back, pause, error
 * and destroy, and cleared on completion, which then moves on to the next playlist entry.
 */
package com.Telbemex.video;

import android.app.Activity;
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Note;
import com.Telbemex.data.PlayIndex;
import com.Telbemex.data.PlayInfo;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.admob.android.ads.AdView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;

public class VideoPlayerActivity1 extends Activity {
	/**
	 * Handler code that refreshes the seek bar and then reposts itself after 500 ms, so one
	 * message keeps a refresh loop running until the code is removed from the queue.
	 */
	private static final int PROGRESS_CHANGED = 0;

	/**
	 * Handler code that collapses the control popups; it is always posted with the TIME delay so
	 * the controls vanish 5 s after the last interaction.
	 */
	private static final int HIDE_CONTROLER = 1;

	private static final String TAG = "VideoPlayerActivity";

	/**
	 * Mode for setVideoScale that fits the video to the whole screen and sets the window
	 * full-screen flag.
	 */
	private static final int SCREEN_FULL = 0;

	/**
	 * Mode for setVideoScale that fits the video into the screen minus a 25 px strip and clears
	 * the full-screen flag.
	 */
	private static final int SCREEN_DEFAULT = 1;

	/**
	 * Static, so every instance shares it; it is filled by setPlayList, onPostCreate and
	 * setPlayListPopup, and it is cleared and nulled in onDestroy.
	 */
	public static ArrayList<PlayInfo> playList = null;

	public static ArrayList<PlayIndex> playIndex = null;

	/**
	 * PlayInfo of the item now playing; it stays null when the URL has no PlayInfo record, and
	 * that is the plain attachment path in onPostCreate.
	 */
	private static PlayInfo product = null;

	/**
	 * Auto-hide delay in milliseconds for the HIDE_CONTROLER message.
	 */
	private static final int TIME = 5000;

	private static boolean backFromAD = false;

	private static int screenWidth = 0;

	private static int screenHeight = 0;

	/**
	 * One-shot progress refresh that, unlike PROGRESS_CHANGED, does not repost itself; it is used
	 * after pause and after a step seek.
	 */
	private final static int PROGRESS_SHOW = 2;

	/**
	 * Height of the top title popup; getScreenSize sets it to 100 and LIST_HEIGHT subtracts it.
	 */
	private static int extralHeight = 0;

	private AdView adView;

	public CustomProgressDialog pd;

	protected float scollBright;

	private float scollY;

	/**
	 * When true, showProgress draws the buffer percentage as the seek bar's secondary progress;
	 * otherwise the secondary progress is zeroed.
	 */
	private boolean isOnline = false;

	private boolean isChangedVideo = false;
	private final char FLING_CLICK = 0x00;

	private final char FLING_LEFT = 0x01;

	private final char FLING_RIGHT = 0x02;

	private char flingState = FLING_CLICK;

	private int flingX = 0;

	private Uri videoListUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	private boolean floatViewAdded = false;
	private VideoView vv = null;
	private SeekBar seekBar = null;
	private TextView durationTextView = null;
	private TextView playedTextView = null;

	private GestureDetector mGestureDetector = null;
	private AudioManager mAudioManager = null;
	private int maxVolume = 0, currentVolume = 0;

	private ImageButton bnPlay = null, bnVolume = null, bnMore;

	private Button bnVideos = null;

	private Button bnOutline = null;

	private Button backButton = null;

	/**
	 * Root of the inflated video_controler layout; it holds the play, outline and volume buttons,
	 * the seek bar and the duration text, and it is shown in the controler popup.
	 */
	private View controlView = null;

	private PopupWindow controler = null;
	private SoundView mSoundView = null;
	private PopupWindow mSoundWindow = null;
	private View mPlayListView = null;
	private PopupWindow mPlayListWindow = null;
	private View mIndexView = null;
	private PopupWindow mIndexWindow = null;
	/**
	 * Adapter over mData for the notes popup; it is notified on the main thread when message 2301
	 * arrives.
	 */
	private MyAdapter mNoteAdapter = null;
	private ListView mNoteView = null;
	private PopupWindow mNoteWindow = null;
	private ArrayList<Note> mNotes = null;

	private View extralView = null;
	private PopupWindow extralWindow = null;

	private View splashView = null;
	private PopupWindow splash = null;
	private View welcomeView = null;
	private PopupWindow welcome = null;
	private ControlView indView = null;
	/**
	 * WindowManager that hosts mFloatLayout as a separate overlay window, outside the popups.
	 */
	private WindowManager mIndWindow = null;
	/**
	 * Starts true so that onPrepared shows the controller for the first video.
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
	 * mUri is what the VideoView plays; mUrl is the string whose last path segment keys the saved
	 * position in ViewerPreferences.
	 */
	private Uri mUri = null;
	private String mFilter = null;
	/**
	 * Intent extra "type"; when no PlayInfo exists, a negative value picks the attachment title
	 * and any other value picks the replay title.
	 */
	private int mType = -1;
	private String mUrl = null;

	/**
	 * Holds seconds for the restored position and for the index seek, but in onPause it briefly
	 * holds milliseconds before being divided.
	 */
	private int playedTime = 0;
	private ControlView mFloatLayout = null;

	public VideoPlayerActivity1() {
	}

	/**
	 * Main-thread handler that serialises every UI update; codes 2301 and 2303 come from the
	 * getNote thread, and both restart the progress loop whether or not notes were found.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				showProgress();
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;
			case HIDE_CONTROLER:
				hideController();
				break;
			case PROGRESS_SHOW:
				showProgress();
				break;
			case 2301: // notes loaded
				if (mNoteAdapter != null) {
					mNoteAdapter.notifyDataSetChanged();
				}
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;
			case 2303: // no notes available
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_main);
		Log.d("OnCreate", getIntent().toString());
		// Runs when the main queue first goes idle after onCreate, once vv can anchor popups; it
		// shows the control bar at the bottom and the title bar at the top, then arms the
		// auto-hide; returning false removes it after one run.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				if (controler != null && vv.isShown()) {
					controler.showAtLocation(vv, Gravity.BOTTOM, 0, 0);
					controler.update(0, 0, screenWidth, controlHeight);
				}

				if (extralWindow != null && vv.isShown()) {
					extralWindow.showAtLocation(vv, Gravity.TOP, 0, 0);

					extralWindow.update(0, 0, screenWidth, extralHeight);
				}
				myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);

				return false;
			}
		});

		LayoutInflater inflater = getLayoutInflater();
		controlView = inflater.inflate(R.layout.video_controler, null);
		controler = new PopupWindow(controlView);
		durationTextView = (TextView) controlView.findViewById(R.id.duration);
		// Looked up in the activity's content view, unlike the other controls, which come from the
		// popup layouts.
		playedTextView = (TextView) findViewById(R.id.has_played);
		mSoundView = new SoundView(VideoPlayerActivity1.this);
		// While the sound view changes volume, the pending hide is cancelled and re-armed
		// afterwards, so the controls stay up for 5 s after the last change.
		mSoundView
				.setOnVolumeChangeListener(new SoundView.OnVolumeChangedListener() {
					public void setYourVolume(int index) {
						cancelDelayHide();
						updateVolume(index);
						hideControllerDelay();
					}
				});
		mSoundWindow = new PopupWindow(mSoundView);
		extralView = inflater.inflate(R.layout.video_extral, null);
		extralWindow = new PopupWindow(extralView);

		View mview = inflater.inflate(R.layout.note_list, null);
		mNoteView = (ListView) mview.findViewById(R.id.listview);
		mNoteWindow = new PopupWindow(mview);

		mNoteAdapter = new MyAdapter(this);
		mNoteView.setAdapter(mNoteAdapter);

		// Static index of the current item in playList; -1 means not found, and onCompletion
		// recomputes it.
		position = -1;
		backButton = (Button) extralView.findViewById(R.id.btnBack);
		// Saves the position in whole seconds under the URL's last segment, for example
		// ".../media/a.mp4" becomes "a.mp4", before closing the screen.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pos = vv.getCurrentPosition() / 1000;

				String resouceurl = mUrl.substring(mUrl.lastIndexOf("/") + 1);
				ViewerPreferences prefs = new ViewerPreferences(VideoPlayerActivity1.this);
				prefs.addRecent(resouceurl, pos);

				finish();
			}
		});
		bnPlay = (ImageButton) controlView.findViewById(R.id.btnPlay);
		bnOutline = (Button) controlView.findViewById(R.id.btnOutline);
		bnVolume = (ImageButton) controlView.findViewById(R.id.btnVolume);
		bnMore = (ImageButton) extralView.findViewById(R.id.btnMore);
		bnVideos = (Button) extralView.findViewById(R.id.btnVideos);
		vv = (VideoView) findViewById(R.id.vv);
		// On a playback error the position is saved and a modal dialog is shown; returning false
		// lets MediaPlayer go on to call the completion listener, which clears that saved position
		// and advances or finishes.
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				int pos = vv.getCurrentPosition() / 1000;

				String resouceurl = mUrl.substring(mUrl.lastIndexOf("/") + 1);
				ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity1.this);
				v.addRecent(resouceurl, pos);

				vv.stopPlayback();
				isOnline = false;
				new AlertDialog.Builder(VideoPlayerActivity1.this).setTitle("错误").setMessage("无法播放指定格式").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								vv.stopPlayback();
							}
						}).setCancelable(false).show();

				return false;
			}
		});

		// The URL comes from the intent data, and the filter and type extras are read here; a null
		// URI closes the activity before any listener below is attached.
		mUri = getIntent().getData();
		mUrl = WebUtils.getUrl(mUri);
		mFilter = getIntent().getStringExtra("filter");
		mType = getIntent().getIntExtra("type", -1);
		if (mUri == null) {
			Toast.makeText(this, "产品的url信息有误，无法打开 ", 0).show();
			finish();
			return;
		}
		// When the video reports a new size, it is refitted in the windowed mode.
		vv.setMySizeChangeLinstener(new VideoView.MySizeChangeLinstener() {

			public void doMyThings() {
				setVideoScale(SCREEN_DEFAULT);

			}
		});
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Opens the more-menu activity with request and result code 1092; its "rtn" extra is
		// handled in onActivityResult.
		bnMore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("rtnCode", 1092);
				i.putExtra("url", mUrl);
				i.setClass(VideoPlayerActivity1.this, VideoMoreMenuActivity.class);
				startActivityForResult(i, 1092);
			}
		});
		bnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPaused) {
					setVideoPlay();
				} else {
					setVideoPause();
				}
			}
		});

		// Whether or not the index popup is already showing, it ends up 15 px from the right edge
		// at LIST_WIDTH x LIST_HEIGHT; only hideController shrinks it, and nothing happens while
		// mIndexWindow is null.
		bnOutline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIndexWindow != null) {
					cancelDelayHide();
					if (mIndexWindow.isShowing()) {
						mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					} else {
						mIndexWindow
								.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
						mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					}
					isIndexShow = !isIndexShow;
					hideControllerDelay();
				}

			}
		});
		// Same placement as the outline button, for the playlist popup; it does nothing while no
		// playlist popup has been built.
		bnVideos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPlayListWindow != null) {
					cancelDelayHide();
					if (mPlayListWindow.isShowing()) {
						mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					} else {
						mPlayListWindow.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15,
								0);
						mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					}
					isPlayListShow = !isPlayListShow;
					hideControllerDelay();
				}
			}
		});
		// The seek bar's max is the duration in milliseconds, so progress is passed straight to
		// seekTo.
		seekBar = (SeekBar) controlView.findViewById(R.id.seekbar);
		seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean fromUser) {
						// A user drag shows the loading dialog and seeks; the dialog is dismissed
						// by hideSplash when a later non-user progress update arrives while the
						// video is playing.
						if (fromUser) {
							if (pd == null) {
								pd = CustomProgressDialog
										.createDialog(VideoPlayerActivity1.this);
								pd.show();
							}

							vv.seekTo(progress);
							myHandler.sendEmptyMessage(VideoPlayerActivity1.this.PROGRESS_CHANGED);
							Log
									.v(TAG, "progress changed at " + progress
											+ " fromuser " + fromUser);
						} else {
							if (vv.isPlaying()) {
								hideSplash();
							}
						}
					}

					// Holding the thumb cancels the auto-hide, and releasing it re-arms the 5 s
					// timer.
					public void onStartTrackingTouch(SeekBar bar) {
						Log.v(TAG, "start track touch");
						myHandler
								.removeMessages(VideoPlayerActivity1.HIDE_CONTROLER);
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						Log.v(TAG, "stop track touch");
						myHandler
								.sendEmptyMessageDelayed(
										VideoPlayerActivity1.HIDE_CONTROLER,
										TIME);
					}
				});
		// Screen size must be known before popups are placed and before setVideoScale runs in
		// onPrepared.
		getScreenSize();
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					private int scollVolume;

					// Double tap stops the progress loop and toggles play or pause; setVideoPlay
					// restarts the loop after 500 ms.
					public boolean onDoubleTap(MotionEvent e) {
						myHandler.removeMessages(PROGRESS_CHANGED);
						cancelDelayHide();
						if (isPaused) {
							setVideoPlay();
						} else {
							setVideoPause();
						}
						return true;
					}

					// Single tap toggles the controls, and showing them arms the auto-hide.
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (!isControllerShow) {
							showController();
							hideControllerDelay();
						} else {
							cancelDelayHide();
							hideController();
						}
						return true;
					}
				});
		// Fires once the source is ready; it fits the picture full-screen, shows the controls,
		// closes the splash and the loading dialog, and fills in the duration.
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				setVideoScale(SCREEN_FULL);
				isFullScreen = true;
				if (isControllerShow) {
					showController();
					
				}
				hideSplash();
				int i = vv.getDuration();

				Log.d("onCompletion", "" + i);

				seekBar.setMax(i);
				// Duration in ms is turned into h:m:s; for 3 725 000 ms that gives 3725 s, minute
				// 62, hour 1, second 5, minute 62 % 60 = 2, so "01:02:05".
				i /= 1000;
				int minute = i / 60;
				int hour = minute / 60;
				int second = i % 60;
				minute %= 60;
				durationTextView.setText(String.format("%02d:%02d:%02d",
						new Object[] { hour, minute, second }));

				String resourceurl = mUrl.substring(mUrl.lastIndexOf("/") + 1);
				ViewerPreferences v = new ViewerPreferences(
						VideoPlayerActivity1.this);
				// The saved position is in seconds and is 0 when none is stored; a positive value
				// seeks first, and playback starts only in the seek-complete callback.
				playedTime = v.getRecent(resourceurl);
				if (playedTime > 0) {
					mp
							.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
								public void onSeekComplete(
										MediaPlayer player) {
									player.start();

									isOnline = true;
									isPaused = false;
									bnPlay
											.setImageResource(R.drawable.pause);
									hideControllerDelay();
									myHandler
											.sendEmptyMessage(VideoPlayerActivity1.PROGRESS_CHANGED);

								}
							});
					vv.seekTo(playedTime * 1000);

					Log.v(TAG, "seek to " + playedTime);
				} else {
					vv.start();

					bnPlay.setImageResource(R.drawable.pause);
					hideControllerDelay();
					myHandler
							.sendEmptyMessage(VideoPlayerActivity1.this.PROGRESS_CHANGED);
				}
			}
		});

		// When a track ends, it looks up the current product's index in playList by URL and plays
		// the next one; at the last entry, or when the current one is not found, it finishes. With
		// 3 entries and current index 1, it plays index 2; from index 2, position 3 equals n and
		// the activity closes.
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {

				// The video played to its end, so its saved position is cleared and the next
				// opening starts from the beginning.
				String resouceurl = mUrl.substring(mUrl.lastIndexOf("/") + 1);
				ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity1.this);
				v.clearRecent(resouceurl);

				vv.stopPlayback();

				int n = playList.size();
				isOnline = false;
				position = -1;
				for (int i = 0; i < n; i++) {
					PlayInfo pi = playList.get(i);
					if (pi.getUrl().equals(product.getUrl())) {
						position = i;
						break;
					}
				}

				if (position != -1) {
					position += 1;
					if (position < n) {

						product = playList.get(position);
						if (product == null) {
							finish();
							return;
						}
						if (pd == null) {
							pd = CustomProgressDialog
									.createDialog(VideoPlayerActivity1.this);
							pd.show();
						}
						vv.stopPlayback();
						try {

							String url = product.getUrl();
							playIndex = product.getPlayIndexes();
							mUrl = WebUtils.getUrl(url);
							// The playable URI is resolved through CacheProduct and the
							// application object, then the playlist, index and notes popups are
							// rebuilt for the new product.
							CacheProduct cp = CacheProduct.getCacheProduct(
									VideoPlayerActivity1.this, mUrl);
							AndbookApp app = (AndbookApp) getApplicationContext();
							mUri = Uri.parse(app.getResourceUrl(cp));
							setPlayListPopup(product);
							setIndexPopup(product);
							// show note
							getNote();
							bnMore.setVisibility(View.VISIBLE);
							vv.setVideoURI(mUri);
							isOnline = product.isOnline();
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getApplicationContext(), "文档无法打开",
									0).show();

							if (pd != null) {
								pd.dismiss();
								pd = null;
							}
						}
						// Buttons with nothing to show are removed from the layout.
						if (playList == null || playList.size() == 0) {
							bnVideos.setVisibility(View.GONE);
						}

						if (playIndex == null || playIndex.size() == 0) {
							bnOutline.setVisibility(View.GONE);
						}
						return;
					}
				}
				VideoPlayerActivity1.this.finish();
			}
		});

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
		// With no PlayInfo for this URL, the resource is played as a standalone attachment with
		// empty lists and hidden list buttons.
		product = PlayInfo.getPlayInfo(this, mUrl);
		if (product == null) {
			playList = new ArrayList<PlayInfo>();
			playIndex = new ArrayList<PlayIndex>();
			vv.stopPlayback();

			try {
				mUrl = mUri.toString();
				vv.setVideoURI(mUri);
				isOnline = true;
				bnPlay.setImageResource(R.drawable.pause);
				if (mType < 0) {
					if (isSound()) {
						setWindowTitle("播放音频附件");
					} else {
						setWindowTitle("播放视频附件");
					}
				} else {
					setWindowTitle("直播回放");
				}

				// 4 is View.INVISIBLE.
				bnMore.setVisibility(4);
				bnVideos.setVisibility(View.INVISIBLE);

				bnOutline.setVisibility(View.INVISIBLE);

			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), "文档无法打开", 0).show();

				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			}

		} else {
			// A known product brings its same-type playlist and index entries and enables all
			// three buttons.
			playList = product.getSametypePlayInfos();
			playIndex = product.getPlayIndexes();

			vv.stopPlayback();
			try {
				mUrl = mUri.toString();

				vv.setVideoURI(mUri);

				isOnline = true;

				bnPlay.setImageResource(R.drawable.pause);

				setWindowTitle(product.getTitle());
				setPlayListPopup(product);
				setIndexPopup(product);

				getNote();
				
				bnMore.setVisibility(View.VISIBLE);

				bnVideos.setVisibility(View.VISIBLE);

				bnOutline.setVisibility(View.VISIBLE);

			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), "文档无法打开", 0).show();

				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			}

		}
		// GONE overrides the visibility set above whenever a list is empty or null, so empty lists
		// never leave a dead button.
		if (playList == null || playList.size() == 0) {
			bnVideos.setVisibility(View.GONE);
		}

		if (playIndex == null || playIndex.size() == 0) {
			bnOutline.setVisibility(View.GONE);
		}
		// Adds the zero-size indicator overlay here so that later show and hide calls only need
		// updateViewLayout.
		createIndView();
	}

	@Override
	public void onBackPressed() {
		int pos = vv.getCurrentPosition() / 1000;
		String resouceurl = mUrl.substring(mUrl.lastIndexOf("/") + 1);
		ViewerPreferences v = new ViewerPreferences(this);
		v.addRecent(resouceurl, pos);

		vv.stopPlayback();
		finish();

	}

	/**
	 * Adds mFloatLayout as a non-focusable TYPE_PHONE overlay of size 0 x 0, so it takes no room
	 * until showIndView enlarges it.
	 */
	private void createIndView() {
		// 获取WindowManager
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		mIndWindow = (WindowManager) getApplication().getSystemService(
				getApplication().WINDOW_SERVICE);
		Log.i(TAG, "mWindowManager--->" + mIndWindow);
		// 设置LayoutParams相关参数
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		// 设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 调整悬浮窗显示的停靠位置为居中
		wmParams.gravity = Gravity.CENTER;
		// 设置x、y初始值，相对于gravity
		wmParams.x = 0;
		wmParams.y = 0;
		// 设置悬浮窗口长宽数据
		wmParams.width = 0;
		wmParams.height = 0;
		// 添加悬浮窗口
		mFloatLayout = new ControlView(this);
		mIndWindow.addView(mFloatLayout, wmParams);

	}

	/**
	 * Resizes the overlay to wrap its content, centred on screen, and makes it visible; it is
	 * called before each volume, brightness or seek indication.
	 */
	private void showIndView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// 设置window type
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		// 设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 调整悬浮窗显示的停靠位置为居中
		wmParams.gravity = Gravity.CENTER;
		// 设置x、y初始值，相对于gravity
		wmParams.x = 0;
		wmParams.y = 0;
		// 设置悬浮窗口长宽数据
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mIndWindow.updateViewLayout(mFloatLayout, wmParams);
		mFloatLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shrinks the overlay back to 0 x 0 and hides it; hideController calls it, so the indicator
	 * disappears with the controls.
	 */
	private void hideIndView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// 设置window type
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		// 设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 调整悬浮窗显示的停靠位置为左侧置顶
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		// 设置悬浮窗口长宽数据
		wmParams.width = 0;
		wmParams.height = 0;
		mIndWindow.updateViewLayout(mFloatLayout, wmParams);
		mFloatLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Removes the overlay window; onDestroy calls it first, before the popups are dismissed.
	 */
	public void removeIndView() {
		if (mFloatLayout != null) {
			mIndWindow.removeView(mFloatLayout);
		}
	}

	/**
	 * Steps the position by p seconds and clamps it to [0, duration]. From 10 000 ms, p = -15
	 * gives -5000, which clamps to 0; with a 20 000 ms video, p = 30 gives 40 000, which clamps to
	 * 20 000. The overlay shows the step as rewind or fast-forward.
	 */
	public void setVieoProgress(int p) {
		int progress = vv.getCurrentPosition();
		showIndView();
		if (p < 0) {// "<<"
			progress = progress + p * 1000;
			if (progress < 0)
				progress = 0;

			mFloatLayout.setRew(progress);
		} else {// ">>"
			progress = progress + p * 1000;
			int max = vv.getDuration();

			if (progress > max)
				progress = max;
			mFloatLayout.setFF(progress);

		}

		vv.seekTo(progress);
		myHandler.sendEmptyMessage(PROGRESS_SHOW);

	}

	/**
	 * Pausing covers the video with the splash overlay, which also dismisses the loading dialog;
	 * touching the splash calls setVideoPlay.
	 */
	public void setVideoPause() {
		showSplash();
		vv.pause();
		bnPlay.setImageResource(R.drawable.play);
		myHandler.sendEmptyMessage(PROGRESS_SHOW);
		isPaused = true;
	}

	/**
	 * Resumes playback and restarts both the progress loop and the auto-hide timer.
	 */
	public void setVideoPlay() {

		vv.start();
		bnPlay.setImageResource(R.drawable.pause);
		hideControllerDelay();
		myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
		isPaused = false;
	}

	/**
	 * Clamps the requested level to [0, maxVolume], so with maxVolume 15 a request of 20 sets 15;
	 * the overlay shows it, and updateVolume applies it.
	 */
	public void setVolume(int volume) {
		currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		currentVolume = volume;
		if (currentVolume > maxVolume)
			currentVolume = maxVolume;

		if (currentVolume < 0)
			currentVolume = 0;
		showIndView();
		mFloatLayout.setVolume(currentVolume);
		updateVolume(currentVolume);
	}

	/**
	 * Window brightness is clamped to [0.2, 1.0], so 0.05 becomes 0.2 and 1.3 becomes 1.0; the
	 * overlay shows the applied value.
	 */
	public void setBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		if (lp.screenBrightness > 1.0f) {
			lp.screenBrightness = 1.0f;
		} else if (lp.screenBrightness < 0.2f)
			lp.screenBrightness = 0.2f;
		getWindow().setAttributes(lp);
		showIndView();
		mFloatLayout.setBright(lp.screenBrightness);
	}

	/**
	 * Treats the URL as audio only when its suffix, trimmed and lower-cased, is "mp3" or "wav"; a
	 * null or blank suffix counts as video.
	 */
	private boolean isSound() {
		String suffix = WebUtils.getSuffix(mUrl);
		if (suffix == null || suffix.trim().length() <= 0) {
			return false;
		}
		if (suffix.trim().toLowerCase().equals("mp3")
				|| suffix.trim().toLowerCase().equals("wav")) {
			return true;
		}
		return false;

	}

	/**
	 * The scale mode is chosen from isFullScreen before the flag is flipped, and the controls are
	 * re-laid when they are visible.
	 */
	private void setScreen() {
		if (isFullScreen) {
			setVideoScale(SCREEN_FULL);
		} else {
			setVideoScale(SCREEN_DEFAULT);
		}
		isFullScreen = !isFullScreen;
		Log.d(TAG, "onDoubleTap");
		if (isControllerShow)
			showController();
	}

	/**
	 * Handles the more-menu reply only when both codes are 1092 and data is present. rtn 1 to 3
	 * open the playlist, index or notes popup, 4 toggles the favourite flag on the product, and 5
	 * adds a like for mUrl unless the user has already liked it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1092
				&& resultCode == 1092
				&& data != null) {
			int rtn = data.getIntExtra("rtn", 0);
			switch (rtn) {
			case 1: // 播放列表
				if (mPlayListWindow != null) {
					cancelDelayHide();
					if (mPlayListWindow.isShowing()) {
						mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					} else {
						mPlayListWindow.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15,
								0);
						mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					}
					isPlayListShow = !isPlayListShow;
					hideControllerDelay();
				}
				break;
			case 2: // 索引列表
				if (mIndexWindow != null) {
					cancelDelayHide();
					if (mIndexWindow.isShowing()) {
						mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					} else {
						mIndexWindow
								.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
						mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					}
					isIndexShow = !isIndexShow;
					hideControllerDelay();
				}
				break;
			case 3: // 笔记
				if (mNoteWindow != null) {
					cancelDelayHide();
					isNoteShow = isNoteShow ? false : true;
					if (mNoteWindow.isShowing()) {
						mNoteWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					} else {
						mNoteWindow.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
						mNoteWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
					}
					hideControllerDelay();
				}
				break;
			case 4: // 收藏
				if (product.isFavorite()) {
					product.unfavorite();
					Toast.makeText(this, "取消成功", 0).show();
				} else {
					product.favorite();
					Toast.makeText(this, "收藏成功", 0).show();
				}
				break;
			case 5: // 赞
				AndbookApp app = (AndbookApp) getApplicationContext();
				User andUser = app.getUser_2();
				if (andUser != null) {
					try {
						boolean isUp = andUser.isUp(mUrl);
						if (isUp) {
							C.showToast(getApplicationContext(), "已经赞过");
						} else {
							andUser.addUp(this, mUrl);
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
	 * Secondary progress scales the buffer percentage to the seek bar range; with max 600 000 and
	 * 40 % buffered, it is 600 000 * 40 / 100 = 240 000. Multiplying before dividing keeps the
	 * integer result exact.
	 */
	private void showProgress() {
		int i = vv.getCurrentPosition();

		seekBar.setProgress(i);
		if (isOnline) {
			int j = vv.getBufferPercentage();
			seekBar.setSecondaryProgress(seekBar.getMax() * j / 100);
		} else {
			seekBar.setSecondaryProgress(0);
		}

		int seconds = i;
		seconds /= 1000;
		int minute = seconds / 60;
		int hour = minute / 60;
		int second = seconds % 60;
		minute %= 60;
		playedTextView.setText(String.format("%02d:%02d:%02d", new Object[] {
				hour, minute, second }));

	}

	/**
	 * All touches on the activity go to the gesture detector, which turns them into the tap and
	 * double-tap actions.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = mGestureDetector.onTouchEvent(event);
		return result;
	}

	/**
	 * After a rotation or size change the screen size is read again, and visible controls are
	 * hidden and re-shown at the new width with a fresh hide timer.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		getScreenSize();
		if (isControllerShow) {
			cancelDelayHide();
			hideController();
			showController();
			hideControllerDelay();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Saves the position in seconds and leaves the player paused with the play icon shown, so
	 * onResume can restart it.
	 */
	protected void onPause() {
		playedTime = vv.getCurrentPosition();

		int pos = playedTime / 1000;

		String resouceurl = mUrl.substring(mUrl.lastIndexOf("/") + 1);
		ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity1.this);
		v.addRecent(resouceurl, pos);

		vv.pause();
		bnPlay.setImageResource(R.drawable.play);
		myHandler.sendEmptyMessage(PROGRESS_SHOW);
		isPaused = true;
		super.onPause();
	}

	/**
	 * Shows the loading dialog and resumes playback, then forces landscape if another orientation
	 * was requested.
	 */
	protected void onResume() {
		if (pd == null) {
			pd = CustomProgressDialog
					.createDialog(VideoPlayerActivity1.this);
			pd.show();
		}
		setVideoPlay();
		Log.d("REQUEST", "NEW AD !");

		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onResume();
	}

	/**
	 * Tears down in order: the overlay, every popup, the pending handler messages, then the saved
	 * position, the player and the static lists.
	 */
	protected void onDestroy() {
		removeIndView();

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
		myHandler.removeMessages(PROGRESS_CHANGED);
		myHandler.removeMessages(HIDE_CONTROLER);
		// The position is saved only while playing and only when it is past 0 s: to the product
		// through updatePlaypos, or otherwise to ViewerPreferences under the URL's last segment.
		if (vv.isPlaying()) {
			if (product != null) {

				int pos = vv.getCurrentPosition() / 1000;

				if (pos > 0) {
					product.updatePlaypos(pos);
				}
			} else {
				int pos = vv.getCurrentPosition() / 1000;
				if (pos > 0) {
					String resouceurl = mUrl.substring(mUrl.lastIndexOf("/") + 1);
					ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity1.this);
					v.addRecent(resouceurl, pos);
				}
			}
			vv.stopPlayback();
		}

		// The lists are static, so clearing and nulling them here also empties them for any other
		// instance.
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

		super.onDestroy();

	}

	/**
	 * Height of the bottom control popup; getScreenSize sets it to 100.
	 */
	private static int controlHeight = 0;
	/**
	 * Defaults are replaced by getScreenSize: on a 1280 x 720 screen the width becomes 640 and the
	 * height 720 - 100 - 100 = 520.
	 */
	public static int LIST_WIDTH = 300;
	public static int LIST_HEIGHT = 200;

	/**
	 * Reads the current display size and derives the popup heights and the list popup size from
	 * it; onCreate and onConfigurationChanged call it.
	 */
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		controlHeight = 100;
		extralHeight = 100;
		LIST_WIDTH = screenWidth / 2;
		LIST_HEIGHT = screenHeight - controlHeight - extralHeight;

	}

	/**
	 * Collapses the popups by resizing them to zero rather than dismissing them, so showController
	 * can bring the control bars back with update alone. It also resets the matching show flags
	 * and hides the indicator overlay.
	 */
	private void hideController() {
		if (controler.isShowing()) {
			controler.update(0, 0, screenWidth, 0);
			extralWindow.update(0, 0, screenWidth, 0);
			extralWindow.getContentView().setVisibility(View.INVISIBLE);
			isControllerShow = false;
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
	 * Each call posts its own delayed hide message; cancelDelayHide removes all of them together.
	 */
	private void hideControllerDelay() {
		myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}

	/**
	 * The title bar sits at y = 0 in full screen and at y = 25 otherwise, matching the 25 px that
	 * SCREEN_DEFAULT leaves at the top.
	 */
	private void showController() {
		controler.update(0, 0, screenWidth, controlHeight);

		if (isFullScreen){
			extralWindow.update(0, 0, screenWidth, extralHeight);
		}else{
			extralWindow.update(0, 25, screenWidth, extralHeight);
		}
		View v = extralWindow.getContentView();
		v.setVisibility(View.VISIBLE);
		isControllerShow = true;
	}

	// 获取笔记
	private void getNote() {
		new Thread() {
			public void run() {
				if (product == null) {
					myHandler
							.sendEmptyMessage(2303);
					return;
				}
				if (product.product == null) {
					myHandler
							.sendEmptyMessage(2303);
					return;
				}
				String productid = String.valueOf(product.product.getId());
				mNotes = Note.getCacheNote(VideoPlayerActivity1.this,
						productid);
				if (mNotes != null && mNotes.size() != 0) {
					mData = new ArrayList<ViewHolder>();
					for (int i = 0; i < mNotes.size(); i++) {
						ViewHolder v = new ViewHolder();
						v.note = mNotes.get(i);
						mData.add(v);
					}
					myHandler
							.sendEmptyMessage(2301);
				} else {
					myHandler
							.sendEmptyMessage(2303);
				}

			}
		}.start();

	}

	/**
	 * Builds a radio list with one entry per same-type item, checks the entry whose URL equals
	 * p's, and stores each URL in the button tag. An empty list returns early, leaving playList
	 * and any existing popup as they were.
	 */
	private void setPlayListPopup(PlayInfo p) {
		// 自适应布局
		ArrayList<PlayInfo> inds = p.getSametypePlayInfos();
		if (inds.size() == 0) {
			return;
		}
		playList = inds;
		LayoutInflater inflater = getLayoutInflater();
		// 得到view对象

		mPlayListView = inflater.inflate(R.layout.list, null);
		LinearLayout layout1 = (LinearLayout) mPlayListView
				.findViewById(R.id.list_layout);
		layout1.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 80);
		RadioGroup group = new RadioGroup(this);
		group.setId(1);
		for (int i = 0; i < playList.size(); i++) {

			PlayInfo pi = playList.get(i);

			RadioButton radio = new RadioButton(this);
			group.addView(radio, params);
			radio.setText(pi.getTitle());
			radio.setMaxLines(1);
			radio.setEllipsize(TextUtils.TruncateAt.END);

			// The check is set before the listener is attached, so marking the current item does
			// not trigger a switch.
			if (pi.getUrl().equals(p.getUrl())) {
				group.clearCheck();
				radio.setChecked(true);
			}
			radio.setTag(pi.getUrl());
			radio.setButtonDrawable(R.drawable.mm_rb_blue); // 设置按钮图片

		}
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(800,
				LinearLayout.LayoutParams.FILL_PARENT);
		layout1.addView(group, params2);

		// Choosing an entry switches the media by URL. A known product rebuilds this popup through
		// a recursive call, which dismisses and replaces mPlayListWindow; an unknown URL plays as
		// an attachment, with a live-stream title when the URL contains "m3u8".
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkid) {

				int btnid = group.getCheckedRadioButtonId();
				// getCheckedRadioButtonId returns -1 when nothing is checked, which ends in the
				// invalid-selection toast.
				if (btnid > 0) {
					if (pd == null) {
						pd = CustomProgressDialog
								.createDialog(VideoPlayerActivity1.this);
						pd.show();
					}
					RadioButton rb = (RadioButton) mPlayListView
							.findViewById(btnid);
					String url = (String) rb.getTag();
					String title = (String) rb.getText();
					mUrl = WebUtils.getUrl(url);
					CacheProduct cp = CacheProduct.getCacheProduct(
							VideoPlayerActivity1.this, mUrl);
					AndbookApp app = (AndbookApp) getApplicationContext();
					mUri = Uri.parse(app.getResourceUrl(cp));
					setWindowTitle(title);
					product = PlayInfo.getPlayInfo(VideoPlayerActivity1.this, mUrl);

					if (product == null) {
						playList = new ArrayList<PlayInfo>();
						playIndex = new ArrayList<PlayIndex>();
						vv.stopPlayback();
						try {
							if (mUrl.contains("m3u8")) {
								setWindowTitle("直播");
							} else {
								if (isSound()) {
									setWindowTitle("播放音频附件");
								} else {
									setWindowTitle("播放视频附件");
								}
							}

							bnMore.setVisibility(4);

							vv.setVideoURI(mUri);
							isOnline = true;

						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getApplicationContext(), "文档无法打开",
									0).show();

							if (pd != null) {
								pd.dismiss();
								pd = null;
							}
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
							Toast.makeText(getApplicationContext(), "文档无法打开",
									0).show();

							if (pd != null) {
								pd.dismiss();
								pd = null;
							}
						}

					}

					if (playList == null || playList.size() == 0) {
						bnVideos.setVisibility(View.GONE);
					}
					if (playIndex == null || playIndex.size() == 0) {
						bnOutline.setVisibility(View.GONE);
					}

				} else {
					C.showToast(VideoPlayerActivity1.this, "选择的剧集无效");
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
	 * Builds a radio list of index entries, checks the entry whose position equals the product's
	 * stored position, and stores each PlayIndex in its button tag.
	 */
	private void setIndexPopup(PlayInfo p) {
		ArrayList<PlayIndex> inds = p.getPlayIndexes();
		if (mIndexWindow != null) {
			mIndexWindow.dismiss();
			mIndexWindow = null;
		}
		// With no index entries, mIndexWindow stays null, and the outline button handler does
		// nothing while it is null.
		if (inds.size() == 0) {
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		// 得到view对象

		mIndexView = inflater.inflate(R.layout.list, null);
		LinearLayout layout1 = (LinearLayout) mIndexView
				.findViewById(R.id.list_layout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 80);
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
			radio.setButtonDrawable(R.drawable.mm_rb_blue); // 设置按钮图片

		}
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout1.addView(group, params2);
		// Picking an entry seeks to its position in seconds times 1000 and keeps the progress loop
		// running; the loading dialog stays until playback progress closes it through hideSplash.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkid) {

				int btnid = group.getCheckedRadioButtonId();
				if (btnid > 0) {
					RadioButton rb = (RadioButton) mIndexView
							.findViewById(btnid);
					PlayIndex p = (PlayIndex) rb.getTag();

					playedTime = p.getPlaypos();
					if (pd == null) {
						pd = CustomProgressDialog
								.createDialog(VideoPlayerActivity1.this);
						pd.show();
					}
					vv.seekTo(playedTime * 1000);
					myHandler
							.sendEmptyMessage(VideoPlayerActivity1.this.PROGRESS_CHANGED);

				} else {
					C.showToast(VideoPlayerActivity1.this, "选择无效");
				}
			}
		});
		mIndexWindow = new PopupWindow(mIndexView);

	}

	/**
	 * Show flags for the splash and welcome overlays, kept in step by the show and hide methods.
	 */
	private boolean isSplashShow = false;
	private boolean isWelcomeShow = false;

	/**
	 * Covers the screen with a background colour and the play bitmap, centred, or clamped to the
	 * screen when larger. A 400 x 300 bitmap on 1280 x 720 is drawn at (440, 210, 840, 510). The
	 * view is created lazily, and touching it resumes playback.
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
				android.graphics.Rect r1 = null;
				android.graphics.RectF r2 = null;
				{
					m_book_bg = BitmapFactory.decodeResource(getResources(),
							R.drawable.andisk_play);
					int top, left, width, height;

					r1 = new Rect(0, 0, m_book_bg.getWidth(), m_book_bg
							.getHeight());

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

					if (m_book_bg != null)
						c.drawBitmap(m_book_bg, r1, r2, null);
				}

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					setVideoPlay();
					return true;
				}
			};

			splash = new PopupWindow(splashView);
		}
		// A splash that is already showing is only resized, so repeated pauses never stack
		// windows.
		if (splash.isShowing()) {
			splash.update(0, 0, screenWidth, screenHeight);
		} else {
			splash.showAtLocation(vv, Gravity.LEFT | Gravity.TOP, 0, 0);
			splash.update(0, 0, screenWidth, screenHeight);

		}
		isSplashShow = true;
	}

	/**
	 * Shows the welcome bitmap, sized and centred the same way as the splash; touching it calls
	 * hideWelcome.
	 */
	private void showWelcome() {
		if (welcome == null) {
			welcomeView = new View(this) {
				Bitmap m_book_bg = null;
				android.graphics.Rect r1 = null;
				android.graphics.RectF r2 = null;
				{
					m_book_bg = BitmapFactory.decodeResource(getResources(),
							R.drawable.video_welcome);
					int top, left, width, height;

					r1 = new Rect(0, 0, m_book_bg.getWidth(), m_book_bg
							.getHeight());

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

					if (m_book_bg != null)
						c.drawBitmap(m_book_bg, r1, r2, null);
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
			welcome.showAtLocation(vv, Gravity.LEFT | Gravity.TOP, 0, 0);
			welcome.update(0, 0, screenWidth, screenHeight);

		}
		isWelcomeShow = true;
	}

	/**
	 * Dismisses and nulls the splash, so the next showSplash builds it again, and always closes
	 * the loading dialog. The seek bar listener and onPrepared call it once playback is under way.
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
	}

	/**
	 * Dismisses and nulls the welcome popup only while it is showing.
	 */
	private void hideWelcome() {
		if (welcome != null && welcome.isShowing()) {
			welcome.update(0, 0, 0, 0);
			welcome.dismiss();
			welcome = null;
			isWelcomeShow = false;
		}
	}

	/**
	 * Removes every pending hide message, so neither an earlier nor a later delayed hide fires
	 * until one is posted again.
	 */
	private void cancelDelayHide() {
		myHandler.removeMessages(HIDE_CONTROLER);
	}

	/**
	 * Scales the video into the screen in the given mode, keeping the aspect ratio when the video
	 * size is known, and sets or clears the full-screen window flag to match.
	 */
	private void setVideoScale(int flag) {

		vv.getLayoutParams();

		// 获取视频源尺寸
		int videoWidth = vv.getVideoWidth();
		int videoHeight = vv.getVideoHeight();
		int scaleWidth, scaleHeight;
		switch (flag) {
		case SCREEN_FULL:
			Log.d(TAG, "screenWidth: " + screenWidth + " screenHeight: "
					+ screenHeight);

			if (videoHeight > 0) {
				// Cross-multiplying compares the aspect ratios without integer division, so a
				// 16:9 video on a 5:3 screen is limited by the width.
				if (videoWidth * screenHeight > screenWidth * videoHeight) {
					scaleWidth = screenWidth;
					// For 1920 x 1080 on 1280 x 800: 1920*800 = 1 536 000 > 1280*1080 = 1 382 400,
					// so width 1280 and height 1080 / 1920 * 1280 = 720.
					scaleHeight = (int) (videoHeight * 1.0f / videoWidth * screenWidth);
				} else {
					scaleHeight = screenHeight;
					scaleWidth = (int) (videoWidth * 1.0f / videoHeight * screenHeight);
				}
			} else {
				// With an unknown video height the picture is stretched to the whole screen.
				scaleWidth = screenWidth;
				scaleHeight = screenHeight;
			}
			vv.setVideoScale(scaleWidth, scaleHeight);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		case SCREEN_DEFAULT:

			// The windowed mode reserves 25 px at the top and shrinks whichever side overflows,
			// using integer math; with an unknown size it keeps the full area.
			int mWidth = screenWidth;
			int mHeight = screenHeight - 25;

			if (videoWidth > 0 && videoHeight > 0) {
				if (videoWidth * mHeight > mWidth * videoHeight) {
					mHeight = mWidth * videoHeight / videoWidth;

				} else if (videoWidth * mHeight < mWidth * videoHeight) {
					mWidth = mHeight * videoWidth / videoHeight;

				}
			}

			vv.setVideoScale(mWidth, mHeight);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		}

	}

	/**
	 * Maps the stream volume linearly onto an alpha of 85 to 204: with max 15, level 0 gives 85,
	 * level 15 gives 204 and level 7 gives 85 + 833 / 15 = 140. Without an AudioManager it returns
	 * 204.
	 */
	private int findAlphaFromSound() {
		int i;
		if (mAudioManager != null) {
			currentVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			i = 85 + (119 * currentVolume) / maxVolume;

		} else {
			i = 204;
		}
		return i;
	}

	/**
	 * Silent mode forces the stream to 0 whatever index is passed; the volume button's alpha then
	 * follows the new level.
	 */
	private void updateVolume(int index) {

		if (mAudioManager != null) {
			if (isSilent) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				currentVolume = 0;
			} else {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
						0);
				currentVolume = index;
			}
			bnVolume.setAlpha(findAlphaFromSound());
		}

	}

	/**
	 * Static setter for the shared playlist.
	 */
	public static void setPlayList(ArrayList<PlayInfo> list) {
		playList = list;
	}

	/**
	 * The back button's text serves as the window title.
	 */
	void setWindowTitle(String t) {
		backButton.setText(t);
	}

	/**
	 * Lists notes from the outer mData; getCount is 0 while mData is null, and every item id is 0.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		ViewHolder holder = null;

		public MyAdapter(Context context) {

			this.mInflater = LayoutInflater.from(context);

		}

		public int getCount() {

			return mData != null ? mData.size() : 0;

		}

		public ViewHolder getItem(int position) {

			return mData != null ? mData.get(position) : null;

		}

		public long getItemId(int position) {

			return 0;

		}

		/**
		 * The row is always bound through mData's holder for this position, and its view
		 * references are refreshed from convertView, so a recycled row shows the note for its new
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mData.get(position);
			if (convertView == null) {
				convertView = mInflater

				.inflate(R.layout.news_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			} else {
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
			}
			Note n = holder.note;
			holder.title.setText(n.getTitle());
			holder.info.setText(n.getIntroduce());
			return convertView;
		}

	}

	/**
	 * Holds one note plus the title and info views of the row that last displayed it.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {

		private static final long serialVersionUID = 1L;
		public TextView title;
		public TextView info;
		public Note note = null;

	}

	/**
	 * Written by the getNote thread and read by MyAdapter; it stays null until notes are found.
	 */
	ArrayList<ViewHolder> mData = null;
	private static int position;
}
