/*
 * Runs two separate loaders on one ListView. Pull-to-refresh is a state machine in mState driven
 * by onTouchEvent: the header's top padding follows the finger, and setState sets the arrow,
 * progress and text. Only a release in RELEASE reaches onRefresh, and the header then stays
 * REFRESHING until onRefreshComplete. Loading more goes through loadMore, reached by a footer tap
 * or an idle scroll at the end, and mLoadingMore blocks repeats until onMoreComplete. A refresh
 * resets mPage, so the next "more" load asks for page 1.
 */
package com.Telbemex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Telbemex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-to-refresh header at row 0 (so data rows start at position 1) and a
 * "more" footer. Dragging the list down past the header's height and letting go calls
 * OnRefreshListener.onRefresh; scrolling to the end, or tapping the footer while it is shown,
 * calls OnMoreListener.onMore with the next page (0 is the page a refresh loads).
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnMoreListener {
		void onMore(int page);

		/**
		 * Given the first visible position once a "more" load ends.
		 */
		void onResume(int pos);
	}

	/**
	 * Header states: DONE is folded away, PULL is partly shown, RELEASE is pulled far enough that
	 * letting go refreshes, and REFRESHING shows the whole header while the listener works.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	/** Finger travel per pixel of header shown. */
	private static final int RATIO = 2;

	private LinearLayout mHeadView;
	private ImageView mArrow;
	private ProgressBar mHeadProgress;
	private TextView mTips;
	private TextView mLastUpdated;
	/**
	 * Measured once in the constructor; both the RELEASE threshold and the padding that hides the
	 * header use it.
	 */
	private int mHeadHeight;
	private int mState = DONE;
	/**
	 * True while a drag that began at the top, or reached it, is being tracked; mStartY is where
	 * that tracking started.
	 */
	private boolean mRecording = false;
	private int mStartY;
	private OnRefreshListener mRefreshListener;

	private View mFootView;
	private TextView mMore;
	private ProgressBar mMoreProgress;
	private boolean mFooterShown = false;
	private boolean mLoadingMore = false;
	/**
	 * Last page asked for; 0 after a refresh.
	 */
	private int mPage = 0;
	private OnMoreListener mMoreListener;

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeadView = (LinearLayout) inflater.inflate(R.layout.list_refresh_notification, this, false);
		mArrow = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mHeadProgress = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTips = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdated = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// The header is measured before it is attached, so its height is known for the first
		// setState.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeadView.measure(unspecified, unspecified);
		mHeadHeight = mHeadView.getMeasuredHeight();
		// The header is not selectable, and it shifts the data rows to start at position 1.
		addHeaderView(mHeadView, null, false);
		setState(DONE);

		mFootView = inflater.inflate(R.layout.list_more_notification, this, false);
		mMore = (TextView) mFootView.findViewById(R.id.more);
		mMoreProgress = (ProgressBar) mFootView.findViewById(R.id.progressBar1);
		mFootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(mFootView, null, false);
		// The footer row stays in the list; hideFooter only hides its contents and makes loadMore
		// ignore requests.
		hideFooter();

		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnMoreListener(OnMoreListener listener) {
		mMoreListener = listener;
	}

	/** Folds the header away and notes the time of the refresh. */
	public void onRefreshComplete() {
		// Stamped with the device time as year-month-day hour:minute.
		mLastUpdated.setText("最近更新:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		setState(DONE);
	}

	/** Ends a "more" load and tells the listener where the list stands. */
	public void onMoreComplete() {
		mLoadingMore = false;
		mMore.setText("显示更多");
		mMoreProgress.setVisibility(View.GONE);
		if (mMoreListener != null)
			mMoreListener.onResume(getFirstVisiblePosition());
	}

	public void showFooter() {
		mFooterShown = true;
		mMore.setVisibility(View.VISIBLE);
		// Keeps the spinner showing if a load is still under way.
		mMoreProgress.setVisibility(mLoadingMore ? View.VISIBLE : View.GONE);
	}

	public void hideFooter() {
		mFooterShown = false;
		mMore.setVisibility(View.GONE);
		mMoreProgress.setVisibility(View.GONE);
	}

	private void loadMore() {
		// Ignored with no listener, with the footer hidden, while a load runs or during a refresh,
		// so only one page is asked for at a time.
		if (mMoreListener == null || !mFooterShown || mLoadingMore || mState == REFRESHING)
			return;
		mLoadingMore = true;
		mMore.setText("加载中...");
		mMoreProgress.setVisibility(View.VISIBLE);
		mPage++;
		mMoreListener.onMore(mPage);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a scroll that comes to rest on the last row asks for more, so relayouts do not.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1)
			loadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshListener != null) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a drag that starts with row 0 visible can pull the header.
				mRecording = getFirstVisiblePosition() == 0;
				mStartY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began lower down counts from the point where the top came into view,
				// so the header does not jump.
				if (!mRecording && getFirstVisiblePosition() == 0) {
					mRecording = true;
					mStartY = y;
				}
				if (mRecording && mState != REFRESHING) {
					// Finger travel is halved. With a header 80 high, 100 pixels down gives a pull
					// of 50, state PULL and padding -30. 200 pixels gives 100, state RELEASE and
					// 20 pixels of padding above the header.
					int pull = (y - mStartY) / RATIO;
					if (pull > 0) {
						setState(pull >= mHeadHeight ? RELEASE : PULL);
						mHeadView.setPadding(0, pull - mHeadHeight, 0, 0);
						// Keeps row 0 pinned at the top while the header grows.
						setSelection(0);
					} else if (mState != DONE) {
						// Pushing back above the starting point folds the header again.
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mRecording = false;
				if (mState == RELEASE) {
					setState(REFRESHING);
					// A refresh starts paging over, so the next "more" load asks for page 1.
					mPage = 0;
					mRefreshListener.onRefresh();
				} else if (mState == PULL) {
					setState(DONE);
				}
				break;
			}
		}
		// The list still gets every event, so ordinary scrolling carries on.
		return super.onTouchEvent(ev);
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case DONE:
			// Negative padding equal to the header's height pushes it out of sight.
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setRotation(0);
			mHeadProgress.setVisibility(View.GONE);
			mTips.setText("下拉刷新");
			break;
		// PULL and RELEASE leave the padding to onTouchEvent.
		case PULL:
			mArrow.setRotation(0);
			mTips.setText("下拉刷新");
			break;
		case RELEASE:
			mArrow.setRotation(180);
			mTips.setText("松开刷新");
			break;
		case REFRESHING:
			mHeadView.setPadding(0, 0, 0, 0);
			mArrow.setVisibility(View.GONE);
			mHeadProgress.setVisibility(View.VISIBLE);
			mTips.setText("正在刷新...");
			break;
		}
	}
}
