/*
 * Prints one bill on a networked receipt printer and then returns to the POS screen. On creation
 * it reads server settings and intent extras, asks the server for the printer's address and paper
 * size and then for the receipt layout, opens a socket through WifiCommunication, and after a
 * delay clicks its own print button. Printing fetches owner, trader, bill header, item and
 * cash-transaction data from server scripts and sends each printed line as a bitmap rendered on
 * the device: header, then items, then cash totals, then fixed command bytes. Connection state
 * reaches the activity only through mHandler, which sets PrinterIsReady on connect and starts a
 * thread that polls the printer for status bytes. The paper-size string from the printer info
 * chooses the layout type, the bitmap width and the column size used while printing.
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
 * Runs as a screen whose lifetime is one print job: onCreate starts the job and onBackPressed ends
 * it by opening the POS screen and finishing.
 */
public class PrintBill_ET extends Activity {
	
	private final static String TAG = "PrintBill_ET";
	private final static boolean DEBUG = true;
	
	/**
	 * Static, so every instance shares it, but each print helper recomputes it from strPaperSize
	 * before reading it, so a value left by an earlier call never changes the output.
	 */
	private static boolean is58mm = true;
	/**
	 * Message code that revMsgThread uses to hand a received status byte to mHandler; it must stay
	 * distinct from codes 0 to 2, which the handler reads as connection events.
	 */
	private static final int WFPRINTER_REVMSG =6;
	
	/**
	 * Started when the printer reports a connection and interrupted on disconnect. A new thread is
	 * created on every connect message, and the one before it is interrupted; onDestroy
	 * interrupts the last one.
	 */
	revMsgThread revThred = null;

    /**
     * Raw printer command sequences addressed by index. Within this class only CashOut reads them,
     * at entries 14, 15 and 16, so inserting or reordering entries changes what CashOut sends.
     */
    final byte[][] byteCommands={
    		
	 new byte[]{ 0x1b, 0x40, 0x0A},
	 new byte[]{0x0A},
	 new byte[]{0x1b, 0x4d, 0x00},
	 new byte[]{0x1b, 0x4d, 0x01},
     new byte[]{0x1d, 0x21, 0x00},
	 new byte[]{0x1d, 0x21, 0x11},
		
     new byte[]{0x1b, 0x45, 0x00},
     new byte[]{0x1b, 0x45, 0x01},
     new byte[]{0x1b, 0x7b, 0x00},
     new byte[]{0x1b, 0x7b, 0x01},
     new byte[]{0x1d, 0x42, 0x00},
     new byte[]{0x1d, 0x42, 0x01},
    		
     new byte[]{0x1b, 0x56, 0x00},
     new byte[]{0x1b, 0x56, 0x01},
     new byte[]{0x0A,0x1D,0x56,0x42,0x01,0x0A},
  	 new byte[]{0x1b,0x42, 0x03,0x03},
     new byte[]{0x1b,0x70,0x00,0x50,0x50},
      new byte[]{0x10,0x14,0x00 ,0x05,0x05},
     new byte[] {0x1c, 0x2e},
     new byte[] {0x1c, 0x26},
     new byte[] {0X1f, 0x11, 0X04},
     new byte[] {0x1b,0x63,0x35,0x01},
     new byte[] {0x1b,0x63,0x35,0x00},
     new byte[]{0x1b,0x2d, 0x02, 0x1c, 0x2d, 0x02},
     new byte[]{0x1b,0x2d, 0x00, 0x1c, 0x2d, 0x00},
    new byte[]{0x1f, 0x11, 0x03},
	  
    };
	
    
    /**
     * Server settings loaded in doInitial; DefaultBaseUrl, built from the server name, app root
     * and base version, is the prefix of every script request made here.
     */
    private String DefaultAppRoot;
	private String DefaultBaseUrl;
	private SharedPreferences spfServerInfo;
	public String DefaultServerName;
	public String DefaultDatabaseName;
	public String DefaultGroupName;
	private String DefaultServerType;
	private String DefaultCache;
	private String DefaultDeviceID;	
	private String DefaultBaseVer;
	private String DefaultUserName;
	
	
	/**
	 * Request fields; doInitial fills rCallFrom, rBillNo and rDevice from the intent extras, and
	 * the bill number is what every bill lookup sends as sBillNo.
	 */
	private String rOrderID;
	private String rMode;
	private String rPrintName;
	private String rUserName;
	private String rDevice;
	private String rPrinter;
	private String rCallFrom;
	private String rPrintAddress;
	private String rLevel;
	private String rDescription;
	private String rProductCode;
	private String rPrinterType;
	private String rPaperSize;
	private String rDeviceType;
	private String rStatus;
	private String rIMEI;
	private String rBillNo;

	
	/**
	 * Milliseconds onPrint waits after opening the socket before clicking print. If the connect
	 * message has not arrived by then, the click only starts a new connection and nothing prints.
	 */
	int PrintDelay = 2000;
	/**
	 * Replaced on each connect attempt, in onPrint and on each print click while not ready; every
	 * print helper writes through whichever instance is current at that moment.
	 */
	private WifiCommunication wfComm = null;
	private Button ibtPrint = null;
	private Button ibtClose = null;
	ImageView imageViewPicture;
	private TextView txtMessage = null;

	private int connFlag = 0;
	/**
	 * Set only by mHandler, true on message 0 and false on 1 or 2; ClickPrint prints only while it
	 * is true, and onBackPressed closes the socket only then.
	 */
	private boolean PrinterIsReady = false;
	private boolean PrinterIsNetwork = true;
	
	public String strChangeRate;
	/**
	 * Filled by doGetPrinterInfo. A paper size equal to "58" selects the narrow layout; any other
	 * value, including the initial empty string, selects the wide one.
	 */
	public String strPrinterType = "";
	public String strPrintAddress = "";
	public String strPaperSize = "";
	public String strMacAddress = "";
	
	DecimalFormat df = new DecimalFormat("###,##0.00");
	
	String RT1 = "\u0E31\u0E34\u0E35\u0E36\u0E37\u0E48\u0E49\u0E4A\u0E4B\u0E47\u0E4C" ;
	String RT11 = "\u0E31\u0E34\u0E35\u0E36\u0E37" ;
	String RT2 = "\u0E38\u0E39";
	
	String LT1 = "";
	String LT2 = "";
	String LT21 = "";
	String LT3 = ""; 
	
	DecimalFormat DF1 = new DecimalFormat("###,##0.00");
	DecimalFormat DF2 = new DecimalFormat("#,###,##0.00");
	
	/**
	 * Charset names for text sent through sendMsg; SendDataString uses the CHINESE one.
	 */
	private static final String THAI = "CP874";
	private static final String BIG5 = "BIG5";

