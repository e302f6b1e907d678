package org.velreren.android.qisheng.customdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * An AlertDialog that tells its listener on every show and dismiss, and that can be shown for a
 * limited time.
 */
public class QishengDialog extends AlertDialog {
    public interface onTimerTimeoutListener {
        void process();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public QishengDialog(Context context, final IQishengDialogDismissAndShowListener listener) {
        super(context);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null) {
                    listener.onShow(QishengDialog.this);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss(QishengDialog.this);
                }
            }
        });
    }

    /**
     * Shows the dialog; when the delay runs out while it is still up, dismisses it and calls the
     * listener's process().
     */
    public void show(long delay, final onTimerTimeoutListener listener) {
        show();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                    if (listener != null) {
                        listener.process();
                    }
                }
            }
        }, delay);
    }
}
