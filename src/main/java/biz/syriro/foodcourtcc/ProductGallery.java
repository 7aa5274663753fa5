/*
 * Shows the server's product images in a grid and lets the user search, sort, upload a new image
 * from the device gallery, edit an image's keyword and delete images. When opened from
 * FoodMenuEdit, it also lets the user pick an image to send back. doInitial reads server settings
 * and the launching intent's extras, and doShowData posts the search text and sort choice to
 * ReadGallery.php and rebuilds the grid from the JSON reply. Every change (upload, keyword edit,
 * delete) posts to a server script through Utils and then calls doShowData again to reload the
 * list. The r-prefixed fields hold the caller's product form state, which onBackPressed and
 * doSelectDelete pass on so it survives the round trip.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductGallery extends AppCompatActivity {
	
	
	/**
	 * Full image URLs, kept parallel by index to mKeyword and arrGallery; doShowData rebuilds all
	 * three together.
	 */
	String[] mImageFilename;
	String[] mKeyword;
	/**
	 * doShowData creates a new adapter on every reload; the refresh button and the cache menu item
	 * clear its image loader's cache.
	 */
	private LazyGallery adapter;
	private GridView grid;
	/**
	 * Rows keyed "jsKeyword" and "jsFileName"; the click and context-menu handlers index this by
	 * grid position, so it must stay in the same order as the adapter's arrays.
	 */
	private ArrayList<HashMap<String, String>> arrGallery;
	/**
	 * Context-menu labels; doInitial replaces them with the rename and delete strings, and the
	 * array index doubles as the menu item id (0 rename, 1 delete).
	 */
	String[] Cmd = new String[] { "cmd1", "cmd2" };
	private ImageView ibtSearch,iftAdd,iftDelete,iftRefresh,iftRevert;
	ImageView img_logo;

	/**
	 * Filled from the "FoodCourtServerPref" shared preferences in doInitial; every server URL in
	 * this activity is built from these.
	 */
	public String DefaultImageBuffering;
	public String DefaultGroupName;
	public String DefaultDatabaseName;
	public String DefaultServerName;
	private String DefaultAppRoot,DefaultBaseUrl,
			   DefaultBaseVer,DefaultDeviceID;

	private SharedPreferences spfServerInfo;
	private String DefaultCache,DefaultServerType;

	private EditText TxtSearch;
	/**
	 * Copied from the launching intent in doInitial; rImageFileName is set by UploadFiletoServer
	 * and read by UpdateGallery, and rImageUrl is overwritten when an image is picked.
	 */
	private String rCallFrom,rMode,rTxtSearch,rSelectItem,rImageFileName,
			       rProductCode,rProductName,rRetailPrice,rRemark,rImageUrl,
			       rTraderID,rTraderName,rProductType;

	private Spinner spnSort;
	/**
	 * Two sort labels, ascending then descending; the selected position is sent to the server as
	 * sSelectItem.
	 */
	List<String> arrSort = new ArrayList<String>();

	String selectedImagePath;
	private Intent pictureActionIntent = null;

	private GridView GrdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// doInitial must run first because it finds the views and reads preferences and extras;
		// doShowData must run before doOnLongClick, since it is what assigns grid.
		setContentView(R.layout.product_gallery);
		doInitial();
		doShowData();
		doOnLongClick();
		onRefresh();
		onSearch();
		onSelectDelete();
		onAddImage();
		onRevert();
	}

	/**
	 * Routes the on-screen back icon through onBackPressed, so it returns to the caller the same
	 * way the hardware back key does.
	 */
	private void onRevert() {
		iftRevert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * The doShowData here runs right after the picker is launched; the upload itself happens later
	 * in onActivityResult, which reloads again if the upload succeeds.
	 */
	private void onAddImage() {

		iftAdd.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doGallery();
			doShowData();
		  }
	});
		
	
	}

	/**
	 * doShowData reads the search box itself, so a search is just a reload.
	 */
	private void onSearch() {
		
		ibtSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
  				doShowData();
			}
		});
		
	}

	/**
	 * Hands the delete operation to SelectDeleteGallery.
	 */
	private void onSelectDelete() {
		iftDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doSelectDelete();

				}
			});
		
	}

	/**
	 * Both branches start an image picker with request code GALLERY_PICTURE; from KitKat on, it is
	 * aimed at the external MediaStore images URI. The result comes back in onActivityResult.
	 */
	private void doGallery() {
		// Pick an image from the device gallery
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			pictureActionIntent = new Intent(Intent.ACTION_PICK, null);
			pictureActionIntent.setType("image/*");
			pictureActionIntent.putExtra("return-data", true);
			startActivityForResult(pictureActionIntent, GALLERY_PICTURE);
		} else {
			pictureActionIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pictureActionIntent.setType("image/*");
			pictureActionIntent.putExtra("return-data", true);
			startActivityForResult(pictureActionIntent, GALLERY_PICTURE);
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	Bitmap bitmap;
	/**
	 * Request codes matched in onActivityResult; doGallery only ever sends GALLERY_PICTURE.
	 */
	protected static final int GALLERY_PICTURE = 1;
	protected static final int CAMERA_REQUEST = 0;
	
	/**
	 * For a successful gallery pick, the returned content Uri is turned into a file path by
	 * reading the MediaStore DATA column of its first row, and that path is uploaded through
	 * doSave. Cancelled results show a toast, and any other request code shows "Invalid Intent".
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,
			Intent imageReturnedIntent) {
		String path = null;
		System.out.println("Gallery Result ******");
		super.onActivityResult(requestCode, resultCode,
				imageReturnedIntent);
		System.out.println("requestCode,resultCode= " + requestCode + " "
				+ resultCode);

		if (requestCode == GALLERY_PICTURE) {
			if (resultCode == RESULT_OK) {
				if (imageReturnedIntent != null) {
					Uri selectedImage = imageReturnedIntent.getData();

					// Get the cursor
					Cursor cursor = getContentResolver().query(selectedImage,
							null, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(
								MediaStore.Images.Media.DATA);
						path = cursor.getString(columnIndex);
						bitmap = BitmapFactory.decodeFile(path);
						if (bitmap != null) bitmap = Bitmap.createScaledBitmap(bitmap,50, 50, false);
						strFiletoUpload = path;
						System.out.println("fileSrc=" + path + " " + path);
						// Upload, gallery registration and reload all run here, inside this call.
						doSave(strFiletoUpload);
					} else {
						new BitmapDrawable(getResources(),imageReturnedIntent.getData().getPath());
					}
			} else {
				// Reached when the result is OK but no intent came back.
				Toast.makeText(getApplicationContext(),getText(R.string.cancel).toString(), Toast.LENGTH_SHORT).show();
			}
			}

		else if (resultCode == RESULT_CANCELED) {
			Toast.makeText(getApplicationContext(),getText(R.string.cancel).toString(), Toast.LENGTH_SHORT).show();
		 }
		} else if (requestCode == CAMERA_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (imageReturnedIntent.hasExtra("data")) {
					// The camera's "data" extra carries a Bitmap, which is later scaled to
					// 100x100.
					bitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");

					String orientationColumn[] = { MediaStore.MediaColumns.DATA,
							MediaStore.Audio.Media.DATE_ADDED,
							"orientation" };

					String orderBy = MediaStore.Audio.Media.DATE_ADDED + " ASC";

					Cursor cur = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, orientationColumn, MediaStore.Audio.Media.DATE_ADDED, null, orderBy);
					if (cur != null && cur.moveToFirst()) {
						do {

							int dataColumn = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
							Uri uri = Uri.parse(cur.getString(dataColumn));
							selectedImagePath = uri.toString();

						} while (cur.moveToNext());
						cur.close();
					}
					Log.e("Image path = ", selectedImagePath);
					bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
				}
				else if (imageReturnedIntent.getExtras() == null) {
					Toast.makeText(getApplicationContext(),"No extras to retrieve!", Toast.LENGTH_SHORT).show();
					new BitmapDrawable(getResources(),imageReturnedIntent.getData().getPath());
				}

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(),getText(R.string.cancel).toString(), Toast.LENGTH_SHORT).show();
			 }
			}

			else {
				Toast.makeText(getApplicationContext(), "Invalid Intent",Toast.LENGTH_SHORT).show();
				}
		}

	/**
	 * A null path does nothing. Otherwise the file is uploaded, and only if the upload succeeds is
	 * it recorded in the gallery table and the grid reloaded.
	 */
	private void doSave(String strFiletoUpload) {
		boolean UploadSuccess =false;
		if(strFiletoUpload==null) {
		}

		else {
			UploadSuccess = UploadFile(strFiletoUpload);
				if (UploadSuccess == true) {
					UpdateGallery();
					doShowData();
				}
		}
	}

	/**
	 * Depends on UploadFiletoServer having just set rImageFileName. CheckGalleryDBF.php answering
	 * exactly "1" means the name is already recorded; any other reply, including "1" with trailing
	 * whitespace (matches needs the whole string), leads to AddGalleryDBF.php with the current
	 * epoch milliseconds.
	 */
	private void UpdateGallery() {

		String fullUrl = DefaultBaseUrl + "/Scripts/CheckGalleryDBF.php";
		String strResult = "";

		List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
		nameValuePairs1.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		nameValuePairs1.add(new BasicNameValuePair("sImageFileName",rImageFileName));

		strResult = Utils.getHttpPost(fullUrl, nameValuePairs1);

		if (strResult.matches("1")) {
		// already in the gallery
		} else {
			String fullUrlg = DefaultBaseUrl + "/Scripts/AddGalleryDBF.php";
			String strResultg = "";

			String tsLong = Long.toString(System.currentTimeMillis());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
			nameValuePairs.add(new BasicNameValuePair("sImageFileName",rImageFileName));
			nameValuePairs.add(new BasicNameValuePair("sCurrentTime",tsLong));

			strResultg = Utils.getHttpPost(fullUrlg, nameValuePairs);

			}
		}

	/**
	 * Posts the file to UploadProduct.php under Data/<database>/Images and reads a JSON reply with
	 * StatusID and Error. StatusID "0" shows an error dialog and returns false; any other status
	 * shows a toast and returns true.
	 */
	private boolean UploadFile(String strFileName) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		String strResult = UploadFiletoServer(strFileName,"http://" + DefaultServerName + "/" +
							DefaultAppRoot + "/" + "Data" + "/" +
							DefaultDatabaseName + "/" + "Images/UploadProduct.php");

			String strStatus = "0";
			String strError = "Cannot Upload file!";

			JSONObject jsonResponse = null;
			// If the reply is not JSON (for example "" after a network exception), the catch keeps
			// the defaults "0" and "Cannot Upload file!", so a failure dialog is shown. A reply of
			// {"StatusID":"1"} with no Error sets the status before getString("Error") throws, so
			// it still counts as success.
			try {
				jsonResponse = new JSONObject(strResult);
				strStatus = jsonResponse.getString("StatusID");
				strError = jsonResponse.getString("Error");

				} catch (JSONException e) {
					e.printStackTrace();
				}

			if (strStatus.equals("0")) {
				// Show Alert
				alert.setTitle("Error!");
				alert.setIcon(android.R.drawable.btn_star_big_on);

				alert.setMessage(strError);

				alert.setPositiveButton("Close", null);
				alert.show();

			return false;

		} else {
			Toast.makeText(this,"Upload file Successfully",Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	String strFiletoUpload;
	/**
	 * Returns the server's reply text, or a locally built JSON error in the same StatusID/Error
	 * shape, so UploadFile handles both the same way.
	 */
	public String UploadFiletoServer(String strFileName, String strUrl) {
		String strResultStr = "";

		File file1 = new File(strFileName);
		// Files over 1024000 bytes are rejected. A missing file has length 0, so it passes this
		// check and is caught by the existence check below.
		if (file1.length() > 1024000) {
			String Errors = "{\"StatusID\":\"0\",\"Error\":\"The image size can not exceed 1024KB) \"}";
			return Errors;
		}

		if (!file1.exists()) {
			String Errors = "{\"StatusID\":\"0\",\"Error\":\"Please check path on SD Card" + "\"}";

			return Errors;
		}
				// Set only after both checks pass, and only to the last path component:
				// "/sdcard/DCIM/a.jpg" gives "a.jpg". The multipart filename sent below is the
				// full path.
				rImageFileName = file1.getName();

		try {
			// Open a HTTP connection to the URL
			FileInputStream fis = new FileInputStream(new File(strFileName));

			URL url = new URL(strUrl);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The body is "--*****", a Content-Disposition header for field filUpload, a blank
			// line, the file bytes, then "\r\n--*****--", with CRLF line ends throughout.
			conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + "*****");

			DataOutputStream dos = new DataOutputStream(conn
					.getOutputStream());

			dos.writeBytes("--" + "*****" + "\r\n");

			dos.writeBytes("Content-Disposition: form-data; "
					+ "name=\"filUpload\";filename=\"" + strFileName
					+ "\"" + "\r\n");
			dos.writeBytes("\r\n");

			// Chunks are capped at 1048576 bytes, which is above the 1024000 limit, so an accepted
			// file is read in one pass. A 500000-byte file gives bufLen 500000 and one read; after
			// that available() is 0, a zero-length read returns 0, and the loop ends.
			int bytesAvailable = fis.available();

			// create a buffer of maximum size
			int bufLen = Math.min(bytesAvailable, 1048576);
			byte[] buf = new byte[bufLen];

			// read file and write to it into buffer
			int numRead = fis.read(buf, 0, bufLen);

			while (numRead > 0) {

				dos.write(buf, 0, bufLen);
				bytesAvailable = fis.available();
				bufLen = Math.min(bytesAvailable, 1048576);
				numRead = fis.read(buf, 0, bufLen);
			}
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + "*****" + "--" + "\r\n");

			// Responses from the server (code and message)
			int serverResponseCode = conn.getResponseCode();

			if (serverResponseCode == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				// retrieve the response from server

				int ch;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				while ((ch = is.read()) != -1) {

					baos.write(ch);

				}

				byte[] byteArray = baos.toByteArray();
				baos.close();
				// Decoded with the platform default charset.
				strResultStr = new String(byteArray);

			}

			// close the streams //
			fis.close();
			dos.flush();
			dos.close();

		} catch (Exception e) {

			// Any I/O or URL exception becomes "", which leads to UploadFile's default error
			// message.
			return "";
		}

		return strResultStr;
	}

	/**
	 * Shows a centred, non-cancelable loading dialog without dimming, then opens
	 * SelectDeleteGallery with the same context extras this activity received, so that screen can
	 * rebuild the caller's state.
	 */
	private void doSelectDelete() {

		final Dialog myDialog = new Dialog(this);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.loading);
		myDialog.setCancelable(false);

		WindowManager.LayoutParams WMLP = myDialog.getWindow().getAttributes();
		WMLP.gravity = Gravity.CENTER;
		WMLP.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		myDialog.getWindow().setAttributes(WMLP);

		myDialog.show();

		Intent i = new Intent(ProductGallery.this, SelectDeleteGallery.class);
		
		i.putExtra("sCallFrom", rCallFrom);
		i.putExtra("sTxtSearch", rTxtSearch);
		i.putExtra("sSelectItem", rSelectItem);
		
		i.putExtra("sMode", rMode);
		i.putExtra("sTraderID", rTraderID);
		i.putExtra("sTraderName", rTraderName);
		i.putExtra("sProductType", rProductType);
		i.putExtra("sProductCode", rProductCode);
		i.putExtra("sProductName", rProductName);
		i.putExtra("sRetailPrice", rRetailPrice);
		i.putExtra("sRemark", rRemark);
		i.putExtra("sImageUrl", rImageUrl);
		
		
		startActivity(i);
	}
	
	/**
	 * Clears only the cached images and redraws the grid; it does not fetch the list from the
	 * server again.
	 */
	private void onRefresh() {

		iftRefresh.setOnClickListener(new View.OnClickListener() {
			
		public void onClick(View v) {
			// Clear cache directory
			adapter.imageLoader.clearCache();
			adapter.notifyDataSetChanged();
		};
	});

		
	}
	
	
	/**
	 * Posts a new keyword for one file name; the reply is only printed.
	 */
	protected void doUpdateKeyword(String fn,String kw) {

		String fullUrl = DefaultBaseUrl + "/Scripts/UpdateKeyword.php";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs
				.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDeviceID",
				DefaultDeviceID));
		nameValuePairs.add(new BasicNameValuePair("sFileName", fn));
		nameValuePairs.add(new BasicNameValuePair("sKeyword", kw));

		String strResult = Utils.getHttpPost(fullUrl, nameValuePairs);

		System.out.println("ResultServer : " + strResult);

	}
	
	/**
	 * Opens a dialog titled with the file name and pre-filled with the current keyword. OK sends
	 * the edited text through doUpdateKeyword and reloads; Cancel only shows a toast.
	 */
	private void doRename(final String str,final String fn) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setText(str);

		builder.setTitle(fn);
		builder.setMessage("Please input keyword :");
		builder.setIcon(android.R.drawable.ic_menu_gallery);
		builder.setView(input);

		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int whichButton) {
			String strKeyword = input.getText().toString();
		
			doUpdateKeyword(fn,strKeyword);
			doShowData();
			}
		});
	
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int whichButton) {
				String strKeyword = input.getText().toString();

				Toast.makeText(ProductGallery.this, "Cancel ",Toast.LENGTH_LONG).show();
				}
			});

		builder.show();

	}
	
	

	
	
	/**
	 * Registers a single-tap listener. A tap has an effect only when the caller is FoodMenuEdit:
	 * it stores the tapped image and goes back.
	 */
	private void doOnLongClick() {
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> view, View v, int position,
					long id) {
				if (rCallFrom.matches("FoodMenuEdit")) {
					String serverurl = "http://" + DefaultServerName + "/"
	            	+ DefaultAppRoot + "/" + "Data" + "/" + 
					DefaultDatabaseName	+ "/" + "Images/Product" + "/";	
					HashMap<String, String> item = new HashMap<String, String>();
			        item = arrGallery.get(position);
					// Only the bare file name from jsFileName is stored in rImageUrl, not the full
					// server URL; onBackPressed passes it to FoodMenuEdit.
					rImageUrl = item.get("jsFileName").toString();
	            	onBackPressed();
				}
			
			}
		});
		
	}


	/**
	 * doShowData registers the grid for this menu. The header shows the long-pressed item's
	 * keyword, and each item's id equals its Cmd index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		menu.setHeaderIcon(android.R.drawable.ic_menu_edit);
		menu.setHeaderTitle(arrGallery.get(info.position).get("jsKeyword").toString());

		for (int i = 0; i < Cmd.length; i++) {
			menu.add(Menu.NONE, i, i, Cmd[i]);
			 }
		}
	
	/**
	 * The item id picks the action: 0 opens the keyword editor, 1 asks to confirm a delete. It
	 * returns true in both cases, so the event is treated as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String strRename = (String) getText(R.string.rename);
		String strRemove = (String) getText(R.string.delete);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		String[] menuItems = Cmd;
		String menuItemName = menuItems[menuItemIndex];

		if (menuItemIndex == 0 ) {
		doRename(arrGallery.get(info.position).get("jsKeyword").toString(),
				 arrGallery.get(info.position).get("jsFileName").toString());
		}
		else if (menuItemIndex == 1  ) {
			 String strKeyword = arrGallery.get(info.position).get("jsKeyword").toString();
			 String strFileName = arrGallery.get(info.position).get("jsFileName").toString();
			 	doDelete(strKeyword,strFileName);
			}
		
		return true;
	}

	/**
	 * The file name is prefixed with "Product/" ("a.jpg" becomes "Product/a.jpg"), matching the
	 * Images/Product folder that doShowData loads from.
	 */
	private void doDeleteFileServer(final String strFileNameP) {
		String fullUrl = "http://" + DefaultServerName + "/" +
						 DefaultAppRoot + "/" + "Data" + "/" +
						 DefaultDatabaseName + "/" +
						 "Images/RemoveGalleryItem.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs
				.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDeviceID",
				DefaultDeviceID));
		nameValuePairs.add(new BasicNameValuePair("sFileName", "Product/"+strFileNameP));

		Utils.getHttpPost(fullUrl, nameValuePairs);
	}
	

	/**
	 * After confirmation, the record is removed through DeleteKeyword.php first, then the image
	 * file, and then the grid is reloaded; No does nothing.
	 */
	private void doDelete(final String strKeywordP,final String strFileNameP) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.warning));
		builder.setMessage(getText(R.string.confirm_delete));
		builder.setPositiveButton(getText(R.string.action_yes),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
					
							String fullUrl = DefaultBaseUrl + "/Scripts/DeleteKeyword.php";
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
							nameValuePairs.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
							nameValuePairs.add(new BasicNameValuePair("sFileName",strFileNameP));
							nameValuePairs.add(new BasicNameValuePair("sKeyword",strKeywordP));

							Utils.getHttpPost(fullUrl, nameValuePairs);
							doDeleteFileServer(strFileNameP);

							doShowData();
						}
					});

		builder.setNegativeButton(getText(R.string.action_no),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						}
					});
		builder.show();
	}
	
	private void doShowData() {

		rTxtSearch = TxtSearch.getText().toString();

		String fullUrl = DefaultBaseUrl + "/Scripts/ReadGallery.php";
		
		String serverurl = "http://" + DefaultServerName + "/"
	                      + DefaultAppRoot + "/" + "Data" + "/" + 
					      DefaultDatabaseName	+ "/" + "Images/Product" + "/";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
		nameValuePairs.add(new BasicNameValuePair("sSelectItem", rSelectItem));
		nameValuePairs.add(new BasicNameValuePair("sTxtSearch", rTxtSearch));

		JSONArray GalleryJSONArray = null;

		try {
			GalleryJSONArray = new JSONArray(
					Utils.getJSONUrl(fullUrl, nameValuePairs));

			arrGallery = new ArrayList<HashMap<String, String>>();

			HashMap<String, String> map;

			int len = GalleryJSONArray.length();

			mImageFilename = new String[GalleryJSONArray.length()];
			mKeyword = new String[GalleryJSONArray.length()];
			
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = GalleryJSONArray.getJSONObject(i);
						
				map = new HashMap<String, String>();

				map.put("jsKeyword", jsonObject.getString("gr_keyword"));
				map.put("jsFileName", jsonObject.getString("gr_file_name"));
				arrGallery.add(map);	
				
				mImageFilename[i] =  serverurl + arrGallery.get(i).get("jsFileName");
				mKeyword[i] = arrGallery.get(i).get("jsKeyword");
				System.out.println(mImageFilename[i]);
				}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		//***************** Write Gridview************************
		grid = (GridView) findViewById(R.id.pglGrdView);
		registerForContextMenu(grid);		
		adapter = new LazyGallery(this,mImageFilename, mKeyword);
		grid.setAdapter(adapter);
	}
	
	private void doInitial() {

		// Preferences must be read before DefaultBaseUrl is built from them.
		Utils.setStrictMode();
		// Keep the soft keyboard hidden
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    ActionBar bar = getSupportActionBar();
	    bar.setTitle(getText(R.string.app_name).toString());
		bar.setDisplayUseLogoEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		bar.setDisplayHomeAsUpEnabled(true);

		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
				+ "/" + DefaultBaseVer;
		
		TextView TxtTitle = (TextView) findViewById(R.id.pglTxtTitle);
		TxtTitle.setText(getText(R.string.gallery).toString());
		
		iftRevert = (ImageView) findViewById(R.id.pglIbtRevert);
		iftAdd = (ImageView) findViewById(R.id.pglFbtAdd);
		iftRefresh = (ImageView) findViewById(R.id.pglFbtRefresh);
		ibtSearch = (ImageView) findViewById(R.id.pglIbtSearch);
		iftDelete = (ImageView) findViewById(R.id.pglFbtDelete);

		TxtSearch = (EditText) findViewById(R.id.pglTxtSearch);
		GrdView = (GridView) findViewById(R.id.pglGrdView);

		Intent intent = getIntent();
		
		rSelectItem = intent.getStringExtra("sSelectItem");
		// rTxtSearch is only copied into the search box; doShowData reads it back from there.
		rTxtSearch = intent.getStringExtra("sTextSearch");
		rCallFrom = intent.getStringExtra("sCallFrom");
		
		rMode = intent.getStringExtra("sMode");
		rTraderID = intent.getStringExtra("sTraderID");
		rTraderName = intent.getStringExtra("sTraderName");
		rProductType = intent.getStringExtra("sProductType");
		rProductCode = intent.getStringExtra("sProductCode");
		rProductName = intent.getStringExtra("sProductName");
		rRetailPrice = intent.getStringExtra("sRetailPrice");
		rRemark = intent.getStringExtra("sRemark");
		rImageUrl = intent.getStringExtra("sImageUrl");
		
		
		TxtSearch.setText(rTxtSearch);
		
	
		// Turns the placeholder Cmd entries into localized labels before any context menu can
		// open.
		Cmd[0] = getText(R.string.rename).toString();
		Cmd[1] = getText(R.string.delete).toString();
		arrSort.add(getText(R.string.sort_asc).toString());
		arrSort.add(getText(R.string.sort_dsc).toString());

		spnSort = (Spinner) findViewById(R.id.pglSpnSort);

		// The intent must supply sSelectItem as a number; it is parsed as a float and truncated,
		// so "1" and "1.0" both give 1. doSpnSort applies the selection again once the adapter is
		// attached.
		int int_selectItem = (int) Float.parseFloat(rSelectItem);
		spnSort.setSelection(int_selectItem);
		
		doSpnSort();
	}

	/**
	 * Attaches the two sort labels. Choosing one stores its position in rSelectItem and reloads,
	 * which is how the sort order reaches the server.
	 */
	private void doSpnSort() {
		ArrayAdapter<String> adapter_state = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrSort);
		adapter_state
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSort.setAdapter(adapter_state);

		spnSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				rSelectItem = String.valueOf(position);
				doShowData();
				}

			public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		int intSelectItem = (int) Float.parseFloat(rSelectItem);
		spnSort.setSelection(intSelectItem);
		}
	
		private void doBuildImageDB() {
			String fullUrl = DefaultBaseUrl + "/Scripts/BuildImageDB.php";
			String strResult = "";
			/** BuildServerDB **/
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
			nameValuePairs.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));

			strResult = Utils.getHttpPost(fullUrl, nameValuePairs);

			System.out.println("Result BuildImageDB" + strResult);

		/** Sync DB **/
			fullUrl = DefaultBaseUrl + "/Scripts/SyncImageDB.php";
			strResult = "";
		
			List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
			nameValuePairs2.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
			nameValuePairs2.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));


			}

		/**
		 * Only below Eclair is the back key routed to onBackPressed here; on newer versions the
		 * framework calls onBackPressed itself.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
				// BACK KEY
			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					onBackPressed();
				}
			 }
				return super.onKeyDown(keyCode, event);
			}
		
		
		/**
		 * Does not call super. It returns to FoodMenuEdit with the form state (including any newly
		 * picked rImageUrl), or to CardMenu or SettingMenu; for any other caller, back does
		 * nothing. rCallFrom must not be null, and matches compares the whole string.
		 */
		@Override
		public void onBackPressed() {
			
			if (rCallFrom.matches("FoodMenuEdit")) {
				Intent i = new Intent(this, FoodMenuEdit.class);
				i.putExtra("sCallFrom", rCallFrom);
				i.putExtra("sMode", rMode);
				i.putExtra("sTraderID", rTraderID);
				i.putExtra("sTraderName", rTraderName);
				i.putExtra("sProductType", rProductType);
				i.putExtra("sProductCode", rProductCode);
				i.putExtra("sProductName", rProductName);
				i.putExtra("sRetailPrice", rRetailPrice);
				i.putExtra("sRemark", rRemark);
				i.putExtra("sImageUrl", rImageUrl);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				finish();
			}
	
			if (rCallFrom.matches("SettingMenu|CardMenu")) {
				Intent i = new Intent(this, rCallFrom.matches("CardMenu") ? CardMenu.class : SettingMenu.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				finish();
				}
			}
	
	    /**
	     * action_cache does the same cache clear and redraw as the refresh button.
	     */
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.action_cache) {
				// Clear cache directory
				adapter.imageLoader.clearCache();
				adapter.notifyDataSetChanged();
				}
	
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Inflates the cache menu, which supplies the action_cache item.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.cache, menu);
			return true;
		}
		
		
}
