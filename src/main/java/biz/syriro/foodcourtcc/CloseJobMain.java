/*
 * Lists close-round records for a date range, fetched from a server script, with per-row amounts
 * and footer totals, and opens a detail screen when a row is tapped. onCreate runs doInitial
 * first, which reads server and user preferences, builds the base URL, restores the saved date
 * range (falling back to the current date), binds the views and looks up the report printer;
 * listeners are then attached and doShowData loads the list. The date range is shared through the
 * spfStartDate and spfEndDate fields and the FoodCourtCloseJobMain preferences: a search saves it
 * and leaving the screen clears it. Each server call is used as soon as it returns, so a refresh
 * waits for the server's answer.
 */
package biz.syriro.foodcourtcc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloseJobMain extends AppCompatActivity {
    private GridView grid;
    private LazyActiveCard adapter;
    private TextView txtTitle;
    private ListView lstView;
    private ImageButton ibtSearch, ibtRevert, ibtPrint, ibtAdd;
    private EditText edtStartDate, edtEndDate;
    private String[] mExpireDate, mCashID, mBalance, mRefundable;
    /**
     * Groups thousands and always shows two decimals, e.g. 1234.5 becomes "1,234.50"; all money
     * values on screen and in rows use it.
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0.00");
    /**
     * Whole-number format for the row counter, e.g. 1000 becomes "1,000".
     */
    DecimalFormat df_9_999 = new DecimalFormat("#,##0");
    /**
     * MyArrList holds one map per record from the last doShowData, keyed mDate, mTime,
     * mCloseRoundNo, mRefillAmount, mProAmount, mRefundAmount, mDeviceID and mUserID; tap handling
     * indexes it by list position, so it must be the same list the current adapter was given.
     */
    private ArrayList<HashMap<String, String>> MyArrList, arrCardList;

    private SharedPreferences spfServerInfo, spfLDA;
    /**
     * Filled once in doInitial; DefaultBaseUrl is built from the server name there, so every
     * server call must come after doInitial.
     */
    private String DefaultServerType, DefaultServerName, DefaultDatabaseName, DefaultCache, DefaultGroupName, DefaultDeviceID
            , DefaultBaseUrl, DefaultAppRoot, DefaultBaseVer, DefaultImageBuffering, DefaultUserName;

    // Printer //
    private String strPrinterStatus, rPrinterID;

    // Start Date // End Date
    private String spfStartDate, spfEndDate, _strCurrentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.close_job_main);
        // Must run first: it binds the buttons, list and date fields and sets the URL and dates
        // that the following calls read, so the listener setup would find null views otherwise.
        doInitial();
        onRevert();
        // The first load uses the restored range, or today's date for both ends when none was
        // saved.
        doShowData();
        onSearch();
        onSelectItem();
    }

    private void onSelectItem() {
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position maps straight into MyArrList because the adapter shows records in list
                // order; these three values identify the close round for the detail screen.
                final String rDeviceID = MyArrList.get(position).get("mDeviceID").toString();
                final String rCloseRoundNo = MyArrList.get(position).get("mCloseRoundNo").toString();
                final String rUsrOpr = MyArrList.get(position).get("mUserID").toString();
                // BEHIND makes this activity take the orientation of the activity below it in the
                // stack.
                CloseJobMain.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

                // Show Progress Bar
                final ProgressDialog ringProgressDialog = ProgressDialog.show(CloseJobMain.this, "", getText(R.string.loading_wait));
                // The detail activity is started from a separate thread, and the dialog is
                // dismissed right after start() returns rather than when the thread ends, so it is
                // shown only briefly.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The extras sDeviceID, sCloseRoundNo and sUsrOpr carry the tapped
                            // record's identity to CloseJobDetail.
                            Intent intent = new Intent(CloseJobMain.this, CloseJobDetail.class);
                            intent.putExtra("sDeviceID", rDeviceID);
                            intent.putExtra("sCloseRoundNo", rCloseRoundNo);
                            intent.putExtra("sUsrOpr", rUsrOpr);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        } catch (Exception ex) {
                            Log.e("tag", ex.getMessage());
                        }
                    }
                };
                thread.start();
                ringProgressDialog.dismiss();
            }
        });
    }

    private void onSearch() {
        ibtSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strStartDate = edtStartDate.getText().toString();
                String strEndDate   = edtEndDate.getText().toString();

                // Stored in the fields because doShowData reads the fields, not the edit texts,
                // and committed to preferences so reopening the screen restores this range until
                // back clears it.
                spfStartDate = strStartDate;
                spfEndDate   = strEndDate;
                SharedPreferences.Editor spfEditor = spfLDA.edit();
                spfEditor.putString("spfStartDate", spfStartDate);
                spfEditor.putString("spfEndDate", spfEndDate);
                spfEditor.commit();

                // Hides the keyboard for both date fields before the list reloads.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(edtStartDate.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(edtEndDate.getWindowToken(), 0);

                doShowData();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu10130, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the print-setting item is handled; it passes this screen's name and the printer ID
        // found by doGetDefaultPrinter, which may be empty.
        if (id == R.id.action_print_setting) {
            Intent intent = new Intent(this, PrinterSelect.class);
            intent.putExtra("sCallFrom", "CloseJobMain");
            intent.putExtra("sPrinterID", rPrinterID);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void doShowData() {
        Utils.getCurrentDate();

        // The dates are sent exactly as typed; nothing here checks their format or order.
        String url = DefaultBaseUrl + "/Scripts/GetCloseJobMaster.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sStartDate", spfStartDate));
        params.add(new BasicNameValuePair("sEndDate", spfEndDate));

        // Totals are summed per record as the list is built, e.g. records (refill 100, refund 30)
        // and (refill 50, refund 0) give refill 150.00, refund 30.00 and total 120.00. The total
        // is refill minus refund, not a sum of the server's ProAmount field.
        float mRefilAmount = 0, mProAmount = 0, mRefundAmount = 0;
        // A fresh list on every call; the adapter set below takes this new list, replacing the
        // previous one.
        MyArrList = new ArrayList<HashMap<String, String>>();
        try {
            String jsonResult = Utils.getJSONUrl(url, params);
            JSONArray jArray = new JSONArray(jsonResult);
            // A reply that is not a JSON array, or a record missing any key, throws JSONException
            // and stops the loop; records parsed before that stay in the list and totals.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("mDate", json_data.getString("Date"));
                map.put("mTime", json_data.getString("Time"));
                map.put("mCloseRoundNo", json_data.getString("CloseRoundNo"));
                map.put("mRefillAmount", json_data.getString("RefillAmount"));
                map.put("mProAmount", json_data.getString("ProAmount"));
                map.put("mRefundAmount", json_data.getString("RefundAmount"));
                map.put("mDeviceID", json_data.getString("DeviceID"));
                map.put("mUserID", json_data.getString("UserID"));

                MyArrList.add(map);

                // Reading back by index i works because the list starts empty and gets exactly one
                // map per pass. A non-numeric amount throws NumberFormatException, which the catch
                // below does not handle.
                float fltRefillAmount = Float.valueOf(String.valueOf(MyArrList.get(i).get("mRefillAmount")));
                float fltRefundAmount = Float.valueOf(String.valueOf(MyArrList.get(i).get("mRefundAmount")));
                mRefilAmount  += fltRefillAmount;
                mRefundAmount += fltRefundAmount;
                mProAmount    += fltRefillAmount - fltRefundAmount;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // After the failure is reported, execution continues, so the list and totals show
            // whatever was parsed, possibly nothing.
            Utils.doNetworkBroken(CloseJobMain.this);
        }

        // A new adapter per refresh, so the list always reflects the current MyArrList.
        lstView.setAdapter(new ImageAdapter(this, MyArrList));

        TextView textView;

        // Footer totals, each formatted with two decimals; they are 0.00 when no records came
        // back.
        textView = (TextView) findViewById(R.id.cjmTxtTotalRefillAmount);
        textView.setText(df_9_999_999.format(mRefilAmount));

        textView = (TextView) findViewById(R.id.cjmTxtTotalRefundAmount);
        textView.setText(df_9_999_999.format(mRefundAmount));

        textView = (TextView) findViewById(R.id.cjmTxtTotalAmount);
        textView.setText(df_9_999_999.format(mProAmount));
    }

    private void doInitial() {
        Utils.setStrictMode();

        // Keeps the keyboard closed when the screen opens even though the date fields can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(getText(R.string.app_name).toString());
        ab.setDisplayUseLogoEnabled(true);
        // The later call to setDisplayShowHomeEnabled wins, so the home icon is hidden while the
        // up indicator shows the logo.
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        ab.setDisplayHomeAsUpEnabled(true);

        // Read Preference
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        // Missing entries fall back to "C" for server type, "0" for cache and empty strings for
        // the rest.
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", "");

        _strCurrentDate = Utils.getCurrentDate();

        spfLDA = getSharedPreferences("FoodCourtCloseJobMain",MODE_PRIVATE);
        // An empty value means no range is saved; onBackPressed writes empty strings, so after
        // leaving the screen the next open starts with the current date in both fields.
        spfStartDate = spfLDA.getString("spfStartDate", "");
        spfEndDate   = spfLDA.getString("spfEndDate", "");
        if(spfStartDate.isEmpty()) {
            spfStartDate = _strCurrentDate;
        }
        if(spfEndDate.isEmpty()) {
            spfEndDate = _strCurrentDate;
        }

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        txtTitle = (TextView) findViewById(R.id.cjmTxtTitle);
        txtTitle.setText(getText(R.string.close_round).toString());
        ibtSearch = (ImageButton) findViewById(R.id.cjmIbtSearch);
        edtStartDate = (EditText) findViewById(R.id.cjmEdtStartDate);
        edtEndDate   = (EditText) findViewById(R.id.cjmEdtEndDate);

        edtStartDate.setText(spfStartDate);
        edtEndDate.setText(spfEndDate);

        ibtRevert = (ImageButton) findViewById(R.id.cjmIbtRevert);

        lstView = (ListView) findViewById(R.id.cjmLstView);

        // Placed last because the printer lookup needs DefaultBaseUrl and DefaultGroupName set
        // above.
        doGetDefaultPrinter();
    }

    /**
     * Row adapter for the close-round list; its own MyArrList holds the reference passed in and
     * shadows the activity's field, while the number formats come from the outer activity.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();

        public ImageAdapter(Context c, ArrayList<HashMap<String, String>> arr) {
            context = c;
            MyArrList = arr;
        }

        public int getCount() {
            return MyArrList.size();
        }

        public Object getItem(int position) {
            // Returns the position itself rather than the record; callers needing data read
            // MyArrList directly.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row;
            // A recycled row is reused as is; every text field is rewritten below, so no stale
            // values from an earlier record remain.
            if (convertView == null) {
                row = inflater.inflate(R.layout.close_job_main_row, null);
            } else {
                row = convertView;
            }

            // One-based numbering, e.g. position 0 shows "1".
            String rItem = df_9_999.format(position + 1);

            TextView textView;

            textView = (TextView) row.findViewById(R.id.cjmrTxtItem);
            textView.setText(rItem);

            String _rDateTime = MyArrList.get(position).get("mDate").toString() + " "
                              + MyArrList.get(position).get("mTime").toString();

            textView = (TextView) row.findViewById(R.id.cjmrTxtDateTime);
            textView.setText(_rDateTime);

            textView = (TextView) row.findViewById(R.id.cjmrTxtCloseRoundNo);
            textView.setText(MyArrList.get(position).get("mCloseRoundNo").toString());

            textView = (TextView) row.findViewById(R.id.cjmrTxtDeviceID);
            textView.setText(MyArrList.get(position).get("mDeviceID").toString());

            textView = (TextView) row.findViewById(R.id.cjmrTxtUserID);
            textView.setText(MyArrList.get(position).get("mUserID").toString());

            textView = (TextView) row.findViewById(R.id.cjmrTxtProAmount);
            // Shown as received from the server's ProAmount field, while the balance further down
            // is recomputed from refill and refund.
            float mProAmount = Float.valueOf(MyArrList.get(position).get("mProAmount").toString());
            textView.setText(df_9_999_999.format(mProAmount));

            textView = (TextView) row.findViewById(R.id.cjmrTxtRefillAmount);
            float mRefillAmount = Float.valueOf(MyArrList.get(position).get("mRefillAmount").toString());
            textView.setText(df_9_999_999.format(mRefillAmount));

            textView = (TextView) row.findViewById(R.id.cjmrTxtRefundAmount);
            float mRefundAmount = Float.valueOf(MyArrList.get(position).get("mRefundAmount").toString());
            textView.setText(df_9_999_999.format(mRefundAmount));

            textView = (TextView) row.findViewById(R.id.cjmrTxtBalanceAmount);
            // Balance is refill minus refund, e.g. 100 and 30 give "70.00".
            textView.setText(df_9_999_999.format(mRefillAmount - mRefundAmount));

            return row;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Take care of calling this method on earlier versions of the platform where it doesn't exist.
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void onRevert() {
        ibtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The revert button behaves exactly like the back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        edtStartDate.getText().toString();
        edtEndDate.getText().toString();
        SharedPreferences.Editor spfEditor = spfLDA.edit();

        // Clear the saved date range on leaving
        spfEditor.putString("spfStartDate", "");
        spfEditor.putString("spfEndDate", "");
        spfEditor.commit();

        // Goes explicitly to ReportMenu rather than relying on the back stack, and finish() then
        // removes this screen.
        Intent i = new Intent(CloseJobMain.this, ReportMenu.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        finish();
    }

    // Printer //
    private void doGetDefaultPrinter() {
        String resultServer;

        String url = DefaultBaseUrl + "/Scripts/GetDefaultPrinter.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sDocType", "REPORT"));

        // Reset before the request so that a failed or incomplete reply leaves both values empty
        // and sends control to doSetNonePrint.
        rPrinterID = "";
        strPrinterStatus = "";

        resultServer = Utils.getHttpPost(url, params);
        // JSON //
        try {
            JSONObject object = new JSONObject(resultServer);
            strPrinterStatus = object.getString("Status");
            rPrinterID = object.getString("PrinterID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("****** rDevice=" + rPrinterID);

        // matches("") is true only for an empty string, which happens when the reply lacked
        // PrinterID or could not be parsed.
        if (rPrinterID.matches("")) {
            doSetNonePrint();
        }
    }

    /**
     * Posts the database, device and document type REPORT to the SetNonePrint script; the reply is
     * only printed, and rPrinterID stays empty.
     */
    private void doSetNonePrint() {
        String resultServer;

        String url = DefaultBaseUrl + "/Scripts/SetNonePrint.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sDocType", "REPORT"));

        resultServer = Utils.getHttpPost(url, params);
        System.out.println("resultServer=" + resultServer);
    }
}
