/*
 * Checks under Robolectric that a QishengDialog shown with a 3000 ms timeout stays open until the
 * main looper's clock reaches that time, then closes itself, and that the listener and the timeout
 * callback run in the order show, timeout, dismiss.
 */
package org.velreren.android.qisheng.customdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QishengDialogTest {
    @Test
    public void timedDialogDismissesItselfAndCallsItsListener() {
        List<String> events = new ArrayList<String>();
        QishengDialog dialog = new QishengDialog(Robolectric.buildActivity(Activity.class).setup().get(),
                new IQishengDialogDismissAndShowListener() {
                    @Override
                    public void onDismiss(AlertDialog d) {
                        events.add("dismiss");
                    }

                    @Override
                    public void onShow(AlertDialog d) {
                        events.add("show");
                    }
                });
        dialog.show(3000, () -> events.add("timeout"));
        // At 2900 of the 3000 ms the dialog must still be up, so a timeout that fires early fails
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(dialog.isShowing());
        // The extra 100 ms puts the clock on exactly 3000 ms, the first moment the dialog is
        // expected to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        // The timeout callback is expected to run before the listener hears of the dismissal.
        assertEquals(List.of("show", "timeout", "dismiss"), events);
    }
}
