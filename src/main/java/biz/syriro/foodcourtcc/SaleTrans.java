/*
 * Shows the detail of one sales bill in a dialog-style window. doInitial reads the server settings
 * from shared preferences and the trader, bill number, date and time from the launching intent,
 * then builds the base URL. doGetTrader fetches the trader name from that URL, which must happen
 * before the title is set. doShowData then fetches the bill lines and sums them into the total.
 * ImageAdapter renders the rows from the same list of maps, keyed bdItemNo, bdProductName, bdQty
 * and bdAmount. The close icon is bound only after doInitial has found it, which is why onRevert
 * runs second in onCreate.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class SaleTrans extends Activity {
    /**
     * Holds one map per bill line, filled by doShowData and handed to ImageAdapter, which reads
     * the rows by the same keys.
     */
    private ArrayList<HashMap<String, String>> MyArrList;

    private String spfStartDate;
    private String spfEndDate;
    private String _strCurrentDate;
    /**
     * Set by doGetTrader to the TraderName of the last row returned. It stays null when no rows
     * arrive or parsing fails, and the title then reads as the trader ID followed by "null".
     */
    private String _strTraderName;

    private TextView txtTitle;
    private TextView txtDocNo;
    private TextView txtDateTime;
    private TextView txtTotalAmount;

    private ListView lstView;
    private ImageView ibtClose;
    private ImageButton ibtRevert;

    private SharedPreferences spfUserInfo;
    private SharedPreferences spfServerInfo;
    private SharedPreferences spfLDA;

    private String DefaultAppRoot;
    private String DefaultBaseUrl;
    private String DefaultBaseVer;

    private String DefaultServerType;
    public String DefaultServerName;
    public String DefaultDatabaseName;
    public String DefaultGroupName;
    public String DefaultImageBuffering;
    private String DefaultCache;
    private String DefaultDeviceID;
    private String DefaultUserName;

    private ArrayList<HashMap<String, String>> arrCardList;
    private int intMaxItem;

    /**
     * These come from the intent extras sTraderID, sDocNo, sDate and sTime, and are null when an
     * extra is absent. rTraderID and rDocNo are also sent as request parameters.
     */
    private String rTraderID;
    private String rDocNo;
    private String rDate;
    private String rTime;

    /**
     * Two decimals with grouping: 1234567.5 formats as "1,234,567.50" and 0 as "0.00".
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0.00");
    /**
     * Whole numbers with grouping, used for row serial numbers: 1234 formats as "1,234".
     */
    DecimalFormat df_9_999 = new DecimalFormat("#,##0");
    /**
     * The integer part is optional in this pattern, so 0.5 formats as ".50" with no leading zero.
     */
    DecimalFormat dfAmount = new DecimalFormat("###,###.00");
    private EditText EdtDeviceID;
    /**
     * Total of the bill lines, summed once in doShowData and shown in txtTotalAmount.
     */
    private Float fltTotalBalance = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_trans);

        // doInitial has to come first because it assigns ibtClose in its last step. onRevert
        // dereferences ibtClose.
        doInitial();

        onRevert();
    }

    private void doInitial() {
        // Keeps the soft keyboard hidden when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // On API 11 and above, a touch outside the window does not close the activity and the dim
        // amount is set to half. On older levels the watch-outside-touch flag is cleared instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
            getWindow().setDimAmount(0.5f);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        // The server name feeds the base URL, and the database name is sent as sDBF with every
        // request in this class.
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", "");

        Intent goSelect = getIntent();
        rTraderID = goSelect.getStringExtra("sTraderID");
        rDocNo = goSelect.getStringExtra("sDocNo");
        rDate = goSelect.getStringExtra("sDate");
        rTime = goSelect.getStringExtra("sTime");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        // This call has to run before the title is set, because it fills _strTraderName.
        doGetTrader();

        txtTitle = (TextView) findViewById(R.id.sltTxtTraderName);
        txtDocNo = (TextView) findViewById(R.id.sltTxtDocNo);
        txtDateTime = (TextView) findViewById(R.id.sltTxtDateTime);
        txtTotalAmount = (TextView) findViewById(R.id.sltTxtTotalAmount);

        lstView = (ListView) findViewById(R.id.sltListView);

        // Shows the ID and the name separated by a space, for example "T01 Noodle Bar".
        txtTitle.setText(rTraderID + " " + _strTraderName);
        txtDocNo.setText(rDocNo);
        txtDateTime.setText(rDate + " " + rTime);

        // Must run after lstView and txtTotalAmount are bound, since it writes to both.
        doShowData();

        ibtClose = (ImageView) findViewById(R.id.sltImgClose);
    }

    /**
     * Fetches the lines of bill rDocNo for trader rTraderID, builds MyArrList, adds up quantity
     * times amount over all lines, and writes the total and the list adapter.
     */
    private void doShowData() {
        String url_get_trader = DefaultBaseUrl + "/Scripts/GetBillDetail.php";

        List<NameValuePair> params_get_trader = new ArrayList<NameValuePair>();
        params_get_trader.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params_get_trader.add(new BasicNameValuePair("sTrader", rTraderID));
        params_get_trader.add(new BasicNameValuePair("sBillNo", rDocNo));

        try {
            // The response text is parsed as a JSON array. Malformed text or a top-level object
            // throws JSONException, which is caught below.
            String jsonStr = Utils.getJSONUrl(url_get_trader, params_get_trader);

            JSONArray jsonObj = new JSONArray(jsonStr);

            // A new list is built on each call, so the adapter never sees rows from an earlier
            // fetch.
            MyArrList = new ArrayList<>();

            for (int i = 0; i < jsonObj.length(); i++) {
                JSONObject c = jsonObj.getJSONObject(i);

                // getString throws JSONException if any of the four keys is missing. The loop then
                // stops, and the total and adapter steps after it are skipped.
                String tdItemNo = c.getString("ItemNo");
                String tdProductName = c.getString("ProductName");
                String tdQty = c.getString("Qty");
                String tdAmount = c.getString("Amount");

                HashMap<String, String> map = new HashMap<>();

                map.put("bdItemNo", tdItemNo);
                map.put("bdProductName", tdProductName);
                map.put("bdQty", tdQty);
                map.put("bdAmount", tdAmount);

                MyArrList.add(map);
                // Values are read back from the map just stored. Float.valueOf throws
                // NumberFormatException on non-numeric text, and the catch below handles only
                // JSONException.
                String fQty = MyArrList.get(i).get("bdQty").toString();
                String fAmount = MyArrList.get(i).get("bdAmount").toString();
                // The line value is Qty times Amount. For example, "2" and "35.50" give 71.0.
                Float fltAmount = Float.valueOf(fQty) * Float.valueOf(fAmount);
                String strAmount = dfAmount.format(fltAmount);
                // The sum starts from the field's initial 0.0f and is not reset in this method.
                fltTotalBalance = fltTotalBalance + fltAmount;
            }
            // For example, lines of 71.0 and 1200.0 total 1271.0, which is shown as "1,271.00".
            txtTotalAmount.setText(df_9_999_999.format(fltTotalBalance));
            ImageAdapter adapter = new ImageAdapter(this, MyArrList);
            lstView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the trader rows for rTraderID. All columns are parsed into maps, but only the trader
     * name is kept in a field.
     */
    private void doGetTrader() {
        String url_get_trader = DefaultBaseUrl + "/Scripts/GetTrader.php";

        List<NameValuePair> params_get_trader = new ArrayList<NameValuePair>();
        params_get_trader.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params_get_trader.add(new BasicNameValuePair("sTraderID", rTraderID));

        try {
            String jsonStr = Utils.getJSONUrl(url_get_trader, params_get_trader);

            JSONArray jsonObj = new JSONArray(jsonStr);

            // This local list shadows the field of the same name, so the bill lines in the field
            // are not touched.
            List<HashMap<String, String>> MyArrList = new ArrayList<>();

            for (int i = 0; i < jsonObj.length(); i++) {
                JSONObject c = jsonObj.getJSONObject(i);

                // All nine keys must be present, or getString throws. The loop then stops, and the
                // name keeps the value from earlier rows, or null.
                String tdTraderID = c.getString("TraderID");
                String tdTraderName = c.getString("TraderName");
                String tdAddress1 = c.getString("Address1");
                String tdAddress2 = c.getString("Address2");
                String tdPhone = c.getString("Phone");
                String tdContactPerson = c.getString("ContactPerson");
                String tdRemark = c.getString("Remark");
                String tdGP = c.getString("GP");
                String tdDocNo = c.getString("DocNo");

                HashMap<String, String> map = new HashMap<>();

                map.put("tdTraderID", tdTraderID);
                map.put("tdTraderName", tdTraderName);
                map.put("tdAddress1", tdAddress1);
                map.put("tdAddress2", tdAddress2);
                map.put("tdPhone", tdPhone);
                map.put("tdContactPerson", tdContactPerson);
                map.put("tdRemark", tdRemark);
                map.put("tdGP", tdGP);
                map.put("tdDocNo", tdDocNo);

                MyArrList.add(map);

                // The field is overwritten on each row, so with several rows the last name wins.
                _strTraderName = MyArrList.get(i).get("tdTraderName").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Row views for the bill lines.
     */
    public class ImageAdapter extends BaseAdapter {

        /**
         * The constructor replaces this empty list with the one passed in. The adapter then holds
         * the same list object as the activity, not a copy.
         */
        private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<>();
        private Context context;

        public ImageAdapter(Context c, ArrayList<HashMap<String, String>> arr) {
            context = c;
            MyArrList = arr;
        }

        @Override
        public int getCount() {
            return MyArrList.size();
        }

        @Override
        public Object getItem(int position) {
            // This returns the boxed position rather than the row map, and getItemId returns the
            // same number.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one bill row from the map at position: serial number, product name, quantity,
         * unit price and line total.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = null;
            // A recycled row is reused as is. A new row is inflated without a parent.
            if (convertView == null) {
                row = inflater.inflate(R.layout.pos_sale_row, null);
            } else {
                row = convertView;
            }

            // Serials are 1-based: position 0 shows "1", and position 1233 shows "1,234".
            int intItem = position + 1;
            String strItem = df_9_999.format(intItem);

            TextView txtSrlNo = (TextView) row.findViewById(R.id.psrTxtItem);
            txtSrlNo.setText(strItem);

            txtSrlNo = (TextView) row.findViewById(R.id.psrTxtProductName);
            txtSrlNo.setText(MyArrList.get(position).get("bdProductName").toString());

            txtSrlNo = (TextView) row.findViewById(R.id.psrTxtQty);
            // The quantity is shown as the raw text received, not formatted.
            txtSrlNo.setText(MyArrList.get(position).get("bdQty").toString());

            TextView txtSrlNo2 = (TextView) row.findViewById(R.id.psrTxtUnitPrice);
            TextView txtSrlNo3 = (TextView) row.findViewById(R.id.psrTxtAmount);

            // bdAmount is treated as the unit price, and the line total is quantity times unit
            // price. For example, "3" and "12.5" show "12.50" and "37.50".
            Float fQty = Float.valueOf(MyArrList.get(position).get("bdQty").toString());
            Float fAmount = Float.valueOf(MyArrList.get(position).get("bdAmount").toString());
            Float fTotal = fQty * fAmount;

            String row_qty   = df_9_999_999.format(fQty);
            String row_price = df_9_999_999.format(fAmount);
            String row_total = df_9_999_999.format(fTotal);

            txtSrlNo2.setText(row_price);
            txtSrlNo3.setText(row_total);

            return row;
        }
    }

    /**
     * Binds the close icon to finish this activity, which returns to whatever activity lies
     * beneath it in the task.
     */
    private void onRevert() {
        ibtClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Build.VERSION.SDK is the API level as a string. Only below ECLAIR does the first back
        // press call onRevert. Every key event still reaches super, so the default back handling
        // always runs.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
                && keyCode == android.view.KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onRevert();
        }
        return super.onKeyDown(keyCode, event);
    }
}
