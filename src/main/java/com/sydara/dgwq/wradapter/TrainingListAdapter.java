/*
 * Binds a list of DataItem records to recycled list rows showing title, summary, creation time, a
 * comment count and a thumbnail. getView inflates the row layout only when no view is recycled,
 * caches its child views in a MenuHolder stored as the row's tag, then fills the text (plain or
 * parsed as HTML), toggles the comment widgets and passes the thumbnail to the shared
 * BitmapManager under a URL built from the item id. DownloadImage and the handler form a second
 * image path: the thread saves an image to app-private storage and posts an ImageInfo, and the
 * handler shows it only if imageViews still maps that ImageView to the same URL.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.tool.NetworkTool;
import com.sydara.dgwq.util.DataItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TrainingListAdapter extends BaseAdapter {
	/**
	 * Message codes the download thread posts to the handler; only the success code is acted on
	 * there.
	 */
	private final int MSG_ImageDownloadSucc = 8;
	private final int MSG_ImageDownloadFail = 9;
	private LayoutInflater mInflater;
	private Context mContext;
	private List<DataItem> mData;
	/**
	 * Chooses between setting title and summary as plain text or as HTML parsed with
	 * Html.fromHtml.
	 */
	private boolean containHtml = false;
	/**
	 * Read only when a row is inflated, so changing it affects new rows while recycled rows keep
	 * their old time visibility.
	 */
	private boolean showTime = true;
	/**
	 * Target thumbnail size passed to every loadBitmap call, 210 by 150.
	 */
	private final int ImageWidth = 210;
	private final int ImageHeight = 150;
	/**
	 * Created lazily on the first item without an image and reused for all later ones.
	 */
	private Bitmap bmpEmpty;
	/**
	 * Maps each ImageView to the URL it should show; weak keys let a view be collected once its
	 * row is gone, and the synchronized wrapper allows access from more than one thread.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());				
	public TrainingListAdapter(Context context, List<DataItem> data) {
		mContext = context;
		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// The placeholder is set on the shared BitmapManager instance, so it is not limited to
		// this adapter's rows.
		Drawable draw = mContext.getResources().getDrawable(R.drawable.pic_loading);
		Bitmap bmpLoading = BitmapTool.drawableToBitmap(draw);	
		BitmapManager.INSTANCE.setPlaceholder(bmpLoading);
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
		// A position past the end yields a blank DataItem instead of throwing.
		return position >= mData.size() ? new DataItem() : mData
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;
        if (convertView == null) {
		            convertView = mInflater.inflate(R.layout.training_item_view, null);
		            holder = new MenuHolder();
		            holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
		            holder.tvContent = (TextView) convertView.findViewById(R.id.content);
		            holder.tvTime = (TextView) convertView.findViewById(R.id.time);
		            holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
		            // Visibility is fixed at inflation time; the recycled branch below does not
		            // reapply it.
		            holder.tvTime.setVisibility(showTime ? View.VISIBLE
							: View.GONE);
		            
		            holder.tvCommentCount = (TextView) convertView
							.findViewById(R.id.comment);
		            
		            holder.iv_comment = (ImageView) convertView.findViewById(R.id.iv_comment);
		            convertView.setTag(holder);
                } else {
		            holder = (MenuHolder) convertView.getTag();
                }
        
                // Unlike getItem, this indexes the list directly, so position must be below the
                // list size.
                DataItem item = mData.get(position);
                
                
        if(!isContainHtml() ){
	                holder.tvTitle.setText(item.getTitle());                
	                holder.tvContent.setText(item.getSummary()); 
        }
        else{
	                holder.tvTitle.setText(Html.fromHtml(item.getTitle()));                
	                holder.tvContent.setText(Html.fromHtml(item.getSummary())); 
        }      
        holder.tvTime.setText(item.getCreateDate());	
                
        // The item id makes this URL unique per item; it serves as the cache key and as the
        // ImageView tag.
        String url = "http://api.sample-host.example/V1/download/SmallImage.aspx?imgid=" + item.getId(); 
        String imageFile = item.getSmallImage();
        // With no small image name, the no-picture bitmap is put in the cache under this item's
        // URL before loadBitmap runs for the same URL.
        if (imageFile.length() <= 0){
	       	if (bmpEmpty == null) {	       		
				Drawable draw = mContext.getResources().getDrawable(R.drawable.pic_none);
				bmpEmpty = BitmapTool.drawableToBitmap(draw);			
			}
        	BitmapManager.INSTANCE.addImageCache(url, bmpEmpty);	        			
        }
        
        // Both branches set visibility because a recycled row may still show the previous item's
        // comment widgets.
        if (item.getCommentCount() > 0) {
	           		holder.iv_comment.setVisibility(View.VISIBLE);
					holder.tvCommentCount.setVisibility(View.VISIBLE);
					holder.tvCommentCount.setText(item.getCommentCount() + "跟帖");
				} else {
					holder.iv_comment.setVisibility(View.GONE);
					holder.tvCommentCount.setVisibility(View.GONE);
				}
        
		   	   // Tagging the view with its URL lets a loader tell whether the view has since been
		   	   // rebound to another item.
		   	   holder.ivImage.setTag(url);
		   	   	       	   
		       BitmapManager.INSTANCE.loadBitmap(url, imageFile, null, holder.ivImage, ImageWidth, ImageHeight);
			    
        return convertView;
	}
	/**
	 * No bounds guard here, unlike getItem.
	 */
	public DataItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}
	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}
	
	public static class MenuHolder {
		
        TextView tvTitle;
        TextView tvContent;
        TextView tvTime;
        TextView tvCommentCount;
        ImageView ivImage;
        ImageView iv_comment;
	}
	
	/**
	 * Carries what the handler needs after a download: the row view, the saved file name, the
	 * target ImageView and the URL it was meant for.
	 */
	private class ImageInfo {
		private View view;
		private String fileName;
		private ImageView image;
		private String url = "";
		public ImageView getImage() {
			return image;
		}
		public void setImage(ImageView image) {
			this.image = image;
		}
		public String getFileName() {
			return fileName;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		public View getView() {
			return view;
		}
		public void setView(View view) {
			this.view = view;
		}
		
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		
	}
	/**
	 * Internal files directory of this package; the handler joins it with the file name the
	 * download thread passed to openFileOutput.
	 */
	private String getFilePath() {
		String path = "/data/data/" + mContext.getPackageName() + "/files/";	
		return path;
	}
	/**
	 * Decodes a bitmap from a file path; a missing file returns null, which the handler then sets
	 * as the image.
	 */
	public static Bitmap getLoacalBitmap(String url) {
        try {
             FileInputStream fis = new FileInputStream(url);
             return BitmapFactory.decodeStream(fis);  // 把流转化为Bitmap图片        

           } catch (FileNotFoundException e) {
             e.printStackTrace();
             return null;
           }
    }
	/**
	 * Downloads one URL on its own thread; on HTTP 200 it streams the body into a private file
	 * named by the ImageInfo and posts success with that ImageInfo, otherwise posts an empty
	 * failure message.
	 */
	private class DownloadImage extends Thread {
		private String url;
		private String file;		
		private ImageInfo imageInfo;

		public DownloadImage(String searchUrl,ImageInfo ii) {
			file = ii.getFileName();
			url = searchUrl;
			imageInfo = ii;
		}

		@Override
		public void run() {
			HttpURLConnection httpConn = null;
			try {
				httpConn = NetworkTool.openUrl(url);
				int respondCode = NetworkTool.connect(httpConn);
				// The length is read before the response code is checked and is passed to
				// download2File.
				int dataLength = NetworkTool.getDataLength(httpConn);
				if (respondCode == HttpURLConnection.HTTP_OK) {					
					FileOutputStream fos = null;
					try {
						fos = mContext.openFileOutput(file, Context.MODE_PRIVATE);
					} catch (FileNotFoundException e) {
						Log.v("down_Exception", "00");
						e.printStackTrace();
					}
					boolean downloadResult = NetworkTool
							.download2File(httpConn, fos, dataLength);
					
					if (downloadResult) {
						Message msg = new Message();
						msg.what = MSG_ImageDownloadSucc;
						msg.obj = imageInfo;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(MSG_ImageDownloadFail);
					}
				} else {
					handler.sendEmptyMessage(MSG_ImageDownloadFail);
				}
			} catch (Exception eee) {
				// Exceptions end the thread without posting any message; the finally block still
				// disconnects.
				eee.getMessage();
			} finally {
				NetworkTool.disconnect(httpConn);
			}
		}
	}
	/**
	 * Runs on the looper of the thread that created the adapter, so view updates from downloads
	 * happen there rather than on the download thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {					
			case MSG_ImageDownloadSucc:
				ImageInfo imageInfo = (ImageInfo) msg.obj;
				// Looks up the URL currently expected for the ImageView that started this
				// download.
				String tag = imageViews.get(imageInfo.image);
				// the view has been reused for another url
				if (tag == null || !tag.equals(imageInfo.getUrl())){
					return;
				}
					
				// Rebuilds the full path the download thread wrote to, and the row's holder is
				// read from the saved view's tag.
				String fileName = getFilePath() + imageInfo.getFileName();
				File f = new File(fileName);
				if (f.exists()) {
					MenuHolder holder = (MenuHolder) imageInfo.getView()
							.getTag();					
					ImageView iv = holder.ivImage;
					if (iv != null) {
						Bitmap bitmap = getLoacalBitmap(fileName);
						iv.setImageBitmap(bitmap);
					}
				}
				break;
			}

			super.handleMessage(msg);
		}
	};
}
