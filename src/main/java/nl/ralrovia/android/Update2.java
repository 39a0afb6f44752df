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
 * binds the three buttons. Lists come in pairs per category, in the order of categories: the new or
 * updated articles (listOne, listThree, ...) and the stale copies they replace (listTwo, listFour, ...).
 */
public class Update2 extends Activity {

	static String[] categories = { "abdomen", "breast", "cardio", "chest",
			"headneck", "msk", "neuro", "ped" };

	String category;

	SharedPreferences prefs;

	SharedPreferences.Editor prefsEditor;

	List<String> listOne = new ArrayList<String>();
	List<String> listTwo = new ArrayList<String>();
	List<String> listThree = new ArrayList<String>();
	List<String> listFour = new ArrayList<String>();
	List<String> listFive = new ArrayList<String>();
	List<String> listSix = new ArrayList<String>();
	List<String> listSeven = new ArrayList<String>();
	List<String> listEight = new ArrayList<String>();
	List<String> listNine = new ArrayList<String>();
	List<String> listTen = new ArrayList<String>();
	List<String> listEleven = new ArrayList<String>();
	List<String> listTwelve = new ArrayList<String>();
	List<String> listThirteen = new ArrayList<String>();
	List<String> listFourteen = new ArrayList<String>();
	List<String> listFifteen = new ArrayList<String>();
	List<String> listSixteen = new ArrayList<String>();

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
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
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

		new IndexUpdateTask(this, this).execute();
	}
}
