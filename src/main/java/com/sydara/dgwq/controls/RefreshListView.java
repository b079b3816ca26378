/*
 * Wraps a ListView under a header view in a vertical LinearLayout so the list can be pulled down,
 * or left resting at its top, to load earlier data. Negative top padding hides the header above
 * the list. dispatchTouchEvent tracks a downward drag that starts at the list top, and pullEvent
 * scrolls the whole layout by half the finger travel. On release, setState either animates back to
 * 0 or, for RELEASE_TO_REFRESH, animates to minus the header height; the shared
 * scrollFinishedListener then asks OnRefreshListener for data and restores the list position.
 * mState is shared by all these steps, and REFRESHING blocks touch input until the listener sets
 * RESET.
 */
package com.sydara.dgwq.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sydara.dgwq.listener.RefreshListListener;

public class RefreshListView extends LinearLayout {

	/**
	 * Last finger Y in this view's coordinates, updated on every move event; pullEvent measures
	 * the pull from mTouchDownY to this value.
	 */
	private int mLastMotionY = 0;
	/**
	 * Y where the current drag began; pullEvent moves it to the finger whenever the pull falls
	 * back to zero.
	 */
	private int mTouchDownY=0;
	/**
	 * Divisor applied to finger travel, so the layout moves half as far as the finger.
	 */
	private static final int FRICTION = 2;

	private boolean isBeingDragged = false;
	private LoadingLayout header;
	
	/**
	 * Shared by touch handling, the scroll listener and scrollFinishedListener; REFRESHING makes
	 * dispatchTouchEvent consume every event.
	 */
	private State mState = State.RESET;
	
	private SmoothScrollRunnable mSmoothScrollRunnable;
	private OnRefreshListener refreshListener;
	private RefreshListListener listenerList;
	private onRLClickListener clickListener;
	/**
	 * When false, the header is hidden and the resting-at-top trigger is skipped. Releasing a pull
	 * then scrolls back to 0 without calling refreshData.
	 */
	private boolean hasMoreData=true;
	public  void setRefreshListListener(RefreshListListener listenerList){
		this.listenerList=listenerList;
	}
	public  void setRLClickListener(onRLClickListener clickListener){
		this.clickListener=clickListener;
	}
	private ListView listView;
	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		header = new LoadingLayout(context);

