/*
 * Drives the ChangePassword screen through its save button and then proves the change through
 * Login, so one test covers both a rejected old password and a new password that is stored and
 * later accepted.
 */
package biz.syriro.foodcourtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends AppTest {

	/**
	 * The new and confirm fields always get the same value, so a mismatch between them is never
	 * the cause of a failure here; only the old password varies.
	 */
	private static void change(ChangePassword screen, String old, String password) {
		((EditText) screen.findViewById(R.id.chpEdtOldPassword)).setText(old);
		((EditText) screen.findViewById(R.id.chpEdtNewPassword)).setText(password);
		((EditText) screen.findViewById(R.id.chpEdtConfirmPassword)).setText(password);
		screen.findViewById(R.id.chpBtnSave).performClick();
	}

	@Test
	public void theNewPasswordIsWhatLoginThenAccepts() {
		signIn("cashier", "U", "U001");
		ChangePassword screen = open(ChangePassword.class);
		change(screen, "wrong", "2222");
		assertEquals(screen.getString(R.string.error_incorect_password), ShadowToast.getTextOfLatestToast());
		change(screen, "1111", "2222");
		assertTrue(screen.isFinishing());

		// Signing in with an empty user makes Login check the typed credentials itself; reaching
		// the licence refusal dialog instead of a password error toast shows that 2222 was
		// accepted.
		signIn("", "U", "");
		Login login = open(Login.class);
		((EditText) login.findViewById(R.id.lgnEdtUserID)).setText("cashier");
		((EditText) login.findViewById(R.id.lgnEdtPassword)).setText("2222");
		login.findViewById(R.id.lgnIbtNext).performClick();
		assertEquals(login.getString(R.string.no_register_database),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
