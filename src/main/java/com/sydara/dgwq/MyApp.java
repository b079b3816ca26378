/*
 * Holds the app-wide state shared by every screen: login identity, server-supplied settings and
 * scores, menus, hot points and the last location fix. At startup it restores the saved login from
 * the "WorkerRight" preferences and starts a 10-second timer that keeps an access token fresh.
 * That timer uses a stored refresh token, or the stored name and password, on background threads
 * that write the results back into these fields and into preferences. A location listener records
 * each valid fix, reports it to the server, then stops the client until ReLocation starts it
 * again.
 */
package com.sydara.dgwq;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.sydara.dgwq.listener.LocationListener;
import com.sydara.dgwq.tool.CrashHandler;
import com.sydara.dgwq.util.AreaData;
import com.sydara.dgwq.util.HotPointItem;
import com.sydara.dgwq.util.MenuItem;
import com.sydara.dgwq.util.MenuSystem;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.QueryConfigItem;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.TokenItem;
import com.sydara.dgwq.util.TokenSystem;
import com.sydara.dgwq.util.Util;
import com.sydara.dgwq.util.WebServiceSystem;
import com.iflytek.cloud.SpeechUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance lives for the whole process, so activities cast the application context to this
 * type to read and write the shared fields; none of the accessors synchronize.
 */
public class MyApp extends Application {
	private String about;
	private String apkUrl;
	private String caseSearchUrl;
	private String imageUrl;
	private String lawSearchResultUrl;
	private String lawSearchUrl;
	private String msgReceiveNum;
	/**
	 * Used only from the token threads below, so its network calls never run on the timer or UI
	 * thread directly.
	 */
	private TokenSystem manToken;
	private List<MenuItem> menus;
	
	private int taxStart;
	/**
	 * Shared by the location-upload and area-lookup threads.
	 */
	private PublicSystem manPub;
	private SharedPreferences sharePre;
	private Timer timer;
	/**
	 * Defaults to true until some caller turns it off.
	 */
	private boolean openArea = true;//是否开通区域
	private String askTelNum = "";
	private long startRunTime = 0;//程序启动时间
	private boolean showAd = false;//是否显示启动过程的广告
	private List<AreaData> areas = null;
	private List<AreaData> citys = null;
	private List<QueryConfigItem> socialSecurityQueryConfig = null;//查询参数
	private boolean isLawyer = false;
	private String incomeTaxRemark = "";
	private int PNo = 0;
	private String LoginName = "";
	private String LoginTime = "";
	private String recommendContent = "";
	/**
	 * The score fields start at -1 until a caller stores a value.
	 */
	private int recommendDownloadScore = -1;
	private int askScore = -1;
	private int registerScore = -1;
	private String shareUrl = "";	
	private String recommendDownloadUrl = "";
	private boolean addShareScore = false;//是否加分享分数
	private int callLawyerScore = -1;
	private String newVersion = "";
	private boolean paraLoaded = false;
	private boolean menuLoaded = false;;
	private boolean speedLoginSucc = false;//快速登录是否成功
	private int askCount = 0;
	private List<HotPointItem> hotPoint = null;//首页热点
	private List<HotPointItem> trainingHotPoint = null;//在线培训热点
	public LocationClient mLocationClient = null;
	public LocListenner mLocListenner = new LocListenner();
	public String DeviceID = "";//设备编号
	private int questionCount = 0;//问题数量
	private String locationArea = "";//定位地区
	private double latitude = 0;
	private double longitude = 0;
	private String locationAddress = "";
	private String locationCity = "";
	private LocationListener locationListener = null;
	private boolean mustBindMobile = false;
	private String accessToken = "";
	/**
	 * An empty value makes the timer fall back to createToken, which needs the stored login name
	 * and password.
	 */
	private String refreshToken = "";//通过账号密码登录时有值
	/**
	 * Milliseconds since the epoch; 0 until a token first arrives, so the first timer tick always
	 * finds the token out of date.
	 */
	private long lastGetTokenTime = 0;
	private final long tokenExpiresInDefault = 7200;
	/**
	 * In seconds; overwritten by each token response and compared against the seconds elapsed
	 * since lastGetTokenTime.
	 */
	private long tokenExpiresIn = tokenExpiresInDefault;
	private boolean shareSdkInitFlag = false;
	
