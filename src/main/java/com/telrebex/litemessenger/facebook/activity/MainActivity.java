/*
 * Shows the mobile site in one WebView and switches sections by loading their urls into it. An
 * intent with the action "from_notification" opens its url, and an ACTION_SEND intent with an
 * image type leads to the share prompt, both at creation and in onNewIntent. The message and
 * notification counts live in static fields of FacebookLightApplication; the receiver only redraws
 * them, and it is registered only between onResume and onPause. Every dialog goes through
 * showAlertDialog. PageClient sends image links to the photo viewer and adds a stylesheet to each
 * finished page.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.telrebex.litemessenger.facebook.FacebookLightApplication;
import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.service.LiteServerConnectionService;
import com.telrebex.litemessenger.facebook.service.ScrapeSharingUrlService;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The site in a WebView, with the sections in the toolbar and the bottom bar, the counts of new
 * messages and notifications, and the remove-ads and image-share dialogs.
 */
public class MainActivity extends AppCompatActivity {
    public static final String MESSAGES_URL = "https://m.facebook.com/messages";
    public static final String FRIEND_REQUESTS_URL = "https://m.facebook.com/friends/center/requests/";
    public static final String NOTIFICATIONS_URL = "https://m.facebook.com/notifications";
    public static final String MENU_URL = "https://m.facebook.com/bookmarks/";
    /**
     * The encoded image url is appended directly after "?u=", so it becomes the value of the u
     * parameter.
     */
    public static final String SHARER_URL = "https://m.facebook.com/sharer.php?u=";

    /**
     * Package-private so the tests can check that a dismissed dialog cleared it.
     */
    boolean isAlertDialogShowing;
    private WebView webView;
    /**
     * Both labels stay null until setTextViewForNotification supplies them, and showCounts does
     * nothing until then.
     */
    private TextView messageCountTv;
    private TextView notificationCountTv;

