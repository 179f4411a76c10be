/*
 * Base for controllers that act on one ticket named by the {uuid} path parameter. Helper methods
 * look the ticket up in the model, verify that the model and task manager are started, and
 * validate request fields. Each failure throws a RestCtrlRuntimeException carrying a
 * ResponseHelper builder with the status to return, so a controller method can call the helpers in
 * sequence and reaches its own code only when all pass.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.exception.RestCtrlRuntimeException;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * A controller of the ticket named by the {uuid} of its path. A failed check ends the request
 * with a RestCtrlRuntimeException that carries the answer.
 */
public abstract class TicketAwareCtrl extends JerseyContextAwareCtrl {

    @PathParam("uuid")
    private String ticketUuid;

    protected String getTicketUuid() {
        return ticketUuid;
    }

    /**
     * The ticket, or 404 when the model has none under that uuid. The uuid is also kept on the
     * request for the error log.
     */
    protected ITicket getTicket() {
        ITicket ticket = ServiceManager.getModel().getTicket(getTicketUuid());
        if (ticket == null) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(TicketAwareCtrl.class, "sessionNotFound");
            throw new RestCtrlRuntimeException(ResponseHelper.builder(String.format(lMessage, getTicketUuid()))
                    .status(Response.Status.NOT_FOUND));
        }
        // The attribute is set only after the lookup succeeds, so a 404 carries no session id.
        httpServletRequest.setAttribute("x509restlib.sessionId", getTicketUuid());
        return ticket;
    }

    /**
     * The page that calls: its Origin, else the caller's address.
     */
    protected String getClientUrl() {
        String origin = httpServletRequest.getHeader("Origin");
        return origin != null ? origin : httpServletRequest.getRemoteAddr();
    }

    protected void checkModelAndTmServiceState() {
        IModel m = ServiceManager.getModel();
        // The model is checked before the task manager, so when both are down the answer names the
        // model. Either one missing from ServiceManager throws NullPointerException.
        if (m.getState() != IService.EServiceState.STARTED) {
            throw new RestCtrlRuntimeException(ResponseHelper.modelServiceUnavailable());
        }
        if (ServiceManager.getTaskManager().getState() != IService.EServiceState.STARTED) {
            throw new RestCtrlRuntimeException(ResponseHelper.taskManagerServiceUnavailable());
        }
    }

    protected String getLogMessage(String aMessage) {
        // Unlike the inherited overload, this logs the caller's origin or address instead of the
        // request URI, plus the ticket uuid.
        return LoggerMessage.builder(aMessage).ticketUuid(getTicketUuid()).uri(getClientUrl()).build().getFormattedMessage();
    }

    /**
     * 400 naming the fields of aRequiredFields that aObj lacks.
     */
    protected void checkParametersPresenceInJson(Map<String, ?> aObj, List<String> aRequiredFields) {
        // A key counts as missing when it is absent or maps to null. For example, required [data,
        // type] with only data present gives a 400 naming "type"; with neither present it names
        // "data, type", in the order of aRequiredFields.
        List<String> missing = aRequiredFields.stream().filter(f -> aObj.get(f) == null).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(TicketAwareCtrl.class, "noParametersInRequest");
            throw new RestCtrlRuntimeException(ResponseHelper.builder(String.format(lMessage, String.join(", ", missing)))
                    .status(Response.Status.BAD_REQUEST));
        }
    }

    /**
     * The value of a request field turned by aTransformer; 400 when that fails.
     */
    protected <T> T transformFieldValue(String aFieldName, String aValue, Function<String, T> aTransformer) {
        try {
            return aTransformer.apply(aValue);
        } catch (RuntimeException e) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(TicketAwareCtrl.class, "wrongFieldValue");
            throw new RestCtrlRuntimeException(ResponseHelper.builder(String.format(lMessage, aFieldName))
                    .failureCause(String.valueOf(e.getMessage()))
                    .status(Response.Status.BAD_REQUEST), e);
        }
    }

    /**
     * Base64 of a request field; 400 when it is not Base64.
     */
    protected byte[] extractBase64Data(String aBase64Data) {
        // This uses the basic decoder, so URL-safe characters, line breaks or a null value throw a
        // runtime exception, which transformFieldValue reports under the field name "base64".
        return transformFieldValue("base64", aBase64Data, Base64.getDecoder()::decode);
    }
}
