/*
 * An Android screen for adding or editing one card type. On start it reads server settings from
 * shared preferences and builds the base server address. It then fills the form from the launching
 * intent's extras. Save and delete each ask for confirmation and then post the form to a server
 * script, and the reply text decides between a short toast or a warning dialog. doInitial must run
 * before the listeners are attached, and every way out goes through onBackPressed, which reopens
 * the CardType list.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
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
import android.widget.ToggleButton;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CardTypeEdit extends AppCompatActivity {
    /**
     * Numeric copies of aging, pay cash and value added are refreshed by doGetScreenData and
     * checked by _error; the matching string fields hold what is posted to the server.
     */
    private int _intAging = 0;
    private int _intPayCash = 0;
    private int _intValueAdded = 0;
    private String DefaultAppRoot;
    private String DefaultBaseUrl;
    private String DefaultBaseVer;
    private String DefaultCache;
    private String DefaultDeviceID;
    public String DefaultDatabaseName;
    public String DefaultGroupName;
    public String DefaultImageBuffering;
    public String DefaultServerName;
    private String DefaultServerType;
    private String DefaultUserName;
    private EditText EdtAging;
    private EditText EdtDescription;
    private EditText EdtPayCash;
    private EditText EdtType;
    private EditText EdtValueAdded;
    private ImageButton IbtDelete;
    private ImageButton IbtRevert;
    private ImageButton IbtSave;
    private String ImageLocation;
    private ToggleButton TobtRefundable;
    private String _strAging;
    private String _strDescription;
    private String _strMessageError;
    private String _strPayCash;
    private String _strRefundable;
    private String _strType;
    private String _strValueAdded;
    private String rAging;
    private String rCallFrom;
    private String rDescription;
    /**
     * Mode extra from the caller: "A" means add, "E" means edit. It decides whether Type can be
     * edited and which server replies count as success.
     */
    private String rMode;
    private String rPayCash;
    private String rRefundable;
    private String rType;
    private String rValueAdded;
    private SharedPreferences spfServerInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_type_edit);
        // doInitial binds the buttons, so it must come first; otherwise the three listener setters
        // below would be called on null fields.
        doInitial();
        onRevert();
        onSave();
        onDelete();
    }

    private void onDelete() {
        this.IbtDelete.setOnClickListener(new View.OnClickListener() {
            // One builder is made per listener and reused; each click sets the same title, message
            // and buttons again before showing it.
            final AlertDialog.Builder adgDelete = new AlertDialog.Builder(CardTypeEdit.this);

            @Override
            public void onClick(View v) {
                this.adgDelete.setTitle(CardTypeEdit.this.getText(R.string.warning));
                this.adgDelete.setIcon(R.drawable.fc_alert_icon);
                this.adgDelete.setCancelable(false);
                this.adgDelete.setMessage(CardTypeEdit.this.getText(R.string.warning_delete_card_type) + "\n" + CardTypeEdit.this.getText(R.string.confirm_delete));
                this.adgDelete.setPositiveButton(CardTypeEdit.this.getText(R.string.action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is not cancelable by touch, so only Yes or No closes it, and
                        // only Yes runs the delete.
                        CardTypeEdit.this.doDelete();
                        dialog.cancel();
                    }
                });
                this.adgDelete.setNegativeButton(CardTypeEdit.this.getText(R.string.action_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                this.adgDelete.show();
            }
        });
    }

    private void doDelete() {
        // Reads the form so the posted key is the Type text now on screen. In edit mode that field
        // is not focusable, so it keeps the value passed in.
        doGetScreenData();
        String url = this.DefaultBaseUrl + "/Scripts/DeleteCardType.php";
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", this.DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sType", this._strType));
        // matches("1") needs the whole reply to be exactly "1"; any other text, including extra
        // whitespace or an empty reply, is treated as failure.
        if (Utils.getHttpPost(url, nameValuePairs).matches("1")) {
            Toast.makeText(this, getText(R.string.delete).toString(), Toast.LENGTH_SHORT).show();
            // Success goes back to the list through onBackPressed, which finishes this screen.
            onBackPressed();
        } else {
            doMessageBox(getText(R.string.can_not_save).toString());
        }
    }

    private void onSave() {
        this.IbtSave.setOnClickListener(new View.OnClickListener() {
            final AlertDialog.Builder adgSave = new AlertDialog.Builder(CardTypeEdit.this);

            @Override
            public void onClick(View v) {
                // Validation needs fresh values, so the form is read before _error. The
                // confirmation dialog appears only when _error finds nothing wrong; otherwise
                // _error has already shown its own message.
                CardTypeEdit.this.doGetScreenData();
                if (!CardTypeEdit.this._error()) {
                    this.adgSave.setTitle(CardTypeEdit.this.getText(R.string.warning));
                    this.adgSave.setIcon(R.drawable.fc_alert_icon);
                    this.adgSave.setCancelable(false);
                    this.adgSave.setMessage(CardTypeEdit.this.getText(R.string.warning_change_card_type) + "\n" + CardTypeEdit.this.getText(R.string.confirm_save));
                    this.adgSave.setPositiveButton(CardTypeEdit.this.getText(R.string.action_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CardTypeEdit.this.doSave();
                            dialog.cancel();
                        }
                    });
                    this.adgSave.setNegativeButton(CardTypeEdit.this.getText(R.string.action_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    this.adgSave.show();
                }
            }
        });
    }

    private void doSave() {
        // Reads the form again so the posted values are exactly those on screen when Yes was
        // pressed.
        doGetScreenData();
        String url = this.DefaultBaseUrl + "/Scripts/SaveCardType.php";
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", this.DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sMode", this.rMode));
        nameValuePairs.add(new BasicNameValuePair("sType", this._strType));
        nameValuePairs.add(new BasicNameValuePair("sDescription", this._strDescription));
        nameValuePairs.add(new BasicNameValuePair("sAging", this._strAging));
        nameValuePairs.add(new BasicNameValuePair("sRefundable", this._strRefundable));
        nameValuePairs.add(new BasicNameValuePair("sPayCash", this._strPayCash));
        nameValuePairs.add(new BasicNameValuePair("sValueAdded", this._strValueAdded));
        String resultServer = Utils.getHttpPost(url, nameValuePairs);
        // Replies are read per mode. In edit mode only "1" is success. In add mode "0" reports a
        // duplicate, "1" is success and anything else is a general failure. A mode other than "A"
        // or "E" shows nothing to the user.
        if (this.rMode.matches("E")) {
            if (resultServer.matches("1")) {
                Toast.makeText(this, getText(R.string.save).toString(), Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                doMessageBox(getText(R.string.can_not_save).toString());
            }
        } else if (this.rMode.matches("A")) {
            if (resultServer.matches("0")) {
                this._strMessageError = getText(R.string.dupplicate_data_found).toString();
                doMessageBox(this._strMessageError);
            } else if (resultServer.matches("1")) {
                Toast.makeText(this, getText(R.string.save).toString(), Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                doMessageBox(getText(R.string.can_not_save).toString());
            }
        }
        // The raw reply is always printed, whatever the mode, which helps when the reply is
        // neither "0" nor "1".
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * Rules are checked in order and only the first broken one is shown. For example, aging 0
     * fails the range check. Aging 30 with pay cash 100 and value added 150 fails the last rule,
     * since 150 > 100. Type itself is not checked here.
     */
    private boolean _error() {
        if (this._strDescription.trim().isEmpty()) {
            this._strMessageError = getText(R.string.description_not_empty).toString();
            doMessageBox(this._strMessageError);
            return true;
        } else if (this._intAging < 1 || this._intAging > 999) {
            this._strMessageError = getText(R.string.invalid_card_age_range).toString();
            doMessageBox(this._strMessageError);
            return true;
        } else if (this._intValueAdded > this._intPayCash) {
            this._strMessageError = getText(R.string.invalid_valueadded).toString();
            doMessageBox(this._strMessageError);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a warning dialog with a single Close button that only dismisses it.
     */
    protected void doMessageBox(String strMessage) {
        AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
        ad2.setTitle((String) getText(R.string.warning));
        ad2.setIcon(android.R.drawable.ic_dialog_info);
        ad2.setPositiveButton(getText(R.string.close), null);
        ad2.setMessage(strMessage);
        ad2.show();
    }

    private void doGetScreenData() {
        // The fields are expected to hold whole numbers; text that Integer.parseInt cannot read
        // makes it throw.
        this._strType = this.EdtType.getText().toString();
        this._strDescription = this.EdtDescription.getText().toString();
        // An empty age falls outside the valid range and is reported by _error()
        if (this.EdtAging.getText().toString().isEmpty()) {
            this._intAging = 0;
        } else {
            this._intAging = Integer.parseInt(this.EdtAging.getText().toString());
        }
        // Aging is sent as typed. An empty field never reaches the server, because its numeric
        // value 0 fails the range check in _error.
        this._strAging = this.EdtAging.getText().toString();
        if (this.TobtRefundable.isChecked()) {
            this._strRefundable = "1";
        } else {
            this._strRefundable = "0";
        }
        // An empty pay cash field becomes 0 in both the number and the posted text, so the server
        // receives "0" rather than an empty string.
        if (this.EdtPayCash.getText().toString().isEmpty()) {
            this._intPayCash = 0;
            this._strPayCash = "0";
        } else {
            this._intPayCash = Integer.parseInt(this.EdtPayCash.getText().toString());
            this._strPayCash = this.EdtPayCash.getText().toString();
        }
        if (this.EdtValueAdded.getText().toString().isEmpty()) {
            this._intValueAdded = 0;
            this._strValueAdded = "0";
            // Returning early skips the parse below, which would throw on an empty string.
            return;
        }
        this._intValueAdded = Integer.parseInt(this.EdtValueAdded.getText().toString());
        this._strValueAdded = this.EdtValueAdded.getText().toString();
    }

    private void doInitial() {
        Utils.setStrictMode();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setFinishOnTouchOutside(false);
        this.DefaultAppRoot = getText(R.string.root).toString();
        // Server settings come from the "FoodCourtServerPref" file. Server type defaults to "C",
        // cache to "0", and the other keys to empty strings.
        this.spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        this.DefaultServerType = this.spfServerInfo.getString("prfServerType", "C");
        this.DefaultServerName = this.spfServerInfo.getString("prfServerName", "");
        this.DefaultDatabaseName = this.spfServerInfo.getString("prfDatabaseName", "");
        this.DefaultGroupName = this.spfServerInfo.getString("prfGroupName", "");
        this.DefaultCache = this.spfServerInfo.getString("prfCache", "0");
        this.DefaultDeviceID = this.spfServerInfo.getString("prfDeviceID", "");
        this.DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");
        this.DefaultAppRoot = getText(R.string.root).toString();
        this.DefaultBaseVer = getText(R.string.base_version).toString();
        this.DefaultBaseUrl = "http://" + this.DefaultServerName + "/" + this.DefaultAppRoot + "/" + this.DefaultBaseVer;
        this.ImageLocation = "http://" + this.DefaultServerName + "/" + this.DefaultAppRoot + "/Data/" + this.DefaultDatabaseName + "/Images/Product/";
        this.IbtRevert = (ImageButton) findViewById(R.id.cdteIbtRevert);
        // The caller must supply sMode and sRefundable: both are called on below without a null
        // check, so a missing extra throws.
        Intent intent = getIntent();
        this.rMode = intent.getStringExtra("sMode");
        this.rType = intent.getStringExtra("sType");
        this.rDescription = intent.getStringExtra("sDescription");
        this.rAging = intent.getStringExtra("sAging");
        this.rRefundable = intent.getStringExtra("sRefundable");
        this.rPayCash = intent.getStringExtra("sPayCash");
        this.rValueAdded = intent.getStringExtra("sValueAdded");
        ((TextView) findViewById(R.id.cdteTxtTitle)).setText(getText(R.string.card_type).toString());
        TextView txtMode = (TextView) findViewById(R.id.cdteLblMode);
        this.EdtDescription = (EditText) findViewById(R.id.cdteEdtDescription);
        this.EdtDescription.setText(this.rDescription);
        this.EdtType = (EditText) findViewById(R.id.cdteEdtType);
        this.EdtType.setText(this.rType);
        // In add mode Type stays editable so a new key can be entered. In any other mode Type is
        // made not focusable, so an edit cannot change the key it is saved under.
        if (this.rMode.matches("A")) {
            txtMode.setText(getText(R.string.add).toString());
            this.EdtType.setEnabled(true);
            this.EdtType.setFocusable(true);
        } else {
            txtMode.setText(getText(R.string.edit).toString());
            this.EdtType.setFocusable(false);
            this.EdtDescription.setFocusable(true);
        }
        this.EdtAging = (EditText) findViewById(R.id.cdteEdtCardAge);
        this.EdtAging.setText(this.rAging);
        this.TobtRefundable = (ToggleButton) findViewById(R.id.cdteTobRefundable);
        // Only the exact text "1" turns the toggle on; any other value leaves it off, which
        // matches the "1"/"0" that doGetScreenData sends.
        if (this.rRefundable.equals("1")) {
            this.TobtRefundable.setChecked(true);
        } else {
            this.TobtRefundable.setChecked(false);
        }
        this.EdtPayCash = (EditText) findViewById(R.id.cdteEdtPayCash);
        this.EdtPayCash.setText(this.rPayCash);
        this.EdtValueAdded = (EditText) findViewById(R.id.cdteEdtValueAdded);
        this.EdtValueAdded.setText(this.rValueAdded);
        this.IbtRevert = (ImageButton) findViewById(R.id.cdteIbtRevert);
        this.IbtSave = (ImageButton) findViewById(R.id.cdteIbtSave);
        this.IbtDelete = (ImageButton) findViewById(R.id.cdteIbtDelete);
    }

    private void onRevert() {
        this.IbtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Revert throws away on-screen changes by leaving the screen through the same path
                // as the back key.
                CardTypeEdit.this.onBackPressed();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Instead of only finishing, this opens the CardType screen again with a slide animation
        // and then finishes. Back key, revert, and successful save or delete all return to the
        // list this way.
        startActivity(new Intent(this, CardType.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
}
