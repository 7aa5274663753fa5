/*
 * Stand-in for the driver of the H5501 terminal's built-in 58 mm thermal printer (a device), written
 * from the app's *_H5501 print screens. Nothing reaches paper: every command sent while the printer
 * is open is kept in order (BuiltInPrinter.written()) and every printed text line as text
 * (BuiltInPrinter.text()), for tests.
 */
package zkc5501.sdk.print.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import print.biz.command.sdk.PrintPicture;
import zkc5501.sdk.print.language.LanguageModel;

public class BuiltInPrinter {
	/** Characters on one line: 384 dots of 58 mm paper in the 12-dot font. */
	public static final int LINE_CHARS = 32;
	public static final int PAPER_DOTS = 384;

	private static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private static final StringBuilder printed = new StringBuilder();

	private Charset charset = Charset.forName("UTF-8");
	private boolean open;

	/** Powers the printer up and initialises it (ESC @); true when it is ready. */
	public boolean open() {
		open = true;
		send(new byte[] { 0x1B, 0x40 });
		return true;
	}

	/** Selects code page language.code (ESC t n); text is then encoded in the charset named by language.description. */
	public void setLanguage(LanguageModel language) {
		if (Charset.isSupported(language.description)) charset = Charset.forName(language.description);
		send(new byte[] { 0x1B, 0x74, (byte) language.code });
	}

	/** Prints text and ends the line. */
	public void printText(String text) {
		if (!open) return;
		send(text.getBytes(charset));
		send(new byte[] { 0x0A });
		synchronized (sent) {
			printed.append(text).append('\n');
		}
	}

	/** Prints left at the start of the line and right at its end. */
	public void printColumns(String left, String right) {
		StringBuilder line = new StringBuilder(left);
		do {
			line.append(' ');
		} while (line.length() + right.length() < LINE_CHARS);
		printText(line.append(right).toString());
	}

	/** Prints a bitmap across the paper as a raster image. */
	public void printImage(Bitmap bitmap) {
		send(PrintPicture.POS_PrintBMP(bitmap, PAPER_DOTS, 0));
	}

	/** Feeds the paper by lines (ESC d n). */
	public void feedPaper(int lines) {
		send(new byte[] { 0x1B, 0x64, (byte) lines });
	}

	/** Powers the printer down; nothing more is printed until open(). */
	public void close() {
		open = false;
	}

	private void send(byte[] data) {
		if (!open) return;
		synchronized (sent) {
			sent.write(data, 0, data.length);
		}
	}

	/** Every byte the printer has received, in order. */
	public static byte[] written() {
		synchronized (sent) {
			return sent.toByteArray();
		}
	}

	/** Every text line printed, each ended by '\n'. */
	public static String text() {
		synchronized (sent) {
			return printed.toString();
		}
	}

	public static void clear() {
		synchronized (sent) {
			sent.reset();
			printed.setLength(0);
		}
	}
}
