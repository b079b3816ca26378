/*
 * Shows one lawyer's profile. onCreate reads a License string or a UserPNo int from the launching
 * intent's extras and starts a worker thread that fetches the lawyer through LawyerSystem, with a
 * progress dialog shown meanwhile. The worker stores the record in dataLawyer and posts a message
 * to handler, which runs on the UI thread, fills the text views, starts the photo load and reveals
 * the content layout. License wins when both are present, and UserPNo is used only when License is
 * null or empty. The top-bar buttons open the settings or search screens, or close this one.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.util.LawyerData;
import com.sydara.dgwq.util.LawyerSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TraceSystem;

public class LawyerDetail extends Activity
{
	private MyApp appState ;
	private TextView tvName ;
	private TextView tvArea;
	private TextView tvDescription;
	private TextView tvGender;
	private ImageView ivImage;
	
	private String mLicense="";
	/**
	 * Sent unchanged as the second argument of getLawyerData; nothing in this class assigns it.
	 */
	private String mKeyPattern="";
	private int mUserPNo=0;
	private final int Msg_GetQuestionSucc = 3 ;
	private final int Msg_BindData = 10 ;
	private ProgressDialog dialog ;
	private final int Msg_Error = -1 ;
	private Button back,set,search;
	/**
	 * Target photo size in pixels, handed to the bitmap loader together with ivImage.
	 */
	private final int ImageWidth=110, ImageHeight=150;
	private LinearLayout llAll;
	/**
	 * Written by whichever worker runs, before it posts Msg_BindData, and read by the handler on
	 * the UI thread.
	 */
	private LawyerData dataLawyer;
	
	private ProgressDialog processDialog;
	private Intent intent ;
	private Bundle bundle ;
	private LawyerSystem manLawyer;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The platform requires window features to be requested before setContentView adds
		// content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.lawyer_detail);
		
		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");

		llAll = (LinearLayout)this.findViewById(R.id.llAll);
		tvName = (TextView)findViewById(R.id.tvName);
	    tvArea = (TextView)findViewById(R.id.tvArea);
	    tvDescription= (TextView)findViewById(R.id.tvDescription);
	    tvGender= (TextView)findViewById(R.id.tvGender);
	    ivImage= (ImageView)findViewById(R.id.ivImage);
	
		 appState = ((MyApp)getApplicationContext());
		 back = (Button)findViewById(R.id.back);
		 set = (Button)findViewById(R.id.set);
		 search = (Button)findViewById(R.id.search);
			 
		 set.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) {
					intent = new Intent(LawyerDetail.this,Set.class);
					startActivity(intent);
					
					overridePendingTransition( R.anim.right2left, R.anim.hold);
				}
			});

		 search.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) {
					intent = new Intent(LawyerDetail.this,Search.class);
					startActivity(intent);
					
					overridePendingTransition( R.anim.right2left, R.anim.hold);
				}
			});

		 back.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) {
					finish();
					overridePendingTransition( 0, R.anim.left2right);
				}
			});
		
	   manLawyer = new LawyerSystem();

		// Kept hidden until Msg_BindData has bound a record, so empty fields are never shown.
		llAll.setVisibility(View.GONE);
		
		 //----------------------------------
		    //从上一个画面中获取License和UserPNo参数
			intent = getIntent();
			bundle = intent.getExtras(); 
			mLicense = bundle.getString("License");
			// getInt yields 0 when the extra is absent, which fails the > 0 test below.
			mUserPNo = bundle.getInt("UserPNo");
			//----------------------------------
			
			TraceSystem.addTrace(this, mLicense);
			
			// Example: License "A123" runs run_GetData; License "" with UserPNo 7 runs
			// run_GetDataByUserPNo; neither starts no fetch, shows no dialog and leaves the layout
			// hidden.
			if(mLicense!=null && mLicense.length()>0){
				Thread thread = new Thread(run_GetData);  
				thread.start();

				// Dismissed by the handler in both its error and bind branches.
				processDialog.show();
			}
			else if(mUserPNo>0){
				Thread thread = new Thread(run_GetDataByUserPNo);  
				thread.start();

				processDialog.show();
			}
	}
	
	/**
	 * Runs off the UI thread because the lookup blocks; the result travels back through the
	 * dataLawyer field plus an empty message, while the failure message carries the exception text
	 * in obj.
	 */
	Runnable run_GetData = new Runnable(){  
		 public void run() {  
			 ResultData data = manLawyer.getLawyerData(mLicense,mKeyPattern) ;
			
		        if (data.isSucc())
		        {
		        	dataLawyer = (LawyerData) data.getData() ;
					handler.sendEmptyMessage(Msg_BindData);
		        }else{
		        	Message msgError = new Message();  
			   		msgError.obj = data.getExceptionMessage();  
			   		msgError.what = Msg_Error;
			   		handler.sendMessage(msgError);  
		        }
		 }
	};
	
	Runnable run_GetDataByUserPNo = new Runnable(){  
		 public void run() {  
			 ResultData data = manLawyer.getLawyerDataByUserPNo(mUserPNo) ;
			
		        if (data.isSucc())
		        {
		        	dataLawyer = (LawyerData) data.getData() ;
					handler.sendEmptyMessage(Msg_BindData);
		        }else{
		        	Message msgError = new Message();  
			   		msgError.obj = data.getExceptionMessage();  
			   		msgError.what = Msg_Error;
			   		handler.sendMessage(msgError);  
		        }
		 }
	};
	
	/**
	 * Created during field initialisation on the UI thread, so its messages are handled on that
	 * thread and may touch views.
	 */
	private Handler handler = new Handler()  
    {
		public void handleMessage(Message msg)
		{
			switch(msg.what){
			case Msg_Error://获取数据异常
				Toast.makeText(LawyerDetail.this, getString(R.string.network_error), Toast.LENGTH_LONG).show() ;
				processDialog.dismiss();
				
				break ;
				
			case Msg_BindData://数据绑定
				// When no record came back, the layout stays hidden but the dialog is still
				// dismissed.
				if (dataLawyer != null)
				{
					String photoName = dataLawyer.getLicense();
					String photoUrl = "http://api.legalhelp.example/V1/download/LawyerImage.aspx?License="+dataLawyer.getLicense();// 图像下载URL地址
					
					// The photo is fetched by license into ivImage at 110 by 150, under the
					// record's photo file name.
					BitmapManager.INSTANCE.loadBitmap(photoUrl, dataLawyer.getPhotoFileName(), null, ivImage, ImageWidth, ImageHeight);
					
					tvName.setText(dataLawyer.getName());
					tvArea.setText(dataLawyer.getAreaName());
					tvDescription.setText(dataLawyer.getDescription());
					tvGender.setText(dataLawyer.getGender());
					
					llAll.setVisibility(View.VISIBLE);
				}
				
				processDialog.dismiss();
				break ;
			}
		}
    };
    
    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		// Only the first press, with repeat count 0, closes with the slide-out animation; the
   		// event is still passed on to super.
   		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
   		{
   			finish();
   			overridePendingTransition( 0, R.anim.left2right);
   		}
   		return super.onKeyDown(keyCode, event);
   	}
    
    public void onConfigurationChanged(Configuration newConfig) 
	   { 
		   super.onConfigurationChanged(newConfig); 
	   } 
    
    @Override
    protected void onResume() {
        super.onResume();
        // The statistics service calls are paired here and in onPause.
        StatService.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
