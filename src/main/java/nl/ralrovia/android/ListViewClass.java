/*
 * Lists the articles of one category, named by the "category" extra of the starting intent, and
 * lets the user open, download, update or delete them. onCreate reads a per-category index file
 * from the app's external files directory into four parallel lists, which feed the adapter. An
 * item click looks for the article's file as name_version.html and then opens it, offers an update
 * when an older stored copy exists, or offers a download. A long click offers deletion. The nested
 * dialog listeners hold the chosen article and call back into this activity when a button is
 * pressed.
 */
package nl.ralrovia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ListViewClass extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	ListView listView;

	ArticleAdapter adapter;

	String category;

	Button updateButton;
	
	ImageView logoImage;
	
	TextView titleText;
	
	View headerView;
	
	View footerView;

	/**
	 * One builder is reused for the update, download and delete dialogs, and each use sets the
	 * message and both buttons again before show().
	 */
	private AlertDialog.Builder dialogBuilder;

	private SharedPreferences versionPrefs;

	/**
	 * The editor for the "version" preferences, kept as a field so UpdateDialogListener can write
	 * through it.
	 */
	SharedPreferences.Editor prefsEditor;

	/**
	 * Parallel with versions, summaries and authors: index i in each list belongs to the same
	 * article, in file order, and list row p maps to index p - 1 because of the header.
	 */
	List<String> names = new ArrayList<String>();

	/**
	 * Versions are kept as text, and onItemClick parses them with Integer.parseInt, so each entry
	 * must be a decimal integer.
	 */
	List<String> versions = new ArrayList<String>();

	List<String> summaries = new ArrayList<String>();

	List<String> authors = new ArrayList<String>(); 
	
	/**
	 * Category.valueOf needs category to match a constant name exactly, or it throws
	 * IllegalArgumentException. This method must run after logoImage and titleText are looked up,
	 * which onCreate does.
	 */
	private void showCategoryHeader() {
		
		Category cat = Category.valueOf(category);
		switch (cat) {
		case abdomen:
			logoImage.setImageResource(R.drawable.logoabdomen2);
			titleText.setText("Abdomen articles");
			break; 
		case breast:
			logoImage.setImageResource(R.drawable.logobreast2);
			titleText.setText("Breast articles");
			break; 
		case cardio:
			logoImage.setImageResource(R.drawable.logocardio2);
			titleText.setText("Cardiovascular articles");
			break;
		case chest:
			logoImage.setImageResource(R.drawable.logochest2);
			titleText.setText("Chest articles");
			break; 
		case headneck:
			logoImage.setImageResource(R.drawable.logohn2);
			titleText.setText("Head & Neck articles");
			break; 
		case msk:
			logoImage.setImageResource(R.drawable.logomsk2);
			titleText.setText("Musculoskeletal articles");
			break; 
		case neuro:
			logoImage.setImageResource(R.drawable.logoneuro2);
			titleText.setText("Neuro articles");
			break; 
		case ped:
			logoImage.setImageResource(R.drawable.logopediatric2);
			titleText.setText("Pediatric articles");
			break;
		}
		
	}


	/**
	 * Reads the file named after the category, four lines per article, and appends to the lists
	 * without clearing them, so each call adds to what is already loaded. If the line count is not
	 * a multiple of four, the last group gets null for its missing lines. On an IOException,
	 * including a missing file, the error goes to FlurryAgent and the lists keep whatever was
	 * read.
	 */
	public void loadArticleList(String category) {

		String name;
		String version;
		String summary;
		String author;

		Log.i("ListViewClass", "method start");

		try {

			Log.i("ListViewClass", "start reading file");
			File dir = getExternalFilesDir(null);
			File file = new File(dir + File.separator + category);
			FileInputStream is;
			is = new FileInputStream(file);	
			BufferedReader    reader = new BufferedReader(new InputStreamReader(is));

			Log.i("ListViewClass", "bufferedreader created");

			// each article takes four lines: name, version, summary, author line
			while ((name = reader.readLine()) != null) {

				names.add(name);

				version = reader.readLine();
				versions.add(version);

				summary = reader.readLine();
				summaries.add(summary);

				author = reader.readLine(); 
				authors.add(author);


			}

			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
			FlurryAgent.onError("ListViewClass", " creatinglistarrays ", e);
		}

	}

	/**
	 * Hands "name_version" (for example "liver_3") to ArticleDownloadTask only when isOnline() is
	 * true; otherwise an alert with an OK button is shown and nothing is downloaded.
	 */
	public void downloadArticle(String name, Integer version) {

		String articleName = name + "_" + version;
		if (isOnline()) { 
			FlurryAgent.logEvent("ListViewClass" + "start download of " + articleName);
			new ArticleDownloadTask(new ArchiveTarget(".zip"), this).execute(new String[]{articleName});
		} else {
			new AlertDialog.Builder(this).setTitle("No internet connection")
			.setPositiveButton("OK", new DismissListener(this)).show();


		} }

	/**
	 * Returns true only when there is an active network that is connected or connecting; no active
	 * network (null) gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		FlurryAgent.logEvent("ListViewClass" + "netInfo is " + netInfo);
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			FlurryAgent.logEvent("ListViewClass" + "isOnline = true");
			return true; 
		} 
		return false;

	}

	/**
	 * The name must include its extension, such as ".html". The path is built in the same
	 * app-specific external directory that loadArticleList reads.
	 */
	public boolean articleExists(String name) {
		File dir = getExternalFilesDir(null);
		File file = new File(dir + File.separator + name);
		return file.exists();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updbutton:

			Log.i("upd", "click");
			FlurryAgent.logEvent("ListViewClass" + " Update Click");
			// Passes the category on to Update2 and finishes this activity, so this list does not
			// stay below it on the back stack.
			Intent intent = new Intent(this, Update2.class); //go to update page2
			intent.putExtra("category", category); //pass the category name to update page2
			startActivity(intent);
			finish(); //the list activity is finished
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_layout);
		// The starting intent must carry a "category" extra, because it names both the index file
		// and the header shown.
		category = getIntent().getExtras().getString("category");
		Log.i("ListViewClass", "app");
		listView = (ListView) findViewById(R.id.listView1);
		dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		headerView = inflater.inflate(R.layout.view_top, null);
		footerView = inflater.inflate(R.layout.view_bottom, null);
		versionPrefs = getSharedPreferences("version", MODE_PRIVATE);
		prefsEditor = versionPrefs.edit();
		
		// The header is added before setAdapter, which older Android versions require. false makes
		// it and the footer unselectable, so item positions start at 1 and end at the last article.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);
		// In states other than mounted, unmounted or removed, no alert is shown and the list stays empty.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			loadArticleList(category); }
		else
		{if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
		{
			SdCardAlert.show(this);
			FlurryAgent.logEvent("ListViewClass" + " sdCardMissing");
		}
		}
		// The lists are already filled, or left empty, before the adapter is built from them.
		adapter = new ArticleAdapter(this, summaries, authors, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setLongClickable(true);

		updateButton = (Button) findViewById(R.id.updbutton);
		
		logoImage = (ImageView) findViewById(R.id.catlogo);
		
		titleText = (TextView) findViewById(R.id.tvcat);
		
		// Called only after logoImage and titleText are looked up, since it sets both.
		showCategoryHeader();
		
		updateButton.setOnClickListener(this);
		listView.setOnItemLongClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position,
			long id) {
			
		position = position - 1; //with header added first article is id 1 , but first article is 0 in names list on screen
		
		Log.i("ListViewClass", "Click!");

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			String name = names.get(position);  
			// Example: name "liver" with version text "3" gives the file liver_3.html and the
			// extra "liver_3" that is sent to WebViewClass.
			int version = Integer.parseInt(versions.get(position));  


			String articleName = name + "_" + version + ".html";

			boolean exists  = articleExists(articleName);


			if (exists) { 
				Log.i("ListViewClass", "File Exists");
				// WebViewClass gets the base name without ".html".
				Intent intent = new Intent(this, WebViewClass.class); 
				intent.putExtra("name", name + "_" + version); 
				startActivity(intent);

			} else { 
				Log.i("ListViewClass", "File doesn't exist"); 

				// Looks for stored copies name_1 up to name_version; the current version was
				// already found missing above. One dialog follows the loop.
				int oldVersion = 0;
				for (int i = 1; i <= version; i++ ) { 
					Log.i("ListViewClass","Loop");
					String articleNameLoop = name + "_" + i + ".html"; 
					boolean existsOld = articleExists(articleNameLoop); 
					if (existsOld) { 
						// Each match overwrites oldVersion. For example, with liver_1.html and
						// liver_2.html stored and version 3, oldVersion ends at 2.
						oldVersion = i;
					}
				}
					// oldVersion stays 0 when no copy from 1 to version is stored, and that leads
					// to the plain download dialog.
					if (oldVersion > 0) { 
						Log.i("ListViewClass","Older version available");
						// Passes oldVersion, the newest stored copy that was found, so the old
						// version can be opened.
						UpdateDialogListener dialogClickListener = new UpdateDialogListener(this, name, version, oldVersion); 
						dialogBuilder.setMessage("An update is available for this article! Do you want to download the updated article or view the old version?") 
						.setPositiveButton("Update", dialogClickListener) 
						.setNegativeButton("View old version", dialogClickListener).show();

					}
					else {
						Log.i("ListViewClass",name + "_" + version);
						Log.i("ListViewClass","want download?");
						DownloadDialogListener dialogClickListener = new DownloadDialogListener(this, name, version); 



						dialogBuilder.setMessage("Do you want to download this article?") 
						.setPositiveButton("Download", dialogClickListener) 
						.setNegativeButton("Cancel", dialogClickListener).show();

					} } } else { 
						// Only unmounted or removed storage shows the alert; in other non-mounted
						// states the click does nothing.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
						{
							SdCardAlert.show(this); 
							FlurryAgent.logEvent("ListViewClass" + "sdCard Missing - 3");                    
						}
					}
	}



	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position,
			long id) {
	    	position = position - 1; //the header is added on top of list, therefore the first article is ID 1 in onlongclick
			

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Only the current version's file is checked here, so older copies that onItemClick
			// can find are not offered for deletion.
			String articleName = names.get(position) + "_" + versions.get(position) + ".html";

			boolean exists  = articleExists(articleName);

			if (exists) { 

				// The listener keeps the list index, not the name; DeleteDialogListener reads the
				// name and version from the lists when Yes is pressed.
				DeleteDialogListener dialogClickListener = new DeleteDialogListener(this, position); 

				dialogBuilder.setMessage("Are you sure want to delete this article?") 
				.setPositiveButton("Yes", dialogClickListener) 
				.setNegativeButton("Cancel", dialogClickListener).show();

			} else

			{
				Log.i("ListViewClass", "File" + names.get(position) + "_" + versions.get(position) + ".html" + " doesn't Exist");
			}
		} else { 
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
			{
				SdCardAlert.show(this);
				FlurryAgent.logEvent("ListViewClass" + "sdCardMissing - 2");
			}	      
		}

		// Returning true consumes the long press in every branch, including those that show
		// nothing.
		return true;
	} 



	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		// The device's ANDROID_ID is used as the analytics user id, and onStop ends the session
		// started here.
		FlurryAgent.setUserId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override 
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Only the positive button acts, and Cancel just closes the dialog. The task gets
	 * "name_version" without ".html".
	 */
	static class DeleteDialogListener implements DialogInterface.OnClickListener {
		final ListViewClass owner;
		private final int position;

		DeleteDialogListener(ListViewClass owner, int position) {
			this.owner = owner;
			this.position = position;
		}

		public void onClick(DialogInterface dialog, int which) {
			switch (which) { 

			case DialogInterface.BUTTON_POSITIVE:
				new DeleteArticleTask(owner).execute((new String[]{owner.names.get(this.position) + "_" + owner.versions.get(this.position)}));

				break; 

			}
		}
	}

	/**
	 * The negative button opens the stored oldVersion copy. The positive button starts downloading
	 * the current version and records in the "version" preferences that an old copy, named
	 * name_oldVersion, exists.
	 */
	static class UpdateDialogListener implements DialogInterface.OnClickListener {
		final ListViewClass owner;
		private final String name;
		private final int version;
		private final int oldVersion;

		UpdateDialogListener(ListViewClass owner, String name, int version, int oldVersion) {
			this.owner = owner;
			this.name = name;
			this.version = version;
			this.oldVersion = oldVersion;
		}

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

			case DialogInterface.BUTTON_NEGATIVE: 
				Intent intent = new Intent(owner, WebViewClass.class);
				intent.putExtra("name", this.name + "_" + this.oldVersion);
				owner.startActivity(intent); 
				break;

			case DialogInterface.BUTTON_POSITIVE: 
				owner.downloadArticle(this.name,  this.version);
				owner.prefsEditor.putBoolean("old", true);
				owner.prefsEditor.putString("oldname", this.name + "_" + this.oldVersion);
				// commit() writes the "old" flag and "oldname" synchronously before onClick
				// returns.
				owner.prefsEditor.commit();
				break;

			} 
		}
	}

	/**
	 * The positive button calls downloadArticle, which checks connectivity itself; Cancel only
	 * closes the dialog.
	 */
	static class DownloadDialogListener implements DialogInterface.OnClickListener {
		final ListViewClass owner;
		private final String name;
		private final int version;

		DownloadDialogListener(ListViewClass owner, String name, int version) {
			this.owner = owner;
			this.name = name;
			this.version = version;
		}

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

			case DialogInterface.BUTTON_POSITIVE: 
				owner.downloadArticle(this.name, this.version);
				break;

			} 
		}
	}

	static class DismissListener implements DialogInterface.OnClickListener {
		final ListViewClass owner;

		DismissListener(ListViewClass owner) {
			this.owner = owner;
		}

		/**
		 * The handler is empty because the alert closes on its own when OK is pressed.
		 */
		public void onClick(DialogInterface dialog, int which) {}
	}
}
