package nl.ralrovia.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
		// If the lookup fails, appVersion stays null and the label reads "Application Build:
		// null".
		appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	} catch (PackageManager.NameNotFoundException e) {
		FlurryAgent.onError("Mail", " retrieve versionName ", e);
		e.printStackTrace();
	}
	   
	   
       // The version lookup above needs no view, so it can run before super.onCreate.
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
       // Shows the brand and the incremental build string, not the model.
       deviceView.setText("Device: " + Build.BRAND + " " + Build.VERSION.INCREMENTAL);
       // The device's ANDROID_ID is shown and included in the mailed details.
       idView.setText("ID: "+ Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)); 
       
       

       
       			
       // Read back from the labels, so the prefixes such as "Device: " are part of the mailed
       // text.
       final String details = appVersionView.getText().toString() +"\n" +androidVersionView.getText().toString() + "\n" + deviceView.getText().toString() + "\n" + idView.getText().toString();
       
       
   

       
       // details is fixed once at creation; later changes to the labels are not sent.
       sendButton.setOnClickListener(new Mail$1(this, details));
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
 }
