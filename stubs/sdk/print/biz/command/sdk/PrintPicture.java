/*
 * Stand-in for the printer vendor SDK's PrintPicture class (print.biz.command.sdk), written from its
 * callers in the app's print screens: turns a bitmap into an ESC/POS raster image command.
 */
package print.biz.command.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PrintPicture {

	/**
	 * Scales bmp to nWidth dots (rounded up to a whole byte, height kept in proportion), turns each
	 * pixel black or white (dark opaque pixels print) and returns GS v 0 m xL xH yL yH d1...dk.
	 * nMode is the raster mode m: 0 normal, 1 double width, 2 double height, 3 both.
	 */
	public static byte[] POS_PrintBMP(Bitmap bmp, int nWidth, int nMode) {
		int width = (nWidth + 7) / 8 * 8;
		int height = Math.max(1, Math.round((float) bmp.getHeight() * width / bmp.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);

		int rowBytes = width / 8;
		byte[] data = new byte[8 + rowBytes * height];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = (byte) (nMode & 0x03);
		data[4] = (byte) (rowBytes & 0xFF);
		data[5] = (byte) ((rowBytes >> 8) & 0xFF);
		data[6] = (byte) (height & 0xFF);
		data[7] = (byte) ((height >> 8) & 0xFF);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (isDark(pixels[y * width + x])) {
					data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}

	private static boolean isDark(int color) {
		int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		return Color.alpha(color) >= 128 && luminance < 128;
	}
}
