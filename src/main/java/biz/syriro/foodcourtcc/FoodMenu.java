/*
 * Shows one trader's products of one product type as a grid, loaded as JSON from the server named
 * in shared preferences, and opens FoodMenuEdit to add a product or change one. onCreate must call
 * doInitial first. doInitial reads the trader and product type from the launching intent, builds
 * the server URLs and finds fbtAdd. doShowData then fetches the rows into parallel arrays that the
 * grid adapter and the click handler both index by grid position. The back key returns to
 * ProductType for the same trader.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodMenu extends AppCompatActivity {
	/**
	 * Parallel arrays with one slot per row returned by the server, so index i in every array
	 * describes the same product and matches grid position i.
	 */
	String[] mProductType,mProductCode, mProductName, mUnitName, mUnitPrice, mRemark;
	private String ImageLocation;
	String[] mFileName;
	private String DefaultAppRoot;
	public String DefaultServerName;
	private String DefaultServerType, DefaultUserName, DefaultDeviceID;
	public String DefaultDatabaseName, DefaultGroupName;
	String[] Code, Description, SortID;

	ArrayList<String> mCheeseList = new ArrayList<>();
	ArrayList<HashMap<String, Object>> MyArrList = new ArrayList<>();
	
	GridView grid;
	LazyFoodMenu adapter;
	
	private ToggleButton togMode;
	private ImageButton ibtAdd,ibtRevert;
	private ImageView fbtAdd;
	private String rTraderID, rTraderName, rProductType;
	private Spinner spnProductType;
	private String urlImage;

	private SharedPreferences spfServerInfo;
	private String DefaultBaseUrl, DefaultBaseVer,DefaultCache;
	public String DefaultImageBuffering;
				
	
	private String[] mTraderID,mTraderName;
	
	private ArrayList<HashMap<String, String>> arrTraderList;
	/**
	 * Each row is keyed by m-prefixed names. The row is kept so that the edit handler can read the
	 * bare image file name, while mFileName holds the full URL.
	 */
	private ArrayList<HashMap<String, String>> arrProductList;
	private ArrayList<HashMap<String, String>> arrProductType;
	

	/**
	 * doInitial must run before doShowData, which needs DefaultBaseUrl, ImageLocation and
	 * rTraderID. It must also run before onAdd, because doInitial assigns fbtAdd.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.food_menu);
	    doInitial();
		doShowData();
		onAdd();
		
	}

	/**
	 * Add mode sends an empty code, name, image and remark and a price of "0", so FoodMenuEdit
	 * opens a blank product for the current trader and type.
	 */
	private void onAdd(){
        fbtAdd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FoodMenu.this, FoodMenuEdit.class);
                intent.putExtra("sCallFrom", "FoodMenu");
                intent.putExtra("sMode", "Add");
                intent.putExtra("sTraderID",rTraderID);
                intent.putExtra("sTraderName",rTraderName);
                intent.putExtra("sProductType",rProductType);
                intent.putExtra("sProductCode","");
                intent.putExtra("sProductName","");
                intent.putExtra("sRetailPrice","0");
                intent.putExtra("sImageUrl","");
                intent.putExtra("sRemark","");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
	}

	private void doShowData(){
        urlImage = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Gallery/";
        String url;
        List<NameValuePair> params1 = new ArrayList<>();
        // The request sends the database name, trader ID and product type. The response must be a
        // JSON array of objects with the ProductType, ProductCode, ProductName, ProductUnitName,
        // ProductImageFile, RetailPrice and Remark fields.
        url = DefaultBaseUrl + "/Scripts/GetProductCustom.php";

        params1.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params1.add(new BasicNameValuePair("sTraderID", rTraderID));
        params1.add(new BasicNameValuePair("sProductType", rProductType));
        try {
            String jsonString = Utils.getJSONUrl(url, params1);
            JSONArray json = new JSONArray(jsonString);
            arrProductList = new ArrayList<>();
            // The arrays are sized to the response before the loop, so a three-row reply gives
            // arrays of length 3, filled by index i.
            mProductType = new String[json.length()];
            mProductCode = new String[json.length()];
            mProductName = new String[json.length()];
            mFileName = new String[json.length()];
            mUnitName = new String[json.length()];
            mUnitPrice = new String[json.length()];
            mRemark = new String[json.length()];
            for (int i = 0; i < json.length(); i++) {
                // getString throws JSONException when a field is missing, which jumps to the catch
                // and leaves this slot and every later slot null.
                JSONObject e = json.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("mProductType", e.getString("ProductType"));
                map.put("mProductCode", e.getString("ProductCode"));
                map.put("mProductName", e.getString("ProductName"));
                map.put("mProductUnitName", e.getString("ProductUnitName"));
                map.put("mProductImageFile", e.getString("ProductImageFile"));
                map.put("mRetailPrice", e.getString("RetailPrice"));
                map.put("mRemark", e.getString("Remark"));

                arrProductList.add(map);
                // Each value is read back from the map just added at index i, so the list entry
                // and the array slots stay aligned. The image file name is prefixed with
                // ImageLocation, so "a.jpg" becomes ".../Images/Product/a.jpg".
                mProductType[i] = arrProductList.get(i).get("mProductType").toString();
                mProductCode[i] = arrProductList.get(i).get("mProductCode").toString();
                mProductName[i] = arrProductList.get(i).get("mProductName").toString();
                // Deal with Image
                mFileName[i] = ImageLocation + arrProductList.get(i).get("mProductImageFile").toString();
                mUnitName[i] = arrProductList.get(i).get("mProductUnitName").toString();
                mUnitPrice[i] = arrProductList.get(i).get("mRetailPrice").toString();
                mRemark[i] = arrProductList.get(i).get("mRemark").toString();

            }
        } catch (JSONException ex) {
            // After a parse failure only the stack trace is printed. The grid is still built from
            // whatever the arrays hold at that point.
            ex.printStackTrace();
        }


        grid = (GridView)findViewById(R.id.fpdGrdView);
		
		// The adapter gets the full image URLs in mFileName and never sees mRemark.
		adapter = new LazyFoodMenu(this, mProductType, mProductCode, mProductName, mFileName, mUnitName, mUnitPrice);
		grid.setAdapter(adapter);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			// Edit mode passes the product at the clicked position taken from the parallel arrays.
			// The image extra is the bare file name from arrProductList, not the full URL.
			Intent intent = new Intent(FoodMenu.this, FoodMenuEdit.class);
			intent.putExtra("sCallFrom", "FoodMenu");
			intent.putExtra("sMode", "Edit");
                intent.putExtra("sTraderID",rTraderID);
                intent.putExtra("sTraderName",rTraderName);
			intent.putExtra("sProductType",rProductType);
			intent.putExtra("sProductCode",mProductCode[position]);
			intent.putExtra("sProductName",mProductName[position]);
			intent.putExtra("sRetailPrice",mUnitPrice[position]);
			intent.putExtra("sImageUrl", arrProductList.get(position).get("mProductImageFile").toString());
			intent.putExtra("sRemark",mRemark[position]);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
			});


	}
	
	private void doInitial(){
		
		Utils.setStrictMode();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		//hide soft keyboard

		/**************** Action Bar **********************************************/
		ActionBar acb = getSupportActionBar();
		acb.setTitle(getText(R.string.app_name).toString());
		// show header logo
		acb.setDisplayUseLogoEnabled(true);
        acb.setDisplayShowHomeEnabled(true);
		acb.setDisplayShowHomeEnabled(false);
		// The logo appears through the home-as-up indicator, because the home icon itself ends up
		// disabled by the line above.
		acb.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		acb.setDisplayHomeAsUpEnabled(true);

		/**************** Shared Preference **********************************************/
        Intent iin= getIntent();
		// These extras drive the server query and are passed on unchanged to FoodMenuEdit, and the
		// trader ones also to ProductType. A missing extra gives null.
		rTraderID = iin.getStringExtra("sTraderID");
		rTraderName = iin.getStringExtra("sTraderName");
		rProductType = iin.getStringExtra("sProductType");
				
		
		DefaultAppRoot = getText(R.string.root).toString();
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", Context.MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType","C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		
		DefaultUserName = getSharedPreferences("FoodCourtUserInfo", Context.MODE_PRIVATE).getString("prfUserName", "");
				
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        ImageLocation = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Product/";

        /**************** Prepare Screen **********************************************/
		TextView txtTitle = (TextView)findViewById(R.id.fpdTxtTitle);
		txtTitle.setText(getText(R.string.trader).toString());
		TextView txtSubTitle = (TextView)findViewById(R.id.fpdTxtSubtitle);
		txtSubTitle.setText(rProductType);
		fbtAdd = (ImageView)findViewById(R.id.fpdFbtAdd);
		// This replaces the title text set above, so the header reads, for example, "T01 : Shop".
		txtTitle.setText(rTraderID + " : " + rTraderName);







	}
	
    /**
     * Rather than popping back, this starts ProductType for the same trader with the opposite
     * slide animation and finishes this activity.
     */
    @Override
    public void onBackPressed() {
    	Intent intent = new Intent(this , ProductType.class);
    	intent.putExtra("sCallFrom", "Trader");
    	intent.putExtra("sTraderID", rTraderID);
    	intent.putExtra("sTraderName", rTraderName);
    	startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    	finish();
    }
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Only the preference item is handled here. Every item, including this one, still goes on
		// to the superclass.
		if (id == R.id.action_preference) {
			startActivity(new Intent(this, ServerPreference.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help, menu);
		// Returning true makes the inflated help menu visible.
		return true;
	}


}
