package nl.ralrovia.android;

import android.content.DialogInterface;
import android.content.Intent;

class ListViewClass$2 implements DialogInterface.OnClickListener {
	final ListViewClass owner;
	private final String name;
	private final int version;
	private final int oldVersion;

	ListViewClass$2(ListViewClass paramListViewClass, String paramString, int paramInt1,int paramInt2) {
		this.owner= paramListViewClass;
		this.name = paramString;
		this.version= paramInt1;
		this.oldVersion= paramInt2;
	}

	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		switch (paramInt) {

		case DialogInterface.BUTTON_NEGATIVE: 
			// "View old version" opens the stored copy name_oldVersion.
			Intent _i= new Intent(owner, WebViewClass.class);
			_i.putExtra("name", this.name + "_" + this.oldVersion);
			owner.startActivity(_i); 
			break;

		case DialogInterface.BUTTON_POSITIVE: 
			// The download is only started here, so "old" and "oldname" are committed before it
			// finishes.
			owner.downloadArticle(this.name,  this.version);
			owner.prefsEditor.putBoolean("old", true);
			owner.prefsEditor.putString("oldname", this.name + "_" + this.oldVersion);
			// commit writes the preferences synchronously before returning.
			owner.prefsEditor.commit();
			break;

		} 
	}
}
