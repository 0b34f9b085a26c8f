/*
 * Plays a course video in a portrait or landscape player, with a four-page tab pager below it for
 * chapters, outline entries, chapter materials and interactive timeline items ("paths"). getData
 * builds and picks a chapter on a worker thread, and its results reach the UI as mHandle_Product
 * messages. mHandle_Video runs a repeating 500 ms tick that updates the seek bars, stores the
 * position and, through showSynPlay, moves the path and outline lists to the playback point,
 * pausing at an earlier unanswered question. State is shared through many fields (isPaused,
 * isFullScreen, m_cp, mPaths, mOutlines) and static sizes and lists. onCreate wires the views, and
 * onPostCreate measures the screen and starts the load.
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
import android.widget.SeekBar.OnSeekBarChangeListener;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The non-static inner adapters and holder classes below read and write this activity's fields
 * directly, so all list data belongs to the instance. The static fields (screen sizes, playList,
 * playIndex, product, position) are shared by every instance of the class.
 */
public class product_video_activity extends BaseActivity {
	/**
	 * Only builds views and listeners; no catalogue data is loaded here. The intent must carry
	 * extras, because getExtras is dereferenced. mAttrs and the four list adapters are set at the
	 * end, and onPostCreate's getData depends on them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AndbookApp) getApplicationContext();
		setContentView(R.layout.product_video);
		vp=new ViewerPreferences(this);
		mInflater = LayoutInflater.from(this);
		
		// Cleared here so the idle handler and the progress callback act. onDestroy and the back
		// key set it to true, and those callbacks then skip their work or finish.
		isCloseing=false;
		// handler to hide controller at the first time the Activity Start Up
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				// Runs the first time the main queue goes idle, when vv is laid out and can anchor
				// popups; returning false unregisters the handler after this single pass. In full
				// screen it shows the bottom controller and top title popups; in portrait it
				// reveals the inline bars. Either way the auto-hide is armed after TIME.
				if(!isCloseing){
					if (isFullScreen) {
						if (controler != null&&vv.isShown()) {
							    controler.showAtLocation(vv,Gravity.BOTTOM, 0, 0);
			                    controler.update(0, 0, screenWidth, controlHeight);
						}
						if (extralWindow != null&&vv.isShown()) {
								extralWindow.showAtLocation(vv,Gravity.TOP, 0, 0);
								extralWindow.update(0, 0, screenWidth, extralHeight);
						}
						// A fresh preferences object is read here. The welcome is shown only while
						// the stored flag is 1, and 2 is written before showing it, so later
						// launches skip it.
						ViewerPreferences vp=new ViewerPreferences(product_video_activity.this);
						if(vp.isShowVideoWelcome()==1&&vv.isShown()){
							vp.setVideoWelcome(2);
							showWelcome();
						}
					} else {
						if(vv.isShown()){
							controler2.setVisibility(View.VISIBLE);
							extral2.setVisibility(View.VISIBLE);
						}
					}
					mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
				}
					return false;
			}
		});
		// control view
		controlView = this.getLayoutInflater().inflate(
				R.layout.video_controler, null);
		// The controller inflated from video_controler lives in a PopupWindow that is used in full
		// screen. controler2 and extral2 are the in-layout bars used in portrait, and
		// hideController and the tap handler toggle both sets together.
		controler = new PopupWindow(controlView);
		controler2 = (LinearLayout) this.findViewById(R.id.ll_playcontroller);
		extral2 = (LinearLayout) this.findViewById(R.id.ll_playtitle);
		durationTextView = (TextView) this.findViewById(R.id.duration);
		playedTextView = (TextView) this.findViewById(R.id.has_played);
		mSoundView = new SoundView(this);
		// Each change from the sound view cancels the pending auto-hide, applies the level and
		// re-arms the 5-second hide, so the bar stays up while the user adjusts.
		mSoundView.setOnVolumeChangeListener(new SoundView.OnVolumeChangedListener() {
					@Override
					public void setYourVolume(int index) {
						cancelDelayHide();
						updateVolume(index);
						hideControllerDelay();
					}
		});
		mSoundWindow = new PopupWindow(mSoundView);

		// extralview
		extralView = this.getLayoutInflater()
				.inflate(R.layout.video_extral, null);
		extralWindow = new PopupWindow(extralView);
		// Adds the floating indicator once at size 0x0. showIndView and hideIndView afterwards
		// only resize it through updateViewLayout, and removeIndView in destroy_2 detaches it.
		createIndView();

		m_play_area = (RelativeLayout) this.findViewById(R.id.play_area);
		// play controller
		m_play_cover = (LinearLayout) this.findViewById(R.id.play_cover);
		m_play_loading = (LinearLayout) this.findViewById(R.id.play_loading);

		final View noteLayout = this.getLayoutInflater().inflate(R.layout.note_list,
				null);
		mNoteView = (ListView) noteLayout.findViewById(R.id.listview);
		mNoteWindow = new PopupWindow(noteLayout);
		// The note adapter reads the mData field, which stays null until getNote's message 2301
		// fills it, so the list starts with no rows.
		mNoteAdapter = new MyAdapter(this);
		mNoteView.setAdapter(mNoteAdapter);

			position = -1;
		
		backButton = (Button) extralView.findViewById(R.id.btnBack);
		backButton2 = (Button) this.findViewById(R.id.iv_recordcourse_back);
		// This button sits in the full-screen title popup, so it only returns to portrait.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isFullScreen = false;
				changeScreen();
			}
		});
		// Mirrors the back key in dispatchKeyEvent: leave full screen first, otherwise close the
		// activity.
		backButton2.setOnClickListener(new OnClickListener() {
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
		bnPlay2 = (ImageView) this.findViewById(R.id.iv_recordcourse_start);
		bnOutline = (Button) controlView.findViewById(R.id.btnOutline);
		bnVolume = (ImageButton) controlView.findViewById(R.id.btnVolume);
		bnFullScreen = (ImageView) this.findViewById(R.id.iv_stretch);
		bnMore = (ImageButton) extralView.findViewById(R.id.btnMore);
		bnVideos = (Button) extralView.findViewById(R.id.btnVideos);

		vv = (VideoView) findViewById(R.id.vv);
		
		// Only the first error while isOnline is true raises the dialog. isOnline is cleared
		// before the dialog is built, so repeated errors from the same stream do not stack
		// dialogs. Later errors return false and are left to the player.
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// what 指出错误类型，extra提供关于错误的详细信息，这里不使用
				boolean result = false;
				if(isOnline) {
					isOnline = false;// 防止出错后重复弹出
					AlertDialog.Builder builder = new AlertDialog.Builder(product_video_activity.this);
					builder.setTitle("错误").setMessage("网络不稳定,可以稍后重试或者下载后打开").setPositiveButton("确定",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											// On confirmation the buffer percentage and the
											// position in seconds are recorded on the static
											// product. The dialog and loading panel are then
											// cleared, the cover returns and playback is released.
											product.updatePlayFlow(vv.getBufferPercentage(),vv.getCurrentPosition()/1000);
											// 播放器出错，更新播放状态
											if (pd != null) {
												pd.dismiss();
												pd = null;
											}
											hideLoadingView();
											showCover();
											vv.stopPlayback();
										}
									}).setCancelable(false).show();

					result = true;
				}
				return result;
			}
		});
		// Re-applies the full or default scale whenever the video view reports a new size, so a
		// freshly loaded video is fitted to the current mode.
		vv.setMySizeChangeLinstener(new VideoView.MySizeChangeLinstener() {
			@Override
			public void doMyThings() {
				setScreen();
			}
		});

		// volume control
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// maxVolume is the music stream's top step. It is the clamp in setVolume, the divisor in
		// findAlphaFromSound and the scale for swipe volume in onScroll.
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Opens the more menu with request code 1092. onActivityResult acts only when the result
		// code is also 1092 and reads the chosen action from the rtn extra.
		bnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("rtnCode", 1092);
				i.putExtra("url", mUrl);
				i.setClass(product_video_activity.this,
						VideoMoreMenuActivity.class);
				product_video_activity.this.startActivityForResult(i,1092);
			}
		});
		// Event Process
		bnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isPaused picks the direction. setVideoPlay and setVideoPause each set it along
				// with the icons of both play buttons, so the toggle stays in step with what is
				// shown.
				if (isPaused) {
					setVideoPlay();
				} else {
					setVideoPause();
				}
			}
		});

		bnPlay2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPaused) {
					setVideoPlay();
				} else {
					setVideoPause();
				}
			}
		});

		// Only flips the flag and requests an orientation. Resizing happens in
		// onConfigurationChanged, which re-measures with getScreenSize and rescales through
		// setScreen.
		bnFullScreen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isFullScreen = !isFullScreen;
				changeScreen();
			}
		});

		bnOutline.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The index popup exists only after setIndexPopup found entries. When it is
				// already showing it is only resized to the current list size. Each press flips
				// isIndexShow and re-arms the auto-hide.
				if (mIndexWindow != null) {
					cancelDelayHide();
					if (mIndexWindow.isShowing()) {
						mIndexWindow.update(15, 0, LIST_WIDTH,
								LIST_HEIGHT);
					} else {
						mIndexWindow.showAtLocation(vv,
								Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
						mIndexWindow.update(15, 0, LIST_WIDTH,
								LIST_HEIGHT);
					}
					isIndexShow = !isIndexShow;
					hideControllerDelay();
				}
			}
		});

		bnVideos.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mPlayListWindow != null) {
					cancelDelayHide();
					if (mPlayListWindow.isShowing()) {
						mPlayListWindow.update(15, 0, LIST_WIDTH,
								LIST_HEIGHT);
					} else {
						mPlayListWindow.showAtLocation(vv,
								Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
						mPlayListWindow.update(15, 0, LIST_WIDTH,
								LIST_HEIGHT);
					}
					isPlayListShow = !isPlayListShow;
					hideControllerDelay();
				}
			}
		});

		// SeekBar初始化
		seekBar = (SeekBar) controlView.findViewById(R.id.seekbar);
		// The maximum of this full-screen bar is the duration in milliseconds, set in onPrepared,
		// so progress values go straight to seekTo. Starting a drag cancels the auto-hide and
		// ending it re-arms it.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v("product_video_activity", "stop track touch");
				mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.v("product_video_activity", "start track touch");
				mHandle_Video.removeMessages(HIDE_CONTROLER);
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				// A user drag shows the progress dialog once and sets isJump, so onCompletion will
				// not report the chapter finished. It also sets m_cp.playpos to -1 and clears the
				// user's recent record, so no saved resume point is applied to this chapter.
				if (fromUser) {
					if (pd == null) {
						pd = CustomProgressDialog.createDialog(product_video_activity.this);
						pd.show();
					}
					isJump=true;

					try {
						if(m_cp!=null){
							m_cp.playpos=-1;
							com.Telbemex.data.Config.andUser.clearRecent(product_video_activity.this,m_cp.getResourceurl());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					vv.seekTo(progress);
					mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
					Log.v("product_video_activity","progress changed at " + progress + " fromuser " + fromUser);
				} else {
					// Non-user changes come from showProgress on each tick. The first tick seen
					// while playing after playVideo (mFirstPlay) switches to the outline tab if
					// there are outlines. Every playing tick calls hideSplash, which clears the
					// dialog and loading panel. A close requested during loading is carried out
					// here.
					if (vv.isPlaying()) {
						if(mFirstPlay){
							if(mOutlines!=null&&mOutlines.size()>0){
								product_video_activity.this.changeToPage(POS_OUTLINE); 
							}
							mFirstPlay=false;
						}
						hideSplash();
						if(isCloseing){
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
		});
		
		// Portrait seek bar with the same millisecond contract. A drag shows the loading panel
		// instead of the dialog, and playing ticks only call hideSplash.
		seekBar2 = (SeekBar) this.findViewById(R.id.sb_progress);
		seekBar2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v("product_video_activity", "stop track touch");
				mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.v("product_video_activity", "start track touch");
				mHandle_Video.removeMessages(HIDE_CONTROLER);
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				if (fromUser) {
					showLoadingView();

					try {
						if(m_cp!=null){
							m_cp.playpos=-1;
							com.Telbemex.data.Config.andUser.clearRecent(product_video_activity.this,m_cp.getResourceurl());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					vv.seekTo(progress);
					mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
					Log.v("product_video_activity","progress changed at " + progress + " fromuser " + fromUser);
				} else {
					if (vv.isPlaying()) {
						hideSplash();
					}
				}
			}
		});
		
		// 手势检测器
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
			// Volume when the current swipe began. onScroll adds the swipe offset to this base, so
			// moving the finger back returns to the start level instead of accumulating.
			private int scollVolume;

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Taps are ignored while loading. In portrait, a tap outside the videoWidth x
				// videoHeight area measured in getScreenSize is ignored, so touches on the lists
				// below do not toggle the player. On the cover a tap starts the current chapter;
				// over the play area it toggles the inline bars.
				if (isLoadingView()) {
					return true;
				}
				if(e==null) return true;
				if(!isFullScreen){
					flingX= (int) e.getX();
					scollY= (int) e.getY();
					if(flingX>videoWidth||flingX<0||scollY>videoHeight||scollY<0){
						return true;
					}
				}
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
				} else if (m_play_area.isShown()) {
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
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Removes the pending tick and auto-hide before toggling. setVideoPlay queues a
				// new tick after 500 ms; setVideoPause only refreshes progress once.
				if (isLoadingView()) {
					return true;
				}
				if(e==null) return true;
				if(!isFullScreen){
					flingX= (int) e.getX();
					scollY= (int) e.getY();
					if(flingX>videoWidth||flingX<0||scollY>videoHeight||scollY<0){
						return true;
					}
				}
				mHandle_Video.removeMessages(PROGRESS_CHANGED);
				cancelDelayHide();
				if (isPaused) {
					setVideoPlay();
				} else {
					setVideoPause();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// In portrait, both the start and the current point of the scroll must lie inside
				// the video area, or the scroll is consumed without effect.
				if (isLoadingView()) {
					return true;
				}
				if(e1==null) return true;
				if(e2==null) return true;
				if(!isFullScreen){
					flingX= (int) e1.getX();
					int y1= (int) e1.getY();
					if(flingX>videoWidth||flingX<0||y1>videoHeight||y1<0){
						return true;
					}
					int x2=(int) e2.getX();
					int y2=(int) e2.getY();
					if(x2>videoWidth||x2<0||y2>videoHeight||y2<0){
						return true;
					}
				}
				// A scroll counts as vertical when it has moved more than 5 px up or down, less
				// than 50 px sideways, and the last step exceeds 0.5 px; other scrolls return
				// false. The first such event of a touch (scollY reset to -1 on touch down)
				// records the start Y, the volume and the window brightness.
				if(Math.abs(e1.getY()-e2.getY())>5&&Math.abs(e1.getX()-e2.getX())<50&&Math.abs(distanceY)>0.5){
					if (scollY==-1.0F) {
						scollY=e1.getY();
						AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						scollVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						scollBright = lp.screenBrightness;
					}
					// 右半屏上下滑动调节音量
	                if (e1.getX() > screenWidth/2) {
	                        // Two pixels of upward travel are one percent of maxVolume. With
	                        // maxVolume 15, a 100 px swipe up gives p = 50 and 15*50/100 = 7 steps
	                        // above the start volume, and setVolume clamps the sum. Swipes on the
	                        // left half change nothing.
	                        int p = (int)(scollY - e2.getY()) / 2;
	                        int volume = maxVolume * p / 100;
	                        volume = volume + scollVolume;
	                        setVolume(volume);
	                }
					return true;
				}
				
				return false;
			}
		});
		
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				// The duration in milliseconds becomes the maximum of both bars and is then split
				// into h:m:s. For 3725000 ms: 3725 s, minute 62, hour 1, second 5, minute 2, shown
				// as 01:02:05.
				int i = vv.getDuration();// 毫秒级数据
				Log.d("onPrepared", i + "");
				seekBar.setMax(i);
				seekBar2.setMax(i);
				i /= 1000;
				int minute = i / 60;
				int hour = minute / 60;
				int second = i % 60;
				minute %= 60;
				durationTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
				// The resume point is the larger of m_cp.playpos (set by getProductUrl) and the
				// position saved locally, both in seconds. A positive result defers the start
				// until the seek below completes.
				if(m_cp!=null){
					int pos=getRecent(m_cp);
					if(pos>0 && pos>m_cp.playpos){
						m_cp.playpos=pos;
					}
				}
				if(m_cp!=null && m_cp.playpos>0){
					playedTime = m_cp.playpos;
					// When resuming, start is deferred to onSeekComplete, so playback begins at
					// the saved point and not from zero. The listener removes itself, so later
					// seeks on this player do not call start.
					player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
						@Override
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
					// playedTime holds seconds on this path, so it is scaled to milliseconds for
					// seekTo.
					vv.seekTo(playedTime*1000);
					Log.v("product_video_activity","seek to " + playedTime);
				}else{
					// Without a resume point playback starts at once and the 500 ms tick begins.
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
		
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// The player is paused first. If the path found for the final second
				// (getPathbyPlaypos with the duration in seconds) is not studied, the path page is
				// shown and the method returns, so the next chapter does not start until that item
				// is done.
				setVideoPause();
				int i = vv.getDuration();// 毫秒级数据				
				int path_pos=getPathbyPlaypos(i/1000);
				if(path_pos>=0){
					Inter inter=mPaths.get(path_pos);
					if(!inter.study){
						C.showToast(product_video_activity.this, "您还需要完成路径里的问题");
						changeToPath(path_pos); 
						return;
					}
				}
				
				// Otherwise the player is released, and the chapter is reported finished unless
				// the user dragged a seek bar in it. The next row with a product is then selected.
				vv.stopPlayback();
				try {
					if(!isJump) saveProductProgress();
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
		
		// Each tab title jumps to its page constant; createVideoPages fixes the pager order as
		// chapter, outline, resource, path.
		tv_chapter = (TextView) this.findViewById(R.id.directory_title);
		tv_chapter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				product_video_activity.this.changeToPage(POS_CHAPTER); 
			}
		});

		tv_outline = (TextView) this.findViewById(R.id.outline_title);
		tv_outline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				product_video_activity.this.changeToPage(POS_OUTLINE); 
			}
		});
		
		tv_resource = (TextView) this.findViewById(R.id.resource_title);
		tv_resource.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				product_video_activity.this.changeToPage(POS_RESOURCE); 
			}
		});
		
		tv_path = (TextView) this.findViewById(R.id.path_title);
		tv_path.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				product_video_activity.this.changeToPage(POS_PATH); 
			}
		});
		
		// subtype is required. A non-null productname makes getData select the chapter row with
		// exactly that name.
		Intent intent = this.getIntent();
		mSubtype = intent.getExtras().getString("subtype");
		mSupertype = intent.getExtras().getString("supertype");
		mProductname = intent.getExtras().getString("productname");
		if(mSubtype==null) {
			C.showToast(this, "传递类别参数有错误，无法显示课程");
		}else{
			try {
				String filters = intent.getExtras().getString("filters");
				// mAttrs stays null for a subtype that is not configured, and getData then posts
				// PRODUCT_DATA_EMPTY. A blank filters extra means no filters; mFilters is only
				// forwarded as the filter extra to opened documents. An invalid filters string
				// throws before the adapters are built, and the handlers skip null adapters.
				mAttrs=getAttrs(this,mSubtype);
				if (filters == null || filters.trim().equals("")) {
					mFilters = null;
				} else {
					mFilters = new JSONArray(filters);
				}
				
				mChapterAdapter=new ChapterAdapter(this); 
				mOutlineAdapter=new OutlineAdapter(this); 
				mResourceAdapter=new ResourceAdapter(this);
				mPathHeadAdapter= new PathHeadAdapter(this);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}		
	}  
	
	/**
	 * Registers the ControlView overlay with size 0x0, so it is attached but takes no space. A
	 * TYPE_SYSTEM_ALERT window needs the system alert window permission for addView to succeed.
	 */
	private void createIndView() {  
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();    
        // 获取WindowManager  
       mIndWindow = (WindowManager)getApplication().getSystemService("window");  
       Log.i("product_video_activity", "mWindowManager--->"+ mIndWindow); 
        // 设置LayoutParams相关参数    
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统提示类型,重要  
        wmParams.format = 1;   
        // Not focusable, so key events such as back keep going to the activity while the overlay
        // is attached.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.CENTER;  
        // 设置x、y初始值  
        wmParams.x = 0;  
        wmParams.y = 0;  
  
        // 设置悬浮窗口长宽数据    
        wmParams.width = 0;  
        wmParams.height = 0;  
  
        mFloatLayout = new ControlView(product_video_activity.this); 
        mIndWindow.addView(mFloatLayout, wmParams); 
    }  
	
