/*
 * Edits one printer record received through intent extras and writes it back to the server.
 * onCreate first binds the views and fills them from the extras and from server lookup lists
 * (doInitial), then attaches the handlers for revert, save and serial-number lookup. The
 * serial-number dialog asks a separate host for the hardware details of a serial, copies them onto
 * the screen and reloads both spinners. Save later reads everything back off the screen into the
 * _str fields and posts them. The network calls are made directly from onCreate and the click
 * handlers, their results are used at once, and every exit goes through onBackPressed, which
 * reopens the printer list.
 */
package biz.syriro.foodcourtcc;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in three groups: r-prefixed values as received from the intent (and, for paper size,
 * as returned by a serial lookup), _str-prefixed values sent on save, and the bound views between
 * them.
 */
public class PrinterEdit extends AppCompatActivity {

    /**
     * Connection settings read from shared preferences in doInitial; DefaultDatabaseName is sent
     * as sDBF with every lookup and with the save.
     */
    public String DefaultDatabaseName,DefaultServerName,DefaultGroupName,
            DefaultImageBuffering;

    private String DefaultCache,DefaultUserName;

    /**
     * The r-prefixed fields hold the intent extras; rPrinterType and rPaperSize are matched
     * against the lookup lists to choose the initial spinner rows, and rPaperSize is replaced by a
     * successful serial lookup.
     */
    private String DefaultDeviceID,DefaultServerType,
            rStatus,rPrinterType,rPaperSize,rIP,rSerialNo,
            rMacAddress,rBrand,rModel,rDescription,
            rPrinterID,rPrinterName,rShareName;

    private Spinner spnPrinterType,spnPaperSize;
    /**
     * Rows parsed from the lookup responses, each a map of refer code and description; a spinner
     * position indexes straight into these lists, so each list and its adapter must be built in
     * the same loop and order.
     */
    private ArrayList<HashMap<String,String>> arrPrinterType;
    private ArrayList<HashMap<String,String>> arrPaperSize;
    /**
     * Index of the row whose code equals the received value; it keeps its value between reloads
     * and starts at 0, so with no match the earlier choice or the first row is preselected.
     */
    private int potPrinterType,potPaperSize;

    private EditText EdtPrinterName,EdtShareName,EdtIP,EdtRemark;
    private TextView TxtSerialNo,TxtBrand,TxtModel,TxtMacAddress,TxtPrinterInfo;
    private ToggleButton TobStatus;
    private ImageButton IbtRevert,IbtSave,IbtFirmWare;

    /**
     * Values posted by doSave; most are filled from the screen by doGetScreenData just before
     * saving, printer type and paper size come from the spinner listeners, and MAC, brand and
     * model are first set by the serial lookup.
     */
    private String _strStatus,_strPrinterType,_strPaperSize,_strIP,
            _strPrinterName,_strShareName,_strMacAddress,_strSerialNo,_strBrand,_strModel,_strRemark;

    /**
     * DefaultBaseUrl is the prefix of every script here except the serial lookup; it is built in
     * doInitial.
     */
    private String DefaultBaseUrl,DefaultBaseVer,DefaultAppRoot,ImageLocation;

    private SharedPreferences spfServerInfo;

