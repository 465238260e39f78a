/*
 * Drives the app-update offer against an UpdateServer serving the stubs folder. Each test starts
 * the phone with one bulb, accepts the newappmsg dialog through update, and checks what follows
 * the download. The @After hook stops the server that update creates, so every test here goes
 * through update. Three outcomes are checked: a package whose signatures differ from the app's is
 * deleted and no install starts, a server gone before the click leaves a failure toast, and a
 * package with matching signatures starts an ACTION_VIEW install of updata.apk.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Bulb;
import stubs.Phone;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Phone phone = new Phone();
	/**
	 * The path the download is expected to write; the tests check that it is deleted, or that it
	 * is the install intent's data path.
	 */
	private final File apk = new File(Environment.getExternalStorageDirectory(), "updata.apk");
	private UpdateServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/** Accepts the offer of a newer app, its server there or gone by then, and waits for the download to end. */
	private Intent update(boolean serverStays) throws IOException, InterruptedException {
		server = new UpdateServer(new File("stubs"));
		phone.start(desk);
		phone.run(1500);
		// Stopping the server before the click makes the download itself fail; the @After hook
		// then calls stop a second time on the same server.
		if (!serverStays)
			server.stop();
		FirmwareTest.dialog(R.string.newappmsg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(50);
		// Waits at most 100 rounds of a 100 ms sleep plus phone.run(50), about ten seconds, for
		// the latest dialog to close; the assertFalse after the loop fails if it never does.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(100);
			phone.run(50);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Null when the app started no activity, which is how the first two tests show that
		// nothing was installed.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aPackageNotSignedLikeTheAppIsDownloadedThenDeleted() throws Exception {
		assertNull(update(true));
		assertFalse(apk.exists());
	}

	@Test
	public void aDownloadThatFailsClosesItsDialogAndSaysSo() throws Exception {
		assertNull(update(false));
		assertEquals("Upgrade failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPackageSignedLikeTheAppIsInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Signature[] ours = { new Signature("0a1b2c3d") };
		// Gives the installed app and the downloaded archive the same single signature so the
		// app's comparison of the two matches; without it the outcome is the first test's, where
		// the file is deleted and nothing is installed.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = ours;
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = ours;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		Intent install = update(true);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}
}
