/*
 * Turns a ListView into a pull-to-refresh list driven only by touch events and header padding. The
 * header is measured once in the constructor and hidden by a negative top padding equal to its
 * height. onTouchEvent measures how far the finger has moved since the list reached its top and
 * shrinks that negative padding. setState switches the tip text, arrow and spinner among the four
 * states. onScroll keeps firstItemIndex current, so a pull starts only while the first row is
 * showing. Gestures are ignored until a listener is set, and during REFRESHING until
 * onRefreshComplete runs.
 */
package com.sydara.dgwq.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydara.dgwq.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新列表: a ListView whose one header (row 0, layout head) is pulled down from the top; let go
 * when it is fully out and OnRefreshListener.onRefresh runs, onRefreshComplete folds it back.
 * Callers that set their own OnScrollListener forward onScroll here.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/**
	 * Indexed by state, so the order must follow DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH,
	 * REFRESHING.
	 */
	private static final String[] TIPS = {"下拉刷新", "下拉刷新", "松开刷新", "正在刷新..."};
	// 手指移动的距离是header移动距离的3倍
	private static final int RATIO = 3;

	private View headView;
	private ImageView ivArrow;
	private ProgressBar pbRefresh;
	private TextView tvTips;
	private TextView tvLastUpdated;
	/**
	 * Natural header height: a top padding of -headHeight hides the header, and 0 shows it in
	 * full.
	 */
	private int headHeight;
	private int state = DONE;
	private int firstItemIndex = 0;
	/**
	 * Y where the pull began, or -1 while no pull is being tracked.
	 */
	private int startY = -1;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		ivArrow = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		pbRefresh = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tvTips = (TextView) headView.findViewById(R.id.head_tipsTextView);
		tvLastUpdated = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with unspecified specs before it has a parent, so its natural height is known
		// up front.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// Added as a non-selectable row, so row 0 never reacts to clicks.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		setState(DONE);
		tvLastUpdated.setText("最近更新:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener != null && state != REFRESHING) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = firstItemIndex == 0 ? y : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// 到顶以后才开始记录下拉的起点
				if (startY < 0 && firstItemIndex == 0)
					startY = y;
				if (startY >= 0) {
					// Worked example with headHeight 120: a 300 px drag gives pull 100, padding
					// -20 and PULL_TO_REFRESH. A 360 px drag gives 120, padding 0 and
					// RELEASE_TO_REFRESH.
					int pull = (y - startY) / RATIO;
					if (pull > 0) {
						setState(pull >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						headView.setPadding(0, pull - headHeight, 0, 0);
						// Keeps the header row at the top while its padding changes.
						setSelection(0);
					} else {
						// Dragging back above the start point cancels the pull and re-arms it for
						// the next move.
						setState(DONE);
						startY = -1;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				startY = -1;
				// Releasing triggers a refresh only once the header was fully out; any shorter
				// pull folds back.
				if (state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					refreshListener.onRefresh();
				} else {
					setState(DONE);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				setState(DONE);
				break;
			}
		}
		// Always passed on, so normal list scrolling and clicks keep working during a pull.
		return super.onTouchEvent(ev);
	}

	private void setState(int newState) {
		// Repeated moves within the same state cause no view updates.
		if (state == newState)
			return;
		state = newState;
		tvTips.setText(TIPS[state]);
		ivArrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		ivArrow.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		pbRefresh.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == DONE)
			headView.setPadding(0, -headHeight, 0, 0);
		else if (state == REFRESHING)
			headView.setPadding(0, 0, 0, 0);
	}
}