    private String rCallFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printer_edit);

        doInitial();
        onRevert();
        onSave();
        onDownloadPrinterProfile();
    }

    private void onDownloadPrinterProfile() {
        IbtFirmWare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSerialNo();
            }
        });
    }

    /**
     * Shows a non-cancelable dialog for a serial number; only its revert button, or its save
     * button after a successful lookup, closes it.
     */
    protected void doSerialNo() {

        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.get_serial_no);
        mDialog.setCancelable(false);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER_HORIZONTAL;
        // Clearing FLAG_DIM_BEHIND leaves the edit screen undimmed behind the dialog.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        mDialog.show();

        final EditText dsnSerialNo = (EditText) mDialog.findViewById(R.id.dsnEdtSerialNo);
        ImageButton dsnIbtSave = (ImageButton) mDialog.findViewById(R.id.dsnIbtSave);

        dsnIbtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strSerialNo = dsnSerialNo.getText().toString();
                System.out.println("strSerialNo=" + strSerialNo);

                // An empty entry is ignored without a message and the dialog stays open; only a
                // failed lookup shows a toast.
                Boolean IsError = false;
                if(strSerialNo.isEmpty()) {
                    IsError = true;
                }

                if(!IsError) {
                    if(!doValidateSerialNo(strSerialNo)) {
                        IsError = true;
                        Toast.makeText(PrinterEdit.this, "Invalid Serial no." , Toast.LENGTH_SHORT).show();
                    }
                }

                if(!IsError) {
                    // The lookup stored MAC, brand and model in the _str fields; copying them into
                    // these views is what keeps them, because doGetScreenData reads them back from
                    // the views on save.
                    TxtSerialNo.setText(strSerialNo);
                    TxtMacAddress.setText(_strMacAddress);
                    TxtBrand.setText(_strBrand);
                    TxtModel.setText(_strModel);
                    mDialog.cancel();
                }
            }
        });

        ImageButton dsnIbtRevert = (ImageButton) mDialog.findViewById(R.id.dsnIbtRevert);
        dsnIbtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });
    }

    /**
     * Posts the serial as sSerialNo to GetSerialNo.php on the host named by the
     * default_base_security resource, not DefaultBaseUrl, and returns whether the reply's Found
     * field is anything other than "N".
     */
    protected boolean doValidateSerialNo(String pSerialNo) {
        String result = "";

        String url = "http://" + getText(R.string.default_base_security) + "/"
                +  getText(R.string.default_base_directory) + "/Scripts/GetSerialNo.php";
        System.out.println("url=" + url);

        //http post
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("sSerialNo", pSerialNo));

        result = Utils.getHttpPost(url,nameValuePairs);

        // Reset before parsing so that a failed or partial reply leaves blanks and paper size "58"
        // rather than values from an earlier lookup.
        _strMacAddress = "";
        _strBrand = "";
        _strModel = "";
        rPaperSize = "58";

        String lsFound = "N";

        // Keys are read in order, so a JSONException stops at the first missing one. If the reply
        // is not JSON or lacks Found, lsFound stays "N" and the serial is rejected; a reply with
        // Found but without PaperSize is accepted with "58".
        JSONObject jArray;
        try {
            jArray = new JSONObject(result);
            lsFound = jArray.getString("Found");
            _strMacAddress = jArray.getString("MacAddress");
            _strBrand = jArray.getString("Brand");
            _strModel = jArray.getString("Model");
            rPaperSize = jArray.getString("PaperSize");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if("N".equals(lsFound)) {
            return false;
        }
        else {
            // Reloading both lists reselects their rows: paper size now follows the value returned
            // by the lookup, while printer type still follows rPrinterType.
            doGetPrinterType();
            doGetPaperSize();
            return true;
        }
    }

    /**
     * Posts every _str field plus the database name and rPrinterID to SavePrinter.php and returns
     * the raw response text; doGetScreenData must run first so the posted values match the screen.
     */
    private String doSave() {

        String urlSavePrinter = DefaultBaseUrl + "/Scripts/SavePrinter.php";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sPrinterID", rPrinterID));
        nameValuePairs.add(new BasicNameValuePair("sStatus", _strStatus));
        nameValuePairs.add(new BasicNameValuePair("sPrinterType", _strPrinterType));
        nameValuePairs.add(new BasicNameValuePair("sPaperSize", _strPaperSize));
        nameValuePairs.add(new BasicNameValuePair("sPrinterName", _strPrinterName));
        nameValuePairs.add(new BasicNameValuePair("sShareName", _strShareName));
        nameValuePairs.add(new BasicNameValuePair("sIP", _strIP));
        nameValuePairs.add(new BasicNameValuePair("sMacAddress", _strMacAddress));
        nameValuePairs.add(new BasicNameValuePair("sSerialNo", _strSerialNo));
        nameValuePairs.add(new BasicNameValuePair("sBrand", _strBrand));
        nameValuePairs.add(new BasicNameValuePair("sModel", _strModel));
        nameValuePairs.add(new BasicNameValuePair("sRemark", _strRemark));

        String resultServer  = Utils.getHttpPost(urlSavePrinter,nameValuePairs);
        System.out.println("resultServer=" + resultServer);

        return resultServer;
    }

    /**
     * Copies the screen into the _str fields; the toggle maps to "A" when checked and "I"
     * otherwise. Printer type and paper size are not read here because the spinner listeners
     * already set them.
     */
    private void doGetScreenData() {
        _strStatus = "I";
        if(TobStatus.isChecked()) {
            _strStatus = "A";
        }

        _strPrinterName = EdtPrinterName.getText().toString();
        _strShareName = EdtShareName.getText().toString();
        _strIP = EdtIP.getText().toString();
        _strMacAddress = TxtMacAddress.getText().toString();
        _strSerialNo = TxtSerialNo.getText().toString();
        _strBrand = TxtBrand.getText().toString();
        _strModel = TxtModel.getText().toString();
        _strRemark = EdtRemark.getText().toString();
        _strSerialNo = TxtSerialNo.getText().toString();
    }

    private void onSave() {

        IbtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetScreenData();
                String result = "";

                // Types "3", "4" and "5" require a serial number; with an empty one nothing is
                // posted and a toast is shown. Other types save without that check.
                if (_strPrinterType.equals("3") || _strPrinterType.equals("4") || _strPrinterType.equals("5")) {
                    //validation
                    boolean IsError = false;
                    if (_strSerialNo.isEmpty()) {
                        IsError = true;
                        Toast.makeText(PrinterEdit.this, "Invalid Serial no." , Toast.LENGTH_SHORT).show();
                    }

                    if (!IsError) {
                        result = doSave();
                        // matches requires the whole response to fit the pattern: "-1" or an empty
                        // reply keeps the screen open with an error toast, "1" shows the saved
                        // toast and leaves, and any other reply leaves without a message.
                        if (result.matches("-1") || result.isEmpty()) {
                            String str = getText(R.string.can_not_save).toString();
                            Toast.makeText(PrinterEdit.this, str, Toast.LENGTH_SHORT).show();
                        }
                        else if (result.matches("1")) {
                            String str = getText(R.string.save).toString();
                            Toast.makeText(PrinterEdit.this, str, Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                        else {
                            onBackPressed();
                        }
                    }
                }
                else {
                    result = doSave();
                    if (result.matches("-1") || result.isEmpty()) {
                        String str = getText(R.string.can_not_save).toString();
                        Toast.makeText(PrinterEdit.this, str, Toast.LENGTH_SHORT).show();
                    }
                    else if (result.matches("1")) {
                        String str = getText(R.string.save).toString();
                        Toast.makeText(PrinterEdit.this, str, Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                    else {
                        onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Revert discards edits by leaving through onBackPressed; nothing is posted.
     */
    private void onRevert() {

        IbtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Take care of calling this method on earlier versions of
        // the platform where it doesn't exist.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        // go back to the printer list and finish current activity
        startActivity(new Intent(PrinterEdit.this, Printer.class));

        //add transition animation
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        finish();
    }

    /**
     * Must run before the listeners are attached and before any lookup, because it binds every
     * view and builds DefaultBaseUrl from the preferences.
     */
    private void doInitial() {

        Utils.setStrictMode();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // From Honeycomb on, a touch outside the window does not finish the activity; on older
        // versions outside touches are instead no longer watched.
        final int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        } else  {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        DefaultAppRoot = getText(R.string.root ).toString();

        // The preference file names must match the ones used when the values were saved; missing
        // keys fall back to server type "C", cache "0" and empty strings.
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
// Retrieving the value using its keys the file name
// must be same in both saving and retrieving the data
        DefaultServerType = spfServerInfo.getString("prfServerType","C");
        DefaultServerName = spfServerInfo.getString("prfServerName","");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName","");
        DefaultGroupName = spfServerInfo.getString("prfGroupName","");
        DefaultCache = spfServerInfo.getString("prfCache","0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID","");

        SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName","");

        DefaultAppRoot = getText(R.string.root ).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();

        DefaultBaseUrl = "http://" + DefaultServerName + "/"
                + DefaultAppRoot + "/" + DefaultBaseVer;
        ImageLocation = "http://" + DefaultServerName + "/"
                + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Product/";

        // Missing text extras only leave fields empty, but sStatus is dereferenced below, and
        // sPrinterType and sPaperSize are used as match subjects whenever the lookup lists have
        // rows.
        Intent mIntent = getIntent();
        rStatus = mIntent.getStringExtra("sStatus");
        rPrinterID = mIntent.getStringExtra("sPrinterID");
        rPrinterType = mIntent.getStringExtra("sPrinterType");
        rPaperSize = mIntent.getStringExtra("sPaperSize");
        rPrinterName = mIntent.getStringExtra("sPrinterName");
        rShareName = mIntent.getStringExtra("sShareName");
        rIP = mIntent.getStringExtra("sIP");
        rSerialNo = mIntent.getStringExtra("sSerialNo");
        rMacAddress = mIntent.getStringExtra("sMacAddress");
        rBrand = mIntent.getStringExtra("sBrand");
        rModel = mIntent.getStringExtra("sModel");
        rDescription = mIntent.getStringExtra("sDescription");

        //bind the resources to the objects
        EdtPrinterName = (EditText) findViewById(R.id.prteEdtPrinterName);
        EdtPrinterName.setText(rPrinterName);

        EdtShareName = (EditText) findViewById(R.id.prteEdtShareName);
        EdtShareName.setText(rShareName);

        EdtIP = (EditText) findViewById(R.id.prteEdtIP);
        EdtIP.setText(rIP);

        EdtRemark = (EditText) findViewById(R.id.prteEdtRemark);
        EdtRemark.setText(rDescription);

        TxtSerialNo = (TextView) findViewById(R.id.prteTxtSerialNo);
        TxtSerialNo.setText(rSerialNo);

        TxtBrand = (TextView) findViewById(R.id.prteTxtBrand);
        TxtBrand.setText(rBrand);

        TxtModel = (TextView) findViewById(R.id.prteTxtModel);
        TxtModel.setText(rModel);

        TxtMacAddress = (TextView) findViewById(R.id.prteTxtMacAddress);
        TxtMacAddress.setText(rMacAddress);

        TextView lblMode = (TextView) findViewById(R.id.prteLblMode);
        lblMode.setText(getText(R.string.edit).toString() + "/"
                + getText(R.string.printer).toString());

        TextView printerID = (TextView) findViewById(R.id.prteTxtPrinterID);
        printerID.setText(rPrinterID);

        IbtRevert = (ImageButton) findViewById(R.id.prteIbtRevert);
        IbtSave = (ImageButton) findViewById(R.id.prteIbtSave);
        IbtFirmWare = (ImageButton) findViewById(R.id.prteIbtFirmWare);

        spnPrinterType = (Spinner) findViewById(R.id.prteSpnDeviceType);
        spnPaperSize = (Spinner) findViewById(R.id.prteSpnPaperSize);

        TobStatus = (ToggleButton) findViewById(R.id.prteTobStatus);

        // The toggle starts checked only for status "A", the same value doGetScreenData produces
        // from a checked toggle.
        if(rStatus.matches("A")) {
            TobStatus.setChecked(true);
        } else {
            TobStatus.setChecked(false);
        }

        doGetPrinterType();
        doGetPaperSize();
    }

    /**
     * Fetches paper sizes from GetPaperSize.php for the database, fills the spinner with their
     * descriptions and preselects the row whose code equals rPaperSize.
     */
    private void doGetPaperSize() {

        List<String> categories1 = new ArrayList<String>();

        String url = DefaultBaseUrl + "/Scripts/GetPaperSize.php";

        String resultServer = "";
        List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
        nameValuePairs1.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

        // Until the list selects one, the printer keeps its paper size.
        _strPaperSize = rPaperSize;
        JSONArray jArray1;
        try {
            // If the reply cannot be parsed, the adapter still gets the rows read so far (none if
            // the reply was not an array) and Utils.doNetworkBroken is called.
            resultServer = Utils.getJSONUrl(url, nameValuePairs1);
            jArray1 = new JSONArray(resultServer);
            arrPaperSize = new ArrayList<>();

            int ln = jArray1.length();
            for (int i = 0; i < ln; i++) {
                JSONObject jitemArray = jArray1.getJSONObject(i);

                HashMap<String, String> mapPaperSize = new HashMap();
                mapPaperSize.put("pzReferCode", jitemArray.getString("ReferCode"));
                mapPaperSize.put("pzReferDesc", jitemArray.getString("ReferDesc"));
                arrPaperSize.add(mapPaperSize);

                categories1.add(arrPaperSize.get(i).get("pzReferDesc").toString());

                // matches compares the whole string with the code read as a pattern, so code "2"
                // selects only for rPaperSize "2"; if several rows match, the last one wins.
                if (rPaperSize.matches(arrPaperSize.get(i).get("pzReferCode").toString())) {
                    potPaperSize = i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.doNetworkBroken(PrinterEdit.this);
        }

        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories1);

        // Drop down layout style - list view with radio button
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spnPaperSize.setAdapter(dataAdapter1);

        // potPaperSize indexes the same order as categories1 and arrPaperSize.
        spnPaperSize.setSelection(potPaperSize);

        spnPaperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // The position indexes arrPaperSize, which was filled in the same order as the
                // adapter's list.
                _strPaperSize = arrPaperSize.get(position).get("pzReferCode").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Same flow as doGetPaperSize, for printer types from GetPrinterType.php, preselecting the row
     * whose code equals rPrinterType; the chosen code later decides whether a serial number is
     * required.
     */
    private void doGetPrinterType() {

        List<String> categories = new ArrayList<String>();

        String url = DefaultBaseUrl + "/Scripts/GetPrinterType.php";

        String resultServer = "";
        List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
        nameValuePairs1.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

        // Until the list selects one, the printer keeps its type.
        _strPrinterType = rPrinterType;
        JSONArray jArray1;
        try {
            // A reply that is not a JSON array leaves an empty spinner, and _strPrinterType then
            // stays at rPrinterType.
            resultServer = Utils.getJSONUrl(url, nameValuePairs1);
            jArray1 = new JSONArray(resultServer);
            arrPrinterType = new ArrayList<>();

            int ln = jArray1.length();
            for (int i = 0; i < ln; i++) {
                JSONObject jitemArray = jArray1.getJSONObject(i);

                HashMap<String, String> mapPrinterType = new HashMap();
                mapPrinterType.put("ptReferCode", jitemArray.getString("ReferCode"));
                mapPrinterType.put("ptReferDesc", jitemArray.getString("ReferDesc"));
                arrPrinterType.add(mapPrinterType);

                categories.add(arrPrinterType.get(i).get("ptReferDesc").toString());

                System.out.println("rPrinterType=" + rPrinterType);
                System.out.println("arrPrinterType=" + arrPrinterType.get(i).get("ptReferCode").toString());

                if (rPrinterType.matches(arrPrinterType.get(i).get("ptReferCode").toString())) {
                    potPrinterType = i;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.doNetworkBroken(PrinterEdit.this);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spnPrinterType.setAdapter(dataAdapter);

        spnPrinterType.setSelection(potPrinterType);

        spnPrinterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // The code stored here is what onSave compares with "3", "4" and "5".
                _strPrinterType = arrPrinterType.get(position).get("ptReferCode").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
}
