/*
 * Robolectric tests that open the news tab and the pages reached from GSTS, then check titles,
 * list rows and which activity each click starts. The static helpers read a TextView's text by id,
 * unwrap a list's header adapter so row positions count from the first data row, and read the
 * class name of the next started activity. The tests compare that class name with the expected
 * screen rather than running the screen.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.nszgh.GSFLAL;
import com.sydara.dgwq.nszgh.GSTS;
import com.sydara.dgwq.nszgh.InjuryVisitMain;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The news tab, the law tool, and the work-injury visit module's pages (GSTS, which nothing in the app starts). */
public class ContentScreensTest extends StandInTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The rows of a list, without the pull-to-refresh header of CustomListView. */
	static ListAdapter rows(ListView list) {
		// A list with a header wraps its adapter in a HeaderViewListAdapter, where index 0 is the
		// header. The wrapped adapter's index 0 is the first news row. An adapter without a header
		// comes back as it is.
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static String rowText(ListView list, int position, int id) {
		// Passing a null convertView makes the adapter inflate a new row, so no recycled view is
		// needed to read a row that is not on screen.
		return text(rows(list).getView(position, null, list), id);
	}

	static String next(Activity a) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
		// next start. With no start left it returns null, and getComponent then throws.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void newsTabListsTheNewestNewsFirst() {
		NewsMain news = openTab(start(), "tab_tag_news", NewsMain.class);
		assertEquals("资讯", text(news, R.id.main_title));
		assertEquals(View.GONE, news.findViewById(R.id.back).getVisibility());
		// The list and its adapter may not exist yet while the news loads, so each step is checked
		// before the next is called.
		waitFor("the news", () -> news.findViewById(R.id.lvList) != null && rows(news.findViewById(R.id.lvList)) != null
				&& rows(news.findViewById(R.id.lvList)).getCount() > 0);
		// Row 0 is the newest item, because the list is in newest-first order.
		assertEquals("工伤保险待遇有新变化", rowText(news.findViewById(R.id.lvList), 0, R.id.title));
		news.findViewById(R.id.llSearch).performClick();
		assertEquals(NewsSearch.class.getName(), next(news));
	}

	@Test
	public void projectIntroShowsItsText() {
		GSTS gsts = Robolectric.buildActivity(GSTS.class).setup().get();
		gsts.findViewById(R.id.llXmjs).performClick();
		ContentOnly page = follow(gsts, ContentOnly.class);
		// The wait is on the heading, because the body text arrives with the same load.
		waitFor("the text", () -> text(page, R.id.path).equals("工伤探视项目介绍"));
		assertEquals("项目介绍", text(page, R.id.main_title));
		assertEquals("工伤探视由工会组织，到医院探视因工受伤住院的职工，了解伤情和诉求，提供法律援助和帮扶。\n职工或家属可在“探视申请”中提交申请。",
				text(page, R.id.tv_data_content));
		assertEquals(View.VISIBLE, page.findViewById(R.id.back).getVisibility());
	}

	@Test
	public void lawAndCaseMenuOpensTheLawToolAndTheCases() {
		GSTS gsts = Robolectric.buildActivity(GSTS.class).setup().get();
		gsts.findViewById(R.id.llFgal).performClick();
		GSFLAL menu = follow(gsts, GSFLAL.class);
		ListView list = menu.findViewById(R.id.lvList);
		// This menu list has no header, so the adapter's count of 2 is the two menu rows and
		// positions are used as they are.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("法规", rowText(list, 0, R.id.title));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(CommonLawList.class.getName(), next(menu));
		// Each next() call consumes one start, so this check sees the start from the second click
		// and not the first.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(CaseList.class.getName(), next(menu));
	}

	@Test
	public void datePickerFillsTheHospitalizationDate() {
		GSTS gsts = Robolectric.buildActivity(GSTS.class).setup().get();
		gsts.findViewById(R.id.llTsxq).performClick();
		InjuryVisitMain visits = follow(gsts, InjuryVisitMain.class);
		waitFor("the application form", () -> visits.findViewById(R.id.etZyrq) != null);
		visits.findViewById(R.id.etZyrq).performClick();
		waitFor("the date picker", () -> visits.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
		DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) visits.getSupportFragmentManager()
				.findFragmentByTag("datePicker")).getDialog();
		// DatePickerDialog months are zero-based, so month index 2 appears as 3 in the field,
		// without zero padding.
		dialog.updateDate(2024, 2, 5);
		// The positive button runs the date-set callback that writes the date into etZyrq.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the date", () -> text(visits, R.id.etZyrq).equals("2024-3-5"));
	}
}
