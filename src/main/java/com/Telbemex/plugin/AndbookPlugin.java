/*
 * Cordova plugin that takes named actions from the web layer and answers through the
 * CallbackContext: it queues downloads, registers products without downloading them, checks and
 * sets favorites by row id, echoes a greeting, shows a toast and opens the video player. execute
 * picks a branch by comparing the action string with the ACTION_ constants, reads positional
 * arguments from the JSONArray and passes the work to Product, WebUtils and C, using the
 * application context from AndbookApp. Only the download path runs on a separate thread; the other
 * branches finish their work before the callback is sent.
 */
package com.Telbemex.plugin;

import android.content.Intent;
import android.net.Uri;

import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.Product;
import com.Telbemex.data.Utils;
import com.Telbemex.data.WebUtils;
import com.Telbemex.video.VideoPlayerActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AndbookPlugin extends CordovaPlugin
{
    /**
     * Action names that the web side passes as the first argument of execute; each is compared
     * with ACTION_X.equals(action), so a null action falls through to the final error branch.
     */
    public static String ACTION_HELLO = "hello";
    public static String ACTION_VISIT = "visit";
    public static String ACTION_DOWNLOAD="download";
    public static String ACTION_IS_DOWNLOAD="is_download";
    public static String ACTION_PLAYVIDEO="playvideo";
    public static String ACTION_FAVORITE="favorite";
    public static String ACTION_IS_FAVORITE="is_favorite";
    
    public static String ACTION_SHOW_MESSAGE="show_message";
    
    /**
     * Returns true only from the hello, show_message and playvideo branches; every other branch,
     * including its success paths, ends with false.
     */
    @Override
    public boolean execute(String hellow, JSONArray data, CallbackContext callbackContext)
    {
    	// Declared outside the try so the catch can put it in the log line; it stays null if
    	// parsing fails before index 4.
    	String productname = null;
    	
    	if(ACTION_DOWNLOAD.equals(hellow))
    	{
    		try
    		{
    			String url = data.getString(0);
    			// Indices 0 to 5 are required: getString throws JSONException when any is missing,
    			// and that lands in the catch below.
    			String supertype = data.getString(1);
    			String subtype = data.getString(2);
    			String doctype = data.getString(3);
    			productname = data.getString(4);
    			String picture = data.getString(5);
    			// Index 6 is optional; when it is absent the url itself is used as the
    			// introduction text.
    			String introduce=data.optString(6, url);
    			if(url ==null)
    			{
	    			callbackContext.error("no url " );
					return false;
    			}
    			createDownloadTask(url, supertype, subtype, doctype, productname,
    					picture, introduce);
    			// Sent as soon as the thread is started, so success means the task was queued, not
    			// that the size lookup or product creation finished.
    			callbackContext.success("download " + productname +" add successfully");
    		}
    		catch(JSONException e)
    		{
    			// On a parse error only a log line is written, and no callback reaches the web
    			// side.
    			Utils.log("download " + productname +" error");
    			e.printStackTrace();
    		}
    	}
    	else if(ACTION_IS_DOWNLOAD.equals(hellow))
    	{
    		try
			{
				String url = data.getString(0);
				if(isDownload(url))
				{
					callbackContext.success(1);
				}
				else
				{
					callbackContext.success(0);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				callbackContext.error("not download "+e.getMessage());
			}
    	}
    	else if(ACTION_VISIT.equals(hellow))
    	{
    		try
    		{
    			String url = data.getString(0);
    			String supertype = data.getString(1);
    			String subtype = data.getString(2);
    			String doctype = data.getString(3);
    			productname = data.getString(4);
    			String picture = data.getString(5);
    			String introduce=data.optString(6, url);
    			if(url ==null)
    			{
	    			callbackContext.error("no url " );
					return false;
    			}
    			// Unlike download, this calls Product.getProduct on the calling thread with the
    			// download flag false and size 0, so the callback shows whether a product came
    			// back.
    			if(insertProduct(url, supertype, subtype, doctype, productname,picture, introduce))
    			{
    				callbackContext.success("download " + productname +" add successfully");
    			}
    			else
    			{
    				callbackContext.error("insert product error");
    			}
    		}
    		catch(JSONException e)
    		{
    			Utils.log("download " + productname +" error");
    			e.printStackTrace();
    		}
    	}
    	else if(ACTION_FAVORITE.equals(hellow))
    	{
    		long rowid=-1;
    		try
    		{
    			// The row id is read as an int and widened to long. Example: arguments [12, 1]
    			// pass the check and call addFavorite(12), while [0, 1] or [12, 2] get the
    			// parameter error.
    			rowid = data.getInt(0);
    			int favorite=data.getInt(1);
    			if(rowid<=0||(favorite!=1&&favorite!=0))
    			{
    				callbackContext.error(" error parameters ");
					return false;
    			}
	    			
				if(favorite==1)
				{
					if(addFavorite(rowid))
					{
						callbackContext.success("add " + rowid +" favorite successfully");
					}
					else
					{
						callbackContext.success("add " + rowid +" favorite failure");
					}
				}
				else
				{
					if(removeFavorite(rowid))
					{
						callbackContext.success("remove " + rowid +" favorite successfully");
					}
					else
					{
						callbackContext.success("remove " + rowid +" favorite failure");
					}
				}
    		}
    		catch(JSONException e)
    		{
    			Utils.log("favorite " + rowid +" error");
    			e.printStackTrace();
    		}
    	}
    	else if(ACTION_IS_FAVORITE.equals(hellow))
    	{
    		try
			{
				// Read with getLong here, while the favorite action reads the id with getInt.
				long rowid = data.getLong(0);
				if(isFavorite(rowid))
				{
					// The answer is the integer 1 or 0 through success; error is sent only when
					// the argument cannot be read.
					callbackContext.success(1);
				}
				else
				{
					callbackContext.success(0);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				callbackContext.error("not download "+e.getMessage());
			}
    	}
    	else if (ACTION_HELLO.equals(hellow))
        {
            try
            {
                String name = data.getString(0);
                String message = "hello " + name+" from android device";
                callbackContext.success(message);
                return true;
            }
            catch (JSONException e)
            {
                callbackContext.error("action error.");
            }
        }
    	else if (ACTION_SHOW_MESSAGE.equals(hellow))
        {
            try
            {
                String msg = data.getString(0);
                if(msg!=null)
                {
                    // A null message skips the toast but still reports success.
                    C.showToast(AndbookApp.getAppContext(), msg);
                }
                callbackContext.success("1");
                return true;
            }
            catch (JSONException e)
            {
                callbackContext.error("action error.");
            }
        }
        else if (ACTION_PLAYVIDEO.equals(hellow))
        {
            try
            {
                Intent intent = new Intent(AndbookApp.getAppContext(), VideoPlayerActivity.class);
                intent.setDataAndType(Uri.parse(data.getString(0)), "video/*");
                // Needed because the activity is started from the application context, not from an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndbookApp.getAppContext().startActivity(intent);
                callbackContext.success("1");
                return true;
            }
            catch (JSONException e)
            {
                callbackContext.error("action error.");
            }
        }
        else
        {
            callbackContext.error("Expected one non-empty string argument.");
        }
        
        return false;
    }

    private void createDownloadTask(final String url,final String supertype,final String subtype,final String doctype,final String productname,
			final String picture,final String introduce)
	{
		// The size lookup and product creation run on a new thread, so execute returns without
		// waiting for them.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The measured size is passed to Product.getProduct with the download flag
					// true.
					int filesize=WebUtils.getUrlSize(url);
					Product p=Product.getProduct(AndbookApp.getAppContext(), true,url, supertype, subtype, doctype, productname, picture, introduce,filesize);
					// The start-download broadcast is sent only when the returned product's
					// download status is 0.
					if(p.getDownstatus()==0)
					{
						C.BroadCastStartDownload(AndbookApp.getAppContext());
					}
				}
				catch (Exception e)
				{
					// Any exception, including one from a null product, is only printed; the web
					// side has already been told of success.
					e.printStackTrace();
				}
				
			}
			
		}.start();
	}
    
    private boolean insertProduct(final String url,final String supertype,final String subtype,final String doctype,final String productname,
			final String picture,final String introduce)
    {
    	try
		{
			Product p=Product.getProduct(AndbookApp.getAppContext(), false,url, supertype, subtype, doctype, productname, picture, introduce,0);
			// A null product or any exception from getProduct gives false.
			if(p!=null)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	return false;
    }
    
    
    private boolean isDownload(String url)
    {
    	return Product.isDownload(AndbookApp.getAppContext(), url);
    }
    
    private boolean isFavorite(long rowid)
    {
    	return Product.isFavorite(AndbookApp.getAppContext(), rowid);
    }
    
    private boolean addFavorite(long rowid)
    {
    	// The result of updateFavorite is not checked; the method reports true once the call
    	// returns.
    	Product.updateFavorite(AndbookApp.getAppContext(), rowid, 1);
    	return true;
    }
    
    private boolean removeFavorite(long rowid)
    {
    	Product.updateFavorite(AndbookApp.getAppContext(), rowid, 0);
    	return true;
    }
}
