/*
 * Edits one registered device entry. It shows the id, register date, device name and description
 * passed in the launching Intent, and lets the user save a new description or delete the entry on
 * a remote server. onCreate runs doInitial first, which reads preferences, builds the script base
 * URL and binds the views. It then attaches click listeners for save, delete and revert. Save and
 * delete each confirm with a dialog before posting form parameters through Utils.getHttpPost.
 * Every exit path goes through onBackPressed, which opens LicenseManagement and finishes this
 * activity.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LicenseManagementEdit extends AppCompatActivity
{
    private SharedPreferences spfServerInfo;
    private String DefaultAppRoot;
    private String DefaultServerType;
    public String DefaultGroupName;
    public String DefaultImageBuffering;
    public String DefaultServerName;
    public String DefaultDatabaseName;
    private String DefaultCache;
    private String DefaultDeviceID;
    private String DefaultUserName;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;
    private String ImageLocation;
    private TextView txtDeviceID;
    private EditText edtDescription;
    private TextView edtRegisterDate;
    private TextView edtDeviceName;
    /**
     * Values taken from the launching Intent; ri_imei is the key sent as sIMEI in both the save
     * and the delete request.
     */
    private String ri_imei;
    private String ri_register_date;
    private String ri_device_name;
    private String ri_description;
    /**
     * Description captured from the edit field by doGetScreenData; _error and doSave read it, so
     * it must be refreshed before either runs.
     */
    private String _strDescription;
    private ImageButton IbtRevert;
    private ImageButton IbtSave;
    private ImageButton IbtDelete;
    /**
     * Script base URL built in doInitial; each request appends a script file name to it.
     */
    private String urlAuthen;
    private String rCallFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_management_edit);

        // doInitial must run before the listener setup calls because it assigns the button fields
        // they attach to.
        doInitial();
        onSave();
        onDelete();
        onRevert();
    }

    private void onDelete()
    {
        IbtDelete.setOnClickListener(new ImageButton.OnClickListener()
        {
            // One builder is created per listener and reused on every click; each click sets its
            // title, message and buttons again before showing it.
            final AlertDialog.Builder adgDelete = new AlertDialog.Builder(LicenseManagementEdit.this);
            @Override
            public void onClick(View v)
            {
                adgDelete.setTitle(getText(R.string.warning));
                adgDelete.setIcon(R.drawable.fc_alert_icon);
                adgDelete.setCancelable(false);
                adgDelete.setMessage(getText(R.string.confirm_delete));
                adgDelete.setPositiveButton(getText(R.string.action_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button sends anything; the negative button's
                                // empty handler just lets the dialog close.
                                doDelete();
                                dialog.cancel();
                            }
                        });
                adgDelete.setNegativeButton(getText(R.string.action_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                adgDelete.show();
            }
        });
    }

    private void doDelete()
    {
        // The delete request posts only the database name and device id; the captured description
        // is not sent.
        doGetScreenData();
        final String url = urlAuthen + "DeleteLicenseItem.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sIMEI", ri_imei));
        // The response of this post is not read, and deactivation and navigation follow
        // unconditionally.
        Utils.getHttpPost(url, params);
        doDeActivateLicense();
        onBackPressed();
    }

    private void doDeActivateLicense()
    {
        // Unlike the delete request, only the database name is posted here.
        final String url = urlAuthen + "DeActivateLicense.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
        Utils.getHttpPost(url ,params);
        Toast.makeText(getApplicationContext(), getText(R.string.deactivate_license_successfull).toString(), Toast.LENGTH_SHORT).show();
    }

    private void doGetScreenData()
    {
        // The raw field text is kept without trimming, so surrounding spaces are sent as typed.
        _strDescription = edtDescription.getText().toString();
    }

    /**
     * Returns true and shows a warning when the description is blank after trimming, e.g. "   "
     * counts as empty; otherwise returns false. It reads _strDescription, so doGetScreenData must
     * run first.
     */
    private boolean _error()
    {
        if (_strDescription.trim().isEmpty())
        {
            final String _strMessageError = getText(R.string.description_not_empty).toString();
            doMessageBox(_strMessageError);
            return true;
        }
        return false;
    }
    /**
     * Plain warning with a single close button; the null listener means the click only dismisses
     * the dialog.
     */
    protected void doMessageBox(String strMessage)
    {
        final AlertDialog.Builder adgMessage = new AlertDialog.Builder(this);

        adgMessage.setTitle((String) getText(R.string.warning));
        adgMessage.setIcon(android.R.drawable.ic_dialog_info);
        adgMessage.setPositiveButton(getText(R.string.close), null);
        adgMessage.setMessage(strMessage);
        adgMessage.show();
    }

    private void doSave()
    {
        doGetScreenData();
        final String url = urlAuthen + "SaveLicenseItem.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sIMEI", ri_imei));
        params.add(new BasicNameValuePair("sDescription", _strDescription));
        String resultServer  = Utils.getHttpPost(url, params);
        // matches requires the whole response to equal "1", so a reply such as "1\n" or "11" shows
        // no toast; the screen is left either way.
        if (resultServer.matches("1"))
        {
            Toast.makeText(this, getText(R.string.save).toString(), Toast.LENGTH_SHORT).show();
        }
        onBackPressed();
        // finish() inside onBackPressed does not stop this method, so the print still runs after
        // navigation has started.
        System.out.println("resultServer=" + resultServer);
    }

    private void onSave()
    {
        IbtSave.setOnClickListener(new ImageButton.OnClickListener()
        {

            final AlertDialog.Builder adgSave = new AlertDialog.Builder(LicenseManagementEdit.this);
            @Override
            public void onClick(View v)
            {
                // Validation happens before the confirm dialog. A blank description shows the
                // warning instead, and nothing is sent.
                doGetScreenData();
                if (!_error())
                {
                    adgSave.setTitle(getText(R.string.warning));
                    adgSave.setIcon(R.drawable.fc_alert_icon);
                    adgSave.setCancelable(false);
                    adgSave.setMessage(getText(R.string.confirm_save));
                    adgSave.setPositiveButton(getText(R.string.action_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    doSave();
                                    dialog.cancel();
                                }
                            });
                    adgSave.setNegativeButton(getText(R.string.action_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    adgSave.show();
                }
            }
        });
    }

    private void doInitial()
    {
        Utils.setStrictMode();
        // Keeps the soft keyboard hidden when the screen opens, even though the description field
        // is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setFinishOnTouchOutside(false);
        urlAuthen = "http://" + getText(R.string.default_base_security) + "/" + getText(R.string.default_base_directory) + "/Scripts/";

        DefaultAppRoot = getText(R.string.root).toString();
        // Missing preference keys fall back to defaults, e.g. server type "C", cache "0" and an
        // empty database name.
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", Context.MODE_PRIVATE );
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", Context.MODE_PRIVATE );
        DefaultUserName = spfUserInfo.getString("prfUserName", "");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();

        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        ImageLocation = "http://" + DefaultServerName + "/" + DefaultAppRoot +  "/Data/" + DefaultDatabaseName +  "/Images/Product/";


        IbtRevert = (ImageButton) findViewById(R.id.lcmeIbtRevert);

        Intent intent = getIntent();
        // getStringExtra gives null for an absent extra. The caller must therefore supply
        // ri_device_name, because the check below calls isEmpty on it.
        ri_imei = intent.getStringExtra("ri_imei");
        ri_register_date = intent.getStringExtra("ri_register_date");
        ri_device_name = intent.getStringExtra("ri_device_name");
        ri_description = intent.getStringExtra("ri_description");

        if (ri_device_name.isEmpty())
        {
            // An empty device name is shown as the unknown-device text instead of a blank label.
            ri_device_name = getText(R.string.unknow_device_name).toString();
        }

        TextView txtTitle = (TextView) findViewById(R.id.lcmeTxtTitle);
        txtTitle.setText(getText(R.string.license_manage).toString());

        TextView txtMode = (TextView) findViewById(R.id.lcmeLblMode);
        txtMode.setText(getText(R.string.edit).toString());

        txtDeviceID = (TextView) findViewById(R.id.lcmeTxtDeviceID);
        txtDeviceID.setText(ri_imei);
        edtDescription = (EditText) findViewById(R.id.lcmeEdtDescription);
        edtDescription.setText(ri_description);
        edtRegisterDate = (TextView) findViewById(R.id.lcmeTxtRegisterDate);
        edtRegisterDate.setText(ri_register_date);
        edtDeviceName = (TextView) findViewById(R.id.lcmeTxtDeviceName);
        edtDeviceName.setText(ri_device_name);

        // The listener methods called after doInitial rely on these three button fields being set
        // here.
        IbtRevert = (ImageButton) findViewById(R.id.lcmeIbtRevert);
        IbtSave = (ImageButton) findViewById(R.id.lcmeIbtSave);
        IbtDelete = (ImageButton) findViewById(R.id.lcmeIbtDelete);

    }

    /**
     * Revert discards any edit by leaving the screen without sending a request.
     */
    private void onRevert()
    {
        IbtRevert.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back, revert, save and delete all end here. A new LicenseManagement is started with a
     * slide-in-from-left transition, and this activity finishes so it does not remain beneath the
     * list.
     */
    @Override
    public void onBackPressed()
    {
        final Intent newActivity = new Intent(this , LicenseManagement.class);
        startActivity(newActivity);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
}
