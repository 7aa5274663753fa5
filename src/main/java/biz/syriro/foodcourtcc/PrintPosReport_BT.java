/*
 * Activity that prints a sales report for a date range on a Bluetooth receipt printer, drawing
 * every line as a bitmap. onCreate reads the server settings and intent extras. It then asks the
 * server which printer belongs to this device and launches GetMacAddress so a device can be
 * picked. The picked address is connected through mService. mHandler sets PrinterIsReady once the
 * service reports STATE_CONNECTED. A delayed check, or the print button, then runs doPrint: owner
 * name, header, per-trader detail with running sums, then the footer built from those sums, after
 * which the screen returns to PosReport.
 */
package biz.syriro.foodcourtcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.biz.command.sdk.BluetoothService;
import print.biz.command.sdk.Command;
import print.biz.command.sdk.Converter;
import print.biz.command.sdk.DeviceListActivity;
import print.biz.command.sdk.GetMacAddress;
import print.biz.command.sdk.PrintPicture;
import print.biz.command.sdk.PrinterCommand;
import print.biz.command.sdk.SaveImage;

import zj.com.customize.sdk.Other;

/**
 * Connection readiness lives only in PrinterIsReady. Paper layout comes from strPaperSize, and the
 * report totals live in the float sum fields. All of these are instance state shared by the print
 * helpers below.
 */
public class PrintPosReport_BT extends Activity {

	// Key names received from the BluetoothPrintService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle key under which a MESSAGE_TOAST message carries the text that mHandler shows.
	 */
	public static final String TOAST = "toast";
	/**
	 * Charset name that SendDataString passes to String.getBytes before writing to the printer.
	 */
	private static final String CHINESE = "GBK";
	private static final String THAI = "CP874";
	private static final String KOREAN = "EUC-KR";
	private static final String BIG5 = "BIG5";
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * onActivityResult uses these codes to tell the device-picker result apart from the
	 * Bluetooth-enable result.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CHOSE_BMP = 3;
	private static final int REQUEST_CAMER = 4;
	/**
	 * rStartDate, rEndDate and rDevice are copied from intent extras in doInitial and are null
	 * when the caller omits them.
	 */
	private String rPrinterType, rPrintAddress, rStartDate, rEndDate, rDevice, rDeviceType, rPrintName;
	private String rCallFrom, rStatus, rLevel, rMode, rDescription, rPrinter, rUserName,rIMEI;
	public String rBrand, rMacAddress, rModel, rSerialNo;
	private String rBillNo, rOrderID, rProductCode,rPaperSize;
	private String[] mRefundable;
	/**
	 * Rebuilt by every doPrintDetail call, with one map per trader row holding the raw server
	 * strings.
	 */
	private ArrayList<HashMap<String, String>> MyArrList;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the print services
	private BluetoothService mService = null;
	/**
	 * Static, so it is shared by all instances. Each print helper rewrites it before choosing a
	 * bitmap width of 384 or 576 pixels.
	 */
	private static boolean is58mm = true;
	private static final int QR_WIDTH = 350;
	private static final int QR_HEIGHT = 350;
	private static final boolean DEBUG = true;
	private static final String TAG = "PrintTicket_BT";
	/**
	 * Filled in doInitial from shared preferences and string resources. DefaultBaseUrl is the
	 * prefix for every server script.
	 */
	private String DefaultBaseUrl, DefaultCache, DefaultAppRoot, DefaultBaseVer,
			DefaultDeviceID, DefaultUserName, DefaultServerType;
	public String DefaultDatabaseName, DefaultServerName, DefaultGroupName;
	private SharedPreferences spfServerInfo;
	final byte[][] byteCommands = { { 0x1b, 0x40, 10 }, // 初始化
			{ 10 }, // 換行
			{ 0x1b, 0x4d, 0 }, // 標準ASCII字型
			{ 0x1b, 0x4d, 1 }, // 壓縮ASCII字型
			{ 0x1d, 0x21, 0 }, // 取消倍高倍寬
			{ 0x1d, 0x21, 0x11 }, // 倍高倍寬
			{ 0x1b, 0x45, 0 }, // 取消加粗模式
			{ 0x1b, 0x45, 1 }, // 選擇加粗模式
			{ 0x1b, '{', 0 }, // 取消倒置打印
			{ 0x1b, '{', 1 }, // 選擇倒置打印
			{ 0x1D, 'B', 0 }, // 取消黑白反白
			{ 0x1D, 'B', 1 }, // 選擇黑白反白
			{ 0x1b, 'V', 0 }, // 取消順時針旋90
			{ 0x1b, 'V', 1 },// 順時針旋轉90
			{ 10, 0x1D, 'V', 66, 1, 10 }, // 走紙到切刀位置後切紙
			{ 0x1b, 'B', 3, 3 }, // 蜂鳴指令
			{ 0x1b, 'p', 0, 0x50, 0x50 }, // 彈錢箱脈衝,0x50,0x50:彈錢箱
			{ 0x10, 0x14, 0, 5, 5 }, // 實時彈錢箱
			{ 0x1c, 0x2E }, // 取消漢字模式
			{ 0x1c, 0x26 }, // 選擇漢字模式
			{ 0x1F, 0x11, 4 }, // 傳送打印機型號id
			{ 0x1b, 0x63, 0x35, 1 }, // 使能按鍵
			{ 0x1b, 0x63, 0x35, 0 }, // 禁止按鍵
			{ 0x1c, '-', 0x02, 0x1c, '-', 0x02 }, // 選擇預設訊框,下劃線為2點粗
			{ 0x1c, '-', 0, 0x1c, '-', 0 }, // 取消下劃線
			{ 0x1F, 0x11, 3 } // 傳送紙感訊號
	};

