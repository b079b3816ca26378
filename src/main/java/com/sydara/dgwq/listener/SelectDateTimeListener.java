/*
 * Callback delivering a chosen date and time as six separate integer fields.
 */
package com.sydara.dgwq.listener;

public interface SelectDateTimeListener {
    public void selectDateTime(int year,int month,int day,int hour,int minutes,int second);
}
