package nl.ralrovia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.a.a.a.a.LicenseChecker;

/**
 * The launcher: three pages (search, category menu, info) in a ViewPager, and the licence check.
 */
public class MainActivity extends FragmentActivity {

	private LicenseChecker checker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		// the category menu is the middle page
		pager.setCurrentItem(1);

		checker = new LicenseChecker();
		checker.checkAccess(new LicenseCallback(this));
	}

	/**
	 * Called by LicenseCallback, possibly off the UI thread, when the licence is refused. With retry
	 * the dialog offers to check again; both dialogs offer to exit.
	 */
	public void postLicenseResult(final boolean retry) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.unlicensed_dialog_title)
				.setMessage(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
				.setCancelable(false)
				.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				if (retry) {
					builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							checker.checkAccess(new LicenseCallback(MainActivity.this));
						}
					});
				}
				builder.show();
			}
		});
	}
}
