package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Replacement of the servers the app talks to, on a loopback port: the account server, the
 * shake-to-match server, the share and free VIP offer servers, and a plain stand-in for the
 * social networks' sign-in. It keeps accounts (cookie, uid, name) and their bound networks,
 * pairs shakes, carries confirmations, account choices and handed-over accounts.
 *
 * The authorization of the match feature and the free VIP offer stay closed: the replacement
 * holds no invite codes and refuses every code, the refresh has not begun, and the offer refuses
 * every account; only authorize and grantVip, called by a test of its own, open them for one
 * account.
 */
public class ReplacementServer {
    private static final String CODE_OK = "A00000";
    private static final String[] NETWORKS = {"sina", "qzone", "qweibo", "renren"};

    private static class Account {
        String uid;
        String cookie;
        String name;
        /**
         * Key: bind type; value: {token, ouid}.
         */
        final Map<String, String[]> binds = new HashMap<String, String[]>();
        boolean vipGranted = false;
        boolean vipJoined = false;
    }

    private static class Shake {
        Map<String, String> params;
        Shake partner = null;
        boolean reset = false;
        boolean confirmed = false;
        String choice = null;

        String get(String key) {
            return params.get(key);
        }
    }

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final long mWindowMillis;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Account> mNetworkAccounts = new HashMap<String, Account>();
    private final Set<String> mAuthorized = new HashSet<String>();
    private final List<Shake> mWaiting = new ArrayList<Shake>();
    private final Map<String, Shake> mCurrent = new HashMap<String, Shake>();
    private final Map<String, String> mLastPartner = new HashMap<String, String>();
    private final Map<String, String[]> mPasses = new HashMap<String, String[]>();
    private final Map<String, Integer> mGetPassIds = new HashMap<String, Integer>();
    private int mNextUid = 1000;

