/*
 * Settings screen that shows three menu lists (account activity, personal items, system items) and
 * opens a different screen for each tapped row, chosen by the row's type ID. Network work runs on
 * plain background threads: loading user counts, checking the remembered login, reading point
 * scores, fetching update info and downloading a new APK. Each thread reports through `handler`,
 * and because `handler` runs on the main thread it is the only place that touches views and
 * dialogs. Mutable state is shared between threads and the handler through instance fields such as
 * `lastVer`, `downUrl`, `fileSize`, `downloadSize` and `mDownloading`. Area and chat state are
 * also kept in the "WorkerRight" shared preferences so they survive restarts.
 */
package com.sydara.dgwq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.sydara.dgwq.activitys.About;
import com.sydara.dgwq.activitys.Advice;
import com.sydara.dgwq.activitys.AreaSelector;
import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.Chat;
import com.sydara.dgwq.activitys.Favorite;
import com.sydara.dgwq.activitys.HelpList;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.LoginInfo;
import com.sydara.dgwq.activitys.MyCommentList;
import com.sydara.dgwq.activitys.Point;
import com.sydara.dgwq.activitys.PushList;
import com.sydara.dgwq.activitys.RecommendDownload;
import com.sydara.dgwq.activitys.Register;
import com.sydara.dgwq.activitys.UpdateUserInfo;
import com.sydara.dgwq.controls.AreaSelect;
import com.sydara.dgwq.downapk.DownloadFileBean;
import com.sydara.dgwq.downapk.DownloadManager;
import com.sydara.dgwq.listener.SetAreaEvent;
import com.sydara.dgwq.listener.SetAreaListener;
import com.sydara.dgwq.util.AdviceSystem;
import com.sydara.dgwq.util.AnimationUtil;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.MoreItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveToHistoryThread;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.TraceSystem;
import com.sydara.dgwq.util.UserInfo;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.wradapter.MoreListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/*设置*/
public class Set extends Activity
{
	private MyApp appState;
	/**
	 * Row models for the three lists. Each is built once in onCreate, then changed in place and
	 * redrawn with the matching adapter's notifyDataSetChanged.
	 */
	private List<MoreItem> itemsSystem, itemsPerson,itemsHD;
	private ListView lvSystem = null,lvPerson=null,lvHD=null;
	private MoreListAdapter adapterSystem = null,adapterPerson=null,adapterHD=null;
	private Button back, search,btnReg,btnLogin;
	private LinearLayout llLogin,llPersonal,llHD;
	private ScrollView scroll;
	private TextView tvLoginRemark;
	private SharedPreferences sharePre;
	/**
	 * `what` codes for `handler`. They are a separate numbering from the RC_ request codes, so
	 * equal values such as MSG_SetArea and RC_Login do not clash.
	 */
	private static final int MSG_SetArea = 1,MSG_Recommend=2,MSG_LoadUserInfoSucc=3,MSG_LoginSucc=4,MSG_GetScoreSucc=5,MSG_LoadUserInfoFail=6,MSG_SetAreaListFail=7;
	private static final int MSG_SHOW_DOWNLOAD_PROGRESS=10,MSG_DOWNLOAD_PROGRESS_REFRESH=11,MSG_HIDE_DOWNLOAD_PROGRESS=12,MSG_GetUpdateInfoSucc=13,MSG_GetUpdateInfoFail=14,MSG_DownloadUpdate=15,MSG_DOWNLOAD_Finish=16;
	private static final int MSG_ShareSucc = 111, MSG_ShareFail = 222, MSG_ShareStart = 333,MSG_ShareVerifyError=444,MSG_ViewAd=100;
	private ProgressDialog processDialog;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int RC_Login=1,RC_Reg=4,RC_Chat=5,RC_SetArea=6;
	private AlertDialog.Builder AlterDownload;
	private Dialog dialogDownload;
    private ProgressBar pbDownload;
    private TextView tvMsg;
    private LinearLayout llDownload;
    private LayoutInflater layoutInflater;
	private Intent intent;
	private UserSystem manUser;
	/**
	 * Login number of the current user, copied from MyApp. A value below 1 means nobody is logged
	 * in, and this value decides which sections are shown.
	 */
	private int mUserPNo=0;
	/**
	 * True until the first onResume runs. It stops onResume from reloading user info that onCreate
	 * has just started loading.
	 */
	private boolean mFirst=true;
	private ToolSystem toolSystem;
	private String content;
	/**
	 * Latest version name and APK URL, written by run_GetUpdateInfo on a worker thread and read by
	 * the handler and DownApp.
	 */
	private String lastVer;
	private String downUrl;
    /**
     * Byte counts copied from the download task by DownApp each polling round, and turned into a
     * percentage by RefreshDownloadProgress.
     */
    private int fileSize=0;
    private int downloadSize=0;
    private DownloadManager downloadManager;
    private AlertDialog.Builder builder;
    private DataReceiver dataReceiver;
    private AlertDialog mDialogArea=null;
    /**
     * Set when the user taps the update row before update info has arrived. The fetch then
     * continues straight into the download prompt instead of only refreshing the row remark.
     */
    private boolean MustDownloadUpdate=false;
    private boolean UpdateInfoLoaded=false;
    /**
     * Guards against starting a second DownApp. It is set when a download starts and cleared by
     * MSG_DOWNLOAD_Finish.
     */
    private boolean mDownloading=false;
        
