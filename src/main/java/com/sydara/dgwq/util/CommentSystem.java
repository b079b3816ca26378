/*
 * Wraps the comment calls of WebServiceSystem. Each public call builds a new WebServiceSystem,
 * forwards its arguments and turns the raw text reply into a ResultData whose data, message and
 * code come from that reply. Replies come in three shapes: a bare word or number, a JSON object
 * with ErrorCode and errmsg, or XML read with an Android pull parser into CommentItem,
 * CommentImageItem or CommentAttitudeData objects. Parsing the Items root of a comment list also
 * writes TotalCount, DataTitle, CurrentTime and AllowModifySeconds on this instance, so those
 * fields describe the last list read and should be read after a list call.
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

public class CommentSystem
{
	//--结果代码--//
	public static final int ErrorCode_Succ = 0; //成功
	public static final int ErrorCode_Post_Fast = 1; //提交太快了
	public static final int ErrorCode_OperateFail = 1; //操作失败
	public static final int ErrorCode_NotAllowOperate = 2; //不允许操作
	public static final int ErrorCode_DataNotExist = 3; //数据不存在
	 
	/**回答状态 0=结束 1=可以修改 2=编辑中*/

	//--状态--//
	public static final int StatusID_Complete = 0; 
	public static final int StatusID_AllowModity = 1; 
	public static final int StatusID_Edit = 2; 

	//-----------返回参数------------//
	public int TotalCount = 0;
	/**
	 * Milliseconds since the epoch, parsed from the Items CurrentTime attribute as yyyy-MM-dd
	 * HH:mm:ss in the device's default time zone; it stays 0 until a list carrying that attribute
	 * is read.
	 */
	public long CurrentTime = 0;
	/**
	 * Set from the Items DataTitle attribute; when a later reply lacks the attribute, the value
	 * from an earlier parse stays in place.
	 */
	public String DataTitle = "";	
	/**
	 * Replaced by the Items AllowModifySeconds attribute when present; stays 60 until then, and a
	 * non-numeric value is logged and ignored.
	 */
	public int AllowModifySeconds = 60; 

	/**
	 * Nothing to set up; the public fields start at their declared defaults.
	 */
	public CommentSystem()
	{ 
	}

	/*******************

	名称：提交回复
	功能： 
	参数：
	   nDataTypeID：类型
	   nDestPNo：目标信息
	   nUserPNo：用户ID

	   strContent：内容（正文）
	   isPrivate：是否是私密信息
	   hasPush：是否推送主题
	   imageIDs：图片列表ID

	说明：

	*******************/ 
	public ResultData postComment(int nDataTypeID, int nDestPNo, int nUserPNo, String strContent, boolean isPrivate,  boolean hasPush,  String imageIDs)
	{ 
		WebServiceSystem man = new WebServiceSystem();

		// The service takes both booleans as 0/1 integers.
		int nPrivateFlag = isPrivate ? 1 : 0;
		int nPushFlag = hasPush ? 1 : 0;

		ResultData data = man.postComment(nDataTypeID, nDestPNo, nUserPNo, strContent, nPrivateFlag, nPushFlag, imageIDs);

		if (data.isSucc())
		{
			String result = data.getData().toString();

			// The service answers plain true on success; the match ignores case, so TRUE also
			// counts.
			if (result.equalsIgnoreCase("true"))
			{
				return new ResultData(true, true, "", ErrorCode_Succ);
			}
			else
			{
				// Any other reply is read as a numeric error code, e.g. "2" gives code 2
				// (ErrorCode_NotAllowOperate); non-numeric text keeps -1, and the raw text is
				// returned as the message in both cases.
				int errorCode = -1;
				try
				{
					 errorCode = Integer.parseInt(result);
				
				}
				catch(Exception e)
				{
				
				}

			
				return new ResultData(false, false, result, errorCode);
			}


		}
		else
		{

			// Transport failure: the service's exception text and error code are passed through
			// unchanged.
			return new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}


	} 

	/*******************

	名称：提交回复
	功能：用户评论
	参数：
	   nDataTypeID：类型
       nDestPNo：目标信息
       nUserPNo：用户ID

       strContent：内容（正文）
       isPrivate：是否是私密信息
       hasPush：是否推送主题
       files：图片列表

	说明：

	*******************/
	public ResultData addComment(int nDataTypeID, int nDestPNo, int nUserPNo, String strContent, boolean isPrivate,  boolean hasPush,  String[] files)
	{
		
		WebServiceSystem man = new WebServiceSystem();

		int nPrivateFlag = isPrivate ? 1 : 0;
		int nPushFlag = hasPush ? 1 : 0;  

		// Unlike postComment, this sends the image files themselves and gets a JSON reply back.
		ResultData data = man.addComment( nDataTypeID,  nDestPNo,  nUserPNo,  strContent,  nPrivateFlag,  nPushFlag, files);

		if(data.isSucc() == false)
		{
			return new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		}
		else
		{
			String strJson = data.getData().toString();

			// -1 holds until the JSON is read, so an unparsable reply or one without ErrorCode
			// ends as a failure.
			int nErrorCode = -1;

			String errmsg = "";

			try
			{
				// getInt runs before getString, so a reply like {"ErrorCode":0} with no errmsg
				// keeps code 0 and still counts as success, with an empty message.
				JSONObject json   = new JSONObject(strJson);
				nErrorCode = json.getInt("ErrorCode");
				errmsg = json.getString("errmsg");
			}
			catch(Exception e)
			{

			}

			// Both flags come from the server code here, so a delivered reply with a nonzero code
			// also reports the first flag as false, unlike cancelComment and the other JSON
			// callers.
			boolean succ = nErrorCode == 0;

			return new ResultData(succ, succ, errmsg, nErrorCode);			
		}		


	} 

    /*******************

    名称：获取评论数
    功能：

    参数：
        nDataTypeID：数据类型ID
        nDestPNo：目标的唯一标识
        userPNo：用户唯一标志         

    说明：

    *******************/
    public int getCommentCount(int nDataTypeID, int nDestPNo, int userPNo)
    {
        WebServiceSystem man = new WebServiceSystem();

        // Zero is returned on transport failure, an empty reply or a non-numeric reply, so callers
        // cannot tell those cases from a real count of 0.
        int nCount = 0;

        ResultData data = man.getCommentCount(nDataTypeID, nDestPNo, userPNo);

        if (data.isSucc())
        {
            String strCount = data.getData().toString();
            if (strCount.trim().length() >= 1)
            {
                try
                {
                    nCount = Integer.parseInt(strCount);
                }
                catch (Exception e)
                {

                }
            }


        }
        return nCount;
    }   


    /*******************

    名称：添加评论点赞数
    功能： 

    参数：nPKID：评论主键ID   

    说明：

    *******************/
    public ResultData addCommentAgreeCount(int nPKID)
    {
        WebServiceSystem man = new WebServiceSystem();

        ResultData data = man.addCommentArgeeCount(nPKID);

        if (data.isSucc())
        {
            String strResult = data.getData().toString();

            // The data is the Boolean of whether the reply equals true, ignoring case; the error
            // code is 0 whenever the call got through.
            return new ResultData(data.isSucc(), strResult.equalsIgnoreCase("true"), "", 0);
        }
        else
        {
            return new ResultData(data.isSucc(), false, data.getExceptionMessage(), data.getErrorCode());
        }
    }


    /*******************

    名称：获取用户的评论信息
    功能： 
    参数：nUserPNo：用户ID
         nPageIndex:分页用

    说明：

    *******************/
    public ResultData getCommentByUserPNo(int nUserPNo, int nPageIndex)
    {
        WebServiceSystem man = new WebServiceSystem();
        ResultData data = man.getCommentByUserPNo(nUserPNo, nPageIndex);

        if (data.isSucc())
        {
            String strXml = data.getData().toString(); 
            // readXML also updates TotalCount and the other list fields. It returns null, not an
            // empty list, when the XML cannot be parsed, so the data may be null even on this
            // success path.
            return new ResultData(data.isSucc(), readXML(strXml), "", 0);

        }
        else
            return new ResultData(data.isSucc(), new ArrayList(), data.getExceptionMessage(), data.getErrorCode());
    }




    /*******************

    名称：根据目标类型，目标ID，请求用户获取评论信息
    功能： 
    参数：nDataTypeID:类型
         nDestPNo：目标信息
         requestUserPNo：请求用户ID
         nPageIndex：分页用 

    说明：

    *******************/
    public ResultData getCommentByDestPNo(int nDataTypeID, int nDestPNo, int requestUserPNo,  int nPageIndex)
    {
        WebServiceSystem man = new WebServiceSystem();
        ResultData data = man.getCommentByDestPNo(nDataTypeID, nDestPNo, requestUserPNo, nPageIndex);

        if (data.isSucc())
        {
            String strXml = data.getData().toString();
            List<CommentItem> listComment = readXML(strXml);
            // The same reply holds both Item and CommentImageItem elements, so it is parsed twice,
            // once for each element kind.
            List<CommentImageItem> listCommentImage = readImageXML(strXml);

            // Attaches each image to the comment whose PKID matches its CommentPKID; comments
            // returned by getCommentByUserPNo never get this step.
            setCommentItemImage(listComment, listCommentImage);


            return new ResultData(data.isSucc(), listComment, "", 0);
        }
        else
        {
            // On failure the data is an empty list rather than null.
            return new ResultData(data.isSucc(), new ArrayList(), data.getExceptionMessage(), data.getErrorCode());
        }

    }


    /*******************

    名称：获取用户态度
    功能：获取用户态度
    参数：
    	 nUserPNo:用户ID
    	 strDeviceID：设备ID

        
        nDestType：目标数据类型
        nDestPNo：目标信息

    说明：

    *******************/
    public ResultData getCommentAttitudeInfo(int nUserPNo, String strDeviceID, int nDestType, int nDestPNo)
	{
		WebServiceSystem man = new WebServiceSystem(); 

		ResultData data = man.getCommentAttitudeInfo(nUserPNo, strDeviceID, nDestType, nDestPNo);

		if (data.isSucc())
		{
			String strXml = data.getData().toString(); 
			// The parsed object is null when the reply has no Item element or fails to parse.
			return new ResultData(data.isSucc(), readCommentAttitudeDataXML(strXml), "", 0);
		}
		else
		{ 
			// Failure still gives a non-null, default CommentAttitudeData.
			return new ResultData(data.isSucc(), new CommentAttitudeData(), data.getExceptionMessage(), data.getErrorCode());
		}
		
	} 



	/*******************

    名称：添加用户态度
    功能：添加用户态度
    参数：
         nUserPNo:用户ID
         strDeviceID：设备ID


        nDestType：目标数据类型
        nDestPNo：目标信息
        nAttitude：用户的态度

    说明：

    *******************/ 

	public ResultData addCommentAttitude(int nUserPNo, String strDeviceID, int nDestType, int nDestPNo, int nAttitude)
	{
		WebServiceSystem man = new WebServiceSystem(); 

		ResultData data = man.addCommentAttitude(nUserPNo, strDeviceID, nDestType, nDestPNo, nAttitude);

		if (data.isSucc())
		{
			String strXml = data.getData().toString(); 
			
			// Only the exact text 1, ignoring case, counts as added.
			boolean bAddSucc = strXml.equalsIgnoreCase("1");
			// The reply itself doubles as the error code: "1" gives code 1 and success, "3" gives
			// code 3 and failure, and non-numeric text leaves -1.
			int nErrorCode =-1;

			try
			{
				nErrorCode = Integer.parseInt(strXml);
			}
			catch(Exception e)
			{

			}

			return new ResultData(data.isSucc(), bAddSucc, strXml, nErrorCode);
		}
		else
		{ 
			// On failure the data is a CommentAttitudeData, not the Boolean returned on success,
			// so check the first flag before casting the data.
			return new ResultData(data.isSucc(), new CommentAttitudeData(), data.getExceptionMessage(), data.getErrorCode());
		}
		
	} 


 

	 

	/*******************
	
	名称：删除指定的评论
	功能：删除指定的评论
	参数：
	        pkid：评论ID
	        nUserPNo：用户ID
	说明：
	
	*******************/
	
	public ResultData cancelComment(int pkid, int nUserPNo)
	{
		WebServiceSystem man = new WebServiceSystem();

		ResultData data = man.cancelComment(pkid, nUserPNo);

		if (data.isSucc())
		{
			// The reply has the same JSON shape as in addComment: ErrorCode and errmsg.
			String strJson = data.getData().toString();

			int nErrorCode = -1; 
			String errmsg = "";

			try
			{
				JSONObject json = new JSONObject(strJson);
				nErrorCode = json.getInt("ErrorCode");
				errmsg = json.getString("errmsg");
			}
			catch(Exception e)
			{

			}

			// Here the first flag only tells whether the service was reached; the second flag
			// tells whether the server returned ErrorCode 0.
			boolean succ = nErrorCode == 0;

			return new ResultData(data.isSucc(), succ, errmsg, nErrorCode);

		}
		else
		{
			return new ResultData(data.isSucc(), false,data.getExceptionMessage(),data.getErrorCode());
		}
	}

    /*******************

    名称：开始修改评论
    功能：开始修改评论
    参数：
            pkid：评论ID    
            nUserPNo：用户ID
    说明：

    *******************/
	
	public ResultData startEditComment(int pkid, int nUserPNo)
    {
        WebServiceSystem man = new WebServiceSystem();

        ResultData data = man.startEditComment(pkid, nUserPNo);

        if (data.isSucc())
        {
            String strJson = data.getData().toString();

            int nErrorCode = -1; 
            String errmsg = "";

            try
            {
                JSONObject json = new JSONObject(strJson);
                nErrorCode = json.getInt("ErrorCode");
                errmsg = json.getString("errmsg");
            }
            catch(Exception e)
            {

            }

            // Handled like cancelComment: the first flag is the transport result, the second is
            // server ErrorCode == 0; a missing or unparsable code leaves -1 and false.
            boolean succ = nErrorCode == 0;

            return new ResultData(data.isSucc(), succ, errmsg, nErrorCode);

        }
        else
        {
            return new ResultData(data.isSucc(), false,data.getExceptionMessage(),data.getErrorCode());
        }
    }
	   

    /*******************

    名称：更新评论内容
    功能：更新评论内容
    参数：
           pkid：评论主键ID
           nUserPNo：用户ID
           content：评论内容
           privateFlag：私有标志
           pushFlag：推送标志
           files：数组
    说明： 

    *******************/

    public ResultData updateComment(int pkid, int nUserPNo, String content, int privateFlag, int pushFlag, String[] files)
    {
        // Unlike addComment, the private and push flags arrive already as 0/1 integers and are
        // passed on unchanged.
        WebServiceSystem man = new WebServiceSystem();

        ResultData data = man.updateComment(pkid, nUserPNo, content, privateFlag, pushFlag, files);

        if (data.isSucc())
        {
            String strJson = data.getData().toString();

            int nErrorCode = -1; 
            String errmsg = "";

            try
            {
                JSONObject json = new JSONObject(strJson);
                nErrorCode = json.getInt("ErrorCode");
                errmsg = json.getString("errmsg");
            }
            catch(Exception e)
            {

            }

            boolean succ = nErrorCode == 0;

            return new ResultData(data.isSucc(), succ, errmsg, nErrorCode);

        }
        else
        {
            return new ResultData(data.isSucc(), false,data.getExceptionMessage(),data.getErrorCode());
        }

    }


	/******************************************

		输入流中的用户信息为：

		<?xml version="1.0" encoding="UTF-8"?>
		<Items TotalCount="2" DataTitle="">
		<Item PKID="1" DestTitle="asfd" Content="dddddddddddddddddd" CreateDate="18440720133808" DataTypeID="1" DestPNo="48" UserPNo="1" UserName="" AgreeCount="0" UserType="1" PrivateFlag="0" PushFlag="0"/>
		<Item PKID="2" DestTitle="asfd" Content="dddddddddddddddddd" CreateDate="18440720133808" DataTypeID="1" DestPNo="48" UserPNo="1" UserName="" AgreeCount="0" UserType="1" PrivateFlag="0" PushFlag="0"/>
		</Items>

		DataTypeID


	*******************/

	public List<CommentItem> readXML(String strXml)
	{
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser(); // 由Android.util.Xml创建parser
		
		try {
			parser.setInput(inStream, "UTF-8");// 设置xml文件的编码为utf-8
			int eventType = parser.getEventType(); // 产生第一个事件

			// Holds the Item being built between its start and end tags: attributes are read at
			// the start tag, and the item is added to the list only at the matching end tag.
			CommentItem currentItem = null;

			List<CommentItem> items = new ArrayList<CommentItem>();
			
			while (eventType != XmlPullParser.END_DOCUMENT) { // 只要不是文档的末尾并且没有异常就一直循环
				
				switch (eventType) {
				case XmlPullParser.START_TAG: 	  // 判断当前事件是否是标签元素开始事件
					String name = parser.getName(); // 获取解析器当前指向的元素的名称
					
				    // Tag names match ignoring case. A self-closing Item element still produces a
				    // separate end-tag event from the pull parser, so it is added like any other.
				    if (name.equalsIgnoreCase("Item"))
					{
						currentItem = new CommentItem();

						setCommentValue(parser, currentItem);

					}
					else if (name.equalsIgnoreCase("Items"))
					{

						// TotalCount is converted with new Integer, so a non-numeric value throws,
						// lands in the outer catch and makes the whole method return null.
						if (parser.getAttributeValue(null, "TotalCount") != null)
						{

							TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
						}

						if (parser.getAttributeValue(null, "DataTitle") != null)
						{
							DataTitle = parser.getAttributeValue(null, "DataTitle");
						}

						if (parser.getAttributeValue(null, "CurrentTime") != null)
						{
							// A CurrentTime not in the yyyy-MM-dd HH:mm:ss form is caught here, so
							// CurrentTime keeps its old value and parsing of the list goes on.
							try
							{
								SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								CurrentTime = ctf.parse(parser.getAttributeValue(null, "CurrentTime")).getTime();
							} 
							catch (Exception ee)
							{
								ee.printStackTrace();
							}

						}

						if (parser.getAttributeValue(null, "AllowModifySeconds") != null)
						{
							try
							{
								AllowModifySeconds = Integer.parseInt(parser.getAttributeValue(null, "AllowModifySeconds"));
							}
							catch (Exception ee)
							{

								ee.printStackTrace();
							}
						}
					}

					break;

				case XmlPullParser.END_TAG: // 判断当前事件是否是标签元素结束事件
					// Only an Item closing while one is open is added; closing Items or any other
					// tag does nothing.
					if (parser.getName().equalsIgnoreCase("Item")
						&& currentItem != null)
					{
						items.add(currentItem);
						currentItem = null;
					} 
					break;
				}

				eventType = parser.next(); // 进入下一个元素并触发相应事件
			}
			
			inStream.close();

			
			return items;
			
		} catch (Exception e) {
			// Any parse or conversion error, including one thrown from setCommentValue, drops
			// every item read so far, and the method returns null.
			e.printStackTrace();
		}
		
		return null;
	}

	// 图片

	/**************************

	    图片的

	  <?xml version="1.0" encoding="UTF-8"?>
	  <Items TotalCount="1" DataTitle="">
	  <CommentImageItem PNo="1" CommentPKID="2" AttachmentID="56" Extension=".png" /> 
	  </Items>
	
	************************/


	
	public List<CommentImageItem> readImageXML(String strXml)
	{
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser(); // 由Android.util.Xml创建parser
		
		try {
			parser.setInput(inStream, "UTF-8");// 设置xml文件的编码为utf-8

			int eventType = parser.getEventType(); // 产生第一个事件

			CommentImageItem currentItem = null;

			List<CommentImageItem> list = new ArrayList<CommentImageItem>();
			
			while (eventType != XmlPullParser.END_DOCUMENT) { // 只要不是文档的末尾并且没有异常就一直循环
				
				switch (eventType) {
				case XmlPullParser.START_TAG: 	  // 判断当前事件是否是标签元素开始事件
					String name = parser.getName(); // 获取解析器当前指向的元素的名称


					// Elements other than CommentImageItem, including the Item elements of the
					// same reply, are skipped.
					if (name.equalsIgnoreCase("CommentImageItem"))
					{
						currentItem = createCommentImage(parser);
					} 

					break;

				case XmlPullParser.END_TAG: // 判断当前事件是否是标签元素结束事件
					if (parser.getName().equalsIgnoreCase("CommentImageItem")
														&& currentItem != null)
					{
						list.add(currentItem);
						currentItem = null;
					}  
					break;
				}

				eventType = parser.next(); // 进入下一个元素并触发相应事件
			}
			
			inStream.close();

			
			return list;
			
		} catch (Exception e) {
			// A missing or non-numeric attribute thrown from createCommentImage lands here, and
			// the whole list is lost as null.
			e.printStackTrace();
		}
		
		return null;
	}

	public void setCommentValue(XmlPullParser parser, CommentItem currentItem)
	{
		// Does nothing for a null parser or item. Otherwise it must be called while the parser
		// sits on the Item start tag, since it reads only that tag's attributes.
		if (parser == null || currentItem == null)
			return ;

		
		// PKID is required: if it is missing or not a number, new Integer throws and readXML
		// returns null for the whole reply.
		currentItem.setPkid(new Integer(parser.getAttributeValue(null, "PKID")));
		// These string attributes are set even when absent, which stores null.
		currentItem.setDestTitle(parser.getAttributeValue(null, "DestTitle"));
		currentItem.setCreateDate(parser.getAttributeValue(null, "CreateDate"));
		currentItem.setContent(parser.getAttributeValue(null, "Content"));
		currentItem.setDataTypeName(parser.getAttributeValue(null, "DataTypeName"));
		currentItem.setUserName(parser.getAttributeValue(null, "UserName"));
		currentItem.setCustomCreateDate(parser.getAttributeValue(null, "CustomCreateDate"));

		// The numeric attributes from here on are optional: absent or blank values leave the
		// item's own value untouched.
		if (parser.getAttributeValue(null, "UserPNo") != null)
		{
			String strUserPNo = parser.getAttributeValue(null, "UserPNo").trim();
			if (strUserPNo.length() > 0)
			{

				currentItem.setUserPNo(new Integer(strUserPNo));
			}
		}

		if (parser.getAttributeValue(null, "DataTypeID") != null)
		{
			String strDataTypeID = parser.getAttributeValue(null, "DataTypeID").trim();
			if (strDataTypeID.length() > 0)
			{
				currentItem.setDataTypeID(new Integer(strDataTypeID));

			}

		}

		if (parser.getAttributeValue(null, "DestPNo") != null)
		{
			String strDestPNo = parser.getAttributeValue(null, "DestPNo").trim();
			if (strDestPNo.length() > 0)
			{
				currentItem.setDestPNo(new Integer(strDestPNo));

			}

		}

		String strAgreeCount = parser.getAttributeValue(null, "AgreeCount");
		if (strAgreeCount != null && strAgreeCount.trim().length() > 0)
		{
			currentItem.setAgreeCount(new Integer(strAgreeCount));

		}

		String strUserType = parser.getAttributeValue(null, "UserType");
		if (strUserType != null && strUserType.trim().length() > 0)
		{
			currentItem.setUserType(new Integer(strUserType));

		}


		// Only 1 after trimming means true; an absent, empty or any other value sets false, so
		// both flags are always written.
		String privateFlag = parser.getAttributeValue(null, "PrivateFlag");
		if (privateFlag != null && privateFlag.trim().equalsIgnoreCase("1"))
		{

			currentItem.setPrivate(true);

		} 
		else

			currentItem.setPrivate(false);


		String pushFlag = parser.getAttributeValue(null, "PushFlag");
		if (pushFlag != null && pushFlag.trim().equalsIgnoreCase("1"))
		{

			currentItem.setPush(true);

		} 
		else

			currentItem.setPush(false);  

		// Stored only when present and non-empty, so an empty string never replaces the item's
		// existing value.
		String strLawyerPhotoName = parser.getAttributeValue(null, "LawyerPhotoName");
		if (strLawyerPhotoName != null && strLawyerPhotoName.length() > 0)
		{
			currentItem.setLawyerPhotoName(strLawyerPhotoName);
		}

		// StatusID is expected to be one of the StatusID_ constants above, but any integer is
		// stored as given.
		if (parser.getAttributeValue(null, "StatusID") != null)
		{
			String strStatusID = parser.getAttributeValue(null, "StatusID").trim();
			if (strStatusID.length() > 0)
			{
				currentItem.setStatusID(new Integer(strStatusID));

			}

		}

		if (parser.getAttributeValue(null, "LastActionTime") != null)
		{
			String strLastActionTime = parser.getAttributeValue(null, "LastActionTime").trim();
			if (strLastActionTime.length() > 0)
			{
				currentItem.setLastActionTime(strLastActionTime);

			}

		}  
		if (parser.getAttributeValue(null, "ImageCount") != null)
		{
			String strImageCount = parser.getAttributeValue(null, "ImageCount").trim();
			if (strImageCount.length() > 0)
			{
				currentItem.setImageCount(new Integer(strImageCount));
			}
		}
		
	}

	public CommentAttitudeData readCommentAttitudeDataXML(String strXml)
	{
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser(); // 由Android.util.Xml创建parser

		try
		{
			parser.setInput(inStream, "UTF-8");// 设置xml文件的编码为utf-8


			int eventType = parser.getEventType(); // 产生第一个事件

			// Stays null if no Item element appears, and that null is then returned.
			CommentAttitudeData data = null;

			while (eventType != XmlPullParser.END_DOCUMENT)
			{ // 只要不是文档的末尾并且没有异常就一直循环

				switch (eventType)
				{
					case XmlPullParser.START_TAG:    // 判断当前事件是否是标签元素开始事件
						String name = parser.getName(); // 获取解析器当前指向的元素的名称
 
						// When several Item elements occur, the last one read wins. GoodCount,
						// BadCount and Attitude must all be numbers: a missing one makes new
						// Integer throw, and the method returns null.
						if (name.equalsIgnoreCase("Item"))
						{
							data = new CommentAttitudeData();

							data.setGoodCount(new Integer(parser.getAttributeValue(null, "GoodCount")));
							data.setBadCount(new Integer(parser.getAttributeValue(null, "BadCount")));

							data.setAttitude(new Integer(parser.getAttributeValue(null, "Attitude"))); 

						}
 

						break;
				}

				eventType = parser.next(); // 进入下一个元素并触发相应事件
			}

			inStream.close();


			return data;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public CommentImageItem createCommentImage(XmlPullParser parser)
	{
		CommentImageItem currentCommentItem = new CommentImageItem();
 

		// PNo, CommentPKID and AttachmentID must be present and numeric, or new Integer throws out
		// of this method into the caller's catch; Extension may be null.
		currentCommentItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));

		currentCommentItem.setCommentPKID(new Integer(parser.getAttributeValue(null, "CommentPKID")));

		currentCommentItem.setAttachmentID(new Integer(parser.getAttributeValue(null, "AttachmentID"))); 
		currentCommentItem.setExtension(parser.getAttributeValue(null, "Extension")); 
		return currentCommentItem;
	}

	public void setCommentItemImage(List<CommentItem> listComment, List<CommentImageItem> listCommentImage)
	{
		// Returns without touching any comment when either list is null or empty. In that case no
		// item gets setImageList called, and each keeps whatever image list it already had.
		if (listComment == null || listComment.size() < 1 
			||  listCommentImage == null || listCommentImage.size() < 1)
		{
			return;
		}

		// Every comment scans all images, one comparison per pair. For example, comments with PKID
		// 1 and 2 and two images with CommentPKID 2 give comment 1 an empty list and comment 2
		// both images.
		for (CommentItem item:listComment)
		{
			int pkid = item.getPkid();

			List<CommentImageItem> imageList = new ArrayList<CommentImageItem>();

			for (CommentImageItem img:listCommentImage)
			{

				if (img.getCommentPKID() == pkid)
				{
					imageList.add(img);
				}
			}

			// Each comment gets its own new list, replacing any earlier one, even when no image
			// matched.
			item.setImageList(imageList);
 
		}


	}


}
