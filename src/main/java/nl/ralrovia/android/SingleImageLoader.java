/*
 * Works out, on a background thread behind a spinner, how large the article's image at startPage
 * should be drawn, then shows it in viewSingle's WebView through a small generated HTML page.
 * loadImageSize reads the article's HTML, finds the image file name, records in viewSingle.loaded
 * whether a cached high-res copy exists, and decodes only the file's bounds to fit it to the
 * screen. Its results stay in this task's fields, which showImage reads on the UI thread to pick
 * the image source, size and centering margin.
 */
package nl.ralrovia.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Class that measures the image in the background, displays a progress
 * indicator meanwhile and then shows the image in the WebView.
 */
public class SingleImageLoader extends AsyncTask<Void, Void, Void> {
    final ViewSingle viewSingle;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Parts of the img src split on slashes, with index 2 used as the file name; stays null when
     * the HTML cannot be parsed, which showImage checks.
     */
    String[] imgParts;
    /**
     * Start as the image's bounds; imgWidth is replaced by the fitted width when the height is the
     * limit.
     */
    int imgWidth, imgHeight;
    /**
     * True when the image is fitted to the screen height and centered horizontally; false when it
     * spans the screen width and is centered vertically.
     */
    boolean widthLimited = false;
    float screenWidthExact, screenHeightExact, aspectRatio,
            scaledHeightExact;
    int screenWidth, screenHeight, scaledHeight;

    public SingleImageLoader(ViewSingle v, Context c) {
        super();
        this.viewSingle = v;
        this.context = c;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadImageSize(params);
    }

