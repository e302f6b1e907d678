package org.velreren.android.corejar.thread.impl;

import android.content.Context;

import org.json.JSONObject;
import org.velreren.android.corejar.model.ShareMessage;
import org.velreren.android.corejar.thread.IDataTask;

/**
 * Posts a message to the networks whose token is given.
 */
public class IfaceShareMsgTask extends IDataTask {
    @Override
    protected String getPath() {
        return "/share/post";
    }

    @Override
    protected String[] getParamNames() {
        return new String[] {"text", "pic", "userid", "config_uid", "own_site", "sina_token", "qweibo_token",
                "qzone_token", "renren_token", "qweibo_ouid", "qzone_ouid", "renren_ouid"};
    }

    @Override
    public Object paras(Context context, Object result) {
        JSONObject data = okData(result);
        if (data == null) {
            return null;
        }
        ShareMessage message = new ShareMessage();
        // A network missing from the answer gets -1, which differs from 0 (posted).
        message.qzone = data.optInt("qzone", -1);
        message.sina = data.optInt("sina", -1);
        message.qweibo = data.optInt("qweibo", -1);
        message.renren = data.optInt("renren", -1);
        return message;
    }
}
