/*
 * Tests the firmware offer. Once the bulbs connect, the upgrademsg dialog appears; accepting it
 * downloads firmware-3.20.hex from the UpdateServer and writes it to the bulbs. dialog finds a
 * shown AlertDialog by its message text and is shared with AppUpdateTest. Each test creates
 * server, because the @After hook stops it. The tests check that 3.18 bulbs get the file one after
 * another while a 3.17 bulb is skipped, that a lone 3.17 bulb gets no offer, and that a failed or
 * altered download leaves the bulb without firmware and closes the dialog.
 */
package com.elnonia.delite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
public class FirmwareTest {
	private final Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18);
	private final Bulb hall = new Bulb("BLINGLED", "C4:BE:84:00:00:02", 3, 18);
	private final Phone phone = new Phone();
	private UpdateServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/** The dialog the app showed with this message, as the user sees it. */
	static AlertDialog dialog(int message) {
		// Compares against the resolved string and returns the first match in getShownDialogs
		// order, or null when no dialog matches, which lets tests assert that no offer appeared.
		String text = RuntimeEnvironment.getApplication().getString(message);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void theVersionReadOffersTheServersFirmwareWhichGoesToEachBulbInTurn() throws IOException {
		server = new UpdateServer(new File("stubs"));
		// the one between them, at 3.17, is too old to take it
		Bulb old = new Bulb("DELIGHT", "C4:BE:84:00:00:03", 3, 17);
		phone.start(desk, old, hall);
		phone.run(1500);
		dialog(R.string.upgrademsg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(500);
		// The expected bytes come from the same folder the server serves, so the bulbs must
		// receive the file unchanged.
		byte[] firmware = Files.readAllBytes(new File("stubs/firmware-3.20.hex").toPath());
		assertArrayEquals(firmware, desk.firmware);
		assertEquals("DELIGHT Upgrade successful", ShadowToast.getTextOfLatestToast());
		// After 500 ms only the first bulb has the file; hall gets the same bytes only after the
		// further phone.run(21000), so the bulbs are upgraded in turn.
		assertNull(hall.firmware);
		phone.run(21000);
		assertArrayEquals(firmware, hall.firmware);
		// The 3.17 bulb is passed over even though it sits between the two bulbs that are
		// upgraded.
		assertNull(old.firmware);
		assertEquals("BLINGLED Upgrade successful", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBulbAtFirmware317IsOfferedNone() throws IOException {
		server = new UpdateServer(new File("stubs"));
		Bulb old = new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 17);
		phone.start(old);
		phone.run(1500);
		assertNull(dialog(R.string.upgrademsg));
		// nor is its pairing closed, as it is for 3.18 and 3.19
		for (byte[] frame : old.frames)
			assertNotEquals(5, frame[2]);
	}

	@Test
	public void aDownloadThatFailsClosesTheUpgradeDialog() throws IOException {
		server = new UpdateServer(new File("stubs"));
		phone.start(desk);
		phone.run(1500);
		// the server goes away between the offer and the download
		server.stop();
		dialog(R.string.upgrademsg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(500);
		assertNull(desk.firmware);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDownloadThatDoesNotMatchTheChecksumIsNotSent() throws IOException {
		// A temporary copy of the served files lets this test change the hex file without touching
		// stubs; the apk is copied alongside it.
		File folder = Files.createTempDirectory("firmware").toFile();
		File file = new File(folder, "firmware-3.20.hex");
		Files.copy(new File("stubs/firmware-3.20.hex").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("stubs/delite-3.apk").toPath(), new File(folder, "delite-3.apk").toPath());
		server = new UpdateServer(folder);
		phone.start(desk);
		phone.run(1500);
		// the file changes between the offer and the download
		Files.write(file.toPath(), "0000".getBytes());
		dialog(R.string.upgrademsg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(500);
		assertNull(desk.firmware);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// No frame the bulb received may have a third byte of -1 together with a fifth byte of 2.
		for (byte[] frame : desk.frames)
			assertTrue(frame[2] != -1 || frame[4] != 2);
	}
}
