/*
 * Edits a single menu product for one trader. It either adds the product or, in Edit mode, changes
 * or deletes it on the server. doInitial reads the server preferences and the caller's intent
 * extras, fills the edit boxes, loads the product picture and fetches the product type list into
 * the spinner; the on* methods then attach the click handlers. Save and delete copy the edit boxes
 * into the _str fields through doGetScreenData before posting them, while the product type comes
 * from the spinner listener. Every exit, including a finished save or delete, goes through
 * onBackPressed, which reopens FoodMenu for the same trader and type.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodMenuEdit extends Activity {

	private String DefaultServerType,DefaultBaseUrl,DefaultBaseVer,DefaultAppRoot;
	private String DefaultCache,DefaultDeviceID,DefaultUserName;
	public String DefaultServerName,DefaultDatabaseName,DefaultGroupName,DefaultImageBuffering;
	private SharedPreferences spfServerInfo;


	private Spinner spnProductType;
	private ArrayList<String> lstSpnProductType;
	/**
	 * Spinner index of the product type that matches rProductType; it stays 0 when none match, so
	 * the first type is preselected.
	 */
	private int pointer;
	/**
	 * Values received as intent extras from the caller, kept as the state this screen was opened
	 * with; rImageUrl is the only image value sent on save.
	 */
	private String rMode,rTraderID,rTraderName,rProductType,rProductCode,rProductName,rRetailPrice,rRemark,rImageUrl;
	/**
	 * Working copies taken from the screen just before a save or delete; _strProductType is set by
	 * the spinner listener instead of doGetScreenData.
	 */
	private String _strProductType,_strProductCode,_strProductName,_strRetailPrice,_strRemark; 
	private String ImageLocation;
	private ImageView fdpeImgProduct;
	
	private ImageButton ibtDelete,IbtRevert,IbtSave;
	private String rCallFrom;
	private EditText  fdpeEdtProductCode,fdpeEdtProductName,fdpeEdtRetailPrice,fdpeEdtRemark;
	private ArrayList<HashMap<String, String>> arrProductType;
	private String strProductTypeDesc;
	private int intProductTypePointer=0;
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.food_menu_edit);

	    // doInitial must run first because it binds the views and buttons that the listener setup
	    // calls below use.
	    doInitial();
	    onSelectImage();
	    onSave();
	    onDelete();
	    onRevert();

	}

	private void onSelectImage() {
		fdpeImgProduct.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				// Forwards the current edit-box text rather than the received values, so unsaved
				// typing travels with the gallery request together with mode, trader, type and
				// image.
				Intent i = new Intent(FoodMenuEdit.this,ProductGallery.class);
				i.putExtra("sTextSearch","");
				i.putExtra("sSelectItem","0");
				i.putExtra("sCallFrom","FoodMenuEdit");
				i.putExtra("sMode",rMode);
				i.putExtra("sTraderID",rTraderID);
				i.putExtra("sTraderName",rTraderName);
				i.putExtra("sProductType",rProductType);
				i.putExtra("sProductCode",fdpeEdtProductCode.getText().toString());
				i.putExtra("sProductName",fdpeEdtProductName.getText().toString());
				i.putExtra("sRetailPrice",fdpeEdtRetailPrice.getText().toString());
				i.putExtra("sRemark",fdpeEdtRemark.getText().toString());
				i.putExtra("sImageUrl",rImageUrl);
				// Unlike onBackPressed, this does not finish the edit screen.
				startActivity(i);		
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);		
			}
		});
	}

	private void onDelete() {
		ibtDelete.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				final Dialog dialogTraderEdit = new Dialog(FoodMenuEdit.this);
				dialogTraderEdit.requestWindowFeature(Window.FEATURE_NO_TITLE);	
				dialogTraderEdit.setContentView(R.layout.trader_edit);
				dialogTraderEdit.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				dialogTraderEdit.setCancelable(false);
				Window window = dialogTraderEdit.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();
				window.setAttributes(wlp);
				AlertDialog.Builder alert = new AlertDialog.Builder(FoodMenuEdit.this);
				alert.setTitle(getText(R.string.confirm_exit));
				alert.setPositiveButton(getText(R.string.action_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// A Yes answer deletes and then leaves through onBackPressed whatever the
						// server replied, since doDelete only prints the reply; No just closes the
						// alert.
						doDelete();
						dialogTraderEdit.cancel();
						onBackPressed();
					}
				});
				alert.setNegativeButton(getText(R.string.action_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
				alert.show();	
			}
		});
	}

	private void doDelete() {

		// Refreshes _strProductCode from the code box; in Edit mode that box is disabled, so the
		// key sent is the code the screen was opened with.
		doGetScreenData();

		String webAddressBase2 = DefaultBaseUrl+"/Scripts/DeleteProduct.php";
		String resultServer  = "";
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
	    postParameters.add(new BasicNameValuePair("sTraderID", rTraderID));
	    postParameters.add(new BasicNameValuePair("sProductCode", _strProductCode));
		// The server reply is only printed; nothing here checks whether the delete succeeded.
		resultServer =  Utils.getHttpPost(webAddressBase2,postParameters);
		System.out.println("resultServer="+resultServer);
	}

	private void onSave() {
		IbtSave.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				// Captures the edit boxes first, because doSave posts the _str fields and not the
				// views.
				doGetScreenData();

				String ReturnCode = "";
				ReturnCode = doSave();
				// String.matches needs the whole reply to equal "0". A reply of "0" returns to the
				// menu, while any other text, such as "1" or "0 " with a trailing space, shows the
				// duplicate-data toast and keeps the screen open.
				if (ReturnCode.matches("0")==true){
					onBackPressed();
				}else{
					Toast.makeText(FoodMenuEdit.this,getText(R.string.dupplicate_data_found).toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private String doSave() {

		// Posts all product fields plus the mode and image file name, and returns the server reply
		// unchanged for onSave to interpret.
		String webAddressBase2 = DefaultBaseUrl+"/Scripts/SaveProduct.php";
		String resultServer  = "";
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
	    postParameters.add(new BasicNameValuePair("sTraderID", rTraderID));
	    postParameters.add(new BasicNameValuePair("sMode", rMode));
		// Holds whatever the spinner last reported through onItemSelected.
		postParameters.add(new BasicNameValuePair("sProductType", _strProductType));
		postParameters.add(new BasicNameValuePair("sProductCode", _strProductCode));
		postParameters.add(new BasicNameValuePair("sProductName", _strProductName));
		postParameters.add(new BasicNameValuePair("sRetailPrice", _strRetailPrice));
		postParameters.add(new BasicNameValuePair("sRemark", _strRemark));
		postParameters.add(new BasicNameValuePair("sProductImageFile", rImageUrl));
		resultServer =  Utils.getHttpPost(webAddressBase2,postParameters);
		System.out.println("resultServer="+resultServer);
		return resultServer;
	}

	private void doGetScreenData() {
		_strProductCode = fdpeEdtProductCode.getText().toString();
		_strProductName = fdpeEdtProductName.getText().toString();
		_strRetailPrice = fdpeEdtRetailPrice.getText().toString();
		_strRemark = fdpeEdtRemark.getText().toString();
	}

	private void onRevert() {

		IbtRevert.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				onBackPressed();
			}
		});
	}  

	/**
	 * Before API level 5 the framework has no onBackPressed dispatch, so a first, non-repeated
	 * Back press is routed there by hand; later versions skip this branch.
	 */
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{  
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)  
		{               
			onBackPressed();  
		}  
		return super.onKeyDown(keyCode, event);  
	}  

	/**
	 * Always returns to FoodMenu with the trader and product type this screen was opened with,
	 * then finishes so the edit screen is not left in the back stack.
	 */
	@Override  
	public void onBackPressed()  
	{ 

		Intent i = new Intent(FoodMenuEdit.this,FoodMenu.class);
		i.putExtra("sCallFrom","Trader");
		i.putExtra("sTraderID",rTraderID);
		i.putExtra("sTraderName",rTraderName);
		i.putExtra("sProductType",rProductType);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	/**
	 * Runs once from onCreate and sets up everything the other methods rely on: the base URL, the
	 * received extras, the bound views, the image and the product type spinner.
	 */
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
		
		DefaultAppRoot = getText(R.string.root).toString();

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


		//*******************************************************
		// intent putExtra from caller
		//*******************************************************
		Intent myLocalIntent = getIntent();
		// rMode and rProductType are later used with matches, so callers have to supply both
		// extras.
		rCallFrom = myLocalIntent.getStringExtra("sCallFrom");
		rMode = myLocalIntent.getStringExtra("sMode");
		rTraderID = myLocalIntent.getStringExtra("sTraderID");
		rTraderName = myLocalIntent.getStringExtra("sTraderName");
		rProductType = myLocalIntent.getStringExtra("sProductType");
		rProductCode = myLocalIntent.getStringExtra("sProductCode");
		rProductName = myLocalIntent.getStringExtra("sProductName");
		rRetailPrice = myLocalIntent.getStringExtra("sRetailPrice");
		rRemark = myLocalIntent.getStringExtra("sRemark");
		rImageUrl = myLocalIntent.getStringExtra("sImageUrl");
		

		TextView fdpeLblMode = (TextView) findViewById(R.id.fdpeLblMode);
		spnProductType = (Spinner) findViewById(R.id.fdpeSpnProductType);
		IbtRevert = (ImageButton) findViewById(R.id.fdpeIbtRevert);
		IbtSave = (ImageButton) findViewById(R.id.fdpeIbtSave);
		ibtDelete = (ImageButton) findViewById(R.id.fdpeIbfDelete);
		fdpeEdtProductCode = (EditText) findViewById(R.id.fdpeEdtProductCode);
		fdpeEdtProductCode.setText(rProductCode);
		fdpeEdtProductName = (EditText) findViewById(R.id.fdpeEdtProductName);
		fdpeEdtProductName.setText(rProductName);
		fdpeEdtRetailPrice = (EditText) findViewById(R.id.fdpeEdtRetailPrice);
		fdpeEdtRetailPrice.setText(rRetailPrice);
		fdpeEdtRemark = (EditText) findViewById(R.id.fdpeEdtRemark);
		fdpeEdtRemark.setText(rRemark);

		//********************************************************************************
		// LOAD IMAGE
		//********************************************************************************
		ImageLocation="http://"+ DefaultServerName + "/"+DefaultAppRoot+"/Data/"+ DefaultDatabaseName +"/Images/Product/" ;
		fdpeImgProduct = (ImageView) findViewById(R.id.fdpeImgProduct);
		doLoadImage();
		
		// Add is the default, with an editable code; only an exact "Edit" mode locks the code box,
		// so the key used by save and delete cannot change.
		fdpeEdtProductCode.setEnabled(true);
		fdpeLblMode.setText(getText(R.string.add));
		if (rMode.matches("Edit")==true){
			fdpeEdtProductCode.setEnabled(false);
			fdpeLblMode.setText(getText(R.string.edit));
		}

		// Runs last because it needs DefaultBaseUrl, rTraderID, rProductType and the bound
		// spinner.
		doGetProductType() ;

	}

	/**
	 * Any exception while fetching or decoding the picture prints the URL that was tried and falls
	 * back to the platform's report-image icon.
	 */
	private void doLoadImage() {
		try {
			Bitmap bitmap;
			bitmap  = Utils .loadBitmap(ImageLocation+rImageUrl );
			fdpeImgProduct .setImageBitmap (bitmap );
		} catch (Exception e1) {
			System.out.println(ImageLocation+rImageUrl);
			fdpeImgProduct .setImageResource(android.R.drawable.ic_menu_report_image);
		}
	}
	
	private void doLoadImage2() {
		try {
			// Treats rImageUrl as a complete URL, without the ImageLocation prefix that
			// doLoadImage uses; MalformedURLException is an IOException, so the one catch covers
			// both.
			fdpeImgProduct .setImageDrawable(this.getResource(rImageUrl));
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 
	  /**
	   * Opens the URL's content as a stream and decodes it into a Drawable; URL and network errors
	   * propagate to the caller.
	   */
	  public Drawable getResource(String strUrl) throws MalformedURLException, IOException 
	   {
	                 return Drawable.createFromStream(((InputStream)
	                new URL(strUrl).getContent()), "src") ;
	  }

	  private void doGetProductType() {
		  
		  
		  // This local list shadows the field of the same name and is the one handed to the
		  // adapter.
		  List<String> lstSpnProductType= new ArrayList<String>();
		  String resultServer  = "";
		  String webAddressBase2 = DefaultBaseUrl+"/Scripts/GetProductType.php";
		  ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		  postParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		  // The trader ID is sent as the group key for the type lookup.
		  postParameters.add(new BasicNameValuePair("sGroup", rTraderID));
		  postParameters.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		  resultServer =  Utils.getJSONUrl(webAddressBase2,postParameters);

			try {
				// JSON
				JSONArray jsonObj;
				// The reply must be a JSON array of objects with a Description member; if parsing
				// fails part way, the entries read so far stay in both lists, still aligned by
				// index.
				jsonObj = new JSONArray(resultServer);
				int jsArrLen = jsonObj.length();
				
			    arrProductType = new ArrayList<HashMap<String, String>>();   
				
				for (int i = 0; i < jsArrLen; i++) {
					
					final JSONObject e = jsonObj.getJSONObject(i);

					HashMap<String, String> mapProductType = new HashMap<String, String>(); 
					mapProductType.put("ptDescription", e.getString("Description"));
					arrProductType.add(mapProductType);
					
					// lstSpnProductType and arrProductType grow together, so spinner position i
					// names arrProductType entry i, which onItemSelected relies on.
					lstSpnProductType.add(arrProductType.get(i).get("ptDescription").toString());
					
					// rProductType is tested against the description used as a regular expression,
					// and a later match overwrites an earlier one; for example, type "Drink" with
					// descriptions "Food" and "Drink" sets pointer to 1.
					if (rProductType.matches(arrProductType.get(i).get("ptDescription").toString())==true){
						pointer=i;
					}
					
				}    

			} catch (JSONException e) {
				e.printStackTrace();
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,lstSpnProductType);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnProductType.setAdapter(spinnerArrayAdapter);
			// Once the spinner is laid out it reports this selection through onItemSelected, which
			// is how _strProductType gets its first value without user input.
			spnProductType.setSelection(pointer);
			spnProductType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					_strProductType = arrProductType.get(position).get("ptDescription").toString();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		}

}
