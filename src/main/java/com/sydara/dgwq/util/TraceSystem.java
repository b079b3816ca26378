/*
 * Sends a usage trace in the background. addTrace copies the device ID, PNo, the context's class
 * name and the parameters into static fields, then starts a thread that passes them to one shared
 * WebServiceSystem.
 */
package com.sydara.dgwq.util;

import android.content.Context;

import com.sydara.dgwq.MyApp;

public class TraceSystem {
	private static MyApp appState;
	private static String mDeviceID = "";
	private static String mClassName = "";
	private static String mParameters = "";
	private static int mUserPNo = -1;
	private static WebServiceSystem man = new WebServiceSystem();
	public static void addTrace(Context context , String Parameters){
		// Any exception while gathering, such as an application context that is not MyApp, is
		// swallowed and no trace is sent.
		try{
			appState = ((MyApp)context.getApplicationContext());
			mClassName = context.getClass().getName();
			mParameters = Parameters;
			
			if(appState!=null){
				mUserPNo = appState.getPNo();
				mDeviceID = appState.DeviceID;
			}
			
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					TraceSystem.addTrace(mDeviceID,mUserPNo,mClassName,mParameters);
				}
		
			});
			t.start();
		}catch(Exception e){

		}
		

	}
	private static void addTrace(String Deviceid,int Userpno,String Classname,String Parameters){
		man.addTrace(Deviceid, Userpno, Classname, Parameters);
	
	}
}
