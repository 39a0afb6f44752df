/*
 * Robolectric tests of the category list. The menu images must open the right categories. The list
 * shows one row per article of the category file. A missing file or missing storage must give an
 * empty list, with the storage alert only when storage is missing. A tap opens an article that is
 * on the device, or shows a single Download or Update dialog. A long press deletes an article. The
 * static helpers open, clickRow and press are shared with the download and search tests. Each
 * helper idles the main looper so posted work has run before the next assertion.
 */
package nl.ralrovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListViewClassTest {

	/**
	 * Four lines per article: name, version, title and author. The tests open these as
	 * name_version, so the two records become liver_2 and kidney_1.
	 */
	static final String ABDOMEN = "liver\n2\nLiver lesions\nA. Author\nkidney\n1\nKidney cysts\nB. Author\n";

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The list takes its category from the "category" extra.
	 */
	static ListViewClass open(String category) {
		Intent intent = new Intent().putExtra("category", category);
		return Robolectric.buildActivity(ListViewClass.class, intent).setup().get();
	}

	static Intent next(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void clickRow(ListViewClass list, int row) {
		// Adapter position 0 is the header, so list row r is position r + 1.
		list.listView.performItemClick(null, row + 1, 0);
		// Runs the work the click posted, such as showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each of the eight menu images opens the article list of its category. */
	@Test
	public void menuImagesOpenTheirCategories() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View menu = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
		// Image i must match Update2.categories[i].
		int[] images = { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8 };
		for (int i = 0; i < images.length; i++) {
			menu.findViewById(images[i]).performClick();
			Intent intent = next(main);
			assertEquals(ListViewClass.class.getName(), intent.getComponent().getClassName());
			assertEquals(Update2.categories[i], intent.getStringExtra("category"));
		}
	}

	/** The header shows the category; each article of the category file is a row. */
	@Test
	public void listShowsCategoryHeaderAndOneRowPerArticle() throws Exception {
		TestFiles.write("abdomen", ABDOMEN);
		// A file named after the article plus "logo.png" gives the row its image, as the check on
		// im1 below shows.
		TestFiles.writePng(new File(TestFiles.dir(), "liverlogo.png"), 8, 8);
		ListViewClass list = open("abdomen");

		assertEquals("Abdomen articles", ((TextView) list.findViewById(R.id.tvcat)).getText().toString());
		ImageView logo = (ImageView) list.findViewById(R.id.catlogo);
		assertEquals(R.drawable.logoabdomen2, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// The two four-line records give two rows.
		assertEquals(2, list.adapter.getCount());
		View row = list.adapter.getView(0, null, list.listView);
		assertEquals("Liver lesions", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("A. Author", ((TextView) row.findViewById(R.id.txtAuthor)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.im1)).getDrawable());
		// Position 3 comes after the header and both rows, and it is not clickable.
		assertFalse(list.listView.getAdapter().isEnabled(3));
	}

	/** A missing category file gives an empty list; missing storage shows the alert. */
	@Test
	public void missingFileOrStorage() {
		// With storage mounted, a missing category file gives an empty list and no alert.
		assertEquals(0, open("breast").adapter.getCount());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ListViewClass list = open("breast");
		assertEquals(0, list.adapter.getCount());
		assertEquals("No storage", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// ViewFlip also checks storage, so a second "No storage" alert is expected, two dialogs in
		// all.
		Intent flip = new Intent().putExtra("article", "liver_2").putExtra("start", 0).putExtra("end", 1);
		Robolectric.buildActivity(ViewFlip.class, flip).setup();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("No storage", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** A row whose html is on the device opens it. */
	@Test
	public void downloadedArticleOpens() throws Exception {
		TestFiles.write("abdomen", ABDOMEN);
		// kidney_1's html is on the device, so a tap opens it with no dialog.
		TestFiles.writeArticle("kidney_1", 0, "cysts");
		ListViewClass list = open("abdomen");
		clickRow(list, 1);
		Intent intent = next(list);
		assertEquals(WebViewClass.class.getName(), intent.getComponent().getClassName());
		assertEquals("kidney_1", intent.getStringExtra("name"));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	/** A tap on a missing article of version 2 shows one dialog: Download, or Update when version 1 is here. */
	@Test
	public void missingArticleShowsOneDialog() throws Exception {
		TestFiles.write("abdomen", ABDOMEN);
		ListViewClass list = open("abdomen");
		// Neither liver_1 nor liver_2 is on the device, so the Download dialog is shown.
		clickRow(list, 0);
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(1, shown.size());
		assertEquals("Do you want to download this article?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With liver_1 present, the same tap offers Update, and the negative button opens the old
		// copy.
		TestFiles.writeArticle("liver_1", 0, "lesions");
		clickRow(list, 0);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(update, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("liver_1", next(list).getStringExtra("name"));
	}

	/** Long press on a downloaded article, Yes: its html, files folder and temp.html are gone. */
	@Test
	public void longPressDeletesArticle() throws Exception {
		TestFiles.write("abdomen", ABDOMEN);
		TestFiles.writeArticle("kidney_1", 1, "cysts");
		final File html = new File(TestFiles.dir(), "kidney_1.html");
		final File folder = new File(TestFiles.dir(), "kidney_1_files");
		// Each article's temp file is its name followed by "temp.html"; deleting the article must
		// remove it too.
		final File temp = TestFiles.write("kidney_1temp.html", "<html></html>");
		ListViewClass list = open("abdomen");

		// Position 2 is row 1, the kidney article, because of the header.
		list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, 2, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Deletion runs after the dialog closes, so the test waits until all three files are gone.
		TestFiles.idleUntil(() -> !html.exists() && !folder.exists() && !temp.exists());
	}
}
