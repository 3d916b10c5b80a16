package android.app.enterprise;

import android.os.Bundle;

/**
 * Stand-in for Samsung's restriction policy (the vendor SDK, not served): keeps the firmware
 * version the admin allows over the air and the corporate id that came with it.
 */
public class RestrictionPolicy {
    private String allowedFotaVersion;
    private String corpId;

    /**
     * Null for both clears the allowed version; the corporate id travels as "update_fota_corpid".
     */
    public boolean setAllowedFOTAVersion(final String version, final Bundle extras) {
        allowedFotaVersion = version;
        corpId = extras == null ? null : extras.getString("update_fota_corpid");
        System.out.println("[device] allowed FOTA version=" + allowedFotaVersion + " corpId=" + corpId);
        return true;
    }
}
