/*
 * Drives the match server protocol for one device. Each public request builds a form and calls
 * send, which posts it on a worker thread, maps the answer's status to a result code and hands it
 * to deliver, which posts it to the main thread. There a result is dropped if close() ran after it
 * was sent or if its filter rejects it; filters also keep state such as the authorized accounts,
 * the clock offset and the pass wait. Match requests read the name and type set by open(), the
 * auth of the last auth call, the offset from checkTimeLocal() and the fix from startGetGPS().
 */
package org.velreren.android.qisheng.service;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.android.corejar.thread.IDataTask;
import org.velreren.android.qisheng.util.Debug;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the match server for one device. Requests run off the main thread; each result
 * reaches the registered callbacks, or the callback a call was given, on the main thread as
 * (code, ret1, ret2).
 */
public class QishengController {
    public interface QishengControllerCB {
        void QishengControllerReturn(int code, String ret1, String ret2);
    }

    /**
     * Result codes passed as the first argument of QishengControllerReturn; send picks one for
     * each answer.
     */
    public static final int NETWORK_ERROR = 0;
    public static final int NETWORK_DISCONNECT = 1;
    public static final int AUTH_BOTH_NO = 2;
    public static final int AUTH_GET_SUCCESS = 3;
    public static final int MATCH_REQUEST_FAILED = 4;
    public static final int MATCH_REQUEST_TEMP_SUCCESS = 5;
    public static final int MATCH_REQUEST_TEMP_FAILED = 6;
    public static final int MATCH_REQUEST_SUCCESS = 7;
    public static final int MATCH_REQUEST_OK_FAILED = 8;
    public static final int MATCH_REQUEST_OK_SUCCESS = 9;
    public static final int AUTO_REGISTER_SUCCESS = 10;
    public static final int AUTO_REGISTER_FAILED = 11;
    public static final int GET_PASS_SUCCESS = 12;
    public static final int GET_PASS_FAILED = 13;
    public static final int LOGIN_SYNC_DIFFERENT = 14;
    public static final int LOGIN_SYNC_SUCCESS = 15;
    public static final int PASS_SUCCESS = 18;
    public static final int PASS_FAILED = 19;
    public static final int IS_AUTH_FAILED = 20;
    public static final int IS_AUTH_SUCCESS = 21;
    public static final int AUTH_CODE_INVALID = 22;
    public static final int AUTH_CODE_EXPIRED = 23;
    public static final int AUTH_CODE_USED = 24;
    public static final int AUTH_SUCCES = 25;
    public static final int AUTH_REFRESH_FAILED = 26;
    public static final int AUTH_REFRESH_NOT_BEGIN = 27;
    public static final int PASS_NO_PARTNER = 28;

    /**
     * ret2 of IS_AUTH_FAILED when the server did not answer in time.
     */
    public static final String NETWORK_TIMEOUT = "NETWOR_TIMEOUT";

