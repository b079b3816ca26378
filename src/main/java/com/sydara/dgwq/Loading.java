/*
 * Drives the startup screen: it fetches start parameters and a notice text on background threads,
 * optionally offers an APK update, and finally opens MainTab. Worker threads and timers never
 * touch the UI directly; they post message codes to mHandler, which runs on the main thread and
 * flips the shared flags waitTimeOK, loadDataOK, networkOK, remarkLoadOk and Downloading. OpenMain
 * is called from several message cases and only proceeds once both the 1-second minimum wait and
 * data loading have finished. If no network answer arrives within 3 seconds, the menu cached in
 * preferences is used instead. ThreadPool and DownloadImgThread fetch menu images when
 * MSG_UPDATE_AVAILABLE is handled.
 */
package com.sydara.dgwq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.sydara.dgwq.downapk.DownloadFileBean;
import com.sydara.dgwq.downapk.DownloadManager;
import com.sydara.dgwq.tool.NetworkTool;
import com.sydara.dgwq.util.HotPointItem;
import com.sydara.dgwq.util.MenuItem;
import com.sydara.dgwq.util.MenuSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Also implements Runnable so that run() can perform the start-parameter request on a plain Thread
 * started in onCreate.
 */
public class Loading extends Activity implements Runnable {
	private static final int MSG_UPDATE_INVALID = 0x1;
	private static final int MSG_UPDATE_AVAILABLE = 0x2;
	/**
	 * Has the same value 1 as MSG_UPDATE_INVALID, so a message sent with either constant lands in
	 * the MSG_OK case.
	 */
	private static final int MSG_OK = 0x1;
	private static final int MSG_UPDATE_FINISH = 0x3;
	private static final int MSG_DATA_FAIL = 0x4;
	/**
	 * Handled by the literal case 5 in mHandler, which decides whether to show the update prompt.
	 */
	private static final int MSG_UPDATE_APK= 0x5;
	private static final int MSG_WAIT_TIME_END = 0x6;
	private static final int MSG_NETWORK_WAIT_TIME_END = 0x7;
	private static final int MSG_SHOW_DOWNLOAD_PROGRESS = 0xa;
	private static final int MSG_DOWNLOAD_PROGRESS_REFRESH = 0xb;
	private static final int MSG_GETREMARKSUCC = 0xc;
	private String mAllMenuXml ="";
	private ToolSystem toolSystem;
	private String new_version;
	private String local_version;
	private String down_url;
	private String imgUrl;
	
	private Intent intent;
	private Bundle bundle;
	private List<MenuItem> all_menu;
	private SharedPreferences sharePre;
	private String mRemark;
	private String updateTime;
	private MenuSystem menuSystem;
	private ThreadPool threadPool;
	private List<MenuItem> menu_list;
	private MyApp appState;
	private LayoutInflater layoutInflater;
	private LinearLayout llDownload;
	private ProgressBar pbDownload;
	private TextView tvMsg;
	private AlertDialog.Builder AlterDownload;
	private DownloadManager downloadManager;
	/**
	 * Written by the downApp thread while it polls, and read on the main thread by
	 * RefreshDownloadProgress.
	 */
	private int fileSize;
	private int downloadSize;
	
	private boolean waitTimeOK;
	private boolean loadDataOK;
	private boolean networkOK;
	private boolean remarkLoadOk;
	
	/**
	 * Set once the user has started an install or download, so run_WaitUpdate does not
	 * auto-continue past the update dialog.
	 */
	private boolean Downloading;
	
	private Handler hWait;
	private Handler hWaitNetwork;
	private Handler hUpdateWait;
	
	private static final long WaitTime =1000; 
	private static final long WaitNetworkTime =3000;
	private static final long WaitUpdateTime =5000;
	
