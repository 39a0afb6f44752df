package nl.ralrovia.android;

import android.content.DialogInterface;

class ListViewClass$3 implements DialogInterface.OnClickListener {
	final ListViewClass owner;
	private final String name;
	private final int version;

	ListViewClass$3(ListViewClass paramListViewClass, String paramString, int paramInt) {
		this.owner= paramListViewClass;
		this.name = paramString;
		this.version= paramInt;
	}

	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// Only Download acts; Cancel just dismisses the dialog.
		switch (paramInt) {

		case DialogInterface.BUTTON_POSITIVE: 
			owner.downloadArticle(this.name, this.version);
			break;

		} 
	}
}
