/*
 * Shows a screen that renders a QR code for the app's download link and lets the user share a
 * recommendation to earn points. On creation, and again after a successful login, a CreateQRCode
 * thread builds the link, tagging it with the user's number when logged in, and draws the code.
 * onResume either fetches point values on a GetScore thread or reuses cached ones. The share
 * button runs run_Recommend on a new thread to assemble the text and open the share UI. Every
 * background thread and share callback posts a message to the single handler, which updates the
 * views on its thread and always dismisses the progress dialog.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.baidu.mobstat.StatService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class RecommendDownload extends Activity implements PlatformActionListener {
	/**
	 * Message codes handled by handler; share callbacks post the last four, and codes with no
	 * matching case still reach the dialog dismiss.
	 */
	private static final int MSG_Recommend = 2;
	private static final int MSG_ShareSucc = 111;
	private static final int MSG_ShareFail = 222;
	private static final int MSG_ShareStart = 333;
	private static final int MSG_ShareVerifyError = 444;
	private final int Msg_CreateFail = 0;
	private final int Msg_CreateSucc = 1;
	private final int Msg_GetScoreSucc = 3;
	private final int Msg_AddScoreSucc = 4;
	private final int Msg_AddScoreFail = 5;
	/**
	 * Request code for the login screen; it has the same value as MSG_Recommend but is only
	 * compared in onActivityResult.
	 */
	private final int RC_Login = 2;
	private Intent intent = null;
	private Button back,set,search,btnOtherShare,btnLogin;
	private ImageView ivQR;
	private TextView tvRemark,tvShareRemark;
	private LinearLayout llLogin;
	private ToolSystem toolSystem;
	private UserSystem manUser;
	private String downUrl;
	private String content;
	/**
	 * Static flag set to true just before the share UI opens and cleared in onDestroy, so it
	 * outlives a single instance.
	 */
	public static boolean ShareApping = false;
	private long mLastShareTime = 0L;
	/**
	 * Makes sure one share round grants points at most once; run_Recommend resets it to false and
	 * the first MSG_ShareSucc sets it to true.
	 */
	private boolean mAddScoreFlag = false;
	private SharedPreferences sharePre;
	private ProgressDialog processDialog;
	private Bundle bundle;
	private MyApp appState;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.recommend_download);
		TraceSystem.addTrace(this, "");
		this.processDialog = new ProgressDialog(this);
		this.processDialog.setMessage("正在处理中...");
		// Dialog is shown before each background job and dismissed by handler after any message it
		// receives.
		this.sharePre = this.getSharedPreferences("WorkerRight", Context.MODE_PRIVATE);
		appState = ((MyApp)getApplicationContext());
		appState.initShareSdk();
		ivQR = (ImageView)findViewById(R.id.ivQR);
		llLogin = (LinearLayout)findViewById(R.id.llLogin);
		tvRemark = (TextView)findViewById(R.id.tvRemark);
		tvShareRemark = (TextView)findViewById(R.id.tvShareRemark);
		toolSystem = new ToolSystem();
		manUser = new UserSystem();
		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				RecommendDownload.this.finish();
				RecommendDownload.this.overridePendingTransition(0, R.anim.left2right);
			}
		});
		search = (Button)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(RecommendDownload.this, Search.class);
				RecommendDownload.this.startActivity(intent);
				RecommendDownload.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		set = (Button)findViewById(R.id.set);
		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(RecommendDownload.this, Set.class);
				RecommendDownload.this.startActivity(intent);
				RecommendDownload.this.overridePendingTransition(R.anim.right2left, R.anim.hold);			
			}
		});
		this.btnOtherShare = (Button)findViewById(R.id.btnOtherShare);
		btnOtherShare.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				processDialog.show();
				Thread thread = new Thread(run_Recommend);
				thread.start();
			}
		});
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				intent = new Intent(RecommendDownload.this, Login.class);
				RecommendDownload.this.startActivityForResult(intent, RC_Login);
				RecommendDownload.this.overridePendingTransition(R.anim.right2left, R.anim.hold);							
			}
		});
		// The dialog stays up until CreateQRCode reports success or failure through handler.
		this.processDialog.show();
		CreateQRCode thread = new CreateQRCode();
		thread.start();
	}
	
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// A user number below 1 counts as not logged in, so the login row is shown.
		if(appState.getPNo() < 1) llLogin.setVisibility(View.VISIBLE);
		else llLogin.setVisibility(View.GONE);
		int nRecommendDownloadScore = appState.getRecommendDownloadScore();
		// A score of zero or less is treated as not yet loaded and is fetched from the server;
		// otherwise the cached value is shown at once.
		if(nRecommendDownloadScore <= 0){
			GetScore ts = new GetScore();
			ts.start();
		}else handler.sendEmptyMessage(Msg_GetScoreSucc);
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The code is rebuilt only when login succeeded and left a positive user number, so the
		// new link carries that user's cid.
		if(requestCode == RC_Login && resultCode == RESULT_OK){
			appState = ((MyApp)getApplicationContext());
			if(appState.getPNo() > 0){
				this.processDialog.show();
				CreateQRCode thread = new CreateQRCode();
				thread.start();			
			}			
		}
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
    protected void onDestroy() {
    	super.onDestroy();
    	RecommendDownload.ShareApping = false;
    }
    
    protected void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    }
    
	private class CreateQRCode extends Thread{
		public void run(){
			int userPNo = -1;
			if(appState != null) userPNo = appState.getPNo();
			// The URL comes from app state first, then the local cache, then a built-in default,
			// and the result is stored back in app state for later calls.
			String url = appState.getRecommendDownloadUrl();
			if(url == null || url.length() < 1){
				url = toolSystem.GetStringFromCache(RecommendDownload.this, "Recommend_Down_URL", "");
				if(url == null || url.length() < 1) url = "http://www.download-site.example/m/download/";
				appState.setRecommendDownloadUrl(url);
			}
			// Example: with user number 57 the link becomes the base URL followed by "?cid=57";
			// when the user is not logged in, the bare URL is used.
			String contentString = url + (userPNo > 0 ? ("?cid=" + userPNo) : "");
			// The cache file name is the MD5 of the full link, so each user and URL pair maps to
			// its own PNG.
			String fileName = PublicSystem.getMD5Str(contentString);
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydara/dgwq/cache/";
			String strFile = path + fileName + ".png";
			File file = new File(strFile);
			// Any old image is removed so the file always matches the bitmap drawn now.
			if(file.exists()){
				try{file.delete();}catch(Exception e){e.printStackTrace();}
			}
			Bitmap qrCodeBitmap = null;
			try{
				// Encodes a 500-pixel QR code; if encoding throws, the bitmap stays null and
				// Msg_CreateFail is sent, but a failure in saving alone still reports success.
				qrCodeBitmap = EncodingHandler.createQRCode(contentString, 500);
				File fPath = new File(path);
				if(!fPath.exists()){
					fPath.mkdirs();
				}
				Util.saveImage(strFile, qrCodeBitmap);
			}catch(Exception e){e.printStackTrace();}
			if(qrCodeBitmap == null) handler.sendEmptyMessage(Msg_CreateFail);
			else{
				Message msg = new Message();
				msg.what = Msg_CreateSucc;
				msg.obj = qrCodeBitmap;
				handler.sendMessage(msg);
			}
		}
	}
	
    /**
     * Created as a field while the activity is being constructed, so it is bound to the main
     * thread's looper, and posts from worker threads run there.
     */
    Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case Msg_CreateSucc:{
					Bitmap bmp = (Bitmap)msg.obj;
					ivQR.setImageBitmap(bmp);
					ivQR.setVisibility(View.VISIBLE);
					break;
				}
				case Msg_CreateFail:{
					Toast.makeText(RecommendDownload.this, "生成二维码失败，请重试", Toast.LENGTH_SHORT).show();	
					ivQR.setVisibility(View.GONE);
					break;
				}
				case Msg_GetScoreSucc:{
					int nRecommendDownloadScore = appState.getRecommendDownloadScore();
					// The score is wrapped in a red font tag and substituted into the string
					// resources, then rendered with Html.fromHtml.
					tvRemark.setText(Html.fromHtml(String.format(getText(R.string.recommend_download_remark).toString(), "<font color='red'>" + nRecommendDownloadScore + "</font>")));
					tvShareRemark.setText(Html.fromHtml(String.format(getText(R.string.msg_share_remark).toString(), "<font color='red'>" + nRecommendDownloadScore + "</font>")));
					tvRemark.setVisibility(View.VISIBLE);
					tvShareRemark.setVisibility(View.VISIBLE);
					break;
				}
				case MSG_ShareSucc:{
				   // Locks on the handler itself, so only the first success after a share starts
				   // the point-granting thread.
				   synchronized(this){
					   if(!mAddScoreFlag){
						   Thread t = new Thread(run_AddShareScore);
						   t.start();
						   mAddScoreFlag = true;
					   }
				   }
				   break;
				}
				case MSG_ShareFail:{
					Toast.makeText(RecommendDownload.this, getText(R.string.msg_share_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				case MSG_ShareVerifyError:{
					Toast.makeText(RecommendDownload.this, getText(R.string.msg_share_auth_fail), Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// Runs for every message, including MSG_Recommend and the add-score results, which
			// have no case of their own.
			processDialog.dismiss();
		}
	};
	
	private class GetScore extends Thread{
		public void run(){
			int[] scores = toolSystem.getAllScore();
			// Slots are read by position: ask, recommend-download, register and call-lawyer
			// scores. With fewer than four entries nothing is stored and no message is sent.
			if(scores.length > 3){
				appState.setAskScore(scores[0]);
				appState.setRecommendDownloadScore(scores[1]);
				appState.setRegisterScore(scores[2]);
				appState.setCallLawyerScore(scores[3]);
				handler.sendEmptyMessage(Msg_GetScoreSucc);
			}
		}
	}
	
	Runnable run_AddShareScore = new Runnable()
	{
		public void run()
		{
			// The network call runs off the main thread, and its outcome comes back as
			// Msg_AddScoreSucc or Msg_AddScoreFail.
			boolean succ = manUser.shareScore(appState.getPNo());
			if(succ) handler.sendEmptyMessage(Msg_AddScoreSucc);
			else handler.sendEmptyMessage(Msg_AddScoreFail);
		}
	};
	
	Runnable run_Recommend = new Runnable(){
		public void run(){
			try{
				downUrl = appState.getApkUrl();
				String preContent = "";
				// The share text is looked up in order: app state, then the in-memory list held in
				// MainTab, then the server, and finally the saved history if the server call
				// fails.
				if(appState.getRecommendContent().length() > 0) preContent = appState.getRecommendContent();
				else{
					// the share text is the constant content with id 111200
					if(MainTab.constList != null && !MainTab.constList.isEmpty()){
						Iterator<ConstContentItem> iterator = MainTab.constList.iterator();
						while (iterator.hasNext()) {
							ConstContentItem item = (ConstContentItem) iterator.next();
							int pno = item.getPNo();
							if(pno == 111200){
								preContent = item.getContent();
								break;
							}
						}								
					}else{
						ResultData data = toolSystem.GetConstContent(111200);
						if(data.isSucc()){
							preContent = toolSystem.readContentXML(data.getData().toString());
							// Content fetched from the server is saved under the same id so the
							// history fallback can find it later.
							SaveToHistoryThread saveHistory = new SaveToHistoryThread(111200, 5000, preContent, RecommendDownload.this);
							saveHistory.start();							
						}else preContent = toolSystem.getHistory(111200, 5000, RecommendDownload.this);
					}
					appState.setRecommendContent(preContent);					
				}
				// An empty APK URL is refilled from the cache and written back to app state; the
				// link that is shared is then taken from getQQDownloadUrl.
				if(downUrl == null || downUrl.length() < 1){
					downUrl = toolSystem.GetStringFromCache(RecommendDownload.this, "downUrl", "");
					appState.setApkUrl(downUrl);
				}
				downUrl = appState.getQQDownloadUrl();
				content = preContent + downUrl;
				// Starts a new share round, so the next success can grant points again.
				mAddScoreFlag = false;
				appState.setAddShareScore(true);  
				String title = "分享“" + RecommendDownload.this.getText(R.string.app_name) + "”应用-点击下载";
				ShareApping = true;
				showShare(true, null, title,content, downUrl);
				// Waits 200 ms after opening the share UI, then posts MSG_Recommend, whose only
				// effect is dismissing the progress dialog.
				Thread.sleep(200);
				handler.sendEmptyMessage(MSG_Recommend);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	private void showShare(boolean silent, String platform, String title,String content,String url){
		// Passes this activity as both the context and the PlatformActionListener, so the share
		// result comes back to onCancel, onComplete or onError.
		Util.showShare(silent, platform, title,content, url, this, this);
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
	  // A cancelled share is reported with the same message as an error, so the user sees the
	  // share-failed toast.
	  Message msg = handler.obtainMessage(MSG_ShareFail, platform);
	  handler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
	  // Success only posts a message; the point grant itself is decided in handler under
	  // mAddScoreFlag.
	  Message msg = handler.obtainMessage(MSG_ShareSucc, platform);
	  handler.sendMessage(msg);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
	  // Errors are routed through handler so the toast is shown on the handler's thread whichever
	  // thread calls back.
	  Message msg = handler.obtainMessage(MSG_ShareFail, platform);
	  handler.sendMessage(msg);
	}
}
