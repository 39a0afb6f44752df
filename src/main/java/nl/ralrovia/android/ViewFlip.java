/*
 * Shows an article's page range in a flipping view: onCreate reads the article name and the start
 * and end pages from the launching intent, then starts a FlipBitmapLoader on this activity if
 * external storage is mounted, or shows the SD card alert otherwise. WebAppInterface opens this
 * activity only when the start and end pages differ. The sixty-four page ImageView slots are
 * filled by bindPageImages from the viewflipper layout. A Flurry session is opened in onStart and
 * closed in onStop, so each visible period of the activity is one session.
 */
package nl.ralrovia.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class ViewFlip extends Activity {
	ViewFlipper flipper;
	SeekBar seekBar;
	ProgressDialog progressDialog;
	/**
	 * Set in onCreate from the intent extras "article", "start" and "end"; nothing else in this
	 * class writes them.
	 */
	String articleName;
	int startPage;
	int endPage;
	List pageList;

	
	/**
	 * None of these sixty-four fields is ever assigned in this class, so each stays null.
	 */
	private ImageView pageImage1;
	private ImageView pageImage2;
	private ImageView pageImage3;
	private ImageView pageImage4;
	private ImageView pageImage5;
	private ImageView pageImage6;
	private ImageView pageImage7;
	private ImageView pageImage8;
	private ImageView pageImage9;
	private ImageView pageImage10;
	private ImageView pageImage11;
	private ImageView pageImage12;
	private ImageView pageImage13;
	private ImageView pageImage14;
	private ImageView pageImage15;
	private ImageView pageImage16;
	private ImageView pageImage17;
	private ImageView pageImage18;
	private ImageView pageImage19;
	private ImageView pageImage20;
	private ImageView pageImage21;
	private ImageView pageImage22;
	private ImageView pageImage23;
	private ImageView pageImage24;
	private ImageView pageImage25;

	private ImageView pageImage26;
	private ImageView pageImage27;
	private ImageView pageImage28;
	private ImageView pageImage29;
	private ImageView pageImage30;
	private ImageView pageImage31;
	private ImageView pageImage32;
	private ImageView pageImage33;
	private ImageView pageImage34;
	private ImageView pageImage35;
	private ImageView pageImage36;
	private ImageView pageImage37;
	private ImageView pageImage38;
	private ImageView pageImage39;
	private ImageView pageImage40;
	private ImageView pageImage41;
	private ImageView pageImage42;
	private ImageView pageImage43;
	private ImageView pageImage44;
	private ImageView pageImage45;
	private ImageView pageImage46;
	private ImageView pageImage47;
	private ImageView pageImage48;
	private ImageView pageImage49;
	private ImageView pageImage50;
	private ImageView pageImage51;
	private ImageView pageImage52;
	private ImageView pageImage53;
	private ImageView pageImage54;
	private ImageView pageImage55;
	private ImageView pageImage56;
	private ImageView pageImage57;
	private ImageView pageImage58;
	private ImageView pageImage59;
	private ImageView pageImage60;
	private ImageView pageImage61;
	private ImageView pageImage62;
	private ImageView pageImage63;
	private ImageView pageImage64;
	ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();

	/**
	 * Built during instance initialization from the pageImage fields, which are all still null, so
	 * all 64 slots start as null. The array holds its own references, so bindPageImages writing a
	 * slot does not change the matching pageImage field.
	 */
	ImageView[] pageImages = { pageImage1, pageImage2, pageImage3, pageImage4,
			pageImage5, pageImage6, pageImage7, pageImage8, pageImage9,
			pageImage10, pageImage11, pageImage12, pageImage13, pageImage14,
			pageImage15, pageImage16, pageImage17, pageImage18, pageImage19,
			pageImage20, pageImage21, pageImage22, pageImage23, pageImage24,
			pageImage25, pageImage26, pageImage27, pageImage28, pageImage29,
			pageImage30, pageImage31, pageImage32, pageImage33, pageImage34,
			pageImage35, pageImage36, pageImage37, pageImage38, pageImage39,
			pageImage40, pageImage41, pageImage42, pageImage43, pageImage44,
			pageImage45, pageImage46, pageImage47, pageImage48, pageImage49,
			pageImage50, pageImage51, pageImage52, pageImage53, pageImage54,
			pageImage55, pageImage56, pageImage57, pageImage58, pageImage59,
			pageImage60, pageImage61, pageImage62, pageImage63, pageImage64 };

	/**
	 * Fills slot k with the view whose id is i(k+1) for k from 0 to 63, e.g. pageImages[0] gets
	 * R.id.i1 and pageImages[63] gets R.id.i64. The lookups run against the content view current
	 * at call time, so this binds the viewflipper layout's views only once onCreate has set that
	 * layout. Each result is cast to ImageView, so an id bound to another view type throws
	 * ClassCastException.
	 */
	public void bindPageImages() {
		pageImages[0] = (ImageView) findViewById(R.id.i1);
		pageImages[1] = (ImageView) findViewById(R.id.i2);
		pageImages[2] = (ImageView) findViewById(R.id.i3);
		pageImages[3] = (ImageView) findViewById(R.id.i4);
		pageImages[4] = (ImageView) findViewById(R.id.i5);
		pageImages[5] = (ImageView) findViewById(R.id.i6);
		pageImages[6] = (ImageView) findViewById(R.id.i7);
		pageImages[7] = (ImageView) findViewById(R.id.i8);
		pageImages[8] = (ImageView) findViewById(R.id.i9);
		pageImages[9] = (ImageView) findViewById(R.id.i10);
		pageImages[10] = (ImageView) findViewById(R.id.i11);
		pageImages[11] = (ImageView) findViewById(R.id.i12);
		pageImages[12] = (ImageView) findViewById(R.id.i13);
		pageImages[13] = (ImageView) findViewById(R.id.i14);
		pageImages[14] = (ImageView) findViewById(R.id.i15);
		pageImages[15] = (ImageView) findViewById(R.id.i16);
		pageImages[16] = (ImageView) findViewById(R.id.i17);
		pageImages[17] = (ImageView) findViewById(R.id.i18);
		pageImages[18] = (ImageView) findViewById(R.id.i19);
		pageImages[19] = (ImageView) findViewById(R.id.i20);
		pageImages[20] = (ImageView) findViewById(R.id.i21);
		pageImages[21] = (ImageView) findViewById(R.id.i22);
		pageImages[22] = (ImageView) findViewById(R.id.i23);
		pageImages[23] = (ImageView) findViewById(R.id.i24);
		pageImages[24] = (ImageView) findViewById(R.id.i25);
		pageImages[25] = (ImageView) findViewById(R.id.i26);
		pageImages[26] = (ImageView) findViewById(R.id.i27);
		pageImages[27] = (ImageView) findViewById(R.id.i28);
		pageImages[28] = (ImageView) findViewById(R.id.i29);
		pageImages[29] = (ImageView) findViewById(R.id.i30);
		pageImages[30] = (ImageView) findViewById(R.id.i31);
		pageImages[31] = (ImageView) findViewById(R.id.i32);
		pageImages[32] = (ImageView) findViewById(R.id.i33);
		pageImages[33] = (ImageView) findViewById(R.id.i34);
		pageImages[34] = (ImageView) findViewById(R.id.i35);
		pageImages[35] = (ImageView) findViewById(R.id.i36);
		pageImages[36] = (ImageView) findViewById(R.id.i37);
		pageImages[37] = (ImageView) findViewById(R.id.i38);
		pageImages[38] = (ImageView) findViewById(R.id.i39);
		pageImages[39] = (ImageView) findViewById(R.id.i40);
		pageImages[40] = (ImageView) findViewById(R.id.i41);
		pageImages[41] = (ImageView) findViewById(R.id.i42);
		pageImages[42] = (ImageView) findViewById(R.id.i43);
		pageImages[43] = (ImageView) findViewById(R.id.i44);
		pageImages[44] = (ImageView) findViewById(R.id.i45);
		pageImages[45] = (ImageView) findViewById(R.id.i46);
		pageImages[46] = (ImageView) findViewById(R.id.i47);
		pageImages[47] = (ImageView) findViewById(R.id.i48);
		pageImages[48] = (ImageView) findViewById(R.id.i49);
		pageImages[49] = (ImageView) findViewById(R.id.i50);
		pageImages[50] = (ImageView) findViewById(R.id.i51);
		pageImages[51] = (ImageView) findViewById(R.id.i52);
		pageImages[52] = (ImageView) findViewById(R.id.i53);
		pageImages[53] = (ImageView) findViewById(R.id.i54);
		pageImages[54] = (ImageView) findViewById(R.id.i55);
		pageImages[55] = (ImageView) findViewById(R.id.i56);
		pageImages[56] = (ImageView) findViewById(R.id.i57);
		pageImages[57] = (ImageView) findViewById(R.id.i58);
		pageImages[58] = (ImageView) findViewById(R.id.i59);
		pageImages[59] = (ImageView) findViewById(R.id.i60);
		pageImages[60] = (ImageView) findViewById(R.id.i61);
		pageImages[61] = (ImageView) findViewById(R.id.i62);
		pageImages[62] = (ImageView) findViewById(R.id.i63);
		pageImages[63] = (ImageView) findViewById(R.id.i64);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call, or the seek bar lookup below has
		// nothing to search.
		setContentView(R.layout.viewflipper);

		seekBar = (SeekBar) findViewById(R.id.seekBar1);

		// Use the Bundle class to obtain additional data from the starting
		// intent
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, which would make this line
		// throw. A missing "start" or "end" key reads as 0 through getInt, and a missing "article"
		// reads as null.
		articleName = extras.getString("article");
		startPage = extras.getInt("start");
		endPage = extras.getInt("end");

		// The loader gets this activity as both constructor arguments. It is built before the
		// storage check but executed only in the mounted branch.
		FlipBitmapLoader newLoader = new FlipBitmapLoader(ViewFlip.this,
				ViewFlip.this);

		// verify SD card storage
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// execute loading in separate thread
			newLoader.execute();

			// show alert for missing SD card
		} else if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_UNMOUNTED) || Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED)) {
			// MEDIA_UNMOUNTED and MEDIA_REMOVED show the alert. Any other state that is not
			// MEDIA_MOUNTED neither loads nor alerts.
			SdCardAlert.show(ViewFlip.this);
			// The Flurry event is logged only when the alert is shown, not in other unmounted
			// states.
			FlurryAgent.logEvent("ViewFlip Missing sdCard");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Logging settings are applied before the session starts, every time the activity becomes
		// visible.
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		// The user id is the device's ANDROID_ID, set before onStartSession so the new session
		// carries it.
		FlurryAgent.setUserId(Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.ANDROID_ID));

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the session opened in onStart; without this pairing, sessions would stay open after
		// the activity stops.
		FlurryAgent.onEndSession(this);
	}
}
