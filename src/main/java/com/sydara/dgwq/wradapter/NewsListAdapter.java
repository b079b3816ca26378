/*
 * Binds DataItem news entries to rows from news_item_view, showing a title and summary (as plain
 * text or parsed HTML), a creation time, a comment count and a thumbnail. Thumbnails go through
 * the shared BitmapManager, keyed by a download URL built from the item id. The constructor
 * installs a loading placeholder there, and items without a small image get a "none" bitmap cached
 * under their URL. A second path is defined in the class: a DownloadImage thread saves an image
 * into private app files and posts an ImageInfo to the handler, which shows it only if that
 * ImageView is still mapped to the same URL in imageViews.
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

public class NewsListAdapter extends BaseAdapter
{
	private List<DataItem> mData;  
	private LayoutInflater mInflater;   
	private boolean containHtml = false;
	private Bitmap bmpEmpty;
	private boolean showTime = true;
	private boolean showNewTip = false;
	/**
	 * Codes sent from DownloadImage to handler; only the success code has a case, and a failure
	 * message falls through to default handling.
	 */
	private final int MSG_ImageDownloadSucc = 8;
	private final int MSG_ImageDownloadFail = 9;
	/**
	 * Target size in pixels passed to BitmapManager.loadBitmap for each thumbnail.
	 */
	private final int ImageWidth = 210;
	private final int ImageHeight = 150;

	// ImageView 与其当前应显示图片的 url
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView,String>());
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the adapter, so
	 * results posted by download threads are applied on that thread.
	 */
	Handler handler=new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ImageDownloadSucc:
				ImageInfo imageInfo = (ImageInfo)msg.obj;
				// 该 ImageView 当前对应的 url
				String tag = imageViews.get(imageInfo.getImage());
				// Drops stale results: if the ImageView was never registered or has since been
				// rebound to another URL, the downloaded file is not shown.
				if(tag==null||!tag.equals(imageInfo.getUrl()))
				{
					return;
				}
				else {
					String file = getFilePath() + imageInfo.getFileName();
					File f = new File(file);
					// The image is shown only if the downloaded file is actually present; the
					// holder is taken from the row view carried in ImageInfo.
					if(f.exists()) //如果文件存在
					{
						//得到ListView每条Item的显示图片对象
						MenuHolder holder =  (MenuHolder)imageInfo.getView().getTag();
						//得到每条Item的显示图片对象
						ImageView iv = holder.ivImage;
						if(iv!=null){
							Bitmap bitmap = getLoacalBitmap(file);  
							iv.setImageBitmap(bitmap);  
						}
					}
				}
				break;
			}
			super.handleMessage(msg);
		}	
	};
	private Context mContext;
	
	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}
	public boolean isContainHtml() {
		return containHtml;
	}
	
	public NewsListAdapter(Context context, List<DataItem> data)
	{  
		mContext=context;
		mData = data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// The placeholder is set on the shared BitmapManager.INSTANCE every time an adapter is
		// built, not per adapter.
		Drawable draw = mContext.getResources().getDrawable(R.drawable.pic_loading); 
		Bitmap bmpLoading = BitmapTool.drawableToBitmap(draw);
		BitmapManager.INSTANCE.setPlaceholder(bmpLoading);
	}  

	public int getCount()
	{
		return mData.size();
	}  

	public Object getItem(int position) { 
		DataItem itemDetail;           
		if (position >= mData.size()) {  
			itemDetail = new DataItem();
			return itemDetail;
		} else {  
			itemDetail = mData.get(position);
			return itemDetail;  
		}  
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{  
		MenuHolder holder;  
		if (convertView == null)
		{  
			convertView = mInflater.inflate(R.layout.news_item_view, null);  
			holder = new MenuHolder();  
			holder.tvTitle = (TextView)convertView.findViewById(R.id.title);  
			holder.tvContent = (TextView)convertView.findViewById(R.id.content);  
			holder.tvTime = (TextView)convertView.findViewById(R.id.time);
			holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);
			// Visibility follows showTime only when a row is first inflated; changing showTime
			// later leaves rows that already exist as they were.
			holder.tvTime.setVisibility(showTime? View.VISIBLE : View.GONE); 
			holder.tvCommentCount = (TextView)convertView.findViewById(R.id.comment); 
			holder.iv_comment = (ImageView)convertView.findViewById(R.id.iv_comment); 
			convertView.setTag(holder);  
		}
		else
		{  
			holder = (MenuHolder)convertView.getTag();  
		}    
		DataItem item = mData.get(position);
		
		
		// containHtml chooses between plain text and Html.fromHtml parsing for both title and
		// summary.
		if (!isContainHtml())
		{
			holder.tvTitle.setText(item.getTitle());  
			holder.tvContent.setText(item.getSummary());  
		}
		else
		{
			holder.tvTitle.setText(Html.fromHtml(item.getTitle()));  
			holder.tvContent.setText(Html.fromHtml(item.getSummary()));  
		}
		
		holder.tvTime.setText(item.getCreateDate());
		
		
		// This URL serves as the BitmapManager cache key and as the ImageView tag.
		String url = "http://api.service.example/V1/download/SmallImage.aspx?imgid=" + item.getId();
        String imageFile = item.getSmallImage();
        // With no small image, the pic_none bitmap is cached under this URL before loadBitmap
        // runs, so loadBitmap has an image for this key; the bitmap is built once and reused.
        if (imageFile.length() <= 0)
        {
        	if (bmpEmpty == null)
    		{
    			Drawable draw = mContext.getResources().getDrawable(R.drawable.pic_none);
    			bmpEmpty = BitmapTool.drawableToBitmap(draw);
    		}
	        BitmapManager.INSTANCE.addImageCache(url, bmpEmpty);
        }
         
        
        // Count and icon are shown or hidden together; for example, a count of 3 shows "3跟帖", and
        // 0 hides both.
        if (item.getCommentCount() > 0)
        {
        	holder.iv_comment.setVisibility(View.VISIBLE);
        	holder.tvCommentCount.setVisibility(View.VISIBLE);
        	holder.tvCommentCount.setText(item.getCommentCount() + "跟帖");
        }
        else
        {
        	holder.iv_comment.setVisibility(View.GONE);
        	holder.tvCommentCount.setVisibility(View.GONE);
        }
        // The tag is set before loadBitmap, so the ImageView already carries its current URL when
        // the load starts.
        holder.ivImage.setTag(url);
        BitmapManager.INSTANCE.loadBitmap(url, imageFile, null, holder.ivImage, ImageWidth, ImageHeight); 
        
	    return convertView;  
	}
	
	

	static public class MenuHolder {  
		TextView tvTitle;     
		TextView tvContent;
		TextView tvTime;  
		ImageView ivImage;
		TextView tvCommentCount;
		ImageView iv_comment; 
	} 
	public DataItem getSelectedItem(int selectedId){
		return mData.get(selectedId);
	}  

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	} 
	
	/**
	 * Builds the private files path from the package name; the handler appends ImageInfo's file
	 * name to it.
	 */
	private String getFilePath(){
		return "/data/data/" + mContext.getPackageName() + "/files/";
	}
	
	/**
	 * Returns null when the file is missing; decodeStream can also return null for data it cannot
	 * decode, and setImageBitmap then clears the image.
	 */
	public static Bitmap getLoacalBitmap(String url) {  
        try {  
             FileInputStream fis = new FileInputStream(url);  
             return BitmapFactory.decodeStream(fis); 
              
        } catch (FileNotFoundException e) 
        {  
            e.printStackTrace();  
            return null;  
        } 
    } 
	
	/**
	 * Carries one download's target ImageView, saved file name, row view and URL from the
	 * DownloadImage thread to the handler.
	 */
	private class ImageInfo{
		private ImageView image;//来自那个ImageView
		private String fileName;//下载图片的文件名
		private View view;//要显示的view
		private String url = "";//此ImageInfo的url
		
		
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
	 * Downloads one URL on its own thread into the app-private file named in its ImageInfo, then
	 * reports the outcome to handler.
	 */
	private class DownloadImage extends Thread
	{
		private String file;
		private String url;//此下载线程对应的url
		private ImageInfo imageInfo;
		
		public DownloadImage(String url, ImageInfo imageInfo) {
			this.file=imageInfo.getFileName();//获取imageInfo里面的文件名
			this.url = url;
			this.imageInfo = imageInfo;
		}
		
	    @Override
		public void run() {
	    	HttpURLConnection httpConn = null; 
			try 
			{
				httpConn = NetworkTool.openUrl(url);
				int respondCode = NetworkTool.connect(httpConn);   //得到连接上线之后返回的码
				int dataLength = NetworkTool.getDataLength(httpConn);  //得到数据在服务器上的长度
				// Only HTTP 200 writes the file; any other code, or a failed copy, sends the
				// failure code with no ImageInfo.
				if(respondCode == HttpURLConnection.HTTP_OK){  
					FileOutputStream fos = null;
					try {
						// MODE_PRIVATE replaces any earlier file with the same name.
						fos = mContext.openFileOutput(file, Context.MODE_PRIVATE);
					} catch (FileNotFoundException e) {
						Log.v("down_Exception", "00");
						e.printStackTrace();
					}
					boolean downloadResult = NetworkTool.download2File(httpConn, fos, dataLength); 
					if (downloadResult)
					{
			        	Message msg = new Message();
						msg.what = MSG_ImageDownloadSucc;
						msg.obj = imageInfo;
						handler.sendMessage(msg);
					}
					else
						handler.sendEmptyMessage(MSG_ImageDownloadFail);
				}
				else
				{
					handler.sendEmptyMessage(MSG_ImageDownloadFail);
				}
			}
			catch(Exception eee)
			{
				eee.getMessage();
				return;
			}
			finally
			{				
				// Runs on every path, including the return from the catch block.
				NetworkTool.disconnect(httpConn);   //释放资源
			}
		}
	}

    
	public boolean isShowNewTip() {
		return showNewTip;
	}
	public void setShowNewTip(boolean showNewTip) {
		this.showNewTip = showNewTip;
	}
}
