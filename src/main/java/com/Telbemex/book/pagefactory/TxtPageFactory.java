/*
 * openbook opens a file or http stream and hands it to cutPages, which runs on the calling thread:
 * it reads every byte, decodes the text, splits it at each newline and passes each paragraph to
 * addParagraph. Wrapped lines gather in mLines through addLine, and addPage moves each full set
 * into mPages and tells the reader how far cutting has got. mCurrPageNo is the page shown;
 * Draw(Canvas) and the turning methods read or move it under TurnBook.LOCK_PAGE, while getPage
 * guards mPages with its own lock, so pages can be drawn while cutting still appends. close stops
 * the cutting loop and any later messages.
 */
package com.Telbemex.book.pagefactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;

import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Vector;

/**
 * Pages of a plain-text book: the file is read as UTF-8 when it decodes as such, else as GBK,
 * wrapped to the page width and cut into pages of mLineCount lines, numbered from 1. The reader
 * is sent 1100 once the page it opens at is cut, 1101 as more pages follow, 1102 when all are
 * cut, and 1103 when the file cannot be read.
 */
public class TxtPageFactory implements PageFactory {
	/**
	 * A 1101 goes out each time the page count reaches a multiple of this, e.g. at 50, 100, 150
	 * pages.
	 */
	private static final int PAGES_PER_UPDATE = 50;

	private ViewerPreferences viewerPreferences;
	private Handler mHandler;
	/**
	 * Appended by the cutting code and read by drawing; each entry is one page's wrapped lines.
	 */
	private final Vector<Vector<String>> mPages = new Vector<Vector<String>>();
	private Vector<String> mLines;
	private int mCurrPageNo = 1;
	/**
	 * Set once 1100 has gone out, so it is sent only once.
	 */
	private boolean mShown;
	/**
	 * Volatile, so a close on another thread is seen by the running cut loop and by send.
	 */
	private volatile boolean m_Stop;

	private Bitmap m_book_bg = null;
	private int m_fontSize = 24;
	private int m_nLineSpaceing = 5;
	private int m_textColor = Color.BLACK;
	private int m_backColor = 0xffe1e0dc;
	private int marginWidth = 15;
	private int marginHeight = 30;

	private int mWidth;
	public int mHeight;
	public int mLineCount;
	private int mLineHeight;
	private float mVisibleWidth;
	private Paint mPaint;

	public TxtPageFactory(FlipBook ctx, int pageWidth, int pageHeight) {
		this(ctx.viewerPreferences, pageWidth, pageHeight);
	}

	public TxtPageFactory(TurnBook ctx, int pageWidth, int pageHeight) {
		this(ctx.viewerPreferences, pageWidth, pageHeight);
	}

	private TxtPageFactory(ViewerPreferences preferences, int pageWidth, int pageHeight) {
		viewerPreferences = preferences;
		mWidth = pageWidth;
		mHeight = pageHeight;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTextSize(m_fontSize);
		mPaint.setColor(m_textColor);
		// Text width inside the side margins, e.g. a 480 px page leaves 480 - 2*15 = 450 px.
		mVisibleWidth = mWidth - marginWidth * 2;
		mLineHeight = m_fontSize + m_nLineSpaceing;
		// A line takes 24 + 5 = 29 px, so an 800 px page holds (800 - 60) / 29 = 25 lines; a page
		// too short for even one line still gets 1.
		mLineCount = Math.max(1, (mHeight - marginHeight * 2) / mLineHeight);
	}

	@Override
	public void openbook(Handler handler, String strFilePath) {
		// A bare path becomes a file uri, so it takes the "file" branch below.
		openbook(handler, Uri.fromFile(new File(strFilePath)));
	}

