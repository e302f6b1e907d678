package org.velreren.android.corejar.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.android.corejar.debug.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request to the server. todo sends it off the main thread and calls back on the main thread
 * with the answer text; paras turns that text into the task's model.
 */
public abstract class IDataTask {
    /**
     * The system property that holds the server's address, such as "http://127.0.0.1:8765".
     */
    public static final String SERVER_ADDRESS_PROPERTY = "server.address";
    public static final String DEFAULT_SERVER_ADDRESS = "http://127.0.0.1:8765";
    /**
     * The code of a successful answer.
     */
    public static final String CODE_OK = "A00000";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public abstract static class AbsOnAnyTimeCallBack {
        /**
         * result[0] is the answer text.
         */
        public abstract void onPostExecuteCallBack(Object... result);

        /**
         * result[0] is the exception that ended the request.
         */
        public void onNetWorkException(Object... result) {
            DebugLog.log("IDataTask", "network exception " + result[0]);
        }
    }

    /**
     * The path of the request on the server.
     */
    protected abstract String getPath();

    /**
     * The name of each value that getParamValues gives, in the same order.
     */
    protected abstract String[] getParamNames();

    /**
     * The values sent for the params given to todo; null values are left out.
     */
    protected Object[] getParamValues(Object... params) {
        return params;
    }

    public abstract Object paras(Context context, Object result);

    public void todo(Context context, final String tag, final AbsOnAnyTimeCallBack callBack,
            Object... params) {
        final Object[] values = getParamValues(params);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String answer = post(getPath(), getParamNames(), values, 10000);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onPostExecuteCallBack(answer);
                        }
                    });
                } catch (final IOException e) {
                    DebugLog.log(tag, getPath() + " failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onNetWorkException(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the named values as a form to the server and returns the answer text.
     */
    public static String post(String path, String[] names, Object[] values, int readTimeoutMillis)
            throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < names.length && i < values.length; i++) {
            if (values[i] != null) {
                body.append(body.length() > 0 ? "&" : "").append(names[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
            }
        }
        String server = System.getProperty(SERVER_ADDRESS_PROPERTY, DEFAULT_SERVER_ADDRESS);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The "data" object of an answer whose code is CODE_OK, or null for any other answer.
     */
    protected static JSONObject okData(Object answer) {
        try {
            JSONObject json = new JSONObject(String.valueOf(answer));
            return CODE_OK.equals(json.optString("code")) ? json.optJSONObject("data") : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
