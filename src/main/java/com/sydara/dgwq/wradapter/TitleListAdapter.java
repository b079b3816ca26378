/*
 * Shows one plain string per row from the caller's list, caching the row's TextView in a
 * MenuHolder tag so recycled rows skip the lookup.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;

import java.util.List;

/**
 * 只有一行标题文字的列表（如工伤探视中选择医院的弹出列表）。
 */
public class TitleListAdapter extends BaseAdapter {
	private List<String> mData;
	private LayoutInflater mInflater;

	static public class MenuHolder {
		TextView tvTitle;
	}

	public TitleListAdapter(Context context, List<String> data) {
		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position yields an empty string instead of an exception.
		return position < mData.size() ? mData.get(position) : "";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.title_item_view, null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else
			holder = (MenuHolder) convertView.getTag();

		// The string is set directly, so a null entry shows an empty row rather than failing.
		holder.tvTitle.setText(mData.get(position));
		return convertView;
	}
}
