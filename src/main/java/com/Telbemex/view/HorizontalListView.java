/*
 * Lays out every adapter item as a child, side by side, and moves them all together to scroll.
 * fill builds one child per item from the adapter. onMeasure adds up their widths into
 * mContentWidth, and maxX turns that into the scroll limit. onLayout places the children starting
 * at -mX. Drags, flings and taps reach the GestureDetector through dispatchTouchEvent, and each
 * drag and each animated fling step goes through scrollToX, which shifts the children in place
 * instead of laying them out again.
 */
package com.Telbemex.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A row of an adapter's views laid side by side. It scrolls sideways by drag or fling, and a tap
 * on a view reports an item click through setOnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/** How far the row is scrolled, in pixels from its left end. */
	private int mX = 0;
	/**
	 * Sum of the children's measured widths from the last onMeasure; maxX reads it.
	 */
	private int mContentWidth = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	/**
	 * Any change to the adapter's data throws away and rebuilds every child.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling where it is.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is how far the finger moved since the last event, positive to the left, so
				// moving the finger 30 pixels left scrolls 30 pixels further along the row.
				scrollToX(mX + (int) dx);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Flings from mX within 0..maxX. The velocity is negated because a finger moving
				// left (negative vx) scrolls toward larger mX. computeScroll then applies each
				// step frame by frame.
				mScroller.fling(mX, 0, (int) -vx, 0, 0, maxX(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect r = new Rect();
				// The tapped child's index doubles as the item position, since fill adds one child
				// per item, in order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(r);
					if (r.contains((int) e.getX(), (int) e.getY())) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first so its changes no longer rebuild this row.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		mX = 0;
		fill();
	}

	/** Rebuilds the row from the adapter, one child per item. */
	private void fill() {
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// No view is reused: getView always gets a null convertView.
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null)
					lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				// addViewInLayout skips a layout request per child; a single requestLayout follows
				// the loop.
				addViewInLayout(child, -1, lp, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls the given item to the left edge. */
	@Override
	public void setSelection(int position) {
		// getLeft is the item's offset in the row minus mX, so adding mX back gives its place in
		// the row. An item at 300 with mX 100 has left 200, and scrollToX(300) brings it to the
		// edge.
		View child = getChildAt(position);
		if (child != null)
			scrollToX(mX + child.getLeft());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = 0, maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children get unlimited width so each takes its own width; their height follows the
			// parent spec and the child's layout height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			width += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		mContentWidth = width;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				heightMode == MeasureSpec.EXACTLY ? height : resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The content may have shrunk since the last scroll, so mX is clamped before the children
		// are placed.
		mX = Math.min(mX, maxX());
		int left = -mX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	private int maxX() {
		// Content 1000 wide in a view 400 wide gives 600. Content narrower than the view gives 0,
		// so the row cannot scroll.
		return Math.max(0, mContentWidth - getWidth());
	}

	private void scrollToX(int x) {
		x = Math.max(0, Math.min(x, maxX()));
		// dx is old minus new: scrolling from 0 to 30 moves every child 30 pixels left.
		int dx = mX - x;
		mX = x;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).offsetLeftAndRight(dx);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the fling runs, each frame takes the scroller's position and asks for another
		// frame.
		if (mScroller.computeScrollOffset()) {
			scrollToX(mScroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = mGesture.onTouchEvent(ev);
		// The detector sees every event before the children do, so a drag scrolls even when it
		// starts on a child. The result is true when either side consumed the event.
		return super.dispatchTouchEvent(ev) || handled;
	}
}
