/*
 * Drives the shake screen end to end against the replacement server, with a second
 * QishengController in the same process playing the other device. Each test adds the accelerometer
 * unless it checks closing without one, starts the screen through one of its static starters, and
 * builds it from the host's queued intent. The partner's results come back as code|ret1|ret2
 * strings in partnerResults, and tests wait on the size of that list to order their steps. Dialog
 * messages, toasts, the screen's result and its started intents are what the tests assert.
 */
package org.velreren.android.qisheng.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiyi.video.intelpad.R;

import org.iqiyi.video.activity.PlayerActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.velreren.android.ServerTestCase;
import org.velreren.android.corejar.QYVedioLib;
import org.velreren.android.corejar.model.UserInfo;
import org.velreren.android.qisheng.service.QishengController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QishengMainActivityTest extends ServerTestCase {
    /**
     * The results the second device's controller got, as "code|ret1|ret2".
     */
    private final List<String> partnerResults = new ArrayList<String>();

    /**
     * A second device whose account is authorized behind the check.
     */
    private QishengController partner(String cookie) throws InterruptedException {
        // The cookie is authorized before the partner opens, so the partner's account passes the
        // server's check.
        server.authorize(cookie);
        QishengController partner = new QishengController(RuntimeEnvironment.getApplication());
        partner.registCB((code, ret1, ret2) -> partnerResults.add(code + "|" + ret1 + "|" + ret2));
        partner.open();
        assertFalse(partner.isAuthorizedRequest(cookie));
        // Waiting for the first result here means tests count later partner results from one: the
        // match reply arrives second, and the account exchange arrives third and fourth.
        waitUntil(() -> partnerResults.size() == 1);
        return partner;
    }

    private QishengMainActivity openScreen() throws InterruptedException {
        QishengMainActivity screen = open(host, QishengMainActivity.class);
        // The screen first shows a checking dialog. Waiting until no dialog shows means the check
        // is over before a test reads the screen or shakes it, and 600 ms more of simulated time
        // runs what the screen posted meanwhile.
        waitUntil(() -> dialogMessage() == null);
        idleFor(600);
        return screen;
    }

    private static void clickDialogButton(int which) {
        // which is one of DialogInterface's BUTTON_ constants and acts on the alert dialog
        // recorded last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    /**
     * Each starter picks a layout and a title: the login start has no main_layout, an empty video
     * start shows the centre background, and a start with a video shows main_layout.
     */
    @Test
    public void opensWithTheLayoutAndTitleOfItsMatchType() throws InterruptedException {
        addAccelerometer();
        QishengMainActivity.startForLoginEx(host);
        QishengMainActivity screen = openScreen();
        assertEquals("Shake to pass an account", ((TextView) screen.findViewById(R.id.title_msg)).getText().toString());
        assertNull(screen.findViewById(R.id.main_layout));

        QishengMainActivity.startForRec(host, "");
        screen = openScreen();
        assertEquals("Shake to get a video", ((TextView) screen.findViewById(R.id.title_msg)).getText().toString());
        assertEquals(R.drawable.qisheng_main_bg_center_view,
                shadowOf(((ImageView) screen.findViewById(R.id.main_layout_bg)).getDrawable()).getCreatedFromResId());

        // Without the orientation flag the screen opens in landscape.
        QishengMainActivity.startForRec(host, true, 1, 2, 3, "a film", "");
        screen = openScreen();
        assertEquals("Shake to share this video", ((TextView) screen.findViewById(R.id.title_msg)).getText().toString());
        assertNotNull(screen.findViewById(R.id.main_layout));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
    }

    @Test
    public void backImageAndBackKeyClose() throws InterruptedException {
        addAccelerometer();
        QishengMainActivity.startForLoginEx(host);
        QishengMainActivity screen = openScreen();
        // The title image finishes the screen just as Back does.
        screen.findViewById(R.id.title_qiyi_image).performClick();
        assertTrue(screen.isFinishing());

        QishengMainActivity.startForLoginEx(host);
        screen = openScreen();
        // A return of true means the screen handled Back itself.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deviceWithoutAccelerometerCloses() {
        // No accelerometer is added, so the screen finishes during setup and no waiting is needed.
        QishengMainActivity.startForLoginEx(host);
        assertTrue(open(host, QishengMainActivity.class).isFinishing());
    }

    @Test
    public void unauthorizedAccountGetsTheAuthDialogThatRefusesCodes() throws InterruptedException {
        // No account is authorized here, so the check ends on the authorization dialog with its
        // invite-code entry.
        addAccelerometer();
        QishengMainActivity.startForLoginEx(host);
        openScreen();
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(auth.isShowing());
        // Confirming with an empty field only toasts, and the dialog stays open.
        auth.findViewById(R.id.code_input_confirm).performClick();
        assertEquals("Enter an invite code.", ShadowToast.getTextOfLatestToast());
        assertTrue(auth.isShowing());

        ((EditText) auth.findViewById(R.id.code_input_edit)).setText("ABC123");
        // A code the server does not accept comes back as an alert over the dialog; the alert's
        // positive button closes only that alert.
        auth.findViewById(R.id.code_input_confirm).performClick();
        waitUntil(() -> "The invite code is not valid.".equals(dialogMessage()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleFor(600);

        // method3 asks for authorization on request, and the server reports that it has not begun
        // for this account.
        auth.findViewById(R.id.method3).performClick();
        waitUntil(() -> "Authorization on request has not begun.".equals(dialogMessage()));
    }

    @Test
    public void gpsPromptTurnedOffStaysOff() throws InterruptedException {
        addAccelerometer();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        // With GPS off, the screen prompts before the authorization check.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        QishengMainActivity.startForLoginEx(host);
        open(host, QishengMainActivity.class);
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        idleFor(100);
        assertEquals("Turn on GPS to match with devices nearby", shadowOf(gps).getTitle().toString());
        ((CheckBox) gps.findViewById(R.id.checkbox_open_gps)).setChecked(true);
        // With the box ticked, the negative button stores the choice, so the next open skips the
        // prompt.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> !gps.isShowing());

        QishengMainActivity.startForLoginEx(host);
        open(host, QishengMainActivity.class);
        // The authorization check comes at once, without the GPS prompt.
        assertEquals("Checking the authorization…",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void accountMatchLogsInAsThePartner() throws InterruptedException {
        addAccelerometer();
        // createAccount makes this server's first account, which has uid 1000 and name user1000,
        // as the later asserts show.
        String partnerCookie = server.createAccount();
        QishengController partner = partner(partnerCookie);
        QishengMainActivity.startForLoginEx(host);
        QishengMainActivity screen = openScreen();

        // The partner's match request goes in before the host shakes; a shake with no other
        // request fails, as loneShakeShowsTheMatchError shows.
        partner.matchRequest(partnerCookie);
        shake();
        waitUntil(() -> "Matched with robolectric".equals(dialogMessage()) && partnerResults.size() == 2);
        // Both devices run under Robolectric, so each one sees the other named robolectric.
        assertEquals("7|robolectric|null", partnerResults.get(1));
        // Both sides must confirm: the partner does so here, and the host does so with the dialog
        // button below.
        partner.matchOKRequest("1");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Log in as user1000?".equals(dialogMessage()));
        assertEquals("9||/", partnerResults.get(2));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(screen::isFinishing);

        // The result carries the partner's cookie, uid and name, so the caller can log in as that
        // account.
        assertEquals(QishengMainActivity.RETURN_CODE_LOGIN, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(partnerCookie, result.getStringExtra(QishengMainActivity.BUNDLE_KEY_RETURN_COOKIE));
        assertEquals("1000", result.getStringExtra(QishengMainActivity.BUNDLE_KEY_RETURN_UID));
        assertEquals("user1000", result.getStringExtra(QishengMainActivity.BUNDLE_KEY_RETURN_NAME));
    }

    /**
     * Shakes the screen with the partner and confirms on both sides.
     */
    private void matchAccounts(QishengController partner, String partnerCookie) throws InterruptedException {
        // The cookie sent here is the account that the host is offered; an empty one makes the
        // partner count as logged out, as in devicesWithoutAccountsGetANewOneHandedOver.
        partner.matchRequest(partnerCookie);
        shake();
        waitUntil(() -> partnerResults.size() == 2 && "Matched with robolectric".equals(dialogMessage()));
        partner.matchOKRequest("1");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The third partner result arrives once the host confirms, which ends the match step.
        waitUntil(() -> partnerResults.size() == 3);
    }

    @Test
    public void bothDevicesChooseThePartnersAccount() throws InterruptedException {
        addAccelerometer();
        String partnerCookie = server.createAccount();
        QishengController partner = partner(partnerCookie);
        // The host is logged in with a second account, uid 1001, so both devices hold accounts and
        // the screen offers a choice.
        UserInfo.LoginResponse login = new UserInfo.LoginResponse();
        login.cookie_qencry = server.createAccount();
        login.uid = "1001";
        QYVedioLib.getUserInfo().setLoginResponse(login);
        QYVedioLib.getUserInfo().setUserStatus(UserInfo.USER_STATUS.LOGIN);
        QishengMainActivity.startForLoginEx(host);
        QishengMainActivity screen = openScreen();

        matchAccounts(partner, partnerCookie);
        // The choice dialog is built after the match, so the test waits until its second account
        // button exists.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.account2_button) != null);
        // account2_button carries the partner's account, user1000.
        assertEquals("user1000", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.account2_button)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.account2_button).performClick();
        // The partner makes the same choice through loginSyncRequest, which yields its fourth
        // result with the cookie and the name.
        partner.loginSyncRequest(partnerCookie);
        waitUntil(() -> "Log in as user1000?".equals(dialogMessage()) && partnerResults.size() == 4);
        assertEquals("15|" + partnerCookie + "|user1000", partnerResults.get(3));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(screen::isFinishing);
        assertEquals(QishengMainActivity.RETURN_CODE_LOGIN, shadowOf(screen).getResultCode());
        assertEquals(partnerCookie, shadowOf(screen).getResultIntent()
                .getStringExtra(QishengMainActivity.BUNDLE_KEY_RETURN_COOKIE));
    }

    @Test
    public void devicesWithoutAccountsGetANewOneHandedOver() throws InterruptedException {
        addAccelerometer();
        // The partner opens with an account cookie but matches with an empty one, so both devices
        // count as logged out.
        QishengController partner = partner(server.createAccount());
        QishengMainActivity.startForLoginEx(host);
        QishengMainActivity screen = openScreen();

        matchAccounts(partner, "");
        waitUntil(() -> "Neither device is logged in. Log in with a new account?".equals(dialogMessage()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(screen::isFinishing);
        // RETURN_CODE_AUTO_LOGIN carries no account; the new account comes from
        // autoRegisterRequest below.
        assertEquals(QishengMainActivity.RETURN_CODE_AUTO_LOGIN, shadowOf(screen).getResultCode());

        List<String> registered = new ArrayList<String>();
        QishengMainActivity.autoRegisterRequest((code, ret1, ret2) -> registered.add(code + "|" + ret1 + "|" + ret2));
        waitUntil(() -> registered.size() == 1);
        // The first 17 characters hold code 10 and the new account's name and uid, user1001 and
        // 1001, since the partner's createAccount took 1000; the rest is checked through the round
        // trip below.
        assertEquals("10|user1001|1001/", registered.get(0).substring(0, 17));
        // Splitting the third field "1001/…" on the slash gives the uid and the part after it.
        String[] account = registered.get(0).split("\\|")[2].split("/");
        List<String> got = new ArrayList<String>();
        partner.startGetPassRequest((code, ret1, ret2) -> got.add(code + "|" + ret1 + "|" + ret2));
        // The partner waits from startGetPassRequest until passRequest delivers, and then stops
        // waiting.
        assertTrue(partner.isWaitingGetPassword());
        // passRequest sends the uid and the second part to the waiting partner, which reports them
        // as code 12.
        QishengMainActivity.passRequest(account[0], account[1]);
        waitUntil(() -> got.size() == 1);
        assertEquals("12|1001|" + account[1], got.get(0));
        assertFalse(partner.isWaitingGetPassword());
    }

    @Test
    public void receiverPlaysTheVideoTheSenderSent() throws InterruptedException {
        addAccelerometer();
        QishengController partner = partner(server.createAccount());
        // Started for receiving with no video, so the host's match reply carries 0/0/0 and an
        // empty name.
        QishengMainActivity.startForRec(host, "");
        QishengMainActivity screen = openScreen();

        // The partner sends tv 11, position 2222, album 33 and the name Film, in that order, as
        // assertPlays below confirms.
        partner.matchRequestTemp(1, 11, 2222, 33, "Film");
        shake();
        waitUntil(() -> "Matched with robolectric".equals(dialogMessage()) && partnerResults.size() == 2);
        assertEquals("5|robolectric|0/0/0//mobile", partnerResults.get(1));
        // The receiver plays without any button press; 3000 ms of simulated time lets it get that
        // far.
        idleFor(3000);
        assertEquals("Playing Film", ShadowToast.getTextOfLatestToast());
        assertPlays(screen, 33, 11, 2222);
        // The receiver finishes once the player has been started.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void senderPassesItsVideoAndResumesIt() throws InterruptedException {
        addAccelerometer();
        QishengController partner = partner(server.createAccount());
        // The sender holds tv 11, position 2222 and album 33, and passes them joined with slashes
        // as 11/2222/33/Film/mobile.
        QishengMainActivity.startForRec(host, true, 11, 2222, 33, "Film", "");
        QishengMainActivity screen = openScreen();

        partner.matchRequestTemp(2, 0, 0, 0, "");
        shake();
        waitUntil(() -> "Matched with robolectric".equals(dialogMessage()) && partnerResults.size() == 2);
        assertEquals("5|robolectric|11/2222/33/Film/mobile", partnerResults.get(1));
        // Only the sender confirms here, and the toast reports the hand-over.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleFor(100);
        assertEquals("The video was passed on.", ShadowToast.getTextOfLatestToast());
        // The sender then starts the same video itself, at the same position.
        assertPlays(screen, 33, 11, 2222);
    }

    private static void assertPlays(QishengMainActivity screen, int album, int tv, long position) {
        // getNextStartedActivity reads the screen's next start that has not yet been read.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the check rather than match zero.
        assertEquals(album, play.getIntExtra("album_id", -1));
        assertEquals(tv, play.getIntExtra("tv_id", -1));
        assertEquals(position, play.getLongExtra("play_time", -1));
    }

    @Test
    public void loneShakeShowsTheMatchError() throws InterruptedException {
        addAccelerometer();
        // An empty cookie is authorized so that the logged-out host passes the check.
        server.authorize("");
        QishengMainActivity.startForLoginEx(host);
        openScreen();
        shake();
        // "Matching…" shows straight after the shake, before any server answer arrives.
        assertEquals("Matching…", dialogMessage());
        // Either error text is accepted, since both mean that the lone shake found no partner.
        waitUntil(() -> Arrays.asList("No device was shaken with this one. Shake again.",
                "No match. Shake both devices together again.").contains(dialogMessage()));
    }
}
