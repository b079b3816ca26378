/*
 * Draws a vertical A-Z index and maps the finger's height to a letter. onDraw splits the height
 * into 26 equal cells. onTouchEvent converts the touch Y with the same division, reports the start
 * and end of each gesture to the listener, and forwards every new letter through letterTouched.
 * current drives the highlight and is set both by touch and by setCurrent, so the bar also follows
 * the list.
 */
package com.sydara.dgwq.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sydara.dgwq.listener.OnLetterFilterListener;

import java.util.Arrays;

/**
 * 字母索引条: draws A-Z from top to bottom and tells the OnLetterFilterListener which letter is
 * under the finger (start on touch down, letterChanged as the letter changes, end on release).
 * setCurrent highlights the letter of the list's first visible row.
 */
public class LetterFilter extends View {
	private static final String[] LETTERS = {"A","B","C","D","E","F","G","H","I","J","K","L","M",
			"N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
	private OnLetterFilterListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// 高亮的字母, -1为没有
	private int current = -1;
	// 手指下的字母, -1为没有按下
	private int touched = -1;

	public LetterFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnLetterfilterListener(OnLetterFilterListener listener) {
		this.listener = listener;
	}

	/**
	 * 高亮该字母; 不在索引条上的(如"热门","定位")不高亮任何字母
	 */
	public void setCurrent(String letter) {
		// indexOf gives -1 for a string outside the table, which clears the highlight.
		int index = Arrays.asList(LETTERS).indexOf(letter);
		if (index != current) {
			current = index;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = getHeight() / (float) LETTERS.length;
		// Text takes 80% of a cell's height or 60% of the view's width, whichever is smaller.
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.6f));
		// Shifts the baseline so each glyph is centred vertically in its cell.
		float offset = cell / 2 - (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == current ? 0xFF2B6CB0 : 0xFF666666);
			paint.setFakeBoldText(i == current);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + offset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Worked example: a height of 520 gives 20 px cells, so a touch at y=45 is index 2, C.
		// Touches above or below the view clamp to A or Z.
		int index = (int) (event.getY() * LETTERS.length / getHeight());
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundColor(0x33000000);
			// Cleared first so the letter under the finger is reported even if it matches the last
			// one touched.
			touched = -1;
			if (listener != null)
				listener.start();
			letterTouched(index);
			break;
		case MotionEvent.ACTION_MOVE:
			letterTouched(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			touched = -1;
			if (listener != null)
				listener.end();
			break;
		}
		// Consumes every event so this view keeps receiving the following MOVE and UP.
		return true;
	}

	private void letterTouched(int index) {
		// Only changes of letter reach the listener, not every move.
		if (index == touched)
			return;
		touched = index;
		current = index;
		invalidate();
		if (listener != null)
			listener.letterChanged(LETTERS[index]);
	}
}
