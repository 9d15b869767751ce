/*
 * Asks the Facebook sharing debugger to scrape a URL passed in the intent, so that shared-link
 * previews are refreshed. The service builds the debugger request from the extra, attaches the
 * WebView's m.facebook.com cookies, fetches the page with Jsoup and only logs the response. Every
 * failure is caught and printed, so the service never crashes its worker.
 */
package com.telrebex.litemessenger.facebook.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.telrebex.litemessenger.facebook.FacebookLightApplication;
import com.telrebex.litemessenger.facebook.custome.Utils;

import org.jsoup.Jsoup;

public class ScrapeSharingUrlService extends IntentService {
    public static final String DEBUG_HOST = "developers.facebook.com";
    /**
     * The intent extra that holds the URL to be scraped.
     */
    public static final String SCRAPE_URL_KEY = "scrape_url_key";


    public ScrapeSharingUrlService(String name) {
        super("ScrapeSharingUrlService");
    }

    public ScrapeSharingUrlService() {
        super("ScrapeSharingUrlService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (FacebookLightApplication.isDebugging) {
            Log.e("ScrapeSharing","ScrapeSharingUrlService");
        }
        try{
            String scrapeUrl = intent.getStringExtra(SCRAPE_URL_KEY);
            // Scrape sharing url
            Uri.Builder scrapeSharingUrlBuilder = new Uri.Builder();
            // The result is an https URL on DEBUG_HOST under tools/debug/sharing, with the target
            // in the q parameter; Uri.Builder encodes that value for the query.
            scrapeSharingUrlBuilder.scheme("https")
                    .authority(DEBUG_HOST)
                    .appendPath("tools")
                    .appendPath("debug")
                    .appendPath("sharing")
                    .appendQueryParameter("q",scrapeUrl);
            Log.e("ScrapeSharing" ,scrapeSharingUrlBuilder.build().toString());

            CookieManager cookieManager = CookieManager.getInstance();
            // Before Lollipop, a CookieSyncManager must exist before CookieManager is used.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(this);
            }
            cookieManager.setAcceptCookie(true);
            // The cookies stored for the mobile site are sent even though the request goes to
            // DEBUG_HOST.
            String cookieHeader = CookieManager.getInstance().getCookie("https://m.facebook.com");
            try {
                // The response is converted to a string only so it can be logged; nothing else
                // reads it.
                String htmlResponse = Jsoup.connect(scrapeSharingUrlBuilder.build().toString())
                        .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                        .cookie("https://m.facebook.com",cookieHeader)
                        .get().toString();
                Utils.logLoge("ScrapeSharing",htmlResponse);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
