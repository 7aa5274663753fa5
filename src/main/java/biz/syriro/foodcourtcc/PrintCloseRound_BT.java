/*
 * Prints the summary of one close round on a Bluetooth receipt printer, then returns to the screen
 * that opened it. At creation it reads saved server and user settings and the intent extras, asks
 * the server for the printer record, and opens a device picker. The picker's chosen address is
 * connected through BluetoothService, and the handler marks the printer ready once the service
 * reports STATE_CONNECTED. Printing fetches the owner name and the round's transactions over HTTP,
 * renders each text line as a bitmap and streams it to the printer as raster bytes. The paper size
 * in the printer record picks 384 or 576 dot wide bitmaps, and the refill and refund totals built
 * while printing the detail lines feed the footer.
 */
package biz.syriro.foodcourtcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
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
 * HTTP requests run synchronously inside the lifecycle and click callbacks that trigger them, so
 * the steps of a print job run strictly in call order.
 */
public class PrintCloseRound_BT extends Activity {	
    private static final boolean DEBUG = true;
    private static final String TAG = "PrintTicket_BT";

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Static, so the text the handler writes on a lost connection stays visible to other instances
     * and classes until something overwrites it.
     */
    public static String BT_MESSAGE = "";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CHOSE_BMP = 3;
    private static final int REQUEST_CAMER = 4;

    /**
     * Message codes the handler switches on; they must equal the what values BluetoothService
     * posts to mHandler.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    /**
     * Charset names for text output; SendDataString encodes with the first one.
     */
    private static final String CHINESE = "GBK";
    private static final String THAI = "CP874";
    private static final String KOREAN = "EUC-KR";
    private static final String BIG5 = "BIG5";

    public String DefaultDatabaseName;
    public String DefaultServerName;
    public String DefaultGroupName;

    /**
     * Address handed to the device picker through the "Bluetooth" preferences; onPrint and
     * ClickPrint copy it from the printer record just before doGetMacAddress runs.
     */
    public String pMacAddress = "";
    /**
     * After doGetMacAddress these hold what the "Bluetooth" preferences contained before that call
     * overwrote them.
     */
    public String DefaultMacAddress = "";
    public String DefaultFromTAG = "PrintCloseRound_BT";

    public boolean PrinterIsBluetooth = true;
    public boolean BluetoothIsReady = false;
    /**
     * Static, so it keeps its value across instances. doPrintDetail and doPrintFooter set it to
     * true, and the two-argument PrintGraphiText, PrintFixedCol and Print_Logo recompute it from
     * strPaperSize. The header's first four lines are drawn with whatever it holds at that moment.
     */
    private static boolean is58mm = true;	  	
    /**
     * Gates printing in three places: the delayed auto-click, the Print button, and the service
     * stop in onBackPressed.
     */
    private boolean PrinterIsReady = false;
    
    /**
     * Milliseconds between onPrint and the automatic Print click; the value is 2000 whether or not
     * DEBUG is set.
     */
    int PrintDelay = DEBUG ? 2000 : 2000;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothService mService = null;

    private static final int QR_WIDTH = 350;
    private static final int QR_HEIGHT = 350;
    
    ImageView imageViewPicture;

    private SharedPreferences spfServerInfo;
    private String DefaultServerType;
    private String DefaultCache;
    private String DefaultDeviceID;
    private String DefaultBaseUrl;
    private String DefaultUserName;
    private String DefaultBaseVer;
    private String DefaultAppRoot;
    
    private String rCallFrom;
    private String rMode;
    private String rCloseRoundNo;
    private String rBillNo;
    private String rProductCode;
	private String rOrderID;
    private String rStartDate;
    private String rEndDate;
	private String rUserName, rUsrOpr;
	private String rDeviceID;
	private String rDevice;
	private String rDeviceType;
	private String rPrinterID;
	private String rPrinterType;
	private String rPrintName;
	private String rPrintAddress;
	private String rPaperSize;
	private String rIMEI;
	public String rSerialNo;
	public String rBrand;
	public String rModel;
	public String rMacAddress;
	private String rDescription;
	private String rStatus;	
	private String rLevel;

	String strMacAddress = "";
	String strSerialNo = "";
	String strBrand = "";
	String strModel = "";
	
