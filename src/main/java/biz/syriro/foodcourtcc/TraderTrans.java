/*
 * Lists card transactions for this device's database over a date range and an optional card ID,
 * fetched as a JSON array from GetTraderTransList.php. onCreate sets things up in a fixed order:
 * doInitial reads server and user settings, restores the saved filter, builds the base URL and
 * binds the views; then the revert button, the first fetch and the search button are wired. The
 * filter is kept in the FoodCourtTraderTrans preferences between visits until back navigation
 * clears it. Each fetch rebuilds MyArrList, which both the row adapter and the item click handler
 * read by list position.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TraderTrans extends AppCompatActivity {
    /**
     * Money format with grouping and two decimals, e.g. 1234567.5 becomes 1,234,567.50; used for
     * the grand total and each row's balance column.
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0.00");
    /**
     * Whole-number format with grouping for the row sequence, e.g. position 1233 is shown as item
     * 1,234.
     */
    DecimalFormat df_9_999 = new DecimalFormat("#,##0");

    public String DefaultDatabaseName, DefaultGroupName, DefaultImageBuffering, DefaultServerName;

    /**
     * One map per transaction, keyed mDate, mTime, mTraderID and so on; replaced on every fetch
     * and indexed by list position in the click handler.
     */
    private ArrayList<HashMap<String, String>> MyArrList;
    private ListView lstView;
    private EditText edtCardID,edtStartDate,edtEndDate;
    private TextView txtTitle;
    private ImageButton ibtRevert, ibtPrint, ibtAdd, ibtSearch, ibtCloseJob;

    private SharedPreferences spfServerInfo, spfPosReport, spfLDA, spfUserInfo;

    // Declaration Variable
    private float fltSumPro;
    private String rCallFrom,  DefaultBaseVer, DefaultAppRoot, DefaultDeviceID,  DefaultBaseUrl, DefaultServerType, DefaultCache;
    /**
     * spfStartDate, spfEndDate and spfCardID are the working copy of the saved filter: loaded in
     * doInitial and overwritten by the search button before being written back.
     */
    private String _strCurrentDate, spfStartDate, spfEndDate, spfCardID, strPrinterStatus, DefaultUserName;
    private String[] mCashID, mRefillAmount, mRefundAmount, mBalance, mExpireDate, mRefundable;
    private String rPrinterID = "", rDevice="";
    private int intMaxItem = 0;
    private float fltSumRefill=0, fltSumRefund=0;
    /**
     * Grand total shown in tdtTxtGrandTotal; reset to zero at the start of each fetch.
     */
    private Float fltTotalBalance = 0F;
    private GridView grid;
    private LazyActiveCard adapter;
    private ArrayList<HashMap<String, String>> arrCardList;
    private EditText EdtDeviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trader_trans);

        // doInitial must run first, because the listeners and doShowData use the views and the
        // base URL it sets.
        doInitial();
        onRevert();
        // The first fetch uses the filter values doInitial has just put into the edit texts.
        doShowData();
        onSearch();
    }

    private void onSearch() {
        ibtSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strStartDate = edtStartDate.getText().toString();
                String strEndDate   = edtEndDate.getText().toString();
                String strCardID    = edtCardID.getText().toString();

                // Copied to the fields and committed to FoodCourtTraderTrans, so reopening this
                // screen before leaving through back restores the same filter.
                spfStartDate = strStartDate;
                spfEndDate = strEndDate;
                spfCardID  =  strCardID;

                //save data
                SharedPreferences.Editor editor = spfLDA.edit();
                editor.putString("spfStartDate", spfStartDate);
                editor.putString("spfEndDate", spfEndDate);
                editor.putString("spfCardID", spfCardID);
                // commit writes synchronously, so the filter is stored before the fetch below
                // starts.
                editor.commit();

                // The keyboard is hidden from both date fields before the fetch, which blocks
                // until the server answers.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(edtStartDate.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(edtEndDate.getWindowToken(), 0);

                // doShowData reads the edit texts directly, not the fields saved above.
                doShowData();
            }
        });
    }


    /**
     * Posts the database name, device ID and the three filter values to GetTraderTransList.php,
     * parses the reply and rebuilds MyArrList, the grand total and the list adapter. Each call
     * also installs a fresh item click listener.
     */
    private void doShowData() {
        Utils.getCurrentDate();
        String url = DefaultBaseUrl+"/Scripts/GetTraderTransList.php";
        // Totals are reset so a repeated search does not carry values over from the previous one.
        fltSumRefill=0;
        fltSumRefund=0;
        fltSumPro=0;
        fltTotalBalance = 0F;

        List params = new ArrayList();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sStartDate", edtStartDate.getText().toString()));
        params.add(new BasicNameValuePair("sEndDate", edtEndDate.getText().toString()));
        params.add(new BasicNameValuePair("sSelectCardID",edtCardID.getText().toString()));

        try {
            // getJSONUrl returns the body as a string, so the request completes on the calling
            // thread, here the UI thread, before parsing starts.
            String json = Utils.getJSONUrl(url, params);
            JSONArray jArray = new JSONArray(json);
            MyArrList = new ArrayList<HashMap<String, String>>();

            intMaxItem = jArray.length();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();

                // getString throws JSONException when a key is missing, which jumps to the catch
                // below and skips the total and adapter update.
                map.put("mDate", json_data.getString("Date"));
                map.put("mTime", json_data.getString("Time"));
                map.put("mTraderID", json_data.getString("TraderID"));
                map.put("mUpdateType", json_data.getString("UpdateType"));
                map.put("mTransNo", json_data.getString("TransNo"));
                map.put("mDocNo", json_data.getString("DocNo"));
                map.put("mPayCash", json_data.getString("PayCash"));
                map.put("mSaleAmount", json_data.getString("SaleAmount"));
                map.put("mBalanceAmount", json_data.getString("BalanceAmount"));
                map.put("mValueAdded", json_data.getString("ValueAdded"));
                map.put("mCashID", json_data.getString("CashID"));
                map.put("mUserID", json_data.getString("UserID"));
                map.put("mDeviceID", json_data.getString("DeviceID"));

                MyArrList.add(map);

                // grand total: the balance after the last move listed (refill: before + amount, sale: before - amount, else 0)
                Float fltBalanceAmt = Float.valueOf(json_data.getString("BalanceAmount")), fltSaleAmount = Float.valueOf(json_data.getString("SaleAmount"));
                // Example: a CCF row with balance 100 and sale 20 gives 120, a CCS row with the
                // same values gives 80, and a CRF or CRS row gives 0; each row overwrites the
                // value left by the previous one.
                fltTotalBalance = map.get("mUpdateType").equals("CCF") ? fltBalanceAmt + fltSaleAmount : map.get("mUpdateType").equals("CCS") ? fltBalanceAmt - fltSaleAmount : 0F;
            }
            ((TextView) findViewById(R.id.tdtTxtGrandTotal)).setText(df_9_999_999.format(fltTotalBalance));

            // A new adapter over the fresh list, so the list view redraws from this fetch's rows.
            lstView.setAdapter(new ImageAdapter(this,  MyArrList));

        } catch (JSONException e) {
            // On a parse failure the previous adapter and grand total stay on screen.
            e.printStackTrace();
        }

        // Only CCS rows open a detail screen; taps on other update types do nothing.
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                String strUpdateType = MyArrList.get(i).get("mUpdateType").toString();
                if (strUpdateType.equals("CCS")) {
                    String strTraderID = MyArrList.get(i).get("mTraderID").toString();
                    String strDocNo = MyArrList.get(i).get("mDocNo").toString();
                    String strDate = MyArrList.get(i).get("mDate").toString();
                    String strTime = MyArrList.get(i).get("mTime").toString();

                    // SaleTrans receives the tapped row's trader ID, document number, date and
                    // time as string extras.
                    Intent go = new Intent(TraderTrans.this, SaleTrans.class);
                    go.putExtra("sTraderID", strTraderID);
                    go.putExtra("sDocNo", strDocNo);
                    go.putExtra("sDate", strDate);
                    go.putExtra("sTime", strTime);
                    startActivity(go);

                }
            }
        });
    }


    /**
     * Reads FoodCourtServerPref and FoodCourtUserInfo, restores the saved filter, builds
     * DefaultBaseUrl and binds the views; no network request happens here.
     */
    private void doInitial() {
        Utils.setStrictMode();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(this.getText(R.string.app_name).toString());
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //get Server Setting
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        // Missing settings fall back to C for the server type, 0 for the cache and empty strings
        // for the rest.
        this.DefaultServerType  = spfServerInfo.getString("prfServerType", "C");
        this.DefaultServerName =  spfServerInfo.getString("prfServerName", "");;
        this.DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName","");
        this.DefaultGroupName =     spfServerInfo.getString("prfGroupName", "");
        this.DefaultCache =         spfServerInfo.getString("prfCache", "0");
        this.DefaultDeviceID =      spfServerInfo.getString("prfDeviceID", "");


        //get User Info
        spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        this.DefaultUserName = spfUserInfo.getString("prfUserName", "");


        // Receive data from caller
        Intent intent = getIntent();
        rCallFrom = intent.getStringExtra("sCallFrom");
        this._strCurrentDate = Utils.getCurrentDate();
        spfLDA = getSharedPreferences("FoodCourtTraderTrans", MODE_PRIVATE);
        spfStartDate = spfLDA.getString("spfStartDate", "");
        spfEndDate = spfLDA.getString("spfEndDate", "");
        spfCardID = spfLDA.getString("spfCardID", "");

        // Empty saved dates, as left after onBackPressed cleared them, default to today's date
        // from Utils.getCurrentDate; an empty card ID stays empty and is sent as is.
        if(spfStartDate.isEmpty()) {
            spfStartDate=_strCurrentDate;
        }
        if(spfEndDate.isEmpty()) {
            spfEndDate=_strCurrentDate;
        }

        this.DefaultAppRoot  = this.getText(R.string.root).toString();
        this.DefaultBaseVer  = this.getText(R.string.base_version).toString();
        // The base URL is http followed by server name, app root and base version joined by
        // slashes; every script path is appended to it.
        this.DefaultBaseUrl  = "http://"+this.DefaultServerName+"/"+this.DefaultAppRoot+"/"+this.DefaultBaseVer;


        this.txtTitle         = (TextView) findViewById(R.id.tdtTxtTitle);
        this.txtTitle.setText(this.getText(R.string.trader_trans).toString());
        this.ibtRevert       = (ImageButton)findViewById(R.id.tdtIbtRevert);
        this.lstView          = (ListView) findViewById(R.id.tdtLstView);
        this.ibtSearch       = (ImageButton)findViewById(R.id.tdtIbtSearch);

        this.edtStartDate = (EditText) findViewById(R.id.tdtEdtStartDate);
        this.edtEndDate   = (EditText) findViewById(R.id.tdtEdtEndDate);
        this.edtCardID    = (EditText) findViewById(R.id.tdtEdtCardID);

        // The edit texts are what doShowData reads, so they must be filled before the first fetch.
        this.edtStartDate.setText(spfStartDate);
        this.edtEndDate.setText(spfEndDate);
        this.edtCardID.setText(spfCardID);

    }


    /**
     * The on-screen revert button takes the same path as back, so it also clears the saved filter.
     */
    private void onRevert() {
        ibtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Only on platforms older than ECLAIR, where the system does not call onBackPressed itself, a
     * first back press (repeat count 0) is routed to onBackPressed; the key event still goes to
     * the superclass in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //replaces the default 'Back' button action
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
        { if (keyCode == KeyEvent.KEYCODE_BACK)
        { if (event.getRepeatCount() == 0)
        {
            this.onBackPressed();
        }
        }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {

        String strStartDate = edtStartDate.getText().toString();
        String strEndDate   = edtEndDate.getText().toString();
        String strCardID    = edtCardID.getText().toString();

        // clear the saved search filter
        SharedPreferences.Editor editor = spfLDA.edit();
        editor.putString("spfStartDate", "");
        editor.putString("spfEndDate", "");
        editor.putString("spfCardID", "");
        editor.commit();

        // Goes to ReportMenu explicitly and finishes, so this screen is not kept on the back
        // stack; the new screen slides in from the left.
        Intent go = new Intent(this, ReportMenu.class);
        startActivity(go);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
        return;

    }

    /**
     * Row adapter over the list handed to its constructor; a later fetch installs a new adapter
     * instead of changing this one.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        /**
         * Shadows the activity field of the same name; the constructor replaces this empty list
         * with the caller's list reference.
         */
        private ArrayList<HashMap<String, String>>  MyArrList = new ArrayList<HashMap<String, String>>();

        public ImageAdapter(Context context, ArrayList<HashMap<String, String>> results ) {
            this.context = context; MyArrList = results;
        }

        public int getCount() {
            return  MyArrList.size();
        }

        /**
         * Returns the position rather than the row map; rows are read through MyArrList instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row;

            // A recycled row is reused when the list view offers one, and trader_trans_row is
            // inflated only when none is available.
            row = convertView;

            if(row==null) {
                row = inflater.inflate(R.layout.trader_trans_row, null);
            }

            //number format
            int itemSEQ = position+1;

            // Rows are numbered from 1, so position 0 shows item 1.
            String strItem = df_9_999.format(itemSEQ);
            ((TextView) row .findViewById(R.id.tdtrTxtItem)).setText(strItem);
            ((TextView) row .findViewById(R.id.tdtrTxtDate)).setText(MyArrList.get(position).get("mDate").toString());
            ((TextView) row .findViewById(R.id.tdtrTxtTime)).setText(MyArrList.get(position).get("mTime").toString());

            TextView txtDesc = (TextView)row .findViewById(R.id.tdtrTxtDesc);
            TextView txtDoc  = (TextView)row .findViewById(R.id.tdtrTxtDocNo);


            // Value for the balance column; it stays 0 for CRF, CRS and any unknown update type.
            Float fltRefillAmt   = 0F;
            Float fltBalanceAmt  = Float.valueOf(MyArrList.get(position).get("mBalanceAmount").toString());
            Float fltSaleAmount  = Float.valueOf(MyArrList.get(position).get("mSaleAmount").toString());

            //set description
            if (MyArrList.get(position).get("mUpdateType").toString().equals("CCF")) {
                txtDesc.setText(TraderTrans.this.getText(R.string.CCF).toString());
                txtDoc.setText(MyArrList.get(position).get("mTransNo").toString());
                // Refill rows show the transaction number and balance plus sale, e.g. balance 50
                // and sale 10 show 60.00.
                fltRefillAmt = fltBalanceAmt+fltSaleAmount;

            } else if (MyArrList.get(position).get("mUpdateType").toString().equals("CRF")) {
                txtDesc.setText(TraderTrans.this.getText(R.string.CRF).toString());
                txtDoc.setText(MyArrList.get(position).get("mTransNo").toString());
                fltRefillAmt = 0F;

            } else if (MyArrList.get(position).get("mUpdateType").toString().equals("CCS")) {
                txtDesc.setText(TraderTrans.this.getText(R.string.CCS).toString());
                // Sale rows show the document number rather than the transaction number.
                txtDoc.setText(MyArrList.get(position).get("mDocNo").toString());

                // Balance minus sale, e.g. balance 50 and sale 10 show 40.00.
                fltRefillAmt = fltBalanceAmt-fltSaleAmount;

            } else if (MyArrList.get(position).get("mUpdateType").toString().equals("CRS")) {
                txtDesc.setText(TraderTrans.this.getText(R.string.CRS).toString());
                txtDoc.setText(MyArrList.get(position).get("mTransNo").toString());
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    txtDoc.setBackground(Drawable.createFromPath("#5655AA"));
                }
            }

            // The amount column below shows the raw SaleAmount string, while the balance column
            // uses this two-decimal format.
            String strRefillAmount = df_9_999_999.format(fltRefillAmt);

            ((TextView) row .findViewById(R.id.tdtrTxtUserID)).setText(MyArrList.get(position).get("mUserID").toString());
            ((TextView) row .findViewById(R.id.tdtrTxtAmount)).setText(MyArrList.get(position).get("mSaleAmount").toString());
            ((TextView) row .findViewById(R.id.tdtrTxtBalanceAmount)).setText(strRefillAmount);

            return row;
        }
    }

}
