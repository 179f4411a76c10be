/*
 * The result of checking an embedded timestamp: its creation time, its validity, whether the check
 * failed, and an optional TSA certificate serial number.
 */
package com.lorrivel.x509.rest.common.core.task;

import java.math.BigInteger;
import java.util.Date;
import java.util.Optional;

public interface IDsEmbedTimestampVerifyResult {

    Date getCreatedDateTime();

    boolean isValid();

    /**
     * True when the check itself failed.
     */
    boolean isFailure();

    Optional<BigInteger> getTsaCertificateSerialNumber();
}
