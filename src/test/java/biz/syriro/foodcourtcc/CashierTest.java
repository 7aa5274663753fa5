package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import foodcourt.stub.Db;
import print.biz.command.sdk.BluetoothService;
import print.biz.command.sdk.DeviceListActivity;
import zkc5501.sdk.print.printer.BuiltInPrinter;

/** The cashier counter: reading cards, refill, refund, their tickets on each kind of printer, and its settings. */
public class CashierTest extends AppTest {

	@Before
	public void cashier() {
		// Each test starts signed in as admin; the three sounds are given media info of 100 ms
		// duration and no preparation delay so the counter can play them.
		signInAdmin();
		for (int sound : new int[] {R.raw.barcode, R.raw.pen_lid_drop, R.raw.beep_alarm})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** This test's device, printing the cashier's tickets on the printer given ("" none). */
	static void device(String device, String printer) throws Exception {
		// The device ID is stored where the app reads it, so each test uses its own device's
		// default printer.
		context().getSharedPreferences("FoodCourtServerPref", 0).edit().putString("prfDeviceID", device).commit();
		// With "" no default_printer row is written; otherwise the device prints CashProcess
		// tickets on the printer given.
		if (!printer.isEmpty()) Db.update("INSERT INTO default_printer VALUES (?, 'CashProcess', ?, 'A')", device, printer);
	}

	/** A card of this test: type C100 (or PRO, a value-added type), its balance and dates. */
	static void card(String id, boolean pro, String balance, String register, String expire) throws Exception {
		// Values are positional: a PRO card gets aging 30, refundable "0" and value added 20; a
		// C100 card gets aging 365, refundable "1" and value added 0; both have PayCash 100.
		Db.update("INSERT INTO cash_card VALUES (?, '', ?, ?, ?, ?, 100, ?, ?, ?, ?)", id, pro ? "PRO" : "C100", pro ? "Promotion card" : "Cash card 100",
				pro ? 30 : 365, pro ? "0" : "1", pro ? 20 : 0, balance, register, expire);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A card read by the keyboard scanner: its number, then ENTER. */
	static void scan(CashProcess cashier, String id) {
		// The number is typed into the barcode field and ENTER sent, as a keyboard scanner would
		// do.
		TextView code = (TextView) cashier.findViewById(R.id.cspEdtBarCode);
		code.setText(id);
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Keys the amount on the number pad (if given), saves and confirms. */
	static void amount(String digits) {
		// The number pad is the newest dialog, so this must follow the click that opened it.
		Dialog pad = ShadowDialog.getLatestDialog();
		int[] keys = {R.id.nbpBut0, R.id.nbpBut1, R.id.nbpBut2, R.id.nbpBut3, R.id.nbpBut4, R.id.nbpBut5, R.id.nbpBut6, R.id.nbpBut7,
				R.id.nbpBut8, R.id.nbpBut9};
		// Each digit picks its key by c - '0', e.g. "25" presses 2 then 5; an empty string presses
		// nothing and keeps the pad's preset amount.
		for (char c : digits.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
		pad.findViewById(R.id.nbpIbtSave).performClick();
		// Saving the pad shows a confirmation alert, which is accepted, and the looper is idled so
		// the save has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Map<String, String> row(String id) throws Exception {
		return Db.row("SELECT * FROM cash_card WHERE CashID=?", id);
	}

	@Test
	public void readsACardByKeyboardScannerZxingAppAndCamera() throws Exception {
		device("CASHIER-READ", "");
		card("6100001", false, "150.00", "2024-01-01", "2099-12-31");
		card("6100002", false, "30.00", "2024-01-01", "2099-12-31");
		card("6100003", false, "45.00", "2024-01-01", "2099-12-31");
		List<MediaPlayer> players = players();
		CashProcess cashier = open(CashProcess.class);
		// The owner name is read from the server when the counter opens.
		assertEquals("Food Court", text(cashier, R.id.cspTxtOwnerName));
		scan(cashier, "6100001");
		assertEquals("150.00", text(cashier, R.id.cspTxtBalance));
		assertEquals("Cash card 100", text(cashier, R.id.cspTxtCardType));
		scan(cashier, "0000000");
		// An unknown card number clears the shown balance.
		assertEquals("", text(cashier, R.id.cspTxtBalance));
		released(players, 2);

		// the ZXing app: its scan comes back as the result of the "Scan with" chooser
		cashier.findViewById(R.id.cspButCamScan).performClick();
		// The ZXing path starts a chooser for a result; answering it with SCAN_RESULT reads card
		// 6100002.
		ShadowActivity.IntentForResult chooser = shadowOf(cashier).getNextStartedActivityForResult();
		shadowOf(cashier).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6100002"));
		assertEquals("30.00", text(cashier, R.id.cspTxtBalance));

		// scanner setting: the built-in camera, then a scan with it
		shadowOf(cashier).clickMenuItem(R.id.action_scanner_setting);
		// Spinner index 1 is the built-in camera, as the "Camera" value saved below shows.
		ScannerSelect select = open(next(cashier), ScannerSelect.class);
		((Spinner) select.findViewById(R.id.stlSpnScanner)).setSelection(1);
		ShadowLooper.idleMainLooper();
		select.findViewById(R.id.stlButSave).performClick();
		assertEquals("Camera", context().getSharedPreferences("FoodCourtScanner", 0).getString("prfScanWith", ""));
		cashier = open(next(select), CashProcess.class);
		cashier.findViewById(R.id.cspButCamScan).performClick();
		ScannerActivity camera = open(next(cashier), ScannerActivity.class);
		// The decoded QR result is handed to the scanner directly, and it returns to the counter
		// with card 6100003.
		camera.handleResult(new Result("6100003", null, null, BarcodeFormat.QR_CODE));
		cashier = open(next(camera), CashProcess.class);
		assertEquals("45.00", text(cashier, R.id.cspTxtBalance));
		// The scanner choice is cleared so later tests scan with the default.
		context().getSharedPreferences("FoodCourtScanner", 0).edit().clear().commit();

		shadowOf(cashier).clickMenuItem(R.id.action_help);
		// Help opens a page on the server configured for these tests, named after the screen.
		assertEquals("http://" + SERVER + "/FoodCourtCC/Help/CashProcess.html", next(cashier).getStringExtra("sUrl"));
	}

	@Test
	public void opensWithTheServerUnreachable() throws Exception {
		serverDown();
		CashProcess cashier = open(CashProcess.class);
		// With no server the owner name stays empty and the counter still opens.
		assertEquals("", text(cashier, R.id.cspTxtOwnerName));
	}

	@Test
	public void theInstalledZxingAppIsOpenedOnceForTheScan() throws Exception {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.google.zxing.client.android";
		app.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// The ZXing app is registered as a launchable app in the shadow package manager.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.activityInfo.packageName), app);
		CashProcess cashier = open(CashProcess.class);
		cashier.findViewById(R.id.cspButCamScan).performClick();
		// Exactly one chooser is started for the scan, and no second activity follows it.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(cashier).getNextStartedActivity().getAction());
		assertNull(shadowOf(cashier).getNextStartedActivity());
	}

	@Test
	public void scannerSettingPreselectsTheSavedScannerByItsName() throws Exception {
		// A scanner row that is not the first in the list makes the preselection prove it matches
		// by name rather than by position.
		Db.update("INSERT INTO refer VALUES ('SCANNER', 'Cam (USB)', 'USB camera', 3)");
		context().getSharedPreferences("FoodCourtScanner", 0).edit().putString("prfScanWith", "Cam (USB)").commit();
		ScannerSelect select = open(new Intent(context(), ScannerSelect.class).putExtra("sCallFrom", "CashProcess"), ScannerSelect.class);
		assertEquals("Cam (USB)", ((Spinner) select.findViewById(R.id.stlSpnScanner)).getSelectedItem());
		Db.update("DELETE FROM refer WHERE ReferType='SCANNER' AND ReferCode='Cam (USB)'");
	}

	@Test
	public void theCameraIsReleasedWhileTheScannerIsPaused() throws Exception {
		// With the camera permission granted, the scanner opens the camera during setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class).setup();
		Camera camera = camera(scanner.get());
		scanner.pause();
		// Pausing must release the camera, and resuming must hold a camera that is not released.
		assertTrue(shadowOf(camera).isReleased());
		scanner.resume();
		assertFalse(shadowOf(camera(scanner.get())).isReleased());
	}

	/** The camera the scanner's view holds, once it has opened it. */
	static Camera camera(ScannerActivity scanner) throws Exception {
		// The camera is read through the view's private fields, polling up to 500 times 10 ms
		// apart with the looper idled until the camera wrapper exists.
		Object view = ReflectionHelpers.getField(scanner, "mScannerView");
		for (int i = 0; i < 500 && ReflectionHelpers.getField(view, "mCameraWrapper") == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraWrapper"), "mCamera");
	}

	@Test
	public void aRefusedCameraIsNotAskedForAgainOnEachResume() throws Exception {
		ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class).setup();
		// The camera request from setup is refused; after a pause and resume the last request must
		// be the same object, so no new request was made.
		ShadowActivity.PermissionsRequest asked = shadowOf(scanner.get()).getLastRequestedPermission();
		scanner.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		scanner.pause().resume();
		assertSame(asked, shadowOf(scanner.get()).getLastRequestedPermission());
	}

	@Test
	public void expiredAndProCardsWithMoneyAreNotRefilledNorRefunded() throws Exception {
		device("CASHIER-REFUSE", "");
		// This card expired on 2020-12-30 with 80.00 on it; neither refill nor refund may open the
		// number pad.
		card("6200001", false, "80.00", "2020-01-01", "2020-12-30");
		card("6200002", true, "50.00", "2024-01-01", "2099-12-31");
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6200001");
		// The counter shows the expired message with a leading "! ".
		assertEquals("! " + cashier.getString(R.string.expired_card), text(cashier, R.id.cspTxtMessage));
		cashier.findViewById(R.id.cspButCashFill).performClick();
		cashier.findViewById(R.id.cspButCashRefund).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		scan(cashier, "6200002");
		// A PRO card with money can't be refilled.
		assertEquals("! " + cashier.getString(R.string.procard_not_refill), text(cashier, R.id.cspTxtMessage));
		cashier.findViewById(R.id.cspButCashFill).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		// the same through the ZXing app
		cashier.findViewById(R.id.cspButCamScan).performClick();
		shadowOf(cashier).receiveResult(shadowOf(cashier).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "6200001"));
		cashier.findViewById(R.id.cspButCashFill).performClick();
		cashier.findViewById(R.id.cspButCashRefund).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		// The refused actions left the balance as it was.
		assertEquals("80.00", row("6200001").get("Balance"));
	}

	@Test
	public void aCardWithUnrefundableMoneyIsNotRefunded() throws Exception {
		device("CASHIER-NOREFUND", "");
		// A C100 card with Refundable '0' and a balance of 60.00 is written column by column.
		Db.update("INSERT INTO cash_card VALUES ('6200003', '', 'C100', 'Cash card 100', 365, '0', 100, 0, 60.00, '2024-01-01', '2099-12-31')");
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6200003");
		// The counter shows the money as unrefundable, and refund opens no number pad.
		assertEquals(cashier.getString(R.string.money_unrefundable), text(cashier, R.id.cspTxtRefundable));
		cashier.findViewById(R.id.cspButCashRefund).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void refillsAReadyAndAnActiveCardAndPrintsOnTheNetworkPrinter() throws Exception {
		device("CASHIER-NET", "PRN01");
		// A ready card with zero balance and no dates, refilled second, and an active card with
		// 40.00, refilled first.
		card("6300001", false, "0.00", "0000-00-00", "0000-00-00");
		card("6300002", false, "40.00", "2024-01-01", "2099-12-31");
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6300002");
		cashier.findViewById(R.id.cspButCashFill).performClick();
		amount("25");
		// 40.00 + 25 = 65.00, and the active card keeps its expire date.
		assertEquals("65.00", row("6300002").get("Balance"));
		assertEquals("2099-12-31", row("6300002").get("ExpireDate"));
		// The print Intent of the first refill is taken so the next one read belongs to the
		// second.
		next(cashier);

		scan(cashier, "6300001");
		cashier.findViewById(R.id.cspButCashFill).performClick();
		amount("100");
		Map<String, String> card = row("6300001");
		assertEquals("100.00", card.get("Balance"));
		assertEquals(LocalDate.now().toString(), card.get("RegisterDate"));
		// A first refill registers the ready card today and sets it to expire 364 days later, e.g.
		// registered on 2024-03-01 it expires on 2025-02-28.
		assertEquals(LocalDate.now().plusDays(364).toString(), card.get("ExpireDate"));
		Map<String, String> trans = Db.row("SELECT * FROM cash_trans WHERE CashID='6300001'");
		// The refill is recorded as UpdateType CCF with SaleAmount 100.00, BalanceAmount 0.00 and
		// a DocNo that starts with CBS.
		assertEquals("CCF", trans.get("UpdateType"));
		assertEquals("100.00", trans.get("SaleAmount"));
		assertEquals("0.00", trans.get("BalanceAmount"));
		assertEquals("CBS", trans.get("DocNo").substring(0, 3));

		Intent print = next(cashier);
		// The print screen is told the refill's TransNo as its bill number.
		assertEquals(trans.get("TransNo"), print.getStringExtra("sBillNo"));
		byte[] ticket = printedOnNetwork(print, PrintFillCash_ET.class);
		byte[] end = {0x0a, 0x1d, 0x56, 0x42, 0x01, 0x0a, 0x1b, 0x42, 0x03, 0x03, 0x1b, 0x70, 0x00, 80, 80};
		// The ticket must be longer than its expected ending, so there is content before it.
		assertTrue(ticket.length > end.length);
		assertTrue("the ticket's raster has no dot of ink", inked(ticket));
		assertEquals(Arrays.toString(end), Arrays.toString(Arrays.copyOfRange(ticket, ticket.length - end.length, ticket.length)));
	}

	@Test
	public void aRefillTheServerRefusesIsNotShownAsDone() throws Exception {
		device("CASHIER-REFUSED", "");
		card("6300003", false, "40.00", "2024-01-01", "2099-12-31");
		// The sound check setting is turned on before the counter opens.
		context().getSharedPreferences("FoodCourtCashFill", 0).edit().putString("prfSoundCheck", "1").commit();
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6300003");
		// The card is deleted after it was read, so the refill's update finds no card and is
		// refused.
		Db.update("DELETE FROM cash_card WHERE CashID='6300003'");
		cashier.findViewById(R.id.cspButCashFill).performClick();
		amount("25");
		assertEquals(cashier.getString(R.string.can_not_save), ShadowToast.getTextOfLatestToast());
		// No transaction was written for the refused refill.
		assertNull(Db.value("SELECT TransNo FROM cash_trans WHERE CashID='6300003'"));
		// the refill is announced, no new balance
		TextToSpeech speech = ReflectionHelpers.getField(cashier, "toSpeech");
		// The spoken text starts with the refill phrase, though no new balance was saved.
		assertTrue(shadowOf(speech).getLastSpokenText().startsWith(cashier.getString(R.string.cash_refill)));

		// no document number: nothing is saved, and the cashier is told
		card("6300009", false, "40.00", "2024-01-01", "2099-12-31");
		scan(cashier, "6300009");
		// After serverGone no document number can be got, and the refill ends in the network error
		// toast.
		serverGone(cashier);
		cashier.findViewById(R.id.cspButCashFill).performClick();
		amount("25");
		assertEquals(cashier.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refillsOnTheCustomerDisplayTerminalWithoutItsDisplayApp() throws Exception {
		device("CASHIER-ALPS", "");
		card("6300004", false, "40.00", "2024-01-01", "2099-12-31");
		// Brand and model are set to those of the customer display terminal; the refill must still
		// be saved, 40.00 + 10 = 50.00.
		ShadowBuild.setBrand("alps");
		ShadowBuild.setModel("joyasz6580_we_l");
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6300004");
		cashier.findViewById(R.id.cspButCashFill).performClick();
		amount("10");
		assertEquals("50.00", row("6300004").get("Balance"));
	}

	@Test
	public void refundsACardAndPrintsOnTheNetworkPrinterThatSendsItsStatus() throws Exception {
		device("CASHIER-NET2", "PRN01");
		card("6300005", false, "70.00", "2024-01-01", "2099-12-31");
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6300005");
		cashier.findViewById(R.id.cspButCashRefund).performClick();
		// Refund keeps the pad's preset amount and is confirmed as is.
		amount("");
		Intent print = next(cashier);
		// A refund on a network printer opens the refund ticket screen for it.
		assertEquals(PrintRefundCash_ET.class.getName(), print.getComponent().getClassName());
		// the printer answers the connect with a status byte (online, paper present)
		assertTrue("the ticket's raster has no dot of ink", inked(printedOnNetwork(print, PrintRefundCash_ET.class, (byte) 0x12)));
	}

	@Test
	public void aTicketScreenTurnedWithTheDeviceLeavesNoPrinterReaderBehind() throws Exception {
		Intent print = new Intent(context(), PrintFillCash_ET.class).putExtra("sCallFrom", "CashProcess").putExtra("sBillNo", "CBS0000")
				.putExtra("sDevice", "PRN01");
		// Binding the printer port lets the ticket screen's connection succeed, so its reader
		// thread starts.
		try (ServerSocket printer = new ServerSocket()) {
			printer.setReuseAddress(true);
			printer.bind(new InetSocketAddress("127.0.0.1", 9100));
			ActivityController<PrintFillCash_ET> screen = Robolectric.buildActivity(PrintFillCash_ET.class, print).setup();
			// Polls up to about 5 seconds for the screen to start its reader thread.
			for (int i = 0; i < 500 && screen.get().revThred == null; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			Thread reader = screen.get().revThred;
			// The screen is recreated, as when the device turns, and the old reader must have
			// ended within a second.
			screen.recreate();
			reader.join(1000);
			assertFalse(reader.isAlive());
		}
	}

	@Test
	public void ticketScreensGoBackToTheCounterWhenTheServerIsGone() throws Exception {
		serverDown();
		// Both ticket screens, opened with no server, show the network error and return to the
		// counter.
		for (Class<? extends Activity> screen : Arrays.asList(PrintFillCash_ET.class, PrintRefundCash_ET.class)) {
			Activity ticket = open(new Intent(context(), screen).putExtra("sCallFrom", "CashProcess").putExtra("sBillNo", "CBS0000")
					.putExtra("sDevice", "PRN01"), screen);
			assertEquals(context().getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
			assertEquals(CashProcess.class.getName(), next(ticket).getComponent().getClassName());
		}
	}

	/** Whether a raster image (GS v 0 m xL xH yL yH d1...dk) among the bytes has a dot of ink. */
	static boolean inked(byte[] ticket) {
		// The bound i + 8 <= length keeps the command's eight header bytes in range before they
		// are read.
		for (int i = 0; i + 8 <= ticket.length; i++)
			if (ticket[i] == 0x1d && ticket[i + 1] == 0x76 && ticket[i + 2] == 0x30) {
				// Width in bytes times height in dots, each a little-endian pair; e.g. xL=2, xH=0,
				// yL=3, yH=0 gives 6 data bytes.
				int size = ((ticket[i + 4] & 0xff) | (ticket[i + 5] & 0xff) << 8) * ((ticket[i + 6] & 0xff) | (ticket[i + 7] & 0xff) << 8);
				// The scan stops at the end of the array if the data is cut short; any non-zero
				// data byte is ink.
				for (int j = i + 8; j < Math.min(i + 8 + size, ticket.length); j++) if (ticket[j] != 0) return true;
			}
		return false;
	}

	/** What the network printer at 127.0.0.1:9100 received from the print screen the intent opens; it first sends the status bytes given. */
	static byte[] printedOnNetwork(Intent print, Class<? extends Activity> screen, byte... status) throws Exception {
		// Reuse is set before binding so port 9100, freed by an earlier test, can be bound again;
		// accept waits up to 10 seconds.
		try (ServerSocket printer = new ServerSocket()) {
			printer.setReuseAddress(true);
			printer.bind(new InetSocketAddress("127.0.0.1", 9100));
			printer.setSoTimeout(10000);
			// Opening the screen makes it connect to the socket that accept returns.
			open(print, screen);
			try (Socket in = printer.accept()) {
				// The status bytes, none by default, are sent before anything is read.
				in.getOutputStream().write(status);
				// Polls up to about 5 seconds until the screen shows its connected toast, then
				// gives the print work 2 seconds of looper time.
				for (int i = 0; i < 500 && !"Connect the WIFI-printer successful".equals(ShadowToast.getTextOfLatestToast()); i++) {
					Thread.sleep(10);
					ShadowLooper.idleMainLooper();
				}
				Thread.sleep(100);
				ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
				in.setSoTimeout(10000);
				InputStream bytes = in.getInputStream();
				ByteArrayOutputStream ticket = new ByteArrayOutputStream();
				// Bytes are read until the screen closes the connection, each read waiting up to
				// 10 seconds.
				for (int b; (b = bytes.read()) >= 0; ) ticket.write(b);
				return ticket.toByteArray();
			}
		}
	}

	@Test
	public void refundsACardAndPrintsOnTheBluetoothPrinter() throws Exception {
		device("CASHIER-BT", "PRN02");
		card("6400001", false, "150.00", "2024-01-01", "2099-12-31");
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6400001");
		cashier.findViewById(R.id.cspButCashRefund).performClick();
		// The refund pad starts at the full balance, 150.0.
		assertEquals("150.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nbpEdtNumber)).getText().toString());
		amount("");
		Map<String, String> card = row("6400001");
		assertEquals("0.00", card.get("Balance"));
		// After the refund the card is empty and back to the ready state.
		assertEquals("0000-00-00", card.get("ExpireDate"));
		Map<String, String> trans = Db.row("SELECT * FROM cash_trans WHERE CashID='6400001'");
		// The refund is recorded as UpdateType CRF for the full 150.00.
		assertEquals("CRF", trans.get("UpdateType"));
		assertEquals("150.00", trans.get("SaleAmount"));

		Intent print = next(cashier);
		assertEquals(PrintRefund_BT.class.getName(), print.getComponent().getClassName());
		assertEquals(trans.get("TransNo"), print.getStringExtra("sBillNo"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Bytes written earlier are cleared so only this ticket's bytes are checked.
		BluetoothService.clearWritten();
		PrintRefund_BT ticket = open(print, PrintRefund_BT.class);
		// The Bluetooth ticket asks for a device from the device list as an activity for result.
		ShadowActivity.IntentForResult mac = shadowOf(ticket).getNextStartedActivityForResult();
		// The MAC address is already stored before the device list answers.
		assertEquals("00:11:22:33:44:55", context().getSharedPreferences("Bluetooth", 0).getString("prfMacAddress", ""));
		shadowOf(ticket).receiveResult(mac.intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
		// After the device list answers, 2 seconds of looper time let the ticket be written before
		// the check.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(BluetoothService.written().length > 0);
		// After printing the ticket screen returns to the counter.
		assertEquals(CashProcess.class.getName(), next(ticket).getComponent().getClassName());
	}

	@Test
	public void printsOnTheH5501AndReprintsTheLastTicket() throws Exception {
		device("CASHIER-H5501", "PRN03");
		card("6500001", false, "20.00", "2024-01-01", "2099-12-31");
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6500001");
		cashier.findViewById(R.id.cspButCashFill).performClick();
		amount("30");
		Intent print = next(cashier);
		BuiltInPrinter.clear();
		open(print, PrintFillCash_H5501.class);
		ShadowLooper.idleMainLooper();
		String ticket = BuiltInPrinter.text();
		// The built-in printer's text must hold the card number, the old balance 20.00, the refill
		// 30.00 and the new balance 20 + 30 = 50.00.
		assertTrue(ticket, ticket.contains("ID.6500001") && ticket.contains("20.00") && ticket.contains("30.00") && ticket.contains("50.00"));

		// A fresh counter still reprints the last ticket, with the same screen and bill number.
		cashier = open(CashProcess.class);
		shadowOf(cashier).clickMenuItem(R.id.action_reprint);
		Intent again = next(cashier);
		assertEquals(PrintFillCash_H5501.class.getName(), again.getComponent().getClassName());
		assertEquals(print.getStringExtra("sBillNo"), again.getStringExtra("sBillNo"));
	}

	@Test
	public void reprintsTheTicketOfThisSession() throws Exception {
		device("CASHIER-REPRINT", "PRN03");
		card("6500002", false, "20.00", "2024-01-01", "2099-12-31");
		CashProcess cashier = open(CashProcess.class);
		scan(cashier, "6500002");
		cashier.findViewById(R.id.cspButCashFill).performClick();
		amount("30");
		Intent print = next(cashier);
		shadowOf(cashier).clickMenuItem(R.id.action_reprint);
		Intent again = next(cashier);
		// Reprint in the same session reuses the bill number just printed.
		assertEquals(print.getStringExtra("sBillNo"), again.getStringExtra("sBillNo"));
	}

	@Test
	public void printerSettingChoosesTheDevicesPrinter() throws Exception {
		device("CASHIER-SET", "PRN01");
		CashProcess cashier = open(CashProcess.class);
		shadowOf(cashier).clickMenuItem(R.id.action_print_setting);
		Intent intent = next(cashier);
		// The printer setting is opened with the device's current printer, which the spinner
		// preselects.
		assertEquals("PRN01", intent.getStringExtra("sPrinterID"));
		PrinterSelect select = open(intent, PrinterSelect.class);
		Spinner printers = (Spinner) select.findViewById(R.id.ptlSpnPrinter);
		assertEquals("PRN01", printers.getSelectedItem());
		// Index 1 is PRN02, as the saved default_printer row shows.
		printers.setSelection(1);
		ShadowLooper.idleMainLooper();
		select.findViewById(R.id.ptlButSave).performClick();
		assertEquals("PRN02", Db.value("SELECT PrinterID FROM default_printer WHERE DeviceID='CASHIER-SET' AND DocType='CashProcess'"));
		assertEquals(CashProcess.class.getName(), next(select).getComponent().getClassName());
	}

	/** Stands in for the media store without a row for the picked video. */
	public static class NoVideoRow extends SetupTest.PickedImage {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has the DATA column but no rows, so no file path is found for the picked
			// video.
			return new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
		}
	}

	/** The customer display's video setting, after the gallery picker returned a video; whether it then showed the message. */
	static boolean uploadVideo(Class<? extends SetupTest.PickedImage> mediaStore, String path, String message) throws Exception {
		// The path is set before the providers are registered; the picked Uri is served under
		// "media.picked" and the media store query under "media".
		SetupTest.PickedImage.path = path;
		Robolectric.setupContentProvider(SetupTest.PickedImage.class, "media.picked");
		Robolectric.setupContentProvider(mediaStore, "media");
		CashCdsSetting cds = open(new Intent(context(), CashCdsSetting.class).putExtra("sSourceID", "S1"), CashCdsSetting.class);
		cds.findViewById(R.id.pcsImgUpload).performClick();
		// Toasts are reset right before the result is delivered, so the wait below counts only
		// toasts that follow it.
		ShadowToast.reset();
		shadowOf(cds).receiveResult(shadowOf(cds).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.picked/1")));
		// Polls up to about 5 seconds for the first toast, then reports whether the given message
		// was among those shown.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.showedToast(message);
	}

	@Test
	public void aPickedVideoWithoutMediaStoreRowIsRefusedWithAMessage() throws Exception {
		assertTrue(uploadVideo(NoVideoRow.class, "video:42", "Please check path on SD Card"));
	}

	@Test
	public void aPickedVideoWithoutExtensionIsRefusedWithAMessage() throws Exception {
		// A four-byte file named "clip" with no extension, picked as the video.
		File clip = new File(Files.createTempDirectory("picked").toFile(), "clip");
		Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
		assertTrue(uploadVideo(SetupTest.PickedImage.class, clip.getPath(), "Unknow Status!"));
	}
}