	private String localLastModify;
	private NetworkTool networkTool;
	private long mStartTime;
	/**
	 * Guards OpenMain so MainTab is started at most once, even if late network results or the
	 * cache fallback call it again.
	 */
	private boolean mMainOpened;
	private TextView tbNote; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 mStartTime = System.currentTimeMillis();
		 // Must run before setContentView, because window features cannot be requested after
		 // content is set.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 waitTimeOK = false;
		 loadDataOK = false;
		 networkOK = false;
		 remarkLoadOk = false;
		 Downloading = false;
		   fileSize = 0;
	       downloadSize = 0;
		 mRemark = "";
		 setContentView(R.layout.loading);
		 mMainOpened = false;
		 hWait = new Handler();
		 hWaitNetwork = new Handler();
		 hUpdateWait = new Handler();
		 // Enforces the minimum splash time: after 1 second it marks waitTimeOK, and MainTab can
		 // open only after this.
		 hWait.postDelayed(new Runnable(){
	   		@Override
	   		 public void run() {
	   			mHandler.sendEmptyMessage(MSG_WAIT_TIME_END);
	   		}
	    }, WaitTime); 
		// After 3 seconds, if run() has not yet set networkOK, the handler falls back to the
		// cached menu.
		hWaitNetwork.postDelayed(new Runnable(){
	   		@Override
	   		 public void run() {
	   			mHandler.sendEmptyMessage(MSG_NETWORK_WAIT_TIME_END);
	   		}
	    }, WaitNetworkTime); 
	
		super.onCreate(savedInstanceState);
		intent = getIntent(); 
		bundle = intent.getExtras();
		// An empty Bundle keeps the later putExtras call in OpenMain valid when the launch intent
		// carried no extras.
		if (bundle == null) {
			bundle = new Bundle();
		}
		
		tbNote = (TextView) findViewById(R.id.tvNote);
		
		toolSystem = new ToolSystem();
		menuSystem = new MenuSystem();
		networkTool = NetworkTool.instance();
		sharePre = getSharedPreferences("WorkerRight", 0);
		appState = ((MyApp) getApplicationContext());
	    appState.setStartRunTime(new Date().getTime());
	    
	    boolean bFirstRun = sharePre.getBoolean("FirstRun", true);
		
		// The shortcut is only requested when the first-run preference is unset or true and the
		// launcher query finds no entry with the app name.
		if (bFirstRun && !(hasShortCut(this))) {
			Thread tCreateShortCut = new Thread(run_CreateShortCut);
			tCreateShortCut.start();
		}
		
		// Runs this.run() on a background thread to fetch start parameters. The cached-notice
		// thread below runs in parallel with it.
		Thread thread = new Thread(this);
		thread.start();
		
		Thread tRemark = new Thread(run_GetReamrk);
		tRemark.start();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Both flags must be true; each setter calls this method, so whichever finishes last triggers
	 * the launch. finish() removes the loading screen from the back stack.
	 */
	private void OpenMain(){
		if (!mMainOpened && waitTimeOK && loadDataOK) {
			this.intent = new Intent(Loading.this,MainTab.class);
			this.intent.putExtras(bundle);
			startActivity(this.intent);
			mMainOpened = true;
			overridePendingTransition(R.anim.right2left, R.anim.hold);
			finish();
		}
	}
	
	/**
	 * Confirming the dialog goes the same way as a data failure: cached menu, then OpenMain.
	 */
	private void OpenFailAlert(){
		AlertDialog.Builder builder=new AlertDialog.Builder(Loading.this); 
		builder.setTitle("提示") 
		   .setMessage("网络连接失败") 
		   .setPositiveButton("确定", 
		     new DialogInterface.OnClickListener() 
		     { 
		      public void onClick(DialogInterface arg0, int arg1) 
		      { 
		    	  setCacheAndOpenNext();
		      } 
		     }); 
		 Dialog dialog=builder.create(); 
		 dialog.show();	
	}
	
	/**
	 * Falls back to the menu XML saved under AllMenu_Xml. If nothing is cached, an empty list is
	 * used and appState's menu is left as it was. Either way, loading counts as done.
	 */
	private void setCacheAndOpenNext(){
		if (sharePre == null) {
			sharePre = getSharedPreferences("WorkerRight", 0);
		}

		String xml = sharePre.getString("AllMenu_Xml", "");
		if (xml.length() > 0) {
		    all_menu = menuSystem.readXML(xml);
		    appState.setMenu(all_menu);
		}else{
			all_menu = new ArrayList<MenuItem>();
		}
		loadDataOK = true;
		OpenMain();
	}
	
