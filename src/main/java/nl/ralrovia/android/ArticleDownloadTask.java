/*
 * Opens the HTTP request for an article archive in the background behind a spinner, then either
 * hands the shared ArchiveTarget to DownloadTask2 or reports failure. doInBackground and
 * onPostExecute only forward to connectToServer and onConnectResult. Those two communicate through
 * the ArchiveTarget fields alone. The client, request, entity, contentLengthKb and connected flag
 * set here are what DownloadTask2 reads next. The response body is not read here, so the next task
 * consumes the stream this one opened.
 */
package nl.ralrovia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ArticleDownloadTask extends AsyncTask{
	
	private Context context;
	final ArchiveTarget connection;
	private ProgressDialog progressDialog;
	
	public ArticleDownloadTask(ArchiveTarget connection, Context c){
		super();
		this.connection=connection;
		context=c;
	}


	protected String connectToServer(String... names){

		// The first argument is the article name; the requested path appends the target's
		// extension, and the bare name is returned for the next task.
		String art =names[0]+connection.extension;
		try {
			connection.client = new DefaultHttpClient();
			connection.request = new HttpGet("https://www.articles.example/android/"+art);
			HttpParams httpParams=connection.client.getParams();
			// Connect and read timeouts are both 10 seconds; a timeout arrives as an IOException
			// and marks the target disconnected.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			connection.response=connection.client.execute(connection.request);
			System.out.println(connection.response.getStatusLine());
			// an error status carries no archive
			if(connection.response.getStatusLine().getStatusCode()!=200){
				connection.connected=false;
			}

			connection.entity = connection.response.getEntity();
			if(connection.entity!=null){
				// The cast binds before the division, so 2,500,000 bytes gives 2500 and an unknown
				// length of -1 gives 0.
				connection.contentLengthKb=(int) connection.entity.getContentLength()/1000;
				FlurryAgent.logEvent("Connectretrieved content length");
			}
		} catch (ClientProtocolException e) {
			connection.connected=false;		 	
			e.printStackTrace();
			FlurryAgent.onError("Connect", " connecting ", e);
		} catch (IOException e) {
			connection.connected=false;		 	
			e.printStackTrace();
			FlurryAgent.onError("Connect", " connecting ", e);
		}
		
		return names[0];
	}

	protected void onConnectResult(String result){	

		super.onPostExecute(result);	
		progressDialog.dismiss();

		// Runs on the UI thread; only a connected target continues to DownloadTask2, which reads
		// this target's still-open entity.
		if(connection.connected){

			new DownloadTask2(connection, context).execute(new String[]{result});

		}else{
			FlurryAgent.logEvent("Connect can't connect ");
			// a failed update keeps the old copy, so no later unpack deletes it
			context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putBoolean("old", false).commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Can't connect to the server")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {}})
			.show();

		}


	}

	@Override
	protected Object doInBackground(Object... params) {
		return connectToServer((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onConnectResult((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Connecting to server...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until onConnectResult dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();	
	}
}
