/*
 * Listens on the agent's message bus for the CERTIFICATE_FAILURE action. It logs the module and
 * message that arrive in the extras, then forwards them to the server as a device error with ERROR
 * severity. @ReceiverRegistration and @IntentFilterSpec tie onCertificateFailure to that action.
 */
package net.quaritor.mobicontrol.knox.certificate;

import android.content.Context;

import com.google.inject.Inject;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageSeverity;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.IntentAction;
import net.quaritor.mobicontrol.messagebus.IntentFilterSpec;
import net.quaritor.mobicontrol.messagebus.Message2;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.ReceiverRegistration;

/**
 * Reports to the server a certificate failure Knox broadcasts (the module it happened in and its
 * message).
 */
@ReceiverRegistration
public class KnoxCertFailureNotificationListener {
    /**
     * The action that onCertificateFailure is filtered on.
     */
    public static final String CERTIFICATE_FAILURE = "net.quaritor.mobicontrol.knox.certificate.CERTIFICATE_FAILURE";

    private final MessageBus messageBus;
    private final Context context;
    private final Logger logger;

    @Inject
    public KnoxCertFailureNotificationListener(final MessageBus messageBus, final Context context, final Logger logger) {
        this.messageBus = messageBus;
        this.context = context;
        this.logger = logger;
    }

    @IntentFilterSpec(@IntentAction(CERTIFICATE_FAILURE))
    public void onCertificateFailure(final Message2 message) {
        // Both extras are read with the Knox CertificatePolicy key names. A missing extra reads as
        // null and is formatted as "null" in both the log and the message.
        final String module = message.getExtras().getString(CertificatePolicy.EXTRA_CERTIFICATE_FAILURE_MODULE);
        final String failure = message.getExtras().getString(CertificatePolicy.EXTRA_CERTIFICATE_FAILURE_MESSAGE);
        logger.warn("[KnoxCertFailureNotificationListener][onCertificateFailure] %s: %s", module, failure);
        // The text comes from the knox_certificate_failure resource, filled with the module first
        // and the failure second, so the resource's placeholders take them in that order.
        messageBus.sendMessage(DsMessage.create(context.getString(R.string.knox_certificate_failure, module, failure),
                MessageType.DEVICE_ERROR, MessageSeverity.ERROR));
    }
}
