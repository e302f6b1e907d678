package org.velreren.android.corejar.thread.impl;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.android.corejar.model.VipFreeData;
import org.velreren.android.corejar.thread.IDataTask;

/**
 * Joins the free VIP offer for the account of the login cookie.
 */
public class IfaceVipSaveTask extends IDataTask {
    @Override
    protected String getPath() {
        return "/vip/save";
    }

    @Override
    protected String[] getParamNames() {
        return new String[] {"cookie"};
    }

    @Override
    public Object paras(Context context, Object result) {
        // Unlike the other tasks it keeps any code, not only A00000, so "joined before" also
        // reaches the caller.
        try {
            JSONObject json = new JSONObject(String.valueOf(result));
            VipFreeData data = new VipFreeData();
            // getString throws when "code" is missing, so such an answer gives null, just as text
            // that is not JSON does.
            data.mCode = json.getString("code");
            data.mMsg = json.optString("msg", null);
            return data;
        } catch (JSONException e) {
            return null;
        }
    }
}
