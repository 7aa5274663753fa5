/*
 * Runs the app's launch path under Robolectric. The splash activity is built and taken through its
 * lifecycle, and the main looper is advanced so that it hands on to the next screen. The test
 * checks that the started intent names Login, then opens Login from that intent and asserts its
 * device ID, version and owner text.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTest {

	@Test
	public void launcherOpensLoginWithDeviceVersionAndOwner() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Runs the main-looper tasks due within the next two seconds. A start that the splash
		// screen posts with a delay up to that long has then been issued before next() reads it.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = next(splash);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());

		Login login = open(next, Login.class);
		String device = ((TextView) login.findViewById(R.id.lgnTxtDeviceID)).getText().toString();
		String owner = ((TextView) login.findViewById(R.id.lgnTxtOwnerName)).getText().toString();
		// Printed for inspection only; none of the assertions below depends on it.
		System.out.println("Login shows: device " + device + ", "
				+ ((TextView) login.findViewById(R.id.lgnTxtVersion)).getText() + ", owner " + owner);
		assertFalse(device.isEmpty());
		// A substring match, so any version text containing "1.0" passes.
		assertTrue(((TextView) login.findViewById(R.id.lgnTxtVersion)).getText().toString().contains("1.0"));
		assertEquals("Food Court", owner);
	}
}
