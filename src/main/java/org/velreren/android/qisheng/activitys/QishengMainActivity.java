/*
 * Runs a shake-to-match screen. The static starters pack a match type and its data into extras:
 * type 0 carries account data, type 1 carries an item to send, and type 2 asks to receive one.
 * onCreate reads them, picks the layout, checks the network, GPS and authorization, and then
 * starts the shake manager. Each shake sends a request through the static QishengController, and
 * its results come back to MainQishengControllerCB, which drives a chain of QishengDialog
 * instances whose buttons post their listeners to mMainHandler. A shared show/dismiss listener
 * tracks one current dialog, switches shaking off and on, and keeps rescheduling the authorization
 * dialog while mHasAuth is false.
 */
package org.velreren.android.qisheng.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.iresearch.mapptracker.IRMonitor;

import hessian._A;
import hessian._T;

import org.iqiyi.video.activity.PlayerActivity;
import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.debug.DebugLog;
import org.velreren.android.corejar.model.UserInfo;
import org.velreren.android.corejar.utils.ResourcesTool;
import org.velreren.android.corejar.utils.StringUtils;
import org.velreren.android.qisheng.customdialog.IQishengDialogDismissAndShowListener;
import org.velreren.android.qisheng.customdialog.QishengDialog;
import org.velreren.android.qisheng.service.QishengController;
import org.velreren.android.qisheng.shakemgr.ShakeMgr;
import org.velreren.android.qisheng.util.Debug;
import org.velreren.android.qisheng.util.SystemTools;
import org.velreren.android.video.controllerlayer.ControllerManager;

public class QishengMainActivity extends Activity {

    /**
     * Result codes passed to setResult by setReturnIntentData, so the caller gets one of them as
     * resultCode for request START_ACTIVITY_CODE. LOGIN carries the partner's cookie, uid and
     * name. GAT_DATA carries the received item fields. AUTO_LOGIN carries an empty bundle.
     */
    public static final int RETURN_CODE_LOGIN = 100;
    public static final int RETURN_CODE_AUTO_LOGIN = 101;
    public static final int RETURN_CODE_GAT_DATA = 102;

    // activity startActivity param
    public static final String BUNDLE_KEY_MATCH_TYPE = "match_type";
    /**
     * Read with getBoolean defaulting to true. When extras exist but leave this key out, the
     * screen opens landscape and fullscreen. The seven-argument startForRec never puts this key.
     */
    public static final String BUNDLE_KEY_ORIENTATION_LANDSCAPE_FLAG = "orientation_landscape_flag";

    /**
     * Extras read only for match type 0. startForLogin puts each one only when its argument is
     * non-null, so an absent key leaves the matching field null rather than "".
     */
    public static final String BUNDLE_KEY_MATCH_COOKIE = "match_cookie";
    public static final String BUNDLE_KEY_MATCH_UID = "match_uid";
    public static final String BUNDLE_KEY_MATCH_NAME = "match_name";
    /**
     * Authorization value, read for every match type; an absent key becomes "" in getIntentInfor.
     * startForLogin stores the same value here and under the cookie key.
     */
    public static final String BUNDLE_KEY_AUTH = "account_auth";

    /**
     * Item extras read for types 1 and 2. Only the sending branch of startForRec fills them, so a
     * receive screen normally keeps the ids and time at 0 and the name at "".
     */
    public static final String BUNDLE_KEY_TV_ID = "tv_id";
    public static final String BUNDLE_KEY_PLAY_TIME = "play_time";
    public static final String BUNDLE_KEY_ALBUM_ID = "album_id";
    public static final String BUNDLE_KEY_TV_NAME = "tv_name";

    /**
     * Request code used by Start for startActivityForResult; the launching activity matches it in
     * its own onActivityResult.
     */
    public static final int START_ACTIVITY_CODE = 200;
    // Return Intent data key
    public static final String BUNDLE_KEY_RETURN_COOKIE = "return_cookie";
    /**
     * Keys of the result bundle built in setReturnIntentData. Uid, cookie and name go with
     * RETURN_CODE_LOGIN; the item keys and device type go with RETURN_CODE_GAT_DATA.
     */
    public static final String BUNDLE_KEY_RETURN_UID = "return_uid";
    public static final String BUNDLE_KEY_RETURN_NAME = "return_name";
    public static final String BUNDLE_KEY_RETURN_TVID = "return_tvid";
    public static final String BUNDLE_KEY_RETURN_PLAYTIME = "return_playtime";
    public static final String BUNDLE_KEY_RETURN_ALBUM = "return_album";
    public static final String BUNDLE_KEY_RETURN_TV_NAME = "return_tv_name";
    public static final String BUNDLE_KEY_RETURN_DEV_TYPE = "return_dev_type";

    private static final String TAG = "QishengMainActivity";

    /**
     * Static so that the static helpers at the end of the class reach the controller of the latest
     * instance. onCreate stops the old one's pass request and then replaces it. onDestroy closes
     * it but leaves the reference in place.
     */
    private static QishengController mQishengController = null;

    // Public params by Intents
    private int mMatchType = 0;
    /**
     * Chooses the orientation, the fullscreen flag and the layout in onCreate, the background swap
     * in initView, and the delayed redraw in onResume.
     */
    private boolean mLandscape = false;

    // match type 0
    private String mCookie = "";
    private String mUid = "";
    private String mName = "";
    // match type 1 and 2
    private int mTvId = 0;
    private long mPlayTime = 0;
    private int mAlbumId = 0;
    private String mTvName = "";
    // auth
    private String mAuth = "";

    // Return Intent data
    private String mReturnCookie = "";
    /**
     * Set by MATCH_REQUEST_OK_SUCCESS: uid and cookie from ret2, name from ret1. Uid and cookie
     * keep their earlier values when ret2 does not split into exactly two parts.
     */
    private String mReturnUid = "";
    private String mReturnName = "";
    // match type 1 and 2 return
    private int mReturnTvId = 0;
    /**
     * Set by MATCH_REQUEST_TEMP_SUCCESS from the five slash-separated parts of ret2, or to -1, 0,
     * -1, "" and "" when the split gives any other count. processGetTv and startPlay(true) read
     * them.
     */
    private long mReturnPlayTime = 0;
    private int mReturnAlbumId = 0;
    private String mReturnTvName = "";
    private String mReturnDeviceType = "";

    private ImageView mImageViewBack = null;
    private TextView mTextViewTile = null;

    private ImageView mImageViewBG = null;

    /**
     * Hidden by initView, yet its click listener is still set and asks the controller to clear
     * authorization for mAuth.
     */
    private Button mClearAuth = null;

    /**
     * Counts failed matches from MATCH_REQUEST_FAILED and MATCH_REQUEST_TEMP_FAILED together. Every
     * fifth one triggers a local time check and resets the count to 0.
     */
    private int mMatchCount = 0;

