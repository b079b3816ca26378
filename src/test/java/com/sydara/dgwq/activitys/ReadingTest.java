/*
 * Opens DataContent, Comment, Favorite and related screens with the extras their callers put, then
 * checks text, search marks, saved history, comments, ratings, favourites and sharing against the
 * server. build, open and shown create a DataContent and wait until its title shows in R.id.path.
 * marked reads back the coloured spans that search marking leaves. Service classes set up or check
 * server state directly. The static WebServiceSystem fields are shared, so logout clears the token
 * after each test, and the history test restores ServerAddress in a finally block.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydara.dgwq.DaiBan;
import com.sydara.dgwq.Home;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.apshare.ShareEntryActivity;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;
import com.sydara.dgwq.util.FavoriteSystem;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading an article, law, case, job post or help text, and commenting, rating, keeping and sharing it. */
public class ReadingTest extends StandInTest {

	/**
	 * Runs after every test, so no login carries into the next one.
	 */
	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
	}

	/** DataContent started with the extras a caller puts: id, dataType, then name/value pairs. */
	static DataContent build(int id, int dataType, Object... extras) {
		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putInt("dataType", dataType);
		// Even indexes are names and odd indexes their values. A Boolean goes in with putBoolean
		// and anything else is cast to String. For example, ("KeyPattern", "最低|工资") adds a string
		// extra and ("ShowTime", false) a boolean one. An odd-length array ends in an
		// out-of-bounds error.
		for (int i = 0; i < extras.length; i += 2)
			if (extras[i + 1] instanceof Boolean)
				b.putBoolean((String) extras[i], (Boolean) extras[i + 1]);
			else
				b.putString((String) extras[i], (String) extras[i + 1]);
		return Robolectric.buildActivity(DataContent.class, new Intent(RuntimeEnvironment.getApplication(), DataContent.class).putExtras(b))
				.setup().get();
	}

	/** As build, once the title shows. */
	static DataContent open(int id, int dataType, String title, Object... extras) {
		return shown(build(id, dataType, extras), title);
	}

	static DataContent shown(DataContent page, String title) {
		// The page counts as loaded once R.id.path shows the expected title.
		waitFor(title, () -> text(page, R.id.path).equals(title));
		return page;
	}

	/** The words of a text view shown in a colour of their own (the search's marks). */
	static String marked(Activity a, int id) {
		// The view's text must be Spanned, or the cast fails. Marked runs are joined in getSpans
		// order with no separator, so two marks of 劳动争议 give "劳动争议劳动争议".
		Spanned s = (Spanned) ((TextView) a.findViewById(id)).getText();
		StringBuilder sb = new StringBuilder();
		for (ForegroundColorSpan m : s.getSpans(0, s.length(), ForegroundColorSpan.class))
			sb.append(s.subSequence(s.getSpanStart(m), s.getSpanEnd(m)));
		return sb.toString();
	}

	static View row(ListView list, int position) {
		// A fresh row with no recycled view, built from the adapter's current data without a
		// layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	@Test
	public void articleOpensFromAListRowAndFromTheHomeBanner() {
		Home home = openTab(start(), "tab_tag_home", Home.class);
		home.findViewById(R.id.btn_daiban).performClick();
		DaiBan hub = follow(home, DaiBan.class);
		hub.findViewById(R.id.llHkdd).performClick();
		DataList list = follow(hub, DataList.class);
		ListView rows = list.findViewById(R.id.lvList);
		// Waits until a row with the title exists, because the list loads in the background.
		waitFor("the articles", () -> rows.getAdapter() != null && shadowOf(rows).findIndexOfItemContainingText("户口迁移办理流程") >= 0);
		int at = shadowOf(rows).findIndexOfItemContainingText("户口迁移办理流程");
		// The row is clicked by position alone, with no row view.
		rows.performItemClick(null, at, at);
		DataContent page = shown(follow(list, DataContent.class), "户口迁移办理流程");
		assertEquals("办理户口迁移一般需要身份证、户口簿、劳动合同及社保缴纳证明等材料。", text(page, R.id.tv_data_content));
		assertEquals("准备材料、提交申请、领取准迁证。", text(page, R.id.tv_summary));

		ViewFlipper banner = home.findViewById(R.id.vfTop);
		waitFor("the hot-point banner", () -> banner.getChildCount() > 0);
		View top = home.findViewById(R.id.rlTop);
		// A touch down and then up at the same point, 50 ms apart, makes a tap on the banner,
		// which opens its current article.
		long t = SystemClock.uptimeMillis();
		top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		top.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		DataContent hot = shown(follow(home, DataContent.class), "最低工资标准陆续上调");
		assertTrue(text(hot, R.id.tv_data_content).startsWith("多个省市公布了新的最低工资标准。"));
	}

	@Test
	public void searchResultsOfEachKindShowTheirTextWithTheSearchedWordsMarked() {
		DataContent item = open(1601, 2001, "最低工资标准陆续上调", "KeyPattern", "最低|工资");	// as Search's rows pass them
		assertEquals("最低工资", marked(item, R.id.path));	// Search's KeyPattern: the keys joined by "|"
		DataContent law = open(901, 100, "中华人民共和国劳动法", "KeyPattern", "百分之一百五十");
		assertTrue(text(law, R.id.tv_data_content).endsWith("支付不低于工资的百分之一百五十的工资报酬。"));
		assertEquals("百分之一百五十", marked(law, R.id.tv_data_content));
		DataContent explanation = open(904, 500, "最高人民法院关于审理劳动争议案件适用法律问题的解释", "KeyPattern", "劳动争议");
		// One mark comes from the title and one from the content.
		assertEquals("劳动争议劳动争议", marked(explanation, R.id.path) + marked(explanation, R.id.tv_data_content));
		DataContent lawCase = open(951, 2, "拖欠加班费案", "KeyPattern", "加班费");
		assertEquals("加班费加班费", marked(lawCase, R.id.tv_data_content));
		DataContent job = open(3001, 4000, "注塑普工 东莞某塑胶制品厂", "KeyPattern", "普工");	// as Job's rows pass them
		assertEquals("发布时间：2024-03-12　招聘注塑普工若干名，18至45岁，身体健康。\n月薪5000元起，包吃住，缴纳社会保险。",
				text(job, R.id.tv_data_content));
		assertEquals("普工普工", marked(job, R.id.path) + marked(job, R.id.tv_data_content));
		assertEquals("来源网站：东莞人才网　去源网站申请职位", text(job, R.id.txtAppJob));
		job.findViewById(R.id.txtAppJob).performClick();
		// The apply link starts a view intent with the job's own address.
		assertEquals("http://jobs.example/dg/3001", shadowOf(job).getNextStartedActivity().getDataString());

		DataContent help = build(111113, 5000);	// a help text, a constant (no screen opens one here: the extras the code reads)
		waitFor("the help text", () -> text(help, R.id.tv_data_content).equals("常见问题：注册、登录、提问、积分使用等说明请见帮助列表。"));
	}

	@Test
	public void aTextReadBeforeIsShownFromHistoryWhenTheServerCannotBeReached() {
		DataContent law = open(902, 100, "中华人民共和国劳动合同法");
		// The first read saves the text; the wait lasts until ToolSystem's history for (902, 100)
		// holds it.
		waitFor("the saved copy", () -> new ToolSystem().getHistory(902, 100, law).contains("书面劳动合同"));
		String address = WebServiceSystem.ServerAddress;
		// Nothing listens on port 1 of the loopback, so every request fails.
		WebServiceSystem.ServerAddress = "http://127.0.0.1:1/";
		try {
			open(902, 100, "中华人民共和国劳动合同法");
			// The text read before comes from history, with a toast saying so.
			toast("网络不可用，显示的是以前保存的数据");
			// 903 was never read, so there is no saved copy, only the failure toast.
			build(903, 100);	// never read here
			toast("网络连接失败，请检查网络后重试");
		} finally {
			// Restored even if a check fails, because the address is static and later tests need
			// the real server.
			WebServiceSystem.ServerAddress = address;
		}
	}

	@Test
	public void commentsArePostedListedLikedEditedAndWithdrawnAndTheCountFollows() throws Exception {
		LoginResult other = login("13900100002");
		File photo = File.createTempFile("photo", ".png");
		// A real 40 by 30 PNG, so the picture in the comment list can be decoded.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
		new CommentSystem().addComment(2001, 1602, other.getPno(), "欠薪可以先向监察大队投诉。", false, false,
				new String[] { photo.getPath() });
		// Already in the cache, as a download would leave it: a list drawn while the download writes the
		// file would read half a picture, which Robolectric's decoder throws on.
		CommentImageItem image = ((List<CommentItem>) new CommentSystem().getCommentByDestPNo(2001, 1602, 0, 1).getData()).get(0)
				.getImageList().get(0);
		new File(Environment.getExternalStorageDirectory(), "sydara/dgwq/cache").mkdirs();
		// Both the plain name and the "_zoom" name are copied.
		for (String name : new String[] { "", "_zoom" })
			Files.copy(photo.toPath(), new File(Environment.getExternalStorageDirectory(), "sydara/dgwq/cache/CommentImage_"
					+ image.getAttachmentID() + name + image.getExtension()).toPath());
		// A different user from the photo's author, so the first comment belongs to someone else.
		login("13900100001");
		DataContent page = open(1602, 2001, "深圳开展欠薪专项检查", "ShowTime", false);
		ListView top = page.findViewById(R.id.lvComment);
		// The count of 1 is the other user's comment.
		waitFor("the count and the top comment", () -> text(page, R.id.comment_count_txt).equals("1") && top.getAdapter() != null);
		((EditText) page.findViewById(R.id.etCommentContent)).setText("我们公司也拖欠了两个月工资。");
		page.findViewById(R.id.btnCommentPost).performClick();
		toast("评论提交成功");
		waitFor("the new count", () -> text(page, R.id.comment_count_txt).equals("2"));
		waitFor("the top comments", () -> top.getAdapter().getCount() == 2);

		page.findViewById(R.id.comment_count).performClick();
		IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
		Comment comments = Robolectric.buildActivity(Comment.class, opened.intent).setup().get();
		ListView list = comments.findViewById(R.id.lvList);
		waitFor("the comments", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("深圳开展欠薪专项检查", text(comments, R.id.path));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.noScrollgridview).getVisibility());	// the other user's photo
		// The edit and withdraw links show only on the logged-in user's own comment.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.llOp).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.llOp).getVisibility());	// mine, still editable

		row(list, 0).findViewById(R.id.iv_agree).performClick();
		toast("顶+1");
		assertEquals("1", rowText(list, 0, R.id.tvAgreeCount));

		row(list, 1).findViewById(R.id.tvEdit).performClick();
		toast("评论处于编辑状态，可修改后再提交");
		EditText box = comments.findViewById(R.id.etContent);
		assertEquals("我们公司也拖欠了两个月工资。", box.getText().toString());
		box.setText("我们公司也拖欠了三个月工资。");
		comments.findViewById(R.id.btnPost).performClick();
		toast("提交成功");
		waitFor("the edited comment", () -> rowText(list, 1, R.id.content).equals("我们公司也拖欠了三个月工资。"));

		row(list, 1).findViewById(R.id.tvCancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks one at a time until the progress dialog shows, and no further.
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()))
			shadowOf(Looper.getMainLooper()).runOneTask();	// up to the button's click, which starts the withdrawal
		for (int i = 0; i < 500 && ((List<CommentItem>) new CommentSystem().getCommentByDestPNo(2001, 1602, 0, 1).getData()).size() > 1; i++)
			Thread.sleep(20);	// until the server has withdrawn it (at most 10 s)
		Thread.sleep(300);
		assertEquals(2, list.getAdapter().getCount());	// the list shrinks on the main thread only, when it is told
		toast("撤消成功");
		assertEquals(1, list.getAdapter().getCount());
		// The back key gives Comment a result, and handing it to the article page refreshes its
		// count.
		comments.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(page).receiveResult(opened.intent, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
		waitFor("the count after the withdrawal", () -> text(page, R.id.comment_count_txt).equals("1"));
	}

	@Test
	public void aLongPressOnTheCommentsMoreRowOpensNoMenu() {
		LoginResult me = login("13900100007");
		// 21 comments give a first page with one comment more than fits, so the list gets a "more"
		// footer row.
		for (int i = 1; i <= 21; i++)
			assertTrue(new CommentSystem().addComment(2001, 1605, me.getPno(), "评论" + i, false, false, new String[0]).isSucc());
		Comment comments = Robolectric.buildActivity(Comment.class, new Intent(RuntimeEnvironment.getApplication(), Comment.class)
				.putExtra("id", 1605).putExtra("dataType", 2001)).setup().get();
		ListView list = comments.findViewById(R.id.lvList);
		waitFor("the first page and the more row", () -> list.getAdapter() != null && list.getFooterViewsCount() == 1);
		// Measuring and laying out with a tall height creates a child view for every row, so child
		// 20 is the footer.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);	// all 21 rows on screen
		// The footer returns false, opening no menu, while the comment row before it opens one.
		assertFalse(list.showContextMenuForChild(list.getChildAt(20)));
		assertTrue(list.showContextMenuForChild(list.getChildAt(19)));	// a comment's: 复制
	}

	@Test
	public void afterAnEditTheNextPostIsSentAsANewComment() {
		LoginResult me = login("13900100006");
		CommentSystem comments = new CommentSystem();
		assertTrue(comments.addComment(2001, 1601, me.getPno(), "原来的评论。", false, false, new String[0]).isSucc());
		// The user's newest comment is the one just added.
		int pkid = ((List<CommentItem>) comments.getCommentByUserPNo(me.getPno(), 1).getData()).get(0).getPkid();
		DataContent page = open(1601, 2001, "最低工资标准陆续上调");
		page.onEdit(pkid, "原来的评论。", 0, 0, null);	// as the comment list's edit does
		EditText box = page.findViewById(R.id.etCommentContent);
		box.setText("改过的评论。");
		page.findViewById(R.id.btnCommentPost).performClick();
		toast("评论提交成功");
		box.setText("又一条评论。");
		page.findViewById(R.id.btnCommentPost).performClick();
		toast("发表太频繁，请稍后再试");	// a new comment, which the server's 10 s refuses; not an update of the edited one
		// The newest comment still has the edited text, so the second post did not overwrite it.
		assertEquals("改过的评论。", ((List<CommentItem>) comments.getCommentByUserPNo(me.getPno(), 1).getData()).get(0).getContent());
	}

	@Test
	public void commentingNeedsALoginSomeTextAndTenSecondsBetweenPosts() {
		DataContent page = open(1603, 2001, "工伤保险待遇有新变化");
		EditText box = page.findViewById(R.id.etCommentContent);
		box.setText("一次性工亡补助金怎么领？");
		page.findViewById(R.id.btnCommentPost).performClick();
		// A guest is refused with a toast, and Login is started.
		assertEquals("请先登录再发表评论", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.comment_img_big).performClick();
		// The comment list opened as a guest shows the login prompt in place of the input.
		Comment comments = Robolectric.buildActivity(Comment.class, shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("未登录，必须登录才能评论", text(comments, R.id.loginName));
		assertEquals(View.VISIBLE, comments.findViewById(R.id.llLogin).getVisibility());

		login("13900100003");
		// A single space counts as no content.
		box.setText(" ");
		page.findViewById(R.id.btnCommentPost).performClick();
		assertEquals("必须输入评论内容", ShadowToast.getTextOfLatestToast());
		box.setText("一次性工亡补助金怎么领？");
		page.findViewById(R.id.btnCommentPost).performClick();
		toast("评论提交成功");
		box.setText("还有丧葬补助金。");
		page.findViewById(R.id.btnCommentPost).performClick();
		assertEquals("发表太频繁，请稍后再试", ShadowToast.getTextOfLatestToast());	// this screen's own 10 s
		// Cleared, so the toast awaited next must be a new one.
		ShadowToast.reset();
		((EditText) comments.findViewById(R.id.etContent)).setText("还有丧葬补助金。");
		comments.findViewById(R.id.btnPost).performClick();
		toast("发表太频繁，请稍后再试");	// the server's answer 1
	}

	@Test
	public void anArticleIsRatedOnceUpOrDown() {
		// Two screens on the same article, one to vote and one that was loaded before the vote.
		DataContent page = open(8011, 2001, "劳动法"), other = open(8011, 2001, "劳动法");
		waitFor("the ratings", () -> page.findViewById(R.id.llAttitude).getVisibility() == View.VISIBLE
				&& other.findViewById(R.id.llAttitude).getVisibility() == View.VISIBLE);
		assertEquals("0", text(page, R.id.tvCommentGoodCount));
		page.findViewById(R.id.llCommentGood).performClick();
		toast("顶成功");
		assertEquals("1", text(page, R.id.tvCommentGoodCount));
		// Voting up turns the count red.
		assertEquals(page.getResources().getColor(R.color.red), ((TextView) page.findViewById(R.id.tvCommentGoodCount)).getCurrentTextColor());
		other.findViewById(R.id.llCommentBad).performClick();	// the same device, on a screen opened before
		toast("已经操作过了，不能重复操作");
		page.findViewById(R.id.llCommentBad).performClick();
		// The screen that voted knows it already has, and refuses locally with its own message.
		// The down count stays 0.
		assertEquals("已经顶过了，不能重复操作", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(page, R.id.tvCommentBadCount));
	}

	@Test
	public void favouritesAreAddedFromAnArticleAndAQuestionListedAndRemoved() {
		// start() runs before the login.
		MainTab main = start();
		LoginResult me = login("13900100004");
		QuestionSystem questions = new QuestionSystem();
		assertTrue(questions.addQuestion("加班费怎么算", "周末加班没有加班费。", me.getPno(), "test-device", 1302, new String[0], -1).isSucc());
		// The newest question's id, used as the favourite's id.
		int pno = ((List<QuestionItem>) questions.getUserQuestionList(me.getPno()).getData()).get(0).getPkid();
		DataContent page = open(4011, 2001, "签订劳动合同要注意什么");
		waitFor("the favourite button", () -> page.findViewById(R.id.llFavorite).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.llFavorite).performClick();
		toast("收藏成功");
		assertEquals(View.VISIBLE, page.findViewById(R.id.llUnFavorite).getVisibility());
		Bundle b = new Bundle();	// as fragment/AllQuestionList opens a question
		b.putInt("id", pno);
		b.putInt("dataType", 1007);
		QuestionDetail question = Robolectric.buildActivity(QuestionDetail.class,
				new Intent(RuntimeEnvironment.getApplication(), QuestionDetail.class).putExtras(b)).setup().get();
		waitFor("the question", () -> text(question, R.id.path).equals("加班费怎么算"));
		question.findViewById(R.id.llFavorite).performClick();
		toast("收藏成功");

		Set set = openTab(main, "tab_tag_setting", Set.class);
		ListView personal = set.findViewById(R.id.lvPersonal);
		int at = shadowOf(personal).findIndexOfItemContainingText("收藏");
		personal.performItemClick(null, at, at);
		Favorite favorites = follow(set, Favorite.class);
		ListView list = favorites.findViewById(R.id.lvList);
		// Both favourites are listed, the question first.
		waitFor("the favourites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("加班费怎么算", rowText(list, 0, R.id.title));
		assertEquals("签订劳动合同要注意什么", rowText(list, 1, R.id.title));

		list.performItemClick(null, 1, 1);
		IntentForResult opened = shadowOf(favorites).getNextStartedActivityForResult();
		DataContent article = shown(Robolectric.buildActivity(DataContent.class, opened.intent).setup().get(), "签订劳动合同要注意什么");
		waitFor("the unfavourite button", () -> article.findViewById(R.id.llUnFavorite).getVisibility() == View.VISIBLE);
		article.findViewById(R.id.llUnFavorite).performClick();
		toast("取消收藏成功");
		article.findViewById(R.id.back).performClick();
		// Handing back the article's result makes the list drop the removed favourite.
		shadowOf(favorites).receiveResult(opened.intent, shadowOf(article).getResultCode(), shadowOf(article).getResultIntent());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("加班费怎么算", rowText(list, 0, R.id.title));
		assertFalse(list.showContextMenuForChild(list.getChildAt(1)));	// a long press on the more row opens no menu

		// A menu item with the Menu.FIRST id and menu info for position 0 deletes the question's
		// favourite.
		favorites.onContextItemSelected(new RoboMenuItem(Menu.FIRST) {	// long press, 删除
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
		toast("删除成功");
		// The list is hidden once it is empty.
		waitFor("the empty list", () -> list.getVisibility() == View.GONE);
	}

	@Test
	public void keepingFavouritesNeedsALogin() {
		DataContent page = open(4021, 2001, "什么情况下可以解除劳动合同");
		page.findViewById(R.id.llFavorite).performClick();
		assertEquals("必须登录后才能操作", ShadowToast.getTextOfLatestToast());
		// Login is started for a result, so the page can act once it returns.
		assertEquals(Login.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		ListView personal = set.findViewById(R.id.lvPersonal);
		int at = shadowOf(personal).findIndexOfItemContainingText("收藏");
		personal.performItemClick(null, at, at);
		Favorite favorites = follow(set, Favorite.class);
		assertEquals("必须登录才能查看收藏记录", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(favorites).getNextStartedActivityForResult().intent.getComponent().getClassName());

		page.findViewById(R.id.menu_fav).performClick();	// the more menu's 收藏: after the login, it is kept
		IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		LoginResult me = login("13900100005");
		// With RESULT_OK after the login, the page adds the favourite it was asked for.
		shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, null);
		toast("收藏成功");
		assertTrue(new FavoriteSystem().isInFavorite(me.getPno(), 2001, 4021));
	}

	@Test
	public void anArticleIsSharedWithItsLinkOnceTheStartParametersGaveOne() {
		DataContent before = open(1601, 2001, "最低工资标准陆续上调");
		before.findViewById(R.id.share_icon).performClick();
		// Before start() has run, no share URL is known and sharing is refused.
		assertEquals("没有取得分享URL，不能进行分享", ShadowToast.getTextOfLatestToast());

		start();
		DataContent page = open(1601, 2001, "最低工资标准陆续上调");
		page.findViewById(R.id.share_icon).performClick();
		// After start(), the same click opens a chooser wrapping a text share with the article's
		// link.
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("【最低工资标准陆续上调】 \r\nhttp://www.app-download.example/m/download/?id=1601&type=2001 来自“职工维权”应用",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("【最低工资标准陆续上调】", share.getStringExtra(Intent.EXTRA_SUBJECT));

		Intent back = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), ShareEntryActivity.class.getName());
		// ShareEntryActivity finishes at once when opened with a view intent.
		assertTrue(Robolectric.buildActivity(ShareEntryActivity.class, back).setup().get().isFinishing());
	}
}
