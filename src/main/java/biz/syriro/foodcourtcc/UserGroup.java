/*
 * Shows a list of user groups fetched from the server and opens GroupSelectItem for the tapped
 * one. onCreate runs doInitial, which reads server and user settings from shared preferences and
 * builds the base URL. It then runs doShowData, which posts the database name to
 * GetUserGroupList.php, parses the returned JSON array into maps and binds them to the list
 * through ImageAdapter. The click handler and the adapter read the same ArrayList by position. The
 * on-screen back button and the back key both lead to SettingMenu and finish this screen.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroup extends AppCompatActivity {

    private SharedPreferences spfServerInfo;
    /**
     * Filled once in doInitial; doShowData depends on DefaultBaseUrl and DefaultDatabaseName being
     * set before it runs.
     */
    private String DefaultServerType, DefaultCache, DefaultDeviceID,
                   DefaultUserName, DefaultBaseUrl, DefaultAppRoot, DefaultBaseVer;
    public String DefaultDatabaseName, DefaultGroupName, DefaultImageBuffering, DefaultServerName;
    private TextView txtTitle;

    /**
     * Each map holds the keys jsAuthenCode and jsAuthenDesc; the adapter receives this same list
     * instance, so a clicked position indexes it directly.
     */
    private ArrayList<HashMap<String, String>> arrUserGroupList;
    private ListView lstView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_group);

        // Order matters: doInitial finds lstView and builds DefaultBaseUrl, and doShowData uses
        // both.
        doInitial();
        doShowData();

        onClickItem();
        onRevert();
    }

    private void onClickItem() {

        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the list index because the adapter's row count is the size
                // of this list and each row maps to one entry.
                String sAuthenCode = arrUserGroupList.get(position).get("jsAuthenCode");
                String sAuthenDesc = arrUserGroupList.get(position).get("jsAuthenDesc");

                // The group's code and description travel to GroupSelectItem as the extras
                // sAuthenCode and sAuthenDesc; this activity is not finished here.
                Intent instMainMain = new Intent(UserGroup.this, GroupSelectItem.class);
                instMainMain.putExtra("sAuthenCode", sAuthenCode);
                instMainMain.putExtra("sAuthenDesc", sAuthenDesc);
                startActivity(instMainMain);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only before ECLAIR is a first, non-repeated back press sent to onBackPressed from here;
        // on later versions the framework's own key handling calls onBackPressed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                this.onBackPressed();
                }
            }

        return super.onKeyDown(keyCode, event);
        }

    @Override
    public void onBackPressed() {

        // Back opens SettingMenu explicitly with a left slide instead of only popping the stack,
        // and finish removes this screen.
        Intent instMain = new Intent(this, SettingMenu.class);
        startActivity(instMain);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     ************************************************************************
     **                                                                    **
     **                       Some Common Subroutines                      **
     **                                                                    **
     ************************************************************************
     **/

    private void onRevert() {
        ImageButton ibtBack = (ImageButton) findViewById(R.id.gstIbtBack);
        ibtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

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

        // When nothing is stored, server type defaults to "C" and cache to "0".
        spfServerInfo = this.getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        DefaultUserName = this.getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");

        DefaultAppRoot = this.getText(R.string.root).toString();
        DefaultBaseVer = this.getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/"
                + DefaultAppRoot + "/"
                + DefaultBaseVer;

        txtTitle = (TextView) findViewById(R.id.usgTxtTitle);
        txtTitle.setText(this.getText(R.string.user_group).toString());

        lstView = (ListView) findViewById(R.id.usgLstView);
    }

    private void doShowData() {

        // The request goes to the base URL followed by "/Scripts/GetUserGroupList.php".
        String urlGetMenu = DefaultBaseUrl + "/" + "Scripts/GetUserGroupList.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The server receives the stored database name under the key sDBF.
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

        // A new list is built on each call, so calling again replaces the rows instead of
        // appending to them.
        arrUserGroupList = new ArrayList<HashMap<String, String>>();

        String strMenu = Utils.getJSONUrl(urlGetMenu, params);
        try {
            // The response must be a top-level JSON array of objects with AuthenCode and
            // AuthenDesc strings. A parse error or a missing key throws JSONException, which is
            // caught below, and the list keeps the rows added so far, which may be none.
            JSONArray arrMenu = new JSONArray(strMenu);

            for (int intI = 0; intI < arrMenu.length(); intI++) {
                JSONObject c = arrMenu.getJSONObject(intI);

                HashMap<String, String> map = new HashMap<String, String>();

                map.put("jsAuthenCode", c.getString("AuthenCode"));
                map.put("jsAuthenDesc", c.getString("AuthenDesc"));
                arrUserGroupList.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is set even when parsing failed, so the screen then shows an empty list.
        lstView.setAdapter(new ImageAdapter(this, arrUserGroupList));
    }

    // The set menu button in Action Bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        // Returning true shows the inflated help menu.
        return true;
    }



    /**
     ************************************************************************
     **                                                                    **
     **                      Sub Classes implementation                    **
     **                                                                    **
     ************************************************************************
     **/

    public class ImageAdapter extends BaseAdapter {

        /**
         * Used only to obtain the layout inflater service in getView.
         */
        private Context context;

        /**
         * Shadows the activity's field of the same name; the constructor replaces this empty
         * default with the caller's list.
         */
        private ArrayList<HashMap<String, String>> arrUserGroupList = new ArrayList<HashMap<String, String>>();

        public ImageAdapter(Context context,
                ArrayList<HashMap<String, String>> arrUserGroupList) {
            this.context = context;
            this.arrUserGroupList = arrUserGroupList;
        }

        public int getCount() {
            return arrUserGroupList.size();
        }

        /**
         * Returns the position itself rather than the row map; rows are read by indexing the list
         * with that position.
         */
        public Object getItem(int intPosition) {
            return intPosition;
        }

        public long getItemId(int intPosition) {
            return intPosition;
        }

        public View getView(int intPosition, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // A recycled row view is reused as is, and the layout is inflated only when none is
            // passed in. It is inflated with no parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.user_group_row, null);
            }

            TextView txtUserGroupDesc = (TextView) convertView
                    .findViewById(R.id.usgrTxtDesc);
            // Only the description is shown; the code stays in the map for the click handler.
            txtUserGroupDesc.setText(arrUserGroupList.get(intPosition)
                    .get("jsAuthenDesc"));

            return convertView;
        }
    }

}
