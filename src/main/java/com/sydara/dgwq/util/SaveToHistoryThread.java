/*
 * Does the same work as SaveHistoryThread, with the Context as the last constructor argument
 * instead of the first.
 */
package com.sydara.dgwq.util;

import android.content.Context;

public class SaveToHistoryThread extends Thread {

	private int dataID;
	private int dataType;
	private String dataXml;
	private Context context;
	
	public SaveToHistoryThread(int pkid, int type, String xml, Context con) {
		this.dataID = pkid;
		this.dataType = type;
		this.dataXml = xml;
		this.context = con;
	}
	
	/**
	 * Failures are printed and dropped. The save time is read when run() executes, not at
	 * construction.
	 */
	public void run() {
		try {
			DatabaseManager db = new DatabaseManager(context);
			db.saveHistory(this.dataID, this.dataType, this.dataXml, System.currentTimeMillis());
		} catch(Exception ee) {
			ee.printStackTrace();
		}
	}
}
