/*
 * Drives the card admin screens under Robolectric against the Db stub and judges each screen by
 * the rows it writes back and by the texts, dialogs and toasts it shows. Before each test, media
 * playback is given media info and an admin is signed in. Helpers open a screen from its menu row,
 * tap a grid row by its shown text, pick spinner items, type into fields and confirm the newest
 * alert dialog. Tests seed their own rows with Db.update and compare against counts and sums read
 * from the same tables, so rows left by other tests don't break them. Failure tests build their
 * intents first and only then call serverDown, so just the screen under test opens without a
 * server.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import foodcourt.stub.Db;

/** Card admin: card types, ready cards, active and expired cards, the reset of expired cards and its history. */
public class CardTest extends AppTest {

	@Before
	public void sounds() {
		// Every data source gets an empty MediaInfo, so whatever sound a screen sets on a
		// MediaPlayer has media info in the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		signInAdmin();
	}

	/** The screen a menu group's row opens, tapped as a user taps it. */
	static Intent fromMenu(Class<? extends Activity> menu, String group, String appCode) throws Exception {
		// The row index is the number of rows in the same group whose Sort is below the wanted
		// AppCode's Sort, so it assumes the menu grid lists the group in Sort order; e.g. Sort
		// values 1, 2 and 5 with the target at 5 give row 2.
		int row = Integer.parseInt(Db.value("SELECT COUNT(*) FROM menu WHERE MenuGroup=? AND Sort<"
				+ "(SELECT Sort FROM menu WHERE MenuGroup=? AND AppCode=?)", group, group, appCode));
		// The menu screen is opened, the computed row tapped, and the Intent that tap started is
		// returned for the caller to open.
		return tapRow(open(menu), R.id.mnmGrvItem, row);
	}

