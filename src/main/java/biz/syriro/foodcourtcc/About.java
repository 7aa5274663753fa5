/*
 * Shows a read-only info screen with the app version, the Android release, the server name, the
 * database name and the device ID from the "FoodCourtServerPref" preferences, plus the device's
 * public IPv4 address fetched from a web JSON service. doInitial reads the preferences, calls
 * doGetIP to fill _strIPV4, and only then fills the text views, because the IP line reads that
 * field. Tapping the cloud image opens CloudInfo with no transition animation.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class About extends Activity {
	private SharedPreferences spfServerInfo;
	private String DefaultServerName, DefaultDatabaseName, DefaultDeviceID;
	private String DEVICE_ID, _strIPV4, DefaultServerType, DefaultAppRoot,
			DefaultBaseVer, DefaultBaseUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		doInitial();
	}

	private void doInitial() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Clearing these two flags stops the window behind from being dimmed and stops the layout
		// from being forced into the full screen area.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		window.setAttributes(wlp);

		spfServerInfo = getSharedPreferences("FoodCourtServerPref",
				Context.MODE_PRIVATE);

		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
				+ "/" + DefaultBaseVer;

		// This must run before the IP text view is set below, since it is the only place _strIPV4
		// gets a value.
		doGetIP();

		String versionName = "2022 Build 1811";

		TextView txtVersion = (TextView) findViewById(R.id.abtTxtVersion);
		txtVersion.setText(getText(R.string.version).toString() + " "
				+ versionName + "\nAndroid " + Build.VERSION.RELEASE);

		TextView txtServerName = (TextView) findViewById(R.id.abtTxtServerName);
		txtServerName.setText(getText(R.string.server_name).toString() + "\n"
				+ DefaultServerName);

		TextView txtDBF = (TextView) findViewById(R.id.abtTxtDBF);
		txtDBF.setText(getText(R.string.cloud_id).toString() + " "
				+ DefaultDatabaseName);

		TextView txtDeviceIDIP = (TextView) findViewById(R.id.abtTxtDeviceID);
		txtDeviceIDIP.setText("ID. " + DefaultDeviceID);

		txtDeviceIDIP = (TextView) findViewById(R.id.abtTxtDeviceIP);
		txtDeviceIDIP.setText("IP. " + _strIPV4);

		ImageView imgCloud = (ImageView) findViewById(R.id.abtImgCloud);
		imgCloud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(About.this,
						CloudInfo.class);

				startActivity(newActivity);
				overridePendingTransition(0, 0);
			}
		});

	}

	/**
	 * Makes a blocking HTTP GET and waits for the reply before returning. Any IO or JSON failure
	 * is only printed, so _strIPV4 keeps whatever value it had at that point.
	 */
	private void doGetIP() {
		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder().url("http://www.ip-api.com/json")
				.build();

		// Reset first so that a failed call leaves the IP line showing "IP. " with nothing after
		// it, rather than "IP. null".
		_strIPV4 = "";

		try {
			Response response = client.newCall(request).execute();
			String resultServer = response.body().string();

			try {
				JSONObject json = new JSONObject(resultServer);
				// The address is read from the "query" field of the returned JSON object.
				_strIPV4 = json.getString("query");
			} catch (JSONException e) {
				e.printStackTrace();
				System.out.println("_strIPV4=" + "Error");
			}
			System.out.println("_strIPV4=" + _strIPV4);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error=" + request);
		}
	}

}
