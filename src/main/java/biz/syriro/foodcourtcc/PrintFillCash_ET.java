/*
 * Prints a fill-cash ticket on a network receipt printer and then returns to CashProcess. On
 * creation it reads server settings and the bill number from preferences and the starting intent.
 * It then asks the server for the printer's address and paper size, then for the receipt layout
 * that matches that paper size, and opens a socket to the printer on port 9100. Connection state
 * reaches the activity only through mHandler, which sets PrinterIsReady and starts a thread that
 * feeds printer status bytes back to it. Two seconds later the print button is clicked in code; if
 * the printer is ready, owner details and ticket rows are fetched and each line is rendered to a
 * bitmap and sent as raster data before the cut and drawer commands.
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
 * Dialog-styled activity that owns the printer connection, the layout fields and the status reader
 * thread for one print job.
 */
public class PrintFillCash_ET extends Activity {
    private static final String TAG = "PrintFillCash_ET";
    private static final boolean DEBUG = true;
    /**
     * Static, so it is shared by all instances. Each print helper resets it from strPaperSize
     * before reading it, so its starting value never reaches the printer.
     */
    private static boolean is58mm = true;
    ImageView imageViewPicture;
    /**
     * Filled by doInitial from shared preferences and string resources. DefaultBaseUrl is the
     * prefix of every server script request in this class.
     */
    private String DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl, DefaultServerType, DefaultCache, DefaultDeviceID;
    public String DefaultServerName, DefaultDatabaseName, DefaultGroupName;
    private String DefaultUserName;
    private SharedPreferences spfServerInfo;
    /**
     * Owner details filled by doGetOwnerInfo. They are reset to empty strings at the start of
     * every call, so a failed request prints blank owner, address and phone text.
     */
    private String __strOwnerName, __strAddress1, __strAddress2, __strZipCode;
    private String __strPhone, __strFax, __strEmail;
    public String strOwnerName, strAddress1, strAddress2, strZipCode, strPhone, strFax, strEmail;
    //Thread
    revMsgThread revThred = null;
    /************************* WIFI SETTING **********************/
    private static final int WFPRINTER_REVMSG = 6;//接收数据
    /******************************CASH SETTING************************/
    final byte[][] byteCommands = {
            {0x1b, 0x40, 0x0a},    // 打印机初始化
            {0x0a},        // 打印并换行
            {0x1b, 0x4d, 0x00},    // 选择12x24 ASCII字体
            {0x1b, 0x4d, 0x01},    // 选择9x17 ASCII字体
            {0x1d, 0x21, 0x00},    // 取消文字放大
            {0x1d, 0x21, 0x11},    // 设置文字放大
            {0x1b, 0x45, 0x00},    // 取消加粗模式
            {0x1b, 0x45, 0x01},    // 选择加粗模式
            {0x1b, '{', 0x00},    // 取消倒置打印
            {0x1b, '{', 0x01},    // 选择倒置打印
            {0x1d, 0x42, 0x00},    // 取消黑白反显打印
            {0x1d, 0x42, 0x01},    // 选择黑白反显打印
            {0x1b, 0x56, 0x00},    // 取消旋转 90度打印
            {0x1b, 0x56, 0x01},    // 选择旋转 90度打印
            {0x0a, 0x1d, 0x56, 0x42, 0x01, 0x0a},    // 选择切纸（半切纸）
            {0x1b, 0x42, 0x03, 0x03},//设置倍宽倍高打印
            {0x1b, 0x70, 0x00, 80, 80},    //ESC+p+m+t1+t2
            {0x10, 0x14, 0x00, 5, 5},        // DLE+DC4+fn+m+t 实时弹钱箱指令
            {0x1c, 0x2e},    //er 取消汉字打印
            {0x1c, 0x26},    //es 选择汉字打印
            {0x1f, 0x11, 0x04},    //ff get value 0
            {0x1b, 0x63, 0x35, 0x01},//1b 63 35 01 屏蔽面板
            {0x1b, 0x63, 0x35, 0x00}, // 1b 63 35 00 取消屏蔽
            {0x1b, '-', 0x02, 0x1c, '-', 0x02}, // 选择汉字倍宽倍高
            {0x1b, '-', 0x00, 0x1c, '-', 0x00}, // 取消汉字倍宽倍高
            {0x1f, 0x11, 0x03} //1d 05  检测是否错误

    };

    //******************************OTHERS************************
    private static final String CHINESE = "GBK";
    private static final String THAI = "CP874";
    private static final String KOREAN = "EUC-KR";
    private static final String BIG5 = "BIG5";
    public String sysDate, sysTime, strPrintSystem, sysThaiDate, strChangeRate;
    /**
     * Printer settings from doGetPrinterInfo. A strPaperSize equal to "58" selects the narrow
     * layout everywhere; any other value, including the initial empty string, selects the wide
     * one.
     */
    public String strPrinterType = "", strPrintAddress = "", strPaperSize = "", strMacAddress = "";
    DecimalFormat df = new DecimalFormat("###,##0.00");
    /**
     * Formats ticket amounts. The pattern has no required integer digit, so 1234.5 gives
     * "1,234.50" and 0.5 gives ".50".
     */
    DecimalFormat dfAmount = new DecimalFormat("###,###.00");

