/*
 * Holds a clan member's nickname, star count and id as plain fields. Stars start at zero, and
 * nothing limits the values that are set.
 */
package com.pritevia.clashwarmanager.Objects;

public class ClanMember {

    private String nickName;
    private int stars;
    private String id;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
