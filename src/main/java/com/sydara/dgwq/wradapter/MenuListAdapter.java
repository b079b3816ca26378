/*
 * Binds MenuItem entries to rows that each show one title, with the TextView found once per
 * inflated row and kept in a MenuHolder stored as the row's tag.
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

public class MenuListAdapter extends BaseAdapter {
	private List<MenuItem> mMenu;
	private LayoutInflater mInflater;

	static public class MenuHolder {
		TextView tv;
	}

	public MenuListAdapter(Context context, List<MenuItem> menu) {
		mMenu = menu;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mMenu.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives a new empty MenuItem instead of throwing.
		return position < mMenu.size() ? mMenu.get(position) : new MenuItem();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_item_view, null);
			holder = new MenuHolder();

			holder.tv = (TextView) convertView.findViewById(R.id.item_menu);
			convertView.setTag(holder);
		} else
			holder = (MenuHolder) convertView.getTag();

		// Set on every call because a reused row still holds the title of the item it showed
		// before.
		holder.tv.setText(mMenu.get(position).getTitle());
		return convertView;
	}

	public MenuItem getSelectedItem(int selectedId) {
		// Unlike getItem, this has no range check, so an index outside the list throws
		// IndexOutOfBoundsException.
		return mMenu.get(selectedId);
	}
}
