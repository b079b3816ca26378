/*
 * Launches the app under Robolectric from its launcher activity against an already running server
 * and dumps every screen's visible text to standard output. The run starts Loading, waits until it
 * opens MainTab, then starts each tab's activity through StandInTest's helpers and prints it. It
 * checks nothing except that the server answers at the start.
 */
package com.sydara.dgwq;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydara.dgwq.activitys.NewsMain;
import com.sydara.dgwq.activitys.Point;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: runs the app under Robolectric from its launcher against the stand-in server already
 * running at WebServiceSystem.ServerAddress (http://127.0.0.1:8700/ unless -Ddgwq.server says otherwise;
 * start it with README's server command), waits for MainTab and prints the text each screen shows.
 * Run: {@code mvn -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() {
		URI address = URI.create(WebServiceSystem.ServerAddress);
		// Fails at once, with a readable message, if the parameter call to the configured server
		// does not succeed, so no screen is started without a server.
		assertTrue("no stand-in server at " + address + " (start it with README's server command)",
				new ToolSystem().getParameter().isSucc());
		// Routes the app's plain http requests for its fixed image hosts through the configured
		// server by making it the JVM's http proxy.
		System.setProperty("http.proxyHost", address.getHost()); // the app's fixed *.example image addresses
		System.setProperty("http.proxyPort", String.valueOf(address.getPort()));
		Loading loading = Robolectric.buildActivity(Loading.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// follow runs the main looper until Loading has started MainTab, then builds MainTab from
		// that intent.
		MainTab main = StandInTest.follow(loading, MainTab.class);
		print("Loading", loading);
		print("MainTab", main);
		print("Home tab", StandInTest.openTab(main, "tab_tag_home", Home.class));
		print("Ask tab", StandInTest.openTab(main, "tab_tag_ask", LawyerService.class));
		print("News tab", StandInTest.openTab(main, "tab_tag_news", NewsMain.class));
		print("Points tab", StandInTest.openTab(main, "tab_tag_score", Point.class));
		print("Settings tab", StandInTest.openTab(main, "tab_tag_setting", Set.class));
	}

	/** Lets the screen's worker threads answer for two seconds, then prints its visible texts, one a line. */
	private static void print(String title, Activity screen) {
		// The only condition is elapsed wall time, so waitFor keeps running the main looper for
		// two seconds and never times out.
		long end = System.currentTimeMillis() + 2000;
		StandInTest.waitFor(title, () -> System.currentTimeMillis() > end);
		System.out.println("=== " + title + " (" + screen.getClass().getSimpleName() + ")");
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first; a view that is not VISIBLE is skipped together with all of
	 * its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
			System.out.println("  " + ((TextView) view).getText().toString().trim().replace("\n", " / "));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
