/*
 * Shows a read-only system information screen listing the app version, device ID, server, database
 * quota and usage, user, company and license details. onCreate runs fixed steps in order:
 * doInitial reads the saved preferences and builds the base URLs, three methods fetch license,
 * usage and owner data over HTTP POST into fields, and doBuildList turns those fields into rows
 * for the ListView. Later steps read what earlier ones stored. doGetLicenseInfo may replace the
 * server type that doGetDataUsage then branches on, and doBuildList must run last because it only
 * reads fields. Pressing back opens SettingMenu and closes this screen.
 */
package biz.syriro.foodcourtcc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

public class SystemInfo extends AppCompatActivity {
	private String DefaultBaseVer;
    private String DefaultAppRoot;
    private String DefaultBaseUrl;
    public String DefaultServerName ;
    public String DefaultGroupName ;
    public String DefaultDatabaseName;
    public String DefaultImageBuffering;
    private SharedPreferences spfServerInfo;
    private TextView txtTitle;
    private ListView lstView;
    ArrayList<HashMap<String, String>> MyArrList;
    private ArrayList<HashMap<String, String>> arrUserGroupList;
    private String DefaultServerType;
    private String DefaultUserName;
    private String DefaultCache;
    private String DefaultDeviceID;
    private String strversion;
    private String strStatusCode;
    private String strRegisterType;
    private String strRegisterDate;
    private String strExpireDate;
    private String strLicenseAllow;
    private String strActivateUser;
    private String strDatabaseQuota;
    private String strDatabaseUser;
    private String strServerType;
    private String strOwnerName;
    private String strAddress1;
    private String strAddress2;
    private String strZipCode;
    private String strPhone;
    private String strFax;
    private String strEmail;
    private String urlAuthen;
    private String _strServerType ;
    private String _strDatabaseUser ;
    private String _strDatabaseName ;
    private float fltDatabaseQuota ;
    private String _strDataUsageKb ;
    private float fltDataUsageKb;
    private float sysfltRemainQuota;
    private float sysfltRemainPerc;
    private String dfRemainQuota;
    private String dfRemainPerc;

