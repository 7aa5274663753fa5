/*
 * Base class for the screen tests, run under Robolectric. It starts StubServer once per class and
 * sends plain HTTP through it as a proxy, and sets the device's android id before each test. Its
 * helpers write the preferences the screens read, build activities through their full start-up,
 * and collect the screens they start. A test calls signIn (or signInAdmin), and serverDown if
 * needed, before open, since a screen reads the preferences while it starts.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import foodcourt.stub.StubServer;

/** Base of the tests: the stand-in servers, the preferences Login writes, and the way the app opens screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The shop stand-in (another port with -Dstub.port=N; the licence stand-in stays at the app's default_base_security). */
	static final String SERVER = "localhost:" + Integer.getInteger("stub.port", 18080);

	@BeforeClass
	public static void startServer() {
		StubServer.start();
		// outside services (About's public-address lookup) are reached through the stand-in
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy port is the text after the colon, e.g. "localhost:18080" gives "18080", so the
		// proxy is the same server as the shop.
		System.setProperty("http.proxyPort", SERVER.substring(SERVER.indexOf(':') + 1));
	}

	@Before
	public void device() {
		// native graphics sets itself up on its first decode; done here on the main thread, not first on an image-loading
		// worker, where that set-up can abort the test JVM
		BitmapFactory.decodeFile("src/main/res/drawable/fc_avatar.png");
		// Set again for every test, so screens that read ANDROID_ID see the same value each time.
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The server preferences Login writes on the first start, and the user ones it writes after a log-in. */
	static void signIn(String user, String type, String group) {
		// commit() writes synchronously, so the values are in place before the next screen is
		// built. The user level is "1" only for type "A".
		context().getSharedPreferences("FoodCourtServerPref", 0).edit().putString("prfServerType", "C")
				.putString("prfServerName", SERVER).putString("prfDatabaseName", "FCC01")
				.putString("prfGroupName", "0001").putString("prfDeviceID", "DEVICE01").commit();
		context().getSharedPreferences("FoodCourtUserInfo", 0).edit().putString("prfUserName", user)
				.putString("prfPassword", "").putString("prfRemember", "0").putString("prfUserType", type)
				.putString("prfUserLevel", "A".equals(type) ? "1" : "0").putString("prfUserGroup", group).commit();
	}

	/** A dead shop server: every request fails, as when the server is unreachable. */
	static void serverDown() {
		// Only the server name changes; the rest of what signIn wrote stays in place.
		context().getSharedPreferences("FoodCourtServerPref", 0).edit().putString("prfServerName", "localhost:1").commit();
	}

	/** The shop server gone after the screen opened: its next requests fail. */
	static void serverGone(Activity screen) {
		// Sets the private DefaultBaseUrl field by name on a screen that is already open. The
		// field must exist on that screen's class or the call fails.
		ReflectionHelpers.setField(screen, "DefaultBaseUrl", "http://localhost:1/FoodCourtCC/V1");
	}

	static void signInAdmin() {
		signIn("admin", "A", "A000");
	}

	static <T extends Activity> T open(Class<T> screen) {
		// setup() runs create, start, post-create, resume and visible, so the work done in
		// onCreate has run when the activity is returned.
		return Robolectric.buildActivity(screen).setup().get();
	}

	static <T extends Activity> T open(Intent intent, Class<T> screen) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen the activity started, waiting for the ones started from a worker thread. */
	static Intent next(Activity from) {
		// Makes up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all;
		// null means nothing was started in that time. Each found intent is taken off the queue,
		// so two calls see two successive screens.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null) return next;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** The sound players the app creates from now on. */
	static List<MediaPlayer> players() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player created after this call is added to the returned list, which starts empty.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		return players;
	}

	/** Once their sounds have played, the players are released. */
	static void released(List<MediaPlayer> players, int count) {
		// Advances the main looper's clock by two seconds and runs the work posted in that time,
		// then checks that exactly count players were made and all of them reached END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(count, players.size());
		for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/** Taps a menu screen's grid row, as a user would, and returns the screen it opens. */
	static Intent tapRow(Activity menu, int gridId, int position) {
		GridView grid = (GridView) menu.findViewById(gridId);
		// The view is null and the id equals the position, so the grid's listener must work from
		// position or id alone.
		grid.performItemClick(null, position, position);
		return next(menu);
	}
}
