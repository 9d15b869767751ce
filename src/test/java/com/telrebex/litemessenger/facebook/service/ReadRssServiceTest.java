/*
 * Runs ReadRssService's onHandleIntent directly against a TestSite whose pages map each test
 * stocks. It then checks posted notifications, the static counters on FacebookLightApplication,
 * broadcast actions, and the last seen times kept in AppPreferences. setUp gives a session cookie
 * and user id and zeroes the static counters and list, so every test starts from the same state.
 * Page timestamps are in seconds and are stored in milliseconds, so 1700000000 becomes
 * 1700000000000.
 */
package com.telrebex.litemessenger.facebook.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.telrebex.litemessenger.facebook.FacebookLightApplication;
import com.telrebex.litemessenger.facebook.TestSite;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadRssServiceTest {
    private static final String JEWEL = "/mobile/messages/jewel/content/";
    private TestSite site;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The c_user value in the cookie matches the user id set on the next line.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1234567");
        AppPreferences.INSTANCE.setUserId("1234567");
        FacebookLightApplication.mainActivityIsRunning = false;
        FacebookLightApplication.notificationCount = 0;
        FacebookLightApplication.messageCount = 0;
        FacebookLightApplication.currentNotifNotifications.clear();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /**
     * Builds one notification item whose link, text and data-store time in seconds the service
     * reads.
     */
    private static String notificationPage(String link, long time) {
        return "<div class=\"aclb\"><div class=\"touchable-notification\"><a href=\"" + link + "\">"
                + "<div class=\"ib\"><i style=\"\"></i><div class=\"c\"><b>Ann</b> liked your post.</div></div>"
                + "<abbr data-sigil=\"timestamp\" data-store='{\"time\":" + time + "}'></abbr></a></div></div>";
    }

    // The jewel answers with script text whose html is escaped, as the service expects.
    private static String jewel(String link, long time) {
        // Builds one jewel message item with a sender, a preview and a time in seconds.
        String html = "<ol class=\"_7k7 inner\"><li class=\"item aclb\"><a class=\"touchable primary\" href=\"" + link + "\">"
                + "<div class=\"content\"><div class=\"lr\"><div class=\"title\">Bob</div><div class=\"time\">"
                + "<abbr>{\"time\":" + time + ",\"short\":true}</abbr></div></div>"
                + "<div class=\"oneLine preview\">See you at eight</div></div></a></li></ol>";
        return "for (;;);{\"payload\":{\"actions\":[{\"html\":\""
                + html.replace("\"", "\\\"").replace("<", "\\u003C") + "\"},{\"cmd\":\"x\"}]}}";
    }

    /**
     * The flag picks the push path. onHandleIntent is called on the test thread, so its
     * notifications, broadcasts and preference writes are all in place when it returns.
     */
    private void check(boolean fromFirebase) {
        Intent intent = new Intent(app, ReadRssService.class).putExtra(ReadRssService.IS_FROM_FIREBASE_NOTFI, fromFirebase);
        ReadRssService service = Robolectric.buildService(ReadRssService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void newerNotificationIsPostedCountedAndBroadcast() {
        // The page carries a relative link with &amp;, yet the notification id is the hash of this
        // absolute URL with a plain &, so the service resolves and unescapes the link.
        String link = "https://m.facebook.com/story.php?id=555&ref=n";
        site.pages.put("/notifications", notificationPage("/story.php?id=555&amp;ref=n", 1700000000));
        check(false);

        Notification posted = shadowOf(notifications).getNotification(link.hashCode());
        assertEquals("Ann liked your post.", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("from_notification", tap.getAction());
        assertEquals(link, tap.getStringExtra("url_from_notification"));
        assertEquals(1, FacebookLightApplication.notificationCount);
        assertTrue(broadcasts().contains("new_notification"));
        assertEquals(1700000000000L, AppPreferences.INSTANCE.getLastNotificationTime());

        // A second newer item, from the push path, adds the summary and checks notifications only.
        site.pages.put("/notifications", notificationPage("/story.php?id=556", 1700000300));
        // On the push path only one request is made, since only notifications are checked, and a
        // summary notification is added under mNotificationId.
        int requests = site.requests.size();
        check(true);
        assertNotNull(shadowOf(notifications).getNotification(ReadRssService.mNotificationId));
        assertEquals(requests + 1, site.requests.size());
        assertEquals(1700000300000L, AppPreferences.INSTANCE.getLastNotificationTime());
    }

    @Test
    public void mutedOrOlderNotificationIsNotPosted() {
        // Muting by the story id 555 stops the post, but the last notification time still moves
        // forward.
        AppPreferences.INSTANCE.changeMuteAChat("555", true);
        site.pages.put("/notifications", notificationPage("/story.php?id=555", 1700000000));
        check(true);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1700000000000L, AppPreferences.INSTANCE.getLastNotificationTime());

        // Once the stored time is later than the item's time, the item counts as old: nothing is
        // posted and the stored time is unchanged.
        AppPreferences.INSTANCE.setLastNotificationTime(1800000000000L);
        site.pages.put("/notifications", notificationPage("/story.php?id=557", 1700000000));
        check(true);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1800000000000L, AppPreferences.INSTANCE.getLastNotificationTime());
    }

    @Test
    public void newerMessageIsPostedCountedAndBroadcast() {
        site.pages.put(JEWEL, jewel("/messages/read/?tid=cid.c.42&refid=11", 1700000100));
        check(false);

        // Message notifications use the fixed mMessageNotifId, with the sender as the title and
        // the preview as the text.
        Notification posted = shadowOf(notifications).getNotification(ReadRssService.mMessageNotifId);
        assertEquals("Bob", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you at eight", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, FacebookLightApplication.messageCount);
        assertTrue(broadcasts().contains("new_message"));
        assertEquals(1700000100000L, AppPreferences.INSTANCE.getLastMessageTime());
    }

    @Test
    public void mutedThreadIsNeitherPostedNorBroadcast() {
        // The mute key is the absolute thread URL without refid, yet the item whose link carries
        // refid=11 is still muted, while the last message time still advances.
        AppPreferences.INSTANCE.changeMuteAChat("https://m.facebook.com/messages/read/?tid=cid.c.42", true);
        site.pages.put(JEWEL, jewel("/messages/read/?tid=cid.c.42&refid=11", 1700000100));
        check(false);
        assertNull(shadowOf(notifications).getNotification(ReadRssService.mMessageNotifId));
        assertFalse(broadcasts().contains("new_message"));
        assertEquals(1700000100000L, AppPreferences.INSTANCE.getLastMessageTime());

        // The same on the messages page, when the jewel can't be read.
        site.pages.clear();
        site.pages.put("/messages", messagesPage("/messages/read/?tid=cid.c.42&amp;refid=11", 1700000200));
        check(false);
        assertNull(shadowOf(notifications).getNotification(ReadRssService.mMessageNotifId));
        assertFalse(broadcasts().contains("new_message"));
        assertEquals(1700000200000L, AppPreferences.INSTANCE.getLastMessageTime());
    }

    /**
     * Builds one messages-page item with a sender, a text, a thread link and a time in seconds.
     */
    private static String messagesPage(String link, long time) {
        return "<div class=\"_2ykg\"><div class=\"aclb\"><div><div class=\"_5xu4\"><i style=\"\"></i>"
                + "<header><h3>Carol</h3><h3>Lunch tomorrow?</h3></header>"
                + "<a class=\"_5b6s\" href=\"" + link + "\"></a></div></div>"
                + "<abbr data-sigil=\"timestamp\" data-store='{\"time\":" + time + "}'></abbr></div></div>";
    }

    @Test
    public void unreadableJewelFallsBackToTheMessagesPage() {
        // Only /messages is stocked, so the jewel request gets no usable page and the service
        // falls back to the messages page.
        site.pages.put("/messages", messagesPage("/messages/read/?tid=cid.c.7", 1700000200));
        check(false);

        Notification posted = shadowOf(notifications).getNotification(ReadRssService.mMessageNotifId);
        assertEquals("Carol", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch tomorrow?", posted.extras.getString(Notification.EXTRA_TEXT));
        // The relative thread link comes back as an absolute URL in the tap intent.
        assertEquals("https://m.facebook.com/messages/read/?tid=cid.c.7",
                shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("url_from_notification"));
        assertTrue(broadcasts().contains("new_message"));
        assertEquals(1700000200000L, AppPreferences.INSTANCE.getLastMessageTime());
    }
}
