package nl.ralrovia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

class Mail$1 implements View.OnClickListener {
	final Mail owner;
	private final String details;

	Mail$1(Mail owner2, String details2) {
		this.owner= owner2;
		this.details= details2;
	}

	@Override 
	public void onClick(View view){
		Log.i("address", owner.toField.getText().toString());
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// This MIME type limits the chooser to apps that handle mail messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL , 
				new String[]{owner.toField.getText().toString()}); 
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, owner.subjectField.getText().toString());
		// Three newlines separate the user's text from the device details.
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
			Toast.makeText(owner, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			FlurryAgent.onError("Mail", " no email client ", ex);
		}
	}
}
