/*
 * Loads the page images of a range of an article for a flip view on a background thread, with a
 * spinner shown from onPreExecute until onPostExecute. The background step parses the article's
 * saved HTML, takes the src of each img from startPage to endPage, and decodes either cached
 * high-res copies or the article's own image files into viewFlip.imageList. onPostExecute then
 * gives those bitmaps to viewFlip's page image views and ties the seek bar to the flipper. Results
 * pass through fields of the ViewFlip, so onPostExecute reads the lists the background step
 * filled.
 */
package nl.ralrovia.android;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Class that loads the bitmaps in the background and displays a progress
 * indicator meanwhile.
 */
public class FlipBitmapLoader extends AsyncTask<Void, Void, Void> {
    /**
     * Starts true and is switched off for the whole batch when any page in the range lacks a
     * cached high-res file or the memory class is under 20, so every page in the batch is decoded
     * from the same source.
     */
    boolean useHighRes = true;
    final ViewFlip viewFlip;
    Context context;



    /**
     * The context supplies the external files and cache directories and owns the progress dialog;
     * viewFlip receives every result.
     */
    public FlipBitmapLoader(ViewFlip v, Context c) {
            super();
            this.viewFlip = v;
            this.context = c;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        return this.loadBitmaps(arg0);
    }

    /**
     * Returns null on every path; its real output is viewFlip.pageList and viewFlip.imageList. If
     * the HTML cannot be read it returns before either list is created.
     */
    protected Void loadBitmaps(Void... params) {
        // Prepare a parser to address each img src
        Document doc = null;
        // The article's HTML is read as articleName.html from the app's external files directory;
        // its images are read from the articleName_files folder beside it.
        File wd = new File(this.context.getExternalFilesDir(null)
                + File.separator + this.viewFlip.articleName + ".html");
        try {
            // A null charset lets jsoup detect the encoding from the document itself.
            doc = Jsoup.parse(wd, null);
        } catch (IOException e) {
            e.printStackTrace();
            FlurryAgent.onError("ViewFlip", " parsing html ", e);
            return null;
        }

        Elements cSplits;
        String[] attrs;
        viewFlip.pageList = new ArrayList<String>();

        // indexing <img within selection range.
        cSplits = doc.getElementsByTag("img");
        // Indexes count all img tags and the range is inclusive, so startPage 2 and endPage 4 read
        // the third to fifth images. The src is split on slashes and part 2 kept as the file name,
        // so a src like a/b/c.jpg gives c.jpg.
        for (int i = viewFlip.startPage; i <= viewFlip.endPage; i++) {
            // using our knowledge of the html structure to extract each img src
            attrs = cSplits.get(i).attr("src").split("/");
            viewFlip.pageList.add(attrs[2]); // src attr.
            if (!this.isHighResCached("highres_" + attrs[2])) {
                useHighRes = false;
            }
        }

        viewFlip.imageList = new ArrayList<Bitmap>();
        // possibly the most memory-friendlier method of creating a Bitmap from
        // file.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Purgeable, input-shareable bitmaps let the system reclaim their pixel memory and decode
        // again from the kept input when needed.
        options.inPurgeable = true;
        options.inInputShareable = true;

        DisplayMetrics metrics = new DisplayMetrics();
        // check the screen width, and height, we'll need them to set position &
        // scale.
        ((WindowManager) viewFlip.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // get the memory class of the dalvik
        final int memClass = ((ActivityManager) viewFlip
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        FlurryAgent.logEvent("ViewFlip  Memoryclass = "
                + Integer.toString(memClass));
        // Below a memory class of 32 each image is decoded at half width and half height, a
        // quarter of the pixels; below 20 the high-res copies are dropped as well.
        if (memClass < 32)
        {
            options.inSampleSize = 2;
            if (memClass < 20) {
                useHighRes = false;
            }
        }

        Log.i("highres", "" + useHighRes);
        Bitmap nu;
        try {
            // Walks pageList in order, so imageList index i holds page startPage + i. An exception
            // ends the loop, leaving imageList with only the pages decoded before it.
            for (int i = 0; i <= viewFlip.endPage - viewFlip.startPage; i++) {
                // High-res files are read from the cache directory under a highres_ prefix;
                // otherwise the file comes from the article's _files folder.
                nu = BitmapFactory
                        .decodeFile(
                                (useHighRes ? this.context.getCacheDir()
                                        + File.separator + "highres_"
                                        + viewFlip.pageList.get(i)
                                        : this.context.getExternalFilesDir(null)
                                                + File.separator
                                                + this.viewFlip.articleName
                                                + "_files" + File.separator
                                                + viewFlip.pageList.get(i)),
                                options);
                if (useHighRes) {
                    // Height over width of the decoded image, e.g. 1200 tall by 800 wide gives
                    // 1.5.
                    float scale = (float) options.outHeight
                            / (float) options.outWidth;
                    Log.i("scale", Float.toString(scale) + " "
                            + options.outHeight + " " + options.outWidth);
                    // fit the image to the screen, keeping its aspect ratio
                    float limitingHeight = screenHeight / scale;
                    // limitingHeight is the width that matches the screen height, limitingWidth
                    // the height that matches the screen width; with scale 1.5, a 1280x800 screen
                    // gives 533 and an 800x1280 screen gives 1200.
                    float limitingWidth = screenWidth * scale;
                    Log.i("dimensions", limitingHeight + "  " + screenHeight
                            + "   " + screenWidth + "  " + limitingWidth);

                    // In landscape the image is fitted to the screen height, in portrait to the
                    // screen width; the other side follows the aspect ratio and can exceed the
                    // screen.
                    if (screenWidth > screenHeight) {
                        nu = Bitmap.createScaledBitmap(nu,
                                (int) limitingHeight, screenHeight, true);
                        viewFlip.imageList.add(nu);
                    } else {
                        nu = Bitmap.createScaledBitmap(nu, screenWidth,
                                (int) limitingWidth, true);
                        viewFlip.imageList.add(nu);
                    }
                } else {
                    // Low-res bitmaps are kept at their decoded size.
                    viewFlip.imageList.add(nu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are reported to Flurry, not rethrown, so onPostExecute still runs with
            // whatever was loaded.
            FlurryAgent.onError("ViewFlip", "Loading Bitmaps", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after loadBitmaps and dismisses the spinner opened in
        // onPreExecute.
        super.onPostExecute(result);
        // Load bitmaps in the pages

        viewFlip.progressDialog.dismiss();
        viewFlip.flipper = (ViewFlipper) viewFlip.findViewById(R.id.flipper);
        // With startPage 3 and endPage 5 the maximum is 3000.
        viewFlip.seekBar.setMax(1000 + (viewFlip.endPage - viewFlip.startPage)
                * 1000);// 1000 ticks of the bar per page.

        // bindPageImages runs before the loop below, which fills viewFlip.pageImages in order from
        // imageList; only as many views get a bitmap as were decoded.
        viewFlip.bindPageImages();

        // only the pages that loaded get a bitmap
        for (int i = 0; i < viewFlip.imageList.size(); i++) {
            // assign bitmaps
            viewFlip.pageImages[i].setImageBitmap(viewFlip.imageList.get(i));
        }
        // Listen to seekbar changes, and move ViewFlipper accordingly
        viewFlip.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // go to the anticipated page.

                if (progress <= 999 + (viewFlip.endPage - viewFlip.startPage)
                        * 1000) {
                    // progress / 1000 picks the flipper child, so 2500 shows child 2; only values
                    // up to 999 + 1000 × (endPage − startPage) switch the child, so the bar's
                    // maximum leaves the current page shown.
                    viewFlip.flipper.setDisplayedChild(progress / 1000);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Checks only that the file exists in the cache directory; callers pass the name already
     * carrying the highres_ prefix.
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
     * Passes updates to the superclass; doInBackground never publishes any.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        this.updateProgress(values);
    }

    /**
     * Runs on the UI thread before the background step; the dialog is stored on viewFlip so
     * onPostExecute can dismiss it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        viewFlip.progressDialog = new ProgressDialog(this.context);
        viewFlip.progressDialog.setMessage("Loading...");

        viewFlip.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        viewFlip.progressDialog.show();
    }

}
