/*
 * Shows a text or PDF document full screen as a page-turning reader. onCreate picks a page factory
 * from the URI's file extension and builds two screen-sized bitmaps, current and next page, which
 * the factory draws into and the page view displays. onPostCreate then opens the book on a worker
 * thread, which reports back through mHandler with message codes that trigger redraws or close the
 * activity. Before each drag, touch handling draws the neighbouring page into the second bitmap.
 * Favourites, likes and the last read page go to the logged-in user, when there is one, and always
 * to local viewer preferences.
 */
package com.Telbemex.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.Telbemex.book.pagefactory.PageFactory;
import com.Telbemex.book.pagefactory.PdfPageFactory;
import com.Telbemex.book.pagefactory.TxtPageFactory;
import com.Telbemex.book.turnview.TurnPageView;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.dralaren.document.GoToPageDialog;
import com.dralaren.document.gotoPageInterface;

import org.json.JSONException;

@SuppressLint("WrongCall")
public class TurnBook extends Activity implements gotoPageInterface{
	
    /**
     * Menu item IDs matched in onOptionsItemSelected; DIALOG_GOTO is the showDialog id that
     * onCreateDialog maps to the go-to-page dialog.
     */
    private static final int MENU_EXIT = 0;
    private static final int MENU_GOTO = 1;
    private static final int MENU_FAVORITE = 2;
    private static final int MENU_UP = 3;
    private static final int DIALOG_GOTO = 0;
    /**
     * Used as the shared monitor in the touch listener around each page-boundary check and the
     * neighbour-page draw that follows it.
     */
    public static final Boolean LOCK_PAGE = false;//锁定
    public ViewerPreferences viewerPreferences;
     
    public TurnPageView mPageView;
    
    /**
     * Both bitmaps are created at display size in onCreate, handed to mPageView, and recycled in
     * onDestroy; the canvases below wrap them so the factory can draw into them.
     */
    public Bitmap mCurPageBitmap, mNextPageBitmap;//当前页，下一页bitmap  
    Canvas mCurPageCanvas, mNextPageCanvas; 
    public PageFactory pagefactory;  
    int mWidth, mHeight;  
    private Toast pageNumberToast;
    private String mStrPath;//文件路径
    private String mUrl;//文件地址
    private Uri mUri;//文件uri
    /**
     * Whichever of the handler, the worker's finally block or onDestroy runs first dismisses it;
     * the null check and reset make later dismissals no-ops.
     */
    public CustomProgressDialog pd = null;
    /**
     * Null when no user is logged in; favourites and recents are then stored only in
     * viewerPreferences, and likes are unavailable.
     */
    private User andUser = null;//用户信息
    
