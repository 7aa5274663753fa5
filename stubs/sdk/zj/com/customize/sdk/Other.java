/*
 * Stand-in for the printer vendor SDK's Other class (zj.com.customize.sdk), written from its callers
 * in the app's print screens: draws one line of text over a background image (the demo.jpg asset)
 * into a bitmap as wide as the paper.
 */
package zj.com.customize.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Other {

	/**
	 * A bitmap 384 dots wide (58 mm paper) or 576 (80 mm) and height dots high: background stretched
	 * over it (white when null), text in black at textSize, from the left edge, centred vertically.
	 */
	public static Bitmap createAppIconText(Bitmap background, String text, int textSize, boolean is58mm, int height) {
		int width = is58mm ? 384 : 576;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		if (background != null) {
			canvas.drawBitmap(background, null, new Rect(0, 0, width, height), null);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		canvas.drawText(text, 0, (height - fm.ascent - fm.descent) / 2, paint);
		return bitmap;
	}
}
