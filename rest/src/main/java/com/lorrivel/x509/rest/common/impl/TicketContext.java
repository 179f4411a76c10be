/*
 * Holds everything one ticket carries between requests and tasks: payload and key-store data,
 * per-type service data, a per-thread crypto-context cache, signing and verification options, and
 * an optional single-thread executor. Options are volatile fields written by request threads and
 * read by task threads, while the executor is guarded by synchronized methods. The constructor
 * reads the model from ServiceManager, so the model must be set before any Ticket is created.
 * cleanUp releases the executor, the key-store bytes and the password when the ticket ends.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.EDataToSignQualifier;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETimestampVerifyOption;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.TaskWorker;
import com.lorrivel.x509.rest.common.impl.util.DataStorage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A ticket's data, options and key store. Options start as a web page expects them when it sets
 * none: an attached signature with the signer's certificate, timestamps verified when present,
 * the CA selected in the model.
 */
public class TicketContext implements ITicketContext {

    /**
     * A conventional key store: the temporary parameters of a request are only kept until cleared.
     */
    static class KeyStoreSpecification implements IKeyStoreSpecification {

        /**
         * Parameters are merged rather than replaced: setTemporaryParameters adds or overwrites
         * keys, and only clearTemporaryParameters empties the map. Both methods lock the
         * specification itself.
         */
        private final Map<String, Object> temporaryParameters = new HashMap<>();

        @Override
        public EKeyStoreType getKeyStoreType() {
            return EKeyStoreType.CONVENTIONAL;
        }

        @Override
        public synchronized void setTemporaryParameters(Map<String, ?> aParameters) {
            temporaryParameters.putAll(aParameters);
        }

        @Override
        public synchronized void clearTemporaryParameters() {
            temporaryParameters.clear();
        }
    }

    private final UUID id;
    /**
     * These DataStorage wrappers are final and created here, so getPayloadData returns the same
     * instance for the ticket's whole lifetime.
     */
    private final DataStorage<PayloadDataContainer> payloadData = new DataStorage<>();
    private final DataStorage<byte[]> keyStoreData = new DataStorage<>();
    /**
     * A ThreadLocal, so an entry stored by a task is seen only by tasks that later run on the same
     * thread. Tasks of one ticket that run on different pool threads of the task manager each open
     * and cache their own context.
     */
    private final ThreadLocal<ICryptoContextCacheEntry> cryptoContextCache = new ThreadLocal<>();
    /**
     * An EnumMap keyed by every ETaskDataType. The constructor fills all keys, so
     * getServiceDataForTask never returns null for a non-null type.
     */
    private final Map<ETaskDataType, DataStorage<Object>> serviceData = new EnumMap<>(ETaskDataType.class);
    private volatile ESignatureType signatureType = ESignatureType.ATTACHED;
    private volatile EEmbedCertificateType embedCertificateType = EEmbedCertificateType.SIGNER_CERT;
    /**
     * Both timestamp embedding flags start false, as do duplicateSign, nokkCompatible,
     * skipCertValidityCheck and the exclusive executor flag.
     */
    private volatile boolean embedSignatureTs;
    private volatile boolean embedDataTs;
    private volatile IAccessToken signAccessMarker;
    private volatile ETimestampVerifyOption signatureTsVerifyOption = ETimestampVerifyOption.VERIFY_IF_PRESENT;
    private volatile ETimestampVerifyOption dataTsVerifyOption = ETimestampVerifyOption.VERIFY_IF_PRESENT;
    private volatile EDataToSignQualifier dataToSignQualifier = EDataToSignQualifier.NOT_SIGNED;
    private volatile boolean duplicateSign;
    /**
     * This is null when the model had no CA configuration selected at construction time. Later
     * changes of the model's selection do not reach an existing ticket.
     */
    private volatile String caConfigId;
    /**
     * The key store password, path and URI start empty rather than null, so callers can test
     * isEmpty without a null check.
     */
    private volatile String keyStorePassword = "";
    private volatile String keyStorePath = "";
    private volatile String keyStoreUri = "";
    private volatile IKeyStoreSpecification keyStoreSpecification = new KeyStoreSpecification();
    private volatile ECAdEsType cadesType = ECAdEsType.UNDEFINED;
    private volatile boolean nokkCompatible;
    private volatile boolean skipCertValidityCheck;
    private volatile boolean exclusiveTaskExecutorFlag;
    /**
     * Not volatile, because it is read and written only inside the synchronized
     * getExclusiveTaskExecutor and cleanUp.
     */
    private ExecutorService exclusiveTaskExecutor;