	/**
	 * Resizes the same overlay to wrap its content in the centre and makes it visible.
	 * setVieoProgress, setVolume and setBrightness call this before writing their value into it,
	 * and hideController shrinks it again.
	 */
	private void showIndView() {		
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();    
        if(wmParams!=null){
	        // 设置LayoutParams相关参数    
	        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统提示类型,重要  
	        wmParams.format = 1;   
	        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	        wmParams.gravity = Gravity.CENTER;  
	        // 设置x、y初始值  
	        wmParams.x = 0;  
	        wmParams.y = 0;  
	  
	        // 设置悬浮窗口长宽数据    
	        wmParams.width =WindowManager.LayoutParams.WRAP_CONTENT;  
	        wmParams.height =WindowManager.LayoutParams.WRAP_CONTENT;  
  
	        mIndWindow.updateViewLayout(mFloatLayout,wmParams);; 
	        mFloatLayout.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Shrinks the overlay to 0x0 at the top left and hides it instead of removing it, so a later
	 * showIndView can restore it with updateViewLayout alone.
	 */
	private void hideIndView() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();    
        if(wmParams!=null){
	        // 设置LayoutParams相关参数    
	        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统提示类型,重要  
	        wmParams.format = 1;   
	        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	        wmParams.gravity = Gravity.LEFT | Gravity.TOP;  
	  
	        // 设置悬浮窗口长宽数据    
	        wmParams.width =0;  
	        wmParams.height = 0;  
  
	        mIndWindow.updateViewLayout(mFloatLayout,wmParams); 
	        mFloatLayout.setVisibility(View.INVISIBLE);
        }
	}
  
    /**
     * Detaches the overlay from the window manager; destroy_2 calls this during teardown.
     */
    public void removeIndView(){
    	if(mFloatLayout!=null){
    		mIndWindow.removeView(mFloatLayout);
    	}
    }
    
    /**
     * Guard used by gestures, touch and the select methods: returns true while the loading panel
     * is on screen, and the caller then drops the action.
     */
    boolean isLoadingView(){
    	if(m_play_loading.isShown()){
			C.showToast(getApplicationContext(), "请耐心等待，加载完成后再操作");
			return true;
		}
    	return false;
    }
    /**
     * The play area, cover and loading panels are exclusive: this method, hideLoadingView and
     * showCover each leave exactly one of them visible. The loading image's background must be an
     * AnimationDrawable for the casts here and in hideLoadingView.
     */
    private void showLoadingView() {
		m_play_area.setVisibility(View.INVISIBLE);
		m_play_cover.setVisibility(View.INVISIBLE);
		m_play_loading.setVisibility(View.VISIBLE);
		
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
		
		ImageView imageView = (ImageView) m_play_loading.findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.stop();
	}
    
    // ---/Setting---//
	public void setVieoProgress(int p) {// 快进或者快退
		// Moves by p seconds from the current position, clamped to 0..duration. At 10000 ms with p
		// = -15 the target -5000 becomes 0. The sign picks the rewind or fast-forward display on
		// the overlay, and PROGRESS_SHOW refreshes the bars once.
		int progress = vv.getCurrentPosition();
		showIndView();
		if (p < 0) {
			progress += p *1000;
			if (progress < 0) {
				progress = 0;
			}
			mFloatLayout.setRew(progress);
		} else {
			progress += p*1000;
			int max = vv.getDuration();
			if (progress > max) {
				progress = max;
			}
			mFloatLayout.setFF(progress);
		}

		vv.seekTo(progress);
		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
	}

	/**
	 * Puts the splash overlay over the video, which also dismisses the progress dialog, before
	 * pausing. The bars are refreshed once and isPaused is set last.
	 */
	public void setVideoPause() {
		showSplash();

		vv.pause();
		bnPlay.setImageResource(R.drawable.play);
		bnPlay2.setImageResource(R.drawable.recordcourse_start);

		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);

		isPaused = true;
	}
	
	private ControlView mFloatLayout;
	/**
	 * Shows the loading panel until a later tick sees the player running; the seek bar callback
	 * then calls hideSplash, which switches back to the play area. The tick is queued 500 ms after
	 * the start.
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
	 * Clamps v to 0..maxVolume (20 with a maximum of 15 becomes 15). It shows the value on the
	 * overlay and applies it through updateVolume, which writes 0 instead while isSilent is set.
	 */
	public void setVolume(int v) {
		this.currentVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
		currentVolume=v;
		if (currentVolume > maxVolume) {
			currentVolume = maxVolume;
		}
		if (currentVolume < 0) {
			currentVolume = 0;
		}
		showIndView();
		mFloatLayout.setVolume(currentVolume);
		updateVolume(currentVolume);
	}
	
	/**
	 * Window brightness is clamped to 0.2..1.0: 1.3 becomes 1.0 and 0.1 becomes 0.2. Only this
	 * window's attribute changes, not the system setting.
	 */
	public void setBrightness(float brightness){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		if(lp.screenBrightness>1.0f) lp.screenBrightness=1.0f;
		else if(lp.screenBrightness<0.2f) lp.screenBrightness=0.2f;
		getWindow().setAttributes(lp);
		
		showIndView();
        mFloatLayout.setBright(lp.screenBrightness);
	}
	
	/**
	 * Decides by the URL suffix alone: mp3 or wav, in any case and with spaces trimmed, counts as
	 * audio. Used to title an attachment played without a PlayInfo.
	 */
	private boolean isSound(){
		String suffix = WebUtils.getSuffix(mUrl);
		if(suffix!=null && suffix.trim().length()>0 && (suffix.trim().toLowerCase().equals("mp3") || suffix.trim().toLowerCase().equals("wav"))){
			return true;
		}
		return false;
	}

	/**
	 * Applies the scale for the current mode and, while the controller is flagged visible,
	 * re-shows it so its popups take the new width.
	 */
	private void setScreen() {
		if (isFullScreen) {
			setVideoScale(SCREEN_FULL);
		} else {
			setVideoScale(SCREEN_DEFAULT);
		}

		if (isControllerShow) {
			showController();
		}
	}

