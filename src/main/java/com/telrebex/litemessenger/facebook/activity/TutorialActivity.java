/*
 * Runs the first-launch screen: it refreshes local CSS files when needed, shows a tutorial pager
 * with a Facebook login button, and after login, or on any later launch, hands off to
 * SplashActivity. onCreate starts DownloadCssTask, then either records the first-launch time or
 * calls switch2MainActivity, and then builds the pager and the login callbacks.
 * switch2MainActivity reads the stored user id and flags from AppPreferences, chooses a
 * notification host, starts LiteServerConnectionService and TestMessageUrlService actions as
 * needed, and posts mLaunchTask, which opens SplashActivity and marks the first run as passed. The
 * static flag FacebookLightApplication.isTutorialActivityRunning is set while the screen is alive,
 * so the delayed login warning can tell whether the screen is still open.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.telrebex.litemessenger.facebook.FacebookLightApplication;
import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.custome.Utils;
import com.telrebex.litemessenger.facebook.fragment.TutorialFragment;
import com.telrebex.litemessenger.facebook.service.LiteServerConnectionService;
import com.telrebex.litemessenger.facebook.service.TestMessageUrlService;
import com.telrebex.litemessenger.facebook.util.AppPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;

public class TutorialActivity extends AppCompatActivity {
    /**
     * Paired with textIds by index: the same entry in both arrays gives a page's title and text.
     */
    public static final int[] titleIds = {
            R.string.title1, R.string.title2,
            R.string.title3
    };

    public static final int[] textIds = {
            R.string.description1,
            R.string.description2,
            R.string.description3
    };

    LinearLayout viewPagerCountDots;

    private CallbackManager callbackManager;
    LoginButton loginButton;
    Button skipButton;
    ViewPager pager;
    ImageButton indicator1, indicator2, indicator3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The copy is redone when the last one did not succeed or when it is older than 1.2 * 50 *
        // 1000 * 100 = 6,000,000 ms, that is 100 minutes; the comparison is done in double because
        // 1.2 is a double.
        if(!AppPreferences.INSTANCE.isDownloadRemoteCssSuccess()
                || (Calendar.getInstance().getTimeInMillis() - AppPreferences.INSTANCE.getLastTimeDownloadCss() > 1.2 * 50 * 1000 * 100)) {
            Utils.executeAsyncTask(new DownloadCssTask());
        }

        // On a later launch this posts the hand-off to SplashActivity, but onCreate still goes on
        // and builds the tutorial, because the posted launch runs only after onCreate returns. On
        // the first launch the saved time feeds the 20-minute ads rule in switch2MainActivity.
        if(!AppPreferences.INSTANCE.isThisTheFirstTime()) {
            switch2MainActivity();
        } else {
            AppPreferences.INSTANCE.setWhenFirstTime(Calendar.getInstance().getTimeInMillis());
        }

        setContentView(R.layout.tutorial_layout1);
        // Set here and in onResume and cleared in onDestroy; the delayed login warning reads it.
        FacebookLightApplication.isTutorialActivityRunning = true;
        pager = (ViewPager) findViewById(R.id.viewpager_tutorial);
        indicator1 = (ImageButton) findViewById(R.id.indicator1);
        indicator2 = (ImageButton) findViewById(R.id.indicator2);
        indicator3 = (ImageButton) findViewById(R.id.indicator3);
        viewPagerCountDots = (LinearLayout) findViewById(R.id.viewPagerCountDots);

        // This manager must receive onActivityResult (see below) for the login callback registered
        // on loginButton to be called.
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        skipButton = (Button) findViewById(R.id.skip_tutorial_btn);

        // getCount returns 1, so the pager holds a single page, built from the third title and
        // text with index 2.
        FragmentStatePagerAdapter pagerAdapter = new TutorialFragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.e("onPageSelected", "position: " + position);
                // Position 0 shows the login button and hides the dots and the skip button;
                // positions 1 and 2 do the reverse and mark one indicator as selected (position 2
                // marks indicator1, position 1 marks indicator2).
                if(position == 2) {
                    viewPagerCountDots.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);

                    indicator1.setImageResource(R.drawable.selected_dot);
                    indicator2.setImageResource(R.drawable.non_selected_dot);
                    indicator3.setImageResource(R.drawable.non_selected_dot);

                } else if(position == 1) {
                    viewPagerCountDots.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);

                    indicator1.setImageResource(R.drawable.non_selected_dot);
                    indicator2.setImageResource(R.drawable.selected_dot);
                    indicator3.setImageResource(R.drawable.non_selected_dot);

                } else if(position == 0) {
                    viewPagerCountDots.setVisibility(View.GONE);
                    skipButton.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setPageTransformer(false, new IntroPageTransformer());

        // setShowedTutorial(true) runs at the end of every onCreate, so any visit after the first
        // opens on page index 2.
        if(AppPreferences.INSTANCE.isShowedTutorial()) {
            pager.setCurrentItem(2);
        }

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
            }
        });

        // Only public_profile is requested; WEB_VIEW_ONLY makes the SDK log in through its own web
        // view rather than the Facebook app.
        loginButton.setReadPermissions(Arrays.asList("public_profile"));
        loginButton.setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        // Created on the main thread, since onCreate runs there, so the posted Toast is shown on
        // the UI thread.
        final Handler handler = new Handler();
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the screen is still running 8000 ms after a tap, a warning Toast is shown;
                // once onDestroy has cleared the flag, nothing is shown.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.e("loginButton", "run after delay click");
                        if(FacebookLightApplication.isTutorialActivityRunning) {
                            Toast.makeText(getApplicationContext(), R.string.warning_login_message, Toast.LENGTH_LONG).show();
                        }
                    }
                }, 8000);

            }
        });
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // The user id is saved before switch2MainActivity runs, because that method reads
                // it back to choose the notification host.
                AppPreferences.INSTANCE.setUserId(loginResult.getAccessToken().getUserId());
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                Intent testIntent = new Intent(TutorialActivity.this, TestMessageUrlService.class);
                // TestMessageUrlService is started here and again inside switch2MainActivity when
                // no user name is stored.
                startService(testIntent);
                switch2MainActivity();
            }

            @Override
            public void onCancel() {
                Toast.makeText(TutorialActivity.this, "Login Facebook to continue", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(TutorialActivity.this, "Please check your Internet connection", Toast.LENGTH_LONG).show();
            }
        });

        AppPreferences.INSTANCE.setShowedTutorial(true);
    }





    /**
     * Does not open MainActivity directly: it prepares preferences and background services, then
     * posts mLaunchTask, which opens SplashActivity.
     */
    protected void switch2MainActivity() {

        String userName;
        try {
            String userId = AppPreferences.INSTANCE.getUSerID();
            if (!Utils.isEmpty(userId)) {
                // Pick the notification host by the last digit of the user id
                char c = userId.charAt(userId.length() - 1);
                if (FacebookLightApplication.isDebugging)
                    Log.e("TutorialActivity", "last digit: " + c);
                // getNumericValue gives 0-9 for digits and 10-35 for letters, so a last character
                // of '7' gives 7 % 3 = 1 and the second host. For a character with no numeric
                // value it returns -1 or -2, the remainder is negative, no case matches and the
                // stored host stays as it was.
                switch (Character.getNumericValue(c) % 3) {
                    case 0:
                        AppPreferences.INSTANCE.setNotificationHost("http://203.0.113.1:8081");
                        break;
                    case 1:
                        AppPreferences.INSTANCE.setNotificationHost("http://203.0.113.2:8282");
                        break;

                    case 2:
                        AppPreferences.INSTANCE.setNotificationHost("http://203.0.113.3:8282");
                        break;
                }
            }


            // Each registration is requested again on every call until its success flag is set;
            // the flags are only read here, not written.
            if (!AppPreferences.INSTANCE.isRegisterLiteNotificationSucceed()) {
                Intent registerLiteNotification = new Intent(this, LiteServerConnectionService.class);
                registerLiteNotification.setAction("create_lite_notification");
                startService(registerLiteNotification);
            }


            if (AppPreferences.INSTANCE.isUpgraded() && !AppPreferences.INSTANCE.isRegisterUpgradedUserSucceed()) {
                Intent registerUpgradedIntent = new Intent(this, LiteServerConnectionService.class);
                registerUpgradedIntent.setAction("update_upgrade_actions");
                startService(registerUpgradedIntent);
            }

            {
                // A missing user name starts TestMessageUrlService and also makes the launch below
                // wait 50 ms instead of 0.
                userName = AppPreferences.INSTANCE.getUSerName();
                if(userName==null){
                    Intent testIntent = new Intent(TutorialActivity.this, TestMessageUrlService.class);
                    startService(testIntent);
                }
                if(FacebookLightApplication.isDebugging)
                    Log.e(TutorialActivity.class.getName(), "userName:"+ AppPreferences.INSTANCE.getUSerName());

                // Ads are turned on only after 20 * 60 * 1000 = 1,200,000 ms (20 minutes) have
                // passed since the first-launch time saved in onCreate, and never for upgraded
                // users.
                FacebookLightApplication.isShowAds = Calendar.getInstance().getTimeInMillis() - AppPreferences.INSTANCE.getWhenFirstTime() >= 20 * 60 * 1000 && !AppPreferences.INSTANCE.isUpgraded();


                try {
                    // The settings update is started through the application context and the token
                    // update through this activity; an exception from either is printed and does
                    // not stop the launch.
                    Intent intent = new Intent(Utils.applicationContext, LiteServerConnectionService.class);
                    intent.setAction("update_settings_actions");
                    Utils.applicationContext.startService(intent);
                    Intent updateTokenIntent = new Intent(TutorialActivity.this, LiteServerConnectionService.class);
                    updateTokenIntent.setAction("update_token_action");
                    startService(updateTokenIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        } catch (Exception e) {
            e.printStackTrace();

        }

        // Reached even when an exception above was caught, so the hand-off is still posted.
        new Handler().postDelayed(mLaunchTask, AppPreferences.INSTANCE.getUSerName() == null ? 50 : 0);

    }
    private Runnable mLaunchTask = new Runnable() {
        public void run() {
            launchApp();
        }
    };
    /**
     * The first-run flag is set only after the SplashActivity start is requested, so
     * isThisTheFirstTime stays true until a launch has actually been started.
     */
    private void launchApp() {
        Intent intent = new Intent(TutorialActivity.this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        AppPreferences.INSTANCE.setPassedTheFirstTime();
    }


    public static class TutorialFragmentAdapter extends FragmentStatePagerAdapter {

        public TutorialFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.instantiate(textIds[2], titleIds[2], 2);
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    public static void fetchRemoteConfig() {

    }

    /**
     * Animates the views inside each tutorial page as it scrolls, where position is the page's
     * offset from the centre in page widths, between -1 and 1 while visible. Views are looked up
     * in the page on first use and cached in these fields.
     */
    public static class IntroPageTransformer implements ViewPager.PageTransformer {
        private View hand, umbrella, roomDivider, title1, title2, title3;
        private View description1, description2,description3;
        private View wifi, memory;
        private View camera, messenger, events, friends,newsfeed,share,videos,like;

        @Override
        public void transformPage(View page, float position) {
            // The index comes from the page view's tag; the cast unboxes an Integer, so a missing
            // or non-Integer tag throws.
            int pageIndex = (int) page.getTag();
            float pageWidth = page.getWidth();
            // Example: for a 1080 px page at position 0.5, pagePosition is 540 and absPosition is
            // 0.5, so the title gets alpha 0.5 and the description moves up by 270 px.
            float pagePosition = position * pageWidth;
            float absPosition = Math.abs(position);
            if (position <= -1.0F || position >= 1.0F) {
                // Page is off screen, nothing to animate
            } else if (position == 0) {
                // At rest the cached views are dropped, so the next scroll looks them up again in
                // whichever page is moving; hand is not in this list and stays cached.
                title1 = title2 = title3 = null;
                description1 = description2 =description3 = null;
                wifi =  memory = null;
                umbrella = roomDivider = null;
                camera = messenger = events = friends = null;
                newsfeed = share= videos = like = null;
            } else if (pageIndex == 0) {

                // Only the title is null-checked after lookup; every other view used for this
                // index must exist in the page layout, or the calls below throw.
                if (title1 == null) {
                    title1 = page.findViewById(R.id.tutorial_title);
                }

                if (title1 != null) {
                    title1.setAlpha(1 - absPosition);
                }

                if (description1 == null) {
                    description1 = page.findViewById(R.id.text_view_tutorial);
                }
                description1.setTranslationY(-pagePosition / 2);
                description1.setAlpha(1 - absPosition);

                if (hand == null) {
                    hand = page.findViewById(R.id.imageView);
                }

                // hand and memory slide left by 1.5 times the page offset and wifi slides right by
                // the same amount, while all three fade with distance.
                hand.setAlpha(1 - absPosition);
                hand.setTranslationX(-pagePosition * 1.5f);


                if(wifi==null){
                    wifi = page.findViewById(R.id.imageView3);
                }
                wifi.setAlpha(1-absPosition);
                wifi.setTranslationY(-pagePosition /2);
                wifi.setTranslationX(pagePosition*1.5f);
                if(memory ==null){
                    memory = page.findViewById(R.id.imageView2);
                }
                memory.setAlpha(1-absPosition);
                memory.setTranslationY(-pagePosition /2);
                memory.setTranslationX(-pagePosition*1.5f);

            }else  if (pageIndex == 1) {

                if (title2 == null) {
                    title2 = page.findViewById(R.id.tutorial_title);
                }

                if (title2 != null) {
                    title2.setAlpha(1 - absPosition);
                }

                if (description2 == null) {
                    description2 = page.findViewById(R.id.text_view_tutorial);
                }
                description2.setTranslationY(-pagePosition / 2);
                description2.setAlpha(1 - absPosition);

                if (umbrella== null) {
                    umbrella = page.findViewById(R.id.imageView2);
                }

                // The two images move vertically in opposite directions, each by half the page
                // offset.
                umbrella.setTranslationY(pagePosition/2);

                if (roomDivider == null) {
                    roomDivider = page.findViewById(R.id.imageView1);
                }

                roomDivider.setTranslationY(-pagePosition/2);
            }else if(pageIndex ==2 ) {
                if (title3 == null) {
                    title3 = page.findViewById(R.id.tutorial_title);
                }

                if (title3 != null) {
                    title3.setAlpha(1 - absPosition);
                }

                if (description3 == null) {
                    description3 = page.findViewById(R.id.text_view_tutorial);
                }
                description3.setTranslationY(-pagePosition / 2);
                description3.setAlpha(1 - absPosition);

                // Four images move by minus half the page offset and four by plus half, so the two
                // groups move apart as the page scrolls.
                if(newsfeed ==null){
                    newsfeed = page.findViewById(R.id.imageView7);
                }
                newsfeed.setTranslationX(-pagePosition/2);

                if(share ==null){
                    share = page.findViewById(R.id.imageView12);
                }
                share.setTranslationX(-pagePosition/2);

                if(videos ==null){
                    videos = page.findViewById(R.id.imageView11);
                }
                videos.setTranslationX(-pagePosition/2);


                if(like ==null){
                    like = page.findViewById(R.id.imageView10);
                }
                like.setTranslationX(-pagePosition/2);

                if(camera ==null){
                    camera = page.findViewById(R.id.imageView8);
                }
                camera.setTranslationX(pagePosition/2);

                if(messenger ==null){
                    messenger = page.findViewById(R.id.imageView5);
                }
                messenger.setTranslationX(pagePosition/2);

                if(events ==null){
                    events = page.findViewById(R.id.tutorial3_event);
                }
                events.setTranslationX(pagePosition/2);

                if(friends ==null){
                    friends = page.findViewById(R.id.imageView9);
                }
                friends.setTranslationX(pagePosition/2);

            }
        }
    }

    /**
     * Despite its name, this task downloads nothing: it copies three CSS files from raw resources
     * into the app's files directory.
     */
    public static class DownloadCssTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("lol", "DownloadCssTask start");
            copyToFile(R.raw.messages_sections_style, new File(Utils.applicationContext.getFilesDir(), "messages_sections_style.css"));
            copyToFile(R.raw.all_others_style_notop, new File(Utils.applicationContext.getFilesDir(), "all_others_style_notop.css"));
            copyToFile(R.raw.video_style, new File(Utils.applicationContext.getFilesDir(), "video_style.css"));

            // copyToFile catches its own IO errors, so this flag is set after every run, whatever
            // the outcome of each copy; after that, onCreate's check waits for the 100-minute age.
            AppPreferences.INSTANCE.setDownloadRemoteCssSuccess(true);
            Log.d("lol", "DownloadCssTask finish");
            return null;
        }

        /**
         * Streams the raw resource in 1024-byte chunks until read returns -1, overwriting any
         * existing file; once the output stream is open, both streams are closed in finally, even
         * when a write fails.
         */
        protected void copyToFile(int id, File toFile){
            InputStream in = Utils.applicationContext.getResources().openRawResource(id);

            try {
                FileOutputStream out = new FileOutputStream(toFile);
                byte[] buff = new byte[1024];
                int read = 0;
                try {
                    while ((read = in.read(buff)) > 0) {
                        out.write(buff, 0, read);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the Base64 of the SHA-1 digest of each signing certificate, which is the key hash form
     * used by the Facebook SDK. Base64.DEFAULT ends each line in a newline.
     */
    public void getKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.telrebex.litemessenger.facebook",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("hash key", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the login activity result to the Facebook SDK; the FacebookCallback registered in
        // onCreate is called only through this.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("TutorialActivity", "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that a login warning still pending on the Handler shows nothing once the
        // screen is gone.
        FacebookLightApplication.isTutorialActivityRunning = false;
        Log.e("TutorialActivity", "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("TutorialActivity", "onResume");

        // Set again on each resume, matching the value set in onCreate.
        FacebookLightApplication.isTutorialActivityRunning = true;
    }



}
