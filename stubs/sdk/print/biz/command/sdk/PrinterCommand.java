/*
 * Stand-in for the printer vendor SDK's PrinterCommand class (print.biz.command.sdk), written from
 * its callers in the app's print screens: the two ESC/POS commands they build.
 */
package print.biz.command.sdk;

public class PrinterCommand {
	/** ESC @ : initialise the printer. */
	public static byte[] POS_Set_PrtInit() {
		return new byte[] { 0x1B, 0x40 };
	}

	/** ESC 3 n : line spacing of n dots (0-255). */
	public static byte[] POS_Set_LineSpace(int nSpace) {
		return new byte[] { 0x1B, 0x33, (byte) (nSpace & 0xFF) };
	}
}
