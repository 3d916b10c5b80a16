/*
 * Base receiver whose onReceive forwards every broadcast unchanged to the subclass's onProcess.
 */
package net.quaritor.mobicontrol.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that hands each broadcast to {@link #onProcess}.
 */
public abstract class BroadcastReceiverWrapper extends BroadcastReceiver {
    /**
     * Because onReceive is final, subclasses cannot bypass onProcess by overriding it.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        onProcess(context, intent);
    }

    public abstract void onProcess(Context context, Intent intent);
}
