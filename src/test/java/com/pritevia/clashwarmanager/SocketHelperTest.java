/*
 * Checks the war events SocketHelper sends and what comes back into the app's shared state, using
 * a freshly registered clan with 10 targets. Every test logs in as that clan's leader and
 * connects. It then waits until the leader's nickname arrives, which shows that the war state has
 * been received. Later checks likewise poll the app's lists until the server's update shows up.
 */
package com.pritevia.clashwarmanager;

import static org.junit.Assert.assertEquals;

import com.pritevia.clashwarmanager.Objects.SocketHelper;
import com.pritevia.clashwarmanager.Objects.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocketHelperTest extends AppTestBase {

    private SocketHelper connect() throws Exception {
        logIn(registerClan("boss", "c0de", 10), "boss", "c0de", "leader");
        SocketHelper socketHelper = app().getSocketHelper();
        socketHelper.connect();
        waitFor(() -> app().getLeaderNickName() != null);
        return socketHelper;
    }

    private List<Target> round1() {
        return app().getCurrentClanRound1Targets();
    }

    @Test
    public void clanCodeRestartsTheWar() throws Exception {
        SocketHelper socketHelper = connect();
        socketHelper.applyMemberForTargetWithRound("mem", 1, 1);
        waitFor(() -> round1().size() == 1);
        // A wrong passphrase must leave the war as it was, so the next application grows round 1
        // to two entries.
        socketHelper.startWarWithPassphrase("wrong");
        socketHelper.applyMemberForTargetWithRound("mem", 2, 1);
        waitFor(() -> round1().size() == 2);
        socketHelper.startWarWithPassphrase("c0de");
        waitFor(() -> round1().isEmpty());
    }

    @Test
    public void round2OpensTheTargetsNotDestroyed() throws Exception {
        SocketHelper socketHelper = connect();
        socketHelper.applyMemberForTargetWithRound("mem", 4, 1);
        // Three stars on target 4 in round 1 mark it destroyed, so round 2 opens only the other
        // nine, none of them taken yet.
        socketHelper.setStarsForTargetInRound(3, 4, 1);
        socketHelper.startWarRound2();
        waitFor(() -> app().getCurrentClanRound2Targets().size() == 9);
        for (Target target : app().getCurrentClanRound2Targets()) {
            assertEquals("", target.getNickname());
            if (target.getNumber() == 4) throw new AssertionError("destroyed target in round 2");
        }
    }

    @Test
    public void warStateIsSentAgain() throws Exception {
        SocketHelper socketHelper = connect();
        // Clearing both values first makes the wait below depend only on the state sent again.
        app().setLeaderNickName(null);
        app().getCurrentClanMembers().clear();
        socketHelper.getWarState();
        waitFor(() -> "boss".equals(app().getLeaderNickName()) && app().getCurrentClanMembers().size() == 1);
    }

    @Test
    public void memberStarsReachTheMembersList() throws Exception {
        SocketHelper socketHelper = connect();
        waitFor(() -> app().getCurrentClanMembers().size() == 1);
        socketHelper.setStarsForMember(5, app().getCurrentClanMembers().get(0).getId());
        waitFor(() -> app().getCurrentClanMembers().get(0).getStars() == 5);
    }
}
