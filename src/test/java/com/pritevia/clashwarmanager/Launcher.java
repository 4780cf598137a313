/*
 * Runs the app's first two screens as a device launcher would and prints the second. The package's
 * launch intent starts the splash, and the test waits until the splash finishes. It then builds
 * the menu from the intent the splash fired and walks the menu window's view tree depth first,
 * printing each visible, non-empty text.
 */
package com.pritevia.clashwarmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: does the Android launcher's part under Robolectric, starting the
 * manifest's launcher activity, following the screens it starts and printing what the last one
 * shows. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        final Activity splash = activity;
        waitFor(() -> splash.isFinishing());
        // Robolectric only records the intent the splash starts and nothing runs it, so the next
        // line builds the menu from it by hand.
        intent = shadowOf(splash).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // A hidden or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
