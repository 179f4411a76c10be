/*
 * Exposes the electronic-signature tasks of one ticket over REST, with all state kept in the
 * ticket's context. An uploaded signature, sent as base64 JSON or raw bytes, is stored there under
 * SIGNATURE. Each POST on creator, verifier or modifier first puts the key store password or
 * parameters into the context and then queues the task. The matching GET only reports once the
 * ticket says the task is COMPLETE, so initiation must come first. The data endpoints take the
 * created signature from the task result, or the modified one from the context, and return it as
 * base64 JSON or octet stream.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.certinfo.CertificateInfo;
import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.IDsEmbedTimestampVerifyResult;
import com.lorrivel.x509.rest.common.core.task.IDsModifyResult;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;
import com.lorrivel.x509.rest.common.impl.util.DataStorage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.DSCreateTask;
import com.lorrivel.x509.rest.task.DSVerifyTask;
import com.lorrivel.x509.rest.task.DsModifyTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Electronic signatures of a ticket: the signature to verify, modify or add a signer to is
 * uploaded to /data; /creator, /verifier and /modifier start the tasks (POST) and give their
 * results (GET). Creating a signature spends one use of the access token named by
 * accessTokenUuid.
 */
@Path("/{v:ticket|context}/{uuid}/ds")
@Produces("application/json;charset=utf-8")
@RequestScoped
public class DsController extends TicketAwareCtrl {

    static {
        // Runs once when the class is loaded, before any request reaches it. It maps each of the
        // three task types to its implementation class, so the tasks that initiate queues have an
        // implementation registered.
        TaskFactory.registerTaskImplementation(ETaskType.ES_CREATE, DSCreateTask.class);
        TaskFactory.registerTaskImplementation(ETaskType.ES_VERIFY, DSVerifyTask.class);
        TaskFactory.registerTaskImplementation(ETaskType.ES_MODIFY, DsModifyTask.class);
    }

    /**
     * Keys looked up in the parameter map given to initiate. The password is read only for
     * conventional key stores, and the token UUID only for ES_CREATE.
     */
    private static final String KEY_STORE_PASSWORD = "keyStorePassword";
    private static final String ACCESS_TOKEN_UUID = "accessTokenUuid";

    /**
     * Stores the uploaded signature for the tasks of the ticket.
     */
    private Response uploadSignature(byte[] aSignature) {
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToUploadDs")));
        checkModelAndTmServiceState();
        ITicket ticket = getTicket();
        // Sized to the exact signature length, so the stream never has to grow. An empty upload
        // (length 0) falls back to the constructor's 1024-byte start.
        UploadDataOutputStream os = new UploadDataOutputStream(aSignature.length);
        os.write(aSignature, 0, aSignature.length);
        // The stream object itself is handed to the context. Readers take the first
        // getValidByteNumber() bytes of its buffer, not the whole buffer.
        ticket.getContext().getServiceDataForTask(ETaskDataType.SIGNATURE).setData(os);
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsUploadOk");
        logger.info(getLogMessage(lMessage));
        return ResponseHelper.builder(lMessage).build();
    }

    @POST
    @Path("/data")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response uploadBase64Signature(JsonObject aObj) {
        // A missing body is checked as an empty map, so it fails the same presence check as a body
        // that lacks base64Data.
        this.checkParametersPresenceInJson(aObj == null ? Collections.emptyMap() : aObj, Collections.singletonList("base64Data"));
        return uploadSignature(extractBase64Data(aObj.getString("base64Data")));
    }

    @POST
    @Path("/data")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response uploadBinarySignature(InputStream aSignature) throws IOException {
        // getContentLength() gives -1 when the request has no declared length. toByteArray then
        // starts with an 8192-byte buffer and reads to the end of the stream anyway.
        return uploadSignature(Util.toByteArray(aSignature, httpServletRequest.getContentLength()));
    }

