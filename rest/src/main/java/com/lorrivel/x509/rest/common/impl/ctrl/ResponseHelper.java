/*
 * Builds the JSON responses the controllers return. Builder collects a message, HTTP status,
 * failure causes, ticket and access-token ids and option values, and build() turns them into one
 * JSON object. The static helpers take localized messages from ResourceHelper and preset statuses
 * for common cases such as unavailable services or unfinished tasks.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The JSON answers of the controllers: {"message": ..., and what the builder adds}.
 */
public class ResponseHelper {

    public static Builder builder(String aMessage) {
        return new Builder(aMessage);
    }

    /**
     * These package-private builders let TicketAwareCtrl throw them inside
     * RestCtrlRuntimeException, while the public getters return finished 503 responses.
     */
    static Builder modelServiceUnavailable() {
        return builder(ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "modelServiceUnavailable"))
                .status(Response.Status.SERVICE_UNAVAILABLE);
    }

    static Builder taskManagerServiceUnavailable() {
        return builder(ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "taskManagerServiceUnavailable"))
                .status(Response.Status.SERVICE_UNAVAILABLE);
    }

    public static Response getModelServiceUnavailable() {
        // Each call builds a fresh response from a new builder.
        return modelServiceUnavailable().build();
    }

    public static Response getTaskManagerServiceUnavailable() {
        return taskManagerServiceUnavailable().build();
    }

    /**
     * The bytes themselves for application/octet-stream, else {"base64Data": ...}.
     */
    public static Response getDataByType(byte[] aData, MediaType aMediaType) {
        if (MediaType.APPLICATION_OCTET_STREAM_TYPE.isCompatible(aMediaType)) {
            return Response.ok(aData, MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
        }
        return Response.ok(Json.createObjectBuilder().add("base64Data", Base64.getEncoder().encodeToString(aData)).build(),
                MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * A task still queued or running answers 202 with its state; one never started, 400.
     */
    public static Response getNotCompleteTask(String aTicketUuid, ITicket aTicket, ETaskType aTaskType) {
        // Ticket reports NEW only when no task of this type was ever started, which answers 400.
        // IN_QUEUE or any other state gives 202.
        ETaskState state = aTicket.getStateForTask(aTaskType);
        String lMessage = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class,
                state == ETaskState.NEW ? "taskNotStarted" : "taskNotComplete");
        // The localized text is used as a format string that takes the task's public name.
        return builder(String.format(lMessage, aTaskType.getPublicName()))
                .ticketUuid(aTicketUuid)
                .status(state == ETaskState.NEW ? Response.Status.BAD_REQUEST : Response.Status.ACCEPTED)
                .build();
    }

    /**
     * A completed task that set no result status.
     */
    public static Response getUnidentifiedOperation(String aTicketUuid, ETaskType aTaskType) {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "unidentifiedOperation");
        return builder(String.format(lMessage, aTaskType.getPublicName()))
                .ticketUuid(aTicketUuid)
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .build();
    }

    public static class Builder {

        private final String message;
        /**
         * Status defaults to 200 OK when none is set.
         */
        private Response.Status status = Response.Status.OK;
        private final List<String> failureCauses = new ArrayList<>();
        private String ticketUuid;
        private String accessTokenUuid;
        /**
         * The map is kept by reference and read only at build(), so changes made to it before then
         * show in the response. Its values must be non-null, because JsonObjectBuilder.add rejects
         * null.
         */
        private Map<String, String> settedOptions;

        private Builder(String aMessage) {
            message = aMessage;
        }

        public Builder status(Response.Status aStatus) {
            status = aStatus;
            return this;
        }

        public Builder failureCause(String aFailureCause) {
            failureCauses.add(aFailureCause);
            return this;
        }

        public Builder failureCauses(List<String> aFailureCauses) {
            // The causes are copied into this builder's list and add to any given before.
            failureCauses.addAll(aFailureCauses);
            return this;
        }

        public Builder ticketUuid(String aTicketUuid) {
            ticketUuid = aTicketUuid;
            return this;
        }

        public Builder accessTokenUuid(String aAccessTokenUuid) {
            accessTokenUuid = aAccessTokenUuid;
            return this;
        }

        public Builder settedOptions(Map<String, String> aSettedOptions) {
            settedOptions = aSettedOptions;
            return this;
        }

        public String getMessage() {
            return message;
        }

        /**
         * One failure cause is "failureCause"; several are the array "failureCauses".
         */
        public Response build() {
            JsonObjectBuilder job = Json.createObjectBuilder().add("message", message);
            // String.valueOf turns a null cause into the text "null" instead of failing. For
            // example, causes [a] give "failureCause": "a", causes [a, b] give "failureCauses":
            // ["a", "b"], and no causes give neither key.
            if (failureCauses.size() == 1) {
                job.add("failureCause", String.valueOf(failureCauses.get(0)));
            } else if (failureCauses.size() > 1) {
                JsonArrayBuilder jab = Json.createArrayBuilder();
                failureCauses.forEach(c -> jab.add(String.valueOf(c)));
                job.add("failureCauses", jab);
            }
            // Optional members appear only when set, so a null ticket or token id leaves the key
            // out rather than writing JSON null.
            if (ticketUuid != null) {
                job.add("ticketUuid", ticketUuid);
            }
            if (accessTokenUuid != null) {
                job.add("accessTokenUuid", accessTokenUuid);
            }
            if (settedOptions != null) {
                JsonObjectBuilder options = Json.createObjectBuilder();
                settedOptions.forEach(options::add);
                job.add("settedOptions", options);
            }
            // The charset is stated explicitly so localized messages reach the client as UTF-8.
            return Response.status(status).entity(job.build()).type(MediaType.APPLICATION_JSON_TYPE.withCharset("utf-8")).build();
        }
    }
}