    private static final String TAG = "QishengController";
    private static final String PREFERENCES_NAME = "qisheng";
    private static final String KEY_OPEN_GPS_DIALOG = "open_gps_dialog";
    /**
     * Longer than the server holds a match or a wait for the partner.
     */
    private static final int READ_TIMEOUT_MS = 10000;
    /**
     * A cached pool starts another thread when the others are busy, so a long wait such as getpass
     * does not hold back other requests.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Decides on the main thread whether a result goes on to the callbacks.
     */
    private interface ResultFilter {
        /**
         * Runs on the main thread after the generation check; it may change the controller's
         * state, and false means no callback sees the result.
         */
        boolean keep(int code, String ret1, String ret2);
    }

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a callback can unregister itself while results are handed out; the
     * delivery loop walks a snapshot.
     */
    private final List<QishengControllerCB> mCallbacks = new CopyOnWriteArrayList<QishengControllerCB>();
    /**
     * Auth values the server confirmed; isAuthorizedRequest answers from here without a request.
     * authFilter adds to it on the main thread and clearAuthRequest removes from it.
     */
    private final Set<String> mAuthorized = new HashSet<String>();
    /**
     * A new random id for each controller and never stored, so a new controller is a new device to
     * the server.
     */
    private final String mDeviceId = UUID.randomUUID().toString();
    private String mDeviceName = null;
    private String mDeviceType = null;
    /**
     * Sent as "auth" with every match request; each auth call sets it, a cached
     * isAuthorizedRequest included.
     */
    private String mAuth = "";
    private Location mLocation = null;
    /**
     * Milliseconds to add to the local clock to estimate the server's, set by checkTimeLocal; 0
     * until that answer arrives.
     */
    private long mTimeOffset = 0;
    /**
     * close() moves it on, and results of requests sent before are dropped.
     */
    private int mGeneration = 0;
    /**
     * Ids of matchRequestTemp calls run from 1 upward; mBreakRequestId holds the one to drop, or
     * -1, which no id equals.
     */
    private int mTempRequestId = 0;
    private int mBreakRequestId = -1;
    /**
     * Id of the newest getpass wait; answers to older waits are dropped. mWaitingGetPass stays
     * true until a result is delivered or the wait is stopped.
     */
    private int mGetPassId = 0;
    private boolean mWaitingGetPass = false;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Called on the main looper passed in startGetGPS; the next match request sends this
            // fix.
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public QishengController(Context context) {
        // Keeps the application context, so the controller holds no reference to an activity.
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A callback added twice gets each result twice; unregistCB removes one occurrence.
     */
    public void registCB(QishengControllerCB cb) {
        mCallbacks.add(cb);
    }

    public void unregistCB(QishengControllerCB cb) {
        mCallbacks.remove(cb);
    }

    /**
     * Gets this device's name and kind: "mobile" for a phone, "pad" for a larger screen.
     */
    public void open() {
        mDeviceName = Build.MODEL;
        // Masks out the size class; LARGE and XLARGE count as pad, so a normal-size phone screen
        // gives mobile.
        int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        mDeviceType = size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "mobile";
    }

    /**
     * Stops location updates and drops the results of pending requests.
     */
    public void close() {
        mLocationManager.removeUpdates(mLocationListener);
        // Requests already in flight captured the old generation, so their results are dropped on
        // the main thread; the HTTP calls themselves still run.
        mGeneration++;
        // Makes isWaitingGetPassword false at once.
        stopGetPassRequest();
    }

    /**
     * True when the GPS provider is switched on, whether or not a fix has arrived.
     */
    public boolean checkGPS() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void startGetGPS() {
        try {
            // Updates come at least 10 s and 10 m apart and are delivered on the main looper.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, mLocationListener,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without the permission no fix arrives, and match requests go out without lat and
            // lon.
            Debug.Print(TAG, "no location permission");
        }
    }

    public boolean getOpenGpsDialogFlag() {
        // True until setOpenGpsDialogFlag stores otherwise; kept in the "qisheng" preferences
        // file, so it lasts across restarts.
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_OPEN_GPS_DIALOG, true);
    }

