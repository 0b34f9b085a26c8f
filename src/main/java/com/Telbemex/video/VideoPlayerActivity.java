/*
 * Plays a video or audio URI full screen and remembers where playback stopped. onCreate builds the
 * bottom control bar, the top bar, and the sound and note popups, and wires listeners onto the
 * VideoView. onPostCreate resolves the intent's URI into a PlayInfo with its playlist and chapter
 * index. onPrepared scales the picture and resumes from a second offset saved in
 * ViewerPreferences, keyed by the last path segment of mUrl. myHandler runs a 500 ms loop that
 * refreshes the seek bar and saves that offset, and it hides the controls TIME ms after each
 * re-post.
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
import android.view.WindowManager.LayoutParams;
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

/**
 * The static fields playList, playIndex, product, position and the screen sizes are shared by
 * every instance. onCreate resets position, and onDestroy clears the two lists.
 */
public class VideoPlayerActivity extends Activity{
	private static final String TAG = "VideoPlayerActivity";
	/**
	 * When true, showProgress draws the buffered share as the seek bar's secondary progress. When
	 * false, the secondary progress is set to 0.
	 */
	private boolean isOnline = false;
	private boolean isChangedVideo = false;
    
	private final char FLING_CLICK = 0;
	private final char FLING_LEFT = 1;
	private final char FLING_RIGHT = 2;
	private char flingState = FLING_CLICK;
	private int flingX = 0;
	
	/**
	 * What values for myHandler. PROGRESS_CHANGED re-posts itself every 500 ms and saves the
	 * position each time. PROGRESS_SHOW refreshes the seek bar once. HIDE_CONTROLER collapses the
	 * popups.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int HIDE_CONTROLER = 1;
	private static final int PROGRESS_SHOW = 2;
	
	/**
	 * Delay in ms before the controls auto-hide.
	 */
	private static final int TIME = 5000;

	/**
	 * Set in onPrepared to the MediaPlayer that was just prepared.
	 */
	private MediaPlayer player = null;
	private Uri videoListUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	
	// ui
	private boolean floatViewAdded = false;
	private VideoView vv = null;
	private SeekBar seekBar = null;
	private TextView durationTextView = null;
	private TextView playedTextView = null;

	private GestureDetector mGestureDetector = null;
	private AudioManager mAudioManager = null;
	/**
	 * maxVolume is the STREAM_MUSIC ceiling; setVolume clamps to it and findAlphaFromSound divides
	 * by it.
	 */
	private int maxVolume = 0, currentVolume = 0;
	protected float scollBright;
	private float scollY;

	private ImageButton bnPlay = null;
	private ImageButton bnVolume = null;
	private ImageButton bnMore = null;
	private Button bnVideos = null;
	private Button bnOutline = null;
	private Button backButton = null;

	private View controlView = null;
	private PopupWindow controler = null;

	private SoundView mSoundView = null;
	private PopupWindow mSoundWindow = null;

	private View mPlayListView = null;
	private PopupWindow mPlayListWindow = null;

	private View mIndexView = null;
	private PopupWindow mIndexWindow = null;

	private MyAdapter mNoteAdapter = null;
	private ListView mNoteView = null;
	private PopupWindow mNoteWindow = null;
	private ArrayList<Note> mNotes = null;
	private AdView adView;
	private View extralView = null;
	private PopupWindow extralWindow = null;

	private View splashView = null;
	private PopupWindow splash = null;
	
	private View welcomeView = null;
	private PopupWindow welcome = null;

	private ControlView indView = null;
	private WindowManager mIndWindow = null;
	
	/**
	 * Starts true, so onPrepared shows the controller for the first video. hideController and
	 * showController then keep it in step with what is on screen.
	 */
	private boolean isControllerShow = true;
	private boolean isPaused = false;
	/**
	 * setScreen reads this to choose between SCREEN_FULL and SCREEN_DEFAULT, and showController
	 * reads it to place the top bar at y 0 or y 25.
	 */
	private boolean isFullScreen = true;
	private boolean isSilent = false;
	private boolean isSoundShow = false;
	private boolean isPlayListShow = false;
	private boolean isIndexShow = false;
	private boolean isNoteShow = false;
	private Uri mUri = null;
	private String mFilter = null;
	private int mType = -1;

	private String mUrl = null;

	/**
	 * A floating indicator added to the WindowManager at zero size by createIndView. showIndView
	 * and hideIndView resize it instead of removing it.
	 */
	private ControlView mFloatLayout = null;
	private int currentspeed = 0;
	private static boolean backFromAD = false;
	
