/*
 * Loads one owner record from a server script into edit fields, fills a tax type spinner and a
 * currency type spinner from two more scripts, and posts the edited values back. doInitial builds
 * the base URL from shared preferences, then calls doGetOwnerProfile, doGetTaxType and
 * doGetCurrencyType in that order. The profile load must come first, because it sets rTaxType and
 * rCurrencyType, which the spinner loaders use to choose the starting item. The r* fields and the
 * two _str* codes carry values between loading and saving. Every request runs synchronously,
 * inside onCreate or inside the save click handler.
 */
package biz.syriro.foodcourtcc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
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

/**
 * Screen for editing the owner record; leaving it always restarts SettingMenu rather than
 * returning through the back stack.
 */
public class OwnerProfile extends AppCompatActivity {

	private SharedPreferences spfServerInfo;
	
	private String DefaultServerType;
	public String DefaultServerName;
	public String DefaultDatabaseName;
	public String DefaultGroupName;
	public String DefaultImageBuffering;
	private String DefaultUserName;
	private String DefaultAppRoot;
	private String DefaultBaseVer;
	private String DefaultCache;
	/**
	 * Set once in doInitial; every script URL in this class is this value plus a "/Scripts/..."
	 * suffix.
	 */
	private String DefaultDeviceID;
	private String DefaultBaseUrl;
	
	private TextView txtTitle;
	/**
	 * Holds one map per row of the owner response; only the last row's values end up in the r*
	 * fields.
	 */
	private ArrayList<HashMap<String, String>> MyArrList;
	private ImageButton IbtRevert;
	private ImageButton IbtSave;
	private EditText EdtOwnerName;
	private EditText EdtAddress1;
	private EditText EdtAddress2;
	private EditText EdtZipCode;
	private EditText EdtPhone;
	private EditText EdtFax;
	private EditText EdtEmail;
	private EditText EdtBranch;
	private EditText EdtTaxID;
	private EditText EdtTaxrate;
	private GridView grdView;
	
	/**
	 * The r* fields first hold the values loaded from the server, then are overwritten with the
	 * screen text just before a save.
	 */
	String rOwnerName;
	String rAddress1;
	String rAddress2;
	String rZipCode;
	String rPhone;
	String rFax;
	String rEmail;
	private String rBranch;
	private String rTaxID;
	private String rTaxType;
	private String rTaxRate;
	private String rCurrencyType;
	
	private Spinner SpnTaxType;
	/**
	 * Kept parallel to the spinner's description list, so a spinner position is also an index into
	 * this list.
	 */
	private ArrayList<HashMap<String, String>> arrTaxType;
    private String _strTaxType;
    /**
     * Index of the item to select at start; if no server code matches, it keeps the int default of
     * 0, the first item.
     */
    private int potTaxType;	
	
	private Spinner SpnCurrencyType;
	private ArrayList<HashMap<String, String>> arrCurrencyType;
    /**
     * Set only by the currency spinner's listener, and sent as sCurrencyType on save.
     */
    private String _strCurrencyType;
    private int potCurrencyType;
	
	String strOwnerName, strAddress1, strAddress2, strZipCode;
	String strPhone, strFax, strEmail;
	String rChangeRate, strChangeRate;
	String strError;
	private ArrayList<HashMap<String, String>> arrPrinterList;
	
