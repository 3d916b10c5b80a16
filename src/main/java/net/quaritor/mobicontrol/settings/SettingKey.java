/*
 * Names a setting by section and key; equality and hashing use only the dotted text, so keys built
 * differently but printing the same are equal.
 */
package net.quaritor.mobicontrol.settings;

/**
 * A setting's key: its section and its name within the section.
 */
public final class SettingKey {
    private final String section;
    private final String key;

    private SettingKey(final String section, final String key) {
        this.section = section;
        this.key = key;
    }

    public static SettingKey create(final String section, final String key) {
        return new SettingKey(section, key);
    }

    /**
     * Reads "Section.Key"; everything after the first dot is the key.
     */
    public static SettingKey create(final String qualifiedKey) {
        final int dot = qualifiedKey.indexOf('.');
        // "Proxy.Host.Port" gives section "Proxy" and key "Host.Port"; text with no dot gets an
        // empty section, so "Timeout" prints as ".Timeout".
        return dot < 0 ? new SettingKey("", qualifiedKey) : new SettingKey(qualifiedKey.substring(0, dot), qualifiedKey.substring(dot + 1));
    }

    /**
     * The key of one entry of an indexed list: Cert with index 2 is Cert2.
     */
    public SettingKey withIndex(final int index) {
        return new SettingKey(section, key + index);
    }

    @Override
    public boolean equals(final Object o) {
        // Section "A.B" with key "C" equals section "A" with key "B.C", as both print "A.B.C".
        return o instanceof SettingKey && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return section + '.' + key;
    }
}
