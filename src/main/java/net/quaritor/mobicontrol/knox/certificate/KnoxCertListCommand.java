/*
 * Script command that reports the Knox certificate list to the server as one custom message. Each
 * certificate becomes one entry built with CertificateUtils. The entries are joined, and the count
 * and the joined text fill the knox_certificates resource.
 */
package net.quaritor.mobicontrol.knox.certificate;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.inject.Inject;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.MessageType;
import net.quaritor.mobicontrol.certificate.CertificateUtils;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * "__knox_cert": tells the server the certificates Knox holds (subject, serial number, issuer).
 */
public class KnoxCertListCommand implements ScriptCommand {
    private final KnoxTrustedCertificateManager certificateManager;
    private final MessageBus messageBus;
    private final Context context;

    @Inject
    public KnoxCertListCommand(final KnoxTrustedCertificateManager certificateManager, final MessageBus messageBus,
                               final Context context) {
        this.certificateManager = certificateManager;
        this.messageBus = messageBus;
        this.context = context;
    }

    @Override
    public CommandResult execute(final String[] args) {
        final List<String> listed = new ArrayList<>();
        for (final X509Certificate certificate : certificateManager.getCertificates()) {
            // Each entry has the form <subject> #<serial> (<issuer>), with both names normalized
            // and the serial formatted by CertificateUtils. Entries are separated by "; ", so two
            // certificates give "<entry1>; <entry2>".
            listed.add(CertificateUtils.normalizeName(certificate.getSubjectDN().getName()) + " #"
                    + CertificateUtils.formatSerialNumber(certificate.getSerialNumber()) + " ("
                    + CertificateUtils.normalizeName(certificate.getIssuerDN().getName()) + ")");
        }
        // With no certificates the message still goes out, with a count of 0 and empty text. The
        // command always returns SUCCESS.
        messageBus.sendMessage(DsMessage.create(context.getString(R.string.knox_certificates, listed.size(),
                Joiner.on("; ").join(listed)), MessageType.CUSTOM_MESSAGE));
        return CommandResult.SUCCESS;
    }
}