    /**
     * Returns null on every path and leaves its results in fields; only the image's dimensions are
     * read, never its pixels.
     */
    protected Void loadImageSize(Void... params) {
        File wd = new File(this.context.getExternalFilesDir(null)
                + File.separator + this.viewSingle.articleName + ".html");
        Document doc = null;
        try {
            doc = Jsoup.parse(wd, null);
        } catch (IOException e) {
            FlurryAgent.onError("ViewSingle", " parsing html ", e);
            e.printStackTrace();
            doc = null;
            // Returns before imgParts is set, so showImage only dismisses the dialog.
            return null;
        }

        Elements bSpl = doc.getElementsByTag("img");
        // startPage is the index, among all img tags, of the image to show.
        String attrs = bSpl.get(viewSingle.startPage).attr("src");
        Log.i("full path", attrs);
        imgParts = attrs.split("/");
        Log.i("imgname", imgParts[2]);
        // find out if the hi-res image has been cached
        if (isHighResCached("highres_" + imgParts[2])) {
            // loaded is only ever set to true here; when it stays false the copy from the
            // article's _files folder is used.
            viewSingle.loaded = true;
        }

        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            DisplayMetrics metrics = new DisplayMetrics();
            // check the screen width, and height, we'll need them to set position &
            // scale.
            ((WindowManager) viewSingle.getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(metrics);
            screenWidthExact = metrics.widthPixels;
            screenHeightExact = metrics.heightPixels;
            screenWidth  = (int) screenWidthExact;
            screenHeight = (int) screenHeightExact;



            // Calculate the best fit
            bounds.inJustDecodeBounds = true; // decode just image size
            // With inJustDecodeBounds set, decodeFile builds no bitmap and only fills outWidth and
            // outHeight.
            if (viewSingle.loaded) {
                BitmapFactory.decodeFile(this.context.getCacheDir()
                        + File.separator + "highres_" + imgParts[2], bounds);
            } else {
                // otherwise use the image in the articles' folder
                BitmapFactory.decodeFile(this.context.getExternalFilesDir(null) + File.separator + this.viewSingle.articleName
                        + "_files" + File.separator + imgParts[2], bounds);
            }

            // Calculate image dimensions and compare to screen's
            imgWidth = bounds.outWidth;
            imgHeight = bounds.outHeight;
            // Width over height; the image is first fitted to the screen width, giving
            // scaledHeight = screenWidth / aspectRatio.
            aspectRatio = (float) imgWidth / (float) imgHeight;
            scaledHeightExact = screenWidth / aspectRatio;
            scaledHeight = (int) scaledHeightExact;
            // Either the width or the height should become exactly screen[*wise]
            // depending on the image's aspect.
            if (scaledHeight > screenHeight) {
                // If that height overflows, the height is fitted instead: a 1000x2000 image on a
                // 720x1280 screen gives 1440, capped to 1280, with width 640. A 2000x1000 image
                // gives 360 and keeps the full width.
                scaledHeight = screenHeight;
                imgWidth = (int) (scaledHeight * aspectRatio);
                widthLimited = true;
            }

        } catch (Exception e) {
            // Errors are reported to Flurry; fields keep the values set so far and showImage still
            // runs.
            FlurryAgent.onError("ViewSingle", " loading Bitmap ", e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs on the UI thread from onPostExecute. The four branches differ only in the src prefix,
     * the base URL and which margin centers the image.
     */
    protected void showImage(Void v) {
        super.onPostExecute(v);

        // show the image in the WebView
        progressDialog.dismiss();
        // no image was found when the article could not be read
        if (imgParts == null) {
            return;
        }
        FlurryAgent.logEvent("ViewSingle highres = ");
        if (viewSingle.loaded) {
            if (widthLimited) {
                // margin-left centers a height-fitted image, e.g. (720 − 640) / 2 = 40 px; the
                // viewport tag uses device pixels so these sizes line up with the measured screen.
                String ldata = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi, width=device-width' /><style type='text/css'>img { margin-left:"
                        + ((screenWidth - imgWidth) / 2)
                        + "px;}</style></head><body><img src='"
                        + "highres_"
                        + imgParts[2]
                        + "'height='"
                        + scaledHeight
                        + "' width='"
                        + imgWidth + "'/></body></html>";
                // The src is relative, so the base URL points at the cache directory holding the
                // highres_ file.
                viewSingle.webView.loadDataWithBaseURL("file://" + context.getCacheDir()
                        + File.separator, ldata, "text/html", "utf-8", null);
            } else {
                // margin-top centers a width-fitted image, e.g. (1280 − 360) / 2 = 460 px for a
                // 2000x1000 image on a 720x1280 screen.
                String ldata = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi, width=device-width' /><style type='text/css'>img {  margin-top:"
                        + ((screenHeight - scaledHeight) / 2)
                        + "px;}</style></head><body><img src='"
                        + "highres_"
                        + imgParts[2]
                        + "'height='"
                        + scaledHeight
                        + "' width='"
                        + screenWidth + "'/></body></html>";
                viewSingle.webView.loadDataWithBaseURL("file://" + context.getCacheDir()
                        + File.separator, ldata, "text/html", "utf-8", null);
            }
        } else {
            if (widthLimited) {
                String ldata = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi, width=device-width' /><style type='text/css'>img {  margin-left:"
                        + ((screenWidth - imgWidth) / 2)
                        + "px;}</style></head><body><img src='"
                        + imgParts[2]
                        + "'height='"
                        + scaledHeight
                        + "' width='"
                        + imgWidth + "'/></body></html>";
                // The base URL is the article's _files folder, so the bare file name resolves to
                // the copy stored with the article.
                viewSingle.webView.loadDataWithBaseURL("file://" + context.getExternalFilesDir(null) + File.separator +
                        this.viewSingle.articleName + "_files" + File.separator, ldata, "text/html", "utf-8", null);
            } else {
                String ldata = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi, width=device-width' /><style type='text/css'>img {  margin-top:"
                        + ((screenHeight - scaledHeight) / 2)
                        + "px;}</style></head><body><img src='"
                        + imgParts[2]
                        + "'height='"
                        + scaledHeight
                        + "' width='"
                        + screenWidth + "'/></body></html>";
                viewSingle.webView.loadDataWithBaseURL("file://" + context.getExternalFilesDir(null) + File.separator +
                        this.viewSingle.articleName + "_files" + File.separator, ldata, "text/html", "utf-8", null);
            }
        }
    }

    /**
     * True when the named file exists directly in the cache directory; the caller passes the name
     * with its highres_ prefix.
     */
    public boolean isHighResCached(String file) {
        String path = context.getCacheDir() + File.separator + file;
        File temp = new File(path);
        return temp.exists();
    }

    protected void updateProgress(Void... progress) {
        super.onProgressUpdate(progress);

    }

    /**
     * Passes updates to the superclass; loadImageSize never publishes any.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        this.updateProgress(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is held by this task and dismissed in showImage.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {
        // Hands the result to showImage, which calls the superclass's onPostExecute itself.
        this.showImage(result);
    }

}
