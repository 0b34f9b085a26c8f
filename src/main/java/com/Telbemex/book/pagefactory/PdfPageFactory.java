/*
 * Renders the pages of a PDF into bitmaps for a page-turning book view and tracks which page is
 * current. initPages opens the document on a background thread, reads the first page's size to
 * pick a screen orientation, fills the cache around the current page, then signals the host
 * Handler with message 1100, or with 1103 on failure. getPage, nextPage and prePage start further
 * background loadPage calls, and loadPage keeps a window of up to mCacheSize bitmaps in mPages
 * under Constant.DRAW_LOCK. Draw scales a cached bitmap to fit the view, centres it and prints a
 * page counter. close stops loading and releases the bitmaps, the file and the shared document.
 */
package com.Telbemex.book.pagefactory;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.Utils;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.dralaren.document.codec.CodecDocument;
import com.dralaren.document.codec.CodecPage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.HashMap;

import org.vudroid.pdfdroid.codec.PdfContext;

public class PdfPageFactory implements PageFactory {
	/**
	 * Number of rendered pages loadPage keeps at once; the window starts three pages before the
	 * requested page.
	 */
	private int mCacheSize = 10;
	private int m_fontSize = 24;
	private int m_textColor = Color.BLACK;
	private int m_backColor = Color.WHITE;
	private int marginWidth = 15;
	private int marginHeight = 20;
	
	private int mPageWidth=0;
	private int mPageHeight=0;
	
	private Bitmap m_book_bg = null;
	private Paint mPaint;
	public int mWidth;
	public int mHeight;
	private int m_mbBufLen;
	private float mVisibleWidth;
	private float mVisibleHeight;
	
	/**
	 * Set while a loadPage runs, so a second call returns at once instead of rendering; isLoad
	 * also reports nothing to load while it is set.
	 */
	private boolean isLoading = false;
	/**
	 * Set by close; any loadPage started afterwards returns without rendering.
	 */
	private boolean m_Stop = false;
	
	Context mContext;
	private CustomProgressDialog pd;
	private ViewerPreferences viewerPreferences = null;
	/**
	 * Rendered bitmaps keyed by zero-based page index; null until the first loadPage and set back
	 * to null by close, which getPage treats as not ready.
	 */
	public HashMap<Integer, Bitmap> mPages;
	
	private RandomAccessFile mFileAcess;
	int mCurrPageNo;
	int mPageNumber;
	private Handler mHandler;
	
	/**
	 * These are static, so the codec context, the scratch page and the open document are shared by
	 * every instance; close recycles the document for all of them.
	 */
	private static PdfContext codecContext = null;
	private static CodecPage codecPage = null;
	private static CodecDocument document = null;

	/**
	 * Takes the progress dialog, preferences and message Handler from the host book activity; the
	 * context must be an Activity because setScreen casts it.
	 */
	public PdfPageFactory(FlipBook context, int w, int h) {
		mWidth = w;
		mHeight = h;

		mContext = context;
		this.pd = context.pd;
		this.viewerPreferences = context.viewerPreferences;
		this.mHandler = context.mHandler;

		mCurrPageNo = getFirstPageNo();
		mPageNumber = 0;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Typeface font = Typeface
				.create(Typeface.SANS_SERIF, Typeface.BOLD);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setColor(m_textColor);
		mPaint.setTypeface(font);
		mVisibleWidth = mWidth - marginWidth * 2;
		mVisibleHeight = mHeight - marginHeight * 2;
	}

	/**
	 * Same setup as the FlipBook constructor, for a TurnBook host.
	 */
	public PdfPageFactory(TurnBook context, int w, int h) {
		mWidth = w;
		mHeight = h;

		mContext = context;
		this.pd = context.pd;
		this.viewerPreferences = context.viewerPreferences;
		this.mHandler = context.mHandler;

		mCurrPageNo = getFirstPageNo();
		mPageNumber = 0;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Typeface font = Typeface
				.create(Typeface.SANS_SERIF, Typeface.BOLD);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setColor(m_textColor);
		mPaint.setTypeface(font);
		mVisibleWidth = mWidth - marginWidth * 2;
		mVisibleHeight = mHeight - marginHeight * 2;
	}


