/*
 * Wraps calls to WebServiceSystem and turns its raw replies into app objects. Many public methods
 * create a new WebServiceSystem per call and return its result unchanged; the rest parse the
 * reply. XML lists of Item elements become QAData, AreaData or ConstContentItem lists through pull
 * parsers. A JSON object keyed by letter becomes grouped AreaData, and a "||"-separated string
 * becomes an int array. Another group of methods reads and writes one SharedPreferences file, and
 * GetSN appends strings to a fixed check string before handing it to AcceptSystem. The class holds
 * no fields, so calls can be made in any order.
 */
package com.sydara.dgwq.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ToolSystem {
	//获得所得税起征点
	public int getIncomeTaxStart(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getIncomeTaxStart();
	}
	/*--------------
	 * 个人所得税的计算（税后转税前）
	 * dSalary: 月工资（减去五项保险和公积金）
	 * dSubFee: 附加减除费用
	 * dStart：所得税起征点
	 ---------------*/
	public ResultData computeIncomeTax(double dSalary, double dSubFee, double dStart){
		WebServiceSystem man = new WebServiceSystem();
		// Each double is sent as its Double.toString form, so a salary of 5000 goes out as
		// "5000.0"; the service receives text, not numbers.
		return man.computeIncomeTax(Double.toString(dSalary),Double.toString(dSubFee),Double.toString(dStart));
	}
	
	/*--------------
	 * 全年一次性奖金的计算（税后转税前）
	 * dYearAward: 全年一次性奖金（按税前计）
	 * dMonthBase: 所在月基本工资收入（减去三险一金）
	 ---------------*/
	public ResultData computeYearAwardTax(double dYearAward, double dMonthBase){
		WebServiceSystem man = new WebServiceSystem();
		// Uses the same string conversion as computeIncomeTax: 12000 and 3500 are passed as
		// "12000.0" and "3500.0".
		return man.computeYearAwardTax(Double.toString(dYearAward),Double.toString(dMonthBase));
	}
	//查询公积金信息
	public ResultData queryZFGJJ(int nAreaID,String strCardNo,String strNum,String strNumAddress){
		WebServiceSystem man = new WebServiceSystem();
		return man.queryZFGJJ(nAreaID,strCardNo,strNum,strNumAddress);
	}
	
	//查询地区 最低工资
	public ResultData queryMinimumWage(int nAreaID){
		WebServiceSystem man = new WebServiceSystem();
		return man.queryMinimumWage(nAreaID);
	}
	
	//获得试用期
	public List<QAData> getTryoutTimeList(){
		WebServiceSystem man = new WebServiceSystem();
		String strXml = man.getTryoutTimeList();
		// An empty reply yields an empty list; otherwise readQAXML parses it and returns null if
		// the XML fails to parse.
		if(strXml.length()<1)
			return new ArrayList<QAData>();
		
		return readQAXML(strXml);
	}
	
	//根据年休假天数
	public List<QAData> getYearHolidayDayList(){
		WebServiceSystem man = new WebServiceSystem();
		String strXml = man.getYearHolidayDayList();
		// Follows the same empty-reply rule as getTryoutTimeList; a non-empty reply goes through
		// readQAXML and comes back null on a parse failure.
		if(strXml.length()<1)
			return new ArrayList<QAData>();
		
		return readQAXML(strXml);
	}
	//获得地区列表
	public ResultData getAreaList(){
		WebServiceSystem man = new WebServiceSystem();
		ResultData result;
		ResultData temp = man.getArea();
		if(temp.isSucc()){
			// The success payload is treated as XML; its text is parsed and also passed as the
			// last ResultData argument, so callers get both the list and the raw reply.
			String strXml = temp.getData().toString();
			//解析地区列表
			List<AreaData> lAreaData = readAreaXML(strXml);
			// lAreaData is null here when readAreaXML hits a parse error, so a success result does
			// not guarantee a non-null list.
			result  = new ResultData(true,lAreaData,"",0,strXml);
		}
		else{
			// On failure the service's message and error code are copied through, with a new
			// CaseData as the data and an empty raw string.
			result = new ResultData(false,new CaseData(),temp.getExceptionMessage(),temp.getErrorCode(),"");
		}
		
		return result;
	}
	//城市分组
	public ResultData getAreaGroupList(){
		WebServiceSystem man = new WebServiceSystem();
		ResultData result;
		// Created before the call so that the failure result also carries an empty list rather
		// than no data.
		List<AreaData> lAreaData = new ArrayList<AreaData>();
		ResultData temp = man.getAreaGroup();
		if(temp.isSucc()){
			// Unlike getAreaList, this payload is JSON, parsed by readCityList, which never
			// returns null.
			String strJSONObject = temp.getData().toString();
			//解析地区列表
			lAreaData = readCityList(strJSONObject);
			result  = new ResultData(true,lAreaData,"",0,strJSONObject);
		}
		else{
			result = new ResultData(false,lAreaData,temp.getExceptionMessage(),temp.getErrorCode(),"");
		}
		
		return result;
	}
	
	//读取城市分组列表
	public  List<AreaData> readCityList(String cityListJSON){
		
		// Entries come out grouped in A to Z order, not in the order of keys in the JSON, and keys
		// other than the single capital letters are ignored.
		List<AreaData> lAreaData = new ArrayList<AreaData>();
		//按首字符分组
		String[] alpha = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		// The catch sits outside both loops, so invalid JSON gives an empty list, and a bad entry
		// stops parsing and returns the entries read so far. Example:
		// {"B":[{"ID":7,"Title":"X"}],"A":[{"ID":2,"Title":"Y"}]} gives 2/Y/A then 7/X/B.
		try {
			JSONObject obj=new JSONObject(cityListJSON);
			
			for(String groupType:alpha){

				 // optJSONArray gives null when a letter key is absent, so that letter is skipped
				 // by the null check below and the later letters are still read.
				 JSONArray moreAreaJSON = obj.optJSONArray(groupType);
		         
		         //逐个加入
		         if(moreAreaJSON!=null && moreAreaJSON.length()>0){
		        	 JSONObject oAreaJSON;
		        	 for(int i=0;i<moreAreaJSON.length();i++){
		        		 // A non-object element makes this cast throw, which ends the whole parse
		        		 // through the outer catch.
		        		 oAreaJSON = (JSONObject)moreAreaJSON.get(i);
		        		 AreaData pAreaData = new AreaData();
		        		 // getInt accepts a numeric string such as "7" as well as a number, and
		        		 // throws when "ID" is missing.
		        		 pAreaData.setId(oAreaJSON.getInt("ID"));
		        		 pAreaData.setTitle(oAreaJSON.getString("Title"));
		        		 // The group key itself is stored, so each entry's letter always matches
		        		 // the array it came from.
		        		 pAreaData.setLetter(groupType);//分组标记
		        		 
		        		 lAreaData.add(pAreaData);
		        	 }
		         }
		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return lAreaData;
		
	}
	
	//根据pno 获得 介绍内容
	public ResultData GetConstContent(int nPNO){
		WebServiceSystem man = new WebServiceSystem();
		return man.getConstContent(nPNO);
	}
	
	public ResultData GetConstContentMore(String strPNOs){
		WebServiceSystem man = new WebServiceSystem();
		return man.getConstContentMore(strPNOs);
	}
	
	//获得所有常规信息
	public ResultData GetConstContentAll(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getConstContentAll();
	}
	
	public String getMobileCaseSearchUrl(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getMobileCaseSearchUrl();
	}
	public String getMobileLawSearchUrl(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getMobileLawSearchUrl();
	}
	public String getMobileLawSearchResultUrl(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getMobileLawSearchResultUrl();
	}
	public String getMobileCaseSearchResultUrl(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getMobileCaseSearchResultUrl();
	}
	public String getMobileQuestionReceiveNum(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getMobileQuestionReceiveNum();
	}
	public String getMobileQuestionTelNum(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getMobileQuestionTelNum();
	}
	
	
	
	//:获得账号参数？？
	public ResultData getParameter(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getParameter();
	}
	//首页咨询热线等
	public ResultData getStartParameter(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getStartParameter();
	}
	
	//首页热线备注，咨询热线备注，01,02，法律咨询
	public ResultData getStartParameterAndRemark(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getStartParameterAndRemark();
	}
	//所有在线律师编号？？
	public ResultData getOnlineLawyerParameter(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getOnlineLawyerParameter();
	}
	
	//所有在线律师的编号,头像，名称，在线状态，最后活动时间，未读信息数
	public ResultData getOnlineLawyerParameterAndRemark(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getOnlineLawyerParameterAndRemark();
	}
	
	//:获得register-line
	public String getRegReceiveNum(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getRegReceiveNum();
	}
	
	//获得所有分数？？
	public int [] getAllScore(){
		WebServiceSystem man = new WebServiceSystem();
		ResultData result;
		result = man.getAllScore();
		int [] nReturn ;
		if(result.isSucc()){
			// The payload is split on the two-character separator "||"; both bars are escaped
			// because split takes a regular expression.
			String strReturn[] = result.getData().toString().split("\\|\\|");
			nReturn = new int[strReturn.length];
			// An entry that is not an integer becomes -1 instead of failing the whole array, so
			// "12||x||7" gives {12, -1, 7}. An empty payload gives {-1}, because splitting ""
			// yields one empty string.
			for(int i=0;i<strReturn.length;i++){
				try{
					nReturn[i] = Integer.parseInt(strReturn[i]);
				}
				catch(Exception e){
					nReturn[i] = -1;
				}
			}
		}
		else{
			// A failed call gives a zero-length array, never null.
			nReturn = new int[0];
		}
		return nReturn;
	}
	//获得关于咨询？？？
	public String getAbout(){
		WebServiceSystem man = new WebServiceSystem();
		return man.getAbout();
	}
	
	public String getHistory(int userPNo,int dataType,Context context){
		//获得历史记录
		DatabaseManager dm = new DatabaseManager(context);
		// Reads from the local database through DatabaseManager rather than from the web service;
		// the context is needed to open it.
		return dm.getHistoryDataXml(userPNo, dataType);
		
	}
	
	//保存字串到cache
	public void SaveStringToCache(Context context,String cacheName,String cacheContent){
		// All four cache methods use the same "WorkerRight" preferences file in mode 0 (private),
		// so a value stored by a save method is read back by the matching getter under the same
		// key.
		SharedPreferences sharedata = context.getSharedPreferences("WorkerRight", 0);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putString(cacheName, cacheContent);
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}
	//保存int到cache
	public void SaveIntToCache(Context context,String cacheName,int cacheContent){
		SharedPreferences sharedata = context.getSharedPreferences("WorkerRight", 0);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putInt(cacheName, cacheContent);
		editor.commit();
	}
	
	//获得缓冲
	public String GetStringFromCache(Context context,String cacheName,String defContent){
		SharedPreferences sharedata = context.getSharedPreferences("WorkerRight", 0);
		// Returns defContent when the key is absent. A key saved with SaveIntToCache makes
		// getString throw ClassCastException, and GetIntFromCache throws the same way on a string
		// key.
		return sharedata.getString(cacheName, defContent);
	}
	//获得缓冲
	public int GetIntFromCache(Context context,String cacheName,int defContent){
		SharedPreferences sharedata = context.getSharedPreferences("WorkerRight", 0);
		return sharedata.getInt(cacheName, defContent);
	}
	public String getCheckData(){
		// The check string is assembled from single characters on each call; GetSN uses it as the
		// prefix.
		char[] arr = {'C','H','E','C','K','_','D','A','T','A','_','P','L','A','C','E','H','O','L','D','E','R'};
		
		return String.valueOf(arr);
	}
	//拼接校验串后加密
	public String GetSN(String [] strResults){
		// Builds the check string followed by "_" and each element in order, so {"a","b"} gives
		// check + "_a_b". An empty array leaves just the check string, and the combined string
		// goes to AcceptSystem.getJMStr.
		String strS = getCheckData();
		for(int i=0;i<strResults.length;i++){
			strS += "_" + strResults[i];
		}
		AcceptSystem man = new AcceptSystem();
		return man.getJMStr(strS);
	}
	
	//读取常规问题解析
	private List<QAData> readQAXML(String strXML) {
		// Stays null until the START_DOCUMENT event, which the parser reports first, so the list
		// exists before any Item is added.
		List<QAData> menuItems = null;
        QAData currentMenuItem = null;
        InputStream inStream = new ByteArrayInputStream(strXML.getBytes());
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
        try {  
        parser.setInput(inStream, "UTF-8");                 //设置输入流 并指明编码方式  
   
        int eventType = parser.getEventType();  
        while (eventType != XmlPullParser.END_DOCUMENT) {  
	         switch (eventType) {  
	             case XmlPullParser.START_DOCUMENT:  
	                 menuItems = new ArrayList<QAData>();  
	                 break;  
	             case XmlPullParser.START_TAG:  
	                 // Only Item elements, matched ignoring case, become entries. ID is parsed
	                 // into an Integer, while Title and Type are stored as text, with Type going
	                 // into the result field. A missing or non-numeric ID throws, and the method
	                 // then returns null.
	                 if (parser.getName().equalsIgnoreCase("Item")) {  
	                	 currentMenuItem = new QAData();  
	                	 currentMenuItem.setId(new Integer(parser.getAttributeValue(null, "ID")));
	                	 currentMenuItem.setTitle(parser.getAttributeValue(null, "Title"));
	                	 currentMenuItem.setResult(parser.getAttributeValue(null, "Type"));
   
	                 }
	                 break;  
	             case XmlPullParser.END_TAG:  
	                 // The null check stops an end tag without a started item from adding
	                 // anything; after adding, the slot is cleared for the next Item.
	                 if (parser.getName().equalsIgnoreCase("Item") && currentMenuItem != null) {  
	                	 menuItems.add(currentMenuItem);  
	                	 currentMenuItem = null;  
	                 }  
	                 break;  
	         	}  
         eventType = parser.next();  
         }  
         inStream.close();  
        return menuItems;  
   
        } catch (Exception e) {  
         e.printStackTrace();
        }
        // Reached only after an exception, so callers get null rather than a partial list, unlike
        // readMoreContentXML.
        return null;
	}
	
	//读取地区解析
	public List<AreaData> readAreaXML(String strXML) {
		// Uses the same parsing scheme as readQAXML, with PID read as the parent ID.
		List<AreaData> menuItems = null;
        AreaData currentMenuItem = null;
        InputStream inStream = new ByteArrayInputStream(strXML.getBytes());
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
        try {  
        parser.setInput(inStream, "UTF-8");                 //设置输入流 并指明编码方式  
   
        int eventType = parser.getEventType();  
        while (eventType != XmlPullParser.END_DOCUMENT) {  
	         switch (eventType) {  
	             case XmlPullParser.START_DOCUMENT:  
	                 menuItems = new ArrayList<AreaData>();  
	                 break;  
	             case XmlPullParser.START_TAG:  
	                 if (parser.getName().equalsIgnoreCase("Item")) {  
	                	 currentMenuItem = new AreaData();  
	                	 // ID and PID must both be numeric; if either is missing or malformed, the
	                	 // whole parse fails and null is returned.
	                	 currentMenuItem.setId(new Integer(parser.getAttributeValue(null, "ID")));
	                	 currentMenuItem.setTitle(parser.getAttributeValue(null, "Title"));
	                	 currentMenuItem.setPid(new Integer(parser.getAttributeValue(null, "PID")));
   
	                 }
	                 break;  
	             case XmlPullParser.END_TAG:  
	                 if (parser.getName().equalsIgnoreCase("Item") && currentMenuItem != null) {  
	                	 menuItems.add(currentMenuItem);  
	                	 currentMenuItem = null;  
	                 }  
	                 break;  
	         	}  
         eventType = parser.next();  
         }  
         inStream.close();  
         
         return menuItems;  
   
        } catch (Exception e) {  
         e.printStackTrace();  
        }  
        return null;
	}
	//获得指定PID内容
	public List<AreaData> getAreaByPID(int nPID,List<AreaData> lArea){
		// Keeps entries whose parent ID equals nPID, in input order, so PIDs [1,2,1] with nPID 1
		// keep the first and third. A null or empty input gives an empty list, never null.
		List<AreaData> newList = new ArrayList<AreaData>();
		if(lArea==null || lArea.size()<1)
			return newList;
		for(AreaData temp : lArea){
			if(temp.getPid().intValue() == nPID){
				newList.add(temp);
			}
		}
		return newList;
	}
	public AreaData getAreaByID(int nID,List<AreaData> lArea){
		// When nothing matches, or the list is null or empty, a fresh AreaData is returned instead
		// of null; if IDs repeat, the first match wins.
		AreaData newData = new AreaData();
		if(lArea==null || lArea.size()<1)
			return newData;
		for(AreaData temp : lArea){
			if(temp.getId().intValue() == nID){
				newData = temp;
				break;
			}
		}
		return newData;
	}
	
	//读取单一内容xml
	public String readContentXML(String strXML) {
		// Stays empty when the document has no text other than whitespace; null is returned only
		// when parsing throws.
		String strReturn = "";
        InputStream inStream = new ByteArrayInputStream(strXML.getBytes());
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
        try {  
        parser.setInput(inStream, "UTF-8");                 //设置输入流 并指明编码方式  
   
        int eventType = parser.getEventType();  
        while (eventType != XmlPullParser.END_DOCUMENT) {  
	         switch (eventType) {  
	         	case XmlPullParser.TEXT:
	         		// Each text event that is not only whitespace overwrites the previous one, so
	         		// only the last such text node in the document is returned.
	         		if (!parser.isWhitespace())
	         			strReturn = parser.getText();
	         		break;
	         	default:
	         		break;
	         	}
	         	eventType = parser.next();  
         }  
         inStream.close();  
         
         return strReturn;  
   
        } catch (Exception e) {  
         e.printStackTrace();  
        }  
        return null;
	}
	//读取多个内容
	public List<ConstContentItem> readMoreContentXML(String strXML) {
		// Created up front, so the method still returns a list after an exception, holding the
		// entries completed before it.
		List<ConstContentItem> menuItems = new ArrayList<ConstContentItem>();
		ConstContentItem currentMenuItem = null;
        InputStream inStream = new ByteArrayInputStream(strXML.getBytes());
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
        try {  
        parser.setInput(inStream, "UTF-8");                 //设置输入流 并指明编码方式  
   
        int eventType = parser.getEventType();  
        while (eventType != XmlPullParser.END_DOCUMENT) {  
	         switch (eventType) {  
	             case XmlPullParser.START_DOCUMENT:  
	            	 break;
	             case XmlPullParser.START_TAG:  
	                 if (parser.getName().equalsIgnoreCase("Item")) {  
	                	 currentMenuItem = new ConstContentItem();  
	                	 // PNo must parse as an integer; a bad value throws and ends parsing with
	                	 // the items read so far.
	                	 currentMenuItem.setPNo(new Integer(parser.getAttributeValue(null, "PNo")));
   
	                 }
	                 break;  
	             case XmlPullParser.END_TAG:  
	                 if (parser.getName().equalsIgnoreCase("Item") && currentMenuItem != null) {  
	                	 menuItems.add(currentMenuItem);  
	                	 currentMenuItem = null;  
	                 }  
	                 break;  
	             case XmlPullParser.TEXT:
	            	 // Text is kept only while inside an Item, so text outside items is dropped.
	            	 // Each text event overwrites the last, so if an item's content is split by a
	            	 // child tag, only the final piece remains.
	            	 if(currentMenuItem!=null){
	            		 currentMenuItem.setContent(parser.getText());
	            	 }
	         		break;
	         	}  
	         	eventType = parser.next();  
         }  
         inStream.close();  
         
         return menuItems;  
   
        } catch (Exception e) {  
         e.printStackTrace();  
        }  
        return menuItems;
	}
}
