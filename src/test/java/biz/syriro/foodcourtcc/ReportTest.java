/*
 * Drives the cashier's report screens under Robolectric: card moves per trader, refill and refund
 * sums per device, sales per trader with their GP, closing a round, and the list of closed rounds
 * with its reprint. Each test signs in through signInOn with a device id no other test uses,
 * writes its cash_trans, bill and close_round rows straight into Db, opens the screen and checks
 * list counts and total texts. Screens that start another are followed with next and open. Print
 * screens are run through print, which answers their printer lookup and returns the bytes
 * BluetoothService received. bluetoothOn runs before every test, so each print screen finds the
 * adapter enabled.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import foodcourt.stub.Db;
import print.biz.command.sdk.BluetoothService;
import print.biz.command.sdk.GetMacAddress;

/** Reports of the card moves, sales and refills, and the close of a cashier's round; each test on a device of its own. */
public class ReportTest extends AppTest {

	/**
	 * Read once, when the class loads; trans dates every card move with it, and most bills use it
	 * too, so screens that show today's moves pick these rows up.
	 */
	static final String TODAY = Utils.getCurrentDate();

	@Before
	public void bluetoothOn() {
		// With the shadow adapter turned on before every test, the Bluetooth print screens go on
		// to their printer lookup.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Signs the cashier in on a device of the test's own, whose reports print on a Bluetooth printer; a trader of the tests' own. */
	static void signInOn(String device) throws Exception {
		// The cash_trans rows written by trans all carry UserID 'cashier', which matches this
		// sign-in.
		signIn("cashier", "U", "U001");
		// The same device id keys the default_printer row below and is passed to trans, so each
		// screen finds its own moves and its own printer.
		context().getSharedPreferences("FoodCourtServerPref", 0).edit().putString("prfDeviceID", device).commit();
		// MERGE keyed on PrinterID lets every test write this printer row again without a
		// duplicate-key failure.
		Db.update("MERGE INTO printer KEY (PrinterID) VALUES ('RPT-BT', 'A', '4', '58', 'Report printer', '', '', 'AA:BB:CC:DD:EE:01',"
				+ " 'SN-RPT', 'Generic', 'BT58', '')");
		// Binds the test's device to RPT-BT for 'REPORT' documents; that printer id comes back as
		// sDevice in the POS report's print intent.
		Db.update("INSERT INTO default_printer VALUES (?, 'REPORT', 'RPT-BT', 'A')", device);
		// The GP of 10.00 is what splits the sales in posReport: 200.00 of sales gives 20.00 and
		// leaves 180.00.
		Db.update("MERGE INTO trader (TraderID, TraderName, GP) KEY (TraderID) VALUES ('RPT9', 'Report Shop', 10.00)");
	}

	/** A card move as a refill, refund or sale writes it (refunds: the amount in both SaleAmount and BalanceAmount). */
	static void trans(String transNo, String type, String docNo, String card, String amount, String before, String device,
			String time, String closeRoundNo) throws Exception {
		// Eleven placeholders take the arguments in order; PayCash gets the amount only for 'CCF'
		// rows and "0" otherwise, so RPT-T1 (CCF, 100.00) stores PayCash 100.00 while the 85.00
		// sale stores 0.
		Db.update("INSERT INTO cash_trans (TransNo, ItemNo, TraderID, UpdateType, DocNo, CashID, SaleAmount, BalanceAmount, PayCash,"
				+ " UserID, DeviceID, Date, Time, CloseRoundNo) VALUES (?, 1, 'RPT9', ?, ?, ?, ?, ?, ?, 'cashier', ?, ?, ?, ?)", transNo,
				type, docNo, card, amount, before, "CCF".equals(type) ? amount : "0", device, TODAY, time, closeRoundNo);
	}

	static void billLine(String trader, String docNo, String date, int item, String product, int qty, String price) throws Exception {
		// The header is written only with item 1, so a bill's lines must be added starting at 1,
		// and the header takes the date of that first call.
		if (item == 1) Db.update("INSERT INTO bill_header VALUES (?, ?, 'CPS', 'RPT', 'cashier', ?, '12:00:00')", trader, docNo, date);
		Db.update("INSERT INTO bill_detail VALUES (?, ?, ?, ?, ?, ?, ?)", trader, docNo, item, "P00" + item, product, qty, price);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the adapter's rows, not the children the list has laid out, so rows off screen count
	 * too.
	 */
	static int rows(Activity screen, int listId) {
		return ((ListView) screen.findViewById(listId)).getAdapter().getCount();
	}

	/** Draws every row of a list again, as scrolling does. */
	static void redraw(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		// Calling getView on every position runs the adapter's row binding for each row, including
		// rows a list would only bind when scrolled to them.
		for (int i = 0; i < list.getAdapter().getCount(); i++) list.getAdapter().getView(i, null, list);
	}

	/** A Bluetooth print screen finds its printer through GetMacAddress, connects and prints; the bytes the printer got. */
	static byte[] print(Activity screen) {
		// written() keeps everything sent since it was last cleared, so the length taken here
		// marks where this print's bytes begin.
		int before = BluetoothService.written().length;
		// The print screen starts GetMacAddress for a result; building that activity from the same
		// intent and handing its result code and intent back to the screen plays the printer
		// lookup through.
		ShadowActivity.IntentForResult find = shadowOf(screen).getNextStartedActivityForResult();
		GetMacAddress mac = Robolectric.buildActivity(GetMacAddress.class, find.intent).setup().get();
		shadowOf(screen).receiveResult(find.intent, shadowOf(mac).getResultCode(), shadowOf(mac).getResultIntent());
		// Two seconds of main-looper time let the screen's posted connect and print steps run
		// before the bytes are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		byte[] all = BluetoothService.written();
		return Arrays.copyOfRange(all, before, all.length);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button's handler posted, such as the next
		// dialog or a toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void traderTransShowsTheCardMovesWithTheirTotalAndOpensASaleBill() throws Exception {
		signInOn("RPT-DEV1");
		// Three moves: a 100.00 refill and an 85.00 sale on RPT-CARD1, then a 50.00 refill on
		// RPT-CARD2.
		trans("RPT-T1", "CCF", "", "RPT-CARD1", "100.00", "0.00", "RPT-DEV1", "08:00:00", "");
		trans("RPT-T2", "CCS", "RPT-BILL1", "RPT-CARD1", "85.00", "100.00", "RPT-DEV1", "08:05:00", "");
		trans("RPT-T3", "CCF", "", "RPT-CARD2", "50.00", "0.00", "RPT-DEV1", "08:10:00", "");
		billLine("RPT9", "RPT-BILL1", TODAY, 1, "Fried rice", 1, "45.00");
		billLine("RPT9", "RPT-BILL1", TODAY, 2, "Iced tea", 2, "20.00");

		TraderTrans screen = open(TraderTrans.class);
		assertEquals(3, rows(screen, R.id.tdtLstView));
		assertEquals("50.00", text(screen, R.id.tdtTxtGrandTotal));
		((EditText) screen.findViewById(R.id.tdtEdtCardID)).setText("RPT-CARD1");
		// Searching by card keeps RPT-CARD1's two moves; the total of 15.00 is its 100.00 refill
		// less its 85.00 sale.
		screen.findViewById(R.id.tdtIbtSearch).performClick();
		redraw(screen, R.id.tdtLstView);
		assertEquals(2, rows(screen, R.id.tdtLstView));
		assertEquals("15.00", text(screen, R.id.tdtTxtGrandTotal));

		((ListView) screen.findViewById(R.id.tdtLstView)).performItemClick(null, 1, 1);
		Intent bill = next(screen);
		assertEquals("RPT-BILL1", bill.getStringExtra("sDocNo"));
		SaleTrans sale = open(bill, SaleTrans.class);
		redraw(sale, R.id.sltListView);
		// The bill's two lines, 1 × 45.00 and 2 × 20.00, add up to the 85.00 the card paid.
		assertEquals("RPT9 Report Shop", text(sale, R.id.sltTxtTraderName));
		assertEquals(2, rows(sale, R.id.sltListView));
		assertEquals("85.00", text(sale, R.id.sltTxtTotalAmount));
	}

	@Test
	public void cashTransSumsTheRefillsAndRefunds() throws Exception {
		signInOn("RPT-DEV2");
		trans("RPT-C1", "CCF", "CBS-RPT-C1", "RPT-CARD3", "120.00", "0.00", "RPT-DEV2", "09:00:00", "");
		trans("RPT-C2", "CRF", "", "RPT-CARD3", "30.00", "30.00", "RPT-DEV2", "09:30:00", "");

		CashTrans screen = open(CashTrans.class);
		((EditText) screen.findViewById(R.id.cstEdtDeviceID)).setText("RPT-DEV2");
		screen.findViewById(R.id.cstIbtSearch).performClick();
		// Both moves are on RPT-DEV2: 120.00 refilled less 30.00 refunded gives the 90.00 balance.
		assertEquals(2, rows(screen, R.id.cstLstView));
		assertEquals("120.00", text(screen, R.id.cstTxtSumRefill));
		assertEquals("30.00", text(screen, R.id.cstTxtSumRefund));
		assertEquals("90.00", text(screen, R.id.cstTxtSumBalanceAmount));

		// After serverGone the same search empties the list and shows the network error instead of
		// keeping the old rows.
		serverGone(screen);
		screen.findViewById(R.id.cstIbtSearch).performClick();
		assertEquals(0, rows(screen, R.id.cstLstView));
		assertEquals(screen.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void posReportTotalsTheSalesByTraderAndPrintsThem() throws Exception {
		signInOn("RPT-DEV3");
		// The bill is dated in February 2001, inside the start and end dates stored for the report
		// screen, so it counts even though it is not today's.
		billLine("RPT9", "RPT-BILL2", "2001-02-03", 1, "Soup", 2, "60.00");
		billLine("RPT9", "RPT-BILL2", "2001-02-03", 2, "Cake", 1, "80.00");
		context().getSharedPreferences("FoodCourtPosReport", 0).edit().putString("spfStartDate", "2001-02-01")
				.putString("spfEndDate", "2001-02-28").commit();

		PosReport screen = open(PosReport.class);
		assertEquals(1, rows(screen, R.id.psrLstView));
		// 2 × 60.00 + 1 × 80.00 = 200.00 of sales; at the trader's GP of 10.00 that is 20.00, with
		// 180.00 left.
		assertEquals("200.00", text(screen, R.id.psrTxtTotalSaleAmount));
		assertEquals("20.00", text(screen, R.id.psrTxtTotalAmount));
		assertEquals("180.00", text(screen, R.id.psrTxtTotalGpAmount));

		screen.findViewById(R.id.psrIbtPrint).performClick();
		Intent printing = next(screen);
		// RPT-BT is the 'REPORT' printer that signInOn bound to this device.
		assertEquals("RPT-BT", printing.getStringExtra("sDevice"));
		PrintPosReport_BT printer = open(printing, PrintPosReport_BT.class);
		assertTrue(print(printer).length > 0);
		// Once printed, the print screen goes back to PosReport.
		assertEquals("PosReport", MenuTest.screen(next(printer)));
	}

	@Test
	public void posReportOpensEmptyAndTellsWhenTheServerIsDown() throws Exception {
		signIn("cashier", "U", "U001");
		// The server is down before the screen opens, so its first load fails: an empty list and
		// the network toast.
		serverDown();
		PosReport screen = open(PosReport.class);
		assertEquals(0, rows(screen, R.id.psrLstView));
		assertEquals(screen.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closingARoundSavesItPrintsItsSlipAndLogsTheUserOut() throws Exception {
		signInOn("RPT-DEV4");
		trans("RPT-P1", "CCF", "CBS-RPT-P1", "RPT-CARD4", "120.00", "0.00", "RPT-DEV4", "10:00:00", "");
		trans("RPT-P2", "CRF", "", "RPT-CARD4", "30.00", "30.00", "RPT-DEV4", "10:30:00", "");

		CashProcess cashier = open(CashProcess.class);
		// The close-round menu item opens CloseJobProcess, which lists the device's two open
		// moves: 120.00 less 30.00 = 90.00.
		shadowOf(cashier).clickMenuItem(R.id.action_close_round);
		CloseJobProcess screen = open(next(cashier), CloseJobProcess.class);
		assertEquals(2, rows(screen, R.id.cjpLstView));
		assertEquals("90.00", text(screen, R.id.cjpTxtSumBalanceAmount));

		// no round number: nothing is closed, and the cashier is told
		String server = ReflectionHelpers.getField(screen, "DefaultBaseUrl");
		serverGone(screen);
		screen.findViewById(R.id.cjpIbtCloseJob).performClick();
		confirm();
		assertEquals(screen.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		ReflectionHelpers.setField(screen, "DefaultBaseUrl", server);

		screen.findViewById(R.id.cjpIbtCloseJob).performClick();
		confirm();
		// The first confirm saves the round but leaves the screen open, because another dialog
		// follows.
		assertFalse(screen.isFinishing());
		// The round number written into the device's moves starts with "CRN", and the close_round
		// row for that number holds 120.00 refilled, 30.00 refunded and the cashier.
		String round = Db.value("SELECT CloseRoundNo FROM cash_trans WHERE TransNo='RPT-P2'");
		assertTrue(round.startsWith("CRN"));
		assertEquals("120.00 30.00 cashier", Db.value("SELECT RefillAmount || ' ' || RefundAmount || ' ' || UserID FROM close_round"
				+ " WHERE CloseRoundNo=? AND DeviceID='RPT-DEV4'", round));
		// Confirming the next dialog signs the cashier out, emptying prfUserName, and starts the
		// slip print with the round number.
		confirm();
		assertEquals("", context().getSharedPreferences("FoodCourtUserInfo", 0).getString("prfUserName", null));
		Intent printing = next(screen);
		assertEquals(round, printing.getStringExtra("sCloseRoundNo"));
		PrintCloseRound_BT printer = open(printing, PrintCloseRound_BT.class);
		assertTrue(print(printer).length > 0);
		// After the slip the app goes to Login, since the cashier is signed out.
		assertEquals("Login", MenuTest.screen(next(printer)));
	}

	@Test
	public void aClosedRoundShowsForItsDateListsItsMovesAndPrintsAgain() throws Exception {
		signInOn("RPT-DEV5");
		// The close_round row is written by hand with today's date, and both moves carry its
		// number RPT-CRN5, so they belong to a closed round rather than an open one.
		Db.update("INSERT INTO close_round VALUES ('RPT-CRN5', 'RPT-DEV5', 'cashier', ?, '18:00:00', 120.00, 0, 30.00)", TODAY);
		trans("RPT-R1", "CCF", "CBS-RPT-R1", "RPT-CARD5", "120.00", "0.00", "RPT-DEV5", "11:00:00", "RPT-CRN5");
		trans("RPT-R2", "CRF", "", "RPT-CARD5", "30.00", "30.00", "RPT-DEV5", "11:30:00", "RPT-CRN5");

		CloseJobMain rounds = open(CloseJobMain.class);
		assertEquals(1, rows(rounds, R.id.cjmLstView));
		// The round's total of 90.00 is the 120.00 refill less the 30.00 refund.
		assertEquals("90.00", text(rounds, R.id.cjmTxtTotalAmount));
		((ListView) rounds.findViewById(R.id.cjmLstView)).performItemClick(null, 0, 0);
		CloseJobDetail detail = open(next(rounds), CloseJobDetail.class);
		assertEquals(2, rows(detail, R.id.cjdLstView));
		assertEquals("90.00", text(detail, R.id.cjdTxtSumBalanceAmount));

		detail.findViewById(R.id.cjdIbtPrint).performClick();
		PrintCloseRound_BT printer = open(next(detail), PrintCloseRound_BT.class);
		assertTrue(print(printer).length > 0);
		// After reprinting, the print screen goes back to the detail with the same round number.
		assertEquals("RPT-CRN5", next(printer).getStringExtra("sCloseRoundNo"));

		// Choosing a printer and saving returns to CloseJobDetail, which still lists the round's
		// two moves, so the round number survives that trip.
		shadowOf(detail).clickMenuItem(R.id.action_print_setting);
		PrinterSelect choose = open(next(detail), PrinterSelect.class);
		choose.findViewById(R.id.ptlButSave).performClick();
		detail = open(next(choose), CloseJobDetail.class);
		assertEquals(2, rows(detail, R.id.cjdLstView));
	}

	@Test
	public void theClosedRoundsOpenEmptyAndTellWhenTheServerIsDown() throws Exception {
		signIn("cashier", "U", "U001");
		// The server is down before the list opens: no rounds and the network toast.
		serverDown();
		CloseJobMain rounds = open(CloseJobMain.class);
		assertEquals(0, rows(rounds, R.id.cjmLstView));
		assertEquals(rounds.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
	}
}
