/*
 * Loads an HTML book and splits it into pages before any page is shown. The source can be a local
 * path, a file or http(s) URI, or a cached news item. The HTML goes through Html.fromHtml, which
 * loads inline images locally or over the network and scales them to the page width. The result is
 * a single SpannableString that initPages cuts into pages by calling pageDown repeatedly. pageDown
 * reads paragraphs with readParagraphForward and breaks them into lines with Paint.breakText,
 * advancing the shared offset m_mbBufEnd. Finished pages are kept in mPages under numbers starting
 * at 1, and Draw renders one of them through a TextView. The navigation methods share mCurrPageNo
 * under TurnBook.LOCK_PAGE.
 */
package com.Telbemex.book.pagefactory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.C;
import com.Telbemex.data.IO;
import com.Telbemex.data.News;
import com.Telbemex.data.Utils;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Page numbers run from 1 to mPageNumber, and mCurrPageNo selects the page that Draw(Canvas)
 * renders.
 */
public class HtmlPageFactory implements PageFactory {
	private static final String TAG = "andbook";
	private Context mContext;
	private File book_file = null;
	private MappedByteBuffer m_mbBuf = null;// 内存映射的文件

	private SpannableString m_SpBuf = null;// 转换后的文本数据

	private int m_mbBufLen = 0;// 缓冲区长度
	private int m_spBufLen = 0;// 转换后的文本数据长度

	/**
	 * m_mbBufEnd indexes the converted text m_SpBuf, not the file bytes: each pageDown starts at
	 * it and leaves it at the first character not yet placed.
	 */
	private int m_mbBufBegin = 0;// 缓冲区开始位置
	private int m_mbBufEnd = 0;// 缓冲区结束位置

	private int m_mbBuf_Filesize = 0;
	private boolean m_isfirstPage, m_islastPage, m_Stop;

	private String m_strCharsetName = "GBK";// 文档编码器,默认为GBK
	private Bitmap m_book_bg = null;// 背景图片

	private int mCurrPageNo = 0;// 当前页
	private int mPageNumber = 0;// 总页数
	private RandomAccessFile mFileAcess = null;
	private Handler mHandler;

	/*
	 * 页面存放的数据是向量，每个向量存放的是段落，
	 * 解析这些段落，装载到向量m_lines中
	 */
	private Vector<SpannableString> m_lines = new Vector<SpannableString>();

	/**
	 * The font size also serves as the line height, sets the line count and sets how many lines an
	 * image counts as.
	 */
	private int m_fontSize = 24;// 字体大小
	private int m_textColor = Color.BLACK;// 字体颜色
	private int m_backColor = 0xffe1e0dc; // 背景颜色

	private int marginWidth = 15; // 左右与边缘的距离
	private int marginHeight = 30; // 上下与边缘的距离

	private int mWidth;// 页面的宽度
	public int mHeight; // 页面的高度

	private Paint mPaint;// 绘图的画笔
	private float mVisibleHeight; // 绘制内容的高
	private float mVisibleWidth; // 绘制内容的宽
	/*
	 * 每页显示的行数，参数是经验值。
	 */
	public int mLineCount; // 每页可以显示的行数
	public int mLineHeight; // 行高
	private int m_nLineSpaceing = 5;// 行间距

	ViewerPreferences viewerPreferences;

	/*
	 * 页面是一次性全部加载到内存中，每页的数据都是保存的向量中，根据页号就可以快速查询到
	 */
	HashMap<Integer, Page> mPages;

	/**
	 * One stored page: its number and the lines that pageDown produced for it.
	 */
	class Page {
		int mPageNo;
		Vector<SpannableString> mLines;
	}

	/**
	 * Example: a page height of 800 gives a visible height of 740, 740 / 24 = 30, minus 10 = 20
	 * lines. Unlike the TurnBook constructor, this result is not clamped to at least 1.
	 */
	public HtmlPageFactory(FlipBook ctx, int pageWidth, int pageHeight) {
		mContext = ctx;
		viewerPreferences = ctx.viewerPreferences;
		mWidth = pageWidth;
		mHeight = pageHeight;

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTextSize(m_fontSize);
		mPaint.setColor(m_textColor);

		mVisibleWidth = mWidth - marginWidth * 2;
		mVisibleHeight = mHeight - marginHeight * 2;

		mLineCount = (int) (mVisibleHeight / m_fontSize) - 10;
		mLineHeight = m_fontSize;
	}

