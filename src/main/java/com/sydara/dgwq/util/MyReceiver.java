/*
 * Handles JPush broadcasts and picks an action from the TYPE value in the JSON extra. For a custom
 * message of TYPE 4 it stores the chat text locally, broadcasts a chat refresh and posts a
 * status-bar notification. For a received notification it broadcasts a list-refresh action chosen
 * by TYPE. For an opened notification it starts the screen for TYPE and DATAID, or the Loading
 * screen when isRuning finds no task of this app. The static lastNotifyTime is shared by every
 * instance of the receiver in the process and throttles sound and vibration.
 */
package com.sydara.dgwq.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.sydara.dgwq.Loading;
import com.sydara.dgwq.R;
import com.sydara.dgwq.activitys.Advice;
import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.Chat;
import com.sydara.dgwq.activitys.EntrustDetail;
import com.sydara.dgwq.activitys.EntrustLawyerDetail;
import com.sydara.dgwq.activitys.PushList;
import com.sydara.dgwq.activitys.QuestionDetail;

import java.util.List;

import org.json.JSONObject;

/**
 * JPush 推送接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	/**
	 * Time in milliseconds of the last chat notification. It starts at 0, so the first
	 * notification after process start always gets the default sound and vibration.
	 */
	private static long lastNotifyTime = 0  ;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing intent, extras bundle or action ends handling without doing anything.
		if (intent == null) return;
		Bundle bundle = intent.getExtras();
		if (bundle == null) return;
		String strAction = intent.getAction();
		if (strAction == null) return;


		if (JPushInterface.ACTION_REGISTRATION_ID.equals(strAction)) {
			bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(strAction)) {
			String strExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if (strExtra == null)  return;
			
	        JSONObject jsonObject = null;
            int nType = 0;
            try{
	            // An empty or blank extra leaves nType at 0 and jsonObject null, so the chat
	            // branch below never runs for it.
	            if (strExtra.trim().length() > 0) {
		            jsonObject = new JSONObject(strExtra);
	                nType = jsonObject.getInt("TYPE");
	            }
	            //第三方聊天
            	if (nType == 4) {
		            // A missing or non-integer USERPNO or CHATID throws into the catch below, so
		            // nothing is stored, broadcast or notified for that message.
		            int nUserPNo = jsonObject.getInt("USERPNO");
		            int nChatID = jsonObject.getInt("CHATID");
				    String msgContent = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				    DatabaseManager db = new DatabaseManager(context);
	            	db.addChat(nUserPNo, nChatID, 2, 1, msgContent, System.currentTimeMillis());
	            	
	        		Bundle b = new Bundle();
		    		// The chat refresh carries only Type 15 and no ids.
		    		b.putInt("Type", 15);
	    			sendBroadcast(context, "BroadcastAction_RefreshChat0", b);
	    			
	    			sendNotification(context,  msgContent );
	            }
            } catch(Exception ex) {
            	ex.printStackTrace();
            }
			return ;
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(strAction)) {
			bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			
			String strExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// A null extra does nothing here, and a blank one is skipped as well.
			if (strExtra == null) {
			} else if (strExtra.trim().length() > 0) {
		        JSONObject jsonObject = null;
	            int nType = 0;
	            int nDataID = 0;
	            // If TYPE parses but DATAID is missing, the exception leaves nType set and nDataID
	            // at 0. For example, {"TYPE":2} still refreshes the system message list, with
	            // DataID 0. Malformed JSON keeps nType 0 and sends the question-list refresh.
	            try{
		            jsonObject = new JSONObject(strExtra);
	                nType = jsonObject.getInt("TYPE");
	                nDataID = jsonObject.getInt("DATAID");
	            } catch(Exception ex) {
	            }
	            
	            Bundle b = new Bundle();
	    		b.putInt("DataID", nDataID);
            	// Every refresh carries DataID. Types other than 0, 2, 3, 5, 9 and 10 send no
            	// broadcast.
            	if (nType == 3) {
            			//刷新法律提问详细列表
            			sendBroadcast(context, "BroadcastAction_RefreshQuestion0", b);
            			//刷新法律提问列表
            			sendBroadcast(context, "BroadcastAction_RefreshQuestionList0", b);
            	} else if (nType == 0) {
	            	sendBroadcast(context, "BroadcastAction_RefreshQuestionList0", b);
	            //系统消息
            	} else if (nType == 2) {
            		sendBroadcast(context, "BroadcastAction_RefreshSystemMessageList0", b);
            	} else if (nType == 5) {
	    			// Only the advice refresh adds Type 6 to the shared bundle.
	    			b.putInt("Type", 6);
            		sendBroadcast(context, "BroadcastAction_RefreshAdviceList0", b);
            	} else if (nType == 9) {
            		// Types 9 and 10 both refresh the same entrust list.
            		sendBroadcast(context, "BroadcastAction_RefreshEntrustList0", b);
            	} else if (nType == 10) {
            		sendBroadcast(context, "BroadcastAction_RefreshEntrustList0", b);
            	}
			}
			
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(strAction)) {
			String strExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if (strExtra == null) return;
			
	        JSONObject jsonObject = null;
            int nType = 0;
            int nDataID = 0;
            // The same partial parse applies as above: a missing DATAID gives 0 with TYPE kept,
            // and malformed JSON gives TYPE 0, which opens AskLawyerMain when the app is running.
            try{
	            if (strExtra.trim().length() > 0) {
		            jsonObject = new JSONObject(strExtra);
	                nType = jsonObject.getInt("TYPE");
	                nDataID = jsonObject.getInt("DATAID");
	            }
            } catch(Exception ex) {
            }
            
			String strRttiPackageName = context.getPackageName();
			//程序在运行中
			if(isRuning(strRttiPackageName, context)){
            	if (nType == 0) {
    	            Intent dintent = new Intent(context, AskLawyerMain.class);
    	            Bundle dbundle = new Bundle();
    	    		// Type 0 ignores DATAID and opens the main screen with index 1.
    	    		dbundle.putInt("index", 1);
    	    		dintent.putExtras(dbundle);
            		// NEW_TASK is required because a receiver context is not an activity.
            		// SINGLE_TOP reuses the target when it is already on top of its task.
            		dintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            		context.startActivity(dintent);
    	            
            	//系统消息
            	} else if (nType == 2) {
            		Intent dintent = new Intent(context, PushList.class);
            		dintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	            Bundle dbundle = new Bundle();
    	    		dbundle.putInt("pno", nDataID);
    	    		dintent.putExtras(dbundle); 
            		context.startActivity(dintent);  
            		
            	} else if (nType == 3) {
            		Intent dintent = new Intent(context, QuestionDetail.class);
            		dintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	            Bundle dbundle = new Bundle();
    	    		// The question screen takes its id under "id", while the other detail screens
    	    		// here use "pno".
    	    		dbundle.putInt("id", nDataID);
    	    		dintent.putExtras(dbundle);  
            		context.startActivity(dintent);  
            	} else if (nType == 5) {
            		Intent dintent = new Intent(context, Advice.class);
            		dintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	            Bundle dbundle = new Bundle();
    	    		dbundle.putInt("pno", nDataID);
    	    		dintent.putExtras(dbundle); 
            		context.startActivity(dintent);
            	} else if (nType == 9) {
            		Intent dintent = new Intent(context, EntrustDetail.class);
            		dintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	            Bundle dbundle = new Bundle();
    	    		dbundle.putInt("pno", nDataID);
    	    		dintent.putExtras(dbundle);
            		context.startActivity(dintent); 
            	} else if (nType == 10) {
            		Intent dintent = new Intent(context, EntrustLawyerDetail.class);
            		dintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	            Bundle dbundle = new Bundle();
    	    		dbundle.putInt("pno", nDataID);
    	    		dintent.putExtras(dbundle);
            		context.startActivity(dintent); 
            	}
            //程序没在运行中
			}else{
				// Every type, unknown ones included, goes through Loading here. In the running
				// branch above, an unknown type opens nothing.
				Intent dintent = new Intent(context, Loading .class);
	            Bundle dbundle = new Bundle();
	    		dbundle.putInt("OpenType", nType);  	
	    		dbundle.putInt("DataID", nDataID ); 
	    		dintent.putExtras(dbundle);
        		dintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(dintent);
			}
			
		} 
	}
	
	//打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns true when any of up to 100 running tasks has both its top and its base activity in
	 * the given package, and false when no task matches.
	 */
	private boolean isRuning(String rttiPackageName, Context context){

		boolean bRetValue = false;
		List<ActivityManager.RunningTaskInfo> tasksInfo = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo ti : tasksInfo) {
			if (ti.topActivity.getPackageName().equals(rttiPackageName) &&
				ti.baseActivity.getPackageName().equals(rttiPackageName)) 
			{
				bRetValue = true;
				break;
			}
		}
		return bRetValue;
	}
	
    /**
     * Posts the chat notification under the fixed id 10000, so each new message replaces the
     * previous notification instead of stacking.
     */
    private void sendNotification(Context context, String strContent) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) context.getSystemService(ns);

        int icon = R.drawable.icon;
        Notification n = new Notification();
        n.icon = icon;
        n.tickerText = strContent;
		
		long nTimestamp = System.currentTimeMillis();
		//距上次通知超过1分钟才使用默认声音、振动
		if (nTimestamp - MyReceiver.lastNotifyTime > 1 * 60 * 1000) {
			n.defaults = Notification.DEFAULT_ALL; //默认声音、振动
		}
		MyReceiver.lastNotifyTime = nTimestamp;
        n.when = nTimestamp;
        //通知的信息
        Intent intent ;
        String strRttiPackageName = context.getPackageName();
    	//如果程序在运行中
		if(isRuning(strRttiPackageName, context)){
	        intent = new Intent(context,  Chat .class);
		} else {
			intent = new Intent(context, Loading .class);
		    Bundle bundle = new Bundle();
		    bundle.putInt("OpenType", 4);  
		    
		    intent.putExtras(bundle);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// setFlags replaces all earlier flags, so both targets end with NEW_TASK and SINGLE_TOP,
		// whatever the else branch set.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        n.setLatestEventInfo(context, "客服信息", strContent, pendingIntent);
		int nNotificationID = 10000;
        nm.notify(nNotificationID, n);
    }

	//发送广播
	private void sendBroadcast(Context context, String actionName, Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(actionName);

		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.sendBroadcast(intent);
	}
}
