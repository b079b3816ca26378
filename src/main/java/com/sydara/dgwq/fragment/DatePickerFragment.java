/*
 * Shows a date dialog opened at today's date and passes the chosen date to the hosting activity if
 * that activity implements SelectDateTimeListener; otherwise the choice is dropped.
 */
package com.sydara.dgwq.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.sydara.dgwq.listener.SelectDateTimeListener;

import java.util.Calendar;

/**
 * 选择日期的对话框，默认为今天。选好后通过所在界面实现的 SelectDateTimeListener 返回年、月、日
 * （月份从 0 开始，时分秒为 0）。
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Today is read fresh each time the dialog is created.
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (getActivity() instanceof SelectDateTimeListener) {
			((SelectDateTimeListener) getActivity()).selectDateTime(year, month, day, 0, 0, 0);
		}
	}
}
