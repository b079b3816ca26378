/*
 * Binds PointSourceItem entries to rows with a title, a remark, an optional logo and a trailing
 * image. The logo and the trailing image are set as backgrounds from resource IDs on the item, and
 * the trailing image falls back to a default arrow. Views are found once per inflated row and kept
 * in a MenuHolder stored as its tag.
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
import com.sydara.dgwq.util.PointSourceItem;

import java.util.List;

public class LawyerServiceListAdapter extends BaseAdapter {
	private List<PointSourceItem> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private boolean containHtml = false;
	private int index = 1;

	public LawyerServiceListAdapter(Context context, List<PointSourceItem> data) {
		mContext = context;
		mData = data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}
	
	public boolean isContainHtml() {
		return containHtml;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives a new empty PointSourceItem instead of throwing.
		return position < mData.size() ? mData.get(position) : new PointSourceItem();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lawyer_service_item_view, null);
			holder = new MenuHolder();

			holder.llAll = (LinearLayout) convertView.findViewById(R.id.llAll);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.ivNext = (ImageView) convertView.findViewById(R.id.ivNext);

			convertView.setTag(holder);
		} 
		else
			holder = (MenuHolder) convertView.getTag();

		// Every view below is reset on each call, because convertView may still show another item.
		PointSourceItem item = mData.get(position);

		holder.tvTitle.setText(item.getTitle());
		holder.tvContent.setText(item.getRemark());

		// Only a positive ID counts as a logo; 0 or a negative value hides the image view.
		// Visibility is set both ways so a recycled row does not keep an earlier logo.
		int logoID = item.getLogoResourceID();
		if (logoID > 0) {
			holder.ivImage.setVisibility(View.VISIBLE);
			holder.ivImage.setBackgroundResource(item.getLogoResourceID());
		} else 
			holder.ivImage.setVisibility(View.GONE);
		
		// With nextID 0 the default arrow is used. The background is replaced in either branch, so
		// recycled rows never keep an old image.
		int nextID = item.getNextResourceID();
		if (nextID > 0)
			holder.ivNext.setBackgroundResource(nextID);
		else 
			holder.ivNext.setBackgroundResource(R.drawable.pic_arrow);

		index ++;
		return convertView;
	}

	public PointSourceItem getSelectedItem(int selectedId) {
		// Unlike getItem, this has no range check, so a bad index throws.
		return mData.get(selectedId);
	}
	
	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
		ImageView ivImage;
		ImageView ivNext;
		LinearLayout llAll;
	}	
}
