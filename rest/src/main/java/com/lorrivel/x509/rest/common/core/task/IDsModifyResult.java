/*
 * Extends IDsVerifyResult with the earlier and current ECAdEsType and ESignatureType, so a caller
 * can compare a signature before and after modification.
 */
package com.lorrivel.x509.rest.common.core.task;

/**
 * The verification of one signer with its format and type before and after the modification.
 */
public interface IDsModifyResult extends IDsVerifyResult {

    ECAdEsType getPreviousSignatureFormat();

    ECAdEsType getCurrentSignatureFormat();

    ESignatureType getPreviousSignatureType();

    ESignatureType getCurrentSignatureType();
}
