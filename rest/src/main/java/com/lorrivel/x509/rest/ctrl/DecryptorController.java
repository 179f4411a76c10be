package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.DataDecryptTask;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Обеспечивает дешифрование данных и получение результатов дешифрования.
 */
@Path("/{v:ticket|context}/{uuid}/decryptor")
@Produces("application/json;charset=utf-8")
public class DecryptorController extends TicketAwareCtrl {

    //
    // СТАТИЧЕСКИЙ БЛОК
    //

    static {
        // Runs once when the class loads, so TaskFactory can resolve the DECRYPTION task type
        // before any ticket on this controller starts it.
        TaskFactory.registerTaskImplementation(ETaskType.DECRYPTION, DataDecryptTask.class);
    }

    //
    // МЕТОДЫ
    //

    /**
     * Обрабатывает запрос на дешифрование данных.
     *
     * После запуска дешифрования можно будет извлечь его результаты.
     *
     * @param aKeyStorePassword
     *          пароль к ключевой паре в виде строки (по таковому производится доступ к ключевой паре)
     * @return
     *          результат инициации по дешифрованию данных
     */
    private Response decrypt(String aKeyStorePassword) {
        String lMessage = ResourceHelper.getInstance().
            getLocalizedString(DecryptorController.class, "requestToDecryptData");
        logger.info(getLogMessage(lMessage));
        ITicket ticket = getTicket();

        // Устанавливаем пароль
        ticket.getContext().setKeyStorePassword(aKeyStorePassword);

        // Выполняем инициацию дешифрования
        try {
            // The password has already been written into the ticket context, and it stays there if
            // this call fails. Any exception becomes a 500 response whose failure cause is the
            // exception message.
            ticket.initiateTaskExecution(ETaskType.DECRYPTION);
        } catch(Exception aE) {
            lMessage = ResourceHelper.getInstance().
                getLocalizedString(DecryptorController.class, "failureWhileDataDecryptInit");
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage).
                failureCause(Util.getExceptionMessage(aE)).
                status(Response.Status.INTERNAL_SERVER_ERROR).
                build();
        }

