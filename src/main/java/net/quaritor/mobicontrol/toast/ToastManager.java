/*
 * Shows a short toast through the injected context, from a string resource id or from ready text;
 * Toast has to be called on a thread with a Looper, normally the main thread.
 */
package net.quaritor.mobicontrol.toast;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;

/**
 * Shows short messages to the device user.
 */
public class ToastManager {
    private final Context context;

    @Inject
    public ToastManager(final Context context) {
        this.context = context;
    }

    public void show(final int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
