/*
 * Shows a grid of settings entries fetched from the server and opens the activity that the tapped
 * entry names. onCreate calls doInitial, which reads the saved server and user preferences, builds
 * the base URL and draws the avatar. doShowData then posts the user's type, level and group to
 * GetMenu.php and fills three parallel arrays. Those arrays back both the LazyMenu adapter and the
 * click handler. A tap either opens the product gallery with blank search extras, or resolves the
 * entry code to a class in this package on a background thread and finishes this screen. Back
 * returns to MainMenu.
 */
package biz.syriro.foodcourtcc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class SettingMenu extends AppCompatActivity {

    /**
     * The two preference files hold the server connection details and the signed-in user's
     * details; doInitial reads both once.
     */
    private SharedPreferences spfServerInfo, spfUserInfo;
    /**
     * Values copied from preferences and string resources in doInitial; server name, app root and
     * base version make up the menu, image and help URLs.
     */
    private String DefaultServerType, DefaultServerName, DefaultDatabaseName, DefaultUserName, DefaultPassword,
            DefaultAvatar, DefaultBaseUrl, DefaultBaseVer, DefaultAppRoot, DefaultGroupName, DefaultRemember,
            DefaultUserType, DefaultUserLevel, DefaultUserGroup;

    private ImageView imgAvatar;

    /**
     * rCallFrom holds the tapped menu code and rPackages the package prefix; the worker thread
     * joins them into a class name.
     */
    private String rCallFrom, rPackages;
    private ProgressDialog progressDialog;
    private Intent goMain;

    /**
     * arrMenuList holds one map per server row; mAppCode, mAppTranSlate and mAppImage copy it by
     * position, so index i of each array describes grid cell i and the click position indexes
     * mAppCode directly.
     */
    private ArrayList<HashMap<String, String>> arrMenuList;
    private String[] mAppCode, mAppTranSlate, mAppImage;
    private GridView grdItem;
    /**
     * Kept as a field so the options menu can clear its image cache and redraw the grid.
     */
    LazyMenu adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setTitle(getText(R.string.app_name).toString());
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        // This overrides the call just above, so the logo appears only as the up indicator set
        // next.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();

        setContentView(R.layout.main_menu);

        // doInitial runs after setContentView because it looks up the title and avatar views, and
        // before doShowData, which needs the base URL and database name.
        doInitial();

        // grdItem has to be assigned before doShowData sets the adapter on it.
        grdItem = (GridView) findViewById(R.id.mnmGrvItem);

        doShowData();

        grdItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // matches with an empty pattern is true only for the empty string, so an entry
                // with a blank code ignores the tap; "ProductGallery" is matched exactly and takes
                // its own path.
                if (!mAppCode[position].matches("")) {
                    if (mAppCode[position].matches("ProductGallery")) {
                        doProductGallery();
                    } else {

                        rCallFrom = mAppCode[position];
                        rPackages = "biz.syriro.foodcourtcc.";
                        goMain = null;

                        // SCREEN_ORIENTATION_BEHIND takes the orientation of the activity
                        // underneath while the loading dialog is up.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
                        // The dialog is dismissed here only when the class lookup fails; on
                        // success this screen finishes instead.
                        progressDialog = ProgressDialog.show(SettingMenu.this, "", getText(R.string.loading_wait));

                        // The menu code names the activity class to open
                        new Thread() {
                            @Override
                            public void run() {
                                try {

                                    // For example, code "Reports" loads class
                                    // biz.syriro.foodcourtcc.Reports, so a code must be a
                                    // simple class name in this package.
                                    String rClassName = rPackages + rCallFrom;

                                    // An unknown code throws ClassNotFoundException, which
                                    // dismisses the dialog and leaves the user on this menu.
                                    Class myclass = Class.forName(rClassName);

                                    goMain = new Intent(SettingMenu.this, myclass);

                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                    return;
                                }
                                startActivity(goMain);

                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                                // Finishing removes this menu from the back stack once the target
                                // screen has been started.
                                finish();

                            }
                        }.start();

                    }


                }
            }
        });
    }


    /**
     * Opens ProductGallery with every search and product extra blank, sSelectItem "0" and
     * sCallFrom "SettingMenu"; unlike the class-name path, this screen is not finished.
     */
    private void doProductGallery() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        progressDialog = ProgressDialog.show(SettingMenu.this, "", getText(R.string.loading_wait));

        Thread t = new Thread() {
            @Override
            public void run() {
                try {

                    Intent i = new Intent(SettingMenu.this, ProductGallery.class);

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


    private void doInitial() {

        // Runs first, before doShowData makes its request on the main thread.
        Utils.setStrictMode();

        spfServerInfo = getSharedPreferences("FoodCourtServerPref", Context.MODE_PRIVATE);
        // Missing keys fall back to server type "C", user type "U", and level and group "0"; a
        // missing server name is concatenated as the text "null" in every URL.
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", null);
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", null);
        DefaultGroupName = spfServerInfo.getString("prfGroupName", null);

        spfUserInfo = getSharedPreferences("FoodCourtUserInfo", Context.MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", null);
        DefaultPassword = spfUserInfo.getString("prfPassword", null);
        DefaultAvatar = spfUserInfo.getString("prfAvatar", null);
        DefaultRemember = spfUserInfo.getString("prfRemember", "0");
        DefaultUserType = spfUserInfo.getString("prfUserType", "U");
        DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
        DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        TextView txtTitle = (TextView) findViewById(R.id.mnuTxtTitle);
        txtTitle.setText(getText(R.string.menu_setting));

        imgAvatar = (ImageView) findViewById(R.id.sysAvatar);

        // imgAvatar must be found above before doGetAvatar draws into it.
        doGetAvatar();

    }

    private void doShowData() {

        // Menu images resolve under the System folder at the app root, not under the versioned
        // base URL.
        String vUrlHead = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/System/";

        String url = DefaultBaseUrl + "/Scripts/GetMenu.php";
        System.out.println("url=" + url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sMenuGroup", "Setting"));
        params.add(new BasicNameValuePair("sUserType", DefaultUserType));
        params.add(new BasicNameValuePair("sUserLevel", DefaultUserLevel));
        params.add(new BasicNameValuePair("sUserGroup", DefaultUserGroup));

        JSONArray json;
        // The arrays start empty so that the adapter and click handler have arrays even when the
        // request fails before parsing.
        mAppCode = new String[0];
        mAppTranSlate = new String[0];
        mAppImage = new String[0];
        try {

            // On a parse error the arrays stay empty or partly filled, and are still handed to the
            // adapter.
            json = new JSONArray(Utils.getJSONUrl(url, params));

            arrMenuList = new ArrayList<HashMap<String, String>>();
            mAppCode = new String[json.length()];
            mAppTranSlate = new String[json.length()];
            mAppImage = new String[json.length()];

            for (int i = 0; i < json.length(); i++) {
                JSONObject e = json.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("mAppCode", e.getString("AppCode"));
                map.put("mAppTranSlate", e.getString("AppTranSlate"));
                map.put("mAppImage", vUrlHead + e.getString("AppImage"));

                arrMenuList.add(map);

                mAppCode[i] = arrMenuList.get(i).get("mAppCode");
                mAppImage[i] = arrMenuList.get(i).get("mAppImage");

                // The translation key names a string resource; unknown keys show as empty text
                String vTranSlate = arrMenuList.get(i).get("mAppTranSlate");
                // getIdentifier returns 0 when no string resource has that name.
                int textId = getResources().getIdentifier(vTranSlate, "string", getPackageName());
                String rTextTranslate = (textId == 0) ? "" : (String) getResources().getText(textId);

                mAppTranSlate[i] = rTextTranslate;

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.doNetworkBroken(SettingMenu.this);
        }

        // Built after the try block, so the grid is filled with whatever rows were parsed,
        // possibly none.
        adapter = new LazyMenu(this, mAppCode, mAppTranSlate, mAppImage);
        grdItem.setAdapter(adapter);

        ImageView imgAvatar = (ImageView) findViewById(R.id.sysAvatar);
        // Tapping the avatar opens ChangePassword without finishing this screen.
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingMenu.this, ChangePassword.class);
                startActivity(i);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed by hand only below ECLAIR; later versions call
        // onBackPressed themselves, and the key still goes to super in both cases.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the saved avatar path through Utils.loadBitmap, scales it to 500 by 500 and rounds it;
     * a null path or any exception falls back to the bundled image.
     */
    private void doGetAvatar() {

        String rAvatar = DefaultAvatar;

        if (DefaultAvatar == null) {
            doDefaultAvatar();
        } else {

            try {

                Bitmap bMap = Utils.loadBitmap(rAvatar);

                bMap = Bitmap.createScaledBitmap(bMap, 500, 500, true);

                Bitmap bMapRounded = Utils.getRoundedRectBitmap(bMap, 500);

                imgAvatar.setImageBitmap(bMapRounded);

            } catch (Exception e) {

                doDefaultAvatar();
            }

        }

    }

    /**
     * Uses the same 500 by 500 scaling and rounding as the saved avatar, so both look alike.
     */
    private void doDefaultAvatar() {
        Bitmap bMapBase = BitmapFactory.decodeResource(this.getResources(), R.drawable.fc_avatar);
        Bitmap bMap = Bitmap.createScaledBitmap(bMapBase, 500, 500, true);

        Bitmap bMapRounded = Utils.getRoundedRectBitmap(bMap, 500);

        imgAvatar.setImageBitmap(bMapRounded);
    }


    @Override
    public void onBackPressed() {

        // Opens MainMenu with the reverse slide and finishes this screen.
        startActivity(new Intent(SettingMenu.this, MainMenu.class));

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cache, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_cache) {
            // The adapter exists by now because onCreate calls doShowData; notifyDataSetChanged
            // makes the grid fetch its images again after the cache is cleared.
            adapter.imageLoader.clearCache();
            adapter.notifyDataSetChanged();
        } else if (item.getItemId() == R.id.action_setting) {
            startActivity(new Intent(this, ServerPreference.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (item.getItemId() == R.id.action_help) {
            String rUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Help/Menu.html";
            System.out.println("rUrl=" + rUrl);
            Intent intent = new Intent(SettingMenu.this, HelpCenter.class);
            intent.putExtra("sUrl", rUrl);
            startActivity(intent);
        }

        // The result from super is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }


}
