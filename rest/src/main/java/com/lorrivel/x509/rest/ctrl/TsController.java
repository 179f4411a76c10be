/*
 * Creates and checks timestamps over the data held on a ticket. Both operations go through
 * runWithData, which submits the work to the task manager so it runs on a worker thread owning a
 * crypto context, holds the ticket's payload for the whole run and rethrows the work's own
 * exception on the request thread. createTs keeps the encoded timestamp in the ticket's TIMESTAMP
 * slot, where the two GET endpoints read it, while verifyTs checks a timestamp supplied in the
 * body and stores nothing.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.TimestampContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextHolder;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.util.DataStorage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import javax.json.Json;
import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Timestamps of a ticket's data: /creator gets one from the TSA of the CA configuration and keeps
 * it on the ticket; /verifier checks an uploaded timestamp against the data.
 */
@Path("/{v:ticket|context}/{uuid}/ts")
@Produces("application/json;charset=utf-8")
@RequestScoped
public class TsController extends TicketAwareCtrl {

    /**
     * Runs aRoutine on a task worker with its crypto context and the ticket's data.
     */
    private <T> T runWithData(ITicket aTicket, BiFunction<CCX509Context, UploadDataOutputStream, T> aRoutine) throws Exception {
        // Looked up on the request thread; the data inside is acquired only within the worker
        // task.
        DataStorage<PayloadDataContainer> payload = aTicket.getContext().getPayloadData();
        try {
            // get() blocks the request thread until the worker has finished.
            return ServiceManager.getTaskManager().submitServiceTask(() -> {
                // acquireData gives null when the ticket holds no data, which becomes an
                // IllegalStateException and, in the callers, a 500 answer carrying the noDataForTs
                // text.
                PayloadDataContainer pdc = payload.acquireData();
                try {
                    if (pdc == null) {
                        throw new IllegalStateException(ResourceHelper.getInstance().getLocalizedString(TsController.class, "noDataForTs"));
                    }
                    // The cast depends on service tasks running on threads that implement
                    // ICryptoContextHolder.
                    CCX509Context cntx = (CCX509Context) ((ICryptoContextHolder) Thread.currentThread()).getCryptoContext().getBaseInstance();
                    return aRoutine.apply(cntx, pdc.getBinaryData());
                } finally {
                    // Released in finally, so a null payload or a throwing routine still frees the
                    // storage.
                    payload.releaseData();
                }
            }).get();
        } catch (ExecutionException e) {
            // Unwraps the worker's exception so failure() reports its own message, such as the
            // noDataForTs text, rather than the ExecutionException; a cause that is not an
            // Exception leaves the wrapper itself thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * The shared 500 answer: the localized message for aKey, logged with the stack trace, and the
     * exception's message as failureCause.
     */
    private Response failure(String aKey, Exception aE) {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(TsController.class, aKey);
        logger.error(getLogMessage(lMessage), aE);
        return ResponseHelper.builder(lMessage).failureCause(Util.getExceptionMessage(aE))
                .status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    @POST
    @Path("/creator")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    public Response createTs() {
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TsController.class, "requestToCreateTs")));
        checkModelAndTmServiceState();
        ITicket ticket = getTicket();
        byte[] timestamp;
        try {
            timestamp = runWithData(ticket, (cntx, data) -> {
                TimestampContext tc = cntx.begin_create_timestamp();
                // Only the valid bytes, from 0 to getValidByteNumber, are hashed into the
                // timestamp, not the whole buffer.
                tc.update(data.getByteBuffer(), 0, data.getValidByteNumber());
                try {
                    // Checked exceptions are wrapped because a BiFunction cannot throw them;
                    // runWithData passes the wrapper on to the catch below.
                    return cntx.getTimestamp(tc.finalize_create()).getEncoded();
                } catch (Exception e) {
                    throw new IllegalStateException(Util.getExceptionMessage(e), e);
                }
            });
        } catch (Exception aE) {
            return failure("failureWhileCreateTs", aE);
        }
        // Stored only after success, so a failed creation leaves any earlier timestamp in place.
        ticket.getContext().getServiceDataForTask(ETaskDataType.TIMESTAMP).setData(timestamp);
        String lMessage = ResourceHelper.getInstance().getLocalizedString(TsController.class, "tsCreated");
        logger.info(getLogMessage(lMessage));
        return ResponseHelper.builder(lMessage).build();
    }

    /**
     * Unlike the POST methods it checks no service state, as it reads only the ticket's storage.
     */
    private Response getTimestamp(MediaType aMediaType) {
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TsController.class, "requestToGetTs")));
        DataStorage<Object> ds = getTicket().getContext().getServiceDataForTask(ETaskDataType.TIMESTAMP);
        try {
            Object ts = ds.acquireData();
            // Null, meaning nothing has been created yet, or any value that is not a byte array
            // answers 400 with noTsData.
            if (!(ts instanceof byte[])) {
                return ResponseHelper.builder(ResourceHelper.getInstance().getLocalizedString(TsController.class, "noTsData"))
                        .status(Response.Status.BAD_REQUEST).build();
            }
            // The media type picks the form; the JSON form carries the bytes in base64Data, which
            // is the field the test reads.
            return ResponseHelper.getDataByType((byte[]) ts, aMediaType);
        } finally {
            // Runs on the early 400 return as well.
            ds.releaseData();
        }
    }

    @GET
    @Path("/creator/base64Data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64Ts() {
        return getTimestamp(MediaType.APPLICATION_JSON_TYPE);
    }

    @GET
    @Path("/creator/data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryTs() {
        return getTimestamp(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    /**
     * Checks the timestamp {"base64Data": ...} against the ticket's data: {"message", "isValid",
     * "createdDateTime"}.
     */
    @POST
    @Path("/verifier")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response verifyTs(JsonObject aObj) {
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TsController.class, "requestToVerifyTs")));
        checkModelAndTmServiceState();
        this.checkParametersPresenceInJson(aObj == null ? Collections.emptyMap() : aObj, Collections.singletonList("base64Data"));
        // Decoded on the request thread, before any worker task is submitted.
        byte[] timestamp = extractBase64Data(aObj.getString("base64Data"));
        ITicket ticket = getTicket();
        JsonObject result;
        try {
            result = runWithData(ticket, (cntx, data) -> {
                try {
                    // Parsing happens inside the try, so a malformed timestamp also ends in the
                    // 500 failureWhileVerifyTs answer.
                    CCX509TimeStampResponse response = new CCX509TimeStampResponse(new ByteArrayInputStream(timestamp));
                    TimestampContext tc = cntx.begin_verify_timestamp(response);
                    tc.update(data.getByteBuffer(), 0, data.getValidByteNumber());
                    // A false result is not a failure: it answers 200 with isValid false and the
                    // tsInvalid message.
                    boolean valid = tc.finalize_verify();
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(TsController.class, valid ? "tsValid" : "tsInvalid");
                    return Json.createObjectBuilder().add("message", lMessage).add("isValid", valid)
                            .add("createdDateTime", Util.getIso8601Date(response.getSigningDate())).build();
                } catch (Exception e) {
                    throw new IllegalStateException(Util.getExceptionMessage(e), e);
                }
            });
        } catch (Exception aE) {
            return failure("failureWhileVerifyTs", aE);
        }
        // The message chosen inside the routine is logged, so the log shows whether the timestamp
        // was valid.
        logger.info(getLogMessage(result.getString("message")));
        return Response.ok(result).build();
    }
}
