/*
 * Drives the photo viewer activity under Robolectric, with each test building it through start
 * from two photo URLs, a title and a start position of 1. The tests then work the controls of the
 * page that is shown: the tap that hides or shows the action bar and the save and share buttons,
 * sharing, and saving. Saving is checked both through the download manager and through the
 * fallback task with its success, error and cancel outcomes. The main looper is idled after each
 * step that posts work, so the assertions see that work's results.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.TestSite;
import com.telrebex.litemessenger.facebook.custome.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {
    // Nothing listens there, so the image loads fail at once.
    private static final String FIRST = "http://127.0.0.1:9/photos/1.jpg";
    private static final String SECOND = "http://127.0.0.1:9/photos/2.jpg?size=big";

    /**
     * Kept in a field so recreationKeepsTheShownPage can recreate the activity and then read the
     * new instance through the same controller.
     */
    private ActivityController<PhotoViewerActivity> controller;

    /**
     * START_POS of 1 makes the second URL the current page, and setup takes the activity through
     * create, start, resume and visible. The looper is then idled so work posted during setup has
     * run before the activity is returned.
     */
    private PhotoViewerActivity start(String second) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
                .putStringArrayListExtra(PhotoViewerActivity.PHOTOS_URL, new ArrayList<>(Arrays.asList(FIRST, second)))
                .putExtra(PhotoViewerActivity.TITLE_STRING, "Ann's photos")
                .putExtra(PhotoViewerActivity.START_POS, 1);
        controller = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Sends a down and then an up at the same point, 50 ms apart, so the view receives one
     * complete short touch.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void pagesOfPhotosWithTapToHideAndShare() throws Exception {
        PhotoViewerActivity activity = start(SECOND);
        CustomViewPager pager = activity.findViewById(R.id.photo_viewer_view_pager);
        // Two pages, one for each URL, and page 1 is current because START_POS was 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Ann's photos", activity.getTitle().toString());

        // The page's fragment is cast to PhotoFragmentItem so that views inside its layout can be
        // looked up.
        View page = ((PhotoViewerActivity.PhotoFragmentItem) pager.getAdapter().instantiateItem(pager, 1)).getView();
        View progress = page.findViewById(R.id.image_progress);
        // Polls at most 250 times with a 20 ms sleep each, about 5 seconds, idling the looper each
        // round until the failed load hides the progress view.
        for (int i = 0; i < 250 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ImageView photo = page.findViewById(R.id.fullSizedImage);
        // A 100 by 100 bitmap gives the image view content, since the load from the unreachable
        // address gives none.
        photo.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();

        // The first tap hides the action bar and both buttons, and the second tap shows them
        // again, so each tap toggles.
        tap(photo);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.save_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.share_image).getVisibility());
        tap(photo);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_image).getVisibility());

        // Sharing sends the current page's URL as plain text, which here is SECOND because page 1
        // is shown.
        activity.findViewById(R.id.share_image).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(SECOND, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveNeedsStoragePermissionAndUsesTheDownloadManager() {
        PhotoViewerActivity activity = start(SECOND);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Without the storage permission, save only shows a toast and queues no download request.
        activity.findViewById(R.id.save_image).performClick();
        assertEquals("No permission to write on storage!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the downloads provider package as installed; with it present, the next save
        // goes through the download manager rather than the fallback task used in the next test.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        shadowOf(activity.getPackageManager()).installPackage(provider);
        activity.findViewById(R.id.save_image).performClick();

        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(SECOND, shadowOf(request).getUri().toString());
        String destination = shadowOf(request).getDestination().getPath();
        // The destination lies in the public downloads folder and ends in .jpg, even though SECOND
        // ends in a query string.
        assertTrue(destination, destination.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
        assertTrue(destination, destination.endsWith(".jpg"));
    }

    /**
     * Same polling as above made reusable: up to 250 rounds of a 20 ms sleep plus a looper idle.
     * It returns quietly on timeout, so the assertion that follows reports the failure.
     */
    private static void idleUntil(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void withoutTheDownloadManagerTheTaskSavesOrTellsOfTheFailure() throws Exception {
        TestSite site = new TestSite();
        site.pages.put("/photos/3.jpg", "a photo");
        // The second page's URL names the path stocked in site.pages, and no provider package is
        // installed, so save takes the fallback task.
        PhotoViewerActivity activity = start("https://m.facebook.com/photos/3.jpg");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder must exist before the first save for the write to succeed.
        downloads.mkdirs();

        activity.findViewById(R.id.save_image).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("File saved in Download folder", ShadowToast.getTextOfLatestToast());
        // Taking the first entry relies on the folder holding only the file this save wrote.
        File saved = downloads.listFiles()[0];
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);

        // A write that fails (here a file stands where the folder should) is told as an error.
        assertTrue(saved.delete() && downloads.delete() && downloads.createNewFile());
        // Clearing the earlier success toast makes idleUntil wait for the new one.
        ShadowToast.reset();
        activity.findViewById(R.id.save_image).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Download error: "));

        // Cancelling the progress dialog releases the task's wake lock.
        activity.findViewById(R.id.save_image).performClick();
        // The latest dialog is the progress dialog opened by this third save.
        ShadowDialog.getLatestDialog().cancel();
        idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        site.stop();
    }

    @Test
    public void recreationKeepsTheShownPage() {
        start(SECOND);
        ((CustomViewPager) controller.get().findViewById(R.id.photo_viewer_view_pager)).setCurrentItem(0);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((CustomViewPager) controller.get().findViewById(R.id.photo_viewer_view_pager)).getCurrentItem());
        assertEquals("Ann's photos", controller.get().getTitle().toString());
    }
}
