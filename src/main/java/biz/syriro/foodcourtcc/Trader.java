/*
 * An Android screen that lists traders fetched over HTTP in a grid and lets the user open, add,
 * edit, delete or mark one as the default. onCreate needs doInitial to run first, because it
 * builds the base URL and finds the views that doShowData and the listeners use. doShowData fills
 * the parallel arrays mTraderID and mTraderName, and grid taps and context-menu picks index into
 * them by position. The _str fields form one shared record: doGetTrader or doClearScreenData fills
 * it, the edit dialog shows and re-reads it, and doSave and doDelete post it to the server.
 */
package biz.syriro.foodcourtcc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trader extends AppCompatActivity {

	/**
	 * Connection settings read from the "FoodCourtServerPref" preferences in doInitial.
	 */
	public String		DefaultServerName ;
	public String		DefaultDatabaseName ;
	public String       DefaultGroupName ;
	public String		DefaultImageBuffering ;
	
	private SharedPreferences	spfServerInfo ;
	
    private GridView	GrdView;
    private LazyTrader	adapter ;
    
    /**
     * Context-menu labels; the item id given to each entry is its index here, and
     * onContextItemSelected maps index 0 to edit and 1 to set-default. doInitial replaces both
     * texts with string resources before any menu can open.
     */
    String  []			Cmd = { "cmd1", "cmd2" };
    
    private ImageButton	ibtRevert ;
    private ImageButton	ibtAdd ;   
    private ImageView	iftAdd ;  
    
    private String		DefaultDeviceID ;
    
    private String		DefaultAppRoot ;
	private String		DefaultBaseUrl ;
	private String		DefaultBaseVer ;
	private String		DefaultCache ;
	private String		DefaultServerType ;
	private String		DefaultUserName ;
     
    //<-- Begin of Variable from Server -->
	private String		_strTraderID; 
	/**
	 * Working copy of one trader. doGetTrader loads it, doClearScreenData blanks it, and the Save
	 * button overwrites it from the dialog fields before doSave sends it.
	 */
	private String		_strTraderName; 
	private String		_strAddress1; 
	private String		_strAddress2; 
	private String		_strPhone; 
	private String		_strContactPerson; 
	private String		_strGP; 
	private String		_strRemark; 
	private String		_strDocNo; 

	/**
	 * Parallel arrays in server order, so index i is the grid position i shown by LazyTrader.
	 */
	private String[]	mTraderID ;
	private String[]	mTraderName ;

	/**
	 * Same rows as mTraderID and mTraderName, kept as maps; onCreateContextMenu reads the header
	 * title from it by position.
	 */
	private ArrayList<HashMap<String, String>>	arrTraderList ; 

	//<-- End of Variable from Server -->

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: doInitial sets DefaultBaseUrl, DefaultDatabaseName and the view fields,
        // which the later calls all use.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.trader);
        
        doInitial() ;
        
        doShowData() ;

        onClickItem() ;
        
        onRevert() ;
        
        onAdd() ;

    }

	private void onClickItem() {
		GrdView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Position indexes the arrays built by the last doShowData, which also built the
			// adapter, so the two agree in size.
			String TraderID = mTraderID[position] ;
			String TraderName = mTraderName[position] ;

			Intent intent = new Intent(Trader.this, ProductType.class) ;
			// ProductType receives the caller tag and the chosen trader's ID and name as extras.
			intent.putExtra("sCallFrom", "Trader") ;
			intent.putExtra("sTraderID", TraderID) ;
			intent.putExtra("sTraderName", TraderName) ;
			
			startActivity(intent) ;
			// Slides the new screen in from the right; onBackPressed uses the reverse pair.
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left) ;
			}

		});
	}
	
	
	@SuppressLint("ResourceAsColor") 
	private void doTraderEdit(final String strMode, final int position) {

		// Builds a modal editor for both modes; strMode must be "Edit" or "Add", and in Add mode
		// position is not read.
		final Dialog dialogTraderEdit = new Dialog(Trader.this);
        dialogTraderEdit.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTraderEdit.setContentView(R.layout.trader_edit);
        dialogTraderEdit.getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Not cancelable, so back or an outside tap won't dismiss it; only the revert button, a
        // confirmed delete or a save that returns "0" closes it.
        dialogTraderEdit.setCancelable(false);      
        Window window = dialogTraderEdit.getWindow();
        window.setAttributes(window.getAttributes());
        
        final TextView	tdeEdtTraderID = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtTraderID);
    	ImageButton	ibtSave;
    	ImageButton	ibtDelete;
    	ImageButton	ibtDialogRevert;
    	TextView	tdeLblDelete;
    	TextView	tdeLblMode;
    	
    	//<-- Assign Object -->
    	ibtDelete 	= (ImageButton) dialogTraderEdit.findViewById(R.id.tdeIbtDelete) ;
    	tdeLblDelete  = (TextView) dialogTraderEdit.findViewById(R.id.tdeLblDelete) ;
    	tdeLblMode = (TextView) dialogTraderEdit.findViewById(R.id.tdeLblMode) ;

    	//<-- For Edit Mode -->
    	if (strMode.matches("Edit")) {
	    	//<-- Get Data -->
	        doGetTrader(mTraderID[position]) ;
	        // doGetTrader blanked the record first, so an empty ID means no row was parsed (empty
	        // reply or bad JSON); the dialog is then never shown.
	        if (_strTraderID.isEmpty()) {
	        	Utils.doNetworkBroken(Trader.this) ;
	        	return ;
	        }
	    	// The key shown is the position's ID from the list, not the one just fetched.
	    	tdeEdtTraderID.setText(mTraderID[position]);
	    	ibtDelete.setVisibility(View.VISIBLE);
	    	tdeLblDelete.setVisibility(View.VISIBLE);
	    	tdeLblMode.setText(R.string.edit) ;
	    	
			// The ID is the record key, so it is locked in Edit mode; the explicit black keeps it
			// readable while disabled.
			tdeEdtTraderID.setEnabled(false);
			tdeEdtTraderID.setTextColor(Color.parseColor("#000000"));
    	} 
    	//<-- For Add Mode -->
    	else if (strMode.matches("Add")) {
	    	tdeEdtTraderID.setText("");
	    	// Delete is hidden in Add mode, since there is no stored trader to remove yet.
	    	ibtDelete.setVisibility(View.INVISIBLE);
	    	tdeLblDelete.setVisibility(View.INVISIBLE);
			
			tdeEdtTraderID.setEnabled(true);
			tdeEdtTraderID.setTextColor(Color.parseColor("#000000"));
	    	tdeLblMode.setText(R.string.add) ;
    	}
    	
    	final TextView	tdeEdtTraderName;
    	final TextView	tdeEdtAddress;
    	final TextView	tdeEdtAddress2;
    	final TextView	tdeEdtPhone;
    	final TextView	tdeEdtContactPerson;
    	final TextView	tdeEdtGP;
    	final TextView	tdeEdtRemark;
    	final TextView	tdeEdtDocNo;
    	
    	//<-- Load Data -->
    	tdeEdtTraderName   = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtTraderName);    
    	// In Add mode these come from the record onAdd cleared, so all fields start empty except
    	// DocNo, which shows "0".
    	tdeEdtTraderName.setText(_strTraderName); 
    	
    	tdeEdtAddress   = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtAddress);    
    	tdeEdtAddress.setText(_strAddress1); 

    	tdeEdtAddress2   = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtAddress2);    
    	tdeEdtAddress2.setText(_strAddress2) ;

    	tdeEdtPhone   = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtPhone);    
    	tdeEdtPhone.setText(_strPhone); 

    	tdeEdtContactPerson   = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtContactPerson);    
    	tdeEdtContactPerson.setText(_strContactPerson); 

    	tdeEdtGP   = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtGP);    
    	tdeEdtGP.setText(_strGP); 

    	tdeEdtRemark   = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtRemark);    
    	tdeEdtRemark.setText(_strRemark); 

    	tdeEdtDocNo   = (TextView) dialogTraderEdit.findViewById(R.id.tdeEdtDocNo);    
    	tdeEdtDocNo.setText(_strDocNo); 

    	// Shown before the listeners are attached; no click can arrive until this method returns
    	// on the UI thread.
    	dialogTraderEdit.show();        
        
        /* <--  for Close --> */
        ibtDialogRevert = (ImageButton) dialogTraderEdit.findViewById(R.id.tdeIbtRevert) ;        
        ibtDialogRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialogTraderEdit.cancel() ;
            }
        });

      
      //<-- Btn Delete Click Element -->
      ibtDelete.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              AlertDialog.Builder save = new 
              AlertDialog.Builder(Trader.this);
              // Confirmation before deleting; only the positive button acts.
              save.setTitle(getText(R.string.confirm_exit));
              save.setPositiveButton(getText(R.string.action_yes), new 
              DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                	  // Deletes by _strTraderID, which still holds the ID loaded by doGetTrader
                	  // because Save is the only other code path that rewrites the record. The
                	  // list is then reloaded so the grid drops the trader before the editor
                	  // closes.
                	  doDelete() ;
                  	  doShowData() ;

                  	  dialogTraderEdit.cancel() ;
                  }
                  
                });
              save.setNegativeButton(getText(R.string.action_no), new
              DialogInterface.OnClickListener() {
              
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  //do nothing
                  }
                  
                });
              save.show();

            }

        });
        
      //<-- On Save Click Element -->
      ibtSave = (ImageButton) dialogTraderEdit.findViewById(R.id.tdeIbtSave);
      ibtSave.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
        	  // Copies the dialog into the shared record first, because doSave reads the _str
        	  // fields rather than the views.
        	  doGetScreenData();
          	
          	  String result = doSave(strMode, _strTraderID) ;

          	// The server reply "0" is taken as success: the grid reloads and the dialog closes.
          	// Any other reply keeps the dialog open with the duplicate-trader message, so the user
          	// can change the ID.
          	if (result.matches("0")) {
          		doShowData() ;
            	dialogTraderEdit.cancel();
          	} else {
          		Toast.makeText(Trader.this,
          	    getText(R.string.dupplicate_trader_found).toString(), Toast.LENGTH_SHORT).show() ;
          	}
            
          }
          
          
          // Captures the final views from doTraderEdit, so it always reads the dialog that owns
          // this Save button.
          private void doGetScreenData() {
        	_strTraderID = tdeEdtTraderID.getText().toString() ;
        	_strTraderName = tdeEdtTraderName.getText().toString() ;
        	_strAddress1 = tdeEdtAddress.getText().toString() ;
        	_strAddress2 = tdeEdtAddress2.getText().toString() ;
        	_strPhone = tdeEdtPhone.getText().toString() ;
        	_strContactPerson = tdeEdtContactPerson.getText().toString() ;
        	_strGP = tdeEdtGP.getText().toString() ;
        	_strRemark = tdeEdtRemark.getText().toString() ;
        	_strDocNo = tdeEdtDocNo.getText().toString() ;
      	
          }

        });
        
	}

	private void doDelete() {
    	// Posts the database name and current trader ID to the delete script; the reply is only
    	// printed.
    	String POST_URL = DefaultBaseUrl + "/Scripts/DeleteTrader.php" ;
		List<NameValuePair> nameValuePairs = null ;

		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName)); 	
		nameValuePairs.add(new BasicNameValuePair("sTraderID", _strTraderID)); 	
	
		String resultServer  = Utils.getHttpPost(POST_URL, nameValuePairs);		

		System.out.println("resultServer=" + resultServer);
		
		
	}

	/**
	 * Resets the shared record before a load or an add. DocNo starts at "0", not empty.
	 */
	private void doClearScreenData() {
    	_strTraderID = "" ;
    	_strTraderName = "" ;
    	_strAddress1 = "" ;
    	_strAddress2 = "" ;
    	_strPhone = "" ;
    	_strContactPerson = "" ;
    	_strGP = "" ;
    	_strRemark = "" ;
    	_strDocNo = "0" ;
		
	}

	/**
	 * Posts the mode along with every record field, so one server script handles both insert
	 * ("Add") and update ("Edit"). Returns the raw reply string unchanged for the caller to test.
	 */
	private String doSave(String strMode, String strTraderID) {
		String	resultServer;
		
    	String POST_URL = DefaultBaseUrl + "/Scripts/SaveTrader.php" ;
		List<NameValuePair> nameValuePairs = null ;

		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName)); 	
		nameValuePairs.add(new BasicNameValuePair("sTraderID", strTraderID)); 	
		
		nameValuePairs.add(new BasicNameValuePair("sMode", strMode));
		nameValuePairs.add(new BasicNameValuePair("sTraderName", _strTraderName));
		nameValuePairs.add(new BasicNameValuePair("sAddress1", _strAddress1));
		nameValuePairs.add(new BasicNameValuePair("sAddress2", _strAddress2));
		nameValuePairs.add(new BasicNameValuePair("sPhone", _strPhone));
		nameValuePairs.add(new BasicNameValuePair("sContactPerson", _strContactPerson));
		nameValuePairs.add(new BasicNameValuePair("sGP", _strGP));
		nameValuePairs.add(new BasicNameValuePair("sRemark", _strRemark));
		nameValuePairs.add(new BasicNameValuePair("sDocNo", _strDocNo));
			
		resultServer  = Utils.getHttpPost(POST_URL, nameValuePairs);		
		
		System.out.println("resultServer=" + resultServer);

		return resultServer ;
	}

	/**
	 * Clears the record first so a failed or empty fetch leaves _strTraderID empty, which
	 * doTraderEdit checks.
	 */
	private void doGetTrader(String strTraderID) {
		
    	doClearScreenData() ;
    	
    	String ParseJSON_URL = DefaultBaseUrl + "/Scripts/GetTrader.php" ;
    	  
        List<NameValuePair> params  = new ArrayList<NameValuePair>();
        //<--------------- Parameter for post method ---------------->
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTraderID", strTraderID)); 	
        
        //<-- Making a request to url and getting response--> 
		String jsonStr = Utils.getJSONUrl(ParseJSON_URL, params);

        //<-- Parsing resulting Json to get all fields -->  
        try {
            JSONArray ResultData = new JSONArray(jsonStr);  
            ArrayList<HashMap<String, String>> arrTrader = new ArrayList<HashMap<String, String>>();

            // Each row overwrites the same fields, so if several rows come back the last one wins;
            // arrTrader only feeds these assignments.
            for (int i = 0; i < ResultData.length(); i++) {
                JSONObject e = ResultData.getJSONObject(i);  

                //<-- Getting Data -->
                HashMap<String, String> map = new HashMap<String, String>(); 
                map.put("tdTraderID", e.getString("TraderID"));
                map.put("tdTraderName", e.getString("TraderName"));
                map.put("tdAddress1", e.getString("Address1"));
                map.put("tdAddress2", e.getString("Address2"));					
                map.put("tdPhone", e.getString("Phone"));
                map.put("tdContactPerson", e.getString("ContactPerson"));
                map.put("tdRemark", e.getString("Remark"));
                map.put("tdGP", e.getString("GP"));
                map.put("tdDocNo", e.getString("DocNo"));
                arrTrader.add(map);

                _strTraderID = arrTrader.get(i).get("tdTraderID").toString() ; 
                _strTraderName = arrTrader.get(i).get("tdTraderName").toString() ; 
                _strAddress1 = arrTrader.get(i).get("tdAddress1").toString(); 
                _strAddress2 = arrTrader.get(i).get("tdAddress2").toString(); 
                _strPhone = arrTrader.get(i).get("tdPhone").toString(); 
                _strContactPerson = arrTrader.get(i).get("tdContactPerson").toString(); 
                _strGP = arrTrader.get(i).get("tdGP").toString(); 
                _strRemark = arrTrader.get(i).get("tdRemark").toString(); 
                _strDocNo = arrTrader.get(i).get("tdDocNo").toString(); 
            }
        } catch (JSONException erp) {
        	erp.printStackTrace();
        }
        
	}

	/**
	 * Rebuilds the whole list from GetTraderList and swaps in a fresh adapter on every call,
	 * including after each save and delete.
	 */
	private void doShowData() {
		
    	String ParseJSON_URL = DefaultBaseUrl + "/Scripts/GetTraderList.php" ; 
    	  
        List<NameValuePair> params  = new ArrayList<NameValuePair>();
        //<--------------- Parameter for post method ---------------->
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
    	
        //<-- Making a request to url and getting response  -->
		String jsonStr = Utils.getJSONUrl(ParseJSON_URL, params);

        //<-- Parsing resulting Json to get all fields -->  
        arrTraderList = new ArrayList<HashMap<String, String>>();
        // Empty arrays first, so if the reply is not valid JSON the grid shows no items instead of
        // keeping stale or null data.
        mTraderID = new String[0] ;
        mTraderName = new String[0] ;
        try {
            JSONArray ResultData = new JSONArray(jsonStr);  
            
            // Sized from the reply, e.g. a 3-element JSON array gives positions 0 to 2 for the
            // grid and both arrays.
            mTraderID = new String[ResultData.length()] ;
            mTraderName = new String[ResultData.length()] ;

            for (int i = 0; i < ResultData.length(); i++) {
                JSONObject e = ResultData.getJSONObject(i);  

                //<-- Getting Data -->
                HashMap<String, String> map = new HashMap<String, String>(); 
                map.put("mTraderID", e.getString("TraderID"));
                map.put("mTraderName", e.getString("TraderName"));
                arrTraderList.add(map);

                mTraderID[i] = arrTraderList.get(i).get("mTraderID").toString() ; 
                mTraderName[i] = arrTraderList.get(i).get("mTraderName").toString() ; 
            }
        } catch (JSONException erp) {
        	erp.printStackTrace();
        	// Any parse failure, including a row without TraderID or TraderName, is reported to
        	// the user as a network problem.
        	Utils.doNetworkBroken(Trader.this);
        }
        
		//<-- Assign Id for context menu capture -->
		registerForContextMenu(GrdView) ;
		
		// The adapter receives the new arrays, so grid positions match mTraderID indexes until the
		// next reload.
		adapter = new LazyTrader(this, mTraderID, mTraderName) ;    
		GrdView.setAdapter(adapter);
	}


	private void onAdd() {
		iftAdd.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Blanks the record so the Add dialog opens empty; 0 is a placeholder position
		    	// that the Add branch never reads.
		    	doClearScreenData() ;
		    	doTraderEdit("Add", 0) ;
		    }
		});		
	}	
    

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
    								ContextMenu.ContextMenuInfo menuInfo) {   
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) menuInfo ;		

		menu.setHeaderIcon(android.R.drawable.ic_menu_edit) ;
		// The header uses the long-pressed trader's name from the same load that built the grid.
		menu.setHeaderTitle(arrTraderList.get(info.position).get("mTraderName").toString()) ;

		for (int i = 0; i < Cmd.length; i++) {
			// Item id and order are both the index, which onContextItemSelected relies on.
			menu.add(Menu.NONE, i, i, Cmd[i]) ;
		}
		
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) { 

		AdapterView.AdapterContextMenuInfo info;		
	    info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
		int menuItemIndex = item.getItemId();
        // Cmd is indexed by the item id, so ids must stay within 0 and 1 as added above.
        String menuItemName = Cmd[menuItemIndex];

        if (menuItemIndex == 0) {
			doTraderEdit("Edit", info.position) ;
		} else if(menuItemIndex == 1) {
			// Stores the trader ID, not its name, as the default group under "prfGroupName".
			doSavePref(mTraderID[info.position]);
			
			Toast.makeText(Trader.this,
		    getText(R.string.set_default_to_access).toString() + ">" + mTraderID[info.position], Toast.LENGTH_LONG).show();
			
		}
        
        return true;	
	}

	
	private void doSavePref(String group_name) {
		SharedPreferences.Editor editor = spfServerInfo.edit();
		editor.putString("prfGroupName", group_name);
		// commit writes synchronously before the toast confirms the new default.
		editor.commit();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {

	    // Before API level 5 the framework did not call onBackPressed for the back key, so it is
	    // routed here by hand; later versions call it themselves.
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR
	            && keyCode == KeyEvent.KEYCODE_BACK 
	            && event.getRepeatCount() == 0) {
	    	
	        this.onBackPressed();
	    } 
	    // Still passes the key to the default handling after routing it.
	    return super.onKeyDown(keyCode, event);
	}

	
	private void onRevert() {
		ibtRevert.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	onBackPressed() ;
		    }
		});		
	}

	/**
	 * Must run before anything that builds a URL or touches the grid, since it sets
	 * DefaultBaseUrl, the view fields and the menu labels.
	 */
	private void doInitial() {
		
		Utils.setStrictMode();		
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getText(R.string.app_name).toString());
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		// The later call wins, so the home icon stays hidden while the up indicator shows the
		// logo.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
        // Private preferences shared with the settings screens; missing keys fall back to the
        // defaults given, e.g. server type "C" and cache "0".
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);

        //<-- Get Default -->
        DefaultServerType = spfServerInfo.getString("prfServerType", "C") ;
        DefaultServerName = spfServerInfo.getString("prfServerName", "") ;         
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "") ;
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "") ;
        DefaultCache = spfServerInfo.getString("prfCache", "0") ;
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "") ;  
        
        // The user name comes from a separate "FoodCourtUserInfo" store.
        DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "") ;          

        DefaultAppRoot = getText(R.string.root).toString() ;
    	DefaultBaseVer = getText(R.string.base_version).toString() ;        
        DefaultBaseUrl = "http://" + DefaultServerName + "/" +  DefaultAppRoot + "/" + DefaultBaseVer ;
      
      //<-- Assign Object to Label -->
		TextView	title;

		title = (TextView) findViewById(R.id.trdTxtTitle); 			title.setText(getText(R.string.trader).toString());
		
      //<-- Assign Object Value -->
	    ibtRevert = (ImageButton) findViewById(R.id.trdIbtRevert) ;
	    ibtAdd = (ImageButton) findViewById(R.id.trdIbtAdd) ;
	    // The add listener is attached to this ImageView, not to ibtAdd.
	    iftAdd = (ImageView) findViewById(R.id.trdFbtAdd) ;
		
	    GrdView = (GridView) findViewById(R.id.trdGrdView);
	    
		//<--- Assign Context Menu ---->
		Cmd[0] = getText(R.string.edit).toString() ;
		// Replaces the placeholder labels so the context menu shows localized text.
		Cmd[1] = getText(R.string.set_default_to_access).toString() ;
		
	}	
	
	
	@Override
	public void onBackPressed() {
    	// Back always opens SettingMenu explicitly and finishes this screen, whatever screen
    	// launched it.
    	Intent mIntent = new Intent(this, SettingMenu.class);
    	startActivity(mIntent) ;
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) ;

	    finish();
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();

	    // Only the preference item is handled here; every item, including this one, still goes on
	    // to the superclass.
	    if (id == R.id.action_preference) {
	 	    Intent intent = new Intent(this, ServerPreference.class);
		    startActivity(intent);	    	
	    }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help, menu);
		// Returning true makes the inflated help menu appear.
		return true;
	}
}
