/*
 * Lets the user pick the printer for one calling screen and stores that choice on the server.
 * onCreate reads the server and user preferences and builds the base URL. It then loads the
 * printer list from ReadPrinter.php into a spinner and preselects the entry equal to the printer
 * ID passed in the intent. The spinner listener keeps rPrinterID in step with the selection. The
 * save button posts that ID, with a document type derived from the caller, to
 * SetDefaultPrinter.php; both buttons then return to the caller through onBackPressed.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterSelect extends Activity {
	private ImageButton ibtSave;
	private ImageButton ibtRevert;

	private String DefaultServerType;
	public String DefaultServerName;
	private String DefaultAppRoot;
	private String DefaultBaseVer;
	private String DefaultBaseUrl;
	public String DefaultDatabaseName;
	public String DefaultUserName;
	public String DefaultGroupName;
	private String DefaultCache;
	private String DefaultDeviceID;
	/**
	 * One map per printer, keyed "ptPrinterID", in the order the server returned them, so a
	 * spinner position indexes it directly.
	 */
	private ArrayList<HashMap<String, String>> arrPrinter;

	/**
	 * Spinner index to preselect; it stays 0 when no printer ID matches, so the first printer is
	 * shown.
	 */
	private int pointer;
	private InputStream iStream;
	private String result;
	private String line;
	private Spinner spnPrinter;
	private SharedPreferences spfServerInfo;
	/**
	 * Bare class name from the "sCallFrom" extra; used both to return to the caller and to choose
	 * the document type.
	 */
	private String rCallFrom;
	/**
	 * Starts as the "sPrinterID" extra and is replaced by whatever the spinner selects; this is
	 * the value that gets saved.
	 */
	private String rPrinterID;
	private ArrayList<String> lstSpnPrinter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer_list);
		// doInitial must run first because it finds the buttons that onRevert and onSave attach
		// listeners to.
		doInitial();
		onRevert();
		onSave();

	}

	private void onSave() {
		ibtSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// getHttpPost returns the reply string, so the post completes before onBackPressed
				// leaves the screen.
				doSetDefaultPrinter();
				onBackPressed();
			}
		});
	}

	private void onRevert() {
		ibtRevert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent intent = null;

		try {
			// return to the calling activity by class name
			String bckTo = "biz.syriro.foodcourtcc." + rCallFrom;
			// sCallFrom must be a bare class name in this package, e.g. "PosReport" becomes
			// biz.syriro.foodcourtcc.PosReport.
			intent = new Intent(this, Class.forName(bckTo));
			// the caller's own extras (CloseJobDetail's round) go back with it
			intent.putExtras(getIntent());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// The caller is started with a fresh intent and this screen finishes, so it does not stay
		// behind the caller.
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	private void doInitial() {

		DefaultAppRoot = getText(R.string.root).toString();

		// don't finish on touch outside
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setFinishOnTouchOutside(false);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}

		// shared preference
		spfServerInfo = getSharedPreferences("FoodCourtServerPref",
				MODE_PRIVATE);
		// Missing preferences fall back to server type "C", cache "0" and empty strings for the
		// rest.
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0"); 
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

		SharedPreferences prfUser = getSharedPreferences("FoodCourtUserInfo",
				MODE_PRIVATE);
		DefaultUserName = prfUser.getString("prfUserName", "");

		// base url
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
				+ "/" + DefaultBaseVer;

		Intent irs = getIntent();
		// Both extras must be read before doGetSpinerPrinter runs, since preselection compares
		// each printer against rPrinterID.
		rCallFrom = irs.getStringExtra("sCallFrom");
		rPrinterID = irs.getStringExtra("sPrinterID");

		// command
		ibtSave = (ImageButton) findViewById(R.id.ptlButSave);
		ibtRevert = (ImageButton) findViewById(R.id.ptlButRevert);
		spnPrinter = (Spinner) findViewById(R.id.ptlSpnPrinter);

		// The list is fetched synchronously inside onCreate, so the screen is filled only after
		// the server answers.
		doGetSpinerPrinter();
	}

	private void doSetDefaultPrinter() {

		// base url
		String url = DefaultBaseUrl + "/Scripts/SetDefaultPrinter.php";

		// report screens share the REPORT document type
		String sDocType = rCallFrom;

		// matches requires the whole string to match, so only these three exact caller names
		// become REPORT; any other caller name is sent as its own document type.
		if (this.rCallFrom.matches("PosReport")) {
			sDocType = "REPORT";
		} else if (this.rCallFrom.matches("CloseJobMain")) {
			sDocType = "REPORT";
		} else if (this.rCallFrom.matches("CloseJobDetail")) {
			sDocType = "REPORT";
		}

		// The default is stored per database, device and document type.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		nameValuePairs.add(new BasicNameValuePair("sDocType", sDocType));
		nameValuePairs.add(new BasicNameValuePair("sPrinterID", rPrinterID));

		// Post
		String resultServer = Utils.getHttpPost(url, nameValuePairs);
		// The reply is only logged; the screen closes whatever the server answered.
		System.out.println("resultServer=" + resultServer);

	}

	private void doGetSpinerPrinter() {
		lstSpnPrinter = new ArrayList<String>();
		String url = DefaultBaseUrl + "/Scripts/ReadPrinter.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", this.DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sGroup", this.DefaultGroupName));
		nameValuePairs.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));

		// Parsing JSON
		try {
			// getting JSON string from URL
			String resultServer = Utils.getJSONUrl(url, nameValuePairs);

			// main parsing
			JSONArray jArrPrinter = new JSONArray(resultServer);

			// hashmap for ListView
			arrPrinter = new ArrayList<HashMap<String, String>>();
			// loop for get data from server
			for (int i = 0; i < jArrPrinter.length(); i++) {
				// Each element needs a PrinterID field; a missing one throws JSONException, which
				// ends the loop and keeps only the printers read so far.
				JSONObject obj = jArrPrinter.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();

				String htmPrinterID = "ptPrinterID";
				map.put(htmPrinterID, obj.getString("PrinterID"));

				arrPrinter.add(map);

				// add to list
				lstSpnPrinter.add(arrPrinter.get(i).get(htmPrinterID).toString());
				String rPrinter = "";
				rPrinter = arrPrinter.get(i).get(htmPrinterID).toString();
				System.out.println("rPrinter,printer=" + rPrinterID + " / i ="
				+ i + " " + rPrinter);
				// When the passed ID equals this printer's ID, its index becomes the preselection;
				// if several match, the last one wins.
				if (rPrinterID.matches(arrPrinter.get(i).get(htmPrinterID)
						.toString())) {
					pointer = i;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// doSetSpinerPrinter attaches the selection listener. The adapter set next replaces the
		// one it installed with another built from the same list, and the listener stays on the
		// spinner.
		doSetSpinerPrinter();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				PrinterSelect.this, android.R.layout.simple_spinner_item,
				lstSpnPrinter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPrinter.setAdapter(adapter);
		System.out.println(pointer);
		// Once the spinner reports this selection, the listener overwrites rPrinterID with the
		// selected printer's ID.
		spnPrinter.setSelection(pointer);
	}

	private void doSetSpinerPrinter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				PrinterSelect.this, android.R.layout.simple_spinner_item,
				lstSpnPrinter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPrinter.setAdapter(adapter);
		spnPrinter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position indexes arrPrinter because lstSpnPrinter was filled in the same order.
				pointer = position;
				rPrinterID = arrPrinter.get(position).get("ptPrinterID")
						.toString();
				System.out.println("rPrinterID=" + rPrinterID);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

	}

}
