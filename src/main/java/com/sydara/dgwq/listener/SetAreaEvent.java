/*
 * Event carrying an area id and name from its source to SetAreaListener.doAction; the constructor
 * always sets both values, so the 0 default never shows.
 */
package com.sydara.dgwq.listener;

import java.util.EventObject;

public class SetAreaEvent extends EventObject {
	private int AreaID = 0;
	private String AreaName;

	public SetAreaEvent(Object source, int AreaID, String AreaName) {
		super(source);
		this.AreaName = AreaName;
		this.AreaID = AreaID;
	}

	public String getAreaName() {
		return AreaName;
	}

	public int getAreaID() {
		return AreaID;
	}
}
