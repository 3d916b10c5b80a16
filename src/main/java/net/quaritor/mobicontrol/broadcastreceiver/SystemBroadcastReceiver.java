/*
 * Relays a fixed set of system and Knox broadcasts onto the agent's MessageBus under the agent's
 * own action names, so listeners subscribe to bus messages instead of registering receivers.
 * Actions not in the map are dropped.
 */
package net.quaritor.mobicontrol.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.common.collect.ImmutableMap;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import java.util.Map;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertFailureNotificationListener;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.ExtrasConverter;

/**
 * Turns the system broadcasts the agent's listeners wait for into bus messages, with the
 * broadcast's extras.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {
    /**
     * Maps a broadcast action to its bus message name; ImmutableMap.of rejects duplicate keys when
     * the class loads.
     */
    private static final Map<String, String> TARGETS = ImmutableMap.of(
            Intent.ACTION_BOOT_COMPLETED, "net.quaritor.mobicontrol.BroadcastReceiver.BOOT_COMPLETE",
            Intent.ACTION_USER_PRESENT, "net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT",
            "com.sec.enterprise.intent.action.UPDATE_FOTA_VERSION_RESULT", "net.quaritor.mobicontrol.efota.update.version.result",
            ConnectivityManager.CONNECTIVITY_ACTION, "net.quaritor.mobicontrol.BroadcastReceiver.CONNECTIVITY_CHANGE",
            CertificatePolicy.ACTION_CERTIFICATE_FAILURE, KnoxCertFailureNotificationListener.CERTIFICATE_FAILURE);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // An action outside the map gives null, and the broadcast is ignored.
        final String target = TARGETS.get(intent.getAction());
        if (target != null) {
            // A broadcast without extras still sends a message, with an empty extras container.
            final Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            // The receiver has no injected fields, so the bus is looked up from the application's
            // injector on each broadcast.
            BaseApplication.getInjector().getInstance(MessageBus.class)
                    .sendMessage(new Message2(target, "", ExtrasConverter.fromBundle(extras)));
        }
    }
}
