/*
 * Binds icon items to menu rows showing a title, an optional logo and a trailing image, reusing
 * inflated rows through a MenuHolder kept as the view tag. A logo resource id that is not positive
 * hides the logo, and the trailing image falls back to R.drawable.pic_arrow when the item gives
 * none. getItem returns an empty IconItem past the end, while getSelectedItem indexes the list
 * directly.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.IconItem;

import java.util.List;

public class IconListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<IconItem> mData;
	private boolean containHtml = false;
	private int index = 1;
	private Context mContext;

	// 构造
	public IconListAdapter(Context context, List<IconItem> list) {
		mContext = context;
		mData = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}

	public boolean isContainHtml() {
		return containHtml;
	}

	// 多少项
	@Override
	public int getCount() {
		return mData.size();
	}

	// 获取某一项
	@Override
	public Object getItem(int position) {
		// With 4 items, position 4 returns a new empty IconItem rather than throwing.
		if (position >= mData.size()) {
			return new IconItem();
		}
		return mData.get(position);
	}

	// 获取某一项id
	@Override
	public long getItemId(int position) {
		return position;
	}

	// 返回每一项的显示View
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;

		// Views are looked up once when a row is first inflated and read back from the tag
		// afterwards.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.icon_item_view, null);

			holder = new MenuHolder();

			holder.llAll = (LinearLayout) convertView.findViewById(R.id.llAll);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.ivNext = (ImageView) convertView.findViewById(R.id.ivNext);
			convertView.setTag(holder);

		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		IconItem item = mData.get(position);
		holder.tvTitle.setText(item.getTitle());
		int iResLogoId = item.getLogoResourceID();
		// An id of 0 or below hides the logo; the visibility is set in both branches so a recycled
		// row does not show the previous item's logo.
		if (iResLogoId > 0) {
			holder.ivImage.setVisibility(View.VISIBLE);
			holder.ivImage.setBackgroundResource(item.getLogoResourceID());
		} else {
			holder.ivImage.setVisibility(View.GONE);
		}
		int iResNextId = item.getNextResourceID();
		// A positive id uses the item's own trailing image, otherwise the default arrow is set, so
		// every row gets a trailing image.
		if (iResNextId > 0) {
			holder.ivNext.setBackgroundResource(iResNextId);
		} else {
			holder.ivNext.setBackgroundResource(R.drawable.pic_arrow);
		}
		index++;

		return convertView;

	}

	/**
	 * Unlike getItem, an index outside the list throws.
	 */
	public IconItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}

	public static class MenuHolder {
		ImageView ivImage, ivNext;
		TextView tvTitle;
		LinearLayout llAll;
	}
}
