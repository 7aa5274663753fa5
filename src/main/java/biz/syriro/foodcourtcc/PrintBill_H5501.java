/*
 * In onCreate the screen reads the server settings and extras, fetches the printer's paper size
 * and then the matching document format, and posts a click on Print so that printing starts once
 * the layout is up. doPrint opens the built-in printer, sets its language, loads the owner
 * details, prints the optional logo and calls printBody. Subclasses override printBody to print
 * their own tickets with getTicketRows and printTicketHeader. docType and backTo are the other two
 * hooks: they choose the format family and the screen that Back returns to. The two lookups in
 * onCreate must run in order, because the format request depends on the paper size.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zkc5501.sdk.print.language.LanguageModel;
import zkc5501.sdk.print.printer.BuiltInPrinter;

/**
 * Prints one sale bill on the H5501 terminal's built-in printer: the lines PrintBill_ET sends to a
 * network printer (header from the POS58/POS80 format, bill lines, card payments), as text. POS
 * starts it with the extras sCallFrom, sBillNo and sDevice; it prints at once and returns to POS.
 * PrintFillCash_H5501 and PrintRefund_H5501 print their tickets through the same steps.
 */
public class PrintBill_H5501 extends Activity {
	protected String DefaultDatabaseName;
	protected String DefaultGroupName;
	protected String DefaultBaseUrl;
	protected String rBillNo;
	protected String rDevice;
	/**
	 * Stays empty when the printer lookup fails, and the format request then falls back to the 80
	 * variant.
	 */
	protected String strPaperSize = "";
	/** Row 0 of GetDocFormat.php: the labels and the print flags ("1" prints). */
	protected JSONObject rFormat = new JSONObject();
	/**
	 * Owner details for the header are filled by doGetOwnerInfo during doPrint and stay empty if
	 * that request fails.
	 */
	protected String __strOwnerName = "";
	protected String __strAddress1 = "";
	protected String __strAddress2 = "";
	protected String __strPhone = "";
	protected BuiltInPrinter printer = new BuiltInPrinter();
	/**
	 * Example: 1234.5 prints as 1,234.50, and 0.5 prints as .50 because the integer part has no
	 * forced digit.
	 */
	protected DecimalFormat dfAmount = new DecimalFormat("###,###.00");
	/**
	 * A 32-character separator printed between sections.
	 */
	protected String strUnderLine = "--------------------------------";
	/**
	 * printDetail sets this total and printFooter reads it to work out the remaining balance, so
	 * the detail must print first.
	 */
	private float fltTotalProductAmount;
	private Button ibtPrint;
	private Button ibtClose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);
		// Keeps a touch outside the window from finishing the screen in the middle of printing.
		setFinishOnTouchOutside(false);

		SharedPreferences spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultBaseUrl = "http://" + spfServerInfo.getString("prfServerName", "") + "/" + getText(R.string.root) + "/" + getText(R.string.base_version);

		Intent intent = getIntent();
		rBillNo = intent.getStringExtra("sBillNo");
		rDevice = intent.getStringExtra("sDevice");

		Utils.setStrictMode();
		ibtPrint = (Button) findViewById(R.id.ptdButPrint);
		ibtPrint.setOnClickListener(new ClickPrint());
		ibtClose = (Button) findViewById(R.id.ptdButCancel);
		// Both buttons share one listener class, which tells them apart by the view it receives.
		ibtClose.setOnClickListener(new ClickPrint());
		((TextView) findViewById(R.id.ptdTxtMessage)).setText(getText(R.string.bill_no).toString() + " " + rBillNo);

		// The paper size must be known before the format request, which picks the 58 or 80 variant
		// from it.
		doGetPrinterInfo();
		doGetDocFormat();
		// The built-in printer needs no connection: print as soon as the screen is up.
		new Handler().post(new Runnable() {
			public void run() {
				ibtPrint.performClick();
			}
		});
	}

	/** Format family: POS58/POS80 for bills. */
	protected String docType() {
		return "POS";
	}

	/** The screen that started this one. */
	protected Class<?> backTo() {
		return POS.class;
	}

	/**
	 * This is the default bill body: the detail prints only if the header request parsed, and the
	 * footer only if the detail did, so a failed step stops the rest.
	 */
	protected void printBody() {
		if (printHeader()) {
			if (printDetail()) printFooter();
		}
	}

	private void doPrint() {
		// If the printer cannot be opened, nothing is printed and the click handler still returns
		// to the calling screen.
		if (!printer.open()) return;
		LanguageModel thai = new LanguageModel();
		thai.language = "Thai";
		thai.description = "TIS-620";
		thai.code = 26;
		// The language model tells the printer SDK which character set to use, so it is set before
		// any text or image is sent.
		printer.setLanguage(thai);
		// The owner details are loaded just before the header lines use them; a failed request
		// leaves the empty defaults, so those lines print blank.
		doGetOwnerInfo();
		if (rFormat.optString("LogoPrint").equals("1")) printLogo();
		printBody();
		printer.feedPaper(4);
		printer.close();
	}

	private void doGetPrinterInfo() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDevice", rDevice));
		try {
			// A reply that is not valid JSON or has no PaperSize leaves strPaperSize empty.
			strPaperSize = new JSONObject(Utils.getHttpPost(DefaultBaseUrl + "/Scripts/GetPrinterInfo.php", nameValuePairs)).getString("PaperSize");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void doGetDocFormat() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		// Example: paper size "58" with docType POS requests POS58; any other value, including an
		// empty one, requests POS80.
		nameValuePairs.add(new BasicNameValuePair("sDocType", docType() + (strPaperSize.equals("58") ? "58" : "80")));
		try {
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/GetDocFormat.php", nameValuePairs));
			// Only the first row is used; an empty result keeps the empty JSONObject, so every
			// flag reads as an empty string and no flagged line prints.
			if (jArray.length() > 0) rFormat = jArray.getJSONObject(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void doGetOwnerInfo() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		// The owner ID is fixed at 1; if several rows come back, the last row's values are kept.
		nameValuePairs.add(new BasicNameValuePair("sOwnerID", "1"));
		try {
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/GetOwnerInfo.php", nameValuePairs));
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				__strOwnerName = c.getString("Name");
				__strAddress1 = c.getString("Address1");
				__strAddress2 = c.getString("Address2");
				__strPhone = c.getString("Phone");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String doGetTraderName() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		// The group name from the preferences serves as the trader ID here and as sTrader in
		// billParams.
		nameValuePairs.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
		String name = "";
		try {
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/GetTrader.php", nameValuePairs));
			for (int i = 0; i < jArray.length(); i++) {
				// Keeps the last row's name; the result is empty when no row comes back or parsing
				// fails.
				name = jArray.getJSONObject(i).getString("TraderName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return name;
	}

	/** The shop's own logo under Pictures/<database>L/logo_header.bmp, else the header_logo_cc.bmp asset. */
	private void printLogo() {
		String path = Environment.getExternalStorageDirectory() + "/Pictures/" + DefaultDatabaseName + "L/logo_header.bmp";
		// A missing or undecodable file falls back to the bundled asset.
		Bitmap logo = new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
		if (logo == null) {
			try {
				InputStream is = getAssets().open("header_logo_cc.bmp");
				logo = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (logo != null) {
			((ImageView) findViewById(R.id.ptdImageView)).setImageBitmap(logo);
			printer.printImage(logo);
		}
	}

	/**
	 * Database, trader and bill number identify the bill for the header, detail and payment
	 * scripts alike.
	 */
	private List<NameValuePair> billParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTrader", DefaultGroupName));
		nameValuePairs.add(new BasicNameValuePair("sBillNo", rBillNo));
		return nameValuePairs;
	}

	private boolean printHeader() {
		// The trader name is fetched once before the header rows, so each row can print it after
		// the trader code.
		String strTraderName = doGetTraderName();
		try {
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/GetBillHeader.php", billParams()));
			// Each returned row prints its own complete header block.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				printOwnerLines();
				printLine("ReceiptNoTextPrint", rFormat.optString("ReceiptNoText") + " " + c.getString("DocNo"));
				printLine("DateTextPrint", rFormat.optString("DateText") + " " + c.getString("Date") + " " + c.getString("Time"));
				printer.printText(c.getString("Trader") + " " + strTraderName);
				printer.printText(strUnderLine);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure here stops the whole bill, because printBody checks this result.
			return false;
		}
		return true;
	}

	/** Product lines (amount = Qty x Amount) and their total. */
	private boolean printDetail() {
		fltTotalProductAmount = 0;
		try {
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/GetBillDetail.php", billParams()));
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				float fltQty = Float.valueOf(c.getString("Qty"));
				// Amount is treated as a unit price: Qty 3 and Amount 25 print a line of 75.00,
				// followed by " 3 x 25" because the quantity is above one.
				float fltAmount = Float.valueOf(c.getString("Amount")) * fltQty;
				fltTotalProductAmount += fltAmount;
				printer.printColumns(c.getString("ProductName"), dfAmount.format(fltAmount));
				if (fltQty > 1) printer.printText(" " + c.getString("Qty") + " x " + c.getString("Amount"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.doNetworkBroken(this);
			return false;
		}
		printer.printText(strUnderLine);
		// Prints a fixed Thai label beside the sum of all the line amounts above.
		printer.printColumns("\u0e04\u0e48\u0e32\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32", dfAmount.format(fltTotalProductAmount));
		printer.printText(strUnderLine);
		return true;
	}

	/** Money on the cards that paid, each card's payment, and what is left after the products. */
	private void printFooter() {
		try {
			// One row per card that paid for this bill.
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/GetCashTrans.php", billParams()));
			float fltTotalCashAmount = 0;
			for (int i = 0; i < jArray.length(); i++) {
				// The first pass sums BalanceAmount over all cards, so the total can print before
				// the per-card lines.
				fltTotalCashAmount += Float.valueOf(jArray.getJSONObject(i).getString("BalanceAmount"));
			}
			printer.printColumns(rFormat.optString("ReceiptAmountText"), dfAmount.format(fltTotalCashAmount));
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				// Each card line shows the card's ID after the "-ID." prefix, with its SaleAmount
				// on the right.
				printer.printColumns("-ID." + c.getString("CashID"), dfAmount.format(Float.valueOf(c.getString("SaleAmount"))));
			}
			// Example: cards with balances 100 and 50 and products totalling 120 print 30.00 here.
			printer.printColumns(rFormat.optString("GrandTotalAmountText"), dfAmount.format(fltTotalCashAmount - fltTotalProductAmount));
			printer.printText(strUnderLine);
		} catch (JSONException e) {
			// A failure here drops only the footer, since the header and detail are already
			// printed.
			e.printStackTrace();
		}
	}

	/** Rows of a refill or refund ticket from script (GetFillCashTicket.php, GetRefundTicket.php). */
	protected JSONArray getTicketRows(String script) throws JSONException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
		nameValuePairs.add(new BasicNameValuePair("sTicketNo", rBillNo));
		return new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/" + script, nameValuePairs));
	}

	/** Header of one ticket row: shop lines, ticket no, date and time, cashier. */
	protected void printTicketHeader(JSONObject c) throws JSONException {
		// Shares the owner block with bills, so every ticket row starts with the full shop header.
		printOwnerLines();
		printLine("ReceiptNoTextPrint", rFormat.optString("ReceiptNoText") + " " + c.getString("TransNo"));
		printLine("DateTextPrint", rFormat.optString("DateText") + " " + c.getString("Date") + " " + c.getString("Time"));
		printLine("CashierTextPrint", rFormat.optString("CashierText") + " " + c.getString("UserID"));
		printer.printText(strUnderLine);
	}

	private void printOwnerLines() {
		printLine("ReceiptTextPrint", rFormat.optString("ReceiptText"));
		printLine("OwnerNamePrint", __strOwnerName);
		printLine("AddressPrint", __strAddress1 + " " + __strAddress2);
		printLine("PhoneTextPrint", rFormat.optString("PhoneText") + " " + __strPhone);
	}

	/** Prints text when the format's flag is "1". */
	private void printLine(String flag, String text) {
		// A missing flag counts as off, because optString then returns an empty string.
		if (rFormat.optString(flag).equals("1")) printer.printText(text);
	}

	@Override
	public void onBackPressed() {
		// Opens the screen given by backTo and finishes this one, so Back and both buttons all
		// lead there.
		startActivity(new Intent(this, backTo()));
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	/** Print prints and returns to the caller; Close returns without printing. */
	class ClickPrint implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Close skips doPrint but, like Print, goes back through onBackPressed; the automatic
			// click from onCreate takes the Print path.
			if (v == ibtPrint) doPrint();
			onBackPressed();
		}
	}
}
