/*
 * Prints a refund ticket on a network receipt printer and then returns to the cash screen.
 * onCreate reads the server settings and intent extras. onPrint then asks the server for the
 * printer's address and paper size, loads the receipt layout chosen by that paper size, opens a
 * socket to the printer and, after PrintDelay ms, clicks the print button itself. Printing fetches
 * the owner details and the refund rows, renders every line as a bitmap 576 or 384 pixels wide
 * according to strPaperSize, streams the bytes through wfComm, then sends the closing commands in
 * CashOut. PrinterIsReady is changed only by mHandler, which also receives printer status from a
 * reader thread, and JSON parse failures are caught so fields keep their defaults.
 */
package biz.syriro.foodcourtcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zj.wfsdk.WifiCommunication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.biz.command.sdk.Command;
import print.biz.command.sdk.Converter;
import print.biz.command.sdk.PrintPicture;
import print.biz.command.sdk.PrinterCommand;
import print.biz.command.sdk.SaveImage;

import zj.com.customize.sdk.Other;

/**
 * Started with the intent extras sCallFrom, sBillNo and sDevice. CashOut calls equals on
 * sCallFrom, so the caller must supply it.
 */
public class PrintRefundCash_ET extends Activity {
	private static final String TAG = "PrintFillCash_ET";
	private static final boolean DEBUG = true;
	private String DefaultServerType;
	public String DefaultServerName, DefaultDatabaseName, DefaultGroupName;
	private String DefaultCache, DefaultDeviceID, DefaultUserName;
	private String DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl;
	private SharedPreferences spfServerInfo;
	
	private String rCallFrom,rBillNo, rOrderID;
	private String rDevice, rDeviceType, rPrinterType, rPrintAddress, rPrintName, rPaperSize, rPrinter,rUserName,rStatus,rLevel;
	private String rMode, rIMEI, rDescription;
	public String rRotate;
	public String sysDate, sysTime, sysThaiDate;
	private String __strOwnerName, __strAddress1, __strAddress2, __strZipCode, __strPhone, __strFax, __strEmail;
	public String strOwnerName, strAddress1, strAddress2, strZipCode, strPhone, strFax, strEmail, strPrintSystem;
	public String rDateFrom,rDateTo,rBillDate,rCashier,rTableNo,rCustomerCode,rCustomerType,rBillStatus,rBillSave;
	public String rBillAmount,rCreditTerm,rDiscountPercent,rDiscountAmount,rTaxRate,rTaxAmount,rChangeRate;
	public String rReceiveAmount,rChangeAmount;
	public String rProductWithDiscount,rProductWithVat,rProductWithCharge;
	public String rAllowDiscountAmount,rTotalNetAmount,rProductAmount,rProductAmountAfterDiscount,rServiceCharge,rProductAmountAfterServiceCharge,rServiceAmount;
	public String rProductAmountBeforeTax,rTaxType,rNetAmount;
	public String rProductBeforeVat,rDiscountType;;
	private String rProductCode;
	public String strChangeRate,strCustomerCode = "";
	public String strCustomerName = "",rCustomerName = "";
	private float fltTotalProductAmount,fltTotalCashAmount;
	
	/**
	 * Only entries 14, 15 and 16 are sent by this activity, all from CashOut.
	 */
	final byte[][] byteCommands = { 
			{ 0x1b, 0x40, 0x0a },  					// Printer initialization 0
			{ 0x0a }, 								// Print and newline 1
			{ 0x1b, 0x4d, 0x00 }, 					// Font type A 2
			{ 0x1b, 0x4d, 0x01 }, 					// Font type B 3
			{ 0x1d, 0x21, 0x00 }, 					// Font normal 4
			{ 0x1d, 0x21, 0x11 }, 					// Font two times 5
			{ 0x1b, 0x45, 0x00 }, 					// Cancel bold 6
			{ 0x1b, 0x45, 0x01 }, 					// Set bold 7
			{ 0x1b, 0x7b, 0x00 }, 					// Cancel inverse 8
			{ 0x1b, 0x7b, 0x01 }, 					// Set inverse 9
			{ 0x1d, 0x42, 0x00 }, 					// Cancel inverse 10
			{ 0x1d, 0x42, 0x01 }, 					// Set inverse 11
			{ 0x1b, 0x56, 0x00 }, 					// Character rotated 0, 12
			{ 0x1b, 0x56, 0x01 }, 					// Character rotated 90, 13
			{ 0x0a, 0x1d, 0x56, 0x42, 0x01, 0x0a }, // Cut paper 14
			{ 0x1B, 0x42, 0x03, 0x03 },
			{ 0x1B, 0x70, 0x00, 0x50, 0x50 }, //test CashOut
			{0x10,0x14,0x00,0x05,0x05},
			{0x1c,0x2e},//cancle Chinese CMD 18
			{0x1c,0x26},//set Chinese CMD 19
			{0x1F , 0x11, 0x04},//reset printer 20
			{0x1b, 0x63, 0x35, 0x01},
			{0x1b, 0x63, 0x35, 0x00},
			{0x1b, 0x2d, 0x02, 0x1c, 0x2d, 0x02},
			{0x1b, 0x2d, 0x00, 0x1c, 0x2d, 0x00},
			{0x1f, 0x11, 0x03}
			};
	
