/*
 * Shows a bitmap full screen in a zoomable popup anchored to parent, replacing the image if a
 * popup is already up. Touching the image dismisses the popup.
 */
package com.Telbemex.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * One popup and one image view are shared by all calls. Both hold the context of the Activity
 * shown and are rebuilt for another Activity and released when the popup is dismissed.
 */
public class ImagePopup {
	public static PopupWindow pop = null;
	static ZoomableImageView backView = null;
	
	public static void show(Context ctx,View parent,Bitmap bm){
        // ctx must be an Activity; the cast fails otherwise.
        Display display = ((Activity)ctx).getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
		int screenHeight = display.getHeight();  
        @SuppressWarnings("deprecation")
		int screenWidth = display.getWidth();  
        // backView is null only when pop is null, since dismissal clears both, so the
        // short-circuit avoids calling getContext on null.
        if(pop==null || backView.getContext()!=ctx)
        {
	        backView = new ZoomableImageView(ctx);  
	        backView.setOnImageTouchedListener(new OnImageTouchedListener(){

				@Override
				public void onImageTouched() {
					ImagePopup.pop.dismiss();
					
				}
	        	
	        });
	        final PopupWindow created = new PopupWindow(backView);
	        created.setOnDismissListener(new PopupWindow.OnDismissListener(){

				@Override
				public void onDismiss() {
					// The identity check keeps a popup replaced for another Activity from clearing
					// the newer one when it is dismissed.
					if(ImagePopup.pop==created)
					{
						ImagePopup.pop = null;
						ImagePopup.backView = null;
					}
				}

	        });
	        pop = created;  
        }
        backView.setImageBitmap(bm);
        if(pop.isShowing())
        {
        	// update sets the popup to position 0,0 and to the screen size read from the display.
        	pop.showAtLocation(parent,Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
        	pop.update(0, 0, screenWidth, screenHeight);
        }
        else
        {
        	pop.showAtLocation(parent,Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
        	pop.update(0, 0, screenWidth, screenHeight);
        }
	}

	
}
