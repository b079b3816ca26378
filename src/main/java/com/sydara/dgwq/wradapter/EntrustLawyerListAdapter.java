/*
 * Binds a list of entrust items to chat-style rows showing a lawyer's name, status, accept time,
 * address, comment count, a new marker, an avatar and plan content. Each inflated row caches its
 * child views in a MenuHolder stored as the view tag, so getView resets every field in both
 * branches of each condition to keep recycled rows from showing an older item. Plan content passes
 * through PublicSystem.addMobileTag and Html.fromHtml, then its URL spans are rebuilt as
 * MyURLSpan, which opens the dialer and, throttled by mLastCall, records the call on an
 * AddCallThread through EntrustSystem. Taps on the address, content, message and lawyer areas open
 * map, detail and lawyer screens, so the context must be an Activity, and openDetail further needs
 * it to be EntrustDetail.
 */
package com.sydara.dgwq.wradapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.AddressMap;
import com.sydara.dgwq.activitys.EntrustDetail;
import com.sydara.dgwq.activitys.EntrustLawyerDetail;
import com.sydara.dgwq.activitys.LawyerDetail;
import com.sydara.dgwq.controls.TextViewInList;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.util.EntrustItem;
import com.sydara.dgwq.util.EntrustSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;

import java.util.List;

