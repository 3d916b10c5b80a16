/*
 * Script command that enrolls the device in Samsung E-FOTA or requests a target firmware version.
 * It also removes the E-FOTA configuration when the agent wipe broadcast arrives. Arguments are an
 * action, a corporate id and, for upgrade, an optional target version; both actions pass the
 * corporate id in a bundle to RestrictionPolicy.setAllowedFOTAVersion. The stored state gates each
 * action: enroll requires no stored status and then saves the id with PROCESSING, and upgrade
 * requires ENROLLED. The move from PROCESSING to ENROLLED happens in
 * SamsungEfotaResultCodeHandler, not here.
 */
package net.quaritor.mobicontrol.efota;

import android.app.enterprise.RestrictionPolicy;
import android.content.Context;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.efota.exception.EfotaException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.common.res.R;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.script.CommandExecutionException;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.util.InvalidArgumentException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ReceiverRegistration
/** This class provides means to work with Samsung E-FOTA, which are:
 * <ul>
 *     <li>enroll into E-FOTA</li>
 *     <li>upgrade to specific version</li>
 *     <li>unenroll from E-FOTA</li>
 * </ul>
 * */
public class SamsungEfotaServiceCmd implements ScriptCommand {
    public static final String efotaSuffix = "_efota";
    /**
     * Action and corporate id are required. A third argument is read as the target version only by
     * upgrade; with four or more arguments the version is treated as absent and the extras are
     * ignored.
     */
    private static final int REQUIRED_ARG_COUNT = 2;
    private static final int ARG_COUNT_WITH_VERSION = 3;
    private static final int ACTION_INDEX = 0;
    private static final int CORP_ID_INDEX = 1;
    private static final int TARGET_VERSION_INDEX = 2;
    private final Context context;
    private final Logger logger;
    private final MessageBus messageSender;
    private final RestrictionPolicy restrictionPolicy;
    private final EfotaSettings efotaSettings;

    @Inject
    public SamsungEfotaServiceCmd(@NotNull Context context,
                                  @NotNull Logger logger,
                                  @NotNull MessageBus messageSender,
                                  @NotNull RestrictionPolicy restrictionPolicy,
                                  @NotNull EfotaSettings efotaSettings) {
        this.context = context;
        this.logger = logger;
        this.messageSender = messageSender;
        this.restrictionPolicy = restrictionPolicy;
        this.efotaSettings = efotaSettings;
    }

    @Override
    public CommandResult execute(String[] args) throws CommandExecutionException {
        try {
            verifyArgumentsLength(args);
            // An unrecognized action word maps to UNKNOWN instead of failing, and dispatchAction
            // then turns it into an EfotaException.
            Action action = Action.fromAction(args[ACTION_INDEX]);
            dispatchAction(action, args);
        } catch (InvalidArgumentException ex) {
            logger.error("[SamsungEfotaServiceCmd][execute] invalid params", ex);
            return CommandResult.FAILURE;
        } catch (EfotaException ex) {
            logger.error("[SamsungEfotaServiceCmd][execute] efota exception ", ex);
            sendErrorMessage(context.getString(R.string.efota_failure_string));
            return CommandResult.FAILURE;
        }
        return CommandResult.SUCCESS;
    }

    private void dispatchAction(@NotNull Action action, @NotNull String[] args) throws EfotaException {
        switch (action) {
            case ENROLL:
                enroll(args);
                break;
            case UPGRADE:
                upgrade(args);
                break;
            case UNKNOWN:
                throw new EfotaException(String.format("Unsupported action %s", action));
        }
    }

    private void enroll(@NotNull String[] args) throws EfotaException {
        Optional<Integer> statusResult = efotaSettings.getStatus();
        // skip any E-FOTA actions if the device not unenrolled
        if (statusResult.isPresent()) {
            EfotaState currentState = EfotaState.fromCode(statusResult.get());
            // The message uses the state's word, e.g. "Device is already processing" for stored
            // code 0; an unexpected stored code reads "unknown".
            throw new EfotaException(String.format("Device is already %s", currentState.getAction()));
        }
        String corpId = args[CORP_ID_INDEX];
        // The request goes out before anything is stored, so a rejected call throws and leaves
        // settings untouched; the corporate id and PROCESSING are saved only after success.
        sendRequestToServer(getDeviceVersion(), corpId);
        saveCorpIdAndStartProcessing(corpId);
    }

    @NotNull
    protected String getDeviceVersion() {
        return DeviceVersion.getFirmwareVersion();
    }

