/*
 * Lists the devices registered against the current database in a grid and lets the user open one
 * for editing. doInitial sets up the action bar, reads server and user preferences and builds the
 * fixed script URL. doShowData then posts the database name and this device's ID to the license
 * list script, turns each JSON record into a string map and hands the list to ImageAdapter.
 * Tapping a cell sends that row's four fields to LicenseManagementEdit, back navigation returns to
 * SettingMenu, and the adapter highlights the row whose ID matches this device.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManagement extends AppCompatActivity {

	private SharedPreferences spfServerInfo;
	public String DefaultDatabaseName, DefaultServerName, DefaultGroupName, DefaultImageBuffering;
	private String DefaultCache, DefaultUserName;
	private String DefaultServerType, DefaultDeviceID;
	private String DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl;
	/**
	 * Counts records parsed in doShowData for the title.
	 */
	private int intLicenseCount;
	private TextView txtTitle;
	private String urlAuthen;
	/**
	 * One map per license, keyed jsIMEI, jsDescription, jsDeviceName and jsRegisterDate. The click
	 * handler and the adapter both index it by grid position.
	 */
	private ArrayList<HashMap<String, String>> arrLicenseList;
	private GridView grdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_management);
    	// doInitial must run first: doShowData needs urlAuthen, the preference values, the title
    	// view and the grid.
    	doInitial();
    	doShowData();
    	onClickItem();
    }

    private void onClickItem() {
        grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> myAdapter, View myView, int myPosition, long mylng) {
            	// The grid position indexes the same list the adapter was given, so the tapped
            	// cell and the extras describe the same record.
            	String rIMEI = arrLicenseList.get(myPosition).get("jsIMEI").toString();
            	String rDescription = arrLicenseList.get(myPosition).get("jsDescription").toString();
            	String rDeviceName = arrLicenseList.get(myPosition).get("jsDeviceName").toString();
            	String rRegisterDate = arrLicenseList.get(myPosition).get("jsRegisterDate").toString();

            	Intent newActivity = new Intent(LicenseManagement.this, LicenseManagementEdit.class);
            	newActivity.putExtra("ri_imei", rIMEI);
            	newActivity.putExtra("ri_description", rDescription);
            	newActivity.putExtra("ri_device_name", rDeviceName);
            	newActivity.putExtra("ri_register_date", rRegisterDate);
                startActivity(newActivity);
                // Slides in from the right, the mirror of the slide from the left used when going
                // back.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    private void doShowData() {
    	String url = urlAuthen + "GetLicenseList.php";

    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
    	params.add(new BasicNameValuePair("sIMEI", DefaultDeviceID));

    	try {
    		// The response must be a JSON array of objects, each with all four ri_ keys, because
    		// getString throws on a missing key.
    		String resultServer = Utils.getJSONUrl(url, params);
    		/*** Parse JSON data ***/
    		JSONArray jArray = new JSONArray(resultServer);
    		arrLicenseList = new ArrayList<HashMap<String, String>>();

    		for (int i=0; i < jArray.length(); i++) {
    			// Increases once per record, so after three records the title reads the
    			// license_manage text followed by (3).
    			intLicenseCount = intLicenseCount + 1;
    			JSONObject json_data = jArray.getJSONObject(i);
    			HashMap<String, String> map = new HashMap<String, String>();

    			String jsIMEI = json_data.getString("ri_imei");
    			String jsDescription = json_data.getString("ri_description");
    			String jsDeviceName = json_data.getString("ri_device_name");
    			String jsRegisterDate = json_data.getString("ri_register_date");

    			map.put("jsIMEI", jsIMEI);
    			map.put("jsDescription", jsDescription);
    			map.put("jsDeviceName", jsDeviceName);
    			map.put("jsRegisterDate", jsRegisterDate);

    			arrLicenseList.add(map);

    			// Rewritten on every pass, so the last pass leaves the final count; with no
    			// records the plain title set in doInitial stays.
    			txtTitle.setText(getText(R.string.license_manage).toString()+ " ("+ intLicenseCount +")");
    		}

    	} catch (JSONException e1) {
			// When the failure comes after the array was read, the grid still shows the records
			// parsed before it.
			e1.printStackTrace();
		}
    	grdView.setAdapter(new ImageAdapter(this, arrLicenseList));
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent myKEvent) {
		return super.onKeyDown(keyCode, myKEvent);
    }

    @Override
    public void onBackPressed() {
    	System.out.println("UserName="+DefaultUserName);
        // Back always starts SettingMenu and finishes this screen rather than returning to
        // whatever opened it.
        Intent newActivity = new Intent(LicenseManagement.this, SettingMenu.class);
        startActivity(newActivity);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private void doInitial() {
    	Utils.setStrictMode();
    	//--- SoftInput KeyboardHidden ----
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //--- Custom Actionbar ----
		ActionBar ab = getSupportActionBar();
        ab.setTitle(getText(R.string.app_name).toString());
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // This call turns show-home back off, and the up indicator is replaced with the app logo,
        // so the logo appears in the up position.
        ab.setDisplayShowHomeEnabled(false);
        ab.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        ab.setDisplayHomeAsUpEnabled(true);

        // Fixed host and directory from resources, independent of the server name preference; the
        // license list script is fetched from here.
        urlAuthen = "http://" + getText(R.string.default_base_security)+ "/"+getText(R.string.default_base_directory)+ "/Scripts/";
    	//--- Preference Server DefaultServerName ---
    	spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
    	DefaultServerType =  spfServerInfo.getString("prfServerType", "C");
    	DefaultServerName = spfServerInfo.getString("prfServerName", "");
    	DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
    	DefaultGroupName =  spfServerInfo.getString("prfGroupName", "");
    	DefaultCache = spfServerInfo.getString("prfCache", "0");
    	DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

    	// The user name comes from a separate preference file from the server settings.
    	DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");

    	//--- Default ---
    	DefaultAppRoot = getText(R.string.root).toString();
    	DefaultBaseVer = getText(R.string.base_version).toString();
    	DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" +  DefaultBaseVer;

    	txtTitle = (TextView) findViewById(R.id.lcmTxtTitle);
    	txtTitle.setText(getText(R.string.license_manage).toString());
    	grdView = (GridView) findViewById(R.id.lcmGrdView);

		// Reset so the count in the title starts from zero each time the screen is created.
		intLicenseCount = 0;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    /**
     * Binds each license map to a license_management_row view, using the list reference passed in
     * rather than a copy of it.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> arrLicenseList = new ArrayList<HashMap<String, String>>();

        public ImageAdapter(Context mycontext, ArrayList<HashMap<String, String>> myarrQueueList) {
            context = mycontext;
            arrLicenseList = myarrQueueList;
        }

        public int getCount() {
            return arrLicenseList.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the map; callers read the data from the list
            // directly.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new View for each item referenced by the Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	LayoutInflater inflater;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Integer[] arrImg = {
            		R.drawable.fc_tablet_device,
            		R.drawable.fc_tablet_device_active,
            };

            // A row is inflated only when there is no view to reuse. A reused view still holds the
            // previous row's values, so every field below is set on each call.
            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.license_management_row, null);
            }

            String strDescription = arrLicenseList.get(position).get("jsDescription").toString();
            String strDeviceID = "ID. "+ arrLicenseList.get(position).get("jsIMEI").toString();
    		String strDeviceName = arrLicenseList.get(position).get("jsDeviceName").toString();
    		// The date label from resources is placed before the register date exactly as the
    		// server sent it.
    		String strRegisterDate = getText(R.string.date).toString()+" "+arrLicenseList.get(position).get("jsRegisterDate").toString();

            TextView txtDescription = (TextView) convertView.findViewById(R.id.lcmrTxtDescription);
            txtDescription.setText(strDescription);

            TextView txtDeviceID = (TextView) convertView.findViewById(R.id.lcmrTxtDeviceID);
            txtDeviceID.setText(strDeviceID);

            TextView txtDeviceName = convertView.findViewById(R.id.icmrTxtDeviceName);
            // matches treats DefaultDeviceID as a regular expression over the whole ID. An ID
            // without special characters matches only itself, and that row gets the active icon
            // and the your_device label instead of the device name.
            if (arrLicenseList.get(position).get("jsIMEI").toString().matches(DefaultDeviceID)){

                ImageView imageView = (ImageView) convertView.findViewById(R.id.lcmrImage);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(arrImg[1]);

                txtDeviceName.setText("* "+getText(R.string.your_device).toString());
                txtDeviceName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

            }else{
                // Both branches set the image, the text and the color, so a reused row that was
                // highlighted goes back to the normal look.
                ImageView imageView = (ImageView) convertView.findViewById(R.id.lcmrImage);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(arrImg[0]);

                txtDeviceName.setText(strDeviceName);
                txtDeviceName.setTextColor(ContextCompat.getColor(context, R.color.design_default_color_primary));
            }

            TextView txtRegisterDate = (TextView) convertView.findViewById(R.id.icmrTxtRegisterDate);
            txtRegisterDate.setText(strRegisterDate);

            return convertView;
        }
    }
}