        // Иначе все хорошо
        lMessage = ResourceHelper.getInstance().
            getLocalizedString(DecryptorController.class, "initDataDecrypt");
        logger.info(getLogMessage(lMessage));
        // Success here means only that decryption was started. The outcome has to be read later
        // through the GET endpoint.
        return ResponseHelper.builder(lMessage).
            build();
    }

    /**
     * Метод предназначен для извлечения дешифрованных данных.
     *
     * Для получения дешифрованных данных нужно вызвать конечные точки /data или /base64Data. При этом первая
     * из них позволит получить бинарные данные, а вторая – данные, закодированные в Base-64.
     *
     * @param aResponseMediaType
     *          Медиа-тип возвращаемого сообщения
     * @return
     *          дешифрованные данные
     */
    private Response getDecryptedData(MediaType aResponseMediaType) {
        // Информируем пользователя о запросе
        String lMessage = ResourceHelper.getInstance().
            getLocalizedString(DecryptorController.class, "requestToGetDecryptedData");
        logger.info(getLogMessage(lMessage));
        ITicket ticket = getTicket();

        // Unlike getDecryptorResult, this path does not check the task state first. A missing data
        // array gives 400.
        ITaskResult<?> taskResult = ticket.getResultFotTask(ETaskType.DECRYPTION);
        try {
            // acquireData is paired with releaseData in the finally block. Release therefore
            // happens after the response is built, and also when the cast or the response building
            // throws. The cast assumes the decryption result holds a byte array.
            byte lArray[] = (byte[]) taskResult.acquireData();
            if(lArray == null) {
                lMessage = ResourceHelper.getInstance().
                    getLocalizedString(DecryptorController.class, "noDecryptedData");
                logger.warn(getLogMessage(lMessage));
                return ResponseHelper.builder(lMessage).
                    status(Response.Status.BAD_REQUEST).
                    build();
            } else {
                // The media type picks the output form: raw bytes for /data, Base-64 inside JSON
                // for /base64Data.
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
     * Производит запуск дешифрования
     *
     * @param aObj
     *          параметры, используемые для дешифрования данных
     * @return
     *          ответ сервера
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response decryptWithParams(Map<String, String> aObj) {
        // A null body is treated as an empty map. The password then falls back to "" and a
        // non-CONVENTIONAL key store gets empty temporary parameters.
        aObj = (aObj == null) ? Collections.<String, String>emptyMap() : aObj;
        IKeyStoreSpecification keyStoreSpecification = this.getTicket().getContext().getKeyStoreSpecification();

        // Only non-CONVENTIONAL key stores get the whole request map as temporary parameters,
        // including its keyStorePassword entry. CONVENTIONAL ones use just the password.
        if(keyStoreSpecification.getKeyStoreType() != EKeyStoreType.CONVENTIONAL) {
            keyStoreSpecification.setTemporaryParameters(aObj);
        }

        return this.decrypt(aObj.getOrDefault("keyStorePassword", ""));
    }

    /**
     * Производит запуск дешифрования
     *
     * @return
     *          ответ сервера
     */
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    public Response decryptWithoutParams() {
        // A text/plain POST carries no parameters, so decryption starts with an empty password.
        return this.decrypt("");
    }

    /**
     * Извлекает результаты дешифрования.
     *
     * Для извлечения результатов дешифрования нужно вызвать данную конечную точку. После этого можно будет извлечь
     * бинарные результаты или результаты в формате Base-64.
     */
    @GET
    @CacheHeader
    public Response getDecryptorResult() {
        // Информируем пользователя о запросе и проверяем состояние
        String lMessage = ResourceHelper.getInstance().
            getLocalizedString(DecryptorController.class, "requestToGetDataDecryptResult");
        logger.info(getLogMessage(lMessage));
        ITicket ticket = getTicket();
        // Results are refused until the task reaches COMPLETE. The reply for an unfinished task is
        // built from the ticket's current state.
        if(ticket.getStateForTask(ETaskType.DECRYPTION) != ETaskState.COMPLETE) {
            return ResponseHelper.getNotCompleteTask(getTicketUuid(), ticket, ETaskType.DECRYPTION);
        }

        // Проверяем результат и возвращаем ответ
        ITaskResult<?> taskResult = ticket.getResultFotTask(ETaskType.DECRYPTION);
        Response lResponse;
        // UNIDENTIFIED is checked before the failure branch, so it gets its own response instead
        // of a 500.
        if(taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED) {
            return ResponseHelper.getUnidentifiedOperation(getTicketUuid(), ETaskType.DECRYPTION);
        }
        // Any status other than SUCCESS or UNIDENTIFIED becomes a 500 carrying the task's error
        // description.
        if(taskResult.getStatus() != ETaskResultStatus.SUCCESS) {
            lMessage = ResourceHelper.getInstance().
                getLocalizedString(DecryptorController.class, "dataHasntDecrypted");

            lResponse = ResponseHelper.builder(lMessage).
                failureCause(taskResult.getErrorDescription()).
                status(Response.Status.INTERNAL_SERVER_ERROR).
                build();
        } else {
            lMessage = ResourceHelper.getInstance().
                getLocalizedString(DecryptorController.class, "dataDecryptedSuccessfully");
            lResponse = ResponseHelper.builder(lMessage).
                build();
        }

        // Reached only for SUCCESS or failure results. The early returns above log nothing here.
        logger.info(getLogMessage(lMessage));
        return lResponse;
    }

    /**
     * Позволяет получить дешифрованные данные, закодированные в Base-64, в виде JSON.
     *
     * Для получения дешифрованных данных нужно вызвать данную конечную точку. При этом извлекаются данные, полученные в
     * результате дешифрования.
     */
    @GET
    @Path("/base64Data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64DecryptedData() {
        return this.getDecryptedData(MediaType.APPLICATION_JSON_TYPE);
    }

    /**
     * Позволяет получить дешифрованные данные в виде массива байтов.
     *
     * Для получения дешифрованных данных нужно вызвать данную конечную точку. При этом извлекаются данные, полученные в
     * результате дешифрования.
     */
    @GET
    @Path("/data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryDecryptedData() {
        return this.getDecryptedData(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }
}
