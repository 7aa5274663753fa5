/*
 * Edits the print layout of the "REFILL" document for the stored database and group, and talks to
 * the server over HTTP on the calling thread. onCreate binds the views and hooks the logo picker
 * and the Save and Revert buttons. It then fills the shared size list, loads the stored format
 * through doGetDocFormat, pushes it into the checkboxes, text fields and spinners, and shows the
 * logo preview. While the screen is open, click and spinner listeners keep the cbd flag strings
 * and the rflf size strings current, and doSave reads those together with the live text fields.
 * Save posts the layout, uploads a newly picked logo if there is one, copies the server logo to
 * local storage and goes back to SettingMenu.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole screen state in fields. The cbd strings ("1" or "0") and the rflf size codes are
 * what doSave sends. The rflf booleans only seed the checkboxes, and the rflf text strings only
 * seed the EditTexts.
 */
public class DocRefillFormat extends AppCompatActivity {

	/**
	 * Preferences file read once in doInitial; its server, database and group values shape every
	 * URL and request in this class.
	 */
	private SharedPreferences spfServerInfo;

	private String DefaultServerType;
	public String DefaultServerName;
	/**
	 * Sent as sDBF and used as the folder under Data/ on the server and in the local logo folder
	 * name, so the load, the save and the logo paths all refer to the same database.
	 */
	public String DefaultDatabaseName;
	/**
	 * Sent as sTraderID with both the load and the save request.
	 */
	public String DefaultGroupName;
	public String DefaultImageBuffering;
	private String DefaultCache;
	private String DefaultDeviceID;

	private String DefaultAppRoot;
	private String DefaultBaseVer;
	/**
	 * Root for the GetDocFormat and SaveDocFormat scripts, built in doInitial from the server
	 * name, app root and base version.
	 */
	private String DefaultBaseUrl;

	private String ImageLocation;

	/**
	 * Rows parsed from the GetDocFormat reply. Only element 0 is read, and an empty list after
	 * doGetDocFormat makes doGetData leave the screen.
	 */
	private ArrayList<HashMap<String, String>> arrDocRefillFormat;

	private ImageView rflfImvLogo;

	private ImageButton ibtSave;
	private ImageButton ibtRevert;
	private ImageButton ibtDownload;

	/**
	 * Size spinners, one per printable section; all of them use arrList as their adapter data, so
	 * a position means the same code in each.
	 */
	Spinner spnOwnerName;
	Spinner spnAddress;
	Spinner spnZipCode;
	Spinner spnPhone;
	Spinner spnCoupon;
	Spinner spnCouponNo;
	Spinner spnDateTime;
	Spinner spnCashier;
	Spinner spnIMEI;
	Spinner spnCustomer;
	Spinner spnFooter;

	/**
	 * Checkboxes for the print flags; a user click copies the new state into the matching cbd
	 * string through the listeners set in onCheckBox.
	 */
	CheckBox cbxLogo;
	CheckBox cbxOwnerName;
	CheckBox cbxAddress;
	CheckBox cbxZipCode;
	CheckBox cbxPhone;
	CheckBox cbxCoupon;
	CheckBox cbxCouponNo;
	CheckBox cbxDateTime;
	CheckBox cbxCashier;
	CheckBox cbxIMEI;
	CheckBox cbxCustomer;
	CheckBox cbxFooter;
	CheckBox cbxAlarmBuzzer;
	CheckBox cbxOpenDrawer;


	/**
	 * The text in these boxes is read directly by doSave at save time, so edits need no listener
	 * to be posted.
	 */
	public EditText edtOwnerName;
	public EditText edtAddress;
	public EditText edtAddress2;
	public EditText edtAddress3;
	public EditText edtAddressSize;
	public EditText edtZipCodeText;
	public EditText edtZipCodeTextSize;
	public EditText edtPhoneText;
	public EditText edtPhoneTextSize;
	public EditText edtCouponText;
	public EditText edtCouponText2;
	public EditText edtCouponTextSize;
	public EditText edtCouponNoText;
	public EditText edtCouponNoTextSize;
	public EditText edtDateText;
	public EditText edtDateTextSize;
	public EditText edtCashierText;
	public EditText edtCashierTextSize;
	public EditText edtSerialNoText;
	public EditText edtCustomerSize;
	public EditText edtFooterText;
	public EditText edtFooterText2;
	public EditText edtFooterText3;
	public EditText edtFooterTextSize;
	public EditText edtTotalAmountText;
	public EditText edtDiscountText;
	public EditText edtAmountText;
	public EditText edtChargeText;
	public EditText edtTaxText;
	public EditText edtGrandTotalAmountText;
	public EditText edtCouponAmountText;
	public EditText edtChangeAmountText;
	public EditText edtPayWithCreditText;
	public EditText edtPayWithOtherText;


	String spdOwnerName;
	String spdAddress;
	String spdZipCode;
	String spdPhone;
	String spdCoupon;
	String spdCouponNo;
	String spdDateTime;
	String spdCashier;
	String spdIMEI;
	String spdCustomer;
	String spdFooter;

	/**
	 * Print flags as strings posted by doSave. They are first filled from the server reply in
	 * doGetDocFormat and then overwritten with "1" or "0" on each click of the matching checkbox.
	 */
	public String cbdLogoPrint;
	public String cbdOwnerNamePrint;
	public String cbdAddressPrint;
	public String cbdZipCodeTextPrint;
	public String cbdPhoneTextPrint;
	public String cbdCouponTextPrint;
	public String cbdCouponNoTextPrint;
	public String cbdDateTextPrint;
	public String cbdCashierTextPrint;
	public String cbdSerialNoTextPrint;
	public String cbdCustomerPrint;
	public String cbdNotePrint;
	public String cbdFooterTextPrint;
	public String cbdAlarmBuzzer;
	public String cbdOpenDrawer;

	/**
	 * Values from the first row of the server reply. The Size fields hold codes from arrList ("S"
	 * to "XXL") and are overwritten by the spinner listeners, so doSave posts what the spinners
	 * show.
	 */
	public String rflfOwnerName;
	public String rflfOwnerNameSize;
	public String rflfAddress;
	public String rflfAddressSize;
	public String rflfAddress2;
	public String rflfAddress3;
	public String rflfZipCodeText;
	public String rflfZipCodeTextSize;
	public String rflfPhoneText;
	public String rflfPhoneTextSize;
	public String rflfCouponText;
	public String rflfCouponText2;
	public String rflfCouponTextSize;
	public String rflfCouponNoText;
	public String rflfCouponNoTextSize;
	public String rflfDateText;
	public String rflfDateTextSize;
	public String rflfCashierText;
	public String rflfCashierTextSize;
	public String rflfSerialNoText;
	public String rflfSerialNoTextSize;
	public String rflfCustomerSize;
	public String rflfNoteSize;
	public String rflfFooterText;
	public String rflfFooterText2;
	public String rflfFooterText3;
	public String rflfFooterTextSize;
	public String rflfTotalAmountText;
	public String rflfDiscountText;
	public String rflfAmountText;
	public String rflfChargeText;
	public String rflfTaxText;
	public String rflfGrandTotalAmountText;
	public String rflfCouponAmountText;
	public String rflfChangeAmountText;
	public String rflfPayWithCreditText;
	public String rflfPayWithOtherText;

