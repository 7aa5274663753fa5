/*
 * Prints a cash top-up ticket for one bill number on a Bluetooth printer, sending each text line
 * as an ESC/POS raster image. onCreate reads server settings and intent extras. onPrint then
 * fetches the printer record from the server and, while no connection is up, opens the
 * GetMacAddress picker, whose result reaches onActivityResult and BluetoothService.connect.
 * mHandler turns service state messages into the shared PrinterIsReady flag, which gates the print
 * button, the delayed auto-click and the service stop on exit. Printing fetches owner details and
 * ticket rows from server scripts, renders each line to a bitmap and writes it through
 * SendDataByte.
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

public class PrintFillCash_BT extends Activity{
private static final String TAG 							= "PrintFillCash_BT";
private static final boolean DEBUG 							= true;

    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CHOSE_BMP = 3;
    private static final int REQUEST_CAMER = 4;

    /**
     * Static, so every instance shares it. doPrintHeader sets it true and passes it to the
     * three-argument PrintGraphiText. The two-argument PrintGraphiText, PrintFixedCol and
     * Print_Logo each reset it from strPaperSize, so a later three-argument call sees whichever
     * value was set last.
     */
    private static boolean is58mm = true;

    /**
     * mHandler switches on these what codes for messages from the BluetoothService built in
     * KeyListenerInit. DEVICE_NAME and TOAST are the Bundle keys it reads for the device-name and
     * toast cases.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    /**
     * Public and static. MESSAGE_CONNECTION_LOST sets it to Lost, and nothing in this class resets
     * it.
     */
    public static String BT_MESSAGE = "";
    
    /**
     * Filled in doInitial from the FoodCourtServerPref preferences and string resources.
     * DefaultBaseUrl prefixes every server script URL built in this class.
     */
    private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;
    public String DefaultServerName;
    private String DefaultServerType;
    private String DefaultDeviceID;
    public String DefaultDatabaseName;
    public String DefaultGroupName;
    private String DefaultUserName;
    private String DefaultCache;
    
    private String mConnectedDeviceName = null;
    private String rUserName;
    
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mService = null;
	private SharedPreferences spfServerInfo;
	
	private static final int QR_WIDTH 							= 350;
	private static final int QR_HEIGHT 							= 350;
	private static final String BIG5 							= "BIG5";
	private static final String CHINESE 						= "GBK";
	private static final String THAI 							= "CP874";
	private static final String KOREAN 							= "EUC-KR";
	/**
	 * Set only by mHandler: true after a change to STATE_CONNECTED, false after any other state
	 * change. It is still false when onPrint runs from onCreate, because the service that posts
	 * those messages is only created later, in onStart or onActivityResult.
	 */
	private boolean PrinterIsReady = false;
	// ESC/POS command sequences
	final byte[][] byteCommands = {
			{0x1b,0x40,0x0a},
			{0x0a},
			{0x1b,0x4d,0x00},
			{0x1b,0x4d,0x01},
			{0x1d,0x21,0x00},
			{0x1d,0x21,0x11},
			{0x1b,0x45,0x00},
			{0x1b,0x45,0x01},
			{0x1b,0x7b,0x00},
			{0x1b,0x7b,0x01},
			{0x1d,0x42,0x00},
			{0x1d,0x42,0x01},
			{0x1b,0x56,0x00},
			{0x1b,0x56,0x01},
			{0x0a,0x1d,0x56,0x42,0x01,0x0a},
			{0x1b,0x42,0x03,0x03},
			{0x1b,0x70,0x00,0x50,0x50},
			{0x10,0x14,0x00,0x05,0x05},
			{0x1c,0x2e},
			{0x1c,0x26},
			{0x1f,0x11,0x04},
			{0x1b,0x63,0x35,0x01},
			{0x1b,0x63,0x35,0x00},
			{0x1b,0x2d,0x02,0x1c,0x2d,0x02},
			{0x1b,0x2d,0x00,0x1c,0x2d,0x00},
			{0x1f,0x11,0x03}
	};
	private String rPrinterType;
	private String rPrintAddress;
	private String rPrintName;
	/**
	 * Copied from strMacAddress just before doGetMacAddress stores it as prfMacAddress.
	 * DefaultMacAddress and DefaultFromTAG receive the values that were stored there before.
	 */
	public String pMacAddress = "";
	public String DefaultMacAddress = "";
	public String DefaultFromTAG = "PrintFillCash_BT";
	public boolean PrinterIsBluetooth = true;
	private boolean PrinterIsNetwork = true;
	public boolean BluetoothIsReady = false;

	private String rProductCode;
	private String rPrinter;
	private String rDescription;
	private String rStatus;
	private String rCallFrom;
	private String rLevel;
	private String rMode;
	private String rOrderID;
	private String rPaperSize;
    ImageView imageViewPicture;
    private String rBillNo;
    /**
     * Delay in milliseconds before onPrint's automatic click on the print button.
     */
    int PrintDelay = 2000;
	private String rIMEI;
	public String rSerialNo;
    String strMacAddress = "";
    String strSerialNo = "";
    String strBrand = "";
    String strModel = "";
    public String rBrand;
    public String rModel;
    private String rDeviceType;
    
	private int connFlag = 0;
	
    private Button ibtPrint = null;
    private Button ibtClose = null;
    private TextView txtMessage = null;
	/**
	 * The pattern requires no integer digit, so 1234.5 formats as 1,234.50, 0.5 as .50 and -12 as
	 * -12.00.
	 */
	DecimalFormat dfAmount = new DecimalFormat("###,###.00");
	private String rDevice;
	/**
	 * doPrintHeader replaces this with a new list on every fetch, and reads row i back right after
	 * adding it.
	 */
	private ArrayList<HashMap<String,String>> MyArrList;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);
        doInitial();
        onPrint();
	}
	
    /**
     * Printed at size M as the separator before the amount rows and after each ticket row.
     */
    String strUnderLine = "-------------------------------------------------------";
	private String strPrinterType = "";
	private String strPrintAddress = "";
	/**
	 * Needs doInitial to have run first, because doGetPrinterInfo uses DefaultBaseUrl and rDevice,
	 * and the posted Runnable clicks ibtPrint.
	 */
	@SuppressLint("NewApi")
	private void onPrint() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On a device with no Bluetooth, a toast is shown and the activity finishes. onStart then
        // returns early because the adapter stays null.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getText(R.string.printer_not_ready).toString(), Toast.LENGTH_LONG).show();
            finish();
        }else{
        	doGetPrinterInfo();
        	// onPrint is only called from onCreate, so this branch always runs there (see
        	// PrinterIsReady). The picker therefore opens with the MAC address the server
        	// returned.
        	if (!PrinterIsReady){
        		pMacAddress = "";
    			pMacAddress = strMacAddress;
        	    doGetMacAddress();
        	}
    		// The print button is clicked automatically after PrintDelay ms (2000 by default) if
    		// the printer is ready then; otherwise the user presses it once it is.
    		Handler handler = new Handler();
            handler.postDelayed(new Runnable() { 
                public void run() { 
                	// If the printer is not ready after the delay, nothing happens. Pressing Print
                	// while it is still not ready reopens the picker.
                	if (PrinterIsReady) ibtPrint.performClick();
                     }
              }, PrintDelay);
        }
	}
    /**
     * Posts sDBF and sDevice to GetPrinterInfo.php and reads one JSON object. An empty or non-JSON
     * reply makes the constructor throw, and a missing key stops the assignments at that key.
     * strPrinterType and strPrintAddress are cleared first, but strMacAddress and strPaperSize
     * keep their earlier values, which start empty. An empty paper size selects the 576-dot width.
     */
    protected void doGetPrinterInfo(){
		String url = "";
    	url = DefaultBaseUrl + "/Scripts/GetPrinterInfo.php";
		System.out.println(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
     	nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
     	nameValuePairs.add(new BasicNameValuePair("sDevice", rDevice));
 		String resultServer  = getHttpPost(url, nameValuePairs);
 		System.out.println("GetPrinterInfo url=" + url);
 		System.out.println("*******************     GetPrinterInfo resultServer=" + resultServer);
 		strPrinterType = "";
 		strPrintAddress = "";
		try {
			JSONObject c = new JSONObject(resultServer);
     		strPrinterType = c.getString("PrinterType");
     		strPrintAddress = c.getString("PrintAddress");
     		strMacAddress = c.getString("MacAddress");
     		strPaperSize = c.getString("PaperSize");
 		} catch (JSONException e) {
			e.printStackTrace();
 		}
    }

    /**
     * Sends params as a UTF-8 form body and returns the reply lines joined with no separator. A
     * non-200 status or an I/O failure returns the empty string. The reply is decoded with the
     * platform default charset, whereas getJSONUrl names UTF-8.
     */
    public String getHttpPost(String url,List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try{
			
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpResponse response = client.execute(httpPost);	
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode == 200){
				
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					str.append(line);
				}
			}
			else{
				Log.e("Log", "Failed to download result..");
			}
			} catch(ClientProtocolException e){ 
				e.printStackTrace();
			} catch(IOException e){ 
				e.printStackTrace();
			}	
		return str.toString();
	}

    /**
     * For REQUEST_CONNECT_DEVICE, the picked address comes in
     * DeviceListActivity.EXTRA_DEVICE_ADDRESS. An address that fails checkBluetoothAddress is
     * ignored, and a valid one is passed to mService, which must already exist from
     * KeyListenerInit.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(DEBUG) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            if (resultCode == Activity.RESULT_OK) 
            {
                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                if (BluetoothAdapter.checkBluetoothAddress(address)) 
                {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    mService.connect(device);
                }
            }
            break;
        // Only a granted enable request creates the service here. A refusal finishes the activity
        // without printing.
        case REQUEST_ENABLE_BT:
            if (resultCode == Activity.RESULT_OK) 
            {
            	KeyListenerInit();
            } else
            {
                Log.d(TAG, "BT not enabled");
                finish();
            }
            break;
        }
    }
    
	/**
	 * Creates the BluetoothService bound to mHandler, so its messages are handled on the
	 * main-thread handler below. Also shows the demo.bmp asset in the dialog image when it
	 * decodes.
	 */
	private void KeyListenerInit() {
    	imageViewPicture=(ImageView)findViewById(R.id.ptdImageView);
    	Bitmap bmp = getImageFromAssetsFile("demo.bmp");
    	if (bmp != null) {
    		imageViewPicture.setImageBitmap(bmp);
    	}
        mService = new BluetoothService(this, mHandler);
	}

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Only a state change sets the ready flag: true when its arg1 is STATE_CONNECTED, false otherwise.
        	// A toast or device-name message leaves it as it is.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
            	PrinterIsReady = false;
                if(DEBUG) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                // STATE_CONNECTED is the same state SendDataByte() and SendDataString() require before
                // writing; keep them in step.
                case BluetoothService.STATE_CONNECTED:
                	PrinterIsReady = true;
                    break;
                }
                break;
            case MESSAGE_DEVICE_NAME:
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            // A lost connection only sets BT_MESSAGE and shows a toast. PrinterIsReady changes
            // only when a state-change message follows.
            case MESSAGE_CONNECTION_LOST:
            	BT_MESSAGE = "Lost";
                Toast.makeText(getApplicationContext(), "Device connection was lost",
                               Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_UNABLE_CONNECT:
                Toast.makeText(getApplicationContext(), "Unable to connect device", 
                               Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    
    @SuppressLint("NewApi")
    private void doInitial() {
    	
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
		// Keeps the dialog open on outside taps: setFinishOnTouchOutside from API 11, otherwise by
		// clearing FLAG_WATCH_OUTSIDE_TOUCH.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			setFinishOnTouchOutside(false);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH); 
		}

		DefaultAppRoot 		= getText(R.string.root).toString(); 
		spfServerInfo 		= getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType 	= spfServerInfo.getString("prfServerType", "C");
		DefaultServerName 	= spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName 	= spfServerInfo.getString("prfGroupName", "");
		DefaultCache 		= spfServerInfo.getString("prfCache","0");
		DefaultDeviceID 	= spfServerInfo.getString("prfDeviceID", "");

		SharedPreferences pref;
		pref 				= getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName 	= pref.getString("prfUserName", "");

		DefaultAppRoot 		= getText(R.string.root).toString(); 
    	DefaultBaseVer 		= getText(R.string.base_version).toString();
		
    	DefaultBaseUrl 		= "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
    	
    	Intent iin 			= getIntent();
    	rCallFrom 			= iin.getStringExtra("sCallFrom");
    	rBillNo 			= iin.getStringExtra("sBillNo");
    	rDevice 			= iin.getStringExtra("sDevice");
        
        Utils.setStrictMode();
        
        ibtPrint = (Button) findViewById(R.id.ptdButPrint);
        ibtPrint.setOnClickListener(new ClickPrint());
        ibtClose = (Button) findViewById(R.id.ptdButCancel);
        ibtClose.setOnClickListener(new ClickPrint());
        txtMessage = (TextView) findViewById(R.id.ptdTxtMessage);
	 	// The message line is the bill_no resource text, a space, then rBillNo. String
	 	// concatenation shows null when the extra is absent.
	 	String sString = getText(R.string.bill_no).toString();
	 	txtMessage.setText(sString + " " + rBillNo);

    }

	@Override
    public void onStart() {
        super.onStart();
		// No Bluetooth adapter: onPrint() has already finished the activity
		if (mBluetoothAdapter == null) return;
		// If Bluetooth is off, enabling is requested and onActivityResult creates the service once
		// it is granted. Otherwise the service is created here once, and a non-null mService is
		// kept when the activity restarts.
		if (!mBluetoothAdapter.isEnabled()) {
			if (PrinterIsBluetooth) {
		        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
        } else {
            if (mService == null) KeyListenerInit();
        }
    }

	/**
	 * Saves the earlier prfMacAddress and prfFromTAG into DefaultMacAddress and DefaultFromTAG,
	 * then stores pMacAddress and this screen's tag in the Bluetooth preferences. commit() writes
	 * synchronously, so the new values are saved before GetMacAddress starts. Its result returns
	 * to onActivityResult as REQUEST_CONNECT_DEVICE.
	 */
	private void doGetMacAddress() {
		SharedPreferences paInfo = getSharedPreferences("Bluetooth",MODE_PRIVATE);
		DefaultMacAddress 		= paInfo.getString("prfMacAddress","");
		DefaultFromTAG 			= paInfo.getString("prfFromTAG","");
		SharedPreferences.Editor paEdit = paInfo.edit();
		paEdit.putString("prfMacAddress",pMacAddress);
		paEdit.putString("prfFromTAG","PrintFillCash_BT");
		paEdit.commit();
		Intent iSelPrinterBT = new Intent(this, GetMacAddress.class);
		startActivityForResult(iSelPrinterBT, REQUEST_CONNECT_DEVICE);
	}
    
	/**
	 * One listener serves both buttons, told apart by view identity. Print while not ready reopens
	 * the picker with the server's MAC address. Print while ready sends the ticket, then leaves
	 * through onBackPressed.
	 */
	class ClickPrint implements View.OnClickListener {

		@Override
		public void onClick(View src) {
			if (src == ibtPrint) {
				if (PrinterIsReady == false){
					pMacAddress = "";
					pMacAddress = strMacAddress;
					doGetMacAddress();
				}else{
					Print_Bill();
					onBackPressed();
				}

			} else if (src == ibtClose){
				onBackPressed();			
			}
		}

	}

	/**
	 * Order matters: doGetOwnerInfo fills the owner fields that doPrintHeader prints at the top of
	 * each ticket row. The boolean returned by doPrintHeader is not checked.
	 */
	public void Print_Bill() {
		doGetOwnerInfo();
		doPrintHeader();
	}
	/**
	 * Each doGetOwnerInfo call resets these to empty before fetching. The ticket prints only the
	 * name and the first address line.
	 */
	private String __strOwnerName 		= "";
	private String __strAddress1 		= "";
	private String __strAddress2 		= "";
	private String __strZipCode 		= "";
	private String __strPhone 			= "";
	private String __strFax 			= "";
	private String __strEmail 			= "";
	
    /**
     * Fetches owner 1 through Utils.getJSONUrl and copies each row into the owner fields. With
     * several rows the last one wins. With no rows, or a failure before the first row is copied,
     * all fields stay empty. The local list shadows the MyArrList field, so the field is
     * untouched.
     */
    private void doGetOwnerInfo() {
		String url = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	 	nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
	 	nameValuePairs.add(new BasicNameValuePair("sOwnerID","1"));

		JSONArray jsonArray = null;
		__strOwnerName 		= "";
		__strAddress1 		= "";
		__strAddress2 		= "";
		__strZipCode 		= "";
		__strPhone 			= "";
		__strFax 			= "";
		__strEmail 			= "";
		try{
			jsonArray = new JSONArray(Utils.getJSONUrl(url,nameValuePairs));
			ArrayList<HashMap<String,String>> MyArrList = new ArrayList<HashMap<String,String>>();
			HashMap<String,String> map;
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject c	= jsonArray.getJSONObject(i);
				map 			= new HashMap<String,String>();
				map.put("owName"	,c.getString("Name"));
				map.put("owAddress1",c.getString("Address1"));
				map.put("owAddress2",c.getString("Address2"));
				map.put("owZipCode"	,c.getString("ZipCode"));
				map.put("owPhone"	,c.getString("Phone"));
				map.put("owFax"		,c.getString("Fax"));
				map.put("owEmail"	,c.getString("Email"));

				MyArrList.add(map);

				__strOwnerName 		= MyArrList.get(i).get("owName").toString();
				__strAddress1 		= MyArrList.get(i).get("owAddress1").toString();
				__strAddress2 		= MyArrList.get(i).get("owAddress2").toString();
				__strZipCode 		= MyArrList.get(i).get("owZipCode").toString();
				__strPhone 			= MyArrList.get(i).get("owPhone").toString();
				__strFax 			= MyArrList.get(i).get("owFax").toString();
				__strEmail 			= MyArrList.get(i).get("owEmail").toString();
			}

		}catch(JSONException e){
			e.printStackTrace();
		}
		return;

    }
    
    private boolean doPrintFooter() {
		String url = DefaultBaseUrl + "/Scripts/GetCashTrans.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	 	nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
	 	nameValuePairs.add(new BasicNameValuePair("sTrader",DefaultGroupName));
	 	nameValuePairs.add(new BasicNameValuePair("sBillNo",rBillNo));

		JSONArray jsonArray = null;
    	fltTotalCashAmount = 0;
    	int iTextSize = 20;
    	boolean is58 = strPaperSize.equals("58") ? true : false;
    	if (is58) iTextSize = 25;
		try{
			jsonArray = new JSONArray(getJSONUrl(url,nameValuePairs));
			MyArrList = new ArrayList<HashMap<String,String>>();
			HashMap<String,String> map;
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject c	= jsonArray.getJSONObject(i);
				map 			= new HashMap<String,String>();
				map.put("ctCashID"	  		,c.getString("CashID"));
				map.put("ctSaleAmount"		,c.getString("SaleAmount"));
				map.put("ctBalanceAmount"	,c.getString("BalanceAmount"));

				MyArrList.add(map);

		    	String sSaleAmount 	 = MyArrList.get(i).get("ctSaleAmount").toString();
		    	String sBalanceAmount= MyArrList.get(i).get("ctBalanceAmount").toString();
		    	float fltSaleAmount  = Float.valueOf(sSaleAmount);
		    	float fltBalanceAmount  = Float.valueOf(sBalanceAmount);
		    	fltTotalCashAmount += fltBalanceAmount;
		    	
				String spaceTotal 		= "";
		    	
		    	spaceTotal = dfAmount.format(fltTotalCashAmount);
		    	spaceTotal = dfAmount.format(fltSaleAmount);
				spaceTotal = spaceTotal + " ";
				PrintFixedCol("-" + MyArrList.get(i).get("ctCashID").toString(),spaceTotal, iTextSize);
			}

		}catch(JSONException e){
			e.printStackTrace();
			return false;
		}
		float fltRemain = 0;
		fltRemain = fltTotalCashAmount - fltTotalProductAmount;
    	String spaceTotal = dfAmount.format(fltRemain);
		spaceTotal = spaceTotal + " ";
		PrintFixedCol("Remain amount " ,spaceTotal, iTextSize);
		PrintGraphiText(strUnderLine,"M");
		PrintGraphiText(".","M");
		PrintGraphiText(".","M");
		PrintGraphiText(".","M");

		return true;
    }
    
    private float fltTotalCashAmount;
    private float fltTotalProductAmount;
    
    private boolean doPrintDetail() {
		String url = DefaultBaseUrl + "/Scripts/GetBillDetail.php";
		System.out.println("url=" + url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	 	nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
	 	nameValuePairs.add(new BasicNameValuePair("sTrader",DefaultGroupName));
	 	nameValuePairs.add(new BasicNameValuePair("sBillNo",rBillNo));

		JSONArray jsonArray = null;
        
    	fltTotalProductAmount = 0;
    	int iTextSize = 20;
    	boolean is58 = strPaperSize.equals("58") ? true : false;
    	if (is58) iTextSize = 25;
		try{
			jsonArray = new JSONArray( getJSONUrl(url,nameValuePairs));
			MyArrList = new ArrayList<HashMap<String,String>>();
			HashMap<String,String> map;
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject c	= jsonArray.getJSONObject(i);
				map 			= new HashMap<String,String>();
				map.put("bdItemNo"			,c.getString("ItemNo"));
				map.put("bdProductName"		,c.getString("ProductName"));
				map.put("bdQty"				,c.getString("Qty"));
				map.put("bdAmount"	  		,c.getString("Amount"));

				MyArrList.add(map);

		    	String sQty 	  = MyArrList.get(i).get("bdQty").toString();
		    	String sAmount    = MyArrList.get(i).get("bdAmount").toString();
		    	float fltQty	  = Float.valueOf(sQty);
		    	float fltLineAmount = Float.valueOf(sAmount) * fltQty;
		    	fltTotalProductAmount += fltLineAmount;
		    	
				String spaceTotal 		= "";
				spaceTotal = dfAmount.format(fltLineAmount);
				spaceTotal = spaceTotal + " ";
		    	PrintFixedCol(MyArrList.get(i).get("bdProductName").toString(),spaceTotal, iTextSize);
				if (fltQty > 1){
					PrintFixedCol(" " + sQty + " x " + sAmount  ,"", iTextSize);
				}
			}

		}catch(JSONException e){
			e.printStackTrace();
			return false;
		}
		PrintGraphiText(strUnderLine,"M");
    	String spaceTotal = dfAmount.format(fltTotalProductAmount);
		spaceTotal = spaceTotal + " ";
		PrintFixedCol("Total Product" ,spaceTotal, iTextSize);

		return true;
    }

    /**
     * Set only by doGetPrinterInfo. The value 58 selects the 384-dot page width and size 25 ticket
     * rows. Anything else, including empty, gives 576 dots and size 20.
     */
    private String strPaperSize = "";
    
    /**
     * Builds one text line into a bitmap with Other.createAppIconText from the demo.jpg asset, and
     * sends it as raster data with ESC_Init before and POS_Set_PrtInit after. Size codes map to
     * font and line spacing: S 20/30, M 25/40, L 30/50, XL 35/65, XXL 40/70, and any other code
     * 25/40. A null bitmap sends nothing.
     */
    private void PrintGraphiText(String sSomeText, String sTextSize) {

		is58mm = false;
    	if (this.strPaperSize.equals("58")) {
			is58mm = true;
		}
		int PageWidth = 576;
		if (is58mm) PageWidth = 384;
		int fontSize = 30;
		int lineSpace = 30;
		if (sTextSize.equalsIgnoreCase("S")){
			fontSize = 20;
			lineSpace = 30;
		}else if (sTextSize.equalsIgnoreCase("M")) {
			fontSize = 25;
			lineSpace = 40;
		}else if (sTextSize.equalsIgnoreCase("L")) {
			fontSize = 30;
			lineSpace = 50;
		}else if (sTextSize.equalsIgnoreCase("XL")) {
			fontSize = 35;
			lineSpace = 65;
		}else if (sTextSize.equalsIgnoreCase("XXL")) {
			fontSize = 40;
			lineSpace = 70;
		}else {
			fontSize = 25;
			lineSpace = 40;
		}

    	Bitmap bitmap = getImageFromAssetsFile("demo.jpg");
    	bitmap = Other.createAppIconText(bitmap, sSomeText, fontSize, is58mm, lineSpace);
    	PrinterCommand.POS_Set_PrtInit();
    	PrinterCommand.POS_Set_LineSpace(0);
    	if (bitmap != null) {
    		byte[] command = PrintPicture.POS_PrintBMP(bitmap,PageWidth , 0);
    		SendDataByte(Command.ESC_Init);
    		SendDataByte(command);
    		SendDataByte(PrinterCommand.POS_Set_PrtInit());
    	}
	}

    /**
     * Renders the two strings as columns of one bitmap with Converter.textColAsBitmap, in black,
     * default typeface, at the given size with no margin. The bitmap is passed to
     * SaveImage.storeImage as FontText. When non-null, it is sent with the same ESC_Init and
     * POS_Set_PrtInit framing as PrintGraphiText. Width is 384 dots on 58 paper, else 576.
     */
    private void PrintFixedCol(String BreakUp1, String BreakUp2, int fontSize) {

	 	is58mm = false;
    	if (this.strPaperSize.equals("58")) {
			is58mm = true;
		}
		int PageWidth = 576;
		if (is58mm) PageWidth = 384;

    	Bitmap bitmap 	= null;
    	Converter cnv 	= new Converter();
    	int textColor 	= Color.BLACK;
    	Typeface typeFace = Typeface.DEFAULT;
    	int textSize = fontSize;
    	float textMargin = 0f;

    	bitmap = cnv.textColAsBitmap(BreakUp1,BreakUp2,
    				 textSize, textMargin, 
    				 textColor, typeFace);
    	
		SaveImage savImg=new SaveImage();
		savImg.storeImage(bitmap, "FontText");
		
    	if (bitmap != null) {
    		byte[] command = PrintPicture.POS_PrintBMP(bitmap,PageWidth , 0);
    		SendDataByte(Command.ESC_Init);
    		SendDataByte(command);
    		SendDataByte(PrinterCommand.POS_Set_PrtInit());
    	}
	}

    /**
     * Posts sDBF, sTraderID and sTicketNo to GetFillCashTicket.php and prints one block per row.
     * Each block holds owner name and address, ticket number, date and time, user, a separator,
     * three two-column amount rows and a closing separator. A JSON failure returns false at once,
     * skipping the three trailing dot lines. An empty array prints only those lines.
     */
    private boolean doPrintHeader() {
		String url = DefaultBaseUrl + "/Scripts/GetFillCashTicket.php";
		System.out.println("url=" + url);
		JSONArray jsonArray = null;
        is58mm = true;
        int fontSize = 20;
        // Column-row text size is 25 when strPaperSize is 58, otherwise 20.
        if (strPaperSize.equals("58")) fontSize = 25;
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	 	nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
	 	nameValuePairs.add(new BasicNameValuePair("sTraderID",DefaultGroupName));
	 	nameValuePairs.add(new BasicNameValuePair("sTicketNo",rBillNo));
	 	
    	
		try{
			jsonArray = new JSONArray( getJSONUrl( url,nameValuePairs));
			MyArrList = new ArrayList<HashMap<String,String>>();
			HashMap<String,String> map;
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject c	= jsonArray.getJSONObject(i);
				map 			= new HashMap<String,String>();
				map.put("ttDeviceID"	  	,c.getString("DeviceID"));
				map.put("ttTransNo"	  		,c.getString("TransNo"));
				map.put("ttCashID"	  		,c.getString("CashID"));
				map.put("ttSaleAmount"		,c.getString("SaleAmount"));
				map.put("ttBalanceAmount"	,c.getString("BalanceAmount"));
				map.put("ttUser"	  		,c.getString("UserID"));
				map.put("ttDate"	  		,c.getString("Date"));
				map.put("ttTime"	  		,c.getString("Time"));

				MyArrList.add(map);
				
		    	String sTransNo 	= MyArrList.get(i).get("ttDeviceID").toString();
				sTransNo = "";
				PrintGraphiText(__strOwnerName,"S", is58mm);
				PrintGraphiText(__strAddress1,"S", is58mm);
				sTransNo = "Ticket # " + MyArrList.get(i).get("ttTransNo").toString();
				PrintGraphiText(sTransNo,"M", is58mm);
				sTransNo = "Date : " + MyArrList.get(i).get("ttDate").toString() + " " + MyArrList.get(i).get("ttTime").toString();
				PrintGraphiText(sTransNo,"S", is58mm);
				PrintGraphiText(("User : " + MyArrList.get(i).get("ttUser").toString()),"S", is58mm);
				PrintGraphiText(strUnderLine,"M");

				String spaceLine 		= "";
				String spaceSale 		= "";
		    	String spaceBalance 	= "";
		    	
		    	float fltTotal 		= 0;
		    	
		    	String sSaleAmount 	 = MyArrList.get(i).get("ttSaleAmount").toString();
		    	float fltSaleAmount  = Float.valueOf(sSaleAmount);
		    	spaceSale = dfAmount.format(fltSaleAmount);

		    	String sBalanceAmount = MyArrList.get(i).get("ttBalanceAmount").toString();
		    	float fltBalanceAmount  = Float.valueOf(sBalanceAmount);
		    	spaceBalance = dfAmount.format(fltBalanceAmount);

		    	// Example: SaleAmount 100 and BalanceAmount 50 print 50.00 beside the ID row,
		    	// 100.00 beside the first Thai label, and their sum 150.00 beside the second.
		    	fltTotal = fltSaleAmount + fltBalanceAmount;
				spaceLine = "ID." + MyArrList.get(i).get("ttCashID").toString();
				PrintFixedCol(spaceLine,spaceBalance, fontSize);
				PrintFixedCol("เติมเงิน",spaceSale, fontSize);
				spaceBalance = dfAmount.format(fltTotal);
				PrintFixedCol("จำนวนเงินที่ใช้ได้",spaceBalance, fontSize);
				PrintGraphiText(strUnderLine,"M");
			}

		}catch(JSONException e){
			e.printStackTrace();
			return false;
		}
		PrintGraphiText(".","M");
		PrintGraphiText(".","M");
		PrintGraphiText(".","M");

		return true;
    }
    
    /**
     * Renders the same way as the two-argument form, with three differences. Width comes from the
     * is58mm argument instead of strPaperSize, so true gives 384 dots and false 576. There is no
     * XXL size, so XXL falls to 25/40. No POS_Set_PrtInit is sent after the image.
     */
    private void PrintGraphiText(String sSomeText, String sTextSize, Boolean is58mm) {
		int fontSize = 30;
		int lineSpace = 30;
		if (sTextSize.equalsIgnoreCase("S")){
			fontSize = 20;
			lineSpace = 30;
		}else if (sTextSize.equalsIgnoreCase("M")) {
			fontSize = 25;
			lineSpace = 40;
		}else if (sTextSize.equalsIgnoreCase("L")) {
			fontSize = 30;
			lineSpace = 50;
		}else if (sTextSize.equalsIgnoreCase("XL")) {
			fontSize = 35;
			lineSpace = 65;
		}else {
			fontSize = 25;
			lineSpace = 40;
		}

    	int PageWidth = 576;
		if (is58mm) PageWidth = 384;
       	Bitmap bitmap = getImageFromAssetsFile("demo.jpg");
    	bitmap = Other.createAppIconText(bitmap, sSomeText, fontSize, is58mm, lineSpace);
   	
    	if (bitmap != null) {
    		byte[] command = PrintPicture.POS_PrintBMP(bitmap,PageWidth , 0);
    		SendDataByte(Command.ESC_Init);
    		SendDataByte(command);
    	}
	}

    private void Print_Logo(){
		Bitmap bmp = getImageFromAssetsFile("header_logo_cc.bmp");
		imageViewPicture.setImageBitmap(bmp);
		BitmapDrawable drawable = (BitmapDrawable) imageViewPicture.getDrawable();
		Bitmap foodcoursLogo = drawable.getBitmap();
		
		is58mm = false;
    	if (this.strPaperSize.equals("58")) {
			is58mm = true;
		}
		int PageWidth = 576;
		if (is58mm) PageWidth = 384;

    	if (foodcoursLogo != null) {
    		byte[] command = PrintPicture.POS_PrintBMP(foodcoursLogo,PageWidth , 0);
    		SendDataByte(Command.ESC_Init);
    		SendDataByte(command);
    		SendDataByte(PrinterCommand.POS_Set_PrtInit());
    	}
    }

	private void SendDataByte(byte[] data) {
		// Data sent while the service is not in STATE_CONNECTED is dropped after a toast; nothing is
		// queued or retried.
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.bluetooth_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		mService.write(data);
	}

	private void SendDataString(String data) {

		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.bluetooth_not_connected, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (data.length() > 0) 
		{
			try {
				mService.write(data.getBytes("GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Sends the same POST as getHttpPost, but reads the reply as UTF-8 through an 8-character
     * buffer. On failure it returns the empty string, so the caller's JSONArray constructor throws
     * a JSONException, which the callers catch.
     */
    public String getJSONUrl(String url,List<NameValuePair> params) {
    	StringBuilder str = new StringBuilder();
    	HttpClient client = new DefaultHttpClient();
    	HttpPost httpPost = new HttpPost(url);
    	try{
    		httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
    		HttpResponse response = client.execute(httpPost);	
    		StatusLine statusLine = response.getStatusLine();
    		int statusCode = statusLine.getStatusCode();
    		if(statusCode == 200){
    			HttpEntity entity = response.getEntity();
    			InputStream content = entity.getContent();
    			BufferedReader reader = new BufferedReader(
    			
    					new InputStreamReader(content,"UTF-8"),8);
    			String line;
    			while((line = reader.readLine()) != null){
    				str.append(line);
    			}
    		}
    		else{
    			Log.e("Log", "Failed to download result..");
    		}
    		} catch(ClientProtocolException e){ 
    			e.printStackTrace();
    		} catch(IOException e){ 
    			e.printStackTrace();
    		}	
    	return str.toString();
    }

    /**
     * Returns null when the asset cannot be opened or BitmapFactory cannot decode it. Callers
     * either skip the image or hand the null on to createAppIconText.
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
	/**
	 * Before API 5 the framework does not call onBackPressed for the back key, so it is routed
	 * there by hand. The super call still runs afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public void onBackPressed() {
  		// The service is stopped here only while connected. onDestroy stops it again whenever it
  		// exists.
  		if (PrinterIsReady) {
  		mService.stop();
		}
    	// super.onBackPressed() is not called: leaving this screen opens CashProcess and
    	// finishes.
    	startActivity(new Intent(this, CashProcess.class));
    	finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) mService.stop();
    }
}
