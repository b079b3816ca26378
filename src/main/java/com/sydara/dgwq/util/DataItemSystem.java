/*
 * DataItemSystem calls the web service for content lists, single items, related items, search,
 * read logs, comment counts and hot points. Each call turns the reply into a ResultData holding
 * parsed objects, and some also keep the raw XML so it can be stored and later parsed again by the
 * public read methods. On failure the payload is an empty list, an empty table or an empty object,
 * so callers can read it without null checks. TotalCount and KeyPattern are filled as a side
 * effect of parsing, so one instance should serve one request at a time.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 资讯（新闻、培训、社区文章）的 Web 服务与解析。Replies are XML:
 * lists are {@code <Items TotalCount KeyPattern><Item ID Title Summary CreateDate SmallImage TypeID
 * VideoFileName CommentCount/></Items>}, one item is {@code <Item ID Title Summary Time BigImage
 * CommentCount><Content>text</Content><ImageItem .../></Item>}, hot points are
 * {@code <Items><Item ID ImageFile VideoFileName/></Items>}. List calls reset TotalCount to 0 and the
 * parser sets it from the Items element.
 */
public class DataItemSystem {
	/**
	 * These public fields are filled by readXML as it parses. Callers read them right after a list
	 * call on the same instance, and two overlapping calls on one instance would overwrite each
	 * other's values.
	 */
	public int TotalCount = 0;
	/**
	 * List calls never reset this field. It keeps the last value seen until a reply carries a new
	 * KeyPattern attribute.
	 */
	public String KeyPattern = "";

	//Web服务：资讯列表（分页），原始 XML 一并返回以便保存历史
	public ResultData getDataItemList(int pid, int subClassID, int areaID, int pageSize, int pageIndex, int userPNo) {
		// Resetting first means a failed call, or a reply without TotalCount, reports 0 instead of
		// the previous page's total.
		TotalCount = 0;
		WebServiceSystem man = new WebServiceSystem();
		ResultData rData = man.getDataItemList(pid, subClassID, areaID, pageSize, pageIndex, userPNo);
		if (rData.isSucc()) {
			String strXml = rData.getData().toString();
			// The raw XML travels with the parsed list, so the caller can save it as history and
			// rebuild the list later with readXML.
			return new ResultData(true, readXML(strXml), "", 0, strXml);
		} else {
			return new ResultData(false, new ArrayList<DataItem>(), rData.getExceptionMessage(), rData.getErrorCode(), "");
		}
	}

