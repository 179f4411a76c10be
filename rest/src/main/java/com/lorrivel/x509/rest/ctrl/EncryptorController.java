package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.DataEncryptTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Обеспечивает зашифровывание данных и получение результатов зашифровывания.
 */
@Path("/{v:ticket|context}/{uuid}/encryptor")
@Produces("application/json;charset=utf-8")
@RequestScoped
public class EncryptorController extends TicketAwareCtrl {

    //
    // СТАТИЧЕСКИЙ БЛОК
    //

    static {
        // Runs once when the class loads, so TaskFactory can resolve the ENCRYPTION task type
        // before any ticket on this controller starts it.
        TaskFactory.registerTaskImplementation(ETaskType.ENCRYPTION, DataEncryptTask.class);
    }

    //
    // МЕТОДЫ
    //

    /**
     * Обрабатывает запрос на зашифровывание данных.
     *
     * После запуска зашифровывания можно будет извлечь его результаты.
     *
     * @param aKeyStorePassword
     *          пароль к ключевой паре в виде строки (по таковому производится доступ к ключевой паре)
     * @return
     *          результат инициации по зашифровыванию данных
     */
    private Response encrypt(String aKeyStorePassword) {
        String lMessage = ResourceHelper.getInstance().
            getLocalizedString(EncryptorController.class, "requestToEncryptData");
        logger.info(getLogMessage(lMessage));
        // The state check runs before the ticket is fetched and before the password is written
        // into its context.
        checkModelAndTmServiceState();

        ITicket ticket = getTicket();

        // Устанавливаем пароль
        ticket.getContext().setKeyStorePassword(aKeyStorePassword);

        // Выполняем инициацию зашифровывания
        try {
            // Any exception becomes a 500 response with the exception message. The password set
            // above stays in the context.
            ticket.initiateTaskExecution(ETaskType.ENCRYPTION);
        } catch(Exception aE) {
            // An exception without a message also gets its stack trace printed to standard error,
            // besides the logger entry.
            if(aE.getMessage() == null) {
                aE.printStackTrace();
            }

            lMessage = ResourceHelper.getInstance().
                getLocalizedString(EncryptorController.class, "failureWhileDataEncryptInit");
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage).
                failureCause(Util.getExceptionMessage(aE)).
                status(Response.Status.INTERNAL_SERVER_ERROR).
                build();
        }

