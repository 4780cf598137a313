/*
 * Checks the main menu and the screens around it under Robolectric: the splash hand-off, which
 * buttons show for the stored account, the end-of-war logout, the rate prompt, the language
 * picker, the information screen, and the feedback, Facebook and logout buttons. Each test starts
 * activities through the shared base class and drives them with clicks. It reads the outcome from
 * Robolectric's shadows of started intents, dialogs and toasts, and from the app's stored
 * preferences and account. Within a test the latest dialog stays recorded until it is reset, even
 * across activity starts.
 */
package com.pritevia.clashwarmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTestBase {

    private int visibility(MainMenuActivity menu, int id) {
        return menu.findViewById(id).getVisibility();
    }

    /**
     * The preferences file where the menu's rate prompt keeps its launch_count counter and its
     * dontshowagain flag.
     */
    private SharedPreferences ratePrefs() {
        return app().getSharedPreferences("apprating", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherSplashMovesOnToMenu() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        SplashScreenActivity splash = start(SplashScreenActivity.class, launch);
        waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        MainMenuActivity menu = start(MainMenuActivity.class, next);
        assertEquals(View.VISIBLE, visibility(menu, R.id.leaderRegisterButton));
    }

    @Test
    public void buttonsFollowTheStoredAccountOnEveryResume() {
        MainMenuActivity menu = start(MainMenuActivity.class, null);
        assertEquals(View.VISIBLE, visibility(menu, R.id.leaderRegisterButton));
        assertEquals(View.VISIBLE, visibility(menu, R.id.joinActiveClanButton));
        assertEquals(View.GONE, visibility(menu, R.id.clanWarButton));
        assertEquals(View.GONE, visibility(menu, R.id.logoutButton));

        // logIn stores the account without touching the open menu, so the menu picks it up at its
        // next onResume, which leaveAndResume brings about.
        logIn("clan", "boss", "c0de", "leader");
        leaveAndResume(menu);
        assertEquals(View.GONE, visibility(menu, R.id.leaderRegisterButton));
        assertEquals(View.GONE, visibility(menu, R.id.joinActiveClanButton));
        assertEquals(View.VISIBLE, visibility(menu, R.id.clanWarButton));
        assertEquals(View.VISIBLE, visibility(menu, R.id.logoutButton));
    }

    @Test
    public void passedWarEndLogsOutOnResume() {
        logIn("clan", "boss", "c0de", "leader");
        // An end time one minute past the current uptime clock keeps the war running, so no alert
        // appears and the war button stays.
        app().saveEndOfWarMills(android.os.SystemClock.uptimeMillis() + 60000);
        MainMenuActivity menu = start(MainMenuActivity.class, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, visibility(menu, R.id.clanWarButton));

        // An uptime of 1 ms is already in the past, so the next resume treats the war as over: it
        // alerts, clears the account and resets the stored end to 0.
        app().saveEndOfWarMills(1);
        leaveAndResume(menu);
        assertEquals("The war has ended. You are logged out.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(app().getCurrentAccount());
        assertEquals(0, app().getEndOfWarMills());
        assertEquals(View.VISIBLE, visibility(menu, R.id.leaderRegisterButton));
    }

    @Test
    public void ratePromptFromTheFifthLaunch() {
        // Each menu start adds one to launch_count: 3 becomes 4 with no prompt, and the second
        // start makes it 5, where the prompt appears.
        ratePrefs().edit().putLong("launch_count", 3).commit();
        start(MainMenuActivity.class, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(4, ratePrefs().getLong("launch_count", 0));

        MainMenuActivity menu = start(MainMenuActivity.class, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rate", ((TextView) dialog.findViewById(R.id.dialogButton1)).getText().toString());
        dialog.findViewById(R.id.dialogButton1).performClick();
        // Rate opens the store listing for this package and sets dontshowagain so that the prompt
        // is not offered again.
        assertEquals("market://details?id=com.pritevia.clashwarmanager", shadowOf(menu).getNextStartedActivity().getData().toString());
        assertTrue(ratePrefs().getBoolean("dontshowagain", false));
    }

    @Test
    public void splashScreensLeftBeforeTheAdAnswersMoveOnOnce() {
        for (Class<? extends Activity> splashClass : Arrays.asList(SplashScreenActivity.class, chatSplashScreenActivity.class)) {
            // The user leaves the splash before the ad stand-in's failure comes in.
            ActivityController<? extends Activity> splash = Robolectric.buildActivity(splashClass).create().start().resume().pause();
            shadowOf(Looper.getMainLooper()).idle();
            splash.resume();
            // getNextStartedActivity consumes what it returns, so the null second read shows that
            // the splash started its next screen exactly once, although both the ad failure and
            // the resume came in.
            assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        }
    }

    @Test
    public void rateWithoutAStoreAppKeepsThePrompt() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity answers, as on a device with no store app.
        shadowOf(app()).checkActivities(true);
        ratePrefs().edit().putLong("launch_count", 4).commit();
        start(MainMenuActivity.class, null);
        // This start moves the count from 4 to 5, so the prompt is showing.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton1).performClick();
        assertEquals("No app store is installed", ShadowToast.getTextOfLatestToast());
        assertFalse(ratePrefs().getBoolean("dontshowagain", false));
    }

    @Test
    public void ratePromptLaterAndNoThanks() {
        ratePrefs().edit().putLong("launch_count", 4).commit();
        start(MainMenuActivity.class, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton2).performClick();
        // Later puts the counter back to 3 instead of setting the flag, so the launches run 4 and
        // then 5 again before the prompt returns.
        assertEquals(3, ratePrefs().getLong("launch_count", 0));
        assertFalse(ratePrefs().getBoolean("dontshowagain", false));

        ratePrefs().edit().putLong("launch_count", 4).commit();
        start(MainMenuActivity.class, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton3).performClick();
        assertTrue(ratePrefs().getBoolean("dontshowagain", false));
        // The latest dialog outlives the activity that showed it, so it is cleared before checking
        // that no new prompt appears.
        ShadowDialog.reset();
        start(MainMenuActivity.class, null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void languagePickerStoresCodeAndRestartsInThatLocale() {
        MainMenuActivity menu = start(MainMenuActivity.class, null);
        menu.findViewById(R.id.languageButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter flags = dialog.getListView().getAdapter();
        Set<Object> distinct = new HashSet<>();
        for (int i = 0; i < flags.getCount(); i++) distinct.add(flags.getItem(i));
        // Counting distinct adapter items means a language entry listed twice would lower the
        // total below 14.
        assertEquals(14, distinct.size());

        // Item 1 is Italian: the code it goes to LanguageOptions, and the menu finishes and starts
        // itself again.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("it", app().getSharedPreferences("LanguageOptions", Context.MODE_PRIVATE).getString("langCodeOption", ""));
        assertTrue(menu.isFinishing());
        Intent restart = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), restart.getComponent().getClassName());
        // A freshly built activity shows the stored code in effect: the first locale of its
        // resources is it.
        InformationActivity next = start(InformationActivity.class, null);
        assertEquals("it", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void informationScreenSwapsTextsAndCloses() {
        InformationActivity info = start(InformationActivity.class, null);
        TextView text = info.findViewById(R.id.infoTextView);
        assertTrue(text.getText().toString().startsWith("Clash War Manager"));
        // The intro text carries URL spans, and a movement method is set so that its links respond
        // to taps.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        assertNotNull(text.getMovementMethod());
        info.findViewById(R.id.leaderInfoButton).performClick();
        assertTrue(text.getText().toString().startsWith("For leaders"));
        info.findViewById(R.id.playerInfoButton).performClick();
        assertTrue(text.getText().toString().startsWith("For players"));
        info.findViewById(R.id.backButton).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void feedbackOpensMailChooser() {
        MainMenuActivity menu = start(MainMenuActivity.class, null);
        menu.findViewById(R.id.feedbackButton).performClick();
        // The mail intent is wrapped in a chooser so the user picks a mail app, and the SENDTO
        // intent itself sits in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("clash of clans war manager feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void facebookPageNeedsTheFacebookApp() {
        MainMenuActivity menu = start(MainMenuActivity.class, null);
        menu.findViewById(R.id.facebookButton).performClick();
        assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // Registering the Facebook app's package with the shadow package manager is enough for the
        // button to start the fb: intent instead of showing the toast.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(menu.getPackageManager()).installPackage(facebook);
        menu.findViewById(R.id.facebookButton).performClick();
        assertEquals("fb", shadowOf(menu).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void logoutAsksFirst() {
        logIn("clan", "boss", "c0de", "leader");
        app().saveEndOfWarMills(android.os.SystemClock.uptimeMillis() + 60000);
        MainMenuActivity menu = start(MainMenuActivity.class, null);
        menu.findViewById(R.id.logoutButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dialog button listeners run through a handler message, so the main looper is idled
        // before their effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app().getCurrentAccount());
        assertEquals(View.VISIBLE, visibility(menu, R.id.logoutButton));

        menu.findViewById(R.id.logoutButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app().getCurrentAccount());
        assertEquals(0, app().getEndOfWarMills());
        assertEquals(View.VISIBLE, visibility(menu, R.id.leaderRegisterButton));
        assertEquals(View.GONE, visibility(menu, R.id.logoutButton));
    }
}