    public String rDateFrom, rDateTo, rTableNo, rProductAmount, rProductAmountAfterDiscount, rProductAmountAfterServiceCharge;
    public String
            rProductWithVat, rProductBeforeVat, rProductWithCharge, rProductWithDiscount, rProductAmountBeforeTax;
    public String rBillAmount, rReceiveAmount, rChangeAmount, rNetAmount, rBillStatus, rBillSave, rCustomerCode, rCustomerType;
    public String rDiscountType, rDiscountPercent, rDiscountAmount, rAllowDiscountAmount, rServiceCharge, rServiceAmount;
    public String rTaxType, rTaxRate, rTaxAmount, rChangeRate, rCreditTerm, rTotalNetAmount, rBillDate, rCashier, rRotate;
    /**
     * rCallFrom, rBillNo and rDevice are the fields set here, all from intent extras read in
     * doInitial. rBillNo is sent as the ticket number, and rCallFrom decides whether CashOut sends
     * its last command.
     */
    private String rCallFrom, rMode, rOrderID, rStatus, rIMEI, rLevel, rUserName, rPrinterType, rPrintAddress, rPaperSize, rBillNo, rPrintName, rPrinter;
    private String rProductCode, rDevice, rDeviceType;

    DecimalFormat DF1 = new DecimalFormat("###,##0.00");
    DecimalFormat DF2 = new DecimalFormat("#,###,##0.00");

    ArrayList<HashMap<String, String>> arrBillDetail;
    /**
     * Holds one map per layout row returned by GetDocFormat.php, keyed by the JSON field name with
     * an m prefix. Only the first map is copied into the rfm fields.
     */
    ArrayList<HashMap<String, String>> arrReceiptFormat;
    private float fltTotalCashAmount, fltTotalProductAmount;
    //Header
    private String rDescription;
    public String strCustomerCode = "", rCustomerName = "", strCustomerName = "";
    /**
     * Layout switches copied from the first format row. doPrintHeader checks the logo, receipt
     * text, owner name, address and phone switches.
     */
    public boolean rfmLogoPrint, rfmOwnerNamePrint, rfmAddressPrint, rfmPhoneTextPrint, rfmReceiptTextPrint, rfmReceiptNoTextPrint, rfmDateTextPrint, rfmCashierTextPrint, rfmSerialNoTextPrint, rfmFooterTextPrint, rfmCustomerPrint, rfmTableNoTextPrint;
    /**
     * PrinterIsReady changes only in mHandler: message 0 sets it, and messages 1 and 2 clear it.
     * It decides whether the print button prints or reconnects, and whether onBackPressed closes
     * the socket.
     */
    private boolean PrinterIsReady = false, PrinterIsNetwork = true;
    /**
     * Labels and size codes from the format row. PrintGraphiText accepts the size codes S, M, L,
     * XL or XXL in any letter case and prints any other value at the M size.
     */
    public String rfmAddressSize, rfmOwnerName, rfmOwnerNameSize, rfmAddress, rfmAddress2, rfmAddress3, rfmPhoneText, rfmPhoneTextSize, rfmReceiptText, rfmReceiptText2, rfmReceiptTextSize, rfmReceiptNoText, rfmReceiptNoTextSize,
            rfmDateText, rfmDateTextSize, rfmCashierText, rfmCashierTextSize, rfmSerialNoText, rfmSerialNoTextSize, rfmFooterText, rfmFooterText2, rfmFooterText3, rfmFooterTextSize, rfmTableNoText, rfmTableNoTextSize,
            rfmCustomerSize, rfmTotalAmountText, rfmDiscountText, rfmAmountText, rfmChargeText, rfmTaxText, rfmGrandTotalAmountText, rfmReceiptAmountText, rfmChangeAmountText, rfmPayWithCreditText, rfmPayWithOtherText;
    String RT1 = "\u0e31\u0e34\u0e35\u0e36\u0e37\u0e48\u0e49\u0e4a\u0e4b\u0e47\u0e4c", RT11 = "\u0e31\u0e34\u0e35\u0e36\u0e37", RT2 = "\u0e38\u0e39", LT1 = "", LT2 = "", LT21 = "", LT3 = "";
    /**
     * MyArrList holds the rows of the fill-cash ticket request and is rebuilt on each
     * doPrintHeader call.
     */
    ArrayList<HashMap<String, String>> MyArrList, MyArrListOPF;

    /**********wifi********/
    private WifiCommunication wfComm = null;
    /**
     * Both buttons share one ClickPrint listener, which tells them apart by object identity.
     */
    private Button ibtPrint = null, ibtClose = null;
    private TextView txtMessage = null;
    private int connFlag = 0;
    /**
     * Milliseconds between opening the socket in onPrint and the automatic print click. This gives
     * the connection time to report message 0.
     */
    int PrintDelay = 2000;

