/*
 * Main menu shown after login. It reads server and user settings from shared preferences, builds a
 * base URL, posts the user's type, level and group to the server's menu script, and shows the
 * returned entries in a grid through LazyMenu. Tapping an entry turns its code into a class name
 * in this package and starts that activity, then closes the menu. Back asks for confirmation and,
 * on yes, clears the saved password before going to Login. onCreate must call doInitial before
 * doShowData, because doShowData uses the server name, base URL and user fields that doInitial
 * sets.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends AppCompatActivity {
	 
	//Explicit 
	private ArrayList<HashMap<String, String>> arrMenuList;
	/**
	 * Parallel arrays filled by doShowData; index i describes the same grid entry in all three,
	 * and the click listener reads mAppCode by position.
	 */
	private String[] mAppCode, mAppTranSlate, mAppImage;
	
	private GridView grdItem; 
	LazyMenu adapter;
	
	private SharedPreferences spfServerInfo, spfUserInfo; 
	private String DefaultServerType;
	private String DefaultServerName, DefaultDatabaseName, DefaultGroupName;
	private String DefaultUserName, DefaultPassword, DefaultAvatar, DefaultRemember, DefaultUserType, DefaultUserLevel, DefaultUserGroup;
	/**
	 * DefaultBaseUrl is built in doInitial from the server name, the root and the version.
	 */
	private String DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl; 
	
	private String rCallFrom, rPackages;
	private Intent goMain;
	
	private ImageView imgAvatar;
	private ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//-->APP LOGO & TITLE<--//
		ActionBar aBar = getSupportActionBar();
		aBar.setTitle(getText(R.string.app_name).toString());

		aBar.setDisplayUseLogoEnabled(true);
		aBar.setDisplayShowHomeEnabled(true); 

		// This later call with false is the one in effect, so the home logo is not shown.
		aBar.setDisplayShowHomeEnabled(false); 
		// The up indicator is replaced by the app logo.
		aBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		aBar.setDisplayHomeAsUpEnabled(true); 
	
		//-->CONSTANT<--//
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		
		// The layout must be set before doInitial, which looks up the avatar view and draws into
		// it.
		setContentView(R.layout.main_menu);
		
		doInitial();
		//Bind Widget
		grdItem =(GridView) findViewById(R.id.mnmGrvItem);
		//Show Data
		doShowData();
		//Set Action on Grid-Item
		grdItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// matches("") is true only for an empty string, so an entry with no code ignores
		    	// taps.
		    	if (!mAppCode[position].matches("")) {
		    		rCallFrom = mAppCode[position];
		    		// The code is used as a simple class name; for example, code "X" resolves to
		    		// biz.syriro.foodcourtcc.X.
		    		rPackages = "biz.syriro.foodcourtcc.";
		    		goMain = null;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
					
					// The progress dialog stays up while the target class is resolved on a
					// background thread.
					progressDialog = ProgressDialog.show(MainMenu.this, "", getText(R.string.loading_wait));
					new Thread() {
						public void run() {
							try{
								// Menu entries name activity classes in this package
								String strClass = rPackages + rCallFrom;
								// If no class has that name, ClassNotFoundException dismisses the
								// dialog and the user stays on the menu.
								goMain = new Intent(MainMenu.this, Class.forName(strClass)); 
				 	   	    } catch(ClassNotFoundException e) {
				 	   	    	e.printStackTrace();
				 	   	    	progressDialog.dismiss();
				 	   	    	return;
				 	   	    }
							startActivity(goMain);
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							// The menu finishes after starting the target, so it is removed from
							// the back stack.
							finish();
						}
					}.start();
				}
		    }
		});
	}
	
	private void doInitial() {
		Utils.setStrictMode();
		//Get Server info
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		// Server name, database, group, user name, password and avatar default to null when they
		// were never saved.
		DefaultServerName = spfServerInfo.getString("prfServerName", null);
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", null);
		DefaultGroupName = spfServerInfo.getString("prfGroupName", null);
		//Get User info
		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", null);
		DefaultPassword = spfUserInfo.getString("prfPassword", null);
		DefaultAvatar = spfUserInfo.getString("prfAvatar", null);
		// Defaults when unset: remember "0", user type "U", level and group "0"; type, level and
		// group are what the menu script receives.
		DefaultRemember = spfUserInfo.getString("prfRemember", "0");
		DefaultUserType = spfUserInfo.getString("prfUserType", "U");
		DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
		DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");
		//Connect Url
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://"+DefaultServerName+"/"+DefaultAppRoot+"/"+DefaultBaseVer;
		
		// The avatar view must be bound before doGetAvatar sets a bitmap on it.
		imgAvatar = (ImageView) findViewById(R.id.sysAvatar); 
		//Load Avatar
		doGetAvatar();
	}
	
	private void doShowData() {
		
		// Each entry's AppImage value is appended to this System folder URL to form its image
		// location.
		String rUrlImage = "http://"+DefaultServerName+"/"+DefaultAppRoot+"/System/";
		String urlMenu = DefaultBaseUrl + "/Scripts/GetMenu.php";
		System.out.println("url=" + urlMenu);
		
		List<NameValuePair> nvpMenu = new ArrayList<NameValuePair>();
		// Posted fields: database name, the fixed menu group "Main", and the user's type, level
		// and group.
		nvpMenu.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nvpMenu.add(new BasicNameValuePair("sMenuGroup", "Main")); 
		nvpMenu.add(new BasicNameValuePair("sUserType", DefaultUserType));
		nvpMenu.add(new BasicNameValuePair("sUserLevel", DefaultUserLevel));
		nvpMenu.add(new BasicNameValuePair("sUserGroup", DefaultUserGroup));
		
		// Empty arrays are set first, so if the response cannot be parsed at all the grid gets an
		// adapter with zero rows.
		mAppCode = new String[0];
		mAppTranSlate = new String[0];
		mAppImage = new String[0];
		try { 
			// The response text must be a JSON array; anything else throws JSONException and goes
			// to the catch below.
			JSONArray arrMainList = new JSONArray(Utils.getJSONUrl(urlMenu, nvpMenu));
	
			arrMenuList = new ArrayList<HashMap<String, String>>();
			// The arrays are sized to the response, one slot per entry.
			mAppCode = new String[arrMainList.length()];
			mAppTranSlate = new String[arrMainList.length()];
			mAppImage = new String[arrMainList.length()];
	        
			for (int i = 0; i < arrMainList.length(); i++) {
			    JSONObject jsonObject = arrMainList.getJSONObject(i);
	
				HashMap<String, String> map = new HashMap<String, String>();
			    // getString throws JSONException when a key is missing, which ends the loop and
			    // goes to the catch.
			    map.put("mAppCode", jsonObject.getString("AppCode"));
			    map.put("mAppTranSlate", jsonObject.getString("AppTranSlate"));
			    map.put("mAppImage", rUrlImage + jsonObject.getString("AppImage"));
			     
				arrMenuList.add(map);
				
				mAppCode[i] = arrMenuList.get(i).get("mAppCode");
				mAppImage[i] = arrMenuList.get(i).get("mAppImage");
				
				String rResourseName = arrMenuList.get(i).get("mAppTranSlate");
				//Get Translate
				int resID = getResources().getIdentifier(rResourseName, "string", getPackageName());
				String rAppName="";
				if (resID == 0) {
					rAppName = "";
				}else{
					rAppName = (String) getResources().getText(resID);
				}
				mAppTranSlate[i] = rAppName;
				
			}	
			
		} catch (JSONException e) {
			e.printStackTrace();
			// After a JSON failure the adapter below is still built from whatever the arrays hold.
			Utils.doNetworkBroken(MainMenu.this);
		}
	     
		//Create an custom list view adapter
		adapter =new LazyMenu(this, mAppCode, mAppTranSlate, mAppImage);
		//Asign Adapter to ListView
		grdItem.setAdapter(adapter);
		//Click avatar
		ImageView imgAvatar = (ImageView)findViewById(R.id.sysAvatar);
		// Tapping the avatar opens the change-password screen.
		imgAvatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goChangePassword = new Intent(MainMenu.this, ChangePassword.class);
				startActivity(goChangePassword);
			}
	    });
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Before Eclair the framework does not call onBackPressed, so the back key is routed here
    	// by hand; the event still goes on to super.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
        	    && keyCode == KeyEvent.KEYCODE_BACK
        	    && event.getRepeatCount() == 0) {
        	        //Take care of calling this method on earlier versions of
        	        //the platform where it doesn't exist.
	        onBackPressed();
	    }
        return super.onKeyDown(keyCode, event);
    }
    
	private void doGetAvatar() {
    	//profile picture   	
    	String imageFile = DefaultAvatar;
    	// With no saved avatar, or when loading or scaling it throws, the built-in default is
    	// shown instead.
    	if (DefaultAvatar == null) {
    		doDefaultAvatar();
    	} else {
    		try {
    			Bitmap orgImage = Utils.loadBitmap(imageFile);
    	        // The image is stretched to 500 by 500 whatever its aspect ratio.
    	        Bitmap resizedbitmap = Bitmap.createScaledBitmap(orgImage, 500, 500, true);
    	        // Create a round rect version.
                Bitmap roundrectbmp = Utils.getRoundedRectBitmap(resizedbitmap, 500);
              //Finally set out new image.
                imgAvatar.setImageBitmap(roundrectbmp);    			
    		} catch (Exception e) {
    			doDefaultAvatar();
    		}
    	}
	}
	
	private void doDefaultAvatar() {
        // The default avatar comes from a drawable and goes through the same scale and rounding
        // steps.
        Bitmap orgImage = BitmapFactory.decodeResource(getResources(), R.drawable.fc_avatar);
        Bitmap resizedbitmap = Bitmap.createScaledBitmap(orgImage, 500, 500, true);
        // Create a round rect version.
        Bitmap roundrectbmp = Utils.getRoundedRectBitmap(resizedbitmap, 500);
      //Finally set out new image.
        imgAvatar.setImageBitmap(roundrectbmp);
	}
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
		popDialog.setTitle(getText(R.string.warning));
		popDialog.setMessage(getText(R.string.logout_desc));
		popDialog.setPositiveButton(getText(R.string.action_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {								
							//exit, log off
							SharedPreferences.Editor spfEditor = spfUserInfo.edit();
							// commit writes the emptied password and the remember flag of "0"
							// before Login starts, so the saved login is gone when it opens.
							spfEditor.putString("prfPassword","");
							spfEditor.putString("prfRemember","0");
							spfEditor.commit();
							
				        	Intent goLogin = new Intent(MainMenu.this, Login.class);
				        	startActivity(goLogin);
				        	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				        	finish();
						}
	            });
		popDialog.setNegativeButton(getText(R.string.action_no),
				new DialogInterface.OnClickListener() {
					// No does nothing beyond closing the dialog.
					public void onClick(DialogInterface dialog, int which) {
				
				}
		});
		popDialog.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_cache) {
            // The adapter is told its data changed so that visible rows redraw and fetch their
            // images again after the cache is cleared.
            adapter.imageLoader.clearCache();
            adapter.notifyDataSetChanged();
        }else if (item.getItemId() == R.id.action_restart) {
			// Restart opens the splash screen without finishing this activity.
			Intent goSplashScreen = new Intent(MainMenu.this, SplashScreen.class);
			startActivity(goSplashScreen);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);			
		}else if (item.getItemId() == R.id.action_setting) {
			Intent goServerPreference = new Intent(MainMenu.this, ServerPreference.class);
			startActivity(goServerPreference);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);			
		}else if (item.getItemId() == R.id.action_help) {
			// The help page is a fixed path under the server root and is passed to HelpCenter as
			// sUrl.
			String rUrl = "http://"+DefaultServerName+"/"+DefaultAppRoot+"/Help/Menu.html";
			System.out.println("rUrl=" + rUrl);
			//Go Help Center...
			Intent goHelpCenter = new Intent(MainMenu.this, HelpCenter.class);
			goHelpCenter.putExtra("sUrl", rUrl);
			startActivity(goHelpCenter);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Returning true shows the inflated menu.
		return true;
	}
}
