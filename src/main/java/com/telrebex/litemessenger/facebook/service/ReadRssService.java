/*
 * Polls the user's mobile Facebook pages in the background and turns new items into Android
 * notifications. onHandleIntent reads the WebView cookies for m.facebook.com and passes them to
 * Jsoup requests, which scrape the notifications page and the messages list. Each scraper compares
 * the newest item's timestamp with the last time stored in AppPreferences. Only a newer item is
 * posted, and its time is then stored so the next run skips it. Counters and lists in static
 * FacebookLightApplication fields are shared with the rest of the app, and broadcasts tell the
 * running UI that something new arrived.
 */
package com.telrebex.litemessenger.facebook.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.telrebex.litemessenger.facebook.FacebookLightApplication;
import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.activity.MainActivity;
import com.telrebex.litemessenger.facebook.custome.Utils;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ReadRssService extends IntentService {

    public static final String TAG = "IntentService";
    public static final String IS_FROM_FIREBASE_NOTFI = "is_from_firebase_notification";
    /**
     * Set in onCreate, on the thread that creates the service; runOnUiThread posts to it.
     */
    private static int count = 0;
    private Handler handler;
    public static final String NOTIFICATION_GROUP_KEY = "notification_group_key";
    /**
     * The fixed id of the grouped summary notification; each new summary replaces the previous
     * one.
     */
    public static int mNotificationId = 101001;
    /**
     * All message notifications share this one id, so each new message replaces the last one
     * instead of stacking.
     */
    public static int mMessageNotifId = 1000192;

    public ReadRssService(String name) {
        super("RSSService");
    }

    public ReadRssService() {
        super("RSSService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(TAG, "ser star");
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieManager needs a CookieSyncManager instance to exist before its
        // cookies are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        cookieManager.setAcceptCookie(true);
        final String cookie = cookieManager.getCookie("https://m.facebook.com");
        // A push-triggered run tries only the general notifications and returns on success. An
        // exception, including the one thrown when nothing is newer, falls through to the regular
        // polling below.
        if (intent.getBooleanExtra(IS_FROM_FIREBASE_NOTFI,false) && AppPreferences.INSTANCE.isGeneralNotificationEnable()) {
            try {
                getGeneralNotifications(cookie);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Polling needs a connection and a stored user id, and runs only while the main activity
        // is not running or the chat screen is opening.
        if (Utils.isConnectToInternet(this) && AppPreferences.INSTANCE.getUSerID() != null
                && (!(FacebookLightApplication.mainActivityIsRunning)
                || FacebookLightApplication.isChatScreenOpening)) {
            try {
                //check general notification
                if (AppPreferences.INSTANCE.isGeneralNotificationEnable()){
                    try {
                        getGeneralNotifications(cookie);
                    }catch (Exception e){

                    }
                }
                Log.e("e", "sta co mess");
                //check Message notification
                if (AppPreferences.INSTANCE.isMessageNotificationEnable()) {
                    try {
                        // If the jewel endpoint fails in any way, for example a missing element or
                        // an unparsable time, the full messages page is scraped instead.
                        betterWaygetMessageNotification(cookie);
                    } catch (Exception e) {
                        e.printStackTrace();
                        downloadDom2GetMessageNotification(cookie);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "service stop");
    }


    /**
     * Fetches the notifications page, takes the first notification card and posts it when its time
     * is later than the stored one. Every failure, checked exceptions included, is rethrown
     * unchanged through sneakyThrow, so callers see the original error.
     */
    public void getGeneralNotifications(final String cookie) {
        try {
            Element notificationElement = Jsoup.connect("https://m.facebook.com/notifications")
                    .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                    .cookie("https://m.facebook.com", cookie)
                    .get().select("div.aclb > div.touchable-notification")
                    .first();
            long lastTime = AppPreferences.INSTANCE.getLastNotificationTime();
            Element timeElement = notificationElement.select("abbr[data-sigil]").first();
            // data-store holds a JSON object whose time is in seconds; multiplying by 1000 gives
            // milliseconds, so 1500 becomes 1500000. These are the units of the stored last time
            // and of setWhen.
            long time = new JSONObject(timeElement.attr("data-store")).getLong("time") * 1000;
            // Strict greater-than: an item whose time equals the stored one is treated as already
            // seen.
            if (time > lastTime) {
                String linkNotification = "https://m.facebook.com" + notificationElement.select("a[href]").first().attr("href");

                Element iconElement = notificationElement.select("div.ib > i").first();
                // The capture group takes the text between url(" and ") in the icon's inline
                // style.
                String urlRegex = Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\")");
                String iconLink = Utils.getTextBetween(iconElement.attr("style"), urlRegex);


                final String notifText = Html.fromHtml(notificationElement.select("div.ib > div.c").html()).toString();
                // The counter rises and the new_notification broadcast goes out before the mute
                // check, so muted items still reach both.
                FacebookLightApplication.notificationCount++;

                final String notificationRingtone = AppPreferences.INSTANCE.getNotificationRingtone();
                final boolean isVibrateEnable = AppPreferences.INSTANCE.isGeneralNotificationVibrateEnable();

                notifyNewNotification();

                //check if this link is muted or not
                Map<String,String> notificationQueryParams = Utils.getQueryParams(linkNotification);

                // A muted link stores its time and returns here, so it is counted only once.
                if(notificationQueryParams !=null && notificationQueryParams.containsKey("id")
                                && AppPreferences.INSTANCE.isThisLinkMuted(notificationQueryParams.get("id"))){
                    AppPreferences.INSTANCE.setLastNotificationTime(time);
                    return;
                }
                FacebookLightApplication.currentNotifNotifications.add(notifText);
                // The id is the link's hash, so different links get separate notifications and the
                // same link replaces its earlier one.
                pushNotification("Lite", notifText, linkNotification, time, iconLink, linkNotification.hashCode(),notificationRingtone,isVibrateEnable,false);
                // A summary is added only once at least two texts have been collected.
                if(FacebookLightApplication.currentNotifNotifications.size() > 1){
                    pushGroupNotification(notifText, time, iconLink, linkNotification,notificationRingtone,isVibrateEnable,false);
                }
                if(FacebookLightApplication.listShowingNotifNotifications!=null) {
                    FacebookLightApplication.listShowingNotifNotifications.put(linkNotification.hashCode(), "oke");
                }
                // Storing the time is what stops the same newest item from being posted again on
                // the next run.
                AppPreferences.INSTANCE.setLastNotificationTime(time);
            } else {
                // The no-newer-item case is reported as an exception; on the push path this sends
                // control on to regular polling.
                throw new Exception(" Facebook Rss doesn't work");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    public void downloadDom2GetMessageNotification(final String cookie) throws IOException {

        // KitKat and later send a Windows Chrome user agent; older versions send a Mac Chrome one.
        Document doc = Jsoup.connect("https://m.facebook.com/messages")
                .userAgent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36"
                        : "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
                .cookie("https://m.facebook.com", cookie)
                .get();
        try {
            //parse message and get a json object contain html content
            for (Element script : doc.getElementsByTag("script")) {
                for (DataNode dataNode : script.dataNodes()) {
                    if (dataNode.getWholeData().contains("_2ykg")) {
                        String dataPattern = Pattern.quote("\"content\":") + "(.*?)" + Pattern.quote(",\"pageletConfig\"");
                        String data = Utils.getTextBetween(dataNode.toString(), dataPattern);
                        JSONObject jsonContent = new JSONObject(data);
                        String html = jsonContent.getString("__html");
                        doc = Jsoup.parse(html);
                        break;
                    }
                }
            }
            //find the message notification in the DOM
            Element messageContainer = doc
                    .select("div._2ykg")
                    .first()
                    .select("div")
                    .first()
                    .select("div.aclb").first();
            Element timeElement = messageContainer
                    .select("abbr[data-sigil]").first();
            long time = new JSONObject(timeElement.attr("data-store")).getLong("time") * 1000;
            if (time > AppPreferences.INSTANCE.getLastMessageTime()) {
                //get icon, name and message
                Element iconElement = messageContainer
                        .child(0)
                        .select("div._5xu4")
                        .first()
                        .select("i")
                        .first();
                String urlRegex = Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\")");
                String iconLink = Utils.getTextBetween(iconElement.attr("style"), urlRegex);
                Element header = messageContainer
                        .select("div._5xu4 > header").first();
                String name = header
                        .select("h3")
                        .first()
                        .text();
                String message = header
                        .select("h3")
                        .eq(1)
                        .text();
                final String messageRingtone = AppPreferences.INSTANCE.getMessageRingtone();
                final boolean isVibrateEnable = AppPreferences.INSTANCE.isMessageVibrateEnable();

                String lastId = messageContainer
                        .select("div > div._5xu4 > a._5b6s")
                        .first()
                        .attr("href");
                // An empty or already absolute href is kept as it is; a relative one like
                // /messages/read/?tid=1 gets the mobile host prefixed.
                if (Utils.isEmpty(lastId) || lastId.startsWith("https://m.facebook.com") || lastId.startsWith("http://m.facebook.com")) {
                    ;
                } else {
                    lastId = "https://m.facebook.com" + lastId;
                }
                FacebookLightApplication.messageCount++;
                // The persisted message counter is raised before the mute check, so muted threads
                // count too.
                AppPreferences.INSTANCE.setLastNumberMessage(AppPreferences.INSTANCE.getLastNumberMessage() + 1);
                // A muted thread is neither posted nor broadcast, as on the jewel path.
                if (!AppPreferences.INSTANCE.isThisLinkMuted(lastId.split("&")[0])) {
                    pushNotification(name, message, lastId, time, iconLink, mMessageNotifId, messageRingtone ,isVibrateEnable,true);
                    notifyNewMessage();
                }
                // The time is stored even for a muted thread, so that message is not examined
                // again.
                AppPreferences.INSTANCE.setLastMessageTime(time);
            }

        } catch (Exception e) {
        }

    }

    //the cleaner and better way to get message notification
    public void betterWaygetMessageNotification(final String cookie) throws IOException {
        // Loads the jewel endpoint and keeps the body's text, which carries the HTML inside an
        // escaped script payload.
        String messageStringResponse = Jsoup.connect("https://m.facebook.com/mobile/messages/jewel/content/?spinner_id=u_0_b")
                .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                .cookie("https://m.facebook.com", cookie)
                .get().getElementsByTag("body").first().text();
        //skip the prefix in front of the payload
        messageStringResponse = messageStringResponse.substring(9);
        // The capture takes what lies between "html":" and the first },{, which is the escaped
        // list markup.
        String htmlRegex = Pattern.quote("\"html\":\"") + "(.*?)" + Pattern.quote("},{");
        messageStringResponse = Utils.getTextBetween(messageStringResponse, htmlRegex);
        //cut the html after its last tag and unescape it
        messageStringResponse = StringEscapeUtils.unescapeJava(messageStringResponse.substring(0, messageStringResponse.lastIndexOf(">\"")) + ">");
        //check the last message
        Element doc = Jsoup.parse(messageStringResponse);
        Element lastMessageElement = doc.select("ol._7k7.inner > li.item").first();
        // Only a first list item whose markup contains the class aclb is handled; otherwise the
        // method returns with nothing posted.
        if (lastMessageElement.outerHtml().contains("aclb")) {
            //get all element from message
            Element linkElement = lastMessageElement
                    .select("a.touchable.primary[href]").first();
            String linkString = linkElement.attr("href");
            String urlRegex = Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\")");
            // The image link is the first url("...") in the whole response, not one searched
            // inside this item.
            String linkImg = Utils.getTextBetween(messageStringResponse, urlRegex);
            Element divTime = linkElement
                    .select("div.content > div.lr > div.time > abbr").first();
            String timeRegex = Pattern.quote("time\":") + "(.*?)" + Pattern.quote(",\"");
            // The number between time": and ," is read as seconds; a value that is not a number
            // throws NumberFormatException, which sends onHandleIntent to the DOM fallback.
            long time = Long.parseLong(Utils.getTextBetween(divTime.toString(), timeRegex)) * 1000;
            long lastMessageTime = AppPreferences.INSTANCE.getLastMessageTime();
            if (time > lastMessageTime) {
                Log.e(TAG, "time: " + time);
                Log.e(TAG, "lastMessageTime: " + lastMessageTime);
                Element divTitle = linkElement
                        .select("div.content > div.lr > div.title").first();
                Element divSnipper = linkElement
                        .select("div.content > div.oneLine.preview").first();
                final String messageRingtone = AppPreferences.INSTANCE.getMessageRingtone();
                final boolean isVibrateEnable = AppPreferences.INSTANCE.isMessageVibrateEnable();
                FacebookLightApplication.messageCount++;
                AppPreferences.INSTANCE.setLastNumberMessage(AppPreferences.INSTANCE.getLastNumberMessage() + 1);
                // The time and counters are stored before the mute check, so a muted message is
                // also marked as seen.
                AppPreferences.INSTANCE.setLastMessageTime(time);

                //check if this thread mute messages
                if(!Utils.isEmpty(linkString) && (!linkString.startsWith("https://m.facebook.com") && !linkString.startsWith("http://m.facebook.com"))){
                    // Relative links are made absolute so the mute key matches the form used when
                    // a thread is muted.
                    linkString = "https://m.facebook.com" + linkString;
                }

                Log.e(TAG,"link:" + linkString);
                Log.e(TAG,"MuteKey: "+ linkString.split("&")[0]);

                // The mute key is the link up to its first &. A muted thread is neither posted nor
                // broadcast.
                if(AppPreferences.INSTANCE.isThisLinkMuted(
                        linkString.split("&")[0]
                        )){
                    return;
                }else {
                    pushNotification(divTitle.text(), divSnipper.text(), linkString, time, linkImg, mMessageNotifId, messageRingtone ,isVibrateEnable,true);
                    notifyNewMessage();
                }
            }

        }

    }

    public void pushNotification(String title, String text, String url, long time, String iconUrl,
                                 int notificationId, String tone , boolean isVibrateEnable , boolean isMessage) {
        Log.e(TAG, "profile image: " + iconUrl);
        Bitmap imageBitmap = null;
        // With a null icon URL the large icon stays null.
        if (iconUrl != null) {
            imageBitmap = Utils.getImage(iconUrl);
        }


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(isMessage ? R.drawable.ic_forum_white_24dp : R.drawable.ic_stat_ic_launcher_fbtext)
                        .setContentTitle(Utils.isEmpty(title) ? "Facebook Notification" : title)
                        .setContentText(text)
                        .setWhen(time)
                        .setGroupSummary(false)
                        .setGroup(isMessage ? "group_message": NOTIFICATION_GROUP_KEY)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(tone))
                        .setLights(0xff446bb0, 400, 300)
                        .setLargeIcon(imageBitmap);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("from_notification");
        // MainActivity receives the from_notification action with the page URL to open.
        notificationIntent.putExtra("url_from_notification", url);

        // The request code is the current time cut to an int, plus one, so notifications posted at
        // different milliseconds get distinct PendingIntents. FLAG_CANCEL_CURRENT replaces any
        // PendingIntent that does match.
        int requestId = (int) System.currentTimeMillis();
        PendingIntent resultIntent = PendingIntent.getActivity
                (this, requestId + 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(resultIntent);

        // Get an instance of the Notification manager
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification mNotify = mBuilder.build();
        if(isVibrateEnable){
            // Vibration is added to the built notification's defaults after build, on top of the
            // sound and lights set on the builder.
            mNotify.defaults |= Notification.DEFAULT_VIBRATE;
        }


        // Issue the notification with notification manager.
        mNotificationManager.notify(
                notificationId,
                mNotify);
    }

    public void pushGroupNotification(String text, long time, String iconUrl, String url ,
                                      String tone,boolean isVibrateEnable , boolean isMessage) {

        Log.e("FirebaseMessagService", "profile image: " + iconUrl);
        Bitmap imageBitmap;
        // With exactly one collected text the item's own icon is downloaded; otherwise the
        // launcher icon is decoded.
        if (FacebookLightApplication.currentNotifNotifications.size() == 1 && iconUrl != null) {
            imageBitmap = Utils.getImage(iconUrl);
        } else {
            imageBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
        }


        //Create Inbox style with all notifications text

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        // Every collected notification text becomes one inbox line, in insertion order.
        for (String notification_text : FacebookLightApplication.currentNotifNotifications) {
            inbox.addLine(notification_text);
        }
        inbox.setBigContentTitle(getString(R.string.facebook_notification));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher_fbtext)
                .setContentTitle(getString(R.string.facebook_notification))
                .setContentText(text)
                .setStyle(inbox)
                .setNumber(FacebookLightApplication.currentNotifNotifications.size())
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setWhen(time)
                .setAutoCancel(true)
                .setSound(Uri.parse(tone))
                .setLights(0xff446bb0, 400, 300)
                .setLargeIcon(imageBitmap);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("from_notification");
        notificationIntent.putExtra("url_from_notification", url);

        int requestId = (int) System.currentTimeMillis();
        PendingIntent resultIntent = PendingIntent.getActivity
                (this, requestId + 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(resultIntent);

        // Get an instance of the Notification manager
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification mNotification = builder.build();
        if (isVibrateEnable) {
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Issue the notification with notification manager.
        mNotificationManager.notify(
                mNotificationId,
                mNotification);
        // The summary is recorded under its fixed id in the list of showing message notifications.
        FacebookLightApplication.listShowingMessagesNotifications.put(mNotificationId, "oke");
    }

    /**
     * Posts to the handler created in onCreate, so the runnable runs on that thread rather than
     * the worker thread.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * An intent with only the new_notification action, for receivers in the app that refresh the
     * UI.
     */
    private void notifyNewNotification() {
        Intent intent = new Intent();
        intent.setAction("new_notification");
        sendBroadcast(intent);
    }

    /**
     * As notifyNewNotification, with the new_message action.
     */
    private void notifyNewMessage() {
        Intent intent = new Intent();
        intent.setAction("new_message");
        sendBroadcast(intent);
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Unchecked generics make the cast unchecked at runtime, so the original throwable is
        // thrown as is; the declared return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
