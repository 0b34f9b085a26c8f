/*
 * Gets bitmaps for image URLs, downloading each file once into a local file named after the URL's
 * last path segment and decoding from that file. It also decodes a file into a thumbnail about 66
 * pixels wide for an ImageView.
 */
package com.Telbemex.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ItemHolder {

	/**
	 * Copy buffer size in bytes (4 KB).
	 */
	private static final int FILESIZE = 4 * 1024;
	/**
	 * Returns null only when a FILEException is caught; IO and URL errors are printed and rethrown
	 * to the caller.
	 */
	public Bitmap returnBitMap(Context ctx,String url) throws IOException {
		OutputStream outputStream = null;       
		InputStream is = null;
		try {

			try {
					String imgfile= url.substring(url.lastIndexOf("/")+1);
					String filename= C.getImageFile(ctx,imgfile);
					File file = new File(filename);
					// An existing file counts as cached, so the network is skipped.
					if (file.exists() == false) {
						URL myFileUrl = null;
						myFileUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) myFileUrl
								.openConnection();

						conn.setDoInput(true);
						conn.connect();
						is = conn.getInputStream();

						// 复制文件到指定目录
						FILEAdapter fa = C._LOCALFILE(AndbookApp.getAppContext());
						File f = fa.createResourceFile(filename);
						outputStream = new FileOutputStream(f);
						byte[] buf = new byte[FILESIZE];
						int len = 0;
						try {
							// Copies until read returns -1 at end of stream.
							while ((len = is.read(buf)) > 0) {
								outputStream.write(buf, 0, len);
							}
							outputStream.flush();
						} catch (IOException e) {
							// Deleting the partial file keeps a failed download from passing the
							// exists check on a later call.
							f.delete();
							throw e;
						}

					}
					
					Bitmap bitmap=	IO.getImage(filename);
					return bitmap;
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw e;
			} catch (FILEException e) {
				// Swallowed, so control falls through to the final return null.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

		} finally {
			// The finally block closes both streams on success and on rethrow.
			if (is != null) {
				is.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		// Reached only after a FILEException.
		return null;
	}
	
	public void showImage(String bitpath,ImageView avartor){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitpath, opts);
		int orihBitmapHeight = opts.outHeight;
		int orihBitmapWidth = opts.outWidth; 
		int aimBitmapWidth  = 66;
		// Keeps the aspect ratio; for example, 660x440 gives a height of 440*66/660 = 44.
		int aimBitmapHeight = orihBitmapHeight * aimBitmapWidth / orihBitmapWidth;
		opts.outHeight = aimBitmapHeight;
		opts.outWidth  = aimBitmapWidth;
		opts.inJustDecodeBounds = false;          
		// Integer division: a width of 660 gives 10, which the decoder uses as a power-of-two
		// subsampling step.
		opts.inSampleSize = orihBitmapWidth / aimBitmapWidth;          
		// ARGB_4444 stores 2 bytes per pixel instead of 4 for ARGB_8888.
		opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		Bitmap bit = BitmapFactory.decodeFile(bitpath, opts);
		avartor.setImageBitmap(bit);
	}
	

}