    /**
     * Reads the current login from QYVedioLib and starts an account match. When the user is logged
     * in with a non-null cookie_qencry, that value becomes auth. The name is the account if it is
     * non-empty, or else the response's uname, and the uid comes from the response. Otherwise all
     * three stay "" rather than null, so startForLogin still puts every key.
     */
    public static void startForLoginEx(Activity context) {
        String auth = "";
        String name = "";
        String uid = "";
        if (QYVedioLib.getUserInfo().getUserStatus() == UserInfo.USER_STATUS.LOGIN
                && QYVedioLib.getUserInfo().getLoginResponse() != null
                && QYVedioLib.getUserInfo().getLoginResponse().cookie_qencry != null) {
            auth = QYVedioLib.getUserInfo().getLoginResponse().cookie_qencry;
            if (!StringUtils.isEmpty(QYVedioLib.getUserInfo().getUserAccount())) {
                name = QYVedioLib.getUserInfo().getUserAccount();
            } else {
                name = QYVedioLib.getUserInfo().getLoginResponse().uname;
            }
            uid = QYVedioLib.getUserInfo().getLoginResponse().getUserId();
            DebugLog.log(TAG, "start qisheng activity with cookie");
            DebugLog.log(TAG, "start qisheng activity name : " + name);
            DebugLog.log(TAG, "start qisheng activity uid : " + uid);
        }
        startForLogin(context, auth, name, uid);
    }

    /**
     * Starts match type 0 in portrait. A null argument only leaves its key out, and a non-null
     * auth is stored under both the cookie key and the auth key.
     */
    public static void startForLogin(Activity context, String auth, String username,
            String uid) {
        // Only logs; the bundle below is built the same way whatever this check gives.
        if (auth != null) {
            Debug.Print(TAG, "startForLogin with auth");
        }
        Bundle b = new Bundle();
        b.putInt(BUNDLE_KEY_MATCH_TYPE, 0);
        b.putBoolean(BUNDLE_KEY_ORIENTATION_LANDSCAPE_FLAG, false);
        if (auth != null) {
            b.putString(BUNDLE_KEY_MATCH_COOKIE, auth);
            b.putString(BUNDLE_KEY_AUTH, auth);
        }
        if (username != null) {
            b.putString(BUNDLE_KEY_MATCH_NAME, username);
        }
        if (uid != null) {
            b.putString(BUNDLE_KEY_MATCH_UID, uid);
        }
        Start(context, b);
    }

    /**
     * Starts type 1 when sendflag is true, carrying the item's id, play time, album and name;
     * otherwise starts type 2 with no item data. No orientation key is put, so getIntentInfor's
     * default of true makes this path open landscape.
     */
    public static void startForRec(Activity context, boolean sendflag, int tvid, long playtime,
            int album, String tvname, String auth) {
        Bundle b = new Bundle();
        if (auth != null) {
            b.putString(BUNDLE_KEY_AUTH, auth);
        }
        if (sendflag) {
            b.putInt(BUNDLE_KEY_MATCH_TYPE, 1);
            b.putInt(BUNDLE_KEY_TV_ID, tvid);
            b.putLong(BUNDLE_KEY_PLAY_TIME, playtime);
            b.putInt(BUNDLE_KEY_ALBUM_ID, album);
            b.putString(BUNDLE_KEY_TV_NAME, tvname);
        } else {
            b.putInt(BUNDLE_KEY_MATCH_TYPE, 2);
        }

        Start(context, b);
    }

    /**
     * Same login lookup as startForLoginEx, but only the cookie is taken. A user who is not logged
     * in opens the receive screen with "" as auth.
     */
    public static void startForRecExt(Activity context) {
        String auth = "";
        if (QYVedioLib.getUserInfo().getUserStatus() == UserInfo.USER_STATUS.LOGIN
                && QYVedioLib.getUserInfo().getLoginResponse() != null
                && QYVedioLib.getUserInfo().getLoginResponse().cookie_qencry != null) {
            auth = QYVedioLib.getUserInfo().getLoginResponse().cookie_qencry;
            DebugLog.log(TAG, "start qisheng activity with cookie");
        }
        startForRec(context, auth);
    }