	ImageView imageViewPicture;
	/**
	 * Milliseconds between opening the socket in onPrint and the automatic print click. If the
	 * connect has not been reported by then, the click only reconnects and nothing is printed
	 * until the user presses Print again.
	 */
	int PrintDelay=2000;
	private static final String CHINESE = "GBK";
	private static final String THAI = "CP874";
	private static final String BIG5 = "BIG5"; 
	private static final String KOREAN = "EUC-KR";
	/**
	 * Message code the reader thread posts to mHandler. It shares the handler's code space with 0,
	 * 1 and 2, so it must stay distinct from them.
	 */
	private static final int WFPRINTER_REVMSG = 6;
	revMsgThread revThred = null;
	
	private WifiCommunication wfComm = null;
	
	private Button ibtPrint = null;
	private Button ibtClose = null;
	private TextView txtMessage = null;

	/**
	 * Rewritten by every print method from strPaperSize before use. It is passed to
	 * Other.createAppIconText when a text line is rendered.
	 */
	private static boolean is58mm = true;
	private int connFlag = 0;
	/**
	 * Set only in mHandler. It decides whether a Print click prints or reconnects, and whether
	 * onBackPressed closes the socket.
	 */
	private boolean PrinterIsReady = false;
	private boolean PrinterIsNetwork = true;

	public String strPrinterType = "";
	public String strPrintAddress = "";
	public String strPaperSize="";
	public String strMacAddress="";
	
	DecimalFormat df = new DecimalFormat("###,##0.00");
	
	String RT1 = "\u0e31\u0e34\u0e35\u0e36\u0e37\u0e48\u0e49\u0e4a\u0e4b\u0e47\u0e4c";
	String RT11 = "\u0e31\u0e34\u0e35\u0e36\u0e37";
	String RT2 = "\u0e38\u0e39";
	String LT1 = "";
	String LT2 = "";
	String LT21 = "";
	String LT3 = "";
	DecimalFormat DF1 = new DecimalFormat("###,##0.00");
	DecimalFormat DF2 = new DecimalFormat("#,###,##0.00");

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// doInitial must run before onPrint, because it fills DefaultBaseUrl, rDevice, rBillNo and
		// the button that onPrint clicks.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);
		imageViewPicture = (ImageView) findViewById(R.id.ptdImageView);
		// [1] เริ่มต้นใช้งาน
		doInitial();
		