    /**
     * Queues a task of the ticket with the password of the request (conventional key stores) or
     * its parameters (other key stores).
     */
    private Response initiate(ETaskType aTaskType, Map<String, String> aParameters) {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToInitiate");
        logger.info(getLogMessage(String.format(lMessage, aTaskType.getPublicName())));
        checkModelAndTmServiceState();
        ITicket ticket = getTicket();
        IKeyStoreSpecification ksSpec = ticket.getContext().getKeyStoreSpecification();
        // Conventional stores get only the password, and an absent key becomes "". Every other
        // store type receives the whole parameter map instead, so extra keys reach it unfiltered.
        if (ksSpec.getKeyStoreType() == EKeyStoreType.CONVENTIONAL) {
            ticket.getContext().setKeyStorePassword(aParameters.getOrDefault(KEY_STORE_PASSWORD, ""));
        } else {
            ksSpec.setTemporaryParameters(aParameters);
        }
        // Only creation spends an access token. A missing accessTokenUuid makes get return null,
        // and an unknown one makes getAccessToken return null. Both cases fall through to a marker
        // whose single method answers false.
        if (aTaskType == ETaskType.ES_CREATE) {
            IAccessToken token = ServiceManager.getModel().getAccessToken(aParameters.get(ACCESS_TOKEN_UUID));
            ticket.getContext().setSignAccessMarker(token != null ? token : () -> false);
        }
        // Any failure while queuing becomes a 500 response that carries the exception message, or
        // its class name when there is no message. No success message is logged in that case.
        try {
            ticket.initiateTaskExecution(aTaskType);
        } catch (Exception aE) {
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileInitiate");
            lMessage = String.format(lMessage, aTaskType.getPublicName());
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage).failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        lMessage = String.format(ResourceHelper.getInstance().getLocalizedString(DsController.class, "taskInitiated"), aTaskType.getPublicName());
        logger.info(getLogMessage(lMessage));
        return ResponseHelper.builder(lMessage).build();
    }

