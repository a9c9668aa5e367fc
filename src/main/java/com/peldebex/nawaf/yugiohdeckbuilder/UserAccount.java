/*
 * Holds a user's id, name, email, session token, uid and password; fromJson fills only id, email
 * and username from the response's "data" object, and the remaining fields stay null until their
 * setters are called.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds user account data parsed from a JSON response.
 */

public class UserAccount {

    private long userId;
    private String username;
    private String email;
    private String sessionToken;
    private String uid;
    private String password;

    /**
     * Requires a "data" object with "userID", "email" and "username"; a missing key throws
     * JSONException, and a userID whose string form isn't a whole number throws
     * NumberFormatException.
     */
    public static UserAccount fromJson(JSONObject json) throws JSONException {

        json = json.getJSONObject("data");

        UserAccount mUserAccount = new UserAccount();
        mUserAccount.setUserId(Long.parseLong(json.getString("userID")));
        mUserAccount.setEmail(json.getString("email"));
        mUserAccount.setUsername(json.getString("username"));

        return mUserAccount;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUsername(String mUsername) {
        this.username = mUsername;
    }

    public String getUsername() {
        return username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
