/*
 * Shows a product resource either as a web page or as a pager of page images, optionally with an
 * audio track. onCreate reads the intent extras, and onPostCreate shows a progress dialog and
 * calls init. init fetches a JSON descriptor on a worker thread and reports back through mHandler
 * message codes, which build the matching view or show an error toast. Page images and the audio
 * file are fetched by their own worker threads, which also post to mHandler. Page state lives in
 * mAnswer, views and mPageNum, and onDestroy saves the last position through m_cp.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Constant;
import com.Telbemex.data.FILEAdapter;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 预览pdf
 */

public class pdf_page_activity extends BaseActivity {
	private Bitmap mAttachImage = null;
	/**
	 * One entry per displayed page, filled by init in image order; its size is the page count used
	 * by the pager and the header.
	 */
	ArrayList<ViewHolder> mAnswer = new ArrayList<ViewHolder>();
	JSONArray mAnswer1 = new JSONArray();
	/**
	 * Recording entries from the descriptor; only the first one is used, and its presence switches
	 * the view between audio mode and plain paging.
	 */
	JSONArray mRecords = new JSONArray();
	/**
	 * Audio URL after host rewriting and "http:" prefixing; it is later used for download or
	 * remote playback.
	 */
	String mRecordUrl = null;
	/**
	 * Timeline entries with "seconds" and "pageno", read in ascending order by setAction.
	 */
	JSONArray mActions = null;
	JSONObject mRtn = null;
	/**
	 * Saved resume position in seconds, or -1 when none is known.
	 */
	int mRecent = -1;
	/**
	 * Copy buffer size for downFile, 4096 bytes.
	 */
	private final int FILESIZE = 4 * 1024;
	/**
	 * The download loop in downFile keeps reading only while this is false.
	 */
	private boolean Stop = false;
	/**
	 * Zero-based index of the page currently shown.
	 */
	private int mPageNum = 0;
	private int mAwid = -1;
	ImageView imgView = null;
	private long mExamLen = 0;
	private long mAwLen = 0;
	/**
	 * Position saved on destroy: playback seconds in audio mode, or a page index otherwise.
	 */
	private int mPos = -1;
	private int mPercent = 0;
	/**
	 * Web address of the html form of the resource; when it is non-null, the web view is used
	 * instead of the image pager.
	 */
	private String mHtml = null;
	private String mStarttime = null;
	/**
	 * Last page selected by setAction, so the pager is moved only when the page changes.
	 */
	private int mCurrentPage = -1;
	private final char FLING_CLICK = 0;
	private View mConvertView = null;
	private final int RESULT_ANSWER = 1009;
	private final int RESULT_PASSWORD = 1010;
	private final int PROGRESS_CHANGED = 1011;
	private final int RESULT_OPEN = 1012;
	/**
	 * Shared progress dialog; every code path creates it only when null and sets it back to null
	 * after dismissing.
	 */
	public CustomProgressDialog pd;
	private int mState = 0;
	CacheProduct m_cp = null;
	/**
	 * Per-page view cache indexed by page number, sized by getData.
	 */
	ArrayList<View> views = new ArrayList<View>();
	AnswerPageAdapter mPagerAdapter = null;
	String mResourceurl = null;
	private Button btn_leftBottom = null;
	private Button btn_rightBottom = null;
	private TextView tvTeacher = null;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private ViewPager mTabPager;
	private LayoutInflater mInflater;
	ViewerPreferences vp = null;
	String title = null;
	public SeekBar musicProgress;
	private TextView timer;
	private Button playBtn;
	private Player player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An id of 0 is the default when the extra is missing, which the check below treats as bad
		// input.
		Intent intent = getIntent(); // 得到intent对象
		mAwid = intent.getIntExtra("id", 0); // 得到传值
		mResourceurl = intent.getStringExtra("resourceurl");
		title = intent.getStringExtra("productname");
		if (mAwid == 0) {
			C.showToast(this, "传递课件数据错误，无法打开");
			finish();
		} else {
			m_cp = CacheProduct.getCacheProduct(this, mAwid);
		}
	}

	WebView webView = null;

	/**
	 * Blocking download and decode of an image; it must run off the main thread, as showCover
	 * does.
	 */
	public Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			if (!url.contains("http:") && !url.contains("https:")) {
				url = "http:" + url;
			}
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Network failure is reported as code 21005, and null is returned, so the page keeps
			// no picture.
			mHandler.sendEmptyMessage(21005);

		}
		return bitmap;
	}

	void showPage(int pageno) {
		mTabPager.setCurrentItem(pageno);
	}

	/**
	 * Finds the action whose time window holds pos and shows its page. The window runs from its
	 * own "seconds" up to the next entry's "seconds", and the last entry is open-ended. E.g. with
	 * seconds 0, 30 and 90, a pos of 45 selects the second entry and a pos of 200 selects the
	 * third.
	 */
	public void setAction(int pos) {
		if (mActions != null) {
			for (int i = 0; i < mActions.length(); i++) {
				try {
					JSONObject action = mActions.getJSONObject(i);
					JSONObject next;
					if (i == mActions.length() - 1) {
						next = null;
					} else {
						next = mActions.getJSONObject(i + 1);
					}
					if (pos >= action.getInt("seconds")
							&& (next == null || pos < next.getInt("seconds"))) {
						int pageno = action.getInt("pageno");
						// Jumps only on a page change, so repeated calls within one window leave
						// the pager alone.
						if (mCurrentPage != pageno) {
							mCurrentPage = pageno;
							tvTeacher.setText("正播" + (pageno + 1) + "页");
							showPage(pageno);
						}
						// The first matching window wins; a JSON error on one entry just skips to
						// the next.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Each case below first dismisses pd where needed, because worker threads only post
			// codes and never touch the UI themselves.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1011:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					break;

				// Download complete: the file now exists locally, so the local path is resolved
				// again and played.
				case 1101:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					try {
						String url = mRecordUrl;
						url = getLocalPath(url);
						if (url == null) {
							// 不播放文件
							C.showToast(pdf_page_activity.this,
									"系统错误");
						} else {
							playrecord(url);
						}
					} catch (Exception e) {
						C.showToast(
								pdf_page_activity.this,
								"系统内存不够，加载数据失败，建议通过pc收看此课件");
					}

					break;

				// Download progress: the dialog is recreated if it was dismissed, and the percent
				// comes from the message bundle.
				case 1105:
					if (pd == null) {
						pd = CustomProgressDialog.createDialog(pdf_page_activity.this);
						pd.show();
					}
					try {
						int percent = msg.getData().getInt("percent", 0);
						pd.setMessage("下载" + percent + "%");
					} catch (Exception e) {
						C.showToast(
								pdf_page_activity.this,
								"系统内存不够，加载数据失败，建议通过pc收看此课件");
					}

					break;
				// Descriptor loaded: the html view is built when an html address was found,
				// otherwise the image pager.
				case 21001:

					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					try {
						if (mHtml != null) {
							initHtmlView();
						} else {
							initPdfView();
						}

					} catch (Exception e) {
						C.showToast(
								pdf_page_activity.this,
								"系统内存不够，加载数据失败，建议通过pc收看此课件");
					}
					break;
				case 21003:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(pdf_page_activity.this,
							"加载数据错误");
					break;
				case 21002:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(pdf_page_activity.this,
							"您的文档不支持移动模式");
					break;
				// Page image arrived. It is cached in its ViewHolder so later visits reuse it, and
				// the view is redrawn only if that page is still the current one.
				case 21004:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					try {
						Bitmap bm = (Bitmap) msg.getData().get("bitmap");
						int no = msg.getData().getInt("no");
						if (bm != null) {
							mAnswer.get(no).picture = bm;
							if (no == mPageNum) {
								changeToPage(no);
							}

						}
					} catch (Exception e) {

					}

					break;
				case 21005:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(pdf_page_activity.this, "打开PPT时网络故障");
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private void close() {
		finish();
		return;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(pdf_page_activity.this);
			pd.show();
		}
		init();
	}

	private void init() {
		new Thread() {
			public void run() {
				try {
					// Runs on a worker thread; results reach the UI only through mHandler codes.
					AndbookApp app = (AndbookApp) getApplication();
					mRtn = User.getUserProductUrl(pdf_page_activity.this,
							mResourceurl, Constant.appid, app
									.getUser_2().getUserid());
					if (mRtn == null) {
						mHandler.sendEmptyMessage(21003);
					} else {
						int rtn = mRtn.getInt("rtn");
						// Any rtn other than 1 is reported as an unsupported document, code 21002.
						if (rtn != 1) {
							mHandler.sendEmptyMessage(21002);
						} else {
							try {
								// getString throws when "html" is absent; that exception is
								// swallowed, so mHtml stays null and the image path is taken.
								mHtml = mRtn.getString("html");
							} catch (Exception e) {
							}

							if (mHtml == null) {
								// getJSONArray throws when "images" or "records" is missing, which
								// lands in the outer catch as code 21003.
								mAnswer1 = mRtn.getJSONArray("images");
								
								mRecords = mRtn.getJSONArray("records");
								if (mRecords == null || mRecords.length()==0) {
									// Neither recordings nor images means there is nothing to
									// show, so the method reports 21002 and returns before 21001.
									if (mAnswer1 == null || mAnswer1.length()==0) {
										mHandler.sendEmptyMessage(21002);
										return;
									} else {
										for (int i = 0; i < mAnswer1.length(); i++) {
											String imageUrl;
											imageUrl = mAnswer1.getJSONObject(i)
													.getString("url");
											// Image URLs on the first media host are rewritten to
											// the second host before they are stored.
											if (imageUrl
													.contains("bk.media.example")) {
												imageUrl = imageUrl
														.replaceAll(
																"bk.media.example",
																"js.media.example");
											}
											ViewHolder v = new ViewHolder();
											v.no = i;
											v.url = imageUrl;
											mAnswer.add(v);
										}
									}
									
								} else {
									// Audio without images still needs one page, so a bundled
									// drawable is used as its only page.
									if (mAnswer1 == null || mAnswer1.length()==0) {
										ViewHolder v = new ViewHolder();
										int indentify = app
												.getResources()
												.getIdentifier(
														getPackageName()
																+ ":drawable/exam_ind",
														null, null);
										v.picture = app
												.getBitmapFromResid(indentify);
										v.no = 0;
										mAnswer.add(v);
									} else {
										for (int i = 0; i < mAnswer1.length(); i++) {
											String imageUrl;
											imageUrl = mAnswer1.getJSONObject(i)
													.getString("url");
											if (imageUrl
													.contains("bk.media.example")) {
												imageUrl = imageUrl
														.replaceAll(
																"bk.media.example",
																"js.media.example");
											}
											ViewHolder v = new ViewHolder();
											v.no = i;
											v.url = imageUrl;
											mAnswer.add(v);
										}
									}
								}
								mRecent = -1;
								try {
									// The server's "pos" takes priority; if it is absent, the
									// user's locally stored recent entry is used.
									mRecent = mRtn.getInt("pos");
								} catch (Exception e) {
									User user = app.getUser_2();
									try {
										JSONObject recent = user
												.getRecent(mResourceurl);
										if (recent != null) {
											mRecent = recent.getInt("pos");
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								}
								// Must run after mAnswer is complete, since the view cache is
								// sized from it.
								getData();
							}
							mHandler.sendEmptyMessage(21001);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);
				}
			}
		}.start();
	}

	private void initHtmlView() {
		setContentView(R.layout.product_webview);
		vp = new ViewerPreferences(this);
		mInflater = LayoutInflater.from(this);
		initHead();
		tv_head.setText(title);
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Loading an empty URL before finishing clears the current page.
				webView.loadUrl("");
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		// 开始加载用户指定的网页
		webView.loadUrl(mHtml);
		// 设置Web视图
		webView.setWebViewClient(new MyWebViewClient());
	}

	private void initPdfView() {
		setContentView(R.layout.pdf_page);
		vp = new ViewerPreferences(this);
		mInflater = LayoutInflater.from(this);
		initHead();
		musicProgress = (SeekBar) findViewById(R.id.music_progress);
		// Player must exist before the seek bar listener or any playback call uses it.
		player = new Player(this);
		musicProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		if (btn_leftTop != null) {
			btn_leftTop.setText("返回");
			btn_leftTop.setVisibility(View.VISIBLE);
		}
		btn_leftBottom = (Button) findViewById(R.id.btn_leftBottom);
		btn_rightBottom = (Button) findViewById(R.id.btn_rightBottom);
		tvTeacher = (TextView) findViewById(R.id.tv_teacher);
		tvTeacher.setText("无语音");
		if (tv_head != null) {
			tv_head.setText(title);
		}
		btn_leftTop.setOnClickListener(new View.OnClickListener() // 返回主界面
				{
					@Override
					public void onClick(View v) {
						close();
					}
				});
		btn_leftBottom.setText("暂停");
		// In audio mode this button toggles pause and play; without recordings it is relabelled to
		// go back one page. Its label text decides the action.
		btn_leftBottom.setOnClickListener(new View.OnClickListener() // 上一页或暂停/播放
				{
					@Override
					public void onClick(View v) {
						if (btn_leftBottom.getText().equals("上一页")) {
							mTabPager.arrowScroll(View.FOCUS_BACKWARD);
						} else if (btn_leftBottom.getText().equals("暂停")) {
							btn_leftBottom.setText("播放");
							player.mediaPlayer.pause();
						} else {
							btn_leftBottom.setText("暂停");
							player.mediaPlayer.start();
						}
					}
				});
		btn_rightBottom.setText("下一页");
		btn_rightBottom.setOnClickListener(new View.OnClickListener()// 下一页
				{
					@Override
					public void onClick(View v) {
						mTabPager.arrowScroll(View.FOCUS_FORWARD);
					}
				});
		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// The adapter is created once; the pager asks it for views through getView.
		if (mPagerAdapter == null) {
			mPagerAdapter = new AnswerPageAdapter();
			mTabPager.setAdapter(mPagerAdapter);
		}
		if(mRecords!=null && mRecords.length()>0){
			try {
				tvTeacher.setText("加载中...");
				JSONObject record = mRecords.getJSONObject(0);
				JSONObject act = record.getJSONObject("actions");
				if (act != null) {
					try {
						// An action object without an inner "actions" array gets an empty timeline
						// instead of failing.
						mActions = act.getJSONArray("actions");
					} catch (Exception e) {
						mActions = new JSONArray();
					}
				}
				mRecordUrl = record.getString("record");
				String url = mRecordUrl.replaceAll("bk.media.example","js.media.example");
				if (url.indexOf("http") < 0) {
					url = "http:" + url;
				}
				mRecordUrl = url;
				
					// A recording already saved on the device plays at once; otherwise the user is
					// asked whether to download it first.
					url = getLocalPath(url);
					if (url == null) {
						// 没有本地文件，弹出对话框，是否下载
						openOpenTypeDialog();
					} else {
						playrecord(url);
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			tvTeacher.setText("无语音");
			musicProgress.setVisibility(View.INVISIBLE);
			btn_leftBottom.setText("上一页");
		}
		
		// Page 0 is built eagerly so the header and first view are ready before the pager draws.
		mPageNum = 0;
		getView(mPageNum);
		showPageNum();
	}

	private String getLocalPath(String urlStr) {
		String fileName = C.getProductFile(AndbookApp.getAppContext(), urlStr
				.substring(urlStr.lastIndexOf("/") + 1));

		File newFile = new File(fileName);

		boolean haveFile = newFile.exists();
		if (!haveFile) {
			return null;
		}
		fileName = "file://" + fileName;
		return fileName;
	}

	/**
	 * Starts the download on a worker thread and returns 1 at once; completion is signalled later
	 * with code 1101 and failure with 21003.
	 */
	private int downFile(final String urlStr) {
		new Thread(new Runnable() {
			public void run() {
				InputStream inputStream = null;
				OutputStream output = null;
				try {

					String fileName = C.getProductFile(AndbookApp.getAppContext(), urlStr
							.substring(urlStr.lastIndexOf("/") + 1));
					// Writing goes to a "~"-prefixed temporary name, so getLocalPath never sees a
					// partly written file.
					String tempname = C.getProductFile(AndbookApp.getAppContext(),"~" + urlStr
							.substring(urlStr.lastIndexOf("/") + 1));
					FILEAdapter LOCALFILE = C._LOCALFILE(AndbookApp.getAppContext());

					URL url = new URL(urlStr);
					URLConnection conn = url.openConnection();
					conn.connect();
					long filesize = conn.getContentLength();// 获取文件大小
					inputStream = conn.getInputStream();
					File file = LOCALFILE.createResourceFile(tempname);
					output = new FileOutputStream(file);
					byte[] buffer = new byte[FILESIZE];
					int length;
					long downloadsize = 0l;
					while ((length = inputStream.read(buffer)) > 0
							&& Stop == false) {
						output.write(buffer, 0, length);
						// 将增加后的长度放进消息传递对象
						downloadsize = downloadsize + length;
						// 绑定数据对像到消息对像
						Bundle data = new Bundle();
						// Percent of the reported length, e.g. 50000 of 200000 bytes gives 25. An
						// unknown length (reported as -1) gives 0, which avoids dividing by zero.
						data.putInt("percent", filesize > 0 ? (int) (downloadsize * 100 / filesize) : 0);
						Message msg = new Message();
						msg.setData(data);
						msg.what = 1105;
						mHandler.sendMessage(msg);
					}
					output.flush();
					// 下载完成后修改文件名称
					File from = new File(tempname);
					File to = new File(fileName);
					// The rename exposes the finished file under the name getLocalPath looks for.
					from.renameTo(to);
					mHandler.sendEmptyMessage(1101);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(21003);
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
						if (output != null)
							output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		return 1;
	}

	/**
	 * Returns the cached view for a page, building and caching it on first use. Each view, cached
	 * or new, is refilled by show. Building a new page clears cached views two or more pages back,
	 * e.g. building page 5 clears slots 0 to 3 to limit memory.
	 */
	private View getView(int pageno) {
		View convertView = views.get(pageno);
		View view = null;
		if (convertView == null) {
			int layout = getPageLayout(pageno);
			// getPageLayout always returns a layout, so this early return with null is never
			// taken.
			if (layout == -1) {
				return view;
			}
			view = mInflater.inflate(layout, null);
			convertView = view;
			show(pageno, convertView);
			views.set(pageno, convertView);
			int i = 0;
			for (; i < views.size() && i <= pageno - 2; i++) {
				views.set(i, null);
			}
			mConvertView = convertView;
		} else {
			mConvertView = convertView;
			show(pageno, mConvertView);
			views.set(pageno, convertView);
		}
		return convertView;
	}

	/**
	 * Allocates one more slot than there are pages, all empty, so getView can index any page.
	 */
	private void getData() { // 得到所有个view
		views = new ArrayList<View>();
		int i = 0;
		for (; i <= mAnswer.size(); i++) {
			views.add(null);
		}
	}

	private void showCover(final ViewHolder v, View convertView)
			throws JSONException {
		imgView = (ImageView) convertView.findViewById(R.id.imageView1);
		// A cached bitmap is shown directly; otherwise a worker fetches it and posts code 21004,
		// and the handler then stores it and redraws the page.
		if (v.picture != null) {
			imgView.setImageBitmap(v.picture);
		} else {
			if (pd == null) {
				pd = CustomProgressDialog
						.createDialog(pdf_page_activity.this);
				pd.show();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					String imageUrl = v.url;
					Bitmap bm = returnBitMap(imageUrl);
					Message msg = new Message();
					msg.what = 21004;
					Bundle bundle = new Bundle();
					bundle.putInt("no", v.no);
					bundle.putParcelable("bitmap", bm);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	public void show(int pageNum, View convertView) {
		try {
			convertView // 自定义每页显示的样式，在这里是显示图片
					.setTag(pageNum);
			ViewHolder page = mAnswer.get(pageNum);

			showCover(page, convertView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getPageLayout(int pageNum) {
		return R.layout.view_scale_imageview;
	}

	/**
	 * Clamps the target to a valid page and toasts at either end. Reaching the last page also
	 * records mPos, which is the playback position in seconds in audio mode or the page index
	 * otherwise.
	 */
	public void changeToPage(int pageno) { // 得到跳转到的页数
		if (pageno >= mAnswer.size() - 1) {
			pageno = mAnswer.size() - 1;
			if(mRecords!=null && mRecords.length()>0){
				int pos = player.mediaPlayer.getCurrentPosition() / 1000;
				mPos = pos;
			}else{
				mPos = pageno;
			}
			C.showToast(pdf_page_activity.this, "已经是最后一页");
		}
		if (pageno < 0) {
			pageno = 0;
			C.showToast(pdf_page_activity.this, "已经是首页");
		}
		mPageNum = pageno;
		getView(mPageNum);
		showPageNum();
		// Makes the pager re-query its item views after the page change.
		mPagerAdapter.notifyDataSetChanged(); // 刷新
	}

	public void changePage(int to) { // 改变页数
		// Positive steps are refused once mPageNum reaches the page count, and other steps once it
		// is at or below 0.
		if (to > 0) {
			if (mPageNum >= mAnswer.size()) {
				C.showToast(pdf_page_activity.this, "已经是最后一题");
				return;
			}
		} else {
			if (mPageNum <= 0) {
				C.showToast(pdf_page_activity.this, "已经是封面");
				return;
			}
		}
		mPageNum = mPageNum + to;
		getView(mPageNum);
		showPageNum();
		mPagerAdapter.notifyDataSetChanged();
	}

	private void showPageNum() { // 显示数字
		// Shows a one-based page counter, e.g. mPageNum 0 of 10 pages shows "当前1/10".
		tv_head.setText("当前" + (mPageNum + 1) + "/" + mAnswer.size());
	}

	class AnswerPageAdapter extends PagerAdapter { // 为viewpage服务

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			// Page count follows mAnswer, so it must be filled before the adapter is attached.
			return mAnswer == null ? 0 : mAnswer.size();
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Pages come from the shared getView cache, and getView also records the view in
		 * mConvertView.
		 */
		public Object instantiateItem(View container, int position) {
			View v = getView(position);
			((ViewPager) container).addView(v);
			return v;
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener { // viewpage的时间监听进行翻页
		@Override
		public void onPageSelected(int arg0) {
			// Swipes go through changeToPage, so clamping, the header and mPos stay in step with
			// manual paging.
			changeToPage(arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links open inside this WebView instead of an external browser.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		};

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
//语音
	
	void playrecord(final String url){
		new Thread(new Runnable() {
            @Override
            public void run() {
            	AndbookApp a = (AndbookApp) getApplicationContext();
        		User user = a.getUser_2();
        		mRecent = -1;
        		try {
        			JSONObject recent = user.getRecent(m_cp
        					.getResourceurl());
        			if (recent != null) {

        				mRecent = recent.getInt("pos");
        			}
        		} catch (JSONException e1) {
        			e1.printStackTrace();
        		}
                if (mRecent > 0 ) {
                	 player.playUrl(url, mRecent * 1000);
                	} else {
                		 player.playUrl(url);
                	}
            }
        }).start();
	}
	

	private void openOpenTypeDialog() {
		// The chooser's answer comes back in onActivityResult under RESULT_OPEN.
		Intent intent = new Intent(this, download_select_open.class);
		startActivityForResult(intent, RESULT_OPEN);
	}

	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Maps bar progress to milliseconds, e.g. a 120000 ms track with max 100 at progress
			// 25 gives 30000 ms and mPos 30.
			this.progress = player.mediaPlayer.getDuration() * progress
					/ seekBar.getMax();
			mPos = this.progress / 1000;
			mPercent = progress * 100 / player.mediaPlayer.getDuration();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The player seeks only when the drag ends, not on every change.
			player.mediaPlayer.seekTo(progress);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.stop();
			// Saves progress only when a player was created; in audio mode only a positive mPos is
			// saved, otherwise the current page index is.
			if (m_cp != null) {
				if(mRecords!=null && mRecords.length()>0){
				if (mPos > 0) {
					m_cp.updatePlayFlow(100, mPos);
				}
			}else{
				int pageno = mPageNum;
				m_cp.updatePlayFlow(100, pageno);
			}
				
			}
			player = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_OPEN) {
			if (resultCode == RESULT_OPEN && data != null) {
				// true, which is also the default when the extra is missing, downloads the file
				// first; false plays the remote URL directly.
				boolean rtn = data.getBooleanExtra("result", true);
				if (pd == null) {
					pd = CustomProgressDialog.createDialog(pdf_page_activity.this);
					pd.show();
				}
				if (rtn) {
					downFile(mRecordUrl);
				} else {
					playrecord(mRecordUrl);
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		
	}
	
	/**
	 * Ignores every message it receives.
	 */
	private final class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				return;
			}
		}
	}
	/**
	 * One page: its image URL, its index in mAnswer, and the decoded bitmap once it has loaded.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable { // 记录
		public Bitmap picture = null;
		int no = 0;
		String url = null;
		String title = null;
	}

	private Handler handler = new UIHandler();
	private final int PROCESSING = 70001;
	private final int FAILURE = 70002;
}
