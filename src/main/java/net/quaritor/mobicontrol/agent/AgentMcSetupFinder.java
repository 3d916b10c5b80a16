/*
 * Produces agent setup settings for readMcSetup. It returns empty settings on a device flagged
 * non-compatible, parses setup.ini from app assets when that asset opens, and otherwise searches
 * external storage. The storage search walks each external files directory breadth-first, using
 * the pendingDirs queue shared by locateSetupFile, listQueuedFiles and inspectFile. The first
 * matching file's absolute path goes to McSetupParser. Read failures of assets or storage yield
 * empty settings, while an IOException from parsing the storage file becomes an
 * IllegalStateException.
 */
package net.quaritor.mobicontrol.agent;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.Internal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.permission.PermissionChecker;
import net.quaritor.mobicontrol.platform.DeviceInfoProvider;
import net.quaritor.mobicontrol.sdcard.SdCardException;
import net.quaritor.mobicontrol.sdcard.SdCardManager;
import net.quaritor.mobicontrol.util.Base64Codec;
import net.quaritor.mobicontrol.util.FileUtils;
import net.quaritor.mobicontrol.util.IniSettings;
import net.quaritor.mobicontrol.util.IoUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgentMcSetupFinder implements SetupFinder {
    private static final String SETUP_FILE_NAME = "setup.ini";
    private static final String EMPTY_VALUE = "";
    private final Context context;
    private final DeviceInfoProvider deviceInfo;
    private final PermissionChecker permissionChecker;
    private final SdCardManager sdCardManager;
    private final Logger logger;
    /**
     * Directories still to scan; replaced on each locateSetupFile call and added to by
     * inspectFile.
     */
    private BlockingQueue<File> pendingDirs;

    @Inject
    public AgentMcSetupFinder(final Context context,
                              final DeviceInfoProvider deviceInfo,
                              final PermissionChecker permissionChecker,
                              final SdCardManager sdCardManager,
                              final Logger logger) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.permissionChecker = permissionChecker;
        this.sdCardManager = sdCardManager;
        this.logger = logger;
    }

    private InputStream openAssetsSetupStream() throws IOException {
        // Null when no context was injected.
        return context != null ? context.getAssets().open(SETUP_FILE_NAME) : null;
    }

    private static String readAssetText(final Context ctx, final String fileName) throws IOException {
        return FileUtils.readToString(ctx.getAssets().open(fileName));
    }

    @Internal
    @Nullable
    protected String locateSetupFile(final File root) throws SdCardException {
        // A fresh queue per root, so directories left from an earlier root are dropped.
        pendingDirs = new LinkedBlockingQueue<File>();

        if (!pendingDirs.offer(root))
            throw new SdCardException("[AgentMcSetupFinder][locateMcSetupFile] unable to add a storage path in queue");

        // Each pass polls one directory and checks its entries, and subdirectories go to the back
        // of the queue. Example: root/a/mcsetup.ini is found before root/a/b/mcsetup.ini. The
        // first non-empty path ends the search; null is returned once the queue empties without a
        // match.
        while (!pendingDirs.isEmpty()) {
            final String setupFile = searchFiles(listQueuedFiles());
            if (!Strings.isNullOrEmpty(setupFile))
                return setupFile;
        }
        return null;
    }

    @Internal
    protected File[] listQueuedFiles() {
        // listFiles returns null for an unreadable directory; searchFiles treats null as no
        // entries.
        return pendingDirs.poll().listFiles();
    }

    @Internal
    protected String searchFiles(File[] files) {
        if (files != null) {
            for (final File f : files) {
                String result = inspectFile(f);
                if (!Strings.isNullOrEmpty(result))
                    return result;
            }
        }
        return null;
    }

    private String inspectFile(File f) {
        // Directories are queued and return the empty marker so searchFiles keeps going; if the
        // offer fails, only a warning is logged and that subtree is skipped.
        if (f.isDirectory()) {
            if (!pendingDirs.offer(f))
                logger.warn("[AgentMcSetupFinder][locateMcSetupFile] unable to add a storage path in queue");

            return EMPTY_VALUE;
        }

        return f.isFile() && isSetupFileName(f.getName()) ? f.getAbsolutePath() : EMPTY_VALUE;
    }

    private static boolean isSetupFileName(final String name) {
        // Must match the whole name: mcsetup.ini, or a numbered copy such as "mcsetup (2).ini".
        // The match is case-sensitive, so MCSETUP.INI does not match.
        final String TEMPLATE = "mcsetup(\\s\\([0-9]+\\))?\\.ini";
        final Pattern pattern = Pattern.compile(TEMPLATE);
        return pattern.matcher(name).matches();
    }

    @Internal
    protected String readSdCardSetup() throws SdCardException {
        // Without the external-storage write permission the search is skipped and the empty string
        // is returned.
        return !permissionChecker.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                ? EMPTY_VALUE
                : searchStorageRoots();
    }

    private String searchStorageRoots() throws SdCardException {
        final List<File> sdCardSet = sdCardManager.getExternalFilesDirs();
        String setupStr = EMPTY_VALUE;

        // Roots are tried in the order the SD card manager lists them, and the first match wins.
        // With no roots the result is empty text; with roots but no match it is null.
        for (final File root : sdCardSet) {
            setupStr = locateSetupFile(root);
            if (!Strings.isNullOrEmpty(setupStr))
                break;
        }
        return setupStr;
    }

    private IniSettings readFromAssets(Context ctx) {
        IniSettings agentConfig;
        try {
            // The asset is opened as a stream and also read into text through a second open, and
            // both are given to the parser.
            final InputStream is = openAssetsSetupStream();
            final String text = readAssetText(ctx, SETUP_FILE_NAME);
            agentConfig = McSetupParser.parse(text, is);
        } catch (IOException e) {
            // A read failure is logged and yields empty settings.
            logger.error(e, "[AgentMcSetupFinder][readFromAssets] error in reading Assets", e);
            agentConfig = new IniSettings();
        }
        return agentConfig;
    }

    private boolean isSetupPresentInAssets() {
        InputStream is = null;
        try {
            is = context.getAssets().open(SETUP_FILE_NAME);
        } catch (IOException e) {
            // A failed open is logged as an error; readMcSetup then falls back to storage.
            logger.error(e, "[AgentMcSetupFinder][isMcSetupPresentInAssets] cannot open " + SETUP_FILE_NAME);
        }
        // Closed whether or not the open succeeded; a non-null stream is what marks the asset as
        // present.
        IoUtils.closeQuietly(is);
        return is != null;
    }

    @Internal
    @NotNull
    public IniSettings readSdCardSetupConfig() {
        IniSettings agentConfig = new IniSettings();

        try {
            String setupString = readSdCardSetup();
            // An empty or null path means no file was found, and the empty settings are kept.
            if (!Base64Codec.isEmpty(setupString)) {
                agentConfig = McSetupParser.parse(setupString);
            }
        } catch (IOException e) {
            // Parse failures propagate unchecked to readMcSetup's caller, while SdCardException
            // below is only logged.
            throw new IllegalStateException("mcsetup.ini failed", e);
        } catch (SdCardException e) {
            logger.error("[AgentMcSetupFinder][getKeyStringFromMcSetup] unable to read sdcard", e);
        }
        return agentConfig;
    }

    @Override
    public IniSettings readMcSetup() {
        IniSettings agentConfig = new IniSettings();

        // Precedence is non-compatible check, then assets, then external storage; only one source
        // is ever read.
        if (deviceInfo.getInfo().isNonCompatible()) {
            logger.warn("[AgentMcSetupFinder][readMcSetup] Non compatible device, return empty.");
        } else if (isSetupPresentInAssets()) {
            logger.debug("[AgentMcSetupFinder][readMcSetup] Start reading Assets");
            agentConfig = readFromAssets(context);
        } else {
            logger.debug("[AgentMcSetupFinder][readMcSetup] Start reading mcSetup.ini file");
            agentConfig = readSdCardSetupConfig();
        }
        return agentConfig;
    }
}
