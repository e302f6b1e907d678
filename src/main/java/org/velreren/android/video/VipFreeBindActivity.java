/*
 * Shows a cancellable progress dialog and sends one request built from three overridable hooks:
 * the path, the parameter names and the parameter values. On a parsed answer it signs in again
 * through UserInfoController.loginByAuth with the auth from getAuth. A subclass changes only those
 * hooks to reuse the flow with another request. Every failure, whether in the request or in the
 * sign-in, goes through fail, which toasts and finishes.
 */
package org.velreren.android.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.qiyi.video.intelpad.R;

import org.json.JSONObject;
import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.model.SNSType;
import org.velreren.android.corejar.thread.IDataTask;
import org.velreren.android.corejar.utils.UIUtils;
import org.velreren.android.video.controllerlayer.ControllerManager;
import org.velreren.android.video.controllerlayer.UserInfoController;

/**
 * Binds the network that the SNSType names to the logged-in account, then signs in again so that
 * UserInfo holds the new bind. Finishes with RESULT_OK, or RESULT_CANCELED on failure or Back.
 */
public class VipFreeBindActivity extends Activity {
    private static final String TAG = "VipFreeBindActivity";
    public static final String EXTRA_SNS_TYPE = "sns_type";
    public static final int REQUEST_CODE_BIND = 300;

    private ProgressDialog mDialog = null;

    /**
     * The result comes back to the caller's onActivityResult under REQUEST_CODE_BIND.
     */
    public static void customStartActivity(Activity activity, SNSType snstype) {
        Intent intent = new Intent(activity, VipFreeBindActivity.class);
        intent.putExtra(EXTRA_SNS_TYPE, snstype);
        activity.startActivityForResult(intent, REQUEST_CODE_BIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTaskParamValues reads fields of this value, so the starting intent must carry it.
        SNSType snstype = (SNSType) getIntent().getSerializableExtra(EXTRA_SNS_TYPE);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.loading_net));
        // Cancelling by Back finishes without setResult, so the caller gets RESULT_CANCELED, the
        // default.
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialog.show();
        // Declared final so that the callback can reuse this same task's paras on the raw answer.
        final IDataTask task = new IDataTask() {
            @Override
            protected String getPath() {
                return getTaskPath();
            }

            @Override
            protected String[] getParamNames() {
                return getTaskParamNames();
            }

            @Override
            public Object paras(Context context, Object result) {
                return okData(result);
            }
        };
        task.todo(this, TAG, new IDataTask.AbsOnAnyTimeCallBack() {
            @Override
            public void onPostExecuteCallBack(Object... result) {
                JSONObject data = (JSONObject) task.paras(VipFreeBindActivity.this, result[0]);
                // An answer that arrives after the dialog was cancelled is dropped, because the
                // activity is already finishing.
                if (isFinishing()) {
                    return;
                }
                // A null from paras means the answer was not accepted, and it gets the failure
                // toast rather than the network one.
                if (data == null) {
                    fail(R.string.phone_vip_free_toast_fail_err);
                } else {
                    signIn(getAuth(data));
                }
            }

            @Override
            public void onNetWorkException(Object... result) {
                fail(R.string.phone_vip_free_toast_net_err);
            }
        }, getTaskParamValues(snstype));
    }

    @Override
    protected void onDestroy() {
        // onCreate always creates mDialog, so it is non-null here; a dialog that is still showing
        // is dismissed before the window goes.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    protected String getTaskPath() {
        return "/sns/bind";
    }

    protected String[] getTaskParamNames() {
        return new String[] {"cookie", "type"};
    }

    protected Object[] getTaskParamValues(SNSType snstype) {
        // The values line up with getTaskParamNames by position: the current account's auth as
        // cookie and the network's bind_type as type.
        return new Object[] {QYVedioLib.getUserInfo().getAuth(), snstype.bind_type};
    }

    /**
     * The auth to sign in again with after the answer.
     */
    protected String getAuth(JSONObject data) {
        // The answer is not read here and the sign-in reuses the auth already held; a subclass may
        // take the auth from the answer instead.
        return QYVedioLib.getUserInfo().getAuth();
    }

    private void signIn(String auth) {
        ControllerManager.getUserInfoController().loginByAuth(auth, new UserInfoController.LoginListener() {
            @Override
            public void onNetworkError() {
                fail(R.string.phone_vip_free_toast_net_err);
            }

            @Override
            public void onLoginSuccess() {
                // RESULT_OK is set only after the second sign-in succeeds, so UserInfo already
                // holds the new binds when the caller sees the result.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onLoginFail() {
                fail(R.string.phone_vip_free_toast_fail_err);
            }
        });
    }

    private void fail(int msg) {
        // Only the first failure toasts and sets the result; a later network or login failure
        // after a cancel or finish does nothing. The toast goes through the global context because
        // this activity is about to finish.
        if (!isFinishing()) {
            UIUtils.toast(QYVedioLib.s_globalContext, msg);
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
