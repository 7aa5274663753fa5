/*
 * Shows a dialog-style screen with the database's license count and storage usage as text and as a
 * used/free pie chart, plus two buttons that open purchase pages in HelpCenter. onCreate runs a
 * fixed sequence. doInitial reads server preferences and binds views. doRegister posts to the
 * registration script and fills the server type, database user, quota and license fields.
 * doGetDataUsage uses those fields to pick and call a usage script and compute quota figures, and
 * setData renders them. Each step reads instance fields written by the step before, and both
 * requests return their responses directly inside onCreate.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudInfo extends Activity {

    private SharedPreferences spfServerInfo;
    private String DefaultServerType, DefaultServerName, DefaultDatabaseName, DefaultGroupName, DefaultDeviceID;
    private String DefaultPosID, DefaultDateFormat;
    private String DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl;
    private String urlMainServer;

    private TextView txtCals, txtUsedSpacePerc, txtFreeSpacePerc, txtCapacity;
    TextView txtUsedSpace;
    private Button butShopCloud, butShopCals;

    /**
     * Remaining quota in kilobytes and that remainder as a percentage of the quota; written by
     * doGetDataUsage and read by setData.
     */
    private float sysfltRemainQuota, sysfltRemainPerc;

    /**
     * Filled by doRegister from the registration response and by doGetDataUsage from the usage
     * response. They are given numeric defaults before each parse, so later Float.valueOf calls
     * still receive a number when a response cannot be parsed.
     */
    private String  _strDatabaseName, _strDatabaseQuota, _strDataUsageKb, _strServerType;
    private String  _strLicenseAllow, _strLicenseUse, _strDatabaseUser;

    PieChart pieChart;
    TextView txtFreeSpace;
    private float fltCapacityMb, fltUsedSpaceMb, fltFreeSpaceMb;
    private int intCapacitykb, intUsedSpacekb, intFreeSpacekb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_info);
        // Order matters: doRegister needs the preferences and views from doInitial, doGetDataUsage
        // needs the server type, database user and quota set by doRegister, and setData needs the
        // figures computed by doGetDataUsage.
        doInitial();
        doRegister();
        doGetDataUsage();
        setData();
        onShopCloud();
        onShopCals();
    }

    private void onShopCloud() {
        butShopCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View myView) {
                doShopCloud();
            }
        });
    }

    private void onShopCals() {
        butShopCals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View myView) {
                doShopCals();
            }
        });
    }

    private void doShopCloud() {
        // Builds the purchase page URL from the default_base_security host resource and hands it
        // to HelpCenter through the sUrl extra; doShopCals differs only in the page name.
        String rUrl = "http://" + getText(R.string.default_base_security) + "/" + "ShopCloud.php";
        System.out.println(rUrl);
        Intent newActivity = new Intent(CloudInfo.this, HelpCenter.class);
        newActivity.putExtra("sUrl", rUrl);
        startActivity(newActivity);
    }

    private void doShopCals() {
        String rUrl = "http://" + getText(R.string.default_base_security) + "/" + "ShopCals.php";
        System.out.println(rUrl);
        Intent newActivity = new Intent(CloudInfo.this, HelpCenter.class);
        newActivity.putExtra("sUrl", rUrl);
        startActivity(newActivity);
    }

    private void doInitial() {

        //--- SoftInput KeyboardHidden ----
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity= Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // This assignment replaces the gravity set two lines above, so the window ends up
        // centered.
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Touches outside the dialog do not close it; only the close image or the back key ends
        // the screen.
        setFinishOnTouchOutside(false);

        //---- Preference Server ----
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        // Defaults to C when unset; doGetDataUsage recognises only C and L.
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "A01");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
        DefaultPosID = spfServerInfo.getString("prfPosID", "");
        DefaultDateFormat = spfServerInfo.getString("prfDateFormat", "DMY");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        // DefaultBaseUrl targets the configured server and is used for C usage requests, while
        // urlMainServer targets the fixed host from resources and serves the registration script.
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        urlMainServer = "http://" + getText(R.string.default_base_security) + "/" + getText(R.string.default_base_directory) + "/Scripts/";

        txtCals = (TextView) findViewById(R.id.cldTxtCals);
        txtUsedSpace = (TextView) findViewById(R.id.cldtxtUsedSpace);
        txtFreeSpace = (TextView) findViewById(R.id.cldTxtFreeSpace);
        txtUsedSpacePerc = (TextView) findViewById(R.id.cldTxtUsedSpacePerc);
        txtFreeSpacePerc = (TextView) findViewById(R.id.cldTxtFreeSpacePerc);
        txtCapacity = (TextView) findViewById(R.id.cldTxtCapacity);

        butShopCloud = findViewById(R.id.cldButBuyCloud);
        butShopCals = findViewById(R.id.cldButBuyCals);

        ImageView ibtClose = (ImageView) findViewById(R.id.cldIbtClose);
        ibtClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View myView) {
                // Goes through onBackPressed so closing also skips the transition animation.
                onBackPressed();
            }});

        TextView txtServerName = (TextView) findViewById(R.id.cldTxtServerName);
        txtServerName.setText(DefaultServerName);

        TextView txtCloudID = (TextView) findViewById(R.id.cldTxtCloudID);
        txtCloudID.setText(DefaultDatabaseName);

        pieChart = (PieChart) findViewById(R.id.piechart);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent myKEvent) {
        return super.onKeyDown(keyCode, myKEvent);
    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(0, 0);
        finish();
    }

    private void setData() {
        // Four decimals keep small usages visible: 10 kb is 10/1024 = 0.009765625 Mb, printed as
        // 0.0098.
        DecimalFormat dfm = new DecimalFormat("##,###,##0.0000");

        String dfmUseSpace = dfm.format(fltUsedSpaceMb);
        String dfmFreeSpace = dfm.format(fltFreeSpaceMb);
        String dfmCapacity = dfm.format(fltCapacityMb);

        // The free percentage is truncated, not rounded, and used is its complement, so the two
        // always sum to 100: a remaining share of 99.99 gives 99% free and 1% used. With a quota
        // of 0 and usage of 0 the share is 0/0 = NaN, which casts to 0 and shows 100% used.
        int intFreeSpace = (int) sysfltRemainPerc;
        int intUsedSpace = 100 - intFreeSpace;

        txtUsedSpacePerc.setText(Integer.toString(intUsedSpace)+"%");
        txtFreeSpacePerc.setText(Integer.toString(intFreeSpace)+"%");

        txtUsedSpace.setText(dfmUseSpace+" Mb");
        txtFreeSpace.setText(dfmFreeSpace+" Mb");
        txtCapacity.setText(dfmCapacity+" Mb");

        // Slice values are the integer percentages, so the chart proportions match the percentage
        // labels rather than the Mb figures.
        pieChart.addPieSlice(new PieModel("UsedSpace", intUsedSpace, Color.parseColor("#EF5350")));
        pieChart.addPieSlice(new PieModel("FreeSpace", intFreeSpace, Color.parseColor("#66BB6A")));
        pieChart.startAnimation();
    }

    private void doGetDataUsage() {
        String url = "";

            //----- Server Type ----
            if (DefaultServerType.matches("L")) {
                _strServerType = DefaultServerType;
                _strDatabaseUser = DefaultDatabaseName;
            }

            // If the server type is neither C nor L, url stays empty.
            if (_strServerType.matches("C")) {
                url = DefaultBaseUrl + "/Scripts/GetDataUsage.php";

            } else if (_strServerType.matches("L")) {
                // Local servers host the script under a directory named after the database rather
                // than under the app root and version.
                url = "http://" + DefaultServerName + "/" + DefaultDatabaseName
                        + "/Scripts/" + "GetDataUsage.php";
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
            params.add(new BasicNameValuePair("sServerType", _strServerType));
            params.add(new BasicNameValuePair("sDefaultDatabaseName", _strDatabaseUser));

            String resultServer = Utils.getHttpPost(url, params);

            /*** Default Value Of CloudPOS ***/
            _strDataUsageKb = "0";

            try {
                JSONObject json = new JSONObject(resultServer);
                _strDatabaseName = json.getString("DatabaseName");
                _strDataUsageKb = json.getString("DataUsageKb");

            } catch (JSONException e) {
                e.printStackTrace();
                Utils.doNetworkBroken(CloudInfo.this);
            }

            float fltDatabaseQuota = 0;
            float fltDataUsageKb = 0;

            // Branches on the stored preference type. For C the quota comes from
            // rg_database_quota; for L fixed figures of 10 kb used out of 100*1024 = 102400 kb are
            // shown. Any other type leaves both at 0.
            if (DefaultServerType.matches("C")) {
                fltDataUsageKb = Float.valueOf(_strDataUsageKb);
                fltDatabaseQuota = Float.valueOf(_strDatabaseQuota);

            } else if (DefaultServerType.matches("L")) {
                fltDataUsageKb = 10;
                fltDatabaseQuota = 100*1024;
            }

            //---- CLoud Quota ----
            sysfltRemainQuota = fltDatabaseQuota - fltDataUsageKb;
            // Example for L: remain = 102400 - 10 = 102390 kb, and the percentage is
            // 102390*100/102400 ≈ 99.99.
            sysfltRemainPerc = (sysfltRemainQuota * 100) / fltDatabaseQuota;

            //---- Cloud Capacity ----
            fltCapacityMb = fltDatabaseQuota / 1024;
            fltUsedSpaceMb = fltDataUsageKb / 1024;
            fltFreeSpaceMb = fltCapacityMb - fltUsedSpaceMb;

            //---- Debug Only ----
            System.out.println("Remain Quota/Perc = "+sysfltRemainQuota+"/"+sysfltRemainPerc);

    }

    /**
     * Posts the database name to GetRegister.php on the fixed host and copies the registration
     * record into fields. Defaults are set first so later steps read zeros and empty strings when
     * parsing fails. On a JSON error it reports a broken network through Utils and returns false,
     * and the license label keeps its layout text.
     */
    private boolean doRegister() {
        String url = urlMainServer + "GetRegister.php";
        System.out.println("url RegisterCheck =:" + url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));

        String resultServer = Utils.getHttpPost(url, params);

        /*** Default Value Of CloudPOS  && Register ***/
        String strStatusCode, strRegisterType;
        _strDatabaseUser = ""; _strServerType = "";
        _strDataUsageKb = "0.00"; _strDatabaseQuota = "0.00";
        _strLicenseAllow = "0"; _strLicenseUse = "0";

        try {
            JSONObject json = new JSONObject(resultServer);
            strStatusCode = json.getString("rg_found");
            // getString throws JSONException for a missing key, so rg_status, rg_register_date and
            // rg_expire_date must be present for the record to be accepted.
            json.getString("rg_status");
            strRegisterType = json.getString("rg_type");
            _strDatabaseUser = json.getString("rg_database_user");
            json.getString("rg_register_date");
            json.getString("rg_expire_date");

            //---- Get Data Usage ----
            _strServerType = json.getString("rg_server_type");
            _strDatabaseQuota = json.getString("rg_database_quota");

            //----- LicenseCount -----
            _strLicenseAllow = json.getString("rg_license_allow");
            _strLicenseUse = json.getString("rg_license_use");
            // Shows licenses as used/allowed, for example 3/5.
            txtCals.setText(_strLicenseUse+"/"+ _strLicenseAllow);

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.doNetworkBroken(CloudInfo.this);
            return false;
        }

        if (strStatusCode.equals("Y")) {
            strRegisterType.equals("Trail");
        }
        return true;
    }

}
