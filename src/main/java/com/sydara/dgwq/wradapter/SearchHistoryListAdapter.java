/*
 * Shows one search keyword per row from a list shared with the caller. Changes to that list appear
 * in rows once the caller asks the adapter to refresh.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import com.sydara.dgwq.R;

/**
 * 搜索历史列表：每行一个曾经搜索过的关键词（QuestionSearch、NewsSearch 的 lvHistory）。
 */
public class SearchHistoryListAdapter extends BaseAdapter {
	private List<String> mKeys;
	private LayoutInflater mInflater;

	public SearchHistoryListAdapter(Context context, List<String> keys) {
		this.mKeys = keys;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mKeys.size();
	}

	public Object getItem(int arg0) {
		// An out-of-range position returns an empty string rather than throwing, so callers
		// reading the keyword get no null.
		if (arg0 < mKeys.size())
			return mKeys.get(arg0);
		else
			return "";
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_history_item_view, null);

			holder = new MenuHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.item_menu);
			convertView.setTag(holder);

		} else {
			holder = (MenuHolder) convertView.getTag();
		}
		// Reads the shared list directly, so the row shows the list's current content at bind
		// time.
		holder.tv.setText(mKeys.get(position));

		return convertView;
	}

	public static class MenuHolder {
		TextView tv;
	}
}
