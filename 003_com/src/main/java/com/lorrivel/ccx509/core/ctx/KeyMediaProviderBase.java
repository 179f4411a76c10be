package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * KeyMedia implementation base functionality.
 */
public abstract class KeyMediaProviderBase implements KeyMediaProvider {

    /** configured cryptography for this key media provider */
    protected final CryptoConfig cryptoConfig;

    /** time in milliseconds to cache the active key */
    private static final int CACHED_PRIKEY_TTL = 1000;
    /** expiration time of cached active signature key */
    private transient long sigCachedActiveKeyExpirationTime;
    /** identifier of cached active signature key */
    private transient KeyIdentifier sigCachedActiveKeyId;
    /** expiration time of cached active agreement key */
    private transient long agreementCachedActiveKeyExpirationTime;
    /** identifier of cached agreement key, which was change within CACHED_PRIKEY_TTL milliseconds back. */
    private transient KeyIdentifier agreementCachedActiveKeyId;

    /** идентификатор текущего выбранного закрытого ключа для цифровой подписи. */
    private transient KeyIdentifier selectedSigKeyId;
    /** идентификатор текущего выбранного закрытого ключа для согласования общего ключа шифрования. */
    private transient KeyIdentifier selectedAgreementKeyId;

    /** признак закрытости провайдера */
    private boolean closed = false;

    /** Объект реентерабельности. */
    protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    /** сертификаты, хранящиеся только в кэше. */
    protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates;

    /** Сопоставление идентификаторов hardware и software ключей. */
    protected Map<KeyIdentifier, KeyIdentifier> keyIdToHardwareKeyIdMap;

    /**
     * основной конструктор.
     * @param cryptoConfig параметры конфигурации.
     */
    public KeyMediaProviderBase(CryptoConfig cryptoConfig) {
        this.cryptoConfig = cryptoConfig;
        // rwLock is a field initializer and runs before this body, so the clear methods can
        // already take the write lock. They touch only the cache fields, so the maps do not need
        // to exist yet.
        clearActiveSigKeyCache();
        clearActiveAgreementKeyCache();
        transientCertificates = new HashMap<KeyIdentifier, CCX509Certificate>();
        keyIdToHardwareKeyIdMap = new HashMap<KeyIdentifier, KeyIdentifier>();
    }