    /**********END*********/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);

        imageViewPicture = (ImageView) findViewById(R.id.ptdImageView);

        // doInitial must run first, because it sets DefaultBaseUrl, rDevice and the button fields
        // that onPrint uses.
        doInitial();
        onPrint();
    }

    private void onPrint() {
        // Printer info must load first, because doGetDocFormat picks the 58 or 80 mm layout from
        // strPaperSize.
        doGetPrinterInfo();
        doGetDocFormat();
        // Without a format row there is nothing to print: tell and go back.
        if (arrReceiptFormat.isEmpty()) {
            Utils.doNetworkBroken(PrintFillCash_ET.this);
            onBackPressed();
            return;
        }

        // mHandler receives the connection outcome. Its messages are handled on the main thread
        // only after onCreate returns, so PrinterIsReady is still false at this point.
        wfComm = new WifiCommunication(mHandler);
        wfComm.initSocket(strPrintAddress, 9100);

        // When PrintDelay has passed, the click prints if message 0 has already arrived. Otherwise
        // it opens a new socket, and nothing prints until the button is pressed again.
        new Handler().postDelayed(new Runnable() { //autoconnect
            public void run() {
                ibtPrint.performClick();
            }
        }, PrintDelay);

    }


    /**
     * Requests the layout for the current paper size and unpacks its first row into the rfm
     * fields.
     */
    private void doGetDocFormat() {
        String url = DefaultBaseUrl + "/Scripts/GetDocFormat.php";
        rfmOwnerName = "";
        String sDocType = "";

        // "58" picks RFT58. Any other paper size, including an empty one after a failed printer
        // request, picks RFT80.
        if (strPaperSize.equals("58")) {
            sDocType = "RFT58";
        } else {
            sDocType = "RFT80";
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocType", sDocType));

        // The list is rebuilt on every call, so an earlier layout never survives a failed request.
        arrReceiptFormat = new ArrayList<HashMap<String, String>>();
        try {
            // Utils.getJSONUrl hands back the response text directly, so this request, like the
            // others here, runs on the main thread while onCreate is running.
            JSONArray jArray = new JSONArray(Utils.getJSONUrl(url, params));
            String mLogoPrint, mOwnerNamePrint, mOwnerName, mOwnerNameSize, mAddressPrint, mAddress, mAddressSize, mAddress2, mAddress3, mPhoneTextPrint, mPhoneText, mPhoneTextSize, mReceiptTextPrint, mReceiptText, mReceiptText2,
                    mReceiptTextSize, mReceiptNoTextPrint, mReceiptNoText, mReceiptNoTextSize, mDateTextPrint, mDateText, mDateTextSize, mCashierTextPrint, mCashierText, mCashierTextSize, mSerialNoTextPrint, mSerialNoText,
                    mSerialNoTextSize, mCustomerPrint, mCustomerSize, mTableNoTextPrint, mTableNoText, mTableNoTextSize, mFooterTextPrint, mFooterText, mFooterText2, mFooterText3, mFooterTextSize,
                    mTotalAmountText, mDiscountText, mAmountText, mChargeText, mTaxText, mGrandTotalAmountText, mReceiptAmountText, mChangeAmountText, mPayWithCreditText, mPayWithOtherText;

            // Each row must carry every key read below. A missing key throws JSONException, which
            // ends the loop but keeps the rows already added.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                mLogoPrint = jsonObject.getString("LogoPrint");
                mOwnerNamePrint = jsonObject.getString("OwnerNamePrint");
                mOwnerName = jsonObject.getString("OwnerName");
                mOwnerNameSize = jsonObject.getString("OwnerNameSize");
                mAddressPrint = jsonObject.getString("AddressPrint");
                mAddress = jsonObject.getString("Address");
                mAddress2 = jsonObject.getString("Address2");
                mAddress3 = jsonObject.getString("Address3");
                mAddressSize = jsonObject.getString("AddressSize");
                mPhoneTextPrint = jsonObject.getString("PhoneTextPrint");
                mPhoneText = jsonObject.getString("PhoneText");
                mPhoneTextSize = jsonObject.getString("PhoneTextSize");
                mReceiptTextPrint = jsonObject.getString("ReceiptTextPrint");
                mReceiptText = jsonObject.getString("ReceiptText");
                mReceiptText2 = jsonObject.getString("ReceiptText2");
                mReceiptTextSize = jsonObject.getString("ReceiptTextSize");
                mReceiptNoTextPrint = jsonObject.getString("ReceiptNoTextPrint");
                mReceiptNoText = jsonObject.getString("ReceiptNoText");
                mReceiptNoTextSize = jsonObject.getString("ReceiptNoTextSize");
                mDateTextPrint = jsonObject.getString("DateTextPrint");
                mDateText = jsonObject.getString("DateText");
                mDateTextSize = jsonObject.getString("DateTextSize");
                mCashierTextPrint = jsonObject.getString("CashierTextPrint");
                mCashierText = jsonObject.getString("CashierText");
                mCashierTextSize = jsonObject.getString("CashierTextSize");
                mSerialNoTextPrint = jsonObject.getString("SerialNoTextPrint");
                mSerialNoText = jsonObject.getString("SerialNoText");
                mSerialNoTextSize = jsonObject.getString("SerialNoTextSize");
                mCustomerPrint = jsonObject.getString("CustomerPrint");
                mCustomerSize = jsonObject.getString("CustomerSize");
                mTableNoTextPrint = jsonObject.getString("TableNoTextPrint");
                mTableNoText = jsonObject.getString("TableNoText");
                mTableNoTextSize = jsonObject.getString("TableNoTextSize");
                mFooterTextPrint = jsonObject.getString("FooterTextPrint");
                mFooterText = jsonObject.getString("FooterText");
                mFooterText2 = jsonObject.getString("FooterText2");
                mFooterText3 = jsonObject.getString("FooterText3");
                mFooterTextSize = jsonObject.getString("FooterTextSize");
                mTotalAmountText = jsonObject.getString("TotalAmountText");
                mDiscountText = jsonObject.getString("DiscountText");
                mAmountText = jsonObject.getString("AmountText");
                mChargeText = jsonObject.getString("ChargeText");
                mTaxText = jsonObject.getString("TaxText");
                mGrandTotalAmountText = jsonObject.getString("GrandTotalAmountText");
                mReceiptAmountText = jsonObject.getString("ReceiptAmountText");
                mChangeAmountText = jsonObject.getString("ChangeAmountText");
                mPayWithCreditText = jsonObject.getString("PayWithCreditText");
                mPayWithOtherText = jsonObject.getString("PayWithOtherText");

                HashMap<String, String> map = new HashMap<String, String>();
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
        } catch (JSONException e) {e.printStackTrace();}

        // Only row 0 is read; when the request fails or returns nothing, the list stays empty and
        // nothing is read. Only the exact string "1" turns a part on; "0", "" or "true" leave it
        // off.
        if (arrReceiptFormat.isEmpty()) {
            return;
        }
        // Every map is built with all keys set to strings from getString, so these lookups return
        // text once the list holds a row.
        rfmLogoPrint = (arrReceiptFormat.get(0).get("mLogoPrint").toString().equals("1") ? true : false);
        rfmOwnerNamePrint = (arrReceiptFormat.get(0).get("mOwnerNamePrint").toString().equals("1") ? true : false);
        rfmOwnerName = arrReceiptFormat.get(0).get("mOwnerName").toString();
        rfmOwnerNameSize = arrReceiptFormat.get(0).get("mOwnerNameSize").toString();
        rfmAddressPrint = (arrReceiptFormat.get(0).get("mAddressPrint").toString().equals("1") ? true : false);
        rfmAddress = arrReceiptFormat.get(0).get("mAddress").toString();
        rfmAddressSize = arrReceiptFormat.get(0).get("mAddressSize").toString();
        rfmAddress2 = arrReceiptFormat.get(0).get("mAddress2").toString();
        rfmAddress3 = arrReceiptFormat.get(0).get("mAddress3").toString();
        rfmPhoneTextPrint = (arrReceiptFormat.get(0).get("mPhoneTextPrint").toString().equals("1") ? true : false);
        rfmPhoneText = arrReceiptFormat.get(0).get("mPhoneText").toString();
        rfmPhoneTextSize = arrReceiptFormat.get(0).get("mPhoneTextSize").toString();
        rfmReceiptTextPrint = (arrReceiptFormat.get(0).get("mReceiptTextPrint").toString().equals("1") ? true : false);
        rfmReceiptText = arrReceiptFormat.get(0).get("mReceiptText").toString();
        rfmReceiptText2 = arrReceiptFormat.get(0).get("mReceiptText2").toString();
        rfmReceiptTextSize = arrReceiptFormat.get(0).get("mReceiptTextSize").toString();
        rfmReceiptNoTextPrint = (arrReceiptFormat.get(0).get("mReceiptNoTextPrint").toString().equals("1") ? true : false);
        rfmReceiptNoText = arrReceiptFormat.get(0).get("mReceiptNoText").toString();
        rfmReceiptNoTextSize = arrReceiptFormat.get(0).get("mReceiptNoTextSize").toString();
        rfmDateTextPrint = (arrReceiptFormat.get(0).get("mDateTextPrint").toString().equals("1") ? true : false);
        rfmDateText = arrReceiptFormat.get(0).get("mDateText").toString();
        rfmDateTextSize = arrReceiptFormat.get(0).get("mDateTextSize").toString();
        rfmCashierTextPrint = (arrReceiptFormat.get(0).get("mCashierTextPrint").toString().equals("1") ? true : false);
        rfmCashierText = arrReceiptFormat.get(0).get("mCashierText").toString();
        rfmCashierTextSize = arrReceiptFormat.get(0).get("mCashierTextSize").toString();
        rfmSerialNoTextPrint = (arrReceiptFormat.get(0).get("mSerialNoTextPrint").toString().equals("1") ? true : false);
        rfmSerialNoText = arrReceiptFormat.get(0).get("mSerialNoText").toString();
        rfmSerialNoTextSize = arrReceiptFormat.get(0).get("mSerialNoTextSize").toString();
        rfmCustomerPrint = (arrReceiptFormat.get(0).get("mCustomerPrint").toString().equals("1") ? true : false);
        rfmCustomerSize = arrReceiptFormat.get(0).get("mCustomerSize").toString();
        rfmTableNoTextPrint = (arrReceiptFormat.get(0).get("mTableNoTextPrint").toString().equals("1") ? true : false);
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
        rfmFooterTextPrint = (arrReceiptFormat.get(0).get("mFooterTextPrint").toString().equals("1") ? true : false);
        rfmFooterText = arrReceiptFormat.get(0).get("mFooterText").toString();
        rfmFooterText2 = arrReceiptFormat.get(0).get("mFooterText2").toString();
        rfmFooterText3 = arrReceiptFormat.get(0).get("mFooterText3").toString();
        rfmFooterTextSize = arrReceiptFormat.get(0).get("mFooterTextSize").toString();

    }

    /**
     * Posts the device id from the intent and reads the printer's type, address, MAC address and
     * paper size from one JSON object.
     */
    protected void doGetPrinterInfo() {
        String url = DefaultBaseUrl + "/Scripts/GetPrinterInfo.php";
        System.out.println(url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDevice", rDevice));
        String resultServer = Utils.getHttpPost(url, params);
        System.out.println("GetPrinterInfo url=" + url);
        System.out.println("*******************     GetPrinterInfo resultServer=" + resultServer);

        JSONObject c;
        // Type and address are cleared first, so a failed request leaves them empty, while
        // strMacAddress and strPaperSize keep their earlier values.
        strPrinterType = "";
        strPrintAddress = "";
        try {
            c = new JSONObject(resultServer);
            // Keys are read in order. A missing key throws, which leaves the fields before it set
            // and the ones after it unchanged.
            strPrinterType = c.getString("PrinterType");
            strPrintAddress = c.getString("PrintAddress");
            strMacAddress = c.getString("MacAddress");
            strPaperSize = c.getString("PaperSize");
        } catch (JSONException e) {e.printStackTrace();}

    }
    /**
     * Runs on the main thread and is the only place where the connection state changes.
     * WifiCommunication and revMsgThread both post their messages to it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 sets the ready flag, a disconnect or a connection error clears it. A
            // status byte leaves it as it is.
            switch (msg.what) {
                case 0://接收到的是已链接指令
                    PrinterIsReady = true;
                    Toast.makeText(getApplicationContext(), "Connect the WIFI-printer successful", Toast.LENGTH_SHORT).show();
                    // Any earlier reader thread is interrupted before the new one starts. This way
                    // a reconnect does not leave the old reader polling beyond its next sleep.
                    if (revThred != null) revThred.interrupt();
                    revThred = new revMsgThread();
                    revThred.start();

                    break;
                case 1:
                    PrinterIsReady = false;
                    Toast.makeText(getApplicationContext(), "Disconnect the WIFI-printer successful", Toast.LENGTH_SHORT).show();
                    revThred.interrupt();
                    break;
                case 2:
                    PrinterIsReady = false;
                    connFlag = 0;
                    Toast.makeText(getApplicationContext(), "Connect the WIFI-printer error", Toast.LENGTH_SHORT).show();
                    break;
                case WFPRINTER_REVMSG:
                    // msg.obj is the int posted by revMsgThread. Bit 6 of its low byte means no
                    // paper, so 0x40 (64) shows the toast and 0x12 (18) does not.
                    byte bs = (byte) Integer.parseInt(msg.obj.toString());//接收的是字符
                    if (((bs >> 6) & 0x01) == 1) {
                        Toast.makeText(getApplicationContext(), "The printer has no paper", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void doInitial() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // From API 11 on, the dialog-styled activity stays open when the user touches outside it.
        // On older versions only the outside-touch flag is cleared.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        DefaultAppRoot = getText(R.string.root).toString();
        //GET Variable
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

        Intent sentin = getIntent();
        // sCallFrom is compared later in CashOut. sBillNo is shown in txtMessage and sent as the
        // ticket number, and sDevice selects the printer record.
        rCallFrom = sentin.getStringExtra("sCallFrom"); //From Button
        rBillNo = sentin.getStringExtra("sBillNo"); //Bill No
        rDevice = sentin.getStringExtra("sDevice");

        Utils.setStrictMode();

        ibtPrint = (Button) findViewById(R.id.ptdButPrint);
        ibtPrint.setOnClickListener(new ClickPrint());

        ibtClose = (Button) findViewById(R.id.ptdButCancel);
        ibtClose.setOnClickListener(new ClickPrint());

        txtMessage = (TextView) findViewById(R.id.ptdTxtMessage);
        txtMessage.setText(getText(R.string.bill_no).toString() + " " + rBillNo);
    }

    class ClickPrint implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == ibtPrint) {
                // The order is: the beep, then every ticket line, then the cut and drawer
                // commands, and finally onBackPressed closes the socket and leaves the screen.
                if (PrinterIsReady) {
                    PlayAlarm();
                    PrintBillGraphicsMode(rBillNo);
                    CashOut();
                    onBackPressed();
                } else {
                    // A new WifiCommunication replaces the old one. Once its message 0 arrives,
                    // the next press prints.
                    wfComm = new WifiCommunication(mHandler);
                    wfComm.initSocket(strPrintAddress, 9100);
                }
            } else if (v == ibtClose) {
                onBackPressed();
            }
        }
    }

    //读取打印机返回数据的线程，每次读取后休眠20毫秒
    class revMsgThread extends Thread {
        @Override
        public void run() {
            try {
                int r;
                // A fresh Message is taken from obtainMessage for each byte, because a Message
                // that has been sent cannot be sent again.
                Message msg = new Message();
                while (true) {
                    // revByte returns -1 when no byte is waiting. Every other value is posted to
                    // mHandler as WFPRINTER_REVMSG. The loop ends when interrupt() (sent on
                    // message 1, on the next message 0 and in onDestroy) arrives during sleep.
                    if ((r = wfComm.revByte()) != -1) {//有数据时读取并发送
                        msg = mHandler.obtainMessage(WFPRINTER_REVMSG);
                        msg.obj = r;
                        mHandler.sendMessage(msg);
                    }
                    sleep(20);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d("wifi调试", "退出线程");
            }
        }

    }

    //每15毫秒向打印机发送一次状态查询指令
    class checkPrintThread extends Thread {
        @Override
        public void run() {
            // Sends this fixed three-byte query every 15 ms, and keeps doing so until the thread
            // is interrupted.
            byte[] bs = {16, 4, 4};
            try {
                while (true) {
                    wfComm.sndByte(bs);
                    sleep(15);
                    Log.d("wifi调试", "发送一次调试数据");
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d("wifi调试", "退出线程");
            }
        }

    }


    /**
     * Creates a new MediaPlayer for every print and starts it at once.
     */
    protected void PlayAlarm() {
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep_alarm);
        mp.start();
    }

    private void SendDataByte(byte[] data) {
        wfComm.sndByte(data);
    }

    /**
     * Sends the string in the GBK charset named by CHINESE.
     */
    private void SendDataString(String data) {
        wfComm.sendMsg(data, CHINESE);

    }

    //Cuts the paper and kicks the cash drawer
    public void CashOut() {
        SendDataByte(byteCommands[14]);
        SendDataByte(byteCommands[15]);
        // The last command is skipped when the screen was opened from PreviewBillTrans. The first
        // two commands are always sent.
        if (!rCallFrom.equals("PreviewBillTrans")) SendDataByte(byteCommands[16]);
    }


    private void PrintBillGraphicsMode(String billId) {

        // Format Header
        doGetOwnerInfo();
        // Owner info loads first, because doPrintHeader prints the owner name, address and phone.
        doPrintHeader();

    }

    private boolean doPrintHeader() {
        if (rfmLogoPrint) Print_Logo();

        String url = DefaultBaseUrl + "/Scripts/GetFillCashTicket.php";
        System.out.println("url=" + url);
        // PrintSize is passed as the column value to PrintFixedCol: 25 for 58 mm paper, 20
        // otherwise.
        int PrintSize = 20;
        is58mm = true;

        if (strPaperSize.equals("58")) PrintSize = 25;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
        params.add(new BasicNameValuePair("sTicketNo", rBillNo));

        try {
            JSONArray jArray = new JSONArray(Utils.getJSONUrl(url, params));
            // Replaced on each call, so index i always points at the row just added.
            MyArrList = new ArrayList<HashMap<String, String>>();
            String ttDeviceID, ttTransNo, ttCashID, ttSaleAmount, ttBalanceAmount, ttUser, ttDate, ttTime;

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                ttDeviceID = jsonObject.getString("DeviceID");
                ttTransNo = jsonObject.getString("TransNo");
                ttCashID = jsonObject.getString("CashID");
                ttSaleAmount = jsonObject.getString("SaleAmount");
                ttBalanceAmount = jsonObject.getString("BalanceAmount");
                ttUser = jsonObject.getString("UserID");
                ttDate = jsonObject.getString("Date");
                ttTime = jsonObject.getString("Time");

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ttDeviceID", ttDeviceID);
                map.put("ttTransNo", ttTransNo);
                map.put("ttCashID", ttCashID);
                map.put("ttSaleAmount", ttSaleAmount);
                map.put("ttBalanceAmount", ttBalanceAmount);
                map.put("ttUser", ttUser);
                map.put("ttDate", ttDate);
                map.put("ttTime", ttTime);
                MyArrList.add(map);

                MyArrList.get(i).get("ttDeviceID").toString();

                // Each returned ticket row prints a full block: the heading lines, a dashed rule,
                // three amount lines and another rule.
                if (rfmReceiptTextPrint)
                    PrintGraphiText(rfmReceiptText, rfmReceiptTextSize);
                if (rfmOwnerNamePrint)
                    PrintGraphiText(__strOwnerName, rfmOwnerNameSize);
                if (rfmAddressPrint)
                    PrintGraphiText(__strAddress1 + " " + __strAddress2, rfmAddressSize);
                if (rfmPhoneTextPrint)
                    PrintGraphiText(rfmPhoneText + " " + __strPhone, rfmPhoneTextSize);
                // The receipt number line prints regardless of rfmReceiptNoTextPrint, and the date
                // and cashier lines below print regardless of their switches too.
                PrintGraphiText(rfmReceiptNoText + " " + MyArrList.get(i).get("ttTransNo").toString(), rfmReceiptNoTextSize);
                // matches with the plain pattern 80 is true only for the exact string "80". Wide
                // paper puts date, time and cashier on one line at the cashier size, while other
                // sizes use two lines.
                if (strPaperSize.matches("80")) {
                    PrintGraphiText(rfmDateText + " " + MyArrList.get(i).get("ttDate").toString() + " " + MyArrList.get(i).get("ttTime").toString() + " " + rfmCashierText + " " + MyArrList.get(i).get("ttUser").toString(), rfmCashierTextSize);
                } else {
                    PrintGraphiText(rfmDateText + " " + MyArrList.get(i).get("ttDate").toString() + " " + MyArrList.get(i).get("ttTime").toString(), rfmDateTextSize);
                    PrintGraphiText(rfmCashierText + " " + MyArrList.get(i).get("ttUser").toString(), rfmCashierTextSize);
                }
                // The dashed rule is drawn with column 25 on any paper size.
                PrintFixedFont("-----------------------------",25);

                float _amountSale = Float.valueOf(MyArrList.get(i).get("ttSaleAmount").toString());
                String amountSale = dfAmount.format(_amountSale);

                float _amountBalance = Float.valueOf(MyArrList.get(i).get("ttBalanceAmount").toString());
                String amountBalance = dfAmount.format(_amountBalance);

                // The third line is balance plus sale. For example, BalanceAmount 50.5 and
                // SaleAmount 150 print 50.50, 150.00 and 200.50, with the sum computed in float.
                String ttCashAmount = dfAmount.format(_amountBalance + _amountSale);
                PrintFixedCol("ID." + MyArrList.get(i).get("ttCashID").toString(), amountBalance, PrintSize);
                PrintFixedCol(rfmReceiptAmountText, amountSale, PrintSize);
                PrintFixedCol(rfmChangeAmountText, ttCashAmount, PrintSize);
                PrintFixedFont("-----------------------------",25);
            }
        } catch (JSONException e) {e.printStackTrace();return false;}
        return true;
    }

    private void Print_Logo() {
        // A logo file on external storage under Pictures/<database>L is used when it exists;
        // otherwise the bundled asset is used.
        String path = Environment.getExternalStorageDirectory() + "/Pictures/"+DefaultDatabaseName+"L/logo_header.bmp";
        File f = new File(path);
        if (f.exists()) {
            Bitmap mBitmap = BitmapFactory.decodeFile(path);
            // If the file exists but does not decode, the image view keeps whatever it already
            // shows, and that image is printed.
            if (mBitmap != null) {
                imageViewPicture.setImageBitmap(mBitmap);
            }
        }
        else{
            //Get bitmap from assets
            Bitmap bitmap = getImageFromAssetsFile("header_logo_cc.bmp");
            imageViewPicture.setImageBitmap(bitmap);
        }

        //Get image from imageview
        BitmapDrawable drawable = (BitmapDrawable) imageViewPicture.getDrawable();
        Bitmap bitmap = drawable.getBitmap();

        //Set Width
        is58mm = false;
        if (strPaperSize.equals("58")) is58mm = true;
        // 576 dots for wide paper, 384 dots for 58 mm paper.
        int printWidth = 576;
        if (is58mm) printWidth = 384;

        if (bitmap == null) return;

        byte[] bs = PrintPicture.POS_PrintBMP(bitmap, printWidth, 0);
        // The printer is reset before the raster data is sent.
        wfComm.sndByte(Command.ESC_Init);
        wfComm.sndByte(bs);

    }

    /**
     * Renders one line of text onto the demo.jpg asset through Other.createAppIconText and prints
     * the result as a picture.
     */
    private void PrintGraphiText(String text, String size) {
        //Set char per line
        is58mm = false;
        if (strPaperSize.equals("58")) is58mm = true;
        int printWidth = 576;
        if (is58mm) printWidth = 384;

        int fontSize = 25;
        int lineSpace = 40;

        // Example: "xl" gives font 35 with line space 65. An unknown code such as "" keeps the M
        // values, 25 and 40.
        if (size.equalsIgnoreCase("S")) {
            fontSize = 20;
            lineSpace = 30;
        } else if (size.equalsIgnoreCase("M")) {
            fontSize = 25;
            lineSpace = 40;
        } else if (size.equalsIgnoreCase("L")) {
            fontSize = 30;
            lineSpace = 50;
        } else if (size.equalsIgnoreCase("XL")) {
            fontSize = 35;
            lineSpace = 65;
        } else if (size.equalsIgnoreCase("XXL")) {
            fontSize = 40;
            lineSpace = 70;
        }


        Bitmap bitmap = Other.createAppIconText(getImageFromAssetsFile("demo.jpg"), text, fontSize, is58mm, lineSpace);

        // The printer is reset after the picture, so the zero line spacing set before it does not
        // carry into the next part.
        byte[] bs_init = PrinterCommand.POS_Set_PrtInit();
        byte[] bs_low = PrinterCommand.POS_Set_LineSpace(0);
        // If rendering fails, nothing is sent, not even the init or spacing commands.
        if (bitmap != null) {
            wfComm.sndByte(bs_init);
            wfComm.sndByte(bs_low);
            byte[] bs = PrintPicture.POS_PrintBMP(bitmap, printWidth, 0);
            wfComm.sndByte(bs);
            wfComm.sndByte(bs_init);
        }
    }

    /**
     * Loads owner 1 into the __str fields. With several rows, each row overwrites the fields and
     * the last row wins.
     */
    private void doGetOwnerInfo() {
        String url = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sOwnerID", "1"));

        __strOwnerName = "";
        __strAddress1 = "";
        __strAddress2 = "";
        __strZipCode = "";
        __strPhone = "";
        __strFax = "";
        __strEmail = "";
        try {
            JSONArray jArray = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();
            String owName, owAddress1, owAddress2, owZipCode, owPhone, owFax, owEmail;
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                owName = jsonObject.getString("Name");
                owAddress1 = jsonObject.getString("Address1");
                owAddress2 = jsonObject.getString("Address2");
                owZipCode = jsonObject.getString("ZipCode");
                owPhone = jsonObject.getString("Phone");
                owFax = jsonObject.getString("Fax");
                owEmail = jsonObject.getString("Email");

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("owName", owName);
                map.put("owAddress1", owAddress1);
                map.put("owAddress2", owAddress2);
                map.put("owZipCode", owZipCode);
                map.put("owPhone", owPhone);
                map.put("owFax", owFax);
                map.put("owEmail", owEmail);
                MyArrList.add(map);
                __strOwnerName = MyArrList.get(i).get("owName").toString();
                __strAddress1 = MyArrList.get(i).get("owAddress1").toString();
                __strAddress2 = MyArrList.get(i).get("owAddress2").toString();
                __strZipCode = MyArrList.get(i).get("owZipCode").toString();
                __strPhone = MyArrList.get(i).get("owPhone").toString();
                __strFax = MyArrList.get(i).get("owFax").toString();
                __strEmail = MyArrList.get(i).get("owEmail").toString();
            }
        } catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * Returns null when the asset cannot be opened or read.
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
     * Prints two texts as one bitmap row through Converter.textColAsBitmap in the default
     * typeface, passing column through unchanged.
     */
    private void PrintFixedCol(String col1, String col2, int column) {

        //Set char per line
        is58mm = false;
        if (strPaperSize.equals("58")) is58mm = true;
        int printWidth = 576;
        if (is58mm) printWidth = 384;

        Converter converter = new Converter();
        Bitmap bitmap = converter.textColAsBitmap(col1, col2, column, 0, Color.BLACK, Typeface.DEFAULT);
        // The bitmap is handed to SaveImage under the name FontText on every call, before the null
        // check.
        new SaveImage().storeImage(bitmap, "FontText");
        if (bitmap == null) return;

        byte[] imgBt = PrintPicture.POS_PrintBMP(bitmap, printWidth, 0);
        wfComm.sndByte(Command.ESC_Init);
        wfComm.sndByte(imgBt);
        wfComm.sndByte(PrinterCommand.POS_Set_PrtInit());
    }

    /**
     * Follows the same steps as PrintFixedCol for a single text, drawn with the phaisarn font
     * loaded from assets on each call.
     */
    private void PrintFixedFont(String col1, int column) {
        //Set char per line
        is58mm = false;
        if (strPaperSize.equals("58")) is58mm = true;
        int printWidth = 576;
        if (is58mm) printWidth = 384;

        Converter converter = new Converter();
        Bitmap bitmap = converter.textAsBitmap(col1, column, 0, Color.BLACK, Typeface.createFromAsset(getAssets(), "font/phaisarn.ttf"));

        new SaveImage().storeImage(bitmap, "FontText");
        if (bitmap == null) return;

        byte[] imgBt = PrintPicture.POS_PrintBMP(bitmap, printWidth, 0);
        wfComm.sndByte(Command.ESC_Init);
        wfComm.sndByte(imgBt);
        wfComm.sndByte(PrinterCommand.POS_Set_PrtInit());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only before API 5. Later versions route the back key to
        // onBackPressed themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reached from the close button, after printing, and when no layout arrived. The socket is
     * closed only when it is connected; then CashProcess starts and this activity finishes.
     */
    @Override
    public void onBackPressed() {
        //WIFI PRINTER
        if (PrinterIsReady) wfComm.close();
        startActivity(new Intent(PrintFillCash_ET.this, CashProcess.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the status reader, which exits at its next sleep.
        if (revThred != null) revThred.interrupt();
    }

}