    private static final String CHINESE = "GBK";
    private static final String KOREAN = "EUC-KR";
    
    public String strCustomerCode = "";
    public String rCustomerName = "";
	public String strCustomerName = "";
	
	private String __strOwnerName;
	private String __strAddress1;
	private String __strAddress2;
	private String __strZipCode;
	private String __strPhone;
	private String __strFax;
	private String __strEmail;
	
	private String _strTraderID;
	private String _strTraderName;
	private String _strAddress1;
	private String _strAddress2;
	private String _strPhone;
	private String _strContactPerson;
	private String _strGP;
	private String _strRemark;
	private String _strDocNo;
	/**
	 * Reused as scratch by doPrintHeader, doPrintDetail and doPrintFooter. Each assigns a new list
	 * before filling it, so rows from one step never reach the next.
	 */
	ArrayList<HashMap<String, String>> MyArrList;
	ArrayList<HashMap<String, String>> MyArrListOPF;
	
	/**
	 * Sum of quantity times amount over the bill's items; zeroed and filled by doPrintDetail.
	 */
	private float fltTotalProductAmount;
	/**
	 * Sum of BalanceAmount over the bill's cash transactions; zeroed and filled by doPrintFooter.
	 */
	private float fltTotalCashAmount;
	
	/**
	 * Receipt layout values copied from row 0 of arrReceiptFormat by doGetDocFormat. Fields ending
	 * in Print are flags, and fields ending in Size hold size codes of the kind PrintGraphiText
	 * accepts.
	 */
	public String rfmCustomerSize;
	public boolean rfmSerialNoTextPrint;
	public String rfmSerialNoText;
	public String rfmSerialNoTextSize;
	public String rfmCashierText;
	public boolean rfmCashierTextPrint;
	public String rfmCashierTextSize;
	public String rfmTableNoText;
	public boolean rfmTableNoTextPrint;
	public String rfmTableNoTextSize;
	public boolean rfmFooterTextPrint;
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
	public boolean rfmLogoPrint;
	public boolean rfmReceiptTextPrint;
	public String rfmReceiptText;
	public String rfmReceiptText2;
	public String rfmReceiptTextSize;
	public boolean rfmOwnerNamePrint;
	public String rfmOwnerName;
	public String rfmOwnerNameSize;
	public boolean rfmAddressPrint;
	public String rfmAddress;
	public String rfmAddressSize;
	public String rfmAddress2;
	public String rfmAddress3;
	public boolean rfmPhoneTextPrint;
	public String rfmPhoneText;
	public String rfmPhoneTextSize;
	public boolean rfmReceiptNoTextPrint;
	public String rfmReceiptNoText;
	public String rfmReceiptNoTextSize;
	public boolean rfmDateTextPrint;
	public String rfmDateText;
	public String rfmDateTextSize;
	public boolean rfmCustomerPrint;
	
	/**
	 * One map per layout row returned by GetDocFormat.php; onPrint gives up and leaves the screen
	 * when it is empty.
	 */
	ArrayList<HashMap<String, String>> arrReceiptFormat;
	ArrayList<HashMap<String, String>> arrBillDetail;
	
	/**
	 * Formats every amount printed on the bill with grouping and two decimals, so 1234.5 prints as
	 * 1,234.50.
	 */
	DecimalFormat dfAmount = new DecimalFormat("###,###.00");
	public String strPrintSystem;
	public String strOwnerName;
	public String strAddress1;
	public String strAddress2;
	public String strZipCode;
	public String strPhone;
	public String strFax;
	public String strEmail;

	public String sysDate;
	public String sysTime;
	public String sysThaiDate;
	
	public String rDateFrom;
	public String rDateTo;
	public String rTableNo;
	public String rProductAmount;
	public String rDiscountAmount;
	public String rDiscountPercent;
	public String rDiscountType;
	public String rProductWithDiscount;
	public String rProductAmountAfterDiscount;
	public String rAllowDiscountAmount;
	public String rCustomerType;
	public String rCustomerCode;
	public String rServiceCharge;
	public String rProductWithCharge;
	public String rServiceAmount;
	public String rProductAmountAfterServiceCharge;
	public String rProductAmountBeforeTax;
	public String rTaxType;
	public String rTaxAmount;
	public String rTaxRate;
	public String rBillAmount;
	public String rReceiveAmount;
	public String rChangeAmount;
	public String rCreditTerm;
	public String rChangeRate;
	public String rProductWithVat;
	public String rProductBeforeVat;
	public String rRotate;
	public String rBillSave;
	public String rNetAmount;
	public String rTotalNetAmount;
	public String rCashier;
	public String rBillDate;
	public String rBillStatus;
	
	/**
	 * Created while the activity is constructed on the main thread, so every message, including
	 * those posted from revMsgThread, is handled on the UI thread, where the toasts and flag
	 * changes take place.
	 */
	@SuppressLint("HandlerLeak") 
	private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
        	// Code 0 sets readiness, and a disconnect or connection error clears it. A status byte
        	// leaves it as it is.