    private void upgrade(@NotNull String[] args) throws EfotaException {
        Optional<Integer> currentEfotaState = efotaSettings.getStatus();
        // request target device version allowed only if the device already enrolled
        if (!currentEfotaState.isPresent() || currentEfotaState.get() != EfotaState.ENROLLED.getCode()) {
            throw new EfotaException("E-FOTA not enrolled or already in progress");
        }
        String corpId = args[CORP_ID_INDEX];
        // Passes the requested version, which is null when only two arguments were given, and
        // changes no stored state.
        sendRequestToServer(getTargetVersion(args), corpId);
    }

    @Nullable
    private static String getTargetVersion(@NotNull String[] args) {
        return args.length == ARG_COUNT_WITH_VERSION ? args[TARGET_VERSION_INDEX] : null;
    }

    private static void verifyArgumentsLength(@NotNull String[] args) throws InvalidArgumentException {
        if (args.length < REQUIRED_ARG_COUNT) {
            throw new InvalidArgumentException("[SamsungEfotaServiceCmd][verifyArgumentsLength] Not enough parameters");
        }
    }

    /**
     * version may be null: enroll sends the current device version, and upgrade sends null when no
     * target was given.
     */
    private void sendRequestToServer(@Nullable String version, @NotNull String corpId) throws EfotaException {
        logger.debug("[SamsungEfotaServiceCmd][sendRequestToSamsungEfotaServer] corpId = %s, targetVersion = %s",
                corpId, version);
        boolean result = restrictionPolicy.setAllowedFOTAVersion(version, createBundle(corpId));
        // A false result becomes an EfotaException, so execute returns FAILURE and sends an error
        // message.
        if (!result) {
            throw new EfotaException("Samsung E-FOTA api result false");
        }
    }

    private void saveCorpIdAndStartProcessing(@NotNull String corpId) {
        efotaSettings.setCorpId(corpId);
        efotaSettings.setStatus(EfotaState.PROCESSING.getCode());
    }

    @NotNull
    private static Bundle createBundle(@NotNull String corpId) {
        Bundle bundle = new Bundle();
        bundle.putString("update_fota_corpid", corpId);
        return bundle;
    }

    private void sendErrorMessage(@NotNull String message) {
        messageSender.sendMessage(DsMessage.create(message, MessageType.DEVICE_ERROR, MessageSeverity.ERROR));
    }

    private void sendInfoMessage(@NotNull String message) {
        messageSender.sendMessage(DsMessage.create(message, MessageType.CUSTOM_MESSAGE, MessageSeverity.INFO));
    }

    /**
     * Runs on the agent wipe broadcast and does nothing unless a corporate id is stored, since
     * that id is what this class saves on enrollment.
     */
    @IntentFilterSpec(@IntentAction(
            "net.quaritor.mobicontrol.agentWipe"))
    protected void unEnroll() {
        Optional<String> corpId = efotaSettings.getCorpId();
        if (corpId.isPresent()) {
            logger.debug("[SamsungEfotaServiceCmd][unEnrollEfota] - begin");
            try {
                // no params - remove previous E-FOTA configuration
                boolean result = restrictionPolicy.setAllowedFOTAVersion(null, null);
                if (!result) {
                    throw new EfotaException(String.format("Samsung E-FOTA api result = %s", result));
                }
                sendInfoMessage(context.getString(R.string.unenroll_efota));
                // The stored id and status are cleared only after the policy call succeeds; on
                // failure they remain, so a later enroll is still refused.
                efotaSettings.clearCorpId();
                efotaSettings.clearStatus();
            } catch (SecurityException | EfotaException ex) {
                logger.error("[SamsungEfotaServiceCmd][unEnrollEfota] Exception caught while un enrolling", ex);
                sendErrorMessage(context.getString(R.string.unenroll_efota_failure));
            }
            logger.debug("[SamsungEfotaServiceCmd][unEnrollEfota] - end");
        }
    }

    /**
     * Maps the first argument case-insensitively, so "ENROLL" and "Enroll" both give ENROLL; any
     * unmatched word yields UNKNOWN.
     */
    private enum Action {
        UNKNOWN("unknown"),
        ENROLL("enroll"),
        UPGRADE("upgrade"),
        ;

        private String action;

        Action(String action) {
            this.action = action;
        }

        /** get Action from parameter.
         * @return Action value or UNKNOWN if no such Action. */
        public static Action fromAction(@NotNull String action) {
            Action value = UNKNOWN;
            for(Action a : values()) {
                if (a.action.equalsIgnoreCase(action)) {
                    value = a;
                    break;
                }
            }
            return value;
        }
    }
}