	/**
	 * getScreenSize fills these in, and popups and scaling read them. They stay 0 until
	 * getScreenSize has run.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static int controlHeight = 0;
	private static int extralHeight = 0;
	/**
	 * Size of the playlist, index and note popups. getScreenSize recomputes both values whenever
	 * the screen size is read.
	 */
	public static int LIST_WIDTH = 300;
	public static int LIST_HEIGHT = 200;
	/**
	 * Either replaced from the current PlayInfo or set through setPlayList. The completion
	 * listener walks this list to find the next item.
	 */
	public static ArrayList<PlayInfo> playList = null;
	public static ArrayList<PlayIndex> playIndex = null;
	private static PlayInfo product = null;
	/**
	 * Index of the current product in playList, or -1 when it is not found. Because the field is
	 * static, onCreate resets it.
	 */
	private static int position=-1;
	/**
	 * onPrepared and the index list store a position in seconds here, and each multiplies it by
	 * 1000 before calling seekTo.
	 */
	private int playedTime;
	/**
	 * The loading dialog. Every caller creates it only when the field is null, so two dialogs are
	 * never stacked. hideSplash, showSplash and the error paths dismiss it and set the field back
	 * to null.
	 */
	public CustomProgressDialog pd = null;
	private int flingProgress = 0;
	/**
	 * Written by the getNote thread and read by MyAdapter after UPDATE_NOTE arrives on the main
	 * thread.
	 */
	ArrayList<ViewHolder> mData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_main);
		Log.d("OnCreate", getIntent().toString());
		
		/* Show the control popups once the message queue is idle. */
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			// Runs when the main queue first goes idle after creation. By then vv is attached to a
			// window, and showAtLocation needs that window to anchor the popups.
			public boolean queueIdle() {
				if(controler != null && vv.isShown()) {
					controler.showAtLocation(vv, Gravity.BOTTOM, 0, 0);
					controler.update(0, 0, screenWidth, controlHeight);
				}
				if(extralWindow != null && vv.isShown()) {
					extralWindow.showAtLocation(vv, Gravity.TOP, 0, 0);
					extralWindow.update(0, 0, screenWidth, extralHeight);
				}
				// Starts the first auto-hide countdown for the popups shown just above.
				myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
				// Returning false unregisters this handler, so the popups are placed once only.
				return false;
			}
		});

		controlView = getLayoutInflater().inflate(R.layout.video_controler,
				null);
		controler = new PopupWindow(controlView);

		durationTextView = (TextView) controlView.findViewById(R.id.duration);
		playedTextView = (TextView) controlView.findViewById(R.id.has_played);

		// The volume listener first cancels the pending hide so the bar cannot vanish while the
		// volume changes. It then applies the new volume and re-posts the hide, which restarts the
		// TIME countdown.
		mSoundView = new SoundView(this);
		mSoundView
				.setOnVolumeChangeListener(new SoundView.OnVolumeChangedListener() {
					public void setYourVolume(int index) {
						cancelDelayHide();
						updateVolume(index);
						hideControllerDelay();
					}
				});
		mSoundWindow = new PopupWindow(mSoundView);
		
		extralView = getLayoutInflater().inflate(R.layout.video_extral, null);
		extralWindow = new PopupWindow(extralView);
		
		View noteLayout = getLayoutInflater().inflate(R.layout.note_list, null);
		mNoteView = (ListView) noteLayout.findViewById(R.id.listview);
		mNoteWindow = new PopupWindow(noteLayout);
		mNoteAdapter = new MyAdapter(VideoPlayerActivity.this);
		mNoteView.setAdapter(mNoteAdapter);
				
		// position is static, so a value left over from an earlier instance is cleared here.
		position = -1;
		
		// Saves the playback position in whole seconds under the file name taken from mUrl, then
		// finishes. For a url ending in dir/a.mp4 at 125300 ms, the entry is ("a.mp4", 125).
		backButton = (Button)extralView.findViewById(R.id.btnBack);
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				int pos = vv.getCurrentPosition() / 1000;
				String resouceurl = mUrl.substring(mUrl.lastIndexOf("/") + 1);
				ViewerPreferences v1 = new ViewerPreferences(VideoPlayerActivity.this);
				v1.addRecent(resouceurl, pos);
				VideoPlayerActivity.this.finish();
			}
		});
		
		bnPlay = (ImageButton)controlView.findViewById(R.id.btnPlay);
		bnOutline = (Button)controlView.findViewById(R.id.btnOutline);
		bnVolume = (ImageButton)controlView.findViewById(R.id.btnVolume);
		bnMore = (ImageButton)extralView.findViewById(R.id.btnMore);
		bnVideos = (Button)extralView.findViewById(R.id.btnVideos);

		vv = (VideoView)findViewById(R.id.vv);
		// On a playback error it saves the position and stops playback. Clearing isOnline makes
		// showProgress stop drawing buffered progress. The dialog that follows cannot be
		// cancelled, so the user has to press its button.
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				int pos = vv.getCurrentPosition()/1000;
				String resouceurl = mUrl.substring(mUrl.lastIndexOf("/")+1);
				ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity.this);
				v.addRecent(resouceurl, pos);
				vv.stopPlayback();
				isOnline = false;
				new AlertDialog.Builder(VideoPlayerActivity.this)
				.setTitle("错误")
				.setMessage("无法播放指定格式")
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which) {
	                	vv.stopPlayback();
	                }
				 })
				 .setCancelable(false)
				 .show();
				return false;
			}
		});
		// mUri is the playable address, while mUrl is the form used for lookups and for the
		// position key. onPostCreate later overwrites mUrl with mUri.toString().
		mUri = getIntent().getData();
		mUrl = WebUtils.getUrl(mUri);
		// mType stays -1 when the intent has no "type" extra. onPostCreate uses this to tell an
		// attachment from a replay when titling the window.
		mFilter = this.getIntent().getStringExtra("filter");
	    mType = this.getIntent().getIntExtra("type", -1);
	     
		// A null URI shows a toast and finishes. Everything in the else branch, including the
		// listeners and the volume setup, applies only when a URI exists.
		if (mUri == null) {
			Toast.makeText(this, "产品的url信息有误，无法打开 ", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Whenever vv reports a size change, the full-screen scale is recomputed against the
			// new video dimensions.
			vv.setMySizeChangeLinstener(new VideoView.MySizeChangeLinstener() {
				public void doMyThings() {
					setVideoScale(SCREEN_FULL);
				}
			});
			// Reads the music stream's range and current level once, for setVolume and the alpha
			// of the volume button.
			mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			bnMore.setVisibility(View.INVISIBLE);
			// The play button toggles between play and pause based on isPaused, which setVideoPlay
			// and setVideoPause keep up to date.
			bnPlay.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(isPaused)
						setVideoPlay();
					else
						setVideoPause();
				}
			});
			// Shows the chapter index popup, or resizes it to the list size when it is already
			// showing. The resize branch matters because hideController only shrinks these popups
			// to zero size rather than dismissing them.
			bnOutline.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
					if(mIndexWindow != null) 
					{
						cancelDelayHide();
						if  (mIndexWindow.isShowing())
						{
							mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						else 
						{
							mIndexWindow.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
							mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						// The flag is flipped on every press, whichever branch ran above.
						isIndexShow = isIndexShow ? false : true;
						hideControllerDelay();
					}
				}
			});
			// Does the same for the playlist popup as the outline button does for the index popup.
			bnVideos.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if ( mPlayListWindow != null ) {
						cancelDelayHide();
						if  (mPlayListWindow.isShowing())
						{
							mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						else 
						{
							mPlayListWindow.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
							mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						isPlayListShow = isPlayListShow ? false : true;
						hideControllerDelay();
					}
				}
			});
			seekBar = (SeekBar) controlView.findViewById(R.id.seekbar);
			// Seek bar units are milliseconds, because onPrepared sets its max to the duration. A
			// user drag seeks to that value and shows the loading dialog. A change made in code
			// while the video is playing, which is how showProgress moves the bar, removes the
			// splash and the dialog through hideSplash.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					if(fromUser){
						if (pd == null) {
							pd = CustomProgressDialog.createDialog(VideoPlayerActivity.this);
					        pd.show();
						}
						// Sends PROGRESS_CHANGED, which adds one more run of the 500 ms
						// refresh-and-save loop.
						vv.seekTo(progress);
						myHandler.sendEmptyMessage(0);
						Log.v(TAG, "progress changed at " + progress + " fromuser " + fromUser);
					}
					else
					{
						if(vv.isPlaying()) {
							hideSplash();
						}
					}
				}
				// The pending hide is removed while the thumb is held and posted again on release,
				// so the bar stays visible during a drag.
				public void onStartTrackingTouch(SeekBar bar) {
					Log.v(TAG, "start track touch");
					myHandler.removeMessages(HIDE_CONTROLER);
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
					Log.v(TAG, "stop track touch");
					myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
				}
			});
			
			// Screen sizes must be known before any popup or scaling code runs, including the
			// onPrepared callback set below.
			getScreenSize();
			// Double tap toggles playback and single tap toggles the controls. Single tap is used
			// instead of plain tap so that the first tap of a double tap does not also toggle the
			// controls.
			mGestureDetector = new GestureDetector( new GestureDetector.SimpleOnGestureListener() {
					private int  scollVolume;
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Stops the refresh loop. setVideoPlay starts it again after 500 ms, and
						// setVideoPause sends only one PROGRESS_SHOW.
						myHandler.removeMessages(PROGRESS_CHANGED);
						cancelDelayHide();
						if(isPaused)
							setVideoPlay();
						else
							setVideoPause();
						return true;
					}
		
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if(!isControllerShow) {
							showController();
							hideControllerDelay();
						} else {
							cancelDelayHide();
							hideController();
						}
						return true;
					}
			});
	
			// Runs once the media is ready. It scales the video, shows the controls if they are
			// flagged visible, drops the splash and dialog, fills in the duration, and then either
			// resumes or starts.
			vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				public void onPrepared(MediaPlayer mp) {
					setVideoScale(SCREEN_FULL);
					player = mp;
					setSpeedOptions();
					isFullScreen = true;
					if(isControllerShow){
						showController();
					}
					setScreen();
					
					hideSplash();
					// Example: 3725000 ms gives 3725 s, so minutes are 62, hours 1 and seconds 5.
					// The minutes then wrap to 2, and the label reads 01:02:05.
					int duration = vv.getDuration();
					Log.d("onCompletion", ""+duration);
					seekBar.setMax(duration);
					duration = duration/1000;
					int minute = (duration / 60);
					int hour = (minute / 60);
					int second = duration % 60;
					minute %= 60;
	
					durationTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
					// Reads the saved offset in seconds under the same file-name key that the save
					// paths write to.
					String resourceurl = mUrl.substring(mUrl.lastIndexOf("/")+1);
					ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity.this);
					playedTime = v.getRecent(resourceurl);
					// A saved offset above 0 makes the player seek first and start only in
					// onSeekComplete, so playback does not begin at 0 and then jump. Without an
					// offset, playback starts at once.
					if(playedTime>0){
						mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
							public void onSeekComplete(MediaPlayer m) {
								m.start();
								isOnline = true;
								isPaused = false;
						    	bnPlay.setImageResource(R.drawable.pause);
								hideControllerDelay();
								myHandler.sendEmptyMessage(PROGRESS_CHANGED);
							}

						});
						// The saved value is in seconds and seekTo takes milliseconds.
						vv.seekTo(playedTime*1000);
						Log.v(TAG, "seek to " + playedTime);
					} else {
						vv.start();
						bnPlay.setImageResource(R.drawable.pause);
						hideControllerDelay();
						myHandler.sendEmptyMessage(PROGRESS_CHANGED);
					}
				}
			});
			// Clears the saved position, so that the next opening starts from the beginning, then
			// finds the current product's url in playList and moves to the next index. With urls
			// [A,B,C] and product B, C plays next; with product C the
			// index reaches 3 == n and the activity finishes. Both playList and product are
			// dereferenced here and must be non-null.
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					String resouceurl = mUrl.substring(mUrl.lastIndexOf("/")+1);
					ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity.this);
					// Clears the saved offset so that a finished file opens at the beginning next
					// time.
					v.clearRecent(resouceurl);
					vv.stopPlayback();
						int n = playList.size();
						isOnline = false;
						position = -1;
						for(int i=0;i<n;i++) {
							PlayInfo pi = playList.get(i);
							if(pi.getUrl().equals(product.getUrl())) {
								position = i;
								break;
							}
						}
						
						if(position!=-1) {
							position++;
							if(position<n) {
								product = playList.get(position);
								// If the next playlist entry is null, the activity finishes rather
								// than dereferencing it.
								if(product == null) {
									finish();
									return;
								}
								if (pd == null) {
									pd = CustomProgressDialog.createDialog(VideoPlayerActivity.this);
							        pd.show();
								}
							        vv.stopPlayback();
									try{
										// Loads the next product the same way a playlist selection
										// does: the new mUrl, a cached product, and a resource URL
										// from AndbookApp become the new mUri. The popups and
										// notes are then rebuilt for that product.
										String url = product.getUrl();
										playIndex = product.getPlayIndexes();
										mUrl = WebUtils.getUrl(url);
										CacheProduct cp = CacheProduct.getCacheProduct(VideoPlayerActivity.this, mUrl);
							        	AndbookApp app = (AndbookApp) getApplicationContext();
							        	mUri = Uri.parse(app.getResourceUrl(cp));
										setPlayListPopup(product);
										setIndexPopup(product);					
										getNote();
										vv.setVideoURI(mUri);
										// Here isOnline comes from the product, while the other
										// load paths set it to true.
										isOnline = product.isOnline();
						            } catch (Exception ex) {
						            	ex.printStackTrace();
						            	Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
						            	if (pd != null) {
											pd.dismiss();
											pd = null;
										}
						            }
									// Hides the videos and outline buttons when the new product
									// has no playlist or no index.
									if(playList == null || playList.size()==0) {
						    			bnVideos.setVisibility(View.GONE);
									} 
									if(playIndex == null || playIndex.size()==0) { 
						    			bnOutline.setVisibility(View.GONE);
						    		}
							} else {
								finish();
							}
						} else {
							finish();
						}
				}
			});
		}
	}
		
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This dialog stays up until hideSplash runs, either from onPrepared or from a seek-bar
		// update made while playing.
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
	        pd.show();
		}		
		// A null product means the URI is not a known product. In that case the lists are empty,
		// the title is derived from the URI, and the playlist and index buttons are hidden.
		product = PlayInfo.getPlayInfo(this, mUrl);
		if (product == null) {
			playList = new ArrayList<PlayInfo>();
			playIndex = new ArrayList<PlayIndex>();
			vv.stopPlayback();
			try{
				// From here on the position key is the last segment of the URI string.
				mUrl = mUri.toString();
				vv.setVideoURI(mUri);
				isOnline = true;
				bnPlay.setImageResource(R.drawable.pause);
				// When there is no type extra, the title is picked by file suffix (mp3 or wav
				// counts as audio). Any type extra means a replay.
				if(mType<0){
					if(isSound())
						setWindowTitle("播放音频附件");
					else 
						setWindowTitle("播放视频附件");
				} else 
					setWindowTitle("直播回放");
			
				bnMore.setVisibility(View.INVISIBLE);
				bnVideos.setVisibility(View.INVISIBLE);
	    		bnOutline.setVisibility(View.INVISIBLE);
            } catch (Exception ex) {
            	ex.printStackTrace();
            	Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
            }
		} else {
				// A known product supplies its same-type siblings as the playlist and its chapter
				// index. The popups and the note list are built from these.
				playList = product.getSametypePlayInfos();
				playIndex = product.getPlayIndexes();
				vv.stopPlayback();
				try{
					mUrl = mUri.toString();
					vv.setVideoURI(mUri);
					isOnline = true;
					bnPlay.setImageResource(R.drawable.pause);
					setWindowTitle(product.getTitle());
					setPlayListPopup(product);
					setIndexPopup(product);					
					getNote();
					bnMore.setVisibility(View.INVISIBLE);
			        bnVideos.setVisibility(View.VISIBLE);
		    		bnOutline.setVisibility(View.VISIBLE);
	            } catch (Exception ex) {
	            	ex.printStackTrace();
	            	Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
	            }
		}
		// Buttons whose list is null or empty are set to GONE, which removes them from the bar's
		// layout rather than only making them invisible.
		if(playList == null || playList.size()==0) {
			bnVideos.setVisibility(View.GONE);
		} 
		if(playIndex == null || playIndex.size()==0) { 
			bnOutline.setVisibility(View.GONE);
		}
		// Adds the floating indicator only after the content and popups are set up. It starts at
		// zero size, so nothing shows until showIndView runs.
		createIndView();
	}
	@Override
	public void onBackPressed() {
		// Saves the offset and stops playback before finishing, the same way the top-bar back
		// button does.
		int pos = vv.getCurrentPosition()/1000;
		String resouceurl = mUrl.substring(mUrl.lastIndexOf("/")+1);
		ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity.this);
		v.addRecent(resouceurl, pos);
		vv.stopPlayback();
		finish();			
	}
	/**
	 * The indicator is added as a phone-type window that cannot take focus, so touches outside it
	 * still reach the player. Its size is zero until showIndView enlarges it.
	 */
	private void createIndView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		mIndWindow = (WindowManager)getApplication().getSystemService(getApplication().WINDOW_SERVICE);
		Log.i(TAG, "mWindowManager--->" + mIndWindow);
		// 设置window type
		wmParams.type = LayoutParams.TYPE_PHONE;   
		// 设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其它可见窗口的操作）
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		// 调整悬浮窗显示的停靠位置为居中
		wmParams.gravity = Gravity.CENTER|Gravity.CENTER;
		// x and y are offsets from the centred gravity, so 0 and 0 keep the window in the middle
		// of the screen.
		wmParams.x = 0;
		wmParams.y = 0;
		// 设置悬浮窗口长宽数据 
		wmParams.width = 0;
		// A zero size keeps the newly added window invisible without having to remove and re-add
		// it.
		wmParams.height = 0;
		// The same instance is later updated by showIndView and hideIndView and removed in
		// removeIndView, so the field must keep this reference.
		mFloatLayout = new ControlView(this);
		mIndWindow.addView(mFloatLayout, wmParams);
	}
	/**
	 * Enlarges the indicator to WRAP_CONTENT at the centre and makes it visible. The null check
	 * covers calls made before createIndView has run.
	 */
	private void showIndView() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// 设置window type
		wmParams.type = LayoutParams.TYPE_PHONE;   
		// 设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其它可见窗口的操作）
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		// 调整悬浮窗显示的停靠位置为居中
		wmParams.gravity = Gravity.CENTER|Gravity.CENTER;
		wmParams.x = 0;
		wmParams.y = 0;
		// 设置悬浮窗口大小数据
		wmParams.width = LayoutParams.WRAP_CONTENT;
		// WRAP_CONTENT lets the indicator take the size its ControlView content needs.
		wmParams.height = LayoutParams.WRAP_CONTENT;
		if(mIndWindow != null)
		{
			mIndWindow.updateViewLayout(mFloatLayout, wmParams);
		    mFloatLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Shrinks the indicator back to zero size and makes it invisible, while leaving it attached to
	 * the WindowManager.
	 */
	private void hideIndView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// 设置window type
		wmParams.type = LayoutParams.TYPE_PHONE; 
		// 设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其它可见窗口的操作）
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		// 调整悬浮窗显示的停靠位置为左侧置顶
		wmParams.gravity = Gravity.TOP|Gravity.LEFT;   
		// 设置悬浮窗口长宽数据   
		wmParams.width = 0;
		wmParams.height = 0;
		if(mIndWindow != null)
		{
			mIndWindow.updateViewLayout(mFloatLayout, wmParams);
		    mFloatLayout.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The view was added through the application's WindowManager, not this activity's window, so
	 * onDestroy has to remove it here.
	 */
	public void removeIndView() {
		if((mIndWindow != null)&&(mFloatLayout != null))
		{
			mIndWindow.removeView(mFloatLayout);
		}
	}
    
    /**
     * offset is in seconds. Example: at 10000 ms, an offset of -15 gives -5000, which is clamped
     * to 0 and shown as rewind. A positive or zero offset is capped at the duration and shown as
     * fast-forward. After the seek, one PROGRESS_SHOW refreshes the bar.
     */
    public void setVieoProgress(int offset) {
    	int progress = vv.getCurrentPosition();
        showIndView();
        if(offset<0)
        {
        	progress += offset*1000;
        	if(progress<0)
        		progress = 0;
            mFloatLayout.setRew(progress);

        }
        else
        {
        	progress += offset*1000;
			int max = vv.getDuration();
			if(progress>max) 
				progress = max;
            mFloatLayout.setFF(progress);
        }
        vv.seekTo(progress);
        myHandler.sendEmptyMessage(PROGRESS_SHOW);			
    }
    /**
     * showSplash comes first; it cancels the pending hide and dismisses the loading dialog before
     * the pause. Touching the splash calls setVideoPlay.
     */
    public void setVideoPause() {
    	showSplash();
    	vv.pause();
    	bnPlay.setImageResource(R.drawable.play);
		myHandler.sendEmptyMessage(PROGRESS_SHOW);			
		isPaused = true;
    }
    /**
     * Restarts the refresh loop 500 ms after the start call and posts an auto-hide for the
     * controls.
     */
    public void setVideoPlay() {
    	vv.start();
    	bnPlay.setImageResource(R.drawable.pause);
		hideControllerDelay();
	    myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
		isPaused = false;
    }
    @SuppressWarnings("unused")
	private String[] getSpeedStrings() {
    	return new String[]
      	    {"1.0", "1.25", "1.5", "2.0"};
    }
	@SuppressWarnings("unused")
	private void setSpeedOptions() {
	  }
	@SuppressWarnings("unused")
	private void changeplayerSpeed(float speed) {
	  }
    /**
     * The parameter replaces the level just read, and is then clamped to [0, maxVolume]. Example:
     * with a maximum of 15, a request of 20 becomes 15 and -3 becomes 0.
     */
    public void setVolume(int volume) {
    	currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentVolume = volume;
        if(currentVolume>maxVolume) 
        	currentVolume = maxVolume;
        if(currentVolume<0) 
        	currentVolume = 0;
        showIndView();
        mFloatLayout.setVolume(currentVolume);
        updateVolume(currentVolume);
    }
	/**
	 * Sets this window's brightness override, clamped to the range 0.2 to 1.0. Example: 1.3
	 * becomes 1.0 and 0.1 becomes 0.2. The clamped value is the one passed to the indicator.
	 */
	public void setBrightness( float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		if(lp.screenBrightness > 1.0f) {
			lp.screenBrightness = 1.0f;		
		} else if(lp.screenBrightness < 0.2){ 
			lp.screenBrightness = 0.2f;	
		} 
		getWindow().setAttributes(lp);
		showIndView();
	    mFloatLayout.setBright(lp.screenBrightness);
	} 
	/**
	 * Trims and lower-cases the suffix, then compares it to mp3 and wav. A null or blank suffix
	 * counts as not sound.
	 */
	private boolean isSound(){
		String suffix = WebUtils.getSuffix(mUrl);
		if(suffix != null&& suffix.trim().length()>0&&
				(suffix.trim().toLowerCase().equals("mp3")
				|| suffix.trim().toLowerCase().equals("wav")))
				return true;
		return false;
	}
	/**
	 * Reapplies the scale mode that isFullScreen selects.
	 */
	private void setScreen(){
		if(isFullScreen)
		{
			setVideoScale(SCREEN_FULL);
		}
	    else
	    {
			setVideoScale(SCREEN_DEFAULT);
	    }
	}
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result where both the request code and the result code are 1092 is handled here.
		// The "rtn" extra then chooses the action: 1 playlist, 2 index, 3 notes, 4 favorite
		// toggle, 5 add an up vote. Any other result goes to the superclass.
		if(requestCode == 1092 && resultCode == 1092 && data != null) {
				int rtn = data.getIntExtra("rtn", 0);
				switch (rtn) {
				case 1 :
					if ( mPlayListWindow != null ) {
						cancelDelayHide();
						if  (mPlayListWindow.isShowing())
						{
							mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						else 
						{
							mPlayListWindow.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
							mPlayListWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						isPlayListShow = isPlayListShow ? false : true;
						hideControllerDelay();
					}
					break;
				case 2 :
					if(mIndexWindow != null) 
					{
						cancelDelayHide();
						if  (mIndexWindow.isShowing())
						{
							mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						else 
						{
							mIndexWindow.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
							mIndexWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						isIndexShow = isIndexShow ? false : true;
						hideControllerDelay();
					}
					break;					
				case 3:
					if(mNoteWindow != null) 
					{
						cancelDelayHide();
						isNoteShow = isNoteShow ? false : true;				
						if  (mNoteWindow.isShowing())
						{
							mNoteWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						else
						{
							mNoteWindow.showAtLocation(vv, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
							mNoteWindow.update(15, 0, LIST_WIDTH, LIST_HEIGHT);
						}
						hideControllerDelay();
					}
					break;	
				case 4 :
					// Toggles the favorite state of the static product. The product must be
					// non-null when rtn is 4.
					if(product.isFavorite()){
						product.unfavorite();
						Toast.makeText(this, "取消成功", Toast.LENGTH_SHORT).show();
					} else {
						product.favorite();
						Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
					}
					break;	
					// 赞的功能
				case 5:
					// Skips the vote silently when no user is available from AndbookApp, and shows
					// a toast instead of voting again when mUrl already has a vote.
					AndbookApp app = (AndbookApp)getApplicationContext();
					User andUser = app.getUser_2();
					if(andUser != null)
					{
						try {
							boolean isUp = andUser.isUp(mUrl);
							if(isUp) {
								C.showToast(getApplicationContext(), "已经赞过");
							} else {
								andUser.addUp(this, mUrl);
							}

						} catch(JSONException e) {
							e.printStackTrace();
		                }
					}
					break;
				}
		}else {
	         super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Called from every PROGRESS_CHANGED message, so the saved offset is at most about 500 ms out
	 * of date while the loop runs.
	 */
	private void savepos() {
		int pos = vv.getCurrentPosition()/1000;		
		String resouceurl = mUrl.substring(mUrl.lastIndexOf("/")+1);
		ViewerPreferences v1 = new ViewerPreferences(VideoPlayerActivity.this);
		v1.addRecent(resouceurl, pos);
	}
    /**
     * Both bar positions are in milliseconds. Example: with a max of 200000 and 37 percent
     * buffered, the secondary progress is 74000.
     */
    private void showProgress() {
    	int currentPosition = vv.getCurrentPosition();
    	seekBar.setProgress(currentPosition);
  	    if(isOnline) {
  	    	int n = vv.getBufferPercentage();
  	    	seekBar.setSecondaryProgress(seekBar.getMax()*n/100);
  	    }
  	    else
  	    {
  	    	seekBar.setSecondaryProgress(0);
  	    }
		// Played time is formatted as hh:mm:ss, using the same split as the duration label in
		// onPrepared.
		currentPosition = currentPosition/1000;
		int minute = (currentPosition / 60);
		int hour = (minute / 60);
		int second = currentPosition % 60;
		minute %= 60;
		playedTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
    }
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	boolean result = mGestureDetector.onTouchEvent(event);
    	return result; 
	}
	/**
	 * After a rotation or resize, visible popups are resized to the new screen size by hiding and
	 * re-showing them. The old hide is cancelled and a new one is posted.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getScreenSize();
        if(isControllerShow)
  	    {
        	cancelDelayHide();
        	hideController();
            showController();
            hideControllerDelay();
  	    }
	    super.onConfigurationChanged(newConfig);
	}
	/**
	 * Saves the offset and pauses without showing the splash. onResume later calls setVideoPlay to
	 * continue.
	 */
	@Override
	protected void onPause() {
  	    playedTime = vv.getCurrentPosition();
		int pos = playedTime/1000;
		String resouceurl = mUrl.substring(mUrl.lastIndexOf("/")+1);
		ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity.this);
		v.addRecent(resouceurl, pos);
    	vv.pause();
    	bnPlay.setImageResource(R.drawable.play);
		myHandler.sendEmptyMessage(PROGRESS_SHOW);			
		isPaused = true;
	    super.onPause();
	}
	@Override
	protected void onResume() {
		// Shows the loading dialog on each resume. It stays up until hideSplash runs once playback
		// is ready or the seek bar moves while playing.
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
	        pd.show();
		}		
		setVideoPlay();

		Log.d("REQUEST", "NEW AD !");
		// The player is kept in landscape. The orientation is requested only when it differs, so
		// the same request is not made again on every resume.
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}
	/**
	 * Dismisses and nulls each popup and stops the progress and hide messages. It stores the
	 * offset if the video is still playing, then clears the shared static lists.
	 */
	@Override
	protected void onDestroy() {
		removeIndView();
		if(controler != null) {
			controler.dismiss();
			controler = null;
		}	
		if(extralWindow != null) {
			extralWindow.dismiss();
			extralWindow = null;
		}	
		if(mSoundWindow != null) {
			mSoundWindow.dismiss();
			mSoundWindow = null;
		}
		if(mPlayListWindow != null) {
			mPlayListWindow.dismiss();
			mPlayListWindow = null;
		}
		if(mIndexWindow != null) {
			mIndexWindow.dismiss();
			mIndexWindow = null;
		}
		if(mNoteWindow != null) {
			mNoteWindow.dismiss();
			mNoteWindow = null;
		}
		if(splash != null) {
			splash.dismiss();
			splash = null;
		}
		if(welcome != null) {
			welcome.dismiss();
			welcome = null;
		}
		// Only the loop and hide messages are removed here, so handleMessage no longer redraws the
		// bar or collapses popups that were just dismissed.
		myHandler.removeMessages(PROGRESS_CHANGED);
		myHandler.removeMessages(HIDE_CONTROLER);
		// While playing, a known product stores the offset through updatePlaypos, and an unknown
		// URI stores it in ViewerPreferences. An offset of 0 s is not stored in either case.
		if(vv.isPlaying()) {
  	  	    if(product!=null) {
				int pos = vv.getCurrentPosition()/1000;
				if(pos>0)
					product.updatePlaypos(pos);
		    } else {
				int pos = vv.getCurrentPosition()/1000;
				if(pos>0) {
					String resouceurl = mUrl.substring(mUrl.lastIndexOf("/")+1);
					ViewerPreferences v = new ViewerPreferences(VideoPlayerActivity.this);
					v.addRecent(resouceurl, pos);
				}
		    }
			vv.stopPlayback();
		}
		// These lists are static, so clearing them keeps the next instance from starting with this
		// video's playlist, index or notes.
		if(playList != null) {
			playList.clear();
			playList = null;
		}
		if(playIndex != null) {
			playIndex.clear();
			playIndex = null;
		}
		if(mNotes != null) {
			mNotes.clear();
			mNotes = null;
		}
		super.onDestroy();
	}
	/**
	 * Control and top bars are fixed at 100 px. Example: on a 1280x720 display, LIST_WIDTH is 640
	 * and LIST_HEIGHT is 720-100-100 = 520.
	 */
	private void getScreenSize(){
		Display display = getWindowManager().getDefaultDisplay(); 
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		controlHeight = 100;
		extralHeight = 100;
		LIST_WIDTH = screenWidth/2;
		LIST_HEIGHT = screenHeight-controlHeight-extralHeight;
	}
    private static final int SCREEN_FULL = 0;
    private static final int SCREEN_DEFAULT = 1;

	/**
	 * SCREEN_FULL fits the video inside the screen while keeping its aspect ratio. Example: a
	 * 640x480 video on 1280x720 gives 460800 < 614400, so the height becomes 720 and the width
	 * 960. A video height of 0 leaves the full screen size.
	 */
	private void setVideoScale(int flag) {

        vv.getLayoutParams();

        int videoWidth = vv.getVideoWidth();
        int videoHeight = vv.getVideoHeight();
        int mWidth=screenWidth;
        int mHeight=screenHeight;
        switch(flag){
        case SCREEN_FULL:
        	Log.d(TAG, "screenWidth: "+screenWidth+" screenHeight: "+screenHeight);
        	if(videoHeight>0){ 
               // 用交叉相乘比较宽高比，避免整数除法截断
               if(videoWidth*screenHeight>screenWidth*videoHeight){  
            	   mWidth = screenWidth;
            	   mHeight = (int) (((float)videoHeight/(float)videoWidth)*screenWidth);   
               }else{  
            	   mHeight = screenHeight;  
            	   mWidth = (int) (((float)videoWidth/(float)videoHeight)*screenHeight);  
               }
        	}
        	vv.setVideoScale(mWidth, mHeight);
        	
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
       	    break;
        // SCREEN_DEFAULT takes 25 px off the height and letterboxes inside what remains. Example:
        // 1920x1080 on 1280x720 gives a box of 1280x695. Since 1334400 < 1382400, the width
        // becomes 695*1920/1080 = 1235.
        case SCREEN_DEFAULT:
            mWidth = screenWidth;  
            mHeight = screenHeight-25;
            // When the video size is still unknown, the whole box is used. Equal aspect ratios
            // also keep the box unchanged.
            if (videoWidth > 0 && videoHeight > 0) {  
                if ( videoWidth * mHeight  > mWidth * videoHeight )  { 
                    mHeight = mWidth * videoHeight / videoWidth;  
                } else if ( videoWidth * mHeight  < mWidth * videoHeight )  {  
                    mWidth = mHeight * videoWidth / videoHeight;  
                } 
            } 
        	vv.setVideoScale(mWidth, mHeight);
        	
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
       	    break;
        }
   }
	/**
	 * Popups are collapsed by setting their size to zero instead of dismissing them, so they stay
	 * attached to vv. showController and the list buttons can then bring them back with update
	 * alone.
	 */
	private void hideController() {
		if(controler.isShowing()) 
		{
			controler.update(0, 0, screenWidth, 0);
			extralWindow.update(0, 0, screenWidth, 0);
			View v = extralWindow.getContentView();
			v.setVisibility(View.INVISIBLE);
			isControllerShow = false;
		}
		// The side popups get width and height 0. Their isShowing() stays true, which is why the
		// list buttons take the resize branch on the next press.
		if(mSoundWindow != null && mSoundWindow.isShowing())
		{
			mSoundWindow.update(0,0);
			isSoundShow = false;
		}
		if(mPlayListWindow != null && mPlayListWindow.isShowing())
		{
			mPlayListWindow.update(0,0);
			isPlayListShow = false;
		}
		if(mIndexWindow != null && mIndexWindow.isShowing())
		{
			mIndexWindow.update(0,0);
			isIndexShow = false;
		}
		if(mNoteWindow != null && mNoteWindow.isShowing()) 
		{
			mNoteWindow.update(0,0);
			isNoteShow = false;
		}
		// The splash is only collapsed here. hideSplash is the call that dismisses it and sets the
		// field back to null.
		if(splash != null && splash.isShowing()) 
		{
			splash.update(0,0,0,0);
			isSplashShow = false;
		}
		hideIndView();
	}
	/**
	 * Each call adds another HIDE_CONTROLER message. Callers that need a fresh countdown call
	 * cancelDelayHide first.
	 */
	private void hideControllerDelay() {
		myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}
	/**
	 * Restores the bar heights and shows the top bar's content again. Outside full screen, the top
	 * bar sits 25 px down to match the height taken off in SCREEN_DEFAULT.
	 */
	private void showController() {
		controler.update(0, 0, screenWidth, controlHeight);
		if(isFullScreen) {
			extralWindow.update(0, 0, screenWidth, extralHeight);
		} else {
			extralWindow.update(0, 25, screenWidth, extralHeight);
		}
		isControllerShow = true;
		View v = extralWindow.getContentView();
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Loads the cached notes on a background thread and reports back through myHandler.
	 * UPDATE_NOTE means rows are ready. NO_DATA means there is no product, no inner product, or no
	 * notes.
	 */
	private void getNote() {
		//(要开线程）
		
		Thread thread = new Thread() {
			@Override
			public void run() {
					if(product==null) {
						myHandler.sendEmptyMessage(NO_DATA);
						return;
					}
					if(product.product==null) {
						myHandler.sendEmptyMessage(NO_DATA);
						return;
					}
				 	String productid = String.valueOf(product.product.getId());
				 	// mNotes and mData are assigned on this thread. The adapter is notified only
				 	// after the UPDATE_NOTE message reaches the main thread.
				 	mNotes = Note.getCacheNote(VideoPlayerActivity.this, productid);
			 	
					if(mNotes == null || mNotes.size() == 0)
					{
						myHandler.sendEmptyMessage(NO_DATA);
						return;
					}
	
					// Each Note is wrapped in a ViewHolder, so that MyAdapter can attach its row
					// views to the same object.
					mData = new ArrayList<ViewHolder>();
	
					for(int i = 0; i < mNotes.size(); i ++)
					{
						ViewHolder v = new ViewHolder();
						v.note = mNotes.get(i);
						mData.add(v);
					}
					// Both outcomes post PROGRESS_CHANGED 500 ms later, so every getNote call adds
					// one run of the refresh loop.
					myHandler.sendEmptyMessage(UPDATE_NOTE);
			}
		};
		thread.start();
	
	}
	
	/**
	 * These values are outside 0 to 2, so they do not clash with the playback message codes in
	 * myHandler.
	 */
	private static final int NO_DATA = 2303;
	private static final int UPDATE_NOTE = 2301;

	/**
	 * Holds one Note together with the TextViews of the row last bound to it.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public TextView title;
		public TextView info;
		public Note note = null;
	}
	/**
	 * The handler is created when the activity is constructed on the main thread, so its messages
	 * run on the UI thread. That is why the getNote thread reports through it.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_NOTE:
					if(mNoteAdapter != null)
						mNoteAdapter.notifyDataSetChanged();
					myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
					break;
				case NO_DATA:
					myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
					break;
				// Redraws the bar and saves the offset, then schedules itself again 500 ms later.
				// Only removeMessages(PROGRESS_CHANGED) in the double-tap handler and in onDestroy
				// stops it.
				case  PROGRESS_CHANGED:
					showProgress();
					savepos();
	      			myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500); 
				    break;
		        case HIDE_CONTROLER:
		        	hideController();
		        	break;
		        case PROGRESS_SHOW:
		        	showProgress();
		        	break;
			
			}
			super.handleMessage(msg);
		}
	    	
	};
	
	/**
	 * Lists the notes held in mData.
	 */
	class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		ViewHolder holder = null;
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		
	    public int getCount() {
	    	// A null mData counts as zero rows, so getView is not called before the note thread
	    	// has finished.
	    	return mData != null ? mData.size() : 0 ;
	    }

	    public ViewHolder getItem(int index) {
	    	return mData != null ? mData.get(index) : null ;
	    }

	    public long getItemId(int index) {
	    	return 0;
	    }

	    /**
	     * The holder for a row always comes from mData at that position, so a recycled convertView
	     * is rebound to the right Note. Its child views are looked up again in both branches.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
			holder = mData.get(position);
	    	if (convertView == null) {
	    		convertView = mInflater.inflate(R.layout.news_list_item, null);
			    holder.title = (TextView)convertView.findViewById(R.id.title);
			    holder.info = (TextView)convertView.findViewById(R.id.info);
			    convertView.setTag(holder);
		    }
	    	else
	    	{
			    holder.title = (TextView)convertView.findViewById(R.id.title);
			    holder.info = (TextView)convertView.findViewById(R.id.info);
	    	}
	    	
    		Note note = holder.note;
		    holder.title.setText(note.getTitle());
		    holder.info.setText(note.getIntroduce());	    	

	    	return convertView;
	    }
	}

	/**
	 * An empty sibling list returns before playList or the window change, so the previous playlist
	 * popup stays in place. Otherwise a new, unshown window replaces the old one after the old one
	 * is dismissed.
	 */
	private void setPlayListPopup(final PlayInfo p) {
		ArrayList<PlayInfo> inds = p.getSametypePlayInfos();
		if(inds.size()==0) return;
		playList = inds;
	
		mPlayListView = getLayoutInflater().inflate(R.layout.list, null);

		LinearLayout layout1 = (LinearLayout) mPlayListView.findViewById(R.id.list_layout);
		layout1.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 80);
		// One radio button per sibling, each tagged with its url. The entry whose url matches p is
		// checked before the listener is attached, so this initial check does not switch videos.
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

			radio.setTag(pi.getUrl());
			radio.setButtonDrawable(R.drawable.mm_rb_blue);
		}
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				800, LinearLayout.LayoutParams.FILL_PARENT);
		layout1.addView(group, params2);
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkid) {
				int btnid = group.getCheckedRadioButtonId();
				// getCheckedRadioButtonId returns -1 when nothing is checked, and that case only
				// shows a toast.
				if (btnid > 0) {
					if (pd == null) {
						pd = CustomProgressDialog.createDialog(VideoPlayerActivity.this);
				        pd.show();
					}		
					RadioButton rb = (RadioButton) mPlayListView.findViewById(btnid);
					String url = (String) rb.getTag();
					String title = (String) rb.getText();
					// Switches playback to the chosen url: it rebuilds mUrl and mUri and looks the
					// url up as a PlayInfo. The next branches follow the same known/unknown split
					// as onPostCreate.
					mUrl = WebUtils.getUrl(url);
					CacheProduct cp = CacheProduct.getCacheProduct(VideoPlayerActivity.this, mUrl);
		        	AndbookApp app = (AndbookApp) getApplicationContext();
		        	mUri = Uri.parse(app.getResourceUrl(cp));
					setWindowTitle(title);		
					product = PlayInfo.getPlayInfo(VideoPlayerActivity.this,mUrl);
					if (product == null) {
						playList = new ArrayList<PlayInfo>();
						playIndex = new ArrayList<PlayIndex>();
						vv.stopPlayback();
						try{
							// For an unknown url, the title is picked by content: "m3u8" in the
							// url means a live stream, otherwise the suffix decides between audio
							// and video.
							if(mUrl.contains("m3u8"))
								setWindowTitle("直播");
							else if(isSound())
								setWindowTitle("播放音频附件");
							else
								setWindowTitle("播放视频附件");	
		
							bnMore.setVisibility(View.INVISIBLE);
							vv.setVideoURI(mUri);
							isOnline = true;
						} catch (Exception ex) {
			            	ex.printStackTrace();
			            	Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
							if (pd != null) {
								pd.dismiss();
								pd = null;
							}
			            }
					}	else {
							playList = product.getSametypePlayInfos();
							playIndex = product.getPlayIndexes();			
							vv.stopPlayback();
							try{
								// Rebuilding the playlist here dismisses the popup the user just
								// tapped. The new one appears only when the videos button is
								// pressed or the activity receives rtn 1.
								setPlayListPopup(product);
								setIndexPopup(product);		
								getNote();
								vv.setVideoURI(mUri);
								isOnline = true;
							} catch (Exception ex) {
				            	ex.printStackTrace();
				            	Toast.makeText(getApplicationContext(), "文档无法打开", Toast.LENGTH_SHORT).show();
								if (pd != null) {
									pd.dismiss();
									pd = null;
								}
				            }
					}
					if(playList == null || playList.size()==0) {
						bnVideos.setVisibility(View.GONE);
					} 
					if(playIndex == null || playIndex.size()==0) { 
						bnOutline.setVisibility(View.GONE);
		    		}
				} else {
					C.showToast(VideoPlayerActivity.this, "选择的剧集无效");
				}
			}
		});
		if(mPlayListWindow != null) {
			mPlayListWindow.dismiss();
			mPlayListWindow = null;
		}	
		mPlayListWindow = new PopupWindow(mPlayListView);
		return;
	}
	
	/**
	 * The row whose playpos equals the product's is pre-checked, and selecting a row seeks to its
	 * playpos in seconds. The previous video's window is dismissed first; an empty index list then
	 * returns early.
	 */
	private void setIndexPopup(final PlayInfo p) {
		ArrayList<PlayIndex> inds = p.getPlayIndexes();
		// The old index window is dismissed before the empty check, so a video without chapters
		// leaves no stale index popup behind.
		if(mIndexWindow != null) {
			mIndexWindow.dismiss();
			mIndexWindow = null;
		}
		
		if(inds.size()==0) return;
		mIndexView = getLayoutInflater().inflate(R.layout.list, null);

		LinearLayout layout1 = (LinearLayout) mIndexView.findViewById(R.id.list_layout);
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

			// A row is pre-checked when its playpos equals the product's. This happens before the
			// listener is attached, so no seek is triggered.
			if(pi.getPlaypos() == p.getPlaypos()) {
				group.clearCheck();
				radio.setChecked(true);
				radio.setSelected(true);
			}

			radio.setTag(pi);
			radio.setButtonDrawable(R.drawable.mm_rb_blue);
		}
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout1.addView(group, params2);
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkid) {
				int btnid = group.getCheckedRadioButtonId();
				if (btnid > 0) {
					RadioButton rb = (RadioButton) mIndexView.findViewById(btnid);
					PlayIndex p = (PlayIndex) rb.getTag();
					// Chapter positions are in seconds. A seek to 90 s, for example, goes to 90000
					// ms, and PROGRESS_CHANGED then redraws the bar.
					playedTime = p.getPlaypos();
					if (pd == null) {
						pd = CustomProgressDialog.createDialog(VideoPlayerActivity.this);
				        pd.show();
					}
					vv.seekTo(playedTime*1000);
					myHandler.sendEmptyMessage(PROGRESS_CHANGED);
				} else {
					C.showToast(VideoPlayerActivity.this, "选择无效");
				}
			}
		});
		mIndexWindow = new PopupWindow(mIndexView);
		return;
	}
	
	/**
	 * Cancels the pending hide and dismisses the loading dialog, then shows a full-screen splash
	 * anchored to vv. hideSplash sets splash to null, so after each dismissal this builds a new
	 * view and decodes the bitmap again.
	 */
	private void showSplash() {
    	cancelDelayHide();
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}		
	    if(splash == null)
	    {
	    	// Draws the play bitmap centred on the background colour, cropped to the screen when
	    	// it is larger. Example: a 400x300 bitmap on 1280x720 is drawn at left 440 and top
	    	// 210. Any touch resumes playback.
	    	splashView = new View(this) {
	        	Bitmap m_book_bg = null;
				Rect r1 = null;
				RectF r2 = null;
	        	{
	        		m_book_bg = BitmapFactory.decodeResource(getResources(), R.drawable.andisk_play);
	            	r1 = new Rect(0,0,m_book_bg.getWidth(), m_book_bg.getHeight());
	        		int left, top, width, height;
	        		
	        		if(m_book_bg.getWidth() > screenWidth) {
	        			width = screenWidth;
	        			left = 0;
	        		} else {
	        			width = m_book_bg.getWidth();
	        			left = (screenWidth-width)/2;
	        		}
	        		if(m_book_bg.getHeight() > screenHeight) {
	        			height = screenHeight;
	        			top = 0;
	        		} else {
	        			height = m_book_bg.getHeight();
	        			top = (screenHeight-height)/2;
	        		}

					Log.v(TAG, "left" + left);
					Log.v(TAG, "top" + top);
					Log.v(TAG, "width" + m_book_bg.getWidth());
					Log.v(TAG, "height" + m_book_bg.getHeight());
		            r2= new RectF(left,top,left + width,top + height);        		
	        	}
				@Override
				protected void onDraw(Canvas c) {
					super.onDraw(c);
					c.drawColor(getResources().getColor(R.color.background));
					if(m_book_bg != null)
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
		// A splash that hideController shrank to zero is still showing, so it is resized back to
		// the full screen rather than shown a second time.
		if(splash.isShowing())
		  splash.update(0,0,screenWidth,screenHeight);
		else
		{
			splash.showAtLocation(vv, Gravity.TOP|Gravity.LEFT,0,0);
			splash.update(0,0,screenWidth,screenHeight);
		}
		isSplashShow = true;
   }
	/**
	 * Built like the splash, with the welcome bitmap. A touch hides it instead of resuming
	 * playback.
	 */
	private void showWelcome() {
	    if(welcome == null)
	    {
	    	welcomeView = new View(this) {
	        	Bitmap m_book_bg = null;
				Rect r1 = null;
				RectF r2 = null;
	        	{
	        		m_book_bg = BitmapFactory.decodeResource(getResources(), R.drawable.video_welcome);
	            	r1 = new Rect(0,0,m_book_bg.getWidth(), m_book_bg.getHeight());
	        		int left, top, width, height;
	        		
	        		if(m_book_bg.getWidth() > screenWidth) {
	        			width = screenWidth;
	        			left = 0;
	        		} else {
	        			width = m_book_bg.getWidth();
	        			left = (screenWidth-width)/2;
	        		}
	        		if(m_book_bg.getHeight() > screenHeight) {
	        			height = screenHeight;
	        			top = 0;
	        		} else {
	        			height = m_book_bg.getHeight();
	        			top = (screenHeight-height)/2;
	        		}
					Log.v(TAG, "left" + left);
					Log.v(TAG, "top" + top);
					Log.v(TAG, "width" + m_book_bg.getWidth());
					Log.v(TAG, "height" + m_book_bg.getHeight());
		            r2= new RectF(left,top,left + width,top + height);        		
	        	}
				@Override
				protected void onDraw(Canvas c) {
					super.onDraw(c);
					c.drawColor(getResources().getColor(R.color.background));
					if(m_book_bg != null)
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
		if(welcome.isShowing())
			welcome.update(0,0,screenWidth,screenHeight);
		else
		{
			welcome.showAtLocation(vv, Gravity.TOP|Gravity.LEFT,0,0);
			welcome.update(0,0,screenWidth,screenHeight);
		}
		isWelcomeShow = true;
	}

	private boolean isSplashShow = false;
	private boolean isWelcomeShow = false;
	/**
	 * Dismisses the splash and drops the reference, then closes the loading dialog whether or not
	 * a splash was showing.
	 */
	private void hideSplash() {
		if(splash != null && splash.isShowing()) 
		{
			splash.update(0,0,0,0);
			splash.dismiss();
			splash = null;
			isSplashShow = false;
		}
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
	private void hideWelcome() {
		if(welcome != null && welcome.isShowing()) 
		{
			welcome.update(0,0,0,0);
			welcome.dismiss();
			welcome = null;
			isWelcomeShow = false;
		}
	}
	/**
	 * Removes every pending HIDE_CONTROLER message.
	 */
	private void cancelDelayHide() {
		myHandler.removeMessages(HIDE_CONTROLER);
	}
	/**
	 * When isSilent is set, the stream is forced to 0 whatever index is passed. The volume
	 * button's alpha is then updated to match the new level.
	 */
	private void updateVolume(int index) {
        if(mAudioManager!= null){
    		if(isSilent)
        	{
        	    mAudioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0);
                currentVolume = 0;
        	}
        	else
        	{
        	    mAudioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, index, 0);
                currentVolume = index;
        	}
        	int alphaValue = findAlphaFromSound();
        	bnVolume.setAlpha(alphaValue);
        }
	}
	private int findAlphaFromSound() {
		int alpha = 204;
		if(mAudioManager != null)
		{
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Alpha runs from 85 at silence to 204 at the maximum. Example: level 7 of 15 gives 85
			// + 833/15 = 140. Without an AudioManager the value stays at 204.
			alpha = 85 + (currentVolume*119/maxVolume);
		}
		return alpha;
	}
	/**
	 * Replaces the static playlist. onPostCreate and the playlist popup replace it again from the
	 * PlayInfo they load.
	 */
	public static void setPlayList(ArrayList<PlayInfo> list)
	{
		playList = list;
	}
	
	/**
	 * The title is shown as the back button's text in the top bar.
	 */
	void setWindowTitle(String title) {
		backButton.setText(title);
	}
}
