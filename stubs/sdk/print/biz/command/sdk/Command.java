/*
 * Stand-in for the printer vendor SDK's Command class (print.biz.command.sdk), written from its
 * callers in the app's print screens: only the ESC/POS command they send.
 */
package print.biz.command.sdk;

public class Command {
	/** ESC @ : initialise the printer. */
	public static final byte[] ESC_Init = { 0x1B, 0x40 };
}
