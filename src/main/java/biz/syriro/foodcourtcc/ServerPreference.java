/*
 * Edits the saved server settings and registers or unregisters this device's license with the
 * security server. onCreate calls doInit first, which loads the FoodCourtServerPref values into
 * fields and edit boxes and finds the buttons, so the listeners attached afterwards have views to
 * use. Save and both register-dialog actions call doSavePref before anything else, so each server
 * call sends the database name just typed. Registration runs doValidDabase, which fills the _str_
 * fields from CheckServerCode, then doRegisterServer, which sends _str_type and the dates from
 * those fields. Every exit goes through onBackPressed, which starts Login and finishes.
 */
package biz.syriro.foodcourtcc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerPreference extends AppCompatActivity {

	private String DefaultServerType;
  private String DefaultServerName;
  private String DefaultDatabaseName;
  private String DefaultGroupName;
  private String DefaultCache;
  private String DefaultDeviceID;
  private String DefaultAppRoot;
  private String DefaultBaseVer;
  private String DefaultBaseUrl;
	private EditText edtServerName;
	private EditText edtDatabaseName;
	private EditText edtGroupName;
  private ImageButton ButtonBack;
  private ImageButton ButtonSave;
  private ImageButton ButtonRegister;
  private Switch swtCache;
	private EditText EdtPassCode;

	private SharedPreferences settings;
	/**
	 * Base address of the security scripts; each call appends a script name such as Register.php
	 * to it.
	 */
	private String urlAuthen;
	/**
	 * The _str_ fields below are filled only by doValidDabase and stay null until a response
	 * parses.
	 */
	private String _str_status;
	private String _str_database;
	private String _str_type;
	private String _str_password;
	private String _str_register_date;
	private String _str_expire_date;
	private String _str_license_allow;
	private String _str_license_use;
	private String _str_license_remain;
	/**
	 * Unregister can run before any validation, and in that case the _str_type it sends is still
	 * null.
	 */
	private String _str_server_type;
	private String _str_return_code;
	private String DEVICE_ID = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_preference);
		
		// doInit assigns the button and switch fields, so it has to run before the listeners
		// below; otherwise each setOnClickListener would hit a null field.
		doInit();
		
		ButtonBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
              onBackPressed();
      }
      });
      
		ButtonSave.setOnClickListener(new View.OnClickListener() {
      @Override
			public void onClick(View view) {
      	// Writes the preferences, then leaves for Login.
      	doSavePref();
        onBackPressed();
			}
      });
		
		ButtonRegister.setOnClickListener(new View.OnClickListener() {
      @Override
			public void onClick(View view) {
      	doRegister();
			}
		});
    
    // The switch changes DefaultCache in memory only; the value is stored when doSavePref runs,
    // from Save or either register-dialog action.
    swtCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked) {
                	DefaultCache = "1";
                } else {
                	DefaultCache = "0";
                }
            }
    	});

	}

	/**
	 * Opens a small dialog at the bottom right that the back key cannot dismiss, because it is not
	 * cancelable. It closes only through Close or a completed register or unregister.
	 */
	private void doRegister() {
		final Dialog dialogRegister = new Dialog(this);
		
		dialogRegister.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogRegister.setContentView(R.layout.register);
        
    dialogRegister.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    dialogRegister.setCancelable(false);
    
    Window window = dialogRegister.getWindow();
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    // Clearing FLAG_DIM_BEHIND leaves the settings screen undimmed behind the dialog.
    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    window.setAttributes(wlp);
    dialogRegister.show();
    
    // The pass-code box belongs to the dialog's layout, so it is looked up on the dialog after
    // show(), not on the activity.
    EdtPassCode = (EditText) dialogRegister.findViewById(R.id.rgnEdtPassCode);
    
    ImageButton btRegister = (ImageButton) dialogRegister.findViewById(R.id.rgnIbtRegister);
    btRegister.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        doSavePref();
        String password = EdtPassCode.getText().toString();
        // Because && short-circuits, doRegisterServer runs only when the password checks out. The
        // email post and the exit happen only when both calls return true; otherwise the dialog
        // stays open for another try.
        if ((doValidDabase(password)) && (doRegisterServer())) {
    	    doRegisterEmail();
    	    onBackPressed();
    	    dialogRegister.cancel();
    	  }
      }
    });
    
    // Unregister does not check the pass code; it saves, deactivates and leaves.
    ImageButton btUnRegister = (ImageButton) dialogRegister.findViewById(R.id.rgnIbtUnRegister);
    btUnRegister.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      	doSavePref();
        doDeActivateLicense();
        onBackPressed();
        dialogRegister.cancel();
      }
    });
    
    ImageButton btClose = (ImageButton) dialogRegister.findViewById(R.id.rgnIbtClose);
    btClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      	dialogRegister.cancel();
      }
    });

	}

	/**
	 * Scans every account on the device and returns the last name that matches the email pattern,
	 * or "" when none match. The caller casts the result to String.
	 */
	protected Object doGetEmail() {
        String possibleEmail = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
        for (Account account : accounts) {
            String emailPosible = account.name;
            if (emailPattern.matcher(emailPosible).matches()) {
                possibleEmail = emailPosible;
            }
        }
        return possibleEmail;
    }
	
	protected void doRegisterEmail() {
    	// doGetEmail never returns null, so email is at worst "".
    	String email = (String) doGetEmail();
      if (email.equals(null)) { email = "Invalid email"; }
    	System.out.println("email posible="+email);
    	// Posts the database, device ID and email to RegisterEmail; the reply is only printed.
    	String url = urlAuthen + "RegisterEmail.php";
  		List<NameValuePair> Send = new ArrayList<NameValuePair>();
      Send.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
      Send.add(new BasicNameValuePair("sIMEI", DefaultDeviceID));
      Send.add(new BasicNameValuePair("sRegisterEmail", email));

      String resultRegisterEmail = Utils.getHttpPost(url,Send);
      System.out.println("resultRegisterEmail="+resultRegisterEmail);
    }

	/**
	 * Depends on doValidDabase having just filled _str_type, _str_register_date and
	 * _str_expire_date.
	 */
	private boolean doRegisterServer() {
    String url = urlAuthen + "Register.php";
	  List<NameValuePair> Send = new ArrayList<NameValuePair>();
    Send.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
    Send.add(new BasicNameValuePair("sRegisterType", _str_type));
    Send.add(new BasicNameValuePair("sRegisterDate", _str_register_date));
    Send.add(new BasicNameValuePair("sExpireDate", _str_expire_date));
    Send.add(new BasicNameValuePair("sIMEI", DefaultDeviceID));

    String resultServer = Utils.getHttpPost(url,Send);
    System.out.println("url="+url);
    System.out.println("resultServer="+resultServer);

    String regStatusCode = "";
    
    // If the reply is not JSON or lacks Status_Code, a network warning is shown and regStatusCode
    // stays "".
    try {
  	  JSONObject json = new JSONObject(resultServer);
  	  regStatusCode = json.getString("Status_Code");
  		System.out.println("regStatusCode="+regStatusCode);
    } 
    catch (JSONException e) {
     	e.printStackTrace();
      doMessageBox(getText(R.string.unstable_network).toString());
    }
    
    // "02" activates and reports success; "00" shows the license-found message and returns false.
    // Any other code, including the "" left by a parse failure, also activates and returns true
    // with the re-activate toast.
    if (regStatusCode.equals("02"))
    {
    	doActivateLicense();
    	
      Toast.makeText(getApplicationContext(), getText(R.string.register_successfull).toString(),
          Toast.LENGTH_SHORT).show();
       
	    return true;
		  
    }
	  else if (regStatusCode.equals("00"))
	  {
      doMessageBox(getText(R.string.found_license_activate).toString());
    	return false;
	  }
	  else
	  {
		  doActivateLicense();
      	  Toast.makeText(getApplicationContext(), 
      			  			getText(R.string.re_activate_license).toString(), 
    		                Toast.LENGTH_SHORT).show();
		  return true;
	  }
	}
	
	/**
	 * Sends only the database name, and the result is only printed, so the caller's outcome does
	 * not depend on it.
	 */
	private void doActivateLicense() {
    String url = urlAuthen + "ActivateLicense.php";
	  List<NameValuePair> Send = new ArrayList<NameValuePair>();
    Send.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
    String resultServerActivateLicense = Utils.getHttpPost(url,Send);
    System.out.println("resultServerActivateLicense="+resultServerActivateLicense);
	}
	
	/**
	 * Sends two posts in a row: first the license, then the device registration. The success toast
	 * is shown whatever either reply says.
	 */
	private void doDeActivateLicense() {
    // DeActivateLicense
    String url = urlAuthen + "DeActivateLicense.php";
	  List<NameValuePair> Send = new ArrayList<NameValuePair>();
    Send.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
    Send.add(new BasicNameValuePair("sIMEI", DefaultDeviceID));
    String resultServerDeactivateLicense = Utils.getHttpPost(url,Send);
    System.out.println("resultServerDeactivateLicense="+resultServerDeactivateLicense);
    
    // DeActivateIMEI
    url = urlAuthen + "DeActivateIMEI.php";
	  Send = new ArrayList<NameValuePair>();
    Send.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
    Send.add(new BasicNameValuePair("sRegisterType", _str_type));
    Send.add(new BasicNameValuePair("sIMEI", DefaultDeviceID));
    String resultServerDeActivateIMEI = Utils.getHttpPost(url,Send);
    System.out.println("resultServerDeActivateIMEI="+resultServerDeActivateIMEI);
    
    Toast.makeText(getApplicationContext(),
			  getText(R.string.deactivate_license_successfull).toString(),
		   	  Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sends only the database name; the pass code is compared here against rg_password from the
	 * reply. A missing field in the reply throws JSONException, which shows the network warning
	 * and returns false.
	 */
	protected boolean doValidDabase(String pCode) {
    	String url = urlAuthen + "CheckServerCode.php";
    	
  		List<NameValuePair> Send = new ArrayList<NameValuePair>();
  		Send.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
  		String resultRegister = Utils.getHttpPost(url,Send);
    	System.out.println("Result CheckServerCode="+resultRegister);

      try {
        JSONObject json = new JSONObject(resultRegister);
        
        // These fields are assigned before any check below, so they keep the latest reply even
        // when validation then fails.
        _str_status = json.getString("rg_status");
        _str_database = json.getString("rg_database");
        _str_type = json.getString("rg_type");
        _str_password = json.getString("rg_password");
        _str_register_date = json.getString("rg_register_date");
        _str_expire_date = json.getString("rg_expire_date");
        _str_license_allow = json.getString("rg_license_allow");
        _str_license_use = json.getString("rg_license_use");
        _str_license_remain = json.getString("rg_license_remain");
        _str_server_type = json.getString("rg_server_type");
        _str_return_code = json.getString("rg_return_code");
				System.out.println("STATUS="+_str_return_code);
				
      } catch (JSONException e) {
  	    e.printStackTrace();
        doMessageBox(getText(R.string.unstable_network).toString());
        return false;
      }

      // Checks run in order: password, then status "A", then return code. Only "00" passes; "02"
      // warns that the license limit is exceeded, and other codes fail without a message.
      if (pCode.equals(_str_password)) {
    		if  (_str_status.equals("A")) {
    		  if  (_str_return_code.equals("00")) {
        	  return true;
          } else if (_str_return_code.equals("02")) {
          	doMessageBox(getText(R.string.license_exceed).toString());
        	  return false;
          } else {
        	  return false;
          }
    	  } else {
    		doMessageBox(getText(R.string.license_expired).toString());
      	    return false;
    	  }
      } else {
    	  doMessageBox(getText(R.string.invalid_server_password).toString());
    	  return false;
      }
	 }
	
	/**
	 * show() returns at once, so callers go on and return while the warning is still on screen.
	 */
	protected void doMessageBox(String message) {

    	AlertDialog.Builder builder = new AlertDialog.Builder(ServerPreference.this);
        builder.setTitle((String) getText(R.string.warning));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(getText(R.string.close), null);
        builder.setMessage(message);
        builder.show();

	}

	/**
	 * Copies the three edit boxes and the in-memory cache flag into the preferences, commits them
	 * synchronously, then reloads the fields from storage so later calls use exactly what was
	 * stored.
	 */
	private void doSavePref() {
        String rServerName   = edtServerName.getText().toString();
        String rDatabaseName = edtDatabaseName.getText().toString();
        String rGroupName    = edtGroupName.getText().toString();
        
        //ACTIVITY.SHAREDPREFERENCES EDITOR
        SharedPreferences.Editor spfEditor = settings.edit();
        
        // WRITE VALUES
        spfEditor.putString("prfServerType", "C");
        // The server type is always stored as "C".
        spfEditor.putString("prfServerName", rServerName);
        spfEditor.putString("prfDatabaseName", rDatabaseName);
        spfEditor.putString("prfGroupName", rGroupName);
        spfEditor.putString("prfCache", DefaultCache);
        // The device ID is never edited on this screen; a value that was missing at load time is
        // written back as the "0" default.
        spfEditor.putString("prfDeviceID", DefaultDeviceID);
        spfEditor.commit();
        
        // RELOAD VALUES
        settings = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        // DefaultBaseUrl is not rebuilt here, but the help link reads DefaultServerName, which
        // this reload keeps current.
        DefaultServerType    = settings.getString("prfServerType", "C");
        DefaultServerName    = settings.getString("prfServerName", null);
        DefaultDatabaseName  = settings.getString("prfDatabaseName", null); 
        DefaultGroupName     = settings.getString("prfGroupName", null);
        DefaultCache     		 = settings.getString("prfCache", "0");
        DefaultDeviceID      = settings.getString("prfDeviceID", "0");
	}
	
	private void doInit() {
		    // Built from string resources only, so it does not change with the saved server name.
		    urlAuthen = "http://" + getText(R.string.default_base_security) + "/" + getText(R.string.default_base_directory) + "/Scripts/";
		    
        //ACTIVITY.SHAREDPREFERENCES
        settings = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        DefaultServerType    = settings.getString("prfServerType", "C");
        // The server, database and group names default to null here, unlike the empty-string
        // defaults in SelectDeleteGallery.
        DefaultServerName    = settings.getString("prfServerName", null);
        DefaultDatabaseName  = settings.getString("prfDatabaseName", null); 
        DefaultGroupName     = settings.getString("prfGroupName", null);
        DefaultCache         = settings.getString("prfCache", "0");
        DefaultDeviceID      = settings.getString("prfDeviceID", "0");
        
        // BUTTON
        ButtonBack   = (ImageButton) findViewById(R.id.spfIbtBack);
        ButtonSave     = (ImageButton) findViewById(R.id.spfIbtSave);
        ButtonRegister = (ImageButton) findViewById(R.id.spfIbtRegisterCal);
        
        // SERVER NAME
        edtServerName = (EditText) findViewById(R.id.spfEdtServerName);
        edtServerName.setText(DefaultServerName);
        
        // DATABASE NAME
        edtDatabaseName = (EditText) findViewById(R.id.spfEdtDatabaseName);
        edtDatabaseName.setText(DefaultDatabaseName);
        
        // GROUP NAME
        edtGroupName = (EditText) findViewById(R.id.spfEdtGroupName);
        edtGroupName.setText(DefaultGroupName);
        
        //SWITCH CACHE
        swtCache = (Switch) findViewById(R.id.spfSwtCache);
        // The switch shows the stored cache flag; only "1" turns it on.
        swtCache.setChecked(cacheOn(DefaultCache));
        
        //GET APP ROOT
        DefaultAppRoot  = getText(R.string.root).toString();
        DefaultBaseVer  = getText(R.string.base_version).toString();
        DefaultBaseUrl  = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        
        // ACTION BAR
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getText(R.string.app_name).toString());
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //HIDE SOFT KEYBOARD
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
    /**
     * matches is a whole-string regex test, so only exactly "1" gives true; "0", "" or "11" give
     * false.
     */
    private boolean cacheOn(String rStatus){
		boolean rReturn = false;
		if (rStatus.matches("1")) {
			rReturn = true;
		}
		return rReturn;
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Below Eclair the back key is sent to onBackPressed by hand, and only on its first event
        // (repeat count 0).
        int sdk = Build.VERSION.SDK_INT;
        if(sdk < Build.VERSION_CODES.ECLAIR)
        {   
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()== 0)
            {
                onBackPressed();   
            }   
        }
        return super.onKeyDown(keyCode, event);
    }
        
    @Override
    public void onBackPressed() {
      // Every way out of this screen starts Login afresh and finishes this one.
      Intent iCallPage = new Intent(this, Login.class);
      startActivity(iCallPage);
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        // The help page lives on the configured server, so its URL follows the saved server name;
        // super is still called afterwards.
        if (id == R.id.action_help)
        {
        	String rUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Help/ServerSetting.html";
        	System.out.println("rUrl="+rUrl);
			Intent iCallPage = new Intent(ServerPreference.this, HelpCenter.class);
			iCallPage.putExtra("sUrl", rUrl);
			startActivity(iCallPage);
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        // Returning true makes the inflated help menu visible.
        return true;
    }

}
