package nl.ralrovia.android;

import android.content.DialogInterface;

class ListViewClass$1 implements DialogInterface.OnClickListener {
	final ListViewClass owner;
	private final int position;

	ListViewClass$1(ListViewClass paramListViewClass, int paramInt) {
		this.owner = paramListViewClass;
		this.position = paramInt;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) { 

		case DialogInterface.BUTTON_POSITIVE:
			// Deletes name_version without ".html". The position was captured when the dialog
			// opened, so the lists must not change before the click.
			new DeleteArticleTask(owner).execute((new String[]{owner.names.get(this.position) + "_" + (String)owner.versions.get(this.position)}));

			break; 

		}
	}
}