    /**
     * The write lock keeps getActiveKeyId from reading a half-cleared pair of id and expiration
     * time.
     */
    public void clearActiveSigKeyCache() {
        rwLock.writeLock().lock();
        try {
            sigCachedActiveKeyId = null;
            sigCachedActiveKeyExpirationTime = 0;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    public void clearActiveAgreementKeyCache() {
        rwLock.writeLock().lock();
        try {
            agreementCachedActiveKeyId = null;
            agreementCachedActiveKeyExpirationTime = 0;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * найти активный ключ указанного типа.
     * Если существует два или более ключей соответствующих периоду действия и назначению (digitalStamping, keyAgreement),
     * то выбирается наиболее "свежий"
     * @param keyType тип ключа.
     * @return найденный активный ключ заданного типа, либо null.
     */
    private CCX509Certificate findActiveKeyCertOfType(KeyType keyType) {
        List<CCX509Certificate> activeKeyCandidates = new ArrayList<CCX509Certificate>();

        Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();
        // 1. формируем список кандидатов на активные ключи из действующих сертификатов
        // Проверяется соответствие назначения. Выбирается самый "свежий".
        for (KeyIdentifier keyId : privateKeyIds) {
            CCX509Certificate cert = getCertificate(keyId);
            if (null == cert) {
                continue; // у приватного ключа нет сертификата
            }
            if (cert.getCertificate().isValidNow()) {
                if ((keyType == KeyType.SIGNATURE) && cert.canSign()) {
                    activeKeyCandidates.add(cert);
                } else if ((keyType == KeyType.KEY_AGREEMENT) && cert.canKeyAgreement()) {
                    activeKeyCandidates.add(cert);
                }
            }
        }
        if (activeKeyCandidates.isEmpty()) {
            return null; // нет кандидатов на роль активного ключа
        } else {
            // есть кандидаты. Отсортировавываем их, исходя из датыНачалаДействия и датыОкончанияДействия
            Collections.sort(activeKeyCandidates, new Comparator<CCX509Certificate>() {
                @Override
                public int compare(CCX509Certificate o1, CCX509Certificate o2) {
                    int diff = o1.getNotBefore().compareTo(o2.getNotBefore());
                    if (diff == 0) {
                        diff = o1.getNotAfter().compareTo(o2.getNotAfter());
                    }
                    return -diff;
                }
            });

            // A single candidate is returned even if it is temporary or a digital stamping key.
            // Those filters apply only when there is a choice.
            if (activeKeyCandidates.size() == 1) { // единственный активный ключ
                CCX509Certificate activeKeyCert = activeKeyCandidates.get(0);
                return activeKeyCert;
            }

            // есть несколько кандидатов на активные ключи. Выбираем первый постоянный
            for (CCX509Certificate activeKeyCert : activeKeyCandidates) {
                if (activeKeyCert.isTemporary()) { // временный ключ
                    continue;
                }
                if ((keyType == KeyType.SIGNATURE) && activeKeyCert.isForDigitalStamping()) {
                    continue; // ключ проставления электронной печати
                }
                return activeKeyCert;
            }
        }
        return null; // нет действующего ключа
    }

    @Override
    public KeyIdentifier getActiveKeyId(KeyType keyType) {
        String methodName = String.format("KeyMediaProviderBase.getActiveKeyId(%s): ", keyType.toString());

        if (isClosed()) {
            return null;
        }
        rwLock.readLock().lock();
        try {
            // 0. проверяем, выбран ли ключ явно
            switch (keyType) {
            case KEY_AGREEMENT:
                if (null != selectedAgreementKeyId) {
                    return selectedAgreementKeyId;
                }
                break;
            case SIGNATURE:
                if (null != selectedSigKeyId) {
                    return selectedSigKeyId;
                }
                break;
            default:
                return null;
            }

            // 1. Смотрим, есть ли кэшированный ключ
            switch (keyType) {
            case KEY_AGREEMENT:
                if (agreementCachedActiveKeyExpirationTime > System.currentTimeMillis()) {
                    // кэшированный ключ ещё не устарел
                    return agreementCachedActiveKeyId;
                }
                break;
            case SIGNATURE:
                if (sigCachedActiveKeyExpirationTime > System.currentTimeMillis()) {
                    // кэшированный ключ ещё не устарел
                    return sigCachedActiveKeyId;
                }
                break;
            default:
                return null;
            }
        } finally {
            rwLock.readLock().unlock();
        }

        // 2. ищем сертификат действующего ключа указанного типа;
        CCX509Certificate mostRecentKeyCert = findActiveKeyCertOfType(keyType);
        KeyIdentifier mostRecentKeyId = (mostRecentKeyCert == null) ? null : mostRecentKeyCert.getSubjectKeyId();

        // 3. (пере)кэшируем значение
        rwLock.writeLock().lock();
        try {
            // Only the two types that passed the switches above reach this point, so no default
            // branch is needed.
            switch (keyType) {
            case KEY_AGREEMENT:
                agreementCachedActiveKeyId = mostRecentKeyId;
                agreementCachedActiveKeyExpirationTime = System.currentTimeMillis()
                                                         + CACHED_PRIKEY_TTL;
                break;
            case SIGNATURE:
                sigCachedActiveKeyId = mostRecentKeyId;
                sigCachedActiveKeyExpirationTime = System.currentTimeMillis() + CACHED_PRIKEY_TTL;
                break;
            }
        } finally {
            rwLock.writeLock().unlock();
        }

        if (DebugHelper.debugging()) {
            DebugHelper.println(methodName + "active private key: " + ((mostRecentKeyId == null)
                                                                      ? "none"
                                                                      : "keyId=" + mostRecentKeyId + " cert: " + ((mostRecentKeyCert == null)
                                                                                                                  ? "n/a"
                                                                                                                  : mostRecentKeyCert.toString())));
        }

        return mostRecentKeyId;
    }

    /**
     * инициализировать криптопроцессор для выработки цифровой подписи частным ключом с указанным идентификатором.
     * @param sigAlg OID алгоритма электронной подписи.
     * @param privateKeyId идентификатор закрытого ключа, который следует использовать для выработки цифровой подписи.
     * @return криптопроцессор ЭП.
     * @throws CCX509NoActiveKeyException нет закрытого ключа с указанным идентификатором.
     * @throws CCX509UnsupportedAlgorithmException алгоритм не поддерживается.
     */
    @Override
    public SignatureProvider initSign(ASN1ObjectIdentifier sigAlg, KeyIdentifier privateKeyId) throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException {
        // Looks up the private key by id only. It does not check whether the key is active or has
        // a certificate.
        PrivateKeyWithId priKeyWithId = getPrivateKey(privateKeyId);
        if (null == priKeyWithId) {
            throw new CCX509NoActiveKeyException(MessageFormat.format("Відсутній особистий ключ keyId={0}.", privateKeyId.toString()));
        }

        SoftSignatureProvider provider = new SoftSignatureProvider(this.cryptoConfig, sigAlg,
                                                                   priKeyWithId.getPrivateKey(), priKeyWithId.getKeyId());
        return provider;
    }

    @Override
    public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlg) throws CCX509NoActiveKeyException, CCX509UnsupportedAlgorithmException {
        // Resolves the id through getActiveKeyId, so an explicit selection or an id cached within
        // the last second may be used.
        KeyIdentifier activeKeyId = getActiveKeyId(KeyType.SIGNATURE);
        if (null == activeKeyId) {
            throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ.");
        }
        return initSign(sigAlg, activeKeyId);
    }

    @Override
    public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlg, PublicKey pub_key, KeyIdentifier key_id) throws CCX509Exception {

        SoftSignatureProvider provider = new SoftSignatureProvider(this.cryptoConfig, sigAlg, pub_key, key_id);
        return provider;
    }

    @Override
    public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert) throws CCX509Exception {

        SoftSignatureProvider provider = new SoftSignatureProvider(this.cryptoConfig, sigAlgOid, cert);
        return provider;
    }

    /**
     * выдать криптопровайдер для закрытого ключа, ожидающего выпуска сертификата.
     * Ключ определяется по запросу на сертификат для ключа цифровой подписи.
     * @param sigAlg OID алгоритма электронной подписи.
     * @return криптопроцессор ЭП.
     * @throws CCX509NoActiveKeyException нет ожидающего ключа ЭП
     * @throws CCX509UnsupportedAlgorithmException алгоритм не поддерживается
     */
    @Override
    public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlg) throws CCX509UnsupportedAlgorithmException, CCX509NoActiveKeyException {
        // The next key is the one named in the pending SIGNATURE certificate request. Such a key
        // usually has no certificate yet, so it is looked up by id among the private keys.
        CertificateRequestContainer certRequestContainer = getCertificationRequest(KeyType.SIGNATURE);
        if (null == certRequestContainer) {
            throw new CCX509NoActiveKeyException("Відсутній наступний особистий ключ.");
        }
        KeyIdentifier keyId = certRequestContainer.getSubjectKeyId();
        if (null == keyId) {
            throw new CCX509NoActiveKeyException("У запиті на сертифікат відсутній ідентифікатор ключа.");
        }

        PrivateKeyWithId priKeyWithId = getPrivateKey(keyId);
        if (null == priKeyWithId) {
            throw new CCX509NoActiveKeyException(String.format("Відсутній наступний особистий ключ, що відповідає запиту на сертифікат keyId=%s.", keyId.toString()));
        }

        SoftSignatureProvider provider = new SoftSignatureProvider(this.cryptoConfig, sigAlg,
                                                                   priKeyWithId.getPrivateKey(), priKeyWithId.getKeyId());
        return provider;
    }

