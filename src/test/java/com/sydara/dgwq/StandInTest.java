/*
 * Base class for the UI tests. It starts one StandInServer in-process on a free loopback port and
 * points the app's web service address and the JVM's http proxy at it. It then sends https URLs
 * through plain http, so every network call the app makes reaches that server. The helpers start
 * activities as the app would and drive the main looper by hand, while the app's worker threads
 * make real requests. Subclasses call start or openTab, follow activity launches, and poll with
 * waitFor until asynchronous results appear.
 */
package com.sydara.dgwq;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * Base of the tests: the stand-in server runs in-process on a free loopback port, the app's web
 * service and its fixed "*.example" addresses (http and https, through the JVM's proxy setting) point at it, and
 * {@link #waitFor} runs the main looper while the app's worker threads do their real work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	/**
	 * Static, so every test class in the JVM shares one server and the users it has registered.
	 */
	protected static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and the null check starts the server only
		// once.
		if (server == null)
			server = StandInServer.start(0);
		// The address and proxy are set again for every test class, in case another class changed
		// them.
		WebServiceSystem.ServerAddress = "http://127.0.0.1:" + server.getPort() + "/";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// The URL stream handler factory can be set only once per JVM; later attempts throw an
		// Error, which is swallowed so the first handler stays in place. The handler rebuilds an
		// https URL as http with the same host, port and file, so the request then goes through
		// the http proxy.
		try {	// the fixed https addresses too: they go the same way as plain http (the stand-in has no TLS)
			// Returning null for every other protocol leaves Java's default handlers in use.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySetInThisJvm) {
		}
	}

	/** Starts the app from its launcher activity, as a phone does, and returns the MainTab it opens. */
	protected static MainTab start() {
		Loading loading = Robolectric.buildActivity(Loading.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		return follow(loading, MainTab.class);
	}

	/**
	 * Starts the activity of one of MainTab's tabs from the intent MainTab gave that tab (Robolectric's
	 * TabHost keeps the tabs' intents but does not start their activities itself).
	 */
	protected static <T extends Activity> T openTab(MainTab main, String tag, Class<T> type) {
		// The TabHost keeps only each tab's spec and intent, so the test builds the tab's activity
		// itself from that intent.
		Intent intent = shadowOf(main.getTabHost()).getSpecByTag(tag) == null ? null
				: shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		// Fails the test if the tag's intent names a different activity than the expected type.
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the activity starts one of the given type, then creates that one from its intent. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		// A one-element array, because the lambda cannot assign to a local variable.
		Intent[] next = new Intent[1];
		waitFor(type.getSimpleName() + " to be started", () -> {
			// getNextStartedActivity consumes intents, so started activities of other types are
			// dropped while waiting.
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
				next[0] = i;
			return next[0] != null;
		});
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/** Registers the mobile once (the server keeps its users for all tests), then logs in as Login does. */
	protected static LoginResult login(String mobile) {
		UserSystem users = new UserSystem();
		// The password is encrypted and then Base64-encoded, so the server sees the same form the
		// app sends.
		String pwd = PublicSystem.encodeBase64(PublicSystem.encrypt("secret1"));
		// Registration runs only when requesting a check code succeeds, and server.lastCode
		// supplies the code sent to that mobile.
		if (users.getRegCheckCode(mobile).isSucc())
			assertTrue(users.RegisterUser(mobile, pwd, "test-device", 1302, server.lastCode(mobile)).isSucc());
		LoginResult me = users.CheckLogin(mobile, pwd, true, "test-device");
		use(me);
		return me;
	}

	/** Makes the logged-in user of the app the one given, as Login does. */
	protected static void use(LoginResult me) {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// Copies every field Login sets onto the MyApp instance, so screens opened afterwards
		// treat this user as logged in.
		app.setPNo(me.getPno());
		app.setLoginName(me.getUserName());
		app.setAccessToken(me.getAccessToken());
		app.setLawyer(me.isLawyer());
	}

	/** The text of the activity's TextView (or EditText) with that id. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits until the latest toast shows the text. */
	protected static void toast(String text) {
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper, 100 ms of its clock at a time, until the condition holds; fails after 20 s. */
	protected static void waitFor(String what, BooleanSupplier done) {
		// Sets a wall-clock limit of 20 s. Each round advances the looper's clock by 100 ms, then
		// sleeps 20 ms of real time so worker threads can post their results.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean())
				return;
			// The condition is checked before the deadline, so a condition that holds in the final
			// round still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
