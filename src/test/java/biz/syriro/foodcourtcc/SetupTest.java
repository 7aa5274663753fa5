/*
 * Drives the shop setup screens under Robolectric: traders, their product types, their products
 * and the gallery of product images. Tests seed rows through Db, act through clicks, dialogs and
 * long-press context menus, and read back both the tables and the captions the lists show. An
 * upload goes through PickedImage, a content provider under media.picked that answers the
 * gallery's pick with a file path, and served fetches the uploaded file back from the server to
 * compare bytes. @Config gives a 2000dp-high screen, so lists lay out enough rows for getChildAt
 * to reach the positions the tests use.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import foodcourt.stub.Db;

/** Shop setup: traders, product types, products and the image gallery, from the Setting menu on the stand-ins. */
@Config(qualifiers = "h2000dp")
public class SetupTest extends AppTest {

	/** The captions a list or grid shows, from its adapter's row views. */
	static List<String> rows(AdapterView<?> list, int textId) {
		// With textId 0 the row view itself is taken as the TextView; getView runs for every
		// position, so rows not laid out are read too.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
		}
		return rows;
	}

	/** Long-presses a row, as a user would, and picks an item of the context menu it opens. */
	static void contextItem(AdapterView<?> list, int position, int item) {
		// Idling first lets the list lay out its children after a data change; getChildAt counts
		// from the first visible row, which the tall screen keeps at position 0.
		ShadowLooper.idleMainLooper();
		list.getChildAt(position).performLongClick();
		ShadowLooper.idleMainLooper();
		// The long press opens the context menu as an AlertDialog; clicking its list row by index
		// picks the item.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.getListView().performItemClick(null, item, item);
		// Idling runs whatever the picked item posted, such as the dialog it opens.
		ShadowLooper.idleMainLooper();
	}

	static void set(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Intent traderIntent(String id, String name) {
		// Opens ProductType as the trader list does, with the trader's id and name.
		return new Intent(context(), ProductType.class).putExtra("sCallFrom", "Trader").putExtra("sTraderID", id)
				.putExtra("sTraderName", name);
	}

	@Test
	public void tradersAreListedAddedEditedAndDeleted() throws Exception {
		signInAdmin();
		// Row 0 of the Setting menu opens Trader.
		Trader trader = open(tapRow(open(SettingMenu.class), R.id.mnmGrvItem, 0), Trader.class);
		AdapterView<?> grid = (AdapterView<?>) trader.findViewById(R.id.trdGrdView);
		assertEquals("Rice Corner", rows(grid, R.id.trdrTxtTraderName).get(0));

		// Both adds use S401: the first saves Salad Bar, and the second is refused with the
		// duplicate-trader toast, so the name stays Salad Bar.
		for (String name : new String[] {"Salad Bar", "Another"}) {
			trader.findViewById(R.id.trdFbtAdd).performClick();
			Dialog edit = ShadowDialog.getLatestDialog();
			set(edit, R.id.tdeEdtTraderID, "S401");
			set(edit, R.id.tdeEdtTraderName, name);
			set(edit, R.id.tdeEdtGP, "15");
			edit.findViewById(R.id.tdeIbtSave).performClick();
		}
		assertEquals(trader.getString(R.string.dupplicate_trader_found), ShadowToast.getTextOfLatestToast());
		assertEquals("Salad Bar", Db.value("SELECT TraderName FROM trader WHERE TraderID='S401'"));
		// The row is found by trader id rather than assumed, because other traders are listed too.
		int row = rows(grid, R.id.trdrTxtTraderID).indexOf("S401");

		// Context item 0 opens the edit dialog, where the 15 typed in shows back as 15.00.
		contextItem(grid, row, 0);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("15.00", ((TextView) edit.findViewById(R.id.tdeEdtGP)).getText().toString());
		set(edit, R.id.tdeEdtTraderName, "Salad & Soup");
		edit.findViewById(R.id.tdeIbtSave).performClick();
		assertEquals("Salad & Soup", Db.value("SELECT TraderName FROM trader WHERE TraderID='S401'"));
		assertEquals("Salad & Soup", rows(grid, R.id.trdrTxtTraderName).get(row));

		// Delete from the same dialog asks first; after yes, the trader is gone from both the
		// table and the grid.
		contextItem(grid, row, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tdeIbtDelete).performClick();
		yes();
		assertNull(Db.value("SELECT TraderName FROM trader WHERE TraderID='S401'"));
		assertEquals(-1, rows(grid, R.id.trdrTxtTraderID).indexOf("S401"));
	}

	@Test
	public void theTraderListOpensEmptyAndSaysWhenTheServerIsDown() {
		signInAdmin();
		// The server is down before the list opens: an empty grid and the network toast.
		serverDown();
		Trader trader = open(Trader.class);
		assertEquals(0, ((AdapterView<?>) trader.findViewById(R.id.trdGrdView)).getAdapter().getCount());
		assertEquals(trader.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTraderWhoseDetailsCannotBeReadIsNotOpenedBlank() throws Exception {
		signInAdmin();
		Db.update("INSERT INTO trader (TraderID, TraderName) VALUES ('S408', 'Noodle Bar')");
		Trader trader = open(Trader.class);
		AdapterView<?> grid = (AdapterView<?>) trader.findViewById(R.id.trdGrdView);
		// Deleting the row after the grid has loaded leaves S408 listed while its details can no
		// longer be read.
		Db.update("DELETE FROM trader WHERE TraderID='S408'");
		contextItem(grid, rows(grid, R.id.trdrTxtTraderID).indexOf("S408"), 0);
		assertEquals(trader.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
		// The latest dialog has no tdeIbtSave, so no edit dialog opened for the missing trader.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tdeIbtSave));
	}

	@Test
	public void aTraderIsSetAsThisDevicesAndPosSellsItsProducts() throws Exception {
		signInAdmin();
		Db.update("INSERT INTO trader (TraderID, TraderName) VALUES ('S402', 'Juice Stand')");
		Db.update("INSERT INTO product_type (TraderID, Description) VALUES ('S402', 'Juices')");
		Db.update("INSERT INTO product (TraderID, ProductCode, ProductName, ProductTypeID, RetailPrice) SELECT 'S402', 'J01',"
				+ " 'Orange juice', RecordID, 35 FROM product_type WHERE TraderID='S402'");
		Trader trader = open(Trader.class);
		AdapterView<?> grid = (AdapterView<?>) trader.findViewById(R.id.trdGrdView);
		// Context item 1 makes S402 this device's trader by writing prfGroupName.
		contextItem(grid, rows(grid, R.id.trdrTxtTraderID).indexOf("S402"), 1);
		assertEquals("S402", context().getSharedPreferences("FoodCourtServerPref", 0).getString("prfGroupName", null));

		// The POS then shows that trader's name, its only type and its one product.
		POS pos = open(POS.class);
		assertEquals("Juice Stand", ((TextView) pos.findViewById(R.id.posTxtTraderDesc)).getText().toString());
		assertEquals("Juices", ((Spinner) pos.findViewById(R.id.posSpnProductType)).getSelectedItem());
		assertEquals(Arrays.asList("Orange juice"), rows((AdapterView<?>) pos.findViewById(R.id.posGrdItem), R.id.posTxtProductName));
	}

	@Test
	public void productTypesAreAddedEditedAndDeleted() throws Exception {
		signInAdmin();
		Db.update("INSERT INTO trader (TraderID, TraderName) VALUES ('S403', 'Soup Pot')");
		ProductType types = open(traderIntent("S403", "Soup Pot"), ProductType.class);
		ListView list = (ListView) types.findViewById(R.id.listview);

		// The second "Soups" is a duplicate: the toast shows and the dialog stays open, so revert
		// closes it and only two types are listed.
		for (String description : new String[] {"Soups", "Sides", "Soups"}) {
			types.findViewById(R.id.pdtFbtAdd).performClick();
			set(ShadowDialog.getLatestDialog(), R.id.pteEdtDescription, description);
			ShadowDialog.getLatestDialog().findViewById(R.id.pteIbtSave).performClick();
		}
		assertEquals(types.getString(R.string.error_duplicate_data), ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().findViewById(R.id.pteIbtRevert).performClick();
		assertEquals(Arrays.asList("Soups", "Sides"), rows(list, 0));

		// Tapping row 1 opens it for editing, and saving renames Sides to Bread in place.
		list.performItemClick(null, 1, 1);
		set(ShadowDialog.getLatestDialog(), R.id.pteEdtDescription, "Bread");
		ShadowDialog.getLatestDialog().findViewById(R.id.pteIbtSave).performClick();
		assertEquals(Arrays.asList("Soups", "Bread"), rows(list, 0));

		// Row 0 is deleted after yes, leaving Bread in both the list and the table.
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.pteIbtDelete).performClick();
		yes();
		assertEquals(Arrays.asList("Bread"), rows(list, 0));
		assertEquals("Bread", Db.value("SELECT GROUP_CONCAT(Description) FROM product_type WHERE TraderID='S403'"));
	}

	@Test
	public void productTypesAreDraggedIntoOrderAndOpenTheirProducts() throws Exception {
		signInAdmin();
		Db.update("INSERT INTO trader (TraderID, TraderName) VALUES ('S404', 'Tea House')");
		Db.update("INSERT INTO product_type (TraderID, Description, Sort) VALUES ('S404', 'Tea', 0), ('S404', 'Cake', 1),"
				+ " ('S404', 'Coffee', 2)");
		ProductType types = open(traderIntent("S404", "Tea House"), ProductType.class);
		ListView list = (ListView) types.findViewById(R.id.listview);

		// A long press on the third row (Coffee) picks it up; moving and lifting just inside the
		// top row drops it first, giving Coffee, Tea, Cake.
		View top = list.getChildAt(0);
		list.getChildAt(2).performLongClick();
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, top.getLeft() + 1, top.getTop() + 1, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, top.getLeft() + 1, top.getTop() + 1, 0));
		assertEquals(Arrays.asList("Coffee", "Tea", "Cake"), rows(list, 0));
		// The order is saved only by the save button, which rewrites Sort so GROUP_CONCAT by Sort
		// returns the new order.
		types.findViewById(R.id.pdtFbtSave).performClick();
		assertEquals("Coffee,Tea,Cake",
				Db.value("SELECT GROUP_CONCAT(Description ORDER BY Sort) FROM product_type WHERE TraderID='S404'"));

		// Reopened with the mode toggle on, tapping a type opens its products; row 1 is now Tea,
		// so FoodMenu gets Tea and S404.
		types = open(traderIntent("S404", "Tea House"), ProductType.class);
		((ToggleButton) types.findViewById(R.id.pdtTogMode)).setChecked(true);
		((ListView) types.findViewById(R.id.listview)).performItemClick(null, 1, 1);
		Intent menu = next(types);
		assertEquals(FoodMenu.class.getName(), menu.getComponent().getClassName());
		assertEquals("Tea", menu.getStringExtra("sProductType"));
		assertEquals("S404", menu.getStringExtra("sTraderID"));
	}

	@Test
	public void productsAreAddedWithAGalleryImageEditedAndDeleted() throws Exception {
		signInAdmin();
		Db.update("INSERT INTO trader (TraderID, TraderName) VALUES ('S405', 'Curry Place')");
		Db.update("INSERT INTO product_type (TraderID, Description) VALUES ('S405', 'Rice'), ('S405', 'Curries')");
		// The gallery row's keyword holds S405, which the search finds later.
		Db.update("INSERT INTO gallery (gr_file_name, gr_keyword) VALUES ('s405-curry.png', 'S405 curry')");
		Intent intent = new Intent(context(), FoodMenu.class).putExtra("sCallFrom", "Trader").putExtra("sTraderID", "S405")
				.putExtra("sTraderName", "Curry Place").putExtra("sProductType", "Curries");
		FoodMenu menu = open(intent, FoodMenu.class);
		menu.findViewById(R.id.fpdFbtAdd).performClick();
		FoodMenuEdit edit = open(next(menu), FoodMenuEdit.class);
		((EditText) edit.findViewById(R.id.fdpeEdtProductCode)).setText("C01");
		((EditText) edit.findViewById(R.id.fdpeEdtProductName)).setText("Green curry");
		((EditText) edit.findViewById(R.id.fdpeEdtRetailPrice)).setText("60");
		((EditText) edit.findViewById(R.id.fdpeEdtRemark)).setText("hot");
		// Tapping the image opens ProductGallery; picking row 0 returns to FoodMenuEdit with the
		// typed fields still filled.
		edit.findViewById(R.id.fdpeImgProduct).performClick();

		ProductGallery gallery = open(next(edit), ProductGallery.class);
		((EditText) gallery.findViewById(R.id.pglTxtSearch)).setText("S405");
		gallery.findViewById(R.id.pglIbtSearch).performClick();
		((AdapterView<?>) gallery.findViewById(R.id.pglGrdView)).performItemClick(null, 0, 0);
		edit = open(next(gallery), FoodMenuEdit.class);
		assertEquals("Green curry", ((EditText) edit.findViewById(R.id.fdpeEdtProductName)).getText().toString());
		edit.findViewById(R.id.fdpeIbtSave).performClick();
		// The saved product has the Curries type passed in sProductType, price 60.00, the remark
		// and the picked file name.
		assertEquals(Arrays.asList("Curries", "Green curry", "60.00", "hot", "s405-curry.png"), new ArrayList<String>(Db.row(
				"SELECT t.Description, ProductName, RetailPrice, Remark, ProductImageFile FROM product p JOIN product_type t"
				+ " ON t.RecordID=p.ProductTypeID WHERE p.TraderID='S405' AND ProductCode='C01'").values()));

		// After saving, the edit screen goes back to FoodMenu, whose grid shows the product;
		// tapping it reopens the edit to change the price to 65.
		menu = open(next(edit), FoodMenu.class);
		AdapterView<?> grid = (AdapterView<?>) menu.findViewById(R.id.fpdGrdView);
		assertEquals(Arrays.asList("Green curry"), rows(grid, R.id.fdprTxtProductName));
		grid.performItemClick(null, 0, 0);
		edit = open(next(menu), FoodMenuEdit.class);
		((EditText) edit.findViewById(R.id.fdpeEdtRetailPrice)).setText("65");
		edit.findViewById(R.id.fdpeIbtSave).performClick();
		assertEquals("65.00", Db.value("SELECT RetailPrice FROM product WHERE TraderID='S405' AND ProductCode='C01'"));

		menu = open(next(edit), FoodMenu.class);
		((AdapterView<?>) menu.findViewById(R.id.fpdGrdView)).performItemClick(null, 0, 0);
		edit = open(next(menu), FoodMenuEdit.class);
		// Delete asks first; after yes, the product is gone and the edit screen goes back to
		// FoodMenu.
		edit.findViewById(R.id.fdpeIbfDelete).performClick();
		yes();
		assertNull(Db.value("SELECT ProductName FROM product WHERE TraderID='S405'"));
		assertEquals(FoodMenu.class.getName(), next(edit).getComponent().getClassName());
	}

	/** Stands in for the device's media store: the picked image's row, with the file's path. */
	public static class PickedImage extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; tests set it before
		 * registering the provider.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static byte[] served(String file) throws Exception {
		// The uploaded file is read back over HTTP from the server's product image folder under
		// the same name.
		try (InputStream in = new URL("http://" + SERVER + "/FoodCourtCC/Data/FCC01/Images/Product/" + file).openStream()) {
			return in.readAllBytes();
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	static Intent galleryFrom(String caller) {
		// Empty search text and selection "0", with sCallFrom naming the screen the gallery goes
		// back to.
		return new Intent(context(), ProductGallery.class).putExtra("sTextSearch", "").putExtra("sSelectItem", "0")
				.putExtra("sCallFrom", caller);
	}

	@Test
	public void anUploadedImageIsServedRenamedAndDeletedOnlyWhenConfirmed() throws Exception {
		signInAdmin();
		// A real 4 × 4 PNG in a temp folder, so the upload has image bytes to send.
		File png = new File(Files.createTempDirectory("picked").toFile(), "s406-noodles.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		PickedImage.path = png.getPath();
		Robolectric.setupContentProvider(PickedImage.class, "media.picked");
		// Row 3 of the Setting menu opens the gallery, whose add button starts an ACTION_PICK for
		// a result.
		ProductGallery gallery = open(tapRow(open(SettingMenu.class), R.id.mnmGrvItem, 3), ProductGallery.class);
		gallery.findViewById(R.id.pglFbtAdd).performClick();
		Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answering the pick with that URI uploads the file: the server serves the same bytes, and
		// a gallery row with an empty keyword exists.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.picked/1")));
		assertArrayEquals(Files.readAllBytes(png.toPath()), served("s406-noodles.png"));
		assertEquals("", Db.value("SELECT gr_keyword FROM gallery WHERE gr_file_name='s406-noodles.png'"));

		AdapterView<?> grid = (AdapterView<?>) gallery.findViewById(R.id.pglGrdView);
		// The position is the number of empty-keyword rows whose file name sorts before
		// s406-noodles.png, so the grid is expected to list those rows in file-name order; context
		// item 0 opens the rename dialog.
		contextItem(grid, Integer.parseInt(Db.value("SELECT COUNT(*) FROM gallery WHERE gr_keyword='' AND gr_file_name<'s406-noodles.png'")), 0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("S406 noodles");
		// The text in the dialog's EditText becomes the gallery row's keyword.
		yes();
		assertEquals("S406 noodles", Db.value("SELECT gr_keyword FROM gallery WHERE gr_file_name='s406-noodles.png'"));

		((EditText) gallery.findViewById(R.id.pglTxtSearch)).setText("S406");
		gallery.findViewById(R.id.pglIbtSearch).performClick();
		assertEquals(Arrays.asList("S406 noodles"), rows(grid, R.id.pglrTxtDesc));
		// Item 1 asks before deleting: the negative button keeps the served file, while yes
		// removes the file, the row and the grid entry.
		contextItem(grid, 0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertArrayEquals(Files.readAllBytes(png.toPath()), served("s406-noodles.png"));
		contextItem(grid, 0, 1);
		yes();
		assertNull(served("s406-noodles.png"));
		assertNull(Db.value("SELECT gr_keyword FROM gallery WHERE gr_file_name='s406-noodles.png'"));
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** The gallery's add button, and the device's picker answering with the image at the path. */
	static void addPicked(ProductGallery gallery, String path) {
		// The path is set before the provider is registered, so its query answers with this file.
		PickedImage.path = path;
		Robolectric.setupContentProvider(PickedImage.class, "media.picked");
		gallery.findViewById(R.id.pglFbtAdd).performClick();
		shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.picked/1")));
	}

	@Test
	public void aPickedFileThatIsNoImageIsStillUploaded() throws Exception {
		signInAdmin();
		File broken = new File(Files.createTempDirectory("picked").toFile(), "s410-broken.png");
		// The bytes are text, not a picture, and the upload still sends them unchanged.
		Files.write(broken.toPath(), "not a picture".getBytes());
		ProductGallery gallery = open(galleryFrom("SettingMenu"), ProductGallery.class);
		addPicked(gallery, broken.getPath());
		assertArrayEquals(Files.readAllBytes(broken.toPath()), served("s410-broken.png"));
	}

	@Test
	public void anUploadThatCannotReachTheServerIsTold() throws Exception {
		signInAdmin();
		File png = new File(Files.createTempDirectory("picked").toFile(), "s409-rice.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// With the server down, the upload ends in an alert saying the file cannot be uploaded.
		serverDown();
		ProductGallery gallery = open(galleryFrom("SettingMenu"), ProductGallery.class);
		addPicked(gallery, png.getPath());
		assertEquals("Cannot Upload file!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theGallerySearchesSortsAndDeletesSeveral() throws Exception {
		signInAdmin();
		Db.update("INSERT INTO gallery (gr_file_name, gr_keyword) VALUES ('s407-a.png', 'S407 apple'), ('s407-b.png', 'S407 banana'),"
				+ " ('s407-c.png', 'S407 cherry')");
		ProductGallery gallery = open(galleryFrom("SettingMenu"), ProductGallery.class);
		AdapterView<?> grid = (AdapterView<?>) gallery.findViewById(R.id.pglGrdView);
		((EditText) gallery.findViewById(R.id.pglTxtSearch)).setText("S407");
		gallery.findViewById(R.id.pglIbtSearch).performClick();
		// The search lists the three S407 rows, sort position 1 reverses them, and refresh keeps
		// all three.
		assertEquals(Arrays.asList("S407 apple", "S407 banana", "S407 cherry"), rows(grid, R.id.pglrTxtDesc));
		((Spinner) gallery.findViewById(R.id.pglSpnSort)).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("S407 cherry", "S407 banana", "S407 apple"), rows(grid, R.id.pglrTxtDesc));
		gallery.findViewById(R.id.pglFbtRefresh).performClick();
		assertEquals(3, grid.getAdapter().getCount());

		// Delete opens SelectDeleteGallery; apple and cherry are ticked on their rows, found by
		// caption, and update deletes them.
		gallery.findViewById(R.id.pglFbtDelete).performClick();
		SelectDeleteGallery select = open(next(gallery), SelectDeleteGallery.class);
		ListView list = (ListView) select.findViewById(R.id.lvMain);
		List<String> names = rows(list, R.id.gaerTxtDesc);
		for (String name : new String[] {"S407 apple", "S407 cherry"})
			list.getChildAt(names.indexOf(name)).findViewById(R.id.gaerCbxSelect).performClick();
		select.findViewById(R.id.gaeBtnUpdate).performClick();
		assertEquals("S407 banana", Db.value("SELECT GROUP_CONCAT(gr_keyword) FROM gallery WHERE gr_file_name LIKE 's407-%'"));

		// Back in the gallery, the search text S407 is kept and only banana is listed.
		gallery = open(next(select), ProductGallery.class);
		assertEquals("S407", ((EditText) gallery.findViewById(R.id.pglTxtSearch)).getText().toString());
		assertEquals(Arrays.asList("S407 banana"), rows((AdapterView<?>) gallery.findViewById(R.id.pglGrdView), R.id.pglrTxtDesc));
	}

	@Test
	public void theGalleryGoesBackToTheMenuThatOpenedIt() {
		signInAdmin();
		ProductGallery gallery = open(galleryFrom("SettingMenu"), ProductGallery.class);
		// Revert goes back to SettingMenu, the screen named in sCallFrom; opened from CardMenu row
		// 4, back goes to CardMenu.
		gallery.findViewById(R.id.pglIbtRevert).performClick();
		assertEquals(SettingMenu.class.getName(), next(gallery).getComponent().getClassName());
		gallery = open(tapRow(open(CardMenu.class), R.id.mnmGrvItem, 4), ProductGallery.class);
		gallery.onBackPressed();
		assertEquals(CardMenu.class.getName(), next(gallery).getComponent().getClassName());
	}
}