    @Override
    public synchronized void close() {
        rwLock.writeLock().lock();
        try {
            // The write lock is reentrant, so the clear methods can take it again while it is held
            // here.
            clearActiveSigKeyCache();
            clearActiveAgreementKeyCache();
            transientCertificates.clear();
            keyIdToHardwareKeyIdMap.clear();

            // Set last, after all caches and maps are emptied. From then on getActiveKeyId returns
            // null and selectKey does nothing.
            closed = true;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * @return true, если провайдер закрыт.
     */
    public boolean isClosed() {
        // Read without rwLock or synchronization.
        return closed;
    }

    @Override
    public synchronized void selectKey(KeyType keyType, KeyIdentifier keyId) {
        // On a closed provider the call is ignored without an exception. Key types other than
        // SIGNATURE and KEY_AGREEMENT are also ignored.
        if (isClosed()) {
            return;
        }
        rwLock.writeLock().lock();
        try {
            if (keyType == KeyType.SIGNATURE) {
                // A null keyId clears the explicit choice, and getActiveKeyId goes back to the
                // cache and the search.
                if (null == keyId) { // сбрасываем явный выбор ключа
                    selectedSigKeyId = null;
                    return;
                }

                // A key can be selected only if its private key is present, it has a certificate,
                // and the certificate allows the requested use. The validity period is not
                // checked.
                Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();
                if (!privateKeyIds.contains(keyId)) {
                    throw new IllegalArgumentException("Спроба вибрати відсутній особистий ключ в якості поточного: keyId=" + keyId.toString());
                }

                CCX509Certificate cert = getCertificate(keyId);
                if (null == cert) {
                    throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ з відсутнім сертифікатом: keyId=" + keyId.toString());
                }
                if (!cert.canSign()) {
                    throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ, який не може бути використаний для цифрового підпису: keyId=" + keyId.toString());
                }

                selectedSigKeyId = keyId;
            } else if (keyType == KeyType.KEY_AGREEMENT) {
                if (null == keyId) { // сбрасываем явный выбор ключа
                    selectedAgreementKeyId = null;
                    return;
                }

                Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();
                if (!privateKeyIds.contains(keyId)) {
                    throw new IllegalArgumentException("Спроба вибрати відсутній особистий ключ в якості поточного: keyId=" + keyId.toString());
                }

                CCX509Certificate cert = getCertificate(keyId);
                if (null == cert) {
                    throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ з відсутнім сертифікатом: keyId=" + keyId.toString());
                }
                if (!cert.canKeyAgreement()) {
                    throw new IllegalArgumentException("Спроба вибрати в якості поточного особистий ключ, який не може бути використаний для шифрування даних: keyId=" + keyId.toString());
                }

                selectedAgreementKeyId = keyId;
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * добавить сертификат в постоянную память (если указано постоянство) или временную память.
     * @param cert добавляемый сертификат.
     * @param nonVolatile признак постоянного добавления.
     * @return true - сертификат был добавлен, false - такой сертификат уже присутствует в провайдере.
     * @throws CCX509KeyContainerException ошибка работы с постоянным кэшем сертификатов.
     */
    @Override
    public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) throws CCX509KeyContainerException {
        if (nonVolatile) { // сохранение сертификата в постоянную память
            rwLock.readLock().lock();
            try {
                if (null != getMediaCertificate(cert.getSubjectKeyId())) {
                    // такой сертификат уже существует
                    return false;
                }
            } finally {
                rwLock.readLock().unlock();
            }
            // The duplicate check runs under the read lock, but the save runs with no lock held.
            saveCertificateToMedia(cert);
            // Clearing both caches makes the next getActiveKeyId consider the new certificate at
            // once, instead of after the one-second cache period.
            clearActiveSigKeyCache();
            clearActiveAgreementKeyCache();
            return true;
        } else {
            rwLock.writeLock().lock();
            try {
                // A transient certificate is refused when the media already holds one with the
                // same subject key id. A transient entry would shadow it, because getCertificate
                // looks in transientCertificates first.
                if (transientCertificates.containsKey(cert.getSubjectKeyId())
                        || (null != getMediaCertificate(cert.getSubjectKeyId()))) {
                    // такой сертификат уже существует
                    return false;
                }
                transientCertificates.put(cert.getSubjectKeyId(), cert);
                clearActiveSigKeyCache();
                clearActiveAgreementKeyCache();
                return true;
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void removeCertificate(KeyIdentifier keyId) throws CCX509KeyContainerException {
        rwLock.writeLock().lock();
        try {
            // The transient entry is removed first. Removal from media is attempted in every case,
            // whether or not a transient entry existed.
            if (transientCertificates.containsKey(keyId)) {
                transientCertificates.remove(keyId);
            }
        } finally {
            rwLock.writeLock().unlock();
        }

        removeCertificateFromMedia(keyId);
        // Removing a certificate can change which key is active, so both caches are dropped after
        // the removal.
        clearActiveSigKeyCache();
        clearActiveAgreementKeyCache();
    }

    @Override
    public CCX509Certificate getCertificate(KeyIdentifier keyId) {
        rwLock.readLock().lock();
        try {
            // смотрим в нефиксированной части
            CCX509Certificate cert = transientCertificates.get(keyId);
            if (null != cert) {
                return cert;
            }
            // смотрим в фиксированной части
            cert = getMediaCertificate(keyId);
            return cert;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Collection<CCX509Certificate> getCertificateList() {
        // A new list is built on each call, with transient certificates first and media
        // certificates after them.
        ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();
        rwLock.readLock().lock();
        try {
            certificates.addAll(transientCertificates.values());
            certificates.addAll(getMediaCertificateList());
            return certificates;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
            throws CCX509CertificateLoadException, IllegalArgumentException {
        // The result is a HashSet, so the order of getCertificateList is not kept.
        HashSet<CCX509Certificate> certList = new HashSet<CCX509Certificate>();
        rwLock.readLock().lock();
        try {
            // getCertificateList takes the read lock again, which the reentrant lock allows.
            Collection<CCX509Certificate> certificates = getCertificateList();
            for (CCX509Certificate cert : certificates) {
                if (selector.matches(cert)) {
                    certList.add(cert);
                    // When the selector's criteria are very specific, the search stops at the
                    // first match, so the set has at most one element.
                    if (selector.getCriteriaAreVerySpecific()) {
                        // дальше можно не искать, так как найденный сертификат единственно верный
                        break;
                    }
                }
            }
        } finally {
            rwLock.readLock().unlock();
        }
        return certList;
    }

    @Override
    public Collection<KeyIdentifier> getPendingKeyIds() {
        // A pending key is a private key that has no certificate in either the transient or the
        // media store.
        Set<KeyIdentifier> privateKeyIds = getPrivateKeyIds();
        ArrayList<KeyIdentifier> pendingKeyIds = new ArrayList<KeyIdentifier>();
        for (KeyIdentifier keyId : privateKeyIds) {
            CCX509Certificate cert = getCertificate(keyId);
            if (null == cert) {
                pendingKeyIds.add(keyId);
            }
        }
        return pendingKeyIds;
    }

    /**
     * преобразовать идентификатор software ключа в идентификатор hardware ключа.
     * @param keyId программный ключ.
     * @return аппаратный ключ, если для ключа есть сопоставление; иначе исходный идентификатор.
     */
    protected KeyIdentifier translateToHardwareKeyId(KeyIdentifier keyId) {
        // Guarded by the map's own monitor rather than rwLock.
        synchronized (keyIdToHardwareKeyIdMap) {
            KeyIdentifier hwKeyId = keyIdToHardwareKeyIdMap.get(keyId);
            if (null != hwKeyId) {
                return hwKeyId;
            }
            // With no mapping, the software id is returned unchanged.
            return keyId;
        }
    }

    @Override
    public PublicKey getPublicKey(KeyIdentifier keyId) {
        CCX509Certificate cert = getCertificate(keyId);
        if (null == cert) {
            return null;
        }
        return cert.getPublicKey();
    }

    @Override
    public Set<TrustAnchor> getTrustAnchors() {
        rwLock.readLock().lock();
        try {
            LinkedHashSet<TrustAnchor> anchorList = new LinkedHashSet<TrustAnchor>();
            // уникальность гарантируется тем, что LinkedHashSet не может содержать несколько одиннаковых элементов
            Collection<? extends CCX509Certificate> certificateList = getMediaCertificateList();
            for (CCX509Certificate cert : certificateList) {
                if (cert.isCA()) {
                    // A null second argument means the anchor carries no name constraints.
                    anchorList.add(new TrustAnchor(cert, null));
                }
            }
            return anchorList;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
    * добавить сертификат в ключевой носитель.
    * @param cert добавляемый сертификат.
    * @return true сертификат сохранён.
    */
    protected abstract boolean saveCertificateToMedia(CCX509Certificate cert) throws CCX509KeyContainerException;

    /**
     * выдать сертификат из ключевого носителя по идентификатору субъекта, которому выдан сертификат.
     * @param subjectKeyId идентификатор субъекта, получившего сертификат.
     * @return сертификат, связанный с пользователем, имеющим идентификатор <code>subjectKeyId</code>, или null, если такой сертификат отсутствует
     */
    protected abstract CCX509Certificate getMediaCertificate(KeyIdentifier subjectKeyId);

    /**
     * удалить сертификат с заданным идентификатором субъекта из защищённого ключевого носителя, если это возможно.
     * @param subjectKeyId идентификатор субъекта, получившего сертификат.
     */
    @Override
    public abstract void removeCertificateFromMedia(KeyIdentifier subjectKeyId) throws CCX509KeyContainerException;

    /**
     * получить список сертификатов на закрытых ключах из ключевого носителя.
     * @return список определённых имеющихся сертификатов.
     */
    @Override
    public abstract Collection<? extends CCX509Certificate> getMediaCertificateList();

    @Override
    public CryptoConfig getCryptoConfig() {
        return cryptoConfig;
    }
}
