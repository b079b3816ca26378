/*
 * Drives the library screens through Robolectric and checks what they show and start. Each screen
 * is either reached from the Home tool list with tool() or built directly from a start intent. The
 * test then clicks rows and buttons and asserts on view texts, toasts and the intents those clicks
 * start. Data-dependent checks sit behind waitFor conditions, because rows, counts and captions
 * appear only after the screens have loaded. The @After method clears the static access token so a
 * login in one test does not carry into the next.
 */
package com.sydara.dgwq.activitys;

import static com.sydara.dgwq.activitys.ContentScreensTest.rowText;
import static com.sydara.dgwq.activitys.ContentScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydara.dgwq.GongJu;
import com.sydara.dgwq.Home;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Search;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.util.TrainingSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Search, the case library, common laws, news, training videos, job vacancies and related items. */
public class LibraryTest extends StandInTest {

	/**
	 * Runs after every test, including failed ones. AccessToken is a static field, so without this
	 * it would outlive the activities that set it.
	 */
	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
	}

	/** Opens the Home tool at that position of its list. */
	static <T extends Activity> T tool(int position, Class<T> type) {
		// Positions count from 0 in the Home list, so tool(1, CaseList.class) clicks the second
		// row and expects that click to lead to a CaseList.
		Home home = openTab(start(), "tab_tag_home", Home.class);
		ListView tools = home.findViewById(R.id.lvList);
		// A fresh row view is built with getView for the click, and the row position is passed as
		// the id too.
		tools.performItemClick(tools.getAdapter().getView(position, null, tools), position, position);
		return follow(home, type);
	}

	/**
	 * Same item-click pattern as tool(). The list's adapter must already be set, or getAdapter()
	 * returns null and the call throws NullPointerException.
	 */
	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The DataContent the activity started: {id, dataType}. */
	static int[] opened(Activity a) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call reads a
		// later start. If nothing was started it returns null and the next line throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(DataContent.class.getName(), i.getComponent().getClassName());
		// Element 0 is the id extra and element 1 the dataType extra. A missing extra reads as 0.
		return new int[] { i.getIntExtra("id", 0), i.getIntExtra("dataType", 0) };
	}

	@Test
	public void caseLibraryListsTheCases() {
		CaseList cases = tool(1, CaseList.class);
		ListView list = cases.findViewById(R.id.lvList);
		// The rows arrive after the screen opens, so both a non-null adapter and the expected
		// count of 2 are awaited.
		waitFor("the cases", () -> list.getAdapter() != null && rows(list).getCount() == 2);
		assertEquals("违法解除劳动合同案", rowText(list, 1, R.id.title));
		click(list, 1);
		assertEquals(952, opened(cases)[0]);
	}

	@Test
	public void searchFindsGuidesCasesAndLawsInTheStoredTexts() {
		CaseList cases = tool(1, CaseList.class);
		cases.findViewById(R.id.llSearch).performClick();
		Search search = follow(cases, Search.class);
		// Before any search, the query field is filled with hot words. The keys field stays empty,
		// so the next click must only raise the toast.
		waitFor("the hot words", () -> text(search, R.id.txtQuery).contains("加班费"));
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入搜索条件", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.keys)).setText("加班费");
		search.findViewById(R.id.btnSearch).performClick();
		// Each tab button carries its hit count in its caption, so all three totals are awaited
		// together as the sign that the search finished.
		waitFor("the three counts", () -> text(search, R.id.btnAL).equals("案例(1)") && text(search, R.id.btnGL).equals("指南(1)")
				&& text(search, R.id.btnFL).equals("法律(0)"));
		ListView found = search.findViewById(R.id.lvAL);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals("拖欠加班费案", rowText(found, 0, R.id.title));
		click(found, 0);
		// A clicked case starts its intent with the typed word passed as KeyPattern next to the
		// id.
		Intent i = shadowOf(search).getNextStartedActivity();
		assertEquals(951, i.getIntExtra("id", 0));
		assertEquals("加班费", i.getStringExtra("KeyPattern"));
		// The law tab has 0 hits, so switching to it shows the no-result text instead of a list.
		search.findViewById(R.id.btnFL).performClick();
		assertEquals("没有搜索到相关的法律", text(search, R.id.tvNoResult));
	}

	@Test
	public void commonLawSearchLooksIntoTheLawsItems() {
		CommonLawList laws = tool(0, CommonLawList.class);
		// Before any search, the radio buttons show the totals of the full law and case lists.
		waitFor("the common laws and cases", () -> text(laws, R.id.radio_button0).equals("法律(4)")
				&& text(laws, R.id.radio_button1).equals("案例(2)"));
		laws.findViewById(R.id.llSearch).performClick();
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		((EditText) laws.findViewById(R.id.edtKeys)).setText("延长工作时间");
		laws.findViewById(R.id.llSearch).performClick();
		waitFor("the search totals", () -> text(laws, R.id.radio_button0).equals("法律(1)")
				&& text(laws, R.id.radio_button1).equals("案例(0)"));
		FragmentManager fm = laws.getSupportFragmentManager();
		// Search results go into the fragment tagged "law_search", apart from the "law" fragment
		// that holds the full list.
		ListView found = fm.findFragmentByTag("law_search").getView().findViewById(R.id.lvList);
		assertEquals("中华人民共和国劳动法", rowText(found, 0, R.id.title));
		click(found, 1);
		// Here index 1, the dataType, is checked: a law row opens with dataType 100.
		assertEquals(100, opened(laws)[1]);
		((EditText) laws.findViewById(R.id.edtKeys)).setText("辞退");
		laws.findViewById(R.id.llSearch).performClick();
		waitFor("the case found", () -> text(laws, R.id.radio_button1).equals("案例(1)"));
		((EditText) laws.findViewById(R.id.edtKeys)).setText("");
		laws.findViewById(R.id.llSearch).performClick();
		assertEquals("法律(4)", text(laws, R.id.radio_button0));
		assertEquals("中华人民共和国劳动法", rowText(fm.findFragmentByTag("law").getView().findViewById(R.id.lvList), 0, R.id.title));
		laws.findViewById(R.id.radio_button1).performClick();
		// Choosing the case button hides the "law" fragment and shows the "case" fragment.
		waitFor("the case list", () -> fm.findFragmentByTag("law").isHidden() && !fm.findFragmentByTag("case").isHidden());
		assertEquals("拖欠加班费案", rowText(fm.findFragmentByTag("case").getView().findViewById(R.id.lvList), 0, R.id.title));
	}

	@Test
	public void newsListAndNewsSearchWithItsHistory() {
		// The list is started directly with its extras instead of through a menu.
		Intent start = new Intent().putExtra("pid", 166).putExtra("local", "").putExtra("mainTitle", "新闻资讯").putExtra("ShowTime", true);
		NewsList news = Robolectric.buildActivity(NewsList.class, start).setup().get();
		ListView list = news.findViewById(R.id.lvList);
		waitFor("the news", () -> list.getAdapter() != null && rows(list).getCount() == 7);
		assertEquals("工伤保险待遇有新变化", rowText(list, 0, R.id.title));
		click(list, 1);
		assertEquals(1602, opened(news)[0]);
		news.findViewById(R.id.search).performClick();
		NewsSearch search = follow(news, NewsSearch.class);
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.edtKeys)).setText("欠薪");
		search.findViewById(R.id.btnSearch).performClick();
		ListView all = search.findViewById(R.id.lvAll);
		// Row 0 of lvAll is a summary row whose tvRemark holds the hit total, and hits start at
		// row 1. So a count above 1 means at least one hit, and click(all, 1) opens the first hit.
		waitFor("the result", () -> all.getAdapter() != null && all.getAdapter().getCount() > 1);
		assertEquals("共找到 1 条新闻", ((TextView) all.getAdapter().getView(0, null, all).findViewById(R.id.tvRemark)).getText().toString());
		click(all, 1);
		assertEquals(1602, opened(search)[0]);
		// A newly built NewsSearch lists the earlier keyword, which shows the search history was
		// stored beyond the first activity.
		NewsSearch again = Robolectric.buildActivity(NewsSearch.class).setup().get();
		ListView history = again.findViewById(R.id.lvHistory);
		waitFor("the history", () -> history.getAdapter() != null && history.getAdapter().getCount() > 1);
		assertEquals("欠薪", rowText(history, 0, R.id.item_menu));
		// Row 1 of the history list holds the delete button that clears the whole history.
		history.getAdapter().getView(1, null, history).findViewById(R.id.btnDelete).performClick();
		assertEquals("成功清空搜索历史", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void jobsOfTheCity() {
		// Tool 6 of the Home list opens GongJu, which leads on to the job search.
		GongJu more = tool(6, GongJu.class);
		more.findViewById(R.id.llSjzg).performClick();
		Job job = follow(more, Job.class);
		// The area button shows a city before any choice is made.
		assertEquals("深圳", text(job, R.id.btnArea));
		job.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入搜索条件！", ShadowToast.getTextOfLatestToast());
		((EditText) job.findViewById(R.id.keys)).setText("普工");
		job.findViewById(R.id.btnSearch).performClick();
		ListView list = job.findViewById(R.id.lvJob);
		waitFor("the jobs", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// As in the news search, row 0 is a summary with the total and the first job sits at row
		// 1.
		assertEquals("共找到 1 个职位信息", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvRemark)).getText().toString());
		click(list, 1);
		assertEquals(7001, opened(job)[0]);
		job.findViewById(R.id.btnArea).performClick();
		waitFor("the area dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.province) != null);
		AlertDialog areas = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) areas.findViewById(R.id.province)).setSelection(3);	// 广东
		// The city spinner depends on the chosen province, so the main looper is run idle before a
		// city is picked.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) areas.findViewById(R.id.city)).setSelection(1);	// 广州
		areas.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button writes the chosen city into the area button.
		waitFor("the city", () -> text(job, R.id.btnArea).equals("广州"));
		job.findViewById(R.id.btnSearch).performClick();
		waitFor("the jobs in 广州", () -> list.getAdapter().getCount() > 1
				&& ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString().equals("普工 广州南方服装有限公司"));
		((EditText) job.findViewById(R.id.keys)).setText("厨师");
		job.findViewById(R.id.btnSearch).performClick();
		// A search with no hits reports it only through a toast, so the toast text is what is
		// awaited.
		waitFor("no job", () -> "没有搜索到相关职位信息！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void relatedItemsOfANewsItem() {
		Intent start = new Intent().putExtra("pid", 166).putExtra("local", "").putExtra("mainTitle", "新闻资讯");
		NewsList news = Robolectric.buildActivity(NewsList.class, start).setup().get();
		ListView list = news.findViewById(R.id.lvList);
		waitFor("the news", () -> list.getAdapter() != null && rows(list).getCount() == 7);
		click(list, 1);
		DataContent article = follow(news, DataContent.class);
		// The link to more related items shows only once the article's relations have loaded.
		waitFor("the link to more related items", () -> article.findViewById(R.id.tvMoreRelation).getVisibility() == View.VISIBLE);
		article.findViewById(R.id.tvMoreRelation).performClick();
		DataRelationList related = follow(article, DataRelationList.class);
		ListView relatedList = related.findViewById(R.id.lvList);
		waitFor("the related items", () -> relatedList.getAdapter() != null && rows(relatedList).getCount() == 5);
		assertEquals("工伤保险待遇有新变化", rowText(relatedList, 0, R.id.title));
		click(relatedList, 1);
		assertEquals(1601, opened(related)[0]);
	}

	@Test
	public void trainingBannerTabsAndListOpenTheirLessons() {
		Training training = Robolectric.buildActivity(Training.class, new Intent().putExtra("index", 1)).setup().get();
		ViewFlipper banner = training.findViewById(R.id.vfTop);
		waitFor("the banner", () -> banner.getChildCount() == 2);
		// A down and an up at the same point 50 ms apart make a tap on the banner area, which
		// opens the shown banner's video. The expected url is built from the intent's own id, so
		// it holds whichever banner is current.
		long t = SystemClock.uptimeMillis();
		View top = training.findViewById(R.id.rlTop);
		top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		top.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent hot = shadowOf(training).getNextStartedActivity();
		assertEquals("http://www.video-host.example/zgkt/lesson_" + hot.getIntExtra("id", 0) + ".mp4", hot.getStringExtra("url"));
		// The list is kept in a one-element array because the lambda can only capture effectively
		// final locals. Each poll searches the fragments again until the TrainingList with
		// SubClassID 271 has a view with one row.
		ListView[] list = new ListView[1];
		waitFor("the 法制 lessons", () -> {
			for (Fragment f : training.getSupportFragmentManager().getFragments())
				if (f instanceof com.sydara.dgwq.fragment.TrainingList && ((com.sydara.dgwq.fragment.TrainingList) f).SubClassID == 271
						&& f.getView() != null)
					list[0] = f.getView().findViewById(R.id.lvList);
			return list[0] != null && list[0].getAdapter() != null && rows(list[0]).getCount() == 1;
		});
		assertEquals("工资被拖欠怎么办", rowText(list[0], 0, R.id.title));
		click(list[0], 1);
		Intent detail = shadowOf(training).getNextStartedActivity();
		assertEquals(TrainingDetail.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries both the video url and the lesson id.
		assertEquals("http://media.example/zgkt/lesson_2711.mp4", detail.getStringExtra("url"));
		assertEquals(2711, detail.getIntExtra("id", 0));
		// TrainingList is also an activity of its own. Started with pid 202, it lists 4 lessons.
		TrainingList all = Robolectric.buildActivity(TrainingList.class, new Intent().putExtra("pid", 202).putExtra("mainTitle", "职工课堂"))
				.setup().get();
		waitFor("all lessons", () -> all.findViewById(R.id.lvList) != null && ((ListView) all.findViewById(R.id.lvList)).getAdapter() != null
				&& rows((ListView) all.findViewById(R.id.lvList)).getCount() == 4);
		assertEquals("职业健康与职业病预防", rowText(all.findViewById(R.id.lvList), 1, R.id.title));
	}

	@Test
	public void trainingVideoResumesWhereTheViewerLeftAndTakesCommentsAndVotes() {
		String url = "http://media.example/zgkt/lesson_2701.mp4";
		// Registers the url with ShadowMediaPlayer so the player can prepare it: a 300000 ms
		// duration and a 5000 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), new MediaInfo(300000, 5000));
		Intent start = new Intent().putExtra("url", url).putExtra("id", 2701);
		TrainingDetail first = Robolectric.buildActivity(TrainingDetail.class, start).setup().get();
		// Posting while logged out raises a toast and starts Login instead of sending anything.
		first.findViewById(R.id.btnCommentPost).performClick();
		assertEquals(first.getString(R.string.msg_comment_nologin), ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// The user number returned by login is the key under which the position is saved, and it
		// is checked below.
		int me = login("13900110001").getPno();
		// The MediaPlayer is read from the activity's private "player" field.
		MediaPlayer player = ReflectionHelpers.getField(first, "player");
		waitFor("the video to play", player::isPlaying);
		// 120000 ms is two minutes into the 300000 ms video.
		first.seekTo(120000);
		waitFor("the seek", () -> player.getCurrentPosition() >= 120000);
		// Leaving with the back key is what stores the position. The wait reads it back through
		// TrainingSystem.getVideoPosition for this user and lesson 2701.
		first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("the position to be saved", () -> new TrainingSystem().getVideoPosition(me, 2701) >= 120000);

		// A second activity with the same intent starts from the stored position instead of 0.
		TrainingDetail again = Robolectric.buildActivity(TrainingDetail.class, start).setup().get();
		MediaPlayer resumed = ReflectionHelpers.getField(again, "player");
		waitFor("the video to resume", () -> resumed.isPlaying() && resumed.getCurrentPosition() >= 120000);
		waitFor("the lesson text", () -> text(again, R.id.tv_data_content).startsWith("本课讲解粉尘"));
		again.findViewById(R.id.btnCommentPost).performClick();
		assertEquals("必须输入评论内容", ShadowToast.getTextOfLatestToast());
		((EditText) again.findViewById(R.id.etCommentContent)).setText("讲得很清楚");
		again.findViewById(R.id.btnCommentPost).performClick();
		ListView comments = again.findViewById(R.id.lvComment);
		waitFor("the comment", () -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
		assertEquals("评论提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("讲得很清楚", rowText(comments, 0, R.id.content));
		again.findViewById(R.id.llCommentGood).performClick();
		waitFor("the vote", () -> "顶成功".equals(ShadowToast.getTextOfLatestToast()));
		// One good vote raises the count to 1. The bad vote right after is refused, so the refusal
		// covers both buttons, not only repeating the same one.
		assertEquals("1", text(again, R.id.tvCommentGoodCount));
		again.findViewById(R.id.llCommentBad).performClick();
		assertEquals("已经顶过了，不能重复操作", ShadowToast.getTextOfLatestToast());
	}
}
