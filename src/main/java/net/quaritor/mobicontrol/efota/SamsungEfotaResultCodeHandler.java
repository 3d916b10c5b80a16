/*
 * Receives the result broadcast after an E-FOTA request and turns its integer status into an
 * UpdateStatus. It reports that status to the server as an EFOTA_LOG notify and may then mark the
 * enrollment complete in settings. The report is built before the state change, so an
 * already-latest-version result that arrives while processing is still reported with the
 * enrollment wording and event. The stored state chooses the wording: ENROLLED gives upgrade text,
 * and anything else, including no status, gives enrollment text. Unknown codes are only logged.
 */
package net.quaritor.mobicontrol.efota;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.NotifyMessage;
import net.quaritor.comm.NotifyType;
import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.util.KeyValueList;

import org.jetbrains.annotations.NotNull;

@ReceiverRegistration
/** Samsung E-FOTA server response catcher and delegator to DS */
public class SamsungEfotaResultCodeHandler {
    private final Context context;
    private final Logger logger;
    private final OutgoingConnection outgoingConnection;
    private final DeviceInfo deviceInfo;
    private final EfotaSettings efotaSettings;

    @Inject
    public SamsungEfotaResultCodeHandler(@NotNull Context context, @NotNull Logger logger, @NotNull OutgoingConnection outgoingConnection,
                                         @NotNull DeviceInfo deviceInfo, @NotNull EfotaSettings efotaSettings) {
        this.context = context;
        this.logger = logger;
        this.outgoingConnection = outgoingConnection;
        this.deviceInfo = deviceInfo;
        this.efotaSettings = efotaSettings;
    }

    @IntentFilterSpec(@IntentAction(
            "net.quaritor.mobicontrol.efota.update.version.result"))
    protected void handleVersionResult(@NotNull Message2 message) {
        // The extra defaults to -1 when missing; -1 matches no UpdateStatus, so that case ends in
        // the error log below.
        int code = message.getExtras().getInt("com.sec.enterprise.intent.extra.UPDATE_FOTA_VERSION_STATUS", -1);
        Optional<UpdateStatus> status = UpdateStatus.from(code);
        if (status.isPresent()) {
            sendMessageToDs(status.get());
            updateEnrollmentState(status.get());
        } else {
            logger.error("[SamsungEfotaResultCodeHandler][getEfotaResultStatus] Unknown %d ", code);
        }
    }

    protected void updateEnrollmentState(UpdateStatus status) {
        Optional<Integer> currentEfotaStatus = efotaSettings.getStatus();
        // Only an enrollment still in PROCESSING can be completed here; an absent status or one
        // already ENROLLED is left unchanged.
        boolean isStatusProcessing = currentEfotaStatus.isPresent() && currentEfotaStatus.get() == EfotaState.PROCESSING.getCode();
        if (isStatusProcessing && status == UpdateStatus.STATUS_UPDATE_FOTA_ALREADY_LATEST_VERSION) {
            // request to download the same version initiated by admin to enroll server has a value of already downloaded/installed
            // need to update our local storage that we have enrolled.
            efotaSettings.setStatus(EfotaState.ENROLLED.getCode());
        }
    }

    /**
     * Without a serial number the notify is skipped with no log, and the caller still updates the
     * enrollment state afterwards.
     */
    private void sendMessageToDs(@NotNull UpdateStatus status) {
        Optional<String> serialNumber = deviceInfo.getSerialNumber();
        if (serialNumber.isPresent()) {
            try {
                EfotaMessage message = buildResultMessage(status);
                KeyValueList payload = createPayload(message);
                NotifyMessage deviceMessage = new NotifyMessage(logger, serialNumber.get(), payload, NotifyType.EFOTA_LOG);
                outgoingConnection.sendNotify(deviceMessage);
            } catch (IOException ex) {
                logger.error("[SamsungEfotaResultCodeHandler][sendMessageToDs] Failed to send device info", ex);
            }
        }
    }

    /**
     * Chooses the upgrade or enrollment event and text from the stored state, then derives
     * severity from the status code alone.
     */
    private EfotaMessage buildResultMessage(@NotNull UpdateStatus status) {
        EfotaMessage message = new EfotaMessage();
        Optional<Integer> efotaState = efotaSettings.getStatus();
        if (efotaState.isPresent() && efotaState.get() == EfotaState.ENROLLED.getCode()) {
            message.setEvent(status.getUpgradeEvent());
            message.setLog(context.getString(status.getUpgradeMsg()));
        } else {
            message.setEvent(status.getEnrollEvent());
            message.setLog(context.getString(status.getEnrollMsg()));
        }
        // Codes 0, 5, 6 and 7 (none, success, already latest, processing) count as INFO, and 1 to
        // 4 and 8 as ERROR; for example code 8, STATUS_UPDATE_FOTA_FAILURE, gives ERROR.
        boolean success = (status.getStatusCode() == 0)
                || (status.getStatusCode() >= 5 && status.getStatusCode() <= 7);
        message.setType(success ? MessageSeverity.INFO : MessageSeverity.ERROR);
        return message;
    }

    private KeyValueList createPayload(EfotaMessage message) {
        KeyValueList payload = new KeyValueList();
        payload.addString("log", message.getLog());
        // buildResultMessage sets type and event on both of its branches before this payload is
        // built.
        payload.addInt("type", message.getType().toInt());
        payload.addInt("event", message.getEvent().toInt());
        // With no corpId stored (never enrolled, or unenrolled) it is sent empty.
        payload.addString("corpId", efotaSettings.getCorpId().or(""));
        return payload;
    }
}
