/*
 * Drives the ask-a-lawyer screens through Robolectric against the server behind the inherited
 * helpers. Direct calls to QuestionSystem, CommentSystem and FavoriteSystem set up or check server
 * state, and clicks drive the real activities. A typical chain opens a screen and acts on it,
 * takes the intent it started, opens that activity from the intent, and hands its result back with
 * receiveResult. Static state shared across tests is put back by logout after each one: the access
 * token, the iflytek.speech property and the server's askScore parameter.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.fragment.AddQuestion;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.FavoriteSystem;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.MoreItem;
import com.sydara.dgwq.util.QuestionAllData;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Asking a lawyer: the question form with photos and voice, my and all questions, answers, search, comments and tips. */
public class AskLawyerTest extends StandInTest {
	/** The mobile of the lawyer in data.txt. */
	static final String LAWYER = "13900120009";

	/**
	 * Runs after every test, so a login, a spoken text or a raised askScore cannot carry into the
	 * next test. askScore goes back to 5, the cost the points remark in
	 * askWithAPhotoThenSeeItInMyQuestions expects.
	 */
	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
		// Clears the text set by voiceGoesIntoTheTitleAndTheDescription, so later tests do not see
		// it.
		System.clearProperty("iflytek.speech");
		server.setParam("askScore", "5");
	}

	/** The asker's newest question, posted through QuestionSystem with the given pictures. */
	static int ask(LoginResult me, String title, String content, String... photos) {
		// Fails the test through assertTrue if the server refuses the question. It then takes
		// element 0 of the user's list as the newest question, so the list is expected newest
		// first.
		QuestionSystem questions = new QuestionSystem();
		assertTrue(questions.addQuestion(title, content, me.getPno(), "test-device", 1302, photos, -1).isSucc());
		return ((List<QuestionItem>) questions.getUserQuestionList(me.getPno()).getData()).get(0).getPkid();
	}

	/** QuestionDetail with the extras its starters give it. */
	static QuestionDetail detail(int id, boolean isMy, boolean isLawyer) {
		// isOnlyView is the opposite of isLawyer, so a lawyer's screen gets the reply box, whose
		// button reads 回复. The wait on llAllContent holds until the question has loaded.
		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putInt("dataType", 1007);
		b.putBoolean("isOnlyView", !isLawyer);
		b.putBoolean("isMy", isMy);
		b.putBoolean("isLawyer", isLawyer);
		QuestionDetail d = open(QuestionDetail.class, new Intent(RuntimeEnvironment.getApplication(), QuestionDetail.class).putExtras(b));
		waitFor("the question", () -> d.findViewById(R.id.llAllContent).getVisibility() == View.VISIBLE);
		return d;
	}

	/** The lawyer of data.txt answers the question through QuestionSystem. */
	static void answer(int id, String reply) {
		// Switches the current login to the lawyer. Callers that act as the asker afterwards log
		// in again, as the tip and MyQuestionMain tests do.
		LoginResult lawyer = login(LAWYER);
		assertTrue(new QuestionSystem().replyQuestion(lawyer.getPno(), id, reply).isSucc());
	}

	/**
	 * Consumes the next intent started for a result, so a second call sees the one after it. If
	 * none was started, next is null and the call fails on the field access rather than with an
	 * assertion message.
	 */
	static IntentForResult next(Activity a, Class<?> type) {
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	/** Whether the activity (after those started before it) started one of the type. */
	static boolean started(Activity a, Class<?> type) {
		// Drains started intents in order until one names the class. Non-matching intents are
		// consumed, and if the queue empties the method returns false.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(type.getName()))
				return true;
		return false;
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views can
		// be found and clicked on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		// Returns the first attached fragment of the type, or fails with an AssertionError naming
		// it.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The text of a list row's view (a question list has a header row at 0). */
	static String row(ListView list, int position, int id) {
		// Builds a fresh row from the adapter with no recycled view, so it reflects the adapter's
		// current data without a layout pass. Positions count header rows too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** The titles of a question list's rows (without its header and footer). */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// Rows without an R.id.title view, such as headers and footers, are skipped. For example,
		// a header, two questions and a footer give two titles.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			if (t != null)
				titles.add(t.getText().toString());
		}
		return titles;
	}

	/** AskLawyerMain on the tab of that index, as Home and the other screens open it. */
	static AskLawyerMain askLawyer(int index) {
		// The tests open index 0 for the ask form, 1 for "my questions" and 2 for all questions.
		Bundle b = new Bundle();
		b.putInt("index", index);
		return open(AskLawyerMain.class, new Intent(RuntimeEnvironment.getApplication(), AskLawyerMain.class).putExtras(b));
	}

	@Test
	public void askWithAPhotoThenSeeItInMyQuestions() throws Exception {
		LoginResult me = login("13900120001");
		AskLawyerMain main = askLawyer(0);
		AddQuestion form = fragment(main, AddQuestion.class);
		// 5 is the askScore that logout restores, and 20 is this user's points.
		waitFor("the points remark", () -> text(main, R.id.remark).equals("咨询一次5积分,您有20积分"));
		type(main, R.id.subject, "加班费怎么算");
		type(main, R.id.content, "每天加班三小时，公司不给加班费。");
		main.findViewById(R.id.btn_image).performClick();
		IntentForResult pick = next(main, SelectPicPopupWindow.class);
		// The picker's result carries the file path in photo_path, with a trailing "||".
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photo_path", ImagePickersTest.picture("DCIM/Camera/IMG_11.png") + "||"));
		waitFor("the photo", () -> form.data_list.size() == 1);

		main.findViewById(R.id.btn_post).performClick();
		IntentForResult confirm = next(main, QuestionPostConfirm.class);
		QuestionPostConfirm post = open(QuestionPostConfirm.class, confirm.intent);
		assertEquals("加班费怎么算", text(post, R.id.title));
		post.findViewById(R.id.btnPost).performClick();
		// The progress dialog shows as soon as the button is clicked, before the post finishes, so
		// the wait on isFinishing that follows is needed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		waitFor("the post", post::isFinishing);
		assertEquals("提交成功。我们将尽快回复您的问题！您可在“我的问题”中查看回复结果", ShadowToast.getTextOfLatestToast());
		QuestionSystem questions = new QuestionSystem();
		int id = ((List<QuestionItem>) questions.getUserQuestionList(me.getPno()).getData()).get(0).getPkid();
		// The question is read back from the server by its new id to check that one image was
		// stored with it.
		assertEquals(1, ((QuestionAllData) questions.getQuestionAll(id, me.getPno()).getData()).getImageList().size());	// the photo went up

		// Feeding the confirm screen's result to the main screen makes the form clear itself and
		// the question lists reload.
		shadowOf(main).receiveResult(confirm.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertEquals("", text(main, R.id.subject));
		assertEquals(1, ((GridView) form.getView().findViewById(R.id.noScrollgridview)).getAdapter().getCount());	// the sent photo is gone from the form
		ListView my = main.findViewById(R.id.lvMy);
		// More than one row is needed because row 0 of the list is a header.
		waitFor("my question", () -> my.getAdapter() != null && my.getAdapter().getCount() > 1);
		assertEquals("加班费怎么算", row(my, 1, R.id.title));
		// The view with id 1 is the "my questions" tab label, which shows the count in brackets.
		assertEquals("我的问题(1)", ((TextView) main.findViewById(1)).getText().toString());
	}

	@Test
	public void myQuestionsEditADraftAndWithdrawAQuestion() {
		LoginResult me = login("13900120002");
		QuestionSystem questions = new QuestionSystem();
		questions.addQuestion("工伤认定要多久", "上个月在车间受伤。", me.getPno(), "test-device", 1302, new String[0], -1);
		int draft = ((List<QuestionItem>) questions.getUserQuestionList(me.getPno()).getData()).get(0).getPkid();
		assertTrue(questions.startEditQuestion(draft, me.getPno()).isSucc());	// left in edit mode, as QuestionDetail's 修改 does
		// Posted after the draft, so it is newest and takes row 1, with the draft at row 2.
		questions.addQuestion("离职补偿怎么算", "工作了五年。", me.getPno(), "test-device", 1302, new String[0], -1);
		AskLawyerMain main = askLawyer(1);
		ListView my = main.findViewById(R.id.lvMy);
		// At least three rows: the header and two questions.
		waitFor("my questions", () -> my.getAdapter() != null && my.getAdapter().getCount() >= 3);
		assertEquals("离职补偿怎么算", row(my, 1, R.id.title));

		my.performItemClick(my.getAdapter().getView(2, null, my), 2, 0);	// the draft opens in the editor
		IntentForResult edit = next(main, QuestionUpdate.class);
		QuestionUpdate update = open(QuestionUpdate.class, edit.intent);
		waitFor("the draft", () -> text(update, R.id.subject).equals("工伤认定要多久"));
		type(update, R.id.content, "上个月在车间受伤，公司不肯申报工伤。");
		update.findViewById(R.id.btn_post).performClick();
		IntentForResult confirm = next(update, QuestionPostConfirm.class);
		// The confirm screen gets the draft's id, so posting updates that question instead of
		// adding one.
		assertEquals(draft, confirm.intent.getIntExtra("id", 0));
		QuestionPostConfirm post = open(QuestionPostConfirm.class, confirm.intent);
		post.findViewById(R.id.btnPost).performClick();
		waitFor("the update", post::isFinishing);
		// Results travel back one screen at a time: the confirm result makes QuestionUpdate
		// finish, and its own result then reaches the main screen, which reloads.
		shadowOf(update).receiveResult(confirm.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertTrue(update.isFinishing());
		shadowOf(main).receiveResult(edit.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		assertEquals("工伤认定要多久", row(my, 2, R.id.title));	// no longer a draft ([未提交])
		assertEquals("上个月在车间受伤，公司不肯申报工伤。", ((QuestionAllData) questions.getQuestionAll(draft, me.getPno()).getData())
				.getQuestionData().getContent());

		my.showContextMenuForChild(my.getChildAt(1));	// long press: 打开 / 撤消
		// The context menu is an AlertDialog list, in which item 1 is the withdraw entry.
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("撤回", menu.getAdapter().getItem(1).toString());
		menu.performItemClick(menu.getChildAt(1), 1, 0);
		// The withdrawal still asks for confirmation, so the positive button must be pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the withdrawal", () -> "撤消成功".equals(ShadowToast.getTextOfLatestToast()));
		// With the newer question withdrawn, the edited one moves up to row 1.
		assertEquals("工伤认定要多久", row(my, 1, R.id.title));
		my.performItemClick(my.getAdapter().getView(1, null, my), 1, 0);	// a posted question opens for reading
		assertEquals(draft, next(main, QuestionDetail.class).intent.getIntExtra("id", 0));
	}

	@Test
	public void aQuestionGivenToEditOpensInTheAskForm() {
		LoginResult me = login("13900120013");
		int id = ask(me, "试用期可以延长吗", "公司要把试用期延长到六个月。");
		// Only an id is passed, with no tab index, and the form fills its fields from the server's
		// copy of that question.
		Bundle b = new Bundle();
		b.putInt("id", id);
		AskLawyerMain main = open(AskLawyerMain.class, new Intent(RuntimeEnvironment.getApplication(), AskLawyerMain.class).putExtras(b));
		waitFor("the question in the form", () -> text(main, R.id.subject).equals("试用期可以延长吗"));
		assertEquals("公司要把试用期延长到六个月。", text(main, R.id.content));
	}

	@Test
	public void allQuestionsListsTheAnsweredOnes() {
		LoginResult asker = login("13900120003");
		int answered = ask(asker, "产假有多少天", "我在深圳一家公司上班，快生孩子了。");
		ask(asker, "没人回答的问题", "还没有律师回答。");
		answer(answered, "深圳女职工产假一般为178天。");
		AskLawyerMain main = askLawyer(2);
		ListView all = main.findViewById(R.id.lvAll);
		waitFor("the answered questions", () -> all.getAdapter() != null && all.getAdapter().getCount() > 1);
		assertEquals("产假有多少天", row(all, 1, R.id.title));
		// Starts after the header and stops before the footer rows, checking that the unanswered
		// question is never listed.
		for (int i = 1; i < all.getAdapter().getCount() - all.getFooterViewsCount(); i++)
			assertTrue(!row(all, i, R.id.title).equals("没人回答的问题"));
		all.performItemClick(all.getAdapter().getView(1, null, all), 1, 0);
		IntentForResult view = next(main, QuestionDetail.class);
		assertEquals(answered, view.intent.getIntExtra("id", 0));
		// The same dataType that detail() passes when it opens a question.
		assertEquals(1007, view.intent.getIntExtra("dataType", 0));
	}

	@Test
	public void aLawyerAnswersAndTheAskerSeesTheAnswerThePhotoAndKeepsIt() throws Exception {
		LoginResult asker = login("13900120004");
		int id = ask(asker, "被调岗降薪怎么办", "公司把我从技术岗调到保安，工资少了一半。", ImagePickersTest.picture("DCIM/Camera/IMG_12.png"));
		// The lawyer must be the logged-in user, so the screen built by detail() accepts the
		// reply.
		login(LAWYER);
		QuestionDetail lawyer = detail(id, false, true);
		assertEquals("回复", ((TextView) lawyer.findViewById(R.id.btnCommentPost)).getText().toString());
		type(lawyer, R.id.etCommentContent, "单方调岗降薪需与您协商一致，可要求恢复原岗位。");
		lawyer.findViewById(R.id.btnCommentPost).performClick();
		waitFor("the answer", () -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));

		// Back to the asker, so the detail opens as the owner's view with the reward entry.
		login("13900120004");
		QuestionDetail mine = detail(id, true, false);
		assertEquals("单方调岗降薪需与您协商一致，可要求恢复原岗位。", text(mine, R.id.tv_reply_data_content));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.llReplyAll).getVisibility());
		assertEquals("打赏律师", text(mine, R.id.tvRewardLawyer));
		GridView photos = mine.findViewById(R.id.noScrollgridview);
		assertEquals(1, photos.getAdapter().getCount());
		photos.getAdapter().getView(0, null, photos);	// the cell downloads the picture from the question's image address
		// The cache file name combines the attachment id from the server with ".png". The wait is
		// needed because the picture is written after getView returns.
		File cached = new File(Environment.getExternalStorageDirectory(), "sydara/dgwq/cache/QuestionImage_"
				+ ((QuestionAllData) new QuestionSystem().getQuestionAll(id, asker.getPno()).getData()).getImageList().get(0)
						.getAttachmentID() + ".png");
		waitFor("the downloaded picture", cached::exists);

		mine.findViewById(R.id.llFavorite).performClick();
		// After the click, the unfavourite button replaces the favourite one, and the server's
		// favourites list agrees.
		waitFor("the favourite", () -> mine.findViewById(R.id.llUnFavorite).getVisibility() == View.VISIBLE);
		assertTrue(new FavoriteSystem().isInFavorite(asker.getPno(), 1007, id));
	}

	@Test
	public void searchAnsweredQuestionsThenSeeRelatedOnes() {
		LoginResult asker = login("13900120005");
		int older = ask(asker, "竞业限制补偿金没给", "离职后公司一直没付补偿金。");
		int newer = ask(asker, "竞业限制协议有效吗", "入职时签了两年的协议。");
		// Matches the keyword but has no answer, so it must be left out of the search count.
		ask(asker, "竞业限制未回答", "还没有律师回答。");
		answer(older, "可以要求支付经济补偿。");
		answer(newer, "协议一般有效，但公司须按月支付补偿。");
		AskLawyerMain main = askLawyer(0);
		main.findViewById(R.id.llSearch).performClick();
		QuestionSearch search = follow(main, QuestionSearch.class);
		search.findViewById(R.id.btnSearch).performClick();
		// An empty keyword is refused with a toast before any search runs.
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		type(search, R.id.edtKeys, "竞业限制");
		search.findViewById(R.id.btnSearch).performClick();
		ListView found = search.findViewById(R.id.lvAll);
		waitFor("the results", () -> found.getVisibility() == View.VISIBLE && found.getAdapter() != null);
		// Row 0 holds the result count: only the two answered questions match.
		assertEquals("共找到 2 个问题", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.tvRemark)).getText().toString());
		// Matched words come wrapped in markup, which is stripped before comparing. The newer
		// answered question comes first.
		assertEquals("竞业限制协议有效吗", row(found, 1, R.id.title).replaceAll("<[^>]*>", ""));
		found.performItemClick(found.getAdapter().getView(1, null, found), 1, 0);
		QuestionDetail detail = follow(search, QuestionDetail.class);
		waitFor("the question", () -> text(detail, R.id.path).equals("竞业限制协议有效吗"));

		detail.findViewById(R.id.llRelation).performClick();
		QuestionRelationList related = follow(detail, QuestionRelationList.class);
		ListView list = related.findViewById(R.id.lvList);
		// The related list has no header, so its rows are read from position 0.
		waitFor("the related questions", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(row(list, i, R.id.title));
		// The related questions include the unanswered one, unlike the search results.
		assertTrue(titles.contains("竞业限制未回答"));
		int at = titles.indexOf("竞业限制补偿金没给");
		list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
		// Clicking the older question's row starts a screen with that question's id.
		assertEquals(older, shadowOf(related).getNextStartedActivity().getIntExtra("id", 0));
	}

	@Test
	public void myCommentsOpenWhatTheyWereWrittenOn() {
		LoginResult me = login("13900120006");
		int id = ask(me, "年终奖可以不发吗", "公司说效益不好不发了。");
		CommentSystem comments = new CommentSystem();
		// A comment on article 1601 of dataType 2001, the article ReadingTest opens as 最低工资标准陆续上调.
		assertTrue(comments.addComment(2001, 1601, me.getPno(), "我们这里也上调了。", false, false, new String[0]).isSucc());
		assertTrue(comments.addComment(1007, id, me.getPno(), "劳动合同里写了年终奖。", false, false, new String[0]).isSucc());
		com.sydara.dgwq.Set settings = open(com.sydara.dgwq.Set.class, new Intent(RuntimeEnvironment.getApplication(), com.sydara.dgwq.Set.class));
		ListView more = settings.findViewById(R.id.lvHD);
		// Looks up the entry by its type id rather than by position in the settings list.
		for (int i = 0; i < more.getAdapter().getCount(); i++)
			if (((MoreItem) more.getAdapter().getItem(i)).getTypeID() == 12)	// 我的评论
				more.performItemClick(more.getAdapter().getView(i, null, more), i, i);
		MyCommentList mine = follow(settings, MyCommentList.class);
		ListView list = mine.findViewById(R.id.lvList);
		waitFor("my comments", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		// The newer comment, the one on the question, comes first and is labelled as a question.
		assertEquals("年终奖可以不发吗", row(list, 0, R.id.title));
		assertEquals("[提问]", row(list, 0, R.id.tvTypeName));
		assertEquals("劳动合同里写了年终奖。", row(list, 0, R.id.content));
		assertEquals("最低工资标准陆续上调", row(list, 1, R.id.title));
		assertEquals("[资讯]", row(list, 1, R.id.tvTypeName));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent question = shadowOf(mine).getNextStartedActivity();
		assertEquals(QuestionDetail.class.getName(), question.getComponent().getClassName());
		assertEquals(id, question.getIntExtra("id", 0));
		// An article row opens DataContent with the id and dataType the comment was posted with.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent article = shadowOf(mine).getNextStartedActivity();
		assertEquals(DataContent.class.getName(), article.getComponent().getClassName());
		assertEquals(1601, article.getIntExtra("id", 0));
		assertEquals(2001, article.getIntExtra("dataType", 0));
	}

	@Test
	public void tipTheLawyerWhoAnsweredThenSeeTheUnpaidTip() {
		LoginResult me = login("13900120007");
		int id = ask(me, "试用期能延长吗", "公司要把三个月试用期延长到六个月。");
		answer(id, "同一用人单位只能约定一次试用期。");
		// answer() left the lawyer logged in, so the asker logs in again to see the owner's view.
		login("13900120007");
		QuestionDetail detail = detail(id, true, false);
		detail.findViewById(R.id.llRewardLawyer).performClick();
		IntentForResult open = next(detail, RewardLawyer.class);
		RewardLawyer reward = open(RewardLawyer.class, open.intent);
		assertEquals("试用期能延长吗", text(reward, R.id.tvQuestion));
		assertEquals("周立平", text(reward, R.id.tvName));	// the answering lawyer's name
		reward.findViewById(R.id.btnWard2).performClick();	// 5 元: the order goes to WeChat Pay, which pays nothing here
		// RewardLawyer sets RESULT_OK once the order has been created.
		waitFor("the order", () -> shadowOf(reward).getResultCode() == Activity.RESULT_OK);

		reward.findViewById(R.id.llLog).performClick();
		RewardLawyerList tips = follow(reward, RewardLawyerList.class);
		ListView list = tips.findViewById(R.id.lvList);
		// Waits until at least one row exists that is not a footer.
		waitFor("my tips", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount());
		assertEquals("5.0元", row(list, 0, R.id.tvTotalFee));
		assertEquals("试用期能延长吗", row(list, 0, R.id.content));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		RewardLawyerDetail tip = follow(tips, RewardLawyerDetail.class);
		assertEquals("5.0元", text(tip, R.id.tvTotalFee));
		assertEquals("试用期能延长吗", text(tip, R.id.tvQuestion));
		assertEquals("周立平", text(tip, R.id.tvName));
		assertEquals("", text(tip, R.id.tvPayTime));	// unpaid
	}

	@Test
	public void tipsNeedALoginAndAnAmountOfOneTo256Yuan() {
		// No one is logged in here.
		Bundle b = new Bundle();	// as QuestionDetail opens it
		b.putInt("QuestionPNo", 1);
		b.putInt("LawyerPNo", 1);
		RewardLawyer reward = open(RewardLawyer.class, new Intent(RuntimeEnvironment.getApplication(), RewardLawyer.class).putExtras(b));
		// Opening without a login shows a toast and starts Login, but the screen stays open and
		// its buttons still work.
		assertEquals("必须登录才能查看打赏律师", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(reward).getNextStartedActivity().getComponent().getClassName());
		reward.findViewById(R.id.btnWard1).performClick();	// the server refuses an order without a login
		// The refusal comes back from the server asynchronously, hence the wait.
		waitFor("the refusal", () -> "启动支付失败，请重试。(ErrorID:1)".equals(ShadowToast.getTextOfLatestToast()));

		reward.findViewById(R.id.tvOther).performClick();
		// The "other amount" dialog checks its field in order: empty, not a number, then outside 1
		// to 256. For example, 300 fails the last check.
		AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
		EditText fee = other.findViewById(R.id.etFee);
		other.findViewById(R.id.btnRewardLawyer).performClick();
		assertEquals("必须输入金额", ShadowToast.getTextOfLatestToast());
		fee.setText("十元");
		other.findViewById(R.id.btnRewardLawyer).performClick();
		assertEquals("金额必须是数字", ShadowToast.getTextOfLatestToast());
		fee.setText("300");
		other.findViewById(R.id.btnRewardLawyer).performClick();
		assertEquals("金额必须1-256", ShadowToast.getTextOfLatestToast());
		// Each refusal leaves the dialog open for another try.
		assertTrue(other.isShowing());

		// The tips log needs a login too, and starts Login when there is none.
		RewardLawyerList tips = open(RewardLawyerList.class, new Intent(RuntimeEnvironment.getApplication(), RewardLawyerList.class));
		assertEquals("必须登录才能查看打赏律师日志", ShadowToast.getTextOfLatestToast());
		next(tips, Login.class);
	}

	@Test
	public void voiceGoesIntoTheTitleAndTheDescription() {
		AskLawyerMain main = askLawyer(0);
		// Each audio button puts the text set in this property into its own field.
		System.setProperty("iflytek.speech", "公司拖欠工资");
		main.findViewById(R.id.btnAudio).performClick();
		assertEquals("请开始说话", ShadowToast.getTextOfLatestToast());
		assertEquals("公司拖欠工资", text(main, R.id.subject));
		System.setProperty("iflytek.speech", "已经三个月没有发工资了");
		main.findViewById(R.id.btnAudioContent).performClick();
		assertEquals("已经三个月没有发工资了", text(main, R.id.content));
		// The second button fills only the content and leaves the title as it was.
		assertEquals("公司拖欠工资", text(main, R.id.subject));
	}

	@Test
	public void askingNeedsTitleContentLoginAndEnoughPoints() {
		server.setParam("askScore", "100");	// put back after the test
		AskLawyerMain guest = askLawyer(0);
		// A guest can still fill in the form. The checks on posting run in order: title, then
		// content, then login.
		assertEquals("必须登录才能提问", ShadowToast.getTextOfLatestToast());
		guest.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入标题", ShadowToast.getTextOfLatestToast());
		type(guest, R.id.subject, "病假工资怎么算");
		guest.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入内容", ShadowToast.getTextOfLatestToast());
		type(guest, R.id.content, "休了两周病假。");
		guest.findViewById(R.id.btn_post).performClick();
		assertEquals("必须登录才能提问。提问内容会保留，请不用担心", ShadowToast.getTextOfLatestToast());
		next(guest, Login.class);

		login("13900120008");
		AskLawyerMain main = askLawyer(0);
		// The remark shows the raised cost of 100 against the user's 20 points.
		waitFor("the points remark", () -> text(main, R.id.remark).equals("咨询一次100积分,您有20积分"));
		type(main, R.id.subject, "病假工资怎么算");
		type(main, R.id.content, "休了两周病假。");
		main.findViewById(R.id.btn_post).performClick();
		AlertDialog few = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("积分不足提示", shadowOf(few).getTitle().toString());
		// The message ends with the current points and the needed points.
		assertTrue(shadowOf(few).getMessage().toString().endsWith("(现有积分:20;提问需要100个积分)"));
		few.getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// 获取积分
		// Runs the work the dialog's button posted, so the points screen has been started before
		// it is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(started(main, Point.class));
	}

	@Test
	public void olderPostQuestionScreenWarnsOfFewPointsAndTheServerRefuses() {
		server.setParam("askScore", "100");	// put back after the test
		PostQuestion guest = open(PostQuestion.class, new Intent(RuntimeEnvironment.getApplication(), PostQuestion.class));
		guest.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入标题！", ShadowToast.getTextOfLatestToast());
		type(guest, R.id.subject, "社保断缴怎么办");
		guest.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入内容！", ShadowToast.getTextOfLatestToast());
		type(guest, R.id.content, "公司停缴了半年社保。");
		guest.findViewById(R.id.btn_post).performClick();
		assertEquals("必须登录才能提问！", ShadowToast.getTextOfLatestToast());
		next(guest, Login.class);

		login("13900120010");
		PostQuestion post = open(PostQuestion.class, new Intent(RuntimeEnvironment.getApplication(), PostQuestion.class));
		// The add-points button appears only once the user's points have been loaded.
		waitFor("the points", () -> post.findViewById(R.id.btn_add_point).getVisibility() == View.VISIBLE);
		type(post, R.id.subject, "社保断缴怎么办");
		type(post, R.id.content, "公司停缴了半年社保。");
		post.findViewById(R.id.btn_post).performClick();
		AlertDialog few = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("积分提示", shadowOf(few).getTitle().toString());
		// This older screen only warns, so the negative button submits anyway.
		few.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();	// 提交 anyway
		shadowOf(Looper.getMainLooper()).idle();
		QuestionPostConfirm confirm = open(QuestionPostConfirm.class, next(post, QuestionPostConfirm.class).intent);
		confirm.findViewById(R.id.btnPost).performClick();
		// The server makes the final check and refuses, so the confirm screen stays open.
		waitFor("the refusal", () -> "积分不足，不能提交".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!confirm.isFinishing());
	}

	@Test
	public void myQuestionMainSearchesMineAndOthersAnsweredOnes() {
		LoginResult me = login("13900120011");
		// An answered question, posted first.
		answer(ask(me, "工资条看不到", "公司从不发工资条。"), "可以要求单位提供工资清单。");
		// An unanswered question, posted later, so it is listed first.
		ask(me, "工资条怎么要", "想找人事要工资条。");
		// answer() switched to the lawyer, so the asker logs in again.
		login("13900120011");
		Bundle b = new Bundle();	// the extras its code reads (nothing starts it)
		b.putString("mainTitle", "我的提问");
		b.putInt("SearchType", 2);
		b.putBoolean("showBack", true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyQuestionMain.class).putExtras(b);
		MyQuestionMain main = open(MyQuestionMain.class, intent);
		ListView my = main.findViewById(R.id.lvMy);
		// Waits for both titles, newest first, and for the count on the "my questions" button.
		waitFor("my questions and their count", () -> my.getAdapter() != null
				&& titles(my).equals(Arrays.asList("工资条怎么要", "工资条看不到")) && text(main, R.id.btnMy).equals("我的问题(2)"));
		type(main, R.id.keys, "怎么要");
		main.findViewById(R.id.btnSearch).performClick();
		// The search narrows the user's own list to the matching question.
		waitFor("the found question", () -> titles(my).equals(Arrays.asList("工资条怎么要")));
		main.findViewById(R.id.btnAll).performClick();	// the others' answered questions with those words: none
		waitFor("no result", () -> text(main, R.id.tvNoResult).equals("没有搜索到他人的问题")
				&& main.findViewById(R.id.tvNoResult).getVisibility() == View.VISIBLE);

		((MyApp) RuntimeEnvironment.getApplication()).setPNo(0);
		MyQuestionMain guest = open(MyQuestionMain.class, intent);
		guest.findViewById(R.id.btnMy).performClick();
		assertEquals("必须登录才能看我的问题", ShadowToast.getTextOfLatestToast());
		assertTrue(started(guest, Login.class));
	}

	@Test
	public void onlyALawyerAnswersAndOnlyOnce() {
		LoginResult asker = login("13900120012");
		int id = ask(asker, "经济补偿金要交税吗", "公司说补偿金要扣个税。");
		// The asker opens the lawyer's view. The reply box shows, but the server refuses because
		// the asker is not a lawyer.
		QuestionDetail notLawyer = detail(id, false, true);
		type(notLawyer, R.id.etCommentContent, "我来回答。");
		notLawyer.findViewById(R.id.btnCommentPost).performClick();
		waitFor("the refusal", () -> "只有律师才能回复问题".equals(ShadowToast.getTextOfLatestToast()));

		login(LAWYER);
		// Opened before the answer exists, so the screen still shows the reply box.
		QuestionDetail late = detail(id, false, true);
		answer(id, "在当地上年平均工资三倍以内的部分免税。");
		type(late, R.id.etCommentContent, "补偿金一般免税。");
		late.findViewById(R.id.btnCommentPost).performClick();
		waitFor("the refusal", () -> "该问题已有律师回复".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the screen loads the question again, now with the other reply.
		waitFor("the question again, with that reply", () -> late.findViewById(R.id.llAllContent).getVisibility() == View.VISIBLE);
	}
}
