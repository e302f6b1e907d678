/*
 * Asks the server for the share config of the signed-in user and turns an OK answer into a
 * ShareConfig.
 */
package org.velreren.android.corejar.thread.impl;

import android.content.Context;

import org.json.JSONObject;
import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.model.ShareConfig;
import org.velreren.android.corejar.thread.IDataTask;

/**
 * The share config of the logged-in user.
 */
public class IfaceShareConfigTask extends IDataTask {
    @Override
    protected String getPath() {
        return "/share/config";
    }

    @Override
    protected String[] getParamNames() {
        return new String[] {"cookie"};
    }

    @Override
    protected Object[] getParamValues(Object... params) {
        return new Object[] {QYVedioLib.getUserInfo().getAuth()};
    }

    @Override
    public Object paras(Context context, Object result) {
        JSONObject data = okData(result);
        // An answer that is not OK, or not JSON, gives null.
        if (data == null) {
            return null;
        }
        ShareConfig config = new ShareConfig();
        config.defmsg = data.optString("defmsg", null);
        config.uid = data.optString("uid", null);
        return config;
    }
}
