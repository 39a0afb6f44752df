package nl.ralrovia.android;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.graphics.Bitmap;

/**
 * Runs the content-server stand-in (stubs/server) in a JVM of its own, on a folder that each test
 * fills with its own files.
 */
final class TestServer {
	/**
	 * Made absolute so the same folder is named whether it is resolved here or by the server
	 * process.
	 */
	static final File ROOT = new File("target/server-root").getAbsoluteFile();
	/**
	 * The process this JVM started, or null if none was started or it was stopped; a server found
	 * already listening is not tracked here.
	 */
	private static Process process;

	private TestServer() {
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			// With a 200 ms timeout, a refused or silent port counts as not listening.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes everything below the folder but keeps the folder itself; each child is emptied
	 * before its delete, since File.delete fails on a non-empty directory.
	 */
	private static void clear(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				clear(child);
				child.delete();
			}
		}
	}

	/** Starts the server if it is not running, on an empty folder. */
	static synchronized void start() throws Exception {
		ROOT.mkdirs();
		clear(ROOT);
		if (listening(80) && listening(443)) {
			return;
		}
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("server.classes"), "server.ContentServer", ROOT.getPath(),
				System.getProperty("server.keystore"), System.getProperty("server.storepass")).inheritIO().start();
		final Process started = process;
		// Ends the server with the test JVM even if stop is never called.
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		long end = System.currentTimeMillis() + 20000;
		while (!(listening(80) && listening(443))) {
			// Fails if the process has exited, or 20 seconds pass without both ports answering.
			assertTrue("content server did not start", process.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static synchronized void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	static File put(String path, byte[] content) throws IOException {
		File file = new File(ROOT, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}

	static File put(String path, String text) throws IOException {
		return put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** android/article.zip holding article.html and one image in article_files/. */
	static void putArticle(String article, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A directory entry, then the image inside it, then the page, all written into the
			// in-memory buffer before it goes to ROOT.
			zip.putNextEntry(new ZipEntry(article + "_files/"));
			zip.putNextEntry(new ZipEntry(article + "_files/page0.png"));
			zip.write(png(30, 40));
			zip.putNextEntry(new ZipEntry(article + ".html"));
			zip.write(TestFiles.articleHtml(article, 1, text).getBytes(StandardCharsets.UTF_8));
		}
		put("android/" + article + ".zip", bytes.toByteArray());
	}
}