    /**
     * Port 0 takes a free port. Shakes that come within windowMillis of each other are paired, and
     * a device waits that long for its partner.
     */
    public ReplacementServer(int port, long windowMillis) throws IOException {
        mWindowMillis = windowMillis;
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "replacement-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                try {
                    answer = answer(exchange.getRequestURI().getPath(), readForm(exchange.getRequestBody()))
                            .toString().getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, answer.length);
                } catch (Exception e) {
                    answer = String.valueOf(e).getBytes("UTF-8");
                    exchange.sendResponseHeaders(500, answer.length);
                }
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        mHttp.start();
    }

    /**
     * "http://127.0.0.1:port", the value of the app's server address setting.
     */
    public String getAddress() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Creates an account and returns its cookie.
     */
    public synchronized String createAccount() {
        return newAccount().cookie;
    }

    /**
     * Authorizes the account of the cookie for shake-to-match.
     */
    public synchronized void authorize(String cookie) {
        mAuthorized.add(cookie);
    }

    /**
     * Opens the free VIP offer to the account of the cookie.
     */
    public synchronized void grantVip(String cookie) {
        mAccounts.get(cookie).vipGranted = true;
    }

    private Account newAccount() {
        Account account = new Account();
        account.uid = String.valueOf(mNextUid++);
        account.cookie = UUID.randomUUID().toString().replace("-", "");
        account.name = "user" + account.uid;
        mAccounts.put(account.cookie, account);
        return account;
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException,
            InterruptedException {
        Account account = mAccounts.get(p.get("cookie"));
        switch (path) {
            case "/qisheng/isauth":
                return status(mAuthorized.contains(p.get("auth")) ? "yes" : "no");
            case "/qisheng/authorize":
                return status("invalid");
            case "/qisheng/bingo":
                return status("not_begun");
            case "/qisheng/clearauth":
                mAuthorized.remove(p.get("auth"));
                return status("ok");
            case "/qisheng/match":
                return match(p);
            case "/qisheng/matchok":
                return matchOk(p.get("device"), p.get("ok"));
            case "/qisheng/reset":
                reset(p.get("device"));
                return status("ok");
            case "/qisheng/sync":
                return sync(p.get("device"), p.get("cookie"));
            case "/qisheng/time":
                return status("ok").put("ret1", String.valueOf(System.currentTimeMillis()));
            case "/qisheng/register":
                Account created = newAccount();
                return status("ok").put("ret1", created.name).put("ret2", created.uid + "/" + created.cookie);
            case "/qisheng/pass":
                String partner = mLastPartner.get(p.get("device"));
                if (partner == null) {
                    return status("no_partner");
                }
                mPasses.put(partner, new String[] {p.get("uid"), p.get("cookie")});
                notifyAll();
                return status("ok");
            case "/qisheng/getpass":
                // Only the device's newest wait takes the account.
                int id = Integer.parseInt(p.get("id"));
                mGetPassIds.merge(p.get("device"), id, Math::max);
                waitFor(p.get("device"), null);
                String[] passed = mGetPassIds.get(p.get("device")) == id ? mPasses.remove(p.get("device")) : null;
                return passed == null ? status("timeout") : status("ok").put("ret1", passed[0]).put("ret2", passed[1]);
            case "/account/login":
                Account known = mAccounts.get(p.get("auth"));
                return known == null ? error("Q00101", "unknown account") : ok(accountJson(known));
            case "/share/config":
                return account == null ? error("Q00101", "unknown account")
                        : ok(new JSONObject().put("defmsg", "Free VIP for sharing").put("uid", account.uid));
            case "/share/post":
                return sharePost(p);
            case "/vip/save":
                return vipSave(account);
            case "/sns/bind":
                if (account == null) {
                    return error("Q00101", "unknown account");
                }
                bind(account, p.get("type"));
                return ok(new JSONObject());
            case "/sns/login":
                // The network's sign-in: one identity per network, held by one account.
                Account holder = mNetworkAccounts.get(p.get("login_type"));
                if (holder == null) {
                    holder = newAccount();
                    mNetworkAccounts.put(p.get("login_type"), holder);
                }
                bind(holder, p.get("bind_type"));
                return ok(new JSONObject().put("auth", holder.cookie));
            default:
                return error("Q00404", "unknown request " + path);
        }
    }

    private JSONObject match(Map<String, String> p) throws JSONException, InterruptedException {
        Shake me = new Shake();
        me.params = p;
        reset(me.get("device"));
        for (Shake other : mWaiting) {
            if (pairs(me, other)) {
                mWaiting.remove(other);
                other.partner = me;
                me.partner = other;
                notifyAll();
                break;
            }
        }
        if (me.partner == null) {
            mWaiting.add(me);
            long end = System.currentTimeMillis() + mWindowMillis;
            for (long left = mWindowMillis; me.partner == null && !me.reset && left > 0; left = end
                    - System.currentTimeMillis()) {
                wait(left);
            }
            mWaiting.remove(me);
        }
        if (me.partner == null) {
            return status("timeout");
        }
        if (!mAuthorized.contains(me.get("auth")) && !mAuthorized.contains(me.partner.get("auth"))) {
            return status("unauthorized");
        }
        mCurrent.put(me.get("device"), me);
        mLastPartner.put(me.get("device"), me.partner.get("device"));
        return status("matched").put("ret1", me.partner.get("name")).put("ret2", me.partner.get("video"));
    }

    /**
     * Two type-0 shakes, or a type-1 with a type-2, from two devices within the window, and near
     * each other where both sent a location.
     */
    private boolean pairs(Shake a, Shake b) {
        int types = Integer.parseInt(a.get("type")) * 10 + Integer.parseInt(b.get("type"));
        if (a.get("device").equals(b.get("device")) || (types != 0 && types != 12 && types != 21)
                || Math.abs(Long.parseLong(a.get("time")) - Long.parseLong(b.get("time"))) > mWindowMillis) {
            return false;
        }
        if (a.get("lat") == null || b.get("lat") == null) {
            return true;
        }
        double lat1 = Math.toRadians(Double.parseDouble(a.get("lat")));
        double lat2 = Math.toRadians(Double.parseDouble(b.get("lat")));
        double dLon = Math.toRadians(Double.parseDouble(a.get("lon")) - Double.parseDouble(b.get("lon")));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h)) <= 1000;
    }

    private JSONObject matchOk(String device, String ok) throws JSONException, InterruptedException {
        Shake me = mCurrent.get(device);
        if (me == null || !"1".equals(ok)) {
            reset(device);
            return status("failed");
        }
        me.confirmed = true;
        notifyAll();
        waitFor(null, me);
        if (!me.partner.confirmed) {
            return status("failed");
        }
        Account partner = mAccounts.get(me.partner.get("cookie"));
        return partner == null ? status("done").put("ret1", "").put("ret2", "/")
                : status("done").put("ret1", partner.name).put("ret2", partner.uid + "/" + partner.cookie);
    }

    private JSONObject sync(String device, String cookie) throws JSONException, InterruptedException {
        Shake me = mCurrent.get(device);
        if (me == null) {
            return status("failed");
        }
        me.choice = cookie == null ? "" : cookie;
        notifyAll();
        waitFor(null, me);
        if (me.partner.choice == null) {
            return status("failed");
        }
        if (!me.choice.equals(me.partner.choice)) {
            return status("differ");
        }
        Account chosen = mAccounts.get(me.choice);
        return status("same").put("ret1", me.choice).put("ret2", chosen == null ? "" : chosen.name);
    }

    /**
     * Waits up to the window for an account handed to the device, or for the partner of the
     * match to confirm, choose or reset.
     */
    private void waitFor(String passDevice, Shake me) throws InterruptedException {
        long end = System.currentTimeMillis() + mWindowMillis;
        for (long left = mWindowMillis; left > 0; left = end - System.currentTimeMillis()) {
            if (passDevice != null ? mPasses.containsKey(passDevice)
                    : me.partner.reset || (me.choice == null ? me.partner.confirmed : me.partner.choice != null)) {
                return;
            }
            wait(left);
        }
    }

    /**
     * Ends the device's shake that waits or its current match.
     */
    private void reset(String device) {
        Shake current = mCurrent.remove(device);
        if (current != null) {
            current.reset = true;
        }
        for (Shake waiting : mWaiting) {
            if (waiting.get("device").equals(device)) {
                waiting.reset = true;
            }
        }
        notifyAll();
    }

    private JSONObject sharePost(Map<String, String> p) throws JSONException {
        Account account = null;
        for (Account each : mAccounts.values()) {
            if (each.uid.equals(p.get("userid"))) {
                account = each;
            }
        }
        if (account == null) {
            return error("Q00101", "unknown account");
        }
        JSONObject posted = new JSONObject();
        for (int type = 0; type < NETWORKS.length; type++) {
            String[] bind = account.binds.get(String.valueOf(type));
            String token = p.get(NETWORKS[type] + "_token");
            posted.put(NETWORKS[type], bind != null && bind[0].equals(token) ? 0 : 1);
        }
        return ok(posted);
    }

    private JSONObject vipSave(Account account) throws JSONException {
        if (account == null || !account.vipGranted) {
            return error("Q00300", "The free VIP offer is closed to this account");
        }
        if (account.vipJoined) {
            return error("Q00311", "Joined before");
        }
        account.vipJoined = true;
        return new JSONObject().put("code", CODE_OK);
    }

    /**
     * The network's sign-in gives the account a new token for it.
     */
    private void bind(Account account, String type) {
        account.binds.put(type, new String[] {UUID.randomUUID().toString(), "ouid" + account.uid + "-" + type});
    }

    private JSONObject accountJson(Account account) throws JSONException {
        JSONObject binds = new JSONObject();
        for (Map.Entry<String, String[]> bind : account.binds.entrySet()) {
            binds.put(bind.getKey(), new JSONObject().put("token", bind.getValue()[0]).put("ouid", bind.getValue()[1]));
        }
        return new JSONObject().put("uid", account.uid).put("cookie", account.cookie).put("name", account.name)
                .put("binds", binds);
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", CODE_OK).put("data", data);
    }

    private static JSONObject error(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
