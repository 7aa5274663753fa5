/*
 * Drives the POS sale screen under Robolectric. Before each test, shop signs in as admin and makes
 * TRADER and DEVICE this device's trader and id. It also seeds two product types, three products,
 * three printers and the POS default printer, and empties the device's cart and scanned-card
 * tables. Cards reach cash_card_temp through key, through the ZXing app's result or through
 * ScannerActivity, and products reach sale_item_temp by tapping the grid. Saving a sale writes
 * bill_header, bill_detail and 'CCS' cash_trans rows, empties both temp tables and starts the
 * print screen of the device's POS printer. column and Db.value read the tables back, and
 * printOnNetwork catches what the network print screen sends.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import foodcourt.stub.Db;
import print.biz.command.sdk.BluetoothService;
import print.biz.command.sdk.DeviceListActivity;
import zkc5501.sdk.print.printer.BuiltInPrinter;

/** The POS sale: cards scanned three ways and chosen, the cart, paying (bill, card debits, print), reprint, the menu. */
public class SaleTest extends AppTest {
	/**
	 * TRADER is written as prfGroupName, which picks the POS's trader; the cart and scanned-card
	 * rows are keyed by DEVICE.
	 */
	static final String TRADER = "S07", DEVICE = "POS-SALE";

	@Before
	public void shop() throws Exception {
		signInAdmin();
		context().getSharedPreferences("FoodCourtServerPref", 0).edit().putString("prfGroupName", TRADER)
				.putString("prfDeviceID", DEVICE).commit();
		Db.update("MERGE INTO trader (TraderID, TraderName) KEY (TraderID) VALUES (?, 'Curry Stall')", TRADER);
		// Sort 0 and 1 order the types, so Curry is spinner position 0 and Snacks position 1.
		Db.update("MERGE INTO product_type (TraderID, Description, Sort) KEY (TraderID, Description) VALUES (?, 'Curry', 0),"
				+ " (?, 'Snacks', 1)", TRADER, TRADER);
		// The INSERT ... SELECT joins each product to its type by description to get the type's
		// RecordID; Spring rolls is the only Snacks product, and Green curry (40.00) is the first
		// product the grid shows.
		Db.update("MERGE INTO product (TraderID, ProductCode, ProductName, ProductUnitName, ProductTypeID, RetailPrice)"
				+ " KEY (TraderID, ProductCode) SELECT ?, v.c, v.n, 'Dish', t.RecordID, v.p FROM (VALUES ('S01', 'Green curry', 'Curry', 40.00),"
				+ " ('S02', 'Red curry', 'Curry', 45.00), ('S03', 'Spring rolls', 'Snacks', 25.00)) v(c, n, d, p)"
				+ " JOIN product_type t ON t.TraderID=? AND t.Description=v.d", TRADER, TRADER);
		Db.update("MERGE INTO printer (PrinterID, Status, PrinterType, PaperSize, PrintName, PrintAddress, MacAddress, Model)"
				+ " KEY (PrinterID) VALUES ('SALE-ET', 'A', '3', '80', 'Sale counter', '127.0.0.1', '', ''),"
				+ " ('SALE-BT', 'A', '4', '58', 'Sale portable', '', '00:11:22:33:44:77', ''),"
				+ " ('SALE-H5', 'A', '5', '58', 'Sale terminal', '', '', 'H5501')");
		// Every test prints on SALE-ET unless it calls printOn again.
		printOn("SALE-ET");
		// Cart and scanned cards are kept per device, so emptying them keeps one test's leftovers
		// out of the next.
		Db.update("DELETE FROM sale_item_temp WHERE DeviceID=?", DEVICE);
		Db.update("DELETE FROM cash_card_temp WHERE DeviceID=?", DEVICE);
		// ShadowMediaPlayer needs media info for each data source before a player can be prepared,
		// so the three raw sounds are registered by their android.resource URI.
		for (int sound : new int[] {R.raw.barcode, R.raw.pen_lid_drop, R.raw.beep_alarm})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo());
	}

	static void printOn(String printer) throws Exception {
		// MERGE keyed on (DeviceID, DocType) replaces the device's POS printer rather than adding
		// a second one.
		Db.update("MERGE INTO default_printer KEY (DeviceID, DocType) VALUES (?, 'POS', ?, 'A')", DEVICE, printer);
	}

	static void card(String id, String balance, String expires) throws Exception {
		// Only the balance and the expiry vary; an expiry in the past, such as SALE-AX's
		// 2020-12-31, makes the scan fail with the expired-card toast.
		Db.update("MERGE INTO cash_card (CashID, Type, Description, Aging, Refundable, PayCash, ValueAdded, Balance, RegisterDate, ExpireDate)"
				+ " KEY (CashID) VALUES (?, 'C100', 'Cash card 100', 365, '1', 100, 0, ?, '2024-01-01', ?)", id, new BigDecimal(balance), expires);
	}

	/** The first column of a query's rows; the parameters default to this device. */
	static List<String> column(String sql, Object... params) throws Exception {
		List<String> values = new ArrayList<String>();
		// With no params the device id is bound, so a query with a single DeviceID=? needs no
		// argument; each row gives the first value its map yields.
		for (Map<String, String> row : Db.rows(sql, params.length == 0 ? new Object[] {DEVICE} : params)) values.add(row.values().iterator().next());
		return values;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A card number typed by the keyboard scanner, ended by Enter. */
	static void key(POS pos, String card) {
		EditText scan = (EditText) pos.findViewById(R.id.posEdtScan);
		scan.setText(card);
		// Enter on the scan field is what makes the POS look up the typed card.
		scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static void tapProduct(POS pos, int position) {
		((GridView) pos.findViewById(R.id.posGrdItem)).performItemClick(null, position, position);
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void cardsAreScannedThreeWaysAndTheCardsThatPayAreChosen() throws Exception {
		card("SALE-A1", "30.00", "2099-12-31");
		card("SALE-A2", "50.00", "2099-12-31");
		card("SALE-A3", "20.00", "2099-12-31");
		card("SALE-AX", "80.00", "2020-12-31");
		POS pos = open(POS.class);
		key(pos, "SALE-A1");
		// SALE-AX has expired, so only SALE-A1 stays in cash_card_temp.
		key(pos, "SALE-AX");
		assertEquals(pos.getString(R.string.expired_card), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("SALE-A1"), column("SELECT CashID FROM cash_card_temp WHERE DeviceID=? ORDER BY CashID"));

		// the ZXing app: installed, started for its result
		ComponentName zxing = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering the scanner activity with a launcher filter makes the ZXing app look
		// installed to the package manager.
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(zxing);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(zxing, launcher);
		pos.findViewById(R.id.posIbtCamScan).performClick();
		// The scan button starts a chooser through startActivity and nothing else that way; the
		// scan itself is started for a result, which is answered with SALE-A2.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(pos).getNextStartedActivity().getAction());
		assertNull(shadowOf(pos).getNextStartedActivity());
		shadowOf(pos).receiveResult(shadowOf(pos).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "SALE-A2"));

		// the in-app camera scanner, which opens a new POS with the code
		context().getSharedPreferences("FoodCourtScanner", 0).edit().putString("prfScanWith", "Camera").commit();
		// With prfScanWith set to Camera, the scan button opens ScannerActivity instead.
		pos = open(POS.class);
		pos.findViewById(R.id.posIbtCamScan).performClick();
		ScannerActivity scanner = open(next(pos), ScannerActivity.class);
		// handleResult with a QR result plays a camera read; the scanner then starts a new POS,
		// which shows all three cards.
		scanner.handleResult(new Result("SALE-A3", null, null, BarcodeFormat.QR_CODE));
		pos = open(next(scanner), POS.class);
		assertEquals(Arrays.asList("SALE-A1", "SALE-A2", "SALE-A3"), column("SELECT CashID FROM cash_card_temp WHERE DeviceID=? ORDER BY CashID"));
		assertEquals("3", text(pos, R.id.posTxtCardItem));
		// Three cards at 30.00 + 50.00 + 20.00 give the 100.0 balance.
		assertEquals("100.0", text(pos, R.id.posTxtBalanceAmount));

		// the second card is unticked: the others pay
		pos.findViewById(R.id.posTxtCardItem).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		ListView cards = (ListView) choose.findViewById(R.id.ctlLstItem);
		((CheckBox) cards.getAdapter().getView(1, null, cards).findViewById(R.id.ctlrCbxSelect)).setChecked(false);
		// Unticking row 1 (SALE-A2, 50.00) and saving drops that card from cash_card_temp, leaving
		// 30.00 + 20.00 = 50.0.
		choose.findViewById(R.id.ctlIbtSave).performClick();
		assertEquals(Arrays.asList("SALE-A1", "SALE-A3"), column("SELECT CashID FROM cash_card_temp WHERE DeviceID=? ORDER BY CashID"));
		assertEquals("50.0", text(pos, R.id.posTxtBalanceAmount));
	}

	@Test
	public void theScanSoundsAreReleasedOnceTheyHavePlayed() throws Exception {
		card("SALE-E1", "30.00", "2099-12-31");
		// players() is called before the POS opens; a known and an unknown card each play a sound,
		// and released then checks two players were let go.
		List<MediaPlayer> players = players();
		POS pos = open(POS.class);
		key(pos, "SALE-E1");
		key(pos, "SALE-NO-SUCH-CARD");
		released(players, 2);
	}

	@Test
	public void theCartTakesProductsOfACategoryTheirQuantitiesAndEmpties() throws Exception {
		POS pos = open(POS.class);
		Spinner category = (Spinner) pos.findViewById(R.id.posSpnProductType);
		// Position 1 is Snacks; idling lets the spinner's selection reload the grid, which then
		// holds only Spring rolls.
		category.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		GridView products = (GridView) pos.findViewById(R.id.posGrdItem);
		assertEquals(1, products.getAdapter().getCount());
		tapProduct(pos, 0);
		assertEquals("(Spring rolls = 1)", text(pos, R.id.posTxtToast));

		ListView cart = (ListView) pos.findViewById(R.id.posLstItem);
		// Tapping the cart row opens its edit dialog; two increases from 1 make 3, and 3 × 25.00 =
		// 75.0.
		cart.performItemClick(null, 0, 0);
		Dialog edit = ShadowDialog.getLatestDialog();
		edit.findViewById(R.id.pseImgIncrease).performClick();
		edit.findViewById(R.id.pseImgIncrease).performClick();
		edit.findViewById(R.id.pseIbtSave).performClick();
		assertEquals(Arrays.asList("3"), column("SELECT Qty FROM sale_item_temp WHERE DeviceID=?"));
		assertEquals("75.0", text(pos, R.id.posTxtTotalAmount));

		// Delete asks first; after yes, sale_item_temp is empty and the total is back to 0.0.
		pos.findViewById(R.id.posIbtDelete).performClick();
		yes();
		assertEquals(0, column("SELECT Qty FROM sale_item_temp WHERE DeviceID=?").size());
		assertEquals("0.0", text(pos, R.id.posTxtTotalAmount));
	}

	@Test
	public void aPaidSaleIsBilledDebitsItsCardsInTurnPrintsAndReprints() throws Exception {
		card("SALE-B1", "30.00", "2099-12-31");
		card("SALE-B2", "50.00", "2099-12-31");
		POS pos = open(POS.class);
		// Green curry costs 40.00 and SALE-B1 holds only 30.00, so saving stops with the
		// not-enough-money alert.
		tapProduct(pos, 0);
		key(pos, "SALE-B1");
		pos.findViewById(R.id.posIbtSave).performClick();
		assertEquals(pos.getString(R.string.error_not_enough_money),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		key(pos, "SALE-B2");
		pos.findViewById(R.id.posIbtSave).performClick();
		// With SALE-B2 added the cards hold 80.00, and the save button of the confirm dialog
		// writes the bill.
		ShadowDialog.getLatestDialog().findViewById(R.id.ctvImgSave).performClick();
		// The highest DocNo for this trader and device is the bill just made.
		String billNo = Db.value("SELECT MAX(DocNo) FROM bill_header WHERE TraderID=? AND DeviceID=?", TRADER, DEVICE);
		assertEquals("S01 1 40.00", Db.value("SELECT ProductCode || ' ' || Qty || ' ' || UnitPrice FROM bill_detail WHERE TraderID=? AND DocNo=?",
				TRADER, billNo));
		// Cards are debited in scan order: SALE-B1 gives all its 30.00 (30.00 before, 0.00 left),
		// and SALE-B2 the remaining 10.00 (50.00 before, 40.00 left).
		assertEquals(Arrays.asList("SALE-B1 30.00 30.00 0.00", "SALE-B2 10.00 50.00 40.00"), column("SELECT t.CashID || ' ' || t.SaleAmount"
				+ " || ' ' || t.BalanceAmount || ' ' || c.Balance FROM cash_trans t JOIN cash_card c ON c.CashID=t.CashID WHERE t.UpdateType='CCS'"
				+ " AND t.TraderID=? AND t.DocNo=? ORDER BY t.ItemNo", TRADER, billNo));
		// A saved sale empties both temp tables for the device.
		assertEquals(0, column("SELECT Qty FROM sale_item_temp WHERE DeviceID=?").size());
		assertEquals(0, column("SELECT CashID FROM cash_card_temp WHERE DeviceID=?").size());
		assertEquals("0.0", text(pos, R.id.posTxtTotalAmount));

		Intent print = next(pos);
		assertEquals(billNo, print.getStringExtra("sBillNo"));
		byte[] printed = printOnNetwork(print);
		// The print must be long and end with the five bytes named drawer, sent after the bill.
		assertTrue(printed.length > 1000);
		byte[] drawer = {0x1b, 0x70, 0x00, 0x50, 0x50};
		assertArrayEquals(drawer, Arrays.copyOfRange(printed, printed.length - drawer.length, printed.length));

		// Reprint from the menu starts a print of the same bill number.
		shadowOf(pos).clickMenuItem(R.id.action_reprint);
		assertEquals(billNo, next(pos).getStringExtra("sBillNo"));
	}

	@Test
	public void aSaleThatGetsNoBillNumberTellsAndKeepsItsCartAndCards() throws Exception {
		card("SALE-F1", "100.00", "2099-12-31");
		// prfDocNo holds the last bill number, which reprint uses when no new bill has been made.
		context().getSharedPreferences("FoodCourtPosApp", 0).edit().putString("prfDocNo", "S-LAST").commit();
		POS pos = open(POS.class);
		tapProduct(pos, 0);
		key(pos, "SALE-F1");
		// With the trader deleted, the sale gets no bill number, so saving shows the network error
		// and leaves the cart and the card in place.
		Db.update("DELETE FROM trader WHERE TraderID=?", TRADER);
		pos.findViewById(R.id.posIbtSave).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ctvImgSave).performClick();
		assertEquals(pos.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("1"), column("SELECT Qty FROM sale_item_temp WHERE DeviceID=?"));
		assertEquals(Arrays.asList("SALE-F1"), column("SELECT CashID FROM cash_card_temp WHERE DeviceID=?"));
		shadowOf(pos).clickMenuItem(R.id.action_reprint);
		assertEquals("S-LAST", next(pos).getStringExtra("sBillNo"));
	}

	@Test
	public void theBillScreenGoesBackToThePosWhenTheServerIsGone() throws Exception {
		serverDown();
		// The bill screen is opened directly with its extras; with the server down it shows the
		// error and goes back to the POS named in sCallFrom.
		PrintBill_ET print = open(new Intent(context(), PrintBill_ET.class).putExtra("sCallFrom", "POS").putExtra("sBillNo", "S0001")
				.putExtra("sDevice", "SALE-ET"), PrintBill_ET.class);
		assertEquals(context().getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		assertEquals("POS", MenuTest.screen(next(print)));
	}

	@Test
	public void theBillPrintsOnBluetoothAndOnTheBuiltInPrinter() throws Exception {
		card("SALE-D1", "100.00", "2099-12-31");
		// With SALE-BT as the POS printer, saving starts PrintBill_BT.
		printOn("SALE-BT");
		POS pos = open(POS.class);
		tapProduct(pos, 0);
		key(pos, "SALE-D1");
		pos.findViewById(R.id.posIbtSave).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ctvImgSave).performClick();
		Intent print = next(pos);
		String billNo = print.getStringExtra("sBillNo");
		// The adapter is turned on and written() is cleared, so the byte count covers this bill
		// only.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothService.clearWritten();
		PrintBill_BT bluetooth = open(print, PrintBill_BT.class);
		// PrintBill_BT asks for a device through an activity started for a result; answering with
		// SALE-BT's MAC lets it connect, and two seconds of looper time let it print.
		shadowOf(bluetooth).receiveResult(shadowOf(bluetooth).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:77"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(BluetoothService.written().length > 1000);
		assertEquals("POS", MenuTest.screen(next(bluetooth)));

		// Switching to SALE-H5 and reprinting sends the same bill to PrintBill_H5501; after
		// BuiltInPrinter.clear, its text must hold the bill number, the product and the paying
		// card after "-ID.".
		printOn("SALE-H5");
		BuiltInPrinter.clear();
		pos = open(POS.class);
		shadowOf(pos).clickMenuItem(R.id.action_reprint);
		open(next(pos), PrintBill_H5501.class);
		ShadowLooper.idleMainLooper();
		String printed = BuiltInPrinter.text();
		assertTrue(printed, printed.contains(billNo) && printed.contains("Green curry") && printed.contains("-ID.SALE-D1"));
	}

	@Test
	public void theMenuOpensSettingsAndHelpTheSoundSwitchesAndExitAsksFirst() throws Exception {
		POS pos = open(POS.class);
		shadowOf(pos).clickMenuItem(R.id.action_print_setting);
		Intent printer = next(pos);
		assertEquals("PrinterSelect", MenuTest.screen(printer));
		// sPrinterID is the device's POS printer, SALE-ET from shop.
		assertEquals("SALE-ET", printer.getStringExtra("sPrinterID"));
		shadowOf(pos).clickMenuItem(R.id.action_scanner_setting);
		Intent scanner = next(pos);
		assertEquals("ScannerSelect", MenuTest.screen(scanner));
		assertEquals("POS", scanner.getStringExtra("sCallFrom"));
		// Refresh is clicked only to check it runs without throwing.
		shadowOf(pos).clickMenuItem(R.id.action_refresh);
		shadowOf(pos).clickMenuItem(R.id.action_help);
		assertEquals("http://" + SERVER + "/FoodCourtCC/Help/POS.html", next(pos).getStringExtra("sUrl"));

		// Each long press flips prfSoundCheck: "1", then back to "0".
		pos.findViewById(R.id.posImgSoundSwitch).performLongClick();
		assertEquals("1", context().getSharedPreferences("FoodCourtPosApp", 0).getString("prfSoundCheck", null));
		pos.findViewById(R.id.posImgSoundSwitch).performLongClick();
		assertEquals("0", context().getSharedPreferences("FoodCourtPosApp", 0).getString("prfSoundCheck", null));

		// With a product in the cart, back asks before leaving; yes opens MainMenu, finishes the
		// POS and empties the cart.
		tapProduct(pos, 0);
		pos.onBackPressed();
		yes();
		assertEquals("MainMenu", MenuTest.screen(next(pos)));
		assertTrue(pos.isFinishing());
		assertEquals(0, column("SELECT Qty FROM sale_item_temp WHERE DeviceID=?").size());
	}

	/** What reaches the network printer (a listener on port 9100 of this machine) while PrintBill_ET prints. */
	static byte[] printOnNetwork(Intent print) throws Exception {
		ServerSocket listener = null;
		// Port 9100 on loopback may still be held by an earlier listener, so binding is retried
		// every 100 ms, up to 300 times (about 30 seconds), before the BindException is passed on.
		for (int i = 0; listener == null; i++) {
			try {
				listener = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"));
			} catch (java.net.BindException e) {
				if (i == 300) throw e;
				Thread.sleep(100);
			}
		}
		try {
			// Ten-second timeouts on accept and on reads make a screen that never connects, or
			// never closes, fail the test instead of hanging it.
			listener.setSoTimeout(10000);
			PrintBill_ET screen = open(print, PrintBill_ET.class);
			Socket printer = listener.accept();
			printer.setSoTimeout(10000);
			// Up to 500 rounds of a 10 ms sleep and a main-looper idle wait for the screen's
			// connected toast; the sleep gives its connect time to finish between idles.
			for (int i = 0; i < 500 && !ShadowToast.showedToast("Connect the WIFI-printer successful"); i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			// Two more seconds of looper time let the screen print and go back to the POS.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			assertEquals("POS", MenuTest.screen(next(screen)));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = printer.getInputStream();
			byte[] buf = new byte[8192];
			// read returns -1 once the screen closes its end, which ends the loop with every byte
			// it sent.
			for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
			printer.close();
			return bytes.toByteArray();
		} finally {
			// Closing the listener in finally frees port 9100 for the next print, even when an
			// assertion fails.
			listener.close();
		}
	}
}
