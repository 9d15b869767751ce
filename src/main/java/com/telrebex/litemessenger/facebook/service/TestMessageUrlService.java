/*
 * Looks up the logged-in user's profile name or numeric id and stores it in AppPreferences.
 * onHandleIntent reads the WebView cookies and, only when no user name is stored yet, starts a
 * separate thread. That thread loads the settings page with those cookies and reads the profile
 * link from it. A vanity path is saved as the user name; a profile.php link has its id parameter
 * saved as the global user id.
 */
package com.telrebex.litemessenger.facebook.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.telrebex.litemessenger.facebook.custome.Utils;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import org.jsoup.Jsoup;

import java.util.Map;

import org.jsoup.nodes.Element;

public class TestMessageUrlService extends IntentService {
    public static final String TAG = "TestMes";

    public TestMessageUrlService(String name) {
        super("test user agent thread");
    }

    public TestMessageUrlService() {
        super("test user agent thread");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(TAG, "start test user agent");
        CookieManager cookieManager = CookieManager.getInstance();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        cookieManager.setAcceptCookie(true);
        final String cookie = cookieManager.getCookie("https://m.facebook.com");
        try {
            //getSharingUserName
            if (Utils.isEmpty(AppPreferences.INSTANCE.getUSerName())) {
                // The thread is started and not joined, so onHandleIntent returns at once and the
                // lookup finishes on its own thread.
                Thread getSharingUsername = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The first link that has both accesskey and data-testid attributes is
                            // taken as the profile link; if none exists, profileLink is null and
                            // the catch below only prints the error.
                            final Element profileLink = Jsoup.connect("https://www.facebook.com/settings")
                                    .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                                    .cookie("https://m.facebook.com", cookie)
                                    .get().select("a[accesskey][data-testid]").first();
                            final String hrefId = profileLink.attr("href");
                            Utils.logLoge(TAG, hrefId);


                            // substring(1) drops the path's leading slash, so an href of
                            // /some.name yields some.name.
                            String username = Uri.parse(hrefId).getPath().substring(1);
                            if (username != null && !username.contains("profile.php")) {
                                AppPreferences.INSTANCE
                                        .setUserName(username);
                            } else if (hrefId.contains("profile.php")) {
                                Map<String, String> queries = Utils
                                        .getQueryParams(hrefId);
                                String sharingUserId = queries.get("id");
                                // An empty id stores nothing, leaving both preferences unchanged.
                                if (!Utils.isEmpty(sharingUserId)) {
                                    AppPreferences.INSTANCE
                                            .setGlobalUserId(sharingUserId.trim());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                getSharingUsername.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a broadcast with the get_username_success action and no extras.
     */
    private void notifyUserNameFound() {
        Intent intent = new Intent();
        intent.setAction("get_username_success");
        sendBroadcast(intent);
    }
}
