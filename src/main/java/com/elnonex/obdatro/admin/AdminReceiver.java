/*
 * Receives device administration events for the app. When toast messages are enabled in the log
 * mask, it shows a short toast for each one: enabled, disabled, and password changed, failed or
 * succeeded.
 */
package com.elnonex.obdatro.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elnonex.commonlib.utils.LogMsg;

public class AdminReceiver extends DeviceAdminReceiver {

    /**
     * Toasts depend on the log mask flag, so with it off these callbacks have no visible effect.
     */
    void showToast(Context context, CharSequence msg) {
        if (LogMsg.Mask.ToastMsgs.log)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "Sample Device Admin: enabled");
    }

    /**
     * The returned text is shown to the user as a warning before admin rights are removed.
     */
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "This is an optional message to warn the user about disabling.";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {

        showToast(context, "Sample Device Admin: disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        showToast(context, "Sample Device Admin: pw changed");
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        showToast(context, "Sample Device Admin: pw failed");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        showToast(context, "Sample Device Admin: pw succeeded");
    }
}
