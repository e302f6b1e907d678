/*
 * Runs the account login request for an auth and copies its answer into the shared UserInfo.
 * Results reach the LoginListener on three paths: onLoginFail when paras yields null,
 * onNetworkError when the request itself fails, and onLoginSuccess only after every field and the
 * status are set. The task object is one per controller and is reused by every call.
 */
package org.velreren.android.video.controllerlayer;

import android.content.Context;

import org.json.JSONObject;
import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.model.UserInfo;
import org.velreren.android.corejar.thread.IDataTask;

import java.util.Iterator;

public class UserInfoController {
    private static final String TAG = "UserInfoController";

    public interface LoginListener {
        void onNetworkError();

        void onLoginSuccess();

        void onLoginFail();
    }

    /**
     * Answers the account of an auth: uid, cookie, name and its bound networks.
     */
    private final IDataTask mLoginByAuthTask = new IDataTask() {
        @Override
        protected String getPath() {
            return "/account/login";
        }

        @Override
        protected String[] getParamNames() {
            return new String[] {"auth"};
        }

        @Override
        public Object paras(Context context, Object result) {
            return okData(result);
        }
    };

    /**
     * Signs in again with the account's auth and refreshes UserInfo from the answer.
     */
    public void loginByAuth(String auth, final LoginListener listener) {
        // The global context from VideoApplication is used rather than a caller's context, so the
        // request is tied to no screen.
        mLoginByAuthTask.todo(QYVedioLib.s_globalContext, TAG, new IDataTask.AbsOnAnyTimeCallBack() {
            @Override
            public void onPostExecuteCallBack(Object... result) {
                JSONObject account = (JSONObject) mLoginByAuthTask.paras(QYVedioLib.s_globalContext, result[0]);
                if (account == null) {
                    listener.onLoginFail();
                    return;
                }
                UserInfo.LoginResponse response = new UserInfo.LoginResponse();
                // optString gives an empty string for a missing key, so absent fields are stored
                // as "" and not as null.
                response.uid = account.optString("uid");
                response.cookie_qencry = account.optString("cookie");
                response.uname = account.optString("name");
                UserInfo user = QYVedioLib.getUserInfo();
                user.setLoginResponse(response);
                user.setUserAccount(response.uname);
                // Cleared first so that a network no longer bound on the server does not stay in
                // the map.
                user.mBindMap.clear();
                JSONObject binds = account.optJSONObject("binds");
                // Each key becomes one BindEntry; for example {"sina":{"token":"t","ouid":"9"}}
                // maps sina to token t and ouid 9.
                for (Iterator<String> keys = binds.keys(); keys.hasNext();) {
                    String key = keys.next();
                    JSONObject bind = binds.optJSONObject(key);
                    user.mBindMap.put(key, new UserInfo.BindEntry(bind.optString("token"), bind.optString("ouid")));
                }
                // The status is set after all the fields, so a listener reading UserInfo in
                // onLoginSuccess sees the whole account.
                user.setUserStatus(UserInfo.USER_STATUS.LOGIN);
                listener.onLoginSuccess();
            }

            @Override
            public void onNetWorkException(Object... result) {
                listener.onNetworkError();
            }
        }, auth);
    }
}