    final byte[][] byteCommands = {
            {// 初始化打印机 0
                    0x1b, 0x40, 0x0a
            }, { // 换行
                    0x0a
            }, {
                    0x1b, 0x4d, 0x00
            }, {
                    0x1b, 0x4d, 0x01
            }, { // 字体不放大
                    0x1d, 0x21, 0x00
            }, { // 宽高加倍5
                    0x1d, 0x21, 0x11
            }, { // 取消加粗模式 6
                    0x1b, 0x45, 0x00
            }, { // 选择加粗模式 7
                    0x1b, 0x45, 0x01
            }, { // 取消倒置打印8
                    0x1b, 0x7b, 0x00
            }, { // 选择倒置打印9
                    0x1b, 0x7b, 0x01
            }, { // 取消黑白反显10
                    0x1d, 0x42, 0x00
            }, { // 选择黑白反显11
                    0x1d, 0x42, 0x01
            }, { // 取消顺时针旋转90°12
                    0x1b, 0x56, 0x00
            }, { // 选择顺时针旋转90°13
                    0x1b, 0x56, 0x01
            }, { // 走纸并切纸 14
                    0x0a, 0x1d, 0x56, 0x42, 0x01, 0x0a
            }, {
                    0x1b, 0x42, 0x03, 0x03
            }, {
                    0x1b, 0x70, 0x00, 0x50, 0x50
            }, {
                    0x10, 0x14, 0x00, 0x05, 0x05
            }, {
                    0x1c, 0x2e
            }, {
                    0x1c, 0x26
            }, {
                    0x1f, 0x11, 0x04
            }, {
                    0x1b, 0x63, 0x35, 0x01
            }, {
                    0x1b, 0x63, 0x35, 0x00
            }, {
                    0x1b, 0x2d, 0x02, 0x1c, 0x2d, 0x02
            }, {
                    0x1b, 0x2d, 0x00, 0x1c, 0x2d, 0x00
            }, {
                    0x1f, 0x11, 0x03
            }
    };
    private boolean PrinterIsNetwork = (DEBUG ? true : false);
    private int connFlag = 0;

    private Button ibtPrint = null;
    private Button ibtClose = null;
    private TextView txtMessage = null;

    //Printer
    private String strPrinterType = "";
    private String strPrintAddress = "";
    private String strPaperSize = "";
    //Printer
    
    private int intMaxItem = 0;

    private float fltSumAmount;
    private float fltSumBalance;
    /**
     * Running totals for one print. doPrintDetail zeroes refill, refund and fltSumPro before each
     * fetch, and doPrintFooter prints refill, refund and their difference.
     */
    private float fltSumRefill = 0;
    private float fltSumRefund = 0;
    
	private String _strUnderLine;
	private String _strOwnerName;
	
    /**
     * Filled by doPrintDetail with one entry per JSON row, in row order. A row holds its own
     * refill or refund amount, or "0.00" for the type it is not.
     */
    private String[] mRefillAmount;
    private String[] mRefundAmount;
    private String[] mRefundable;

    String strUnderLine = "-------------------------------------------------------";

    private float fltSumGpAmount;
    private float fltSumPro;
    /**
     * With this pattern 1234.5 prints as "1,234.50". Zero prints as ".00" because no integer digit
     * is required, and a balance of 30 minus 100 prints as "-70.00".
     */
    DecimalFormat dfAmount = new DecimalFormat("###,###.00");
    DecimalFormat dfGP = new DecimalFormat("##.00");

    /**
     * Rows from the last detail fetch, keyed by the m-prefixed names set in doPrintDetail.
     */
    private ArrayList<HashMap<String, String>> MyArrList;
    private float fltTotalProductAmount;
    private float fltTotalCashAmount;
	