    TicketContext(UUID aId) {
        id = aId;
        // One storage per data type is created up front, so the map is written only here during
        // construction and only read afterwards.
        for (ETaskDataType t : ETaskDataType.values()) {
            serviceData.put(t, new DataStorage<>());
        }
        // This throws NullPointerException if ServiceManager has no model yet. A null selected
        // configuration leaves caConfigId null.
        caConfigId = Optional.ofNullable(ServiceManager.getModel().getSelectedCaConfig()).map(INamedConfig::getId).orElse(null);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public DataStorage<PayloadDataContainer> getPayloadData() {
        return payloadData;
    }

    @Override
    public byte[] acquireKeyStoreData() {
        // Key-store bytes go through the same DataStorage for acquire, release and set, and
        // cleanUp drops them by setting null.
        return keyStoreData.acquireData();
    }

    @Override
    public void releaseKeyStoreData() {
        keyStoreData.releaseData();
    }

    @Override
    public void setKeyStoreData(byte[] aKeyStoreData) {
        keyStoreData.setData(aKeyStoreData);
    }

    @Override
    public ThreadLocal<ICryptoContextCacheEntry> getCryptoContextCache() {
        return cryptoContextCache;
    }

    @Override
    public DataStorage<Object> getServiceDataForTask(ETaskDataType aDataType) {
        // Every type maps to the storage created in the constructor, which all tasks of this
        // ticket share.
        return serviceData.get(aDataType);
    }

    @Override
    public ESignatureType getSignatureType() {
        return signatureType;
    }

    @Override
    public void setSignatureType(ESignatureType aSignatureType) {
        signatureType = aSignatureType;
    }

    @Override
    public EEmbedCertificateType getEmbedCertificateType() {
        return embedCertificateType;
    }

    @Override
    public void setEmbedCertificateType(EEmbedCertificateType aEmbedCertificateType) {
        embedCertificateType = aEmbedCertificateType;
    }

    @Override
    public boolean isEmbedSignatureTs() {
        return embedSignatureTs;
    }

    @Override
    public void setEmbedSignatureTs(boolean aEmbedSignatureTs) {
        embedSignatureTs = aEmbedSignatureTs;
    }

    @Override
    public boolean isEmbedDataTs() {
        return embedDataTs;
    }

    @Override
    public void setEmbedDataTs(boolean aEmbedDataTs) {
        embedDataTs = aEmbedDataTs;
    }

    @Override
    public IAccessToken getSignAccessMarker() {
        return signAccessMarker;
    }

    @Override
    public void setSignAccessMarker(IAccessToken aAccessMarker) {
        signAccessMarker = aAccessMarker;
    }

    @Override
    public ETimestampVerifyOption getSignatureTsVerifyOption() {
        return signatureTsVerifyOption;
    }

    @Override
    public void setSignatureTsVerifyOption(ETimestampVerifyOption aSignatureTsVerifyOption) {
        signatureTsVerifyOption = aSignatureTsVerifyOption;
    }

    @Override
    public ETimestampVerifyOption getDataTsVerifyOption() {
        return dataTsVerifyOption;
    }

    @Override
    public void setDataTsVerifyOption(ETimestampVerifyOption aDataTsVerifyOption) {
        dataTsVerifyOption = aDataTsVerifyOption;
    }

    @Override
    public EDataToSignQualifier getDataToSignQualifier() {
        return dataToSignQualifier;
    }

    @Override
    public void setDataToSignQualifier(EDataToSignQualifier aDataToSignQualifier) {
        dataToSignQualifier = aDataToSignQualifier;
    }

    @Override
    public boolean isDuplicateSign() {
        return duplicateSign;
    }

    @Override
    public void setDuplicateSign(boolean aDuplicateSign) {
        duplicateSign = aDuplicateSign;
    }

    @Override
    public String getCaConfigId() {
        return caConfigId;
    }

    @Override
    public void setCaConfigId(String aCaConfigId) {
        caConfigId = aCaConfigId;
    }

    @Override
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    @Override
    public void setKeyStorePassword(String aKeyStorePassword) {
        keyStorePassword = aKeyStorePassword;
    }

    @Override
    public String getKeyStorePath() {
        return keyStorePath;
    }

    @Override
    public void setKeyStorePath(String aKeyStorePath) {
        keyStorePath = aKeyStorePath;
    }

    @Override
    public String getKeyStoreUri() {
        return keyStoreUri;
    }

    @Override
    public void setKeyStoreUri(String aKeyStoreUri) {
        keyStoreUri = aKeyStoreUri;
    }

    @Override
    public IKeyStoreSpecification getKeyStoreSpecification() {
        return keyStoreSpecification;
    }

    @Override
    public void setKeyStoreSpecification(IKeyStoreSpecification aKeyStoreSpecification) {
        // Replacing the specification discards the default conventional one together with any
        // temporary parameters it held.
        keyStoreSpecification = aKeyStoreSpecification;
    }

    @Override
    public ECAdEsType getCAdESType() {
        return cadesType;
    }

    @Override
    public void setCAdESType(ECAdEsType aCadesType) {
        cadesType = aCadesType;
    }

    @Override
    public boolean isNokkCompatible() {
        return nokkCompatible;
    }

    @Override
    public void setNokkCompatible(boolean aNokkCompatible) {
        nokkCompatible = aNokkCompatible;
    }

    @Override
    public boolean isSkipCertValidityCheck() {
        return skipCertValidityCheck;
    }

    @Override
    public void setSkipCertValidityCheck(boolean aSkipCertValidityCheck) {
        skipCertValidityCheck = aSkipCertValidityCheck;
    }

    @Override
    public void setExclusiveTaskExecutor(boolean aExclusiveTaskExecutor) {
        // Only records the choice: Ticket reads the flag at each submission, and
        // getExclusiveTaskExecutor makes the executor later. Turning the flag off sends new tasks
        // back to the task manager, while an executor already made keeps running until cleanUp.
        exclusiveTaskExecutorFlag = aExclusiveTaskExecutor;
    }

    @Override
    public boolean isExclusiveTaskExecutor() {
        return exclusiveTaskExecutorFlag;
    }

    /**
     * One worker thread of the ticket's own, made on first use; a context cached on it serves the
     * ticket's later tasks.
     */
    @Override
    public synchronized ExecutorService getExclusiveTaskExecutor() {
        if (exclusiveTaskExecutor == null) {
            // TaskWorker::new serves as the ThreadFactory, so the single worker thread is a
            // TaskWorker.
            exclusiveTaskExecutor = Executors.newSingleThreadExecutor(TaskWorker::new);
        }
        return exclusiveTaskExecutor;
    }

    @Override
    public synchronized void cleanUp() {
        if (exclusiveTaskExecutor != null) {
            // shutdownNow interrupts a running task and drops queued ones. The field is not reset,
            // so the executor rejects tasks submitted after cleanUp, and Ticket records that
            // exception on the task.
            exclusiveTaskExecutor.shutdownNow();
        }
        keyStoreData.setData(null);
        // The password resets to empty, but the path, URI and options stay as they were.
        keyStorePassword = "";
    }
}
