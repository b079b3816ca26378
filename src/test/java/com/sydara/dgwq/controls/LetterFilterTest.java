/*
 * Lays a LetterFilter out at 20 by 260 so each of the 26 letters gets 10 px, then drives it with
 * touches and records every listener call in order. A down reports start and then the letter under
 * it. A move reports a letter only when it differs from the last one, and an up reports end. For
 * example, y 15 is row 1, B; y 900 clamps to Z and y -4 clamps to A.
 */
package com.sydara.dgwq.controls;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.sydara.dgwq.listener.OnLetterFilterListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The letter index bar tells its listener which letter is under the finger, as AreaSelector uses it. */
@RunWith(RobolectricTestRunner.class)
public class LetterFilterTest {

	@Test
	public void dragReportsEachNewLetterUnderTheFinger() {
		LetterFilter filter = new LetterFilter(RuntimeEnvironment.getApplication(), null);
		filter.layout(0, 0, 20, 260); // 26 letters, 10 px each
		List<String> calls = new ArrayList<>();
		filter.setOnLetterfilterListener(new OnLetterFilterListener() {
			public void letterChanged(String s) { calls.add(s); }
			public void start() { calls.add("start"); }
			public void end() { calls.add("end"); }
		});
		touch(filter, MotionEvent.ACTION_DOWN, 5);   // A
		touch(filter, MotionEvent.ACTION_MOVE, 8);   // still A: not told again
		touch(filter, MotionEvent.ACTION_MOVE, 15);  // B
		touch(filter, MotionEvent.ACTION_MOVE, 255); // Z
		touch(filter, MotionEvent.ACTION_MOVE, 900); // below the bar: stays Z
		touch(filter, MotionEvent.ACTION_UP, 900);
		touch(filter, MotionEvent.ACTION_DOWN, -4);  // above the bar: A, told again on a new touch
		touch(filter, MotionEvent.ACTION_UP, -4);
		assertEquals("[start, A, B, Z, end, start, A, end]", calls.toString());
	}

	private static void touch(LetterFilter filter, int action, float y) {
		// The event is recycled after dispatch, which returns it to MotionEvent's pool.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
		filter.dispatchTouchEvent(e);
		e.recycle();
	}
}
