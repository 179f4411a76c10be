/*
 * Holds one signer's verification outcome. Code in this package fills it through package-private
 * fields, the two setters and processSignerInfo, which copy in the signer certificate, signing
 * time and embedded timestamps; readers see it through IDsVerifyResult, where an absent
 * certificate, time or content timestamp comes back as an empty Optional.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.IDsEmbedTimestampVerifyResult;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.task.DSVerifyTask.DsEmbedTimestampVerifyResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Common abstraction of verify result based on Java object representation of various
 * specializations of signature.
 */
class DSVerifyResult implements IDsVerifyResult {

    /**
     * The fields are package-private so verifying code in this package can set them directly;
     * inside this class only the constructor and processSignerInfo write them.
     */
    boolean isValid;

    boolean isUntrustedValid;

    ETaskResultStatus status;

    String failureCause;

    CCX509CertificateInfo signerCertInfo;

    Date signingDateTime;

    /**
     * Null when the signer has no content timestamp; the getter turns that into an empty Optional.
     */
    DsEmbedTimestampVerifyResult contentTsVerifyResult;

    String signatureFormat;

    String signatureType;

    /**
     * Starts as an empty list so the getter has a list before any signer is processed.
     */
    List<DsEmbedTimestampVerifyResult> signatureTsVerifyResult = new ArrayList<>();

    /**
     * A fresh result counts as invalid with status UNIDENTIFIED and an empty cause until the
     * verify loop sets a final status.
     */
    DSVerifyResult() {
        isValid = false;
        isUntrustedValid = false;
        status = ETaskResultStatus.UNIDENTIFIED;
        failureCause = "";
    }

    /**
     * Copies the signer certificate, signing time and embedded timestamps into this result
     * before verification. A missing content timestamp gives an empty Optional, and null
     * entries among the signature timestamps are skipped.
     */
    void processSignerInfo(CCX509SignerInfo aSignerInfo)
            throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException {

        // The reads run in order, so if a later call throws, the fields set before it keep their
        // new values.
        signerCertInfo = aSignerInfo.get_signing_certificate_info();
        signingDateTime = aSignerInfo.get_signing_time();
        CCX509Timestamp contentTimestamp = aSignerInfo.getContentTimestamp();
        if (contentTimestamp == null) {
            contentTsVerifyResult = null;
        }
        else {
            contentTsVerifyResult = new DsEmbedTimestampVerifyResult(contentTimestamp);
        }
        // Replaced rather than appended to, so processing a signer again does not duplicate
        // timestamp results.
        signatureTsVerifyResult = new ArrayList<>();
        Collection<? extends CCX509Timestamp> signatureTimestamps = aSignerInfo.getSignatureTimestamps();
        // Each non-null signature timestamp becomes its own DsEmbedTimestampVerifyResult, in the
        // order the collection gives them.
        signatureTimestamps.stream()
                .filter(t -> t != null)
                .forEach(t -> signatureTsVerifyResult.add(new DsEmbedTimestampVerifyResult(t)));
    }

    /**
     * As processSignerInfo(aSignerInfo), except that with aSkipTimestamps (a signature that did
     * not verify) its embedded timestamps are not verified.
     */
    void processSignerInfo(CCX509SignerInfo aSignerInfo, boolean aSkipTimestamps)
            throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException {
        if (!aSkipTimestamps) {
            processSignerInfo(aSignerInfo);
            return;
        }
        // Only these two fields change on this path; the timestamp fields keep what they held,
        // which on a fresh result is null and an empty list.
        signerCertInfo = aSignerInfo.get_signing_certificate_info();
        signingDateTime = aSignerInfo.get_signing_time();
    }

    /**
     * The signature's format (CAdES level) and type (ATTACHED, DETACHED) as the verifier found
     * them.
     */
    void setSignatureFormat(String aSignatureFormat) {
        // Stored as given; the value is not checked.
        signatureFormat = aSignatureFormat;
    }

    void setSignatureType(String aSignatureType) {
        signatureType = aSignatureType;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    @Override
    public boolean isUntrustedValid() {
        return isUntrustedValid;
    }

    @Override
    public ETaskResultStatus getStatus() {
        return status;
    }

    @Override
    public String getFailureCause() {
        return failureCause;
    }

    @Override
    public Optional<CCX509CertificateInfo> getSignerCertInfo() {
        // Uses ofNullable, so a result whose signer info was never processed answers an empty
        // Optional here and for the signing time.
        return Optional.ofNullable(signerCertInfo);
    }

    @Override
    public Optional<Date> getSigningDateTime() {
        return Optional.ofNullable(signingDateTime);
    }

    @Override
    public Optional<? extends IDsEmbedTimestampVerifyResult> getContentTsVerifyResult() {
        return Optional.ofNullable(contentTsVerifyResult);
    }

    @Override
    public List<? extends IDsEmbedTimestampVerifyResult> getSignatureTsVerifyResult() {
        // The field can be reassigned, so null is answered with an empty list instead of null.
        return signatureTsVerifyResult == null ? Collections.emptyList() : signatureTsVerifyResult;
    }
}
