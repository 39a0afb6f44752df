/*
 * Streams the archive body that ArticleDownloadTask left open into the external files directory
 * while showing kilobyte progress. On success it marks the download in preferences and starts
 * UnzipTask with the article name. downloadArticle runs on the worker thread and turns any I/O or
 * runtime failure into connected=false on the shared ArchiveTarget. onDownloadFinished reads that
 * flag on the UI thread to choose between the error dialog and unpacking. The task must run after
 * ArticleDownloadTask has filled the target's client, request, entity and contentLengthKb.
 */
package nl.ralrovia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class DownloadTask2 extends AsyncTask{

	private ProgressDialog progressDialog;
	private int downloadedBytes=0;
	private final Context context;
	private UnzipTask loader;
	final ArchiveTarget connection;

	public DownloadTask2(ArchiveTarget connection, Context context){
		super();
		this.connection=connection;
		this.context=context;
	}

	protected String downloadArticle(String... names){
		String art=names[0]+connection.extension;
		if(connection.connected){
			if(connection.entity!=null){

				InputStream in;
				FileOutputStream out;


				try {

					in = new BufferedInputStream(connection.entity.getContent());
					// The file name is the article name plus the target's extension, the same name
					// ArticleDownloadTask requested.
					out=new FileOutputStream(context.getExternalFilesDir(null) + File.separator + art); 

					byte[] buffer = new byte[1024];
					int read;

					while((read = in.read(buffer)) != -1){
						out.write(buffer, 0, read);
						downloadedBytes+=read;

						// Progress is counted in thousands of bytes to match the dialog maximum;
						// after three full 1024-byte reads, 3072 bytes publish 3.
						publishProgress(new Integer[]{downloadedBytes/1000});
					}
					in.close();
					out.close();
					FlurryAgent.logEvent("Downloaddownloaded article");
				} catch (SocketTimeoutException e) {
					connection.connected=false;
					e.printStackTrace();		FlurryAgent.logEvent("Download downloading " + Log.getStackTraceString(e));

				} catch (IOException e) {
					connection.connected=false;
					e.printStackTrace();		FlurryAgent.logEvent("Download downloading " + Log.getStackTraceString(e));

				}  catch (RuntimeException e){ //catch all
					e.printStackTrace();
					connection.connected=false;
					FlurryAgent.logEvent("Download downloading " + Log.getStackTraceString(e));
					// Only this branch aborts the request, dropping the partly read response
					// before the shutdown below.
					connection.request.abort();
				}

				// Runs after success or any caught failure and closes the client
				// ArticleDownloadTask created, so that client cannot be reused afterwards.
				connection.client.getConnectionManager().shutdown();

			}
		}

		return names[0];
	}


	protected void onDownloadFinished(String result){		

		super.onPostExecute(result);	
		progressDialog.dismiss();
		
		if(!connection.connected){
			FlurryAgent.logEvent("Download can't connect - 2 " );
			// a failed update keeps the old copy, so no later unpack deletes it
			context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putBoolean("old", false).commit();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Can't connect to the server")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {}})
			.show();
		}
		else{

			// Store the modified data
			connection.prefs = context.getSharedPreferences( "search", Context.MODE_PRIVATE);
			connection.prefsEditor = connection.prefs.edit();
			// The "download" flag in the "search" preferences is committed synchronously before
			// UnzipTask is started.
			connection.prefsEditor.putBoolean("download", true); 
			connection.prefsEditor.commit();

			loader = new UnzipTask(context);
			loader.execute(new String[]{result});

		}

	}

	protected void updateProgress(Integer... integers) {
		progressDialog.setProgress(integers[0]);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return downloadArticle ((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onDownloadFinished((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Downloading article...");
		progressDialog.setIndeterminate(false);
		// The maximum is the kilobyte size measured at connect time, which is 0 when the server
		// gave no length.
		progressDialog.setMax(connection.contentLengthKb);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();	
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		updateProgress((Integer[]) progress);
	}
}