    /**
     * The outcome of a completed task: its status, with the verify results of each signer for
     * verification and modification.
     */
    private Response getResult(ETaskType aTaskType) {
        logger.info(getLogMessage(String.format(ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToGetResult"),
                aTaskType.getPublicName())));
        ITicket ticket = getTicket();
        // Queued, running or never-started tasks are answered by the helper's not-complete
        // response, before any result is read.
        if (ticket.getStateForTask(aTaskType) != ETaskState.COMPLETE) {
            return ResponseHelper.getNotCompleteTask(getTicketUuid(), ticket, aTaskType);
        }
        ITaskResult<?> taskResult = ticket.getResultFotTask(aTaskType);
        // An UNIDENTIFIED status gets its own response and never reaches the success or failure
        // branch below.
        if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED) {
            return ResponseHelper.getUnidentifiedOperation(getTicketUuid(), aTaskType);
        }
        // Every status other than SUCCESS is reported as a failure with HTTP 500. A null error
        // description is written as the text "null".
        boolean success = taskResult.getStatus() == ETaskResultStatus.SUCCESS;
        String lMessage = String.format(ResourceHelper.getInstance().getLocalizedString(DsController.class,
                success ? "taskSucceeded" : "taskFailed"), aTaskType.getPublicName());
        logger.info(getLogMessage(lMessage));
        JsonObjectBuilder job = Json.createObjectBuilder().add("message", lMessage);
        if (!success) {
            job.add("failureCause", String.valueOf(taskResult.getErrorDescription()));
        }
        // Only verification and modification carry per-signer results. Their data is read as a
        // collection of IDsVerifyResult. The finally block releases it even when building the JSON
        // throws.
        if (aTaskType != ETaskType.ES_CREATE) {
            try {
                job.add("verifyResults", toJson((Collection<?>) taskResult.acquireData()));
            } finally {
                taskResult.releaseData();
            }
        }
        return Response.status(success ? Response.Status.OK : Response.Status.INTERNAL_SERVER_ERROR).entity(job.build()).build();
    }

    /**
     * Builds one JSON object per signer. Certificate info, signing time and content timestamp
     * appear only when present. signatureTsVerifyResult is always written, as an empty array when
     * the signer has no signature timestamps. The four format and type fields are added only for
     * IDsModifyResult entries.
     */
    private static JsonArrayBuilder toJson(Collection<?> aResults) {
        JsonArrayBuilder jab = Json.createArrayBuilder();
        for (Object o : aResults) {
            IDsVerifyResult r = (IDsVerifyResult) o;
            JsonObjectBuilder job = Json.createObjectBuilder()
                    .add("isValid", r.isValid())
                    .add("isUntrustedValid", r.isUntrustedValid())
                    .add("status", r.getStatus().toString())
                    .add("failureCause", String.valueOf(r.getFailureCause()));
            r.getSignerCertInfo().ifPresent(ci -> job.add("signerCertificateInfo", new CertificateInfo(ci).getJsonObject()));
            r.getSigningDateTime().ifPresent(d -> job.add("signingDateTime", Util.getIso8601Date(d)));
            r.getContentTsVerifyResult().ifPresent(ts -> job.add("contentTsVerifyResult", toJson(ts)));
            JsonArrayBuilder signatureTs = Json.createArrayBuilder();
            r.getSignatureTsVerifyResult().forEach(ts -> signatureTs.add(toJson(ts)));
            job.add("signatureTsVerifyResult", signatureTs);
            if (r instanceof IDsModifyResult) {
                IDsModifyResult m = (IDsModifyResult) r;
                job.add("previousSignatureFormat", m.getPreviousSignatureFormat().toString())
                        .add("currentSignatureFormat", m.getCurrentSignatureFormat().toString())
                        .add("previousSignatureType", m.getPreviousSignatureType().toString())
                        .add("currentSignatureType", m.getCurrentSignatureType().toString());
            }
            jab.add(job);
        }
        return jab;
    }

    /**
     * createdDateTime becomes "" when the timestamp has no creation date, since getIso8601Date
     * maps null to the empty string.
     */
    private static JsonObjectBuilder toJson(IDsEmbedTimestampVerifyResult aTs) {
        JsonObjectBuilder job = Json.createObjectBuilder()
                .add("createdDateTime", Util.getIso8601Date(aTs.getCreatedDateTime()))
                .add("isValid", aTs.isValid())
                .add("isFailure", aTs.isFailure());
        // The serial number is written as uppercase hex without a prefix, for example 255 gives
        // "FF".
        aTs.getTsaCertificateSerialNumber().ifPresent(s -> job.add("tsaCertificateSerialNumber", s.toString(16).toUpperCase()));
        return job;
    }

    /**
     * The new signature (ES_CREATE) or the modified one (ES_MODIFY).
     */
    private Response getSignature(ETaskType aTaskType, MediaType aMediaType) {
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToGetDs")));
        checkModelAndTmServiceState();
        ITicket ticket = getTicket();
        // At most one of these two is set, depending on the task type. The finally block releases
        // whichever was acquired.
        DataStorage<?> ds = null;
        ITaskResult<?> taskResult = null;
        try {
            Object data;
            if (aTaskType == ETaskType.ES_CREATE) {
                taskResult = ticket.getResultFotTask(aTaskType);
                data = taskResult.acquireData();
            } else {
                ds = ticket.getContext().getServiceDataForTask(ETaskDataType.MODIFIED_SIGNATURE);
                data = ds.acquireData();
            }
            // Anything that is not a byte array, including null when nothing is stored yet, is
            // answered with 400 rather than an empty body.
            if (!(data instanceof byte[])) {
                String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "noDsData");
                logger.warn(getLogMessage(lMessage));
                return ResponseHelper.builder(lMessage).status(Response.Status.BAD_REQUEST).build();
            }
            // The requested media type decides whether the bytes go out base64-encoded in JSON or
            // raw.
            return ResponseHelper.getDataByType((byte[]) data, aMediaType);
        } finally {
            if (taskResult != null) {
                taskResult.releaseData();
            }
            if (ds != null) {
                ds.releaseData();
            }
        }
    }

    /**
     * A POST without a JSON body gives a null map. Replacing it with an empty map means initiate
     * can call getOrDefault and get without null checks.
     */
    private static Map<String, String> orEmpty(Map<String, String> aObj) {
        return aObj == null ? Collections.emptyMap() : aObj;
    }

    @POST
    @Path("/creator")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createDs(Map<String, String> aObj) {
        // The body may carry keyStorePassword for conventional stores, key store parameters for
        // the others, and accessTokenUuid.
        return initiate(ETaskType.ES_CREATE, orEmpty(aObj));
    }

    @GET
    @Path("/creator")
    @CacheHeader
    public Response getDsCreateResult() {
        return getResult(ETaskType.ES_CREATE);
    }

    @GET
    @Path("/creator/base64Data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64Ds() {
        return getSignature(ETaskType.ES_CREATE, MediaType.APPLICATION_JSON_TYPE);
    }

    @GET
    @Path("/creator/data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryDs() {
        return getSignature(ETaskType.ES_CREATE, MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    @POST
    @Path("/verifier")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    public Response verifyDs() {
        // Verification takes no body values. The empty map leaves conventional stores with
        // password "" and gives other stores empty temporary parameters.
        return initiate(ETaskType.ES_VERIFY, Collections.emptyMap());
    }

    @GET
    @Path("/verifier")
    @CacheHeader
    public Response getDsVerifyResult() {
        return getResult(ETaskType.ES_VERIFY);
    }

    @POST
    @Path("/modifier")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response modifyDs(Map<String, String> aObj) {
        // Modification takes the same key store values as creation but never reads or spends an
        // access token.
        return initiate(ETaskType.ES_MODIFY, orEmpty(aObj));
    }

    @GET
    @Path("/modifier")
    @CacheHeader
    public Response getDsModifyResult() {
        return getResult(ETaskType.ES_MODIFY);
    }

    @GET
    @Path("/modifier/base64Data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64ModifiedDs() {
        return getSignature(ETaskType.ES_MODIFY, MediaType.APPLICATION_JSON_TYPE);
    }

    @GET
    @Path("/modifier/data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryModifiedDs() {
        return getSignature(ETaskType.ES_MODIFY, MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }
}