	/**
	 * Preferences and the saved refresh token must be loaded before autoManageToken, because its
	 * first tick runs at once and chooses between refreshing and creating from refreshToken. The
	 * base onCreate runs last, after every SDK and client here has been set up.
	 */
	public void onCreate() {
		manPub = new PublicSystem();
		manToken = new TokenSystem();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());		
		
        DeviceID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
		// Mode 0 is MODE_PRIVATE; every preference key used in this class lives in this one file.
		sharePre = this.getSharedPreferences("WorkerRight", 0);
		refreshToken = sharePre.getString("Login_RefreshToken", "");
		
		autoManageToken();
		
		JPushInterface.setDebugMode(false); // 设置开启日志,发布时请关闭日志
		JPushInterface.init(this); // 初始化 JPush
		JPushInterface.setLatestNotificationNumber(this, 1);
		JPushInterface.resumePush(this);
		
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(mLocListenner);
		
		String strLoginName = sharePre.getString("Login_User_Name", "");
		sharePre.getString("Login_User_Pwd", "");
		
		String strRefreshToken = sharePre.getString("Login_RefreshToken", "");
		
		// Name, PNo, login time and lawyer flag are restored only when a non-blank refresh token
		// was saved; otherwise they keep their defaults (PNo 0, empty strings, false).
		if(strRefreshToken.trim().length() > 0) {
			
			setPNo(sharePre.getInt("Login_User_PNo", 0));
			setLoginName(strLoginName);
			setLoginTime(sharePre.getString("Login_Date", ""));
			setLawyer(sharePre.getBoolean("Login_IsLawyer", false));
		}

		// PNo is already restored at this point, so the crash log upload carries the user number
		// when a saved login exists, or 0 when none does.
		crashHandler.uploadLogFile(PNo, DeviceID);
		
		SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");    //语音识别
		
