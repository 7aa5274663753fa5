/*
 * Checks Login's user and password checks and the licence step that follows them, and the server
 * preference screen that saves its settings and refuses a registration pass code. Each test starts
 * from an empty sign-in and then types into the screens' fields. Results are read from toasts,
 * alert dialogs, shared preferences and the next started activity.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	/**
	 * Returns the text of the latest toast. If a click shows no toast, that text is the one from
	 * an earlier click, so compare it only where the click is expected to fail.
	 */
	private static String logIn(Login login, String user, String password) {
		((EditText) login.findViewById(R.id.lgnEdtUserID)).setText(user);
		((EditText) login.findViewById(R.id.lgnEdtPassword)).setText(password);
		login.findViewById(R.id.lgnIbtNext).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void userAndPasswordAreCheckedThenTheLicenceRefuses() {
		signIn("", "U", "");
		Login login = open(Login.class);
		assertEquals(login.getString(R.string.error_user_not_found), logIn(login, "nobody", "1234"));
		assertEquals(login.getString(R.string.error_incorect_password), logIn(login, "admin", "4321"));
		// An empty password gets the same message as a wrong one, not a separate missing-field
		// message.
		assertEquals(login.getString(R.string.error_incorect_password), logIn(login, "admin", ""));

		// The right admin pair passes both checks, so the failure moves on to the licence: a
		// refusal dialog shows and no next screen is started.
		logIn(login, "admin", "1234");
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.no_register_database), shadowOf(refusal).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void serverSettingsAreSavedAndRegisteringIsRefused() {
		signIn("", "U", "");
		ServerPreference pref = open(ServerPreference.class);
		((EditText) pref.findViewById(R.id.spfEdtDatabaseName)).setText("FCC02");
		((EditText) pref.findViewById(R.id.spfEdtGroupName)).setText("0002");
		pref.findViewById(R.id.spfIbtSave).performClick();
		// The two fields land in the FoodCourtServerPref file under prfDatabaseName and
		// prfGroupName. Mode 0 is Context.MODE_PRIVATE.
		assertEquals("FCC02", context().getSharedPreferences("FoodCourtServerPref", 0).getString("prfDatabaseName", ""));
		assertEquals("0002", context().getSharedPreferences("FoodCourtServerPref", 0).getString("prfGroupName", ""));
		Intent back = shadowOf(pref).getNextStartedActivity();
		assertEquals(Login.class.getName(), back.getComponent().getClassName());

		pref = open(ServerPreference.class);
		pref.findViewById(R.id.spfIbtRegisterCal).performClick();
		// The register dialog is a plain Dialog found through ShadowDialog, while the refusal it
		// raises is an AlertDialog.
		android.app.Dialog register = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) register.findViewById(R.id.rgnEdtPassCode)).setText("secret");
		((ImageButton) register.findViewById(R.id.rgnIbtRegister)).performClick();
		assertEquals(pref.getString(R.string.invalid_server_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused pass code starts no screen.
		assertNull(shadowOf(pref).getNextStartedActivity());
	}
}
