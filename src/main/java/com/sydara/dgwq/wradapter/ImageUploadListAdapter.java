/*
 * Binds a list of image upload entries to rows that show a thumbnail, a colored status label, a
 * progress bar and a delete button. Each row's views are found once and kept in a MenuHolder
 * stored as the row's tag, so getView rebinds every field on each call. Delete clicks go to the
 * ListActionListener with the row position, which is read from the button's tag.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.listener.ListActionListener;
import com.sydara.dgwq.tool.LocalBitmapManager;
import com.sydara.dgwq.util.ImageUploadItem;

import java.io.FileInputStream;
import java.util.List;

public class ImageUploadListAdapter extends BaseAdapter {
	private List<ImageUploadItem> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private ListActionListener mEvent;
	/**
	 * Target size in pixels passed to LocalBitmapManager.loadBitmap for each thumbnail.
	 */
	private final int ImageWidth = 500;
	private final int ImageHeight = 400;
	/**
	 * Read on every getView call, so a change shows only after rows are redrawn.
	 */
	public boolean EanbleDelete = true;

	public ImageUploadListAdapter(Context context, List<ImageUploadItem> data,
			ListActionListener event) {
		mContext = context;
		mData = data;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEvent = event;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives a new empty item instead of throwing.
		return position < mData.size() ? mData.get(position)
				: new ImageUploadItem();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;
		ImageUploadItem item = mData.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.image_upload_item, null);
			holder = new MenuHolder();

			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.btnDelete = (ImageView) convertView
					.findViewById(R.id.btnDelete);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.tvStatus);
			holder.pbUpload = (ProgressBar) convertView
					.findViewById(R.id.pbUpload);

			// The listener is created once per inflated row. Rows are reused for other positions,
			// so it reads the position from the button's tag, which is refreshed on every bind.
			// Nothing is reported when mEvent is null.
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					if (mEvent != null) {
						mEvent.onDelete(pos);
					}
				}
			});

			convertView.setTag(holder);
		} else
			holder = (MenuHolder) convertView.getTag();

		String fileName = item.getZoomFileName();

		// Both tags are set on every bind, because a recycled row would otherwise keep the
		// previous item's file name and position.
		holder.ivImage.setTag(fileName);
		holder.btnDelete.setTag(position);

		LocalBitmapManager.INSTANCE.loadBitmap(fileName, holder.ivImage,
				ImageWidth, ImageHeight);

		int color = mContext.getResources().getColor(R.color.black);
		String status = "";

		// 0: not uploaded, 1: uploaded, 2: uploading, -1: failed
		int s = item.getStatus();
		if (s == 0) {
			status = "未上传";
			color = mContext.getResources().getColor(R.color.black);
		} else if (s == 1) {
			status = "已上传";
			color = mContext.getResources().getColor(R.color.deep_green);
		} else if (s == 2) {
			// For status 2 with progress 40, the label ends in "40%" and is drawn in blue.
			status = "上传中... " + item.getProgress() + "%";
			color = mContext.getResources().getColor(R.color.blue);
			holder.pbUpload.setVisibility(View.VISIBLE);
		} else if (s == -1) {
			status = "上传失败";
			color = mContext.getResources().getColor(R.color.red);
		}

		// Visibility is set both ways because a recycled row may still show the bar from an
		// earlier uploading item. Status values outside the four handled ones leave an empty label
		// in black.
		if (s == 2)
			holder.pbUpload.setVisibility(View.VISIBLE);
		else
			holder.pbUpload.setVisibility(View.GONE);

		holder.tvStatus.setText(status);
		holder.tvStatus.setTextColor(color);

		holder.btnDelete.setVisibility(EanbleDelete ? View.VISIBLE
				: View.GONE);

		return convertView;
	}

	public static class MenuHolder {
		ImageView ivImage;
		ImageView btnDelete;
		TextView tvStatus;
		ProgressBar pbUpload;
	}

	/**
	 * Returns null when the file cannot be opened or decoded; any exception is printed.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public ImageUploadItem getSelectedItem(int selectedId) {
		// Unlike getItem, this has no range check, so an index outside the list throws
		// IndexOutOfBoundsException.
		return mData.get(selectedId);
	}
}
