/*
 * Drives ClanTableActivity through everyday use of the war table. Each test registers a fresh
 * ten-target clan, logs in as leader or member, and starts the table. It then sends war events
 * through the app's own SocketHelper and acts on rows, dialogs and buttons. Updates come back from
 * the server asynchronously and are applied on the main looper. Checks therefore wait on the
 * adapter's data, mostly target 1 of round 1, before asserting on freshly built rows. Steps within
 * a test depend on earlier ones, such as a claim being approved before stars are set.
 */
package com.pritevia.clashwarmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pritevia.clashwarmanager.Objects.SocketHelper;
import com.pritevia.clashwarmanager.Objects.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClanTableTest extends AppTestBase {

    private ClanTableActivity table;
    private ListView listView;
    private String clan;
    private SocketHelper socketHelper;

    private void open(String role, String nickname) throws Exception {
        // Every test gets a new clan of ten targets, so no claims or stars carry over between
        // tests.
        clan = registerClan("boss", "c0de", 10);
        logIn(clan, nickname, "c0de", role);
        table = start(ClanTableActivity.class, null);
        listView = table.findViewById(R.id.listView);
        // A non-null adapter means the first clan state has reached the table.
        waitFor(() -> listView.getAdapter() != null);
        // This is the same SocketHelper the table uses, so events sent through it come back to the
        // table like anyone else's.
        socketHelper = app().getSocketHelper();
    }

    /**
     * Target 1 of round 1 as the table holds it: its rows are drawn from this list, which the
     * table fills on the main looper once SocketHelper's broadcast reaches it.
     */
    private Target target1() {
        try {
            for (int index = 0; ; index++) {
                // Items are searched by target number, not by position. getItem throwing past the
                // last item is what ends the loop.
                Target target = (Target) listView.getAdapter().getItem(index);
                if (target.getNumber() == 1) return target;
            }
        } catch (IndexOutOfBoundsException pastTheLastTarget) {
            return null;
        }
    }

    /**
     * Someone's claim of target 1, approved or not, as it reaches the table. It waits for the new,
     * unapproved claim, so an older approved claim by the same name still on the table does not count.
     */
    private void claim(String nickname, boolean approve) throws Exception {
        socketHelper.applyMemberForTargetWithRound(nickname, 1, 1);
        waitFor(() -> target1() != null && target1().getNickname().equals(nickname) && !target1().isApproved());
        if (approve) {
            socketHelper.approveTargetForRound(1, 1);
            waitFor(() -> target1().isApproved());
        }
    }

    private void stars(int stars) throws Exception {
        socketHelper.setStarsForTargetInRound(stars, 1, 1);
        // Waiting on the value keeps the next step from acting on the old row.
        waitFor(() -> target1().getStars() == stars);
    }

    private void click(View row, int id) {
        row.findViewById(id).performClick();
        // Idling runs whatever work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickThreeButtons(int id) {
        // The three-button dialog is reached through its own view ids rather than as an
        // AlertDialog, and nothing idles afterwards.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private void swipe(int position) {
        // A list outside a window has no child rows until it is measured and laid out, here at 480
        // by 800.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        View child = listView.getChildAt(position);
        // Touches run through the row's vertical middle so they land on that row.
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Traced through SwipeDetector's rule, this move already counts: deltaX is 200 - 5 = 195,
        // over 100 and over deltaY 0.
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 250, y, 0));
        // A second of looper time lets any delayed work from the gesture run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View row(int position) {
        // A fresh view built with no convertView shows the adapter's current data, not a row left
        // on screen.
        return listView.getAdapter().getView(position, null, listView);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.name)).getText().toString();
    }

    private int color(int position) {
        // The row background must be a plain colour drawable, or this cast fails.
        return ((ColorDrawable) row(position).getBackground()).getColor();
    }

    @Test
    public void liveViewShowsTheWar() throws Exception {
        open("leader", "boss");
        assertEquals("Room:  " + clan, ((TextView) table.findViewById(R.id.currentRoundLabel)).getText().toString());
        // None of the ten targets is destroyed yet, so the count starts at zero.
        assertEquals("0 / 10", ((TextView) table.findViewById(R.id.countsTextView)).getText().toString());
        assertEquals("Code: c0de", ((TextView) table.findViewById(R.id.codeButton)).getText().toString());
        // A new war ends about a day away, so the countdown reads 23 or 24 hours.
        assertTrue(((TextView) table.findViewById(R.id.timerTextView)).getText().toString().matches("2[34]:\\d\\d:\\d\\d"));
        // The stored war end lies ahead of the current uptime clock.
        assertTrue(app().getEndOfWarMills() > SystemClock.uptimeMillis());
        assertEquals(10, listView.getAdapter().getCount());
    }

    @Test
    public void tapClaimsAFreeRow() throws Exception {
        open("leader", "boss");
        // Tapping a free row claims it for the user. An unapproved claim shows a leading star and
        // a yellow cell.
        listView.performItemClick(row(2), 2, 2);
        waitFor(() -> name(2).equals("* boss"));
        assertEquals(table.getResources().getColor(R.color.yellow_cell), color(2));
    }

    @Test
    public void leaderApprovesOrRejectsAClaim() throws Exception {
        open("leader", "boss");
        claim("mem", false);
        // The leader tapping a pending claim gets a dialog naming the claimant and the target.
        listView.performItemClick(row(0), 0, 0);
        assertEquals("mem wants to attack target 1.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> target1().isApproved());
        assertEquals(table.getResources().getColor(R.color.green_cell), color(0));

        // Clearing the claim first lets the same member claim the target again.
        socketHelper.rejectTargetForRound(1, 1);
        claim("mem", false);
        listView.performItemClick(row(0), 0, 0);
        // The neutral button rejects the claim, freeing the row and resetting its colour.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> target1().getNickname().equals(""));
        assertEquals(0xFFFFFFFF, color(0));
    }

    @Test
    public void memberMayNotApproveOthersClaim() throws Exception {
        open("member", "mem");
        claim("other", false);
        listView.performItemClick(row(0), 0, 0);
        // A member tapping someone else's pending claim gets no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leaderSwipeRejectsAClaim() throws Exception {
        open("leader", "boss");
        claim("mem", true);
        // A leader's swipe removes even an approved claim.
        swipe(0);
        waitFor(() -> target1().getNickname().equals(""));
    }

    @Test
    public void memberSwipeRejectsNothing() throws Exception {
        open("member", "mem");
        claim("other", false);
        swipe(0);
        // The server answers in order, so this claim's arrival shows the swipe was handled.
        socketHelper.applyMemberForTargetWithRound("x", 2, 1);
        waitFor(() -> name(1).equals("x"));
        // The member's swipe left the other player's claim in place.
        assertEquals("other", target1().getNickname());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void starButtonsRecordAndToggleStars() throws Exception {
        open("leader", "boss");
        claim("boss", true);
        // Tapping star button 2 twice gives two stars, then one.
        click(row(0), R.id.imageButton2);
        waitFor(() -> target1().getStars() == 2);
        click(row(0), R.id.imageButton2);
        waitFor(() -> target1().getStars() == 1);
        // Button 1 marks the target destroyed with three stars, greys the row and raises the
        // destroyed count.
        click(row(0), R.id.imageButton1);
        waitFor(() -> target1().isDestroyed());
        assertEquals(3, target1().getStars());
        assertEquals(table.getResources().getColor(R.color.gray_cell), color(0));
        TextView counts = table.findViewById(R.id.countsTextView);
        waitFor(() -> counts.getText().toString().equals("1 / 10"));
    }

    @Test
    public void vButtonFinishesTheAttackKeepingStars() throws Exception {
        open("member", "mem");
        claim("mem", true);
        stars(2);
        View row = row(0);
        // A member sees V on their own approved claim. Confirming it ends the attack and frees the
        // row while keeping the stars.
        assertEquals(View.VISIBLE, row.findViewById(R.id.vButton).getVisibility());
        click(row, R.id.vButton);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> target1().getNickname().equals(""));
        assertEquals(2, target1().getStars());
    }

    @Test
    public void xButtonRemovesAllOrKeepsStars() throws Exception {
        open("leader", "boss");
        claim("mem", true);
        stars(3);
        click(row(0), R.id.xButton);
        // dialogButton2 removes the claimant but keeps the stars. dialogButton1 below also resets
        // the stars to zero.
        clickThreeButtons(R.id.dialogButton2);
        waitFor(() -> target1().getNickname().equals(""));
        assertEquals(3, target1().getStars());

        claim("mem", true);
        stars(2);
        click(row(0), R.id.xButton);
        clickThreeButtons(R.id.dialogButton1);
        waitFor(() -> target1().getNickname().equals(""));
        assertEquals(0, target1().getStars());
    }

    @Test
    public void rowButtonsFollowWhoMayUseThem() throws Exception {
        open("member", "mem");
        claim("other", true);
        // For a member, V and X stay hidden on someone else's approved claim, even once it has
        // stars.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.vButton).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.xButton).getVisibility());
        stars(3);
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.xButton).getVisibility());

        socketHelper.rejectTargetForRound(1, 1);
        claim("mem", false);
        View own = row(0);
        // On the member's own pending claim, V is hidden, while X frees the row with no dialog to
        // confirm.
        assertEquals(View.INVISIBLE, own.findViewById(R.id.vButton).getVisibility());
        click(own, R.id.xButton);
        waitFor(() -> target1().getNickname().equals(""));
    }

    @Test
    public void addedCoLeaderGetsManagerPowers() throws Exception {
        open("member", "mem");
        // Called directly, as the button would call it. The first confirm has an empty box and
        // adds no one, which the single manager counted below confirms.
        table.coLeaderButtonAction(null);
        EditText input = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.coLeaderEditText);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        table.coLeaderButtonAction(null);
        input = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.coLeaderEditText);
        // Surrounding spaces and case are dropped: "  Mem " is stored as "mem".
        input.setText("  Mem ");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> app().getManagers().contains("mem"));
        assertEquals(1, app().getManagers().size());

        // As a manager, the member can now approve someone else's claim.
        claim("other", false);
        listView.performItemClick(row(0), 0, 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> target1().isApproved());
    }

    @Test
    public void codeButtonCopiesTheCode() throws Exception {
        open("leader", "boss");
        table.findViewById(R.id.codeButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) table.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clan code goes to the clipboard, and a toast confirms the copy.
        assertEquals("c0de", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("The clan code was copied.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsShareHoldsRoomAndCode() throws Exception {
        open("leader", "boss");
        table.findViewById(R.id.smsBtn).performClick();
        Intent sms = shadowOf(table).getNextStartedActivity();
        // The intent opens an SMS composer with no recipient filled in.
        assertEquals("sms:", sms.getData().toString());
        // The SMS text has no space after "Code:", unlike the share text below.
        assertEquals("Room Name:" + clan + " Code:c0de", sms.getStringExtra("sms_body"));
    }

    @Test
    public void whatsAppShareNeedsWhatsApp() throws Exception {
        open("leader", "boss");
        table.findViewById(R.id.startWarButton).performClick();
        // Without the messaging package installed, only a toast appears and nothing starts.
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(table.getPackageManager()).installPackage(whatsApp);
        table.findViewById(R.id.startWarButton).performClick();
        Intent chooser = shadowOf(table).getNextStartedActivity();
        // The share intent is wrapped in a chooser but still aimed at that one package.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Room Name:" + clan + " Code: c0de", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serverDropGoesBackToTheMenu() throws Exception {
        clan = registerClan("boss", "c0de", 10);
        // Logging in with the wrong password makes the server drop the connection, which the table
        // reports in a dialog.
        logIn(clan, "boss", "wrong", "leader");
        table = start(ClanTableActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The connection to the server was lost.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
        // Confirming the dialog sends the user to the menu and finishes the table.
        assertTrue(table.isFinishing());
    }

    @Test
    public void warTimerEndLogsOut() throws Exception {
        open("leader", "boss");
        // Jumping 25 hours passes the roughly one-day war end, so the timer fires on the next
        // idle.
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The war has ended. You are logged out.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", ((TextView) table.findViewById(R.id.timerTextView)).getText().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming clears the current account and returns to the menu, clearing the screens
        // above it.
        assertNull(app().getCurrentAccount());
        Intent menu = shadowOf(table).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void backFromTheMenuFinishes() throws Exception {
        clan = registerClan("boss", "c0de", 10);
        logIn(clan, "boss", "c0de", "leader");
        Intent fromMenu = new Intent(app(), ClanTableActivity.class).putExtra("parentActivity", "menu");
        table = start(ClanTableActivity.class, fromMenu);
        // When the table was opened from the menu, back just finishes it and starts nothing.
        table.onBackPressed();
        assertTrue(table.isFinishing());
        assertNull(shadowOf(table).getNextStartedActivity());
    }
}
