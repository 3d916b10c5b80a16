/*
 * Gives the IMEI and IMSI as strings that are never null.
 */
package net.quaritor.mobicontrol.hardware;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;
import com.google.inject.Inject;

/**
 * The device's telephony identifiers, read from the TelephonyManager on each call; empty when the
 * device has none (no modem, no SIM).
 */
public class HardwareInfo {
    private final TelephonyManager telephonyManager;

    @Inject
    public HardwareInfo(final Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public String getImei() {
        // From Android O the IMEI comes from getImei; earlier releases use the deprecated
        // getDeviceId, hence the suppressed warning. A null from either call becomes "".
        return Strings.nullToEmpty(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? telephonyManager.getImei() : telephonyManager.getDeviceId());
    }

    public String getImsi() {
        return Strings.nullToEmpty(telephonyManager.getSubscriberId());
    }
}
