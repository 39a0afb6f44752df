/*
 * Shows the tutorial screen; onCreate only inflates the tutorial layout, nothing more.
 */
package nl.ralrovia.android;

import android.app.Activity;
import android.os.Bundle;

public class Tutorial extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
	}
}
