/*
 * Unpacks one downloaded article archive, name.zip in the external files directory, in the
 * background behind a spinner, then opens the article in WebViewClass. execute takes the article
 * name as its only parameter. unzip stores that name in articleName and sets unzipped only after
 * every entry is written and the archive is deleted. On the UI thread, onUnzipped either shows an
 * alert and stops, or deletes the superseded article named in the "version" preferences, sets the
 * "download" flag and starts the viewer.
 */
package nl.ralrovia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask {
	private Context context;

	private SharedPreferences searchPrefs;
	private SharedPreferences oldPrefs;
	private SharedPreferences.Editor searchEditor;
	private SharedPreferences.Editor oldEditor;

	private ProgressDialog progressDialog;
	
	private String articleName;

	/**
	 * Stays false on any exception, which makes onUnzipped show an alert instead of opening the
	 * article.
	 */
	private boolean unzipped = false;

	public UnzipTask(Context activity) {	
		this.context = activity;
		ensureDirectory("");
	}

	private void ensureDirectory(final String dirName) {
		File dir = new File(this.context.getExternalFilesDir(null) + File.separator
				+ dirName);
		if (!dir.isDirectory())
			dir.mkdirs();
	}

	/**
	 * Uses the same containment check as the downloader: canonical paths keep every entry inside
	 * the external files directory, and IOException is raised for any entry outside it.
	 */
	private File resolveEntry(final String entryName) throws IOException {
		String basePath = this.context.getExternalFilesDir(null) + File.separator;
		String baseCanonical = new File(basePath).getCanonicalPath();
		File target = new File(basePath + entryName);
		String targetCanonical = target.getCanonicalPath();
		if (!targetCanonical.equals(baseCanonical)
				&& !targetCanonical.startsWith(baseCanonical + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + entryName);
		}
		return target;
	}

	/**
	 * params[0] must be the article name without suffix; for example, "x" reads x.zip.
	 */
	protected Void unzip(String... params) {
		try {
			articleName = params[0];
			File zipFile = new File(context.getExternalFilesDir(null) + File.separator + params[0] + ".zip");
			Log.i("Unzip", params[0]);
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(fis);

			//zip entries
			ZipEntry entry;
			//zipinputstream read ->  to this
			int bytesRead;
			int buffer = 2048;
			while ((entry = zis.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + entry.getName());
				if (entry.isDirectory()) {
					File dir = resolveEntry(entry.getName());
					if (!dir.isDirectory())
						dir.mkdirs();
				} else {
					FileOutputStream fo = new FileOutputStream(resolveEntry(entry.getName()));
					BufferedOutputStream writer = new BufferedOutputStream(fo, buffer);
					//buffer to read into from zipinputstream
					byte[] data = new byte[buffer];					

					while ((bytesRead = zis.read(data, 0, buffer)) != -1) {
						writer.write(data, 0, bytesRead);
					}

					writer.flush();
					writer.close();
					zis.closeEntry();
					fo.close();
				}

			}
			zis.close();
			//delete zip
			zipFile.delete();
			// Set only after the archive is deleted, so an exception at any earlier step leaves it
			// false.
			unzipped = true;
			
			FlurryAgent.logEvent("Unzipunzipped article"); 
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			// a partly unpacked article does not count as downloaded
			new File(context.getExternalFilesDir(null) + File.separator + params[0] + ".html").delete();
			FlurryAgent.logEvent("Unzip Unzipping " + Log.getStackTraceString(e)); 
		}
		return null;
	}

	protected void onUnzipped(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		//delete follows only if the article was an update; DeleteArticleTask starts on the UI thread
		oldPrefs = context.getSharedPreferences("version", Context.MODE_PRIVATE);
		oldEditor = oldPrefs.edit();
		if (!unzipped) {
			// a failed unpack keeps the old copy and opens nothing
			oldEditor.putBoolean("old", false);
			oldEditor.commit();
			new AlertDialog.Builder(context).setTitle("Can't unpack the article")
			.setPositiveButton("OK", null).show();
			return;
		}
		// The superseded copy is removed only after its replacement has been unpacked onto disk.
		if (oldPrefs.getBoolean("old", false)) {
			new DeleteArticleTask(context).execute(new String[]{oldPrefs.getString("oldname", "")});		
			oldEditor.putBoolean("old", false);
			oldEditor.commit();
			Log.i("Unzip", "deleted old article");
		}

		searchPrefs = context.getSharedPreferences("search", Context.MODE_PRIVATE);
		searchEditor = searchPrefs.edit();
		searchEditor.putBoolean("download", true);
		searchEditor.commit();

		Intent me = new Intent();
		me.setClass(context.getApplicationContext(),WebViewClass.class);
		me.putExtra("name", articleName);
		context.startActivity(me);
	}


	@Override
	protected Object doInBackground(Object... params) {
		
		// The cast needs execute to receive a String[] array, as in the DeleteArticleTask call
		// above. Separate String arguments would arrive as an Object[] and fail the cast.
		return unzip((String[]) params);
	}


	@Override 
	protected void onPostExecute(Object result) {
		onUnzipped((Void) result); 
	} 

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Unpacking");
		// A spinner with no progress steps, because the number of entries is not known before
		// reading.
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}
}
