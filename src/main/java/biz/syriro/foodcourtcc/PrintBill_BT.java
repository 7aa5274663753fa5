/*
 * Shows a print dialog for one bill and prints it as a receipt on a Bluetooth receipt printer,
 * with every line drawn as a bitmap. onCreate reads server settings and intent extras, asks the
 * server which printer and paper size the device uses, and, if no printer is connected yet, opens
 * the MAC address picker. BluetoothService reports connection state through mHandler, which keeps
 * PrinterIsReady current. Once the printer is ready, a delayed auto-click or the user's click on
 * the print button calls Print_Bill. Print_Bill fetches the document format, owner, trader,
 * header, detail and cash rows over HTTP POST and streams bitmaps through SendDataByte before the
 * activity hands back to POS.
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

/**
 * Much of the state lives in instance fields shared across the print steps: the paper size, the
 * format flags, the owner and trader strings, MyArrList and the two running totals. The calls
 * therefore depend on the order Print_Bill uses.
 */
public class PrintBill_BT extends Activity {
	private static final String TAG = "PrintBill_BT";		
	private static final boolean DEBUG = true;	
	/**
	 * Static and rewritten before use by each print helper that reads it; doPrintHeader forces it
	 * to true. Its value is whatever the last helper set and is shared by every instance of this
	 * class.
	 */
	private static boolean is58mm=true;
	/**
	 * Header, detail and footer each replace this list, so after any of them it holds only that
	 * call's rows. doGetOwnerInfo and doGetTrader use local lists of the same name instead.
	 */
	private ArrayList<HashMap<String, String>> MyArrList;
	/**
	 * Holds the rows from GetDocFormat; only element 0 is read. Print_Bill treats an empty list as
	 * "stop printing".
	 */
	private ArrayList<HashMap<String, String>> arrReceiptFormat;
	
	/**
	 * Set to "Lost" by the handler when the connection drops; nothing in this class clears it, so
	 * it keeps that value across later bills.
	 */
	public static String BT_MESSAGE="";
	 
	final byte[][] byteCommands = {
		        {
		                27, 64, 10
		        },  // 0  Initial printer 
		        {
		                0x0a
		        },  // 1  Print and line feed
		        {
		                0x1B, 0x4D, 0x00
		        },  // 2  Font A for HRI characters  FontA:12 x 24
		        {
		                0x1B, 0x4D, 0x01
		        },  // 3  Font B for HRI characters  FontB:9 x 17
		        {
		                0x1d, 0x21, 0x00
		        },  // 4  0d 00 0000 0000  no expanded(1,1)
		        {
		                0x1d, 0x21, 0x11
		        },  // 5  0d 00 0001 0001  expanded(2,2)
		        {
		                0x1B, 0x45, 0x00
		        },  // 6   Turn off emphasized mode
		        {
		                0x1B, 0x45, 0x01
		        },  // 7   Turn on emphasized mode
		        {
		                0x1B, 0x7B, 0x00
		        },  // 8   Turn off upside-down printing mode
		        {
		                0x1B, 0x7B, 0x01
		        },  // 9   Turn on upside-down printing mode
		        {
		                0x1D, 0x42, 0x00
		        },  // 10   Turn off white/black reverse printing mode
		        {
		                0x1D, 0x42, 0x01
		        },  // 11  Turn on white/black reverse printing mode
		        {
		                0x1B, 0x56, 0x00
		        },  // 12  Turn off 90 degree clockwise rotated printing mode
		        {
		                0x1B, 0x56, 0x01
		        },  // 13  Turn on 90 degree clockwise rotated printing mode
		        {
		                0x0a, 0x1D, 0x56,0x42,0x01,0x0a
		        },  // 14  Feed and cut paper  GS V m n
		        {
		                0x1B,0x42,0x03,0x03
		        },  // 15  Set n (< k = 255) sequences of dots to be left blank  ESC(0x1b) B(0x42) n t 
		        {
		                0x1B,0x70,0x00,0x50,0x50
		        },  // 16  Cash drawer pulse  ESC p m t1 t2
		        {
		                0x10,0x14,0x00,0x05,0x05
		        },  // 17  Real-time request  DLE DC4
		        {
		                0x1C,0x2E
		        },  // 18   Cancel Chinese character mode
		        {
		                0x1C,0x26
		        },  // 19   Select Chinese character mode
		        {
		                0x1F,0x11,0x04
		        }, // 20  Select Chinese character print density  33cpl 32X32 43cpl 24x24
		        {
		                0x1B,0x63,0x35,0x01
		        }, // 21 Enable the panel buttons 
		        {
		                0x1B,0x63,0x35,0x00
		        }, // 22 Disable the panel buttons 0X1b 0X63 0X35 0X00
		        {
		                27, 45, 2, 28, 45, 2
		        },  // 23  Turn underline mode on   ESC - n     n   0<=  n<=2 or 48 <= n <= 50
		        {
		                27, 45, 0, 28, 45, 0
		        },  // 24  Turn underline mode off
		        {
		                31,17,3
		        }  // 25  Select Chinese character print density
		};
	
	private SharedPreferences spfServerInfo;
	
	public String pMacAddress="";
	public String DefaultMacAddress="";
	public String DefaultFromTAG = "PrintBill_BT";
	public boolean PrinterIsBluetooth=true;
	public boolean BluetoothIsReady=false;
		
	// Delay in ms before the print button is clicked automatically
	int PrintDelay = 2000;
		
	/**
	 * Read from the sCallFrom extra in doInitial; it is null when the extra is absent.
	 */
	private String rCallFrom; 

	private String rBillNo   ;
	private String rDevice   ;
	private String rPrinter  ;
	private String rPrinterType;
	public String rMacAddress;
	public String rModel    ;
	public String rSerialNo ;
	private String rIMEI     ;
	public String rBrand    ;
	private String rUserName ;
	private String rDescription;
	private String rProductCode;
	private String rMode       ;
	private String rStatus     ;
	private String rLevel      ;
	private String rDeviceType ;	
	private String rOrderID   ;
	
	String strMacAddress="";
	String strSerialNo="";
	String strBrand="";
	String strModel="";
	
	/**
	 * Printed through PrintGraphiText as a separator below the header block, below the detail
	 * lines and below the footer.
	 */
	String strUnderLine="-------------------------------------------------------";
	private String    _strDocNo;
	private String    _strTraderID;
	private String    _strTraderName;
	private String    _strAddress1;	
	private String    _strAddress2;	
	private String    _strPhone;	
	private String    _strContactPerson;	
	private String    _strGP;	
	private String    _strRemark;
	private String	  __strOwnerName;
	private String	  __strAddress1;	
	private String	  __strAddress2;	
	private String	  __strZipCode;	
	private String	  __strPhone;	
	private String	  __strFax;	
	private String	  __strEmail;	
 
	/**
	 * Running sum of Amount × Qty built by doPrintDetail; doPrintFooter subtracts it from the cash
	 * total, so it must be filled before the footer runs.
	 */
	private float fltTotalProductAmount;
	/**
	 * Sum of BalanceAmount over the cash rows, reset to 0 at the start of every doPrintFooter
	 * call.
	 */
	private float fltTotalCashAmount;
	
	private String    rPrintName;
	private String    rPrintAddress;
	private String	  rPaperSize;
	
	/**
	 * Charset used only by SendDataString to turn text into printer bytes.
	 */
	private static final String CHINESE = "GBK";	
	private static final String THAI = "CP874";
	private static final String KOREAN = "EUC-KR";
	private static final String BIG5 = "BIG5";
	
	// Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * These codes must match the what values BluetoothService posts to mHandler; only
     * STATE_CHANGE, DEVICE_NAME, TOAST, CONNECTION_LOST and UNABLE_CONNECT have a case below.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;    
    public static final int MESSAGE_UNABLE_CONNECT = 7;
    
    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CHOSE_BMP = 3;
    private static final int REQUEST_CAMER = 4;

    private static final int QR_WIDTH = 350;
    private static final int QR_HEIGHT = 350;
    
    /**
     * Filled from the DEVICE_NAME message and only used in the "Connected to" toast.
     */
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the services
    private BluetoothService mService = null;
    /**
     * The one readiness flag: the handler sets it, and onPrint's delayed auto-click, ClickPrint
     * and onBackPressed branch on it.
     */
    private boolean PrinterIsReady = false;
    
    private String DefaultServerType;
	public String DefaultServerName;
	public String DefaultDatabaseName;
	public String DefaultGroupName;
	private String DefaultCache;
	private String DefaultDeviceID;
	
	private String DefaultUserName;
	private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;
    
	ImageView imageViewPicture;		
			
	//View
	private Button ibtPrint=null;
	private Button ibtClose=null;
	private TextView txtMessage= null;
	/**
	 * Pattern "###,###.00" always prints two decimals and groups thousands, for example 1234.5
	 * gives "1,234.50"; the integer part has no required digit, so 0.5 gives ".50".
	 */
	DecimalFormat dfAmount = new DecimalFormat("###,###.00");
 
