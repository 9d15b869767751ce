/*
 * Exercises the activity that opens at launch. On a first run it shows the title3 and description3
 * texts with a login button, records the first-run time and writes three stylesheets into the
 * app's files folder. A successful login result stores the user, starts services and moves on to
 * the splash, while a cancelled or failed result shows a toast. Later runs go straight to the
 * splash. getKeyHash logs a hash of the signing certificate. Results are read back from
 * AppPreferences.INSTANCE and from the shadows' records of started activities, services and logs.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.service.LiteServerConnectionService;
import com.telrebex.litemessenger.facebook.service.TestMessageUrlService;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Builds the activity from the package's own launch intent, as a launcher would, and advances
     * the looper 100 ms so work posted at startup runs.
     */
    private static TutorialActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Pops the next started service and describes it as its short class name plus its action,
     * giving "null" for a missing action. It returns null once none are left, which ends the
     * draining loop.
     */
    private static String nextStarted(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getAction();
    }

    @Test
    public void firstLaunchShowsTheTutorialAndCopiesTheStylesheets() throws Exception {
        TutorialActivity activity = launch();

        assertEquals(activity.getString(R.string.title3), ((TextView) activity.findViewById(R.id.tutorial_title)).getText().toString());
        assertEquals(activity.getString(R.string.description3), ((TextView) activity.findViewById(R.id.text_view_tutorial)).getText().toString());
        assertTrue(activity.findViewById(R.id.login_button).isShown());
        assertTrue(activity.findViewById(R.id.imageView12).isShown());
        assertNotEquals(0L, AppPreferences.INSTANCE.getWhenFirstTime());
        assertTrue(AppPreferences.INSTANCE.isThisTheFirstTime());

        String[] styles = {"messages_sections_style.css", "all_others_style_notop.css", "video_style.css"};
        // Waits up to 100 rounds of 50 ms, about 5 s, for the stylesheet copy to be flagged done;
        // this loop only sleeps and never idles the main looper.
        for (int i = 0; i < 100 && !AppPreferences.INSTANCE.isDownloadRemoteCssSuccess(); i++) {
            Thread.sleep(50);
        }
        for (String style : styles) {
            assertTrue(style, new File(activity.getFilesDir(), style).length() > 0);
        }
    }

    @Test
    public void loginStoresTheUserAndGoesOnToTheSplash() {
        TutorialActivity activity = launch();
        Application app = activity.getApplication();
        activity.findViewById(R.id.login_button).performClick();
        // The login request is kept so a result can be delivered for it later.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();

        // With no result after 8 s of looper time, the activity shows the warning_login_message
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(activity.getString(R.string.warning_login_message), ShadowToast.getTextOfLatestToast());

        // Delivers RESULT_OK with a user_id extra, which is stored as the user ID below.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", "1234567"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("1234567", AppPreferences.INSTANCE.getUSerID());
        // A fixed notification host is stored along with the user.
        assertEquals("http://203.0.113.2:8282", AppPreferences.INSTANCE.getNotificationHost());
        List<String> services = new ArrayList<>();
        // Drains every started service, because the order they were started in is not checked,
        // only that each one is present.
        for (String service = nextStarted(app); service != null; service = nextStarted(app)) {
            services.add(service);
        }
        assertTrue(services.toString(), services.contains(".service.TestMessageUrlService null"));
        assertTrue(services.toString(), services.contains(".service.LiteServerConnectionService create_lite_notification"));
        assertTrue(services.toString(), services.contains(".service.LiteServerConnectionService update_settings_actions"));
        assertTrue(services.toString(), services.contains(".service.LiteServerConnectionService update_token_action"));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledOrFailedLoginSaysSo() {
        TutorialActivity activity = launch();
        activity.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;

        // RESULT_CANCELED asks the user to log in, while another code such as RESULT_FIRST_USER is
        // reported as a connection problem; neither result carries data.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("Login Facebook to continue", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(login, Activity.RESULT_FIRST_USER, null);
        assertEquals("Please check your Internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterLaunchGoesStraightOnToTheSplash() {
        // Loading the preferences and marking the first run as passed before launch makes the
        // activity skip the tutorial.
        AppPreferences.load(RuntimeEnvironment.getApplication());
        AppPreferences.INSTANCE.setPassedTheFirstTime();
        TutorialActivity activity = launch();

        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyHashIsLoggedForTheSigningCertificate() throws Exception {
        TutorialActivity activity = launch();
        // A five-byte certificate is set as the package's only signature.
        byte[] certificate = {1, 2, 3, 4, 5};
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[]{new Signature(certificate)};
        // Clearing the log first means that only this getKeyHash call's entries are counted.
        ShadowLog.clear();

        activity.getKeyHash();

        // The expected message is the SHA digest in Base64 with DEFAULT flags, which also ends in
        // a line break, and exactly one entry must be logged under the "hash key" tag.
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.DEFAULT);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hash key")) {
            logged.add(item.msg);
        }
        assertEquals(List.of(expected), logged);
    }
}
