/*
 * One numbered row of the war table: who claimed the target, whether that claim is approved, its
 * stars, whether it is destroyed, and a player level kept as text. Fields are set from outside
 * with no checks. The table tests treat an empty nickname as a free target, and they expect stars
 * to stay after the claimant is removed.
 */
package com.pritevia.clashwarmanager.Objects;

public class Target {

    private int number;
    private boolean approved;
    private String nickname;
    private boolean destroyed;
    private int stars;
    private String playerLevel;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public String getPlayerLevel() {
        return playerLevel;
    }

    public void setPlayerLevel(String playerLevel) {
        this.playerLevel = playerLevel;
    }
}