        	switch (msg.what) {  
			    case 0: // printer connected
			    	
			    	PrinterIsReady = true;
					Toast.makeText(getApplicationContext(), "Connect the WIFI-printer successful", Toast.LENGTH_SHORT).show();

				    // Interrupts the poller of an earlier connection before a new one starts
				    // reading, so repeated connect messages do not leave several threads reading
				    // the same socket.
				    if (revThred != null) revThred.interrupt();
				    revThred = new revMsgThread();
            	    revThred.start();

	                break;
			    case 1: // printer disconnected
			    	PrinterIsReady = false;
					Toast.makeText(getApplicationContext(), "Disconnect the WIFI-printer successful", Toast.LENGTH_SHORT).show();
				    revThred.interrupt();
	                break;
			    case 2: // connection error
			    	
			    	PrinterIsReady = false;
			    	connFlag  = 0;
					Toast.makeText(getApplicationContext(), "Connect the WIFI-printer error", Toast.LENGTH_SHORT).show();
	                break;	
			    // Status bytes only produce a toast; they never change PrinterIsReady.
			    case WFPRINTER_REVMSG:
			    {
			    	// bit 6 of the status byte signals that the paper is out
	                if (((((byte) Integer.parseInt(msg.obj.toString())) >> 6) & 0x01) == 1) {
	            		Toast.makeText(getApplicationContext(), "The printer has no paper", Toast.LENGTH_SHORT).show();
	                }
	                
		        	break;
			    }
			    default:
			        break;	      
			}
        }
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.print_dialog);	

		imageViewPicture = (ImageView) findViewById(R.id.ptdImageView);

        doInitial();

        onPrint();
    }

    
	/**
	 * The order matters. Printer info supplies strPaperSize, which doGetDocFormat uses to request
	 * the POS58 or POS80 layout, and it also supplies the address that initSocket connects to.
	 */
	private void onPrint(){

		doGetPrinterInfo();
		doGetDocFormat();
		// Without a format row there is nothing to print: tell and go back.
		if (arrReceiptFormat.isEmpty()) {
			Utils.doNetworkBroken(PrintBill_ET.this);
			onBackPressed();
			return;
		}

	    // The handler receives connect, disconnect and error messages for this socket, and
	    // PrinterIsReady turns true only when message 0 arrives.
	    wfComm =new WifiCommunication(mHandler);
	    wfComm.initSocket(strPrintAddress, 9100);
        
	    // Created on the main thread, so the delayed click also runs there, PrintDelay
	    // milliseconds after the socket is opened.
	    Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
				public void run() {

                // Goes through ClickPrint as if the button were pressed. It prints if the
                // connection is up by now; otherwise it opens another connection and waits for a
                // later press.
                ibtPrint.performClick();        			

				}

        } , PrintDelay);								
		
	}

	/**
	 * Reads settings and intent extras before any request is built. Missing preferences fall back
	 * to the given defaults, so an unset server name produces a URL with an empty host.
	 */
	private void doInitial() {

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// setFinishOnTouchOutside exists only from API 11, so older versions clear the
		// outside-touch flag instead; either way, touching outside the screen does not close it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}

		DefaultAppRoot = getText(R.string.root).toString();

		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

		DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");

		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

		Intent intent = getIntent();
		rCallFrom = intent.getStringExtra("sCallFrom");
		rBillNo = intent.getStringExtra("sBillNo");
		rDevice = intent.getStringExtra("sDevice");

		Utils.setStrictMode();

		ibtPrint = (Button) findViewById(R.id.ptdButPrint);
		// Both buttons share the ClickPrint listener class, which tells them apart by comparing
		// the clicked view with the stored button fields.
		ibtPrint.setOnClickListener(new ClickPrint());

		ibtClose = (Button) findViewById(R.id.ptdButCancel);
		ibtClose.setOnClickListener(new ClickPrint());

		txtMessage = (TextView) findViewById(R.id.ptdTxtMessage);
		txtMessage.setText(getText(R.string.bill_no).toString() + " " + rBillNo);

	}

/**
 * Sends table entries 14 and 15 after the bill, and entry 16 too unless the caller passed
 * sCallFrom "PreviewBillTrans".
 */
