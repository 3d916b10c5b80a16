/*
 * Tests macro expansion in MacroAndroidEnvironment, taken from the application's injector. It
 * checks path expansion and the set of variables, then shows that the ip and mac macros stay unset
 * until a NETWORK_CHANGED message reaches the bus.
 */
package net.quaritor.mobicontrol.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.Map;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.environment.AgentSettings;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacroAndroidEnvironmentTest {
    private MacroAndroidEnvironment environment;

    @Before
    public void setUp() {
        environment = BaseApplication.getInjector().getInstance(MacroAndroidEnvironment.class);
    }

    @Test
    public void expandsMacrosInPathAndEnvironment() {
        final String logPath = BaseApplication.getInjector().getInstance(AgentSettings.class).getLogPath();

        // Traced: %SDCARD% becomes the external storage path, the backslash and the double slash
        // each collapse to one slash, %mc% becomes "Device Agent", and %logpath% is appended as
        // the agent's log path without an extra separator.
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/backup/Device Agent" + logPath,
                environment.getRealPath("%SDCARD%\\backup//%mc%%logpath%"));
        final Map<String, String> variables = environment.getEnvironment();
        for (final String name : new String[]{"mc", "imei", "imsi", "internalsdcard", "ip", "mac", "kioskdata", "logpath", "sdcard"}) {
            assertTrue(name, variables.containsKey(name));
        }
    }

    @Test
    public void networkMacrosAreUnavailableUntilTheNetworkChanges() {
        // Macros with no value are left in the path verbatim.
        assertEquals("%ip%/%mac%", environment.getRealPath("%ip%/%mac%"));
        assertFalse(environment.buildEnvironment(true).containsKey("ip"));

        // Once this message is handled, the environment holds ip and mac, equal to DeviceInfo's
        // first IP address and its MAC address.
        BaseApplication.getInjector().getInstance(MessageBus.class).sendMessage(Message2.create(ReceiverMacro.NETWORK_CHANGED));

        final DeviceInfo device = BaseApplication.getInjector().getInstance(DeviceInfo.class);
        assertEquals(device.getIpAddress(0), environment.getEnvironment().get("ip"));
        assertEquals(device.getMacAddress(), environment.getEnvironment().get("mac"));
    }
}
