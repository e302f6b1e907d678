package org.velreren.android.video;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.velreren.android.corejar.model.SNSType;

/**
 * Signs in through the network that the SNSType names, with the account held for that network
 * identity, and binds the network to it. Finishes with RESULT_OK, or RESULT_CANCELED on failure
 * or Back.
 */
public class VipFreeLoginActivity extends VipFreeBindActivity {
    public static final int REQUEST_CODE_LOGIN = 400;

    public static void customStartActivity(Activity activity, SNSType snstype) {
        Intent intent = new Intent(activity, VipFreeLoginActivity.class);
        intent.putExtra(EXTRA_SNS_TYPE, snstype);
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    @Override
    protected String getTaskPath() {
        return "/sns/login";
    }

    @Override
    protected String[] getTaskParamNames() {
        return new String[] {"login_type", "bind_type"};
    }

    @Override
    protected Object[] getTaskParamValues(SNSType snstype) {
        return new Object[] {snstype.login_type, snstype.bind_type};
    }

    @Override
    protected String getAuth(JSONObject data) {
        return data.optString("auth");
    }
}
