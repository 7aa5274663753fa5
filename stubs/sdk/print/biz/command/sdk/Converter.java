/*
 * Stand-in for the printer vendor SDK's Converter class (print.biz.command.sdk), written from its
 * callers in the app's print screens: renders text to a white bitmap with android.graphics, to be
 * sent as a raster image (PrintPicture.POS_PrintBMP scales it to the paper width).
 */
package print.biz.command.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Converter {
	/** Width in dots of a two-column line: that of 58 mm paper; wider paper scales it up. */
	private static final int LINE_WIDTH = 384;

	/** One line of text, as wide as the text plus padding on every side. */
	public Bitmap textAsBitmap(String text, int textSize, int padding, int textColor, Typeface typeface) {
		Paint paint = newPaint(textSize, textColor, typeface);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)) + 2 * padding);
		int height = Math.max(textSize, fm.descent - fm.ascent) + 2 * padding;
		Bitmap bitmap = newBitmap(width, height);
		new Canvas(bitmap).drawText(text, padding, padding - fm.ascent, paint);
		return bitmap;
	}

	/** One line with textLeft at the left edge and textRight at the right edge, spacing dots below. */
	public Bitmap textColAsBitmap(String textLeft, String textRight, int textSize, float spacing, int textColor, Typeface typeface) {
		Paint paint = newPaint(textSize, textColor, typeface);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int height = Math.max(textSize, fm.descent - fm.ascent) + Math.round(spacing);
		Bitmap bitmap = newBitmap(LINE_WIDTH, height);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(textLeft, 0, -fm.ascent, paint);
		canvas.drawText(textRight, LINE_WIDTH - paint.measureText(textRight), -fm.ascent, paint);
		return bitmap;
	}

	private static Paint newPaint(int textSize, int textColor, Typeface typeface) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		return paint;
	}

	private static Bitmap newBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		return bitmap;
	}
}
