/*
 * Shows every user account of the configured database as a grid of profile images captioned with
 * user names, loaded once from GetUserAccountList.php when the screen is created. doInitial reads
 * server settings and binds the views, doShowData fetches the accounts and fills the parallel
 * arrays the grid adapter draws from, and the click handlers then open UserAccountEdit either for
 * a tapped account or for a new one. arrUserAccountList, mImageFilename and mKeyword share one
 * index, so a grid position selects the matching account.
 */
package biz.syriro.foodcourtcc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount extends AppCompatActivity {
    // Declaration Variable

    private LazyUserAccount adapter;

    private String DefaultServerType, DefaultCache;
    public String DefaultServerName, DefaultDatabaseName, DefaultGroupName;
    private String DefaultUserName;
    private String DefaultBaseUrl, DefaultAppRoot, DefaultBaseVer;
    public String DefaultImageBuffering;
    /**
     * Grid captions: one user name per account, at the same index as in arrUserAccountList.
     */
    String[] mKeyword;
    /**
     * Full profile image URLs built in doShowData, one per account.
     */
    String[] mImageFilename;
    private ArrayList<HashMap<String, String>> arrUserAccountList;
    private GridView grid;
    private TextView txtTitle;
    private String DefaultDeviceID;
    private ImageView IbtAdd;
    private SharedPreferences spfServerInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account);

        // doInitial must come first, since doShowData and the listeners use the grid, the add
        // button and the base URL it sets.
        doInitial();
        doShowData();
        onClickItem();
        onAdd();
    }

    private void onAdd() {
        IbtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { doAdd(); }
        });
    }

    /**
     * Copies the tapped account's fields into UserAccountEdit extras; the display name travels
     * under sRemark.
     */
    private void onClickItem() {
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes arrUserAccountList directly, which holds because the adapter
                // arrays were filled in the same order.
                String strStatus =          arrUserAccountList.get(position).get("mStatus");
                String strMemberID =        arrUserAccountList.get(position).get("mMemberID");
                String strUserName =        arrUserAccountList.get(position).get("mUserName");
                String strPassword =        arrUserAccountList.get(position).get("mPassword");
                String strUserLevel =       arrUserAccountList.get(position).get("mUserLevel");
                String strUserGroup =       arrUserAccountList.get(position).get("mUserGroup");
                String strStartUp =         arrUserAccountList.get(position).get("mStartUp");
                String strImageFileName =   arrUserAccountList.get(position).get("mImageFileName");
                String strUserType =        arrUserAccountList.get(position).get("mUserType");
                String strRemark =          arrUserAccountList.get(position).get("mName");


                Intent edit = new Intent(UserAccount.this, UserAccountEdit.class);
                edit.putExtra("sStatus", strStatus);
                edit.putExtra("sMemberID", strMemberID);
                edit.putExtra("sUserName", strUserName);
                edit.putExtra("sPassword", strPassword);
                edit.putExtra("sUserGroup", strUserGroup);
                edit.putExtra("sStartUp", strStartUp);
                edit.putExtra("sImageFileName", strImageFileName);
                edit.putExtra("sUserType", strUserType);
                edit.putExtra("sRemark",strRemark);
                startActivity(edit);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);


            }
        });

    }

    /**
     * Opens the same edit screen with defaults for a new account: status A, member ID 0, user type
     * U and empty text fields.
     */
    private void doAdd() {
        Intent edit = new Intent(UserAccount.this, UserAccountEdit.class);
        edit.putExtra("sStatus", "A");
        edit.putExtra("sMemberID", "0");
        edit.putExtra("sUserName", "");
        edit.putExtra("sPassword", "");
        edit.putExtra("sUserGroup", "");
        edit.putExtra("sStartUp", "");
        edit.putExtra("sImageFileName", "");
        edit.putExtra("sUserType", "U");
        edit.putExtra("sRemark","");

        startActivity(edit);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void doShowData() {
        // Profile images sit under Data, the database name and Images/Profile below the app root,
        // not under the versioned base URL.
        String DefaultAppImages       = "http://"+this.DefaultServerName+"/"+this.DefaultAppRoot+"/Data/"+this.DefaultDatabaseName+"/Images/Profile/";

        String strURL = this.DefaultBaseUrl+"/Scripts/GetUserAccountList.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", this.DefaultDatabaseName));

        // Starting with empty arrays means a failed request still hands the adapter non-null data.
        arrUserAccountList = new ArrayList<HashMap<String, String>>();
        mImageFilename = new String[0];
        mKeyword = new String[0];
        try {
            String json = Utils.getJSONUrl(strURL, params);
            JSONArray jArray = new JSONArray(json);

            // Sized from the reply so each account gets one image URL and one caption at its own
            // index.
            mImageFilename = new String[jArray.length()];
            mKeyword = new String[jArray.length()];

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("mStatus",      json_data.getString("Status"));
                map.put("mMemberID",    json_data.getString("MemberID"));
                map.put("mUserName",    json_data.getString("Username"));
                map.put("mPassword",    json_data.getString("Password"));
                map.put("mUserLevel",   json_data.getString("UserLevel"));
                // The user group value comes from the AuthenCode field of the reply.
                map.put("mUserGroup",   json_data.getString("AuthenCode"));
                map.put("mStartUp",     json_data.getString("StartUp"));
                map.put("mName",        json_data.getString("Name"));
                map.put("mImageFileName",   json_data.getString("ImageFileName"));
                map.put("mUserType",    json_data.getString("UserType"));

                arrUserAccountList.add(map);
                // The image filename is appended to the profile folder URL built above.
                mImageFilename[i] = DefaultAppImages+arrUserAccountList.get(i).get("mImageFileName");
                mKeyword[i] = arrUserAccountList.get(i).get("mUserName");

                System.out.println("Images=" + mImageFilename[i]);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure is reported through Utils.doNetworkBroken, and the grid is still set
            // up below.
            Utils.doNetworkBroken(UserAccount.this);
        }

        // Context menu registration and adapter setup run whether or not the fetch succeeded.
        registerForContextMenu(grid);
        adapter = new LazyUserAccount(UserAccount.this, mImageFilename, mKeyword );
        grid.setAdapter(adapter);
    }



    /**
     * Before ECLAIR the system does not call onBackPressed, so a first back press is routed to it
     * here; the event still reaches the superclass.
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
        // Back always returns to SettingMenu and finishes this screen, whatever screen opened it.
        startActivity(new Intent(this, SettingMenu.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
        return;

    }

    /**
     * Loads server settings from FoodCourtServerPref and the user name from FoodCourtUserInfo,
     * builds the base URL from server name, app root and base version, and binds the title, add
     * button and grid.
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
        this.DefaultServerType  = spfServerInfo.getString("prfServerType", "C");
        this.DefaultServerName = spfServerInfo.getString("prfServerName", "");
        this.DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName","");
        this.DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        this.DefaultCache = spfServerInfo.getString("prfCache", "0");
        this.DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        //get User Info
        this.DefaultUserName= getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");

        this.DefaultAppRoot  = this.getText(R.string.root).toString();
        this.DefaultBaseVer = this.getText(R.string.base_version).toString();
        this.DefaultBaseUrl = "http://"+this.DefaultServerName+"/"+this.DefaultAppRoot+"/"+this.DefaultBaseVer;

        this.txtTitle = (TextView) findViewById(R.id.uacTxtTitle);
        this.txtTitle.setText(this.getText(R.string.user_account).toString());
        this.IbtAdd = (ImageView) findViewById(R.id.uacFbtAdd);
        this.grid          = (GridView)findViewById(R.id.uacGrdView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        // Returning true makes the inflated help menu visible.
        return true;
    }

}
