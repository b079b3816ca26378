/*
 * Hosts the app's five main screens in a TabHost that a bottom RadioGroup switches, and runs the
 * app's start-up work. onCreate builds one intent per tab and restores the stored lawyer flag into
 * the shared MyApp state. It then queues a message that registers the push alias and tags, and may
 * open one detail screen chosen by the launching intent's OpenType extra. A background thread
 * copies the app icon to a cache file. A Timer retries run logging, parameter, constant and menu
 * loading every ten seconds until each one succeeds. State is shared through static fields, MyApp
 * and the "WorkerRight" preferences, and a double back press or the exit menu ends the process.
 */
package com.sydara.dgwq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.sydara.dgwq.activitys.About;
import com.sydara.dgwq.activitys.Advice;
import com.sydara.dgwq.activitys.AreaSelector;
import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.Chat;
import com.sydara.dgwq.activitys.EntrustDetail;
import com.sydara.dgwq.activitys.EntrustLawyerDetail;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.LoginInfo;
import com.sydara.dgwq.activitys.NewsMain;
import com.sydara.dgwq.activitys.Point;
import com.sydara.dgwq.activitys.PushList;
import com.sydara.dgwq.activitys.QuestionDetail;
import com.sydara.dgwq.activitys.RecommendDownload;
import com.sydara.dgwq.controls.AreaSelect;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.AreaData;
import com.sydara.dgwq.util.ConstContentItem;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.MenuItem;
import com.sydara.dgwq.util.MenuSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the radio listener to switch tabs, and the touch and gesture listeners so that
 * touches on the main layout reach a GestureDetector.
 */
public class MainTab extends TabActivity implements RadioGroup.OnCheckedChangeListener,View.OnTouchListener,GestureDetector.OnGestureListener {
    private static final String TAB_TAG_HOME = "tab_tag_home";
    private static final String TAB_TAG_ASK = "tab_tag_ask";
    private static final String TAB_TAG_NEWS = "tab_tag_news";
    private static final String TAB_TAG_SCORE = "tab_tag_score";
    private static final String TAB_TAG_SETTING = "tab_tag_setting";    
    public static boolean RefreshTab=false;
    private static boolean IsLawyerView=false;
	public static int YMCurrentPoint=0;
    public static Boolean LoginChecked=false;
    /**
     * Static, so once a run log succeeds no further run log is sent for the life of the process,
     * even if this activity is recreated; only AddRunLogThread sets it.
     */
    private static Boolean AddRunLoged=false;
    
    private MyApp appState;
    
    private Intent intent;
    private RadioButton radio_button0, radio_button1, radio_button2, radio_button3, radio_button4;
    private RadioGroup mainTab; 
    private TabHost mTabHost;
    private Intent mHomeIntent;
    private Intent mNewsIntent;
    private Intent mAskIntent;
    private Intent mScoreIntent;
    private Intent mSettingIntent;
    /**
     * Tag of the tab on screen; onCheckedChanged, setupIntent and selectSettingTab write it, and
     * it is compared case-insensitively against the TAB_TAG constants.
     */
    private String currentTabTag="";
    private PublicSystem manPub;
    private UserSystem manUser;
    private ToolSystem manTool;
    private MenuSystem manMenu;
    /**
     * History of visited tab tags, appended by onCheckedChanged without consecutive repeats.
     */
    private List<String> tabs = new ArrayList<String>();
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
	 * the first press always shows the hint.
	 */
	private long exitTime; 
    private Bundle bundle;
    private Intent intentPre;
    private ProgressDialog processDialog;
    /**
     * ANDROID_ID of the device, sent with the setup log and with each run log.
     */
    private String mDeviceID="";
    //选项菜单ID
    private static final int MenuID_Exit=1;
    private static final int MenuID_About=2;
    private static final int MenuID_Advice=3;
    private static final int MenuID_Login=4;
    private static final int MenuID_SetArea=5;
    private static final int MenuID_Recommend=6;
    private static final int MenuID_Point=7;
    
    private final static int FLING_MIN_DISTANCE = 50;
    private final static int FLING_MIN_VELOCITY = 0;
    GestureDetector mGestureDetector;
    /**
     * What codes for the handler; each value is distinct, so each message lands on its own switch
     * case.
     */
    private static final int MSG_SetArea=1;
    private static final int MSG_Recommend=2;
    private static final int MSG_ShowAd=3;
    private static final int MSG_CheckLawyer=4;
    private static final int MSG_SetAreaListFail=5;
    private static final int MSG_AddUserScoreSucc=11;
    private static final int MSG_AddUserScoreFail=22;
    
