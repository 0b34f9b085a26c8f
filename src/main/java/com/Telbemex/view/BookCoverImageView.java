/*
 * Draws a book cover. onDraw draws the title in white bold lines that fit mVisibleWidth, then
 * writes the info line below them, all on top of the background set in the three-argument
 * constructor. The text comes from that constructor or from setText. Only that constructor sets
 * mVisibleWidth, so with the other two constructors it stays 0 and no title line is drawn.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.Telbemex.R;

public class BookCoverImageView extends ImageView {
	String mTitle = null;
	String mInfo = null;
	Context mContext = null;
	int mMarginLeft = 5;
	int mMarginTop = 5;
	int mVisibleWidth = 0;
	int mVisibleHeight = 0;
	int mWidth = 145;
	int mHeight = 128;
	Bitmap bitmap = null;
	int mTitleFontHeight = 30;
	int mInfoFontHeight = 12;

	public BookCoverImageView(Context context) {
		super(context);
		mContext = context;
	}

	public BookCoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
	}

	public BookCoverImageView(Context context, String title, String info) {
		super(context);
		mContext = context;
		mTitle = title;
		mInfo = info;
		setBackgroundResource(R.drawable.book_cover_blank);
		mVisibleWidth = mWidth;
		mVisibleHeight = mHeight;
	}

	public void setText(String title, String info) {
		mTitle = title;
		mInfo = info;
	}

	@SuppressLint({ "NewApi", "DrawAllocation" })
	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("my", "onDraw");
		super.onDraw(canvas);
		getRect(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		String familyName = "微软雅黑";
		Typeface font = Typeface.create(familyName, Typeface.BOLD);
		paint.setColor(Color.WHITE);
		paint.setTypeface(font);
		paint.setTextAlign(Paint.Align.LEFT);
		int x = mMarginLeft;
		int y = 0;
		if (mTitle != null) {
			paint.setTextSize(30);
			String show = String.copyValueOf(mTitle.toCharArray());
			while (show.length() > 0) {
				// breakText counts how many leading characters fit in mVisibleWidth at text size
				// 30; that many are drawn and then cut off the front of show.
				int nSize = paint.breakText(show, true, mVisibleWidth, null);
				// nothing fits the visible width (e.g. width never set)
				if (nSize <= 0) {
					break;
				}
				String ss = show.substring(0, nSize);
				// Each line moves the baseline down 35 (5 margin + 30 height), so the first title
				// line sits at y 35 and the second at 70.
				y += mMarginTop + mTitleFontHeight;
				canvas.drawText(ss, x, y, paint);
				show = show.substring(nSize);
			}
		}
		// One more step leaves a gap under the title: after two title lines y is 105, and the info
		// baseline lands at 117 (105 + 12).
		y += mMarginTop + mTitleFontHeight;
		if (mTitle != null && mInfo != null) {
			paint.setTextSize(12);
			canvas.drawText(mInfo, mMarginLeft, y + mInfoFontHeight, paint);
		}
	}

	/**
	 * Returns the canvas clip bounds shrunk by the view's padding on all four sides.
	 */
	Rect getRect(Canvas canvas) {
		Rect rect = canvas.getClipBounds();
		rect.bottom -= getPaddingBottom();
		rect.right -= getPaddingRight();
		rect.left += getPaddingLeft();
		rect.top += getPaddingTop();
		return rect;
	}

}