    /**
     * The calls below depend on their order, because each later step reads fields filled by an
     * earlier one, so reordering them would leave those fields unset when they are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.system_info);

        doInitial();
        doGetVersion();
        doGetLicenseInfo();
        doGetDataUsage();
        doGetOwnerProfile();
        doBuildList();
    }
    /**
     * Each row is a map with keys Line1 to Line3, and the SimpleAdapter binds these keys in order
     * to the three TextViews of system_info_row. Values are read as they stand after the fetch
     * methods ran, so a fetch that failed early leaves its text unset in the row.
     */
    private void doBuildList(){
        //setup list item to values
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Line1","Version");
        map.put("Line2",strversion);
        map.put("Line3"," ");
        items.add(map);
        map = new HashMap<String, String>();
        map.put("Line1","Device ID.");
        map.put("Line2",DefaultDeviceID);
        map.put("Line3","");
        items.add(map);
        map = new HashMap<String, String>();
        map.put("Line1","Server");
        map.put("Line2",DefaultServerName);
        map.put("Line3", " ");
        items.add(map);

        map = new HashMap<String, String>();
        // String.matches tests the whole string as a regex, so only a server type of exactly "L"
        // adds the (LSL) suffix.
        if(DefaultServerType.matches("L")){
            map.put("Line1","Database : " + DefaultDatabaseName + " (LSL)");
        }else{
            map.put("Line1","Database : " + DefaultDatabaseName );
        }
        // The quota is shown as the raw server string, while usage is the float set in
        // doGetDataUsage, so usage prints in Java float form such as 10.0.
        map.put("Line2","Quota/Usage : " + strDatabaseQuota + "Kb/" + fltDataUsageKb + "Kb");
        map.put("Line3","Remain : " + dfRemainQuota + "Kb = " + dfRemainPerc + "%");
        items.add(map);
        map = new HashMap<String, String>();
        map.put("Line1","User");
        map.put("Line2",DefaultUserName);
        map.put("Line3","");
        items.add(map);
        map = new HashMap<String, String>();
        map.put("Line1","Company");
        map.put("Line2",strOwnerName);
        map.put("Line3",strAddress1 + " " + strAddress2 + " " + strZipCode);
        items.add(map);
        map = new HashMap<String, String>();
        map.put("Line1","+License");
        map.put("Line2", "Register Type : " + strRegisterType + " (Activate " + strActivateUser + "/" + strLicenseAllow + ")");
        map.put("Line3", "Register Date " + strRegisterDate + " ,Expire Date " + strExpireDate);
        items.add(map);
        SimpleAdapter adapter = new SimpleAdapter(this, items,
                R.layout.system_info_row,
                new String[] {"Line1", "Line2", "Line3"},
                new int[] {R.id.syfrTxtDesc1, R.id.syfrTxtDesc2, R.id.syfrTxtDesc3});
        lstView.setAdapter(adapter);
    }
    /**
     * getPackageInfo with flags 0 returns this app's own PackageInfo, and versionName is the text
     * shown in the Version row.
     */
    private void doGetVersion(){
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        strversion = pInfo.versionName;
    }
    /**
     * Posts the database name to GetLicenseInfo.php on the security host set in doInitial and
     * copies the license fields from the JSON reply into fields for doBuildList.
     */
    private void doGetLicenseInfo(){
        String url = urlAuthen + "GetLicenseInfo.php";
        System.out.println(url);
        String result = "";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
        String resultServer = Utils.getHttpPost(url, nameValuePairs);
        // The quota is preset to "0" so that doGetDataUsage has a numeric string to parse if the
        // reply has no quota.
        strDatabaseQuota = "0";
        try {
            JSONObject jsonResponse = new JSONObject(resultServer);
            strStatusCode = jsonResponse.getString("rg_Status_Code");
            strRegisterType = jsonResponse.getString("rg_type");
            strRegisterDate = jsonResponse.getString("rg_register_date");
            strExpireDate = jsonResponse.getString("rg_expire_date");
            strLicenseAllow = jsonResponse.getString("rg_license_allow");
            strActivateUser = jsonResponse.getString("rg_license_use");
            strServerType = jsonResponse.getString("rg_server_type");
            strDatabaseQuota = jsonResponse.getString("rg_database_quota");
            strDatabaseUser = jsonResponse.getString("rg_database_user");
            // _strServerType takes rg_type, the register type, not rg_server_type. doGetDataUsage
            // only replaces it when the server type is L.
            _strServerType = jsonResponse.getString("rg_type");


        } catch (JSONException e) {
            e.printStackTrace();
            result = getText(R.string.unstable_network).toString();
            // Returning here skips the line below, so on a bad reply DefaultServerType keeps the
            // value read from preferences. The message stored in result is not shown to the user.
            return;
        }
        // The server's rg_server_type replaces the stored preference for this screen only, and
        // doGetDataUsage and doBuildList then branch on this value.
        DefaultServerType = strServerType;
        System.out.println("rg_server_type=" + strServerType);
        System.out.println("rg_database_quota=" + strDatabaseQuota);
    }
    @SuppressWarnings("deprecation")
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The manual call is made only below Eclair. From Eclair on, the framework itself calls
        // onBackPressed for the back key, so calling it here as well would run it twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        // Back always returns to SettingMenu with a slide-right animation, and finish() then
        // removes this screen from the back stack.
        Intent OpenItemMenu = new Intent(SystemInfo.this, SettingMenu.class);
        startActivity(OpenItemMenu);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
    /**
     * Asks GetDataUsage.php for the current usage in Kb and works out the remaining quota and its
     * percentage for the database row.
     */
    private void doGetDataUsage(){
        String url = "";
        _strDatabaseUser = DefaultDatabaseName;
        if (DefaultServerType.matches("L")){
            _strServerType = DefaultServerType;
            _strDatabaseUser =  DefaultDatabaseName;
        }

        // C servers use the versioned base URL. L servers use the server name with the database
        // name as the folder. Any other type leaves url empty.
        if (DefaultServerType.matches("C")){
            url = DefaultBaseUrl + "/Scripts/GetDataUsage.php";
        }else if (DefaultServerType.matches("L")) {
            url = "http://" + DefaultServerName + "/" + DefaultDatabaseName + "/Scripts/GetDataUsage.php";
        }
        System.out.println("url=" + url);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sServerType",DefaultServerType));
        nameValuePairs.add(new BasicNameValuePair("sDefaultDatabaseName", DefaultDatabaseName));
        String resultServer = Utils.getHttpPost(url, nameValuePairs);
        // Usage is preset to "0" so that the parse below gets a number when the reply is not valid
        // JSON. In that case a toast tells the user the network is unreachable.
        _strDataUsageKb = "0";
        try {
            JSONObject jsonResponse = new JSONObject(resultServer);
            _strDatabaseName = jsonResponse.getString("DatabaseName");
            _strDataUsageKb = jsonResponse.getString("DataUsageKb");
        } catch (JSONException e) {
            e.printStackTrace();
            String errMsq = getText(R.string.error_can_not_connect_to_network).toString();
            Toast.makeText(this, errMsq, Toast.LENGTH_SHORT).show();
        }

        fltDataUsageKb = 0;
        fltDatabaseQuota = 0;
        // For C the numbers come from the two replies. For L both are fixed: 100*1024 = 102400
        // quota and 10 usage give 102390 remaining and 99.99 percent.
        if (DefaultServerType.matches("C")){
            fltDataUsageKb = Float.valueOf(_strDataUsageKb);
            fltDatabaseQuota = Float.valueOf(strDatabaseQuota);
        }else if (DefaultServerType.matches("L")){
            fltDataUsageKb = 10f;
            fltDatabaseQuota = 100*1024;
        }
        DecimalFormat sysfltdf ;
        // The pattern groups by thousands and keeps two decimals, so 1234.5 formats as "1,234.50".
        sysfltdf = new DecimalFormat("##,###,##0.00");
        sysfltRemainQuota = fltDatabaseQuota - fltDataUsageKb;
        // The percentage is the remainder over the quota, for example quota 2000 and usage 500
        // give 1500 remaining and 75.00 percent.
        sysfltRemainPerc  = 100 *  sysfltRemainQuota / fltDatabaseQuota;
        dfRemainQuota = sysfltdf.format(sysfltRemainQuota);
        dfRemainPerc  = sysfltdf.format(sysfltRemainPerc);
    }
    /**
     * Fetches the owner profile for owner ID 1 as a JSON array and copies each element's name,
     * address, zip code, phone, fax and email into the owner fields.
     */
    private void doGetOwnerProfile(){
        String _sownerid = "1" ;
        String url = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sOwnerID", _sownerid));
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        JSONArray jArray ;
        try {
            String result = Utils.getJSONUrl(url,nameValuePairs);
            jArray = new JSONArray(result);
            JSONObject json_data;
            MyArrList = new ArrayList<HashMap<String, String>>();
            for(int i=0;i<jArray.length();i++){
                json_data = jArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("mOwnerName", json_data.getString("Name"));
                map.put("mAddress1", json_data.getString("Address1"));
                map.put("mAddress2", json_data.getString("Address2"));
                map.put("mZipCode", json_data.getString("ZipCode"));
                map.put("mPhone", json_data.getString("Phone"));
                map.put("mFax", json_data.getString("Fax"));
                map.put("mEmail", json_data.getString("Email"));
                MyArrList.add(map);
                // The fields are set on every pass, so with several elements the last one's values
                // are the ones shown. An empty array leaves them as they were.
                strOwnerName = MyArrList.get(i).get("mOwnerName");
                strAddress1 = MyArrList.get(i).get("mAddress1");
                strAddress2 = MyArrList.get(i).get("mAddress2");
                strZipCode = MyArrList.get(i).get("mZipCode");
                strPhone = MyArrList.get(i).get("mPhone");
                strFax = MyArrList.get(i).get("mFax");
                strEmail = MyArrList.get(i).get("mEmail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Must run first: it fills the server type, names and URLs that every later step reads.
     */
    private void doInitial(){
        Utils.setStrictMode();
        // The license endpoint is built from string resources rather than from the stored server
        // name, so it does not change with the server chosen in settings.
        urlAuthen = "http://" + getText(R.string.default_base_security) + "/" + getText(R.string.default_base_directory) + "/Scripts/";
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        //set title and icon
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getText(R.string.app_name).toString());
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        actionBar.setDisplayHomeAsUpEnabled(true);
        //set shared preferences
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        // When no server type has been saved it defaults to "C", the cloud branch of
        // doGetDataUsage. Empty names yield URLs without a host.
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
        // The user name comes from a second preferences file, FoodCourtUserInfo, not from the
        // server preferences.
        DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");
        //get from values strings
        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        txtTitle = (TextView) findViewById(R.id.syfTxtTitle);
        txtTitle.setText(getText(R.string.system_info).toString());
        lstView = (ListView) findViewById(R.id.syfLstView);


    }


}
