/*
 * Shows the card entries of one closed transaction, identified by the sTransNo extra sent from
 * CloseCard. doInitial must run first: it reads server settings, builds the base URL, reads the
 * intent extras and sets the title from the item count and amount. doShowData then posts the
 * transaction number to the server and fills the grid with cash IDs and balances. Back returns to
 * a new CloseCard, which reloads its stored date range.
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
import android.widget.BaseAdapter;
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

public class CloseCardDetail extends AppCompatActivity {
    private String DefaultServerType,DefaultCache,DefaultDeviceID,DefaultUserName;
    public String DefaultServerName,DefaultDatabaseName,DefaultGroupName;
    private String DefaultAppRoot,DefaultBaseVer,DefaultBaseUrl;
    public String DefaultImageBuffering;

    private ArrayList<HashMap<String, String>> arrCardList;
    private ArrayList<HashMap<String, String>> MyArrList ;
    private ImageButton ibtAdd,ibtRevert;
    private ImageView iftAdd;
    private SharedPreferences spfServerInfo;
    private TextView txtTitle;
    private GridView grid;
    private String[] mRefundable;
    /**
     * Values taken from CloseCard's intent extras in doInitial; rTransNo selects the rows fetched
     * in doShowData.
     */
    private String rTransNo,rStartDate,rEndDate,rItem,rAmount;

    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0");

        /**
         * doInitial must come first, since doShowData needs rTransNo, DefaultBaseUrl and grid, and
         * onRevert needs ibtRevert.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.close_card_detail);
            this.doInitial();
            this.doShowData();
            this.onRevert();
        }

        /**
         * Posts the database name and transaction number to GetCloseCardTransList.php. Each
         * returned element must have CashID and BalanceAmount.
         */
        private void doShowData() {
            String UrlString;

            String sDBF,sTransNo;

            sDBF = this.DefaultDatabaseName;
            sTransNo = rTransNo;

            UrlString = this.DefaultBaseUrl + "/Scripts/GetCloseCardTransList.php";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sDBF", sDBF));
            nameValuePairs.add(new BasicNameValuePair("sTransNo", sTransNo));
            JSONArray jsonArray = null;
            // Rebuilt on every call, so repeated loads never accumulate rows.
            MyArrList = new ArrayList<>();
            try {
                jsonArray = new JSONArray(Utils.getJSONUrl(UrlString,nameValuePairs));

                mRefundable = new String[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("mCashID", c.getString("CashID"));
                    map.put("mBalanceAmount", c.getString("BalanceAmount"));

                    MyArrList.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.doNetworkBroken(CloseCardDetail.this);
            }

            grid.setAdapter(new ImageAdapter(this, MyArrList));
        }

        /**
         * Reads the same server and user preferences as CloseCard, so both screens build the same
         * base URL.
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

            DefaultAppRoot = this.getText(R.string.root).toString();
            DefaultBaseVer = this.getText(R.string.base_version).toString();
            DefaultBaseUrl = "http://"+DefaultServerName+"/"+DefaultAppRoot+"/"+DefaultBaseVer;

            // GET Intent Data
            Intent intent = getIntent();
            rTransNo = intent.getStringExtra("sTransNo");
            rStartDate = intent.getStringExtra("sStartDate");
            rEndDate = intent.getStringExtra("sEndDate");
            rItem = intent.getStringExtra("sItem");
            rAmount = intent.getStringExtra("sAmount");

            //Title
            txtTitle = (TextView) findViewById(R.id.cddTxtTitle);
            txtTitle.setText(this.getText(R.string.close_card).toString());

            TextView cddTxtTransNo = (TextView) findViewById(R.id.cddTxtTransNo);
            cddTxtTransNo.setText(rTransNo);

            float dAmount = Float.valueOf(rAmount).floatValue();
            String  sAmount = df_9_999_999.format(dAmount);
            // Title shows item count and formatted amount, e.g. rItem "3" and rAmount "4500" give
            // "3 <close card> = 4,500".
            txtTitle.setText(rItem+" "+this.getText(R.string.close_card).toString() + " = " + sAmount);

            grid = (GridView) findViewById(R.id.cddGrdView);
            ibtRevert = (ImageButton) findViewById(R.id.cddIbtRevert);
        }

        /**
         * Below Eclair, a non-repeated back key calls onBackPressed. Newer versions call it
         * directly.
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
         * Starts CloseCard anew rather than resuming it. CloseCard's doInitial reads the range
         * saved by its last search, which is not cleared here, and reloads the list.
         */
        @Override
        public void onBackPressed() {
            Intent newActivity = new Intent(CloseCardDetail.this, CloseCard.class);
            startActivity(newActivity);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.help, menu);
            return true;
        }

        // This view holds the control of each item.
        public class ImageAdapter extends BaseAdapter {
            /**
             * Context used only to obtain the layout inflater for new rows.
             */
            private Context context;
            private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<>();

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
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Reuses convertView when offered and always overwrites both text views, so a recycled
             * row shows only the current entry.
             */
            @Override
            public View getView(int position, View converView, ViewGroup parent) {
                View row = converView;
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (row == null) {
                    row = inflater.inflate(R.layout.close_card_detail_row, null);
                }

                TextView cddrTxtCashID = (TextView) row.findViewById(R.id.cddrTxtCashID);
                cddrTxtCashID.setText(MyArrList.get(position).get("mCashID"));

                TextView ccdrTxtBalance = (TextView) row.findViewById(R.id.ccdrTxtBalance);
                // The balance is shown as the raw server string, without the thousands formatting
                // used for amounts on the list screen.
                ccdrTxtBalance.setText(MyArrList.get(position).get("mBalanceAmount"));

                return row;
            }
        }

}
