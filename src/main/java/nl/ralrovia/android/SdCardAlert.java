package nl.ralrovia.android;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The alert shown when the external storage that holds the articles is missing.
 */
public class SdCardAlert {

	public static void show(Activity activity) {
		new AlertDialog.Builder(activity)
		.setTitle("No storage")
		.setMessage("The external storage that holds the articles is missing. Insert or mount it and try again.")
		.setPositiveButton("OK", null)
		.show();
	}
}
