/*
 * Shows a feedback form with recipient, subject and body fields, plus read-only lines for the app
 * build, Android release and SDK level, device, and ANDROID_ID. onCreate joins those info lines
 * into one string. SendClickListener appends that string to the typed body, builds an ACTION_SEND
 * intent and offers it through a chooser. onStart and onStop open and close an analytics session
 * while the screen is visible.
 */
package nl.ralrovia.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class Mail extends Activity {
   EditText toField;
   EditText subjectField;
   EditText bodyField;
   private String appVersion;
   private TextView appVersionView;
   private TextView androidVersionView;
   private TextView deviceView;
   private Button sendButton;
   
   private TextView idView;
   
   
   
   @Override 
  protected void onCreate(Bundle savedInstanceState) {
	   
	   try {
		// This runs before super.onCreate. If the package lookup fails, appVersion stays null and
		// the label reads "Application Build: null".
		appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	} catch (PackageManager.NameNotFoundException e) {
		FlurryAgent.onError("Mail", " retrieve versionName ", e);
		e.printStackTrace();
	}
	   
	   
       super.onCreate(savedInstanceState);
       setContentView(R.layout.mail);
       
       appVersionView = (TextView) findViewById(R.id.appVersion);
       androidVersionView = (TextView) findViewById(R.id.androidVersion);
       deviceView = (TextView) findViewById(R.id.device);
       sendButton = (Button) findViewById(R.id.sendmail);
       toField = (EditText) findViewById(R.id.toaddress); 
       subjectField = (EditText) findViewById(R.id.subject); 
       bodyField = (EditText) findViewById(R.id.body);
       
       idView = (TextView) findViewById(R.id.id1);
       
       
       appVersionView.setText("Application Build: " + appVersion);
       androidVersionView.setText("Android Version " + Build.VERSION.RELEASE + " (SDK version: " + Build.VERSION.SDK_INT + ")");
       // The device line is the brand followed by the build's incremental version string.
       deviceView.setText("Device: " + Build.BRAND + " " + Build.VERSION.INCREMENTAL);
       idView.setText("ID: "+ Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)); 
       
       

       
       			
       // Built once, after the labels are set, so the details are fixed for this screen. Example
       // lines are "Application Build: 1.2" and "Android Version 4.4 (SDK version: 19)".
       final String details = appVersionView.getText().toString() +"\n" +androidVersionView.getText().toString() + "\n" + deviceView.getText().toString() + "\n" + idView.getText().toString();
       
       
   

       
       // The listener gets the activity itself and reads the fields at click time, so the text
       // typed last is what gets sent.
       sendButton.setOnClickListener(new SendClickListener(this, details));
    }
   
   
   
   @Override
   protected void onStart() {
       super.onStart();
       FlurryAgent.setLogEnabled(true);
       FlurryAgent.setLogEvents(true);
       FlurryAgent.setUserId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
   }

   @Override
   protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
   }

   static class SendClickListener implements View.OnClickListener {
	   final Mail owner;
	   private final String details;

	   SendClickListener(Mail owner, String details) {
		   this.owner = owner;
		   this.details = details;
	   }

	   @Override 
	   public void onClick(View view){
		   Log.i("address", owner.toField.getText().toString());
		   final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		   // The message/rfc822 type limits the chooser to apps that handle mail messages.
		   emailIntent.setType("message/rfc822");
		   // EXTRA_EMAIL takes an array; the whole to field goes in as one entry and is not split
		   // into several addresses.
		   emailIntent.putExtra(Intent.EXTRA_EMAIL , 
				   new String[]{owner.toField.getText().toString()}); 
		   emailIntent.putExtra(Intent.EXTRA_SUBJECT, owner.subjectField.getText().toString());
		   // Three newlines separate the user's text from the appended device details.
		   emailIntent.putExtra(Intent.EXTRA_TEXT   , owner.bodyField.getText().toString() + "\n\n\n" + details);

		   try
		   { 
			   owner.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			   // The form closes once the chooser opens; without a mail app it stays open with the
			   // typed text.
			   owner.finish();
		   }
		   catch (ActivityNotFoundException ex)
		   {
			   // Reached when no app accepts the chooser intent; the error is also reported to
			   // FlurryAgent.
			   Toast.makeText(owner, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			   FlurryAgent.onError("Mail", " no email client ", ex);
		   }
	   }
   }
 }
