/*
 * Prints a refund ticket for one bill number on a Bluetooth receipt printer, then moves on to the
 * cash screen. On create it reads server and user settings and the intent extras. It asks a server
 * script for the printer's MAC address and paper size, stores that address and opens a
 * device-picking activity; the address picked there is connected through BluetoothService, whose
 * messages to mHandler set PrinterIsReady. Once connected, an automatic click two seconds after
 * creation or a Print tap fetches owner details and refund rows over HTTP. Each text line is drawn
 * into a bitmap and sent as raster bytes, with paper size "58" giving a 384-dot width and anything
 * else 576.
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

public class PrintRefund_BT extends Activity {
	
	/**
	 * Fixed printer command sequences, one per row, each labelled by its own trailing comment;
	 * each row is a complete sequence that can be sent on its own.
	 */
	final byte[][] byteCommands = {
            {0x1b, 0x40, 0x0a},// printer reset	
            {0x0a}, // print and wake paper
            {0x1b, 0x4d, 0x00}, // standard ASCII font
            {0x1b, 0x4d, 0x01}, // compressed ASCII font
            {0x1d, 0x21, 0x00}, // font size 1
            {0x1d, 0x21, 0x11}, // font size 2	
            {0x1b, 0x45, 0x00}, // bold cancel
            {0x1b, 0x45, 0x01}, // bold
            {0x1b, 0x7b, 0x00}, // upside-down cancel
            {0x1b, 0x7b, 0x01}, // upside-down
            {0x1d, 0x42, 0x00}, // reverse cancel
            {0x1d, 0x42, 0x01}, // reverse
            {0x1b, 0x56, 0x00}, // rotate cancel
            {0x1b, 0x56, 0x01}, // rotate 90 degrees
            {0x0a,0x1d,0x56,0x42,0x01,0x0a},  // command cut paper
            {0x1b,0x42,0x03,0x03},  // bottom margin
            {0x1b,0x70,0x00,0x50,0x50},
            {0x10,0x14,0x00,0x05,0x05},
            {0x1c,0x2e},  // Cancel Chinese character mode
            {0x1c,0x26},  // Select Chinese character mode
            {0x1f,0x11,0x04},  // Select Codepage (CHINESE)(DEC 1580)
            {0x1b,0x63,0x35,0x01}, // Turns automatic kanji ON
            {0x1b,0x63,0x35,0x00}, // Turns automatic kanji OFF
            {0x1b,0x2d,0x02,0x1c,0x2d,0x02},  // Turns underline mode ON
            {0x1b,0x2d,0x00,0x1c,0x2d,0x00}, // Turns underline mode OFF
            {0x1f,0x11,0x03}  // Select Codepage (BIG5)(DEC 950)
    };
	/**
	 * Bundle keys under which the device name and toast text arrive in handler messages.
	 */
	public static final String	DEVICE_NAME					= "device_name";	
	public static final String	TOAST							= "toast";
	/**
	 * Values of msg.what that mHandler switches on; the handler is passed to BluetoothService in
	 * KeyListenerInit.
	 */
	public static final int		MESSAGE_STATE_CHANGE			= 1;
	public static final int		MESSAGE_READ					= 2;
	public static final int		MESSAGE_WRITE					= 3;
	public static final int		MESSAGE_DEVICE_NAME			= 4;
	public static final int		MESSAGE_TOAST					= 5;
	public static final int       MESSAGE_CONNECTION_LOST        = 6;
	public static final int       MESSAGE_UNABLE_CONNECT         = 7; 
	//
	private static final int		REQUEST_CONNECT_DEVICE			= 1;
	/**
	 * Request codes that onActivityResult uses to tell the device-picker result from the
	 * enable-Bluetooth result.
	 */
	private static final int		REQUEST_ENABLE_BT				= 2;
	private static final int		REQUEST_CHOSE_BMP				= 3;
	private static final int		REQUEST_CAMER					= 4;
	private static final int		QR_WIDTH						= 350;
	private static final int		QR_HEIGHT						= 350;
	// Key Names
	public static String          BT_MESSAGE                     = "";
	//
	public String				pMacAddress						= "";
	/**
	 * Hold the previously stored address and caller tag, read back from the "Bluetooth"
	 * preferences just before doGetMacAddress overwrites them.
	 */
	public String				DefaultMacAddress				= "";
	/**
	 * Starts as this class's TAG and is replaced by whatever tag was stored before.
	 */
	public String				DefaultFromTAG					= TAG;
	public boolean				PrinterIsBluetooth				= true;
	public boolean				BluetoothIsReady				= false;
    //
	int 	PrintDelay 		= 2000;
    // printer info
	String  strMacAddress   		= "";
	/**
	 * Printer details filled by doGetPrinterInfo; strMacAddress is the address handed to the
	 * device picker.
	 */
	String  strSerialNo     		= "";
	String  strBrand           	= "";
	String  strModel        		= "";
	/**
	 * Full-width separator line, drawn as a medium-size text bitmap between receipt sections.
	 */
	String strUnderLine   			= "-------------------------------------------------------";
	//
    // Key String Names
	private static final String	BIG5							= "BIG5";
	private static final String	CHINESE						= "GBK";
	private static final String	THAI							= "CP874";
	private static final String	KOREAN							= "EUC-KR";
	// Debug
	private static final String	TAG							= "PrintRefund_BT";
	private static final boolean	DEBUG						= true;
	//
	private String				rCallFrom;
	private String				rBillNo;		
	private String				rDevice;
	private String				rPrinter;
	private String				rIMEI;
	private String				rUserName;
	private String				rLevel;
	private String				rMode;		
	private String				rStatus;
	private String				rPrintName;
	private String				rPrintAddress;
	public  String				rBrand;
	public  String				rModel;
	public  String				rMacAddress;
	public  String				rSerialNo;
	private String				rDeviceType;
	private String				rPrinterType;
	private String				rDescription;
	private String				rProductCode;
	private String				rOrderID;
	private String				rPaperSize;
	// Settings
	 private static boolean	is58mm							= true;	
	 //	Defaults	
		public String				DefaultServerName;
		public String				DefaultDatabaseName;
		public String				DefaultGroupName;
		private String				DefaultDeviceID;
		private SharedPreferences	spfServerInfo;
		private String				DefaultCache;
		private String				DefaultServerType;
		private String				DefaultUserName;
		private String				DefaultAppRoot;
		private String				DefaultBaseVer;		
		private String				DefaultBaseUrl;	
		private ArrayList<HashMap<String, String>> MyArrList;
		/**
		 * Running totals of one receipt: doPrintDetail sums the line amounts, doPrintFooter sums
		 * the cash balances and subtracts the product total, so the detail must print first.
		 */
		private float fltTotalProductAmount;
		private float fltTotalCashAmount;

	// Local Bluetooth adapter
		private String				mConnectedDeviceName			= null;
		/**
		 * Set in onPrint; onStart returns early while it is null.
		 */
		private BluetoothAdapter	mBluetoothAdapter				= null;
		//
		private BluetoothService mService						= null;	
	/**
	 * Written only by mHandler; it gates both the automatic print and the Print button.
	 */
	private boolean				PrinterIsReady					= false;
	// Handler: Handle messages from BluetoothService
		@SuppressLint("HandlerLeak")
		private final Handler		mHandler						= new Handler()
																	{
																		// Runs on the looper of the thread that built the
																		// activity, so the toasts and flag writes happen
																		// there.
																		@Override
																		public void handleMessage(Message msg)
																		{
																			// Readiness is set by state changes only: true for a
																			// change to STATE_CONNECTED, false for any other state; a device-name
																			// or toast message leaves it as it is.
																			switch (msg.what)
																			{
																				case MESSAGE_STATE_CHANGE:
																					PrinterIsReady = false;
																					if (DEBUG)
																						Log.i(TAG, "MESSAGE_STATE_CHANGE: "
																								+ msg.arg1);
																					switch (msg.arg1)
																					{
																						// STATE_CONNECTED is the only state that enables printing;
																						// SendDataByte and SendDataString check for the same
																						// value.
																						case BluetoothService.STATE_CONNECTED:
																							PrinterIsReady = true;
																							break;
																					}
																					break;
																				case MESSAGE_DEVICE_NAME:
																					// save the connected device's name
																					mConnectedDeviceName = msg.getData()
																							.getString(DEVICE_NAME);
																					Toast.makeText(
																							getApplicationContext(),
																							"Connected to "
																									+ mConnectedDeviceName,
																							Toast.LENGTH_SHORT).show();
																					break;
																				case MESSAGE_TOAST:
																					Toast.makeText(getApplicationContext(),
																							msg.getData().getString(TOAST),
																							Toast.LENGTH_SHORT).show();
																					break;
																				// Records the loss in the static BT_MESSAGE as well
																				// as telling the user; PrinterIsReady is not changed
																				// here.
																				case MESSAGE_CONNECTION_LOST:    //蓝牙已断开连接
																	                   BT_MESSAGE = "Lost";
																	                   Toast.makeText(getApplicationContext(), 
																	                   "Device connection was lost", Toast.LENGTH_SHORT).show();
																					break;
																				case MESSAGE_UNABLE_CONNECT:     //无法连接设备
															                       Toast.makeText(getApplicationContext(), 
															                       "Unable to connect device", Toast.LENGTH_SHORT).show();
															                       break;
																			}
																		}
																	};
	//
	// Settings Key String Names
	private boolean		PrinterIsNetwork	= true;
	//
	private int					connFlag = 0;
	// button
	private Button				ibtPrint   = null;
	private Button				ibtClose   = null;	
	// Image
	ImageView					imageViewPicture;
	// Text
	private TextView			txtMessage = null;
	/**
	 * Formats amounts with grouping and two decimals but no mandatory integer digit, for example
	 * 1234.5 becomes "1,234.50" and 0.5 becomes ".50".
	 */
	DecimalFormat dfAmount             = new DecimalFormat("###,###.00");

	private String strPrinterType		   = "";
	private String strPrintAddress		   = "";
	private String strPaperSize		   = "";
	
	  /**
	   * doInitial must run first: onPrint needs the base URL, the bill and device extras, and the
	   * Print button it may click.
	   */
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);
	    doInitial();
	    //
	    onPrint();
	  }
	  //
	  private void onPrint() {
	    // The default adapter is null only on hardware without Bluetooth; the activity then
	    // finishes without printing.
	    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    //
	    // If the adapter is null, then Bluetooth is not supported
	    if (mBluetoothAdapter == null) {
	          Toast.makeText(this, getText(R.string.printer_not_ready).toString(), Toast.LENGTH_LONG).show();
	    	  finish();
	    }else {
	    	// Fetches the printer MAC address and paper size before the device picker opens, so
	    	// strMacAddress is ready to be stored.
	    	doGetPrinterInfo();
	    	//  printer is ready or TSE/KDS
		    if (!PrinterIsReady) {
		    	//
		    	pMacAddress = ""; 
		    	// The address from the server becomes the one saved for the picker; the empty
		    	// assignment just before it has no further effect.
		    	pMacAddress = strMacAddress;
		    	//
		    	doGetMacAddress();
		    }
	        //		    
	    	new Handler().postDelayed(new Runnable(){            
		        // Fires once, PrintDelay (2000 ms) after creation; if the connection is not up by
		        // then nothing happens and the user taps Print instead.
		        @Override
		        public void run() {
		        	if (PrinterIsReady) ibtPrint.performClick();
		        }
		       }, PrintDelay );
         }
	      //	
	   }    
	  //
	// getServer
		protected void doGetPrinterInfo() {
			//Read Server List
			String url = DefaultBaseUrl + "/Scripts/GetPrinterInfo.php";
			// Sends the database name and the device extra to the server script and expects one
			// JSON object with PrinterType, PrintAddress, MacAddress and PaperSize.
			System.out.println(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
			params.add(new BasicNameValuePair("sDevice", rDevice));
			String resultServer = Utils.getHttpPost(url, params);
			/*** Default Value ***/
			System.out.println("GetPrinterInfo url=" + url);
			System.out.println("*******************     GetPrinterInfo resultServer=" + resultServer);
			// Only type and address are reset; MAC address and paper size keep their earlier
			// values if the reply cannot be parsed.
			strPrinterType		= "";
			strPrintAddress		= "";
			// ***** Decode JSON ***** // 
			
			try {
				JSONObject jsonRootObject = new JSONObject(resultServer);
				//
				strPrinterType	= jsonRootObject.getString("PrinterType");
				strPrintAddress =  jsonRootObject.getString("PrintAddress");
				strMacAddress	= jsonRootObject.getString("MacAddress");
				strPaperSize	= jsonRootObject.getString("PaperSize");
				//
			} catch (JSONException e) {e.printStackTrace();}
		}
	//	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Handles two results: a chosen device, which starts a connection, and the answer to the
	    // enable-Bluetooth request.
	    if (DEBUG)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
			//
			case REQUEST_CONNECT_DEVICE:
				// When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					// Get the device MAC address
					String address = intent.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// Get the BluetoothDevice object
					if (BluetoothAdapter.checkBluetoothAddress(address)) {
						// Reached only for a well-formed address; connect uses mService, which
						// KeyListenerInit creates, and its outcome comes back later as a handler
						// message.
						BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
						// Attempt to connect to the device
						mService.connect(device);
					}
				}
				break;
		// Without RESULT_OK the activity finishes, since no printer service can be built while
		// Bluetooth is off.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up the printer service
				KeyListenerInit();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				finish();
			}				
			//
		}
	}
	//
	private void KeyListenerInit() {
		  //
		    imageViewPicture=(ImageView)findViewById(R.id.ptdImageView);
		    //   
			Bitmap myLogo = getImageFromAssetsFile("demo.bmp");
			// A missing demo.bmp asset yields null and the preview image is left as it is.
			if (myLogo != null) {
				imageViewPicture.setImageBitmap(myLogo);
			}
		    //
		    mService= new BluetoothService(this,mHandler);
	}
	// doInitial
		private void doInitial() {
			//
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        //	
		    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
		    	   // On API 11 and later a touch outside the dialog no longer finishes it, so the
		    	   // print cannot be abandoned by tapping away.
		    	   setFinishOnTouchOutside(false);
		    }else{
		    	   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		    }
		    // 	
		    DefaultAppRoot = getText(R.string.root).toString();	    
		    //
		    // ****** server ******       
			spfServerInfo = getSharedPreferences("FoodCourtServerPref",
					MODE_PRIVATE);
			// Server settings default to type "C", cache "0" and empty names when nothing has been
			// saved.
			DefaultServerType	= spfServerInfo.getString("prfServerType", "C");
			DefaultServerName	= spfServerInfo.getString("prfServerName", "");
			DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName","");
			DefaultGroupName	= spfServerInfo.getString("prfGroupName", "");
			DefaultCache		= spfServerInfo.getString("prfCache", "0");	
			DefaultDeviceID 	= spfServerInfo.getString("prfDeviceID", "");	

			// ****** user ******
			SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
			DefaultUserName = spfUserInfo.getString("prfUserName", "");

			// ****** urls ******
			DefaultAppRoot = getText(R.string.root).toString();
			DefaultBaseVer = getText(R.string.base_version).toString();
			DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
					+ "/" + DefaultBaseVer;
			// sBillNo selects the ticket to print and sDevice selects the printer record;
			// sCallFrom is read but not used in this class.
			Intent intent      = getIntent();
			rCallFrom		   = intent.getStringExtra("sCallFrom");
			rBillNo     	   = intent.getStringExtra("sBillNo");
			rDevice     	   = intent.getStringExtra("sDevice");
		    Utils.setStrictMode();
		    //
		    ibtPrint = (Button) findViewById(R.id.ptdButPrint);
		    ibtPrint.setOnClickListener(new ClickPrint());
		    ibtClose = (Button) findViewById(R.id.ptdButCancel);
		    ibtClose.setOnClickListener(new ClickPrint());	    
			txtMessage = (TextView)findViewById(R.id.ptdTxtMessage);
			txtMessage.setText(getText(R.string.bill_no).toString() + " " +  rBillNo);
		}
	   //	
		class ClickPrint implements View.OnClickListener {
		    /**
		     * The automatic print in onPrint calls this same method through performClick.
		     */
		    public void onClick(View v) {
		    	if (v == ibtPrint) {
		    		    // Without a connection, the click goes back through device selection
		    		    // instead of printing; a later click prints once STATE_CONNECTED is reported.
		    		    if (!PrinterIsReady) {
			    	      		//    ** Get address then Print **
			    		    	// printer is bluetooth
			    		    	pMacAddress = ""; 
			    		    	pMacAddress = strMacAddress;
			    		    	//
			    			   doGetMacAddress();
		    		    		}else {
			    	    	    	//    ** Printer is Ready then Print **
			    	    			Print_Bill();
		    		    	        // After printing the activity leaves at once, so the Bluetooth
		    		    	        // service is stopped right after the data is queued.
		    		    	        onBackPressed();
		    		    	  }
		    		    }else if (v == ibtClose) {   	     
		                  onBackPressed();
		    	    }
		      }
		    }	
		// Start()
		public void onStart() {
		    // Runs after onCreate, so mBluetoothAdapter is already set or the activity is already
		    // finishing.
		    super.onStart();
		    // No Bluetooth on this device; onPrint() already finishes the activity
		    if (mBluetoothAdapter == null) return;
		    // With Bluetooth off the user is asked to enable it, and the service is created when
		    // that request returns RESULT_OK.
		    if (!mBluetoothAdapter.isEnabled()) {
		    	if (PrinterIsBluetooth) {
		    		// Ask the user to enable Bluetooth
		    		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		    	 }
		        } else {
		        	// Creates the service only once; later onStart calls keep the existing
		        	// connection.
		        	if (mService == null) {
		        		KeyListenerInit();		        			        		
		  	      	}
		         }
		    }
		//  doGetMacAddress
		private void doGetMacAddress(){
	    // read
	    SharedPreferences prfSharedBT_TSE		                      = getSharedPreferences("Bluetooth",MODE_PRIVATE);
	    // The earlier values are read before the editor below replaces them.
	    DefaultMacAddress														= prfSharedBT_TSE.getString("prfMacAddress", "");
	    DefaultFromTAG															= prfSharedBT_TSE.getString("prfFromTAG", "");
	    // save
	    SharedPreferences.Editor editor = prfSharedBT_TSE.edit();
	    editor.putString("prfMacAddress", pMacAddress);
	    editor.putString("prfFromTAG", TAG);
	    editor.commit();
		//
		Intent serverIntent = new Intent(PrintRefund_BT.this, GetMacAddress.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		//
	}
	//
	// print	
    public void Print_Bill() {
		doGetOwnerInfo();
		doPrintHeader();
		//
	 }
    
    /**
     * Prints one line per cash record of the bill, then the remaining amount and a closing
     * separator; returns false if the reply is not a JSON array.
     */
    private boolean doPrintFooter(){
	    String url = DefaultBaseUrl + "/Scripts/GetCashTrans.php";
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("sDBF",   DefaultDatabaseName));
	    params.add(new BasicNameValuePair("sTrader",DefaultGroupName));
	    params.add(new BasicNameValuePair("sBillNo",rBillNo));
		// Starts from zero on each call; only the balance amounts add to the cash total.
		fltTotalCashAmount   = 0;
		// Column width is 25 characters for "58" paper and 20 for any other size.
		int colWidth=strPaperSize.equals("58")?25:20;
	    try {
		    // A non-200 reply gives an empty string, which makes the JSONArray constructor throw
		    // and the method return false.
		    JSONArray jsonArray = new JSONArray(getJSONUrl(url,params));
		        MyArrList = new ArrayList<HashMap<String, String>>();
		        for (int i = 0; i < jsonArray.length(); ++i) {
			        JSONObject jsonObject = jsonArray.getJSONObject(i);
			        //Add Values
			        HashMap<String, String> map = new HashMap<String, String>();
		            map.put("ctCashID",jsonObject.getString("CashID"));				
		            map.put("ctSaleAmount",jsonObject.getString("SaleAmount"));	
		            map.put("ctBalanceAmount",jsonObject.getString("BalanceAmount"));	
			        MyArrList.add(map);	
				    String strSaleAmount        = MyArrList.get(i).get("ctSaleAmount").toString();
				    String strBalanceAmount     = MyArrList.get(i).get("ctBalanceAmount").toString();	
				    float fltSaleAmount       = Float.valueOf(strSaleAmount);
				    float fltBalanceAmount    = Float.valueOf(strBalanceAmount);
				    
				    // Float.valueOf throws NumberFormatException on a non-numeric amount, which
				    // the JSONException handler does not catch.
				    fltTotalCashAmount   = fltTotalCashAmount + fltBalanceAmount;
				    String  strTotalCashAmount      = dfAmount.format(fltTotalCashAmount);					    
				    String  strSaleAmountDisp      = dfAmount.format(fltSaleAmount);	
				    //
					PrintFixedCol("-" + MyArrList.get(i).get("ctCashID").toString(), strSaleAmountDisp + " ", colWidth);		
		        }
	    }catch (JSONException e) {e.printStackTrace();
	    return false;}
	    //
	    float    fltRemainAmount    = fltTotalCashAmount -  fltTotalProductAmount;		    
	    String   strRemainAmount    = dfAmount.format(fltRemainAmount);	
	    PrintFixedCol("Remain amount ", strRemainAmount + " ", colWidth);
	    //
		PrintGraphiText(strUnderLine,"M");
		//
		PrintGraphiText(".","M");
		PrintGraphiText(".","M");
		PrintGraphiText(".","M");
	    return true;
    }

    
    /**
     * Prints each bill item with its amount, then a separator and the product total; returns false
     * if the reply is not a JSON array.
     */
    private boolean doPrintDetail(){
	    String url = DefaultBaseUrl + "/Scripts/GetBillDetail.php";
	    System.out.println("url=" + url);
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("sDBF",   DefaultDatabaseName));
	    params.add(new BasicNameValuePair("sTrader",DefaultGroupName));
	    params.add(new BasicNameValuePair("sBillNo",rBillNo));
		// Reset per call; the product total is read later by doPrintFooter.
		fltTotalProductAmount   = 0;
		int colWidth=strPaperSize.equals("58")?25:20;
		//
	    try {
		    JSONArray jsonArray = new JSONArray(getJSONUrl(url,params));
		        MyArrList = new ArrayList<HashMap<String, String>>();
		        for (int i = 0; i < jsonArray.length(); ++i) {
			        JSONObject jsonObject = jsonArray.getJSONObject(i);
			        //Add Values
			        HashMap<String, String> map = new HashMap<String, String>();				
		            map.put("bdItemNo",jsonObject.getString("ItemNo"));			
		            map.put("bdProductName",jsonObject.getString("ProductName"));		
		            map.put("bdQty",jsonObject.getString("Qty"));
		            map.put("bdAmount",jsonObject.getString("Amount"));

			        MyArrList.add(map);	
				    String strQty               = MyArrList.get(i).get("bdQty").toString();
				    String strPrice             = MyArrList.get(i).get("bdAmount").toString();	
				    float fltQty               = Float.valueOf(strQty);
				    float fltPrice             = Float.valueOf(strPrice);	
				    
				    // The line amount is price times quantity, for example Amount 35 with Qty 2
				    // gives 70, printed as "70.00".
				    float fltAmount            = fltPrice * fltQty;
				    fltTotalProductAmount      = fltTotalProductAmount + fltAmount;
				    String  strAmount          = dfAmount.format(fltAmount);					    
					//
					PrintFixedCol(MyArrList.get(i).get("bdProductName").toString(), strAmount + " ", colWidth);	
					//
					if(fltQty>1){
					PrintFixedCol(" " + strQty + " x " + strPrice, "", colWidth);
					}
		        }
	    }catch (JSONException e) {e.printStackTrace();
	    return false;}
	    //
		PrintGraphiText(strUnderLine,"M");
	    // The total line is printed only when the whole array was parsed.
	    PrintFixedCol("Total Product", dfAmount.format(fltTotalProductAmount) + " ", colWidth);
	    //    	
		return true;
    }
    
    /**
     * Draws one line of text into a bitmap and prints it; this form takes the paper width from
     * strPaperSize and also sets the shared is58mm flag.
     */
    private void PrintGraphiText(String strMessage,String strSize) {
        Bitmap bmpLogo      	  = null;
	    //
        is58mm = false;
		// Paper size "58" means a 384-dot wide image; any other value, including "", means 576
		// dots.
		if (strPaperSize.equals("58")) is58mm = true;
		int nMode 	= 0;     
		int nPaperWidth = 384;
		if (!is58mm) nPaperWidth = 576;
		//
		int corLower = 0;
		//
		int fntSize = 0;
		int corSize = 0;
        // Small 
     	if (strSize.equalsIgnoreCase("S")) { 
		   fntSize = 20;
	      corSize = 30;
     	}else if (strSize.equalsIgnoreCase("M")) { 
       // Medium 
		   fntSize = 25;
	      corSize = 40;
        }else if (strSize.equalsIgnoreCase("L")) {   
       // Large
		   fntSize = 30;
	      corSize = 50;
        }else if (strSize.equalsIgnoreCase("XL")) { 
       // Extra Large
		   fntSize = 35;
	      corSize = 65;
        }else if (strSize.equalsIgnoreCase("XXL")) { 
        // Extra Extra Large
		   fntSize = 40;
	      corSize = 70;
        }else{
        // Default
		   fntSize = 25;
	      corSize = 40;
        }    
        // Add Text to Picture
		bmpLogo = Other.createAppIconText(getImageFromAssetsFile("demo.jpg"),strMessage,fntSize,is58mm,corSize);	
        //
		PrinterCommand.POS_Set_PrtInit();
		// Size codes map to font and spacing pairs: S 20/30, M 25/40, L 30/50, XL 35/65, XXL
		// 40/70, anything else the M values.
		PrinterCommand.POS_Set_LineSpace(corLower);
	    //
		if(bmpLogo!=null) {
			// Each image is framed by an initialise command before it and the printer-init bytes
			// after it, so every line starts from the same printer state.
			byte[] data = PrintPicture.POS_PrintBMP(bmpLogo , nPaperWidth, nMode);
			SendDataByte(Command.ESC_Init);		
			SendDataByte(data);	
			SendDataByte(PrinterCommand.POS_Set_PrtInit());
		}
        //			
	}
	//
    private void PrintFixedCol(String strColValue1,String strColValue2,int txtCol) {
        //
	    Bitmap bmpHeader	  = null;
	    //
        is58mm = false;
		// Sets the shared is58mm flag the same way as PrintGraphiText.
		if (strPaperSize.equals("58")) is58mm = true;
		int nMode 	= 0;     
	   
		int nPaperWidth = 384;
		if (!is58mm) nPaperWidth = 576;
    	// Draws the two values as left and right columns of txtCol characters in black default
    	// type into one bitmap, which is also saved under the name "FontText".
    	Converter myConverter = new Converter();	
    	bmpHeader = myConverter.textColAsBitmap(strColValue1,strColValue2,txtCol,0,Color.BLACK,Typeface.DEFAULT);
	    //	
	    SaveImage myFile = new SaveImage();
	    myFile.storeImage(bmpHeader,"FontText");
	    //
		if (bmpHeader != null) {     
	       // The bitmap is converted to raster bytes at the paper width and sent between the same
	       // init commands as PrintGraphiText.
	       byte[] data = PrintPicture.POS_PrintBMP(bmpHeader , nPaperWidth, nMode);
	       SendDataByte(Command.ESC_Init);		
	       SendDataByte(data);
	       SendDataByte(PrinterCommand.POS_Set_PrtInit());
		   }	
    }
	//	
 
    private boolean doPrintHeader(){
    	// Prints the refund ticket: for each returned row owner name, address, ticket number,
    	// date, user, a label line and the cash ID with its sale amount, then three dot lines to
    	// feed paper.
    	String url = DefaultBaseUrl + "/Scripts/GetRefundTicket.php";
    	System.out.println("url=" + url);
    	// The three-argument calls below read is58mm at each call; the two-argument
    	// PrintGraphiText in the loop resets it from strPaperSize, so later lines follow the paper
    	// size.
    	is58mm=true;
    	int colWidth=strPaperSize.equals("58")?25:20;
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
    	params.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
    	params.add(new BasicNameValuePair("sTicketNo",   rBillNo));
    	//
    	try {
    		
    		// The server script expects the bill number under sTicketNo and the group under
    		// sTraderID.
    		JSONArray jsonArray = new JSONArray(getJSONUrl(url, params));
    		MyArrList = new ArrayList<HashMap<String, String>>();
    		for (int i = 0; i < jsonArray.length(); ++i) {
    			JSONObject jsonObject = jsonArray.getJSONObject(i);
    			//Add Values
    			HashMap<String, String> map = new HashMap<String, String>();
    			map.put("ttDeviceID",jsonObject.getString("DeviceID"));
    			map.put("ttTransNo",jsonObject.getString("TransNo"));
    			map.put("ttCashID",jsonObject.getString("CashID"));
    			map.put("ttSaleAmount",jsonObject.getString("SaleAmount"));
    			map.put("ttBalanceAmount",jsonObject.getString("BalanceAmount"));
    			map.put("ttUser",jsonObject.getString("UserID"));
    			map.put("ttDate",jsonObject.getString("Date"));
    			map.put("ttTime",jsonObject.getString("Time"));
    			//==================================================//
    			MyArrList.add(map);		
    			String ttDeviceID             = MyArrList.get(i).get("ttDeviceID").toString();
    			// Owner name and address come from doGetOwnerInfo; they stay "" if that lookup
    			// failed.
    			PrintGraphiText(__strOwnerName,"S",is58mm);
    			PrintGraphiText(__strAddress1,"S",is58mm);
    			String ttTransNo             = MyArrList.get(i).get("ttTransNo").toString();
    			PrintGraphiText("Refund Ticket # " + ttTransNo,"M",is58mm);
    			String ttDate             = MyArrList.get(i).get("ttDate").toString();
    			String ttTime             = MyArrList.get(i).get("ttTime").toString();
    			PrintGraphiText("Date : " +ttDate+ " " + ttTime,"S",is58mm);
    			String ttUser             = MyArrList.get(i).get("ttUser").toString();
    			PrintGraphiText("User : " + ttUser,"S",is58mm);
    			PrintGraphiText(strUnderLine,"M");
    			String ttSaleAmount        = MyArrList.get(i).get("ttSaleAmount").toString();	
    			float fltSaleAmount       = Float.valueOf(ttSaleAmount);
    			String strSaleAmount = dfAmount.format(fltSaleAmount);
    			String ttBalanceAmount        = MyArrList.get(i).get("ttBalanceAmount").toString();	
    			float fltBalanceAmount       = Float.valueOf(ttBalanceAmount);
    			String strBalanceAmount = dfAmount.format(fltBalanceAmount);
    			// The refund total is the balance plus the sale amount, for example 20 and 30 give
    			// "50.00".
    			float fltRefundAmount=fltBalanceAmount+fltSaleAmount;
    			String strRefundAmount = dfAmount.format(fltRefundAmount);
    			PrintFixedCol("คืนเงิน","",colWidth);
    			// The right column holds the sale amount without the trailing space used by the
    			// detail and footer lines.
    			PrintFixedCol("ID." +MyArrList.get(i).get("ttCashID").toString() , strSaleAmount, colWidth);
    			PrintGraphiText(strUnderLine,"M");
    			//
    		}
    	}catch (JSONException e) {e.printStackTrace();
    	return false;}
    	//               	
    	PrintGraphiText(".","M");
    	PrintGraphiText(".","M");
    	PrintGraphiText(".","M");
    	//
    	return true;
    }
     //
     private void PrintGraphiText(String strMessage, String strSize, Boolean is58) {
  		
 		// Same size table as the two-argument form but without XXL, which falls to the default
 		// 25/40.
 		int fntSize  = 0;
 		int corSize  = 0;
         Bitmap bmpLogo     = null;

         // Small 
     	if (strSize.equalsIgnoreCase("S")) { 
		   fntSize = 20;
		   corSize = 30;
        // Medium 
        }else if (strSize.equalsIgnoreCase("M")) { 
		   fntSize = 25;
		   corSize = 40;
        }else if (strSize.equalsIgnoreCase("L")) {     
        // Large
		   fntSize = 30;
		   corSize = 50;
        }else if (strSize.equalsIgnoreCase("XL")) { 
        // Extra Large
		   fntSize = 35;
		   corSize = 65;
        }else{
		   fntSize = 25;
		   corSize = 40;
        }
        //
		int nMode 	= 0;     
		// The width comes from the given flag, and is58mm is left unchanged.
		int nPaperWidth = 384;
		if (!is58) nPaperWidth = 576;
		             
		// The line ends after the raster data, with no trailing printer-init bytes.
		bmpLogo = Other.createAppIconText(getImageFromAssetsFile("demo.jpg"),strMessage,fntSize,is58,corSize);	

		         //
		if(bmpLogo!=null) {
			byte[] data = PrintPicture.POS_PrintBMP(bmpLogo , nPaperWidth, nMode);
			 SendDataByte(Command.ESC_Init);						
			 SendDataByte(data);						
		 }
	          //			
		 }
      //
      private void Print_Logo() {
   			// *** Logo *** //
     	    imageViewPicture.setImageBitmap(getImageFromAssetsFile("header_logo_cc.bmp"));
   			// The logo is shown in the preview view and then read back from its drawable, so the
   			// printed logo is whatever the view holds.
   			Bitmap  bmpLogo 			=  null;
   		    bmpLogo =((BitmapDrawable) imageViewPicture.getDrawable()).getBitmap();
   		    //
   		    is58mm = false;
   			// Sets the shared is58mm flag the same way as the other print helpers.
   			if (strPaperSize.equals("58")) is58mm = true;
   			int nMode 	= 0;     
   			int nPaperWidth = 384;
   			if (!is58mm) nPaperWidth = 576;

   		    //
   			if(bmpLogo!=null) {
   				// The logo is sent with the same framing as the text lines.
   				byte[] data = PrintPicture.POS_PrintBMP(bmpLogo , nPaperWidth, nMode);
   				 SendDataByte(Command.ESC_Init);						
   				 SendDataByte(data);						
   				 SendDataByte(PrinterCommand.POS_Set_PrtInit());
   			 }

    	}
      //
	private void SendDataByte(byte[] data) {
		// Check that we're actually connected before trying anything
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			// Each call checks the state again, so if the link drops mid-ticket the remaining
			// pieces are dropped, each with a toast.
			Toast.makeText(this, R.string.bluetooth_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		// Writes go through the service, which owns the Bluetooth connection.
		mService.write(data);
	}
	private void SendDataString(String data) {
		// Same connection check as SendDataByte.
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.bluetooth_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		// Check that there's actually something to send
		if (data.length() > 0) {
			try {
				// Text is encoded as GBK; an empty string sends nothing.
				mService.write(data.getBytes(CHINESE));
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		}
    }
	//
	public String getJSONUrl(String url,List<NameValuePair> pRequest) {
		// Returns the response body as one string with line breaks removed, or "" on a non-200
		// status or a network error.
		StringBuilder str        = new StringBuilder();
		HttpClient client        = new DefaultHttpClient();
		HttpPost httpPost        = new HttpPost(url);
		//
		try {
			 // Parameters are sent as a UTF-8 form body.
			 httpPost.setEntity(new UrlEncodedFormEntity(pRequest,"UTF-8"));
			 HttpResponse response = client.execute(httpPost);
			 StatusLine statusLine = response.getStatusLine();
				 int statusCode = statusLine.getStatusCode();
				 if(statusCode == 200){
					 HttpEntity entity = response.getEntity();
					 InputStream content = entity.getContent();
					 // The body is decoded as UTF-8.
					 BufferedReader reader = new BufferedReader(new InputStreamReader(content,"UTF-8"),8);
					 String line;
					 while((line = reader.readLine()) != null){
					 str.append(line);
					 }
				 } else{
				 Log.e("Log", "Failed to download result..");
			 }				 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//
		return str.toString();
	} 
	//
	private String __strOwnerName = "";
	/**
	 * Filled by doGetOwnerInfo and printed at the top of each refund ticket.
	 */
	private String __strAddress1 = "";
	private void doGetOwnerInfo() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		// Always asks for owner ID "1".
		nameValuePairs.add(new BasicNameValuePair("sOwnerID", "1"));
		try {
			JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/GetOwnerInfo.php", nameValuePairs));
			// Each element overwrites the previous one, so the last element's name and address are
			// kept; an empty array leaves both unchanged.
			for (int i = 0; i < jsonArray.length(); i++) {
				__strOwnerName = jsonArray.getJSONObject(i).getString("Name");
				__strAddress1 = jsonArray.getJSONObject(i).getString("Address1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//
	private Bitmap getImageFromAssetsFile(String fileName) {
		// Returns null when the asset cannot be opened or decoded.
		Bitmap image   = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {e.printStackTrace();}
		return image;
	}
	//
	//////////////////////////////////////////////////////////////////////////////////

	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only below API 5 is back handled by hand; on newer systems the framework calls
	    // onBackPressed itself.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	         onBackPressed();
	    }
	    // The event is still passed on to the superclass.
	    return super.onKeyDown(keyCode, event);
	}
	//
	public void onBackPressed(){
		// The service is stopped only while connected. Super is not called; the app always
		// moves on to CashProcess and this activity finishes.
		if (PrinterIsReady) mService.stop();   	
		//
		startActivity(new Intent(this, CashProcess.class));
		// Finishing tears the activity down, and onDestroy then stops the service if it exists.
		finish();
	}
	// onDestroy
	protected void onDestroy() {
        super.onDestroy();
        // Stops the service only if onStart or the enable-Bluetooth result created it.
        if (mService != null) mService.stop();
	}
    
}
