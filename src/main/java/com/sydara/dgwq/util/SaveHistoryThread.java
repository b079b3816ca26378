/*
 * Writes one history record on a background thread. run() opens a DatabaseManager and saves the
 * id, type and XML, stamped with the current time.
 */
package com.sydara.dgwq.util;

import android.content.Context;

public class SaveHistoryThread extends Thread {

	private Context context;
	private int dataID;
	private int dataType;
	private String dataXml;
	
	public SaveHistoryThread(Context con, int pkid, int type, String xml) {
		this.context = con;
		this.dataID = pkid;
		this.dataType = type;
		this.dataXml = xml;
	}
	
	/**
	 * Any exception is printed and swallowed, so the caller gets no signal of failure. Only
	 * start() runs this off the calling thread.
	 */
	public void run() {
		try {
			DatabaseManager db = new DatabaseManager(context);
			// The timestamp is taken when run() executes, not when the thread is constructed.
			db.saveHistory(this.dataID, this.dataType, this.dataXml, System.currentTimeMillis());
		} catch(Exception ee) {
			ee.printStackTrace();
		}
	}
}
