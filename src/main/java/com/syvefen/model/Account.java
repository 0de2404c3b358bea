package com.syvefen.model;

/**
 * A stored account. Accounts are the same when their access tokens are, whatever their user,
 * cookie or selection.
 */
public class Account {
    public String accessToken;
    public User user;
    public String cookie;
    public boolean selected;

    public Account(String accessToken, User user, String cookie) {
        this.accessToken = accessToken;
        this.user = user;
        this.cookie = cookie;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Account)) return false;
        Account other = (Account) o;
        return accessToken == null ? other.accessToken == null : accessToken.equals(other.accessToken);
    }

    @Override
    public int hashCode() {
        return accessToken == null ? 0 : accessToken.hashCode();
    }
}
