package com.Telbemex.book.flipview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * FlipBook's page view: shows one page of its adapter at a time. A drag or fling across it turns
 * the page over its middle (a left-right fold for HORIZONTAL, top-bottom for VERTICAL) onto the
 * next or the previous page; a drag let go before the page stands upright lays it back, unless
 * it was flung on.
 */
public class FlipViewController extends AdapterView<Adapter> {
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	/** Time of a whole turn, in ms; a part of a turn takes its part of it. */
	private static final int DURATION = 400;

	private final int mOrientation;
	private Bitmap.Config mBitmapFormat = Bitmap.Config.ARGB_8888;
	private Adapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}

		@Override
		public void onInvalidated() {
			refresh();
		}
	};
	private int mCurrent = 0;
	// The page shown, and a second page view used for the page turned to. Both stay attached.
	private View mFront, mSpare;

	// The turn under way: the page turned to, how far (0 to 180 degrees), and both pages drawn.
	private int mTarget = -1;
	private float mAngle;
	private Bitmap mFrontBitmap, mTargetBitmap;
	private ValueAnimator mSettle;
	private boolean mDragging;
	private float mDownPos;
	private VelocityTracker mVelocity;
	private final int mTouchSlop, mMinFling;

	private final Camera mCamera = new Camera();
	private final Matrix mMatrix = new Matrix();
	private final Paint mShade = new Paint();

	public FlipViewController(Context context, int orientation) {
		super(context);
		mOrientation = orientation;
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFling = config.getScaledMinimumFlingVelocity();
		mShade.setColor(Color.BLACK);
	}

	/** The bitmap format the pages are drawn in while they turn. */
	public void setAnimationBitmapFormat(Bitmap.Config format) {
		mBitmapFormat = format;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		endTurn();
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		removeAllViewsInLayout();
		mFront = mSpare = null;
		mCurrent = 0;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		refresh();
	}

	@Override
	public View getSelectedView() {
		return mFront;
	}

	/** Shows page position (from 0) at once, ending any turn. */
	@Override
	public void setSelection(int position) {
		endTurn();
		mCurrent = position;
		refresh();
	}

	/** Binds the page shown again: the adapter's data may have changed meanwhile. */
	public void onResume() {
		refresh();
	}

	/** A turn under way is ended at once and its bitmaps are freed. */
	public void onPause() {
		endTurn();
	}

	private void endTurn() {
		if (mSettle != null)
			mSettle.end();
		else if (mTarget >= 0)
			finishTurn(false);
	}

	/** Binds the page shown, kept within the adapter's pages; nothing while a page turns. */
	private void refresh() {
		if (mTarget >= 0)
			return;
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			if (mFront != null)
				mFront.setVisibility(View.INVISIBLE);
			return;
		}
		mCurrent = Math.max(0, Math.min(mCurrent, count - 1));
		mFront = bind(mCurrent, mFront);
		mFront.setVisibility(View.VISIBLE);
		invalidate();
	}

	private View bind(int position, View old) {
		View v = mAdapter.getView(position, old, this);
		if (v != old) {
			if (old != null)
				removeViewInLayout(old);
			addViewInLayout(v, -1, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT), true);
		}
		v.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		v.layout(0, 0, getWidth(), getHeight());
		return v;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, right - left, bottom - top);
		}
	}

	private float along(MotionEvent ev) {
		return mOrientation == HORIZONTAL ? ev.getX() : ev.getY();
	}

	private int size() {
		return mOrientation == HORIZONTAL ? getWidth() : getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mFront == null || mFront.getVisibility() != View.VISIBLE)
			return false;
		if (mVelocity == null)
			mVelocity = VelocityTracker.obtain();
		mVelocity.addMovement(ev);
		float moved = along(ev) - mDownPos;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			endTurn();
			mDragging = false;
			mDownPos = along(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Dragging towards the start (left or up) turns to the next page.
			if (!mDragging && Math.abs(moved) > mTouchSlop)
				mDragging = startTurn(moved < 0 ? mCurrent + 1 : mCurrent - 1);
			if (mDragging) {
				float towards = mTarget > mCurrent ? -moved : moved;
				mAngle = Math.max(0, Math.min(180, towards * 180 / size()));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mVelocity.computeCurrentVelocity(1000);
				float v = mOrientation == HORIZONTAL ? mVelocity.getXVelocity() : mVelocity.getYVelocity();
				if (mTarget > mCurrent)
					v = -v;
				boolean on = ev.getActionMasked() == MotionEvent.ACTION_UP
						&& (v > mMinFling || (mAngle > 90 && v > -mMinFling));
				settle(on);
			}
			mVelocity.recycle();
			mVelocity = null;
			return true;
		}
		return true;
	}

	private boolean startTurn(int target) {
		if (target < 0 || target >= mAdapter.getCount() || getWidth() == 0 || getHeight() == 0)
			return false;
		mFrontBitmap = draw(mFront);
		mSpare = bind(target, mSpare);
		mSpare.setVisibility(View.INVISIBLE);
		mTargetBitmap = draw(mSpare);
		mTarget = target;
		mAngle = 0;
		return true;
	}

	private Bitmap draw(View page) {
		Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), mBitmapFormat);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		page.draw(c);
		return b;
	}

	private void settle(final boolean on) {
		float to = on ? 180 : 0;
		mSettle = ValueAnimator.ofFloat(mAngle, to);
		mSettle.setDuration((long) (DURATION * Math.abs(to - mAngle) / 180));
		mSettle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				mAngle = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mSettle.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				finishTurn(on);
			}
		});
		mSettle.start();
	}

	/**
	 * Ends the turn on the page turned to, or back on the page it started from. Binding the page
	 * shown again also puts the adapter's page source back on it.
	 */
	private void finishTurn(boolean on) {
		if (mTarget < 0)
			return;
		if (on) {
			View page = mFront;
			mFront = mSpare;
			mSpare = page;
			mCurrent = mTarget;
		}
		mSpare.setVisibility(View.INVISIBLE);
		mTarget = -1;
		mSettle = null;
		mDragging = false;
		mFrontBitmap.recycle();
		mTargetBitmap.recycle();
		mFrontBitmap = mTargetBitmap = null;
		refresh();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mTarget < 0) {
			super.dispatchDraw(canvas);
			return;
		}
		boolean forward = mTarget > mCurrent;
		Rect first = half(true), second = half(false);
		// The halves lying still: before the fold, the page that comes first; after it, the other.
		canvas.drawBitmap(forward ? mFrontBitmap : mTargetBitmap, first, first, null);
		canvas.drawBitmap(forward ? mTargetBitmap : mFrontBitmap, second, second, null);

		// The leaf: a half of the page shown until it stands upright, then the other half of the
		// page turned to, coming down.
		boolean rising = mAngle < 90;
		Rect leaf = forward != rising ? first : second;
		float lift = rising ? mAngle : 180 - mAngle;
		float deg = leaf == first ? lift : -lift;
		mCamera.save();
		if (mOrientation == HORIZONTAL)
			mCamera.rotateY(deg);
		else
			mCamera.rotateX(-deg);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		mMatrix.preTranslate(-cx, -cy);
		mMatrix.postTranslate(cx, cy);
		canvas.save();
		canvas.concat(mMatrix);
		canvas.drawBitmap(rising ? mFrontBitmap : mTargetBitmap, leaf, leaf, null);
		// The more the leaf stands up, the darker it gets.
		mShade.setAlpha((int) (lift * 160 / 90));
		canvas.drawRect(leaf, mShade);
		canvas.restore();
	}

	private Rect half(boolean first) {
		int w = getWidth(), h = getHeight();
		if (mOrientation == HORIZONTAL)
			return first ? new Rect(0, 0, w / 2, h) : new Rect(w / 2, 0, w, h);
		return first ? new Rect(0, 0, w, h / 2) : new Rect(0, h / 2, w, h);
	}
}
