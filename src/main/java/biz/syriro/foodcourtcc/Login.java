/*
 * Runs the login screen. It loads server and user settings from shared preferences, derives the
 * device ID and fills the form. When the next button is tapped, or at once if a password was
 * saved, it posts the credentials to the server's login script. An accepted login then passes a
 * chain of checks that share state through fields: doRegister reads the registration record and
 * sets server type, database user and quota; doExpire sets the remaining licence days;
 * doGetDataUsage turns usage and quota into a remaining percentage. Only when all of these pass
 * does doValidUser save the user info and doStartMenu open the next screen.
 */
package biz.syriro.foodcourtcc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
	// Declare 
	private ProgressDialog progressDialog;
	private EditText edtUserID,edtPassword;
	private ImageButton ibtNext;
	private ImageView imgAvatar,sysImgHelp;
	/**
	 * Three preference files are used: server settings, the last user's login info, and the
	 * customer-screen values that doWelcome writes.
	 */
	private SharedPreferences spfServerInfo,spfUserInfo,spfCustomerScreenInfo;
	private String DefaultServerType,DefaultDatabaseName,DefaultGroupName,DefaultServerName,DefaultBaseUrl;
	/**
	 * Built in doGetDeviceID from the Android ID and the eth0 MAC address; doInitial writes it
	 * back to prfDeviceID on every start.
	 */
	private String DEVICE_ID = "";  // Device ID			
	private String DefaultUserName,DefaultPassword,DefaultRemember,DefaultAvatar,DefaultHelp,DefaultUserType,DefaultBaseVer,DefaultAppRoot,DefaultDeviceID;
	private String DefaultUserLevel,DefaultUserGroup;
	private String sysCurrencyType;

	/**
	 * Filled from the login reply in doValidUser. A non-empty _StartUp sends doStartMenu to the
	 * StartUp screen instead of MainMenu, and the other three are saved to preferences on success.
	 */
	private String _StartUp,_UserType,_UserLevel,_UserGroup;
	/**
	 * Server date text read by doGetServerInfo; doExpire takes the year, month and day from fixed
	 * character positions 0-3, 5-6 and 8-9.
	 */
	private String sysDate = "";
	/**
	 * Set by doRegister (database user, server type, quota) and by doGetDataUsage (database name,
	 * usage), so doGetDataUsage relies on doRegister having run first.
	 */
	private String _strDatabaseName,_strDatabaseUser,_strServerType,_strDataUsageKb,_strDatabaseQuota,_strOwnerName,_strCurrencyType;
	private boolean isRemember,PasswordIsChecked;
	private CheckBox cbxRemember;
	/**
	 * Approximate days left on the licence, set only by doExpire. It stays 0 until a check reaches
	 * doExpire, and doValidUser skips the storage test unless it is positive.
	 */
	private int sysRemainLicenseUse = 0;
	// Update ZKC
	private String prfActivity,prfValue1,prfValue2,prfValue3,prfValue4,prfValue5;

	/**
	 * Remaining quota in kilobytes and its percentage, written by doGetDataUsage; doValidUser
	 * reads the percentage.
	 */
	private float sysfltRemainQuota,sysfltRemainPerc;

	private TextView lgnTxtOwnerName;
	
	/**
	 * urlAuthen is the base for the registration scripts, built in doInitial from string
	 * resources; strError holds the text of the last login error.
	 */
	private String urlAuthen,strError,strImageFileName;

	SQLiteDatabase db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		Utils.setStrictMode();

	    // The layout must be set before doInitial, because doInitial binds the views and may log
	    // in straight away.
	    setContentView(R.layout.login);

	    doInitial();   
	    
	    // ibtNext is only bound inside doInitial, so the listener can be attached only after that
	    // call.
	    ibtNext.setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				 if(doValidUser()){
					 doStartMenu();
				 }
			}
	    });

	 }
 	
	protected void onStart() {		
		// This runs on every start, not only on creation, so the customer-screen reset in
		// doWelcome happens each time the screen comes back to the foreground.
		doWelcome();

		super.onStart();		
	 }

	 /**
	  * Only on one specific device brand and model, this resets the customer-screen preferences to
	  * the Welcome activity with five empty values, commits them, and then launches a separate app
	  * package; on any other device it does nothing.
	  */
	 private void doWelcome() {
		 String Brand = android.os.Build.BRAND;
         String Model = android.os.Build.MODEL;
         System.out.println("Brand,Model = " + Brand + " x " + Model);
         
         // matches is a regex test, but with these literal strings it acts as an exact comparison.
         if(Brand.matches("alps") &&  Model.matches("joyasz6580_we_l")){
        	 // Update ZKC
			 SharedPreferences.Editor editorUpdateZKC = spfCustomerScreenInfo.edit();
			 editorUpdateZKC.putString("prfActivity", "Welcome");
			 editorUpdateZKC.putString("prfValue1", "");
			 editorUpdateZKC.putString("prfValue2", "");
			 editorUpdateZKC.putString("prfValue3", "");
			 editorUpdateZKC.putString("prfValue4", "");
			 editorUpdateZKC.putString("prfValue5", "");
			 editorUpdateZKC.commit();
			 
			 String strAppName = "biz.syriro.zkctool";
				startActivity(getPackageManager().getLaunchIntentForPackage(strAppName ));
         }
	 }
	 
	 /**
	  * Posts the database name, user ID and password to Login.php and decides from the STATUS
	  * field whether the user may go on. It returns true only for status 00 when the registration,
	  * licence and storage checks also pass. Along the way it shows toasts or dialogs, loads the
	  * avatar, downloads the logo and rewrites the saved user info.
	  */
	 private boolean doValidUser(){
		final String prmDBF = "sDBF";
		final String prmUserID = "sUserID";
		final String prmPassword = "sPassword";
		
		String url_select = DefaultBaseUrl  + "/Scripts/Login.php";
		System.out.println("url" + url_select);
		String strUsername = edtUserID.getText().toString();
		
		// Set parameter for download data
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair(prmDBF, DefaultDatabaseName));
		param.add(new BasicNameValuePair(prmUserID, edtUserID.getText().toString()));
		param.add(new BasicNameValuePair(prmPassword, edtPassword.getText().toString()));
		
		String resultServer  = "";
		String strJsonStatus = "";
		resultServer = Utils.getHttpPost(url_select,param);
		// These are reset before parsing so earlier attempts leave nothing behind; if any field is
		// missing, getString throws and the method returns false.
		strError = "";
		strImageFileName = "";
		_UserType = "U";
		_UserLevel = "0";
		_UserGroup = "A000";
		_StartUp = "";

		// Get Json Object
		try {
			JSONObject c = new JSONObject(resultServer);
			    		    
			strJsonStatus = c.getString("STATUS");
			_StartUp = c.getString("StartUp");
			_UserType = c.getString("UserType");
			_UserLevel = c.getString("UserLevel");
			_UserGroup = c.getString("AuthenCode");
			strImageFileName = c.getString("ImageFileName");
		} catch (JSONException e) {			
			e.printStackTrace();
			Toast.makeText(Login.this, getText(R.string.error_can_not_connect_to_network).toString(), Toast.LENGTH_SHORT).show();
	    	return false;
		}
        // The avatar URL is built from the server name, app root, database folder and the returned
        // file name. The avatar is loaded before the status is checked, so a rejected login that
        // still parsed also refreshes the picture.
        String urlImage = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Profile/" + strImageFileName;
        System.out.println("urlImage=" + urlImage);
		// Load Avatar
 		try{
 			Bitmap bitmap  = Utils.loadBitmap(urlImage);
 		    bitmap   = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
 		    bitmap   = Utils.getRoundedRectBitmap(bitmap, 500);
	 		imgAvatar.setImageBitmap(bitmap); 
 		}catch (Exception ex) {
 			// Any failure while loading, scaling or rounding falls back to the bundled avatar.
 			doDefaultAvatar();
		}
		
		
		// Check Logint Authen
		if(strJsonStatus.equals("01")){
			//User not found.
			strError = (String) getText(R.string.error_user_not_found);
			// Status 01 is an unknown user. The saved name, password and remember flag are wiped,
			// so the next start shows an empty form.
			Toast.makeText(Login.this, strError, Toast.LENGTH_SHORT).show();
			// Clear user info
			SharedPreferences.Editor editorUserInfo = spfUserInfo.edit();
			// With an empty saved password, doInitial will not auto-login and will also blank the
			// user ID field on the next start.
			editorUserInfo.putString("prfUserName", "");
			editorUserInfo.putString("prfPassword", "");
			editorUserInfo.putString("prfRemember", "0");
			editorUserInfo.commit();
			
			return false;
		}else if(strJsonStatus.equals("02")){
			//Incorect Password
			strError = (String) getText(R.string.error_incorect_password);
			Toast.makeText(Login.this, strError, Toast.LENGTH_SHORT).show();
			
			// Clear user info
			SharedPreferences.Editor editorUserInfo = spfUserInfo.edit();
			// For a wrong password the user name is kept and only the password and remember flag
			// are cleared.
			editorUserInfo.putString("prfPassword", "");
			editorUserInfo.putString("prfRemember", "0");
			editorUserInfo.commit();
			
			return false;
		}else if(strJsonStatus.equals("03")){
			//Permission deny.
			strError = (String) getText(R.string.error_permission_denied);
			Toast.makeText(Login.this, strError, Toast.LENGTH_SHORT).show();
			// Status 03 and 04 leave the saved user info untouched. Any code other than 00 to 04
			// fails with no message.
			return false;
		}else if(strJsonStatus.equals("04")){
			//User suspended.
			strError = (String) getText(R.string.error_use_supended);
			Toast.makeText(Login.this, strError, Toast.LENGTH_SHORT).show();
			return false;
		}else if(strJsonStatus.equals("00")){
			// Hide SoftKeyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtUserID.getWindowToken(), 0);
			// doRegister must run before doGetDataUsage. It sets _strServerType, _strDatabaseUser
			// and _strDatabaseQuota, and through doExpire it sets sysRemainLicenseUse, all of
			// which are read below.
			boolean boolStorageUseable = false;
			// Call register checking
			if(doRegister()){
				// Call get usage
				doGetDataUsage();
				System.out.println("sysfltRemainPerc=" + sysfltRemainPerc);
				// The storage test runs only when sysRemainLicenseUse is positive. Otherwise
				// boolStorageUseable stays false and the login fails. Example: quota 1000 and
				// usage 950 give 5%, which shows the near-full toast but allows use. At 0.5% the
				// not-enough dialog blocks the login, and 10% or more passes quietly.
				if(sysRemainLicenseUse > 0){
					if(sysfltRemainPerc < 10){
						if(sysfltRemainPerc > 1){
							Toast.makeText(Login.this, getText(R.string.almost_full_storage).toString(), Toast.LENGTH_SHORT).show();
							boolStorageUseable = true; 
						}else{
							doMessageBox(getText(R.string.storage_not_enough).toString());
						}
					}else{
						boolStorageUseable = true;   
					}
				}
				
				if(boolStorageUseable){
					// The logo is fetched only after every check has passed.
					doDownloadLogo();
					
					edtUserID = (EditText) findViewById(R.id.lgnEdtUserID);
					edtPassword = (EditText) findViewById(R.id.lgnEdtPassword);
					
					// Check if cbxRemember = checked
					if (cbxRemember.isChecked()) {	
						
						// With remember on, the password is saved too, so the next doInitial fills
						// both fields and logs in automatically.
						DefaultRemember = "1";
						// Store user informations
						SharedPreferences.Editor editorUserInfo = spfUserInfo.edit();
						editorUserInfo.putString("prfUserName", edtUserID.getText().toString());
						editorUserInfo.putString("prfPassword", edtPassword.getText().toString());
						// The avatar URL is stored in both branches so that doGetAvatar can show
						// it on the next start.
						editorUserInfo.putString("prfAvatar", urlImage);
						editorUserInfo.putString("prfRemember", DefaultRemember);
						editorUserInfo.putString("prfUserType", _UserType);
						editorUserInfo.putString("prfUserLevel", _UserLevel);
						editorUserInfo.putString("prfUserGroup", _UserGroup);
						editorUserInfo.commit();
						
						return true;
					}else{
						// Clear User Info     
						SharedPreferences.Editor editorUserInfo = spfUserInfo.edit();
						// Without remember, the name is saved but the password is blanked. On the
						// next start doInitial sees the empty password and clears the name field
						// as well.
						editorUserInfo.putString("prfUserName", edtUserID.getText().toString());
						editorUserInfo.putString("prfPassword", "");
						editorUserInfo.putString("prfAvatar", urlImage);
						editorUserInfo.putString("prfRemember", "0");
						editorUserInfo.putString("prfUserType", _UserType);
						editorUserInfo.putString("prfUserLevel", _UserLevel);
						editorUserInfo.putString("prfUserGroup", _UserGroup);
						editorUserInfo.commit();
						
						return true;
					}
					
				}else{
					return false;
				}
		    
			}else{
				return false;
			}
			 
		}else{
			return false;
		}
	}
	 
	/**
	 * Creates the Pictures folder under /mnt/sdcard and a per-database folder named after the
	 * database with an L suffix, then downloads the header logo into it. mkdir makes one level
	 * only, so Pictures has to exist before the subfolder is made.
	 */
	protected void  doDownloadLogo() {
		  // Create the local picture folders, then download the header logo
		  String strPathMainFolder = "/mnt/sdcard";
		  String strPathPictureFolder = strPathMainFolder + "/Pictures";
		  String strPathSubFolder = strPathPictureFolder + "/" + DefaultDatabaseName + "L";
	      // Check 	
		  File PictureFolder = new File(strPathPictureFolder);
		  if(!PictureFolder.exists()) { 
			  	PictureFolder.mkdir();
		  }
		  
		  File SubFolder = new File(strPathSubFolder);
		  if(!SubFolder.exists()) { 
			  	SubFolder.mkdir();
		  }

	 	  DoDownload("logo_header.bmp");

	 }
	 
	 /**
	  * Streams the header logo from the database's Logo folder on the server into logo_header.bmp
	  * in the subfolder made by doDownloadLogo. A bad URL or any I/O error shows the
	  * connection-error toast.
	  */
	 protected void DoDownload(String fileName) {
		  String strPathMainFolder = "/mnt/sdcard";
		  String strPathPictureFolder = strPathMainFolder + "/Pictures";
		  String strPathSubFolder = strPathPictureFolder + "/" + DefaultDatabaseName + "L/";

	      String url = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Logo/";
		  url +=  "/logo_header.bmp";
		  try {
		       URL urlLogo = new URL(url);
		       URLConnection conn = urlLogo.openConnection();
		       conn.connect();
		       int lenghtOfFile = conn.getContentLength();
	        
		        InputStream input = new BufferedInputStream(urlLogo.openStream());
		        OutputStream output = new FileOutputStream(strPathSubFolder + "logo_header.bmp");

		        // Copies in 1 KB chunks until read returns -1 at the end of the stream; count
		        // limits each write to the bytes actually read.
		        byte data[] = new byte[1024];
		        int count;
		        while ((count = input.read(data)) != -1) {
		            output.write(data, 0, count);
		        }
		        output.flush();
		        output.close();
		        input.close();
		       } catch ( MalformedURLException e) { 
		            Toast.makeText(Login.this, getText(R.string.error_can_not_connect_to_network).toString(), Toast.LENGTH_SHORT).show();
		            e.printStackTrace(); 
		       } catch (IOException e) {
		    	    e.printStackTrace();
	           		Toast.makeText(Login.this, getText(R.string.error_can_not_connect_to_network).toString(), Toast.LENGTH_SHORT).show();
		       }
	 }

	/**
	 * Fetches the database's usage and combines it with the quota from doRegister into remaining
	 * kilobytes and a remaining percentage, stored in sysfltRemainQuota and sysfltRemainPerc.
	 */
	private void doGetDataUsage() {
		// Declare
		final String prmDBF = "sDBF";
		final String prmServerType = "sServerType";
		final String prmDefaultDatabaseName = "sDefaultDatabaseName";
		String urlDataUsage = "";
		
		// A saved local setting (L) overrides the server type and database user that doRegister
		// read. Otherwise the server type from the registration record picks the script URL below.
		if(DefaultServerType.matches("L")){
			_strServerType = DefaultServerType;  
			_strDatabaseUser = DefaultDatabaseName;
		}
		String strDefaultDatabaseName = DefaultDatabaseName;
				
		// Type C uses the versioned base URL and L uses a path directly under the database name;
		// any other type leaves the URL empty.
		if (_strServerType.matches("C")) {
			urlDataUsage = DefaultBaseUrl + "/Scripts/GetDataUsage.php";
			strDefaultDatabaseName = _strDatabaseUser;
		}else if (_strServerType.matches("L")) {
			urlDataUsage = "http://" + DefaultServerName + "/" + DefaultDatabaseName + "/Scripts/GetDataUsage.php";
		} 
		
		// Set parameter for download data
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair(prmDBF, DefaultDatabaseName));
		param.add(new BasicNameValuePair(prmServerType, _strServerType));
		param.add(new BasicNameValuePair(prmDefaultDatabaseName, _strDatabaseUser));

		String jsonStr = Utils.getHttpPost(urlDataUsage, param);
		// Usage starts at 0 so that a failed reply still leaves a number that can be parsed.
		_strDataUsageKb = "0";
		
		try {
			JSONObject c = new JSONObject(jsonStr);
		    			    
			_strDatabaseName = c.getString("DatabaseName");
			_strDataUsageKb = c.getString("DataUsageKb");

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(Login.this, getText(R.string.error_can_not_connect_to_network).toString(), Toast.LENGTH_SHORT).show();
		}
	
		// Calculate 
		float fltDatabaseQuota = 0;
		float fltDataUsage = 0;
		float fltRemainQuota = 0;
		float fltRemainPerc = 0;
		
		// This branch tests the saved DefaultServerType, not the server's _strServerType. For L
		// the figures are fixed: a quota of 102400 minus a usage of 10 leaves 102390, about
		// 99.99%, so local servers always pass the storage test.
		if (DefaultServerType.matches("C")) {
			fltDataUsage = Float.valueOf(_strDataUsageKb).floatValue();
			fltDatabaseQuota = Float.valueOf(_strDatabaseQuota).floatValue();
		}else if(DefaultServerType.matches("L")){
			fltDataUsage = 10;
			fltDatabaseQuota = 100 * 1024;
		}

		// Example for C: quota 2048 and usage 512 give 1536 remaining and 75%.
		fltRemainQuota = fltDatabaseQuota - fltDataUsage;
		fltRemainPerc = (100 * fltRemainQuota) / fltDatabaseQuota;
		sysfltRemainQuota = fltRemainQuota;
		sysfltRemainPerc  = fltRemainPerc;
	}


	/**
	 * Looks up the database's registration record on the security server and decides whether the
	 * login may go on. Not found or cancelled blocks with a dialog. A Trail record defers to
	 * doGetTrailDate. Otherwise an expired period shows a dialog but still returns true, and a
	 * current period defers to doRegisterIMEI. An rg_found value other than N or Y returns true.
	 */
	private boolean doRegister(){
		final String prmRegisterNo = "sDatabaseName";
		String jsonStr  = "";
		String url      = "";
		// urlAuthen points at the security server named in the string resources, not at the user's
		// chosen server.
		url             = urlAuthen + "GetRegister.php";
		
		System.out.println("url RegisterCheck =:" + url);
		// Set parameter for download data
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair(prmRegisterNo, DefaultDatabaseName));
		
		//Get JSON Data
		jsonStr = Utils.getHttpPost(url, param);
		
		// These defaults hold only when parsing fails partway, and a parse failure returns false.
		_strDatabaseUser   = "";
		_strServerType     = "";
		_strDataUsageKb    = "0.00";
		_strDatabaseQuota  = "0.00";
		
		// Get Json Object
		String rg_status,rg_found,rg_register_date,rg_expire_date,rg_type;
	    
		try {
			JSONObject c = new JSONObject(jsonStr);
			
			rg_found           = c.getString("rg_found");
			rg_status          = c.getString("rg_status");
			rg_type            = c.getString("rg_type");
		    _strDatabaseUser   = c.getString("rg_database_user");
		    rg_register_date   = c.getString("rg_register_date");
		    rg_expire_date     = c.getString("rg_expire_date");
		    _strServerType     = c.getString("rg_server_type");
		    _strDatabaseQuota  = c.getString("rg_database_quota");
			
		} catch (JSONException e) {			
			e.printStackTrace();
			doMessageLine((String) getText(R.string.cloud_not_contact_server));
			return false;
		}	
		
		// rg_found N is tested before rg_status, so a missing record never reaches the cancelled
		// message.
		if(rg_found.equals("N")){
			doMessageBox((String) getText(R.string.no_register_database));
			return false;
		}else if(rg_status.equals("I")){
			doMessageBox((String) getText(R.string.register_has_been_cancel));
			return false;
		}else if(rg_found.equals("Y")){
			if(rg_type.equals("Trail")){
				return doGetTrailDate(DefaultDatabaseName,DefaultDeviceID);
			}else if(doExpire(rg_register_date,rg_expire_date)){
				doMessageBox((String) getText(R.string.period_expried));
				return true;
			}else{
				return doRegisterIMEI(DefaultDatabaseName,DefaultDeviceID);
			}
		}else{
			return true;
		}
		
	}
	
	/**
	 * Checks through GetRegisterIMEI.php that this device ID is registered to DefaultDatabaseName.
	 * Found and not cancelled returns true; cancelled, not found or an unreadable reply returns
	 * false with a message.
	 */
	private Boolean doRegisterIMEI(String rg_number,String ri_imei) {
		final String prmRegisterNo = "sDatabaseName";
		final String prmIMEI       = "sIMEI";
		String jsonStr  = "";
		String url      = "";
		url = urlAuthen + "GetRegisterIMEI.php";
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair(prmRegisterNo, DefaultDatabaseName));
		param.add(new BasicNameValuePair(prmIMEI, ri_imei));
		// Get JSON Data
		jsonStr = Utils.getHttpPost(url, param);
			
		// Get Json Object
		String ri_found,ri_register_date,ri_expire_date,ri_status;
			    
		try {
			JSONObject c = new JSONObject(jsonStr);
				    
			ri_found          = c.getString("ri_found");
			ri_status         = c.getString("ri_status");
			ri_register_date  = c.getString("ri_register_date");
			ri_expire_date    = c.getString("ri_expire_date");
			
		} catch (JSONException e) {			
			e.printStackTrace();
			doMessageLine((String) getText(R.string.cloud_not_contact_server));
			return false;
		}
		
		if(ri_found.equals("Y")){
			if(ri_status.equals("I")){
				doMessageBox((String) getText(R.string.register_has_been_cancel));
				return false;
			}
			return true;
		}else{
			doMessageBox((String) getText(R.string.your_device_not_register));
			return false;
		}
	}
	
	/**
	 * The same device lookup as doRegisterIMEI, used for Trail registrations, with one more rule:
	 * the device's own period must not have ended according to doExpire, which also sets
	 * sysRemainLicenseUse.
	 */
	private boolean doGetTrailDate(String rg_number,String ri_imei) {
		final String prmRegisterNo = "sDatabaseName";
		final String prmIMEI       = "sIMEI";
		String jsonStr  = "";
		String url      = "";
		url = urlAuthen + "GetRegisterIMEI.php";		
	
		// Set parameter for download data
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair(prmRegisterNo, DefaultDatabaseName));
		param.add(new BasicNameValuePair(prmIMEI, DefaultDeviceID));
		// Get JSON Data
		jsonStr = Utils.getHttpPost(url, param);
				
		// Get Json Object
		String ri_found,ri_register_date,ri_expire_date,ri_status;
			    
		try {
			JSONObject c = new JSONObject(jsonStr);
			
			ri_found           = c.getString("ri_found");
			ri_status          = c.getString("ri_status");
			ri_register_date   = c.getString("ri_register_date");
			ri_expire_date     = c.getString("ri_expire_date");
			
		} catch (JSONException e) {			
			e.printStackTrace();
			doMessageLine((String) getText(R.string.cloud_not_contact_server));
			return false;
		}
		
		if(ri_found.equals("Y")){
			if(ri_status.equals("I")){
				doMessageBox((String) getText(R.string.register_has_been_cancel));
				return false;
			}else if(doExpire(ri_register_date,ri_expire_date)){
				doMessageBox((String) getText(R.string.period_expried));
				return false;
			}
			return true;
		}else{
			doMessageBox((String) getText(R.string.your_device_not_register));
			return false;
		}
	}
	
	/**
	 * Estimates the days left until rd_stop, using the server date from doGetServerInfo. It stores
	 * the count in sysRemainLicenseUse, shows a warning when few days remain, and returns true
	 * only once the period has ended. Both dates are read as fixed-position year, month and day
	 * text.
	 */
	private boolean doExpire(String rd_start,String rd_stop) {
		int sysAppYear  = 0;
		int sysAppMonth = 0;
		int sysAppDay   = 0;
		
		int intStopYear   = 0;
		int intStopMonth  = 0;
		int intStopDay    = 0;
		
		// Get System date
		String strYear  = "";
		String strMonth = "";
		String strDay   = "";
		
		doGetServerInfo();
		String strToDayDate = sysDate;
		
		System.out.println("strToDayDate=" + strToDayDate);
		
		strYear  = strToDayDate.substring(0, 4);
		strMonth = strToDayDate.substring(5, 7);
		strDay   = strToDayDate.substring(8, 10);
		
		sysAppYear  = (int) Float.parseFloat(strYear);
		sysAppMonth = (int) Float.parseFloat(strMonth);
		sysAppDay   = (int) Float.parseFloat(strDay);
		
		// Get Stop date
		strYear  = rd_stop.substring(0, 4);
		strMonth = rd_stop.substring(5, 7);
		strDay   = rd_stop.substring(8, 10);
		
		intStopYear  = (int) Float.parseFloat(strYear);
		intStopMonth = (int) Float.parseFloat(strMonth);
		intStopDay   = (int) Float.parseFloat(strDay);
		
		// Calculate
		int intMask = 0;
		int intRemain = 0;
		
		// This is an approximation: 365 days per year and 31 per month of difference, plus the day
		// difference. Example: a stop date one month and three days ahead gives 31 + 3 = 34.
		intMask = intStopYear - sysAppYear;
		intRemain = intRemain + (intMask * 365);
		
		intMask = intStopMonth - sysAppMonth;
		intRemain = intRemain + (intMask * 31);
		
		intMask = intStopDay - sysAppDay;
		intRemain = intRemain + intMask;
		
		// Storage day
		intRemain = intRemain + 1;
		sysRemainLicenseUse = intRemain;
		
		// Two to seven days left shows the remaining-days toast; exactly one shows the last-day
		// toast.
		if(intRemain <= 7 && intRemain > 1){
			doMessageLine((String) getText(R.string.remain_active) + intRemain + " " + (String) getText(R.string.day));
		}
		
		if(intRemain == 1){
			doMessageLine((String) getText(R.string.last_day_use));
		}

		// A count of 0 or below means the period has ended.
		if(intRemain >= 1){
			return false;
		}else{
			return true;
		}
	}	    
	
	/**
	 * Shows a warning dialog whose Close button has no listener, so the button only dismisses it;
	 * callers carry on without waiting for the user.
	 */
	protected void doMessageBox(String strContext) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle((String) getText(R.string.warning));
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton(getText(R.string.close),null);
			builder.setMessage(strContext);
			AlertDialog alert = builder.create();
			alert.show();
	}
	
	/**
	 * Reads the server's current date into sysDate, so the licence checks follow server time, not
	 * the device clock. On failure sysDate keeps its previous value.
	 */
	private void doGetServerInfo() {
		// Declare
		final String prmDummy = "sDummy";
		String jsonStr = "";
				
		String url = DefaultBaseUrl + "/Scripts/GetServerInfo.php";
		System.out.println("Get user info url=" + url);

		// Set parameter for download data
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair(prmDummy, "".toString()));
	    jsonStr = Utils.getHttpPost(url, param);
				
		try {
			JSONObject c = new JSONObject(jsonStr);
				    
			sysDate = c.getString("sysDate");
			     
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(Login.this, getText(R.string.error_can_not_connect_to_network).toString(), Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Toasts on the application context; adding an empty string in front turns a null message into
	 * the text null.
	 */
	protected void doMessageLine(String strContext) {
		  String str = strContext;
		  Context context = getApplicationContext();
          Toast.makeText(context, "" + str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns true only when an active network exists and is connected or connecting; no active
	 * network gives false.
	 */
	public boolean isOnline() {
    	ConnectivityManager cm = 
    	    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) {
    	    return true;
    	}
    	
    	return false;
	}



	/**
	 * Locks the orientation to that of the activity behind, shows a wait dialog and opens the next
	 * screen from a new thread. It opens StartUp with the sStartUp extra when the login reply
	 * named a start-up value, and MainMenu otherwise. The dialog is dismissed after the start
	 * request whether or not it threw.
	 */
	private void doStartMenu() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

		progressDialog = ProgressDialog.show(Login.this, "", getText(R.string.loading_wait));
		
		new Thread() {
			public void run() {
				try{	
					
					if(!_StartUp.isEmpty()){
						Intent newIntent = new Intent(Login.this,StartUp.class);
						newIntent.putExtra("sStartUp", _StartUp);
						startActivity(newIntent);
						
						overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
						
					}else{
						Intent newIntent = new Intent(Login.this,MainMenu.class);
						startActivity(newIntent);
						// Add Transaction Animation
						overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);	
						
					}

				} catch (Exception e) { 					
					Log.e("tag", e.getMessage());
				}

				// Dismiss the Dialog
				progressDialog.dismiss();	
			}

		}.start();
		
	} 

	/**
	 * Rebuilds the two local tables in FoodCourtCC.db, sale_item first and then cash_card.
	 */
	private void doBuildSQLite(){
		doBuildPosDetail();
		doBuildCashCard();
	}

	/**
	 * Each call reopens the database and drops cash_card before creating it, so any stored cards
	 * are lost. Only the create step is wrapped, so an error there becomes a toast.
	 */
	@SuppressLint("WrongConstant")
	private void doBuildCashCard(){
		// Open db
		db = openOrCreateDatabase("FoodCourtCC.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        db.setVersion(1);
        db.setLocale(Locale.getDefault());
        db.setLockingEnabled(true);

		String strSQL1  = "";
	 	String strSQL2  = "";
	 	String strSQL3  = "";
	 	String strSQL4  = "";

        //#Create Table
		strSQL1 = "DROP TABLE IF EXISTS cash_card";
		db.execSQL(strSQL1);

		try{
			strSQL1 = "CREATE TABLE IF NOT EXISTS cash_card (CashID TEXT(25)  primary key ";
			strSQL2 = ",Status TEXT(1)";
			strSQL3 = ",Type TEXT(10)";
			strSQL4 = ",Balance FLOAT";

				strSQL1 += strSQL2 + strSQL3 + strSQL4;

			strSQL1 += " )" ;

			 db.execSQL(strSQL1);

		}catch (Exception ex) {
			Toast.makeText(getBaseContext(), "Error," + ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same pattern for sale_item: ProductCode is the primary key, so each product appears once,
	 * and the drop empties the table on every call.
	 */
	@SuppressLint("WrongConstant")
	private void doBuildPosDetail(){
		String strSQL1  = "";
	 	String strSQL2  = "";
	 	String strSQL3  = "";
	 	String strSQL4  = "";

		// Open db
		db = openOrCreateDatabase("FoodCourtCC.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        db.setVersion(1);
        db.setLocale(Locale.getDefault());
        db.setLockingEnabled(true);

	 	//////////////////////
	 	//// Create Table ///
	 	///////////////////////

		// Drop Table
		strSQL1 = "DROP TABLE IF EXISTS sale_item";
		db.execSQL(strSQL1);

		try{
			strSQL1 = "CREATE TABLE IF NOT EXISTS sale_item (ProductCode TEXT(25)  primary key ";
			strSQL2 = ",ProductName TEXT(40)";
			strSQL3 = ",Qty INTEGER";
			strSQL4 = ",UnitPrice INTEGER";

				strSQL1 += strSQL2 + strSQL3 + strSQL4;

			strSQL1 += " )" ;

			 db.execSQL(strSQL1);

		}catch (Exception ex) {
			Toast.makeText(getBaseContext(), "Error," + ex.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}
	 
	 /**
	  * Prepares the whole screen and may log in at once. It builds urlAuthen, sets up the action
	  * bar, loads the three preference files, builds DefaultBaseUrl, derives the device ID and
	  * fills the fields. When a password was saved, it runs doValidUser and doStartMenu before the
	  * help image and owner name are set.
	  */
	 @SuppressLint("ResourceAsColor")
	private void doInitial(){	    	
		    urlAuthen = "http://" + getText(R.string.default_base_security) + "/" + getText(R.string.default_base_directory) + "/Scripts/";
			    
		    this.getWindow().setSoftInputMode(
				      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		    
	    	// Setting Header
			ActionBar ab = getSupportActionBar();
			ab.setTitle(getText(R.string.app_name).toString());
			ab.setDisplayUseLogoEnabled(true);
		  	ab.setDisplayShowHomeEnabled(true);
		  	ab.setDisplayShowHomeEnabled(false);
		  	ab.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);  
		  	ab.setDisplayHomeAsUpEnabled(true);
		        
		    // Load ServerPreference      		         		        				
			spfServerInfo         = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);

			DefaultServerType     = spfServerInfo.getString("prfServerType","C");		
			DefaultServerName     = spfServerInfo.getString("prfServerName","");
			DefaultDatabaseName   = spfServerInfo.getString("prfDatabaseName","");
			DefaultGroupName      = spfServerInfo.getString("prfGroupName","");
			DefaultDeviceID       = spfServerInfo.getString("prfDeviceID","");
			sysCurrencyType       = spfServerInfo.getString("prfCurrencyType","");

		    // Load previous user info
		    spfUserInfo       = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
			
			DefaultUserName   = spfUserInfo.getString("prfUserName","");
			DefaultPassword   = spfUserInfo.getString("prfPassword","");
			DefaultAvatar     = spfUserInfo.getString("prfAvatar","");
			DefaultRemember   = spfUserInfo.getString("prfRemember","0");
			DefaultHelp   	  = spfUserInfo.getString("prfHelp","Y");

			// Load customer screen info
			spfCustomerScreenInfo       = getSharedPreferences("OACustomerScreen", MODE_PRIVATE);

			prfActivity	  = spfCustomerScreenInfo.getString("prfActivity","Welcome");
			prfValue1	  = spfCustomerScreenInfo.getString("prfValue1","");
			prfValue2	  = spfCustomerScreenInfo.getString("prfValue2","");
			prfValue3	  = spfCustomerScreenInfo.getString("prfValue3","");
			prfValue4	  = spfCustomerScreenInfo.getString("prfValue4","");
			prfValue5	  = spfCustomerScreenInfo.getString("prfValue5","");

			DefaultUserType   = spfUserInfo.getString("prfUserType","U");
			DefaultUserLevel  = spfUserInfo.getString("prfUserLevel","0");
			DefaultUserGroup  = spfUserInfo.getString("prfUserGroup","A000");
			
			DefaultAppRoot  = getText(R.string.root).toString();
			DefaultBaseVer  = getText(R.string.base_version).toString();  
		    // Built from the saved server name, so when that is empty the URL has an empty host
		    // until the recursive call below rebuilds it.
		    DefaultBaseUrl  = "http://" + DefaultServerName + "/" + DefaultAppRoot +"/" + DefaultBaseVer;
		           
			 Utils.setStrictMode();
			// Get Device ID
		     doGetDeviceID();
			 // Set first server if not find brand database 
			 if (DefaultServerName.isEmpty()) {
				 // With no saved server, this writes the default server, database and group from
				 // resources, then re-runs doInitial so every value and URL is rebuilt from them.
				 // Control then comes back here and the rest of this call runs too, so on a first
				 // start the later steps happen twice.
				 DefaultServerName = (String) getText(R.string.default_server_name) ;
		         DefaultDatabaseName   = (String) getText(R.string.default_database);
			 	 DefaultGroupName   = (String) getText(R.string.default_group);
			     
		         SharedPreferences.Editor editorServerInfo = spfServerInfo.edit();
		         editorServerInfo.putString("prfServerType", "C"); 
		         editorServerInfo.putString("prfServerName", DefaultServerName); 
		         editorServerInfo.putString("prfGroupName", DefaultGroupName);
		         editorServerInfo.putString("prfDatabaseName", DefaultDatabaseName);
		         editorServerInfo.putString("prfDeviceID", DEVICE_ID);
		         editorServerInfo.commit();
				 
				 doInitial();
			 }
			 
			 // Update Device ID
		     SharedPreferences.Editor editorServerInfo = spfServerInfo.edit(); 
		     // The device ID is written back on every start.
		     editorServerInfo.putString("prfDeviceID", DEVICE_ID);
	         editorServerInfo.commit();
	         
	         PackageInfo pInfo = null;
			 try {
				 pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			 } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			 }
			 String version = pInfo.versionName;
			 
			 // Assign Version
			 TextView lgnTxtVersion = (TextView) findViewById(R.id.lgnTxtVersion);
			 lgnTxtVersion.setText("Version : " + version.toString());
	
	 	     // Update Username
		     edtUserID = (EditText) findViewById(R.id.lgnEdtUserID);
		     edtUserID.setText(DefaultUserName);
		
		     // Update Password
		     edtPassword = (EditText) findViewById(R.id.lgnEdtPassword);
		     edtPassword.setText(DefaultPassword);
		     
		     // Define Next Action Button
		 	 ibtNext = (ImageButton) findViewById(R.id.lgnIbtNext);
		     imgAvatar = (ImageView) findViewById(R.id.sysAvatar);
		     
		     // Define CheckBox
			 cbxRemember = (CheckBox) findViewById(R.id.lgnCbxRemember);
			 
			 // Check on PasswordIsChecked 
			 cbxRemember.setChecked(RememberOn(DefaultRemember));

			 // An empty password means there is no remembered login, and the user ID is blanked as
			 // well. Otherwise the saved credentials are submitted at once, which needs ibtNext,
			 // imgAvatar and cbxRemember to be bound above.
			 if (edtPassword.getText().toString().isEmpty()) {
				edtUserID.setText("");
			 }else{
				 if(doValidUser()){
					 doStartMenu();
				 }
			 }

			 // Update OwnerName
			 lgnTxtOwnerName = (TextView) findViewById(R.id.lgnTxtOwnerName);

		 	 sysImgHelp  = (ImageView) findViewById(R.id.sysImgHelp);
			 sysImgHelp.setVisibility(View.GONE);

			 // The help image shows until the help menu item stores prfHelp as N. The Thai locale
			 // gets the Thai picture and any other locale the English one.
			 if(DefaultHelp.matches("Y")){
			 	sysImgHelp.setVisibility(View.VISIBLE);

				 if (Locale.getDefault().toString().equals("th_TH")){
        	 		sysImgHelp.setImageResource(R.drawable.help_better_th);
        	 	 }else{
        	 		sysImgHelp.setImageResource(R.drawable.help_better_en);
        	 	 }
			 }

			 // Shows the avatar URL saved by the last successful login.
			 doGetAvatar();
			 // Get Database service
			 doGetOwnerInfo();
			 //Save CurrencyType
			 SharedPreferences.Editor editorCurrencyType = spfServerInfo.edit();
			 // Saves whatever currency doGetOwnerInfo last read; if it read none, _strCurrencyType
			 // keeps its earlier value.
			 editorCurrencyType.putString("prfCurrencyType", _strCurrencyType);
			 editorCurrencyType.commit();
	}
	 
	    /**
	     * Fetches the owner records for owner ID 1 and shows the owner's name. With several
	     * records, the last one's name and currency win; with none, the name stays empty.
	     */
	    private void doGetOwnerInfo() {
			String urlOwnerInfo = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";
			
			String OwnerID = "1";
			final String prmOwnerID = "sOwnerID";
			final String prmDBF = "sDBF";
			
	        // Set parameter for download data
		    List<NameValuePair> param = new ArrayList<NameValuePair>();
		    param.add(new BasicNameValuePair(prmDBF, DefaultDatabaseName));
		    param.add(new BasicNameValuePair(prmOwnerID, OwnerID));

			_strOwnerName = "";
			
			try {
				JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(urlOwnerInfo,param));

		        // Getting JSON Array
		        ArrayList<HashMap<String, String>> oList = new ArrayList<HashMap<String, String>>();
		          
		    	// Retrieve JSON Objects
		        for(int i = 0; i < jsonArray.length(); i++) {
		              JSONObject c = jsonArray.getJSONObject(i);
		    		  
		              // Storing each json item in variable
		              final String owName = c.getString("Name");
		    		  final String owCurrencyType = c.getString("CurrencyType");
		    		     
		              // Create variable name 
		              oList.add(new HashMap<String, String>() {
		                                 {
		    		                        put("owName", owName);
		    		                        put("owCurrencyType", owCurrencyType);
		    		                   }
		              });
		    			    		     
		    		  _strOwnerName = oList.get(i).get("owName");  
		    		  _strCurrencyType = oList.get(i).get("owCurrencyType");
		    		      
		        }
		    } catch (JSONException e) {
		    	    e.printStackTrace();
		    }
			
			// Assign table owner name
			 lgnTxtOwnerName.setText(_strOwnerName);
		}
	 
	 /**
	  * Only the stored value 1 turns the remember box on; anything else, including the default 0,
	  * leaves it off.
	  */
	 private boolean RememberOn(String rem){
			// Remember on setting
			if(rem.matches("1")){
				return true;
			}else{
				return false;
			}
			
	  }
	 
	 /**
	  * Loads the avatar saved at the last login and rounds it the same way as in doValidUser; any
	  * exception falls back to the bundled avatar.
	  */
	 private void doGetAvatar(){		
		final String urlAvatar =  DefaultAvatar;
		   
		if (DefaultAvatar == null) {
			doDefaultAvatar();
		}else{
			// Load Avatar
			try{
	 			Bitmap bitmap  = Utils.loadBitmap(urlAvatar);
	 		    bitmap   = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
	 		    bitmap   = Utils.getRoundedRectBitmap(bitmap, 500);
		 		imgAvatar.setImageBitmap(bitmap); 
	 		}catch (Exception ex) {
	 			doDefaultAvatar();
			}

		}
	 }
	 
	 /**
	  * Scales the bundled avatar to 500 by 500 and rounds it the same way as a downloaded one.
	  */
	 private void doDefaultAvatar(){
		// Load default avatar
		Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.fc_avatar);
		bitmap   = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
		bitmap   = Utils.getRoundedRectBitmap(bitmap, 500);
 		imgAvatar.setImageBitmap(bitmap); 

	 }
	    
	/**
	 * Combines the uppercased Android ID with the eth0 MAC address through Utils.GetDeviceID and
	 * keeps the result in DEVICE_ID and DefaultDeviceID for the registration checks. It also shows
	 * the ID on screen, so it must run after setContentView.
	 */
	private void doGetDeviceID() {
	    final String androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID).toUpperCase();
	    String strMAC = Utils.getMACAddress("eth0");
	    DEVICE_ID = Utils.GetDeviceID(androidId,strMAC);	    
		DefaultDeviceID = DEVICE_ID.toString();
		TextView textDeveiceId = (TextView) findViewById(R.id.lgnTxtDeviceID);
		textDeveiceId.setText(DEVICE_ID);

	}
	    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Before Eclair the framework does not route the back key to onBackPressed, so it is
	    // called by hand here; later versions reach it through the super call.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	        onBackPressed();	        
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sends the user to the home screen instead of finishing, so this activity is left running
	 * underneath.
	 */
	@Override
	public void onBackPressed() {
		// Go to Home Intent
		Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		return true;
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_preference) {
		   	Intent intent = new Intent(this, ServerPreference.class);
		   	startActivity(intent);
		   	// Add Animation
		   	overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		}
		
		if (item.getItemId() == R.id.action_help) {

			// The first use of help shows the help image and stores prfHelp as N, so doInitial
			// hides the image on later starts. DefaultHelp itself is not changed in memory.
			if(DefaultHelp.matches("Y")){
				sysImgHelp.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editorUserInfo = spfUserInfo.edit();
				editorUserInfo.putString("prfHelp", "N");
				editorUserInfo.commit();
			}

		   	String strLoc = "Login.html";
	        // The help page URL follows the same server and app-root layout as the image URLs.
	        String rUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Help/" + strLoc;
			System.out.println("rUrl=" + rUrl);
			Intent intent = new Intent(this, HelpCenter.class);
			intent.putExtra("sUrl",rUrl);
			startActivity(intent);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
}
