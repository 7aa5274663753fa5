/*
 * Shows which application items a user group may use and lets the user change them. doInitial
 * takes the group code from the intent and builds the server base URL from preferences. fillData
 * fetches the group's items, turns each into a GroupSelectItemFields row with a translated label
 * and a checked state, and hands the rows to GroupSelectItemListAdapter. UpdateGroup writes the
 * result back by clearing every item for the group and then enabling each checked one. The screen
 * then returns to UserGroup, as Back and the back button also do.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSelectItem extends Activity {

	private String DefaultServerType,DefaultBaseUrl,DefaultBaseVer,DefaultAppRoot;
	private String DefaultCache,DefaultDeviceID,DefaultUserName;
	public String DefaultServerName,DefaultDatabaseName,DefaultGroupName,DefaultImageBuffering;
	private SharedPreferences spfServerInfo;
	private String _strDescription;
	/**
	 * Group code and description received from the caller; rAuthenCode scopes every server request
	 * here.
	 */
	private String rAuthenCode,rAuthenDesc;
	private ToggleButton TogMode; 
	private ArrayList<HashMap<String, String>> arrGroupItem;
	String[] RecordID;
	String[] SortID; 
	String[] Description;
	private String[] mTraderName,mTraderID;
	GroupSelectItemListAdapter boxAdapter;
	ArrayList<String> mCheeseList = new ArrayList<String>();
	ArrayList<HashMap<String, Object>> MyArrList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Row data shown in the list; fillData clears and refills it, and the adapter reads the same
	 * list.
	 */
	ArrayList<GroupSelectItemFields> GroupSelectItemFields = new ArrayList<GroupSelectItemFields>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_select_item);
		// doInitial must run before fillData, which needs DefaultBaseUrl and rAuthenCode.
		doInitial();
		fillData();
		onRevert();

	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{  
		// Routes Back by hand on API levels below 5, which lack onBackPressed dispatch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)  
		{               
			onBackPressed();  
		}  
		return super.onKeyDown(keyCode, event);  
	} 

	@Override  
	public void onBackPressed()  
	{ 
		// Always goes back to UserGroup and finishes, so checkbox changes not sent through
		// UpdateGroup are dropped.
		Intent i = new Intent(GroupSelectItem.this,UserGroup.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);	
		finish();
		
        } 

	private void onRevert() {

		ImageButton gstIbtBack = (ImageButton) findViewById(R.id.gstIbtBack);
		gstIbtBack.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				onBackPressed();
			}
		});

	}
	
	void fillData() {

		
		// Emptied first so that a repeated call does not append duplicate rows.
		GroupSelectItemFields.clear();
		
		String webAddressBase2 = DefaultBaseUrl+"/Scripts/GetGroupItem.php";
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		postParameters.add(new BasicNameValuePair("sUserGroup", rAuthenCode));
		String json2 = Utils.getJSONUrl(webAddressBase2,postParameters);

		try {
			// JSON
			JSONArray jsonObj;
			// Expects an array of objects with flag, AuthenApp and AppTranSlate members.
			jsonObj = new JSONArray(json2);
			int jsArrLen = jsonObj.length();
			
			arrGroupItem = new ArrayList<HashMap<String, String>>();

			String Flag,AuthenApp,AppTranSlate,strTranSlate;
			Boolean blnbox;
			
			for (int i = 0; i < jsArrLen; i++) {

				JSONObject e = jsonObj.getJSONObject(i);

				HashMap<String, String> map2 = new HashMap<String, String>();
				map2.put("jsFlag", e.getString("flag"));
				map2.put("jsAuthenApp", e.getString("AuthenApp"));
				map2.put("jsAppTranSlate", e.getString("AppTranSlate"));
				
				arrGroupItem.add(map2);

				AuthenApp = arrGroupItem.get(i).get("jsAuthenApp");
				Flag = arrGroupItem.get(i).get("jsFlag");
				AppTranSlate = arrGroupItem.get(i).get("jsAppTranSlate");
				
				// AppTranSlate names a string resource; getIdentifier returns 0 when no such
				// resource exists, and the row is then shown with an empty label.
				int resourceId = getResources().getIdentifier(AppTranSlate, "string", this.getPackageName());
				if (resourceId==0){
					strTranSlate="";
				}else{
					strTranSlate=(String) getResources().getText(resourceId);
				}

				blnbox = false;
				// Only a flag of exactly "1" checks the box; "0", "" or "true" leave it unchecked.
				if (Flag.matches("1")==true){
					blnbox = true;
				}else {
					blnbox = false;	
				}

		        System.out.println("************************ strDescription="+strTranSlate);
		        GroupSelectItemFields.add(new GroupSelectItemFields(AuthenApp, strTranSlate,blnbox));
		        
		        		
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// finish() does not stop this method, so the adapter below is still built from
			// whatever rows were read before the error.
			Utils.doNetworkBroken(GroupSelectItem.this);
			finish();
		}

		// создаем адаптер
		boxAdapter = new GroupSelectItemListAdapter(this, GroupSelectItemFields);

		// настраиваем список
		ListView lvMain = (ListView) findViewById(R.id.lvMain);
		lvMain.setAdapter(boxAdapter);
		
	}


	/**
	 * The single View parameter fits the signature of a layout onClick handler. For example, with
	 * row A checked and row B unchecked, this sends one ClearGroupItem request and then one
	 * EnableGroupItem request for A, leaving B disabled.
	 */
	public void UpdateGroup(View v) {


		// Clearing comes first so that items unchecked in the list end up disabled, and only
		// checked ones are enabled again afterwards.
		doClearGroupItem();

		// enable every checked item
		for (GroupSelectItemFields p : boxAdapter.getBox()) {
			if (p.box == true) {
				doEnableItem (p.code,p.box);
			}
		}
		
		// Leaves once all requests have been sent; their replies are not examined.
		onBackPressed();  
		  
		}

	private void doClearGroupItem() {

			String webAddressBase2 = DefaultBaseUrl+"/Scripts/ClearGroupItem.php";
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
			postParameters.add(new BasicNameValuePair("sUserGroup", rAuthenCode));
			Utils.getHttpPost(webAddressBase2,postParameters);

	}

	private void doEnableItem(String strCode, boolean blnBox) {
		
		// blnBox is only printed; the request enables strCode regardless.
		System.out.println("code="+strCode+" > "+blnBox);
	
		String webAddressBase2 = DefaultBaseUrl+"/Scripts/EnableGroupItem.php";
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		postParameters.add(new BasicNameValuePair("sUserGroup", rAuthenCode));
		postParameters.add(new BasicNameValuePair("sAuthenApp", strCode));
		Utils.getHttpPost(webAddressBase2,postParameters);
	}

	private void doInitial() {	

		Utils.setStrictMode();

		//Keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//Prevent the window from being cancelled by touching the outside window (For HONEYCOMB & above)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					// for Activity's utilising functionality outside the support library
					this.setFinishOnTouchOutside(false);
				}
				else
				{
					// prevent backing out of dialog
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
				} 
		
		//*******************************************************
		// intent putExtra from caller
		//*******************************************************
		Intent myLocalIntent = getIntent();
		// rAuthenCode is sent as sUserGroup in every request.
		rAuthenCode = myLocalIntent.getStringExtra("sAuthenCode");
		rAuthenDesc = myLocalIntent.getStringExtra("sAuthenDesc");

		//*******************************************************
		//Connect to FoodCourtServerPref.xml 
		//*******************************************************
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C"); 
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

		//*******************************************************
		//Connect to FoodCourtUserInfo.xml 
		//*******************************************************
		SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");
		
		//********************************************************************************
		// Default *** Server address ***
		//********************************************************************************
		DefaultAppRoot =getText(R.string.root).toString();
		DefaultBaseVer =getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://"+ DefaultServerName + "/"+DefaultAppRoot+"/"+DefaultBaseVer ;

	}
	
}
