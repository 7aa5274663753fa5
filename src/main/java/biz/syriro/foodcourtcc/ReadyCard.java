/*
 * Shows the list of ready cash cards in a grid, with a refundable label for each card. onCreate
 * reads server settings and finds the views, then fetches the card list as JSON from the server's
 * GetReadyCardList script. It copies each card into MyArrList and fills a parallel
 * refundable-label array, and ImageAdapter reads both by the same position. Tapping a card opens
 * CashCardEdit with that card's ID, name and type. The add image opens CashCardAdd, and back or
 * revert always returns to CardMenu.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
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

/**
 * doInitial must run before doShowData, because the fetch needs DefaultBaseUrl and the views that
 * doInitial sets up.
 */
public class ReadyCard  extends AppCompatActivity{
	//Server information
	private String DefaultServerType,DefaultCache,DefaultDeviceID;
	private String DefaultUserName, DefaultAppRoot;
	private String DefaultBaseVer, DefaultBaseUrl;
	private SharedPreferences spfServerInfo;

	private ImageButton ibtAdd, ibtRevert;
	private TextView txtTitle;
	private GridView grid;
	
	/**
	 * Rows fetched from the server, one map per card keyed mxCashID, mxDescription, mxRefundable,
	 * mxType, mxCashName and mxExpireDate; ImageAdapter and the item click both index it by grid
	 * position.
	 */
	private ArrayList<HashMap<String, String>> arrCardList;
	private ArrayList<HashMap<String, String>> MyArrList;

	/**
	 * Label for each row of MyArrList at the same index, so the adapter can read
	 * mRefundable[position] without checking the map again.
	 */
	private String[] mRefundable;

	
	public  String DefaultImageBuffering;
	public  String DefaultDatabaseName;
	public  String DefaultGroupName;
	public  String DefaultServerName;
	private ImageView iftAdd;

