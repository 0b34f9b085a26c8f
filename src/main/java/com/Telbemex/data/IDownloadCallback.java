package com.Telbemex.data;

import android.os.Handler;

/**
 * A downloader reads the url, range and size through this interface. It reports size, progress,
 * written bytes, errors and completion back through it.
 */
public interface IDownloadCallback {

	public abstract long _getFilesize();

	public abstract String _getUrl();

	public abstract void _sendMessage(int msgId, Object resultOfCallback);

	public abstract long _getStartpos();

	public abstract long _getEndpos();

	public abstract void _setFileSize(long filesize)
			throws DownloadCallbackException;

	/**
	 * write to file, must in try catch section
	 * 
	 * @param buff
	 * @param start
	 * @param size
	 */
	public abstract void _write(byte[] buff, int start, int size)
			throws Exception;

	/**
	 * set the error info from callback func
	 * 
	 * @param err
	 */
	public abstract void _setErrorInfo(String err);

	/**
	 * set the progress from callback func
	 * 
	 * @param downSize
	 */
	public abstract void _setDownSize(long downSize)
			throws DownloadCallbackException;

	public abstract void _setCompleted() throws Exception;

	public abstract void _setHandler(Handler handler);

	public abstract void _startDown();

	/**
	 * Returns the error limit that the downloader compares its failures against.
	 */
	public abstract int _getMaxErrorTimes();

	public abstract void _setMaxErrorTimes(int m);

}