    /**
     * The intent's content is ignored; the counts were already changed in the static fields, so
     * this only redraws them.
     */
    private final BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCounts();
        }
    };

    /**
     * A toolbar action view: it sends its clicks to the subclass and carries the given name.
     */
    static abstract class MyMenuItemStuffListener implements View.OnClickListener {
        /**
         * The constructor registers the new object as the view's click listener, so creating it is
         * enough to keep it alive. The content description makes the view findable by that text,
         * which is how the tests locate the message icon.
         */
        MyMenuItemStuffListener(View actionView, String className) {
            actionView.setOnClickListener(this);
            actionView.setContentDescription(className);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        webView = (WebView) findViewById(R.id.webview);
        // JavaScript must be on because onPageFinished injects the stylesheet through a
        // javascript: url.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageClient());
        String notificationUrl = getNotificationUrl(getIntent());
        // A notification url takes priority; without one the default news feed from the
        // preferences is loaded.
        webView.loadUrl(notificationUrl != null ? notificationUrl : AppPreferences.INSTANCE.getDefaultNewsfeedUrl());
        // A share from another app can be what starts the activity, so the prompt is checked here
        // as well as in onNewIntent.
        askToShareImage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was created with.
        setIntent(intent);
        String notificationUrl = getNotificationUrl(intent);
        // Any other intent, a share included, leaves the current page loaded.
        if (notificationUrl != null) {
            webView.loadUrl(notificationUrl);
        }
        askToShareImage(intent);
    }

    private static String getNotificationUrl(Intent intent) {
        // Only a "from_notification" action yields a url. A missing extra also gives null, so the
        // default feed loads on create and nothing reloads on a new intent.
        return "from_notification".equals(intent.getAction()) ? intent.getStringExtra("url_from_notification") : null;
    }

    private void askToShareImage(Intent intent) {
        // The null check comes before startsWith. For example "image/png" passes, while
        // "text/plain" or a missing type does not.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null && intent.getType().startsWith("image/")) {
            showAlertDialog(new AlertDialog.Builder(this)
                    .setTitle(R.string.share_image_title)
                    .setMessage(R.string.share_image_message)
                    .setPositiveButton(R.string.yes, new ShareImageTrueListener(this, intent))
                    .setNegativeButton(R.string.no, new ShareImageFalseListener(this, intent)));
        }
    }

    /**
     * One dialog at a time: the flag is set here and cleared when the dialog goes.
     */
    private void showAlertDialog(AlertDialog.Builder builder) {
        // A second request while a dialog is open is dropped, not queued. For example, tapping
        // remove ads while the share prompt is up does nothing.
        if (isAlertDialogShowing) {
            return;
        }
        isAlertDialogShowing = true;
        // Setting the dismiss listener here means every way of closing the dialog, including yes,
        // no and back, clears the flag.
        builder.setOnDismissListener(new AlertDismissListener(this)).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FacebookLightApplication.mainActivityIsRunning = true;
        IntentFilter filter = new IntentFilter("new_message");
        filter.addAction("new_notification");
        // This registration is paired with the unregister in onPause; calling either one without
        // the other would throw.
        registerReceiver(countReceiver, filter);
        // Broadcasts sent while the activity was paused were missed, so the counts are redrawn on
        // resume.
        showCounts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FacebookLightApplication.mainActivityIsRunning = false;
        unregisterReceiver(countReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // These listeners are created only for their side effect: each constructor attaches itself
        // to its action view.
        new NewsfeedIconListener(this, actionView(menu, R.id.menu_newsfeed), "NewsfeedIconListener");
        new MessageIconListener(this, actionView(menu, R.id.menu_messages), "MessageIconListener");
        new FriendRequestsIconListener(this, actionView(menu, R.id.menu_friends), "FriendRequestsIconListener");
        new NotificationIconListener(this, actionView(menu, R.id.menu_notifications), "NotificationIconListener");
        // The item hides once upgraded; upgrade_remove_ads invalidates the menu so this method
        // runs again.
        menu.findItem(R.id.menu_remove_ads).setVisible(!AppPreferences.INSTANCE.isUpgraded());
        return true;
    }

    private static View actionView(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        // The action layout must be a TextView, or this cast throws. The item's title becomes its
        // text.
        TextView actionView = (TextView) item.getActionView();
        actionView.setText(item.getTitle());
        return actionView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only remove ads is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.menu_remove_ads) {
            showAlertDialog(new AlertDialog.Builder(this)
                    .setTitle(R.string.remove_ads)
                    .setMessage(R.string.remove_ads_message)
                    .setPositiveButton(R.string.yes, new RemoveAdsClickListener(this))
                    .setNegativeButton(R.string.no, new EmptyClickListener(this)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onNewsfeedIconSelected() {
        openSection(AppPreferences.INSTANCE.getDefaultNewsfeedUrl(), false);
    }

    public void onMessageIconSelected() {
        // The count is zeroed before the redraw, so the badge hides (count 0 gives GONE).
        FacebookLightApplication.messageCount = 0;
        showCounts();
        openSection(MESSAGES_URL, true);
    }

    public void onFriendRequestsIconSelected() {
        openSection(FRIEND_REQUESTS_URL, false);
    }

    public void onNotificationIconSelected() {
        FacebookLightApplication.notificationCount = 0;
        FacebookLightApplication.currentNotifNotifications.clear();
        showCounts();
        openSection(NOTIFICATIONS_URL, false);
    }

    public void onMainMenuSelect() {
        openSection(MENU_URL, false);
    }

    private void openSection(String url, boolean isChatScreen) {
        // The flag is set before loading, so it is true only while the messages section is
        // opening.
        FacebookLightApplication.isChatScreenOpening = isChatScreen;
        webView.loadUrl(url);
    }

    // Nothing counts friend requests or news feed items, so only these two labels are kept.
    public void setTextViewForNotification(TextView message, TextView friend, TextView newsfeed, TextView notification) {
        messageCountTv = message;
        notificationCountTv = notification;
        showCounts();
    }

    private void showCounts() {
        // Both labels are assigned together in setTextViewForNotification, so checking one decides
        // for both.
        if (messageCountTv != null) {
            showCount(messageCountTv, FacebookLightApplication.messageCount);
            showCount(notificationCountTv, FacebookLightApplication.notificationCount);
        }
    }

    private static void showCount(TextView label, int count) {
        label.setText(String.valueOf(count));
        // For example, 3 shows "3" and is visible, while 0 hides the label entirely.
        label.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the store for the purchase; only a paid one turns the ads off and is registered.
     */
    public void upgrade_remove_ads() {
        if (!BillingService.purchase(this, "remove_ads")) {
            Toast.makeText(this, R.string.not_paid_message, Toast.LENGTH_LONG).show();
            return;
        }
        // The preference is saved before the service starts, so the form the service builds reads
        // isUpgraded as true.
        AppPreferences.INSTANCE.setUpgradedRemovedAds();
        FacebookLightApplication.isShowAds = false;
        Intent registerUpgradedIntent = new Intent(this, LiteServerConnectionService.class);
        registerUpgradedIntent.setAction("update_upgrade_actions");
        startService(registerUpgradedIntent);
        supportInvalidateOptionsMenu();
    }

    /**
     * Uploads the shared image, then opens the site's share page for its url. With a preview, the
     * site is first asked to scrape the url so that the post shows the image.
     */
    public void handleShareImageToWall(Intent intent, final boolean withPreview) throws FileNotFoundException {
        // A missing stream throws FileNotFoundException to the caller before the progress dialog
        // appears.
        InputStream imageStream = getContentResolver().openInputStream((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.uploading), true);
        // Each upload is named by the current time in milliseconds under shared_images/.
        new StorageReference(this, "shared_images/" + System.currentTimeMillis() + ".jpg")
                .putStream(imageStream)
                .addOnFailureListener(new UploadFailureListener(this, progressDialog))
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        progressDialog.dismiss();
                        String imageUrl = uri.toString();
                        // With a preview, the scrape request is started before the share page
                        // loads.
                        if (withPreview) {
                            Intent scrapeIntent = new Intent(MainActivity.this, ScrapeSharingUrlService.class);
                            scrapeIntent.putExtra(ScrapeSharingUrlService.SCRAPE_URL_KEY, imageUrl);
                            startService(scrapeIntent);
                        }
                        // Uri.encode keeps the image url's own "?" and "&" from splitting the u
                        // parameter.
                        webView.loadUrl(SHARER_URL + Uri.encode(imageUrl));
                    }
                });
    }

    private class PageClient extends WebViewClient {

        /**
         * A link to an image file opens in the photo viewer instead of the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The query is cut off first and the match ignores case. For example, ".../1.jpg?x=1"
            // is tested as ".../1.jpg" and opens the viewer, while "home.php" returns false and
            // the WebView loads it itself.
            if (!url.split("\\?")[0].matches("(?i).*\\.(jpg|png|gif)")) {
                return false;
            }
            Intent photoIntent = new Intent(MainActivity.this, PhotoViewerActivity.class);
            // The viewer takes a list of urls, so the single url is wrapped in one.
            photoIntent.putStringArrayListExtra(PhotoViewerActivity.PHOTOS_URL, new ArrayList<>(Collections.singletonList(url)));
            startActivity(photoIntent);
            return true;
        }

        /**
         * Adds the stylesheet that DownloadCssTask copied for this kind of page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // "/messages" is tested first, then "/video", and everything else gets the default.
            // MESSAGES_URL therefore picks messages_sections_style.css.
            String styleName = url.contains("/messages") ? "messages_sections_style.css"
                    : url.contains("/video") ? "video_style.css" : "all_others_style_notop.css";
            try {
                // If the file is missing, an IOException is thrown and caught, and the page stays
                // unstyled.
                byte[] style = Files.readAllBytes(new File(getFilesDir(), styleName).toPath());
                // NO_WRAP keeps newlines out of the quoted script string; window.atob decodes the
                // text back inside the page.
                view.loadUrl("javascript:(function(){var s=document.createElement('style');s.innerHTML=window.atob('"
                        + Base64.encodeToString(style, Base64.NO_WRAP) + "');document.head.appendChild(s);})()");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
