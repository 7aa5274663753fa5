/*
 * Checks the typed old password against the current user's row from the server's account list,
 * validates the new password and its confirmation, then posts the whole row back with only the
 * password replaced. Server address, database and user name come from the two preference files
 * that doInitial reads once, and doInitial runs before onSave attaches the Save handler that
 * triggers doChangePassword. Any failed check shows a toast and leaves the screen open. Success
 * updates the remembered password if one was stored and closes the screen.
 */
package biz.syriro.foodcourtcc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The logged-in user changes their own password.
public class ChangePassword extends AppCompatActivity {
	private SharedPreferences spfServerInfo, spfUserInfo;
	/**
	 * Each value is an empty string when its preference is missing; an empty DefaultPassword means
	 * no password was remembered, and the save step relies on that.
	 */
	private String DefaultServerName, DefaultDatabaseName, DefaultUserName, DefaultPassword;
	private String DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl;
	private EditText edtOldPassword, edtNewPassword, edtConfirmPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before any request, and doChangePassword makes its requests on the main thread
		// from the click handler.
		Utils.setStrictMode();
		setContentView(R.layout.change_password);
		doInitial();
		onSave();
	}

	private void doInitial() {
		setTitle(getText(R.string.change_password));
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");
		DefaultPassword = spfUserInfo.getString("prfPassword", "");
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

		edtOldPassword = (EditText) findViewById(R.id.chpEdtOldPassword);
		edtNewPassword = (EditText) findViewById(R.id.chpEdtNewPassword);
		edtConfirmPassword = (EditText) findViewById(R.id.chpEdtConfirmPassword);
	}

	private void onSave() {
		Button btnSave = (Button) findViewById(R.id.chpBtnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doChangePassword();
			}
		});
	}

	private void doChangePassword() {
		String strOldPassword = edtOldPassword.getText().toString();
		String strNewPassword = edtNewPassword.getText().toString();
		String strConfirmPassword = edtConfirmPassword.getText().toString();

		// the user's row, as UserAccountEdit saves it back
		JSONObject user = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
			// The whole account list is fetched and scanned; if two rows share the user name, the
			// last one wins because the loop does not stop at the first match.
			JSONArray jArray = new JSONArray(Utils.getJSONUrl(DefaultBaseUrl + "/Scripts/GetUserAccountList.php", params));
			for (int i = 0; i < jArray.length(); i++) {
				if (jArray.getJSONObject(i).getString("Username").equals(DefaultUserName)) {
					user = jArray.getJSONObject(i);
				}
			}
			if (user == null) {
				doToast(R.string.error_user_not_found);
				return;
			}
			// The checks run in this order, so a wrong old password is reported before an empty or
			// mismatched new one, and each failure returns before anything is sent.
			if (!user.getString("Password").equals(strOldPassword)) {
				doToast(R.string.error_incorect_password);
				return;
			}
			if (strNewPassword.isEmpty()) {
				doToast(R.string.password_not_empty);
				return;
			}
			if (!strNewPassword.equals(strConfirmPassword)) {
				doToast(R.string.password_not_match);
				return;
			}

			// Every other column is resent unchanged from the fetched row, so only the password
			// differs from what the save script already holds; AuthenCode goes as sUserGroup and
			// Name as sRemark.
			List<NameValuePair> arrParams = new ArrayList<NameValuePair>();
			arrParams.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
			arrParams.add(new BasicNameValuePair("sMemberID", user.getString("MemberID")));
			arrParams.add(new BasicNameValuePair("sStatus", user.getString("Status")));
			arrParams.add(new BasicNameValuePair("sUserName", user.getString("Username")));
			arrParams.add(new BasicNameValuePair("sPassword", strNewPassword));
			arrParams.add(new BasicNameValuePair("sUserGroup", user.getString("AuthenCode")));
			arrParams.add(new BasicNameValuePair("sStartUp", user.getString("StartUp")));
			arrParams.add(new BasicNameValuePair("sRemark", user.getString("Name")));
			arrParams.add(new BasicNameValuePair("sImageFileName", user.getString("ImageFileName")));
			String resultServer = Utils.getHttpPost(DefaultBaseUrl + "/Scripts/SaveUserAccount.php", arrParams);
			// Only the exact reply "1" counts as success; anything else, including an empty reply,
			// ends with a toast and the screen stays open.
			if (!resultServer.equals("1")) {
				doToast(R.string.can_not_save);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			doToast(R.string.error_can_not_connect_to_network);
			return;
		}

		// a remembered password must stay the one Login can use
		if (!DefaultPassword.isEmpty()) {
			// This is skipped when nothing was remembered, so a stored password is only ever
			// replaced here, never created.
			spfUserInfo.edit().putString("prfPassword", strNewPassword).commit();
		}
		doToast(R.string.save);
		finish();
	}

	private void doToast(int resId) {
		Toast.makeText(ChangePassword.this, getText(resId).toString(), Toast.LENGTH_SHORT).show();
	}
}
