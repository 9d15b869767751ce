/*
 * Robolectric tests that run the app's services against a local TestSite and check what they
 * schedule, post, store or request. Each test gets a fresh site from setUp, which also seeds a
 * c_user cookie and the matching user id; tearDown stops the site. A test puts page bodies in
 * site.pages by path, builds a service with Robolectric and calls onHandleIntent directly. It then
 * checks site.requests, which holds one string per request starting with the path and " | ", and
 * the flags left in AppPreferences.
 */
package com.telrebex.litemessenger.facebook.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.telrebex.litemessenger.facebook.TestSite;
import com.telrebex.litemessenger.facebook.custome.Utils;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private TestSite site;
    private Application app;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        app = RuntimeEnvironment.getApplication();
        // The cookie value matches the user id below, and the sharing test checks that this cookie
        // goes out with its request.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1234567");
        AppPreferences.INSTANCE.setUserId("1234567");
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /**
     * Polls up to 100 times at 50 ms, so about 5 s at most, and then returns whether or not the
     * value appeared; the assertion after it reports a timeout.
     */
    private static void waitFor(Supplier<Object> value) throws InterruptedException {
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void bootSetsTheCheckAlarmAndShowsTheQuickBar() {
        // Clearing the static field before the boot broadcast keeps an AlarmManager held from an
        // earlier test from being used here.
        BootDeviceBroadcastReceiver.alarmMgr = null;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Cancelling first makes the null check below prove that the alarm seen after the
        // broadcast came from onReceive.
        BootDeviceBroadcastReceiver.cancelAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());

        new BootDeviceBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With no sync_frequency stored, the interval is the 240-minute default, so 14,400,000 ms.
        assertEquals(AppPreferences.INSTANCE.getSyncInterval(), alarm.getIntervalMs());
        assertEquals(ReadRssService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Notification quickBar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Utils.QUICK_BAR_NOTIFICATION_ID);
        // The quick bar must carry the ongoing flag, not just be posted.
        assertTrue((quickBar.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        BootDeviceBroadcastReceiver.cancelAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void userNameOrGlobalIdIsReadFromTheSettingsPage() throws Exception {
        Intent intent = new Intent(app, TestMessageUrlService.class);
        // A vanity profile link gives the user name with its query dropped:
        // "jane.doe?ref=bookmarks" becomes "jane.doe".
        site.pages.put("/settings", "<a accesskey=\"2\" data-testid=\"profile\" href=\"https://www.facebook.com/jane.doe?ref=bookmarks\">Jane</a>");
        Robolectric.buildService(TestMessageUrlService.class, intent).create().get().onHandleIntent(intent);
        waitFor(AppPreferences.INSTANCE::getUSerName);
        assertEquals("jane.doe", AppPreferences.INSTANCE.getUSerName());

        // The name is cleared so the null check below shows that a profile.php?id link sets only
        // the global id, here 100012345.
        AppPreferences.INSTANCE.setUserName(null);
        site.pages.put("/settings", "<a accesskey=\"2\" data-testid=\"profile\" href=\"https://www.facebook.com/profile.php?id=100012345\">Jane</a>");
        Robolectric.buildService(TestMessageUrlService.class, intent).create().get().onHandleIntent(intent);
        waitFor(AppPreferences.INSTANCE::getGlobalId);
        assertEquals("100012345", AppPreferences.INSTANCE.getGlobalId());
        assertNull(AppPreferences.INSTANCE.getUSerName());
    }

    @Test
    public void sharingDebuggerIsAskedToScrapeTheUrl() {
        Intent intent = new Intent(app, ScrapeSharingUrlService.class)
                .putExtra(ScrapeSharingUrlService.SCRAPE_URL_KEY, "file:///shared/a b.jpg");
        site.pages.put("/tools/debug/sharing", "<p>scraped</p>");
        Robolectric.buildService(ScrapeSharingUrlService.class, intent).create().get().onHandleIntent(intent);
        assertEquals(1, site.requests.size());
        String request = site.requests.get(0);
        // The shared URL must be percent-encoded into q: ':' as %3A, '/' as %2F and the space as
        // %20, not '+'.
        assertTrue(request, request.startsWith("/tools/debug/sharing?q=file%3A%2F%2F%2Fshared%2Fa%20b.jpg | "));
        assertTrue(request, request.contains("c_user=1234567"));
    }

    /**
     * Each call builds a new service instance, and the action string alone picks the endpoint.
     */
    private void send(String action) {
        Intent intent = new Intent(app, LiteServerConnectionService.class).setAction(action);
        Robolectric.buildService(LiteServerConnectionService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void eachActionReachesTheNotificationHost() {
        AppPreferences.INSTANCE.setNotificationHost(site.url());
        site.pages.put("/create_lite_notification", "ok");
        site.pages.put("/update_upgrade_actions", "ok");
        site.pages.put("/update_settings_actions", "ok");
        site.pages.put("/update_token_action", "ok");
        send("create_lite_notification");
        send("update_upgrade_actions");
        send("update_settings_actions");
        send("update_token_action");

        // The four requests must arrive in the order sent, each at the path named by its action.
        assertEquals(4, site.requests.size());
        String[] paths = {"/create_lite_notification", "/update_upgrade_actions", "/update_settings_actions", "/update_token_action"};
        for (int i = 0; i < paths.length; i++) {
            assertTrue(site.requests.get(i), site.requests.get(i).startsWith(paths[i] + " | "));
            assertTrue(site.requests.get(i), site.requests.get(i).contains("user_id=1234567"));
        }
        // Only the settings request, the third, is checked for sync_interval, the 240-minute
        // default in ms.
        assertTrue(site.requests.get(2), site.requests.get(2).contains("sync_interval=14400000"));
        assertTrue(AppPreferences.INSTANCE.isRegisterLiteNotificationSucceed());
        assertTrue(AppPreferences.INSTANCE.isRegisterUpgradedUserSucceed());
    }

    @Test
    public void failedRegistrationLeavesItsFlag() throws Exception {
        AppPreferences.INSTANCE.setNotificationHost(site.url());
        // No page is put for this path on this site, so the registration gets no "ok" and its flag
        // stays false.
        send("create_lite_notification");
        assertFalse(AppPreferences.INSTANCE.isRegisterLiteNotificationSucceed());

        // The system picks a free port, and the socket is closed on leaving the block, so nothing
        // listens there and the upgrade request fails to connect at all.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppPreferences.INSTANCE.setNotificationHost("http://127.0.0.1:" + closedPort);
        send("update_upgrade_actions");
        assertFalse(AppPreferences.INSTANCE.isRegisterUpgradedUserSucceed());
    }
}