		super.onCreate();
	}
	
	/**
	 * Can be called repeatedly. The flag is set only after initSDK returns normally, and a thrown
	 * exception is swallowed, so a failed start is tried again on the next call.
	 */
	public void initShareSdk(){
		
		if(!shareSdkInitFlag) {
			
			//初始化shareSDK
			try {
				
				ShareSDK.initSDK(getApplicationContext());
				shareSdkInitFlag = true;
				
			} catch(Exception ex) {
				
			}
		}
	}
	
	/**
	 * Returns early in any process whose name has "remote" after its first character, so only
	 * other processes run the timer. The task runs immediately and then every 10 seconds at a
	 * fixed rate on the Timer's own thread. Each run only decides whether to start a token thread;
	 * the network work happens on that thread.
	 */
	private void autoManageToken(){
		
		//主进程才运行
		if(Util.getCurProcessName(getApplicationContext()).indexOf("remote") > 0) {
			return;
		}
		
		timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
 
            public void run() {
            			
				// Elapsed time in whole seconds since the last token arrived.
				long timeSpan = (System.currentTimeMillis() - lastGetTokenTime) / 1000;
        		long refreshTimeLen = tokenExpiresIn;
        		
        		// A zero or negative expiry from the server is replaced by 7200 seconds, so the
        		// comparison below always has a positive window.
        		if(refreshTimeLen < 1) {
        			
        			refreshTimeLen = 7200;
        		}
        		
        		// Renews 60 seconds early: with 7200 the threshold is 7140 s, and because ticks
        		// are 10 s apart the request starts within about 10 s after that. No in-flight
        		// flag is kept, so a new thread can be started on each tick until lastGetTokenTime
        		// is updated.
        		if(timeSpan >= refreshTimeLen - 60) {
        			
            		// A saved refresh token is preferred; the name and password path is used only
            		// when it is blank.
            		if(refreshToken.trim().length() > 0) {
            			
            			refreshToken();
            			
            		} else {
            			
            			createToken();
            		}
        		}
            }
        }, 0, 10000);
	}
	
	/**
	 * Reads the credentials fresh from preferences each time, so after clearAutoLoginCache removes
	 * the password this does nothing until they are stored again.
	 */
	private void createToken(){
		
		String strLoginName = sharePre.getString("Login_User_Name", "");
		String strPwd = sharePre.getString("Login_User_Pwd", "");
		
		if(strLoginName.trim().length() > 0 && strPwd.trim().length() > 0) {
		
			// When the network is down no thread starts; the next timer tick tries again because
			// lastGetTokenTime is unchanged.
			if(Util.checkNetworkActive(getApplicationContext())) {
				
				CreateTokenThread tCreateToken = new CreateTokenThread(strLoginName, strPwd);
				tCreateToken.start();
			}
		}
	}
	
	/**
	 * Passes the current field value, which the thread keeps even if the field changes before it
	 * runs.
	 */
	private void refreshToken(){
		
		if(Util.checkNetworkActive(getApplicationContext())) {
			
			RefreshTokenThread tCreateToken = new RefreshTokenThread(refreshToken);
			tCreateToken.start();
		}
	}
	
	public void setMenu(List<MenuItem> menus) {
		this.menus = menus;
	}
	
	/**
	 * Fetches the list lazily on the first call, on the caller's thread, and caches it.
	 */
	public List<MenuItem> getMenu() {
		if(this.menus != null) {
			return this.menus;
		}
		MenuSystem menuSystem = new MenuSystem();
		ResultData data = menuSystem.getAllMenu();
		if(data.isSucc()) {
			this.menus = (List<MenuItem>)data.getData();
		} else {
			// On failure an empty list is cached, so later calls return it without asking again
			// until setMenu replaces it.
			this.menus = new ArrayList<MenuItem>();
		}
		return this.menus;
	};
	
	public void settaxStart(int taxStart) {
		this.taxStart = taxStart;
	}
	
	public int gettaxStart() {
		return this.taxStart;
	}
	
	public void setAbout(String about){
		this.about = about;
	}
	
	public String getAbout() {
		return this.about;
	}
	
	public void setApkUrl(String apkUrl){
		this.apkUrl = apkUrl;
	}
	
	public String getApkUrl() {
		return this.apkUrl;
	}

	public void setMsgReceiveNum(String msgReceiveNum){
		this.msgReceiveNum = msgReceiveNum;
	}
	
	public String getMsgReceiveNum() {
		return this.msgReceiveNum;
	}

	public void setLawSearchUrl(String lawSearchUrl){
		this.lawSearchUrl = lawSearchUrl;
	}
	
	public String getLawSearchUrl() {
		return this.lawSearchUrl;
	}	
	
	public void setCaseSearchUrl(String caseSearchUrl){
		this.caseSearchUrl = caseSearchUrl;
	}
	
	public String getCaseSearchUrl() {
		return this.caseSearchUrl;
	}
	
	public void setOpenArea(boolean openArea) {
		this.openArea = openArea;
	}
	
	public boolean isOpenArea() {
		return openArea;
	}

	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}
	
	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setAskTelNum(String askTelNum){
		this.askTelNum = askTelNum;
	}
	
	public String getAskTelNum() {
		return this.askTelNum;
	}
	
	public void setLawSearchResultUrl(String lawSearchUrl){
		this.lawSearchResultUrl = lawSearchUrl;
	}
	
	public String getLawSearchResultUrl() {
		return this.lawSearchResultUrl;
	}
	
	public void setStartRunTime(long statrTime){
		this.startRunTime = statrTime;
	}
	
	public long getStartRunTime() {
		return this.startRunTime;
	}
	
	public void setShowAd(boolean showAd){
		this.showAd = showAd;
	}
	
	public boolean isShowAd() {
		return this.showAd;
	}
	
   public void setAreas(List<AreaData> areas) {
		
		this.areas = areas;
	}
	
	public List<AreaData> getAreas(){
				
		return this.areas;
	}
   
   public void setSocialSecurityQueryConfig(List<QueryConfigItem> config) {
		
		this.socialSecurityQueryConfig = config;
	}
	
	public List<QueryConfigItem> getSocialSecurityQueryConfig(){
				
		return this.socialSecurityQueryConfig;
	}
	
	public void setLawyer(boolean isLawyer) {
		
		this.isLawyer = isLawyer;
	}
	
	public boolean isLawyer() {
				
		return this.isLawyer;
	}
	
	public void setPNo(int pNo) {
		
		PNo = pNo;
	}
	
	public int getPNo() {
				
		return this.PNo;
	}
	
	public void setLoginName(String loginName){
		
		LoginName = loginName;
	}
	
	public String getLoginName(){
		
		return LoginName;
	}

	public void setLoginTime(String loginTime){
		LoginTime = loginTime;
	}
	
	public String getLoginTime(){
		
		return LoginTime;
	}
	
	public void setIncomeTaxRemark(String incomeTaxRemark) {
		
		this.incomeTaxRemark = incomeTaxRemark;
	}
	
	public String getIncomeTaxRemark() {
		
		return this.incomeTaxRemark;
	}
	
