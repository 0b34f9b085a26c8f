package com.Telbemex.book.pagefactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

/**
 * @Description: 书籍内容解析
 */
public interface PageFactory
{
	/**
	 * 打开电子书
	 * 
	 * @param strFilePath
	 */
	public void openbook(final Handler handler, String strFilePath)
			throws IOException;

	/**
	 * Uri counterpart of the path overload; it can throw any Exception, not only IOException.
	 */
	void openbook(Handler handler, Uri uri) throws Exception;

	/*
	 * 关闭流
	 */
	public void close();

	/*
	 * 绘制页面
	 */
	public void Draw(int pageNo, Canvas mCurrentPageCanvas);

	/**
	 * Draws the current page, as set by toPage, prePage or nextPage.
	 */
	public void Draw(Canvas mCurrentPageCanvas);

	/*
	 * 上一页
	 */
	public void prePage();

	/*
	 * 下一页
	 */
	public void nextPage();

	/*
	 * 获取页面宽
	 */
	public int getPageWidth();

	/*
	 * 获取页面高
	 */
	public int getPageHeight();

	/**
	 * 转到指定页（相当于翻页）
	 * 
	 * @param pageNumber
	 */
	public void toPage(int pageNumber);

	/**
	 * 获取当前页
	 */
	public int getCurrPageNo();

	/**
	 * 获取第一页的页号
	 */
	public int getFirstPageNo();

	/**
	 * 获取总页数
	 */
	public int getPageCount();
	
	/**
	 * 是否为第一页
	 */
	public boolean isfirstPage();
	
	/**
	 * 是否最后一页
	 */
	public boolean islastPage();

	/**
	 * 获取上一页的页号 没有上一页返回<=0
	 */
	public int getPrevPageNo();

	/**
	 * 获取下一页的页号，如果没有则返回 > getPageCount()的值
	 */
	public int getNextPageNo();

	/**
	 * 设置背景图片
	 * 
	 * @param BG
	 */
	public void setBgBitmap(Bitmap BG);

	/*
	 * 获取背景图片
	 */
	public Bitmap getBgBitmap();

	/**
	 * Colour used to fill the page when no background bitmap is set.
	 */
	public int getBgColor();
}