	/**
	 * pMacAddress is written to the "Bluetooth" preferences just before the picker starts.
	 * DefaultMacAddress and DefaultFromTAG receive the values that were stored there before.
	 */
	public String pMacAddress = "", DefaultMacAddress = "", DefaultFromTAG = "PrintPosReport_BT";
	/**
	 * PrinterIsBluetooth decides whether onStart asks the user to switch Bluetooth on.
	 */
	public boolean PrinterIsBluetooth = true, BluetoothIsReady = false;
	/**
	 * Milliseconds onPrint waits before its single check for a connected printer.
	 */
	int PrintDelay = 2000;
	/**
	 * strMacAddress comes from the GetPrinterInfo reply and is offered to the picker as the
	 * preferred printer.
	 */
	String strMacAddress = "", strSerialNo = "", strBrand = "", strModel = "";
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// Readiness is cleared on every state change and set again only for
				// STATE_CONNECTED. Any other state, including a drop, therefore blocks printing.
				PrinterIsReady = false;
				if (DEBUG)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					PrinterIsReady = true;
					break;
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				break;
			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			case MESSAGE_CONNECTION_LOST:
				// Static, so the lost-connection flag is also visible outside this instance.
				BT_MESSAGE = "Lost";
				break;
			case MESSAGE_UNABLE_CONNECT:
				Toast.makeText(getApplicationContext(),
						"Unable to connect device", Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};

	// Message types sent from the BluetoothPrintService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECTION_LOST = 6;
	public static final int MESSAGE_UNABLE_CONNECT = 7;

