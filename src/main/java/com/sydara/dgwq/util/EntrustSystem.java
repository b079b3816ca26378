/*
 * Wraps the entrust web-service calls made through WebServiceSystem and turns each raw reply into
 * a ResultData for callers. Action methods read the reply in one of two ways: postEntrust reads a
 * JSON object with ErrorCode and errmsg, and the others read a plain "true"-or-other string. Query
 * methods pass the reply text to XmlPullParser readers, which build EntrustItem lists, a single
 * EntrustData record or an EntrustImageItem list. The two EntrustItem list readers also write
 * TotalCount, KeyPattern and CurrentTime on the instance, so callers read those fields from the
 * same EntrustSystem object after a list call. setLawyerValue and setImageValue hold the attribute
 * mappings that several readers share.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class EntrustSystem {
	/**
	 * The JSON ErrorCode value that postEntrust treats as success. Any other code counts as
	 * failure, including the -1 that is left when the JSON can't be read.
	 */
	public static final int ErrorCode_Succ = 0;//错误代码，成功(无错误)
	/**
	 * The total record count taken from the Items element of the last list parse. readListXML and
	 * readEntrustLawyerListXML zero it first, and the list-fetching methods zero it before their
	 * call, so it reads 0 when the attribute is absent or the call fails.
	 */
	public int TotalCount = 0;
	/**
	 * Copied from the Items element's KeyPattern attribute. Unlike TotalCount it is never reset,
	 * so a reply without the attribute keeps the value from an earlier parse.
	 */
	public String KeyPattern = "";
	/**
	 * Server time from the Items element, stored as epoch milliseconds. Like KeyPattern, it keeps
	 * its old value when the attribute is absent or can't be parsed.
	 */
	public long CurrentTime = 0;
	
	/**
	 * Minute-precision pattern for the PostTime attribute, shared by readListXML and
	 * setLawyerValue. DateFormat.parse(String) may stop before the end of the text, so a value
	 * with trailing seconds still parses; a value that doesn't match leaves PostTime unset.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    //发布委托
    public ResultData postEntrust(int nUserPNo, int nAreaID, String strContent, String[] files ,String areaName, String nickName){
		//流程步骤
		
		//1、调用WebService，发布委托
		WebServiceSystem man = new WebServiceSystem();
		// The files array and both names go to the service unchanged; this method adds no checks
		// of its own.
		ResultData data = man.addEntrust(nUserPNo, nAreaID, strContent, files ,areaName, nickName);
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			// The reply is read as a JSON object. For example, {"ErrorCode":0,"errmsg":""} gives a
			// successful result with an empty message and code 0.
			String result = data.getData().toString();//json格式，包含ErrorCode和errmsg
			String errmsg = "";
			// Starts at -1, so unreadable JSON, or JSON without ErrorCode, gives a failure rather
			// than a success.
			int nErrorCode = -1;
			try {
				JSONObject json = new JSONObject(result);
				nErrorCode = json.getInt("ErrorCode");
				// If errmsg is missing, getString throws after ErrorCode has already been read. So
				// {"ErrorCode":0} alone still succeeds, with an empty message.
				errmsg = json.getString("errmsg");
			}catch(Exception e){
				
			}
			
			// The success test is passed both as the flag and as the data, and the server's code
			// is kept. For example, ErrorCode 3 with errmsg "x" gives a failed result carrying "x"
			// and 3.
			data1 = new ResultData(nErrorCode == ErrorCode_Succ, nErrorCode == ErrorCode_Succ, errmsg, nErrorCode);
		}
		else
		{
			// When the call itself fails, the data is false and the message and code are taken
			// from the failed reply.
			data1 = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    
    //用户或律师添加跟进内容
    public ResultData addEntrustAction(int nUserPNo, int nEntrustPNo, int nActionType, String strActionContent){
		//流程步骤
		//1、调用WebService，用户或律师添加跟进内容
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.addEntrustAction(nUserPNo, nEntrustPNo, nActionType, strActionContent);
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// Only the reply text "true", in any letter case, counts as success. Any other text,
			// such as "false" or "0", gives a failure that still carries the raw text as data,
			// with code 0 and an empty message.
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			// A failed call keeps its own message and error code, with false as the data.
			data1 = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    
    //律师接受委托
    public ResultData acceptEntrust(int nPNo, String strPlanContent){
		//流程步骤
		//1、调用WebService，律师接受委托
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.acceptEntrust(nPNo, strPlanContent);
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// Same string test as addEntrustAction: "TRUE" succeeds, while an empty reply fails
			// with "" as its data.
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			// The failure path has the same shape as the other action methods, so callers can
			// treat every action result alike.
			data1 = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    
    //律师完成委托
    public ResultData completeEntrust(int nPNo, int nLawyerPoint, String strLawyerComment, int nPayMoney, int nPublicFlag){
		//流程步骤
		//1、调用WebService，律师完成委托
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.completeEntrust(nPNo, nLawyerPoint, strLawyerComment, nPayMoney, nPublicFlag);
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// The point, comment, money and public-flag values are only forwarded. Whether the
			// action worked is judged solely by the reply text being "true".
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			data1 = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //律师关闭委托
    public ResultData closeEntrust(int nPNo, int nLawyerPoint, String strLawyerComment, int nPayMoney, int nPublicFlag){
		//流程步骤
		//1、调用WebService，律师关闭委托
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.closeEntrust(nPNo, nLawyerPoint, strLawyerComment, nPayMoney, nPublicFlag);
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// closeEntrust takes the same five arguments as completeEntrust and reads the reply
			// the same way; only the service method differs.
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			data1 = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //用户评论律师
    public ResultData customerCommentLawyer(int nPNo, int nCustomerPoint, String strCustomerComment){
		//流程步骤
		//1、调用WebService，用户评论律师
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.customerCommentLawyer(nPNo, nCustomerPoint, strCustomerComment);
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// The customer's point and comment are forwarded as given. The result is true only for
			// a "true" reply.
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			data1 = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //添加委托拨号
    public ResultData addEntrustCall(int pno, String callNumber, int userPNo){
		//流程步骤
		//1、调用WebService，添加委托拨号
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.addEntrustCall(pno, callNumber, userPNo);
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// Same reading as the other action calls: the raw reply text is returned as data
			// whether or not it was "true".
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			data1 = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //获取我的委托列表
    public ResultData getEntrustList(int nPageIndex){
		//流程步骤
		//1、调用WebService，获取我的委托列表
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getEntrustList(nPageIndex);
		
		// Reset before the reply is read, so a failed call reports 0 instead of the previous
		// page's count.
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// readListXML also fills TotalCount, KeyPattern and CurrentTime at this point. It
			// returns null instead of a list when the XML can't be parsed.
			data1 = new ResultData(true, readListXML(strXml), "", 0);
		}
		else
		{
			// On failure the data is a new empty list of EntrustItem.
			data1 = new ResultData(false, new ArrayList<EntrustItem>(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    //获取律师新的授权列表
    public ResultData getEntrustNewList(int userPNo, int nPageIndex){
		//流程步骤
		//1、调用WebService，获取我的新的授权列表
		WebServiceSystem man = new WebServiceSystem();
		// The open list comes from getOpenEntrustList. Its reply is read with
		// readEntrustLawyerListXML, which uses the EntrustPNo-based lawyer mapping rather than the
		// PNo-based one in readListXML.
		ResultData data = man.getOpenEntrustList(userPNo, nPageIndex);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// The same lawyer-side parse as getEntrustLawyerList, so the paging fields are
			// refreshed here too.
			data1 = new ResultData(true, readEntrustLawyerListXML(strXml), "", 0);
		}
		else
		{
			data1 = new ResultData(false, new ArrayList<EntrustItem>(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //获取律师委托列表
    public ResultData getEntrustLawyerList(int userPNo, int statusID, int nPageIndex){
		//流程步骤
		//1、调用WebService，获取律师委托列表
		WebServiceSystem man = new WebServiceSystem();
		// statusID and nPageIndex are passed straight to the service; this method does no
		// filtering itself.
		ResultData data = man.getEntrustLawyerList(userPNo, statusID, nPageIndex);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// Each Item in the reply becomes an EntrustItem through setLawyerValue.
			data1 = new ResultData(true, readEntrustLawyerListXML(strXml), "", 0);
		}
		else
		{
			data1 = new ResultData(false, new ArrayList<EntrustItem>(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //根据委托PNo获取律师委托列表
    public ResultData getEntrustLawyerListByEntrustPNo(int entrustPNo){
		//流程步骤
		//1、调用WebService，根据委托PNo获取律师委托列表
		WebServiceSystem man = new WebServiceSystem();
		// This list is keyed by one entrust's PNo instead of a user and page, but it uses the same
		// lawyer-side parsing.
		ResultData data = man.getEntrustLawyerListByEntrustPNo(entrustPNo);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			data1 = new ResultData(true, readEntrustLawyerListXML(strXml), "", 0);
		}
		else
		{
			data1 = new ResultData(false, new ArrayList<EntrustItem>(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
  //获取指定用户的委托列表
    public ResultData getUserEntrustList(int nUserPNo, int nPageIndex){
		//流程步骤
		//1、调用WebService，获取该用户的委托列表
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getUserEntrustList(nUserPNo, nPageIndex);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// This reply is read with readListXML, the mapping that includes RealName,
			// AllLawyerCount and AcceptLawyerCount.
			data1 = new ResultData(true, readListXML(strXml), "", 0);
		}
		else
		{
			data1 = new ResultData(false, new ArrayList<EntrustItem>(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
  //得到某个委托信息
    public ResultData getEntrustByPNo(int nPNo, int userPNo){
		//流程步骤
		//1、调用WebService，得到某个委托信息
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getEntrustByPNo(nPNo, userPNo);
		
		// TotalCount is zeroed here even though readEntrustDataXML never sets it, so it reads 0
		// after this call.
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// readEntrustDataXML collects the Item attributes and its ImageItem and LawyerItem
			// children into one EntrustData.
			data1 = new ResultData(true, readEntrustDataXML(strXml), "", 0);
		}
		else
		{
			// On failure the data is a new, empty EntrustData.
			data1 = new ResultData(false, new EntrustData(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //律师得到某个委托其它律师的委托信息
    public ResultData getEntrustLawyerByPNo(int nPNo){
		//流程步骤
		//1、调用WebService，律师得到某个委托其它律师的委托信息
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getEntrustLawyerByPNo(nPNo);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// readEntrustLawyerDataXML builds the record from the Item element and attaches the
			// ChatItem children that follow it.
			data1 = new ResultData(true, readEntrustLawyerDataXML(strXml), "", 0);
		}
		else
		{
			data1 = new ResultData(false, new EntrustData(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
  
  //查询互动记录
    public ResultData getEntrustLawyerChat(int nPNo){
		//流程步骤
		//1、调用WebService，查询互动记录
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getEntrustLawyerChat(nPNo);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// Parsing of the chat reply is passed to CommentSystem.readXML, so its format follows
			// that reader rather than the readers in this class.
			CommentSystem manCommnet = new CommentSystem();
			data1 = new ResultData(true, manCommnet.readXML(strXml), "", 0);
		}
		else
		{
			data1 = new ResultData(false, new ArrayList<CommentItem>(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
  //得到委托图片列表
    public ResultData getEntrustImageList(int nEntrustPNo){
		//流程步骤
		//1、调用WebService，得到委托图片列表
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getEntrustImageList(nEntrustPNo);
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// Neither this method nor readImageListXML touches TotalCount, so it keeps whatever
			// the last list call left.
			data1 = new ResultData(true, readImageListXML(strXml), "", 0);
		}
		else
		{
			data1 = new ResultData(false, new ArrayList<EntrustImageItem>(), data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
  //删除用户上的新标识
    public ResultData removeUserNewFlag(int nPNo){
		//流程步骤
		//1、调用WebService，删除用户上的新标识
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.removeUserNewFlag(nPNo);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// As with the action calls, only a "true" reply in any case counts as success.
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			// Unlike the action methods, failure here carries an empty string as data instead of
			// false.
			data1 = new ResultData(false, "", data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //删除律师上的新标识
    public ResultData removeLawyerNewFlag(int nPNo){
		//流程步骤
		//1、调用WebService，删除律师上的新标识
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.removeLawyerNewFlag(nPNo);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// Same reply handling as removeUserNewFlag; only the service method differs.
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			data1 = new ResultData(false, "", data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //删除上的新标识
    public ResultData removeNewFlag(int nPNo){
		//流程步骤
		//1、调用WebService，删除上的新标识
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.removeNewFlag(nPNo);
		
		TotalCount = 0;
		
		//2、根据WebService访问结果，得到数据
		ResultData data1;
		if(data.isSucc())
		{
			String strXml = data.getData().toString();
			// The third flag call reads its reply the same way: "true" means success, and anything
			// else means failure with the raw text kept.
			data1 = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		}
		else
		{
			data1 = new ResultData(false, "", data.getExceptionMessage(), data.getErrorCode());
		}
		
		return data1;
	}
    
    //获得返回的委托信息列表
    public List<EntrustItem> readListXML(String strXml){
		// Zeroed first, so a reply whose Items element has no TotalCount reports 0 rather than the
		// count from an earlier call.
		TotalCount = 0;
		
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		EntrustItem currentEntrustItem = null;
		// Stays null until START_DOCUMENT, which is the event reported after setInput. So by the
		// time any Item ends, the list exists.
		List<EntrustItem> menuItems = null;
    	XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        try{
	        parser.setInput(inStream, "UTF-8");//设置输入流 并指明编码方式
	        int eventType = parser.getEventType();
	        // A single pass over the events. An Item start builds an entry from its attributes,
	        // the matching Item end adds it, and an Items start sets the paging fields. Text and
	        // other tags are ignored.
	        while (eventType != XmlPullParser.END_DOCUMENT){
	        	switch (eventType){
	        		case XmlPullParser.START_DOCUMENT:
	        			menuItems = new ArrayList<EntrustItem>();
	        			break;
	        		case XmlPullParser.START_TAG:
	        			String name = parser.getName();
	        			// Tag names are compared without regard to case, so item and ITEM are read
	        			// too.
	        			if (name.equalsIgnoreCase("Item")) {
	        				currentEntrustItem = new EntrustItem();
		    				// PNo is parsed without a check. A missing or non-numeric value throws
		    				// NumberFormatException, and the outer catch turns that into a null
		    				// result for the whole list.
		    				currentEntrustItem.setEntrustPNo(new Integer(parser.getAttributeValue(null, "PNo")));
		    				currentEntrustItem.setSummary(parser.getAttributeValue(null, "Summary"));
		    				// A PostTime that doesn't fit the minute pattern is skipped silently
		    				// and leaves the item's PostTime at its default.
		    				String postTime = parser.getAttributeValue(null, "PostTime");
		    				if(postTime != null && postTime.length() > 0)
		    				{
		    					try {
		    						currentEntrustItem.setPostTime(timeFormat.parse(postTime).getTime());
		    					} catch (Exception e) {
		    					}
		    				}
		    				// Status and CustomPostTime are copied as they arrive, null included.
		    				// The attributes after them are set only when they are present and
		    				// non-empty.
		    				currentEntrustItem.setStatus(parser.getAttributeValue(null, "Status"));
		    				currentEntrustItem.setCustomPostTime(parser.getAttributeValue(null, "CustomPostTime"));
		    				String strCommentCount = parser.getAttributeValue(null, "CommentCount");
		    				if(strCommentCount != null && strCommentCount.length() > 0)
		    				{
		    					// A present but non-numeric CommentCount throws and aborts the
		    					// whole parse, as does any other numeric attribute in this block.
		    					currentEntrustItem.setCommentCount(new Integer(strCommentCount));
		    				}
		    				String strTypeName = parser.getAttributeValue(null, "TypeName");
		    				if(strTypeName != null && strTypeName.length() > 0)
		    				{
		    					currentEntrustItem.setTypeName(strTypeName);
		    				}
		    				String strHappenPosition = parser.getAttributeValue(null, "HappenPosition");
		    				if(strHappenPosition != null && strHappenPosition.length() > 0)
		    				{
		    					currentEntrustItem.setHappenPosition(strHappenPosition);
		    				}
		    				String strUserName = parser.getAttributeValue(null, "UserName");
		    				if(strUserName != null && strUserName.length() > 0)
		    				{
		    					currentEntrustItem.setUserName(strUserName);
		    				}
		    				
		    				// RealName is read only in this mapping; setLawyerValue reads
		    				// LawyerName instead.
		    				String strRealName = parser.getAttributeValue(null, "RealName");
		    				if(strRealName != null && strRealName.length() > 0)
		    				{
		    					currentEntrustItem.setRealName(strRealName);
		    				}
		    				
		    				String strUserPNo = parser.getAttributeValue(null, "UserPNo");
		    				if(strUserPNo != null && strUserPNo.length() > 0)
		    				{
		    					currentEntrustItem.setUserPNo(new Integer(strUserPNo));
		    				}
		    				// Here StatusID feeds setEntrustStatusID, while setLawyerValue reads
		    				// EntrustStatusID for the same setter.
		    				String strStatusID = parser.getAttributeValue(null, "StatusID");
		    				if(strStatusID != null && strStatusID.length() > 0)
		    				{
		    					currentEntrustItem.setEntrustStatusID(new Integer(strStatusID));
		    				}
		    				
		    				// AcceptLawyerCount and AllLawyerCount are read only by this
		    				// customer-side mapping.
		    				String strAcceptLawyerCount = parser.getAttributeValue(null, "AcceptLawyerCount");
		    				if(strAcceptLawyerCount != null && strAcceptLawyerCount.length() > 0)
		    				{
		    					currentEntrustItem.setAcceptLawyerCount(new Integer(strAcceptLawyerCount));
		    				}
		    				String strAllLawyerCount = parser.getAttributeValue(null, "AllLawyerCount");
		    				if(strAllLawyerCount != null && strAllLawyerCount.length() > 0)
		    				{
		    					currentEntrustItem.setAllLawyerCount(new Integer(strAllLawyerCount));
		    				}
		    				String strNewFlag = parser.getAttributeValue(null, "NewFlag");
		    				if(strNewFlag != null && strNewFlag.length() > 0)
		    				{
		    					currentEntrustItem.setNewFlag(new Integer(strNewFlag));
		    				}
		    				
		    				String strLawyerPhotoName = parser.getAttributeValue(null, "LawyerPhotoName");
		    				if(strLawyerPhotoName != null && strLawyerPhotoName.length() > 0)
		    				{
		    					currentEntrustItem.setLawyerPhotoName(strLawyerPhotoName);
		    				}
	        			} else if (name.equalsIgnoreCase("Items")) {
	        				// TotalCount must be numeric when present. For example,
	        				// TotalCount="25" sets 25, while TotalCount="" throws and the method
	        				// returns null.
	        				if(parser.getAttributeValue(null, "TotalCount") != null)
		    				{
		    					TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
		    				}
	        				if(parser.getAttributeValue(null, "KeyPattern") != null)
		    				{
		    					KeyPattern = parser.getAttributeValue(null, "KeyPattern");
		    				}
	        				if(parser.getAttributeValue(null, "CurrentTime") != null)
		    				{
	        					try {
	        						// CurrentTime includes seconds, so it needs its own pattern. A
	        						// value that doesn't parse is only logged, and the list parse
	        						// carries on.
	        						SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        	        	            CurrentTime = ctf.parse(parser.getAttributeValue(null, "CurrentTime")).getTime();
	            	            } catch(Exception ee) {
	            	                ee.printStackTrace();
	            	            }
		    				}
	        			}
	        			break;
	        		case XmlPullParser.END_TAG:
	        			// The null check stops an unmatched Item end tag from adding null.
	        			// Clearing the entry afterwards means a stray second end tag adds nothing.
	        			if (parser.getName().equalsIgnoreCase("Item") && currentEntrustItem != null){
	        				menuItems.add(currentEntrustItem);
	        				currentEntrustItem = null;
	        			}
	        			break;
	        	}
	        	eventType = parser.next();
	        }   
			inStream.close();
        }catch (Exception e){
        	e.printStackTrace();
        	// Any parse or number error discards the partial list and returns null, not an empty
        	// list.
        	return null;
        }
        return menuItems;
	}
    
  //获得返回的律师委托列表信息列表
    public List<EntrustItem> readEntrustLawyerListXML(String strXml){
		// Uses the same event loop and Items handling as readListXML; only the Item attribute
		// mapping differs, and that is handed to setLawyerValue.
		TotalCount = 0;
		
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		EntrustItem currentEntrustItem = null;
		List<EntrustItem> menuItems = null;
    	XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        try{
	        parser.setInput(inStream, "UTF-8");//设置输入流 并指明编码方式
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT){
	        	switch (eventType){
	        		case XmlPullParser.START_DOCUMENT:
	        			menuItems = new ArrayList<EntrustItem>();
	        			break;
	        		case XmlPullParser.START_TAG:
	        			String name = parser.getName();
	        			if (name.equalsIgnoreCase("Item")) {
	        				currentEntrustItem = new EntrustItem();
		    				
		    				// setLawyerValue requires EntrustPNo rather than PNo. Its
		    				// NumberFormatException reaches the catch below and ends the parse.
		    				setLawyerValue(parser, currentEntrustItem);
	        			} else if (name.equalsIgnoreCase("Items")) {
	        				if(parser.getAttributeValue(null, "TotalCount") != null)
		    				{
		    					// As in readListXML, a non-numeric TotalCount makes the whole
		    					// method return null.
		    					TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
		    				}
	        				if(parser.getAttributeValue(null, "KeyPattern") != null)
		    				{
		    					KeyPattern = parser.getAttributeValue(null, "KeyPattern");
		    				}
	        				if(parser.getAttributeValue(null, "CurrentTime") != null)
		    				{
	        					try {
	        						SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        	        	            CurrentTime = ctf.parse(parser.getAttributeValue(null, "CurrentTime")).getTime();
	            	            } catch(Exception ee) {
	            	                ee.printStackTrace();
	            	            }
		    				}
	        			}
	        			break;
	        		case XmlPullParser.END_TAG:
	        			// An entry is added on its Item end tag, so a self-closing Item still
	        			// counts, because the pull parser reports both its start and its end.
	        			if (parser.getName().equalsIgnoreCase("Item") && currentEntrustItem != null){
	        				menuItems.add(currentEntrustItem);
	        				currentEntrustItem = null;
	        			}
	        			break;
	        	}
	        	eventType = parser.next();
	        }   
			inStream.close();
        }catch (Exception e){
        	e.printStackTrace();
        	// On error the partial list is dropped and callers get null.
        	return null;
        }
        return menuItems;
	}
    
    //获得返回的委托信息
    public EntrustData readEntrustDataXML(String strXml){
    	InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		EntrustData currentItem = null;
    	XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        try{
	        parser.setInput(inStream, "UTF-8");//设置输入流 并指明编码方式
	        int eventType = parser.getEventType();
	        // Created before the loop, so a reply that parses but has no Item returns an empty
	        // EntrustData, not null.
	        currentItem = new EntrustData();
	        while (eventType != XmlPullParser.END_DOCUMENT){
	        	switch (eventType){
	        		case XmlPullParser.START_DOCUMENT:
	        			
	        			break;
	        		case XmlPullParser.START_TAG:
	        			String name = parser.getName();
	        			// With several Item elements, each overwrites the same record. Unguarded
	        			// attributes are replaced, null included, while guarded ones change only
	        			// when present.
	        			if (name.equalsIgnoreCase("Item")) {
		    				// PNo is required here. If it is missing or non-numeric, the parse
		    				// stops and null is returned.
		    				currentItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
		    				currentItem.setPostTime(parser.getAttributeValue(null, "PostTime"));
		    				currentItem.setContent(parser.getAttributeValue(null, "Content"));
		    				currentItem.setHappenPosition(parser.getAttributeValue(null, "HappenPosition"));
		    				currentItem.setRelationQuestionTitle(parser.getAttributeValue(null, "QuestionTitle"));
		    				currentItem.setRelationQuestionContent(parser.getAttributeValue(null, "QuestionContent"));
		    				currentItem.setTypeName(parser.getAttributeValue(null, "TypeName"));
		    				// UserName is stored through setEntrustUserName, and it is stored even
		    				// when null.
		    				currentItem.setEntrustUserName(parser.getAttributeValue(null, "UserName"));
		    				String strRealName = parser.getAttributeValue(null, "RealName");
		    				if(strRealName != null && strRealName.length() > 0)
		    				{
		    					currentItem.setEntrustRealName(strRealName);
		    				}
		    				String strUserPNo = parser.getAttributeValue(null, "UserPNo");
		    				if(strUserPNo != null && strUserPNo.length() > 0)
		    				{
		    					currentItem.setEntrustUserPNo(new Integer(strUserPNo));
		    				}
		    				String strNickName = parser.getAttributeValue(null, "NickName");
		    				if(strNickName != null && strNickName.length() > 0)
		    				{
		    					currentItem.setNickName(strNickName);
		    				}
		    				String strStatusID = parser.getAttributeValue(null, "StatusID");
		    				if(strStatusID != null && strStatusID.length() > 0)
		    				{
		    					currentItem.setEntrustStatusID(new Integer(strStatusID));
		    				}
		    				// QuestionPNo is optional. A missing or bad value throws inside this
		    				// try and is skipped, so the parse keeps going.
		    				try
		    				{
			    				//QuestionPNo
		    					currentItem.setRelationQuestionPNo(new Integer(parser.getAttributeValue(null, "QuestionPNo")));
		    				}catch(Exception e){
		    					
		    				}
		    				
		    				String strAcceptLawyerCount = parser.getAttributeValue(null, "AcceptLawyerCount");
		    				if(strAcceptLawyerCount != null && strAcceptLawyerCount.length() > 0)
		    				{
		    					currentItem.setAcceptLawyerCount(new Integer(strAcceptLawyerCount));
		    				}
		    				String strAllLawyerCount = parser.getAttributeValue(null, "AllLawyerCount");
		    				if(strAllLawyerCount != null && strAllLawyerCount.length() > 0)
		    				{
		    					currentItem.setAllLawyerCount(new Integer(strAllLawyerCount));
		    				}
	        			} else if (name.equalsIgnoreCase("ImageItem")) {
	        				EntrustImageItem imageItem = new EntrustImageItem();
	        				
	        				// setImageValue needs numeric PNo, EntrustPNo and AttachmentID. If any
	        				// one is missing, the whole parse ends with null.
	        				setImageValue(parser, imageItem);
	        				
	        				currentItem.getImageItems().add(imageItem);
	        			} else if (name.equalsIgnoreCase("LawyerItem")) {
	        				EntrustItem lawyerItem = new EntrustItem();
	        				
	        				// A LawyerItem uses the same attribute mapping as an entry in the
	        				// lawyer list readers.
	        				setLawyerValue(parser, lawyerItem);
	        				
	        				currentItem.getLawyerItems().add(lawyerItem);
		    				
	        			}
	        			break;
	        		// End tags need no handling here, because nothing is built across a start and
	        		// end pair.
	        		case XmlPullParser.END_TAG:
	        			
	        			break;
	        	}
	        	eventType = parser.next();
	        }   
			inStream.close();
        }catch (Exception e){
        	e.printStackTrace();
        	return null;
        }
        return currentItem;
    }
    
    //获得返回的律师委托信息
    public EntrustData readEntrustLawyerDataXML(String strXml){
    	// One CommentSystem instance is reused for every ChatItem in the reply.
    	CommentSystem manComment = new CommentSystem();
    	
    	InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		// Stays null until an Item start tag, so a reply with no Item returns null.
		EntrustData currentItem = null;
    	XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        try{
	        parser.setInput(inStream, "UTF-8");//设置输入流 并指明编码方式
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT){
	        	switch (eventType){
	        		case XmlPullParser.START_DOCUMENT:
	        			
	        			break;
	        		case XmlPullParser.START_TAG:
	        			String name = parser.getName();
	        			if (name.equalsIgnoreCase("Item")) {
	        				// A new EntrustData is made for each Item. With several Items only the
	        				// last is returned, and each ChatItem attaches to the most recent
	        				// Item.
	        				currentItem = new EntrustData();
		    				// PNo is required. A missing or non-numeric value throws, and the
		    				// method returns null.
		    				currentItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
		    				
		    				// Unlike PNo, EntrustPNo is optional and is set only when it is
		    				// present and non-empty.
		    				String strEntrustPNo = parser.getAttributeValue(null, "EntrustPNo");
		    				if(strEntrustPNo != null && strEntrustPNo.length() > 0)
		    				{
		    					currentItem.setEntrustPNo(new Integer(strEntrustPNo));
		    				}
		    				
		    				currentItem.setPostTime(parser.getAttributeValue(null, "PostTime"));
		    				currentItem.setContent(parser.getAttributeValue(null, "Content"));
		    				currentItem.setHappenPosition(parser.getAttributeValue(null, "HappenPosition"));
		    				currentItem.setRelationQuestionTitle(parser.getAttributeValue(null, "QuestionTitle"));
		    				currentItem.setRelationQuestionContent(parser.getAttributeValue(null, "QuestionContent"));
		    				currentItem.setTypeName(parser.getAttributeValue(null, "TypeName"));
		    				
		    				String strEntrustUserPNo = parser.getAttributeValue(null, "EntrustUserPNo");
		    				if(strEntrustUserPNo != null && strEntrustUserPNo.length() > 0)
		    				{
		    					currentItem.setEntrustUserPNo(new Integer(strEntrustUserPNo));
		    				}
		    				// UserName is copied even when absent, which stores null.
		    				currentItem.setEntrustUserName(parser.getAttributeValue(null, "UserName"));
		    				
		    				String strEntrustLawyerStatusID = parser.getAttributeValue(null, "EntrustLawyerStatusID");
		    				if(strEntrustLawyerStatusID != null && strEntrustLawyerStatusID.length() > 0)
		    				{
		    					currentItem.setEntrustLawyerStatusID(new Integer(strEntrustLawyerStatusID));
		    				}
		    				// Status names are copied as text next to their numeric ids, with no
		    				// check that the two agree.
		    				currentItem.setEntrustLawyerStatusName(parser.getAttributeValue(null, "EntrustLawyerStatusName"));
		    				
		    				String strEntrustStatusID = parser.getAttributeValue(null, "EntrustStatusID");
		    				if(strEntrustStatusID != null && strEntrustStatusID.length() > 0)
		    				{
		    					currentItem.setEntrustStatusID(new Integer(strEntrustStatusID));
		    				}
		    				currentItem.setEntrustStatusName(parser.getAttributeValue(null, "EntrustStatusName"));
		    				currentItem.setPlanContent(parser.getAttributeValue(null, "PlanContent"));
		    				
		    				String strPayMoney = parser.getAttributeValue(null, "PayMoney");
		    				if(strPayMoney != null && strPayMoney.length() > 0)
		    				{
		    					currentItem.setPayMoney(new Integer(strPayMoney));
		    				}
		    				currentItem.setLawyerComment(parser.getAttributeValue(null, "LawyerComment"));
		    				
		    				String strLawyerPoint = parser.getAttributeValue(null, "LawyerPoint");
		    				if(strLawyerPoint != null && strLawyerPoint.length() > 0)
		    				{
		    					currentItem.setLawyerPoint(new Integer(strLawyerPoint));
		    				}
		    				currentItem.setCustomerComment(parser.getAttributeValue(null, "CustomerComment"));
		    				
		    				String strCustomerPoint = parser.getAttributeValue(null, "CustomerPoint");
		    				if(strCustomerPoint != null && strCustomerPoint.length() > 0)
		    				{
		    					currentItem.setCustomerPoint(new Integer(strCustomerPoint));
		    				}
		    				
		    				String strLawyerPNo = parser.getAttributeValue(null, "LawyerPNo");
		    				if(strLawyerPNo != null && strLawyerPNo.length() > 0)
		    				{
		    					currentItem.setLawyerPNo(new Integer(strLawyerPNo));
		    				}
		    				currentItem.setLawyerRealName(parser.getAttributeValue(null, "LawyerRealName"));
		    				currentItem.setLawyerUserName(parser.getAttributeValue(null, "LawyerUserName"));
		    				// QuestionPNo gets the same tolerant handling as in
		    				// readEntrustDataXML: a failure skips only this field.
		    				try
		    				{
			    				//QuestionPNo
		    					currentItem.setRelationQuestionPNo(new Integer(parser.getAttributeValue(null, "QuestionPNo")));
		    				}catch(Exception e){
		    					
		    				}
		    				String strPublicFlag = parser.getAttributeValue(null, "PublicFlag");
		    				if(strPublicFlag != null && strPublicFlag.length() > 0)
		    				{
		    					currentItem.setPublicFlag(new Integer(strPublicFlag));
		    				}
		    				
		    				String strAddress = parser.getAttributeValue(null, "Address");
		    				if(strAddress != null && strAddress.length() > 0)
		    				{
		    					currentItem.setAddress(strAddress);
		    				}
		    				// AcceptTime, CloseTime and CompleteTime are kept as raw strings and
		    				// are not parsed into milliseconds.
		    				String strAcceptTime = parser.getAttributeValue(null, "AcceptTime");
		    				if(strAcceptTime != null && strAcceptTime.length() > 0)
		    				{
		    					currentItem.setAcceptTime(strAcceptTime);
		    				}
		    				String strCustomAcceptTime = parser.getAttributeValue(null, "CustomAcceptTime");
		    				if(strCustomAcceptTime != null && strCustomAcceptTime.length() > 0)
		    				{
		    					currentItem.setCustomAcceptTime(strCustomAcceptTime);
		    				}
		    				
		    				String strCloseTime = parser.getAttributeValue(null, "CloseTime");
		    				if(strCloseTime != null && strCloseTime.length() > 0)
		    				{
		    					currentItem.setCloseTime(strCloseTime);
		    				}
		    				String strCompleteTime = parser.getAttributeValue(null, "CompleteTime");
		    				if(strCompleteTime != null && strCompleteTime.length() > 0)
		    				{
		    					currentItem.setCompleteTime(strCompleteTime);
		    				}
		    				
		    				// Latitude and Longitude are stored as strings, not parsed as numbers.
		    				String strLatitude = parser.getAttributeValue(null, "Latitude");
		    				if(strLatitude != null && strLatitude.length() > 0)
		    				{
		    					currentItem.setLatitude(strLatitude);
		    				}
		    				String strLongitude = parser.getAttributeValue(null, "Longitude");
		    				if(strLongitude != null && strLongitude.length() > 0)
		    				{
		    					currentItem.setLongitude(strLongitude);
		    				}
		    				
		    				
		    				String strCommentCount = parser.getAttributeValue(null, "CommentCount");
		    				if(strCommentCount != null && strCommentCount.length() > 0)
		    				{
		    					currentItem.setCommentCount(new Integer(strCommentCount));
		    				}
		    				String strUserNewFlag = parser.getAttributeValue(null, "UserNewFlag");
		    				if(strUserNewFlag != null && strUserNewFlag.length() > 0)
		    				{
		    					currentItem.setUserNewFlag(new Integer(strUserNewFlag));
		    				}
		    				String strLawyerNewFlag = parser.getAttributeValue(null, "LawyerNewFlag");
		    				if(strLawyerNewFlag != null && strLawyerNewFlag.length() > 0)
		    				{
		    					currentItem.setLawyerNewFlag(new Integer(strLawyerNewFlag));
		    				}
		    				
		    				String strLawyerPhotoName = parser.getAttributeValue(null, "LawyerPhotoName");
		    				if(strLawyerPhotoName != null && strLawyerPhotoName.length() > 0)
		    				{
		    					currentItem.setLawyerPhotoName(strLawyerPhotoName);
		    				}
		    				
	        			} else if (name.equalsIgnoreCase("ChatItem")) {
	        				CommentItem chatItem = new CommentItem();
	        				
	        				// CommentSystem.setCommentValue reads the chat attributes, so chat
	        				// records share that reader's mapping.
	        				manComment.setCommentValue(parser, chatItem);
	        				
	        				currentItem.getChatItems().add(chatItem);
	        				
	        			}
	        			break;
	        		case XmlPullParser.END_TAG:
	        			
	        			break;
	        	}
	        	eventType = parser.next();
	        }   
			inStream.close();
        }catch (Exception e){
        	e.printStackTrace();
        	return null;
        }
        return currentItem;
    }
    
    //获得返回的委托图息列表
    public List<EntrustImageItem> readImageListXML(String strXml){
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		EntrustImageItem currentQuestionItem = null;
		List<EntrustImageItem> menuItems = null;
    	XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        try{
	        parser.setInput(inStream, "UTF-8");//设置输入流 并指明编码方式
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT){
	        	switch (eventType){
	        		case XmlPullParser.START_DOCUMENT:
	        			// Created on the first event, so a reply with no Item still yields an
	        			// empty list.
	        			menuItems = new ArrayList<EntrustImageItem>();
	        			break;
	        		case XmlPullParser.START_TAG:
	        			String name = parser.getName();
	        			// Only Item elements become images. An Items wrapper is accepted, but
	        			// nothing is read from it, so the paging fields stay as they were.
	        			if (name.equalsIgnoreCase("Item")) {
	        				currentQuestionItem = new EntrustImageItem();
	        				
	        				setImageValue(parser, currentQuestionItem);
		    				
	        			} else if (name.equalsIgnoreCase("Items")) {
	        				
	        			}
	        			break;
	        		case XmlPullParser.END_TAG:
	        			// Each image is added on its end tag and then cleared, the same pairing
	        			// used by the entrust list readers.
	        			if (parser.getName().equalsIgnoreCase("Item") && currentQuestionItem != null){
	        				menuItems.add(currentQuestionItem);
	        				currentQuestionItem = null;
	        			}
	        			break;
	        	}
	        	eventType = parser.next();
	        }   
			inStream.close();
        }catch (Exception e){
        	e.printStackTrace();
        	// Any failure, including a bad id inside setImageValue, returns null instead of a
        	// partial list.
        	return null;
        }
        return menuItems;
	}
    
    //设置委托图片的值
    public void setImageValue(XmlPullParser parser, EntrustImageItem item){
    	// A null parser or a null item makes this a no-op, leaving the item unchanged.
    	if(parser == null || item == null)
    	{
    		return;
    	}
    	// All three ids are required numbers. A missing or non-numeric one throws
    	// NumberFormatException back to the caller, whose catch ends its parse.
    	item.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
		item.setEntrustPNo(new Integer(parser.getAttributeValue(null, "EntrustPNo")));
		item.setAttachmentID(new Integer(parser.getAttributeValue(null, "AttachmentID")));
		// Extension is copied as is and may be null.
		item.setExtension(parser.getAttributeValue(null, "Extension"));
    }
    
    //设置委托的值
    public void setLawyerValue(XmlPullParser parser, EntrustItem currentEntrustItem){
    	// There is no null check here, unlike setImageValue. EntrustPNo is the one required
    	// number, and if it is missing the exception goes to the caller's catch.
    	currentEntrustItem.setEntrustPNo(new Integer(parser.getAttributeValue(null, "EntrustPNo")));
		
		// This field and the numeric ones below are set only when present and non-empty. A
		// non-numeric value still throws.
		String strEntrustLawyerPNo = parser.getAttributeValue(null, "EntrustLawyerPNo");
		if(strEntrustLawyerPNo != null && strEntrustLawyerPNo.length() > 0)
		{
			currentEntrustItem.setEntrustLawyerPNo(new Integer(strEntrustLawyerPNo));
		}
		// Summary is copied unconditionally, as are Status and CustomPostTime further down, so an
		// absent attribute sets null.
		currentEntrustItem.setSummary(parser.getAttributeValue(null, "Summary"));
		
		String strEntrustStatusID = parser.getAttributeValue(null, "EntrustStatusID");
		if(strEntrustStatusID != null && strEntrustStatusID.length() > 0)
		{
			currentEntrustItem.setEntrustStatusID(new Integer(strEntrustStatusID));
		}
		String strEntrustLawyerStatusID = parser.getAttributeValue(null, "EntrustLawyerStatusID");
		if(strEntrustLawyerStatusID != null && strEntrustLawyerStatusID.length() > 0)
		{
			currentEntrustItem.setEntrustLawyerStatusID(new Integer(strEntrustLawyerStatusID));
		}
		String strEntrustLawyerStatusName = parser.getAttributeValue(null, "EntrustLawyerStatusName");
		if(strEntrustLawyerStatusName != null && strEntrustLawyerStatusName.length() > 0)
		{
			currentEntrustItem.setEntrustLawyerStatusName(strEntrustLawyerStatusName);
		}
		
		// Parsed with the shared minute pattern. A value that doesn't match is dropped silently,
		// leaving PostTime unset.
		String postTime = parser.getAttributeValue(null, "PostTime");
		if(postTime != null && postTime.length() > 0)
		{
			try {
				currentEntrustItem.setPostTime(timeFormat.parse(postTime).getTime());
			} catch (Exception e) {
			}
		}
		currentEntrustItem.setStatus(parser.getAttributeValue(null, "Status"));
		currentEntrustItem.setCustomPostTime(parser.getAttributeValue(null, "CustomPostTime"));
		String strCommentCount = parser.getAttributeValue(null, "CommentCount");
		if(strCommentCount != null && strCommentCount.length() > 0)
		{
			currentEntrustItem.setCommentCount(new Integer(strCommentCount));
		}
		String strTypeName = parser.getAttributeValue(null, "TypeName");
		if(strTypeName != null && strTypeName.length() > 0)
		{
			currentEntrustItem.setTypeName(strTypeName);
		}
		String strHappenPosition = parser.getAttributeValue(null, "HappenPosition");
		if(strHappenPosition != null && strHappenPosition.length() > 0)
		{
			currentEntrustItem.setHappenPosition(strHappenPosition);
		}
		String strUserName = parser.getAttributeValue(null, "UserName");
		if(strUserName != null && strUserName.length() > 0)
		{
			currentEntrustItem.setUserName(strUserName);
		}
		String strUserPNo = parser.getAttributeValue(null, "UserPNo");
		if(strUserPNo != null && strUserPNo.length() > 0)
		{
			currentEntrustItem.setUserPNo(new Integer(strUserPNo));
		}
		
		// Address, PlanContent and the accept-time strings are kept as plain text when present.
		// Unlike PostTime, AcceptTime is not converted to milliseconds.
		String strAddress = parser.getAttributeValue(null, "Address");
		if(strAddress != null && strAddress.length() > 0)
		{
			currentEntrustItem.setAddress(strAddress);
		}
		String strPlanContent = parser.getAttributeValue(null, "PlanContent");
		if(strPlanContent != null && strPlanContent.length() > 0)
		{
			currentEntrustItem.setPlanContent(strPlanContent);
		}
		String strAcceptTime = parser.getAttributeValue(null, "AcceptTime");
		if(strAcceptTime != null && strAcceptTime.length() > 0)
		{
			currentEntrustItem.setAcceptTime(strAcceptTime);
		}
		String strCustomAcceptTime = parser.getAttributeValue(null, "CustomAcceptTime");
		if(strCustomAcceptTime != null && strCustomAcceptTime.length() > 0)
		{
			currentEntrustItem.setCustomAcceptTime(strCustomAcceptTime);
		}
		// LawyerName is read only in this mapping; the readListXML path reads RealName instead.
		String strLawyerName = parser.getAttributeValue(null, "LawyerName");
		if(strLawyerName != null && strLawyerName.length() > 0)
		{
			currentEntrustItem.setLawyerName(strLawyerName);
		}
		
		// Coordinates stay as strings, exactly as in readEntrustLawyerDataXML.
		String strLatitude = parser.getAttributeValue(null, "Latitude");
		if(strLatitude != null && strLatitude.length() > 0)
		{
			currentEntrustItem.setLatitude(strLatitude);
		}
		String strLongitude = parser.getAttributeValue(null, "Longitude");
		if(strLongitude != null && strLongitude.length() > 0)
		{
			currentEntrustItem.setLongitude(strLongitude);
		}
		// Both new-flag values are parsed as integers. For example, UserNewFlag="1" sets 1, and an
		// absent one leaves the item's default.
		String strUserNewFlag = parser.getAttributeValue(null, "UserNewFlag");
		if(strUserNewFlag != null && strUserNewFlag.length() > 0)
		{
			currentEntrustItem.setUserNewFlag(new Integer(strUserNewFlag));
		}
		String strLawyerNewFlag = parser.getAttributeValue(null, "LawyerNewFlag");
		if(strLawyerNewFlag != null && strLawyerNewFlag.length() > 0)
		{
			currentEntrustItem.setLawyerNewFlag(new Integer(strLawyerNewFlag));
		}
		
		// LawyerPhotoName is the last field read. It is set only when non-empty, so an empty
		// attribute keeps the item's default.
		String strLawyerPhotoName = parser.getAttributeValue(null, "LawyerPhotoName");
		if(strLawyerPhotoName != null && strLawyerPhotoName.length() > 0)
		{
			currentEntrustItem.setLawyerPhotoName(strLawyerPhotoName);
		}
    }

}
