/*
 * Helpers that put article files into the app's external files folder and wait for the app's
 * background work under Robolectric. articleHtml builds a page whose img tags point at
 * name_files/pageN.png, and writeArticle writes that page beside one PNG per tag, so the
 * references and the files on disk match. write and writePng create parent folders themselves, and
 * idleUntil is the shared wait that alternates draining the main looper with short sleeps.
 */
package nl.ralrovia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The test's own article files, and waiting for the app's background work. */
final class TestFiles {

	private TestFiles() {
	}

	static File dir() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static File write(String name, String text) throws IOException {
		return write(new File(dir(), name), text);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** An article name_version.html whose images are its own name_version_files/pageN.png. */
	static String articleHtml(String article, int images, String text) {
		StringBuilder html = new StringBuilder("<html><head><title>" + article
				+ "</title><style>p {color: black;}</style></head><body><h1>" + article + "</h1><p>" + text + "</p>");
		for (int i = 0; i < images; i++) {
			html.append("<img src='./" + article + "_files/page" + i + ".png'/>");
		}
		return html.append("</body></html>").toString();
	}

	static void writeArticle(String article, int images, String text) throws IOException {
		write(article + ".html", articleHtml(article, images, text));
		for (int i = 0; i < images; i++) {
			// Widths 40, 41, 42 and so on give each image its own size, while the height stays 60.
			writePng(new File(dir(), article + "_files/page" + i + ".png"), 40 + i, 60);
		}
	}

	static void writePng(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Twenty seconds in all; each pass idles the looper, checks, then sleeps 20 ms, so tasks
		// posted by background threads during the sleep run on the next pass.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test once the deadline passes instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