	@Override
	public void openbook(Handler handler, Uri uri) {
		mHandler = handler;
		InputStream in;
		try {
			// Any scheme starting with "http", such as https, is opened through URL.
			if ("file".equals(uri.getScheme())) {
				in = new FileInputStream(new File(uri.getPath()));
			} else if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
				in = new URL(uri.toString()).openStream();
			} else {
				throw new IOException("unsupported uri " + uri);
			}
		} catch (IOException e) {
			e.printStackTrace();
			send(1103);
			return;
		}
		cutPages(WebUtils.getUrl(uri), in);
	}

	private void cutPages(String url, InputStream in) {
		byte[] buf;
		try {
			buf = readAll(in);
		} catch (IOException e) {
			e.printStackTrace();
			send(1103);
			return;
		}
		// A saved page is where reading resumes; it is known only for books that have a url.
		mCurrPageNo = url == null ? 1 : Math.max(1, viewerPreferences.getRecent(url));
		String text = decode(buf);
		mLines = new Vector<String>();
		int pos = 0;
		while (pos < text.length() && !m_Stop) {
			int end = text.indexOf('\n', pos);
			// The newline stays with its paragraph; a last paragraph without one runs to the end
			// of the text.
			end = end < 0 ? text.length() : end + 1;
			addParagraph(text.substring(pos, end));
			pos = end;
		}
		// Leftover lines that never filled a page become the last, shorter page.
		if (mLines.size() > 0) {
			addPage();
		}
		synchronized (TurnBook.LOCK_PAGE) {
			// A saved page past the end is pulled back, e.g. saved page 120 of an 80-page book
			// becomes 80; an empty book stays on page 1.
			mCurrPageNo = Math.max(1, Math.min(mCurrPageNo, mPages.size()));
		}
		// The page to open at never came when the saved page was past the end or the book was
		// empty, so 1100 is sent here.
		if (!mShown) {
			send(1100);
		}
		send(1102);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1;)
				out.write(b, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * UTF-8 (with or without its byte-order mark) when every byte sequence is valid UTF-8,
	 * otherwise GBK.
	 */
	static String decode(byte[] buf) {
		// Bytes are signed in Java, hence the & 0xff when matching the three BOM bytes, which are
		// then skipped.
		int start = buf.length >= 3 && (buf[0] & 0xff) == 0xef && (buf[1] & 0xff) == 0xbb
				&& (buf[2] & 0xff) == 0xbf ? 3 : 0;
		try {
			// REPORT makes any bad sequence throw instead of being replaced, which is what falls
			// through to GBK.
			return Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(buf, start, buf.length - start)).toString();
		} catch (CharacterCodingException e) {
			return new String(buf, Charset.forName("GBK"));
		}
	}

	/**
	 * Wraps one paragraph to the page width. Its last line keeps the paragraph's end as "\n", so
	 * the lines of a page joined together give back the text.
	 */
	private void addParagraph(String para) {
		int cut = para.length();
		// Strips the line end, both "\n" and "\r\n": "abc\r\n" leaves body "abc" with end "\n".
		while (cut > 0 && (para.charAt(cut - 1) == '\n' || para.charAt(cut - 1) == '\r'))
			cut--;
		String end = cut < para.length() ? "\n" : "";
		String body = para.substring(0, cut);
		// A blank line still fills one line of the page.
		if (body.length() == 0) {
			addLine(end);
			return;
		}
		while (body.length() > 0) {
			// breakText gives how many characters fit in the width; at least 1 is taken so a
			// character wider than the page cannot stall the loop.
			int n = Math.max(1, mPaint.breakText(body, true, mVisibleWidth, null));
			String line = body.substring(0, n);
			body = body.substring(n);
			addLine(body.length() == 0 ? line + end : line);
		}
	}

	private void addLine(String line) {
		mLines.add(line);
		// addPage stores this very Vector, so a new one must be started for the next page.
		if (mLines.size() >= mLineCount) {
			addPage();
			mLines = new Vector<String>();
		}
	}

	private void addPage() {
		mPages.add(mLines);
		int count = mPages.size();
		// Sent as soon as the page to open at exists: with page 3 saved, after the third page;
		// that page does not also count towards 1101.
		if (!mShown && count >= mCurrPageNo) {
			mShown = true;
			send(1100);
		} else if (count % PAGES_PER_UPDATE == 0) {
			send(1101);
		}
	}

	/** Nothing more is sent once the book is closed: the reader is gone by then. */
	private void send(int what) {
		if (!m_Stop && mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}

	@Override
	public void close() {
		m_Stop = true;
		mPages.clear();
	}

	/** The lines of page pageNo (from 1), or null when there is no such page. */
	public Vector<String> getPage(int pageNo) {
		synchronized (mPages) {
			// Page numbers start at 1, so page 1 is index 0.
			return (pageNo < 1 || pageNo > mPages.size()) ? null : mPages.get(pageNo - 1);
		}
	}

	@Override
	public void Draw(int pageNo, Canvas canvas) {
		Vector<String> lines = getPage(pageNo);
		if (lines == null)
			return;
		if (m_book_bg == null)
			canvas.drawColor(m_backColor);
		else
			canvas.drawBitmap(m_book_bg, null, new RectF(0, 0, mWidth, mHeight), null);
		int y = marginHeight;
		for (String line : lines) {
			// The y is the text baseline, so it moves down before drawing: the first line sits at
			// 30 + 29 = 59.
			y += mLineHeight;
			// The "\n" kept by addParagraph is not drawn.
			canvas.drawText(line.replace("\n", ""), marginWidth, y, mPaint);
		}
		String strPercent = pageNo + "/" + getPageCount();
		// Room is kept for up to three-digit numbers, so the counter starts at the same x whatever
		// the page.
		int nPercentWidth = (int) mPaint.measureText("999/999") + 1;
		canvas.drawText(strPercent, mWidth - nPercentWidth, mHeight - 5, mPaint);
	}

	@Override
	public void Draw(Canvas canvas) {
		synchronized (TurnBook.LOCK_PAGE) {
			Draw(mCurrPageNo, canvas);
		}
	}

	@Override
	public void prePage() {
		synchronized (TurnBook.LOCK_PAGE) {
			if (mCurrPageNo > 1)
				mCurrPageNo--;
		}
	}

	@Override
	public void nextPage() {
		synchronized (TurnBook.LOCK_PAGE) {
			// While cutting goes on the count still grows, so the last page reachable grows with
			// it.
			if (mCurrPageNo < getPageCount())
				mCurrPageNo++;
		}
	}

	@Override
	public void toPage(int pageNo) {
		synchronized (TurnBook.LOCK_PAGE) {
			// Pages not yet cut, or below 1, are ignored and the page stays as it was.
			if (pageNo >= getFirstPageNo() && pageNo <= getPageCount())
				mCurrPageNo = pageNo;
		}
	}

	@Override
	public int getPageWidth() {
		return mWidth;
	}

	@Override
	public int getPageHeight() {
		return mHeight;
	}

	@Override
	public int getCurrPageNo() {
		return mCurrPageNo;
	}

	@Override
	public int getFirstPageNo() {
		return 1;
	}

	@Override
	public int getPageCount() {
		return mPages.size();
	}

	@Override
	public boolean isfirstPage() {
		synchronized (TurnBook.LOCK_PAGE) {
			return mCurrPageNo <= 1;
		}
	}

	@Override
	public boolean islastPage() {
		synchronized (TurnBook.LOCK_PAGE) {
			return mCurrPageNo >= getPageCount();
		}
	}

	@Override
	public int getPrevPageNo() {
		synchronized (TurnBook.LOCK_PAGE) {
			// Not bounded: on page 1 this gives 0, and getNextPageNo on the last page gives one
			// past the count.
			return mCurrPageNo - 1;
		}
	}

	@Override
	public int getNextPageNo() {
		synchronized (TurnBook.LOCK_PAGE) {
			return mCurrPageNo + 1;
		}
	}

	@Override
	public void setBgBitmap(Bitmap BG) {
		m_book_bg = BG;
	}

	@Override
	public Bitmap getBgBitmap() {
		return m_book_bg;
	}

	@Override
	public int getBgColor() {
		return m_backColor;
	}
}
