/*
 * Binds EntrustImageItem entries to image cells, loading each picture through BitmapManager from a
 * signed download address. The address carries the item's pno and entrust pno, a timestamp taken
 * once when the adapter is built, the app's access token, and a sign. ToolSystem.GetSN computes
 * that sign from the same pno, entrust pno and timestamp. BitmapManager also gets a zoomed and a
 * full-size cache file name per attachment, and a 200 by 200 target size.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.util.EntrustImageItem;
import com.sydara.dgwq.util.ToolSystem;

import java.util.List;

public class EntrustImageViewListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<EntrustImageItem> mData;
	private int selectedPosition = -1;
	private boolean shape;
	private ToolSystem tool = new ToolSystem();
	/**
	 * This is captured once, so every cell in this adapter uses the same timestamp in both its
	 * sign and its request.
	 */
	private long t = System.currentTimeMillis();
	private MyApp appState;

	public EntrustImageViewListAdapter(Context context, List<EntrustImageItem> data) {
		mData = data;
		mContext = context;
		inflater = LayoutInflater.from(context);
		appState = ((MyApp)context.getApplicationContext());
	}

	public boolean isShape() {
		return shape;
	}

	public void setShape(boolean shape) {
		this.shape = shape;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives a fresh empty EntrustImageItem instead of an index
		// exception.
		EntrustImageItem o = new EntrustImageItem();
		if (position >= mData.size()) {
			return o;
		}
		o = mData.get(position);
		return o;
	}

	@Override
	public long getItemId(int arg0) {
		// Every position reports id 0.
		return 0;
	}

	/**
	 * The value starts at -1, and getView does not read it.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public class ViewHolder {
		public ImageView image;
		public TextView tvImageTop;
	}
	
	private final int ImageWidth = 200;
	private final int ImageHeight = 200;	
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_image_view, parent,false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			holder.tvImageTop = (TextView) convertView.findViewById(R.id.tvImageTop);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final EntrustImageItem item = mData.get(position);
 
 		String []signParams = {String.valueOf(item.getPno()),String.valueOf(item.getEntrustPNo()),String.valueOf(t)};
		String sign = tool.GetSN(signParams);
		
		String url = "https://api.appserver.example/V1/Download/EntrustImage.ashx?ran="+t+"&pno=" + item.getPno() + "&Entrustpno=" + item.getEntrustPNo() +"&access_token=" + appState.getAccessToken() + "&sign=" + sign;
		// The tag holds the address of the item most recently bound to this view; the same view is
		// then handed to BitmapManager.
		holder.image.setTag(url);
		String ext = item.getExtension();
		// For example, attachment 7 with extension ".png" gives EntrustImage_7_zoom.png and
		// EntrustImage_7.png.
		String imageFile = "EntrustImage_" + item.getAttachmentID()+"_zoom"+ext;
		String imageInitFile = "EntrustImage_" + item.getAttachmentID()+ext;
		BitmapManager.INSTANCE.loadBitmap(url, imageFile, imageInitFile,holder.image,ImageWidth,ImageHeight);
		return convertView;
	}
}
