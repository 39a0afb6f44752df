/*
 * Shows one page of an article in a zoomable, transparent WebView. onCreate reads the article name
 * and start page from the intent and then runs a SingleImageLoader on this activity. A Flurry
 * session runs from onStart to onStop.
 */
package nl.ralrovia.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;

public class ViewSingle extends Activity {

	String articleName;
	int startPage;
	boolean loaded = false;

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_single);

		webView = (WebView) findViewById(R.id.webView2);

		Bundle extras = getIntent().getExtras();
		articleName = extras.getString("article");
		// No "end" extra is read: WebAppInterface opens this activity only when start and end
		// pages are equal.
		startPage = extras.getInt("start");

		WebSettings webSettings = webView.getSettings();

		webView.setBackgroundColor(Color.TRANSPARENT);
		// The initial scale is a percentage, so 99 sets the page just under full size.
		webView.setInitialScale(99);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		// Wide viewport with overview mode makes the page open zoomed out to fit the screen width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		SingleImageLoader newLoader = new SingleImageLoader(ViewSingle.this,
				ViewSingle.this);

		// Runs on every onCreate, so recreating the activity starts a new load.
		newLoader.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setUserId(Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.ANDROID_ID));

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
