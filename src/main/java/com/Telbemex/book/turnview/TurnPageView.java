package com.Telbemex.book.turnview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.Telbemex.book.TurnBook;
import com.Telbemex.book.pagefactory.PageFactory;

/**
 * TurnBook's page-curl view. The page corner nearest the touch is folded over along the line
 * halfway between that corner and the finger: the page beneath (the second bitmap) shows where
 * the fold was, and the back of the folded part lies mirrored over the page. A turn let go far
 * enough (canDragOver) finishes by itself, the page beneath becomes the page shown and TurnBook's
 * page factory moves on by one page; otherwise the page lays itself back.
 */
public class TurnPageView extends PageView {
	private static final int DURATION = 400;
	private static final int BACK_COLOR = 0xfff2efe8;
	private static final int EDGE_COLOR = 0x40000000;

	private int mWidth, mHeight;
	private Bitmap mCurBitmap, mNextBitmap;
	private float mCornerX, mCornerY;
	private final PointF mTouch = new PointF();
	private boolean mCurling;
	private boolean mTurning;
	private final Scroller mScroller;
	private final Path mFold = new Path();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMirror = new Matrix();

	public TurnPageView(Context context, int w, int h) {
		super(context);
		mScroller = new Scroller(context);
		setScreen(w, h);
	}

	@Override
	public void setScreen(int w, int h) {
		mWidth = w;
		mHeight = h;
		mCornerX = w;
		mCornerY = h;
	}

	@Override
	public void setBitmaps(Bitmap b1, Bitmap b2) {
		mCurBitmap = b1;
		mNextBitmap = b2;
	}

	/** The corner to turn is the one in the quarter of the page that was touched. */
	@Override
	public void calcCornerXY(float x, float y) {
		mCornerX = x <= mWidth / 2 ? 0 : mWidth;
		mCornerY = y <= mHeight / 2 ? 0 : mHeight;
	}

	/**
	 * A left corner is dragged to the right (back a page), a right corner to the left; no drag
	 * while there are no pages to turn.
	 */
	@Override
	public int DragToRight() {
		if (mCurBitmap == null || mNextBitmap == null)
			return DRAG_TO_NONE;
		return mCornerX == 0 ? DRAG_TO_RIGHT : DRAG_TO_LEFT;
	}

	/** The finger has moved more than a tenth of the page width away from the corner. */
	@Override
	public boolean canDragOver() {
		return Math.hypot(mTouch.x - mCornerX, mTouch.y - mCornerY) > mWidth / 10f;
	}

	/** A turn still moving is brought to its end at once. */
	@Override
	public void abortAnimation() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			settled();
		}
	}

	@Override
	public boolean doTouchEvent(MotionEvent evt) {
		mTouch.set(evt.getX(), evt.getY());
		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mCurling = true;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTurning = evt.getAction() == MotionEvent.ACTION_UP && canDragOver();
			// A finished turn folds the whole page over, so the corner ends a page width beyond
			// the far edge; otherwise it goes back to its place.
			float toX = mTurning ? (mCornerX == 0 ? 2 * mWidth : -mWidth) : mCornerX;
			mScroller.startScroll((int) mTouch.x, (int) mTouch.y, (int) (toX - mTouch.x),
					(int) (mCornerY - mTouch.y), DURATION);
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mTouch.set(mScroller.getCurrX(), mScroller.getCurrY());
			if (mScroller.isFinished())
				settled();
			else
				postInvalidate();
		}
	}

	private void settled() {
		if (mTurning && mCurBitmap != null && !mCurBitmap.isRecycled() && !mNextBitmap.isRecycled()) {
			new Canvas(mCurBitmap).drawBitmap(mNextBitmap, 0, 0, null);
			if (getContext() instanceof TurnBook) {
				PageFactory factory = ((TurnBook) getContext()).pagefactory;
				if (factory != null) {
					if (mCornerX == 0)
						factory.prePage();
					else
						factory.nextPage();
				}
			}
		}
		mTurning = false;
		mCurling = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurBitmap == null || mCurBitmap.isRecycled())
			return;
		float dx = mTouch.x - mCornerX, dy = mTouch.y - mCornerY;
		float len = (float) Math.hypot(dx, dy);
		if (!mCurling || len < 1 || mNextBitmap == null || mNextBitmap.isRecycled()) {
			canvas.drawBitmap(mCurBitmap, 0, 0, null);
			return;
		}
		// The fold line passes through the middle (mx, my) of corner and finger, across the unit
		// vector (nx, ny) from corner to finger.
		float nx = dx / len, ny = dy / len;
		float mx = (mTouch.x + mCornerX) / 2, my = (mTouch.y + mCornerY) / 2;
		foldedPart(nx, ny, mx, my);

		canvas.save();
		canvas.clipPath(mFold, Region.Op.DIFFERENCE);
		canvas.drawBitmap(mCurBitmap, 0, 0, null);
		canvas.restore();

		canvas.save();
		canvas.clipPath(mFold);
		canvas.drawBitmap(mNextBitmap, 0, 0, null);
		canvas.restore();

		// Mirror over the fold line: p' = p - 2((p - m).n)n.
		float d = 2 * (mx * nx + my * ny);
		mMirror.setValues(new float[] { 1 - 2 * nx * nx, -2 * nx * ny, d * nx,
				-2 * nx * ny, 1 - 2 * ny * ny, d * ny, 0, 0, 1 });
		canvas.save();
		canvas.concat(mMirror);
		canvas.clipPath(mFold);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(BACK_COLOR);
		canvas.drawPath(mFold, mPaint);
		// The print shows faintly through the back of the paper.
		mPaint.setAlpha(50);
		canvas.drawBitmap(mCurBitmap, 0, 0, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(EDGE_COLOR);
		canvas.drawPath(mFold, mPaint);
		canvas.restore();
	}

	/** The part of the page on the corner's side of the fold line, into mFold. */
	private void foldedPart(float nx, float ny, float mx, float my) {
		float[] xs = { 0, mWidth, mWidth, 0 };
		float[] ys = { 0, 0, mHeight, mHeight };
		mFold.reset();
		boolean first = true;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			float si = (xs[i] - mx) * nx + (ys[i] - my) * ny;
			float sj = (xs[j] - mx) * nx + (ys[j] - my) * ny;
			if (si <= 0) {
				first = addPoint(first, xs[i], ys[i]);
			}
			if ((si <= 0) != (sj <= 0)) {
				float t = si / (si - sj);
				first = addPoint(first, xs[i] + t * (xs[j] - xs[i]), ys[i] + t * (ys[j] - ys[i]));
			}
		}
		mFold.close();
	}

	private boolean addPoint(boolean first, float x, float y) {
		if (first)
			mFold.moveTo(x, y);
		else
			mFold.lineTo(x, y);
		return false;
	}
}
