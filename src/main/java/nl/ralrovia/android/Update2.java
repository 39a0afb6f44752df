/*
 * Screen that checks for article updates. onCreate reads the "category" extra, looks up one status
 * text per category plus a done text and three buttons, and then starts IndexUpdateTask on this
 * activity. The task is in the same package, so it can reach the package-private lists, views and
 * buttons declared here. isOnline is a static helper that reports whether the active network is
 * connected or connecting.
 */
package nl.ralrovia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * "Check for updates": IndexUpdateTask fetches the eight category files and fills the lists, then
 * binds the three buttons. Lists come in pairs per category: the new or updated articles
 * (abdomenUpdates, breastUpdates, ...) and the stale copies they replace (abdomenStale, ...).
 */
public class Update2 extends Activity {

	/**
	 * Order matters: ListViewClassTest checks that menu image i opens the list for categories[i],
	 * so reordering this array changes which list each image opens.
	 */
	static String[] categories = { "abdomen", "breast", "cardio", "chest",
			"headneck", "msk", "neuro", "ped" };

	/**
	 * Set from the starting intent in onCreate.
	 */
	String category;

	SharedPreferences prefs;

	SharedPreferences.Editor prefsEditor;

	/**
	 * Each updates list is paired with the stale list of the same category; the names differ only
	 * by suffix, so keep the pairs in step when adding a category.
	 */
	List<String> abdomenUpdates = new ArrayList<String>();
	List<String> abdomenStale = new ArrayList<String>();
	List<String> breastUpdates = new ArrayList<String>();
	List<String> breastStale = new ArrayList<String>();
	List<String> cardioUpdates = new ArrayList<String>();
	List<String> cardioStale = new ArrayList<String>();
	List<String> chestUpdates = new ArrayList<String>();
	List<String> chestStale = new ArrayList<String>();
	List<String> headNeckUpdates = new ArrayList<String>();
	List<String> headNeckStale = new ArrayList<String>();
	List<String> mskUpdates = new ArrayList<String>();
	List<String> mskStale = new ArrayList<String>();
	List<String> neuroUpdates = new ArrayList<String>();
	List<String> neuroStale = new ArrayList<String>();
	List<String> pedUpdates = new ArrayList<String>();
	List<String> pedStale = new ArrayList<String>();

	/**
	 * One status text per category in the categories array, plus doneView; all are found in
	 * onCreate before the task starts.
	 */
	TextView abdomenView;
	TextView breastView;
	TextView cardioView;
	TextView chestView;
	TextView headNeckView;
	TextView mskView;
	TextView neuroView;
	TextView pedView;
	TextView doneView;

	Button updateButton;
	Button secondButton;
	Button thirdButton;

	/**
	 * A connecting network also counts as online, as in ListViewClass.
	 */
	static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, for example in airplane
		// mode, so the null check makes that case report false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		// Precondition: the starting intent must carry extras with "category"; getExtras() returns
		// null for an intent that has no extras at all.
		category = getIntent().getExtras().getString("category");

		abdomenView = (TextView) findViewById(R.id.tvabdomen);
		breastView = (TextView) findViewById(R.id.tvbreast);
		cardioView = (TextView) findViewById(R.id.tvcardio);
		chestView = (TextView) findViewById(R.id.tvchest);
		headNeckView = (TextView) findViewById(R.id.tvheadneck);
		mskView = (TextView) findViewById(R.id.tvmsk);
		neuroView = (TextView) findViewById(R.id.tvneuro);
		pedView = (TextView) findViewById(R.id.tvped);
		doneView = (TextView) findViewById(R.id.tvdone);
		updateButton = (Button) findViewById(R.id.updbutton1);
		secondButton = (Button) findViewById(R.id.updbutton2);
		thirdButton = (Button) findViewById(R.id.updbutton3);

		// Must come after every findViewById above, because the task fills and binds these views
		// and buttons.
		new IndexUpdateTask(this, this).execute();
	}
}
