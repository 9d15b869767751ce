/*
 * Robolectric test that checks AppPreferences reads what is written straight into the default
 * SharedPreferences, with its defaults and its fallbacks for bad values.
 */
package com.telrebex.litemessenger.facebook.util;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void storedSettingsAreReadWithTheirDefaults() {
        AppPreferences preferences = AppPreferences.INSTANCE;
        android.content.SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // sync_frequency holds minutes as a string: unset gives 240, so 14,400,000 ms, and "15"
        // gives 900,000 ms.
        assertEquals(240 * 60 * 1000L, preferences.getSyncInterval());
        stored.edit().putString("sync_frequency", "15").apply();
        assertEquals(15 * 60 * 1000L, preferences.getSyncInterval());

        preferences.setMessageOptions(3);
        assertEquals(3, preferences.getMessageOptions());
        // A non-numeric string, or an int under this key, both read as 1 instead of keeping the 3
        // set just above.
        stored.edit().putString("message_options", "three").apply();
        assertEquals(1, preferences.getMessageOptions());
        stored.edit().putInt("message_options", 3).apply();
        assertEquals(1, preferences.getMessageOptions());

        // Muting is keyed by the full chat URL.
        assertFalse(preferences.isThisLinkMuted("https://m.facebook.com/messages/read/?tid=1"));
        preferences.changeMuteAChat("https://m.facebook.com/messages/read/?tid=1", true);
        assertTrue(preferences.isThisLinkMuted("https://m.facebook.com/messages/read/?tid=1"));

        // Unset, the newsfeed key gives the h_chr URL, and "1" gives the h_nor URL with refid=7.
        assertEquals("https://m.facebook.com/home.php?sk=h_chr", preferences.getDefaultNewsfeedUrl());
        stored.edit().putString(AppPreferences.DEFAULT_NEWSFEED_KEY, "1").apply();
        assertEquals("https://m.facebook.com/home.php?sk=h_nor&refid=7", preferences.getDefaultNewsfeedUrl());
    }
}
