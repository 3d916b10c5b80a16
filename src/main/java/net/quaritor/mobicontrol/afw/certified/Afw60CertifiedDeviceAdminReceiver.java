package net.quaritor.mobicontrol.afw.certified;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator on certified Android for Work devices (API 23 and later).
 */
public class Afw60CertifiedDeviceAdminReceiver extends DeviceAdminReceiver {
}
