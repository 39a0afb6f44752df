/*
 * Receives three callbacks from the licensing check and acts only while MainActivity is not
 * finishing. a logs, b passes MainActivity whether its code equals 291, and c logs a formatted
 * error string.
 */
package nl.ralrovia.android;

import android.util.Log;

class LicenseCallback implements com.a.a.a.a.k {
	final private MainActivity activity;
	LicenseCallback(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void a(int x) {
		if (!activity.isFinishing()) {
			Log.i("license","success");
		}
	}

	@Override
	public void b(int x) {
		if (!activity.isFinishing()) {
			activity.postLicenseResult(x == 291);
		}
	}

	@Override
	public void c(int x) {
		if (!activity.isFinishing()) {
			Log.i("Trash", String.format(activity.getString(R.string.application_error), x));
		}
	}
}
