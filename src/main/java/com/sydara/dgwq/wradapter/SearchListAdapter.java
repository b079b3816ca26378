/*
 * Shows MenuItem titles as single-line text rows in search_item_view. Rows are recycled through a
 * MenuHolder kept in the view's tag, so each bind only sets the title text.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.MenuItem;

import java.util.List;

public class SearchListAdapter extends BaseAdapter {
	private List<MenuItem> mMenu;
	private LayoutInflater mInflater;
	
	public SearchListAdapter(Context context,List<MenuItem> newlist) {
		this.mMenu = newlist;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mMenu.size();
	}

	public Object getItem(int arg0) {
		// An index past the end returns an empty MenuItem instead of throwing.
		if (arg0 < mMenu.size())
			return mMenu.get(arg0);
		else
			return new MenuItem();
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_item_view, null);

			// 使用静态类来降低每次的获取ListView对象得子对象消耗
			holder = new MenuHolder();

			holder.tv = (TextView) convertView.findViewById(R.id.item_menu);
			convertView.setTag(holder);

		} else {
			holder = (MenuHolder) convertView.getTag();
		}
		// No bounds check, so position must be below getCount().
		holder.tv.setText(mMenu.get(position).getTitle());

		return convertView;
	}

	/**
	 * Indexes mMenu directly and throws when selectedId is out of range.
	 */
	public MenuItem getSelectedItem(int selectedId) {
		return mMenu.get(selectedId);
	}

	public static class MenuHolder {
		TextView tv;
	}	
}
