/*
 * Lets the user pick which scanner to use from a list that the server returns for this database,
 * group and device. doInitial loads the server settings and the saved scanner settings, builds the
 * base URL, and reads the sCallFrom extra that names the activity to return to. doGetSpinerScanner
 * fills the spinner and preselects the saved prfScanWith. The selection listener keeps prfScanWith
 * and pointer in step. Save writes the scanner settings back to FoodCourtScanner and returns.
 * Revert and the system back key return without saving.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerSelect extends Activity {

    private String DefaultAppRoot;
    private String DefaultBaseUrl;
    private String DefaultBaseVer;

    private String DefaultServerType;
    public String DefaultServerName;
    public String DefaultDatabaseName;
    public String DefaultGroupName;
    private String DefaultCache;
    private String DefaultDeviceID;
    public String DefaultUserName;

    private String prfCallFrom;
    private String prfScanCode;
    private String prfScanType;
    private String prfScanWith;

    private String rScanner;

    private String result = null;
    private String line = null;
    private InputStream iStream;

    /**
     * Index of the chosen scanner, valid in both lstSpnScanner and arrScanner. It defaults to 0.
     */
    private int pointer;

    private ImageButton ibtRevert, ibtSave;
    private Spinner spnScanner;
    private ArrayList<String> lstSpnScanner;
    /**
     * Kept parallel to lstSpnScanner, so entry i in one matches entry i in the other. The
     * selection listener indexes this list with the spinner position.
     */
    private ArrayList<HashMap<String, String>> arrScanner;

    private SharedPreferences spfServerInfo;
    private SharedPreferences spfScannerInfo;

    /**
     * Comes from the intent extra sCallFrom and decides where onBackPressed goes. It is read apart
     * from the stored prfCallFrom.
     */
    private String rCallFrom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_list);

        doInitial();

        onRevert();

        onSave();
    }

    /**
     * Binds Save to store the scanner settings and then leave through onBackPressed.
     */
    private void onSave() {
        ibtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = spfScannerInfo.edit();
                // Code and type are written back exactly as doInitial read them. Only prfScanWith
                // can have changed on this screen.
                editor.putString("prfScanCode", prfScanCode);
                editor.putString("prfScanType", prfScanType);
                editor.putString("prfScanWith", prfScanWith);
                // commit writes synchronously, so the calling activity reads the new scanner once
                // it starts.
                editor.commit();

                onBackPressed();
            }
        });
    }

    private void onRevert() {
        ibtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Also handles the system back key. It resolves rCallFrom as a class in this package, for
     * example "MainActivity" becomes "biz.syriro.foodcourtcc.MainActivity". It starts that
     * activity with a slide animation and finishes this one without calling super.
     */
    public void onBackPressed() {
        Intent goMain = null;
        try {
            String vCallForm = "biz.syriro.foodcourtcc." + rCallFrom;
            goMain = new Intent(this, Class.forName(vCallForm));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        startActivity(goMain);
        // The transition applies to the startActivity just made, so it must follow that call.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        ScannerSelect.this.finish();
    }

    private void doInitial() {
        DefaultAppRoot = getText(R.string.root).toString();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", "");

        spfScannerInfo = getSharedPreferences("FoodCourtScanner", MODE_PRIVATE);
        prfCallFrom = spfScannerInfo.getString("prfCallFrom", "");
        prfScanCode = spfScannerInfo.getString("prfScanCode", "");
        prfScanType = spfScannerInfo.getString("prfScanType", "");
        // When nothing has been saved yet, "zXing" is the preselected scanner.
        prfScanWith = spfScannerInfo.getString("prfScanWith", "zXing");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        Intent wScanner = getIntent();
        rCallFrom = wScanner.getStringExtra("sCallFrom");

        ibtSave = (ImageButton) findViewById(R.id.stlButSave);
        ibtRevert = (ImageButton) findViewById(R.id.stlButRevert);

        spnScanner = (Spinner) findViewById(R.id.stlSpnScanner);

        // Needs spnScanner bound first, because it fills and selects the spinner.
        doGetSpinerScanner();
    }

    /**
     * Fetches the scanner names from ReadScanner.php into both parallel lists, finds the saved
     * one, then installs the adapter and the selection.
     */
    private void doGetSpinerScanner() {
        lstSpnScanner = new ArrayList<String>();

        String url_get_scanner = DefaultBaseUrl + "/Scripts/ReadScanner.php";

        List<NameValuePair> params_get_scanner = new ArrayList<NameValuePair>();
        params_get_scanner.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params_get_scanner.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params_get_scanner.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));

        try {
            String jsonStr = Utils.getJSONUrl(url_get_scanner, params_get_scanner);

            JSONArray jsonObj = new JSONArray(jsonStr);

            // Rebuilt on each call, so the positions always match the freshly filled
            // lstSpnScanner.
            arrScanner = new ArrayList<>();

            for (int i = 0; i < jsonObj.length(); i++) {
                JSONObject c = jsonObj.getJSONObject(i);

                // A missing "Scanner" key throws and stops the loop. Rows parsed before it stay in
                // the lists and are still shown.
                String ptScanner   	  = c.getString("Scanner");

                HashMap<String, String> map = new HashMap<>();

                map.put("ptScanner", ptScanner);

                arrScanner.add(map);

                lstSpnScanner.add(arrScanner.get(i).get("ptScanner"));

                // Remember the position of the currently saved scanner
                String strScanner = arrScanner.get(i).get("ptScanner");
                System.out.println("rPrinter,printer=" + prfScanWith + " / i =" + i + " " + strScanner);
                // The name must equal prfScanWith. The last matching row wins. With no match,
                // pointer stays 0 and the first scanner is preselected.
                if (prfScanWith.equals(arrScanner.get(i).get("ptScanner"))) {
                    pointer = i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*--- show data into spinner ---*/
        doSetSpinerScanner();
        /*- Application of the Array to the Spinner -*/
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(ScannerSelect.this, android.R.layout.simple_spinner_item, lstSpnScanner);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnScanner.setAdapter(spinnerArrayAdapter);
        System.out.println(pointer);
        // For example, rows "A" and "zXing" with prfScanWith "zXing" select position 1. Once the
        // spinner reports a selection, the listener sets prfScanWith to that row's name.
        spnScanner.setSelection(pointer);
    }

    /**
     * Attaches an adapter over lstSpnScanner and the listener that tracks what the user picks.
     */
    private void doSetSpinerScanner() {
        // Creating adapter for spinner
        /*- Application of the Array to the Spinner -*/
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(ScannerSelect.this, android.R.layout.simple_spinner_item, lstSpnScanner);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnScanner.setAdapter(spinnerArrayAdapter);
        spnScanner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps pointer and prfScanWith in step with the spinner. The name is looked up in
                // arrScanner, which relies on the two lists being parallel.
                pointer = position;
                prfScanWith = arrScanner.get(position).get("ptScanner");
                System.out.println("rPrinterID=" + prfScanWith);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
