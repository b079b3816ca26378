/*
 * Drives the asker's screens against the server. A question and one comment are created through
 * QuestionSystem and CommentSystem, then QuestionDetail is started with the extras its list passes
 * and is checked for the text, the follow-up box and the withdrawal. QuestionEdit is driven first
 * while logged out, which caches the draft in the WorkerRight preferences and asks for Login. It
 * is then driven logged in, where it starts QuestionPostConfirm and empties the draft once that
 * screen returns RESULT_OK. Each test logs in a mobile of its own.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.QuestionAllData;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The asker's screens: a question with its follow-ups, the question editor, and earning points to ask. */
public class QuestionScreensTest extends StandInTest {

	/**
	 * The access token is a static field, so without this reset one test's login would carry into
	 * the next.
	 */
	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
	}

	/**
	 * Builds a fresh row view for the position from the list's adapter rather than reading an
	 * on-screen child, so it works whether or not the list has been laid out. The row must hold a
	 * TextView with id content.
	 */
	static String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.content)).getText().toString();
	}

	@Test
	public void questionDetailShowsTheQuestionTakesAFollowUpAndWithdraws() {
		LoginResult me = login("13800050101");
		QuestionSystem questions = new QuestionSystem();
		assertTrue(questions.addQuestion("公司拖欠工资怎么办", "已经三个月没发工资了。", me.getPno(), "test-device", 1302, new String[0], -1)
				.isSucc());
		// The new user has asked only this question, so the first entry of their list is it; its
		// PNo is the id the detail screen loads.
		int pno = ((List<QuestionItem>) questions.getUserQuestionList(me.getPno()).getData()).get(0).getPkid();
		// Added before the screen opens, so this comment is already row 0 of the follow-up list
		// when the screen loads.
		assertTrue(new CommentSystem().addComment(1007, pno, me.getPno(), "单位是一家工厂。", false, false, new String[0]).isSucc());
		Bundle b = new Bundle();	// as fragment/MyQuestionList.ViewQuestion, which reads the result
		b.putInt("id", pno);
		b.putInt("dataType", 1007);
		b.putString("KeyPattern", "");
		b.putString("mainTitle", "查看提问");
		b.putBoolean("isOnlyView", true);
		b.putBoolean("isMy", true);
		b.putBoolean("allowSaveHistory", true);
		QuestionDetail detail = Robolectric
				.buildActivity(QuestionDetail.class, new Intent(RuntimeEnvironment.getApplication(), QuestionDetail.class).putExtras(b))
				.setup().get();
		// The screen fills in asynchronously, and the title showing is the sign that the other
		// fields have arrived.
		waitFor("the question", () -> text(detail, R.id.path).equals("公司拖欠工资怎么办"));
		assertEquals("已经三个月没发工资了。", text(detail, R.id.tv_data_content));
		assertEquals("深圳", text(detail, R.id.tv_sub_title));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.llOp).getVisibility());	// the owner, inside the edit window
		ListView comments = detail.findViewById(R.id.lvComment);
		assertEquals("单位是一家工厂。", rowText(comments, 0));

		((EditText) detail.findViewById(R.id.etCommentContent)).setText("补充：公司在深圳宝安。");
		detail.findViewById(R.id.btnCommentPost).performClick();
		// Posting appends to the same adapter, so the count going from 1 to 2 shows the follow-up
		// arrived, with the new one as the last row.
		waitFor("the follow-up", () -> comments.getAdapter().getCount() == 2);
		assertEquals("补充：公司在深圳宝安。", rowText(comments, 1));

		detail.findViewById(R.id.tvCancel).performClick();
		// Confirms in the dialog that the cancel link opens; only after this does the screen
		// finish with the result its caller reads.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the withdrawal", detail::isFinishing);
		assertEquals("撤消成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		Intent result = shadowOf(detail).getResultIntent();
		assertTrue(result.getBooleanExtra("delete", false));
		assertEquals(pno, result.getIntExtra("id", 0));
		// Once withdrawn, the server returns no question data for the PNo.
		assertEquals(null, ((QuestionAllData) questions.getQuestionAll(pno, me.getPno()).getData()).getQuestionData());
	}

	@Test
	public void questionEditAsksForLoginThenConfirmsAndEmptiesTheDraft() {
		Bundle b = new Bundle();	// as fragment/PostQuestion.openQuestionEdit
		b.putString("source", "title");
		b.putBoolean("openSpeech", false);
		QuestionEdit edit = Robolectric
				.buildActivity(QuestionEdit.class, new Intent(RuntimeEnvironment.getApplication(), QuestionEdit.class).putExtras(b))
				.setup().get();
		((EditText) edit.findViewById(R.id.subject)).setText("试用期被辞退");
		((EditText) edit.findViewById(R.id.content)).setText("试用期第二个月被通知走人，没有补偿。");
		// With no access token the post is refused, the draft stays cached and Login is started
		// for a result.
		edit.findViewById(R.id.btn_post).performClick();
		assertEquals("必须登录才能提问，问题已缓存", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
		SharedPreferences draft = edit.getSharedPreferences("WorkerRight", 0);
		assertEquals("试用期被辞退", draft.getString("Question_Title", ""));

		LoginResult me = login("13800050102");
		edit.findViewById(R.id.btn_post).performClick();
		IntentForResult confirm = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(QuestionPostConfirm.class.getName(), confirm.intent.getComponent().getClassName());
		assertEquals("试用期被辞退", confirm.intent.getStringExtra("title"));
		assertEquals("试用期第二个月被通知走人，没有补偿。", confirm.intent.getStringExtra("content"));
		assertEquals(me.getPno(), confirm.intent.getIntExtra("userPNo", 0));
		// Hands QuestionEdit the confirmation screen's RESULT_OK as the system would, which
		// finishes it and clears the cached title and content. The "-" default proves the keys now
		// hold an empty string rather than being absent.
		shadowOf(edit).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent());
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("", draft.getString("Question_Title", "-"));
		assertEquals("", draft.getString("Question_Content", "-"));
	}
}