    /**
     * Starts type 2 in portrait carrying only the auth value, with no item fields.
     */
    public static void startForRec(Activity context, String auth) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_KEY_MATCH_TYPE, 2);
        b.putBoolean(BUNDLE_KEY_ORIENTATION_LANDSCAPE_FLAG, false);

        if (auth != null) {
            b.putString(BUNDLE_KEY_AUTH, auth);
        }
        Start(context, b);
    }

    /**
     * Launches for a result so the caller can read the codes set by setReturnIntentData. A null
     * bundle starts nothing.
     */
    private static void Start(Activity context, Bundle b) {
        if (b != null) {
            Intent intent = new Intent(context, QishengMainActivity.class);
            intent.putExtras(b);
            context.startActivityForResult(intent, START_ACTIVITY_CODE);
        }
    }

    /**
     * Used by Back, by the title image and by most dialogs. For type 1 it first replays the
     * screen's own item through startPlay(false), so leaving the send screen goes back to
     * playback. Other types just finish.
     */
    private void Close() {
        if (mMatchType == 1) {
            startPlay(false);
        }
        this.finish();
    }

    /**
     * Finishes without the type 1 replay, for paths that have already called startPlay themselves.
     */
    private void CloseNoPlayer() {
        this.finish();
    }

    /**
     * The order matters: extras are read before orientation and layout are chosen, the callback is
     * registered before open() can report, and initView runs only after setContentView. The method
     * then ends in one of three ways: a network error dialog, a silent finish when shaking cannot
     * start, or the GPS and authorization step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A controller left by an earlier instance has its pass request stopped before the static
        // field points at the new one.
        if (mQishengController != null) {
            mQishengController.stopGetPassRequest();
        }
        // controller
        mQishengController = new QishengController(this);
        // bundle
        getIntentInfor();

        if (mLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (mLandscape) {
            setContentView(ResourcesTool.getResourceIdForLayout("qisheng_main_activity_land"));
        } else {
            setContentView(ResourcesTool.getResourceIdForLayout("qisheng_main_activity"));

        }
        mMatchCount = 0;

        mContext = this;

        mShakeMgr = new ShakeMgr(this);
        mQishengController.registCB(mMainQishengControllerCB);

        initView();

        // With no usable network the only way out is this dialog's button, whose Close runs
        // through mMainHandler. The controller is never opened on this path, and shaking never
        // starts.
        if (!checkNetwork()) {
            showDialogSingleButton(
                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_msg_network_err")),
                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_button")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Close();
                        }
                    }, null, 0);
        } else {
            mQishengController.open();

            // If the shake manager fails to start, the screen finishes without a dialog. Otherwise
            // shaking is enabled until a dialog using mQishengDialogListener shows.
            boolean shake_ret = mShakeMgr.start(mOnShakeListener);
            if (!shake_ret) {
                Debug.Print(TAG, "mShakeMgr start error!");
                finish();
            } else {
                mShakeMgr.setEnable(true);
                // The GPS dialog appears only when GPS is off and the controller's flag still
                // allows it. Its buttons start the authorization check themselves, so the check is
                // skipped here on that path.
                if (!mQishengController.checkGPS() && mQishengController.getOpenGpsDialogFlag()) {
                    openGPSDialog();
                } else {
                    // A false return means the answer comes later through the callback, so the
                    // progress dialog waits for it and the callback's first step dismisses it. A
                    // true return marks the screen authorized at once.
                    if (!mQishengController.isAuthorizedRequest(mAuth)) {
                        setAuth(false);
                        showProgressDialog(ResourcesTool
                                .getResourceIdForString("qisheng_dialog_msg_auth_check"));
                    } else {
                        setAuth(true);
                    }
                }
            }
        }
    }

    /**
     * Undoes onCreate. The callback is unregistered first so that late controller results no
     * longer reach this screen. Dialogs are dismissed and their fields cleared. mShakeMgr becomes
     * null, which the dialog listener checks before it touches shaking.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // controller
        mQishengController.unregistCB(mMainQishengControllerCB);
        mQishengController.close();
        mContext = null;
        // stop shake
        mShakeMgr.stop();
        mShakeMgr = null;
        dismissCurrentDialog();
        releaseProgressDialog();
        releaseCustDialogForGetAuth();
        releaseGPSDialog();

        mMatchCount = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        IRMonitor.getInstance(this).onResume();
        // In landscape the main layout is redrawn 500 ms after each resume.
        if (mLandscape) {
            findViewById(ResourcesTool.getResourceIdForID("main_layout")).postInvalidateDelayed(500);
        }
    }

    @Override
    protected void onPause() {
        IRMonitor.getInstance(this).onPause();
        Debug.Print(TAG, "dragon onpaust");
        // Dropping queued messages stops a posted dialog-button action or a pending authorization
        // dialog from running while paused. They are not queued again on resume.
        mMainHandler.removeMessages(MESSAGE_HANDLER_FOR_DIALOG);
        mMainHandler.removeMessages(MESSAGE_HANDLER_FOR_AUTH_DIALOG);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 0 is the location-settings screen opened by the GPS dialog's settings
            // button. On return the authorization check runs as in onCreate and GPS reading
            // starts, whatever resultCode is.
            case 0:
                if (!mQishengController.isAuthorizedRequest(mAuth)) {
                    setAuth(false);
                    showProgressDialog(ResourcesTool
                            .getResourceIdForString("qisheng_dialog_msg_auth_check"));
                } else {
                    setAuth(true);
                }
                mQishengController.startGetGPS();
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back always goes through Close, so a type 1 screen replays its item, and the key is
     * consumed. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Close();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Set in onCreate and cleared in onDestroy; toasts use it as their context.
     */
    private Context mContext = null;
    private MainQishengControllerCB mMainQishengControllerCB = new MainQishengControllerCB();

    /**
     * Gives true only when an active network exists and reports itself available. No active
     * network at all counts as no network.
     */
    private boolean checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False until a check or callback confirms authorization. While it is false, each dismissal of
     * a dialog using mQishengDialogListener schedules the authorization dialog.
     */
    private boolean mHasAuth = false;

    /**
     * Setting true also removes any queued authorization-dialog message, so one scheduled just
     * before the confirmation never appears. Setting false queues nothing by itself.
     */
    private void setAuth(boolean flag) {
        mHasAuth = flag;
        if (mHasAuth) {
            mMainHandler.removeMessages(MESSAGE_HANDLER_FOR_AUTH_DIALOG);
        }
    }

    private boolean checkAuth() {
        return mHasAuth;
    }

    /**
     * Looks views up in the layout chosen by onCreate, so this must run after setContentView.
     */
    private void initView() {
        mImageViewBack = (ImageView) findViewById(ResourcesTool.getResourceIdForID("title_qiyi_image"));
        mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close();
            }
        });
        // Only the portrait receive screen swaps in a different background image.
        if (mMatchType == 2 && !mLandscape) {
            mImageViewBG = (ImageView) findViewById(ResourcesTool.getResourceIdForID("main_layout_bg"));
            mImageViewBG.setImageResource(ResourcesTool.getResourceIdForDrawable("qisheng_main_bg_center_view"));
        }

        mClearAuth = (Button) findViewById(ResourcesTool.getResourceIdForID("clear_auth"));
        mClearAuth.setVisibility(View.INVISIBLE);
        mClearAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQishengController.clearAuthRequest(mAuth);
            }
        });
        mTextViewTile = (TextView) findViewById(ResourcesTool.getResourceIdForID("title_msg"));
        // Type 0 and any unknown type fall through to the account title.
        if (mMatchType == 2) {
            mTextViewTile.setText(ResourcesTool
                    .getResourceIdForString("qisheng_title_bump_get_tv"));
        } else if (mMatchType == 1) {
            mTextViewTile.setText(ResourcesTool
                    .getResourceIdForString("qisheng_title_bump_share_tv"));
        } else {
            mTextViewTile.setText(ResourcesTool
                    .getResourceIdForString("qisheng_title_bump_account"));
        }
    }

    /**
     * Message kinds for mMainHandler. 201 carries a dialog-button listener to run. 200 carries a
     * QishengDialog to show, or null.
     */
    private static final int MESSAGE_HANDLER_FOR_DIALOG = 201;
    private static final int MESSAGE_HANDLER_FOR_AUTH_DIALOG = 200;
    /**
     * Created with the activity, so it is bound to the main thread's looper, and every posted
     * dialog action and queued authorization dialog runs on the UI thread.
     */
    private Handler mMainHandler = new QishengMainActivityMainHandler();

    /**
     * Builds a new non-cancelable dialog on each call. A button whose listener is null posts
     * nothing when pressed. A non-zero delaytime hands delaytime and ltim to QishengDialog's timed
     * show, and the callbacks use 3000 so that match dialogs carry a timeout action. The dialog
     * uses mQishengDialogListener, so showing it replaces the tracked dialog and stops shaking.
     */
    private void showDialogDoubleButton(String msg, String button1,
            final DialogInterface.OnClickListener lok,
            String button2, final DialogInterface.OnClickListener lcan,
            final QishengDialog.onTimerTimeoutListener ltim,
            long delaytime) {
        QishengDialog dialog = new QishengDialog(this, mQishengDialogListener);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setButton(button1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (lok != null) {
                    // Posting, rather than calling lok here, runs the listener after this click
                    // returns. The handler calls it with a null dialog and a which of 0, so
                    // listeners passed in must not rely on those arguments.
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(
                            MESSAGE_HANDLER_FOR_DIALOG,
                            lok));
                }
            }
        });
        dialog.setButton2(button2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (lcan != null) {
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(
                            MESSAGE_HANDLER_FOR_DIALOG,
                            lcan));
                }
            }
        });

        if (delaytime != 0) {
            dialog.show(delaytime, ltim);
        } else {
            dialog.show();
        }
    }

    /**
     * One-button form of showDialogDoubleButton. A null lok is how plain notices are built:
     * pressing the button posts nothing.
     */
    private void showDialogSingleButton(String msg, String button1,
            final DialogInterface.OnClickListener lok,
            final QishengDialog.onTimerTimeoutListener ltim,
            long delaytime) {
        QishengDialog dialog = new QishengDialog(this, mQishengDialogListener);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setButton(button1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (lok != null) {
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(
                            MESSAGE_HANDLER_FOR_DIALOG,
                            lok));
                }
            }
        });
        if (delaytime != 0) {
            dialog.show(delaytime, ltim);
        } else {
            dialog.show();
        }
    }

    /**
     * Shown after a match with a different account. It offers the local account (mName with
     * mCookie) and the partner's (mReturnName with mReturnCookie). Either button syncs login with
     * that cookie behind a progress dialog; Cancel resets the match state and closes.
     */
    private void showSelectAccountDialog() {
        final QishengDialog d = new QishengDialog(this, mQishengDialogListener);
        d.setTitle(ResourcesTool
                .getResourceIdForString("qisheng_dialog_title_select_account"));
        d.setButton(getString(ResourcesTool.getResourceIdForString("qisheng_dialog_cancel")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mQishengController.resetMatchState();
                        Close();
                    }
                });
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(
                ResourcesTool.getResourceIdForLayout("qisheng_dialog_select_account"), null);
        Button b1 = (Button) layout.findViewById(ResourcesTool
                .getResourceIdForID("account1_button"));
        b1.setText(mName);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post runs after this click, including the dismiss below, so the progress
                // dialog shows only after the selection dialog has gone.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(ResourcesTool
                                .getResourceIdForString("qisheng_dialog_msg_account_sync"));
                        mQishengController.loginSyncRequest(mCookie);
                    }
                });
                if (d != null && d.isShowing()) {
                    d.dismiss();
                }
            }
        });
        Button b2 = (Button) layout.findViewById(ResourcesTool
                .getResourceIdForID("account2_button"));
        b2.setText(mReturnName);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(ResourcesTool
                                .getResourceIdForString("qisheng_dialog_msg_account_sync"));
                        mQishengController.loginSyncRequest(mReturnCookie);
                    }
                });
                if (d != null && d.isShowing()) {
                    d.dismiss();
                }
            }
        });

        d.setView(layout);
        d.setCancelable(false);
        d.show();
    }

    /**
     * mDialogAuth is cached by openDialogForGetAuth and cleared by releaseCustDialogForGetAuth.
     * mDialogGPS is built anew by each openGPSDialog.
     */
    private QishengDialog mDialogAuth = null, mDialogGPS = null;
    /**
     * Listener for the authorization dialog alone. Showing it replaces the tracked dialog but
     * leaves shaking as it is. Its dismissal schedules nothing, so closing it does not bring it
     * straight back.
     */
    private IQishengDialogDismissAndShowListener mQishengDialogListenerForAuth = new IQishengDialogDismissAndShowListener() {
        @Override
        public void onDismiss(AlertDialog d) {
        }

        @Override
        public void onShow(AlertDialog d) {
            dismissCurrentDialog();
            setCurrentDialog(d);
        }
    };

    /**
     * Either button turns off future GPS prompts when the checkbox is ticked. Settings opens
     * location settings with request code 0, and the flow continues in onActivityResult. Cancel
     * runs the authorization check here and posts the progress dialog.
     */
    private void openGPSDialog() {
        if (null != mDialogGPS)
            mDialogGPS.show();

        mDialogGPS = new QishengDialog(QishengMainActivity.this, mQishengDialogListener);
        mDialogGPS.setCancelable(false);
        mDialogGPS.setTitle(ResourcesTool.getResourceIdForString("qisheng_dialog_title_open_gps"));

        LayoutInflater inflater = (LayoutInflater) QishengMainActivity.this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(ResourcesTool.getResourceIdForLayout("qisheng_dialog_open_gps"),
                null);

        final CheckBox cb = (CheckBox) layout.findViewById(ResourcesTool.getResourceIdForID("checkbox_open_gps"));
        mDialogGPS.setView(layout);

        mDialogGPS.setButton(getString(ResourcesTool.getResourceIdForString("qisheng_dialog_setting")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent_settings = new Intent();
                        intent_settings.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Request code 0 is what onActivityResult matches to run the authorization
                        // check and start GPS reading.
                        startActivityForResult(intent_settings, 0);
                        // Clears the flag that onCreate reads through getOpenGpsDialogFlag, so the
                        // dialog is skipped on later launches.
                        if (cb != null && cb.isChecked()) {
                            mQishengController.setOpenGpsDialogFlag(false);
                        }
                    }
                });
        mDialogGPS.setButton2(getString(ResourcesTool.getResourceIdForString("qisheng_dialog_cancel")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no settings round trip, the authorization step from onCreate runs
                        // here instead. The progress dialog is posted so that it shows after this
                        // click.
                        if (!mQishengController.isAuthorizedRequest(mAuth)) {
                            setAuth(false);
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressDialog(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_auth_check"));
                                }
                            });
                        } else {
                            setAuth(true);
                        }
                        if (cb != null && cb.isChecked()) {
                            mQishengController.setOpenGpsDialogFlag(false);
                        }
                    }
                });
        mDialogGPS.show();
    }

    /**
     * Dismisses the GPS dialog if it is showing and drops the reference; called from onDestroy.
     */
    private void releaseGPSDialog() {
        if (null != mDialogGPS && mDialogGPS.isShowing()) {
            mDialogGPS.dismiss();
        }
        mDialogGPS = null;
    }

    /**
     * Returns null once authorized and the cached dialog when one exists. Otherwise it builds the
     * dialog without showing it; the handler shows it when the delayed message arrives. Its Back
     * button closes the screen.
     */
    private QishengDialog openDialogForGetAuth() {
        if (checkAuth()) {
            Debug.Print(TAG, "openDialogForGetAuth mHasAuth true return");
            return null;
        } else {
            if (null != mDialogAuth) {
                Debug.Print(TAG, "openDialogForGetAuth use before");
                return mDialogAuth;
            } else {
                mDialogAuth = new QishengDialog(QishengMainActivity.this,
                        mQishengDialogListenerForAuth);
                mDialogAuth.setCancelable(false);
                mDialogAuth.setButton(getString(ResourcesTool.getResourceIdForString("qisheng_dialog_back")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Close();
                            }
                        });
                LayoutInflater inflater = (LayoutInflater) QishengMainActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

                View layout = inflater.inflate(
                        ResourcesTool.getResourceIdForLayout("qisheng_dialog_select_auth"), null);

                final EditText mInviteEditor = (EditText) layout
                        .findViewById(ResourcesTool.getResourceIdForID("code_input_edit"));
                Button mConfirmButton = (Button) layout
                        .findViewById(ResourcesTool.getResourceIdForID("code_input_confirm"));
                mConfirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Editable inviteEditor = mInviteEditor.getText();
                        // Any text that SystemTools.isAvailableString accepts is sent as the
                        // invitation code. The authorization dialog closes first and the progress
                        // dialog is posted. When that progress dialog is later dismissed by a
                        // callback that does not set mHasAuth, the authorization dialog returns
                        // 500 ms later.
                        if (inviteEditor != null && SystemTools.isAvailableString(inviteEditor.toString())) {
                            closeCustDialogForGetAuth();
                            mMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showProgressDialog(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_auth_confirm"));
                                    mQishengController.authorizeRequest(mAuth,
                                            inviteEditor.toString());
                                }
                            });

                        } else {
                            Toast.makeText(mContext,
                                    ResourcesTool.getResourceIdForString("qisheng_tost_auth_code_error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                Spanned s = Html.fromHtml(getResources().getString(
                        ResourcesTool.getResourceIdForString("qisheng_text_msg_get_invite_code")));
                SpannableString msp = new SpannableString(s);

                final TextView mMethod3Text = (TextView) layout
                        .findViewById(ResourcesTool.getResourceIdForID("method3"));
                mMethod3Text.setText(msp);
                mMethod3Text.setEnabled(true);
                // Swaps in the pressed text on touch down and restores the normal text on touch
                // up. Returning false lets the click listener below still fire.
                mMethod3Text.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Spanned s = Html
                                        .fromHtml(getResources()
                                                .getString(
                                                        ResourcesTool
                                                                .getResourceIdForString("qisheng_text_msg_get_invite_code1")));
                                SpannableString msp = new SpannableString(s);
                                mMethod3Text.setText(msp);
                                break;
                            case MotionEvent.ACTION_UP:
                                Spanned s1 = Html
                                        .fromHtml(getResources()
                                                .getString(
                                                        ResourcesTool
                                                                .getResourceIdForString("qisheng_text_msg_get_invite_code")));
                                SpannableString msp1 = new SpannableString(s1);
                                mMethod3Text.setText(msp1);
                                break;
                        }
                        return false;
                    }
                });
                // Tapping the text closes the authorization dialog and asks for a refresh through
                // bingoRequest with mAuth, behind the refresh progress dialog.
                mMethod3Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeCustDialogForGetAuth();
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                showProgressDialog(ResourcesTool
                                        .getResourceIdForString("qisheng_dialog_msg_auth_refresh"));
                                mQishengController.bingoRequest(mAuth, true);
                            }
                        });
                    }
                });
                mDialogAuth.setView(layout);
                return mDialogAuth;
            }

        }
    }

    /**
     * Dismisses without dropping the cached dialog, so openDialogForGetAuth can hand back the same
     * instance later.
     */
    private void closeCustDialogForGetAuth() {
        if (null != mDialogAuth && mDialogAuth.isShowing()) {
            mDialogAuth.dismiss();
        }
    }

    /**
     * Also drops the cached instance; used only in onDestroy.
     */
    private void releaseCustDialogForGetAuth() {
        closeCustDialogForGetAuth();
        mDialogAuth = null;
    }

    /**
     * The single progress dialog, created on first use and cleared in onDestroy.
     */
    private QishengDialog mProgressDialog = null;

    /**
     * Later calls reuse the existing dialog, changing only its message and showing it again. Its
     * Cancel resets the match state and sets the controller's temp-break flag, but does not close
     * the screen.
     */
    private void showProgressDialog(final int msg) {
        if (mProgressDialog != null) {
            Debug.Print(TAG, "showProgressDialog use before");
            mProgressDialog.setMessage(getString(msg));
            mProgressDialog.show();
        } else {
            mProgressDialog = new QishengDialog(this,
                    mQishengDialogListener);
            mProgressDialog.setMessage(getString(msg));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(
                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_cancel")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mQishengController.resetMatchState();
                            mQishengController.setMatchRequestTempBreakFlag(true);
                        }
                    });
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void releaseProgressDialog() {
        dismissProgressDialog();
        mProgressDialog = null;
    }

    /**
     * The dialog that the show listeners treat as current. A newly shown dialog dismisses it
     * first, so at most one tracked dialog is visible.
     */
    private AlertDialog mDialogCurrent = null;

    private void setCurrentDialog(AlertDialog d) {
        mDialogCurrent = d;
    }

    private void dismissCurrentDialog() {
        if (mDialogCurrent != null && mDialogCurrent.isShowing()) {
            mDialogCurrent.dismiss();
        }
        mDialogCurrent = null;
    }

    /**
     * Shared by every dialog except the authorization dialog. onShow cancels a pending
     * authorization dialog, replaces the current dialog and stops shaking. onDismiss turns shaking
     * back on and, while unauthorized, queues the authorization dialog.
     */
    private IQishengDialogDismissAndShowListener mQishengDialogListener = new IQishengDialogDismissAndShowListener() {

        @Override
        public void onDismiss(AlertDialog d) {
            // The 500 ms delay lets a dialog shown right after this one cancel the message in its
            // onShow. For example, when a callback dismisses the progress dialog and then shows a
            // result dialog, the authorization dialog stays away. openDialogForGetAuth is called
            // now, so the message already carries the built dialog.
            if (!checkAuth()) {
                // bring up the auth dialog shortly after any other dialog closes
                mMainHandler.sendMessageDelayed(
                        mMainHandler.obtainMessage(MESSAGE_HANDLER_FOR_AUTH_DIALOG,
                                openDialogForGetAuth()),
                        500);
            }
            if (mShakeMgr != null) {
                mShakeMgr.setEnable(true);
            }
        }

        @Override
        public void onShow(AlertDialog d) {
            // Removing the message keeps a queued authorization dialog from appearing on top of
            // the dialog being shown.
            if (mMainHandler.hasMessages(MESSAGE_HANDLER_FOR_AUTH_DIALOG)) {
                mMainHandler.removeMessages(MESSAGE_HANDLER_FOR_AUTH_DIALOG);
            }
            dismissCurrentDialog();
            setCurrentDialog(d);
            if (mShakeMgr != null) {
                mShakeMgr.setEnable(false);
            }
        }
    };

    /**
     * Without extras every field keeps its default: type 0, portrait and empty auth. With extras,
     * landscape defaults to true. Type 0 reads cookie, uid and name, which stay null when their
     * keys are absent. Types 1 and 2 read the item fields, and any other type reads nothing more.
     */
    private void getIntentInfor() {
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            mMatchType = mBundle.getInt(BUNDLE_KEY_MATCH_TYPE, 0);
            mLandscape = mBundle.getBoolean(BUNDLE_KEY_ORIENTATION_LANDSCAPE_FLAG, true);
            mAuth = mBundle.getString(BUNDLE_KEY_AUTH);
            if (null == mAuth) {
                mAuth = "";
            }
            switch (mMatchType) {
                case 0:
                    mCookie = mBundle.getString(BUNDLE_KEY_MATCH_COOKIE);
                    mUid = mBundle.getString(BUNDLE_KEY_MATCH_UID);
                    mName = mBundle.getString(BUNDLE_KEY_MATCH_NAME);
                    break;
                case 1:
                case 2:
                    mTvId = mBundle.getInt(BUNDLE_KEY_TV_ID);
                    mPlayTime = mBundle.getLong(BUNDLE_KEY_PLAY_TIME);
                    mAlbumId = mBundle.getInt(BUNDLE_KEY_ALBUM_ID);
                    if (mBundle.getString(BUNDLE_KEY_TV_NAME) != null) {
                        mTvName = mBundle.getString(BUNDLE_KEY_TV_NAME);
                        // Spaces are stripped before the name is sent with the temp match request;
                        // for example "My Show" becomes "MyShow".
                        mTvName = mTvName.replace(" ", "");
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The code is both the result code and the switch that picks which fields go into the bundle;
     * an unknown code returns an empty bundle. This only sets the result, so callers still call
     * Close to finish.
     */
    private void setReturnIntentData(int code) {
        Bundle b = new Bundle();
        switch (code) {
            case RETURN_CODE_LOGIN:
                b.putString(BUNDLE_KEY_RETURN_COOKIE, mReturnCookie);
                b.putString(BUNDLE_KEY_RETURN_UID, mReturnUid);
                b.putString(BUNDLE_KEY_RETURN_NAME, mReturnName);
                break;
            case RETURN_CODE_AUTO_LOGIN:
                break;
            case RETURN_CODE_GAT_DATA:
                b.putInt(BUNDLE_KEY_RETURN_TVID, mReturnTvId);
                b.putLong(BUNDLE_KEY_RETURN_PLAYTIME, mReturnPlayTime);
                b.putInt(BUNDLE_KEY_RETURN_ALBUM, mReturnAlbumId);
                b.putString(BUNDLE_KEY_RETURN_TV_NAME, mReturnTvName);
                b.putString(BUNDLE_KEY_RETURN_DEV_TYPE, mReturnDeviceType);
                break;

            default:
                break;
        }
        Intent intent = new Intent();
        intent.putExtras(b);
        Debug.Print(TAG, "setReturnIntentData  code " + code);
        QishengMainActivity.this.setResult(code, intent);
    }

    /**
     * newflag true plays the item received in the match from the mReturn fields; false replays
     * this screen's own item. The statistics array has four slots. Slot 0 is always 29. Slot 1 is
     * 2 for a "mobile" sender and 1 otherwise, and is forced to 3 for the own item. Slots 2 and 3
     * stay null. QYVedioLib.mPlayTime is set to the chosen time before play is called.
     */
    private void startPlay(boolean newflag) {
        Object[] mForStatistics = new Object[4];
        mForStatistics[0] = 29;

        if (mReturnDeviceType != null && mReturnDeviceType.equals("mobile")) {
            Debug.Print(TAG, "mReturnDeviceType " + mReturnDeviceType);
            mForStatistics[1] = 2;
        } else {
            Debug.Print(TAG, "mReturnDeviceType " + mReturnDeviceType);
            mForStatistics[1] = 1;
        }

        if (newflag) {
            _A albumObj = new _A();
            albumObj._id = StringUtils.toInt(mReturnAlbumId, -1);
            _T tvObj = new _T();
            tvObj._id = StringUtils.toInt(mReturnTvId, -1);
            QYVedioLib.mPlayTime = mReturnPlayTime;
            ControllerManager.getPlayerController().play(this, albumObj, tvObj, mForStatistics, PlayerActivity.class);
        } else {
            mForStatistics[1] = 3;
            _A albumObj = new _A();
            albumObj._id = StringUtils.toInt(mAlbumId, -1);
            _T tvObj = new _T();
            tvObj._id = StringUtils.toInt(mTvId, -1);
            QYVedioLib.mPlayTime = mPlayTime;
            ControllerManager.getPlayerController().play(this, albumObj, tvObj, mForStatistics, PlayerActivity.class);
        }
    }

    /**
     * A return is usable only when the tv id and album id are not -1 and the name is usable.
     * MATCH_REQUEST_TEMP_SUCCESS sets the -1 values when ret2 is malformed.
     */
    private void processGetTv() {
        // Example: ret2 "123/4500/67/Show/mobile" yields ids 123 and 67 and the name "Show", so
        // this branch runs. ret2 "123/4500/67/Show/" splits into four parts because split drops
        // the trailing empty string, so the ids become -1 and the else branch runs.
        if (mReturnTvId != -1 && mReturnAlbumId != -1
                && SystemTools.isAvailableString(mReturnTvName)) {
            String temp = String
                    .format(getString(ResourcesTool
                            .getResourceIdForString("qisheng_dialog_msg_form_get_tv")),
                            mReturnTvName);
            // The receive screen plays at once and shows a toast. The other types ask first: View
            // plays the received item, and Cancel replays the screen's own item.
            if (mMatchType == 2) {
                String temp2 = String.format(getString(ResourcesTool
                        .getResourceIdForString("qisheng_dialog_msg_form_get_tv_no_user")),
                        mReturnTvName);
                Toast.makeText(mContext, temp2, Toast.LENGTH_SHORT).show();
                startPlay(true);
                CloseNoPlayer();
            } else {
                showDialogDoubleButton(temp, getString(ResourcesTool
                        .getResourceIdForString("qisheng_dialog_view")),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startPlay(true);
                                CloseNoPlayer();
                            }
                        },
                        getString(ResourcesTool.getResourceIdForString("qisheng_dialog_cancel")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mMatchType != 2)
                                    startPlay(false);
                                CloseNoPlayer();
                            }
                        },
                        null, 0);
            }
        } else {
            // When nothing usable came back, the send screen still reports the pass as done and
            // goes back to its own item. The other types show an error and stay open for another
            // shake.
            if (mMatchType == 1) {
                Toast.makeText(mContext,
                        ResourcesTool
                                .getResourceIdForString("qisheng_tost_pass_tv_success"),
                        Toast.LENGTH_LONG).show();
                startPlay(false);
                CloseNoPlayer();
            } else {
                showDialogSingleButton(
                        getString(ResourcesTool.getResourceIdForString("qisheng_tost_get_tv_error")),
                        getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                        null, null, 0);
            }
        }
    }

    /**
     * super.dispatchMessage first runs the normal Runnable or handleMessage path, which is how the
     * posted Runnables in this class run. The switch then acts on the message kinds defined above.
     */
    class QishengMainActivityMainHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {

                case MESSAGE_HANDLER_FOR_DIALOG:
                    try {
                        onInsideOnClickListener(msg);
                    } catch (Exception e) {
                    }
                    break;
                case MESSAGE_HANDLER_FOR_AUTH_DIALOG:
                    // A null obj means openDialogForGetAuth returned null, because authorization
                    // was already set when the message was built.
                    if (msg.obj != null) {
                        ((QishengDialog) msg.obj).show();
                    }
                    break;
                default:
                    break;
            }
        }

        // runs a dialog button listener that was posted to the handler
        private void onInsideOnClickListener(Message msg) {
            if (msg != null && msg.obj != null) {
                // Only OnClickListener objects are run, called with a null dialog and a which of
                // 0.
                if (msg.obj instanceof DialogInterface.OnClickListener) {
                    ((DialogInterface.OnClickListener) msg.obj).onClick(null, 0);
                }
            }
        }
    }

    /**
     * Every callback first dismisses the progress dialog, so any wait ends whatever the code.
     * PASS_SUCCESS, PASS_FAILED and PASS_NO_PARTNER do nothing more. Any code not listed shows an
     * "error return" toast.
     */
    public class MainQishengControllerCB implements QishengController.QishengControllerCB {
        @Override
        public void QishengControllerReturn(int code, String ret1, String ret2) {
            Debug.Print(TAG, "QishengControllerReturn code " + code);
            Debug.Print(TAG, "QishengControllerReturn ret1 " + ret1);
            Debug.Print(TAG, "QishengControllerReturn ret2 " + ret2);
            // Because the progress dialog is dismissed first, its onDismiss may queue the
            // authorization dialog. Cases that call setAuth(true) remove that message again, and
            // cases that show a dialog cancel it in onShow.
            dismissProgressDialog();
            switch (code) {
                case QishengController.NETWORK_ERROR:
                    showDialogSingleButton(
                            getString(ResourcesTool.getResourceIdForString("qisheng_tost_network_error")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                case QishengController.NETWORK_DISCONNECT:
                    showDialogSingleButton(
                            getString(ResourcesTool.getResourceIdForString("qisheng_tost_network_disconnect")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                case QishengController.AUTH_BOTH_NO:
                    showDialogSingleButton(
                            getString(ResourcesTool.getResourceIdForString("qisheng_tost_auth_both_no")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                // The success notice hands 3000 ms to the dialog's timer with no timeout listener.
                case QishengController.AUTH_GET_SUCCESS:
                    setAuth(true);
                    Debug.Print(TAG, "dragon QishengController.AUTH_GET_SUCCESS mHasAuth : "
                            + mHasAuth);
                    showDialogSingleButton(
                            getString(ResourcesTool.getResourceIdForString("qisheng_tost_auth_success")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 3000);
                    break;
                case QishengController.MATCH_REQUEST_FAILED:
                    // Shares the counter with MATCH_REQUEST_TEMP_FAILED.
                    mMatchCount++;
                    if (mMatchCount == 5) {
                        mMatchCount = 0;
                        mQishengController.checkTimeLocal();
                        showDialogSingleButton(
                                getString(ResourcesTool
                                        .getResourceIdForString("qisheng_dialog_msg_error_five_times")),
                                getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                                null, null, 0);
                    } else {
                        // Below five, one of two wordings is chosen by whether the current
                        // millisecond count is even, so repeated failures do not always read the
                        // same.
                        if (System.currentTimeMillis() % 2 == 0) {
                            showDialogSingleButton(
                                    getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_match_error")),
                                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                                    null, null, 0);
                        } else {
                            showDialogSingleButton(
                                    getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_match_error2")),
                                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                                    null, null, 0);
                        }

                    }
                    break;
                case QishengController.MATCH_REQUEST_TEMP_SUCCESS: {
                    // A temp-match success also counts as proof of authorization.
                    setAuth(true);
                    // ret2 is expected as tvid/playtime/albumid/tvname/devtype. A name containing
                    // "/" gives more than five parts and is treated like any other malformed
                    // reply.
                    String[] ar = ret2.split("/");
                    if (ar.length == 5) {
                        String tvid = ar[0];
                        String playtime = ar[1];
                        String albumid = ar[2];
                        String tvname = ar[3];
                        String devtype = ar[4];

                        Debug.Print(TAG, "tvid : " + tvid);
                        Debug.Print(TAG, "playtime : " + playtime);
                        Debug.Print(TAG, "albumid : " + albumid);
                        Debug.Print(TAG, "tvname : " + tvname);
                        Debug.Print(TAG, "devtype : " + devtype);
                        mReturnTvId = SystemTools.checkInteger(tvid);
                        mReturnPlayTime = SystemTools.checkLong(playtime);
                        mReturnAlbumId = SystemTools.checkInteger(albumid);
                        mReturnTvName = tvname;
                        mReturnDeviceType = devtype;
                    } else {
                        mReturnTvId = -1;
                        mReturnPlayTime = 0;
                        mReturnAlbumId = -1;
                        mReturnTvName = "";
                        mReturnDeviceType = "";
                    }

                    // ret1 fills the format slot of the matched-device message. Both OK and the
                    // 3000 ms timeout run processGetTv. The disconnect button has a null listener
                    // and posts nothing.
                    String ms = QishengMainActivity.this.getString(ResourcesTool
                            .getResourceIdForString("qisheng_dialog_msg_match_device"));
                    String ms2 = String.format(ms, ret1);
                    showDialogDoubleButton(
                            ms2,
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    processGetTv();
                                }
                            },
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_disconnect")),
                            null,
                            new QishengDialog.onTimerTimeoutListener() {

                                @Override
                                public void process() {
                                    processGetTv();
                                }
                            }, 3000);

                    break;
                }
                // Same handling as MATCH_REQUEST_FAILED, sharing mMatchCount with it.
                case QishengController.MATCH_REQUEST_TEMP_FAILED:
                    mMatchCount++;
                    if (mMatchCount == 5) {
                        mMatchCount = 0;
                        mQishengController.checkTimeLocal();
                        showDialogSingleButton(
                                getString(ResourcesTool
                                        .getResourceIdForString("qisheng_dialog_msg_error_five_times")),
                                getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                                null, null, 0);
                    } else {
                        if (System.currentTimeMillis() % 2 == 0) {
                            showDialogSingleButton(
                                    getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_match_error")),
                                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                                    null, null, 0);
                        } else {
                            showDialogSingleButton(
                                    getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_match_error2")),
                                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                                    null, null, 0);
                        }

                    }
                    break;
                // Account match found. OK and the 3000 ms timeout both confirm with
                // matchOKRequest("1") behind a confirming progress dialog; Cancel only resets the
                // match state.
                case QishengController.MATCH_REQUEST_SUCCESS: {
                    setAuth(true);
                    String ms = QishengMainActivity.this.getString(ResourcesTool
                            .getResourceIdForString("qisheng_dialog_msg_match_device"));
                    String ms2 = String.format(ms, ret1);
                    showDialogDoubleButton(
                            ms2,
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_ok1")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressDialog(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_confirming"));
                                    mQishengController.matchOKRequest("1");
                                }
                            },
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_cancel")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mQishengController.resetMatchState();
                                }
                            },
                            new QishengDialog.onTimerTimeoutListener() {

                                @Override
                                public void process() {
                                    showProgressDialog(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_confirming"));
                                    mQishengController.matchOKRequest("1");
                                }
                            }, 3000);

                    break;
                }
                case QishengController.MATCH_REQUEST_OK_FAILED:
                    showDialogSingleButton(
                            getString(ResourcesTool
                                    .getResourceIdForString("qisheng_dialog_msg_match_ok_error")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                // ret1 carries the partner's account name, and an empty one means none came back.
                // With a local cookie the pass is reported and the screen closes. Without one, the
                // both-out dialog is shown and its button returns RETURN_CODE_AUTO_LOGIN.
                case QishengController.MATCH_REQUEST_OK_SUCCESS:
                    Debug.Print(TAG, "QishengController.MATCH_REQUEST_OK_SUCCESS ret1 " + ret1);
                    if (!SystemTools.isAvailableString(ret1)) {
                        if (SystemTools.isAvailableString(mCookie)) {
                            Toast.makeText(
                                    mContext,
                                    ResourcesTool.getResourceIdForString("qisheng_dialog_msg_pass_auth"),
                                    Toast.LENGTH_LONG).show();
                            mQishengController.resetMatchState();
                            Close();
                        } else {
                            showDialogSingleButton(
                                    getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_both_out")),
                                    getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_button")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mQishengController.resetMatchState();
                                            setReturnIntentData(RETURN_CODE_AUTO_LOGIN);
                                            Close();
                                        }
                                    }, null, 0);
                        }
                    } else {
                        // ret2 is expected as "uid/cookie". Any other part count keeps the
                        // previous mReturnUid and mReturnCookie, which are "" on a first match.
                        String[] arg = ret2.split("/");
                        if (arg.length == 2) {
                            mReturnUid = arg[0];
                            mReturnCookie = arg[1];
                        }
                        mReturnName = ret1;
                        Debug.Print(TAG, "mReturnUid " + mReturnUid);
                        Debug.Print(TAG, "mReturnName " + mReturnName);
                        // With a local cookie, a partner with the same uid ends in a same-account
                        // toast, and a different uid lets the user pick which account to sync.
                        // Without a local cookie, confirming returns the partner's login through
                        // RETURN_CODE_LOGIN.
                        if (SystemTools.isAvailableString(mCookie)) {
                            if (mReturnUid.equals(mUid)) {
                                Toast.makeText(
                                        mContext,
                                        ResourcesTool
                                                .getResourceIdForString("qisheng_dialog_msg_same_account"),
                                        Toast.LENGTH_LONG).show();
                                mQishengController.resetMatchState();
                                Close();
                            } else {
                                showSelectAccountDialog();
                            }
                        } else {
                            String ms = QishengMainActivity.this
                                    .getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_login_use_another"));
                            String ms2 = String.format(ms, ret1);
                            showDialogDoubleButton(
                                    ms2,
                                    getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_ok1")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setReturnIntentData(RETURN_CODE_LOGIN);
                                            mQishengController.resetMatchState();
                                            Close();
                                        }
                                    },
                                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_cancel")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mQishengController.resetMatchState();
                                            Close();
                                        }
                                    },
                                    null,
                                    0);
                        }
                    }

                    break;
                case QishengController.LOGIN_SYNC_DIFFERENT:
                    showDialogSingleButton(
                            getString(ResourcesTool.getResourceIdForString("qisheng_tost_account_sync")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                // ret1 is compared with the local cookie, and a match closes the screen without
                // setting a result. Otherwise ret2 names the account in the message, and OK
                // returns the partner fields stored by MATCH_REQUEST_OK_SUCCESS. A null ret1 shows
                // nothing.
                case QishengController.LOGIN_SYNC_SUCCESS:
                    if (ret1 != null) {
                        if (ret1.equals(mCookie)) {
                            mQishengController.resetMatchState();
                            Close();
                        } else {
                            String ms = QishengMainActivity.this
                                    .getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_msg_login_use_another"));
                            String ms2 = String.format(ms, ret2);
                            showDialogDoubleButton(
                                    ms2,
                                    getString(ResourcesTool
                                            .getResourceIdForString("qisheng_dialog_ok1")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setReturnIntentData(RETURN_CODE_LOGIN);
                                            mQishengController.resetMatchState();
                                            Close();
                                        }
                                    },
                                    getString(ResourcesTool.getResourceIdForString("qisheng_dialog_cancel")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mQishengController.resetMatchState();
                                            Close();
                                        }
                                    },
                                    null,
                                    0);
                        }
                    }

                    break;
                // Pass results only end the progress wait, through the dismiss at the top.
                case QishengController.PASS_SUCCESS:
                case QishengController.PASS_FAILED:
                case QishengController.PASS_NO_PARTNER:
                    break;
                case QishengController.IS_AUTH_FAILED:
                    // Only this exact string gets a retry dialog; any other ret2 under
                    // IS_AUTH_FAILED shows nothing. Retry shows the progress dialog only when the
                    // check does not report authorized at once, and it never calls setAuth.
                    if (("NETWOR_TIMEOUT").equals(ret2)) {
                        showDialogDoubleButton(
                                getString(ResourcesTool
                                        .getResourceIdForString("qisheng_dialog_msg_isauth_timeout")),
                                getString(ResourcesTool.getResourceIdForString("qisheng_dialog_retry")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!mQishengController.isAuthorizedRequest(mAuth)) {
                                            showProgressDialog(ResourcesTool
                                                    .getResourceIdForString("qisheng_dialog_msg_auth_check"));
                                        }
                                    }
                                },
                                getString(ResourcesTool.getResourceIdForString("qisheng_dialog_cancel")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Close();
                                    }
                                },
                                null, 0);
                    }

                    break;
                // No notice is shown. setAuth(true) removes any authorization dialog that the
                // earlier dismiss queued.
                case QishengController.IS_AUTH_SUCCESS:
                    setAuth(true);
                    Debug.Print(TAG, "dragon QishengController.IS_AUTH_SUCCESS mHasAuth : "
                            + mHasAuth);
                    break;
                case QishengController.AUTH_CODE_INVALID:
                    showDialogSingleButton(
                            getString(ResourcesTool
                                    .getResourceIdForString("qisheng_tost_auth_failed_invalid")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                case QishengController.AUTH_CODE_EXPIRED:
                    showDialogSingleButton(
                            getString(ResourcesTool
                                    .getResourceIdForString("qisheng_tost_auth_failed_expire")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                // Uses the same message as AUTH_CODE_INVALID.
                case QishengController.AUTH_CODE_USED:
                    showDialogSingleButton(
                            getString(ResourcesTool
                                    .getResourceIdForString("qisheng_tost_auth_failed_invalid")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                // Handled the same way as AUTH_GET_SUCCESS.
                case QishengController.AUTH_SUCCES:
                    setAuth(true);
                    Debug.Print(TAG, "dragon QishengController.AUTH_SUCCES mHasAuth : " + mHasAuth);
                    showDialogSingleButton(
                            getString(ResourcesTool.getResourceIdForString("qisheng_tost_auth_success")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 3000);
                    break;
                case QishengController.AUTH_REFRESH_FAILED:
                    showDialogSingleButton(
                            getString(ResourcesTool
                                    .getResourceIdForString("qisheng_tost_auth_refresh_failed")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;

                case QishengController.AUTH_REFRESH_NOT_BEGIN:
                    showDialogSingleButton(
                            getString(ResourcesTool
                                    .getResourceIdForString("qisheng_tost_auth_refresh_failed_not_begin")),
                            getString(ResourcesTool.getResourceIdForString("qisheng_dialog_good")),
                            null, null, 0);
                    break;
                default:
                    Toast.makeText(mContext, "error return", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * The static helpers forward to the controller made by the latest onCreate and do nothing
     * before any instance has created one.
     */
    public static void passRequest(String uid, String cookie) {
        if (null != mQishengController) {
            mQishengController.passRequest(uid, cookie);
        }
    }

    /**
     * Gives false when no controller exists yet; otherwise it asks the controller.
     */
    public static boolean isWaitingGetPassword() {
        boolean ret = false;
        if (null != mQishengController) {
            ret = mQishengController.isWaitingGetPassword();
        }
        return ret;
    }

    public static void stopGetPassRequest() {
        if (null != mQishengController) {
            mQishengController.stopGetPassRequest();
        }
    }

    public static void autoRegisterRequest(QishengController.QishengControllerCB cb) {
        if (null != mQishengController) {
            mQishengController.autoRegisterRequest(cb);
        }
    }

    public static void startGetPassRequest(QishengController.QishengControllerCB cb) {
        if (null != mQishengController) {
            mQishengController.startGetPassRequest(cb);
        }
    }

    /**
     * Created in onCreate and set to null in onDestroy.
     */
    private ShakeMgr mShakeMgr = null;
    /**
     * Each shake shows the matching progress dialog and then sends the request for the match type.
     * Type 0 sends the cookie. Types 1 and 2 send their type number and the item fields, so a
     * receive screen started by startForRec sends zeros and an empty name. The dialog listener
     * disables the shake manager while one of its dialogs is showing.
     */
    private ShakeMgr.OnShakeListener mOnShakeListener = new ShakeMgr.OnShakeListener() {
        @Override
        public void onShake() {
            showProgressDialog(ResourcesTool.getResourceIdForString("qisheng_dialog_msg_matching"));
            switch (mMatchType) {
                case 0:
                    mQishengController.matchRequest(mCookie);
                    break;
                case 1:
                    mQishengController.matchRequestTemp(1, mTvId, mPlayTime, mAlbumId, mTvName);
                    break;
                case 2:
                    mQishengController.matchRequestTemp(2, mTvId, mPlayTime, mAlbumId, mTvName);
                    break;
            }
        }
    };
}