		// [2] Start Print
		onPrint();
	}
	
	private void onPrint(){
		// Printer info is loaded first because doGetDocFormat picks the RUT58 or RUT80 layout from
		// strPaperSize.
		doGetPrinterInfo();
		doGetDocFormat();
		// Without a format row there is nothing to print: tell and go back.
		if (arrReceiptFormat.isEmpty()) {
			Utils.doNetworkBroken(PrintRefundCash_ET.this);
			onBackPressed();
			return;
		}
		
		// mHandler is handed to the connection so that connect and disconnect events reach it and
		// set PrinterIsReady.
		wfComm = new WifiCommunication(mHandler);
		// สั่งพิมพ์ด้วย WIFI
		wfComm.initSocket(strPrintAddress, 9100);// สั่งพิมพ์ด้วย WIFI
	
		// The Handler is created on the UI thread during onCreate, so the delayed click also runs
		// there. It fires once only.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				ibtPrint.performClick();
			}
		}, PrintDelay);
	}
	public boolean rfmLogoPrint,rfmOwnerNamePrint,rfmAddressPrint,rfmPhoneTextPrint,rfmReceiptTextPrint,rfmReceiptNoTextPrint,rfmDateTextPrint,rfmCashierTextPrint,rfmCustomerPrint,rfmTableNoTextPrint,rfmFooterTextPrint,rfmSerialNoTextPrint;
	public String rfmOwnerName,rfmOwnerNameSize,rfmAddress,rfmAddressSize,rfmPhoneText,rfmPhoneTextSize,rfmReceiptText,rfmReceiptTextSize,rfmReceiptNoText,rfmReceiptText2,rfmReceiptNoTextSize,rfmDateText,rfmDateTextSize,rfmCashierText,rfmCashierTextSize,rfmCustomerSize,rfmTableNoText,rfmTableNoTextSize,rfmTotalAmountText,rfmDiscountText,rfmChargeText,rfmTaxText,rfmGrandTotalAmountText,rfmReceiptAmountText,rfmChangeAmountText,rfmFooterText,rfmFooterTextSize,rfmSerialNoText,rfmSerialNoTextSize,rfmAmountText;
	public String rfmAddress2, rfmAddress3, rfmPayWithCreditText,rfmPayWithOtherText,rfmFooterText2,rfmFooterText3;
	ArrayList<HashMap<String, String>> arrReceiptFormat,arrBillDetail;
	/**
	 * A paper size of "58" selects layout RUT58. Anything else, including an empty value after a
	 * failed printer lookup, selects RUT80. Only row 0 is used. When no row comes back, the
	 * list is left empty and the fields below are not read.
	 */
	private void doGetDocFormat() {
		String result = "";
		String url = DefaultBaseUrl + "/Scripts/GetDocFormat.php";
		rfmOwnerName = "";
		String sDocType = "RUT80";
		if (strPaperSize.equals("58")){
			sDocType = "RUT58";
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDocType", sDocType));

		arrReceiptFormat = new ArrayList<HashMap<String, String>>();
		try {
			result = Utils.getJSONUrl(url, nameValuePairs);
			JSONArray data = new JSONArray(result);

			// getString throws JSONException when a key is missing, which ends the loop. Rows read
			// before that stay in the list, and the failing row is dropped.
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mLogoPrint", obj.getString("LogoPrint"));
				map.put("mOwnerNamePrint", obj.getString("OwnerNamePrint"));
				map.put("mOwnerName", obj.getString("OwnerName"));
				map.put("mOwnerNameSize", obj.getString("OwnerNameSize"));
				map.put("mAddressPrint", obj.getString("AddressPrint"));
				map.put("mAddress", obj.getString("Address"));
				map.put("mAddress2", obj.getString("Address2"));
				map.put("mAddress3", obj.getString("Address3"));
				map.put("mAddressSize", obj.getString("AddressSize"));
				map.put("mPhoneTextPrint", obj.getString("PhoneTextPrint"));
				map.put("mPhoneText", obj.getString("PhoneText"));
				map.put("mPhoneTextSize", obj.getString("PhoneTextSize"));
				map.put("mReceiptTextPrint", obj.getString("ReceiptTextPrint"));
				map.put("mReceiptText", obj.getString("ReceiptText"));
				map.put("mReceiptText2", obj.getString("ReceiptText2"));
				map.put("mReceiptTextSize", obj.getString("ReceiptTextSize"));
				map.put("mReceiptNoTextPrint", obj.getString("ReceiptNoTextPrint"));
				map.put("mReceiptNoText", obj.getString("ReceiptNoText"));
				map.put("mReceiptNoTextSize", obj.getString("ReceiptNoTextSize"));
				map.put("mDateTextPrint", obj.getString("DateTextPrint"));
				map.put("mDateText", obj.getString("DateText"));
				map.put("mDateTextSize", obj.getString("DateTextSize"));
				map.put("mCashierTextPrint", obj.getString("CashierTextPrint"));
				map.put("mCashierText", obj.getString("CashierText"));
				map.put("mCashierTextSize", obj.getString("CashierTextSize"));
				map.put("mSerialNoTextPrint", obj.getString("SerialNoTextPrint"));
				map.put("mSerialNoText", obj.getString("SerialNoText"));
				map.put("mSerialNoTextSize", obj.getString("SerialNoTextSize"));
				map.put("mCustomerPrint", obj.getString("CustomerPrint"));
				map.put("mCustomerSize", obj.getString("CustomerSize"));
				map.put("mTableNoTextPrint", obj.getString("TableNoTextPrint"));
				map.put("mTableNoText", obj.getString("TableNoText"));
				map.put("mTableNoTextSize", obj.getString("TableNoTextSize"));
				map.put("mFooterTextPrint", obj.getString("FooterTextPrint"));
				map.put("mFooterText", obj.getString("FooterText"));
				map.put("mFooterText2", obj.getString("FooterText2"));
				map.put("mFooterText3", obj.getString("FooterText3"));
				map.put("mFooterTextSize", obj.getString("FooterTextSize"));
				map.put("mTotalAmountText", obj.getString("TotalAmountText"));
				map.put("mDiscountText", obj.getString("DiscountText"));
				map.put("mAmountText", obj.getString("AmountText"));
				map.put("mChargeText", obj.getString("ChargeText"));
				map.put("mTaxText", obj.getString("TaxText"));
				map.put("mGrandTotalAmountText", obj.getString("GrandTotalAmountText"));
				map.put("mReceiptAmountText", obj.getString("ReceiptAmountText"));
				map.put("mChangeAmountText", obj.getString("ChangeAmountText"));
				map.put("mPayWithCreditText", obj.getString("PayWithCreditText"));
				map.put("mPayWithOtherText", obj.getString("PayWithOtherText"));
				arrReceiptFormat.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (arrReceiptFormat.isEmpty()) {
			return;
		}
		// Every Print flag is true only when the server sent exactly "1". Any other value, "0" or
		// "true" included, turns that line off.
		rfmLogoPrint = arrReceiptFormat.get(0).get("mLogoPrint").toString().equals("1");
		rfmOwnerNamePrint = arrReceiptFormat.get(0).get("mOwnerNamePrint").toString().equals("1");
		rfmOwnerName = arrReceiptFormat.get(0).get("mOwnerName").toString();
		rfmOwnerNameSize = arrReceiptFormat.get(0).get("mOwnerNameSize").toString();
		rfmAddressPrint = arrReceiptFormat.get(0).get("mAddressPrint").toString().equals("1");
		rfmAddress = arrReceiptFormat.get(0).get("mAddress").toString();
		rfmAddressSize = arrReceiptFormat.get(0).get("mAddressSize").toString();
		rfmAddress2 = arrReceiptFormat.get(0).get("mAddress2").toString();
		rfmAddress3 = arrReceiptFormat.get(0).get("mAddress3").toString();
		rfmPhoneTextPrint = arrReceiptFormat.get(0).get("mPhoneTextPrint").toString().equals("1");
		rfmPhoneText = arrReceiptFormat.get(0).get("mPhoneText").toString();
		rfmPhoneTextSize = arrReceiptFormat.get(0).get("mPhoneTextSize").toString();
		rfmReceiptTextPrint = arrReceiptFormat.get(0).get("mReceiptTextPrint").toString().equals("1");
		rfmReceiptText = arrReceiptFormat.get(0).get("mReceiptText").toString();
		rfmReceiptText2 = arrReceiptFormat.get(0).get("mReceiptText2").toString();
		rfmReceiptTextSize = arrReceiptFormat.get(0).get("mReceiptTextSize").toString();
		rfmReceiptNoTextPrint = arrReceiptFormat.get(0).get("mReceiptNoTextPrint").toString().equals("1");
		rfmReceiptNoText = arrReceiptFormat.get(0).get("mReceiptNoText").toString();
		rfmReceiptNoTextSize = arrReceiptFormat.get(0).get("mReceiptNoTextSize").toString();
		rfmDateTextPrint = arrReceiptFormat.get(0).get("mDateTextPrint").toString().equals("1");
		rfmDateText = arrReceiptFormat.get(0).get("mDateText").toString();
		rfmDateTextSize = arrReceiptFormat.get(0).get("mDateTextSize").toString();
		rfmCashierTextPrint = arrReceiptFormat.get(0).get("mCashierTextPrint").toString().equals("1");
		rfmCashierText = arrReceiptFormat.get(0).get("mCashierText").toString();
		rfmCashierTextSize = arrReceiptFormat.get(0).get("mCashierTextSize").toString();
		rfmSerialNoTextPrint = arrReceiptFormat.get(0).get("mSerialNoTextPrint").toString().equals("1");
		rfmSerialNoText = arrReceiptFormat.get(0).get("mSerialNoText").toString();
		rfmSerialNoTextSize = arrReceiptFormat.get(0).get("mSerialNoTextSize").toString();
		rfmCustomerPrint = arrReceiptFormat.get(0).get("mCustomerPrint").toString().equals("1");
		rfmCustomerSize = arrReceiptFormat.get(0).get("mCustomerSize").toString();
		rfmTableNoTextPrint = arrReceiptFormat.get(0).get("mTableNoTextPrint").toString().equals("1");
		rfmTableNoText = arrReceiptFormat.get(0).get("mTableNoText").toString();
		rfmTableNoTextSize = arrReceiptFormat.get(0).get("mTableNoTextSize").toString();
		rfmTotalAmountText = arrReceiptFormat.get(0).get("mTotalAmountText").toString();
		rfmDiscountText = arrReceiptFormat.get(0).get("mDiscountText").toString();
		rfmAmountText = arrReceiptFormat.get(0).get("mAmountText").toString();
		rfmChargeText = arrReceiptFormat.get(0).get("mChargeText").toString();
		rfmTaxText = arrReceiptFormat.get(0).get("mTaxText").toString();
		rfmGrandTotalAmountText = arrReceiptFormat.get(0).get("mGrandTotalAmountText").toString();
		rfmReceiptAmountText = arrReceiptFormat.get(0).get("mReceiptAmountText").toString();
		rfmChangeAmountText = arrReceiptFormat.get(0).get("mChangeAmountText").toString();
		rfmPayWithCreditText = arrReceiptFormat.get(0).get("mPayWithCreditText").toString();
		rfmPayWithOtherText = arrReceiptFormat.get(0).get("mPayWithOtherText").toString();
		rfmFooterTextPrint = arrReceiptFormat.get(0).get("mFooterTextPrint").toString().equals("1");
		rfmFooterText = arrReceiptFormat.get(0).get("mFooterText").toString();
		rfmFooterText2 = arrReceiptFormat.get(0).get("mFooterText2").toString();
		rfmFooterText3 = arrReceiptFormat.get(0).get("mFooterText3").toString();
		rfmFooterTextSize = arrReceiptFormat.get(0).get("mFooterTextSize").toString();
		
	}
	/**
	 * Posts the database name and device to the server and expects a single JSON object back. If
	 * parsing fails, type and address stay "", and mac address and paper size keep their earlier
	 * values, which are "" on the first call. An empty paper size later means the 80 layout, a
	 * 576-pixel width and the two-line date/cashier form.
	 */
	protected void doGetPrinterInfo() {
		String result = "";
		String url = DefaultBaseUrl + "/Scripts/GetPrinterInfo.php";
		System.out.println(url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDevice", rDevice));

		result = Utils.getHttpPost(url, nameValuePairs);

		System.out.println("GetPrinterInfo url=" + url);
		System.out.println("*******************     GetPrinterInfo resultServer=" + result);

		strPrinterType = "";
		strPrintAddress = "";
		JSONObject jObj = null;
		try {
			// The keys are read in order, so a missing key leaves the fields after it unchanged
			// while those before it are already set.
			jObj = new JSONObject(result);
			strPrinterType = jObj.getString("PrinterType");
			strPrintAddress = jObj.getString("PrintAddress");
			strMacAddress = jObj.getString("MacAddress");
			strPaperSize = jObj.getString("PaperSize");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		// Runs on the main thread and so may touch views and show toasts. Codes 0, 1 and 2 come
		// from the connection; WFPRINTER_REVMSG comes from revMsgThread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // ทดสอบเชื่อมต่อเครื่องพิมพ์ผิดพลาด
				PrinterIsReady = false;
				connFlag = 0;
				Toast.makeText(getApplicationContext(), "Connect the WIFI-printer error", Toast.LENGTH_SHORT).show();
				break;
			case 0: // ทดสอบเชื่อมต่อเครื่องพิมพ์สำเร็จ
				PrinterIsReady = true;
				Toast.makeText(getApplicationContext(), "Connect the WIFI-printer successful", Toast.LENGTH_SHORT).show();
				// Each successful connect starts a new reader thread and ends the one before it.
				if (revThred != null) revThred.interrupt();
				revThred = new revMsgThread(); // สร้าง Thread ดักรับการส่งกลับข้อมูลของเครื่องพิมพ์
				revThred.start();
				break;
			case 1: // ทดสอบเครื่องพิมพ์หลุดการเชื่อมต่อ
				PrinterIsReady = false;
				Toast.makeText(getApplicationContext(), "Disconnect the WIFI-printer successful", Toast.LENGTH_SHORT).show();
				// This expects a reader thread started by an earlier message 0.
				revThred.interrupt(); // ยกเลิก Thread ดักรับข้อมูลของเครื่องพิมพ์
				break;
			case WFPRINTER_REVMSG: // เครื่องพิมพ์ส่งข้อมูลกลับ
				// msg.obj holds the int from revByte and is read back through its string form.
				// Only the low 8 bits are kept.
				byte status = (byte) Integer.parseInt(msg.obj.toString());
				// Bit 6 of the status byte signals no paper. For example, status 64 gives (64 >>
				// 6) & 1 = 1 and shows the toast, while status 18 gives 0 and is ignored.
				boolean highLevel = (status >> 6 & 0x01) == 1;
				if (highLevel) {
					Toast.makeText(getApplicationContext(), "The printer has no paper", Toast.LENGTH_SHORT).show();

				}
				break;
			default:
				break;
			}
		}
	};
	
	private void doInitial() {

		// The keyboard is kept hidden, and outside touches are stopped from dismissing the dialog,
		// so a print cannot be cut off by a stray tap.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		} else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}
		// === Set a global value
		DefaultAppRoot = getText(R.string.root).toString();

		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		// These are the defaults used when no server setup has been saved yet: server type "C",
		// cache "0", the rest empty.
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

		DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");
		
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		// Every script URL in this class is built by appending a path to this base.
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

		Intent intent = getIntent();
		rCallFrom=intent.getStringExtra("sCallFrom");
		rBillNo = intent.getStringExtra("sBillNo");
		rDevice = intent.getStringExtra("sDevice");

		Utils.setStrictMode();

		ibtPrint = (Button) findViewById(R.id.ptdButPrint);
		// One listener class serves both buttons and tells them apart by comparing the clicked
		// view.
		ibtPrint.setOnClickListener(new ClickPrint());

		ibtClose = (Button) findViewById(R.id.ptdButCancel);
		ibtClose.setOnClickListener(new ClickPrint());
		txtMessage = (TextView) findViewById(R.id.ptdTxtMessage);
		txtMessage.setText(getText(R.string.bill_no).toString() + " " + rBillNo);

		
	}

	class ClickPrint implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// When connected, the order is beep, print the ticket, send CashOut's closing commands
			// after the ticket body, then leave. When not connected, a fresh connection is opened
			// and the user has to press Print again once it succeeds.
			if (v == ibtPrint) {
				if (PrinterIsReady) {
					PlayAlarm();
					PrintBillGraphicsMode(rBillNo);
					CashOut();
					onBackPressed();
				} else {
					wfComm = new WifiCommunication(mHandler);
					// สั่งพิมพ์ด้วย WIFI
					wfComm.initSocket(strPrintAddress, 9100);// สั่งพิมพ์ด้วย WIFI
				}
			} else if (v == ibtClose) {
				onBackPressed();
			}
		}
	}

	
	/**
	 * Sends a three-byte query over wfComm every 15 ms. The loop has no exit other than
	 * interruption.
	 */
	class checkPrintThread extends Thread {
		@Override
		public void run() {
			// 每一次发送三字节，发送完成之后睡眠十五毫秒
			byte[] data = { 0x10, 0x04, 0x04 };
			try {
				while (true) {
					wfComm.sndByte(data);
					Thread.sleep(15);
					Log.d("wifi调试", "发送一次调试数据");
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.d("wifi调试", "退出线程");

			}
		}
	}

	protected void PlayAlarm() {
		MediaPlayer mp01 = MediaPlayer.create( getApplicationContext(), R.raw.beep_alarm);
		mp01.start();
	}

	// Send data (byte)
	private void SendDataByte(byte[] data) {
		// Every printer byte in this class goes through here, so wfComm has to exist before any
		// print method runs. onPrint creates it first.
		wfComm.sndByte(data);;
	}

	// Send data (String)
	private void SendDataString(String data) {
		wfComm.sendMsg(data, CHINESE);// 发送消息
	}

	public void CashOut() {
		SendDataByte(byteCommands[14]);
		SendDataByte(byteCommands[15]);
		// Entry 16 is left out when the caller is PreviewBillTrans. Entries 14 and 15 are always
		// sent.
		if(!rCallFrom.equals("PreviewBillTrans")){
			SendDataByte(byteCommands[16]);
		}
	}

	private void PrintBillGraphicsMode(String cBillNo) {
		// Owner details must be loaded first, because doPrintHeader prints the owner name, address
		// and phone from the fields this fills.
		doGetOwnerInfo();
		
		doPrintHeader();
	}
	ArrayList<HashMap<String, String>> MyArrList,MyArrListOPF;
	private boolean doPrintHeader(){
		// The logo is printed before any ticket rows are fetched, so it still prints when the
		// ticket request returns nothing.
		if (rfmLogoPrint){
			Print_Logo();
		}
		// Font size for the amount column: 20 on 80 mm paper and 25 on 58 mm paper, which fits the
		// narrower 384-pixel width.
		int fSize=20;
		String url = DefaultBaseUrl + "/Scripts/GetRefundTicket.php";
		System.out.println("url=" + url);
		is58mm=true;
		if (strPaperSize.equals("58")) {
			fSize=25;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
		// The bill number from the intent is sent as the ticket number.
		nameValuePairs.add(new BasicNameValuePair("sTicketNo", rBillNo));

		String result = Utils.getJSONUrl(url, nameValuePairs);
		JSONArray data;
		try {
			data = new JSONArray(result);
			MyArrList = new ArrayList<HashMap<String, String>>();

			   // Each returned row prints a complete block: header lines, separator, the amount
			   // label, the ID and sale amount line, and a closing separator. Two rows print two
			   // blocks, and zero rows print only the logo.
			   for (int i = 0; i < data.length(); i++) {
			       JSONObject obj = data.getJSONObject(i);
			       HashMap<String, String> map = new HashMap<String, String>();
			 
			       map.put("ttDeviceID", obj.getString("DeviceID"));
			       map.put("ttTransNo", obj.getString("TransNo"));     
			       map.put("ttCashID", obj.getString("CashID"));
			       map.put("ttSaleAmount", obj.getString("SaleAmount"));
			       map.put("ttBalanceAmount", obj.getString("BalanceAmount"));
			       map.put("ttUser", obj.getString("UserID"));
			       map.put("ttDate", obj.getString("Date"));
			       map.put("ttTime", obj.getString("Time"));
			 
			       MyArrList.add(map);
			       
			       MyArrList.get(i).get("ttDeviceID").toString();
					
					 if(rfmReceiptTextPrint)
						 PrintGraphiText(rfmReceiptText,rfmReceiptTextSize);
					 PrintGraphiText(__strOwnerName,rfmOwnerNameSize);
					 if(rfmAddressPrint)
						 PrintGraphiText(__strAddress1+" "+__strAddress2,rfmAddressSize);
					 if(rfmPhoneTextPrint)
						 PrintGraphiText(rfmPhoneText+" "+__strPhone,rfmPhoneTextSize);
					 PrintGraphiText(rfmReceiptNoText+" "+MyArrList.get(i).get("ttTransNo").toString(),rfmReceiptNoTextSize);
					 // matches with a plain "80" is an exact comparison. On 80 mm paper, date,
					 // time and cashier share one line at the cashier size. Any other value, 58 or
					 // empty, prints them on two lines.
					 if (strPaperSize.matches("80")) {
						 PrintGraphiText(rfmDateText+" "+MyArrList.get(i).get("ttDate").toString()+" "+MyArrList.get(i).get("ttTime").toString()+" "+rfmCashierText+" "+MyArrList.get(i).get("ttUser").toString(),rfmCashierTextSize);
					 }else{
						 PrintGraphiText(rfmDateText+" "+MyArrList.get(i).get("ttDate").toString()+" "+MyArrList.get(i).get("ttTime").toString(),rfmDateTextSize);
						 PrintGraphiText(rfmCashierText+" "+MyArrList.get(i).get("ttUser").toString(),rfmCashierTextSize);
					 }
					
					PrintFixedFont("-----------------------------", 25);
					// Float.valueOf throws NumberFormatException on a non-numeric amount. The
					// JSONException handler below does not catch it.
					float fSaleAmount = Float.valueOf(MyArrList.get(i).get("ttSaleAmount").toString());
					float fBalanceAmount = Float.valueOf(MyArrList.get(i).get("ttBalanceAmount").toString());
					float fTotalAmount = Float.valueOf(MyArrList.get(i).get("ttSaleAmount").toString()) + Float.valueOf(MyArrList.get(i).get("ttBalanceAmount").toString());
					// With dfAmount, 150 prints as "150.00" and 1234.5 as "1,234.50".
					String sSaleAmount=dfAmount.format(fSaleAmount);
					String sBalanceAmount=dfAmount.format(fBalanceAmount);
					String sTotalAmount=dfAmount.format(fTotalAmount);
					// An empty right column puts the amount label alone on its line.
					PrintFixedCol(rfmReceiptAmountText,"", fSize);
					PrintFixedCol("ID."+MyArrList.get(i).get("ttCashID").toString(),sSaleAmount, fSize);
					PrintFixedFont("-----------------------------", 25); 
				}
			   
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns false only when the JSON cannot be parsed. An empty list still returns true.
			return false;
		}
		return true;
		
	}
	private void Print_Logo() {
		// Prefers a per-database logo file on external storage and falls back to the bundled
		// header_logo_cc.bmp asset when that file does not exist.
		String fpath = Environment.getExternalStorageDirectory() + "/Pictures/" + DefaultDatabaseName + "L/" + "logo_header.bmp";
		File mFile1 = new File(fpath);
		if (mFile1.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(fpath);
				if (bitmap != null) {
					imageViewPicture.setImageBitmap(bitmap);
				}
		} else {
			Bitmap bitmap = getImageFromAssetsFile("header_logo_cc.bmp");
			imageViewPicture.setImageBitmap(bitmap);
		} 

		 
		// The bitmap is read back from the ImageView, which therefore must already hold a
		// BitmapDrawable when this runs.
		Bitmap mBitmap = ((BitmapDrawable) imageViewPicture.getDrawable()).getBitmap();
		is58mm = false;
		// Print width in pixels: 576 for 80 mm paper, or 384 when the paper size is "58". The same
		// rule is repeated in each print method.
		int nWidth = 576;
		if (strPaperSize.equals("58")) {
			is58mm = true;
			nWidth = 384;
		}
			
		if (mBitmap != null) {
			byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nWidth, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(data);
		}
	}
	
	private void PrintGraphiText(String cText,String cSize) {
		is58mm = false;
		int nWidth = 576;
		if (strPaperSize.equals("58")) {
			is58mm = true;
			nWidth = 384;
		}
		int cFSize = 20, cTopSpace = 0;
		
		// Maps the layout's size code to font size and top space. For example "L" gives 30 and 50,
		// and an unknown or empty code falls back to the "M" values 25 and 40. Case is ignored.
		if (cSize.equalsIgnoreCase("S")) {
			cFSize = 20;
			cTopSpace = 30;
		} else if (cSize.equalsIgnoreCase("M")) {
			cFSize = 25;
			cTopSpace = 40;
		} else if (cSize.equalsIgnoreCase("L")) {
			cFSize = 30;
			cTopSpace = 50;
		} else if (cSize.equalsIgnoreCase("XL")) {
			cFSize = 35;
			cTopSpace = 65;
		} else if (cSize.equalsIgnoreCase("XXL")) {
			cFSize = 40;
			cTopSpace = 70;
		} else {
			cFSize = 25;
			cTopSpace = 40;
		}
		// The text is drawn on the demo.jpg asset as the base image.
		Bitmap bitmap = Other.createAppIconText(getImageFromAssetsFile("demo.jpg"), cText, cFSize, is58mm, cTopSpace);
		byte[] sendInit = PrinterCommand.POS_Set_PrtInit();
		// The printer is initialised and line spacing set to 0 before the image. It is initialised
		// again afterwards, so the next line starts from a fresh state.
		byte[] spaceData = PrinterCommand.POS_Set_LineSpace(0);
		if (bitmap != null) {
			SendDataByte(sendInit);
			SendDataByte(spaceData);
			byte[] data = PrintPicture.POS_PrintBMP(bitmap, nWidth, 0);
			SendDataByte(data);
			SendDataByte(sendInit);
		}
	}
	/**
	 * The fields are cleared before the request, so a failed or empty reply prints blank owner
	 * lines instead of values from an earlier ticket.
	 */
	private void doGetOwnerInfo() {
		String result = "";
		String url = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";

		// [2]. ประกาศตัวแปรเก็บค่าพารามิเตอร์ กรณีมีการสั่งให้อ่านเฉพาะบางฟีลด์//

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		// Owner ID is fixed at 1.
		nameValuePairs.add(new BasicNameValuePair("sOwnerID", "1"));

		__strOwnerName = "";
		__strAddress1 = "";
		__strAddress2 = "";
		__strZipCode = "";
		__strPhone = "";
		__strFax = "";
		__strEmail = "";
		result = Utils.getJSONUrl(url, nameValuePairs);
		JSONArray data;
		try {
			data = new JSONArray(result);
			ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();

			// Each row overwrites the owner fields, so when several rows come back, the last one
			// is printed.
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("owName", obj.getString("Name"));
				map.put("owAddress1", obj.getString("Address1"));
				map.put("owAddress2", obj.getString("Address2"));
				map.put("owZipCode", obj.getString("ZipCode"));
				map.put("owPhone", obj.getString("Phone"));
				map.put("owFax", obj.getString("Fax"));
				map.put("owEmail", obj.getString("Email"));

				MyArrList.add(map);

				__strOwnerName = MyArrList.get(i).get("owName").toString();
				__strAddress1 = MyArrList.get(i).get("owAddress1").toString();
				__strAddress2 = MyArrList.get(i).get("owAddress2").toString();
				__strZipCode = MyArrList.get(i).get("owZipCode").toString();
				__strPhone = MyArrList.get(i).get("owPhone").toString();
				__strFax = MyArrList.get(i).get("owFax").toString();
				__strEmail = MyArrList.get(i).get("owEmail").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			// Returns null when the asset cannot be opened, and also when BitmapFactory cannot
			// decode it.
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;

	}
	/**
	 * No integer digit is required, so 0.5 formats as ".50" and 0 as ".00". Thousands are grouped,
	 * as in 12,345.00.
	 */
	DecimalFormat dfAmount= new DecimalFormat("###,###.00");

	private void PrintFixedCol(String cText1, String cText2, int nFontSize) {
		is58mm = false;
		int nWidth = 576;
		if (strPaperSize.equals("58")) {
			is58mm = true;
			nWidth = 384;
		}
		
		// Renders two strings as one bitmap line, left and right text, in the default typeface.
		Bitmap bitmap = new Converter().textColAsBitmap(cText1, cText2, nFontSize, 0, Color.BLACK, Typeface.DEFAULT);
		// 存储新合成的图片
		SaveImage simpleSaveFunction = new SaveImage();
		// The bitmap is passed to SaveImage under the name FontText before it is printed.
		// PrintFixedFont uses the same name.
		simpleSaveFunction.storeImage(bitmap, "FontText");// 保存图片
		if (bitmap != null) {
			byte[] bitmapdata = PrintPicture.POS_PrintBMP(bitmap, nWidth, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(bitmapdata);
			byte[] sendInit = PrinterCommand.POS_Set_PrtInit();
			SendDataByte(sendInit);
		}

	}
	
	private void PrintFixedFont(String cText1, int nFontSize) {
		is58mm = false;
		int nWidth = 576;
		if (strPaperSize.equals("58")) {
			is58mm = true;
			nWidth = 384;
		}
		// The font asset is loaded again on every call, and the text is rendered in that typeface.
		Typeface tf = Typeface.createFromAsset(getAssets(), "font/phaisarn.ttf");
		Bitmap bitmap = new Converter().textAsBitmap(cText1, nFontSize, 0, Color.BLACK, tf);
		// 存储新合成的图片
		SaveImage simpleSaveFunction = new SaveImage();
		simpleSaveFunction.storeImage(bitmap, "FontText");// 保存图片
		if (bitmap != null) {
			byte[] bitmapdata = PrintPicture.POS_PrintBMP(bitmap, nWidth, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(bitmapdata);
			byte[] sendInit = PrinterCommand.POS_Set_PrtInit();
			SendDataByte(sendInit);
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only versions older than Eclair route Back here. On newer versions the framework calls
		// onBackPressed itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {

		// The socket is closed only when a connect was reported. Navigation happens in every case.
		if (PrinterIsReady) {
			wfComm.close();
		}
			// Always goes to CashProcess, whether it is reached from the Cancel button, after
			// printing, or when no layout was found.
			Intent go = new Intent(PrintRefundCash_ET.this, CashProcess.class);
			PrintRefundCash_ET.this.startActivity(go);
			overridePendingTransition(R.anim.slide_in_left,  R.anim.slide_out_right);
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the status reader so it does not keep polling wfComm after the activity is gone.
		if (revThred != null) revThred.interrupt();
	}

	/**
	 * Polls the printer every 20 ms. -1 means nothing was received, and any other value is posted
	 * to mHandler as WFPRINTER_REVMSG. It runs until interrupted, which mHandler does on message
	 * 1 and on the next connect, and onDestroy does.
	 */
	class revMsgThread extends Thread {

		@Override
		public void run() {
			try {
				Message msg = new Message();
				while (true) {
					int msgStatus = wfComm.revByte();
					if (msgStatus != -1) {
						msg = mHandler.obtainMessage(WFPRINTER_REVMSG);
						// The int is boxed, and mHandler reads it back with toString and parseInt.
						msg.obj = msgStatus;
						mHandler.sendMessage(msg);
					}
					// The interrupt is usually delivered during this sleep. If it arrives during
					// revByte, the flag stays set and the next sleep throws at once, which ends
					// the loop.
					Thread.sleep(20);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.d("wifi调试", "退出线程");

			}
		}
	}
}
