package com.lorrivel.x509.rest.common.impl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A log line: the message, then the session, the client and the details.
 */
public class LoggerMessage {

    private final String formattedMessage;

    private LoggerMessage(String aFormattedMessage) {
        formattedMessage = aFormattedMessage;
    }

    public static Builder builder(String aMessage) {
        return new Builder(aMessage);
    }

    public String getFormattedMessage() {
        return formattedMessage;
    }

    public static class Builder {

        private final String message;
        private String uri;
        private String ticketUuid;
        private final List<String> messages = new ArrayList<>();

        private Builder(String aMessage) {
            message = aMessage;
        }

        public Builder uri(String aUri) {
            uri = aUri;
            return this;
        }

        public Builder ticketUuid(String aTicketUuid) {
            ticketUuid = aTicketUuid;
            return this;
        }

        public Builder message(String aMessage) {
            messages.add(aMessage);
            return this;
        }

        public Builder messages(List<String> aMessages) {
            messages.addAll(aMessages);
            return this;
        }

        public LoggerMessage build() {
            StringBuilder sb = new StringBuilder(message);
            if (ticketUuid != null) {
                sb.append(" [ticket ").append(ticketUuid).append(']');
            }
            if (uri != null) {
                sb.append(" [").append(uri).append(']');
            }
            if (!messages.isEmpty()) {
                sb.append(": ").append(String.join("; ", messages));
            }
            return new LoggerMessage(sb.toString());
        }
    }
}