	/**
	 * doInitial must run before onRevert and onSave, because it looks up the buttons those methods
	 * attach listeners to.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.owner_profile);
		
		doInitial();
		onRevert();
		onSave();
	}
	
	/**
	 * Reads the current field text and posts it with the selected tax and currency codes to
	 * SaveOwner.php. It returns the raw response string, which the click handler in onSave
	 * interprets.
	 */
	private String doSave() {

		rOwnerName = EdtOwnerName.getText().toString();
		rAddress1 = EdtAddress1.getText().toString();
		rAddress2 = EdtAddress2.getText().toString();
		rZipCode = EdtZipCode.getText().toString();
		rPhone = EdtPhone.getText().toString();
		rFax = EdtFax.getText().toString();
		rEmail = EdtEmail.getText().toString();
		rBranch = EdtBranch.getText().toString();
		rTaxID = EdtTaxID.getText().toString();
		rTaxRate = EdtTaxrate.getText().toString();
		
		String strServerAddress = "";
		String result = "";
		
		strServerAddress = DefaultBaseUrl + "/Scripts/SaveOwner.php";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		// The owner ID is fixed at "1", the same ID doGetOwnerProfile loads, so this screen always
		// edits that single record.
		nameValuePairs.add(new BasicNameValuePair("sOwnerID", "1"));
		nameValuePairs.add(new BasicNameValuePair("sOwnerName", rOwnerName));
		nameValuePairs.add(new BasicNameValuePair("sAddress1", rAddress1));
		nameValuePairs.add(new BasicNameValuePair("sAddress2", rAddress2));
		nameValuePairs.add(new BasicNameValuePair("sZipCode", rZipCode));
		nameValuePairs.add(new BasicNameValuePair("sPhone", rPhone));
		nameValuePairs.add(new BasicNameValuePair("sFax", rFax));
		nameValuePairs.add(new BasicNameValuePair("sEmail", rEmail));
		nameValuePairs.add(new BasicNameValuePair("sBranch", rBranch));
		nameValuePairs.add(new BasicNameValuePair("sTaxID", rTaxID));
		nameValuePairs.add(new BasicNameValuePair("sTaxRate", rTaxRate));
		// The tax and currency codes come from the spinner listeners, not from rTaxType and
		// rCurrencyType loaded from the server.
		nameValuePairs.add(new BasicNameValuePair("sTaxType", _strTaxType));
		nameValuePairs.add(new BasicNameValuePair("sCurrencyType", _strCurrencyType));
		
		result = Utils.getHttpPost(strServerAddress, nameValuePairs);
		System.out.println("resultServer=" + result);
		
		return result;

	}
	
	/**
	 * Copies the field text into the r* fields; doSave reads the same fields again before posting.
	 */
	private void doGetScreenData() {
		
		rOwnerName = EdtOwnerName.getText().toString();
		rAddress1 = EdtAddress1.getText().toString();
		rAddress2 = EdtAddress2.getText().toString();
		rZipCode = EdtZipCode.getText().toString();
		rPhone = EdtPhone.getText().toString();
		rFax = EdtFax.getText().toString();
		rEmail = EdtEmail.getText().toString();
		rTaxID = EdtTaxID.getText().toString();
        rBranch = EdtBranch.getText().toString();
	    rTaxRate = EdtTaxrate.getText().toString();
		
	}
	
