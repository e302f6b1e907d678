/*
 * Drives a QishengController against the server from ServerTestCase and checks the result codes
 * its callback reports. Each test starts with a freshly opened controller whose callback appends
 * "code|ret2" to results, and next() blocks until one more entry appears. The tests cover the
 * authorization answers, failures by kind (no answer, server down, no network), dropping answers
 * that arrive after a cancelled match or after close, and which of two pass waits receives an
 * account handed over by a matched partner.
 */
package org.velreren.android.qisheng.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.velreren.android.ServerTestCase;
import org.velreren.android.corejar.thread.IDataTask;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class QishengControllerTest extends ServerTestCase {
    private final List<String> results = new ArrayList<String>();
    private QishengController controller;

    @Before
    public void openController() {
        controller = new QishengController(RuntimeEnvironment.getApplication());
        // ret1 is left out here, and tests that need it register their own callbacks.
        controller.registCB((code, ret1, ret2) -> results.add(code + "|" + ret2));
        controller.open();
    }

    /**
     * Waits for the next result and returns it.
     */
    private String next() throws InterruptedException {
        // The size is taken before waiting, so the entry returned is the first one added after
        // this call, and any that came in earlier are skipped.
        int count = results.size();
        waitUntil(() -> results.size() > count);
        return results.get(count);
    }

    @Test
    public void authorizationAnswersBecomeTheScreensCodes() throws InterruptedException {
        // With nothing authorized, the check returns false and reports 20, and the code request
        // and the bingo request then report 22 and 27.
        assertFalse(controller.isAuthorizedRequest("a"));
        assertEquals("20|null", next());
        controller.authorizeRequest("a", "CODE");
        assertEquals("22|null", next());
        controller.bingoRequest("a", true);
        assertEquals("27|null", next());

        server.authorize("a");
        // Right after the server authorizes the cookie, this call still returns false while its
        // reported code is 21. The next call returns true without waiting, so the returned value
        // comes from state that the earlier result set.
        assertFalse(controller.isAuthorizedRequest("a"));
        assertEquals("21|null", next());
        assertTrue(controller.isAuthorizedRequest("a"));

        controller.clearAuthRequest("a");
        assertEquals("20|null", next());
        // Once cleared, both the reported code and the returned value go back to unauthorized.
        assertFalse(controller.isAuthorizedRequest("a"));
        assertEquals("20|null", next());
    }

    @Test
    public void failedRequestsAnswerByKind() throws Exception {
        // Backlog 1 and no accept: the connection is queued but never read or answered, so the
        // request can only end by timing out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Requests go to the address in this system property, and it is pointed back at the
            // server further down.
            System.setProperty(IDataTask.SERVER_ADDRESS_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            controller.isAuthorizedRequest("a");
            waitUntil(() -> results.size() == 1);
        }
        // A timeout is reported under the request's own code 20, with NETWORK_TIMEOUT as ret2.
        assertEquals("20|" + QishengController.NETWORK_TIMEOUT, results.get(0));

        // With the server stopped, connections are refused, and the test expects code 0 for the
        // check and 19 for the pass request.
        server.stop();
        System.setProperty(IDataTask.SERVER_ADDRESS_PROPERTY, server.getAddress());
        controller.isAuthorizedRequest("a");
        assertEquals("0|null", next());
        controller.passRequest("1", "c");
        assertEquals("19|null", next());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same check reports 1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.isAuthorizedRequest("a");
        assertEquals("1|null", next());
    }

    @Test
    public void lateAnswerToACancelledVideoMatchIsDropped() throws InterruptedException {
        server.authorize("a");
        controller.isAuthorizedRequest("a");
        next();
        // The 200 ms sleep puts the match request in flight before the break flag and the state
        // reset cancel it.
        controller.matchRequestTemp(2, 0, 0, 0, "");
        Thread.sleep(200);
        controller.setMatchRequestTempBreakFlag(true);
        controller.resetMatchState();
        // After a further 500 ms and an idle looper, only the authorization result is in the list,
        // so the match's late answer was not delivered.
        Thread.sleep(500);
        idleFor(0);
        assertEquals(1, results.size());

        // A new match after the reset still reports its result, here 6, even though the break flag
        // was left set.
        controller.matchRequestTemp(2, 0, 0, 0, "");
        assertEquals("6|null", next());
    }

    @Test
    public void resultsOfRequestsSentBeforeCloseAreDropped() throws InterruptedException {
        // The answer for "a" is dropped because close comes before it arrives. "b" is sent after
        // close without a new open and still reports, so exactly one result is expected.
        controller.isAuthorizedRequest("a");
        controller.close();
        controller.isAuthorizedRequest("b");
        assertEquals("20|null", next());
        // The extra 300 ms and the idle give a dropped answer time to show up if it were passed
        // on.
        Thread.sleep(300);
        idleFor(0);
        assertEquals(1, results.size());
    }

    @Test
    public void accountHandedOverGoesToTheWaitThatRuns() throws InterruptedException {
        server.authorize("a");
        controller.isAuthorizedRequest("a");
        next();
        // A second controller on the same application acts as the matched partner and has no
        // callback of its own.
        QishengController partner = new QishengController(RuntimeEnvironment.getApplication());
        partner.open();
        partner.matchRequest("c");
        controller.matchRequest("c");
        // Only the first controller's results are recorded, and code 7 is expected once both have
        // matched with "c".
        assertEquals("7|null", next());

        List<String> stopped = new ArrayList<String>();
        List<String> running = new ArrayList<String>();
        // These callbacks keep ret1 as well, since it carries the handed-over uid.
        controller.startGetPassRequest((code, ret1, ret2) -> stopped.add(code + "|" + ret1 + "|" + ret2));
        // The stopped wait must never receive the account; only the wait started after it does.
        controller.stopGetPassRequest();
        controller.startGetPassRequest((code, ret1, ret2) -> running.add(code + "|" + ret1 + "|" + ret2));
        // Gives the second wait time to reach the server before the partner hands the account
        // over.
        Thread.sleep(500);
        partner.passRequest("4242", "cookie-4242");
        waitUntil(() -> running.size() == 1);
        // Code 12 carries the uid in ret1 and the cookie in ret2.
        assertEquals("12|4242|cookie-4242", running.get(0));
        assertTrue(stopped.isEmpty());
    }
}
