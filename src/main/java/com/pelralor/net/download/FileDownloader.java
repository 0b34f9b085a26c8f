/*
 * Downloads one HTTP resource into a file by splitting its byte range among worker threads. The
 * constructor sends a HEAD request to learn the size and works out the target file name. download
 * then sets the file to its full length, starts one thread per block and joins them all. Each
 * fetch writes its range at its own offset and adds to the shared running total through the
 * synchronized append. A constructor that cannot learn a positive size throws, so no instance
 * exists without one.
 */
package com.pelralor.net.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Downloads one file over HTTP into saveDir under its last URL segment, split in byte ranges
 * fetched by several threads, reporting the bytes done to a listener.
 */
public class FileDownloader {
	/**
	 * Milliseconds, used for connect timeouts and, in fetch, for the read timeout too.
	 */
	private static final int TIMEOUT = 15000;

	private final String downloadUrl;
	private final File saveFile;
	private final int threadNum;
	private int fileSize;
	private int downloadSize = 0;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) throws IOException {
		this.downloadUrl = downloadUrl;
		// Clamped so that a zero or negative thread count still runs one thread and the block
		// division below never divides by zero.
		this.threadNum = Math.max(1, threadNum);
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setRequestMethod("HEAD");
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + downloadUrl);
			}
			fileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		// getContentLength gives -1 when the length is not sent; a positive size is needed to size
		// the file and split it into ranges.
		if (fileSize <= 0) throw new IOException("unknown file size " + downloadUrl);
		String path = new URL(downloadUrl).getPath();
		String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
		// Decoding can bring back separators, so everything up to the last slash or backslash is
		// cut: "b%2Fc.pdf" decodes to "b/c.pdf" and leaves "c.pdf", which stays inside saveDir.
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		saveDir.mkdirs();
		saveFile = new File(saveDir, name);
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Synchronized so byte counts from concurrent threads are not lost; the listener runs on the
	 * calling worker thread and gets the new total.
	 */
	private synchronized void append(int size, DownloadProgressListener listener) {
		downloadSize += size;
		if (listener != null) listener.onDownloadSize(downloadSize);
	}

	/** Fetches every range, each thread into its own part of the file; returns the size done. */
	public int download(final DownloadProgressListener listener) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		try {
			// The full length is set first so each thread can seek to its own offset and write
			// there.
			raf.setLength(fileSize);
		} finally {
			raf.close();
		}
		// Ceiling division: fileSize 10 with 3 threads gives block 4 and the ranges 0-3, 4-7 and
		// 8-9, the last one shorter.
		final int block = (fileSize + threadNum - 1) / threadNum;
		final Exception[] failure = new Exception[1];
		Thread[] threads = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int start = i * block;
			final int end = Math.min(fileSize, start + block) - 1;
			threads[i] = new Thread() {
				public void run() {
					try {
						// With more threads than bytes a range can be empty: fileSize 2 with 3
						// threads gives block 1, and thread 2 gets start 2 and end 1, so it
						// fetches nothing.
						if (start <= end) fetch(start, end, listener);
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			};
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		// A stored exception is rethrown only after every thread has been joined, so no thread is
		// still writing when the caller sees the failure.
		if (failure[0] != null) throw failure[0];
		return downloadSize;
	}

	private void fetch(int start, int end, DownloadProgressListener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		try {
			// Only 206 Partial Content is accepted; a server that ignores Range and answers 200
			// with the whole body would otherwise write the full file at this offset.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("no range " + start + "-" + end + " from " + downloadUrl);
			}
			raf.seek(start);
			InputStream is = conn.getInputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				raf.write(buf, 0, len);
				append(len, listener);
			}
			is.close();
		} finally {
			raf.close();
			conn.disconnect();
		}
	}
}