	private void onSave() {
		IbtSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				doGetScreenData();
				String rst = doSave();
				
				// The patterns hold no regex metacharacters that act here, so matches is an exact
				// comparison. A response of "-1" or an empty string shows the failure toast and
				// stays on the screen. A response of "1" shows the saved toast and leaves. Any
				// other reply, such as "0", leaves without any message.
				if (rst.matches("-1") || rst.isEmpty()) {
					Toast.makeText(OwnerProfile.this, getText(
							R.string.can_not_save).toString(),
							Toast.LENGTH_SHORT).show();
				} else if (rst.matches("1")) {
					Toast.makeText(OwnerProfile.this,
							getText(R.string.save).toString(),
							Toast.LENGTH_SHORT).show();
					onBackPressed();
				} else {
					onBackPressed();
				}
			}
		}); 
	}
	
	/**
	 * Discards edits by leaving the screen; nothing is posted to the server.
	 */
	private void onRevert() {

		IbtRevert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
	}
	
	/**
	 * Before ECLAIR the back key is sent to onBackPressed here by hand; in every case the event is
	 * still passed on to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& event.getRepeatCount() == 0) {
				// Take care of calling this method on earlier versions of
				// the platform where it doesn't exist.
				onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Starts SettingMenu explicitly instead of popping the back stack. finish removes this screen,
	 * so pressing back again does not return to it.
	 */
	@Override
	public void onBackPressed() {
		
		Intent myIntent = new Intent(OwnerProfile.this,
				SettingMenu.class);
		startActivity(myIntent);
		// This must follow startActivity so the slide animation applies to that transition.
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
		finish();
		
	}
		
	/**
	 * Reads connection settings, sets up the action bar and title, binds the buttons and spinners,
	 * then runs the three loaders.
	 */
	private void doInitial() {
		
		Utils.setStrictMode();
		// Keeps the soft keyboard hidden when the screen opens, even though an edit field may take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setTitle(getText(R.string.app_name).toString());
	    actionBar.setDisplayUseLogoEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
	    actionBar.setDisplayHomeAsUpEnabled(true);
		
		/* Get default value */
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		// Missing preferences fall back to "C" for server type, "0" for cache and an empty string
		// otherwise; an empty server name leaves no host in the URL.
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		SharedPreferences spfUserInfo = getSharedPreferences(
				"FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/"
				+ DefaultBaseVer;

		txtTitle = (TextView) findViewById(R.id.opfTxtTitle);
		txtTitle.setText(getText(R.string.owner_info).toString());
		IbtRevert = (ImageButton) findViewById(R.id.opfIbtRevert);
		IbtSave = (ImageButton) findViewById(R.id.opfIbtSave);
		
		SpnTaxType = (Spinner) findViewById(R.id.opfSpnTaxType);
		SpnCurrencyType = (Spinner) findViewById(R.id.opfSpnCurrencyType);
		
		// The profile must load before the spinners, or rTaxType and rCurrencyType would still be
		// null and both spinners would start at index 0.
		doGetOwnerProfile();
		doGetTaxType();
		doGetCurrencyType();

	}
	
	/**
	 * Requests owner "1" from GetOwnerInfo.php, expecting a JSON array. Each row is copied into a
	 * map and then into the r* fields, so with several rows the last one wins. With an empty array
	 * the r* fields keep their previous values, which are null on first load.
	 */
	private void doGetOwnerProfile() {
		
        String url = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";
        System.out.println("url"+ url);
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sOwnerID", "1"));
        
        try {
            // A reply that is not a JSON array throws here; the catch reports it through
            // Utils.doNetworkBroken, and the loop never runs.
            JSONArray jsonOwner = new JSONArray(Utils.getJSONUrl(url, nameValuePairs));
            MyArrList = new ArrayList<HashMap<String, String>>();
            
            for(int i=0; i < jsonOwner.length(); i++) {
            	JSONObject c = jsonOwner.getJSONObject(i);
            	//Storing each json item in variable
            	HashMap<String, String> map = new HashMap<String, String>();
            	
            	// getString throws if a key is missing; the exception ends the loop at that row,
            	// and the r* fields keep the values from earlier rows.
            	map.put("mOwnerName", c.getString("Name"));
            	map.put("mAddress1", c.getString("Address1"));
            	map.put("mAddress2", c.getString("Address2"));
            	map.put("mZipCode", c.getString("ZipCode"));
            	map.put("mPhone", c.getString("Phone"));
            	map.put("mFax", c.getString("Fax"));
            	map.put("mEmail", c.getString("Email"));
            	map.put("mBranch", c.getString("Branch"));
            	map.put("mTaxID", c.getString("TaxID"));
            	map.put("mTaxType", c.getString("TaxType"));
            	map.put("mTaxRate", c.getString("TaxRate"));
            	map.put("mCurrencyType", c.getString("CurrencyType"));
            	
            	
            	
                MyArrList.add(map);
                rOwnerName = MyArrList.get(i).get("mOwnerName");
                rAddress1 = MyArrList.get(i).get("mAddress1");
                rAddress2 = MyArrList.get(i).get("mAddress2");
                rZipCode = MyArrList.get(i).get("mZipCode");
                rPhone = MyArrList.get(i).get("mPhone");
                rFax = MyArrList.get(i).get("mFax");
                rEmail = MyArrList.get(i).get("mEmail");
                rBranch = MyArrList.get(i).get("mBranch");
                rTaxID = MyArrList.get(i).get("mTaxID");
                rTaxType = MyArrList.get(i).get("mTaxType");
                rTaxRate = MyArrList.get(i).get("mTaxRate");
                rCurrencyType = MyArrList.get(i).get("mCurrencyType");


            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.doNetworkBroken(OwnerProfile.this);
        }

        // The fields are bound after the try/catch, so they exist even when parsing fails; the
        // save handler depends on them being non-null.
        EdtOwnerName = (EditText) findViewById(R.id.opfEdtOwnerName);
        EdtOwnerName.setText(rOwnerName);
        
        EdtAddress1 = (EditText) findViewById(R.id.opfEdtAddress1);
        EdtAddress1.setText(rAddress1);
        
        EdtAddress2 = (EditText) findViewById(R.id.opfEdtAddress2);
        EdtAddress2.setText(rAddress2);
        
        EdtZipCode = (EditText) findViewById(R.id.opfEdtZipCode);
        EdtZipCode.setText(rZipCode);
        
        EdtPhone = (EditText) findViewById(R.id.opfEdtPhone);
        EdtPhone.setText(rPhone);
        
        EdtFax = (EditText) findViewById(R.id.opfEdtFax);
        EdtFax.setText(rFax);
        
        EdtEmail = (EditText) findViewById(R.id.opfEdtEmail);
        EdtEmail.setText(rEmail);

        EdtBranch = (EditText) findViewById(R.id.opfEdtBranch);
        EdtBranch.setText(rBranch);
        
        EdtTaxID = (EditText) findViewById(R.id.opfEdtTaxID);
        EdtTaxID.setText(rTaxID);
        
        EdtTaxrate = (EditText) findViewById(R.id.opfEdtTaxRate);
        EdtTaxrate.setText(rTaxRate);
        

	}

    /**
     * Builds the spinner's description list and the parallel arrTaxType code list from
     * GetTaxType.php, then selects the row whose code equals rTaxType. Example: for codes
     * ["V","N"] and rTaxType "N", potTaxType becomes 1.
     */
    private void doGetTaxType() {
        List<String> list = new ArrayList<String>();

        String url = DefaultBaseUrl + "/Scripts/GetTaxType.php";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

        try {
            JSONArray jsonTaxType = new JSONArray(Utils.getJSONUrl(url, nameValuePairs));
            arrTaxType = new ArrayList<HashMap<String, String>>();

            int lengthJsonArr = jsonTaxType.length();
            for (int i = 0; i < lengthJsonArr; i++) {
                JSONObject c = jsonTaxType.getJSONObject(i);

                // Storing each json item in variable
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("ptReferCode", c.getString("ReferCode"));
                map.put("ptReferDesc", c.getString("ReferDesc"));
                arrTaxType.add(map);
                list.add(arrTaxType.get(i).get("ptReferDesc"));
                System.out.println("rTaxType="+rTaxType);
                System.out.println("arrTaxType="+arrTaxType.get(i).get("ptReferCode"));
                // The stored code is used as a regex pattern; plain letter or digit codes compare
                // exactly. If several rows match, the last match wins.
                if(rTaxType != null && rTaxType.matches(arrTaxType.get(i).get("ptReferCode"))){
                	potTaxType = i;
                }
            }
        } catch (JSONException e) {
            // On a parse failure, the adapter is still built from the rows read before the error.
            e.printStackTrace();
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpnTaxType.setAdapter(dataAdapter);
        // The starting selection is set before the listener is attached.
        SpnTaxType.setSelection(potTaxType);

        SpnTaxType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes arrTaxType because it was filled in the same order as the
                // adapter's list.
                _strTaxType = arrTaxType.get(position)
                        .get("ptReferCode");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

    }

    /**
     * Same pattern as doGetTaxType, using GetCurrencyType.php and rCurrencyType to fill the
     * currency spinner.
     */
    private void doGetCurrencyType() {
        List<String> list = new ArrayList<String>();

        String url = DefaultBaseUrl + "/Scripts/GetCurrencyType.php";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

        try {
            JSONArray jsonCurrencyType = new JSONArray(Utils.getJSONUrl(url, nameValuePairs));
            arrCurrencyType = new ArrayList<HashMap<String, String>>();

            int lengthJsonArr = jsonCurrencyType.length();
            for (int i = 0; i < lengthJsonArr; i++) {
                JSONObject c = jsonCurrencyType.getJSONObject(i);

                // Storing each json item in variable
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("ptReferCode", c.getString("ReferCode"));
                map.put("ptReferDesc", c.getString("ReferDesc"));
                arrCurrencyType.add(map);
                list.add(arrCurrencyType.get(i).get("ptReferDesc"));

                System.out.println("rCurrencyType="+rCurrencyType);
                System.out.println("arrCurrencyType="+arrCurrencyType.get(i).get("ptReferCode"));
                // The code is treated as a regex pattern, as in the tax loop; the last matching
                // row sets the starting index.
                if(rCurrencyType != null && rCurrencyType.matches(arrCurrencyType.get(i).get("ptReferCode"))){
                	potCurrencyType = i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpnCurrencyType.setAdapter(dataAdapter);
        // With no match, potCurrencyType stays 0 and the first currency is shown.
        SpnCurrencyType.setSelection(potCurrencyType);

        SpnCurrencyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // This listener is the only place _strCurrencyType is set, and doSave sends that
                // value.
                _strCurrencyType = arrCurrencyType.get(position)
                        .get("ptReferCode");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
    }

}
