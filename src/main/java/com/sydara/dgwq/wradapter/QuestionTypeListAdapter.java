/*
 * Lists question types, each with a title, a remark, an icon and a select control. Tapping the
 * select control reports the row's type id, type name and logo name to the
 * QuestionTypeSelectListener given at construction. The icon is drawn from the item's resource id,
 * and the logo name is stored as the ImageView's tag. Rows are recycled through a MenuHolder kept
 * in the view's tag.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.QuestionTypeItem;
import com.sydara.dgwq.util.QuestionTypeSelectListener;

import java.util.List;

public class QuestionTypeListAdapter extends BaseAdapter {
	private List<QuestionTypeItem> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private QuestionTypeSelectListener mListener;
	private boolean containHtml = false;
	
	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}

	public boolean isContainHtml() {
		return containHtml;
	}

	/**
	 * The listener may be null; clicks then do nothing.
	 */
	public QuestionTypeListAdapter(Context context,List<QuestionTypeItem> newlist,QuestionTypeSelectListener listener) {
		
		mListener = listener;
		mContext = context;
		
		this.mData = newlist;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int arg0) {
		// An index past the end returns an empty QuestionTypeItem.
		if (arg0 < mData.size())
			return mData.get(arg0);
		else
			return new QuestionTypeItem();
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int selectIndex, View convertView, ViewGroup parent) {
		MenuHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.question_type_item_view, null);
			// 使用静态类来降低每次的获取ListView对象得子对象消耗
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.tvSelect = (TextView) convertView.findViewById(R.id.select);
			holder.index = selectIndex;
			
			
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}
		
		// A fresh listener is attached on every bind so that a recycled row reports the position
		// it now shows, captured as the final selectIndex.
		holder.tvSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is checked again at click time, since the list may have shrunk after
				// the row was bound.
				if (selectIndex >= 0 && selectIndex < mData.size()) {
					QuestionTypeItem selectItem = mData.get(selectIndex);
					if(mListener != null){
						mListener.onSelect(selectItem.getTypeID(), selectItem.getTypeName(),selectItem.getLogoName());
					}
				}
			}
		});
		// Reads mData with no bounds check, so selectIndex must be below getCount().
		QuestionTypeItem currentItem = mData.get(selectIndex);
		holder.tvContent.setText(currentItem.getRemark());
		
		holder.tvTitle.setText(currentItem.getTypeName() );
		
		// The logo name is kept as a tag, while the drawn image comes from the separate resource
		// id.
		holder.ivImage.setTag(currentItem.getLogoName());
		holder.ivImage.setBackgroundResource(currentItem.getResourceID());
		
		return convertView;
	}

	public QuestionTypeItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}

	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
		ImageView ivImage;
		int index = -1;
		TextView tvSelect;
	}	
}
