/*
 * Holds the state of one ticket, identified by a UUID: payload storage, per-task service data, key
 * store bytes and the key store's password, path, URI and specification, plus the signing,
 * certificate embedding, timestamp and CAdES options. Most options come as getter and setter
 * pairs, so every part of this state can be changed after the context is made.
 */
package com.lorrivel.x509.rest.common.core.ticket;

import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.EDataToSignQualifier;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETimestampVerifyOption;
import com.lorrivel.x509.rest.common.impl.util.DataStorage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;

public interface ITicketContext {
    
    UUID getId();
    
    DataStorage<PayloadDataContainer> getPayloadData();
    
    /**
     * The key store bytes are read through an acquire call that is paired by name with a release
     * call taking no argument, while setKeyStoreData replaces the bytes outright.
     */
    byte[] acquireKeyStoreData();
    
    void releaseKeyStoreData();
    
    void setKeyStoreData(byte[] aKeyStoreData);
    
    /**
     * Because the cache is a ThreadLocal, each thread that uses this context sees its own entry,
     * so an entry set on one thread cannot be seen from another.
     */
    ThreadLocal<ICryptoContextCacheEntry> getCryptoContextCache();
    
    /**
     * Service data is looked up by ETaskDataType, so each kind of task data has its own key.
     */
    DataStorage<Object> getServiceDataForTask(ETaskDataType aDataType);
    
    ESignatureType getSignatureType();
    
    void setSignatureType(ESignatureType aSignatureType);
    
    EEmbedCertificateType getEmbedCertificateType();
    
    void setEmbedCertificateType(EEmbedCertificateType aEmbedCertificateType);
    
    boolean isEmbedSignatureTs();
        
    void setEmbedSignatureTs(boolean aEmbedSignatureTs);
    
    boolean isEmbedDataTs();
    
    void setEmbedDataTs(boolean aEmbedDataTs);
    
    IAccessToken getSignAccessMarker();
        
    void setSignAccessMarker(IAccessToken aAccessMarker);
    
    ETimestampVerifyOption getSignatureTsVerifyOption();
    
    void setSignatureTsVerifyOption(ETimestampVerifyOption aSignatureTsVerifyOption);
    
    ETimestampVerifyOption getDataTsVerifyOption();
    
    void setDataTsVerifyOption(ETimestampVerifyOption aDataTsVerifyOption);
    
    EDataToSignQualifier getDataToSignQualifier();
    
    void setDataToSignQualifier(EDataToSignQualifier aDataToSignQualifier);
        
    boolean isDuplicateSign();
    
    void setDuplicateSign(boolean aDuplicateSign);
    
    String getCaConfigId();
    
    void setCaConfigId(String aCaConfigId);    
    
    String getKeyStorePassword();
    
    void setKeyStorePassword(String aKeyStorePassword);
    
    String getKeyStorePath();
    
    void setKeyStorePath(String aKeyStorePath);
    
    String getKeyStoreUri();
    
    void setKeyStoreUri(String aKeyStoreUri);
    
    IKeyStoreSpecification getKeyStoreSpecification();
    
    void setKeyStoreSpecification(IKeyStoreSpecification aKeyStoreSpecification);
    
    ECAdEsType getCAdESType();
    
    void setCAdESType(ECAdEsType aCadesType);
    
    boolean isNokkCompatible();
    
    void setNokkCompatible(boolean aNokkCompatible);
    
    boolean isSkipCertValidityCheck();
    
    void setSkipCertValidityCheck(boolean aSkipCertValidityCheck);
    
    /**
     * Only a boolean is set here. The ExecutorService itself comes from getExclusiveTaskExecutor,
     * and no setter for the executor is declared.
     */
    void setExclusiveTaskExecutor(boolean aExclusiveTaskExecutor);
    
    boolean isExclusiveTaskExecutor();
    
    ExecutorService getExclusiveTaskExecutor();
    
    /**
     * The default does nothing, so an implementation that holds resources must override it for
     * cleanup to have any effect.
     */
    default void cleanUp() {}
}
