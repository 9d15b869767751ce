/*
 * Wraps the app's default SharedPreferences in a single enum instance, so that settings, flags,
 * counters, timestamps and cached strings are read and written through typed methods. The static
 * load method stores the preferences and the context on INSTANCE, and it must run before any other
 * method because every accessor uses preferences directly. Each getter supplies its own default
 * when its key is absent. Each setter writes with apply, so later reads see the new value at once
 * while the disk write happens in the background. Keys are fixed string constants, except mute
 * state, which is keyed by a string the caller passes in.
 */
package com.telrebex.litemessenger.facebook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telrebex.litemessenger.facebook.FacebookLightApplication;

/**
 * A single-element enum gives one shared instance, and its fields stay null until load fills them.
 */
public enum AppPreferences {
    INSTANCE;
    /**
     * Set by load to the context passed in; null before that call.
     */
    public Context applicationContext;
    /**
     * Backing store for every accessor. It is used without null checks, so any accessor called
     * before load throws NullPointerException.
     */
    private SharedPreferences preferences;
    /**
     * Public keys can be referenced from outside this class; the private ones are reachable only
     * through the accessors below.
     */
    public static final String THEME = "theme_pref";
    public static final String DEFAULT_NEWSFEED_KEY = "default_newsfeed_options";
    public static final String DEFAULT_SECTION_KEY = "default_section";
    private static final String NOTIFICATION_RINGTONE_KEY = "general_ringtone";
    private static final String NOTIFICATION_VIBRATE_KEY = "general_vibrate";
    public static final String NOTIFICATION_PREFERENCE_KEY = "notifications_general";
    private static final String ENABLE_LOAD_IMAGES_PREFERENCE_KEY = "images_enable";
    private static final String HIDE_ACTIONBAR_KEY = "action_bar_hide";
    private static final String LAST_NOTIFICATION_TIME = "last_notification_time";
    private static final String LAST_NUMBER_MESSAGE = "last_number_message";
    private static final String LAST_MESSSAGE_TIME = "last_MESSAGE_time";
    private static final String MESSAGE_VIBRATE_KEY = "message_vibrate";
    public static final String MESSAGE_RINGTONE_KEY = "message_ringtone";
    public static final String NOTIFICATION_MESSAGE_KEY = "notifications_new_message";
    private static final String NUMBER_BACK_COUNT = "number_user_back";
    private static final String SYNC_NOTIFICATION_INTERVAL = "sync_frequency";
    public static final String QUICK_BAR_ENABLE = "quick_bar_enable";
    private static final String USER_RATED_KEY = "user_already_rate";
    private static final String SHOW_TUTORIAL = "show_tutorials";
    private static final String MESSAGE_TAB_USER_AGENT = "this_is_user_agent_for_message_tab";
    private static final String MESSAGE_OPTIONS = "message_options";
    private static final String FIRST_TIME_KEY = "this_is_the_first_time";
    private static final String USER_NAME_KEY = "user_name_key";
    private static final String USER_ID_KEY = "user_id_key";
    private static final String FONT_SIZE_KEY = "font_pref";
    private static final String FAB_ENABLE_KEY = "fab_enable";
    private static final String SHARED_LITE_FB = "shared_lite_2_facebook";
    private static final String INVITED_FRIEND = "invited_5_friends";
    private static final String FIREBASE_TOKEN_KEY = "firebase_token_key";
    private static final String COUNTRY_CODE_KEY = "country_code";
    private static final String LAST_TIME_SHARE_INVITE_KEY = "last_time_share_invite";
    private static final String FIRST_TIME_TIME_KEY = "this_is_when_the_first_time";
    private static final String USER_GLOBAL_ID_KEY = "global_user_id_key";
    private static final String REGISTER_NOTIFICATION_SUCCEED = "register_lite_notification_succeed_2";
    private static final String CURRENT_CONNECTION_TYPE = "current_Connection_type";
    private static final String LAST_TIME_UPDATE_COOKIE = "last_time_update_cookie";
    private static final String ASK_DOWNLOAD_VDIEO_KEY = "ask_download_video";
    private static final String MAIN_ACTIVITY_CREATE_COUNT = "main_activity_create_count";
    private static final String MESSAGE_CLICK_KEY = "message_onclick";
    private static final String PAGE_FINISH_COUNT = "page_finished_count";
    private static final String DOWNLOAD_REMOTE_CSS_SUCCESS = "download_remote_css_success";
    private static final String DOWNLOAD_REMOTE_CSS_TIME = "download_remote_css_success_time";
    private static final String MESSAGES_TOP_BUTTON_ALWAYS_SHOW = "message_top_always_enable";
    private static final String NEWSFEED_TOP_BUTTON_ALWAYS_SHOW = "newsfeed_top_always_enable";
    private static final String NOTIFCATIONS_TOP_BUTTON_ALWAYS_SHOW = "notifications_top_always_enable";
    private static final String SHARED_UPGRADED = "hoahong.android.facebook.messenger.upgrade";
    private static final String OPEN_LINK_IN_BROWSER = "open_links_in_browser";
    private static final String NOTIFICATION_HOST_KEY = "notifications_host_ip2";
    private static final String LOGOUT_BUTTON_ENABLE = "logout_enable";
    private static final String LEFT_DRAWER_ALWAYS_SHOWN = "always_show_left_drawer";

