/*
 * Stand-in for the printer vendor SDK's SaveImage class (print.biz.command.sdk), written from its
 * callers in the app's print screens: keeps a copy of a printed line image as a PNG file.
 */
package print.biz.command.sdk;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImage {

	/** Writes bitmap to Pictures/<name>.png on external storage, replacing the last one of that name. */
	public void storeImage(Bitmap bitmap, String name) {
		if (bitmap == null) return;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		try {
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w("SaveImage", "Image not stored: " + e.getMessage());
		}
	}
}
