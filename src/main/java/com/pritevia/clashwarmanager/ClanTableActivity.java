/*
 * Shows a war room's numbered target table and turns taps, swipes and row buttons into requests
 * sent through the application's shared SocketHelper. Nothing is changed locally in response to a
 * tap: local broadcasts from SocketHelper update the view instead. A members broadcast refills
 * membersList. A targets broadcast copies the application's round lists into this activity's
 * lists. A war broadcast sets the room code, attack counts and managers, builds the list adapter
 * on its first arrival and starts the countdown once. In round 1 a row at position p stands for
 * target number p+1, found by a linear search. In round 2 rows follow round2TargetsList sorted by
 * number. onDestroy undoes what onCreate set up: receivers, socket connection and timer.
 */
package com.pritevia.clashwarmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritevia.clashwarmanager.Objects.Account;
import com.pritevia.clashwarmanager.Objects.ClanMember;
import com.pritevia.clashwarmanager.Objects.SocketHelper;
import com.pritevia.clashwarmanager.Objects.Target;
import com.pritevia.clashwarmanager.UI.ButtonPlus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Broadcasts sent through LocalBroadcastManager are delivered on the main thread, so the receivers
 * below and the click handlers share these fields without locking.
 */
public class ClanTableActivity extends BaseActivity
{
    private ListView listView;
    private ButtonPlus startWarButton;
    private ButtonPlus codeButton;
    private ButtonPlus coLeaderButton;
    private TextView timerTextView;
    private TextView countsTextView;
    private TextView currentRoundTextView;
    /**
     * Starts empty and is replaced by each war update's "clanCode" extra, so copying or texting it
     * before the first update sends only an empty code.
     */
    private String clanCode;
    private String warState;
    /**
     * Created on the first war update only. The null check there means later updates carrying a
     * different "seconds" value do not restart it.
     */
    private CountDownTimer warTimer;
    private SocketHelper socketHelper;
    private ArrayList<ClanMember> membersList;
    /**
     * The adapter holds this same list object, so receivers must refill it with clear and addAll
     * rather than assign a new list, or the adapter would keep showing stale data.
     */
    private ArrayList<Target> round1TargetsList;
    /**
     * Kept sorted by ascending target number after each targets update, because round-2 rows index
     * it by position.
     */
    private ArrayList<Target> round2TargetsList;
    /**
     * Nicknames refreshed from the application on each war update. isCurrentPlayerManager compares
     * them to the account nickname with exact, case-sensitive equals.
     */
    private ArrayList<String> managers;
    /**
     * Row count for round 1, taken from the war update's "targets" extra. The adapter copies it
     * only when it is built.
     */
    private int numberOfTargets;
    private ClanTargetsAdapter targetsAdapter;
    private Account currentAccount;
    /**
     * The value "menu" makes backAction simply finish. Any other value, or none, reopens the main
     * menu.
     */
    private String parentActivity;
    /**
     * Chooses which list rows map to: 1 means position-to-number lookup in round1TargetsList, any
     * other value means direct indexing into round2TargetsList.
     */
    private int currentRound;
    private ButtonPlus smsBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clan_table);

        this.parentActivity = getIntent().getStringExtra("parentActivity");
        this.membersList = new ArrayList<ClanMember>();
        this.round1TargetsList = new ArrayList<Target>();
        this.round2TargetsList = new ArrayList<Target>();
        this.managers = new ArrayList<String>();
        this.currentRound = 1;
        this.listView = (ListView) findViewById(R.id.listView);
        // Rows contain buttons, which getView also makes non-focusable, so a tap on the row body
        // still reaches the item click listener.
        this.listView.setItemsCanFocus(false);

        // The same detector is registered as the list's touch listener and then queried inside the
        // click handler, so whether a click counts as a swipe depends on what the detector
        // recorded for that gesture.
        final SwipeDetector swipeDetector =  new SwipeDetector();
        this.listView.setOnTouchListener(swipeDetector);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // On a swipe, nothing happens for plain members unless they are in the managers
                // list.
                if (swipeDetector.swipeDetected()) {
                    // A swipe rejects the taken target (non-members and managers only)
                    if (!currentAccount.getRole().equals("member") || isCurrentPlayerManager()) {
                        int targetNumber = -1;
                        Target target = null;
                        // In round 1, row position p stands for target number p+1. For example,
                        // row 0 looks for the Target numbered 1. If no Target has that number,
                        // target stays null and nothing is rejected.
                        if (currentRound == 1) {
                            int index = -1;
                            for (Target testTarget : round1TargetsList) {
                                if (testTarget.getNumber() == position + 1) {
                                    index = round1TargetsList.indexOf(testTarget);
                                    break;
                                }
                            }
                            if (index != -1) target = round1TargetsList.get(index);
                            targetNumber = position +1;
                        } else {
                            target = round2TargetsList.get(position);
                            targetNumber = target.getNumber();
                        }
                        // Only a row that someone has claimed (non-empty nickname) is sent for
                        // rejection.
                        if (target != null && !target.getNickname().equals("")) {
                            socketHelper.rejectTargetForRound(targetNumber, currentRound);
                        }
                    }
                } else {
                    // A plain tap resolves the row to a target exactly as the swipe branch does.
                    int targetNumber = -1;
                    Target target = null;
                    if (currentRound == 1) {
                        int index = -1;
                        for (Target testTarget : round1TargetsList) {
                            if (testTarget.getNumber() == position + 1) {
                                index = round1TargetsList.indexOf(testTarget);
                                break;
                            }
                        }
                        if (index != -1) target = round1TargetsList.get(index);
                        targetNumber = position +1;
                    } else {
                        target = round2TargetsList.get(position);
                        targetNumber = target.getNumber();
                    }
                    // Copied into a final local so the dialog listeners below can capture it.
                    final int finalTargetNumber = targetNumber;
                    // An empty or unclaimed row is a claim request. Tapping row 4 in round 1
                    // applies the current account's nickname for target 5.
                    if (target == null || target.getNickname().equals("")) {
                        Account currentAccount = ((ClashOfClansUtilityApplication)getApplication()).getCurrentAccount();
                        socketHelper.applyMemberForTargetWithRound(currentAccount.getNickName(), targetNumber, currentRound);
                    } else if (!target.isApproved()) {
                        if (!currentAccount.getRole().equals("member") || isCurrentPlayerManager()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(ClanTableActivity.this);
                            alert.setTitle(getString(R.string.dialog_title_approve_target));
                            String messageString = getString(R.string.dialog_msg_approve_target);
                            // The string resource receives the nickname first and the target
                            // number second.
                            messageString = String.format(messageString, target.getNickname(), targetNumber);
                            alert.setMessage(messageString);
                            alert.setPositiveButton(getString(R.string.action_approve), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    socketHelper.approveTargetForRound(finalTargetNumber, currentRound);
                                }
                            });
                            alert.setNeutralButton(getString(R.string.action_reject), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    socketHelper.rejectTargetForRound(finalTargetNumber, currentRound);
                                }
                            });
                            alert.setNegativeButton(getString(R.string.action_exit), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            });

                            alert.show();
                        }
                    }
                }
            }
        });

        // All four receivers are registered before connect() is called below, so broadcasts sent
        // once the socket is up already have a listener.
        LocalBroadcastManager.getInstance(ClanTableActivity.this).registerReceiver(this.disconnectReceiver, new IntentFilter(SocketHelper.DISCONNECT));
        LocalBroadcastManager.getInstance(ClanTableActivity.this).registerReceiver(this.clanMembersUpdatedReceiver, new IntentFilter(SocketHelper.MEMBERS_UPDATED));
        LocalBroadcastManager.getInstance(ClanTableActivity.this).registerReceiver(this.clanTargetsUpdatedReceiver, new IntentFilter(SocketHelper.TARGETS_UPDATED));
        LocalBroadcastManager.getInstance(ClanTableActivity.this).registerReceiver(this.warUpdatedReceiver, new IntentFilter(SocketHelper.WAR_UPDATE_RECEIVED));
        this.startWarButton = (ButtonPlus)findViewById(R.id.startWarButton);
        this.codeButton = (ButtonPlus)findViewById(R.id.codeButton);
        this.coLeaderButton = (ButtonPlus)findViewById(R.id.coLeaderButton);
        this.timerTextView = (TextView)findViewById(R.id.timerTextView);
        this.countsTextView = (TextView)findViewById(R.id.countsTextView);
        this.currentRoundTextView = (TextView)findViewById(R.id.currentRoundLabel);
        this.smsBtn =(ButtonPlus) findViewById(R.id.smsBtn);
        this.clanCode = "";

        // The SocketHelper is shared through the application object. This activity connects it
        // here and disconnects it in onDestroy.
        this.socketHelper = ((ClashOfClansUtilityApplication)getApplication()).getSocketHelper();
        this.socketHelper.connect();
        // Cached once. Role checks against "member" and "leader" and nickname checks throughout
        // the file read this object.
        this.currentAccount = ((ClashOfClansUtilityApplication)getApplication()).getCurrentAccount();
        this.updateManagerButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is removed here, so broadcasts arriving after
        // destruction do not touch dead views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.disconnectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.clanMembersUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.clanTargetsUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.warUpdatedReceiver);
        this.socketHelper.disconnect();
        // Cancelling stops ticks from writing to destroyed views and keeps onFinish from showing a
        // dialog on a finished activity.
        if (this.warTimer != null) {
            this.warTimer.cancel();
        }
    }

    /**
     * The view parameter is ignored, so onBackPressed, the disconnect dialog and the end-of-war
     * dialog can all pass null.
     */
    public void backAction(View view) {
        if (this.parentActivity != null && this.parentActivity.equals("menu")) {
            finish();
            return;
        }
        Intent menuActivityIntent = new Intent(this, MainMenuActivity.class);
        // With CLEAR_TOP, an existing MainMenuActivity in the task is brought forward and the
        // activities above it are removed, rather than a second copy being stacked.
        menuActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(menuActivityIntent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onBackPressed() {
        backAction(null);
    }

    /**
     * Prompts for a co-leader name and sends it through addManager. The activity's own managers
     * list changes only when a later war update refreshes it from the application.
     */
    public void coLeaderButtonAction(View view) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View promptView = layoutInflaterAndroid.inflate(R.layout.dialog_add_co_leader, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.dialog_title_add_co_leader));
        alert.setView(promptView);

        final EditText coLeaderEditText = (EditText)promptView.findViewById(R.id.coLeaderEditText);

        alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The emptiness check uses the raw text, but the value sent is trimmed and
                // lowercased.
                if (!coLeaderEditText.getText().toString().equals("")) {
                    ClanTableActivity.this.socketHelper.addManager(coLeaderEditText.getText().toString().trim().toLowerCase());
                }
            }
        });

        alert.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        alert.show();

    }

    public void codeButtonAction(View view) {
        // Uses the android.text ClipboardManager, whose setText puts the current room code on the
        // clipboard as plain text.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        clipboard.setText(this.clanCode);
        Toast.makeText(this, getString(R.string.msg_clan_code_copied), Toast.LENGTH_SHORT).show();
    }
    /**
     * Opens an SMS composer with no recipient, its body prefilled as "Room Name:<clan>
     * Code:<code>".
     */
    public void smsButtonAction(View view){
        String clan ="Room Name:"+currentAccount.getClan();
        String code = "Code:"+clanCode;
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", clan+" "+code);
        startActivity(sendIntent);

    }

    public void chatAction(View view) {

        Intent chatActivityIntent = new Intent(this, chatSplashScreenActivity.class);
        startActivity(chatActivityIntent);
    }

    /**
     * Shares "Room Name:<clan> " followed by the code button's current label, restricted to the
     * messaging package named below.
     */
    public void startWarAction(View view) {
        PackageManager pm = getPackageManager();
        try {
            String clan ="Room Name:"+currentAccount.getClan();
            String code = codeButton.getText().toString();
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            String text = clan+" "+code;
            // getPackageInfo throws NameNotFoundException when that package is not installed,
            // which skips the share and shows the toast below.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.whatsapp");

            waIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(waIntent, "Share with"));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * On a socket disconnect, tells the user, and the OK button leaves through backAction.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ClanTableActivity.this);
            alert.setTitle(R.string.clan_table_disconnected_dialog_title);
            alert.setMessage(R.string.clan_table_disconnected_dialog_message);
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    backAction(null);
                }
            });
            alert.show();
        }
    };

    /**
     * Copies the application's member list into membersList. Nothing else on screen is refreshed
     * here.
     */
    private BroadcastReceiver clanMembersUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<ClanMember> sharedMembers = ((ClashOfClansUtilityApplication)getApplication()).getCurrentClanMembers();
            ClanTableActivity.this.membersList.clear();
            ClanTableActivity.this.membersList.addAll(sharedMembers);
        }
    };

    /**
     * Replaces both round lists in place from the application's copies, then sorts round 2 so row
     * positions follow target numbers.
     */
    private BroadcastReceiver clanTargetsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Target> sharedRound1Targets = ((ClashOfClansUtilityApplication)getApplication()).getCurrentClanRound1Targets();
            ArrayList<Target> sharedRound2Targets = ((ClashOfClansUtilityApplication)getApplication()).getCurrentClanRound2Targets();
            ClanTableActivity.this.round1TargetsList.clear();
            ClanTableActivity.this.round2TargetsList.clear();
            ClanTableActivity.this.round1TargetsList.addAll(sharedRound1Targets);
            ClanTableActivity.this.round2TargetsList.addAll(sharedRound2Targets);
            Collections.sort(round2TargetsList, new Comparator<Target>() {
                @Override
                public int compare(Target o1, Target o2) {
                    // Plain comparisons avoid int overflow from subtraction. Numbers 7, 2, 5 sort
                    // to 2, 5, 7.
                    return o1.getNumber() < o2.getNumber() ? -1 : (o1.getNumber() == o2.getNumber() ? 0 : 1);
                }
            });
            // Before the first war update there is no adapter, so only the data is stored. The
            // adapter reads it once it is created.
            if (ClanTableActivity.this.targetsAdapter != null) {
                ClanTableActivity.this.targetsAdapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver warUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // Extras missing from the intent read as 0, so an update with no "seconds" starts a
            // timer of zero length.
            int seconds = intent.getIntExtra("seconds",0);
            ClanTableActivity.this.clanCode = intent.getStringExtra("clanCode");
            int targetsCount = intent.getIntExtra("targets",0);
            int attackCurrent = intent.getIntExtra("attackCurrent",0);
            int attackMax = intent.getIntExtra("attackMax",0);
            // The label named for the current round shows the room (clan) name instead.
            currentRoundTextView.setText("Room:  "+currentAccount.getClan());
            currentRoundTextView.setTextSize(20);
            countsTextView.setText("" + attackCurrent + " / " + attackMax);
            countsTextView.setTextSize(17);
            // Stored here, but the adapter keeps the count it received when it was built, so later
            // changes to "targets" do not change the round-1 row count.
            ClanTableActivity.this.numberOfTargets = targetsCount;
            // The adapter is built on the first war update only, which is why the list stays empty
            // until then.
            if (ClanTableActivity.this.targetsAdapter == null) {
                ClanTableActivity.this.targetsAdapter = new ClanTargetsAdapter(ClanTableActivity.this, round1TargetsList, numberOfTargets);
                ClanTableActivity.this.listView.setAdapter(targetsAdapter);
            }
            ClanTableActivity.this.updateWarStatusUI(state);
            String codeTitle = getString(R.string.code);
            // The "code" string resource takes the room code as its single format argument. The
            // resulting label is also what startWarAction shares.
            codeTitle = String.format(codeTitle, clanCode);
            ClanTableActivity.this.codeButton.setText(codeTitle);
            ClashOfClansUtilityApplication application = ((ClashOfClansUtilityApplication)getApplication());
            // Refreshes managers before updateManagerButtons and before any later
            // isCurrentPlayerManager checks.
            ClanTableActivity.this.managers.clear();
            ClanTableActivity.this.managers.addAll(application.getManagers());
            ClanTableActivity.this.updateManagerButtons();

            // Only the first war update starts a countdown.
            if (ClanTableActivity.this.warTimer == null) {
                // For example, seconds = 5400 gives 5,400,000 ms (90 minutes).
                final long timeInMills = seconds * 1000;
                long currentTimeInMills = SystemClock.uptimeMillis();
                // The end time is measured on the uptime clock and saved in the application.
                long endOfWarMills = currentTimeInMills + timeInMills;
                application.saveEndOfWarMills(endOfWarMills);
                ClanTableActivity.this.warTimer = new CountDownTimer(timeInMills, 1000) {
                    @Override
                    public void onTick(long millsUntilFinished) {
                        // Splits the remaining time into hours, minutes and seconds. 3,723,500 ms
                        // gives 3723 s, which shows as 01:02:03.
                        long secondsUntilFinished = millsUntilFinished / 1000;
                        long hours = secondsUntilFinished / 3600;
                        long minutes = (secondsUntilFinished % 3600) / 60;
                        long sec = secondsUntilFinished % 60;
                        String timeString = String.format("%02d:%02d:%02d", hours, minutes, sec);
                        timerTextView.setText(timeString);
                    }

                    @Override
                    public void onFinish() {
                        ClanTableActivity.this.timerTextView.setText("");
                            AlertDialog.Builder alert = new AlertDialog.Builder(ClanTableActivity.this);
                            alert.setTitle(R.string.wareneded_dialog_title);
                            alert.setMessage(R.string.wareneded_dialog_message);
                            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    ClashOfClansUtilityApplication application = ((ClashOfClansUtilityApplication)getApplication());
                                    application.logoutAccount();
                                    backAction(null);
                                }
                            });
                            alert.show();
                        }
                };

                ClanTableActivity.this.warTimer.start();
            }
        }
    };

    /**
     * Stores the state. "nowar" hides the timer and blanks the start button. "war" shows the
     * timer. Both enable the button. Any other value, including null, changes only warState; the
     * constant-first equals calls avoid a null dereference.
     */
    private void updateWarStatusUI(String state) {
        this.warState = state;
        if("nowar".equals(state)){
            this.timerTextView.setVisibility(View.GONE);

            this.startWarButton.setEnabled(true);
            this.startWarButton.setText("");

        }
        else if("war".equals(state)){
            this.timerTextView.setVisibility(View.VISIBLE);
            this.startWarButton.setEnabled(true);


        }

    }

    /**
     * Shows both buttons for every role. Called from onCreate and after each managers refresh.
     */
    private void updateManagerButtons() {
        this.coLeaderButton.setVisibility(View.VISIBLE);
        this.codeButton.setVisibility(View.VISIBLE);
    }

    /**
     * True only when the account nickname exactly matches one of the managers entries.
     */
    private boolean isCurrentPlayerManager() {
        return this.managers.contains(this.currentAccount.getNickName());
    }

    /**
     * Row data comes from round1TargetsList, passed in as list, or from the activity's
     * round2TargetsList. The round is read from the activity's currentRound on every call.
     */
    protected class ClanTargetsAdapter extends BaseAdapter {
        private Activity context;
        private ArrayList<Target> list;
        private LayoutInflater inflater;
        private int numberOfTargets;

        public ClanTargetsAdapter(Activity context, ArrayList<Target> list, int numberOfTargets) {
            this.context = context;
            this.list = list;
            this.numberOfTargets = numberOfTargets;
            this.inflater = context.getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Round 1 shows numberOfTargets rows, even for numbers with no Target yet, so
            // unclaimed targets appear as blank rows. Round 2 shows one row per round-2 Target.
            // Any other round shows none.
            if (currentRound == 1) {
                return this.numberOfTargets;
            } else if (currentRound == 2) {
                return round2TargetsList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position){
            return list.get(position);
        }

        @Override
        public long getItemId(int i){
            // Row ids are simply positions.
            return i;
        }

        /**
         * Rows are recycled, so every text, visibility, listener, star background and row color
         * below is reset on each call. Otherwise a reused row would keep the previous target's
         * state.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent){
            if (view == null)
                view = inflater.inflate(R.layout.list_item_clan_table, parent, false);

            final TextView txtTitle = (TextView)view.findViewById(R.id.number);
            // Defaults to the round-1 number, position+1. Round 2 overwrites it with the Target's
            // own number.
            txtTitle.setText(Integer.toString(position+1));
            Target localTarget = null;
            // Same position-to-number search as in the click handler. An empty slot leaves
            // localTarget null and the row blank.
            if (currentRound  == 1) {
                int index = -1;
                for (Target testTarget : list) {
                    if (testTarget.getNumber() == position + 1) {
                        index = list.indexOf(testTarget);
                        break;
                    }
                }
                if (index >= 0) {
                    localTarget = list.get(index);
                }
            } else {
                localTarget = round2TargetsList.get(position);
                txtTitle.setText(Integer.toString(localTarget.getNumber()));
            }
            final Target target = localTarget;
            final TextView nameTitle = (TextView)view.findViewById(R.id.name);
            if (target != null) {
                String nameString = "";
                // Leaders and co-leaders are prefixed with an asterisk, for example "* Name".
                if (target.getPlayerLevel().equals("leader") || target.getPlayerLevel().equals("co-leader")) {
                    nameString += "* ";
                }
                nameString += target.getNickname();
                nameTitle.setText(nameString);
            } else {
                nameTitle.setText("");
            }

            final Button vButton = (Button)view.findViewById(R.id.vButton);
            vButton.setFocusable(false);
            // INVISIBLE keeps the buttons' layout space, so rows stay aligned. Later branches make
            // them visible only for permitted users.
            vButton.setVisibility(View.INVISIBLE);

            final Button xButton = (Button)view.findViewById(R.id.xButton);
            xButton.setFocusable(false);
            xButton.setVisibility(View.INVISIBLE);

            final Button imageButton1 = (Button)view.findViewById(R.id.imageButton1);
            final Button imageButton2 = (Button)view.findViewById(R.id.imageButton2);
            final Button imageButton3 = (Button)view.findViewById(R.id.imageButton3);



            imageButton1.setFocusable(false);
            imageButton2.setFocusable(false);
            imageButton3.setFocusable(false);

            // Listeners are cleared first, so a recycled row for a destroyed or empty target does
            // not keep star listeners from an earlier target.
            imageButton1.setOnClickListener(null);
            imageButton2.setOnClickListener(null);
            imageButton3.setOnClickListener(null);

            // Stars can be set only on a target that exists and is not destroyed.
            if (target != null && !target.isDestroyed()) {
                imageButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int targetNumber = -1;
                        if (currentRound == 1) {
                            targetNumber = position + 1;
                        } else {
                            targetNumber = target.getNumber();
                        }
                        // imageButton1 is the third star. It sets 3 stars, or 2 if the target
                        // already has 3, so tapping the top lit star turns it off.
                        int starsNumber = 3;
                        if (target.getStars() == starsNumber) starsNumber--;
                        socketHelper.setStarsForTargetInRound(starsNumber, targetNumber, currentRound);
                    }
                });
                imageButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int targetNumber = -1;
                        if (currentRound == 1) {
                            targetNumber = position + 1;
                        } else {
                            targetNumber = target.getNumber();
                        }
                        // The middle star sets 2, or 1 if the target already has 2.
                        int starsNumber = 2;
                        if (target.getStars() == starsNumber) starsNumber--;
                        socketHelper.setStarsForTargetInRound(starsNumber, targetNumber, currentRound);
                    }
                });
                imageButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int targetNumber = -1;
                        if (currentRound == 1) {
                            targetNumber = position + 1;
                        } else {
                            targetNumber = target.getNumber();
                        }
                        // The first star sets 1, or 0 if the target already has exactly 1.
                        int starsNumber = 1;
                        if (target.getStars() == starsNumber) starsNumber--;
                        socketHelper.setStarsForTargetInRound(starsNumber, targetNumber, currentRound);
                    }
                });
            }

            // Every star is reset to inactive, then lit from imageButton3 upward: 1 star lights
            // imageButton3, 2 stars light imageButton3 and imageButton2, and 3 stars light all
            // three.
            Drawable starActive = getResources().getDrawable(R.drawable.star_active);
            Drawable starInactive = getResources().getDrawable(R.drawable.star);
            imageButton1.setBackgroundDrawable(starInactive);
            imageButton2.setBackgroundDrawable(starInactive);
            imageButton3.setBackgroundDrawable(starInactive);

            if (target != null && target.getStars() >= 1) {
                imageButton3.setBackgroundDrawable(starActive);
                if (target.getStars() >= 2) {
                    imageButton2.setBackgroundDrawable(starActive);
                    if (target.getStars() == 3) {
                        imageButton1.setBackgroundDrawable(starActive);
                    }
                }
            }

            // Row color precedence: destroyed shows gray (white if unclaimed), then approved shows
            // green, then any other claimed row shows yellow. Unclaimed rows stay white.
            view.setBackgroundColor(Color.WHITE);
             if(target != null) {
                 boolean bgColorSet = false;
                 if(target.isDestroyed()){
                     if(target.getNickname().equals("")) view.setBackgroundColor(Color.WHITE); else view.setBackgroundColor(context.getResources().getColor(R.color.gray_cell));
                     bgColorSet = true;
                     // For a destroyed target, only leaders and managers get the x button.
                     if (currentAccount.getRole().equals("leader") || isCurrentPlayerManager()) {
                     xButton.setVisibility(View.VISIBLE);
                     xButton.setOnClickListener(new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View view)
                         {
                             // The three-button dialog offers a plain reject, a reject with the
                             // extra true argument (the button labelled delete-keep-stars), or
                             // cancel. Each button dismisses the dialog itself.
                             final Dialog dialog = new Dialog(context);
                             dialog.setContentView(R.layout.three_buttons_dialog);
                             dialog.setTitle(R.string.clan_table_reject_dialog_title);
                             TextView text = (TextView)dialog.findViewById(R.id.dialogMessage);
                             text.setText(R.string.clan_table_reject_dialog_message);

                             Button dialogButton1 = (Button)dialog.findViewById(R.id.dialogButton1);
                             dialogButton1.setText(R.string.dialog_button_all);
                             dialogButton1.setOnClickListener(new View.OnClickListener()
                             {
                                 @Override
                                 public void onClick(View v)
                                 {
                                     socketHelper.rejectTargetForRound(target.getNumber(), currentRound);
                                     dialog.dismiss();
                                 }
                             });

                             Button dialogButton2 = (Button)dialog.findViewById(R.id.dialogButton2);
                             dialogButton2.setText(R.string.dialog_button_delete_keep_stars);
                             dialogButton2.setOnClickListener(new View.OnClickListener()
                             {
                                 @Override
                                 public void onClick(View v)
                                 {
                                     socketHelper.rejectTargetForRound(target.getNumber(), currentRound, true);
                                     dialog.dismiss();
                                 }
                             });

                             Button dialogButton3 = (Button)dialog.findViewById(R.id.dialogButton3);
                             dialogButton3.setText(R.string.dialog_button_cancel);
                             dialogButton3.setOnClickListener(new View.OnClickListener()
                             {
                                 @Override
                                 public void onClick(View v)
                                 {
                                     dialog.dismiss();
                                 }
                             });

                             dialog.show();
                         }
                     });
                 }
                 }
                 else if (target.isApproved()) {
                     view.setBackgroundColor(context.getResources().getColor(R.color.green_cell));
                     bgColorSet = true;
                     // An approved target can be finalized or rejected by a leader, a manager or
                     // the player who holds it.
                     if (currentAccount.getRole().equals("leader") || currentAccount.getNickName().equals(target.getNickname()) || isCurrentPlayerManager()) {
                         vButton.setVisibility(View.VISIBLE);
                         vButton.setOnClickListener(new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View view)
                             {
                                 AlertDialog.Builder approveAlert = new AlertDialog.Builder(context);
                                 approveAlert.setTitle(R.string.clan_table_approve_dialog_title);
                                 approveAlert.setMessage(R.string.clan_table_approve_dialog_message);

                                 approveAlert.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                         // Finalizing sends the target's current star count
                                         // together with its number and round.
                                         socketHelper.finalizeTargetAttack(target.getStars(), target.getNumber(), currentRound);
                                     }
                                 });

                                 approveAlert.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                     }
                                 });
                                 approveAlert.show();
                             }
                         });

                         // Same reject dialog as for destroyed targets.
                         xButton.setVisibility(View.VISIBLE);
                         xButton.setOnClickListener(new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View view)
                             {
                                 final Dialog dialog = new Dialog(context);
                                 dialog.setContentView(R.layout.three_buttons_dialog);
                                 dialog.setTitle(R.string.clan_table_reject_dialog_title);
                                 TextView text = (TextView)dialog.findViewById(R.id.dialogMessage);
                                 text.setText(R.string.clan_table_reject_dialog_message);

                                 Button dialogButton1 = (Button)dialog.findViewById(R.id.dialogButton1);
                                 dialogButton1.setText(R.string.dialog_button_all);
                                 dialogButton1.setOnClickListener(new View.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(View v)
                                     {
                                         socketHelper.rejectTargetForRound(target.getNumber(), currentRound);
                                         dialog.dismiss();
                                     }
                                 });

                                 Button dialogButton2 = (Button)dialog.findViewById(R.id.dialogButton2);
                                 dialogButton2.setText(R.string.dialog_button_delete_keep_stars);
                                 dialogButton2.setOnClickListener(new View.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(View v)
                                     {
                                         socketHelper.rejectTargetForRound(target.getNumber(), currentRound, true);
                                         dialog.dismiss();
                                     }
                                 });

                                 Button dialogButton3 = (Button)dialog.findViewById(R.id.dialogButton3);
                                 dialogButton3.setText(R.string.dialog_button_cancel);
                                 dialogButton3.setOnClickListener(new View.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(View v)
                                     {
                                         dialog.dismiss();
                                     }
                                 });

                                 dialog.show();
                             }
                         });
                     }
                 }
                 else if (target.getNickname().equals(currentAccount.getNickName()) && currentAccount.getRole().equals("member")) {
                     xButton.setVisibility(View.VISIBLE);
                     xButton.setOnClickListener(new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View view)
                         {
                             socketHelper.rejectTargetForRound(target.getNumber(), currentRound, true);
                         }
                     });
                 }
                 // Only the destroyed and approved branches set bgColorSet, so any other claimed
                 // row turns yellow here.
                 if (!bgColorSet && !target.getNickname().equals("")) view.setBackgroundColor(context.getResources().getColor(R.color.yellow_cell));
             }

            return view;
        }


    }

}
