/*
 * Shows a grid of course subtypes, optionally narrowed to one supertype, and opens the live list
 * or a product list when a cell is tapped. getData and getRecent build lists on worker threads and
 * hand them to mHandler, which updates the adapters and the progress dialog on the UI thread. Each
 * successful load starts a version check and a login check; their results come back as handler
 * messages that open dialog activities. Those dialogs report back through onActivityResult.
 * onAttach must run before any loader because all threads and intents use mActivity, and
 * onActivityCreated creates the adapter and preferences that the handler and click listener rely
 * on.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.Supertype;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads write mData, mRecent, noticekey and the holders' pictures, and the UI thread
 * reads them, so every change that reaches the views goes through mHandler.
 */
@SuppressLint("NewApi")
public class subtype_shelf_frame   extends Fragment {

/**
 * Bound in onActivityCreated from the view kept by onCreateView.
 */
private GridView  bookShelf;
/**
 * Stays null until the first SUBTYPE_DATA_READY, and onActivityCreated uses that null to detect
 * the first load; the click handler indexes it by grid position.
 */
private ArrayList<SubtypeHolder> mData=null;
/**
 * Replaced as a whole by each getRecent run and indexed by getProductPicture, so positions must
 * match the list handed to the recent adapter.
 */
private ArrayList<ViewHolder> mRecent;
/**
 * The handler refreshes it only when it is non-null.
 */
private RecentAdapter myRecentAdapter=null;

/**
 * Message codes 8000 to 8004 carry image and data results from worker threads to mHandler.
 */
private final int SUBTYPE_IMAGE_DOWN=8001;
private final int SUBTYPE_RECENT_IMAGE_DOWN=8002;
private final int SUBTYPE_IMAGE_ERROR=8000;
private final int SUBTYPE_DATA_READY=8003;
private final int SUBTYPE_DATA_ERROR=8004;
/**
 * Request codes for startActivityForResult; the version and notice branches also require the
 * result code to equal the request code.
 */
private final int RESULT_FILTER=9001;
private final int RECENT_FILTER=9002;
private final int RESULT_VERSION=9004;
private final int RESULT_NOTICE=9009;
/**
 * Handler message codes that open the version, forced-login and notice dialogs.
 */
private final int SUBTYPE_APP_VERSION=9003;
private final int SUBTYPE_LOGIN_ERROR=9005;
private final int SUBTYPE_LOGIN_CHECK=9006;
private final int SUBTYPE_NOTICE_CHECK=9007;
private final int SUBTYPE_GIFT_CHECK=9008;
/**
 * Created in onActivityCreated; the click handler stores the chosen subtype here and reads back
 * that subtype's saved filter.
 */
ViewerPreferences vp=null;
private AndbookApp app=null;
ShlefAdapter mAdapter =null;
/**
 * Shown only on the first load and dismissed by data-ready, data-error, version and login-error
 * messages; it is set to null after dismissal so a later message does not dismiss it twice.
 */
public CustomProgressDialog pd=null;

private View mView=null;
private Activity mActivity=null;
/**
 * Filled by the login check, sent by readNotice, and used to build the notice page address in
 * onActivityResult, where it is then cleared.
 */
private String noticekey=null;
private Subtype mSubtype;
   protected Button btn_leftTop;
   protected Button btn_rightTop; //筛选按钮
   protected TextView tv_head;
   /**
    * When null, getData lists every subtype from Config.getTypes; otherwise it lists only the
    * subtypes of the supertype whose name matches ignoring case.
    */
   private String mSupertype=null; 
	   
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		    Log.d(TAG,"onCreateView");
		    // The root is kept so onActivityCreated can look up the grid and header views;
		    // attachToRoot is false because the fragment manager adds the view itself.
		    mView=inflater.inflate(R.layout.main_bookself, container, false);
			return mView;
	    }
		String TAG="subtype_shelf";
		
		
		@SuppressLint("NewApi")
		private void showLiveList(){
			Intent intent = new Intent(mActivity,live_list_activity.class);
			mActivity.startActivity(intent);
		}
		private void  showProductList(String supertype,String subtype,String filters){
			// The product list receives the supertype, the subtype and the saved filter string as
			// extras.
			Intent intent = new Intent(mActivity, product_video_activity.class);
			intent.putExtra("supertype", supertype);
			intent.putExtra("subtype", subtype);
			intent.putExtra("filters", filters);
			mActivity.startActivity(intent);
		}
		
		private void showProductView(String subtype, int subtypeid){
			// Passes the subtype name and its numeric id under the key "tp".
			Intent intent=new Intent(mActivity,product_webview_activity.class);
			intent.putExtra("tp", subtypeid);
			intent.putExtra("subtype", subtype);
			mActivity.startActivity(intent);
		}
	  @Override
	public void onAttach(Activity activity) {
		    super.onAttach(activity);
		    // Stored before any loader runs; setUserVisibleHint checks it so that getData does not
		    // start before attach.
		    mActivity=activity;	    
			Log.d(TAG,"onAttach");
		}
	  @Override
	    public void setUserVisibleHint(boolean isVisibleToUser) {
		  super.setUserVisibleHint(isVisibleToUser);
		  // Each time the page becomes visible, the shelf list is rebuilt on a worker thread. The
		  // first load therefore comes from here, or from onActivityCreated when the page became
		  // visible before attach, and not from onActivityResult.
		  if(isVisibleToUser && mActivity != null){
			  getData();
		  }
	    }
	 @Override
		public void onActivityCreated(Bundle savedInstanceState) {	 
		 super.onActivityCreated(savedInstanceState);
		  Log.d(TAG,"onActivityCreated");
		 bookShelf=(GridView)mView.findViewById(R.id.bookShelf);
		 bookShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Ignores taps while the list is empty, since get(position) would fail.
					if ((mActivity == null) || (position < 0) || (mData.size() == 0)) {
						return;
					}
					mSubtype=mData.get(position).sb;
					if (mSubtype == null) {
						Toast.makeText(mActivity, position+" has no data to show", Toast.LENGTH_SHORT).show();
					} else {
						
						// An allow value of 0 marks a locked course, and the toast reports that a
						// prerequisite course is not finished.
						int allow = mSubtype.getAllow();
						if (allow == 0) {
							Toast.makeText(mActivity, "课程"+mSubtype.getSubtype()+"有前置课程没有完成", Toast.LENGTH_SHORT).show();
						} else {
							// The subtype named "直播" opens the live list instead of a product
							// list.
							if (mSubtype.getSubtype().equals("直播")) {
								showLiveList();
							} else {
							// The chosen subtype is saved first so its filter can be read under
							// the same name.
							vp.setSubtype(mSubtype.getSubtype());
							String filters = vp.getFilter(mSubtype.getSubtype());
							showProductList(mSubtype.getSupertype(), mSubtype.getSubtype(), filters);
							}
							
							}
						}
					} 		
			}); 
		 // Opens the supertype picker with the current choice; the picked name comes back under
		 // RESULT_FILTER.
		 btn_rightTop=(Button) mView.findViewById(R.id.btn_rightTop);
		 tv_head=(TextView) mView.findViewById(R.id.tv_head);
		 btn_rightTop.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i=new Intent(mActivity,subtype_shelf_supertype_select_activity.class);
					i.putExtra("supertype", mSupertype);
					i.putExtra("rtnCode", RESULT_FILTER);
					startActivityForResult(i, RESULT_FILTER);
				} 
		  });
		 
		 // Opens the recent-product picker; its choice comes back under RECENT_FILTER.
		 btn_leftTop=(Button) mView.findViewById(R.id.btn_leftTop);
		 btn_leftTop.setVisibility(View.VISIBLE);
		 btn_leftTop.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i=new Intent(mActivity,recent_product_select_activity.class);
					i.putExtra("rtnCode", RECENT_FILTER);
					startActivityForResult(i, RECENT_FILTER);
				} 
			 });
		 
		 
			// These must exist before SUBTYPE_DATA_READY arrives; a ready message that arrives
			// earlier skips the adapter update because mAdapter is still null.
			vp=new ViewerPreferences(mActivity);
	 	    app=(AndbookApp)mActivity.getApplicationContext();
		    mAdapter = new ShlefAdapter(mActivity);
		    bookShelf.setAdapter(mAdapter);
			// Only the first creation shows the dialog and starts loading; getData runs here only
			// if the page is already visible, and otherwise the visibility callback starts it.
			if(mData==null){
				if(pd==null){
					  pd = CustomProgressDialog.createDialog(mActivity);
					  pd.show();
				}
                getRecent();
                if (getUserVisibleHint()) {
                	getData();
                }
		}
		
}
	 /**
	  * Walks the user's recent array from the last entry to the first, so for recents [a, b, c]
	  * the holders come out as c, b, a, and any entry without a cached product is dropped. A JSON
	  * error posts SUBTYPE_IMAGE_ERROR but still posts the products gathered so far. With no user,
	  * nothing is posted and mRecent stays an empty list.
	  */
	 private void getRecent() {
		new Thread() {
			public void run() {
				ArrayList<CacheProduct> cps = new ArrayList<CacheProduct>();
				mRecent = new ArrayList<ViewHolder>();
				AndbookApp app = ((AndbookApp) mActivity.getApplicationContext());
				User andUser = app.getUser_2();
				if (andUser != null) {
					JSONArray recents = andUser.getRecent(mActivity);
					try {
						for (int i = recents.length()-1; i >= 0; i--) {
							String url = recents.getJSONObject(i).getString("resourceurl");
							CacheProduct cp = CacheProduct.getCacheProduct(mActivity, url);
							if (cp != null) {
								cps.add(cp);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(SUBTYPE_IMAGE_ERROR);
					}
					if ((cps != null) && (cps.size() > 0)) {
						for (int i = 0; i < cps.size(); i++) {
								ViewHolder holder = new ViewHolder();
								holder.cp = cps.get(i);
								mRecent.add(holder);
							}
						}
					mHandler.sendEmptyMessage(SUBTYPE_RECENT_IMAGE_DOWN);
				}
			};
		}.start();
	}
/**
 * Created with the fragment on the main thread, so handleMessage runs on the UI thread where the
 * adapters and dialogs may be touched.
 */
@SuppressLint("HandlerLeak")
public final Handler mHandler = new Handler() {           //handle msg to process UI updates
  @Override
  @SuppressLint("HandlerLeak")
public void handleMessage(Message msg) {  
    if (!Thread.currentThread().isInterrupted()) {
    int index=msg.what;
    switch (index) {
    case SUBTYPE_IMAGE_DOWN:
    	if (mAdapter != null) {
	    	mAdapter.notifyDataSetChanged();
    	}
    	break;
    case SUBTYPE_RECENT_IMAGE_DOWN:
    	if (myRecentAdapter != null) {
    		myRecentAdapter.setData(mRecent);
    		myRecentAdapter.notifyDataSetChanged();
    	}
    	break;
    case SUBTYPE_DATA_READY:
    	if (pd != null) {
    		pd.dismiss();
    		pd =null;
    	}
    	// The list posted by getData replaces mData, and the adapter receives its own list built
    	// from it through setData.
    	mData = (ArrayList<SubtypeHolder>) msg.obj;
    	if (mAdapter != null) {
	    	mAdapter.setData(mData);
	    	mAdapter.notifyDataSetChanged();
    	}
    	// Both network checks start again after every successful reload, so a new filter choice
    	// repeats them.
    	try {
    	   	checkAppVersion();
	       	checkAppLogin();
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
       	break;
    case SUBTYPE_DATA_ERROR:
    	if (pd != null) {
    		pd.dismiss();
    		pd =null;
    	}
       	C.showToast(mActivity, "");
       	break;
    case SUBTYPE_IMAGE_ERROR:
       	C.showToast(mActivity, "");
       	break;
    // The server reported a version that Config.compareVersion places after the local one.
    case SUBTYPE_APP_VERSION:
    	if (pd != null) {
    		pd.dismiss();
    		pd =null;
    	}
    	openVersionDialog();
     	break;
    // The server recorded a login from a different device id while multiple logins are not
    // allowed.
    case SUBTYPE_LOGIN_ERROR:
    	if (pd != null) {
    		pd.dismiss();
    		pd =null;
    	}
    	openForceLoginDialog();
    	break;
    case SUBTYPE_NOTICE_CHECK:
    	openNoticeDialog();
    	break;
    default:
       	break;
    	}
    }
    super.handleMessage(msg);
  }
};

  		
  /**
   * Started from the fragment so the dialog's answer reaches this fragment's onActivityResult
   * under RESULT_VERSION.
   */
  public void openVersionDialog()
	{
	     Intent intent = new Intent(mActivity, version_select_open.class); 
		 startActivityForResult(intent,RESULT_VERSION);
	}
  
  /**
   * No result is expected, so a plain startActivity is used.
   */
  public void openForceLoginDialog()
	{
		 Intent intent = new Intent(mActivity, login_forceout_open.class); 
		 startActivity(intent);
	}
	  public void openNoticeDialog()
		{
		     // The answer returns under RESULT_NOTICE and decides whether the notice page opens.
		     Intent intent = new Intent(mActivity, notice_select_open.class); 
			 startActivityForResult(intent,RESULT_NOTICE);
		}
	 
		/**
		 * One grid cell: sb is the subtype; picture and picturename are filled by getPicture, and
		 * a picturename containing "cover_txt" marks the fallback cover so the adapter shows the
		 * text labels.
		 */
		public final class SubtypeHolder extends ItemHolder implements Serializable {
			public MyImageView img;
			public TextView title;
			public TextView info;
			public Bitmap picture = null;
			Subtype sb = null;
			public String picturename=null;
		}
		/**
		 * One recent product: cp comes from the recents; picture is filled by getProductPicture,
		 * and the views are bound by RecentAdapter.getView.
		 */
		public final class ViewHolder extends ItemHolder implements Serializable {
			public MyImageView img;
			public TextView title;
			public TextView info;
			public Bitmap picture = null;
			CacheProduct cp = null;
		}
		
		/**
		 * Posts type=2 to the version servlet and reads "version" only when "rtn" is 1; a newer
		 * server version posts SUBTYPE_APP_VERSION. Network and JSON failures are only logged
		 * inside the thread, so the caller never sees the declared exception.
		 */
		public void checkAppVersion() throws Exception {
	        new Thread()
	        {
	            public void run()
	            {
	            	
	            	try{
		                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		                params.add(new BasicNameValuePair("type", "2"));
		                JSONObject rtn;
		                try {
		                	rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajCheckAppVersion"), params);
		                }
		                catch (Exception e) {
		                    e.printStackTrace();
		                    throw e;
		                }
		                String version=null;
		                if (rtn.getInt("rtn") == 1) {
		                	version = rtn.getString("version");
		                }
		    			if ((version != null) && (Config.compareVersion(Config.version, version) < 0)) {
		    				mHandler.sendEmptyMessage(SUBTYPE_APP_VERSION);
		    	            return;
		    			} 
	            	}catch (Exception e){
	            		e.printStackTrace();
	            	}
	            }
	        }
	        .start();
		}
		/**
		 * Sends the app id, user id and device id. When "rtn" is 1 and the user has multilogin 0,
		 * a server-recorded "cpu" that differs from this device id, ignoring case, posts
		 * SUBTYPE_LOGIN_ERROR and skips the notice step. A missing login object leaves logincpu
		 * null, and no forced logout follows.
		 */
		public void checkAppLogin() {
	        new Thread()
	        {
	            public void run()
	            {
	                try {
		                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		                params.add(new BasicNameValuePair("appid", Config.andUser.getAppid()));
		                params.add(new BasicNameValuePair("userid", Config.andUser.getUserid()));
		                String mid = Config.getuniqueId(mActivity);
		                params.add(new BasicNameValuePair("cpu", mid));
		                JSONObject rtn;
		                try {
		                	rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/checkLogin"), params);
		                }
		                catch (Exception e) {
		                    e.printStackTrace();
		                    throw e;
		                }
		                String logincpu=null;
		                if (rtn.getInt("rtn") == 1) {
		                	if (Config.andUser.getMultilogin() == 0) {
			                	try {
			                		JSONObject login = rtn.getJSONObject("login");
			                		logincpu = login.getString("cpu");
			                	}
			                	catch (Exception e) { }
			                	if ((logincpu != null) &&  (!logincpu.equalsIgnoreCase(mid))) {
			                		mHandler.sendEmptyMessage(SUBTYPE_LOGIN_ERROR);
			        	            return;
			                	}
		                	}
		                	// A missing noticekey is swallowed, so the field keeps whatever value
		                	// it held before this check.
		                	try {
		                		noticekey = rtn.getString("noticekey");
		                	}
		                	catch (Exception e) { }
		                	if (noticekey != null) {
		                		readNotice();
		                	}
		                }
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	        }
	        .start();
	    }
		/**
		 * Marks the notice as read on the server and ignores the reply and any failure;
		 * SUBTYPE_NOTICE_CHECK is posted in both cases, but only when the app and the user exist.
		 */
		private void readNotice() {
	        new Thread() {
	            public void run()
	            {
	    			Context ctx = mActivity;
	    	        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    	        AndbookApp app = ((AndbookApp)ctx.getApplicationContext());
	    	        if (app != null) {
	    		        User andUser = app.getUser_2();
	    		        if (andUser != null) {
	    		            params.add(new BasicNameValuePair("appid", app.getAppid()));
	    		            params.add(new BasicNameValuePair("userid", andUser.getUserid()));
	    		            params.add(new BasicNameValuePair("noticekey", noticekey));
	    		        	try {
								WebUtils.PostJsonArrayFromUrl(app.getURL("servlet/ajReadAppNotice"), params);
							} catch (Exception e) {
							}
							mHandler.sendEmptyMessage(SUBTYPE_NOTICE_CHECK);
	    		        }
	    	        }
	            }
	        }
	        .start();
	    }
		/**
		 * The holder is captured by position at call time and then filled on a worker thread. A
		 * blank picture name uses the bundled cover_txt drawable; otherwise the subtype image is
		 * tried first and cover_txt is the fallback. picturename takes the real name only when
		 * that image loaded. A loaded bitmap posts SUBTYPE_IMAGE_DOWN, so getView runs again and
		 * finds the picture set.
		 */
		private void getPicture(int position) 
		{
			final SubtypeHolder holder = mData.get(position);
			new Thread() {
				public void run(){
					try {
							Bitmap bm=null;
								if(holder.sb.getPicture()==null||holder.sb.getPicture().trim().equals("")){
									holder.picturename="cover_txt";	
									Resources resources = mActivity.getResources();
									// getIdentifier with a full "package:drawable/name" string
									// returns 0 when no such drawable exists, so bm stays null.
									int indentify =	resources.getIdentifier(mActivity.getPackageName()	+":drawable/" +holder.picturename, null, null);
									if (indentify > 0) {
										bm=app.getBitmapFromResid(indentify);
									}
								}
								else{
									String p = app.getSubtypeImageURL(holder.sb.getPicture(), 1);
									if (p != null) {
										bm=app.getBitmapFromPath(p);
									}
									
									if(bm==null){
									holder.picturename="cover_txt";	
									Resources resources = mActivity.getResources();
									int indentify =	resources.getIdentifier(mActivity.getPackageName()	+":drawable/" +holder.picturename, null, null);
									if (indentify > 0) {
										bm=app.getBitmapFromResid(indentify);
									}	
									}
									else
									holder.picturename=holder.sb.getPicture();
									
								}
								// Without a bitmap nothing is posted and the picture stays null,
								// so the next getView for this cell starts another load.
								if (bm != null) {
									holder.picture = bm;
									Message msg = mHandler.obtainMessage();
									msg.what = SUBTYPE_IMAGE_DOWN;
									mHandler.sendMessage(msg);
								}
							
					} catch (Exception e) {
						Message msg = mHandler.obtainMessage();
						msg.what = SUBTYPE_IMAGE_ERROR;
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}.start();
		}

		private void getData() 
		{
			
		    Log.d(TAG,"getData");
			new Thread() {
				public void run(){
					
					// A new list is filled here. The grid and mData keep the old list until the
					// ready message hands this one over.
					final ArrayList<SubtypeHolder> list = new ArrayList<SubtypeHolder>();		
					// Study data is refreshed before the types are read; a failure is only logged,
					// and the list is built from whatever Config holds.
					AndbookApp app = ((AndbookApp) mActivity.getApplicationContext());
					User andUser=app.getUser_2();
					   try{
					    	Config.refreshStudys(mActivity, andUser);
					    } catch(Exception e){
					    	e.printStackTrace();
					    }
					
					// A null type list posts SUBTYPE_DATA_ERROR and no ready message, so mData and
					// the grid keep their previous content.
					if (mSupertype == null) {
					    ArrayList<Subtype> mb = Config.getTypes(mActivity);
						if (mb == null) {
							mHandler.sendEmptyMessage(SUBTYPE_DATA_ERROR);
							return;
						}
						Log.d("config","###types length is "+mb.size());
						SubtypeHolder holder;
						for (int i=0;i<mb.size();i++) {		
							Subtype sb=mb.get(i);
								holder=new SubtypeHolder();
								holder.sb=sb;
								list.add(holder);
						}
					} else {
					    // Only the first supertype whose name matches is used; with no match an
					    // empty list is still posted as ready and the grid empties.
					    ArrayList<Supertype> msp =Config.getSuperTypes(mActivity);
					    for (int i=0;i<msp.size();i++) {
					    	Supertype sp=msp.get(i);
					    	if (sp.getSupertype().equalsIgnoreCase(mSupertype)) {
							    ArrayList<Subtype> mb =sp.getSubtypes();
							    int j = 0;
								for (j=0;j<mb.size();j++) {		
									Subtype sb=mb.get(j);
									SubtypeHolder holder=new SubtypeHolder();
										holder.sb=sb;
										list.add(holder);
								}
								break;
					    	}
					    }
					}
					// The list travels in msg.obj, and the handler casts it back to the holder
					// list type.
					mHandler.obtainMessage(SUBTYPE_DATA_READY, list).sendToTarget();
				}
			}.start();
		}
		
		/**
		 * setData always starts a fresh list, and null or empty input leaves it empty so getCount
		 * returns 0. getView reuses the recycled cell and looks up its views each time.
		 */
		class  ShlefAdapter extends BaseAdapter {  
             private ArrayList<SubtypeHolder> mSubData;
             private LayoutInflater mInflater ;
             SubtypeHolder sh=null;	
             public ShlefAdapter(Context context) {
				  mInflater = LayoutInflater.from(context);
			 }
             public void setData(ArrayList<SubtypeHolder> data) {
            	 mSubData=new ArrayList<SubtypeHolder>();
            	 if ((data != null) && (data.size() != 0)) {
            		 Log.i("config","getData "+data.size());
             		 Constant.arraycopy(data, 0, mSubData, 0,data.size());
            	 }
             }
             @Override
			public int getCount() {
            	 if(mSubData==null)
            	return 0;
            	 return mSubData.size();
             }
			@Override
			public Object getItem(int index) {
				if(mSubData==null)
					return null;
				return mSubData.get(index);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@SuppressLint("NewApi")
			@Override
			public View getView(int position, View contentView, ViewGroup parent) {
				sh=mSubData.get(position);
				Subtype sb=sh.sb;
			    if(contentView==null){
			    		LayoutInflater lif=LayoutInflater.from(mActivity);
			    		contentView=lif.inflate(R.layout.item_type_bookself, null);	    		
			    	}
			    	
			    TextView title=(TextView)contentView.findViewById(R.id.title);
	    		TextView info=(TextView)contentView.findViewById(R.id.info);
	    		ImageView image1= (ImageView) contentView.findViewById(R.id.lock);
	    		ProgressBar pb=(ProgressBar)contentView.findViewById(R.id.progress);
	    		  // The text labels show whenever no real cover is loaded, whether the name is
	    		  // blank, the fallback is used or loading has not finished; otherwise only info
	    		  // is hidden.
	    		  if(sb.getPicture()==null||sb.getPicture().trim().equals("")||sh.picturename==null||sh.picture==null||sh.picturename.contains("cover_txt")){
	    			  title.setText(sb.getSubtype());
			    	  info.setText(sb.getSupertype());
			    	  title.setVisibility(View.VISIBLE);
			    		info.setVisibility(View.VISIBLE);
		    		}
		    		
		    		else{		    			   
		    			info.setVisibility(View.INVISIBLE);
		    		}
		    // An allow value of 0 shows the lock icon, matching the click handler's refusal.
		    if (sb.getAllow() == 0) {
		    	image1.setVisibility(View.VISIBLE);
	    	} else {
	    		image1.setVisibility(View.INVISIBLE);
	    	}		    		
	    // Progress is drawn on a 0 to 100 scale, so the value from getProgress is read as a
	    // percentage.
	    pb.setMax(100);
        pb.setProgress(sb.getProgress());
        LinearLayout view= (LinearLayout) contentView.findViewById(R.id.conver_bg);
       
            // Live uses its own cover; a cell with no picture shows the text cover and starts a
            // load on every such call; a loaded bitmap becomes the background.
            if (sh.sb.getSubtype().equals("直播")) {
		    	view.setBackgroundResource(R.drawable.cover_live);
		  
           } else  if(sh.picture==null){
		    	
		    	view.setBackgroundResource(R.drawable.cover_txt);
		    	getPicture(position);
		    }else{
		    	BitmapDrawable bd=new BitmapDrawable(sh.picture);
		    	view.setBackground(bd);
		    } 
                        
                    return contentView; 
			}
			}
		
		/**
		 * With iconType 0 only the document-type icon is used; otherwise the product image is
		 * tried first and the document-type icon is the fallback. If neither gives a bitmap the
		 * thread returns without posting. Success posts SUBTYPE_RECENT_IMAGE_DOWN and errors post
		 * SUBTYPE_IMAGE_ERROR.
		 */
		private void getProductPicture(int position) {	  
			final int pos=position;  
		new Thread(){
			public void run() {
				Bitmap bm=null;
				try {
					ViewHolder holder;
					CacheProduct t_cp;
						holder = mRecent.get(pos);
						t_cp=holder.cp;	
					if (vp.iconType() == 0) {
						String iconname = Constant.getDocType(t_cp.getDOCTYPE());
						Resources resources = mActivity.getResources();
						int indentify =	resources.getIdentifier(mActivity.getPackageName()+":drawable/" + iconname, null, null);
						if (indentify > 0) {
							bm=app.getBitmapFromResid(indentify);
						}
						if (bm == null) return;
					} else {
						String p = app.getProductImageURL(t_cp.getSupertype(),t_cp.getSubtype(),t_cp.getPicture2(), 1);
						if (p != null) {
							bm=app.getBitmapFromPath(p);
						}
							
						if (bm == null) {
							String iconname = Constant.getDocType(t_cp.getDOCTYPE());
							Resources resources = mActivity.getResources();
							int indentify =	resources.getIdentifier(mActivity.getPackageName()+":drawable/" + iconname, null, null);
							if (indentify > 0) {
								bm=app.getBitmapFromResid(indentify);
							}	
						}
						if (bm == null)
							return;
					}
					holder.picture = bm;
					Message msg = mHandler.obtainMessage();
					msg.what = SUBTYPE_RECENT_IMAGE_DOWN;
					mHandler.sendMessage(msg);
					} catch (Exception e) {
						Message msg = mHandler.obtainMessage();
						msg.what = SUBTYPE_IMAGE_ERROR;
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}.start();
		}
        
		/**
		 * Like ShlefAdapter, it keeps its own list built by setData, and it binds each cell's
		 * views into that position's ViewHolder.
		 */
		public class RecentAdapter extends BaseAdapter {  
	         private ArrayList<ViewHolder> mRecentData;
	         private LayoutInflater mInflater ;
	         ViewHolder holder=null;
	         public RecentAdapter(Context context) {
	        	 mInflater = LayoutInflater.from(context);
	         }
	         public void setData(ArrayList<ViewHolder> data) {
	        	 mRecentData=new ArrayList<ViewHolder>();
	        	 if (data != null) {
	        		 Constant.arraycopy(data, 0, mRecentData, 0,data.size());
	        	 }
	         }
	         @Override
	         public int getCount() {
	         	return mRecentData==null?0:mRecentData.size();
	         }
	         @Override
	         public Object getItem(int position) {
	         	return mRecentData==null?null:mRecentData.get(position);
	         }
	         @Override
	         public long getItemId(int position) {
	         	return position;
	         }
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				holder=mRecentData.get(position);
				if (convertView == null) {
					convertView=mInflater.inflate(R.layout.product_grid_item, null);
					holder.img =(MyImageView) convertView.findViewById(R.id.img);
	            	holder.img.setBackgroundColor(0x00000000);
	            	holder.img.setPadding(3,3,5,5);
					holder.title =(TextView) convertView.findViewById(R.id.title);
					holder.info =(TextView) convertView.findViewById(R.id.info);	
		    		convertView.setTag(holder);
		            // A newly inflated cell clears the holder's picture, so its image is loaded
		            // again for the fresh view.
		            holder.picture = null;
				} else {
					holder.img =(MyImageView) convertView.findViewById(R.id.img);
					holder.img.setBackgroundColor(0x00000000);
	            	holder.img.setPadding(3,3,5,5);
					holder.title =(TextView) convertView.findViewById(R.id.title);
					holder.info =(TextView) convertView.findViewById(R.id.info);
				}
				holder.title.setTextColor(0xffffffff);
				holder.info.setTextColor(0xffffffff);
				CacheProduct cp=holder.cp;
				holder.title.setText(cp.getProductname());
				holder.info.setText(cp.getAttrInfo());
			    // A missing picture starts getProductPicture, and its message makes the handler
			    // pass mRecent back in and redraw.
			    if (holder.picture==null) {
							getProductPicture(position);
			    	}else{
			    		holder.img.setImageBitmap(holder.picture);
			    	}
				return convertView;
			}
			}
		 /**
		  * Collects every installed package name and reports whether the given name is among them;
		  * a null package list yields false.
		  */
		 public  boolean isAvilible(Context context, String packageName){

			  //获取packagemanager

			  final PackageManager packageManager = context.getPackageManager();

			  //获取所有已安装程序的包信息

			  List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);

			  //用于存储所有已安装程序的包名

			  List<String> pName = new ArrayList<String>();

			  //从pinfo中将包名字逐一取出，压入pName list中

			  if(pinfo != null){

			  for(int i = 0; i < pinfo.size(); i++){

				  String pn = pinfo.get(i).packageName;
				  pName.add(pn);
				  } 
			   } 
			  //判断pName中是否有目标程序的包名，有TRUE，没有FALSE

			  return pName.contains(packageName); 

			 } 
		 /**
		  * Opens a market details page for appPkg; a non-empty marketPkg limits the intent to that
		  * store app. NEW_TASK is added because callers pass the application context rather than
		  * an activity. An empty appPkg returns at once, and a failed launch is only logged.
		  */
		 public static void launchAppDetail(Context context, String appPkg, String marketPkg) {
				try {
				   if (TextUtils.isEmpty(appPkg)) return;

				   Uri uri = Uri.parse("market://details?id=" + appPkg);
				   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				   if (!TextUtils.isEmpty(marketPkg)) {
					   intent.setPackage(marketPkg);  
				   }
				    
				   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   context.startActivity(intent);
				} catch (Exception e) {
				  e.printStackTrace();
				}
	    }
		 @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
				
	        	// The picker's supertype becomes the filter. A name of up to 5 characters is shown
	        	// in full; a longer one, such as 7 characters, shows its first 5 followed by
	        	// "...". The shelf then reloads.
	        	if(RESULT_FILTER==requestCode && data!=null)
	        	{
	        		mSupertype=null;
	        		mSupertype=data.getStringExtra("supertype");  
	        		if (mSupertype.length()<=5) {
	        			if (tv_head != null) {
	        				tv_head.setText(mSupertype+"的课程");
	        			}
	        		}else{
	        			String t= mSupertype.substring(0, 5);
	        			if (tv_head != null) {
	        				tv_head.setText(t+"...的课程");
	        			}
	        			
	        		}
	        		getData();       		
	        	}else if((RESULT_NOTICE==requestCode) && (resultCode==RESULT_NOTICE) &&  (data != null)){
	        			// A true "result" opens the notice page built from noticekey and the app
	        			// id in the web view, and the key is cleared so it is not reused.
	        			boolean rtn=data.getBooleanExtra("result", false);
	        			if (rtn) {
	        				String url=app.getURL("/m/mn.jsp?id="+noticekey+"&appid="+app.getAppid()+"&mini=1");	
	        	       		    Intent intent = new Intent(mActivity,webview_activity.class);	
	        	       		    noticekey=null;	
	        		    		Uri uri = Uri.parse(url);
	        		    	    String type = "html/*";
	        		    	    intent.setDataAndType(uri, type);
	        					startActivity(intent);
	        			}
	        		
	              }else if((RESULT_VERSION==requestCode) && (resultCode==RESULT_VERSION) &&  (data != null)){
	             		 boolean rtn=data.getBooleanExtra("result", false);
	             		 if (rtn) {
	             			 // If the store app is installed, its details page for this package
	             			 // opens; otherwise a web page for the package opens in a browser.
	             			 if (isAvilible(mActivity,"com.tencent.android.qqdownloader")) {
		             			 Toast.makeText(mActivity.getApplicationContext(), "前往应用宝下载", Toast.LENGTH_SHORT).show();
		             			 launchAppDetail(mActivity.getApplicationContext(), "com.Telbemex", "com.tencent.android.qqdownloader");
	             			 }else {
	             				 Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.Telbemex");
	             				 Intent it = new Intent(Intent.ACTION_VIEW, uri);
	             				 startActivity(it);
	             			 }
	            		 }
	 		}else if(RECENT_FILTER ==requestCode && data!=null) {
	             	// A returned supertype also filters and reloads the shelf; the product list
	             	// then opens with the chosen names whether or not a supertype came back.
	             	String sp=data.getStringExtra("supertype");
	             	String sb=data.getStringExtra("subtype");
	             	String productname=data.getStringExtra("productname");
	             	if (sp != null) {
	             		mSupertype=sp; 
		        		if (tv_head != null) {
		        			tv_head.setText(mSupertype+"的课程");
		        		}
		        		getData();
	             	}        		
	       		    Intent intent = new Intent(mActivity, product_video_activity.class);
	       		    intent.putExtra("supertype", sp);
	       		    intent.putExtra("subtype", sb);
	       		    intent.putExtra("productname", productname);
	       		    mActivity.startActivity(intent);
	         }else {
	        		super.onActivityResult(requestCode, resultCode, data);
	        	}
			
		}
	  
	}
