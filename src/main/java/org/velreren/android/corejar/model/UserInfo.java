package org.velreren.android.corejar.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user: status, the login answer and the bound social networks.
 */
public class UserInfo {
    public enum USER_STATUS {
        LOGOUT, LOGIN
    }

    /**
     * What the server answered on login.
     */
    public static class LoginResponse {
        public String cookie_qencry;
        public String uname;
        public String uid;

        public String getUserId() {
            return uid;
        }
    }

    /**
     * A bound social network: its access token and the user's id there.
     */
    public static class BindEntry {
        private final String mAtoken;
        private final String mOuid;

        public BindEntry(String atoken, String ouid) {
            mAtoken = atoken;
            mOuid = ouid;
        }

        public String getAtoken() {
            return mAtoken;
        }

        public String getOuid() {
            return mOuid;
        }
    }

    /**
     * Key: the SNSType.SNSBIND_TYPE ordinal as a String.
     */
    public Map<String, BindEntry> mBindMap = new HashMap<String, BindEntry>();

    private USER_STATUS mUserStatus = USER_STATUS.LOGOUT;
    private LoginResponse mLoginResponse = null;
    private String mUserAccount = null;

    public USER_STATUS getUserStatus() {
        return mUserStatus;
    }

    public void setUserStatus(USER_STATUS status) {
        mUserStatus = status;
    }

    public LoginResponse getLoginResponse() {
        return mLoginResponse;
    }

    public void setLoginResponse(LoginResponse response) {
        mLoginResponse = response;
    }

    public String getUserAccount() {
        return mUserAccount;
    }

    public void setUserAccount(String account) {
        mUserAccount = account;
    }

    /**
     * The account's auth is its login cookie.
     */
    public String getAuth() {
        return mLoginResponse == null ? null : mLoginResponse.cookie_qencry;
    }
}