/**
 * Sends one location fix to the server; the constructor replaces each null text argument with an
 * empty string, so the upload always gets non-null strings.
 */
public class AddLocationThread extends Thread {
		
		int userPNo = 0;
		String deviceID = "";
		double latitude = 0;
		double longitude = 0;
		double radius = 0;
		String address = "";
		String province = "";
		String city = "";
		String district = "";
		
		public AddLocationThread(String deviceID,  int userPNo, double latitude, double longitude, double radius, 
				String address, String province, String city, String district) {
			
			this.userPNo = userPNo;
			this.deviceID = deviceID;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.address = address == null ? "" : address;
			this.province = province == null ? "" : province;
			this.city = city == null ? "" : city;
			this.district = district == null ? "" : district;
		}
		
	   public void run() {
		 
		   // Runs on this thread, so the upload never blocks the location callback.
		   manPub.addDeviceLocation(deviceID,userPNo, latitude, longitude, radius, address, province, city, district);
	   }
	}
	
	/**
	 * Resolves an address to an area through the server and stores its id and title in preferences
	 * as AREA_ID and AREA_Name.
	 */
	private class SetAreaThread extends Thread {
		
		private String location = "";
		
		public SetAreaThread(String location) {
			
			this.location = location;
		}
		
	   public void run() {
		 
		   ResultData rd = manPub.getAreaIDAndNameByLocation(this.location);
		   
		   if(rd.isSucc()) {
			   
			   AreaData area = (AreaData)rd.getData();
			   
			   // Any id of 0 or less leaves the stored area unchanged.
			   int areaID = area.getId();
			   String areaName = area.getTitle();
			   
			   //将地区编号与地区名称存入本地
			   if(areaID > 0) {
				   
				   SharedPreferences.Editor sharedata = MyApp.this.getSharedPreferences("WorkerRight", 0).edit();
				   sharedata.putInt("AREA_ID", areaID);
				   sharedata.putString("AREA_Name", areaName);
				   // A synchronous commit is fine here because this runs off the main thread.
				   sharedata.commit();
			   }
		   }
	   }
	}
	
	/**
	 * 定位SDK监听函数
	 */
	public class LocListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix and the placeholder fix are both reported to the registered listener
			// through onError, and neither changes any stored field.
			if (location == null) {
				
				if(locationListener != null) {
					
					locationListener.onError();
				}
				
				return;
			}

			// The values are truncated to int before comparing, so for example latitude 0.4,
			// longitude 0.7 and radius 0.2 all count as zero and the fix is rejected.
			if ((int)location.getLatitude()==0&&(int)location.getLongitude()==0&&(int)location.getRadius()==0) {
				
				if(locationListener != null) {
					
					locationListener.onError();
				}
				
				return;
			}
			
			// Coordinates are stored before the listener is told, so a listener reading
			// getLatitude during onComplete sees the new fix.
			setLatitude(location.getLatitude());
			setLongitude(location.getLongitude());
		
			String address = "";
			
			 //网络定位结果
            if (location.getLocType() == BDLocation.TypeNetWorkLocation){  
                
            	// Only network-based fixes supply an address; for other fix types it stays empty,
            	// and that also stops the area lookup further down.
            	address = location.getAddrStr(); 
            }
            
            if(locationListener != null) {
            	
            	locationListener.onComplete(location.getLatitude(), location.getLongitude(), 
            			location.getRadius(), address);
            }
            
            // Overwritten on every valid fix, including with an empty string for fixes that are
            // not network-based.
            MyApp.this.locationAddress = address;
            
            String strDistrict = location.getDistrict();
			String strProvince = location.getProvince();
			String strCity = location.getCity();
			
			// Nulls become empty strings so the concatenation below never contains the text
			// "null".
			strCity = strCity == null ? "" : strCity;
			strProvince = strProvince == null ? "" : strProvince;
			strDistrict = strDistrict == null ? "" : strDistrict;
			
			// For example "A" + "B" + "C" gives "ABC"; no separator is inserted.
			MyApp.this.locationArea = strProvince + strCity +strDistrict;
			
			MyApp.this.locationCity = strCity;
			
			// getPNo is read now, so a fix taken before login is uploaded with PNo 0.
			AddLocationThread t = new AddLocationThread(DeviceID, getPNo(),location.getLatitude(), 
					location.getLongitude(), location.getRadius(), address, strProvince, strCity, strDistrict);
			t.start();
						
			// Stops after the first valid fix; ReLocation must be called to get another one.
			mLocationClient.stop();
			
			int areaId = sharePre.getInt("AREA_ID", 0);
			
			// The area lookup runs only when no positive AREA_ID is stored yet and an address came
			// back, so a stored area is never replaced from here.
			if(areaId <= 0 && address != null && address.length() > 0) {//如果无地区编号,将地区写入本地存储
				
				SetAreaThread tArea = new SetAreaThread(address);
				tArea.start();
				
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

			
		}
	}
	
	public List<HotPointItem> getHotPoint() {
		return hotPoint;
	}

	public void setHotPoint(List<HotPointItem> hotPoint) {
		this.hotPoint = hotPoint;
	}

	public String getRecommendDownloadUrl() {
		
		return this.recommendDownloadUrl;
	}
	
	public void setRecommendDownloadUrl(String recommendDownloadUrl) {
		
		this.recommendDownloadUrl = recommendDownloadUrl;
	}
	
	public boolean isAddShareScore() {
		
		return this.addShareScore;
	}
	
	public void setAddShareScore(boolean addShareScore) {
		
		this.addShareScore = addShareScore;
	}
	
	public int getCallLawyerScore() {
		
		return this.callLawyerScore;
	}
	
	public void setCallLawyerScore(int callLawyerScore) {
		
		this.callLawyerScore = callLawyerScore;
	}
	
	public String getNewVersion() {
		
		return this.newVersion;
	}
	
	public void setNewVersion(String newVersion) {
		
		this.newVersion = newVersion;
	}
	
	public String getQQDownloadUrl() {
		
		String url = "http://a.app.qq.com/o/simple.jsp?pkgname=" + this.getPackageName();
		
		return url;
	}
	
	/**
	 * 设置相关参数
	 */
	public void setLocationOption() {
		
		// Must be called after onCreate has created mLocationClient; the option takes effect on
		// the client's next start.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setScanSpan(300);	//最小时间间隔
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式 高精度
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
	} 
	
	public String getRecommendContent() {
		
		return this.recommendContent;
	}
	
	public void setRecommendContent(String recommendContent) {
		
		this.recommendContent = recommendContent;
	}
	
	public int getRecommendDownloadScore() {
		
		return this.recommendDownloadScore;
	}
	
	public void setRecommendDownloadScore(int recommendDownloadScore) {
		
		this.recommendDownloadScore = recommendDownloadScore;
	}
	
	public int getAskScore() {
		
		return this.askScore;
	}
	
	public void setAskScore(int askScore) {
		
		this.askScore = askScore;
	}
	
	public int getRegisterScore() {
		
		return this.registerScore;
	}
	
	public void setRegisterScore(int registerScore) {
		
		this.registerScore = registerScore;
	}
	
	public String getShareUrl() {
		
		return this.shareUrl;
	}
	
	public void setShareUrl(String shareUrl) {
		
		this.shareUrl = shareUrl;
	}
	
	public boolean isParaLoaded() {
		
		return this.paraLoaded;
	}
	
	public void setParaLoaded(boolean paraLoaded) {
		
		this.paraLoaded = paraLoaded;
	}
	
	public boolean isMenuLoaded() {
		
		return this.menuLoaded;
	}
	
	public void setMenuLoaded(boolean menuLoaded) {
		
		this.menuLoaded = menuLoaded;
	}
	
	public boolean isSpeedLoginSucc() {
		
		return this.speedLoginSucc;
	}
	
	public void setSpeedLoginSucc(boolean speedLoginSucc) {
		
		this.speedLoginSucc = speedLoginSucc;
	}

	public int getQuestionCount() {
		
		return this.questionCount;
	}
	
	public void setQuestionCount(int questionCount) {
		
		this.questionCount = questionCount;
	}
	
	public String getLocationArea() {
		
		return this.locationArea;
	}
	
	public void setLocationArea(String locationArea) {
		
		this.locationArea = locationArea;
	}
	
	public double getLatitude() {
		
		return this.latitude;
	}
	
	public void setLatitude(double latitude) {
		
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		
		return this.longitude;
	}
	
	public void setLongitude(double longitude) {
		
		this.longitude = longitude;
	}
	
	public String getLocationAddress() {
		
		return this.locationAddress;
	}
	
	public void setLocationAddress(String locationAddress) {
		
		this.locationAddress = locationAddress;
	}
	
	public LocationListener getLocationListener() {
		
		return this.locationListener;
	}
	
	public void setLocationListener(LocationListener locationListener) {
		
		this.locationListener = locationListener;
	}
	
	/**
	 * Same as setLocationListener(null): later fixes and errors go to no listener.
	 */
	public void removeLocationListener() {
		
		this.locationListener = null;
	}
		
	/**
	 * Restarts the client that the listener stopped after its last valid fix; before onCreate the
	 * client is null and nothing happens.
	 */
	public void ReLocation() {
		
		if (mLocationClient != null) {
			
			mLocationClient.start();
		}
	}

	public List<HotPointItem> getTrainingHotPoint() {
		return trainingHotPoint;
	}

	public void setTrainingHotPoint(List<HotPointItem> trainingHotPoint) {
		this.trainingHotPoint = trainingHotPoint;
	}
	
	public boolean isMustBindMobile() {
		
		return this.mustBindMobile;
	}

	public void setMustBindMobile(boolean mustBindMobile) {
		this.mustBindMobile = mustBindMobile;
	}

	public List<AreaData> getCitys() {
		return citys;
	}

	public void setCitys(List<AreaData> citys) {
		this.citys = citys;
	}

	public String getLocationCity() {
		return locationCity;
	}

	public void setLocationCity(String locationCity) {
		this.locationCity = locationCity;
	}
	
	public String getAccessToken() {
		
		return this.accessToken;
	}
	
	/**
	 * Also writes the static WebServiceSystem.AccessToken, so the same value is seen there as
	 * here.
	 */
	public void setAccessToken(String token) {
		
		this.accessToken = token;
		WebServiceSystem.AccessToken = token;
	}

	public long getLastGetTokenTime() {
		return lastGetTokenTime;
	}

	public void setLastGetTokenTime(long lastGetTokenTime) {
		this.lastGetTokenTime = lastGetTokenTime;
	}
	
	public long getTokenExpiresIn() {
		return tokenExpiresIn;
	}

	public void setTokenExpiresIn(long tokenExpiresIn) {
		this.tokenExpiresIn = tokenExpiresIn;
	}
	
	/**
	 * Removes only the password and refresh token; the login name stays in preferences.
	 */
	private void clearAutoLoginCache(){
		
		SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
		sharedata.remove("Login_User_Pwd");
		sharedata.remove("Login_RefreshToken");
		sharedata.commit();
	}
	
	private void saveRefreshToken(String token){
		
		SharedPreferences.Editor sharedata = getSharedPreferences("WorkerRight", 0).edit();
		sharedata.putString("Login_RefreshToken", token);
		sharedata.commit();
	}
	
	/**
	 * Logs in with stored credentials. On success it copies the token, refresh token (which is
	 * also saved to preferences), user number and name into the shared fields.
	 */
	private class CreateTokenThread extends Thread {
		
		private String loginName = "";
		private String pwd = "";
		
		public CreateTokenThread(String loginName, String pwd) {
			
			this.loginName = loginName;
			this.pwd = pwd;
		}
		
	   public void run() {
		   
		   ResultData rd = manToken.createToken(loginName, pwd, DeviceID);
		   
		   if(rd.isSucc()) {
			   
			   TokenItem item = (TokenItem)rd.getData();
			   
			   setAccessToken(item.getAccessToken());
			   setRefreshToken(item.getRefreshToken());
			   setPNo(item.getUserPNo());
			   setLoginName(loginName);
			   // The login time is read from preferences, so it is whatever value was saved there
			   // before.
			   setLoginTime(sharePre.getString("Login_Date", ""));
			   
			   // The expiry is stored before the timestamp; the timer uses both to decide when to
			   // renew next.
			   tokenExpiresIn = item.getExpiresIn();
			   
			   lastGetTokenTime = System.currentTimeMillis();
			   
		   } else  if(rd.getErrorCode() == 1) {//清空自动登录信息
			   
			   // Error code 1 clears the session and the saved password and refresh token, so
			   // createToken stops trying until new credentials are saved.
			   setAccessToken("");
			   setRefreshToken("");
			   setPNo(0);
			   
			   clearAutoLoginCache();
		   }
	   }
	}
	
	/**
	 * Exchanges the refresh token for a new access token; the refresh token itself is kept as it
	 * was.
	 */
	private class RefreshTokenThread extends Thread {
		
		private String token = "";
		
		public RefreshTokenThread(String token) {
			
			this.token = token;
		}
		
	   public void run() {
		   
		   ResultData rd = manToken.refreshToken(token, DeviceID);
		   
		   if(rd.isSucc()) {
			   
			   TokenItem item = (TokenItem)rd.getData();
			   
			   setAccessToken(item.getAccessToken());
			   setPNo(item.getUserPNo());
			   
			   tokenExpiresIn = item.getExpiresIn();
			   
			   lastGetTokenTime = System.currentTimeMillis();
			   
		   } else if(rd.getErrorCode() == 3 || rd.getErrorCode() == 6 || rd.getErrorCode() == 5) {//清空信息并重新获取accessToken
			   
			   // For error codes 3, 5 and 6 the refresh token is cleared (also in preferences) and
			   // a login with the stored credentials is tried right away from this thread. Other
			   // errors leave everything unchanged, so the next timer tick tries the refresh
			   // again.
			   setAccessToken("");
			   setRefreshToken("");
			   setPNo(0);
			   
			   createToken();
			   
		   }
	   }
	}
	
	public String getRefreshToken() {
		
		return refreshToken;
	}
	
	/**
	 * Every change is also written to preferences, so an empty value here makes the next startup
	 * skip restoring the saved login.
	 */
	public void setRefreshToken(String refreshToken) {
		
		this.refreshToken = refreshToken;
		saveRefreshToken(refreshToken);
	}

	public int getAskCount() {
		
		return askCount;
	}

	public void setAskCount(int askCount) {
		
		this.askCount = askCount;
	}
}
