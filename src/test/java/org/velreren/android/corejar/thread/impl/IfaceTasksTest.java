/*
 * Checks the answer parsers of three tasks directly on fixed text. Then checks that the login and
 * save requests reach the right callback, both when the server refuses them and when the server is
 * gone.
 */
package org.velreren.android.corejar.thread.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.velreren.android.ServerTestCase;
import org.velreren.android.corejar.model.ShareConfig;
import org.velreren.android.corejar.model.ShareMessage;
import org.velreren.android.corejar.model.VipFreeData;
import org.velreren.android.corejar.thread.IDataTask;
import org.velreren.android.video.controllerlayer.ControllerManager;
import org.velreren.android.video.controllerlayer.UserInfoController;

import java.util.ArrayList;
import java.util.List;

public class IfaceTasksTest extends ServerTestCase {
    @Test
    public void answersBecomeModelsOrNull() {
        // Code A00000 with a data object yields the model filled from data.
        ShareConfig config = (ShareConfig) new IfaceShareConfigTask().paras(host,
                "{\"code\":\"A00000\",\"data\":{\"defmsg\":\"hi\",\"uid\":\"7\"}}");
        assertEquals("hi", config.defmsg);
        assertEquals("7", config.uid);
        // Any other code yields null, and so does text that is not JSON.
        assertNull(new IfaceShareConfigTask().paras(host, "{\"code\":\"Q00101\",\"msg\":\"unknown\"}"));
        assertNull(new IfaceShareConfigTask().paras(host, "<html>"));

        ShareMessage message = (ShareMessage) new IfaceShareMsgTask().paras(host,
                "{\"code\":\"A00000\",\"data\":{\"sina\":0,\"qzone\":1}}");
        assertEquals(0, message.sina);
        // qzone is 1 from data, and qweibo and renren, which are absent from data, still come out
        // nonzero.
        assertTrue(message.qzone != 0 && message.qweibo != 0 && message.renren != 0);
        assertNull(new IfaceShareMsgTask().paras(host, ""));

        // Unlike the other parsers, the save task keeps a refusal as a model holding its code and
        // message; only an answer without a code yields null.
        VipFreeData refused = (VipFreeData) new IfaceVipSaveTask().paras(host, "{\"code\":\"Q00300\",\"msg\":\"no\"}");
        assertEquals("Q00300", refused.mCode);
        assertEquals("no", refused.mMsg);
        assertNull(new IfaceVipSaveTask().paras(host, "{\"msg\":\"no\"}"));
    }

    @Test
    public void failedRequestsReachTheirCallbacks() throws InterruptedException {
        List<String> got = new ArrayList<String>();
        UserInfoController.LoginListener listener = new UserInfoController.LoginListener() {
            @Override
            public void onNetworkError() {
                got.add("network");
            }

            @Override
            public void onLoginSuccess() {
                got.add("success");
            }

            @Override
            public void onLoginFail() {
                got.add("fail");
            }
        };
        // The server refuses this auth, so the request completes and paras yields null, which
        // gives onLoginFail.
        ControllerManager.getUserInfoController().loginByAuth("unknown", listener);
        waitUntil(() -> got.size() == 1);

        // With the server gone, both requests fail at network level; they may finish in either
        // order, so the check uses containsAll.
        server.stop();
        ControllerManager.getUserInfoController().loginByAuth("unknown", listener);
        new IfaceVipSaveTask().todo(host, "test", new IDataTask.AbsOnAnyTimeCallBack() {
            @Override
            public void onPostExecuteCallBack(Object... result) {
                got.add("answer");
            }

            @Override
            public void onNetWorkException(Object... result) {
                got.add("exception");
            }
        }, "cookie");
        waitUntil(() -> got.size() == 3);
        // The first entry stays the refusal from before the stop.
        assertEquals("fail", got.get(0));
        assertTrue(got.containsAll(List.of("network", "exception")));
    }
}