	/**
	 * Returns whatever is cached for the page, possibly null, and never blocks: if the page is
	 * missing, or isLoad finds the page or one of the next three uncached, a background loadPage
	 * is started and the caller redraws later. Out-of-range pages and a not-yet-created cache give
	 * null with no load.
	 */
	public Bitmap getPage(final Integer pageno) {
		Bitmap bitmap = null;
		if (mPages == null && mPageNumber <= 0) {
			bitmap = null;
		} else if (pageno < getFirstPageNo() || pageno > mPageNumber - 1) {
			bitmap = null;
		} else {
			if(mPages!=null&&mPages.containsKey(pageno))
				bitmap = mPages.get(pageno);
			if (bitmap == null || isLoad(pageno) ) {
				if(mPages==null) {
					bitmap = null;
				} else {
					// The toast appears only when the host has no progress dialog and the page is
					// not yet cached.
					if ((pd == null)&&!mPages.containsKey(pageno))
						C.showToast(mContext, "加载页面");

					new Thread(new Runnable() {
						public void run() {
							try {
								loadPage(pageno);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		}
		return bitmap;
	}

	public Bitmap getPage() {
		return getPage(mCurrPageNo);
	}

	public Bitmap getBitmap(Integer key) {
		if(mPages==null){
			return null;
		}else{
			return mPages.get(key);
		}
	}

	/**
	 * Setting m_Stop before taking DRAW_LOCK means a loadPage already holding the lock finishes
	 * first, and any later one returns without rendering.
	 */
	public void close() {
		try {
			m_Stop = true;
			synchronized (Constant.DRAW_LOCK) {
			
			if (mPages != null) {
				Integer _pageno;
				// Keys are copied to an array first, since removing entries while iterating the
				// key set directly would throw ConcurrentModificationException.
				Object[] key = mPages.keySet().toArray();
				for (int i = 0, nlen = key.length; i < nlen; i++) {
					_pageno = Integer.valueOf(key[i].toString());
					synchronized (_pageno) {
						Bitmap b = getBitmap(_pageno);
						if (b != null) {
							b.recycle();
						}
						mPages.remove(key[i]);
					}
				}
				mPages.clear();
				mPages = null;
			}
			if(mFileAcess!=null){
				mFileAcess.close();
				mFileAcess = null;
			}
			if(document!=null){
				document.recycle();
				document = null;
			}
			System.gc();
			System.runFinalization();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a new thread, creating the shared codec context on first use. A page count of zero
	 * or less sends 1103; otherwise the first page is sized, the orientation is set and the cache
	 * is filled before 1100 is sent.
	 */
	public void initPages(final String pdfFilePath) {
		new Thread() {
			public void run() {
				String filepath = pdfFilePath;
				boolean opened = false;
				try {
					if (codecContext == null) {
						codecContext = new PdfContext();
					}
					// A path that names no existing file is URL-decoded, so "%20" becomes a
					// space, before it reaches the codec.
					if (!new File(pdfFilePath).exists())
						filepath = URLDecoder.decode(pdfFilePath,
							"UTF-8");
					document = codecContext.openDocument(filepath);
					opened = true;
					mPageNumber = document.getPageCount();
					if (mPageNumber <= 0) {
						mHandler.sendEmptyMessage(1103);
					}else{
						// Only page 0's size is read here; it drives setScreen and
						// getPageWidth/getPageHeight, while loadPage scales each page by its own
						// size.
						codecPage = document.getPage(0);
						mPageWidth=codecPage.getWidth();
						mPageHeight=codecPage.getHeight();
						codecPage.recycle();
						
						setScreen();
						
						loadPage(mCurrPageNo);
						
						mHandler.sendEmptyMessage(1100);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failure to open the document deletes the file at the path that was
					// opened; later failures, such as in the first loadPage, keep it.
					File file=new File(filepath);
					if(!opened && file.exists())
						file.delete();
					
					mHandler.sendEmptyMessage(1103);
				}
			}
		}.start();
	}
	
	/**
	 * A page wider than tall, such as 800x600, asks for landscape when the device is in portrait;
	 * a square or taller page asks for portrait when the device is in landscape; otherwise the
	 * orientation is left alone.
	 */
	public void setScreen(){
		if(1.0f*mPageWidth/mPageHeight>1.0f && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			((android.app.Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(1.0f*mPageWidth/mPageHeight<=1.0f && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			((android.app.Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	// Keeps up to mCacheSize rendered pages, starting three pages before PageNo,
	// and recycles every cached page outside that range.
	private void loadPage(int PageNo) throws Exception {
		synchronized (Constant.DRAW_LOCK) {
			if (isLoading || m_Stop)
				return;
			isLoading = true;
			Utils.logp("start loadpage at " + PageNo);
			if (mPages == null) {
				mPages = new HashMap<Integer, Bitmap>();
			}
			// Example: PageNo 5 with 12 pages gives start 2 and end min(2 + 9, 11) = 11; PageNo 1
			// gives start 0 and end 9.
			int startPageNo = Math.max(PageNo - 3, getFirstPageNo());
			int endPageNo = Math.min(startPageNo + mCacheSize - 1,
					mPageNumber - 1);
			try {
				int count = 0;
				int length = mPages.size();
				boolean isKeyExists = false;
				Integer _pageno;

				// First pass evicts and recycles every cached page outside start..end; the second
				// pass renders only the pages in that range that are not already cached.
				Object[] key = mPages.keySet().toArray();
				for (int i = 0; i < length; i++) {
					isKeyExists = false;
					for (int j = startPageNo; j <= endPageNo; j++) {
						if (Integer.parseInt(key[i].toString()) == j) {
							isKeyExists = true;
							break;
						}
					}
					if (!isKeyExists) {
						_pageno = Integer.valueOf(key[i].toString());
						synchronized (_pageno) {
							Bitmap b = getBitmap(_pageno);
							if (b != null) {
								b.recycle();
							}
							mPages.remove(key[i]);
							count++;
						}
					}
				}

				Utils.logp("remove count: " + count);

				for (int pageIndex = startPageNo; pageIndex <= endPageNo; pageIndex++) {
					if (!isContain(pageIndex)) {
						codecPage = document.getPage(pageIndex);
						Bitmap b;
						float ratioBitmap = 1.0f * codecPage.getWidth() / codecPage.getHeight();
						
						float pageWidth;
						float pageHeight;
						// Fits the page inside the view while keeping its aspect ratio. Example: a
						// 600x800 page (ratio 0.75) on a 1080x1920 view (ratio 0.5625) takes the
						// else branch and renders at 1080x1440.
						if(1.0f * mWidth / mHeight > ratioBitmap){
							pageWidth=ratioBitmap * mHeight;
							pageHeight=mHeight;
						}else{
							pageWidth=mWidth;
							pageHeight=mWidth / ratioBitmap;
						}
						
						b = codecPage.getBitmap((int) pageWidth, (int) pageHeight);
						codecPage.recycle();
						// A failed render sends 1103 with the page index in the data bundle and
						// stops; the finally block still sends 1100 and clears isLoading.
						if (b == null) {
							Message msg = mHandler.obtainMessage();
							msg.what = 1103;
							Bundle data = new Bundle();
							data.putInt("pageNo", pageIndex);
							msg.setData(data);
							mHandler.sendMessage(msg);
							return;
						}
						if (mPages == null) {
							mPages = new HashMap<Integer, Bitmap>();
						}
						mPages.put(pageIndex, b);
						Utils.logp("loadpage : " + pageIndex );
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				mHandler.sendEmptyMessage(1100);
				Utils.logp("end loadpage");
				isLoading = false;
			}
		}
	}

	boolean isContain(int pageNo) {
		Bitmap bm = getBitmap(pageNo);
		if (bm != null) {
			return true;
		} else
			return false;
	}

	/**
	 * True when no load is running and either the cache does not exist yet or any of pageNo
	 * through pageNo + 3 that lie within the document is uncached. Example: with 10 pages and page
	 * 8 cached, it checks only page 9.
	 */
	boolean isLoad(int pageNo) {
		if (isLoading) {
			return false;
		} else if (mPages == null) {
			return true;
		} else {
			if (pageNo <= mPageNumber - 1) {
				if (!isContain(pageNo)) {
					return true;
				} else if ((pageNo + 1 <= mPageNumber - 1)
						&& !isContain(pageNo + 1)) {
					return true;
				} else if ((pageNo + 2 <= mPageNumber - 1)
						&& !isContain(pageNo + 2)) {
					return true;
				} else if ((pageNo + 3 <= mPageNumber - 1)
						&& !isContain(pageNo + 3)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resets the current page and page count to zero before initPages runs, so getPage returns
	 * null and Draw draws nothing until the document is open.
	 */
	public void openbook(Handler handler, String strFilePath) throws IOException {

		mHandler = handler;
		WebUtils.getUrl(strFilePath);
		
		mCurrPageNo = 0;
		mPageNumber = 0;
		
		initPages(strFilePath);
	}

	public void openbook(Handler handler, Uri uri) throws Exception {

		mHandler = handler;
		// Only file URIs are accepted; any other scheme throws before any state is reset.
		if (uri.getScheme().equals("file")) {
		} else {
			throw new Exception("invalid uri");
		}

		WebUtils.getUrl(uri);
		
		mCurrPageNo = 0;
		mPageNumber = 0;
		
		if (uri.getScheme().equals("file")) {
			String filepath = uri.getPath();
			initPages(filepath);
		} else {
			C.showToast(mContext, "该文件未下载完成，无法打开");
			mHandler.sendEmptyMessage(1103);
		}
	}

	public int getPrevPageNo() {
		return mCurrPageNo - 1;
	}

	public int getCurrPageNo() {
		return mCurrPageNo;
	}

	public int getNextPageNo() {
		return mCurrPageNo + 1;
	}

	public void Draw(final int pageNo, final Canvas c) {
		if (pageNo < getFirstPageNo() || pageNo > mPageNumber - 1){
			return;
		}

		int left = 0;
		int top = 0;
		int right = mWidth;
		int bottom = mHeight;
		
		// Without a background bitmap the canvas is darkened with the back colour; otherwise the
		// background image is stretched over the whole view.
		if (m_book_bg == null) {
			c.drawColor(m_backColor, PorterDuff.Mode.DARKEN);
		} else {
			Rect src = new Rect(0, 0, m_book_bg.getWidth(),
					m_book_bg.getHeight());
			RectF dst = new RectF(left, top, right, bottom);
			c.drawBitmap(m_book_bg, src, dst, null);
		}
	
		Bitmap b = getPage(pageNo);
		
		if(b!=null){
			float ratioBitmap = 1.0f * b.getWidth()  / b.getHeight();
			
			float pageWidth;
			float pageHeight;
			// Same fit as loadPage, now also centred. Example: a 600x800 bitmap on a 1920x1080
			// view gets width 0.75 * 1080 = 810, so left = (1920 - 810) / 2 = 555 and right =
			// 1365.
			if(1.0f * mWidth / mHeight > ratioBitmap){
				pageWidth=ratioBitmap * mHeight;
				pageHeight=mHeight;
				
				left=(int)(mWidth-pageWidth)/2;
				right=(int)(left+pageWidth);
				top=0;
				bottom=(int)pageHeight;
			}else{
				pageWidth=mWidth;
				pageHeight=mWidth / ratioBitmap;
				
				left=0;
				right=(int)pageWidth;
				top=(int)(mHeight-pageHeight)/2;
				bottom=(int)(top+pageHeight);
			}
			
			Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
			RectF dst = new RectF(left, top, right, bottom);
			c.drawBitmap(b, src, dst, null);

			// The counter is one-based, such as 3/12, and starts the width of "999/999" plus one
			// pixel left of the page's right edge, five pixels above its bottom.
			String strPageNo = (pageNo + 1) + "/" + mPageNumber;
			int nPercentWidth = (int) mPaint.measureText("999/999") + 1;
			c.drawText(strPageNo, right - nPercentWidth, bottom - 5, mPaint);
		}
	}
	public void Draw(final Canvas c) {
		Draw(mCurrPageNo, c);
	}

	public void setBgBitmap(Bitmap BG) {
		m_book_bg = BG;
	}

	public boolean isfirstPage() {
		return mCurrPageNo <= getFirstPageNo();
	}

	public boolean islastPage() {
		return mCurrPageNo >= mPageNumber - 1;
	}

	/**
	 * Steps back unless already at page 0, then starts a background load if isLoad finds the new
	 * page or one of the next three uncached.
	 */
	public void prePage() {
		if (mCurrPageNo > getFirstPageNo())
			mCurrPageNo--;
		
		if (isLoad(mCurrPageNo))
			new Thread(new Runnable() {
				public void run() {
					try {
						loadPage(mCurrPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
	}

	/**
	 * Does nothing until the page count is known; at the last page the index stays put, but a load
	 * can still start.
	 */
	public void nextPage() {
		if (mPageNumber > 0) {
			if (mCurrPageNo < mPageNumber - 1)
				mCurrPageNo++;
			if (isLoad(mCurrPageNo))
				new Thread(new Runnable() {
					public void run() {
						try {
							loadPage(mCurrPageNo);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
		}

	}

	/**
	 * Out-of-range page numbers are ignored; no load starts here, so the next getPage or Draw call
	 * starts it.
	 */
	public void toPage(int pageNo) {
		if (pageNo >= getFirstPageNo() && pageNo <= mPageNumber - 1) {
			mCurrPageNo = pageNo;
		}
	}

	public int getFirstPageNo() {
		return 0;
	}

	public int getPageCount() {
		return mPageNumber;
	}
	
	@Override
	public int getPageWidth() {
		return mPageWidth;
	}
	
	@Override
	public int getPageHeight() {
		return mPageHeight;
	}

	@Override
	public Bitmap getBgBitmap() {
		return m_book_bg;
	}

	@Override
	public int getBgColor() {
		return this.m_backColor;
	}

}