	public static String BT_MESSAGE = "";
	/**
	 * PrinterIsReady is written only by mHandler. It is read by the delayed runnable, by
	 * ClickPrint and by onBackPressed.
	 */
	private boolean PrinterIsReady = false, PrinterIsNetwork = true;
	private int connFlag = 0;
	private Button ibtPrint = null;
	private Button ibtClose = null;
	private TextView txtMessage = null;
	/**
	 * strPaperSize "58" selects the narrow layout. Any other value, including the empty default,
	 * selects the wide one.
	 */
	private String strPrinterType = "", strPrintAddress = "", strPaperSize = "";
	ImageView imageViewPicture;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// doInitial must run before onPrint, because onPrint needs DefaultBaseUrl, rDevice and the
		// ibtPrint button that doInitial sets up.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.print_dialog);
		doInitial();
		onPrint();
	}

	/**
	 * Looks up the printer for this device, starts the device picker, and schedules one automatic
	 * print attempt.
	 */
	private void onPrint() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this,
					getText(R.string.printer_not_ready).toString(),
					Toast.LENGTH_LONG).show();
			// Without a Bluetooth adapter the activity ends here and nothing is printed.
			finish();
		} else {
			// Runs on the calling thread and blocks until the server answers. It fills
			// strMacAddress and strPaperSize for later steps.
			doGetPrinterInfo();
			// On a fresh activity this is false, since mService does not exist yet and only
			// mHandler sets the flag.
			if (!PrinterIsReady) {
				pMacAddress = "";
				pMacAddress = strMacAddress;
				doGetMacAddress();
			}

			// Trigger the print button after a delay, once the printer is connected
			Handler handler = new Handler();
			// Checks readiness once when the delay ends. If the connection is not up by then,
			// printing waits for the user to press the print button.
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					if (PrinterIsReady) ibtPrint.performClick();
				}
			};
			handler.postDelayed(r, PrintDelay);
		}
	}

	/**
	 * Posts sDBF and sDevice and expects a JSON object with PrinterType, PrintAddress, MacAddress
	 * and PaperSize.
	 */
	protected void doGetPrinterInfo() {
		String url = DefaultBaseUrl + "/Scripts/GetPrinterInfo.php";
		System.out.println(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDevice", rDevice));
		String resultServer = getHttpPost(url, params);

		System.out.println("GetPrinterInfo url=" + url);
		System.out
				.println("*******************     GetPrinterInfo resultServer="
						+ resultServer);
		JSONObject c;
		strPrinterType = "";
		strPrintAddress = "";
		// Keys are read in order, so a missing key leaves the later fields unchanged. An empty
		// reply fails at the constructor, which leaves all four as they were, "" on the first
		// call.
		try {
			c = new JSONObject(resultServer);
			strPrinterType = c.getString("PrinterType");
			strPrintAddress = c.getString("PrintAddress");
			strMacAddress = c.getString("MacAddress");
			strPaperSize = c.getString("PaperSize");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Form-encodes params as UTF-8 and joins the body lines without separators. It returns "" on a
	 * non-200 status or an I/O error, so callers see a failure only as unparsable JSON.
	 */
	public String getHttpPost(String url, List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = client.execute(httpPost);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) { // Download OK
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
			} else {
				Log.e("Log", "Failed to download result..");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return str.toString();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		// The picker must return a valid address extra. Malformed addresses are dropped silently,
		// and PrinterIsReady then stays false.
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				if (BluetoothAdapter.checkBluetoothAddress(address)) {
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(address);
					// Attempt to connect to the device
					mService.connect(device);
				}
			}
			break;
		// Accepting the enable request creates the service. Refusing it closes the activity.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				KeyListenerInit();
			} else {
				// User did not enable Bluetooth or an error occured
				Log.d(TAG, "BT not enabled");
				finish();
			}
		}
	}

	/**
	 * Shows demo.bmp in the preview if the asset exists, then creates mService. Connect and send
	 * calls dereference mService, so this must run before them.
	 */
	private void KeyListenerInit() {
		imageViewPicture = (ImageView) findViewById(R.id.ptdImageView);
		Bitmap bmp = getImageFromAssetsFile("demo.bmp");
		if (bmp != null) {
			imageViewPicture.setImageBitmap(bmp);
		}

		// Initialize the BluetoothService to perform bluetooth connections
		mService = new BluetoothService(this, mHandler);
	}

	private void doInitial() {
		// Hides the keyboard and stops an outside touch from closing this dialog-styled screen.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.setFinishOnTouchOutside(false);
		else
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		DefaultAppRoot = getText(R.string.root).toString();
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName","");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		SharedPreferences spUser = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spUser.getString("prfUserName", "");
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot+ "/" + DefaultBaseVer;
		Intent intent = getIntent();
		rCallFrom = intent.getStringExtra("sCallFrom");
		rStartDate = intent.getStringExtra("sStartDate");
		rEndDate = intent.getStringExtra("sEndDate");
		rDevice = intent.getStringExtra("sDevice");
		Utils.setStrictMode();
		ibtPrint = (Button) findViewById(R.id.ptdButPrint);
		// Both buttons share one listener class, which tells them apart by view identity.
		ibtPrint.setOnClickListener(new ClickPrint());
		ibtClose = (Button) findViewById(R.id.ptdButCancel);
		ibtClose.setOnClickListener(new ClickPrint());

		txtMessage = (TextView) findViewById(R.id.ptdTxtMessage);
		txtMessage.setText(getText(R.string.date).toString() + " "
				+ rStartDate + " " + rEndDate);
		_strUnderLine = "-------------------------------------------------------";
	}

	@Override
	public void onStart() {
		super.onStart();
		// If BT is not on, request that it be enabled.
		// KeyListenerInit() will then be called during onActivityResult

		if (!mBluetoothAdapter.isEnabled()) {
			if (PrinterIsBluetooth) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			// Otherwise, setup the session
		} else if (mService == null)
			KeyListenerInit();
	}

	/**
	 * Saves the previous picker values, then commits pMacAddress and a tag synchronously before
	 * GetMacAddress starts. Its result is handled by the REQUEST_CONNECT_DEVICE branch of
	 * onActivityResult.
	 */
	private void doGetMacAddress() {
		SharedPreferences spBluetooth = getSharedPreferences("Bluetooth", MODE_PRIVATE);
		DefaultMacAddress = spBluetooth.getString("prfMacAddress", "");
		DefaultFromTAG = spBluetooth.getString("prfFromTAG", "");
		SharedPreferences.Editor e = spBluetooth.edit();
		e.putString("prfMacAddress", pMacAddress);
		e.putString("prfFromTAG", "PrintTicket_BT");
		e.commit();
		Intent newIntent = new Intent(this, GetMacAddress.class);
		startActivityForResult(newIntent, REQUEST_CONNECT_DEVICE);
	}

	/**
	 * The owner name must be fetched before the header that prints it. The footer prints only when
	 * the detail succeeded, because the detail builds the sums the footer prints.
	 */
	public void doPrint() {
		doGetOwnerInfo();
		doPrintHeader();
		if (doPrintDetail()) doPrintFooter();
	}

	/**
	 * Requests owner "1". Each row overwrites _strOwnerName, so the last row's Name wins, and an
	 * empty array or a parse failure at the start leaves "".
	 */
	private void doGetOwnerInfo() {
		String url = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sOwnerID", "1"));
		JSONObject c;
		_strOwnerName = "";
		try {
			JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(url, params));
			ArrayList<HashMap<String, String>> itemList;
			itemList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				c = jsonArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("owName", c.getString("Name"));
				itemList.add(map);
				_strOwnerName = itemList.get(i).get("owName").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Line size 25 is used for "58" paper and 20 otherwise, matching doPrintDetail so the totals
	 * line up with the rows.
	 */
	private void doPrintFooter() {
		is58mm = true;
		int intLineTextSize;
		if (strPaperSize.equals("58")) {
			intLineTextSize = 25;
		} else {
			intLineTextSize = 20;
		}

		// The labels follow the code. "Sale" prints the sum of Sale, "GP" the sum of Sale minus
		// GP_Amount, and "TD" the sum of GP_Amount. Rows (100, 20) and (50, 10) print Sale 150.00,
		// GP 120.00 and TD 30.00.
		String strTotalBalance = dfAmount.format(fltSumBalance);
		String strTotalAmount = dfAmount.format(fltSumAmount);
		String strTotalGpAmount = dfAmount.format(fltSumGpAmount);

		PrintFixedCol("Sale", strTotalBalance,intLineTextSize);
		PrintFixedCol("GP", strTotalGpAmount, intLineTextSize);
		PrintFixedCol("TD", strTotalAmount, intLineTextSize);
		PrintGraphiText(strUnderLine, "M");
		PrintGraphiText(".", "M");
		PrintGraphiText(".", "M");
		PrintGraphiText(".", "M");
	}
	/**
	 * Renders one text line onto the demo.jpg asset and sends it as a raster image. Unknown size
	 * codes fall back to the "M" pair of 25 and 40. The image is sent between two
	 * printer-initialise commands.
	 */
	private void PrintGraphiText(String strText, String strFontSize) {

		is58mm = false;
		if (strPaperSize.equals("58")) {
			is58mm = true;
		}

		int intFontSize = 0;
		int intWidth = (is58mm) ? 384 : 576;
		int intTextSize = 0;
		if (strFontSize.equalsIgnoreCase("S")) {
			intTextSize = 20;
			intFontSize = 30;
		} else if (strFontSize.equalsIgnoreCase("M")) {
			intTextSize = 25;
			intFontSize = 40;
		} else if (strFontSize.equalsIgnoreCase("L")) {
			intTextSize = 30;
			intFontSize = 50;
		} else if (strFontSize.equalsIgnoreCase("XL")) {
			intTextSize = 35;
			intFontSize = 65;
		} else if (strFontSize.equalsIgnoreCase("XXL")) {
			intTextSize = 40;
			intFontSize = 70;
		} else {
			intTextSize = 25;
			intFontSize = 40;
		}

		Bitmap bitMap = getImageFromAssetsFile("demo.jpg");
		bitMap = Other.createAppIconText(bitMap, strText, intTextSize, is58mm, intFontSize);

		PrinterCommand.POS_Set_PrtInit();
		PrinterCommand.POS_Set_LineSpace(0);
		// If the asset is missing or rendering returns null, this line is skipped without notice.
		if (bitMap != null) {
			byte[] command = PrintPicture.POS_PrintBMP(bitMap, intWidth, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(command);
			SendDataByte(PrinterCommand.POS_Set_PrtInit());
		}

	}

	/**
	 * Draws a left label and a right-aligned value into one bitmap and stores a copy as "FontText"
	 * each call. It then prints the bitmap at the width set by strPaperSize.
	 */
	private void PrintFixedCol(String strText, String strSale, int intTextFont) {
		is58mm = false;

		if (strPaperSize.equals("58")) {
			is58mm = true;
		}

		int intWidth = (is58mm) ? 384 : 576;

		Converter objConverter = new Converter();
		Bitmap bitMap2 = objConverter.textColAsBitmap(strText, strSale,intTextFont, 0,Color.BLACK, Typeface.DEFAULT);
		SaveImage objSaveImage = new SaveImage();
		objSaveImage.storeImage(bitMap2, "FontText");
		if (bitMap2 != null) {
			byte[] command = PrintPicture.POS_PrintBMP(bitMap2, intWidth, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(command);
			SendDataByte(PrinterCommand.POS_Set_PrtInit());
		}

	}

	/**
	 * Reset at the start of doPrintDetail and read by doPrintFooter, so the footer is only
	 * meaningful after a successful detail pass.
	 */
	float fltSumBalance, fltSumAmount, fltSumGpAmount, fltTotalCashAmount,
			fltTotalProductAmount;
	/**
	 * The integer part is optional. 1234.5 formats as "1,234.50" and 0.5 as ".50".
	 */
	DecimalFormat dfAmount = new DecimalFormat("###,###.00");
	DecimalFormat dfGP = new DecimalFormat("##.00");
	String strUnderLine = "-------------------------------------------------------";

	private String _strOwnerName, _strUnderLine;

	/**
	 * Posts the date range and prints, for each trader, a name-and-sale line, a GP line and a
	 * rule.
	 */
	private boolean doPrintDetail() {
		String url = DefaultBaseUrl + "/Scripts/GetPosReport.php";
		System.out.println("url=" + url);
		is58mm = true;
		int intLineTextSize;
		if (strPaperSize.equals("58")) {
			intLineTextSize = 25;
		} else {
			intLineTextSize = 20;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sStartDate", rStartDate));
		params.add(new BasicNameValuePair("sEndDate", rEndDate));
		fltSumBalance = 0;
		fltSumAmount = 0;
		fltSumGpAmount = 0;
		JSONObject c;
		String strTraderID, strTraderName, strSale, strGp;
		float fltSale, fltGP, fltGP_Amount, fltCashAmount;
		try {
			// A malformed reply fails here, before anything is printed. A failure on a later row's
			// key comes after the earlier rows have already been sent.
			JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(url, params));
			MyArrList = new ArrayList<HashMap<String, String>>();
			mRefundable = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				c = jsonArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mTraderID", c.getString("TraderID"));
				map.put("mTraderName", c.getString("TraderName"));
				map.put("mSale", c.getString("Sale"));
				map.put("mGP", c.getString("GP"));
				map.put("mCountItem", c.getString("CountItem"));
				map.put("mGP_Amount", c.getString("GP_Amount"));
				MyArrList.add(map);
				// compute..
				fltGP = Float.valueOf(String.valueOf(MyArrList.get(i).get("mGP"))).floatValue();
				fltSale = Float.valueOf(String.valueOf(MyArrList.get(i).get("mSale"))).floatValue();
				fltGP_Amount = Float.valueOf(String.valueOf(MyArrList.get(i).get("mGP_Amount"))).floatValue();
				// For Sale 100 and GP_Amount 20, the cash amount is 80, and the three sums grow by
				// 100, 20 and 80.
				fltCashAmount = (fltSale - fltGP_Amount);
				fltSumBalance += fltSale;
				fltSumAmount += fltGP_Amount;
				fltSumGpAmount += fltCashAmount;
				// end compute...
				strTraderID = MyArrList.get(i).get("mTraderID");
				strTraderName = MyArrList.get(i).get("mTraderName");
				strSale = MyArrList.get(i).get("mSale");
				strGp = MyArrList.get(i).get("mGP");
				String strTotalBalance = dfAmount.format(fltSale);
				String strGpPercent = dfAmount.format(fltGP);
				String strTotalCashGpAmount = dfAmount.format(fltCashAmount);
				String strTotalAmount = dfAmount.format(fltGP_Amount);

				PrintFixedCol(strTraderID + " " + strTraderName,strTotalBalance, intLineTextSize);
				// GP 20 with the same row prints "     -20.00%=80.00" on the left and "20.00" on
				// the right.
				PrintFixedCol("     -" + strGpPercent + "%=" + strTotalCashGpAmount,strTotalAmount, intLineTextSize);
				PrintGraphiText(strUnderLine, "M");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.doNetworkBroken(this);
			return false;
		}
		return true;
	}

	/**
	 * The first four lines use the three-argument overload with the static is58mm as earlier calls
	 * left it. The rule line derives the width from strPaperSize.
	 */
	private void doPrintHeader() {
		PrintGraphiText("Sale Report", "L", is58mm);	
		PrintGraphiText(_strOwnerName, "S", is58mm);
		PrintGraphiText("Date " +Utils.getCurrentDateTime(), "S", is58mm);
		PrintGraphiText("Select date " + rStartDate + "-" + rEndDate, "S",is58mm);
		PrintGraphiText(strUnderLine, "M");
	}

	/**
	 * Same size mapping without "XXL", which falls back to "M". Unlike the two-argument form, it
	 * takes the width flag from the caller and sends no trailing initialise command.
	 */
	private void PrintGraphiText(String strText, String strFontSize,Boolean is58mm) {

		int intFontSize = 0;
		int intTextSize = 0;
		if (strFontSize.equalsIgnoreCase("S")) {
			intTextSize = 20;
			intFontSize = 30;
		} else if (strFontSize.equalsIgnoreCase("M")) {
			intTextSize = 25;
			intFontSize = 40;
		} else if (strFontSize.equalsIgnoreCase("L")) {
			intTextSize = 30;
			intFontSize = 50;
		} else if (strFontSize.equalsIgnoreCase("XL")) {
			intTextSize = 35;
			intFontSize = 65;
		} else {
			intTextSize = 25;
			intFontSize = 40;
		}

		int intWidth = (is58mm) ? 384 : 576;
		Bitmap bitMap = getImageFromAssetsFile("demo.jpg");
		bitMap = Other.createAppIconText(bitMap, strText, intTextSize, is58mm,intFontSize);

		if (bitMap != null) {
			byte[] command = PrintPicture.POS_PrintBMP(bitMap, intWidth, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(command);
		}

	}

	/**
	 * Passes the asset through the image view and reads it back as a BitmapDrawable before
	 * printing it at paper width.
	 */
	private void Print_Logo() {
		Bitmap bmp = getImageFromAssetsFile("header_logo_cc.bmp");
		imageViewPicture.setImageBitmap(bmp);
		Bitmap mBitmap = ((BitmapDrawable) imageViewPicture.getDrawable()).getBitmap();
		is58mm = false;
		if (strPaperSize.equals("58")) {
			is58mm = true;
		}
		int intWidth = (is58mm) ? 384 : 576;
		if (mBitmap != null) {
			byte[] command = PrintPicture.POS_PrintBMP(mBitmap, intWidth, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(command);
			SendDataByte(PrinterCommand.POS_Set_PrtInit());
		}
	}

	/**
	 * Every print path goes through here. When not connected, it shows a toast and drops the data,
	 * so one broken report can show many toasts.
	 */
	private void SendDataByte(byte[] data) {

		if (mService.getState() != BluetoothService.STATE_CONNECTED) { // not connected
			Toast.makeText(this, R.string.bluetooth_not_connected,Toast.LENGTH_SHORT).show();
			return;
		}
		mService.write(data);
	}

	/**
	 * Empty strings are skipped. Text is encoded with the CHINESE charset before writing.
	 */
	private void SendDataString(String data) {

		if (mService.getState() != BluetoothService.STATE_CONNECTED) { // not connected
			Toast.makeText(this, R.string.bluetooth_not_connected,Toast.LENGTH_SHORT).show();
			return;
		}
		if (data.length() > 0) {
			try {
				mService.write(data.getBytes(CHINESE));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like getHttpPost, but it decodes the body explicitly as UTF-8 through an 8-character read
	 * buffer.
	 */
	public String getJSONUrl(String url, List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if (statusCode == 200) { // Download OK
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content, "UTF-8"), 8);
				String line;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
			} else {
				Log.e("Log", "Failed to download result..");
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str.toString();
	}

	/**
	 * Returns null when the asset cannot be opened, and each print helper checks for that.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();

		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only platforms before Eclair route the back key here by hand, since later ones call
		// onBackPressed themselves.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the service only while connected, then opens PosReport explicitly and closes this
	 * screen.
	 */
	public void onBackPressed() {
		if (PrinterIsReady)
			mService.stop();
		Intent newIntent = new Intent(this, PosReport.class);
		startActivity(newIntent);
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the service whenever it exists, which also covers exits that skipped
		// onBackPressed.
		if (mService != null)
			mService.stop();
	}

	class ClickPrint implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// When not ready, the print button starts the picker again with the server's address.
			// When ready, it prints and leaves, and onBackPressed runs only after doPrint returns.
			if (v == ibtPrint) {
				if (!PrinterIsReady) {
					pMacAddress = "";
					pMacAddress = strMacAddress;
					doGetMacAddress();
				} else {
					doPrint();
					onBackPressed();
				}
			}
			else if (v == ibtClose)
				onBackPressed();
		}
	}
}
