/*
 * Exercises the printer list and editor, the refill-ticket format screen and the five Bluetooth
 * print screens against the Db tables and the server. Saved rows are read back through Db, with
 * several columns joined by "|" so one assertion shows every field. The Bluetooth tests share
 * bluetoothPrints, openPrint and pick. openPrint sets the adapter state and clears earlier output
 * before opening a screen, and pick answers the device picker and runs the main looper. Each
 * Bluetooth test loops over the screens and passes the class's short name as the assertion
 * message, so a failure names the screen.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import foodcourt.stub.Db;
import print.biz.command.sdk.BluetoothService;
import print.biz.command.sdk.DeviceListActivity;

/** The shop's printers and the refill-ticket layout, from the Setting menu. */
public class PrinterTest extends AppTest {

	@Test
	public void printersAreListedAndEdited() throws Exception {
		signInAdmin();
		Db.update("INSERT INTO printer VALUES ('PRN91', 'A', '3', '80', 'Kitchen printer', '', '127.0.0.2', '', 'SN-NET-0091', 'Generic',"
				+ " 'POS80', 'Kitchen')");
		Printer list = open(Printer.class);
		// The test takes the list to be sorted by PrinterID, so PRN91's index is the count of
		// lower IDs. With only PRN01 and PRN02 present that is row 2, and the caption check below
		// confirms it.
		int row = Integer.parseInt(Db.value("SELECT COUNT(*) FROM printer WHERE PrinterID<'PRN91'"));
		GridView grid = (GridView) list.findViewById(R.id.ptlGrdView);
		TextView name = (TextView) grid.getAdapter().getView(row, null, grid).findViewById(R.id.ptlrTxtDescription);
		// The caption starts with the ID, so its first five characters are compared with PRN91.
		assertEquals("PRN91", name.getText().toString().substring(0, 5));

		PrinterEdit edit = open(tapRow(list, R.id.ptlGrdView, row), PrinterEdit.class);
		// Running the main looper lets the work the editor posts on opening finish before its
		// fields are read.
		ShadowLooper.idleMainLooper();
		assertEquals("127.0.0.2", ((EditText) edit.findViewById(R.id.prteEdtIP)).getText().toString());
		// the serial number lookup asks the licence server, which knows none
		edit.findViewById(R.id.prteIbtFirmWare).performClick();
		Dialog serial = ShadowDialog.getLatestDialog();
		((EditText) serial.findViewById(R.id.dsnEdtSerialNo)).setText("SN-NET-0091");
		serial.findViewById(R.id.dsnIbtSave).performClick();
		assertEquals("Invalid Serial no.", ShadowToast.getTextOfLatestToast());
		serial.findViewById(R.id.dsnIbtRevert).performClick();

		((EditText) edit.findViewById(R.id.prteEdtPrinterName)).setText("Bar printer");
		((EditText) edit.findViewById(R.id.prteEdtIP)).setText("127.0.0.3");
		((Spinner) edit.findViewById(R.id.prteSpnPaperSize)).setSelection(0);
		edit.findViewById(R.id.prteTobStatus).performClick();
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.prteIbtSave).performClick();
		Map<String, String> p = Db.row("SELECT * FROM printer WHERE PrinterID='PRN91'");
		// The joined columns cover the edited fields and the untouched ones: the type and serial
		// number must keep their inserted values.
		assertEquals("Bar printer|127.0.0.3|58|I|3|SN-NET-0091", p.get("PrintName") + "|" + p.get("PrintAddress") + "|" + p.get("PaperSize")
				+ "|" + p.get("Status") + "|" + p.get("PrinterType") + "|" + p.get("SerialNo"));
		assertEquals("Printer", MenuTest.screen(next(edit)));
	}

	@Test
	public void printerScreensTellWhenTheServerIsGone() throws Exception {
		signInAdmin();
		serverDown();
		Printer list = open(Printer.class);
		assertEquals(0, ((GridView) list.findViewById(R.id.ptlGrdView)).getAdapter().getCount());
		assertEquals(context().getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());

		// Opened directly with a printer's extras, because the list shows no rows while the server
		// is down.
		PrinterEdit edit = open(new Intent(context(), PrinterEdit.class).putExtra("sStatus", "A").putExtra("sPrinterID", "PRN01")
				.putExtra("sPrinterType", "1").putExtra("sPaperSize", "80"), PrinterEdit.class);
		assertEquals(context().getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		// A save that cannot reach the server toasts can_not_save and stays on the screen.
		edit.findViewById(R.id.prteIbtSave).performClick();
		assertEquals(context().getString(R.string.can_not_save), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void refillTicketFormatIsLoadedChangedAndSavedWithItsLogo() throws Exception {
		signInAdmin();
		DocRefillFormat format = open(DocRefillFormat.class);
		// These are the loaded defaults, changed below only in the number text and the logo flag.
		assertEquals("REFILL TICKET", ((EditText) format.findViewById(R.id.rflfEdtCouponText)).getText().toString());
		assertEquals("Food Court", ((EditText) format.findViewById(R.id.rflfEdtOwnerName)).getText().toString());
		((EditText) format.findViewById(R.id.rflfEdtCouponNo)).setText("Ticket no.");
		// Ticking logo print is saved as LogoPrint 1.
		format.findViewById(R.id.rflfCbxLogoPrint).performClick();

		// the logo picked in the gallery
		File logo = File.createTempFile("logo", ".bmp");
		logo.deleteOnExit();
		// An 8 by 4 RGB image written as BMP gives a real file whose bytes can be compared with
		// the server's copy.
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "bmp", logo);
		Uri picked = Uri.parse("content://gallery.test/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DATA));
		cursor.setResults(new Object[][] {{logo.getPath()}});
		// The content resolver answers the picked Uri with a cursor whose DATA column holds the
		// file's path, so the screen resolves the gallery pick to that file.
		shadowOf(format.getContentResolver()).setCursor(picked, cursor);
		format.findViewById(R.id.rflfImvLogo).performClick();
		// Returns RESULT_OK with the Uri to the gallery request the logo click started, as the
		// gallery would.
		shadowOf(format).receiveResult(shadowOf(format).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));

		format.findViewById(R.id.rflfIbtSave).performClick();
		Map<String, String> saved = Db.row("SELECT * FROM doc_format WHERE TraderID='0001' AND DocType='REFILL'");
		assertEquals("Ticket no.|1|REFILL TICKET", saved.get("ReceiptNoText") + "|" + saved.get("LogoPrint") + "|" + saved.get("ReceiptText"));
		// The server's refill logo for FCC01 must equal the picked file byte for byte.
		try (InputStream in = new URL("http://" + SERVER + "/FoodCourtCC/Data/FCC01/Images/Logo/Refill_Logo.bmp").openStream()) {
			assertArrayEquals(Files.readAllBytes(logo.toPath()), in.readAllBytes());
		}
		// A successful save goes back to SettingMenu.
		assertEquals("SettingMenu", MenuTest.screen(next(format)));
	}

	@Test
	public void aPickedLogoThatDoesNotDecodeLeavesTheLogoAsItWas() throws Exception {
		signInAdmin();
		DocRefillFormat format = open(DocRefillFormat.class);
		ImageView logo = (ImageView) format.findViewById(R.id.rflfImvLogo);
		Drawable shown = logo.getDrawable();
		Uri picked = Uri.parse("content://gallery.test/images/8");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DATA));
		// The path names no existing file, so nothing can be decoded from it.
		cursor.setResults(new Object[][] {{"/sdcard/DCIM/missing.bmp"}});
		shadowOf(format.getContentResolver()).setCursor(picked, cursor);
		logo.performClick();
		shadowOf(format).receiveResult(shadowOf(format).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		// assertSame proves the view still holds the very Drawable it had, not a replacement.
		assertSame(shown, logo.getDrawable());
	}

	@Test
	public void refillTicketFormatTellsWhenTheServerIsGone() throws Exception {
		signInAdmin();
		DocRefillFormat loaded = open(DocRefillFormat.class);
		// The screen has already loaded before serverGone, so only its save meets the missing
		// server. serverDown below covers the load.
		serverGone(loaded);
		loaded.findViewById(R.id.rflfIbtSave).performClick();
		assertEquals(context().getString(R.string.can_not_save), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(loaded).getNextStartedActivity());
		serverDown();
		DocRefillFormat format = open(DocRefillFormat.class);
		assertEquals(context().getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		// When the format cannot load, the screen goes back to SettingMenu by itself.
		assertEquals("SettingMenu", MenuTest.screen(next(format)));
	}

	/** The five Bluetooth print screens with the extras their callers give, printing on PRN02, the Bluetooth printer. */
	static List<Intent> bluetoothPrints() {
		// The close round intent comes from closeRoundPrint, so the server test can use it on its
		// own.
		return Arrays.asList(
				new Intent(context(), PrintBill_BT.class).putExtra("sCallFrom", "POS").putExtra("sBillNo", "BT-1").putExtra("sDevice", "PRN02"),
				new Intent(context(), PrintFillCash_BT.class).putExtra("sCallFrom", "CashProcess").putExtra("sBillNo", "BT-2").putExtra("sDevice", "PRN02"),
				new Intent(context(), PrintRefund_BT.class).putExtra("sCallFrom", "CashProcess").putExtra("sBillNo", "BT-3").putExtra("sDevice", "PRN02"),
				closeRoundPrint(),
				new Intent(context(), PrintPosReport_BT.class).putExtra("sCallFrom", "PosReport").putExtra("sStartDate", "2024-01-01")
						.putExtra("sEndDate", "2024-01-31").putExtra("sDevice", "PRN02"));
	}

	/**
	 * Unlike the other screens, this one takes its printer as sPrinterID and also gets sDeviceID
	 * and sUsrOpr.
	 */
	static Intent closeRoundPrint() {
		return new Intent(context(), PrintCloseRound_BT.class).putExtra("sCallFrom", "CloseJobDetail").putExtra("sCloseRoundNo", "BT-4")
				.putExtra("sDeviceID", "DEVICE01").putExtra("sPrinterID", "PRN02").putExtra("sUsrOpr", "admin");
	}

	/**
	 * The adapter state must be set before opening, because it decides whether the screen first
	 * asks to switch Bluetooth on. Clearing the written bytes and the application's started
	 * activities keeps an earlier screen's output from counting.
	 */
	static Activity openPrint(Intent print, boolean bluetoothOn) throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		BluetoothService.clearWritten();
		shadowOf((Application) context()).clearNextStartedActivities();
		return open(print, Class.forName(print.getComponent().getClassName()).asSubclass(Activity.class));
	}

	/** The printer picked in the screen's device picker; the stand-in connects at once. */
	static void pick(Activity screen, ShadowActivity.IntentForResult picker) {
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
		// Idling the looper runs the connection work the picked address sets off before the caller
		// goes on.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bluetoothPrintsAskToSwitchBluetoothOnThenPrint() throws Exception {
		signInAdmin();
		for (Intent print : bluetoothPrints()) {
			Activity screen = openPrint(print, false);
			ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
			// With Bluetooth off the screen starts two activities for result, the enable request
			// and then the device picker, read here in that order.
			ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(print.getComponent().getShortClassName(), BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			// The adapter is switched on before the enable result is delivered, as it would be
			// once the user agrees.
			shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);
			pick(screen, picker);
			// Two seconds of looper time let the print that follows the connection run, after
			// which some bytes must have been written.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertTrue(print.getComponent().getShortClassName(), BluetoothService.written().length > 0);
		}
	}

	@Test
	public void bluetoothPrintsWaitForTheConnectionWithoutOpeningTheDevicePickerTwice() throws Exception {
		signInAdmin();
		for (Intent print : bluetoothPrints()) {
			Activity screen = openPrint(print, true);
			ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
			// With Bluetooth on, only the picker is started; two seconds later there is still no
			// second picker request while the connection is pending.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertNull(print.getComponent().getShortClassName(), shadowOf(screen).getNextStartedActivityForResult());
			pick(screen, picker);
			// a device-name message after the connection leaves the printer ready
			((Handler) ReflectionHelpers.getField(screen, "mHandler")).obtainMessage(4).sendToTarget();
			ShadowLooper.idleMainLooper();
			// With the printer ready, the print button is what writes the bytes.
			screen.findViewById(R.id.ptdButPrint).performClick();
			assertTrue(print.getComponent().getShortClassName(), BluetoothService.written().length > 0);
		}
	}

	@Test
	public void bluetoothPrintsLeaveNoConnectionBehind() throws Exception {
		signInAdmin();
		for (Intent print : bluetoothPrints()) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(print.getComponent().getClassName()).asSubclass(Activity.class), print).setup();
			Activity screen = controller.get();
			pick(screen, shadowOf(screen).getNextStartedActivityForResult());
			controller.pause().stop().destroy();
			// mService is read by reflection, and once the screen is destroyed its state must be
			// STATE_NONE.
			BluetoothService service = ReflectionHelpers.getField(screen, "mService");
			assertEquals(print.getComponent().getShortClassName(), BluetoothService.STATE_NONE, service.getState());
		}
	}

	@Test
	public void bluetoothPrintsCloseOnCancel() throws Exception {
		signInAdmin();
		for (Intent print : bluetoothPrints()) {
			Activity screen = openPrint(print, true);
			// Cancel finishes the screen.
			screen.findViewById(R.id.ptdButCancel).performClick();
			assertTrue(print.getComponent().getShortClassName(), screen.isFinishing());
		}
	}

	@Test
	public void aBillOrReportPrintTellsWhenTheServerIsUnreachable() throws Exception {
		signInAdmin();
		serverDown();
		// Indexes 0 and 4 are the bill and POS report screens; with the close round screen, these
		// are the ones checked for the network-error toast.
		for (Intent print : new Intent[] {bluetoothPrints().get(0), closeRoundPrint(), bluetoothPrints().get(4)}) {
			Activity screen = openPrint(print, true);
			pick(screen, shadowOf(screen).getNextStartedActivityForResult());
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertEquals(print.getComponent().getShortClassName(), context().getText(R.string.error_can_not_connect_to_network).toString(),
					ShadowToast.getTextOfLatestToast());
		}
	}
}
