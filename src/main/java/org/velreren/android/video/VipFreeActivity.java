/*
 * Shows a share form where the user picks linked social accounts, posts a message and then claims
 * a free VIP offer. onCreate wires the views, then initConfig fetches the share configuration for
 * a logged-in user, and refrushShareUI enables the form and ticks the boxes from the user's bind
 * map. A share click runs checkSharaData, doShare, doVipFree and onLoginBySNSAuth in turn, and a
 * final success sets the result and finishes. Clicking an unlinked account runs doBind, which
 * opens a bind or login screen whose return reloads the config. All steps share one progress
 * dialog (mDialog, isShown), and mCancelFlag, set when that dialog is cancelled, stops the later
 * steps.
 */
package org.velreren.android.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.iresearch.mapptracker.IRMonitor;

import com.qiyi.video.intelpad.R;

import org.velreren.android.commonphonepad.factory.ScreenFactory;
import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.debug.DebugLog;
import org.velreren.android.corejar.factory.SharedPreferencesFactory;
import org.velreren.android.corejar.model.SNSType;
import org.velreren.android.corejar.model.ShareConfig;
import org.velreren.android.corejar.model.ShareMessage;
import org.velreren.android.corejar.model.UserInfo;
import org.velreren.android.corejar.model.VipFreeData;
import org.velreren.android.corejar.thread.IDataTask;
import org.velreren.android.corejar.thread.impl.IfaceShareConfigTask;
import org.velreren.android.corejar.thread.impl.IfaceShareMsgTask;
import org.velreren.android.corejar.utils.StringUtils;
import org.velreren.android.corejar.utils.UIUtils;
import org.velreren.android.video.controllerlayer.BaiduStatisController;
import org.velreren.android.video.controllerlayer.ControllerManager;
import org.velreren.android.video.controllerlayer.IfaceDataTaskFactory;
import org.velreren.android.video.controllerlayer.UserInfoController;

public class VipFreeActivity extends Activity {
	private static final String TAG = "VipFreeActivity";
	/**
	 * customStartActivity uses this as its request code, so the caller's onActivityResult sees
	 * 200.
	 */
	public static final int START_VIP_FREE_ACTIVITY = 200;
	/**
	 * onLoginSuccess sets this as the result; it has the same value, 200, as the request code.
	 */
	public static final int START_VIP_FREE_ACTIVITY_RETURN_OK = 200;

	protected ProgressDialog mDialog;
	/**
	 * Tracks whether the shared progress dialog is up; onShowCustomDialog does nothing while it is
	 * true, and dismiss or cancel clears it.
	 */
	private boolean isShown;
	/**
	 * 480 by 300 is the reference size of the ad image; only the ratio between the two is used.
	 */
	private final int mWidth = 480;
	private final int mHeight = 300;
	private int mWidthReal = 480;
	private int mHeightReal = 300;
	private ScreenFactory.DeviceScreen mDeviceScreen = null;

	private CheckBox mCheckBoxWeibo = null;// 新浪
	private CheckBox mCheckBoxQzone = null;// 腾讯空间
	private CheckBox mCheckBoxQweibo = null;// 腾讯微博
	private CheckBox mCheckBoxRenren = null;// 人人
	private CheckBox mCheckBoxQiyi = null;// 爱奇艺
	private EditText mShareEditText = null;
	private ShareConfig mShareConfig = null;
	private TextView mShareButton = null;
	private TextView mSkipButton = null;
	private ImageView mVipFreeAD = null;
	private IfaceShareConfigTask mShareConfigTask = new IfaceShareConfigTask();
	/**
	 * Set when the user cancels the progress dialog. The async callbacks check it before chaining
	 * to the next step or finishing, and onCreate, initShareConfig and doShare reset it.
	 */
	private boolean mCancelFlag = false;
	public static final int POST_DELAY = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log(TAG, "onCreate");
		// initView must run before initConfig, because initConfig changes the checkbox states.
		setContentView(R.layout.main_phone_vip_free_share);
		mCancelFlag = false;
		initView();
		initConfig();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		mCheckBoxQiyi = (CheckBox) findViewById(R.id.checkbox_qiyi);
		mCheckBoxQweibo = (CheckBox) findViewById(R.id.checkbox_qweibo);
		mCheckBoxQzone = (CheckBox) findViewById(R.id.checkbox_qzone);
		mCheckBoxWeibo = (CheckBox) findViewById(R.id.checkbox_weibo);
		mCheckBoxRenren = (CheckBox) findViewById(R.id.checkbox_renren);
		mShareEditText = (EditText) findViewById(R.id.share_text);
		mShareButton = (TextView) findViewById(R.id.shareText);
		mSkipButton = (TextView) findViewById(R.id.backText);
		mVipFreeAD = (ImageView) findViewById(R.id.share_ad);

