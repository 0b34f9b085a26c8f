package com.pelralor.net.download;

/**
 * Told the bytes downloaded so far, counted over all threads.
 */
public interface DownloadProgressListener {
	void onDownloadSize(int size);
}