    /**
     * Order matters: doInitial must set DefaultBaseUrl, rPrinterID and the buttons before onPrint
     * sends the printer request and schedules the auto-click.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);
        doInitial();
        
        onPrint();
    }

    /**
     * Without a Bluetooth adapter the activity shows a toast and finishes, and nothing is
     * requested. Otherwise it loads the printer record and opens the picker. PrinterIsReady is
     * false at this point, since only the handler sets it and mService is not created until
     * onStart.
     */
    private void onPrint() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getText(R.string.printer_not_ready).toString(),
                    Toast.LENGTH_LONG).show();
            finish();
        }else {
                doGetPrinterInfo();  // 取得Printer Information
                if (!PrinterIsReady) {
                	// If the printer request failed before the MacAddress key was read,
                	// strMacAddress keeps its earlier value, which is "" in a fresh instance.
                	pMacAddress = "";
                	pMacAddress = strMacAddress;
                	doGetMacAddress(); // 取得MAC Address
                } 

                // Two seconds after startup the Print button is clicked for the user if the
                // handler has reported STATE_CONNECTED by then: the job prints and the activity
                // leaves. Otherwise the user presses Print once connected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PrinterIsReady) ibtPrint.performClick();
                    }
                }, PrintDelay);
        }	
    }

    /**
     * Posts the database name and printer ID and parses one JSON object. Keys are read in order,
     * so a missing key or a non-JSON body stops the assignments at that point. Fields set before
     * the failure keep their new values; later ones keep what they held before. getHttpPost
     * returns "" on failure, which does not parse. When strPaperSize stays empty, every width
     * check takes the 576 dot path.
     */
    protected void doGetPrinterInfo() {
        String url = DefaultBaseUrl + "/Scripts/GetPrinterInfo.php";
        System.out.println(url);
        List params = new ArrayList();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDevice", rPrinterID));

        String resultServer = getHttpPost(url, params);
        System.out.println("GetPrinterInfo url=" + url);
        System.out.println("*******************     GetPrinterInfo resultServer=" + resultServer);

        // Only the type and address are cleared here; the MAC address and paper size keep their
        // old values if parsing fails.
        strPrinterType = ""; strPrintAddress = "";
        JSONObject c;

        try {
            c = new JSONObject(resultServer);
            strPrinterType = c.getString(TAG_PRINTER_TYPE);
            strPrintAddress = c.getString(TAG_PRINT_ADDRESS);
            strMacAddress = c.getString(TAG_MAC_ADDRESS);
            strPaperSize = c.getString(TAG_PAPER_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the params as a UTF-8 form and joins the response lines with their line breaks
     * dropped, decoding with the platform default charset. A status other than 200 returns an
     * empty string. A protocol or I/O failure returns whatever was read before it. The result is
     * never null, so callers see failure as text that does not parse as JSON.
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
 
    /**
     * A picker result uses mService, which exists only after onStart or an accepted enable request
     * has run KeyListenerInit. A cancelled picker leaves the printer not ready, so the Print
     * button opens the picker again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG)
            Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        // checkBluetoothAddress accepts only the colon-separated form with upper-case hex digits;
        // any other address is ignored without a message.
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
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a session
            	KeyListenerInit();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                // Refusing to turn Bluetooth on ends the activity, because nothing can be printed.
                finish();
            }
        }
    }

    /**
     * Shows the demo asset in the image view if it loads. Creates the BluetoothService bound to
     * mHandler, through which all of the service's connection state reaches this activity.
     */
    private void KeyListenerInit() {
        imageViewPicture = (ImageView)findViewById(R.id.ptdImageView);
        Bitmap bitmap = getImageFromAssetsFile("demo.bmp");
        if (bitmap != null) {
            imageViewPicture.setImageBitmap(bitmap);
        }

        // Initialize the BluetoothService to perform bluetooth connections
        mService = new BluetoothService(this, mHandler);

    } 

    private void doInitial() {
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);    // 對話窗模式, 不允許點選黑底消失
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        DefaultAppRoot = getText(R.string.root).toString();

    	spfServerInfo = getSharedPreferences("FoodCourtServerPref",
                Context.MODE_PRIVATE);	
    	DefaultServerType = spfServerInfo.getString("prfServerType","C");
    	DefaultServerName = spfServerInfo.getString("prfServerName","");
    	DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName","");
    	DefaultGroupName = spfServerInfo.getString("prfGroupName","");
    	DefaultCache = spfServerInfo.getString("prfCache","0");
    	DefaultDeviceID = spfServerInfo.getString("prfDeviceID","");
    	
    	SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", Context.MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");    	

    	DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

    	// A missing extra reads as null. sCallFrom decides where onBackPressed goes, and
    	// sCloseRoundNo selects the round to fetch and appears in the message text.
    	Intent intentReceived = getIntent();
    	rCallFrom = intentReceived.getStringExtra("sCallFrom");
		rCloseRoundNo = intentReceived.getStringExtra("sCloseRoundNo");
		rDeviceID = intentReceived.getStringExtra("sDeviceID");
		rPrinterID = intentReceived.getStringExtra("sPrinterID");
		rUsrOpr = intentReceived.getStringExtra("sUsrOpr");

    	Utils.setStrictMode();

    	// Both buttons get their own ClickPrint instance, which tells them apart by comparing the
    	// clicked view with the stored button fields.
    	ibtPrint = (Button) findViewById(R.id.ptdButPrint);
    	ibtPrint.setOnClickListener(new ClickPrint());
    	ibtClose = (Button) findViewById(R.id.ptdButCancel);
    	ibtClose.setOnClickListener(new ClickPrint());
    	
    	txtMessage = (TextView) findViewById(R.id.ptdTxtMessage);
    	txtMessage.setText((getText(R.string.close_round).toString()) + " # " + rCloseRoundNo);

        _strUnderLine = "-------------------------------------------------------";
    }
    
    /**
     * Relies on onPrint having set mBluetoothAdapter during onCreate. When Bluetooth is off, the
     * service is created only after the user accepts the enable request. The null check keeps a
     * return to this activity from replacing an existing service.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        // KeyListenerInit() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            if(PrinterIsBluetooth) {
                Intent enableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            // Otherwise, setup the session
        } else {
            if (mService == null)
            	KeyListenerInit();
        }
    }    

	/**
	 * Saves the previous values into the Default fields, then stores pMacAddress with a fixed tag.
	 * commit writes synchronously, so both values are stored before the picker starts. The
	 * picker's answer returns through onActivityResult as REQUEST_CONNECT_DEVICE.
	 */
	private void doGetMacAddress() {
    	SharedPreferences spfBluetoothInfo = getSharedPreferences("Bluetooth", Context.MODE_PRIVATE);
    	DefaultMacAddress = spfBluetoothInfo.getString("prfMacAddress", "");
    	DefaultFromTAG = spfBluetoothInfo.getString("prfFromTAG", "");

		SharedPreferences.Editor editor = spfBluetoothInfo.edit();			
		editor.putString("prfMacAddress", pMacAddress);
		editor.putString("prfFromTAG", "PrintTicket_BT");
		editor.commit();	    			

		Intent serverIntent = new Intent(PrintCloseRound_BT.this, GetMacAddress.class);				
	    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	/**
	 * The owner name must be fetched before the header prints it. The footer prints only when the
	 * detail fetch parsed, so after a failure the paper holds the header and any rows sent before
	 * the error.
	 */
	public void doPrint() {    
		doGetOwnerInfo();
		doPrintHeader();

		if (doPrintDetail()) doPrintFooter();
	}

    private static final String TAG_PRINTER_TYPE = "PrinterType";
    private static final String TAG_PRINT_ADDRESS = "PrintAddress";
    private static final String TAG_PAPER_SIZE = "PaperSize";
    private static final String TAG_MAC_ADDRESS = "MacAddress";
    
    /**
     * Always asks for owner 1 and keeps the Name of the last array element. An empty array leaves
     * "", which the header prints as a blank line. A parse error keeps the last name assigned
     * before it.
     */
    private void doGetOwnerInfo() {
        JSONArray myJSON = null;
		String url = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";			
		List params = new ArrayList();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sOwnerID", "1"));
		_strOwnerName = "";

	    try {
	    	myJSON = new JSONArray(Utils.getJSONUrl(url, params));
	        ArrayList<HashMap<String, String>> MyArrList;
	        MyArrList = new ArrayList<HashMap<String, String>>();

	        JSONObject c;
	        for (int i = 0; i < myJSON.length(); i++) {
	        	c = myJSON.getJSONObject(i);
	            HashMap<String, String> map = new HashMap<String, String>(); 	            
	            map.put("owName",c.getString("Name"));	            
	            MyArrList.add(map);			            
	            _strOwnerName = MyArrList.get(i).get("owName").toString();
	        }	        
        } catch (JSONException e1) {
	        e1.printStackTrace();
        }
	}
	
	/**
	 * Prints the totals in the same sign style as the detail rows. For example, refill 100 and
	 * refund 30 give "100.00+", "30.00--" and "70.00=". The column value is 25 for 58 paper,
	 * otherwise 20, and the lines of dots feed extra paper before and after the operator line.
	 */
	private void doPrintFooter() {
		is58mm = true;
        String balance;
        String refill;
        String refund;
        
        int iLenGP = 20;
        if (strPaperSize.equals("58")) {
            iLenGP = 25;
        } else {
            iLenGP = 20;
        } 

        PrintGraphiText(_strUnderLine, "M");

        refill = dfAmount.format(fltSumRefill);
        refund = dfAmount.format(fltSumRefund);
        balance = dfAmount.format(fltSumRefill - fltSumRefund);


        PrintFixedCol("Refill", refill + "+", iLenGP);
        PrintFixedCol("Refund", refund + "--", iLenGP);
        PrintFixedCol("Balance", balance + "=", iLenGP);

        PrintGraphiText(_strUnderLine, "M");	
        PrintGraphiText(".", "M");	
        PrintGraphiText(".", "M");	
        
        PrintGraphiText("User operate : " + rUsrOpr, "M");

        PrintGraphiText(_strUnderLine, "M");

        PrintGraphiText(".", "M");	
        PrintGraphiText(".", "M");	
        PrintGraphiText(".", "M");
	}
	
    /**
     * The width is 384 dots for paper size "58" and 576 for anything else, including an empty
     * size. Sizes S, M, L, XL and XXL pick the font and line spacing, and any other code uses the
     * M values. Other.createAppIconText builds the bitmap from the demo.jpg asset and the text. If
     * it returns null nothing is sent; otherwise init, raster data and init again go out.
     */
    private void PrintGraphiText(String strPrintData, String _strFontSize) {
    	is58mm= false;
		if (strPaperSize.equals("58")) {
			is58mm = true;
		}	
		
    	int intPixels = 576;
    	if (is58mm) intPixels = 384;
    	
    	int intFontSize = 30;
    	int lineSpace = 30;
    	
    	if (_strFontSize.equalsIgnoreCase("S")) {
    		intFontSize = 30;
    		lineSpace =  20;
		} else if (_strFontSize.equalsIgnoreCase("M")) {
			intFontSize = 40;
			lineSpace = 25;
		} else if (_strFontSize.equalsIgnoreCase("L")) {
			intFontSize = 50;
			lineSpace = 30;
		} else if (_strFontSize.equalsIgnoreCase("XL")) {
			intFontSize = 65;
			lineSpace = 35;
		} else if (_strFontSize.equalsIgnoreCase("XXL")) {
			intFontSize = 70;
			lineSpace = 40;
		} else {
			intFontSize = 40;
			lineSpace = 25;		
		}

		Bitmap mapText;	
		mapText = Other.createAppIconText(getImageFromAssetsFile("demo.jpg"),strPrintData, lineSpace, is58mm, intFontSize);	
		
		PrinterCommand.POS_Set_PrtInit();
		PrinterCommand.POS_Set_LineSpace(0); 

		if (mapText != null) {
			byte[] codedata = PrintPicture.POS_PrintBMP(mapText,intPixels, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(codedata);
			SendDataByte(PrinterCommand.POS_Set_PrtInit());		
		}		
    }
    
    /**
     * Converter lays strLeft and strRight out as columns, with iLen passed through. SaveImage
     * stores every rendered bitmap as "FontText" before the null check. Sending follows the same
     * init, raster, init sequence as the two-argument PrintGraphiText.
     */
    private void PrintFixedCol(String strLeft, String strRight, int iLen) {
        Bitmap map;	
        is58mm= false;
        if (strPaperSize.equals("58")) {
                is58mm = true;
        }
        int intPixels = 576;
        if (is58mm) intPixels = 384;

        map = new Converter().textColAsBitmap(strLeft, strRight, iLen, 0.0F, Color.BLACK, Typeface.DEFAULT); 
        new SaveImage().storeImage(map, "FontText"); // Just Save Bitmap for show data

        if (map != null) {
                byte[] codedata = PrintPicture.POS_PrintBMP(map, intPixels, 0);
                SendDataByte(Command.ESC_Init);
                SendDataByte(codedata);
                SendDataByte (PrinterCommand.POS_Set_PrtInit());                
        }       
    }    
    
	/**
	 * Fetches the round's transactions and prints them while summing. Each row prints a date
	 * heading when the date changes, a line with time and transaction number, and a line with the
	 * cash ID and the signed amount. Returns false only on a JSON error, which skips the footer.
	 */
	private boolean doPrintDetail() {
        String strRemark = "";
        
        String strDate = "",oldDate = "";
        
		String url = DefaultBaseUrl + "/Scripts/GetCloseJobDetail.php";
		System.out.println("url=" + url);
        
        is58mm = true;

        int iLenGP = 20;
        if (strPaperSize.equals("58")) {
            iLenGP = 25;
        } else {
            iLenGP = 20;
        }
		List params = new ArrayList();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sCloseRoundNo", rCloseRoundNo));
		
	    // Reset here so a second print in the same instance does not add to the first one's
	    // totals.
	    fltSumRefill = 0; fltSumRefund = 0; fltSumPro = 0;
	    
	    try {
	        JSONArray myJSON = new JSONArray(Utils.getJSONUrl(url, params));
	        MyArrList = new ArrayList<HashMap<String, String>>();
	        
	        intMaxItem = myJSON.length();
	        mRefillAmount = new String[myJSON.length()];
	        mRefundAmount = new String[myJSON.length()];
	        
	        JSONObject c7;
	        HashMap<String, String> map7;	     
	        for (int i = 0; i < myJSON.length(); i++) {
	        	c7 = myJSON.getJSONObject(i);
	        	map7  = new HashMap<String, String>();
	            map7.put("mDate", c7.getString("Date"));
	            map7.put("mTime", c7.getString("Time"));
	            map7.put("mUpdateType", c7.getString("UpdateType"));
	            map7.put("mTransNo", c7.getString("TransNo"));
	            map7.put("mPayCash", c7.getString("PayCash"));            
	            map7.put("mBalanceAmount", c7.getString("BalanceAmount"));
	            map7.put("mValueAdded", c7.getString("ValueAdded"));            
	            map7.put("mCashID", c7.getString("CashID"));            
	            map7.put("mUserID", c7.getString("UserID"));            
	            map7.put("mCloseRoundNo", c7.getString("CloseRoundNo"));                                                

	            MyArrList.add(map7);
	            
                mRefillAmount[i] = "0.00";
                mRefundAmount[i] = "0.00";
	            
	            // All three amounts are parsed for every row, whatever its type. A non-numeric
	            // value throws NumberFormatException, which the JSONException handler below does
	            // not catch.
	            float	fltTopUp = Float.valueOf(String.valueOf(MyArrList.get(i).get("mPayCash")));
	            float	fltRefund = Float.valueOf(String.valueOf(MyArrList.get(i).get("mBalanceAmount")));
	            float	fltValueAdd = Float.valueOf(String.valueOf(MyArrList.get(i).get("mValueAdded")));
	            String	strResultAmount = "";
	            String	strSign = ""; // + =
	            // matches needs the whole value to match, so only a type of exactly CCF counts as
	            // a refill of PayCash with "+". Only CRF counts as a refund of BalanceAmount with
	            // "--". Any other type prints with no amount and changes neither total, but its
	            // ValueAdded still goes into fltSumPro.
	            if (MyArrList.get(i).get("mUpdateType").matches("CCF")) {	// Refill
	                mRefillAmount[i] = MyArrList.get(i).get("mPayCash");
	                fltSumRefill = fltSumRefill + fltTopUp;
	                strResultAmount = MyArrList.get(i).get("mPayCash");
	                strSign = "+";
	            } else if (MyArrList.get(i).get("mUpdateType").matches("CRF")) {	// Refund
	                mRefundAmount[i] = MyArrList.get(i).get("mBalanceAmount");
	                fltSumRefund = fltSumRefund + fltRefund;
	                strResultAmount = MyArrList.get(i).get("mBalanceAmount");
	                strSign = "--";
	            }
	            fltSumPro = fltSumPro + fltValueAdd;
	            
	            strDate = MyArrList.get(i).get("mDate");
	            // oldDate starts empty, so the first row with a non-empty date gets a heading.
	            // Rows with dates A, A, B get headings before rows one and three, so grouping
	            // depends on the server returning rows ordered by date.
	            if (!oldDate.matches(strDate)) {
                    PrintFixedCol("Date " + strDate, "",iLenGP);
	                oldDate = strDate;
	            }
	            // Two spaces indent the time line and four the cash ID line, setting them under
	            // the date heading.
	            strRemark = "  " + MyArrList.get(i).get("mTime").toString() + " " + MyArrList.get(i).get("mTransNo");
	            
	            PrintFixedCol(strRemark, "",iLenGP);
	           
	            strRemark = "    " +  MyArrList.get(i).get("mCashID");
	            PrintFixedCol(strRemark, strResultAmount + strSign,iLenGP);
	      
	        }
	    } catch (JSONException e) {
	        e.printStackTrace();
	        Utils.doNetworkBroken(this);
	        return false;
	    }
	    return true;
	}

	/**
	 * The first four lines use the three-argument PrintGraphiText with the static is58mm as it
	 * stands. The underline uses the two-argument form, which recomputes the width from
	 * strPaperSize.
	 */
	private void doPrintHeader() {
		PrintGraphiText("Close round", "L", is58mm);
		PrintGraphiText("# " + rCloseRoundNo, "L", is58mm);
		PrintGraphiText(_strOwnerName, "S", is58mm);
		PrintGraphiText("Date " + Utils.getCurrentDateTime(), "S", is58mm);    	
		PrintGraphiText(strUnderLine, "M");	
	}
    
    /**
     * Takes the width from the argument instead of strPaperSize, has no XXL entry (XXL gets the M
     * values), and sends no init after the raster data.
     */
    private void PrintGraphiText(String strPrintData, String _strFontSize, Boolean _is58mm) {
 	   int intFontSize = 30;
	    int lineSpace = 30;
	   
		if (_strFontSize.equalsIgnoreCase("S")) {
			intFontSize = 30;
			lineSpace =  20;
		} else if (_strFontSize.equalsIgnoreCase("M")) {
			intFontSize = 40;
			lineSpace = 25;
		} else if (_strFontSize.equalsIgnoreCase("L")) {
			intFontSize = 50;
			lineSpace = 30;
		} else if (_strFontSize.equalsIgnoreCase("XL")) {
			intFontSize = 65;
			lineSpace = 35;
		} else {
			intFontSize = 40;
			lineSpace = 25;		
		}
		
    	int intPixels = 576;
    	if (_is58mm) {intPixels = 384;}	

		Bitmap mapText;	
		mapText = Other.createAppIconText(getImageFromAssetsFile("demo.jpg"),strPrintData, lineSpace, _is58mm, intFontSize);	
		if (mapText != null) {
			byte[] codedata = PrintPicture.POS_PrintBMP(mapText,intPixels, 0);
			SendDataByte(Command.ESC_Init);
			SendDataByte(codedata);
		}		
   } 

    /**
     * Puts the logo asset into the image view and reads the bitmap back from the view's drawable.
     * It then sends it like a text line, at the width given by strPaperSize.
     */
    private void Print_Logo() {
        Bitmap mapLOGO;
      
        mapLOGO = getImageFromAssetsFile("header_logo_cc.bmp");
        imageViewPicture.setImageBitmap(mapLOGO);
        
        Bitmap bitMap = ((BitmapDrawable) imageViewPicture.getDrawable()).getBitmap();

    	is58mm= false;
		if (strPaperSize.equals("58")) {
			is58mm = true;
		}	
    	int intPixels = 576;
    	if (is58mm) intPixels = 384;
        
		if (bitMap != null) {
			byte[] codedata = PrintPicture.POS_PrintBMP(bitMap, intPixels, 0);
			SendDataByte(Command.ESC_Init);
	        SendDataByte(codedata);
			SendDataByte(PrinterCommand.POS_Set_PrtInit());	
		}
    }   
    /**
     * Each chunk checks the connection on its own. A chunk sent while not connected is dropped
     * with a short toast, so a connection lost mid-job can leave part of a line unprinted.
     */
    private void SendDataByte(byte[] data) {
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.bluetooth_not_connected,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);
    }

    /**
     * Encodes the text as GBK before writing; an empty string sends nothing.
     */
    private void SendDataString(String data) {
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.bluetooth_not_connected,
                    Toast.LENGTH_SHORT).show();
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
     * Same request as getHttpPost, except the response is decoded as UTF-8 through an 8-character
     * buffered reader.
     */
    public String getJSONUrl(String sURL, List<NameValuePair> params){

        StringBuilder str = new StringBuilder();

        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(sURL);
        try{ 
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 
            HttpResponse response = client.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == 200){ // Download OK
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"), 8);
                String line;
                while((line = reader.readLine()) != null){
                    str.append(line);
                }
            }else{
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
     * Returns null when the asset cannot be opened; it is also null when BitmapFactory cannot
     * decode the stream.
     */
    private Bitmap getImageFromAssetsFile(String fileName){
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try{
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is); 
            is.close(); 
        } catch (IOException e) { 
            e.printStackTrace(); 
        }
        return image;
    }

    /**
     * Before Eclair the framework did not call onBackPressed for the back key, so the key is
     * forwarded by hand. On later versions the super call triggers it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Also runs after a successful print. The service is stopped only while connected. The target
     * screen comes from rCallFrom: CashProcess opens Login, and CloseJobDetail reopens that screen
     * with the round's extras. For any other value the activity stays open, because super is not
     * called.
     */
    @Override 
    public void onBackPressed(){
    	if(PrinterIsReady) mService.stop();
    	
    	if (rCallFrom.matches("CashProcess")) {
	    	startActivity(new Intent(this,Login.class));
	    	finish();
    	}else if(rCallFrom.matches("CloseJobDetail")) { 
        	Intent intentCloseJobDetail = new Intent(this, CloseJobDetail.class);
        	intentCloseJobDetail.putExtra("sCallFrom", rCallFrom);
        	intentCloseJobDetail.putExtra("sCloseRoundNo", rCloseRoundNo);
        	intentCloseJobDetail.putExtra("sDeviceID", rDeviceID);
        	intentCloseJobDetail.putExtra("sUsrOpr",rUsrOpr);
        	startActivity(intentCloseJobDetail);
        	finish();
		}
    }
	/**
	 * Stops the service whenever one was created, which covers exits that skip the stop in
	 * onBackPressed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mService != null) mService.stop();
	}	    

    /**
     * Print while not connected opens the picker again with the printer record's address. Once
     * connected, it runs the whole job synchronously and then leaves through onBackPressed.
     */
    class ClickPrint implements View.OnClickListener{
        @Override
        public void onClick(View v) {
           if ( v == ibtPrint ) {
        	   if(PrinterIsReady==false) {
                   	pMacAddress = "";
                   	pMacAddress = strMacAddress;
                   	doGetMacAddress();  // 取得MAC Address
        	   }else {
                    doPrint();
                    onBackPressed();
        	   }
           }else if ( v == ibtClose ){
        	   onBackPressed();        	        	   
           }
        }
    }
       
    // The Handler that gets information back from the BluetoothService
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only a state change sets PrinterIsReady: true for STATE_CONNECTED, false for any
            // other state. Write, read, device-name and toast messages leave it as it is.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                PrinterIsReady = false;
                if (DEBUG)
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case BluetoothService.STATE_CONNECTED:
                    PrinterIsReady = true;
                    break;
                case BluetoothService.STATE_CONNECTING:
                    break;
                case BluetoothService.STATE_LISTEN:
                case BluetoothService.STATE_NONE:
                    break;
                }
                break;
            case MESSAGE_WRITE:
                break;
            case MESSAGE_READ:
                break;
            // The device name is kept only for the toast.
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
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
            // Records the loss in the static BT_MESSAGE. PrinterIsReady changes only if the
            // service also posts a state change.
            case MESSAGE_CONNECTION_LOST:
                BT_MESSAGE = "Lost";
                break;
            case MESSAGE_UNABLE_CONNECT:
                Toast.makeText(getApplicationContext(),
                        "Unable to connect device", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
}
