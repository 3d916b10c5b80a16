package net.quaritor.comm.communication.processing;

import com.google.inject.Singleton;

import java.io.IOException;

import net.quaritor.comm.MessageType;
import net.quaritor.comm.NotifyMessage;

/**
 * Stand-in for the comm library's link to the deployment server (the maker's library and server,
 * neither served). The server's side is played here: what the agent sends is printed with its type
 * and severity; the host harness hands the server's script lines to the agent.
 */
@Singleton
public class OutgoingConnection {
    public void sendMessage(final MessageType type, final int severity, final String text) {
        System.out.println("[server] message type=" + type + " severity=" + severity + ": " + text);
    }

    public void sendNotify(final NotifyMessage message) throws IOException {
        System.out.println("[server] notify " + message);
    }
}