    private static final String REGISTER_UPGRADED_USER_SUCCEED = "register_upgrade_success";

    /**
     * Calling load again replaces both fields, so later accessors read from the latest context's
     * default preferences. Both fields are written on INSTANCE explicitly because the method is
     * static.
     */
    public static void load(Context applicationContext) {
        INSTANCE.preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        INSTANCE.applicationContext = applicationContext;
    }


    public String getTheme() {
        // The literal is the theme value returned while no theme has been stored.
        return preferences.getString(THEME, "#FF9C27B0");
    }

    /**
     * Reads the same key as isGeneralNotificationEnable, so the two always agree, and a missing
     * key counts as enabled.
     */
    public boolean isNotificationEnabled() {
        return preferences.getBoolean(NOTIFICATION_PREFERENCE_KEY, true);
    }

    public void setNotificationSettings(boolean value) {
        preferences.edit().putBoolean(NOTIFICATION_PREFERENCE_KEY, value).apply();
    }

    public boolean isEnableLoadImage() {
        return preferences.getBoolean(ENABLE_LOAD_IMAGES_PREFERENCE_KEY, true);
    }

    public void setEnableLoadImage(boolean value) {
        preferences.edit().putBoolean(ENABLE_LOAD_IMAGES_PREFERENCE_KEY, value).apply();
    }

    public void setLastNotificationTime(long value) {
        preferences.edit().putLong(LAST_NOTIFICATION_TIME, value).apply();
    }

    public long getLastNotificationTime() {
        // 0L means no notification time has been recorded yet.
        return preferences.getLong(LAST_NOTIFICATION_TIME, 0L);
    }

    public void setLastNumberMessage(int value) {
        preferences.edit().putInt(LAST_NUMBER_MESSAGE, value).apply();
    }

    public long getLastMessageTime() {
        return preferences.getLong(LAST_MESSSAGE_TIME, 0);
    }

    public void setLastMessageTime(long value) {
        // Logs every write at error level whatever the debug state, unlike changeMuteAChat.
        Log.e(AppPreferences.class.getSimpleName(), " set lastMessageTime: " + value);
        preferences.edit().putLong(LAST_MESSSAGE_TIME, value).apply();
    }

    public int getLastNumberMessage() {
        return preferences.getInt(LAST_NUMBER_MESSAGE, 0);
    }

    public boolean isMessageNotificationEnable() {
        return preferences.getBoolean(NOTIFICATION_MESSAGE_KEY, true);
    }

    public boolean isMessageVibrateEnable() {
        return preferences.getBoolean(MESSAGE_VIBRATE_KEY, true);
    }

