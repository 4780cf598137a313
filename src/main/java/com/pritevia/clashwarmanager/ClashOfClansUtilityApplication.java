/*
 * Holds the process-wide state that the app's activities share: the logged-in account, the clan
 * members, two rounds of targets, manager nicknames, the leader's nickname and one SocketHelper.
 * onCreate fills the lists with empty ArrayLists and builds the SocketHelper. currentAccount stays
 * null until setCurrentAccount or restoreCurrentAccount gives it a value. The account is kept in
 * one SharedPreferences file and the war end time in another, and logoutAccount clears both. The
 * registration activities call setCurrentAccount and then saveCurrentAccount.
 */
package com.pritevia.clashwarmanager;

import android.app.Application;
import android.content.SharedPreferences;

import com.pritevia.clashwarmanager.Objects.Account;
import com.pritevia.clashwarmanager.Objects.ClanMember;
import com.pritevia.clashwarmanager.Objects.SocketHelper;
import com.pritevia.clashwarmanager.Objects.Target;

import java.util.ArrayList;

public class ClashOfClansUtilityApplication extends Application {

    /**
     * Null means no account is in memory: before a set or restore, and again after logoutAccount.
     */
    private Account currentAccount;
    private ArrayList<ClanMember> currentClanMembers;
    private ArrayList<Target> currentClanRound1Targets;
    private ArrayList<Target> currentClanRound2Targets;
    private ArrayList<String> managers;
    private String leaderNickName;
    private SocketHelper socketHelper;

    public ArrayList<String> getManagers() {
        return managers;
    }

    public void setManagers(ArrayList<String> managers) {
        this.managers = managers;
    }

    public ArrayList<Target> getCurrentClanRound1Targets() {
        return currentClanRound1Targets;
    }

    public void setCurrentClanRound1Targets(ArrayList<Target> currentClanRound1Targets) {
        this.currentClanRound1Targets = currentClanRound1Targets;
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(Account currentAccount) {
        this.currentAccount = currentAccount;
    }

    public ArrayList<Target> getCurrentClanRound2Targets() {
        return currentClanRound2Targets;
    }

    public void setCurrentClanRound2Targets(ArrayList<Target> currentClanRound2Targets) {
        this.currentClanRound2Targets = currentClanRound2Targets;
    }

    public SocketHelper getSocketHelper() { return socketHelper; }

    public ArrayList<ClanMember> getCurrentClanMembers() {
        return currentClanMembers;
    }

    public void setCurrentClanMembers(ArrayList<ClanMember> currentClanMembers) {
        this.currentClanMembers = currentClanMembers;
    }

    public String getLeaderNickName() {
        return leaderNickName;
    }

    public void setLeaderNickName(String leaderNickName) {
        this.leaderNickName = leaderNickName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        currentClanMembers = new ArrayList<ClanMember>();
        currentClanRound1Targets = new ArrayList<Target>();
        currentClanRound2Targets = new ArrayList<Target>();
        managers = new ArrayList<String>();
        // One SocketHelper is built per process, with this Application passed to its constructor.
        socketHelper = new SocketHelper(this);
    }

    /**
     * With two files, clearEndOfWarMills can erase the war timestamp without touching the saved
     * account keys.
     */
    private static final String ACCOUNT_PREFS = "AccountPreferences";
    private static final String WAR_PREFS = "WarStatePreferences";

    public void restoreCurrentAccount() {
        SharedPreferences settings = getSharedPreferences(ACCOUNT_PREFS, MODE_PRIVATE);
        // A missing or empty nickname counts as "nothing saved", as after logoutAccount, and
        // currentAccount is then left as it was.
        if (!settings.getString("accountNickname", "").equals("")) {
            currentAccount = new Account();
            currentAccount.setNickName(settings.getString("accountNickname", ""));
            currentAccount.setClan(settings.getString("clanName", ""));
            currentAccount.setPassword(settings.getString("accountPassword", ""));
            currentAccount.setRole(settings.getString("accountRole", ""));
            currentAccount.setLoggedIn(settings.getBoolean("isLoggedIn", false));
        }
    }

    /**
     * Reads currentAccount directly, so it must be set first or a NullPointerException follows.
     * commit writes to disk synchronously before it returns.
     */
    public void saveCurrentAccount() {
        SharedPreferences settings = getSharedPreferences(ACCOUNT_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("accountNickname", currentAccount.getNickName());
        editor.putString("clanName", currentAccount.getClan());
        editor.putString("accountPassword", currentAccount.getPassword());
        editor.putString("accountRole", currentAccount.getRole());
        editor.putBoolean("isLoggedIn", currentAccount.isLoggedIn());
        editor.commit();
    }

    /**
     * Clears the account in memory and the whole account file, so a later restoreCurrentAccount
     * finds an empty nickname and restores nothing.
     */
    public void logoutAccount() {
        currentAccount = null;
        SharedPreferences settings = getSharedPreferences(ACCOUNT_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        // The war end time goes too, so getEndOfWarMills returns 0 after logout.
        clearEndOfWarMills();
    }

    /**
     * Returns 0L when nothing has been stored or after the war file was cleared.
     */
    public long getEndOfWarMills() {
        SharedPreferences settings = getSharedPreferences(WAR_PREFS, MODE_PRIVATE);
        return settings.getLong("endOfWarMills", 0L);
    }

    public void saveEndOfWarMills(long endOfWarMills) {
        SharedPreferences settings = getSharedPreferences(WAR_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("endOfWarMills", endOfWarMills);
        editor.commit();
    }

    /**
     * Clears the whole war-state file; endOfWarMills is the only key this class writes there.
     */
    public void clearEndOfWarMills() {
        SharedPreferences settings = getSharedPreferences(WAR_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns false while leaderNickName is still null; a null nickname argument throws
     * NullPointerException.
     */
    public boolean isLeader(String nickname) {
        return nickname.equals(leaderNickName);
    }
}
