/*
 * Macro named kioskdata that returns the kiosk data from agent settings on each request, with no
 * caching.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.environment.AgentSettings;

class KioskDataMacro extends Macro {
    private final AgentSettings kioskSettings;

    @Inject
    KioskDataMacro(final AgentSettings kioskSettings) {
        super("kioskdata");
        this.kioskSettings = kioskSettings;
    }

    @Override
    public String getValue() {
        return kioskSettings.getKioskData();
    }
}
