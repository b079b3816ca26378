/*
 * Lets a TextView inside a list row fire its ClickableSpans while passing other touches on to the
 * row.
 */
package com.sydara.dgwq.controls;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 解决嵌套在listview里面textview的点击问题
 */
public class TextViewInList extends TextView {

    public TextViewInList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewInList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewInList(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        try {
            Spannable text = (Spannable) this.getText();
            // Spans are searched over the current selection range. Text that is not Spannable
            // throws a ClassCastException here, which the catch turns into a false return.
            ClickableSpan[] spans = text.getSpans(this.getSelectionStart(), this.getSelectionEnd(), ClickableSpan.class);
            if(spans.length!=0){
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only the first matching span is clicked, and only on ACTION_UP; other
                    // actions over a span are still consumed.
                    spans[0].onClick(this);
                }
                return true;
            }else{
            
                // Returning false lets the touch reach the list item, so the row still receives
                // its click.
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
