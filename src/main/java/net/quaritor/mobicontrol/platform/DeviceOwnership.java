/*
 * Values collected in DeviceInfoProvider's EnumSet; the Knox, Samsung MDM and Sony entries match
 * keys of its version tables, and the set iterates in this declaration order.
 */
package net.quaritor.mobicontrol.platform;

/**
 * A way the agent manages the device: Android Enterprise ownership, or the management API level a
 * vendor's SDK offers.
 */
public enum DeviceOwnership {
    AFW_MANAGED_DEVICE,
    AFW_MANAGED_PROFILE,
    SOTI_MDM10,
    M310_WITH_SOTIMDM,
    SAMSUNG_MDM2,
    SAMSUNG_MDM21,
    SAMSUNG_MDM3,
    SAMSUNG_MDM4,
    SAMSUNG_MDM401,
    SAMSUNG_MDM5,
    SAMSUNG_MDM55,
    SAMSUNG_MDM57,
    SAMSUNG_KNOX1,
    SAMSUNG_KNOX2,
    SAMSUNG_KNOX22,
    SAMSUNG_KNOX23,
    SAMSUNG_KNOX24,
    SAMSUNG_KNOX30,
    SONY_MDM7,
    SONY_MDM71,
    SONY_MDM8
}
