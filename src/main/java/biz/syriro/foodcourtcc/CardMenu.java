/*
 * Shows the card menu screen. doInitial reads the server and user settings from shared preferences
 * and builds the base URL. doShowData then fetches the "Card" group's menu rows from the server as
 * JSON and fills the grid through LazyMenu. The arrays mAppCode, mAppTranSlate and mAppImage share
 * the grid's positions, so a tap at position n acts on mAppCode[n]. A tapped code is either
 * "ProductGallery" or the simple name of an activity class in this package, which is found by
 * reflection and started. doInitial must run before doShowData, because doShowData reads
 * DefaultBaseUrl and the user fields it sets.
 */
package biz.syriro.foodcourtcc;

import android.app.ProgressDialog;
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

public class CardMenu extends AppCompatActivity {
	
	/**
	 * Shows the avatar that doGetAvatar loads, or the bundled default.
	 */
	private ImageView imgAvatar;
	private GridView grdItem;
	/**
	 * Settings copied from the "FoodCourtServerPref" and "FoodCourtUserInfo" preferences in
	 * doInitial, with the defaults given there.
	 */
	private String DefaultServerType, DefaultServerName, DefaultDatabaseName, DefaultGroupName;
	private String DefaultRemember, DefaultUserName, DefaultPassword, DefaultAvatar;
	private String DefaultUserType, DefaultUserLevel, DefaultUserGroup, DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl;
	/**
	 * rPackages + rCallFrom form the fully qualified name of the activity to start for a tapped
	 * grid item.
	 */
	private String rCallFrom, rPackages;
    private Intent goMain;
	LazyMenu adapter;
	// These items ist the key for JSON Data
    private String[] mAppCode,mAppTranSlate,mAppImage;
    /**
     * Raw rows keyed "mAppCode", "mAppTranSlate" and "mAppImage"; the arrays above are copied from
     * it.
     */
    private ArrayList<HashMap<String, String>> arrMenuList;
    private ProgressDialog progressDialog;
	
