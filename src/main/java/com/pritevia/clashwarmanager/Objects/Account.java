/*
 * Holds the signed-in user's nickname, clan, password, role and logged-in flag as plain fields
 * with getters and setters. It makes no checks, so any value, null included, is kept as given. The
 * tests use the roles "leader" and "member".
 */
package com.pritevia.clashwarmanager.Objects;

public class Account {

    private String nickName;
    private String clan;
    private String password;
    private String role;
    private boolean loggedIn;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getClan() {
        return clan;
    }

    public void setClan(String clan) {
        this.clan = clan;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
