/*
 * Reads each group's AppCode rows from the menu table in Sort order and holds the menu grid
 * against them. The grid's count must match. Tapping row i must start the screen whose bare name
 * equals row i's AppCode, and that screen must open as an instance of the same class.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import foodcourt.stub.Db;

/** Every row of each menu group opens the screen it names, as a user taps it, and that screen opens. */
public class MenuRowsTest extends AppTest {

	/**
	 * The admin sign-in matters because a user's rights decide which rows the grid shows, as
	 * MenuTest checks. With fewer rights the grid count would fall below the table's.
	 */
	private static void opensEveryRow(Class<? extends Activity> menu, String group) throws Exception {
		signInAdmin();
		List<Map<String, String>> rows = Db.rows("SELECT AppCode FROM menu WHERE MenuGroup=? ORDER BY Sort", group);
		// An empty group would make the loop pass without checking anything.
		assertFalse(rows.isEmpty());
		assertEquals(rows.size(), ((GridView) open(menu).findViewById(R.id.mnmGrvItem)).getAdapter().getCount());
		for (int i = 0; i < rows.size(); i++) {
			// A fresh menu for each row keeps one tap's started screen apart from the next row's.
			Intent intent = tapRow(open(menu), R.id.mnmGrvItem, i);
			assertEquals(rows.get(i).get("AppCode"), MenuTest.screen(intent));
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			assertEquals(screen, open(intent, screen).getClass());
		}
	}

	@Test
	public void mainGroup() throws Exception {
		opensEveryRow(MainMenu.class, "Main");
	}

	@Test
	public void settingGroup() throws Exception {
		opensEveryRow(SettingMenu.class, "Setting");
	}

	@Test
	public void cardGroup() throws Exception {
		opensEveryRow(CardMenu.class, "Card");
	}

	@Test
	public void reportGroup() throws Exception {
		opensEveryRow(ReportMenu.class, "Report");
	}
}