    @SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler(){
    	@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
    		if(!Thread.currentThread().isInterrupted()){
    			switch (msg.what) {
				case 1100:
					if(pd != null) {
	                    pd.dismiss();
	                    pd = null;
	                }
					// Guarded as 1101 is: the reader may be closed while the first page loads.
					if(pagefactory != null && mCurPageCanvas != null){
						pagefactory.Draw(mCurPageCanvas);
		                mPageView.postInvalidate();
					}
					break;
				case 1101:
					if(pagefactory != null && mCurPageCanvas != null && mNextPageCanvas != null){
						pagefactory.Draw(mCurPageCanvas);
			            pagefactory.Draw(pagefactory.getNextPageNo(), mNextPageCanvas);
			            mPageView.postInvalidate();
					}
					break;
				case 1102:
					if(pd != null) {
	                    pd.dismiss();
	                    pd = null;
	                }
					// Guarded as 1101 is: paging may end after the reader was closed.
					if(pagefactory != null && mCurPageCanvas != null && mNextPageCanvas != null){
						pagefactory.Draw(mCurPageCanvas);
			            pagefactory.Draw(pagefactory.getNextPageNo(), mNextPageCanvas);
			            mPageView.postInvalidate();
					}
		            Toast.makeText(TurnBook.this, "分页完毕", Toast.LENGTH_SHORT).show();
					break;
				default:
					if(pd != null) {
	                    pd.dismiss();
	                    pd = null;
	                }
					Toast.makeText(TurnBook.this, "磁盘空间不够或文件已被删除，请重启后打开", Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
    		}
    		super.handleMessage(msg);
    	}
    };
    
    @SuppressLint("WrongCall")
	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);  
       // Window features must be requested before setContentView below, or Android throws.
       requestWindowFeature(Window.FEATURE_NO_TITLE);  
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
       WindowManager.LayoutParams.FLAG_FULLSCREEN);  
       
       Display display = getWindowManager().getDefaultDisplay();  
       // The view, both bitmaps and the factory all use this same pixel size, so a page drawn into
       // a bitmap fills the view exactly.
       mWidth = display.getWidth();  
       mHeight = display.getHeight();         
       mPageView = new TurnPageView(this, mWidth, mHeight);
       viewerPreferences = new ViewerPreferences(this);
       setContentView(mPageView);
       AndbookApp app = (AndbookApp)getApplicationContext(); 
       andUser = app.getUser_2();//获取user
       // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 display costs about 8.3 MB per bitmap,
       // twice over.
       mCurPageBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);  
       mNextPageBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);  
       mCurPageCanvas = new Canvas(mCurPageBitmap);  
       mNextPageCanvas = new Canvas(mNextPageBitmap);        
       Intent intent = getIntent();
       mUri = intent.getData();
       // Without a data URI no factory is chosen and no touch listener is installed.
       if(mUri == null){
    	   Toast.makeText(this, "产品的url信息有误，无法打开 ", Toast.LENGTH_SHORT).show();
       }else{
    	   // mUrl is the key used for favourites, likes and the recent-position record.
    	   mStrPath = WebUtils.getStrPath(mUri);
    	   mUrl = WebUtils.getUrl(mUri);
    	   // On an unsupported extension the fields are cleared, so onDestroy's null checks skip
    	   // saving a recent entry.
    	   if (!setPageFactory(mUri)) {
    		   pagefactory = null;  
    		   mStrPath = null;
    		   finish();
    	   }else{
    		   mPageView.setBitmaps(mCurPageBitmap, mNextPageBitmap);
    		     
    	       mPageView.setOnTouchListener(new View.OnTouchListener(){  
    	        @SuppressLint("WrongCall")
				public boolean onTouch(View v, MotionEvent e) {  
    	        boolean ret=false;  
    	        if (v == mPageView) {  
    	           if (e.getAction() == MotionEvent.ACTION_DOWN) {  
    	              // A direction of 0 makes the listener ignore the down event entirely; 1
    	              // means the previous page, any other value the next page.
    	              int dragMode = mPageView.DragToRight(); 
    	              if(dragMode == 0) {
    	            	  return ret;
    	              }
    	              mPageView.abortAnimation();  
	    	           // The direction is read again after calcCornerXY, and that second reading
	    	           // decides which neighbour is drawn.
	    	           mPageView.calcCornerXY(e.getX(), e.getY());  
	    	                 
	    	           // Redraws the front face from the factory's current page before the
	    	           // neighbour goes into the next-page canvas.
	    	           pagefactory.Draw(mCurPageCanvas);  
	    	           if (mPageView.DragToRight() == 1) {
	    	        	   synchronized(LOCK_PAGE){
    	        			// At a boundary the listener returns false before doTouchEvent, so no
    	        			// turn starts and only the toast appears.
    	        			if (pagefactory.isfirstPage()) {  
    		                   note("已经第一页");  
    		                   return ret;  
    		                }
    		                pagefactory.Draw(pagefactory.getPrevPageNo(), mNextPageCanvas);
	    	        	   }
	    	           } else {  
	    	        	   synchronized(LOCK_PAGE){
    	        			if (pagefactory.islastPage()) {//已经是最后一页
		                       note("已经最后一页");
		                       return ret;  
		                    }
    		               pagefactory.Draw(pagefactory.getNextPageNo(), mNextPageCanvas);  
	    	        	}
	    	           }
	    	        }
	    	        // Moves, releases and accepted down events reach the view; its return value
	    	        // tells Android whether the event was consumed.
	    	        ret = mPageView.doTouchEvent(e);                
	    	        }
	    	        return ret;  
	    	       }   
    	         });
    	      }
       }  
    }
    
    /**
     * 保存用户历史记录
     * @param url 地址
     * @param pos 位置
     */
    protected void addRecent(String url, int pos){
		// A failure in the user store is only logged; the local copy is still written.
		try {
			if(andUser != null) {
				andUser.addRecent(this, url, pos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewerPreferences.addRecent(url, pos); //离线存储
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);  
    	// An existing dialog is reused rather than shown a second time.
    	if(pd == null) {  
	        pd = CustomProgressDialog.createDialog(this);  
	        pd.show();  
	    }
    	// openbook runs off the main thread and is given mHandler so it can post the codes handled
    	// above.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Exceptions are only printed; the dialog is still dismissed in the finally
					// block.
					pagefactory.openbook(mHandler, mUri);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(pd!=null)
			        {
			            pd.dismiss();
			            pd = null;
			        }
				}
			}
		}).start();
    }
    
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
       super.onConfigurationChanged(newConfig);  
       Log.v("my", " == onConfigurationChanged");
    }  
    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
       menu.add(Menu.NONE, MENU_EXIT, 0, "退出").setIcon(android.R.drawable.ic_lock_power_off);  
       menu.add(Menu.NONE, MENU_GOTO, 0, "跳转").setIcon(android.R.drawable.ic_menu_set_as); 
       // Reads the favourite state from the user when logged in, otherwise from local preferences;
       // a JSONException leaves the item unchecked.
       boolean isfavorite = false;
       try {
    	   if(andUser != null){
    		   isfavorite = andUser.isFavorite(mUrl);
    	   }else{
    		   isfavorite = viewerPreferences.isFavorite(mUrl);
    	   }
	   } catch (JSONException e) {
		   e.printStackTrace();
	   }
       MenuItem menuItem =  menu.add(Menu.NONE, MENU_FAVORITE, 0, "收藏").setCheckable(true).setChecked(isfavorite);
       setFavoriteMenuItemText(menuItem);
       // Likes exist only for a logged-in user, so without one the item starts unchecked.
       boolean isup = false;
       if(andUser != null){
    	   isup = andUser.isUp(mUrl);
       }
       MenuItem upMenuItem =  menu.add(Menu.NONE, MENU_UP, 0, "赞").setCheckable(true).setChecked(isup);
	   setUPMenuItemText(upMenuItem);
       return true;  
    }
    
    /**
     * 设置收藏按钮文字
     * @param menuItem
     */
    private void setFavoriteMenuItemText(MenuItem menuItem){
    	menuItem.setTitle(menuItem.isChecked() ? "取消收藏" : "收藏"); 
		menuItem.setIcon(menuItem.isChecked() ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off); 
    }
    
    /**
     * 设置赞按钮文字
     * @param menuItem
     */
    private void setUPMenuItemText(MenuItem menuItem){
    	int up  = 0;
    	if(andUser != null){
    		up = andUser.getUpCount(mUrl);
    	}
		// Shows the count plus one: a count of 4 gives "赞(5)", and with no user the count stays 0,
		// giving "赞(1)".
		menuItem.setTitle("赞("+(up+1)+")"); 
		menuItem.setIcon(menuItem.isChecked() ? android.R.drawable.presence_online : android.R.drawable.presence_invisible); 
    }
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
       switch (item.getItemId()) {  
       case MENU_EXIT:  
          finish();
          break;  
       case MENU_GOTO:  
          showDialog(DIALOG_GOTO);  
          break; 
       case MENU_FAVORITE:
           // Flips the checked state; the title, icon and stored favourite then follow the new
           // state.
           item.setChecked(!item.isChecked() ? true : false);
           setFavoriteMenuItemText(item);
           if(item.isChecked()){
        	   addFavorite(mUrl);
           }else{
        	   removeFavorite(mUrl);
           }
		   break;  
       case MENU_UP:
           try {
        	   // A like can only be added: a second tap just shows a toast, and any exception is
        	   // swallowed.
        	   if(!item.isChecked()){
        		   item.setChecked(true);
        		   if(andUser != null){
        			   andUser.addUp(this, mUrl);
        		   }
        	       setUPMenuItemText(item);
        	   }else{
        		   C.showToast(this, "已经赞过了");
        	   }
           } catch (Exception e) {
        	   
           }
		   break;  
	   default:  
          // Returning false for unknown IDs leaves them to the default handling.
          return false;  
       }  
         return true;  
    }  
    
    public void onAttachedToWindow() {  
      super.onAttachedToWindow();  
    }  
   
    @Override  
    protected Dialog onCreateDialog(int id) {  
       Dialog dialog = null;  
       switch (id) {  
       case DIALOG_GOTO:
          // Built once on the first showDialog call; the activity keeps the managed dialog for
          // later calls.
          dialog = new GoToPageDialog(this);  
          break; 
       }  
         return dialog;  
    }  
    
    @Override  
    protected void onDestroy() {  
    	// Must run before the factory is closed and nulled below, since the saved position comes
    	// from it.
    	if(mUrl != null && pagefactory != null) addRecent(mUrl, pagefactory.getCurrPageNo());
    	mPageView = null;
    	// recycle releases the pixel memory at once instead of waiting for collection.
    	if(mCurPageBitmap!=null) {
    		mCurPageBitmap.recycle();
    		mCurPageBitmap = null;
        }
    	if(mNextPageBitmap!=null) {
    		mNextPageBitmap.recycle();
    		mNextPageBitmap = null;
        }
    	mCurPageCanvas = null;
    	mNextPageCanvas = null;
    	if(pagefactory != null){
        	pagefactory.close();
        	pagefactory = null;
        }
    	if(pd!=null) {
        	pd.dismiss();
        	pd = null;
         }
    	if(pageNumberToast!=null) {
    		pageNumberToast.cancel();
    		pageNumberToast = null;
    	}
    	viewerPreferences = null;
        super.onDestroy();  
    }  

	@Override
	public void gotoPage(int pageNo) {
		// The dialog's number is offset by the factory's first page number: with a first page of
		// 1, a request for 4 goes to page 5. Only the current canvas is redrawn; the next touch
		// redraws the neighbour.
		pagefactory.toPage(pageNo + pagefactory.getFirstPageNo());
		pagefactory.Draw(mCurPageCanvas);
        mPageView.postInvalidate();
	}
	
	private boolean setPageFactory(Uri uri){
		boolean fileexit = true;
	    // The extension is the text after the last dot, trimmed and lower-cased, so "Book.PDF "
	    // gives "pdf"; with no dot the whole name is compared.
	    String filename = uri.getLastPathSegment();
		String temp = filename.substring(filename.lastIndexOf(".")+1,filename.length()).trim();
		temp = temp.toLowerCase();
		
		// Each format gets its own background bitmap from resources.
		if (temp.equals("txt") || temp.equals("text")) {
			pagefactory = new TxtPageFactory(this, mWidth, mHeight);
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.text_book_bg3)); 
		} else if (temp.equals("pdf")) {
			pagefactory = new PdfPageFactory(this, mWidth, mHeight); 
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.pdf_book_bg)); 
		} else {
			fileexit = false;
		}
		return fileexit;
	}
	
	/**
	 * 设置业务逻辑层的屏幕方向
	 */
	private void setScreen(){
		int pageWidth = pagefactory.getPageWidth(), 
		    pageHeight = pagefactory.getPageHeight();
        // The 1.0f forces float division; an 800x600 page gives 1.33, switching a portrait screen
        // to landscape, while square pages count as portrait.
        if(pageWidth*1.0f/pageHeight>1 && this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
     	   //设置横屏
     	   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  //横屏
        }else if(pageWidth*1.0f/pageHeight<=1 && this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
     	   //设置竖屏
     	   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //竖屏
        }
	}
    
    /**
     * 添加收藏
     */
    public void addFavorite(String addr){
    	try {
			if(andUser != null) {
				andUser.addFavorite(this, addr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// The local store is written whether or not the user call succeeded.
    	viewerPreferences.addFavorite(addr);
    }
    
    /**
     * 删除收藏
     */
    public void removeFavorite(String addr){
    	// Unlike addFavorite, there is no exception handling around the user call here.
    	if(andUser != null) {
			andUser.removeFavorite(this, addr);
		}
    	viewerPreferences.removeFavorite(addr);
    }
    
    public void note(String pageText) {
		// One toast is reused, so rapid notes replace its text instead of queueing new toasts.
		if (pageNumberToast != null) {
			pageNumberToast.setText(pageText);
		} else {
			pageNumberToast = Toast.makeText(this, pageText, 150);
		}
		pageNumberToast.setGravity(17, 0, 0);
		pageNumberToast.show();
	}
    
    public int getPageCount(){
    	// Delegates to the factory, which is set only once onCreate has accepted the file type.
    	return pagefactory.getPageCount();
    }
    
}