		LayoutParams viewParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Index 0 places the header above the list; onSizeChanged later moves it out of sight with
		// negative top padding.
		addView(header, 0, viewParams);

		
		listView = new ListView(context);
		listView.setCacheColorHint(android.R.color.white);
		listView.setFadingEdgeLength(0);
		listView.setSelector(android.R.color.transparent);
		LayoutParams listparams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(listView, -1, listparams);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 0 is the idle scroll state, so this runs only after the list has stopped moving.
				if(scrollState==0){
					View firstVisibleChild=listView.getChildAt(0);
					int firstVisibleItem = listView.getFirstVisiblePosition();
					if (firstVisibleChild == null) {  
		                
		            } else if (firstVisibleItem == 0
		                    && (firstVisibleChild.getTop() >= view.getTop()) && header.getVisibility()==View.VISIBLE) {  
		                //第一个子view的top>0说明顶部有空白，加载更多  
		            	if(hasMoreData){
			            	// Settling at the top with the header shown starts the same refresh as
			            	// a released pull: the scroll reveals the header, then
			            	// scrollFinishedListener calls refreshData.
			            	smoothScrollTo(-header.getHeight(), scrollFinishedListener);
			            	mState = State.REFRESHING;
			            	if(listenerList!=null)listenerList.onScrollTop();
		            	}
		            }
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		listView.setDividerHeight(0);
		listView.setDivider(null);
		
	}
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		listView.setOnItemClickListener(listener);
	}
	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void scrollToBottom(){
		ListAdapter adapter=listView.getAdapter();
		// Needs more than one item; with one item or none, nothing is selected.
		if (adapter != null && adapter.getCount() >1) 
			listView.setSelection(adapter.getCount()-1);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A shrinking height, such as when the soft keyboard opens, keeps the last item in view;
		// the 100 ms delay runs the scroll after this size pass.
		if (h<oldh) {
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					scrollToBottom();
				}
				
			}, 100);
		}

		int pTop = getPaddingTop();

		// Any earlier top padding is discarded. The top padding is always minus the header's
		// measured height, so the header sits just above the visible area and a scrollY of minus
		// that height reveals it exactly.
		pTop = -header.getMeasuredHeight();

		setPadding(getPaddingLeft(), pTop, getPaddingRight(),
				getPaddingBottom());
	}
	 @Override
	    public boolean dispatchTouchEvent(MotionEvent event) {
	        boolean bool;
	        // The click listener hears about every touch event, including moves, before any other
	        // handling.
	        if(clickListener!=null)clickListener.click();
	        // While refreshing, every event is consumed here and never reaches the list, so the
	        // list cannot scroll until scrollFinishedListener sets RESET.
	        if (isRefreshing()) {
	            bool = true;
	            return bool;
	        }
	        int action = event.getAction();
	        int posY = (int) event.getY();
	        // Ending a drag replays the state that pullEvent left: PULL_TO_REFRESH animates back
	        // to 0, and RELEASE_TO_REFRESH starts the refresh.
	        if (((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) && this.isBeingDragged)
	        {
	            this.isBeingDragged = false;
	            setState(mState);
	            bool = false;
	            return bool;
	        }
	        switch (action)
	        {
	            default:
	                break;
	            case MotionEvent.ACTION_DOWN:
	                if (this.isReadyForPull())
	                {
	                    this.mLastMotionY = posY;
	                    this.mTouchDownY=posY;
	                    this.isBeingDragged = false;
	                }
	                break;
	            case MotionEvent.ACTION_MOVE:
	                int distance_y=posY - this.mLastMotionY;
	                // A drag begins only when the list is at its top and the finger has moved down
	                // more than 1 px since the previous event; other moves go to the list as
	                // normal scrolling.
	                if ((isReadyForPull()) && (!this.isBeingDragged) && (distance_y>1))
	                {
	                    this.isBeingDragged = true;
	                    this.mLastMotionY = posY;
	                    this.mTouchDownY=posY;
	                }
	                if (this.isBeingDragged)
	                {
	                    this.mLastMotionY = posY;
	                    pullEvent();
	                    bool = true;
	                    return bool;
	                }
	                this.mLastMotionY = posY;
	                break;
	        }
	        bool = super.dispatchTouchEvent(event);
	        return bool;
	    }

	    /**
	     * Upward travel is clamped to 0, so only a downward pull scrolls the layout. Example: down
	     * at 100 and finger at 180 give min(-80, 0) / 2 = -40, so scrollTo(0, -40) and
	     * RELEASE_TO_REFRESH. Any negative scroll counts as release-to-refresh; there is no
	     * minimum distance.
	     */
	    private void pullEvent()
	    {
	    	int lastY=this.mLastMotionY;
	    	int downY=this.mTouchDownY;
	        int DISTANCE= Math.round(Math.min(downY-lastY, 0)/FRICTION);
	        // Once the finger is back at or above its start, the start follows it, so pulling down
	        // again counts from the new point.
	        if(DISTANCE==0)this.mTouchDownY=this.mLastMotionY;
	        scrollTo(0, DISTANCE);
	        if(DISTANCE<0){
	        	this.mState = State.RELEASE_TO_REFRESH;
	        }else{
	        	this.mState = State.PULL_TO_REFRESH;
	        }
	    }


	    private boolean isRefreshing()
	    {
	        return mState == State.REFRESHING;
	    }

	    /**
	     * An empty or missing adapter always allows a pull. Otherwise the first visible position
	     * must be 0 or 1, and the first child's top must not be above the list's own top. If no
	     * child is laid out, the list is not ready.
	     */
	    private boolean isReadyForPull()
	    {
	        Adapter adapter = this.listView.getAdapter();
	        if ((adapter != null) && (!adapter.isEmpty()))
	        {
	            if (listView.getFirstVisiblePosition()>1)
	                return false;
	            View v = listView.getChildAt(0);
	            if(v==null){
	            	return false;
	            }else{
	            	return v.getTop() >= listView.getTop();
	            }
	        }
	        return true;
	    }

	public void setState(State state) {

		switch (state) {
		case RESET:
		case PULL_TO_REFRESH:
			smoothScrollTo(0);
			break;
		case RELEASE_TO_REFRESH:
			final int height = header.getHeight();
			// The state becomes REFRESHING before the animation starts, which blocks touch input
			// until scrollFinishedListener resets it.
			mState = State.REFRESHING;
			// smoothScrollTo does nothing when the view is already at the target, so the finished
			// callback would never fire; it is called directly instead.
			if (getScrollY() == (hasMoreData ? -height : 0)) {
				scrollFinishedListener.OnSmoothScrollFinished();
				break;
			}
			if(hasMoreData)
				smoothScrollTo(-height, 800, scrollFinishedListener);
			else 
				smoothScrollTo(0, 800, scrollFinishedListener);
			break;
		case REFRESHING:
			break;

		}
	}
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		refreshListener = onRefreshListener;
	}
	/**
	 * 执行滚动
	 * 
	 * @param toY
	 */
	private void smoothScrollTo(int toY) {
		smoothScrollTo(toY, null);
	}

	/**
	 * 执行滚动
	 * 
	 * @param toY
	 * @param scrollFinishedListener
	 */
	private void smoothScrollTo(int toY, OnSmoothScrollFinishedListener scrollFinishedListener) {
		// A duration of 0 makes SmoothScrollRunnable fall back to 400 ms.
		smoothScrollTo(toY, 0, scrollFinishedListener);
	}

	/**
	 * 执行滚动
	 * 
	 * @param toY
	 * @param duration
	 * @param scrollFinishedListener
	 */
	private void smoothScrollTo(int toY, int duration, OnSmoothScrollFinishedListener scrollFinishedListener) {
		int fromY=getScrollY();
		// Equal positions start no animation and never call the listener; callers that need the
		// callback must check for this first.
		if (fromY != toY) {
			mSmoothScrollRunnable = new SmoothScrollRunnable(fromY, toY,
					duration, scrollFinishedListener);
			post(mSmoothScrollRunnable);
		}
	}
	/**
	 * Runs when a refresh scroll ends. refreshData returns the position to keep in view. The
	 * layout scroll returns to 0 and that item is placed one header height from the top, matching
	 * the offset the content had while the header was revealed. Without more data, only the state
	 * is reset.
	 */
	private OnSmoothScrollFinishedListener scrollFinishedListener = new OnSmoothScrollFinishedListener() {

		@Override
		public void OnSmoothScrollFinished() {
			if (refreshListener != null&&hasMoreData) {
				int position=refreshListener.refreshData();
				int targetY=header.getMeasuredHeight();
				scrollTo(0, 0);
			    listView.setSelectionFromTop(position,targetY);
			}
			mState = State.RESET;
		}

	};

	/**
	 * Moves the layout's scrollY toward the target every 10 ms, adding 10 px to the per-tick
	 * distance in the direction of travel. Example: -120 to 0 over 400 ms gives 40 ticks of 3 px
	 * each, so deltaY is 13 and the target is reached on the tenth run.
	 */
	final class SmoothScrollRunnable implements Runnable {
		private final int mScrollFromY;//开始位置
		private final int mScrollToY;//结束位置
		private final int mScrollDuration;//动画时间
		private OnSmoothScrollFinishedListener scrollFinishedListener;//监听器
		private float deltaY;//步长
		private float mCurrentY=0;//当前位置
		private final int PERIOD=10;

		public SmoothScrollRunnable(int fromY, int toY, int duration,
				OnSmoothScrollFinishedListener scrollFinishedListener) {
			this.mScrollFromY = fromY;
			mCurrentY=fromY;
			this.mScrollToY = toY;
			this.mScrollDuration = duration == 0 ? 400 : duration;
			this.scrollFinishedListener = scrollFinishedListener;
			float distance=mScrollToY-mScrollFromY;
			float timeEverage=mScrollDuration/(float)PERIOD;
			float scrollStep=distance/timeEverage;
			// Only a zero distance gives a zero step; 4 keeps deltaY nonzero, so run finishes on
			// its first tick.
			if(scrollStep==0){
				scrollStep=4;
			}
			deltaY=scrollStep;	
			deltaY=deltaY>=0?deltaY+PERIOD:deltaY-PERIOD;	
		}

		@Override
		public void run() {
			mCurrentY+=deltaY;
			// An overshoot is clamped to the exact target before the listener runs, so getScrollY
			// ends equal to the target.
			if((deltaY>0&&mCurrentY>=mScrollToY)||(deltaY<0&&mCurrentY<=mScrollToY)){
				scrollTo(0, mScrollToY);
				if (scrollFinishedListener != null) {
					scrollFinishedListener.OnSmoothScrollFinished();
				}
			}else {
				scrollTo(0, (int)mCurrentY);
				postDelayed(this, PERIOD);
			}
		}

	}

	public interface OnSmoothScrollFinishedListener {

		abstract void OnSmoothScrollFinished();
	}

	/**
	 * 刷新状态
	 */
	public enum State {
		/**
		 * 重置刷新
		 */
		RESET,
		/**
		 * 下拉刷新
		 */
		PULL_TO_REFRESH,
		/**
		 * 释放刷新
		 */
		RELEASE_TO_REFRESH,
		/**
		 * 刷新中
		 */
		REFRESHING
	}
	public interface OnRefreshListener {
		abstract int refreshData();
	}

	interface OnScrollToTopListener {

		abstract void onScrollToTop();
	}
	public void setMoreData(boolean has){
		hasMoreData=has;
		if(has){
			header.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the header's layout space, so the negative top padding from
			// onSizeChanged stays correct. The scroll listener's VISIBLE check then turns off the
			// resting-at-top refresh.
			header.setVisibility(View.INVISIBLE);
		}
	}
	public interface onRLClickListener {
		abstract void click();
	}
}