    public String getMessageRingtone() {
        // While nothing is stored, the default is the system default notification sound URI as
        // text, looked up on each call; any stored value replaces it.
        return preferences.getString(MESSAGE_RINGTONE_KEY, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    public boolean isGeneralNotificationEnable() {
        return preferences.getBoolean(NOTIFICATION_PREFERENCE_KEY, true);
    }

    public boolean isGeneralNotificationVibrateEnable() {
        return preferences.getBoolean(NOTIFICATION_VIBRATE_KEY, true);
    }

    public String getNotificationRingtone() {
        // Same default lookup as getMessageRingtone but under the general ringtone key, so the two
        // sounds can be set separately.
        return preferences.getString(NOTIFICATION_RINGTONE_KEY, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }


    public boolean isActionBarHidden() {
        // Defaults to false, so the action bar counts as shown until the key is stored as true.
        return preferences.getBoolean(HIDE_ACTIONBAR_KEY, false);
    }

    public void increaseBackCount() {
        // Reads the current count and writes count + 1. A missing key counts as 0, so the first
        // call stores 1.
        preferences.edit().putInt(NUMBER_BACK_COUNT, getNumberBackCount() + 1).apply();
    }

    public int getNumberBackCount() {
        return preferences.getInt(NUMBER_BACK_COUNT, 0);
    }

    public boolean isRated() {
        return preferences.getBoolean(USER_RATED_KEY, false);
    }

    public void setUserAlreadyRated() {
        preferences.edit().putBoolean(USER_RATED_KEY, true).apply();
    }

    // Stored in minutes, returned in milliseconds
    public long getSyncInterval() {
        // The value is kept as a string and parsed first; text that is not an integer makes
        // parseInt throw NumberFormatException, which reaches the caller. The product is computed
        // in int and then widened to long. For example, the default "240" gives 240 * 60 * 1000 =
        // 14,400,000 ms.
        return Integer.parseInt(preferences.getString(SYNC_NOTIFICATION_INTERVAL, "240")) * 60 * 1000;
    }

    public boolean isQuickBarEnabled() {
        return preferences.getBoolean(QUICK_BAR_ENABLE, true);
    }

    public void setQuickBarEnabled(boolean value) {
        preferences.edit().putBoolean(QUICK_BAR_ENABLE, value).apply();
    }

    /**
     * Defaults to true, so a fresh install reports first time until setPassedTheFirstTime stores
     * false; setBackTheFirstTime restores true.
     */
    public boolean isThisTheFirstTime() {
        return preferences.getBoolean(FIRST_TIME_KEY, true);
    }

    public void setPassedTheFirstTime() {
        preferences.edit().putBoolean(FIRST_TIME_KEY, false).apply();
    }

    public void setBackTheFirstTime() {
        preferences.edit().putBoolean(FIRST_TIME_KEY, true).apply();
    }

    /**
     * Kept apart from the first-time flag; getWhenFirstTime returns 0L until this is called.
     */
    public void setWhenFirstTime(long value) {
        preferences.edit().putLong(FIRST_TIME_TIME_KEY, value).apply();
    }

    public long getWhenFirstTime() {
        return preferences.getLong(FIRST_TIME_TIME_KEY, 0L);
    }


    /**
     * Only ever stores true; nothing in this class sets the flag back to false.
     */
    public void setUpgradedRemovedAds() {
        preferences.edit().putBoolean(SHARED_UPGRADED, true).apply();
    }

    public boolean isUpgraded() {
        return preferences.getBoolean(SHARED_UPGRADED, false);
    }

    /**
     * Uses an inline key literal that isRemovedAdsRandomly repeats, so both must keep the
     * identical text.
     */
    public void removeAdsRandomly() {
        preferences.edit().putBoolean("removed_ads_randomly", true).apply();
    }

    public boolean isRemovedAdsRandomly() {
        return preferences.getBoolean("removed_ads_randomly", false);
    }

    public void setMessageTabUserAgent(String value) {
        preferences.edit().putString(MESSAGE_TAB_USER_AGENT, value).apply();
    }

    public String getMessageTabUserAgent() {
        // This desktop-browser user agent is returned until setMessageTabUserAgent stores another.
        return preferences.getString(MESSAGE_TAB_USER_AGENT, "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
    }

    /**
     * The inline key is repeated in isUseMessageDestopVersion, which defaults to false.
     */
    public void setUserDestopVersion(boolean value) {
        preferences.edit().putBoolean("use_destop_version_for_message", value).apply();
    }

    public boolean isUseMessageDestopVersion() {
        return preferences.getBoolean("use_destop_version_for_message", false);
    }

    public void setShowedTutorial(boolean value) {
        preferences.edit().putBoolean(SHOW_TUTORIAL, value).apply();
    }

    public void setUserName(String uName) {
        preferences.edit().putString(USER_NAME_KEY, uName).apply();
    }

    public String getUSerID() {
        // Returns null when no id has been stored, so callers must handle null. The same is true
        // of the name, global id, token, country code, connection type and host getters.
        return preferences.getString(USER_ID_KEY, null);
    }

    public void setUserId(String uID) {
        preferences.edit().putString(USER_ID_KEY, uID).apply();
    }

    public String getGlobalId() {
        return preferences.getString(USER_GLOBAL_ID_KEY, null);
    }

    public void setGlobalUserId(String globalId) {
        preferences.edit().putString(USER_GLOBAL_ID_KEY, globalId).apply();
    }

    public String getUSerName() {
        return preferences.getString(USER_NAME_KEY, null);
    }

    public boolean isShowedTutorial() {
        return preferences.getBoolean(SHOW_TUTORIAL, false);
    }


    public int getMessageOptions() {
        try {
            // Logs the raw stored text at error level on every call, before parsing.
            Log.e(AppPreferences.class.getName(), preferences.getString(MESSAGE_OPTIONS, "1"));
            // The string is read again for parsing. Any failure, such as stored text "abc", goes
            // to the catch and yields 1, the same as the default.
            return Integer.parseInt(preferences.getString(MESSAGE_OPTIONS, "1"));
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    public void setMessageOptions(int messageOption) {
        // Written as a string because getMessageOptions reads it with getString, which throws
        // ClassCastException if the key holds an int.
        preferences.edit().putString(MESSAGE_OPTIONS, String.valueOf(messageOption)).apply();
    }

    public String getFont() {
        return preferences.getString(FONT_SIZE_KEY, "default_font");
    }


    public boolean isFabEnable() {
        return preferences.getBoolean(FAB_ENABLE_KEY, true);
    }

    public String getDefaultSection() {
        // Returned as the raw string with default "1"; no parsing is done here.
        return preferences.getString(DEFAULT_SECTION_KEY, "1");
    }

    public boolean isSharedLite2Facebook() {
        // Defaults to false until setSharedLiteFb(true) stores otherwise.
        return preferences.getBoolean(SHARED_LITE_FB, false);
    }

    public void setSharedLiteFb(boolean value) {
        preferences.edit().putBoolean(SHARED_LITE_FB, value).apply();
    }

    public boolean isInvited5Friends() {
        return preferences.getBoolean(INVITED_FRIEND, false);
    }

    public void setInvitedFriend(boolean value) {
        preferences.edit().putBoolean(INVITED_FRIEND, value).apply();
    }


    public String getFirebaseToken() {
        // Null default means no token has been saved yet.
        return preferences.getString(FIREBASE_TOKEN_KEY, null);
    }

    public void setFirebaseToken(String value) {
        preferences.edit().putString(FIREBASE_TOKEN_KEY, value).apply();
    }


    public String getCountryCode() {
        return preferences.getString(COUNTRY_CODE_KEY, null);
    }

    public void setCountryCode(String value) {
        preferences.edit().putString(COUNTRY_CODE_KEY, value).apply();
    }

    public void setShareInviteUnixTimeStamp(long value) {
        preferences.edit().putLong(LAST_TIME_SHARE_INVITE_KEY, value).apply();
    }

    public long getLastTimeShareInvite() {
        // 0L means no share or invite time has been recorded.
        return preferences.getLong(LAST_TIME_SHARE_INVITE_KEY, 0L);
    }

    public void setRegisterLiteNotificationSucceed(boolean value) {
        preferences.edit().putBoolean(REGISTER_NOTIFICATION_SUCCEED, value).apply();
    }

    public boolean isRegisterLiteNotificationSucceed() {
        // Defaults to false, so registration counts as not done until
        // setRegisterLiteNotificationSucceed(true) is called.
        return preferences.getBoolean(REGISTER_NOTIFICATION_SUCCEED, false);
    }


    public void setRegisterUpgradedUserSucceed(boolean value) {
        preferences.edit().putBoolean(REGISTER_UPGRADED_USER_SUCCEED, value).apply();
    }

    public boolean isRegisterUpgradedUserSucceed() {
        // Separate key from the lite registration flag, so each registration result is tracked on
        // its own.
        return preferences.getBoolean(REGISTER_UPGRADED_USER_SUCCEED, false);
    }

    public void setCurrentConnectionType(String type) {
        preferences.edit().putString(CURRENT_CONNECTION_TYPE, type).apply();
    }

    public String getCurrentConnectionType() {
        return preferences.getString(CURRENT_CONNECTION_TYPE, null);
    }

    public void setLastTimeUpdateCookie(long time) {
        preferences.edit().putLong(LAST_TIME_UPDATE_COOKIE, time).apply();
    }

    public long getLastTimeUpdateCookie() {
        // 0L means no cookie update time has been recorded.
        return preferences.getLong(LAST_TIME_UPDATE_COOKIE, 0L);
    }

    public boolean isDownloadVideoEnabled() {
        // Defaults to true when the key has never been written.
        return preferences.getBoolean(ASK_DOWNLOAD_VDIEO_KEY, true);
    }

    public int getPageFinishedTimes() {
        return preferences.getInt(PAGE_FINISH_COUNT, 0);
    }

    public void increasePageFinishedTimes() {
        // Same read-then-increment pattern as increaseBackCount; the first call stores 1.
        preferences.edit().putInt(PAGE_FINISH_COUNT, getPageFinishedTimes() + 1).apply();
    }

    public void setDownloadRemoteCssSuccess(boolean value) {
        // The success flag and its time are stored under separate keys, so writing one does not
        // update the other.
        preferences.edit().putBoolean(DOWNLOAD_REMOTE_CSS_SUCCESS, value).apply();
    }

    public boolean isDownloadRemoteCssSuccess() {
        return preferences.getBoolean(DOWNLOAD_REMOTE_CSS_SUCCESS, false);
    }

    public void setLastTimeDownloadCssRemotely(long time) {
        preferences.edit().putLong(DOWNLOAD_REMOTE_CSS_TIME, time).apply();
    }

    public long getLastTimeDownloadCss() {
        return preferences.getLong(DOWNLOAD_REMOTE_CSS_TIME, 0L);
    }

    public boolean isMessageTopButtonAlwaysShown() {
        // Of the three top-button settings, only the messages one defaults to true.
        return preferences.getBoolean(MESSAGES_TOP_BUTTON_ALWAYS_SHOW, true);
    }

    public boolean isNewsfeedTopButtonAlwaysShown() {
        return preferences.getBoolean(NEWSFEED_TOP_BUTTON_ALWAYS_SHOW, false);
    }

    public boolean isNotificationsTopButtonAlwaysShown() {
        return preferences.getBoolean(NOTIFCATIONS_TOP_BUTTON_ALWAYS_SHOW, false);
    }

    // The link itself is used as the preference key for its mute state
    public boolean isThisLinkMuted(String link) {
        // Reads the same entry that changeMuteAChat writes when given the same string; a link that
        // was never stored reads false.
        return preferences.getBoolean(link, false);
    }

    public void changeMuteAChat(String chatId, boolean mute) {
        // Logs only while FacebookLightApplication.isDebugging is true.
        if (FacebookLightApplication.isDebugging) {
            Log.e("changeMuteAChat", chatId + " isMute: " + mute);
        }
        // The chat id itself becomes the key, so isThisLinkMuted must be given the identical
        // string to see this state. Unmuting stores false rather than removing the key.
        preferences.edit().putBoolean(chatId, mute).apply();
    }

    public boolean isOpenLinkInBrowser() {
        return preferences.getBoolean(OPEN_LINK_IN_BROWSER, false);
    }

    public String getNotificationHost() {
        // Null until setNotificationHost stores a value.
        return preferences.getString(NOTIFICATION_HOST_KEY, null);
    }

    public void setNotificationHost(String value) {
        preferences.edit().putString(NOTIFICATION_HOST_KEY, value).apply();
    }

    public boolean isLogoutEnable() {
        // Defaults to false, so the logout button counts as disabled until the key is stored as
        // true.
        return preferences.getBoolean(LOGOUT_BUTTON_ENABLE, false);
    }

    public boolean isShowLeftDrawerEnable() {
        // Defaults to true when the key is missing.
        return preferences.getBoolean(LEFT_DRAWER_ALWAYS_SHOWN,true);
    }

    public int getMainActivityCreateCount() {
        return preferences.getInt(MAIN_ACTIVITY_CREATE_COUNT, 0);
    }

    public void increaseMainActivityOpenCount() {
        // Same read-then-increment pattern as the other counters; a missing count starts from 0.
        preferences.edit().putInt(MAIN_ACTIVITY_CREATE_COUNT, getMainActivityCreateCount() + 1).apply();
    }

    public boolean isMessageClickEnable() {
        return preferences.getBoolean(MESSAGE_CLICK_KEY, true);
    }

    public String getDefaultNewsfeedUrl() {
        // A missing key reads as "0".
        String defaultOption = preferences.getString(DEFAULT_NEWSFEED_KEY, "0");
        // Only "0" selects the first URL; any other stored value, for example "1", selects the
        // second.
        return "0".equals(defaultOption) ? "https://m.facebook.com/home.php?sk=h_chr" : "https://m.facebook.com/home.php?sk=h_nor&refid=7";
    }


}
