/*
 * Lists closed-card transactions for a date range and opens one in CloseCardDetail when it is
 * tapped. onCreate runs doInitial first, which reads server and user settings, builds the base
 * URL, restores the saved date range and finds the views. Only then can doShowData post the range
 * to the server and fill the grid. The search button saves the typed dates to the
 * "FoodCourtCloseCard" preferences before reloading, so the range survives a trip to the detail
 * screen. Going back clears those preferences and returns to CardMenu.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.ImageView;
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

public class CloseCard extends AppCompatActivity {
    private String DefaultServerType,DefaultCache,DefaultDeviceID,DefaultUserName;
    public String DefaultServerName,DefaultDatabaseName,DefaultGroupName;
    private String DefaultAppRoot,DefaultBaseVer,DefaultBaseUrl;
    public String DefaultImageBuffering;

    private ArrayList<HashMap<String, String>> arrCardList;
    private ArrayList<HashMap<String, String>> MyArrList ;
    private ImageButton ibtAdd,ibtRevert,ibtSearch;
    private ImageView iftAdd;
    private SharedPreferences spfServerInfo,spfCloseCard;
    private TextView txtTitle;
    private EditText edtStartDate,edtEndDate;
    /**
     * Active date range used by doShowData and passed to the detail screen. It is loaded from
     * preferences in doInitial, falls back to today when empty, and is replaced by each search.
     */
    private String spfStartDate,spfEndDate;
    private GridView grid;
    private String[] mCashID,mExpireDate,mRefundable,mBalance;
    private String _strCurrentDate;

    /**
     * Formats with thousands separators and no decimals, e.g. 1234567 becomes "1,234,567" and
     * 1234.6 becomes "1,235".
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0");

    private LazyActiveCard adapter;

        /**
         * Order matters: doInitial must run before doShowData and the listener setup, because it
         * assigns the views, the date range and DefaultBaseUrl that they use.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.close_card);
            this.doInitial();
            this.doShowData();
            this.onSearch();
            this.onClickItem();
            this.onRevert();
        }

        /**
         * position indexes MyArrList, the same list handed to the grid's adapter in doShowData, so
         * the extras always describe the row that was tapped.
         */
        private void onClickItem() {
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent newActivity;
                    newActivity = new Intent(CloseCard.this, CloseCardDetail.class);
                    newActivity.putExtra("sTransNo",MyArrList.get(position).get("mTransNo"));
                    newActivity.putExtra("sStartDate",spfStartDate);
                    newActivity.putExtra("sEndDate",spfEndDate);
                    newActivity.putExtra("sItem",MyArrList.get(position).get("mItem"));
                    // sAmount is passed as the raw server string; CloseCardDetail parses it with
                    // Float.valueOf, so it must be numeric.
                    newActivity.putExtra("sAmount",MyArrList.get(position).get("mAmount"));
                    startActivity(newActivity);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }

        /**
         * Copies the typed dates into the active range, persists them, hides the keyboard and
         * reloads the list from the server.
         */
        private void onSearch() {
            ibtSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sStartDate = edtStartDate.getText().toString();
                    String sEndDate = edtEndDate.getText().toString();

                    spfStartDate = sStartDate ;
                    spfEndDate = sEndDate ;
                    // commit writes synchronously, so the range is stored before doShowData runs.
                    // When CloseCardDetail starts this activity again, doInitial reads this range
                    // back.
                    SharedPreferences.Editor editor = spfCloseCard.edit();
                    editor.putString("spfStartDate",spfStartDate);
                    editor.putString("spfEndDate",spfEndDate);
                    // Commit the edits!
                    editor.commit();

                    // Both fields are cleared from the soft keyboard because either one may have
                    // had focus.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtStartDate.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(edtEndDate.getWindowToken(), 0);

                    doShowData();
                }
            });
        }

        /**
         * Must run before any other method here: it assigns every view field and the server
         * settings that doShowData reads.
         */
        private void doInitial() {
            Utils.setStrictMode();

            //don't show Keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    //Action Bar
            ActionBar actionbar=getSupportActionBar();
            actionbar.setTitle(this.getText(R.string.app_name).toString());
            actionbar.setDisplayUseLogoEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            // This later call overrides the true set just above, so the home icon stays hidden and
            // only the logo up-indicator is shown.
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
            actionbar.setDisplayHomeAsUpEnabled(true);

            // Server settings
            spfServerInfo = getSharedPreferences("FoodCourtServerPref",MODE_PRIVATE);
            DefaultServerType = spfServerInfo.getString("prfServerType","C");
            DefaultServerName = spfServerInfo.getString("prfServerName","");
            DefaultDatabaseName= spfServerInfo.getString("prfDatabaseName","");
            DefaultGroupName = spfServerInfo.getString("prfGroupName","");
            DefaultCache = spfServerInfo.getString("prfCache","0");
            DefaultDeviceID= spfServerInfo.getString("prfDeviceID","");
            SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo",MODE_PRIVATE);
            DefaultUserName = spfUserInfo.getString("prfUserName","");
            // Today's date is the fallback for the range when no search has been saved, for
            // example after onBackPressed has cleared the preferences.
            _strCurrentDate = Utils.getCurrentDate();

            spfCloseCard = getSharedPreferences("FoodCourtCloseCard",MODE_PRIVATE);
            spfStartDate = spfCloseCard.getString("spfStartDate","");
            spfEndDate = spfCloseCard.getString("spfEndDate","");

            if (spfStartDate.isEmpty()) spfStartDate = _strCurrentDate;
            if (spfEndDate.isEmpty()) spfEndDate = _strCurrentDate;

            DefaultAppRoot = this.getText(R.string.root).toString();
            DefaultBaseVer = this.getText(R.string.base_version).toString();
            // Every server script URL is appended to this base, made from the stored server name,
            // the root string and the base version string.
            DefaultBaseUrl = "http://"+DefaultServerName+"/"+DefaultAppRoot+"/"+DefaultBaseVer;

             //Title
             txtTitle = (TextView) findViewById(R.id.ccdTxtTitle);
            txtTitle.setText(this.getText(R.string.close_card).toString());

            ibtRevert = (ImageButton) findViewById(R.id.ccdIbtRevert);
            ibtSearch = (ImageButton) findViewById(R.id.ccdIbtSearch);
            edtStartDate = (EditText) findViewById(R.id.ccdEdtStartDate);
            edtEndDate = (EditText) findViewById(R.id.ccdEdtEndDate);
            edtStartDate.setText(spfStartDate);
            edtEndDate.setText(spfEndDate);

            grid = (GridView) findViewById(R.id.ccdGrdView);
        }

        /**
         * Posts the database name and the active range to GetCloseCardList.php. Each element of
         * the returned JSON array must have Date, TransNo, Amount, Item and UserID. The results
         * rebuild MyArrList and a new adapter.
         */
        private void doShowData() {
            String UrlString;

            String sDBF,sStartDate,sEndDate;

            sDBF = this.DefaultDatabaseName;
            sStartDate = spfStartDate;
            sEndDate = spfEndDate;

            UrlString = this.DefaultBaseUrl + "/Scripts/GetCloseCardList.php";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sDBF", sDBF));
            nameValuePairs.add(new BasicNameValuePair("sStartDate", sStartDate));
            nameValuePairs.add(new BasicNameValuePair("sEndDate", sEndDate));
            JSONArray jsonArray = null;
            // A new list on each call, so a repeated search never appends to the previous results.
            MyArrList = new ArrayList<>();
            // Reset first, so an empty result leaves the plain title instead of the previous count
            // and total.
            txtTitle.setText(this.getText(R.string.close_card).toString());
            try {
                jsonArray = new JSONArray(Utils.getJSONUrl(UrlString,nameValuePairs));

                mRefundable = new String[jsonArray.length()];

                float dSumAmount=0;
                String sSumAmount;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("mDate", c.getString("Date"));
                    map.put("mTransNo", c.getString("TransNo"));
                    map.put("mAmount", c.getString("Amount"));
                    map.put("mItem", c.getString("Item"));
                    map.put("mUserID", c.getString("UserID"));

                    MyArrList.add(map);
                    // Running total for the title. For amounts "1500" and "2500" the title ends as
                    // "2 <close card> = 4,000". Amount must parse as a float.
                    dSumAmount = dSumAmount + Float.valueOf(MyArrList.get(i).get("mAmount")).floatValue();
                    sSumAmount = df_9_999_999.format(dSumAmount);
                    txtTitle.setText(i+1 + " "+this.getText(R.string.close_card).toString() + " = " + sSumAmount);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.doNetworkBroken(CloseCard.this);
            }

            // Runs even after an error, so the grid always shows the current MyArrList, even when
            // it is empty.
            grid.setAdapter(new ImageAdapter(this, MyArrList));
        }

        /**
         * Below Eclair, the back key is routed to onBackPressed here. On later versions the
         * framework calls onBackPressed itself.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                    onBackPressed();
                }
            }

            return super.onKeyDown(keyCode, event);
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
         * Clears the saved range, so the next visit starts at today's date. It then opens CardMenu
         * and finishes this activity instead of returning to the previous one.
         */
        @Override
        public void onBackPressed() {
            String sStartDate = edtStartDate.getText().toString();
            String sEndDate = edtEndDate.getText().toString();

            SharedPreferences.Editor editor = spfCloseCard.edit();
            editor.putString("spfStartDate","");
            editor.putString("spfEndDate","");
            // Commit the edits!
            editor.commit();

            Intent newActivity = new Intent(CloseCard.this, CardMenu.class);
            startActivity(newActivity);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            return super.onOptionsItemSelected(item);
        }

        /**
         * Returning true shows the inflated help menu.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.help, menu);
            return true;
        }

        // This view holds the control of each item.
        public class ImageAdapter extends BaseAdapter {
            private Context context;
            private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<>();

            /**
             * Keeps a reference to the caller's list rather than a copy. doShowData always passes
             * a freshly built list with a new adapter.
             */
            public ImageAdapter(Context context, ArrayList<HashMap<String, String>> MyArrList) {
                super();
                this.context = context;
                this.MyArrList = MyArrList;
            }

            @Override
            public int getCount() {
                return MyArrList.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position itself, not the row map; callers read rows from MyArrList
                // directly.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Reuses convertView when the grid offers one. All four text views are set on every
             * call, so a recycled row never shows stale values.
             */
            @Override
            public View getView(int position, View converView, ViewGroup parent) {
                View row = converView;
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (row == null) {
                    row = inflater.inflate(R.layout.close_card_row, null);
                }

                String sDate = CloseCard.this.getText(R.string.date).toString();

                TextView ccdrTxtDate = (TextView) row.findViewById(R.id.ccdrTxtDate);
                ccdrTxtDate.setText(sDate+" : "+MyArrList.get(position).get("mDate"));

                TextView ccdrTxtDocNo = (TextView) row.findViewById(R.id.ccdrTxtDocNo);
                ccdrTxtDocNo.setText(MyArrList.get(position).get("mTransNo"));

                TextView ccdrTxtUser = (TextView) row.findViewById(R.id.ccdrTxtUser);
                ccdrTxtUser.setText(MyArrList.get(position).get("mUserID"));

                // The amount is shown rounded with the item count in brackets, e.g. "1234.6" with
                // item "3" gives "1,235(3)".
                float dAmount = Float.valueOf(MyArrList.get(position).get("mAmount")).floatValue();
                sDate = df_9_999_999.format(dAmount)+"("+MyArrList.get(position).get("mItem")+")";
                TextView ccdrTxtAmount = (TextView) row.findViewById(R.id.ccdrTxtAmount);
                ccdrTxtAmount.setText(sDate);

                return row;
            }
        }

}
