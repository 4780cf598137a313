/*
 * Drives the leader registration and clan join forms against the server named by the server.url
 * property. Fields are typed in and Submit is tapped. The result is read either as an alert
 * message or as the table screen being started. Passing cases check the stored account, including
 * how inputs are trimmed and lower-cased. Error cases check the alert for a duplicate clan, empty
 * fields, a wrong code, a server error, a null reply and an unreachable server.
 */
package com.pritevia.clashwarmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RegisterJoinTest extends AppTestBase {

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps Submit and returns the message of the alert that follows, or null when none does. */
    private String submit(Activity activity) throws Exception {
        Button submit = activity.findViewById(R.id.submitButton);
        submit.performClick();
        // Submit must be disabled right after the tap, while the request is still out.
        assertFalse(submit.isEnabled());
        // Either outcome ends the wait: an alert on error, or the started table screen on success.
        // peek leaves the intent in place for the caller to read.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(activity).peekNextStartedActivity() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    private LeaderRegisterActivity leaderForm(String clan) {
        LeaderRegisterActivity leader = start(LeaderRegisterActivity.class, null);
        // The stored clan must still equal clan despite the padding and upper case, as the first
        // test checks.
        type(leader, R.id.clanNameTextField, " " + clan.toUpperCase() + " ");
        type(leader, R.id.nicknameTextField, "Boss");
        // The trailing space is trimmed but the capital kept, so the password is stored as C0de,
        // while the nickname Boss is stored as boss.
        type(leader, R.id.passwordTextField, "C0de ");
        leader.findViewById(R.id.targetsButton).performClick();
        // Item 3 of the targets list 10, 15, … 50 is 25, which the button then shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Clearing the picker means submit waits for a fresh alert rather than returning this one.
        ShadowAlertDialog.reset();
        return leader;
    }

    @Test
    public void leaderRegistrationStoresAccountAndOpensTable() throws Exception {
        LeaderRegisterActivity leader = start(LeaderRegisterActivity.class, null);
        leader.findViewById(R.id.clan_name_help).performClick();
        assertEquals(leader.getString(R.string.manager_clan_name_help), ShadowToast.getTextOfLatestToast());
        leader.findViewById(R.id.clan_code_help).performClick();
        assertEquals(leader.getString(R.string.manager_code_help), ShadowToast.getTextOfLatestToast());

        leader.findViewById(R.id.targetsButton).performClick();
        ListView targets = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(9, targets.getCount());
        assertEquals("10", targets.getItemAtPosition(0));
        assertEquals("50", targets.getItemAtPosition(8));

        SpinnerAdapter badges = ((Spinner) leader.findViewById(R.id.chooseLogoSpinner)).getAdapter();
        // There are 51 badges, each with a different colour at its centre pixel, so no badge image
        // is listed twice.
        assertEquals(51, badges.getCount());
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < badges.getCount(); i++) {
            ImageView badge = badges.getView(i, null, null).findViewById(R.id.spinnerItemImage);
            Bitmap bitmap = ((BitmapDrawable) badge.getDrawable()).getBitmap();
            colours.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        assertEquals(51, colours.size());

        String clan = unique("clan");
        leader = leaderForm(clan);
        assertEquals("25", ((Button) leader.findViewById(R.id.targetsButton)).getText().toString());
        assertNull(submit(leader));
        assertEquals(ClanTableActivity.class.getName(), shadowOf(leader).getNextStartedActivity().getComponent().getClassName());
        // Dropping the in-memory account and restoring it proves the account was written to
        // storage.
        app().setCurrentAccount(null);
        app().restoreCurrentAccount();
        assertEquals(clan, app().getCurrentAccount().getClan());
        assertEquals("boss", app().getCurrentAccount().getNickName());
        assertEquals("C0de", app().getCurrentAccount().getPassword());
        assertEquals("leader", app().getCurrentAccount().getRole());
        assertTrue(app().getCurrentAccount().isLoggedIn());
    }

    @Test
    public void leaderRegistrationErrors() throws Exception {
        // Registering the clan first makes the form's registration a duplicate, which must fail
        // and leave no account.
        String clan = registerClan("other", "x", 10);
        LeaderRegisterActivity leader = leaderForm(clan);
        assertEquals(leader.getString(R.string.leader_register_error_dialog_message), submit(leader));
        assertNull(app().getCurrentAccount());

        // The old alert would end submit's wait at once, so it is cleared before the next submit.
        ShadowAlertDialog.reset();
        type(leader, R.id.nicknameTextField, "");
        assertEquals(leader.getString(R.string.dialog_msg_fill_all_fields), submit(leader));

        // Feeds a server-error reply straight to the result handler, with no request sent.
        leader.handleRegistrationResult(new JSONObject().put("status", "servererror"));
        assertEquals(leader.getString(R.string.dialog_message_maintenance), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the OK button's listener, which enables Submit again for another try.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(leader.findViewById(R.id.submitButton).isEnabled());
    }

    @Test
    public void noAnswerShowsTheGenericError() throws Exception {
        String url = System.getProperty("server.url");
        // Nothing listens on port 1 of the loopback address, so the request gets no answer. The
        // real URL is put back in finally for later tests.
        System.setProperty("server.url", "http://127.0.0.1:1");
        try {
            LeaderRegisterActivity leader = leaderForm(unique("clan"));
            assertEquals(leader.getString(R.string.dialog_msg_undefined_error), submit(leader));
        } finally {
            System.setProperty("server.url", url);
        }
    }

    @Test
    public void memberJoinStoresAccountAndOpensTable() throws Exception {
        String clan = registerClan("boss", "c0de", 10);
        JoinActiveClanActivity join = start(JoinActiveClanActivity.class, null);
        join.findViewById(R.id.clan_name_help).performClick();
        assertEquals(join.getString(R.string.member_clan_name_help), ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.clan_code_help).performClick();
        assertEquals(join.getString(R.string.member_code_help), ShadowToast.getTextOfLatestToast());

        // The nickname " Mem" is stored as mem, trimmed and lower-cased like the leader's.
        type(join, R.id.clanNameTextField, clan);
        type(join, R.id.nicknameTextField, " Mem");
        type(join, R.id.clanCodeTextField, "c0de");
        assertNull(submit(join));
        assertEquals(ClanTableActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertEquals("mem", app().getCurrentAccount().getNickName());
        assertEquals("member", app().getCurrentAccount().getRole());
    }

    @Test
    public void memberJoinErrors() throws Exception {
        String clan = registerClan("boss", "c0de", 10);
        JoinActiveClanActivity join = start(JoinActiveClanActivity.class, null);
        type(join, R.id.clanNameTextField, clan);
        type(join, R.id.nicknameTextField, "mem");
        // The code field is still empty here.
        assertEquals(join.getString(R.string.dialog_msg_fill_all_fields), submit(join));

        ShadowAlertDialog.reset();
        type(join, R.id.clanCodeTextField, "wrong");
        assertEquals(join.getString(R.string.join_active_clan_login_error_dialog_message), submit(join));
        assertNull(app().getCurrentAccount());

        join.handleRegistrationResult(new JSONObject().put("status", "servererror"));
        assertEquals(join.getString(R.string.dialog_message_maintenance), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A null reply gives the generic error, the same one an unreachable server gives.
        join.handleRegistrationResult(null);
        assertEquals(join.getString(R.string.dialog_msg_undefined_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
