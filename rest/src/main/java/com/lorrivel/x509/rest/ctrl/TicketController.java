/*
 * Exposes a JAX-RS resource addressed by a ticket or context UUID in the path. It checks, creates
 * and deletes the ticket, stores uploaded payload data on the ticket's context, attaches metadata
 * to that payload and sets signing options. The injected uuid field feeds the handlers directly
 * and reaches the TicketAwareCtrl base class through getTicketUuid. All data upload variants,
 * including fetching from a URL, funnel into uploadData, which copies the stream into an
 * UploadDataOutputStream and stores it as a PayloadDataContainer. Metadata can only be set after
 * payload data exists, because setMetaData needs a stored container to update.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.EDataToSignQualifier;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETimestampVerifyOption;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Responses are JSON in UTF-8, and request scope gives each request its own instance, so the uuid
 * field holds only the current request's path value.
 */
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
@RequestScoped

@Path(value = "/{v:ticket|context}/{uuid}")
public class TicketController extends TicketAwareCtrl {

    private final String UPLOAD_FILE_PARAMETER_NAME = "uploadTicketData";


    /**
     * Injected from the {uuid} path segment; checkTicketExistence, createTicketWithUuid and
     * deleteTicket read it directly.
     */
    @PathParam("uuid")
    private String uuid;


