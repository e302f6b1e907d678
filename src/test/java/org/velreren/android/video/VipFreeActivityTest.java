/*
 * Exercises the VipFreeActivity free-VIP share page against the server from ServerTestCase. It
 * covers opening logged out, logging in and binding networks through the pages it starts for
 * results, checking the share form, posting, joining the offer, and failure paths. openPage starts
 * the page the way the app does, runStartedPage plays the login or bind page that the share page
 * launched and feeds its result code back, and share clicks the share button and waits for a given
 * toast. The user info in QYVedioLib is shared state that the tests read and change directly.
 */
package org.velreren.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.qiyi.video.intelpad.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.velreren.android.ServerTestCase;
import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.factory.SharedPreferencesFactory;
import org.velreren.android.corejar.model.SNSType;
import org.velreren.android.corejar.model.UserInfo;

public class VipFreeActivityTest extends ServerTestCase {
    private VipFreeActivity openPage() throws InterruptedException {
        VipFreeActivity.customStartActivity(host);
        VipFreeActivity page = open(host, VipFreeActivity.class);
        idleFor(0);
        return page;
    }

    /**
     * Throws ClassCastException if the id is not a CheckBox.
     */
    private static boolean ticked(Activity page, int id) {
        return ((CheckBox) page.findViewById(id)).isChecked();
    }

    /**
     * Runs the bind or login page that the share page started, hands its result back and waits
     * for the reload.
     */
    private static int runStartedPage(VipFreeActivity page, Class<? extends Activity> type, int requestCode)
            throws InterruptedException {
        // The request codes used here are 300 for the bind page and 400 for the login page.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The started page gets the same intent and runs through setup, and the helper then waits
        // for it to finish on its own.
        Activity sns = Robolectric.buildActivity(type, started.intent).setup().get();
        waitUntil(sns::isFinishing);
        int result = shadowOf(sns).getResultCode();
        // The result goes back with null data, so the page can act only on the result code.
        shadowOf(page).receiveResult(started.intent, result, null);
        // A null dialog counts as done just as a hidden one does, which covers pages that never
        // made one.
        waitUntil(() -> page.mDialog == null || !page.mDialog.isShowing());
        return result;
    }

    /**
     * Logs in through Sina Weibo from the page.
     */
    private VipFreeActivity openPageLoggedIn() throws InterruptedException {
        VipFreeActivity page = openPage();
        // Ticking weibo while logged out starts the login page, which must come back OK.
        page.findViewById(R.id.checkbox_weibo).performClick();
        assertEquals(Activity.RESULT_OK, runStartedPage(page, VipFreeLoginActivity.class, 400));
        return page;
    }