	public void onCreate(Bundle savedInstanceState)
	{
		// The title bar must be disabled before setContentView, because window features cannot be
		// requested once content is set.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.set);
		TraceSystem.addTrace(this, "");
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();  
		filter.addAction("BroadcastAction_RefreshChat0");
		filter.addAction("BroadcastAction_RefreshAdviceList0");
        // The receiver stays registered for the whole life of the activity and is unregistered in
        // onDestroy.
        registerReceiver(dataReceiver, filter);      
		// The device ID lets run_LoadAdviceCount look up feedback counts when no user is logged
		// in.
		this.mDeviceID = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);		
		this.processDialog = new ProgressDialog(this);
		this.processDialog.setMessage("数据获取中...");
		this.toolSystem = new ToolSystem();
		this.manUser = new UserSystem();
		// `as` is a field initializer, so it already exists here even though it is declared
		// further down. The listener keeps the area row in step with AreaSelect's choices.
		this.as.addSetAreaListener(new AfterSetArea());
		this.appState = (MyApp) this.getApplicationContext();
		this.sharePre = this.getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE);
		
		this.llLogin = (LinearLayout) this.findViewById(R.id.llLogin);
		this.llPersonal = (LinearLayout) this.findViewById(R.id.llPersonal);
		this.llHD= (LinearLayout) this.findViewById(R.id.llHD);
		this.scroll=(ScrollView)this.findViewById(R.id.scroll);
		this.tvLoginRemark=(TextView)this.findViewById(R.id.tvLoginRemark);
		// The login state read here decides which sections are visible. onResume and
		// onActivityResult re-read it later because another screen may log in or out.
		this.mUserPNo = this.appState.getPNo();  
		//获取下载的信息
		Thread t=new Thread(this.run_GetUpdateInfo);
		// Update info is fetched on every open, so the update row can show whether a newer version
		// exists before the user taps it.
		t.start();
		if (this.mUserPNo > 0)
		{
			// The progress dialog is dismissed by the handler on both MSG_LoadUserInfoSucc and
			// MSG_LoadUserInfoFail.
			this.processDialog.show();
			Thread tLoadUserInfo = new Thread(this.run_LoadUserInfo);
			tLoadUserInfo.start();
			this.llLogin.setVisibility(View.GONE);
			this.llPersonal.setVisibility(View.VISIBLE);
			this.llHD.setVisibility(View.VISIBLE);
		}
		else
		{
			this.llLogin.setVisibility(View.VISIBLE);
			this.llPersonal.setVisibility(View.GONE);
			this.llHD.setVisibility(View.GONE);
		}
						
		this.back = (Button) this.findViewById(R.id.back);
		this.back.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				Set.this.finish();
				Set.this.overridePendingTransition(0, R.anim.left2right);	
			}
		});
		this.search = (Button) this.findViewById(R.id.search);
		this.search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				intent = new Intent(Set.this,Search.class);
				Set.this.startActivity(intent);
				Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		
		this.btnLogin=(Button)this.findViewById(R.id.btnLogin);
		this.btnLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{		
				openLogin();	
			}
		});
		
		this.btnReg=(Button)this.findViewById(R.id.btnReg);
		this.btnReg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{		
				// The result comes back to onActivityResult under RC_Reg, which then opens Login
				// with the new account's name and password.
				Intent intent = new Intent(Set.this, Register.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				Set.this.startActivityForResult(intent, RC_Reg);				
				overridePendingTransition(R.anim.right2left, R.anim.hold);
				AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
			}
		});
		
		this.lvHD = (ListView) this.findViewById(R.id.lvHD);
		this.setHDListData();
		this.adapterHD = new MoreListAdapter(this, this.itemsHD);
		this.lvHD.setAdapter(this.adapterHD);
		this.lvHD.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3)
			{
				// The row's type ID, not its position, picks the target screen. Rows can therefore
				// be reordered in setHDListData without changing this switch.
				MoreItem item = Set.this.itemsHD.get(pos); 
				switch (item.getTypeID())
				{
				case 9:
					intent = new Intent(Set.this,AskLawyerMain.class);
					Bundle buddle=new Bundle();
					buddle.putInt("index", 1);
					intent.putExtras(buddle);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 12:
					intent = new Intent(Set.this,MyCommentList.class);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 14:	
					intent = new Intent(Set.this,PushList.class);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 15:
					intent=new Intent(Set.this,Chat.class);
					Set.this.startActivityForResult(intent, RC_Chat);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
					default:
					break;
				}
			}
		});
		
		this.lvPerson = (ListView) this.findViewById(R.id.lvPersonal);
		this.setPersonalListData();
		this.adapterPerson = new MoreListAdapter(this, this.itemsPerson);
		this.lvPerson.setAdapter(this.adapterPerson);
		this.lvPerson.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3)
			{
				// Uses the same type-ID dispatch as the other lists, over the rows built in
				// setPersonalListData.
				MoreItem item = Set.this.itemsPerson.get(pos);              
				switch (item.getTypeID())
				{
				case 4:
					intent = new Intent(Set.this,Favorite.class);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 5:
				{
					// The login row shows Login when logged out and LoginInfo when logged in. Both
					// use RC_Login, so onActivityResult refreshes the section either way.
					if (Set.this.appState.getPNo()<1)
					{
						intent = new Intent(Set.this, Login.class);
						Set.this.startActivityForResult(intent, RC_Login);
						overridePendingTransition(R.anim.right2left, R.anim.hold);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					}
					else
					{
						intent = new Intent(Set.this,LoginInfo.class);
						Bundle b=new Bundle();
						// The names come from the last successful refreshUserInfo and are still
						// empty strings if user info has not loaded yet.
						b.putString("username",Set.this.mUserName);
						b.putString("realname",Set.this.mRealName);
						intent.putExtras(b);
						Set.this.startActivityForResult(intent, RC_Login);
						overridePendingTransition(R.anim.right2left, R.anim.hold);
						AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					}
					break;
				}
				case 7:
				{
					intent = new Intent(Set.this,Point.class);
					Bundle buddle=new Bundle();
					buddle.putBoolean("showBack", true);
					intent.putExtras(buddle);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);						
					break;
				}
				case 10:
					intent = new Intent(Set.this,UpdateUserInfo.class);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
				break;
				default:
					break;
				}
			}
		});

		this.lvSystem = (ListView) this.findViewById(R.id.lvSystem);
		this.setSystemListData();
		this.adapterSystem = new MoreListAdapter(this, this.itemsSystem);
		this.lvSystem.setAdapter(this.adapterSystem);
		this.lvSystem.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3)
			{				
				MoreItem item = Set.this.itemsSystem.get(pos);
				switch (item.getTypeID())
				{				
				case 1:
					intent = new Intent(Set.this,AreaSelector.class);
					// AreaSelector returns its choice to onActivityResult under RC_SetArea, where
					// it is saved to preferences.
					Set.this.startActivityForResult(intent, RC_SetArea);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 2:
					intent = new Intent(Set.this,RecommendDownload.class);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 3:
					intent = new Intent(Set.this, About.class);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 6:
					intent = new Intent(Set.this,Advice.class);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				case 8:
				{
					Bundle bundle = new Bundle();
					bundle.putInt("id", 111113);
					bundle.putInt("dataType", 5000);
					bundle.putString("mainTitle", Set.this.getText(R.string.title_menu_set_help).toString());
					intent = new Intent(Set.this, HelpList.class);
					intent.putExtras(bundle);
					Set.this.startActivity(intent);
					Set.this.overridePendingTransition(R.anim.right2left, R.anim.hold);	
					AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
					break;
				}
				case 11:
					// Checks run in this order: network, then external storage, and only then is
					// the update flow started.
					if(!Util.checkNetworkActive(Set.this)){
          			  	//无网络
						Toast toast=Toast.makeText(Set.this, Set.this.getString(R.string.no_network_error), Toast.LENGTH_SHORT);
						toast.show();
						return;
          			}
          			if(!Set.this.isExistSDCard()){
          				//没有SDCard
						Toast.makeText(Set.this,"不存在SDCard,无法保存文件，请装上SDCard后重试",Toast.LENGTH_LONG).show();
						return;
          			}
          			// If the version and URL are already known, the prompt is shown at once.
          			// Otherwise MustDownloadUpdate makes the fresh fetch post MSG_DownloadUpdate
          			// instead of MSG_GetUpdateInfoSucc.
          			if(UpdateInfoLoaded){
          				handler.sendEmptyMessage(MSG_DownloadUpdate);
          			}else{
          				//获取下载的信息
          				MustDownloadUpdate=true;
          				Thread t=new Thread(Set.this.run_GetUpdateInfo);
          				t.start();
          			}
					break;
				default:
					break;
				}
			}
		});
	}   
	
	private void openLogin(){
		// Opens Login with empty credentials. The overload below is used to pre-fill a
		// just-registered account.
		openLogin("","");
	}
			
	private void openLogin(String userName,String pwd){
		Intent intent = new Intent(Set.this, Login.class);
		Bundle bundle = new Bundle();
		bundle.putString("username", userName);
		bundle.putString("password", pwd);
		intent.putExtras(bundle);
		// RC_Login makes onActivityResult re-read the login number and refresh the personal
		// section when Login finishes.
		Set.this.startActivityForResult(intent, RC_Login);
		overridePendingTransition(R.anim.right2left,
				R.anim.hold);
		AnimationUtil.setLayout(R.anim.right2left, R.anim.hold);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume because the area may have been changed on another screen and saved
		// in preferences.
		this.refreshArea();
		int nRegScore = this.appState.getRegisterScore();
		// Scores are cached in MyApp. A register score of 0 or less is taken as "not loaded yet"
		// and fetched by GetScore; otherwise the login remark is drawn straight from the cached
		// value.
		if (nRegScore <= 0)
		{
			GetScore ts = new GetScore();
			ts.start();
		}
		else
		{
			this.handler.sendEmptyMessage(MSG_GetScoreSucc);
		}
		
		// The login number is re-read because another screen may have logged out while this one
		// was paused.
		appState = (MyApp) this.getApplicationContext();
		mUserPNo = this.appState.getPNo();
		if(this.mUserPNo < 1){
			this.clearUserInfo();
			this.llLogin.setVisibility(View.VISIBLE);
			this.llPersonal.setVisibility(View.GONE);
			this.llHD.setVisibility(View.GONE);
			// Logged-out users still get a feedback count, looked up by device ID.
			Thread tLoadAdvice = new Thread(this.run_LoadAdviceCount);
			tLoadAdvice.start();
		}
		// On the first resume onCreate has already started run_LoadUserInfo, so only later resumes
		// reload it.
		if(this.mFirst){
			this.mFirst=false;
		}else{
			if (this.mUserPNo > 0)
			{
				Thread tLoadUserInfo = new Thread(this.run_LoadUserInfo);
				tLoadUserInfo.start();
				this.llLogin.setVisibility(View.GONE);
				this.llPersonal.setVisibility(View.VISIBLE);
				this.llHD.setVisibility(View.VISIBLE);
			}
		}
	}

	private void refreshArea()
	{
		// Only the first row with type 1 is updated, then the loop stops.
		for (int index = 0; index < this.itemsSystem.size(); index++)
		{
			MoreItem item = this.itemsSystem.get(index);
			if (item.getTypeID() == 1)
			{
				// An area ID of 0 or less, which is also the default when none is stored, shows
				// the unset placeholder instead of the saved name.
				int areaID = this.sharePre.getInt("AREA_ID", 0);
				if (areaID > 0)
				{
					item.setRemark(this.sharePre.getString("AREA_Name", ""));
				}
				else
				{
					item.setRemark("(未设定)");
				}
				this.adapterSystem.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Copies counts from a UserInfo into row remarks. A count below zero leaves that row's remark
	 * as it was, so a partial UserInfo updates only the rows it carries data for.
	 */
	private void refreshUserInfo(UserInfo info){
		if(info!=null){
			if(this.itemsHD!=null && this.itemsHD.size()>0){
				for(int index=0;index<this.itemsHD.size();index++){
					MoreItem item=this.itemsHD.get(index);					
					if(item.getTypeID()==9){
						if(info.getQuestionCount()>=0){
							// For example, a question count of 3 gives the remark "3 个", while -1
							// keeps the previous remark.
							String strRemark=info.getQuestionCount()+" 个";
							item.setRemark(strRemark);
						}
					}else if(item.getTypeID()==12){
						if(info.getCommentCount()>=0){
							String strRemark=info.getCommentCount()+" 个";
							item.setRemark(strRemark);
						}
					}else if(item.getTypeID()==14){
						if(info.getPushCount()>=0){
							String strRemark=info.getPushCount()+" 个";
							item.setRemark(strRemark);
						}
						// The new-item flag follows the unread push count: any unread push (count
						// above zero) marks the row.
						item.setNewFlag(info.getUnReadPushCount()>0);
					}else if(item.getTypeID()==15){
						// The chat row reads the persisted count and flag written by saveChatInfo,
						// not values from UserInfo.
						int newCount=this.sharePre.getInt("Chat_NewCount", 0);
						boolean newChatFlag=this.sharePre.getBoolean("Chat_NewFlag", false);
						String remark="";
						if(newCount>0){
							remark=newCount+"个新信息";
						}
						item.setRemark(remark);
						item.setNewFlag(newChatFlag);
					}
				}
				this.adapterHD.notifyDataSetChanged();
			}

			if(this.itemsPerson!=null && this.itemsPerson.size()>0){
				for(int index=0;index<this.itemsPerson.size();index++){
					MoreItem item=this.itemsPerson.get(index);
					if(item.getTypeID()==7){
						if(info.getScore()>=0){
							String strRemark=info.getScore()+" 积分";
							item.setRemark(strRemark);
						}
					}else if(item.getTypeID()==4){
						if(info.getFavoriteCount()>=0){
							String strRemark=info.getFavoriteCount()+" 个";
							item.setRemark(strRemark);
						}
					}else if(item.getTypeID()==5){
						// The login number is re-read, because a logout between starting the load
						// and delivering its result must still show the logged-out state.
						this.appState=(MyApp) this.getApplicationContext();
						mUserPNo = this.appState.getPNo();
						if(mUserPNo>0){
							this.mUserName=info.getUserName();
							this.mRealName=info.getRealName();
							// The real name is preferred when it has visible characters after
							// trimming. For example, realName " " and userName "abc" gives "abc".
							// If both are empty the remark is left unchanged.
							String strName=this.mRealName.trim().length()>0?this.mRealName:this.mUserName;
							if(strName.length()>0){
								item.setRemark("您好,"+strName);
							}
						}else{
							item.setRemark("未登录");
							this.clearUserInfo();
						}
					}
				}
				this.adapterPerson.notifyDataSetChanged();
			}
			
			if(this.itemsSystem!=null && this.itemsSystem.size()>0){
				for(int index=0;index<this.itemsSystem.size();index++){
					MoreItem item=this.itemsSystem.get(index);
					if(item.getTypeID()==6){
						if(info.getAdviceCount()>=0){
							String strRemark=info.getAdviceCount()+" 个";
							item.setRemark(strRemark);
						}
						item.setNewFlag(info.getAdviceReplyUnReadCount()>0);
					}
				}
				this.adapterSystem.notifyDataSetChanged();
			}
			
		}
	}

	/**
	 * Blanks the per-user count remarks and new flags when nobody is logged in. The login row and
	 * non-count rows are left as they are.
	 */
	private void clearUserInfo()
	{
		if (this.itemsHD != null && this.itemsHD.size() > 0)
		{
			for (int index = 0; index < this.itemsHD.size(); index++)
			{
				MoreItem item = this.itemsHD.get(index);
				if (item.getTypeID() == 9)
				{
					item.setRemark("");
				}
				else if (item.getTypeID() == 12)
				{
					item.setRemark("");
				}
				else if (item.getTypeID() == 15)
				{
					item.setRemark("");
					item.setNewFlag(false);
				}
				else if (item.getTypeID() == 14)
				{
					item.setRemark("");
					item.setNewFlag(false);
				}
			}
			this.adapterHD.notifyDataSetChanged();
		}
		if (this.itemsPerson != null && this.itemsPerson.size() > 0)
		{
			for (int index = 0; index < this.itemsPerson.size(); index++)
			{
				MoreItem item = this.itemsPerson.get(index);
				if (item.getTypeID() == 7)
				{
					item.setRemark("");
				}
				else if (item.getTypeID() == 4)
				{
					item.setRemark("");
				}
			}
			this.adapterPerson.notifyDataSetChanged();
		}
		if (this.itemsSystem != null && this.itemsSystem.size() > 0)
		{
			for (int index = 0; index < this.itemsSystem.size(); index++)
			{
				MoreItem item = this.itemsSystem.get(index);
				if (item.getTypeID() == 6)
				{
					item.setRemark("");
				}
			}
			this.adapterSystem.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds the activity rows. Their type IDs are the keys used by the lvHD click switch,
	 * refreshUserInfo and clearUserInfo.
	 */
	private void setHDListData(){
		this.itemsHD=new ArrayList<MoreItem>();
		MoreItem item=new MoreItem();
		item.setTypeID(9);
		item.setLogoResourceID(R.drawable.set_question);
		item.setTitle(this.getString(R.string.title_menu_set_question).toString());
		this.itemsHD.add(item);
						
		MoreItem item1 = new MoreItem();
		item1.setTypeID(12);
		item1.setLogoResourceID(R.drawable.set_comment);
		item1.setTitle(this.getString(R.string.title_my_comment).toString());
		this.itemsHD.add(item1);
				
		MoreItem item2 = new MoreItem();
		item2.setTypeID(14);
		item2.setLogoResourceID(R.drawable.set_message);
		item2.setTitle(this.getString(R.string.title_menu_set_push).toString());
		this.itemsHD.add(item2);
	}

	private void setPersonalListData()
	{
		this.itemsPerson = new ArrayList<MoreItem>();

		MoreItem item = new MoreItem();
		item.setTypeID(7);
		item.setLogoResourceID(R.drawable.set_point);
		item.setTitle(this.getString(R.string.title_menu_set_point).toString());
		this.itemsPerson.add(item);

		MoreItem item1 = new MoreItem();
		item1.setTypeID(4);
		item1.setLogoResourceID(R.drawable.set_favorite);
		item1.setTitle(this.getString(R.string.title_menu_set_favorite).toString());
		this.itemsPerson.add(item1);
		
		MoreItem item2 = new MoreItem();
		item2.setTypeID(5);
		item2.setLogoResourceID(R.drawable.set_login);
		item2.setTitle(this.getString(R.string.title_menu_set_login).toString());
		// The initial login remark comes from MyApp. It is replaced by the greeting once
		// refreshUserInfo runs for a logged-in user.
		if (this.appState.getPNo() > 0)
		{
			item2.setRemark(this.appState.getLoginName() + " 已登录");
		}
		else
		{
			item2.setRemark("未登录");
		}
		this.itemsPerson.add(item2);
		
		item2 = new MoreItem();
		item2.setTypeID(10);
		item2.setLogoResourceID(R.drawable.set_userinfo);
		item2.setTitle(this.getString(R.string.title_menu_set_userinfo).toString());
		this.itemsPerson.add(item2);
	}

	/**
	 * The update row (type 11) is found by type ID both in the click switch and in
	 * MSG_GetUpdateInfoSucc.
	 */
	private void setSystemListData()
	{
		this.itemsSystem = new ArrayList<MoreItem>();
		MoreItem item=new MoreItem();

		item.setTypeID(11);
		item.setLogoResourceID(R.drawable.set_update);
		item.setTitle(this.getString(R.string.title_menu_set_download).toString());
		this.itemsSystem.add(item);
		
		MoreItem item1 = new MoreItem();
		item1.setTypeID(2);
		item1.setLogoResourceID(R.drawable.set_recommend);
		item1.setTitle(this.getString(R.string.title_menu_set_recommend).toString());
		item1.setRemarkLogoResourceID(R.drawable.set_qr);
		this.itemsSystem.add(item1);
		
		MoreItem itemArea = new MoreItem();
		itemArea.setTypeID(1);
		itemArea.setLogoResourceID(R.drawable.set_area);
		itemArea.setTitle(this.getString(R.string.title_menu_set_area).toString());
		// Uses the same preference keys and unset rule as refreshArea and the RC_SetArea branch of
		// onActivityResult.
		int areaID = this.sharePre.getInt("AREA_ID", 0);
		if (areaID > 0)
		{
			itemArea.setRemark(this.sharePre.getString("AREA_Name", ""));
		}
		else
		{
			itemArea.setRemark("(未设定)");
		}
		this.itemsSystem.add(itemArea);

		MoreItem item2 = new MoreItem();
		item2.setTypeID(8);
		item2.setLogoResourceID(R.drawable.set_help);
		item2.setTitle(this.getString(R.string.title_menu_set_help).toString());
		this.itemsSystem.add(item2);

		MoreItem item3 = new MoreItem();
		item3.setTypeID(6);
		item3.setLogoResourceID(R.drawable.set_advice);
		item3.setTitle(this.getString(R.string.title_menu_set_advice).toString());
		this.itemsSystem.add(item3);

		MoreItem item4 = new MoreItem();
		item4.setTypeID(3);
		item4.setLogoResourceID(R.drawable.set_about);
		item4.setTitle(this.getString(R.string.title_menu_set_about).toString());
		this.itemsSystem.add(item4);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Only the first key-down event finishes the activity, so holding the key does not
			// repeat the finish and transition. The event is still passed to super.
			if (event.getRepeatCount() == 0)
			{
				this.finish();
				this.overridePendingTransition(0,R.anim.left2right);
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RC_Login)
		{
			// Nothing is updated when Login was cancelled or the personal rows do not exist.
			if (resultCode != RESULT_OK || this.itemsPerson==null || this.itemsPerson.size() < 1)
				return;
			this.llPersonal.setVisibility(View.VISIBLE);
			this.llHD.setVisibility(View.VISIBLE);
			// Tells MainTab to refresh its tabs because the login state may have changed.
			MainTab.RefreshTab=true;
			this.appState = (MyApp) this.getApplicationContext();
			mUserPNo = this.appState.getPNo();
			for (int index = 0; index < this.itemsPerson.size(); index++)
			{
				MoreItem item = this.itemsPerson.get(index);
				if (item.getTypeID() == 5)
				{
					if (mUserPNo > 0)
					{
						item.setRemark(this.appState.getLoginName() + " 已登录");
						// After a successful login the dialog stays up until run_LoadUserInfo
						// reports through the handler.
						this.processDialog.show();
						Thread tLoadUserInfo = new Thread(Set.this.run_LoadUserInfo);
						tLoadUserInfo.start();
					}
					else
					{
						item.setRemark("未登录");
						this.clearUserInfo();
					}
					this.adapterPerson.notifyDataSetChanged();
					break;
				}
			}
			// The personal and activity sections were made visible above. When the result is
			// logged-out, only the login panel is re-shown and scrolled into view.
			if(this.mUserPNo<1){
				this.llLogin.setVisibility(View.VISIBLE);
				this.scrollTop();
			}
		}		
		else if(requestCode==RC_Reg){
			if (resultCode != RESULT_OK)
				return;
			// Register is expected to return "userName" and "password" extras. They are handed to
			// Login so the user does not retype them.
			Bundle bunde = data.getExtras();
			String strUserName = bunde.getString("userName");
			String strPwd=bunde.getString("password");
			openLogin(strUserName,strPwd);
			
		}else if(requestCode==RC_Chat){
			// Returning from Chat clears the chat row's new flag and remark, whatever the result
			// code was.
			if (this.itemsHD == null || this.itemsHD.size() <= 0)
				return;
			for (int index = 0; index < this.itemsHD.size(); index++)
			{
				MoreItem item = this.itemsHD.get(index);
				if (item.getTypeID() == 15)
				{
					item.setNewFlag( false);
					item.setRemark("");
					break;
				}
			}
			this.adapterHD.notifyDataSetChanged();
		}else if(requestCode==RC_SetArea){
			if (resultCode != RESULT_OK)
				return;
			Bundle bunde = data.getExtras();
			String strAreaName = bunde.getString("AreaName");
			int nAreaID = bunde.getInt("AreaID");
			// The chosen area is saved before the row is updated, so refreshArea on the next
			// resume shows the same name.
			SharedPreferences.Editor sharedata = this.getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE).edit();
			sharedata.putInt("AREA_ID", nAreaID);
			sharedata.putString("AREA_Name", strAreaName);
			sharedata.commit();
			for (int index = 0; index < this.itemsSystem.size(); index++)
			{
				MoreItem item = this.itemsSystem.get(index);
				if (item.getTypeID() == 1)
				{
					item.setRemark(strAreaName);
					this.adapterSystem.notifyDataSetChanged();
					break;
				}
			}
		}
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
    Runnable run_LoadUserInfo = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Runs on a worker thread. The result goes to the handler, which updates the rows
				// and dismisses the progress dialog on either outcome.
				ResultData result = Set.this.manUser.getUserInfo(Set.this.mUserPNo);
				if (result.isSucc())
				{
					 UserInfo info = (UserInfo) result.getData();
		             Message msg = new Message();
		             msg.obj=info;
		             msg.what = MSG_LoadUserInfoSucc;
		             Set.this.handler.sendMessage(msg);
				}
				else
				{
					Set.this.handler.sendEmptyMessage(MSG_LoadUserInfoFail);
				}
			}
			catch (Exception e)
			{
				// Exceptions are only printed and no message is sent, so the progress dialog stays
				// open in that case.
				e.printStackTrace();
			}
		}
	};

	private String mDeviceID = "";
	Runnable run_LoadAdviceCount = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				AdviceSystem manAdvice = new AdviceSystem();
				// User number -1 with the device ID asks for the feedback list of an anonymous
				// device. Only the total count is used.
				ResultData data = manAdvice.getUserAdviceList(-1, Set.this.mDeviceID, 1, 1);
				if (data.isSucc())
				{
					// Builds a UserInfo carrying just the feedback count, so refreshUserInfo can
					// reuse the normal success path to fill the feedback row.
					UserInfo info = new UserInfo();
					info.setAdviceCount(manAdvice.TotalCount);					
					Message msg = new Message();
		             msg.obj=info;
		             msg.what = MSG_LoadUserInfoSucc;
		             Set.this.handler.sendMessage(msg);
				}
				else
				{
					Set.this.handler.sendEmptyMessage(MSG_LoadUserInfoFail);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	private AreaSelect as = new AreaSelect();

	// 修改Area
	Runnable run_OpenArea = new Runnable()
	{
		public void run()
		{
			try
			{
				if (as.SetAreaList(Set.this))
				{
					handler.sendEmptyMessage(MSG_SetArea);
				}
				else
				{
					handler.sendEmptyMessage(MSG_SetAreaListFail);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Called by AreaSelect when an area is picked. An area ID of 0 or less shows the unset
	 * placeholder. Unlike refreshArea, the loop does not stop at the first type-1 row.
	 */
	private class AfterSetArea implements SetAreaListener
	{
		@Override
		public void doAction(SetAreaEvent event)
		{
			String strAreaName = event.getAreaName();
			if (Set.this.itemsSystem == null || Set.this.itemsSystem.size() < 1)
				return;
			for (int index = 0; index < Set.this.itemsSystem.size(); index++)
			{
				MoreItem item = Set.this.itemsSystem.get(index);
				if (item.getTypeID() == 1)
				{
					if (event.getAreaID() > 0)
					{
						item.setRemark(event.getAreaName());
					}
					else
					{
						item.setRemark("(未设定)");
					}
					Set.this.adapterSystem.notifyDataSetChanged();
				}
			}
		}
	}

	private String mUserName = "", mRealName = "";

	private class GetScore extends Thread
	{
		public GetScore()
		{
		}

		@Override
		public void run()
		{
			// The score array is positional: index 0 is the ask score, 1 recommend-download, 2
			// register, 3 call-lawyer. Nothing is stored or sent unless there are more than three
			// entries.
			int[] scores = Set.this.toolSystem.getAllScore();
			if (scores.length > 3)
			{
				Set.this.appState.setAskScore(scores[0]);
				Set.this.appState.setRecommendDownloadScore(scores[1]);
				Set.this.appState.setRegisterScore(scores[2]);
				Set.this.appState.setCallLawyerScore(scores[3]);
				Set.this.handler.sendEmptyMessage(MSG_GetScoreSucc);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Paired with registerReceiver in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(dataReceiver);
	}
	
	private class DownApp extends Thread{
      public DownApp(){
      
      } 
      
      public void run(){
    	 try{
    	  // Downloads to a ".tmp" name first and renames to ".apk" only after completion. The
    	  // MSG_DownloadUpdate check for an existing APK therefore never matches a partial file.
    	  String onlyName="0_"+lastVer+".tmp";
  		  String sdPath=getSDPath();
  		  String fileName = sdPath+"/sydara/download/"+onlyName;
  		  File file_old = new File(fileName);
  		  // Removes a leftover partial file from an earlier attempt before starting.
  		  file_old.delete();
  		  DownloadFileBean downloadFileBean=new DownloadFileBean(downUrl, onlyName,sdPath+"/sydara/download/");           
  		  downloadManager = new DownloadManager(Set.this);
          downloadManager.addNewDownloadTask(downloadFileBean);
          handler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_PROGRESS);    
          // Polls the first task of the new manager every 500 ms and copies its sizes into the
          // fields read by RefreshDownloadProgress.
          while(!downloadManager.getDownloadFiles().get(0).isComplete){
            Set.this.fileSize=Set.this.downloadManager.getDownloadFiles().get(0).fileSize;
            try {
				downloadSize=Set.this.downloadManager.getDownloadFiles().get(0).downloadSize;
				handler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS_REFRESH);
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
          }
          handler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_PROGRESS);          
          File fileTemp=new File(fileName);
          
          String destFile = sdPath+"/sydara/download/"+0+"_"+lastVer+".apk";
          File fileDest=new File(destFile);
          // An older APK with the same version name is replaced.
          if(fileDest.exists()){
        	  fileDest.delete();
          }
          // If the rename fails, the file is copied and the temp file deleted instead. The
          // installer is opened in both branches.
          boolean bSucc=fileTemp.renameTo(fileDest);
          if(bSucc){
              openFile(fileDest);
          }else{
        	  Util.copyFile(fileName, destFile);
        	  fileTemp.delete();
        	  openFile(fileDest);
          }
    	 }finally{
    		 // Sent from `finally`, so mDownloading is cleared even when the download throws,
    		 // which allows the user to try again.
    		 handler.sendEmptyMessage(MSG_DOWNLOAD_Finish);
    	 }
      }
    }
	
	private void openFile(File file){
		 Intent intent=new Intent();    
		 // FLAG_ACTIVITY_NEW_TASK lets the installer run in its own task. The intent pairs the
		 // file URI with the APK MIME type so the system opens its package installer.
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.setAction(android.content.Intent.ACTION_VIEW);
	     intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
	     startActivity(intent);
	}
	/**
	 * Returns the external storage root. sdDir is assigned only when storage is mounted, so
	 * callers check isExistSDCard first.
	 */
	public static String getSDPath()
	{  
	   File sdDir = null;
	   boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
	   if(sdCardExist){                               
	     sdDir = Environment.getExternalStorageDirectory();   //获取跟目录
	  }
	   return sdDir.toString(); 
	}
	/**
	 * True only when external storage state is MEDIA_MOUNTED. Other states such as read-only
	 * return false.
	 */
	public boolean isExistSDCard()
	{
	   boolean isExist = false; 
	   boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
	   if(sdCardExist)   {
		   isExist=true;
	  }
	   return isExist; 
	}
	Runnable run_GetUpdateInfo=new Runnable(){              	
			@Override
			public void run() {
				  try
				  {
					  // The parameter response holds the version and URL separated by a literal
					  // "||". For example, "3.0||x" gives lastVer "3.0" and downUrl "x".
					  ResultData rd = Set.this.toolSystem.getParameter();  	
			    	  if (!rd.isSucc())
			    	  {
			    		  return;
			    	  }
					  String[] aPara=rd.getData().toString().split("\\|\\|");
					  if(aPara.length>=2){
						  lastVer=aPara[0];
						  downUrl=aPara[1];
						  // UpdateInfoLoaded is set before the message is posted, so a later tap
						  // on the update row can skip refetching.
						  UpdateInfoLoaded=true;
						  Set.this.appState.setApkUrl(downUrl);
						  // The choice of follow-up message depends on whether the user is already
						  // waiting to download.
						  if(MustDownloadUpdate){
							  handler.sendEmptyMessage(MSG_DownloadUpdate);
						  }else{
							  handler.sendEmptyMessage(MSG_GetUpdateInfoSucc);
						  }
						  return;
					  }
				  }
				  catch (Exception e)
				  {
					  e.printStackTrace();
				  }
				  // Reached when the data has fewer than two parts or an exception was thrown. A
				  // failed response returns earlier without posting anything.
				  handler.sendEmptyMessage(MSG_GetUpdateInfoFail);
			}
	};

	Runnable run_Recommend = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				Set.this.downUrl = appState.getApkUrl();
				String preContent = "";
				// The recommend text is cached in MyApp. When it is empty the text is fetched,
				// written to local history on success, or read back from that history on failure.
				if (appState.getRecommendContent().length() > 0)
				{
					preContent = appState.getRecommendContent();
				}
				else
				{
					ResultData data = toolSystem.GetConstContent(111200);
					if (data.isSucc())
					{
						preContent = toolSystem.readContentXML(data.getData().toString());
						SaveToHistoryThread saveHistory = new SaveToHistoryThread(111200, 5000, preContent, Set.this);
						saveHistory.start();
					}
					else
					{
						preContent = toolSystem.getHistory(111200, 5000, Set.this);
					}
					appState.setRecommendContent(preContent);
				}
				// If neither MyApp nor this activity has a URL, the cached "downUrl" string is
				// used and stored back into MyApp.
				if (downUrl == null || downUrl.length() < 1){
					downUrl = toolSystem.GetStringFromCache(Set.this, "downUrl", "");
					appState.setApkUrl(downUrl);
				}
				// The share text is the recommend text followed directly by the download URL.
				Set.this.content = preContent + Set.this.downUrl;
				handler.sendEmptyMessage(MSG_Recommend);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	private class LoginThread extends Thread
	{
		public LoginThread()
		{
		}

		@Override
		public void run()
		{
			// The remembered login needs both a stored GUID and a stored user name. Without
			// either, nothing is checked and no message is posted.
			String strLoginGuid = Set.this.sharePre.getString("Login_GUID", "");
			String strLoginName = Set.this.sharePre.getString("Login_User_Name", "");
			if (strLoginGuid.length() > 0 && strLoginName.length() > 0)
			{
				LoginResult result = manUser.checkRememberUserLogin(strLoginName, strLoginGuid);
				// Preferences are changed only when the check request itself went through. A
				// failed request leaves the remembered login untouched.
				if (result.isPostSucc())
				{
					SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
					if (result.isSucc())
					{
						appState.setPNo(result.getPno());
						appState.setLoginName(strLoginName);
						appState.setLoginTime(Set.this.sharePre.getString("Login_Date", ""));
						appState.setLawyer(result.isLawyer());
						appState.setMustBindMobile(result.isMustBindMobile());
						sharedata.putBoolean("Login_IsLawyer", result.isLawyer());
						Set.this.handler.sendEmptyMessage(MSG_LoginSucc);
					}
					else
					{
						// A rejected login clears MyApp and all stored login keys. MSG_LoginSucc
						// is still sent, so the handler switches the screen to the logged-out
						// layout.
						Set.this.mUserPNo = 0;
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
						Set.this.handler.sendEmptyMessage(MSG_LoginSucc);
					}
					sharedata.commit();
				}
			}
		}
	}

	/**
	 * Created during construction on the main thread, so every case below runs on the UI thread
	 * and may touch views and dialogs.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_SetAreaListFail:
				Set.this.processDialog.dismiss();
				Toast.makeText(Set.this, Set.this.getText(R.string.msg_no_areadata), Toast.LENGTH_SHORT).show();
				break;
			case MSG_SetArea:				
				// The dialog is built here on the UI thread from the list that run_OpenArea loaded
				// in the background. A null builder means there is no area data.
				builder = as.OpenSetArea(Set.this);
				Set.this.processDialog.dismiss();
				if (builder!=null)
				{
					mDialogArea = builder.create();
					mDialogArea.show();
				}
				else
				{
					Toast.makeText(Set.this, Set.this.getText(R.string.msg_no_areadata), Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_Recommend:
				Set.this.processDialog.dismiss();
				break;
			case MSG_LoadUserInfoSucc:
				UserInfo info=(UserInfo)msg.obj;
				// The question count is also cached in MyApp before the rows are updated.
				appState.setQuestionCount(info.getQuestionCount());
				Set.this.refreshUserInfo(info);
				Set.this.processDialog.dismiss();
				break;
			case MSG_LoadUserInfoFail:
				Set.this.processDialog.dismiss();
				break;
			case MSG_LoginSucc:
				// Push tags follow the login type: lawyers get "lawyer" and everyone else "all".
				// The alias is the login number as a string, so a logged-out user gets alias "0".
				MainTab.LoginChecked = true;
				HashSet<String> tags=new HashSet<String>();
				if(Set.this.appState.isLawyer()){
					tags.add("lawyer");
				}else{
					tags.add("all");
				}
				JPushInterface.setAliasAndTags(getApplicationContext(), String.valueOf(Set.this.appState.getPNo()), tags);									
				// The branch depends on mUserPNo. LoginThread sets it to 0 on rejection; otherwise
				// the last value read from MyApp is used.
				if (Set.this.mUserPNo < 1)
				{
					Set.this.clearUserInfo();
					Set.this.llLogin.setVisibility(View.VISIBLE);
					Set.this.llLogin.requestFocus();
					Set.this.llPersonal.setVisibility(View.GONE);
					Set.this.llHD.setVisibility(View.GONE);
					Set.this.scrollTop();
				}
				else
				{
					Thread tLoadUserInfo = new Thread(Set.this.run_LoadUserInfo);
					tLoadUserInfo.start();
				}				
				break;
			case MSG_GetScoreSucc:
				int nRegScore = Set.this.appState.getRegisterScore();
				// Newlines in the template become <br /> so Html.fromHtml keeps the line breaks.
				// The register score is put in red into the template's format slot.
				Set.this.tvLoginRemark.setText(Html.fromHtml(String.format(Set.this
						.getText(R.string.login_remark).toString()
						.replace("\n", "<br />"),
						"<font color='red'>" + nRegScore + "</font>")));
				Set.this.tvLoginRemark.setVisibility(View.VISIBLE);
				break;
			case MSG_SHOW_DOWNLOAD_PROGRESS:
				ShowDownloadProgress();
				break;
			case MSG_DOWNLOAD_PROGRESS_REFRESH:
				RefreshDownloadProgress();
				break;
			case MSG_HIDE_DOWNLOAD_PROGRESS:
				 dialogDownload.dismiss();
				break;
			case MSG_GetUpdateInfoSucc:
			{
				if(itemsSystem==null || itemsSystem.size()<1){
					break;
				}
				// Versions are compared as strings, ignoring case. Any difference, older or newer,
				// counts as a new version.
				String currentVer=Loading.getAppVersionName(Set.this);
				for(int index=0;index<itemsSystem.size();index++){
					MoreItem item=itemsSystem.get(index);
					if(item.getTypeID()==11){
						if(lastVer!=null && lastVer.trim().length()>0){
							if(currentVer.equalsIgnoreCase(lastVer)){
								item.setRemark("已是最新版本");
							}else{
								item.setRemark("<font color=\"red\">有新版本</font>");
								item.setNewFlag(true);
							}
							adapterSystem.notifyDataSetChanged();
						}else{
							item.setNewFlag(false);
							item.setRemark("");
						}
						break;
					}
				}
				break;
			}
			case MSG_DownloadUpdate:
				 // Without a known version nothing happens. The file name and the equality check
				 // both depend on it.
				 if(lastVer==null || lastVer.trim().length()<1){
					 break;
				 }
				 String localVer=Loading.getAppVersionName(Set.this);
				 if(lastVer!=null && lastVer.trim().length()>0){
					  if(localVer.equalsIgnoreCase(lastVer)){
						  Toast.makeText(Set.this, "已经是最新版本了", Toast.LENGTH_LONG).show();
						  break;
					  }
				  }	
				 
				// Same name that DownApp gives the finished file, so an APK already downloaded for
				// this version is installed without downloading again.
				String onlyName="0"+"_"+lastVer;
				String fileName = Set.getSDPath()+"/sydara/download/"+onlyName+".apk";
				File file = new File(fileName);
				if(file.exists()){
					openFile(file);
					break;
				}
				
				if(mDownloading){
					Toast.makeText(Set.this, "正在下载中，请稍候", Toast.LENGTH_LONG).show();
					break;
				}
				
				//弹出下载的对话框
		        new AlertDialog.Builder(Set.this)  
		                    .setTitle("版本更新")  
		                    .setMessage("确定要下载最新版本吗？\n(建议在wifi网络下更新)")  
		                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		                        @Override  
		                        public void onClick(DialogInterface dialog, int whichButton) {  
		                        	// Storage and URL are checked again at confirm time, because
		                        	// they may have changed while the dialog was open.
		                        	if(!isExistSDCard()){
		                        		Toast.makeText(Set.this,"设备上没有SDCard，无法下载保存apk文件，请安装SDCard后再下载更新",Toast.LENGTH_SHORT).show();
		                        	}else{
		                        		if(downUrl==null || downUrl.length()<1){
		                        		Toast.makeText(Set.this, "没有找到下载URL，不能下载", Toast.LENGTH_LONG).show();
		                        		}else{
		                        			DownApp t=new DownApp();
		                        			t.start();
		                        			// The flag is set on the UI thread right after
		                        			// starting the thread. It is cleared only by
		                        			// MSG_DOWNLOAD_Finish.
		                        			mDownloading=true;
		                        		}
		                        	}
		        	            }
		                    })  
		                    .setNegativeButton("取消", new DialogInterface.OnClickListener()  
		                    {  
		                        public void onClick(DialogInterface dialog, int whichButton)  
		                        {  
		                              
		                        }  
		                    }).show();
		        break;
		      case MSG_DOWNLOAD_Finish:
		    	  mDownloading=false;
		      break;
		      case MSG_ShareVerifyError:
		    	  Toast.makeText(Set.this, "验证不通过", Toast.LENGTH_SHORT).show();
		      break;
			}
		}
	};
	
	/**
	 * Inflates a new progress view and dialog for each download. MSG_HIDE_DOWNLOAD_PROGRESS
	 * dismisses the dialog kept in dialogDownload.
	 */
	private void ShowDownloadProgress(){
		layoutInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        llDownload=(LinearLayout)layoutInflater.inflate(R.layout.download_progress, null); 
        pbDownload=(ProgressBar)llDownload.findViewById(R.id.pbDownload);
        tvMsg=(TextView)llDownload.findViewById(R.id.tvMsg);        
        pbDownload.setProgress(0);
        AlterDownload=new AlertDialog.Builder(this);
		AlterDownload.setTitle(getResources().getString(R.string.download_apk_title));
		AlterDownload.setView(llDownload);
		dialogDownload = AlterDownload.show();
	}
	private void RefreshDownloadProgress(){
		// Skipped while the total size is 0 or unknown, which avoids dividing by zero.
		if(fileSize>0){
         	double percent=downloadSize*1.0/(fileSize*1.0)*100;
         	String strPercent=String.valueOf(percent);
         	// The integer part is taken by cutting the decimal string at the dot. For example, 512
         	// of 2048 bytes gives 25.0, so "25" is shown and the bar is set to 25.
         	int nPos=strPercent.indexOf(".");
         	String strTag="";
         	if(nPos>0){
         		strTag=strPercent.substring(0, nPos);
         	}else{
         		strTag=strPercent;
         	} 
         	tvMsg.setText(downloadSize + "/" + fileSize + "    " + strTag + "%");
            try {
            	// A tag that does not parse as an integer is ignored, leaving the bar at its
            	// previous value.
            	pbDownload.setProgress(new Integer(strTag));
			} catch (Exception e) {
				
			}            	
		}
	}
	
	private Handler handlerScrollTop=new Handler();
	private void scrollTop()
	{
		// Runs after a 200 ms delay, so the visibility changes made just before have been laid out
		// when the scroll happens.
		handlerScrollTop.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(Set.this.llLogin.getVisibility()==View.VISIBLE){
					Set.this.llLogin.requestFocus();
				}
				Set.this.scroll.fullScroll(ScrollView.FOCUS_UP);
			}
		}, 200);
		
	}
	
	private class DataReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b=intent.getExtras();
			if(b!=null){
				// The extra "Type" selects the row: 15 bumps the chat counter and 6 marks feedback
				// as having a new reply. Broadcasts without extras or with other types are
				// ignored.
				int nType=b.getInt("Type",0);
				if(nType==15){
					// The count is persisted before the row is updated, so refreshUserInfo later
					// shows the same number. For example, a stored 2 becomes 3 and the remark
					// "3个新信息".
					int newCount=Set.this.sharePre.getInt("Chat_NewCount", 0)+1;
					boolean newFlag=true;
					Set.this.saveChatInfo(newFlag,  newCount);
					if (Set.this.itemsHD == null || Set.this.itemsHD.size() <= 0)
						return;
					for (int index = 0; index < Set.this.itemsHD.size(); index++)
					{
						MoreItem item = Set.this.itemsHD.get(index);
						if (item.getTypeID() == 15)
						{
							String remark="";
							if(newCount>0){
								remark=newCount+"个新信息";
							}
							item.setRemark(remark);
							item.setNewFlag(newFlag);
							break;
						}
					}
					// The adapter is checked for null before redrawing.
					if(Set.this.adapterHD!=null){
						Set.this.adapterHD.notifyDataSetChanged();
					}
				}
				else if(nType==6){
					if (Set.this.itemsSystem == null || Set.this.itemsSystem.size() <= 0)
						return;
					for (int index = 0; index < Set.this.itemsSystem.size(); index++)
					{
						MoreItem item = Set.this.itemsSystem.get(index);
						if (item.getTypeID() == 6)
						{
							item.setNewFlag(true);
							break;
						}
					}
					if(Set.this.adapterSystem!=null){
						Set.this.adapterSystem.notifyDataSetChanged();
					}
				}
			}			
		}
		
	}
	
	/**
	 * Stores the chat counter and flag in the same "WorkerRight" preferences that refreshUserInfo
	 * and DataReceiver read.
	 */
	private void saveChatInfo(boolean newFlag,int count){
		SharedPreferences.Editor sharedata = Set.this.getSharedPreferences("WorkerRight", Activity.MODE_PRIVATE).edit();
		sharedata.putBoolean("Chat_NewFlag", newFlag);
		sharedata.putInt("Chat_NewCount", count);
		sharedata.commit();
	}
}