    /**
     * Path of the icon copy written by initImagePath, or null when writing it failed; being public
     * and static, it is readable without a MainTab instance.
     */
    public static String TEST_IMAGE;
    private SharedPreferences sharePre;
    private AlertDialog.Builder builder;
	//快捷图标
	private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private Timer timer;
    
    /**
     * Constant content shared across threads; LoadAllConstThread replaces the whole reference with
     * a new synchronized list rather than adding to it, and the timer reloads while the list is
     * null or empty.
     */
    public static List<ConstContentItem> constList=Collections.synchronizedList(new ArrayList<ConstContentItem>());
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, otherwise
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_tab);
        TraceSystem.addTrace(this, "");
        mDeviceID=Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        
        intentPre = this.getIntent();
        this.bundle = intentPre.getExtras();
		// A missing extras bundle is replaced by an empty one, so the getInt lookups below fall
		// back to their defaults instead of failing.
		if (bundle == null) {
			bundle = new Bundle();
		}      
        manPub=new PublicSystem();
        manUser=new UserSystem();
        manTool=new ToolSystem();
        manMenu=new MenuSystem();
        appState=(MyApp) getApplicationContext();
        appState.setLocationOption();
        // The location client started here is stopped in clearSystem, either on destroy or on a
        // double back press.
        appState.mLocationClient.start();
        
    	// The dialog is not shown here; the handler cases dismiss it.
    	processDialog=new ProgressDialog(this);
        processDialog.setMessage("数据获取中...");
        
        mainTab = (RadioGroup) findViewById(R.id.main_tab);
        // The listener is set before the default button is toggled below, so that toggle reaches
        // onCheckedChanged.
        mainTab.setOnCheckedChangeListener(this);
        // setupIntent builds the tab specs from the intents made here, so prepareIntent must run
        // first.
        prepareIntent();
        setupIntent();
 
        radio_button0 = (RadioButton) findViewById(R.id.radio_button0);
        radio_button1 = (RadioButton) findViewById(R.id.radio_button1);
        radio_button2 = (RadioButton) findViewById(R.id.radio_button2);
        radio_button3 = (RadioButton) findViewById(R.id.radio_button3);
        radio_button4 = (RadioButton) findViewById(R.id.radio_button4);   
        
        //捕获手势事件 
        mGestureDetector = new GestureDetector(this); 
        // The layout passes its touches to onTouch, which forwards them to the gesture detector;
        // being long-clickable lets it consume the down event and so keep receiving the rest of
        // each gesture.
        LinearLayout ll=(LinearLayout)findViewById(R.id.llmain);
        ll.setOnTouchListener(this); 
        ll.setLongClickable(true);  
         
        RadioButton btnMain=(RadioButton)findViewById(R.id.radio_button0);        
        // Checking radio_button0 fires onCheckedChanged, which shows the home tab and puts the
        // home tag first in the tab history.
        btnMain.toggle();
        
        //首次运行统计等信息
        sharePre=this.getSharedPreferences("WorkerRight", MODE_PRIVATE);
        // The first-run default is true. The flag is written false right after the setup-log
        // thread starts, not after it succeeds, so the setup log is tried once per set of app data
        // whatever its outcome.
        boolean bFirstRun=sharePre.getBoolean("FirstRun", true);  
        if(bFirstRun){
            SharedPreferences.Editor sharedata = this.getSharedPreferences("WorkerRight", 0).edit();
            new Thread(run_AddSetupLog).start();
            sharedata.putBoolean("FirstRun", false);
            sharedata.commit();
        }
        //排在CheckLawyer之前
	    if(appState.getPNo()>0&&sharePre.getBoolean("Login_IsLawyer", false)){
	    	appState.setLawyer(true);
	    }else{
	    	appState.setLawyer(false);
	    }        
        // The message is queued, so the push alias and tags are set on the main thread after
        // onCreate returns, using the flag chosen just above.
        handler.sendEmptyMessage(MSG_CheckLawyer);
              
		//判断是否打开特定的Activity
		int openType=bundle.getInt("OpenType", -1);
		// With no OpenType extra the value is -1 and no extra screen opens. Values 2, 4 and 5
		// first switch to the setting tab, so that tab is the one showing beneath the opened
		// screen. Each branch that reads DataID passes -1 when it is absent.
		if(openType==0){
			Intent intent=new Intent(MainTab.this, AskLawyerMain.class);
			Bundle bQ = new Bundle();
			bQ.putInt("index", 1);
			intent.putExtras(bQ);
			startActivity(intent);
		    overridePendingTransition(R.anim.right2left, R.anim.hold);
		}else if(openType==2){
		    selectSettingTab();
		    int pno=bundle.getInt("DataID", -1);
		    Intent intent=new Intent(MainTab.this, PushList.class);
			Bundle b = new Bundle();
			b.putInt("pno", pno);
 			intent.putExtras(b);
			startActivity(intent);
		    overridePendingTransition(R.anim.right2left, R.anim.hold);
		}else if(openType==3){
		    int pno=bundle.getInt("DataID", -1); 
		    Intent intent=new Intent(MainTab.this, QuestionDetail.class);
			Bundle b = new Bundle();
			b.putInt("id", pno);
 			intent.putExtras(b);
			startActivity(intent);
		    overridePendingTransition(R.anim.right2left, R.anim.hold);
		}else if(openType==4){
			    selectSettingTab();
				Intent intent=new Intent(MainTab.this, Chat.class);
				startActivity(intent);
			    overridePendingTransition(R.anim.right2left, R.anim.hold);
		    }else if(openType==5){
			    selectSettingTab();
			    int pno=bundle.getInt("DataID", -1);
			    Intent intent=new Intent(MainTab.this, Advice.class);
				Bundle b = new Bundle();
				b.putInt("pno", pno);
	 			intent.putExtras(b);
				startActivity(intent);
			    overridePendingTransition(R.anim.right2left, R.anim.hold);		    	
		    }else if(openType==9){
			        int pno=bundle.getInt("DataID", -1);
			        Intent intent = new Intent(this, EntrustDetail.class);
					Bundle b = new Bundle();
					b.putInt("pno", pno);
		 			intent.putExtras(b);			         
		        	startActivity(intent);
		        	overridePendingTransition(R.anim.right2left, R.anim.hold);
		    }else if(openType==10){
			        int pno=bundle.getInt("DataID", -1);
			        Intent intent = new Intent(this, EntrustLawyerDetail.class);
					Bundle b = new Bundle();
					b.putInt("pno", pno);
		 			intent.putExtras(b);			         
		        	startActivity(intent);
		        	overridePendingTransition(R.anim.right2left, R.anim.hold);
		    }
		        
        // The icon copy decodes a bitmap and writes a file, so it runs on its own thread rather
        // than the main one.
        new Thread() {
			public void run() {
				initImagePath();
			}
		}.start();
		
		
		// The timer thread runs the first pass after 200 ms and then one every 10000 ms until
		// clearSystem cancels it. Each job below is gated by its own flag, so a job that succeeds
		// is not repeated, while failed or offline ones retry on later passes.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
                // Checked once per pass; with no active network every job in the pass is skipped.
                boolean bNetworkOK=Util.checkNetworkActive(MainTab.this);
                //统计日志
                if(AddRunLoged==false&&bNetworkOK){
                	String deviceVer=Build.VERSION.SDK_INT+"";
                	String appVer=Util.getVersionName(MainTab.this);
                	String packageName=getPackageName();
                	// PNo is read at each attempt, so a user who logs in before the first
                	// successful log is reported with that number.
                	AddRunLogThread tAddRunLog=new AddRunLogThread(mDeviceID,deviceVer,appVer,appState.getPNo(),packageName);
                	tAddRunLog.start();
                }
		    		//加载常规参数 
                   if(appState.isParaLoaded()==false&&bNetworkOK){
				    	// The parameter and menu loads are called inline on the timer thread,
				    	// while the constant load below starts its own thread.
				    	ResultData result=manTool.getParameter();
						if(result.isSucc()){
							String strContent=result.getData().toString();
							Util.SaveParameter(appState, strContent);
							appState.setParaLoaded(true);
						}
				    }
                   if((constList==null||constList.size()<1)&&bNetworkOK){
                	   LoadConst();
                   }
                   //加载菜单
                   if(appState.isMenuLoaded()==false&&bNetworkOK){
				    	ResultData result=manMenu.getAllMenu();
						if(result.isSucc()){
							appState.setMenuLoaded(true);  
							// On success the menu list goes to MyApp and the XML from GetXML is
							// stored as "AllMenu_Xml"; on failure the menu flag stays false and
							// the next pass retries.
							String strContent=manMenu.GetXML(); 
							List<MenuItem> menuList=(List<MenuItem>)result.getData();
							appState.setMenu(menuList);
						    SharedPreferences.Editor sharedata = MainTab.this.getSharedPreferences("WorkerRight", 0).edit();
							sharedata.putString("AllMenu_Xml", strContent);   
							sharedata.commit();									
						}
				    }
			}
		}, 200, 10000);
        		
    }
    /**
     * Shows the setting tab and checks radio_button4. If that button was not already checked, the
     * check also reaches onCheckedChanged, which sets the same tab again and records it in the
     * history.
     */
    private void selectSettingTab(){
        mTabHost.setCurrentTabByTag(TAB_TAG_SETTING);
        currentTabTag = TAB_TAG_SETTING;
        mainTab.check(R.id.radio_button4);
    }
    private class CheckLoginThread extends Thread{
    	public CheckLoginThread(){
    	}
    	@SuppressWarnings("unused")
		public void run(){
    	    String strLoginGuid=sharePre.getString("Login_GUID", "");
    	    String strLoginName=sharePre.getString("Login_User_Name", "");
    	    if(strLoginGuid.length()>0&&strLoginName.length()>0){
        	    LoginResult result=manUser.checkRememberUserLogin(strLoginName, strLoginGuid);  
        	    if(result.isPostSucc()){
        	    	LoginChecked=true;
        	        SharedPreferences.Editor sharedata = MainTab.this.getSharedPreferences("WorkerRight", 0).edit();
        	    	if(result.isSucc()){
        	    			appState.setPNo(result.getPno());
        	    			appState.setLoginName(strLoginName);
        	    			appState.setLoginTime(sharePre.getString("Login_Date", ""));
        	    			appState.setLawyer(result.isLawyer());
        	    			appState.setMustBindMobile(result.isMustBindMobile());
        	    			sharedata.putBoolean("Login_IsLawyer", result.isLawyer());
        	    			handler.sendEmptyMessage(MSG_CheckLawyer);
           	    	}else{
	    	    			appState.setPNo(0);
	    	    			appState.setLoginName("");
	    	    			appState.setLoginTime("");
	    	    			appState.setLawyer(false);
	    	    			appState.setMustBindMobile(false);
	        	    		sharedata.putInt("Login_User_PNo", 0);  
	        	    		sharedata.putString("Login_User_Name", "");
	        	    		sharedata.putString("Login_Date", ""); 
	        	    		sharedata.putString("Login_GUID", ""); 
	        	    		sharedata.putBoolean("Login_IsLawyer", false); 
	        	    		handler.sendEmptyMessage(MSG_CheckLawyer);
        	    	}
    	    		sharedata.commit();
        	    }		
    	    }  	
    	}
	}
    /**
     * On a successful fetch, the parsed list replaces constList and the raw XML is saved as
     * history under the pair (-1, 5001) with the current time. On a failed fetch, the same history
     * entry is parsed instead. A successful fetch that parses to null changes nothing and does not
     * fall back to history.
     */
    private class LoadAllConstThread extends Thread{
    	public LoadAllConstThread(){
    	}
    	public void run(){
    		DatabaseManager db=new DatabaseManager(MainTab.this);
		    ResultData result=manTool.GetConstContentAll();
			if(result.isSucc()){
				String strXml=result.getData().toString();
				List<ConstContentItem> lConst=manTool.readMoreContentXML(strXml);
				if(lConst!=null){
					constList=Collections.synchronizedList(lConst);
					db.saveHistory(-1, 5001, strXml, System.currentTimeMillis());
				}
			}else{
				//从历史数据中读取
				String strHistoryXml=db.getHistoryDataXml(-1, 5001);
    			// An empty string means no stored history, which leaves constList as it was.
    			if(strHistoryXml.length()>0){
    				constList=Collections.synchronizedList(manTool.readMoreContentXML(strHistoryXml));
				}	
			}					
    	}
	}
    /**
     * Returns at once; constList changes later, on the loading thread.
     */
    public void LoadConst(){
       LoadAllConstThread t=new LoadAllConstThread();
       t.start();    	
    }
	/**
	 * Sends the one-time setup log; its result is not checked.
	 */
	Runnable run_AddSetupLog=new Runnable() {
		public void run() {
			manPub.addDeviceSetup(mDeviceID, 13);
		}
	};	
	/**
	 * Holds its arguments as captured on the timer thread and sends one run log; only a successful
	 * result sets AddRunLoged.
	 */
	public class AddRunLogThread extends Thread{
		int userPNo=0;
		String deviceID="";
		String deviceVer="";
		String appVer="";
		String packageName="";
		public AddRunLogThread(String deviceID,String deviceVer,String appVer,int userPNo,String packageName){
			this.userPNo=userPNo;
			this.deviceID=deviceID;
			this.deviceVer=deviceVer;
			this.appVer=appVer;
			this.packageName=packageName;
		}
		public void run(){
	        ResultData data=manPub.addRunLog(deviceID, deviceVer, appVer, userPNo,packageName);
	        if(data.isSucc()){
	        	AddRunLoged=true;
	        }		
		}
	}
	private static final String FILE_NAME = "/icon.png";
    /**
     * Copies the icon resource to "/icon.png" under the cache path given by the mob tools utility,
     * and only once: an existing file is kept as it is. Any Throwable leaves TEST_IMAGE null, so
     * readers see no image rather than a path to a missing file.
     */
    private void initImagePath() {
		try {
			String cachePath = com.mob.tools.utils.R.getCachePath(this, null);
			TEST_IMAGE = cachePath + FILE_NAME;
			File file = new File(TEST_IMAGE);
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
				FileOutputStream fos = new FileOutputStream(file);
				// 100 is the highest quality value that Bitmap.compress accepts.
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch(Throwable t) {
			t.printStackTrace();
			TEST_IMAGE = null;
		}
	}
    private void initJPush(){
    	//初始化极光推送的代码
    	JPushInterface.init(getApplicationContext()); 
    	JPushInterface.setLatestNotificationNumber(getApplicationContext(), 1);
       	JPushInterface.resumePush(getApplicationContext());
    }
    
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there; worker threads post to it when the UI must change.
     */
    private Handler handler = new Handler(){ 
		public void handleMessage(Message msg) { 
		    switch(msg.what){
			    case MSG_SetArea:
			    	// The area builder and its dialog are built on the first MSG_SetArea and
			    	// reused afterwards; a null builder shows a no-area-data toast instead.
			    	if(builder==null){
			    		AreaSelect as=new AreaSelect();
				        builder = as.OpenSetArea(MainTab.this);
			    	}
			    	processDialog.dismiss();
			    	
		        	if(builder!=null){
			    		if(mDialogArea==null){
				            mDialogArea = builder.create();
			    		}
			    		mDialogArea.show(); 
		        	}
		        	else{
		        		Toast.makeText(MainTab.this, "没有地区数据", Toast.LENGTH_SHORT).show();
		        	}	        	
			    	break;
			    case MSG_SetAreaListFail:
			    	processDialog.dismiss();
			    	break;			    	
			    case MSG_AddUserScoreFail:
			    	Toast.makeText(MainTab.this, "增加积分失败", Toast.LENGTH_LONG).show();
			    	processDialog.dismiss();
			    	break;
			    case MSG_Recommend:
			    	processDialog.dismiss();
			    	break;
			    case MSG_ShowAd:
			    	break;
			    case MSG_CheckLawyer:
			    	//按是否律师设置推送别名和标签
			    	HashSet<String> tags = new HashSet<String>();
			    	if(appState.isLawyer()){
			    		tags.add("lawyer");
			    	}else{
			    		tags.add("all");
			    	}
			    	JPushInterface.setAliasAndTags(getApplicationContext(), appState.getPNo()+"", tags);
			    	break;
			    	//增加积分 
			    case MSG_AddUserScoreSucc: 
			    	break;		    		    
		    }
		}
	};  
 	/**
 	 * Builds one intent with its extras for each of the five tabs and resets IsLawyerView to
 	 * false.
 	 */
 	private void prepareIntent(){
 		mHomeIntent = new Intent(this, Home.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", 0);
        mHomeIntent.putExtras(bundle);
 		
 		mNewsIntent = new Intent(this, NewsMain.class);
 		Bundle bundleNews = new Bundle();
	    bundleNews.putInt("pid", 166);
	    bundleNews.putString("local", getString(R.string.icon_text_zxdt));
	    bundleNews.putString("mainTitle", getString(R.string.main_tab_news));
	    bundleNews.putBoolean("ShowTime", false);
	    mNewsIntent.putExtras(bundleNews);
        
        mAskIntent = new Intent(this, LawyerService.class);
        Bundle bundleAsk = new Bundle();
        bundleAsk.putBoolean ("showBack", false);
        mAskIntent.putExtras(bundleAsk);
        IsLawyerView=false;

        mScoreIntent = new Intent(this, Point.class);
        mSettingIntent = new Intent(this, Set.class);   
 	}
 	/**
 	 * Adds the tabs in the order home, ask, news, score, setting, which matches radio_button0 to
 	 * radio_button4 in onCheckedChanged, then shows home.
 	 */
 	private void setupIntent() {
        this.mTabHost = getTabHost();
        TabHost localTabHost = this.mTabHost;
        
        localTabHost.addTab(buildTabSpec(TAB_TAG_HOME, R.string.main_tab_home,
                R.drawable.tab_home_radio, mHomeIntent));
        
        localTabHost.addTab(buildTabSpec(TAB_TAG_ASK, R.string.main_tab_ask,
                R.drawable.tab_ask_radio, mAskIntent));        
 
        
        localTabHost.addTab(buildTabSpec(TAB_TAG_NEWS, R.string.main_tab_news,
                R.drawable.tab_news_radio, mNewsIntent));
        
        localTabHost.addTab(buildTabSpec(TAB_TAG_SCORE, R.string.main_tab_score,
                R.drawable.tab_score_radio, mScoreIntent));
        
        localTabHost.addTab(buildTabSpec(TAB_TAG_SETTING, R.string.main_tab_setting,
                R.drawable.tab_setting_radio, mSettingIntent));  
        
        this.mTabHost.setCurrentTabByTag(TAB_TAG_HOME);
        currentTabTag=TAB_TAG_HOME;        
    }
	public void changeTab(){
	}
    /**
     * Each tab's content is the activity its intent starts inside the tab host, with the label
     * text and the icon drawable as its indicator.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
            final Intent content) {
        return this.mTabHost.newTabSpec(tag).setIndicator(getString(resLabel),
                getResources().getDrawable(resIcon)).setContent(content);
    }
    
	/**
	 * Switches to the tab for the checked button and appends its tag to the history unless it
	 * equals the last entry, ignoring case. Checking home, ask, ask gives [home, ask], while home,
	 * ask, home gives [home, ask, home].
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_button0:
			mTabHost.setCurrentTabByTag(TAB_TAG_HOME);
		    currentTabTag=TAB_TAG_HOME;
			break;
		case R.id.radio_button1:
			mTabHost.setCurrentTabByTag(TAB_TAG_ASK);
	      	currentTabTag=TAB_TAG_ASK;
			break;
		case R.id.radio_button2:
			mTabHost.setCurrentTabByTag(TAB_TAG_NEWS);
		    currentTabTag=TAB_TAG_NEWS;
			break;
		case R.id.radio_button3:
			mTabHost.setCurrentTabByTag(TAB_TAG_SCORE);
		    currentTabTag=TAB_TAG_SCORE;
			break;
		case R.id.radio_button4:
			mTabHost.setCurrentTabByTag(TAB_TAG_SETTING);
		    currentTabTag=TAB_TAG_SETTING;
			break;
		// An unknown id keeps currentTabTag, so it matches the last history entry and nothing is
		// appended.
		default:
			break;
		}
		
		String strLastTab="";
	    int nSize=tabs.size();
	    if(nSize>0){
	    	strLastTab=(String)tabs.get(nSize-1);
	    }
	    if(!strLastTab.equalsIgnoreCase(currentTabTag)){
	    	tabs.add(currentTabTag);
	    }
	}
	
    /**
     * Handles the back and menu keys before the default dispatch. A first back press, or one more
     * than 2000 ms after the last, shows the exit hint and stores the time. A second press within
     * 2000 ms, such as at 11500 after 10000, runs clearSystem, finishes and kills the process.
     * Auto-repeats from a held key are ignored by the repeat-count check.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode= event.getKeyCode();
        int action = event.getAction();
    	boolean z=true;
        if (keyCode== KeyEvent.KEYCODE_BACK) {
            if (action== KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            	if (System.currentTimeMillis() - exitTime > 2000) { 
            		Toast.makeText(getApplicationContext(), "再按一次退出" + getText(R.string.app_name), Toast.LENGTH_SHORT).show(); 
   					exitTime = System.currentTimeMillis();
   				} else {
   					clearSystem();
   					finish();
   					android.os.Process.killProcess(android.os.Process.myPid());
   					System.exit(0);
   				}  
            	return z;
            }
        }
        if (keyCode== KeyEvent.KEYCODE_MENU ) {
        	if(action == KeyEvent.ACTION_DOWN) {
               	// The menu key opens the options menu of the activity shown in the current tab,
               	// not this activity's own menu.
               	Activity ac=getLocalActivityManager().getCurrentActivity();
            	ac.openOptionsMenu();
               	return z;
        	}
        }
        z=super.dispatchKeyEvent(event);// 当返回true时用于阻断KeyUp、KeyDown、KeyLongPress事件。
    	return z;
    }
    private void SelectRadio(){

    	if(currentTabTag.equalsIgnoreCase(TAB_TAG_HOME)){
    		radio_button0.setChecked(true); 
        }
        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_ASK)){
    		radio_button1.setChecked(true); 
        }
        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_NEWS)){
    		radio_button2.setChecked(true); 
        }
        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_SCORE)){
    		radio_button3.setChecked(true); 
        }
        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_SETTING)){
    		radio_button4.setChecked(true); 
        }
    	
    }
    /**
     * Returns false, so key-down events are not consumed here; back and menu key-downs have
     * already returned from dispatchKeyEvent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }    
    /**
     * Asks for confirmation before finishing and killing the process; cancel only closes the
     * dialog, and an exception while building the dialog is printed.
     */
    protected void dialog() { 
       try{ 
       AlertDialog.Builder builder=new AlertDialog.Builder(this); 
       builder.setMessage("确定要退出吗？").setTitle("提示") 
       .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
             @Override 
             public void onClick(DialogInterface dialog,int which) { 
                   dialog.dismiss();  
                   MainTab.this.finish(); 
                   android.os.Process.killProcess(android.os.Process.myPid());
                   System.exit(0); 
             } 
            }) 
       .setNegativeButton("取消", new DialogInterface.OnClickListener() { 
             @Override 
             public void onClick(DialogInterface dialog, int which) { 
                  dialog.dismiss(); 
             } 
            }); 
       builder.create().show(); 
       }catch(Exception ex){ 
      ex.printStackTrace(); 
       } 
    }
    /**
     * Area dialog cached by the MSG_SetArea case.
     */
    private AlertDialog mDialogArea=null;
	/**
	 * Items sort by their order argument, so they appear as recommend (1), point (2), about (3),
	 * set area (4), login (5) and exit (6). The first three are in group Menu.FIRST and the rest
	 * in group 2. Returning true lets the menu be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
        menu.add(Menu.FIRST, MenuID_About, 3, getResources().getString(R.string.menu_main_about)).setIcon(R.drawable.menu_about);
        menu.add(Menu.FIRST, MenuID_Point, 2, getResources().getString(R.string.menu_main_point)).setIcon(R.drawable.menu_point);
        menu.add(Menu.FIRST, MenuID_Recommend, 1, getResources().getString(R.string.menu_main_recommend)).setIcon(R.drawable.menu_recommend);
        menu.add(2, MenuID_SetArea, 4, getResources().getString(R.string.menu_main_set_area)).setIcon(R.drawable.menu_set_area);
        menu.add(2, MenuID_Login, 5, getResources().getString(R.string.menu_main_login)).setIcon(R.drawable.menu_login);
        menu.add(2, MenuID_Exit, 6, getResources().getString(R.string.menu_main_exit)).setIcon(R.drawable.menu_exit);	
    	return true;
    }
    /**
     * Starts the screen for the chosen item with the same slide-in transition. Login opens Login
     * when PNo is below 1 and LoginInfo otherwise, and set area waits for a result under
     * RC_SetArea. Every item is reported as handled.
     */
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case MenuID_Exit:{
				dialog();
				break;
			}
			case MenuID_About:{
				intent = new Intent(this, About.class);
				startActivity(intent);	
			    overridePendingTransition(R.anim.right2left, R.anim.hold);	
				break;
			}
			case MenuID_Point:{
					intent = new Intent(this, Point.class);
					Bundle buddle=new Bundle();
			   		buddle.putBoolean ("showBack", true);
			   		intent.putExtras(buddle);
					startActivity(intent);	
				    overridePendingTransition(R.anim.right2left, R.anim.hold);		
					break;
			}
			case MenuID_Recommend:{
				intent = new Intent(this, RecommendDownload.class);
				startActivity(intent);	
			    overridePendingTransition(R.anim.right2left, R.anim.hold);		
				break;
			}
			case MenuID_Advice:{			
				intent = new Intent(this, Advice.class);
				startActivity(intent);	
			    overridePendingTransition(R.anim.right2left, R.anim.hold);				
				break;
			}
			case MenuID_Login:{
				int userPNo=appState.getPNo();
				if(userPNo<1){					
					intent = new Intent(this, Login.class);
					startActivity(intent);	
				    overridePendingTransition(R.anim.right2left, R.anim.hold);				    
				}else{
					intent = new Intent(this, LoginInfo.class);
					startActivity(intent);	
				    overridePendingTransition(R.anim.right2left, R.anim.hold);	
				}				
				break;
			}	
			case MenuID_SetArea:{
	    			intent = new Intent(this, AreaSelector.class);
	    			
	    			startActivityForResult(intent, RC_SetArea);  
	    			overridePendingTransition(R.anim.right2left, R.anim.hold);	
				break;
			}	
			
		}
		return true;
	}
	
	//界面停止销毁
    protected void onDestroy() {		
    	super.onDestroy();
    	clearSystem();
    }
    /**
     * Stops ShareSDK, the location client and the timer; it runs from onDestroy and also before
     * the process is killed on a double back press. Timer.cancel does not interrupt a pass that is
     * already running.
     */
    private void clearSystem(){
   	    ShareSDK.stopSDK(this);
   	    appState.mLocationClient.stop();
   	    if(timer!=null){
    	    timer.cancel();
    	}
    }
	//手势控制
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result decides whether the touch is consumed; because onDown returns
		// false, a down event is left to the layout itself.
		return mGestureDetector.onTouchEvent(event);
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
	    if (e1.getX() - e2.getX()>FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
	    	//左移
	    } else if (e2.getX() - e1.getX()>FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
	    	//右移
	    }
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	private void DirectTab(boolean isToRight){
		if(isToRight){
	    	if(currentTabTag.equalsIgnoreCase(TAB_TAG_HOME)){
	    		radio_button1.setChecked(true); 
	        }
	        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_ASK)){
	    		radio_button2.setChecked(true); 
	        }
	        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_NEWS)){
	    		radio_button3.setChecked(true); 
	        }
	        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_SCORE)){
	    		radio_button4.setChecked(true); 
	        }			
		}else{
	    	if(currentTabTag.equalsIgnoreCase(TAB_TAG_ASK)){
	    		radio_button0.setChecked(true); 
	        }
	        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_NEWS)){
	    		radio_button1.setChecked(true); 
	        }
	        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_SCORE)){
	    		radio_button2.setChecked(true); 
	        }
	        else if(currentTabTag.equalsIgnoreCase(TAB_TAG_SETTING)){
	    		radio_button3.setChecked(true); 
	        }			
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch on the window reaches the gesture detector first, but the return value is
		// always that of the normal dispatch, so the detector never blocks an event.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}	
	@Override
	protected void onPause() {

		// A transition queued in AnimationUtil is applied once and then cleared, before the
		// default pause runs.
		if (AnimationUtil.ANIM_IN != 0 || AnimationUtil.ANIM_OUT != 0) { 
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
		JPushInterface.onPause(this);
	}	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(MainTab.RefreshTab==true){
			changeTab();
			RefreshTab=false;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with JPushInterface.onPause in onPause.
		JPushInterface.onResume(this);
	}
    /**
     * Request code for the area selector, matched in onActivityResult.
     */
    private static final int RC_SetArea=1;
    /**
     * Only RC_SetArea with RESULT_OK is handled: the chosen area's id and name from the result
     * extras are stored as AREA_ID and AREA_Name. A cancelled selection leaves the stored area
     * unchanged, and a missing AreaID is stored as 0.
     */
    @SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case RC_SetArea:
			if (Activity.RESULT_OK == resultCode){
				Bundle bunde=data.getExtras();
	    		String strAreaName=bunde.getString("AreaName");
	    		int nAreaID=bunde.getInt("AreaID");
	    		SharedPreferences.Editor sharedata = this.getSharedPreferences("WorkerRight", 0).edit();
				sharedata.putInt("AREA_ID", nAreaID);  
				sharedata.putString("AREA_Name", strAreaName);
				sharedata.commit();		
			}
			break;
		}
	} 
	Runnable run_OpenArea=new Runnable() {
		public void run() {	
			try {
				AreaSelect as=new AreaSelect();
				if (as.SetAreaList(MainTab.this)) {
					handler.sendEmptyMessage(MSG_SetArea);
				}
				else{
					handler.sendEmptyMessage(MSG_SetAreaListFail);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
		}
	};
	Runnable run_FirstSetArea=new Runnable() {
		public void run() {	
			try {
				ResultData rd=manPub.getAreaIDAndNameByIP();
				if(rd.isSucc()){
					AreaData area=(AreaData)rd.getData();
					int areaID=area.getId();
					String areaName=area.getTitle();
					if(areaID>0){ 
						SharedPreferences.Editor sharedata = MainTab.this.getSharedPreferences("WorkerRight", 0).edit();
						sharedata.putInt("AREA_ID", areaID);   
						sharedata.putString("AREA_Name", areaName);
						sharedata.commit();	
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	};
		

}
