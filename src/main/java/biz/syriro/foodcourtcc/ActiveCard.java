/*
 * Shows the food-court cards that are currently active in a grid, with a running count and total
 * balance in the title. onCreate runs doInitial first, which reads server and user settings from
 * shared preferences, builds the base URL and binds the views. doShowData then posts the database
 * name and today's date to the card-list script, parses the JSON array into row maps and a
 * parallel array of refundable labels, and hands the maps to ImageAdapter. The adapter reads the
 * maps and the outer mRefundable array by the same position. Back, from the key or the revert
 * button, always returns to CardMenu and closes this screen.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveCard extends AppCompatActivity {
	private SharedPreferences spfServerInfo;
	private String DefaultBaseUrl;
	private String DefaultAppRoot;
	private String DefaultBaseVer;
	private String DefaultServerType;
	public String DefaultServerName;
	public String DefaultGroupName;
	public String DefaultDatabaseName;
	private String DefaultCache;
	private String DefaultDeviceID;
	private String DefaultUserName;
    public String DefaultImageBuffering;

	private ArrayList<HashMap<String, String>> MyArrList;
	private ArrayList<HashMap<String, String>> arrCardList;
	private String[] mCashID;

	private String[] mBalance;
	private String[] mRefundable;
	private String[] mExpireDate;

    private LazyActiveCard adapter;

    /**
     * Groups thousands and drops decimals, so a total of 3800 shows as "3,800".
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0");

	private TextView txtTitle;
	private ImageButton ibtRevert;
	private ImageButton ibtAdd;
	private ImageView iftAdd;
	private GridView grid;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_card);

		// doInitial must run first, because doShowData uses DefaultBaseUrl, txtTitle and grid,
		// which are set only there.
		doInitial();
		doShowData();

		onRevert();
	}

	/**
	 * Fetches the card list synchronously and fills MyArrList and mRefundable with one entry per
	 * JSON element in the same order, so one row index picks matching data in both.
	 */
	private void doShowData() {
		String currentDate = Utils.getCurrentDate();
		String xData;

		String httpUrl = DefaultBaseUrl + "/Scripts/GetActiveCardList.php";

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sCurrentDate", currentDate));

		MyArrList = new ArrayList<>();
		try {
			// On a JSON parse error the catch reports a broken network through Utils; rows parsed
			// before the error stay in MyArrList.
			JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(httpUrl, nameValuePairs));

			mRefundable = new String[jsonArray.length()];


			float amount = 0;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<>();
				map.put("mCashID", jsonObject.getString("CashID"));
				map.put("mCashName", jsonObject.getString("CashName"));
				map.put("mDescription", jsonObject.getString("Description"));
				map.put("mExpireDate", jsonObject.getString("ExpireDate"));
				map.put("mBalance", jsonObject.getString("Balance"));
				map.put("mRefundable", jsonObject.getString("Refundable"));

				MyArrList.add(map);

				// matches needs the whole string to be "0", so only an exact "0" is unrefundable;
				// any other value, such as "1" or "00", gets the refundable label.
				if (MyArrList.get(i).get("mRefundable").matches("0")) xData = getText(R.string.money_unrefundable).toString();
				else xData = getText(R.string.money_refundable).toString();
				mRefundable[i] = xData;

				// The title is rewritten for every element, so it ends with the card count and the
				// summed balance: balances "1500" and "2300" give "2 <active card text> = 3,800".
				// With an empty array it keeps the plain title set in doInitial.
				amount += Float.valueOf(MyArrList.get(i).get("mBalance"));
				xData = df_9_999_999.format(amount);
				txtTitle.setText((i+1) + " " + getText(R.string.active_card).toString() + " = " + xData);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			Utils.doNetworkBroken(ActiveCard.this);
		}

		// The adapter is set even after a parse error, so the grid shows whatever rows were read.
		grid.setAdapter(new ImageAdapter(this, MyArrList));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below Eclair the framework does not route the back key to onBackPressed, so it is called
		// here; the event still goes to super afterwards.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void onRevert() {
		ibtRevert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, CardMenu.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		this.finish();
	}

	private void doInitial() {
		Utils.setStrictMode();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(this.getText(R.string.app_name).toString());
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Missing settings fall back to defaults: server type "C", cache "0", and empty strings
		// for the rest.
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
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

		txtTitle = (TextView) findViewById(R.id.acdTxtTitle);
		txtTitle.setText(getText(R.string.active_card).toString());

		ibtRevert = (ImageButton) findViewById(R.id.acdIbtRevert);
		ibtAdd = (ImageButton) findViewById(R.id.acdIbtAdd);

		iftAdd = (ImageView) findViewById(R.id.acdFbtAdd);

		grid = (GridView) findViewById(R.id.acdGrdView);
	}


    /**
     * Non-static inner class, so getView can reach the activity's getText and its mRefundable
     * array, which needs at least as many entries as the list passed in.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> MyArrList  = new ArrayList<>();


        public ImageAdapter(Context c, ArrayList<HashMap<String, String>> arr) {
            context = c;
            MyArrList = arr;
        }
        @Override
        public int getCount() {
            return MyArrList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row map, so callers index MyArrList to get the
            // data.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses a recycled row view when the grid supplies one and inflates active_card_row
            // only otherwise; every field below is overwritten, so no values from an earlier row
            // remain.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.active_card_row, null);
            }

            TextView txtCashID = (TextView) convertView.findViewById(R.id.acdrTxtCashID);
            txtCashID.setText(MyArrList.get(position).get("mCashID"));

            // The expiry line is the expired_card text, a space, then the raw ExpireDate text from
            // the server.
            String xData = getText(R.string.expired_card).toString() +" "+ MyArrList.get(position).get("mExpireDate");
            TextView txtExpireDate = (TextView) convertView.findViewById(R.id.acdrTxtExpireDate);
            txtExpireDate.setText(xData);

            TextView txtDescription = (TextView) convertView.findViewById(R.id.acdrTxtDescription);
            txtDescription.setText(MyArrList.get(position).get("mDescription"));

            TextView txtBalance = (TextView) convertView.findViewById(R.id.acdrTxtBalance);
            // Shows the balance text exactly as received, without the grouping used for the title
            // total.
            txtBalance.setText(MyArrList.get(position).get("mBalance"));

            TextView txtRefundable = (TextView) convertView.findViewById(R.id.acdrTxtRefundable);
            txtRefundable.setText(mRefundable[position]);

            TextView txtCashName = (TextView) convertView.findViewById(R.id.acdrTxtCashName);
            txtCashName.setText(MyArrList.get(position).get("mCashName"));

            return convertView;
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the help menu; returning true makes it visible.
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}


}
