/*
 * An activity that finishes right away in onCreate without setting any content.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.os.Bundle;

public class dummy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

}