	/**
	 * Needs both new_version and local_version set first; run() sets them before calling this. An
	 * empty or missing server version, or a string-equal local one, continues startup. Any other
	 * value leads to the update prompt (code 5).
	 */
	private void checkUpdate() {
		new Thread() {
			public void run() {		
				long end=System.currentTimeMillis();
				if (new_version == null || new_version.length() == 0) {
					mHandler.sendEmptyMessage(MSG_OK);
				} else {
					if (local_version.equals(new_version)) {
						mHandler.sendEmptyMessage(MSG_OK);
					} else {
						mHandler.sendEmptyMessage(MSG_UPDATE_APK);
					}
				}
			}
		}.start();
	}
	
		
	/**
	 * launchThread is synchronized and starts download threads, so it is called off the main
	 * thread here.
	 */
	private void getUpdateData() {
		new Thread() {
			public void run() {
				if (threadPool != null) {
					threadPool.launchThread();
				}
			}
		}.start();
	}
	
	
	/**
	 * Created during activity construction on the main thread, so every case below runs on the UI
	 * thread and may touch views and dialogs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OK:
					loadDataOK = true;
					OpenMain();
				break;
			
			case MSG_UPDATE_AVAILABLE:
				if(!imgUrl.endsWith("/")) {
					imgUrl = imgUrl+"/";
				}
				threadPool = new ThreadPool();
				menu_list = new ArrayList<MenuItem>();
				// Only top-level menus (parent id 0) get images fetched; task keys start at 1, one
				// per menu.
				menu_list = menuSystem.getMenuByPID(0, all_menu);
				int len=menu_list.size();
				for (int i = 0; i < len; i++) {
					threadPool.addTask2Launch((i + 1), imgUrl + menu_list.get(i).getImageFile());
				}
				
				getUpdateData();
				SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
				sharedata.putString("local_last_updateTime", updateTime);
				sharedata.commit();
				break;
			
			case MSG_UPDATE_FINISH:
					loadDataOK = true;
					OpenMain();
				break;
			
			case MSG_DATA_FAIL:
				setCacheAndOpenNext();
				break;
				
			case MSG_WAIT_TIME_END:
				waitTimeOK = true;
				OpenMain();
				break;
				
			// If run() finishes later and sends MSG_OK, OpenMain's mMainOpened guard stops a
			// second launch.
			case MSG_NETWORK_WAIT_TIME_END:
				if(!networkOK){
					mHandler.sendEmptyMessage(MSG_DATA_FAIL);
				}
				break;
				
			// The update prompt is shown at most once per calendar day, keyed on a yyyy-MM-dd
			// string in LastShowUpdateDate. It is also skipped unless Util.getNetworkType returns
			// 4; in both skip cases startup continues with MSG_OK.
			case 5:		
				try{				
					SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd");
					String lastShowUpdateDate = sfd.format(System.currentTimeMillis());
					String oldUpdateDate = sharePre.getString("LastShowUpdateDate", "");
					if(oldUpdateDate != null && oldUpdateDate.equalsIgnoreCase(lastShowUpdateDate))
					{
						mHandler.sendEmptyMessage(MSG_OK);
					}else {
						if(Util.getNetworkType(Loading.this) != 4){
							    mHandler.sendEmptyMessage(MSG_OK);
						}else{
							// After 5 seconds this sends MSG_OK unless a choice set Downloading,
							// so an ignored dialog does not block startup.
							Thread tWaitUpdate=new Thread(run_WaitUpdate);
							tWaitUpdate.start();
							Downloading = false;
					         AlertDialog.Builder dialog = new AlertDialog.Builder(Loading.this);
					         dialog.setTitle("版本更新");
					         dialog.setMessage("检测到有新版本，是否进行版本更新？\n(建议在wifi网络下更新)");
					         dialog.setPositiveButton("更新",
					          new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog,
					             int whichButton) {
					         
					        	   // With no SD card, making the versions equal lets checkUpdate
					        	   // send MSG_OK and startup continues without updating.
					        	   if(!isExistSDCard()) {
					        		   	local_version = new_version;
					        		   	checkUpdate();
										Toast.makeText(Loading.this, "设备上没有SDCard，无法下载保存apk文件，请安装SDCard后再下载更新", Toast.LENGTH_SHORT).show();
								    }else {
								    	// Reuses an APK already downloaded for this version, but
								    	// only if its package name and signatures match the
								    	// running app. Otherwise a fresh download starts.
								    	String fileName=getSDPath()+"/sydara/download/"+0+"_"+new_version+".apk";
								    	File file = new File(fileName);
										if(file.exists() && isSameSignedApk(file)) {
											openFile(file);
											Downloading = true;
										}else {
											if (down_url != null) {
												// downApp is a single Thread instance, so it can
												// only be started once per activity instance.
												downApp.start();
												Downloading = true;
											}
										}								
									}
					             }
					          });
					         dialog.setNegativeButton("取消",
					          new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog,int whichButton) {
					             mHandler.sendEmptyMessage(MSG_OK);
					           }
					          });
					         dialog.show();
					         // The day is recorded only when the dialog is actually shown, not
					         // when the prompt was skipped.
					         SharedPreferences.Editor sd = getSharedPreferences("WorkerRight", 0).edit();
					         sd.putString("LastShowUpdateDate", lastShowUpdateDate);	
					         sd.commit();
						}		
					}
				}catch (Exception exp){exp.printStackTrace();}
				break;
		    case MSG_SHOW_DOWNLOAD_PROGRESS:
					ShowDownloadProgress();
				break;
			case MSG_DOWNLOAD_PROGRESS_REFRESH:						
					RefreshDownloadProgress();
				break;
			case MSG_GETREMARKSUCC:
				// The remark is HTML. It is shown only in portrait and hidden in landscape.
				tbNote.setText(Html.fromHtml(mRemark));
				if(Util.ScreenOrient(Loading.this) == Configuration.ORIENTATION_PORTRAIT){
					tbNote.setVisibility(View.VISIBLE);
				}else				
				{
					tbNote.setVisibility(View.GONE);
				}							
                break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Returns a fixed placeholder text when the package has no version name, and an empty string
	 * if the lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;

			if (versionName == null || versionName.length() <= 0) {
				versionName = "版本号不存在";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
	
	 /**
	  * Downloads to "0_<version>.tmp" and renames it to "0_<version>.apk" only when complete. For
	  * example, version 2.1 gives 0_2.1.tmp, then 0_2.1.apk. Deleting any old .tmp first keeps a
	  * stale partial file from being picked up.
	  */
	 private Thread downApp = new Thread(){
		 @Override
		    public void run() {				   
			 String onlyName ="0_"+new_version+".tmp";
			 
			 String sdCardPath=getSDPath();
			 
			 String fileName = sdCardPath+"/sydara/download/"+onlyName;
			 File file_old = new File(fileName);
			 file_old.delete();
			 
			 DownloadFileBean downloadFileBean =new DownloadFileBean(down_url, onlyName,sdCardPath+"/sydara/download/");
			 downloadManager = new DownloadManager(Loading.this);
			 downloadManager.addNewDownloadTask(downloadFileBean);
			 // Sent before polling starts; the handler handles messages in order, so the dialog
			 // views exist before the first refresh arrives.
			 mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_PROGRESS);
			 // Polls task 0 every 500 ms, which assumes this DownloadManager holds only this one
			 // task.
			 while(!downloadManager.getDownloadFiles().get(0).isComplete)
			 {
				fileSize=downloadManager.getDownloadFiles().get(0).fileSize;
				try {
					downloadSize=downloadManager.getDownloadFiles().get(0).downloadSize;
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS_REFRESH);	
					this.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			    
			 }     
			 File fileTemp = new  File(fileName);		 
			 String destFile=sdCardPath+"/sydara/download/"+0+"_"+new_version+".apk";
			 
			 File fileDest=new File(destFile);
			 if(fileDest.exists())
			 {
				 fileDest.delete();
			 }		
			 
			 // renameTo can fail, for example across filesystems; the fallback copies and then
			 // deletes the temp file before launching the installer.
			 boolean bSucc=fileTemp.renameTo(fileDest); 
			 if(bSucc)				
			 {
				openFile(fileDest);
			 }else
			 {
				Util.copyFile(fileName, destFile);
				fileTemp.delete();
				openFile(fileDest);
			 }						 
		 }	 
	 };
			
	/**
	 * Shows the notice saved by an earlier launch. remarkLoadOk is checked again after the slow
	 * history read, so a fresher remark already set by run() is not overwritten. An empty history
	 * falls back to a string resource whose newlines become <br /> because Html.fromHtml ignores
	 * plain newlines.
	 */
	Runnable run_GetReamrk = new Runnable(){
		@Override
		 public void run() {
		   try{   
			 long start=System.currentTimeMillis();		   
		     if(!remarkLoadOk){
		    	 String history = toolSystem.getHistory(111400, 5000, Loading.this);
		    	 if(!remarkLoadOk){
		    		mRemark = history;
		    		if(mRemark.length()< 1){
		    			mRemark = getText(R.string.loading_init_note).toString();
		    			mRemark = mRemark.replace("\n", "<br />");
		    		}
		    	    mHandler.sendEmptyMessage(MSG_GETREMARKSUCC);
		    	 }
	     	 }
		   }catch(Exception e){e.printStackTrace();}
		}
    };

    Runnable run_WaitNetwork = new Runnable(){
   		@Override
   		 public void run() {
   			try{
   				Thread.sleep(WaitNetworkTime); 
   				mHandler.sendEmptyMessage(MSG_NETWORK_WAIT_TIME_END);
   			}catch(Exception e){e.printStackTrace();}
   		}
    };
	
    /**
     * Lets startup continue 5 seconds after the update dialog appears, unless the user chose to
     * install or download.
     */
    Runnable run_WaitUpdate = new Runnable(){
   		@Override
   		 public void run() {
   			try{				
   				Thread.sleep(WaitUpdateTime); 
   				if(!Downloading){
   					mHandler.sendEmptyMessage(MSG_OK);
   				}
   			}catch(Exception e){e.printStackTrace();}
   		}
    };
    
    Runnable run_CreateShortCut = new Runnable(){
   		@Override
   		 public void run() {
  		    CreateShortCut();
   		}
    };
    
	/**
	 * Gives the external storage root as a string; callers append "/sydara/download/". The
	 * download path checks isExistSDCard before using it.
	 */
	public static String getSDPath(){
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir.toString();
	}
	
	public boolean isExistSDCard() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		return sdCardExist;
	}
	
	/**
	 * Matches only when the archive's package name equals ours and its signature array equals the
	 * installed one element by element. Any exception, such as from a truncated file, returns
	 * false, so a new download is made.
	 */
	private boolean isSameSignedApk(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return apk != null && getPackageName().equals(apk.packageName)
					&& apk.signatures != null && apk.signatures.length > 0
					&& Arrays.equals(apk.signatures, own.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Hands the APK to the system installer, then finishes this activity; MainTab is not opened on
	 * this path.
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// 设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// 跳转
		startActivity(intent);
		finish();
	}
	
	/**
	 * A failed request goes straight to the cache fallback. On success, networkOK stops the
	 * 3-second fallback if it has not fired yet.
	 */
	public void run() {
		   long end=System.currentTimeMillis();
		   ResultData result=toolSystem.getStartParameterAndRemark();
		   if(!result.isSucc()) {
			  mHandler.sendEmptyMessage(MSG_DATA_FAIL);
		   } else {
			  networkOK = true;
			  String strContent = result.getData().toString();	 
			  String[] ps = Util.SaveParameter(appState, strContent);
			  appState.setParaLoaded(true);
			  // Util.SaveParameter stores the parameters in appState; element 1 of its result
			  // holds the remark XML.
			  String remarkXml = ps[1];
			  new_version= appState.getNewVersion();
		      down_url = appState.getApkUrl();
			  imgUrl = appState.getImageUrl();
			  String recommendDownUrl = appState.getRecommendDownloadUrl();
			  String strShareUrl = appState.getShareUrl();
			  // Each URL is cached only when non-empty, so an empty server field keeps the earlier
			  // cached value.
			  if(down_url != null && down_url.length() > 0){
				  toolSystem.SaveStringToCache(this, "downUrl", down_url);
			  }
			  if(recommendDownUrl !=null && recommendDownUrl.length() > 0){
				  toolSystem.SaveStringToCache(this, "Recommend_Down_URL", recommendDownUrl);
			  }
			  if(strShareUrl !=null && strShareUrl.length() > 0){
				  toolSystem.SaveStringToCache(this, "Share_URL", strShareUrl);
			  }
			  String newRemark = toolSystem.readContentXML(remarkXml);
			  // Only a changed remark is shown and saved for the next launch. remarkLoadOk also
			  // stops run_GetReamrk from replacing it with the older cached text.
			  if(!newRemark.equalsIgnoreCase(mRemark)){
			      mRemark = newRemark;
			      mHandler.sendEmptyMessage(MSG_GETREMARKSUCC);
			      remarkLoadOk = true;
			      SaveToHistoryThread saveHistory = new SaveToHistoryThread(111400, 5000, mRemark,this);
			      saveHistory.start();
			   }
			   local_version = getAppVersionName(Loading.this);
			   checkUpdate();
		   }
	}
	
	/**
	 * Parses "id,file" pairs separated by semicolons. For example, "3,a.png;;7" yields one item
	 * (id 3, a.png): the blank segment is skipped, and "7" has no comma. A non-numeric id throws
	 * NumberFormatException.
	 */
	private List<HotPointItem> getHotPointList(String text) {
		List<HotPointItem> list = new ArrayList<HotPointItem>();
		String[] items = text.split(";");
		for(String item : items) {
			if(item.trim().length() >= 1) {
				String[] aItem = item.split(",");
				if(aItem.length > 1) {
					HotPointItem hp = new HotPointItem();
					hp.setId(Integer.parseInt(aItem[0]));
					hp.setImageFile(aItem[1]);
					list.add(hp);
				}
			}
		}
		return list;
	}
	
	/**
	 * Downloads one image into app-private storage, named after the last path segment
	 * ("menu/a.png" becomes "a.png"). It always reports to ThreadPool so the running count drops.
	 */
	class DownloadImgThread extends Thread {
		int idx;
		String fileName;
		String url;
		
		public DownloadImgThread(int idx, String filePath) {
			this.idx = idx;
			String[] pathSplit = filePath.split("/");
			this.fileName = pathSplit[pathSplit.length - 1];
			this.url = networkTool.getUpdateImgUrl(filePath);	
		}

		@Override
		public void run() {
			HttpURLConnection httpConn = null;
			try {
				httpConn = NetworkTool.openUrl(url);
				int respondCode = NetworkTool.connect(httpConn);
				int dataLength = NetworkTool.getDataLength(httpConn);
				// On a non-200 response or a failed write, the task is re-queued under the same
				// idx and relaunched, so it retries until it succeeds.
				if (respondCode == 200){
					FileOutputStream fos = null;
					try {
						fos = openFileOutput(fileName, MODE_PRIVATE);

					} catch (FileNotFoundException e) {
												Log.v("down_Exception", "00");
						e.printStackTrace();
					}

					boolean downloadResult = NetworkTool.download2File(httpConn,
							fos, dataLength);

					if (downloadResult) {
						threadPool.notifyEnd(this.idx);

					} else {
						threadPool.notifyEnd(this.idx);
						threadPool.addTask2Launch(this.idx, this.fileName);
						threadPool.launchThread();
					}
				} else {
					threadPool.notifyEnd(this.idx);
					threadPool.addTask2Launch(this.idx, this.fileName);
					threadPool.launchThread();
				}

			} catch (Exception e) {
			} finally {
				// Runs even after the swallowed exception, so the connection is always released.
				NetworkTool.disconnect(httpConn);

			}
		}
	}

	/**
	 * Holds pending and running download threads keyed by task index; adding the same index again
	 * replaces the earlier thread. At most MAX_RUNNING_AMOUNT run at once, and finished tasks are
	 * removed so an empty table means all are done.
	 */
	class ThreadPool {
		boolean RUN = true;
		Hashtable<Integer, Thread> threadTable = new Hashtable<Integer,Thread>();
		int runningCount;
		
		static final int MAX_RUNNING_AMOUNT = 10;

		public ThreadPool() {

		}

		/**
		 * changeRunningCount(0) reads the current count, and subtracting it brings the count to
		 * zero, e.g. 4 plus -4. These are two separate locked calls.
		 */
		public void clear() {

			this.threadTable.clear();
			// 强制将运行线程数为0
			this.changeRunningCount(-this.changeRunningCount(0));

		}
		
		public void addTask2Launch(int idx, String url) {

			if (this.threadTable != null) {
				Thread tmp = new DownloadImgThread(idx, url);
				this.threadTable.put(idx, tmp);
			}
		};

		/**
		 * Removing before relaunching matters: when the last task is removed, launchThread sees an
		 * empty table and reports MSG_UPDATE_FINISH.
		 */
		public void notifyEnd(int idx) {
			// 从hashtable中移除该线程
			this.threadTable.remove(idx);
			// 将运行线程数减一
			this.changeRunningCount(-1);
			// 开启新可运行的线程
			this.launchThread();
		}

		/**
		 * An empty table signals completion, which marks data loaded. Only threads still in state
		 * NEW are started, so tasks already running are skipped. Scanning stops once 10 are
		 * running.
		 */
		public synchronized void launchThread() {
			if (this.threadTable.size() == 0) {
				 mHandler.sendEmptyMessage(MSG_UPDATE_FINISH);
			}
			if (!this.RUN) {
				return;
			}

			Enumeration<Thread> enumThread = this.threadTable.elements();

			while (enumThread.hasMoreElements()) {
				if (this.changeRunningCount(0) < MAX_RUNNING_AMOUNT) {
					Thread thread = enumThread.nextElement();
					if (thread != null
							&& thread.getState() == Thread.State.NEW) {
						thread.start();
						this.changeRunningCount(1);
					}

				} else {
					break;
				}
			}
		}

		/**
		 * Synchronized so that concurrent worker threads update the count atomically; passing 0
		 * acts as a locked read.
		 */
		public synchronized int changeRunningCount(int change) {
			this.runningCount += change;

			return this.runningCount;
		}
	}
	
    /**
     * Creates pbDownload and tvMsg, which RefreshDownloadProgress assumes already exist.
     */
    private void ShowDownloadProgress(){
	        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			llDownload=(LinearLayout)layoutInflater.inflate(R.layout.download_progress, null);
			
			pbDownload=(ProgressBar)llDownload.findViewById(R.id.pbDownload);
			tvMsg=(TextView)llDownload.findViewById(R.id.tvMsg);
			pbDownload.setProgress(0);
			
			AlterDownload = new AlertDialog.Builder(Loading.this);  
			AlterDownload.setTitle(getResources().getString(R.string.download_apk_title));
			AlterDownload.setView(llDownload);  
			AlterDownload.show();  
	}
    
    /**
     * Skips until the size is known. The percent is truncated by cutting its text at the dot: 1500
     * of 4000 gives 37.5, then "37", shown as "1500/4000    37%".
     */
    private void RefreshDownloadProgress(){
    	 if(fileSize>0)
    	 {
    		double percent=downloadSize*1.0/(0+fileSize*1.0)*100;
    		String strPercent=String.valueOf(percent);
    		int nPos=strPercent.indexOf(".");
    		String strTag;
    		if(nPos>0)
    		{
    			strTag=strPercent.substring(0, nPos);
    		}else
    		{
    			strTag=strPercent;
    		}
    		tvMsg.setText(downloadSize+"/"+fileSize+"    "+strTag+"%");
    		try
    		{
    			pbDownload.setProgress(new Integer(strTag).intValue());
    		}catch(Exception e)
    		{}
    		
    	 }
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		// The push library's pause and resume hooks are paired with this activity's lifecycle.
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
	
	/**
	 * 在桌面添加快捷方式
	 */
	private void CreateShortCut() {
			// Asks the launcher through its install-shortcut broadcast for an icon that starts
			// this activity; "duplicate" false asks it not to add a second copy.
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			shortcut.putExtra("duplicate", false);// 不允许重复创建
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.setClassName(this, this.getClass().getName());
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			sendBroadcast(shortcut);
		
	}
		
	/**
	 * 判断是否有快捷方式
	 * 
	 * @param context
	 * @return
	 */
	public boolean hasShortCut(Context context) {
		String url = "";
		// Launcher favorites are read from the older provider below SDK 8 and the launcher2
		// provider from 8 on; they are matched by title equal to the app name.
		if (getSystemVersion() < 8) {
			url = "content://com.android.launcher.settings/favorites?notify=true";
		} else if (getSystemVersion() >= 8) {
			url = "content://com.android.launcher2.settings/favorites?notify=true";
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(Uri.parse(url), null, "title=?",
				new String[] { context.getString(R.string.app_name) }, null);
		// A null cursor, such as from a launcher without this provider, counts as having no
		// shortcut.
		if (cursor != null && cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else
			return false;
	}
		
	private int getSystemVersion() {
		// Parses the legacy string field Build.VERSION.SDK into the numeric API level.
		String version = Build.VERSION.SDK;
		return Integer.parseInt(version);
	}
	
}
