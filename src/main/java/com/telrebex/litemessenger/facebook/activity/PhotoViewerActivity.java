/*
 * Full-screen pager of photos given as a list of URLs, with a titled toolbar and save and share
 * buttons. onCreate reads the URL list, title and start index from the launching intent or, after
 * recreation, from saved state, and hands them to PhotoFragmentAdapter, which builds one
 * PhotoFragmentItem per URL. Each item loads its image with Glide into a zoomable
 * PhotoViewAttacher and reports taps back so the activity can toggle its chrome. Save uses
 * DownloadManager when it is available and otherwise DownloadTask, which fetches the bitmap
 * through Glide off the main thread under a wake lock. Share sends the current URL as plain text.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.custome.CustomViewPager;
import com.telrebex.litemessenger.facebook.custome.PhotoClickListener;
import com.telrebex.litemessenger.facebook.custome.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewerActivity extends AppCompatActivity implements PhotoClickListener {

    /**
     * These keys serve both the launching intent and the saved-state bundle, so both branches in
     * onCreate read the same names.
     */
    public static final String PHOTOS_URL = "photo_url";
    public static final String TITLE_STRING = "title_key";
    public static final String START_POS = "start_position";
    private ArrayList<String> urls;
    private CustomViewPager viewPager;
    private PhotoFragmentAdapter photosAdapter;
    private View saveButton;
    private View shareButton;
    /**
     * True while the action bar and buttons are hidden; hide flips it on every photo tap.
     */
    private boolean isHidden;
    private String title;
    private Toolbar toolbar;
    /**
     * Index of the page to open. onSaveInstanceState overwrites it with the current page.
     */
    private int startPos;
    /**
     * downloadByAsyncTask creates this dialog before the task starts; DownloadTask then shows it,
     * updates it and dismisses it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        saveButton = findViewById(R.id.save_image);
        shareButton = findViewById(R.id.share_image);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (CustomViewPager) findViewById(R.id.photo_viewer_view_pager);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A null bundle means a fresh launch, so the extras come from the intent. Otherwise the
        // values from onSaveInstanceState win. A missing START_POS falls back to 0, the first
        // photo.
        if (savedInstanceState == null) {
            urls = getIntent().getStringArrayListExtra(PHOTOS_URL);
            title = getIntent().getStringExtra(TITLE_STRING);
            startPos = getIntent().getIntExtra(START_POS, 0);
        } else {
            urls = savedInstanceState.getStringArrayList(PHOTOS_URL);
            title = savedInstanceState.getString(TITLE_STRING);
            startPos = savedInstanceState.getInt(START_POS, 0);
        }

        Log.e(PhotoViewerActivity.class.getName(), startPos + " ");
        photosAdapter = new PhotoFragmentAdapter(getSupportFragmentManager(), this);
        // The adapter is attached first so that setCurrentItem has pages to select.
        viewPager.setAdapter(photosAdapter);
        viewPager.setCurrentItem(startPos);
        setTitle(title);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The index is read from the pager at click time, so the photo on screen is
                    // the one saved. Any exception, such as from a null URL list, is printed and
                    // the click does nothing.
                    int index = viewPager.getCurrentItem();
                    String url = urls.get(index);
                    downloadCurrentUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int index = viewPager.getCurrentItem();
                    String url = urls.get(index);
                    // This shares the URL text, not the image bytes. If no app handles
                    // ACTION_SEND, startActivity throws ActivityNotFoundException, and the catch
                    // absorbs it.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setType("text/plain");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(PHOTOS_URL, urls);
        outState.putString(TITLE_STRING, title);
        // Saves the current page under START_POS, so recreation reopens the same photo instead of
        // the original start position.
        outState.putInt(START_POS, viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, and the call still falls through to super,
                // whose result is returned.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE for this process or its caller. It only reports the grant and
     * never requests it, so downloadCurrentUrl stops with a toast when the permission is missing.
     */
    public static boolean checkWriteExternalPermission(Context context) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPhotoClick() {
        hide();
    }

    public void hide() {
        // Reads the old state before flipping it. When the chrome is shown (false), a tap hides
        // the bar and sets both buttons GONE, and isHidden becomes true; the next tap reverses all
        // three.
        if (!isHidden) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }

        saveButton.setVisibility(isHidden ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(isHidden ? View.VISIBLE : View.GONE);

        isHidden = !isHidden;
    }

    /**
     * An inner class, so getItem and getCount read the activity's urls field directly; the list
     * must be set before the adapter is attached.
     */
    private class PhotoFragmentAdapter extends FragmentStatePagerAdapter {

        PhotoClickListener listener;

        public PhotoFragmentAdapter(FragmentManager fm, PhotoClickListener listener) {
            super(fm);
            this.listener = listener;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment whose arguments carry only its URL; the tap listener
            // is set on the instance.
            PhotoFragmentItem fragment = PhotoFragmentItem.instanciate(urls.get(position));
            fragment.setListener(listener);
            return fragment;
        }

        @Override
        public int getCount() {
            // A missing URL list gives zero pages instead of a null dereference.
            return urls == null ? 0 : urls.size();
        }

    }

    /**
     * One pager page. It keeps its URL in its arguments, shows a progress bar until Glide
     * finishes, and forwards taps on the photo to its listener.
     */
    public static class PhotoFragmentItem extends Fragment {
        public static final String URL_KEY = "url_key";
        private String photoUrl;
        private ImageView fullImageView;
        private PhotoViewAttacher mAttacher;
        private ProgressBar progressBar;
        private PhotoClickListener listener;

        /**
         * The argument bundle is kept by the framework across recreation, unlike plain fields.
         */
        public static PhotoFragmentItem instanciate(String url) {
            PhotoFragmentItem fragment = new PhotoFragmentItem();
            Bundle args = new Bundle();
            args.putString(URL_KEY, url);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The URL is read back here, before onViewCreated uses it to load the image.
            photoUrl = getArguments().getString(URL_KEY);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_photo_viewer_item, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            fullImageView = (ImageView) view.findViewById(R.id.fullSizedImage);
            progressBar = (ProgressBar) view.findViewById(R.id.image_progress);
            // The attacher adds zoom and tap detection to the plain ImageView and is released in
            // onDestroy.
            mAttacher = new PhotoViewAttacher(fullImageView);
            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // A null listener makes taps do nothing; the listener is a plain field and is
                    // not stored in the arguments.
                    if (listener != null) {
                        listener.onPhotoClick();
                    }
                }

                @Override
                public void onOutsidePhotoTap() {

                }
            });
            loadImage(photoUrl);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mAttacher.cleanup();
        }

        private void loadImage(String url) {
            Glide.with(getActivity())
                    .load(url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // On failure only the spinner is hidden; returning false leaves
                            // Glide's normal error handling of the target in place.
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // After a successful load, the view fills its RelativeLayout parent.
                            // update then makes the attacher recompute its zoom for the new
                            // drawable and size. Returning false lets Glide still set the drawable
                            // into the view.
                            fullImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                            progressBar.setVisibility(View.GONE);
                            mAttacher.update();
                            return false;
                        }
                    })
                    .into(fullImageView);
        }

        public PhotoClickListener getListener() {
            return listener;
        }

        public void setListener(PhotoClickListener listener) {
            this.listener = listener;
        }
    }


    /**
     * Saves the URL into the public Downloads folder under a name built from the current time.
     * Without the storage permission it stops with a toast. Without a usable DownloadManager it
     * hands off to downloadByAsyncTask. Otherwise it enqueues a request, so the system performs
     * the download and notifies when it completes.
     */
    public void downloadCurrentUrl(String URL) {
        if (!checkWriteExternalPermission(this)) {
            Toast.makeText(this, "No permission to write on storage!", Toast.LENGTH_LONG).show();
            return;
        }
        if (!Utils.isDownloadManagerAvailable(this)) {
            downloadByAsyncTask(URL);
            return;
        }
        // use DownloadManager to download the image
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL));
        request.setDescription("Facebook image");
        request.setTitle("Downloading by Light");

        // allowScanningByMediaScanner and setNotificationVisibility need API 11, so older devices
        // get the request without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // The name is year-month-day-hour-minute-second with no padding; Calendar.MONTH counts
        // from 0.
        Calendar cal = Calendar.getInstance();
        StringBuilder strBuild = new StringBuilder();
        strBuild.append(cal.get(Calendar.YEAR));
        strBuild.append("-" + cal.get(Calendar.MONTH));
        strBuild.append("-" + cal.get(Calendar.DAY_OF_MONTH));
        strBuild.append("-" + cal.get(Calendar.HOUR_OF_DAY));
        strBuild.append("-" + cal.get(Calendar.MINUTE));
        strBuild.append("-" + cal.get(Calendar.SECOND));
        // The extension comes from the part before any query string. For photo.jpg?w=1 that part
        // ends in .jpg, so .jpg is added; a URL ending in neither gets no extension.
        if (URL.split("\\?")[0].endsWith(".jpg")) {
            strBuild.append(".jpg");
        }
        if (URL.split("\\?")[0].endsWith(".gif")) {
            strBuild.append(".gif");
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, strBuild.toString());

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once, and the system download service carries out the transfer.
        manager.enqueue(request);
    }


    /**
     * use Asynk thread to download image
     * if the downloadManager is not available.
     *
     * @param URL image url
     */
    private void downloadByAsyncTask(String URL) {
        // The dialog must exist before execute, because onPreExecute shows this same field.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("A message");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelable, so the back key cancels the dialog, and that cancels the task through the
        // listener below.
        mProgressDialog.setCancelable(true);

        // execute this when the downloader must be fired
        final DownloadTask downloadTask = new DownloadTask(this);
        downloadTask.execute(URL);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) may interrupt the worker thread, and AsyncTask then calls
                // onCancelled instead of onPostExecute.
                downloadTask.cancel(true);
            }
        });
    }


    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Runs off the main thread because Glide's get blocks until the bitmap arrives. Returns
         * null on success or the exception text on failure, and onPostExecute turns either into a
         * toast. Only urls[0] is used.
         */
        @Override
        protected String doInBackground(String... urls) {

            try {
                Calendar cal = Calendar.getInstance();
                StringBuilder strBuild = new StringBuilder();
                strBuild.append(cal.get(Calendar.YEAR));
                strBuild.append("-" + cal.get(Calendar.MONTH));
                strBuild.append("-" + cal.get(Calendar.DAY_OF_MONTH));
                strBuild.append("-" + cal.get(Calendar.HOUR_OF_DAY));
                strBuild.append("-" + cal.get(Calendar.MINUTE));
                strBuild.append("-" + cal.get(Calendar.SECOND));
                // Unlike downloadCurrentUrl, any URL that does not end in .gif gets .jpg here, so
                // the file always has an extension.
                if (urls[0].split("\\?")[0].endsWith(".gif")) {
                    strBuild.append(".gif");
                } else {
                    strBuild.append(".jpg");
                }
                // load the image as a bitmap at its original size
                Bitmap bitmap = Glide.with(context).load(urls[0]).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                File externalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), strBuild.toString());
                FileOutputStream fostream = new FileOutputStream(externalFile);
                try {
                    // The bitmap is compressed as JPEG at quality 100, and the finally block
                    // closes the stream even if compress or flush throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fostream);
                    fostream.flush();
                } finally {
                    fostream.close();
                }


            } catch (ExecutionException e) {
                Log.e("DownloadTask", e.getMessage());
                return e.toString();
            } catch (Exception e) {
                Log.e("DownloadTask", e.getMessage());
                Log.e("DownloadTask", e.getMessage());
                return e.toString();
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The tag is this task's class name; the lock is released in onPostExecute, or in
            // onCancelled when the dialog is cancelled.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The lock is acquired without a timeout, so it is released on both ways the task can
            // end below.
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The first progress value switches the dialog from indeterminate to a bar from 0 to
            // 100.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after an uncancelled doInBackground, where a null result
            // means success.
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "File saved in Download folder", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancel.
            mWakeLock.release();
        }
    }

}
