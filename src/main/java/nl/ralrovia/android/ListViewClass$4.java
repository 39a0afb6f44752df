package nl.ralrovia.android;

import android.content.DialogInterface;

class ListViewClass$4 implements DialogInterface.OnClickListener {
	final ListViewClass owner;

	ListViewClass$4(ListViewClass paramListViewClass) {
		this.owner = paramListViewClass;
	}

	/**
	 * Empty on purpose; the OK button only dismisses the dialog.
	 */
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