    /**
     * Copies the whole stream into memory and stores it as the ticket's payload; aMetaData becomes
     * the container's metadata, which is the file name for multipart uploads and empty for every
     * other caller.
     */
    private Response uploadData(InputStream aUploadedInputStream, String aMetaData) {
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TicketController.class, "requestToUploadSessionData")));
        checkModelAndTmServiceState();
        ITicket ticket = this.getTicket();


        // The request's Content-Length sizes the output buffer up front; the servlet API returns
        // -1 when the length is unknown, and for the URL variant this is the length of the JSON
        // body, not of the fetched data.
        int arrayBufferSize = this.httpServletRequest.getContentLength();
        byte[] readBuffer = new byte[1024];

        try (UploadDataOutputStream os = new UploadDataOutputStream(arrayBufferSize)) {
            // The stream is read in 1024-byte chunks until read returns -1 at end of stream; for
            // example a 2500-byte body arrives as 1024, 1024 and 452 bytes before the loop ends.
            int rc = aUploadedInputStream.read(readBuffer);
            while (rc > 0) {
                os.write(readBuffer, 0, rc);
                rc = aUploadedInputStream.read(readBuffer);
            }

            // The container is built from the filled stream while still inside the
            // try-with-resources, before the stream is closed.
            PayloadDataContainer pdc = new PayloadDataContainer(os);
            pdc.setMetaData(aMetaData);

            // Stores the container in the context's payload storage, where setMetaData later
            // reaches it through acquireData.
            ticket.getContext().getPayloadData().setData(pdc);
            final String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "sessionDataSuccessFullyUpload");
            logger.info(getLogMessage(MESSAGE));
            return ResponseHelper.builder(MESSAGE).build();
        } catch (IOException aE) {
            final String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "failureWhileUploadSessionData");
            logger.error(getLogMessage(MESSAGE), aE);
            return ResponseHelper.builder(MESSAGE)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }


    }

    /**
     * Only http and https pass, compared case-insensitively, so schemes such as file or ftp are
     * rejected with 400 before any connection is opened.
     */
    private static boolean isAllowedDataUrl(URL aUrl) {
        String scheme = aUrl.getProtocol();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Supplies the path UUID to the TicketAwareCtrl base class.
     */
    @Override
    protected String getTicketUuid() {
        return this.uuid;
    }

    /**
     * Answers 410 Gone when the model has no ticket for the UUID and 200 otherwise, with no body
     * in either case; unlike the other handlers it does not call checkModelAndTmServiceState.
     */
    @GET
    @CacheHeader
    public Response checkTicketExistence() {
        IModel m = ServiceManager.getModel();

        if (m.getTicket(uuid) == null) {
            return Response.status(Response.Status.GONE).build();
        }

        return Response.ok().build();
    }

    /**
     * Delegates creation to TicketComplementController, passing the client URL and the UUID from
     * the path.
     */
    @POST
    public Response createTicketWithUuid() {
        return TicketComplementController.createTicket(this.getClientUrl(), this.uuid);
    }


    @DELETE
    @CacheHeader
    public Response deleteTicket() {
        IModel m = ServiceManager.getModel();

        final String LOG_MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "requestToDeleteSession");
        logger.info(getLogMessage(LOG_MESSAGE));
        checkModelAndTmServiceState();
        // The returned ticket is discarded; the call makes the ticket lookup run before
        // deleteTicket.
        this.getTicket();

        m.deleteTicket(uuid);

        final String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "sessionDeleted");

        logger.info(getLogMessage(MESSAGE));
        // The response echoes the deleted UUID.
        return ResponseHelper.builder(MESSAGE)
                .ticketUuid(uuid).build();
    }

    /**
     * Accepts either a url key, whose content is fetched and stored, or a base64Data key, which is
     * decoded and stored; url wins when both are present.
     */
    @POST
    @Path(value = "/data")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response uploadBase64Data(JsonObject aObj) {
        if (aObj.containsKey("url")) {
            try {
                String u = aObj.getString("url");
                // The state and ticket checks run before the URL is parsed or fetched.
                checkModelAndTmServiceState();
                this.getTicket();

                // A malformed URL throws MalformedURLException, which is an IOException, so it
                // lands in the 500 branch below rather than giving a 400.
                URL dataUrl = new URL(u);
                if (!isAllowedDataUrl(dataUrl)) {
                    final String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "failureWhileUploadSessionData");
                    logger.warn(getLogMessage(MESSAGE));
                    return ResponseHelper.builder(MESSAGE)
                            .failureCause("Unsupported data URL")
                            .status(Response.Status.BAD_REQUEST).build();
                }

                // The cast holds because only http and https URLs reach this point.
                HttpURLConnection uc = (HttpURLConnection) dataUrl.openConnection();

                // The connect timeout is 10 s (10 * 1000 ms) and the read timeout is 2 min (2 * 60
                // * 1000 = 120000 ms).
                uc.setConnectTimeout(10 * 1000);
                uc.setReadTimeout(2 * 60 * 1000);

                // The fetched body is read fully into a byte array and wrapped again, so
                // uploadData copies it like any other stream, with empty metadata.
                return uploadData(new ByteArrayInputStream(Util.toByteArray(uc.getInputStream(), 0)), "");
            } catch (IOException aE) {
                final String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "failureWhileUploadSessionData");
                logger.error(getLogMessage(MESSAGE), aE);
                return ResponseHelper.builder(MESSAGE)
                        .failureCause(Util.getExceptionMessage(aE))
                        .status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }

        } else {
            ByteArrayInputStream ais;
            try {
                // A missing key, a non-string value or invalid Base64 all land in the catch below
                // and give 400, so a request with neither url nor base64Data is rejected here.
                String base64Data = aObj.getString("base64Data");

                Base64.Decoder decoder = Base64.getDecoder();
                byte[] b = decoder.decode(base64Data);

                ais = new ByteArrayInputStream(b);

            } catch (Exception e) {
                String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "wrongParameterUploadBase64Data");
                logger.warn(getLogMessage(MESSAGE), e);
                return ResponseHelper.builder(MESSAGE)
                        .status(Response.Status.BAD_REQUEST).build();
            }

            // Decoding happens before uploadData, so a bad payload never reaches the state and
            // ticket checks.
            return uploadData(ais, "");
        }
    }

    @POST
    @Path(value = "/data")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response uploadFileData(@FormDataParam(UPLOAD_FILE_PARAMETER_NAME) InputStream aUploadedInputStream,
                                   @FormDataParam(UPLOAD_FILE_PARAMETER_NAME) FormDataContentDisposition aFileDetail) {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "noParameterInRequest");

        // A missing form field, or a part without a file name, gives 400 with the field name
        // formatted into the localized message.
        if (aUploadedInputStream == null || aFileDetail == null || aFileDetail.getFileName() == null) {
            String MESSAGE = String.format(lMessage, UPLOAD_FILE_PARAMETER_NAME);
            logger.warn(getLogMessage(MESSAGE));
            return ResponseHelper.builder(MESSAGE)
                    .status(Response.Status.BAD_REQUEST).build();
        }

        // The submitted file name becomes the payload metadata.
        return uploadData(aUploadedInputStream, aFileDetail.getFileName());
    }


    @POST
    @Path(value = "/data")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response uploadBinaryData(InputStream aUploadedInputStream) {
        // Raw octet-stream bodies are stored with empty metadata.
        return uploadData(aUploadedInputStream, "");
    }


    @PUT
    @Path(value = "/metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setMetaData(JsonObject aObj) {
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TicketController.class, "requestToUploadMetadata")));
        checkModelAndTmServiceState();
        ITicket ticket = this.getTicket();

        String metaData;
        try {
            // A missing or non-string metaData value throws, which turns into a 400 here before
            // the payload storage is touched.
            metaData = aObj.getString("metaData");
        } catch (Exception e) {
            String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "wrongParameterFormatMetadata");
            logger.warn(getLogMessage(MESSAGE), e);
            return ResponseHelper.builder(MESSAGE)
                    .status(Response.Status.BAD_REQUEST).build();
        }

        DataStorage<PayloadDataContainer> ds = ticket.getContext().getPayloadData();
        try {
            // acquireData and releaseData bracket the access to the stored container; the finally
            // releases it on every path, including the early 400 return when no payload has been
            // uploaded yet.
            PayloadDataContainer pdc = ds.acquireData();
            if (pdc == null) {
                String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "noSessionDataBeforeUploadMetadata");
                logger.warn(getLogMessage(MESSAGE));
                return ResponseHelper.builder(MESSAGE)
                        .status(Response.Status.BAD_REQUEST).build();
            }
            // This overwrites the metadata given at upload time, such as a multipart file name.
            pdc.setMetaData(metaData);
        } finally {
            ds.releaseData();
        }

        final String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "metadataUploadOk");
        logger.info(getLogMessage(MESSAGE));
        return ResponseHelper.builder(MESSAGE).build();
    }

    @PUT
    @Path(value = "/option")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setOption(JsonObject aObj) {
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TicketController.class, "requestToSetSessionOption")));
        checkModelAndTmServiceState();
        ITicket ticket = this.getTicket();

        // Every option is optional: a key absent from the JSON reads as null and leaves that
        // context setting untouched.
        String signatureType = aObj.getString("signatureType", null);
        String embedCertificateType = aObj.getString("embedCertificateType", null);
        String embedSignatureTs = aObj.getString("embedSignatureTs", null);
        String embedDataTs = aObj.getString("embedDataTs", null);
        String signatureTsVerifyOption = aObj.getString("signatureTsVerifyOption", null);
        String dataTsVerifyOption = aObj.getString("dataTsVerifyOption", null);
        String dataToSignQualifier = aObj.getString("dataToSignQualifier", null);
        String duplicateSign = aObj.getString("duplicateSign", null);
        String caId = aObj.getString("caId", null);
        String cadesType = aObj.getString("cadesType", null);
        String nokkCompatible = aObj.getString("nokkCompatible", null);
        String skipCertValidityCheck = aObj.getString("skipCertValidityCheck", null);
        String exclusiveTaskExecutor = aObj.getString("exclusiveTaskExecutor", null);

        // Collects only the options actually applied, keyed by option name, for logging and for
        // the response.
        Map<String, String> settedOptions = new HashMap<>();

        if (signatureType != null) {
            // An unrecognized enum string gives an empty Optional, so nothing is set and nothing
            // is recorded for it; the recorded value is read back from the context after setting.
            ESignatureType.getEnumByString(signatureType).ifPresent(value -> {
                ticket.getContext().setSignatureType(value);

                settedOptions.put("signatureType", ticket.getContext().getSignatureType().toString());
            });
        }

        if (embedCertificateType != null) {
            EEmbedCertificateType.getEnumByString(embedCertificateType).ifPresent(value -> {
                ticket.getContext().setEmbedCertificateType(value);

                settedOptions.put("embedCertificateType", ticket.getContext().getEmbedCertificateType().toString());
            });
        }
        if (signatureTsVerifyOption != null) {
            ETimestampVerifyOption.getEnumByString(signatureTsVerifyOption).ifPresent(value -> {
                ticket.getContext().setSignatureTsVerifyOption(value);
                settedOptions.put("signatureTsVerifyOption", ticket.getContext().getSignatureTsVerifyOption().toString());
            });
        }

        if (dataTsVerifyOption != null) {
            ETimestampVerifyOption.getEnumByString(dataTsVerifyOption).ifPresent(value -> {
                ticket.getContext().setDataTsVerifyOption(value);
                settedOptions.put("dataTsVerifyOption", ticket.getContext().getDataTsVerifyOption().toString());
            });
        }

        if (dataToSignQualifier != null) {
            EDataToSignQualifier.getEnumByString(dataToSignQualifier).ifPresent(value -> {
                ticket.getContext().setDataToSignQualifier(value);
                settedOptions.put("dataToSignQualifier", ticket.getContext().getDataToSignQualifier().toString());
            });
        }

        if (cadesType != null) {
            // An unknown value leaves the type as UNDEFINED
            ticket.getContext().setCAdESType(ECAdEsType.UNDEFINED);
            ECAdEsType.getEnumByString(cadesType).ifPresent(value -> {
                ticket.getContext().setCAdESType(value);
            });

            // Unlike the other enum options, cadesType is always recorded once the key is present,
            // so an unknown value appears in the response as UNDEFINED's string form.
            settedOptions.put("cadesType", ticket.getContext().getCAdESType().toString());
        }

        if (embedSignatureTs != null) {
            // Boolean.valueOf is true only for "true" in any case; any other string, such as "yes"
            // or "1", sets false, while the raw string is what gets recorded, so "yes" is reported
            // although false was applied.
            boolean value = Boolean.valueOf(embedSignatureTs);
            ticket.getContext().setEmbedSignatureTs(value);
            settedOptions.put("embedSignatureTs", embedSignatureTs);
        }

        if (embedDataTs != null) {
            boolean value = Boolean.valueOf(embedDataTs);
            ticket.getContext().setEmbedDataTs(value);
            settedOptions.put("embedDataTs", embedDataTs);
        }

        if (duplicateSign != null) {
            boolean value = Boolean.valueOf(duplicateSign);
            ticket.getContext().setDuplicateSign(value);
            settedOptions.put("duplicateSign", duplicateSign);
        }

        if (caId != null) {
            // caId is stored and recorded exactly as given.
            ticket.getContext().setCaConfigId(caId);
            settedOptions.put("caId", caId);
        }

        if (nokkCompatible != null) {
            boolean value = Boolean.valueOf(nokkCompatible);
            ticket.getContext().setNokkCompatible(value);
            settedOptions.put("nokkCompatible", nokkCompatible);
        }

        if (skipCertValidityCheck != null) {
            boolean value = Boolean.valueOf(skipCertValidityCheck);
            ticket.getContext().setSkipCertValidityCheck(value);
            settedOptions.put("skipCertValidityCheck", skipCertValidityCheck);
        }

        if (exclusiveTaskExecutor != null) {
            boolean value = Boolean.valueOf(exclusiveTaskExecutor);
            ticket.getContext().setExclusiveTaskExecutor(value);
            settedOptions.put("exclusiveTaskExecutor", exclusiveTaskExecutor);
        }

        String lMessage = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "parameterSetToValue");

        // HashMap iteration order is unspecified, so the log lines need not follow the order of
        // the checks above.
        for (Map.Entry<String, String> entry : settedOptions.entrySet()) {
            logger.info(getLogMessage(String.format(lMessage, entry.getKey(), entry.getValue())));
        }

        final String MESSAGE = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "sessionOptionSetOk");
        logger.info(getLogMessage(MESSAGE));
        // The response carries the map of applied options; an empty map means no option key was
        // present or no enum value was recognized.
        return ResponseHelper.builder(MESSAGE)
                .settedOptions(settedOptions).build();
    }

}
