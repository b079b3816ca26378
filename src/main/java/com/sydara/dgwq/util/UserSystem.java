/*
 * Wraps the account, score and service-number calls of WebServiceSystem into typed results for the
 * app. Each public method creates its own WebServiceSystem and sends one request. On transport
 * success it turns the reply into a LoginResult, a ResultData or a plain boolean, and on transport
 * failure it passes the error on. Replies come in four shapes, all decoded here: '||'-separated
 * text (CreateResult, CreateUserInfo, CreateUserScoreRank), JSON with an ErrorCode key, bare
 * numbers or 'true', and XML read with a pull parser. The XML list readers also write the reply's
 * TotalCount, and sometimes CurrentTime, into this instance's public fields, so those fields hold
 * values from the latest list call.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

//用户管理类
public class UserSystem {
	public static final int ErrorCode_Reset_ChangePwd_CheckCodeFail=4;//重置密码-修改时校验码错误
	
	/**
	 * Overwritten by readScoreLogXML, readUserListXML and readCallLicenseXML whenever an Items
	 * element carries TotalCount; when the attribute is absent it keeps its old value, so after a
	 * list call it may still hold an earlier call's count.
	 */
	public int TotalCount=0;  //取出符合条件的总个数
	/**
	 * Milliseconds since the epoch, parsed by readScoreLogXML and readCallLicenseXML from the
	 * Items element's CurrentTime attribute as yyyy-MM-dd HH:mm:ss in the device's default time
	 * zone; left unchanged when the attribute is missing or does not parse.
	 */
	public long CurrentTime=0;  //系统的当前时间
	
	private SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	
	public UserSystem(){
		
	}
	
	//登录检查
	public LoginResult CheckLogin(String user, String pwd, boolean bRemember, String deviceID) {
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.checkUserLogin(user, pwd, bRemember, deviceID);
		LoginResult result=null;
		if(rd.isSucc()){
			// Among the login paths, only this one trims the reply before decoding; surrounding
			// whitespace would otherwise stay in the first or last '||' field, so for example
			// 'true ' would fail the true/false test in CreateResult.
			String strResult=rd.getData().toString().trim();
			result=CreateResult(strResult);
		}
		else{
			result=new LoginResult();
			result.setSucc(false);
			// Unlike the QQ, Weixin and bind-mobile paths, the transport error code is copied into
			// the failed result.
			result.setErrorCode(rd.getErrorCode());
		}
		return result;
	}
	
	//QQ登录检查
	public LoginResult QQLogin(String strOpenID, String strNickname, int nAppID, String strDeviceID){
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.qqLogin(strOpenID, strNickname, nAppID, strDeviceID);
        LoginResult result;  
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			result = CreateResult(strResult);
		} else {
			// On transport failure only the success flag is set; no error code is copied, so every
			// other field keeps LoginResult's defaults.
			result = new LoginResult();
			result.setSucc(false);
		}
		return result;
	}
	
	//微信登录检查
	public LoginResult WeixinLogin(String strCode, int nAppID, String strDeviceID) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.weixinLogin(strCode, nAppID, strDeviceID);
		LoginResult result;
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			// Decoded with the same '||' layout as the password login, so a Weixin login yields
			// the same kind of result, including the token fields when present.
			result = CreateResult(strResult);
		} else {
			result = new LoginResult();
			result.setSucc(false);
		}
		return result;
	}
	
	//QQ登录后绑定手机号码
	public LoginResult BindMobileByQQ(int nUserPNo, String strMobile, int nAppID, String checkCode){
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.bindMobileByQQ(nUserPNo, strMobile, nAppID, checkCode);
		LoginResult result;
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			// The bind reply goes through CreateResult, so a successful bind returns a full login
			// result (PNo, GUID and so on), not just a flag.
			result = CreateResult(strResult);
		} else {
			result = new LoginResult();
			result.setSucc(false);
		}
		return result;
	}
	
	// 微信登录后绑定手机号码
	public LoginResult BindMobileByWeixin(int nUserPNo, String strMobile, int nAppID, String checkCode) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.bindMobileByWeixin(nUserPNo, strMobile, nAppID, checkCode);
		LoginResult result;
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			result = CreateResult(strResult);
		} else {
			result = new LoginResult();
			result.setSucc(false);
		}
		return result;
	}
	
	//注册用户（人员版）
	public boolean RegisterUser(String user, String pwd, String deviceID, int areaID) {
		WebServiceSystem man=new WebServiceSystem();
		String strResult=man.registerUser(user, pwd, deviceID, areaID);
		// True only for a reply equal to 'true' ignoring case; any other text, including an empty
		// reply, counts as failure.
		return (strResult.equalsIgnoreCase("true"));
	}
	
	//注册用户（人员版）
	public ResultData RegisterUser(String user, String pwd, String deviceID, int areaID, String checkCode) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.registerUser(user, pwd, deviceID, areaID,checkCode);
		ResultData result=null;
		if(rd.isSucc()){
			String strResult=rd.getData().toString();
			try {
				// The reply is JSON such as {"ErrorCode":0}; 0 means success, and that flag is
				// passed as both the first and second argument, so {"ErrorCode":3} yields a failed
				// result carrying 3 as its error code.
				JSONObject jsResult=new JSONObject(strResult);
				int nErrorCode=jsResult.getInt("ErrorCode");
				boolean bSucc=(nErrorCode==0);
				result=new ResultData(bSucc, bSucc, "", nErrorCode);
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that is not JSON or has no integer ErrorCode ends here with code 999001
				// and the parser's message.
				result=new ResultData(false, false, e.getMessage(), 999001);//Json解析出错
			}
		}
		else{
			result=new ResultData(false, false, rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//取得注册校验码（人员版）
	public ResultData getRegCheckCode(String user) {
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getRegCheckCode(user);
		ResultData result=null;
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			try {
				JSONObject jsResult = new JSONObject(strResult);
				// Same ErrorCode decoding as the check-code RegisterUser: 0 is success and any
				// other value is returned as the error code.
				int nErrorCode = jsResult.getInt("ErrorCode");
				boolean bSucc = (nErrorCode == 0);
				result = new ResultData(bSucc, bSucc, "", nErrorCode);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new ResultData(false, false, e.getMessage(), 999001);
			}
		} else {
			result = new ResultData(false, false, rd.getExceptionMessage(),
					rd.getErrorCode());
		}
		return result;
	}
	
	//取得绑定手机号码校验码（人员版）
	public ResultData getBindMobileCheckCode(String mobile, int nAppID) {
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getBindMobileCheckCode(mobile, nAppID);
		ResultData result=null;
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			try {
				JSONObject jsResult = new JSONObject(strResult);
				int nErrorCode = jsResult.getInt("ErrorCode");
				boolean bSucc = (nErrorCode == 0);
				result = new ResultData(bSucc, bSucc, "", nErrorCode);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new ResultData(false, false, e.getMessage(), 999001);
			}
		} else {
			result = new ResultData(false, false, rd.getExceptionMessage(),
					rd.getErrorCode());
		}
		return result;
	}
	
	//取得修改登录名称校验码（人员版）
	public ResultData getChangeUserNameCheckCode(String user) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.getChangeUserNameCheckCode(user);
		ResultData result = null;
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			try {
				JSONObject jsResult = new JSONObject(strResult);
				int nErrorCode = jsResult.getInt("ErrorCode");
				boolean bSucc = (nErrorCode == 0);
				result = new ResultData(bSucc, bSucc, "", nErrorCode);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new ResultData(false, false, e.getMessage(), 999001);
			}
		} else {
			result = new ResultData(false, false, rd.getExceptionMessage(),
					rd.getErrorCode());
		}
		return result;
	}
	
	//修改登录名称（人员版）
	public ResultData changeUserName(String loginName,String pwd,String newLoginName, String checkCode){
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.changeUserName(loginName, pwd, newLoginName, checkCode);
		ResultData result = null;
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			try {
				JSONObject jsResult = new JSONObject(strResult);
				int nErrorCode = jsResult.getInt("ErrorCode");
				// errmsg is required: a reply without it throws and ends in the 999001 branch even
				// when ErrorCode is 0.
				String errmsg=jsResult.getString("errmsg");
				boolean bSucc = (nErrorCode == 0);
				String loginGuid="";
				// LoginGUID is read only on success, so a failed reply need not carry it; the
				// payload is then an empty string, not a boolean as in the other JSON methods.
				if(bSucc){
					loginGuid=jsResult.getString("LoginGUID");
				}
				result = new ResultData(bSucc, loginGuid, errmsg, nErrorCode);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new ResultData(false, false, e.getMessage(), 999001);
			}
		} else {
			result = new ResultData(false, false, rd.getExceptionMessage(),
					rd.getErrorCode());
		}
		return result;
	}
	
	//修改用房用户的联系信息
	public ResultData updateUserContact(int nUserPNo, String strRealName,String strMobile,
			String strEmail,String strPhone,String strQQ,String strAddress){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.updateUserContact(nUserPNo,strRealName,strMobile,strEmail,
				strPhone,strQQ,strAddress);
		ResultData result=null;
		if(rd.isSucc()){
			String strResult=rd.getData().toString();
			// Here the success flag shows only that the call went through; whether the service
			// accepted the update is the boolean payload, which is true only for a 'true' reply.
			result=new ResultData(true, strResult.equalsIgnoreCase("true"), "", 0);
		}
		else{
			result=new ResultData(false, false, rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//注销用户
	public boolean LogoutUser(String strLoginName, String strLoginGuid) {
		WebServiceSystem man=new WebServiceSystem();
		String strResult=man.logoutUser(strLoginName, strLoginGuid);
		return (strResult.equalsIgnoreCase("true"));
	}
	
	//用户记住登录-自动登录
	public LoginResult checkRememberUserLogin(String strLoginName, String strLoginGuid){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.checkRememberUserLogin(strLoginName, strLoginGuid);
		LoginResult result=null;
		if(rd.isSucc()){
			String strResult=rd.getData().toString();
			result=CreateResult(strResult);
			// When the reply was a well-formed true/false answer, the user name becomes the login
			// name passed in, replacing any name CreateResult took from the fifth field.
			if(result.isPostSucc()){
				result.setUserName(strLoginName);
			}
		}
		else{
			result=new LoginResult();
			result.setSucc(false);
			// Both flags are cleared here, whereas the other login failures set only the success
			// flag.
			result.setPostSucc(false);
		}
		return result;
	}
	
	//重置密码（人员版）
	public ResultData resetUserPassword(String user){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.resetUserPassword(user);
		ResultData result=null;
		if(rd.isSucc()){
			String strResult=rd.getData().toString();
			int nResult=-5;//只用做错误判断，没有具体的错误含义
			try{
				nResult=Integer.parseInt(strResult);
			} catch (Exception e){
				
			}
			// The reply is a number. A positive value is success and becomes the payload, so '42'
			// gives payload 42 and code 0. Zero, a negative number, or text that does not parse
			// (left at -5) fails, with the raw reply as the message and the number as both payload
			// and error code.
			if(nResult>0){
				result=new ResultData(true, nResult, "", 0);
			}
			else{
                result = new ResultData(false, nResult,
                        strResult, nResult);
			}
		}
		else{
			result=new ResultData(false, false, rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}

	//根据重置记录和校验码修改密码
	public ResultData changeUserPasswordByReset(int resetPNo, int checkCode,
			String newPwd) {
        WebServiceSystem man = new WebServiceSystem();
		ResultData rd=man.changeUserPasswordByReset(resetPNo, checkCode, newPwd);
		ResultData result=null;
		if(rd.isSucc()){
			String strResult=rd.getData().toString();
			int nResultCode=5;
			try{
				nResultCode=Integer.parseInt(strResult);
			} catch(Exception e){
			}
			// Here 0 is the only success code, the reverse of resetUserPassword. Non-numeric text
			// keeps the default 5 and fails, so 'abc' gives payload 5, code 5 and message 'abc'. A
			// reply of '4' matches ErrorCode_Reset_ChangePwd_CheckCodeFail.
			if(nResultCode==0){
				result=new ResultData(true, nResultCode, "", 0);
			}
			else{
                result = new ResultData(false, nResultCode,
                		strResult, nResultCode);
			}
		}
		else{
			result=new ResultData(false, false, rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//重置密码（人员版）
	public ResultData resetPassword(String loginName,int checkCode, String newPwd){
		WebServiceSystem man = new WebServiceSystem();
		// Calls the service's three-argument resetUserPassword, not this class's one-argument
		// method; its JSON reply is decoded like RegisterUser's.
		ResultData rd=man.resetUserPassword(loginName,checkCode,newPwd);
		ResultData result=null;
		if(rd.isSucc()){
			String strResult=rd.getData().toString();
			try {
				JSONObject jsResult=new JSONObject(strResult);
				int nErrorCode=jsResult.getInt("ErrorCode");
				boolean bSucc=(nErrorCode==0);
				result=new ResultData(bSucc, bSucc, "", nErrorCode);
			} catch (JSONException e) {
				e.printStackTrace();
				result=new ResultData(false, false, e.getMessage(), 999001);//Json解析出错
			}
		}
		else{
			result=new ResultData(false, false, rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//取得密码重置校验码（人员版）
	public ResultData getResetPasswordCheckCode(String user) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.getResetPasswordCheckCode(user);
		ResultData result = null;
		if (rd.isSucc()) {
			String strResult = rd.getData().toString();
			try {
				JSONObject jsResult = new JSONObject(strResult);
				int nErrorCode = jsResult.getInt("ErrorCode");
				boolean bSucc = (nErrorCode == 0);
				result = new ResultData(bSucc, bSucc, "", nErrorCode);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new ResultData(false, false, e.getMessage(), 999001);
			}
		} else {
			result = new ResultData(false, false, rd.getExceptionMessage(),
					rd.getErrorCode());
		}
		return result;
	}
	
	//找回密码（人员版）
	public boolean getUserPassword(String user){
		WebServiceSystem man=new WebServiceSystem();
		String strResult=man.getUserPassword(user);
		// Like the other boolean calls below, the result is true only when the reply text is
		// 'true' in any case.
		return (strResult.equalsIgnoreCase("true"));
	}
	
	//修改密码（人员版）
	public boolean changeUserPassword(String user, String oldPwd, String newPwd) {
		WebServiceSystem man = new WebServiceSystem();
		String strResult = man.changeUserPassword(user,oldPwd, newPwd);
		return (strResult.equalsIgnoreCase("true"));
	}
	
	//判断用户是否存在
	public boolean IsExistUser(String user){
		WebServiceSystem man=new WebServiceSystem();
		String strResult=man.isExistUser(user);
		return (strResult.equalsIgnoreCase("true"));
	}
	
	//判断是否是律师，还是普通用户
	public boolean IsLawyer(int nUserPNo){
		WebServiceSystem man=new WebServiceSystem();
		String strResult=man.isLawyer(nUserPNo);
		return (strResult.equalsIgnoreCase("true"));
	}
	
	//签到送律知币
	public boolean signScore(int nUserPNo){
		WebServiceSystem man=new WebServiceSystem();
		String strResult=man.signScore(nUserPNo);
		return (strResult.equalsIgnoreCase("true"));
	}
	
	//用户分享送律知币
	public boolean shareScore(int nUserPNo){
		WebServiceSystem man=new WebServiceSystem();
		String strResult=man.shareScore(nUserPNo);
		return (strResult.equalsIgnoreCase("true"));
	}
	
	public boolean addUserScore(int nUserPNo, int nScore){
		WebServiceSystem man=new WebServiceSystem();
		String strResult=man.addUserScore(nUserPNo, nScore);
		// nScore is sent as given; the result is true only for a 'true' reply.
		return (strResult.equalsIgnoreCase("true"));
	}
	
	public ResultData getUserInfo(int nUserPNo){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getUserInfo(nUserPNo);
		ResultData result=null;
		if(rd.isSucc()){
			// The reply is the '||' text decoded by CreateUserInfo; on failure the service's own
			// ResultData is returned unchanged.
			result=new ResultData(true, CreateUserInfo(rd.getData().toString()), "", 0);
		}
		else{
			result=rd;
		}
		return result;
	}
	
	public ResultData getUserBaseInfo(){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getUserBaseInfo();
		ResultData result=null;
		if(rd.isSucc()){
			UserBaseInfo info=createUserBaseInfo(rd.getData().toString());
			// Success is judged by a positive PNo, not by ErrorCode, and the error code is 0 here;
			// if parsing stopped before PNo, PNo keeps whatever value UserBaseInfo starts with.
			boolean bSucc=(info.getUserPNo()>0);
			result=new ResultData(bSucc, info, "", 0);
		}
		else{
			result=rd;
		}
		return result;
	}
	
	public ResultData getUserScoreRank(int nUserPNo){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getUserScoreRank(nUserPNo);
		ResultData result=null;
		if(rd.isSucc()){
			// The reply is '||' text holding the score and rank, decoded by CreateUserScoreRank.
			result=new ResultData(true, CreateUserScoreRank(rd.getData().toString()), "", 0);
		}
		else{
			result=rd;
		}
		return result;
	}
	
	//取得用房用户的联系信息
	public ResultData getUserContactInfo(int nUserPNo){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getUserContactInfo(nUserPNo);
		ResultData result=null;
		if(rd.isSucc()){
			String strXml=rd.getData().toString();
			// readUserDataXML returns null when parsing throws, and that null becomes the payload
			// of a successful result; only a transport failure gives an empty UserInfo.
			result=new ResultData(true, this.readUserDataXML(strXml), "", 0);
		}
		else{
			result=new ResultData(false, new UserInfo(), rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
        /*  以下为获取返回信息的函数  */
	
	private LoginResult CreateResult(String strResult){
		// Decodes the '||'-separated login reply by position: success flag, PNo, login GUID,
		// lawyer flag, user name, error code, must-bind-mobile flag, access token, expiry and
		// refresh token. Fields past the end stay unset, and a number that does not parse is
		// skipped without stopping the rest.
		LoginResult result=new LoginResult();
		
		if (strResult.length() < 1) {
			result.setPostSucc(false);
		} else {
			// split drops trailing empty fields, so 'true||7||' gives two parts, not three, and
			// the GUID stays unset.
			String[] par = strResult.split("\\|\\|");
			// postSucc marks that the reply was a recognizable answer, whether or not the login
			// succeeded: 'false||0' sets postSucc true and succ false, while any other first field
			// sets postSucc false.
			if (par.length > 0
					&& (par[0].equalsIgnoreCase("true") || par[0]
							.equalsIgnoreCase("false"))) {
				result.setPostSucc(true);
			} else {
				result.setPostSucc(false);
			}
			// The success flag is set only when a PNo field follows, so a lone 'true' gives
			// postSucc true but leaves succ at its default.
			if (par.length >= 2) {
				result.setSucc(par[0].equalsIgnoreCase("true"));
				String strPNo = par[1];
				try {
					result.setPno(Integer.parseInt(strPNo));
				} catch (Exception ex) {

				}
			}
			if (par.length > 2) {
				result.setLoginGUID(par[2]);
			}
			if (par.length > 3) {
				// Only '1' marks a lawyer; 'true' or '0' do not.
				result.setLawyer(par[3].equalsIgnoreCase("1"));
			}
			if (par.length > 4) {
				result.setUserName(par[4]);
			}
			if (par.length > 5) {
				try {
					result.setErrorCode(Integer.parseInt(par[5]));
				} catch (Exception ee) {

				}
			}
			if(par.length>6){
				result.setMustBindMobile(par[6].equalsIgnoreCase("true"));
			}
			if(par.length>7){
				result.setAccessToken(par[7]);
			}
			if(par.length>8){
				try{
					result.setExpiresIn(Integer.parseInt(par[8]));
				}
				catch (Exception ee){
					
				}
			}
			if(par.length>9){
				result.setRefreshToken(par[9]);
			}
		}
		return result;	
	}
	
	private UserBaseInfo createUserBaseInfo(String strResult) {
		UserBaseInfo result = new UserBaseInfo();
		try {
			// Each getter throws on a missing or mistyped key, which ends parsing at that point:
			// fields already set stay, later ones keep their defaults, and the exception is only
			// printed.
			JSONObject jsResult = new JSONObject(strResult);
			jsResult.getInt("ErrorCode"); // 暂时未用到
			result.setUserPNo(jsResult.getInt("PNo"));
			result.setUserName(jsResult.getString("UserName"));
			result.setRealName(jsResult.getString("RealName"));
			result.setScore(jsResult.getInt("Score"));
			// MustBindMobile arrives as a string; only '1' means true.
			result.setMustBindMobile(jsResult.getString("MustBindMobile").equalsIgnoreCase("1"));
			result.setSex(jsResult.getString("Sex"));
			result.setAreaName(jsResult.getString("AreaName"));
			result.setAreaID(jsResult.getInt("AreaID"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
		
	//解析当前用户信息
	private UserInfo CreateUserInfo(String strResult){
		// Fields by position: score, favorite count, question count, comment count, service-number
		// count, push count, unread push count, advice count, unread advice replies, user name and
		// real name. Each count is parsed on its own, so one bad number leaves only that field at
		// its default; an empty reply returns a UserInfo with all defaults.
		UserInfo result=new UserInfo();
		if(strResult.length()<1){
			return result;
		}
		String[] par=strResult.split("\\|\\|");
		if(par.length>=1){
			String strScore=par[0];
			try{
				result.setScore(Integer.parseInt(strScore));
			}
			catch (Exception ex){
				
			}
		}
		if(par.length>=2){
			String strFavoriteCount=par[1];
			try{
				result.setFavoriteCount(Integer.parseInt(strFavoriteCount));
			}
			catch (Exception ex){
				
			}
		}
		if(par.length>=3){
			String strQuestionCount=par[2];
			try{
				result.setQuestionCount(Integer.parseInt(strQuestionCount));
			}
			catch (Exception ex){
				
			}
		}
		if(par.length>=4){
			String strCommentCount=par[3];
			try{
				result.setCommentCount(Integer.parseInt(strCommentCount));
			}
			catch (Exception ex){
				
			}
		}
		if(par.length>=5){
			String strCallLicenseCount=par[4];
			try{
				result.setCallLicenseCount(Integer.parseInt(strCallLicenseCount));
			}
			catch (Exception ex){
				
			}
		}
		if(par.length>=6){
			String strPushCount=par[5];
			try{
				result.setPushCount(Integer.parseInt(strPushCount));
			}
			catch (Exception ex){
				
			}
		}
		if(par.length>=7){
			String strUnReadPushCount=par[6];
			try{
				result.setUnReadPushCount(Integer.parseInt(strUnReadPushCount));
			}
			catch (Exception ex){
				
			}
		}
		if(par.length>=8){
			String strAdviceCount=par[7];
			try{
				result.setAdviceCount(Integer.parseInt(strAdviceCount));
			}
			catch (Exception ex){
				
			}
		}
		if(par.length>=9){
			String strAdviceReplyUnReadCount=par[8];
			try{
				result.setAdviceReplyUnReadCount(Integer.parseInt(strAdviceReplyUnReadCount));
			}
			catch (Exception ex){
				
			}
		}
		if (par.length >= 10) {
			String userName = par[9];
			if (userName == null) {
				userName = "";
			}
			result.setUserName(userName);
		}
		if(par.length>=11){
			String realName=par[10];
			if(realName==null){
				realName="";
			}
			result.setRealName(realName);
		}
		return result;
	}
	
	//用户积分和等级
	private UserInfo CreateUserScoreRank(String strResult){
		UserInfo result=new UserInfo();
		if(strResult.length()<1){
			return result;
		}
		String[] par = strResult.split("\\|\\|");
		if (par.length >= 1) {
			String strScore = par[0];
			try {
				result.setScore(Integer.parseInt(strScore));
			} catch (Exception ex) {

			}
		}
		if (par.length >= 2) {
			String strScoreRank = par[1];
			// The rank text is cut at its first '.', so '15.0' becomes '15' and '.5' becomes an
			// empty string; text without a dot is kept as it is.
			int len = strScoreRank.length();
			int pos =strScoreRank.indexOf(".");
			if(pos>-1){
				int nSubLen=pos;
				if(nSubLen<len){
					strScoreRank=strScoreRank.substring(0, nSubLen);
				}
			}
			try {
				result.setScoreRank(strScoreRank);
			} catch (Exception ex) {

			}
		}
		return result;
	}
	
	//获取人员的律知积分日志
	public ResultData getScoreLog(int nUserPNo, int nPageSize, int nPageIndex){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getDeviceUserScoreLog(nUserPNo, nPageSize, nPageIndex);
		ResultData result=null;
		if(rd.isSucc()){
			String strXml=rd.getData().toString();
			// While the list is read, TotalCount and CurrentTime are refreshed from the reply's
			// Items element.
			result=new ResultData(true, this.readScoreLogXML(strXml), "", 0);
		}
		else{
			// A failed call still returns an empty list as its payload, not null.
			result=new ResultData(false, new ArrayList<ScoreLogItem>(), rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//取得积分靠前的用户列表
	public ResultData getTopScoreUser(){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getTopScoreUser();
		ResultData result=null;
		if(rd.isSucc()){
			String strXml=rd.getData().toString();
			// Only TotalCount is refreshed by this list; CurrentTime is left as it was.
			result=new ResultData(true, this.readUserListXML(strXml), "", 0);
		}
		else{
			result=new ResultData(false, new ArrayList<UserItem>(), rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//用房用户申请客户服务号
	public ResultData insertCallLicense(int nUserPNo){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.insertUserCallLicense(nUserPNo);
		ResultData result=null;
		if(rd.isSucc()){
			String strResult=rd.getData().toString();
			int nResult=-2;
			try{
				nResult=Integer.parseInt(strResult);
			} catch (Exception ex){
				ex.printStackTrace();
			}
			// The reply is the new number; a positive value is success, so '57' gives payload 57.
			// '0', a negative value, or text that does not parse (left at -2) fails, with the raw
			// reply as the message and the number as payload and error code.
			if(nResult>0){
				result=new ResultData(true, nResult, "", 0);
			}
			else{
				result=new ResultData(false, nResult, strResult, nResult);
			}
		}
		else{
			result=new ResultData(false, false, rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//用房用户取得客户服务号列表
	public ResultData getCallLicense(int nUserPNo, int nTypeID){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getUserCallLicense(nUserPNo, nTypeID);
		ResultData result=null;
		if(rd.isSucc()){
			String strXml=rd.getData().toString();
			result=new ResultData(true, this.readCallLicenseXML(strXml), "", 0);
		}
		else{
			result=new ResultData(false, new ArrayList<CallLicenseItem>(), rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//取得所有客户服务号列表
	public ResultData getAllCallLicense(int nPageSize, int nPageIndex){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getAllCallLicense(nPageIndex, nPageSize);
		ResultData result=null;
		if(rd.isSucc()){
			String strXml=rd.getData().toString();
			// Reading this list refreshes TotalCount and CurrentTime as well.
			result=new ResultData(true, this.readCallLicenseXML(strXml), "", 0);
		}
		else{
			result=new ResultData(false, new ArrayList<CallLicenseItem>(), rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//根据PNo，取客户服务号
	public ResultData getCallLicenseByPNo(int nPNo){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.getCallLicenseByPNo(nPNo);
		ResultData result=null;
		if(rd.isSucc()){
			String strXml=rd.getData().toString();
			List<CallLicenseItem> list=this.readCallLicenseXML(strXml);
			// Only the first parsed item is used. An empty list, as when the reply has no Item or
			// its first Item lacks a required number, gives failure with an empty CallLicenseItem
			// and the transport result's message and code.
			if(list.size()>0){
				result=new ResultData(true, list.get(0), "", 0);
			}
			else{
				result=new ResultData(false, new CallLicenseItem(), rd.getExceptionMessage(), rd.getErrorCode());
			}
		}
		else{
			result=new ResultData(false, new CallLicenseItem(), rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	//用房用户关闭客户服务号
	public ResultData closeCallLicense(int nPNo, int nCloseUserPNo){
		WebServiceSystem man=new WebServiceSystem();
		ResultData rd=man.closeCallLicense(nPNo, nCloseUserPNo);
		ResultData result=null;
		if(rd.isSucc()){
			String strXml=rd.getData().toString();
			// The outcome comes from the reply text alone: 'true' in any case is success. The raw
			// reply is the payload in both cases, and the error code stays 0.
			if(strXml.equalsIgnoreCase("true")){
				result=new ResultData(true, strXml, "", 0);
			}
			else{
				result=new ResultData(false, strXml, "", 0);
			}
		}
		else{
			result=new ResultData(false, false, rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	
	/***
	* 读取XML文件（用户基本信息）
	*/
	private UserInfo readUserDataXML(String strXml){
		// Decodes one user's contact data from the attributes of Item elements. Every Item writes
		// into the same UserInfo, so with several Items the last wins, and missing text attributes
		// become null.
		InputStream inStream=new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser=Xml.newPullParser();
		try{
			parser.setInput(inStream, "UTF-8");
			int eventType=parser.getEventType();
			UserInfo info=new UserInfo();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name=parser.getName();
					if(name.equalsIgnoreCase("Item")){
						// PNo is required: new Integer on a missing or non-numeric value throws,
						// and the method then returns null instead of a UserInfo.
						info.setUserPNo(new Integer(parser.getAttributeValue(null, "PNo")));
						info.setUserName(parser.getAttributeValue(null, "UserName"));
						info.setRealName(parser.getAttributeValue(null, "RealName"));
						info.setMobile(parser.getAttributeValue(null, "Mobile"));
						info.setEmail(parser.getAttributeValue(null, "Email"));
						info.setPhone(parser.getAttributeValue(null, "Phone"));
						info.setQq(parser.getAttributeValue(null, "QQ"));
						info.setAddress(parser.getAttributeValue(null, "Address"));
						info.setCreateDate(parser.getAttributeValue(null, "CreateDate"));
						// MustBindMobile is optional and only '1' counts as true; without it the
						// flag keeps its default.
						if(parser.getAttributeValue(null, "MustBindMobile")!=null){
							info.setMustBindMobile(parser.getAttributeValue(null, "MustBindMobile").equalsIgnoreCase("1"));
						}
					}
					break;
				}
				eventType=parser.next();
			}
			inStream.close();
			return info;
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/***
	 * 读取XML文件（用户积分列表）
	 */
	public List<ScoreLogItem> readScoreLogXML(String strXml){
		// Each Item's attributes build one entry at its start tag, and the entry is added at the
		// matching end tag; an Items element only updates the shared TotalCount and CurrentTime
		// fields.
		List<ScoreLogItem> menuItems=new ArrayList<ScoreLogItem>();
		try{
			ScoreLogItem currentDataItem=null;
			// getBytes uses the platform charset and the parser reads the bytes as UTF-8; the two
			// agree on Android, whose default charset is UTF-8.
			InputStream inStream=new ByteArrayInputStream(strXml.getBytes());
			XmlPullParser parser=Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType=parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name=parser.getName();
					if(name.equalsIgnoreCase("Item")){
						currentDataItem=new ScoreLogItem();
						// A missing or non-numeric Score throws, which stops the loop: entries
						// completed so far are returned and the rest of the reply is dropped.
						currentDataItem.setScore(new Integer(parser.getAttributeValue(null, "Score")));
						currentDataItem.setTime(parser.getAttributeValue(null, "Time"));
						currentDataItem.setSourceName(parser.getAttributeValue(null, "SourceName"));
						currentDataItem.setCustomTime(parser.getAttributeValue(null, "CustomTime"));						
					}
					else if(name.equalsIgnoreCase("Items")){
						if(parser.getAttributeValue(null, "TotalCount")!=null){
							// A non-numeric TotalCount also throws here and ends parsing,
							// returning the entries read so far.
							TotalCount=new Integer(parser.getAttributeValue(null, "TotalCount"));
						}
						if(parser.getAttributeValue(null, "CurrentTime")!=null){
							try{
								// A new formatter is made for each parse; the timestamp is read in
								// the device's default time zone, and a bad value only leaves
								// CurrentTime as it was.
								SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
								CurrentTime=(ctf.parse(parser.getAttributeValue(null, "CurrentTime"))).getTime();
							}
							catch (Exception ee){
								ee.printStackTrace();
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// currentDataItem is cleared after it is added, so a later Item end tag with
					// no new start cannot add the same entry twice.
					if(parser.getName().equalsIgnoreCase("Item")&&currentDataItem!=null){
						menuItems.add(currentDataItem);
						currentDataItem=null;
					}
					break;
				}
				eventType=parser.next();
			}
			inStream.close();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return menuItems;
	}
	
	/***
	 * 读取XML文件（用户列表）
	 */
	public List<UserItem> readUserListXML(String strXml){
		// Same start-tag and end-tag pattern as readScoreLogXML, keeping Score and UserName per
		// Item and only TotalCount from Items.
		List<UserItem> menuItems=new ArrayList<UserItem>();
		try{
			UserItem currentDataItem=null;
			InputStream inStream=new ByteArrayInputStream(strXml.getBytes());
			XmlPullParser parser=Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType=parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name=parser.getName();
					if(name.equalsIgnoreCase("Item")){
						currentDataItem=new UserItem();
						// Score is required; a missing or non-numeric value ends parsing and
						// returns the users read so far.
						currentDataItem.setScore(new Integer(parser.getAttributeValue(null, "Score")));
						currentDataItem.setUserName(parser.getAttributeValue(null, "UserName"));					
					}
					else if(name.equalsIgnoreCase("Items")){
						if(parser.getAttributeValue(null, "TotalCount")!=null){
							TotalCount=new Integer(parser.getAttributeValue(null, "TotalCount"));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if(parser.getName().equalsIgnoreCase("Item")&&currentDataItem!=null){
						menuItems.add(currentDataItem);
						currentDataItem=null;
					}
					break;
				}
				eventType=parser.next();
			}
			inStream.close();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return menuItems;
	}
	
	/***
	 * 读取XML文件（客户服务号列表）
	 */
	public List<CallLicenseItem> readCallLicenseXML(String strXml){
		// Same pattern as the other list readers. PNo, UserPNo, TypeID and StatusID are required
		// numbers, so one bad value ends parsing with the items read so far, while missing text
		// attributes become null.
		List<CallLicenseItem> menuItems=new ArrayList<CallLicenseItem>();
		try{
			CallLicenseItem currentDataItem=null;
			InputStream inStream=new ByteArrayInputStream(strXml.getBytes());
			XmlPullParser parser=Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType=parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name=parser.getName();
					if(name.equalsIgnoreCase("Item")){
						currentDataItem=new CallLicenseItem();
						currentDataItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
						currentDataItem.setUserPNo(new Integer(parser.getAttributeValue(null, "UserPNo")));
						currentDataItem.setUserName(parser.getAttributeValue(null, "UserName"));
						currentDataItem.setLicense(parser.getAttributeValue(null, "License"));
						currentDataItem.setTypeID(new Integer(parser.getAttributeValue(null, "TypeID")));
						currentDataItem.setTypeName(parser.getAttributeValue(null, "TypeName"));
						currentDataItem.setStatusID(new Integer(parser.getAttributeValue(null, "StatusID")));
						currentDataItem.setStatusName(parser.getAttributeValue(null, "StatusName"));
						currentDataItem.setRemark(parser.getAttributeValue(null, "Remark"));
						currentDataItem.setCreateDate(parser.getAttributeValue(null, "CreateDate"));
						currentDataItem.setCloseDate(parser.getAttributeValue(null, "CloseDate"));
						currentDataItem.setCustomCreateDate(parser.getAttributeValue(null, "CustomCreateDate"));
						currentDataItem.setCustomCloseDate(parser.getAttributeValue(null, "CustomCloseDate"));
						currentDataItem.setCloseUserName(parser.getAttributeValue(null, "CloseUserName"));
						String strCloseUserPNo=parser.getAttributeValue(null, "CloseUserPNo");
						// CloseUserPNo is optional: when it is absent or blank, the close user
						// stays unset.
						if(strCloseUserPNo!=null&&strCloseUserPNo.trim().length()>0){
							currentDataItem.setCloseUserPNo(new Integer(strCloseUserPNo));
						}
					}
					else if(name.equalsIgnoreCase("Items")){
						if(parser.getAttributeValue(null, "TotalCount")!=null){
							TotalCount=new Integer(parser.getAttributeValue(null, "TotalCount"));
						}
						// CurrentTime is parsed as in readScoreLogXML; a bad value only prints the
						// error and keeps the old time.
						if(parser.getAttributeValue(null, "CurrentTime")!=null){
							try{
								SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
								CurrentTime=(ctf.parse(parser.getAttributeValue(null, "CurrentTime"))).getTime();
							}
							catch (Exception ee){
								ee.printStackTrace();
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if(parser.getName().equalsIgnoreCase("Item")&&currentDataItem!=null){
						menuItems.add(currentDataItem);
						currentDataItem=null;
					}
					break;
				}
				eventType=parser.next();
			}
			inStream.close();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return menuItems;
	}
	
}
