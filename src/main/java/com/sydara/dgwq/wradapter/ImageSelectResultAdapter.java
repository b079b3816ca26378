/*
 * Shows picked images as grid cells, each with a thumbnail and an overlay for its upload status.
 * getCount and getView add a trailing "add picture" cell at position data.size() whenever showAdd
 * allows it, so callers must treat that position differently from a real item. Both setters change
 * only future counts and binds; a refresh is up to the caller.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.ImageUploadItem;

import java.util.List;

/**
 * 已选图片的九宫格（每行 4 张）：显示每张图的缩略图和上传状态（上传中的百分比、已上传、上传失败）。
 * 不是只看模式且未满 maxCount 张时，最后多一格“添加图片”，位置为 data.size()，由调用方打开选图。
 */
public class ImageSelectResultAdapter extends BaseAdapter {
	private List<ImageUploadItem> mData;
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Defaults to 8 until setMaxCount changes it.
	 */
	private int maxCount = 8;
	private boolean onlyView = false;

	public ImageSelectResultAdapter(Context context, List<ImageUploadItem> data) {
		mContext = context;
		mData = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 最多可选的图片数；达到后不再显示“添加图片”格
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * 只看模式：不显示“添加图片”格
	 */
	public void setOnlyView(boolean onlyView) {
		this.onlyView = onlyView;
	}

	private boolean showAdd() {
		// Example: with 7 items and a maximum of 8, getCount is 8 and position 7 is the add cell;
		// with 8 items, getCount is 8 and there is no add cell.
		return !onlyView && mData.size() < maxCount;
	}

	@Override
	public int getCount() {
		return showAdd() ? mData.size() + 1 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// The add cell's position, or any later one, returns a new empty ImageUploadItem instead
		// of throwing.
		if (position >= mData.size())
			return new ImageUploadItem();
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		public ImageView image;
		public TextView tvPercent;
		public ImageView ivStatus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			holder.tvPercent = (TextView) convertView.findViewById(R.id.tvPercent);
			holder.ivStatus = (ImageView) convertView.findViewById(R.id.ivStatus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both overlays are hidden first because a recycled view keeps its last state; the add
		// cell and items with status 0 leave them hidden.
		holder.tvPercent.setVisibility(View.GONE);
		holder.ivStatus.setVisibility(View.GONE);

		// Only the add cell can reach this branch, since getCount never exceeds mData.size() + 1.
		if (position >= mData.size()) {
			// 添加图片
			holder.image.setImageResource(R.drawable.icon_addpic_unfocused);
			return convertView;
		}

		ImageUploadItem item = mData.get(position);
		Bitmap bmp = item.getBmp();
		if (bmp != null)
			holder.image.setImageBitmap(bmp);
		else
			holder.image.setImageResource(R.drawable.pic_none);

		// 0: 未上传, 1: 已上传, 2: 上传中, -1: 上传失败
		int s = item.getStatus();
		// Status 2 with a progress of 0 or less shows the plain "uploading" text instead of "0%";
		// any status other than 2, 1 and -1 shows no overlay.
		if (s == 2) {
			int progress = item.getProgress();
			holder.tvPercent.setText(progress > 0 ? progress + "%" : "上传中");
			holder.tvPercent.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.tvPercent.setVisibility(View.VISIBLE);
		} else if (s == 1) {
			holder.ivStatus.setImageResource(R.drawable.check_selected);
			holder.ivStatus.setVisibility(View.VISIBLE);
		} else if (s == -1) {
			holder.tvPercent.setText("上传失败");
			holder.tvPercent.setTextColor(mContext.getResources().getColor(R.color.red));
			holder.tvPercent.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