	/**
	 * True only where the server flag was exactly "1"; doGetData uses these once to set the
	 * checkboxes.
	 */
	public boolean rflfLogoPrint;
	public boolean rflfOwnerNamePrint;
	public boolean rflfAddressPrint;
	public boolean rflfZipCodeTextPrint;
	public boolean rflfPhoneTextPrint;
	public boolean rflfCouponTextPrint;
	public boolean rflfCouponNoTextPrint;
	public boolean rflfDateTextPrint;
	public boolean rflfCashierTextPrint;
	public boolean rflfSerialNoTextPrint;
	public boolean rflfCustomerPrint;
	public boolean rflfNotePrint;
	public boolean rflfFooterTextPrint;
	public boolean rflfAlarmBuzzer;
	public boolean rflfOpenDrawer;

	/**
	 * Set by the camera branch of onActivityResult to the DATA value of the last row its query
	 * returns.
	 */
	private String selectedImagePath;
	/**
	 * Logo file name that DoDownload asks for. UploadFiletoServer builds the same name ("Refill" +
	 * "_Logo.bmp") for the uploaded part.
	 */
	private String _strLogoHeader = "Refill_Logo.bmp";
	/**
	 * Latest picked or captured image; it is scaled before it is shown in the preview.
	 */
	Bitmap bitmap;
	/**
	 * Size codes in display order. The index of each code is both the spinner position and what
	 * spnPointer returns, e.g. "M" is 1. doBuildPaperSize fills it once.
	 */
	List<String> arrList = new ArrayList<String>();

	/**
	 * Spinner positions that doGetData works out from the loaded size codes before calling
	 * setSelection.
	 */
	int sppOwnerName;
	int sppAddress;
	int sppZipCode;
	int sppPhone;
	int sppCoupon;
	int sppCouponNo;
	int sppDateTime;
	int sppCashier;
	int sppIMEI;
	int sppCustomer;
	int sppNote;
	int sppFooter;

	/**
	 * Request codes that onActivityResult tells apart; onSelectImage starts the gallery one.
	 */
	protected static final int GALLERY_PICTURE = 1;
	protected static final int CAMERA_REQUEST = 0;
	/**
	 * Local path of the gallery image chosen for upload. It stays null until a gallery pick
	 * decodes, and onSave uploads only when it is set.
	 */
	private String strFiletoUpload;
	/**
	 * Name of the file last opened by UploadFiletoServer.
	 */
	private String rImageFileName;
	/**
	 * Sent as sDocType on both load and save, so both requests address the same stored layout.
	 */
	private String DefaultForm = "REFILL";