public void CashOut()
{

    	SendDataByte( byteCommands[14]);
    	SendDataByte( byteCommands[15]);

		if ( rCallFrom.equals("PreviewBillTrans") == false)
		{
			SendDataByte( byteCommands[16]);   
		}
		
}

	/**
	 * The owner and trader lookups run first because the header prints their fields, and the
	 * header's result decides whether items and totals are printed at all.
	 */
	private void PrintBill(String sBillNo)
	{
			
		doGetOwnerInfo();		
		// The group name is sent as the trader ID, and the trader name that comes back is printed
		// after the header's trader field.
		doGetTrader(DefaultGroupName);
		
		boolean retval = doPrintHeader();
		
    	if (retval == true){
    		
    		// The detail must run before the footer, because the footer subtracts
    		// fltTotalProductAmount, which the detail computes; no detail, no footer.
    		if (doPrintDetail()) doPrintFooter();

    	}

	}

	/**
	 * Each returned row overwrites the _str fields, so the last row wins. An empty array or a
	 * parse error leaves the fields as they were, which is null before the first successful call.
	 */
	private void doGetTrader(String strTraderID) {

		String sURL = DefaultBaseUrl + "/" + "Scripts" + "/" + "GetTrader.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));	
		nameValuePairs.add(new BasicNameValuePair("sTraderID", strTraderID));
		
		try {

	    	String resultServer  = Utils.getJSONUrl(sURL, nameValuePairs);
	    	JSONArray jsonResponse = new JSONArray(resultServer);

	    	ArrayList<HashMap<String, String>> list;
	    	list = new ArrayList<HashMap<String, String>>();
	    	
	    	for(int i = 0; i < jsonResponse.length(); i++){
				JSONObject c = jsonResponse.getJSONObject(i);
				
				String tdTraderID = c.getString("TraderID");
				String tdTraderName = c.getString("TraderName");
				String tdAddress1 = c.getString("Address1");
				String tdAddress2 = c.getString("Address2");
				String tdPhone = c.getString("Phone");
				String tdContactPerson = c.getString("ContactPerson");
				String tdRemark = c.getString("Remark");
				String tdGP = c.getString("GP");
				String tdDocNo = c.getString("DocNo");

				HashMap<String, String> map;
				map = new HashMap<String, String>();

				map.put("tdTraderID", tdTraderID);
				map.put("tdTraderName", tdTraderName);
				map.put("tdAddress1", tdAddress1);
				map.put("tdAddress2", tdAddress2);
				map.put("tdPhone", tdPhone);
				map.put("tdContactPerson", tdContactPerson);
				map.put("tdRemark", tdRemark);
				map.put("tdGP", tdGP);
				map.put("tdDocNo", tdDocNo);
				
				list.add(map);
				
				_strTraderID = list.get(i).get("tdTraderID").toString();
				_strTraderName = list.get(i).get("tdTraderName").toString();
				_strAddress1 = list.get(i).get("tdAddress1").toString();
				_strAddress2 = list.get(i).get("tdAddress2").toString();
				_strPhone = list.get(i).get("tdPhone").toString();
				_strContactPerson = list.get(i).get("tdContactPerson").toString();
				_strGP = list.get(i).get("tdGP").toString();
				_strRemark = list.get(i).get("tdRemark").toString();
				_strDocNo = list.get(i).get("tdDocNo").toString();
				

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Fetches the bill's items and prints one line per item with its computed total, plus a
	 * breakdown line when the quantity is above one, then a subtotal between separators. It
	 * returns false only on a JSON error, after showing the network-broken notice; any lines
	 * already sent stay printed, and the footer is skipped.
	 */
	private boolean doPrintDetail() {


		String sURL = DefaultBaseUrl + "/" + "Scripts" + "/" + "GetBillDetail.php";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));	
		nameValuePairs.add(new BasicNameValuePair("sTrader", DefaultGroupName));	
		nameValuePairs.add(new BasicNameValuePair("sBillNo", rBillNo));

		
		int colSize;
		
		fltTotalProductAmount = 0;


		
		try {
			
			// colSize is 25 for paper size "58" and 20 otherwise; Converter uses it to lay out the
			// two columns of each line.
			if (strPaperSize.equals("58")) {
				
				colSize=25;
				
			} else {

				colSize=20;
				
			}
			
			String resultServer  = Utils.getJSONUrl(sURL, nameValuePairs);
			
	    	// A response that is not a JSON array, or a row missing one of the four keys, lands in
	    	// the catch below.
	    	JSONArray jsonResponse = new JSONArray(resultServer);
	    	MyArrList = new ArrayList<HashMap<String, String>>();
	    	
	    	for(int i = 0; i < jsonResponse.length(); i++){
				JSONObject c = jsonResponse.getJSONObject(i);
				
				String bdItemNo = c.getString("ItemNo");
				String bdProductName = c.getString("ProductName");
				String bdQty = c.getString("Qty");
				String bdAmount = c.getString("Amount");

				HashMap<String, String> map;
				map = new HashMap<String, String>();

				map.put("bdItemNo", bdItemNo);
				map.put("bdProductName", bdProductName);
				map.put("bdQty", bdQty);
				map.put("bdAmount", bdAmount);
			
				MyArrList.add(map);
				
				float fltQty = Float.valueOf(MyArrList.get(i).get("bdQty").toString());
				float fltPrice = Float.valueOf(MyArrList.get(i).get("bdAmount").toString());
				// Amount is treated as a unit price: Qty 2 and Amount 35 give 70, which prints as
				// 70.00 and is added to the running total.
				float fltTotal = fltPrice * fltQty;
				
				fltTotalProductAmount += fltTotal;

		    	String strTotal = dfAmount.format(fltTotal);	
		    	
				PrintFixedCol(MyArrList.get(i).get("bdProductName").toString(), strTotal + " ", colSize);
				// Only quantities above one get the breakdown line, for example " 2 x 35", and the
				// Qty and Amount strings are printed exactly as the server sent them.
				if ( fltQty > 1.0f ){
					PrintFixedCol(" " + MyArrList.get(i).get("bdQty").toString() + " x " + MyArrList.get(i).get("bdAmount").toString(),"", colSize);
				}
				
	    	}
	    	
	    	PrintFixedFont("-----------------------------",25);
			

			// The subtotal line uses the same colSize and shows the sum that doPrintFooter later
			// subtracts from the cash balance.
			PrintFixedCol("\u0e04\u0e48\u0e32\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32",dfAmount.format(fltTotalProductAmount) + " ", colSize);
			
			PrintFixedFont("-----------------------------",25);

		} catch (JSONException e) {
			e.printStackTrace();
			Utils.doNetworkBroken(this);
			return false;
		}
		
		return true;


	}

	/**
	 * Lists the bill's cash transactions: the total of their balances, one line per transaction
	 * with its sale amount, then that total minus the item subtotal. Example: balances 100 and 50
	 * with items totalling 70 print 150.00 and then a grand total of 80.00. All parsing happens in
	 * the first loop, so a JSON error returns false before any footer line is sent.
	 */
	private boolean doPrintFooter() {


		String sURL = DefaultBaseUrl + "/" + "Scripts" + "/" + "GetCashTrans.php";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));	
		nameValuePairs.add(new BasicNameValuePair("sTrader", DefaultGroupName));	
		nameValuePairs.add(new BasicNameValuePair("sBillNo", rBillNo));

		int colSize;
		fltTotalCashAmount = 0;
        
        float fltSaleAmount = 0;
        float fltBalanceAmount = 0;
        String strCashAmount;
        String strSaleAmount;
		
		try {
			
			if (strPaperSize.equals("58")) {
				
				colSize=25;
				
			} else {

				colSize=20;
				
			}
			
			String resultServer  = Utils.getJSONUrl(sURL, nameValuePairs);
			
	    	JSONArray jsonResponse = new JSONArray(resultServer);
	    	MyArrList = new ArrayList<HashMap<String, String>>();
	    	
	    	for(int i = 0; i < jsonResponse.length(); i++){
				JSONObject c = jsonResponse.getJSONObject(i);
				
				String ctCashID = c.getString("CashID");
				String ctSaleAmount = c.getString("SaleAmount");
				String ctBalanceAmount = c.getString("BalanceAmount");

				HashMap<String, String> map;
				map = new HashMap<String, String>();

				map.put("ctCashID", ctCashID);
				map.put("ctSaleAmount", ctSaleAmount);
				map.put("ctBalanceAmount", ctBalanceAmount);
			
				MyArrList.add(map);
				
				 fltSaleAmount = Float.valueOf(MyArrList.get(i).get("ctSaleAmount").toString());
				 fltBalanceAmount = Float.valueOf(MyArrList.get(i).get("ctBalanceAmount").toString());
				
				// Balances are summed, while sale amounts are shown only on the per-transaction
				// lines and never enter a total.
				fltTotalCashAmount = fltTotalCashAmount + fltBalanceAmount;

				strCashAmount = dfAmount.format(fltTotalCashAmount);

				strSaleAmount = dfAmount.format(fltSaleAmount);
		    	
				
	    	}
	    	
	    	// remaining balance after the products are paid from the cash cards
	    	float fltGrandTotalAmount = fltTotalCashAmount - fltTotalProductAmount;
	    	String sGrandTotalAmount = dfAmount.format(fltGrandTotalAmount);
	    	String sTotalCashAmount = dfAmount.format(fltTotalCashAmount);
	    	
			PrintFixedCol(rfmReceiptAmountText, sTotalCashAmount + " ", colSize);
			
			

			// Bounded by the JSON length, which equals the size of MyArrList because every parsed
			// row was added to it.
			for ( int j = 0; j < jsonResponse.length(); j++){
		    	
				float fltLineSaleAmount = Float.valueOf(MyArrList.get(j).get("ctSaleAmount").toString());

				String sctSaleAmount = dfAmount.format(fltLineSaleAmount);
		    								
				PrintFixedCol("-ID." + MyArrList.get(j).get("ctCashID").toString(), sctSaleAmount + " ", colSize);

	    	}
			PrintFixedCol(rfmGrandTotalAmountText,sGrandTotalAmount + " ", colSize);

	    	
	    	PrintFixedFont("-----------------------------",25);
			

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;


	}
	
	/**
	 * Prints the optional logo and then, for each header row, the flagged owner lines followed by
	 * the document number, date and time, and trader lines, which are printed with no flag check.
	 * An empty result prints no header lines but still returns true, so the items still print;
	 * only a JSON error returns false.
	 */
	private boolean doPrintHeader() {

		if (rfmLogoPrint)
		{
			Print_Logo();
		}

		is58mm = true;
		
		String sURL = DefaultBaseUrl + "/" + "Scripts" + "/" + "GetBillHeader.php";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));	
		nameValuePairs.add(new BasicNameValuePair("sTrader", DefaultGroupName));	
		nameValuePairs.add(new BasicNameValuePair("sBillNo", rBillNo));
		
		try {

			String resultServer  = Utils.getJSONUrl(sURL, nameValuePairs);

			JSONArray jsonResponse = new JSONArray(resultServer);
	    	MyArrList = new ArrayList<HashMap<String, String>>();
	    	
	    	for(int i = 0; i < jsonResponse.length(); i++){
				JSONObject c = jsonResponse.getJSONObject(i);
				
				String bhDeviceID = c.getString("DeviceID");
				String bhDocNo = c.getString("DocNo");
				String bhDate = c.getString("Date");
				String bhTime = c.getString("Time");
				String bhTrader = c.getString("Trader");

				HashMap<String, String> map;
				map = new HashMap<String, String>();

				map.put("bhDeviceID", bhDeviceID);
				map.put("bhDocNo", bhDocNo);
				map.put("bhDate", bhDate);
				map.put("bhTime", bhTime);
				map.put("bhTrader", bhTrader);
			
				MyArrList.add(map);
			
				MyArrList.get(i).get("bhDeviceID").toString();         	
				
				
				if ( rfmReceiptTextPrint )
				{
					PrintGraphiText(rfmReceiptText, rfmReceiptTextSize);
				}

				if ( rfmOwnerNamePrint )
				{
					PrintGraphiText(__strOwnerName, rfmOwnerNameSize);
				}
				
				if ( rfmAddressPrint )
				{
					PrintGraphiText(__strAddress1 + " " + __strAddress2, rfmAddressSize);
				}

				if ( rfmPhoneTextPrint )
				{
					PrintGraphiText(rfmPhoneText + " " + __strPhone, rfmPhoneTextSize);
				}
				
				PrintGraphiText(rfmReceiptNoText + " " + MyArrList.get(i).get("bhDocNo").toString(), rfmReceiptNoTextSize);
				PrintGraphiText(rfmDateText + " " + MyArrList.get(i).get("bhDate").toString() + " " + MyArrList.get(i).get("bhTime").toString(), rfmDateTextSize);
				// The trader line uses the table-number size code and appends the name fetched by
				// doGetTrader.
				PrintGraphiText(MyArrList.get(i).get("bhTrader").toString() + " " + _strTraderName, rfmTableNoTextSize);			

		    	PrintFixedFont("-----------------------------",25);
		    	
			}
				
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
    	
		return true;

	}
	
	/**
	 * A logo file in external storage, named after the database, takes priority, and the bundled
	 * asset is used only when that file is absent. The bitmap is read back from imageViewPicture,
	 * so if the file exists but fails to decode, the view is left unchanged.
	 */
	private void Print_Logo()
	{
		// Example: database shop1 gives <external storage>/Pictures/shop1L/logo_header.bmp.
		String filePath = Environment.getExternalStorageDirectory() + "/Pictures/" + DefaultDatabaseName + "L" + "/logo_header.bmp";
		
		File logoFile = new File(filePath);
	    if (logoFile.exists()) {
	    	Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
	    	if(myBitmap!=null){
	    		imageViewPicture.setImageBitmap(myBitmap);  		
	    	}
	    }else{
            
        	Bitmap bitmap = getImageFromAssetsFile("header_logo_cc.bmp");
        	imageViewPicture.setImageBitmap(bitmap);
            
	    }

	    Bitmap logoBitmap = ((BitmapDrawable)imageViewPicture.getDrawable()).getBitmap();

		is58mm=false;  	
		if(strPaperSize.equals("58")){
			is58mm=true;
		}
		
		// The width passed to POS_PrintBMP is 384 for paper size "58" and 576 otherwise; every
		// print helper picks it the same way.
		int printWidth = is58mm? 384 : 576;
		
		if(logoBitmap!=null){
            
            byte[] sendData = null;
            sendData = PrintPicture.POS_PrintBMP(logoBitmap, printWidth, 0);
            wfComm.sndByte(Command.ESC_Init);
            wfComm.sndByte(sendData);
               
        }
		
	}
	
	/**
	 * Renders the text onto a bitmap built from the demo.jpg asset through
	 * Other.createAppIconText, then sends it between init commands with the line spacing set to
	 * zero. Size codes S, M, L, XL and XXL are matched without regard to case and map to font
	 * sizes 20 to 40 and widths 30 to 70. Any other code, such as an empty one, keeps 25 and 40,
	 * the same as M.
	 */
	private void PrintGraphiText(String strText, String strFontSize)
	{
		is58mm = false;
		
		if (strPaperSize.equals("58")) {
			is58mm = true;
		}
		
		int printWidth = is58mm? 384 : 576;
		
		int fSize = 25;
		int iWidth = 40;
		
		if ( strFontSize.equalsIgnoreCase("S") )
		{
			fSize = 20; iWidth = 30;
		}
		else if ( strFontSize.equalsIgnoreCase("M") )
		{
			fSize = 25; iWidth = 40;
		}
		else if ( strFontSize.equalsIgnoreCase("L") )
		{
			fSize = 30; iWidth = 50;
		}
		else if ( strFontSize.equalsIgnoreCase("XL") )
		{
			fSize = 35; iWidth = 65;
		}
		else if ( strFontSize.equalsIgnoreCase("XXL") )
		{
			fSize = 40; iWidth = 70;
		}

		Bitmap des_map = getImageFromAssetsFile("demo.jpg");
	    Bitmap bmpResizeResult = Other.createAppIconText(des_map, strText, fSize, is58mm, iWidth);

		byte[] sendInit = PrinterCommand.POS_Set_PrtInit();
		byte[] sendLineSpace = PrinterCommand.POS_Set_LineSpace(0);

		// When rendering returns null, nothing is sent for this line and no error is raised.
		if( bmpResizeResult != null) {
			
			wfComm.sndByte(sendInit);	
			wfComm.sndByte(sendLineSpace);
			byte[] bmpData = PrintPicture.POS_PrintBMP(bmpResizeResult,printWidth, 0);                
			wfComm.sndByte(bmpData);
			wfComm.sndByte(sendInit);        
		}
		
	}
	
	

	/**
	 * Clears the owner fields first, so a failed request prints blank owner lines instead of data
	 * from an earlier bill. Owner ID 1 is always requested, and when several rows come back, the
	 * last one wins.
	 */
	private void doGetOwnerInfo() {

		String sURL = DefaultBaseUrl + "/" + "Scripts" + "/" + "GetOwnerInfo.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));	
		nameValuePairs.add(new BasicNameValuePair("sOwnerID", "1"));
		
		__strOwnerName = "";
		__strAddress1 = "";
		__strAddress2 = "";
		__strZipCode = "";
		__strPhone = "";
		__strFax = "";
		__strEmail = "";
		
		try {

	    	String resultServer  = Utils.getJSONUrl(sURL, nameValuePairs);
	    	JSONArray jsonResponse = new JSONArray(resultServer);

	    	ArrayList<HashMap<String, String>> list;
	    	list = new ArrayList<HashMap<String, String>>();
	    	
	    	for(int i = 0; i < jsonResponse.length(); i++){
				JSONObject c = jsonResponse.getJSONObject(i);
				
				String owName = c.getString("Name");
				String owAddress1 = c.getString("Address1");
				String owAddress2 = c.getString("Address2");
				String owZipCode = c.getString("ZipCode");
				String owPhone = c.getString("Phone");
				String owFax = c.getString("Fax");
				String owEmail = c.getString("Email");

				HashMap<String, String> map;
				map = new HashMap<String, String>();

				map.put("owName", owName);
				map.put("owAddress1", owAddress1);
				map.put("owAddress2", owAddress2);
				map.put("owZipCode", owZipCode);
				map.put("owPhone", owPhone);
				map.put("owFax", owFax);
				map.put("owEmail", owEmail);
				
				list.add(map);
				
				__strOwnerName = list.get(i).get("owName").toString();
				__strAddress1 = list.get(i).get("owAddress1").toString();
				__strAddress2 = list.get(i).get("owAddress2").toString();
				__strZipCode = list.get(i).get("owZipCode").toString();
				__strPhone = list.get(i).get("owPhone").toString();
				__strFax = list.get(i).get("owFax").toString();
				__strEmail = list.get(i).get("owEmail").toString();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Returns null when the asset cannot be opened or decoded; the stack trace is printed and
	 * nothing is thrown.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) 
	 { 
	     Bitmap image = null; 
	     AssetManager am = getResources().getAssets(); 
	     try 
	     { 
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
     * Each call sends ESC_Init, the line image and the PrtInit command, so every line starts and
     * ends with an init command; a null bitmap sends nothing.
     */
    private void PrintFixedCol(String colLeft, String colRight, int colSize) {

    	is58mm=false;
		if(strPaperSize.equals("58")){
	  		is58mm=true;
		}
		
		int printWidth = is58mm? 384 : 576;

		// left text and right-hand value rendered together as one line image
		Bitmap myBitmap = new Converter().textColAsBitmap(colLeft, colRight, colSize, 0.0f, Color.BLACK, Typeface.DEFAULT);

		// The bitmap goes to SaveImage under the name FontText before the null check, and every
		// call reuses that name.
		SaveImage saveImg=new SaveImage();
        saveImg.storeImage(myBitmap, "FontText");

		if(myBitmap!=null){
            
            byte[] sendData = null;
            sendData = PrintPicture.POS_PrintBMP(myBitmap, printWidth, 0);
            
            wfComm.sndByte(Command.ESC_Init);
            wfComm.sndByte(sendData);
                        
            sendData = PrinterCommand.POS_Set_PrtInit();
            wfComm.sndByte(sendData);
               
        }
	}

	/**
	 * Renders one string in the phaisarn asset font at the given size and sends it the same way as
	 * PrintFixedCol; in this class it draws only the separator lines.
	 */
	private void PrintFixedFont(String strValue, int size) {
		
		Bitmap myBitmap;
		
    	is58mm=false;
		if(strPaperSize.equals("58")){
	  		is58mm=true;
		}
		
        Converter conv 	=new Converter();

     	// The font is loaded from assets again on every call.
     	Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "font/phaisarn.ttf");
    	myBitmap = conv.textAsBitmap( strValue, size, 0, Color.BLACK, myTypeface);
			
		SaveImage saveImg=new SaveImage();
        saveImg.storeImage(myBitmap, "FontText");
        
        int printWidth = is58mm? 384 : 576;

		if(myBitmap!=null){
            
            byte[] sendData = null;
            sendData = PrintPicture.POS_PrintBMP(myBitmap, printWidth, 0);
            
            wfComm.sndByte(Command.ESC_Init);
            wfComm.sndByte(sendData);
                        
            sendData = PrinterCommand.POS_Set_PrtInit();
            wfComm.sndByte(sendData);
               
        }       
    }
	
	
	/**
	 * Sends CashOut's command bytes through whichever wfComm is current.
	 */
	private void SendDataByte(byte[] data) {
		
		wfComm.sndByte(data);
		
	}

	/**
	 * Sends text encoded as GBK through sendMsg.
	 */
	private void SendDataString(String data) {
		
		  	wfComm.sendMsg(data, CHINESE);
		  	
	}
	
    /**
     * Plays the beep resource once, just before printing starts.
     */
    protected void PlayAlarm() {

		MediaPlayer alarm = MediaPlayer.create(getApplicationContext(), R.raw.beep_alarm);
		
		alarm.start();
		
	}
    
	/**
	 * Uses getHttpPost and expects a single JSON object, unlike the other lookups, which parse
	 * arrays. Printer type and address are cleared first. On a parse error, the keys read before
	 * the failing one keep their new values and the rest keep old ones, so on a first run a
	 * missing PaperSize leaves strPaperSize empty and selects the wide layout.
	 */
	protected void doGetPrinterInfo() {

    	String urlAddress = DefaultBaseUrl + "/" + "Scripts" + "/" + "GetPrinterInfo.php";
    	System.out.println(urlAddress);
    	
	    List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
	    nameValuePairs1.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
	    nameValuePairs1.add(new BasicNameValuePair("sDevice", rDevice));
	    String resultServer =  Utils.getHttpPost(urlAddress, nameValuePairs1);
	    
	    System.out.println("GetPrinterInfo url=" + urlAddress);
	    System.out.println("*******************     GetPrinterInfo resultServer=" + resultServer);
	      
        strPrinterType = "";
    	strPrintAddress = "";
    	
		try{

	    	JSONObject jObject = new JSONObject(resultServer);		
	    	strPrinterType = jObject.getString("PrinterType");
	    	strPrintAddress = jObject.getString("PrintAddress");
	    	strMacAddress = jObject.getString("MacAddress");
	    	strPaperSize = jObject.getString("PaperSize");
			
		} catch (JSONException e) {
	      e.printStackTrace();
	    }        

    }
	
	/**
	 * Requests the POS58 or POS80 layout depending on strPaperSize, so doGetPrinterInfo must run
	 * first. Every row must carry all the listed keys; a missing key ends parsing, and the rows
	 * read so far are kept.
	 */
	private void doGetDocFormat() {

		
    	String urlAddress = DefaultBaseUrl + "/" + "Scripts" + "/" + "GetDocFormat.php";
    	
		rfmOwnerName = "";
    	String strDocType = "";
    	
    	if ( strPaperSize.equals("58") )
		{
    		strDocType = "POS58";
		}
    	else
    	{
    		strDocType = "POS80";
    	}
    	
    	List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
		nameValuePairs1.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs1.add(new BasicNameValuePair("sDocType", strDocType));
		
    	String resultServer =  Utils.getJSONUrl(urlAddress, nameValuePairs1);

    	arrReceiptFormat = new ArrayList<HashMap<String, String>>();
    	try {
			
	    	JSONArray jsonResponse = new JSONArray(resultServer);
	    	
	    	for(int i = 0; i < jsonResponse.length(); i++){
				JSONObject c = jsonResponse.getJSONObject(i);
				
				String mLogoPrint = c.getString("LogoPrint");
				String mOwnerNamePrint = c.getString("OwnerNamePrint");
				String mOwnerName = c.getString("OwnerName");
				String mOwnerNameSize = c.getString("OwnerNameSize");
				String mAddressPrint = c.getString("AddressPrint");
				String mAddress = c.getString("Address");
				String mAddress2 = c.getString("Address2");
				String mAddress3 = c.getString("Address3");
				String mAddressSize = c.getString("AddressSize");
				String mPhoneTextPrint = c.getString("PhoneTextPrint");
				String mPhoneText = c.getString("PhoneText");
				String mPhoneTextSize = c.getString("PhoneTextSize");
				String mReceiptTextPrint = c.getString("ReceiptTextPrint");
				String mReceiptText = c.getString("ReceiptText");
				String mReceiptText2 = c.getString("ReceiptText2");
				String mReceiptTextSize = c.getString("ReceiptTextSize");
				String mReceiptNoTextPrint = c.getString("ReceiptNoTextPrint");
				String mReceiptNoText = c.getString("ReceiptNoText");
				String mReceiptNoTextSize = c.getString("ReceiptNoTextSize");
				String mDateTextPrint = c.getString("DateTextPrint");
				String mDateText = c.getString("DateText");
				String mDateTextSize = c.getString("DateTextSize");
				String mCashierTextPrint = c.getString("CashierTextPrint");
				String mCashierText = c.getString("CashierText");
				String mCashierTextSize = c.getString("CashierTextSize");
				String mSerialNoTextPrint = c.getString("SerialNoTextPrint");
				String mSerialNoText = c.getString("SerialNoText");
				String mSerialNoTextSize = c.getString("SerialNoTextSize");
				String mCustomerPrint = c.getString("CustomerPrint");
				String mCustomerSize = c.getString("CustomerSize");
				String mTableNoTextPrint = c.getString("TableNoTextPrint");
				String mTableNoText = c.getString("TableNoText");
				String mTableNoTextSize = c.getString("TableNoTextSize");
				String mFooterTextPrint = c.getString("FooterTextPrint");
				String mFooterText = c.getString("FooterText");
				String mFooterText2 = c.getString("FooterText2");
				String mFooterText3 = c.getString("FooterText3");
				String mFooterTextSize = c.getString("FooterTextSize");
				String mTotalAmountText = c.getString("TotalAmountText");
				String mDiscountText = c.getString("DiscountText");
				String mAmountText = c.getString("AmountText");
				String mChargeText = c.getString("ChargeText");
				String mTaxText = c.getString("TaxText");
				String mGrandTotalAmountText = c.getString("GrandTotalAmountText");
				String mReceiptAmountText = c.getString("ReceiptAmountText");
				String mChangeAmountText = c.getString("ChangeAmountText");
				String mPayWithCreditText = c.getString("PayWithCreditText");
				String mPayWithOtherText = c.getString("PayWithOtherText");
				
				HashMap<String, String> map;
				map = new HashMap<String, String>();

				map.put("mLogoPrint", mLogoPrint);
				map.put("mOwnerNamePrint", mOwnerNamePrint);
				map.put("mOwnerName", mOwnerName);
				map.put("mOwnerNameSize", mOwnerNameSize);
				map.put("mAddressPrint", mAddressPrint);
				map.put("mAddress", mAddress);
				map.put("mAddress2", mAddress2);
				map.put("mAddress3", mAddress3);
				map.put("mAddressSize", mAddressSize);
				map.put("mPhoneTextPrint", mPhoneTextPrint);
				map.put("mPhoneText", mPhoneText);
				map.put("mPhoneTextSize", mPhoneTextSize);
				map.put("mReceiptTextPrint", mReceiptTextPrint);
				map.put("mReceiptText", mReceiptText);
				map.put("mReceiptText2", mReceiptText2);
				map.put("mReceiptTextSize", mReceiptTextSize);
				map.put("mReceiptNoTextPrint", mReceiptNoTextPrint);
				map.put("mReceiptNoText", mReceiptNoText);
				map.put("mReceiptNoTextSize", mReceiptNoTextSize);
				map.put("mDateTextPrint", mDateTextPrint);
				map.put("mDateText", mDateText);
				map.put("mDateTextSize", mDateTextSize);
				map.put("mCashierTextPrint", mCashierTextPrint);
				map.put("mCashierText", mCashierText);
				map.put("mCashierTextSize", mCashierTextSize);
				map.put("mSerialNoTextPrint", mSerialNoTextPrint);
				map.put("mSerialNoText", mSerialNoText);
				map.put("mSerialNoTextSize", mSerialNoTextSize);
				map.put("mCustomerPrint", mCustomerPrint);
				map.put("mCustomerSize", mCustomerSize);
				map.put("mTableNoTextPrint", mTableNoTextPrint);
				map.put("mTableNoText", mTableNoText);
				map.put("mTableNoTextSize", mTableNoTextSize);
				map.put("mFooterTextPrint", mFooterTextPrint);
				map.put("mFooterText", mFooterText);
				map.put("mFooterText2", mFooterText2);
				map.put("mFooterText3", mFooterText3);
				map.put("mFooterTextSize", mFooterTextSize);
				map.put("mTotalAmountText", mTotalAmountText);
				map.put("mDiscountText", mDiscountText);
				map.put("mAmountText", mAmountText);
				map.put("mChargeText", mChargeText);
				map.put("mTaxText", mTaxText);
				map.put("mGrandTotalAmountText", mGrandTotalAmountText);
				map.put("mReceiptAmountText", mReceiptAmountText);
				map.put("mChangeAmountText", mChangeAmountText);
				map.put("mPayWithCreditText", mPayWithCreditText);
				map.put("mPayWithOtherText", mPayWithOtherText);
				
				arrReceiptFormat.add(map);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		// Only row 0 is read; with none, the list stays empty and nothing is read. A print flag is
		// true only for the exact string "1".
		if (arrReceiptFormat.isEmpty()) {
			return;
		}
		rfmLogoPrint = (arrReceiptFormat.get(0).get("mLogoPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmOwnerNamePrint = (arrReceiptFormat.get(0).get("mOwnerNamePrint").toString().equals("1") ? "true" : "false").equals("true");
		// Text and size values are copied as received, so an empty size code reaches
		// PrintGraphiText and falls back to its default of 25.
		rfmOwnerName = arrReceiptFormat.get(0).get("mOwnerName").toString();
		rfmOwnerNameSize = arrReceiptFormat.get(0).get("mOwnerNameSize").toString();
		rfmAddressPrint = (arrReceiptFormat.get(0).get("mAddressPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmAddress = arrReceiptFormat.get(0).get("mAddress").toString();
		rfmAddressSize = arrReceiptFormat.get(0).get("mAddressSize").toString();
		rfmAddress2 = arrReceiptFormat.get(0).get("mAddress2").toString();
		rfmAddress3 = arrReceiptFormat.get(0).get("mAddress3").toString();
		rfmPhoneTextPrint = (arrReceiptFormat.get(0).get("mPhoneTextPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmPhoneText = arrReceiptFormat.get(0).get("mPhoneText").toString();
		rfmPhoneTextSize = arrReceiptFormat.get(0).get("mPhoneTextSize").toString();
		rfmReceiptTextPrint = (arrReceiptFormat.get(0).get("mReceiptTextPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmReceiptText = arrReceiptFormat.get(0).get("mReceiptText").toString();
		rfmReceiptText2 = arrReceiptFormat.get(0).get("mReceiptText2").toString();
		rfmReceiptTextSize = arrReceiptFormat.get(0).get("mReceiptTextSize").toString();
		rfmReceiptNoTextPrint = (arrReceiptFormat.get(0).get("mReceiptNoTextPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmReceiptNoText = arrReceiptFormat.get(0).get("mReceiptNoText").toString();
		rfmReceiptNoTextSize = arrReceiptFormat.get(0).get("mReceiptNoTextSize").toString();
		rfmDateTextPrint = (arrReceiptFormat.get(0).get("mDateTextPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmDateText = arrReceiptFormat.get(0).get("mDateText").toString();
		rfmDateTextSize = arrReceiptFormat.get(0).get("mDateTextSize").toString();
		rfmCashierTextPrint = (arrReceiptFormat.get(0).get("mCashierTextPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmCashierText = arrReceiptFormat.get(0).get("mCashierText").toString();
		rfmCashierTextSize = arrReceiptFormat.get(0).get("mCashierTextSize").toString();
		rfmSerialNoTextPrint = (arrReceiptFormat.get(0).get("mSerialNoTextPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmSerialNoText = arrReceiptFormat.get(0).get("mSerialNoText").toString();
		rfmSerialNoTextSize = arrReceiptFormat.get(0).get("mSerialNoTextSize").toString();
		rfmCustomerPrint = (arrReceiptFormat.get(0).get("mCustomerPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmCustomerSize = arrReceiptFormat.get(0).get("mCustomerSize").toString();
		rfmTableNoTextPrint = (arrReceiptFormat.get(0).get("mTableNoTextPrint").toString().equals("1") ? "true" : "false").equals("true");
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
		rfmFooterTextPrint = (arrReceiptFormat.get(0).get("mFooterTextPrint").toString().equals("1") ? "true" : "false").equals("true");
		rfmFooterText = arrReceiptFormat.get(0).get("mFooterText").toString();
		rfmFooterText2 = arrReceiptFormat.get(0).get("mFooterText2").toString();
		rfmFooterText3 = arrReceiptFormat.get(0).get("mFooterText3").toString();
		rfmFooterTextSize = arrReceiptFormat.get(0).get("mFooterTextSize").toString();
				
	}
    
    /**
     * Sends the three-byte query in a loop with a 15 ms pause, logging each send, until an
     * interrupt breaks the sleep and the caught exception ends the thread.
     */
    class checkPrintThread extends Thread{  
    	 public void run() {  
             byte[] info = new byte[] {0x10, 0x04, 0x04}; 
    		 
    		 try {  
        		 while (true) {  
        			 	wfComm.sndByte(info);
        			 	
		            	Thread.sleep(15);
		            	Log.d("wifi调试", "发送一次调试数据");
        		 }
        		 
    		 }catch (InterruptedException e) {  

    			 e.printStackTrace();  
		         Log.d("wifi调试", "退出线程");	
    		 }  
    	 }  
     }

   /**
    * Polls wfComm.revByte every 20 ms. A return of -1 means nothing was read; any other value goes
    * to mHandler as a WFPRINTER_REVMSG message with the value boxed in obj. An interrupt during
    * the sleep ends the loop.
    */
   class revMsgThread extends Thread{  
   	 public void run() {  
   		 
		 int ret;	  		 
		 
		 Message msg = new Message(); 
	 	  

    	 try {  
	    	 while (true) {  
	            
			      // Runs on this background thread while the print helpers send from the UI thread
			      // through the same wfComm.
			      ret = wfComm.revByte();
				  if (ret != -1) {
					  // A fresh Message is obtained for each byte because a message passed to
					  // sendMessage belongs to the queue until it is handled.
					  msg = mHandler.obtainMessage(WFPRINTER_REVMSG);
					  msg.obj = ret;
					  mHandler.sendMessage(msg);
				  }
				  Thread.sleep(20);
	    	 }
	    	 
		}catch (InterruptedException e) {  

			e.printStackTrace();  
			Log.d("wifi调试", "退出线程");	
		 }
	 }
		
    }
    
	/**
	 * Before API 5 the platform does not call onBackPressed for the back key, so the first press
	 * calls it here; later versions reach it through super.onKeyDown.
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
	 * Ends every path out of this screen: after each print, after a failed layout fetch and on the
	 * close button. It closes the socket only when connected, opens the POS screen with a slide
	 * animation and finishes.
	 */
	@Override
	public void onBackPressed() {
		if (PrinterIsReady) {wfComm.close();}
		
      	Intent a = new Intent(this,POS.class);
      	startActivity(a);
      	
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	/**
	 * Stops the status poller so that it does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (revThred != null) revThred.interrupt();
	}

	/**
	 * When the printer is not yet connected, a print press replaces wfComm with a new connection
	 * attempt and prints nothing; a later press prints once message 0 has arrived.
	 */
	class ClickPrint implements View.OnClickListener {
        @Override
        public void onClick(View v) {
           if (v == ibtPrint) {
		        if (PrinterIsReady) {

					PlayAlarm();
					
					PrintBill(rBillNo);
        			
		  			// CashOut runs after PrintBill even when the header or the detail failed, so
		  			// its command bytes are sent on every connected print press.
		  			CashOut();

        			onBackPressed();

		        }else {

		          	wfComm  = new WifiCommunication(mHandler);

		          	wfComm.initSocket(strPrintAddress, 9100);
					
		        }
           }else if (v == ibtClose ) {
        	   
        	   onBackPressed();
        	   
           }
	   }

       }

	

}