    public void setOpenGpsDialogFlag(boolean flag) {
        mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_OPEN_GPS_DIALOG, flag).apply();
    }

    /**
     * True at once for an account this controller knows is authorized; else asks the server, and
     * the answer follows as IS_AUTH_SUCCESS or IS_AUTH_FAILED.
     */
    public boolean isAuthorizedRequest(String auth) {
        // Stored before the cache check, so later match requests send this auth even when no
        // request goes out.
        mAuth = auth;
        if (mAuthorized.contains(auth)) {
            return true;
        }
        // A time-out maps to IS_AUTH_FAILED with ret2 NETWORK_TIMEOUT, so callers can tell it from
        // a "no"; any other failure gives NETWORK_ERROR or NETWORK_DISCONNECT.
        send("/qisheng/isauth", new String[] {"auth"}, new Object[] {auth},
                new Object[] {"yes", IS_AUTH_SUCCESS, "no", IS_AUTH_FAILED, NETWORK_TIMEOUT, IS_AUTH_FAILED},
                NETWORK_ERROR, null, authFilter(auth));
        return false;
    }

    public void authorizeRequest(String auth, String inviteCode) {
        mAuth = auth;
        // Only "ok" adds the auth to mAuthorized through authFilter; the invalid, expired and used
        // codes are delivered all the same.
        send("/qisheng/authorize", new String[] {"auth", "code"}, new Object[] {auth, inviteCode},
                new Object[] {"ok", AUTH_SUCCES, "invalid", AUTH_CODE_INVALID, "expired", AUTH_CODE_EXPIRED,
                        "used", AUTH_CODE_USED},
                NETWORK_ERROR, null, authFilter(auth));
    }

    /**
     * Asks for an authorization by refresh.
     */
    public void bingoRequest(String auth, boolean flag) {
        mAuth = auth;
        // AUTH_GET_SUCCESS counts as authorized in authFilter, so a later isAuthorizedRequest with
        // this auth returns true at once.
        send("/qisheng/bingo", new String[] {"auth", "flag"}, new Object[] {auth, flag},
                new Object[] {"ok", AUTH_GET_SUCCESS, "failed", AUTH_REFRESH_FAILED, "not_begun",
                        AUTH_REFRESH_NOT_BEGIN},
                NETWORK_ERROR, null, authFilter(auth));
    }

    public void clearAuthRequest(String auth) {
        // Removed locally before the server answers, so isAuthorizedRequest asks the server again
        // even if this request fails; "ok" reaches the callbacks as IS_AUTH_FAILED.
        mAuthorized.remove(auth);
        send("/qisheng/clearauth", new String[] {"auth"}, new Object[] {auth}, new Object[] {"ok", IS_AUTH_FAILED},
                NETWORK_ERROR, null, null);
    }

    /**
     * Shakes for an account match (type 0) with the cookie of the account to pass.
     */
    public void matchRequest(String cookie) {
        // video is null and is left out of the form.
        sendMatch(0, cookie, null, new Object[] {"matched", MATCH_REQUEST_SUCCESS, "timeout", MATCH_REQUEST_FAILED,
                "unauthorized", AUTH_BOTH_NO}, null);
    }

    /**
     * Type 1 sends the video that is playing, type 2 asks for one.
     */
    public void matchRequestTemp(int type, int tvid, long playtime, int albumid, String tvname) {
        // Numbered before sending, so setMatchRequestTempBreakFlag(true) marks this request while
        // it is pending.
        final int id = ++mTempRequestId;
        // Slash-joined: tvid 12, playtime 3000, albumid 7 and tvname "ep1" on a phone give
        // "12/3000/7/ep1/mobile"; open() must run first to set the last part.
        String video = tvid + "/" + playtime + "/" + albumid + "/" + tvname + "/" + mDeviceType;
        sendMatch(type, null, video, new Object[] {"matched", MATCH_REQUEST_TEMP_SUCCESS, "timeout",
                MATCH_REQUEST_TEMP_FAILED, "unauthorized", AUTH_BOTH_NO}, new ResultFilter() {
                    @Override
                    public boolean keep(int code, String ret1, String ret2) {
                        // Read when the answer arrives, not when sent: after requests 1 and 2,
                        // flag true sets the break id to 2, so 2 is dropped and 1 is still
                        // delivered; flag false before the answer lets 2 through.
                        return id != mBreakRequestId;
                    }
                });
    }

    /**
     * true drops a late answer to the match request that is pending now.
     */
    public void setMatchRequestTempBreakFlag(boolean flag) {
        // -1 matches no request id, because ids start at 1.
        mBreakRequestId = flag ? mTempRequestId : -1;
    }

    public void matchOKRequest(String ok) {
        send("/qisheng/matchok", new String[] {"device", "ok"}, new Object[] {mDeviceId, ok},
                new Object[] {"done", MATCH_REQUEST_OK_SUCCESS, "failed", MATCH_REQUEST_OK_FAILED}, NETWORK_ERROR,
                null, null);
    }

    public void resetMatchState() {
        // An empty status table and a filter that always drops, so no callback ever sees this
        // result.
        send("/qisheng/reset", new String[] {"device"}, new Object[] {mDeviceId}, new Object[0], NETWORK_ERROR, null,
                new ResultFilter() {
                    @Override
                    public boolean keep(int code, String ret1, String ret2) {
                        return false;
                    }
                });
    }

    /**
     * Sends the account this side chose after an account match.
     */
    public void loginSyncRequest(String cookie) {
        // Maps "same" to LOGIN_SYNC_SUCCESS and "differ" to LOGIN_SYNC_DIFFERENT; anything else
        // gives NETWORK_ERROR or NETWORK_DISCONNECT.
        send("/qisheng/sync", new String[] {"device", "cookie"}, new Object[] {mDeviceId, cookie},
                new Object[] {"same", LOGIN_SYNC_SUCCESS, "differ", LOGIN_SYNC_DIFFERENT}, NETWORK_ERROR, null,
                null);
    }

    /**
     * Keeps the difference between the server's clock and this one for later match requests.
     */
    public void checkTimeLocal() {
        // Taken on the calling thread before the request is queued.
        final long sent = System.currentTimeMillis();
        send("/qisheng/time", new String[0], new Object[0], new Object[0], NETWORK_ERROR, null, new ResultFilter() {
            @Override
            public boolean keep(int code, String ret1, String ret2) {
                if (ret1 != null) {
                    // Server time minus the local midpoint of sending and the filter's run: sent
                    // at 1000, filter at 1200 and a server time of 5100 give 5100 - 1100 = 4000.
                    // Main-thread queue time counts as travel time.
                    mTimeOffset = Long.parseLong(ret1) - (sent + System.currentTimeMillis()) / 2;
                }
                // Only the offset is kept and no callback sees this result; a missing ret1 leaves
                // the old offset.
                return false;
            }
        });
    }

    /**
     * Registers a new account: cb gets AUTO_REGISTER_SUCCESS with its name and "uid/cookie", or
     * AUTO_REGISTER_FAILED.
     */
    public void autoRegisterRequest(QishengControllerCB cb) {
        // With cb non-null only cb gets the result, not the registered callbacks; without a
        // connection it gets AUTO_REGISTER_FAILED.
        send("/qisheng/register", new String[0], new Object[0], new Object[] {"ok", AUTO_REGISTER_SUCCESS},
                AUTO_REGISTER_FAILED, cb, null);
    }

    /**
     * Hands an account to the last partner device.
     */
    public void passRequest(String uid, String cookie) {
        // PASS_FAILED takes the place of NETWORK_ERROR, so a missing connection also gives
        // PASS_FAILED, never NETWORK_DISCONNECT.
        send("/qisheng/pass", new String[] {"device", "uid", "cookie"}, new Object[] {mDeviceId, uid, cookie},
                new Object[] {"ok", PASS_SUCCESS, "no_partner", PASS_NO_PARTNER}, PASS_FAILED, null, null);
    }

    /**
     * Waits for an account handed to this device: cb gets GET_PASS_SUCCESS with uid and cookie,
     * or GET_PASS_FAILED when the wait ends.
     */
    public void startGetPassRequest(QishengControllerCB cb) {
        // Each call starts a new wait; the id it sends lets the filter drop answers to older
        // waits.
        final int id = ++mGetPassId;
        mWaitingGetPass = true;
        send("/qisheng/getpass", new String[] {"device", "id"}, new Object[] {mDeviceId, id},
                new Object[] {"ok", GET_PASS_SUCCESS}, GET_PASS_FAILED, cb, new ResultFilter() {
                    @Override
                    public boolean keep(int code, String ret1, String ret2) {
                        // Drops answers to an older wait, and any answer that comes after
                        // stopGetPassRequest.
                        if (id != mGetPassId || !mWaitingGetPass) {
                            return false;
                        }
                        // Delivered once; a GET_PASS_FAILED result ends the wait too and makes
                        // isWaitingGetPassword false.
                        mWaitingGetPass = false;
                        return true;
                    }
                });
    }

    public boolean isWaitingGetPassword() {
        return mWaitingGetPass;
    }

    public void stopGetPassRequest() {
        // Only clears the flag; the request keeps running, and the filter drops its answer.
        mWaitingGetPass = false;
    }

    private void sendMatch(int type, String cookie, String video, Object[] statusCodes, ResultFilter filter) {
        // Null while no fix has arrived; the conditional yields a Double, so nothing is unboxed,
        // and lat and lon are left out of the form.
        Double latitude = mLocation == null ? null : mLocation.getLatitude();
        Double longitude = mLocation == null ? null : mLocation.getLongitude();
        // "time" is the local clock plus mTimeOffset, an estimate of the server's clock.
        send("/qisheng/match",
                new String[] {"device", "name", "devtype", "type", "auth", "cookie", "video", "time", "lat", "lon"},
                new Object[] {mDeviceId, mDeviceName, mDeviceType, type, mAuth, cookie, video,
                        System.currentTimeMillis() + mTimeOffset, latitude, longitude},
                statusCodes, NETWORK_ERROR, null, filter);
    }

    /**
     * Remembers an auth the server answered authorized for.
     */
    private ResultFilter authFilter(final String auth) {
        return new ResultFilter() {
            @Override
            public boolean keep(int code, String ret1, String ret2) {
                // The success codes of isauth, authorize and bingo; the filter always keeps the
                // result, so callbacks see failures too.
                if (code == IS_AUTH_SUCCESS || code == AUTH_SUCCES || code == AUTH_GET_SUCCESS) {
                    mAuthorized.add(auth);
                }
                return true;
            }
        };
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and counts as disconnected.
        return info != null && info.isConnected();
    }

    /**
     * Posts the request and turns the "status" of the answer into a code by statusCodes (pairs of
     * status and code); a time-out has the status NETWORK_TIMEOUT. Any other answer, or none,
     * gives failCode, and NETWORK_DISCONNECT instead of NETWORK_ERROR where there is no
     * connection. The result goes to cb, or to the registered callbacks where cb is null.
     */
    private void send(final String path, final String[] names, final Object[] values, final Object[] statusCodes,
            final int failCode, final QishengControllerCB cb, final ResultFilter filter) {
        // Read on the calling thread, so a close() after this call drops the result.
        final int generation = mGeneration;
        // Checked before queuing; without a connection nothing is sent.
        final boolean connected = isConnected();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // With no connection, failCode NETWORK_ERROR becomes NETWORK_DISCONNECT, while a
                // caller's own failCode such as PASS_FAILED is kept either way.
                int code = connected || failCode != NETWORK_ERROR ? failCode : NETWORK_DISCONNECT;
                String status = null;
                String ret1 = null;
                String ret2 = null;
                // Without a connection the status stays null and matches no table entry, so the
                // code set above stands.
                if (connected) {
                    try {
                        JSONObject answer = new JSONObject(IDataTask.post(path, names, values, READ_TIMEOUT_MS));
                        status = answer.optString("status");
                        ret1 = answer.optString("ret1", null);
                        ret2 = answer.optString("ret2", null);
                    } catch (SocketTimeoutException e) {
                        // Caught before IOException, its parent class, so a time-out gets its own
                        // status that a table can map; ret2 carries it for tables that do not map
                        // it.
                        status = NETWORK_TIMEOUT;
                        ret2 = NETWORK_TIMEOUT;
                    } catch (IOException e) {
                        // Any other network failure leaves the status null, so the result is
                        // failCode.
                        Debug.Print(TAG, path + " failed: " + e);
                    } catch (JSONException e) {
                        // An answer that is not JSON also gives failCode.
                        Debug.Print(TAG, path + " answer: " + e);
                    }
                }
                // Pairs of status and code; if a status appeared twice, the later pair would win.
                for (int i = 0; i < statusCodes.length; i += 2) {
                    if (statusCodes[i].equals(status)) {
                        code = (Integer) statusCodes[i + 1];
                    }
                }
                // Hands off to the main thread even when no request was sent.
                deliver(generation, cb, filter, code, ret1, ret2);
            }
        });
    }

    private void deliver(final int generation, final QishengControllerCB cb, final ResultFilter filter,
            final int code, final String ret1, final String ret2) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The generation is checked first, so filters of requests sent before close()
                // never run and change no state.
                if (generation != mGeneration || (filter != null && !filter.keep(code, ret1, ret2))) {
                    return;
                }
                // A per-call callback takes the place of the registered ones and gets the result
                // alone.
                if (cb != null) {
                    cb.QishengControllerReturn(code, ret1, ret2);
                } else {
                    for (QishengControllerCB each : mCallbacks) {
                        each.QishengControllerReturn(code, ret1, ret2);
                    }
                }
            }
        });
    }
}