	//Web服务：资讯内容
	public ResultData getDataItem(int id, String keyPattern) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rData = man.getDataItem(id, keyPattern);
		if (rData.isSucc()) {
			String strXml = rData.getData().toString();
			DataItemData data = readItemDataXML(strXml);
			// readItemDataXML returns null when there is no Item or parsing fails, and that
			// becomes a failure with code -1 and an empty DataItemData.
			if (data == null)
				return new ResultData(false, new DataItemData(), "数据格式有误", -1, "");
			return new ResultData(true, data, "", 0, strXml);
		} else {
			return new ResultData(false, new DataItemData(), rData.getExceptionMessage(), rData.getErrorCode(), "");
		}
	}

	//Web服务：相关资讯（分页）
	public ResultData getRelationListPage(int pno, int pageIndex) {
		TotalCount = 0;
		WebServiceSystem man = new WebServiceSystem();
		ResultData rData = man.getDataItemRelationListPage(pno, pageIndex);
		if (rData.isSucc()) {
			// Related-item and search results carry no raw XML, unlike getDataItemList, so they
			// cannot be saved and parsed again later.
			return new ResultData(true, readXML(rData.getData().toString()), "", 0);
		} else {
			return new ResultData(false, new ArrayList<DataItem>(), rData.getExceptionMessage(), rData.getErrorCode());
		}
	}

	//Web服务：阅读日志，回复 "true" 为成功
	public ResultData addDataItemReadLog(int dataID, int userPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rData = man.addDataItemReadLog(dataID, userPNo);
		if (rData.isSucc()) {
			// A call that went through but did not answer "true" (trimmed, ignoring case) is still
			// reported as a failure, with code -1.
			boolean succ = rData.getData().toString().trim().equalsIgnoreCase("true");
			return new ResultData(succ, succ, "", succ ? 0 : -1);
		} else {
			return new ResultData(false, false, rData.getExceptionMessage(), rData.getErrorCode());
		}
	}

	/**
	 * The payload maps each id string to its comment count ({@code <Items><Item PNo CommentCount/></Items>});
	 * on failure it is an empty table.
	 */
	public ResultData getCommentCountList(String pnos) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rData = man.getDataItemCommentCountList(pnos);
		if (rData.isSucc()) {
			String strXml = rData.getData().toString();
			return new ResultData(true, readCommentCountListXML(strXml), "", 0, strXml);
		} else {
			// The failure payload is an empty Hashtable, not null, so lookups by id simply find
			// nothing.
			return new ResultData(false, new Hashtable<String, Integer>(), rData.getExceptionMessage(), rData.getErrorCode(), "");
		}
	}

	//Web服务：搜索资讯（pid 为 -1 时搜索全部），同时取得 TotalCount 与 KeyPattern
	public ResultData searchDataItem(int pid, String keys, int pageIndex) {
		// This reset matters here too: readXML sets TotalCount and KeyPattern from the Items
		// element of the search reply.
		TotalCount = 0;
		WebServiceSystem man = new WebServiceSystem();
		ResultData rData = man.searchDataItem(pid, keys, pageIndex);
		if (rData.isSucc()) {
			return new ResultData(true, readXML(rData.getData().toString()), "", 0);
		} else {
			return new ResultData(false, new ArrayList<DataItem>(), rData.getExceptionMessage(), rData.getErrorCode());
		}
	}

	//Web服务：首页热点
	public ResultData getHotPointList() {
		WebServiceSystem man = new WebServiceSystem();
		return hotPointResult(man.getHotPointList());
	}

	//Web服务：指定栏目的热点
	public ResultData getHotPointList(int pid) {
		WebServiceSystem man = new WebServiceSystem();
		return hotPointResult(man.getHotPointList(pid));
	}

	/**
	 * Both hot point overloads share this. On success it keeps the raw XML for history, and on
	 * failure it returns an empty list.
	 */
	private ResultData hotPointResult(ResultData rData) {
		if (rData.isSucc()) {
			String strXml = rData.getData().toString();
			return new ResultData(true, readHotPointXML(strXml), "", 0, strXml);
		} else {
			return new ResultData(false, new ArrayList<HotPointItem>(), rData.getExceptionMessage(), rData.getErrorCode(), "");
		}
	}

	/**
	 * Parses a list reply or saved history (null or "" gives an empty list). Items parsed before
	 * an error are kept.
	 */
	public List<DataItem> readXML(String strXml) {
		List<DataItem> items = new ArrayList<DataItem>();
		try {
			// A null strXml throws here in getBytes and is caught below, which is how null becomes
			// an empty list. "" fails in the parser the same way.
			InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			DataItem currentItem = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Tag names match ignoring case. "Items" does not equal "Item", so the
					// container and the rows are told apart exactly.
					if (name.equalsIgnoreCase("Item")) {
						currentItem = new DataItem();
						// ID is required. A missing or non-numeric ID throws, which ends parsing:
						// rows finished before it are kept, and this one and the rest are lost.
						currentItem.setId(Integer.parseInt(parser.getAttributeValue(null, "ID")));
						currentItem.setTitle(getAttr(parser, "Title"));
						currentItem.setSummary(getAttr(parser, "Summary"));
						currentItem.setCreateDate(getAttr(parser, "CreateDate"));
						currentItem.setSmallImage(getAttr(parser, "SmallImage"));
						currentItem.setVideoFileName(getAttr(parser, "VideoFileName"));
						// Optional numbers are parsed only when present, while text attributes go
						// through getAttr, so a missing one becomes "".
						if (parser.getAttributeValue(null, "TypeID") != null)
							currentItem.setTypeid(Integer.parseInt(parser.getAttributeValue(null, "TypeID")));
						if (parser.getAttributeValue(null, "CommentCount") != null)
							currentItem.setCommentCount(Integer.parseInt(parser.getAttributeValue(null, "CommentCount")));
					} else if (name.equalsIgnoreCase("Items")) {
						// TotalCount is read from the container's start tag, so it is set even
						// when the reply has no rows.
						if (parser.getAttributeValue(null, "TotalCount") != null)
							this.TotalCount = Integer.parseInt(parser.getAttributeValue(null, "TotalCount"));
						if (parser.getAttributeValue(null, "KeyPattern") != null)
							this.KeyPattern = parser.getAttributeValue(null, "KeyPattern");
					}
					break;
				case XmlPullParser.END_TAG:
					// A row is added only at its end tag. The null check ignores a stray Item end
					// tag with no matching start tag.
					if (parser.getName().equalsIgnoreCase("Item") && currentItem != null) {
						items.add(currentItem);
						currentItem = null;
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Parses one item (a live reply or saved history); null when there is no Item or parsing
	 * fails.
	 */
	public DataItemData readItemDataXML(String strXml) {
		AttachmentImageSystem manAtta = new AttachmentImageSystem();
		DataItemData currentItem = null;
		try {
			InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// Each Item start tag creates a new object, so if a reply held several, the
					// last one would be returned.
					if (name.equalsIgnoreCase("Item")) {
						currentItem = new DataItemData();
						currentItem.setTitle(getAttr(parser, "Title"));
						currentItem.setSummary(getAttr(parser, "Summary"));
						currentItem.setTime(getAttr(parser, "Time"));
						currentItem.setBigImage(getAttr(parser, "BigImage"));
						if (parser.getAttributeValue(null, "CommentCount") != null)
							currentItem.setCommentCount(Integer.parseInt(parser.getAttributeValue(null, "CommentCount")));
						// The content starts as "" so an Item with no Content child still has a
						// non-null text.
						currentItem.setContent("");
					} else if (name.equalsIgnoreCase("Content") && currentItem != null) {
						// nextText returns the element's text and moves the parser to the Content
						// end tag.
						currentItem.setContent(parser.nextText());
					} else if (name.equalsIgnoreCase("ImageItem") && currentItem != null) {
						AttachmentImageItem image = new AttachmentImageItem();
						// The ImageItem tag the parser is on is handed to AttachmentImageSystem to
						// fill the image, and the image is added in document order.
						manAtta.setImageValue(parser, image);
						currentItem.getImageItems().add(image);
					}
				}
				eventType = parser.next();
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any error throws away the partly built item and returns null, unlike readXML, which
			// keeps rows parsed before the error.
			return null;
		}
		return currentItem;
	}

	//解析热点列表（在线回复或保存的历史）
	public List<HotPointItem> readHotPointXML(String strXml) {
		List<HotPointItem> items = new ArrayList<HotPointItem>();
		try {
			InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Hot point rows are added at their start tag because they have no child elements
				// to wait for.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("Item")) {
					HotPointItem item = new HotPointItem();
					item.setId(Integer.parseInt(parser.getAttributeValue(null, "ID")));
					item.setImageFile(getAttr(parser, "ImageFile"));
					// VideoFileName is stored raw and may be null, while ImageFile goes through
					// getAttr and is never null.
					item.setVideoFileName(parser.getAttributeValue(null, "VideoFileName"));
					items.add(item);
				}
				eventType = parser.next();
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	//解析评论数，键为编号字符串
	private Hashtable<String, Integer> readCommentCountListXML(String strXml) {
		Hashtable<String, Integer> clist = new Hashtable<String, Integer>();
		try {
			InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("Item")) {
					String strPNo = parser.getAttributeValue(null, "PNo");
					String strCount = parser.getAttributeValue(null, "CommentCount");
					// Items without a PNo are skipped, and a missing or empty count becomes 0, so
					// the Hashtable, which rejects nulls, never gets a null value. A repeated PNo
					// overwrites the earlier count.
					if (strPNo != null)
						clist.put(strPNo, strCount == null || strCount.length() < 1 ? 0 : Integer.parseInt(strCount));
				}
				eventType = parser.next();
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clist;
	}

	/**
	 * A missing attribute becomes "" so string fields are never set to null.
	 */
	private static String getAttr(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? "" : value;
	}
}
