/*
 * Checks the menu screens: which captions a grid shows for a user's rights, where a tapped row,
 * the avatar and the options menu lead, what back does, and how a dead server or an unknown screen
 * code is handled. labels and screen are shared with MenuRowsTest and PrinterTest. They read a
 * grid's captions and turn a started intent into a bare screen name to compare with menu codes.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import foodcourt.stub.Db;

public class MenuTest extends AppTest {

	/**
	 * Builds each row's view from the adapter with no recycled view and reads its mnmTxtDesc
	 * caption, so the list holds the captions in grid order. An empty adapter gives an empty list.
	 */
	static List<String> labels(Activity menu) {
		GridView grid = (GridView) menu.findViewById(R.id.mnmGrvItem);
		ListAdapter rows = grid.getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			labels.add(((TextView) rows.getView(i, null, grid).findViewById(R.id.mnmTxtDesc)).getText().toString());
		return labels;
	}

	/**
	 * getShortClassName gives ".SettingMenu" for a class in the app's package, and removing every
	 * dot leaves "SettingMenu". A deeper name such as ".print.Screen" becomes "printScreen".
	 */
	static String screen(Intent intent) {
		return intent.getComponent().getShortClassName().replace(".", "");
	}

	@Test
	public void mainMenuShowsTheServersRowsAndOpensThem() {
		signInAdmin();
		MainMenu menu = open(MainMenu.class);
		assertEquals(Arrays.asList(menu.getString(R.string.menu_pos), menu.getString(R.string.cash_process),
				menu.getString(R.string.menu_report), menu.getString(R.string.menu_setting)), labels(menu));
		// Index 3 is the fourth caption, menu_setting, which leads to SettingMenu.
		assertEquals("SettingMenu", screen(tapRow(menu, R.id.mnmGrvItem, 3)));

		menu = open(MainMenu.class);
		menu.findViewById(R.id.sysAvatar).performClick();
		assertEquals("ChangePassword", screen(next(menu)));
		// Nothing is read after the cache item, so the next started screen read must come from the
		// restart item.
		shadowOf(menu).clickMenuItem(R.id.action_cache);
		shadowOf(menu).clickMenuItem(R.id.action_restart);
		assertEquals("SplashScreen", screen(next(menu)));
		shadowOf(menu).clickMenuItem(R.id.action_setting);
		assertEquals("ServerPreference", screen(next(menu)));
		shadowOf(menu).clickMenuItem(R.id.action_help);
		// Help starts a screen whose sUrl extra points at the menu's help page on the server host.
		assertEquals("http://" + SERVER + "/FoodCourtCC/Help/Menu.html", next(menu).getStringExtra("sUrl"));

		// A password is stored first so the check after confirming the back dialog shows it reset
		// to an empty string. Were the key missing, the null default would come back instead.
		context().getSharedPreferences("FoodCourtUserInfo", 0).edit().putString("prfPassword", "1234").commit();
		menu.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Login", screen(next(menu)));
		assertEquals("", context().getSharedPreferences("FoodCourtUserInfo", 0).getString("prfPassword", null));
	}

	@Test
	public void settingMenuShowsItsGroupAndGoesBackToMainMenu() {
		signInAdmin();
		SettingMenu menu = open(SettingMenu.class);
		List<String> labels = labels(menu);
		assertEquals(13, labels.size());
		assertEquals(menu.getString(R.string.trader), labels.get(0));
		assertEquals("Trader", screen(tapRow(menu, R.id.mnmGrvItem, 0)));
		menu = open(SettingMenu.class);
		// Back from the setting menu starts MainMenu.
		menu.onBackPressed();
		assertEquals("MainMenu", screen(next(menu)));
	}

	@Test
	public void aGroupsRightsDecideTheRowsItsUsersSee() {
		signIn("cashier", "U", "U001");
		MainMenu menu = open(MainMenu.class);
		assertEquals(Arrays.asList(menu.getString(R.string.menu_pos), menu.getString(R.string.cash_process),
				menu.getString(R.string.menu_report)), labels(menu));
		// With this sign-in's rights, Main loses only the setting row and the Setting grid is
		// empty.
		assertEquals(0, labels(open(SettingMenu.class)).size());
	}

	@Test
	public void aDeadServerLeavesTheMenusEmptyAndSaysSo() {
		signInAdmin();
		// Every menu opened after the server goes down shows an empty grid and the network-error
		// toast.
		serverDown();
		for (Class<? extends Activity> screen : Arrays.asList(MainMenu.class, SettingMenu.class, ReportMenu.class)) {
			Activity menu = open(screen);
			assertEquals(0, labels(menu).size());
			assertEquals(menu.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void startUpOpensTheUsersStartScreen() {
		signInAdmin();
		// sStartUp names the screen by the same bare name that screen() yields.
		StartUp start = open(new Intent(context(), StartUp.class).putExtra("sStartUp", "SettingMenu"), StartUp.class);
		assertEquals("SettingMenu", screen(next(start)));
	}

	@Test
	public void aCodeThatNamesNoScreenOpensNothing() throws Exception {
		signInAdmin();
		StartUp start = open(new Intent(context(), StartUp.class).putExtra("sStartUp", "NoSuchScreen"), StartUp.class);
		// An unknown code starts nothing and leaves no dialog showing.
		assertNull(next(start));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Each group gets a row with the unknown code at Sort 99. The tap below takes the grid's
		// last row and expects it to be this one.
		for (String group : new String[] {"Main", "Setting", "Report"})
			Db.update("INSERT INTO menu (MenuGroup, Sort, AppCode, AppTranSlate, AppImage) VALUES (?, 99, 'NoSuchScreen', '', '')", group);
		try {
			for (Class<? extends Activity> screen : Arrays.asList(MainMenu.class, SettingMenu.class, ReportMenu.class)) {
				Activity menu = open(screen);
				assertNull(tapRow(menu, R.id.mnmGrvItem, labels(menu).size() - 1));
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
		} finally {
			Db.update("DELETE FROM menu WHERE AppCode='NoSuchScreen'");
		}
	}
}
