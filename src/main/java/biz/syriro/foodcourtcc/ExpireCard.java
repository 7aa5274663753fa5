/*
 * Lists the cards that a server script reports as expired, lets the user tick some or all of them,
 * and after confirmation resets each ticked card on the server under one shared transaction
 * number. onCreate must run doInitial first, because it reads the server settings from shared
 * preferences, builds DefaultBaseUrl and finds the views. Only then can doShowData fetch the JSON
 * list and bind it to the grid through ExpireCardAdapter. The activity and the adapter hold the
 * same ExpireCardFields list object, so clearing it here also empties the adapter's data.
 * UpdateItem walks the adapter's ticked rows through doRenewCard, which gets one document number
 * per batch and posts a master reset and a transaction record per card.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpireCard extends AppCompatActivity {

    ExpireCardAdapter boxAdapter;
    /**
     * The adapter keeps this same list instance, so rows are added and cleared here and the grid
     * reads them. Tick states written by the row checkboxes land in these objects.
     */
    ArrayList<ExpireCardFields> ExpireCardFields = new ArrayList<>();

    private String DefaultServerType;
    public String DefaultServerName;
    public String DefaultDatabaseName;
    private String DefaultCache;
    private String DefaultUserName;
    public String DefaultGroupName;
    private String DefaultDeviceID;
    private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;
    public String DefaultImageBuffering;

    private SharedPreferences spfServerInfo;
    private ArrayList<HashMap<String, String>> MyArrList;
    private ArrayList<HashMap<String, String>> arrCardList;
    private CheckBox chkSelect;
    private GridView grid;
    private TextView txtTitle;
    private ImageButton ibtRevert;
    private ImageButton ibtAdd;
    private ImageView iftAdd;
    private String[] mCashID;
    private String[] mExpireDate;
    /**
     * Refundable label for each fetched row, by row index. It is reallocated on every fetch to the
     * length of the JSON array.
     */
    private String[] mRefundable;
    private String[] mBalance;

    /**
     * Document number shared by every card reset in one confirmation. It is set on the first
     * ticked row and reused for the rest.
     */
    private String _strTransNo;
    private String _strTransType = "CRS";

    /**
     * Groups thousands and drops the fraction, e.g. 1550.0 is shown as "1,550".
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expire_card);
        // doInitial must come before doShowData, because the fetch needs DefaultBaseUrl, txtTitle
        // and grid.
        doInitial();
        doShowData();
        chkSelect = (CheckBox) findViewById(R.id.epdChkSelect);
        chkSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // Both branches rebuild the rows from the server, so ticks the user set by
                        // hand on single rows are discarded when this checkbox changes.
                        if (chkSelect.isChecked()){
                            System.out.println("Checked");
                            doSelectAll();
                        }
                        else {
                            System.out.println("Un-Checked");
                            // doShowData only appends, so the list must be cleared first or every
                            // row would appear twice.
                            ExpireCardFields.clear();
                            doShowData();
                        }
            }
        });

        // Wires the revert button, which doInitial has already found.
        onRevert();
    }

    /**
     * Fetches the expired-card list, appends one unticked row per JSON object to ExpireCardFields
     * and installs a new adapter on the grid. Callers must clear the list beforehand; onCreate can
     * skip that because the list starts empty.
     */
    private void doShowData() {

        // php
        String URL_LIST = DefaultBaseUrl + "/Scripts/GetExpireCardList.php";
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

        try { // load JSON data
            JSONArray locArr = new JSONArray(Utils.getJSONUrl(URL_LIST,parameters));
            MyArrList = new ArrayList<>();
            mRefundable = new String[locArr.length()];
            Boolean couponSelect =false;
            float summaryAmount = 0;
            for (int i = 0; i < locArr.length(); i++) {
                JSONObject jsonData = locArr.getJSONObject(i);

                HashMap<String, String> map = new HashMap<>();
                map.put("mCashID", jsonData.getString("CashID"));
                map.put("mDescription", jsonData.getString("Description"));
                map.put("mExpireDate", jsonData.getString("ExpireDate"));
                map.put("mBalance", jsonData.getString("Balance"));
                map.put("mRefundable", jsonData.getString("Refundable"));
                MyArrList.add(map);

                String selectText ="";

                // The label is chosen by the whole-string regex match: only a Refundable value of
                // exactly "0" counts as unrefundable, and any other value counts as refundable.
                if (MyArrList.get(i).get("mRefundable").matches("0")) {
                    mRefundable[i] = getText(R.string.money_unrefundable).toString();
                    selectText = getText(R.string.money_unrefundable).toString();
                } else {
                    mRefundable[i] = getText(R.string.money_refundable).toString();
                    selectText = getText(R.string.money_refundable).toString();
                }
                // This is a running total of the balances, e.g. balances "1200" and "350" add up
                // to 1550.
                summaryAmount = summaryAmount + Float.valueOf(MyArrList.get(i).get("mBalance"));

                String textSummaryAmount = df_9_999_999.format(summaryAmount) ;
                // The title is rewritten on every pass, so it ends up showing the last row number
                // and the full total, e.g. "2 <card> <amount> = 1,550". With zero rows it is left
                // as it was.
                txtTitle.setText((i+1) + " " + getText(R.string.card).toString() + " " + getText(R.string.amount).toString() + " = " + textSummaryAmount);
                String strCashID = MyArrList.get(i).get("mCashID");
                String strCashName = MyArrList.get(i).get("mCashName");
                String strDescription = MyArrList.get(i).get("mDescription");
                String strExpireDate = getText(R.string.expired_card).toString() + " " + MyArrList.get(i).get("mExpireDate");
                String strBalance = MyArrList.get(i).get("mBalance");
                Boolean strBox = false;
                if ("0".matches("1")) {
                    strBox =true;
                }

                // No image is passed, and the row starts unticked.
                ExpireCardFields.add(new ExpireCardFields(strCashID, strCashName, strDescription, strExpireDate, selectText, strBalance, null, strBox));

            }
        } catch (JSONException e) {
            // A parse error stops the loop. The rows built so far are still bound to the grid
            // below.
            e.printStackTrace();
        }
        // создаем адаптер
        boxAdapter = new ExpireCardAdapter(this, ExpireCardFields);
        // настраиваем список
        grid.setAdapter(boxAdapter);
    }

    /**
     * Works like doShowData, but it clears the list itself and creates every row already ticked,
     * so the grid shows every checkbox checked. It refetches from the server instead of flipping
     * the flags on the existing rows.
     */
    private void doSelectAll() {
        ExpireCardFields.clear();

        // php
        String URL_LIST = DefaultBaseUrl + "/Scripts/GetExpireCardList.php";
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

        try { // load JSON data
            JSONArray locArr = new JSONArray(Utils.getJSONUrl(URL_LIST,parameters));
            MyArrList = new ArrayList<>();
            mRefundable = new String[locArr.length()];
            Boolean couponSelect =false;
            float summaryAmount = 0;
            for (int i = 0; i < locArr.length(); i++) {
                JSONObject jsonData = locArr.getJSONObject(i);

                HashMap<String, String> map = new HashMap<>();
                map.put("mCashID", jsonData.getString("CashID"));
                map.put("mDescription", jsonData.getString("Description"));
                map.put("mExpireDate", jsonData.getString("ExpireDate"));
                map.put("mBalance", jsonData.getString("Balance"));
                map.put("mRefundable", jsonData.getString("Refundable"));
                MyArrList.add(map);

                String selectText ="";

                if (MyArrList.get(i).get("mRefundable").matches("0")) {
                    mRefundable[i] = getText(R.string.money_unrefundable).toString();
                    selectText = getText(R.string.money_unrefundable).toString();
                } else {
                    mRefundable[i] = getText(R.string.money_refundable).toString();
                    selectText = getText(R.string.money_refundable).toString();
                }
                summaryAmount = summaryAmount + Float.valueOf(MyArrList.get(i).get("mBalance"));

                String textSummaryAmount = df_9_999_999.format(summaryAmount) ;
                txtTitle.setText((i+1) + " " + getText(R.string.card).toString() + " " + getText(R.string.amount).toString() + " = " + textSummaryAmount);
                String strCashID = MyArrList.get(i).get("mCashID");
                String strCashName = MyArrList.get(i).get("mCashName");
                String strDescription = MyArrList.get(i).get("mDescription");
                String strExpireDate = getText(R.string.expired_card).toString() + " " + MyArrList.get(i).get("mExpireDate");
                String strBalance = MyArrList.get(i).get("mBalance");
                Boolean strBox = false;
                if ("0".matches("1")) {
                    strBox =true;
                }
                // This forces every row to be ticked, whatever the check above decided.
                strBox =true;

                ExpireCardFields.add(new ExpireCardFields(strCashID, strCashName, strDescription, strExpireDate, selectText, strBalance, null, strBox));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // создаем адаптер
        boxAdapter = new ExpireCardAdapter(this, ExpireCardFields);
        // настраиваем список
        grid.setAdapter(boxAdapter);
    }

    /**
     * Asks for confirmation and then resets every ticked card. If at least one card was processed,
     * the list is cleared and reloaded from the server.
     */
    public void UpdateItem(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getText(R.string.confirm_card_reset));
        adb.setPositiveButton(getText(R.string.action_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The number is cleared before the loop, so if doGetTransNo returns "" for the
                // first card, doRenewCard skips every card in this batch.
                _strTransNo = "";
                int intSelectItem=0;
                // пройтись по списку
                for (ExpireCardFields p : boxAdapter.getBox()) {
                    if (p.fldBox) {
                        // Item numbers count from 1 in adapter order. For three ticked cards, the
                        // calls get 1, 2 and 3 under one transaction number.
                        intSelectItem++;
                        doRenewCard(p.fldCashID, p.fldBalance, intSelectItem);
                    }
                }
                if (intSelectItem>0){
                    ExpireCardFields.clear();
                    doShowData();
                }
            }
        });
        adb.setNegativeButton(getText(R.string.action_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing...
            }
        });
        adb.show();
    }

    /**
     * Only the first card of a batch (intSelectItem 1) requests a new document number and shows it
     * in a toast. Later cards reuse _strTransNo, and nothing is posted while that number is empty.
     */
    private void doRenewCard(String sCashID, String sBalance, int intSelectItem) {
        if (intSelectItem==1){
            _strTransType="CRS";
            _strTransNo = doGetTransNo(_strTransType);
            Toast.makeText(getBaseContext(), getText(R.string.doc_no).toString() + " = " + _strTransNo, Toast.LENGTH_LONG).show();
        }

        if (!_strTransNo.isEmpty()){
            doResetCard(_strTransNo, sCashID, sBalance, intSelectItem);
        }
    }

    /**
     * The card master is reset before the transaction line is written for the same card.
     */
    private void doResetCard(String strTransNo, String strCashID, String strBalance, int intSelectItem) {
        doResetCardMaster(strCashID);
        doResetTrans(_strTransType, strTransNo, intSelectItem, strCashID, strBalance);
    }

    /**
     * Posts the card id and the current date to the reset script. The reply is only printed, so a
     * failed reset does not stop the transaction post that follows.
     */
    private void doResetCardMaster(String strCashID) {
        String currentDateTime = Utils.getCurrentDate();
        // Reset Card Master
        String URL_RESET = DefaultBaseUrl + "/Scripts/ResetCard.php";
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        parameters.add(new BasicNameValuePair("sCashID", strCashID));
        parameters.add(new BasicNameValuePair("sCurrentDate", currentDateTime));
        // postData
        String resultServer = Utils.getHttpPost(URL_RESET, parameters);
        // parsing data
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * Posts one refund transaction line with the card's balance as the balance amount, a sale
     * amount of "0" and an empty document number. The group name is sent as the trader, and the
     * user and device come from preferences.
     */
    private void doResetTrans(String strUpdateType, String strTransNo, Integer intSelectItem, String strCashID, String strBalance) {
        System.out.println("intSelectItem=" + intSelectItem);
        // Update Reset Cash_Trans
        String URL_UPDATE = DefaultBaseUrl + "/Scripts/RefundCashTrans.php";
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        parameters.add(new BasicNameValuePair("sTrader", DefaultGroupName));
        parameters.add(new BasicNameValuePair("sUpdateType", strUpdateType));
        parameters.add(new BasicNameValuePair("sTransNo", strTransNo));
        parameters.add(new BasicNameValuePair("sItemNo", intSelectItem.toString()));
        parameters.add(new BasicNameValuePair("sDocNo", ""));
        parameters.add(new BasicNameValuePair("sCashID", strCashID));
        parameters.add(new BasicNameValuePair("sBalanceAmount", strBalance));
        parameters.add(new BasicNameValuePair("sSaleAmount", "0"));
        parameters.add(new BasicNameValuePair("sUserID", DefaultUserName));
        parameters.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        // postData
        String resultServer = Utils.getHttpPost(URL_UPDATE, parameters);
        // parsing data
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * Asks the server for the next document number of the given type. It returns "" if the reply
     * is not a JSON object or lacks "FOUND" or "doc_no", because getString("FOUND") throws before
     * doc_no is read.
     */
    private String doGetTransNo(String strDocType) {
        // php
        String URL_DOC_NO = DefaultBaseUrl + "/Scripts/GetDocNo.php";
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        parameters.add(new BasicNameValuePair("sTrader", DefaultGroupName));
        parameters.add(new BasicNameValuePair("sDocType", strDocType));
        // postData
        String resultServer = Utils.getHttpPost(URL_DOC_NO, parameters);
        // parsing data
        String doc_no = "";
        try {
            JSONObject c = new JSONObject(resultServer);
            c.getString("FOUND");
            doc_no = c.getString("doc_no");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return doc_no;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below ECLAIR, and only on the first non-repeated press, is Back routed to
        // onBackPressed here. The event is still passed to the superclass afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onRevert() {
        ibtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always opens CardMenu and finishes this activity instead of returning to whatever
        // opened it.
        startActivity(new Intent(this, CardMenu.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Sets up the action bar, reads the server and user preferences, builds the base URL and finds
     * the views. Everything else in the activity depends on this having run first.
     */
    private void doInitial() {
        // link widget
        Utils.setStrictMode();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getText(R.string.app_name).toString());
        actionBar.setDisplayUseLogoEnabled(true);// to show icon
        actionBar.setDisplayShowHomeEnabled(true);

        // This call overrides the true set two lines above, so the home icon stays hidden and only
        // the up indicator with the logo shows.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        actionBar.setDisplayHomeAsUpEnabled(true);

        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        // If the preference is missing, the server type defaults to "C" and the cache to "0". The
        // other settings default to empty strings.
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", "");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        txtTitle = (TextView) findViewById(R.id.epdTxtTitle);
        txtTitle.setText(getText(R.string.expired_card).toString());
        ibtRevert = (ImageButton) findViewById(R.id.epdIbtRevert);
        ibtAdd = (ImageButton) findViewById(R.id.epdIbtAdd);
        iftAdd = (ImageView) findViewById(R.id.epdFbtAdd);
        grid = (GridView) findViewById(R.id.epdGrdView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        item.getItemId();

        // No item id is handled here. Every click goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        // Returning true makes the inflated help menu show.
        return true;
    }
}
