/*
 * Result of verifying a signature: the optional signer certificate, two validity flags, a status,
 * a failure cause, an optional signing time, one optional content timestamp result and a list of
 * signature timestamp results.
 */
package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.ccx509.CCX509CertificateInfo;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public interface IDsVerifyResult {

    Optional<CCX509CertificateInfo> getSignerCertInfo();

    boolean isValid();

    boolean isUntrustedValid();

    ETaskResultStatus getStatus();

    String getFailureCause();

    Optional<Date> getSigningDateTime();

    Optional<? extends IDsEmbedTimestampVerifyResult> getContentTsVerifyResult();

    List<? extends IDsEmbedTimestampVerifyResult> getSignatureTsVerifyResult();
}
