/*
 * Binds QuestionImageItem entries to single-image rows from question_image_item_view and loads
 * each picture through BitmapManager. For each item it builds a signed download URL from the
 * item's numbers, a timestamp fixed when the adapter was created and the application's access
 * token. It also derives two local file names from the attachment id. The URL is stored as the
 * ImageView tag and passed to loadBitmap with both file names and a 500x400 target.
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

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.util.QuestionImageItem;
import com.sydara.dgwq.util.ToolSystem;

import java.io.FileInputStream;
import java.util.List;

public class QuestionImageListAdapter extends BaseAdapter
{
	
	private List<QuestionImageItem> mData;  
    private LayoutInflater mInflater;  
    private MyApp appState;
    private ToolSystem tool = new ToolSystem();
    /**
     * Captured once, so every URL this adapter builds carries the same ran value, and an item's
     * URL stays the same across rebinds while the token is unchanged.
     */
    private long t = System.currentTimeMillis();
    private final int ImageWidth = 500;
	private final int ImageHeight = 400;
    private Context mContext;
    public boolean EanbleDelete = true;

    public QuestionImageListAdapter(Context context, List<QuestionImageItem> data)
    {
    	mContext = context;
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The application object must be a MyApp, or this cast throws ClassCastException.
        appState = (MyApp)context.getApplicationContext();
    }

	@Override
	public int getCount() {
		return mData.size();
	}  

	@Override
	public Object getItem(int position)
	{   
		QuestionImageItem itemDetail;           
        // A position at or past the end yields a new empty QuestionImageItem instead of throwing;
        // a negative position still throws.
        if (position >= mData.size()) 
        {  
        	itemDetail = new QuestionImageItem();
        	return itemDetail;
        } else {  
        	itemDetail = mData.get(position);
            return itemDetail;  
        }  
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override  
	public View getView(int position, View convertView, ViewGroup parent)
	{  
		QuestionImageItem item = mData.get(position);
		MenuHolder holder;  
		if (convertView == null)
		{  
			convertView = mInflater.inflate(R.layout.question_image_item_view, null);  
			holder = new MenuHolder();
			holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);
			
			convertView.setTag(holder);
		}
		else
			holder = (MenuHolder)convertView.getTag(); 
		
		
		// The signature input is pno, questionpno and t in that order, the same values sent in the
		// query string.
		String[] as = {String.valueOf(item.getPno()), String.valueOf(item.getQuestionPNo()), String.valueOf(t)};
		String sign = tool.GetSN(as);//签名
		// The access token is read on every bind, so a new token produces a new URL for the same
		// item.
		String url = "https://api.service.example/V1/Download/QuestionImage.ashx?ran=" + t  + "&pno=" + item.getPno()
		+ "&questionpno=" + item.getQuestionPNo() + "&access_token=" + appState.getAccessToken() + "&sign=" + sign;
		holder.ivImage.setTag(url);
		
		String ext = item.getExtension();
		// For attachment 7 with extension ".jpg", these names are "QuestionImage_7_zoom.jpg" and
		// "QuestionImage_7.jpg"; no dot is added, so ext must include it.
		String imageFile = "QuestionImage_" + item.getAttachmentID() + "_zoom" + ext;
		String imageInitFile = "QuestionImage_" + item.getAttachmentID() + ext;
        BitmapManager.INSTANCE.loadBitmap(url, imageFile, imageInitFile, holder.ivImage, ImageWidth, ImageHeight); 

	    return convertView;  
	}
	/**
	 * Catches any exception, including a missing file, and returns null.
	 */
	public static Bitmap getLoacalBitmap(String url) {  
        try {  
             FileInputStream fis = new FileInputStream(url);  
             Bitmap image =  BitmapFactory.decodeStream(fis); 
             return image;
        } catch (Exception e) 
        {  
            e.printStackTrace();  
            return null;  
        } 
    } 
	
	static public class MenuHolder {  
		ImageView ivImage; 
	} 
	/**
	 * Indexes the list directly, so an out-of-range id throws.
	 */
	public QuestionImageItem getSelectedItem(int selectedId){
		return mData.get(selectedId);
	}  

}