	/**
	 * Only requests the orientation, so isFullScreen must already hold the target mode.
	 */
	private void changeScreen() {
		if (isFullScreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1092 && resultCode==1092 && data!=null){
				int rtn=data.getIntExtra("rtn", 0);
				switch(rtn){
					case 1:// 播放列表
						if (mPlayListWindow != null) {
							cancelDelayHide();
							if (mPlayListWindow.isShowing()) {
								mPlayListWindow.update(15, 0, LIST_WIDTH,
										LIST_HEIGHT);
							} else {
								mPlayListWindow.showAtLocation(vv,
										Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
								mPlayListWindow.update(15, 0, LIST_WIDTH,
										LIST_HEIGHT);
							}
							isPlayListShow = !isPlayListShow;
							hideControllerDelay();
						}
						break;
					case 2:// 节点列表
						if (mIndexWindow != null) {
							cancelDelayHide();
							if (mIndexWindow.isShowing()) {
								mIndexWindow.update(15, 0, LIST_WIDTH,
										LIST_HEIGHT);
							} else {
								mIndexWindow.showAtLocation(vv,
										Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
								mIndexWindow.update(15, 0, LIST_WIDTH,
										LIST_HEIGHT);
							}
							isIndexShow = !isIndexShow;
							hideControllerDelay();
						}
						break;
					case 3:// 笔记
						if (mNoteWindow != null) {
							cancelDelayHide();
							isNoteShow = !isNoteShow;
							if (mNoteWindow.isShowing()) {
								mNoteWindow.update(15, 0, LIST_WIDTH,
										LIST_HEIGHT);
							} else {
								mNoteWindow.showAtLocation(vv,
										Gravity.RIGHT | Gravity.CENTER_VERTICAL, 15, 0);
								mNoteWindow.update(15, 0, LIST_WIDTH,
										LIST_HEIGHT);
							}
							hideControllerDelay();
						}
						break;
					case 4:// 收藏
						// Acts on the static product of the current video and toggles by its
						// present state.
						if(product.isFavorite()){
							product.unfavorite();
							Toast.makeText(this, "取消成功", Toast.LENGTH_SHORT).show();
						}else{
							product.favorite();
							Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
						}
						break;
					case 5:// 赞
						AndbookApp app=(AndbookApp)this.getApplicationContext();
						User u=app.getUser_2();
						// Without a user nothing happens. A vote is added only when the user has
						// not already voted for this URL.
						if(u!=null){
							try {
								boolean r=u.isUp(mUrl);
								if(r){
									C.showToast(this.getApplicationContext(),"已经赞过");
								}else{
									u.addUp(this, mUrl);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
				}
			
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The lookup key is the last path segment of m_cp's resource URL, so a/b/lesson1.mp4 is looked
	 * up as lesson1.mp4. Returns 0 when m_cp is null.
	 */
	public int getRecent(CacheProduct cp){
		int pos=0;
		if(m_cp!=null){
			String url=m_cp.getResourceurl();
			String resouceurl=url.substring(url.lastIndexOf("/")+1);	
			ViewerPreferences v=new ViewerPreferences(this);
			pos=v.getRecent(resouceurl);
		}
		return pos;
	}
	
	/**
	 * Runs on every 500 ms tick and stores the current whole second under the last path segment of
	 * mUrl.
	 */
	private void savepos(){
		int pos=vv.getCurrentPosition()/1000;
		String resouceurl=mUrl.substring(mUrl.lastIndexOf("/")+1);
		
		ViewerPreferences v1=new ViewerPreferences(this);
		v1.addRecent(resouceurl, pos);
	}
	
	/**
	 * Secondary progress converts the buffer percentage to the bar's millisecond scale: 40 percent
	 * of a 600000 ms bar is 240000. Offline playback shows no buffer. Reaching a positive duration
	 * reports the chapter as 100 percent played.
	 */
	private void showProgress() {
		int i = vv.getCurrentPosition();
		seekBar.setProgress(i);
		seekBar2.setProgress(i);
		if (isOnline) {
			int j = vv.getBufferPercentage();
			seekBar.setSecondaryProgress(j * seekBar.getMax() / 100);
		} else {
			seekBar.setSecondaryProgress(0);
		}
		int ii = i;
		ii /= 1000;
		int minute = ii / 60;
		int hour = minute / 60;
		int second = ii % 60;
		minute %= 60;
		playedTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
		
		showSynPlay(i);
		int max = vv.getDuration();
		if(max>0 && i>=max){
			m_cp.updatePlayFlow(100, max/1000);
		}
	}

	/**
	 * Position in milliseconds of the last path sync. Because it starts at 0, the first sync runs
	 * once playback passes 2 seconds.
	 */
	int last_pos=0;
	void showSynPlay(int i){
		// Runs at most once per 2000 ms of playback position, and at once when the position moves
		// back before last_pos (a seek backwards or a new chapter); a seek forward runs it on the
		// next tick.
		if(i-last_pos>=2000 || i<last_pos){// 2秒同步一次
			last_pos=i;
			// Finds the path at the current second, which getPathbyPlaypos also marks selected,
			// and the first unstudied question path before it. If there is one, the path page
			// opens on it and the player pauses and seeks to its position, so playback does not
			// run on past an unanswered question.
			int path_pos = getPathbyPlaypos(i / 1000);
			Inter last = getLastUnCompletePath(path_pos);
			if(last!=null){
				int lastPos=-1;
				for(i=0;i<mPaths.size();i++){
					Inter t=mPaths.get(i);
					if(t.id==last.id){
						lastPos=i;
						break;
					}
				}
				if(lastPos>=0){
					changeToPage(POS_PATH); 
					 if(mPathPager!=null){
							mPathPager.setCurrentItem(lastPos);
							playedTime=last.playpos;
							setVideoPause();
							vv.seekTo(playedTime*1000);

							mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
							Toast.makeText(this, "您需要确认路径里的问题", Toast.LENGTH_SHORT).show();
							return;
					 }
				}
			}
			// With no pending question, the path pager follows playback, and the outline and path
			// lists are refreshed when both an outline and a path match.
			if(path_pos>=0){
				this.changeToPath(path_pos);
			}
			
			int outline_pos = getOutlinebyPlaypos(i / 1000);
			if(outline_pos>=0){
				if(path_pos>=0) mHandle_Product.sendEmptyMessage(OUTLINE_DATA_READY);
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event, even while loading; the loading guard then consumes the
		// event.
		boolean result=mGestureDetector.onTouchEvent(event);
		// Each touch starts a new swipe, which reads its start volume again (onScroll's -1 sentinel).
		if(event.getAction()==MotionEvent.ACTION_DOWN) scollY=-1.0F;
		if (isLoadingView()) {
			return true;
		}
		return result;
	}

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

	@Override
	protected void onPause() {
		super.onPause();
		playedTime = vv.getCurrentPosition();//毫秒
		vv.pause();
		bnPlay.setImageResource(R.drawable.play);
		bnPlay2.setImageResource(R.drawable.recordcourse_start);

		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
		isPaused = true;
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
		showCover();
		Log.d("REQUEST", "NEW AD !");

		if (isFullScreen) {// 如果是播视频时FullScreen切换到后台
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		isCloseing=true;
		super.onDestroy();
		destroy_2();
	}

	/**
	 * Removes the ticks and the auto-hide, then dismisses each popup and nulls it, so later
	 * handler messages find null and skip. If still playing, the buffer and position are reported
	 * from a new thread and playback is stopped. The static lists are cleared and nulled because
	 * they outlive this instance.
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
		if(mNoteWindow!=null){
			mNoteWindow.dismiss();
			mNoteWindow=null;
		}
		if(splash!=null){
			splash.dismiss();
			splash=null;
		}
		if(welcome!=null){
			welcome.dismiss();
			welcome=null;
		}

		if (vv.isPlaying()) {
			new Thread(new Runnable() {
				public void run() {
					if(product!=null)  product.updatePlayFlow(vv.getBufferPercentage(),vv.getCurrentPosition()/1000);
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

	// ---/Screen Process---//
	/**
	 * 获取屏幕宽和高，并设置播放区域尺寸
	 */
	@SuppressWarnings("deprecation")
	private void getScreenSize() {
		// Full screen: the area is the whole display, both bars are 100 px, and the side lists
		// take half the width and the height between the bars, so 1920x1080 gives lists of
		// 960x880. Portrait: the area is the display width by 60 percent of it (1080 wide gives
		// 1080x648), which also becomes the tap hit-test area, and the lists get size 0.
		if (isFullScreen) {
			// 横屏
			Display display = this.getWindowManager().getDefaultDisplay();
			screenHeight = display.getHeight();
			screenWidth = display.getWidth();
			controlHeight = 100;
			extralHeight = 100;
			LIST_WIDTH=screenWidth/2;
			LIST_HEIGHT=screenHeight-controlHeight-extralHeight;
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
			RelativeLayout video = (RelativeLayout) this
					.findViewById(R.id.video_top_layout);
			video.setLayoutParams(labelParams);

			ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
			vv.setLayoutParams(params1);

		} else {
			// 默认竖屏
			Display display = this.getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = (int) ((double) screenWidth * 0.6);
			videoWidth=screenWidth;
			videoHeight=screenHeight;
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
			RelativeLayout video = (RelativeLayout) this
					.findViewById(R.id.video_top_layout);
			video.setLayoutParams(labelParams);

			ViewGroup.LayoutParams params1 = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
			vv.setLayoutParams(params1);

			controlHeight = 100;
			extralHeight = 0;
			LIST_WIDTH=0;
			LIST_HEIGHT=0;
		}

	}

	// ---/Controller Process---//
	private void hideController() {
		// hide the Controller
		if (controler != null && controler.isShowing()) {
			// Popups are shrunk to zero height instead of dismissed, so showController can restore
			// them with update alone. The sound, list, note and splash popups are shrunk too,
			// their flags are cleared, and the floating indicator is hidden.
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

		// Hide SoundPopWindow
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

	private void hideControllerDelay() {
		// Queues one HIDE_CONTROLER after TIME. cancelDelayHide removes any pending one.
		mHandle_Video.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}

	/**
	 * In full screen the controller and title popups are first put up here. Assumes controler and
	 * extralWindow are non-null, as they are between onCreate and destroy_2.
	 */
	private void showController() {
		if (isFullScreen && !controler.isShowing()) {
			controler.showAtLocation(vv, Gravity.BOTTOM, 0, 0);
			extralWindow.showAtLocation(vv, Gravity.TOP, 0, 0);
		}
		// Restores the heights zeroed by hideController. In portrait extralHeight is 0, so the
		// title popup stays collapsed there.
		controler.update(0, 0, screenWidth, controlHeight);
		extralWindow.update(0, 0, screenWidth, extralHeight);
		View v = extralWindow.getContentView();
		v.setVisibility(View.VISIBLE);
		isControllerShow = true;
	}
	private ListView mNoteView; 
	private MyAdapter mNoteAdapter;
	private PopupWindow mNoteWindow;
	private ArrayList<Note> mNotes = null;
	 
	/**
	 * Rows for the note list. The field is replaced as a whole on the UI thread by message 2301.
	 */
	ArrayList<ViewHolder> mData = null; 
	
	/**
	 * Adapter for the note popup. Each ViewHolder carries one Note and gets the row's text views
	 * attached; every row reports id 0.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder=null;
		
		public MyAdapter(Context context) { 
			this.mInflater = LayoutInflater.from(context); 
		} 
		
		@Override 
		public int getCount() { 
			return (mData!=null)?mData.size():0; 
		} 

		@Override 
		public ViewHolder getItem(int index) { 
			return (mData!=null)?mData.get(index):null; 
		} 

		@Override 
		public long getItemId(int arg0) { 
			return 0; 
		} 

		/**
		 * Rows are bound by position from mData. The holder's view fields are re-pointed at the
		 * row being drawn, so a holder refers to whichever row displayed it last.
		 */
		public View getView(int position, View convertView, ViewGroup parent) { 
			this.holder=mData.get(position); 
			if (convertView == null) { 
				convertView = mInflater.inflate(R.layout.news_list_item, null);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				
				convertView.setTag(holder);
			} else { 
				holder.title= (TextView)convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
			} 
			Note note=holder.note;
			holder.title.setText(note.getTitle());
			holder.info.setText(note.getIntroduce());
          return convertView; 
		} 
	} 
	
	/**
	 * Runs on a worker thread. 2303 reports no notes and 2301 carries the filled list, which is set
	 * as mData only when that message is handled.
	 */
	private void getNote(){
		new Thread () { 
			public void run() { 
				if(m_cp==null){
					mHandle_Video.sendEmptyMessage(2303);// 无笔记数据
				}else{
					String productid=String.valueOf(m_cp.getId());
					// Notes are looked up by the current product id as a string. Each becomes a
					// new ViewHolder in a local list that is handed to the UI thread in the
					// message.
					mNotes = Note.getCacheNote(product_video_activity.this, productid);
					if(mNotes==null||mNotes.size()==0){
						mHandle_Video.sendEmptyMessage(2303);// 无笔记数据
						return;
					}
					ArrayList<ViewHolder> data=new ArrayList<ViewHolder>();
					for(int i=0;i<mNotes.size();i++){
						ViewHolder v=new ViewHolder();
						v.note=mNotes.get(i);
						data.add(v);
					}
					mHandle_Video.obtainMessage(2301, data).sendToTarget();// 笔记数据已就绪
				}
			}
		}.start();
	}
	

	/**
	 * Builds a radio list of same-type videos, checks the one whose URL equals p's, and replaces
	 * any earlier playlist popup. An empty list returns early and leaves the old popup and
	 * playList as they were.
	 */
	private void setPlayListPopup(PlayInfo p) {
		ArrayList<PlayInfo> inds= p.getSametypePlayInfos();
		
		if(inds.size()==0){
			return;
		}else{
			playList = inds;
		}
		
		mPlayListView = this.getLayoutInflater().inflate(R.layout.list, null);
		LinearLayout layout = (LinearLayout) mPlayListView.findViewById(R.id.list_layout);
		layout.removeAllViews();
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,80);
		RadioGroup group=new RadioGroup(this);
		group.setId(1);
		
		PlayInfo pi;
		RadioButton radio;
		for(int i=0;i<playList.size();i++){
			pi=playList.get(i);
			radio = new RadioButton(this);
			group.addView(radio,params);
			radio.setText(pi.getTitle());
			radio.setMaxLines(1);
			radio.setEllipsize(TextUtils.TruncateAt.END);
			if(pi.getUrl().equals(p.getUrl())){
				// Clearing before checking keeps a single checked button even when several entries
				// share p's URL.
				group.clearCheck();
				radio.setChecked(true);
			}
			radio.setTag(pi.getUrl());
			radio.setButtonDrawable(R.drawable.mm_rb_blue);
	    }
		
		LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(800,LinearLayout.LayoutParams.MATCH_PARENT);
		layout.addView(group,params2);
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {
				// Resolves the episode's URL, cached product and playable URI, then retitles.
				// Without a PlayInfo it plays the URI as a bare attachment with empty lists and
				// hides the more button. With one, it rebuilds both popups and the notes. Buttons
				// whose list is empty are hidden.
				int btnid=group.getCheckedRadioButtonId();
				if(btnid>0){
					showLoadingView();
					RadioButton rb=(RadioButton) mPlayListView.findViewById(btnid);
					String url=(String)rb.getTag();
					String title=(String)rb.getText();
					mUrl=WebUtils.getUrl(url);
					CacheProduct cp=CacheProduct.getCacheProduct(product_video_activity.this, mUrl);
					AndbookApp app=(AndbookApp)getApplicationContext();
					mUri=Uri.parse(app.getResourceUrl(cp));
					setWindowTitle(title);
					
					product = PlayInfo.getPlayInfo(product_video_activity.this, mUrl);
					if(product == null){
						playList = new ArrayList<PlayInfo>(); //播放列表
					    playIndex = new ArrayList<PlayIndex>(); //节点列表
				    	
				    	vv.stopPlayback();
						
						try {
							if(isSound()){
								setWindowTitle("播放音频附件");
							}else{
								setWindowTitle("播放视频附件");
							}
							
							bnMore.setVisibility(View.INVISIBLE);
							vv.setVideoURI(mUri);
							isOnline = true;
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(getApplicationContext(), "文档无法打开",
									Toast.LENGTH_SHORT).show();
							hideLoadingView();
						}
					}else{
						playList = product.getSametypePlayInfos(); //播放列表
					    playIndex = product.getPlayIndexes(); //节点列表
						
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
									Toast.LENGTH_SHORT).show();
							hideLoadingView();
						}
					}
					
					if (playList == null || playList.size() == 0) {
						bnVideos.setVisibility(View.GONE);
					}
					if (playIndex == null || playIndex.size() == 0) {
						bnOutline.setVisibility(View.GONE);
					}
					
				}else{
					C.showToast(product_video_activity.this, "选择的剧集无效");
				}
			}
		});
		
		if(mPlayListWindow!=null){
			mPlayListWindow.dismiss();
			mPlayListWindow=null;
		}
		mPlayListWindow = new PopupWindow(mPlayListView);
	}

	/**
	 * Builds the index popup and pre-checks the entry whose play position equals p's. An empty
	 * index returns without creating the popup.
	 */
	private void setIndexPopup(PlayInfo p) {
		ArrayList<PlayIndex> inds= p.getPlayIndexes();
		
		if(inds.size()==0){
			return;
		}
		
		mIndexView = this.getLayoutInflater().inflate(R.layout.list, null);
		LinearLayout layout = (LinearLayout) mIndexView.findViewById(R.id.list_layout);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,80);
		RadioGroup group=new RadioGroup(this);
		group.setId(1);
		PlayIndex pi;
		RadioButton radio;
		for(int i=0;i<inds.size();i++){
			pi=inds.get(i);
			radio = new RadioButton(this);
			group.addView(radio,params);
			radio.setText(pi.getTitle());
			radio.setMaxLines(1);
			radio.setEllipsize(TextUtils.TruncateAt.END);
			if(pi.getPlaypos()==p.getPlaypos()){
				group.clearCheck();
				radio.setChecked(true);
				radio.setSelected(true);
			}
			radio.setTag(pi);
			radio.setButtonDrawable(R.drawable.mm_rb_blue);
	    }
		
		LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(group,params2);
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {
				int btnid=group.getCheckedRadioButtonId();
				if(btnid>0){
					RadioButton rb=(RadioButton) mIndexView.findViewById(btnid);
					PlayIndex p=(PlayIndex)rb.getTag();
					// Seconds are converted to milliseconds. The dialog shown next stays until a
					// playing tick calls hideSplash.
					playedTime = p.getPlaypos() * 1000;//转换为毫秒
					if (pd == null) {
						pd = CustomProgressDialog.createDialog(product_video_activity.this);
						pd.show();
					}
					vv.pause();
					vv.seekTo(playedTime);
					isOnline = true;
					vv.start();
					mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
				}else{
					C.showToast(product_video_activity.this, "选择无效");
				}
			}
		});
		
		mIndexWindow = new PopupWindow(mIndexView);
	}

	/**
	 * Clears the auto-hide and the dialog, then puts up a transparent overlay that draws the pause
	 * artwork centred and shrinks it only when it is larger than the area. For a 400x300 image in
	 * a 1080x648 area, left is 340 and top is 174. Touching the overlay resumes playback. The view
	 * is built once and kept until hideSplash nulls it.
	 */
	private void showSplash() {
		cancelDelayHide();
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if(splash==null){
			splashView=new View(this){
				Bitmap m_book_bg=null;
				Rect  r1=null;
				RectF r2=null;
				{
					// Writes the shared static videoHeight: the whole screen height in full
					// screen, otherwise the video view's current height.
					if(isFullScreen) videoHeight=screenHeight;
					else videoHeight=vv.getHeight();
		            m_book_bg=BitmapFactory.decodeResource( getResources(), R.drawable.andisk_play2 );
		            r1 = new Rect( 0,0,m_book_bg.getWidth(),m_book_bg.getHeight() );
		    		int left=0;
		    		int top=0;
		    		int width=0;
		    		int height=0;
		    		if(m_book_bg.getWidth()>screenWidth){
		    			width=screenWidth;
		    		}else{
		    			width=m_book_bg.getWidth();
		    			left = (screenWidth-width)/ 2;
		    		}
		    		if(m_book_bg.getHeight()>videoHeight){
		    			height=videoHeight;
		    		}else{
		    			height=m_book_bg.getHeight();
		    			top = (videoHeight-height)/2;
		    		}
		    		Log.v("product_video_activity", "left"+left);
		    		Log.v("product_video_activity", "top"+top);
		    		Log.v("product_video_activity", "width"+m_book_bg.getWidth());
		    		Log.v("product_video_activity", "height"+m_book_bg.getHeight());
		    		r2 = new RectF(left,top,left+width,top+height);
				}
				@Override
		        protected void onDraw(Canvas c ){
		            super.onDraw( c );
		            c.drawColor(getResources().getColor(R.color.transparent));
		            if( m_book_bg!=null )
		                c.drawBitmap( m_book_bg,r1, r2, null );
		        }
		        @Override
		        public boolean onTouchEvent(MotionEvent event){
		        	setVideoPlay();
		        	return true;
		        }
			};
			splash=new PopupWindow(splashView);
		}
		if (splash.isShowing()) {
			// An overlay already showing is sized to the video height plus 40 px; a new one gets
			// exactly the video height.
			splash.update(0, 0, screenWidth, videoHeight+40);
		} else {
			splash.showAtLocation(vv, Gravity.TOP
					| Gravity.LEFT, 0, 0);
			splash.update(0, 0, screenWidth, videoHeight);
		}
		isSplashShow = true;
	}
	
	
	/**
	 * Same drawing scheme as the splash, but centred in the whole screen over the background
	 * colour. A touch dismisses it through hideWelcome.
	 */
	private void showWelcome() {
		if(welcome==null){
			welcomeView=new View(this){
				Bitmap m_book_bg=null;
				Rect  r1=null;
				RectF r2=null;
				{
		            m_book_bg=BitmapFactory.decodeResource( getResources(), R.drawable.video_welcome);
		            r1 = new Rect( 0,0,m_book_bg.getWidth(),m_book_bg.getHeight() );
		    		int left=0;
		    		int top=0;
		    		int width=0;
		    		int height=0;
		    		if(m_book_bg.getWidth()>screenWidth){
		    			width=screenWidth;
		    		}else{
		    			width=m_book_bg.getWidth();
		    			left = (screenWidth-width)/ 2;
		    		}
		    		if(m_book_bg.getHeight()>screenHeight){
		    			height=screenHeight;
		    		}else{
		    			height=m_book_bg.getHeight();
		    			top = (screenHeight-height)/2;
		    		}
		    		Log.v("product_video_activity", "left"+left);
		    		Log.v("product_video_activity", "top"+top);
		    		Log.v("product_video_activity", "width"+m_book_bg.getWidth());
		    		Log.v("product_video_activity", "height"+m_book_bg.getHeight());
		    		r2 = new RectF(left,top,left+width,top+height);
				}
				@Override
		        protected void onDraw(Canvas c ){
		            super.onDraw( c );
		            c.drawColor(getResources().getColor(R.color.background));
		            if( m_book_bg!=null )
		                c.drawBitmap( m_book_bg,r1, r2, null );
		        }
		        @Override
		        public boolean onTouchEvent(MotionEvent event){
		        	hideWelcome();
		        	return true;
		        }
			};
			welcome=new PopupWindow(welcomeView);
		}
		if (welcome.isShowing()) {
			welcome.update(0, 0, screenWidth, screenHeight);
		} else {
			welcome.showAtLocation(vv, Gravity.TOP
					| Gravity.LEFT, 0, 0);
			welcome.update(0, 0, screenWidth, screenHeight);
		}
		isWelcomeShow = true;
	}
	
	/**
	 * Shows only the cover panel. A tap on it in onSingleTapConfirmed starts the current chapter.
	 */
	private void showCover(){
		m_play_area.setVisibility(View.INVISIBLE);
		m_play_loading.setVisibility(View.INVISIBLE);
		m_play_cover.setVisibility(View.VISIBLE);
		isCoverShow=true;
	}
	
	/**
	 * Also dismisses the dialog and switches from the loading panel to the play area, so one
	 * playing tick clears every waiting indicator.
	 */
	private void hideSplash() {
		if (splash != null&&splash.isShowing()) {
			splash.update(0, 0, 0, 0);
			splash.dismiss();
			splash=null;
			isSplashShow = false;
		}
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		hideLoadingView();
	}
	
	/**
	 * Dismisses and nulls the welcome overlay, so showWelcome builds a new one if called again.
	 */
	private void hideWelcome() {
		if (welcome != null&&welcome.isShowing()) {
			welcome.update(0, 0, 0, 0);
			welcome.dismiss();
			welcome=null;
			isWelcomeShow = false;
		}
	}

	private void cancelDelayHide() {
		mHandle_Video.removeMessages(HIDE_CONTROLER);
	}

	/**
	 * vv.getVideoWidth and getVideoHeight are the source size; screenWidth and screenHeight are
	 * the target area from getScreenSize.
	 */
	private void setVideoScale(int flag) {
		ViewGroup.LayoutParams lp = vv.getLayoutParams();
		int videoWidth = vv.getVideoWidth();
		int videoHeight = vv.getVideoHeight();
		int mWidth;
		int mHeight;
		switch (flag) {
		case SCREEN_FULL:
			Log.d("product_video_activity", "screenWidth: " + screenWidth + " screenHeight: " + screenHeight);
			if (videoHeight > 0) {
				// Aspect ratios are compared as floats. A 1920x1080 video (1.78) on a 1920x1200
				// screen (1.6) is the wider, so it fits the width and becomes 1920 x 1080.
				if ((videoWidth * 1f / videoHeight) > (screenWidth * 1f / screenHeight)) {
					mWidth = screenWidth;
					mHeight = (int) ((videoHeight * 1f / videoWidth) * screenWidth);
				} else {
					mHeight = screenHeight;
					mWidth = (int) ((videoWidth * 1f / videoHeight) * screenHeight);
				}
			} else {
				mWidth = screenWidth;
				mHeight = screenHeight;
			}
			vv.setVideoScale(mWidth, mHeight);
			bnFullScreen.setBackgroundResource(R.drawable.selector_stretch);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		case SCREEN_DEFAULT:
			mWidth = screenWidth;
			mHeight = screenHeight;
			// Fits inside the area by cross-multiplying in integers. For a 1280x720 video in
			// 1080x648, 1280*648 exceeds 1080*720, so the height becomes 1080*720/1280 = 607 and
			// the width stays 1080.
			if(videoWidth > 0 && videoHeight > 0){
				 if (videoWidth * mHeight > mWidth * videoHeight){
					 mHeight = mWidth * videoHeight / videoWidth;
		         }else if (videoWidth * mHeight < mWidth * videoHeight){
		             mWidth = mHeight * videoWidth / videoHeight;
		         }
			}
			vv.setVideoScale(mWidth, mHeight);
			bnFullScreen.setBackgroundResource(R.drawable.selector_full);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the volume 0..maxVolume linearly onto alpha 85..204. At 7 of 15 it gives 85 + 833/15 =
	 * 85 + 55 = 140. Without an AudioManager it returns 204.
	 */
	private int findAlphaFromSound() {
		if (mAudioManager != null) {
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			return 85 + (119 * currentVolume / maxVolume);
		}
		return 204;
	}

	/**
	 * Writes the music stream without UI flags, keeps currentVolume in step with what was written,
	 * and fades the volume button to match.
	 */
	private void updateVolume(int index) {
		if (mAudioManager != null) {
			if (isSilent) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				currentVolume = 0;
			} else {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
				currentVolume = index;
			}
			bnVolume.setAlpha(findAlphaFromSound());
		}
	}

	/**
	 * Static setter for the shared playList.
	 */
	public static void setPlayList(ArrayList<PlayInfo> list) {
		playList = list;
	}

	/**
	 * Both back buttons, full-screen and portrait, show the title text.
	 */
	void setWindowTitle(String t) {
		backButton.setText(t);
		backButton2.setText(t);
	}

	/**
	 * Message codes for mHandle_Video: 0 is the repeating progress tick, 1 hides the controller,
	 * and 2 refreshes progress once.
	 */
	private static final int PROGRESS_SHOW = 2;
	private static final int PROGRESS_CHANGED = 0;
	private static final int HIDE_CONTROLER = 1;
	private static final int PROGRESS_RECENT = 3;

	/**
	 * SCREEN_FULL and SCREEN_DEFAULT pick the branch in setVideoScale; TIME is the auto-hide delay
	 * in milliseconds.
	 */
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;
	private static final int TIME = 5000;

	private static int position;

	// playcontrol
	private Uri videoListUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	private boolean floatViewAdded = false;
	private VideoView vv = null;
	private SeekBar seekBar = null;
	private SeekBar seekBar2=null;
	private TextView durationTextView = null;
	private TextView playedTextView = null;
	private GestureDetector mGestureDetector = null;

	private AudioManager mAudioManager = null;// 音量控制器
	private int maxVolume = 0;
	private int currentVolume = 0;
	private ImageButton bnPlay = null;
	private ImageView bnPlay2 = null;
	private ImageButton bnVolume = null;
	private ImageButton bnMore = null;
	private ImageView bnFullScreen = null;
	private Button bnVideos = null;
	private Button bnOutline = null;
	private Button backButton=null;
	private Button backButton2=null;
	// extralview
	private View controlView = null;
	private PopupWindow controler = null;
	private LinearLayout controler2 = null;
	private LinearLayout extral2 = null;

	private SoundView mSoundView = null;
	private PopupWindow mSoundWindow = null;

	// PlayList
	private View mPlayListView = null;
	private PopupWindow mPlayListWindow = null;

	// IndexList
	private View mIndexView = null;
	private PopupWindow mIndexWindow = null;

	// extralView
	private View extralView = null;
	private PopupWindow extralWindow = null;
	private PopupWindow splash=null;
	private View splashView=null;
	private PopupWindow seekPath=null;
	private View seekPathView=null;
	private PopupWindow welcome=null;
	private View welcomeView=null;
	//play controller
	private RelativeLayout m_play_area=null;
	private LinearLayout m_play_cover=null;
	private LinearLayout m_play_loading=null;
	
	private ControlView indView=null;
	private WindowManager mIndWindow=null;
	// Control State
	private boolean isControllerShow = true;
	private boolean isPaused = false;
	private boolean isFullScreen = false;
	private boolean isSilent = false;
	private boolean isSoundShow = false;
	private boolean isPlayListShow = false;
	private boolean isIndexShow = false;
	private boolean isNoteShow = false;

	private Uri mUri = null;
	private String mFilter = null;
	private String mUrl = null;

	@SuppressWarnings("static-access")
	Handler mHandle_Video = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				showProgress();
				savepos();
				sendEmptyMessageDelayed(0, 500);
				break;
			case HIDE_CONTROLER:
				hideController();
				break;
			case PROGRESS_SHOW:
				showProgress();
				break;
			case 2301:// 笔记数据已就绪
				mData=(ArrayList<ViewHolder>) msg.obj;
				if(mNoteAdapter!=null) mNoteAdapter.notifyDataSetChanged();
				sendEmptyMessageDelayed(0, 500);
				break;
			case 2303:// 无笔记数据
				sendEmptyMessageDelayed(0, 500);
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	private boolean isSplashShow = false;
	private boolean isWelcomeShow = false;
	private boolean isCoverShow=false;
	/**
	 * Static, so sizes measured by one instance stay visible to others until getScreenSize runs
	 * again. videoWidth and videoHeight form the portrait tap hit-test area.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static int controlHeight = 0;
	private static int extralHeight = 0;
	private static int videoWidth = 0;
	private static int videoHeight = 0;
	public static int LIST_WIDTH = 300;
	public static int LIST_HEIGHT = 200;

	private static final String TAG = "product_video_activity";
	/**
	 * Static lists shared across instances; destroy_2 clears and nulls them.
	 */
	public static ArrayList<PlayInfo> playList = null; //播放列表
	public static ArrayList<PlayIndex> playIndex = null; //节点列表

	/**
	 * PlayInfo of the video now playing, set in selectChapter(int) and the playlist listener;
	 * static.
	 */
	private static PlayInfo product = null;
	
	/**
	 * Units depend on the writer: seconds from a resume point or a path, milliseconds from onPause
	 * and index or outline selection.
	 */
	private int playedTime;
	
	private AdView adView;
	
	private static boolean backFromAD = false;

private LayoutInflater mInflater;

/**
 * Message codes for mHandle_Product. The *_DATA_READY codes from OUTLINE to PATH_HEAD each refresh
 * one group of adapters.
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
 * Last resume position in seconds read by getProductUrl; -1 until a record is found.
 */
int mRecent=-1;

/**
 * Page constants; they index pageTitle and views and give the pager order in createVideoPages.
 */
final int POS_CHAPTER = 0;
final int POS_OUTLINE = 1;
final int POS_RESOURCE = 2;
final int POS_PATH = 3;

private ChapterAdapter mChapterAdapter=null;  
private OutlineAdapter mOutlineAdapter=null;  
private ResourceAdapter mResourceAdapter=null;  
private PathHeadAdapter mPathHeadAdapter=null; 
private PathPageAdapter mPathPageAdapter=null; 
private HorizontalListView mPathProgressList;  

private int mPageNum=0;
VideoPageAdapter mVideoPagerAdapter=null;
ArrayList<Integer> mVideoPages=null;

ViewerPreferences vp = null;
private AndbookApp app=null;

public CustomProgressDialog pd = null;

TextView tv_chapter=null;  
TextView tv_outline=null; 
TextView tv_resource=null;
TextView tv_path=null;
private CacheProduct m_cp=null;
private boolean  isOnline=false;//当前播放的格式为非离线视频

/**
 * Set by a user seek and cleared whenever a chapter is selected. While set, onCompletion does not
 * report the chapter finished.
 */
private boolean isJump=false;

private final char FLING_CLICK = 0;
private final char FLING_LEFT = 1;
private final char FLING_RIGHT = 2;
private char flingState = 0;
/**
 * -1 at each touch down marks a swipe not yet started. The tap handlers also write tap Y values
 * here.
 */
private float scollY;
protected float scollBright;
private int flingX = 0;
private int flingProgress = 0;
boolean mFirstPlay=false;
/**
 * Row holder for the note list: the Note plus the two text views of the row last bound.
 */
public final class ViewHolder extends ItemHolder implements Serializable{
	private static final long serialVersionUID = 1L;
	public TextView info;
	public TextView title;
	public Note note=null;
}
/**
 * Keeps products that pass every filter in attrdata. A filter passes when its value is the
 * catch-all value, equals the product's value, or is blank while the product's value is blank or
 * missing. The first failing filter rejects the product. Null input gives an empty list, and an
 * empty attrdata keeps nothing because attrequal stays false.
 */
public ArrayList<CacheProduct> filterProductsbyAttr(ArrayList<CacheProduct> selected_products,JSONArray attrdata) throws JSONException{
	ArrayList<CacheProduct> fproducts=null;
	if("".equals(selected_products)||selected_products==null){
		 fproducts=new ArrayList<CacheProduct>();
	}else{
			fproducts=new ArrayList<CacheProduct>();
			CacheProduct tcp=null;
			JSONObject productAttrs=null;
			JSONObject attr=null;
			for(int i=0;i<selected_products.size();i++){
				tcp=selected_products.get(i);
				 productAttrs=tcp.getAttrs();
				boolean attrequal=false;
				for(int k=0;k<attrdata.length();k++){
					attrequal=false;
					attr=attrdata.getJSONObject(k);
					String attrname=attr.getString("attrname");
					String attrvalue=attr.getString("attrvalue") ;
					String productValue=null;
					
					try{
						if(productAttrs!=null) productValue=productAttrs.getString(attrname);
					}catch(JSONException e){}
					
                   if (attrvalue.equals("全部")|| ( (productAttrs != null && productValue!=null && attrvalue.equals(productValue))
                           || ((productValue!=null?productValue.trim().equalsIgnoreCase(""):true)&& attrvalue.trim().equalsIgnoreCase("") ))){ 
						attrequal=true;						
					}else{
						attrequal=false;
						break;	
					}
				}
				if(attrequal){
					fproducts.add(selected_products.get(i));
				}
			}
		}

	return fproducts;
}
/**
 * Scans the paths before index pos and returns the first question path (type 2) that is not
 * studied. For pos 3 with [tip, unstudied question, studied question], it returns the entry at
 * index 1. A pos of 0 or below returns null.
 */
Inter getLastUnCompletePath(int pos){
	if(pos>0){
		for(int i=0;i<pos;i++){
			Inter p=mPaths.get(i);
			if(p.type==2&&!p.study) return p;
		}
		return null;
	}else{
		return null;
	}
}

/**
 * Removes the first entry with cp's id from cps itself and returns the same list, so callers pass
 * a copy.
 */
ArrayList<CacheProduct> removeSelf(CacheProduct cp,ArrayList<CacheProduct> cps){
	int k=-1;
	for(int i=0;i<cps.size();i++){
		CacheProduct self=cps.get(i);
		if(self.getId()==cp.getId()){
			k=i;
			break;
		}
	}
	if(k>=0){
		cps.remove(k);
	}
	return cps;
}

/**
 * One chapter-list row. For lessons, no counts from 0 within the chapter, so no 0 marks the first
 * row and shows the chapter header; exams keep no -1. products are the row's materials and video
 * is the row's own product.
 */
class Chapter{
	int no;
	String chapter;
	String name;
	ArrayList<CacheProduct> products;
	boolean selected;
	CacheProduct video;
	{
		chapter="未分配";
		no=-1;
		selected=false;
	}
}
class ChapterAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	Chapter holder=null;
	private ArrayList<Chapter> mData = new ArrayList<Chapter>(); 
	
	public ChapterAdapter(Context context) { 
		this.mInflater = LayoutInflater.from(context); 
	} 
	
	/**
	 * Replaces the rows with a new list filled from data; null data leaves the list empty.
	 */
	public void setData(ArrayList<Chapter> data){
		 mData = new ArrayList<Chapter>(); 
		if(data!=null) Constant.arraycopy(data,0,mData,0,data.size());
	}
	
	@Override 
	public int getCount() { 
		return (mData!=null)?mData.size():0; 
	} 

	@Override 
	public Chapter getItem(int index) { 
		return (mData!=null)?mData.get(index):null; 
	} 

	@Override 
	public long getItemId(int arg0) { 
		return 0; 
	} 

	/**
	 * The selected row is bold with the play icon, the others use the waiting icon. When a product
	 * is present, a positive read state shows the check icon.
	 */
	public View getView(int position, View convertView, ViewGroup parent) { 
		this.holder=mData.get(position); 
		if (convertView == null) { 
			convertView = mInflater.inflate(R.layout.item_video_chapter, null);
		}
		convertView.setTag(holder);
		
		ImageView img = (ImageView) convertView.findViewById(R.id.icon); 
		img.setBackgroundColor(0x00000000);
		
		LinearLayout l_chaptername=(LinearLayout) convertView.findViewById(R.id.l_chaptername);
		TextView title=(TextView) convertView.findViewById(R.id.title);
		title.setText(holder.name);
		TextPaint tp=title.getPaint(); 
		if(holder.selected){
			tp.setFakeBoldText(true);
			img.setImageResource(R.drawable.t_play);
		}else{
			tp.setFakeBoldText(false);
			img.setImageResource(R.drawable.t_wait); 
		}
		
		if(holder.no==0){
			l_chaptername.setVisibility(View.VISIBLE);
			TextView chaptername=(TextView) convertView.findViewById(R.id.chaptername);
			chaptername.setText(holder.chapter);
		}else{
			l_chaptername.setVisibility(View.GONE);
		}
		
		if(holder.video==null){
			title.setTextColor(getResources().getColor(R.color.black_gray));
		}else{
			title.setTextColor(getResources().getColor(R.color.black2));
			ImageView imgmore = (ImageView) convertView.findViewById(R.id.more); 
			if(holder.video.getReadState()>0){
				imgmore.setImageResource(R.drawable.mm_btn_check);
			}else{
				imgmore.setImageResource(R.drawable.mm_submenu_normal); 
			}
		}
		return convertView; 
	} 
}

/**
 * Footprint strip for the paths: studied and unstudied items get different icons, and the selected
 * item's icon overrides both.
 */
class PathHeadAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	Inter holder=null; 
	private ArrayList<Inter> mData = new ArrayList<Inter>(); 
	
	public PathHeadAdapter(Context context) { 
		this.mInflater = LayoutInflater.from(context); 
	} 
	
	public void setData(ArrayList<Inter> data){
		 mData = new ArrayList<Inter>(); 
			if(data!=null) Constant.arraycopy(data,0,mData,0,data.size());
	}
	
	@Override 
	public int getCount() { 
		return (mData!=null)?mData.size():0; 
	} 

	@Override 
	public Inter getItem(int index) { 
		return (mData!=null)?mData.get(index):null; 
	} 

	@Override 
	public long getItemId(int arg0) { 
		return 0; 
	} 

	public View getView(int position, View convertView, ViewGroup parent) { 
		this.holder=mData.get(position); 
		if (convertView == null) { 
				int layout = R.layout.item_video_path_progress;
				convertView = mInflater.inflate(layout, null);
		}
		convertView.setTag(holder);
		
		ImageView img = (ImageView) convertView.findViewById(R.id.bn_path_study); 
		img.setBackgroundColor(0x00000000);
		if(holder.study)  img.setImageResource(R.drawable.foot_study); 
		else img.setImageResource(R.drawable.foot20); 

		if(holder.selected){
			img.setImageResource(R.drawable.foot_selected); 
		}
		
		return convertView; 
	} 
}
/**
 * One page per path, built by getPathView on instantiate and removed on destroy. Pages are not
 * cached, so a page that scrolls back is rebuilt from the path's current content and study flag.
 */
class PathPageAdapter extends PagerAdapter{
	ArrayList<Inter> mData= new ArrayList<Inter>();
	public void setData(ArrayList<Inter> data) {
		mData=new ArrayList<Inter>();
		if(data!=null) Constant.arraycopy(data,0,mData,0,data.size());
	}
	public PathPageAdapter() {
		
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}
	public int getCount(){
		return (mData==null)?0:mData.size();
	}
	public void destroyItem(View container,int position,Object object){
		try {
			View v=(View) object;
			((ViewPager)container).removeView(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	public Object instantiateItem(View container,int position){
		View v = null;
		try {
			v=getPathView(position);
			((ViewPager)container).addView(v);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v;
	}
}

/**
 * Maps pager positions to page constants through mData. The page views themselves are cached in
 * the activity's views list by getPageView, so destroy and instantiate remove and re-add the same
 * view.
 */
class VideoPageAdapter extends PagerAdapter{
	ArrayList<Integer> mData= new ArrayList<Integer>();
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}
	
	/**
	 * Resets the four view-cache slots, so each page is inflated and bound again on its next
	 * instantiate.
	 */
	public void setData(ArrayList<Integer> data) {
		mData=new ArrayList<Integer>();
		views=new ArrayList<View>();
		for(int i=0;i<4;i++) views.add(null);
		if(data!=null) Constant.arraycopy(data,0,mData,0,data.size());
	}
	
	public VideoPageAdapter() {
		
	}
	
	public int getCount(){
		return mData.size();
	}
	
	public void destroyItem(View container,int position,Object object){
		int pos=mData.get(position);
		View v=getPageView(pos);
		((ViewPager)container).removeView(v);
	} 
	
	public Object instantiateItem(View container,int position){
		int pos=mData.get(position);
		View v=getPageView(pos);
		((ViewPager)container).addView(v);
		return v;
	}
}

/**
 * One item on the video timeline, with playpos in seconds. Type 1 shows text with a confirm
 * button, type 2 is a graded multiple-choice question, and type 3 shows two labelled choices.
 * study marks it done and v holds the page view last built for types 1 and 2.
 */
class Inter{
	int id;
	int type;
	String chapter;
	String content;
	String subtype;
	String supertype;
	int playpos;
	int productid;
	int score;
	int grade;
	boolean study;
	boolean selected;
	CacheProduct cp;
	View v;
	{
		type=1;
		playpos=0;
		id=0;
		productid=0;
		score=0;
		grade=0;
		study=false;
		selected=false;
		cp=null;
		v=null;
	}
}

/**
 * Outline entry: a title and its start in seconds; selected marks the entry getOutlinebyPlaypos
 * chose.
 */
class Outline{
	String title;
	int playpos;
	boolean selected;
	{
		playpos=0;
		selected=false;
	}
}

/**
 * Outline list rows: the selected entry is bold with the play icon.
 */
class OutlineAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	Outline holder=null;
	private ArrayList<Outline> mData = new ArrayList<Outline>(); 
	
	public OutlineAdapter(Context context) { 
		this.mInflater = LayoutInflater.from(context); 
	} 
	
	public void setData(ArrayList<Outline> data){
		 mData = new ArrayList<Outline>(); 
		if(data!=null) Constant.arraycopy(data,0,mData,0,data.size());
	}
	
	@Override 
	public int getCount() { 
		return (mData!=null)?mData.size():0; 
	} 

	@Override 
	public Outline getItem(int index) { 
		return (mData!=null)?mData.get(index):null; 
	} 

	@Override 
	public long getItemId(int arg0) { 
		return 0; 
	} 

	public View getView(int position, View convertView, ViewGroup parent) { 
		this.holder=mData.get(position); 
		if (convertView == null) { 
			convertView = mInflater.inflate(R.layout.item_video_chapter, null);
		}
		convertView.setTag(holder);
		
		ImageView img = (ImageView) convertView.findViewById(R.id.icon); 
		img.setBackgroundColor(0x00000000);
		
		TextView title=(TextView) convertView.findViewById(R.id.title);
		title.setText(holder.title);
		TextPaint tp=title.getPaint(); 
		if(holder.selected){
			tp.setFakeBoldText(true);
			img.setImageResource(R.drawable.t_play);
		}else{
			tp.setFakeBoldText(false);
			img.setImageResource(R.drawable.t_wait); 
		}
		
		return convertView; 
	} 
}

class ResourceAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	CacheProduct holder=null;
	private ArrayList<CacheProduct> mData = new ArrayList<CacheProduct>(); 
	
	public ResourceAdapter(Context context) { 
		this.mInflater = LayoutInflater.from(context); 
	} 
	
	public void setData(ArrayList<CacheProduct> data){
		 mData = new ArrayList<CacheProduct>(); 
			if(data!=null) Constant.arraycopy(data,0,mData,0,data.size());
	}
	
	@Override 
	public int getCount() { 
		return (mData!=null)?mData.size():0; 
	} 

	@Override 
	public CacheProduct getItem(int index) { 
		return (mData!=null)?mData.get(index):null; 
	} 

	@Override 
	public long getItemId(int arg0) { 
		return 0; 
	} 

	/**
	 * Bold marks the resource whose tag is true. The icon is the drawable named after the mapped
	 * document type plus the digit 4, with common4 as the fallback.
	 */
	public View getView(int position, View convertView, ViewGroup parent) { 
		this.holder=mData.get(position); 
		if (convertView == null) { 
			convertView = mInflater.inflate(R.layout.item_video_chapter, null);
		}
		convertView.setTag(holder);
		
		ImageView img = (ImageView) convertView.findViewById(R.id.icon); 
		img.setBackgroundColor(0x00000000);
		
		TextView title=(TextView) convertView.findViewById(R.id.title);
		title.setText(holder.getProductname());
		TextPaint tp=title.getPaint(); 
		if(holder.getTag()!=null&&(Boolean)holder.getTag()){
			tp.setFakeBoldText(true);
		}else{
			tp.setFakeBoldText(false);
		}
		
		String docType=Constant.getDocType(holder.getDOCTYPE());
		String iconname=docType;
		
		Resources resources = getResources();
		// getIdentifier returns 0 when no such drawable exists, and the fallback icon is used
		// then.
		int indentify=resources.getIdentifier(getPackageName()+":drawable/"+iconname+4, null, null);
		Bitmap bm=null;
		if(indentify > 0) bm=app.getBitmapFromResid(indentify);
		if(bm==null)  bm=app.getBitmapFromResid(R.drawable.common4);
		if(bm!=null) img.setImageBitmap(bm); 
		
		return convertView; 
	} 
}

/**
 * Per-page view cache indexed by page constant; getData and VideoPageAdapter.setData recreate it
 * with four empty slots.
 */
ArrayList<View> views;


@Override
protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	if(pd==null){
		pd = CustomProgressDialog.createDialog(this);
		pd.show();
	}
	showCover();
	getScreenSize();
	getData();
}

@Override
public boolean dispatchKeyEvent(KeyEvent event) {
	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
		if (isFullScreen) {
			isFullScreen = false;
			changeScreen();
		} else {
			if(isLoadingView()){
				isCloseing=true;
				return true;
			}
			isCloseing=true;
			finish();
		}
		return true;
	} 
	return false;
}

private String mSubtype;
private String mSupertype;
private String mProductname;
private JSONArray mAttrs=null;
private JSONArray mFilters=null;
ArrayList<Chapter> mChapters=null;
ArrayList<Outline> mOutlines=null;
ArrayList<CacheProduct> mResources=null;
ArrayList<Inter> mPaths=null;
/**
 * Linear search of the configured types; returns null when the subtype is not listed.
 */
private JSONArray getAttrs(Context ctx,String subtype){
	JSONArray attrs=null;
	ArrayList<Subtype> types=Config.getTypes(ctx);
	for(int i=0;i<types.size();i++){
		Subtype t=types.get(i);
		if(t.getSubtype().equals(subtype)){
			attrs=t.getAttrs();
			break;
		}
	}
	return attrs;
 }

/**
 * Sorted by playpos, so getOutlinebyPlaypos can stop at the first later entry. Null input gives an
 * empty list.
 */
ArrayList<Outline> getOutlines(JSONArray o)throws JSONException{
	ArrayList<Outline> outlines;
	if(o==null){
		outlines=new ArrayList<Outline>();
	}else{
		JSONArray array =JSONUtils.sortJsonArrayByInt(o, "playpos");
		outlines=new ArrayList<Outline>();
		for(int i=0;i<array.length();i++){
			JSONObject jo=array.getJSONObject(i);
			Outline ol=new Outline();
			ol.title=jo.getString("title");
			ol.playpos=jo.getInt("playpos");
			outlines.add(ol);
		}
	}
	return outlines;
}

/**
 * Builds items in playpos order and copies the product's type, chapter and id fields into each. A
 * saved record with non-empty content restores the answered content, grade and score and marks the
 * item studied; otherwise the path's own content is used with grade 1 and score 0.
 */
ArrayList<Inter> getPaths(CacheProduct cp,JSONArray paths)throws JSONException{
	ArrayList<Inter> inters;
	JSONArray array =JSONUtils.sortJsonArrayByInt(paths, "playpos");
	if(array==null){
		inters=new ArrayList<Inter>();
	}else{
		inters=new ArrayList<Inter>();
		for(int i=0;i<array.length();i++){
			JSONObject path=array.getJSONObject(i);
			Inter inter=new Inter();
			inter.id=path.getInt("id");
			inter.type=path.getInt("type");
			inter.playpos=path.getInt("playpos");
			
			inter.supertype=cp.getSupertype();
			inter.subtype=cp.getSubtype();
			inter.chapter=cp.getChapter();
			inter.productid=cp.getId();
			inter.cp=cp;
			
			JSONObject study=getStudy(inter.id);
			if(study!=null){
				String content=study.getString("content");
				if(content==null||content.trim().equals("")){
					inter.content=path.getString("content"); 
					inter.study=false;
					inter.grade=1;
					inter.score=0;
				}else{
					inter.content=content;
					inter.study=true;
					
					inter.grade=study.getInt("grade");
					inter.score=study.getInt("score");
				}
			}else{
				inter.content=path.getString("content"); 
				inter.study=false;
				inter.grade=1;
				inter.score=0;
			}
			inters.add(inter);
		}
	}
	return inters;
}

/**
 * The first detail whose interid equals the id settles each progress entry: state 1 returns it,
 * any other state ends that entry's scan and the search goes on with the next entry. A detail
 * without a numeric interid counts as -1.
 */
JSONObject getStudy(int interid)throws JSONException{
	if(Config.progress!=null){
		for(int i=0;i<Config.progress.length();i++){
			JSONArray details = Config.progress.getJSONObject(i).getJSONArray("details");
			if(details!=null){
				for(int j=0;j<details.length();j++){
					JSONObject d = details.getJSONObject(j);
					int interid_d=-1;
					try{
						interid_d=d.getInt("interid");
					}catch(Exception e){
						
					}
					if(interid_d == interid){
						if(d.getInt("state") == 1) return d;
						break;
					}
				}
			}
		}
		return null;
	}else{
		return null;
	}
}
/**
 * Returns the first product whose document type maps to movies, or null.
 */
CacheProduct getVideo(ArrayList<CacheProduct> products)throws Exception{
	CacheProduct cp=null;
	for(int i=0;i<products.size();i++){
		cp=products.get(i);
		
		String docType=Constant.getDocType(cp.getDOCTYPE());
		if(docType.equalsIgnoreCase("movies")) return cp;
	}
	return null;
}
/**
 * Reads the chapter attribute; a missing key falls back to the same default label that Chapter
 * starts with.
 */
String getChapter(CacheProduct cp){
	JSONObject pr = cp.getAttrs();
	String chapter=null;
	try{
		chapter=pr.getString("章节");
	}catch(JSONException e){
		
	}
	if(chapter==null) chapter="未分配";
	return chapter;
}
/**
 * Products with aw_type 1 are exams. They are listed last, sorted by name, each as its own row
 * with no materials. The rest are grouped by chapter, chapters in String order and lessons by name
 * within each. Lessons B and A in chapter 2 and C in chapter 1 give C (no 0), A (no 0), B (no 1).
 */
ArrayList<Chapter> getChapters()throws Exception{
	ArrayList<Chapter> chs=new ArrayList<Chapter>();
	ArrayList<CacheProduct> products = CacheProduct.getCacheProducts(this, mSupertype, mSubtype);  
	HashMap<String,ArrayList<CacheProduct>> chapters=new  HashMap<String,ArrayList<CacheProduct>>();
	ArrayList<CacheProduct> exams=new  ArrayList<CacheProduct>();
	ArrayList<CacheProduct> lessons=new  ArrayList<CacheProduct>();
	for(int i=0;i<products.size();i++){
		CacheProduct cp=products.get(i);
		if(cp.getAw_type()==1){
			exams.add(cp);
		}else{
			lessons.add(cp);
		}
	}
	
	for(int i=0;i<lessons.size();i++){
		CacheProduct cp=lessons.get(i);
		String ch=getChapter(cp);
		ArrayList<CacheProduct> ns=null;
		try{
			ns=chapters.get(ch);
		}catch(Exception e){
			
		}
		if(ns==null) ns=new ArrayList<CacheProduct>();
		ns.add(cp);
		chapters.put(ch, ns);
	}
	ArrayList<String> sort_chs=new ArrayList<String>();
   Iterator iter = chapters.entrySet().iterator();  
   while (iter.hasNext()) {  
       Map.Entry entry = (Map.Entry) iter.next();  
       sort_chs.add((String) entry.getKey());
   } 

   Collections.sort(sort_chs,new  Comparator<Object>() {   
	         @Override
	         public int compare(Object o1, Object o2) {   
	        	 return ((String)o1).compareTo((String)o2);
	         }
	});
   for(int k=0;k<sort_chs.size();k++){
	   ArrayList<CacheProduct> list=chapters.get(sort_chs.get(k));
	   Collections.sort(list,new  Comparator<Object>() {   
	         @Override
	         public int compare(Object o1, Object o2) {   
	        	 return ((CacheProduct)o1).getProductname().compareTo(((CacheProduct)o2).getProductname());
	         }
	   });
	   String chaptername=sort_chs.get(k);
	   for(int i=0;i<list.size();i++){
		   CacheProduct cp=list.get(i);
		   Chapter holder=new Chapter();
		   holder.no=i;
		   holder.chapter=chaptername;
		   holder.name=cp.getProductname();
		   // The other items of its chapter are the entry's materials, which become mResources when
		   // the chapter is selected.
		   holder.products=removeSelf(cp,new ArrayList<CacheProduct>(list));
		   holder.video=cp;
		   chs.add(holder);
	   }
   }
   
   	Collections.sort(exams,new  Comparator<Object>() {   
        @Override
        public int compare(Object o1, Object o2) {   
       	 return ((CacheProduct)o1).getProductname().compareTo(((CacheProduct)o2).getProductname());
        }
	});
	for(int i=0;i<exams.size();i++){
		CacheProduct cp=exams.get(i);
		Chapter holder=new Chapter();
		holder.name=cp.getProductname();
		holder.products=new ArrayList<CacheProduct>();
		holder.video=cp;
		chs.add(holder);
	}
   return chs;
}

 void download(CacheProduct cp){

	if(pd==null){
		pd = CustomProgressDialog.createDialog(this);
		pd.show();
	}
	
	new Thread(){
		@SuppressLint("DefaultLocale")
		public void run(){
		    String url=cp.getNetUrl();
		    String local=cp.getLocalPath();
		try {
		    WebUtils.downFile(url, local);
			Message msg = mHandle_Product.obtainMessage();
			msg.what = PRODUCT_DOWNLOAD_OK;
			Bundle data = new Bundle();
			
			String Url="file://"+local;
			data.putString("url",Url);
			
			String doctype=cp.getDOCTYPE().trim().toLowerCase();
			doctype=Constant.getDocType(doctype);
			data.putString("type",doctype);
			msg.setData(data);
			mHandle_Product.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			File file=new File(local);
			if(file.exists()){
				file.delete();
			}
			mHandle_Product.sendEmptyMessage(PRODUCT_DOWNLOAD_ERROR);
		}
	}
  }.start();
}

/**
 * Starts the video player with the video type, an empty data URI and the filter extra, which is
 * empty when there are no filters.
 */
void openimg(CacheProduct cp){
	String type="video/*";
	Intent intent = new Intent(product_video_activity.this, VideoPlayerActivity.class);
	String docPath="";
	cp.getCDN();
	Uri uri = Uri.parse(docPath);
	intent.setDataAndType(uri, type);
	if(mFilters!=null){
		intent.putExtra("filter", mFilters.toString());
	}else{
		intent.putExtra("filter","");
	}
	product_video_activity.this.startActivity(intent);
}

/**
 * Only text types (text or txt) and movies are opened, in TurnBook and the video player. A null
 * type becomes common and reaches the unsupported branch.
 */
void open(String docPath,String doctype) {
	if(doctype==null){
		doctype="common";
	}
	
	String type=null;
	Intent intent=null;
	
	if(doctype.equals("text")||doctype.equals("txt")){
		type="txt/*";
		intent=new Intent(product_video_activity.this,TurnBook.class);
	}else if(doctype.equals("movies")){
		type="video/*";
		intent = new Intent(product_video_activity.this, VideoPlayerActivity.class);
	}else{
		Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
		return;
	}

	Uri uri = null;
	uri = Uri.parse(docPath);
	intent.setDataAndType(uri, type);
	if(mFilters!=null){
		intent.putExtra("filter", mFilters.toString());
	}else{
		intent.putExtra("filter","");
	}
	product_video_activity.this.startActivity(intent);	
	
}

/**
 * Passes id, resource URL and name to the PDF screen; a null product returns before any intent is
 * built.
 */
void openPdf(CacheProduct answer){
	if (answer == null) {
		C.showToast(this, "点击数据错误");
		return;
	}
	
	int id=answer.getId();
	
	Intent intent = new Intent(product_video_activity.this,pdf_page_activity.class);
	intent.putExtra("id", id);
	intent.putExtra("resourceurl", answer.getResourceurl());
	intent.putExtra("productname", answer.getProductname());
	
	product_video_activity.this.startActivity(intent);
}

/**
 * Opens the answer screen for the product id with t 1 and pp_type 0, passing the product name as
 * the subtype extra.
 */
void openExam(CacheProduct answer){
	if (answer == null) {
		C.showToast(this, "点击数据错误");
		return;
	}
	
	int id=answer.getId();
	int pp_type=0;
	
	Intent intent = new Intent(product_video_activity.this,answer_page_activity.class);
	intent.putExtra("productid", id);  
	intent.putExtra("t", 1);
	intent.putExtra("pp_type", pp_type);
    intent.putExtra("subtype", answer.getProductname());
	product_video_activity.this.startActivity(intent);
}

/**
 * Builds the same intent and extras as openExam.
 */
void openExam1(CacheProduct answer){
	if (answer == null) {
		C.showToast(this, "点击数据错误");
		return;
	}
	
	int id=answer.getId();
	int pp_type=0;
	
	Intent intent = new Intent(product_video_activity.this,answer_page_activity.class);
	intent.putExtra("productid", id);  
	intent.putExtra("t", 1);
	intent.putExtra("pp_type", pp_type);
    intent.putExtra("subtype", answer.getProductname());
	product_video_activity.this.startActivity(intent);
}

private Bitmap mAttachImage=null;

@SuppressLint("HandlerLeak")
public Handler mHandle_Product = new Handler(){  
    @Override  
    public void handleMessage(Message msg) {  
    	if (!Thread.currentThread().isInterrupted()){
	    	Bundle data = null;
	        switch (msg.what) {  
	        // 21004 and 21005 come from playAttach's image thread; the image is shown anchored to
	        // the tab pager.
	        case 21004:// 附件图片已下载
	        	if(pd!=null){
	      			pd.dismiss();
	      			pd=null;
	      		}
	      		if(mAttachImage!=null){
	      			ImagePopup.show(product_video_activity.this,mTabPager, mAttachImage);  
	      		}
	        	break;  
	        case 21005:// 附件图片下载失败
	        	if(pd!=null){
		  			pd.dismiss();
		  			pd=null;
		  		}
		  		C.showToast(product_video_activity.this,"打开图片错误");
	        	break;  
	        case PRODUCT_DATA_EMPTY:   
	        	if(pd!=null){
	    			pd.dismiss();
	    			pd=null;
	    		}
	    		C.showToast(product_video_activity.this, "没有设置目录数据");
	        	break;  
	        case PRODUCT_DATA_READY:
	        	tv_chapter.setTextColor(getResources().getColor(R.color.red));
	        	// The tab pager and its adapter are created on the first data-ready message only;
	        	// later messages just refresh data.
	        	if(mTabPager==null){
	        		mTabPager = (ViewPager) findViewById(R.id.tabpager);  
		        	mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());  
		        	mVideoPagerAdapter=new VideoPageAdapter();
		        	mTabPager.setAdapter(mVideoPagerAdapter);
	        	}
	            if(mChapterAdapter!=null){  
	        		mChapterAdapter.setData(mChapters);  
	        		mChapterAdapter.notifyDataSetChanged();  
	        	}
	        	
	            if(mOutlineAdapter!=null){  
	        		mOutlineAdapter.setData(mOutlines);  
	        		mOutlineAdapter.notifyDataSetChanged();  
	        	} 
	            
	            if(mResourceAdapter!=null){  
	        		mResourceAdapter.setData(mResources);  
	        		mResourceAdapter.notifyDataSetChanged();  
	        	} 
	            
	            // Resetting this adapter also empties the page view cache, so pages are rebuilt
	            // bound to the refreshed adapters.
	            if(mVideoPagerAdapter!=null){
	            	mVideoPagerAdapter.setData(mVideoPages);
	            	mVideoPagerAdapter.notifyDataSetChanged();
	            }
	            if(mPathHeadAdapter!=null){
	            	mPathHeadAdapter.setData(mPaths);
	            	mPathHeadAdapter.notifyDataSetChanged();
	            }
	            if(mPathPageAdapter!=null){
	            	mPathPageAdapter.setData(mPaths);
	            	mPathPageAdapter.notifyDataSetChanged();
	            }
	            // An explicit product name from the intent restarts the selected chapter;
	            // otherwise the first path is shown. selectChapter posts this message again, so
	            // mProductname is cleared first and that second round does not reselect.
	            if(mProductname!=null){
	            	mProductname=null;
	            	try {
						selectCurrentChapter();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (PRODUCTException e) {
						e.printStackTrace();
					}
	            }else{
	            	showCurrentPath();
	            }
	    		if(pd!=null){
	    			pd.dismiss();
	    			pd=null;
	    		}
	        	break;  
	        case PRODUCT_DATA_ERROR:
	        	if(pd!=null){
	    			pd.dismiss();
	    			pd=null;
	    		}
	        	C.showToast(product_video_activity.this, "获取产品数据错误");
	        	break;  
	        case PRODUCT_DOWNLOAD_OK:
	        	if(pd!=null){
	    			pd.dismiss();
	    			pd=null;
	    		}
	        	data=msg.getData();
				String url=data.getString("url");
				String type=data.getString("type");
	        	open(url,type);
	            break; 
	        case PRODUCT_DOWNLOAD_ERROR:   
	        	if(pd!=null){
	    			pd.dismiss();
	    			pd=null;
	    		}
	        	C.showToast(product_video_activity.this, "下载产品数据错误,请检查磁盘空间是否足够！");
	        	break;  
	        case OUTLINE_DATA_READY:
	            if(mOutlineAdapter!=null){  
	        		mOutlineAdapter.setData(mOutlines);  
	        		mOutlineAdapter.notifyDataSetChanged();  
	        	} 

	            if(mPathHeadAdapter!=null){
	            	mPathHeadAdapter.setData(mPaths);
	            	mPathHeadAdapter.notifyDataSetChanged();
	            }
	            if(mPathPageAdapter!=null){
	            	mPathPageAdapter.setData(mPaths);
	            	mPathPageAdapter.notifyDataSetChanged();
	            }
	        	break;
	        case CHAPTER_DATA_READY:
	        	if(mChapterAdapter!=null){  
	        		mChapterAdapter.setData(mChapters);  
	        		mChapterAdapter.notifyDataSetChanged();  
	        	}
	        	
	        	setWindowTitle(mChapterTitle);
			    break;
	        case RESOURCE_DATA_READY:
	        	if(mResourceAdapter!=null){  
	        		mResourceAdapter.setData(mResources);  
	        		mResourceAdapter.notifyDataSetChanged();  
	        	} 
	        	
			    break;
	        case PATH_HEAD_DATA_READY:
	        	if(mPathHeadAdapter!=null){
	            	mPathHeadAdapter.setData(mPaths);
	            	mPathHeadAdapter.notifyDataSetChanged();
	            }
	            showPathProgress();
			    break;
	        } 
        } 
        super.handleMessage(msg);  
    }  

}; 
 
boolean isCloseing=false;

String mChapterTitle="";
/**
 * On a worker thread: resets the view cache and builds the chapters. The chapter name comes from
 * the saved filter for this subtype and is overridden by the intent's product name. A blank name
 * selects the first row with a product.
 */
private void getData(){
	new Thread () { 
		public void run() { 
			views = new ArrayList<View>();
			for(int i=0;i<4;i++) views.add(null);
			if(mAttrs==null) {
				mHandle_Product.sendEmptyMessage(PRODUCT_DATA_EMPTY);
			}else{
				try {
					mChapters=getChapters();
				} catch (Exception e1) {
					e1.printStackTrace();
					mHandle_Product.sendEmptyMessage(PRODUCT_DATA_ERROR);
					return;
				}
				
				String ch="";
				String filters=vp.getFilter(mSubtype);
				if(filters==null||filters.equals("")){
				
				}else{
					JSONArray f;
					try {
						f = new JSONArray(filters);
						ch=Constant.getChapter(f);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The intent's product name wins over the saved filter.
				if(mProductname!=null) ch=mProductname;
				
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
 * Selects the first path when there are any.
 */
private void showCurrentPath(){
	  if(mPaths!=null&&mPaths.size()>0){
		  changeToPath(0); 
	  }
}

private ViewPager mTabPager;

/**
 * Built once; this order is the pager order that MyOnPageChangeListener and showPage rely on.
 */
void createVideoPages(){
	if(mVideoPages==null){
		mVideoPages=new ArrayList<Integer>();
		mVideoPages.add(POS_CHAPTER);
		mVideoPages.add(POS_OUTLINE);
		mVideoPages.add(POS_RESOURCE);
		mVideoPages.add(POS_PATH);
	}
}

/**
 * Shows only the titles of pages listed in mVideoPages.
 */
void showVideoPageTitle(){
	TextView tv_chapter=(TextView) this.findViewById(R.id.directory_title);
	TextView tv_outline=(TextView) this.findViewById(R.id.outline_title);
	TextView tv_resource=(TextView) this.findViewById(R.id.resource_title);
	TextView tv_path=(TextView) this.findViewById(R.id.path_title);
	tv_chapter.setVisibility(View.GONE);
	tv_resource.setVisibility(View.GONE);
	tv_outline.setVisibility(View.GONE);
	tv_path.setVisibility(View.GONE);
	for(int i=0;i<mVideoPages.size();i++){
		int pos=mVideoPages.get(i).intValue();
		switch(pos){
			case POS_CHAPTER:
				tv_chapter.setVisibility(View.VISIBLE);
				break;
			case POS_OUTLINE:
				tv_outline.setVisibility(View.VISIBLE);
				break;
			case POS_RESOURCE:
				tv_resource.setVisibility(View.VISIBLE);
				break;
			case POS_PATH:
				tv_path.setVisibility(View.VISIBLE);
				break;
		}
	}
}

// 下一章节
void setNextChapter() throws JSONException, PRODUCTException, IOException{
	// Finds the selected row, then the next row below it that has a product, and selects that row.
	// With row 2 selected, row 3 without a product and row 4 with one, row 4 plays. No selection,
	// or the last row selected, does nothing.
	int pos=-1;
	int nextpos=-1;
	for(int i=0;i<mChapters.size();i++){
		Chapter c=mChapters.get(i);
		if(c.selected){
			pos=i;
			break;
		}
	}
	
	if(pos>=0&&pos<mChapters.size()-1){  
		for(int i=pos+1;i<mChapters.size();i++){
			Chapter next=mChapters.get(i);
			if(next.video!=null){
				nextpos=i;
				break;
			}
		}
		
	  if(nextpos>0){
		selectChapter(nextpos);
	  }
	}
}

/**
 * Restarts the selected row; otherwise the first row with a product, or row 0. An empty or missing
 * list does nothing.
 */
void selectCurrentChapter()throws JSONException,IOException,PRODUCTException {
	if(mChapters==null||mChapters.size()==0){
		return;
	}
	
	int pos=-1;
	for(int i=0;i<mChapters.size();i++){
		Chapter c=mChapters.get(i);
		if(c.selected){
			pos=i;
			break;
		}
	}
	if(pos<0){
		for(int i=0;i<mChapters.size();i++){
			Chapter c=mChapters.get(i);
			if(c.video!=null){
				pos=i;
				break;
			}
		}
		if(pos<0){
			pos=0;
		}
	}
	selectChapter(pos);
} 

/**
 * Background variant used during loading: marks a row and loads its data without starting
 * playback. A blank name takes the first row with a product, otherwise the first row with exactly
 * that name. PRODUCT_DATA_READY is posted even when no row matched; a null resource URL returns
 * before that.
 */
void selectChapter(String chapter) throws JSONException{
	isJump=false;
	if(chapter.equals("")){
		for(int i=0;i<mChapters.size();i++){
			Chapter c=mChapters.get(i);
			if(c.video!=null){
				c.selected=true;				
				mResources=c.products;
				if(c.video!=null){
					m_cp=c.video;
					mOutlines=product_video_activity.this.getOutlines(c.video.getIndexes());
					mPaths=product_video_activity.this.getPaths(c.video,c.video.getInters());
					AndbookApp app=(AndbookApp)this.getApplicationContext();
					mUrl=app.getResourceUrl(c.video);
					if(mUrl==null){
						C.showToast(this, "此课程您无权限访问");
						return;
					}
					mUri = Uri.parse(mUrl);
				}else{
					C.showToast(this, "此章节没有课程视频");
					m_cp=null;
					mOutlines=new ArrayList<Outline>();
					mPaths=new ArrayList<Inter>();
				}
				setChapterSelectState(i);
				break;
			}
		}
	}else{
		for(int i=0;i<mChapters.size();i++){
			Chapter c=mChapters.get(i);
			if(c.name.equals(chapter)){
				c.selected=true;				
				mResources=c.products;
				if(c.video!=null){
					m_cp=c.video;
					mOutlines=product_video_activity.this.getOutlines(c.video.getIndexes());
					mPaths=product_video_activity.this.getPaths(c.video,c.video.getInters());
					AndbookApp app=(AndbookApp)this.getApplicationContext();
					mUrl=app.getResourceUrl(c.video);
					if(mUrl==null){
						mHandle_Product.sendEmptyMessage(PRODUCT_DATA_ERROR);
						return;
					}
					mUri = Uri.parse(mUrl);
				}else{
					m_cp=null;
					mOutlines=new ArrayList<Outline>();
					mPaths=new ArrayList<Inter>();
				}
				setChapterSelectState(i);
				break;
			}
		}
	}
	createVideoPages();
	mHandle_Product.sendEmptyMessage(PRODUCT_DATA_READY);
}

/**
 * Leaves exactly one row selected, and CHAPTER_DATA_READY then shows its name as the window title.
 */
void setChapterSelectState(int pos){
	for(int i=0;i<mChapters.size();i++){
		mChapters.get(i).selected=false;
	}
	mChapters.get(pos).selected=true;  
	mChapterTitle=mChapters.get(pos).name;
	mHandle_Product.sendEmptyMessage(CHAPTER_DATA_READY);
}

/**
 * Main-thread selection; out-of-range positions and calls while loading are ignored. It reports
 * the previous video's progress when that video has a duration, then dispatches on the product's
 * document type: movies play here, text opens as a document, office and pdf types open the PDF
 * screen, exams the answer screen. A row without a product shows the resources page when it has
 * materials.
 */
void selectChapter(int pos) throws JSONException,IOException,PRODUCTException {
	if(pos>=0&&pos<mChapters.size()){ 
		if (isLoadingView()) {
			return;
		}
		Chapter c=mChapters.get(pos);
		setChapterSelectState(pos);
		mResources=c.products;
		isJump=false;
		if(c.video!=null){
			if(m_cp!=null){
				try{
					if(vv.getDuration()>0){
						m_cp.updatePlayFlow(vv.getBufferPercentage(),vv.getCurrentPosition()/1000);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			m_cp=c.video;
			String doctype=Constant.getDocType(c.video.getDOCTYPE().toLowerCase());
			cancelDelayHide();
			
			if(doctype.equals("movies")){
				mOutlines=product_video_activity.this.getOutlines(c.video.getIndexes());
				mPaths=product_video_activity.this.getPaths(c.video,c.video.getInters());
				
				AndbookApp app=(AndbookApp)this.getApplicationContext();
				mUrl=app.getResourceUrl(c.video);
				mUri = Uri.parse(mUrl);
				
				product=new PlayInfo(getApplicationContext(),c.video);
				playVideo(product);
				
				hideControllerDelay();
	        }else if(doctype.equals("text")){
	    		String docPath=m_cp.getNetUrl();
	    		open(docPath,doctype);
		    }else if(doctype.equals("doc") || doctype.equals("docx") || doctype.equals("ppt") || doctype.equals("pptx") || doctype.equals("xls") || doctype.equals("xlsx") || doctype.equals("excel")){
		      openPdf(m_cp);
		    }else if(doctype.equals("pdf")){
		      openPdf(m_cp);
		    }else if(doctype.equals("exam")){
		    	if(com.Telbemex.data.Constant.appid!=null&&com.Telbemex.data.Constant.appid.equals("YOUR_APP_ID")){
		    		openExam(m_cp);
		    	}else{
		    		openExam(m_cp);
		    	}
		    }else{
		    	C.showToast(this, "不支持的格式");
		    }
		}else{
			m_cp=null;
			mOutlines=new ArrayList<Outline>();
			mPaths=new ArrayList<Inter>();
			C.showToast(this, "此章节没有课程视频");
			if(c.products==null||c.products.size()<=0){
				C.showToast(this, "此章节没有课程资料");
				return;
			}
			changeToPage(POS_RESOURCE);  
		}
		createVideoPages();
		mHandle_Product.sendEmptyMessage(PRODUCT_DATA_READY);
	}  
}

/**
 * mFirstPlay makes the first playing tick switch to the outline tab. In full screen this rebuilds
 * the popups and notes; in portrait it only sets the URI and hides those buttons. getProductUrl
 * runs synchronously after setVideoURI, so the resume point is read before onPrepared can run on
 * this thread.
 */
private void playVideo(PlayInfo product){
	mFirstPlay=true;
	hideSplash();
	showLoadingView();
	if(isFullScreen){
		if(product==null){
			hideLoadingView();
		}else{
			playList = product.getSametypePlayInfos(); //播放列表
			playIndex = product.getPlayIndexes(); //节点列表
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
	}else{
		vv.stopPlayback();
		try {
			playList = product.getSametypePlayInfos();
			playIndex = product.getPlayIndexes();
			PlayInfo playInfo = PlayInfo.getPlayInfo(getApplicationContext(), mUrl);
			vv.setVideoURI(mUri);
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

// 读取用户最近的播放位置
public void getProductUrl(CacheProduct cp){
	// Reads the user's recent record for cp's resource URL and copies its pos (seconds) into
	// cp.playpos and mRecent. With no record both keep their values.
	User u=app.getUser_2();
	try {
		JSONObject recent=u.getRecent(cp.getResourceurl());
		if(recent!=null){
			mRecent=recent.getInt("pos");
			cp.playpos=mRecent;
		}
	} catch (JSONException e1) {
		e1.printStackTrace();
	}
}

/**
 * Leaves only ot selected and refreshes the outline and path lists.
 */
void setOutlineSelectState(Outline ot){
	for(int i=0;i<mOutlines.size();i++){
		mOutlines.get(i).selected=false;
	}
	ot.selected=true;  
	mHandle_Product.sendEmptyMessage(OUTLINE_DATA_READY);
}

/**
 * Returns the index of the first outline that starts after playpos and marks it alone as selected.
 * With starts 0, 60 and 120 and playpos 75, it returns 2. Past the last start it returns the last
 * index without changing the selection; an empty list gives -1.
 */
int getOutlinebyPlaypos(int playpos){
	if(mOutlines.size()!=0){
		for(int i=0;i<mOutlines.size();i++){
			Outline t=mOutlines.get(i);
			if(t.playpos>playpos){
				for(int j=0;j<mOutlines.size();j++){
					Outline tt=mOutlines.get(j);
					tt.selected=false;
				}
				t.selected=true;
				return i;
			} 
		}
		return mOutlines.size()-1;
	}else{
		return -1;
	}
}

/**
 * Seeks to the entry's start and resumes; playedTime keeps milliseconds here.
 */
void selectOutline(int pos) throws JSONException{
	if(pos>=0&&pos<mOutlines.size()){ 
		if (isLoadingView()) {
			return;
		}
		Outline outline=mOutlines.get(pos); 
		vv.pause();
		playedTime = outline.playpos*1000;//转换为毫秒
		vv.seekTo(outline.playpos*1000);
		isOnline = true;
		setOutlineSelectState(outline);
		mHandle_Video.sendEmptyMessage(PROGRESS_SHOW);
		vv.start();
	}  
}

void setResourceSelectState(CacheProduct cp){
	for(int i=0;i<mResources.size();i++){
		mResources.get(i).setTag(false);
	}
	cp.setTag(true);
	mHandle_Product.sendEmptyMessage(RESOURCE_DATA_READY);
}

void selectResource(int pos) throws Exception{
	if(pos>=0&&pos<mResources.size()){ 
		if (isLoadingView()) {
			return;
		}
		
		vv.stopPlayback();
		CacheProduct cp=mResources.get(pos); 
		if(!cp.isLocalProduct()){
			String doctype=cp.getDOCTYPE().trim().toLowerCase();
			doctype=Constant.getDocType(doctype);
			if(doctype.equals("movies")){
	    		String docPath=cp.getNetUrl();
	    		open(docPath,doctype);
		    	return;
	        }else{
	        	download(cp);
	        }
		}else{
			String docPath="file://"+cp.getLocalPath();
			String doctype=cp.getDOCTYPE().trim().toLowerCase();
			doctype=Constant.getDocType(doctype);
			open(docPath,doctype);
		}
	}
}

/**
 * Leaves only the path at pos selected and refreshes the strip and score summary.
 */
private void setPathSelectState(int pos){
	for(int i=0;i<mPaths.size();i++){
		mPaths.get(i).selected=false;
	}
	mPaths.get(pos).selected=true;  
	mHandle_Product.sendEmptyMessage(PATH_HEAD_DATA_READY);
}

/**
 * Same rule as getOutlinebyPlaypos, over mPaths. With paths at 30 and 90 s, playpos 10 gives 0, 50
 * gives 1, and 200 gives the last index, 1.
 */
int getPathbyPlaypos(int playpos){
	if(mPaths.size()!=0){
		for(int i=0;i<mPaths.size();i++){
			Inter t=mPaths.get(i);
			if(t.playpos>playpos){
				for(int j=0;j<mPaths.size();j++){
					Inter tt=mPaths.get(j);
					tt.selected=false;
				}
				t.selected=true;
				return i;
			} 
		}
		return mPaths.size()-1;
	}else{
		return -1;
	}
}
/**
 * Seeks to the path's position in seconds, plays, starts a tick and selects the path.
 */
void selectPath(int pos) throws JSONException{
	if(pos>=0&&pos<mPaths.size()){ 
		Inter it=mPaths.get(pos);
		vv.pause();
		vv.seekTo(it.playpos*1000);
		mHandle_Video.sendEmptyMessage(PROGRESS_CHANGED);
		isOnline = true;
		vv.start();
		setPathSelectState(pos);
	}
}

/**
 * Inflates a page once, binds its adapter and listeners through show, and caches it in views, so
 * later calls return the same view.
 */
private View getPageView(int pageno){
	View view = null;
	View convertView=views.get(pageno);
	if(convertView==null){
		int layout = getPageLayout(pageno);
		if(layout==-1) return null;
		
			convertView = mInflater.inflate(layout, null); 
			show(pageno,convertView);
			views.set(pageno, convertView);
	}
	view= convertView;
	
	return view;
}

public void changeToPath(int pageno){
	showPathView(pageno);
}

/**
 * Records the requested page before recolouring the titles and moving the pager.
 */
public void changeToPage(int pageno){
	mPageNum=pageno;
	showPage(pageno);
}

int [] pageTitle=new int[]{R.id.directory_title,R.id.outline_title,R.id.resource_title,R.id.path_title};

/**
 * Clamps to 0..3 and colours only that page's title red. The path page also jumps to the first
 * path.
 */
private void showPage(int page){
	if(page<0) page=0;
	else if(page>=pageTitle.length) page=pageTitle.length-1;
	
	for(int i=0;i<pageTitle.length;i++){
		int t=pageTitle[i];
		TextView tv=(TextView)this.findViewById(t);
		tv.setTextColor(getResources().getColor(R.color.black2));
	}
	int t=pageTitle[page];
	TextView tv=(TextView)this.findViewById(t);
	tv.setTextColor(getResources().getColor(R.color.red));
	// mTabPager is created on the first PRODUCT_DATA_READY; before that only the titles change.
	if(mTabPager!=null) mTabPager.setCurrentItem(page);  
	if(page==POS_PATH){
		showCurrentPath();
	}
}

/**
 * Acts only after the path page has been inflated by show, which sets mPathPager.
 */
private void showPathView(int page){
	if(mPathPager!=null){
		mPathPager.setCurrentItem(page);
		setPathSelectState(page);
	}
}

public int getPageLayout(int pageNum){
	if(pageNum==POS_PATH) return R.layout.product_video_path;
	return R.layout.product_video_list;
}
View mPathView=null;
private ViewPager mPathPager;

/**
 * Binds each page when it is inflated. List pages get their adapter and an item click that calls
 * the matching select method. The path page gets its pager, the footprint strip and a first-path
 * selection.
 */
public void show(int pageNum,View convertView){
	convertView.setTag(pageNum);
	if(pageNum==POS_CHAPTER){
		ListView lv = (ListView) convertView.findViewById(R.id.listview);  
		lv.setAdapter(mChapterAdapter);  
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
             public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {  
                     try {  
                    	 selectChapter(pos); 
					} catch (Exception e) {  
						e.printStackTrace();  
					}
             }  

		});  
	}else if(pageNum==POS_OUTLINE){
		ListView lv = (ListView) convertView.findViewById(R.id.listview);  
		lv.setAdapter(mOutlineAdapter);  
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
             public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {  
                     try {  
                    	 selectOutline(pos); 
					} catch (Exception e) {  
						e.printStackTrace();  
					}
             }  

		});  
	}else if(pageNum==POS_RESOURCE){
		ListView lv = (ListView) convertView.findViewById(R.id.listview);  
		lv.setAdapter(mResourceAdapter);  
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
             public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {  
                     try {  
                    	 selectResource(pos); 
					} catch (Exception e) {  
						e.printStackTrace();  
					}
             }  

		});  
	}else if(pageNum==POS_PATH){
		mPathView=convertView;
		mPathPager = (ViewPager) convertView.findViewById(R.id.tabpager);  
		mPathPager.setOnPageChangeListener(new PathOnPageChangeListener());  
		if(mPathPageAdapter==null){
			mPathPageAdapter=new PathPageAdapter();
			mPathPager.setAdapter(mPathPageAdapter);
		}

		HorizontalListView lv = (HorizontalListView) convertView.findViewById(R.id.listview);
		lv.setAdapter(mPathHeadAdapter);  
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
             public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {  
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
 * Counts the studied paths and sums score/grade in integer division; the average is that sum times
 * 100 over the count. Studied paths with score 1, grade 1 and score 0, grade 1 give 1*100/2 = 50.
 */
void showPathProgress(){// 显示路径完成进度
	View v=mPathView;
	if(v!=null){
		int count=0;
		int score=0;
		for(int i=0;i<mPaths.size();i++){
			Inter t=mPaths.get(i);
			if(t.study) {
				count++;
				score+=t.score/t.grade;
			}
		}
		int avg=0;
		if(count>0) avg=(score*100)/count;
		TextView tv_played=(TextView) v.findViewById(R.id.hasPlayed);
		tv_played.setText("完成"+count+"/"+mPaths.size()+"["+avg+"分]");
	}
}

/**
 * Joins the tags (option ids) of the checked boxes in layout order with commas; nothing checked
 * gives an empty string.
 */
String getOptionsResult(View convertView){
	String result="";
	LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);
	
	for(int i=0;i<layout.getChildCount();i++){
		CheckBox op=(CheckBox)layout.getChildAt(i);
		if(op.isChecked()){
			if(result.trim().length()>0) result+=",";
			result+=op.getTag().toString();
		}
	}
	return result;
}

/**
 * The answer is correct only when the chosen ids and the key hold the same ids, compared without
 * case, order or blanks. Key "a,c" with answer "c,a" passes; "a" or "a,b,c" fails. A correct
 * answer earns the full qt_score, otherwise 0, and the check text and user ids are written into qt
 * for saving.
 */
void checkAnswer(JSONObject qt,View v) throws JSONException{
	String answer=getOptionsResult(v);
	qt.put("qt_answer", answer);
	
	String result=qt.getString("qt_result");
	
	String asw[]=answer.split(",");
	String rst[]=result.split(",");
	boolean isRstRight=true;
	int j=0;
	for(int i=0;i<rst.length;i++){//正确答案是否都被选择了
		if(rst[i].trim().equalsIgnoreCase("")) continue;
		for(j=0;j<asw.length;j++){
			if(rst[i].trim().equalsIgnoreCase(asw[j].trim())) break;
		}
		if(j==asw.length) {isRstRight=false;break;}
	}
	boolean isAswRight=true;
	for(int i=0;i<asw.length;i++){//选中的答案是否都是正确的
		if(asw[i].trim().equalsIgnoreCase("")) continue;
		for(j=0;j<rst.length;j++){
			if(asw[i].trim().equalsIgnoreCase(rst[j].trim())) break;
		}
		if(j==rst.length) {isAswRight=false;break;}
	}
	
	TextView tv_checkinfo=(TextView)v.findViewById(R.id.qt_check_info);
	
	if(isRstRight&&isAswRight){
		qt.put("qt_answer_score", qt.getInt("qt_score"));
		tv_checkinfo.setText("您回答正确");
	}else{
		qt.put("qt_answer_score",0);
		tv_checkinfo.setText("您回答"+answer+"错误，正确答案是"+result);
	}
	tv_checkinfo.setVisibility(View.VISIBLE);
	qt.put("qt_check_info", tv_checkinfo.getText());
	qt.put("aw_userid",com.Telbemex.data.Config.andUser.getUserid());
	qt.put("exam_id",0);
	qt.put("appid",com.Telbemex.data.Config.andUser.getAppid());
}
/**
 * Only for users with role below 200 and a current product. Clears the user's recent record and
 * posts a completion entry with type -1 and score and grade 1. When the post does not throw, the
 * read state becomes 1, which puts the check icon on the chapter row.
 */
void saveProductProgress() throws JSONException{// 保存视频进度
	if(com.Telbemex.data.Config.andUser.getRole()<200&&m_cp!=null){
		CacheProduct p=m_cp;
		com.Telbemex.data.Config.andUser.clearRecent(product_video_activity.this,m_cp.getResourceurl());
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "-1"));
		params.add(new BasicNameValuePair("playpos", "0"));
		params.add(new BasicNameValuePair("interid", "0"));
		params.add(new BasicNameValuePair("productid",String.valueOf(p.getId())));
		params.add(new BasicNameValuePair("supertype",p.getSupertype()));
		params.add(new BasicNameValuePair("subtype", p.getSubtype()));
		params.add(new BasicNameValuePair("chapter", p.getChapter()));
		params.add(new BasicNameValuePair("userid",com.Telbemex.data.Config.andUser.getUserid()));
		params.add(new BasicNameValuePair("appid",com.Telbemex.data.Config.andUser.getAppid()));
		params.add(new BasicNameValuePair("score", "1"));
		params.add(new BasicNameValuePair("grade", "1"));
		params.add(new BasicNameValuePair("content", ""));
		
		try { 
			WebUtils.PostJsonFromUrl((app.getURL("servlet/ajSetStudyProgress")),params);
			p.setReadState(1);//当前视频状态为完成，已看
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}



void saveStudyProgress(View v,Inter inter) throws JSONException{
	if(com.Telbemex.data.Config.andUser.getRole()<200){
		// Questions are graded and their answer saved first. score is qt_answer_score divided by
		// qt_score, so 1 for right and 0 for wrong; other types score 1, and grade is 1 either
		// way.
		int type=inter.type;
		if(type==2){
			String content=inter.content;
			JSONObject qt=new JSONObject(content);
			qt.put("aw_id", inter.id);
			
			checkAnswer(qt,v);
			
			// An answer the server did not take leaves the path unstudied.
			if(!Constant.saveQuestionAnswer(this,qt.toString())) return;
			inter.content=qt.toString();
			inter.score=qt.getInt("qt_answer_score")/qt.getInt("qt_score");
		}else{
			inter.score=1;
		}
		
		inter.grade=1;
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", String.valueOf(inter.type)));
		params.add(new BasicNameValuePair("playpos", String.valueOf(inter.playpos)));
		params.add(new BasicNameValuePair("interid", String.valueOf(inter.id)));
		params.add(new BasicNameValuePair("productid", String.valueOf(inter.productid)));
		params.add(new BasicNameValuePair("supertype",inter.supertype));
		params.add(new BasicNameValuePair("subtype", inter.subtype));
		params.add(new BasicNameValuePair("chapter", inter.chapter));
		params.add(new BasicNameValuePair("userid",com.Telbemex.data.Config.andUser.getUserid()));
		params.add(new BasicNameValuePair("appid",com.Telbemex.data.Config.andUser.getAppid()));
		params.add(new BasicNameValuePair("score", String.valueOf(inter.score)));
		params.add(new BasicNameValuePair("grade", String.valueOf(inter.grade)));
		params.add(new BasicNameValuePair("content", inter.content));
		
		try { 
			// Only a reply with rtn 1 marks the path studied. For questions, a positive value
			// field in the reply is shown in the success message.
			JSONObject  rtn = WebUtils.PostJsonFromUrl((app.getURL("servlet/ajSetStudyProgress")),params);
			if(rtn!=null){
				if (rtn.getInt("rtn") == 1) {
					if(inter.type==2){
						int rate = 0;
						try{
							rate = rtn.getInt("value");
						}catch(Exception e){
							
						}
						if(inter.score==1){
							if(rate>0){
								Toast.makeText(this, "恭喜，你超越平均分"+rate+"分", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(this, "恭喜!您答对了", Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(this, "AHOH，您要继续加油啊！", Toast.LENGTH_SHORT).show();
						}
					}
					setPathReadState(v,inter);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/**
 * Marks every path with this id as studied and copies its content, then refreshes the strip and
 * score summary.
 */
void setPathReadState(View v,Inter inter)throws JSONException{
	int id=inter.id;
	for(int i=0;i<mPaths.size();i++){
		Inter t=mPaths.get(i);
		if(t.id==id){
			t.study=true;
			t.content=inter.content;
		}
	}
	
	mHandle_Product.sendEmptyMessage(PATH_HEAD_DATA_READY);
}

/**
 * Builds the page for one path; out-of-range positions return null. Types 1 and 2 store their view
 * in path.v, which saveStudyProgress reads for grading, and hide the confirm button once studied.
 * Type 3 reads the first two entries of a JSON array and tags each label with its pos value.
 */
private View getPathView(int pos)throws JSONException{
	View v=null;
	if(pos>=0&&pos<mPaths.size()){
		Inter path=mPaths.get(pos);
		if (path==null) return null;
		{
			String content=path.content;
			
			int layout = R.layout.item_video_path_tip;
			LayoutInflater mInflater = LayoutInflater.from(this);
			if(path.type==1){
				v = mInflater.inflate(layout, null);
				path.v=v;
				TextView tv=(TextView) v.findViewById(R.id.qt_content);
				if(tv!=null) tv.setText(content);
				Button btnOk = (Button) v.findViewById(R.id.qt_ok);
				if(path.study){
					btnOk.setVisibility(View.GONE);
				}else{
					btnOk.setTag(pos);
					btnOk.setOnClickListener(new OnClickListener(){ 
			                @Override 
			                public void onClick(View view) {
			                	// The position comes from the button's tag, so the path is looked
			                	// up in mPaths at click time.
			                	int pos=Integer.valueOf(btnOk.getTag().toString());
			                	Inter path=mPaths.get(pos);
			                	if(path!=null&&path.v!=null){
				                	try {
										saveStudyProgress(path.v,path);
										view.setVisibility(View.GONE);
									} catch (JSONException e) {
										e.printStackTrace();
									}
			                	}
			                }
			           });
				}
			}else if(path.type==2){
				layout = R.layout.item_video_path_question;
				v = mInflater.inflate(layout, null);
				path.v=v;
				showObjQuestion(path,v);
				Button btnOk = (Button) v.findViewById(R.id.qt_ok);
				btnOk.setTag(pos);
				if(path.study){
					btnOk.setVisibility(View.GONE);
				}else{
					TextView tv_checkinfo=(TextView)v.findViewById(R.id.qt_check_info);
					tv_checkinfo.setVisibility(View.GONE);
					btnOk.setOnClickListener(new OnClickListener(){ 
			                @Override 
			                public void onClick(View view) {
			                	int pos=Integer.valueOf(btnOk.getTag().toString());
			                	Inter path=mPaths.get(pos);
			                	if(path!=null&&path.v!=null){
				                	try {
										saveStudyProgress(path.v,path);
										btnOk.setVisibility(View.GONE);
									} catch (JSONException e) {
										e.printStackTrace();
									}
			                	}
			                }
			           });
				}
			}else if(path.type==3){
				layout = R.layout.item_video_path_choose;
				v = mInflater.inflate(layout, null);
				// With fewer than two entries the labels keep their layout text.
				JSONArray c=new JSONArray(content);
				if(c.length()>1){
					String c1=c.getJSONObject(0).getString("title");
					int pos1=c.getJSONObject(0).getInt("pos");
					String c2=c.getJSONObject(1).getString("title");
					int pos2=c.getJSONObject(1).getInt("pos");
					TextView tv_choose1=(TextView) v.findViewById(R.id.qt_choose1);
					if(tv_choose1!=null) {
						tv_choose1.setText(c1);
						tv_choose1.setTag(pos1);
					}
					TextView tv_choose2=(TextView) v.findViewById(R.id.qt_choose2);
					if(tv_choose2!=null) {
						tv_choose2.setText(c2);
						tv_choose2.setTag(pos2);
					}
				}
			}
		}
	}
	return v;
}

/**
 * Renders from the JSON in the path's content: the text, the score, an optional attachment and the
 * options. For studied items it adds the saved check text, with markup removed by Jsoup.
 */
private void showObjQuestion(Inter inter,View convertView) throws JSONException{
	JSONObject page=new JSONObject(inter.content);
	
	TextView qt_content = (TextView) convertView.findViewById(R.id.qt_content);
	TextView qt_score = (TextView) convertView.findViewById(R.id.qt_score);

	qt_content.setText(page.getString("qt_content"));
	qt_score.setText(page.getString("qt_score")+"分");
	
	LinearLayout layout_qt_attach=(LinearLayout) convertView.findViewById(R.id.layout_qt_attach);
	ImageView imgAttach = (ImageView) convertView.findViewById(R.id.imgAttach);
	String qt_attach=page.getString("qt_attach");
	if (qt_attach==null||qt_attach.trim().length()==0){
		layout_qt_attach.setVisibility(View.INVISIBLE);
	}else{
		showAttach(qt_attach,imgAttach,layout_qt_attach);
	}
	
	int aw_state=0;
	try{
		aw_state=inter.study?1:0;
	}catch(Exception e){
		aw_state=0;
	}
	
	
	createOptionView(aw_state, page, convertView);
	
	TextView qt_check_info=(TextView)convertView.findViewById(R.id.qt_check_info);
	if(aw_state>=1){
		qt_check_info.setVisibility(View.VISIBLE);
		String check=page.getString("qt_check_info");
		if(check!=null){
			Document doc=Jsoup.parse(check);
			String text=doc.text();
			qt_check_info.setText(text);
		}else{
			qt_check_info.setText("");
		}
	}else{
		qt_check_info.setVisibility(View.INVISIBLE);
	}
}

/**
 * Options are labelled A, B, C from their index (char 65 + i) and tagged with their ids.
 * Unanswered questions update the answer display on every check change, and answered ones are
 * disabled. A saved answer re-checks the matching ids: with ids x, y, z and answer "z,x" the
 * display reads C,A, in answer order.
 */
private void createOptionView(int aw_state,JSONObject page,View convertView) throws JSONException{
	LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_qt_options);
	layout.removeAllViews();
	final TextView qt_answer_display = (TextView) convertView.findViewById(R.id.qt_answer_display);
	
	
	LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	
	String qt_options=page.getString("qt_options");
	JSONArray options=new JSONArray(qt_options);
	if(options==null||options.length()==0)return;
	JSONObject op;
	CheckBox op_op;
	ArrayList<CheckBox> chkOptions=new ArrayList<CheckBox>();
	for(int i=0;i<options.length();i++){
		op_op=new CheckBox(this);
		op_op.setTextSize(13);
		layout.addView(op_op,params);
		
		chkOptions.add(op_op);
    	if(aw_state<1) {
    		
    		op_op.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				buttonView.setChecked(isChecked);
    				
					// Walks up to the box's parent and re-reads every option, so the display
					// reflects all boxes and not only the one that changed.
					View v=(View)buttonView.getParent();
					if(v!=null){
						String strDisplayAnswer="";
						LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_qt_options);
						if(layout!=null){
							for(int i=0;i<layout.getChildCount();i++){
								CheckBox op=(CheckBox)layout.getChildAt(i);
								if(op!=null&&op.isChecked()){
									if(strDisplayAnswer.trim().length()>0) strDisplayAnswer+=",";
									strDisplayAnswer+=String.valueOf((char)(i+65));
								}
							}
							if(strDisplayAnswer.trim().length()==0){
				    			qt_answer_display.setText("未回答");
				    			qt_answer_display.setTextColor(Color.RED);
				    		}else{
				    			qt_answer_display.setText("回答("+strDisplayAnswer+")");
				    			qt_answer_display.setTextColor(Color.BLACK);
				    		}
						}
					}
    			}
        	});
    	}else{
    		op_op.setEnabled(false);
    	}
	}
	
	for(int i=0;i<options.length();i++){
		op=options.getJSONObject(i);
		CheckBox check=chkOptions.get(i);
		check.setText(String.valueOf((char)(i+65))+":"+op.getString("content"));
		check.setTag(op.getString("id"));
		check.setChecked(false);
	}
	 String qt_answer=page.getString("qt_answer");
	if(qt_answer!=null&&qt_answer.trim().length()!=0){
		String aws[]=qt_answer.split(",");
		
		String strDisplayAnswer="";
		for(int i=0;i<aws.length;i++){
			if(aws[i].trim().length()==0) continue;
			String aw=aws[i];
			for(int j=0;j<options.length();j++){
				op=options.getJSONObject(j);
				String id=op.getString("id");
				CheckBox check=chkOptions.get(j);
				if(id.trim().equals(aw.trim())){
					if(strDisplayAnswer.trim().length()>0) strDisplayAnswer+=",";
					strDisplayAnswer+=String.valueOf((char)(j+65));
					check.setChecked(true);
					break;
				}
			}
		}
    	if(strDisplayAnswer.trim().length()==0){
    		qt_answer_display.setText("未回答");
    		qt_answer_display.setTextColor(Color.RED);
    	}else{
    		qt_answer_display.setText("回答("+strDisplayAnswer+")");
    		qt_answer_display.setTextColor(Color.BLACK);
    	}
	}else{
		qt_answer_display.setText("未回答");
	}
}

/**
 * The text after the last dot picks the type and an icon named after that type plus the digit 3. A
 * tap opens the attachment, using the local copy when offline mode is on and it is downloaded. In
 * offline mode a worker thread also looks the attachment up and constructs a Product when none
 * exists.
 */
private void showAttach(final String qt_attach,ImageView imgAttach,LinearLayout layout_qt_attach){
	String names[]=qt_attach.split("\\.");
	String suffix=names[names.length-1];
	final String docType=Constant.getDocType(suffix);
	
	String iconname=docType;
	iconname=iconname+3;
	
	
	Resources resources = getResources();
	int indentify=resources.getIdentifier(getPackageName()+":drawable/"+iconname, null, null);
	if(indentify > 0) {
		Drawable icon=resources.getDrawable(indentify);
		imgAttach.setImageDrawable(icon);
	}
	
	layout_qt_attach.setOnClickListener(new OnClickListener(){ 
        @Override 
        public void onClick(View v) { 
			AndbookApp app=(AndbookApp)getApplicationContext();
			String attach=app.getAppURL("paper/attach/"+qt_attach);
			if(vp.getOffline()==1){
				try {
					 Product p=Product.getProduct(getApplicationContext(), attach);
					 if(p!=null&&p.isDownload()==1){
						 attach=p.getUrl();
					 }
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			playAttach(docType,attach);
        } 
	});
	
	if(vp.getOffline()==1){
		new Thread(){
			public void run(){
				AndbookApp app=(AndbookApp)getApplicationContext();
				String url=app.getAppURL("paper/attach/"+qt_attach);
				
				try {
					Product p=Product.getProduct(getApplicationContext(), url);
					 if(p==null){
						p=new Product(getApplicationContext(),url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}

/**
 * Dispatches on the mapped type: office and pdf types go to the PDF screen, html to FlipBook, text
 * to TurnBook and movies to the video player. png goes through a worker thread that sets
 * mAttachImage and posts 21004, or 21005 on an IOException.
 */
private void playAttach(String doctype,String url){
	String type="";
	Uri uri=null;
    Intent intent = null;
	if(doctype.equals("doc")||doctype.equals("ppt")||doctype.equals("pdf")||doctype.equals("excel")){
		type="pdf/*";
		intent=new Intent(this,pdf_page_activity.class);
		uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		this.startActivity(intent);
	}else if(doctype.equals("html")){
		type="html/*";
		intent=new Intent(this,FlipBook.class);
		uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		this.startActivity(intent);
	}else if(doctype.equals("text")){
		type="txt/*";
		intent=new Intent(this,TurnBook.class);
		uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		this.startActivity(intent);
	}else if(doctype.equals("movies")){
		type="video/*";
		intent = new Intent(product_video_activity.this, VideoPlayerActivity.class);
		uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		this.startActivity(intent);
	}else if(doctype.equals("png")){
		new Thread(){
        	public void run(){
        		try {
					mAttachImage=IO.returnBitMap(product_video_activity.this,url);
					mHandle_Product.sendEmptyMessage(21004);
				} catch (IOException e) {
					mHandle_Product.sendEmptyMessage(21005);
					e.printStackTrace();
				}
        	}
        }.start();
	}else{
		Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
	}
	
}
/**
 * Swiping the tab pager maps the page index through mVideoPages and recolours the titles the same
 * way a title tap does.
 */
public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int pageno) {
		if(mVideoPages!=null){
			int pos=mVideoPages.get(pageno).intValue();
			changeToPage(pos);  
		}
	}  
}

/**
 * Swiping to a path selects it; changeToPath sets the pager item it is already on and refreshes
 * the footprint strip.
 */
public class PathOnPageChangeListener implements ViewPager.OnPageChangeListener {

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int pos) {
		changeToPath(pos); 
	}   
}

}
