/*
 * Shows the product types of one trader and lets the user reorder, add, edit and delete them
 * through server scripts. doInitial reads the trader extras and preferences and builds the base
 * URL. doShowData fetches GetProductType.php into the parallel arrays RecordID, Description and
 * SortID and into a list whose adapter item IDs are treated as indexes into those arrays. A tap
 * first posts any changed order through doSaveArrange and reloads. It then opens either FoodMenu
 * for that type or the edit dialog, depending on the toggle. The dialog posts to
 * UpdateProductType.php or DeleteProductType.php and reloads the list afterwards.
 */
package biz.syriro.foodcourtcc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductType extends AppCompatActivity {
	private GridView grid;
	private LazyTrader adapter;
	private String[] mTraderID;
	private String[] mTraderName;
	private ImageView fbtAdd; // flost buttom
	private ToggleButton TogMode;
	private SharedPreferences spfServerInfo;
	private ArrayList<HashMap<String, String>> arrProductTypeList;
	private String DefaultServerType;
	public String DefaultServerName;
	private String DefaultAppRoot;
	private String DefaultBaseVer;
	private String DefaultBaseUrl;
	public String DefaultDatabaseName;
	private String DefaultUserName;
	public String DefaultGroupName;
	private String DefaultCache;
	private String DefaultDeviceID;

	public String DefaultImageBuffering;

	/**
	 * Taken from the "sTraderID" extra; sent as sGroup when listing and as sTraderID on every
	 * write.
	 */
	private String rTraderID;
	private String rTraderName;
	/**
	 * Record the open dialog works on; "-1" in Add mode, and the delete post sends it.
	 */
	private String _strRecordID; // current
	private String _strDescription;
	/**
	 * Reset to "N" before each tap's check and set to "Y" by doCheckLevelArrange when the order
	 * changed.
	 */
	private String lcArrange;

	// command data
	String[] RecordID, Description, SortID;
	ArrayList<String> mCheeseList = new ArrayList<String>();
	ArrayList<HashMap<String, Object>> MyArrList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Number of rows last loaded; bounds every loop that walks the list order.
	 */
	private int intMaxItem = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_type);
		doInitial();
		doShowData();
		onAdd();
	}

	private void onAdd() {
		fbtAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doProductTypeEdit("Add", -1);
			}
		});
	}

	// Get data from Server
	private void doShowData() {
		// Each call rebuilds the list and arrays and installs a new adapter and new listeners on
		// the list view.
		mCheeseList = new ArrayList<String>();

		String url = DefaultBaseUrl + "/Scripts/GetProductType.php";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", this.DefaultDatabaseName));
		// Product types are filtered by the trader ID, sent as sGroup.
		nameValuePairs.add(new BasicNameValuePair("sGroup", this.rTraderID));

		// Parsing JSON
		try {
			// getting JSON string from URL
			String resultServer = Utils.getJSONUrl(url, nameValuePairs);

			// main parsing
			JSONArray jsonArray = new JSONArray(resultServer);

			// hashmap for ListView
			arrProductTypeList = new ArrayList<HashMap<String, String>>();

			// loop for get data from server
			RecordID = new String[jsonArray.length()];
			Description = new String[jsonArray.length()];
			SortID = new String[jsonArray.length()];
			intMaxItem = jsonArray.length();
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject obj = jsonArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();

				String mRecordID = "mRecordID";
				String mDescription = "mDescription";
				// adding each child node to HashMap key => value
				map.put(mRecordID, obj.getString("RecordID"));
				map.put(mDescription, obj.getString("Description"));



				arrProductTypeList.add(map);

				RecordID[i] = arrProductTypeList.get(i).get(mRecordID).toString();
				Description[i] = arrProductTypeList.get(i).get(mDescription).toString();
				// SortID records the load position, e.g. the third row gets "2"; an edit sends it
				// back unchanged.
				SortID[i]=String.valueOf(i);
				// The description is also written into the shared Cheeses.sCheeseStrings at the
				// same index, which doCheckLevelArrange logs by item ID.
				Cheeses.sCheeseStrings[i]=Description[i];
				mCheeseList.add(Cheeses.sCheeseStrings[i]);
				System.out.println("showdata RecordID=["+i+"]"+"="+RecordID[i]+"Desc= "+ Description[i] + " Cheese=" + Cheeses.sCheeseStrings[i]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The adapter and the list view share mCheeseList; item IDs start equal to positions, so
		// doCheckLevelArrange reports a change only once the displayed order differs.
		final StableArrayAdapter adapters = new StableArrayAdapter(this, R.layout.text_view, mCheeseList);
		DynamicListView listView = (DynamicListView) findViewById(R.id.listview);
		listView.setCheeseList(mCheeseList);
		listView.setAdapter(adapters);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		android.app.AlertDialog.Builder builders = new AlertDialog.Builder(this)
		;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int intItemId = (int) adapters.getItemId(position);
				lcArrange = "N";
				// The flag is set to "N" just above and the check runs before branching, so each
				// tap judges the current order on its own.
				doCheckLevelArrange();
				if (lcArrange == "Y") {
					// save the new order first
					doSave();
					doDetail(intItemId, position);
				} else
					doDetail(intItemId, position);
			}


			private void doSave() {
				// For each position, getItemId gives the row's original index. For example, if the
				// row loaded at index 2 now sits first, position 0 yields item ID 2, and
				// RecordID[2] is posted with sort "0".
				for (int id = 0; id < intMaxItem; id++) {
					int intItemId = (int) adapters.getItemId(id);
					String strRecordID = RecordID[intItemId];
					System.out.println("main id="+ id+" itx="+intItemId+" strRecordID="+strRecordID);
					doSaveArrange(id, strRecordID);
				}
				// Reloading after the save rebuilds the arrays so that positions read in doDetail
				// refer to freshly loaded data.
				doShowData();
			}

			private void doDetail(int intItemId, int position) {
				// Toggle checked browses the menu of the tapped type; unchecked opens the edit
				// dialog for it.
				if (TogMode.isChecked()) {
					doShowData();
					String strProductType = Description[position];
					Intent irs = new Intent(ProductType.this, FoodMenu.class);
					// FoodMenu receives caller "Trader" plus the trader ID, trader name and the
					// type's description.
					irs.putExtra("sCallFrom", "Trader");
					irs.putExtra("sTraderID", rTraderID);
					irs.putExtra("sTraderName", rTraderName);
					irs.putExtra("sProductType", strProductType);
					startActivity(irs);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);

				} else {
					doShowData();
					doProductTypeEdit("Edit", position);
				}

			}

			// the list was rearranged if any item is out of its original place
			private void doCheckLevelArrange() {
				for (int id = 0; id < intMaxItem; id++) {
					int intItemId = (int) adapters.getItemId(id);
					// For example, with three rows where the first is moved to the end, positions
					// 0, 1, 2 hold IDs 1, 2, 0, so a mismatch sets "Y".
					if (id != intItemId) {
						lcArrange = "Y";
					}
					System.out.println("Item " + id + "."+ "Type ID."+intItemId + ">"+ Cheeses.sCheeseStrings[intItemId]);
				}
			}

		}); // end of listview
	
		ImageView Product_save = (ImageView) findViewById(R.id.pdtFbtSave);
		
		// Posts every row's new position without reloading, so the arrays keep their loaded order
		// and item IDs still index them correctly.
		Product_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(ProductType.this, R.string.save, Toast.LENGTH_SHORT).show();
					for (int id = 0; id < intMaxItem; id++) {
						int intItemId = (int) adapters.getItemId(id);
						String strRecordID = RecordID[intItemId];
						doSaveArrange(id, strRecordID);
					}

			}
		});
	}


	/**
	 * One post per row; sSort is the row's list position, e.g. position 4 sends "4".
	 */
	protected void doSaveArrange(int id, String strRecordID) {
		String url = DefaultBaseUrl + "/Scripts/ArrangeProductType.php";
		String sSort= String.valueOf(id);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs
				.add(new BasicNameValuePair("sDBF", this.DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTraderID", rTraderID));
		nameValuePairs.add(new BasicNameValuePair("sRecordID", strRecordID));
		nameValuePairs.add(new BasicNameValuePair("sSort", sSort));

		// Post

		String resultServer = Utils.getHttpPost(url, nameValuePairs);
		System.out.println("resultServer=" + resultServer);

	}

	@SuppressLint("ResourceAsColor")
	private void doProductTypeEdit(final String strMode, final int position) {
		// The dialog has no title and is not cancelable, so only the revert button closes it
		// without acting.
		final Dialog dialogProductEdit = new Dialog(ProductType.this);
		dialogProductEdit.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogProductEdit.setContentView(R.layout.product_type_edit);
		dialogProductEdit.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialogProductEdit.setCancelable(false);
		Window window = dialogProductEdit.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		window.setAttributes(wlp);

		// label
		final TextView pteLblMode = (TextView) dialogProductEdit
				.findViewById(R.id.pteLblMode);
		final TextView pteEdtDescription = (TextView) dialogProductEdit
				.findViewById(R.id.pteEdtDescription);
		final ImageButton pteIbtDelete = (ImageButton) dialogProductEdit
				.findViewById(R.id.pteIbtDelete);

		final TextView pteLblDelete = (TextView) dialogProductEdit
				.findViewById(R.id.pteLblDelete);

		// Edit fills the fields from the arrays at position and shows delete; Add clears them,
		// uses record "-1" and hides delete.
		if (strMode.matches("Edit")) {
			_strRecordID = RecordID[position];
			_strDescription = Description[position];
			pteEdtDescription.setText(_strDescription);

			pteIbtDelete.setVisibility(View.VISIBLE);
			pteLblDelete.setVisibility(View.VISIBLE);

			pteLblMode.setText(R.string.edit);

		} else if (strMode.matches("Add")) {
			_strRecordID = "-1";
			_strDescription = "" ;

			pteEdtDescription.setText("");
	

			pteIbtDelete.setVisibility(View.INVISIBLE);
			pteLblDelete.setVisibility(View.INVISIBLE);
			pteLblMode.setText(R.string.add);

		}

		dialogProductEdit.show();

		// button
		ImageButton pteIbtRevert = (ImageButton) dialogProductEdit
				.findViewById(R.id.pteIbtRevert);

		pteIbtRevert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogProductEdit.cancel();
			}
		});

		// One builder serves every delete tap; each tap sets its title, message and both buttons
		// again before showing it.
		final android.app.AlertDialog.Builder adb = new AlertDialog.Builder(
				ProductType.this);
		pteIbtDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// set title
				adb.setTitle(getText(R.string.warning));
				// set dialog message
				adb.setMessage(getText(R.string.confirm_delete));

				adb.setPositiveButton(getText(R.string.action_yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								String url = DefaultBaseUrl
										+ "/Scripts/DeleteProductType.php";

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair(
										"sDBF", DefaultDatabaseName));
								nameValuePairs.add(new BasicNameValuePair(
										"sTraderID", rTraderID));
								nameValuePairs.add(new BasicNameValuePair(
										"sRecordID", _strRecordID));

								// Post
								Utils.getHttpPost(url, nameValuePairs);
								dialogProductEdit.cancel();
								doShowData();
							}

						});

				adb.setNegativeButton(getText(R.string.action_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				adb.show();
			}
		});

		ImageButton pteIbtSave = (ImageButton) dialogProductEdit
				.findViewById(R.id.pteIbtSave);

		pteIbtSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String xSortID;
				// Add sends record ID "-1" and sort "0"; Edit sends the existing record ID and its
				// unchanged load-order sort.
				if (strMode.matches("Add")) {
					String strDescription = pteEdtDescription.getText().toString();
					xSortID="0";
					String upResult = UpdateData(strMode, "-1", xSortID,
							strDescription);
					// The dialog stays open when the server replies "-1", so the user can change
					// the description and retry.
					if (!upResult.matches("-1")) {
						doShowData();
						dialogProductEdit.cancel();
					}
				} else {
					// call update followed mode
					String strDescription = pteEdtDescription.getText().toString();
					String strRecordID = RecordID[position];
					xSortID = SortID[position];

					String upResult = UpdateData(strMode, strRecordID, xSortID,
							strDescription);

					if (!upResult.matches("-1")) {
						doShowData();
						dialogProductEdit.cancel();
					}
				}

			}

		});
	}

	protected String UpdateData(String strMode, String strRecordID,
								String strSort, String strDescription) {
		String url = DefaultBaseUrl + "/Scripts/UpdateProductType.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs
				.add(new BasicNameValuePair("sDBF", this.DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTraderID", rTraderID));
		nameValuePairs.add(new BasicNameValuePair("sMode", strMode));
		nameValuePairs.add(new BasicNameValuePair("sRecordID", strRecordID));
		nameValuePairs
				.add(new BasicNameValuePair("sDescription", strDescription));
		nameValuePairs.add(new BasicNameValuePair("sSort", strSort));

		// Post
		String resultServer = Utils.getHttpPost(url, nameValuePairs);
		System.out.println("resultServer=" + resultServer);
		// An empty reply or "-1" shows the duplicate-data message; the raw reply is returned
		// either way for the caller to test.
		if ((resultServer.isEmpty()) || (resultServer.matches("-1"))) {
			Toast.makeText(ProductType.this,
					getText(R.string.error_duplicate_data).toString(),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ProductType.this, getText(R.string.save),
					Toast.LENGTH_SHORT).show();
		}

		return resultServer;
	}

	private void doInitial() {
		// Called in doInitial, so it runs before any request that doShowData makes.
		Utils.setStrictMode();

		// don't start keyboard until touch
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getText(R.string.app_name).toString());
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		// The later call leaves the home display off; the up indicator shows the logo instead.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// receive value
		Intent irs = getIntent();
		rTraderID = irs.getStringExtra("sTraderID");
		rTraderName = irs.getStringExtra("sTraderName");

		// server perf
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		// Missing preferences fall back to server type "C", cache "0" and empty strings for the
		// rest.
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0"); 
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		SharedPreferences prfUser = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = prfUser.getString("prfUserName", "");

		// base url
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot	+ "/" + DefaultBaseVer;

		// command
		TextView pdtTxtTitle = (TextView) findViewById(R.id.pdtTxtTitle);
		pdtTxtTitle.setText(getText(R.string.trader).toString());
		fbtAdd = (ImageView) findViewById(R.id.pdtFbtAdd);
		TogMode = (ToggleButton) findViewById(R.id.pdtTogMode);

		// This replaces the title set above with "ID : name", e.g. "T01 : Noodles".
		pdtTxtTitle.setText(rTraderID + " : " + rTraderName);
	
	}

	@Override
	public void onBackPressed() {
		Intent intent = null;
		// Back always opens Trader without extras and finishes this screen.
		intent = new Intent(this, Trader.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	// Action Bar

	// show select server,database name
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The preference item opens ServerPreference; the return value still comes from the
		// superclass.
		if (id == R.id.action_preference) {
			Intent intent = new Intent(this, ServerPreference.class);

			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the help menu; returning true makes it show.
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}
}
