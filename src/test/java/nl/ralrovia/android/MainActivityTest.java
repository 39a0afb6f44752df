/*
 * Robolectric tests of the launcher. Starting MainActivity must create the search, menu and info
 * pages and run the licence check, which ends in the not-licensed dialog. Quit must finish the
 * activity. A second test drives LicenseCallback directly: b(291) must give a dialog with Retry,
 * and Retry must start a fresh check that ends in a new dialog. c(3) must log an application error
 * without finishing the activity.
 */
package nl.ralrovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The builder's message is shown in the platform's standard message view.
	 */
	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The three pages are created and the refused licence shows the not-licensed dialog. */
	@Test
	public void startShowsThreePagesAndTheNotLicensedDialog() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int pager = R.id.pager;
		// The pages are tagged by the pager adapter with their positions 0, 1 and 2.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":0") instanceof SearchFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1") instanceof MenuFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":2") instanceof InfoFragment);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This application is not licensed.", message(dialog));
		// A dialog without retry has no positive button, so that button stays hidden.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// finish() runs in the click listener; idling makes sure it has been handled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** A retryable refusal offers Retry, which checks again; an application error is logged. */
	@Test
	public void retryAndErrorResults() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LicenseCallback callback = new LicenseCallback(activity);

		// After b(291) the dialog with the Retry button is expected.
		callback.b(291);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(retry).startsWith("The licence could not be checked"));
		// Retry calls checkAccess again, which posts a fresh dialog instead of reusing this one.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(again == retry);
		assertEquals("This application is not licensed.", message(again));

		callback.c(3);
		boolean logged = false;
		// Passes if any entry under the "Trash" tag has the exact message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Trash")) {
			logged |= item.msg.equals("Application error: 3");
		}
		assertTrue(logged);
		assertFalse(activity.isFinishing());
	}
}