	/** The grid row whose view shows the text, tapped. */
	static Intent tap(Activity screen, int gridId, int textId, String text) {
		// Each row view is built through the adapter with no convert view, so rows that would be
		// off screen are checked too; the first row whose text matches exactly is clicked.
		GridView grid = (GridView) screen.findViewById(gridId);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((TextView) grid.getAdapter().getView(i, null, grid).findViewById(textId)).getText().toString().equals(text)) {
				// The click passes no view, with position and id both set to i.
				grid.performItemClick(null, i, i);
				// The Intent the click started is returned, ready for open.
				return next(screen);
			}
		// Reached only when no row shows the text, so a missing row fails the test by name.
		throw new AssertionError(text + " not listed");
	}

	static void pick(Spinner spinner, String item) {
		// The loop never stops early, so with duplicate labels the last match is selected, and
		// with no match the selection stays as it was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
		// Idling the main looper lets the selection's posted listener run before the caller goes
		// on.
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String message() {
		// Reads the message of the most recent alert dialog, so it must follow an action that
		// showed one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void yes() {
		// The positive button of the newest alert is pressed, then the looper is idled so the work
		// the button posts has run before any assert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The shop server no longer answers, as when the network drops after the sign-in. */
	static void toldNetworkBroken() {
		// The network error must be the latest toast; the reset that follows keeps a later check
		// from passing on this same toast.
		assertEquals(context().getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	static void card(String id, String type, String balance, String expire) throws Exception {
		// Type, description, aging, refundable, pay cash and value added are copied from
		// card_type, so an unknown type inserts nothing. A ready card (expire "0000-00-00") also
		// gets that as RegisterDate; any other card is registered on 2020-01-01, e.g.
		// card("60000006", "C100", "30", "2021-01-31") has balance 30 and expired on 2021-01-31.
		Db.update("INSERT INTO cash_card (CashID, Type, Description, Aging, Refundable, PayCash, ValueAdded, Balance, RegisterDate, ExpireDate)"
				+ " SELECT ?, Type, Description, Aging, Refundable, PayCash, ValueAdded, ?, ?, ? FROM card_type WHERE Type=?",
				id, balance, "0000-00-00".equals(expire) ? expire : "2020-01-01", expire, type);
	}

	@Test
	public void cardTypesAreListedAndAddedAfterTheirChecks() throws Exception {
		CardType list = open(fromMenu(SettingMenu.class, "Setting", "CardType"), CardType.class);
		// The list must show one grid row per card_type row.
		assertEquals(Db.value("SELECT COUNT(*) FROM card_type"), "" + ((GridView) list.findViewById(R.id.cdtGrdView)).getCount());
		list.findViewById(R.id.cdtFbtAdd).performClick();
		CardTypeEdit edit = open(next(list), CardTypeEdit.class);
		type(edit, R.id.cdteEdtType, "T601");
		edit.findViewById(R.id.cdteIbtSave).performClick();
		// A save with only a type filled is refused first for the missing description.
		assertEquals(edit.getString(R.string.description_not_empty), message());
		type(edit, R.id.cdteEdtDescription, "Card 601");
		// An age of 1000 is refused as out of range; 30 is accepted at the next save.
		type(edit, R.id.cdteEdtCardAge, "1000");
		edit.findViewById(R.id.cdteIbtSave).performClick();
		assertEquals(edit.getString(R.string.invalid_card_age_range), message());
		type(edit, R.id.cdteEdtCardAge, "30");
		type(edit, R.id.cdteEdtPayCash, "100");
		// A value added of 120 against a pay cash of 100 is refused; 20 is accepted.
		type(edit, R.id.cdteEdtValueAdded, "120");
		edit.findViewById(R.id.cdteIbtSave).performClick();
		assertEquals(edit.getString(R.string.invalid_valueadded), message());
		type(edit, R.id.cdteEdtValueAdded, "20");
		edit.findViewById(R.id.cdteIbtSave).performClick();
		// The save asks for confirmation, and the row is written only after yes.
		yes();
		// Refundable is 0 because the refundable toggle was never touched on this new type.
		assertEquals("{Description=Card 601, Aging=30, Refundable=0, PayCash=100, ValueAdded=20}",
				"" + Db.row("SELECT Description, Aging, Refundable, PayCash, ValueAdded FROM card_type WHERE Type='T601'"));
		// After the save the edit screen returns to the card type list.
		assertEquals(CardType.class.getName(), next(edit).getComponent().getClassName());

		// A second add with the same type code must show the duplicate message and leave the first
		// row's description as it was.
		list.findViewById(R.id.cdtFbtAdd).performClick();
		edit = open(next(list), CardTypeEdit.class);
		type(edit, R.id.cdteEdtType, "T601");
		type(edit, R.id.cdteEdtDescription, "Another 601");
		edit.findViewById(R.id.cdteIbtSave).performClick();
		yes();
		assertEquals(edit.getString(R.string.dupplicate_data_found), message());
		assertEquals("Card 601", Db.value("SELECT Description FROM card_type WHERE Type='T601'"));
	}

	@Test
	public void aCardTypeIsEdited() throws Exception {
		// The values follow card_type's column order, giving Aging 10 and Refundable '0' before
		// the edit.
		Db.update("INSERT INTO card_type VALUES ('T602', 'Card 602', 10, '0', 50, 0, 'A')");
		CardTypeEdit edit = open(tap(open(CardType.class), R.id.cdtGrdView, R.id.cdtrTxtDescription, "Card 602"), CardTypeEdit.class);
		type(edit, R.id.cdteEdtDescription, "Card 602 plus");
		type(edit, R.id.cdteEdtCardAge, "90");
		// One click turns Refundable from '0' to 1.
		edit.findViewById(R.id.cdteTobRefundable).performClick();
		edit.findViewById(R.id.cdteIbtSave).performClick();
		yes();
		assertEquals("{Description=Card 602 plus, Aging=90, Refundable=1}", "" + Db.row("SELECT Description, Aging, Refundable FROM card_type WHERE Type='T602'"));
	}

	@Test
	public void aCardTypeIsDeleted() throws Exception {
		Db.update("INSERT INTO card_type VALUES ('T603', 'Card 603', 10, '0', 50, 0, 'A')");
		CardTypeEdit edit = open(tap(open(CardType.class), R.id.cdtGrdView, R.id.cdtrTxtDescription, "Card 603"), CardTypeEdit.class);
		edit.findViewById(R.id.cdteIbtDelete).performClick();
		yes();
		assertNull(Db.row("SELECT * FROM card_type WHERE Type='T603'"));
	}

	@Test
	public void aCardTypeChangeThatFailsIsToldAndTheScreenStays() throws Exception {
		CardType list = open(CardType.class);
		// Both intents are taken while the server still answers, so the edit screens that follow
		// open with the data they were given.
		Intent intent = tap(list, R.id.cdtGrdView, R.id.cdtrTxtDescription, "Cash card 100");
		list.findViewById(R.id.cdtFbtAdd).performClick();
		Intent add = next(list);
		// From here on the server is down, so save and delete both fail.
		serverDown();
		CardTypeEdit edit = open(intent, CardTypeEdit.class);
		edit.findViewById(R.id.cdteIbtSave).performClick();
		yes();
		assertEquals(edit.getString(R.string.can_not_save), message());
		edit.findViewById(R.id.cdteIbtDelete).performClick();
		yes();
		assertEquals(edit.getString(R.string.can_not_save), message());
		// No screen was started, so a failed save or delete keeps the user on the edit screen.
		assertNull(shadowOf(edit).getNextStartedActivity());
		edit = open(add, CardTypeEdit.class);
		type(edit, R.id.cdteEdtType, "T604");
		type(edit, R.id.cdteEdtDescription, "Card 604");
		edit.findViewById(R.id.cdteIbtSave).performClick();
		yes();
		assertEquals(edit.getString(R.string.can_not_save), message());
	}

	@Test
	public void readyCardsAreListedAndAddedByTyping() throws Exception {
		ReadyCard list = open(fromMenu(CardMenu.class, "Card", "ReadyCard"), ReadyCard.class);
		// The title is the count of ready cards, those with ExpireDate '0000-00-00', then the
		// ready card label.
		assertEquals(Db.value("SELECT COUNT(*) FROM cash_card WHERE ExpireDate='0000-00-00'") + " " + list.getString(R.string.ready_card),
				((TextView) list.findViewById(R.id.rdcTxtTitle)).getText().toString());
		list.findViewById(R.id.rdcFbtAdd).performClick();
		List<MediaPlayer> players = players();
		CashCardAdd add = open(next(list), CashCardAdd.class);
		pick((Spinner) add.findViewById(R.id.cshSpnCardType), "Cash card 500");
		EditText number = (EditText) add.findViewById(R.id.cshEdtCardNo);
		number.setText("60000001");
		// ENTER in the number field saves the card and clears the field for the next number.
		number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", number.getText().toString());
		// The new card takes the chosen type's PayCash, starts with a zero balance and stays
		// ready.
		assertEquals("{Type=C500, PayCash=500, Balance=0.00, ExpireDate=0000-00-00}",
				"" + Db.row("SELECT Type, PayCash, Balance, ExpireDate FROM cash_card WHERE CashID='60000001'"));
		number.setText("60000001");
		number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The same number again is refused with a toast.
		assertEquals(add.getString(R.string.dupplicate_data_found), ShadowToast.getTextOfLatestToast());
		released(players, 2);
	}

	@Test
	public void aReadyCardIsAddedByTheZXingApp() throws Exception {
		CashCardAdd add = open(CashCardAdd.class);
		pick((Spinner) add.findViewById(R.id.cshSpnCardType), "Promotion card 100 + 20");
		add.findViewById(R.id.cshImvCamScan).performClick();
		// The camera scan button starts an activity for a result, and the test answers it with a
		// SCAN_RESULT extra.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "60000002"));
		// "Promotion card 100 + 20" is type PRO, whose ValueAdded of 20 is copied onto the card.
		assertEquals("{Type=PRO, ValueAdded=20}", "" + Db.row("SELECT Type, ValueAdded FROM cash_card WHERE CashID='60000002'"));
	}

	@Test
	public void aReadyCardsNameAndTypeAreChanged() throws Exception {
		card("60000003", "C100", "0", "0000-00-00");
		CashCardEdit edit = open(tap(open(ReadyCard.class), R.id.rdcGrdView, R.id.rdcrTxtCashID, "60000003"), CashCardEdit.class);
		type(edit, R.id.cdeEdtCashName, "Kiosk 3");
		pick((Spinner) edit.findViewById(R.id.cdeSpnCardType), "Cash card 500");
		edit.findViewById(R.id.cdeIbtSave).performClick();
		// The type change also rewrites PayCash from the new type, 500 for C500.
		assertEquals("{CashName=Kiosk 3, Type=C500, PayCash=500}", "" + Db.row("SELECT CashName, Type, PayCash FROM cash_card WHERE CashID='60000003'"));
		assertEquals(ReadyCard.class.getName(), next(edit).getComponent().getClassName());
	}

	@Test
	public void aReadyCardIsDeleted() throws Exception {
		card("60000004", "C100", "0", "0000-00-00");
		CashCardEdit edit = open(tap(open(ReadyCard.class), R.id.rdcGrdView, R.id.rdcrTxtCashID, "60000004"), CashCardEdit.class);
		edit.findViewById(R.id.cdeImvDelete).performClick();
		yes();
		assertNull(Db.row("SELECT * FROM cash_card WHERE CashID='60000004'"));
	}

	@Test
	public void aReadyCardChangeThatFailsIsToldAndTheScreenStays() throws Exception {
		card("60000008", "C100", "0", "0000-00-00");
		Intent intent = tap(open(ReadyCard.class), R.id.rdcGrdView, R.id.rdcrTxtCashID, "60000008");
		serverDown();
		// a spinner with no items selects nothing, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		CashCardEdit edit;
		try {
			edit = open(intent, CashCardEdit.class);
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		toldNetworkBroken();
		// Card types could not be loaded, so the type spinner has no items.
		assertEquals(0, ((Spinner) edit.findViewById(R.id.cdeSpnCardType)).getCount());
		edit.findViewById(R.id.cdeIbtSave).performClick();
		// Unlike card types, a failed ready card save is told by a toast rather than a dialog.
		assertEquals(edit.getString(R.string.can_not_save), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		edit.findViewById(R.id.cdeImvDelete).performClick();
		yes();
		assertEquals(edit.getString(R.string.can_not_save), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void activeCardsShowTheirTotalBalance() throws Exception {
		// Expiring in 2099, this card counts as active on any current date.
		card("60000005", "C100", "25", "2099-12-31");
		ActiveCard list = open(fromMenu(CardMenu.class, "Card", "ActiveCard"), ActiveCard.class);
		// Active means not ready and expiring today or later; count and balance sum are read with
		// the same rule the screen is expected to use.
		Map<String, String> all = Db.row("SELECT COUNT(*) AS n, SUM(Balance) AS b FROM cash_card WHERE ExpireDate<>'0000-00-00' AND ExpireDate>=?",
				Utils.getCurrentDate());
		// The sum is formatted with grouping and no decimals, e.g. 12345.75 becomes "12,346".
		assertEquals(all.get("n") + " " + list.getString(R.string.active_card) + " = " + new DecimalFormat("#,###,##0").format(Double.valueOf(all.get("b"))),
				((TextView) list.findViewById(R.id.acdTxtTitle)).getText().toString());
	}

	@Test
	public void selectedExpiredCardsAreResetAndShowInTheCloseCardHistory() throws Exception {
		card("60000006", "C100", "30", "2021-01-31");
		card("60000007", "C500", "12", "2021-01-31");
		// The balance of every other expired card is taken before the reset, so it can be shown
		// unchanged afterwards.
		String others = Db.value("SELECT SUM(Balance) FROM cash_card WHERE ExpireDate<>'0000-00-00' AND ExpireDate<? AND CashID NOT IN ('60000006', '60000007')",
				Utils.getCurrentDate());
		ExpireCard expired = open(fromMenu(CardMenu.class, "Card", "ExpireCard"), ExpireCard.class);
		// The select checkbox checks every expired row, which the loop below asserts.
		expired.findViewById(R.id.epdChkSelect).performClick();
		GridView grid = (GridView) expired.findViewById(R.id.epdGrdView);
		assertEquals(Db.value("SELECT COUNT(*) FROM cash_card WHERE ExpireDate<>'0000-00-00' AND ExpireDate<?", Utils.getCurrentDate()), "" + grid.getCount());
		for (int i = 0; i < grid.getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			CheckBox box = (CheckBox) row.findViewById(R.id.epdrCbxSelect);
			assertTrue(box.isChecked());
			// All rows but this test's two cards are unchecked, so only those two are reset.
			if (!((TextView) row.findViewById(R.id.epdrTxtCashID)).getText().toString().startsWith("6000000")) box.setChecked(false);
		}
		expired.findViewById(R.id.epdFbtAdd).performClick();
		yes();
		// Both cards are back to the ready state with a zero balance.
		assertEquals("{n=2, b=0.00}", "" + Db.row("SELECT COUNT(*) AS n, SUM(Balance) AS b FROM cash_card WHERE CashID IN ('60000006', '60000007')"
				+ " AND ExpireDate='0000-00-00'"));
		// Unchecked expired cards keep their balances.
		assertEquals(others, Db.value("SELECT SUM(Balance) FROM cash_card WHERE ExpireDate<>'0000-00-00' AND ExpireDate<?", Utils.getCurrentDate()));
		// The reset writes cash_trans rows of UpdateType CRS; the TransNo names the batch to find
		// in the history.
		String batch = Db.value("SELECT TransNo FROM cash_trans WHERE UpdateType='CRS' AND CashID='60000006'");

		// Clearing the saved search dates lets the history open without a range left over from
		// another test.
		context().getSharedPreferences("FoodCourtCloseCard", 0).edit().clear().commit();
		CloseCard history = open(fromMenu(CardMenu.class, "Card", "CloseCard"), CloseCard.class);
		CloseCardDetail detail = open(tap(history, R.id.ccdGrdView, R.id.ccdrTxtDocNo, batch), CloseCardDetail.class);
		// The detail title counts the two cards and totals their balances from before the reset,
		// 30 + 12 = 42.
		assertEquals("2 " + detail.getString(R.string.close_card) + " = 42", ((TextView) detail.findViewById(R.id.cddTxtTitle)).getText().toString());
		GridView cards = (GridView) detail.findViewById(R.id.cddGrdView);
		assertEquals(2, cards.getCount());
		View first = cards.getAdapter().getView(0, null, cards);
		// The first detail row shows card 60000006 with its balance before the reset, 30.00.
		assertEquals("60000006 30.00", ((TextView) first.findViewById(R.id.cddrTxtCashID)).getText() + " "
				+ ((TextView) first.findViewById(R.id.ccdrTxtBalance)).getText());
	}

	@Test
	public void aCloseCardSearchWithoutResetsShowsNoTotal() throws Exception {
		// A single CRS row dated 2020-02-02 lies inside the saved range 2020-02-01 to 2020-02-03,
		// so the screen opens with a count of 1 in its title.
		Db.update("INSERT INTO cash_trans (TransNo, ItemNo, UpdateType, CashID, BalanceAmount, UserID, Date) VALUES"
				+ " ('CRS0009000001', 1, 'CRS', '60000009', 15, 'admin', '2020-02-02')");
		context().getSharedPreferences("FoodCourtCloseCard", 0).edit().putString("spfStartDate", "2020-02-01")
				.putString("spfEndDate", "2020-02-03").commit();
		CloseCard history = open(CloseCard.class);
		TextView title = (TextView) history.findViewById(R.id.ccdTxtTitle);
		assertTrue(title.getText().toString().startsWith("1 "));
		// A range after that date finds no rows, and the title drops both count and total.
		type(history, R.id.ccdEdtStartDate, "2020-02-04");
		type(history, R.id.ccdEdtEndDate, "2020-02-05");
		history.findViewById(R.id.ccdIbtSearch).performClick();
		assertEquals(0, ((GridView) history.findViewById(R.id.ccdGrdView)).getCount());
		assertEquals(history.getString(R.string.close_card), title.getText().toString());
	}

	static void emptyAndTold(Activity screen, int gridId) {
		// Asserts the grid has no rows and the network error toast was shown.
		assertEquals(0, ((GridView) screen.findViewById(gridId)).getCount());
		toldNetworkBroken();
	}

	@Test
	public void theCardScreensOpenEmptyAndSayWhenTheServerIsDown() {
		// The server is down before any screen opens, so each list must open empty and tell the
		// user.
		serverDown();
		emptyAndTold(open(CardMenu.class), R.id.mnmGrvItem);
		emptyAndTold(open(CardType.class), R.id.cdtGrdView);
		emptyAndTold(open(ReadyCard.class), R.id.rdcGrdView);
		emptyAndTold(open(ActiveCard.class), R.id.acdGrdView);
		emptyAndTold(open(CloseCard.class), R.id.ccdGrdView);
		// The detail screen is given its extras, as the close card history passes them.
		emptyAndTold(open(new Intent(context(), CloseCardDetail.class).putExtra("sTransNo", "CRS0001000000").putExtra("sItem", "0")
				.putExtra("sAmount", "0"), CloseCardDetail.class), R.id.cddGrdView);
	}

	@Test
	public void aMenuRowWithoutItsScreenOpensNothing() throws Exception {
		// A menu row with Sort 99 comes after the group's other rows and names an AppCode with no
		// screen.
		Db.update("INSERT INTO menu VALUES ('Card', 99, 'NoSuchScreen', 'card', 'CardMenu.png')");
		try {
			CardMenu menu = open(CardMenu.class);
			// Tapping that last row starts nothing, so tapRow returns null.
			assertNull(tapRow(menu, R.id.mnmGrvItem, ((GridView) menu.findViewById(R.id.mnmGrvItem)).getCount() - 1));
			// No dialog is left showing after the tap either.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// The row is deleted in finally so later tests see the menu unchanged.
			Db.update("DELETE FROM menu WHERE AppCode='NoSuchScreen'");
		}
	}

	@Test
	public void theCloseCardScreensBackButtonsGoBack() {
		CloseCard history = open(CloseCard.class);
		// The revert button of the history goes to the card menu, and that of the detail goes to
		// the history.
		history.findViewById(R.id.ccdIbtRevert).performClick();
		assertEquals(CardMenu.class.getName(), next(history).getComponent().getClassName());
		CloseCardDetail detail = open(new Intent(context(), CloseCardDetail.class).putExtra("sTransNo", "CRS0001000000")
				.putExtra("sItem", "0").putExtra("sAmount", "0"), CloseCardDetail.class);
		detail.findViewById(R.id.cddIbtRevert).performClick();
		assertEquals(CloseCard.class.getName(), next(detail).getComponent().getClassName());
	}
}
