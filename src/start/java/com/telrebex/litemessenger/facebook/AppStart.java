/*
 * main stores the picture path in a system property, runs the Launch test through JUnitCore,
 * prints every failure trace and exits with 0 on success or 1 otherwise. The test resolves the
 * launcher activity from the package manager, runs it through create, start and resume, and lets
 * the main looper finish its queued work. It then prints the visible texts depth first and draws
 * the decor view into a bitmap.
 */
package com.telrebex.litemessenger.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: Robolectric stands in for the device, and the launcher activity
 * that the manifest names is started. Prints the texts and buttons on its screen and writes a PNG of
 * it to the path given as the first argument (screen.png without one).
 */
public class AppStart {

    public static void main(String[] args) {
        // JUnit creates the test class itself, so the path reaches the test through a system
        // property rather than an argument.
        System.setProperty("app.start.png", args.length > 0 ? args[0] : "screen.png");
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void launcherActivity() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Idling runs the work posted during setup, so the printed views are the settled
            // screen.
            shadowOf(activity.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
            print(root);
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            try (OutputStream out = new FileOutputStream(System.getProperty("app.start.png"))) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + System.getProperty("app.start.png"));
        }

        private static void print(View view) {
            // isShown is false when the view or any ancestor is hidden, so a hidden group skips
            // its whole subtree.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // Button extends TextView, so buttons are printed here too, marked with a prefix.
                System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
