/*
 * Callback that QishengDialog calls with itself on each show and dismiss.
 */
package org.velreren.android.qisheng.customdialog;

import android.app.AlertDialog;

public interface IQishengDialogDismissAndShowListener {
    void onDismiss(AlertDialog d);

    void onShow(AlertDialog d);
}
