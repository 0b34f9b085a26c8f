/*
 * Download callback for a product's picture. The URL comes from the product, and completion
 * records the local image path on it. Errors raise the product's error count, and events pass
 * message ids 10 for size, 11 for progress, 12 for completion and -11 for errors to _sendMessage.
 */
package com.Telbemex.data;

import android.content.Context;
import android.os.Handler;

public class ImageDownloadCallback implements IDownloadCallback{
	private Handler mHandler=null;
	private Product mProduct = null;
	private Context ctx = null;
	DBAdapter dba=null;
	/**
	 * Defaults to Constant.DOWNLOAD_MAX_ERROR_TIMES until _setMaxErrorTimes changes it.
	 */
	private int mMaxErrorTimes=Constant.DOWNLOAD_MAX_ERROR_TIMES;
	
	public ImageDownloadCallback(Context c,Product p,Handler h){
		this.ctx = c;
		this.mProduct = p;
		this.mHandler = h;
		this.dba = C._DB(ctx);
	}
	
	@Override
	public void _setCompleted() throws Exception {
		// The local name is the URL part after the last "/", e.g. ".../img/p1.jpg" gives "p1.jpg";
		// with no "/" the index is -1+1 = 0, so the whole URL is used.
		String urlStr = mProduct.getPicture();
		String fileName = C.getImageFile(ctx, urlStr.substring(urlStr
				.lastIndexOf("/") + 1));
		// A failed update throws, so the caller sees the download as failed and message 12 is not
		// sent.
		if(!mProduct.updateLocalpicture(fileName))
		{
			throw new DownloadCallbackException("set download local picture error,product "+mProduct.getProductname());
		}
		_sendMessage(12, null);
		
	}

	@Override
	public void _setDownSize(long downSize) {
		_sendMessage(11, null);
	}

	@Override
	public long _getStartpos() {
		return 0;
	}

	@Override
	public long _getEndpos() {
		return 0;
	}

	@Override
	public void _setHandler(Handler h) {
		this.mHandler = h;
		
	}

	@Override
	public void _write(byte[] buff, int start, int size) throws Exception {
	}

	@Override
	public void _sendMessage(final int msgId,final Object resultOfCallback) {
	}

	@Override
	public void _setFileSize(long filesize) {
		_sendMessage(10, null);
	}

	@Override
	public void _setErrorInfo(String err) {
		// Each error raises the product's error count.
		this.mProduct.setDownErrortimes(mProduct.getDownErrortimes()+1);
		this._sendMessage(-11, err);
	}

	@Override
	public long _getFilesize() {
		return 0;
	}

	@Override
	public void _startDown() {
		
	}

	@Override
	public String _getUrl() {
		
		return mProduct.getPicture();
	}

	@Override
	public int _getMaxErrorTimes() {
		
		return mMaxErrorTimes;
	}

	@Override
	public void _setMaxErrorTimes(int m) {
		
		mMaxErrorTimes=m;
	}

}