	@Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ready_card);
		
        //Load server information from saved preference
        doInitial();
        
        //Load data to list control
        doShowData();
        
        //Click to edit cash card
        onClickItem();
        
        //Click to Revert
        onRevert();
        
        //Click to add cash card
        onAdd();
    }
	
	private void onClickItem(){
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				Intent i = new Intent(ReadyCard.this,CashCardEdit.class);
				// The position comes from the grid, whose adapter holds this same MyArrList, so
				// the index matches the row that was tapped.
				i.putExtra("sCardID",MyArrList.get(position).get("mxCashID"));
				i.putExtra("sCashName",MyArrList.get(position).get("mxCashName"));
				i.putExtra("sType",MyArrList.get(position).get("mxType"));
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}
	
	private void onAdd(){
		iftAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doAddCard();
			}
		});
	}
	
	private void doAddCard(){
		Intent i = new Intent(ReadyCard.this,CashCardAdd.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	/**
	 * Runs the request inline during onCreate, so the grid is filled before the first frame is
	 * drawn. The request sends the database name and today's date.
	 */
	private void doShowData(){
		String url = DefaultBaseUrl + "/Scripts/GetReadyCardList.php";
		String today = Utils.getCurrentDate();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sCurrentDate",today));
        JSONArray json = null;
        long lonExpiredDay = 0;
        // A new list is made on every call, so reloading never adds duplicate rows; if the request
        // fails it stays empty and the grid shows nothing.
        MyArrList = new ArrayList<HashMap<String, String>>();
        try {
			String content = Utils.getJSONUrl(url, params);
			json = new JSONArray(content);
			mRefundable = new String[json.length()];
			
			for (int a = 0 ; a < json.length(); a++){
				// Runs on every pass, so the title ends up showing the card count: with 3 cards it
				// is last set with a+1 = 3. With no cards the plain title from doInitial stays.
				txtTitle.setText(a + 1 + " " + getText(R.string.ready_card).toString());
				JSONObject c = json.getJSONObject(a);
				HashMap<String,  String> xData = new HashMap<String,String>();
				xData.put("mxCashID",c.getString("CashID"));
				xData.put("mxDescription", c.getString("Description"));
				xData.put("mxRefundable",c.getString("Refundable"));
				xData.put("mxType", c.getString("Type"));
				xData.put("mxCashName", c.getString("CashName"));
				xData.put("mxExpireDate", c.getString("ExpireDate"));
				MyArrList.add(xData);
				// A Refundable value of exactly "0" gives the non-refundable label; any other
				// value, such as "1" or "2", gives the refundable label.
				if (MyArrList.get(a).get("mxRefundable").
					matches("0")){
					mRefundable[a] = getText(R.string.money_unrefundable).toString();
				}else{
					mRefundable[a] = getText(R.string.money_refundable).toString();
				}
				// Computes the days until the card expires from its date string and only prints
				// the value.
				lonExpiredDay =   Utils.getExpireDay(MyArrList.get(a).get("mxExpireDate"));
				System.out.println("lonExpiredDay=" + lonExpiredDay);
			}
		}catch (JSONException e) {
			e.printStackTrace();
			Utils.doNetworkBroken(ReadyCard.this);
		}
        ImageAdapter myAdap = new ImageAdapter(this,MyArrList);
		grid.setAdapter(myAdap);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only on platforms older than Eclair is the back key routed by hand; newer versions call
        // onBackPressed from the framework. Checking the repeat count stops a held key from firing
        // it again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	private void onRevert() {
		ibtRevert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(ReadyCard.this, CardMenu.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}
	
	private void doInitial() {
		Utils.setStrictMode();
		this.getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
		ActionBar actAction = getSupportActionBar();
		actAction.setTitle(getText(R.string.app_name).toString());
		actAction.setDisplayUseLogoEnabled(true);
		actAction.setDisplayShowHomeEnabled(true);
		// This later call with false overrides the earlier true, so the home icon stays hidden and
		// the up indicator shows the logo.
		actAction.setDisplayShowHomeEnabled(false);
		actAction.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		actAction.setDisplayHomeAsUpEnabled(true);
		
        // An empty string is the default for a missing server name or database, so requests then
        // go to a host-less URL rather than failing here.
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");
		DefaultAppRoot = this.getText(R.string.root).toString();
	   	DefaultBaseVer = this.getText(R.string.base_version).toString();
	    DefaultBaseUrl = "http://" + DefaultServerName +"/"+ DefaultAppRoot + "/" + DefaultBaseVer;
		
		txtTitle = (TextView) findViewById(R.id.rdcTxtTitle);
		txtTitle.setText(getText(R.string.ready_card).toString());
		
		ibtRevert = (ImageButton) findViewById(R.id.rdcIbtRevert);
		ibtAdd = (ImageButton) findViewById(R.id.rdcIbtAdd);
		iftAdd = (ImageView) findViewById(R.id.rdcFbtAdd);
		grid = (GridView) findViewById(R.id.rdcGrdView);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.help, menu);
    	return true;
    }
    
    /**
     * Adapter over the list passed in at build time; getItem and getItemId both just return the
     * position.
     */
    public class ImageAdapter extends BaseAdapter {
    	private Context context;
    	private ArrayList<HashMap<String,String>> MyArrList = new ArrayList<HashMap<String,String>>();
    	
        public ImageAdapter(Context c,ArrayList<HashMap<String,String>> mArrList) {
        	context = c;
        	MyArrList = mArrList;
        }

        public int getCount() {
            return MyArrList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // fill a card row for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
        	LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View row = convertView;
        	// Reuses a recycled row when the grid gives one and inflates ready_card_row only when
        	// none is given; every field is then set again, so no data from a recycled row shows
        	// through.
        	if (convertView == null) {
    	        row = inflater.inflate(R.layout.ready_card_row, null);
        	}
            TextView txtCashID = (TextView) row.findViewById(R.id.rdcrTxtCashID);
            txtCashID.setText(MyArrList.get(position).get("mxCashID"));
            
            TextView txtExpireDate = (TextView) row.findViewById(R.id.rdcrTxtExpireDate);
            // Cleared on every bind, so a recycled row never keeps an older date.
            txtExpireDate.setText("");
            
            TextView txtDescription= (TextView) row.findViewById(R.id.rdcrTxtDescription);
            txtDescription.setText(MyArrList.get(position).get("mxDescription"));
            
            TextView txtRefundable = (TextView) row.findViewById(R.id.rdcrTxtRefundable);
            // Reads the outer activity's label array, which doShowData filled at the same index as
            // this row.
            txtRefundable.setText(mRefundable[position]);
            
            TextView txtCashName = (TextView) row.findViewById(R.id.rdcrTxtCashName);
            txtCashName.setText(MyArrList.get(position).get("mxCashName"));
            
            return row;
        }

    }
}
