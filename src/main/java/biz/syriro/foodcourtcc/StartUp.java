/*
 * Sends the user to the first screen named by the sStartUp extra of the launching intent. onCreate
 * reads the same server and user preferences as the menu screens, then doStartup routes.
 * "ProductGallery" opens the gallery, and any other non-empty value is resolved to an activity
 * class in this package on a background thread, after which this activity finishes. An empty value
 * leaves this activity open with no layout set.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

public class StartUp extends Activity {
    private SharedPreferences spfServerInfo, spfUserInfo;
    private String DefaultServerType, DefaultServerName, DefaultDatabaseName, DefaultUserName, DefaultPassword,
            DefaultAvatar, DefaultBaseUrl, DefaultBaseVer, DefaultAppRoot, DefaultGroupName, DefaultRemember;

    private ImageView imgAvatar;

    /**
     * rStartUp comes from the intent extra; rCallFrom and rPackages are read by the worker thread
     * to form the class name.
     */
    private String rCallFrom, rPackages, rStartUp;
    private ProgressDialog progressDialog;
    private Intent goMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // doInitial must run first because doStartup reads rStartUp.
        doInitial();
        doStartup();
    }

    private void doInitial() {

        spfServerInfo = getSharedPreferences("FoodCourtServerPref", Context.MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", null);
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", null);
        DefaultGroupName = spfServerInfo.getString("prfGroupName", null);

        spfUserInfo = getSharedPreferences("FoodCourtUserInfo", Context.MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", null);
        DefaultPassword = spfUserInfo.getString("prfPassword", null);
        DefaultAvatar = spfUserInfo.getString("prfAvatar", null);
        DefaultRemember = spfUserInfo.getString("prfRemember", "0");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        Intent callFrom = getIntent();
        // getStringExtra returns null when the extra is absent, and doStartup calls matches on the
        // result, so the launching intent has to supply sStartUp.
        rStartUp = callFrom.getStringExtra("sStartUp");

    }

    private void doStartup() {
        // An empty value means no screen is opened.
        if (!rStartUp.matches("")) {
            if (rStartUp.matches("ProductGallery")) {
                doProductGallery();
            } else {

                rCallFrom = rStartUp;
                rPackages = "biz.syriro.foodcourtcc.";
                goMain = null;

                // Takes the orientation of the activity underneath while the loading dialog shows.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
                progressDialog = ProgressDialog.show(StartUp.this, "", getText(R.string.loading_wait));

                // The start-up value names the activity class to open
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            // For example, "SettingMenu" loads
                            // biz.syriro.foodcourtcc.SettingMenu.
                            String rClassName = rPackages + rCallFrom;

                            // An unknown name dismisses the dialog and returns, leaving this
                            // activity in place.
                            Class myclass = Class.forName(rClassName);
                            goMain = new Intent(StartUp.this, myclass);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            return;
                        }
                        startActivity(goMain);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        // Finishing removes this routing screen from the back stack once the
                        // target has started.
                        finish();

                    }
                }.start();

            }

        }
    }

    /**
     * Sends the same extras as the settings menu's gallery path, including sCallFrom
     * "SettingMenu"; this activity is not finished here.
     */
    private void doProductGallery() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        progressDialog = ProgressDialog.show(StartUp.this, "", getText(R.string.loading_wait));

        Thread t = new Thread() {
            @Override
            public void run() {
                try {

                    Intent i = new Intent(StartUp.this, ProductGallery.class);

                    i.putExtra("sTextSearch", "");
                    i.putExtra("sSelectItem", "0");
                    i.putExtra("sCallFrom", "SettingMenu");

                    i.putExtra("sMode", "");

                    i.putExtra("sTraderID", "");
                    i.putExtra("sTraderName", "");
                    i.putExtra("sProductType", "");
                    i.putExtra("sProductCode", "");
                    i.putExtra("sProductName", "");
                    i.putExtra("sRetailPrice", "");
                    i.putExtra("sRemark", "");
                    i.putExtra("sImageUrl", "");

                    startActivity(i);

                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                } catch (Exception e) {

                    Log.e("tag", e.getMessage());

                }
                // Runs whether or not the start attempt threw, so the dialog does not stay on
                // screen.
                progressDialog.dismiss();
            }
        };
        t.start();

    }


}
