/*
 * Helpers shared by the screens: form POSTs that return the reply as one string, image loading and
 * corner rounding, a device id built from the android id and a MAC address, a network-error toast,
 * and yyyy-MM-dd date arithmetic. The POST helpers block the calling thread, so a screen that
 * calls them on the UI thread must call setStrictMode first.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {

	// The screens call the server on the UI thread.
	public static void setStrictMode() {
		// permitAll lifts every thread check, including the one that throws on network use from
		// the main thread. The policy applies to the calling thread only and must be set before
		// that thread's first request.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	/**
	 * Posts the form and returns the body with line breaks removed, or "" on a non-200 status or
	 * an I/O error (callers then fail to parse it and report the network).
	 */
	public static String getHttpPost(String url, List<NameValuePair> params) {
		return doPost(url, params);
	}

	// Same as getHttpPost; used for replies that are JSON arrays.
	public static String getJSONUrl(String url, List<NameValuePair> params) {
		return doPost(url, params);
	}

	/**
	 * Both public POST helpers end here. The form is sent URL-encoded in UTF-8 and the reply is
	 * read as UTF-8. readLine drops line terminators and the lines are joined with nothing between
	 * them, so a body "[1,\n2]" comes back as "[1,2]". The caught failures are logged or printed
	 * and end in the return below rather than propagating.
	 */
	private static String doPost(String url, List<NameValuePair> params) {
		StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = client.execute(post);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
			} else {
				Log.e("Log", "Failed to download result..");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException | IllegalStateException e) {
			// malformed url, or one without a host ("")
			e.printStackTrace();
		}
		return str.toString();
	}

	// Returns null when the image can not be read.
	public static Bitmap loadBitmap(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			// decodeStream gives null for data it can not decode. The finally block below closes
			// the stream after either return.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e("Log", "Could not load Bitmap from: " + url);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns a new ARGB_8888 picture of the same size with its corners rounded to a radius of
	 * pixels, e.g. 10 for a 10-pixel curve; the source bitmap is not drawn on.
	 */
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		// The canvas was cleared to transparent and an opaque rounded rectangle drawn as a mask.
		// SRC_IN keeps source pixels only where that mask is, so the corners outside the curve
		// stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return result;
	}

	// Hardware address of the interface as "AA:BB:..", "" when there is none.
	public static String getMACAddress(String interfaceName) {
		try {
			NetworkInterface intf = NetworkInterface.getByName(interfaceName);
			if (intf == null) {
				return "";
			}
			byte[] mac = intf.getHardwareAddress();
			if (mac == null) {
				return "";
			}
			StringBuilder buf = new StringBuilder();
			for (int idx = 0; idx < mac.length; idx++) {
				if (idx > 0) {
					buf.append(':');
				}
				// %02X prints a byte's unsigned value in two hex digits, e.g. -1 as FF and 10 as
				// 0A.
				buf.append(String.format("%02X", mac[idx]));
			}
			return buf.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	// A stable id of this device: the first 16 hex digits of the MD5 of android id + MAC.
	public static String GetDeviceID(String androidId, String macAddress) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((androidId + macAddress).getBytes("UTF-8"));
			StringBuilder buf = new StringBuilder();
			// MD5 gives 16 bytes; only the first 8 are used, at two hex digits each, which makes
			// 16 characters.
			for (int idx = 0; idx < 8; idx++) {
				buf.append(String.format("%02X", digest[idx]));
			}
			return buf.toString();
		} catch (Exception ex) {
			// On any failure the android id is returned unhashed.
			return androidId;
		}
	}

	public static void doNetworkBroken(Activity activity) {
		Toast.makeText(activity, activity.getText(R.string.error_can_not_connect_to_network).toString(),
				Toast.LENGTH_SHORT).show();
	}

	public static String getCurrentDate() {
		// Locale.US keeps the digits ASCII whatever the device locale, so getExpireDay can parse
		// the string back with the same pattern.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	// Days from today to the expire date (yyyy-MM-dd): 0 on that day, below 0 once expired.
	public static long getExpireDay(String expireDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			Date expire = sdf.parse(expireDate);
			// Today is formatted and parsed back, so both dates sit at local midnight and differ
			// by whole days.
			Date today = sdf.parse(getCurrentDate());
			// Rounding absorbs a daylight-saving day. An expire date three days ahead gives three
			// days of milliseconds and so 3. A 23-hour gap (0.958 days) still rounds to 1.
			return Math.round((expire.getTime() - today.getTime()) / 86400000.0);
		} catch (ParseException e) {
			e.printStackTrace();
			// A date that can not be parsed gives 0, the same as expiring today.
			return 0;
		}
	}

	// Today plus the given days as yyyy-MM-dd.
	public static String addDayFromCurrentDate(int days) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add carries over month and year ends, and negative days go back, e.g. -1 gives
		// yesterday.
		cal.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
	}
}