		// The text field and the share button stay disabled until refrushShareUI has a share
		// configuration; doShare reads mShareConfig.uid without a null check.
		mShareEditText.setEnabled(false);
		// Puts the cursor after any text already in the field.
		mShareEditText.setSelection(mShareEditText.getText().toString().length());

		mShareButton.setEnabled(false);
		mShareButton.setOnClickListener(mSubmitOnClickListener);
		mCheckBoxWeibo.setOnClickListener(mWeiboOnClickListener);
		mCheckBoxQweibo.setOnClickListener(mQweiboOnClickListener);
		mCheckBoxQzone.setOnClickListener(mQzoneOnClickListener);
		mCheckBoxRenren.setOnClickListener(mRenrenOnClickListener);
		mSkipButton.setOnClickListener(mSkipClickListener);

		// 获得屏幕信息
		mDeviceScreen = new ScreenFactory.DeviceScreen(this);
		mWidthReal = mDeviceScreen.width;
		// Keeps the 480:300 ratio at screen width. Multiplying first keeps integer precision: a
		// 720 px width gives 720*300/480 = 450, and 1080 gives 675.
		mHeightReal = mWidthReal * mHeight / mWidth;
		// 设置广告大小
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVipFreeAD.getLayoutParams();
		lp.width = mWidthReal;
		lp.height = mHeightReal;
		mVipFreeAD.setLayoutParams(lp);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any open progress dialog as the activity goes away.
		onDismissCustomDialog();
		// Counts how many times this screen has closed. The first close reads the default 0 and
		// stores 1.
		int count = SharedPreferencesFactory.get(this, "KEY_SHOW_VIP_FREE", 0);
		count++;
		SharedPreferencesFactory.set(this, "KEY_SHOW_VIP_FREE", count);
		DebugLog.log(TAG, "onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both analytics trackers get onResume here and a matching onPause in onPause.
		BaiduStatisController.onResume(this);
		IRMonitor.getInstance(this).onResume();
		DebugLog.log(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaiduStatisController.onPause(this);
		IRMonitor.getInstance(this).onPause();
		DebugLog.log(TAG, "onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.log(TAG, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.log(TAG, "onStop");
	}

	/**
	 * Starts this screen for a result; only a completed re-login sets the result code that the
	 * caller sees.
	 */
	public static void customStartActivity(Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, VipFreeActivity.class);
		activity.startActivityForResult(intent, START_VIP_FREE_ACTIVITY);
	}

	/**
	 * 已登录则获取分享配置，否则取消勾选
	 */
	private void initConfig() {
		// A logged-in user triggers a network fetch of the share config. Otherwise only the SINA,
		// QZONE and RENREN boxes are cleared, and the form stays disabled.
		if (QYVedioLib.getUserInfo().getUserStatus() == UserInfo.USER_STATUS.LOGIN) {
			initShareConfig();
		} else {
			mCheckBoxWeibo.setChecked(false);
			mCheckBoxQzone.setChecked(false);
			mCheckBoxRenren.setChecked(false);
		}
	}

	/**
	 * 获取配置信息
	 */
	private void initShareConfig() {
		// 取消重置
		mCancelFlag = false;
		// loading dialog
		onShowCustomDialog(this, getString(R.string.loading_net), mOnCancelListener);

		// The callback dismisses the dialog first. An empty result, or a parsed first element that
		// is not a ShareConfig, shows the same failure toast. Only a ShareConfig is stored and
		// shown.
		mShareConfigTask.todo(QYVedioLib.s_globalContext, TAG, new IDataTask.AbsOnAnyTimeCallBack() {
			public void onPostExecuteCallBack(Object... result) {
				onDismissCustomDialog();
				if (StringUtils.isEmptyArray(result)) {
					UIUtils.toast(QYVedioLib.s_globalContext, R.string.toast_account_vip_net_failure);
					return;
				} else {
					Object config = mShareConfigTask.paras(QYVedioLib.s_globalContext, result[0]);
					if (config != null && config instanceof ShareConfig) {
						mShareConfig = (ShareConfig) config;
						refrushShareUI();
					} else {
						UIUtils.toast(QYVedioLib.s_globalContext, R.string.toast_account_vip_net_failure);
					}
				}
			}

			@Override
			public void onNetWorkException(Object... result) {
				// Dismisses the dialog before handing off to the base class's default network
				// error handling.
				onDismissCustomDialog();
				super.onNetWorkException(result);
			}
		});

	}

	/**
	 * 刷新界面
	 */
	private void refrushShareUI() {
		// When the config has a defmsg, the field gets a fixed resource string rather than defmsg
		// itself. The form is enabled either way.
		if (mShareConfig != null && mShareConfig.defmsg != null) {// 获得到了数据
			mShareEditText.setText(R.string.phone_vip_free_msg);
			mShareEditText.setSelection(mShareEditText.getText().toString().length());
		}
		mShareEditText.setEnabled(true);
		mShareButton.setEnabled(true);
		// Bind map keys are enum ordinals written as decimal strings. For example, an ordinal of 2
		// is looked up as "2", and a box is ticked only if its network has an entry.
		if (QYVedioLib.getUserInfo().mBindMap != null) {
			mCheckBoxWeibo.setChecked(QYVedioLib.getUserInfo().mBindMap.containsKey(SNSType.SNSBIND_TYPE.SINA.ordinal() + ""));
			mCheckBoxQzone.setChecked(QYVedioLib.getUserInfo().mBindMap.containsKey(SNSType.SNSBIND_TYPE.QZONE.ordinal() + ""));
			mCheckBoxQweibo.setChecked(QYVedioLib.getUserInfo().mBindMap.containsKey(SNSType.SNSBIND_TYPE.QWEIBO.ordinal() + ""));
			mCheckBoxRenren.setChecked(QYVedioLib.getUserInfo().mBindMap.containsKey(SNSType.SNSBIND_TYPE.RENREN.ordinal() + ""));

		}
		// 爱奇艺需要和微博的选择一致，如果（微博没有选）则爱奇艺没有选，如果（微博选中）则爱奇艺就会被选中
		mCheckBoxQiyi.setChecked(mCheckBoxWeibo.isChecked());
	}

	/**
	 * 检查SNSType是否未绑定 false is nobind
	 */
	private boolean doCheckBind(int bindStatus) {
		// Returns true only when the user is logged in, the bind map is non-null and not empty,
		// and it holds the key. In every other case the click listeners fall through to doBind.
		if (QYVedioLib.getUserInfo().getUserStatus() == UserInfo.USER_STATUS.LOGIN && QYVedioLib.getUserInfo().mBindMap != null && QYVedioLib.getUserInfo().mBindMap.size() >= 1) {
			return QYVedioLib.getUserInfo().mBindMap.containsKey(bindStatus + "");
		} else {
			return false;
		}
	}

	/**
	 * OnClickListener 实现
	 */
	// 绑定(renren)
	private View.OnClickListener mRenrenOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A linked account only flips the view's selected flag, which is separate from the
			// checked state that a CheckBox toggles by itself on click. An unlinked one opens the
			// bind flow.
			if (doCheckBind(SNSType.SNSBIND_TYPE.RENREN.ordinal())) {
				// 改变状态
				v.setSelected(!v.isSelected());
			} else {
				doBind(SNSType.SNSBIND_TYPE.RENREN.ordinal());
			}
		}
	};
	// 跳过
	private View.OnClickListener mSkipClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Finishes without setResult, so the caller gets the default cancelled result.
			finish();
		}
	};

	// 绑定(Qzone)
	private View.OnClickListener mQzoneOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (doCheckBind(SNSType.SNSBIND_TYPE.QZONE.ordinal())) {
				// 改变状态
				v.setSelected(!v.isSelected());
			} else {
				doBind(SNSType.SNSBIND_TYPE.QZONE.ordinal());
			}
		}
	};
	// 绑定(weibo)
	private View.OnClickListener mWeiboOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (doCheckBind(SNSType.SNSBIND_TYPE.SINA.ordinal())) {
				// 改变状态
				v.setSelected(!v.isSelected());
			} else {
				// Only the SINA box is marked selected before the bind screen opens.
				v.setSelected(true);// 设置选中的状态
				doBind(SNSType.SNSBIND_TYPE.SINA.ordinal());
			}

		}
	};

	// 绑定(qweibo)
	private View.OnClickListener mQweiboOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (doCheckBind(SNSType.SNSBIND_TYPE.QWEIBO.ordinal())) {
				// 改变状态
				v.setSelected(!v.isSelected());
			} else {
				doBind(SNSType.SNSBIND_TYPE.QWEIBO.ordinal());
			}
		}
	};

	// 点击分享
	private View.OnClickListener mSubmitOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sharing starts only after the form passes checkSharaData.
			if (checkSharaData()) {
				doShare();
			}
		}
	};

	/**
	 * 检查分享数据
	 */
	private boolean checkSharaData() {
		boolean bResult = false;
		// Empty trimmed text is rejected only when QZONE is ticked. At least one of QZONE, RENREN
		// or SINA must then be ticked. For example, a message with only QWEIBO ticked gets the "no
		// network" toast.
		if (StringUtils.isEmpty(mShareEditText.getText().toString().trim()) && mCheckBoxQzone.isChecked()) {
			UIUtils.toast(QYVedioLib.s_globalContext, R.string.sns_play_sharemsg_null);
		} else if (!mCheckBoxQzone.isChecked() && !mCheckBoxRenren.isChecked() && !mCheckBoxWeibo.isChecked()) {
			UIUtils.toast(QYVedioLib.s_globalContext, R.string.sns_play_snstype_null);
		} else {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * 分享信息
	 */
	private void doShare() {
		// Uses a new task for each share; the callback closes over this instance to parse its
		// result.
		final IfaceShareMsgTask mShareMsgTask = new IfaceShareMsgTask();
		// loading dialog
		mCancelFlag = false;
		// Clears any earlier cancel so it cannot stop this run. The dialog stays up through
		// doVipFree and the re-login.
		onShowCustomDialog(this, getString(R.string.phone_vip_free_dialog_vip_free), mOnCancelListener);
		// After the callback the task receives: the trimmed text, an empty string, the user id,
		// the config uid and the QIYI flag. Then come access tokens for SINA, QWEIBO, QZONE and
		// RENREN, and ouids for QWEIBO, QZONE and RENREN, each null when its box is unticked.
		mShareMsgTask.todo(QYVedioLib.s_globalContext, TAG, new IDataTask.AbsOnAnyTimeCallBack() {
			public void onNetWorkException(Object... result) {
				onDismissCustomDialog();
			}

			@Override
			public void onPostExecuteCallBack(Object... result) {
				// An empty result parses as no answer.
				Object msgobject = mShareMsgTask.paras(VipFreeActivity.this, StringUtils.isEmptyArray(result) ? null : result[0]);
				if (msgobject == null) {
					UIUtils.toast(QYVedioLib.s_globalContext, R.string.sns_share_fail);
					onDismissCustomDialog();
					return;

				} else if (msgobject instanceof ShareMessage) {
					// Counts as a failure only when all four per-network fields are nonzero. If
					// any one is zero, for example qzone 0 and the rest 1, the flow continues to
					// doVipFree.
					if (((ShareMessage) msgobject).qzone != 0 && ((ShareMessage) msgobject).sina != 0 && ((ShareMessage) msgobject).qweibo != 0 && ((ShareMessage) msgobject).renren != 0) {
						UIUtils.toast(QYVedioLib.s_globalContext, R.string.phone_vip_free_share_error);
						onDismissCustomDialog();
						return;
					} else {
						// After a cancel the dialog is already gone, so the flow stops here with
						// no toast.
						if (!mCancelFlag) {
							doVipFree();
						}
					}
				}
			}
		}, mShareEditText.getText().toString().trim(), "", QYVedioLib.getUserInfo().getLoginResponse().getUserId(), mShareConfig.uid, mCheckBoxQiyi
				.isChecked(), mCheckBoxWeibo.isChecked() ? QYVedioLib.getUserInfo().mBindMap.get(SNSType.SNSBIND_TYPE.SINA.ordinal() + "").getAtoken() : null,
				mCheckBoxQweibo.isChecked() ? QYVedioLib.getUserInfo().mBindMap.get(SNSType.SNSBIND_TYPE.QWEIBO.ordinal() + "").getAtoken() : null,
				mCheckBoxQzone.isChecked() ? QYVedioLib.getUserInfo().mBindMap.get(SNSType.SNSBIND_TYPE.QZONE.ordinal() + "").getAtoken() : null, 
						mCheckBoxRenren.isChecked() ? QYVedioLib.getUserInfo().mBindMap.get(SNSType.SNSBIND_TYPE.RENREN.ordinal() + "").getAtoken() : null, 
								mCheckBoxQweibo.isChecked() ? QYVedioLib.getUserInfo().mBindMap.get(SNSType.SNSBIND_TYPE.QWEIBO.ordinal() + "").getOuid() : null,
								mCheckBoxQzone.isChecked() ? QYVedioLib.getUserInfo().mBindMap.get(SNSType.SNSBIND_TYPE.QZONE.ordinal() + "").getOuid() : null,
								mCheckBoxRenren.isChecked() ? QYVedioLib.getUserInfo().mBindMap.get(SNSType.SNSBIND_TYPE.RENREN.ordinal() + "").getOuid() : null);
	}

	/**
	 * 跳转绑定
	 */
	private void doBind(int sns) {
		// Maps the bind ordinal to a login type and config and share names; QZONE and QWEIBO both
		// use the QQ login type. Any other value leaves snstype as constructed.
		SNSType snstype = new SNSType();
		if (sns == SNSType.SNSBIND_TYPE.RENREN.ordinal()) {
			snstype.bind_type = SNSType.SNSBIND_TYPE.RENREN.ordinal();
			snstype.login_type = SNSType.SNSLOGIN_TYPE.RENREN.ordinal();
			snstype.config_name = "renren";
			snstype.share_name = "renrentk";

		} else if (sns == SNSType.SNSBIND_TYPE.QZONE.ordinal()) {
			snstype.bind_type = SNSType.SNSBIND_TYPE.QZONE.ordinal();
			snstype.login_type = SNSType.SNSLOGIN_TYPE.QQ.ordinal();
			snstype.config_name = "qzone";
			snstype.share_name = "qzonetk";
		}
		if (sns == SNSType.SNSBIND_TYPE.QWEIBO.ordinal()) {
			snstype.bind_type = SNSType.SNSBIND_TYPE.QWEIBO.ordinal();
			snstype.login_type = SNSType.SNSLOGIN_TYPE.QQ.ordinal();
			snstype.config_name = "qweibo";
			snstype.share_name = "qweibotk";
		}
		if (sns == SNSType.SNSBIND_TYPE.SINA.ordinal()) {
			snstype.bind_type = SNSType.SNSBIND_TYPE.SINA.ordinal();
			snstype.login_type = SNSType.SNSLOGIN_TYPE.SINA.ordinal();
			snstype.config_name = "weibo";
			snstype.share_name = "sinatoken";
		}
		// A logged-in user goes to the bind screen, anyone else to the login screen. Both return
		// through onActivityResult.
		if (QYVedioLib.getUserInfo().getUserStatus() == UserInfo.USER_STATUS.LOGIN) {
			VipFreeBindActivity.customStartActivity(this, snstype);
		} else {
			VipFreeLoginActivity.customStartActivity(this, snstype);
		}
	}

	/**
	 * 提交资料
	 */
	private void doVipFree() {

		// Submits the claim with the login cookie while the doShare dialog is still showing.
		IfaceDataTaskFactory.mIfaceVipSave.todo(this, TAG, new IDataTask.AbsOnAnyTimeCallBack() {
			public void onPostExecuteCallBack(Object... result) {
				VipFreeData vfd = (VipFreeData) IfaceDataTaskFactory.mIfaceVipSave.paras(VipFreeActivity.this, StringUtils.isEmptyArray(result) ? null : result[0]);
				if (vfd != null) {
					if (vfd.mMsg != null)
						DebugLog.log(TAG, "vfd.mMsg :" + vfd.mMsg);
					// A00000 goes on to re-login and keeps the dialog. Q00311 toasts "already
					// joined" and finishes without a result. Any other code shows the server
					// message if there is one. Every path except A00000 closes the dialog.
					if (vfd.mCode.equals("A00000")) {
						
						if (!mCancelFlag) {
							onLoginBySNSAuth();
						}
					} else if (vfd.mCode.equals("Q00311")) {
						UIUtils.toast(QYVedioLib.s_globalContext, R.string.phone_vip_free_dialog_vip_free_joined);
						onDismissCustomDialog();
						finish();
					} else {
						if (vfd.mMsg != null) {
							DebugLog.log(TAG, "vfd.mMsg :" + vfd.mMsg);
							Toast.makeText(QYVedioLib.s_globalContext, vfd.mMsg, Toast.LENGTH_SHORT).show();
						}
						onDismissCustomDialog();
					}

				} else {
					UIUtils.toast(QYVedioLib.s_globalContext, R.string.phone_vip_free_dialog_vip_free_error);
					onDismissCustomDialog();
				}
			}

			@Override
			public void onNetWorkException(Object... result) {
				onDismissCustomDialog();
				UIUtils.toast(QYVedioLib.s_globalContext, R.string.phone_vip_free_dialog_vip_free_error);
			}
		}, QYVedioLib.getUserInfo().getLoginResponse().cookie_qencry);
	}

	/**
	 * 使用auth重新登录，成功后返回结果并关闭页面
	 */
	private void onLoginBySNSAuth() {
		// The dialog from doShare is normally still up here, so isShown is true and this call
		// changes nothing.
		onShowCustomDialog(this, getString(R.string.phone_vip_free_dialog_vip_free), mOnCancelListener);
		ControllerManager.getUserInfoController().loginByAuth(QYVedioLib.getUserInfo().getAuth(), new UserInfoController.LoginListener() {

			@Override
			public void onNetworkError() {
				onDismissCustomDialog();
				Toast.makeText(VipFreeActivity.this, R.string.phone_vip_free_toast_net_err, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onLoginSuccess() {
				// This is the only place the result is set. A cancel before the login finishes
				// leaves the screen open.
				if (!mCancelFlag) {
					onDismissCustomDialog();
					setResult(START_VIP_FREE_ACTIVITY_RETURN_OK);
					finish();
				}
			}

			@Override
			public void onLoginFail() {
				// A failed login shows a toast and closes the dialog but keeps the screen open, so
				// the user can try again.
				Toast.makeText(VipFreeActivity.this, R.string.phone_vip_free_toast_fail_err, Toast.LENGTH_SHORT).show();
				onDismissCustomDialog();
			}
		});
	}

	/**
	 * cancel loading action
	 */
	private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
		// The dialog cancels itself; clearing isShown lets the next show reuse the same mDialog
		// instance.
		public void onCancel(DialogInterface dialog) {
			mCancelFlag = true;
			isShown = false;
		}
	};

	/**
	 * 页面相互跳转，逻辑返回值
	 * 
	 * @param requestCode
	 *            : 请求值
	 * @param resultCode
	 *            : 结果值
	 * @param data
	 *            : 数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from either bind or login reloads the config, so newly linked accounts get
		// ticked.
		switch (requestCode) {
		// 从绑定或登录页面返回后重新加载配置
		case VipFreeBindActivity.REQUEST_CODE_BIND:
		case VipFreeLoginActivity.REQUEST_CODE_LOGIN:
			initConfig();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reuses mDialog if it exists and otherwise builds one, then configures and shows it. It
	 * returns false on every path, including when the activity is finishing.
	 */
	public boolean onShowCustomDialog(Context mActivity, String msg, DialogInterface.OnCancelListener listener) {
		if (!isShown) {
			// Skips showing a window for an activity that is already finishing.
			if ((mActivity instanceof Activity) && ((Activity) mActivity).isFinishing()) {
				return false;
			}
			if (mDialog == null) {
				mDialog = new ProgressDialog(mActivity);
			}
			mDialog.getWindow().setGravity(Gravity.CENTER);
			mDialog.setProgressStyle(android.R.attr.progressBarStyleSmall);
			mDialog.setMessage(msg);
			mDialog.setIndeterminate(false);
			mDialog.setCanceledOnTouchOutside(false);
			// A cancel listener makes the dialog cancellable by back key but never by an outside
			// touch; without one it cannot be cancelled.
			if (listener != null) {
				mDialog.setCancelable(true);
				mDialog.setOnCancelListener(listener);
			} else {
				mDialog.setCancelable(false);
			}
			// Consumes only the MENU key; back and other keys get the dialog's default handling.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return keyCode == KeyEvent.KEYCODE_MENU;
				}
			});

			if (!isShown) {
				mDialog.show();
				isShown = true;
			}

		}
		return false;
	}

	/**
	 * Drops mDialog after a dismiss so the next show builds a new one. Returns isShown, which is
	 * false in both branches.
	 */
	public boolean onDismissCustomDialog() {
		if (isShown) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
			isShown = false;
		}
		return isShown;
	}
}
