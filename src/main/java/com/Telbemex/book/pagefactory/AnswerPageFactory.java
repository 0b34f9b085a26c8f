/*
 * Loads a book from a local file, an http or https address, or a cached news item, parses the
 * bytes as HTML with inline images, and splits the result into numbered pages of wrapped lines
 * kept in a map. openbook resets the read cursor, restores the saved page, then calls initPages,
 * which builds every page through pageDown and readParagraphForward before returning. initPages
 * sends messages to the caller's Handler as pages accumulate. Navigation methods change the
 * current page under TurnBook.LOCK_PAGE, and Draw renders one page through a TextView plus a page
 * counter. close empties the page map, after which drawing and navigation do nothing.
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

public class AnswerPageFactory implements PageFactory {
    private static final String TAG = "andbook";
    private File book_file = null;
    private MappedByteBuffer m_mbBuf = null;
    private SpannableString m_SpBuf = null;
    private int m_mbBufLen = 0;
    private int m_spBufLen = 0;
    private int m_mbBufBegin = 0;
    private int m_mbBufEnd = 0;
    private int m_mbBuf_Filesize = 0;
    private String m_strCharsetName = "GBK";
    private Bitmap m_book_bg = null;

    /**
     * Maps 1-based page number to its Page. It is null until initPages runs and again after close.
     */
    HashMap<Integer, Page> mPages;
    /**
     * Current page. It is restored from viewerPreferences on open, and most accessors read or
     * write it under TurnBook.LOCK_PAGE.
     */
    private int mCurrPageNo = 0;
    /**
     * Number of pages built so far. Because pages are numbered consecutively from 1, it is also
     * the last valid page number.
     */
    private int mPageNumber = 0;

    private RandomAccessFile mFileAcess = null;

    private Vector<SpannableString> m_lines = new Vector<SpannableString>();

    private int m_fontSize = 24;
    private int m_textColor = Color.BLACK;
    private int m_backColor = 0xffE1E0DC;

    private int marginWidth = 15; // 左右与边缘的距离
    private int marginHeight = 30; // 上下与边缘的距离

    private int mWidth;
    public int mHeight;
    // 行距
    private int m_nLineSpaceing = 5;

    // 阅读每页最大行数
    public int mLineCount;
    // 行高
    public int mLineHeight;
    private float mVisibleWidth;
    private float mVisibleHeight;
    private boolean m_islastPage, m_isfirstPage;

    private Paint mPaint;

    private ArrayList<Drawable> m_drawable;

    private Handler mHandler;
    private boolean m_Stop;

    private Context mContext ;
    ViewerPreferences viewerPreferences;

    public AnswerPageFactory(FlipBook flipBook, int w, int h) {
        // 初始化数据
        mContext = flipBook ;
        viewerPreferences  = flipBook.viewerPreferences ;

        mWidth = w;
        mHeight = h;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(m_fontSize);
        mPaint.setColor(m_textColor);

        mVisibleWidth = mWidth - marginWidth * 2;
        mVisibleHeight = mHeight - marginHeight * 2;


        // For h = 800: (800 - 60) / 24 = 30.8, truncated to 30, minus 10 gives 20 lines per page.
        mLineCount = (int) (mVisibleHeight / m_fontSize) - 10; // 可显示的行数(有小数舍去)

        mLineHeight = m_fontSize;
    }

    public AnswerPageFactory(TurnBook turnBook, int w, int h) {
        // 初始化数据
        mContext = turnBook ;
        viewerPreferences  = turnBook.viewerPreferences ;

        mWidth = w;
        mHeight = h;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(m_fontSize);
        mPaint.setColor(m_textColor);

        mVisibleWidth = mWidth - marginWidth * 2;
        mVisibleHeight = mHeight - marginHeight * 2;

        // For h = 800 this gives 30 - 20 = 10 lines. The floor of 1 lets pageDown take at least
        // one line per page, so the pagination loop in initPages keeps advancing.
        mLineCount = Math.max(1, (int) (mVisibleHeight / m_fontSize) - 20); // 可显示的行数(有小数舍去)

        mLineHeight = m_fontSize;
    }

    @Override
    public void openbook(Handler handler, String strFilePath)
            throws IOException {
        mHandler = handler;

        book_file = new File(strFilePath);
        long lLen = book_file.length();
        m_mbBufLen = (int) lLen;
        RandomAccessFile raf = new RandomAccessFile(book_file, "r");
        try {
            // The mapping stays valid after the channel is closed in the finally block, so the
            // buffer can be read below.
            m_mbBuf = raf.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, lLen);
        } finally {
            raf.close();
        }
        // The cursor restarts at 0 so pagination begins at the start of the newly loaded text.
        m_mbBufEnd = 0;
        m_mbBufBegin = 0;

        String url = WebUtils.getUrl(strFilePath);
        if (url == null) {
            mCurrPageNo = 0;
        } else {
            // Resumes at the page saved for this address; without an address the book starts from
            // page 0.
            mCurrPageNo =viewerPreferences. getRecent(url);
        }
        mPageNumber = 0;

        // 映射缓冲区没有后备数组，需要复制出字节
        byte[] data = new byte[m_mbBuf.remaining()];
        m_mbBuf.get(data);
        // get() moved the position to the end; rewind puts it back so the mapped buffer can be
        // read again from the start.
        m_mbBuf.rewind();
        initPages(data);
    }

    @Override
    public void openbook ( Handler handler , android.net.Uri  uri) throws Exception {
        mHandler = handler;
        byte[] buf ;
        String urlStr = WebUtils.getStrPath(uri);
        m_mbBufEnd = 0;
        m_mbBufBegin = 0;
        String url = WebUtils.getUrl(uri);
        if(url == null ){
            mCurrPageNo = 0;
        } else{
            mCurrPageNo = viewerPreferences.getRecent(url);
        }
        mPageNumber = 0;

        if ( uri.getScheme().equals ( "file")) {
            String strFilename = uri.getPath( ) ;
            book_file = new File(strFilename) ;
            // The file handle is kept in mFileAcess and released by close().
            mFileAcess = new RandomAccessFile(book_file, "r");
            m_mbBufLen = (int) book_file.length();
            buf = new byte[ m_mbBufLen] ;
            mFileAcess.read(buf);
        } else if ( uri.getScheme().equals(  "http") || uri.getScheme().equals(  "https")){
            // Remote content is fetched with GET, and WebUtils is given UTF-8 as the charset.
            buf = WebUtils.getContent( new URL(urlStr), "GET", "UTF-8");
        } else{

            // 为了防止用户online打开并保存时，uri的格式问题
            try {
                // Any other scheme names a cached news item by its "position" query parameter. A
                // negative position returns without building pages. A missing or non-numeric value
                // throws, which is logged and rethrown.
                int position = Integer. valueOf(uri.getQueryParameter( "position")) ;
                if( position < 0)
                    return;
                ArrayList<News> newsList = News. getCacheNews(mContext);
                if (newsList == null ) {
                    C.showToast(mContext, "没有新闻信息");
                    return;
                }
                News news = newsList.get(position) ;
                // Encoded with the platform default charset, matching the default-charset decoding
                // in initPages.
                buf = news.getHtml().getBytes() ;

            } catch (Exception e){
                Utils. log( "uri is error : " + uri.toString()) ;
                throw e ;
            }
        }

        initPages( buf) ;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public void close() {
        try {
            // Emptying and nulling mPages makes toPage, getPage and both Draw methods return
            // early.
            m_Stop = true;
            if (mPages != null) {
                mPages.clear();
            }
            mPages = null;

            if (mFileAcess != null) {
                mFileAcess.close();
                mFileAcess = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the calling thread and builds every page before returning. The cursor m_mbBufEnd
     * must be reset beforehand, and new pages are numbered after any existing mPageNumber. An
     * empty buffer sends no message at all.
     */
    void initPages(byte[] buf) {
        if ( buf.length> 0) {

            if (mPages == null)
                mPages = new HashMap<Integer, Page>();

            // Decodes with the platform default charset, not m_strCharsetName.
            String html = new String(buf);
            // Each image prefers a locally cached large picture and otherwise downloads the large
            // URL. Images are scaled to the visible width with aspect ratio kept: at width 450, a
            // 900x600 image becomes 450x300. Any exception, including a zero intrinsic width,
            // makes the image null.
            Spanned sp = Html.fromHtml(html, new Html.ImageGetter() {

                @Override
                public Drawable getDrawable(String source) {
                    Drawable d;
                    String filename ;
                    try {

                        String largePicture = IO.toLargePictureName(
                                source, 1);
                        filename = IO.getImageFile(mContext,
                                largePicture);
                        File f = new File(filename);
                        InputStream is = null;
                        if (f.exists()) {
                            d = Drawable.createFromPath(filename);
                        } else {
                            String largeUrl = IO.toLargePictureURL(
                                    source, 0);
                            is = (InputStream) new URL(largeUrl).getContent();
                            d = Drawable.createFromStream(is, "src");// URL获取远程资源
                        }
                        if (d != null) {
                            int width = (int) mVisibleWidth;
                            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                            d.setBounds(0, 0, width, height);

                            if (m_drawable == null)
                                m_drawable = new ArrayList<Drawable>();
                            // Holds a reference to every drawable that loaded.
                            m_drawable.add(d);
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        d = null;
                    }

                    return d;
                }
            }, null);

            m_SpBuf = new SpannableString(sp);
            // Forces one absolute text size over the whole text, inclusive at both ends.
            m_SpBuf.setSpan(new AbsoluteSizeSpan(m_fontSize), 0, m_SpBuf.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            m_spBufLen = m_SpBuf.length();
            m_islastPage = false;

            // Each pageDown call advances m_mbBufEnd, so the loop ends once the whole text has
            // been assigned to pages.
            while (m_mbBufEnd < m_spBufLen) {

                Page page = new Page();
                mPageNumber++;
                page.mPageNo = mPageNumber;
                page.mLines = pageDown();
                mPages.put(mPageNumber, page);

                // 1101 is sent when page 10 is built, then 1100 at pages 100, 200 and so on. After
                // the loop, 1102 is sent if there are at least 10 pages, otherwise 1101, so 1101
                // goes out exactly once either way.
                if (mPageNumber == 10) {
                    mHandler.sendEmptyMessage(1101);
                } else if( mPageNumber > 10 && (mPageNumber %100) == 0){
                    mHandler.sendEmptyMessage(1100);
                }
            }
            if( mPageNumber >=10){
                mHandler.sendEmptyMessage(1102) ;
            } else {
                mHandler.sendEmptyMessage(1101);
            }
        }
    }

    @Override
    public void toPage(int pageNo){
        // After one initPages call, mPages.size() equals mPageNumber, so the valid range is 1 to
        // the last page.
        if (mPages != null && pageNo >= getFirstPageNo() && pageNo <= mPages.size()) {
            synchronized (TurnBook.LOCK_PAGE) {
                mCurrPageNo = pageNo;
            }
        }
    }

    @Override
    public int getPrevPageNo(){
        synchronized (TurnBook.LOCK_PAGE) {
            // No bounds check; callers must consult isfirstPage or islastPage before using the
            // result.
            return mCurrPageNo - 1 ;
        }
    }

    @Override
    public int getNextPageNo(){
        synchronized (TurnBook.LOCK_PAGE) {
            return mCurrPageNo + 1;
        }
    }

    public Vector<SpannableString> getPage(int pageNo) {
        if (mPages != null && pageNo >= 0 && pageNo <= mPages.size()) {
            return mPages.get(Integer.valueOf(pageNo)).mLines;
        }

        return null;
    }

    // 翻到上一页
    @Override
    public void prePage(){
        if (mPageNumber == 0)
            return;
        // Stops at page 1. toPage then re-validates the new number against the map.
        if (mCurrPageNo> 1) {
            synchronized (TurnBook.LOCK_PAGE) {
                mCurrPageNo -= 1;
            }
            toPage(mCurrPageNo);
        }
    }

    // 翻到下一页
    @Override
    public void nextPage(){
        if (mPageNumber == 0)
            return;

        // Stops at the last built page.
        if (mCurrPageNo < mPageNumber) {
            synchronized (TurnBook.LOCK_PAGE) {
                mCurrPageNo += 1;
            }
            toPage(mCurrPageNo);
        }
    }

    // 读取下一段落(包含换行符)
    protected SpannableString readParagraphForward(int nFromPos) {
        // Reads from nFromPos up to and including the next newline, or to the end of the text. For
        // "ab\ncd", starting at 0 returns "ab\n" and starting at 3 returns "cd". subSequence keeps
        // the spans, including images.
        int nStart = nFromPos;
        int i = nStart;

        while (i < m_spBufLen) {
            char b0 = m_SpBuf.charAt(i++);

            if (b0 == 0x0a)
                break;
        }
        int nParaSize = i - nStart;
        SpannableString sp = new SpannableString(m_SpBuf.subSequence(nFromPos, nFromPos + nParaSize));
        return sp;
    }

    // 读取下一页的各行
    protected Vector<SpannableString> pageDown() {
        // The page budget counts text lines plus each image's height in lines; a 240-pixel image
        // at font size 24 costs 10 lines.
        Vector<SpannableString> lines = new Vector<SpannableString>();
        int imageCount = 0;
        while (lines.size() + imageCount < mLineCount // 超过一页
                && m_mbBufEnd < m_spBufLen) {
            SpannableString sp = readParagraphForward(m_mbBufEnd);
            Spanned spanned = (Spanned) sp;

            if (sp.length() == 0) {
                lines.add(sp);
                continue;
            }

            // 计算可能出现图片的情况
            ImageSpan[] spans = spanned.getSpans(0, spanned.length(),
                    ImageSpan.class);
            for (ImageSpan imageSpan : spans) {
                Drawable dr = imageSpan.getDrawable();
                int h = dr.getBounds().height();
                imageCount += h / m_fontSize;
            }

            // 开始判断行数,当前pos加上cur_pos,判断是否能分隔行
            m_mbBufEnd += sp.length();
            while (sp.length() > 0) {
                // 测量每一行的文字面积,直到超过一页的大小。
                int nSize = mPaint.breakText(sp.toString(), true, mVisibleWidth,
                        null);
                lines.add(SpannableString.valueOf(sp.subSequence(0, nSize)));
                sp = SpannableString.valueOf(sp.subSequence(nSize, sp.length()));
                // Stops as soon as the budget is reached, even in the middle of a paragraph.
                if (lines.size() + imageCount >= mLineCount) {
                    break;
                }
            }

            if (sp.length() != 0) {
                m_mbBufEnd -= sp.length();
            }
        }

        return lines;
    }

    /**
     * Fits the TextView's line pitch to mLineHeight. A font 28 pixels tall with a line height of
     * 24 gives a multiplier of 0.857 and an extra of -1; a font 20 pixels tall gives multiplier 1
     * and extra 4.
     */
    private void setTextSize(Paint paint, TextView tv) {

        Paint.FontMetrics fm = paint.getFontMetrics();
        float fFontHeight = (float) Math.ceil(fm.descent - fm.ascent);

        float fMulValue;
        float fAddValue;
        if (fFontHeight > mLineHeight) {
            fMulValue = mLineHeight / fFontHeight;
            fAddValue = -1.0f;
        } else {
            fMulValue = 1.0f;
            fAddValue = mLineHeight - fFontHeight;
        }
        tv.setLineSpacing( fAddValue, fMulValue);
    }

    @Override
    @SuppressLint("NewApi")
    public void Draw(int pageNo, Canvas c) {
        // 每页显示的文本用TextView绘制

        Utils.logp("mContext.pagefactory.Draw current page :" + pageNo);
        // Only page numbers from 1 to mPageNumber are drawn.
        if (mPages == null || pageNo < getFirstPageNo() || pageNo > mPageNumber)
            return;

        m_lines = getPage(pageNo);
        if (m_lines == null)
            return;

        if (m_lines.size() > 0) {
            if (m_book_bg == null) {
                c.drawColor(m_backColor);
            } else {
                c.drawBitmap(m_book_bg, new Rect(0, 0, m_book_bg.getWidth(),
                        m_book_bg.getHeight()), new RectF(0, 0, mWidth, mHeight), null);
            }

            int y = marginHeight;

            SpannableStringBuilder sp = new SpannableStringBuilder();
            for (SpannableString strLine : m_lines) {
                y += m_fontSize;
                // The pieces are concatenated into one text, and the TextView wraps them again at
                // its own width.
                sp.append(strLine);
            }

            // A new TextView is created on every draw and drawn directly onto c.
            TextView tv = new TextView(mContext);

            tv.setWidth((int) mVisibleWidth);
            tv.setHeight((int) mVisibleHeight);
            tv.setMaxHeight(mHeight);

            tv.setLineSpacing(1, 1f);
            tv.setLines(mLineCount);

            // Replaces the line spacing set two lines above with the values computed from the font
            // metrics.
            setTextSize(mPaint, tv);
            tv.setText(sp);
            tv.draw(c);
        }

        // The counter reads, for example, "12/340". Its x offset reserves the width of "999/999",
        // and it sits 5 pixels above the bottom edge.
        String strPageNo = pageNo + "/" + mPageNumber;
        // 计算页码的宽度
        int nPercentWidth = (int) mPaint.measureText("999/999") + 1;
        c.drawText(strPageNo, mWidth - nPercentWidth, mHeight - 5, mPaint);
    }

    @Override
    public void Draw(Canvas c) {

        if (mPages == null)
            return;
        // Holding the lock keeps the current page from changing during the draw.
        synchronized (TurnBook.LOCK_PAGE) {
            Draw(mCurrPageNo, c);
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
            // Also true for page 0, the value used when no saved page exists.
            return mCurrPageNo > 1 ? false : true;
        }
    }

    @Override
    public boolean islastPage() {
        synchronized (TurnBook.LOCK_PAGE) {
            // Also true when no pages are built, since mCurrPageNo is then at least 0.
            return mCurrPageNo >= mPageNumber;
        }
    }

    @Override
    public int getCurrPageNo() {
        // Read without taking TurnBook.LOCK_PAGE, unlike the other page accessors.
        return mCurrPageNo;
    }

    @Override
    public int getFirstPageNo() {
        // Page numbering is 1-based throughout.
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

    /**
     * mLines holds the wrapped lines that getPage returns and Draw joins into one text.
     */
    class Page {
        int mPageNo;
        Vector<SpannableString> mLines;
    }

}