        // Иначе все хорошо
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "initDataEncrypt");
        logger.info(getLogMessage(lMessage));

        // Success means only that encryption was started. The outcome is read later through the
        // GET endpoint.
        return ResponseHelper.builder(lMessage).
            build();
    }

    /**
     * Метод предназначен для извлечения зашифрованных данных.
     *
     * Для получения зашифрованных данных нужно вызвать конечные точки /data или /base64Data. При этом первая
     * из них позволит получить бинарные данные, а вторая – данные, закодированные в Base-64.
     * 
     * @param aResponseMediaType 
     *          Медиа-тип возвращаемого сообщения
     * @return
     *          зашифрованные данные
     */
    private Response getEncryptedData(MediaType aResponseMediaType) {
        // Информируем пользователя о запросе и проверяем состояние
        String lMessage = ResourceHelper.getInstance().
            getLocalizedString(EncryptorController.class, "requestToGetEncryptedData");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();

        ITicket ticket = getTicket();

        // There is no task-state check on this path. A missing data array gives 400.
        ITaskResult<?> taskResult = ticket.getResultFotTask(ETaskType.ENCRYPTION);
        try {
            // acquireData is paired with releaseData in the finally block. Release happens after
            // the response is built, and also when the cast or the response building throws. The
            // cast assumes the encryption result holds a byte array.
            byte lArray[] = (byte[]) taskResult.acquireData();
            if(lArray == null) {
                lMessage = ResourceHelper.getInstance().
                    getLocalizedString(EncryptorController.class, "noEncryptedData");
                logger.warn(getLogMessage(lMessage));
                return ResponseHelper.builder(lMessage).
                    status(Response.Status.BAD_REQUEST).
                    build();
            } else {
                // The media type picks raw bytes for /data or Base-64 inside JSON for /base64Data.
                return ResponseHelper.getDataByType(lArray, aResponseMediaType);
            }
        } finally {
           taskResult.releaseData();
        }
    }

    //
    // КОНЕЧНЫЕ ТОЧКИ
    //
    
    /**
     * Производит загрузку сертификатов получателей
     *
     * @param aObj
     *          base64 данные сертификатов
     * @return
     *          ответ сервера
     */    
    @POST
    @Path("/certificates")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response uploadRecipientCertificateBase64(JsonObject aObj) {
    
    //Проверка модели
        ServiceManager.getModel();       
        // A missing body or a missing field gives 400. A field that is present but not an array
        // makes getJsonArray throw instead of returning null.
        if (aObj == null || aObj.getJsonArray(RECIPIENT_CERTIFICATES) == null) {
            String lMessage = ResourceHelper.getInstance().
                getLocalizedString(EncryptorController.class, "noRecipientCertificatesData");
            logger.warn(getLogMessage(lMessage));
            return ResponseHelper.builder(lMessage).
                status(Response.Status.BAD_REQUEST).
                build();
        } else {
            // Информируем пользователя о запросе и проверяем состояние
            String lMessage = ResourceHelper.getInstance().
                getLocalizedString(EncryptorController.class, "requestToUploadRecipientCertificates");
            logger.info(getLogMessage(lMessage));
            checkModelAndTmServiceState();

            ITicket ticket = getTicket();
            
            JsonArray ja = aObj.getJsonArray(RECIPIENT_CERTIFICATES);            
            // The list collects certificates from every array item. One item may yield several
            // certificates.
            List<CCX509CertificateInfo> certificateInfos = new ArrayList<>();   
            // Преобразуем данные и сохраняем информацию в контекст
            try {
                // The first bad item aborts the whole upload with a 500. This covers a non-string
                // element, invalid Base-64, or data that cannot be loaded as certificates. Nothing
                // is stored, because saving happens only after the loop.
                for(JsonValue item: ja) {
                    String base64Data = ((JsonString)item).getString();            
                    byte certBytes[] = Base64.getDecoder().decode(base64Data);
                    Collection<? extends CCX509CertificateInfo> ci = CCX509Context.loadCertificates(new ByteArrayInputStream(certBytes));
                    certificateInfos.addAll(ci);
                }
            } catch(Exception aE) {
                if(aE.getMessage() == null) {
                    aE.printStackTrace();
                }

                lMessage = ResourceHelper.getInstance().
                    getLocalizedString(EncryptorController.class, "failureWhileUploadRecipientCertificates");
                logger.error(getLogMessage(lMessage), aE);
                return ResponseHelper.builder(lMessage).
                    failureCause(Util.getExceptionMessage(aE)).
                    status(Response.Status.INTERNAL_SERVER_ERROR).
                    build();
            }

            // Reached only when every item was loaded. An empty array stores an empty list.
            ticket.getContext().getServiceDataForTask(ETaskDataType.RECIPIENT_CERTIFICATES).
                setData(certificateInfos);
        
            // Иначе все хорошо
            lMessage = ResourceHelper.getInstance().
                getLocalizedString(EncryptorController.class, "uploadRecipientCertificatesOk");
            logger.info(getLogMessage(lMessage));
        
            return ResponseHelper.builder(lMessage).
                build();
        }
    }

    /**
     * Производит загрузку файла(ов) сертификата(ов)
     *
     * @param aUploadedInputStream
     *          бинарные данные сертификата(ов)
     * @return
     *          ответ сервера
     */
    @POST
    @Path("/certificates")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response uploadRecipientCertificateBinary(InputStream aUploadedInputStream) {

        // Информируем пользователя о запросе и проверяем состояние
        String lMessage = ResourceHelper.getInstance().
            getLocalizedString(EncryptorController.class, "requestToUploadRecipientCertificates");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();

        ITicket ticket = getTicket();

        List<CCX509CertificateInfo> certificateInfos = new ArrayList<>();
        // Преобразуем данные и сохраняем информацию в контекст
        try {
            // The stream may hold several certificates, and all of them are collected. A load
            // failure returns a 500 before anything is stored.
            Collection<? extends CCX509CertificateInfo> ci = CCX509Context.loadCertificates(aUploadedInputStream);
                certificateInfos.addAll(ci);
        } catch(Exception aE) {
            if(aE.getMessage() == null) {
                aE.printStackTrace();
            }

            lMessage = ResourceHelper.getInstance().
                getLocalizedString(EncryptorController.class, "failureWhileUploadRecipientCertificates");
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage).
                failureCause(Util.getExceptionMessage(aE)).
                status(Response.Status.INTERNAL_SERVER_ERROR).
                build();
        }

        // Reached only after a successful load, so the context never receives a partly read list.
        ticket.getContext().getServiceDataForTask(ETaskDataType.RECIPIENT_CERTIFICATES).
            setData(certificateInfos);
        
        // Иначе все хорошо
        lMessage = ResourceHelper.getInstance().
            getLocalizedString(EncryptorController.class, "uploadRecipientCertificatesOk");
        logger.info(getLogMessage(lMessage));
        
        return ResponseHelper.builder(lMessage).
            build();
    }

    /**
     * Производит запуск зашифровывания
     *
     * @param aObj
     *          параметры для шифрования данных
     * @return
     *          ответ сервера
     */    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response encryptWithParams(Map<String, String> aObj) {
        // A null body is treated as an empty map. The password then falls back to "" and a
        // non-CONVENTIONAL key store gets empty temporary parameters.
        aObj = (aObj == null) ? Collections.<String, String>emptyMap() : aObj;
        IKeyStoreSpecification keyStoreSpecification = this.getTicket().getContext().getKeyStoreSpecification();

        // Only non-CONVENTIONAL key stores get the whole map as temporary parameters, including
        // its keyStorePassword entry.
        if(keyStoreSpecification.getKeyStoreType() != EKeyStoreType.CONVENTIONAL) {
            keyStoreSpecification.setTemporaryParameters(aObj);
        }
        
        return this.encrypt(aObj.getOrDefault("keyStorePassword", ""));
    }

    /**
     * Производит запуск зашифровывания
     *
     * @return
     *          ответ сервера
     */
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    public Response encryptWithoutParams() {
        // A text/plain POST carries no parameters, so encryption starts with an empty password.
        return this.encrypt("");
    }

    /**
     * Извлекает результаты зашифровывания.
     *
     * Для извлечения результатов зашифровывания нужно вызвать данную конечную точку. После этого можно будет извлечь бинарные
     * результаты или результаты в формате Base-64.
     */
    @GET
    @CacheHeader
    public Response getEncryptorResult() {
        // Информируем пользователя о запросе и проверяем состояние
        String lMessage = ResourceHelper.getInstance().
            getLocalizedString(EncryptorController.class, "requestToGetDataEncryptResult");
        logger.info(getLogMessage(lMessage));

        ITicket ticket = getTicket();
        // Results are refused until the task reaches COMPLETE. The reply for an unfinished task is
        // built from the ticket's current state.
        if(ticket.getStateForTask(ETaskType.ENCRYPTION) != ETaskState.COMPLETE) {
            return ResponseHelper.getNotCompleteTask(getTicketUuid(), ticket, ETaskType.ENCRYPTION);
        }

        // Проверяем результат и возвращаем ответ
        ITaskResult<?> taskResult = ticket.getResultFotTask(ETaskType.ENCRYPTION);
        Response lResponse;
        // UNIDENTIFIED is checked before the failure branch, so it gets its own response instead
        // of a 500.
        if(taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED) {
            return ResponseHelper.getUnidentifiedOperation(getTicketUuid(), ETaskType.ENCRYPTION);
        }

        // Any status other than SUCCESS or UNIDENTIFIED becomes a 500 carrying the task's error
        // description.
        if(taskResult.getStatus() != ETaskResultStatus.SUCCESS) {
            lMessage = ResourceHelper.getInstance().
                getLocalizedString(EncryptorController.class, "dataHasntEncrypted");

            lResponse = ResponseHelper.builder(lMessage).
                failureCause(taskResult.getErrorDescription()).
                status(Response.Status.INTERNAL_SERVER_ERROR).
                build();
        } else {
            lMessage = ResourceHelper.getInstance().
                getLocalizedString(EncryptorController.class, "dataEncryptedSuccessfully");
            lResponse = ResponseHelper.builder(lMessage).
                build();
        }

        // Reached only for SUCCESS or failure results. The early returns above log nothing here.
        logger.info(getLogMessage(lMessage));

        return lResponse;
    }

    /**
     * Позволяет получить зашифрованные данные, закодированные в Base-64, в виде JSON.
     *
     * Для получения зашифрованных данных нужно вызвать данную конечную точку. При этом извлекаются данные, полученные в
     * результате зашифровывания.
     */
    @GET
    @Path("/base64Data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64EncryptedData() {
        return this.getEncryptedData(MediaType.APPLICATION_JSON_TYPE);
    }

    /**
     * Позволяет получить зашифрованные данные в виде массива байтов.
     *
     * Для получения зашифрованных данных нужно вызвать данную конечную точку. При этом извлекаются данные, полученные в
     * результате зашифровывания.
     */
    @GET
    @Path("/data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryEncryptedData() {
        return this.getEncryptedData(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    //
    // ПОЛЯ
    //
    
    // Имя поля JSON с сертификатами получателей
    private final String RECIPIENT_CERTIFICATES = "recipientCertificates";
    // Имя поля JSON с данными в формате Base-64
    private final String BASE64_DATA = "base64Data";
}
