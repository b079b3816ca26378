/*
 * Checks the update flow against the server's version parameter. A test sets the parameter to 2.0
 * to offer a newer version, and the @After puts it back to 1.0, which the app treats as current.
 * Set shows the check's result in its system list; clicking the row either toasts that the app is
 * current or asks whether to download. Loading asks on its own when the network is Wi-Fi. confirm
 * presses the matching alert's positive button, and installerStartedBy waits for the ACTION_VIEW
 * intent and checks the APK's path and MIME type.
 */
package com.sydara.dgwq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Update the app: Settings item 11 and the Loading prompt against the server's version parameter. */
public class UpdateTest extends StandInTest {

	@Before
	public void mountSdCard() {
		// The download is written to external storage, so storage must be mounted before any test
		// starts an update.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void serverVersionBack() {
		// The server keeps the parameter across tests, so it is reset even after a failure.
		// Otherwise the next test would see a newer version.
		server.setParam("version", "1.0");
	}

	@Test
	public void sameVersionIsReportedUpToDate() {
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		ListView system = set.findViewById(R.id.lvSystem);
		// The row's text changes only once the version check has returned, and only then does a
		// click give a definite answer.
		waitFor("the version check", () -> shadowOf(system).findIndexOfItemContainingText("下载更新 已是最新版本") >= 0);
		int row = shadowOf(system).findIndexOfItemContainingText("下载更新");
		system.performItemClick(null, row, row);
		waitFor("the toast", () -> "已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newerVersionFromSettingsIsDownloadedAndHandedToTheInstaller() throws Exception {
		server.setParam("version", "2.0");
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		ListView system = set.findViewById(R.id.lvSystem);
		waitFor("the version check", () -> shadowOf(system).findIndexOfItemContainingText("下载更新 有新版本") >= 0);
		int row = shadowOf(system).findIndexOfItemContainingText("下载更新");
		system.performItemClick(null, row, row);
		// The message must match exactly, newline included, or confirm keeps waiting.
		confirm("确定要下载最新版本吗？\n(建议在wifi网络下更新)");
		File apk = installerStartedBy(set);
		// All dialogs shown are searched, because by now the progress dialog may no longer be the
		// latest one.
		assertShownDialog("正在下载新版本");
		assertEquals("Stand-in APK file, version 2.0", Files.readString(apk.toPath()));
		// A 0_2.0.tmp file left beside the APK would mean the download never reached its final
		// name.
		assertFalse(new File(apk.getParent(), "0_2.0.tmp").exists());
	}

	@Test
	public void loadingOffersTheNewerVersionOnWifiAndInstallsIt() throws Exception {
		server.setParam("version", "2.0");
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports a connected Wi-Fi network, which is the case in which Loading offers
		// the update by itself.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Loading loading = Robolectric.buildActivity(Loading.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		confirm("检测到有新版本，是否进行版本更新？\n(建议在wifi网络下更新)");
		File apk = installerStartedBy(loading);
		assertEquals("Stand-in APK file, version 2.0", Files.readString(apk.toPath()));
	}

	/** Waits for the alert with that message and presses its positive button. */
	private static void confirm(String message) {
		// While the check runs, the latest alert may be null or an older one. Matching the exact
		// message makes sure the intended dialog's button is pressed.
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits until the activity hands an APK to the installer (ACTION_VIEW) and returns that file. */
	private static File installerStartedBy(Activity activity) {
		// A one-element array lets the lambda keep the intent it finds across polls.
		// getNextStartedActivity removes each intent as it reads it, so non-VIEW intents are
		// skipped and the VIEW one is held in view[0].
		Intent[] view = new Intent[1];
		waitFor("the installer", () -> {
			Intent i = shadowOf(activity).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction()))
				view[0] = i;
			return view[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", view[0].getType());
		File apk = new File(view[0].getData().getPath());
		// In these tests the APK always lands at sydara/download/0_2.0.apk on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "sydara/download/0_2.0.apk"), apk);
		return apk;
	}

	/**
	 * Passes if any shown AlertDialog has exactly this title. String.valueOf turns a null title
	 * into "null", which then simply doesn't match.
	 */
	private static void assertShownDialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return;
		throw new AssertionError("no dialog titled " + title);
	}
}