    private static void share(VipFreeActivity page, String expectedToast) throws InterruptedException {
        page.findViewById(R.id.shareText).performClick();
        // Only the latest toast text is checked. If the previous toast had the same text, the wait
        // ends at once, and the expected toast must be the last one shown.
        waitUntil(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void opensLoggedOutAndSkipClosesAndCounts() throws InterruptedException {
        // The stored count of pages shown, 0 if it was never stored, read before this page opens.
        int shown = SharedPreferencesFactory.get(host, "KEY_SHOW_VIP_FREE", 0);
        VipFreeActivity.customStartActivity(host);
        // The page is built from the started intent instead of through the helper, so that the
        // controller can take it through pause, stop and destroy.
        ActivityController<VipFreeActivity> controller = Robolectric
                .buildActivity(VipFreeActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        VipFreeActivity page = controller.get();
        assertFalse(ticked(page, R.id.checkbox_weibo) || ticked(page, R.id.checkbox_qzone)
                || ticked(page, R.id.checkbox_renren));
        assertFalse(page.findViewById(R.id.shareText).isEnabled());
        page.findViewById(R.id.backText).performClick();
        assertTrue(page.isFinishing());
        // The count is compared only after the full teardown, and it must be one more than before.
        controller.pause().stop().destroy();
        assertEquals(shown + 1, SharedPreferencesFactory.get(host, "KEY_SHOW_VIP_FREE", 0));
    }

    @Test
    public void weiboLoginComesBackLoggedInWithTheConfig() throws InterruptedException {
        VipFreeActivity page = openPageLoggedIn();
        // Login leaves the global user logged in, fills the message with the server's default
        // text, and ticks weibo and the qiyi box while leaving qzone off.
        assertEquals(UserInfo.USER_STATUS.LOGIN, QYVedioLib.getUserInfo().getUserStatus());
        assertEquals("I shared this and got VIP for free!", ((EditText) page.findViewById(R.id.share_text)).getText()
                .toString());
        assertTrue(page.findViewById(R.id.share_text).isEnabled());
        assertTrue(ticked(page, R.id.checkbox_weibo) && ticked(page, R.id.checkbox_qiyi));
        assertFalse(ticked(page, R.id.checkbox_qzone));
    }

    @Test
    public void unboundNetworkIsBoundAndTicked() throws InterruptedException {
        VipFreeActivity page = openPageLoggedIn();
        page.findViewById(R.id.checkbox_qzone).performClick();
        // An unbound network opens the bind page with request code 300. After an OK the box is
        // ticked and the user's bind map gains QZONE's ordinal, as a string, as a key.
        assertEquals(Activity.RESULT_OK, runStartedPage(page, VipFreeBindActivity.class, 300));
        assertTrue(ticked(page, R.id.checkbox_qzone));
        assertTrue(QYVedioLib.getUserInfo().mBindMap.containsKey(SNSType.SNSBIND_TYPE.QZONE.ordinal() + ""));

        page.findViewById(R.id.checkbox_qweibo).performClick();
        // Here the bind page is not run: a cancelled result is fed back directly, and the box must
        // stay unticked.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> page.mDialog == null || !page.mDialog.isShowing());
        assertFalse(ticked(page, R.id.checkbox_qweibo));
        // Sharing still fails because the offer was not opened for this account.
        share(page, "The free VIP offer is closed to this account");
    }

    @Test
    public void shareNeedsANetworkAndTextForQzone() throws InterruptedException {
        VipFreeActivity page = openPageLoggedIn();
        ((CheckBox) page.findViewById(R.id.checkbox_weibo)).setChecked(false);
        // With no network ticked, this toast comes before the text is checked.
        share(page, "Choose where to share.");
        ((EditText) page.findViewById(R.id.share_text)).setText(" ");
        ((CheckBox) page.findViewById(R.id.checkbox_qzone)).setChecked(true);
        // A message of a single space is rejected as empty once a network is ticked.
        share(page, "Enter a message to share.");
    }

    @Test
    public void shareThatPostsNowhereShowsTheError() throws InterruptedException {
        VipFreeActivity page = openPageLoggedIn();
        // Entry 0 of the bind map gets a token the server never issued, so the post should reach
        // no network.
        QYVedioLib.getUserInfo().mBindMap.put("0", new UserInfo.BindEntry("not-issued", ""));
        share(page, "The message was posted nowhere.");
        assertFalse(page.isFinishing());
    }

    @Test
    public void sharedMessageJoinsTheOfferOnlyWhereGranted() throws InterruptedException {
        VipFreeActivity page = openPageLoggedIn();
        // The first share is cancelled through its dialog. A second share must show the dialog
        // again, still end on the closed-offer toast, and leave the page open.
        page.findViewById(R.id.shareText).performClick();
        page.mDialog.cancel();
        idleFor(0);
        page.findViewById(R.id.shareText).performClick();
        assertTrue(page.mDialog.isShowing());
        waitUntil(() -> "The free VIP offer is closed to this account".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());

        // Granting the offer to the logged-in cookie lets the next share finish the page with
        // START_VIP_FREE_ACTIVITY_RETURN_OK.
        server.grantVip(QYVedioLib.getUserInfo().getAuth());
        page.findViewById(R.id.shareText).performClick();
        waitUntil(page::isFinishing);
        assertEquals(VipFreeActivity.START_VIP_FREE_ACTIVITY_RETURN_OK, shadowOf(page).getResultCode());

        // A new page for the same account then meets the joined-before answer.
        share(openPage(), "You joined the free VIP offer before.");
    }

    @Test
    public void failuresToastAndCancel() throws InterruptedException {
        // A logged-in user whose cookie the server does not know, so loading the share config
        // fails with a toast.
        UserInfo.LoginResponse unknown = new UserInfo.LoginResponse();
        unknown.cookie_qencry = "unknown";
        QYVedioLib.getUserInfo().setLoginResponse(unknown);
        QYVedioLib.getUserInfo().setUserStatus(UserInfo.USER_STATUS.LOGIN);
        VipFreeActivity page = openPage();
        waitUntil(() -> "Could not load the share settings.".equals(ShadowToast.getTextOfLatestToast()));

        page.findViewById(R.id.checkbox_renren).performClick();
        // The bind page started for renren comes back cancelled. showedToast checks every toast
        // shown so far, not only the latest.
        assertEquals(Activity.RESULT_CANCELED, runStartedPage(page, VipFreeBindActivity.class, 300));
        assertTrue(ShadowToast.showedToast("Login failed."));

        // The login page is only created, not started, and cancelling its dialog must finish it
        // with RESULT_CANCELED.
        VipFreeLoginActivity.customStartActivity(host, new SNSType());
        Activity login = Robolectric.buildActivity(VipFreeLoginActivity.class,
                shadowOf(host).getNextStartedActivity()).create().get();
        ShadowDialog.getLatestDialog().cancel();
        idleFor(0);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }
}