	public HtmlPageFactory(TurnBook ctx, int pageWidth, int pageHeight) {
		mContext = ctx;
		viewerPreferences = ctx.viewerPreferences;
		mWidth = pageWidth;
		mHeight = pageHeight;

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTextSize(m_fontSize);
		mPaint.setColor(m_textColor);

		mVisibleWidth = mWidth - marginWidth * 2;
		mVisibleHeight = mHeight - marginHeight * 2;

		// With the same 800-pixel page this gives 30 - 20 = 10 lines, and never fewer than 1.
		mLineCount = Math.max(1, (int) (mVisibleHeight / m_fontSize) - 20);
		mLineHeight = m_fontSize;
	}

	@Override
	@SuppressWarnings("resource")
	public void openbook(Handler handler, String strFilePath) throws IOException {
		RandomAccessFile randomFile = null;
		try {
			mHandler = handler;
			book_file = new File(strFilePath);
			long lLen = book_file.length();
			m_mbBufLen = (int) lLen;
			randomFile = new RandomAccessFile(book_file, "r");
			m_mbBuf = randomFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
					lLen);

			// Both offsets are reset because pageDown continues from m_mbBufEnd.
			m_mbBufBegin = m_mbBufEnd = 0;

			String url = WebUtils.getUrl(strFilePath);
			if (url == null)
				mCurrPageNo = 0;// 离线阅读
			else
				mCurrPageNo = viewerPreferences.getRecent(url);

			// Page numbering restarts at 1 for the new book.
			mPageNumber = 0;
			// 映射的缓冲区没有底层数组，需要复制出来
			byte[] bytes = new byte[m_mbBuf.remaining()];
			m_mbBuf.get(bytes);
			initPages(bytes);
		} catch (IOException e) {
			throw e;
		} finally {
			if (randomFile != null)
				randomFile.close();
		}
	}

	/**
	 * 打开
	 * 
	 * @param handler
	 * @param uri
	 */
	@Override
	public void openbook(Handler handler, Uri uri) throws Exception {
		mHandler = handler;
		String urlStr = WebUtils.getStrPath(uri);

		m_mbBufBegin = m_mbBufEnd = 0;

		String url = WebUtils.getUrl(uri);
		if (url == null)
			mCurrPageNo = 0;// 离线阅读
		else
			mCurrPageNo = viewerPreferences.getRecent(url);
		
		mPageNumber = 0;

		byte[] buf;
		if (uri.getScheme().equals("file")) {
			// 打开本地文件
			String strFilename = uri.getPath();
			book_file = new File(strFilename);
			mFileAcess = new RandomAccessFile(book_file, "r");
			m_mbBufLen = (int) book_file.length();
			buf = new byte[m_mbBufLen];
			mFileAcess.read(buf);
		}
		else if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
			// 网络文件
			URL url2 = new URL(urlStr);
			buf = WebUtils.getContent(url2, "GET", "UTF-8");

		} else {
			// 新闻阅读
			try {
				// A missing or non-numeric position throws, which the catch below logs and
				// rethrows. A negative position returns without creating any pages.
				int position = Integer.valueOf(uri.getQueryParameter("position"));
				if (position < 0)
					return;

				// 读取新闻
				ArrayList<News> newsList = News.getCacheNews(mContext);
				if (newsList == null) {
					C.showToast(mContext, "没有新闻信息");
					return;
				}

				News news = newsList.get(position);
				// The bytes use the platform default charset, which matches the decoding in
				// initPages.
				buf = news.getHtml().getBytes();

			} catch (Exception e) {
				Utils.log("uri is error : " + uri.toString());
				throw e;
			}
		}

		initPages(buf);
	}

	/**
	 * An empty buffer returns at once: no pages are built and no handler message is sent.
	 */
	void initPages(byte[] buf) {
		if (buf.length <= 0)
			return;

		if (mPages == null)
			mPages = new HashMap<Integer, Page>();

		// Decodes with the platform default charset (UTF-8 on Android).
		String html = new String(buf);

		// Tries a local file named by IO.toLargePictureName first. Otherwise it tries three remote
		// URLs in turn: the large variant 0, the original as jpg, then the large variant 1. If the
		// last one also fails, the outer catch returns null.
		Spanned sp = Html.fromHtml(html, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				InputStream iStream = null;

				try {
					String largePicture = IO.toLargePictureName(source, 1);
					String filename = IO.getImageFile(mContext, largePicture);
					File f = new File(filename);
					if (f.exists()) {
						// 本地图片
						drawable = Drawable.createFromPath(filename);

					} else {
						String url;
						try {
							// 大图
							url = IO.toLargePictureURL(source, 0);
							iStream = (InputStream) new URL(url).getContent();
							drawable = Drawable.createFromStream(iStream, "src");

						} catch (Exception ex) {
							try {
								// 原图
								url = IO.toOriginPictureURL(source, "jpg");
								iStream = (InputStream) new URL(url).getContent();
								drawable = Drawable.createFromStream(iStream, "src");

							} catch (Exception e2) {
								// 大图
								url = IO.toLargePictureURL(source, 1);
								iStream = (InputStream) new URL(url).getContent();
								drawable = Drawable.createFromStream(iStream, "src");
							}
						}
					}

					if (drawable != null) {
						int w = 0;
						int h = 0;
						// Wider images are scaled down with their aspect ratio kept. Example: an
						// image of 1000x800 on a 450-pixel visible width becomes 450 x
						// (450*800/1000) = 450x360.
						if (drawable.getIntrinsicWidth() > mVisibleWidth) {
							w = (int) mVisibleWidth;
							h = w * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
						} else {
							w = drawable.getIntrinsicWidth();
							h = drawable.getIntrinsicHeight();
						}
						drawable.setBounds(0, 0, w, h);

						if (m_drawable == null)
							m_drawable = new ArrayList<Drawable>();
						m_drawable.add(drawable);
					}

					// The stream is closed only when nothing before this line threw.
					if (iStream != null)
						iStream.close();

				} catch (Exception e) {
					drawable = null;
				}

				return drawable;
			}
		}, null);

		m_SpBuf = new SpannableString(sp);
		// Forces the pixel text size to m_fontSize so that the drawn text matches the mPaint
		// measurements used by pageDown.
		m_SpBuf.setSpan(new AbsoluteSizeSpan(m_fontSize), 0, m_SpBuf.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		m_spBufLen = m_SpBuf.length();

		m_islastPage = false;
		// Each pageDown call advances m_mbBufEnd, so the loop ends once all text has been placed.
		while (m_mbBufEnd < m_spBufLen) {
			Page page = new Page();
			page.mLines = pageDown();// 分页
			// Pages made only of blank lines are not stored, take no page number and trigger no update message.
			if (!isEmpty(page.mLines)) {
				page.mPageNo = ++mPageNumber;
				mPages.put(mPageNumber, page);
				mHandler.sendEmptyMessage(1100);// 解析一页，发送界面更新命令
			}
		}

		// This message is sent even when every page was blank and mPageNumber stays 0.
		mHandler.sendEmptyMessage(1100);// 解析完成，发送界面更新命令
	}

	/**
	 * A line counts as blank only if it is exactly "\n", "\r" or "\t". Example: ["\n", "\t"] gives
	 * true, ["\n", " "] gives false, and an empty vector gives true.
	 */
	private boolean isEmpty(Vector<SpannableString> lines) {
		int s = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).toString();
			if (!line.equals("\n") && !line.equals("\r") && !line.equals("\t"))
				s++;
		}

		return (s == 0);
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	@Override
	public void close() {
		try {
			m_Stop = true;
// 释放空间
			if (mPages != null) {
				mPages.clear();
				mPages = null;
			}

			if (mFileAcess != null) {
				mFileAcess.close();
				mFileAcess = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void toPage(int pageNo) {
		// mPages.size() equals mPageNumber because only non-blank pages are stored, under
		// consecutive keys from 1.
		if (mPages == null || pageNo < getFirstPageNo() || pageNo > mPages.size())
			return;

		synchronized (TurnBook.LOCK_PAGE) {
			mCurrPageNo = pageNo;
		}
	}

	@Override
	public int getPrevPageNo() {
		synchronized (TurnBook.LOCK_PAGE) {
			// Matches the PageFactory contract: this gives 0 on page 1.
			return mCurrPageNo - 1;
		}
	}

	@Override
	public int getNextPageNo() {
		synchronized (TurnBook.LOCK_PAGE) {
			// On the last page this gives mPageNumber + 1, which is beyond getPageCount().
			return mCurrPageNo + 1;
		}
	}

	public Vector<SpannableString> getPage(int pageNo) {
		// Returns null when the pages are released or pageNo is negative or above the page count.
		return (mPages == null || pageNo < 0 || pageNo > mPages.size()) ? null : mPages.get(pageNo).mLines;
	}

	@Override
	public void prePage() {
		if (mPageNumber == 0) // 没有页面
			return;

		// Only moves when the current page is above 1. toPage then checks the range again.
		if (mCurrPageNo > 1) {
			synchronized (TurnBook.LOCK_PAGE) {
				--mCurrPageNo;
			}

			toPage(mCurrPageNo);
		}
	}

	@Override
	public void nextPage() {
		if (mPageNumber == 0) // 没有页面
			return;

		// Stops at mPageNumber, so the last page is never exceeded.
		if (mCurrPageNo < mPageNumber) {
			synchronized (TurnBook.LOCK_PAGE) {
				mCurrPageNo++;
			}

			toPage(mCurrPageNo);
		}
	}

	/*
	 * 获取一个段落的内容，包括结束段落的换行符。
	 */
	protected SpannableString readParagraphForward(int nFromPos) {
		int nStart = nFromPos;
		int i = nStart;
		char b0;

		while (i < m_spBufLen) {
			b0 = m_SpBuf.charAt(i++);
			if (b0 == 0x0a) {
				break;
			}
		}

		int nParaSize = i - nStart;
		SpannableString sp = new SpannableString(m_SpBuf.subSequence(nFromPos, nFromPos + nParaSize));

		return sp;
	}

	/*
	 * 从当前结束位置向后分出一页，并把结束位置保存在m_mbBufEnd便于下一页使用
	 */
	protected Vector<SpannableString> pageDown() {
		SpannableString sp;

		Vector<SpannableString> lines = new Vector<SpannableString>();
		int imgTotalHeight = 0;

		while (lines.size() + imgTotalHeight < mLineCount && m_mbBufEnd < m_spBufLen) {
			sp = readParagraphForward(m_mbBufEnd); // 读取一个段落，包括回车换行符

			if (sp.length() == 0) {
				lines.add(sp);
				continue;
			}

			// 图片按高度折算成行数
			ImageSpan[] imgs = sp.getSpans(0, sp.length(), ImageSpan.class);
			for (ImageSpan img : imgs) {
				int _h = img.getDrawable().getBounds().height();
				imgTotalHeight += _h / m_fontSize; // 算作x行文字
			}

			// Advances past the whole paragraph first, then subtracts the unplaced tail
			// afterwards. Example: a 100-character paragraph with 40 characters per line and room
			// for 2 lines places 80 characters, so the net advance is 80 and the next page starts
			// with the last 20.
			m_mbBufEnd += sp.length();
			while (sp.length() > 0) {
				// Measures only the plain characters with mPaint, so spans do not change the width
				// used for breaking.
				int nSize = mPaint.breakText(sp.toString(), true, mVisibleWidth, null);

				lines.add(SpannableString.valueOf(sp.subSequence(0, nSize))); // 将成行的字符串放入容器。

				sp = SpannableString.valueOf(sp.subSequence(nSize, sp.length()));

				// Stops mid-paragraph once the page is full, which leaves a tail for the next
				// page.
				if (lines.size() + imgTotalHeight >= mLineCount)
					break;
			}

			// 还原本行多出的数据
			if (sp.length() != 0)
				m_mbBufEnd -= sp.length();
		}

		return lines;
	}

	/*
	 * 行高 绘制Spanned
	 */
	private void setTextSize(Paint paint, TextView tv) {
		Paint.FontMetrics fmPaint = paint.getFontMetrics(); // 字体行距信息
		float fFontHeight = (float) Math.ceil(fmPaint.descent - fmPaint.ascent); // 字体高度(根据具体字体取整)

		float fMulValue, fAddValue;

		if (fFontHeight > mLineHeight) {
			fMulValue = mLineHeight / fFontHeight;
			fAddValue = -1.0f;
		} else {
			fMulValue = 1.0f;
			fAddValue = mLineHeight - fFontHeight;
		}

		tv.setLineSpacing(fAddValue, fMulValue);// 倍行距,
	}

	/**
	 * Holds every drawable that the ImageGetter in initPages returned; the list is created when
	 * the first image arrives.
	 */
	private ArrayList<Drawable> m_drawable;

	@SuppressLint("NewApi")
	@Override
	public void Draw(int pageNo, Canvas canvas) {
		Utils.logp("mContext.pagefactory.Draw current page :" + pageNo);
		if (mPages == null || pageNo < getFirstPageNo() || pageNo > mPageNumber)
			return;

		m_lines = getPage(pageNo);// 章节正文

		if (m_lines == null)
			return;

		if (m_lines.size() > 0) {
			if (m_book_bg == null)
				canvas.drawColor(m_backColor);
			else
				canvas.drawBitmap(m_book_bg, new Rect(0, 0, m_book_bg.getWidth(), m_book_bg.getHeight()), new RectF(0, 0,
						mWidth, mHeight), null);

			int y = marginHeight + 0;

			// SpannableStringBuilder是可以进行对文本align、font或者颜色等操作。
			SpannableStringBuilder sp = new SpannableStringBuilder();
			for (SpannableString strLine : m_lines) {
				y += m_fontSize;
				sp.append(strLine);
			}

			TextView tv = new TextView(mContext);
			tv.setWidth((int) mVisibleWidth);
			tv.setHeight((int) mVisibleHeight);
			tv.setMaxHeight(mHeight);
			tv.setLineSpacing(1, 1);// 确认记录倍行距
			// Fixes the TextView to mLineCount lines, the same count pageDown filled.
			tv.setLines(mLineCount);// 根据lines来调节行距
			setTextSize(mPaint, tv);
			tv.setText(sp);
			tv.draw(canvas);
		}

		// The counter, such as "3/12", is drawn even when the page has no lines.
		String strPercent = pageNo + "/" + mPageNumber;
		// Reserving the width of "999/999" keeps the counter's left edge fixed as the numbers
		// change.
		int nPercentWidth = (int) mPaint.measureText("999/999") + 1;
		canvas.drawText(strPercent, mWidth - nPercentWidth, mHeight - 5, mPaint);
	}

	@Override
	public void Draw(Canvas canvas) {
		if (mPages != null) {
			// Holding the lock keeps mCurrPageNo from changing while the page is drawn.
			synchronized (TurnBook.LOCK_PAGE) {
				Draw(mCurrPageNo, canvas);
			}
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

	@Override
	public boolean isfirstPage() {
		synchronized (TurnBook.LOCK_PAGE) {
			// Page 0, as set when a book is opened offline, also counts as the first page.
			return (mCurrPageNo > 1) ? false : true;
		}
	}

	@Override
	public boolean islastPage() {
		synchronized (TurnBook.LOCK_PAGE) {
			// This is also true when no pages were built and mPageNumber is 0.
			return (mCurrPageNo >= mPageNumber);
		}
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
		return mPageNumber;
	}

	@Override
	public int getPageWidth() {
		return mWidth;
	}

	@Override
	public int getPageHeight() {
		return mHeight;
	}
}
