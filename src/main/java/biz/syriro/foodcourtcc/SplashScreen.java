/*
 * Shows the splash layout, then after SPLASH_TIME_OUT milliseconds (1.5 s) starts Login and closes
 * itself.
 */
package biz.syriro.foodcourtcc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

// Launcher: shows the logo briefly, then opens Login.
public class SplashScreen extends AppCompatActivity {
	private static final int SPLASH_TIME_OUT = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		// The Handler is made on the main thread, so the delayed Runnable runs there. finish()
		// removes the splash from the back stack, so Back from Login does not return to it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent i = new Intent(SplashScreen.this, Login.class);
				startActivity(i);
				finish();
			}
		}, SPLASH_TIME_OUT);
	}
}
