/*
 * Robolectric tests of MainActivity. Each test starts the activity through start(), which idles
 * the main looper, and then reads the WebView shadow's last loaded url. The counts and the ads
 * flag are reset before each test because the activity reads and writes them as static fields. The
 * billing answer is reset afterwards so that a paid state does not carry into the next test.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.telrebex.litemessenger.facebook.FacebookLightApplication;
import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.service.ScrapeSharingUrlService;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        FacebookLightApplication.messageCount = 0;
        FacebookLightApplication.notificationCount = 0;
        // Ads start on, so the remove-ads test can see the upgrade turn them off.
        FacebookLightApplication.isShowAds = true;
    }

    @After
    public void tearDown() {
        BillingService.answerPaidForTest(false);
    }

    private void start(Intent intent) {
        // setup runs create, start and resume, so the receiver is registered and
        // mainActivityIsRunning is true.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loadedUrl() {
        // The last loaded url also includes javascript: urls, which the stylesheet test relies on.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void tabsOpenTheirSectionsAndTheCountsShow() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(AppPreferences.INSTANCE.getDefaultNewsfeedUrl(), loadedUrl());
        assertTrue(FacebookLightApplication.mainActivityIsRunning);

        // Each row pairs a tab with its icon, in the same order as urls. Index 0 is messages, the
        // only tab expected to set isChatScreenOpening.
        int[][] tabs = {{R.id.action_message, R.id.message_icon}, {R.id.action_friend, R.id.friend_icon},
                {R.id.action_notification, R.id.notification_icon}, {R.id.action_newsfeed, R.id.newsfeed_icon}};
        String[] urls = {MainActivity.MESSAGES_URL, MainActivity.FRIEND_REQUESTS_URL, MainActivity.NOTIFICATIONS_URL,
                AppPreferences.INSTANCE.getDefaultNewsfeedUrl()};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i][0]).performClick();
            assertEquals(urls[i], loadedUrl());
            // The tapped tab's icon is expected to carry the selected colour filter.
            assertEquals(new PorterDuffColorFilter(BottomFragment.SELECTED_COLOR, PorterDuff.Mode.SRC_ATOP),
                    ((AppCompatImageView) activity.findViewById(tabs[i][1])).getColorFilter());
            assertEquals(i == 0, FacebookLightApplication.isChatScreenOpening);
        }
        activity.findViewById(R.id.action_menu).performClick();
        assertEquals(MainActivity.MENU_URL, loadedUrl());

        ArrayList<View> icons = new ArrayList<>();
        // The toolbar icon is found through the content description that MyMenuItemStuffListener
        // gave it.
        activity.getWindow().getDecorView().findViewsWithText(icons, "MessageIconListener", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icons.get(0).performClick();
        assertEquals(MainActivity.MESSAGES_URL, loadedUrl());

        // The count is set directly before the broadcast, because the receiver only redraws.
        FacebookLightApplication.messageCount = 3;
        activity.sendBroadcast(new Intent("new_message"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView messageCount = activity.findViewById(R.id.message_count_tv);
        assertEquals("3", messageCount.getText().toString());
        // A count of 3 makes the badge visible.
        assertTrue(messageCount.isShown());

        // newIntent on the running activity goes through onNewIntent, which loads the notification
        // url.
        controller.newIntent(new Intent("from_notification").putExtra("url_from_notification", "https://m.facebook.com/story.php?id=9"));
        assertEquals("https://m.facebook.com/story.php?id=9", loadedUrl());
        // Pausing unregisters the receiver and clears the running flag.
        controller.pause();
        assertFalse(FacebookLightApplication.mainActivityIsRunning);
    }

    @Test
    public void finishedPagesGetTheirStylesheetAndImageLinksOpenTheViewer() throws IOException {
        // Starting from a notification means the default feed is never loaded.
        start(new Intent("from_notification").putExtra("url_from_notification", "https://m.facebook.com/story.php?id=8"));
        assertEquals("https://m.facebook.com/story.php?id=8", loadedUrl());
        WebView webView = activity.findViewById(R.id.webview);
        byte[] style = "._5xu4 { color: red; }".getBytes();
        // This writes the file that onPageFinished reads from the files directory.
        Files.write(new File(activity.getFilesDir(), "messages_sections_style.css").toPath(), style);

        // Passing the messages url makes the client choose messages_sections_style.css.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.MESSAGES_URL);
        String script = loadedUrl();
        assertTrue(script, script.startsWith("javascript:"));
        // The file's bytes, Base64-encoded, must appear inside the injected script.
        assertTrue(script, script.contains(Base64.encodeToString(style, Base64.NO_WRAP)));

        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://m.facebook.com/home.php"));
        // The query is stripped before the extension check, yet the viewer still receives the full
        // url.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://scontent.example/p/1.jpg?x=1"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://scontent.example/p/1.jpg?x=1", viewer.getStringArrayListExtra(PhotoViewerActivity.PHOTOS_URL).get(0));
    }

    private void answerLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeAdsUpgradesOnlyWhenPaid() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(activity).clickMenuItem(R.id.menu_remove_ads);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.not_paid_message), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.INSTANCE.isUpgraded());
        assertTrue(FacebookLightApplication.isShowAds);
        // Without payment, no service is started.
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.isAlertDialogShowing);

        // The second round can open the dialog again only because the first dismiss cleared the
        // flag.
        BillingService.answerPaidForTest(true);
        shadowOf(activity).clickMenuItem(R.id.menu_remove_ads);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppPreferences.INSTANCE.isUpgraded());
        assertFalse(FacebookLightApplication.isShowAds);
        assertEquals("update_upgrade_actions", shadowOf(activity).getNextStartedService().getAction());
    }

    private Intent shareIntent(InputStream image) {
        // Registering the uri with the shadow resolver makes openInputStream return the given
        // stream.
        Uri uri = Uri.parse("content://gallery/images/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, image);
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
    }

    @Test
    public void sharedImageIsUploadedScrapedAndOpensTheSharePage() throws IOException {
        byte[] image = {9, 8, 7, 6};
        start(shareIntent(new ByteArrayInputStream(image)));
        // The yes answer is expected to upload the image and start the scrape service.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);

        Intent scrape = shadowOf(activity).getNextStartedService();
        String imageUrl = scrape.getStringExtra(ScrapeSharingUrlService.SCRAPE_URL_KEY);
        // The uploaded copy is read back from the url's path and must match the four bytes.
        assertArrayEquals(image, Files.readAllBytes(new File(Uri.parse(imageUrl).getPath()).toPath()));
        assertEquals(MainActivity.SHARER_URL + Uri.encode(imageUrl), loadedUrl());
        // The progress dialog must be closed once the upload succeeds.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedUploadSaysSoAndClosesTheProgress() {
        // A stream that throws on its first read makes the upload fail.
        start(shareIntent(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        }));
        // The no answer still uploads, so the failure path is exercised without a preview.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);

        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.upload_file_unsuccessful_message), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // A failed upload starts no scrape service.
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