	/**
	 * Picker intent; a new one is built on every tap of the logo.
	 */
	private Intent pictureActionIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refill_format);
		// Order matters here. doInitial binds the views that onSelectImage, onSave and onRevert
		// attach listeners to, and doBuildPaperSize fills arrList before doGetData maps the sizes
		// to spinner positions.
		doInitial();
		onSelectImage();
		onSave();
		onRevert();
		// The spinner listeners exist before doGetData calls setSelection. When the spinners
		// report their selection, onItemSelected writes the chosen code back into the rflf size
		// field, so a stored code not in arrList ends up as "S".
		doBuildPaperSize();
		doGetData();
		// This still runs when doGetData has already called onBackPressed, because that call only
		// finishes the activity and does not stop onCreate.
		doGetLogoImage();
		// Hooked after doGetData. The setChecked calls there would not fire click listeners
		// anyway, so this order only keeps the wiring in one place.
		onCheckBox();
	}

	/**
	 * Attaches one click listener per checkbox. Each listener stores "1" when the box ends up
	 * checked and "0" otherwise into its cbd string. Click listeners fire only on user taps, so a
	 * box the user never touches keeps the value the server sent.
	 */
	private void onCheckBox() {
		cbxFooter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset before the check so that every click leaves exactly "0" or "1", whatever
				// string the server sent before.
				cbdFooterTextPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdFooterTextPrint = "1";
				}
			}
		});

		cbxAlarmBuzzer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cbdAlarmBuzzer = "0";
				if (((CheckBox)v).isChecked()){
					cbdAlarmBuzzer = "1";
				}
			}
		});

		cbxOpenDrawer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cbdOpenDrawer = "0";
				if (((CheckBox)v).isChecked()){
					cbdOpenDrawer = "1";
				}
			}
		});

		cbxCustomer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdCustomerPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdCustomerPrint = "1";
				}
			}
		});

		// The IMEI box drives the serial number flag, which is posted as sSerialNoTextPrint.
		cbxIMEI.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdSerialNoTextPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdSerialNoTextPrint = "1";
				}
			}
		});

		cbxCashier.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdCashierTextPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdCashierTextPrint = "1";
				}
			}
		});

		cbxDateTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdDateTextPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdDateTextPrint = "1";
				}
			}
		});

		cbxCouponNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdCouponNoTextPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdCouponNoTextPrint = "1";
				}
			}
		});

		// The coupon box feeds cbdCouponTextPrint, which doSave posts under the Receipt name.
		cbxCoupon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdCouponTextPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdCouponTextPrint = "1";
				}
			}
		});

		cbxZipCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdZipCodeTextPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdZipCodeTextPrint = "1";
				}
			}
		});

		cbxPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdPhoneTextPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdPhoneTextPrint = "1";
				}
			}
		});

		cbxAddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdAddressPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdAddressPrint = "1";
				}
			}
		});

		cbxOwnerName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdOwnerNamePrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdOwnerNamePrint = "1";
				}
			}
		});

		// The logo box only changes the posted flag; the image itself is handled by onSelectImage
		// and onSave.
		cbxLogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cbdLogoPrint = "0";
				if (((CheckBox)v).isChecked()){
					cbdLogoPrint = "1";
				}
			}
		});

	}

	private void doGetLogoImage() {
		String strLogo = "Refill_Logo.bmp";
		String urlImage = "http://" + DefaultServerName + "/" + DefaultAppRoot + 
				"/Data/" + DefaultDatabaseName + "/Images/Logo/" + strLogo ;
		System.out.println("urlImage=" + urlImage);
		rflfImvLogo = (ImageView)findViewById(R.id.rflfImvLogo);
		try {
			Bitmap bitmap = Utils.loadBitmap(urlImage);
			if (bitmap == null) {
				rflfImvLogo.setImageResource(R.drawable.logo_default);
			} else {
				rflfImvLogo.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			System.out.println(urlImage);
			rflfImvLogo.setImageResource(R.drawable.logo_default);			
		}
	}

	private void onSelectImage() {
		rflfImvLogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					pictureActionIntent = new Intent(Intent.ACTION_PICK, null);
					pictureActionIntent.setType("image/*");
					pictureActionIntent.putExtra("return-data", true);
					startActivityForResult(pictureActionIntent, GALLERY_PICTURE);	
				}else{
					pictureActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pictureActionIntent.setType("image/*");
					pictureActionIntent.putExtra("return-data", true);
					startActivityForResult(pictureActionIntent, GALLERY_PICTURE);
				}
			}
		});
	}

	/**
	 * Handles the picker result. For GALLERY_PICTURE, the returned content URI is queried for its
	 * DATA column, which gives a file path; that file is decoded, scaled and shown, and its path
	 * becomes strFiletoUpload. When the query gives no cursor, the URI path is shown as a drawable
	 * but nothing is queued for upload. The CAMERA_REQUEST branch only updates the preview and
	 * selectedImagePath, never strFiletoUpload, so Save does not upload a camera image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode=" + requestCode);
		if (requestCode == GALLERY_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Cursor cursor = getContentResolver().query(data.getData(),
							null, null, null, null);
					if (cursor != null) {
						// The first row is the picked image; its DATA column holds the file path
						// that both BitmapFactory and the later upload read.
						cursor.moveToFirst();
						int idx = cursor
								.getColumnIndex(ImageColumns.DATA);
						String fileSrc = cursor.getString(idx);

						bitmap = BitmapFactory.decodeFile(fileSrc);
						// A file that does not decode leaves the logo and the upload as they were.
						if (bitmap == null) {
							return;
						}
						// Scaled to 300 by 200 without keeping the aspect ratio. Only the preview
						// uses this bitmap; the upload sends the original file at fileSrc.
						bitmap = Bitmap.createScaledBitmap(bitmap, 300, 200,
								false);
						System.out.println("fileSrc=" + fileSrc + " "
								+ fileSrc);
						// From here on, a Save uploads this file, replacing any path picked
						// earlier.
						this.strFiletoUpload=fileSrc;
						rflfImvLogo.setImageBitmap(bitmap);
					} else {
						// There is no cursor for this URI, so the preview is drawn from the URI's
						// path and strFiletoUpload keeps its earlier value.
						BitmapDrawable bmpDrawable = new BitmapDrawable(
								getResources(), data.getData().getPath());
						rflfImvLogo.setImageDrawable(bmpDrawable);
					}
				} else {
					// RESULT_OK with no data is reported to the user the same way as a cancel.
					Toast.makeText(getApplicationContext(),
							getText(R.string.cancel).toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(),
						getText(R.string.cancel).toString(),
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == CAMERA_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// The captured thumbnail comes back in the "data" extra.
				if (data.hasExtra("data")) {
					bitmap = (Bitmap) data.getExtras().get("data");
					Cursor cursor = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
							new String[] { Media.DATA,
							Media.DATE_ADDED,
							ImageColumns.ORIENTATION }, Media.DATE_ADDED, null,
							"date_added ASC");
					// The loop walks every row, so selectedImagePath ends with the DATA value of
					// the last row in date_added ascending order.
					if (cursor != null && cursor.moveToFirst()) {
						do {
							Uri uri = Uri.parse(cursor.getString(cursor
									.getColumnIndex(Media.DATA)));
							selectedImagePath = uri.toString();
						} while (cursor.moveToNext());
						cursor.close();
					}
					System.out.println("path of the image from camera ====> "
							+ selectedImagePath);
					// Camera thumbnails are shown at 100 by 100, unlike the 300 by 200 gallery
					// preview.
					bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
					rflfImvLogo.setImageBitmap(bitmap);
				} else if (data.getExtras() == null) {
					Toast.makeText(getApplicationContext(),"No extras to retrieve!", Toast.LENGTH_SHORT).show();
					BitmapDrawable thumbnail = new BitmapDrawable(
							getResources(), data.getData().getPath());
					rflfImvLogo.setImageDrawable(thumbnail);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(),
						getText(R.string.cancel).toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void onSave() {
		ibtSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(DocRefillFormat.this, getText(R.string.save).toString(), Toast.LENGTH_SHORT).show();
				// These steps run one after another on this thread. The settings are saved first
				// (the screen stays when no reply comes), a new logo is uploaded only if one was
				// picked, and the local logo copy is refreshed before leaving the screen.
				if (doSave().isEmpty()) {
					Toast.makeText(DocRefillFormat.this, getText(R.string.can_not_save).toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				// UploadFile reports its own outcome with a dialog or a toast. The logo download
				// and the return below go ahead whatever that outcome is.
				if(strFiletoUpload !=null){
					UploadFile(strFiletoUpload);
				}
				// Runs after the upload, so the local copy is fetched from the server once the new
				// file has been sent.
				doDownloadLogo();
				// Leaves through onBackPressed, which opens SettingMenu and finishes this screen.
				DocRefillFormat.this.onBackPressed();	
			}
		});
	}

	/**
	 * Makes sure the local logo folder exists, then fetches the logo into it. File.mkdir creates
	 * one level only, so Pictures is created first and the database folder (database name plus
	 * "L", e.g. "shop1L") second. If either mkdir fails, opening the output file in DoDownload
	 * throws and its IOException path takes over.
	 */
	protected void doDownloadLogo() {
		String pathPicture = "/mnt/sdcard/Pictures";
		File folderPicture = new File(pathPicture);
		if(!folderPicture.exists()) {
			folderPicture.mkdir();
		}
		String path = "/mnt/sdcard/Pictures/" + DefaultDatabaseName + "L";
		File folderRoot = new File(path);
		if(!folderRoot.exists()) {
			folderRoot.mkdir();
		}	
		System.out.println("_strLogoHeader=" + _strLogoHeader);
		DoDownload(_strLogoHeader);
	}

	// DOWNLOAD FILE (Send file name to DoDownload)
	protected void DoDownload(String strFileName) {
		// Copies the server logo named by _strLogoHeader to <database>L/Refill_Logo.bmp on the SD
		// card in 1024-byte chunks, replacing any earlier local copy. An IOException, which for
		// HTTP includes a file missing on the server, falls back to doDownloadAgain with the
		// default logo under the same local name. A malformed URL is only logged.
		String baseurl = "http://" + DefaultServerName + "/" + DefaultAppRoot + 
				"/Data/" + DefaultDatabaseName + "/Images/Logo/";
		String fileurl = "http://" + DefaultServerName + "/" + DefaultAppRoot + 
				"/Data/" + DefaultDatabaseName + "/Images/Logo/" + _strLogoHeader;
		String destinationPath = "/mnt/sdcard/Pictures/" + DefaultDatabaseName + "L/";
		System.out.println("Download from=" + fileurl);
		System.out.println("to=" + destinationPath);
		String strOutputName = "Refill_Logo.bmp";		
		try {
			URL url = new URL(fileurl);
			URLConnection conexion =  url.openConnection();
			conexion.connect();
			conexion.getContentLength();
			InputStream input = new BufferedInputStream(url.openStream());
			String tempName = fileurl.substring(fileurl.lastIndexOf('/') + 1, fileurl.length());
			OutputStream output = new FileOutputStream(destinationPath + strOutputName);
			System.out.println("_strLogoHeader=" + _strLogoHeader);
			byte data[] = new byte[1024];
			int count;

			// read returns -1 at end of stream; each pass writes only the count bytes just read,
			// so a short last chunk is not padded.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

			doDownloadAgain("logo_default.bmp");// default logo
		}
	}


	/**
	 * Does the same copy as DoDownload, but for the given server file name. The result is always
	 * saved locally as Refill_Logo.bmp, so readers of the local folder find the logo under one
	 * name. Errors are only logged, with no further fallback.
	 */
	protected void doDownloadAgain(String strFileName) {
		String baseurl = "http://" + DefaultServerName + "/" + DefaultAppRoot + 
				"/Data/" + DefaultDatabaseName + "/Images/Logo/";
		String fileurl = "http://" + DefaultServerName + "/" + DefaultAppRoot + 
				"/Data/" + DefaultDatabaseName + "/Images/Logo/" + strFileName;
		String destinationPath = "/mnt/sdcard/Pictures/" + DefaultDatabaseName + "L/";

		try {
			URL url = new URL(fileurl);
			URLConnection conexion =  url.openConnection();
			conexion.connect();
			conexion.getContentLength();
			InputStream input = new BufferedInputStream(url.openStream());
			String strOutputName = "Refill_Logo.bmp";
			String tempName = fileurl.substring(fileurl.lastIndexOf('/') + 1, fileurl.length());
			OutputStream output = new FileOutputStream(destinationPath + strOutputName);
			byte data[] = new byte[1024];
			int count;

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Posts the current layout for this database, group and document type. Returns the raw server
	 * reply; onSave only checks that one came.
	 */
	protected String doSave() {
		// Flags come from the cbd strings, sizes from the rflf size fields kept by the spinners,
		// and texts straight from the EditTexts. A value the user never changed is therefore
		// posted exactly as the server sent it.
		String url = DefaultBaseUrl + "/Scripts/SaveDocFormat.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
		params.add(new BasicNameValuePair("sDocType", DefaultForm));
		params.add(new BasicNameValuePair("sLogoPrint", cbdLogoPrint));
		params.add(new BasicNameValuePair("sOwnerNamePrint", cbdOwnerNamePrint));
		params.add(new BasicNameValuePair("sAddressPrint", cbdAddressPrint));
		params.add(new BasicNameValuePair("sZipCodeTextPrint", cbdZipCodeTextPrint));
		params.add(new BasicNameValuePair("sPhoneTextPrint", cbdPhoneTextPrint));
		// The server uses Receipt names for what this screen calls Coupon.
		params.add(new BasicNameValuePair("sReceiptTextPrint", cbdCouponTextPrint));
		params.add(new BasicNameValuePair("sReceiptNoTextPrint", cbdCouponNoTextPrint));
		params.add(new BasicNameValuePair("sDateTextPrint", cbdDateTextPrint));
		params.add(new BasicNameValuePair("sCashierTextPrint", cbdCashierTextPrint));
		params.add(new BasicNameValuePair("sSerialNoTextPrint", cbdSerialNoTextPrint));
		params.add(new BasicNameValuePair("sCustomerPrint", cbdCustomerPrint));
		params.add(new BasicNameValuePair("sFooterTextPrint", cbdFooterTextPrint));
		params.add(new BasicNameValuePair("sAlarmBuzzer", cbdAlarmBuzzer));
		params.add(new BasicNameValuePair("sOpenDrawer", cbdOpenDrawer));
		params.add(new BasicNameValuePair("sOwnerNameSize", rflfOwnerNameSize));
		params.add(new BasicNameValuePair("sAddressSize", rflfAddressSize));
		params.add(new BasicNameValuePair("sPhoneTextSize", rflfPhoneTextSize));
		params.add(new BasicNameValuePair("sZipCodeTextSize", rflfZipCodeTextSize));
		params.add(new BasicNameValuePair("sReceiptTextSize", rflfCouponTextSize));
		params.add(new BasicNameValuePair("sReceiptNoTextSize", rflfCouponNoTextSize));
		params.add(new BasicNameValuePair("sDateTextSize", rflfDateTextSize));
		params.add(new BasicNameValuePair("sCashierTextSize", rflfCashierTextSize));
		params.add(new BasicNameValuePair("sSerialNoTextSize", rflfSerialNoTextSize));
		params.add(new BasicNameValuePair("sCustomerSize", rflfCustomerSize));
		params.add(new BasicNameValuePair("sFooterTextSize", rflfFooterTextSize));
		params.add(new BasicNameValuePair("sOwnerName", edtOwnerName.getText().toString()));
		params.add(new BasicNameValuePair("sAddress", edtAddress.getText().toString()));
		params.add(new BasicNameValuePair("sAddress2", edtAddress2.getText().toString()));
		params.add(new BasicNameValuePair("sAddress3", edtAddress3.getText().toString()));
		params.add(new BasicNameValuePair("sPhoneText", edtPhoneText.getText().toString()));
		params.add(new BasicNameValuePair("sZipCodeText", edtZipCodeText.getText().toString()));
		params.add(new BasicNameValuePair("sReceiptText", edtCouponText.getText().toString()));
		params.add(new BasicNameValuePair("sReceiptText2", edtCouponText2.getText().toString()));
		params.add(new BasicNameValuePair("sReceiptNoText", edtCouponNoText.getText().toString()));
		params.add(new BasicNameValuePair("sDateText", edtDateText.getText().toString()));
		params.add(new BasicNameValuePair("sCashierText", edtCashierText.getText().toString()));
		params.add(new BasicNameValuePair("sSerialNoText", edtSerialNoText.getText().toString()));
		params.add(new BasicNameValuePair("sFooterText", edtFooterText.getText().toString()));
		params.add(new BasicNameValuePair("sFooterText2", edtFooterText2.getText().toString()));
		params.add(new BasicNameValuePair("sFooterText3", edtFooterText3.getText().toString()));
		// Sent through Utils.getHttpPost on the calling thread; the reply is printed and passed
		// back unchanged for onSave to test.
		String resultServer = Utils.getHttpPost(url, params);
		System.out.println("resultServer=" + resultServer);
		return resultServer;
	}

	/**
	 * Sends the file at fileSrc to the database's Images/UploadLogo.php and reads the StatusID and
	 * Error fields of the JSON reply. A StatusID of "0" shows an error dialog with Error, and any
	 * other value shows a success toast. An empty reply or non-JSON text fails to parse, so
	 * StatusID stays "0" and the dialog shows the default text. If StatusID parses but Error is
	 * missing, StatusID keeps the server value; for example {"StatusID":"1"} still counts as
	 * success.
	 */
	private void UploadFile(String fileSrc) {
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		System.out.println("fileSrc:"+fileSrc);

		String strSDPath = fileSrc;
		String strUrlServer ="http://" + DefaultServerName + "/FoodCourtCC/Data/" + DefaultDatabaseName
				+ "/Images/UploadLogo.php";
		String resServer = UploadFiletoServer(strSDPath, strUrlServer);
		String strStatusID = "0";
		String strError = "Unknow Status!";
		try {
			JSONObject c = new JSONObject(resServer);
			strStatusID = c.getString("StatusID");
			strError = c.getString("Error");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (strStatusID.equals("0")) {
			ad.setTitle("Error!");
			ad.setIcon(android.R.drawable.btn_star_big_on);
			ad.setMessage(strError);
			ad.setPositiveButton("Close", null);
			ad.show();
		} else {
			
			Toast.makeText(this, "Upload file Successfully",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts one multipart/form-data part named filUpload with the boundary "*****". It returns the
	 * server body, or a JSON error string built here in the same StatusID and Error shape that
	 * UploadFile parses. The part's filename is always Refill_Logo.bmp, whatever the local name,
	 * which is the name DoDownload later fetches.
	 */
	public String UploadFiletoServer(String strSDPath, String strUrlServer) {
		int maxBufferSize = 1024 * 1024;
		
		HttpURLConnection conn = null;
		DataOutputStream outputStream = null;

		String resMessage = "";
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";

		try { 
			File file = new File(strSDPath);
			long Filesize = file.length();
			// Shows the file path in a warning dialog; show() returns at once, so the upload
			// carries on without waiting for OK.
			doMessageBox("file : " + file );
			// Checked before any connection is opened. For example, a 950,000-byte file is over
			// 900 × 1000 and returns the size error here.
			if(Filesize>900*1000){
				return("{\"StatusID\":\"0\",\"Error\":\"The image size can not exceed 900KB) \"}");
			}
			System.out.println("strApp="+this.rImageFileName);
			// A missing file has length 0, so it passes the size check above and is caught here
			// instead.
			if(file.exists()==false){
				return("{\"StatusID\":\"0\",\"Error\":\"Please check path on SD Card\"}");	
			}
			this.rImageFileName = file.getName();
			FileInputStream fileInputStream = new FileInputStream(new File(strSDPath) );
			URL url = new URL(strUrlServer);
			conn = (HttpURLConnection) url.openConnection();         
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); 
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			String rImageFileName=this.rImageFileName;
			String DefaultTraderID="Refill";
			String strUploadFileName = DefaultTraderID+"_Logo.bmp";
			outputStream = new DataOutputStream( conn.getOutputStream() );
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"filUpload\";filename=\"" + strUploadFileName +"\"" + lineEnd);
			outputStream.writeBytes(lineEnd);

			// Each chunk is what available() reports, capped at 1 MB. For example, a 300,000-byte
			// file goes out as one 300,000-byte buffer; available() then reports 0, a read of 0
			// bytes returns 0, and the loop ends.
			int bytesAvailable = fileInputStream.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {          
				outputStream.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);   
			}
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			// getResponseCode completes the request and waits for the status line, so the body is
			// only read after the whole file has been written.
			int resCode = conn.getResponseCode();

			// A reply other than 200 leaves the result as an empty string, and so does any
			// exception, including a failed connection.
			if (resCode == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();   
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int read = 0;
				// The body is read one byte at a time and turned into a String with the platform
				// default charset.
				while ((read = is.read()) != -1) {
					bos.write(read);
				}
				byte[] result = bos.toByteArray();
				bos.close();

				resMessage = new String(result);     
			}

			Log.d("resCode=" , Integer.toString(resCode));
			Log.d("resMessage=", resMessage);

			fileInputStream.close();
			outputStream.flush();
			outputStream.close();

			return resMessage;
		} catch (Exception ex) {
			return "";
		}


	}

	/**
	 * Shows a warning dialog with the message. OK only dismisses it, and show() returns at once,
	 * so callers continue without waiting for the user.
	 */
	protected void doMessageBox(String strMessage) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getText(R.string.warning));
		adb.setMessage(strMessage);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		adb.show();
	}	

	/**
	 * Fills arrList with the five size codes and binds all eleven size spinners to it. It must run
	 * once, before doGetData, since spnPointer looks up the stored codes in arrList.
	 */
	private void doBuildPaperSize() {
		arrList.add("S");
		arrList.add("M");
		arrList.add("L");
		arrList.add("XL");
		arrList.add("XXL");

		doSpnOwnerName();
		doSpnAddress();
		doSpnZipCode();
		doSpnPhone();
		doSpnReceipt();
		doSpnReceiptNo();
		doSpnDateTime();
		doSpnCashier();
		doSpnIMEI();
		doSpnCustomer();
		doSpnFooter();
	}

	/**
	 * Each doSpn method binds one spinner to arrList and, on selection, stores the chosen code in
	 * that section's rflf size field; onNothingSelected leaves the field alone. This one sets
	 * rflfOwnerNameSize, so choosing the third item stores "L" and doSave posts it as
	 * sOwnerNameSize.
	 */
	private void doSpnOwnerName() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnOwnerName.setAdapter(arrAd);
		spnOwnerName.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfOwnerNameSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * The footer spinner sets rflfFooterTextSize, which is posted as sFooterTextSize.
	 */
	private void doSpnFooter() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnFooter.setAdapter(arrAd);
		spnFooter.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfFooterTextSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * The customer spinner sets rflfCustomerSize, which is posted as sCustomerSize.
	 */
	private void doSpnCustomer() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnCustomer.setAdapter(arrAd);
		spnCustomer.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfCustomerSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * The IMEI spinner sets the serial number size, which is posted as sSerialNoTextSize.
	 */
	private void doSpnIMEI() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnIMEI.setAdapter(arrAd);
		spnIMEI.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfSerialNoTextSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * The cashier spinner sets rflfCashierTextSize.
	 */
	private void doSpnCashier() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnCashier.setAdapter(arrAd);
		spnCashier.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfCashierTextSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * The date and time spinner sets rflfDateTextSize.
	 */
	private void doSpnDateTime() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnDateTime.setAdapter(arrAd);
		spnDateTime.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfDateTextSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Bound to spnCouponNo; its code is stored in rflfCouponNoTextSize and posted as
	 * sReceiptNoTextSize.
	 */
	private void doSpnReceiptNo() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnCouponNo.setAdapter(arrAd);
		spnCouponNo.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfCouponNoTextSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Bound to spnCoupon; its code is stored in rflfCouponTextSize and posted as sReceiptTextSize.
	 */
	private void doSpnReceipt() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnCoupon.setAdapter(arrAd);
		spnCoupon.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfCouponTextSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * The zip code spinner sets rflfZipCodeTextSize.
	 */
	private void doSpnZipCode() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnZipCode.setAdapter(arrAd);
		spnZipCode.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfZipCodeTextSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * The phone spinner sets rflfPhoneTextSize.
	 */
	private void doSpnPhone() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnPhone.setAdapter(arrAd);
		spnPhone.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfPhoneTextSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * The address spinner sets rflfAddressSize, one size shared by all three address lines.
	 */
	private void doSpnAddress() {
		ArrayAdapter<String> arrAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrList);
		spnAddress.setAdapter(arrAd);
		spnAddress.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rflfAddressSize = arrList.get(position);			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Loads the stored format and copies it into the widgets. Checkboxes are set from the rflf
	 * booleans, text fields from the rflf strings, and spinner positions from the size codes
	 * through spnPointer.
	 */
	private void doGetData() {
		doGetDocFormat();
		// Without the stored format there is nothing to edit: tell and go back.
		if (arrDocRefillFormat.isEmpty()) {
			Utils.doNetworkBroken(DocRefillFormat.this);
			onBackPressed();
			return;
		}

		// setChecked does not fire the click listeners, so the cbd strings keep the server values
		// set in doGetDocFormat.
		cbxLogo.setChecked(rflfLogoPrint);
		cbxOwnerName.setChecked(rflfOwnerNamePrint);
		cbxAddress.setChecked(rflfAddressPrint);
		cbxZipCode.setChecked(rflfZipCodeTextPrint);
		cbxPhone.setChecked(rflfPhoneTextPrint);
		cbxCoupon.setChecked(rflfCouponTextPrint);
		cbxCouponNo.setChecked(rflfCouponNoTextPrint);
		cbxDateTime.setChecked(rflfDateTextPrint);
		cbxCashier.setChecked(rflfCashierTextPrint);
		cbxIMEI.setChecked(rflfSerialNoTextPrint);
		cbxCustomer.setChecked(rflfCustomerPrint);
		cbxFooter.setChecked(rflfFooterTextPrint);
		cbxAlarmBuzzer.setChecked(rflfAlarmBuzzer);
		cbxOpenDrawer.setChecked(rflfOpenDrawer);
		System.out.println("cbxFooter="+cbxFooter);

		edtOwnerName.setText(rflfOwnerName);
		edtAddress.setText(rflfAddress);
		edtAddress2.setText(rflfAddress2);
		edtAddress3.setText(rflfAddress3);
		edtZipCodeText.setText(rflfZipCodeText);
		edtPhoneText.setText(rflfPhoneText);
		edtCouponText.setText(rflfCouponText);
		edtCouponText2.setText(rflfCouponText2);
		edtCouponNoText.setText(rflfCouponNoText);
		edtDateText.setText(rflfDateText);
		edtCashierText.setText(rflfCashierText);
		edtSerialNoText.setText(rflfSerialNoText);
		edtFooterText.setText(rflfFooterText);
		edtFooterText2.setText(rflfFooterText2);
		edtFooterText3.setText(rflfFooterText3);

		// A size code missing from arrList maps to position 0. For example "XL" gives 3, while an
		// unknown "XS" gives 0, and once the spinner reports its selection the size field becomes
		// "S".
		sppOwnerName = spnPointer(rflfOwnerNameSize);
		sppAddress = spnPointer(rflfAddressSize);
		sppZipCode = spnPointer(rflfZipCodeTextSize);
		sppPhone = spnPointer(rflfPhoneTextSize);
		sppCoupon = spnPointer(rflfCouponTextSize);
		sppCouponNo = spnPointer(rflfCouponNoTextSize);
		sppDateTime = spnPointer(rflfDateTextSize);
		sppCashier = spnPointer(rflfCashierTextSize);
		sppIMEI = spnPointer(rflfSerialNoTextSize);
		sppCustomer = spnPointer(rflfCustomerSize);
		sppFooter = spnPointer(rflfFooterTextSize);

		// These selections reach the rflf size fields through the listeners set in
		// doBuildPaperSize.
		spnOwnerName.setSelection(sppOwnerName);
		spnAddress.setSelection(sppAddress);
		spnZipCode.setSelection(sppZipCode);
		spnPhone.setSelection(sppPhone);
		spnCoupon.setSelection(sppCoupon);
		spnCouponNo.setSelection(sppCouponNo);
		spnDateTime.setSelection(sppDateTime);
		spnCashier.setSelection(sppCashier);
		spnIMEI.setSelection(sppIMEI);
		spnCustomer.setSelection(sppCustomer);
		spnFooter.setSelection(sppFooter);

	}

	/**
	 * Asks GetDocFormat.php for this database, group and document type and expects a JSON array of
	 * objects that carry every key read below. Each object becomes a map with the same values
	 * under "m"-prefixed names. A missing key, or a reply that is not a JSON array, throws
	 * JSONException, which is only logged. Rows parsed before the failure stay in the list, so a
	 * bad first row leaves it empty.
	 */
	public void doGetDocFormat() {
		String url = DefaultBaseUrl + "/Scripts/GetDocFormat.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
		params.add(new BasicNameValuePair("sDocType", DefaultForm));

		// A new list on every call, so rows from an earlier load never mix with this reply.
		arrDocRefillFormat = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray data = new JSONArray(Utils.getJSONUrl(url,params));
			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mLogoPrint", c.getString("LogoPrint"));
				map.put("mOwnerNamePrint", c.getString("OwnerNamePrint"));
				map.put("mOwnerName", c.getString("OwnerName"));
				map.put("mOwnerNameSize", c.getString("OwnerNameSize"));
				map.put("mAddressPrint", c.getString("AddressPrint"));
				map.put("mAddress", c.getString("Address"));
				map.put("mAddress2", c.getString("Address2"));
				map.put("mAddress3", c.getString("Address3"));
				map.put("mAddressSize", c.getString("AddressSize"));
				map.put("mZipCodeTextPrint", c.getString("ZipCodeTextPrint"));
				map.put("mZipCodeText", c.getString("ZipCodeText"));
				map.put("mZipCodeTextSize", c.getString("ZipCodeTextSize"));
				map.put("mPhoneTextPrint", c.getString("PhoneTextPrint"));
				map.put("mPhoneText", c.getString("PhoneText"));
				map.put("mPhoneTextSize", c.getString("PhoneTextSize"));
				map.put("mReceiptTextPrint", c.getString("ReceiptTextPrint"));
				map.put("mReceiptText", c.getString("ReceiptText"));
				map.put("mReceiptText2", c.getString("ReceiptText2"));
				map.put("mReceiptTextSize", c.getString("ReceiptTextSize"));
				map.put("mReceiptNoTextPrint", c.getString("ReceiptNoTextPrint"));
				map.put("mReceiptNoText", c.getString("ReceiptNoText"));
				map.put("mReceiptNoTextSize", c.getString("ReceiptNoTextSize"));
				map.put("mDateTextPrint", c.getString("DateTextPrint"));
				map.put("mDateText", c.getString("DateText"));
				map.put("mDateTextSize", c.getString("DateTextSize"));
				map.put("mCashierTextPrint", c.getString("CashierTextPrint"));
				map.put("mCashierText", c.getString("CashierText"));
				map.put("mCashierTextSize", c.getString("CashierTextSize"));
				map.put("mSerialNoTextPrint", c.getString("SerialNoTextPrint"));
				map.put("mSerialNoText", c.getString("SerialNoText"));
				map.put("mSerialNoTextSize", c.getString("SerialNoTextSize"));
				map.put("mCustomerPrint", c.getString("CustomerPrint"));
				map.put("mCustomerSize", c.getString("CustomerSize"));
				map.put("mNotePrint", c.getString("NotePrint"));
				map.put("mNoteSize", c.getString("NoteSize"));
				map.put("mTableNoTextPrint", c.getString("TableNoTextPrint"));
				map.put("mTableNoText", c.getString("TableNoText"));
				map.put("mTableNoTextSize", c.getString("TableNoTextSize"));
				map.put("mFooterTextPrint", c.getString("FooterTextPrint"));
				map.put("mFooterText", c.getString("FooterText"));
				map.put("mFooterText2", c.getString("FooterText2"));
				map.put("mFooterText3", c.getString("FooterText3"));
				map.put("mFooterTextSize", c.getString("FooterTextSize"));
				map.put("mTotalAmountText", c.getString("TotalAmountText"));
				map.put("mDiscountText", c.getString("DiscountText"));
				map.put("mAmountText", c.getString("AmountText"));
				map.put("mChargeText", c.getString("ChargeText"));
				map.put("mTaxText", c.getString("TaxText"));
				map.put("mGrandTotalAmountText", c.getString("GrandTotalAmountText"));
				map.put("mReceiptAmountText", c.getString("ReceiptAmountText"));
				map.put("mChangeAmountText", c.getString("ChangeAmountText"));
				map.put("mPayWithCreditText", c.getString("PayWithCreditText"));
				map.put("mPayWithOtherText", c.getString("PayWithOtherText"));
				map.put("mAlarmBuzzer", c.getString("AlarmBuzzer"));
				map.put("mOpenDrawer", c.getString("OpenDrawer"));

				arrDocRefillFormat.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With an empty list, the fields keep their previous values and doGetData handles leaving
		// the screen.
		if (arrDocRefillFormat.isEmpty()) {
			return;
		}
		// Only the first row of the reply is read; with none, the list stays empty and nothing is
		// read. Each print flag fills two fields. The cbd string is sent back by doSave unchanged
		// unless the user clicks that box. The rflf boolean is only used by doGetData to set the
		// checkbox.
		rflfLogoPrint = doGetDataCheck(cbdLogoPrint = arrDocRefillFormat.get(0).get("mLogoPrint"));
		rflfOwnerNamePrint = doGetDataCheck(cbdOwnerNamePrint = arrDocRefillFormat.get(0).get("mOwnerNamePrint"));
		rflfOwnerName = arrDocRefillFormat.get(0).get("mOwnerName");
		rflfOwnerNameSize = arrDocRefillFormat.get(0).get("mOwnerNameSize");
		rflfAddressPrint = doGetDataCheck(cbdAddressPrint = arrDocRefillFormat.get(0).get("mAddressPrint"));
		rflfAddress = arrDocRefillFormat.get(0).get("mAddress");
		rflfAddressSize = arrDocRefillFormat.get(0).get("mAddressSize");
		rflfAddress2 = arrDocRefillFormat.get(0).get("mAddress2");
		rflfAddress3 = arrDocRefillFormat.get(0).get("mAddress3");
		rflfZipCodeTextPrint = doGetDataCheck(cbdZipCodeTextPrint = arrDocRefillFormat.get(0).get("mZipCodeTextPrint"));
		rflfPhoneTextPrint = doGetDataCheck(cbdPhoneTextPrint = arrDocRefillFormat.get(0).get("mPhoneTextPrint"));
		rflfZipCodeText = arrDocRefillFormat.get(0).get("mZipCodeText");
		rflfZipCodeTextSize = arrDocRefillFormat.get(0).get("mZipCodeTextSize");
		rflfPhoneText = arrDocRefillFormat.get(0).get("mPhoneText");
		rflfPhoneTextSize = arrDocRefillFormat.get(0).get("mPhoneTextSize");
		rflfCouponTextPrint = doGetDataCheck(cbdCouponTextPrint = arrDocRefillFormat.get(0).get("mReceiptTextPrint"));
		rflfCouponText = arrDocRefillFormat.get(0).get("mReceiptText");
		rflfCouponText2 = arrDocRefillFormat.get(0).get("mReceiptText2");
		rflfCouponTextSize = arrDocRefillFormat.get(0).get("mReceiptTextSize");
		rflfCouponNoTextPrint = doGetDataCheck(cbdCouponNoTextPrint = arrDocRefillFormat.get(0).get("mReceiptNoTextPrint"));
		rflfCouponNoText = arrDocRefillFormat.get(0).get("mReceiptNoText");
		rflfCouponNoTextSize = arrDocRefillFormat.get(0).get("mReceiptNoTextSize");
		rflfDateTextPrint = doGetDataCheck(cbdDateTextPrint = arrDocRefillFormat.get(0).get("mDateTextPrint"));
		rflfDateText = arrDocRefillFormat.get(0).get("mDateText");
		rflfDateTextSize = arrDocRefillFormat.get(0).get("mDateTextSize");
		rflfCashierTextPrint = doGetDataCheck(cbdCashierTextPrint = arrDocRefillFormat.get(0).get("mCashierTextPrint"));
		rflfCashierText = arrDocRefillFormat.get(0).get("mCashierText");
		rflfCashierTextSize = arrDocRefillFormat.get(0).get("mCashierTextSize");
		rflfSerialNoTextPrint = doGetDataCheck(cbdSerialNoTextPrint = arrDocRefillFormat.get(0).get("mSerialNoTextPrint"));
		rflfSerialNoText = arrDocRefillFormat.get(0).get("mSerialNoText");
		rflfSerialNoTextSize = arrDocRefillFormat.get(0).get("mSerialNoTextSize");
		rflfCustomerPrint = doGetDataCheck(cbdCustomerPrint = arrDocRefillFormat.get(0).get("mCustomerPrint"));
		rflfCustomerSize = arrDocRefillFormat.get(0).get("mCustomerSize");
		rflfNotePrint = doGetDataCheck(cbdNotePrint = arrDocRefillFormat.get(0).get("mNotePrint"));
		rflfNoteSize = arrDocRefillFormat.get(0).get("mNoteSize");
		rflfTotalAmountText = arrDocRefillFormat.get(0).get("mTotalAmountText");
		rflfDiscountText = arrDocRefillFormat.get(0).get("mDiscountText");
		rflfAmountText = arrDocRefillFormat.get(0).get("mAmountText");
		rflfChargeText = arrDocRefillFormat.get(0).get("mChargeText");
		rflfTaxText = arrDocRefillFormat.get(0).get("mTaxText");
		rflfGrandTotalAmountText = arrDocRefillFormat.get(0).get("mGrandTotalAmountText");
		rflfCouponAmountText = arrDocRefillFormat.get(0).get("mReceiptAmountText");
		rflfChangeAmountText = arrDocRefillFormat.get(0).get("mChangeAmountText");
		rflfPayWithCreditText = arrDocRefillFormat.get(0).get("mPayWithCreditText");
		rflfPayWithOtherText = arrDocRefillFormat.get(0).get("mPayWithOtherText");
		rflfFooterTextPrint = doGetDataCheck(cbdFooterTextPrint = arrDocRefillFormat.get(0).get("mFooterTextPrint"));
		rflfFooterText = arrDocRefillFormat.get(0).get("mFooterText");
		rflfFooterText2 = arrDocRefillFormat.get(0).get("mFooterText2");
		rflfFooterText3 = arrDocRefillFormat.get(0).get("mFooterText3");
		rflfFooterTextSize = arrDocRefillFormat.get(0).get("mFooterTextSize");
		rflfAlarmBuzzer = doGetDataCheck(cbdAlarmBuzzer = arrDocRefillFormat.get(0).get("mAlarmBuzzer"));
		rflfOpenDrawer = doGetDataCheck(cbdOpenDrawer = arrDocRefillFormat.get(0).get("mOpenDrawer"));

	}

	/**
	 * Only the exact string "1" counts as checked, so "0" or "true" both give false. strData must
	 * not be null, since equals is called on it.
	 */
	private boolean doGetDataCheck(String strData) {
		boolean bolCheckbox = false;
		if(strData.equals("1")){
			bolCheckbox = true;
		}else{
			bolCheckbox = false;
		}
		return bolCheckbox;
	}

	/**
	 * Returns the index of strSpnData in arrList, or 0 when it is not there; "XXL", for example,
	 * gives 4. strSpnData must not be null.
	 */
	private int spnPointer(String strSpnData) {
		for(int i = 0; i<arrList.size(); i++){
			if(strSpnData.equals(arrList.get(i))){
				return i;
			}
		}
		return 0;
	}

	/**
	 * Binds the layout views to the fields; it must run before any listener is attached or any
	 * value is set.
	 */
	private void doInitScreenVar() {
		rflfImvLogo       = (ImageView) findViewById(R.id.rflfImvLogo);
		ibtSave           = (ImageButton) findViewById(R.id.rflfIbtSave);
		ibtRevert         = (ImageButton) findViewById(R.id.rflfIbtRevert);
		ibtDownload       = (ImageButton) findViewById(R.id.rflfIbtDownload);
		spnOwnerName      = (Spinner) findViewById(R.id.rflfSpnOwnerNameSize);
		spnAddress        = (Spinner) findViewById(R.id.rflfSpnAddressSize);
		spnZipCode        = (Spinner) findViewById(R.id.rflfSpnZipCodeSize);
		spnPhone		  = (Spinner) findViewById(R.id.rflfSpnPhoneSize);
		spnCoupon         = (Spinner) findViewById(R.id.rflfSpnCouponTextSize);
		spnCouponNo			 	  = (Spinner) findViewById(R.id.rflfSpnCouponNoSize);
		spnDateTime       = (Spinner) findViewById(R.id.rflfSpnDateTime);
		spnCashier        = (Spinner) findViewById(R.id.rflfSpnCashier);
		spnIMEI           = (Spinner) findViewById(R.id.rflfSpnIMEISize);
		spnCustomer      = (Spinner) findViewById(R.id.rflfSpnCustomerSize);
		spnFooter         = (Spinner) findViewById(R.id.rflfSpnFooter);
		cbxLogo           = (CheckBox) findViewById(R.id.rflfCbxLogoPrint);
		cbxOwnerName      = (CheckBox) findViewById(R.id.rflfCbxOwnerName);
		cbxAddress        = (CheckBox) findViewById(R.id.rflfCbxAddress);
		cbxZipCode        = (CheckBox) findViewById(R.id.rflfCbxZipCode);
		cbxPhone          = (CheckBox) findViewById(R.id.rflfCbxPhone);
		cbxCoupon         = (CheckBox) findViewById(R.id.rflfCbxCouponText);
		cbxCouponNo 	  = (CheckBox) findViewById(R.id.rflfCbxCouponNo);
		cbxDateTime       = (CheckBox) findViewById(R.id.rflfCbxDateTime);
		cbxCashier        = (CheckBox) findViewById(R.id.rflfCbxCashier);
		cbxIMEI           = (CheckBox) findViewById(R.id.rflfCbxSerialNo);
		cbxCustomer       = (CheckBox) findViewById(R.id.rflfCbxCustomer);
		cbxFooter         = (CheckBox) findViewById(R.id.rflfCbxFooter);
		cbxAlarmBuzzer    = (CheckBox) findViewById(R.id.rflfCbxAlarmBuzzer);
		cbxOpenDrawer     = (CheckBox) findViewById(R.id.rflfCbxOpenDrawer);
		// Both flags are still false at this point in onCreate, so both boxes start unchecked
		// until doGetData sets them.
		cbxAlarmBuzzer.setChecked(rflfAlarmBuzzer);
		cbxOpenDrawer.setChecked(rflfOpenDrawer);

		edtOwnerName      = (EditText) findViewById(R.id.rflfEdtOwnerName);
		edtAddress        = (EditText) findViewById(R.id.rflfEdtAddress);
		edtAddress2        = (EditText) findViewById(R.id.rflfEdtAddress2);
		edtAddress3        = (EditText) findViewById(R.id.rflfEdtAddress3);
		edtZipCodeText    = (EditText) findViewById(R.id.rflfEdtZipCode);
		edtPhoneText      = (EditText) findViewById(R.id.rflfEdtPhone);
		edtCouponText     = (EditText) findViewById(R.id.rflfEdtCouponText);
		edtCouponText2    = (EditText) findViewById(R.id.rflfEdtCouponText2);
		edtCouponNoText   = (EditText) findViewById(R.id.rflfEdtCouponNo);
		edtDateText       = (EditText) findViewById(R.id.rflfEdtDateTime);
		edtCashierText    = (EditText) findViewById(R.id.rflfEdtCashier);
		edtSerialNoText   = (EditText) findViewById(R.id.rflfEdtIMEI);
		edtFooterText     = (EditText) findViewById(R.id.rflfEdtFooter);
		edtFooterText2    = (EditText) findViewById(R.id.rflfEdtFooter2);
		edtFooterText3    = (EditText) findViewById(R.id.rflfEdtFooter3);
		edtChargeText     = (EditText) findViewById(R.id.rflfEdtChargeText);
	}

	/**
	 * Revert drops any edits, since it leaves through onBackPressed without calling doSave.
	 */
	private void onRevert() {
		//SET REVERT BUTTON 
		ibtRevert.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DocRefillFormat.this.onBackPressed();
			}
		});
	}

	/*
	 * OVERRIDE METHODS
	 */

	@Override
	public void onBackPressed() {
		// Every exit from this screen, including the back key, Revert, Save and a failed load,
		// opens SettingMenu with a slide from the left and finishes this activity, rather than
		// returning to the screen that came before.
		Intent newActivity = new Intent(this , SettingMenu.class);
		startActivity(newActivity);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	/**
	 * Delegates to the default handling, which routes the back key to onBackPressed above.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets up the window and action bar, reads the server settings, builds the base URLs, and then
	 * binds the views. The later setDisplayShowHomeEnabled(false) call overrides the earlier true,
	 * so the home icon is hidden while the up indicator shows the given mipmap.
	 */
	private void doInitial() {
		// Called before any network request made by this class.
		Utils.setStrictMode();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getText(R.string.app_name).toString());
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		ab.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		ab.setDisplayHomeAsUpEnabled(true);

		//GET DEFAULT PREFERENCES
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		// The second arguments are the values used when a key has never been stored.
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
		ImageLocation = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Product/";

		//SET LINK TO BUTTON
		ibtRevert         = (ImageButton) findViewById(R.id.rflfIbtRevert);

		// Binds every other view, so doInitial must run first in onCreate.
		doInitScreenVar();
		//SUB TITLE 
		TextView txtSubTitle = (TextView) findViewById(R.id.rflfTxtSubTitle);
		txtSubTitle.setText(R.string.edit);

		//TITLE 
		TextView txtTitle = (TextView) findViewById(R.id.rflfTxtTitle);
		txtTitle.setText(R.string.doc_refill_format);
	}
}
