/*
 * Backs a grid of local images in which tapping a thumbnail toggles its selection. Picked paths go
 * into the public insertion-ordered map, and each ImageItem's isSelected flag flips with it, so a
 * recycled cell redraws with the right check mark. Before a new pick is accepted, getSelectTotal
 * counts the caller's existing paths in drr plus new picks outside drr. When that total is already
 * full, the adapter sends message 0 to the handler and leaves the selection unchanged. After every
 * accepted change, the TextCallback receives the map's size.
 */
package com.sydara.dgwq.wradapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.LocalBitmapManager;
import com.sydara.dgwq.util.ImageItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择图片界面（ImageSelect）的图片网格：点一下选中或取消一张图片，选中的路径放在 map 里（按选择的先后）。
 * 已选的（drr，调用方已有的图片）加上新选的达到最多张数时，给 handler 发消息 0；选中数变化时通过
 * TextCallback 通知界面。
 */
public class ImageGridAdapter extends BaseAdapter {
	private TextCallback textcallback = null;
	private List<ImageItem> dataList;
	/** 已选中的图片：图片路径 → 图片路径 */
	public Map<String, String> map = new LinkedHashMap<String, String>();
	private Handler mHandler;
	private int maxSelectCount;
	private List<String> drr;
	private LayoutInflater inflater;
	/**
	 * Size hint passed to LocalBitmapManager for every thumbnail, so every cell asks for 200 by
	 * 200.
	 */
	private final int ImageWidth = 200;
	private final int ImageHeight = 200;

	/**
	 * 选中数变化时回调，count 为当前选中的张数
	 */
	public static interface TextCallback {
		public void onListen(int count);
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler,
			int maxSelectCount, List<String> drr) {
		// Null lists are replaced by empty ones, so getCount, drr.size and drr.indexOf never see
		// null.
		dataList = list == null ? new ArrayList<ImageItem>() : list;
		this.mHandler = mHandler;
		this.maxSelectCount = maxSelectCount;
		this.drr = drr == null ? new ArrayList<String>() : drr;
		inflater = LayoutInflater.from(act);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= dataList.size())
			return new ImageItem();
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		private ImageView iv;
		private ImageView selected;
		private TextView text;
	}

	/**
	 * 已有的图片数加上新选中（不在 drr 里）的图片数
	 */
	private int getSelectTotal() {
		// Example: drr holds A and B and the map holds B and C; the total starts at 2, B is
		// skipped as already counted, and C adds one, giving 3.
		int total = drr.size();
		for (String path : map.values()) {
			if (drr.indexOf(path) < 0)
				total++;
		}
		return total;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;

		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_image_grid, parent, false);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			holder.text = (TextView) convertView.findViewById(R.id.item_image_grid_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ImageItem item = dataList.get(position);

		String file = item.thumbnailPath;
		// A missing or empty thumbnail path falls back to the full image path; selection and the
		// map always use imagePath.
		if (file == null || file.length() < 1)
			file = item.imagePath;
		LocalBitmapManager.INSTANCE.loadBitmap(file, holder.iv, ImageWidth, ImageHeight);

		setSelectedView(holder, item.isSelected);

		// The listener is replaced on every bind, and it captures the final item and holder, so a
		// recycled cell's tap always acts on the item now shown in it.
		holder.iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String path = item.imagePath;
				if (item.isSelected) {
					item.isSelected = false;
					map.remove(path);
				} else {
					// A path already in drr is accepted even when the total is full, because it is
					// counted already. Example: with maxSelectCount 3 and a total of 3, a fourth
					// new path is refused; with a null handler, nothing signals the refusal.
					if (drr.indexOf(path) < 0 && getSelectTotal() >= maxSelectCount) {
						// 已达到最多张数
						if (mHandler != null)
							mHandler.sendEmptyMessage(0);
						return;
					}
					item.isSelected = true;
					map.put(path, path);
				}
				setSelectedView(holder, item.isSelected);
				// Reports the map's size, which counts only paths picked in this grid, not
				// getSelectTotal.
				if (textcallback != null)
					textcallback.onListen(map.size());
			}

		});

		return convertView;
	}

	private void setSelectedView(Holder holder, boolean isSelected) {
		if (isSelected) {
			holder.selected.setImageResource(R.drawable.check_selected);
			holder.text.setVisibility(View.VISIBLE);
		} else {
			holder.selected.setImageResource(R.drawable.check_normal);
			holder.text.setVisibility(View.GONE);
		}
	}
}