	// The Handler that gets information back from the BluetoothService
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
        // Runs on the main thread, so it can show toasts and update PrinterIsReady directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Every state change first clears readiness, so any state other than STATE_CONNECTED
            // leaves the printer marked not ready, for example while connecting or after a drop.
            case MESSAGE_STATE_CHANGE:
            	PrinterIsReady = false;				//printer not ready
                if(DEBUG) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                // STATE_CONNECTED is the same state that SendDataByte and SendDataString check before
                // writing.
                case BluetoothService.STATE_CONNECTED:
                	PrinterIsReady = true;	//printer is ready
                    break;
                }

                break;
            // The connected name is kept in mConnectedDeviceName and echoed in a short toast.
            case MESSAGE_DEVICE_NAME:
          		mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
        		Toast.makeText(getApplicationContext(), "Connected to "+ mConnectedDeviceName ,
        					Toast.LENGTH_SHORT).show();           
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            // Only records the loss in BT_MESSAGE and shows a toast. PrinterIsReady changes only
            // if a STATE_CHANGE message also arrives.
            case MESSAGE_CONNECTION_LOST:
            	BT_MESSAGE="Lost";
                Toast.makeText(getApplicationContext(), "Device connection was lost",	Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_UNABLE_CONNECT:
                Toast.makeText(getApplicationContext(), "Unable to connect device", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    
    private boolean PrinterIsNetwork=true; 
		
	private int 	   connFlag = 0;  
	
	private String strPrinterType = "";
	private String strPrintAddress = "";
	private String strPaperSize = "";
		
	/**
	 * doInitial must run first because it loads the base URL, the device id and the button
	 * references that onPrint uses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);		
		doInitial();
		onPrint();
	}

	/**
	 * Decides whether the printer needs choosing and arms the automatic print. With no adapter the
	 * activity finishes; on the platform, finishing inside onCreate skips onStart, so onStart's
	 * use of mBluetoothAdapter is not reached in that case.
	 */
	private void onPrint() {
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // The printer_not_ready message is reused here for a device without Bluetooth support.
            Toast.makeText(this, getText(R.string.printer_not_ready).toString(), Toast.LENGTH_LONG).show();
            finish();
        } else {
        	// Fills strMacAddress and strPaperSize from the server before the MAC picker is
        	// launched with that address.
        	doGetPrinterInfo();
        	if (!PrinterIsReady) {
        		pMacAddress="";
        		pMacAddress = strMacAddress;
        		doGetMacAddress();	// Get Mac Address of Blue Printer 
        	}
        	// After PrintDelay ms the print button is pressed programmatically if the printer is
        	// connected by then; otherwise the user presses it once it is.
        	new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The check happens when the timer fires, not when it is posted. If the
					// connection completes within PrintDelay (2000 ms), the bill prints with no
					// user action.
					if (PrinterIsReady) ibtPrint.performClick();
				}
			}, PrintDelay);
        }
		
	}

	/**
	 * Sends sDBF and sDevice to GetPrinterInfo.php and expects one JSON object with PrinterType,
	 * PrintAddress, MacAddress and PaperSize.
	 */
	protected void doGetPrinterInfo() {
		// DefaultBaseUrl comes from doInitial, so this needs doInitial to have run.
		final String _getPrinterInfoUrl = DefaultBaseUrl + "/Scripts/GetPrinterInfo.php";
		System.out.println(_getPrinterInfoUrl);	
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		 
		nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDevice", rDevice));
		
		// getHttpPost returns an empty string on a non-200 status or an I/O error, which the
		// JSONObject constructor below rejects with a JSONException.
		String _resultStr = getHttpPost(_getPrinterInfoUrl, nameValuePairs);
		
	    // Only these two fields are reset. On a parse failure strMacAddress and strPaperSize keep
	    // their earlier values; strPaperSize starts as "", which the print helpers treat as 80 mm.
	    strPrinterType = "";
	    strPrintAddress = "";
	    
	    JSONObject json_data;
		// The keys are read in order, so if a later key is missing, the fields read before it keep
		// their new values.
		try {
			 json_data = new JSONObject(_resultStr);
             strPrinterType = (json_data.getString("PrinterType"));           
             strPrintAddress = (json_data.getString("PrintAddress"));           
             strMacAddress = (json_data.getString("MacAddress"));           
             strPaperSize = (json_data.getString("PaperSize"));           
		} catch (JSONException e) {
				e.printStackTrace();
		}     
	}

	/**
	 * Posts the pairs as a UTF-8 form and returns the body with line breaks dropped, since lines
	 * are appended back to back; the result is "" on a non-200 status or an I/O error. The reader
	 * uses the platform default charset, while getJSONUrl decodes as UTF-8.
	 */
	public String getHttpPost(String url, List<NameValuePair> params){
	    StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
	    HttpPost post = new HttpPost(url);
	  
	    try {
	        // UrlEncodedFormEntity can throw UnsupportedEncodingException, an IOException, which
	        // the second catch handles.
	        post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
	          
	        HttpResponse response = client.execute(post);
	        
	        int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode == 200) { 
	            HttpEntity entity = response.getEntity();
	              InputStream inputStream = entity.getContent();
	             
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	            String line = null;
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
	
	//------------------------------------------------
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {				
		// A REQUEST_CONNECT_DEVICE result leads to a connect whose outcome arrives later as
		// handler messages; a REQUEST_ENABLE_BT result creates the service or finishes.
		if (DEBUG) Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		// An address that fails checkBluetoothAddress is ignored with no message, so the printer
		// stays not ready until the user presses print again.
		case REQUEST_CONNECT_DEVICE:
			// When the device list returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				if (BluetoothAdapter.checkBluetoothAddress(address)) {
					// mService must already exist here; onStart creates it when Bluetooth is on,
					// and the REQUEST_ENABLE_BT result creates it otherwise.
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(address);
					// Attempt to connect to the device
					mService.connect(device);
				}		
			}
			break;
		// Refusing to enable Bluetooth closes the dialog, because nothing can be printed without
		// it.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a Service
				KeyListenerInit();
			} else {
				// User did not enable Bluetooth or an error
				Log.d(TAG, "BT not enabled");
				finish();
			}
		}
	}

	/**
	 * Creates the BluetoothService bound to mHandler, so connection events reach this activity.
	 * onStart calls it only while mService is null, and the enable-Bluetooth result calls it
	 * directly.
	 */
	private void KeyListenerInit() {
		imageViewPicture = (ImageView) findViewById(R.id.ptdImageView);
		// Returns null if the asset cannot be opened, in which case the image view is left as it
		// is.
		Bitmap aBitmap = getImageFromAssetsFile("demo.bmp");
		if(aBitmap != null){
			imageViewPicture.setImageBitmap(aBitmap);
		}
		
		// The handler passed here is the only path by which PrinterIsReady becomes true.
		mService = new BluetoothService(PrintBill_BT.this, mHandler);
	}
	
	/**
	 * Reads all configuration before any network call: server preferences, user name, the base URL
	 * parts from string resources, the bill number and device from the intent. It also wires both
	 * buttons to one ClickPrint listener.
	 */
	private void doInitial() {
		// Keeps the soft keyboard hidden in this dialog.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // setFinishOnTouchOutside exists from Honeycomb on; either branch keeps a touch outside
        // the dialog from closing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            this.setFinishOnTouchOutside(false);
        } else {
        	this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        
		// DefaultServerType defaults to "C" and DefaultCache to "0" when unset; the other values
		// default to "".
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		
		// User Session	
		DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName","");
				
		//Default WebAPI
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://"+DefaultServerName + "/"+DefaultAppRoot + "/"+ DefaultBaseVer;
		
		// getStringExtra returns null for an absent extra, so rBillNo and rDevice can be null and
		// are then passed as null form values.
		Intent myLocalIntent = getIntent();		
		rCallFrom = myLocalIntent.getStringExtra("sCallFrom");		    
		
		rBillNo = myLocalIntent.getStringExtra("sBillNo");
		rDevice = myLocalIntent.getStringExtra("sDevice");
        
		// Enable Strict Mode .. 
		Utils.setStrictMode();
		// Both buttons share one ClickPrint instance, which tells them apart by comparing the view
		// with ibtPrint and ibtClose.
		ibtPrint=(Button)findViewById(R.id.ptdButPrint);
		ibtPrint.setOnClickListener(new ClickPrint());
		
		ibtClose=(Button)findViewById(R.id.ptdButCancel);
		ibtClose.setOnClickListener(new ClickPrint());
		
		// Shows the bill number in the dialog before printing starts.
		txtMessage = (TextView)findViewById(R.id.ptdTxtMessage);
		txtMessage.setText(getText(R.string.bill_no).toString() + " " + rBillNo );		
	};
	
    @Override
    public void onStart() {
        // The adapter is non-null here because onPrint finishes inside onCreate when it is null,
        // and that skips onStart.
        super.onStart();
        // If BT is not on, request that it be enabled.
        // KeyListenerInit() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
        	// When PrinterIsBluetooth is false and Bluetooth is off, nothing is requested and
        	// mService stays null.
        	if (PrinterIsBluetooth) {
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);        		
        	}
        // Otherwise, setup the session
        } else {
            // The null check keeps a restart from replacing a live service and dropping its
            // connection.
            if (mService == null) KeyListenerInit();
        }
    }
	
    /**
     * Reads the previously saved MAC and caller tag, then overwrites both with pMacAddress and
     * "PrintBill_BT", and starts GetMacAddress for a REQUEST_CONNECT_DEVICE result.
     */
    private void doGetMacAddress() {
        // Get a handle to the SharedPreferences
        SharedPreferences prefs = this.getSharedPreferences("Bluetooth", MODE_PRIVATE);
        	    		
		// Retrieve the saved values
		DefaultMacAddress = prefs.getString("prfMacAddress", "");
		// Both defaults are read before the editor overwrites them, so they hold the values saved
		// by the previous caller, not this one.
		DefaultFromTAG = prefs.getString("prfFromTAG", "");
    		        		
		// Remember this mac address
  		SharedPreferences.Editor editor = prefs.edit();
		// pMacAddress is strMacAddress from the server, or "" if the server gave none.
		editor.putString("prfMacAddress", pMacAddress);
		editor.putString("prfFromTAG", "PrintBill_BT");
		
	    // commit writes synchronously, so the new values are stored before the next activity
	    // starts.
	    editor.commit();
	    	
	    Intent intGetMacAddress = new Intent(PrintBill_BT.this,GetMacAddress.class);
	    startActivityForResult(intGetMacAddress,REQUEST_CONNECT_DEVICE);
	}	
    
    /**
     * Order matters. doGetPrinterInfo sets strPaperSize, which doGetDocFormat uses to pick POS58
     * or POS80 and the print helpers use for width. Owner and trader data must load before the
     * header prints their names. The detail must run before the footer because the footer
     * subtracts fltTotalProductAmount. Detail and footer print only when the header returns true,
     * and the footer only when the detail returns true.
     */
    public void Print_Bill() {
    	// Runs again before every print, so a paper size changed on the server takes effect
    	// without reopening the dialog.
    	doGetPrinterInfo();
    	doGetDocFormat();
    	// doGetDocFormat has already shown its network message in this case; returning here also
    	// avoids reading element 0 of an empty list later.
    	if (arrReceiptFormat.isEmpty()) return;
    	doGetOwnerInfo();
    	doGetTrader(DefaultGroupName);
    	boolean result = doPrintHeader();
		if (result) {
			if (doPrintDetail()) doPrintFooter();
		}		
		
    }
 	
	/**
	 * Loads the owner's name, address, zip, phone, fax and email into the double-underscore fields
	 * for the header. The fields are blanked first, so a failed request leaves them empty rather
	 * than stale.
	 */
	private void doGetOwnerInfo() {
		final String _getFooterUrl = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sOwnerID","1")); // Get ข้อมูลกิจการเสมอ เลยให้ Fix = 1
			
		// Reset to "" so a failed or empty response prints blank owner lines instead of the
		// previous bill's values.
		__strOwnerName = ""; 
		__strAddress1 = "";
		__strAddress2 = "";
		__strZipCode = "";	
		__strPhone = "";	
		__strFax = "";
		__strEmail = "";
				
		try {
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(_getFooterUrl, nameValuePairs));	        	
			
			int intOwnerSize;
			// An empty array leaves every owner field as "".
			int j = jArray.length();
			HashMap<String, String> map;
			
			ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();
			
			for(int i = 0; i < j; i++)	{
				JSONObject jsonData = jArray.getJSONObject(i);
		        	
				map = new HashMap<String,String>();	        		
		        	
				map.put("owName", jsonData.getString("Name"));
				map.put("owAddress1", jsonData.getString("Address1"));
				map.put("owAddress2", jsonData.getString("Address2"));
				map.put("owZipCode", jsonData.getString("ZipCode"));
				map.put("owPhone", jsonData.getString("Phone"));
				map.put("owFax", jsonData.getString("Fax"));
				map.put("owEmail", jsonData.getString("Email"));
		        	
				MyArrList.add(map);		  
				// This inner loop reassigns the fields from every row on each pass, so the net
				// result is the last row's values; with two rows the fields end up holding row 2.
				intOwnerSize = MyArrList.size();
				for(int x = 0; x < intOwnerSize; x++){
					__strOwnerName = MyArrList.get(x).get("owName").toString();
					__strAddress1 = MyArrList.get(x).get("owAddress1").toString();
					__strAddress2 = MyArrList.get(x).get("owAddress2").toString();
			  		__strZipCode = MyArrList.get(x).get("owZipCode").toString();
			  		__strPhone = MyArrList.get(x).get("owPhone").toString();
			  		__strFax = MyArrList.get(x).get("owFax").toString();
			  		__strEmail = MyArrList.get(x).get("owEmail").toString();
				}
			} // end for
		} catch (JSONException e) { // end try
			e.printStackTrace();		        	
		}
	}
	
	// Print FOOTER
	private boolean doPrintFooter() {  
		// Sends sDBF, sTrader and sBillNo to GetCashTrans.php; each returned row has CashID,
		// SaleAmount and BalanceAmount.
		final String _getBillTransUrl = DefaultBaseUrl + "/Scripts/GetCashTrans.php";		
	
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTrader", DefaultGroupName));
		nameValuePairs.add(new BasicNameValuePair("sBillNo", rBillNo));
		
		// Reset so that repeated prints in one session do not add up.
		fltTotalCashAmount = 0;
		
		// Column position passed to Converter.textColAsBitmap: 20 for 80 mm paper and 25 for 58
		// mm, the same rule doPrintDetail uses.
		int printFixedCol01_70=20;
 	    
		if (strPaperSize.equals("58")){
			printFixedCol01_70=25;
        }
		
		try {  
			// Uses this class's getJSONUrl, while owner, trader and format use Utils.getJSONUrl.
			JSONArray jArray = new JSONArray(getJSONUrl(_getBillTransUrl, nameValuePairs));	        	
			
			int j = jArray.length();
			HashMap<String, String> map;
			// Replaces the detail rows, so from here MyArrList holds only cash rows.
			MyArrList = new ArrayList<HashMap<String, String>>();

			for(int i = 0; i < j; i++)	{
				JSONObject jsonData = jArray.getJSONObject(i);
		        	
				map = new HashMap<String,String>();	        		
		        	
				map.put("ctCashID", jsonData.getString("CashID"));
				map.put("ctSaleAmount", jsonData.getString("SaleAmount"));		    
				map.put("ctBalanceAmount", jsonData.getString("BalanceAmount"));
				
				MyArrList.add(map);
				
				String strSaleAmount = MyArrList.get(i).get("ctSaleAmount").toString();
				String strBalanceAmount = MyArrList.get(i).get("ctBalanceAmount").toString();

				// Float.valueOf needs a plain decimal string such as "100.00"; the grouped display
				// form made by dfAmount would not parse here.
				float fltSaleAmount = Float.valueOf(strSaleAmount);
				float fltBalanceAmount=  Float.valueOf(strBalanceAmount);
				// The cash total is the sum of BalanceAmount, not SaleAmount; SaleAmount is only
				// listed per row below.
				fltTotalCashAmount = fltTotalCashAmount + fltBalanceAmount;
				
				String intCashAmount = dfAmount.format(fltTotalCashAmount);
				String intSaleAmount = dfAmount.format(fltSaleAmount);
				
			}			
		} catch (JSONException e) { 
			e.printStackTrace();
    		return false;
		}
			
		// Remaining balance is cash minus product total: with balances 100 and 20 and a product
		// total of 45, it prints 75.00. A negative result prints with a leading minus.
		float intTotalChange = fltTotalCashAmount - fltTotalProductAmount;
		String intTotalChange2 = dfAmount.format(intTotalChange);
		
		// The first footer line shows the cash total with a trailing space, the same padding used
		// on every right column.
		PrintFixedCol("เงินในบัตร",dfAmount.format(fltTotalCashAmount) + " ",printFixedCol01_70);
		
		String strSaleAmount="";
		float fltSaleAmount;			 

		int intTransSize = MyArrList.size();
    		// Prints one line per cash row, "-ID." plus the CashID on the left and its SaleAmount
    		// on the right, in server order.
    		for(int x = 0; x < intTransSize; x++){
    			strSaleAmount = MyArrList.get(x).get("ctSaleAmount").toString();
    			fltSaleAmount = Float.valueOf(strSaleAmount);
    			strSaleAmount = dfAmount.format(fltSaleAmount);					    
						    
    			PrintFixedCol("-ID."+MyArrList.get(x).get("ctCashID").toString(),strSaleAmount + " ",printFixedCol01_70);
    		} // end for
		
		// The remaining-balance line comes after the per-card lines and before the closing
		// separator.
		PrintFixedCol("คงเหลือ ",intTotalChange2 + " ",printFixedCol01_70);
		PrintGraphiText(strUnderLine,"M");
		
		// Three single-dot lines add blank-looking space after the receipt.
		PrintGraphiText(".","M"); 
		PrintGraphiText(".","M"); 
		PrintGraphiText(".","M"); 

 	 
		return true;
	}
	// Print DETAIL 
	private boolean doPrintDetail() {  
		// Sends sDBF, sTrader and sBillNo to GetBillDetail.php; each row has ItemNo, ProductName,
		// Qty and Amount, with Amount read as a unit price.
		final String _getBillDetailUrl = DefaultBaseUrl + "/Scripts/GetBillDetail.php";		 
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTrader", DefaultGroupName));
		nameValuePairs.add(new BasicNameValuePair("sBillNo", rBillNo));
		
		// Must be zeroed here because doPrintFooter subtracts this total, and a previous print
		// would otherwise inflate it.
		fltTotalProductAmount = 0;
 
		// 25 for 58 mm paper and 20 otherwise.
		int printFixedCol01_70=20; 
		if (strPaperSize.equals("58")){
			printFixedCol01_70=25; //for PrintFixedCol   
		} 
		
		// Lines are sent to the printer as rows are parsed, so if a later row fails, the earlier
		// lines have already printed when false is returned.
		try {  
			JSONArray jArray = new JSONArray(getJSONUrl(_getBillDetailUrl, nameValuePairs));	        	
			
			int j = jArray.length();
			HashMap<String, String> map;
			// Replaces the header rows; index i matches the row just added.
			MyArrList = new ArrayList<HashMap<String, String>>();

			for(int i = 0; i < j; i++)	{
				JSONObject jsonData = jArray.getJSONObject(i);
		        	
				map = new HashMap<String,String>();	        		
		        	
				map.put("bdItemNo", jsonData.getString("ItemNo"));
				map.put("bdProductName", jsonData.getString("ProductName"));
				map.put("bdQty", jsonData.getString("Qty"));
				map.put("bdAmount", jsonData.getString("Amount"));
				
				MyArrList.add(map);
				
				String strQty = MyArrList.get(i).get("bdQty").toString();
				String strAmount = MyArrList.get(i).get("bdAmount").toString();
				float fltQty = Float.valueOf(strQty);
				// Line total is unit price times quantity: Qty "2" and Amount "35" give 70,
				// printed as "70.00".
				float fltAmount = Float.valueOf(strAmount)*fltQty;
				fltTotalProductAmount = fltTotalProductAmount + fltAmount;
				
				String intAmount = dfAmount.format(fltAmount);
				
    			PrintFixedCol(MyArrList.get(i).get("bdProductName").toString(),intAmount + " ",printFixedCol01_70);
    			// Quantities of 1 or less print only the name line. Larger ones add an indented "2
    			// x 35" line with the raw strings and an empty right column.
    			if (fltQty > 1) {
    				PrintFixedCol(" "+strQty + " x " + strAmount,"",printFixedCol01_70);
    			} 
									
			}
		} catch (JSONException e) { 
			e.printStackTrace();
			// Utils.doNetworkBroken is given this activity, and the false result keeps Print_Bill
			// from printing the footer.
			Utils.doNetworkBroken(this);
    		return false;
		}
		
		// The product total sits between two separators and is the figure the footer subtracts.
		PrintGraphiText(strUnderLine,"M");
		PrintFixedCol("ค่าสินค้า",dfAmount.format(fltTotalProductAmount) + " ",printFixedCol01_70);
		PrintGraphiText(strUnderLine,"M");
			
		return true;
		
	}
	
	/**
	 * Renders one line of text as a bitmap and sends it, with width and size taken from
	 * strPaperSize and a size code S, M, L, XL or XXL. Any other code, including "", falls back to
	 * the M values of 25 and 40.
	 */
	private void PrintGraphiText(String printText,String strFormat) {		
 	    // Recomputed on every call so that the static flag follows the current strPaperSize,
 	    // overriding the true that doPrintHeader sets.
 	    is58mm = false;
		if (strPaperSize.equals("58")){
			is58mm=true;
		} 

        // Print width in dots: 576 for 80 mm and 384 for 58 mm, and it must match the paper or the
        // image is cut or narrow.
        int nWidth = 576;
        int nMode = 0;
        if (is58mm) nWidth = 384;
		
        // Each size pairs a font size with the line spacing passed to the renderer, for example XL
        // is 35 and 65.
        int fontSize = 25;
        int lineSpace = 40;
        if (strFormat.equalsIgnoreCase("S")) {
			fontSize = 20;
			lineSpace = 30;
        } else if (strFormat.equalsIgnoreCase("M")) {
			fontSize = 25;
			lineSpace = 40;
        } else if (strFormat.equalsIgnoreCase("L")) {
			fontSize = 30;
			lineSpace = 50;
        } else if (strFormat.equalsIgnoreCase("XL")) {
			fontSize = 35;
			lineSpace = 65;
        } else if (strFormat.equalsIgnoreCase("XXL")) {
			fontSize = 40;
			lineSpace = 70;
        }
        
        // The text is drawn by Other.createAppIconText on the demo.jpg asset; if the asset is
        // missing, a null base image is passed.
        Bitmap bmp = Other.createAppIconText(getImageFromAssetsFile("demo.jpg"), printText, fontSize, is58mm, lineSpace);  
        PrinterCommand.POS_Set_PrtInit();
        PrinterCommand.POS_Set_LineSpace(0);
        
		// A null bitmap sends nothing, so the line is silently skipped.
		if(bmp != null){
			byte[] data = PrintPicture.POS_PrintBMP(bmp, nWidth, nMode);
			// Each line is framed by ESC_Init before the image data and POS_Set_PrtInit after it,
			// so printer settings from one line do not carry into the next.
			SendDataByte(Command.ESC_Init);    			
			SendDataByte(data);
			SendDataByte(PrinterCommand.POS_Set_PrtInit());
		} 	
	
	}
	
	/**
	 * Prints a two-column line, left text and right text, placed by fixedCol, as one bitmap at the
	 * paper width; it is used for item, total and cash lines.
	 */
	private void PrintFixedCol(String columnFirstLeft,String columnFirstRight ,int fixedCol){
		
 	    // Same paper size rule as PrintGraphiText: only "58" selects the 384-dot width.
 	    is58mm = false;
		if (strPaperSize.equals("58")){
			is58mm=true;
		} 

        int nWidth = 576;
        if (is58mm) nWidth = 384;
        
        Converter converter = new Converter();        	 
    	int FG_COLOR = Color.BLACK;
    	float SPACING=0;
    	int nMode = 0;
    	// Black text in the default typeface with no extra spacing; fixedCol is the 20 or 25
    	// chosen by the caller.
    	Bitmap bitmap = converter.textColAsBitmap(columnFirstLeft, columnFirstRight, fixedCol, SPACING, FG_COLOR,Typeface.DEFAULT);
		(new SaveImage()).storeImage(bitmap,"FontText");
				  
		// Uses the same init, image, init framing as PrintGraphiText.
		if(bitmap != null){
			byte[] data = PrintPicture.POS_PrintBMP(bitmap, nWidth, nMode);
			
			SendDataByte(Command.ESC_Init);    			
			SendDataByte(data);
			SendDataByte(PrinterCommand.POS_Set_PrtInit());
		} 
	}
	
	// พิมพ์ RECEIPT-HEADER
	private boolean doPrintHeader() {
		// Sends sDBF, sTrader and sBillNo to GetBillHeader.php; each row has DeviceID, DocNo,
		// Date, Time and Trader.
		final String _getBillHeaderUrl = DefaultBaseUrl + "/Scripts/GetBillHeader.php";	
		
		// The header calls pass is58mm explicitly, so its lines always render at 384 dots whatever
		// strPaperSize holds. Only the separator goes through the two-argument overload, which
		// follows the paper size.
		is58mm = true;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTrader", DefaultGroupName));
		nameValuePairs.add(new BasicNameValuePair("sBillNo", rBillNo));
		 	
		try {
			// Depends on doGetDocFormat for the rfm labels, sizes and flags, on doGetOwnerInfo for
			// the owner fields and on doGetTrader for _strTraderName, hence Print_Bill's order.
			JSONArray jArray = new JSONArray(getJSONUrl(_getBillHeaderUrl, nameValuePairs));	        	
			
			int i = 0;
			int j = jArray.length();
			HashMap<String, String> map;
			
			// Replaced here and again by doPrintDetail and doPrintFooter, so it is only meaningful
			// within each step.
			MyArrList = new ArrayList<HashMap<String, String>>();
			
			for(i = 0; i < j; i++)	{
				JSONObject jsonData = jArray.getJSONObject(i);
		        	
				map = new HashMap<String,String>();	        		
		        	
				map.put("bhDeviceID", jsonData.getString("DeviceID"));
				map.put("bhDocNo", jsonData.getString("DocNo"));
				map.put("bhDate", jsonData.getString("Date"));
				map.put("bhTime", jsonData.getString("Time"));
				map.put("bhTrader", jsonData.getString("Trader"));		    
				
				MyArrList.add(map);
				
				// The receipt title, owner name, address and phone lines each print only when the
				// matching flag from GetDocFormat was exactly "1".
				if (rfmReceiptTextPrint) PrintGraphiText(rfmReceiptText,rfmReceiptTextSize,is58mm); 
				if (rfmOwnerNamePrint) PrintGraphiText(__strOwnerName,rfmOwnerNameSize,is58mm);
				if (rfmAddressPrint) PrintGraphiText(__strAddress1 + " " + __strAddress2,rfmAddressSize,is58mm); 
				if (rfmPhoneTextPrint) PrintGraphiText(rfmPhoneText + " " + __strPhone,rfmPhoneTextSize,is58mm);
				// The receipt number and date lines always print; their Print flags are read in
				// doGetDocFormat but not checked here.
				PrintGraphiText(rfmReceiptNoText + " " + MyArrList.get(i).get("bhDocNo").toString(),rfmReceiptNoTextSize,is58mm);
				PrintGraphiText(rfmDateText + " " + MyArrList.get(i).get("bhDate").toString() + " " + MyArrList.get(i).get("bhTime").toString(),rfmDateTextSize,is58mm);
				// The trader line joins the header's Trader value with the name loaded by
				// doGetTrader, at the table number size.
				PrintGraphiText(MyArrList.get(i).get("bhTrader").toString() +" " + _strTraderName,rfmTableNoTextSize,is58mm);
				// Each header row prints its own full block ending in a separator, so a response
				// with two rows prints the block twice.
				PrintGraphiText(strUnderLine,"M");
			} //End For
			

		} catch (JSONException e) { // end try
			e.printStackTrace();
    		return false;
		}
			
		return true;
	}
	
	/*
	* _strTraderID.
	* _strTraderName  
	* _strAddress1
	* _strAddress2
	* _strPhone	 
	* _strContactPerson
	* _strGP    
	* _strRemark 
	*/
	private void doGetTrader(String rTraderID) {
		// Sends sDBF and sTraderID to GetTrader.php; Print_Bill passes DefaultGroupName as the
		// trader id.
		final String _getTraderUrl = DefaultBaseUrl + "/Scripts/GetTrader.php";  

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		// A null rTraderID is passed as a null form value.
		nameValuePairs.add(new BasicNameValuePair("sTraderID", rTraderID));
	
		try {
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(_getTraderUrl, nameValuePairs));	        	

			int i; 
			int j = jArray.length();
			HashMap<String, String> map;
			
			// A local list that hides the MyArrList field, so the trader lookup does not disturb
			// the bill rows.
			ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();
			
			for(i = 0; i < j; i++)	{
				JSONObject jsonData = jArray.getJSONObject(i);
		        	
				map = new HashMap<String,String>();	        		
		        	
				map.put("tdTraderID", jsonData.getString("TraderID"));
				map.put("tdTraderName", jsonData.getString("TraderName"));
				map.put("tdAddress1", jsonData.getString("Address1"));
				map.put("tdAddress2", jsonData.getString("Address2"));
				map.put("tdPhone", jsonData.getString("Phone"));
				map.put("tdContactPerson", jsonData.getString("ContactPerson"));
				map.put("tdRemark", jsonData.getString("Remark"));
				map.put("tdGP", jsonData.getString("GP"));
				map.put("tdDocNo", jsonData.getString("DocNo"));
				
				MyArrList.add(map);
				int intTraderSize;
				intTraderSize = MyArrList.size();
				
				// As in doGetOwnerInfo, every pass rewrites the fields from all rows so far, which
				// leaves the last row's values. The fields are not reset first, so a failed
				// request keeps the previous trader.
				for(int x = 0; x < intTraderSize; x++){
					_strTraderID = MyArrList.get(x).get("tdTraderID").toString();
					_strTraderName = MyArrList.get(x).get("tdTraderName").toString();
			  		_strAddress1 = MyArrList.get(x).get("tdAddress1").toString();
			  		_strAddress2 = MyArrList.get(x).get("tdAddress2").toString();
			  		_strPhone = MyArrList.get(x).get("tdPhone").toString();
			  		_strContactPerson = MyArrList.get(x).get("tdContactPerson").toString();
			  		_strGP = MyArrList.get(x).get("tdGP").toString();
			  		_strRemark = MyArrList.get(x).get("tdRemark").toString();
			  		_strDocNo = MyArrList.get(x).get("tdDocNo").toString();
				}
			} // end for
		} catch (JSONException e) { // end try
			e.printStackTrace();		        	
		} 
		
	}
	
	public String rfmReceiptText;
	public String rfmReceiptText2;
	public String rfmOwnerName;
	public String rfmOwnerNameSize;
	public String rfmAddress;
	public String rfmAddress2;
	public String rfmAddress3;
	public String rfmAddressSize;
	public String rfmPhoneText;
	public String rfmPhoneTextSize;
	public String rfmReceiptTextSize;
	public String rfmReceiptNoText;
	public String rfmReceiptNoTextSize;
	public String rfmDateText;
	public String rfmDateTextSize;
	public String rfmCashierText;
	public String rfmCashierTextSize;
	public String rfmSerialNoText;
	public String rfmSerialNoTextSize;
	public String rfmCustomerSize;
	public String rfmTableNoText;
	public String rfmTableNoTextSize;
	public String rfmFooterText;
	public String rfmFooterText2;
	public String rfmFooterText3;
	public String rfmFooterTextSize;
	
	public String rfmTotalAmountText;
	public String rfmDiscountText;
	public String rfmAmountText;
	public String rfmChargeText;	
	public String rfmTaxText;
	public String rfmGrandTotalAmountText; 
	public String rfmReceiptAmountText;
	public String rfmChangeAmountText;
	public String rfmPayWithCreditText;
	public String rfmPayWithOtherText;	
	
	//-------------------------------------------------------------------------------------------------//
	//Set Boolean = 1 Print 0 Hidden(Blank)
	public boolean rfmLogoPrint;
	/**
	 * These flags are true only when the matching value in the first format row is exactly "1".
	 */
	public boolean rfmOwnerNamePrint;
	public boolean rfmAddressPrint;
	public boolean rfmPhoneTextPrint;
	public boolean rfmReceiptTextPrint;
	public boolean rfmReceiptNoTextPrint;
	public boolean rfmDateTextPrint;
	public boolean rfmCashierTextPrint;
	public boolean rfmSerialNoTextPrint;
	public boolean rfmCustomerPrint;
	public boolean rfmTableNoTextPrint;
	public boolean rfmFooterTextPrint;
	
	/*
	*----Parameter DocFormat----
	* mLogoPrint
	* mOwnerNamePrint, mOwnerName, mOwnerNameSize
	* mAddressPrint, mAddress, mAddressSize
	* mPhoneTextPrint, mPhoneText, mPhoneTextSize 
	* mReceiptTextPrint, mReceiptText, mReceiptTextSize
	* mReceiptNoTextPrint, mReceiptNoText, mReceiptNoTextSize
	* mDateTextPrint, mDateText, mDateTextSize
	* mCashierTextPrint, mCashierText, mCashierTextSize
	* mSerialNoTextPrint, mSerialNoText, mSerialNoTextSize
	* mCustomerPrint, mCustomerSize
	* mTableNoTextPrint, mTableNoText, mTableNoTextSize
	* mFooterTextPrint, mFooterText, mFooterTextSize
	*   
	*----Parameter Receipt----
	* mTotalAmountText
	* mDiscountText
	* mAmountText
	* mChargeText
	* mTaxText
	* mGrandTotalAmountText
	* mReceiptAmountText
	* mChangeAmountText	
	* 
	 */
	private void doGetDocFormat() {
		// Loads the print layout for the current paper width and copies row 0 into the rfm fields,
		// converting each Print value to a boolean.
		final String _getDocFormatUrl = DefaultBaseUrl + "/Scripts/GetDocFormat.php";
		
		String strSelectType;		
		rfmOwnerName = "";		
		// Needs strPaperSize from doGetPrinterInfo: "58" selects POS58, and anything else,
		// including "", selects POS80.
		if (strPaperSize.equals("58")){
			strSelectType = "POS58";
		} else {
			strSelectType = "POS80";
		}
			
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
    	nameValuePairs.add(new BasicNameValuePair("sDocType",strSelectType));
    	
		// A new list each time, so Print_Bill's empty check reflects only this request.
		arrReceiptFormat = new ArrayList<HashMap<String, String>>();			
		try{	
			// getString throws JSONException for any missing key, which ends the loop. Rows added
			// before the failing one are kept, and if the first row fails the list stays empty.
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(_getDocFormatUrl, nameValuePairs));	        	
			
			int j = jArray.length();
			HashMap<String, String> map;			
			
			for(int i = 0; i < j; i++)	{				 
				JSONObject jsonData = jArray.getJSONObject(i);
		        	
				map = new HashMap<String,String>();	        		

				// Each key is stored under an "m" prefix, and these map keys are what the rfm
				// assignments below read.
				map.put("mLogoPrint", jsonData.getString("LogoPrint"));

				map.put("mOwnerNamePrint", jsonData.getString("OwnerNamePrint"));
				map.put("mOwnerName", jsonData.getString("OwnerName"));
				map.put("mOwnerNameSize", jsonData.getString("OwnerNameSize"));

				map.put("mAddressPrint", jsonData.getString("AddressPrint"));
				map.put("mAddress", jsonData.getString("Address"));
				map.put("mAddress2", jsonData.getString("Address2"));
				map.put("mAddress3", jsonData.getString("Address3"));
				map.put("mAddressSize", jsonData.getString("AddressSize"));

				map.put("mPhoneTextPrint", jsonData.getString("PhoneTextPrint"));
				map.put("mPhoneText", jsonData.getString("PhoneText"));
				map.put("mPhoneTextSize", jsonData.getString("PhoneTextSize"));

				map.put("mReceiptTextPrint", jsonData.getString("ReceiptTextPrint"));
				map.put("mReceiptText", jsonData.getString("ReceiptText"));
				map.put("mReceiptText2", jsonData.getString("ReceiptText2"));
				map.put("mReceiptTextSize", jsonData.getString("ReceiptTextSize"));

				map.put("mReceiptNoTextPrint", jsonData.getString("ReceiptNoTextPrint"));
				map.put("mReceiptNoText", jsonData.getString("ReceiptNoText"));
				map.put("mReceiptNoTextSize", jsonData.getString("ReceiptNoTextSize"));

				map.put("mDateTextPrint", jsonData.getString("DateTextPrint"));
				map.put("mDateText", jsonData.getString("DateText"));
				map.put("mDateTextSize", jsonData.getString("DateTextSize"));

				map.put("mCashierTextPrint", jsonData.getString("CashierTextPrint"));
				map.put("mCashierText", jsonData.getString("CashierText"));
				map.put("mCashierTextSize", jsonData.getString("CashierTextSize"));
		        	
				map.put("mSerialNoTextPrint", jsonData.getString("SerialNoTextPrint"));
				map.put("mSerialNoText", jsonData.getString("SerialNoText"));
				map.put("mSerialNoTextSize", jsonData.getString("SerialNoTextSize"));

				map.put("mCustomerPrint", jsonData.getString("CustomerPrint"));
				map.put("mCustomerSize", jsonData.getString("CustomerSize"));

				map.put("mTableNoTextPrint", jsonData.getString("TableNoTextPrint"));
				map.put("mTableNoText", jsonData.getString("TableNoText"));
				map.put("mTableNoTextSize", jsonData.getString("TableNoTextSize"));

				map.put("mFooterTextPrint", jsonData.getString("FooterTextPrint"));
				map.put("mFooterText", jsonData.getString("FooterText"));
				map.put("mFooterText2", jsonData.getString("FooterText2"));
				map.put("mFooterText3", jsonData.getString("FooterText3"));
				map.put("mFooterTextSize", jsonData.getString("FooterTextSize"));
				
				map.put("mTotalAmountText", jsonData.getString("TotalAmountText"));
				map.put("mDiscountText", jsonData.getString("DiscountText"));
				map.put("mAmountText", jsonData.getString("AmountText"));
				map.put("mChargeText", jsonData.getString("ChargeText"));					
				map.put("mTaxText", jsonData.getString("TaxText"));				
				map.put("mGrandTotalAmountText", jsonData.getString("GrandTotalAmountText"));					
				map.put("mReceiptAmountText", jsonData.getString("ReceiptAmountText"));
				map.put("mChangeAmountText", jsonData.getString("ChangeAmountText"));				
				map.put("mPayWithCreditText", jsonData.getString("PayWithCreditText"));
				map.put("mPayWithOtherText", jsonData.getString("PayWithOtherText")); 																
				 
				// Every row is kept, but only element 0 is used afterwards.
				arrReceiptFormat.add(map);
				
			} // end for
		}catch (JSONException e) { // end try
			e.printStackTrace();		        	
		}
		// An empty list means the request, the parse or the first row failed; the rfm fields then
		// keep their previous values, which Print_Bill never uses because it also returns.
		if (arrReceiptFormat.isEmpty()) {
			Utils.doNetworkBroken(PrintBill_BT.this);
			return;
		}
		
		//Set Boolean = 1 Print 0 Hidden(Blank)
		rfmLogoPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mLogoPrint").toString().equals("1")?"true":"false"); 	
		// The comparison is exact: "1" gives true, while "0", "true" or " 1" give false; the
		// ternary and Boolean.valueOf turn that into the flag.
		rfmOwnerNamePrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mOwnerNamePrint").toString().equals("1")?"true":"false");
		// All text fields need the key present, which the parse loop already guarantees for row 0.
		rfmOwnerName = arrReceiptFormat.get(0).get("mOwnerName").toString();
		rfmOwnerNameSize = arrReceiptFormat.get(0).get("mOwnerNameSize").toString();
		
		rfmAddressPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mAddressPrint").toString().equals("1")?"true":"false");
		rfmAddress  = arrReceiptFormat.get(0).get("mAddress").toString();
		rfmAddressSize  = arrReceiptFormat.get(0).get("mAddressSize").toString();
		rfmAddress2  = arrReceiptFormat.get(0).get("mAddress2").toString();
		rfmAddress3  = arrReceiptFormat.get(0).get("mAddress3").toString();
		
		rfmPhoneTextPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mPhoneTextPrint").toString().equals("1")?"true":"false");
		rfmPhoneText  = arrReceiptFormat.get(0).get("mPhoneText").toString();
		rfmPhoneTextSize  = arrReceiptFormat.get(0).get("mPhoneTextSize").toString();
  
		rfmReceiptTextPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mReceiptTextPrint").toString().equals("1")?"true":"false"); 
		rfmReceiptText  = arrReceiptFormat.get(0).get("mReceiptText").toString();
		rfmReceiptText2  = arrReceiptFormat.get(0).get("mReceiptText2").toString();
		rfmReceiptTextSize  = arrReceiptFormat.get(0).get("mReceiptTextSize").toString();
  
		rfmReceiptNoTextPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mReceiptNoTextPrint").toString().equals("1")?"true":"false"); 
		rfmReceiptNoText  = arrReceiptFormat.get(0).get("mReceiptNoText").toString();
		rfmReceiptNoTextSize  = arrReceiptFormat.get(0).get("mReceiptNoTextSize").toString();
  
		rfmDateTextPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mDateTextPrint").toString().equals("1")?"true":"false"); 
		rfmDateText  = arrReceiptFormat.get(0).get("mDateText").toString();
		rfmDateTextSize  = arrReceiptFormat.get(0).get("mDateTextSize").toString();
  
		rfmCashierTextPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mCashierTextPrint").toString().equals("1")?"true":"false"); 
		rfmCashierText  = arrReceiptFormat.get(0).get("mCashierText").toString();
		rfmCashierTextSize  = arrReceiptFormat.get(0).get("mCashierTextSize").toString();
		 
		rfmSerialNoTextPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mSerialNoTextPrint").toString().equals("1")?"true":"false"); 
		rfmSerialNoText  = arrReceiptFormat.get(0).get("mSerialNoText").toString();
		rfmSerialNoTextSize  = arrReceiptFormat.get(0).get("mSerialNoTextSize").toString();
  
		rfmCustomerPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mCustomerPrint").toString().equals("1")?"true":"false"); 
		rfmCustomerSize  = arrReceiptFormat.get(0).get("mCustomerSize").toString();
  
		rfmTableNoTextPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mTableNoTextPrint").toString().equals("1")?"true":"false"); 
	 
		rfmTableNoText  = arrReceiptFormat.get(0).get("mTableNoText").toString();
		rfmTableNoTextSize  = arrReceiptFormat.get(0).get("mTableNoTextSize").toString();
		//Receipt Format
		rfmTotalAmountText= arrReceiptFormat.get(0).get("mTotalAmountText").toString();
		rfmDiscountText= arrReceiptFormat.get(0).get("mDiscountText").toString();
		rfmAmountText= arrReceiptFormat.get(0).get("mAmountText").toString();
		rfmChargeText= arrReceiptFormat.get(0).get("mChargeText").toString();
		rfmTaxText= arrReceiptFormat.get(0).get("mTaxText").toString();
		rfmGrandTotalAmountText= arrReceiptFormat.get(0).get("mGrandTotalAmountText").toString();
		rfmReceiptAmountText= arrReceiptFormat.get(0).get("mReceiptAmountText").toString();
		rfmChangeAmountText= arrReceiptFormat.get(0).get("mChangeAmountText").toString();	
		rfmPayWithCreditText= arrReceiptFormat.get(0).get("mPayWithCreditText").toString();	
		rfmPayWithOtherText= arrReceiptFormat.get(0).get("mPayWithOtherText").toString();	
				
		rfmFooterTextPrint  = Boolean.valueOf(arrReceiptFormat.get(0).get("mFooterTextPrint").toString().equals("1")?"true":"false");  
		rfmFooterText = arrReceiptFormat.get(0).get("mFooterText").toString();
		rfmFooterText2  = arrReceiptFormat.get(0).get("mFooterText2").toString();
		rfmFooterText3  = arrReceiptFormat.get(0).get("mFooterText3").toString();
		rfmFooterTextSize  = arrReceiptFormat.get(0).get("mFooterTextSize").toString();						
	}
	
	/**
	 * Header variant whose width comes from the caller's flag instead of strPaperSize. It has no
	 * XXL case, so "XXL" and unknown codes use 25 and 40, and it sends no init after the image.
	 */
	private void PrintGraphiText(String printText,String strFormat,Boolean blnSmallFont) {		
 	    // The same flag picks the renderer's small mode and the 384-dot width, so both always
 	    // agree.
 	    boolean bln58mm = blnSmallFont;
 	               
        // Format codes come from the Size columns of GetDocFormat and are matched without regard
        // to case.
        int fontSize = 25;
        int lineSpace = 40;
        if (strFormat.equalsIgnoreCase("S")) {
			fontSize = 20;
			lineSpace = 30;
        } else if (strFormat.equalsIgnoreCase("M")) {
			fontSize = 25;
			lineSpace = 40;
        } else if (strFormat.equalsIgnoreCase("L")) {
			fontSize = 30;
			lineSpace = 50;
        } else if (strFormat.equalsIgnoreCase("XL")) {
			fontSize = 35;
			lineSpace = 65;
        }
 	   
        // True gives 384 dots and false 576; doPrintHeader always passes true.
        int nWidth = 576;
        int nMode = 0;
        if (blnSmallFont) nWidth = 384;
                
        // Renders on the demo.jpg asset as the two-argument overload does.
        Bitmap bmp = Other.createAppIconText(getImageFromAssetsFile("demo.jpg"), printText, fontSize, bln58mm,lineSpace);  
  		
		// Only ESC_Init and the image are sent; the next line's own ESC_Init resets the printer.
		if(bmp != null){
			byte[] data = PrintPicture.POS_PrintBMP(bmp, nWidth, nMode);
			 
			SendDataByte(Command.ESC_Init);    			
			SendDataByte(data);  		
		}  	
	}
	
	// Print LOGO 
	private void Print_Logo() {
		// Puts the logo asset into imageViewPicture and reads it back as a bitmap, so
		// imageViewPicture must already be set by KeyListenerInit.
		Bitmap aBitmap = getImageFromAssetsFile("header_logo_cc.bmp");
		imageViewPicture.setImageBitmap(aBitmap);  
		// The cast needs the view to hold a BitmapDrawable, which setImageBitmap provides.
		BitmapDrawable abmp = (BitmapDrawable)PrintBill_BT.this.
		imageViewPicture.getDrawable();
		aBitmap = abmp.getBitmap();
 	    // Same paper size rule as the other helpers: "58" means 384 dots, otherwise 576.
 	    is58mm = false;
		if (strPaperSize.equals("58")){
			is58mm=true;
		} 

        int nWidth = 576;
        if (is58mm) nWidth = 384;
        
		if(aBitmap != null){
			byte[] data = PrintPicture.POS_PrintBMP(aBitmap, nWidth, 0);
			 
			SendDataByte(Command.ESC_Init);    			
			SendDataByte(data);		
			SendDataByte(PrinterCommand.POS_Set_PrtInit());
		}  
	}
 
	//----------------------------------------------Print Data----------------------------------------------

	/**
     * Sends plain data to the print service
     * @param data the plain data to send
     */
    
    private void SendDataByte(byte[] data) {
    	// Needs mService to be non-null. When not connected, the data is dropped with a toast, so
    	// a bill sent while disconnected shows one toast per line and prints nothing.
    	if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.bluetooth_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Bytes go straight to the service; ordering is the order of calls, which is why each line
        // sends init, image, init in sequence.
        mService.write(data);
    }

    /**
     * send plain string
     * @param message
     */
    private void SendDataString(String message) {

        // Check that we're actually connected before trying anything
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.bluetooth_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            try {
                // Text is encoded as GBK; an empty message is skipped without any output.
                mService.write(message.getBytes(CHINESE));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }
    
    //-------------------------------------------------------------------------------------------------//
	public String getJSONUrl(String url, List<NameValuePair> params) {
	    // Same as getHttpPost except that the body is decoded as UTF-8, which matters for
	    // non-ASCII product and label text.
	    StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
	    HttpPost post = new HttpPost(url);
	  
	    try {
	        post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
	          
	        HttpResponse response = client.execute(post);
	        
	        int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode == 200) { 
	            HttpEntity entity = response.getEntity();
	              InputStream inputStream = entity.getContent();
	             
	            // The second argument is the reader's buffer size in characters; any size gives
	            // the same result.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
	            String line = null;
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
	 * Returns the decoded asset, or null if the file cannot be opened or the data cannot be
	 * decoded; callers check for null before printing.
	 */
	private Bitmap getImageFromAssetsFile(String fileName)
	{
	    Bitmap image = null;
	    // Assets are opened by path relative to the asset root, for example "demo.bmp".
	    AssetManager am = getResources().getAssets();
	    try
	    {
	        // decodeStream returns null when the data is not a bitmap, and that null passes
	        // through to the caller.
	        InputStream is = am.open(fileName);
	        image = BitmapFactory.decodeStream(is);
	        is.close();
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }

	    return image;

	}
	
	
	/**
	 * Forwards the first Back key press to onBackPressed on platforms before Eclair; newer ones
	 * call onBackPressed themselves.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // on sdk1.5,onBackPressed() is not executed, instead of onKeyDown()
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR){
              // Only the first press counts, so holding the key does not start POS more than once.
              if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ){
                   this.onBackPressed();
              }
        }
        // The key event is still passed to the superclass in every case.
        return super.onKeyDown(keyCode, event);
   }
    
    /**
     * super.onBackPressed() is not called: POS is started and this activity finishes. The service
     * is stopped here only while PrinterIsReady is true, and always in onDestroy.
     */
    @Override
    public void onBackPressed() {  
    	  
		// stop is called only when ready; onDestroy stops the service again whenever it exists.
		if (PrinterIsReady) mService.stop();	//Release printer connection
		Intent refresh = new Intent(this, POS.class);
	    startActivity(refresh);
	    finish();
    };
    /**
     * Called after onBackPressed's finish and on any other teardown, so the Bluetooth session ends
     * with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) mService.stop();
    }

    /**
     * Handles both dialog buttons. Print either reopens printer selection or prints and leaves;
     * Close leaves through onBackPressed.
     */
    class ClickPrint implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Views are compared by identity with the fields set in doInitial.
			if (v == ibtPrint) {
				// When not ready, the server's MAC is saved and the picker opens again, and the
				// user must press print once the connection is made.
				if (!PrinterIsReady) {
		        	pMacAddress="";
		        	pMacAddress = strMacAddress;
					doGetMacAddress();	// Get Mac Address of Blue Printer 
				} else {
					// Print_Bill queues everything through mService before onBackPressed stops the
					// service and finishes.
					Print_Bill();
					onBackPressed();
				}
			} else if (v == ibtClose) {
				onBackPressed();
			}
		}
    }
}
