/*
 * Macro named internalsdcard that resolves to the normalized mount path of the first mount point
 * not matched by MacroFunctions.IS_EXTERNAL_MOUNT. isAvailable and getValue each repeat the
 * lookup, so the mount list is read again on every call. When the lookup fails or finds nothing,
 * the macro reports itself unavailable and its value is the text INTERNAL_SDCARD_NOT_FOUND.
 */
package net.quaritor.mobicontrol.macro;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.sdcard.MountPoint;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.util.FileUtils;

import org.jetbrains.annotations.Nullable;

class InternalSdCardMacro extends Macro {

    // A provider: the manager is built on the macro environment, which holds this macro.
    private final Provider<SdCardManager> sdCardManager;
    private final Logger logger;

    @Inject
    InternalSdCardMacro(final Provider<SdCardManager> sdCardManager, final Logger logger) {
        super("internalsdcard");
        this.sdCardManager = sdCardManager;
        this.logger = logger;
    }

    @Nullable
    private MountPoint findInternalMount() {
        try {
            // Iterables.find with a null default returns null when no mount matches, instead of
            // throwing.
            return Iterables.find(sdCardManager.get().getMountPoints(), Predicates.not(MacroFunctions.IS_EXTERNAL_MOUNT), null);
        } catch (SdCardException e) {
            // The error is logged and handled as no match, so callers see null.
            logger.error("[InternalSdCardMacro][getInternalMount] Unable to resolve internalsdcard macro: %s", e);
        }
        
        return null;
    }

    @Override
    public boolean isAvailable() {
        return findInternalMount() != null;
    }

    @Override
    public String getValue() {
        MountPoint internalMount = findInternalMount();

        // Fallback text is returned instead of null, so environment maps built with every macro
        // still get a value.
        if (internalMount == null)
            return "INTERNAL_SDCARD_NOT_FOUND";
        
        return FileUtils.normalizeMountPath(internalMount.getMountPath().toString());
    }
}
