/*
 * Drives the admin screens end to end under Robolectric. Each test signs in through AppTest, opens
 * a screen and works its views as a user would. It then checks the toast, the next started screen
 * and the rows in the tables through Db. The private helpers find views by id, pick spinner
 * entries and list rows by their shown text, tap rows, confirm the latest dialog and insert users
 * directly. Tests that change shared rows put them back in finally blocks, and each test that adds
 * a user uses its own user name.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eazegraph.lib.charts.PieChart;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import foodcourt.stub.Db;

public class AdminTest extends AppTest {

	/**
	 * Also works for EditText, since it is a TextView; returns the shown text as a String.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Picks the spinner entry with that label, as a user would, and lets its listener run. */
	private static void choose(Activity screen, int id, String label) {
		Spinner spinner = (Spinner) screen.findViewById(id);
		// There is no break, so a later entry with the same label wins. With no match the
		// selection stays as it was and the assertion below fails.
		for (int i = 0; i < spinner.getCount(); i++)
			if (label.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
		// Runs the main looper's pending work so the selection listener has run before the test
		// goes on.
		ShadowLooper.idleMainLooper();
		assertEquals(label, spinner.getSelectedItem());
	}

	/** Position of the row whose text view shows that label. */
	private static int row(AdapterView<?> list, int textId, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString())) return i;
		// Thrown when no row matches, so a bare call to row also asserts that the label is listed.
		throw new AssertionError("no row " + label);
	}

	/** The colour in the middle of a picture, as the shown avatar or the fc_avatar drawable. */
	private static int middle(Bitmap picture) {
		// For the 4×4 picture used below, this is the pixel at (2, 2).
		return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
	}

	private static int avatar(UserAccountEdit edit) {
		// Assumes the image view holds a BitmapDrawable; the cast fails otherwise.
		return middle(((BitmapDrawable) ((ImageView) edit.findViewById(R.id.uaceImvAccount)).getDrawable()).getBitmap());
	}

	private static Intent tap(Activity screen, int listId, int textId, String label) {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		int i = row(list, textId, label);
		// Clicks with no view and with the position as the id, then waits for the screen the tap
		// starts.
		list.performItemClick(null, i, i);
		return next(screen);
	}

	private static void yes() {
		// Presses the positive button of the most recently shown dialog, so it must follow the
		// click that opens the dialog. Idling then runs what the press posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void addUser(String name, String group, String startUp) throws Exception {
		// Username and Name both take name, the group goes into AuthenCode and startUp into
		// StartUp. Every added user gets password '1', Status 'A', UserType 'U' and no image file.
		Db.update("INSERT INTO user_account (Username, Password, Name, Status, UserType, UserLevel, AuthenCode, StartUp, ImageFileName)"
				+ " VALUES (?, '1', ?, 'A', 'U', '0', ?, ?, '')", name, name, group, startUp);
	}

	/**
	 * Reads the owner row first, so the finally block can put back the three columns the test
	 * changes (Name, Phone and CurrencyType). The first half checks that the form shows the stored
	 * row, with the tax type shown as its refer description and three currencies offered. The
	 * second half reopens the screen and checks the saved values, an unchanged address and tax
	 * type, and that Login shows the new owner name.
	 */
	@Test
	public void theOwnerProfileIsSavedAndComesBack() throws Exception {
		signInAdmin();
		Map<String, String> before = Db.row("SELECT * FROM owner WHERE OwnerID=1");
		try {
			OwnerProfile profile = open(OwnerProfile.class);
			assertEquals(before.get("Name"), text(profile, R.id.opfEdtOwnerName));
			assertEquals(before.get("TaxRate"), text(profile, R.id.opfEdtTaxRate));
			assertEquals(Db.value("SELECT ReferDesc FROM refer WHERE ReferType='TAX' AND ReferCode=?", before.get("TaxType")),
					((Spinner) profile.findViewById(R.id.opfSpnTaxType)).getSelectedItem());
			assertEquals(3, ((Spinner) profile.findViewById(R.id.opfSpnCurrencyType)).getCount());
			type(profile, R.id.opfEdtOwnerName, "Food Court Plaza");
			type(profile, R.id.opfEdtPhone, "02-111-2222");
			choose(profile, R.id.opfSpnCurrencyType, "Euro");
			profile.findViewById(R.id.opfIbtSave).performClick();
			assertEquals(profile.getString(R.string.save), ShadowToast.getTextOfLatestToast());
			// A successful save shows the save toast and returns to SettingMenu.
			assertEquals("SettingMenu", MenuTest.screen(next(profile)));

			profile = open(OwnerProfile.class);
			assertEquals("Food Court Plaza", text(profile, R.id.opfEdtOwnerName));
			assertEquals("02-111-2222", text(profile, R.id.opfEdtPhone));
			assertEquals(before.get("Address1"), text(profile, R.id.opfEdtAddress1));
			assertEquals("Euro", ((Spinner) profile.findViewById(R.id.opfSpnCurrencyType)).getSelectedItem());
			// Compares the stored columns in the SELECT's order, CurrencyType then TaxType.
			assertEquals(Arrays.asList("Euro", before.get("TaxType")),
					Arrays.asList(Db.row("SELECT CurrencyType, TaxType FROM owner WHERE OwnerID=1").values().toArray()));
			assertEquals("Food Court Plaza", text(open(Login.class), R.id.lgnTxtOwnerName));
		} finally {
			Db.update("UPDATE owner SET Name=?, Phone=?, CurrencyType=? WHERE OwnerID=1", before.get("Name"), before.get("Phone"),
					before.get("CurrencyType"));
		}
	}

	/**
	 * Moving the owner row to id 2 leaves no row with id 1. The screen must still open, with an
	 * empty name and both spinners on their first entry; the finally block moves the row back.
	 */
	@Test
	public void theOwnerProfileOpensWhenTheShopHasNoOwnerYet() throws Exception {
		signInAdmin();
		Db.update("UPDATE owner SET OwnerID=2 WHERE OwnerID=1");
		try {
			OwnerProfile profile = open(OwnerProfile.class);
			assertEquals("", text(profile, R.id.opfEdtOwnerName));
			assertEquals(0, ((Spinner) profile.findViewById(R.id.opfSpnTaxType)).getSelectedItemPosition());
			assertEquals(0, ((Spinner) profile.findViewById(R.id.opfSpnCurrencyType)).getSelectedItemPosition());
		} finally {
			Db.update("UPDATE owner SET OwnerID=1 WHERE OwnerID=2");
		}
	}

	/**
	 * With the server down, the user grid stays empty and the toast shows the same string that
	 * Utils.doNetworkBroken uses.
	 */
	@Test
	public void theUserListSaysSoWhenTheServerIsDown() {
		signInAdmin();
		serverDown();
		UserAccount users = open(UserAccount.class);
		assertEquals(0, ((AdapterView<?>) users.findViewById(R.id.uacGrdView)).getAdapter().getCount());
		assertEquals(users.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Adds a user through the form, checks the stored row and the listing, then logs in as that
	 * user from a signed-out state.
	 */
	@Test
	public void anAddedUserCanLogInAsFarAsTheLicenceCheck() throws Exception {
		signInAdmin();
		UserAccount users = open(UserAccount.class);
		users.findViewById(R.id.uacFbtAdd).performClick();
		UserAccountEdit edit = open(next(users), UserAccountEdit.class);
		// A new user has nothing to delete, so the delete button starts disabled.
		assertFalse(edit.findViewById(R.id.uaceIbtDelete).isEnabled());
		type(edit, R.id.uaceEdtuserID, "adm_waiter");
		type(edit, R.id.uaceEdtPassword, "5555");
		type(edit, R.id.uaceEdtRemark, "Waiter");
		choose(edit, R.id.uaceSpnUserGroup, "Cashier");
		choose(edit, R.id.uaceSpnStartup, edit.getString(R.string.cash_process));
		edit.findViewById(R.id.uaceIbtSave).performClick();
		assertEquals(edit.getString(R.string.save), ShadowToast.getTextOfLatestToast());
		assertEquals("UserAccount", MenuTest.screen(next(edit)));
		Map<String, String> user = Db.row("SELECT * FROM user_account WHERE Username='adm_waiter'");
		// Choosing "Cashier" stores group code U001, and the cash process start-up stores
		// "CashProcess".
		assertEquals(Arrays.asList("5555", "Waiter", "A", "U", "U001", "CashProcess"), Arrays.asList(user.get("Password"),
				user.get("Name"), user.get("Status"), user.get("UserType"), user.get("AuthenCode"), user.get("StartUp")));
		row((AdapterView<?>) open(UserAccount.class).findViewById(R.id.uacGrdView), R.id.pglrTxtDesc, "adm_waiter");

		// An empty user and group with type "U" leave no one signed in. The log-in then stops at
		// the dialog carrying no_register_database.
		signIn("", "U", "");
		Login login = open(Login.class);
		type(login, R.id.lgnEdtUserID, "adm_waiter");
		type(login, R.id.lgnEdtPassword, "5555");
		login.findViewById(R.id.lgnIbtNext).performClick();
		assertEquals(login.getString(R.string.no_register_database),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Tapping the row passes the user's group code to the edit screen. The test then flips the
	 * status, changes the group, start-up and remark, and checks all four columns after saving.
	 */
	@Test
	public void aUsersGroupStartUpAndStatusAreEdited() throws Exception {
		signInAdmin();
		addUser("adm_edit", "U001", "POS");
		Intent intent = tap(open(UserAccount.class), R.id.uacGrdView, R.id.pglrTxtDesc, "adm_edit");
		assertEquals("U001", intent.getStringExtra("sUserGroup"));
		UserAccountEdit edit = open(intent, UserAccountEdit.class);
		assertEquals("adm_edit", text(edit, R.id.uaceEdtuserID));
		assertEquals(edit.getString(R.string.menu_pos), ((Spinner) edit.findViewById(R.id.uaceSpnStartup)).getSelectedItem());
		// One tap on the status toggle turns Status from "A" to "I".
		edit.findViewById(R.id.uaceTobStatus).performClick();
		choose(edit, R.id.uaceSpnUserGroup, "Administrator");
		choose(edit, R.id.uaceSpnStartup, edit.getString(R.string.menu_setting));
		type(edit, R.id.uaceEdtRemark, "Supervisor");
		edit.findViewById(R.id.uaceIbtSave).performClick();
		assertEquals("UserAccount", MenuTest.screen(next(edit)));
		Map<String, String> user = Db.row("SELECT * FROM user_account WHERE Username='adm_edit'");
		// "Administrator" is stored as A000, and the setting menu start-up as "SettingMenu".
		assertEquals(Arrays.asList("I", "A000", "SettingMenu", "Supervisor"),
				Arrays.asList(user.get("Status"), user.get("AuthenCode"), user.get("StartUp"), user.get("Name")));
	}

	/**
	 * A confirmed delete returns to the list and removes the row. The admin's own row opens with
	 * both the delete button and the user id field disabled.
	 */
	@Test
	public void aUserIsDeletedButTheAdminCanNotBe() throws Exception {
		signInAdmin();
		addUser("adm_gone", "U001", "");
		UserAccountEdit edit = open(tap(open(UserAccount.class), R.id.uacGrdView, R.id.pglrTxtDesc, "adm_gone"), UserAccountEdit.class);
		edit.findViewById(R.id.uaceIbtDelete).performClick();
		yes();
		assertEquals("UserAccount", MenuTest.screen(next(edit)));
		assertNull(Db.row("SELECT * FROM user_account WHERE Username='adm_gone'"));

		edit = open(tap(open(UserAccount.class), R.id.uacGrdView, R.id.pglrTxtDesc, "admin"), UserAccountEdit.class);
		assertFalse(edit.findViewById(R.id.uaceIbtDelete).isEnabled());
		assertFalse(edit.findViewById(R.id.uaceEdtuserID).isEnabled());
	}

	/**
	 * The edit intent is taken while the server is up, because the list needs it, and the server
	 * is taken down before the edit screen opens. A save, a confirmed delete and the owner
	 * profile's save must each show can_not_save and start no other screen.
	 */
	@Test
	public void aUserOrOwnerChangeThatCannotReachTheServerIsToldAndTheScreenStays() throws Exception {
		signInAdmin();
		addUser("adm_down", "U001", "");
		Intent intent = tap(open(UserAccount.class), R.id.uacGrdView, R.id.pglrTxtDesc, "adm_down");
		serverDown();
		UserAccountEdit edit = open(intent, UserAccountEdit.class);
		edit.findViewById(R.id.uaceIbtSave).performClick();
		assertEquals(edit.getString(R.string.can_not_save), ShadowToast.getTextOfLatestToast());
		// Clears the first toast, so the next assertion can only pass on a new one.
		ShadowToast.reset();
		edit.findViewById(R.id.uaceIbtDelete).performClick();
		yes();
		assertEquals(edit.getString(R.string.can_not_save), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());
		OwnerProfile profile = open(OwnerProfile.class);
		profile.findViewById(R.id.opfIbtSave).performClick();
		assertEquals(edit.getString(R.string.can_not_save), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(profile).getNextStartedActivity());
	}

	/**
	 * Uploads a picked picture and checks that the server returns it byte for byte, that it is
	 * shown as the avatar, and that saving stores it as the user's ImageFileName.
	 */
	@Test
	public void aNewAvatarIsUploadedShownAndSaved() throws Exception {
		signInAdmin();
		addUser("adm_face", "U001", "");
		UserAccountEdit edit = open(tap(open(UserAccount.class), R.id.uacGrdView, R.id.pglrTxtDesc, "adm_face"), UserAccountEdit.class);
		// A user with no image shows the fc_avatar drawable.
		assertEquals(middle(BitmapFactory.decodeResource(edit.getResources(), R.drawable.fc_avatar)), avatar(edit));
		edit.findViewById(R.id.uaceImvAccount).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File photo = File.createTempFile("adm-face", ".png");
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		// i % 4 is the column and i / 4 the row, so 16 rounds paint each pixel once, e.g. i = 6 is
		// (2, 1).
		for (int i = 0; i < 16; i++) red.setRGB(i % 4, i / 4, 0xFF0000);
		ImageIO.write(red, "png", photo);
		SetupTest.PickedImage.path = photo.getPath();
		// Points SetupTest.PickedImage at the file and registers it under the authority that the
		// picked URI uses.
		Robolectric.setupContentProvider(SetupTest.PickedImage.class, "media.picked");
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.picked/1")));
		assertEquals("Upload file Successfully", ShadowToast.getTextOfLatestToast());
		// The upload keeps the local file name, so the file is fetched by that name from the
		// database's profile image folder.
		try (InputStream served = new URL("http://" + SERVER + "/FoodCourtCC/Data/FCC01/Images/Profile/" + photo.getName()).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
		}
		assertEquals(Color.RED, avatar(edit));

		edit.findViewById(R.id.uaceIbtSave).performClick();
		assertEquals(photo.getName(), Db.value("SELECT ImageFileName FROM user_account WHERE Username='adm_face'"));
	}

	/**
	 * A picked file named .png that holds text leaves the avatar as it was and shows no toast at
	 * all.
	 */
	@Test
	public void aPickedFileThatIsNoPictureLeavesTheAvatar() throws Exception {
		signInAdmin();
		addUser("adm_noface", "U001", "");
		UserAccountEdit edit = open(tap(open(UserAccount.class), R.id.uacGrdView, R.id.pglrTxtDesc, "adm_noface"), UserAccountEdit.class);
		int before = avatar(edit);
		edit.findViewById(R.id.uaceImvAccount).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		File notes = File.createTempFile("adm-notes", ".png");
		Files.write(notes.toPath(), "not a picture".getBytes());
		SetupTest.PickedImage.path = notes.getPath();
		Robolectric.setupContentProvider(SetupTest.PickedImage.class, "media.picked");
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.picked/1")));
		assertEquals(before, avatar(edit));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * MERGE makes group T501 and its single right present whatever an earlier run left behind. The
	 * test checks the back button, then the rights list: one row per menu row, with only the cash
	 * transaction screen ticked at first.
	 */
	@Test
	public void aGroupsTickedScreensAreTheRowsItsUsersSee() throws Exception {
		Db.update("MERGE INTO user_group VALUES ('T501', 'Waiters')");
		Db.update("MERGE INTO group_right VALUES ('T501', 'CashTrans')");
		signInAdmin();
		UserGroup groups = open(UserGroup.class);
		groups.findViewById(R.id.gstIbtBack).performClick();
		assertEquals("SettingMenu", MenuTest.screen(next(groups)));
		Intent intent = tap(open(UserGroup.class), R.id.usgLstView, R.id.usgrTxtDesc, "Waiters");
		assertEquals("T501", intent.getStringExtra("sAuthenCode"));
		GroupSelectItem rights = open(intent, GroupSelectItem.class);
		ListView list = (ListView) rights.findViewById(R.id.lvMain);
		assertEquals(Integer.parseInt(Db.value("SELECT COUNT(*) FROM menu")), list.getAdapter().getCount());
		for (String label : new String[] {rights.getString(R.string.cash_trans), rights.getString(R.string.menu_pos),
				rights.getString(R.string.user_account)}) {
			CheckBox box = (CheckBox) list.getAdapter().getView(row(list, R.id.gstrTxtDesc, label), null, list).findViewById(R.id.gstrCbxSelect);
			// Only the cash transaction row starts ticked. Clicking each of the three flips it,
			// leaving POS and user account ticked and cash transaction cleared.
			assertEquals(label.equals(rights.getString(R.string.cash_trans)), box.isChecked());
			box.performClick();
		}
		rights.findViewById(R.id.gstBtnUpdate).performClick();
		assertEquals("UserGroup", MenuTest.screen(next(rights)));

		// A user of group T501 then sees exactly the ticked screens, one in the main menu, one in
		// the setting menu and none in the report menu.
		signIn("adm_waiter2", "U", "T501");
		assertEquals(Collections.singletonList(rights.getString(R.string.menu_pos)), MenuTest.labels(open(MainMenu.class)));
		assertEquals(Collections.singletonList(rights.getString(R.string.user_account)), MenuTest.labels(open(SettingMenu.class)));
		assertEquals(Collections.emptyList(), MenuTest.labels(open(ReportMenu.class)));
	}

	/**
	 * When the group's rights can not be loaded, the screen shows the network toast and finishes,
	 * so there is nothing to save over.
	 */
	@Test
	public void aGroupsScreensThatCanNotBeLoadedCanNotBeSavedOver() throws Exception {
		signInAdmin();
		serverDown();
		GroupSelectItem rights = open(new Intent(context(), GroupSelectItem.class).putExtra("sAuthenCode", "U001")
				.putExtra("sAuthenDesc", "Cashier"), GroupSelectItem.class);
		assertEquals(rights.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		assertTrue(rights.isFinishing());
	}

	/**
	 * Puts one row each into cash_trans and close_round before the screen opens.
	 */
	@Test
	public void clearDataEmptiesTheTransactionTablesAndGoesToLogin() throws Exception {
		Db.update("INSERT INTO cash_trans (TransNo, ItemNo, TraderID, UpdateType, CashID, SaleAmount, UserID, DeviceID, Date, Time)"
				+ " VALUES ('ADM-CLR', 1, '0001', 'CCF', '10000002', 50, 'admin', 'DEVICE01', '2024-05-01', '10:00:00')");
		Db.update("INSERT INTO close_round VALUES ('ADM-CRN', 'DEVICE01', 'admin', '2024-05-01', '11:00:00', 50, 0, 0)");
		signInAdmin();
		ClearData clear = open(ClearData.class);
		// Without the tick, no confirmation dialog appears and nothing is cleared.
		clear.findViewById(R.id.cldButDelete).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((CheckBox) clear.findViewById(R.id.cldChkDeleteTrans)).setChecked(true);
		clear.findViewById(R.id.cldButDelete).performClick();
		yes();
		assertEquals("Login", MenuTest.screen(next(clear)));
		assertEquals("0", Db.value("SELECT COUNT(*) FROM cash_trans"));
		assertEquals("0", Db.value("SELECT COUNT(*) FROM close_round"));
		// Both traders named by the inserted row are still there, because only the transaction
		// tables are emptied.
		assertEquals("2", Db.value("SELECT COUNT(*) FROM trader WHERE TraderID IN ('0001', '0002')"));
	}

	/**
	 * The public-address lookup goes through the proxy that AppTest sets, and the screen shows the
	 * address it gets back.
	 */
	@Test
	public void aboutShowsTheDeviceAndItsPublicAddressAndOpensCloudInfo() {
		signInAdmin();
		About about = open(About.class);
		assertTrue(text(about, R.id.abtTxtVersion).contains("2022 Build 1811"));
		assertTrue(text(about, R.id.abtTxtServerName).endsWith(SERVER));
		assertTrue(text(about, R.id.abtTxtDBF).endsWith("FCC01"));
		assertEquals("ID. DEVICE01", text(about, R.id.abtTxtDeviceID));
		assertEquals("IP. 127.0.0.1", text(about, R.id.abtTxtDeviceIP));
		about.findViewById(R.id.abtImgCloud).performClick();
		assertEquals("CloudInfo", MenuTest.screen(next(about)));
	}

	/**
	 * With the licence refused, the counts and capacity show zero and the used space 100%. The pie
	 * chart still gets two slices and the network toast appears. Both buy buttons open HelpCenter
	 * with the shop page's address in the "sUrl" extra.
	 */
	@Test
	public void cloudInfoShowsTheRefusedLicenceAndOpensTheShopPages() {
		signInAdmin();
		CloudInfo cloud = open(CloudInfo.class);
		assertEquals("0/0", text(cloud, R.id.cldTxtCals));
		assertEquals("0.0000 Mb", text(cloud, R.id.cldTxtCapacity));
		assertEquals("100%", text(cloud, R.id.cldTxtUsedSpacePerc));
		assertEquals(2, ((PieChart) cloud.findViewById(R.id.piechart)).getData().size());
		assertEquals(cloud.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		assertEquals("FCC01", text(cloud, R.id.cldTxtCloudID));
		cloud.findViewById(R.id.cldButBuyCloud).performClick();
		Intent shop = next(cloud);
		assertEquals("HelpCenter", MenuTest.screen(shop));
		assertEquals("http://localhost:18080/ShopCloud.php", shop.getStringExtra("sUrl"));
		cloud.findViewById(R.id.cldButBuyCals).performClick();
		assertEquals("http://localhost:18080/ShopCals.php", next(cloud).getStringExtra("sUrl"));
	}

	/**
	 * Joins each row map's Line1 to Line3 with '|', one row per line, so a row "Server", SERVER, x
	 * becomes "Server|" + SERVER + "|x". The test then checks that the text holds the device, the
	 * server, the owner name and the activation count.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void systemInfoListsTheDeviceServerOwnerAndTheRefusedLicence() throws Exception {
		signInAdmin();
		SystemInfo info = open(SystemInfo.class);
		ListView list = (ListView) info.findViewById(R.id.syfLstView);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<String, String> line = (Map<String, String>) list.getAdapter().getItem(i);
			shown.append(line.get("Line1")).append('|').append(line.get("Line2")).append('|').append(line.get("Line3")).append('\n');
		}
		assertTrue(shown.toString().contains("Device ID.|DEVICE01|"));
		assertTrue(shown.toString().contains("Server|" + SERVER + "|"));
		assertTrue(shown.toString().contains("Company|" + Db.value("SELECT Name FROM owner WHERE OwnerID=1") + "|"));
		assertTrue(shown.toString().contains("(Activate 0/0)"));
	}

	/**
	 * Under the refused licence the device list is empty. The edit screen gets its device through
	 * intent extras, and an empty device name shows unknow_device_name. A confirmed save returns
	 * to the list with no toast. A confirmed delete shows the deactivation toast and also returns
	 * to the list.
	 */
	@Test
	public void theLicenceScreensShowTheRefusal() {
		signInAdmin();
		LicenseManagement devices = open(LicenseManagement.class);
		assertEquals(0, ((AdapterView<?>) devices.findViewById(R.id.lcmGrdView)).getAdapter().getCount());
		assertEquals(devices.getString(R.string.license_manage), text(devices, R.id.lcmTxtTitle));

		Intent intent = new Intent(context(), LicenseManagementEdit.class).putExtra("ri_imei", "DEVICE01")
				.putExtra("ri_description", "Counter").putExtra("ri_device_name", "").putExtra("ri_register_date", "2024-01-01");
		LicenseManagementEdit edit = open(intent, LicenseManagementEdit.class);
		assertEquals(edit.getString(R.string.unknow_device_name), text(edit, R.id.lcmeTxtDeviceName));
		type(edit, R.id.lcmeEdtDescription, "Front counter");
		edit.findViewById(R.id.lcmeIbtSave).performClick();
		yes();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("LicenseManagement", MenuTest.screen(next(edit)));

		edit = open(intent, LicenseManagementEdit.class);
		edit.findViewById(R.id.lcmeIbtDelete).performClick();
		yes();
		assertEquals(edit.getString(R.string.deactivate_license_successfull), ShadowToast.getTextOfLatestToast());
		assertEquals("LicenseManagement", MenuTest.screen(next(edit)));
	}
}
