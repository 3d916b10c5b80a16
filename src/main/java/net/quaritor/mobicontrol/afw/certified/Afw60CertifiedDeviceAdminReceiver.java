/*
 * Device administrator callbacks turned into bus messages. The system, not the injector, creates
 * this receiver, so each callback fetches the MessageBus from BaseApplication's static injector.
 */
package net.quaritor.mobicontrol.afw.certified;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.ContainerExtras;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * The app's device administrator on certified Android for Work devices (API 23 and later). It tells
 * the agent's listeners when it is enabled and when the device password changes.
 */
public class Afw60CertifiedDeviceAdminReceiver extends DeviceAdminReceiver {
    private static final String ON_ENABLED = "net.quaritor.mobicontrol.admin.onEnabled";

    /**
     * Sends admin.onEnabled, then the post-startup message carrying its key.
     */
    @Override
    public void onEnabled(final Context context, final Intent intent) {
        // Listeners of POST_STARTUP can tell this one from the one sent at application start by
        // the admin.onEnabled flag in its extras.
        final Bundle extras = new Bundle();
        extras.putBoolean(ON_ENABLED, true);
        // admin.onEnabled is sent before the post-startup message, never after.
        getMessageBus().sendMessage(Message2.create(ON_ENABLED));
        getMessageBus().sendMessage(new Message2(BaseApplication.POST_STARTUP, "", new ContainerExtras(extras)));
    }

    @Override
    public void onPasswordChanged(final Context context, final Intent intent) {
        // Only the fact that the password changed is sent; nothing from the intent is passed on.
        getMessageBus().sendMessage(Message2.create("net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET"));
    }

    private static MessageBus getMessageBus() {
        return BaseApplication.getInjector().getInstance(MessageBus.class);
    }
}