    private SharedPreferences spfUserInfo;
    private SharedPreferences spfServerInfo;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Customize Action Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getText(R.string.app_name).toString());
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // The logo is shown in the up-indicator slot, which setDisplayHomeAsUpEnabled below makes
        // visible.
        actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        actionBar.setDisplayHomeAsUpEnabled(true);

		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();

		// The layout must be set before doInitial, because doInitial looks up the title and avatar
		// views.
		setContentView(R.layout.main_menu);
		doInitial();

	    // The grid must be found before doShowData, which sets its adapter.
	    grdItem = (GridView) findViewById(R.id.mnmGrvItem);
	    doShowData();
		
	    grdItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        {
	            // Rows with an empty code do nothing when tapped.
	            if (!mAppCode[position].matches(""))
	            {
					// matches() compares the whole string, so only the exact code "ProductGallery"
					// takes this branch.
					if (mAppCode[position].matches("ProductGallery"))
					{
						doProductGallery();
					}
					else
					{
						rCallFrom = mAppCode[position];
						// For example, the code "CashCardAdd" resolves to
						// biz.syriro.foodcourtcc.CashCardAdd.
						rPackages = "biz.syriro.foodcourtcc.";
						goMain = null;
						// Orientation follows the activity below while the loading dialog is up.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
						progressDialog = ProgressDialog.show(CardMenu.this, "", getText(R.string.loading_wait));
						Thread timerThread = new Thread()
						{
						    public void run()
						    {
						    	try
								{
									String rActivityName = rPackages + rCallFrom;
									// If no class has that name, ClassNotFoundException is caught,
									// the dialog is closed and the menu stays open.
									goMain = new Intent(CardMenu.this, Class.forName(rActivityName));
								} 
						    	catch (ClassNotFoundException e) 
								{
									e.printStackTrace();
									progressDialog.dismiss();
									return;
								}
						    	startActivity(goMain);
						    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						    	// The menu is finished after a launch, so back from the started
						    	// screen does not return here.
						    	finish();
						    }
						};
						timerThread.start();
					}
	            }
	        }
	    }
	    ); 
}	
    /**
     * Opens ProductGallery with empty search extras, "0" as the selected item and "CardMenu" as
     * the caller. This activity is not finished, so back returns here. The dialog is closed after
     * the start or after any exception.
     */
    private void doProductGallery()
	{
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
    	progressDialog = ProgressDialog.show(CardMenu.this, "", getText(R.string.loading_wait));
		Thread timerThread = new Thread()
		{
			public void run()
			{
				try
				{	
					Intent intent;
					intent = new Intent(CardMenu.this, ProductGallery.class);
					intent.putExtra("sTextSearch","");
					intent.putExtra("sSelectItem","0");
					intent.putExtra("sCallFrom","CardMenu");
					intent.putExtra("sMode","");
					intent.putExtra("sTraderID","");
					intent.putExtra("sTraderName","");
			        intent.putExtra("sProductType","");
			        intent.putExtra("sProductCode","");
			        intent.putExtra("sProductName","");
			        intent.putExtra("sRetailPrice","");
			        intent.putExtra("sRemark","");
			        intent.putExtra("sImageUrl","");
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				} 
				catch (Exception e) 
				{
					Log.e("tag", e.getMessage());
				}
				progressDialog.dismiss();
			}
		};
		timerThread.start();
	}
    /**
     * Loads the preference values, builds DefaultBaseUrl, sets the header title and shows the
     * avatar. The user-type, level and group defaults are "U", "0" and "0".
     */
    private void doInitial()
    {
		// Get Preference data
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", null);
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", null);
        DefaultGroupName = spfServerInfo.getString("prfGroupName", null);
        
        spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", null);
		DefaultPassword = spfUserInfo.getString("prfPassword", null);
		DefaultAvatar = spfUserInfo.getString("prfAvatar", null);
		DefaultRemember = spfUserInfo.getString("prfRemember", "0");
		DefaultUserType = spfUserInfo.getString("prfUserType", "U");
		DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0"); 
		DefaultUserGroup  = spfUserInfo.getString("prfUserGroup","0");
			
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

		// Get Header TextView
		TextView txtTitle = (TextView) findViewById(R.id.mnuTxtTitle);
		txtTitle.setText(getText(R.string.card));
		
		imgAvatar = (ImageView) findViewById (R.id.sysAvatar);
		doGetAvatar();
    }
    private void doShowData()
    {
    	String urlStoreImage = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + "System/";
        // Posts the database, the menu group "Card" and the user's type, level and group to
        // GetMenu.php, which is expected to return a JSON array of rows.
        String url = DefaultBaseUrl + "/" + "Scripts/GetMenu.php";
        System.out.println("url=" + url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sMenuGroup", "Card"));
        params.add(new BasicNameValuePair("sUserType", DefaultUserType));
        params.add(new BasicNameValuePair("sUserLevel", DefaultUserLevel));
        params.add(new BasicNameValuePair("sUserGroup", DefaultUserGroup));
        arrMenuList = new ArrayList<HashMap<String, String>>();
        // The arrays start empty, so a reply that cannot be parsed still gives the adapter
        // zero-length arrays.
        mAppCode = new String[0];
        mAppTranSlate = new String[0];
        mAppImage = new String[0];
        try {
       	    final JSONArray jmenuslist = new JSONArray(Utils.getJSONUrl(url, params)); 
            // Sized from the reply; each loop pass fills one index.
            mAppCode = new String[jmenuslist.length()];
            mAppTranSlate = new String[jmenuslist.length()];
            mAppImage = new String[jmenuslist.length()];
       	    for(int menucount=0; menucount < jmenuslist.length(); menucount++){
	    	   JSONObject menu = jmenuslist.getJSONObject(menucount);
	    	   HashMap<String, String> map = new HashMap<String, String>();
			   map.put("mAppCode", menu.getString("AppCode"));
			   map.put("mAppTranSlate", menu.getString("AppTranSlate"));
			   map.put("mAppImage", urlStoreImage + menu.getString("AppImage"));
			   arrMenuList.add(map);
			   mAppCode[menucount] = arrMenuList.get(menucount).get("mAppCode");
			   mAppImage[menucount] = arrMenuList.get(menucount).get("mAppImage");
			   String mAppTranSlateName = arrMenuList.get(menucount).get("mAppTranSlate");
			   // AppTranSlate names a string resource. getIdentifier returns 0 when no such
			   // resource exists, and then the label is left empty.
			   int mAppTranSlateID = getResources().getIdentifier(mAppTranSlateName, "string", getPackageName());
			   String mAppTranSlateText = mAppTranSlateID == 0 ? "" : (String) getResources().getText(mAppTranSlateID);
			   mAppTranSlate[menucount] = mAppTranSlateText;
       	    }
       	} catch (JSONException ex) {
       		ex.printStackTrace();
       		Utils.doNetworkBroken(CardMenu.this);
        }
         
       	// Built outside the try block, so the grid always receives an adapter.
       	adapter=new LazyMenu(this, mAppCode, mAppTranSlate, mAppImage);
        grdItem.setAdapter(adapter);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Before Eclair the framework did not call onBackPressed, so the Back key is sent to it
    	// here; newer versions call it themselves.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {
            onBackPressed();
        }
	    return super.onKeyDown(keyCode, event);
    }
    /**
     * A null stored avatar, or any exception while loading it, falls back to the bundled image. A
     * loaded image is scaled to 500x500 and then rounded with 500 passed to
     * Utils.getRoundedRectBitmap.
     */
    private void doGetAvatar()
	{
		String mURL = DefaultAvatar;
		if (DefaultAvatar == null)
        {
        	doDefaultAvatar();
        }
		else
		{
			try 
	        {
				Bitmap bitmap;
				bitmap = Utils.loadBitmap(mURL);
	        	bitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
	        	bitmap = Utils.getRoundedRectBitmap(bitmap, 500);
	        	imgAvatar.setImageBitmap(bitmap);
	        }
	        catch (Exception e) 
	        {
	        	doDefaultAvatar();
	        }
		}
	}
    private void doDefaultAvatar()
	{
    	// Bundled avatar, shaped the same way as a loaded one.
    	Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.fc_avatar);;
    	bitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
    	bitmap = Utils.getRoundedRectBitmap(bitmap, 500);
    	imgAvatar.setImageBitmap(bitmap);
	}
    /**
     * Back always leads to SettingMenu, and this activity is finished.
     */
    @Override
    public void onBackPressed() 
    {
    	Intent intent = new Intent(CardMenu.this, SettingMenu.class); 
    	startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    	finish();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.action_cache)
		{
			// Clears the adapter's image cache and redraws the grid.
			adapter.imageLoader.clearCache();
			adapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.action_setting)
        {
			// Opens ServerPreference on top of this menu without finishing it.
			Intent intent = new Intent(CardMenu.this, ServerPreference.class); 
	    	startActivity(intent);
	    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 
		// Options come from R.menu.cache; returning true shows them.
		getMenuInflater().inflate(R.menu.cache, menu);
		return true;
	}
}
