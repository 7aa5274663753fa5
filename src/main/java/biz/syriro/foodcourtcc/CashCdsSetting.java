/*
 * Shows and edits the display-video settings of one source, whose ID comes in as the "sSourceID"
 * intent extra. Server details come from shared preferences and turn into script and video URLs.
 * doInitial loads the current settings over HTTP and fills the switches, and doPlayVdo then loops
 * the chosen video in the VideoView. The switches change in-memory flags that only reach the
 * server when Save is pressed. Upload opens a video picker, posts the file as multipart in the
 * background, records the new file name, then reloads and replays. doInitial must run before the
 * on* methods, because they attach listeners to the views it looks up.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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

public class CashCdsSetting extends Activity {
	/**
	 * Connection settings read in doInitial, plus URL roots built from them. VideoLocation is the
	 * folder that relative video names from the server are appended to.
	 */
	private String DefaultServerType, DefaultServerName, DefaultDatabaseName, DefaultGroupName, DefaultCache,
			DefaultDeviceID, DefaultPosID, DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl,VideoLocation;
	/**
	 * Request code that ties the picker started in doSelectVDO to its result in onActivityResult.
	 */
	private static final int SELECT_VIDEO = 3;
	/**
	 * Working state shared by the load, the switch listeners, the save and the player. Only
	 * DefaultAudio has an initializer ("N"); the rest start null until doInitial and doGetData set
	 * them. pdeVideoFile carries the upload name from UploadFiletoServer to doUpdateFileUpload.
	 */
	private String rSourceID, pdeVideoFile,_strDescription, _strPlayVDO,_strAudio,_strSourceVDO,_strMessageServer,DefaultVDO,DefaultSourceVDO,DefaultAudio = "N"; 
	
	private ImageView ibtClose,ibtSave,ibtUpload;
	private SharedPreferences spfServerInfo;
	
	private VideoView vdoView;
	private Switch swtPlay,swtSound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Utils.setStrictMode();
        setContentView(R.layout.cds_setting);
        doInitial();
        onClose(); 
        onSave();
		onPlay();
		onSound();
        onUpload();
        doPlayVdo();
	}

	/**
	 * Fetches the settings row for rSourceID and copies it into the working fields. The defaults
	 * are set before the request, so an empty array leaves play "Y", audio "N", no description and
	 * the default video. If several rows come back, the last one's values remain. On a
	 * JSONException it calls Utils.doNetworkBroken, and the fields keep whatever they held at that
	 * point.
	 */
	private void doGetData() {
		DefaultVDO = "http://" + DefaultServerName + "/FoodCourtCC/Data/Default/VDO1.mp4";
	
		final String url = DefaultBaseUrl + "/Scripts/GetDataCasCDS.php";
		final List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		param.add(new BasicNameValuePair("sSourceID", rSourceID));	
		
		_strDescription = "";
		_strPlayVDO = "Y";
		_strAudio = "N";
		_strSourceVDO = DefaultVDO;

		try {
			final JSONArray data = new JSONArray(
					Utils.getJSONUrl(url, param));
			
			final ArrayList<HashMap<String, String>> arrCDS = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("acSourceVDO", c.getString("SourceVDO"));
				map.put("acDescription", c.getString("Description"));
				map.put("acPlayVDO", c.getString("PlayVDO"));
				map.put("acAudio", c.getString("Audio"));

				arrCDS.add(map);
				
				_strDescription =  arrCDS.get(i).get("acDescription");
				_strPlayVDO = arrCDS.get(i).get("acPlayVDO");
				_strAudio = arrCDS.get(i).get("acAudio");
			
				doGetVDO(arrCDS.get(i).get("acSourceVDO"));

			}

		} catch (final JSONException e) {
			Utils.doNetworkBroken(CashCdsSetting.this);
		}
}
	/**
	 * Turns a server file name into a playable URL, for example "a.mp4" into VideoLocation +
	 * "a.mp4". An empty name falls back to the default video under the app root, which replaces
	 * the bare folder URL that the first line built.
	 */
	private void doGetVDO(String strSourceVDO) {
		_strSourceVDO = VideoLocation + strSourceVDO;

		if (strSourceVDO.isEmpty()) { 
			_strSourceVDO = "http://" + DefaultServerName + "/"  + DefaultAppRoot + "/Data/Default/VDO1.mp4";
		}
	}
	
	private void onUpload() {
		ibtUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSelectVDO();
			}
		});
	}
	
	/**
	 * Only a successful pick with SELECT_VIDEO goes on; a cancelled picker is ignored. The picked
	 * Uri becomes a path, and the upload starts from there.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_VIDEO) {
            	System.out.println("SELECT_VIDEO");
            	Uri selectedVideoUri = data.getData();
                String selectedPath = getPath(selectedVideoUri);
                System.out.println("SELECT_VIDEO Path : " + selectedPath);
                uploadVideo(selectedPath);
            }
        }
    }
	 
	 	/**
	 	 * Turns a picked content Uri into a file path. A document id like "video:42" is cut after
	 	 * the last colon to "42", which is then matched against MediaStore _ID to read the DATA
	 	 * column, "" when no row matches. An id with no colon is used whole.
	 	 */
	 	public String getPath(Uri uri) {
	        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	        cursor.moveToFirst();
	        String document_id = cursor.getString(0);
	        document_id = document_id.substring(document_id.lastIndexOf(":")+1);
	        cursor.close();

	        cursor = getContentResolver().query(
	        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	        null, MediaStore.Video.Media._ID + " = ? ", new String[]{document_id}, null);
	        String path = "";
	        if (cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
	        cursor.close();

	        return path;
	    }

	    /**
	     * Runs the upload in an AsyncTask. The HTTP transfer happens in doInBackground, off the UI
	     * thread, while the dialog and the reply handling run on the UI thread before and after
	     * it.
	     */
	    @SuppressWarnings("unchecked")
		private void uploadVideo(final String selectedPath) {

	        class UploadVideo extends AsyncTask<Void, Void, String> {

	            ProgressDialog uploading;

	            @Override
	            protected void onPreExecute() {
	                super.onPreExecute();
	                // The last argument false makes the dialog non-cancelable, so the screen stays
	                // blocked until onPostExecute dismisses it.
	                uploading = ProgressDialog.show(CashCdsSetting.this, "Uploading File", "Please wait...", false, false);
	            }

	            @Override
	            protected void onPostExecute(String s) {
	                super.onPostExecute(s);
	                uploading.dismiss();
	                doServerMessage(s);
	                
	            }

	            @Override
	            protected String doInBackground(Void... params) {
	                // The upload script sits under the database's data folder, the same tree
	                // VideoLocation points into.
	                String strUrlServer="http://" + DefaultServerName + "/"  + DefaultAppRoot + "/Data/"+ DefaultDatabaseName + "/UploadVideo.php";
	                String msg = UploadFiletoServer(selectedPath,strUrlServer);

	                return msg;
	            }
	        }

	        UploadVideo uv = new UploadVideo();
	        uv.execute();
	    }


		/**
		 * Reads the upload reply. A failed upload returns "", which does not parse, so
		 * doNetworkBroken runs and the status stays "0", showing "Unknow Status!". Any StatusID
		 * other than "0" counts as success. Either way the settings are reloaded and the video is
		 * restarted, so the player shows what the server now holds.
		 */
		private void doServerMessage(String msg) {
		int intCountMaster = 0;
		JSONObject c;
		String strStatusID = "0";
		String strError = "Unknow Status!";
		
		try {
			c = new JSONObject(msg);
			strStatusID = c.getString("StatusID");
			strError = c.getString("Error");
		} catch (JSONException e) {
			Utils.doNetworkBroken(CashCdsSetting.this);			
		}
		
		if (strStatusID.equals("0")) {
			Toast.makeText(CashCdsSetting.this,strError, Toast.LENGTH_SHORT).show();
		} else {
			intCountMaster++;
			Toast.makeText(CashCdsSetting.this,"Upload file Successfully", Toast.LENGTH_SHORT).show();
			
			// This depends on pdeVideoFile, which UploadFiletoServer set during the same upload.
			doUpdateFileUpload();
		}
		
		doGetData();
		doPlayVdo();
	}
	

	/**
	 * On a playback error it reloads the current source, and returning true marks the error as
	 * handled.
	 */
	private void onPlayError() {
		vdoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				doPlayVdo();
				return true;
			}
		});	
	}

	/**
	 * Stores the upload name for this source so that the next doGetData returns it as SourceVDO.
	 * The server's reply is only printed.
	 */
	private void doUpdateFileUpload() {
		final String url = DefaultBaseUrl	+ "/Scripts/UpdateFileUploadCasCDS.php";	
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));	
		params.add(new BasicNameValuePair("sSourceID", rSourceID));
		params.add(new BasicNameValuePair("sFileUpload", pdeVideoFile));	

		final String resultServer = Utils.getHttpPost(url, params);
		System.out.println("Result=" + resultServer);
		
	}
	/**
	 * Local failures return JSON shaped like the server's reply, so doServerMessage handles both
	 * alike. A non-200 reply or any exception returns "".
	 */
	public String UploadFiletoServer(String strSDPath, String strUrlServer){

			// Chunks are at most 1 MB, so the buffer never exceeds that whatever the file size.
			int maxBufferSize = 1 * 1024 * 1024;
			String resMessage = "";
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			
			try {
				File file =new File(strSDPath);
				
				// The limit is 102,400,000 bytes. Larger files return a status "0" reply without
				// connecting.
				if (file.length() > 102400000) {
					resMessage = "{\"StatusID\":\"0\",\"Error\":\"The image size can not exceed 100 MB \"}";
					return resMessage;				
				} else {

				// The left operand is a String, so "+ 1" appends the character "1" rather than
				// adding.
				String pdeRecordID = rSourceID  + "-ad0" + 1;

				// Cleared first, so a missing file leaves no stale name from an earlier upload.
				pdeVideoFile = "";
				System.out.println("strApp=" + pdeVideoFile);

				if (!file.exists()) {
					resMessage = "{\"StatusID\":\"0\",\"Error\":\"Please check path on SD Card\"}";
					return resMessage;				
				}  else {
					pdeVideoFile = file.getName();
					// The extension keeps its dot: "/x/clip.mp4" gives ".mp4", so the upload name
					// becomes "S1-ad01.mp4". A path with no dot makes substring(-1) throw, and the
					// method returns "".
					String strExt = strSDPath.substring(strSDPath.lastIndexOf("."));
					pdeVideoFile = pdeRecordID + strExt;
					
					FileInputStream fileInputStream = new FileInputStream(new File(strSDPath) );
					
					URL url = new URL(strUrlServer);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Connection", "Keep-Alive");
					// The boundary declared here must match the "--*****" delimiter lines written
					// around the file part.
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					
					DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream() );
					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					
					// The server receives the file in the form field "filUpload" under the renamed
					// file name, not the picked file's own name.
					outputStream.writeBytes("Content-Disposition: form-data; name=\"filUpload\";filename=\"" + pdeVideoFile +"\"" + lineEnd);
					outputStream.writeBytes(lineEnd);

					int bytesAvailable = fileInputStream.available();
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];
					
					// read file and write it into form...
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					
					// Copies the file in chunks sized from available(), until a read returns no
					// bytes.
					while (bytesRead > 0) {
						outputStream.write(buffer, 0, bufferSize);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}

					// send multipart form data necesssary after file data...
					outputStream.writeBytes(lineEnd);
					// The closing delimiter carries trailing "--", which ends the multipart body.
					outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				
					int resCode = conn.getResponseCode();

					// The reply body is read only on HTTP 200, byte by byte. Other codes leave
					// resMessage as "".
					if (resCode==HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
				        int read = 0;
				        while ((read = is.read()) != -1) {
				            bos.write(read);
				        }
				        bos.close();

				        resMessage = bos.toString();
					}

					Log.d("resCode=",Integer.toString(resCode));
					Log.d("resMessage=",resMessage);

					fileInputStream.close();
					outputStream.flush();
					outputStream.close();
					
					return resMessage;
				}
			}

			} catch (Exception ex){
				return "";
				
			} 
	}
	
	/**
	 * Toggling starts or pauses the preview right away and sets the flag, but the server only gets
	 * the flag when Save is pressed.
	 */
	private void onPlay() {

		swtPlay.setOnClickListener(new Switch.OnClickListener() {
			public void onClick(View v) {
				if(swtPlay.isChecked()) {
					_strPlayVDO = "Y";
					vdoView.start();
				} else {
					_strPlayVDO = "N";
					vdoView.pause();
				}
			}
		});

	}

	/**
	 * Opens a chooser limited to video MIME types. The result comes back through onActivityResult
	 * with SELECT_VIDEO.
	 */
	private void doSelectVDO() {
		Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select a Video "), SELECT_VIDEO);
	}

	/**
	 * Changes only the flag sent by doSave; the preview's volume is not touched here.
	 */
	private void onSound() {

		swtSound.setOnClickListener(new Switch.OnClickListener() {
			public void onClick(View v) {
				if(swtSound.isChecked()) {
					_strAudio = "Y";
				} else {
					_strAudio = "N"; 
				}
			}
		});

	}

	/**
	 * Saves first and then leaves, so the flags are posted before the screen finishes.
	 */
	private void onSave() {
		ibtSave.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				doSave();
				onBackPressed();
			}
		});

	}
	
	/**
	 * Posts the play and audio flags for this source. The reply is only printed, so a failed save
	 * leaves no visible sign.
	 */
	private void doSave() {
		final String url = DefaultBaseUrl + "/Scripts/UpdateCasCDS.php";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));	
		params.add(new BasicNameValuePair("sSourceID", rSourceID));	
		params.add(new BasicNameValuePair("sPlayVDO", _strPlayVDO));
		params.add(new BasicNameValuePair("sAudio", _strAudio));
	
		final String resultServer = Utils.getHttpPost(url, params);
		System.out.println("resultServer=" + resultServer);
	}
	


	/**
	 * Leaves without saving, so any switch changes are dropped.
	 */
	private void onClose() {
		
		ibtClose.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}

		});

	}

	/**
	 * Points the VideoView at _strSourceVDO and starts it.
	 */
	private void doPlayVdo() {
		Uri.parse(_strSourceVDO);
			
		System.out.println("DefaultSourceVDO=" + _strSourceVDO);
		
		vdoView.setVideoURI(Uri.parse(_strSourceVDO));
		vdoView.requestFocus();
		vdoView.start();

		// Once prepared, the player is set to full volume on both channels and to loop.
		vdoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setVolume(1, 1);
				mp.setLooping(true);				
			} 
		});
	}
	
	private void doInitial() {
		spfServerInfo = getSharedPreferences("FoodCourtServerPref",	Context.MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		DefaultPosID = spfServerInfo.getString("prfPosID", "");
	
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
		
		VideoLocation =  "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/vdo/";
		
		ibtClose = (ImageView) findViewById(R.id.pcsImgClose);
		ibtSave = (ImageView) findViewById(R.id.pcsImgSave);
		ibtUpload = (ImageView) findViewById(R.id.pcsImgUpload);
		vdoView = (VideoView) findViewById(R.id.pcsVDO);
		swtPlay = (Switch) findViewById(R.id.pcsSwtPlay);
		swtSound = (Switch) findViewById(R.id.pcsSwtSound);
		TextView txtSourceID = (TextView) findViewById(R.id.pcsTxtSourceID);
		
		rSourceID=getIntent().getStringExtra("sSourceID");
		
		// Must run after the views are found and rSourceID is read, since it uses rSourceID and
		// its results set the switches below.
		doGetData();
		
		swtPlay.setChecked(false);
		swtSound.setChecked(false);
		
		// The switches reflect only an exact "Y" from the server; anything else shows as off.
		swtPlay.setChecked(_strPlayVDO.equals("Y"));
		swtSound.setChecked(_strAudio.equals("Y"));
		
		txtSourceID.setText(_strDescription + " : " + rSourceID);
		
		// Keeps the source that was first loaded, before any upload changes _strSourceVDO.
		DefaultSourceVDO = _strSourceVDO;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		vdoView.stopPlayback();
		finish();
	}

}
