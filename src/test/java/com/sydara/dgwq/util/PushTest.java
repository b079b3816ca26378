/*
 * Drives the push-related screens end to end: feedback posted from the settings tab and its reply
 * announced by push, the system message list and its read state, an opened notification routed
 * through Loading or straight to its screen depending on whether the app is running, and
 * customer-service chat whose messages arrive as pushes. push() imitates a delivery, server.call
 * plays the server's side, and waitFor polls until background work reaches the views.
 */
package com.sydara.dgwq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.sydara.dgwq.Loading;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.activitys.Advice;
import com.sydara.dgwq.activitys.AdviceDetail;
import com.sydara.dgwq.activitys.Chat;
import com.sydara.dgwq.activitys.PushDetail;
import com.sydara.dgwq.activitys.PushList;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Feedback and its replies, system messages, pushes that open their screen, and the chat with customer service. */
public class PushTest extends StandInTest {

	@After
	public void logout() {
		// AccessToken is static and shared by every test in the run; clearing it keeps a login in
		// one test from leaking into the next.
		WebServiceSystem.AccessToken = "";
	}

	/** A push as the push service delivers it: the broadcast util/MyReceiver listens for. */
	private static void push(String action, String extra, String message) {
		Context app = RuntimeEnvironment.getApplication();
		// The JSON extra carries the data the app acts on: TYPE picks the handling (5 feedback, 2
		// system message, 4 chat), and DATAID or CHATID names the record; the message extra is the
		// text shown.
		app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra)
				.putExtra(JPushInterface.EXTRA_MESSAGE, message));
		// sendBroadcast only queues the delivery; idling the main looper runs the receiver now, so
		// whatever follows push() already sees its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void feedbackIsPostedAndItsReplyShows() throws Exception {
		// This number is used by no other test, so the feedback history below starts empty, which
		// the count of 1 relies on.
		login("13900150011");
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		ListView system = set.findViewById(R.id.lvSystem);
		int row = shadowOf(system).findIndexOfItemContainingText("意见");
		system.performItemClick(null, row, row);
		Advice advice = follow(set, Advice.class);
		advice.findViewById(R.id.btnPost).performClick();
		assertEquals("必须输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) advice.findViewById(R.id.etContent)).setText("希望增加工伤赔偿计算器。");
		advice.findViewById(R.id.btnPost).performClick();
		ListView history = advice.findViewById(R.id.lvList);
		// The post finishes after performClick returns, so the test polls until the reloaded
		// history shows exactly this one item.
		waitFor("my feedback", () -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
		assertEquals("提交成功，感谢您的宝贵意见。", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, advice.findViewById(R.id.llHistory).getVisibility());

		// pno is the server's id of this feedback; the reply and the push's DATAID both name it.
		int pno = ((AdviceItem) history.getAdapter().getItem(0)).getPno();
		assertEquals("true", server.call("replyAdvice", "nPNo", pno, "strContent", "谢谢建议，下个版本会加上。"));
		// A received TYPE 5 notification makes the open feedback screen reload its history, which
		// is how the reply flag below turns to 1.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"TYPE\":5,\"DATAID\":" + pno + "}", "");
		waitFor("the list with the reply", () -> ((AdviceItem) history.getAdapter().getItem(0)).getReplyFlag().equals("1"));
		history.performItemClick(null, 0, 0);
		// The detail is started for a result; Robolectric does not launch it, so the test builds
		// it from the recorded intent and later hands its result back.
		IntentForResult open = shadowOf(advice).getNextStartedActivityForResult();
		AdviceDetail detail = Robolectric.buildActivity(AdviceDetail.class, open.intent).setup().get();
		waitFor("the reply", () -> text(detail, R.id.tv_reply_data_content).equals("谢谢建议，下个版本会加上。"));
		assertEquals("希望增加工伤赔偿计算器。", text(detail, R.id.tv_data_content));
		// Only the label and the start of a four-digit year are checked, since the dates depend on
		// when the test runs.
		assertTrue(text(detail, R.id.tv_post_date).startsWith("提交时间:20"));
		assertTrue(text(detail, R.id.tv_reply_date).startsWith("回复时间:20"));
		detail.findViewById(R.id.btnCommentPost).performClick();
		assertEquals("必须输入评论内容", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.etCommentContent)).setText("好的，谢谢。");
		detail.findViewById(R.id.btnCommentPost).performClick();
		waitFor("my comment on the reply", () -> text(detail, R.id.tv_Comment).endsWith("好的，谢谢。"));
		assertEquals("评论提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());	// an unread reply, now read
		// receiveResult delivers RESULT_OK to Advice's onActivityResult, which marks the reply
		// read in the same list item.
		shadowOf(advice).receiveResult(open.intent, Activity.RESULT_OK, new Intent());
		assertEquals("1", ((AdviceItem) history.getAdapter().getItem(0)).getReplyReadFlag());
	}

	@Test
	public void systemMessagesListAndOpenAndTurnRead() {
		// There is no login here: the system messages are listed and opened with an empty access
		// token.
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		ListView hd = set.findViewById(R.id.lvHD);
		int row = shadowOf(hd).findIndexOfItemContainingText("消息");
		hd.performItemClick(null, row, row);
		PushList list = follow(set, PushList.class);
		ListView rows = list.findViewById(R.id.lvList);
		waitFor("the messages", () -> rows.getAdapter() != null);
		int message = shadowOf(rows).findIndexOfItemContainingText("劳动合同签订提醒");
		assertTrue(message < shadowOf(rows).findIndexOfItemContainingText("春节假期安排通知"));	// newest first
		PushItem first = (PushItem) rows.getAdapter().getItem(message);
		// An unopened message starts unread; the same PushItem object is checked again after the
		// detail returns, so the list updates it in place.
		assertEquals(0, first.getReadFlag());

		rows.performItemClick(null, message, message);
		IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		PushDetail detail = Robolectric.buildActivity(PushDetail.class, open.intent).setup().get();
		waitFor("the message", () -> text(detail, R.id.tvTitle).equals("劳动合同签订提醒"));
		assertTrue(text(detail, R.id.tvContent).startsWith("入职一个月内应签订书面劳动合同"));
		assertEquals("发布时间:03-15 08:00", text(detail, R.id.tvCreateDate));
		// The detail sets RESULT_OK only once its read is logged, so the test waits for that
		// before passing the result back.
		waitFor("the read log", () -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);
		shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK, new Intent());
		assertEquals(1, first.getReadFlag());
	}

	@Test
	public void openedPushLandsOnItsScreenThroughLoadingOrDirectly() {
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"TYPE\":2,\"DATAID\":2}", "");	// the app is not running
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Loading.class.getName(), started.getComponent().getClassName());
		Loading loading = Robolectric.buildActivity(Loading.class, started).setup().get();
		// With the app not running, the push goes through Loading, then MainTab, then the message
		// list, then the detail of message 2.
		MainTab main = follow(loading, MainTab.class);
		PushList list = follow(main, PushList.class);
		PushDetail detail = follow(list, PushDetail.class);
		waitFor("the message", () -> text(detail, R.id.tvTitle).equals("新版本上线"));

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();	// the app is running
		// A task whose top and base are the app's MainTab is enough for the receiver to treat the
		// app as running and start Advice directly, with DATAID as the pno extra.
		task.topActivity = task.baseActivity = new ComponentName(main, MainTab.class);
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"TYPE\":5,\"DATAID\":7}", "");
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Advice.class.getName(), started.getComponent().getClassName());
		assertEquals(7, started.getIntExtra("pno", 0));
	}

	@Test
	public void chatMessagesArriveByPushAndMineAreSent() throws Exception {
		LoginResult me = login("13900150012");
		// replyChat returns the new message's id as text, which the push's CHATID must name.
		String id = server.call("replyChat", "userPNo", me.getPno(), "chat", "您好，请问有什么可以帮您？");
		// A chat arrives as a custom message rather than a notification, so the app builds its own
		// notification, id 10000, checked below.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"TYPE\":4,\"USERPNO\":" + me.getPno() + ",\"CHATID\":" + id + "}",
				"您好，请问有什么可以帮您？");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getNotification(10000);
		assertEquals("客服信息", shadowOf(note).getContentTitle());
		Intent open = shadowOf(note.contentIntent).getSavedIntent();	// the app is not running: through Loading
		assertEquals(Loading.class.getName(), open.getComponent().getClassName());
		MainTab main = follow(Robolectric.buildActivity(Loading.class, open).setup().get(), MainTab.class);
		Chat chat = follow(main, Chat.class);
		assertEquals(0, shadowOf(nm).size());
		ListView rows = chat.findViewById(R.id.lvList);
		assertEquals("您好，请问有什么可以帮您？", ((ChatItem) rows.getAdapter().getItem(0)).getContent());

		chat.findViewById(R.id.btnPost).performClick();
		assertEquals("必须输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) chat.findViewById(R.id.etContent)).setText("请问积分怎么兑换？");
		chat.findViewById(R.id.btnPost).performClick();
		// The sent message is added at once at index 1; its status becomes 1 once the server has
		// taken it.
		ChatItem mine = (ChatItem) rows.getAdapter().getItem(1);
		waitFor("my message sent", () -> mine.getStatus() == 1);
		// Its id comes from the server after the reply's, so it must be the larger.
		assertTrue(mine.getChatID() > Integer.parseInt(id));

		id = server.call("replyChat", "userPNo", me.getPno(), "chat", "积分暂时不能兑换现金。");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"TYPE\":4,\"USERPNO\":" + me.getPno() + ",\"CHATID\":" + id + "}",
				"积分暂时不能兑换现金。");
		waitFor("the reply", () -> rows.getAdapter().getCount() == 3);
		assertEquals("积分暂时不能兑换现金。", ((ChatItem) rows.getAdapter().getItem(2)).getContent());
		assertEquals(0, shadowOf(nm).size());	// the open chat clears the notification

		chat.findViewById(R.id.llReload).performClick();
		// Reloading fetches all three messages of this user again and toasts how many.
		waitFor("the reload", () -> "重新加载3条信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aMessageThatArrivesFollowsThoseFetchedWhenTheChatOpens() throws Exception {
		server.call("replyChat", "userPNo", 1, "chat", "别的用户的信息。");	// the server's ids run ahead of this device's
		LoginResult me = login("13900150013");
		for (String text : new String[] { "第一条。", "第二条。" })
			server.call("replyChat", "userPNo", me.getPno(), "chat", text);
		Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
		ListView rows = chat.findViewById(R.id.lvList);
		waitFor("the messages fetched on opening", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		String id = server.call("replyChat", "userPNo", me.getPno(), "chat", "第三条。");
		// This push comes after the fetch on opening, and its message must land as the third row.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"TYPE\":4,\"USERPNO\":" + me.getPno() + ",\"CHATID\":" + id + "}", "第三条。");
		waitFor("the message that arrived", () -> rows.getAdapter().getCount() == 3);
		assertEquals("第三条。", ((ChatItem) rows.getAdapter().getItem(2)).getContent());
	}
}
