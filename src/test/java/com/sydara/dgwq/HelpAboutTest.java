/*
 * Reaches the help list, About and the service agreement from Settings and checks that each screen
 * shows text the server sent. Every check on server text waits, because those screens load it on
 * worker threads.
 */
package com.sydara.dgwq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.activitys.About;
import com.sydara.dgwq.activitys.Agreement;
import com.sydara.dgwq.activitys.HelpList;
import com.sydara.dgwq.activitys.Register;

import org.junit.Test;

/** Read help, About and the service agreement, all reached from the Settings tab. */
public class HelpAboutTest extends StandInTest {

	@Test
	public void helpListShowsTheServersQuestionsAndAnswers() {
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		// open returns Settings itself, so follow watches Settings for the HelpList it starts
		// after the row tap.
		HelpList help = follow(open(set, "帮助"), HelpList.class);
		ListView rows = help.findViewById(R.id.lvList);
		waitFor("the help entries", () -> rows.getAdapter() != null);
		assertTrue(shadowOf(rows).findIndexOfItemContainingText("如何注册？ 在“设置”中点“登录”") >= 0);
		assertTrue(shadowOf(rows).findIndexOfItemContainingText("如何向律师提问？ 在首页点“问律师”") >= 0);
	}

	@Test
	public void aboutShowsTheVersionAndTheServersText() {
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		About about = follow(open(set, "关于"), About.class);
		// The version label is checked at once, while the server's text below it is waited for.
		assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.tv_ver)).getText().toString());
		TextView content = about.findViewById(R.id.tv_content);
		waitFor("the about text", () -> content.getText().toString().startsWith("职工维权是一款帮助职工了解劳动法律"));
	}

	@Test
	public void agreementFromRegisterShowsTheServersText() {
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		set.findViewById(R.id.btnReg).performClick();
		Register register = follow(set, Register.class);
		// Waits until the register screen has shown its remark, so its server call has finished
		// before the agreement link is tapped.
		waitFor("the register score", () -> register.findViewById(R.id.remark).getVisibility() == View.VISIBLE);
		register.findViewById(R.id.txtAgreement).performClick();
		TextView text = follow(register, Agreement.class).findViewById(R.id.tv_data_content);
		waitFor("the agreement", () -> text.getText().toString().startsWith("职工维权服务条款\n一、用户注册时应提供真实的手机号码"));
	}

	/** Taps the row of Settings' system list whose text holds the title; returns Settings. */
	private static Set open(Set set, String title) {
		// Rows are matched by contained text, so a title only needs to be part of a row's label.
		ListView system = set.findViewById(R.id.lvSystem);
		int row = shadowOf(system).findIndexOfItemContainingText(title);
		system.performItemClick(null, row, row);
		return set;
	}
}