public class EntrustLawyerListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<EntrustItem> mData;
	private Bitmap bmpEmpty;
	/**
	 * Time in milliseconds of the last recorded call, shared by every span this adapter creates;
	 * starting at 0 means the first dial click always records.
	 */
	private long mLastCall = 0;
	private Context mContext;
	/**
	 * Width and height handed to BitmapManager.loadBitmap for the lawyer avatar.
	 */
	private final int ImageWidth=80;
	private final int ImageHeight=100;
	private EntrustSystem manEntrust;
	private MyApp appState;
	/**
	 * Request code openDetail passes to startActivityForResult when opening the entrust-lawyer
	 * detail screen.
	 */
	private final int RC_View = 1;
	
	/**
	 * Carries the three values a call record needs and sends them from its own thread, so the span
	 * click that starts it returns at once.
	 */
	private class AddCallThread extends Thread{
		private int pno;
		private int userPNo;
		private String callNumber;
		
		public AddCallThread(int pno,int userPNo,String callNumber) {
			this.pno=pno;
			this.userPNo=userPNo;
			this.callNumber=callNumber;
		}
		
		@Override
		public void run() {
			// addEntrustCall takes the entrust-lawyer number, then the dialed number, then the
			// current user's number, which is a different order from this constructor's.
			ResultData result=manEntrust.addEntrustCall(pno, this.callNumber, this.userPNo);
			result.isSucc();
		}
	}
	
	// 构造
	public EntrustLawyerListAdapter(Context context, List<EntrustItem> list) {
		// The application object must be a MyApp; its getPNo supplies the caller's number when
		// MyURLSpan records a call.
		appState=(MyApp)context.getApplicationContext();		
		manEntrust=new EntrustSystem();

		mContext=context;
		mData = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	// 多少项
	@Override
	public int getCount() {
		return mData.size();
	}

	// 获取某一项
	@Override
	public Object getItem(int position) {
		// Positions at or past the end give a new empty EntrustItem instead of throwing; with 3
		// items, position 3 returns an empty item, while a negative position still reaches
		// List.get.
		if(position>=mData.size())
		{
			return new EntrustItem();
		}
		return mData.get(position);
	}

	// 获取某一项id
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes whenever the list is reordered or items are
		// inserted before it.
		return position;
	}

	// 返回每一项的显示View
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;

		// First use of a row: inflate it and look up each child once, so later binds of a recycled
		// row skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.entrust_lawyer_item_chat_view, null);

			holder = new MenuHolder();

			holder.tvLawyer = (TextView) convertView.findViewById(R.id.tvLawyer);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.tvStatus);
			holder.tvAcceptTime = (TextView) convertView
					.findViewById(R.id.tvAcceptTime);
			holder.tvPlanContent = (TextViewInList) convertView.findViewById(R.id.tvPlanContent);
			holder.tvAddress = (TextView) convertView
					.findViewById(R.id.tvAddress);
			holder.ivAddress = (ImageView) convertView
					.findViewById(R.id.ivAddress);
			
			holder.llContent=(LinearLayout) convertView.findViewById(R.id.llContent);
			holder.llLawyer=(LinearLayout) convertView.findViewById(R.id.llLawyer);
			holder.ivLawyer=(ImageView) convertView.findViewById(R.id.ivLawyer);
			holder.ivMessage=(ImageView) convertView.findViewById(R.id.ivMessage);
			holder.tvComment = (TextView) convertView.findViewById(R.id.comment);
			holder.iv_comment = (ImageView) convertView.findViewById(R.id.iv_comment);
			holder.iv_new = (ImageView) convertView.findViewById(R.id.iv_new);
			convertView.setTag(holder);

		} else {
			holder = (MenuHolder) convertView.getTag();
		}
		// Declared final so the click listeners below capture this row's item; each bind installs
		// new listeners, so a recycled row never acts on the item it showed before.
		final EntrustItem item = mData.get(position);

		String strLawyerName = item.getLawyerName();
		String strStatus = item.getEntrustLawyerStatusName();
		String strAcceptTime = item.getCustomAcceptTime();
		String strPlanContent = item.getPlanContent();
		String strAddress = item.getAddress();

		holder.tvLawyer.setText(strLawyerName);
		holder.tvStatus.setText(strStatus);
		holder.tvAcceptTime.setText(strAcceptTime);
		holder.tvAddress.setText(strAddress);
		// A count of 3 shows "3跟帖"; at 0 both the icon and text are hidden so a reused row does
		// not keep an earlier count.
		if(item.getCommentCount()>0)
		{
			holder.iv_comment.setVisibility(View.VISIBLE);
			holder.tvComment.setVisibility(View.VISIBLE);
			holder.tvComment.setText(item.getCommentCount()+"跟帖");
		}
		else
		{
			holder.tvComment.setVisibility(View.GONE);
			holder.iv_comment.setVisibility(View.GONE);
		}
		// Only a flag value of exactly 1 shows the marker; any other value hides it.
		if(item.getLawyerNewFlag()==1)
		{
			holder.iv_new.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.iv_new.setVisibility(View.GONE);
		}
		//加载头像
		String newUrl="http://api.counsel.example/V1/download/LawyerImage.aspx?UserPNo="+item.getUserPNo();
		// The photo name must not be null, since its length is read below.
		String strFileName = item.getLawyerPhotoName();
		// An empty photo name skips loading. The recycled ImageView is cleared along with its
		// tag. The tag is set to the URL before loading, so the loader can tell which row the
		// image belongs to.
		if (strFileName.length() > 0) {
			holder.ivLawyer.setTag(newUrl);
			BitmapManager.INSTANCE.loadBitmap(newUrl, strFileName, null,
					holder.ivLawyer, ImageWidth, ImageHeight);
		} else {
			holder.ivLawyer.setTag(null);
			holder.ivLawyer.setImageDrawable(null);
		}
		
		// The address must not be null; a blank or whitespace-only address hides both the text and
		// the icon, which also removes their tap targets to the map.
		if (strAddress.trim().length() > 0) {
			holder.tvAddress.setVisibility(View.VISIBLE);
			holder.ivAddress.setVisibility(View.VISIBLE);
		} else {
			holder.tvAddress.setVisibility(View.GONE);
			holder.ivAddress.setVisibility(View.GONE);
		}
		
		// The tagged text is then parsed as HTML, so any anchors it holds arrive as URLSpan
		// objects for the rebuild below.
		strPlanContent=PublicSystem.addMobileTag(strPlanContent);
		
		holder.tvPlanContent.setText(Html.fromHtml(strPlanContent));
		// Without LinkMovementMethod the TextView would not pass taps to ClickableSpan.onClick, so
		// the dial spans would never fire.
		holder.tvPlanContent.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = holder.tvPlanContent.getText();
		// Replace the links with dial spans, keeping the text colours
		if(text instanceof Spannable) 
			{
			int end = text.length();
			Spannable sp = (Spannable)holder.tvPlanContent.getText();
			// Spans and their offsets are read from the original text before the copy's spans are
			// cleared; the copy holds the same characters, so these offsets stay valid in it.
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			ForegroundColorSpan[] colors = sp.getSpans(0, end, ForegroundColorSpan.class);

			SpannableStringBuilder style=new SpannableStringBuilder(text);
			
			// This drops every span on the copy, including any other HTML styling; only the URL
			// positions and foreground colours are put back by the two loops.
			style.clearSpans();
			for(URLSpan url : urls)   
			{
                // The whole link target string is kept as the number to dial, tied to this row's
                // entrust-lawyer number for the call record.
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL(),item.getEntrustLawyerPNo());  
                style.setSpan(myURLSpan,sp.getSpanStart(url),sp.getSpanEnd(url),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			for(ForegroundColorSpan color:colors)
			{
				ForegroundColorSpan new_color=new ForegroundColorSpan(color.getForegroundColor());
				style.setSpan(new_color, sp.getSpanStart(color), sp.getSpanEnd(color), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
            holder.tvPlanContent.setText(style);
            
			}
		
		// The address icon and the address text both open the map with this item's latitude,
		// longitude and address.
		holder.ivAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLawyerAddress(item.getLatitude(), item.getLongitude(), item.getAddress());
			}

		});
		
		holder.tvAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLawyerAddress(item.getLatitude(), item.getLongitude(), item.getAddress());
			}

		});
			
		// The content area and the message icon both open the detail screen for this item's
		// entrust-lawyer number.
		holder.llContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDetail(item.getEntrustLawyerPNo());
			}

		});
		holder.ivMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDetail(item.getEntrustLawyerPNo());
			}

		});
		// Tapping the lawyer area opens the lawyer screen keyed by this item's user number.
		holder.llLawyer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLawyerInfo(item.getUserPNo());
			}

		});
		
		
		return convertView;

	}

	/**
	 * Unlike getItem, an index outside the list throws instead of returning an empty item.
	 */
	public EntrustItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}

	/**
	 * Filled once per inflated row and kept as its tag; fields are package-private so getView can
	 * assign them directly.
	 */
	public static class MenuHolder {
		TextView tvLawyer,tvStatus, tvAcceptTime;
		TextViewInList tvPlanContent;
		TextView tvAddress;
		ImageView ivAddress,ivLawyer,ivMessage,iv_comment,iv_new;
		LinearLayout llContent,llLawyer;
		TextView tvComment;
	}

	/**
	 * Requires the context to be an EntrustDetail activity, since the cast is made to start the
	 * screen for a result; the slide animation is applied right after starting.
	 */
	private void openDetail(int pno) {
		Class desClass = EntrustLawyerDetail.class;
		Intent intent = new Intent(mContext, desClass);
		Bundle b = new Bundle();
		b.putInt("pno", pno);

		intent.putExtras(b);
		((EntrustDetail) mContext).startActivityForResult(intent, RC_View);
		((Activity) mContext).overridePendingTransition(R.anim.right2left,
				R.anim.hold);
	}
	
	/**
	 * Only the two user numbers matched below get a non-empty license; every other user opens
	 * LawyerDetail with an empty "License" extra.
	 */
	private void openLawyerInfo(int userPNo) {

		String license="";
		if(userPNo==453178)
		{
			license="14403201310092076";
		}
		else if(userPNo==556779)
		{
			license="14403200810718119";
		}
		Class desClass=LawyerDetail.class;
		
		Bundle b=new Bundle();
		b.putString("License", license);
		
		Intent i=new Intent(mContext, desClass);
		i.putExtras(b);
		
		mContext.startActivity(i);
		
		((Activity) mContext).overridePendingTransition(R.anim.right2left,
				R.anim.hold);
	}

	/**
	 * The coordinates are passed as strings, unchanged, under "Latitude" and "Longitude", with the
	 * address under "Address".
	 */
	private void openLawyerAddress(String latitude,String longitude,String address) {

		Class desClass=AddressMap.class;
		
		Bundle b=new Bundle();
		b.putString("Latitude", latitude);
		b.putString("Longitude", longitude);
		b.putString("Address",address);
		
		Intent i=new Intent(mContext, desClass);
		i.putExtras(b);
		
		mContext.startActivity(i);
		
		((Activity) mContext).overridePendingTransition(R.anim.right2left,
				R.anim.hold);
	}
	
	/**
	 * Replaces a link in the plan content, keeping the link target as the number to dial and the
	 * entrust-lawyer number for recording the call.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String number;
		private int pno;  
		
		MyURLSpan(String url,int pno) {  
	        number=url;
	        this.pno=pno;
	    }  

	   @Override  
	   public void onClick(View widget) {
	      // Clicks on targets that PublicSystem.IsMobile rejects do nothing at all.
	      if(PublicSystem.IsMobile(number))
	      {
	    	  // Record the call at most once every 5 seconds
	    	  if(System.currentTimeMillis()-mLastCall>5000)
	    	  {
		    	  AddCallThread t=new AddCallThread(pno, appState.getPNo(), number);
		    	  t.start();
		    	  // The timestamp is taken after the thread starts; the dialer below opens on
		    	  // every accepted click, whether or not a call was recorded.
		    	  mLastCall=System.currentTimeMillis();
	    	  }
		      
			  // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed
			  // without the user confirming.
			  Intent intent = new Intent(Intent.ACTION_DIAL,  
	                  Uri.parse("tel:"+number));
			  mContext.startActivity(intent);
	      }
	    }  
	}
	
}
