/*
 * Builds a CustomListView with three rows, lays it out at 320 by 480 and drives its
 * pull-to-refresh header with synthetic touches. At each step it checks the refresh count, the tip
 * text and the header's top padding. The header is adapter row 0 and is hidden by a negative top
 * padding equal to its height. The pull distances assume the header moves by a third of the
 * finger's travel, so three times the height is the threshold.
 */
package com.sydara.dgwq.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pull to refresh: a pull past the header's height calls OnRefreshListener, onRefreshComplete folds it back. */
@RunWith(RobolectricTestRunner.class)
public class CustomListViewTest {

	@Test
	public void pullPastHeaderRefreshesOnceUntilComplete() {
		CustomListView list = new CustomListView(RuntimeEnvironment.getApplication(), null);
		list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1,
				new String[] {"a", "b", "c"}));
		// Measured and laid out by hand because no window holds the view, and the touches need
		// real bounds.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);
		View head = list.getAdapter().getView(0, null, list);
		TextView tips = head.findViewById(R.id.head_tipsTextView);
		// The hidden header's top padding is minus its height, so negating it gives the height;
		// for example, -60 gives 60.
		int headHeight = -head.getPaddingTop();
		assertTrue(headHeight > 0);
		// A one-element array, so the lambda can change the count.
		int[] refreshes = {0};
		list.setonRefreshListener(() -> refreshes[0]++);

		pull(list, 3 * headHeight - 3); // short of the header's height: folds back, no refresh
		assertEquals(0, refreshes[0]);
		assertEquals(-headHeight, head.getPaddingTop());

		// With a 60 px header, 210 px of travel moves it 70, which is past 60. Letting go then
		// refreshes and pins the header at padding 0.
		pull(list, 3 * headHeight + 30);
		assertEquals(1, refreshes[0]);
		assertEquals("正在刷新...", tips.getText().toString());
		assertEquals(0, head.getPaddingTop());
		pull(list, 3 * headHeight + 30); // while refreshing a pull does nothing
		assertEquals(1, refreshes[0]);

		list.onRefreshComplete();
		assertEquals("下拉刷新", tips.getText().toString());
		assertEquals(-headHeight, head.getPaddingTop());
		assertTrue(((TextView) head.findViewById(R.id.head_lastUpdatedTextView)).getText().toString()
				.startsWith("最近更新:"));
		// Once the refresh is complete, a new pull refreshes again.
		pull(list, 3 * headHeight + 30);
		assertEquals(2, refreshes[0]);
	}

	/** Touch down at the top of the list, move down by the distance, let go. */
	private static void pull(CustomListView list, int distance) {
		// All events are at x 100 starting from y 10. Two moves let the list see the drag build
		// before the up.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 10 + distance / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
	}
}
