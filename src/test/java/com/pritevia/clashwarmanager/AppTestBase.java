/*
 * Gives each Robolectric test a live application and a way to wait on asynchronous answers by
 * running the main looper. It also offers helpers to register a clan, log in and start activities.
 * Activities started here are recorded and torn down after every test, and the shared socket is
 * closed. As a result, tests do not see each other's screens or connection.
 */
package com.pritevia.clashwarmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pritevia.clashwarmanager.Objects.Account;
import com.pritevia.clashwarmanager.server.Request;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import java.util.UUID;
import java.util.concurrent.Callable;

/** Shared steps of the tests: waiting on the main looper, and a clan registered on the stand-in server. */
public abstract class AppTestBase {

    protected ClashOfClansUtilityApplication app() {
        return (ClashOfClansUtilityApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the app's threads answer. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The whole wait is capped at fifteen seconds. Each pass first runs everything posted to
        // the main looper, because replies and broadcasts are handled there. It then checks the
        // condition and sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static String unique(String prefix) {
        // Eight characters of a random UUID keep names from clashing between tests; the prefix
        // "clan" gives a twelve-character name.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Posts to the stand-in server through the app's Request and returns its reply. */
    protected JSONObject post(String path, JSONObject params) throws Exception {
        // Single-element arrays let the anonymous task store results that the lambda below can
        // read.
        final JSONObject[] reply = new JSONObject[1];
        final boolean[] done = new boolean[1];
        new Request(path, params) {
            @Override
            protected void onPostExecute(JSONObject result) {
                reply[0] = result;
                done[0] = true;
            }
        }.execute();
        // onPostExecute runs on the main looper, which waitFor keeps idling. A failed request
        // leaves the reply null.
        waitFor(() -> done[0]);
        return reply[0];
    }

    protected String registerClan(String leader, String password, int targets) throws Exception {
        String clan = unique("clan");
        // The server's reply is ignored; the generated name is all the caller needs.
        post("/api/clans", new JSONObject().put("clan", clan).put("leader", leader)
                .put("password", password).put("badge-number", 1).put("targets", targets));
        return clan;
    }

    protected void logIn(String clan, String nickname, String password, String role) {
        Account account = new Account();
        account.setClan(clan);
        account.setNickName(nickname);
        account.setPassword(password);
        account.setRole(role);
        account.setLoggedIn(true);
        // The account is both set and saved before any activity starts.
        app().setCurrentAccount(account);
        app().saveCurrentAccount();
    }

    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts an activity as the system would; the test's end destroys it again. */
    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The user leaves the screen and comes back to it. */
    protected void leaveAndResume(Activity activity) {
        for (ActivityController<?> controller : started) {
            // Only the controller holding this very activity is paused and resumed.
            if (controller.get() == activity) controller.pause().resume();
        }
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            // Activities a test already destroyed are skipped. The rest go through pause, stop and
            // destroy in that order.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Closing the socket last leaves the next test to open its own connection.
        app().getSocketHelper().disconnect();
    }
}
